/*
 * Runs a client for the Cysato chat service: it authenticates over HTTPS, opens a WebSocket to the
 * gateway it is given, exchanges JSON frames, stores each message through DbAdapter and reports
 * events to a Host callback object. One single-thread executor runs the authentication step (run),
 * file uploads and file or thumbnail downloads, so these tasks never overlap one another. While no
 * Host is attached, between startTransition and endTransition, events are buffered as Pending
 * entries and replayed by flushPending once a host is back and run is called while connected or a
 * "connected" stat arrives. Image and audio messages go in two rounds: a "queue" frame announces
 * the file, the server answers with an upload URL and Authorization and Date headers, the file is
 * PUT, and a second message carrying the URL is sent. Name and email update broadcasts, a static
 * pending-count lookup and a local-port TLS relay complete the class.
 */
package com.cysato.android;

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
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements Runnable so start() can hand the object itself to the executor; run() performs
 * authentication and opens the socket, or only replays buffered events when the session is already
 * connected.
 */
public class CysatoRemoteConnection
    implements Runnable {
  // Log tag
  private static final String TAG = "com.cysato.android.RemoteConnection";

  // Base URI for authentication
  private static final String AUTH_BASE_URI = "https://babble.cysato.com/auth/";

  // Base URI for websocket connections
  private static final String CHAT_BASE_URI = "wss://babble.cysato.com/live/";

  // Base URI for pending message lookups
  private static final String PENDING_BASE_URI = "https://babble.cysato.com/pending/";

  /**
   * Protocol version appended to every endpoint, so authentication posts to AUTH_BASE_URI followed
   * by "2" and the default socket address is CHAT_BASE_URI followed by "2".
   */
  private static final int VERSION_2 = 2;

  // Message types piped to the UI thread
  private static final int PENDING_TYPE_CONNECT = 1;
  /**
   * Tags for Pending entries; flushPending switches on them to pick the Host callback, while
   * PENDING_TYPE_QUEUED instead resends a raw JSON frame over the socket.
   */
  private static final int PENDING_TYPE_MESSAGE = 2;
  private static final int PENDING_TYPE_OPERATOR_ONLINE = 3;
  private static final int PENDING_TYPE_OPERATOR_OFFLINE = 4;
  private static final int PENDING_TYPE_URL = 5;
  private static final int PENDING_TYPE_DISCONNECT = 6;
  private static final int PENDING_TYPE_RECONNECT_FAILED = 7;
  private static final int PENDING_TYPE_AUTH_FAILED = 8;
  private static final int PENDING_TYPE_QUEUED = 9;

  // parameters of a thumbnail
  final static int THUMBNAIL_HEIGHT = 96;
  /**
   * Target box in pixels for thumbnails written by createThumb; the image is scaled to fit inside
   * 96 by 96 with its aspect ratio kept, so one side may be shorter.
   */
  final static int THUMBNAIL_WIDTH = 96;

  /**
   * The interface host implementations must satisfy in order to host a RemoteConnection.
   */
  public interface Host {
    /**
     * Return the context in which the host resides.
     */
    public Context getContext();

    /**
     * Returns the application id (the mobile key).
     */
    public String getAppId();

    /**
     * Returns the platform of the Host.
     */
    public String getPlatform();

    /**
     * Returns the version of the Host.
     */
    public String getVersion();

    /**
     * Returns any user defined data associated with this user.
     */
    public JSONObject getUserData();

    /**
     * Returns the identifier of the peer to talk to.
     */
    public String getPeer();

    /**
     * Returns the application supplied permission of who can talk to whom.
     */
    public String getPeerPermission();

    /**
     * Callback received when messages are received.
     */
    public void onNewMessages();

    /**
     * Callback received when the connection is successfully established.
     */
    public void onConnect();

    /**
     * Callback received when a new message is received.
     *
     * @param message The message received.
     */
    public void onMessage(ChatMessage message);

    /**
     * Callback received when a new url is received.
     *
     * @param url The url received.
     */
    public void onUrl(String url);

    /**
     * Callback received following a connection drop from the server.
     *
     * @param code   The code returned.
     * @param reason The reason for the disconnect.
     * @param remote The method of the disconnect (client or server).
     */
    public void onDisconnect(int code, String reason, boolean remote);

    /**
     * Callback to indicate a failure to establish a connection.
     *
     * @param code   The code returned.
     * @param reason The reason for the disconnect.
     * @param remote The method of the disconnect (client or server).
     */
    public void onReconnectFailed(int code, String reason, boolean remote);

    /**
     * Callback received on attempted authentication failure.
     *
     * @param error The error returned by the authentication system.
     */
    public void authError(String error);

    /**
     * Callback issued when an operator becomes online.
     */
    public void onOperatorOnline();

    /**
     * Callback issued when an operator becomes offline.
     */
    public void onOperatorOffline();

    /**
     * Callback issued when authentication fails.
     */
    public void onAuthFailed(Exception ex);

    /**
     * Callback issued when the service is unavailable.
     */
    public void onServiceUnavailable();

    /**
     * Callback issued when the build is disabled.
     */
    public void onServiceDisabled();

    /**
     * Callback issued when there is a network connectivity error.
     */
    public void onConnectionError();

    /**
     * Callback issued when the server reports the connection is done.
     */
    public void onConnectionCompleted();

    /**
     * Callback issued when a peer becomes online/available.
     */
    public void onPeerOnline(String peer, String name);

    /**
     * Callback issued when a peer becomes unavailable.
     */
    public void onPeerOffline(String peer, String name);

    /**
     * Callback when the connection is being set to idle.
     */
    public void onConnectionIdle();

    /**
     * Callback when an upload begins.
     */
    public void onUploadStart(String messageId, CysatoTransferMonitor monitor);

    /**
     * Callback when a download begins.
     *
     */
    public void onDownloadStart(String messageId, CysatoTransferMonitor monitor);
  }

  /**
   * The interface that file transfers must implement
   */
  public interface CysatoTransferMonitor {
    /**
     * Expected byte count of the transfer: the file length for uploads, the "size" attribute for
     * downloads.
     */
    public long getTotalSize();

    /**
     * Bytes moved so far; the Host can poll this while the executor thread performs the transfer.
     */
    public long getTransferredSize();
  }

  /**
   * Current Host; startTransition sets it to null, and many callback sites check it and buffer a
   * Pending entry instead of calling out when it is null.
   */
  private Host parent;

  /**
   * Message and property store; closed and set to null by startTransition and reopened with the
   * new host's context and app id in endTransition.
   */
  private DbAdapter mDbHelper;

  /**
   * Created on the first successful authentication and reused by every later run, so the event
   * handler is attached only once.
   */
  private WebSocket webSocket;

  /**
   * Token from the authentication reply; processOpen sends it in the init frame and then clears
   * it, so each token is sent once.
   */
  private String authblock;

  /**
   * Set by a "boot" or "disabled" stat or a "disabled" authentication error; while set, connect()
   * does nothing and run() only reports onServiceDisabled. Only the constructor sets it back to
   * false.
   */
  private boolean disabled;

  /**
   * True from the start of run() until a "connected" stat or a socket close.
   */
  private boolean connecting;

  /**
   * True only after the server's "connected" stat, not merely on socket open; sendMessage and
   * processIntent send immediately only when it is set, and otherwise store or queue.
   */
  private boolean connected;

  /**
   * Marks a server-requested idle close so the close handler skips processClose; the handler
   * resets it on each close.
   */
  private boolean idled;

  /**
   * Set by startTransition and cleared by endTransition; the Host can query it to learn whether
   * the connection is between hosts.
   */
  private boolean transitioning;

  /**
   * Mirrors the last "operatoronline" or "operatoroffline" stat from the server.
   */
  private boolean operatorOnline;

  /**
   * Guards the peer invitation so it is sent at most once for the lifetime of this object, even
   * across reconnects, since only the constructor sets it to false.
   */
  private boolean peerRequested;

  /**
   * Starts as CHAT_BASE_URI plus the version and can be replaced by the "gateway" value of an
   * authentication reply; it is read only when the WebSocket is first created.
   */
  private URI gatewayURI;

  /**
   * Persistent per-install UUID sent at authentication and stamped as sender on outgoing messages;
   * sendPendingMessages compares against it to find our own messages.
   */
  private String deviceId;

  /**
   * Events collected while no Host is attached, plus update frames made while disconnected;
   * flushPending drains it front to back. Vector methods are synchronized, so each single add or
   * remove is atomic.
   */
  private Vector<Pending> pending;

  /**
   * Application label, used in the media store descriptions of sent and received files.
   */
  private String appname;

  /**
   * HTTP client carrying the device user agent, used for authentication, uploads and downloads.
   */
  private URLClient client;

  /**
   * Static so the keep-alive check runs once per process rather than once per connection object.
   */
  private static boolean keepAliveDisableCheck = false;

  /**
   * Single worker thread that runs run(), uploads and downloads one at a time; shutdown() stops it
   * and start() replaces it.
   */
  private ExecutorService exec;

  /**
   * Timestamp pattern for generated file names, such as yyyyMMdd-HHmmss followed by .jpg or .3gpp.
   */
  private SimpleDateFormat sdf;

  /**
   * Validates the host, opens the database and device id, builds the user agent and the executor,
   * and registers the update receiver; no network traffic happens until start() is called.
   */
  public CysatoRemoteConnection(Host parent) {
    if (parent == null) {
      throw new NullPointerException("Host can not be null");
    }
    if (parent.getContext() == null) {
      throw new NullPointerException("Context can not be null");
    }
    // On platforms below API level 8 HTTP keep-alive is switched off through the system property;
    // the static flag keeps this to the first constructor call.
    if (!keepAliveDisableCheck) {
      keepAliveDisableCheck = true;
      if (Integer.parseInt(Build.VERSION.SDK) < 8) {
        System.setProperty("http.keepAlive", "false");
      }
    }
    // check whether we can write to the external storage
    PackageManager pm = parent.getContext().getPackageManager();
    // -1 is PackageManager.PERMISSION_DENIED, so file messaging is reported as disabled when the
    // app lacks write access to external storage.
    if (-1 == pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", parent.getContext().getPackageName())) {
      canWriteExternal = false;
    } else {
      canWriteExternal = true;
    }
    // Start the pending connection processes
    this.parent = parent;
    this.authblock = null;
    this.disabled = false;
    this.idled = false;
    this.connecting = false;
    this.transitioning = false;
    this.operatorOnline = false;
    this.peerRequested = false;
    // Stored once here; later media store descriptions read this label rather than querying the
    // package manager again.
    this.appname = pm.getApplicationLabel(parent.getContext().getApplicationInfo()).toString();
    // bring up the database
    mDbHelper = new DbAdapter(parent.getContext(), parent.getAppId());
    // The database must be open before loadDeviceId, which reads and may write the device id
    // property.
    mDbHelper.open();
    loadDeviceId();
    // bring up the pending queue
    pending = new Vector<Pending>(5);

    // Produces a string such as "Android Cysato 1.0; OS Version: <kernel>(<build>);OS API Level:
    // <n>;Device: <device>; Model: <model> (<product>)", sent by the HTTP client.
    StringBuilder ua = new StringBuilder(1024);
    ua.append("Android Cysato 1.0; ");
    ua.append("OS Version: ").append(System.getProperty("os.version")).append("(");
    ua.append(Build.VERSION.INCREMENTAL).append(");");
    ua.append("OS API Level: ").append(Build.VERSION.SDK_INT);
    ua.append(";Device: ").append(Build.DEVICE);
    ua.append("; Model: ").append(Build.MODEL);
    ua.append(" (").append(Build.PRODUCT).append(")");

    // bring up the web client for validation and queued messages
    client = new URLClient(ua.toString());
    // bring up websocket connection - but we're not connected yet.
    webSocket = null;
    connected = false;
    // Created here so start() can queue run() right away; start() replaces it if shutdown() has
    // stopped it.
    exec = Executors.newSingleThreadExecutor();
    sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
    try {
      // Default gateway; if building it fails the error is only logged and gatewayURI stays null
      // until an authentication reply supplies a "gateway".
      gatewayURI = new URI(CHAT_BASE_URI + VERSION_2);
    } catch (URISyntaxException ex) {
      Log.v(TAG, CHAT_BASE_URI + VERSION_2 + " is not a valid WebSocket URI");
    } catch (Exception e1) {
      Log.v(TAG, "Exception connecting to server [" + e1.getMessage() + "]", e1);
    }
    // Registered last, after parent is set, because setupReceiver reads parent.getContext().
    setupReceiver();
  }

  /**
   * Forwards each matching broadcast to processIntent on the thread that delivers broadcasts.
   */
  class UpdateReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      processIntent(intent);
    }
  }

  /**
   * Turns an update-name or update-email broadcast into an "update" frame of category "userdata"
   * keyed com.cysato.name or com.cysato.email, with EXTRA_SUBJECT as the value. When not connected
   * the frame text is queued as PENDING_TYPE_QUEUED and sent later by flushPending. Intents
   * without EXTRA_SUBJECT are ignored, and send or JSON errors are only logged.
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
            webSocket.send(msg.toString());
          } else {
            pending.add(new Pending(PENDING_TYPE_QUEUED, new Object[]{msg.toString()}));
          }
        } catch (JSONException jsoe) {
          Log.v(TAG, "Exception sending message [" + jsoe.getMessage() + "]", jsoe);
        } catch (WebSocketException wse) {
          Log.v(TAG, "Exception sending message [" + wse.getMessage() + "]", wse);
        }
      }
    } else if (CYSATO_ACTION_UPDATE_NAME.equals(it.getAction())) {
      // Same frame shape as the email branch; only the key differs.
      if (it.hasExtra(Intent.EXTRA_SUBJECT)) {
        try {
          JSONObject msg = new JSONObject();
          msg.put("type", "update");
          msg.put("category", "userdata");
          msg.put("key", "com.cysato.name");
          msg.put("value", it.getStringExtra(Intent.EXTRA_SUBJECT));
          if (connected) {
            webSocket.send(msg.toString());
          } else {
            pending.add(new Pending(PENDING_TYPE_QUEUED, new Object[]{msg.toString()}));
          }
        } catch (JSONException jsoe) {
          Log.v(TAG, "Exception sending message [" + jsoe.getMessage() + "]", jsoe);
        } catch (WebSocketException wse) {
          Log.v(TAG, "Exception sending message [" + wse.getMessage() + "]", wse);
        }
      }
    }
  }

  /**
   * True once a WebSocket exists, which first happens after a successful authentication in run().
   */
  boolean ready() {
    return webSocket != null;
  }

  boolean connected() {
    return connected;
  }

  boolean connecting() {
    return connecting;
  }

  /**
   * A shut-down executor rejects new work, so after shutdown() a fresh single-thread executor is
   * created before run() is queued.
   */
  void start() {
    if (exec.isShutdown()) {
      exec = Executors.newSingleThreadExecutor();
    }
    exec.execute(this);
  }

  /**
   * Opens the socket only when not disabled, a socket already exists and the session is not yet
   * connected; failures are logged and not reported to the host.
   */
  void connect() {
    if ((!disabled) && (webSocket != null)) {
      if (!connected) {
        try {
          webSocket.connect();
        } catch (WebSocketException wse) {
          Log.v(TAG, "Exception connecting [" + wse.getMessage() + "]", wse);
        }
      }
    }
  }

  /**
   * Closes only a session that reached "connected"; exceptions from the close are dropped.
   */
  void disconnect() {
    if (webSocket != null) {
      if (connected) {
        try {
          webSocket.close();
        } catch (WebSocketException wse) {
        }
      }
    }
  }

  /**
   * Sends a message to a Cysato Gateway.
   *
   * @param m The ChatMessage to send.
   */
  boolean sendMessage(ChatMessage m) {
    // Sends over the socket only when connected, stamping the message with this device id, then
    // stores it in every case. The queued flag records whether the send went out, so a message
    // that could not be sent is marked QUEUED for the retry in sendQueuedMessages.
    boolean ret = false;
    if (connected) {
      m.sender = deviceId;
      // prepare for sending
      try {
        JSONObject msg = new JSONObject();
        msg.put("type", m.type);
        msg.put("body", m.body);
        if (m.to != null)
          msg.put("to", m.to);
        // File messages carry their subtype as "as"; while the file is still local (context
        // "pending") the frame type becomes "queue", asking the server for upload details instead
        // of delivering. Example: a new picture goes out as type "queue", body set to its remote
        // id, as "image".
        if ("image".equals(m.subtype) || "audio".equals(m.subtype)) {
          msg.put("as", m.subtype);
          if ("pending".equals(m.context))
            msg.put("type", "queue");
        }
        webSocket.send(msg.toString());
        ret = true;
      } catch (JSONException jsoe) {
        Log.v(TAG, "Exception sending message [" + jsoe.getMessage() + "]", jsoe);
      } catch (WebSocketException wse) {
        Log.v(TAG, "Exception sending message [" + wse.getMessage() + "]", wse);
      }
    }
    // save the message in the database
    if (ret == false)
      m.queued = ChatMessage.QUEUED;
    else
      m.queued = ChatMessage.NOT_QUEUED;
    // mDbHelper is null during a transition, and then the message is not stored.
    if (mDbHelper != null)
      mDbHelper.saveMessage(m);
    return false;
  }

  /**
   * Called when the socket opens: sends an init frame with the authentication token, then clears
   * the token. The session counts as connected only when the server replies with a "connected"
   * stat.
   */
  void processOpen() {
    // send the init!
    try {
      JSONObject init = new JSONObject();
      init.put("type", "init");
      init.put("auth", authblock);
      // wipe out the authblock
      authblock = null;
      // init the connection
      webSocket.send(init.toString());
      // now we wait for a stat message
    } catch (JSONException jsoe) {
      Log.v(TAG, "Exception initializing connection [" + jsoe.getMessage() + "]", jsoe);
    } catch (WebSocketException wse) {
      Log.v(TAG, "Exception initializing connection [" + wse.getMessage() + "]", wse);
    }
  }

  /**
   * Parses one JSON frame and dispatches on its type: ping, queue, msg, stat or url. Any
   * exception, such as a frame that is not an object failing the cast or a missing required field
   * like rid or sender making getString throw, is caught by the outer handler and the frame is
   * dropped without notice.
   */
  void processMessage(String message) {
    try {
      JSONObject box = (JSONObject) new JSONTokener(message).nextValue();
      if (box.has("type")) {
        // Application-level ping answered with a JSON pong; WebSocket control pings are answered
        // separately in onPing.
        if ("ping".equals(box.get("type"))) {
          try {
            JSONObject msg = new JSONObject();
            msg.put("type", "pong");
            webSocket.send(msg.toString());
          } catch (JSONException jsoe) {
            Log.v(TAG, "Exception sending message [" + jsoe.getMessage() + "]", jsoe);
          }
        } else if ("queue".equals(box.get("type")) && box.has("auth") && box.has("date") && box.has("url") && box.has("use")) {
          // The server's answer to a "queue" frame: "use" holds the remote id sent as that frame's
          // body, and auth, date and url are handed to the upload in processQueuedMessage. Unknown
          // ids are ignored.
          String authheader = box.getString("auth");
          String dateheader = box.getString("date");
          String url = box.getString("url");
          String key = box.getString("use");

          ChatMessage msg = mDbHelper.loadMessageUsingRemoteID(key);
          if (msg != null)
            processQueuedMessage(msg, url, authheader, dateheader);
        } else if ("msg".equals(box.get("type")) && box.has("from") && box.has("body")) {
          // Incoming chat message; a missing "as" means plain text.
          ChatMessage m = new ChatMessage();
          m.type = "msg";
          // subtype
          if (box.has("as"))
            m.subtype = box.getString("as");
          else
            m.subtype = "text";
          // body
          m.body = box.getString("body");
          // from
          m.from = box.getString("from");
          // remote id
          m.remoteId = box.getString("rid");
          // sender
          m.sender = box.getString("sender");
          // timestamp
          m.created = null;
          // The stamp is parsed as RFC 3339; when missing or unparsable the local receive time is
          // used, so created is never left null.
          if (box.has("stamp")) {
            Time t = new Time();
            if (t.parse3339(box.getString("stamp"))) {
              m.created = t.toMillis(true);
            }
          }
          if (m.created == null)
            m.created = System.currentTimeMillis();
          m.queued = ChatMessage.NOT_QUEUED;
          // context
          boolean saved = false;
          boolean wait = false; // do we need to wait until we have the thumbnail?
          // Text is final on arrival, while image and audio start as "pending" until downloadFile
          // fetches their content.
          if ("text".equals(m.subtype))
            m.context = "delivered";
          else if ("image".equals(m.subtype)) {
            m.context = "pending";
            // An image with all four fields is saved first and its thumbnail download queued; the
            // Host hears of it only when downloadThumb finishes, so it is not shown before its
            // thumbnail exists. Images missing a field are saved and reported at once below.
            if (box.has("url") && box.has("size") && box.has("thumb") && box.has("thumbsize")) {
              // store the content-url
              m.setAttribute("url", box.getString("url"));
              m.setAttribute("size", box.getLong("size"));

              // add the thumbnail parameters
              m.setAttribute("thumb", box.getString("thumb"));
              m.setAttribute("thumbsize", box.getLong("thumbsize"));

              // store the message, wait for the thumb to arrive before proceeding
              if (mDbHelper != null) {
                mDbHelper.saveMessage(m);
              }
              saved = true;
              wait = true;

              downloadThumb(m);
            }
          } else if ("audio".equals(m.subtype)) {
            m.context = "pending";
            if (box.has("url") && box.has("size") && box.has("format") && box.has("duration")) {
              m.setAttribute("url", box.getString("url"));
              m.setAttribute("size", box.getLong("size"));
              m.setAttribute("format", box.getString("format"));
              // Example: "00:03:25.40" splits into 00, 03 and 25.40; the 00 is skipped and the
              // fraction cut, giving "03:25". "00:00:07.5" gives "07", shorter than three
              // characters, so "00:" is prepended to make "00:07".
              String[] dur = box.getString("duration").split(":");
              StringBuilder val = new StringBuilder(10);
              for (int i = 0; i < dur.length; i++) {
                if ("00".equals(dur[i])) continue;
                if (val.length() > 0) val.append(":");
                int j = dur[i].indexOf(".");
                if (j != -1) {
                  val.append(dur[i].substring(0, j));
                } else {
                  val.append(dur[i]);
                }
              }
              if (val.length() < 3)
                val.insert(0, "00:");
              m.setAttribute("duration", val.toString());
            }

          }
          // protect from non-saved versions
          if (!saved) {
            // Covers text, audio and incomplete image messages, which the image branch did not
            // save.
            if (mDbHelper != null)
              mDbHelper.saveMessage(m);
          }
          // With no Host the message is buffered even when wait is set, so flushPending later
          // reports it without waiting for the thumbnail.
          if (parent != null) {
            if (!wait)
              parent.onMessage(m);
          } else {
            pending.add(new Pending(PENDING_TYPE_MESSAGE, new Object[]{m}));
          }
        } else if ("stat".equals(box.get("type")) && box.has("value")) {
          String value = box.getString("value");
          // The session is live only from here; the flags are set before anything is sent so
          // sendMessage, called by the resend steps below, sends rather than queues.
          if ("connected".equals(value)) {
            connected = true;
            connecting = false;
            // invite the peer
            if (!peerRequested) {
              // The peer frame carries the host's peer id and permission token and is sent only
              // when both are present; no reply is awaited.
              peerRequested = true;
              String pp = parent.getPeerPermission();
              String peer = parent.getPeer();
              // add in the perms
              if ((peer != null) && (pp != null)) {
                try {
                  JSONObject msg = new JSONObject();
                  msg.put("type", "peer");
                  msg.put("peer", peer);
                  msg.put("token", pp);
                  webSocket.send(msg.toString());
                  // without waiting for any confirmation.
                } catch (JSONException jsoe) {
                  Log.v(TAG, "Exception sending message [" + jsoe.getMessage() + "]", jsoe);
                }
              }
            }
            // now we send all the pending messages
            // send out messages marked as queued and have the database account
            sendQueuedMessages();
            // also send pending messages
            sendPendingMessages();
            // onConnect comes after queued and pending messages and buffered events have been
            // pushed out, so the Host sees the backlog already sent.
            if (parent != null) {
              parent.onConnect();
            } else {
              pending.add(new Pending(PENDING_TYPE_CONNECT));
            }
          } else if ("operatoronline".equals(value)) {
            // The flag is kept even when no Host is attached, so isOperatorOnline stays current
            // during a transition.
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
            // disable all further communication unless the customer expressly reconnects
            disabled = true;
          } else if ("done".equals(value)) {
            parent.onConnectionCompleted();
          } else if ("idle".equals(value)) {
            // Setting idled before the close makes the close handler skip processClose, so the
            // Host gets no disconnect or reconnect-failed callback for an idle drop.
            idled = true;
            // close down the socket
            webSocket.close();
          } else if ("unavailable".equals(value)) {
            // The Host is told before the socket is closed; the close that follows still reaches
            // processClose.
            if (parent != null)
              parent.onServiceUnavailable();
            // close down the socket
            webSocket.close();
          } else if ("disabled".equals(value)) {
            if (parent != null)
              parent.onServiceDisabled();
            // After this close, connect() and run() refuse to reconnect because disabled stays
            // set.
            disabled = true;
            // close down the socket
            webSocket.close();
          } else if ("visible".equals(value)) {
            // Peer presence notices are passed on only when a Host is attached and both peer and
            // name are present; they are never buffered.
            if ((parent != null) && box.has("peer") && box.has("name")) {
              parent.onPeerOnline(box.getString("peer"), box.getString("name"));
            }
          } else if ("invisible".equals(value)) {
            if ((parent != null) && box.has("peer") && box.has("name")) {
              parent.onPeerOffline(box.getString("peer"), box.getString("name"));
            }
          }
        } else if ("url".equals(box.get("type")) && box.has("from") && box.has("body")) {
          // A link is stored as a text message of subtype "url" and reported twice, as a message
          // and as a URL. It is saved to the database only when a Host is attached; when buffered,
          // the body goes into the entry so flushPending can make both calls.
          ChatMessage m = new ChatMessage();
          m.type = "text";
          m.subtype = "url";
          // body
          m.body = box.getString("body");
          // from
          m.from = box.getString("from");
          // remote id
          m.remoteId = box.getString("rid");
          // sender
          m.sender = box.getString("sender");
          // timestamp
          m.created = null;
          if (box.has("stamp")) {
            Time t = new Time();
            if (t.parse3339(box.getString("stamp"))) {
              m.created = t.toMillis(true);
            }
          }
          if (m.created == null)
            m.created = System.currentTimeMillis();
          // context
          m.context = "delivered";
          m.queued = ChatMessage.NOT_QUEUED;
          if (parent != null) {
            if (mDbHelper != null)
              mDbHelper.saveMessage(m);
            parent.onMessage(m);
            parent.onUrl(m.body);
          } else {
            pending.add(new Pending(PENDING_TYPE_URL, new Object[]{m, m.body}));
          }
        }
      }
    } catch (Exception e) {
      // ignore messages that can't be processed
    }
  }

  /**
   * Chooses the callback by whether the session had reached "connected": a drop of a live session
   * is onDisconnect, a close before that is onReconnectFailed. connected is cleared last because
   * the choice reads it.
   */
  void processClose(int code, String reason, boolean remote) {
    if (parent != null) {
      if (connected) {
        parent.onDisconnect(code, reason, remote);
      } else {
        parent.onReconnectFailed(code, reason, remote);
      }
    } else if (connected)
      pending.add(new Pending(PENDING_TYPE_DISCONNECT, new Object[]{code, reason, remote}));
    else {
      pending.add(new Pending(PENDING_TYPE_RECONNECT_FAILED, new Object[]{code, reason, remote}));
    }
    connected = false;
  }

  /**
   * Errors from the socket are only logged; the Host is not told.
   */
  void processError(Exception ex) {
    Log.v(TAG, "Exception from websocket [" + ex.getMessage() + "]", ex);
  }

  /**
   * Drains the buffer front to back, calling the matching Host callback for each entry, and does
   * nothing when no Host is attached or the buffer is empty. The first entry is removed before the
   * do-while, which then keeps removing until the buffer is empty, so entries added by callbacks
   * during the drain are handled too.
   */
  void flushPending() {
    if ((parent != null) && (pending.size() > 0)) {
      Pending p = pending.remove(0);
      do {
        Object[] blob;
        switch (p.type) {
          case PENDING_TYPE_CONNECT:
            parent.onConnect();
            break;
          case PENDING_TYPE_OPERATOR_ONLINE:
            parent.onOperatorOnline();
            break;
          case PENDING_TYPE_OPERATOR_OFFLINE:
            parent.onOperatorOffline();
            break;
          case PENDING_TYPE_AUTH_FAILED:
            parent.onAuthFailed((Exception) p.blob[0]);
            break;
          case PENDING_TYPE_MESSAGE:
            blob = p.blob;
            parent.onMessage((ChatMessage) blob[0]);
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
          // Update frames held back while disconnected; a send failure drops the frame.
          case PENDING_TYPE_QUEUED:
            try {
              webSocket.send(p.blob[0].toString());
            } catch (WebSocketException wse) {
            }
            break;
        }
      } while ((pending.size() > 0) && ((p = pending.remove(0)) != null));
    }
  }

  /**
   * Runs on the executor after start(). When connected it only replays buffered events; when
   * disabled it reports and stops; otherwise it posts the form to the authentication endpoint and,
   * on an "auth" reply, creates the socket if needed and connects.
   */
  public void run() {
    // only run this if we have not yet established a connection (otherwise just flush
    // the pending queue)
    if (connected) {
      flushPending();
      return;
    }
    // or if we are disabled
    if (disabled) {
      parent.onServiceDisabled();
      return;
    }
    // mark as connecting
    connecting = true;
    // now we try and connect
    try {
      // A missing host means a transition is under way; one 5 second wait gives endTransition a
      // chance to attach a host before the run gives up silently.
      if (parent == null) {
        // something wrong
        try {
          Thread.sleep(5000);
        } catch (Exception e) {

        }
      }
      if (parent == null) {
        return;
      }
      // form up the authentication values
      StringBuilder sb = new StringBuilder(300);
      // Form body: appid, deviceid, platform, version and userdata, each URL-encoded and joined
      // with "&", userdata being the JSON text of the host's user data.
      sb.append("appid=").append(URLEncoder.encode(parent.getAppId()));
      sb.append("&deviceid=").append(URLEncoder.encode(deviceId));
      sb.append("&platform=").append(URLEncoder.encode(parent.getPlatform()));
      sb.append("&version=").append(URLEncoder.encode(parent.getVersion()));
      sb.append("&userdata=").append(URLEncoder.encode(parent.getUserData().toString()));

      parent.getPeer();
      String res = client.executePost(AUTH_BASE_URI + VERSION_2, sb.toString());
      if (res != null) {
        JSONObject detail = (JSONObject) new JSONTokener(res).nextValue();
        // An "auth" field means success; a reply with neither "auth" nor "err" produces no
        // callback at all.
        if (detail.has("auth")) {
          // yes - we're authed
          authblock = detail.getString("auth");
          if (detail.has("gateway")) {
            // set the gateway
            try {
              // A gateway in the reply replaces the default, but only takes effect if the socket
              // has not been created yet, since an existing socket is reused below.
              gatewayURI = new URI(detail.getString("gateway"));
            } catch (URISyntaxException ex) {
              Log.v(TAG, CHAT_BASE_URI + VERSION_2 + " is not a valid WebSocket URI");
            }
          }
          // If it's the first host - bring up the websocket connections
          if (webSocket == null) {
            webSocket = new WebSocket(gatewayURI);
            webSocket.setEventHandler(wshandler);
          }
          // now we connect!
          connect();
        } else if (detail.has("err")) {
          // fail!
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
        // No reply body from the HTTP client is reported as an authentication failure with no
        // exception.
        parent.onAuthFailed(null);
      }
    } catch (Exception e1) {
      // Catches encoding, JSON and cast errors from the reply as well as network failures, and
      // reports them as authentication failures, buffered when no Host is attached.
      Log.v(TAG, "Exception opening chat session:" + e1.getMessage(), e1);
      if (parent != null) {
        parent.onAuthFailed(e1);
      } else {
        pending.add(new Pending(PENDING_TYPE_AUTH_FAILED, new Object[]{e1}));
      }
    }
  }

  /**
   * Prefixes the character count and a colon and appends a comma: "hello" becomes "5:hello,". The
   * count is in UTF-16 chars as returned by length(), not bytes.
   */
  public static String netstring_encode(String message) {
    int length = message.length();
    StringBuilder sb = new StringBuilder(length + 6);
    sb.append(String.valueOf(length)).append(':').append(message).append(",");
    return sb.toString();
  }

  /**
   * Reverses netstring_encode: for "5:hello," the colon is at index 1 and the length is 8, and 8 -
   * 1 - 2 = 5 matches the prefix, so "hello" is returned. Null input, no colon, a non-numeric
   * prefix or a mismatched count each return null.
   */
  public static String netstring_decode(String original) {
    if (original == null) {
      return null;
    }
    int i = original.indexOf(':');
    if (i == -1) {
      return null;
    }
    int len = original.length();
    try {
      // the length prefix covers only the payload between ':' and the trailing ','
      if (Integer.parseInt(original.substring(0, i)) != len - i - 2) {
        return null;
      }
      return original.substring(i + 1, len - 1);
    } catch (Exception e) {
    }
    return null;
  }

  // STATES

  /**
   * Is the operator online.
   */
  public boolean isOperatorOnline() {
    // Starts false and follows the last operator stat received.
    return operatorOnline;
  }

  /**
   * Is the connection in the middle of a transition between host objects.
   */
  public boolean isTransitioning() {
    return transitioning;
  }

  /**
   * Marks the connection as being in transition between host objects.
   */
  public void startTransition() {
    // Detaches from the current host: unregisters the receiver, drops the host so events are
    // buffered in pending, and closes the database. The socket is left open, so frames arriving
    // meanwhile are still processed.
    transitioning = true;
    teardownReceiver();
    parent = null;
    if (mDbHelper != null)
      mDbHelper.close();
    mDbHelper = null;
  }

  /**
   * Ends the transition mode.
   *
   * @param parent The object that will continue to host this connection.
   */
  public void endTransition(Host parent) {
    // Attaches the new host, re-registers the receiver with its context and reopens the database
    // keyed by its app id. Buffered events are not replayed here; that happens on the next run()
    // while connected or the next "connected" stat.
    transitioning = false;
    if (parent == null) {
      throw new NullPointerException("Host can not be null");
    }
    if (parent.getContext() == null) {
      throw new NullPointerException("Context can not be null");
    }
    this.parent = parent;
    // setup the dispatching broadcast receiver
    setupReceiver();
    // bring up the database
    mDbHelper = new DbAdapter(parent.getContext(), parent.getAppId());
    mDbHelper.open();
  }

  /**
   * One buffered event: type is a PENDING_TYPE_ constant and blob holds the callback arguments in
   * the order flushPending reads them, or null for events without arguments.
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
   * Reads the stored device id, or creates a random UUID and stores it the first time, so the same
   * id is sent at every authentication against this app id's database.
   */
  void loadDeviceId() {
    deviceId = mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
    if (deviceId == null) {
      // create a new one
      deviceId = UUID.randomUUID().toString();
      mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
    }
  }

  /**
   * Unregisters the receiver, stops the executor from taking new work and closes the database;
   * start() can recreate the executor, but nothing here reopens the database.
   */
  void shutdown() {
    teardownReceiver();
    exec.shutdown();
    if (mDbHelper != null) mDbHelper.close();
  }

  public Cursor loadPeerMessages(String peer) {
    return loadPeerMessages(peer, null);
  }

  /**
   * A null order defaults to ascending creation time.
   */
  public Cursor loadPeerMessages(String peer, String order) {
    if (order == null) order = "_created ASC";
    return mDbHelper.fetchPeerMessages(peer, order);
  }

  public Cursor loadSupportMessages() {
    return loadSupportMessages(null);
  }

  public Cursor loadSupportMessages(String order) {
    if (order == null) order = "_created ASC";
    return mDbHelper.fetchSupportMessages(order);
  }

  /**
   * Resends each message the database lists as queued through sendMessage, which stores it again
   * with its new queued state. Skipped while the database is closed.
   */
  void sendQueuedMessages() {
    if (!mDbHelper.isOpen())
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
   * Resends pending messages that carry this device's id, then flushes buffered events; skipped
   * while the database is closed.
   */
  void sendPendingMessages() {
    if (!mDbHelper.isOpen())
      return;
    Cursor pendingMessages = mDbHelper.fetchPendingMessages();
    if (pendingMessages != null) {
      if (pendingMessages.moveToFirst()) {
        do {
          ChatMessage m = DbAdapter.loadMessage(pendingMessages);
          // send the message if it's from us! (as otherwise, it's just a flagging error -
          // sent messages come back through the websocket).
          if (deviceId.equals(m.sender))
            sendMessage(m);
        } while (pendingMessages.moveToNext());
      }
      // The cursor is closed before buffered events are flushed.
      pendingMessages.close();
    }
    // also queue the pending messages
    flushPending();
  }

  /**
   * Builds an outgoing text message, addressed to the host's current peer when there is one;
   * sendMessage then sends or queues it and stores it either way.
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
    if (r != null) {
      m.to = r;
    }
    sendMessage(m);
  }

  /**
   * Background thread that asks the pending endpoint how many messages wait for a device, without
   * a socket or Host. It opens its own database and HTTP client, so it works while no connection
   * object exists.
   */
  static class PendingMessageCounter
      extends Thread {
    Context c;
    CysatoPendingMessageListener listener;
    String mobilekey = null;
    String deviceid = null;

    PendingMessageCounter(Context c, String mobilekey, String deviceid, CysatoPendingMessageListener listener) {
      this.listener = listener;
      this.c = c;
      this.mobilekey = mobilekey;
      this.deviceid = deviceid;
    }

    @Override
    public void run() {
      boolean success = false;
      DbAdapter db = null;
      try {
        // open the database
        db = new DbAdapter(c, mobilekey);
        db.open();
        // create the client
        StringBuilder ua = new StringBuilder(1024);
        ua.append("Android Cysato 1.0; ");
        ua.append("OS Version: ").append(System.getProperty("os.version")).append("(");
        ua.append(Build.VERSION.INCREMENTAL).append(");");
        ua.append("OS API Level: ").append(Build.VERSION.SDK_INT);
        ua.append(";Device: ").append(Build.DEVICE);
        ua.append("; Model: ").append(Build.MODEL);
        ua.append(" (").append(Build.PRODUCT).append(")");

        URLClient client = new URLClient(ua.toString());
        StringBuilder sb = new StringBuilder(300);
        sb.append("appid=").append(URLEncoder.encode(mobilekey));
        // When no device id is passed in it uses the same stored property as the connection,
        // creating and saving one if absent, so both report the same id.
        String deviceId = deviceid;
        // try and get from database if nothing was set
        if (deviceId == null) {
          deviceId = db.getProperty("com.cysato.android.KEY_DEVICEID");
          if (deviceId == null) {
            // create a new one
            deviceId = UUID.randomUUID().toString();
            // and save it
            db.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
          }
        }
        sb.append("&deviceid=").append(URLEncoder.encode(deviceId));
        String res = client.executePost(PENDING_BASE_URI + VERSION_2, sb.toString());
        if (res != null) {
          JSONObject detail = (JSONObject) new JSONTokener(res).nextValue();
          // A reply counts as success only when it has "count"; the value is passed to the
          // listener on this thread.
          if (detail.has("count")) {
            success = true;
            if (listener != null)
              listener.pendingMessageCount(detail.getInt("count"));
          }
        }
      } catch (Exception e1) {
        Log.e(TAG, "Exception checking pending messages [" + e1.getMessage() + "]", e1);
      } finally {
        if (db != null) {
          try {
            db.close();
          } catch (Exception e1) {
          }
        }
      }
      // Failure covers an empty reply, a reply without "count" and any exception; the listener
      // gets exactly one of the two callbacks.
      if ((!success) && (listener != null)) {
        listener.pendingMessageLookupFailed();
      }
      // References are dropped so the finished thread holds no Context or listener.
      c = null;
      listener = null;
    }
  }

  /**
   * Sends a picture!
   *
   * @param image The URI of the image.
   */
  public void queuePictureMessage(Uri image) {
    // Picture from a content URI; the overload below copies it into app storage before queueing.
    queuePictureMessage(image, null, null);
  }

  /**
   * Creates a pending image message whose body and remoteId are the same fresh UUID, the value the
   * server returns as "use" in its queue reply. With no saved file the picture is copied from the
   * URI along with a thumbnail; with a saved file only the thumbnail and format are made and the
   * message is flagged for media store insertion on delivery.
   */
  void queuePictureMessage(Uri image, File saved, File thumb) {
    ChatMessage m = new ChatMessage();
    // context
    m.context = "pending";
    m.from = "Me";
    m.remoteId = UUID.randomUUID().toString();
    m.created = System.currentTimeMillis();
    m.queued = ChatMessage.NOT_QUEUED;
    // type
    m.type = "msg";
    m.subtype = "image";
    // body
    m.body = m.remoteId;
    m.attributes = new JSONObject();
    try {
      m.attributes.put("uri", image.toString());
      if (saved == null) {
        m.setAttribute("contenturi", image.toString());
        saved = saveImageFile(image);
      } else {
        m.attributes.put("savetomediastore", "true");
        createThumb(saved, m);
      }
      // The thumbnail path is the saved path plus ".thumb", the same name createThumb writes. An
      // exception in this block is dropped, leaving the attributes partly filled.
      m.attributes.put("file", saved.getAbsolutePath());
      m.attributes.put("thumbfile", saved.getAbsolutePath() + ".thumb");
    } catch (Exception e1) {
    }
    // add the recipient
    String r = parent.getPeer();
    if (r != null) m.to = r;
    // queue the message for delivery
    sendMessage(m);
    // update our user interface
    if (parent != null) {
      parent.onMessage(m);
    }
  }

  /**
   * Sends a picture!
   */
  public void deliverPictureMessage(ChatMessage source, String url, File saved) {
    // Runs after a successful upload: the original pending message is rewritten as delivered with
    // a delivery time and stored, then a new message carrying the upload URL is sent. The new
    // message shares the same attributes object, so "origin", naming the pending message's remote
    // id, is added to both in memory.
    long now = System.currentTimeMillis();
    // mark as delivered
    try {
      source.queued = ChatMessage.QUEUED;
      source.context = "delivered";
      source.type = "queue";
      source.attributes.put("delivered", now);
    } catch (Exception e1) {
    }
    // and save it
    mDbHelper.saveMessage(source);

    ChatMessage m = new ChatMessage();
    // context
    m.context = "delivered";
    m.from = "Me";
    m.remoteId = "_";
    m.created = now;
    m.queued = ChatMessage.NOT_QUEUED;
    // type
    m.type = "msg";
    m.subtype = "image";
    // body with the url
    m.body = url;
    m.attributes = source.attributes;
    try {
      m.attributes.put("origin", source.remoteId);
      if (m.attributes.has("savetomediastore")) {
        // Only pictures flagged at queue time are registered in the media store; the returned URI
        // is kept as "contenturi".
        Uri u = saveToMediaStore(m, "Sent by " + appname + " using Cysato");
        if (u != null) {
          m.setAttribute("contenturi", u.toString());
        }
      }
    } catch (Exception e1) {
    }
    // add the recipient
    String r = parent.getPeer();
    if (r != null) m.to = r;
    sendMessage(m);
    // update our user interface
    if (parent != null) {
      parent.onMessage(m);
    }
  }

  /**
   * Chooses a free file name under external storage, <package>/cysato/Cysato Images, from the
   * current time: <stamp>.jpg, then <stamp>.1.jpg, <stamp>.2.jpg and so on while names are taken.
   * It only picks the name and creates the folders; the file itself is written by the caller.
   */
  File createImageFile(Uri uri)
      throws IOException {
    String name = parent.getContext().getPackageName();
    // get the base path - the base application directory on the sdcard
    File rootdir = new File(Environment.getExternalStorageDirectory(), name);
    // If a plain file already has the package name, the folder tree moves to <package>.dir.
    if (!rootdir.exists()) {
      rootdir.mkdir();
    } else if (!rootdir.isDirectory()) {
      // weird - try .dir suffix
      rootdir = new File(Environment.getExternalStorageDirectory(), name + ".dir");
      rootdir.mkdir();
    }

    // now look for the cysato directory
    File cysatoDir = new File(rootdir, "cysato");
    if (!cysatoDir.exists()) {
      cysatoDir.mkdir();
    }
    // now look for the cysato photo directory
    File imageDir = new File(cysatoDir, "Cysato Images");
    if (!imageDir.exists()) {
      imageDir.mkdir();
    }
    String timeStamp = sdf.format(new Date());
    File res = new File(imageDir, timeStamp + ".jpg");
    int i = 0;
    while (res.exists()) {
      i++;
      res = new File(imageDir, timeStamp + "." + i + ".jpg");
    }
    return res;
  }

  /**
   * Copies the URI's content into a new file in 8 KB chunks, then writes a thumbnail next to it;
   * the streams are closed only after a full copy.
   */
  private File saveImageFile(Uri uri)
      throws FileNotFoundException, IOException {
    // now copy the file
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
   * Decodes twice: the first pass reads only size and MIME type, the second decodes a subsampled
   * bitmap, which is then scaled to fit 96 by 96 and written as JPEG at quality 80 to the source
   * path plus ".thumb". Only IOException is caught here.
   */
  private void createThumb(File source, ChatMessage msg)
      throws IOException {
    try {
      // First decode with inJustDecodeBounds=true to check dimensions
      int inWidth = 0;
      int inHeight = 0;
      InputStream in = new FileInputStream(source);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(in, null, options);
      in.close();
      in = null;
      // The MIME type goes into "format", which saveToMediaStore later needs for the media store
      // entry.
      if (msg != null) {
        if (options.outMimeType != null)
          msg.setAttribute("format", options.outMimeType);
      }
      inWidth = options.outWidth;
      inHeight = options.outHeight;
      // Decode bitmap with inSampleSize set
      in = new FileInputStream(source);
      options = new BitmapFactory.Options();
      // Example: a 1024 by 768 image gives max(1024/96, 768/96) = max(10, 8) = 10; an image under
      // 96 pixels on both sides gives 0, which the decoder treats like 1.
      options.inSampleSize = Math.max(inWidth / THUMBNAIL_WIDTH, inHeight / THUMBNAIL_HEIGHT);
      Bitmap roughBitmap = BitmapFactory.decodeStream(in, null, options);

      Matrix m = new Matrix();
      RectF inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
      RectF outRect = new RectF(0, 0, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
      // CENTER keeps the aspect ratio, so values[0] and values[4], the x and y scale, are equal; a
      // 128 by 96 rough bitmap scales by 0.75 to 96 by 72.
      m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
      float[] values = new float[9];
      m.getValues(values);

      // resize bitmap
      Bitmap resizedBitmap = Bitmap.createScaledBitmap(roughBitmap, (int) (roughBitmap.getWidth() * values[0]),
          (int) (roughBitmap.getHeight() * values[4]), true);

      FileOutputStream out = new FileOutputStream(new File(source.getAbsolutePath() + ".thumb"));
      resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
    } catch (IOException e) {
      Log.e("Image", e.getMessage(), e);
    }
  }

  /**
   * Starts the upload for a pending image or audio message on the executor, using the
   * Authorization and Date values the server sent; other messages are ignored. The Host gets a
   * byte-counting stream as progress monitor, and a successful PUT triggers the delivering
   * message.
   */
  public void processQueuedMessage(final ChatMessage source, final String url, String authheader, String dateheader) {
    try {
      // only handle pending messages
      if ("pending".equals(source.context)) {
        if ("image".equals(source.subtype) || "audio".equals(source.subtype)) {
          // handle the file wrapping
          final HashMap<String, String> headers = new HashMap<String, String>(5);
          headers.put("Authorization", authheader);
          headers.put("Date", dateheader);
          headers.put("Content-Type", "application/octet-stream");
          exec.execute(new Runnable() {
            public void run() {
              // Checked on the executor, since a transition or shutdown may have closed the
              // database after the task was queued.
              if (!mDbHelper.isOpen())
                return;
              try {
                File saved = null;
                // Prefer the file copied at queue time; otherwise copy from the content URI now;
                // with neither, give up.
                if (source.attributes.has("file")) {
                  saved = new File(source.attributes.getString("file"));
                } else if (source.attributes.has("uri")) {
                  saved = saveImageFile(Uri.parse(source.attributes.getString("uri")));
                }
                if (saved == null)
                  return;
                CountingInputStream cis = new CountingInputStream(new FileInputStream(saved), saved.length());
                if (parent != null) {
                  parent.onUploadStart(source.remoteId, cis);
                }
                // Only a successful PUT leads to the second, delivering message; on failure the
                // message stays pending.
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
      }
    } catch (Exception e1) {
      Log.v("CysatoRemoteConnection", "Exception processing file [" + e1.getMessage() + "]", e1);
    }
  }

  /**
   * Counts bytes as the uploader reads them; an end-of-stream result of -1 adds nothing, so the
   * count stops at the bytes actually delivered.
   */
  class CountingInputStream
      extends FilterInputStream
      implements CysatoTransferMonitor {
    private long byteCount = 0;
    private long total;

    public CountingInputStream(InputStream in, long total) {
      super(in);
      this.total = total;
    }

    public long getTransferredSize() {
      return byteCount;
    }

    public long getTotalSize() {
      return total;
    }

    @Override
    public int read()
        throws IOException {
      int tmp = super.read();
      byteCount += (tmp >= 0 ? 1 : 0);
      return tmp;
    }

    @Override
    public int read(byte[] b, int off, int len)
        throws IOException {
      int tmp = super.read(b, off, len);
      byteCount += (tmp >= 0 ? tmp : 0);
      return tmp;
    }
  }

  String getDeviceID() {
    return deviceId;
  }

  /**
   * Downloads the content of a received image or audio message into local storage, reporting
   * progress through a counting stream and updating the message on 200 or 404.
   */
  class downloadFile
      implements Runnable {
    ChatMessage source;

    downloadFile(ChatMessage source) {
      this.source = source;
    }

    public void run() {
      // if the DB is closed - simply cancel out
      if (!mDbHelper.isOpen())
        return;
      try {
        File saved = null;
        Long length = null;
        String url = null;
        if (source.attributes.has("file")) {
          saved = new File(source.attributes.getString("file"));
        } else {
          // A target file is chosen and its path saved before downloading, so a later retry writes
          // to the same file.
          saved = createImageFile(null);
          source.setAttribute("file", saved.getAbsolutePath());
          if (!mDbHelper.isOpen())
            return;
          // save it
          mDbHelper.saveMessage(source);
        }
        if (source.attributes.has("size")) {
          length = source.attributes.getLong("size");
        }
        if (source.attributes.has("url")) {
          url = source.attributes.getString("url");
        }
        // A message without url or size cannot be fetched and is left as it is.
        if (url == null || saved == null || length == null)
          return;
        CountingOutputStream cos = new CountingOutputStream(new FileOutputStream(saved), length);
        int code = 0;
        if (parent != null) {
          parent.onDownloadStart(source.remoteId, cos);
        }
        // Image downloads pass the attributes to the client as well; audio uses the plain form.
        if ("image".equals(source.subtype)) {
          code = client.executeGet(url, cos, source.attributes);
        } else {
          code = client.executeGet(url, cos);
        }
        // On 200 the message becomes delivered, is registered in the media store with its URI
        // kept, stored and reported to the Host.
        if (code == 200) {
          source.context = "delivered";
          if (!mDbHelper.isOpen())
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
          if (!mDbHelper.isOpen())
            return;
          // save the update
          mDbHelper.saveMessage(source);
          parent.onMessage(source);
          return;
        }
      } catch (IOException ioe) {
        Log.v("CysatoRemoteConnection", "Exception downloading image [" + ioe.getMessage() + "]", ioe);
      } catch (JSONException ioe) {
        Log.v("CysatoRemoteConnection", "Exception downloading image [" + ioe.getMessage() + "]", ioe);
      }
    }
  }

  /**
   * Looks the message up by database id and queues a download unless it is missing, already
   * delivered or marked unavailable.
   */
  void downloadFile(Long id) {
    ChatMessage source = mDbHelper.loadMessage(id);
    if (source == null)
      return;
    if ("delivered".equals(source.context))
      return;
    // if we were unable to get it before, skip on out
    if (source.attributes.has("unavailable"))
      return;
    exec.execute(new downloadFile(source));
  }

  /**
   * Queues a thumbnail download unless the message is missing or a previous attempt already ended
   * in success or 404.
   */
  void downloadThumb(Long id) {
    ChatMessage source = mDbHelper.loadMessage(id);
    if (source == null)
      return;
    // thumb has been retrieved successfully
    if (source.attributes.has("thumbavailable"))
      return;
    // thumb was reported as unavailable before
    if (source.attributes.has("thumbunavailable"))
      return;
    downloadThumb(source);
  }

  /**
   * Same flow as downloadFile, but for the thumbnail URL in "thumb" and size "thumbsize", writing
   * to "thumbfile" without a progress monitor. Its onMessage calls are where an incoming image
   * first reaches the Host.
   */
  class downloadThumb
      implements Runnable {
    ChatMessage source;

    downloadThumb(ChatMessage source) {
      this.source = source;
    }

    public void run() {
      // if the DB is closed - simply cancel out
      if (!mDbHelper.isOpen())
        return;
      try {
        File saved = null;
        Long length = null;
        String url = null;
        if (source.attributes.has("thumbfile")) {
          saved = new File(source.attributes.getString("thumbfile"));
        } else {
          saved = createImageFile(null);
          source.setAttribute("thumbfile", saved.getAbsolutePath());
          if (!mDbHelper.isOpen())
            return;
          // save it
          mDbHelper.saveMessage(source);
        }
        if (source.attributes.has("thumbsize")) {
          length = source.attributes.getLong("thumbsize");
        }
        if (source.attributes.has("thumb")) {
          url = source.attributes.getString("thumb");
        }
        if (url == null || saved == null || length == null)
          return;
        FileOutputStream fos = new FileOutputStream(saved);
        int code = 0;
        code = client.executeGet(url, fos);
        if (code == 200) {
          // The success marker holds the time of retrieval; downloadThumb(Long) only checks that
          // it exists.
          source.setAttribute("thumbavailable", String.valueOf(System.currentTimeMillis()));
          if (!mDbHelper.isOpen())
            return;
          mDbHelper.saveMessage(source);
          parent.onMessage(source);
        } else if (code == 404) {
          source.setAttribute("thumbunavailable", "true");
          if (!mDbHelper.isOpen())
            return;
          // save the update
          mDbHelper.saveMessage(source);
          parent.onMessage(source);
          return;
        }
      } catch (IOException ioe) {
        Log.v("CysatoRemoteConnection", "Exception downloading thumb [" + ioe.getMessage() + "]", ioe);
      } catch (JSONException ioe) {
        Log.v("CysatoRemoteConnection", "Exception downloading thumb [" + ioe.getMessage() + "]", ioe);
      }
    }
  }

  /**
   * Queued on the executor, so it runs after any earlier upload or download finishes.
   */
  void downloadThumb(ChatMessage source) {
    exec.execute(new downloadThumb(source));
  }

  /**
   * Wraps the download file stream and counts bytes written, exposed to the Host as the transfer
   * monitor.
   */
  class CountingOutputStream
      extends OutputStream
      implements CysatoTransferMonitor {
    private final OutputStream proxy;
    private long count = 0;
    private long total;

    public CountingOutputStream(OutputStream out, Long total) {
      assert out != null;
      this.proxy = out;
      this.total = total;
    }

    // resets the transfer count
    public void reset() {
      // Starts the count again from zero, for example before rewriting the same file.
      count = 0;
    }

    public long getTransferredSize() {
      // count is a long, so this check throws only when the counter has gone negative.
      if (count >= 0 && count <= Long.MAX_VALUE) {
        return count;
      } else
      // sanity check
      {
        throw new IllegalStateException("out bytes exceeds Long.MAX_VALUE: " + count);
      }
    }

    public long getTotalSize() {
      return total;
    }

    @Override
    public void write(int b)
        throws IOException {
      count++;
      proxy.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len)
        throws IOException {
      count += len;
      proxy.write(b, off, len);
    }

    @Override
    public void write(byte[] b)
        throws IOException {
      // Counted here and sent straight to proxy, so the array write is counted once and not again
      // through the three-argument form.
      count += b.length;
      proxy.write(b);
    }

    @Override
    public void close()
        throws IOException {
      proxy.close();
    }

    @Override
    public void flush()
        throws IOException {
      proxy.flush();
    }
  }

  /**
   * Kept in the database properties so the path survives a restart; getCapturePath returns what
   * getProperty gives for a cleared key.
   */
  void setCapturePath(String path) {
    mDbHelper.saveProperty("capturefile", path);
  }

  String getCapturePath() {
    return mDbHelper.getProperty("capturefile");
  }

  void clearCapturePath() {
    mDbHelper.deleteProperty("capturefile");
  }

  /**
   * Fixed at construction from the storage permission check and not rechecked later.
   */
  private boolean canWriteExternal;

  public boolean isFileMessagingEnabled() {
    return canWriteExternal;
  }

  /**
   * Sends a audio!
   *
   * @param audio The URI of the audio.
   */
  public void queueAudioMessage(Uri audio, File saved) {
    // Unlike pictures, audio must already be saved to a file; the path is stored as given and no
    // thumbnail is made. An exception while setting attributes is dropped.
    ChatMessage m = new ChatMessage();
    // context
    m.context = "pending";
    m.from = "Me";
    m.remoteId = UUID.randomUUID().toString();
    m.created = System.currentTimeMillis();
    m.queued = ChatMessage.NOT_QUEUED;
    // type
    m.type = "msg";
    m.subtype = "audio";
    // body
    m.body = m.remoteId;
    m.attributes = new JSONObject();
    try {
      m.attributes.put("uri", audio.toString());
      m.attributes.put("file", saved.getAbsolutePath());
    } catch (Exception e1) {
    }
    // add the recipient
    String r = parent.getPeer();
    if (r != null)
      m.to = r;
    // queue the message for delivery
    sendMessage(m);
    // update our user interface
    if (parent != null) {
      parent.onMessage(m);
    }
  }

  /**
   * Sends an audio message!
   */
  public void deliverAudioMessage(ChatMessage source, String url, File saved) {
    // Audio counterpart of deliverPictureMessage without the media store step; the new message
    // again shares the source's attributes object.
    long now = System.currentTimeMillis();
    // mark as delivered
    try {
      source.queued = ChatMessage.QUEUED;
      source.context = "delivered";
      source.type = "queue";
      source.attributes.put("delivered", now);
    } catch (Exception e1) {
    }
    // and save it
    mDbHelper.saveMessage(source);

    ChatMessage m = new ChatMessage();
    // context
    m.context = "delivered";
    m.from = "Me";
    m.remoteId = "_";
    m.created = now;
    m.queued = ChatMessage.NOT_QUEUED;
    // type
    m.type = "msg";
    m.subtype = "audio";
    // body with the url
    m.body = url;
    m.attributes = source.attributes;
    try {
      m.attributes.put("origin", source.remoteId);
    } catch (Exception e1) {
    }
    // add the recipient
    String r = parent.getPeer();
    if (r != null)
      m.to = r;
    sendMessage(m);
    // update our user interface
    if (parent != null)
      parent.onMessage(m);
  }

  /**
   * Same naming scheme as createImageFile but in the "Cysato Audio" folder with a .3gpp extension,
   * e.g. <stamp>.3gpp then <stamp>.1.3gpp.
   */
  File createAudioFile(Uri uri)
      throws IOException {
    String name = parent.getContext().getPackageName();
    // get the base path - the base application directory on the sdcard
    File rootdir = new File(Environment.getExternalStorageDirectory(), name);
    if (!rootdir.exists()) {
      rootdir.mkdir();
    } else if (!rootdir.isDirectory()) {
      // weird - try .dir suffix
      rootdir = new File(Environment.getExternalStorageDirectory(), name + ".dir");
      rootdir.mkdir();
    }

    // now look for the cysato directory
    File cysatoDir = new File(rootdir, "cysato");
    if (!cysatoDir.exists()) {
      cysatoDir.mkdir();
    }
    // now look for the cysato audio directory
    File imageDir = new File(cysatoDir, "Cysato Audio");
    if (!imageDir.exists()) {
      imageDir.mkdir();
    }
    String timeStamp = sdf.format(new Date());
    File res = new File(imageDir, timeStamp + ".3gpp");
    int i = 0;
    while (res.exists()) {
      i++;
      res = new File(imageDir, timeStamp + "." + i + ".3gpp");
    }
    return res;
  }

  /**
   * Registers the already-written file in the media store's image table by its path rather than
   * copying bytes, and returns the new content URI. Any failure returns null, for example when
   * "file" or "format" is missing and getString throws.
   */
  Uri saveToMediaStore(ChatMessage source, String description) {
    OutputStream os = null;
    try {
      File saved = new File(source.attributes.getString("file"));
      String filename = saved.getName();
      ContentValues v = new ContentValues(10);
      v.put(MediaStore.Images.Media.TITLE, filename);
      v.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
      v.put(MediaStore.Images.Media.DESCRIPTION, description);
      v.put(MediaStore.Images.Media.DATE_TAKEN, source.created);
      v.put(MediaStore.Images.Media.MIME_TYPE, source.attributes.getString("format"));
      v.put(MediaStore.Images.Media.DATA, saved.getAbsolutePath());
      ContentResolver cr = parent.getContext().getContentResolver();
      Uri url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
      return url;
    } catch (Exception e) {
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException ioe) {
        }
      }
    }
    return null;
  }

  //
  // WEBSOCKET HANDLING
  //
  private WebSocketEventHandler wshandler = new WebSocketEventHandler() {
    // Socket events are routed into the process methods above.
    public void onOpen() {
      processOpen();
    }

    public void onMessage(WebSocketMessage message) {
      processMessage(message.getText());
    }

    // A server-requested idle close is silent; any other close is reported through processClose
    // with code 0 and reason "unknown". All three flags are reset so the next run() starts clean.
    public void onClose() {
      if (!idled)
        processClose(0, "unknown", true);
      idled = false;
      connecting = false;
      connected = false;
    }

    // Control pings are answered by echoing their payload in a pong.
    public void onPing(WebSocketMessage message) {
      try {
        webSocket.sendPong(message.getMessage());
      } catch (WebSocketException wse) {
        Log.v(TAG, "Exception sending pong [" + wse.getMessage() + "]", wse);
      }
    }

    public void onPong(WebSocketMessage message) {
    }
  };

  /**
   * Forwards one local TCP connection to a remote TLS endpoint: the constructor binds the local
   * server socket and opens the TLS socket, and run() accepts a single client and copies bytes
   * both ways until shutdown or a failure.
   */
  class SSLRelay
      extends Thread {
    private String host;
    private int port;
    private int localport;
    private boolean started;
    private boolean shutdown;
    private SSLSocket destination;
    private ServerSocket locals;
    private Socket origin;
    private Thread inboundThread;

    public SSLRelay(String host, int port)
        throws IOException {
      this(host, port, 0);
    }

    /**
     * Constructor for the process (but not yet connected)
     *
     * @param host      The remote host to host.
     * @param port      The port of the destination.
     * @param localport The local port to bind to (0 for any).
     */
    public SSLRelay(String host, int port, int localport)
        throws IOException {
      // Binding and the TLS connect happen in the constructor, not in run(), so getLocalPort
      // returns the real port, chosen by the system when 0 is passed, before the thread starts;
      // the backlog is 1.
      this.host = host;
      this.port = port;
      this.localport = localport;
      this.shutdown = false;
      this.started = false;
      this.destination = null;
      this.locals = null;
      this.origin = null;
      // bring up the local
      this.locals = new ServerSocket(localport, 1);
      // reset the local port
      this.localport = locals.getLocalPort();
      // set the thread name
      setName("SSLRelay-" + System.currentTimeMillis());
      // stand-up the remote connection
      this.destination = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, port);
    }

    /**
     * Returns the host of this connection.
     */
    public String getHost() {
      return host;
    }

    /**
     * Returns the port of this connection.
     */
    public int getPort() {
      return port;
    }

    /**
     * Returns the local port of this connection.
     */
    public int getLocalPort() {
      return localport;
    }

    /**
     * Call to shutdown an open connection.
     */
    void shutdown() {
      // The flag stops both copy loops, and closing the sockets unblocks any accept or read in
      // progress; each field is set to null before closing so the loops see it gone.
      this.shutdown = true;
      if (destination != null) {
        SSLSocket d = destination;
        destination = null;
        try {
          d.close();
        } catch (IOException ioe) {
          // ignore
        }
      }
      if (origin != null) {
        Socket d = origin;
        origin = null;
        try {
          d.close();
        } catch (IOException ioe) {
          // ignore
        }
      }
      if (locals != null) {
        ServerSocket l = locals;
        locals = null;
        try {
          l.close();
        } catch (IOException ioe) {
          // ignore
        }
      }
    }

    void serviceInbound()
        throws IOException {
      Log.v(TAG, System.currentTimeMillis() + ":<--- Starting inbound service thread...");
      int inbound;
      byte[] bits = new byte[4096];
      // Reads from the TLS side block, so this loop ends on end-of-stream, on an exception from a
      // closed socket, or when shutdown is seen between reads.
      while ((!shutdown) &&
          (destination != null) &&
          ((inbound = destination.getInputStream().read(bits)) != -1)) {
        if (inbound <= 0) {
          // yield quickly
          continue;
        }
        if (origin != null) {
          Log.v(TAG, System.currentTimeMillis() + ":<---Receiving [" + inbound + "] bytes.");
          // bundle off the bytes
          origin.getOutputStream().write(bits, 0, inbound);
        }
      }
    }

    /**
     * Clears shutdown and marks started before the thread begins, so a relay shut down earlier can
     * still run.
     */
    @Override
    public void start() {
      // reset the current shutdown
      shutdown = false;
      // mark as started
      started = true;
      // defer to super
      super.start();
    }

    @Override
    public void run() {
      // accept waits for exactly one client; this relay never accepts a second one.
      try {
        // wait for a connection
        origin = locals.accept();
        Log.v(TAG, System.currentTimeMillis() + ":<--- Received connection: processing");
        // now we have a connection: one thread pumps data from the stream to the
        // origin, and this thread pumps data from the origin to the stream.
        inboundThread = new Thread(new Runnable() {
          public void run() {
            try {
              serviceInbound();
            } catch (Exception ioe) {
              // have to catch - nothing else we can do.
              Log.v(TAG, "Exception in SSLRelay: " + ioe.getMessage(), ioe);
            }
          }
        });
        // start the thread
        inboundThread.start();
        // now we pump data from the origin to the stream until the stream closes
        byte[] bits = new byte[4096];
        int outbound;
        // open the outbound connections
        InputStream ois = origin.getInputStream();
        while (!shutdown && (origin != null)) {
          // available() is polled instead of a blocking read so the shutdown flag is checked at
          // least every 50 ms while the client is idle.
          if ((outbound = ois.available()) > 0) {
            outbound = ois.read(bits);
            Log.v(TAG, System.currentTimeMillis() + ":--->Sending [" + outbound + "] bytes.");
            if (outbound > 0) {
              // send the bits
              if ((!shutdown) && (destination != null)) {
                destination.getOutputStream().write(bits, 0, outbound);
              }
            }
          } else {
            // wait for data for 50 milliseconds
            try {
              Thread.sleep(50);
            } catch (Exception e1) {
              // ignore
            }
          }
        }
      } catch (Exception e) {
        Log.v(TAG, "Exception in SSLRelay: " + e.getMessage(), e);
      } finally {
        // close the connections
        if (origin != null) try {
          origin.close();
        } catch (Exception e1) {
          // ignore!
        }
        if (destination != null) try {
          destination.close();
        } catch (Exception e1) {
          // ignore!
        }
        if (locals != null) try {
          locals.close();
        } catch (Exception e1) {
          // ignore!
        }
      }
      // Fields are cleared after the finally block closes them, so a later shutdown() finds
      // nothing left to close.
      Log.v(TAG, System.currentTimeMillis() + ":---- Connection shutdown ----");
      inboundThread = null;
      origin = null;
      locals = null;
      destination = null;
    }
  }

  // BROADCAST RECEIVER

  private Context context;

  /**
   * Registered by setupReceiver and unregistered by teardownReceiver, paired with the context it
   * was registered on.
   */
  private BroadcastReceiver receiver;

  /**
   * Broadcast actions: updateName and updateEmail send them and setupReceiver listens for them.
   */
  public static final String CYSATO_ACTION_UPDATE_NAME = "CysatoRemoteConnection.UPDATE_NAME";

  public static final String CYSATO_ACTION_UPDATE_EMAIL = "CysatoRemoteConnection.UPDATE_EMAIL";
  public static final String CYSATO_MESSAGES_RECEIVED = "CysatoRemoteConnection.MESSAGES_RECEIVED";

  /**
   * Stores the context used, so teardownReceiver unregisters from the same one after parent
   * changes; a new receiver object is made on each call.
   */
  private void setupReceiver() {
    // set the context
    context = parent.getContext();
    IntentFilter filter = new IntentFilter();
    filter.addAction(CYSATO_ACTION_UPDATE_NAME);
    filter.addAction(CYSATO_ACTION_UPDATE_EMAIL);
    receiver = new UpdateReceiver();
    // not exported: only broadcasts from within the app arrive
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      context.registerReceiver(receiver, filter);
  }

  /**
   * Returns at once when nothing is registered, so a repeated call does nothing.
   */
  private void teardownReceiver() {
    if (receiver == null)
      return;
    context.unregisterReceiver(receiver);
    context = null;
    receiver = null;
  }

  // HIGH LEVEL INTENT DISPATCH

  public static void updateName(Context c, String name) {
    // A null name is ignored; any other name, even empty, is sent as it is.
    if (name == null)
      return;
    Intent it = new Intent();
    it.setAction(CYSATO_ACTION_UPDATE_NAME);
    // Setting the package limits delivery to this app's own receivers.
    it.setPackage(c.getPackageName());
    it.putExtra(Intent.EXTRA_SUBJECT, name);
    c.sendBroadcast(it);
  }

  public static void updateEmail(Context c, String email) {
    // Null or blank addresses are dropped and others are sent with surrounding spaces removed.
    if (email == null || "".equals(email.trim()))
      return;
    Intent it = new Intent();
    it.setAction(CYSATO_ACTION_UPDATE_EMAIL);
    it.setPackage(c.getPackageName());
    it.putExtra(Intent.EXTRA_SUBJECT, email.trim());
    c.sendBroadcast(it);
  }

  /**
   * Starts a new PendingMessageCounter thread on every call; results arrive on that thread through
   * the listener.
   */
  public static void checkPendingMessages(Context c, String mobilekey, String deviceid, CysatoPendingMessageListener listener) {
    PendingMessageCounter pmc = new PendingMessageCounter(c, mobilekey, deviceid, listener);
    pmc.start();
  }

}
