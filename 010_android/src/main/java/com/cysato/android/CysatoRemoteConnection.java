/*
 * Runs a chat session with a remote service. run() posts app and device details to an auth
 * endpoint, stores the returned token and optional gateway, and opens a websocket whose callbacks
 * feed processOpen, processMessage, processClose and processError. On open, the token goes out
 * once in an "init" frame. A "stat" "connected" reply marks the session connected and resends
 * messages that were stored as queued. Events go to the Host, or into the pending list while no
 * host is attached between startTransition and endTransition. A later run() on a connected session
 * replays that list in arrival order.
 */
package com.cysato.android;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.java_websocket.SSLSocketChannel;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketClient;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.WebSocketServer;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements Runnable so that run() can be handed to anything that runs a Runnable. Each call
 * either replays pending callbacks on a live session or attempts a fresh authentication and
 * connect.
 */
public class CysatoRemoteConnection
	implements Runnable {

	// URI information needed.
	private final static String AUTH_BASE_URI = "https://chat-service.example/auth/";
	/**
	 * The constructor builds the default gateway from this base plus "1". A "gateway" value in the
	 * auth reply replaces it.
	 */
	private final static String CHAT_BASE_URI = "wss://chat-service.example/live/";
	/**
	 * Used only by PendingMessageCounter, which posts to this base plus "1" to get a count.
	 */
	private final static String PENDING_BASE_URI = "https://chat-service.example/pending/";

	/**
	 * Codes for Pending.type. Each code has its own case in run(), and the codes 1 to 8 are
	 * distinct.
	 */
	private final static int PENDING_TYPE_CONNECT = 1;
	private final static int PENDING_TYPE_MESSAGE = 2;
	private final static int PENDING_TYPE_OPERATOR_ONLINE = 3;
	private final static int PENDING_TYPE_OPERATOR_OFFLINE = 4;
	private final static int PENDING_TYPE_URL = 5;
	private final static int PENDING_TYPE_DISCONNECT = 6;
	private final static int PENDING_TYPE_RECONNECT_FAILED = 7;
	private final static int PENDING_TYPE_AUTH_FAILED = 8;

	// do we currently have a connection?
	boolean connected;

	// helper for sending requests
	private URLClient client;
	
	// websocket connection
	private WebSocketClient cc;
	
	/**
	 * Stays null if the default URI fails to parse. A gateway string in the auth reply that fails
	 * to parse leaves the previous value in place.
	 */
	private URI gatewayURI;

	// what is the authentication header we need?
	private String authblock;

	// unique ID for the device (generated as necessary and fetched from memory when available)
	private String deviceId;

	// Keep alive or not?
	private static boolean keepAliveDisableCheck = false;
	
	// context
	private Host parent;
	
	/**
	 * Set by a "boot" or "disabled" status or by an auth "disabled" error. Only the constructor
	 * clears it, so after that connect() and run() stop trying for the life of this object.
	 */
	private boolean disabled;
	/**
	 * Set just before the socket is closed on an "idle" status, so the next onClose skips
	 * processClose once and then resets it.
	 */
	private boolean idled;
	/**
	 * True from the start of an auth attempt in run() until a "connected" status, a close or a
	 * socket error.
	 */
	private boolean connecting;
	/**
	 * Only startTransition and endTransition change it, and only isTransitioning reads it.
	 */
	private boolean transitioning;

	/**
	 * Follows the latest "operatoronline" or "operatoroffline" status, and starts false for each
	 * new object.
	 */
	private boolean operatorOnline;
	
	/**
	 * The database helper for persisting messages and keeping track of the
	 * session list.
	 */
	private DbAdapter mDbHelper;

	/**
	 * Create a remote connection object.
	 * 
	 */
	public CysatoRemoteConnection(Host parent) {
		// The static flag limits this check to once per process. Build.VERSION.SDK is a string, so
		// it is parsed before the API level is compared, and below level 8 HTTP keep-alive is
		// turned off for the whole process.
		if(!keepAliveDisableCheck) {
			keepAliveDisableCheck = true;
			if(Integer.parseInt(Build.VERSION.SDK) < 8) 
				System.setProperty("http.keepAlive", "false");
		}

		// set up the parent pointer
		this.parent = parent;

		// initialize to start a new session.
		authblock = null;
		disabled = false;
		idled = false;
		connecting = false;
		
		transitioning = false;
		operatorOnline = false;
		
		// The database must be open before loadDeviceId, which reads and may write the stored
		// device ID.
		mDbHelper = new DbAdapter(parent.getContext(), parent.getAppId());
        mDbHelper.open();
		
		// get the device id or generate a new one as necessary.
    	loadDeviceId();

    	// Must exist before any socket callback, since callbacks add to it whenever no host is
    	// attached.
    	pending = new Vector<Pending>(5);
    	
		// Builds the User-Agent handed to URLClient from OS and build properties.
		// PendingMessageCounter builds the same string.
		StringBuilder ua = new StringBuilder(1024);
		ua.append("Android Cysato 1.0; ");
		ua.append("OS Version: ").append(System.getProperty("os.version")).append("(");
		ua.append(Build.VERSION.INCREMENTAL).append(");");
    	ua.append("OS API Level: ").append(Build.VERSION.SDK_INT);
		ua.append(";Device: ").append(Build.DEVICE);
		ua.append("; Model: ").append(Build.MODEL);
		ua.append(" (").append(Build.PRODUCT).append(")");
    	client = new URLClient(ua.toString());

		cc = null;
		ctx = null;
		connected = false;
		
		// If this fails, gatewayURI stays null until an auth reply supplies a gateway.
		try {
			gatewayURI = new URI(CHAT_BASE_URI+"1");
		} catch(URISyntaxException ex) {
			Log.v(TAG,CHAT_BASE_URI+"1 is not a valid WebSocket URI");
		} catch(Exception e) {
			Log.v(TAG, "Exception connecting to server ["+e.getMessage()+"]", e);
		}
	}
	
	/**
	 * True once run() has created the websocket client, and false again after that client's
	 * onClose clears cc.
	 */
	boolean ready() {
		return cc != null;
	}
	
	// ready state 1 means the websocket is open
	boolean available() {
		// Reads cc directly, so it is only meaningful after ready() returns true.
		return cc.getReadyState() == 1;
	}
	
	boolean connected() { return connected; }
	
	boolean connecting() { return connecting; }
	
	/**
	 * Does nothing while disabled, before a client exists, or once the server has confirmed the
	 * session.
	 */
	void connect() {
		if(!disabled && cc != null && !connected) cc.connect();
	}

	/**
	 * Only closes a session the server has confirmed. A socket still waiting for "connected" is
	 * left alone.
	 */
	void disconnect() {
		if(cc != null && connected) cc.close();
	}
	
	// shoot off message to the remote service and persist it locally.
	boolean sendMessage(ChatMessage m) {
		// When connected, the message is stamped with this device's ID and sent as a JSON frame,
		// for example {"type":"msg","body":"hi","to":"peer1"}. The "to" key appears only when the
		// message has a recipient.
		boolean ret = false;
		if(connected) {
			m.sender = deviceId;
			try {
				JSONObject msg = new JSONObject();
				msg.put("type", "msg");
				msg.put("body", m.body);
				if(m.to != null) msg.put("to", m.to);
				cc.send(msg.toString());
				ret = true;
			} catch(JSONException jsoe) {
				Log.v(TAG, "Exception sending message ["+jsoe.getMessage()+"]", jsoe);
			}
		}
		
		// A message that was not connected, or whose frame could not be built, is stored as
		// QUEUED. sendQueuedMessages resends it after the next "connected" status. Either way it
		// is saved locally when a database is open.
		if(!ret) m.queued = ChatMessage.QUEUED;
		else m.queued = ChatMessage.NOT_QUEUED;

		if(mDbHelper != null) {
			mDbHelper.saveMessage(m);
		} 
		
		return false;
	}

	// WebSocket info.
	
	void processOpen(ServerHandshake handshake) {
		// now send an init with the auth
		try {
			// The auth token is cleared right after it is placed in the frame, so it is used once.
			// A new connection needs a new run() to fetch a fresh token.
			JSONObject init = new JSONObject();
			init.put("type", "init");
			init.put("auth", authblock);
			authblock = null;
			cc.send(init.toString());
		} catch(JSONException jsoe) {
			Log.v(TAG, "Exception initializing connection ["+jsoe.getMessage()+"]", jsoe);
		}
	}
	
	void processMessage(String message) {
		try {
			// The frame must be a JSON object. Anything else throws, and the outer catch drops the
			// frame silently.
			JSONObject box = (JSONObject) new JSONTokener(message).nextValue();
			if(box.has("type")) {
				// Answers each server ping with a pong frame.
				if("ping".equals(box.get("type"))) {
					try {
						JSONObject msg = new JSONObject();
						msg.put("type", "pong");
						cc.send(msg.toString());
					} catch(JSONException jsoe) {
						Log.v(TAG, "Exception sending message ["+jsoe.getMessage()+"]", jsoe);
					}
				} else if("msg".equals(box.get("type")) && box.has("from") && box.has("body")) {
					ChatMessage m = new ChatMessage();
					m.type = "msg";
					m.body = box.getString("body");
					m.from = box.getString("from");
					m.remoteId = box.getString("rid");
					m.sender = box.getString("sender");
					m.created = new Time();
					// Uses the RFC 3339 "stamp" when it is present and parses. Otherwise the
					// message is dated with the local clock.
					if(!box.has("stamp") || !m.created.parse3339(box.getString("stamp"))) {
						m.created.set(System.currentTimeMillis());
					}
					// Messages without a context default to "app".
					if(box.has("context")) 
						m.context = box.getString("context");
					else 
						m.context = "app";
					m.queued = ChatMessage.NOT_QUEUED;
					// With a host attached, the message is saved and delivered. Without one, it
					// only goes to pending, and run() later delivers it without saving it.
					if(parent != null) {
						// save it if the message database open.
						if(mDbHelper != null) mDbHelper.saveMessage(m);
						parent.onMessage(m);
					} else {
						pending.add(new Pending(PENDING_TYPE_MESSAGE, new Object[] {m}));
					}
				} else if("stat".equals(box.get("type")) && box.has("value")) {
					String value = box.getString("value");
					// Queued messages are resent before the host hears onConnect, because
					// sendMessage only sends while connected is true.
					if("connected".equals(value)) {
						connected = true;
						connecting = false;
						sendQueuedMessages();
						if(parent != null) parent.onConnect();
						else pending.add(new Pending(PENDING_TYPE_CONNECT));
					} else if("operatoronline".equals(value)) {
						operatorOnline = true;
						if(parent != null) parent.onOperatorOnline();
						else pending.add(new Pending(PENDING_TYPE_OPERATOR_ONLINE));
					} else if("operatoroffline".equals(value)) {
						operatorOnline = false;
						if(parent != null) parent.onOperatorOffline();
						else pending.add(new Pending(PENDING_TYPE_OPERATOR_OFFLINE));
					} else if("boot".equals(value)) {
						disabled = true;
					} else if("idle".equals(value)) {
						idled = true;
						cc.close();
					} else if("unavailable".equals(value)) {
						if(parent != null) parent.onServiceUnavailable();
						cc.close();
					} else if("disabled".equals(value)) {
						if(parent != null) parent.onServiceDisabled();
						disabled = true;
						cc.close();
					} else if("visible".equals(value)) {
						// is there a peer online?
						if(parent != null && box.has("peer") && box.has("name")) {
							parent.onPeerOnline(box.getString("peer"), box.getString("name"));
						}
					} else if("invisible".equals(value)) {
						if(parent != null && box.has("peer") && box.has("name")) {
							parent.onPeerOffline(box.getString("peer"), box.getString("name"));
						}
					}
				} else if("url".equals(box.get("type")) && box.has("from") && box.has("body")) {
					ChatMessage m = new ChatMessage();
					m.type = "url";
					m.body = box.getString("body");
					m.from = box.getString("from");
					m.remoteId = box.getString("rid");
					m.sender = box.getString("sender");
					m.created = new Time();
					if(!box.has("stamp") || !m.created.parse3339(box.getString("stamp"))) {
						m.created.set(System.currentTimeMillis());
					}
					if(box.has("context")) 
						m.context = box.getString("context");
					else 
						m.context = "app";
					m.queued = ChatMessage.NOT_QUEUED;
					if(parent != null) {
						if(mDbHelper != null) mDbHelper.saveMessage(m);
						parent.onMessage(m);
						parent.onUrl(m.body);
					} else {
						pending.add(new Pending(PENDING_TYPE_URL, new Object[] {m, m.body}));
					}
				}
			}
		} catch(Exception e) {}
	}
		
	/**
	 * The connected flag tells a drop of a live session from a connection that never reached
	 * "connected". The flag is cleared only after the choice is made. The values are boxed so they
	 * fit a pending entry.
	 */
	void processClose(int code, String reason, boolean remote) {
		if(parent != null) {
			if(connected) parent.onDisconnect(code, reason, remote);
			else parent.onReconnectFailed(code, reason, remote);
		} else {
			if(connected) pending.add(new Pending(PENDING_TYPE_DISCONNECT, new Object[] {new Integer(code), reason, new Boolean(remote)}));
			else pending.add(new Pending(PENDING_TYPE_RECONNECT_FAILED, new Object[] {new Integer(code), reason, new Boolean(remote)}));
		}
		connected = false;
	}
		
	/**
	 * Only logs. The socket's onError wrapper also resets connecting.
	 */
	void processError(Exception ex) {
		Log.v(TAG, "Exception from websocket ["+ex.getMessage()+"]", ex);
	}
	
	// the main run method - if connected, deliver any pending callbacks; otherwise
	// authenticate with the remote service and open the websocket connection.
	public void run() {
		// A connected session only replays queued callbacks and returns. Anything queued while
		// disconnected waits until the session is connected again.
		if(connected) {
			// if there is anything pending, issue callbacks for them
			if(parent != null && pending.size() > 0) {
				Pending p = pending.remove(0);
				do {
					Object[] blob;
					switch(p.type) {
						case PENDING_TYPE_CONNECT:
							parent.onConnect();
							break;
						case PENDING_TYPE_MESSAGE:
							blob = p.blob;
							parent.onMessage((ChatMessage)blob[0]);
							break;
						case PENDING_TYPE_URL:
							blob = p.blob;
							parent.onMessage((ChatMessage)blob[0]);
							parent.onUrl(blob[1].toString());
							break;
						case PENDING_TYPE_DISCONNECT:
							blob = p.blob;
							parent.onDisconnect(((Integer)blob[0]).intValue(), blob[1].toString(), ((Boolean)blob[2]).booleanValue());
							break;
						case PENDING_TYPE_RECONNECT_FAILED:
							blob = p.blob;
							parent.onReconnectFailed(((Integer)blob[0]).intValue(), blob[1].toString(), ((Boolean)blob[2]).booleanValue());
							break;
						case PENDING_TYPE_AUTH_FAILED:
							parent.onAuthFailed((Exception)p.blob[0]);
							break;
						case PENDING_TYPE_OPERATOR_ONLINE:
							parent.onOperatorOnline();
							break;
						case PENDING_TYPE_OPERATOR_OFFLINE:
							parent.onOperatorOffline();
							break;
						default:
							break;
					}
				} while (!pending.isEmpty() && (p = pending.remove(0)) != null);
			}
			return;
		}
		
        // Once disabled, each call just repeats the disabled notice and never reaches the network.
        if(disabled) {
            if(parent != null) parent.onServiceDisabled();
            return;
        }
        connecting = true;

		try {
			// With no host attached, it waits one five-second period for endTransition to attach
			// one, then gives up for this call.
			if(parent == null) {
				try {
					Thread.sleep(5000L);
				} catch(Exception e) {
				}
			}
			if(parent == null) return;
			
			// Builds a form body such as appid=A&deviceid=D&platform=P&version=V&userdata={...}.
			// peer is added only when the host has one, and token only alongside a peer.
			StringBuilder sb = new StringBuilder(300);
			sb.append("appid=").append(URLEncoder.encode(parent.getAppId()));
			sb.append("&deviceid=").append(URLEncoder.encode(deviceId));
			sb.append("&platform=").append(URLEncoder.encode(parent.getPlatform()));
			sb.append("&version=").append(URLEncoder.encode(parent.getVersion()));
			sb.append("&userdata=").append(URLEncoder.encode(parent.getUserData().toString()));
			String r = parent.getPeer();
			if(r != null) {
				sb.append("&peer=").append(URLEncoder.encode(r));
				r = parent.getPeerPermission();
				if(r != null) sb.append("&token=").append(URLEncoder.encode(r));
			}
			// A null response ends the attempt without any callback.
			String res = client.executePost(AUTH_BASE_URI+"1", sb.toString());
			if(res != null) {
				// A reply with "auth" counts as success, and its token is kept for processOpen. A
				// reply without it is read for an "err" code.
				JSONObject detail = (JSONObject)new JSONTokener(res).nextValue();
				if(detail.has("auth")) {
					authblock = detail.getString("auth");
					// The gateway is only replaced when the reply includes one, so a later auth
					// without it reuses the last gateway.
					if(detail.has("gateway")) {
						try {
							gatewayURI = new URI(detail.getString("gateway"));
						} catch(URISyntaxException ex) {
							Log.v(TAG,CHAT_BASE_URI+"1 is not a valid WebSocket URI");
						}
					}
					// now do the websocket connection.
					if(cc == null) {
						cc = new WebSocketClient(gatewayURI, new Draft_17()) {
    						@Override
    						public void onMessage(String message) { processMessage(message); }

    						@Override
    						public void onOpen(ServerHandshake handshake) { processOpen(handshake); }
    	
    						@Override
    						public void onClose(int code, String reason, boolean remote) { 
    							// Idle closes skip the host callbacks. Every close resets the
    							// session flags.
    							if(!idled) processClose(code, reason, remote);
    							idled = false;
    							connecting = false;
    							connected = false;
    							if(CysatoRemoteConnection.this.cc == this) CysatoRemoteConnection.this.cc = null;
    						}
    	
    						@Override
    						public void onError(Exception ex) { processError(ex); connecting = false; }
						};
					}
					// Goes through connect(), so the disabled and connected guards still apply.
					connect();
				} else {
					// handle errors
					if(detail.has("err")) {
						if("disabled".equals(detail.getString("err"))) {
			                parent.onServiceDisabled();
			                disabled = true;
						} else if("connectionerror".equals(detail.getString("err"))) {
			                parent.onConnectionError();
						} else {
			                parent.onServiceUnavailable();
						}
					}
				}
			}
		} catch(Exception e) {
			// Any failure while building the request, posting, parsing or creating the socket is
			// reported as an auth failure. If the host has detached by then, it is queued instead.
			Log.v(TAG, "Exception opening chat session:"+e.getMessage(), e);
			if(parent != null) {
				parent.onAuthFailed(e);
			} else {
				pending.add(new Pending(PENDING_TYPE_AUTH_FAILED, new Object[] {e}));
			}
		}
	}

	/**
	 * Prefixes the char count and a colon and appends a comma, so "hello" becomes "5:hello,". The
	 * count is in UTF-16 chars.
	 */
	public static String netstring_encode(String message) {
		int length = message.length();
		StringBuilder sb = new StringBuilder(length+6);
		sb.append(String.valueOf(length)).append(':').append(message).append(",");
		return sb.toString();
	}

	/**
	 * For "5:hello,": i is 1 and len is 8, so 8-1-2 = 5 matches the prefix and substring(2,7)
	 * gives "hello". A missing colon, a non-numeric prefix or a mismatched count returns null.
	 */
	public static String netstring_decode(String original) {
		if(original == null) return null;
		int i = original.indexOf(':');
		if(i == -1) return null;
		int len = original.length();
		try {
			if(Integer.parseInt(original.substring(0,i)) != len-i-2) return null;
			return original.substring(i+1, len-1);
		} catch(Exception e) { return null; }
	}

	
	public boolean isOperatorOnline() {
		return operatorOnline;
	}
	
	/**
	 * Supplies the app details that run() posts for auth, and receives the session events this
	 * class raises. Most events are queued while no host is attached.
	 */
	public interface Host {
		public android.content.Context getContext();
		public String getAppId();
		public String getPlatform();
		public String getVersion();
		public org.json.JSONObject getUserData();
		public String getPeer();
		public String getPeerPermission();
		
		public void onConnect();
		public void onMessage(ChatMessage m);
		public void onUrl(String url);
		public void onDisconnect(int code, String reason, boolean remote);
		public void onReconnectFailed(int code, String reason, boolean remote);
		public void authError(String s);
		
		public void onOperatorOnline();
		public void onOperatorOffline();
		public void onAuthFailed(Exception e);
		public void onServiceUnavailable();
		public void onServiceDisabled();
		
		public void onConnectionError();
		
		public void onPeerOnline(String jid,String nick);
		public void onPeerOffline(String jid,String nick);
		public void onConnectionIdle();
	}
	
    private static final String TAG = "com.cysato.android.RemoteConnection";
    
    /**
     * True between startTransition and endTransition.
     */
    public boolean isTransitioning() {
    	return transitioning;
    }
    
    /**
     * Detaches the host and closes the database. Events arriving after this are kept in pending
     * until a host is attached again and the session is connected.
     */
    public void startTransition() {
    	transitioning = true;
    	parent = null;
    	if(mDbHelper != null) mDbHelper.close();
    	mDbHelper = null;
    }
    
    /**
     * Reattaches a host and reopens the database. Queued callbacks are delivered on the next run()
     * while connected.
     */
    public void endTransition(Host parent) {
    	transitioning = false;
    	this.parent = parent;
		mDbHelper = new DbAdapter(parent.getContext());
        mDbHelper.open();
    }
    
    /**
     * Holds one deferred host callback. blob holds {message} for MESSAGE, {message, url} for URL,
     * {Integer code, String reason, Boolean remote} for DISCONNECT and RECONNECT_FAILED,
     * {Exception} for AUTH_FAILED, and nothing for the other types.
     */
    class Pending {
    	int type;
    	Object[] blob;
    	
    	Pending(int type) { this(type, null); }
    	Pending(int type, Object[] blob) { this.type = type; this.blob = blob; }
    }
    
    /**
     * A Vector with room for 5 entries that grows as needed. Socket callbacks add to it and run()
     * takes from it.
     */
    private Vector<Pending> pending;
	
    /**
     * Reuses the stored device ID or creates and stores a random UUID. PendingMessageCounter reads
     * the same key, so both report the same device ID.
     */
    void loadDeviceId() {
		deviceId = mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
		if(deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
		}
    }
    
    /**
     * Closes the database if one is open. Later calls that need it, such as loading messages,
     * cannot use it.
     */
    void shutdown() { if(mDbHelper != null) mDbHelper.close(); }
    
    public Cursor loadPeerMessages(String peer) { return loadPeerMessages(peer, null); }
    
    /**
     * Without an explicit order, messages come back oldest first by their "_created" value.
     */
    public Cursor loadPeerMessages(String peer, String order) {
		if(order == null) order = "_created ASC";
    	return mDbHelper.fetchPeerMessages(peer,order);
    }
    
    public Cursor loadSupportMessages() { return loadSupportMessages(null); }
    
    public Cursor loadSupportMessages(String order) {
		if(order == null) order = "_created ASC";
    	return mDbHelper.fetchSupportMessages(order);
    }
    
	/**
	 * Each stored queued message goes back through sendMessage, which saves it again with its new
	 * queued state. The cursor is closed once all rows are read.
	 */
	void sendQueuedMessages() {
		if(mDbHelper == null || !mDbHelper.isOpen()) return;
		Cursor msgCursor = mDbHelper.fetchQueuedMessages();
		if(msgCursor != null) {
			if(msgCursor.moveToFirst()) {
		        do {
		          sendMessage(DbAdapter.loadMessage(msgCursor));
		        } while(msgCursor.moveToNext());
		    }
			msgCursor.close();
		}
	}
	
	/**
	 * Builds a local outgoing message from "Me" with a placeholder remote ID and the current time.
	 * It is addressed to the host's peer when the host has one. Needs a host to be attached.
	 */
	public void sendTextMessage(String message) {
        // slap this up in the back end
        ChatMessage m = new ChatMessage();
        m.type = "msg";
        m.context = "app";
        m.body = message;
        m.from = "Me";
        m.remoteId = "_";
        m.created = new Time();
        m.created.set(System.currentTimeMillis());
        m.queued = ChatMessage.NOT_QUEUED;
        String r = parent.getPeer();
        if(r != null) m.to = r;
        sendMessage(m);
    }

	/**
	 * Asks the pending endpoint once, on its own thread, how many messages wait for this device.
	 * It uses the same User-Agent and device ID as the main connection.
	 */
	static class PendingMessageCounter extends Thread {
		String mobilekey;
		CysatoPendingMessageListener listener;
		Context c;
		
		PendingMessageCounter(Context c, String mobilekey, CysatoPendingMessageListener listener) { 
			this.listener = listener; 
			this.c = c; 
			this.mobilekey = mobilekey; 
		}

		public void run() {
			boolean success = false;
			DbAdapter mDbHelper = null;
			try {
				mDbHelper = new DbAdapter(c);
		        mDbHelper.open();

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
				String deviceId = mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
				if(deviceId == null) {
					deviceId = UUID.randomUUID().toString();
					mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
				}
				sb.append("&deviceid=").append(URLEncoder.encode(deviceId));
				// Posts the app key and device ID to the pending endpoint. Success needs a JSON
				// object reply that has a "count".
				String res = client.executePost(PENDING_BASE_URI+"1", sb.toString());
				if(res != null) {
					JSONObject detail = (JSONObject)new JSONTokener(res).nextValue();
					if(detail.has("count")) {
						success = true;
						if(listener != null) listener.pendingMessageCount(detail.getInt("count"));
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception checking pending messages ["+e.getMessage()+"]", e);
			} finally {
				if(mDbHelper != null) {
					try {
						mDbHelper.close();
					} catch (Exception e) {}
				}
			}
			// Runs after the database is closed. A null reply, a reply with no count or any
			// exception all lead to the failure callback.
			if(!success) {
				if(listener != null) listener.pendingMessageLookupFailed();
			}
			// Drops the context and listener so a finished thread holds no references to them.
			c = null;
			listener = null;
		}
	}
	
	/**
	 * Returns right after starting the thread, and the listener is called on that background
	 * thread.
	 */
	public static void checkPendingMessages(Context c, String mobilekey, CysatoPendingMessageListener listener) {
		PendingMessageCounter pmc = new PendingMessageCounter(c, mobilekey, listener);
		pmc.start();
	}

	interface CysatoPendingMessageListener {
		public void pendingMessageCount(int count);
		public void pendingMessageLookupFailed();
	}

	/**
	 * Creates WebSocketImpl instances over an SSLSocketChannel. Each socket gets its own
	 * client-mode SSLEngine from a default SSLContext that is created on first use and kept in
	 * ctx.
	 */
	private WebSocketServer.WebSocketServerFactory swsf = new WebSocketServer.WebSocketServerFactory() {
		@Override
		public WebSocketImpl createWebSocket(WebSocketAdapter a, Draft d, SocketChannel c) {
			try {
				SSLEngine e;
				if(ctx == null) ctx = SSLContext.getInstance("Default");
				e = ctx.createSSLEngine();
				e.setUseClientMode(true);
				return new WebSocketImpl(a,d,new SSLSocketChannel(c, e));
			} catch(Exception ex) {
				Log.v(TAG, "Exception opening secure websocket connection:"+ex.getMessage(), ex);
			}
			return new WebSocketImpl(a,d,c);
		}

		@Override
		public WebSocketImpl createWebSocket(WebSocketAdapter a, List<Draft> d, SocketChannel c) {
			try {
				SSLEngine e;
				if(ctx == null) ctx = SSLContext.getInstance("Default");
				e = ctx.createSSLEngine();
				e.setUseClientMode(true);
				return new WebSocketImpl(a,d,new SSLSocketChannel(c, e));
			} catch(Exception ex) {
				Log.v(TAG, "Exception opening secure websocket connection:"+ex.getMessage(), ex);
			}
			return new WebSocketImpl(a,d,c);
		}
	};
    /**
     * Created on first use by the factory and reused for every engine after that.
     */
    private SSLContext ctx;

}
