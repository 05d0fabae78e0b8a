package com.cysato.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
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
 * The remote connection is the interface into Cysato's chat server APIs.
 */
public class CysatoRemoteConnection implements Runnable {
	private static final String TAG = "com.cysato.android.RemoteConnection";
    private static final int VERSION_2 = 2;

    private static final int PENDING_TYPE_CONNECT = 1;
    private static final int PENDING_TYPE_MESSAGE = 2;
    private static final int PENDING_TYPE_OPERATOR_ONLINE = 3;
    private static final int PENDING_TYPE_OPERATOR_OFFLINE = 4;
    private static final int PENDING_TYPE_URL = 5;
    private static final int PENDING_TYPE_DISCONNECT = 6;
    private static final int PENDING_TYPE_RECONNECT_FAILED = 7;
    private static final int PENDING_TYPE_AUTH_FAILED = 8;
    private static final int PENDING_TYPE_QUEUED = 9;

    static final int THUMBNAIL_HEIGHT = 96;
    static final int THUMBNAIL_WIDTH = 96;

    private static final long INITIAL_CHECK_PENDING_INTERVAL = 30000L;
    private static final long INCREMENTAL_CHECK_PENDING_INTERVAL = 60000L;

    private Host parent;
    private URLClient client;
    private WebSocket cc;
    private boolean connected;
    private boolean available;
    private boolean disabled,connecting,transitioning,peerRequested,operatorOnline,disableQueueing,idled,reloading;
    private long checkPendingDuration;
    
    private Vector<Pending> pending;

    private String deviceId,appId,authblock,appname,serverSessionId,clientSessionId;
    static private boolean keepAliveDisableCheck = false;
    private JSONObject customVariables,defaults;
    private JSONArray settings;
    
    private URI gatewayURI;
    
    private ExecutorService exec;
    private SimpleDateFormat sdf;
    
    private boolean canWriteExternal;
    
    private String cysatoUser;

	private DbAdapter mDbHelper;

	private Context context;
	private BroadcastReceiver receiver;
    private ArrayList<DeliveryListener> deliveryListeners; 
    private ArrayList<MessageListener> messageListeners; 
    private boolean transmitting;
    
    /**
     * This is the public callback used to listen to online chat events.
     */
    public static interface Host {
    		/**
             * Get the application context.
             * @return the Android Application Context
             */
            public Context getContext();
            /**
             * Get the Application ID. Used to identify the application within Cysato.
             *
             * @return the Application ID
             */
            public String getAppId();
            /**
             * Get the platform associated with this cllient. 
             *
             * @return the current platform identifier.
             */
            public String getPlatform();
            /**
             * Get the version associated with this client. 
             *
             * @return the current version string.
             */
            public String getVersion();
            /**
             * Get the user data associated with this user. The user data is converted to JSON format, so only
             * keys and values that can be represented as JSON strings are valid.
             *
             * @return the user data, or null if no user data is available.
             */
            public JSONObject getUserData();
            /**
             * Get the permission associated with this user.
             *
             * @return the current permission identifier.
             */
            public String getPermission();
            /**
             * Get the peer associated with this client. Used to allow a client to consistently identify themselves
             * with another client.
             *
             * @return the current peer identifier.
             */
            public String getPeer();
            /**
             * Get the peer permission token associated with this client. Used to allow multiple peer associations.
             *
             * @return the current peer permission identifier.
             */
            public String getPeerPermission();
            /**
             * Handler signalling that the connection to the Cysato server has new messages available. When called,
             * the client can then access the messages.
             */
            public void onNewMessages();
            /**
             * Handler signalling that authentication succeeded and the websocket connection is about to be opened.
             */
            public void onReady();
            /**
             * Handler signalling that the connection to the Cysato server has been completed. To support connection
             * migration, the host should decouple the MessageChannel life cycle from the networking code.
             * 
             * @param clientSessionId A unique ID representing this client connection
             * @param serverSessionId A unique ID representing the server connection
             */
            public void onConnect(String clientSessionId, String serverSessionId);
            /**
             * Handler signalling that a new message has been received or a local message has been updated.
             * 
             * @param m the {@link ChatMessage} that was received.
             */
            public void onMessageReceived(ChatMessage m);
            /**
             * Handler signalling that a message has been sent. Subclasses can tie into this message if they
             * want to update an internal message count or perform other display actions.
             * 
             * @param m the {@link ChatMessage} that was sent.
             */
            public void onMessageSent(ChatMessage m);
            /**
             * Notification that the user has requested a URL
             *
             * @param url the URL requested
             */
            public void onUrl(String url);
            /**
             * Notification that the client has disconnected
             *
             * @param code the closing code
             * @param closemsg the closing message
             * @param remote true if initiated by the remote site
             */
            public void onDisconnect(int code, String closemsg, boolean remote);
            /**
             * Notification that a reconnect attempt has failed
             *
             * @param code the closing code
             * @param closemsg the closing message
             * @param remote true if initiated by the remote site
             */
            public void onReconnectFailed(int code, String closemsg, boolean remote);
            /**
             * Callback indicating that the authentication token provided to the client is not valid
             * 
             * @param msg the error text returned by the authentication processor.
             */
            public void authError(String msg);
            /**
             * Callback indicating that the user's current selected operator is online
             */
            public void onOperatorOnline();
            /**
             * Callback indicating that the user's current selected operator is offline
             */
            public void onOperatorOffline();
            /**
             * Callback indicating that an operator has accepted the user's request
             * @param peer the operator's peer identifier
             */
            public void onOperatorAccepted(String peer);
            /**
             * Callback indicating that an error has occurred during the authentication process.
             */
            public void onAuthFailed(Exception exception);
            /**
             * Callback indicating that the server is temporarily unavailable, and that the client should try
             * reconnecting later.
             */
            public void onServiceUnavailable();
            /**
             * Callback indicating that the service has been disabled, and that the client shouldn't try reconnecting.
             */
            public void onServiceDisabled();
            /**
             * Callback indicating that the service reported a connection error, and that the client should try reconnecting later.
             */
            public void onConnectionError();
            /**
             * Callback indicating that the server reported the connection process as done.
             */
            public void onConnectionCompleted();
            /**
             * Callback indicating that a peer has come online.
             * @param peer the peer's peer id.
             * @param displayname the peer's display name.
             */
            public void onPeerOnline(String peer, String displayname);
            /**
             * Callback indicating that a peer has gone offline.
             * @param peer the peer's peer id.
             * @param displayname the peer's display name.
             */
            public void onPeerOffline(String peer, String displayname);
            /**
             * Callback indicating that the connection has been idled. Should initiate reconnect logic.
             */
            public void onConnectionIdle();
            /**
             * Callback indicating that an upload has been initiated. The client can connect to the monitor
             * to display a progress indicator.
             * 
             * @param remoteId the Message remote ID.
             * @param monitor the file transfer monitor.
             */
            public void onUploadStart(String remoteId, CysatoTransferMonitor monitor);
            /**
             * Callback indicating that a download has been initiated. The client can connect to the monitor
             * to display a progress indicator.
             * 
             * @param remoteId the Message remote ID.
             * @param monitor the file transfer monitor.
             */
            public void onDownloadStart(String remoteId, CysatoTransferMonitor monitor);
    }

    /**
     * Progress information for a file upload or download.
     */
    public static interface CysatoTransferMonitor {
            public long getTotalSize();

            public long getTransferredSize();
    }
    
