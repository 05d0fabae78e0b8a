package com.cysato.android;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;

import com.cysato.android.websocket.WebSocket;
import com.cysato.android.websocket.WebSocketEventHandler;
import com.cysato.android.websocket.WebSocketException;
import com.cysato.android.websocket.WebSocketMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class manages the communication with the Cysato chat services. It stores messages locally and
 * sends/receives them in the background, reporting events to its Host.
 */
public class CysatoRemoteConnection implements Runnable {
    private static final String TAG = "com.cysato.android.RemoteConnection";

    private static final String AUTH_BASE_URI = "https://chat.example/auth/";
    private static final String CHAT_BASE_URI = "wss://chat.example/live/";
    private static final String PENDING_BASE_URI = "https://chat.example/pending/";


    /**
     * Appended to every base URI, so the paths end in "/auth/2", "/live/2" and "/pending/2".
     */
    private static final int VERSION_2=2;

    /**
     * Type codes for Pending entries, replayed by flushPending.
     */
    private static final int PENDING_TYPE_CONNECT = 1;
    private static final int PENDING_TYPE_MESSAGE = 2;
    private static final int PENDING_TYPE_OPERATOR_ONLINE = 3;
    private static final int PENDING_TYPE_OPERATOR_OFFLINE = 4;
    private static final int PENDING_TYPE_URL = 5;
    private static final int PENDING_TYPE_DISCONNECT = 6;
    private static final int PENDING_TYPE_RECONNECT_FAILED = 7;
    private static final int PENDING_TYPE_AUTH_FAILED = 8;
    private static final int PENDING_TYPE_QUEUED = 9;

    /**
     * The box a thumbnail is fitted into, keeping its aspect ratio.
     */
    static final int THUMBNAIL_HEIGHT = 96;
    static final int THUMBNAIL_WIDTH = 96;
    private DbAdapter mDbHelper; // the database

    /**
     * Interface containing the hooks that Host classes implement to receive events occurring on the connection.
     * These hooks may be invoked from background threads.
     */
    public interface Host {
        /**
         * Return the current Context for the Android app.
         *
         * @see android.content.Context
         */
        public Context getContext();

        /**
         * Return the Application ID for the Cysato app.
         */
        public String getAppId();

        /**
         * Return the Platform identifier of the app.
         */
        public String getPlatform();

        /**
         * Return the application version.
         */
        public String getVersion();

        /**
         * Return custom name/value paired data about the visitor.
         */
        public JSONObject getUserData();

        /**
         * Return the identifier for the peer your user wants to chat to.
         */
        public String getPeer();

        /**
         * Return the peer permission token for your user.
         */
        public String getPeerPermission();

        /**
         * Called when new messages are received.
         */
        public void onNewMessages();

        /**
         * Called when successfully connected to the chat service.
         */
        public void onConnect();

        /**
         * Called when a message is added or updated.
         *
         * @param m the message.
         */
        public void onMessage(ChatMessage m);

        /**
         * Called when a URL is sent to the user.
         *
         * @param url the URL being sent to the user's device.
         */
        public void onUrl(String url);

        /**
         * Called when an established connection is closed.
         *
         * @param code   the error code sent by the remote side of the connection.
         * @param reason the reason string sent by the remote side of the connection.
         * @param remote whether the close was initiated on the remote side or not.
         */
        public void onDisconnect(int code, String reason, boolean remote);

        /**
         * Called when the connection closes before it was established.
         *
         * @param code   the error code sent by the remote side of the connection.
         * @param reason the reason string sent by the remote side of the connection.
         * @param remote whether the close was initiated on the remote side or not.
         */
        public void onReconnectFailed(int code, String reason, boolean remote);

        /**
         * Identifies when authentication failed when connecting to the server.
         *
         * @param reason error condition information, for debugging use only.
         */
        public void authError(String reason);

        /**
         * Called when the operator comes online.
         */
        public void onOperatorOnline();

        /**
         * Called when the operator goes offline.
         */
        public void onOperatorOffline();

        /**
         * Called when authentication with Cysato fails.
         *
         * @param cause the exception received when failing authentication, or null if the server returned no response.
         */
        public void onAuthFailed(Exception cause);

        /**
         * Called when the Cysato service is unavailable.
         */
        public void onServiceUnavailable();

        /**
         * Called when the Cysato service has been disabled for this app.
         */
        public void onServiceDisabled();

        /**
         * Called when the server reports a connection error.
         */
        public void onConnectionError();

        /**
         * Called when the server reports that the connection is complete.
         */
        public void onConnectionCompleted();

        /**
         * Called when a peer comes online.
         *
         * @param peer the identifier for the peer coming online
         * @param name the name of the peer
         */
        public void onPeerOnline(String peer, String name);

        /**
         * Called when a peer goes offline.
         *
         * @param peer the identifier for the peer going offline
         * @param name the name of the peer
         */
        public void onPeerOffline(String peer, String name);

        /**
         * Called when the connection is idled.
         */
        public void onConnectionIdle();

        public void onUploadStart(String remoteId, CysatoTransferMonitor monitor);

        public void onDownloadStart(String remoteId, CysatoTransferMonitor monitor);
    }


    private static boolean keepAliveDisableCheck = false;
    private Host parent; // the host
    private WebSocket cc; // the actual connection
    private URLClient client; // http client
    private ExecutorService exec;
    /**
     * Set only by the server's "connected" status and cleared on close.
     */
    private boolean connected; // whether the connection is connected
    private boolean operatorOnline; // whether the support agent is connected
    private boolean peerRequested; // whether we've made a peer request
    /**
     * Keeps the transmission thread alive; cleared in onClose.
     */
    private boolean available; // whether the connection is available for transmissions
    private boolean transitioning; // whether we're paused for a transition
    /**
     * A concurrent queue, because several threads add to it while the transmission thread drains
     * it.
     */
    private ConcurrentLinkedQueue<String> outbound; // the outbound queue
    private boolean connecting; // whether we're in the process of connecting
    private URI gatewayURI; // the gateway to the WebSocket
    private Vector<Pending> pending; // events received while no host was attached
    private boolean disabled; // whether the service is disabled for this account/app
    private boolean canWriteExternal;

    private Context context;
    private BroadcastReceiver receiver; // receiver for user data update broadcasts

    private String authblock; // authentication block received by the initial login
    private SimpleDateFormat sdf;
    private String deviceId; // our device ID
    private String appname;
    private boolean idled;

    private static final String CLOSE = "CLOSE";

    public static final String CYSATO_ACTION_UPDATE_NAME = "CysatoRemoteConnection.UPDATE_NAME";
    public static final String CYSATO_ACTION_UPDATE_EMAIL = "CysatoRemoteConnection.UPDATE_EMAIL";
    public static final String CYSATO_ACTION_UPDATE_CONTEXT = "CysatoRemoteConnection.UPDATE_CONTEXT";
    public static final String CYSATO_MESSAGES_RECEIVED = "CysatoRemoteConnection.MESSAGES_RECEIVED";

