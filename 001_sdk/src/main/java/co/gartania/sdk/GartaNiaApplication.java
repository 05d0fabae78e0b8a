package co.gartania.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;

import co.gartania.sdk.pojo.Offer;
import co.gartania.sdk.pojo.Session;
import co.gartania.sdk.ui.GartaNia;
import co.gartania.sdk.ui.components.HistoryStartAgainListener;
import co.gartania.sdk.ui.components.NoSwipeViewPager;
import co.gartania.sdk.ui.components.PlanBuyListener;
import co.gartania.sdk.utils.OnBillRated;
import co.gartania.sdk.utils.OnGartaNiaNotificationRecieved;
import co.gartania.sdk.utils.OnNetworkStateChange;
import co.gartania.sdk.utils.OnSubmitRating;
import co.gartania.sdk.utils.OnVpnDisconect;
import co.gartania.sdk.vpn.OnGartaNiaStateChanged;
import co.gartania.sdk.vpn.VpnOperationHelper;

import com.parse.Parse;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

/**
 * The SDK's hub: the host's Application must be this class or a subclass. It holds the host's
 * credentials, the server settings, the HTTP client and the socket, the fragment manager all
 * screens navigate with, and the listeners through which screens and services talk.
 * <p>
 * The server is set in the host's manifest with {@code <meta-data>} inside {@code <application>}:
 * {@value #META_SERVER} (an origin such as {@code http://127.0.0.1:8089}; the API is then
 * {@code <origin>/api/} and the certificate {@code <origin>/download/android}) and
 * {@value #META_SOCKET} (the socket.io URL, by default the API origin).
 */
public class GartaNiaApplication extends Application {

    private static final String TAG = GartaNiaApplication.class.getSimpleName();

    public static final String META_SERVER = "co.gartania.sdk.server";
    public static final String META_SOCKET = "co.gartania.sdk.socket";

    /**
     * The fallback host when the manifest sets no META_SERVER. The certificate default is on
     * another host than the API default, so it is kept separately and not built from the origin.
     */
    private static final String DEFAULT_ORIGIN = "https://staging-api.example";
    private static final String DEFAULT_CERTIFICATE_URL = "https://app-server.example/download/android";

    /**
     * Extras of {@link #getPendingIntentHistory()}: the host opens on the History tab
     * ({@code tabIndex} 0, the argument name of GartaNia.getInstance) and History shows the last
     * bill.
     */
    public static final String EXTRA_HISTORY = "co.gartania.sdk.history";
    public static final String EXTRA_TAB_INDEX = "tabIndex";

    /**
     * 1024 * 1024 = 1,048,576 bytes (1 MiB) of HTTP responses, stored under the app's cache
     * directory.
     */
    private static final long HTTP_CACHE_SIZE = 1024 * 1024;

    /**
     * The host's credentials; the host sets them before showing the SDK.
     */
    public static GartaNia mGartaNia;

    /**
     * One shared client, so the cache set in onCreate is the one clearFromCache reads.
     */
    public static OkHttpClient client = new OkHttpClient();

    public static boolean isSDK;

    /**
     * Set when the host was opened from the end-of-session notification; History shows the last
     * bill and clears it.
     */
    public static boolean historyFlag;

    /** The channel of the SDK's notifications (session and server notices), needed from API 26. */
    static final String NOTIFICATION_CHANNEL = "gartania";

    /**
     * These hold the default host until readSettings runs in onCreate; anything read earlier sees
     * the default.
     */
    public static String apiUrl = DEFAULT_ORIGIN + "/api/";
    public static String certificateUrl = DEFAULT_CERTIFICATE_URL;
    public static String socketUrl = DEFAULT_ORIGIN;

    /**
     * Kept without a trailing slash, so appending "/api/" or "/parse/" gives a single slash.
     */
    private static String origin = DEFAULT_ORIGIN;

    public boolean homeVisible;
    public boolean statusProgOn;

