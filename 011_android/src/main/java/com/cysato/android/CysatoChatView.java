package com.cysato.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.cysato.android.CysatoRemoteConnection.CysatoTransferMonitor;
import com.cysato.android.CysatoRemoteConnection.Host;
import com.cysato.android.binary.AudioIcon;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Defines an Android view that implements a Cysato-powered messaging
 * window that can be used to communicate with a Cysato support representative
 * or another user. Configure using the Cysato portal. An example layout is shown below:
 * <PRE>
 * {@code
 *<RelativeLayout
 *      xmlns:android="http://schemas.android.com/apk/res/android"
 *      android:layout_width="fill_parent"
 *      android:layout_height="fill_parent" >
 *      <com.cysato.android.CysatoChatView
 *          android:id="@+id/cysato"
 *          android:layout_width="fill_parent"
 *          android:layout_height="fill_parent" />
 *</RelativeLayout>
 * }</PRE>
 * and the activity contains the following to connect with a Cysato representative:
 * <PRE>
 * {@code
 * setContentView(R.layout.main);
 * CysatoChatView msgs = (CysatoChatView) findViewById(R.id.cysato);
 * msgs.setAppId("<I>{Your App ID}</I>");
 * msgs.setName(getSharedPreferences("<I>{app_name}</I>", 0).getString("user", "guest"));
 * msgs.setEmail(...);
 * msgs.setLocation(...);
 * msgs.setPhone(...);
 * msgs.setUser(...);
 * }</PRE>
 * CysatoChatView also allows users to connect to a peer user using their user
 * name through setPeer(String) as shown below:
 * <PRE>
 * {@code
 * CysatoChatView msgs = (CysatoChatView) findViewById(R.id.cysato);
 * msgs.setAppId("<I>{Your App ID}</I>");
 * msgs.setName(getSharedPreferences("<I>{app_name}</I>", 0).getString("user", "guest"));
 * msgs.setEmail(...);
 * msgs.setLocation(...);
 * msgs.setPhone(...);
 * msgs.setUser(...);
 * msgs.setPeer("<I>peer login ID</I>");
 * }</PRE>
 * or through setPermission(String) as shown below:
 * <PRE>
 * {@code
 * CysatoChatView msgs = (CysatoChatView) findViewById(R.id.cysato);
 * msgs.setAppId("<I>{Your App ID}</I>");
 * msgs.setName(getSharedPreferences("<I>{app_name}</I>", 0).getString("user", "guest"));
 * msgs.setEmail(...);
 * msgs.setLocation(...);
 * msgs.setPhone(...);
 * msgs.setUser(...);
 * msgs.setPermission("<I>permission token</I>");
 * }</PRE>
 * To setup the feed mode for the chat, use the following:
 * <PRE>
 * {@code
 * CysatoChatView msgs = (CysatoChatView) findViewById(R.id.cysato);
 * msgs.setAppId("<I>{Your App ID}</I>");
 * msgs.setName(getSharedPreferences("<I>{app_name}</I>", 0).getString("user", "guest"));
 * msgs.setEmail(...);
 * msgs.setLocation(...);
 * msgs.setPhone(...);
 * msgs.setUser(...);
 * msgs.setFeedMode(true);
 * msgs.setPeerPermission("<I>permission token</I>");
 * }</PRE>
 * CysatoChatView can also be constructed programmatically:
 * <PRE>
 * {@code
 * RelativeLayout chatLayout = new RelativeLayout(this);
 *
 * RelativeLayout.LayoutParams fillLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
 *
 * CysatoChatView chatView = new CysatoChatView(this);
 * chatView.setLayoutParams(fillLayoutParams);
 * chatLayout.addView(chatView);
 * chatView.setAppId("<I>{Your App ID}</I>");
 * chatView.setName(getSharedPreferences("<I>{app_name}</I>", 0).getString("user", "guest"));
 * chatView.setEmail(...);
 * chatView.setLocation(...);
 * chatView.setPhone(...);
 * chatView.setUser(...);
 * setContentView(chatLayout);
 * }</PRE>
 * To integrate with existing forms within an application's portrait or landscape layout, CysatoChatView
 * can be included in an XML layout as shown below:
 * <PRE>
 * {@code
 *
 * <RelativeLayout xmlns:android="http://schemas.android.com/apk/res/android"
 *         xmlns:tools="http://schemas.android.com/tools"
 *         android:layout_width="fill_parent"
 *         android:layout_height="fill_parent"
 *         android:paddingLeft="@dimen/activity_horizontal_margin"
 *         android:paddingRight="@dimen/activity_horizontal_margin"
 *         android:paddingTop="@dimen/activity_vertical_margin"
 *         tools:context=".MainActivity" >
 *
 *     <fragment android:layout_width="wrap_content"
 *         android:layout_height="wrap_content"
 *         android:id="@+id/map"
 *         android:name="com.google.android.gms.maps.MapFragment" />
 *     <com.cysato.android.CysatoChatView
 *         android:id="@+id/hm"
 *         android:layout_width="fill_parent"
 *         android:layout_height="wrap_content" />
 * </RelativeLayout>
 * }</PRE>
 */
