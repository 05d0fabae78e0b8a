/*
 * A self-building chat widget: it creates its own input bar and message list, talks to a remote
 * chat service through a connection object, and draws text, link, image and audio messages from a
 * cursor of stored history. Most connection callbacks arrive on the Host object `rl` and are
 * re-posted as Handler messages, so UI changes, 30-second reconnect retries and listener calls run
 * on the handler's thread. The caller sets the app id and optional user data, then calls start()
 * or resume(state) exactly once per instance. pause() hands back a Retain bundle (connection,
 * player, recorder, recording state) for a new instance to adopt, and destroy() tears down
 * whatever is not being retained. Audio recording and playback share one MediaPlayer and
 * MediaRecorder, and a completion listener tracks which row's button shows "Stop". File transfers
 * are tracked in two maps that a self-rescheduling handler message polls so that progress bars can
 * be redrawn.
 */
package com.cysato.android;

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

import com.cysato.android.binary.AudioIcon;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The view is its own click listener, but setup registers it only on the send button, so onClick
 * only ever receives that button.
 */
public class CysatoChatView extends RelativeLayout implements android.view.View.OnClickListener {
    private static final String TAG = "com.cysato.android.CysatoChatView";

    static final Pattern EMAIL_ADDRESS
            = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );

    // id's
    protected static final int SEND_ID = 100;
    /**
     * View ids assigned in buildLayout so that setup can find the widgets again with findViewById.
     * They must stay distinct from INPUT_BAR_ID and the row ids 0x67 to 0x6d used in the same
     * hierarchies.
     */
    public static final int INPUT_ID = 101;
    // GUI elements
    private EditText input;
    private Button send;
    private ListView list;
    // connection
    private CysatoRemoteConnection connection;
    // system data
    private ExecutorService exec;
    /**
     * Device details built in setup, plus the caller-supplied fields written by the set* methods.
     * The connection reads this object through Host.getUserData, so changes made before start()
     * are what the service sees.
     */
    private JSONObject userData;
    // set data
    private String appId;
    private String permission;
    /**
     * A null peer means a support conversation: operator status events are honoured and fillData
     * loads support messages. A non-null peer switches to peer chat, which ignores operator events
     * and reports peer online and offline events instead.
     */
    private String peer;
    private String peerPermission;
    //
    private boolean URLToastsEnabled;
    // retain data
    private boolean retainInstances;
    // listeners
    private StatusListener mStatusListener;
    private ErrorListener mErrorListener;
    private ExtendedStatusListener mExtendedStatusListener;
    private URLListener mURLListener;
    // modes
    private boolean feedMode;

    /**
     * Called from the handler, except onMessageReceived, which processChatMessage invokes directly
     * on whatever thread the connection delivers messages on. onConnected fires from MSG_CONNECT
     * only for support chats, but init calls it for any chat that is already connected.
     * onUserOnline and onUserOffline fire only when a peer is set.
     */
    public interface StatusListener {
        void onConnected();

        void onOperatorOnline();

        void onOperatorOffline();

        void onDisconnected();

        void onUserOnline(String userid);

        void onUserOffline(String userid);

        void onMessageReceived(ChatMessage m);
    }

    /**
     * onAuthenticationFailed comes from MSG_AUTH_FAILED and onReconnectFailed from
     * MSG_RECONNECT_FAILED, which is also what an auth failure that carries an exception becomes.
     * Both of those paths also schedule a retry; the other two callbacks do not.
     */
    public interface ErrorListener {
        void onAuthenticationFailed();

        void onReconnectFailed();

        void onDisabled();

        void onUserConnectionError();
    }

    /**
     * onReconnecting fires on every MSG_RETRY tick, whether or not that tick actually restarts the
     * connection.
     */
    public interface ExtendedStatusListener {
        void onReconnecting();
    }

    /**
     * Return true if the URL has been handled. Returning false, or setting no listener, lets
     * processURL open the URL in a browser after a 5-second delay.
     */
    public interface URLListener {
        boolean onURL(String url);
    }

    public CysatoChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    public CysatoChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    /**
     * Code-created instances have no attributes, so the hint and button label keep the defaults
     * set in applySettings.
     */
    public CysatoChatView(Context context) {
        super(context);
        setup(null);
    }

    /**
     * Static, so it is shared by every instance. init copies it into userData as the push token
     * when it is non-null, and setPushToken clears it so that an explicitly supplied token is not
     * overwritten on the next init.
     */
    private static String gcmId = null;
    static void setGCMID(String newGcmId) {
        gcmId = newGcmId;
    }

    /**
     * Becomes true on the first delivered chat message and never resets within this instance.
     * wereMessagesReceived exposes it.
     */
    private boolean messagesReceived;

    /**
     * Field initializers such as rl, msgHandler and textWatcher have already run by the time this
     * method is reached, so they can be used here. applySettings must come before buildLayout
     * because the layout reads the hint and label, and buildLayout must come before the
     * findViewById lookups.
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

        this.mStatusListener = null;
        this.mErrorListener = null;
        this.mExtendedStatusListener = null;
        this.mURLListener = null;

        retainInstances = false;
        applySettings(attrs);
        buildLayout();
        // In the layout editor the method stops here, so listeners, the bitmap cache, userData,
        // the executor and the transfer maps all stay null in that case.
        if (isInEditMode()) return;
        // hook up the listeners
        input = (EditText) findViewById(INPUT_ID);
        if(input != null) {
            input.addTextChangedListener(textWatcher);
        }
        send = (Button) findViewById(SEND_ID);
        if (send != null) {
            send.setOnClickListener(this);
        }
        list = (ListView) findViewById(android.R.id.list);
        // Sizes the bitmap cache from the device memory class. This needs the Context's
        // ActivityManager, which is why it happens after the edit-mode exit.
        setupBitmapCache(getContext());
        buildDrawables();
        retryScheduled = false;
        ard = null;
        // build userdata
        userData = new JSONObject();
        // The first put that throws (JSONObject rejects non-finite numbers, for example) ends the
        // block, and the keys after it stay unset. The locale entry stores only the country code
        // of the current configuration.
        try {
            userData.put("com.cysato.locale", getResources().getConfiguration().locale.getCountry());
            userData.put("com.cysato.model", Build.MODEL);
            userData.put("com.cysato.version", System.getProperty("os.version"));
            userData.put("com.cysato.version.incremental", String.valueOf(Build.VERSION.INCREMENTAL));
            userData.put("com.cysato.api", Build.VERSION.SDK_INT);
            userData.put("com.cysato.devicename", Build.DEVICE);
            userData.put("com.cysato.product", Build.PRODUCT);
        }
        catch (Exception e) {
            // ignore
        }
        // set up the threads and data shares
        exec = Executors.newFixedThreadPool(1);
        // list data
        adapter = null;
        // -1 is a sentinel: getView resolves the real column indexes from the cursor the first
        // time it sees ROW_COL_FROM still at -1.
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
        // setup transfer monitors
        transfers = new HashMap<String, CysatoRemoteConnection.CysatoTransferMonitor>(5);
        // The transferred byte count last seen for each remote id. checkTransfers compares it with
        // the monitor's current count to decide whether a redraw is needed.
        transferHistory = new HashMap<String, Long>(5);
        messagesReceived = false;
    }

    private boolean configured;
    private boolean stopped;
    private boolean idled;
    /**
     * The callback surface given to the connection. The getters return the current field values
     * each time they are called, while the event callbacks post a handler message with a 1 ms
     * delay so that all UI work runs on the handler's thread rather than the caller's.
     */
    private CysatoRemoteConnection.Host rl = new CysatoRemoteConnection.Host() {
        @Override
        public void onNewMessages() {
            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
        }

        @Override
        public void onConnectionCompleted() {
            msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_COMPLETED, 1);
        }

        @Override
        public String getPermission() {
            return permission;
        }

        @Override
        public String getPeerPermission() {
            return peerPermission;
        }

        @Override
        public String getPeer() {
            return peer;
        }

        @Override
        public Context getContext() {
            return CysatoChatView.this.getContext();
        }

        @Override
        public void onDisconnect(int statusCode, String statusMessage, boolean userRequested) {
            msgHandler.sendEmptyMessageDelayed(MSG_DISCONNECT, 1);
        }

        @Override
        public void onReconnectFailed(int statusCode, String statusMessage, boolean userRequested) {
            msgHandler.sendEmptyMessageDelayed(MSG_RECONNECT_FAILED, 1);
        }

        @Override
        public void onConnect() {
            msgHandler.sendEmptyMessageDelayed(MSG_CONNECT, 1);
        }

        @Override
        public String getAppId() {
            return appId;
        }

        @Override
        public String getPlatform() {
            return "android";
        }

        @Override
        public String getVersion() {
            return String.valueOf(Build.VERSION.SDK_INT);
        }

        @Override
        public JSONObject getUserData() {
            return userData;
        }

        // Not routed through the handler. processChatMessage posts its own cursor refresh, but the
        // status listener call inside it runs on the caller's thread.
        @Override
        public void onMessage(ChatMessage m) {
            CysatoChatView.this.processChatMessage(m);
        }

        @Override
        public void authError(String reason) {

        }

        @Override
        public void onConnectionError() {
            msgHandler.sendEmptyMessageDelayed(MSG_USER_CONNECTION_ERROR, 1);
        }

        @Override
        public void onOperatorOnline() {
            msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_ONLINE, 1);
        }

        @Override
        public void onOperatorOffline() {
            msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_OFFLINE, 1);
        }

        @Override
        public void onConnectionIdle() {
            msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_IDLE, 1);
        }

        // The URL travels as the message object. MSG_ANNOUNCE_URL hands it to processURL, which
        // shows the toast and decides whether to open it.
        @Override
        public void onUrl(String url) {
            Message m = Message.obtain();
            m.what = MSG_ANNOUNCE_URL;
            m.obj = url;
            msgHandler.sendMessageDelayed(m, 1);
        }

        // A failure that carries an exception is treated as a failed reconnect (the retry is
        // rescheduled and onReconnectFailed fires). A bare failure becomes MSG_AUTH_FAILED.
        @Override
        public void onAuthFailed(Exception ex) {
            if (ex != null) {
                Message m = Message.obtain();
                m.what = MSG_RECONNECT_FAILED;
                m.obj = ex;
                msgHandler.sendMessageDelayed(m, 1);
            } else msgHandler.sendEmptyMessageDelayed(MSG_AUTH_FAILED, 1);
        }

        @Override
        public void onServiceUnavailable() {
            msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_UNAVAILABLE, 1);
        }

        @Override
        public void onServiceDisabled() {
            msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_DISABLED, 1);
        }

        // Packs peer and context into one array; the handler reads only the first element, the
        // peer id.
        @Override
        public void onPeerOnline(String peer, String context) {
            Message m = Message.obtain();
            m.what = MSG_USER_ONLINE;
            m.obj = new String[]{peer, context};
            msgHandler.sendMessageDelayed(m, 1);
        }

        @Override
        public void onPeerOffline(String peer, String context) {
            Message m = Message.obtain();
            m.what = MSG_USER_OFFLINE;
            m.obj = new String[]{peer, context};
            msgHandler.sendMessageDelayed(m, 1);
        }

        // Packs the remote id and its monitor; handleUploadStart unpacks them in the same order.
        @Override
        public void onUploadStart(String rid, CysatoRemoteConnection.CysatoTransferMonitor tm) {
            Message m = Message.obtain();
            m.what = MSG_UPLOAD_START;
            m.obj = new Object[]{rid, tm};
            msgHandler.sendMessageDelayed(m, 1);
        }

        @Override
        public void onDownloadStart(String rid, CysatoRemoteConnection.CysatoTransferMonitor tm) {
            Message m = Message.obtain();
            m.what = MSG_DOWNLOAD_START;
            m.obj = new Object[]{rid, tm};
            msgHandler.sendMessageDelayed(m, 1);
        }
    };

    /**
     * The what codes for msgHandler. They only need to be distinct from each other, and the gaps
     * in the numbering carry no meaning.
     */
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
    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the view. Every connection, retry, transfer and audio-timer state change is
     * applied here, one message at a time.
     */
    private Handler msgHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Enables sending and cancels any pending retry. Peer chats turn off
                // auto-scrolling unless this connect follows an idle, in which case only the idle
                // flag is cleared. Support chats notify onConnected instead. Feed mode skips the
                // focus request because its input bar is hidden.
                case MSG_CONNECT:
                    send.setEnabled(true);
                    if(!feedMode) input.requestFocus();
                    removeMessages(MSG_RETRY);
                    retryScheduled = false;
                    if(peer != null) {
                        // peer chat: keep the transcript mode if we are coming back from an idle
                        if (!idled) list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                        else idled = false;
                    } else {
                        if(mStatusListener != null) mStatusListener.onConnected();
                    }
                    break;
                // A shut-down executor means destroy() has run, so no retry is scheduled after
                // teardown. Otherwise a reconnect is attempted in 30000 ms (30 s) unless the view
                // is stopped.
                case MSG_DISCONNECT:
                    send.setEnabled(false);
                    if (!exec.isShutdown() && !stopped) {
                        sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    }
                    if(mStatusListener != null) mStatusListener.onDisconnected();
                break;
                // The reconnect loop: while still disconnected and not destroyed, start the
                // connection and re-post this message 30 s later. Once connected (or destroyed)
                // the loop ends and retryScheduled is cleared, which lets the text watcher start
                // connections again.
                case MSG_RETRY:
                    if (!exec.isShutdown() && !connection.connected() && !stopped) {
                        connection.start();
                        sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    } else retryScheduled = false;
                    if(mExtendedStatusListener != null) mExtendedStatusListener.onReconnecting();
                    break;
                // requery reloads the cursor rows and the list then jumps to the newest row. This
                // depends on init having run fillData, which creates the adapter.
                case MSG_UPDATE_CURSOR:
                    adapter.getCursor().requery();
                    adapter.notifyDataSetChanged();
                    list.setSelection(adapter.getCount() - 1);
                    break;
                // Cancels the reconnect loop without touching the connection itself.
                case MSG_ACTIVITY_PAUSE:
                    removeMessages(MSG_RETRY);
                    retryScheduled = false;
                    break;
                case MSG_OPERATOR_ONLINE:
                    // Returning from the switch has the same effect as break, because nothing
                    // follows the switch.
                    if(peer != null) return; // peer chats ignore operator status
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    if(mStatusListener != null) mStatusListener.onOperatorOnline();
                    break;
                case MSG_OPERATOR_OFFLINE:
                    if(peer != null) return; // peer chats ignore operator status
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    if(mStatusListener != null) mStatusListener.onOperatorOffline();
                    break;
                case MSG_ANNOUNCE_URL:
                    processURL(msg.obj.toString());
                    break;
                // Hands the URL to any activity that can view it. Any failure, such as no matching
                // activity, is swallowed, so nothing is shown in that case.
                case MSG_OPEN_URL:
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.obj.toString()));
                        getContext().startActivity(browserIntent);
                    } catch (Exception e) {
                        // invalid activity
                    }
                    break;
                // Disables sending and freezes the list without scheduling a retry. A later
                // reconnect then comes from typing in the input (through the text watcher) or from
                // a new connection event.
                case MSG_USER_CONNECTION_ERROR:
                    send.setEnabled(false);
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    if(mStatusListener != null) mStatusListener.onDisconnected();
                    if(mErrorListener != null) mErrorListener.onUserConnectionError();
                    break;
                // Same UI handling as a connection error, but reported to the error listener as
                // onDisabled. No retry is scheduled.
                case MSG_SERVICE_DISABLED:
                    send.setEnabled(false);
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    if(mStatusListener != null) mStatusListener.onDisconnected();
                    if(mErrorListener != null) mErrorListener.onDisabled();
                    break;
                // Replaces any pending retry with a single new one 30 s out, unless the view has
                // been destroyed. The stopped flag is not consulted on this path.
                case MSG_RECONNECT_FAILED:
                    if (!exec.isShutdown()) {
                        removeMessages(MSG_RETRY);
                        sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    }
                    if(mErrorListener != null) mErrorListener.onReconnectFailed();
                    break;
                // Schedules a retry 30 s out unless destroyed, then reports the authentication
                // failure.
                case MSG_AUTH_FAILED:
                    if (!exec.isShutdown()) {
                        sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    }
                    if(mErrorListener != null) mErrorListener.onAuthenticationFailed();
                    break;
                // Service unavailable is reported only as a disconnect; no error listener callback
                // and no retry.
                case MSG_SERVICE_UNAVAILABLE:
                    send.setEnabled(false);
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    if(mStatusListener != null) mStatusListener.onDisconnected();
                    break;
                // Only meaningful for peer chats. bits[0] is the peer id and the context in
                // bits[1] is ignored.
                case MSG_USER_ONLINE:
                    if(peer != null) {
                        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                        String[] bits = (String[]) msg.obj;
                        if(mStatusListener != null) mStatusListener.onUserOnline(bits[0]);
                    }
                    break;
                case MSG_USER_OFFLINE:
                    if(peer != null) {
                        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                        String[] bits = (String[]) msg.obj;
                        if(mStatusListener != null) mStatusListener.onUserOffline(bits[0]);
                    }
                    break;
                // Idle does not disable sending. It only changes how the next MSG_CONNECT treats
                // the transcript mode.
                case MSG_CONNECTION_IDLE:
                    // remember the idle so the next connect leaves the transcript mode alone
                    idled = true;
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
                // A background decode has just put a bitmap into the cache. Redrawing makes
                // getView find it there and attach it to the row.
                case MSG_BITMAP_LOADED:
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_CONNECTION_COMPLETED:
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    break;
                case MSG_SYNC_NORMAL:
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                    break;
                // Posted by startRecording 300000 ms (5 minutes) later as a length cap. With the
                // dialog open the dialog stops and updates itself; otherwise the recorder is
                // stopped directly and any failure is ignored.
                case MSG_STOP_RECORDING:
                    if(recording != -1L) {
                        if(ard != null) {
                            ard.stoppedRecording();
                        } else {
                            try {
                                stopRecording();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                    break;
                // A 500 ms ticker. With the dialog open it refreshes the elapsed-time text and
                // keeps ticking until stopRecording, a play stop or destroy removes it. Without
                // the dialog it redraws list rows so the playing audio row shows its position, and
                // it keeps ticking only while the player is playing.
                case MSG_UPDATE_DISPLAY_TIME:
                    if(ard != null) {
                        ard.updateDuration();
                        sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    } else {
                        adapter.notifyDataSetChanged();
                        if(player.isPlaying()) sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    }
                    break;
            }
        }
    };

    /**
     * Defaults that applySettings may replace with XML attribute values before buildLayout uses
     * them.
     */
    private String hint;
    private String sendText;

    /**
     * Reads the standard android:hint and android:text attributes set on this view. Only a value
     * whose resolved type is a string is used; a missing attribute or a value of another type
     * keeps the default.
     */
    private void applySettings(AttributeSet as) {
        hint = "Type message";
        sendText = "Send";
        if (as == null) return;
        TypedArray a;
        TypedValue v = new TypedValue();
        // get the hint
        a = getContext().obtainStyledAttributes(as, new int[]{android.R.attr.hint}); // hint
        a.getValue(0, v);
        a.recycle();
        // v is reused for the second attribute lookup, so the hint must be copied out before the
        // next getValue call.
        if (v.type == TypedValue.TYPE_STRING) hint = v.string.toString();
        // get button label
        a = getContext().obtainStyledAttributes(as, new int[]{android.R.attr.text}); // text
        a.getValue(0, v);
        a.recycle();
        if (v.type == TypedValue.TYPE_STRING) sendText = v.string.toString();
    }

    /**
     * Lets the list be placed ABOVE the bar, and lets activateFeedMode find the bar and hide it.
     */
    private static final int INPUT_BAR_ID = 0x66;

    /**
     * Bottom-aligned input bar with the send button on the right and the text field filling the
     * space to its left, plus a list filling everything above the bar. alignWithParent on the list
     * makes it fall back to the parent's bottom edge when the bar is GONE, as it is in feed mode.
     */
    protected void buildLayout() {
        // create the layout
        RelativeLayout inputBar = new RelativeLayout(getContext());
        inputBar.setId(INPUT_BAR_ID);
        inputBar.setBackgroundResource(android.R.drawable.bottom_bar);
        inputBar.setPadding(0, 0, 0, 0);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(inputBar, lp);
        // now add the button
        Button send = new Button(getContext());
        send.setText(sendText);
        // This local button shadows the field of the same name. setup later assigns the field by
        // looking up this id. It starts disabled until MSG_CONNECT enables it.
        send.setId(SEND_ID);
        send.setEnabled(false);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(5, 5, 5, 5);
        inputBar.addView(send, lp);
        // now the input bar
        EditText input = new EditText(getContext());
        input.setId(INPUT_ID);
        // Up to 5 input lines in portrait and 2 in any other orientation, chosen once when the
        // layout is built.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            input.setMaxLines(5);
        else
            input.setMaxLines(2);
        input.setHint(hint);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.setMargins(5, 5, 0, 5);
        lp.addRule(RelativeLayout.LEFT_OF, SEND_ID);
        inputBar.addView(input, lp);
        // now make the listview
        ListView list = new ListView(getContext());
        list.setId(android.R.id.list);
        list.setBackgroundColor(Color.WHITE);
        list.setCacheColorHint(Color.WHITE);
        list.setDivider(new ColorDrawable(Color.WHITE));
        list.setDividerHeight(0);
        // Starts by always scrolling to new rows. Most connection events later switch the mode to
        // DISABLED, and MSG_UPDATE_CURSOR then scrolls explicitly with setSelection.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ABOVE, INPUT_BAR_ID);
        lp.alignWithParent = true;
        addView(list, lp);
    }

    /**
     * Returns null when the view is in edit mode, because setup stops before the field lookups.
     */
    public Button getSendButton() {
        return send;
    }

    public EditText getInputField() {
        return input;
    }

    /**
     * Typing acts as a manual reconnect trigger after errors that schedule no retry.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Starts a connection only if one exists, no retry is pending, and it is neither
            // connected nor connecting. This avoids stacking a second start on top of the retry
            // loop or an attempt already in progress.
            if (connection != null && !retryScheduled && !connection.connected() && !connection.connecting()) {
                // it's not connected now, so lets connect
                connection.start();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * True while a MSG_RETRY is pending. Every path that posts or removes that message keeps this
     * flag in step with it.
     */
    private boolean retryScheduled;

    /**
     * getMemoryClass is in megabytes, so the byte budget is 1024*1024*memClass/16. For example a
     * 64 MB class gives 4,194,304 bytes (4 MB). The int arithmetic stays in range for memory
     * classes below 2048.
     */
    void setupBitmapCache(Context c) {
        final int memClass = ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Use 1/16th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 16;
        // Entries are weighed by their pixel bytes (row bytes times height), so the cache evicts
        // by memory use rather than by entry count.
        bitmapCache = new LruCache<Long, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Long key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    /**
     * Runs on the single-thread executor created in setup, so thumbnails decode one at a time off
     * the handler thread. A file that fails to decode leaves nothing in the cache and triggers no
     * redraw, so the row stays without a thumbnail.
     */
    class BitmapLoader implements Runnable {
        String path;
        Long key;

        BitmapLoader(Long key, String path) {
            this.key = key;
            this.path = path;
        }

        @Override
        public void run() {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) return;
            // The cache is written here on the executor thread and read by getView on the handler
            // thread. The redraw message below is posted only after the put has completed.
            bitmapCache.put(key, bitmap);
            // need to force update now
            msgHandler.sendEmptyMessageDelayed(MSG_BITMAP_LOADED, 1);
        }
    }

    private LruCache<Long, Bitmap> bitmapCache;

    // audio icon

    private Drawable audio_icon;

    /**
     * Builds the default audio-row icon from the embedded AudioIcon byte array. setAudioIcon can
     * replace it later, and getView uses whichever drawable is current.
     */
    void buildDrawables() {
        // decode audio into a bitmap
        audio_icon = new BitmapDrawable(BitmapFactory.decodeByteArray(AudioIcon.bytes, 0, AudioIcon.bytes.length));
    }

    /**
     * Replaces the shared icon drawn on every audio row. The list shows the new icon when rows are
     * next drawn.
     */
    void setAudioIcon(Drawable audioIcon) {
        audio_icon = audioIcon;
    }

    // recording and playback

    private MediaPlayer player;
    private MediaRecorder recorder;
    private AudioPlaybackCompletionListener playbackListener;
    private String recorderPath;
    /**
     * Wall-clock start time of the current recording, or -1 when nothing is recording.
     * Elapsed-time display, the dialog's screen choice and teardown all test this value.
     */
    private long recording;

    private HashMap<String, CysatoRemoteConnection.CysatoTransferMonitor> transfers;
    private HashMap<String, Long> transferHistory;

    /**
     * Remembers which message is playing (id 0 denotes the user's unsent recording), plus the list
     * position and button currently showing "Stop". Rows are recycled, so on completion the button
     * is reset only if its tag still equals the stored position; a button since reused for another
     * row is left alone.
     */
    class AudioPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
        Long id;
        Integer position;
        Button button;

        AudioPlaybackCompletionListener(Long id, Integer p, Button b) {
            this.id = id;
            this.button = b;
            this.position = p;
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // metadata refresh required
            if (position == null) return;
            // The Play and Stop buttons carry their row position as a tag; the dialog's play
            // button is tagged -1 to match the position setupPlayback receives for the unsent
            // recording.
            if (button != null && position.equals(button.getTag())) {
                button.setText("Play");
            }
            // Clearing id means the next redraw no longer shows a live position or "Stop" for that
            // row.
            id = null;
            position = null;
        }
    }

    /**
     * Creates the recorder lazily and prepares it once per output file. recorderPath stays set
     * until the recording is sent or cancelled, so reopening the dialog reuses the same prepared
     * file. The method returns null if the connection cannot create the file; if only prepare
     * fails, the error is printed and the path is still returned.
     */
    String initializeRecorder() {
        if (recorder == null) recorder = new MediaRecorder();
        // setup audio file
        if (recorderPath == null) {
            try {
                recorder.reset();
                recorderPath = connection.createAudioFile(null).getAbsolutePath();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                recorder.setOutputFile(recorderPath);
                try {
                    // The recorder must be prepared before startRecording calls start on it.
                    recorder.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception re) {
                Log.v("CysatoCore", "Exception obtaining audio file [" + re.getMessage() + "]", re);
            }
        }
        return recorderPath;
    }

    /**
     * A two-screen dialog inside a ViewSwitcher: a record screen (Record/Stop, elapsed time,
     * Cancel) and a review screen (Play, elapsed/duration, Send, Cancel). The ids 1 to 3 are
     * repeated across the two screens; each RelativeLayout resolves its rules only among its own
     * children, so the repeats do not clash.
     */
    class AudioRecorderDialog extends Dialog implements android.view.View.OnClickListener {
        private Button record;
        private Button recordCancel;
        private Button play;
        private Button send;
        private Button sendCancel;
        private TextView recordElapsedTime;
        private TextView playElapsedTime;
        private ViewSwitcher core;
        private RelativeLayout recordView;
        private RelativeLayout playView;
        private String path;

        public AudioRecorderDialog(Context context) {
            super(context);
            // make sure that we have this set up
            path = initializeRecorder();
            // don't allow cancel: we need to go through close()
            setCancelable(false);
            // Without an output file there is nothing to record into, so the dialog is dismissed
            // immediately and its views are never built.
            if (path == null) {
                Toast.makeText(getContext(), "The audio message file could not be created: please check that your SD card is plugged in and is not mounted on a computer and try again later.", Toast.LENGTH_SHORT).show();
                dismiss();
            } else {
                buildView();
            }
        }

        /**
         * Constructs both screens in code, then chooses which screen to show and how to restore
         * the buttons from the shared recording and playback state. That state may have been
         * carried over from another dialog or view instance.
         */
        void buildView() {
            core = new ViewSwitcher(getContext());
            // inflate the first screen
            recordView = new RelativeLayout(getContext());
            core.addView(recordView);
            // inflate the second screen
            playView = new RelativeLayout(getContext());
            core.addView(playView);
            //
            record = new Button(getContext());
            record.setText("Record");
            record.setId(1);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(5, 0, 0, 0);
            recordView.addView(record, lp);
            record.setOnClickListener(this);
            //
            recordCancel = new Button(getContext());
            recordCancel.setText("Cancel");
            recordCancel.setId(2);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 0, 5, 0);
            recordView.addView(recordCancel, lp);
            recordCancel.setOnClickListener(this);
            //
            recordElapsedTime = new TextView(getContext());
            recordElapsedTime.setTextColor(text_color);
            recordElapsedTime.setText("00:00");
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.RIGHT_OF, 1);
            lp.addRule(RelativeLayout.LEFT_OF, 2);
            lp.setMargins(5, 0, 5, 0);
            recordView.addView(recordElapsedTime, lp);
            //
            play = new Button(getContext());
            play.setText("Play");
            play.setId(1);
            // -1 matches the position that setupPlayback is given for the unsent recording, so the
            // completion listener's tag check resets this button to "Play".
            play.setTag(-1);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(5, 0, 0, 0);
            playView.addView(play, lp);
            play.setOnClickListener(this);
            //
            sendCancel = new Button(getContext());
            sendCancel.setText("Cancel");
            sendCancel.setId(2);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 0, 5, 0);
            playView.addView(sendCancel, lp);
            sendCancel.setOnClickListener(this);
            //
            send = new Button(getContext());
            send.setText("Send");
            send.setId(3);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.LEFT_OF, 2);
            lp.setMargins(0, 0, 5, 0);
            playView.addView(send, lp);
            send.setOnClickListener(this);
            //
            playElapsedTime = new TextView(getContext());
            playElapsedTime.setText("00:00");
            playElapsedTime.setTextColor(text_color);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.RIGHT_OF, 1);
            lp.addRule(RelativeLayout.LEFT_OF, 3);
            lp.setMargins(5, 0, 5, 0);
            playView.addView(playElapsedTime, lp);
            //
            core.setBackgroundColor(Color.WHITE);
            core.setPadding(0, 5, 0, 0);
            setContentView(core);
            setTitle("Record Message:");
            // figure out if we have recorded any files
            if (recording == -1L) {
                // not currently recording
                File f = new File(path);
                // A non-empty file means a finished but unsent recording exists, so the dialog
                // opens directly on the review screen.
                if (f.exists() && f.length() > 0) {
                    // we have a file!
                    core.showNext();
                }
                // determine if we have a current playback
                if (player != null && player.isPlaying()) {
                    // Only playback of the unsent recording (id 0) is re-attached to this dialog's
                    // play button, and its ticker is restarted. Any other audio still playing is
                    // stopped, and the listener is cleared so no list row keeps showing "Stop".
                    if (playbackListener != null && playbackListener.id != null && playbackListener.id.longValue() == 0) {
                        // user recording
                        setupPlayback(0L, -1, play);
                        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    } else {
                        // user didn't record, so it must be a background playback
                        player.stop();
                        if (playbackListener != null) {
                            playbackListener.button = null;
                            playbackListener.id = null;
                            playbackListener.position = null;
                        }
                    }
                }
            } else {
                // fix up the display
                record.setText("Stop");
            }
        }

        /**
         * ard is cleared first so that handler messages stop routing recorder events to this
         * dialog. Then an active recording is stopped, or playback of the unsent recording is
         * halted; other audio is left playing.
         */
        void close() {
            ard = null;
            dismiss();
            // stop any playback
            if (recording != -1) {
                // shut off the recording
                try {
                    stopRecording();
                } catch (Exception e) {
                    // ignore
                    Log.v("CysatoCore", "Exception stopping recording [" + e.getMessage() + "]", e);
                }
            } else if (player != null && player.isPlaying() && playbackListener != null && playbackListener.id != null && playbackListener.id.longValue() == 0L) {
                // we're playing back a recording
                player.stop();
            }
        }

        @Override
        public void onClick(View view) {
            // The record button toggles on recording != -1. Stopping switches to the review screen
            // and prepares the file without starting it, so that the duration is known; starting
            // relabels the button as "Stop".
            if (view == record) {
                if (recording != -1) {
                    // saving recording
                    try {
                        // stopRecording throws when the recorder cannot stop (for example when
                        // nothing was captured), and in that case the screen is not switched.
                        if (stopRecording()) {
                            core.showNext();
                            // playback
                            playFile(recorderPath, false);
                            updateDuration();
                        }
                    } catch (Exception re) {
                        Log.v("CysatoCore", "Exception stopping recording [" + re.getMessage() + "]", re);
                    }
                } else {
                    try {
                        startRecording();
                        record.setText("Stop");
                    } catch (Exception re) {
                        Log.v("CysatoCore", "Exception starting recording [" + re.getMessage() + "]", re);
                    }
                }
            } else if (view == recordCancel) {
                // Both Cancel buttons discard the unsent file and clear recorderPath, so the next
                // initializeRecorder call creates and prepares a fresh file.
                if (recorderPath == null) return;
                close();
                // got a path, so we were prepared? delete this file
                File output = new File(recorderPath);
                if (output.exists()) output.delete();
                recorderPath = null;
            } else if (view == sendCancel) {
                if (recorderPath == null) return;
                close();
                // got a path, so we were prepared? delete this file
                File output = new File(recorderPath);
                if (output.exists()) output.delete();
                recorderPath = null;
            } else if (view == play) {
                // Toggles playback of the unsent recording. Stopping also removes the display
                // ticker; a play failure shows a toast and dismisses the dialog.
                if (recorderPath == null) return;
                if (player.isPlaying()) {
                    msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
                    player.stop();
                    play.setText("Play");
                } else {
                    try {
                        playFile(recorderPath, true);
                        setupPlayback(0L, -1, (Button) view);
                        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "The recorded audio message could not be played. Please try again later.", Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                }
            } else if (view == send) {
                // Hands the recorded file to the connection's queue and clears recorderPath, so
                // the next recording goes to a new file.
                if (recorderPath == null) return;
                close();
                File output = new File(recorderPath);
                connection.queueAudioMessage(Uri.fromFile(output), output);
                recorderPath = null;
            }
        }

        /**
         * Used when recording is stopped from outside the dialog: by the 5-minute cap, or by
         * handleStop.
         */
        void stoppedRecording() {
            // something stopped the recording
            try {
                if (stopRecording()) {
                    core.showNext();
                }
            } catch (Exception re) {
                Log.v("CysatoCore", "Exception stopping recording [" + re.getMessage() + "]", re);
            }
            record.setText("Record");
        }

        void stoppedPlaying() {
            play.setText("Play");
        }

        /**
         * While recording, shows wall-clock time since start; for example, a start 75,000 ms ago
         * shows "01:15". Otherwise it shows the player's current position over its total duration,
         * which needs a prepared player.
         */
        void updateDuration() {
            if (recording != -1L) {
                recordElapsedTime.setText(formatMillis((long) (System.currentTimeMillis() - recording), false));
            } else {
                playElapsedTime.setText(formatMillis((long) player.getCurrentPosition(), false) + "/" + formatMillis((long) player.getDuration(), false));
            }
        }
    }

    private AudioRecorderDialog ard;

    /**
     * The first call creates the completion listener and registers it on the player. Later calls
     * reuse it, first returning the previously bound button to "Play" if that button still shows
     * the same row, then binding the new row. The unsent recording uses id 0L and position -1.
     */
    void setupPlayback(Long id, Integer position, Button b) {
        // check to see if a previously started audio is playing
        if (playbackListener == null) {
            // no listener, so set up a new one
            playbackListener = new AudioPlaybackCompletionListener(id, position, b);
            player.setOnCompletionListener(playbackListener);
        } else {
            // listener is present, so release the old UI
            if (playbackListener.button != null && playbackListener.position != null && playbackListener.position.equals(playbackListener.button.getTag())) {
                playbackListener.button.setText("Play");
            }
            playbackListener.button = b;
            playbackListener.id = id;
            playbackListener.position = position;
        }
        b.setText("Stop");
    }

    /**
     * reset is needed before setDataSource on a player that has been used before. prepare is
     * synchronous. With forceStart false the file is only prepared, which is enough to read its
     * duration.
     */
    void playFile(String path, boolean forceStart) throws Exception {
        player.reset();
        player.setDataSource(path);
        player.prepare();
        if (forceStart) player.start();
    }

    /**
     * MediaRecorder.stop throws if no valid audio was captured; callers catch the exception. On
     * success it also cancels the 5-minute cap and the display ticker, so neither fires for a
     * finished recording.
     */
    boolean stopRecording() throws Exception {
        recorder.stop();
        recording = -1L;
        // kill the stop recording message, if present
        msgHandler.removeMessages(MSG_STOP_RECORDING);
        msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
        return true;
    }

    /**
     * Needs the recorder prepared by initializeRecorder. It records the start time, posts the
     * 300000 ms cap and starts the 500 ms display ticker.
     */
    void startRecording() throws Exception {
        recorder.start();
        recording = System.currentTimeMillis();
        msgHandler.sendEmptyMessageDelayed(MSG_STOP_RECORDING, 300000);
        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
    }

    /**
     * Stops any recording and any playback, for example when the host is leaving. recording is
     * cleared before the dialog is told, and listener fields are cleared so that redraws stop
     * showing "Stop" or a live position.
     */
    void handleStop() {
        if (recording != -1L) {
            recording = -1L;
            if (ard != null) {
                ard.stoppedRecording();
            }
            else if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception e) {

                }
            }
        }
        if (player == null) return; // not ready yet
        if (player.isPlaying()) {
            player.stop();
            if (playbackListener != null) {
                // periodic refresh via Handler will take care of the metadata refresh and UI
                playbackListener.button = null;
                playbackListener.id = null;
                playbackListener.position = null;
            }
            if (ard != null) ard.stoppedPlaying();
        }
    }

    /**
     * Formats as [HH:]MM:SS[.mmm], with the hours part only when at least one full hour has
     * passed. For example 3,723,045 ms gives "01:02:03", or "01:02:03.045" with millis. Hours of
     * 100 or more keep all their digits, because only a single leading zero is trimmed.
     */
    private static String formatMillis(long durationMillis, boolean includeMillis) {
        StringBuilder buf = new StringBuilder(12);
        if (durationMillis < 0) {
            buf.append('-');
            durationMillis = -durationMillis;
        }

        // Example: 3,723,045 / 3,600,000 = 1 hour. The lines below take minutes and seconds from
        // the remainders, so each field stays below 60.
        long hours = durationMillis / (3600 * 1000);
        if (hours > 0) {
            String tmp = "0" + hours;
            buf.append((tmp.length() > 2) ? tmp.substring(1) : tmp);
            buf.append(":");
        }

        // Prefixing "0" and keeping the last two characters pads single digits: 2 becomes "02",
        // and 45 stays "45".
        String tmp = "0" + (durationMillis % (3600 * 1000)) / (60 * 1000);
        buf.append(tmp.substring(tmp.length() - 2));
        buf.append(":");
        tmp = "0" + (durationMillis % (60 * 1000)) / 1000;
        buf.append(tmp.substring(tmp.length() - 2));

        if (includeMillis) {
            buf.append(".");
            tmp = "00" + (durationMillis % 1000);
            buf.append(tmp.substring(tmp.length() - 3));
        }

        return buf.toString();
    }

    // general user interface handlers

    void processURL(String url) {
        // The toast shows even when a listener then handles the URL. Only when no listener takes
        // it is the browser opened, 5000 ms later, which gives the toast time to appear first.
        if (URLToastsEnabled) Toast.makeText(getContext(), "Opening " + url + "...", Toast.LENGTH_LONG).show();
        if((mURLListener != null) && (mURLListener.onURL(url))) {
            // the listener handled it, so do nothing
        } else {
            Message m = Message.obtain();
            m.what = MSG_OPEN_URL;
            m.obj = url;
            msgHandler.sendMessageDelayed(m, 5000);
        }
    }

    private static final long DELAY_OPEN_URL = 5000L;

    /**
     * Call this method to set up the CysatoChatView
     *
     * @param appId
     */
    public boolean setAppId(String appId) {
        // Blank or null values are rejected and the previous value is kept. Accepted values are
        // stored untrimmed, and the connection reads them through the Host getters.
        if (appId == null || "".equals(appId.trim())) return false;
        this.appId = appId;
        return true;
    }

    /**
     * Call this method to set up the CysatoChatView
     *
     * @param permission
     */
    public boolean setPermission(String permission) {
        if (permission == null || "".equals(permission.trim())) return false;
        this.permission = permission;
        return true;
    }

    /**
     * Call this method to set up the CysatoChatView
     *
     * @param peer
     */
    public boolean setPeer(String peer) {
        // Must be set before start() or resume() for the conversation to be a peer chat, because
        // fillData chooses the peer history from this field.
        if (peer == null || "".equals(peer.trim())) return false;
        this.peer = peer;
        return true;
    }

    public boolean setPeerPermission(String peerPermission) {
        if (peerPermission == null || "".equals(peerPermission.trim())) return false;
        this.peerPermission = peerPermission;
        return true;
    }

    /**
     * The user-data setters below all trim and store into userData. They return false on blank
     * input, or when the JSON put fails, leaving any earlier value in place.
     */
    public boolean setName(String name) {
        if (name == null || "".equals(name.trim())) return false;
        try {
            userData.put("com.cysato.name", name.trim());
            return true;
        } catch (JSONException jso) {
            // ignore
            return false;
        }
    }

    /**
     * Unlike the other setters only null is rejected, so a blank context is stored as an empty
     * string.
     */
    public boolean setContext(String userContext) {
        if (userContext == null) return false;
        try {
            userData.put("com.cysato.context", userContext.trim());
            return true;
        } catch (JSONException jso) {
            // ignore
            return false;
        }
    }

    public boolean setUserID(String userId) {
        if (userId == null || "".equals(userId.trim())) return false;
        try {
            userData.put("com.cysato.deviceid", userId.trim());
            return true;
        } catch (JSONException jso) {
            // ignore
            return false;
        }
    }

    public boolean setLocation(String location) {
        if (location == null || "".equals(location.trim())) return false;
        try {
            userData.put("com.cysato.location", location.trim());
            return true;
        } catch (JSONException jso) {
            // ignore
            return false;
        }
    }

    /**
     * Trims and then requires a full EMAIL_ADDRESS match. Blank or non-matching input returns
     * false without changing any stored email.
     */
    public boolean setEmail(String email) {
        if (email == null) return false;
        String em = email.trim();
        if (!"".equals(em)) {
            if (EMAIL_ADDRESS.matcher(em).matches()) {
                try {
                    userData.put("com.cysato.email", em);
                    return true;
                } catch (JSONException jso) {
                    // ignore
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * JSONObject rejects NaN and infinite numbers with a JSONException, so such a location returns
     * false. Latitude may already have been written when that happens.
     */
    public boolean setGeolocation(Location location) {
        if (location == null) return false;
        try {
            userData.put("com.cysato.latitude", location.getLatitude());
            userData.put("com.cysato.longitude", location.getLongitude());
            return true;
        } catch (JSONException jso) {
            // ignore
            return false;
        }
    }

    /**
     * Clearing the static gcmId affects every instance, and it stops the next init from
     * overwriting this token with the older id.
     */
    public boolean setPushToken(String pushToken) {
        if (pushToken == null || "".equals(pushToken.trim())) return false;
        try {
            userData.put("com.cysato.token", pushToken.trim());
            // invalidate the current GCM ID and use this one instead
            gcmId = null;
            return true;
        } catch (JSONException jso) {
            // ignore
            return false;
        }
    }

    /**
     * Stores a fixed marker in place of a token. A later init with a non-null gcmId would replace
     * it.
     */
    public boolean flushPushToken() {
        try {
            userData.put("com.cysato.token", "<flush>");
            return true;
        } catch (JSONException jso) {
            // ignore
            return false;
        }
    }

    // UI handlers

    @Override
    public void onClick(View view) {
        // Only non-blank trimmed text is sent. A cursor refresh is posted so the newly stored
        // message shows up, and then the field is cleared.
        if (view == send) {
            String line = input.getText().toString().trim();
            if (line.length() > 0) {
                connection.sendTextMessage(line);
                msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
                input.setText("");
            }
        }
    }

    public void setURLToastsEnabled(boolean enabled) {
        URLToastsEnabled = enabled;
    }

    public boolean areURLToastsEnabled() {
        return URLToastsEnabled;
    }

    /**
     * Creates a new dialog on every call and records it in ard, so that handler events for
     * recording go to it. It needs the connection (to create the audio file), so it is only usable
     * after start() or resume().
     */
    public AudioRecorderDialog getAudioRecordingDialog() {
        ard = new AudioRecorderDialog(getContext());
        return ard;
    }

    private SimpleCursorAdapter adapter;
    private int ROW_COL_FROM;
    private int ROW_COL_BODY;
    private int ROW_COL_CREATED;
    private int ROW_COL_REMOTEID;
    private int ROW_COL_TYPE;
    private int ROW_COL_SENDER;
    private int ROW_COL_TO;
    private int ROW_COL_ATTRIB;
    private int ROW_COL_SUBTYPE;
    private int ROW_COL_CONTEXT;
    private int ROW_COL_ID;

    /**
     * The adapter is given an empty column mapping and layout 0, because getView builds and fills
     * every row itself.
     */
    private void fillData() {
        Cursor msgHistory = null;
        // load the conversation history
        if (peer == null) msgHistory = connection.loadSupportMessages();
        else msgHistory = connection.loadPeerMessages(peer);

        // Now create a simple cursor adapter and set it to display
        String[] from = new String[]{};
        int[] to = new int[]{};
        // Replaces the adapter on every init; the ROW_COL indexes resolved by the previous adapter
        // stay as they are.
        adapter = new MessagesAdapter(getContext(), 0, msgHistory, from, to);
        list.setAdapter(adapter);
        list.setSelection(adapter.getCount() - 1);
    }

    /**
     * 18 hours (64,800,000 ms): a message older than this always shows its timestamp. 15 minutes
     * (900,000 ms): the minimum gap to the previous row before a timestamp is shown again.
     */
    private static final long ALWAYS_SHOW_TIME_INTERVAL = 18L * 60L * 60L * 1000L;
    private static final long MAX_CONVERSATION_TIME_INTERVAL = 15L * 60L * 1000L;

    /**
     * Marks that messages have arrived, tells the status listener, and posts a cursor refresh so
     * that the new row appears at the bottom.
     */
    void processChatMessage(ChatMessage m) {
        if(!messagesReceived) messagesReceived = true;
        if(mStatusListener != null) mStatusListener.onMessageReceived(m);
        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
    }

    /**
     * One adapter handles every message type on rows built by buildMessageLayout. Each row's
     * action button is tagged with its cursor position, and this class is its click listener.
     */
    class MessagesAdapter extends SimpleCursorAdapter implements android.view.View.OnClickListener {
        Context c;
        long lastTime;

        MessagesAdapter(Context context, int view, Cursor cursor, String[] from, int[] to) {
            super(context, view, cursor, from, to);
            c = context;
        }

        @Override
        public void onClick(View view) {
            // Buttons without a position tag are ignored.
            Integer pos = (Integer) view.getTag();
            if (pos == null) return;
            // The action is chosen from the button's current label, so the labels set in getView
            // ("Download", "View", "Play", "Stop", "Unavailable") and the checks here must stay
            // identical.
            if (Button.class.isInstance(view)) {
                // handle button actions
                Button b = (Button) view;
                //
                if ("Download".equals(b.getText())) {
                    // download
                    // get the data for this row
                    Cursor s = getCursor();
                    s.moveToPosition(pos);
                    downloadFile(s.getLong(ROW_COL_ID));
                } else if ("View".equals(b.getText())) {
                    // view
                    // get the data for this row
                    Cursor s = getCursor();
                    s.moveToPosition(pos);
                    String attribs = s.getString(ROW_COL_ATTRIB);
                    // launch the image viewing intent
                    displayImage(attribs);
                } else if ("Play".equals(b.getText())) {
                    // get the data for this row
                    Cursor s = getCursor();
                    s.moveToPosition(pos);
                    // launch intent
                    String attribs = s.getString(ROW_COL_ATTRIB);
                    if (playAudio(attribs)) {
                        setupPlayback(s.getLong(ROW_COL_ID), pos, b);
                        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    }
                } else if ("Stop".equals(b.getText())) {
                    // stop current playback
                    if (player.isPlaying()) player.stop();
                    // A "Stop" label is only set when a playback listener exists, so the listener
                    // can be cleared here without a null check on that path.
                    b.setText("Play");
                    playbackListener.button = null;
                    playbackListener.id = null;
                    playbackListener.position = null;
                } else if ("Unavailable".equals(b.getText())) {
                    // get the data for this row
                    Cursor s = getCursor();
                    s.moveToPosition(pos);
                    unavailable(s.getString(ROW_COL_SUBTYPE));
                }

            }
        }

        /**
         * The cursor is shared, so every field of row pos is read first; only then is the cursor
         * moved to pos+1 and pos-1 to look at neighbouring senders and times. Each branch shows
         * only the widgets its message type uses and hides the rest, since recycled rows keep
         * whatever state the previous type left.
         */
        public View getView(int pos, View inView, ViewGroup parent) {
            View v = inView;
            if (v == null) {
                v = buildMessageLayout();
            }

            Cursor s = getCursor();
            s.moveToPosition(pos);

            // inner views
            if (pos > 0)
                v.setPadding(v.getPaddingLeft(), 5, v.getPaddingRight(), v.getPaddingBottom());

            // These lookups depend on the ids given in buildMessageLayout. A view passed in must
            // have been built by that method.
            TextView content = (TextView) v.findViewById(CONTENT_ID);
            TextView timestamp = (TextView) v.findViewById(TIMESTAMP_ID);
            ImageView iv = (ImageView) v.findViewById(THUMB_ID);
            ProgressBar ivpb = (ProgressBar) v.findViewById(PROGRESS_ID);
            TextView ivtimestamp = (TextView) v.findViewById(THUMB_TIMESTAMP_ID);
            Button go = (Button) v.findViewById(GO_ID);
            TextView detail = (TextView) v.findViewById(DETAIL_ID);
            //
            // setting the column enumeration
            //
            if (ROW_COL_FROM == -1) {
                // Resolved once per adapter from the first row drawn. getColumnIndex returns -1
                // for a missing column.
                ROW_COL_ID = s.getColumnIndex("_id");
                ROW_COL_TYPE = s.getColumnIndex("_type");
                ROW_COL_SUBTYPE = s.getColumnIndex("_subtype");
                ROW_COL_FROM = s.getColumnIndex("_from");
                ROW_COL_BODY = s.getColumnIndex("_body");
                ROW_COL_CREATED = s.getColumnIndex("_created");
                ROW_COL_REMOTEID = s.getColumnIndex("_rid");
                ROW_COL_SENDER = s.getColumnIndex("_sender");
                ROW_COL_TO = s.getColumnIndex("_to");
                ROW_COL_ATTRIB = s.getColumnIndex("_attributes");
                ROW_COL_CONTEXT = s.getColumnIndex("_context");
            }
            Long id = s.getLong(ROW_COL_ID);
            String from = s.getString(ROW_COL_FROM);
            String type = s.getString(ROW_COL_TYPE);
            String body = s.getString(ROW_COL_BODY);
            String remoteId = s.getString(ROW_COL_REMOTEID);
            String sender = s.getString(ROW_COL_SENDER);
            String context = s.getString(ROW_COL_CONTEXT);
            long created = s.getLong(ROW_COL_CREATED);
            String subtype = s.getString(ROW_COL_SUBTYPE);
            // Text and link messages use the content and timestamp views and hide the thumbnail,
            // progress bar, action button and detail widgets.
            if ("text".equals(subtype) || "url".equals(subtype)) {
                //
                // text message
                //
                // reset the view setup
                iv.setVisibility(View.GONE);
                ivpb.setVisibility(View.GONE);
                ivtimestamp.setVisibility(View.GONE);
                go.setVisibility(View.GONE);
                //
                content.setVisibility(View.VISIBLE);
                timestamp.setVisibility(View.VISIBLE);
                detail.setVisibility(View.GONE);
                //
                String nextSender = null, lastSender = null;
                long lastCreated = -1L;
                // Finds the next row's sender (to decide whether this row ends a run) and the
                // previous row's sender and time (for grouping and timestamp gaps). At pos 0
                // lastCreated stays -1, but pos 0 always shows its timestamp anyway.
                if ((1 + pos) < getCursor().getCount()) {
                    s.moveToPosition(1 + pos);
                    nextSender = s.getString(ROW_COL_SENDER);
                }
                if (pos > 0) {
                    s.moveToPosition(pos - 1);
                    lastSender = s.getString(ROW_COL_SENDER);
                    lastCreated = s.getLong(ROW_COL_CREATED);
                }
                //
                boolean local = (("_".equals(remoteId)) ? true : false);
                boolean repeatSender = false;
                if (sender != null) {
                    repeatSender = sender.equals(lastSender);
                }
                //
                String txt = null;
                // The body is HTML-escaped and newlines become <br />. The first message of a run
                // gets a bold "Me:" or sender-name prefix; a repeated sender gets the bare body
                // with zero margins so consecutive messages sit together.
                if ("text".equals(subtype)) {
                    if (repeatSender) {
                        txt = TextUtils.htmlEncode(body).replaceAll("\n", "<br />");
                        ((RelativeLayout.LayoutParams) content.getLayoutParams()).setMargins(0, 0, 0, 0);
                    } else if (local) txt = "<b>Me: </b>" + TextUtils.htmlEncode(body).replaceAll("\n", "<br />");
                    else txt = "<b>" + htmlText(from) + ": </b>" + TextUtils.htmlEncode(body).replaceAll("\n", "<br />");
                } else if ("url".equals(subtype)) {
                    // A link row shows "[sender] Opening url" in italics for the first message of
                    // a run, and "Opening url" for repeats.
                    if (!repeatSender) {
                        txt = "<i>[" + htmlText(from) + "] Opening " + htmlText(body) + "</i>";
                        ((RelativeLayout.LayoutParams) content.getLayoutParams()).setMargins(0, 0, 0, 0);
                    } else txt = "<i>Opening " + htmlText(body) + "</i>";
                }
                //
                if (txt != null) {
                    content.setText(Html.fromHtml(txt));
                    // Linkify runs after the HTML conversion so that addresses inside the escaped
                    // text become clickable.
                    Linkify.addLinks(content, Linkify.ALL);
                }
                // Timestamp rule: a row whose next row has the same sender hides its timestamp
                // (the run's last row carries it). Otherwise it shows for the first row, for rows
                // older than 18 hours, or when the gap to the previous row exceeds 15 minutes. For
                // example, a previous row at 10:00 and this one at 10:20 shows it, but at 10:10 it
                // does not.
                if (local) v.setBackgroundColor(local_color);
                else v.setBackgroundColor(remote_color);
                // check to see whether we need a timestamp
                if (sender != null && sender.equals(nextSender)) {
                    // the next message from the same sender carries the timestamp
                    timestamp.setVisibility(View.GONE);
                } else if ((pos == 0) || ((System.currentTimeMillis() - created) > ALWAYS_SHOW_TIME_INTERVAL)) {
                    // first or old message, so show it
                    timestamp.setText(DateUtils.getRelativeDateTimeString(c, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    // Relative wording at minute resolution, switching to absolute dates beyond a
                    // week.
                    timestamp.setVisibility(View.VISIBLE);
                } else if (((created - lastCreated) > MAX_CONVERSATION_TIME_INTERVAL)) {
                    // only show timestamp if we're at least 15 minutes apart
                    timestamp.setText(DateUtils.getRelativeDateTimeString(c, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    timestamp.setVisibility(View.VISIBLE);
                } else {
                    // not time to show yet
                    timestamp.setVisibility(View.GONE);
                }
            } else if ("image".equals(subtype)) {
                // The attributes are read before the cursor moves to the neighbouring rows below.
                String attribs = s.getString(ROW_COL_ATTRIB);
                //
                // image message
                //
                content.setVisibility(View.GONE);
                timestamp.setVisibility(View.GONE);
                //
                iv.setVisibility(View.VISIBLE);
                ivpb.setVisibility(View.VISIBLE);
                ivtimestamp.setVisibility(View.VISIBLE);
                go.setVisibility(View.VISIBLE);
                detail.setVisibility(View.GONE);
                //
                String nextSender = null, lastSender = null;
                long lastCreated = -1L;
                if ((1 + pos) < getCursor().getCount()) {
                    s.moveToPosition(1 + pos);
                    nextSender = s.getString(ROW_COL_SENDER);
                }
                if (pos > 0) {
                    s.moveToPosition(pos - 1);
                    lastSender = s.getString(ROW_COL_SENDER);
                    lastCreated = s.getLong(ROW_COL_CREATED);
                }
                //
                boolean local = ((sender == null) || ((connection != null) && (connection.getDeviceID().equals(sender))));
                boolean repeatSender = false;
                if (sender != null) {
                    repeatSender = sender.equals(lastSender);
                }
                if (local) v.setBackgroundColor(local_color);
                else v.setBackgroundColor(remote_color);
                //
                JSONObject attr = null;
                // bitmap caching
                Object[] tag = (Object[]) iv.getTag();
                // The ImageView tag is {message id, bitmap}. A bitmap no longer in the cache (for
                // example after eviction) is recycled when the view is cleared or reused; one
                // still cached is left alone because the cache owns it.
                if (attribs == null && id != null) {
                    // either we're about to display the ellipsis, or we removed the thumbnail.
                    // either way, it means we need to release a bitmap if it isn't in the cache.
                    if (tag != null) {
                        // we've got a tag, but no attribs.
                        // was there a bitmap attached here?
                        if (!bitmapCache.containsKey((Long) tag[0])) {
                            Bitmap b = (Bitmap) tag[1];
                            b.recycle();
                        }
                    }
                    Drawable d = iv.getDrawable();
                    if (d != null) d.setCallback(null);
                    iv.setImageDrawable(null);
                    iv.setTag(null);
                } else if (tag == null || !tag[0].equals(id)) {
                    // reclaim the bitmap attached here, we're about to display another one
                    if (tag != null) {
                        // we've got tag, but it no longer matches the id.
                        // was there a bitmap attached here?
                        if (!bitmapCache.containsKey((Long) tag[0])) {
                            Bitmap b = (Bitmap) tag[1];
                            b.recycle();
                        }
                    }
                    Drawable d = iv.getDrawable();
                    if (d != null) d.setCallback(null);
                    iv.setImageDrawable(null);
                    iv.setTag(null);
                    // we don't have a bitmap attached, so lets look
                    if (bitmapCache.containsKey(id)) {
                        // pump it out
                        Bitmap b = bitmapCache.get(id);
                        iv.setImageBitmap(b);
                        iv.setTag(new Object[]{id, b});
                    } else {
                        // no bitmap set up
                        try {
                            // attr is parsed only on this cache-miss path. When the bitmap is
                            // cached or already attached, attr stays null below, and the
                            // "unavailable" check falls through to the pending and View checks.
                            attr = (JSONObject) new JSONTokener(attribs).nextValue();
                            if (attr.has("thumbfile")) {
                                String path = attr.getString("thumbfile");
                                File f = new File(path);
                                // A local file is trusted as is. A remote file must have exactly
                                // the size recorded in thumbsize; anything else means an
                                // incomplete download, so a new thumbnail download is requested
                                // unless the item is marked unavailable.
                                if (f.exists() && (local || f.length() == attr.getLong("thumbsize"))) {
                                    // fire loading thread
                                    exec.execute(new BitmapLoader(id, path));
                                } else if (!local && !attr.has("unavailable"))
                                    downloadThumb(id);
                            } else {
                                if (!local && !attr.has("unavailable"))
                                    downloadThumb(id);
                            }
                        } catch (Exception jse) {
                            Log.v("CysatoCore", "Exception displaying bitmap [" + jse.getMessage() + "]", jse);
                        }
                    }
                }
                // status code. Only check this if we don't have an unavailability flag
                if ((attr != null && attr.has("unavailable"))) {
                    // Unavailable items stop being tracked as transfers and offer only an
                    // "Unavailable" button, which shows a toast.
                    if (transfers.containsKey(remoteId)) {
                        transfers.remove(remoteId);
                        transferHistory.remove(remoteId);
                    }
                    ivpb.setVisibility(View.GONE);
                    go.setTag(pos);
                    go.setText("Unavailable");
                    go.setOnClickListener(this);
                } else if ("pending".equals(context)) {
                    if (transfers.containsKey(remoteId)) {
                        CysatoRemoteConnection.CysatoTransferMonitor tm = transfers.get(remoteId);
                        long size = tm.getTotalSize();
                        long transferred = tm.getTransferredSize();
                        if (size == transferred) {
                            // transfer is now complete!
                            transfers.remove(remoteId);
                            transferHistory.remove(remoteId);
                            ivpb.setVisibility(View.GONE);
                            go.setTag(pos);
                            go.setText("View");
                            go.setOnClickListener(this);
                        } else {
                            // no longer showing download button
                            go.setVisibility(View.GONE);
                            // scale to 10000
                            ivpb.setMax(10000);
                            // The progress is scaled to 0 to 10000 using long arithmetic. For
                            // example 512,000 of 2,048,000 bytes gives 10000*512000/2048000 =
                            // 2500, a quarter bar. When the total equals the transferred count
                            // (including 0 of 0) the branch above reports completion instead, so
                            // this division never sees equal values.
                            ivpb.setProgress((int) (10000L * transferred / size));
                        }
                    } else {
                        // either a new alien thumbnail, or a failed transfer
                        ivpb.setVisibility(View.GONE);
                        // let the user manually click Download
                        go.setTag(pos);
                        // A pending image with no live transfer is either new from a remote
                        // sender, offered as "Download", or local, offered as "View".
                        if (!local)
                            go.setText("Download");
                        else
                            go.setText("View");
                        go.setOnClickListener(this);
                    }
                } else {
                    // Non-pending images are already on the device, so the row just offers "View".
                    ivpb.setVisibility(View.GONE);
                    go.setTag(pos);
                    go.setText("View");
                    go.setOnClickListener(this);
                }
                // check to see whether we need a timestamp
                if (sender != null && sender.equals(nextSender)) {
                    // the next message from the same sender carries the timestamp
                    ivtimestamp.setVisibility(View.GONE);
                } else if ((pos == 0) || ((System.currentTimeMillis() - created) > ALWAYS_SHOW_TIME_INTERVAL)) {
                    // first or old message, so show it
                    ivtimestamp.setText(DateUtils.getRelativeDateTimeString(c, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    ivtimestamp.setVisibility(View.VISIBLE);
                } else if (((created - lastCreated) > MAX_CONVERSATION_TIME_INTERVAL)) {
                    // only show timestamp if we're at least 15 minutes apart
                    ivtimestamp.setText(DateUtils.getRelativeDateTimeString(c, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    ivtimestamp.setVisibility(View.VISIBLE);
                } else {
                    // not time to show yet
                    ivtimestamp.setVisibility(View.GONE);
                }
            } else if ("audio".equals(subtype)) {
                // Audio rows reuse the thumbnail widgets to show the shared audio icon, with the
                // clip length or live position in the detail text.
                String attribs = s.getString(ROW_COL_ATTRIB);
                //
                // audio message
                //
                content.setVisibility(View.GONE);
                timestamp.setVisibility(View.GONE);
                //
                iv.setVisibility(View.VISIBLE);
                ivpb.setVisibility(View.VISIBLE);
                ivtimestamp.setVisibility(View.VISIBLE);
                go.setVisibility(View.VISIBLE);
                detail.setVisibility(View.GONE);
                //
                String nextSender = null, lastSender = null;
                long lastCreated = -1L;
                if ((1 + pos) < getCursor().getCount()) {
                    s.moveToPosition(1 + pos);
                    nextSender = s.getString(ROW_COL_SENDER);
                }
                if (pos > 0) {
                    s.moveToPosition(pos - 1);
                    lastSender = s.getString(ROW_COL_SENDER);
                    lastCreated = s.getLong(ROW_COL_CREATED);
                }
                //
                boolean local = ((sender == null) || ((connection != null) && (connection.getDeviceID().equals(sender))));
                boolean repeatSender = false;
                if (sender != null) {
                    repeatSender = sender.equals(lastSender);
                }
                if (local) v.setBackgroundColor(local_color);
                else v.setBackgroundColor(remote_color);
                //
                // put the audio icon in the view
                Object[] tag = (Object[]) iv.getTag();
                // A recycled view may still hold an image row's thumbnail. It is released under
                // the same cache-ownership rule, and the tag is cleared so a later image row
                // reloads its own bitmap.
                if (tag != null) {
                    // a thumbnail from an earlier image row is still attached.
                    // was there a bitmap attached here?
                    if (!bitmapCache.containsKey((Long) tag[0])) {
                        Bitmap b = (Bitmap) tag[1];
                        b.recycle();
                    }
                    // and now kill that image
                    Drawable d = iv.getDrawable();
                    if (d != null) d.setCallback(null);
                    iv.setTag(null);
                    iv.setImageDrawable(null);
                }
                iv.setImageDrawable(audio_icon);
                // setup the length of the clip
                JSONObject attr = null;
                // When this row is the one playing, the detail text shows "position/duration", and
                // the 500 ms display ticker redraws it. Otherwise it shows the stored duration
                // string unchanged.
                if (attribs != null) {
                    try {
                        attr = (JSONObject) new JSONTokener(attribs).nextValue();
                        if (attr.has("duration") && !attr.has("unavailable")) {
                            if (playbackListener != null && id.equals(playbackListener.id))
                                detail.setText(formatMillis((long) player.getCurrentPosition(), false) + "/" + attr.getString("duration"));
                            else detail.setText(attr.getString("duration"));
                            detail.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception jse) {
                        // ignore
                        Log.v("CysatoCore", "Exception loading duration [" + jse.getMessage() + "]", jse);
                    }
                }
                // now sort out the status code
                if (attr != null && attr.has("unavailable")) {
                    if (transfers.containsKey(remoteId)) {
                        transfers.remove(remoteId);
                        transferHistory.remove(remoteId);
                    }
                    ivpb.setVisibility(View.GONE);
                    go.setTag(pos);
                    go.setText("Unavailable");
                    go.setOnClickListener(this);
                } else {
                    // The boxed position is what gets stored both as the button tag and in the
                    // playback listener, so the completion listener's equals check compares like
                    // with like.
                    Integer p = pos;
                    if ("pending".equals(context)) {
                        if (transfers.containsKey(remoteId)) {
                            CysatoRemoteConnection.CysatoTransferMonitor tm = transfers.get(remoteId);
                            long size = tm.getTotalSize();
                            long transferred = tm.getTransferredSize();
                            if (size == transferred) {
                                // transfer is now complete!
                                transfers.remove(remoteId);
                                transferHistory.remove(remoteId);
                                ivpb.setVisibility(View.GONE);
                                go.setTag(p);
                                go.setText("Play");
                                // data already downloaded: allow it to be played back
                                go.setOnClickListener(this);
                            } else {
                                // no longer showing download button
                                go.setVisibility(View.GONE);
                                detail.setVisibility(View.GONE);
                                // scale to 10000
                                ivpb.setMax(10000);
                                ivpb.setProgress((int) (10000L * transferred / size));
                            }
                        } else {
                            // either a new alien thumbnail, or a failed transfer
                            ivpb.setVisibility(View.GONE);
                            // let the user manually click Download
                            go.setTag(p);
                            if (!local)
                                go.setText("Download");
                            else {
                                // Rebinding the listener to this row's current button keeps "Stop"
                                // and the completion reset pointing at the visible button after
                                // recycling.
                                if (playbackListener != null && id.equals(playbackListener.id)) {
                                    // playback is in progress
                                    go.setText("Stop");
                                    playbackListener.button = go;
                                    playbackListener.position = p;
                                } else {
                                    go.setText("Play");
                                }
                            }
                            go.setOnClickListener(this);
                        }
                    } else {
                        ivpb.setVisibility(View.GONE);
                        // is the local playback active?
                        go.setTag(p);
                        // Downloaded audio offers Play, or Stop when this message is the one
                        // currently playing.
                        if (playbackListener != null && id.equals(playbackListener.id)) {
                            // playback is in progress
                            go.setText("Stop");
                            playbackListener.button = go;
                            playbackListener.position = p;
                        } else {
                            go.setText("Play");
                        }
                        // data already downloaded: allow it to be played back
                        go.setOnClickListener(this);
                    }
                }
                // check to see whether we need a timestamp
                if (sender != null && sender.equals(nextSender)) {
                    // the next message from the same sender carries the timestamp
                    ivtimestamp.setVisibility(View.GONE);
                } else if ((pos == 0) || ((System.currentTimeMillis() - created) > ALWAYS_SHOW_TIME_INTERVAL)) {
                    // first or old message, so show it
                    ivtimestamp.setText(DateUtils.getRelativeDateTimeString(c, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    ivtimestamp.setVisibility(View.VISIBLE);
                } else if (((created - lastCreated) > MAX_CONVERSATION_TIME_INTERVAL)) {
                    // only show timestamp if we're at least 15 minutes apart
                    ivtimestamp.setText(DateUtils.getRelativeDateTimeString(c, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    ivtimestamp.setVisibility(View.VISIBLE);
                } else {
                    // not time to show yet
                    ivtimestamp.setVisibility(View.GONE);
                }
            }
            return v;
        }

    }

    /**
     * A null value renders as the literal text "null" instead of throwing.
     */
    private static String htmlText(String text) {
        return (text == null) ? "null" : TextUtils.htmlEncode(text);
    }

    public boolean wereMessagesReceived() {
        return messagesReceived;
    }

    public void setFeedMode(boolean isFeed) {
        feedMode = isFeed;
    }

    public boolean isInFeedMode() {
        return feedMode;
    }

    /**
     * Child ids within each message row. getView finds its widgets through them, so they must stay
     * distinct within a row.
     */
    private static final int PROGRESS_ID = 0x6a;
    private static final int THUMB_ID = 0x69;
    private static final int CONTENT_ID = 0x68;
    private static final int TIMESTAMP_ID = 0x67;
    private static final int THUMB_TIMESTAMP_ID = 0x6c;
    private static final int GO_ID = 0x6b;
    private static final int DETAIL_ID = 0x6d;

    /**
     * Local rows are drawn white and remote rows light grey. text_color is used for message text
     * and the dialog's timers.
     */
    private int local_color = Color.WHITE;
    private int remote_color = Color.parseColor("#F2F2F2");
    private int text_color = Color.parseColor("#282828");

    /**
     * Builds one row layout that holds the widgets for every message type; getView switches their
     * visibility for each row. The progress bar is horizontal, determinate and hidden until a
     * transfer is in progress.
     */
    protected RelativeLayout buildMessageLayout() {
        RelativeLayout messageBar = new RelativeLayout(getContext());
        TextView content;
        TextView timestamp;
        content = new TextView(getContext());
        content.setId(CONTENT_ID);
        content.setTextColor(text_color);
        content.setTextSize(18f);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 0, 0, 3);
        messageBar.setPadding(5, 0, 5, 0);
        messageBar.addView(content, lp);
        content.setSingleLine(false);
        // add timestamp
        timestamp = new TextView(getContext());
        timestamp.setId(TIMESTAMP_ID);
        timestamp.setTextColor(text_color);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.BELOW, CONTENT_ID);
        messageBar.addView(timestamp, lp);
        //
        ImageView iv = new ImageView(getContext());
        iv.setId(THUMB_ID);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.setMargins(0, 0, 0, 5);
        messageBar.addView(iv, lp);
        //
        ProgressBar pb = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        pb.setVisibility(View.GONE);
        pb.setId(PROGRESS_ID);
        pb.setIndeterminate(false);
        // place to the right of the thumbnail
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, THUMB_ID);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(10, 5, 10, 0);
        messageBar.addView(pb, lp);
        //
        timestamp = new TextView(getContext());
        timestamp.setId(THUMB_TIMESTAMP_ID);
        timestamp.setTextColor(text_color);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.BELOW, THUMB_ID);
        messageBar.addView(timestamp, lp);
        //
        Button view = new Button(getContext());
        view.setId(GO_ID);
        view.setText("View");
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, THUMB_ID);
        lp.setMargins(0, 0, 0, 5);
        messageBar.addView(view, lp);
        //
        TextView tv = new TextView(getContext());
        tv.setId(DETAIL_ID);
        tv.setTextColor(text_color);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.RIGHT_OF, GO_ID);
        messageBar.addView(tv, lp);

        return messageBar;
    }

    /**
     * Does nothing unless connected, so a "Download" click while offline has no effect and the row
     * stays as it is.
     */
    void downloadFile(Long id) {
        if (connection != null && connection.connected()) connection.downloadFile(id);
    }

    void downloadThumb(Long id) {
        if (connection != null && connection.connected()) connection.downloadThumb(id);
    }

    void displayImage(String attribs) {
        if (attribs != null) {
            try {
                JSONObject attr = (JSONObject) new JSONTokener(attribs).nextValue();
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                if (attr.has("contenturi")) {
                    // launch uri
                    intent.setDataAndType(Uri.parse(attr.getString("contenturi")), "image/*");
                    getContext().startActivity(intent);
                    return;
                } else if (attr.has("file")) {
                    intent.setDataAndType(Uri.parse("file://" + attr.getString("file").replace(" ", "%20")), "image/*");
                    getContext().startActivity(intent);
                    return;
                }
            } catch (Exception jse) {
                Log.v("CysatoCore", "Exception displaying bitmap [" + jse.getMessage() + "]", jse);
            }
        }
        Toast.makeText(getContext(), "The image could not be loaded.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts playback of the attribute's "file" path and returns true. It returns false, with a
     * toast, when the attributes are null, have no file, or the player fails.
     */
    boolean playAudio(String attribs) {
        if (attribs != null) {
            try {
                JSONObject attr = (JSONObject) new JSONTokener(attribs).nextValue();
                if (attr.has("file")) {
                    playFile(attr.getString("file"), true);
                    return true;
                }
            } catch (Exception jse) {
                Log.v("CysatoCore", "Exception playing audio [" + jse.getMessage() + "]", jse);
            }
        }
        Toast.makeText(getContext(), "The audio message could not be loaded.", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Only audio and image subtypes produce a message; any other subtype is ignored silently.
     */
    void unavailable(String stype) {
        if ("audio".equals(stype)) {
            Toast.makeText(getContext(), "The selected audio message is no longer available.", Toast.LENGTH_SHORT).show();
        } else if ("image".equals(stype)) {
            Toast.makeText(getContext(), "The selected image is no longer available.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each listener setter replaces the previous listener; null turns that callback off. Listeners
     * are read each time an event is handled.
     */
    public void setStatusListener(StatusListener l) {
        mStatusListener = l;
    }

    public void setExtendedStatusListener(ExtendedStatusListener l) {
        mExtendedStatusListener = l;
    }

    public void setErrorListener(ErrorListener l) {
        mErrorListener = l;
    }

    public void setURLListener(URLListener l) {
        mURLListener = l;
    }

    /**
     * Registers the monitor with its current byte count as the baseline, then redraws so the row
     * shows its progress bar.
     */
    private void handleUploadStart(Object details) {
        // add to transfer list
        Object[] bits = (Object[]) details;
        String rid = bits[0].toString();
        CysatoRemoteConnection.CysatoTransferMonitor tm = (CysatoRemoteConnection.CysatoTransferMonitor) bits[1];
        transfers.put(rid, tm);
        transferHistory.put(rid, tm.getTransferredSize());
        // check in 10ms
        msgHandler.removeMessages(MSG_CHECK_TRANSFERS);
        // Any pending check is removed before a new one is posted 10 ms out, so only one polling
        // chain runs at a time.
        msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 10);
        // refresh adapter
        adapter.notifyDataSetChanged();
    }

    /**
     * Same tracking as uploads; getView decides direction only from the row's pending context and
     * whether it is local.
     */
    private void handleDownloadStart(Object details) {
        Object[] bits = (Object[]) details;
        String rid = bits[0].toString();
        CysatoRemoteConnection.CysatoTransferMonitor tm = (CysatoRemoteConnection.CysatoTransferMonitor) bits[1];
        // add to history
        transfers.put(rid, tm);
        transferHistory.put(rid, tm.getTransferredSize());
        // check in 10ms
        msgHandler.removeMessages(MSG_CHECK_TRANSFERS);
        msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 10);
        // refresh adapter
        adapter.notifyDataSetChanged();
    }

    // check comparison with previous transfer
    private void checkTransfers() {
        // Polls every tracked transfer and redraws when any byte count has changed since the last
        // check. Completed transfers are collected in a separate list because removing entries
        // while iterating the key set would throw ConcurrentModificationException.
        Iterator<String> tkeys = transfers.keySet().iterator();
        boolean refresh = false;
        LinkedList<String> flush = new LinkedList<String>();
        while (tkeys.hasNext()) {
            String key = tkeys.next();
            Long l = transferHistory.get(key);
            CysatoRemoteConnection.CysatoTransferMonitor tm = transfers.get(key);
            Long m = tm.getTransferredSize();
            if (l.longValue() != m.longValue()) {
                transferHistory.put(key, m);
                refresh = true;
            }
            // Completed entries are pruned only on a tick with no progress refresh, so a transfer
            // finishing during active progress waits for a quiet tick. getView also removes
            // entries it draws as complete.
            if (tm.getTotalSize() == tm.getTransferredSize()) {
                flush.add(key);
            }
        }
        // The adapter refresh lets getView move completed rows to their View or Play state.
        if (refresh) adapter.notifyDataSetChanged();
        else if (flush.size() > 0) {
            // prune the collection
            while (!flush.isEmpty()) {
                String key = flush.removeFirst();
                transfers.remove(key);
                transferHistory.remove(key);
            }
        }
        // Polling continues every 250 ms while any transfer is tracked and stops by itself once
        // the map is empty.
        if (transfers.size() > 0) {
            // schedule another comparison
            msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 250);
        }
    }

    /**
     * Marks the connection as in transition and bundles it with the player, the id of any audio
     * playing, the recorder, the unsent file path and the recording start time. retainInstances
     * makes destroy() keep the player and recorder alive; the caller passes the returned object to
     * resume() on the new instance.
     */
    public Object pause() {
        connection.startTransition();
        Retain r = new Retain();
        r.connection = this.connection;
        r.player = this.player;
        r.id = null;
        // Requires that init has run, since the player is created there.
        if (r.player.isPlaying() && playbackListener != null) {
            r.id = this.playbackListener.id;
        }
        r.recorder = this.recorder;
        r.path = this.recorderPath;
        r.recording = this.recording;
        retainInstances = true;
        return r;
    }

    /**
     * Fresh start: a new player, no recorder, and a connection created for this view.
     */
    public void start() {
        init(null);
    }

    /**
     * Only a Retain object from pause() is adopted; any other object is treated like start().
     */
    public void resume(Object state) {
        init(state);
    }

    /**
     * Runs at most once per instance. Feed mode is applied first, then the media objects are
     * restored or created, the push id is installed, the connection is created or re-attached to
     * this view's Host, and finally the history cursor is loaded.
     */
    private void init(Object state) {
        if (configured) return;
        configured = true;
        if(feedMode) {
            activateFeedMode();
        }
        playbackListener = null;
        if (state != null && Retain.class.isInstance(state)) {
            Retain r = (Retain) state;
            this.connection = r.connection;
            this.player = r.player;
            this.recorder = r.recorder;
            this.recorderPath = r.path;
            this.recording = r.recording;
            if (r.id != null) {
                // The restored listener has no position or button yet. getView binds the button
                // when it next draws that message's row.
                playbackListener = new AudioPlaybackCompletionListener(r.id, null, null);
                this.player.setOnCompletionListener(playbackListener);
            }
        } else {
            player = new MediaPlayer();
            recorder = null;
            recording = -1L;
        }
        // A push id set through setGCMID replaces any token already in userData at this point.
        if (gcmId != null) {
            // install in data set
            try {
                userData.put("com.cysato.token", gcmId);
            } catch (JSONException jso) {
                // ignore
            }
        }
        // A retained connection is given this view's Host so that its callbacks reach this
        // instance rather than the old one.
        if (connection == null) connection = new CysatoRemoteConnection(rl);
        else {
            connection.endTransition(rl);
        }
        // When disconnected, the first reconnect attempt runs almost immediately (1 ms) and then
        // repeats through MSG_RETRY. When already connected, the view notifies the listener and
        // enables sending directly.
        if (!connection.connected()) {
            msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 1);
            retryScheduled = true;
        } else {
            // Unlike MSG_CONNECT, this path notifies onConnected for peer chats too.
            if(mStatusListener != null) mStatusListener.onConnected();
            connection.start();
            send.setEnabled(true);
            input.requestFocus();
            msgHandler.removeMessages(MSG_RETRY);
            retryScheduled = false;
        }
        // Must run after the connection is set, because the history cursor comes from it, and the
        // handler's cursor refresh depends on the adapter created here.
        fillData();
    }

    /**
     * Disconnects only when not mid-transition, so a connection handed on by pause() stays open,
     * while shutdown is called in both cases. The executor shutdown also serves as the handler's
     * "destroyed" check that stops further retries.
     */
    public void destroy() {
        if (!connection.isTransitioning() && connection.connected()) {
            connection.disconnect();
        }
        connection.shutdown();

        exec.shutdown();
        msgHandler.removeMessages(MSG_RETRY);
        msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
        retryScheduled = false;
        player.setOnCompletionListener(null);
        if (playbackListener != null) playbackListener.button = null;
        // Without a pause() beforehand, the player is stopped and released, and an active
        // recording is stopped and its recorder released.
        if (!retainInstances) {
            if (player.isPlaying()) player.stop();
            player.release();
            player = null;
            if (recording != -1L) {
                ard = null;
                try {
                    stopRecording();
                } catch (Exception e) {
                    // ignore
                }
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Hides the whole input bar. The list's alignWithParent then lets it stretch to the bottom,
     * and MSG_CONNECT skips focusing the hidden input.
     */
    protected void activateFeedMode() {
        View v = findViewById(INPUT_BAR_ID);
        if(v != null) v.setVisibility(View.GONE);
    }
}
