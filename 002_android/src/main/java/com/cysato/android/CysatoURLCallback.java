/*
 * Listens for URL notification broadcasts from construction until shutdown, passing each
 * broadcast's URL extra to the listener given to the constructor.
 */
package com.cysato.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class CysatoURLCallback {
	private CysatoRemoteConnection.onURLReceivedListener callback;
	private Context context;
	private BroadcastReceiver receiver;
	CysatoURLCallback(Context c,CysatoRemoteConnection.onURLReceivedListener l) {
		this.callback = l;
		this.context = c;
		IntentFilter ifil = new IntentFilter("CysatoRemoteConnection.URL_NOTIFICATION");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				if(CysatoURLCallback.this.callback != null) {
					if(CysatoURLCallback.this.callback.onURLReceived(receiverContext,intent.getStringExtra("CysatoRemoteConnection.URL"))) {
						// A true return from the listener marks the ordered broadcast handled and
						// stops lower-priority receivers getting it.
						this.setResultCode(Activity.RESULT_OK);
						this.abortBroadcast();
					}
				}
			}
		};
		// Android 13 and later need an export flag here; not exported means only this app's
		// broadcasts arrive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			c.registerReceiver(receiver, ifil, Context.RECEIVER_NOT_EXPORTED);
		} else {
			c.registerReceiver(receiver, ifil);
		}
	}

	public void shutdown() {
		this.context.unregisterReceiver(receiver);
		// Clearing the context means a second shutdown call throws NullPointerException.
		this.context = null;
	}
}
