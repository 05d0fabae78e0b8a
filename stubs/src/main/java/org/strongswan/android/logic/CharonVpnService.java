/*
 * Stand-in for the strongSwan Android client's VPN service
 * (org.strongswan.android.logic.CharonVpnService), which can't be had here. No tunnel is built: the
 * service only takes VpnStateService through the states a real connection would go through, so that
 * the SDK's own code runs its whole path.
 */
package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

/**
 * Started with the extras {@code _id}, {@code username} and {@code password} of a stored profile it
 * connects: CONNECTING, then CONNECTED. A profile id that is not stored gives CONNECTING with
 * GENERIC_ERROR, and a missing user name or password CONNECTING with AUTH_FAILED. Started without
 * a profile it disconnects: DISCONNECTING, then DISABLED.
 */
public class CharonVpnService extends VpnService {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VpnStateService mService;
    /** The last start intent that arrived before the state service was bound; null = none. */
    private Intent mPendingCommand;
    private boolean mCommandPending;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((VpnStateService.LocalBinder) service).getService();
            if (mCommandPending) {
                mCommandPending = false;
                handleCommand(mPendingCommand);
                mPendingCommand = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mService != null) {
            handleCommand(intent);
        } else {
            mPendingCommand = intent;
            mCommandPending = true;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        if (mService != null) {
            disconnect();
        }
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mService != null) {
            unbindService(mServiceConnection);
            mService = null;
        }
        super.onDestroy();
    }

    private void handleCommand(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null && extras.containsKey(VpnProfileDataSource.KEY_ID)) {
            connect(extras);
        } else {
            disconnect();
        }
    }

    private void connect(Bundle extras) {
        mHandler.removeCallbacksAndMessages(null);
        mService.setState(VpnStateService.State.CONNECTING, VpnStateService.ErrorState.NO_ERROR);

        VpnProfileDataSource dataSource = new VpnProfileDataSource(this);
        dataSource.open();
        VpnProfile profile = dataSource.getVpnProfile(extras.getLong(VpnProfileDataSource.KEY_ID));
        dataSource.close();
        if (profile == null) {
            mService.setState(VpnStateService.State.CONNECTING, VpnStateService.ErrorState.GENERIC_ERROR);
            return;
        }
        // The gateway and the CA certificate are never contacted or checked, and any non-empty
        // user name and password connect, whereas the strongSwan client reports AUTH_FAILED only
        // when the gateway rejects them.
        String username = extras.getString(VpnProfileDataSource.KEY_USERNAME);
        String password = extras.getString(VpnProfileDataSource.KEY_PASSWORD);
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            mService.setState(VpnStateService.State.CONNECTING, VpnStateService.ErrorState.AUTH_FAILED);
            return;
        }
        // The connection is reported established on the next turn of the main loop, so listeners
        // see CONNECTING first.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mService != null && mService.getState() == VpnStateService.State.CONNECTING) {
                    mService.setState(VpnStateService.State.CONNECTED, VpnStateService.ErrorState.NO_ERROR);
                }
            }
        });
    }

    private void disconnect() {
        mHandler.removeCallbacksAndMessages(null);
        if (mService.getState() == VpnStateService.State.DISABLED) {
            mService.setState(VpnStateService.State.DISABLED, VpnStateService.ErrorState.NO_ERROR);
            return;
        }
        mService.setState(VpnStateService.State.DISCONNECTING, mService.getErrorState());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mService != null) {
                    mService.setState(VpnStateService.State.DISABLED, VpnStateService.ErrorState.NO_ERROR);
                }
            }
        });
    }
}
