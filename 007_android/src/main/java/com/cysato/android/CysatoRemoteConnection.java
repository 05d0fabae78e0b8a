/*
 * Keeps one chat session between the app and a remote gateway alive across changing host objects.
 * run() posts device and user data to an auth endpoint, then opens a WebSocket whose open event
 * queues an init frame carrying the returned auth block. Outgoing frames, and listener changes
 * made while the transmitter runs, go onto the outbound queue, which a separate transmitter thread
 * drains while the socket is available. Incoming frames pass through processMessage, which stores
 * messages in the local database, updates the state flags and reports to the Host, or buffers
 * those reports in pending while no Host is attached. Image and audio messages go out first as
 * queue requests; the gateway's reply triggers an upload on the single-thread executor, after
 * which a delivered copy is sent. A main-looper timer polls for waiting messages while the session
 * is idle, and startTransition/endTransition detach and reattach the Host, database and timer.
 */
package com.cysato.android;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.cysato.android.websocket.Base64;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Abstracts the WebSocket implementation and connects to Cysato gateway
 */

public class CysatoRemoteConnection implements Runnable {

    private static final String TAG = "com.cysato.android.RemoteConnection";
    /**
     * Protocol version appended to both the auth and the gateway paths.
     */
    private static final int VERSION_2 = 2;

    /**
     * Tags for Pending entries, which record Host callbacks (and one outgoing frame type) while no
     * Host is attached; flushPending replays each tag with its matching callback, in arrival
     * order.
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
     * Bounding box in pixels for generated thumbnails; createThumb fits the image inside it and
     * keeps the aspect ratio.
     */
    static final int THUMBNAIL_WIDTH = 96;
    static final int THUMBNAIL_HEIGHT = 96;
    private DbAdapter mDbHelper;
    private WebSocket socket;
    /**
     * authblock holds the token from the auth reply only until processOpen puts it into the init
     * frame. clientSessionId is random per instance and serverSessionId comes from the gateway's
     * connected status; the two are joined by a slash to form each ChatMessage's session string.
     */
    private String authblock, deviceId, appId, serverSessionId, clientSessionId, groupId;
    private String appname;
    private Host parent;
    /**
     * State flags read across the executor, the transmitter thread, the socket callbacks and the
     * main-looper timer. available keeps the transmitter loop running, idled and reloading keep
     * the next socket close from being reported, disabled blocks connect and the poll timer, and
     * peerRequested lets the peer request go out once per instance.
     */
    private boolean disabled, connected, connecting, transitioning, available, idled, peerRequested, reloading;
    /**
     * True while the transmitter loop runs; listener add/remove calls and delivery failures then
     * go through the outbound queue instead of touching the lists directly.
     */
    private boolean transmitting;
    /**
     * Set in startTransition to whether a pending-message poll was scheduled, so endTransition can
     * schedule it again.
     */
    private boolean idlePolling;
    private boolean operatorOnline;
    private JSONObject customVariables, defaults;
    private JSONArray settings;
    private URI gatewayURI;
    private URLClient client;
    /**
     * Host callbacks and queued frames saved while parent is null; see flushPending.
     */
    private Vector<Pending> pending;
    /**
     * When set, sendMessage stores nothing while disconnected and reports a delivery failure
     * instead.
     */
    private boolean disableQueueing;
    /**
     * Single-thread executor shared by run(), uploads and downloads, so these never run at the
     * same time.
     */
    private ExecutorService exec;
    private SimpleDateFormat sdf;
    private boolean canWriteExternal;
    private String cysatoUser;
    private Context context;
    private BroadcastReceiver receiver;