    public CysatoRemoteConnection(Host parent)
    {
    		if(parent==null) throw new NullPointerException("Host can not be null");
    		if(parent.getContext()==null) throw new NullPointerException("Context can not be null");

    		if(!keepAliveDisableCheck)
    		{
    			keepAliveDisableCheck = true;
    			if(Integer.parseInt(Build.VERSION.SDK) < 8)
    			{
    				System.setProperty("http.keepAlive", "false");
    			}
    		}
    		
    	PackageManager pm = parent.getContext().getPackageManager();
    	
    	if(PackageManager.PERMISSION_DENIED == pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", parent.getContext().getPackageName())) 
    		canWriteExternal = false;
    	else canWriteExternal = true;
    	
        this.parent = parent;
        authblock = null;
        disabled = false;
        idled = false;
        reloading = false;
        connecting = false;
        transitioning = false;
        operatorOnline = false;
        peerRequested = false;
        appname = pm.getApplicationLabel(parent.getContext().getApplicationInfo()).toString();
        appId = parent.getAppId();
        clientSessionId = UUID.randomUUID().toString();
        serverSessionId = ""; 
        customVariables = null;
        disableQueueing = false;
        
        // delivery listeners
        deliveryListeners = new ArrayList<DeliveryListener>(3);
        // message listeners
        messageListeners = new ArrayList<MessageListener>(3);
        transmitting = false;
        
        defaults = new JSONObject();
        
        mDbHelper = new DbAdapter(parent.getContext(), parent.getAppId());
        
        mDbHelper.open();
        
        loadDeviceId();
        
    		JSONObject ud = parent.getUserData();
    		if(ud != null)
    		{
    			if(ud.has("com.cysato.deviceid"))
    			{
    				try {
						cysatoUser = ud.getString("com.cysato.deviceid");
	        		} catch (Exception jsoe)
	        		{
	        		}
    			} else cysatoUser = deviceId;
    		} else cysatoUser = deviceId;
    		
        pending = new Vector<Pending>(5);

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
        connected = false;
        available = false;
        outbound = new ConcurrentLinkedQueue<Object []>();
        exec = Executors.newSingleThreadExecutor();
        sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        
       	try {
       		gatewayURI = new URI("wss://babble.cysato.com/live/2");
       	} catch (java.net.URISyntaxException ex) {
	        Log.v(TAG, "wss://babble.cysato.com/live/2 is not a valid WebSocket URI");
        } catch (Exception e) {
	        Log.v(TAG, "Exception connecting to server ["+e.getMessage()+"]", e);
        }
        
        setupReceiver();
        
        handler = new TimerHandler(parent.getContext());
        
    }

    class UpdateReceiver extends BroadcastReceiver
    {
    	    @Override
    	    public void onReceive(Context context, Intent intent)
    	    {
    			processIntent(intent);
    	    }
    }
    
    void sendUpdate(String key, String value)
    {
      try {
        JSONObject msg = new JSONObject();
        msg.put("type","update");
        msg.put("category", "userdata");
        msg.put("key", key);
        msg.put("value", value);
        if(connected) send_data(msg.toString());
        else pending.add(new Pending(PENDING_TYPE_QUEUED, new Object[] { msg.toString() }));
      } catch (JSONException jsoe) {
        Log.v(TAG, "Exception sending message ["+jsoe.getMessage()+"]", jsoe);
      }
    }
    
    void sendUpdate(String key, Number value)
    {
      try {
        JSONObject msg = new JSONObject();
        msg.put("type","update");
        msg.put("category", "userdata");
        msg.put("key", key);
        msg.put("value", value);
        if(connected) send_data(msg.toString());
        else pending.add(new Pending(PENDING_TYPE_QUEUED, new Object[] { msg.toString() }));
      } catch (JSONException jsoe) {
        Log.v(TAG, "Exception sending message ["+jsoe.getMessage()+"]", jsoe);
      }
    }
    
    void processIntent(Intent it)
    {
  		if(CYSATO_ACTION_UPDATE_EMAIL.equals(it.getAction()))
  		{
  			if(it.hasExtra(Intent.EXTRA_SUBJECT))
  			{
  				sendUpdate("com.cysato.email",it.getStringExtra(Intent.EXTRA_SUBJECT));
  			}
  		} else if(CYSATO_ACTION_UPDATE_NAME.equals(it.getAction()))
  		{
  			if(it.hasExtra(Intent.EXTRA_SUBJECT))
  			{
  				sendUpdate("com.cysato.name",it.getStringExtra(Intent.EXTRA_SUBJECT));
  			}
  		} else if(CYSATO_ACTION_UPDATE_CONTEXT.equals(it.getAction()))
  		{
  			if(it.hasExtra(Intent.EXTRA_SUBJECT))
  			{
  				sendUpdate("com.cysato.context",it.getStringExtra(Intent.EXTRA_SUBJECT));
  			}
  		}    	
    }
    
    /**
     * Is the connection ready to connect.
     */
    public boolean ready() { return cc != null; }

    /**
     * Is the current connection active?
     */
    public boolean connected() { return connected; }

    /**
     * Is a connection attempt in progress?
     */
    public boolean connecting() { return connecting; }

	/**
     * Start the network connection process. The connection process takes a long time to complete
     * and requires the client to have availability to listen to network data.
     */
    public void start()
    {
    	if(exec.isShutdown())
    	{
    		exec = Executors.newSingleThreadExecutor();
    	}
    	exec.execute(this);
    }

    void connect()
    {
       if((!this.disabled)&&(cc!=null)&&!connected) {
    	   try {
    		   cc.connect();
    	   } catch (WebSocketException wse) {
    		   Log.v(TAG, "Exception connecting ["+wse.getMessage()+"]", wse);
    	   }
       }
    }
    
    /**
     * This terminates an existing connection to the Cysato network without sending a shutdown message.
     *
     */
    public void disconnect() { disconnect(false); }
    
    /**
     * This terminates an existing connection to the Cysato network, optionally sending a shutdown
     * message.
     *
     * @param endsession should the close message be sent to the server.
     */
    public void disconnect(boolean endsession) {
        if((cc!=null)&&(connected))
        {
        	if(endsession)
        	{
        		outbound.add(new String [] { QUEUE_SEND, "{\"type\":\"shutdown\"}" });
        		outbound.add(new String [] { QUEUE_WAIT });
        	}
        	outbound.add(new String [] { QUEUE_CLOSE });
        }
    }
    
    /**
     * This method packages and sends the provided ChatMessage object to the server.
     */
    boolean sendMessage(ChatMessage m) {
        boolean ret = false;
        
        if(m.user == null)
        {
        	m.user = cysatoUser;
        }
        
        if(connected) {
            m.sender = deviceId;
        	try {
                JSONObject msg = new JSONObject();
                msg.put("type", m.type);
                msg.put("body", m.body);
                if(m.to!=null) msg.put("to", m.to);
                if("image".equals(m.subtype)||"audio".equals(m.subtype))
                {
                	msg.put("as", m.subtype);
                	if("pending".equals(m.context))
                	{
                		msg.put("type", "queue");
                	}
                }
                send_data(msg.toString(),m);
                ret = true;
            } catch (JSONException jsoe) {
                Log.v(TAG, "Exception sending message ["+jsoe.getMessage()+"]", jsoe);
            }
        } else {
        	if(disableQueueing)
        	{
        		if(m.callbackId!=null)
        		{
        			if(transmitting) outbound.add(new Object[] {QUEUE_DELIVERY_FAILED, m.callbackId });
        			else sendDeliveryFailure(m.callbackId);
        		}
        		return false;
        	}
        }
        if(!ret) m.queued = ChatMessage.QUEUED;
        else m.queued = ChatMessage.NOT_QUEUED;
        if(mDbHelper != null) {
        	Long id = mDbHelper.saveMessage(m);
        	if(m.id == null) m.id = id;
        }
        return ret;
    }

    /**
     * This method processes the opening of a client connection (post-negotiation). Protocol specifies that
     * we send an "init" message packet, passing the provided channel information in the "auth" field. 
     */
    void processOpen()
    {
     try {
       JSONObject init = new JSONObject();
       init.put("type","init");
       init.put("auth",authblock);
       authblock = null;
       send_data(init.toString());
      } catch (JSONException jsoe) {
        Log.v(TAG, "Exception initializing connection ["+jsoe.getMessage()+"]", jsoe);
      }
    }

    /**
     * This method processes an incoming message from the server. Depending on the type supplied in
     * the message, we handle various types of processing.
     */
    void processMessage(String message)
    {
        // the payload can carry upload credentials, so only its size is logged
        Log.v(TAG, "RECEIVED ["+String.valueOf(message).length()+" chars]");
     try {
      JSONObject box = (JSONObject)(new JSONTokener(message).nextValue());
        if(box.has("type")) {
            if("ping".equals(box.get("type"))) {
               try {
                JSONObject msg = new JSONObject();
                msg.put("type","pong");
                send_data(msg.toString());
               } catch (JSONException jsoe) {
                  Log.v(TAG, "Exception sending message ["+jsoe.getMessage()+"]", jsoe);
               }
            } else if("queue".equals(box.get("type")) && box.has("auth") && box.has("date") && box.has("url") && box.has("use"))
            {
            	String authheader = box.getString("auth");
            	String dateheader = box.getString("date");
            	String url = box.getString("url");
            	String key = box.getString("use");
            	
            	ChatMessage msg = mDbHelper.loadMessageUsingRemoteID(key);
            	if(msg != null)
            	{
            		processQueuedMessage(msg, url, authheader, dateheader);
            	}
            } else if("msg".equals(box.get("type")) && box.has("from") && box.has("body"))
            {
                ChatMessage m = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
                m.type = "msg";
                if(box.has("as"))
                	m.subtype = box.getString("as");
                else m.subtype = "text";
                m.body = box.getString("body");
                m.from = box.getString("from");
                m.remoteId = box.getString("rid");
                m.sender = box.getString("sender");
                m.created = null;
                m.user = cysatoUser;
                if(box.has("stamp"))
                {
                    Time t = new Time();
                    if(t.parse3339(box.getString("stamp"))) {
                      m.created = t.toMillis(true);
                    }
                }
                if(m.created == null)
                {
                	m.created = System.currentTimeMillis();
                }
                m.queued = ChatMessage.NOT_QUEUED;
                boolean saved = false;
                boolean wait = false;
                if("text".equals(m.subtype))
                {
                	m.context = "delivered";
                } else if("image".equals(m.subtype))
                {
                	m.context = "pending";
                	if(box.has("url") && box.has("size") && box.has("thumb") && box.has("thumbsize"))
                	{
                		m.setAttribute("url", box.getString("url"));
                		m.setAttribute("size", box.getLong("size"));
                		m.setAttribute("thumb", box.getString("thumb"));
                		m.setAttribute("thumbsize", box.getLong("thumbsize"));
                		if(mDbHelper != null) mDbHelper.saveMessage(m);
                		saved = true;
                		wait = true;
                		downloadThumb(m);
                	}
                } else if("audio".equals(m.subtype))
                {
                	m.context = "pending";
                	if(box.has("url") && box.has("size") && box.has("format") && box.has("duration"))
                	{
                		m.setAttribute("url", box.getString("url"));
                		m.setAttribute("size", box.getLong("size"));
                		m.setAttribute("format", box.getString("format"));
                		String [] dur = box.getString("duration").split(":");
                		StringBuilder val = new StringBuilder(10);
                		for(int i=0;i<dur.length;i++)
                		{
                			if(!"00".equals(dur[i]))
                			{
                				if(val.length() > 0) val.append(":");
                				int j = dur[i].indexOf(".");
                				if(j != -1)
                				{
                					val.append(dur[i].substring(0, j));
                				} else val.append(dur[i]);
                			}
                		}
                		if(val.length() < 3)
                		{
                			val.insert(0, "00:");
                		}
                		m.setAttribute("duration", val.toString());
                	}
                } else if("json".equals(m.subtype))
                {
                	saved = true;
                } else if("binary".equals(m.subtype))
                {
                	saved = true;
                }
                if(!saved&&(mDbHelper != null)) mDbHelper.saveMessage(m);
                
                if(parent != null)
                {
                	if(!wait) parent.onMessageReceived(m);
                } else {
                	pending.add(new Pending(PENDING_TYPE_MESSAGE, new Object[] { m }));
                }
                
                if("json".equals(m.subtype))
                {
                	Log.v("HRC", "==========================================================");
                	Log.v("HRC", String.valueOf(box.get("body")));
                	Log.v("HRC", "==========================================================");
                	outbound.add(new Object[] {QUEUE_JSON_MESSAGE, m, box.get("body") });
                } else if("binary".equals(m.subtype))
                {
                	outbound.add(new Object[] {QUEUE_BINARY_MESSAGE, m, Base64.decode(m.body) });
                } else outbound.add(new Object[] {QUEUE_MESSAGE, m });
            } else if("stat".equals(box.get("type")) && box.has("value")) {
                String value = box.getString("value");
                if("connected".equals(value)) {
                    connected = true;
                    connecting = false;
                    if(box.has("session"))
                      serverSessionId = box.getString("session");
                    if(!peerRequested)
                    {
                    	peerRequested=true;
                    	String peer = parent.getPeer();
                    	if(peer != null)
                    	{
                    	     try {
                    	         JSONObject msg = new JSONObject();
                    	         msg.put("type", "peer");
                    	         msg.put("peer", peer);
                    	         String pp = parent.getPeerPermission();
                    	         if(pp!=null) msg.put("token", pp);
                    	         send_data(msg.toString());
                    	     } catch (JSONException jsoe) {
                    	    	 Log.v(TAG, "Exception sending message ["+jsoe.getMessage()+"]", jsoe);
                       		}
                    	}
                	}
                    sendQueuedMessages();
                    sendPendingMessages();
                    if(parent != null) {
                      parent.onConnect(clientSessionId, serverSessionId);
                    } else {
                      pending.add(new Pending(PENDING_TYPE_CONNECT, new Object[] { clientSessionId, serverSessionId }));
                    }
                } else if("operatoronline".equals(value))
                {
                	operatorOnline = true;
                    if(parent != null) {
                        parent.onOperatorOnline();
                    } else {
                        pending.add(new Pending(PENDING_TYPE_OPERATOR_ONLINE));
                    }
                } else if("operatoroffline".equals(value))
                {
                	operatorOnline = false;
                    if(parent != null) {
                        parent.onOperatorOffline();
                    } else {
                        pending.add(new Pending(PENDING_TYPE_OPERATOR_OFFLINE));
                    }                	
                } else if("boot".equals(value))
                {
                    disabled = true;
                } else if("reload".equals(value))
                {
                    reloading = true;
                    if(handler != null) handler.sendEmptyMessageDelayed(INTERNAL_RELOAD,10000+Integer.valueOf(box.getString("delay")).intValue());
                } else if("done".equals(value))
                {
                    parent.onConnectionCompleted();
                } else if("idle".equals(value))
                {
                    idled = true;
                    checkPendingDuration = INITIAL_CHECK_PENDING_INTERVAL;
                    if(handler != null) handler.sendEmptyMessageDelayed(INTERNAL_CHECK_PENDING_MESSAGES, checkPendingDuration);
                    if(parent != null) {
                    	parent.onConnectionIdle();
                    }
                    cc.close();
                } else if("unavailable".equals(value)) {
                    if(parent != null) {
                        parent.onServiceUnavailable();
                    }
                    cc.close();
                } else if("disabled".equals(value)) {
                    if(parent != null) {
                        parent.onServiceDisabled();
                    }
                    disabled = true;
                    cc.close();
                } else if("visible".equals(value))
                {
                	if(parent != null)
                	{
                		if(box.has("peer")&&box.has("name"))
                		{
                			parent.onPeerOnline(box.getString("peer"), box.getString("name"));
                		}
                	}
                } else if("invisible".equals(value))
                {
                	if(parent != null)
                	{
                		if(box.has("peer")&&box.has("name"))
                		{
                			parent.onPeerOffline(box.getString("peer"), box.getString("name"));
                		}
                	}
                } else if("accepted".equals(value))
                {
                	if(parent != null)
                	{
                		if(box.has("operator"))
                		{
                			parent.onOperatorAccepted(box.getString("operator"));
                		}
                	}
                }
            } else if("url".equals(box.get("type")) && box.has("from") && box.has("body"))
            {
                ChatMessage m = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
                m.type = "msg";
                m.subtype = "url";
                m.body = box.getString("body");
                m.from = box.getString("from");
                m.remoteId = box.getString("rid");
                m.sender = box.getString("sender");
                m.created = null;
                m.user = cysatoUser;
                if(box.has("stamp"))
                {
                    Time t = new Time();
                    if(t.parse3339(box.getString("stamp"))) {
                      m.created = t.toMillis(true);
                    }
                }
                if(m.created == null)
                {
                	m.created = System.currentTimeMillis();
                }
                m.context = "delivered";
                m.queued = ChatMessage.NOT_QUEUED;
                if(parent != null) {
                	if(mDbHelper != null) mDbHelper.saveMessage(m);
                	parent.onMessageReceived(m);
                	forwardURL(m.body);
                } else {
                	pending.add(new Pending(PENDING_TYPE_URL, new Object[] { m, m.body }));
                }
            }
        }
     } catch (Exception e) { 
     }
    }

    /**
     * This method processes the closing of a websocket session. Depending on the source of the closing,
     * we either send a reconnect failed or disconnect event.
     */
    void processClose(int code, String closemsg, boolean remote)
    {
        if(parent != null) {
          if(connected) {
            parent.onDisconnect(code, closemsg, remote);
          } else {
            parent.onReconnectFailed(code, closemsg, remote);
          }
        } else {
          if(connected) {
            pending.add(new Pending(PENDING_TYPE_DISCONNECT, new Object[] { Integer.valueOf(code), closemsg, Boolean.valueOf(remote) }));
          } else {
            pending.add(new Pending(PENDING_TYPE_RECONNECT_FAILED, new Object[] { Integer.valueOf(code), closemsg, Boolean.valueOf(remote) }));
          }
        }
        connected = false;
    }

    /**
     * This method logs exceptions encountered by the websocket subsystem.
     */
    void processError(Exception ex)
    {
        Log.v(TAG, "Exception from websocket ["+ex.getMessage()+"]", ex);
    }

    /**
     * This method causes a flush of all internal queued events to the client.
     */
    void flushPending()
    {
    if((parent != null)&&(pending.size() > 0))
    {
    do {
     Pending p = pending.remove(0);
     Object []blob;
     switch(p.type)
     {
       case PENDING_TYPE_CONNECT:
     	 blob = p.blob;
     	 parent.onConnect((String)blob[0], (String)blob[1]);
     	break;
       case PENDING_TYPE_DISCONNECT:
     	 blob = p.blob;
    	 parent.onDisconnect(((Integer)blob[0]).intValue(), blob[1].toString(), ((Boolean)blob[2]).booleanValue());
     	break;
       case PENDING_TYPE_RECONNECT_FAILED:
     	 blob = p.blob;
    	 parent.onReconnectFailed(((Integer)blob[0]).intValue(), blob[1].toString(), ((Boolean)blob[2]).booleanValue());
     	break;
       case PENDING_TYPE_MESSAGE:
     	 blob = p.blob;
     	 parent.onMessageReceived((ChatMessage)blob[0]);
     	break;
       case PENDING_TYPE_OPERATOR_ONLINE:
    	 parent.onOperatorOnline();
        	break;
       case PENDING_TYPE_OPERATOR_OFFLINE:
    	 parent.onOperatorOffline();
        	break;
       case PENDING_TYPE_URL:
     	 blob = p.blob;
     	 parent.onMessageReceived((ChatMessage)blob[0]);
     	 parent.onUrl(blob[1].toString());
      	break;
       case PENDING_TYPE_AUTH_FAILED:
     	 parent.onAuthFailed((Exception)p.blob[0]);
      	break;
       case PENDING_TYPE_QUEUED:
    	 send_data(p.blob[0].toString());
       break;
     }} while(pending.size() > 0);
    }
    }

    /**
     * This method handles the actual connection logic. We authenticate the chat information, post
     * for an authentication code, and then start the websocket connection process.
     */
    public void run()
    {
    if(connected&&!reloading) {
    	flushPending();
    	return;
    }
    if(disabled)
    {
    	parent.onServiceDisabled();
    	return;
    }
    if(reloading)
    {
    	reloading = false;
    	cc = null;
    }
    connected = false;
    connecting = true;
    try {
        // without a host, wait 5 seconds before giving it another look.
        if(null==parent) {
          try { Thread.sleep(5000); } catch (Exception e) { }
        }

        if(null==parent) return;

    	StringBuilder sb = new StringBuilder(300);
    	sb.append("appid=").append(URLEncoder.encode(parent.getAppId()));
    	sb.append("&deviceid=").append(URLEncoder.encode(deviceId));
    	sb.append("&platform=").append(URLEncoder.encode(parent.getPlatform()));
    	sb.append("&version=").append(URLEncoder.encode(parent.getVersion()));
      
    	JSONObject ud = parent.getUserData();
		if(null==ud) ud = new JSONObject();
		if(customVariables != null) {
			ud.put("com.cysato.custom", customVariables.toString());
		}
		updateUserData(parent.getContext(), ud);
		if(ud != null)
		{
			if(ud.has("com.cysato.deviceid"))
			{
				cysatoUser = ud.getString("com.cysato.deviceid");
			} else cysatoUser = deviceId;
		} else cysatoUser = deviceId;

		sb.append("&userdata=").append(URLEncoder.encode(String.valueOf(ud)));
		
		if(groupId!=null)
		{
			sb.append("&group=").append(URLEncoder.encode(groupId));
		}

    	String res = client.executePost("https://babble.cysato.com/auth/"+VERSION_2, sb.toString());
    	if(null != res)
    	{
    		JSONObject detail = (JSONObject)new JSONTokener(res).nextValue();
    		if(detail.has("auth"))
    		{
    			authblock = detail.getString("auth");
    			if(detail.has("gateway"))
    			{
    		       	try {
    		       		gatewayURI = new URI(detail.getString("gateway"));
    		       	} catch (java.net.URISyntaxException ex) {
    			        Log.v(TAG, "wss://babble.cysato.com/live/2 is not a valid WebSocket URI");
    		        }
    			}
    			settings = new JSONArray();
    			if(detail.has("defaults"))
    			{
    				defaults = detail.getJSONObject("defaults");
    				if(defaults.has("settings"))
    				{
    			        settings = (JSONArray)new JSONTokener(defaults.getString("settings")).nextValue();
    				}
    			} else defaults = new JSONObject();
    			Log.v(TAG, "--------------------------------------------------------------");
    			Log.v(TAG, defaults.toString(2));
    			Log.v(TAG, "--------------------------------------------------------------");
    			parent.onReady();
    			if(cc==null)
    			{
    				cc = new WebSocket(gatewayURI);
                	cc.setEventHandler(wshandler);
                }
    			connect();
       		} else if(detail.has("err"))
        	{
        	  if("disabled".equals(detail.getString("err")))
        	  {
        		  parent.onServiceDisabled();
        		  disabled = true;
        	  }
        	  else if("connectionerror".equals(detail.getString("err")))
        	  {
        		  parent.onConnectionError();
        	  } else {
        		  parent.onServiceUnavailable();
        	  }
        	}
    	} else {
            parent.onAuthFailed(null);
    	}
    } catch (Exception e) { 
    	Log.v(TAG, "Exception opening chat session:"+e.getMessage() +"["+e.getCause()+"]", e);
        if(parent != null) {
            parent.onAuthFailed(e);
        } else {
            pending.add(new Pending(PENDING_TYPE_AUTH_FAILED, new Object[] { e }));
        }
        Throwable t = e.getCause();
        while(t!=null)
        {
        	Log.v(TAG, "Exception opening chat session:"+t.getMessage(), t);
        	if(t.getCause()==null) break;
        	t = t.getCause();
        }
    }
   }

  public static String netstring_encode(String message)
  {
	  int length = message.length();
	  StringBuilder sb = new StringBuilder(length+6);
	  sb.append(String.valueOf(length)).append(':').append(message).append(",");
	  return sb.toString();
  }
  
  public static String netstring_decode(String original)
  {
	  if(original == null) return null;
	  
	  int i = original.indexOf(':'); 
	  if(i==-1) return null;
	  
	  int len = original.length();
	  
	  try {
		  // the prefix gives the payload length between the ':' and the trailing ','
		  if(Integer.parseInt(original.substring(0,i)) != len-i-2) return null;
		  return original.substring(i+1, len-1);
	  } catch (Exception e) {
	  }
	  
	  return null;
  }
  
  /**
   * Is the current operator online
   */
  public boolean isOperatorOnline() 
  {
	  return operatorOnline;
  }
  
  
  /**
   * Is the current connection in a transition state
   */
 public boolean isTransitioning() 
  {
	  return transitioning;
  }
  
  /**
   * Start a service transition (when a service is disconnected and waiting for a new activity
   */
  public void startTransition()
  {
	  transitioning = true;
	  teardownReceiver();
	  parent = null;
	  if(mDbHelper != null) {
		  mDbHelper.close();
		  mDbHelper=null;
	  }
	  handler.removeMessages(INTERNAL_CHECK_PENDING_MESSAGES);
	  handler=null;
  }
  
  private void setupReceiver()
  {
	  context = parent.getContext();
	  IntentFilter filter = new IntentFilter();
	  filter.addAction(CYSATO_ACTION_UPDATE_NAME);
	  filter.addAction(CYSATO_ACTION_UPDATE_EMAIL);
	  filter.addAction(CYSATO_ACTION_UPDATE_CONTEXT);	  	
	  receiver = new UpdateReceiver();
	  // not exported: only broadcasts from within the app arrive
	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		  context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	  else
		  context.registerReceiver(receiver, filter);
  }

  private void teardownReceiver()
  {
	  if(receiver==null) return;
	  context.unregisterReceiver(receiver);
	  context = null;
	  receiver = null;
  }
  
  /**
   * Finish a service transition (when a service is disconnected and waiting for a new activity
   * @param parent the {@link com.cysato.android.CysatoRemoteConnection.Host} instance that's replacing the current one.
   */
  public void endTransition(Host parent)
  {
  	transitioning = false;
  	
  	if(parent==null) throw new NullPointerException("Host can not be null");
  	if(parent.getContext()==null) throw new NullPointerException("Context can not be null");

      this.parent = parent;
      
      setupReceiver();
      
      mDbHelper = new DbAdapter(parent.getContext(), parent.getAppId());
      
      mDbHelper.open();
      
      handler = new TimerHandler(context); 
      if(idled) handler.sendEmptyMessageDelayed(INTERNAL_CHECK_PENDING_MESSAGES, checkPendingDuration);
  }
  
  class Pending {
    Object []blob;
    int type;
   
   Pending(int type)
   {
	 this(type, null);
   }

   Pending(int type, Object []blob)
   {
     this.type = type;
     this.blob = blob;
   }
  }

  static final String KEY_DEVICEID="com.cysato.android.KEY_DEVICEID";

  /**
   * This method is used to load the device ID from the database. 
   */
  void loadDeviceId()
  {
	deviceId = mDbHelper.getProperty(KEY_DEVICEID);
  	if(deviceId == null) {
  		deviceId = UUID.randomUUID().toString();
	  	mDbHelper.saveProperty(KEY_DEVICEID, deviceId);
 	}
  }

  public void shutdown() {
  	teardownReceiver();
	exec.shutdown();
	if(mDbHelper != null) mDbHelper.close();
  }
  
  /**
   * This method returns a cursor with the set of peer-to-peer 
   * {@link com.cysato.android.ChatMessage} objects. It's up to the 
   * calling code to handle closing the cursor and using the data.
   * 
   * @param peer the peer whose conversation is loaded.
   * @return a {@link Cursor} object.
   */
  public Cursor loadPeerMessages(String peer) {
	  return loadPeerMessages(peer, null);
  }
  
  /**
   * This method returns a cursor with the set of peer-to-peer 
   * {@link com.cysato.android.ChatMessage} objects. It's up to the 
   * calling code to handle closing the cursor and using the data.
   * 
   * @param peer the peer whose conversation is loaded.
   * @param order a column name for ordering the returned data.
   * @return a {@link Cursor} object.
   */
  public Cursor loadPeerMessages(String peer, String order) {
	  if(order == null) order = "_created ASC";
	  return mDbHelper.fetchPeerMessages(peer, order);
  }
  
  /**
   * This method returns a cursor with the set of support 
   * {@link com.cysato.android.ChatMessage} objects. It's up to the 
   * calling code to handle closing the cursor and using the data.
   * 
   * @return a {@link Cursor} object.
   */
  public Cursor loadSupportMessages() {
	return loadSupportMessages(null);
  }

  public Cursor loadSupportMessages(String order) {
	  if(order == null) order = "_created ASC";
	  return mDbHelper.fetchSupportMessages(order);
  }
  
  /**
   * This method sends all previously queued messages to the server for delivery. 
   */
  void sendQueuedMessages() {
	if(!mDbHelper.isOpen()) return;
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
   * This method checks for and then sends pending messages.
   */
void sendPendingMessages() {
	if(!mDbHelper.isOpen()) return;
    Cursor pendingMessages = mDbHelper.fetchPendingMessages();
    if (pendingMessages != null) {
      if (pendingMessages.moveToFirst()) {
        do { 
          ChatMessage m = DbAdapter.loadMessage(pendingMessages);
          if(deviceId.equals(m.sender))
          {
          	sendMessage(m);
          }
        } while (pendingMessages.moveToNext()); 
      }
      pendingMessages.close();
    }
    flushPending();
}

  public boolean sendTextMessage(String message) {
      ChatMessage m = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
      m.type = "msg";
      m.subtype = "text";
      m.context = "delivered";
      m.body = message;
      m.from = "Me";
      m.remoteId = "_";
      m.created = System.currentTimeMillis();
      m.queued = ChatMessage.NOT_QUEUED;
      m.user = cysatoUser;
      String r = parent.getPeer();
      if(r!=null) m.to = r;
      return sendMessage(m);
  }
  
  public void deliverTextMessage(String message, String callbackId)
  {
      ChatMessage m = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
      m.type = "msg";
      m.subtype = "text";
      m.context = "delivered";
      m.body = message;
      m.from = "Me";
      m.remoteId = "_";
      m.created = System.currentTimeMillis();
      m.queued = ChatMessage.NOT_QUEUED;
      m.callbackId = callbackId;
      m.user = cysatoUser;
      sendMessage(m);    	
  }

  public boolean sendTextMessage(String to, String message) {
      ChatMessage m = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
      m.type = "msg";
      m.subtype = "text";
      m.context = "delivered";
      m.body = message;
      m.from = "Me";
      m.to = to;
      m.remoteId = "_";
      m.created = System.currentTimeMillis();
      m.queued = ChatMessage.NOT_QUEUED;
      m.user = cysatoUser;
      return sendMessage(m);
  }

  
  /**
   * <p>Initiates a pending message check with the Cysato server. When the check succeeds, the listener is passed the number of pending messages.
   * A listener does not need to be supplied if the code just wants to kick off the refresh.</p>
   * 
   * <p>If the check fails for any reason, we return a lookup failed error to the listener.</p>
   * 
   * @param context the application context.
   * @param mobilekey the associated application's mobile key.
   * @param deviceid the user's current ID. If you don't provide one, the stored one is used or a random one is generated.
   * @param listener the object listening for the result of the refresh call, or null to ignore the result.
   */

  public static void checkPendingMessages(Context context, String mobilekey, String deviceid, CysatoPendingMessageListener listener)
  {
  	// kick off the lookup for the pending message count
  	PendingMessageChecker pmc = new PendingMessageChecker( context, mobilekey, deviceid, listener);
    pmc.start();
  }

  /**
   * <p>Updates the current anonymous user's name. This method will dispatch the results into the currently running application or service.</p>
   *  
   * @param context the application context.
   * @param name the user's name or null.
   */

  public static void updateName(Context context, String name)
  {
	if(name==null) return;
	Intent it = new Intent();
	it.setAction(CYSATO_ACTION_UPDATE_NAME);
	it.setPackage(context.getPackageName());
	it.putExtra(Intent.EXTRA_SUBJECT, name);
  	context.sendBroadcast(it);
  }

  /**
   * <p>Updates the current anonymous user's email. This method will dispatch the results into the currently running application or service.</p>
   *  
   * @param context the application context.
   * @param email the user's email or null.
   */

  public static void updateEmail(Context context, String email)
  {
	if((email==null)||"".equals(email.trim())) return;
	Intent it = new Intent();
	it.setAction(CYSATO_ACTION_UPDATE_EMAIL);
	it.setPackage(context.getPackageName());
	it.putExtra(Intent.EXTRA_SUBJECT, email.trim());
  	context.sendBroadcast(it);
  }

  /**
   * <p>Updates the current anonymous user's application context. This method will dispatch the results into the currently running application or service.</p>
   *  
   * @param context the application context.
   * @param applicationContext the user's app context or null.
   */

  public static void updateContext(Context context, String applicationContext)
  {
	if(applicationContext==null) return;
	Intent it = new Intent();
	it.setAction(CYSATO_ACTION_UPDATE_CONTEXT);
	it.setPackage(context.getPackageName());
	it.putExtra(Intent.EXTRA_SUBJECT, applicationContext);
  	context.sendBroadcast(it);
  }

  static class PendingMessageChecker extends Thread {
	  Context c;
	  CysatoPendingMessageListener listener;
	  String mobilekey;
	  String deviceid;
	  
	  PendingMessageChecker( Context c, String mobilekey, String deviceid, CysatoPendingMessageListener listener)
	  {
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
			  JSONObject detail = checkPendingMessages(mDbHelper, mobilekey, deviceid, false);
	    		if((null!=detail)&&detail.has("count"))
	    		{
	    			success = true;
	    			if(listener != null) {
	    				listener.pendingMessageCount(detail.getInt("count"));
	    			}
	    		}
		  } catch (Exception jsoe)
		  {
			  Log.e(TAG, "Exception checking pending messages ["+jsoe.getMessage()+"]", jsoe);
		  } finally
		  {
			  if(mDbHelper != null) {
				  try {
					  mDbHelper.close();
				  } catch (Exception jsoe1)
				  {
				  }
			  }
		  }
		  
		  if((!success)&&(listener!=null))
		  {
			  listener.pendingMessageLookupFailed();
		  }
		  c = null;
		  listener = null;
	  }
  }
  
  // version that checks pending messages without a connection.
  static JSONObject checkPendingMessages(DbAdapter mDbHelper, String mobilekey, String deviceid, boolean trust) throws IOException, JSONException {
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

 	String deviceId = deviceid;
    if(deviceId == null) {
        deviceId = mDbHelper.getProperty(KEY_DEVICEID);
        if(deviceId == null) {
      	  deviceId = UUID.randomUUID().toString();
      	  mDbHelper.saveProperty(KEY_DEVICEID, deviceId);
        }
    }
    
 	sb.append("&deviceid=").append(URLEncoder.encode(deviceId));
 	try {
	 	String res = client.executePost("https://api.cysato.com/pending/"+VERSION_2, sb.toString());
	 	if(null != res)
	 	{
      	   return (JSONObject)new JSONTokener(res).nextValue();
	 	}
    } catch (SSLException ssle) {
    	
    }
	return null;
  }
  
  /**
	 * This method posts a picture message to the peer associated with this connection. The provided file is
	 * copied an sent to Cysato.
	 * @param image the original image picked through an {@link Intent}.
	 */
	public void queuePictureMessage(Uri image) {
		queuePictureMessage(image, null, null);
	}
	
	/**
	 * This method posts a picture message to the peer associated with this connection. The provided image is
	 * bundled as a MessageChannel message and queued for upload.
	 * 
	 * @param image the original image picked through an {@link Intent}.
	 * @param saved the copied image. This a copy of the captured image.
	 */
	public void queuePictureMessage(Uri image, File saved) {
	  queuePictureMessage(image, saved, null);
	}
	
	void queuePictureMessage(Uri image, File saved, File thumb) {
		  ChatMessage m = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
	      m.context = "pending";
	      m.from = "Me";
	      m.remoteId = UUID.randomUUID().toString();
	      m.created = System.currentTimeMillis();
	      m.queued = ChatMessage.NOT_QUEUED;
	      m.type = "msg";
	      m.subtype = "image";
	      m.body = m.remoteId; // we set this as the random id so remote messages don't overwrite this one.
	      m.user = cysatoUser;
	      m.attributes = new JSONObject();
	      
	      try {
	    	    m.attributes.put("uri", image.toString());
	    	    if(saved == null)
	    	    {
	      	        m.setAttribute("contenturi", image.toString());
	    	        saved = saveImageFile(image);
	    	    } else {
	    	    	m.attributes.put("savetomediastore", "true");
	      	      	// okay, because we're saving the file we need to generate the thumbnail.
	      	        createThumb(saved, m);
	    	    }
	    		m.attributes.put("file", saved.getAbsolutePath());
	    		m.attributes.put("thumbfile", saved.getAbsolutePath()+".thumb");
	      } catch (Exception jsoe) {
	      }
	      String r = parent.getPeer();
	      if(r!=null) m.to = r;
	      sendMessage(m);
	      
	      if(parent != null) parent.onMessageReceived(m);
	}
	
	public void deliverPictureMessage(ChatMessage source, String url, File saved) {
		
		long now = System.currentTimeMillis();
		try {
			source.queued = ChatMessage.QUEUED;
			source.context = "delivered";
			source.type = "queue";
			source.attributes.put("delivered", now);
		} catch (Exception jsoe)
		{
			
		}
		mDbHelper.saveMessage(source);
		
		  ChatMessage m = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
	      m.context = "delivered";
	      m.from = "Me";
	      m.remoteId = "_"; 
	      m.created = now;
	      m.queued = ChatMessage.NOT_QUEUED;
	      m.type = "msg";
	      m.subtype = "image";
	      m.body = url; // we set the body as the URL.
	      m.user = cysatoUser;
	      m.attributes = source.attributes;
	      try {
	    		m.attributes.put("origin", source.remoteId);
	    		if(m.attributes.has("savetomediastore"))
	    		{
	    			Uri u = saveToMediaStore(m, "Sent by "+appname+" using Cysato");
	    			if(u != null)
	    			{
	      	  	      m.setAttribute("contenturi", u.toString());
	    			}
	    		}
	      } catch (Exception jsoe) {
	      }
	      String r = parent.getPeer();
	      if(r!=null) m.to = r;
	      sendMessage(m);
	      
	      if(parent != null) parent.onMessageReceived(m);
	}
	
	/**
	 * Create a new image file to be used for saving a pictue upload to the server.
	 *
	 * @return A new file for saving the picture.
	 */
	public File createImageFile() throws IOException {
		return createImageFile(null);
	}
	
	File createImageFile(Uri uri) throws IOException {
		String name = parent.getContext().getPackageName();
		File rootdir = new File(Environment.getExternalStorageDirectory(), name);
		if(!rootdir.exists())
		{
			rootdir.mkdir();
		} else {
			if(!rootdir.isDirectory())
			{
				rootdir = new File(Environment.getExternalStorageDirectory(), name+".dir");
				rootdir.mkdir();
			}
		}
		File cysatoDir = new File(rootdir,"cysato");
		if(!cysatoDir.exists()) cysatoDir.mkdir();
		File imageDir = new File(cysatoDir,"Cysato Images");
		if(!imageDir.exists()) imageDir.mkdir();
		
		String timeStamp = sdf.format(new Date());
		
		File res = new File(imageDir,timeStamp+".jpg");
		int i = 0;
		while(res.exists())
		{
			i++;
			res = new File(imageDir, timeStamp+"."+i+".jpg");
		}
		return res;
	}
	
	private File saveImageFile(Uri uri) throws FileNotFoundException, IOException
	{
        File f = createImageFile(uri);
        InputStream is = parent.getContext().getContentResolver().openInputStream(uri);
        FileOutputStream fos = new FileOutputStream(f);
        byte []bits = new byte[8192];
        int read;
        while((read = is.read(bits)) > 0)
        {
      	  fos.write(bits, 0, read);
        }
        is.close();
        fos.close();
        createThumb(f, null);
        return f;
	}

	/**
	 * Writes a scaled JPEG thumbnail next to the source file, recording the image format on the message if given.
	 */
	private void createThumb(File source, ChatMessage msg) throws IOException {
        try {
			int inWidth = 0;
			int inHeight = 0;

			InputStream in = new FileInputStream(source);
			
			// decode image size (decode metadata only, not the whole image)
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			in = null;
			
			if(msg != null) {
				if(options.outMimeType != null) msg.setAttribute("format", options.outMimeType);
			}

			// save width and height
			inWidth = options.outWidth;
			inHeight = options.outHeight;

			// decode full image pre-resized
			in = new FileInputStream(source);
			options = new BitmapFactory.Options();
			// calc rought re-size (this is no exact resize)
			options.inSampleSize = Math.max(inWidth / THUMBNAIL_WIDTH,
					inHeight / THUMBNAIL_HEIGHT);

			// decode full image
			Bitmap roughBitmap = BitmapFactory.decodeStream(in, null, options);

			// calc exact destination size
			Matrix m = new Matrix();
			RectF inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
			RectF outRect = new RectF(0, 0, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
			m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
			float[] values = new float[9];
			m.getValues(values);

			// resize bitmap
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(roughBitmap,
					(int) (roughBitmap.getWidth() * values[0]),
					(int) (roughBitmap.getHeight() * values[4]), true);
			FileOutputStream out = new FileOutputStream(new File(source.getAbsolutePath()+".thumb"));
			
			// store
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			Log.e("Image", e.getMessage(), e);
		}
	}

	/**
	 * This method is called when you have a message whose context is pending and whose type
	 * is either "image" or "audio". It uploads the stored file via a PUT call to Cysato
	 * and then delivers the message. 
	 * 
	 * @param source the queued message.
	 * @param url the queue upload.
	 * @param authheader the authentication header
	 * @param dateheader the accompanying date header (necessary for the authentication.
	 */
	public void processQueuedMessage(final ChatMessage source, final String url, final String authheader, final String dateheader)
	{
		try {
	      if(
	      		"pending".equals(source.context)
	      		&&(
	      			"image".equals(source.subtype)||"audio".equals(source.subtype)
	      		)
	      	)
	      {
	        // okay, now we upload the file....
	        final HashMap<String,String> headers = new HashMap<String, String>(5);
	        headers.put("Authorization", authheader);
	        headers.put("Date",dateheader);
            headers.put("Content-Type","application/octet-stream");
            exec.execute(new Runnable() {
				public void run() {
					if(!mDbHelper.isOpen()) return;
					try {
						File saved = null;
		            	if(source.attributes.has("file"))
		            	{
		            		saved = new File(source.attributes.getString("file"));
		            	} else if(source.attributes.has("uri"))
		            	{
		            		saved = saveImageFile(Uri.parse(source.attributes.getString("uri")));
		            	}
		            	if(saved == null) return;
			             CountingInputStream cis = new CountingInputStream(new FileInputStream(saved), saved.length());
			             // we callback first to make sure any user monitors can pick up the stream
			             if(parent!=null)
			             {
			               parent.onUploadStart(source.remoteId, cis);
			             }
		                 if(
		                      client.executePut2(url, headers, cis, saved.length())
		                   )
		                 {
	            		    if ("image".equals(source.subtype))
	            		    	deliverPictureMessage(source, url, saved);
	            		    else if ("audio".equals(source.subtype))
	            		    	deliverAudioMessage(source, url, saved);
		                 }
					} catch (IOException ioe) {
						Log.v("CysatoRemoteConnection", "Exception uploading file ["+ioe.getMessage()+"]", ioe);
					} catch (JSONException ioe) {
						Log.v("CysatoRemoteConnection", "Exception copying file ["+ioe.getMessage()+"]", ioe);
					}
				}
            });
	      }
		} catch (Exception e)
		{
			Log.v("CysatoRemoteConnection", "Exception processing file ["+e.getMessage()+"]", e);
		}
	}
	
	class CountingInputStream extends FilterInputStream implements CysatoTransferMonitor {

		private long byteCount;
		private long total;

		public CountingInputStream(InputStream in, long total) {
			super(in);
			this.byteCount = 0;
			this.total = total;
		}

		public long getTransferredSize() {
			return byteCount;
		}
		
		public long getTotalSize()
		{
			return total;
		}

		@Override
		public int read() throws IOException {
			int tmp = super.read();
			byteCount += (tmp >= 0) ? 1 : 0;
			return tmp;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int tmp = super.read(b, off, len);
			byteCount += (tmp >= 0) ? tmp : 0;
			return tmp;
		}
	}
	
	/**
	 * Get the current deviceID for the local device/user pairing.
	 * @return the deviceID
	 */
	public String getDeviceID()
	{
		return deviceId;
	}

	class downloadFile implements Runnable {
		ChatMessage source;

		downloadFile(ChatMessage source)
		{
			this.source = source;
		}
		
		public void run() {
			if(!mDbHelper.isOpen()) return;
			try {
				// use the message to get the URL, the length, and the destnation.
				File saved = null;
				Long length = null;
				String url = null;
				if(source.attributes.has("file"))
				{
					saved = new File(source.attributes.getString("file"));
				} else {
					saved = createImageFile(null); // no URI
					source.setAttribute("file", saved.getAbsolutePath());
					if(!mDbHelper.isOpen()) return;
					mDbHelper.saveMessage(source);
				}
				if(source.attributes.has("size"))
				{
					length = source.attributes.getLong("size");
				}
				if(source.attributes.has("url"))
				{
					url = source.attributes.getString("url");
				}
				if((url==null)||(saved==null)||(length==null)) return;
				// get the file
				CountingOutputStream cos = new CountingOutputStream(new FileOutputStream(saved), length);
				// we callback first to make sure any user monitors can pick up the stream
				if(parent!=null)
				{
				    parent.onDownloadStart(source.remoteId, cos);
				}
				int code;
				if("image".equals(source.subtype)) code = client.executeGet(url, cos, source.attributes);
				else code = client.executeGet(url, cos);
				if(code == 200)
				{
					source.context = "delivered";
					if(!mDbHelper.isOpen()) return;
					Uri u = saveToMediaStore(source, "Received by "+appname+" using Cysato");
					if(u != null)
					{
	    	  	        source.setAttribute("contenturi", u.toString());
					}
					// now save the message to the database and relay the message
					mDbHelper.saveMessage(source);
					parent.onMessageReceived(source);
				} else if(code == 404)
				{
					source.context = "delivered";
					source.setAttribute("unavailable", "true");
					if(mDbHelper.isOpen())
					{
						mDbHelper.saveMessage(source);
						parent.onMessageReceived(source);
					}
				}
			} catch (IOException ioe) {
				Log.v("CysatoRemoteConnection", "Exception downloading image ["+ioe.getMessage()+"]", ioe);
			} catch (JSONException ioe) {
				Log.v("CysatoRemoteConnection", "Exception downloading image ["+ioe.getMessage()+"]", ioe);
			}
		}
		
	}
	
	/**
	 * This methods retrieves and stores the full file associated with the provided ChatMessage locally.
	 */
	public void downloadFile(Long id)
	{
		ChatMessage source = mDbHelper.loadMessage(id);
		if(source==null) return;
		if("delivered".equals(source.context)) return;
		if(source.attributes.has("unavailable")) return;
		exec.execute(new downloadFile(source));
	}
	
	/**
	 * This methods retrieves and stores the thumbnail associated with the provided ChatMessage locally.
	 */
	public void downloadThumb(Long id)
	{
		ChatMessage source = mDbHelper.loadMessage(id);
		if(source==null) return;
		if(source.attributes.has("thumbavailable")) return;
		if(source.attributes.has("thumbunavailable")) return;
		downloadThumb(source);
	}
	
	class downloadThumb implements Runnable {
		ChatMessage source;

		downloadThumb(ChatMessage source)
		{
			this.source = source;
		}
		
		public void run() {
			if(!mDbHelper.isOpen()) return;
			try {
				// use the message to get the URL, the length, and the destnation.
				File saved = null;
				Long length = null;
				String url = null;
				if(source.attributes.has("thumbfile"))
				{
					saved = new File(source.attributes.getString("thumbfile"));
				} else {
					saved = createImageFile(null); // no URI
					source.setAttribute("thumbfile", saved.getAbsolutePath());
					if(!mDbHelper.isOpen()) return;
					mDbHelper.saveMessage(source);
				}
				if(source.attributes.has("thumbsize"))
				{
					length = source.attributes.getLong("thumbsize");
				}
				if(source.attributes.has("thumb"))
				{
					url = source.attributes.getString("thumb");
				}
				if((url==null)||(saved==null)||(length==null)) return;
				// get the file
				FileOutputStream cos = new FileOutputStream(saved);
				int code = client.executeGet(url, cos);
				if(code == 200)
				{
					source.setAttribute("thumbavailable", String.valueOf(System.currentTimeMillis()));
					if(!mDbHelper.isOpen()) return;
					// now save the message to the database and relay the message
					mDbHelper.saveMessage(source);
					parent.onMessageReceived(source);
				} else if(code == 404)
				{
					source.setAttribute("thumbunavailable", "true");
					if(mDbHelper.isOpen())
					{
						mDbHelper.saveMessage(source);
						parent.onMessageReceived(source);
					}
				}
			} catch (IOException ioe) {
				Log.v("CysatoRemoteConnection", "Exception downloading thumb ["+ioe.getMessage()+"]", ioe);
			} catch (JSONException ioe) {
				Log.v("CysatoRemoteConnection", "Exception downloading thumb ["+ioe.getMessage()+"]", ioe);
			}
		}
		
	}

	void downloadThumb(ChatMessage source)
	{
		exec.execute(new downloadThumb(source));
	}
	
	class CountingOutputStream extends OutputStream implements CysatoTransferMonitor {

		private long count;
		private long total;
		private final OutputStream proxy;

		/**
		 * Creates a new CountingOutputStream
		 * 
		 * @param out
		 *            the OutputStream to write to
		 */
		public CountingOutputStream(OutputStream out, Long total) {
			assert out != null;
			count = 0L;
			this.proxy = out;
			this.total = total;
		}

		/**
		 * Reset out bytes to zero.
		 */
		public void reset() {
			count = 0L;
		}

		/**
		 * @return the number of bytes written so far
		 */
		public long getTransferredSize() {
			if ((count < 0) || (count > Long.MAX_VALUE)) {
				throw new IllegalStateException(
						"out bytes exceeds Long.MAX_VALUE: " + count);
			}
			return count;
		}

		public long getTotalSize()
		{
			return total;
		}
		
		/**
		 * @see java.io.OutputStream#write(int)
		 */
		@Override
		public void write(int b) throws IOException {
			++count;
			proxy.write(b);
		}

		/**
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			count += len;
			proxy.write(b, off, len);
		}

		/**
		 * @see java.io.OutputStream#write(byte[])
		 */
		@Override
		public void write(byte[] b) throws IOException {
			count += b.length;
			proxy.write(b);
		}

		/**
		 * @see java.io.OutputStream#close()
		 */
		@Override
		public void close() throws IOException {
			proxy.close();
		}

		/**
		 * @see java.io.OutputStream#flush()
		 */
		@Override
		public void flush() throws IOException {
			proxy.flush();
		}
	}

    public void setCapturePath(String path)
    {
    	mDbHelper.saveProperty("capturefile", path);
    }

    public String getCapturePath()
    {
    	return mDbHelper.getProperty("capturefile");
    }
    
    public void clearCapturePath()
    {
    	mDbHelper.deleteProperty("capturefile");
    }

    public boolean isFileMessagingEnabled()
    {
    	return canWriteExternal;
    }
    
    // AUDIO ////////////////////////////////////////////////////////////////////////

	/**
	 * This method posts an audio message to the peer associated with this connection. The provided audio is
	 * bundled as a MessageChannel message and queued for upload.
	 * 
	 * @param audio the original audio URI.
	 * @param saved the recorded audio file.
	 */
	public void queueAudioMessage(Uri audio, File saved) {
		  ChatMessage m = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
	      m.context = "pending";
	      m.from = "Me";
	      m.remoteId = UUID.randomUUID().toString();
	      m.created = System.currentTimeMillis();
	      m.queued = ChatMessage.NOT_QUEUED;
	      m.type = "msg";
	      m.subtype = "audio";
	      m.body = m.remoteId; // we set this as the random id so remote messages don't overwrite this one.
	      m.user = cysatoUser;
	      m.attributes = new JSONObject();
	      
	      try {
	    	    m.attributes.put("uri", audio.toString());
	    		m.attributes.put("file", saved.getAbsolutePath());
	      } catch (Exception jsoe) {
	      }
	      String r = parent.getPeer();
	      if(r!=null) m.to = r;
	      sendMessage(m);
	      
	      if(parent != null) parent.onMessageReceived(m);
	}
	
	public void deliverAudioMessage(ChatMessage source, String url, File saved) {
		
		long now = System.currentTimeMillis();
		try {
			source.queued = ChatMessage.QUEUED;
			source.context = "delivered";
			source.type = "queue";
			source.attributes.put("delivered", now);
		} catch (Exception jsoe)
		{
			
		}
		mDbHelper.saveMessage(source);
		
		  ChatMessage m = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
	      m.context = "delivered";
	      m.from = "Me";
	      m.remoteId = "_"; 
	      m.created = now;
	      m.queued = ChatMessage.NOT_QUEUED;
	      m.type = "msg";
	      m.subtype = "audio";
	      m.body = url; // we set the body as the URL.
	      m.user = cysatoUser;
	      m.attributes = source.attributes;
	      try {
	    		m.attributes.put("origin", source.remoteId);
	      } catch (Exception jsoe) {
	      }
	      String r = parent.getPeer();
	      if(r!=null) m.to = r;
	      sendMessage(m);
	      
	      if(parent != null) parent.onMessageReceived(m);
	}
	
	/**
	 * Create a new audio file to be used for saving an audio recording.
	 *
	 * @return A new file for saving the audio.
	 */
	public File createAudioFile() throws IOException {
		return createAudioFile(null);
	}
	
	File createAudioFile(Uri uri) throws IOException {
		String name = parent.getContext().getPackageName();
		File rootdir = new File(Environment.getExternalStorageDirectory(), name);
		if(!rootdir.exists())
		{
			rootdir.mkdir();
		} else {
			if(!rootdir.isDirectory())
			{
				rootdir = new File(Environment.getExternalStorageDirectory(), name+".dir");
				rootdir.mkdir();
			}
		}
		File cysatoDir = new File(rootdir,"cysato");
		if(!cysatoDir.exists()) cysatoDir.mkdir();
		File imageDir = new File(cysatoDir,"Cysato Audio");
		if(!imageDir.exists()) imageDir.mkdir();
		
		String timeStamp = sdf.format(new Date());
		
		File res = new File(imageDir,timeStamp+".3gpp");
		int i = 0;
		while(res.exists())
		{
			i++;
			res = new File(imageDir, timeStamp+"."+i+".3gpp");
		}
		return res;
	}
	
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
            values.put(MediaStore.Images.ImageColumns.DATA, saved.getAbsolutePath()); 	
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
		    
	        public void onOpen() {
	    		startTransmissions();
	
	        	processOpen();
	        }
	 
		    public void onMessage(WebSocketMessage message) {
	        	processMessage(message.getText());
	        }
	 
		    public void onClose() {
		    	if((!idled)&&(!reloading))
		    	{
			    	processClose(0, "unknown", true);
		    	}
		    	idled = false;
		    	connecting = false;
	        	connected = false;
	            available = false;
		    }
 
		    
	        public void onPing(WebSocketMessage message) {
	    		try {
		    		cc.sendPong(message.getMessage());
				}catch(WebSocketException wse) {
			    	Log.v(TAG, "Exception sending pong ["+wse.getMessage()+"]", wse);	
				}
	        }
	    	
	        public void onPong(WebSocketMessage message) {
	        }
	    };
	    
	    private ConcurrentLinkedQueue<Object []> outbound;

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
	    
	    void startTransmissions()
	    {
	    	available = true;
	    	outbound.clear();
	    	new Thread(transmissions).start();
	    }
	    
	    private void send_data(String data)
	    {
    		outbound.add(new String [] { QUEUE_SEND, data });
	    }
	    
	    private void send_data(String data, ChatMessage m)
	    {
    		outbound.add(new Object[] { QUEUE_SEND, data, m });
	    }

	    private Runnable transmissions = new Runnable() {
	    	public void run()
	    	{
	    		transmitting = true;
	    		while(available)
	    		{
	    			Object [] data = outbound.poll();
	    			if(data != null)
	    			{
	    				try {
		    				if(QUEUE_CLOSE==data[0])
		    				{
		    					cc.close();
		    				} else if(QUEUE_WAIT==data[0])
		    				{
		    					try { Thread.sleep(500); } catch (InterruptedException ie) { }
		    				} else if(QUEUE_SEND==data[0])
		    				{
		    			    	cc.send(String.valueOf(data[1]));
		    			    	if((data.length==3)&&ChatMessage.class.isInstance(data[2]))
		    			    	{
		    			    		ChatMessage m = (ChatMessage)data[2];
		    			    		parent.onMessageSent(m);
		    			    		if(m.callbackId != null) {
			    			    		sendDeliveryConfirmation(m.callbackId);
		    			    		}
		    			    	}
		    			    } else if(QUEUE_ADD_DELIVERY_LISTENER == data[0])
		    				{
		    					deliveryListeners.add((DeliveryListener)data[1]);
		    				} else if(QUEUE_REMOVE_DELIVERY_LISTENER == data[0])
		    				{
		    					deliveryListeners.remove((DeliveryListener)data[1]);
		    				} else if(QUEUE_DELIVERY_FAILED == data[0])
		    				{
		    					sendDeliveryFailure(String.valueOf(data[1]));
		    				} else if(QUEUE_ADD_MESSAGE_LISTENER == data[0])
		    				{
		    					messageListeners.add((MessageListener)data[1]);
		    				} else if(QUEUE_REMOVE_MESSAGE_LISTENER == data[0])
		    				{
		    					messageListeners.remove((MessageListener)data[1]);
		    				} else if(QUEUE_MESSAGE == data[0])
		    				{
		    					sendMessageNotification((ChatMessage)data[1]);
		    				} else if(QUEUE_JSON_MESSAGE == data[0])
		    				{
		    					sendMessageNotification((ChatMessage)data[1], data[2]);
		    				} else if(QUEUE_BINARY_MESSAGE == data[0])
		    				{
		    					sendMessageNotification((ChatMessage)data[1], (byte [])data[2]);
		    				}
	    				} catch(WebSocketException wse) {
					    	Log.v(TAG, "Exception sending message ["+wse.getMessage()+"]", wse);	
	    				}
	    			} else try { Thread.sleep(100); } catch (InterruptedException ie) { }
	    		}
	    		outbound.clear();
	    		transmitting = false;
	    	}
	    };
	    
	    private static final int INTERNAL_CHECK_PENDING_MESSAGES = 1;
	    private static final int INTERNAL_RELOAD = 2;
	    
	    public static CysatoURLCallback onURLReceived(Context context, onURLReceivedListener listener)
	    {
	        return new CysatoURLCallback(context.getApplicationContext(), listener);
	    }
	    
	    class TimerHandler extends Handler {

	    	TimerHandler(Context context)
	    	{
	    		super(context.getMainLooper());
	    	}
	    	
	    	public void handleMessage(Message m)
	    	{
	    		switch(m.what)
	    		{
	    		case INTERNAL_CHECK_PENDING_MESSAGES:
	    		    if(disabled||connecting||connected||transitioning||parent==null||context==null) return;
	    		    // next time we check, we check after 60 seconds
	    		    if(checkPendingDuration==INITIAL_CHECK_PENDING_INTERVAL)
	    		    {
	    		    	// first retry
	    		    	checkPendingDuration = INCREMENTAL_CHECK_PENDING_INTERVAL;
	    		    } else {
		    		    // later checks back off by another minute each, up to 30 minutes
	    		    	if(checkPendingDuration < 1800000)
	    		    	{
	    		    		checkPendingDuration += INCREMENTAL_CHECK_PENDING_INTERVAL;
	    		    	}
	    		    }
	    		    handler.sendEmptyMessageDelayed(INTERNAL_CHECK_PENDING_MESSAGES,checkPendingDuration);
	    			// kick off a pending message check
	    			checkForMessages(parent.getAppId());
	    			break;
	    		case INTERNAL_RELOAD:
	    			start();
	    			break;
	    		}
	    	}
	    }
	    
	    void checkForMessages(String mobilekey)
	    {
	    	// okay, now lets check the messages ... this launches another task just to do
	    	// this check ...
	  	    PendingMessageChecker pmc = new PendingMessageChecker( context, mobilekey, deviceId, checkListener);
	        pmc.start();
	    }
	    
	    private TimerHandler handler;

	    private CysatoPendingMessageListener checkListener = new CysatoPendingMessageListener() {
			public void pendingMessageCount(int count) {
				if(count > 0)
				{
				    if(disabled||connecting||connected||transitioning||parent==null) return;
				    // if we're here, fire up the socket to check messages
				    connect();
				}
			}
			public void pendingMessageLookupFailed() {
			}
	    };

	    void forwardURL(final String url)
	    {
	    	if(parent != null)
	    	{
		    	Intent it = new Intent();
		    	it.setPackage(parent.getContext().getPackageName());
		    	it.setAction(CYSATO_ACTION_URL_NOTIFICATION);
		    	it.putExtra(CYSATO_EXTRA_URL, url);
		  		parent.getContext().sendOrderedBroadcast(it, null, new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						if(getResultCode()==Activity.RESULT_OK) return; // someone intercepted
						if(parent!=null) parent.onUrl(url);
					}
				}, null, Activity.RESULT_CANCELED, null, null);
	    	}
	    }
	    
	    public static final String CYSATO_ACTION_URL_NOTIFICATION = "CysatoRemoteConnection.URL_NOTIFICATION";
	    public static final String CYSATO_ACTION_REGISTRATION_RESULT = "CysatoRemoteConnection.USER_REGISTRATION";
	    public static final String CYSATO_EXTRA_URL = "CysatoRemoteConnection.URL";
	    
	    public static final String CYSATO_ACTION_UPDATE_NAME = "CysatoRemoteConnection.UPDATE_NAME";
	    public static final String CYSATO_ACTION_UPDATE_EMAIL = "CysatoRemoteConnection.UPDATE_EMAIL";
	    public static final String CYSATO_ACTION_UPDATE_CONTEXT = "CysatoRemoteConnection.UPDATE_CONTEXT";

		public void clearCustomData(String key)
		{
			if(key == null) return;
			if(customVariables == null) return;
			if(customVariables.has(key)) {
				customVariables.remove(key);
			}
		}
		
	    public void setCustomData(String key, String val)
	    {
	    	if((key==null)||(val==null)) return;
	    	if(customVariables==null) {
	    		customVariables = new JSONObject(); 
	    	}
	    	try {
	    		customVariables.put(key, val);
	    	} catch (JSONException jsoe) {
	    	}
	    }
	    
	    public boolean isQueueingDisabled()
	    {
	    	return disableQueueing;
	    }
	    
	    public void setQueueingDisabled(boolean disabled)
	    {
	    	disableQueueing = disabled;
	    }

	    // delivery callback definitions
	    public static interface DeliveryListener
	    {
	    	public void onMessageDelivered(String callbackId);
	    
	    	public void onMessageDeliveryFailed(String callbackId);
	    }
	    
	    public void addDeliveryListener(DeliveryListener listener)
	    {
	    	if(deliveryListeners.contains(listener)) return;
	    	if(transmitting) outbound.add(new Object[] {QUEUE_ADD_DELIVERY_LISTENER, listener });
	    	else deliveryListeners.add(listener);
	    }
	    
	    public void removeDeliveryListener(DeliveryListener listener)
	    {
	    	if(!deliveryListeners.contains(listener)) return;
	    	if(transmitting) outbound.add(new Object[] {QUEUE_REMOVE_DELIVERY_LISTENER, listener });
	    	else deliveryListeners.remove(listener);
	    }
	    
	    private void sendDeliveryConfirmation(String callbackId)
	    {
	    	if(deliveryListeners.isEmpty()) return;
	    	for(int i=0;i<deliveryListeners.size();i++)
	    	{
	    		deliveryListeners.get(i).onMessageDelivered(callbackId);
	    	}
	    }

	    private void sendDeliveryFailure(String callbackId)
	    {
	    	if(deliveryListeners.isEmpty()) return;
	    	for(int i=0;i<deliveryListeners.size();i++)
	    	{
	    		deliveryListeners.get(i).onMessageDeliveryFailed(callbackId);
	    	}
	    }

	    public JSONObject getDefaults() {
	    	return defaults;
	    }
	    
	    public JSONArray getSettings() {
	    	return settings;
	    }
	    
	    void sendIndicator(String key, String val)
	    {
	      try {
	        JSONObject msg = new JSONObject();
	        msg.put("type","update");
	        msg.put("category", "sessiondata");
	        msg.put("key", key);
	        msg.put("value", val);
	        if(connected) send_data(msg.toString());
	      } catch (JSONException jsoe) {
	        Log.v(TAG, "Exception sending indicator ["+jsoe.getMessage()+"]", jsoe);
	      }
	    }
	    
	    public static interface MessageListener {
	    	public void onTextMessageReceived(ChatMessage m);
	    	public void onJSONMessageReceived(ChatMessage m, Object content);
	    	public void onBinaryMessageReceived(ChatMessage m, byte [] content);
	    }

	    public void addMessageListener(MessageListener listener)
	    {
	    	if(messageListeners.contains(listener)) return;
	    	if(transmitting) outbound.add(new Object[] {QUEUE_ADD_MESSAGE_LISTENER, listener });
	    	else messageListeners.add(listener);
	    }
	    
	    public void removeMessageListener(MessageListener listener)
	    {
	    	if(!messageListeners.contains(listener)) return;
	    	if(transmitting) outbound.add(new Object[] {QUEUE_REMOVE_MESSAGE_LISTENER, listener });
	    	else messageListeners.remove(listener);
	    }

	    private void sendMessageNotification(ChatMessage message)
	    {
	    	if(messageListeners.isEmpty()) return;
	    	for(int i=0;i<messageListeners.size();i++)
	    	{
	    		try {
	    		   messageListeners.get(i).onTextMessageReceived(message);
	    		} catch (Exception e)
	    		{
	    		}
	    	}
	    }

	    private void sendMessageNotification(ChatMessage message, Object content)
	    {
	    	if(messageListeners.isEmpty()) return;
	    	for(int i=0;i<messageListeners.size();i++)
	    	{
	    		try {
	    		   messageListeners.get(i).onJSONMessageReceived(message, content);
	    		} catch (Exception e)
	    		{
	    		}
	    	}
	    }

	    private void sendMessageNotification(ChatMessage message, byte [] content)
	    {
	    	if(messageListeners.isEmpty()) return;
	    	for(int i=0;i<messageListeners.size();i++)
	    	{
	    		try {
	    		   messageListeners.get(i).onBinaryMessageReceived(message, content);
	    		} catch (Exception e)
	    		{
	    		}
	    	}
	    }
	    
	    public static interface onURLReceivedListener
	    {
	    	public boolean onURLReceived(Context context, String url);
	    }

	    private static void updateUserData(Context context, JSONObject userData) throws JSONException
	    {
    		userData.put("com.cysato.locale", context.getResources().getConfiguration().locale.getCountry());
    		userData.put("com.cysato.model", Build.MODEL);
    		userData.put("com.cysato.version", Build.VERSION.SDK_INT);
    		userData.put("com.cysato.version.incremental", String.valueOf(Build.VERSION.INCREMENTAL));
    		userData.put("com.cysato.devicename", Build.DEVICE);
    		userData.put("com.cysato.product", Build.PRODUCT);
    		userData.put("com.cysato.product.platformpackage", context.getPackageName());
    		PackageManager pm = context.getPackageManager();
    		userData.put("com.cysato.product.platformname", pm.getApplicationLabel(context.getApplicationInfo()).toString());
    		try {
    			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
    			userData.put("com.cysato.product.platformversion", String.valueOf(pi.versionCode));
    		} catch (PackageManager.NameNotFoundException e) {
    		}
    		
    		userData.put("com.cysato.deviceinfo", CysatoCore.getDeviceInfo());
    		
    		DisplayMetrics metrics = new DisplayMetrics();
    		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    		wm.getDefaultDisplay().getMetrics(metrics);
    		userData.put("com.cysato.product.screen.width", metrics.widthPixels);
    		userData.put("com.cysato.product.screen.height", metrics.heightPixels);
			userData.put("com.cysato.timezone.offset", String.valueOf(TimeZone.getDefault().getRawOffset()));
			userData.put("com.cysato.timezone.info", TimeZone.getDefault().getID());

	    }
	    
	    public static final void register(final Context context, final String app, final String user, final String token, HashMap<String,String> userinfo)
	    {
	    	final JSONObject userData = new JSONObject();
	    	
	    	try {
	    		updateUserData(context, userData);
	    		
	    		if(userinfo!=null && userinfo.containsKey("customdata"))
	    			userData.put("com.cysato.customdata", userinfo.get("customdata"));
	    		
	    		if(user!=null)
	    		{
	    			userData.put("com.cysato.deviceid", user);
	    		}
	    		
	    		if(token != null)
	    		{
	    			userData.put("com.cysato.token", token);
	    		}
	    		
		    	if(userinfo!=null)
	    		{
		    		if(userinfo.containsKey("com.cysato.android.KEY_NAME"))
		    		{
			    		userData.put("com.cysato.name", userinfo.get("com.cysato.android.KEY_NAME"));
		    		}
		    		if(userinfo.containsKey("com.cysato.android.KEY_EMAIL"))
		    		{
			    		userData.put("com.cysato.email", userinfo.get("com.cysato.android.KEY_EMAIL"));
		    		}
		    		if(userinfo.containsKey("com.cysato.android.KEY_CONTEXT"))
		    		{
			    		userData.put("com.cysato.context", userinfo.get("com.cysato.android.KEY_CONTEXT"));
		    		}
		    		if(userinfo.containsKey("com.cysato.android.KEY_LOCATION"))
		    		{
			    		userData.put("com.cysato.location", userinfo.get("com.cysato.android.KEY_LOCATION"));
		    		}
	    		}
	    	} catch (Exception e)
	    	{
	    		
	    	}
	    	
	    	Runnable r = new Runnable() {
	    		
	    		public void run()
	    		{
		    		Intent it = new Intent();
		    		it.setPackage(context.getPackageName());
		    		it.setAction(CYSATO_ACTION_REGISTRATION_RESULT);
		    		it.putExtra(Intent.EXTRA_SUBJECT, app);
		    		it.putExtra(CYSATO_ACTION_REGISTRATION_RESULT, Boolean.FALSE);
		    		DbAdapter mDbHelper = new DbAdapter(context, app);
		    		try {
		    	        mDbHelper.open();
		    		    String deviceId = mDbHelper.getProperty(KEY_DEVICEID);
		    		    if(deviceId == null) {
		    		      	  deviceId = UUID.randomUUID().toString();
		    		      	  mDbHelper.saveProperty(KEY_DEVICEID, deviceId);
		    		    }
			    		
		    	    	StringBuilder sb = new StringBuilder(300);
		    	    	sb.append("appid=").append(URLEncoder.encode(app));
		    	    	sb.append("&deviceid=").append(URLEncoder.encode(deviceId));
		    	     	sb.append("&platform=").append(URLEncoder.encode("android"));
		    	     	sb.append("&version=").append(URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT)));
	
		    	     	sb.append("&userdata=").append(URLEncoder.encode(userData.toString()));
		    	     
		    	           StringBuilder ua = new StringBuilder(1024);
		    	           ua.append("Android Cysato 1.0; ");
		    	          	ua.append("OS Version: ").append(System.getProperty("os.version")).append("(");
		    	          	ua.append(Build.VERSION.INCREMENTAL).append(");");
		    	          	ua.append("OS API Level: ").append(Build.VERSION.SDK_INT);
		    	          	ua.append(";Device: ").append(Build.DEVICE);
		    	          	ua.append("; Model: ").append(Build.MODEL);
		    	          	ua.append(" (").append(Build.PRODUCT).append(")");
		    	          	URLClient client = new URLClient(ua.toString());
		    		
		    	       	    String res = client.executePost("https://babble.cysato.com/auth/"+VERSION_2, sb.toString());
		    	       	    if(null != res)
		    	       	    {
		    	       		   JSONObject detail = (JSONObject)new JSONTokener(res).nextValue();
		    	       		   if(detail.has("auth"))
		    	       		   {
		    	       			it.putExtra(CYSATO_ACTION_REGISTRATION_RESULT, Boolean.TRUE);
		    	       		   }
		    	       	    } 
		    		} catch (Exception e) {
		    	 			Log.v(TAG, "Exception opening chat session:"+e.getMessage() +"["+e.getCause()+"]", e);
	    	         			it.putExtra(Intent.EXTRA_TEXT, e.getMessage());
		    		} finally
		    		{
			    		mDbHelper.close();	
		    		}
		    		context.sendBroadcast(it);
	    		}
	    	};
	    	
	    	(new Thread(r)).start();
	    }
	    
	    public int flushMessages()
	    {
	    	return mDbHelper.flushUserMessages(cysatoUser);
	    }
	    
	    public int flushAllMessages()
	    {
	    	return mDbHelper.flushAppMessages();
	    }

		private String groupId = null;
	    
	    public void setGroup(String id)
	    {
	    	this.groupId = id;
	    }
	    
	    /**
	     * Flush all support conversations for a provided user.
	     * 
	     * @param context the current application context.
	     * @param appId Cysato application ID.
	     * @param userId the local user ID.
	     */
	    public static int flushSupportMessages(Context context, String appId, String userId)
	    {
	    	DbAdapter mDbHelper = new DbAdapter(context, appId);
	        mDbHelper.open();
	    	int flushed = mDbHelper.flushSupportMessages(userId);
	    	mDbHelper.close();
	    	return flushed;
	    }

	    /**
	     * Flush a specific peer conversation for a given user.
	     * 
	     * @param context the current application context.
	     * @param appId Cysato application ID.
	     * @param userId the local user ID.
	     * @param peerId the peer ID.
	     */
	    public static int flushPeerMessages(Context context, String appId, String userId, String peerId)
	    {
	    	DbAdapter mDbHelper = new DbAdapter(context, appId);
	        mDbHelper.open();
	    	int flushed = mDbHelper.flushPeerMessages(userId, peerId);
	    	mDbHelper.close();
	    	return flushed;
	    }

}
