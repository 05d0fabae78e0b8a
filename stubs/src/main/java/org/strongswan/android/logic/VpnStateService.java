/*
 * Stand-in for the strongSwan Android client's state service
 * (org.strongswan.android.logic.VpnStateService), which can't be had here. It holds the state of the
 * one VPN connection and tells its listeners of every change; CharonVpnService drives it.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A bound service: clients bind to it, take the service from the {@link LocalBinder} and register a
 * {@link VpnStateListener}. Listeners are called on the main thread.
 */
public class VpnStateService extends Service {

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        GENERIC_ERROR,
    }

    /**
     * Called after the state or the error state changed.
     */
    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final List<VpnStateListener> mListeners = new ArrayList<VpnStateListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private State mState = State.DISABLED;
    private ErrorState mError = ErrorState.NO_ERROR;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return mError;
    }

    /**
     * Sets the connection state and its error state together and tells the listeners; called by
     * CharonVpnService.
     */
    void setState(final State state, final ErrorState error) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setState(state, error);
                }
            });
            return;
        }
        mState = state;
        mError = error;
        for (VpnStateListener listener : new ArrayList<VpnStateListener>(mListeners)) {
            listener.stateChanged();
        }
    }
}
