package example.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.BooleanSupplier;

import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.R;
import co.gartania.sdk.network.NetworkTask;
import stub.gartania.ApiServer;

/**
 * The shared plumbing of the job tests: the API stand-in on 8089/8090, the example app's
 * MainActivity built by Robolectric, and the parts of the Android system that Robolectric leaves to
 * the test (running started services, binding VpnStateService, the network type, the traffic
 * counters, the VPN consent). Tests drive the screens as a user would and read what they show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GartaNiaHost {

    /** How long a wait for the screen or the server may take. */
    protected static final Duration TIMEOUT = Duration.ofSeconds(20);
    /**
     * Each polling step sleeps this much real time and then moves the looper clock by the same
     * amount.
     */
    private static final long STEP_MS = 20;

    protected static ApiServer server;

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** The one VpnStateService, which both CharonVpnService and DataMonitorService bind. */
    protected VpnStateService vpnState;
    private ServiceController<VpnStateService> vpnStateController;
    /** Services started by the program, by class, as the system keeps one instance of each. */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * This grows with every start in a test, so each onStartCommand gets a new id, the first being
     * 1.
     */
    private int startId;

    /**
     * A fresh server for every test: the SDK keeps its device id in a static field, which outlives
     * the test's application, and a server that remembered that device would skip sign-up.
     */
    @Before
    public void setUpSystem() throws Exception {
        // Each test's application starts with empty preferences, as a new install does; the SDK's
        // device id, kept in a static field beside its preference, is forgotten with them (a new
        // process would), so the id that SocketNotificationService reads is the one the app uses.
        Field uniqueId = NetworkTask.class.getDeclaredField("uniqueID");
        uniqueId.setAccessible(true);
        // The field is static, so null is set with no instance to clear the remembered id.
        uniqueId.set(null, null);
        server = new ApiServer();
        server.start(ApiServer.HTTP_PORT, ApiServer.SOCKET_PORT);
        app = RuntimeEnvironment.getApplication();
        // Parse, which can be initialised once per process only, starts again with this test's
        // application, so a new device's installation is a new one, as in a new process.
        Class<?> core = Class.forName("com.parse.ParseCorePlugins");
        Method coreInstance = core.getMethod("getInstance");
        Method resetCore = core.getDeclaredMethod("reset");
        Method resetPlugins = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        Method initializeParse = GartaNiaApplication.class.getDeclaredMethod("initializeParse");
        for (Method m : new Method[]{coreInstance, resetCore, resetPlugins, initializeParse}) {
            m.setAccessible(true);
        }
        // Parse is reset before it is initialised again, since it refuses a second initialisation
        // in the same process.
        resetCore.invoke(coreInstance.invoke(null));
        resetPlugins.invoke(null);
        initializeParse.invoke(app);
        // Only one instance is built, and its binder is answered to every bind, so all binders
        // share one state.
        vpnStateController = Robolectric.buildService(VpnStateService.class).create();
        vpnState = vpnStateController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class),
                vpnState.onBind(new Intent(app, VpnStateService.class)));
        setMobile();
        setTraffic(0, 0);
        // VpnService.prepare asks for the user's consent until it is given
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONFIRM"));
    }

    @After
    public void tearDownSystem() {
        // The activity goes first and the looper idles, so its callbacks run while services and
        // the server still exist.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        idle();
        for (ServiceController<? extends Service> s : services.values()) {
            s.destroy();
        }
        services.clear();
        // VpnStateService is destroyed after the started services that bind it.
        vpnStateController.destroy();
        idle();
        server.stop();
        server = null;
    }

    // ---- the app ----

    /** Opens the example app's MainActivity as the launcher would; returns it. */
    protected MainActivity launch() {
        return launch(null);
    }

    /** Opens MainActivity with this intent, e.g. from a notification. */
    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs what the main looper has due now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper's clock, running what falls due (Handler delays). */
    protected static void advance(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /**
     * Idles the main looper and runs started services until the condition holds; background threads
     * (AsyncTask, OkHttp) work on real time, and the looper's clock moves on as real time passes.
     */
    protected void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is measured in real time, because the looper clock is moved by this loop
        // itself.
        long end = System.nanoTime() + TIMEOUT.toNanos();
        while (true) {
            idle();
            // Services started by callbacks run before the check, and so can count towards the
            // condition.
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                // The visible texts are included, so a timeout shows which screen was reached.
                fail("Timed out waiting for " + what + "; the screen shows " + texts());
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // At 20 ms a step, the 20 s timeout allows at most about 1000 steps, fewer when the
            // work is slow.
            advance(Duration.ofMillis(STEP_MS));
        }
    }

    /** Waits until a visible view shows this text; returns it. */
    protected View waitForText(String text) {
        waitUntil("\"" + text + "\"", () -> findText(text) != null);
        return findText(text);
    }

    // ---- the system's part ----

    /**
     * Runs the services the program started, as the system would: the first start creates the
     * service, every start calls onStartCommand on it, and a stop destroys it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void runServices() {
        Intent intent;
        // The queue is drained, so a service started from another's onStartCommand runs in this
        // same pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(
                        intent.getComponent().getClassName());
                ServiceController controller = services.get(cls);
                if (controller == null) {
                    // onCreate runs once per class; later starts reuse the instance and only
                    // deliver the new intent.
                    controller = Robolectric.buildService(cls, intent).create();
                    services.put(cls, controller);
                } else {
                    controller.withIntent(intent);
                }
                controller.startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Stops are read after starts, so a start and a stop in one pass leave the service
        // destroyed.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> s = services.remove(classOf(intent));
            // A stop for a service that never ran is ignored.
            if (s != null) {
                s.destroy();
            }
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service the program started, or null. */
    @SuppressWarnings("unchecked")
    protected <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> s = services.get(cls);
        // The map is keyed by the class, so the instance is of type T.
        return s == null ? null : (T) s.get();
    }

    /** The active network is a connected mobile network. */
    protected void setMobile() {
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
    }

    /** The active network is a connected Wi-Fi network. */
    protected void setWifi() {
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
    }

    /** There is no connection at all. */
    protected void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the system reports when there is no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private void setNetwork(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        // It is also registered by type, so a lookup by type agrees with the active network.
        shadowOf(cm).setNetworkInfo(type, info);
    }

    /** Sets the device's mobile byte counters (TrafficStats), and the totals to the same. */
    protected static void setTraffic(int mobileRxBytes, int mobileTxBytes) {
        ShadowTrafficStats.setMobileRxBytes(mobileRxBytes);
        ShadowTrafficStats.setMobileTxBytes(mobileTxBytes);
        // The totals equal the mobile counters, so all traffic is mobile, e.g. (1000, 500) gives
        // total rx 1000.
        ShadowTrafficStats.setTotalRxBytes(mobileRxBytes);
        ShadowTrafficStats.setTotalTxBytes(mobileTxBytes);
    }

    /** Answers the system's VPN consent screen that the program opened (OK or cancel). */
    protected void answerVpnConsent(boolean ok) {
        ShadowActivity shadow = shadowOf(activity);
        // This waits until the program itself asks for consent.
        waitUntil("the VPN consent screen", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(asked.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // from now on the consent is remembered
        if (ok) {
            // A null result tells VpnService.prepare that consent is given; after a cancel, the
            // next start asks again.
            ShadowVpnService.setPrepareResult(null);
        }
        idle();
    }

    // ---- the screen ----

    /** The roots of what the user sees: the windows on screen (activity, dialogs), bottom first. */
    protected List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            // Hidden windows are left out, so a dismissed dialog is not searched.
            if (root != null && root.getVisibility() == View.VISIBLE) {
                roots.add(root);
            }
        }
        return roots;
    }

    /** The visible view with this id, or null. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T find(int id) {
        return (T) find(v -> v.getId() == id);
    }

    /** The visible text view showing exactly this text (ignoring case and spaces around), or null. */
    protected TextView findText(String text) {
        // Both sides are trimmed and case is ignored, so "ADD" matches " add".
        return (TextView) find(v -> v instanceof TextView
                && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text.trim()));
    }

    /** The first visible view, in screen order, that matches. */
    private View find(Predicate<View> match) {
        for (View root : roots()) {
            View v = find(root, match);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View find(View v, Predicate<View> match) {
        // isShown also checks every ancestor, so a whole hidden subtree is skipped.
        if (!v.isShown()) {
            return null;
        }
        // The parent is tested before its children, so a matching container wins over a matching
        // child.
        if (match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible views, in screen order. */
    protected List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            texts(root, texts);
        }
        return texts;
    }

    private static void texts(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // an empty field shows its hint
            CharSequence shown = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (shown != null && shown.length() > 0) {
                out.add(shown.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), out);
            }
        }
    }

    /** True when a visible view shows text containing this part. */
    protected boolean shows(String part) {
        for (String t : texts()) {
            if (t.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Clicks the visible view with this id, as a tap would. */
    protected void click(int id) {
        View v = find(id);
        assertNotNull("no visible view " + app.getResources().getResourceName(id) + " in " + texts(), v);
        v.performClick();
        idle();
    }

    /** Taps the visible text as a finger would: the nearest clickable view at or above it takes the click. */
    protected void clickText(String text) {
        View v = findText(text);
        assertNotNull("no visible \"" + text + "\" in " + texts(), v);
        // The walk stops at the root, whose parent is not a View.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        assertTrue("nothing clickable at \"" + text + "\"", v.isClickable());
        v.performClick();
        idle();
    }

    /** Types into the visible text field with this id. */
    protected void type(int id, String text) {
        EditText field = find(id);
        assertNotNull("no visible field " + app.getResources().getResourceName(id), field);
        // Focus comes first, as a tap on the field would give it, then the text.
        field.requestFocus();
        field.setText(text);
        idle();
    }

    // ---- paths a user takes ----

    /**
     * Opens the app and signs a new user up: Splash asks the server about the device and shows
     * Registration, the user types phone and password and taps "Sign up"; returns when the next
     * screen (InstallVPN) shows.
     */
    protected void signUp(String phone, String password) {
        launch();
        waitUntil("the registration screen", () -> find(R.id.b_register) != null);
        type(R.id.et_phone, phone);
        type(R.id.et_password, password);
        click(R.id.b_register);
        waitUntil("the InstallVPN screen", () -> find(R.id.button_install_vpn) != null);
    }

    /**
     * On InstallVPN: taps "Install VPN", the certificate is downloaded and the profile made, the user
     * allows the VPN; returns when the pager with Home shows.
     */
    protected void installVpn() {
        click(R.id.button_install_vpn);
        answerVpnConsent(true);
        waitUntil("the Home screen", () -> find(R.id.pager) != null);
    }

    /**
     * On Home without a card: taps "ADD" on the status message, types a card and saves it; returns
     * when Home is back and lets a session start.
     */
    protected void addCard() {
        waitForText("ADD");
        clickText("ADD");
        waitUntil("the add-card screen", () -> find(R.id.b_save) != null);
        type(R.id.et_card_number, "4242424242424242");
        type(R.id.et_exp_month, "12");
        // The expiry is far in the future, so the card is accepted as valid.
        type(R.id.et_exp_year, "2040");
        type(R.id.et_cvc, "123");
        click(R.id.b_save);
        waitUntil("Home ready to start", () -> {
            View start = find(R.id.connect_disconnect_button);
            return start != null && start.isEnabled() && find(R.id.seekArc).isEnabled();
        });
    }

    /** A new user on Home with a card: signed up, VPN installed, card added. */
    protected void readyToStart(String phone, String password) {
        signUp(phone, password);
        installVpn();
        addCard();
    }

    /** Turns the dial on Home to this many MB (0 at the top, clockwise to 1000) with a finger. */
    protected void turnDial(int mb) {
        View arc = find(R.id.seekArc);
        assertNotNull("no dial in " + texts(), arc);
        // Worked example: 250 MB gives 90°, a point to the right of centre; 1000 MB gives 360°,
        // the same point as 0.
        double angle = Math.toRadians(mb * 360.0 / 1000);
        float cx = arc.getWidth() / 2f;
        float cy = arc.getHeight() / 2f;
        // The radius is 90% of the smaller half, so the touch lands inside the view.
        float r = Math.min(cx, cy) * 0.9f;
        float x = cx + r * (float) Math.sin(angle);
        float y = cy - r * (float) Math.cos(angle);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        arc.dispatchTouchEvent(down);
        arc.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    /** Taps Start and confirms; returns when the VPN is connected and Home shows "Stop". */
    protected void startSession() {
        click(R.id.connect_disconnect_button);
        click(R.id.alert_yes);
        // Both must hold: the VPN state is CONNECTED, and the button already reads "Stop".
        waitUntil("the session to run", () -> vpnState.getState() == VpnStateService.State.CONNECTED
                && find(R.id.connect_disconnect_button) != null
                && "Stop".contentEquals(((TextView) find(R.id.connect_disconnect_button)).getText()));
    }

    /** Taps Stop on Home and confirms; returns when the bill shows. */
    protected void stopSession() {
        click(R.id.connect_disconnect_button);
        click(R.id.alert_yes);
        waitForText("Session Bill");
    }

    // ---- lists ----

    /** The row of a visible list (or recycler) that shows this text. */
    protected View row(String text) {
        View row = findText(text);
        assertNotNull("no visible \"" + text + "\" in " + texts(), row);
        // The text must lie inside an AdapterView or a RecyclerView; the result is the list's
        // direct child.
        while (!(row.getParent() instanceof AdapterView || row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The view with this id inside the row that shows this text. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T inRow(String text, int id) {
        return (T) row(text).findViewById(id);
    }

    /** Taps the row of a visible list that shows this text, as a tap on the list item would. */
    protected void clickRow(String text) {
        View row = row(text);
        // Only AdapterView rows can be clicked this way; a RecyclerView row fails this cast.
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // This reaches the list's item click listener, which a click on the row view would not.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Drags the row that shows this text to the left with a finger, which opens its hidden action. */
    protected void swipeOpen(String text) {
        View row = row(text);
        float y = row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getWidth() * 0.9f, y, 0);
        row.dispatchTouchEvent(down);
        down.recycle();
        // With a width of 1000, the finger moves from 900 in ten steps of 80 to 100 over 100 ms.
        for (int step = 1; step <= 10; step++) {
            MotionEvent move = MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE,
                    row.getWidth() * (0.9f - step * 0.08f), y, 0);
            row.dispatchTouchEvent(move);
            move.recycle();
        }
        // The finger lifts at the last move's position, 120 ms after it went down.
        MotionEvent up = MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, row.getWidth() * 0.1f, y, 0);
        row.dispatchTouchEvent(up);
        up.recycle();
        idle();
    }
}
