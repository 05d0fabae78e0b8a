/*
 * Started service that attaches listeners to the application's shared socket.io Socket and
 * connects it. On connect it sends an "init" event carrying the device ID stored under
 * "unique_id". Each "notification" event is parsed with Gson into SocketNotiMainObject. A
 * VPN_DISCONNECT data type goes to the application's OnVpnDisconect callback, other typed data
 * becomes a system notification, and any ackID is echoed back in a "notification_ack" event.
 * onDestroy detaches the same listener objects that onCreate attached.
 */
package co.gartania.sdk.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.pojo.SocketNotiMainObject;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketNotificationService extends Service {

    // LogCat tag
    private static final String TAG = SocketNotificationService.class.getSimpleName();

    private Socket mSocket;
    private Notification notification;
    private String mUsername;
    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    ArrayList<String> notiArray = new ArrayList<>();
    /**
     * Static, so it is shared by all instances and reassigned on each onCreate.
     */
    private static SharedPreferences prefs;
    private String uniqueID;
    private GartaNiaApplication gartaNiaApplication;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is used only by starting it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(gartaNiaApplication==null){
            gartaNiaApplication=(GartaNiaApplication)getApplicationContext();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        GartaNiaApplication app = (GartaNiaApplication) getApplication();
        // The socket is obtained from the application and is not disconnected by this service;
        // only its listeners are removed in onDestroy.
        mSocket = app.getSocket();

        mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        mSocket.on(Socket.EVENT_CONNECT, onEventConnected);
        mSocket.on(Socket.EVENT_DISCONNECT, onEventDisConnected);
        mSocket.on("notification", onNotification);
        mSocket.on("init_ack", onNotiAck);
        mSocket.on("init_error", onError);
        mSocket.connect();
        uniqueID = prefs.getString("unique_id", null);
    }

    @Override
    public void onDestroy() {
        // off needs the same listener references that were passed to on, which is why the
        // listeners are fields created once per instance.
        mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
        mSocket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        mSocket.off(Socket.EVENT_CONNECT, onEventConnected);
        mSocket.off(Socket.EVENT_DISCONNECT, onEventDisConnected);
        mSocket.off("notification", onNotification);
        mSocket.off("init_ack", onNotiAck);
        mSocket.off("init_error", onError);
        super.onDestroy();
    }

    private Emitter.Listener onEventConnected = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            // Without a stored unique_id, no init event is sent for this connection.
            if (uniqueID != null) {
                JSONObject initObject = new JSONObject();
                try {
                    initObject.put("deviceID", uniqueID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mSocket.emit("init", initObject);
            }
        }
    };

    private Emitter.Listener onError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            JSONObject data = (JSONObject) args[0];
        }
    };

    private Emitter.Listener onEventDisConnected = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {

        }
    };

    private Emitter.Listener onNotiAck = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            JSONObject data = (JSONObject) args[0];
        }
    };

    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {}
    };

    private Emitter.Listener onNotification = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The payload is expected to be a JSONObject; it is re-serialized to a string for
            // Gson.
            JSONObject data = (JSONObject) args[0];
            SocketNotiMainObject startSessionResponse = GsonUtils.getInstance().fromJson(data.toString(), SocketNotiMainObject.class);
            // Nothing happens, not even an ack, when the payload has no data object.
            if (startSessionResponse.getData() != null) {
                // The inner type is inspected only when the outer type is also set; an inner type
                // of null with outer stop_session takes no action.
                if (startSessionResponse.getType() != null) {
                    if (startSessionResponse.getData().getType() != null) {
                        if (startSessionResponse.getData().getType().equals("VPN_DISCONNECT")) {
                            if (gartaNiaApplication.getOnVpnDisconect() != null) {
                                gartaNiaApplication.getOnVpnDisconect().onStopVpn();
                            }
                        } else showEndSessionNotification(startSessionResponse);
                    } else if (startSessionResponse.getType().equals("stop_session")) {
                    }
                }
                // The ack is sent whenever an ackID is present, whichever branch above ran.
                if (startSessionResponse.getData().getAckID() != null) {
                    JSONObject ackObject = new JSONObject();
                    try {
                        ackObject.put("ackID", startSessionResponse.getData().getAckID());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mSocket.emit("notification_ack", ackObject);
                }
            }
        }


    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showEndSessionNotification(SocketNotiMainObject data) {
        // Auto-cancel dismisses the notification when it is tapped, which fires the application's
        // pending intent.
        notification = GartaNiaApplication.notificationBuilder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(data.getData().getMessage())
                .setSound(notificationSound)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(((GartaNiaApplication) getApplication()).getPendingIntent())
                .setAutoCancel(true).build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new notification replace any previous one still shown.
        notificationManager.notify(1, notification);
    }
}
