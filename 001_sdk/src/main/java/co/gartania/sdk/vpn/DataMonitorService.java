/*
 * An Android Service that links a strongSwan VPN connection to a metered data session kept on a
 * server. onCreate gives the application a VpnOperationHelper and binds to VpnStateService, and
 * every VPN state change then passes through process(), which forwards callbacks to the
 * application's listener. The usual path is: startVPN runs startSession, which POSTs the session,
 * stores the returned id and launches CharonVpnService. CONNECTED starts a 10 s timer that
 * measures carrier traffic, refreshes the notification and UI, and PUTs usage every 60 s. DISABLED
 * calls stopSession, which posts the final usage and, after five failures, saves the session in
 * shared preferences so sessionStop can finish it later.
 */
package co.gartania.sdk.vpn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.network.CallBackListener;
import co.gartania.sdk.network.NetworkTask;
import co.gartania.sdk.pojo.Session;
import co.gartania.sdk.pojo.StartSession;
import co.gartania.sdk.pojo.StopResponse;
import co.gartania.sdk.pojo.UpdateSession;
import co.gartania.sdk.utils.ConnectionUtils;
import co.gartania.sdk.utils.GsonUtils;
import co.gartania.sdk.utils.OnVpnDisconect;
import co.gartania.sdk.utils.ServerError;
import co.gartania.sdk.utils.TrafficSnapshot;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;

public class DataMonitorService extends Service{

    private static final String TAG = DataMonitorService.class.getSimpleName();

    /**
     * The session being metered. operate() supplies it, sessionStop() rebuilds it from
     * preferences, and the startSession callback fills in its server id.
     */
    private Session thisSession;

    /**
     * Set only when stateServiceConnection connects, so it is null until then.
     */
    private VpnStateService mService;

    private GartaNiaApplication gartaNiaApplication;

    /**
     * Drives doPeriodicTask. countData replaces it for each session and stopCountData cancels it.
     */
    private Timer timer;

    /**
     * Period in milliseconds between doPeriodicTask runs. Each run that counts usage also adds
     * this amount to sessionUpdateTimeCount.
     */
    private final long uiUpdateTime = 10000;

    /**
     * With 10000 ms ticks, this 60000 ms interval means updateSession runs on every sixth counting
     * tick.
     */
    private final long sessionUpdateTime = 60000;

    /**
     * Baseline carrier byte total captured when counting starts. getTotalDataUsage subtracts it,
     * so values are relative to the session start.
     */
    private double totalDataUsageSinceBoot = 0;
    /**
     * Bytes used since the baseline, as of the last tick. stopSession sends it and may save it to
     * preferences.
     */
    private double totalDataUsage = 0;

    /**
     * Counts consecutive failed server attempts. It is reset to 0 on success or once the fifth
     * failure ends the series.
     */
    private int retryCount = 0;

    private Notification notification;

    /**
     * Default notification sound, played only by the end-of-session notification.
     */
    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    /**
     * The service itself after onCreate, until operate() replaces it with the caller's context.
     * doPeriodicTask and updateSession cast it to Activity.
     */
    public Context _context;

    /**
     * Static, so vpnStateListener is registered only once even if the binding connects again.
     * onDestroy clears it.
     */
    public static boolean isVpnListenerBind = false;

    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isStarted = false;

    private DecimalFormat decimalFormat = new DecimalFormat("#.###"); // up to 3 decimal places

    /**
     * True from the first CONNECTED that has a session until DISABLED ends it. It keeps a repeated
     * CONNECTED from resetting the baseline, and it tells DISABLED whether a session must be
     * stopped.
     */
    private boolean sessionOngoing = false;

    /**
     * The most recent state seen by the listener. It is null until the first change, and getState
     * and updateState read it.
     */
    private VpnStateService.State lastState;

    //Listener
    private OnVpnDisconect onVpnDisconect = new OnVpnDisconect() {
        @Override
        public void onStopVpn() {
            // A session only needs the VPN taken down once the server has assigned it an id.
            // thisSession must already be set when this callback runs.
            if(thisSession.getSessionId() != null) {
                stopVpn();
            }
        }
    };