public class CysatoChatView extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = "com.cysato.android.CysatoChatView";
    static final Pattern EMAIL_ADDRESS = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    /**
     * Static, so it is shared by every CysatoChatView. setup() and init() copy it into userData as
     * "com.cysato.token".
     */
    static private String gcmId = null;
    static void setGCMID (String id) { gcmId = id; }
    /**
     * Constructs an instance of CysatoChatView.
     * @param ctx the Android context.
     * @param attrs the set of attributes used to construct the view
     * @param defStyle the style to apply
     */
    public CysatoChatView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        setup(attrs);
    }

    /**
     * Constructs an instance of CysatoChatView.
     * @param ctx the Android context.
     * @param attrs the set of attributes used to construct the view
     */
    public CysatoChatView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setup(attrs);
    }

    /**
     * Constructs an instance of CysatoChatView.
     * @param ctx the Android context.
     */
    public CysatoChatView(Context ctx) {
        super(ctx);
        setup(null);
    }

    /**
     * ID associated with send button. Use it to restyle the send button.
     */
    protected static final int SEND_ID = 100;
    /**
     * ID associated with input field. Use it to restyle the input field.
     */
    public static final int INPUT_ID = 101;
    /**
     * ID associated with input form. Use it to restyle the input form.
     * This view is hidden in feed mode.
     */
    public static final int INPUT_BAR_ID = 102;
    private static final int TIMESTAMP_ID = 103;
    private static final int CONTENT_ID = 104;
    private static final int THUMB_ID = 105;
    private static final int PROGRESS_ID = 106;
    private static final int GO_ID = 107;
    private static final int THUMB_TIMESTAMP_ID = 108;
    private static final int DETAIL_ID = 109;

    private AudioRecorderDialog ard;
    private String hint;
    private String sendText;
    private EditText input;
    private RelativeLayout inputToolbar;
    private Button send;
    private ListView list;
    private JSONObject userData;
    private JSONObject customData;
    private CysatoRemoteConnection connection;
    private ExecutorService exec;
    private String appId;
    private String groupId;
    private String permission;
    private boolean stopped;
    private boolean retainInstances;
    private String peer;
    private String peerPermission;
    private boolean URLToastsEnabled;
    private boolean feedMode;
    private SimpleCursorAdapter adapter;
    private int ROW_COL_ID;
    private int ROW_COL_TYPE;
    private int ROW_COL_SUBTYPE;
    private int ROW_COL_FROM;
    private int ROW_COL_BODY;
    private int ROW_COL_CREATED;
    private int ROW_COL_REMOTEID;
    private int ROW_COL_SENDER;
    private int ROW_COL_TO;
    private int ROW_COL_ATTRIB;
    private int ROW_COL_CONTEXT;
    /**
     * Keyed by message row id. Values are thumbnails sized by pixel bytes.
     */
    private LruCache<Long,Bitmap> bitmapCache;
    private Drawable audio_icon;
    private boolean idled;
    private boolean configured;
    private boolean typeahead;
    private boolean messagesReceived;
    /**
     * Keyed by the message's remote id. transferHistory holds the last transferred size seen for
     * the same keys.
     */
    private HashMap<String,CysatoTransferMonitor> transfers;
    private HashMap<String,Long> transferHistory;
    public boolean wereMessagesReceived() { return messagesReceived; }
    private int remote_color = Color.parseColor("#F2F2F2");
    private int local_color = Color.WHITE;
    private String userlabel;
    private int text_color = Color.parseColor("#282828");
    private MediaPlayer player;
    private MediaRecorder recorder;
    private AudioPlaybackCompletionListener playbackListener;
    private String recorderPath;
    /**
     * -1 while not recording; otherwise the recording start time in milliseconds.
     */
    private long recording;
    /**
     * 18 h = 64,800,000 ms. Older messages always show their timestamp.
     */
    private static final long ALWAYS_SHOW_TIME_INTERVAL = 18 * 60 * 60 * 1000;
    /**
     * 15 min = 900,000 ms. A longer gap to the previous row shows the timestamp.
     */
    private static final long MAX_CONVERSATION_TIME_INTERVAL = 15 * 60 * 1000;

    /**
     * Set while a MSG_RETRY is queued, so typing does not start a second connection attempt on top
     * of it.
     */
    private boolean retryScheduled;

    private TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            if(connection != null) {
                // Each edit restarts an idle connection unless a retry is already queued. The
                // typeahead indicator is sent only with non-blank trimmed text and only while
                // connected.
                if(!retryScheduled && !connection.connected() && !connection.connecting()) connection.start();
                if(typeahead && connection.connected()) {
                    String text = s.toString().trim();
                    if(!"".equals(text)) connection.sendIndicator("com.cysato.typeahead", text);
                }
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    /**
     * Every callback except onMessageReceived, onMessageSent and onConnect's typeahead flag is
     * forwarded to msgHandler. So the view and listener work runs on the thread that created this
     * view, whatever thread the callback arrives on.
     */
    private Host host = new Host() {
        @Override
        public void onNewMessages() { msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR,1); }
        @Override
        public void onConnectionCompleted() { msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_COMPLETED, 1); }
        @Override
        public String getPermission() { return permission; }

        @Override
        public String getPeerPermission() { return peerPermission; }

        @Override
        public String getPeer() { return peer; }

        @Override
        public Context getContext() { return CysatoChatView.this.getContext(); }

        @Override
        public void onDisconnect(int timeout, String message, boolean remote) { msgHandler.sendEmptyMessageDelayed(MSG_DISCONNECT, 1); }
        @Override
        public void onReconnectFailed(int code, final String msg, boolean server) {
            msgHandler.sendEmptyMessageDelayed(MSG_RECONNECT_FAILED, 1);
        }

        @Override
        public void onReady() {
            msgHandler.sendEmptyMessageDelayed(MSG_READY,1);
        }

        @Override
        public void onConnect(String message, String colors) {
            Message m = Message.obtain();
            m.what = MSG_CONNECT;
            m.obj = new String[] {message, colors};
            msgHandler.sendMessageDelayed(m, 1);
            typeahead = connection.getDefaults().has("typeahead");
        }
        @Override
        public String getAppId() { return appId; }
        @Override
        public String getPlatform() { return "android"; }
        @Override
        public String getVersion() { return String.valueOf(Build.VERSION.SDK_INT); }
        @Override
        public JSONObject getUserData() { return userData; }
        // Not routed through msgHandler. processChatMessage and the StatusListener run on the
        // caller's thread, and only the cursor refresh is posted.
        @Override
        public void onMessageReceived(final ChatMessage cm) { processChatMessage(cm); }
        @Override
        public void onMessageSent(final ChatMessage cm) { processSentMessage(cm); }
        @Override
        public void onConnectionError() { msgHandler.sendEmptyMessageDelayed(MSG_USER_CONNECTION_ERROR, 1); }

        @Override
        public void authError(String reason) { }

        @Override
        public void onOperatorOnline() { msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_ONLINE, 1); }
        @Override
        public void onOperatorOffline() { msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_OFFLINE, 1); }
        @Override
        public void onOperatorAccepted(String op) {
            Message m = Message.obtain();
            m.what = MSG_OPERATOR_ACCEPTED;
            m.obj = op;
            msgHandler.sendMessageDelayed(m, 1);
        }
        @Override
        public void onConnectionIdle() { msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_IDLE, 1); }
        @Override
        public void onUrl(String url) {
            Message m = Message.obtain();
            m.what = MSG_ANNOUNCE_URL;
            m.obj = url;
            msgHandler.sendMessageDelayed(m, 1);
        }
        @Override
        public void onAuthFailed(final Exception ex) {
            if(ex != null) {
                Message m = Message.obtain();
                m.what = MSG_RECONNECT_FAILED;
                m.obj = ex;
                msgHandler.sendMessageDelayed(m, 1);
            }
            else {
                msgHandler.sendEmptyMessageDelayed(MSG_AUTH_FAILED, 1);
            }
        }
        @Override
        public void onServiceUnavailable() { msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_UNAVAILABLE, 1); }
        @Override
        public void onServiceDisabled() { msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_DISABLED, 1); }

        @Override
        public void onPeerOnline(String id, String name) {
            Message m = Message.obtain();
            m.what = MSG_USER_ONLINE;
            m.obj = new String[] {id,name};
            msgHandler.sendMessageDelayed(m, 1);
        }
        @Override
        public void onPeerOffline(String id, String name) {
            Message m = Message.obtain();
            m.what = MSG_USER_OFFLINE;
            m.obj = new String[] {id,name};
            msgHandler.sendMessageDelayed(m, 1);
        }

        @Override
        public void onUploadStart(String id, CysatoTransferMonitor my) {
            Message m = Message.obtain();
            m.what = MSG_UPLOAD_START;
            m.obj = new Object[] { id, my };
            msgHandler.sendMessageDelayed(m, 1);
        }

        @Override
        public void onDownloadStart(String id, CysatoTransferMonitor my) {
            Message m = Message.obtain();
            m.what = MSG_DOWNLOAD_START;
            m.obj = new Object[] { id, my };
            msgHandler.sendMessageDelayed(m, 1);
        }
    };

    private static final int MSG_CONNECT = 1;
    private static final int MSG_DISCONNECT = 2;
    private static final int MSG_RETRY = 3;
    private static final int MSG_UPDATE_CURSOR = 4;
    private static final int MSG_ACTIVITY_PAUSE = 5;
    private static final int MSG_OPERATOR_ONLINE = 6;
    private static final int MSG_OPERATOR_OFFLINE = 7;
    private static final int MSG_ANNOUNCE_URL = 8;
    private static final int MSG_OPEN_URL = 9;
    private static final int MSG_RECONNECT_FAILED = 10;
    private static final int MSG_SYNC_SCROLL = 13;
    private static final int MSG_SERVICE_UNAVAILABLE = 15;
    private static final int MSG_SERVICE_DISABLED = 16;
    private static final int MSG_USER_CONNECTION_ERROR = 17;
    private static final int MSG_USER_ONLINE = 18;
    private static final int MSG_USER_OFFLINE = 19;
    private static final int MSG_CONNECTION_IDLE = 20;
    private static final int MSG_UPLOAD_START = 21;
    private static final int MSG_DOWNLOAD_START = 22;
    private static final int MSG_CHECK_TRANSFERS = 23;
    private static final int MSG_BITMAP_LOADED = 24;
    private static final int MSG_CONNECTION_COMPLETED = 25;
    private static final int MSG_SYNC_NORMAL = 27;
    private static final int MSG_STOP_RECORDING = 29;
    private static final int MSG_UPDATE_DISPLAY_TIME = 30;
    private static final int MSG_AUTH_FAILED = 31;
    private static final int MSG_OPERATOR_ACCEPTED = 32;
    private static final int MSG_READY = 33;

    /**
     * Created during view construction, so it is bound to the Looper of the thread building the
     * view. Every case touches widgets and assumes setup() has found them.
     */
    private Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // In peer mode, only the first connect turns off auto-scroll. A reconnect after an
                // idle notice just clears the idle flag. onConnected is reported only outside peer
                // mode.
                case MSG_CONNECT:
                    send.setEnabled(true);
                    if(!feedMode) input.requestFocus();
                    removeMessages(MSG_RETRY);
                    retryScheduled = false;
                    if(peer != null) {
                        if(!idled) list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                        else idled = false;
                    }
                    else {
                        if(mStatusListener != null) mStatusListener.onConnected();
                    }
                    break;
                // Schedules a reconnect in 30 s unless destroy() has shut the executor down or the
                // view is stopped.
                case MSG_DISCONNECT:
                    send.setEnabled(false);
                    if(!exec.isShutdown() && !stopped) {
                        sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    }
                    if(mStatusListener != null) mStatusListener.onDisconnected();
                    break;
                // Keeps rescheduling itself every 30 s until the connection reports connected.
                // onReconnecting fires on every tick, including the one that finds the connection
                // up.
                case MSG_RETRY:
                    if(!exec.isShutdown() && !connection.connected() && !stopped) {
                        connection.start();
                        sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    }
                    else retryScheduled = false;
                    if(mExtendedStatusListener != null) mExtendedStatusListener.onReconnecting();
                    break;
                // Re-reads the messages and jumps to the newest row.
                case MSG_UPDATE_CURSOR:
                    adapter.getCursor().requery();
                    adapter.notifyDataSetChanged();
                    list.setSelection(adapter.getCount()-1);
                    break;
                case MSG_ACTIVITY_PAUSE:
                    removeMessages(MSG_RETRY);
                    retryScheduled = false;
                    break;
                case MSG_OPERATOR_ONLINE:
                    // Operator presence is ignored in peer mode, and peer presence is ignored
                    // otherwise (517, 523).
                    if(peer != null) return;
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    if(mStatusListener != null) mStatusListener.onOperatorOnline();
                    break;
                case MSG_OPERATOR_OFFLINE:
                    if(peer != null) return;
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    if(mStatusListener != null) mStatusListener.onOperatorOffline();
                    break;
                case MSG_ANNOUNCE_URL:
                    processURL(msg.obj.toString());
                    break;
                case MSG_OPEN_URL:
                    // A failure to start a viewer for the URL, such as no handler for its scheme,
                    // is dropped without feedback.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.obj.toString()));
                        getContext().startActivity(intent);
                    }
                    catch(Exception ex) {

                    }
                    break;
                case MSG_USER_ONLINE:
                    if(peer == null) return;
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    String arr[] = (String[]) msg.obj;
                    if(mStatusListener != null) mStatusListener.onUserOnline(arr[0]);
                    break;
                case MSG_USER_OFFLINE:
                    if(peer == null) return;
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    String arr2[] = (String[]) msg.obj;
                    if(mStatusListener != null) mStatusListener.onUserOffline(arr2[0]);
                    break;
                // Any queued retry is removed first, so only one 30 s retry is pending afterwards.
                case MSG_RECONNECT_FAILED:
                    if(!exec.isShutdown()) {
                        removeMessages(MSG_RETRY);
                        sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    }
                    if(mErrorListener != null) mErrorListener.onReconnectFailed();
                    break;
                case MSG_SYNC_SCROLL:
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    break;
                case MSG_SERVICE_DISABLED:
                    send.setEnabled(false);
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    if(mStatusListener != null) mStatusListener.onDisconnected();
                    if(mErrorListener != null) mErrorListener.onDisabled();
                    break;
                case MSG_SERVICE_UNAVAILABLE:
                    send.setEnabled(false);
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    if(mStatusListener != null) mStatusListener.onDisconnected();
                    break;
                case MSG_CONNECTION_IDLE:
                    idled = true;
                    break;
                case MSG_AUTH_FAILED:
                    if(!exec.isShutdown()) {
                        sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    }
                    if(mErrorListener != null) mErrorListener.onAuthenticationFailed();
                    break;
                case MSG_USER_CONNECTION_ERROR:
                    send.setEnabled(false);
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    if(mStatusListener != null) mStatusListener.onDisconnected();
                    if(mErrorListener != null) mErrorListener.onUserConnectionError();
                    break;
                case MSG_UPLOAD_START:
                    handleUploadStart(msg.obj);
                    break;
                case MSG_DOWNLOAD_START:
                    handleDownloadStart(msg.obj);
                    break;
                case MSG_CHECK_TRANSFERS:
                    checkTransfers();
                    break;
                case MSG_BITMAP_LOADED:
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_CONNECTION_COMPLETED:
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    break;
                case MSG_OPERATOR_ACCEPTED:
                    if(mStatusListener != null) mStatusListener.onOperatorAccepted(String.valueOf(msg.obj));
                    break;
                case MSG_READY:
                    onReady();
                    break;
                case MSG_SYNC_NORMAL:
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                    break;
                // Posted by startRecording as a 5-minute cap. When the dialog is open it stops
                // there so its panes switch; otherwise the recorder is stopped directly.
                case MSG_STOP_RECORDING:
                    if(recording != -1) {
                        if(ard != null) ard.stoppedRecording();
                        else {
                            try {
                                stopRecording();
                            }
                            catch(Exception ex) {
                                // do nothing
                            }
                        }
                    }
                    break;
                // Ticks every 500 ms. With the dialog open it updates the elapsed time. Otherwise
                // it redraws the list so the playing audio row shows its position, and it stops
                // ticking once the player stops.
                case MSG_UPDATE_DISPLAY_TIME:
                    if(ard != null) {
                        ard.updateDuration();
                        sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    }
                    else {
                        adapter.notifyDataSetChanged();
                        if(player.isPlaying()) sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    }
                    break;
            }
        }
    };

    /**
     * Runs from every constructor. applySettings must come before buildLayout, which uses the hint
     * and send label. Setters such as setName and setCustomData depend on userData and customData
     * created here, so they work before start().
     */
    private void setup(AttributeSet attrs) {
        configured = false;
        stopped = false;
        idled = false;
        peer = null;
        permission = null;
        peerPermission = null;
        URLToastsEnabled = true;
        feedMode = false;
        mStatusListener = null;
        mErrorListener = null;
        mExtendedStatusListener = null;
        mURLListener = null;
        retainInstances = false;
        typeahead = false;
        userlabel = "Me";
        applySettings(attrs);
        buildLayout();
        // The layout editor only gets the widget tree. Everything below, including the
        // connection-related state, stays unset there.
        if(isInEditMode()) return;
        // Looks up the widgets built by buildLayout by their IDs. A subclass that overrides
        // buildLayout has to keep INPUT_ID, SEND_ID and android.R.id.list.
        input = (EditText)findViewById(INPUT_ID);
        if(input != null) input.addTextChangedListener(textWatcher);
        send = (Button)findViewById(SEND_ID);
        if(send != null) send.setOnClickListener(this);
        list = (ListView)findViewById(android.R.id.list);
        setupBitmapCache(getContext());
        buildDrawables();
        retryScheduled = false;
        ard = null;
        userData = new JSONObject();
        customData = new JSONObject();
        try {
            if(gcmId != null) userData.put("com.cysato.token", gcmId);
        }
        catch(JSONException jsex) {
            // do nothing
        }
        // A single worker thread, so thumbnails are decoded one at a time off the thread that
        // draws the list.
        exec = Executors.newFixedThreadPool(1);
        adapter = null;
        // -1 marks the cursor column indices as unresolved. getView looks them up on the first row
        // it draws.
        ROW_COL_CONTEXT = -1;
        ROW_COL_SUBTYPE = -1;
        ROW_COL_ATTRIB = -1;
        ROW_COL_SENDER = -1;
        ROW_COL_TO = -1;
        ROW_COL_REMOTEID = -1;
        ROW_COL_CREATED = -1;
        ROW_COL_BODY = -1;
        ROW_COL_FROM = -1;
        ROW_COL_ID = -1;
        transfers = new HashMap<String,CysatoTransferMonitor>(5);
        transferHistory = new HashMap<String,Long>(5);
        messagesReceived = false;
    }

    /**
     * Reads android:hint and android:text from the layout XML to override the input hint and send
     * label. Values that are not strings leave the defaults.
     */
    private void applySettings(AttributeSet attrs) {
        hint = "Type message";
        sendText = "Send";
        if(attrs == null) return;
        TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] {android.R.attr.hint});
        TypedValue value = new TypedValue();
        a.getValue(0, value);
        a.recycle();
        // value was copied out before recycle(), so reading it after the array is recycled is
        // fine.
        if(value.type == TypedValue.TYPE_STRING) hint = value.string.toString();
        TypedValue value2 = new TypedValue();
        a = getContext().obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        a.getValue(0, value2);
        a.recycle();
        if(value2.type == TypedValue.TYPE_STRING) sendText = value2.string.toString();
    }


    /**
     * You should call this method only if you subclass CysatoChatView. This constructs
     * the CysatoChatView GUI layout.
     */
    protected void buildLayout() {
        inputToolbar = new RelativeLayout(getContext());
        inputToolbar.setId(INPUT_BAR_ID);
        inputToolbar.setBackgroundResource(android.R.drawable.bottom_bar);
        inputToolbar.setPadding(0,0,0,0);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(ALIGN_PARENT_LEFT);
        rllp.addRule(ALIGN_PARENT_RIGHT);
        rllp.addRule(ALIGN_PARENT_BOTTOM);
        addView(inputToolbar,rllp);

        Button button = new Button(getContext());
        button.setText(sendText);
        button.setId(SEND_ID);
        // Stays disabled until MSG_CONNECT enables it.
        button.setEnabled(false);
        rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(CENTER_VERTICAL);
        rllp.addRule(ALIGN_PARENT_RIGHT);
        rllp.setMargins(5,5,5,5);
        inputToolbar.addView(button, rllp);

        EditText editbox = new EditText(getContext());
        editbox.setId(INPUT_ID);
        // Five input lines in portrait and two in landscape.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) editbox.setMaxLines(5);
        else editbox.setMaxLines(2);
        editbox.setHint(hint);
        rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(ALIGN_PARENT_TOP);
        rllp.addRule(ALIGN_PARENT_LEFT);
        rllp.setMargins(5,5,0,5);
        rllp.addRule(LEFT_OF, SEND_ID);
        inputToolbar.addView(editbox, rllp);

        ListView listView = new ListView(getContext());
        listView.setId(android.R.id.list);
        listView.setBackgroundColor(Color.WHITE);
        listView.setCacheColorHint(Color.WHITE);
        listView.setDivider(new ColorDrawable(Color.WHITE));
        listView.setDividerHeight(0);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rllp.addRule(ALIGN_PARENT_TOP);
        rllp.addRule(ALIGN_PARENT_LEFT);
        rllp.addRule(ALIGN_PARENT_RIGHT);
        rllp.addRule(ABOVE, INPUT_BAR_ID);
        // When the input bar is GONE, as in feed mode, the ABOVE rule falls back to the parent's
        // bottom and the list fills the view.
        rllp.alignWithParent = true;
        addView(listView, rllp);
    }

    /**
     * Returns the button used to send messages.
     * @return the button used to send messages.
     */
    public Button getSendButton() { return send; }

    /**
     * Returns the input field where messages are typed.
     * @return the input field where messages are typed.
     */

    public EditText getInputField() { return input; }

    /**
     * getMemoryClass() is in megabytes and sizeOf() counts bytes, so the budget is memClass / 16
     * MiB. For example, 64 gives 64 * 1048576 / 16 = 4,194,304 bytes.
     */
    void setupBitmapCache(Context context) {
        final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Use 1/16th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 16;

        bitmapCache =  new LruCache<Long,Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Long key, Bitmap bitmap) {
                // Row bytes times height is the bitmap's pixel memory. For example, 1024 * 4 bytes
                // * 256 rows = 1,048,576.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    void buildDrawables() {
        byte[] bytes = AudioIcon.bytes;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        audio_icon = new BitmapDrawable(bitmap);
    }

    void setAudioIcon(Drawable dr) { audio_icon = dr; }

    /**
     * Returns the existing path while an earlier recording has not been sent or cancelled, so
     * reopening the dialog continues with that file. Returns null when no file could be created. A
     * failed prepare() is only logged, and the path is still returned.
     */
    String initializeRecorder() {
        if(recorder == null) recorder = new MediaRecorder();
        if(recorderPath == null) {
            try {
                // Resets the recorder to its idle state before it is configured again for a new
                // file.
                recorder.reset();
                recorderPath = connection.createAudioFile(null).getAbsolutePath();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                recorder.setOutputFile(recorderPath);
                try {
                    recorder.prepare();
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            catch(Exception ex) {
                Log.v("CysatoCore", "Exception obtaining audio file ["+ex.getMessage()+"]", ex);
            }
        }
        return recorderPath;
    }

    /**
     * Runs on exec. Unreadable files are skipped. A loaded bitmap is cached under its message id,
     * and the list is redrawn via MSG_BITMAP_LOADED.
     */
    class BitmapLoader implements Runnable {

        String path;
        Long  key;

        BitmapLoader(Long k, String s) {
            key = k;
            path = s;
        }

        @Override
        public void run() {
            Bitmap bmp = BitmapFactory.decodeFile(path);
            if(bmp == null) return;
            bitmapCache.put(key, bmp);
            msgHandler.sendEmptyMessageDelayed(MSG_BITMAP_LOADED, 1);
        }
    }

    /**
     * One instance is shared by all playback. id is the message row id (0 for the dialog's own
     * recording), and position is the list position stored in the button tag. The button text is
     * reset only if that recycled button still carries the same position.
     */
    class AudioPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
        Long id;
        Integer position;
        Button button;
        AudioPlaybackCompletionListener(Long idx, Integer pos, Button b) {
            id = idx;
            button = b;
            position = pos;
        }
        @Override
        public void onCompletion(MediaPlayer mp) {
            if(position == null) return;
            if(button != null && position.equals(button.getTag())) button.setText("Play");
            id = null;
            position = null;
        }
    }

    /**
     * Before retargeting the shared listener, the previously playing row's button is set back to
     * "Play" if it still belongs to that row.
     */
    void setupPlayback(Long id, Integer pos, Button b) {
        if(playbackListener == null) {
            playbackListener = new AudioPlaybackCompletionListener(id, pos, b);
            player.setOnCompletionListener(playbackListener);
        }
        else {
            if(playbackListener.button != null && playbackListener.position != null && playbackListener.position.equals(playbackListener.button.getTag())) {
                playbackListener.button.setText("Play");
            }
            playbackListener.button = b;
            playbackListener.id = id;
            playbackListener.position = pos;
        }
        b.setText("Stop");
    }

    /**
     * Resets the player first, because setDataSource is only accepted by an idle MediaPlayer. With
     * start false the file is only prepared, so its duration can be read.
     */
    void playFile(String path, boolean start) throws Exception {
        player.reset();
        player.setDataSource(path);
        player.prepare();
        if(start) player.start();
    }

    /**
     * recording is set back to -1 only after stop() returns. The 5-minute cap and the display
     * ticks are cancelled.
     */
    boolean stopRecording() throws Exception {
        recorder.stop();
        recording = -1;
        msgHandler.removeMessages(MSG_STOP_RECORDING);
        msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
        return true;
    }

    /**
     * recording holds the start time in milliseconds, which updateDuration uses. It also queues
     * the 300,000 ms (5-minute) stop and the first 500 ms display tick.
     */
    void startRecording() throws Exception {
        recorder.start();   // Recording is now started
        recording = System.currentTimeMillis();
        msgHandler.sendEmptyMessageDelayed(MSG_STOP_RECORDING,300000L);
        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
        return;
    }

    /**
     * Stops any recording, either through the dialog so it can switch panes, or directly. Stopping
     * playback also detaches the shared listener, so no row keeps showing "Stop".
     */
    void handleStop() {
        if(recording != -1) {
            recording = -1;
            if(ard != null) ard.stoppedRecording();
            else {
                if(recorder != null) {
                    try {
                        recorder.stop();
                    } catch (Exception ex) {
                        // do nothing
                    }
                }
            }
        }
        if(player != null && player.isPlaying()) {
            player.stop();
            if(playbackListener != null) {
                playbackListener.button = null;
                playbackListener.id = null;
                playbackListener.position = null;
            }
            if(ard != null) ard.stoppedPlaying();
        }
    }

    /**
     * Formats as [hh:]mm:ss[.mmm], with hours only when nonzero and a leading '-' for negatives.
     * For example, 3,723,456 ms becomes "01:02:03.456", and 65,000 ms becomes "01:05".
     */
    private static String formatMillis(long ms, boolean includeMillis) {
        StringBuilder sb = new StringBuilder(12);
        if(ms < 0) {
            sb.append('-');
            ms = Math.abs(ms);
        }
        long hr = ms / 3600000;
        if(hr > 0) {
            // Pads the hours to two digits without cutting longer values: 5 gives "05", 12 gives
            // "12", and 123 gives "123".
            String s = "0" + hr;
            if(s.length() > 2) s = s.substring(1);
            sb.append(s).append(":");
        }
        String s = "0"+((ms%3600000)/60000);
        sb.append(s.substring(s.length()-2));
        sb.append(":");
        s = "0"+((ms%60000)/1000);
        sb.append(s.substring(s.length()-2));
        if(includeMillis) {
            sb.append(".");
            s = "00"+(ms%1000);
            sb.append(s.substring(s.length()-3));
        }
        return sb.toString();
    }

    /**
     * Two panes in a ViewSwitcher: record (first) and review/send (second). The IDs 1–3 only need
     * to be unique inside each pane's RelativeLayout. The dialog cannot be cancelled with back, so
     * it closes only through its buttons, which handle the file.
     */
    class AudioRecorderDialog extends Dialog implements View.OnClickListener {

        private Button record;
        private Button recordCancel;
        private Button play;
        private Button send;

        private TextView recordElapsedTime;
        private TextView playElapsedTime;

        private Button sendCancel;

        private ViewSwitcher core;
        private RelativeLayout playView;
        private RelativeLayout recordView;
        private String path;

        public AudioRecorderDialog(Context ctx) {
            super(ctx);
            path = initializeRecorder();
            setCancelable(false);
            // If no file can be created, the dialog dismisses itself in the constructor and
            // buildView never runs, so its buttons stay null.
            if(path == null) {
                Toast.makeText(getContext(), "The audio message file could not be created: please check that your SD card is plugged in and is not mounted on a computer and try again later.", Toast.LENGTH_SHORT).show();
                dismiss();
            }
            else buildView();
        }

        void buildView() {
            // Registering as ard makes the handler send the 5-minute stop and the display ticks to
            // this dialog.
            ard = this;
            core = new ViewSwitcher(getContext());
            recordView = new RelativeLayout(getContext());
            core.addView(recordView);

            playView = new RelativeLayout(getContext());
            core.addView(playView);

            record = new Button(getContext());
            record.setText("Record");
            record.setId(1);
            LayoutParams rllp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rllp.addRule(ALIGN_PARENT_TOP);
            rllp.addRule(ALIGN_PARENT_LEFT);
            rllp.setMargins(5,0,0,0);
            recordView.addView(record, rllp);
            record.setOnClickListener(this);

            recordCancel = new Button(getContext());
            recordCancel.setText("Cancel");
            recordCancel.setId(2);
            rllp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rllp.addRule(ALIGN_PARENT_TOP);
            rllp.addRule(ALIGN_PARENT_RIGHT);
            rllp.setMargins(0,0,5,0);
            recordView.addView(recordCancel, rllp);
            recordCancel.setOnClickListener(this);

            recordElapsedTime = new TextView(getContext());
            recordElapsedTime.setTextColor(text_color);
            recordElapsedTime.setText("00:00");
            rllp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rllp.addRule(CENTER_VERTICAL);
            rllp.addRule(RIGHT_OF, 1);
            rllp.addRule(LEFT_OF, 2);
            rllp.setMargins(5,0,5,0);
            recordView.addView(recordElapsedTime, rllp);

            play = new Button(getContext());
            play.setText("Play");
            play.setId(1);
            play.setTag(-1);
            rllp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rllp.addRule(ALIGN_PARENT_TOP);
            rllp.addRule(ALIGN_PARENT_LEFT);
            rllp.setMargins(5,0,0,0);
            playView.addView(play, rllp);
            play.setOnClickListener(this);

            sendCancel = new Button(getContext());
            sendCancel.setText("Cancel");
            sendCancel.setId(2);
            rllp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rllp.addRule(ALIGN_PARENT_TOP);
            rllp.addRule(ALIGN_PARENT_RIGHT);
            rllp.setMargins(0,0,5,0);
            playView.addView(sendCancel, rllp);
            sendCancel.setOnClickListener(this);

            send = new Button(getContext());
            send.setText("Send");
            send.setId(3);
            rllp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rllp.addRule(ALIGN_PARENT_TOP);
            rllp.addRule(LEFT_OF, 2);
            rllp.setMargins(0,0,5,0);
            playView.addView(send, rllp);
            send.setOnClickListener(this);

            playElapsedTime = new TextView(getContext());
            playElapsedTime.setText("00:00");
            playElapsedTime.setTextColor(text_color);
            rllp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rllp.addRule(CENTER_VERTICAL);
            rllp.addRule(RIGHT_OF, 1);
            rllp.addRule(LEFT_OF, 3);
            rllp.setMargins(5,0,5,0);
            playView.addView(playElapsedTime, rllp);

            core.setBackgroundColor(Color.WHITE);
            core.setPadding(0,5,0,0);

            setContentView(core);
            setTitle("Record Message:");

            // When reopened after a non-empty recording, it starts on the review pane. Playback of
            // this recording (id 0) is rebound to the new Play button, and any other audio playing
            // in the list is stopped.
            if(recording == -1) {
                File f = new File(path);
                if(f.exists() && f.length() > 0) core.showNext();
                if(player != null) {
                    if(player.isPlaying()) {
                        if(playbackListener != null && playbackListener.id != null && playbackListener.id == 0) {
                            setupPlayback(0L, -1, play);
                            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                        }
                        else {
                            player.stop();
                            if(playbackListener != null) {
                                playbackListener.button = null;
                                playbackListener.id = null;
                                playbackListener.position = null;
                            }
                        }
                    }
                }
            }
            else record.setText("Stop");
        }

        /**
         * ard is cleared first, so later handler messages no longer reach the dismissed dialog.
         * Playback is stopped only if it is this dialog's recording.
         */
        void close() {
            ard = null;
            dismiss();
            if(recording != -1) {
                try {
                    stopRecording();
                }
                catch(Exception ex) {
                    Log.v("CysatoCore", "Exception stopping recording ["+ex.getMessage()+"]", ex);
                }
            }
            else {
                if(player != null) {
                    if(player.isPlaying()) {
                        if(playbackListener != null && playbackListener.id != null && playbackListener.id == 0) {
                            player.stop();
                        }
                    }
                }
            }
        }

        @Override
        public void onClick(View view) {
            if(view == record) {
                if(recording != -1) {
                    try {
                        // After stopping, the review pane is shown and the file is prepared
                        // without playing, so the total duration can be displayed.
                        if(stopRecording()) {
                            core.showNext();
                            playFile(recorderPath, false);
                            updateDuration();
                        }
                    } catch(Exception ex) {
                        Log.v("CysatoCore", "Exception stopping recording ["+ex.getMessage()+"]", ex);
                    }
                }
                else {
                    try {
                        startRecording();
                        record.setText("Stop");
                    } catch(Exception ex) {
                        Log.v("CysatoCore", "Exception starting recording ["+ex.getMessage()+"]", ex);
                    }
                }
            }
            else if(view == recordCancel) {
                // close() stops the recorder before the file is deleted. Clearing recorderPath
                // makes the next dialog create a new file.
                if(recorderPath == null) return;
                close();
                File f = new File(recorderPath);
                if(f.exists()) f.delete();
                recorderPath = null;
            }
            else if(view == sendCancel) {
                if(recorderPath == null) return;
                close();
                File f = new File(recorderPath);
                if(f.exists()) f.delete();
                recorderPath = null;
            }
            else if(view == play) {
                if(recorderPath == null) return;
                if(player.isPlaying()) {
                    msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
                    player.stop();
                    play.setText("Play");
                }
                else {
                    try {
                        playFile(recorderPath, true);
                        setupPlayback(0L, -1, (Button)view);
                        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    }
                    catch(Exception ex) {
                        Toast.makeText(getContext(), "The recorded audio message could not be played. Please try again later.", Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                }
            }
            else if(view == send) {
                // The file is handed to the connection and not deleted. Clearing the path makes
                // the next recording use a new file.
                if(recorderPath == null) return;
                close();
                File f = new File(recorderPath);
                connection.queueAudioMessage(Uri.fromFile(f), f);
                recorderPath = null;
            }
        }

        /**
         * Called when the 5-minute cap fires or from handleStop. The record button goes back to
         * "Record" even if stopping failed.
         */
        void stoppedRecording() {
            try {
                if(stopRecording()) {
                    core.showNext();
                }
            } catch(Exception ex) {
                Log.v("CysatoCore", "Exception stopping recording ["+ex.getMessage()+"]", ex);
            }
            record.setText("Record");
        }
        void stoppedPlaying() { play.setText("Play"); }

        /**
         * While recording it shows the time since start; otherwise it shows position/duration,
         * such as "00:03/00:10".
         */
        void updateDuration() {
            if(recording != -1) {
                recordElapsedTime.setText(formatMillis(System.currentTimeMillis() - recording, false));
            }
            else {
                playElapsedTime.setText(formatMillis(player.getCurrentPosition(), false)+"/"+formatMillis(player.getDuration(), false));
            }
        }
    }

    /**
     * Obtain a dialog ready for audio recording and playback. This is usually posted from
     * an activity or fragment.
     * @return an AudioRecorderDialog instance.
     */
    public AudioRecorderDialog getAudioRecordingDialog() { return new AudioRecorderDialog(getContext()); }

    /**
     * Defines a helper interface used to intercept URL opening.
     * Use it with CysatoChatView.setURLListener(CysatoChatView.URLListener) to control
     * the way that URLs seen by this application are opened.
     */
    public static interface URLListener {
        /**
         * This method is called when a URL is announced in the chat.
         * @param url the URL as scanned from the chat.
         * @return true if you have taken responsibility for handling the URL, false otherwise.
         */
        abstract boolean onURL(String url);
    }

    private URLListener mURLListener;
    /**
     * Sets the callback for the URL opening helper.
     * @param listener the callback in question
     */
    public void setURLListener(final URLListener listener) { mURLListener = listener; }

    /**
     * Defines a helper interface used to track and process connections with
     * Cysato servers. Use it with CysatoChatView.setStatusListener(CysatoChatView.StatusListener)
     * to control the way that the activity responds to these events.
     */
    public static interface StatusListener {
        /**
         * Called when the framework connects to Cysato.
         */
        abstract void onConnected();
        /**
         * Called when the framework is aware of operators coming online.
         */
        abstract void onOperatorOnline();
        /**
         * Called when the framework is aware of operators dropping offline.
         */
        abstract void onOperatorOffline();
        /**
         * Called when the framework disconnects from Cysato.
         */
        abstract void onDisconnected();
        /**
         * Called when the framework is accepted by an operator.
         * @param deviceID the Cysato user identifier for the operator
         */
        abstract void onOperatorAccepted(String deviceID);
        /**
         * Called when a peer user comes online.
         * @param peerName the Cysato user identifier for the user
         */
        abstract void onUserOnline(String peerName);
        /**
         * Called when a peer user goes offline.
         * @param peerName the Cysato user identifier for the user
         */
        abstract void onUserOffline(String peerName);
        /**
         * Called when a new message is received from a peer or an operator.
         * @param msg the new message
         */
        abstract void onMessageReceived(ChatMessage msg);
        /**
         * Called when CysatoChatView sends a message
         * @param msg the new message
         */
        abstract void onMessageSent(ChatMessage msg);
    }

    /**
     * Defines a helper interface used to track potential connection issues.
     * Use it with CysatoChatView.setErrorListener(CysatoChatView.ErrorListener)
     * to control the way that the activity responds to connection exceptions.
     */
    public static interface ErrorListener {
        /**
         * Called when a reconnection attempt fails.
         */
        abstract void onReconnectFailed();
        /**
         * Called when the Cysato connection is disabled.
         */
        abstract void onDisabled();
        /**
         * Called when a user connection fails.
         */
        abstract void onUserConnectionError();
        /**
         * Called when authentication fails.
         */
        abstract void onAuthenticationFailed();
    }

    /**
     * Defines a helper interface used to track potential connection issues.
     * Use it with CysatoChatView.setExtendedStatusListener(CysatoChatView.ExtendedStatusListener)
     * to track attempts to reconnect CysatoChatView.
     */
    public static interface ExtendedStatusListener {
        /**
         * Called when framework tries to reconnect to Cysato.
         */
        abstract void onReconnecting();
    }

    private StatusListener mStatusListener;

    /**
     * Sets the callback for the connection listener.
     * @param listener the callback in question
     */
    public void setStatusListener(final StatusListener listener) { mStatusListener = listener; }


    private ErrorListener mErrorListener;

    /**
     * Sets the callback for the connection exception listener.
     * @param listener the callback in question
     */
    public void setErrorListener(final ErrorListener listener) { mErrorListener = listener; }

    private ExtendedStatusListener mExtendedStatusListener;

    /**
     * Sets the callback for the connection retry listener.
     * @param listener the callback in question
     */
    public void setExtendedStatusListener(final ExtendedStatusListener listener) { mExtendedStatusListener = listener; }

    /**
     * Sets the application ID as given in the Cysato portal.
     * @param id the application ID.
     * @return true if the application ID is not empty, false otherwise.
     */
    public boolean setAppId(String id) {
        // Blank ids are rejected and the previous value is kept. Accepted values are stored as
        // given, without trimming; the same applies to permission, peer and peerPermission.
        if(id == null || "".equals(id.trim())) return false;
        appId = id;
        return true;
    }

    /**
     * Sets the group ID. If the application is set up for multiple groups through
     * the Cysato portal, then the user will be connected to the group at hand.
     * @param id the group ID.
     */

    public void setGroup(String id) {
        groupId = id;
    }

    /**
     * Sets the user permission token to be used by this application. The permission token should be seen
     * as sensitive information so should only come from your application servers.
     * @param perm the permission token
     * @return true if the permission token is not empty, false otherwise.
     */
    public boolean setPermission(String perm) {
        if(perm == null || "".equals(perm.trim())) return false;
        permission = perm;
        return true;
    }

    /**
     * Sets the peer ID to connect to for this user. This peer ID is used
     * to connect to another application user instead of the Cysato support agents.
     * @param id the identifier for the peer to connect to.
     * @return true if the peer ID is not empty, false otherwise.
     */
    public boolean setPeer(String id) {
        if(id == null || "".equals(id.trim())) return false;
        peer = id;
        return true;
    }

    /**
     * Sets the user access permission to connect to a peer. The peer permission should
     * be seen as sensitive information so should only come from your application servers.
     * @param id the token to connect to a peer
     * @return true if the peer token is not empty, false otherwise.
     */
    public boolean setPeerPermission(String id) {
        if(id == null || "".equals(id.trim())) return false;
        peerPermission = id;
        return true;
    }

    /**
     * Sets the user name for this user. You can call setName after calling setPeer().
     * @param name the user name for this user
     * @return true if name is valid, false otherwise.
     */
    public boolean setName(String name) {
        // The trimmed name is stored for the next connection. While connected, it is also sent
        // right away as an update.
        if(name == null || "".equals(name.trim())) return false;
        try {
            userData.put("com.cysato.name", name.trim());
            if(connection != null && connection.connected()) connection.sendUpdate("com.cysato.name", name);
            return true;
        }
        catch(JSONException jsex) {
            return false;
        }
    }

    /**
     * Sets the current context for this user. This value is a user-given string that allows your
     * application to tie Cysato support requests to specific events. For example:
     * <UL><LI>In a game, context can be "Level 7 of the Mystical Ruins"</LI>
     * <LI>In an eCommerce application, context can be "Shopping cart with 2 items"</LI>
     * <LI>For a music application, context can be "Playing Question: Does Cysato allow me to chat with them?"</LI>
     * </UL>
     * @param value a String representing the user's context.
     * @return true if the context was modified, false otherwise.
     */
    public boolean setContext(String value) {
        if(value == null) return false;
        try {
            userData.put("com.cysato.context", value.trim());
            if(connection != null && connection.connected()) connection.sendUpdate("com.cysato.context", value);
            return true;
        }
        catch(JSONException jsex) {
            return false;
        }
    }

    /**
     * Sets the user identifier for this user. It is recommended that this user identifier be
     * something that can map to your internal user representation so that user specific
     * data can be tracked. You can call setUser after calling setPeer().
     * @param value the unique identifier for this user
     * @return true if identifier is valid, false otherwise.
     */
    public boolean setUser(String value) {
        // Unlike the other user setters, this one is not pushed to a live connection; it takes
        // effect on the next connection.
        if(value == null || "".equals(value.trim())) return false;
        try {
            userData.put("com.cysato.deviceid", value.trim());
            return true;
        }
        catch(JSONException jsex) {
            return false;
        }
    }


    /**
     * Allows you to set application data with a key and a value. Keys starting with
     * "com.cysato" that are already set cannot be overwritten. You can call setUserData after calling setPeer().
     * @param key the key corresponding to this data value.
     * @param value the value.
     * @return true if valid, false if the key or value is empty or the key is system reserved.
     */
    public boolean setUserData(String key, String value) {
        if(key == null || "".equals(key.trim())) return false;
        if(value == null || "".equals(value.trim())) return false;
        // Reserved "com.cysato" keys can be set here only while absent, so values stored by
        // setName, setEmail and the others are not replaced.
        if(key.startsWith("com.cysato")) if(userData.has(key)) return false;
        try {
            userData.put(key.trim(), value.trim());
            return true;
        }
        catch(JSONException jsex) {
            return false;
        }
    }

    /**
     * Allows you to set application custom JSON data with a key and a String value.
     * @param key the key corresponding to this data value.
     * @param value the String value.
     * @return true if valid, false otherwise.
     */
    public boolean setCustomData(String key, String value) {
        if(key == null || "".equals(key.trim())) return false;
        if(value == null || "".equals(value.trim())) return false;
        try {
            customData.put(key,value);
            return true;
        }
        catch(JSONException jsex) {
            return false;
        }
    }

    /**
     * Allows you to set application custom JSON data with a key and a integer value.
     * @param key the key corresponding to this data value.
     * @param value the integer value.
     * @return true if valid, false otherwise.
     */
    public boolean setCustomData(String key, int value) {
        if(key == null || "".equals(key.trim())) return false;
        try {
            customData.put(key,value);
            return true;
        }
        catch(JSONException jsex) {
            return false;
        }
    }

    /**
     * Allows you to set application custom JSON data with a key and a long value.
     * @param key the key corresponding to this data value.
     * @param value the long value.
     * @return true if valid, false otherwise.
     */
    public boolean setCustomData(String key, long value) {
        if(key == null || "".equals(key.trim())) return false;
        try {
            customData.put(key,value);
            return true;
        }
        catch(JSONException jsex) {
            return false;
        }
    }

    /**
     * Allows you to set application custom JSON data with a key and a boolean value.
     * @param key the key corresponding to this data value.
     * @param value the Boolean true or false value.
     * @return true if valid, false otherwise.
     */
    public boolean setCustomData(String key, boolean value) {
        if(key == null || "".equals(key.trim())) return false;
        try {
            customData.put(key,value);
            return true;
        }
        catch(JSONException jsex) {
            return false;
        }
    }

    /**
     * Allows you to set application custom JSON data with a key and a double value.
     * @param key the key corresponding to this data value.
     * @param value the double value.
     * @return true if valid, false otherwise.
     */
    public boolean setCustomData(String key, double value) {
        if(key == null || "".equals(key.trim())) return false;
        try {
            customData.put(key,value);
            return true;
        }
        catch(JSONException jsex) {
            return false;
        }
    }

    /**
     * Allows you to clear previously set custom JSON data.
     * @param key the key corresponding to this data value.
     * @return true if the key exists and is cleared, false otherwise.
     */
    public boolean clearCustomData(String key) {
        // Returns false when the key was never set.
        if(customData.has(key)) {
            customData.remove(key);
            return true;
        }
        else return false;
    }


    /**
     * Sets the user location for this user. You can call setLocation after calling setPeer().
     * @param loc the location of this user
     * @return true if the location is valid, false otherwise.
     */
    public boolean setLocation(String loc) {
        if(loc == null || "".equals(loc.trim())) return false;
        try {
            userData.put("com.cysato.location", loc.trim());
            if(connection != null && connection.connected()) connection.sendUpdate("com.cysato.location", loc.trim());
            return true;
        }
        catch(JSONException jsex) {
            return false;
        }
    }

    /**
     * Sets the email address for this user. You can call setEmail after calling setPeer().
     * @param email the email address for this user
     * @return true if the email is valid, false otherwise.
     */
    public boolean setEmail(String email) {
        if(email == null) return false;
        String trimMail = email.trim();
        if("".equals(trimMail)) return false;
        if(!EMAIL_ADDRESS.matcher(trimMail).matches()) return false;
        try {
            userData.put("com.cysato.email", trimMail);
            if(connection != null && connection.connected()) connection.sendUpdate("com.cysato.email", trimMail);
            return true;
        }
        catch(JSONException jsex) {
            return false;
        }
    }


    /**
     * Sets the phone number for this user. You can call setPhone after calling setPeer().
     * @param phone the phone number for this user
     * @return true if the phone number is valid, false otherwise.
     */
    public boolean setPhone(String phone) {
        if(phone == null) return false;
        String trimPhone = phone.trim();
        if("".equals(trimPhone)) return false;
        try {
            userData.put("com.cysato.phone", trimPhone);
            if(connection != null && connection.connected()) connection.sendUpdate("com.cysato.phone", trimPhone);
            return true;
        }
        catch(JSONException jsex) {
            return false;
        }
    }

    /**
     * Sets the geolocation for this user. You can call setGeolocation after calling setPeer().
     * @param loc the geolocation for this user
     * @return true if the geolocation is valid, false otherwise.
     */
    public boolean setGeolocation(Location loc) {
        if(loc == null) return false;
        try {
            userData.put("com.cysato.latitude", loc.getLatitude());
            userData.put("com.cysato.longitude", loc.getLongitude());
            if(connection != null && connection.connected()) {
                connection.sendUpdate("com.cysato.latitude", loc.getLatitude());
                connection.sendUpdate("com.cysato.longitude", loc.getLongitude());
            }
            return true;
        }
        catch(JSONException jsex) {
            return false;
        }
    }

    /**
     * Sets a new push token for this user.
     * @param token the push notification token
     * @return true if the push token is valid, false otherwise.
     */
    public boolean setPushToken(String token) {
        if(token == null || "".equals(token.trim())) return false;
        try {
            userData.put("com.cysato.token", token.trim());
            // gcmId is static, so this also stops init() of every other CysatoChatView from
            // applying it.
            gcmId = null;   // otherwise init() would overwrite this token with gcmId
            return true;
        }
        catch(JSONException jsex) {
            return false;
        }
    }

    /**
     * Flushes the push token associated with this service. This makes the next connection from this handset
     * not notifiable until a new token is set via setPushToken().
     * @return true if the flush was recorded, false otherwise.
     */
    public boolean flushPushToken() {
        try {
            // The marker string replaces any token, so the next connection carries no usable push
            // token.
            userData.put("com.cysato.token", "<flush>");
            return true;
        }
        catch(JSONException jsex) {
            return false;
        }
    }

    /**
     * Handles a click on the send button.
     * @param v the clicked view.
     */
    @Override
    public void onClick(View v) {
        // Blank input is ignored. The cursor refresh shows the outgoing message without waiting
        // for a callback.
        if(v == send) {
            final String s = input.getText().toString().trim();
            if(s.length() > 0) {
                connection.sendTextMessage(s);
                msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
                input.setText("");
            }
        }
    }

    /**
     * Enables or disables the toast shown when a URL from the chat is about to be opened.
     * By default, URL toasts are enabled.
     * @param onoff true to enable, false to disable.
     */
    public void setURLToastsEnabled(boolean onoff) { URLToastsEnabled = onoff; }

    /**
     * Are URL toasts enabled?
     * @return true if URL toasts are enabled, false otherwise.
     */
    public boolean areURLToastsEnabled() { return URLToastsEnabled; }

    /**
     * getContext() must be an Activity, or the cast throws. The adapter is given no layout or
     * column mapping because getView builds and fills every row itself.
     */
    private void fillData() {
        Cursor messagesCursor = null;
        if(peer == null) messagesCursor = connection.loadSupportMessages();
        else messagesCursor = connection.loadPeerMessages(peer);
        ((Activity)getContext()).startManagingCursor(messagesCursor);

        String[] from = new String[0];
        int[] to = new int[0];
        adapter = new MessagesAdapter(getContext(), 0, messagesCursor, from, to);
        list.setAdapter(adapter);
        list.setSelection(adapter.getCount() - 1);
    }

    /**
     * A button's action is chosen by its current label. Its tag holds the row position.
     */
    class MessagesAdapter extends android.widget.SimpleCursorAdapter implements OnClickListener {
        Context context;
        long lastTime;

        MessagesAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
            super(ctx, layout, c, from, to);
            context = ctx;
        }

        @Override
        public void onClick(View v) {
            Integer loc = (Integer) v.getTag();
            if(loc == null) return;
            if(Button.class.isInstance(v)) {
                Button b = (Button) v;
                if("Download".equals(b.getText())) {
                    Cursor curs = getCursor();
                    curs.moveToPosition(loc);
                    downloadFile(curs.getLong(ROW_COL_ID));
                }
                else if("View".equals(b.getText())) {
                    Cursor curs = getCursor();
                    curs.moveToPosition(loc);
                    String attrib = curs.getString(ROW_COL_ATTRIB);
                    displayImage(attrib);
                }
                else if("Play".equals(b.getText())) {
                    Cursor curs = getCursor();
                    curs.moveToPosition(loc);
                    String attrib = curs.getString(ROW_COL_ATTRIB);
                    if(playAudio(attrib)) {
                        setupPlayback(curs.getLong(ROW_COL_ID), loc, b);
                        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    }
                }
                else if("Stop".equals(b.getText())) {
                    if(player.isPlaying()) player.stop();
                    b.setText("Play");
                    playbackListener.button = null;
                    playbackListener.id = null;
                    playbackListener.position = null;
                }
                else if("Unavailable".equals(b.getText())) {
                    Cursor curs = getCursor();
                    // The subtype chooses which "no longer available" toast is shown.
                    unavailable(curs.getString(ROW_COL_SUBTYPE));
                }
            }
        }
        /**
         * Moving the cursor to neighbouring rows below changes its position, so this row's fields
         * are read into locals first. willRenderMessage() lets a subclass take over every row.
         */
        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            View ret = convertView;
            if(ret == null) ret = buildMessageLayout();
            Cursor curs = getCursor();
            curs.moveToPosition(position);

            if(willRenderMessage()) {
                renderMessage(ret, DbAdapter.loadMessage(curs));
                return ret;
            }

            if(ROW_COL_FROM == -1) {
                ROW_COL_ID = curs.getColumnIndex("_id");
                ROW_COL_TYPE = curs.getColumnIndex("_type");
                ROW_COL_SUBTYPE = curs.getColumnIndex("_subtype");
                ROW_COL_FROM = curs.getColumnIndex("_from");
                ROW_COL_BODY = curs.getColumnIndex("_body");
                ROW_COL_CREATED = curs.getColumnIndex("_created");
                ROW_COL_REMOTEID = curs.getColumnIndex("_rid");
                ROW_COL_SENDER = curs.getColumnIndex("_sender");
                ROW_COL_TO = curs.getColumnIndex("_to");
                ROW_COL_ATTRIB = curs.getColumnIndex("_attributes");
                ROW_COL_CONTEXT = curs.getColumnIndex("_context");
            }
            Long id = curs.getLong(ROW_COL_ID);
            String from = curs.getString(ROW_COL_FROM);
            String body = curs.getString(ROW_COL_BODY);
            String rid = curs.getString(ROW_COL_REMOTEID);
            String sender = curs.getString(ROW_COL_SENDER);
            String contextTxt = curs.getString(ROW_COL_CONTEXT);
            long created = curs.getLong(ROW_COL_CREATED);
            String subtype = curs.getString(ROW_COL_SUBTYPE);
            // Every row after the first gets 5 px of top padding.
            if(position > 0) ret.setPadding(ret.getPaddingLeft(), 5, ret.getPaddingRight(), ret.getPaddingBottom());

            TextView content = (TextView) ret.findViewById(CONTENT_ID);
            TextView timestamp = (TextView) ret.findViewById(TIMESTAMP_ID);
            ImageView thumb = (ImageView) ret.findViewById(THUMB_ID);
            ProgressBar progress = (ProgressBar) ret.findViewById(PROGRESS_ID);
            TextView thumb_timestamp = (TextView) ret.findViewById(THUMB_TIMESTAMP_ID);
            Button go = (Button) ret.findViewById(GO_ID);
            TextView detail = (TextView) ret.findViewById(DETAIL_ID);

            if("text".equals(subtype) || "url".equals(subtype)) {
                thumb.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                thumb_timestamp.setVisibility(View.GONE);
                go.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                timestamp.setVisibility(View.VISIBLE);
                detail.setVisibility(View.GONE);
                String after = null;
                String before = null;
                long btime = -1;
                boolean cont = false;
                // after is the next row's sender and before is the previous row's. They decide
                // whether to repeat the name and timestamp.
                if(1 + position < getCursor().getCount()) {
                    curs.moveToPosition(position+1);
                    after = curs.getString(ROW_COL_SENDER);
                }
                if(position > 0) {
                    curs.moveToPosition(position-1);
                    before = curs.getString(ROW_COL_SENDER);
                    btime = curs.getLong(ROW_COL_CREATED);
                }
                // A remote id of "_" marks a message sent from this device, which is labelled with
                // userlabel and shown in the local colour.
                boolean sys = "_".equals(rid);
                // cont is true when the same sender wrote the previous row, so the name prefix is
                // left out.
                if(sender != null) cont = sender.equals(before);
                String final_text = null;
                if("text".equals(subtype)) {
                    if(cont) {
                        // The body is HTML-escaped before tags are added, so message text cannot
                        // inject markup into Html.fromHtml. Newlines become <br />.
                        final_text = TextUtils.htmlEncode(body).replaceAll("\n", "<br />");
                        ((LayoutParams)content.getLayoutParams()).setMargins(0,0,0,0);
                    }
                    else if(sys) final_text = "<b>"+ TextUtils.htmlEncode(String.valueOf(userlabel)) +": </b>" + TextUtils.htmlEncode(body).replaceAll("\n", "<br />");
                    else final_text = "<b>" + TextUtils.htmlEncode(String.valueOf(from)) + ": </b>"+ TextUtils.htmlEncode(body).replaceAll("\n", "<br />");
                }
                else if("url".equals(subtype)) {
                    if(!cont) {
                        final_text = "<i>[" + TextUtils.htmlEncode(String.valueOf(from)) + "] Opening "+ TextUtils.htmlEncode(String.valueOf(body))+"</i>";
                        ((LayoutParams)content.getLayoutParams()).setMargins(0,0,0,0);
                    }
                    else final_text = "<i>Opening "+ TextUtils.htmlEncode(String.valueOf(body))+"</i>";
                }
                if(final_text != null) {
                    content.setText(Html.fromHtml(final_text));
                    Linkify.addLinks(content, Linkify.ALL);
                }
                if(sys) ret.setBackgroundColor(local_color);
                else ret.setBackgroundColor(remote_color);
                // Only the last row in a run by one sender can carry a timestamp. It is shown for
                // the first row, for messages older than 18 hours, or after a gap of more than 15
                // minutes from the previous row. For example, 10:00 then 10:20 shows a timestamp,
                // and 10:00 then 10:10 does not.
                if(sender != null && sender.equals(after)) timestamp.setVisibility(View.GONE);
                else {
                    if(position == 0 || System.currentTimeMillis() - created > ALWAYS_SHOW_TIME_INTERVAL) {
                        timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                        timestamp.setVisibility(View.VISIBLE);
                    }
                    else {
                        if(created - btime > MAX_CONVERSATION_TIME_INTERVAL) {
                            timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                            timestamp.setVisibility(View.VISIBLE);
                        }
                        else {
                            timestamp.setVisibility(View.GONE);
                        }
                    }
                }
            }
            else if("image".equals(subtype)) {
                String after = null;
                String before = null;
                long btime = -1;
                String attrib = curs.getString(ROW_COL_ATTRIB);
                content.setVisibility(View.GONE);
                timestamp.setVisibility(View.GONE);
                thumb.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                thumb_timestamp.setVisibility(View.VISIBLE);
                go.setVisibility(View.VISIBLE);
                detail.setVisibility(View.GONE);
                if(1 + position < getCursor().getCount()) {
                    curs.moveToPosition(position+1);
                    after = curs.getString(ROW_COL_SENDER);
                }
                if(position > 0) {
                    curs.moveToPosition(position-1);
                    before = curs.getString(ROW_COL_SENDER);
                    btime = curs.getLong(ROW_COL_CREATED);
                }
                // Media rows count as local when there is no sender or the sender is this device's
                // id.
                boolean sys = sender == null || (connection != null && connection.getDeviceID().equals(sender));
                boolean cont = false;
                if(sender != null) cont = sender.equals(before);
                if(sys) ret.setBackgroundColor(local_color);
                else ret.setBackgroundColor(remote_color);
                JSONObject params = null;
                // The thumbnail's tag is {message id, bitmap}. A bitmap is recycled only once it
                // has left the cache, because cached bitmaps can be shown again by other rows.
                Object[] loaded = (Object[]) thumb.getTag();
                if(attrib == null && id != null) {
                    if(loaded != null && !bitmapCache.containsKey((Long) loaded[0])) {
                        Bitmap bmp = (Bitmap)loaded[1];
                        bmp.recycle();
                    }
                    Drawable d = thumb.getDrawable();
                    if(d != null) d.setCallback(null);
                    thumb.setImageDrawable(null);
                    thumb.setTag(null);
                }
                else if(loaded == null || !((Long) loaded[0]).equals(id)) {
                    if(loaded != null && !bitmapCache.containsKey((Long) loaded[0])) {
                        Bitmap bmp = (Bitmap)loaded[1];
                        bmp.recycle();
                    }
                    Drawable d = thumb.getDrawable();
                    if(d != null) d.setCallback(null);
                    thumb.setImageDrawable(null);
                    thumb.setTag(null);
                    if(bitmapCache.containsKey(id)) {
                        Bitmap b = bitmapCache.get(id);
                        thumb.setImageBitmap(b);
                        thumb.setTag(new Object[]{id,b});
                    }
                    else {
                        try {
                            params = (JSONObject) new JSONTokener(attrib).nextValue();
                            if (params.has("thumbfile")) {
                                String fp = params.getString("thumbfile");
                                File f = new File(fp);
                                // An existing file is used if it is local or its size equals the
                                // announced thumbsize. A partial file leads to a new download
                                // request, unless the item is marked unavailable.
                                if (f.exists() && (sys || f.length() == params.getLong("thumbsize"))) {
                                    exec.execute(new BitmapLoader(id, fp));
                                } else {
                                    if(!sys && !params.has("unavailable")) downloadThumb(id);
                                }
                            }
                            else if(!sys && !params.has("unavailable")) downloadThumb(id);
                        } catch (Exception ex) {
                            Log.v("CysatoCore", "Exception displaying bitmap ["+ex.getMessage()+"]", ex);
                        }
                    }
                }
                if(params != null && params.has("unavailable")) {
                    if(transfers.containsKey(rid)) {
                        transfers.remove(rid);
                        transferHistory.remove(rid);
                    }
                    progress.setVisibility(View.GONE);
                    go.setTag(position);
                    go.setText("Unavailable");
                    go.setOnClickListener(this);
                }
                else if("pending".equals(contextTxt)) {
                    if(transfers.containsKey(rid)) {
                        CysatoTransferMonitor monitor = transfers.get(rid);
                        long total = monitor.getTotalSize();
                        long now = monitor.getTransferredSize();
                        if(total == now) {
                            transfers.remove(rid);
                            transferHistory.remove(rid);
                            progress.setVisibility(View.GONE);
                            go.setTag(position);
                            go.setText("View");
                            go.setOnClickListener(this);
                        }
                        else {
                            go.setVisibility(View.GONE);
                            // Progress is on a 0–10000 scale. For example, 3,000 of 12,000 bytes
                            // gives 2,500, which is 25 %. A finished transfer takes the branch
                            // above, so a total of 0 with nothing transferred never reaches the
                            // division.
                            progress.setMax(10000);
                            progress.setProgress((int)((10000L * now) / total));
                        }
                    }
                    else {
                        progress.setVisibility(View.GONE);
                        go.setTag(position);
                        if(!sys) go.setText("Download");
                        else go.setText("View");
                        go.setOnClickListener(this);
                    }
                }
                else {
                    progress.setVisibility(View.GONE);
                    go.setTag(position);
                    go.setText("View");
                    go.setOnClickListener(this);
                }
                if(sender != null && sender.equals(after)) thumb_timestamp.setVisibility(View.GONE);
                else {
                    if(position == 0 || System.currentTimeMillis() - created > ALWAYS_SHOW_TIME_INTERVAL) {
                        thumb_timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                        thumb_timestamp.setVisibility(View.VISIBLE);
                    }
                    else {
                        if(created - btime > MAX_CONVERSATION_TIME_INTERVAL) {
                            thumb_timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                            thumb_timestamp.setVisibility(View.VISIBLE);
                        }
                        else {
                            thumb_timestamp.setVisibility(View.GONE);
                        }
                    }
                }
            }
            else if("audio".equals(subtype)) {
                String after = null;
                String before = null;
                long btime = -1;
                String attrib = curs.getString(ROW_COL_ATTRIB);
                content.setVisibility(View.GONE);
                timestamp.setVisibility(View.GONE);
                thumb.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                thumb_timestamp.setVisibility(View.VISIBLE);
                go.setVisibility(View.VISIBLE);
                detail.setVisibility(View.GONE);
                if(1 + position < getCursor().getCount()) {
                    curs.moveToPosition(position+1);
                    after = curs.getString(ROW_COL_SENDER);
                }
                if(position > 0) {
                    curs.moveToPosition(position-1);
                    before = curs.getString(ROW_COL_SENDER);
                    btime = curs.getLong(ROW_COL_CREATED);
                }
                boolean sys = sender == null || (connection != null && connection.getDeviceID().equals(sender));
                boolean cont = false;
                if(sender != null) cont = sender.equals(before);
                if(sys) ret.setBackgroundColor(local_color);
                else ret.setBackgroundColor(remote_color);
                Object[] loaded = (Object[]) thumb.getTag();
                if(loaded != null) {
                    // clean up
                    if(!bitmapCache.containsKey((Long) loaded[0])) {
                        Bitmap bmp = (Bitmap)loaded[1];
                        bmp.recycle();
                    }
                    Drawable d = thumb.getDrawable();
                    if(d != null) d.setCallback(null);

                    thumb.setTag(null);
                    thumb.setImageDrawable(null);
                }
                // Audio rows always show the audio icon, after freeing any thumbnail left over
                // from an image row.
                thumb.setImageDrawable(audio_icon);
                JSONObject params = null;
                if(attrib != null) {
                    try {
                        params = (JSONObject) new JSONTokener(attrib).nextValue();
                        if(params.has("duration") && !params.has("unavailable")) {
                            // The row that is currently playing shows the live position next to
                            // the stored duration.
                            if(playbackListener != null && id.equals(playbackListener.id)) detail.setText(formatMillis(player.getCurrentPosition(), false)+"/"+params.getString("duration"));
                            else detail.setText(params.getString("duration"));
                            detail.setVisibility(View.VISIBLE);
                        }
                    }
                    catch(Exception ex) {
                        Log.v("CysatoCore", "Exception loading duration ["+ex.getMessage()+"]", ex);
                    }
                }
                if(params != null && params.has("unavailable")) {
                    if(transfers.containsKey(rid)) {
                        transfers.remove(rid);
                        transferHistory.remove(rid);
                    }
                    progress.setVisibility(View.GONE);
                    go.setTag(position);
                    go.setText("Unavailable");
                    go.setOnClickListener(this);
                }
                else {
                    Integer pos = position;
                    if("pending".equals(contextTxt)) {
                        if(transfers.containsKey(rid)) {
                            CysatoTransferMonitor monitor = transfers.get(rid);
                            long total = monitor.getTotalSize();
                            long now = monitor.getTransferredSize();
                            if(total == now) {
                                transfers.remove(rid);
                                transferHistory.remove(rid);
                                progress.setVisibility(View.GONE);
                                go.setTag(pos);
                                go.setText("Play");
                                go.setOnClickListener(this);
                            }
                            else {
                                go.setVisibility(View.GONE);
                                detail.setVisibility(View.GONE);
                                progress.setMax(10000);
                                progress.setProgress((int)((10000L * now) / total));
                            }
                        }
                        else {
                            progress.setVisibility(View.GONE);
                            go.setTag(pos);
                            if(!sys) go.setText("Download");
                            else {
                                if(playbackListener != null && id.equals(playbackListener.id)) {
                                    go.setText("Stop");
                                    // The shared playback listener is moved to this recycled
                                    // button, so "Stop" and "Play" follow the row being played.
                                    playbackListener.button = go;
                                    playbackListener.position = pos;
                                }
                                else go.setText("Play");
                            }
                            go.setOnClickListener(this);
                        }
                    }
                    else {
                        progress.setVisibility(View.GONE);
                        go.setTag(pos);
                        if(playbackListener != null && id.equals(playbackListener.id)) {
                            go.setText("Stop");
                            playbackListener.button = go;
                            playbackListener.position = pos;
                        }
                        else go.setText("Play");
                        go.setOnClickListener(this);
                    }
                }
                if(sender != null && sender.equals(after)) thumb_timestamp.setVisibility(View.GONE);
                else {
                    if(position == 0 || System.currentTimeMillis() - created > ALWAYS_SHOW_TIME_INTERVAL) {
                        thumb_timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                        thumb_timestamp.setVisibility(View.VISIBLE);
                    }
                    else {
                        if(created - btime > MAX_CONVERSATION_TIME_INTERVAL) {
                            thumb_timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                            thumb_timestamp.setVisibility(View.VISIBLE);
                        }
                        else {
                            thumb_timestamp.setVisibility(View.GONE);
                        }
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Called for each message shown in the list when willRenderMessage() returns true.
     * Override this method together with CysatoChatView.willRenderMessage() to render
     * messages yourself.
     * @param view is the message view.
     * @param msg is a ChatMessage from the conversation.
     */
    protected void renderMessage(View view, ChatMessage msg) {
        // The default draws nothing. It only runs when willRenderMessage() returns true.
        return;
    }

    /**
     * Override this method if you want to render all incoming and outgoing
     * messages yourself. As long as this method returns true, the CysatoChatView class will
     * pass incoming and outgoing messages to CysatoChatView.renderMessage(View, ChatMessage).
     * @return true if CysatoChatView will render each message, false otherwise
     */
    protected boolean willRenderMessage() { return false; }

    /**
     * Builds a layout for displaying incoming and outgoing messages.
     * @return a view for displaying incoming and outgoing messages
     */
    protected View buildMessageLayout() {
        // getView looks up these child views by ID and casts them. An overriding layout must
        // provide all seven IDs with the same view types.
        RelativeLayout ret = new RelativeLayout(getContext());

        TextView content = new TextView(getContext());
        content.setId(CONTENT_ID);
        content.setTextColor(text_color);
        content.setTextSize(18);
        LayoutParams rllp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rllp.addRule(ALIGN_PARENT_LEFT);
        rllp.addRule(ALIGN_PARENT_TOP);
        rllp.addRule(ALIGN_PARENT_RIGHT);
        rllp.setMargins(0,0,0,3);
        ret.setPadding(5,0,5,0);
        ret.addView(content, rllp);
        content.setSingleLine(false);

        TextView ts = new TextView(getContext());
        ts.setId(TIMESTAMP_ID);
        ts.setTextColor(text_color);
        rllp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rllp.addRule(ALIGN_PARENT_LEFT);
        rllp.addRule(ALIGN_PARENT_RIGHT);
        rllp.addRule(BELOW, CONTENT_ID);
        ret.addView(ts, rllp);

        ImageView thumb = new ImageView(getContext());
        thumb.setId(THUMB_ID);
        rllp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rllp.addRule(ALIGN_PARENT_LEFT);
        rllp.addRule(ALIGN_PARENT_TOP);
        rllp.setMargins(0,0,0,5);
        ret.addView(thumb, rllp);

        ProgressBar progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progress.setVisibility(View.GONE);
        progress.setId(PROGRESS_ID);
        progress.setIndeterminate(false);
        rllp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rllp.addRule(RIGHT_OF, THUMB_ID);
        rllp.addRule(ALIGN_PARENT_RIGHT);
        rllp.setMargins(10,5,10,0);
        ret.addView(progress, rllp);

        TextView thumb_ts = new TextView(getContext());
        thumb_ts.setId(THUMB_TIMESTAMP_ID);
        thumb_ts.setTextColor(text_color);
        rllp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rllp.addRule(ALIGN_PARENT_LEFT);
        rllp.addRule(BELOW, THUMB_ID);
        ret.addView(thumb_ts, rllp);

        Button go = new Button(getContext());
        go.setId(GO_ID);
        go.setText("View");
        rllp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rllp.addRule(RIGHT_OF, THUMB_ID);
        rllp.setMargins(0,0,0,5);
        ret.addView(go, rllp);

        TextView tv = new TextView(getContext());
        tv.setId(DETAIL_ID);
        tv.setTextColor(text_color);
        rllp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rllp.addRule(ALIGN_PARENT_TOP);
        rllp.addRule(RIGHT_OF, GO_ID);
        ret.addView(tv, rllp);
        return ret;
    }

    /**
     * Ignored while not connected. Nothing retries it, and the row keeps its Download button.
     */
    void downloadFile(Long id) {
        if(connection == null || !connection.connected()) return;
        connection.downloadFile(id);
    }

    void downloadThumb(Long id) {
        if(connection == null || !connection.connected()) return;
        connection.downloadThumb(id);
    }

    void displayImage(String jsonStr) {
        if(jsonStr != null) {
            try {
                JSONObject params = (JSONObject) new JSONTokener(jsonStr).nextValue();
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                if (params.has("contenturi")) {
                    Uri url = Uri.parse(params.getString("contenturi"));
                    intent.setDataAndType(url, "image/*");
                    getContext().startActivity(intent);
                    return;
                }
                else if (params.has("file")) {
                    // Only spaces are percent-encoded in the path.
                    Uri url = Uri.parse("file://" + params.getString("file").replace(" ", "%20"));
                    intent.setDataAndType(url, "image/*");
                    getContext().startActivity(intent);
                    return;
                }
            }
            catch (Exception ex) {
                Log.v("CysatoCore", "Exception displaying bitmap [" + ex.getMessage() + "]", ex);
            }
        }
        Toast.makeText(getContext(), "The image could not be loaded.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only when playback started. Every other outcome shows a toast.
     */
    boolean playAudio(String jsonStr) {
        if(jsonStr != null) {
            try {
                JSONObject params = (JSONObject) new JSONTokener(jsonStr).nextValue();
                if(params.has("file")) {
                    playFile(params.getString("file"), true);
                    return true;
                }
            }
            catch(Exception ex) {
                Log.v("CysatoCore", "Exception playing audio ["+ex.getMessage()+"]", ex);
            }
        }
        Toast.makeText(getContext(), "The audio message could not be loaded.", Toast.LENGTH_SHORT).show();
        return false;
    }

    void unavailable(String subtype) {
        if("audio".equals(subtype)) Toast.makeText(getContext(), "The selected audio message is no longer available.", Toast.LENGTH_SHORT).show();
        else if("image".equals(subtype)) Toast.makeText(getContext(), "The selected image is no longer available.", Toast.LENGTH_SHORT).show();
    }

    void processSentMessage(final ChatMessage cm) {
        if(mStatusListener != null) mStatusListener.onMessageSent(cm);
    }

    /**
     * Runs on the thread that delivered the message. Only the list refresh is posted to
     * msgHandler.
     */
    void processChatMessage(final ChatMessage cm) {
        if(!messagesReceived) messagesReceived = true;
        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
        if(mStatusListener != null) mStatusListener.onMessageReceived(cm);
    }

    /**
     * The toast appears at once. A URLListener that returns true takes over. Otherwise the URL
     * opens 5 s later through MSG_OPEN_URL.
     */
    void processURL(String url) {
        if(URLToastsEnabled) Toast.makeText(getContext(), "Opening "+ url +"...", Toast.LENGTH_LONG).show();
        if(mURLListener != null && mURLListener.onURL(url)) return;
        Message m = Message.obtain();
        m.what = MSG_OPEN_URL;
        m.obj = url;
        msgHandler.sendMessageDelayed(m, DELAY_OPEN_URL);
    }

    private static final long DELAY_OPEN_URL = 5000;

    /**
     * Sets feed mode, which hides the input toolbar. This call has an effect only if made
     * before start() or resume(Object).
     * @param mode is true to activate feed mode (default is false).
     */
    public void setFeedMode(boolean mode) { feedMode = mode; }

    /**
     * Is CysatoChatView view in feed mode?
     * @return true if CysatoChatView view is in feed mode, false otherwise
     */
    public boolean isInFeedMode() { return feedMode; }

    /**
     * With the bar gone, the list stretches to the bottom through its alignWithParent rule.
     */
    protected void activateFeedMode() {
        View v = findViewById(INPUT_BAR_ID);
        if(v != null) v.setVisibility(View.GONE);
    }

    /**
     * Returns the EditText instance used to enter the content of your message.
     * @return the EditText instance used to enter the content of your message.
     */
    public EditText getInput() { return input; }

    /**
     * Sends a text message.
     * @param msg the content of the message to send.
     */
    public void sendMessage(final String msg) {
        // Unlike the send button, this does not skip blank text, and it clears the input field
        // even though msg did not come from it.
        connection.sendTextMessage(msg);
        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
        input.setText("");
    }

    /**
     * Returns the input toolbar RelativeLayout instance used to enter content and
     * send messages.
     * @return the input toolbar RelativeLayout instance used to enter content and
     * send messages.
     */
    public RelativeLayout getInputToolbar() { return inputToolbar; }

    /**
     * The current transferred size is stored as the baseline for checkTransfers. Any pending poll
     * is restarted at 10 ms, and a repeated id replaces the earlier monitor.
     */
    private void handleUploadStart(Object obj) {
        Object[] on = (Object[]) obj;
        String id = on[0].toString();
        CysatoTransferMonitor hmtm = (CysatoTransferMonitor) on[1];
        transfers.put(id, hmtm);
        transferHistory.put(id, hmtm.getTransferredSize());
        msgHandler.removeMessages(MSG_CHECK_TRANSFERS);
        msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 10);
        adapter.notifyDataSetChanged();
    }

    private void handleDownloadStart(Object obj) {
        Object[] on = (Object[]) obj;
        String id = on[0].toString();
        CysatoTransferMonitor hmtm = (CysatoTransferMonitor) on[1];
        transfers.put(id, hmtm);
        transferHistory.put(id, hmtm.getTransferredSize());
        msgHandler.removeMessages(MSG_CHECK_TRANSFERS);
        msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 10);
        adapter.notifyDataSetChanged();
    }

    /**
     * Polls every tracked transfer. The list is redrawn when any transferred size moved since the
     * previous poll. Finished transfers are dropped only on a poll where nothing moved, so the
     * last redraw still sees the monitor and shows the completed state. Polling continues every
     * 250 ms while any transfer is tracked.
     */
    private void checkTransfers() {
        Set<String> s = transfers.keySet();
        boolean modified = false;
        LinkedList<String> toRemove = new LinkedList<String>();
        for(String key : s) {
            Long lastTransfer = transferHistory.get(key);
            CysatoTransferMonitor monitor = transfers.get(key);
            Long thisTransfer = monitor.getTransferredSize();
            // Compares the boxed last size with the current size by value. A change since the last
            // poll marks the row set for a redraw.
            if(lastTransfer != thisTransfer.longValue()) {
                transferHistory.put(key, thisTransfer);
                modified = true;
            }
            if(monitor.getTotalSize() == monitor.getTransferredSize()) toRemove.add(key);
        }
        if(modified) adapter.notifyDataSetChanged();
        else {
            // Runs only on a quiet poll. Removing from both maps together keeps transferHistory
            // holding a baseline for every key in transfers.
            if(toRemove.size() > 0) while(!toRemove.isEmpty()) {
                String next = toRemove.removeFirst();
                transfers.remove(next);
                transferHistory.remove(next);
            }
        }
        if(transfers.size() > 0) {
            msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 250);
        }
    }

    /**
     * Returns an internal state object that you should pass to resume(Object)
     * in your Activity.onResume()  method.
     * This allows the CysatoChatView to retain connection data as the Android
     * activity's life cycle flows from onPause() to onResume().
     * @return an object describing internal state
     */
    public Object pause() {
        // Requires a prior start() or resume(), since both connection and player are used here.
        // The returned Retain is meant for resume(Object). Setting retainInstances stops destroy()
        // from releasing the player and recorder that it now shares.
        connection.startTransition();
        Retain r = new Retain();
        r.connection = connection;
        r.player = player;
        r.id = null;
        // Only the id of audio that is actually playing is carried over. A paused or finished
        // player leaves id null.
        if(r.player.isPlaying() && playbackListener != null) {
            r.id = playbackListener.id;
        }
        r.recorder = recorder;
        r.path = recorderPath;
        r.recording = recording;
        retainInstances = true;
        return r;
    }

    /**
     * Start the chat view. This is equivalent to calling resume(null).
     */
    public void start() { init(null); }

    /**
     * Start the chat view with a retained state object received from pause().
     * @param restore is the object returned from the previous pause().
     * Passing null here creates a new connection.
     */
    public void resume(Object restore) { init(restore); }

    /**
     * The first call on a view does the full setup. Later calls only hand the host back to a
     * connection still in transition from pause() and then return. So feed mode, push token and
     * custom data are read once per view.
     */
    private void init(Object restore) {
        if(configured) {
            if(connection != null && connection.isTransitioning()) {
                connection.endTransition(host);
                retainInstances = false;
            }
            return;
        }
        configured = true;
        if(feedMode) activateFeedMode();
        playbackListener = null;
        // A Retain from pause() brings back the connection, player, recorder and recording state.
        // The playback listener is rebuilt without a button or position. getView rebinds it to the
        // row whose id matches.
        if(restore != null && Retain.class.isInstance(restore)) {
            Retain r = (Retain) restore;
            connection = r.connection;
            player = r.player;
            recorder = r.recorder;
            recorderPath = r.path;
            recording = r.recording;
            if(r.id != null) {
                playbackListener = new AudioPlaybackCompletionListener(r.id, null, null);
                player.setOnCompletionListener(playbackListener);
            }
        }
        else {
            player = new MediaPlayer();
            recorder = null;
            recording = -1;
        }
        if(gcmId != null) {
            try {
                userData.put("com.cysato.token", gcmId);
            }
            catch(JSONException e) {
                // do nothing
            }
        }
        // Custom data reaches userData only here, as one JSON string under
        // "com.cysato.customdata". setCustomData calls made after the first start are not copied
        // into it.
        if(customData.length() > 0) {
            try {
                userData.put("com.cysato.customdata", customData.toString());
            }
            catch(JSONException e) {
                // do nothing
            }
        }
        // A restored connection keeps its earlier group and only gets this view's host back. A new
        // one takes the group set by setGroup.
        if(connection == null) {
            connection = new CysatoRemoteConnection(host);
            connection.setGroup(groupId);
        }
        else {
            connection.endTransition(host);
        }
        // When not yet connected, the first MSG_RETRY fires after 1 ms and calls
        // connection.start(). From there it repeats every 30 s until connected.
        if(!connection.connected()) {
            msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 1);
            retryScheduled = true;
        }
        else {
            if(mStatusListener != null) mStatusListener.onConnected();
            connection.start();
            send.setEnabled(true);
            input.requestFocus();
            msgHandler.removeMessages(MSG_RETRY);
            retryScheduled = false;
        }
        // Must come after the connection is assigned, because fillData loads its cursor from it.
        fillData();
    }

    /**
     * Shuts down the connection and releases the media player and recorder.
     */
    public void destroy() {
        // A connection in transition belongs to a pending resume, so it is not disconnected. It is
        // still shut down. Requires a prior start() or resume(), because player is used below.
        if(connection != null) {
            if(!connection.isTransitioning()) {
                if(connection.connected()) connection.disconnect();
            }
            connection.shutdown();
        }
        // Shutting the executor down also ends the retry loop, because MSG_RETRY, MSG_DISCONNECT,
        // MSG_RECONNECT_FAILED and MSG_AUTH_FAILED check exec.isShutdown().
        exec.shutdown();
        msgHandler.removeMessages(MSG_RETRY);
        msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
        retryScheduled = false;
        player.setOnCompletionListener(null);
        if(playbackListener != null) {
            playbackListener.button = null;
        }
        // When pause() has handed the player and recorder to a Retain, they are left running for
        // the resumed view.
        if(!retainInstances) {
            if(player.isPlaying()) player.stop();
            player.release();
            player = null;
            if(recording != -1) {
                ard = null;
                try {
                    stopRecording();
                }
                catch(Exception ex) {
                    // do nothing
                }
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Settings arrive as [key, value] pairs. Title keys are skipped, placeholder sets the input
     * hint, userlabel sets the label on local messages, and send_button_label sets the button
     * text. A malformed entry ends the loop, so later entries are not applied.
     */
    void onReady() {
        JSONObject defaults = connection.getDefaults();
        JSONArray arr = connection.getSettings();
        typeahead = defaults.has("typeahead");
        try {
            if (defaults.has("messages")) {}
            for(int i = 0; i < arr.length(); i++) {
                JSONArray a = arr.getJSONArray(i);
                String key = a.getString(0);
                if("title".equals(key)) continue;
                if("title_away".equals(key)) continue;
                if("placeholder".equals(key)) {
                    input.setHint(a.getString(1));
                }
                else if("userlabel".equals(key)) {
                    userlabel = a.getString(1);
                }
                else if("send_button_label".equals(key)) {
                    send.setText(a.getString(1));
                }
            }
        }
        catch(Exception e) {
            // do nothing
        }
    }
}
