/*
 * Hosts a chat screen as a list activity. It reads its setup from the launching intent, builds or
 * inflates the window and row layouts, and drives a remote connection object whose callbacks
 * arrive through hostListener. Those callbacks post numbered messages to msgHandler, which does
 * the view updates, the 30-second reconnect loop, the notice drop-down animations and transfer
 * polling. Messages come from a cursor supplied by the connection and are drawn by
 * MessagesAdapter, which picks a text, image or audio row from each message's subtype and wires
 * the row button to download, view, play or stop actions. The connection, media player and
 * recorder pass to the next instance across configuration changes through
 * onRetainNonConfigurationInstance and getLastNonConfigurationInstance.
 */
package com.cysato.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.cysato.android.binary.Attachment;
import com.cysato.android.binary.AudioIcon;
import com.cysato.android.binary.Disconnected;
import com.cysato.android.binary.Offline;
import com.cysato.android.binary.Online;
import com.cysato.android.binary.RecordIcon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Subclasses can override the protected hooks near the end and renderMessage to change behaviour
 * or rendering. onCreate needs the app ID extra and finishes at once without it, so every other
 * intent extra is optional.
 */
public class CysatoCore extends ListActivity implements View.OnClickListener {
  /** library version */
  public static final String VERSION_2 = "2.5.0";

  // request codes for intents
  private final static int REQUEST_IMAGE_CAPTURE = 1;
  /**
   * Request codes passed to startActivityForResult through MenuOption.returnCode and matched in
   * onActivityResult: capture results read the stored capture path, while content results read the
   * Uri the picker returns.
   */
  private final static int REQUEST_IMAGE_CONTENT = 2;
  private final static int REQUEST_RECORD_SOUND  = 3;

  private final static String TAG = "com.cysato.android.CysatoCore";

  // delay after opening the Uri
  private final static long DELAY_OPEN_URL = 5000;

  // duration of the notice.
  private final static long MESSAGE_DURATION = 10000;

  /**
   * Durations in milliseconds of the notice drop-down and slide-up animations. SLIDE_UP_DURATION
   * also sets the delay before DropDownAnim restores normal transcript mode once an animation
   * reaches its end.
   */
  private final static long SLIDE_DOWN_DURATION = 500;
  private final static long SLIDE_UP_DURATION = 1000;

  /**
   * Timestamp thresholds for rows. 18 * 60 * 60 * 1000 = 64,800,000 ms (18 hours) is the age past
   * which a row's timestamp shows whatever its neighbours are. 15 * 60 * 1000 = 900,000 ms is the
   * gap after the previous row that counts as a new conversation and so also shows one.
   */
  private final static long ALWAYS_SHOW_TIME_INTERVAL = 18 * 60 * 60 * 1000;
  private final static long MAX_CONVERSATION_TIME_INTERVAL = 15 * 60 * 1000;

  /**
   * Adapters behind the attachment dialogs: message types, camera or picker apps, and audio
   * choices. messageOptions stays null when setupMessageOptions returns early for lack of storage
   * permission, and onCreateOptionsMenu checks for that.
   */
  private ArrayAdapter<String> messageOptions;
  private ArrayAdapter<MenuOption> imageOptions, audioOptions;
  private ArrayList<MenuOption> imageOptionsList, audioOptionsList;

  /**
   * Active uploads and downloads, keyed by the id reported when the transfer starts, which getView
   * compares with a row's remote id. transferHistory holds the byte count last seen for each key
   * so checkTransfers can tell whether progress moved since the previous poll.
   */
  private HashMap<String, CysatoRemoteConnection.CysatoTransferMonitor> transfers;
  private HashMap<String, Long> transferHistory;
  /**
   * Decoded thumbnails keyed by local message id. They are filled by BitmapLoader on the executor
   * thread and read in getView; the limit is in bytes, as set in setupBitmapCache.
   */
  private LruCache<Long, Bitmap> bitmapCache;

  /**
   * typeahead is switched on from the server defaults in onReady. messagesReceived ensures that
   * RESULT_MESSAGES_RECEIVED is set with setResult once, on the first inbound message.
   */
  private boolean typeahead;
  private boolean messagesReceived;
  /* intent parameter keys */
  /** the key used in the intent for a string which identifies the developer's Cysato application ID */
  public static final String KEY_APPID = "com.cysato.android.KEY_APPID";
  /** the key used in the intent for a chat window's "state away" message */
  public static final String KEY_AWAY_NOTICE = "com.cysato.android.KEY_NOTICE_AWAY";
  /** the key used in the intent for a chat window's "state present" message */
  public static final String KEY_PRESENT_NOTICE = "com.cysato.android.KEY_NOTICE_PRESENT";
  /** the key used in the intent for a custom title for the chat window's title bar */
  public static final String KEY_TITLE = "com.cysato.android.KEY_TITLE";

  /** the key used in the intent for a custom user ID to use with the chat */
  public static final String KEY_DEVICEID = "com.cysato.android.KEY_DEVICEID";
  /** same key as {@link #KEY_DEVICEID} */
  public static final String KEY_USERID = "com.cysato.android.KEY_DEVICEID";

  /** the key used in the intent for the user name for the chat user data */
  public static final String KEY_NAME = "com.cysato.android.KEY_NAME";
  /** the key used in the intent for the location label for the chat user data */
  public static final String KEY_LOCATION = "com.cysato.android.KEY_LOCATION";
  /** the key used in the intent for the geolocation for the chat user data */
  public static final String KEY_GEOLOCATION = "com.cysato.android.KEY_GEOLOCATION";
  /** the key used in the intent for the location latitude for the chat user data */
  public static final String KEY_LATITUDE = "com.cysato.android.KEY_LATITUDE";
  /** the key used in the intent for the location longitude for the chat user data */
  public static final String KEY_LONGITUDE = "com.cysato.android.KEY_LONGITUDE";

  /**
   * Key for a context string that onCreate copies into the user data sent to the connection.
   */
  public static final String KEY_CONTEXT = "com.cysato.android.KEY_CONTEXT";
  /** the key used in the intent for the email for the chat user data */
  public static final String KEY_EMAIL = "com.cysato.android.KEY_EMAIL";
  /** the key used in the intent for the phone number for the chat user data */
  public static final String KEY_PHONE = "com.cysato.android.KEY_PHONE";
  /** the key used in the intent for custom data to include in the chat */
  public static final String KEY_CUSTOM_DATA = "com.cysato.android.KEY_CUSTOM_DATA";
  /** the key used in the intent for the permission domain to connect to */
  public static final String KEY_PERMISSION = "com.cysato.android.KEY_PERMISSION";
  /** the key used in the intent to specify that you are connecting to an existing peer */
  public static final String KEY_PEER = "com.cysato.android.KEY_PEER";
  /** the administrative permission to provide when attempting to connect to an existing peer */
  public static final String KEY_PEER_PERMISSION = "com.cysato.android.KEY_PEER_PERMISSION";

  /** specify that you will use the connection for feed messages */
  public static final String KEY_FEED_MODE = "com.cysato.android.KEY_RECEIVE_ONLY";
  /** the group id **/
  public static final String KEY_GROUP = "com.cysato.android.KEY_GROUP";
  /** hide availability */
  public static final String KEY_HIDE_AVAILABILITY = "com.cysato.android.KEY_HIDE_AVAILABILITY";

  /** the result code that means that messages have been received. */
  public static final int RESULT_MESSAGES_RECEIVED = Activity.RESULT_FIRST_USER;

  /** the Google Cloud Messaging Token (for Push Notifications) */
  public static final String KEY_GCM_TOKEN = "com.cysato.android.KEY_PUSH_TOKEN";
  /** host environment key */
  public static final String KEY_HOSTENV = "com.cysato.android.KEY_HOSTENV";

  /**
   * Push token set through setGCMID. onCreate uses it only when the intent carries no token extra.
   * Because it is static it is shared by all instances of the activity.
   */
  private static String gcmId = null;

  /**
   * Stores the id for instances created later. An instance that already exists keeps the user data
   * it built in onCreate.
   */
  static void setGCMID(String id) {
    gcmId = id;
  }
  /* the following Activity parameter keys define settings for customizing the Activity layout. */
  /** the key used in the intent for the window configuration */
  public static final String KEY_WINDOW_LAYOUT = "com.cysato.android.KEY_WINDOW_LAYOUT";
  /** the key used in the intent for the message layout */
  public static final String KEY_MESSAGE_LAYOUT = "com.cysato.android.KEY_MESSAGE_LAYOUT";
  /** the key used in the intent for the attachment label */
  public static final String KEY_ATTACHMENT_LABEL = "com.cysato.android.KEY_ATTACHMENT_LABEL";

  /** the key used in the intent for when to show timestamps */
  public static final String KEY_SHOW_TIMESTAMPS = "com.cysato.android.KEY_SHOW_TIMESTAMPS";
  /**
   * Accepted values of the KEY_SHOW_TIMESTAMPS extra. Any other value leaves both flags false,
   * which selects the neighbour-based timestamp rule in getView.
   */
  public static final String SHOW_TIMESTAMPS_ALWAYS = "ALWAYS";
  public static final String SHOW_TIMESTAMPS_NEVER = "NEVER";

  /**
   * Ids given to the views of the built-in window layout by buildLayout. With a custom window
   * layout the matching instance fields are looked up by resource name instead, so these constants
   * are not used then.
   */
  private static final int DEFAULT_SEND_ID = 100;
  private static final int DEFAULT_INPUT_BAR_ID = 101;
  private static final int DEFAULT_MESSAGING_ID = 102;
  private static final int DEFAULT_ICONSTATUS_ID = 103;
  private static final int DEFAULT_TITLEBAR_ID = 104;
  private static final int DEFAULT_GETCONTENT_ID = 105;
  private static final int DEFAULT_SEPARATOR_ID_1 = 106;
  private static final int DEFAULT_INPUT_ID = 107;

  /**
   * Ids for the built-in message row, copied into the instance fields when no KEY_MESSAGE_LAYOUT
   * extra is given.
   */
  private static final int DEFAULT_CONTENT_ID = 108;
  private static final int DEFAULT_TIMESTAMP_ID = 109;
  private static final int DEFAULT_THUMB_ID = 110;
  private static final int DEFAULT_PROGRESS_ID = 111;
  private static final int DEFAULT_GO_ID = 112;
  private static final int DEFAULT_THUMB_TIMESTAMP_ID = 113;
  private static final int DEFAULT_DETAIL_ID = 114;

  /**
   * Window view ids in effect for this instance: copied from the defaults in buildLayout or looked
   * up by name in the host package in onCreate. A name lookup that finds nothing yields 0, which
   * onCreate treats as an absent optional view.
   */
  private int SEND_ID;
  private int INPUT_BAR_ID;
  private int MESSAGING_ID;
  private int ICONSTATUS_ID;
  private int TITLEBAR_ID;
  private int GETCONTENT_ID;
  private int SEPARATOR_ID_1;
  private int INPUT_ID;

  /**
   * Row view ids used by buildMessageLayout and getView. They must match whichever row layout is
   * inflated or built, or findViewById will not find the row's views.
   */
  private int CONTENT_ID;
  private int TIMESTAMP_ID;
  private int THUMB_ID;
  private int PROGRESS_ID;
  private int GO_ID;
  private int THUMB_TIMESTAMP_ID;
  private int DETAIL_ID;


  private CysatoRemoteConnection connection;
  private Button send;
  private EditText input;
  private ListView list;
  private TextView messaging;
  private ImageView statusicon;
  private TextView title;
  private ImageButton getContent;
  private RelativeLayout inputBar;
  private View separator1;
  /**
   * Non-null only while the recorder dialog exists. The handler checks it to decide whether timer
   * ticks and the recording limit go to the dialog or to the list rows.
   */
  private AudioRecorderDialog recorderDialog;
  /**
   * One media player shared by audio rows and the recorder dialog. It is passed to the next
   * instance in Retain and released in onDestroy only when not retained.
   */
  private MediaPlayer player;
  private MediaRecorder recorder;
  private AudioPlaybackCompletionListener playbackListener;
  /**
   * Path of the current recording file. It is cleared after sending or cancelling so that
   * initializeRecorder creates a new file the next time the dialog opens.
   */
  private String recorderPath;


  private String appId;
  /**
   * Single-thread executor that decodes thumbnails off the main thread. onDestroy shuts it down,
   * and several handler cases test isShutdown to stop scheduling reconnects after that point.
   */
  private ExecutorService exec;

  // user data
  private JSONObject userData;

  // message list
  private SimpleCursorAdapter adapter;
  /**
   * Cursor column indexes, -1 until the first getView resolves them by column name. ROW_COL_FROM
   * == -1 is the test that triggers the lookup, and onCreate resets them so a new cursor gets
   * fresh indexes.
   */
  private int ROW_COL_FROM, ROW_COL_BODY, ROW_COL_CREATED, ROW_COL_REMOTEID, ROW_COL_TYPE, ROW_COL_SENDER, ROW_COL_TO, ROW_COL_ATTRIB, ROW_COL_SUBTYPE, ROW_COL_CONTEXT, ROW_COL_ID;

  /**
   * Status and button images decoded once in buildDrawables and shared by the title bar, the rows
   * and the options.
   */
  private BitmapDrawable online, offline, disconnected, attachment, audio_icon, record_icon;

  /**
   * retryScheduled tracks whether a MSG_RETRY is pending. retainInstances is set once state is
   * handed to the next instance so that teardown is skipped. stopped is true between onStop and
   * onStart. idled records an idle callback so that the next connect skips the peer greeting.
   */
  private boolean retryScheduled, retainInstances, stopped, idled;
  /**
   * Start time in milliseconds of the current recording, or -1 when nothing is recording.
   * updateDuration subtracts it from the clock to show the elapsed time.
   */
  private long recording;

  // peer data
  private String peer, peerPermission;
  /**
   * Values returned to the connection through hostListener. peer switches the screen from a
   * support chat to a chat with one user, and peerPermission becomes an empty string when a peer
   * is given without one.
   */
  private String permission;


  /**
   * Text for the title and the notice bar. onCreate sets defaults, which intent extras and the
   * server settings in onReady may replace. userOnlineNotice and userOfflineNotice are format
   * strings whose %s receives the peer's display name.
   */
  private String titleText, titleAwayText, userlabel, awayNotice, presentNotice, reconnectFailedNotice, authFailedNotice, unavailableNotice, disabledNotice, connectingNotice, userConnectionErrorNotice, peerConnectNotice, userOnlineNotice, userOfflineNotice;

  // colors
  private int
    online_color = Color.parseColor("#009966"),
    offline_color = Color.parseColor("#A0A0A0"),
    unavailable_color = Color.parseColor("#CCCC00"),
    remote_color = Color.parseColor("#F2F2F2"),
    local_color = Color.WHITE,
    text_color = Color.parseColor("#282828"),
    disabled_color = Color.RED;

  // default text colors.
  private ColorStateList defaultMenuTextColors;

  private RelativeLayout titleBar;
  /**
   * Icon edge in pixels for option rows: 48 dp times the display density, for example 96 at
   * density 2.0.
   */
  private int icon_size;
  private float density;

  /**
   * Theme values resolved by setupDefaults, indexed by the STYLE_ constants. Slots for theme
   * entries that are missing may stay null or hold resource id 0, and readers check for that.
   */
  private TypedValue[] styleValues;

  // window configs
  private int windowLayout;
  private int messageLayout;

  /**
   * True when Activity has getActionBar. It selects between the built-in title bar with its
   * attachment button and the action bar with an attachment menu item.
   */
  private boolean hasActionBar;

  /**
   * Both flags stay false unless the timestamp extra names one of the two modes.
   */
  private boolean timestampsAlways;
  private boolean timestampsNever;

  // Style array constants

  private static final int STYLE_TITLE_BACKGROUND = 0;
  private static final int STYLE_TITLE_FOREGROUND = 1;
  private static final int STYLE_TEXT_COLOR_PRIMARY = 2;
  private static final int STYLE_TEXT_COLOR_SECONDARY = 3;
  private static final int STYLE_FOREGROUND_COLOR = 4;
  private static final int STYLE_TITLE_TEXT_APPEARANCE = 5;

