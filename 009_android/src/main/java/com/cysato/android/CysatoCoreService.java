/*
 * Runs the background chat client: onStartCommand works out an app id from the start intent or the
 * manifest, adds any caller details to the device facts gathered in onCreate, and starts a
 * CysatoRemoteConnection that reads them back through the host object. Every callback the host
 * receives is reposted to msgHandler, so reactions run one at a time on the handler's thread. The
 * handler keeps at most one 30-second retry chain alive until the connection is back or the
 * service is destroyed. Binding hands out the static instance, and static helpers start one
 * article-cache updater per app id and delete an app's cached files.
 */
package com.cysato.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core service for the Cysato Android client
 * */
public class CysatoCoreService extends Service {

    static final String CHAT_AUTH_BASE_URI = "https://babble.cysato.com/auth/";
    static final String CHAT_SERVICE_BASE_URI = "wss://babble.cysato.com/live/";
    static final String CHAT_PENDING_BASE_URI = "https://api.cysato.com/pending/";
    static final String STATUS_CHECK_FORMAT_URI = "https://api.cysato.com/apps/%s/status";
    static final String HELPDESK_QUERY_URI = "https://api.cysato.com/lightningdesk/search";
    static final String HELPDESK_LOAD_URI = "https://api.cysato.com/lightningdesk/load";
    static final String CRASH_REPORT_BASE_URI = "https://babble.cysato.com/crashreport/";