    // ChatMessage Delivery confirmation callbacks
    private ArrayList<DeliveryListener> deliveryListeners;
    /**
     * Receivers of each incoming msg frame. They are notified from the transmitter thread through
     * QUEUE_MESSAGE, QUEUE_JSON_MESSAGE or QUEUE_BINARY_MESSAGE entries.
     */
    private ArrayList<MessageListener> messageListeners;
    /**
     * Command tags for outbound entries. The transmitter compares entry[0] with ==, so entries
     * must carry these exact constants, not equal strings built at runtime.
     */
    private static final String QUEUE_CLOSE = "CLOSE";
    private static final String QUEUE_SEND = "SEND";
    private static final String QUEUE_WAIT = "WAIT";
    private static final String QUEUE_ADD_DELIVERY_LISTENER = "ADD_DELIVERY_LISTENER";
    private static final String QUEUE_REMOVE_DELIVERY_LISTENER = "REMOVE_DELIVERY_LISTENER";
    private static final String QUEUE_DELIVERY_FAILED = "DELIVERY_FAILED";
    private static final String QUEUE_ADD_MESSAGE_LISTENER = "ADD_MESSAGE_LISTENER";
    private static final String QUEUE_REMOVE_MESSAGE_LISTENER = "REMOVE_MESSAGE_LISTENER";
    private static final String QUEUE_MESSAGE = "QUEUE_MESSAGE";
    private static final String QUEUE_JSON_MESSAGE = "QUEUE_JSON_MESSAGE";
    private static final String QUEUE_BINARY_MESSAGE = "QUEUE_BINARY_MESSAGE";
    /**
     * Work queue drained by the transmitter thread. Each entry is an array whose first element is
     * a QUEUE_ tag and whose remaining elements are that command's arguments.
     */
    private ConcurrentLinkedQueue<Object[]> outbound;
    /**
     * Main-looper handler for the idle poll and the delayed reload. It is nulled during a
     * transition, so idle and reload statuses arriving then schedule nothing.
     */
    private TimerHandler handler;
    /**
     * Broadcast actions and extra, all sent within the app's own package: the URL notification for
     * forwardURL, the registration result for register, and the three user data updates handled by
     * UpdateReceiver.
     */
    public static final String CYSATO_ACTION_URL_NOTIFICATION = "CysatoRemoteConnection.URL_NOTIFICATION";
    public static final String CYSATO_ACTION_REGISTRATION_RESULT = "CysatoRemoteConnection.USER_REGISTRATION";
    public static final String CYSATO_EXTRA_URL = "CysatoRemoteConnection.URL";
    public static final String CYSATO_ACTION_UPDATE_NAME = "CysatoRemoteConnection.UPDATE_NAME";
    public static final String CYSATO_ACTION_UPDATE_EMAIL = "CysatoRemoteConnection.UPDATE_EMAIL";
    public static final String CYSATO_ACTION_UPDATE_CONTEXT = "CysatoRemoteConnection.UPDATE_CONTEXT";
    /**
     * Idle poll delays in milliseconds. The first check comes 30000 ms after an idle status; later
     * ones grow by 60000 ms each, up to 1800000 ms. See TimerHandler.
     */
    private static final long INITIAL_CHECK_PENDING_INTERVAL = 60000 / 2;
    private static final long INCREMENTAL_CHECK_PENDING_INTERVAL = 60000;
    /**
     * Current idle poll delay, reset to the initial value on each idle status.
     */
    private long checkPendingDuration;
    /**
     * Socket callbacks that feed WebSocket events into this connection's state and the transmitter
     * thread.
     */
    private WebSocketEventHandler wshandler = new WebSocketEventHandler() {
        // Starts the transmitter before queuing the init frame, because startTransmissions clears
        // the outbound queue and would otherwise drop that frame.
        @Override
        public void onOpen() {
            CysatoRemoteConnection.this.startTransmissions();
            CysatoRemoteConnection.this.processOpen();
        }

        @Override
        public void onMessage(WebSocketMessage message) {
            CysatoRemoteConnection.this.processMessage(message.getText());
        }

        // A close after an idle or reload status is expected and is not reported to the Host; any
        // other close goes to processClose as code 0, reason unknown. processClose chooses between
        // disconnect and reconnect-failed from connected, so it must run before connected is
        // cleared here. Clearing available ends the transmitter loop.
        @Override
        public void onClose() {
            if (!idled && !reloading) CysatoRemoteConnection.this.processClose(0, "unknown", true);
            idled = false;
            connecting = false;
            connected = false;
            available = false;
        }

        @Override
        public void onPong(WebSocketMessage message) {
            // do nothing
        }

        // Answers WebSocket pings directly on the socket rather than through the outbound queue;
        // failures are only logged.
        @Override
        public void onPing(WebSocketMessage message) {
            try {
                socket.sendPong(message.getMessage());
            } catch (WebSocketException e) {
                Log.v(TAG, "Exception sending pong [" + e.getMessage() + "]", e);
            }
        }
    };
    /**
     * Transmitter loop, run on its own thread by startTransmissions. It sleeps 100 ms whenever the
     * queue is empty, so a new entry can wait up to about that long. It stops once onClose clears
     * available, and any entries left over are then discarded.
     */
    private Runnable transmissions = new Runnable() {
        public void run() {
            transmitting = true;
            Object[] entry;
            while (available) {
                entry = outbound.poll();
                if (null == entry) {
                    try {
                        java.lang.Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                } else {
                    try {
                        // CLOSE does not end the loop; the loop ends only when the socket's close
                        // callback clears available.
                        if (QUEUE_CLOSE == entry[0]) {
                            socket.close();
                        } else if (QUEUE_WAIT == entry[0]) {
                            try {
                                java.lang.Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                        } else if (QUEUE_SEND == entry[0]) {
                            // A three-element SEND carries the ChatMessage it was built from. Once
                            // the frame is written, the Host is told the message was sent and,
                            // when it has a callback id, each delivery listener gets a
                            // confirmation. A WebSocketException skips both steps.
                            socket.send(String.valueOf(entry[1]));
                            if (entry.length == 3 && ChatMessage.class.isInstance(entry[2])) {
                                ChatMessage m = (ChatMessage) entry[2];
                                parent.onMessageSent(m);
                                if (m.callbackId != null) sendDeliveryConfirmation(m.callbackId);
                            }
                        } else if (QUEUE_ADD_DELIVERY_LISTENER == entry[0]) {
                            deliveryListeners.add((DeliveryListener) entry[1]);
                        } else if (QUEUE_REMOVE_DELIVERY_LISTENER == entry[0]) {
                            deliveryListeners.remove((DeliveryListener) entry[1]);
                        } else if (QUEUE_DELIVERY_FAILED == entry[0]) {
                            sendDeliveryFailure(String.valueOf(entry[1]));
                        } else if (QUEUE_ADD_MESSAGE_LISTENER == entry[0]) {
                            messageListeners.add((MessageListener) entry[1]);
                        } else if (QUEUE_REMOVE_MESSAGE_LISTENER == entry[0]) {
                            messageListeners.remove((MessageListener) entry[1]);
                        } else if (QUEUE_MESSAGE == entry[0]) {
                            sendMessageNotification((ChatMessage) entry[1]);
                        } else if (QUEUE_JSON_MESSAGE == entry[0]) {
                            sendMessageNotification((ChatMessage) entry[1], entry[2]);
                        } else if (QUEUE_BINARY_MESSAGE == entry[0]) {
                            sendMessageNotification((ChatMessage) entry[1], (byte[]) entry[2]);
                        }
                    } catch (WebSocketException e) {
                        Log.v(TAG, "Exception sending message [" + e.getMessage() + "]", e);
                    }
                }
            }
            outbound.clear();
            transmitting = false;
        }
    };
    /**
     * Process-wide flag, so the keep-alive check runs only for the first instance.
     */
    private static boolean keepAliveDisableCheck = false;

    /**
     * Requires a Host with a Context and throws NullPointerException otherwise. parent is assigned
     * before setupReceiver, which reads it, and the database is opened before loadDeviceId reads
     * the stored id. No network work happens here; start() begins the connection.
     */
    public CysatoRemoteConnection(Host c) {
        if (c == null) throw new NullPointerException("Host can not be null");
        if (c.getContext() == null) throw new NullPointerException("Context can not be null");
        // disable connection pooling prior to Android 2.2 (API level 8)
        if (!keepAliveDisableCheck) {
            keepAliveDisableCheck = true;
            // Build.VERSION.SDK is the API level as a string; levels below 8 get HTTP keep-alive
            // turned off for the whole process.
            if (Integer.parseInt(Build.VERSION.SDK) < 8)
                System.setProperty("http.keepAlive", "false");
        }
        //get the package manager
        PackageManager pm = c.getContext().getPackageManager();

        //using that manager, get the permission info
        if (PackageManager.PERMISSION_GRANTED == pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, c.getContext().getPackageName())) {
            // Checked once, at construction; isFileMessagingEnabled returns this result later
            // without checking again.
            canWriteExternal = true;
        } else {
            canWriteExternal = false;
        }

        parent = c;
        authblock = null;
        transitioning = disabled = idled = reloading = connecting = transitioning = operatorOnline = peerRequested = false; // we need to request the peer after entering the connected loop
        appname = pm.getApplicationLabel(c.getContext().getApplicationInfo()).toString();
        appId = c.getAppId();
        // A new random id per instance, unlike deviceId, which is read from the database.
        clientSessionId = UUID.randomUUID().toString();
        serverSessionId = "";
        customVariables = null;
        disableQueueing = false;
        deliveryListeners = new ArrayList<DeliveryListener>(3);
        messageListeners = new ArrayList<MessageListener>(3);
        transmitting = false;
        defaults = new JSONObject();
        groupId = null; // use null unless otherwise set

        // establish our device id
        mDbHelper = new DbAdapter(c.getContext(), c.getAppId());
        // The database must be open before loadDeviceId reads the stored id.
        mDbHelper.open();
        loadDeviceId();

        //initialize user data
        JSONObject userData = c.getUserData();
        // cysatoUser tags stored messages. It takes the device id found in the Host's user data
        // when that key is present, and this device's id otherwise. run() recomputes it on every
        // connect attempt.
        if (userData == null || !userData.has("com.cysato.deviceid")) cysatoUser = deviceId;
        else
            try {
                cysatoUser = userData.getString("com.cysato.deviceid");
            } catch (Exception e) {
            }

        pending = new Vector<Pending>(5);
        // configure the URLClient
        StringBuilder sb = new StringBuilder(1024);
        // Standardize the User-Agent under Android.
        sb.append("Android Cysato 1.0; ");
        // User-Agent parts: kernel version from os.version with the build incremental, then API
        // level, device, and model with product name.
        sb.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(Build.VERSION.INCREMENTAL).append(");");
        sb.append("OS API Level: ").append(Build.VERSION.SDK_INT).append(";");
        sb.append("Device: ").append(Build.DEVICE).append("; ");
        sb.append("Model: ").append(Build.MODEL).append(" (").append(Build.PRODUCT).append(")");
        client = new URLClient(sb.toString());

        socket = null;
        connected = false;
        available = false;
        // Raw-typed queue that holds Object[] entries; see the QUEUE_ tags.
        outbound = new ConcurrentLinkedQueue();

        // use a single thread executor
        exec = Executors.newSingleThreadExecutor();
        sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        try {
            // Default gateway. An auth reply that names a gateway replaces it, but only before the
            // socket is built.
            gatewayURI = new URI("wss://babble.cysato.com/live/" + VERSION_2);
        } catch (URISyntaxException e) {
            Log.v(TAG, "wss://babble.cysato.com/live/" + VERSION_2 + " is not a valid WebSocket URI");
        } catch (Exception e) {
            Log.v(TAG, "Exception connecting to server [" + e.getMessage() + "]", e);
        }

        // The receiver reads parent's context, so parent must already be set; the handler is then
        // built on that context's main looper.
        setupReceiver();
        handler = new TimerHandler(c.getContext());
    }

    /**
     * Sends one user data key/value as an update frame. When not connected, it stores the frame as
     * a PENDING_TYPE_QUEUED entry that flushPending sends after the next connected status. The
     * Number overload below differs only in the value type.
     */
    void sendUpdate(String key, String val) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", "update");
            data.put("category", "userdata");
            data.put("key", key);
            data.put("value", val);
            if (connected) send_data(data.toString());
            else pending.add(new Pending(PENDING_TYPE_QUEUED, new Object[]{data.toString()}));
        } catch (JSONException e) {
            Log.v(TAG, "Exception sending message [" + e.getMessage() + "]", e);
        }
    }

    void sendUpdate(String key, Number val) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", "update");
            data.put("category", "userdata");
            data.put("key", key);
            data.put("value", val);
            if (connected) send_data(data.toString());
            else pending.add(new Pending(PENDING_TYPE_QUEUED, new Object[]{data.toString()}));
        } catch (JSONException e) {
            Log.v(TAG, "Exception sending message [" + e.getMessage() + "]", e);
        }
    }

    /**
     * Maps each update broadcast to a user data key, using the text in EXTRA_SUBJECT. Intents
     * without that extra, or with any other action, are ignored.
     */
    void processIntent(Intent intent) {
        if (CYSATO_ACTION_UPDATE_EMAIL.equals(intent.getAction())) {
            if (intent.hasExtra(Intent.EXTRA_SUBJECT))
                sendUpdate("com.cysato.email", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        } else if (CYSATO_ACTION_UPDATE_NAME.equals(intent.getAction())) {
            if (intent.hasExtra(Intent.EXTRA_SUBJECT))
                sendUpdate("com.cysato.name", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        } else if (CYSATO_ACTION_UPDATE_CONTEXT.equals(intent.getAction())) {
            if (intent.hasExtra(Intent.EXTRA_SUBJECT))
                sendUpdate("com.cysato.context", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    /**
     * True once run() has built a socket, whether or not it is connected; a reload clears the
     * socket again.
     */
    public boolean ready() {
        return !(null == socket);
    }

    public boolean connected() {
        return connected;
    }

    public boolean connecting() {
        return connecting;
    }

    /**
     * Queues run() on the executor, recreating the executor if shutdown() stopped it. A call made
     * while an upload or download is running waits behind it.
     */
    public void start() {
        // recreate the executor if it was shut down
        if (exec.isShutdown() == true) {
            exec = Executors.newSingleThreadExecutor();
        }

        exec.execute(this);
    }

    /**
     * Opens the socket unless the service is disabled, run() has not built a socket yet, or a
     * session is already connected. Errors are logged and the state flags stay as they were.
     */
    void connect() {
        if (disabled || socket == null || connected) return;
        try {
            socket.connect();
        } catch (WebSocketException e) {
            Log.v(TAG, "Exception connecting [" + e.getMessage() + "]", e);
        }
    }

    public void disconnect() {
        disconnect(false);
    }

    /**
     * Does nothing when there is no socket or no connected session. With transition set, a
     * shutdown frame and a 500 ms wait are queued ahead of the close, so the gateway is told
     * before the socket goes. The close itself happens on the transmitter thread.
     */
    public void disconnect(boolean transition) {
        if (socket == null || !(connected)) return;
        if (transition) {
            outbound.add(new String[]{QUEUE_SEND, "{\"type\":\"shutdown\"}"});
            // wait for a bit b4 closing
            outbound.add(new String[]{QUEUE_WAIT});
        }
        outbound.add(new String[]{QUEUE_CLOSE});
    }

    /**
     * Sends or stores one outgoing message and returns whether it was handed to the outbound
     * queue. When connected, the frame is queued with the message attached, so the transmitter can
     * report it sent. When disconnected with queueing disabled, the message is neither stored nor
     * sent, and its callback id, if any, gets a failure. Otherwise it is saved with queued set,
     * for sendQueuedMessages to resend on the next connected status.
     */
    boolean sendMessage(ChatMessage m) {
        boolean digested = false;
        // always send to the datastore with the cysatoUser
        if (m.user == null) m.user = cysatoUser;
        if (connected) {
            m.sender = deviceId; // set this outgoing message's sender right
            try {
                JSONObject data = new JSONObject();
                data.put("type", m.type);
                data.put("body", m.body);
                if (m.to != null) data.put("to", m.to);
                // Image and audio frames carry their subtype in the as field. While the local copy
                // is still pending, the frame type becomes queue, which asks the gateway for an
                // upload slot; the reply is handled by processMessage's queue branch.
                if ("image".equals(m.subtype) || "audio".equals(m.subtype)) {
                    data.put("as", m.subtype);
                    if ("pending".equals(m.context)) data.put("type", "queue");
                }
                send_data(data.toString(), m);
                digested = true;
            } catch (JSONException e) {
                Log.v(TAG, "Exception sending message [" + e.getMessage() + "]", e);
            }
        } else {
            if (disableQueueing) {
                // notify the delivery listeners that they need to undo
                if (m.callbackId != null) {
                    // While the transmitter runs, the failure goes through the queue so the
                    // listener calls stay on that thread; otherwise the listeners are called here
                    // directly.
                    if (transmitting) outbound.add(new Object[]{QUEUE_DELIVERY_FAILED, m.callbackId});
                    else sendDeliveryFailure(m.callbackId);
                }
                return false;
            }
        }
        // The queued flag records whether the message reached the outbound queue, and it is saved
        // with the message.
        if (!digested) {
            m.queued = ChatMessage.QUEUED;
        } else {
            m.queued = ChatMessage.NOT_QUEUED;
        }
        if (mDbHelper != null) {
            // A resent message already has an id and keeps it; a new one takes the value
            // saveMessage returns.
            Long r = mDbHelper.saveMessage(m);
            if (m.id == null) m.id = r; // update message ID if available
        }
        return digested;
    }

    /**
     * Runs on the socket's open event, right after the transmitter starts. The auth block is used
     * once and then cleared.
     */
    void processOpen() {
        // send the initialize message now!
        try {
            JSONObject auth = new JSONObject();
            auth.put("type", "init");
            auth.put("auth", authblock);
            authblock = null; // force the authblock to be null
            send_data(auth.toString());
        } catch (JSONException e) {
            Log.v(TAG, "Exception initializing connection [" + e.getMessage() + "]", e);
        }
    }

    /**
     * Parses one gateway frame and dispatches on its type field: ping, queue reply, msg, stat or
     * url. A frame that is not a JSON object, or that lacks a field read with getString (such as
     * rid or sender on msg), raises an exception that the final catch swallows, so the frame is
     * dropped without notice.
     */
    void processMessage(String m) {
        Log.v(TAG, "RECEIVED [" + m + "]");
        try {
            Object obj = new JSONTokener(m).nextValue();
            JSONObject jobj = (JSONObject) obj;
            if (!jobj.has("type")) return; // exit immediately
            // Answers the gateway's JSON-level ping through the outbound queue; this is separate
            // from the WebSocket ping frames handled in onPing.
            if ("ping".equals(jobj.get("type"))) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("type", "pong");
                    send_data(o.toString());
                } catch (JSONException e) {
                    Log.v(TAG, "Exception sending message [" + e.getMessage() + "]", e);
                }
            } else if ("queue".equals(jobj.get("type"))
                    && jobj.has("auth")
                    && jobj.has("date")
                    && jobj.has("url")
                    && jobj.has("use")) {
                // this is a response to our earlier request to queue a file for delivery
                String auth = jobj.getString("auth");
                String date = jobj.getString("date");
                String url = jobj.getString("url");
                String use = jobj.getString("use");
                // use names the remote id of the local message that asked for the slot; a reply
                // matching no message is ignored. url, auth and date go to processQueuedMessage as
                // the upload target and its headers.
                ChatMessage message = mDbHelper.loadMessageUsingRemoteID(use);
                if (message != null) processQueuedMessage(message, url, auth, date);
            } else if ("msg".equals(jobj.get("type"))
                    && jobj.has("from")
                    && jobj.has("body")) {
                // Incoming messages are tagged with the current client/server session pair, this
                // app id and cysatoUser.
                ChatMessage m1 = new ChatMessage(appId, clientSessionId + "/" + serverSessionId);
                m1.type = "msg";
                if (jobj.has("as")) m1.subtype = jobj.getString("as");
                else m1.subtype = "text";
                m1.body = jobj.getString("body");
                m1.from = jobj.getString("from");
                m1.remoteId = jobj.getString("rid"); // keep this around to ack back to server
                m1.sender = jobj.getString("sender"); // assign the sender
                m1.created = null;
                m1.user = cysatoUser;
                // A stamp that fails to parse leaves created null, and the receive time is used
                // instead.
                if (jobj.has("stamp")) {
                    // parse the RFC-3339 timestamp
                    Time t = new Time();
                    if (t.parse3339(jobj.getString("stamp"))) {
                        m1.created = t.toMillis(true);
                    }
                }
                if (m1.created == null) m1.created = System.currentTimeMillis();
                m1.queued = ChatMessage.NOT_QUEUED;
                boolean saved = false, waitingForThumb = false;
                // Text is complete on arrival. Image and audio stay pending until their file is
                // fetched. json and binary frames are never written to the database, though the
                // Host and the listeners still receive them.
                if ("text".equals(m1.subtype)) m1.context = "delivered";
                else if ("image".equals(m1.subtype)) {
                    m1.context = "pending";
                    // With full image metadata, the message is saved right away and the thumbnail
                    // fetch starts. The Host is told only when downloadThumb finishes with a 200
                    // or a 404. Without all four fields, the message is saved below as a plain
                    // pending image.
                    if (jobj.has("url") && jobj.has("size") && jobj.has("thumb") && jobj.has("thumbsize")) {
                        m1.setAttribute("url", jobj.getString("url"));
                        m1.setAttribute("size", jobj.getLong("size"));
                        m1.setAttribute("thumb", jobj.getString("thumb"));
                        m1.setAttribute("thumbsize", jobj.getLong("thumbsize"));
                        // update image message if available
                        if (mDbHelper != null) mDbHelper.saveMessage(m1);
                        saved = true;
                        waitingForThumb = true;
                        //  now launch the thumb download
                        downloadThumb(m1);
                    }
                } else if ("audio".equals(m1.subtype)) {
                    m1.context = "pending";
                    if (jobj.has("url") && jobj.has("size") && jobj.has("format") && jobj.has("duration")) {
                        m1.setAttribute("url", jobj.getString("url"));
                        m1.setAttribute("size", jobj.getLong("size"));
                        m1.setAttribute("format", jobj.getString("format"));
                        // Shortens an h:m:s duration by dropping parts equal to 00 and any
                        // fractional seconds, then pads to at least m:s. For 00:01:23.45 the parts
                        // 00, 01 and 23.45 become 01:23. For 00:00:07.2 only 07 remains, which is
                        // shorter than 3 characters, so 00: is prepended to give 00:07.
                        String[] parts = jobj.getString("duration").split(":");
                        StringBuilder sb = new StringBuilder(10);
                        for (int i = 0; i < parts.length; i++) {
                            if ("00".equals(parts[i])) continue;
                            else {
                                if (sb.length() > 0) sb.append(":");
                                int idx = parts[i].indexOf(".");
                                if (idx != -1) sb.append(parts[i].substring(0, idx));
                                else sb.append(parts[i]);
                            }
                        }
                        if (sb.length() < 3) sb.insert(0, "00:");
                        m1.setAttribute("duration", sb.toString());
                    }
                } else if ("json".equals(m1.subtype)) {
                    saved = true;
                } else if ("binary".equals(m1.subtype)) {
                    saved = true;
                }

                if (!saved && mDbHelper != null) {
                    mDbHelper.saveMessage(m1);
                }

                // With a Host attached, image messages awaiting a thumbnail are held back here.
                // Without a Host, every message is buffered for flushPending.
                if (parent != null) {
                    if (!waitingForThumb) parent.onMessageReceived(m1);
                } else {
                    pending.add(new Pending(PENDING_TYPE_MESSAGE, new Object[]{m1}));
                }

                // Listener notification always goes through the transmitter thread. json frames
                // pass the parsed body object, binary frames pass the body after Base64.decode,
                // and every other subtype uses the text callback.
                if ("json".equals(m1.subtype)) {
                    Log.v("HRC", "==========================================================");
                    Log.v("HRC", String.valueOf(jobj.get("body")));
                    Log.v("HRC", "==========================================================");
                    outbound.add(new Object[]{QUEUE_JSON_MESSAGE, m1, jobj.get("body")});
                } else if ("binary".equals(m1.subtype)) {
                    outbound.add(new Object[]{QUEUE_BINARY_MESSAGE, m1, Base64.decode(m1.body)});
                } else
                    outbound.add(new Object[]{QUEUE_MESSAGE, m1});
            } else if ("stat".equals(jobj.get("type")) && jobj.has("value")) {
                String v = jobj.getString("value");
                // The connected status ends the handshake. It marks the session live, records the
                // server session id and sends the Host's peer request once per instance. It then
                // resends stored queued and pending messages before telling the Host, or buffers
                // onConnect when no Host is attached.
                if ("connected".equals(v)) {
                    connected = true;
                    connecting = false;
                    if (jobj.has("session")) serverSessionId = jobj.getString("session");
                    if (!peerRequested && parent != null) {
                        peerRequested = true;
                        // send a peer request right away
                        final String peer = parent.getPeer();
                        if (peer != null) {
                            try {
                                JSONObject data = new JSONObject();
                                data.put("type", "peer");
                                data.put("peer", peer);
                                String permission = parent.getPeerPermission();
                                // The peer permission, when the Host has one, travels as the token
                                // field.
                                if (permission != null) data.put("token", permission);
                                send_data(data.toString());
                            } catch (JSONException e) {
                                Log.v(TAG, "Exception sending message [" + e.getMessage() + "]", e);
                            }
                        }
                    }
                    sendQueuedMessages();
                    sendPendingMessages();
                    if (parent != null) parent.onConnect(clientSessionId, serverSessionId);
                    else pending.add(new Pending(PENDING_TYPE_CONNECT, new Object[]{clientSessionId, serverSessionId}));
                } else if ("operatoronline".equals(v)) {
                    operatorOnline = true;
                    if (parent != null) parent.onOperatorOnline();
                    else pending.add(new Pending(PENDING_TYPE_OPERATOR_ONLINE));
                } else if ("operatoroffline".equals(v)) {
                    operatorOnline = false;
                    if (parent != null) parent.onOperatorOffline();
                    else pending.add(new Pending(PENDING_TYPE_OPERATOR_OFFLINE));
                } else if ("boot".equals(v)) {
                    // boot only blocks further connects; the socket stays open and the Host gets
                    // no callback.
                    disabled = true;
                } else if ("reload".equals(v)) {
                    // reload keeps the coming close from being reported and schedules start()
                    // after 10 seconds plus the gateway's delay value. For example, a delay of
                    // 2500 gives 10000 + 2500 = 12500 ms. run() then drops the socket and
                    // authenticates again.
                    reloading = true;
                    if (handler != null)
                        handler.sendEmptyMessageDelayed(TimerHandler.INTERNAL_RELOAD, 1000 * 10 + Integer.valueOf(jobj.getString("delay")));
                } else if ("done".equals(v)) {
                    parent.onConnectionCompleted();
                } else if ("idle".equals(v)) {
                    // idle marks the close as expected, starts the poll timer at 30000 ms so
                    // waiting messages can revive the session later, and closes the socket.
                    idled = true;
                    checkPendingDuration = INITIAL_CHECK_PENDING_INTERVAL;
                    if (handler != null) handler.sendEmptyMessageDelayed(TimerHandler.INTERNAL_CHECK_PENDING_MESSAGES, checkPendingDuration);
                    if (parent != null) parent.onConnectionIdle();
                    socket.close();
                } else if ("unavailable".equals(v)) {
                    // unavailable and disabled both close the socket; only disabled also blocks
                    // future connects and makes run() report disabled.
                    if (parent != null) parent.onServiceUnavailable();
                    socket.close();
                } else if ("disabled".equals(v)) {
                    if (parent != null) parent.onServiceDisabled();
                    disabled = true;
                    socket.close();
                } else if ("visible".equals(v)) {
                    // Peer presence and operator acceptance are reported only when the needed
                    // fields are present and a Host is attached; they are never buffered.
                    if (parent != null && jobj.has("peer") && jobj.has("name"))
                        parent.onPeerOnline(jobj.getString("peer"), jobj.getString("name"));
                } else if ("invisible".equals(v)) {
                    if (parent != null && jobj.has("peer") && jobj.has("name"))
                        parent.onPeerOffline(jobj.getString("peer"), jobj.getString("name"));
                } else if ("accepted".equals(v)) {
                    if (parent != null && jobj.has("operator"))
                        parent.onOperatorAccepted(jobj.getString("operator"));
                }
            } else if ("url".equals(jobj.get("type"))
                    && jobj.has("from")
                    && jobj.has("body")) {
                // A url frame becomes a delivered message with subtype url. With a Host attached,
                // it is saved, shown and offered to the app through forwardURL. Without one, a
                // PENDING_TYPE_URL entry holds it; flushPending later calls onUrl directly, and
                // that message is never saved to the database.
                ChatMessage m1 = new ChatMessage(appId, clientSessionId + "/" + serverSessionId);
                m1.type = "msg";
                m1.subtype = "url"; // force the "url"
                m1.body = jobj.getString("body");
                m1.from = jobj.getString("from");
                m1.remoteId = jobj.getString("rid"); // keep this around to ack back to server
                m1.sender = jobj.getString("sender"); // assign the sender
                m1.created = null;
                m1.user = cysatoUser;
                if (jobj.has("stamp")) {
                    // parse the RFC-3339 timestamp
                    Time t = new Time();
                    if (t.parse3339(jobj.getString("stamp"))) {
                        m1.created = t.toMillis(true);
                    }
                }
                if (m1.created == null) m1.created = System.currentTimeMillis();
                m1.context = "delivered";
                m1.queued = ChatMessage.NOT_QUEUED;
                if (parent != null) {
                    if (mDbHelper != null) mDbHelper.saveMessage(m1);
                    parent.onMessageReceived(m1);
                    forwardURL(m1.body);
                } else {
                    pending.add(new Pending(PENDING_TYPE_URL, new Object[]{m1, m1.body}));
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reports a close as a disconnect if a session had been established, and as a failed reconnect
     * otherwise, buffering either report when no Host is attached. connected must be read before
     * it is cleared at the end.
     */
    void processClose(int a, String b, boolean c) {
        if (parent != null) {
            if (connected) parent.onDisconnect(a, b, c);
            else parent.onReconnectFailed(a, b, c);
        } else {
            if (connected) pending.add(new Pending(PENDING_TYPE_DISCONNECT, new Object[]{a, b, c}));
            else pending.add(new Pending(PENDING_TYPE_RECONNECT_FAILED, new Object[]{a, b, c}));
        }
        connected = false;
    }

    /**
     * Only logs socket errors; no state changes.
     */
    void processError(Exception e) {
        Log.v(TAG, "Exception from websocket [" + e.getMessage() + "]", e);
    }

    /**
     * Replays buffered entries in arrival order against the current Host, removing each one first
     * so an entry that throws is not replayed again. Returns at once with no Host or an empty
     * list. It is called from run() and sendPendingMessages, both only while a session is
     * connected, so PENDING_TYPE_QUEUED frames reach a running transmitter.
     */
    void flushPending() {
        if (parent == null || pending.size() <= 0) return;
        Pending p;
        Object[] blob;
        do {
            p = pending.remove(0);
            switch (p.type) {
                case PENDING_TYPE_CONNECT:
                    blob = p.blob;
                    parent.onConnect((String) blob[0], (String) blob[1]);
                    break;
                case PENDING_TYPE_MESSAGE:
                    blob = p.blob;
                    parent.onMessageReceived((ChatMessage) blob[0]);
                    break;
                case PENDING_TYPE_OPERATOR_ONLINE:
                    parent.onOperatorOnline();
                    break;
                case PENDING_TYPE_OPERATOR_OFFLINE:
                    parent.onOperatorOffline();
                    break;
                case PENDING_TYPE_URL:
                    blob = p.blob;
                    parent.onMessageReceived((ChatMessage) blob[0]);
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
                case PENDING_TYPE_QUEUED:
                    send_data(p.blob[0].toString());
                    break;
            }
        } while (pending.size() > 0);
    }

    /**
     * Connection attempt, run on the executor. If already connected, it only replays buffered
     * events, which lets a newly attached Host catch up; if disabled, it reports that and stops.
     * Otherwise it posts app, device, platform, version, user data and an optional group to the
     * auth endpoint. It then stores the returned auth block, gateway, defaults and settings,
     * builds the socket once and connects. Any exception is reported as an auth failure.
     */
    public void run() {
        // check the state to see if we've already loaded app info
        // execute the handshake
        if (connected && !reloading) {
            // flush pending events
            flushPending();
            return;
        } else if (disabled) {
            parent.onServiceDisabled();
            return;
        } else if (reloading) {
            // After a reload the socket is discarded so a new one is built, and a gateway named in
            // the new auth reply is then used.
            reloading = false; // reset the network state
            socket = null;
        }
        connected = false;
        connecting = true;
        try {
            // If no Host has appeared after the single wait, the attempt ends with no callback,
            // and connecting stays true.
            if (parent == null) {
                // wait for 5s for someone to attach the listener
                try {
                    java.lang.Thread.sleep(5000);
                } catch (Exception e) {
                }
            }
            if (parent == null) return; // did we get a listener. if not, exit.
            // we have a listener, so now continue
            StringBuilder b = new StringBuilder(300);
            // URLEncoder.encode without a charset uses the platform default encoding.
            b.append("appid=").append(URLEncoder.encode(parent.getAppId()));
            b.append("&deviceid=").append(URLEncoder.encode(deviceId));
            b.append("&platform=").append(URLEncoder.encode(parent.getPlatform()));
            b.append("&version=").append(URLEncoder.encode(parent.getVersion()));
            // user data handling
            JSONObject userData = parent.getUserData();
            // if no user data object, create one
            if (userData == null) userData = new JSONObject();
            // if there's custom data, add it in now
            if (customVariables != null) userData.put("com.cysato.custom", customVariables.toString());
            // now add in the device and OS data -- always over-write existing full devicedata string
            updateUserData(parent.getContext(), userData);
            // Recomputed on each attempt, so a changed device id in the Host's user data applies
            // to messages stored from then on.
            if (userData == null || !userData.has("com.cysato.deviceid")) cysatoUser = deviceId;
            else cysatoUser = userData.getString("com.cysato.deviceid");
            // now send it
            b.append("&userdata=").append(URLEncoder.encode(String.valueOf(userData)));
            if (null != groupId) {
                b.append("&group=").append(URLEncoder.encode(groupId));
            }
            // and now send to the authentication handler
            String result = client.executePost(CysatoCoreService.serverURL("https://babble.cysato.com/auth/" + VERSION_2), b.toString());
            if (null != result) {
                Object obj = new JSONTokener(result).nextValue();
                JSONObject jobj = (JSONObject) obj;
                if (jobj.has("auth")) {
                    authblock = jobj.getString("auth");
                    if (jobj.has("gateway")) {
                        try {
                            gatewayURI = new URI(jobj.getString("gateway"));
                        } catch (URISyntaxException e) {
                            Log.v(TAG, "wss://babble.cysato.com/live/" + VERSION_2 + " is not a valid WebSocket URI");
                        }
                    }
                    settings = new JSONArray();
                    // The settings entry inside defaults is itself a JSON string and is parsed
                    // again into an array; without it, settings stays an empty array.
                    if (jobj.has("defaults")) {
                        defaults = jobj.getJSONObject("defaults");
                        if (defaults.has("settings")) {
                            obj = new JSONTokener(defaults.getString("settings")).nextValue();
                            settings = (JSONArray) obj;
                        }
                    } else {
                        defaults = new JSONObject();
                    }
                    // onReady is called before the socket is opened.
                    parent.onReady();
                    // make sure we have an initialized socket
                    if (socket == null) {
                        // The socket is built only once; later runs reuse it unless a reload has
                        // cleared it.
                        socket = new WebSocket(gatewayURI);
                        socket.setEventHandler(wshandler);
                    }
                    connect();
                } else if (jobj.has("err")) {
                    // handle the host error callback now
                    if ("disabled".equals(jobj.getString("err"))) {
                        // A disabled error blocks later connects and makes later run() calls
                        // report disabled straight away.
                        parent.onServiceDisabled();
                        disabled = true;
                    } else if ("connectionerror".equals(jobj.getString("err"))) {
                        parent.onConnectionError();
                    } else {
                        parent.onServiceUnavailable();
                    }
                }
            } else {
                parent.onAuthFailed(null);
            }
        } catch (Exception e) {
            Log.v(TAG, "Exception opening chat session:" + e.getMessage() + "[" + e.getCause() + "]", e);
            // Without a Host, the failure is buffered for flushPending.
            if (parent != null) parent.onAuthFailed(e);
            else pending.add(new Pending(PENDING_TYPE_AUTH_FAILED, new Object[]{e}));
            // Walks and logs each nested cause down to the root.
            Throwable e1 = e.getCause();
            while (e1 != null) {
                Log.v(TAG, "Exception opening chat session:" + e1.getMessage(), e1);
                if (e1.getCause() == null) break;
                e1 = e1.getCause();
            }
        }
    }

    /**
     * Wraps a string as length:text with a trailing comma; hello becomes 5:hello,. The length
     * counts UTF-16 chars, not bytes.
     */
    public static String netstring_encode(String str) {
        int ss = str.length();
        StringBuilder sb = new StringBuilder(ss + 6);
        sb.append(String.valueOf(ss)).append(':').append(str).append(",");
        return sb.toString();
    }

    /**
     * Reverses netstring_encode: the number before the first colon must equal the total length
     * minus the prefix, the colon and the last character. For 5:hello, the total is 8 and the
     * colon is at index 1, so 8 - 1 - 2 = 5 matches and hello is returned. A null, colonless,
     * non-numeric or mismatched input gives null; the last character is dropped whatever it is.
     */
    public static String netstring_decode(String msg) {
        if (msg == null) return null;
        int loc = msg.indexOf(':');
        if (loc == -1) return null;
        int ss = msg.length();
        int sz = -1;
        try {
            // parse the length spec and confirm it matches
            sz = Integer.parseInt(msg.substring(0, loc));
            if (sz != (ss - loc - 2)) return null;
            return msg.substring(loc + 1, ss - 1);
        } catch (Exception nfe) {
            return null;
        }
    }

    public boolean isOperatorOnline() {
        return operatorOnline;

    }

    public boolean isTransitioning() {
        return transitioning;
    }

    /**
     * Detaches the current Host. It stops update broadcasts, closes the database, and cancels the
     * idle poll while remembering whether one was scheduled. The socket and transmitter keep
     * running, so events arriving meanwhile are buffered in pending. Methods that use the Host or
     * the database directly need endTransition first.
     */
    public void startTransition() {
        transitioning = true;
        // remove the broadcast receiver
        teardownReceiver();
        parent = null;
        // close the database
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
        // clean up the alarm handler
        idlePolling = handler.hasMessages(TimerHandler.INTERNAL_CHECK_PENDING_MESSAGES);
        handler.removeMessages(TimerHandler.INTERNAL_CHECK_PENDING_MESSAGES);
        handler = null;
    }

    /**
     * Registers UpdateReceiver for the three update actions on the Host's context and keeps that
     * context for teardown. From API 33 on, it is registered as not exported, so only broadcasts
     * from within the app reach it.
     */
    private void setupReceiver() {
        context = parent.getContext();
        IntentFilter i = new IntentFilter();
        i.addAction(CYSATO_ACTION_UPDATE_NAME);
        i.addAction(CYSATO_ACTION_UPDATE_EMAIL);
        i.addAction(CYSATO_ACTION_UPDATE_CONTEXT);
        receiver = new UpdateReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, i, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, i);
        }
    }

    /**
     * Returns at once when nothing is registered, so shutdown after startTransition does not
     * unregister twice.
     */
    private void teardownReceiver() {
        if (receiver == null) return;
        context.unregisterReceiver(receiver);
        context = null;
        receiver = null;
    }

    /**
     * Attaches a new Host after startTransition: it re-registers the receiver, reopens the
     * database and rebuilds the timer on the new context. If the session had gone idle or a poll
     * was pending, polling resumes at the current delay. It neither reconnects nor flushes
     * buffered events; a later start() does the flush when connected.
     */
    public void endTransition(Host parent) {
        transitioning = false;
        if (parent == null) throw new NullPointerException("Host can not be null");
        if (parent.getContext() == null) throw new NullPointerException("Context can not be null");

        this.parent = parent;
        // re-register the receiver and reinitialize the db helper
        setupReceiver();
        mDbHelper = new DbAdapter(parent.getContext(), parent.getAppId());
        mDbHelper.open();
        // reinitialization of the timer handler
        handler = new TimerHandler(context);
        if (idled || idlePolling) {
            idlePolling = false;
            // start the timer as the connection thread is stopped
            handler.sendEmptyMessageDelayed(TimerHandler.INTERNAL_CHECK_PENDING_MESSAGES, checkPendingDuration);
        }
    }

    /**
     * Reads the stored device id, creating and saving a random one the first time, so later runs
     * reuse the same id.
     */
    void loadDeviceId() {
        // check for an already defined device ID
        deviceId = mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
        if (null != deviceId) return; // we've already set this
        deviceId = java.util.UUID.randomUUID().toString();
        mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
    }

    /**
     * Unregisters the receiver, stops the executor once already submitted work has run, and closes
     * the database; the socket is not closed here. start() can recreate the executor, but nothing
     * here reopens the database.
     */
    public void shutdown() {
        teardownReceiver();
        exec.shutdown();
        if (mDbHelper != null) mDbHelper.close();
    }

    public Cursor loadPeerMessages(String peerid) {
        return loadPeerMessages(peerid, null);
    }

    /**
     * Orders by the _created column, oldest first, when no order is given; loadSupportMessages
     * below does the same.
     */
    public Cursor loadPeerMessages(String peerid, String orderBy) {
        if (orderBy == null) orderBy = "_created ASC";
        return mDbHelper.fetchPeerMessages(peerid, orderBy);
    }

    public Cursor loadSupportMessages() {
        return loadSupportMessages(null);
    }

    public Cursor loadSupportMessages(String orderBy) {
        if (orderBy == null) orderBy = "_created ASC";
        return mDbHelper.fetchSupportMessages(orderBy);
    }

    /**
     * Resends every message fetchQueuedMessages returns, in cursor order, through sendMessage,
     * which saves each one again with its new queued flag. Returns early if the database is
     * detached or closed.
     */
    void sendQueuedMessages() {
        if (mDbHelper == null || !mDbHelper.isOpen()) return;
        Cursor queued = mDbHelper.fetchQueuedMessages();
        if (queued != null) {
            if (queued.moveToFirst()) {
                do {
                    ChatMessage cm = DbAdapter.loadMessage(queued);
                    sendMessage(cm);
                } while (queued.moveToNext());
            }
            queued.close();
        }
    }

    /**
     * Resends pending messages that this device sent and skips ones received from others, then
     * replays buffered Host events.
     */
    void sendPendingMessages() {
        if (mDbHelper == null || !mDbHelper.isOpen()) return;
        Cursor queued = mDbHelper.fetchPendingMessages();
        if (queued != null) {
            if (queued.moveToFirst()) {
                do {
                    ChatMessage cm = DbAdapter.loadMessage(queued);
                    // only resend messages sent from this device
                    if (deviceId.equals(cm.sender)) sendMessage(cm);
                } while (queued.moveToNext());
            }
            queued.close();
        }
        flushPending();
    }

    /**
     * Builds an outgoing text message addressed to the Host's current peer, if any, and returns
     * whether it went out now. false means it was stored for later, or dropped when queueing is
     * disabled.
     */
    public boolean sendTextMessage(String m) {
        ChatMessage m1 = new ChatMessage(appId, clientSessionId + "/" + serverSessionId);
        m1.type = "msg";
        m1.subtype = "text";
        m1.context = "delivered";
        m1.body = m;
        m1.from = "Me"; // we're sent from us
        m1.remoteId = "_"; // don't need the remote ID; either this is queued or sent...
        m1.created = System.currentTimeMillis();
        m1.queued = ChatMessage.NOT_QUEUED; // NOT queued
        m1.user = cysatoUser;
        final String peer = parent.getPeer();
        if (peer != null) m1.to = peer;
        return sendMessage(m1);
    }

    /**
     * Like sendTextMessage, but carries a callback id. Delivery listeners then hear of success
     * when the frame is written, or of failure when queueing is disabled and no session is open.
     * The result is not returned.
     */
    public void deliverTextMessage(String m, String cbid) {
        ChatMessage m1 = new ChatMessage(appId, clientSessionId + "/" + serverSessionId);
        m1.type = "msg";
        m1.subtype = "text";
        m1.context = "delivered";
        m1.body = m;
        m1.from = "Me"; // we're sent from us
        m1.remoteId = "_"; // don't need the remote ID; either this is queued or sent...
        m1.created = System.currentTimeMillis();
        m1.queued = ChatMessage.NOT_QUEUED; // NOT queued
        m1.callbackId = cbid; // wrap the callback into here
        m1.user = cysatoUser;
        // NOT going to add the recipient UNLESS explicitly requested by using sendTextMessage(to, text)
        sendMessage(m1);
    }

    /**
     * Sends to an explicit recipient instead of the Host's peer.
     */
    public boolean sendTextMessage(String to, String m) {
        ChatMessage m1 = new ChatMessage(appId, clientSessionId + "/" + serverSessionId);
        m1.type = "msg";
        m1.subtype = "text";
        m1.context = "delivered";
        m1.body = m;
        m1.from = "Me"; // we're sent from us
        m1.to = to;
        m1.remoteId = "_"; // don't need the remote ID; either this is queued or sent...
        m1.created = System.currentTimeMillis();
        m1.queued = ChatMessage.NOT_QUEUED; // NOT queued
        m1.user = cysatoUser;
        return sendMessage(m1);
    }

    /**
     * Starts a background thread that asks the server how many messages wait for this device and
     * reports the count, or a lookup failure, to the callback. A null devicekey makes it use, or
     * create, the stored device id.
     */
    public static void checkPendingMessages(Context context, String mobilekey, String devicekey, CysatoPendingMessageListener callback) {
        //this is our "thread"
        PendingMessageChecker checker = new PendingMessageChecker(context, mobilekey, devicekey, callback);
        //now start the thread
        checker.start();
    }

    /**
     * Each update helper broadcasts within the app's package, and a live connection's
     * UpdateReceiver turns the broadcast into a user data update. Null values are ignored; for
     * email, blank values are ignored too and the rest are trimmed.
     */
    public static void updateName(Context context, String name) {
        if (null == name) return;
        Intent i = new Intent();
        i.setPackage(context.getPackageName());
        i.setAction(CYSATO_ACTION_UPDATE_NAME);
        i.putExtra(Intent.EXTRA_SUBJECT, name);
        context.sendBroadcast(i);
    }

    public static void updateEmail(Context context, String email) {
        if (null == email || "".equals(email.trim())) return;
        Intent i = new Intent();
        i.setPackage(context.getPackageName());
        i.setAction(CYSATO_ACTION_UPDATE_EMAIL);
        i.putExtra(Intent.EXTRA_SUBJECT, email.trim());
        context.sendBroadcast(i);
    }

    public static void updateContext(Context context, String contextInfo) {
        if (null == contextInfo) return;
        Intent i = new Intent();
        i.setPackage(context.getPackageName());
        i.setAction(CYSATO_ACTION_UPDATE_CONTEXT);
        i.putExtra(Intent.EXTRA_SUBJECT, contextInfo);
        context.sendBroadcast(i);
    }

    /**
     * Posts the app key and device id to the pending-messages endpoint and returns the parsed
     * reply. It returns null when the reply is empty or an SSLException occurs; other IO and JSON
     * errors propagate. A missing device id is read from, or created and saved to, the given
     * database, so it matches the one a connection would use.
     */
    static JSONObject checkPendingMessages(DbAdapter adapter, String mobilekey, String deviceid, boolean hit_deviceid) throws IOException, JSONException {
        // build the query parameter string now
        StringBuilder sb = new StringBuilder(1024);
        // Standardize the User-Agent under Android.
        sb.append("Android Cysato 1.0; ");
        sb.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(Build.VERSION.INCREMENTAL).append(");");
        sb.append("OS API Level: ").append(Build.VERSION.SDK_INT).append(";");
        sb.append("Device: ").append(Build.DEVICE).append("; ");
        sb.append("Model: ").append(Build.MODEL).append(" (").append(Build.PRODUCT).append(")");
        URLClient client = new URLClient(sb.toString());
        StringBuilder b = new StringBuilder(300);
        b.append("appid=").append(URLEncoder.encode(mobilekey));
        String deviceId = deviceid;
        if (null == deviceId) {
            deviceId = adapter.getProperty("com.cysato.android.KEY_DEVICEID");
            if (null == deviceId) {
                deviceId = java.util.UUID.randomUUID().toString();
                adapter.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
            }
        }
        b.append("&deviceid=").append(URLEncoder.encode(deviceId));
        // now query the service for the count of queued messages
        try {
            String result = client.executePost(CysatoCoreService.serverURL("https://api.cysato.com/pending/" + VERSION_2), b.toString());

            if (null == result) {
                // do nothing
                return null;
            }

            return (JSONObject) new JSONTokener(result).nextValue();
        } catch (SSLException e) {
        }
        return null;
    }

    public void queuePictureMessage(Uri fileUri) {
        queuePictureMessage(fileUri, null, null);
    }

    public void queuePictureMessage(Uri fileUri, File f) {
        queuePictureMessage(fileUri, f, null);
    }

    /**
     * Creates a pending image message whose body and remote id are the same random id. With only a
     * content URI, the content is copied to a new local file with a thumbnail. With a file, that
     * file is thumbnailed, its format recorded, and it is flagged for the media store after
     * delivery. If any of this throws, the attributes stay partial and the message is still sent
     * as a queue request and shown to the Host.
     */
    void queuePictureMessage(Uri fileUri, File f, File t) {
        ChatMessage m1 = new ChatMessage(appId, clientSessionId + "/" + serverSessionId);
        m1.context = "pending";
        m1.from = "Me"; // we're sent from us
        m1.remoteId = UUID.randomUUID().toString();
        m1.created = System.currentTimeMillis();
        m1.queued = ChatMessage.NOT_QUEUED; // NOT queued
        m1.type = "msg";
        m1.subtype = "image";
        m1.body = m1.remoteId;
        m1.user = cysatoUser;

        m1.attributes = new JSONObject();
        try {
            m1.attributes.put("uri", fileUri.toString());
            // and if the file is NULL, then put the contenturi in the message as well
            if (f == null) {
                m1.setAttribute("contenturi", fileUri.toString());
                // save a local copy of the content
                f = saveImageFile(fileUri);
            } else {
                m1.attributes.put("savetomediastore", "true");
                // create the thumbnail
                createThumb(f, m1);
            }

            // add f to the message
            m1.attributes.put("file", f.getAbsolutePath());
            // The thumbnail always sits beside the image, at the same path plus .thumb, which
            // matches createThumb's output.
            m1.attributes.put("thumbfile", f.getAbsolutePath() + ".thumb");
        } catch (Exception e) {
        }

        final String peer = parent.getPeer();
        if (peer != null) m1.to = peer;
        sendMessage(m1);
        if (parent != null) parent.onMessageReceived(m1);
    }

    /**
     * Called after a successful upload. It marks the original pending message delivered with a
     * delivery time and saves it, then sends a new delivered image message whose body is the
     * upload URL. Both messages share one attributes object, so origin and contenturi are added
     * after the original has been saved. A media store entry is made only for images flagged at
     * queue time.
     */
    public void deliverPictureMessage(ChatMessage queued, String filename, File f) {
        // get the current time
        long now = System.currentTimeMillis();
        // update the queued image message for the inline
        try {
            queued.queued = ChatMessage.QUEUED;
            queued.context = "delivered";
            queued.type = "queue";
            queued.attributes.put("delivered", now);
        } catch (Exception e) {

        }
        if (mDbHelper != null) mDbHelper.saveMessage(queued);
        // then create a new image message for delivery
        ChatMessage m1 = new ChatMessage(appId, clientSessionId + "/" + serverSessionId);
        m1.context = "delivered";
        m1.from = "Me"; // we're sent from us
        m1.remoteId = "_"; // don't need the remote ID; either this is queued or sent...
        m1.created = now;
        m1.queued = ChatMessage.NOT_QUEUED; // NOT queued
        m1.type = "msg";
        m1.subtype = "image";
        m1.body = filename;
        m1.user = cysatoUser;
        m1.attributes = queued.attributes;
        try {
            m1.attributes.put("origin", queued.remoteId);
            if (m1.attributes.has("savetomediastore")) {
                // it's in the go through to MediaStore option
                Uri cu = saveToMediaStore(m1, "Sent by " + appname + " using Cysato");
                if (cu != null) m1.setAttribute("contenturi", cu.toString());
            }
        } catch (Exception e) {
        }
        final String peer = parent != null ? parent.getPeer() : null;
        if (peer != null) m1.to = peer;
        sendMessage(m1);
        if (parent != null) parent.onMessageReceived(m1);
    }

    public File createImageFile() throws IOException {
        return createImageFile(null);
    }

    /**
     * Files go under external storage at <package>/cysato/Cysato Images. When a plain file already
     * holds the package name, "<package>.dir" is used. The uri argument is not read.
     */
    File createImageFile(Uri uri) throws IOException {
        String pkgname = parent.getContext().getPackageName();
        File retval = new File(Environment.getExternalStorageDirectory(), pkgname);
        if (!retval.exists()) {
            retval.mkdir();
        } else if (!retval.isDirectory()) {
            // make an alternate file
            retval = new File(Environment.getExternalStorageDirectory(), pkgname + ".dir");
            retval.mkdir();
        }
        // now check for a cysato folder
        retval = new File(retval, "cysato");
        if (!retval.exists()) retval.mkdir();
        // and add the images folder
        retval = new File(retval, "Cysato Images");
        if (!retval.exists()) retval.mkdir();
        String dt = sdf.format(new Date());
        // make sure retval is unique
        File f = new File(retval, dt + ".jpg");
        // Names clashing within the same second get .1, .2 and so on before the extension.
        int i = 0;
        while (f.exists()) f = new File(retval, dt + "." + (++i) + ".jpg");
        return f;
    }

    /**
     * Copies the content behind the URI into a new image file in 8 KB chunks, then writes its
     * thumbnail; the copy stops at the first read that returns zero or fewer bytes.
     */
    private File saveImageFile(Uri uri) throws FileNotFoundException, IOException {
        File f = createImageFile(uri);
        InputStream in = parent.getContext().getContentResolver().openInputStream(uri);
        FileOutputStream out = new FileOutputStream(f);
        int r = 0;
        byte[] buff = new byte[8192];
        while ((r = in.read(buff)) > 0) {
            out.write(buff, 0, r);
        }
        in.close();
        out.close();

        createThumb(f, null);
        return f;
    }

    /**
     * Writes a JPEG thumbnail at quality 80 beside the source, at its path plus .thumb. A
     * bounds-only decode reads the size and MIME type, and the type is stored as the message's
     * format when a message is given. The second decode subsamples by the larger of width/96 and
     * height/96, for example max(20, 11) = 20 for a 1920x1080 image.
     */
    private void createThumb(File source, ChatMessage sourceMessage) throws IOException {
        try {
            int sampleSize = 0, sampleScale = 0;
            // the source is a file
            // determine the original size by reading the bounds
            FileInputStream fis = new FileInputStream(source);
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null, option);
            fis.close();
            Bitmap bitmapScaled = null;
            if (sourceMessage != null && option.outMimeType != null)
                sourceMessage.setAttribute("format", option.outMimeType);
            int originalWidth = option.outWidth;
            int originalHeight = option.outHeight;
            fis = new FileInputStream(source);
            option = new BitmapFactory.Options();
            sampleSize = Math.max(originalWidth / THUMBNAIL_WIDTH, originalHeight / THUMBNAIL_HEIGHT);
            option.inSampleSize = sampleSize; // set the sample size
            Bitmap bitmap = BitmapFactory.decodeStream(fis, null, option);
            Matrix originalToThumbTranform = new Matrix();
            originalToThumbTranform.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT), Matrix.ScaleToFit.CENTER);
            float[] m = new float[9];
            originalToThumbTranform.getValues(m);
            sampleScale = (int) (m[Matrix.MSCALE_X]);
            // Only the fit matrix's scale factors are used; ScaleToFit.CENTER gives min(96/w,
            // 96/h), so a decoded 192x108 bitmap gets 0.5 and becomes 96x54.
            bitmapScaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * m[Matrix.MSCALE_X]), (int) (bitmap.getHeight() * m[Matrix.MSCALE_Y]), true);
            FileOutputStream fos = new FileOutputStream(new java.io.File(source.getAbsolutePath() + ".thumb"));
            bitmapScaled.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (IOException e) {
            Log.e("Image", e.getMessage(), e);
        }
    }

    /**
     * Uploads the file of a pending image or audio message on the executor. It uses the URL from
     * the gateway's queue reply and sends the reply's auth and date as headers. The file comes
     * from the file attribute or, failing that, is first copied from the uri attribute. A
     * successful put makes the matching deliver method send the delivered copy; a failed put
     * leaves the message pending. Other contexts or subtypes are ignored.
     */
    public void processQueuedMessage(final ChatMessage m, final String url, final String auth, final String date) {
        // upload the image in a thread
        try {
            if ("pending".equals(m.context) && ("image".equals(m.subtype) || "audio".equals(m.subtype))) {
                final HashMap<String, String> headers = new HashMap<String, String>(5);
                headers.put("Authorization", auth);
                headers.put("Date", date);
                headers.put("Content-Type", "application/octet-stream");
                // and now we execute
                exec.execute(new Runnable() {
                    public void run() {
                        if (mDbHelper == null || !mDbHelper.isOpen()) return;
                        try {
                            File f = null;
                            if (m.attributes.has("file")) {
                                f = new File(m.attributes.getString("file"));
                            } else if (m.attributes.has("uri")) {
                                // no local file yet, so save out to disk
                                f = saveImageFile(Uri.parse(m.attributes.getString("uri")));
                            }

                            if (f == null) return;
                            // The counting stream lets the Host track upload progress against the
                            // file length.
                            CountingInputStream in = new CountingInputStream(new FileInputStream(f), f.length());
                            // adding in the hooks for the progress handler

                            if (parent != null) parent.onUploadStart(m.remoteId, in);
                            // and upload from disk
                            boolean ok = client.executePut2(url, headers, in, f.length());
                            if (ok) {
                                if ("image".equals(m.subtype)) deliverPictureMessage(m, url, f);
                                else if ("audio".equals(m.subtype)) deliverAudioMessage(m, url, f);
                            }
                        } catch (IOException e) {
                            Log.v("CysatoRemoteConnection", "Exception uploading file [" + e.getMessage() + "]", e);
                        } catch (JSONException ex) {
                            Log.v("CysatoRemoteConnection", "Exception copying file [" + ex.getMessage() + "]", ex);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.v("CysatoRemoteConnection", "Exception processing file [" + e.getMessage() + "]", e);
        }
    }

    public String getDeviceID() {
        return deviceId;
    }

    /**
     * Starts a background download of a received file unless it is already delivered or known to
     * be unavailable; an unknown id does nothing.
     */
    public void downloadFile(Long msgid) {
        ChatMessage msg = mDbHelper.loadMessage(msgid);
        if (msg == null) return;
        if ("delivered".equals(msg.context)) return; // we've already downloaded this
        if (msg.attributes.has("unavailable")) return; // can't download this resource either
        exec.execute(new downloadFile(msg));
    }

    /**
     * Fetches a thumbnail unless one was already saved or an earlier attempt got a 404.
     */
    public void downloadThumb(Long msgid) {
        ChatMessage msg = mDbHelper.loadMessage(msgid);
        if (msg == null) return;
        // return immediately if we've already downloaded the thumb
        if (msg.attributes.has("thumbavailable")) return;
        // return immediately if we know the thumb is unavailable
        if (msg.attributes.has("thumbunavailable")) return;
        // then go fetch the thumb
        downloadThumb(msg);
    }

    /**
     * Runs on the executor, after any connection or transfer work queued before it.
     */
    void downloadThumb(ChatMessage msg) {
        exec.execute(new downloadThumb(msg));
    }

    /**
     * The capture path is kept in the database properties, so it outlives this object.
     */
    public void setCapturePath(String path) {
        mDbHelper.saveProperty("capturefile", path);
    }

    public String getCapturePath() {
        return mDbHelper.getProperty("capturefile");
    }

    public void clearCapturePath() {
        mDbHelper.deleteProperty("capturefile");
    }

    public boolean isFileMessagingEnabled() {
        return canWriteExternal;
    }

    /**
     * Audio counterpart of queuePictureMessage for a recorded file, with no thumbnail or media
     * store step. The message is shown to the Host right after it goes out as a queue request.
     */
    public void queueAudioMessage(Uri fileUri, File f) {
        ChatMessage m1 = new ChatMessage(appId, clientSessionId + "/" + serverSessionId);
        m1.context = "pending";
        m1.from = "Me"; // we're sent from us
        m1.remoteId = UUID.randomUUID().toString();
        m1.created = System.currentTimeMillis();
        m1.queued = ChatMessage.NOT_QUEUED; // NOT queued
        m1.type = "msg";
        m1.subtype = "audio";
        m1.body = m1.remoteId;
        m1.user = cysatoUser;

        m1.attributes = new JSONObject();
        try {
            m1.attributes.put("uri", fileUri.toString());

            // add f to the message
            m1.attributes.put("file", f.getAbsolutePath());
        } catch (Exception e) {
        }

        final String peer = parent.getPeer();
        if (peer != null) m1.to = peer;
        sendMessage(m1);
        if (parent != null) parent.onMessageReceived(m1);
    }

    /**
     * Audio counterpart of deliverPictureMessage: it marks the original delivered, saves it, and
     * sends a delivered audio message whose body is the upload URL, sharing the original's
     * attributes plus origin.
     */
    public void deliverAudioMessage(ChatMessage queued, String filename, File f) {
        // get the current time
        long now = System.currentTimeMillis();
        // update the queued audio message for the inline
        try {
            queued.queued = ChatMessage.QUEUED;
            queued.context = "delivered";
            queued.type = "queue";
            queued.attributes.put("delivered", now);
        } catch (Exception e) {

        }
        if (mDbHelper != null) mDbHelper.saveMessage(queued);
        ChatMessage m1 = new ChatMessage(appId, clientSessionId + "/" + serverSessionId);
        m1.context = "delivered";
        m1.from = "Me"; // we're sent from us
        m1.remoteId = "_"; // don't need the remote ID; either this is queued or sent...
        m1.created = now;
        m1.queued = ChatMessage.NOT_QUEUED; // NOT queued
        m1.type = "msg";
        m1.subtype = "audio";
        m1.body = filename;
        m1.user = cysatoUser;
        m1.attributes = queued.attributes;
        try {
            m1.attributes.put("origin", queued.remoteId);
        } catch (Exception e) {
        }
        final String peer = parent != null ? parent.getPeer() : null;
        if (peer != null) m1.to = peer;
        sendMessage(m1);
        if (parent != null) parent.onMessageReceived(m1);
    }

    public File createAudioFile() throws IOException {
        return createAudioFile(null);
    }

    /**
     * Same layout as createImageFile, but under "Cysato Audio" with a .3gpp extension.
     */
    File createAudioFile(Uri uri) throws IOException {
        String pkgname = parent.getContext().getPackageName();
        File retval = new File(Environment.getExternalStorageDirectory(), pkgname);
        if (!retval.exists()) {
            retval.mkdir();
        } else if (!retval.isDirectory()) {
            // make an alternate file
            retval = new File(Environment.getExternalStorageDirectory(), pkgname + ".dir");
            retval.mkdir();
        }
        // now check for a cysato folder
        retval = new File(retval, "cysato");
        if (!retval.exists()) retval.mkdir();
        // and add the audio folder
        retval = new File(retval, "Cysato Audio");
        if (!retval.exists()) retval.mkdir();
        String dt = sdf.format(new Date());
        // make sure retval is unique
        File f = new File(retval, dt + ".3gpp");
        int i = 0;
        while (f.exists()) f = new File(retval, dt + "." + (++i) + ".3gpp");
        return f;
    }

    /**
     * Inserts a media store image row that points at the message's local file, with title and
     * display name from the file name, plus the message's creation time and format. Returns the
     * new content URI, or null if the file or format attribute is missing or the insert fails.
     */
    Uri saveToMediaStore(ChatMessage sourceMessage, String description) {
        OutputStream imageOut = null;
        try {
            File baseFile = new File(sourceMessage.attributes.getString("file"));
            String title = baseFile.getName();
            ContentValues values = new ContentValues(10);
            values.put(MediaStore.Images.ImageColumns.TITLE, title);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title);
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, sourceMessage.created);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, sourceMessage.attributes.getString("format"));
            values.put(MediaStore.Images.ImageColumns.DATA, baseFile.getAbsolutePath());
            return parent.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
        } finally {
            if (imageOut != null) {
                try {
                    imageOut.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Two-element SEND entries carry only the frame text; the overload below adds the ChatMessage
     * so the transmitter can report it sent.
     */
    private void send_data(String msg) {
        outbound.add(new String[]{QUEUE_SEND, msg});
    }

    private void send_data(String msg, ChatMessage m) {
        outbound.add(new Object[]{QUEUE_SEND, msg, m});
    }

    /**
     * Called on socket open: it marks the socket available, drops entries left from before, and
     * starts a new transmitter thread.
     */
    void startTransmissions() {
        available = true;
        outbound.clear();
        new Thread(transmissions).start();
    }

    /**
     * Wraps the application context, not the given one, into a URL callback object.
     */
    public static CysatoURLCallback onURLReceived(Context c, onURLReceivedListener callback) {
        return new CysatoURLCallback(c.getApplicationContext(), callback);
    }

    /**
     * Instance form of the pending check, using this connection's context and device id;
     * checkListener reconnects when messages are waiting.
     */
    void checkForMessages(String app) {
        // simple wrapper for the static method
        PendingMessageChecker checker = new PendingMessageChecker(context, app, deviceId, checkListener);
        //now start the thread
        checker.start();
    }

    /**
     * Offers a received URL to in-app receivers through an ordered broadcast. The final receiver
     * runs last. If no receiver set RESULT_OK (-1), the result stays at the initial code 0, and
     * the Host's onUrl gets the URL, provided a Host is still attached at that point.
     */
    void forwardURL(final String url) {
        if (parent == null) return;
        Intent i = new Intent();
        i.setPackage(parent.getContext().getPackageName());
        i.setAction(CYSATO_ACTION_URL_NOTIFICATION);
        i.putExtra(CYSATO_EXTRA_URL, url);
        parent.getContext().sendOrderedBroadcast(i, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // a receiver that handled the URL sets RESULT_OK
                if (getResultCode() == Activity.RESULT_OK) {
                    // already handled
                    return;
                } else if (parent != null) {
                    parent.onUrl(url);
                    return;
                }
            }
        }, null, 0, null, null);
    }

    /**
     * Custom data is sent on the next run() as one JSON string inside the user data, so changes
     * here take effect at the next connect attempt.
     */
    public void clearCustomData(String key) {
        // NULL check
        if (null == key) return;
        // we only create when we get data
        if (customVariables == null) return;
        if (customVariables.has(key)) customVariables.remove(key);
    }

    /**
     * Null keys or values are ignored; an existing key is overwritten.
     */
    public void setCustomData(String key, String val) {
        // NULL check
        if (null == key || null == val) return;
        // create customVariables if we haven't already set a custom variable
        if (customVariables == null) customVariables = new JSONObject();
        try {
            customVariables.put(key, val);
        } catch (JSONException e) {

        }
    }

    public boolean isQueueingDisabled() {
        return disableQueueing;
    }

    /**
     * Affects only later sendMessage calls made without a connection.
     */
    public void setQueueingDisabled(boolean value) {
        disableQueueing = value;
    }

    /**
     * Duplicates are ignored. While the transmitter runs, the change is queued so it is applied on
     * that thread.
     */
    public void addDeliveryListener(DeliveryListener listener) {
        if (deliveryListeners.contains(listener)) return;
        if (transmitting) outbound.add(new Object[]{QUEUE_ADD_DELIVERY_LISTENER, listener});
        else deliveryListeners.add(listener);
    }

    /**
     * Mirror of addDeliveryListener for removal.
     */
    public void removeDeliveryListener(DeliveryListener listener) {
        if (!deliveryListeners.contains(listener)) return;
        if (transmitting) outbound.add(new Object[]{QUEUE_REMOVE_DELIVERY_LISTENER, listener});
        else deliveryListeners.remove(listener);
    }

    /**
     * Calls each delivery listener in list order with the callback id. Unlike the message
     * notifications, exceptions from a listener are not caught here.
     */
    private void sendDeliveryConfirmation(String cbid) {
        if (deliveryListeners.isEmpty()) return;
        for (int i = 0; i < deliveryListeners.size(); i++) {
            deliveryListeners.get(i).onMessageDelivered(cbid);
        }
    }

    private void sendDeliveryFailure(String cbid) {
        if (deliveryListeners.isEmpty()) return;
        for (int i = 0; i < deliveryListeners.size(); i++) {
            deliveryListeners.get(i).onMessageDeliveryFailed(cbid);
        }
    }

    public JSONObject getDefaults() {
        return defaults;
    }

    public JSONArray getSettings() {
        return settings;
    }

    /**
     * Sends a session data update only while connected; unlike sendUpdate, nothing is buffered
     * otherwise.
     */
    void sendIndicator(String key, String value) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", "update");
            data.put("category", "sessiondata");
            data.put("key", key);
            data.put("value", value);
            if (connected) send_data(data.toString());
        } catch (JSONException e) {
            Log.v(TAG, "Exception sending indicator [" + e.getMessage() + "]", e);
        }
    }

    /**
     * Same queueing rule as addDeliveryListener, applied to incoming-message listeners.
     */
    public void addMessageListener(MessageListener listener) {
        if (messageListeners.contains(listener)) return;
        if (transmitting) outbound.add(new Object[]{QUEUE_ADD_MESSAGE_LISTENER, listener});
        else messageListeners.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        if (!messageListeners.contains(listener)) return;
        if (transmitting) outbound.add(new Object[]{QUEUE_REMOVE_MESSAGE_LISTENER, listener});
        else messageListeners.remove(listener);
    }

    /**
     * Notifies each listener in turn; an exception from one is swallowed so the others still run.
     * The two overloads below do the same for json bodies and decoded binary payloads.
     */
    private void sendMessageNotification(ChatMessage message) {
        if (messageListeners.isEmpty()) return;
        for (int i = 0; i < messageListeners.size(); i++) {
            try {
                messageListeners.get(i).onTextMessageReceived(message);
            } catch (Exception e) {

            }
        }
    }

    private void sendMessageNotification(ChatMessage message, Object json) {
        if (messageListeners.isEmpty()) return;
        for (int i = 0; i < messageListeners.size(); i++) {
            try {
                messageListeners.get(i).onJSONMessageReceived(message, json);
            } catch (Exception e) {

            }
        }
    }

    private void sendMessageNotification(ChatMessage message, byte[] binary) {
        if (messageListeners.isEmpty()) return;
        for (int i = 0; i < messageListeners.size(); i++) {
            try {
                messageListeners.get(i).onBinaryMessageReceived(message, binary);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Writes device and app facts into the given user data and overwrites those keys each time.
     * They cover country, model, API level, build, device and product names, package, label,
     * version code, device info, screen size in pixels, and the default time zone's id and raw
     * offset in milliseconds, for example 3600000 for one hour ahead of UTC. A missing package
     * info leaves the version code out.
     */
    private static void updateUserData(Context context, JSONObject userData) throws JSONException {
        // update with the basic userdata
        userData.put("com.cysato.locale", context.getResources().getConfiguration().locale.getCountry());
        userData.put("com.cysato.model", Build.MODEL);
        userData.put("com.cysato.version", Build.VERSION.SDK_INT);
        userData.put("com.cysato.version.incremental", String.valueOf(Build.VERSION.INCREMENTAL));
        userData.put("com.cysato.devicename", Build.DEVICE);
        userData.put("com.cysato.product", Build.PRODUCT);
        userData.put("com.cysato.product.platformpackage", context.getPackageName());
        PackageManager pMgr = context.getPackageManager();
        userData.put("com.cysato.product.platformname", pMgr.getApplicationLabel(context.getApplicationInfo()).toString());
        try {
            userData.put("com.cysato.product.platformversion", String.valueOf(pMgr.getPackageInfo(context.getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
        }
        userData.put("com.cysato.deviceinfo", CysatoCore.getDeviceInfo());
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        userData.put("com.cysato.product.screen.width", dm.widthPixels);
        userData.put("com.cysato.product.screen.height", dm.heightPixels);
        // the timezone information in milliseconds
        userData.put("com.cysato.timezone.offset", String.valueOf(TimeZone.getDefault().getRawOffset()));
        userData.put("com.cysato.timezone.info", TimeZone.getDefault().getID());
    }

    /**
     * Registers a device with the auth endpoint outside any connection, on a new thread, then
     * always broadcasts a registration result in the app's package. The subject carries the app
     * id, the boolean extra is true only when the reply holds auth, and any exception text goes in
     * EXTRA_TEXT. User data holds device facts plus optional custom data, device id, push token
     * and four known keys; errors while building it are ignored.
     */
    public final static void register(final Context c, final String appid, final String deviceId, final String pushToken, final HashMap<String, String> userData) {
        // add, update to the userdata for each of the supported keys

        final JSONObject json = new JSONObject();
        try {
            updateUserData(c, json);
            if (userData != null && userData.containsKey("customdata")) json.put("com.cysato.customdata", userData.get("customdata"));
            if (deviceId != null)
                json.put("com.cysato.deviceid", deviceId);
            if (pushToken != null) json.put("com.cysato.token", pushToken);
            if (null != userData) {
                if (userData.containsKey("com.cysato.android.KEY_NAME"))
                    json.put("com.cysato.name", userData.get("com.cysato.android.KEY_NAME"));
                if (userData.containsKey("com.cysato.android.KEY_EMAIL"))
                    json.put("com.cysato.email", userData.get("com.cysato.android.KEY_EMAIL"));
                if (userData.containsKey("com.cysato.android.KEY_CONTEXT"))
                    json.put("com.cysato.context", userData.get("com.cysato.android.KEY_CONTEXT"));
                if (userData.containsKey("com.cysato.android.KEY_LOCATION"))
                    json.put("com.cysato.location", userData.get("com.cysato.android.KEY_LOCATION"));
            }
        } catch (Exception e) {

        }
        Runnable registrar = new Runnable() {
            public void run() {
                // create the intent here and reuse that for the broadcast
                Intent result = new Intent();
                result.setPackage(c.getPackageName());
                result.setAction(CYSATO_ACTION_REGISTRATION_RESULT);
                result.putExtra(Intent.EXTRA_SUBJECT, appid);
                result.putExtra(CYSATO_ACTION_REGISTRATION_RESULT, false);
                DbAdapter _mDbHelper = new DbAdapter(c, appid);
                try {
                    // build the query parameter string now
                    _mDbHelper.open();
                    // The deviceId argument above only fills the "com.cysato.deviceid" userdata
                    // field; the id sent as the deviceid parameter always comes from the database.
                    String deviceId = _mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
                    if (null == deviceId) {
                        deviceId = java.util.UUID.randomUUID().toString();
                        _mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
                    }
                    StringBuilder b = new StringBuilder(300);
                    b.append("appid=").append(URLEncoder.encode(appid));
                    b.append("&deviceid=").append(URLEncoder.encode(deviceId));
                    b.append("&platform=").append(URLEncoder.encode("android"));
                    b.append("&version=").append(URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT)));
                    b.append("&userdata=").append(URLEncoder.encode(json.toString()));

                    // build the User-Agent string now
                    StringBuilder sb = new StringBuilder(1024);
                    // Standardize the User-Agent under Android.
                    sb.append("Android Cysato 1.0; ");
                    sb.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(Build.VERSION.INCREMENTAL).append(");");
                    sb.append("OS API Level: ").append(Build.VERSION.SDK_INT).append(";");
                    sb.append("Device: ").append(Build.DEVICE).append("; ");
                    sb.append("Model: ").append(Build.MODEL).append(" (").append(Build.PRODUCT).append(")");
                    URLClient client = new URLClient(sb.toString());
                    // now register with the authentication service
                    String indata = client.executePost(CysatoCoreService.serverURL("https://babble.cysato.com/auth/" + VERSION_2), b.toString());

                    if (null == indata) {
                        // do nothing
                    } else {
                        JSONObject obj = (JSONObject) new JSONTokener(indata).nextValue();
                        if (obj.has("auth")) {
                            result.putExtra(CYSATO_ACTION_REGISTRATION_RESULT, true);
                        }
                    }
                } catch (Exception e) {
                    Log.v(TAG, "Exception opening chat session:" + e.getMessage() + "[" + e.getCause() + "]", e);
                    result.putExtra(Intent.EXTRA_TEXT, e.getMessage());
                } finally {
                    _mDbHelper.close();
                }
                // push a notification regardless
                c.sendBroadcast(result);
            }
        };

        new Thread(registrar).start();
    }

    /**
     * Deletes the messages stored for the current user and returns the count flushUserMessages
     * reports.
     */
    public int flushMessages() {
        return mDbHelper.flushUserMessages(cysatoUser);
    }

    public int flushAllMessages() {
        return mDbHelper.flushAppMessages();
    }

    /**
     * Applies from the next run(), which sends it as the group parameter.
     */
    public void setGroup(String id) {
        groupId = id;
    }

    /**
     * These static helpers open a temporary database for the app, flush it and close it, so they
     * work without a live connection.
     */
    public static int flushSupportMessages(Context c, String app, String user) {
        DbAdapter dbAdapter = new DbAdapter(c, app);
        dbAdapter.open();
        int i = dbAdapter.flushSupportMessages(user);
        dbAdapter.close();
        return i;
    }

    public static int flushPeerMessages(Context c, String app, String peerid, String user) {
        DbAdapter dbAdapter = new DbAdapter(c, app);
        dbAdapter.open();
        int i = dbAdapter.flushPeerMessages(peerid, user);
        dbAdapter.close();
        return i;
    }

    /**
     * Receivers for incoming msg frames, called on the transmitter thread with the parsed body for
     * json or the decoded bytes for binary.
     */
    public interface MessageListener {
        public void onTextMessageReceived(ChatMessage m);

        public void onJSONMessageReceived(ChatMessage m, Object json);

        public void onBinaryMessageReceived(ChatMessage m, byte[] bytes);
    }

    // delivery callbacks
    public interface DeliveryListener {
        public void onMessageDelivered(String cbid);

        public void onMessageDeliveryFailed(String cbid);
    }

    /**
     * Data the connection reads on each connect attempt, and the callbacks it makes. While no Host
     * is attached, the callbacks that flushPending handles are buffered.
     */
    public interface Host {
        public Context getContext();

        public String getAppId();

        public String getPlatform();

        public String getVersion();

        public JSONObject getUserData();

        public String getPermission();

        public String getPeer();

        public String getPeerPermission();

        public void onNewMessages();
        // all the callbacks
        public void onReady();

        public void onConnect(String clientSession, String serverSession);

        public void onMessageReceived(ChatMessage m);

        public void authError(String e);

        public void onMessageSent(ChatMessage m);

        public void onUrl(String url);

        public void onDisconnect(int code, String message, boolean wasClean);

        public void onReconnectFailed(int code, String message, boolean wasClean);

        public void onOperatorOnline();

        public void onOperatorOffline();

        public void onOperatorAccepted(String operator);

        public void onAuthFailed(Exception e);

        public void onServiceUnavailable();

        public void onServiceDisabled();

        public void onConnectionError();

        public void onConnectionCompleted();

        public void onPeerOnline(String peer, String name);

        public void onPeerOffline(String peer, String name);

        public void onConnectionIdle();

        public void onUploadStart(String remoteId, CysatoTransferMonitor monitor);

        public void onDownloadStart(String remoteId, CysatoTransferMonitor monitor);
    }

    /**
     * One buffered Host event or frame: a PENDING_TYPE_ tag and its arguments, in order.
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
     * Forwards the user data update broadcasts to processIntent.
     */
    class UpdateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            processIntent(intent);
        }
    }

    /**
     * Thread that performs one pending-message lookup with its own database. It calls
     * pendingMessageCount when the reply has a count, and pendingMessageLookupFailed otherwise,
     * including after an exception before the count arrives; it then drops its references.
     */
    static class PendingMessageChecker extends Thread {
        CysatoPendingMessageListener listener;
        Context c;
        String mobilekey, deviceid;

        PendingMessageChecker(Context c, String mobilekey, String deviceid, CysatoPendingMessageListener listener) {
            this.listener = listener;
            this.c = c;
            this.mobilekey = mobilekey;
            this.deviceid = deviceid;
        }

        @Override
        public void run() {
            boolean lookup_ok = false;
            DbAdapter adapter = null;
            try {
                adapter = new DbAdapter(c, this.mobilekey);
                adapter.open();
                JSONObject result = CysatoRemoteConnection.checkPendingMessages(adapter, this.mobilekey, this.deviceid, false);
                if (null != result && result.has("count")) {
                    lookup_ok = true;
                    if (listener != null) listener.pendingMessageCount(result.getInt("count"));
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception checking pending messages [" + e.getMessage() + "]", e);
            } finally {
                if (adapter != null) try {
                    adapter.close();
                } catch (Exception e) {
                }
            }
            if (!lookup_ok && listener != null) listener.pendingMessageLookupFailed();
            // now attempt to free up resources
            c = null;
            listener = null;
        }
    }

    public interface onURLReceivedListener {
        public boolean onURLReceived(Context c, String url);
    }

    /**
     * Progress view of a transfer in bytes, handed to the Host at upload and download start.
     */
    public interface CysatoTransferMonitor {
        public long getTotalSize();

        public long getTransferredSize();
    }

    /**
     * Counts bytes read through it; end-of-stream reads returning -1 add nothing. Calls to
     * read(byte[]) are counted too, because FilterInputStream routes them to the three-argument
     * read.
     */
    class CountingInputStream extends FilterInputStream implements CysatoTransferMonitor {
        private long byteCount = 0;
        private long total;

        public CountingInputStream(InputStream in, long t) {
            super(in);
            total = t;
        }

        public long getTransferredSize() {
            return byteCount;
        }

        public long getTotalSize() {
            return total;
        }

        public int read() throws IOException {
            int result = super.read();
            byteCount += (result >= 0) ? 1 : 0;
            return result;
        }

        public int read(byte[] buffer, int offset, int count) throws IOException {
            int result = super.read(buffer, offset, count);
            byteCount += (result >= 0) ? result : 0;
            return result;
        }
    }

    /**
     * Counts bytes written through it to the wrapped stream, for download progress. The
     * three-argument write adds its last argument, which OutputStream defines as the length; reset
     * zeroes the count.
     */
    class CountingOutputStream extends OutputStream implements CysatoTransferMonitor {
        private final OutputStream proxy;
        private long count = 0;
        private long total;

        public CountingOutputStream(final OutputStream out, Long t) {
            assert (null != out);
            this.proxy = out;
            total = t;
        }

        public void reset() {
            count = 0;
        }

        /**
         * Throws IllegalStateException if the count has gone negative; otherwise returns it.
         */
        public long getTransferredSize() {
            final long n = count;
            if (0 <= n && n <= Long.MAX_VALUE) {
                return n;
            } else {
                throw new IllegalStateException("out bytes exceeds Long.MAX_VALUE: " + count);
            }
        }

        public long getTotalSize() {
            return total;
        }

        public void write(final int b) throws IOException {
            this.count++;
            this.proxy.write(b);
        }

        public void write(final byte[] bts, final int st, final int end) throws IOException {
            this.count += end;
            this.proxy.write(bts, st, end);
        }

        public void write(final byte[] bts) throws IOException {
            this.count += bts.length;
            this.proxy.write(bts);
        }

        public void close() throws IOException {
            this.proxy.close();
        }

        public void flush() throws IOException {
            this.proxy.flush();
        }
    }

    /**
     * Downloads a received file on the executor into its recorded file, or into a newly allocated
     * image path that is saved to the message first. The size and url attributes are required. A
     * 200 marks it delivered, adds a media store entry and notifies the Host. A 404 marks it
     * delivered and unavailable, so downloadFile skips it next time. Other codes change nothing,
     * so the download can be retried. The database is checked again before each save, since a
     * transition may close it meanwhile.
     */
    class downloadFile implements Runnable {
        ChatMessage source;

        downloadFile(ChatMessage msg) {
            this.source = msg;
        }

        public void run() {
            // is the dbhelper closed?
            if (mDbHelper == null || !mDbHelper.isOpen()) return;
            try {
                // now resolve the file
                File f = null;
                Long contentLength = null;
                String url = null;
                if (source.attributes.has("file")) {
                    f = new File(source.attributes.getString("file"));
                } else {
                    f = createImageFile(null);
                    source.setAttribute("file", f.getAbsolutePath());
                    // if the db is closed, then exit
                    if (mDbHelper == null || !mDbHelper.isOpen()) return;
                    mDbHelper.saveMessage(source);
                }
                if (source.attributes.has("size")) contentLength = source.attributes.getLong("size");
                if (source.attributes.has("url")) url = source.attributes.getString("url");
                if (url == null || f == null || contentLength == null) return;
                // and now fetch the file
                CountingOutputStream cadapter = new CountingOutputStream(new FileOutputStream(f), contentLength);
                if (parent != null) parent.onDownloadStart(source.remoteId, cadapter);
                int responseCode = -1;
                // Images pass their attribute object to executeGet; other subtypes are streamed
                // plainly.
                if ("image".equals(source.subtype)) responseCode = client.executeGet(url, cadapter, source.attributes);
                else // just stream it back
                    responseCode = client.executeGet(url, cadapter);
                if (responseCode == 200) {
                    // all done update the message and file list
                    source.context = "delivered";
                    if (mDbHelper == null || !mDbHelper.isOpen()) return;
                    Uri cu = saveToMediaStore(source, "Received by " + appname + " using Cysato");
                    if (cu != null) source.setAttribute("contenturi", cu.toString());
                    mDbHelper.saveMessage(source);
                    parent.onMessageReceived(source);
                } else if (responseCode == 404) {
                    source.context = "delivered";
                    source.setAttribute("unavailable", "true");
                    // if the db is closed, then exit
                    if (mDbHelper == null || !mDbHelper.isOpen()) return;
                    mDbHelper.saveMessage(source);
                    parent.onMessageReceived(source);
                }
            } catch (IOException e) {
                Log.v("CysatoRemoteConnection", "Exception downloading image [" + e.getMessage() + "]", e);
            } catch (JSONException ex) {
                Log.v("CysatoRemoteConnection", "Exception downloading image [" + ex.getMessage() + "]", ex);
            }
        }
    }

    /**
     * Thumbnail version of downloadFile. It writes to the thumbfile path and records either the
     * time of a successful fetch as thumbavailable or a 404 as thumbunavailable, then saves and
     * notifies the Host. That notification is the first the Host hears of an image that arrived
     * with full metadata.
     */
    class downloadThumb implements Runnable {
        ChatMessage source;

        downloadThumb(ChatMessage msg) {
            this.source = msg;
        }

        public void run() {
            // is the dbhelper closed?
            if (mDbHelper == null || !mDbHelper.isOpen()) return;
            try {
                // now resolve the file
                File f = null;
                Long contentLength = null;
                String url = null;
                if (source.attributes.has("thumbfile")) {
                    f = new File(source.attributes.getString("thumbfile"));
                } else {
                    f = createImageFile(null);
                    source.setAttribute("thumbfile", f.getAbsolutePath());

                    // if the db is closed, then exit
                    if (mDbHelper == null || !mDbHelper.isOpen()) return;
                    mDbHelper.saveMessage(source);
                }
                if (source.attributes.has("thumbsize")) contentLength = source.attributes.getLong("thumbsize");
                if (source.attributes.has("thumb")) url = source.attributes.getString("thumb");
                if (url == null || f == null || contentLength == null) return;
                // and now fetch the file
                FileOutputStream fadapter = new FileOutputStream(f);
                int responseCode = client.executeGet(url, fadapter);
                if (responseCode == 200) {
                    // all done update the message and file list
                    source.setAttribute("thumbavailable", String.valueOf(System.currentTimeMillis()));

                    // if the db is closed, then exit
                    if (mDbHelper == null || !mDbHelper.isOpen()) return;
                    mDbHelper.saveMessage(source);

                    parent.onMessageReceived(source);
                } else if (responseCode == 404) {
                    source.setAttribute("thumbunavailable", "true");
                    // if the db is closed, then exit
                    if (mDbHelper == null || !mDbHelper.isOpen()) return;
                    mDbHelper.saveMessage(source);
                    parent.onMessageReceived(source);
                }
            } catch (IOException e) {
                Log.v("CysatoRemoteConnection", "Exception downloading thumb [" + e.getMessage() + "]", e);
            } catch (JSONException ex) {
                Log.v("CysatoRemoteConnection", "Exception downloading thumb [" + ex.getMessage() + "]", ex);
            }
        }
    }

    /**
     * Runs on the main looper. The poll message checks the server only while the session is idle
     * and a Host is attached. Each run lengthens the delay, first from 30000 to 60000 ms, then by
     * 60000 ms per run until it reaches 1800000 ms, and schedules the next check before starting
     * the lookup. When any guard fails, no further poll is scheduled, so polling stops until the
     * next idle status or endTransition. The reload message just calls start().
     */
    class TimerHandler extends Handler {
        public static final int INTERNAL_CHECK_PENDING_MESSAGES = 1;
        public static final int INTERNAL_RELOAD = 2;

        TimerHandler(Context c) {
            super(c.getMainLooper());
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INTERNAL_CHECK_PENDING_MESSAGES:
                    // reset the timer and check for pending messages
                    if (!disabled && !connecting && !connected && !transitioning && parent != null && context != null) {
                        if (checkPendingDuration == INITIAL_CHECK_PENDING_INTERVAL) {
                            checkPendingDuration = INCREMENTAL_CHECK_PENDING_INTERVAL;
                        } else if (checkPendingDuration < (1000 * 60 * 30)) {
                            checkPendingDuration += INCREMENTAL_CHECK_PENDING_INTERVAL;
                        }
                        // Uses the handler field, so the next poll goes to whichever handler is
                        // installed at that moment.
                        handler.sendEmptyMessageDelayed(INTERNAL_CHECK_PENDING_MESSAGES, checkPendingDuration);
                        checkForMessages(parent.getAppId());
                    }
                    break;
                case INTERNAL_RELOAD:
                    start();
                    break;
            }
        }
    }

    /**
     * Reconnects through start() when the poll finds waiting messages. It does nothing if the
     * service is disabled, a connection is in progress or live, a transition is under way, or no
     * Host is attached. Lookup failures are ignored, and the timer keeps polling.
     */
    private CysatoPendingMessageListener checkListener = new CysatoPendingMessageListener() {

        // reconnect if there are new messages
        public void pendingMessageCount(int i) {
            if (i > 0) {
                // make sure we're not currently connected
                if (disabled || connecting || connected || transitioning || parent == null) return;
                start();
            }
        }

        public void pendingMessageLookupFailed() {
        }
    };
}
