/*
 * A live-chat screen: it reads its settings and user details from the launching Intent, builds
 * every view in code, and shows the message history from a cursor that the remote connection
 * provides. The connection reports events through hostListener, which may be called off the main
 * thread, so each callback only posts a numbered message to msgHandler. msgHandler then updates
 * the status icon, the send button and the sliding notice banner, and runs the 30-second retry
 * loop. Connection attempts run on a one-thread executor. The connection object is handed to the
 * next instance across configuration changes, bracketed by startTransition and endTransition.
 */
package com.cysato.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Acts as the click listener only for the send button; onClick compares the view against send and
 * ignores any other view.
 */
public final class CysatoCore extends ListActivity implements View.OnClickListener {
    private static final String TAG = "com.cysato.android.CysatoCore";
    // animation duration for the message banner
    private static final long MESSAGE_DURATION = 10000;
    /**
     * Length of the banner's slide-down in MSG_SHOW; SLIDE_UP_DURATION is the slide-up length used
     * by MSG_ANIMATE_HIDE.
     */
    private static final long SLIDE_DOWN_DURATION = 500;
    private static final long SLIDE_UP_DURATION = 1000;
    // always show timestamp if the message is older than this time
    private static final long ALWAYS_SHOW_TIME_INTERVAL = 64800000; // 18 * 60 * 60 * 1000
    // show timestamp if the gap from the previous message exceeds this time
    private static final long MAX_CONVERSATION_TIME_INTERVAL = 900000; // 15 * 60 * 1000
    // time to delay link opening
    private static final long DELAY_OPEN_URL = 5000;
    // initialize parameter keys
    public static final String KEY_APPID = "com.cysato.android.KEY_APPID";
    public static final String KEY_AWAY_NOTICE = "com.cysato.android.KEY_NOTICE_AWAY";
    public static final String KEY_PRESENT_NOTICE = "com.cysato.android.KEY_NOTICE_PRESENT";
    public static final String KEY_TITLE = "com.cysato.android.KEY_TITLE";
    /**
     * The extras from KEY_DEVICEID to KEY_EMAIL are copied into userData under "com.cysato.*" keys
     * when present; KEY_LATITUDE and KEY_LONGITUDE are read as doubles.
     */
    public static final String KEY_DEVICEID = "com.cysato.android.KEY_DEVICEID";
    public static final String KEY_NAME = "com.cysato.android.KEY_NAME";
    public static final String KEY_LOCATION = "com.cysato.android.KEY_LOCATION";
    public static final String KEY_LATITUDE = "com.cysato.android.KEY_LATITUDE";
    public static final String KEY_LONGITUDE = "com.cysato.android.KEY_LONGITUDE";
    public static final String KEY_CONTEXT = "com.cysato.android.KEY_CONTEXT";
    public static final String KEY_EMAIL = "com.cysato.android.KEY_EMAIL";
    /**
     * Presence of this extra switches the screen from support chat to chat with one peer, and then
     * KEY_NAME must also be supplied.
     */
    public static final String KEY_PEER = "com.cysato.android.KEY_PEER";
    public static final String KEY_PEER_PERMISSION = "com.cysato.android.KEY_PEER_PERMISSION";
    
	/**
	 * This key lets you set the message context for conversations.
	 */
	static final String KEY_MESSAGE_CONTEXT = "com.cysato.android.MESSAGE_CONTEXT";
	/**
	 * Used when the Intent carries no KEY_MESSAGE_CONTEXT extra.
	 */
	static final String DEFAULT_MESSAGE_CONTEXT = "app";
	/**
	 * Derived by appending a suffix to the key, e.g. KEY_MESSAGE_CONTEXT + ".p2p" on the next
	 * line.
	 */
	static final String ROOM_MESSAGE_CONTEXT = KEY_MESSAGE_CONTEXT + ".room";
	static final String P2P_MESSAGE_CONTEXT = KEY_MESSAGE_CONTEXT + ".p2p";
    
    // Ids for views we're programmatically creating
    private static final int SEND_ID = 100;
    private static final int INPUT_BAR_ID = 101;
    private static final int TIMESTAMP_ID = 102;
    private static final int CONTENT_ID = 103;
    private static final int MESSAGING_ID = 104;