    final VpnStateService.VpnStateListener vpnStateListener = new VpnStateService.VpnStateListener() {
        public void stateChanged() {

            // The new state is processed before it is stored in lastState.
            process(mService.getState(),false);
            lastState = mService.getState();
        }
    };

    //bind to vpnStateService
    final ServiceConnection stateServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works because VpnStateService is bound in-process and returns its
            // LocalBinder, which gives a direct reference to the service.
            mService = ((VpnStateService.LocalBinder) service).getService();
            // A repeated connection does not add a second listener, because the static flag stays
            // true until onDestroy.
            if (!isVpnListenerBind) {
                mService.registerListener(vpnStateListener);
                isVpnListenerBind = true;
            }
        }
    };


    //Vpn control handed to the application
    final VpnOperationHelper vpnOperationHelper = new VpnOperationHelper() {

        @Override
        public void startVPN() {
            // Only the server session is started here. The VPN itself is launched from the
            // startSession callback once the server returns an id.
            startSession();
        }

        @Override
        public void stopVPN() {
            stopVpn();
        }

        @Override
        public void sessionStop() {
            // Finishes a session that stopSession could not close after five attempts, using the
            // preference keys that stopSession writes in its final fallback.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DataMonitorService.this);
            Boolean sessionNotStoped = prefs.getBoolean("session_notstoped",false);
            String sessionNotStopedID = prefs.getString("session_notstoped_id",null);
            String sessionTotalDataUsage = prefs.getString("session_totaldata_usage",null);

            // The usage string is written in the same block as the true flag, so it is present
            // whenever this branch runs.
            if(sessionNotStoped && sessionNotStopedID != null){
                thisSession = new Session();
                thisSession.setSessionId(sessionNotStopedID);
                totalDataUsage = Double.valueOf(sessionTotalDataUsage);
                stopSession();
            }
        }

        @Override
        public State getState() {
            return lastState;
        }

        @Override
        public void operate(Session session, Context context) {
            // Requires the VpnStateService binding to have connected, because mService is
            // dereferenced. The current state is processed at once, so the caller gets a callback
            // for the new session.
            _context = context;
            thisSession = session;
            if(mService.getState() != null) {
                process(mService.getState(), false);
            }
        }

        @Override
        public void updateState() {
            if(lastState != null) {
                // Replays the last state that was seen so the application can refresh its UI.
                // Nothing is replayed while lastState is still null.
                process(lastState, true);
            }
        }

    };


    /**
     * The listener gets onError and then onDisabled, in that order, before the stop intent goes to
     * the VPN service.
     */
    private void reportVpnError(ServerError error) {
        if(gartaNiaApplication.getOnGartaNiaStateChanged() != null) {
            gartaNiaApplication.getOnGartaNiaStateChanged().onError(error);
        }

        if(gartaNiaApplication.getOnGartaNiaStateChanged() != null) {
            gartaNiaApplication.getOnGartaNiaStateChanged().onDisabled();
        }

        stopVpn();
    }

    /**
     * Process the new state
     */
    private void process(State state, boolean appUpdate) {
        switch (state) {
            case CONNECTING:
                removeEndSessionNotification();
                ErrorState error;
                // Only these five error states count as a failure. Any other error state is
                // treated as a normal connection attempt and reported as onConnecting.
                error = mService.getErrorState();
                if ((error == ErrorState.AUTH_FAILED)
                        || (error == ErrorState.GENERIC_ERROR)
                        || (error == ErrorState.LOOKUP_FAILED)
                        || (error == ErrorState.PEER_AUTH_FAILED)
                        || (error == ErrorState.UNREACHABLE)) {

                    // Every case wraps a fixed message in a JSON object under "message" and
                    // reports it with code -2. reportVpnError then tears the connection down.
                    switch (mService.getErrorState()) {
                        case AUTH_FAILED: {
                            try {
                                JSONObject errorResponse = new JSONObject();
                                errorResponse.put("message", "VPN authentication failed");
                                reportVpnError(new ServerError(-2, errorResponse.toString()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                        case PEER_AUTH_FAILED: {
                            try {
                                JSONObject errorResponse = new JSONObject();
                                errorResponse.put("message", "VPN peer authentication failed");
                                reportVpnError(new ServerError(-2, errorResponse.toString()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                        case LOOKUP_FAILED: {
                            try {
                                JSONObject errorResponse = new JSONObject();
                                errorResponse.put("message", "VPN lookup failed");
                                reportVpnError(new ServerError(-2, errorResponse.toString()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                        case UNREACHABLE: {
                            try {
                                JSONObject errorResponse = new JSONObject();
                                errorResponse.put("message", "VPN unreachable");
                                reportVpnError(new ServerError(-2, errorResponse.toString()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                        case GENERIC_ERROR: {
                            try {
                                JSONObject errorResponse = new JSONObject();
                                errorResponse.put("message", "VPN connection error");
                                reportVpnError(new ServerError(-2, errorResponse.toString()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                } else {
                    if(gartaNiaApplication.getOnGartaNiaStateChanged() != null) {
                        gartaNiaApplication.getOnGartaNiaStateChanged().onConnecting();
                    }
                }
                break;
            case CONNECTED:
                // Counting starts once per session, so a CONNECTED replayed by updateState or
                // operate does not reset the baseline.
                if (thisSession != null && !sessionOngoing) {
                    sessionOngoing = true;
                    countData();
                }

                // onConnected is sent on every CONNECTED, replays included, as long as a session
                // is set.
                if(gartaNiaApplication.getOnGartaNiaStateChanged() != null && thisSession != null) {
                    gartaNiaApplication.getOnGartaNiaStateChanged().onConnected(thisSession);
                }
                break;
            case DISCONNECTING:
                if(gartaNiaApplication.getOnGartaNiaStateChanged() != null) {
                    gartaNiaApplication.getOnGartaNiaStateChanged().onDisconnecting();
                }
                break;
            case DISABLED:
               // A session is ended only if one is set, its id is not "0", and counting is active.
               // getSessionId must be non-null here because equals is called on it. For example, a
               // DISABLED that arrives after the session already ended goes to the else branch,
               // because sessionOngoing is false.
               if (thisSession != null && !thisSession.getSessionId().equals("0") && sessionOngoing) {

                   GartaNiaApplication.clearFromCache("history");
                   // VPN went down during a running session: end the session
                    sessionOngoing = false;
                    removeSessionNotification();
                    stopCountData();
                    stopSession();
                } else {
                    // update state
                    if(gartaNiaApplication.getOnGartaNiaStateChanged() != null) {
                        gartaNiaApplication.getOnGartaNiaStateChanged().onDisabled();
                    }
                }

               // The application's session is cleared on every DISABLED, whichever branch ran.
               gartaNiaApplication.setThisSession(null);
               break;
        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is used by starting it, not by binding to it, so there is no binder to
        // return.
        return null;
    }

    public DataMonitorService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _context = this;
        // totalDataUsageSinceBoot is still 0 here, so this stores the full carrier total.
        // countData takes a fresh baseline when a session connects.
        totalDataUsageSinceBoot = getTotalDataUsage();

        if(gartaNiaApplication == null){
            gartaNiaApplication = (GartaNiaApplication) getApplicationContext();
        }
        // Handing over the helper is how the application drives this service: it calls startVPN,
        // stopVPN, operate, sessionStop and updateState through it.
        gartaNiaApplication.setVpnOperationHelper(vpnOperationHelper);

        isStarted = true;

        // BIND_AUTO_CREATE creates VpnStateService if it is not running. The listener is
        // registered only when onServiceConnected fires.
        bindService(new Intent(this, VpnStateService.class),
                stateServiceConnection, Service.BIND_AUTO_CREATE
        );

        gartaNiaApplication.setOnVpnDisconect(onVpnDisconect);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isStarted = false;
        // Reset so that a later instance of the service registers its listener again.
        isVpnListenerBind = false;
        stopCountData();
        // mService is non-null only after the connection has completed, so unregistering and
        // unbinding are skipped if the bind never connected.
        if(mService != null) {
            mService.unregisterListener(vpnStateListener);
            unbindService(stateServiceConnection);
        }
    }

    /**
     * Launches CharonVpnService with the first stored VPN profile, passing its id, username and
     * password as extras. Nothing is started when no profile is stored.
     */
    public void startVpn(){
        VpnProfile _vpnProfile = null;

        VpnProfileDataSource _dataSource = new VpnProfileDataSource(_context);
        _dataSource.open();
        List<VpnProfile>_vpnProfiles = _dataSource.getAllVpnProfiles();
        _dataSource.close();

        try {
            // Any exception while loading the trusted CA certificates is printed, and startVpn
            // carries on.
            TrustedCertificateManager certman = TrustedCertificateManager.getInstance().load();
            Hashtable<String, X509Certificate> certificates = certman.getCACertificates(
                    TrustedCertificateManager.TrustedCertificateSource.LOCAL);
            for (Map.Entry<String, X509Certificate> cert : certificates.entrySet()) {

            }
        } catch (Exception x) {
            x.printStackTrace();
        }

        if(_vpnProfiles.size() > 0) {
            _vpnProfile = _vpnProfiles.get(0);
            Intent serviceIntent = new Intent(_context, CharonVpnService.class);
            Bundle bundle = new Bundle();
            bundle.putLong("_id", _vpnProfile.getId());
            bundle.putString("username", _vpnProfile.getUsername());
            bundle.putString("password", _vpnProfile.getPassword());
            serviceIntent.putExtras(bundle);
            _context.startService(serviceIntent);
        }
    }

    /**
     * Reached from reportVpnError, onVpnDisconect and the helper's stopVPN.
     */
    public void stopVpn(){
        // starting the VPN service without a profile disconnects it
        Intent serviceIntent = new Intent(_context, CharonVpnService.class);
        _context.startService(serviceIntent);
    }

    private void countData(){
        // The reset is needed because getTotalDataUsage subtracts the current baseline. Without
        // it, a carrier total of 500 MB with an old baseline of 300 MB would give a new baseline
        // of 200 MB instead of 500 MB.
        totalDataUsageSinceBoot = 0;
        totalDataUsageSinceBoot = getTotalDataUsage();

        if(timer != null){
            timer.cancel();
        }
        // A cancelled Timer cannot be scheduled again, so a new one is made. Its first run is
        // immediate and later runs follow every 10 s on the timer's own thread.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                doPeriodicTask();
            }
        }, 0, uiUpdateTime);
    }

    private void stopCountData(){
        // The reference is kept after cancelling. countData cancels it again and replaces it.
        if(timer != null){
            timer.cancel();
        }
    }

    private double getTotalDataUsage(){
        TrafficSnapshot trafficSnapshot = new TrafficSnapshot(_context); //Retrieve mobile usage of the phone
        // Adds carrier received and sent bytes and subtracts the baseline. For example, 80 MB
        // received plus 20 MB sent with a 90 MB baseline gives 10 MB.
        double tx = trafficSnapshot.getDevice().getCarrierRx() + trafficSnapshot.getDevice().getCarrierTx() - totalDataUsageSinceBoot;
        return tx;
    }

    private static double roundToThreeDecimals(double value) {
        // new BigDecimal(double) keeps the exact binary value, then HALF_EVEN rounding to 3 places
        // is applied. For example, 1.2346 becomes 1.235.
        return new BigDecimal(value).setScale(3, RoundingMode.HALF_EVEN).doubleValue();
    }

    /**
     * Milliseconds counted since the last updateSession, increased in steps of uiUpdateTime.
     */
    private long sessionUpdateTimeCount = 0;
    private void doPeriodicTask() {
        // On Wi-Fi the VPN is stopped and the current state is processed on the UI thread, and no
        // usage is counted. This requires _context to be an Activity.
        if(ConnectionUtils.isWifiConnected(_context)) {
            ((Activity)_context).runOnUiThread(new Runnable() {
                public void run() {
                    vpnOperationHelper.stopVPN();
                    vpnOperationHelper.operate(thisSession,_context);
                }
            });
            return;
        }
        totalDataUsage = getTotalDataUsage();
        double maxDataLimitInBytes = thisSession.getMaxDataLimitInBytes();
        // Both sides are in bytes. Reaching the limit takes the same stop path as Wi-Fi.
        if (totalDataUsage >= maxDataLimitInBytes) {
            ((Activity) _context).runOnUiThread(new Runnable() {
                public void run() {
                    vpnOperationHelper.stopVPN();
                    vpnOperationHelper.operate(thisSession,_context);
                }
            });
        }
        //update UI and Session
        else {
            // Converts bytes to MB. For example, 5,242,880 bytes gives 5.0.
            double data = totalDataUsage / (1024 * 1024);
            thisSession.setMbsPurchased(data);
            showNotification(thisSession);
            if(gartaNiaApplication != null && gartaNiaApplication.getOnGartaNiaStateChanged() != null) {
                gartaNiaApplication.getOnGartaNiaStateChanged().updateUI(thisSession);
            }
            sessionUpdateTimeCount += uiUpdateTime;
            // Ticks 1 to 5 add 10000 each, so the counter reaches 60000 on the sixth tick. That
            // tick sends the update and resets the counter.
            if (sessionUpdateTimeCount == sessionUpdateTime) {
                updateSession();
                sessionUpdateTimeCount = 0;
            }

            if(gartaNiaApplication != null) {
                gartaNiaApplication.setThisSession(thisSession);
            }
        }
    }

    public void startSession() {
        final RequestBody body;
        // The form always carries dataLimit in bytes and carries offerID only when the session has
        // one. It is POSTed to data/session.
        if(thisSession.getOfferId() != null) {
            body = new FormEncodingBuilder()
                    .add("dataLimit", thisSession.getMaxDataLimitInBytes() + "")
                    .add("offerID", thisSession.getOfferId())
                    .build();
        }
        else{
            body = new FormEncodingBuilder()
                    .add("dataLimit", thisSession.getMaxDataLimitInBytes() + "")
                    .build();
        }

        final NetworkTask networkTask = new NetworkTask(_context, body, false, NetworkTask.POST);
        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String response, ServerError error) {
                if (response != null && error == null) {
                    retryCount = 0;
                    StartSession startSessionResponse = GsonUtils.getInstance().fromJson(response,
                            StartSession.class);
                    if (startSessionResponse != null) {
                        // The VPN is started only after the server id is stored, so a later
                        // DISABLED can tell that this session has to be stopped.
                        thisSession.setSessionId(startSessionResponse.getId());
                        startVpn();
                    }
                } else {
                    // Retries up to 5 attempts, 2 s apart, on a new thread. The error is reported
                    // on the fifth failure if a state listener is set.
                    // retryCount is shared with stopSession.
                    if (retryCount == 4 && error != null
                            && gartaNiaApplication.getOnGartaNiaStateChanged() != null) {
                        gartaNiaApplication.getOnGartaNiaStateChanged().onError(error);
                    }
                    retryCount++;
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                if (retryCount < 5) {
                                    startSession();
                                } else {
                                    // The reset lets a later call begin a new series of five
                                    // attempts.
                                    retryCount = 0;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });
        networkTask.execute("data/session");
    }

    public void updateSession(){
        // PUTs the session's usage in bytes to data/session/{id}. A failed request is not retried.
        final RequestBody body = new FormEncodingBuilder()
                .add("dataConsumed", thisSession.getMbsPurchasedInBytes() + "")
                .build();
        final NetworkTask networkTask = new NetworkTask(_context, body, false,NetworkTask.PUT);
        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String response, ServerError error) {
                if(response != null && error == null){
                    UpdateSession updateSession = GsonUtils.getInstance().fromJson(response,UpdateSession.class);
                    // The server can end the session by answering isStop true. The VPN is then
                    // stopped on the UI thread, which requires _context to be an Activity.
                    if(updateSession.getIsStop()){
                        ((Activity)_context).runOnUiThread(new Runnable() {
                            public void run() {
                                vpnOperationHelper.stopVPN();
                                vpnOperationHelper.operate(thisSession,_context);
                            }
                        });
                    }
                }
            }
        });
        networkTask.execute("data/session/" + thisSession.getSessionId());
    }

    public void stopSession(){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor ed = prefs.edit();
        // The final usage in bytes comes from totalDataUsage as of the last tick, not from the
        // session object, and isStop tells the server to close the session.
        final RequestBody body = new FormEncodingBuilder()
                .add("dataConsumed", totalDataUsage + "")
                .add("isStop","true")
                .build();
        final NetworkTask networkTask = new NetworkTask(_context,body,false,NetworkTask.PUT);
        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String response, ServerError error) {
                if (response != null && error == null) {
                    retryCount = 0;
                    StopResponse stopResponse = GsonUtils.getInstance().fromJson(response.toString(),StopResponse.class);
                    if(stopResponse != null) {
                        // The id is saved with the flag set to false, so sessionStop will not send
                        // this stop again.
                        ed.putString("session_notstoped_id",thisSession.getSessionId());
                        ed.putBoolean("session_notstoped",false);
                        ed.apply();

                        if(gartaNiaApplication.getOnGartaNiaStateChanged() != null) {
                            gartaNiaApplication.getOnGartaNiaStateChanged().onDisconnected(thisSession,stopResponse);
                        }

                        boolean dataPlan = true;
                        double serviceCharge = 0;
                        double totalDataCost = 0;
                        // When charges are present, the first charge supplies the amount and a
                        // service charge, and the session is no longer treated as a data plan. A
                        // top-level serviceCharge overrides either source. For example, with no
                        // charges, a totalSessionCost of 1.5 and a serviceCharge of 0.25, the cost
                        // is 1.75.
                        if(stopResponse.getCharges() != null && !stopResponse.getCharges().isEmpty()){
                            dataPlan = false;
                            totalDataCost = stopResponse.getCharges().get(0).getAmount();
                            serviceCharge = stopResponse.getCharges().get(0).getServiceCharge();
                        }

                        if(stopResponse.getServiceCharge() != null){
                            serviceCharge = stopResponse.getServiceCharge();
                        }

                        if(dataPlan) {
                            // Rounds to at most 3 decimals.
                            thisSession.setCost(roundToThreeDecimals(stopResponse.getTotalSessionCost()+serviceCharge));
                        }
                        else{
                            thisSession.setCost(roundToThreeDecimals(totalDataCost+serviceCharge));
                        }
                        // Converts the server's byte total to MB. For example, 3,145,728 bytes
                        // gives 3.0.
                        thisSession.setDataCount(roundToThreeDecimals(stopResponse.getTotalDataConsumed()/(1024*1024)));
                        showEndSessionNotification(thisSession);
                    }
                } else {
                    if (retryCount == 4 && error != null
                            && gartaNiaApplication.getOnGartaNiaStateChanged() != null) {
                        gartaNiaApplication.getOnGartaNiaStateChanged().onError(error);
                    }
                    retryCount++;
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                if (retryCount < 5) {
                                    stopSession();
                                } else{
                                    // After the fifth failure the id, a true flag and the usage
                                    // are saved, so sessionStop can send the stop later.
                                    ed.putString("session_notstoped_id",thisSession.getSessionId());
                                    ed.putBoolean("session_notstoped",true);
                                    ed.putString("session_totaldata_usage",String.valueOf(totalDataUsage));
                                    ed.apply();
                                    retryCount = 0;
                                }
                            } catch (InterruptedException e) {
                                  e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });
        networkTask.execute("data/session/" + thisSession.getSessionId());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showNotification(Session session) {

        try {
            notification = GartaNiaApplication.notificationBuilder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Data Usage : " + decimalFormat.format(session.getMbsPurchased())
                            + "MB/" + session.getMaxDataLimit() + "MB,"
                            + " Cost :$" + decimalFormat.format(session.getCost()))
                            .setProgress(100,(int)(session.getMbsPurchased()*100.0/session.getMaxDataLimit()),false)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setOngoing(true)
                            .setContentIntent(((GartaNiaApplication)getApplication()).getPendingIntent())
                            .build();

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(0, notification);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showEndSessionNotification(Session session){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor ed = prefs.edit();
        ed.putString("last_session_id",session.getSessionId());
        ed.apply();

        notification = GartaNiaApplication.notificationBuilder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Session Ended Data Usage : " + session.getDataCount()+"MB, "
                + "Cost :$" + session.getSessionCost())
                .setProgress(100,100,false)
                .setSound(notificationSound)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(((GartaNiaApplication)getApplication()).getPendingIntentHistory())
                .setAutoCancel(true)
                .build();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1,notification);
    }

    public void removeSessionNotification(){
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is the ongoing usage notification posted by showNotification.
        nm.cancel(0);
    }

    public void removeEndSessionNotification(){
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the end-of-session notice. process() removes it on CONNECTING, so an old notice
        // disappears when a new connection starts.
        nm.cancel(1);
    }

}