  /**
   * Receives the connection's callbacks and forwards most of them to msgHandler as numbered
   * messages rather than touching views itself. Its getters supply the app ID, permissions, peer,
   * platform, API level and user data that the connection asks for.
   */
  private CysatoRemoteConnection.Host hostListener = new CysatoRemoteConnection.Host() {
    /**
     * Called when there are new messages waiting to be read.
     */
    public void onNewMessages() {    msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);                   }
    /**
     * Called when the chat connection completes.
     */
    public void onConnectionCompleted() {
      msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_COMPLETED, 1);
    }

    public String getPermission() {  return permission;        }
    public void onReady() { msgHandler.sendEmptyMessageDelayed(MSG_READY, 1); }
    public String getPeerPermission() {  return peerPermission;  }
    public String getPeer() {  return peer;  }
    public Context getContext() {    return getApplicationContext(); }
    // The code, text and retry flag are not passed on. The handler makes its own retry decision
    // from the activity's state.
    public void onDisconnect(int code, String text, boolean willRetry) {      msgHandler.sendEmptyMessageDelayed(MSG_DISCONNECT, 1);                    }
    public void onReconnectFailed(int code, String text, boolean willRetry) {      msgHandler.sendEmptyMessageDelayed(MSG_RECONNECT_FAILED, 1);                    }
    // Both ids travel to MSG_CONNECT in a String array, although that case reads neither of them.
    public void onConnect(String privateChannel, String connectionId) {
      Message m = Message.obtain();
      m.what = MSG_CONNECT;
      m.obj = new String[] { privateChannel, connectionId };
      msgHandler.sendMessageDelayed(m, 1);
    }

    @Override
    public String getAppId() { return appId; }

    @Override
    public String getPlatform() {
      return "android";
    }

    @Override
    public String getVersion() {
      // Reports the platform API level as text, for example "21", as the version.
      return String.valueOf(Build.VERSION.SDK_INT);
    }

    @Override
    public JSONObject getUserData() {
      return userData;
    }

    @Override
    public void onMessageReceived(ChatMessage m) {
      // Unlike the other callbacks, this one calls processChatMessage directly. That method sets
      // the activity result and then posts the cursor refresh and the subclass hook to the
      // handler.
      processChatMessage(m);
    }

    @Override
    public void onMessageSent(ChatMessage m) {
      Message msg = Message.obtain();
      msg.what = MSG_MESSAGE_SENT;
      msg.obj = m;
      msgHandler.sendMessageDelayed(msg, 1);
    }

    @Override
    public void authError(String message) {     }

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
    public void onOperatorAccepted(String name) {
      Message m = Message.obtain();
      m.what = MSG_OPERATOR_ACCEPTED;
      m.obj = name;
      msgHandler.sendMessageDelayed(m, 1);
    }

    @Override
    public void onConnectionIdle() {
      msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_IDLE, 1);
    }

    @Override
    public void onUrl(String url) {
      Message m = Message.obtain();
      m.what = MSG_ANNOUNCE_URL;
      m.obj = url;
      msgHandler.sendMessageDelayed(m, 1);
    }

    @Override
    public void onAuthFailed(Exception e) {
      // A non-null exception is handled like a failed reconnect and travels as msg.obj. A null one
      // leads to the separate auth-failed notice.
      if(e != null) {
        Message m = Message.obtain();
        m.what = MSG_RECONNECT_FAILED;
        m.obj = e;
        msgHandler.sendMessageDelayed(m, 1);
      } else {
        msgHandler.sendEmptyMessageDelayed(MSG_AUTH_FAILED, 1);
      }
    }

    @Override
    public void onServiceUnavailable() { msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_UNAVAILABLE, 1); }

    @Override
    public void onServiceDisabled() { msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_DISABLED, 1); }

    // The peer id and display name travel together. The handler updates the status icon and notice
    // only when the id equals this chat's peer.
    @Override
    public void onPeerOnline(String peer, String name) {
      Message m = Message.obtain();
      m.what = MSG_USER_ONLINE;
      m.obj = new String[] { peer, name};
      msgHandler.sendMessageDelayed(m, 1);
    }

    @Override
    public void onPeerOffline(String peer, String name) {
      Message m = Message.obtain();
      m.what = MSG_USER_OFFLINE;
      m.obj = new String[] { peer, name};
      msgHandler.sendMessageDelayed(m, 1);
    }

    @Override
    public void onUploadStart(String id, CysatoRemoteConnection.CysatoTransferMonitor m) {
      Message msg = Message.obtain();
      msg.what = MSG_UPLOAD_START;
      msg.obj = new Object[] { id, m };
      msgHandler.sendMessageDelayed(msg, 1);
    }

    @Override
    public void onDownloadStart(String id, CysatoRemoteConnection.CysatoTransferMonitor m) {
      Message msg = Message.obtain();
      msg.what = MSG_DOWNLOAD_START;
      msg.obj = new Object[] { id, m };
      msgHandler.sendMessageDelayed(msg, 1);
    }
  };

  /**
   * Message codes for msgHandler. Most are posted from callbacks with a 1 ms delay, while others
   * drive timers such as the 30-second retry, the 500 ms playback clock and the 5-minute recording
   * limit.
   */
  private static final int MSG_CONNECT = 1,
      MSG_DISCONNECT = 2,
      MSG_RETRY = 3,
      MSG_UPDATE_CURSOR = 4,
      MSG_ACTIVITY_PAUSE = 5,
      MSG_OPERATOR_ONLINE = 6,
      MSG_OPERATOR_OFFLINE = 7,
      MSG_ANNOUNCE_URL = 8,
      MSG_OPEN_URL = 9,
      MSG_RECONNECT_FAILED = 10,
      MSG_HIDE = 11,
      MSG_SHOW = 12,
      MSG_SYNC_SCROLL = 13,
      MSG_ANIMATE_HIDE = 14,
      MSG_SERVICE_UNAVAILABLE = 15,
      MSG_SERVICE_DISABLED = 16,
      MSG_USER_CONNECTION_ERROR = 17,
      MSG_USER_ONLINE = 18,
      MSG_USER_OFFLINE = 19,
      MSG_CONNECTION_IDLE = 20,
      MSG_UPLOAD_START = 21,
      MSG_DOWNLOAD_START = 22,
      MSG_CHECK_TRANSFERS = 23,
      MSG_BITMAP_LOADED = 24,
      MSG_CONNECTION_COMPLETED = 25,
      MSG_FINISH = 26,
      MSG_SYNC_NORMAL = 27,
      MSG_ACTIVITY_STOP = 28,
      MSG_STOP_RECORDING = 29,
      MSG_UPDATE_DISPLAY_TIME = 30,
      MSG_AUTH_FAILED = 31,
      MSG_OPERATOR_ACCEPTED = 32,
      MSG_MESSAGE_RECEIVED = 33,
      MSG_MESSAGE_SENT = 34,
      MSG_READY = 35
      ;
  /**
   * The no-argument Handler binds to the looper of the thread that constructs the activity, which
   * is the main thread, so every view change made here happens on the UI thread.
   */
  private Handler msgHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch(msg.what) {
        // Enables sending. It shows the attachment button when the connection allows files and the
        // chat is not in feed mode, and cancels pending retries because the connection is up.
        case MSG_CONNECT:
          send.setEnabled(true);
          if(connection.isFileMessagingEnabled() && !getIntent().hasExtra(KEY_FEED_MODE)) {
            if(getContent != null) getContent.setVisibility(View.VISIBLE);
            if(separator1 != null) separator1.setVisibility(View.VISIBLE);
            if(getContent != null) getContent.setEnabled(true);
          }
          input.requestFocus();
          removeMessages(MSG_RETRY);
          retryScheduled = false;
          // Peer chats show the connected notice and do not call onConnected. After an idle
          // callback the notice is skipped once and idled is cleared, so a silent reconnect shows
          // nothing.
          if(peer != null) {
            // For a peer, the status icon stays offline until a MSG_USER_ONLINE for that peer
            // arrives.
            if(statusicon != null) statusicon.setImageDrawable(offline);
            if(!idled) {
              // Transcript scrolling is switched off while the notice animates so the list does
              // not jump. DropDownAnim restores normal mode when it finishes.
              list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
              if(messaging != null) {
                messaging.setTextColor(online_color);
                Message nm = Message.obtain();
                nm.what = MSG_SHOW;
                nm.obj = peerConnectNotice;
                sendMessageDelayed(nm, 100);
              }
              break;
            } else {
              idled = false;
              break;
            }
          }
          onConnected();
          break;
        // Disables sending and attachments and shows the disconnected icon. Unless the activity is
        // stopped or torn down, it schedules a retry 30 seconds later.
        case MSG_DISCONNECT:
          send.setEnabled(false);
          if(connection.isFileMessagingEnabled() && !getIntent().hasExtra(KEY_FEED_MODE)) {
            if(getContent != null) getContent.setVisibility(View.GONE);
            if(separator1 != null) separator1.setVisibility(View.GONE);
            if(getContent != null) getContent.setEnabled(false);
          }
          if(statusicon != null) statusicon.setImageDrawable(disconnected);
          if(!exec.isShutdown() && !stopped) {
            sendEmptyMessageDelayed(MSG_RETRY, 30000);
            retryScheduled = true;
          }
          onDisconnected();
          break;
        case MSG_RETRY:
          // Retries every 30 seconds as long as the connection is down, the activity is not
          // stopped and the executor is alive. When any of these fails the loop ends and
          // retryScheduled is cleared, so the text watcher can start a connection itself.
          if(!exec.isShutdown() && !connection.connected() && !stopped) {
            connection.start(); // try to reconnect.
            sendEmptyMessageDelayed(MSG_RETRY, 30000);
            retryScheduled = true;
            if(messaging != null) {
              // The connecting notice appears without animation. MSG_HIDE fires after 5 s and the
              // slide-up starts 2 s later (MESSAGE_DURATION / 5), about 7 s in all.
              messaging.setTextColor(offline_color);
              messaging.setText(connectingNotice);
              messaging.setVisibility(View.VISIBLE);
              // give it 5s to display
              sendEmptyMessageDelayed(MSG_HIDE, 5000);
            }
          } else retryScheduled = false;
          break;
        case MSG_UPDATE_CURSOR:
          // The requery reloads rows from storage before the adapter redraws, so messages stored
          // by the connection show up.
          adapter.getCursor().requery();
          adapter.notifyDataSetChanged();
          // ensure that the latest message is rendered
          list.setSelection(adapter.getCount() - 1);
          break;
        case MSG_ACTIVITY_PAUSE:
          // Posted by onPause with a 1 s delay and removed by onResume, so only a pause that lasts
          // more than a second cancels the retry loop.
          removeMessages(MSG_RETRY);
          retryScheduled = false;
          break;
        case MSG_OPERATOR_ONLINE:
          updateTitle(titleText); // on the main thread: it touches the views
          // In a peer chat the operator's state changes only the title. The status icon, notice
          // and hook are left alone.
          if(peer != null) return;
          if(statusicon != null) statusicon.setImageDrawable(online);
          list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
          if(messaging != null) {
            messaging.setTextColor(online_color);
            Message nm = Message.obtain();
            nm.what = MSG_SHOW;
            nm.obj = presentNotice;
            sendMessageDelayed(nm, 100);
          }
          onOperatorOnline();
          break;
        case MSG_OPERATOR_OFFLINE:
          // Falls back to the normal title when the server settings gave no away title.
          updateTitle(titleAwayText != null ? titleAwayText : titleText);
          if(peer != null) return;
          if(statusicon != null) statusicon.setImageDrawable(offline);
          list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
          if(messaging != null) {
            messaging.setTextColor(offline_color);
            Message nm = Message.obtain();
            nm.what = MSG_SHOW;
            nm.obj = awayNotice;
            sendMessageDelayed(nm, 100);
          }
          onOperatorOffline();
          break;
        case MSG_ANNOUNCE_URL:
          // Shows a toast and opens the URL DELAY_OPEN_URL later through MSG_OPEN_URL.
          processURL(msg.obj.toString());
          break;
        case MSG_OPEN_URL:
          // Exceptions from startActivity, such as no app able to handle the URL, are dropped
          // without feedback.
          try {
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.obj.toString()));
            startActivity(in);
          } catch(Exception e) {   }
          break;
        case MSG_RECONNECT_FAILED:
          // Unlike MSG_DISCONNECT, this reschedules even while the activity is stopped. Removing
          // MSG_RETRY first keeps a single pending retry.
          if(statusicon != null) statusicon.setImageDrawable(offline);
          if(!exec.isShutdown()) {
            removeMessages(MSG_RETRY);
            sendEmptyMessageDelayed(MSG_RETRY, 30000);
            retryScheduled = true;
          }
          if(messaging != null) {
            messaging.setTextColor(offline_color);
            Message nm = Message.obtain();
            nm.what = MSG_SHOW;
            nm.obj = reconnectFailedNotice;
            sendMessageDelayed(nm, 1);
          }
          break;
        case MSG_HIDE:
          // remove the SHOW.
          removeMessages(MSG_SHOW);
          // After a queued notice is cancelled, the slide-up waits MESSAGE_DURATION / 5 = 2000 ms
          // before it starts.
          list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
          sendEmptyMessageDelayed(MSG_ANIMATE_HIDE, MESSAGE_DURATION / 5);
          break;
        case MSG_SHOW:
          // A new notice cancels a pending hide. A notice that is already visible is hidden first
          // so the drop-down starts from nothing.
          removeMessages(MSG_HIDE);
          if(messaging != null) {
            if(messaging.getVisibility() == View.VISIBLE) {
              messaging.setVisibility(View.GONE);
            }
            // Notice strings are parsed as HTML, so markup in intent extras or server text is
            // rendered rather than shown literally.
            messaging.setText(Html.fromHtml(msg.obj.toString()));
            // Drops down toward a first guess of 100 pixels, which DropDownAnim replaces with the
            // measured text height once lines are laid out. The notice then stays 8 s before
            // MSG_HIDE.
            DropDownAnim dda = new DropDownAnim(messaging, 100, true, SLIDE_DOWN_DURATION);
            messaging.startAnimation(dda);
            sendEmptyMessageDelayed(MSG_HIDE, 8000);
          }
          break;
        case MSG_ANIMATE_HIDE: {
          // Slides up from the current height to 0 over SLIDE_UP_DURATION, after which the view is
          // GONE.
          DropDownAnim dda = new DropDownAnim(messaging, 0, false, SLIDE_UP_DURATION);
          messaging.startAnimation(dda);
          break;
        }
        case MSG_SYNC_SCROLL:
          list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
          break;
        case MSG_SYNC_NORMAL:
          list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
          break;
        // The unavailable, disabled and connection-error cases share one pattern: disable input,
        // show the disconnected icon and drop down a notice in its own colour. None of them
        // schedules a retry.
        case MSG_SERVICE_UNAVAILABLE:
          send.setEnabled(false);
          if(getContent != null) getContent.setEnabled(false);
          if(statusicon != null) statusicon.setImageDrawable(disconnected);
          list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
          if(messaging != null) {
            messaging.setTextColor(unavailable_color);
            Message nm = Message.obtain();
            nm.what = MSG_SHOW;
            nm.obj = unavailableNotice;
            sendMessageDelayed(nm, 100);
          }
          break;
        case MSG_SERVICE_DISABLED:
          send.setEnabled(false);
          if(getContent != null) getContent.setEnabled(false);
          if(statusicon != null) statusicon.setImageDrawable(disconnected);
          list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
          if(messaging != null) {
            messaging.setTextColor(disabled_color);
            Message nm = Message.obtain();
            nm.what = MSG_SHOW;
            nm.obj = disabledNotice;
            sendMessageDelayed(nm, 100);
          }
          break;
        case MSG_USER_CONNECTION_ERROR:
          send.setEnabled(false);
          if(getContent != null) getContent.setEnabled(false);
          if(statusicon != null) statusicon.setImageDrawable(disconnected);
          list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
          if(messaging != null) {
            messaging.setTextColor(disabled_color);
            Message nm = Message.obtain();
            nm.what = MSG_SHOW;
            nm.obj = userConnectionErrorNotice;
            sendMessageDelayed(nm, 100);
          }
          break;
        case MSG_USER_ONLINE:
          if(peer != null) {
            String[] p = (String[])msg.obj;
            // Presence changes of any user reach onUserOnline, but only the matching peer changes
            // the icon and notice. For example, p[1] = "Agent" turns "%s is available." into
            // "Agent is available.".
            if(peer.equals(p[0])) {
              if(statusicon != null) statusicon.setImageDrawable(online);
              list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
              if(messaging != null) {
                messaging.setTextColor(online_color);
                Message nm = Message.obtain();
                nm.what = MSG_SHOW;
                nm.obj = String.format(userOnlineNotice, p[1]);
                sendMessageDelayed(nm, 100);
              }
            }
            onUserOnline(p[0]);
          }
          break;
        case MSG_USER_OFFLINE:
          if(peer != null) {
            String[] p = (String[])msg.obj;
            if(peer.equals(p[0])) {
              if(statusicon != null) statusicon.setImageDrawable(offline);
              list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
              if(messaging != null) {
                messaging.setTextColor(offline_color);
                Message nm = Message.obtain();
                nm.what = MSG_SHOW;
                nm.obj = String.format(userOfflineNotice, p[1]);
                sendMessageDelayed(nm, 100);
              }
            }
            onUserOffline(p[0]);
          }
          break;
        case MSG_CONNECTION_IDLE:
          // Records the idle state only. The next MSG_CONNECT reads it and clears it.
          idled = true;
          break;
      case MSG_UPLOAD_START:
        handleUploadStart(msg.obj);
        break;
      case MSG_DOWNLOAD_START:
        handleDownloadStart(msg.obj);
        break;
      case MSG_CHECK_TRANSFERS:
          // Polls the transfer monitors. checkTransfers posts this message again every 250 ms
          // while any transfer remains.
          checkTransfers();
          break;
      case MSG_BITMAP_LOADED:
          // A thumbnail has been decoded into the cache. Redrawing lets getView find it there and
          // show it.
          adapter.notifyDataSetChanged();
          break;
      case MSG_CONNECTION_COMPLETED:
          // Shows a goodbye notice and closes the screen 3 s later through MSG_FINISH.
          sendEmptyMessageDelayed(MSG_FINISH, 3000);
          list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
          if(messaging != null) {
            messaging.setTextColor(online_color);
            Message nm = Message.obtain();
            nm.what = MSG_SHOW;
            nm.obj = "Goodbye";
            sendMessageDelayed(nm, 100);
          }
          break;
      case MSG_FINISH:
          finish();
          break;
      case MSG_STOP_RECORDING:
        // Fires 5 minutes after startRecording. When the dialog is open it goes through the dialog
        // so its page switches to playback; otherwise it stops the recorder directly and ignores
        // failures.
        if(recording != -1) {
          if(recorderDialog != null) {
            recorderDialog.stoppedRecording();
          } else {
            try {
              stopRecording();
            } catch (Exception e) {   }
          }
        }
        break;
      case MSG_UPDATE_DISPLAY_TIME:
        // A 500 ms clock. While the recorder dialog is open it refreshes the elapsed time;
        // otherwise it redraws rows so the playing audio row shows its position, and it stops
        // ticking once the player is idle.
        if(recorderDialog != null) {
          recorderDialog.updateDuration();
          sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
        } else {
          adapter.notifyDataSetChanged();
          if(player.isPlaying()) {
            sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
          }
        }
        break;
      case MSG_ACTIVITY_STOP:
        // Posted by onStop 2 s later and cancelled by onResume. A configuration change sets
        // retainInstances, so recording and playback continue in the next instance.
        if(!retainInstances) {
          // only shut down if we're not doing the config change thing...
          handleStop();
        }
        break;
      case MSG_AUTH_FAILED:
        // Schedules a retry without removing one that is already pending.
        if(statusicon != null) statusicon.setImageDrawable(offline);
        if(!exec.isShutdown()) {
          sendEmptyMessageDelayed(MSG_RETRY, 30000);
          retryScheduled = true;
        }
        if(messaging != null) {
          messaging.setTextColor(offline_color);
          Message nm = Message.obtain();
          nm.what = MSG_SHOW;
          nm.obj = authFailedNotice;
          sendMessageDelayed(nm, 1);
        }
        break;
      case MSG_OPERATOR_ACCEPTED:
        // The remaining cases call the protected hooks on the main thread with the object carried
        // by the message.
        onOperatorAccepted(msg.obj.toString());
        break;
      case MSG_MESSAGE_RECEIVED:
        onMessageReceived((ChatMessage)msg.obj);
        break;
      case MSG_MESSAGE_SENT:
        onMessageSent((ChatMessage)msg.obj);
        break;
      case MSG_READY:
        onReady();
        break;
      }
    }
  };

  /**
   * Called from hostListener for inbound messages. The first one sets RESULT_MESSAGES_RECEIVED so
   * the launching activity can tell that messages arrived. It then posts a cursor refresh and the
   * onMessageReceived hook, both 1 ms later and in that order.
   */
  void processChatMessage(ChatMessage m) {
    if(!messagesReceived) {
      messagesReceived = true;
      setResult(RESULT_MESSAGES_RECEIVED);
    }
    // schedule an UPDATE_CURSOR message.
    msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
    Message mx = Message.obtain();
    mx.what = MSG_MESSAGE_RECEIVED;
    mx.obj = m;
    msgHandler.sendMessageDelayed(mx, 1);
  }

  /**
   * Animates a view's layout height: downward from 0 to targetHeight, or upward from the height at
   * construction to 0. It changes layout params on every frame, which is why willChangeBounds
   * returns true.
   */
  private class DropDownAnim extends Animation {
    int targetHeight;
    View view;
    boolean down;
    int state;
    public DropDownAnim(View theView, int targetHeight, boolean down, long duration) {
      this.view = theView;
      this.down = down;
      this.state = 0;
      setDuration(duration);
      if(down) this.targetHeight = targetHeight;
      else this.targetHeight = theView.getHeight();
    }
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      int newHeight;
      // Height grows linearly with interpolated time. For example, target 100 at time 0.3 gives
      // 30, and on the way up time 0.3 gives 70.
      if(down) newHeight = (int)(targetHeight * interpolatedTime);
      else newHeight = (int)(targetHeight * (1 - interpolatedTime));
      view.getLayoutParams().height = newHeight;
      view.requestLayout();
      if(down) {
        // State 0 to 1 makes the view visible once it has some height. State 1 to 2 switches the
        // target to getMessagingHeight once the text has lines, replacing the 100-pixel guess.
        if(state == 0 && newHeight > 0) {
          state = 1;
          view.setVisibility(TextView.VISIBLE);
        } else if (state == 1 && ((TextView)view).getLineCount() != 0) {
          state = 2;
          targetHeight = getMessagingHeight();
        }
        // On reaching the target, normal transcript mode returns after SLIDE_UP_DURATION. Further
        // frames at full height post the message again.
        if(newHeight >= targetHeight) {
          msgHandler.sendEmptyMessageDelayed(MSG_SYNC_NORMAL, SLIDE_UP_DURATION);
        }
      } else {
        // At height 0 the view is taken out of layout.
        if(newHeight == 0) {
          view.setVisibility(TextView.GONE);
          msgHandler.sendEmptyMessageDelayed(MSG_SYNC_NORMAL, SLIDE_UP_DURATION);
        }
      }
    }
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
      super.initialize(width, height, parentWidth, parentHeight);
    }
    @Override
    public boolean willChangeBounds() {
      return true;
    }
  }

  /**
   * An entry in the picture and audio dialogs: an icon and title for the row, the intent to
   * launch, whether to add an output file extra, and the request code for onActivityResult. A null
   * intent means the built-in recorder.
   */
  class MenuOption {
    Drawable icon;
    ResolveInfo ri;
    Intent intent;
    String title;
    boolean addExtra;
    int returnCode;

    MenuOption(Drawable icon, String title, ResolveInfo ri, Intent i, boolean addExtra, int returnCode) {
      this.icon = icon;
      this.title = title;
      this.ri = ri;
      this.intent = i;
      this.addExtra = addExtra;
      this.returnCode = returnCode;
    }
  }

  /**
   * Runs on every edit of the input. Typing is also the trigger for an immediate reconnect when no
   * retry is pending.
   */
  private TextWatcher textWatcher = new TextWatcher() {
    public void afterTextChanged(Editable editable) {
      if(connection != null) {
        if(!retryScheduled && !connection.connected() && !connection.connecting()) {
          // we're not connected, we don't have a retry scheduled, so let's try to reconnect now.
          connection.start();
        }
        // Typeahead, enabled by the server defaults, sends the trimmed draft as an indicator while
        // connected. Drafts made only of whitespace send nothing.
        if(typeahead && connection.connected()) {
          String str = editable.toString().trim();
          if(!"".equals(str))
            connection.sendIndicator("com.cysato.typeahead", str);
        }
      }
    }
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {    }
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {    }
  };

  /**
   * Ids for showDialog and onCreateDialog. DIALOG_RECORD_AUDIO is also passed to removeDialog so
   * that a new recorder dialog is built each time.
   */
  private static final int DIALOG_SELECT_MESSAGE_TYPE = 1;
  private static final int DIALOG_SELECT_IMAGE = 2;
  private static final int DIALOG_SELECT_AUDIO = 3;
  private static final int DIALOG_RECORD_AUDIO = 4;

  /**
   * Reads the intent, builds the UI, restores retained state and prepares the connection and user
   * data. The connection is not started here; onResume's retry or the text watcher starts it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // check for an ActionBar
    try {
      // A reflection probe: getActionBar exists from API 11 on, so finding it decides between the
      // action bar and the built-in title bar.
      Activity.class.getMethod("getActionBar");
      hasActionBar = true;
    } catch (Exception e) {
      hasActionBar = false;
    }
    // requestWindowFeature has to run before any content is set, so it comes before super.onCreate
    // and setContentView.
    if(!hasActionBar)
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    if(hasActionBar)
      ActionBarCompat.activateHome(this);

    // get the intent stuff from this
    Intent intent = getIntent();
    // we need an App ID
    if(!intent.hasExtra(KEY_APPID)) {
      // Without an app ID the activity closes at once. onDestroy checks connection for null
      // because of this path.
      finish();
      return;
    }
    appId = intent.getStringExtra(KEY_APPID);
    stopped = false;
    idled = false;
    // -1 means no custom layout. A layout resource id given as an int extra replaces the built-in
    // window or row.
    windowLayout = intent.hasExtra(KEY_WINDOW_LAYOUT) ? intent.getIntExtra(KEY_WINDOW_LAYOUT, -1) : -1;
    messageLayout = intent.hasExtra(KEY_MESSAGE_LAYOUT) ? intent.getIntExtra(KEY_MESSAGE_LAYOUT, -1) : -1;

    timestampsNever = timestampsAlways = false;
    if(intent.hasExtra(KEY_SHOW_TIMESTAMPS)) {
      // Both flags are compared with the same extra, so at most one of them is true.
      timestampsAlways = SHOW_TIMESTAMPS_ALWAYS.equals(intent.getStringExtra(KEY_SHOW_TIMESTAMPS));
      timestampsNever = SHOW_TIMESTAMPS_NEVER.equals(intent.getStringExtra(KEY_SHOW_TIMESTAMPS));
    }

    // Style values must be resolved before buildLayout, which reads styleValues when it builds the
    // title bar.
    setupDefaults();

    RelativeLayout layout;

    // set up the drawables.
    buildDrawables();

    // everything's defaulted already, so let's start with the layout.
    if(windowLayout == -1) {
      // they didn't override the window layout, so use ours
      layout = buildLayout();
      setContentView(layout);
    } else {
      // they overrode the window layout, so use what they passed in
      layout = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(windowLayout, null);
      setContentView(layout);
    }
    Resources resource = null;
    // and populate the component references.
    if(windowLayout != -1) {
      // they're using a custom layout for the chat window. we need to populate all of the components.
      if(resource == null) resource = getResources();
      // Custom layouts are bound by view resource name in the host package. A name that is missing
      // gives 0.
      SEND_ID = resource.getIdentifier("cysato_send", "id", getPackageName());
      INPUT_BAR_ID = resource.getIdentifier("cysato_input_bar", "id", getPackageName());

      INPUT_ID = resource.getIdentifier("cysato_input", "id", getPackageName());
      MESSAGING_ID = resource.getIdentifier("cysato_messaging", "id", getPackageName());
      ICONSTATUS_ID = resource.getIdentifier("cysato_statusicon", "id", getPackageName());
      TITLEBAR_ID = resource.getIdentifier("cysato_titlebar", "id", getPackageName());
      GETCONTENT_ID = resource.getIdentifier("cysato_getcontent", "id", getPackageName());
      SEPARATOR_ID_1 = resource.getIdentifier("cysato_separator", "id", getPackageName());

      // The send button, input and list are used elsewhere without null checks, so a custom layout
      // must provide them. The list must use android.R.id.list because ListActivity looks for it.
      send = (Button)findViewById(SEND_ID);
      input = (EditText)findViewById(INPUT_ID);
      input.addTextChangedListener(textWatcher);
      list = (ListView)findViewById(android.R.id.list);
      inputBar = (RelativeLayout)findViewById(INPUT_BAR_ID);
      title = (TextView)findViewById(android.R.id.title);

      // Optional views: an id of 0 leaves the field null, and the handler and lifecycle code skip
      // null views.
      if(MESSAGING_ID != 0) {
        messaging = (TextView)findViewById(MESSAGING_ID);
      }
      else messaging = null;

      // With an action bar the status icon and attachment button are not looked up, and the
      // attachment choice goes into the options menu instead.
      if(!hasActionBar) {
        if(ICONSTATUS_ID != 0)
          statusicon = (ImageView)findViewById(ICONSTATUS_ID);
        else statusicon = null;
        if(GETCONTENT_ID != 0)
          getContent = (ImageButton)findViewById(GETCONTENT_ID);
        else getContent = null;

        if(getContent != null) {
          getContent.setEnabled(false);
          getContent.setOnClickListener(this);
        }
      }

      if(SEPARATOR_ID_1 != 0) {
        separator1 = findViewById(SEPARATOR_ID_1);
      } else separator1 = null;

      if(separator1 != null) separator1.setVisibility(View.GONE);
    }

    if(messageLayout != -1) {
      // they're using a custom layout for the messages, so use what they pass in
      if(resource == null) resource = getResources();
      // Row view ids are looked up by name in the same way, for the custom message layout inflated
      // in getView.
      CONTENT_ID = resource.getIdentifier("cysato_content", "id", getPackageName());
      TIMESTAMP_ID = resource.getIdentifier("cysato_timestamp", "id", getPackageName());
      THUMB_ID = resource.getIdentifier("cysato_thumb", "id", getPackageName());
      PROGRESS_ID = resource.getIdentifier("cysato_progress", "id", getPackageName());
      GO_ID = resource.getIdentifier("cysato_go", "id", getPackageName());
      THUMB_TIMESTAMP_ID = resource.getIdentifier("cysato_thumb_timestamp", "id", getPackageName());
      DETAIL_ID = resource.getIdentifier("cysato_detail", "id", getPackageName());
    } else {
      CONTENT_ID = DEFAULT_CONTENT_ID;
      TIMESTAMP_ID = DEFAULT_TIMESTAMP_ID;
      THUMB_ID = DEFAULT_THUMB_ID;
      PROGRESS_ID = DEFAULT_PROGRESS_ID;
      GO_ID = DEFAULT_GO_ID;
      THUMB_TIMESTAMP_ID = DEFAULT_THUMB_TIMESTAMP_ID;
      DETAIL_ID = DEFAULT_DETAIL_ID;
    }
    // Restores an unsent draft that onSaveInstanceState stored under "input".
    if(savedInstanceState != null) {
      if(savedInstanceState.containsKey("input")) {
        input.setText(savedInstanceState.getString("input"));
        input.requestFocus();
      }
    }

    userlabel = "Me";
    titleText = "Support";
    titleAwayText = null;

    if(intent.hasExtra(KEY_TITLE))
      titleText = intent.getStringExtra(KEY_TITLE);

    // Feed mode hides the input bar completely, so the chat can only be read.
    if(intent.hasExtra(KEY_FEED_MODE)) {
      inputBar.setVisibility(View.GONE);
    }
    permission = null;
    peer = null;
    peerPermission = null;
    if(intent.hasExtra(KEY_PERMISSION))
      permission = intent.getStringExtra(KEY_PERMISSION);
    // A peer chat needs a name extra and cannot use feed mode; finish() is called when either
    // condition fails.
    if(intent.hasExtra(KEY_PEER)) {
      peer = intent.getStringExtra(KEY_PEER);
      if(!intent.hasExtra(KEY_NAME)) {
        finish();
      }
      if(intent.hasExtra(KEY_FEED_MODE)) finish();
      if(intent.hasExtra(KEY_PEER_PERMISSION))
        peerPermission = intent.getStringExtra(KEY_PEER_PERMISSION);
      else peerPermission = "";
    }

    awayNotice = "We're not here right now, but let us know how we can help and we'll get back to you as soon as possible!";
    if(intent.hasExtra(KEY_AWAY_NOTICE))
      awayNotice = intent.getStringExtra(KEY_AWAY_NOTICE);

    presentNotice = "Talk to us: we're here to help!";
    if(intent.hasExtra(KEY_PRESENT_NOTICE))
      presentNotice = intent.getStringExtra(KEY_PRESENT_NOTICE);

    reconnectFailedNotice = "An error occured connecting to the chat server: please verify that your network connection is up.";
    authFailedNotice = "An error occured authenticating the chat connection: please verify that your network connection is up.";
    unavailableNotice = "Live chat service is currently unavailable: please try again later.";
    disabledNotice = "Live chat service is disabled: please contact the developer directly.";
    connectingNotice = "Connecting...";
    userConnectionErrorNotice = "An error occured connecting to that user: please try again later.";
    peerConnectNotice = "You're connected!";
    userOnlineNotice = "%s is available.";
    userOfflineNotice = "%s is no longer available.";

    // Stays false until onReady reads the server defaults.
    typeahead = false;

    // now, all of the parameters have been extracted.
    // time to create a listener.

    if(statusicon != null) statusicon.setImageDrawable(disconnected);
    if(intent.hasExtra(KEY_HIDE_AVAILABILITY) && statusicon != null) statusicon.setVisibility(View.INVISIBLE);

    // State handed over by the previous instance across a configuration change, or null on a fresh
    // start.
    Retain r = (Retain)getLastNonConfigurationInstance();

    playbackListener = null;

    if(r != null) {
      connection = r.connection;
      player = r.player;
      recorder = r.recorder;
      recorderPath = r.path;
      recording = r.recording;
      // A retained id means audio was playing. A new listener with no button keeps tracking it
      // until getView binds the row's button again.
      if(r.id != null) {
        playbackListener = new AudioPlaybackCompletionListener(r.id, null, null);
        player.setOnCompletionListener(playbackListener);
      }
    } else {
      player = new MediaPlayer();
      recorder = null;
      recording = -1;
    }

    // A new connection gets the group extra. A retained one is rebound to this instance's listener
    // through endTransition, the counterpart of startTransition in
    // onRetainNonConfigurationInstance.
    if(connection == null) {
      connection = new CysatoRemoteConnection(hostListener);
      if(intent.hasExtra(KEY_GROUP))
        connection.setGroup(intent.getStringExtra(KEY_GROUP));
    }
    else
      connection.endTransition(hostListener);

    retainInstances = false;
    retryScheduled = false;
    recorderDialog = null;

    // User data returned to the connection by getUserData. Only extras that are present are added,
    // and a failing put stops the remaining keys while keeping earlier ones. The token comes from
    // the intent when present, otherwise from the static id.
    userData = new JSONObject();
    try {
      if(intent.hasExtra(KEY_NAME))
        userData.put("com.cysato.name", intent.getStringExtra(KEY_NAME));
      if(intent.hasExtra(KEY_CONTEXT))
        userData.put("com.cysato.context", intent.getStringExtra(KEY_CONTEXT));
      if(intent.hasExtra(KEY_DEVICEID)) {
        userData.put("com.cysato.deviceid", intent.getStringExtra(KEY_DEVICEID));
      }
      if(intent.hasExtra(KEY_LOCATION)) {
        userData.put("com.cysato.location", intent.getStringExtra(KEY_LOCATION));
      }
      if(intent.hasExtra(KEY_EMAIL)) {
        userData.put("com.cysato.email", intent.getStringExtra(KEY_EMAIL));
      }
      if(intent.hasExtra(KEY_PHONE)) {
        userData.put("com.cysato.phone", intent.getStringExtra(KEY_PHONE));
      }
      if(intent.hasExtra(KEY_LATITUDE)) {
        userData.put("com.cysato.latitude", intent.getDoubleExtra(KEY_LATITUDE, 0));
      }
      if(intent.hasExtra(KEY_LONGITUDE)) {
        userData.put("com.cysato.longitude", intent.getDoubleExtra(KEY_LONGITUDE, 0));
      }
      if(intent.hasExtra(KEY_GCM_TOKEN))
        userData.put("com.cysato.token", intent.getStringExtra(KEY_GCM_TOKEN));
      else if(gcmId != null) {
        userData.put("com.cysato.token", gcmId);
      }
      if(intent.hasExtra(KEY_CUSTOM_DATA))
        userData.put("com.cysato.custom", intent.getStringExtra(KEY_CUSTOM_DATA));
      if(intent.hasExtra(KEY_HOSTENV))
        userData.put("com.cysato.hostenv", intent.getStringExtra(KEY_HOSTENV));
    } catch(Exception e) {    }

    send.setOnClickListener(this);

    // One worker thread, so thumbnails decode one at a time in the order they were submitted.
    exec = Executors.newFixedThreadPool(1);
    adapter = null;
    // Resetting the column indexes makes the first getView resolve them against the new cursor.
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


    transfers = new HashMap<String, CysatoRemoteConnection.CysatoTransferMonitor>(5);
    transferHistory = new HashMap<String, Long>(5);


    // The bitmap cache must exist before any getView reads it, and the options are built after the
    // drawables their entries use.
    setupBitmapCache();
    setupMessageOptions();
    messagesReceived = false;
  }

  /**
   * Fills the density, the option icon size, the menu text colours and the styleValues slots from
   * the current theme. The title background and foreground slots are filled only when the theme's
   * window title background style is a reference.
   */
  private void setupDefaults() {
    density = getResources().getDisplayMetrics().density;
    icon_size = (int) (48 * density);
    styleValues = new TypedValue[6];

    TypedValue value = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.windowTitleBackgroundStyle, value, true);
    if(value.type == TypedValue.TYPE_REFERENCE) {
      TypedArray a = obtainStyledAttributes(value.resourceId, new int[]{android.R.attr.background, android.R.attr.colorForeground});
      styleValues[STYLE_TITLE_BACKGROUND] = new TypedValue();
      a.getValue(0, styleValues[STYLE_TITLE_BACKGROUND]);
      // A title style without its own background falls back to the theme's background attribute.
      if(styleValues[STYLE_TITLE_BACKGROUND].resourceId == 0) {
        getTheme().resolveAttribute(android.R.attr.background, styleValues[STYLE_TITLE_BACKGROUND], true);
      }
      styleValues[STYLE_TITLE_FOREGROUND] = new TypedValue();
      a.getValue(1, styleValues[STYLE_TITLE_FOREGROUND]);
      a.recycle();
    }

    styleValues[STYLE_TEXT_COLOR_PRIMARY] = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.textColorPrimary, styleValues[STYLE_TEXT_COLOR_PRIMARY], true);
    styleValues[STYLE_TEXT_COLOR_SECONDARY] = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.textColorSecondary, styleValues[STYLE_TEXT_COLOR_SECONDARY], true);

    styleValues[STYLE_FOREGROUND_COLOR] = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.colorForeground, styleValues[STYLE_FOREGROUND_COLOR], true);

    styleValues[STYLE_TITLE_TEXT_APPEARANCE] = new TypedValue();
    // The title text appearance comes from the action bar style. A missing or null value falls
    // back to the text appearance of the window title style.
    TypedArray ta = obtainStyledAttributes(null, new int[]{android.R.attr.titleTextStyle}, android.R.attr.actionBarStyle, 0);
    ta.getValue(0, styleValues[STYLE_TITLE_TEXT_APPEARANCE]);
    if((styleValues[STYLE_TITLE_TEXT_APPEARANCE].resourceId == 0) || (styleValues[STYLE_TITLE_TEXT_APPEARANCE].type == TypedValue.TYPE_NULL)) {
      ta.recycle();
      ta = obtainStyledAttributes(null, new int[]{android.R.attr.textAppearance}, android.R.attr.windowTitleStyle, 0);
      ta.getValue(0, styleValues[STYLE_TITLE_TEXT_APPEARANCE]);
    }
    ta.recycle();

    // Option text is white when pressed and enabled and text_color otherwise. The first matching
    // state set wins, so the pressed set must come first.
    defaultMenuTextColors = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, new int[]{android.R.attr.state_enabled}, new int[]{}}, new int[]{Color.WHITE, text_color, text_color});

  }

  /**
   * Cancels the delayed pause and stop work posted by onPause and onStop. It then either starts
   * the retry loop at once or, when still connected, restores the connected UI.
   */
  @Override
  public void onResume() {
    super.onResume();

    msgHandler.removeMessages(MSG_ACTIVITY_STOP);
    msgHandler.removeMessages(MSG_ACTIVITY_PAUSE);

    if(!connection.connected()) {
      Toast.makeText(this, "Connecting...", Toast.LENGTH_LONG).show();
      msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 1);
      retryScheduled = true;
    } else {
      if(statusicon != null) statusicon.setImageDrawable(online);
      connection.start();
      send.setEnabled(true);
      if(connection.isFileMessagingEnabled() && !getIntent().hasExtra(KEY_FEED_MODE)) {
        if(getContent != null) getContent.setVisibility(View.VISIBLE);
        if(separator1 != null) separator1.setVisibility(View.VISIBLE);
        if(getContent != null) getContent.setEnabled(true);
      }
      input.requestFocus();
      msgHandler.removeMessages(MSG_RETRY);
      retryScheduled = false;
    }

    // The cursor and adapter are created on the first resume. Later resumes reattach the existing
    // adapter and scroll to the last row.
    if(adapter == null)
      fillData();
    else {
      setListAdapter(adapter);
      list.setSelection(adapter.getCount() - 1);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // 1s after, cancel any scheduled reconnect.
    msgHandler.sendEmptyMessageDelayed(MSG_ACTIVITY_PAUSE, 1000);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Teardown waits 2 s so that a quick return through onResume can cancel it, while stopped
    // blocks new retries straight away.
    msgHandler.sendEmptyMessageDelayed(MSG_ACTIVITY_STOP, 2000);
    stopped = true;
  }

  /**
   * Clears stopped so the retry loop can run again. onResume is what posts the retry.
   */
  @Override
  public void onStart() {
    super.onStart();
    stopped = false;
  }

  /**
   * Disconnects unless the connection is being handed to the next instance, then shuts down the
   * connection and executor and cancels timers. The player and recorder are released only when
   * they are not retained.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if(connection == null) return; // finished in onCreate: no app id
    if(!connection.isTransitioning() && connection.connected()) connection.disconnect();
    connection.shutdown();
    exec.shutdown();
    msgHandler.removeMessages(MSG_RETRY);
    msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
    retryScheduled = false;

    player.setOnCompletionListener(null);
    // Drops the row button reference so the listener no longer points at a view of this instance.
    if(playbackListener != null) playbackListener.button = null;

    if(!retainInstances) {
      if(player.isPlaying()) player.stop();
      player.release();
      player = null;
      // A recording in progress is stopped before the recorder is released. A failure to stop is
      // ignored so that the release still runs.
      if(recording != -1) {
        removeDialog(DIALOG_RECORD_AUDIO);
        recorderDialog = null;
        try {
          stopRecording();
        } catch (Exception e) {  }
        recorder.release();
        recorder = null;
      }
    }
  }

  /**
   * Builds the default window: the input bar pinned to the bottom, an optional title bar at the
   * top, the notice text under it, and the list filling the space between the notice and the input
   * bar. The rules refer to the default ids, so each id is set before a rule names it.
   */
  private RelativeLayout buildLayout() {
    SEND_ID = DEFAULT_SEND_ID;
    INPUT_BAR_ID = DEFAULT_INPUT_BAR_ID;
    INPUT_ID = DEFAULT_INPUT_ID;
    MESSAGING_ID = DEFAULT_MESSAGING_ID;
    ICONSTATUS_ID = DEFAULT_ICONSTATUS_ID;
    TITLEBAR_ID = DEFAULT_TITLEBAR_ID;
    GETCONTENT_ID = DEFAULT_GETCONTENT_ID;
    SEPARATOR_ID_1 = DEFAULT_SEPARATOR_ID_1;

    RelativeLayout rl = new RelativeLayout(this);

    inputBar = new RelativeLayout(this);
    inputBar.setId(INPUT_BAR_ID);
    inputBar.setBackgroundResource(android.R.drawable.bottom_bar);
    inputBar.setPadding(0, 0, 0, 0);

    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

    rl.addView(inputBar, p);

    send = new Button(this);

    send.setText("Send");
    send.setId(SEND_ID);
    send.setEnabled(false);
    p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    p.addRule(RelativeLayout.CENTER_VERTICAL);
    p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    p.setMargins(5, 5, 5, 5);
    inputBar.addView(send, p);

    input = new EditText(this);
    input.setId(INPUT_ID);
    // Portrait allows up to 5 input lines and landscape 2, keeping room for the list.
    if(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
      input.setMaxLines(5);
    } else {
      input.setMaxLines(2);
    }
    input.setHint("Type message");
    p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    p.setMargins(5, 5, 0, 5);
    p.addRule(RelativeLayout.LEFT_OF, SEND_ID);
    inputBar.addView(input, p);
    input.addTextChangedListener(textWatcher);

    // Without an action bar, a built-in title bar holds the status icon, the title and the
    // attachment button.
    if(!hasActionBar)
      addTopBar(rl);

    // finally, init the messaging thing
    messaging = new TextView(this);
    messaging.setId(MESSAGING_ID);
    messaging.setVisibility(View.GONE);
    messaging.setTextSize(20);
    messaging.setBackgroundColor(Color.WHITE);
    p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    p.addRule(RelativeLayout.BELOW, TITLEBAR_ID);
    p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    p.setMargins(5, 5, 0, 0);
    rl.addView(messaging, p);

    // finally, the list view for the messages.
    list = new ListView(this);
    list.setId(android.R.id.list);
    list.setBackgroundColor(Color.WHITE);
    list.setCacheColorHint(Color.WHITE);
    list.setDivider(new ColorDrawable(Color.WHITE));
    list.setDividerHeight(0);
    // The list starts in always-scroll mode. Notices switch it to disabled and later to normal.
    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    p.addRule(RelativeLayout.BELOW, MESSAGING_ID);
    p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    p.addRule(RelativeLayout.ABOVE, INPUT_BAR_ID);
    // alignWithParent lets the list fall back to the parent's edge when an anchor view is GONE,
    // such as the hidden notice or the input bar in feed mode.
    p.alignWithParent = true;
    rl.addView(list, p);
    return rl;
  }

  /**
   * Converts dp to pixels, rounding to the nearest: 45 dp at density 1.5 gives (int)(67.5 + 0.5) =
   * 68.
   */
  int getDevicePixels(int pixels) {
    return (int)(pixels * density + 0.5f);
  }

  /**
   * Builds a title bar 45 dp high and sets the statusicon, getContent, separator1, title and
   * titleBar fields that the rest of the class reads.
   */
  void addTopBar(RelativeLayout parent) {

    titleBar = new RelativeLayout(this);
    titleBar.setId(TITLEBAR_ID);

    titleBar.setBackgroundResource(styleValues[STYLE_TITLE_BACKGROUND].resourceId);
    titleBar.setPadding(0, 0, 0, 0);

    int h = getDevicePixels(45);

    RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, h);
    p1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    p1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    p1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    p1.setMargins(0, 0, 0, 0);

    parent.addView(titleBar, p1);

    statusicon = new ImageView(this);
    statusicon.setId(ICONSTATUS_ID);

    // The status icon is 24 by 24 raw pixels, not scaled by density.
    RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(24, 24);
    p2.addRule(RelativeLayout.CENTER_VERTICAL);
    p2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    p2.setMargins(5, 0, 5, 0);
    titleBar.addView(statusicon, p2);

    getContent = new ImageButton(this);
    getContent.setId(GETCONTENT_ID);

    p2 = new RelativeLayout.LayoutParams(h, h);
    p2.addRule(RelativeLayout.CENTER_VERTICAL);
    p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    p2.setMargins(0, 0, 0, 0);
    titleBar.addView(getContent, p2);
    getContent.setOnClickListener(this);
    getContent.setImageDrawable(attachment);
    getContent.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // The attachment button starts hidden and disabled. MSG_CONNECT shows it when the connection
    // allows file messaging.
    getContent.setEnabled(false);

    StateListDrawable sld = new StateListDrawable();
    sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#E77A26")));
    // The pressed state uses an accent colour. Otherwise the button shows the title background, or
    // transparency when the theme gave none.
    if(styleValues[STYLE_TITLE_BACKGROUND].resourceId == 0) {
      sld.addState(new int[]{}, new ColorDrawable(0x00000000));
    } else {
      sld.addState(new int[]{}, getResources().getDrawable(styleValues[STYLE_TITLE_BACKGROUND].resourceId));
    }
    getContent.setBackgroundDrawable(sld);
    getContent.setPadding(0, 0, 0, 0);
    getContent.setVisibility(View.GONE);

    separator1 = new View(this);
    separator1.setId(SEPARATOR_ID_1);
    // The separator colour is the title foreground, then the theme foreground, then transparent.
    if(styleValues[STYLE_TITLE_FOREGROUND].resourceId != 0) {
      separator1.setBackgroundColor(getResources().getColor(styleValues[STYLE_TITLE_FOREGROUND].resourceId));
    } else if(styleValues[STYLE_FOREGROUND_COLOR].resourceId != 0) {
      separator1.setBackgroundColor(getResources().getColor(styleValues[STYLE_FOREGROUND_COLOR].resourceId));
    } else {
      separator1.setBackgroundColor(0x00000000);
    }

    p2 = new RelativeLayout.LayoutParams(getDevicePixels(1), RelativeLayout.LayoutParams.FILL_PARENT);
    p2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    p2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    p2.addRule(RelativeLayout.LEFT_OF, GETCONTENT_ID);
    p2.setMargins(0, 0, 0, 0);
    titleBar.addView(separator1, p2);

    separator1.setVisibility(View.GONE);

    title = new TextView(this, null);
    title.setId(android.R.id.title);

    // The text appearance is applied only when the resolved value is a resource reference.
    if(styleValues[STYLE_TITLE_TEXT_APPEARANCE].resourceId != 0 && styleValues[STYLE_TITLE_TEXT_APPEARANCE].type == TypedValue.TYPE_REFERENCE) {
      title.setTextAppearance(this, styleValues[STYLE_TITLE_TEXT_APPEARANCE].resourceId);
    }

    p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    p2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    p2.addRule(RelativeLayout.RIGHT_OF, ICONSTATUS_ID);
    p2.addRule(RelativeLayout.LEFT_OF, SEPARATOR_ID_1);
    p2.setMargins(5, 5, 5, 0);
    titleBar.addView(title, p2);

  }

  /**
   * A hook for subclasses. getView calls it after filling a ChatMessage from the row and returns
   * the row unchanged when it returns true, skipping the built-in rendering.
   */
  protected boolean renderMessage(View view, ChatMessage message) { return false; }

  /**
   * Builds the default row with every view that text, image and audio messages need; getView hides
   * those a subtype does not use. The ids must be the row ids that getView looks up.
   */
  protected View buildMessageLayout() {
    RelativeLayout v = new RelativeLayout(this);

    TextView content = new TextView(this);
    content.setId(CONTENT_ID);
    content.setTextColor(text_color);
    content.setTextSize(18);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.setMargins(0, 0, 0, 3);
    v.setPadding(5, 0, 5, 0);
    v.addView(content, lp);
    content.setSingleLine(false);

    TextView timestamp = new TextView(this);
    timestamp.setId(TIMESTAMP_ID);
    timestamp.setTextColor(text_color);
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.addRule(RelativeLayout.BELOW, CONTENT_ID);
    v.addView(timestamp, lp);

    ImageView thumb = new ImageView(this);
    thumb.setId(THUMB_ID);
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.setMargins(0, 0, 0, 5);
    v.addView(thumb, lp);

    ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setId(PROGRESS_ID);
    progress.setVisibility(View.GONE);
    progress.setIndeterminate(false);
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.RIGHT_OF, THUMB_ID);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.setMargins(10, 5, 10, 0);
    v.addView(progress, lp);

    TextView thumb_timestamp = new TextView(this);
    thumb_timestamp.setId(THUMB_TIMESTAMP_ID);
    thumb_timestamp.setTextColor(text_color);
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.BELOW, THUMB_ID);
    v.addView(thumb_timestamp, lp);

    Button go = new Button(this);
    go.setId(GO_ID);
    go.setText("View");
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.RIGHT_OF, THUMB_ID);
    lp.setMargins(0, 0, 0, 5);
    v.addView(go, lp);

    TextView detail = new TextView(this);
    detail.setId(DETAIL_ID);
    detail.setTextColor(text_color);
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.RIGHT_OF, GO_ID);
    v.addView(detail, lp);

    return v;
  }

  /**
   * Loads support or peer messages depending on whether a peer was given. The empty from and to
   * arrays turn off automatic binding because MessagesAdapter.getView fills rows itself.
   * startManagingCursor ties the cursor to the activity lifecycle.
   */
  private void fillData() {
    Cursor c = null;
    if(peer == null)
      c = connection.loadSupportMessages();
    else c = connection.loadPeerMessages(peer);

    startManagingCursor(c);

    String[] from = new String[]{};
    int[] to = new int[]{};

    // create the messages adapter; rows are built in its getView
    adapter = new MessagesAdapter(this, 0, c, from, to);
    setListAdapter(adapter);
    list.setSelection(adapter.getCount() - 1);
  }

  /**
   * Decodes the status and button images from byte arrays held in the image classes of the binary
   * package.
   */
  void buildDrawables() {
    online = Online.getBitmapDrawable();
    offline = Offline.getBitmapDrawable();
    disconnected = new BitmapDrawable(BitmapFactory.decodeByteArray(Disconnected.bytes, 0, Disconnected.bytes.length));
    attachment = new BitmapDrawable(BitmapFactory.decodeByteArray(Attachment.bytes, 0, Attachment.bytes.length));
    audio_icon = new BitmapDrawable(BitmapFactory.decodeByteArray(AudioIcon.bytes, 0, AudioIcon.bytes.length));
    record_icon = new BitmapDrawable(BitmapFactory.decodeByteArray(RecordIcon.bytes, 0, RecordIcon.bytes.length));
  }

  /**
   * Send ignores empty or whitespace-only input, sends the trimmed text, refreshes the list and
   * clears the field. The attachment button opens the message type dialog.
   */
  @Override
  public void onClick(View view) {
    if(view == send) {
      String text = input.getText().toString().trim();
      if(text.length() > 0) {
        connection.sendTextMessage(text);
        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
        input.setText("");
      }
    } else if (view == getContent) {
      showDialog(DIALOG_SELECT_MESSAGE_TYPE);
    }
  }

  /**
   * A static entry point for the host app. It creates a crash report handler with the given
   * endpoint and credentials, calls its run() once on the calling thread, then installs it as the
   * default handler for uncaught exceptions.
   */
  public static void setup(Context appContext, String uri, String token, String signingKey) {
    CrashReportHandler crh = new CrashReportHandler(appContext, uri, token, signingKey);
    crh.run();
    Thread.setDefaultUncaughtExceptionHandler(crh);
  }

  /**
   * Target height for the notice: lines times line height, plus vertical padding, plus 20. For
   * example, 3 lines of 25 px with 5 px padding on each side give 20 + 75 + 10 = 105.
   */
  int getMessagingHeight() {
    return 20 + ((messaging.getLineCount() * messaging.getLineHeight()) + messaging.getPaddingBottom() + messaging.getPaddingTop());
  }

  /**
   * Hands the connection, player, recorder and recording state to the next instance.
   * startTransition marks the connection so onDestroy does not disconnect it, and retainInstances
   * stops this instance from releasing the media objects.
   */
  @Override
  public Object onRetainNonConfigurationInstance() {
    connection.startTransition();
    Retain r = new Retain();
    r.connection = connection;
    r.player = player;
    r.id = null;
    // The playing message's id is passed on only while audio is actually playing, so the next
    // instance can put the Stop label back on that row.
    if(r.player.isPlaying() && playbackListener != null) r.id = playbackListener.id;
    r.recorder = recorder;
    r.path = recorderPath;
    r.recording = recording;
    retainInstances = true;
    return r;
  }

  /**
   * Camera results use the file path stored before launch, because the camera writes to the
   * EXTRA_OUTPUT file. Picker results carry the chosen content Uri. Cancelled results queue
   * nothing.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode) {
      case REQUEST_IMAGE_CAPTURE:
        if(resultCode == Activity.RESULT_OK) {
          String path = connection.getCapturePath();
          if(path != null) {
            File f = new File(path);
            connection.queuePictureMessage(Uri.fromFile(f), f, null);
            // Clearing the path keeps the same capture from being queued again.
            connection.clearCapturePath();
          }
        }
        break;
      case REQUEST_IMAGE_CONTENT:
        if(resultCode == Activity.RESULT_OK) {
          connection.queuePictureMessage(data.getData(), null, null);
        }
        break;
    }
  }

  /**
   * Builds a dialog the first time its id is shown; later showDialog calls reuse it. This is why
   * close() removes the recorder dialog, so the next one starts fresh.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    switch(id) {
      case DIALOG_SELECT_MESSAGE_TYPE: {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle("Send a:");
        dialog.setCancelable(true);
        ListView lv = new ListView(this);
        lv.setBackgroundColor(Color.WHITE);
        lv.setCacheColorHint(Color.WHITE);
        lv.setAdapter(messageOptions);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            dialog.dismiss();
            performSelectMessageOption(i);
          }
        });
        dialog.setContentView(lv);
        return dialog;
      }
      case DIALOG_SELECT_IMAGE: {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle("Select a picture from:");
        dialog.setCancelable(true);
        ListView lv = new ListView(this);
        lv.setBackgroundColor(Color.WHITE);
        lv.setCacheColorHint(Color.WHITE);
        lv.setAdapter(imageOptions);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            dialog.dismiss();
            performSelectImage(i);
          }
        });
        dialog.setContentView(lv);
        return dialog;
      }
      case DIALOG_SELECT_AUDIO: {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle("Send a voice message:");
        dialog.setCancelable(true);
        ListView lv = new ListView(this);
        lv.setBackgroundColor(Color.WHITE);
        lv.setCacheColorHint(Color.WHITE);
        lv.setAdapter(audioOptions);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            dialog.dismiss();
            performSelectAudio(i);
          }
        });
        dialog.setContentView(lv);
        return dialog;
      }
      case DIALOG_RECORD_AUDIO:
        recorderDialog = new AudioRecorderDialog(this);
        return recorderDialog;
    }
    return null;
  }

  /**
   * Dispatches on the option label, so these labels must match the ones added in
   * setupMessageOptions. The same index also arrives from the action bar menu through
   * onOptionsItemSelected.
   */
  void performSelectMessageOption(int i) {
    if("Picture".equals(messageOptions.getItem(i)))
      showDialog(DIALOG_SELECT_IMAGE);
    else if("Voice Message".equals(messageOptions.getItem(i)))
      showDialog(DIALOG_SELECT_AUDIO);
  }
  /**
   * cloneFilter copies the intent without extras, so each launch gets its own output extra. For
   * camera entries a new file path is stored on the connection for onActivityResult to read.
   */
  void performSelectImage(int i) {
    MenuOption mi = imageOptions.getItem(i);
    ResolveInfo ri = mi.ri;
    Intent in = mi.intent.cloneFilter();
    try {
      if(mi.addExtra) {
        File f = connection.createImageFile(null);
        connection.setCapturePath(f.getAbsolutePath());
        in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
      }
      // If the file cannot be created, the IOException is caught and nothing is launched.
      startActivityForResult(in, mi.returnCode);
    } catch(IOException e) {

    }
  }
  /**
   * The built-in Record Message entry has a null intent and opens the recorder dialog. Entries
   * with an intent would launch like picture entries.
   */
  void performSelectAudio(int i) {
    MenuOption mi = audioOptions.getItem(i);
    if(mi.intent == null) {
      showDialog(DIALOG_RECORD_AUDIO);
      return;
    }
    ResolveInfo ri = mi.ri;
    Intent in = mi.intent.cloneFilter();
    try {
      if(mi.addExtra) {
        File f = connection.createImageFile(null);
        connection.setCapturePath(f.getAbsolutePath());
        in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
      }
      startActivityForResult(in, mi.returnCode);
    } catch(IOException e) {

    }
  }

  /**
   * Without write access to external storage no options are built and messageOptions stays null,
   * which also keeps the action bar item out. A camera adds Picture and microphone permission adds
   * Voice Message; an empty list hides the attachment button.
   */
  void setupMessageOptions() {
    PackageManager manager = getPackageManager();
    if(PackageManager.PERMISSION_GRANTED != manager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",  getPackageName())) return;

    ArrayList<String> options = new ArrayList<String>(5);
    if(manager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      options.add("Picture");
    }

    if(PackageManager.PERMISSION_GRANTED == manager.checkPermission("android.permission.RECORD_AUDIO",  getPackageName())) {
      options.add("Voice Message");
    }

    if(options.size() == 0) {
      if(getContent != null)
        getContent.setVisibility(View.GONE);
      return;
    }

    messageOptions = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Rows are styled only when they are created and are reused afterwards, so only the text
        // changes for each position.
        if(v == null) {
          LayoutInflater vi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(android.R.layout.simple_list_item_1, parent, false);
          TextView t = (TextView) v.findViewById(android.R.id.text1);
          t.setTextAppearance(CysatoCore.this, android.R.style.TextAppearance_Widget_TextView_PopupMenu);
          t.setTextColor(defaultMenuTextColors);
          v.setBackgroundDrawable(getMenuBackground());
        }
        String msg = getItem(position);
        TextView t = (TextView) v.findViewById(android.R.id.text1);
        t.setText(msg);
        return v;
      }
    };
    setupImageOptions();
    setupAudioOptions();
  }

  /**
   * Holds one Record Message entry whose null intent sends a selection to the recorder dialog.
   */
  void setupAudioOptions() {
    audioOptionsList = new ArrayList<MenuOption>(2);
    audioOptionsList.add(new MenuOption(record_icon, "Record Message", null, null, true, 0));
    audioOptions = new ArrayAdapter<MenuOption>(this, android.R.layout.activity_list_item, audioOptionsList) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if(v == null) {
          LayoutInflater vi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(android.R.layout.activity_list_item, parent, false);

          LinearLayout l = (LinearLayout) v;

          ImageView i = (ImageView) v.findViewById(android.R.id.icon);
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(icon_size, icon_size);
          lp.gravity = Gravity.CENTER_VERTICAL;
          i.setLayoutParams(lp);
          i.setScaleType(ImageView.ScaleType.FIT_CENTER);

          TextView t = (TextView) v.findViewById(android.R.id.text1);
          lp = (LinearLayout.LayoutParams) t.getLayoutParams();
          lp.gravity = Gravity.CENTER_VERTICAL;
          t.setLayoutParams(lp);
          t.setTextAppearance(CysatoCore.this, android.R.style.TextAppearance_Widget_TextView_PopupMenu);
          t.setTextColor(defaultMenuTextColors);

          v.setBackgroundDrawable(getMenuBackground());
        }
        MenuOption mi = getItem(position);

        ImageView i = (ImageView) v.findViewById(android.R.id.icon);
        i.setImageDrawable(mi.icon);
        TextView t = (TextView) v.findViewById(android.R.id.text1);
        t.setText(mi.title);
        return v;
      }
    };
  }

  /**
   * When the device has a camera, lists one entry for each activity that can capture an image,
   * then one for each activity that can pick an image, with labels and icons taken from the
   * resolved apps. Capture entries ask for an output file extra and picker entries do not.
   */
  void setupImageOptions() {
    PackageManager manager = getPackageManager();

    imageOptionsList = new ArrayList<MenuOption>(3);
    if(manager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      List<ResolveInfo> resolveInfo = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      int activitiesCount = resolveInfo.size();
      ResolveInfo ri;
      if(activitiesCount > 0) {
        for(int i = 0; i < activitiesCount; i++) {
          ri = resolveInfo.get(i);
          imageOptionsList.add(new MenuOption(ri.loadIcon(manager), ri.loadLabel(manager).toString(), ri, intent, true, REQUEST_IMAGE_CAPTURE));
        }
      }
    }

    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("image/*");

    List<ResolveInfo> resolveInfo = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    int activitiesCount = resolveInfo.size();
    ResolveInfo ri;
    if(activitiesCount > 0) {
      for(int i = 0; i < activitiesCount; i++) {
        ri = resolveInfo.get(i);
        imageOptionsList.add(new MenuOption(ri.loadIcon(manager), ri.loadLabel(manager).toString(), ri, intent, false, REQUEST_IMAGE_CONTENT));
      }
    }
    imageOptions = new ArrayAdapter<MenuOption>(this, android.R.layout.activity_list_item, imageOptionsList) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if(v == null) {
          LayoutInflater vi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(android.R.layout.activity_list_item, parent, false);

          LinearLayout l = (LinearLayout) v;
          ImageView i = (ImageView) v.findViewById(android.R.id.icon);
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(icon_size, icon_size);
          lp.gravity = Gravity.CENTER_VERTICAL;
          i.setLayoutParams(lp);
          i.setScaleType(ImageView.ScaleType.FIT_CENTER);

          TextView t = (TextView) v.findViewById(android.R.id.text1);
          lp = (LinearLayout.LayoutParams) t.getLayoutParams();
          lp.gravity = Gravity.CENTER_VERTICAL;
          t.setLayoutParams(lp);
          t.setTextAppearance(CysatoCore.this, android.R.style.TextAppearance_Widget_TextView_PopupMenu);
          t.setTextColor(defaultMenuTextColors);
          v.setBackgroundDrawable(getMenuBackground());
        }
        MenuOption mi = getItem(position);
        ImageView i = (ImageView) v.findViewById(android.R.id.icon);
        i.setImageDrawable(mi.icon);
        TextView t = (TextView) v.findViewById(android.R.id.text1);
        t.setText(mi.title);
        return v;
      }
    };
  }

  /**
   * A cursor adapter that builds each row itself in getView and handles the row button through
   * onClick. It reads the activity's column indexes, transfers, cache and playback listener
   * directly.
   */
  class MessagesAdapter extends SimpleCursorAdapter implements View.OnClickListener {
    Context context;
    long lastTime;

    MessagesAdapter(Context c, int layout, Cursor cursor, String[] from, int[] to) {
      super(c, layout, cursor, from, to);
      context = c;
    }

    /**
     * The button text decides the action, so the labels set in getView also act as state. Download
     * starts a transfer, View opens the image, Play starts audio, Stop halts it, and Unavailable
     * shows a toast. The tag holds the row position used to move the cursor.
     */
    public void onClick(View view) {
      Integer pos = (Integer) view.getTag();
      if(pos == null) return;
      if(Button.class.isInstance(view)) {
        Button b = (Button) view;
        if("Download".equals(b.getText())) {
          // trigger the download.
          Cursor c = getCursor();
          c.moveToPosition(pos);
          downloadFile(c.getLong(ROW_COL_ID));
        } else if ("View".equals(b.getText())) {
          Cursor c = getCursor();
          c.moveToPosition(pos);
          String tmp = c.getString(ROW_COL_ATTRIB);
          displayImage(tmp);
        } else if ("Play".equals(b.getText())) {
          Cursor c = getCursor();
          c.moveToPosition(pos);
          String tmp = c.getString(ROW_COL_ATTRIB);
          if(playAudio(tmp)) {
            // setupPlayback runs only when playback started. It relabels the button to Stop, and
            // the 500 ms clock updates the row's elapsed time.
            setupPlayback(c.getLong(ROW_COL_ID), pos, b);
            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
          }
        } else if("Stop".equals(b.getText())) {
          if(player.isPlaying()) player.stop();
          b.setText("Play");
          // Clearing the listener keeps getView from labelling this row as playing.
          playbackListener.button = null;
          playbackListener.id = null;
          playbackListener.position = null;
        } else if("Unavailable".equals(b.getText())) {
          Cursor c = getCursor();
          c.moveToPosition(pos);
          unavailable(c.getString(ROW_COL_SUBTYPE));
        }
      }
    }

    /**
     * Binds a row position to a new or recycled view: it reads the row into a ChatMessage, offers
     * it to renderMessage, then renders by subtype. Subtypes other than text, url, image and audio
     * leave the view as built or recycled. The cursor moves to neighbouring rows during rendering,
     * so the row's values are read into locals first.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;

      if(v == null) {
        if(messageLayout == -1) {
          v = buildMessageLayout();
        } else {
          // this is the layout inflater
          LayoutInflater vi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(messageLayout, null);
        }
      }
      Cursor c = getCursor();
      c.moveToPosition(position);
      // Setup the new view for padding
      if(position > 0) {
        // Rows after the first get 5 px of top padding; the first row keeps its own.
        v.setPadding(v.getPaddingLeft(), 5, v.getPaddingRight(), v.getPaddingBottom());
      }

      /*
       UI items
        */
      TextView content = (TextView) v.findViewById(CONTENT_ID);
      TextView timestamp = (TextView) v.findViewById(TIMESTAMP_ID);
      ImageView thumb = (ImageView) v.findViewById(THUMB_ID);
      ProgressBar progress = (ProgressBar) v.findViewById(PROGRESS_ID);
      TextView thumb_timestamp = (TextView) v.findViewById(THUMB_TIMESTAMP_ID);
      Button go = (Button) v.findViewById(GO_ID);
      TextView detail = (TextView) v.findViewById(DETAIL_ID);

      /*
        Data columns / indexes
       */
      if(ROW_COL_FROM == -1) {
        ROW_COL_ID = c.getColumnIndex("_id");
        ROW_COL_TYPE = c.getColumnIndex("_type");
        ROW_COL_SUBTYPE = c.getColumnIndex("_subtype");
        ROW_COL_FROM = c.getColumnIndex("_from");
        ROW_COL_BODY = c.getColumnIndex("_body");
        ROW_COL_CREATED = c.getColumnIndex("_created");
        ROW_COL_REMOTEID = c.getColumnIndex("_rid");
        ROW_COL_SENDER = c.getColumnIndex("_sender");
        ROW_COL_TO = c.getColumnIndex("_to");
        ROW_COL_ATTRIB = c.getColumnIndex("_attributes");
        ROW_COL_CONTEXT = c.getColumnIndex("_context");
      }

      Long id = c.getLong(ROW_COL_ID);

      String from = c.getString(ROW_COL_FROM);
      String type = c.getString(ROW_COL_TYPE);
      String body = c.getString(ROW_COL_BODY);
      String remoteId = c.getString(ROW_COL_REMOTEID);
      String sender = c.getString(ROW_COL_SENDER);
      String messageContext = c.getString(ROW_COL_CONTEXT);
      String to = c.getString(ROW_COL_TO);
      long created = c.getLong(ROW_COL_CREATED);
      String subtype = c.getString(ROW_COL_SUBTYPE);
      String attribs = c.getString(ROW_COL_ATTRIB);
      JSONObject tmp = null;
      // Attributes are a JSON object stored in a text column. A parse failure leaves tmp null,
      // which is treated as no attributes.
      if(attribs != null) {
        // parse
        try {
          tmp = (JSONObject) new JSONTokener(attribs).nextValue();
        } catch(Exception e) {  }
      }
      ChatMessage m = new ChatMessage(appId);
      m.id = id;
      m.from = from;
      m.type = type;
      m.body = body;
      m.remoteId = remoteId;
      m.to = to;
      m.sender = sender;
      m.context = messageContext;
      m.created = created;
      m.subtype = subtype;
      m.attributes = tmp;

      if(renderMessage(v, m)) return v;

      // set up the view based on subtype.
      if("text".equals(subtype) || "url".equals(subtype)) {
        // plain text message
        // remove thumb, set content
        thumb.setVisibility(View.GONE);
        if(progress != null) progress.setVisibility(View.GONE);
        thumb_timestamp.setVisibility(View.GONE);
        go.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
        timestamp.setVisibility(View.VISIBLE);
        detail.setVisibility(View.GONE);

        int nextPosition, prevPosition;
        String nextSender = null;
        String prevSender = null;
        long prevCreated = -1;

        // Neighbouring senders decide labels and timestamps. A previous row from the same sender
        // drops the name prefix, and a next row from the same sender takes over the timestamp.
        nextPosition = position + 1;
        if(nextPosition < getCursor().getCount()) {
          c.moveToPosition(nextPosition);
          nextSender = c.getString(ROW_COL_SENDER);
        }
        prevPosition = position - 1;
        if(prevPosition >= 0) {
          c.moveToPosition(prevPosition);
          prevSender = c.getString(ROW_COL_SENDER);
          prevCreated = c.getLong(ROW_COL_CREATED);
        }

        // For text rows, a remote id of "_" marks a message sent from this device.
        boolean isLocal = "_".equals(remoteId);
        boolean sameSender = false;
        if(sender != null) sameSender = sender.equals(prevSender);
        String renderedText = null;
        // The body and sender are HTML-escaped before being wrapped in markup, and newlines become
        // <br />. For example, the body "a<b" then a newline then "c" renders as a&lt;b<br />c.
        String encodedBody = body == null ? "null" : TextUtils.htmlEncode(body);
        String encodedFrom = from == null ? "null" : TextUtils.htmlEncode(from);

        if("text".equals(subtype)) {
          if(sameSender) {
            renderedText = encodedBody.replaceAll("\n", "<br />");
            ((RelativeLayout.LayoutParams)content.getLayoutParams()).setMargins(0, 0, 0, 0);
          } else {
            if(isLocal) {
              renderedText = "<b>"+userlabel+": </b>" + encodedBody.replaceAll("\n", "<br />");
            } else {
              renderedText = "<b>"+encodedFrom+": </b>" + encodedBody.replaceAll("\n", "<br />");
            }
          }
        } else if("url".equals(subtype)) {
          if(!sameSender) {
            renderedText = "<i>[" + encodedFrom + "] Opening " + encodedBody + "</i>";
            ((RelativeLayout.LayoutParams)content.getLayoutParams()).setMargins(0, 0, 0, 0);
          } else {
            renderedText = "<i>Opening " + encodedBody + "</i>";
          }
        }
        if(renderedText != null) {
          content.setText(Html.fromHtml(renderedText));
          Linkify.addLinks(content, Linkify.ALL);
        }
        // Local and remote messages get different background colours.
        if(isLocal) v.setBackgroundColor(local_color);
        else v.setBackgroundColor(remote_color);

        // for the timestamps.
        if(timestampsAlways) {
          timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
          timestamp.setVisibility(View.VISIBLE);
        } else if(timestampsNever) {
          timestamp.setVisibility(View.GONE);
        } else if(sender != null && sender.equals(nextSender)) {
          // the next message has the same sender and carries the timestamp.
          timestamp.setVisibility(View.GONE);
        } else {
          // A timestamp shows when the row is first, older than 18 hours, or more than 15 minutes
          // after the previous row. For example, a previous row at 10:00 and this one at 10:20
          // give a 20-minute gap and a timestamp; at 10:10 none is shown.
          if(position == 0 || (System.currentTimeMillis() - created) > ALWAYS_SHOW_TIME_INTERVAL) {
            timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            timestamp.setVisibility(View.VISIBLE);
          } else if ((created - prevCreated) > MAX_CONVERSATION_TIME_INTERVAL) {
            timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            timestamp.setVisibility(View.VISIBLE);
          } else {
            timestamp.setVisibility(View.GONE);
          }
        }
      } else if("image".equals(subtype)) {
        // image message: show thumb, hide content
        content.setVisibility(View.GONE);
        timestamp.setVisibility(View.GONE);
        thumb.setVisibility(View.VISIBLE);
        if(progress != null) progress.setVisibility(View.VISIBLE);
        thumb_timestamp.setVisibility(View.VISIBLE);
        go.setVisibility(View.VISIBLE);
        detail.setVisibility(View.GONE);

        int nextPosition, prevPosition;
        String nextSender = null;
        String prevSender = null;
        long prevCreated = -1;

        nextPosition = position + 1;
        if(nextPosition < getCursor().getCount()) {
          c.moveToPosition(nextPosition);
          nextSender = c.getString(ROW_COL_SENDER);
        }
        prevPosition = position - 1;
        if(prevPosition >= 0) {
          c.moveToPosition(prevPosition);
          prevSender = c.getString(ROW_COL_SENDER);
          prevCreated = c.getLong(ROW_COL_CREATED);
        }

        // For media rows, a null sender or the device's own id marks a local message.
        boolean isLocal = sender == null || (connection != null && connection.getDeviceID().equals(sender));
        boolean sameSender = false;
        if(sender != null) {
          sameSender = sender.equals(prevSender);
        }

        if(isLocal) v.setBackgroundColor(local_color);
        else v.setBackgroundColor(remote_color);

        // The thumb's tag holds the message id and the bitmap shown. An old bitmap is recycled
        // only when the cache no longer holds it, because a cached bitmap may still be drawn by
        // another row.
        Object[] o = (Object[]) thumb.getTag();
        // Without attributes there is nothing to show, so the thumb is cleared.
        if(tmp == null && id != null) {
          // not a picture.
          if(o != null) {
            if(!bitmapCache.containsKey((Long)o[0])) {
              ((Bitmap) o[1]).recycle();
            }
          }
          Drawable d = thumb.getDrawable();
          if(d != null) d.setCallback(null);
          thumb.setImageDrawable(null);
          thumb.setTag(null);
        } else if(o == null || !o[0].equals(id)) {
          if(o != null) {
            if(!bitmapCache.containsKey((Long)o[0])) {
              ((Bitmap) o[1]).recycle();
            }
          }
          Drawable d = thumb.getDrawable();
          if(d != null) d.setCallback(null);
          thumb.setImageDrawable(null);
          thumb.setTag(null);
          // see if it's in the bitmap cache.
          if(bitmapCache.containsKey(id)) {
            Bitmap b = bitmapCache.get(id);
            thumb.setImageBitmap(b);
            thumb.setTag(new Object[] { id, b });
          } else {
            // try to find it locally.
            try {
              if(tmp.has("thumbfile")) {
                String f = tmp.getString("thumbfile");
                File file = new File(f);
                // A local thumbnail file is used when it exists and, for remote messages, when its
                // length equals the advertised thumbsize; it is then decoded on the executor.
                // Otherwise a remote thumbnail is downloaded unless it is marked unavailable.
                if(file.exists() && (isLocal || file.length() == tmp.getLong("thumbsize"))) {
                  // high probability we have it. spawn a task to load the bitmap.
                  exec.execute(new BitmapLoader(id, f));
                } else if (!isLocal && !tmp.has("unavailable")){
                  downloadThumb(id);
                }
              } else if (!isLocal && !tmp.has("unavailable")){
                downloadThumb(id);
              }
            } catch(Exception e) {
              Log.v("CysatoCore", "Exception displaying bitmap ["+e.getMessage()+"]", e);
            }
          }
        }

        // The unavailable attribute overrides any transfer state: a tracked transfer is dropped
        // and the button reports Unavailable.
        if(tmp != null && tmp.has("unavailable")) {
          if(transfers.containsKey(remoteId)) {
            transfers.remove(remoteId);
            transferHistory.remove(remoteId);
          }
          if(progress != null) progress.setVisibility(View.GONE);
          go.setTag(position);
          go.setText("Unavailable");
          go.setOnClickListener(this);
        } else if("pending".equals(messageContext)) {
          // we're processing it, check the status.
          if(transfers.containsKey(remoteId)) {
            // Progress is scaled to 0..10000 to keep integer precision; for example, 2,500 of
            // 10,000 bytes gives 2500, a quarter-full bar. A finished transfer is dropped and the
            // row shows View.
            CysatoRemoteConnection.CysatoTransferMonitor tm = transfers.get(remoteId);
            long total = tm.getTotalSize();
            long xfered = tm.getTransferredSize();
            if(total == xfered) {
              transfers.remove(remoteId);
              transferHistory.remove(remoteId);
              if(progress != null) progress.setVisibility(View.GONE);
              go.setTag(position);
              go.setText("View");
              go.setOnClickListener(this);
            } else {
              go.setVisibility(View.GONE);
              if(progress != null) {
                progress.setMax(10000);
                progress.setProgress((int)(xfered * 10000 / total));
              }
            }
          } else {
            // no transfer.
            if(progress != null) progress.setVisibility(View.GONE);
            // With no transfer running, remote media offers Download and local media offers View.
            go.setTag(new Integer(position));
            if(!isLocal) go.setText("Download");
            else go.setText("View");
            go.setOnClickListener(this);
          }
        } else {
          if(progress != null) progress.setVisibility(View.GONE);
          go.setTag(position);
          go.setText("View");
          go.setOnClickListener(this);
        }

        // for the timestamps
        if(timestampsAlways) {
          timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
          timestamp.setVisibility(View.VISIBLE);
        } else if(timestampsNever) {
          timestamp.setVisibility(View.GONE);
        } else if(sender != null && sender.equals(nextSender)) {
          thumb_timestamp.setVisibility(View.GONE);
        } else {
          if(position == 0 || (System.currentTimeMillis() - created) > ALWAYS_SHOW_TIME_INTERVAL) {
            thumb_timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            thumb_timestamp.setVisibility(View.VISIBLE);
          } else if ((created - prevCreated) > MAX_CONVERSATION_TIME_INTERVAL) {
            // a new conversation is starting - display the date timestamp.
            thumb_timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            thumb_timestamp.setVisibility(View.VISIBLE);
          } else {
            thumb_timestamp.setVisibility(View.GONE);
          }
        }
      } else if("audio".equals(subtype)) {
        // audio message: show the audio icon, hide content
        content.setVisibility(View.GONE);
        timestamp.setVisibility(View.GONE);
        thumb.setVisibility(View.VISIBLE);
        if(progress != null) progress.setVisibility(View.VISIBLE);
        thumb_timestamp.setVisibility(View.VISIBLE);
        go.setVisibility(View.VISIBLE);
        detail.setVisibility(View.GONE);

        int nextPosition, prevPosition;
        String nextSender = null;
        String prevSender = null;
        long prevCreated = -1;

        nextPosition = position + 1;
        if(nextPosition < getCursor().getCount()) {
          c.moveToPosition(nextPosition);
          nextSender = c.getString(ROW_COL_SENDER);
        }
        prevPosition = position - 1;
        if(prevPosition >= 0) {
          c.moveToPosition(prevPosition);
          prevSender = c.getString(ROW_COL_SENDER);
          prevCreated = c.getLong(ROW_COL_CREATED);
        }

        boolean isLocal = sender == null || (connection != null && connection.getDeviceID().equals(sender));
        boolean sameSender = false;
        if(sender != null) {
          sameSender = sender.equals(prevSender);
        }

        if(isLocal) v.setBackgroundColor(local_color);
        else v.setBackgroundColor(remote_color);

        // Audio rows show a fixed icon, so a bitmap left on a recycled view is released first.
        Object[] o = (Object[]) thumb.getTag();
        if(o != null) {
          if(!bitmapCache.containsKey((Long)o[0])) {
            ((Bitmap) o[1]).recycle();
          }
          Drawable d = thumb.getDrawable();
          if(d != null) d.setCallback(null);
          thumb.setTag(null);
          thumb.setImageDrawable(null);
        }

        thumb.setImageDrawable(audio_icon);
        // The duration text comes from the attributes. The row that is playing shows position over
        // duration, for example 00:07/00:30.
        if(tmp != null && tmp.has("duration") && !tmp.has("unavailable")) {
          try {
            if(playbackListener != null && id.equals(playbackListener.id)) {
              detail.setText(formatMillis(player.getCurrentPosition(), false) + "/" + tmp.getString("duration"));
            } else {
              detail.setText(tmp.getString("duration"));
            }
            detail.setVisibility(View.VISIBLE);
          } catch (Exception e) {
            Log.v("CysatoCore", "Exception loading duration ["+e.getMessage()+"]", e);
          }
        }

        if(tmp != null && tmp.has("unavailable")) {
          if(transfers.containsKey(remoteId)) {
            transfers.remove(remoteId);
            transferHistory.remove(remoteId);
          }
          if(progress != null) progress.setVisibility(View.GONE);
          go.setTag(position);
          go.setText("Unavailable");
          go.setOnClickListener(this);
        } else if("pending".equals(messageContext)) {
          // we're processing it, check the status.
          if(transfers.containsKey(remoteId)) {
            CysatoRemoteConnection.CysatoTransferMonitor tm = transfers.get(remoteId);
            long total = tm.getTotalSize();
            long xfered = tm.getTransferredSize();
            if(total == xfered) {
              transfers.remove(remoteId);
              transferHistory.remove(remoteId);
              if(progress != null) progress.setVisibility(View.GONE);
              go.setTag(position);
              go.setText("Play");
              go.setOnClickListener(this);
            } else {
              go.setVisibility(View.GONE);
              detail.setVisibility(View.GONE);
              if(progress != null) {
                progress.setMax(10000);
                progress.setProgress((int)(xfered * 10000 / total));
              }
            }
          } else {
            // no transfer.
            if(progress != null) progress.setVisibility(View.GONE);
            go.setTag(position);
            if(!isLocal) go.setText("Download");
            else {
              // The playing row shows Stop and rebinds the listener to this button and position,
              // because views are recycled between rows.
              if(playbackListener != null && id.equals(playbackListener.id)) {
                go.setText("Stop");
                playbackListener.button = go;
                playbackListener.position = position;
              } else go.setText("Play");
            }
            go.setOnClickListener(this);
          }
        } else {
          if(progress != null) progress.setVisibility(View.GONE);
          go.setTag(position);
          if(playbackListener != null && id.equals(playbackListener.id)) {
            go.setText("Stop");
            playbackListener.button = go;
            playbackListener.position = position;
          } else {
            go.setText("Play");
          }
          go.setOnClickListener(this);
        }

        // for the timestamps
        if(timestampsAlways) {
          timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
          timestamp.setVisibility(View.VISIBLE);
        } else if(timestampsNever) {
          timestamp.setVisibility(View.GONE);
        } else if(sender != null && sender.equals(nextSender)) {
          thumb_timestamp.setVisibility(View.GONE);
        } else {
          if(position == 0 || (System.currentTimeMillis() - created) > ALWAYS_SHOW_TIME_INTERVAL) {
            thumb_timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            thumb_timestamp.setVisibility(View.VISIBLE);
          } else if ((created - prevCreated) > MAX_CONVERSATION_TIME_INTERVAL) {
            // a new conversation is starting - display the date timestamp.
            thumb_timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            thumb_timestamp.setVisibility(View.VISIBLE);
          } else {
            thumb_timestamp.setVisibility(View.GONE);
          }
        }
      }
      return (v);
    }
  }
  /**
   * Invoked when the chat connection has been established.
   * <br />
   * <br />
   * This method is invoked every time it connects to the chat server.
   */
  protected void onConnected() {}
  /**
   * Invoked when the operator becomes online.
   */
  protected void onOperatorOnline() {}
  /**
   * Invoked when the operator goes offline.
   */
  protected void onOperatorOffline() {}
  /**
   * Invoked when the chat connection drops.
   */
  protected void onDisconnected() {}
  /**
   * Invoked when the operator accepts the chat.
   * @param name the operator's display name
   */
  protected void onOperatorAccepted(String name) {}
  /**
   * Invoked when the user become online.
   * @param userId the connected user's ID
   */
  protected void onUserOnline(String userId) {}
  /**
   * Invoked when the user go offline.
   * @param userId the connected user's ID
   */
  protected void onUserOffline(String userId) {}
  /**
   * Called when the user receives a message (inbound).
   *
   * @param m the inbound chat message.
   */
  protected void onMessageReceived(ChatMessage m) {}
  /**
   * Called when a message is sent (outbound).
   *
   * @param m the outgoing message
   */
  protected void onMessageSent(ChatMessage m) {}

  /**
   * Sets the title text view when one exists and, with an action bar, the activity title and the
   * action bar title.
   */
  void updateTitle(String s) {
    // this replaces the title if there is one.
    if(title != null) title.setText(s);
    // if there's an action bar, we use it
    if(hasActionBar) {
      setTitle(s);
      ActionBarCompat.setTitle(this, s);
    }
  }

  /**
   * Applies server defaults and settings: the typeahead flag, the away and greeting notices, then
   * name and value pairs for title, away title, input hint, user label and send label. A malformed
   * entry stops the settings after it. It then stores the user details in private preferences when
   * the device id is new for this app.
   */
  void onReady() {
    JSONObject opts = connection.getDefaults();
    JSONArray paramSettings = connection.getSettings();
    typeahead = opts.has("typeahead");
    try {
      if(opts.has("messages")) {
        if(opts.getJSONObject("messages").has("away")) awayNotice = opts.getJSONObject("messages").getString("away");
        if(opts.getJSONObject("messages").has("greeting")) presentNotice = opts.getJSONObject("messages").getString("greeting");
      }

      for(int i = 0; i < paramSettings.length(); i++) {
        JSONArray arr = paramSettings.getJSONArray(i);
        String param = arr.getString(0);

        if("title".equals(param)) titleText = arr.getString(1);
        else if("title_away".equals(param)) titleAwayText = arr.getString(1);
        else if("placeholder".equals(param)) input.setHint(arr.getString(1));
        else if("userlabel".equals(param)) userlabel = arr.getString(1);
        else if("send_button_label".equals(param)) send.setText(arr.getString(1));
      }
    } catch(Exception e) {}
    SharedPreferences prefs = getSharedPreferences("cysato", MODE_PRIVATE);
    try {
      // store the user details if the app or user changed
      if(userData.has("com.cysato.deviceid") && (!prefs.getString("app", "").equals(appId) || !userData.getString("com.cysato.deviceid").equals(prefs.getString("userid", null)))) {
        // For example, stored app A with user u1 and a new session for app A with device id u2
        // rewrites app and userid along with any name, email and phone present.
        SharedPreferences.Editor e = prefs.edit();
        e.putString("app", appId);
        e.putString("userid", userData.getString("com.cysato.deviceid"));
        if(userData.has("com.cysato.name"))
          e.putString("name", userData.getString("com.cysato.name"));
        if(userData.has("com.cysato.email"))
          e.putString("email", userData.getString("com.cysato.email"));
        if(userData.has("com.cysato.phone"))
          e.putString("phone", userData.getString("com.cysato.phone"));
        e.commit();
      }
    } catch (Exception e) {  }
  }

  /**
   * Saves the draft only when it is not empty, under the key that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle saveInstance) {
    super.onSaveInstanceState(saveInstance);
    String v = input.getText().toString();
    if(!"".equals(v)) saveInstance.putString("input", v);
  }

  /**
   * Plays the file named by the "file" key of the attributes and returns true once playback
   * starts. Missing attributes, no file key or a player error show a toast and return false.
   */
  boolean playAudio(String jsonStr) {
    if(jsonStr != null) {
      try {
        JSONObject obj = (JSONObject) new JSONTokener(jsonStr).nextValue();
        if(obj.has("file")) {
          playFile(obj.getString("file"), true);
          return true;
        }
      } catch ( Exception e ) {
        Log.v("CysatoCore", "Exception playing audio ["+e.getMessage()+"]", e);
      }
    }
    Toast.makeText(this, "The audio message could not be loaded.", Toast.LENGTH_SHORT).show();
    return false;
  }

  /**
   * Opens the image in an external viewer, preferring a content Uri and otherwise a file Uri with
   * spaces encoded as %20. Any failure shows a toast.
   */
  void displayImage(String jsonStr) {
    if(jsonStr != null) {
      try {
        JSONObject obj = (JSONObject) new JSONTokener(jsonStr).nextValue();
        // display it.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if(obj.has("contenturi")) {
          intent.setDataAndType(Uri.parse(obj.getString("contenturi")), "image/*");
          startActivity(intent);
          return;
        } else if (obj.has("file")) {
          intent.setDataAndType(Uri.parse( "file://" + obj.getString("file").replace(" ", "%20") ), "image/*");
          startActivity(intent);
          return;
        }
      } catch ( Exception e ) {
        Log.v("CysatoCore", "Exception displaying bitmap ["+e.getMessage()+"]", e);
      }
    }
    Toast.makeText(this, "The image could not be loaded.", Toast.LENGTH_SHORT).show();
  }

  /**
   * Shows a toast naming the media type. Subtypes other than audio and image show nothing.
   */
  void unavailable(String subtype) {
    if ("audio".equals(subtype)) {
      Toast.makeText(this, "The selected audio message is no longer available.", Toast.LENGTH_SHORT).show();
    } else if ("image".equals(subtype)) {
      Toast.makeText(this, "The selected image is no longer available.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Transfers start only while connected; otherwise the tap has no effect.
   */
  void downloadFile(Long id) {
    if(connection != null && connection.connected()) connection.downloadFile(id);
  }

  void downloadThumb(Long id) {
    if(connection != null && connection.connected()) connection.downloadThumb(id);
  }

  void setupBitmapCache() {
    // Get memory class of this device, exceeding this amount will throw an
    // OutOfMemory exception.
    final int memClass = ((ActivityManager) getSystemService(
        Context.ACTIVITY_SERVICE)).getMemoryClass();

    // Use 1/16th of the available memory for this resource cache.
    final int cacheSize = 1024 * 1024 * memClass / 16;

    // With a 32 MB memory class the cache holds 32 * 1,048,576 / 16 = 2,097,152 bytes. sizeOf
    // counts row bytes times height, so a 100 by 100 ARGB_8888 bitmap costs 400 * 100 = 40,000
    // bytes.
    bitmapCache = new LruCache<Long, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(Long key, Bitmap bitmap) {
        // The cache size will be measured in bytes rather than number
        // of items.
        return bitmap.getRowBytes() * bitmap.getHeight();
      }
    };
  }

  /**
   * True for the inline colour types a resolved theme attribute can hold.
   */
  private boolean isColor(TypedValue t) {
    return  t.type == TypedValue.TYPE_INT_COLOR_ARGB8 ||
        t.type == TypedValue.TYPE_INT_COLOR_RGB8 ||
        t.type == TypedValue.TYPE_INT_COLOR_ARGB4 ||
        t.type == TypedValue.TYPE_INT_COLOR_RGB4 ||
        t.type == TypedValue.TYPE_FIRST_COLOR_INT;
  }

  /**
   * Applies a resolved theme value as text colour: inline colours directly, references as a colour
   * resource, and string values as a colour state list by resource id. Other types leave the
   * colour unchanged.
   */
  private void setTextColor(TypedValue t, TextView view) {
    if(isColor(t)) {
      view.setTextColor(t.data);
    } else if (t.type == TypedValue.TYPE_REFERENCE) {
      view.setTextColor(getResources().getColor(t.resourceId));
    } else if (t.type == TypedValue.TYPE_STRING) {
      view.setTextColor(getResources().getColorStateList(t.resourceId));
    }
  }

  /**
   * Builds a separate background for each option row: the accent colour when pressed and enabled,
   * white otherwise.
   */
  private StateListDrawable getMenuBackground() {
    StateListDrawable sld = new StateListDrawable();
    sld.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#E77A26")));
    sld.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(Color.WHITE));
    sld.addState(new int[]{}, new ColorDrawable(Color.WHITE));
    return sld;
  }

  /**
   * Tracks which message is playing, with id 0 for the local recording, and which row button shows
   * Stop. On completion it resets the button only when its tag still equals the tracked position,
   * since a recycled button may belong to another row, then clears the tracking.
   */
  class AudioPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    Long id;
    Integer position;
    Button button;
    AudioPlaybackCompletionListener(Long id, Integer position, Button button) {
      this.id = id;
      this.button = button;
      this.position = position;
    }
    public void onCompletion(MediaPlayer mp) {
      // Nothing is tracked when position is null, and id is then left as it is.
      if(position == null) return;
      if(button != null && position.equals(button.getTag())) {
        button.setText("Play");
      }
      id = null;
      position = null;
    }
  }

  /**
   * A two-page dialog in a ViewSwitcher. The record page has Record or Stop, Cancel and the
   * elapsed time; the play page has Play or Stop, Send, Cancel and the elapsed over total time. It
   * is not cancelable, so it closes only through its buttons and close().
   */
  class AudioRecorderDialog extends Dialog implements View.OnClickListener {
    private String path;
    private ViewSwitcher core;
    private RelativeLayout recordView, playView;
    private Button record, recordCancel;
    private Button play, sendCancel, send;
    private TextView recordElapsedTime, playElapsedTime;

    public AudioRecorderDialog(Context ctx) {
      super(ctx);
      // A null path means no recording file could be created, so the dialog dismisses itself.
      path = initializeRecorder();
      setCancelable(false);
      if(path == null) {
        Toast.makeText(getContext(), "The audio message file could not be created: please check that your SD card is plugged in and is not mounted on a computer and try again later.", Toast.LENGTH_SHORT).show();
        dismiss();
      } else buildView();
    }

    void buildView() {
      //set up switcher
      core = new ViewSwitcher(getContext());

      recordView = new RelativeLayout(getContext());
      core.addView(recordView);
      playView = new RelativeLayout(getContext());
      core.addView(playView);

      // build the recordView
      record = new Button(getContext());
      record.setText("Record");
      // Ids 1 to 3 are local to each page and serve only as anchors for the RelativeLayout rules.
      record.setId(1);
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.setMargins(5, 0, 0, 0);
      recordView.addView(record, lp);
      record.setOnClickListener(this);

      recordCancel = new Button(getContext());
      recordCancel.setText("Cancel");
      recordCancel.setId(2);
      lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      lp.setMargins(0, 0, 5, 0);
      recordView.addView(recordCancel, lp);
      recordCancel.setOnClickListener(this);

      recordElapsedTime = new TextView(getContext());
      recordElapsedTime.setTextColor(text_color);
      recordElapsedTime.setText("00:00");
      lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.CENTER_VERTICAL);
      lp.addRule(RelativeLayout.RIGHT_OF, 1);
      lp.addRule(RelativeLayout.LEFT_OF, 2);
      lp.setMargins(5, 0, 5, 0);
      recordView.addView(recordElapsedTime, lp);

      // build the playView
      play = new Button(getContext());
      play.setText("Play");
      play.setId(1);
      // Tag -1 matches the position -1 passed to setupPlayback, so the completion listener can
      // reset this button.
      play.setTag(-1);
      lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.setMargins(5, 0, 0, 0);
      playView.addView(play, lp);
      play.setOnClickListener(this);

      sendCancel = new Button(getContext());
      sendCancel.setText("Cancel");
      sendCancel.setId(2);
      lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      lp.setMargins(0, 0, 5, 0);
      playView.addView(sendCancel, lp);
      sendCancel.setOnClickListener(this);

      send = new Button(getContext());
      send.setText("Send");
      send.setId(3);
      lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lp.addRule(RelativeLayout.LEFT_OF, 2);
      lp.setMargins(0, 0, 5, 0);
      playView.addView(send, lp);
      send.setOnClickListener(this);

      playElapsedTime = new TextView(getContext());
      playElapsedTime.setText("00:00");
      playElapsedTime.setTextColor(text_color);
      lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.CENTER_VERTICAL);
      lp.addRule(RelativeLayout.RIGHT_OF, 1);
      lp.addRule(RelativeLayout.LEFT_OF, 3);
      lp.setMargins(5, 0, 5, 0);
      playView.addView(playElapsedTime, lp);

      core.setBackgroundColor(Color.WHITE);
      core.setPadding(0, 5, 0, 0);
      setContentView(core);
      setTitle("Record Message:");

      // When rebuilt after a configuration change, an existing non-empty recording opens on the
      // play page. Playback of the local recording (id 0) is rebound to this Play button, and any
      // other playback is stopped.
      if(recording == -1) {
        File f = new File(path);
        if(f.exists() && f.length() > 0) {
          core.showNext();
        }
        if(player != null && player.isPlaying()) {
          // id 0 marks playback of the local recording.
          if(playbackListener != null && playbackListener.id != null && playbackListener.id.longValue() == 0) {
            setupPlayback(0L, -1, play);
            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
          } else {
            player.stop();
            if(playbackListener != null) {
              playbackListener.button = null;
              playbackListener.id = null;
              playbackListener.position = null;
            }
          }
        }
      } else {
        // still recording.
        record.setText("Stop");
      }
    }

    /**
     * Removes the dialog so the next showDialog builds a new one, then stops a recording in
     * progress or playback of the local recording.
     */
    void close() {
      removeDialog(DIALOG_RECORD_AUDIO);
      recorderDialog = null;
      // stop recording/playing.
      if(recording != -1) {
        try {
          stopRecording();
        } catch (Exception e) {
          Log.v("CysatoCore", "Exception stopping recording ["+e.getMessage()+"]", e);
        }
      } else if (player != null && player.isPlaying() && playbackListener != null && playbackListener.id!=null && playbackListener.id.longValue() == 0){
        player.stop();
      }
    }

    /**
     * Record toggles between starting and stopping. Both cancel buttons discard the file, Play
     * toggles playback of the recording, and Send queues it on the connection.
     */
    public void onClick(View v) {
      if(v == record) {
        if(recording != -1) {
          // stop recording
          try {
            // After stopping, the file is prepared without starting so that updateDuration can
            // show 00:00 over the total.
            if(stopRecording()) {
              core.showNext();
              playFile(recorderPath, false);
              updateDuration();
            }
          } catch (Exception e) {
            Log.v("CysatoCore", "Exception stopping recording ["+e.getMessage()+"]", e);
          }
        } else {
          // start recording
          try {
            startRecording();
            record.setText("Stop");
          } catch (Exception e) {
            Log.v("CysatoCore", "Exception starting recording ["+e.getMessage()+"]", e);
          }
        }
      } else if (v == recordCancel) {
        // Deleting the file and clearing recorderPath makes initializeRecorder create a new file
        // next time.
        if(recorderPath == null) return;
        // cancel out.
        close();
        File f = new File(recorderPath);
        if(f.exists()) f.delete();
        recorderPath = null;
      } else if (v == sendCancel) {
        if(recorderPath == null) return;
        // delete
        close();
        File f = new File(recorderPath);
        if(f.exists()) f.delete();
        recorderPath = null;
      } else if (v == play) {
        // Play toggles. Stopping cancels the clock, and starting marks id 0 so the listener knows
        // the local recording is playing.
        if(recorderPath == null) return;
        // play it, and display the elapsed time.
        if(player.isPlaying()) {
          msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
          player.stop();
          play.setText("Play");
        } else {
          try {
            playFile(recorderPath, true);
            setupPlayback(0L, -1, (Button)v);
            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
          } catch (Exception e) {
            Toast.makeText(getContext(), "The recorded audio message could not be played. Please try again later.", Toast.LENGTH_SHORT).show();
            dismiss();
          }
        }
      } else if (v == send) {
        // Send hands the file to the connection and clears the path; the file itself is not
        // deleted here.
        if(recorderPath == null) return;
        close();
        File f = new File(recorderPath);
        connection.queueAudioMessage(Uri.fromFile(f), f);
        recorderPath = null;
      }
    }

    /**
     * Called when recording ends without the dialog's own buttons, through the 5-minute limit or
     * handleStop. It moves to the play page and resets the record label.
     */
    void stoppedRecording() {
      try {
        if(stopRecording()) {
          core.showNext();
        }
      } catch (Exception e) {
        Log.v("CysatoCore", "Exception stopping recording ["+e.getMessage()+"]", e);
      }
      record.setText("Record");
    }

    void stoppedPlaying() {
      play.setText("Play");
    }

    /**
     * While recording, shows the time since the start, for example 65,000 ms as 01:05. Otherwise
     * it shows the player position over the duration.
     */
    void updateDuration() {
      if(recording != -1) {
        recordElapsedTime.setText(formatMillis(System.currentTimeMillis() - recording, false));
      } else {
        playElapsedTime.setText(formatMillis(player.getCurrentPosition(), false) + "/" + formatMillis(player.getDuration(), false));
      }
    }
  }

  /**
   * Creates the recorder once and prepares it for a new 3GP microphone file only when no path is
   * held, so reopening the dialog keeps an existing recording. It returns the path, or null when
   * the file could not be created. A prepare failure is printed and the path is still returned.
   */
  String initializeRecorder() {
    if(recorder == null) {
      recorder = new MediaRecorder();
    }
    if(recorderPath == null) {
      try {
        recorder.reset();
        recorderPath = connection.createAudioFile(null).getAbsolutePath();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        recorder.setOutputFile(recorderPath);
        try {
          recorder.prepare();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } catch (Exception e) {
        Log.v("CysatoCore", "Exception obtaining audio file ["+e.getMessage()+"]", e);
      }
    }
    return recorderPath;
  }

  /**
   * Resets the label of the row that was playing, if its button still belongs to that position,
   * then points the listener at the new id, position and button and labels the button Stop.
   */
  void setupPlayback(Long id, Integer position, Button button) {
    if(playbackListener == null) {
      playbackListener = new AudioPlaybackCompletionListener(id, position, button);
      player.setOnCompletionListener(playbackListener);
    } else {
      if(playbackListener.button != null && playbackListener.position != null) {
        if(playbackListener.position.equals(playbackListener.button.getTag())) playbackListener.button.setText("Play");
      }
      playbackListener.button = button;
      playbackListener.id = id;
      playbackListener.position = position;
    }
    button.setText("Stop");
  }

  /**
   * MediaPlayer needs reset, setDataSource and prepare in this order. start is optional so the
   * recorder dialog can prepare a file just to read its duration. Failures go to the caller.
   */
  void playFile(String file, boolean start) throws Exception {
    player.reset();
    player.setDataSource(file);
    player.prepare();
    if(start) player.start();
  }

  /**
   * Stops the recorder, marks that nothing is recording and cancels the 5-minute limit and the
   * clock. It returns true or throws.
   */
  boolean stopRecording() throws Exception {
    recorder.stop();
    recording = -1;
    msgHandler.removeMessages(MSG_STOP_RECORDING);
    msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
    return true;
  }

  /**
   * Starts the prepared recorder and stores the start time that updateDuration uses.
   */
  void startRecording() throws Exception {
    recorder.start();
    recording = System.currentTimeMillis();
    // max 5 minute recording
    msgHandler.sendEmptyMessageDelayed(MSG_STOP_RECORDING, 300000);
    msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
  }

  /**
   * Runs on a final stop. It ends a recording, through the dialog when that is open, and stops
   * playback, clearing the tracked row. recording is cleared before the dialog is told.
   */
  void handleStop() {
    if(recording != -1) {
      recording = -1;
      if(recorderDialog != null) {
        recorderDialog.stoppedRecording();
      } else {
        if(recorder != null) {
          try {
            recorder.stop();
          } catch (Exception e) {   }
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
      if(recorderDialog != null) recorderDialog.stoppedPlaying();
    }
  }

  /**
   * Starts tracking a transfer. The current byte count becomes the baseline for checkTransfers,
   * polling restarts 10 ms later with any older poll removed, and rows redraw to show progress
   * bars.
   */
  private void handleUploadStart(Object obj) {
    Object[] o = (Object[]) obj;
    String id = o[0].toString();
    CysatoRemoteConnection.CysatoTransferMonitor m = (CysatoRemoteConnection.CysatoTransferMonitor) o[1];
    transfers.put(id, m);
    transferHistory.put(id, m.getTransferredSize());
    msgHandler.removeMessages(MSG_CHECK_TRANSFERS);
    msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 10);
    adapter.notifyDataSetChanged();
  }

  /**
   * Formats milliseconds as [hh:]mm:ss. Hours appear only when non-zero, negatives get a leading
   * minus, and when forceHours is true a dot and three-digit milliseconds follow. For example,
   * 3,723,000 gives 01:02:03, 65,000 gives 01:05, and 3,723,045 with forceHours gives
   * 01:02:03.045.
   */
  private static String formatMillis(long millis, boolean forceHours) {
    StringBuilder str = new StringBuilder(12);
    if(millis < 0) {
      str.append('-');
      millis = Math.abs(millis);
    }
    long hours = millis / (60 * 60 * 1000);
    if(hours > 0) {
      String hourStr = "0" + hours;
      // Pads hours to two digits: 5 becomes 05, 12 comes from "012" as 12, and 123 stays 123.
      str.append(hourStr.length() > 2 ? hourStr.substring(1) : hourStr).append(":");
    }
    String minStr = "0" + (millis % (60 * 60 * 1000) / (60 * 1000));
    str.append(minStr.substring(minStr.length() - 2)).append(":");
    String secStr = "0" + (millis % (60 * 1000) / 1000);
    str.append(secStr.substring(secStr.length() - 2));
    if(forceHours) {
      str.append(".");
      String mStr = "00" + (millis % 1000);
      str.append(mStr.substring(mStr.length() - 3));
    }
    return str.toString();
  }

  /**
   * Decodes a thumbnail file on the executor thread, caches it under the message id and asks the
   * handler to redraw. A file that does not decode is skipped without a redraw.
   */
  class BitmapLoader implements Runnable {
    String path;
    Long key;
    BitmapLoader(Long id, String path) {
      this.key = id;
      this.path = path;
    }
    public void run() {
      Bitmap b = BitmapFactory.decodeFile(path);
      if(b == null) return;
      bitmapCache.put(key, b);
      msgHandler.sendEmptyMessageDelayed(MSG_BITMAP_LOADED, 1);
    }
  }

  /**
   * Tracks a download the same way handleUploadStart tracks an upload.
   */
  private void handleDownloadStart(Object obj) {
    Object[] o = (Object[]) obj;
    String id = o[0].toString();
    CysatoRemoteConnection.CysatoTransferMonitor m = (CysatoRemoteConnection.CysatoTransferMonitor) o[1];
    transfers.put(id, m);
    transferHistory.put(id, m.getTransferredSize());
    msgHandler.removeMessages(MSG_CHECK_TRANSFERS);
    msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 10);
    adapter.notifyDataSetChanged();
  }

  /**
   * Compares each monitor's byte count with the last value seen and redraws when any changed.
   * Finished transfers are removed only in a pass where nothing changed, so the final progress is
   * drawn first. Polling continues every 250 ms while any transfer remains.
   */
  private void checkTransfers() {
    Iterator<String> i = transfers.keySet().iterator();
    boolean somethingChanged = false;
    String s;
    Long old;
    Long nv;
    LinkedList<String> remove = new LinkedList<String>();
    while(i.hasNext()) {
      s = i.next();
      old = transferHistory.get(s);
      CysatoRemoteConnection.CysatoTransferMonitor m = transfers.get(s);
      // we have to do this on the main UI thread, so copy out the data
      nv = m.getTransferredSize();
      if(old.longValue() != nv.longValue()) {
        // there is a new value! trigger an update.
        transferHistory.put(s, nv);
        somethingChanged = true;
      }
      if(m.getTotalSize() == m.getTransferredSize()) {
        remove.add(s);
      }
    }
    if(somethingChanged) {
      adapter.notifyDataSetChanged();
    }
    else if(remove.size() > 0) {
      while(!remove.isEmpty()) {
        s = remove.removeFirst();
        transfers.remove(s);
        transferHistory.remove(s);
      }
    }
    if(transfers.size() > 0)
      msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 250);
  }

  /**
   * Announces the URL with a toast and opens it 5 s later through MSG_OPEN_URL.
   */
  void processURL(String url) {
    Toast.makeText(this, "Opening " + url + "...", Toast.LENGTH_LONG).show();
    Message om = Message.obtain();
    om.what = MSG_OPEN_URL;
    om.obj = url;
    msgHandler.sendMessageDelayed(om, DELAY_OPEN_URL);
  }

  /**
   * Device label computed once when the class loads, with no need for a Context.
   */
  private static String deviceInfo;

  /**
   * Returns the label built in the static block, for example "Acme One".
   */
  public static String getDeviceInfo() {
    return deviceInfo;
  }

  static {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // Avoids repeating the maker's name. Maker "acme" with model "acme one" gives "Acme one", and
    // maker "acme" with model "One" gives "Acme One".
    if (model.startsWith(manufacturer)) {
      deviceInfo = capitalize(model);
    } else {
      deviceInfo = capitalize(manufacturer) + " " + model;
    }
  }

  /**
   * Upper-cases the first character only and leaves the rest unchanged. Null or empty input gives
   * an empty string.
   */
  private static String capitalize(String s) {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  private static final int MENU_ATTACHMENT = 0x2;
  /**
   * Without an action bar the attachment button sits in the title bar, so no item is added. With
   * one, an attachment item labelled by KEY_ATTACHMENT_LABEL or "Send" is added when message
   * options exist, and ActionBarCompat attaches the options to it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Intent intent = getIntent();
    if(!hasActionBar) {
      return super.onCreateOptionsMenu(menu);
    }
    super.onCreateOptionsMenu(menu);
    if(messageOptions == null || messageOptions.getCount() == 0) return true;
    MenuItem mi = menu.add(Menu.NONE, MENU_ATTACHMENT, Menu.NONE, intent.hasExtra(KEY_ATTACHMENT_LABEL) ? String.valueOf(intent.getStringExtra(KEY_ATTACHMENT_LABEL)) : "Send");
    mi.setIcon(attachment);
    ActionBarCompat.addToActionBar(this, mi, messageOptions);

    return true;
  }

  /**
   * Home closes the chat. Item ids from 4 up map to message options by subtracting 4, so id 5
   * selects index 1 of messageOptions.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if(hasActionBar && ActionBarCompat.isHome(item.getItemId())) {
      finish();
      return true;
    }
    // message option items start at id 4
    if(item.getItemId() >= 4) {
      performSelectMessageOption(item.getItemId() - 4);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