    /**
     * Points a chat-server URL of the code at the server set in the host app's manifest
     * meta-data "cysato_server", an origin such as "http://127.0.0.1:8091": the URL keeps its
     * path and takes that origin instead of its own scheme and host. Without the setting the URL
     * is returned as is. Read through the running application, because some callers have no
     * Context.
     */
    static String serverURL(String url) {
        try {
            // currentApplication is a static method of a hidden platform class, so it is reached
            // by reflection and invoked with a null receiver; a missing method, a null application
            // or a missing package all land in the catch and leave the URL unchanged.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            Bundle bundle = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (bundle != null && bundle.containsKey("cysato_server")) {
                int path = url.indexOf('/', url.indexOf("://") + 3);
                return bundle.get("cysato_server").toString().trim() + (path == -1 ? "" : url.substring(path));
            }
        } catch (Exception e) {
            // no application or no meta-data: the code's own server
        }
        return url;
    }

    /**
     * Null until a start command finds an app id; a later start replaces it only when it is null
     * or reports not connected.
     */
    private CysatoRemoteConnection connection;

    /**
     * Kept across start commands: when a later intent lacks the extra and the manifest lookup
     * fails, the previous value stays.
     */
    private String appId;
    private JSONObject userData;
    /**
     * Set only when a start intent carries the permission extra, otherwise kept from before.
     */
    private String permission;
    /**
     * This class assigns it only in onCreate's reset; the host passes it to the connection and the
     * peer online and offline cases test it.
     */
    private String peer;
    private String peerPermission;

    /**
     * Zero or ERROR_MISSING_APPID; nothing resets it once set, so it stays set even after a later
     * start succeeds.
     */
    private int errorCode;

    /**
     * True while a MSG_RETRY is queued; the disconnect and failure cases check it so they never
     * start a second, parallel retry chain.
     */
    private boolean retryScheduled;

    /**
     * Set in onCreate and cleared in onDestroy; the binder reads it, so getService returns null
     * once the service is destroyed.
     */
    private static CysatoCoreService instance;

    public static final int ERROR_MISSING_APPID = 1;

    /**
     * Set only by onDestroy; the disconnect and retry cases test it so no reconnect is started
     * after teardown.
     */
    private boolean stopped;

    public static class CysatoChatServiceBinder extends Binder {
        /**
         * Holds no reference of its own and returns the static instance, so a client still holding
         * the binder after onDestroy gets null.
         */
        CysatoCoreService getService(){
            return instance;
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        connection = null;
        permission = null;
        peer = null;
        peerPermission = null;
        errorCode = 0;
        retryScheduled = false;
        stopped = false;
        idled = false;
        // Built once per service object; start extras later add or overwrite keys but none are
        // ever removed, so details from an earlier start remain.
        userData = new JSONObject();
        // The puts run in order inside one try, so an exception stops every put after it and the
        // remaining device facts are left out.
        try {
            userData.put("com.cysato.locale", getResources().getConfiguration().locale.getCountry());
            userData.put("com.cysato.model", Build.MODEL);
            userData.put("com.cysato.version", System.getProperty("os.version"));
            userData.put("com.cysato.version.incremental", String.valueOf(Build.VERSION.INCREMENTAL));
            userData.put("com.cysato.api", Build.VERSION.SDK_INT);
            userData.put("com.cysato.devicename", Build.DEVICE);
            userData.put("com.cysato.product", Build.PRODUCT);
        }
        catch(Exception e) {};
        mBinder = new CysatoChatServiceBinder();
    }

    public int getErrorCode() { return errorCode; }

    private IBinder mBinder;

    public CysatoRemoteConnection getConnection() { return connection; }

    /**
     * -----------------------------------------------------------------------------------------------
     * Code for setting up service, starting connection etc.
     * -----------------------------------------------------------------------------------------------
     * */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers no intent
        if(intent == null) intent = new Intent();
        // A start while connected ignores the whole intent, including a different app id or new
        // user details.
        if(connection == null || !connection.connected()) {
            // An app id in the intent takes precedence over the manifest value.
            if(intent.hasExtra("com.cysato.android.KEY_APPID")) {
                appId = intent.getStringExtra("com.cysato.android.KEY_APPID");
            }
            else {
                // for default identifiers, look in the manifest
                try {
                    PackageManager pm = getPackageManager();
                    ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;
                    // toString lets a numeric meta-data value work too; missing meta-data or a
                    // missing key throws here and is logged, leaving appId at its previous value,
                    // which is null on a first start.
                    appId = bundle.get("cysato_app_id").toString().trim();
                }
                catch (Exception e) {
                    // for whatever reason, we are unable to get the meta-data
                    Log.e("com.cysato.android.CysatoChatService","Exception retrieving application identifier from manifest metadata",e);
                }
            }
            // Without an app id no connection is made and only the error code records why.
            if (appId != null) {
                if(intent.hasExtra("com.cysato.android.KEY_PERMISSION")) {
                    permission = intent.getStringExtra("com.cysato.android.KEY_PERMISSION");
                }
                try {
                    // Each extra present overwrites its key; latitude and longitude are stored as
                    // doubles, their 0.0 defaults never used because hasExtra is checked first. A
                    // JSONException, such as for a NaN coordinate, skips every later put.
                    if(intent.hasExtra("com.cysato.android.KEY_NAME"))
                        userData.put("com.cysato.name", intent.getStringExtra("com.cysato.android.KEY_NAME"));
                    if(intent.hasExtra("com.cysato.android.KEY_CONTEXT"))
                        userData.put("com.cysato.context", intent.getStringExtra("com.cysato.android.KEY_CONTEXT"));
                    if(intent.hasExtra("com.cysato.android.KEY_DEVICEID"))
                        userData.put("com.cysato.deviceid", intent.getStringExtra("com.cysato.android.KEY_DEVICEID"));
                    if(intent.hasExtra("com.cysato.android.KEY_LOCATION"))
                        userData.put("com.cysato.location", intent.getStringExtra("com.cysato.android.KEY_LOCATION"));
                    if(intent.hasExtra("com.cysato.android.KEY_EMAIL"))
                        userData.put("com.cysato.email", intent.getStringExtra("com.cysato.android.KEY_EMAIL"));
                    if(intent.hasExtra("com.cysato.android.KEY_LATITUDE"))
                        userData.put("com.cysato.latitude", intent.getDoubleExtra("com.cysato.android.KEY_LATITUDE", 0.0D));
                    if(intent.hasExtra("com.cysato.android.KEY_LONGITUDE"))
                        userData.put("com.cysato.longitude", intent.getDoubleExtra("com.cysato.android.KEY_LONGITUDE", 0.0D));
                    if(intent.hasExtra("com.cysato.android.KEY_PUSH_TOKEN"))
                        userData.put("com.cysato.token", intent.getStringExtra("com.cysato.android.KEY_PUSH_TOKEN"));
                }
                catch(JSONException jso) {}
                // get the connection rolling
                connection = new CysatoRemoteConnection(host);
                connection.start();
            }
            else
                errorCode = ERROR_MISSING_APPID;
        }
        // Asks Android to recreate the service after it is killed; that restart takes its app id
        // from the manifest and has only onCreate's device facts as user data.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopped = true;
        // Drops every queued message, so callbacks posted before teardown are never handled.
        msgHandler.removeCallbacksAndMessages(null);
        if(connection != null) {
            connection.shutdown();
        }
        connection = null;
        mBinder = null;
        instance = null;
    }

    /**
     * Model for the host which instantiates us
     * */
    private CysatoRemoteConnection.Host host = new CysatoRemoteConnection.Host() {
        @Override
        public Context getContext() {
            return CysatoCoreService.this;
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
        public String getVersion() { return String.valueOf(Build.VERSION.SDK_INT); }

        // Returns the live object, not a copy, so the connection sees any keys a later start
        // command adds.
        @Override
        public JSONObject getUserData() {
            return userData;
        }

        @Override
        public String getPermission() {
            return permission;
        }

        @Override
        public String getPeer() {
            return peer;
        }

        @Override
        public String getPeerPermission() {
            return peerPermission;
        }

        @Override
        public void onOperatorAccepted(String operator) {
            // Like the other event callbacks, this does no work itself: it posts a message with a
            // 1 ms delay so the handling runs on msgHandler's thread, in posting order, with any
            // payload in obj.
            Message m = Message.obtain();
            m.what = MSG_OPERATOR_ACCEPTED;
            m.obj = operator;
            msgHandler.sendMessageDelayed(m,1);
        }

        @Override
        public void onNewMessages() {
            msgHandler.sendEmptyMessageDelayed(MSG_NEW_MESSAGES,1);
        }

        @Override
        public void onConnectionCompleted() {
            msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_COMPLETED,1);
        }

        @Override
        public void onDisconnect(int code, String reason, boolean remote) {
            msgHandler.sendEmptyMessageDelayed(MSG_DISCONNECT,1);
        }

        @Override
        public void onReconnectFailed(int code, String reason, boolean remote) {
            msgHandler.sendEmptyMessageDelayed(MSG_RECONNECT_FAILED,1);
        }

        @Override
        public void onReady() {

        }

        @Override
        public void onConnect(String clientSessionId, String serverSessionId) {
            // Both session ids travel together as a two-element String array, client first.
            Message m = Message.obtain();
            m.what = MSG_CONNECT;
            m.obj = new String[]{clientSessionId,serverSessionId};
            msgHandler.sendMessageDelayed(m,1);
        }

        @Override
        public void onMessageSent(ChatMessage m) {

        }

        @Override
        public void onMessageReceived(ChatMessage m) {
            Message msg = Message.obtain();
            msg.what = MSG_RECEIVED;
            msg.obj = m;
            msgHandler.sendMessageDelayed(msg,1);
        }

        @Override
        public void authError(String message) {
            Message msg = Message.obtain();
            msg.what = MSG_AUTH_ERROR;
            msg.obj = message;
            msgHandler.sendMessageDelayed(msg,1);
        }

        @Override
        public void onConnectionError() {
            msgHandler.sendEmptyMessageDelayed(MSG_USER_CONNECTION_ERROR,1);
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
            msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_IDLE,1);
        }

        @Override
        public void onUrl(String url) {
            Message m = Message.obtain();
            m.what = MSG_ANNOUNCE_URL;
            m.obj = url;
            msgHandler.sendMessageDelayed(m,1);
        }

        @Override
        public void onAuthFailed(Exception e) {
            // An auth failure with an exception is reported as a failed reconnect carrying it;
            // without one it becomes MSG_AUTH_FAILED. The handler schedules the same 30-second
            // retry for both.
            if(e != null) {
                Message m = Message.obtain();
                m.what = MSG_RECONNECT_FAILED;
                m.obj = e;
                msgHandler.sendMessageDelayed(m,1);
            } else
                msgHandler.sendEmptyMessageDelayed(MSG_AUTH_FAILED,1);
        }

        @Override
        public void onServiceUnavailable() {
            msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_UNAVAILABLE,1);
        }

        @Override
        public void onServiceDisabled() {
            msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_DISABLED,1);
        }

        @Override
        public void onPeerOnline(String peer, String name) {
            // Peer id and name travel as a two-element String array in that order.
            Message m = Message.obtain();
            m.what = MSG_USER_ONLINE;
            m.obj = new String[]{peer,name};
            msgHandler.sendMessageDelayed(m,1);
        }

        @Override
        public void onPeerOffline(String peer, String name) {
            Message m = Message.obtain();
            m.what = MSG_USER_OFFLINE;
            m.obj = new String[]{peer,name};
            msgHandler.sendMessageDelayed(m,1);
        }

        @Override
        public void onUploadStart(String messageId, CysatoRemoteConnection.CysatoTransferMonitor transfer) {
            // Message id and transfer monitor travel as a two-element Object array.
            Message m = Message.obtain();
            m.what = MSG_UPLOAD_START;
            m.obj = new Object[]{messageId,transfer};
            msgHandler.sendMessageDelayed(m,1);
        }

        @Override
        public void onDownloadStart(String messageId, CysatoRemoteConnection.CysatoTransferMonitor transfer) {
            Message m = Message.obtain();
            m.what = MSG_DOWNLOAD_START;
            m.obj = new Object[]{messageId,transfer};
            msgHandler.sendMessageDelayed(m,1);
        }
    };

    /**
     * Set true once the connection reports idle; only onCreate sets it back to false.
     */
    private boolean idled;

    /**
     * Private codes for msgHandler's switch; each value is distinct, from 1 to 22.
     */
    private static final int MSG_CONNECT = 1;
    private static final int MSG_DISCONNECT = 2;
    private static final int MSG_RETRY = 3;
    private static final int MSG_NEW_MESSAGES = 4;
    private static final int MSG_OPERATOR_ONLINE = 5;
    private static final int MSG_OPERATOR_OFFLINE = 6;
    private static final int MSG_ANNOUNCE_URL = 7;
    private static final int MSG_AUTH_ERROR = 8;
    private static final int MSG_RECONNECT_FAILED = 9;
    private static final int MSG_SERVICE_UNAVAILABLE = 10;
    private static final int MSG_SERVICE_DISABLED = 11;
    private static final int MSG_USER_CONNECTION_ERROR = 12;
    private static final int MSG_USER_ONLINE = 13;
    private static final int MSG_USER_OFFLINE = 14;
    private static final int MSG_CONNECTION_IDLE = 15;
    private static final int MSG_UPLOAD_START = 16;
    private static final int MSG_DOWNLOAD_START = 17;
    private static final int MSG_CHECK_TRANSFERS = 18;
    private static final int MSG_CONNECTION_COMPLETED = 19;
    private static final int MSG_AUTH_FAILED = 20;
    private static final int MSG_RECEIVED = 21;
    private static final int MSG_OPERATOR_ACCEPTED = 22;

    /**
     * The no-argument constructor binds to the looper of the thread creating the service, which
     * Android does on the main thread, so every case below runs there in queue order.
     */
    private Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_CONNECT:
                    // A successful connect cancels any queued retry and ends the chain.
                    removeMessages(MSG_RETRY);
                    retryScheduled = false;
                    break;
                case MSG_DISCONNECT:
                    // A disconnect at 0 s queues a retry for 30 s; if the link is still down then,
                    // the retry restarts it and queues another for 60 s, and so on until connected
                    // or stopped.
                    if (stopped == false && !retryScheduled) {
                        // delay this
                        sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    }
                    break;
                case MSG_RECONNECT_FAILED:
                    // Unlike a disconnect, failed reconnects and auth failures reschedule even
                    // when stopped is set, though the retry case checks it again. A retry already
                    // scheduled (which schedules the next itself) is not doubled.
                    if (retryScheduled) break;
                    sendEmptyMessageDelayed(MSG_RETRY, 30000);
                    retryScheduled = true;
                    break;
                case MSG_AUTH_FAILED:
                    if (retryScheduled) break;
                    sendEmptyMessageDelayed(MSG_RETRY, 30000);
                    retryScheduled = true;
                    break;
                case MSG_RETRY:
                    // connection must not be null here; onDestroy removes pending retries before
                    // it clears it.
                    if(connection.connected() == false && stopped == false) {
                        connection.start();
                        sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    }
                    else
                        retryScheduled = false;
                    break;
                case MSG_CONNECTION_IDLE:
                    idled = true;
                    break;
                case MSG_USER_ONLINE:
                    if(peer != null) {
                        String[] bits = (String[])msg.obj;
                    }
                    break;
                case MSG_USER_OFFLINE:
                    if(peer != null) {
                        String[] bits = (String[])msg.obj;
                    }
                    break;
            }
        }
    };

    /**
     * Settings per app id, shared with that app's updater thread. Entries are never removed, so
     * each app id gets one updater for the life of the process.
     */
    private static Hashtable<String,HashMap<String,Object>> cacheSettings = new Hashtable<String,HashMap<String,Object>>(5);

    public static void setupArticleCache(Context c, String appID, boolean wifiOnly) {
        setupArticleCache(c,appID,wifiOnly,"ids:all");
    }

    public static void setupArticleCache(Context c, String appID, boolean wifiOnly, String query) {
        // A second setup for the same app id, even with different wifi or query settings, is
        // ignored.
        if(cacheSettings.containsKey(appID)) return;
        HashMap<String,Object> hm = new HashMap<String, Object>(6);
        // network holds true when updates are limited to wifi; a null query falls back to
        // "ids:all"; series is a fresh random id for each setup.
        hm.put("network",wifiOnly?Boolean.TRUE:Boolean.FALSE);
        hm.put("query",query==null?"ids:all":query);
        hm.put("series", UUID.randomUUID().toString());
        cacheSettings.put(appID,hm);
        (new Thread(new ArticleCacheUpdater(c,appID,hm))).start();
    }

    /**
     * Deletes only this app's folder under cacheDir/Cysato; the cacheSettings entry is kept, so
     * setupArticleCache will not start another updater for it.
     */
    public static void flushArticleCache(Context c,String appID) {
        File f = new File(c.getCacheDir(),"Cysato");
        if(!f.exists()) return;
        File appCacheFolder = new File(f,appID);
        if(!appCacheFolder.exists()) return;
        removeFolder(appCacheFolder);
    }

    /**
     * Recursive and depth first: File.delete removes a directory only when it is empty, so the
     * children are deleted before the folder itself at the end; failed deletes are not reported.
     */
    private static void removeFolder(File f) {
        if(f == null || !f.exists()) return;
        if(f.isDirectory()) {
            File[] files = f.listFiles();
            for(int i=0;i<files.length;i++) {
                if(files[i].isDirectory())
                    removeFolder(files[i]);
                else
                    files[i].delete();
            }
        }
        f.delete();
    }
}