    class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            processIntent(intent);
        }
    }

    /**
     * Each update becomes a userdata "update" frame. When not connected, it is held in pending and
     * sent by flushPending after the host is attached and the connection is back.
     */
    void processIntent(Intent it) {
        if (CYSATO_ACTION_UPDATE_EMAIL.equals(it.getAction())) {
            if (it.hasExtra(Intent.EXTRA_SUBJECT)) {
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("type", "update");
                    msg.put("category", "userdata");
                    msg.put("key", "com.cysato.email");
                    msg.put("value", it.getStringExtra(Intent.EXTRA_SUBJECT));
                    if (connected) {
                        send_data(msg.toString());
                    } else
                        pending.add(new Pending(PENDING_TYPE_QUEUED, new Object[]{msg.toString()}));
                } catch (JSONException jsoe) {
                    Log.v(TAG, "Exception sending message [" + jsoe.getMessage() + "]", jsoe);
                }
            }
        } else if (CYSATO_ACTION_UPDATE_NAME.equals(it.getAction())) {
            if (it.hasExtra(Intent.EXTRA_SUBJECT)) {
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("type", "update");
                    msg.put("category", "userdata");
                    msg.put("key", "com.cysato.name");
                    msg.put("value", it.getStringExtra(Intent.EXTRA_SUBJECT));
                    if (connected) {
                        send_data(msg.toString());
                    } else
                        pending.add(new Pending(PENDING_TYPE_QUEUED, new Object[]{msg.toString()}));
                } catch (JSONException jsoe) {
                    Log.v(TAG, "Exception sending message [" + jsoe.getMessage() + "]", jsoe);
                }
            }
        } else if (CYSATO_ACTION_UPDATE_CONTEXT.equals(it.getAction())) {
            if (it.hasExtra(Intent.EXTRA_SUBJECT)) {
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("type", "update");
                    msg.put("category", "userdata");
                    msg.put("key", "com.cysato.context");
                    msg.put("value", it.getStringExtra(Intent.EXTRA_SUBJECT));
                    if (connected) {
                        send_data(msg.toString());
                    } else
                        pending.add(new Pending(PENDING_TYPE_QUEUED, new Object[]{msg.toString()}));
                } catch (JSONException jsoe) {
                    Log.v(TAG, "Exception sending message [" + jsoe.getMessage() + "]", jsoe);
                }
            }
        }
    }

    /**
     * Create a new instance of the Cysato messaging service.
     *
     * @param parent the Host for the service
     */
    public CysatoRemoteConnection(Host parent) {
        if (parent == null)
            throw new NullPointerException("Host can not be null");
        if (parent.getContext() == null)
            throw new NullPointerException("Context can not be null");

        // disable HTTP keep-alive on versions before Froyo (API 8)
        if (!keepAliveDisableCheck) {
            keepAliveDisableCheck = true;
            if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
                System.setProperty("http.keepAlive", "false");
        }

        PackageManager pm = parent.getContext().getPackageManager();
        if (PackageManager.PERMISSION_DENIED == pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, parent.getContext().getPackageName())) {
            canWriteExternal = false;
        } else {
            canWriteExternal = true;
        }

        this.parent = parent;

        this.authblock = null;
        disabled = false;
        idled = false;
        connecting = false;
        transitioning = false;
        operatorOnline = false;
        peerRequested = false;
        this.appname = pm.getApplicationLabel(parent.getContext().getApplicationInfo()).toString();
        mDbHelper = new DbAdapter(parent.getContext(), parent.getAppId());
        mDbHelper.open();
        loadDeviceId();
        pending = new Vector<Pending>(5);

        StringBuilder ua = new StringBuilder(1024);
        ua.append("Android Cysato 1.0; ");
        ua.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(Build.VERSION.INCREMENTAL).append(");");
        ua.append("OS API Level: ").append(Build.VERSION.SDK_INT);
        ua.append(";Device: ").append(Build.DEVICE);
        ua.append("; Model: ").append(Build.MODEL).append(" (").append(Build.PRODUCT).append(")");

        // create a new URLClient to be used for all HTTP connections
        client = new URLClient(ua.toString());
        cc = null;
        connected = false;
        available = false;
        outbound = new ConcurrentLinkedQueue<String>();
        // A single thread runs login, uploads and downloads one at a time, in submission order.
        exec = Executors.newSingleThreadExecutor();
        sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");

        try {
            this.gatewayURI = new URI(CHAT_BASE_URI + VERSION_2);
        } catch (URISyntaxException ex) {
            Log.v(TAG, CHAT_BASE_URI + VERSION_2 + " is not a valid WebSocket URI");
        } catch (Exception e) {
            Log.v(TAG, "Exception connecting to server [" + e.getMessage() + "]", e);
        }
        setupReceiver();
    }

    /**
     * Identifies whether the RemoteConnection is ready to set up a connection.
     */
    public boolean ready() {
        // The socket exists only after the first successful login.
        return cc != null;
    }

    /**
     * Identifies whether the RemoteConnection is connected to the upstream server.
     */
    public boolean connected() {
        return connected;
    }

    /**
     * Check whether we're in the process of connecting or not.
     */
    public boolean connecting() {
        return connecting;
    }

    /**
     * Authenticate with the Cysato services and start a connection in a background thread. Problems are reported
     * through the Host; messages are only sent directly once the onConnect event has been triggered.
     */
    public void start() {
        // A new executor is made after shutdown() so that start() can still run.
        if (exec.isShutdown())
            exec = Executors.newSingleThreadExecutor();
        exec.execute(this);
    }

    void connect() {
        if (disabled)
            return;
        if (cc != null) {
            if (!connected) {
                try {
                    cc.connect();
                } catch (WebSocketException wse) {
                    Log.v(TAG, "Exception connecting [" + wse.getMessage() + "]", wse);
                }
            }
        }
    }

    /**
     * Disconnect from the chat servers. The close request is queued and the disconnection happens asynchronously.
     */
    public void disconnect() {
        // The CLOSE marker is queued behind earlier data, so that data is written before the
        // socket closes. Nothing happens when not connected.
        if (cc != null) {
            if (connected)
                send_data(CLOSE);
        }
    }

    /**
     * The sender is stamped with this device's ID so that sendPendingMessages can recognise its
     * own messages later. The message is saved either way. QUEUED marks it for sendQueuedMessages
     * on the next connect.
     */
    boolean sendMessage(ChatMessage m) {
        boolean ret = false;
        if (connected) {
            m.sender = deviceId;
            try {
                JSONObject msg = new JSONObject();
                msg.put("type", m.type);
                msg.put("body", m.body);
                if (m.to != null)
                    msg.put("to", m.to);
                // An image or audio message that has not been uploaded yet goes out as a "queue"
                // request. The server's "queue" reply is matched back in processMessage by looking
                // up its "use" value as a remote ID.
                if ("image".equals(m.subtype) || "audio".equals(m.subtype)) {
                    msg.put("as", m.subtype);
                    if ("pending".equals(m.context)) {
                        msg.put("type", "queue");
                    }
                }
                send_data(msg.toString());
                ret = true;
            } catch (JSONException jsoe) {
                Log.v(TAG, "Exception sending message [" + jsoe.getMessage() + "]", jsoe);
            }
        }

        if (!ret)
            m.queued = ChatMessage.QUEUED;
        else {
            m.queued = ChatMessage.NOT_QUEUED;
        }
        if (mDbHelper != null)
            mDbHelper.saveMessage(m);
        return false;
    }

    /**
     * The auth block from the last login is sent once and then cleared. A fresh one comes only
     * from another run(), which posts the login again.
     */
    void processOpen() {
        try {
            // we perform the initial login now
            JSONObject init = new JSONObject();
            init.put("type", "init");
            init.put("auth", authblock);
            authblock = null;
            send_data(init.toString());
        } catch (JSONException jsoe) {
            Log.v(TAG, "Exception initializing connection [" + jsoe.getMessage() + "]", jsoe);
        }
    }

    /**
     * Every inbound frame is a JSON object dispatched on "type". Any exception, including a
     * missing "rid" or "sender" on a message, drops the whole frame silently through the catch
     * below.
     */
    void processMessage(String message) {
        // handle the chat message
        try {
            // parse the message first
            JSONObject box = (JSONObject) new JSONTokener(message).nextValue();
            if (box.has("type")) {
                if ("ping".equals(box.get("type"))) { // answer pings with a pong
                    try {
                        JSONObject msg = new JSONObject();
                        msg.put("type", "pong");
                        send_data(msg.toString());
                    } catch (JSONException jsoe) {
                        Log.v(TAG, "Exception sending message [" + jsoe.getMessage() + "]", jsoe);
                    }
                } else if ("queue".equals(box.get("type"))) {
                    // process a "queue" message if we can - this will have the upload details for our file
                    if (box.has("auth") && box.has("date") && box.has("url") && box.has("use")) {
                        String authheader = box.getString("auth");
                        String dateheader = box.getString("date");
                        String url = box.getString("url");
                        String key = box.getString("use");
                        ChatMessage msg = mDbHelper.loadMessageUsingRemoteID(key);
                        if (msg != null) {
                            processQueuedMessage(msg, url, authheader, dateheader);
                        }
                    }
                } else if ("msg".equals(box.get("type"))) {
                    // process our message first, and then give it to the parent
                    if (box.has("from") && box.has("body")) {
                        ChatMessage m = new ChatMessage();
                        m.type = "msg";
                        if (box.has("as")) {
                            m.subtype = box.getString("as");
                        } else {
                            m.subtype = "text";
                        }
                        m.body = box.getString("body");
                        m.from = box.getString("from");
                        // Only "from" and "body" are checked above. getString throws if "rid" or
                        // "sender" is absent, and the outer catch then discards the message.
                        m.remoteId = box.getString("rid");
                        m.sender = box.getString("sender");

                        m.created = null;
                        if (box.has("stamp")) {
                            Time t = new Time();
                            // The "stamp" is parsed as RFC 3339. If it is missing or unparsable,
                            // the local receive time is used instead.
                            if (t.parse3339(box.getString("stamp"))) {
                                m.created = t.toMillis(true);
                            }
                        }
                        if (m.created == null) {
                            m.created = System.currentTimeMillis();
                        }
                        m.queued = ChatMessage.NOT_QUEUED;

                        // handle any message specific processing here
                        boolean saved = false;
                        boolean wait = false;
                        if ("text".equals(m.subtype)) {
                            m.context = "delivered";
                        } else if ("image".equals(m.subtype)) {
                            m.context = "pending";
                            if (box.has("url") && box.has("size") && box.has("thumb") && box.has("thumbsize")) {
                                m.setAttribute("url", box.getString("url"));
                                m.setAttribute("size", box.getLong("size"));
                                m.setAttribute("thumb", box.getString("thumb"));
                                m.setAttribute("thumbsize", box.getLong("thumbsize"));
                                if (mDbHelper != null) {
                                    mDbHelper.saveMessage(m);
                                }
                                saved = true;
                                // An image with full details is reported to the host only by the
                                // thumbnail download, and only on a 200 or 404 reply. An image
                                // missing any of these fields is saved and reported at once, as
                                // text messages are.
                                wait = true;
                                downloadThumb(m);
                            }
                        } else if ("audio".equals(m.subtype)) {
                            m.context = "pending";
                            if (box.has("url") && box.has("size") && box.has("format") && box.has("duration")) {
                                m.setAttribute("url", box.getString("url"));
                                m.setAttribute("size", box.getLong("size"));
                                m.setAttribute("format", box.getString("format"));
                                // drop zero fields and fractional seconds from the duration
                                String[] dur = box.getString("duration").split(":");
                                StringBuilder val = new StringBuilder(10);
                                for (int i = 0; i < dur.length; i++) {
                                    if (!"00".equals(dur[i])) {
                                        if (val.length() > 0)
                                            val.append(":");
                                        int j = dur[i].indexOf(".");
                                        if (j != -1) {
                                            val.append(dur[i].substring(0, j));
                                        } else {
                                            val.append(dur[i]);
                                        }
                                    }
                                }
                                // Only a single remaining field of one or two characters is given
                                // a leading "00:".
                                if (val.length() < 3) {
                                    val.insert(0, "00:");
                                }
                                m.setAttribute("duration", val.toString());
                            }
                        }
                        if (!saved && (mDbHelper != null)) {
                            mDbHelper.saveMessage(m);
                        }
                        if (parent != null) {
                            if (!wait) {
                                parent.onMessage(m);
                            }
                        } else {
                            pending.add(new Pending(PENDING_TYPE_MESSAGE, new Object[]{m}));
                        }
                    }
                } else if ("stat".equals(box.get("type"))) {
                    if (box.has("value")) {
                        String value = box.getString("value");
                        if ("connected".equals(value)) {
                            // The connected flag becomes true only on the server's "connected"
                            // status, not when the socket opens. Between onOpen and this status,
                            // sendMessage stores messages as queued instead of sending them.
                            connected = true;
                            connecting = false;

                            // send the peer message after the "connected" status is processed
                            if (!peerRequested && (parent != null)) {
                                peerRequested = true;
                                String pp = parent.getPeerPermission();
                                String peer = parent.getPeer();
                                if ((peer != null) && (pp != null)) {
                                    try {
                                        JSONObject msg = new JSONObject();
                                        msg.put("type", "peer");
                                        msg.put("peer", peer);
                                        msg.put("token", pp);
                                        send_data(msg.toString());
                                    } catch (JSONException jsoe) {
                                        Log.v(TAG, "Exception sending message [" + jsoe.getMessage() + "]", jsoe);
                                    }
                                }
                            }
                            // when the connection is established we send all queued messages first
                            // so that the delivery order is accurate
                            sendQueuedMessages();

                            // resend pending messages sent from this device
                            sendPendingMessages();

                            if (parent != null) {
                                parent.onConnect();
                            } else {
                                pending.add(new Pending(PENDING_TYPE_CONNECT));
                            }
                        } else if ("operatoronline".equals(value)) {
                            operatorOnline = true;
                            if (parent != null) {
                                parent.onOperatorOnline();
                            } else {
                                pending.add(new Pending(PENDING_TYPE_OPERATOR_ONLINE));
                            }
                        } else if ("operatoroffline".equals(value)) {
                            operatorOnline = false;
                            if (parent != null) {
                                parent.onOperatorOffline();
                            } else {
                                pending.add(new Pending(PENDING_TYPE_OPERATOR_OFFLINE));
                            }
                        } else if ("boot".equals(value)) {
                            // Once disabled, connect() does nothing and run() only reports
                            // onServiceDisabled, for the rest of this instance's life.
                            disabled = true;
                        } else if ("done".equals(value)) {
                            parent.onConnectionCompleted();
                        } else if ("idle".equals(value)) {
                            // set the idled flag, then close the connection
                            idled = true;
                            cc.close();
                        } else if ("unavailable".equals(value)) {
                            if (parent != null)
                                parent.onServiceUnavailable();
                            cc.close();
                        } else if ("disabled".equals(value)) {
                            if (parent != null)
                                parent.onServiceDisabled();
                            disabled = true;
                            cc.close();
                        } else if ("visible".equals(value)) {
                            if (parent != null) {
                                if (box.has("peer") && box.has("name")) {
                                    parent.onPeerOnline(box.getString("peer"), box.getString("name"));
                                }
                            }
                        } else if ("invisible".equals(value)) {
                            if (parent != null) {
                                if (box.has("peer") && box.has("name")) {
                                    parent.onPeerOffline(box.getString("peer"), box.getString("name"));
                                }
                            }
                        }
                    }
                } else if ("url".equals(box.get("type"))) {
                    if (box.has("from") && box.has("body")) {
                        ChatMessage m = new ChatMessage();
                        m.type = "text";
                        m.subtype = "url";
                        m.body = box.getString("body");
                        m.from = box.getString("from");
                        m.remoteId = box.getString("rid");
                        m.sender = box.getString("sender");

                        m.created = null;
                        if (box.has("stamp")) {
                            Time t = new Time();
                            if (t.parse3339(box.getString("stamp"))) {
                                m.created = t.toMillis(true);
                            }
                        }
                        if (m.created == null) {
                            m.created = System.currentTimeMillis();
                        }
                        m.context = "delivered";
                        m.queued = ChatMessage.NOT_QUEUED;
                        if (parent != null) {
                            if (mDbHelper != null) {
                                mDbHelper.saveMessage(m);
                            }
                            parent.onMessage(m);
                            parent.onUrl(m.body);
                        } else {
                            pending.add(new Pending(PENDING_TYPE_URL, new Object[]{m, m.body}));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // deliberate catch-all so that malformed messages are ignored
        }
    }

    /**
     * Must run while connected still reflects the state before the close. That flag decides
     * between a disconnect and a failed reconnect. With no host attached, the event is held in
     * pending with the blob {code, reason, remote}.
     */
    void processClose(int code, String reason, boolean remote) {
        if (parent != null) {
            if (connected) {
                parent.onDisconnect(code, reason, remote);
            } else {
                parent.onReconnectFailed(code, reason, remote);
            }
        } else {
            if (connected) {
                pending.add(new Pending(PENDING_TYPE_DISCONNECT, new Object[]{code, reason, remote}));
            } else {
                pending.add(new Pending(PENDING_TYPE_RECONNECT_FAILED, new Object[]{code, reason, remote}));
            }
        }
        // set the connected flag to be clear because if we've been closed, we've been closed
        connected = false;
    }

    void processError(Exception ex) {
        // unfortunately there's not much we can do here except log the error
        Log.v(TAG, "Exception from websocket [" + ex.getMessage() + "]", ex);
    }


    /**
     * These are events that occurred while no host was attached. The blob layout depends on the
     * type: MESSAGE holds {message}; URL holds {message, url}; DISCONNECT and RECONNECT_FAILED
     * hold {code, reason, remote}; AUTH_FAILED holds {exception}; QUEUED holds {json string}. The
     * other types have no blob.
     */
    class Pending {
        int type;
        Object[] blob;

        Pending(int type) {
            this(type, null);
        }

        Pending(int type, Object[] blob) {
            this.type = type;
            this.blob = blob;
        }
    }

    /**
     * The ID is created once and persisted under the same key PendingMessageCounter reads. Both
     * paths therefore report the same device.
     */
    void loadDeviceId() {
        deviceId = mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
        }
    }

    /**
     * This method should be called when the CysatoRemoteConnection class is no longer needed. It unregisters the
     * broadcast receiver, shuts down the background executor and closes the database.
     */
    public void shutdown() {
        teardownReceiver();
        exec.shutdown();
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Load all messages between your user and the peer with unique identifier peer.
     *
     * @param peer the identifier for a peer as specified in your peer permission
     * @return a Cursor pointing to the list of messages. It is up to the caller to page through this list using the Cursor
     * methods (i.e. moveToFirst, moveToNext) to fully load each message.
     */
    public Cursor loadPeerMessages(String peer) {
        return loadPeerMessages(peer, null);
    }

    /**
     * Load all messages between your user and the peer with unique identifier peer.
     *
     * @param peer    the identifier for a peer as specified in your peer permission
     * @param orderBy the search order for the messages - defaults to _created ASC (date sent).
     * @return a Cursor pointing to the list of messages. It is up to the caller to page through this list using the Cursor
     * methods (i.e. moveToFirst, moveToNext) to fully load each message.
     */
    public Cursor loadPeerMessages(String peer, String orderBy) {
        if (orderBy == null)
            orderBy = "_created ASC";
        return mDbHelper.fetchPeerMessages(peer, orderBy);
    }

    /**
     * Load all messages between your user and the support team.
     *
     * @return a Cursor pointing to the list of messages. It is up to the caller to page through this list using the Cursor
     * methods (i.e. moveToFirst, moveToNext) to fully load each message.
     */
    public Cursor loadSupportMessages() {
        return loadSupportMessages(null);
    }

    /**
     * Load all messages between your user and the support team.
     *
     * @param orderBy the search order for the messages - defaults to _created ASC (date sent).
     * @return a Cursor pointing to the list of messages. It is up to the caller to page through this list using the Cursor
     * methods (i.e. moveToFirst, moveToNext) to fully load each message.
     */
    public Cursor loadSupportMessages(String orderBy) {
        if (orderBy == null)
            orderBy = "_created ASC";
        return mDbHelper.fetchSupportMessages(orderBy);
    }

    /**
     * Each resend goes through sendMessage, which saves the message again with its queued flag
     * updated.
     */
    void sendQueuedMessages() {
        if ((mDbHelper == null) || !mDbHelper.isOpen())
            return;
        Cursor queuedMessages = mDbHelper.fetchQueuedMessages();
        if (queuedMessages != null) {
            if (queuedMessages.moveToFirst()) {
                do {
                    ChatMessage m = DbAdapter.loadMessage(queuedMessages);
                    sendMessage(m);
                } while (queuedMessages.moveToNext());
            }
            queuedMessages.close();
        }
    }

    /**
     * Only messages whose sender is this device are resent; pending messages from the peer are
     * left alone. The held host events are replayed afterwards.
     */
    void sendPendingMessages() {
        if ((mDbHelper == null) || !mDbHelper.isOpen())
            return;
        Cursor pendingMessages = mDbHelper.fetchPendingMessages();
        if (pendingMessages != null) {
            if (pendingMessages.moveToFirst()) {
                do {
                    ChatMessage m = DbAdapter.loadMessage(pendingMessages);
                    if (deviceId.equals(m.sender)) {
                        sendMessage(m);
                    }
                } while (pendingMessages.moveToNext());
            }
            pendingMessages.close();
        }
        flushPending();
    }

    /**
     * Send a text message to the current peer, or to the support team if no peer is set. The message is persisted
     * into the SQLite database. If the message can't be sent immediately because the connection is not active, it is
     * marked as queued and sent once the connection is re-established.
     *
     * @param message the message to be sent to the upstream server
     */
    public void sendTextMessage(String message) {
        ChatMessage m = new ChatMessage();
        m.type = "msg";
        m.subtype = "text";
        m.context = "delivered";
        m.body = message;
        m.from = "Me";
        m.remoteId = "_";
        m.created = System.currentTimeMillis();
        m.queued = ChatMessage.NOT_QUEUED;
        String r = parent.getPeer();
        if (r != null)
            m.to = r;
        sendMessage(m);
    }

    /**
     * Perform a lookup of the pending message count for the current device and app. The results
     * are posted asynchronously to the listener.
     *
     * @param context  the Context for the application, this can be the activity
     * @param mobilkey the mobile key for the application
     * @param deviceid the device identifier
     * @param listener the callback for notifying your application
     */
    public static void checkPendingMessages(Context context, String mobilkey, String deviceid, CysatoPendingMessageListener listener) {
        PendingMessageCounter pmc = new PendingMessageCounter(context, mobilkey, deviceid, listener);
        pmc.start();
    }

    /**
     * Update the user's name by broadcasting it to the active CysatoRemoteConnection.
     *
     * @param context the Context for the application, this can be the activity
     * @param name    the new name of the user
     */
    public static void updateName(Context context, String name) {
        // Name and context are sent as given. Email is trimmed, and blank emails are rejected.
        if (name == null)
            return;
        Intent it = new Intent();
        it.setAction(CYSATO_ACTION_UPDATE_NAME);
        it.putExtra(Intent.EXTRA_SUBJECT, name);
        context.sendBroadcast(it);
    }

    /**
     * Update the user's email by broadcasting it to the active CysatoRemoteConnection. Blank emails are ignored.
     *
     * @param context the Context for the application, this can be the activity
     * @param email   the new email of the user
     */
    public static void updateEmail(Context context, String email) {
        if ((email == null) || "".equals(email.trim()))
            return;
        Intent it = new Intent();
        it.setAction(CYSATO_ACTION_UPDATE_EMAIL);
        it.putExtra(Intent.EXTRA_SUBJECT, email.trim());
        context.sendBroadcast(it);
    }

    /**
     * Update the user's context by broadcasting it to the active CysatoRemoteConnection. A context is a short
     * text string describing what the user is doing in the app.
     *
     * @param context            the Context for the application, this can be the activity
     * @param applicationContext the new context of the user
     */
    public static void updateContext(Context context, String applicationContext) {
        if (applicationContext == null)
            return;
        Intent it = new Intent();
        it.setAction(CYSATO_ACTION_UPDATE_CONTEXT);
        it.putExtra(Intent.EXTRA_SUBJECT, applicationContext);
        context.sendBroadcast(it);
    }

    /**
     * This thread uses its own database handle and HTTP client, so it works without a live
     * connection. At most one listener method is called, on this thread. c and listener are
     * cleared at the end to drop the references.
     */
    static class PendingMessageCounter extends Thread {
        Context c;
        String mobilekey;
        String deviceid;
        CysatoPendingMessageListener listener;

        PendingMessageCounter(Context c, String mobilekey, String deviceid, CysatoPendingMessageListener listener) {
            this.listener = listener;
            this.c = c;
            this.mobilekey = mobilekey;
            this.deviceid = deviceid;
        }

        public void run() {
            boolean success = false;
            DbAdapter mDbHelper = null;
            try {
                mDbHelper = new DbAdapter(c, mobilekey);
                mDbHelper.open();
                StringBuilder ua = new StringBuilder(1024);
                ua.append("Android Cysato 1.0; ");
                ua.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(Build.VERSION.INCREMENTAL).append(");");
                ua.append("OS API Level: ").append(Build.VERSION.SDK_INT);
                ua.append(";Device: ").append(Build.DEVICE);
                ua.append("; Model: ").append(Build.MODEL).append(" (").append(Build.PRODUCT).append(")");
                URLClient client = new URLClient(ua.toString());
                StringBuilder sb = new StringBuilder(300);
                sb.append("appid=").append(URLEncoder.encode(mobilekey));
                String deviceId = deviceid;
                // If the caller passes no ID, the stored device ID is used. If none is stored yet,
                // one is created and saved, and later connections will use it.
                if (deviceId == null) {
                    deviceId = mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
                    if (deviceId == null) {
                        deviceId = UUID.randomUUID().toString();
                        mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
                    }
                }
                sb.append("&deviceid=").append(URLEncoder.encode(deviceId));
                String res = client.executePost(PENDING_BASE_URI + VERSION_2, sb.toString());
                if (res != null) {
                    // we have data, parse it
                    JSONObject detail = (JSONObject) new JSONTokener(res).nextValue();
                    if (detail.has("count")) {
                        success = true;
                        if (listener != null)
                            listener.pendingMessageCount(detail.getInt("count"));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception checking pending messages [" + e.getMessage() + "]", e);
            } finally {
                if (mDbHelper != null) {
                    try {
                        mDbHelper.close();
                    } catch (Exception e) {
                    }
                }
            }
            if (!success && (listener != null))
                listener.pendingMessageLookupFailed();
            c = null;
            listener = null;
        }
    }

    public void queuePictureMessage(Uri image) {
        queuePictureMessage(image, null, null);
    }

    public void queuePictureMessage(Uri image, File saved) {
        queuePictureMessage(image, saved, null);
    }

    /**
     * A random UUID serves as both the remote ID and the body. This is the key later used to find
     * the message when the server's "queue" reply arrives. A content URI is first copied into an
     * app file; a freshly captured file is given a thumbnail and marked for the media store.
     */
    void queuePictureMessage(Uri image, File saved, File thumb) {
        ChatMessage m = new ChatMessage();
        m.context = "pending";
        m.from = "Me";
        m.remoteId = UUID.randomUUID().toString();
        m.created = System.currentTimeMillis();
        m.queued = ChatMessage.NOT_QUEUED;
        m.type = "msg";
        m.subtype = "image";
        m.body = m.remoteId;
        // now we populate the attributes
        m.attributes = new JSONObject();
        try {
            m.attributes.put("uri", image.toString());
            if (saved == null) {
                m.setAttribute("contenturi", image.toString());
                saved = saveImageFile(image);
            } else {
                // we're saving a freshly captured picture
                m.attributes.put("savetomediastore", "true");
                createThumb(saved, m);
            }
            m.attributes.put("file", saved.getAbsolutePath());
            // The path follows the ".thumb" suffix that createThumb writes next to the image.
            m.attributes.put("thumbfile", saved.getAbsolutePath() + ".thumb");
        } catch (Exception e) {
        }
        String r = parent.getPeer();
        if (r != null)
            m.to = r;
        sendMessage(m);
        if (parent != null) {
            parent.onMessage(m);
        }
    }

    /**
     * The original message is rewritten as a delivered "queue" record and saved first. A new
     * message carrying the upload URL is then sent. Both objects share one attributes instance, so
     * "origin" is added in memory to the original as well, but not to its saved copy.
     */
    public void deliverPictureMessage(ChatMessage source, String url, File saved) {
        long now = System.currentTimeMillis();
        try {
            source.queued = ChatMessage.QUEUED;
            source.context = "delivered";
            source.type = "queue";
            source.attributes.put("delivered", now);
        } catch (Exception e) {
        }
        if (mDbHelper != null)
            mDbHelper.saveMessage(source);
        ChatMessage m = new ChatMessage();
        m.context = "delivered";
        m.from = "Me";
        m.remoteId = "_";
        m.created = now;
        m.queued = ChatMessage.NOT_QUEUED;
        m.type = "msg";
        m.subtype = "image";
        m.body = url;
        m.attributes = source.attributes;
        try {
            m.attributes.put("origin", source.remoteId);
            if (m.attributes.has("savetomediastore")) {
                // we need to save to the media store
                Uri u = saveToMediaStore(m, "Sent by " + this.appname + " using Cysato");
                if (u != null)
                    m.setAttribute("contenturi", u.toString());
            }
        } catch (Exception e) {
        }
        String r = (parent != null) ? parent.getPeer() : null;
        if (r != null)
            m.to = r;
        sendMessage(m);
        if (parent != null) {
            parent.onMessage(m);
        }
    }

    /**
     * Return a new, unused JPEG file location in external storage, for use with the
     * Intent.ACTION_IMAGE_CAPTURE activity.
     *
     * @return a File location to use with the camera app
     * @throws IOException if the file could not be created
     */
    public File createImageFile() throws IOException {
        return createImageFile(null);
    }

    /**
     * The directory is <external storage>/<package>/cysato/Cysato Images. If a plain file already
     * occupies the package path, "<package>.dir" is used instead. Only existence is checked; the
     * file itself is not created here.
     */
    File createImageFile(Uri uri) throws IOException {
        String name = parent.getContext().getPackageName();
        File rootdir = new File(Environment.getExternalStorageDirectory(), name);
        if (!rootdir.exists()) {
            rootdir.mkdir();
        } else if (!rootdir.isDirectory()) {
            rootdir = new File(Environment.getExternalStorageDirectory(), name + ".dir");
            rootdir.mkdir();
        }

        File cysatoDir = new File(rootdir, "cysato");
        if (!cysatoDir.exists()) {
            cysatoDir.mkdir();
        }
        File imageDir = new File(cysatoDir, "Cysato Images");
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }
        // our file name is the same as our timestamp
        String timeStamp = sdf.format(new Date());
        File res = new File(imageDir, timeStamp + ".jpg");
        int i = 0;
        // Names collide within the same second, so a counter is added: "<stamp>.jpg", then
        // "<stamp>.1.jpg", "<stamp>.2.jpg", and so on.
        while (res.exists()) {
            res = new File(imageDir, timeStamp + "." + (++i) + ".jpg");
        }
        return res;
    }

    private File saveImageFile(Uri uri) throws FileNotFoundException, IOException {
        File f = createImageFile(uri);
        InputStream is = parent.getContext().getContentResolver().openInputStream(uri);
        FileOutputStream fos = new FileOutputStream(f);
        byte[] bits = new byte[8192];
        int read;
        while ((read = is.read(bits)) > 0) {
            fos.write(bits, 0, read);
        }
        is.close();
        fos.close();
        createThumb(f, null);
        return f;
    }

    /**
     * The image is decoded twice: first for its bounds only, then subsampled. For example, a
     * 3200x2400 image gives a sample size of max(33, 25) = 33. The decoder may round that down to
     * 32, giving 100x75, and the fit scale of 0.96 then yields 96x72. Images smaller than 96 are
     * decoded at full size and scaled up to fit.
     */
    private void createThumb(File source, ChatMessage msg) throws IOException {
        try {
            // open input stream
            int inWidth = 0;
            int inHeight = 0;
            InputStream in = new FileInputStream(source);

            // decode image size (decode metadata only, not the whole image)
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            in = null;
            // The "format" attribute is set only for captured pictures, where a message is passed
            // in.
            if (msg != null) {
                if (options.outMimeType != null) {
                    msg.setAttribute("format", options.outMimeType);
                }
            }
            // save width and height
            inWidth = options.outWidth;
            inHeight = options.outHeight;

            // decode full image pre-resized
            in = new FileInputStream(source);
            options = new BitmapFactory.Options();
            options.inSampleSize = Math.max(inWidth / THUMBNAIL_WIDTH, inHeight / THUMBNAIL_HEIGHT);
            Bitmap roughBitmap = BitmapFactory.decodeStream(in, null, options);

            // calculate exact destination size
            Matrix m = new Matrix();
            RectF inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
            RectF outRect = new RectF(0, 0, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
            float[] values = new float[9];
            // values[0] and values[4] are the X and Y scale factors of the fit matrix.
            m.getValues(values);

            // resize bitmap
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(roughBitmap, (int) (roughBitmap.getWidth() * values[0]), (int) (roughBitmap.getHeight() * values[4]), true);

            // save image
            FileOutputStream out = new FileOutputStream(new File(source.getAbsolutePath() + ".thumb"));
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            Log.e("Image", e.getMessage(), e);
        }
    }

    /**
     * The upload runs on the executor using the headers from the server's "queue" reply. It
     * prefers the stored "file" attribute and otherwise copies the "uri" content again. Only
     * pending image or audio messages are handled.
     */
    public void processQueuedMessage(final ChatMessage source, final String url, final String authheader, final String dateheader) {
        try {
            if ("pending".equals(source.context) && ("image".equals(source.subtype) || "audio".equals(source.subtype))) {
                final HashMap<String, String> headers = new HashMap<String, String>(5);
                headers.put("Authorization", authheader);
                headers.put("Date", dateheader);
                headers.put("Content-Type", "application/octet-stream");

                exec.execute(new Runnable() {
                    public void run() {
                        if ((mDbHelper == null) || !mDbHelper.isOpen())
                            return;
                        try {
                            File saved = null;
                            if (source.attributes.has("file")) {
                                saved = new File(source.attributes.getString("file"));
                            } else if (source.attributes.has("uri")) {
                                saved = saveImageFile(Uri.parse(source.attributes.getString("uri")));
                            }
                            if (saved == null)
                                return;
                            CountingInputStream cis = new CountingInputStream(new FileInputStream(saved), saved.length());
                            if (parent != null)
                                parent.onUploadStart(source.remoteId, cis);
                            // The delivered message is sent only after a successful PUT. On
                            // failure, the original stays pending.
                            if (client.executePut2(url, headers, cis, saved.length())) {
                                if ("image".equals(source.subtype)) {
                                    deliverPictureMessage(source, url, saved);
                                } else if ("audio".equals(source.subtype)) {
                                    deliverAudioMessage(source, url, saved);
                                }
                            }

                        } catch (IOException ioe) {
                            Log.v("CysatoRemoteConnection", "Exception uploading file [" + ioe.getMessage() + "]", ioe);
                        } catch (JSONException ioe) {
                            Log.v("CysatoRemoteConnection", "Exception copying file [" + ioe.getMessage() + "]", ioe);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.v("CysatoRemoteConnection", "Exception processing file [" + e.getMessage() + "]", e);
        }
    }

    public interface CysatoTransferMonitor {
        long getTransferredSize();

        long getTotalSize();
    }

    /**
     * Counts only bytes actually returned to the reader. The -1 at end of stream adds nothing.
     */
    class CountingInputStream extends FilterInputStream implements CysatoTransferMonitor {
        private long byteCount = 0L;
        private long total;

        public CountingInputStream(InputStream in, long total) {
            super(in);
            this.total = total;
        }

        @Override
        public long getTransferredSize() {
            return byteCount;
        }

        @Override
        public long getTotalSize() {
            return total;
        }

        @Override
        public int read() throws IOException {
            int tmp = super.read();
            byteCount += (tmp >= 0 ? 1 : 0); // Increment the counter
            return tmp;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int tmp = super.read(b, off, len);
            byteCount += (tmp >= 0 ? tmp : 0); // Increment the counter
            return tmp;
        }
    }

    /**
     * Return the unique device ID for this device.
     */
    public String getDeviceID() {
        return deviceId;
    }

    class downloadFile implements Runnable {
        ChatMessage source;

        downloadFile(ChatMessage source) {
            this.source = source;
        }

        /**
         * The database can be closed by startTransition or shutdown at any point on another
         * thread, hence the repeated isOpen checks before each write.
         */
        public void run() {
            if ((mDbHelper == null) || !mDbHelper.isOpen())
                return;
            try {
                File saved = null;
                Long length = null;
                String url = null;
                if (source.attributes.has("file")) {
                    // we already have a file location for this message
                    saved = new File(source.attributes.getString("file"));
                } else {
                    // we don't have a saved location, so create one and update the chat message
                    saved = createImageFile(null);
                    // The target path is saved before the download starts, so that a retry writes
                    // to the same file.
                    source.setAttribute("file", saved.getAbsolutePath());
                    if ((mDbHelper == null) || !mDbHelper.isOpen())
                        return;
                    mDbHelper.saveMessage(source);
                }

                if (source.attributes.has("size"))
                    length = source.attributes.getLong("size");
                if (source.attributes.has("url"))
                    url = source.attributes.getString("url");
                if ((url == null) || (saved == null) || (length == null))
                    return;
                // A download needs "url", a file and "size". The size is unboxed into the counting
                // stream, which is why its null check comes first.
                CountingOutputStream cos = new CountingOutputStream(new FileOutputStream(saved), length);
                if (parent != null)
                    parent.onDownloadStart(source.remoteId, cos);
                int code;
                if ("image".equals(source.subtype)) {
                    code = client.executeGet(url, cos, source.attributes);
                } else {
                    code = client.executeGet(url, cos);
                }
                if (code == 200) {
                    source.context = "delivered";
                    if ((mDbHelper == null) || !mDbHelper.isOpen())
                        return;
                    Uri u = saveToMediaStore(source, "Received by " + appname + " using Cysato");
                    if (u != null) {
                        source.setAttribute("contenturi", u.toString());
                    }
                    mDbHelper.saveMessage(source);
                    parent.onMessage(source);
                } else if (code == 404) {
                    source.context = "delivered";
                    source.setAttribute("unavailable", "true");
                    if ((mDbHelper != null) && mDbHelper.isOpen()) {
                        mDbHelper.saveMessage(source);
                        parent.onMessage(source);
                    }
                }

            } catch (IOException ioe) {
                Log.v("CysatoRemoteConnection", "Exception downloading image [" + ioe.getMessage() + "]", ioe);
            } catch (JSONException ioe) {
                Log.v("CysatoRemoteConnection", "Exception downloading image [" + ioe.getMessage() + "]", ioe);
            }
        }
    }

    /**
     * Messages that are already delivered or marked unavailable are not downloaded again.
     */
    public void downloadFile(Long id) {
        final ChatMessage source = mDbHelper.loadMessage(id);
        if (source == null)
            return;
        // if it's marked delivered, then it's fully downloaded and we don't do that again
        if ("delivered".equals(source.context))
            return;
        // if it's an unavailable file, we can't download it again
        if (source.attributes.has("unavailable"))
            return;
        exec.execute(new downloadFile(source));
    }


    /**
     * Thumbnails that are already fetched or marked unavailable are skipped.
     */
    public void downloadThumb(Long id) {
        final ChatMessage source = mDbHelper.loadMessage(id);
        if (source == null)
            return;
        // if it's marked with thumbavailable, then it's fully downloaded and we're done
        if (source.attributes.has("thumbavailable"))
            return;
        // if it's an unavailable file, we can't download it again
        if (source.attributes.has("thumbunavailable"))
            return;
        downloadThumb(source);
    }

    class downloadThumb implements Runnable {
        ChatMessage source;

        downloadThumb(ChatMessage source) {
            this.source = source;
        }

        public void run() {
            if ((mDbHelper == null) || !mDbHelper.isOpen())
                return;
            try {
                File saved = null;
                Long length = null;
                String url = null;
                if (source.attributes.has("thumbfile")) {
                    // we already have a thumb location for this message
                    saved = new File(source.attributes.getString("thumbfile"));
                } else {
                    // we don't have a saved location, so create one and update the chat message
                    saved = createImageFile(null);
                    source.setAttribute("thumbfile", saved.getAbsolutePath());
                    if ((mDbHelper == null) || !mDbHelper.isOpen())
                        return;
                    mDbHelper.saveMessage(source);
                }

                if (source.attributes.has("thumbsize"))
                    length = source.attributes.getLong("thumbsize");
                if (source.attributes.has("thumb"))
                    url = source.attributes.getString("thumb");
                if ((url == null) || (saved == null) || (length == null))
                    return;

                int code = client.executeGet(url, new FileOutputStream(saved));
                if (code == 200) {
                    // The value is the download time in milliseconds. Only the presence of the
                    // attribute is checked.
                    source.setAttribute("thumbavailable", String.valueOf(System.currentTimeMillis()));
                    if ((mDbHelper == null) || !mDbHelper.isOpen())
                        return;
                    mDbHelper.saveMessage(source);
                    parent.onMessage(source);
                } else if (code == 404) {
                    source.setAttribute("thumbunavailable", "true");
                    if ((mDbHelper != null) && mDbHelper.isOpen()) {
                        mDbHelper.saveMessage(source);
                        parent.onMessage(source);
                    }
                }

            } catch (IOException ioe) {
                Log.v("CysatoRemoteConnection", "Exception downloading thumb [" + ioe.getMessage() + "]", ioe);
            } catch (JSONException ioe) {
                Log.v("CysatoRemoteConnection", "Exception downloading thumb [" + ioe.getMessage() + "]", ioe);
            }
        }
    }

    void downloadThumb(final ChatMessage source) {
        exec.execute(new downloadThumb(source));
    }


    /**
     * Reports progress for downloads against the expected size from the message's "size"
     * attribute.
     */
    class CountingOutputStream extends OutputStream implements CysatoTransferMonitor {
        private final OutputStream proxy;
        private long count = 0;
        private long total;

        public CountingOutputStream(final OutputStream out, Long total) {
            super();
            assert out != null;
            this.proxy = out;
            this.total = total;
        }

        public void reset() {
            this.count = 0;
        }

        public long getTransferredSize() {
            if (this.count >= 0 && this.count <= Long.MAX_VALUE) {
                return this.count;
            } else {
                throw new IllegalStateException("out bytes exceeds Long.MAX_VALUE: " + this.count);
            }
        }

        public long getTotalSize() {
            return this.total;
        }

        @Override
        public void write(int b) throws IOException {
            this.count++;
            this.proxy.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            this.count += len;
            this.proxy.write(b, off, len);
        }

        @Override
        public void write(byte[] b) throws IOException {
            this.count += b.length;
            this.proxy.write(b);
        }

        @Override
        public void close() throws IOException {
            this.proxy.close();
        }

        @Override
        public void flush() throws IOException {
            this.proxy.flush();
        }
    }

    /**
     * Store the path of the capture file in the underlying database.
     */
    public void setCapturePath(String path) {
        // Kept in the database property table rather than in a field.
        mDbHelper.saveProperty("capturefile", path);
    }

    /**
     * Retrieve the stored path of the capture file.
     */
    public String getCapturePath() {
        return mDbHelper.getProperty("capturefile");
    }

    /**
     * Delete the stored path of the capture file.
     */
    public void clearCapturePath() {
        mDbHelper.deleteProperty("capturefile");
    }

    /**
     * Reflects the write permission as checked at construction.
     */
    public boolean isFileMessagingEnabled() {
        return canWriteExternal;
    }

    /**
     * The upload later reads the path stored in "file". If saved is null, only "uri" is recorded
     * and the upload copies from that instead.
     */
    public void queueAudioMessage(Uri audio, File saved) {
        ChatMessage m = new ChatMessage();
        m.context = "pending";
        m.from = "Me";
        m.remoteId = UUID.randomUUID().toString();
        m.created = System.currentTimeMillis();
        m.queued = ChatMessage.NOT_QUEUED;
        m.type = "msg";
        m.subtype = "audio";
        m.body = m.remoteId;
        // now we populate the attributes
        m.attributes = new JSONObject();
        try {
            m.attributes.put("uri", audio.toString());
            m.attributes.put("file", saved.getAbsolutePath());
        } catch (Exception e) {
        }
        String r = parent.getPeer();
        if (r != null)
            m.to = r;
        sendMessage(m);
        if (parent != null) {
            parent.onMessage(m);
        }
    }

    /**
     * Same steps as deliverPictureMessage, without the media store entry.
     */
    public void deliverAudioMessage(ChatMessage source, String url, File saved) {
        long now = System.currentTimeMillis();
        try {
            source.queued = ChatMessage.QUEUED;
            source.context = "delivered";
            source.type = "queue";
            source.attributes.put("delivered", now);
        } catch (Exception e) {
        }
        if (mDbHelper != null)
            mDbHelper.saveMessage(source);
        ChatMessage m = new ChatMessage();
        m.context = "delivered";
        m.from = "Me";
        m.remoteId = "_";
        m.created = now;
        m.queued = ChatMessage.NOT_QUEUED;
        m.type = "msg";
        m.subtype = "audio";
        m.body = url;
        m.attributes = source.attributes;
        try {
            m.attributes.put("origin", source.remoteId);
        } catch (Exception e) {
        }
        String r = (parent != null) ? parent.getPeer() : null;
        if (r != null)
            m.to = r;
        sendMessage(m);
        if (parent != null) {
            parent.onMessage(m);
        }
    }

    /**
     * Return a new, unused 3GPP file location in external storage for an audio recording.
     */
    public File createAudioFile() throws IOException {
        return createAudioFile(null);
    }

    /**
     * Same layout and naming rules as createImageFile, but under "Cysato Audio" with a ".3gpp"
     * suffix.
     */
    File createAudioFile(Uri uri) throws IOException {
        String name = parent.getContext().getPackageName();
        File rootdir = new File(Environment.getExternalStorageDirectory(), name);
        if (!rootdir.exists()) {
            rootdir.mkdir();
        } else if (!rootdir.isDirectory()) {
            rootdir = new File(Environment.getExternalStorageDirectory(), name + ".dir");
            rootdir.mkdir();
        }

        File cysatoDir = new File(rootdir, "cysato");
        if (!cysatoDir.exists()) {
            cysatoDir.mkdir();
        }
        File imageDir = new File(cysatoDir, "Cysato Audio");
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }
        // our file name is the same as our timestamp
        String timeStamp = sdf.format(new Date());
        File res = new File(imageDir, timeStamp + ".3gpp");
        int i = 0;
        while (res.exists()) {
            res = new File(imageDir, timeStamp + "." + (++i) + ".3gpp");
        }
        return res;
    }

    /**
     * Registers an existing file with the media store. It returns null when the message has no
     * "file" or "format" attribute or the insert fails, and callers then leave "contenturi" unset.
     */
    Uri saveToMediaStore(ChatMessage source, String description) {
        OutputStream os = null;
        try {
            File saved = new File(source.attributes.getString("file"));
            String filename = saved.getName();
            ContentValues values = new ContentValues(10);
            values.put(MediaStore.Images.Media.TITLE, filename);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.DESCRIPTION, description);
            values.put(MediaStore.Images.Media.DATE_TAKEN, source.created);
            values.put(MediaStore.Images.Media.MIME_TYPE, source.attributes.getString("format"));
            values.put(MediaStore.Images.Media._DATA, saved.getAbsolutePath());
            ContentResolver cr = parent.getContext().getContentResolver();
            return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            return null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    private WebSocketEventHandler wshandler = new WebSocketEventHandler() {
        @Override
        public void onOpen() {
            // The transmission thread has to start before the init message is queued.
            // startTransmissions clears the outbound queue, so reversing these two calls would
            // drop the login.
            startTransmissions();
            processOpen();
        }

        @Override
        public void onMessage(WebSocketMessage message) {
            processMessage(message.getText());
        }

        // When the server asked for idle, the host gets no disconnect callback. Clearing available
        // also ends the transmission thread, which then empties the outbound queue.
        @Override
        public void onClose() {
            if (!idled)
                processClose(0, "unknown", true);
            idled = false;
            connecting = false;
            connected = false;
            available = false;
        }

        @Override
        public void onPing(WebSocketMessage message) {
            try {
                cc.sendPong(message.getMessage());
            } catch (WebSocketException wse) {
                Log.v(TAG, "Exception sending pong [" + wse.getMessage() + "]", wse);
            }
        }

        @Override
        public void onPong(WebSocketMessage message) {
        }
    };

    /**
     * All outbound traffic goes through this queue and is written by the transmission thread.
     * Callers on the socket thread, the executor and the UI thread never touch the WebSocket
     * directly.
     */
    private void send_data(String data) {
        outbound.add(data);
    }

    private Runnable transmissions = new Runnable() {
        @Override
        public void run() {
            // This is the only consumer of the outbound queue. It polls every 100 ms and runs
            // until onClose clears available. Whatever is still queued at that point is dropped,
            // not carried over to the next connection.
            while (available) {
                String data = outbound.poll();
                if (data == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                    }
                    continue;
                }
                try {
                    // the CLOSE marker is matched by reference so that only disconnect() triggers it
                    if (CLOSE == data) {
                        cc.close();
                    } else {
                        cc.send(data);
                    }
                } catch (WebSocketException wse) {
                    Log.v(TAG, "Exception sending message [" + wse.getMessage() + "]", wse);
                }
            }
            // make sure we clear the outbound queue
            outbound.clear();
        }
    };

    /**
     * Clears anything left over from an earlier connection and sets available before the thread
     * starts, so the loop does not exit at once. Data handed to send_data before the socket opens
     * is discarded here.
     */
    void startTransmissions() {
        available = true;
        outbound.clear();
        new Thread(transmissions).start();
    }


    public boolean isOperatorOnline() {
        return operatorOnline;
    }

    /**
     * Whether the connection is between a startTransition and an endTransition call.
     */
    public boolean isTransitioning() {
        return transitioning;
    }

    /**
     * While transitioning, events go to pending because parent is null. Background tasks stop at
     * their next isOpen check because the database is closed. Update broadcasts are not received
     * during the transition.
     */
    public void startTransition() {
        transitioning = true;
        teardownReceiver();
        this.parent = null;
        if (mDbHelper != null) {
            mDbHelper.close();
        }
        mDbHelper = null;
    }

    /**
     * The Context is kept in a field so that teardownReceiver can unregister even after parent has
     * been cleared.
     */
    private void setupReceiver() {
        this.context = parent.getContext();
        // register receiver for user data update broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction(CYSATO_ACTION_UPDATE_NAME);
        filter.addAction(CYSATO_ACTION_UPDATE_EMAIL);
        filter.addAction(CYSATO_ACTION_UPDATE_CONTEXT);
        this.receiver = new UpdateReceiver();
        context.registerReceiver(receiver, filter);
    }

    /**
     * Calling this twice is harmless; the second call returns early because receiver is already
     * null.
     */
    private void teardownReceiver() {
        if (this.receiver == null)
            return;
        context.unregisterReceiver(receiver);
        this.context = null;
        this.receiver = null;
    }

    /**
     * The host is validated before anything is changed. Held events are delivered later by
     * flushPending, which run() calls when already connected and sendPendingMessages calls on the
     * next connect.
     */
    public void endTransition(Host parent) {
        transitioning = false;
        if (parent == null)
            throw new NullPointerException("Host can not be null");
        if (parent.getContext() == null)
            throw new NullPointerException("Context can not be null");

        this.parent = parent;
        setupReceiver();
        mDbHelper = new DbAdapter(parent.getContext(), parent.getAppId());
        mDbHelper.open();
    }

    /**
     * This runs on the single executor thread. If already connected, it only replays held events.
     * Otherwise it posts the login and opens the socket. It shares that thread with uploads and
     * downloads, so a long transfer delays a reconnect.
     */
    @Override
    public void run() {
        // runs on the executor thread: authenticates and opens the chat connection
        if (connected) {
            flushPending();
            return;
        }
        if (disabled) {
            parent.onServiceDisabled();
            return;
        }
        connecting = true;
        String res;
        try {
            // With no host, as between startTransition and endTransition, this waits 5 seconds
            // once for a host to be attached before giving up.
            if (parent == null) {
                // wait for a replacement host during a transition
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
            }
            if (parent == null) {
                return;
            }

            // then invoke the authentication step
            StringBuilder sb = new StringBuilder(300);
            // getAppId, getPlatform, getVersion and getUserData must not return null. A null
            // throws here and reaches the host as onAuthFailed through the catch below.
            sb.append("appid=").append(URLEncoder.encode(parent.getAppId()));
            sb.append("&deviceid=").append(URLEncoder.encode(deviceId));
            sb.append("&platform=").append(URLEncoder.encode(parent.getPlatform()));
            sb.append("&version=").append(URLEncoder.encode(parent.getVersion()));
            // pull out the user data
            JSONObject u = parent.getUserData();

            sb.append("&userdata=").append(URLEncoder.encode(u.toString()));
            parent.getPeer();
            res = client.executePost(AUTH_BASE_URI + VERSION_2, sb.toString());
            if (res != null) {
                // we have data, parse it
                JSONObject detail = (JSONObject) new JSONTokener(res).nextValue();
                if (detail.has("auth")) {
                    // set the "auth" block here for use on connection
                    authblock = detail.getString("auth");
                    // The server may name a different gateway than the default built in the
                    // constructor.
                    if (detail.has("gateway")) {
                        try {
                            this.gatewayURI = new URI(detail.getString("gateway"));
                        } catch (URISyntaxException ex) {
                            Log.v(TAG, CHAT_BASE_URI + VERSION_2 + " is not a valid WebSocket URI");
                        }
                    }
                    // The socket is built only once per instance. A gateway returned by a later
                    // login is not applied to an existing socket.
                    if (cc == null) {
                        cc = new WebSocket(gatewayURI);
                        // set the event handler
                        cc.setEventHandler(wshandler);
                    }
                    connect();
                } else if (detail.has("err")) {
                    if ("disabled".equals(detail.getString("err"))) {
                        parent.onServiceDisabled();
                        disabled = true;
                    } else if ("connectionerror".equals(detail.getString("err"))) {
                        parent.onConnectionError();
                    } else {
                        parent.onServiceUnavailable();
                    }
                }
            } else {
                // we should invoke the auth failed method
                parent.onAuthFailed(null);
            }
        } catch (Exception e) {
            Log.v(TAG, "Exception opening chat session:" + e.getMessage(), e);
            if (parent != null)
                parent.onAuthFailed(e);
            else
                pending.add(new Pending(PENDING_TYPE_AUTH_FAILED, new Object[]{e}));
        }

    }

    /**
     * Held events are replayed in the order they arrived, removing each one from the head first.
     * Nothing is replayed while no host is attached.
     */
    void flushPending() {
        if (parent != null) {
            if (pending.size() > 0) {
                Pending p = pending.remove(0);
                do {
                    Object[] blob;
                    switch (p.type) {
                        case PENDING_TYPE_CONNECT:
                            parent.onConnect();
                            break;
                        case PENDING_TYPE_MESSAGE:
                            blob = p.blob;
                            parent.onMessage((ChatMessage) blob[0]);
                            break;
                        case PENDING_TYPE_OPERATOR_ONLINE:
                            parent.onOperatorOnline();
                            break;
                        case PENDING_TYPE_OPERATOR_OFFLINE:
                            parent.onOperatorOffline();
                            break;
                        case PENDING_TYPE_URL:
                            blob = p.blob;
                            parent.onMessage((ChatMessage) blob[0]);
                            parent.onUrl(blob[1].toString());
                            break;
                        case PENDING_TYPE_DISCONNECT:
                            blob = p.blob;
                            parent.onDisconnect((Integer) blob[0], blob[1].toString(), (Boolean) blob[2]);
                            break;
                        case PENDING_TYPE_RECONNECT_FAILED:
                            blob = p.blob;
                            parent.onReconnectFailed((Integer) blob[0], blob[1].toString(), (Boolean) blob[2]);
                            break;
                        case PENDING_TYPE_AUTH_FAILED:
                            parent.onAuthFailed((Exception) p.blob[0]);
                            break;
                        // An update that arrived while disconnected is queued for the wire here.
                        // It is written only if the transmission thread is running.
                        case PENDING_TYPE_QUEUED:
                            send_data(p.blob[0].toString());
                            break;
                    }
                } while (!pending.isEmpty() && (p = pending.remove(0)) != null);
            }
        }
    }


}
