package example.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cysato.android.CysatoCore;
import com.cysato.android.CysatoCoreService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.cysato.ChatServer;

/**
 * The shared plumbing of the chat tests: the chat stand-in on 8091/8092 for each test, the chat
 * opened as the example app opens it, the main looper idled while the SDK's threads work, the
 * services the program started run, and the views found on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatHost {

    /** How long a wait for the SDK's threads and the stand-in lasts at most. */
    protected static final long TIMEOUT_MS = 15000;

    protected ChatServer server;
    /** The crash handler of the JVM before the test; the app's own is dropped with its process. */
    private Thread.UncaughtExceptionHandler handler;
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    /**
     * Each test is a new process of the app: Robolectric keeps the SDK's static state between
     * tests, so the article caches that a process sets up once are forgotten here.
     */
    @Before
    public void startChatServer() throws Exception {
        // ChatActivity installs its crash handler only if the current default is not one already.
        // Restoring this handler after each test keeps one test's handler from skipping the next
        // test's setup.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Reads a private static field by name; renaming that field breaks every test here.
        Field caches = CysatoCoreService.class.getDeclaredField("cacheSettings");
        caches.setAccessible(true);
        ((Map<?, ?>) caches.get(null)).clear();
        server = new ChatServer().start(ChatServer.HTTP_PORT, ChatServer.WS_PORT);
    }

    @After
    public void stopChatServer() {
        try {
            // Newest first, the reverse of launch order.
            for (int i = activities.size() - 1; i >= 0; i--) {
                ActivityController<?> c = activities.get(i);
                // Skips activities already destroyed: those that finished in onCreate and those a
                // test closed itself.
                if (!c.get().isDestroyed()) c.pause().stop().destroy();
            }
            for (ServiceController<?> s : services) s.destroy();
            idle();
        } finally {
            // In finally, so the handler is restored and the ports are freed even when teardown
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(handler);
            server.stop();
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // ---- the host app ----

    /** Creates, starts and resumes an activity of the app as Android would for that intent. */
    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        activities.add(c);
        // An activity that finishes in onCreate is destroyed at once, as Android does.
        if (c.create().get().isFinishing()) c.destroy();
        else c.start().postCreate(null).resume().visible().topActivityResumed(true);
        idle();
        return c.get();
    }

    protected ActivityController<?> controller(Activity a) {
        // Matches by identity: the same instance that launch returned.
        for (ActivityController<?> c : activities) if (c.get() == a) return c;
        throw new AssertionError("not launched here: " + a);
    }

    /** Starts the activity that the given activity asked Android to start. */
    protected Activity follow(Activity from) throws ClassNotFoundException {
        // Takes the start off Robolectric's queue, so a second call sees the next one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        // Needs an explicit intent, because the class is read from its component.
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The example app's ChatActivity, as the launcher opens it. */
    protected ChatActivity launchChatActivity() {
        return launch(ChatActivity.class, new Intent(app(), ChatActivity.class));
    }

    /** The screen that a button of the example app's ChatActivity opens, as the user gets there. */
    private Activity openFromChatActivity(String button) throws Exception {
        ChatActivity start = launchChatActivity();
        click(start, button);
        return follow(start);
    }

    /** The example app's chat screen, as the user opens it: ChatActivity, then its button. */
    protected CysatoCore openChat() throws Exception {
        return (CysatoCore) openFromChatActivity("Chat with support");
    }

    /** The chat screen opened with the host's own intent (its extras name the options). */
    protected CysatoCore openChat(Intent intent) {
        return launch(CysatoCore.class, intent.setClass(app(), CysatoCore.class));
    }

    /** The example app's screen with the embedded chat, as the user opens it. */
    protected ChatViewActivity openChatView() throws Exception {
        return (ChatViewActivity) openFromChatActivity("Chat in this app");
    }

    /** The example app's help desk, as the user opens it: ChatActivity, then "Help". */
    protected HelpDeskActivity openHelpDesk() throws Exception {
        return (HelpDeskActivity) openFromChatActivity("Help");
    }

    /** Runs the services the program started, as Android would (Robolectric does not). */
    protected void runStartedServices() throws ClassNotFoundException {
        Intent i;
        // Drains the queue, so services that are started while these run are run as well.
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            ServiceController<? extends Service> s = Robolectric.buildService(
                    Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i);
            services.add(s);
            // The start id is the count so far: 1 for the first service, 2 for the next.
            s.create().startCommand(0, services.size());
        }
        idle();
    }

    // ---- time ----

    /** Runs what is due on the main looper, 10 ms of the main looper's clock on. */
    protected static void idle() {
        // Advances the looper's clock as well as running tasks, so delayed posts within 10 ms fall
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Moves the main looper's clock on, running what falls due (retries, delayed opens, finish). */
    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper and sleeps a little until the condition holds; fails after TIMEOUT_MS. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Real time, not the looper's clock: 15000 ms is 15,000,000,000 ns from now.
        long until = System.nanoTime() + TIMEOUT_MS * 1000000L;
        while (true) {
            // Runs the main looper first, so SDK callbacks posted there can make the condition
            // true.
            idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > until) fail("timed out waiting for " + what);
            try {
                // Each round moves the looper's clock 10 ms while 20 ms of real time pass for the
                // SDK's threads and the server.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The conversation of the only user of this test, once its socket is connected. */
    protected String awaitSession() {
        String[] found = new String[1];
        waitFor("a connected conversation", () -> {
            // If more than one session is connected the last one wins, so this is meant for tests
            // with a single user.
            for (String s : server.sessions()) if (server.info(s).connected()) found[0] = s;
            return found[0] != null;
        });
        return found[0];
    }

    // ---- the screen ----

    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
        }
    }

    /** The view showing exactly this text, or null. */
    protected static TextView withText(View root, String text) {
        // contentEquals compares any CharSequence, styled text included; the first match in tree
        // order is returned.
        for (TextView t : views(root, TextView.class)) if (text.contentEquals(t.getText())) return t;
        return null;
    }

    protected static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Clicks the button labelled so on the activity's screen. */
    protected static void click(Activity a, String label) {
        TextView b = withText(root(a), label);
        assertNotNull("no button " + label, b);
        b.performClick();
        idle();
    }

    /** The rows of a message list as the user reads them: the shown texts of each row, joined. */
    protected static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            StringBuilder b = new StringBuilder();
            // A null convertView makes the adapter build a fresh row, so the row shows the
            // adapter's current state.
            for (TextView t : views(a.getView(i, null, list), TextView.class)) {
                // Hidden views and empty texts are left out, so a row reads as the user sees it.
                if (t.getVisibility() != View.VISIBLE || t.getText().length() == 0) continue;
                if (b.length() > 0) b.append(" | ");
                b.append(t.getText());
            }
            out.add(b.toString());
        }
        return out;
    }

    /** The button of row i of a message list ("View", "Download", "Play", ...), as rendered now. */
    protected static Button rowButton(ListView list, int i) {
        // The first visible button; rows keep the buttons they do not use hidden.
        for (Button b : views(list.getAdapter().getView(i, null, list), Button.class))
            if (b.getVisibility() == View.VISIBLE) return b;
        return null;
    }

    /** Waits until some row of the list shows a text containing the given one; returns its index. */
    protected static int awaitRow(ListView list, String text) {
        int[] at = new int[]{-1};
        waitFor("a row showing \"" + text + "\"", () -> {
            List<String> r = rows(list);
            // The last matching row wins when several match.
            for (int i = 0; i < r.size(); i++) if (r.get(i).contains(text)) at[0] = i;
            return at[0] >= 0;
        });
        return at[0];
    }
}
