/*
 * Turns connectivity broadcasts into "connected" or "notconnected" states. It notifies the
 * application's OnNetworkStateChange listeners, passing true for connected, only when the state
 * differs from the last one seen.
 */
package co.gartania.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.gartania.sdk.GartaNiaApplication;

public class NetworkStateReceiver  extends BroadcastReceiver {

    private GartaNiaApplication gartaNiaApplication;
    /**
     * Static, so the last state is shared by every receiver instance; the initial "first" matches
     * neither state, so the first broadcast always notifies.
     */
    private static String preStatus="first";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(gartaNiaApplication==null){
            gartaNiaApplication=(GartaNiaApplication)context.getApplicationContext();
        }
        if (ConnectionUtils.isConnectedToInternet(context)) {
            notifyUser(true,"connected");
        } else {
            notifyUser(false,"notconnected");
        }
    }


    public void notifyUser(Boolean state, String curStatus){
        if(!preStatus.equals(curStatus)) {
            if (gartaNiaApplication.getOnNetworkStateChange() != null && gartaNiaApplication.getOnNetworkStateChange().size() > 0) {
                for (int i = 0; i < gartaNiaApplication.getOnNetworkStateChange().size(); i++) {
                    gartaNiaApplication.getOnNetworkStateChange().get(i).onStateChanged(state);
                }
            }
            preStatus=curStatus;
        }
        else preStatus=curStatus;
    }
}