    /**
     * Either created fresh in onCreate or taken over from the previous instance after a
     * configuration change.
     */
    private CysatoRemoteConnection connection;
    // main appid
    private String appId;
    private String context;
    // what user information to pass on
    private JSONObject userData;
    // user interface
    private ListView list;
    private Button send;
    private EditText input;
    private TextView messaging;
    // runnable thread for network communication
    private ExecutorService exec;
    // list adapter
    private SimpleCursorAdapter adapter;
    /**
     * Cursor column indexes, looked up on the first getView call; -1 in ROW_COL_FROM means "not
     * looked up yet".
     */
    private int ROW_COL_FROM, ROW_COL_BODY, ROW_COL_CREATED, ROW_COL_REMOTEID, ROW_COL_TYPE, ROW_COL_SENDER, ROW_COL_TO;
    // bitmaps
    private BitmapDrawable online, offline, disconnected;
    // the colors
    private int online_color = Color.parseColor("#009966");
    private int offline_color = Color.parseColor("#A0A0A0");
    private int unavailable_color = Color.parseColor("#CCCC00");
    private int remote_color = Color.parseColor("#F2F2F2");
    private int local_color = Color.WHITE;
    private int disabled_color = Color.RED;
    // various state
    private boolean retryScheduled;
    // peer to chat with
    private String peer, peerPermission;
    // operator presence notices
    private String awayNotice, presentNotice;
    // connection issues
    private String reconnectFailedNotice, unavailableNotice, disabledNotice, connectingNotice, userConnectionErrorNotice;
    private String peerConnectNotice, userOnlineNotice, userOfflineNotice;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before setContentView, or the right-hand status icon
    	// slot would not exist.
    	this.requestWindowFeature(Window.FEATURE_RIGHT_ICON); 
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // verify parameters
        if (!(intent.hasExtra(KEY_APPID))) {
            this.finish();
            return;
        }
        // Falls back to DEFAULT_MESSAGE_CONTEXT, so the field is never null after this point.
        if (intent.hasExtra(KEY_MESSAGE_CONTEXT)) {
        	context = intent.getStringExtra(KEY_MESSAGE_CONTEXT);
        } else {
        	context = DEFAULT_MESSAGE_CONTEXT;
        }
        this.appId = intent.getStringExtra(KEY_APPID);
        // build the interface
        RelativeLayout root = buildLayout();
        this.setContentView(root);
        // Default title suffix, replaced by " - " plus KEY_TITLE when that extra is present.
        String title = " - Chat with Admin";
        if (intent.hasExtra(KEY_TITLE)) {
            title = " - " + intent.getStringExtra(KEY_TITLE);
        }
        setTitle("Cysato" + title);
        // channel
        peer = null;
        peerPermission = null;
        // In peer mode a name is required; finish() only schedules the close, so the rest of
        // onCreate still runs.
        if (intent.hasExtra(KEY_PEER)) {
        	peer = intent.getStringExtra(KEY_PEER);
        	if (!intent.hasExtra(KEY_NAME))
        		this.finish(); // need to send in a name
        	if (intent.hasExtra(KEY_PEER_PERMISSION))
        		peerPermission = intent.getStringExtra(KEY_PEER_PERMISSION);
        }
        // notices
        awayNotice = "We're not here right now, but let us know how we can help and we'll get back to you as soon as possible!";
        if (intent.hasExtra(KEY_AWAY_NOTICE)) {
            awayNotice = intent.getStringExtra(KEY_AWAY_NOTICE);
        }
        presentNotice = "Talk to us: we're here to help!";
        if (intent.hasExtra(KEY_PRESENT_NOTICE)) {
            presentNotice = intent.getStringExtra(KEY_PRESENT_NOTICE);
        }
        // connection issues
        reconnectFailedNotice = "An error occured connecting to the chat server: please verify that your network connection is up.";
        unavailableNotice = "Live chat service is currently unavailable: please try again later.";
        disabledNotice = "Live chat service is disabled: please contact the developer directly.";
        connectingNotice = "Connecting...";
        userConnectionErrorNotice = "An error occured connecting to that user: please try again later.";
        // p2p notices
        peerConnectNotice = "You're connected!";
        // The %s is filled with the peer's display name by String.format in MSG_USER_ONLINE and
        // MSG_USER_OFFLINE.
        userOnlineNotice = "%s is available.";
        userOfflineNotice = "%s is no longer available.";
        // bitmaps
        this.buildDrawables();
        // Starts with the disconnected icon until a connect or operator event replaces it.
        getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, disconnected);
        // now start changing state
        this.connection = (CysatoRemoteConnection) getLastNonConfigurationInstance();
        if (this.connection == null) {
        	this.connection = new CysatoRemoteConnection(hostListener);
        } else {
        	this.connection.endTransition(hostListener);
        }
        // initialize the application state
        retryScheduled = false;
        // build the user information
        userData = new JSONObject();
        try {
        	// system stuff
        	userData.put("com.cysato.locale", this.getResources().getConfiguration().locale.getCountry());
        	// basic info
        	userData.put("com.cysato.model", Build.MODEL);
        	// OS info
        	userData.put("com.cysato.version", System.getProperty("os.version"));
        	userData.put("com.cysato.version.incremental", String.valueOf(Build.VERSION.INCREMENTAL));
        	
        	userData.put("com.cysato.api", Build.VERSION.SDK_INT);
        	userData.put("com.cysato.devicename", Build.DEVICE);
        	userData.put("com.cysato.product", Build.PRODUCT);
        	// info we have collected
        	if (intent.hasExtra(KEY_NAME)) {
        		userData.put("com.cysato.name", intent.getStringExtra(KEY_NAME));
        	}
        	if (intent.hasExtra(KEY_CONTEXT)) {
        		userData.put("com.cysato.context", intent.getStringExtra(KEY_CONTEXT));
            }
        	if (intent.hasExtra(KEY_DEVICEID)) {
        		userData.put("com.cysato.deviceid", intent.getStringExtra(KEY_DEVICEID));
        	}
        	if (intent.hasExtra(KEY_LOCATION)) {
        		userData.put("com.cysato.location", intent.getStringExtra(KEY_LOCATION));
        	}
        	if (intent.hasExtra(KEY_EMAIL)) {
        		userData.put("com.cysato.email", intent.getStringExtra(KEY_EMAIL));
        	}
        	if (intent.hasExtra(KEY_LATITUDE)) {
        		// The 0.0 default is never used, because hasExtra was checked first.
        		userData.put("com.cysato.latitude", intent.getDoubleExtra(KEY_LATITUDE, 0.0));
        	}
        	if (intent.hasExtra(KEY_LONGITUDE)) {
        		userData.put("com.cysato.longitude", intent.getDoubleExtra(KEY_LONGITUDE, 0.0));
        	}
        } catch (Exception e) { /* not much we can do about that here */ }
        send.setOnClickListener(this);
        // One thread, so connection runs queue up one after another.
        this.exec = Executors.newFixedThreadPool(1);
        // A null adapter tells onResume to call fillData on the first resume.
        this.adapter = null;
        // Resetting ROW_COL_FROM to -1 makes getView look up every column index again, including
        // ROW_COL_TYPE, from the new cursor.
        this.ROW_COL_SENDER = -1;
        this.ROW_COL_TO = -1;
        this.ROW_COL_REMOTEID = -1;
        this.ROW_COL_CREATED = -1;
        this.ROW_COL_BODY = -1;
        this.ROW_COL_FROM = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancels the retry-clearing MSG_PAUSE if the screen comes back within one second of
        // onPause.
        this.msgHandler.removeMessages(MSG_PAUSE);
        // When disconnected, MSG_RETRY starts an attempt almost at once and then keeps
        // rescheduling itself every 30 seconds.
        if (!this.connection.connected()) {
        	Toast.makeText(this, "Connecting...", Toast.LENGTH_LONG).show();
        	msgHandler.sendEmptyMessageDelayed(MSG_RETRY,1);
        	retryScheduled = true;
        } else {
        	getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, online);
            send.setEnabled(true);
            // When already connected, the icon and send button are set at once and the
            // connection's task is run again on the worker thread.
            exec.execute(connection);
            send.setEnabled(true);
            input.requestFocus();
            msgHandler.removeMessages(MSG_RETRY);
            retryScheduled = false;
        }

        // After a pause, the existing adapter is reattached and the list jumps to the last row.
        if (this.adapter == null) {
        	// first run
        	fillData();
        } else {
        	// returning from a pause
        	setListAdapter(adapter);
    		list.setSelection(adapter.getCount()-1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // If the screen stays paused for one second, MSG_PAUSE cancels the retry loop; onResume
        // removes this message if the screen returns sooner.
        msgHandler.sendEmptyMessageDelayed(MSG_PAUSE,1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both fields are still null when onCreate finished early because the app id was missing.
        if (this.connection == null || this.exec == null) {
            return;
        }
        // While handing the connection to the next instance (startTransition was called), it is
        // not disconnected.
        if (!this.connection.isTransitioning() && this.connection.connected()) {
            this.connection.disconnect();
        }
        this.connection.shutdown();
        this.exec.shutdown();
        msgHandler.removeMessages(MSG_RETRY);
        retryScheduled = false;
    }

    /**
     * Builds the whole screen: the input bar pinned to the bottom, the notice banner pinned to the
     * top (initially GONE), and the message list between them; it also fills the send, input,
     * messaging and list fields.
     */
    private RelativeLayout buildLayout() {
        // build the interface
    	RelativeLayout root = new RelativeLayout(this);
    	// background is always white
    	root.setBackgroundColor(Color.WHITE);
    	RelativeLayout inputBar = new RelativeLayout(this);
    	inputBar.setId(INPUT_BAR_ID);
    	inputBar.setBackgroundResource(android.R.drawable.bottom_bar); 
    	inputBar.setPadding(0, 0, 0, 0);
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		root.addView(inputBar, lp);
		// now add the send button and text box in there
    	send = new Button(this);
    	send.setText("Send");
    	send.setId(SEND_ID);
    	// Stays disabled until MSG_CONNECT arrives or onResume finds the connection already up.
    	send.setEnabled(false);
    	lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	lp.setMargins(5,5,5,5);
    	inputBar.addView(send, lp);
    	// add the text input
    	input = new EditText(this);
    	input.setMaxLines(1);
    	input.setHint("Type message");
    	lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	lp.setMargins(5,5,0,5);
    	// LEFT_OF SEND_ID makes the text field take the width left over beside the button; this
    	// relies on send having its id set above.
    	lp.addRule(RelativeLayout.LEFT_OF, SEND_ID);
    	inputBar.addView(input, lp);
    	// Every edit can trigger a connection attempt through textWatcher.
    	input.addTextChangedListener(textWatcher);
    	// we add the "going away" notice
    	messaging = new TextView(this);
    	messaging.setId(MESSAGING_ID);
    	// GONE keeps the banner out of the layout until DropDownAnim makes it visible.
    	messaging.setVisibility(TextView.GONE);
    	messaging.setTextSize(20);
    	lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	lp.setMargins(5, 5, 0, 0);
		root.addView(messaging, lp);
    	// now the list of messages
    	list = new ListView(this);
		// ListActivity looks up the list by android.R.id.list, so setListAdapter works only with
		// this id.
		list.setId(android.R.id.list);
    	list.setBackgroundColor(Color.WHITE);
    	list.setCacheColorHint(Color.WHITE);
    	list.setDivider(new ColorDrawable(Color.WHITE));
    	list.setDividerHeight(0);
    	// Always-scroll keeps new rows in view; the handler switches to DISABLED while the banner
    	// animates and MSG_SYNC_SCROLL restores this mode.
    	list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    	lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
    	lp.addRule(RelativeLayout.BELOW, MESSAGING_ID);
    	lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	lp.addRule(RelativeLayout.ABOVE, INPUT_BAR_ID);
    	// When the banner is GONE, the BELOW rule falls back to the parent's top, so the list
    	// fills the space.
    	lp.alignWithParent = true;
    	root.addView(list,lp);
		return root;
    }
    
    /**
     * Builds one row: a message TextView with the timestamp TextView below it, found again by
     * CONTENT_ID and TIMESTAMP_ID in getView.
     */
    private RelativeLayout buildMessageLayout() {
    	RelativeLayout messageBar = new RelativeLayout(this);
        TextView content = new TextView(this);
        content.setId(CONTENT_ID);
        content.setTextColor(Color.BLACK);
        content.setTextSize(18);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 0, 0, 3);
        messageBar.setPadding(5, 0, 5, 0);
        messageBar.addView(content, lp);
        TextView timestamp = new TextView(this);
        timestamp.setId(TIMESTAMP_ID);
        timestamp.setTextColor(Color.BLACK);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.BELOW, CONTENT_ID);
        messageBar.addView(timestamp, lp);
        return messageBar;
    }
    
    /**
     * The connection's callbacks. The event methods never touch views directly; they post to
     * msgHandler, so all UI work happens on the main thread. The getters expose this activity's
     * fields.
     */
    private CysatoRemoteConnection.Host hostListener = new CysatoRemoteConnection.Host() {
		public String getPeerPermission() {
			return peerPermission;
		}
		public String getPeer() {
			return peer;
		}
		@Override
		public Context getContext() {
			// Gives the connection the application context, which lives for the whole process, not
			// just this activity.
			return getApplicationContext();
		}
		@Override
		public void onDisconnect(int code, String reason, boolean remote) {
			// The 1 ms delay only queues the message on the main thread; the other callbacks do
			// the same.
			msgHandler.sendEmptyMessageDelayed(MSG_DISCONNECT, 1);			
		}
		@Override
		public void onReconnectFailed(int code, String reason, boolean remote) {
			msgHandler.sendEmptyMessageDelayed(MSG_RECONNECT_FAILED, 1);
		}
		@Override
		public void onConnect() {
			msgHandler.sendEmptyMessageDelayed(MSG_CONNECT,1);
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
		@Override
		public void onMessage(final ChatMessage m) {
			// Refreshes the list from the cursor rather than using the message object itself.
			CysatoCore.this.processChatMessage(m);
		}
		@Override
		public void authError(final String message) {
		}
		@Override
		public void onConnectionError() {
			msgHandler.sendEmptyMessageDelayed(MSG_USER_CONNECTION_ERROR, 1);
		}
		@Override
		public void onOperatorOnline() {
			msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_ONLINE,1);
		}
		@Override
		public void onOperatorOffline() {
			msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_OFFLINE,1);			
		}
		@Override
		public void onConnectionIdle() {
			msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_IDLE, 1);
		}
		@Override
		public void onUrl(String url) {
			// Posts two messages with the same URL: MSG_OPEN_URL after DELAY_OPEN_URL, and
			// MSG_ANNOUNCE_URL almost at once.
			Message m = Message.obtain();
			m.what = MSG_OPEN_URL;
			m.obj = url;
			msgHandler.sendMessageDelayed(m,DELAY_OPEN_URL);
			m = Message.obtain();
			m.what = MSG_ANNOUNCE_URL;
			m.obj = url;
			msgHandler.sendMessageDelayed(m,1);
		}

		@Override
		public void onAuthFailed(Exception e) {
			// An authentication failure is shown exactly like a failed reconnect, including the
			// 30-second retry.
			msgHandler.sendEmptyMessageDelayed(MSG_RECONNECT_FAILED, 1);
		}
		@Override
		public void onServiceUnavailable() {
			msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_UNAVAILABLE, 1);
		}
		@Override
		public void onServiceDisabled() {
			msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_DISABLED, 1);
		}
		@Override
		public void onPeerOnline(String peer, String name) {
			// Packs the peer id and name into a String[] whose order MSG_USER_ONLINE relies on:
			// the id at index 0, the name at index 1.
			Message m = Message.obtain();
			m.what = MSG_USER_ONLINE;
			m.obj = new String[]{peer, name};
			msgHandler.sendMessageDelayed(m, 1);		
		}
		@Override
		public void onPeerOffline(String peer, String name) {
			Message m = Message.obtain();
			m.what = MSG_USER_OFFLINE;
			m.obj = new String[]{peer, name};
			msgHandler.sendMessageDelayed(m, 1);			
		}
    };
    /**
     * The message codes must stay distinct, because handleMessage switches on them and
     * removeMessages cancels by code.
     */
    private static final int MSG_CONNECT = 1;
    private static final int MSG_DISCONNECT = 2;
    private static final int MSG_RETRY = 3;
    private static final int MSG_UPDATE_CURSOR = 4;
    private static final int MSG_PAUSE = 5;
    private static final int MSG_OPERATOR_ONLINE = 6;
    private static final int MSG_OPERATOR_OFFLINE = 7;
    private static final int MSG_ANNOUNCE_URL = 8;
    private static final int MSG_OPEN_URL = 9;
    private static final int MSG_RECONNECT_FAILED = 10;
    private static final int MSG_HIDE = 11;
    private static final int MSG_SHOW = 12;
    private static final int MSG_SYNC_SCROLL = 13;
    private static final int MSG_ANIMATE_HIDE = 14;
    private static final int MSG_SERVICE_UNAVAILABLE = 15;
    private static final int MSG_SERVICE_DISABLED = 16;
    private static final int MSG_USER_CONNECTION_ERROR = 17;
    private static final int MSG_USER_ONLINE = 18;
    private static final int MSG_USER_OFFLINE = 19;
    private static final int MSG_CONNECTION_IDLE = 20;
    /**
     * Created on the main thread as a field initializer, so its messages run on the main looper,
     * where view changes are allowed.
     */
    private Handler msgHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		// On connect, any pending retry is cancelled; in peer mode the icon stays offline
    		// until MSG_USER_ONLINE reports that peer.
    		case MSG_CONNECT:
                send.setEnabled(true);
                // move focus to the input text
                input.requestFocus();
    			msgHandler.removeMessages(MSG_RETRY);
                retryScheduled = false;
                if (peer != null) {
                	getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, offline);
                	messaging.setTextColor(online_color);
                	// Scrolling is paused before every banner is shown; MSG_SYNC_SCROLL turns it
                	// back on after the animation.
                	list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                	Message m = Message.obtain();
		    		m.what = MSG_SHOW;
		    		m.obj = peerConnectNotice;
		    		msgHandler.sendMessageDelayed(m,100);
                }
    			break;
    		// The retry is skipped once the executor is shut down, so no loop continues after
    		// onDestroy.
    		case MSG_DISCONNECT:
                send.setEnabled(false);
                getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, disconnected);
                // schedule a retry in 30 seconds
                if (!exec.isShutdown()) {
	                msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 30000);
	                retryScheduled = true;
                }
    			break;
    		// Each run starts an attempt and reposts itself 30 seconds later while still
    		// disconnected; it clears retryScheduled once connected or shut down. The
    		// "Connecting..." text is shown without animation and hidden through MSG_HIDE after 5
    		// seconds.
    		case MSG_RETRY:
    			if (!exec.isShutdown() && !connection.connected()) {
    				exec.execute(connection);
    				msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 30000);
    				retryScheduled = true;
                	messaging.setTextColor(offline_color);
                	messaging.setText(connectingNotice);
                    messaging.setVisibility(TextView.VISIBLE);
                    msgHandler.sendEmptyMessageDelayed(MSG_HIDE,5000);
    			} else
    				retryScheduled = false;
    			break;
    		case MSG_UPDATE_CURSOR:
    			// requery reruns the history query so new rows appear; notifyDataSetChanged then
    			// fires the observer from fillData, which scrolls to the last row.
    			adapter.getCursor().requery();
    			adapter.notifyDataSetChanged();
    			break;
    		case MSG_PAUSE:
    			// Stops the retry loop while the screen is away; onResume restarts it if still
    			// disconnected.
    			msgHandler.removeMessages(MSG_RETRY);
    		    retryScheduled = false;
    		    break;
    		case MSG_OPERATOR_ONLINE:
    			getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, online);
            	messaging.setTextColor(online_color);
            	list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            	Message m = Message.obtain();
	    		m.what = MSG_SHOW;
	    		m.obj = presentNotice;
	    		msgHandler.sendMessageDelayed(m,100);
    			break;
    		case MSG_OPERATOR_OFFLINE:
    			getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, offline);
    			list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            	messaging.setTextColor(offline_color);
            	m = Message.obtain();
	    		m.what = MSG_SHOW;
	    		m.obj = awayNotice;
	    		msgHandler.sendMessageDelayed(m,100);
    			break;
    		case MSG_ANNOUNCE_URL:
    			Toast.makeText(CysatoCore.this, "Opening "+msg.obj+"...", Toast.LENGTH_LONG).show();
    			break;
    		// Exceptions such as no activity handling the URL are swallowed, so a bad link does
    		// nothing.
    		case MSG_OPEN_URL:
                // fire off an intent to open the URL
                try {  
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.obj.toString())); 
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(browserIntent);  
                } catch (Exception e) { /* do nothing */ }
                break;
    		case MSG_RECONNECT_FAILED:
    			// Failed reconnects keep retrying every 30 seconds and show the network notice
    			// right away.
    			getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, offline);
    			// schedule another retry in 30 seconds
                if (!exec.isShutdown()) {
                	msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 30000);
	                retryScheduled = true;
                }
            	messaging.setTextColor(offline_color);
            	// pop up a message that the reconnect failed
            	m = Message.obtain();
	    		m.what = MSG_SHOW;
	    		m.obj = reconnectFailedNotice;
	    		msgHandler.sendMessageDelayed(m,1);
                break;
    		// Cancels a queued MSG_SHOW, then starts the slide-up two seconds later.
    		case MSG_HIDE:
    			removeMessages(MSG_SHOW);
    			list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    			// fire off an animation
    			msgHandler.sendEmptyMessageDelayed(MSG_ANIMATE_HIDE,2000); // give it two seconds before we sync with the scroll
    			break;
    		// Showing a banner cancels any pending hide, so only the newest 8-second timer
    		// applies. Timeline: show at t, hide at t+8 s, slide-up starts at t+10 s and lasts 1
    		// s, and scrolling resumes about a second after that.
    		case MSG_SHOW:
    			removeMessages(MSG_HIDE);
    			// set the text and animate it
                if (messaging.getVisibility() == TextView.VISIBLE) {
                	messaging.setVisibility(TextView.GONE);
                }
                messaging.setText(Html.fromHtml(msg.obj.toString()));
                // 100 is only a first target; once the text has lines, the animation switches to
                // getMessagingHeight.
                DropDownAnim d = new DropDownAnim(messaging, 100, true, SLIDE_DOWN_DURATION);
                messaging.startAnimation(d);
                msgHandler.sendEmptyMessageDelayed(MSG_HIDE,8000);
    			break;
    		case MSG_SYNC_SCROLL:
    			list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    			break;
    		case MSG_ANIMATE_HIDE:
    			// An upward animation ignores the 0 and starts from the banner's current height.
    			d = new DropDownAnim(messaging, 0, false, SLIDE_UP_DURATION);
                messaging.startAnimation(d);
                break;
    		case MSG_SERVICE_UNAVAILABLE:
    			// Unavailable and disabled service both disable sending and differ only in banner
    			// colour and text; neither schedules a retry.
    			send.setEnabled(false);
    			getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, disconnected);
    			list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            	messaging.setTextColor(unavailable_color);
            	m = Message.obtain();
	    		m.what = MSG_SHOW;
	    		m.obj = unavailableNotice;
	    		msgHandler.sendMessageDelayed(m,100);
    			break;
    		case MSG_SERVICE_DISABLED:
    			send.setEnabled(false);
    			getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, disconnected);
    			list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            	messaging.setTextColor(disabled_color);
            	m = Message.obtain();
	    		m.what = MSG_SHOW;
	    		m.obj = disabledNotice;
	    		msgHandler.sendMessageDelayed(m,100);
    			break;
    		case MSG_USER_CONNECTION_ERROR:
    			// A failed peer connection disables sending and shows the error in the disabled
    			// colour without scheduling a retry.
    			send.setEnabled(false);
    			getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, disconnected);
    			list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            	messaging.setTextColor(disabled_color);
            	m = Message.obtain();
	    		m.what = MSG_SHOW;
	    		m.obj = userConnectionErrorNotice;
	    		msgHandler.sendMessageDelayed(m,100);
    			break;
    		case MSG_USER_ONLINE:
    			// Only events for the peer this screen chats with change the UI; events for other
    			// ids are dropped.
    			if (peer != null) {
        			String[] bits = (String[])msg.obj;
        			if (peer.equals(bits[0])) {
		    			getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, online);
		            	messaging.setTextColor(online_color);
		            	list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		            	m = Message.obtain();
			    		m.what = MSG_SHOW;
			    		// bits[1] is the display name, e.g. a name "Kim" gives "Kim is
			    		// available.".
			    		m.obj = String.format(userOnlineNotice, bits[1]);
			    		msgHandler.sendMessageDelayed(m,100);
        			}
        		}
    			break;
    		case MSG_USER_OFFLINE:
    			if (peer != null) {
        			String[] bits = (String[])msg.obj;
        			if (peer.equals(bits[0])) {
		    			getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, offline);
		    			list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		            	messaging.setTextColor(offline_color);
		            	m = Message.obtain();
			    		m.what = MSG_SHOW;
			    		m.obj = String.format(userOfflineNotice, bits[1]);
			    		msgHandler.sendMessageDelayed(m,100);
        			}
        		}
    			break;
    		case MSG_CONNECTION_IDLE:
    			// An idle connection only changes the icon; sending stays enabled.
    			getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, offline);
    			break;
    		}
    	}
    };
    /**
     * Loads support history, or history with the peer, and lets the activity manage the cursor's
     * lifecycle. It attaches an adapter that builds rows itself and scrolls to the newest row
     * whenever the data changes.
     */
    private void fillData() {
		Cursor msgHistory = null;
    	if (peer == null) {
    		msgHistory = connection.loadSupportMessages();
    	} else {
    		msgHistory = connection.loadPeerMessages(peer);
    	}
    	startManagingCursor(msgHistory);
		// Empty from/to arrays, because getView binds every field itself.
		String[] from = new String[] { };
        int[] to = new int[] { };
        // Layout id 0 is never inflated, because the overridden getView builds rows with
        // buildMessageLayout.
        this.adapter = new MessagesAdapter(this, 0, msgHistory, from, to);
        this.adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				list.setSelection(adapter.getCount()-1);
			}   	
		});
		setListAdapter(adapter);
		// Scrolls to the last row; with an empty history the index is -1.
		list.setSelection(adapter.getCount()-1);
    }

    void processChatMessage(ChatMessage m) {
    	// The message argument is not read; the new row appears only through the cursor requery.
    	msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR,1);
    }
    
    void buildDrawables() {
    	// Each icon is decoded from an embedded PNG byte array.
    	online = new BitmapDrawable(BitmapFactory.decodeByteArray(BinaryResources.online_png, 0, BinaryResources.online_png.length));
    	offline = new BitmapDrawable(BitmapFactory.decodeByteArray(BinaryResources.offline_png, 0, BinaryResources.offline_png.length));
    	disconnected = new BitmapDrawable(BitmapFactory.decodeByteArray(BinaryResources.disconnected_png, 0, BinaryResources.disconnected_png.length));
    }

    public void onClick(View v) {
        if (v == send) {
            // Trimmed first, so input that is only whitespace is ignored and the field keeps its
            // text.
            String line = input.getText().toString().trim();
            if (line.length() > 0) {
                // send this message to the server
            	connection.sendTextMessage(line);
            	// Requeries soon after sending so the user's own message shows in the list.
            	msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR,1);
                // message valid
                input.setText("");
            }
        }
    }
    
    /**
     * After each edit, an attempt starts if no retry is pending and the connection is neither
     * connected nor connecting, so typing reconnects without waiting for the 30-second retry.
     */
    private TextWatcher textWatcher = new TextWatcher() {
    	public void afterTextChanged(Editable s) {
    		// check we should launch the connection thread
    		if (!retryScheduled && !connection.connected() && !connection.connecting())
    			exec.execute(connection);
    	}
    	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };

	/**
	 * Turns each cursor row into a chat line. It peeks at the rows before and after to group
	 * consecutive messages from one sender and to decide whether to show a timestamp.
	 */
	class MessagesAdapter extends SimpleCursorAdapter {
        Context adapterContext;
        long lastTime;
        MessagesAdapter(Context c, int textViewResourceId, Cursor curs, String[] from, int[] to) {
            super(c, textViewResourceId, curs, from, to);
                this.adapterContext = c;
        }

        @Override
        public View getView(final int position, final View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) v = buildMessageLayout();
            Cursor s = getCursor();
            // The cursor is moved to peek at neighbouring rows and is left on one of them, so code
            // after getView must not rely on its position.
            s.moveToPosition(position);
            TextView content = (TextView)v.findViewById(CONTENT_ID);
            TextView timestamp = (TextView)v.findViewById(TIMESTAMP_ID);
            // extract the details
            if (ROW_COL_FROM == -1) {
            	ROW_COL_TYPE = s.getColumnIndex("_type");
            	ROW_COL_FROM = s.getColumnIndex("_from");
            	ROW_COL_BODY = s.getColumnIndex("_body");
            	ROW_COL_CREATED = s.getColumnIndex("_created");
            	ROW_COL_REMOTEID = s.getColumnIndex("_rid");
            	ROW_COL_SENDER = s.getColumnIndex("_sender");
            	ROW_COL_TO = s.getColumnIndex("_to");
            }
            String from = s.getString(ROW_COL_FROM);
            String type = s.getString(ROW_COL_TYPE);
            String body = s.getString(ROW_COL_BODY);
            String remoteID = s.getString(ROW_COL_REMOTEID);
            String sender = s.getString(ROW_COL_SENDER);
            long created = s.getLong(ROW_COL_CREATED);
            String nextSender = null;
            String lastSender = null;
            long lastCreated = -1;
            // peek ahead
            if ((1+position) < getCursor().getCount()) {
            	s.moveToPosition(position+1);
                nextSender = s.getString(ROW_COL_SENDER);
            }
            // peek behind
            if (position > 0) {
            	s.moveToPosition(position-1);
            	// lastCreated stays -1 on the first row, but the position == 0 branch below
            	// handles that row before lastCreated is used.
            	lastSender = s.getString(ROW_COL_SENDER);
            	lastCreated = s.getLong(ROW_COL_CREATED);
            }
            // Messages the user sent locally are marked with a remote id of "_"; all others came
            // from the server.
            boolean local = "_".equals(remoteID);
            boolean repeatSender = false;
            // Rows A, A, B by sender: the second A repeats and shows only its body, without a bold
            // name prefix.
            if (sender != null) repeatSender = sender.equals(lastSender);
        	String txt = null;
        	// Only the "msg" and "url" types set text; for any other type txt stays null and the
        	// TextView keeps its current text.
        	if ("msg".equals(type)) {
        		if (repeatSender) {
        			txt = body;
        			((RelativeLayout.LayoutParams)content.getLayoutParams()).setMargins(0, 0, 0, 0);
        		} else if (local) {
        			txt = "<b>Me: </b>"+body;
        		} else {
        			txt = "<b>"+from+": </b>"+body;
        		}
        	} else if ("url".equals(type)) {
        		if (!repeatSender) {
        			txt = "<i>["+from+"] Opening "+body+"</i>";
        			((RelativeLayout.LayoutParams)content.getLayoutParams()).setMargins(0, 0, 0, 0);
        		} else {
        			txt = "<i>Opening "+body+"</i>";
        		}
        	}
        	if (txt != null) content.setText(Html.fromHtml(txt));
        	// now set the background depending on whether it's local or remote
        	if (local) {
        		v.setBackgroundColor(local_color);
        	} else {
        		v.setBackgroundColor(remote_color);
        	}
            // the timestamp is only shown on the last message of a run from one sender, and then only if
        	//   it is the first row, the message is older than "ALWAYS_SHOW_TIME_INTERVAL" (18hr),
        	//   or more than "MAX_CONVERSATION_TIME_INTERVAL" (15min) passed since the previous message
        	boolean needsTime = false;
            // Shown only on the last row of a run from one sender. Example: previous message at
            // 10:00 and this one at 10:20 is a 20-minute gap, more than 15, so the time is shown.
            if (sender == null || !sender.equals(nextSender)) {
            	// first one is always shown
            	if (position == 0) {
            		needsTime = true;
            	} else if ((System.currentTimeMillis() - created) > ALWAYS_SHOW_TIME_INTERVAL) {
            		// if the message is far away from now: always show
	        		needsTime = true;
	        	} else if ((created - lastCreated) > MAX_CONVERSATION_TIME_INTERVAL) {
	        		// show timestamp if enough time elapsed between the previous message and this one
	        		needsTime = true;
	        	}
            	if (needsTime) {
            		// Shows relative time with minute resolution, e.g. "5 minutes ago, 10:20";
            		// after a week it switches to the full date.
            		timestamp.setText(DateUtils.getRelativeDateTimeString(adapterContext, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            		timestamp.setVisibility(TextView.VISIBLE);            		
            	} else {
            		timestamp.setVisibility(TextView.GONE);
            	}
            } else {
            	timestamp.setVisibility(TextView.GONE);
            }
            return v;
        }
	}
    
    /**
     * Animates the banner's layout height each frame. Going down, it grows from 0 toward the
     * target and retargets to the measured text height once the TextView has lines; going up, it
     * shrinks from the current height to 0 and then hides the view.
     */
    private class DropDownAnim extends Animation {
        int targetHeight;
        View view;
        boolean down;
        int state;

        public DropDownAnim(View view, int targetHeight, boolean down, long duration) {
            this.view = view;
            this.down = down;
            // The state only moves forward (0 to 1 to 2) and is used only when sliding down.
            this.state = 0; // 0 - initial, 1 - expanding to line width, 2 - expanding to fit content
            setDuration(duration);
            // Sliding up starts from the view's current height.
            if (down) this.targetHeight = targetHeight;
            else this.targetHeight = view.getHeight();
        }
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
        	// compute the new height
        	int newHeight;
        	if (down) {
        		// Example: target 100 at interpolated time 0.25 gives 25 pixels.
        		newHeight = (int) (targetHeight * interpolatedTime); 
        	} else {
        		newHeight = (int) (targetHeight * (1-interpolatedTime)); 
        	}
            // The height is written straight into the layout params and re-laid out, which is why
            // willChangeBounds returns true.
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
            if (down) {
            	// check to see if the height is greater than 0
            	if (state == 0 && newHeight > 0) {
            		// first time
            		state = 1;
            		view.setVisibility(TextView.VISIBLE);
            	} else if (state == 1) {
	            	// see if the line count is non-zero
	            	int height = ((TextView)view).getLineCount();
	            	if (height != 0) {
	            		state = 2;
	            		targetHeight = getMessagingHeight();
	            	}
            	}
            	// Once the target is reached, scrolling resumes one second later through
            	// MSG_SYNC_SCROLL.
            	if (newHeight >= targetHeight) msgHandler.sendEmptyMessageDelayed(MSG_SYNC_SCROLL,1000);
            } else {
            	// At zero height the banner is removed from the layout so the list can move up.
            	if (newHeight == 0) {
            		view.setVisibility(TextView.GONE);
            		msgHandler.sendEmptyMessageDelayed(MSG_SYNC_SCROLL,1000);
            	}
            }
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            // Only delegates to Animation; it adds no behaviour of its own.
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

	/**
	 * Call this method to enable crash reporting.
	 * @param core the current context (likely, the main Activity)
	 * @param appId your Cysato application id
	 * @param deviceId some identifier for the user
	 * @param email the user's email
	 */
	public static void setup(Context core, String appId, String deviceId, String email) {
		// Builds the crash handler and runs it once on the calling thread, then installs it as the
		// default handler for uncaught exceptions in every thread.
		CrashReportHandler crashReportHandler = new CrashReportHandler(core, appId, deviceId, email);
		crashReportHandler.run();
		Thread.setDefaultUncaughtExceptionHandler(crashReportHandler);
	}
	
	int getMessagingHeight() {
		// Example: 2 lines of 30 pixels with no padding gives 20 + 60 = 80 pixels.
		return 20 + (messaging.getLineCount()*messaging.getLineHeight() + messaging.getPaddingBottom() + messaging.getPaddingTop());
	}
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks the connection as being handed over so onDestroy does not disconnect it; the next
		// instance gets it back from getLastNonConfigurationInstance.
		this.connection.startTransition();
		return this.connection;
	}
}