    /**
     * A concurrent map, so threads can read and write it without outside locking; it rejects null
     * keys and null values.
     */
    private final Map<String, String> authHeaders = new ConcurrentHashMap<String, String>();
    private FragmentManager childFragmentManager;
    private final List<OnNetworkStateChange> onNetworkStateChange = new ArrayList<OnNetworkStateChange>();
    private OnVpnDisconect onVpnDisconect;
    private OnGartaNiaStateChanged onGartaNiaStateChanged;
    private VpnOperationHelper vpnOperationHelper;
    private Session thisSession;
    private OnGartaNiaNotificationRecieved onGartaNiaNotificationRecieved;
    private HistoryStartAgainListener historyStartAgain;
    private NoSwipeViewPager uiPager;
    private final ArrayList<PlanBuyListener> planBuyListener = new ArrayList<PlanBuyListener>();
    private Offer selectedOffer;
    private OnBillRated onBillRated;
    private OnSubmitRating onSubmitRating;
    private Socket socket;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before initializeParse, which builds the Parse server URL from origin, and
        // before any socket is made from socketUrl.
        readSettings();
        // Until this line runs there is no cache, and clearFromCache does nothing.
        client.setCache(new Cache(new File(getCacheDir(), "http"), HTTP_CACHE_SIZE));
        LocalCertificateKeyStoreProvider.register(this);
        initializeParse();
        // Registered at startup so the first activity opened from the history notification is
        // already watched.
        registerActivityLifecycleCallbacks(historyIntentWatcher);
        // Channels exist only from API 26. notificationBuilder posts to this id, so the channel
        // must exist before any notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** A notification builder on the SDK's channel, without which API 26 and later show nothing. */
    public static Notification.Builder notificationBuilder(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, NOTIFICATION_CHANNEL) : new Notification.Builder(context);
    }

    /**
     * Reads the server settings from the manifest; a setting that is absent keeps the default host.
     */
    private void readSettings() {
        Bundle metaData = null;
        // If the package info can't be read, metaData stays null and every setting falls back to
        // the defaults.
        try {
            metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String server = metaData != null ? metaData.getString(META_SERVER) : null;
        String socketSetting = metaData != null ? metaData.getString(META_SOCKET) : null;
        if (server != null) {
            origin = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
            certificateUrl = origin + "/download/android";
        } else {
            origin = DEFAULT_ORIGIN;
            certificateUrl = DEFAULT_CERTIFICATE_URL;
        }
        apiUrl = origin + "/api/";
        // Without its own setting, the socket goes to the configured API origin, not to the
        // default host.
        socketUrl = socketSetting != null ? socketSetting : origin;
    }

    /**
     * Parse keeps the installation that NetworkTask tags with the device id. It talks to the API
     * server's origin and saves in the background, so it does not fail when offline; it can be
     * initialised only once per process, so a second attempt is logged and ignored. The server
     * needs no client key, but the client sends it as a header, which may not be null.
     */
    private void initializeParse() {
        try {
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId(getPackageName())
                    .clientKey("")
                    .server(origin + "/parse/")
                    .build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the extra of the history notification into {@link #historyFlag} when the host's activity
     * is opened by it.
     */
    private final ActivityLifecycleCallbacks historyIntentWatcher = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            takeHistoryExtra(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Also checked on resume, since an activity that is already running when the
            // notification is opened is not created again.
            takeHistoryExtra(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private static void takeHistoryExtra(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null && intent.getBooleanExtra(EXTRA_HISTORY, false)) {
            // Removed so a later resume of the same activity does not raise the flag again.
            intent.removeExtra(EXTRA_HISTORY);
            historyFlag = true;
        }
    }

    /**
     * Drops the cached responses of the API path that ends with key, e.g. "me/status" or "history",
     * from the HTTP client's cache.
     */
    public static void clearFromCache(String key) {
        Cache cache = client.getCache();
        // Before onCreate sets the cache there is nothing to drop.
        if (cache == null) {
            return;
        }
        try {
            Iterator<String> urls = cache.urls();
            while (urls.hasNext()) {
                // Matches only a whole last path segment. Key "history" drops ".../api/history"
                // but not ".../api/mehistory" or ".../api/history?page=2".
                if (urls.next().endsWith("/" + key)) {
                    // Removing through the cache's URL iterator evicts that entry.
                    urls.remove();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The headers sent with every API request; NetworkTask adds the authorization to it.
     */
    public Map<String, String> getAuthHeaders() {
        // Returns the live map, not a copy.
        return authHeaders;
    }

    public FragmentManager getChildFragmentManager() {
        return childFragmentManager;
    }

    public void setChildFragmentManager(FragmentManager childFragmentManager) {
        this.childFragmentManager = childFragmentManager;
    }

    public List<OnNetworkStateChange> getOnNetworkStateChange() {
        return onNetworkStateChange;
    }

    /**
     * Adds a listener for connectivity changes.
     */
    public void setOnNetworkStateChange(OnNetworkStateChange onNetworkStateChange) {
        // Each listener is kept once, compared by equals. Nothing here ever removes one.
        if (!this.onNetworkStateChange.contains(onNetworkStateChange)) {
            this.onNetworkStateChange.add(onNetworkStateChange);
        }
    }

    public OnVpnDisconect getOnVpnDisconect() {
        return onVpnDisconect;
    }

    public void setOnVpnDisconect(OnVpnDisconect onVpnDisconect) {
        this.onVpnDisconect = onVpnDisconect;
    }

    public OnGartaNiaStateChanged getOnGartaNiaStateChanged() {
        return onGartaNiaStateChanged;
    }

    public void setOnGartaNiaStateChanged(OnGartaNiaStateChanged onGartaNiaStateChanged) {
        this.onGartaNiaStateChanged = onGartaNiaStateChanged;
    }

    public VpnOperationHelper getVpnOperationHelper() {
        return vpnOperationHelper;
    }

    public void setVpnOperationHelper(VpnOperationHelper vpnOperationHelper) {
        this.vpnOperationHelper = vpnOperationHelper;
    }

    /**
     * The running session, or null.
     */
    public void setThisSession(Session thisSession) {
        this.thisSession = thisSession;
    }

    public OnGartaNiaNotificationRecieved getOnGartaNiaNotificationRecieved() {
        return onGartaNiaNotificationRecieved;
    }

    public void setOnGartaNiaNotificationRecieved(OnGartaNiaNotificationRecieved onGartaNiaNotificationRecieved) {
        this.onGartaNiaNotificationRecieved = onGartaNiaNotificationRecieved;
    }

    public HistoryStartAgainListener getHistoryStartAgin() {
        return historyStartAgain;
    }

    public void setHistoryStartAgain(HistoryStartAgainListener historyStartAgain) {
        this.historyStartAgain = historyStartAgain;
    }

    public NoSwipeViewPager getUIPager() {
        return uiPager;
    }

    public void setUIPager(NoSwipeViewPager uiPager) {
        this.uiPager = uiPager;
    }

    /**
     * The host's listeners for bought and expired data plans; the host adds to this list.
     */
    public ArrayList<PlanBuyListener> getPlanBuyListener() {
        // Returns the live list, not a copy.
        return planBuyListener;
    }

    public Offer getSelectedOffer() {
        return selectedOffer;
    }

    public void setSelectedOffer(Offer selectedOffer) {
        this.selectedOffer = selectedOffer;
    }

    public OnBillRated getOnBillRated() {
        return onBillRated;
    }

    public void setOnBillRated(OnBillRated onBillRated) {
        this.onBillRated = onBillRated;
    }

    public OnSubmitRating getOnSubmitRating() {
        return onSubmitRating;
    }

    public void setOnSubmitRating(OnSubmitRating onSubmitRating) {
        this.onSubmitRating = onSubmitRating;
    }

    /**
     * The socket.io connection to {@link #socketUrl}, made on first use and not yet connected.
     */
    public synchronized Socket getSocket() {
        // Made lazily, and synchronized so two threads can't each create a socket.
        if (socket == null) {
            try {
                socket = IO.socket(socketUrl);
            } catch (URISyntaxException e) {
                // A malformed socket URL fails at first use instead of returning null.
                throw new IllegalStateException("Bad socket URL " + socketUrl, e);
            }
        }
        return socket;
    }

    /**
     * Reopens the host's launch activity.
     */
    public PendingIntent getPendingIntent() {
        // Request code 0 differs from the history intent's 1. Under FLAG_UPDATE_CURRENT, a shared
        // code would let one overwrite the other's extras.
        return PendingIntent.getActivity(this, 0, getHostIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Reopens the host's launch activity on the History tab, showing the bill of the last session.
     */
    public PendingIntent getPendingIntentHistory() {
        // CLEAR_TOP brings the host's launch activity forward and finishes the activities above
        // it.
        Intent intent = getHostIntent()
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_HISTORY, true)
                .putExtra(EXTRA_TAB_INDEX, 0);
        return PendingIntent.getActivity(this, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Intent getHostIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // When the host declares no launch activity, fall back to an ACTION_MAIN intent limited to
        // this package.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setPackage(getPackageName());
        }
        return intent;
    }

    /**
     * The mobile country code ("mcc") and network code ("mnc") of the network the device is on;
     * empty when there is none.
     */
    public Map<String, String> getMncMcc(Context context) {
        Map<String, String> mncMcc = new HashMap<String, String>();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager != null ? telephonyManager.getNetworkOperator() : null;
        // Three MCC digits, then the MNC: "310260" gives mcc "310" and mnc "260". Three or fewer
        // characters give an empty map.
        if (networkOperator != null && networkOperator.length() > 3) {
            mncMcc.put("mcc", networkOperator.substring(0, 3));
            mncMcc.put("mnc", networkOperator.substring(3));
        }
        return mncMcc;
    }

    /**
     * The newest last known location of the enabled providers, or null when there is none or
     * location access is not granted.
     */
    public Location getLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location newest = null;
        try {
            // Only enabled providers are asked. The fix with the latest time wins, whatever
            // provider gave it.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return newest;
    }
}
