package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import stub.cysato.ChatServer;

/** Crash reports: an uncaught exception is saved and reaches the chat server. */
public class CrashReportTest extends ChatHost {

    /** What the platform's own handler (which ends the app) was given. */
    private final AtomicReference<Throwable> platform = new AtomicReference<>();

    /**
     * This stands in for the platform's handler: it records the exception instead of ending the
     * process.
     */
    private final Thread.UncaughtExceptionHandler platformHandler = (t, e) -> platform.set(e);

    @Before
    public void platformHandler() {
        // It is set before the chat screen starts, so the crash reports take it as the handler to
        // pass exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler(platformHandler);
    }

    @Test
    public void aCrashIsSavedAndReportedOnTheNextStart() throws Exception {
        // the app starts: its chat screen sets up the crash reports
        launchChatActivity();
        server.stop();

        // These threads were running before the crash; only threads started after it are joined
        // below.
        Set<Thread> running = new HashSet<>(Thread.getAllStackTraces().keySet());
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("card reader jammed", new java.io.IOException("no reader"));
        });
        worker.start();
        worker.join();
        // The exact class shows the original exception was passed on, not a wrapper.
        assertSame(IllegalStateException.class, platform.get().getClass());
        // the report could not be sent with the server down: wait until the attempt is over
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!running.contains(t) && t.getName().startsWith("Thread-")) t.join(TIMEOUT_MS);
        // The report is kept in a private file named after the handler class until it is sent.
        File saved = app().getFileStreamPath("com.cysato.android.CrashReportHandler");
        assertTrue(saved.exists());
        // Nothing was received, since the server was stopped before the crash.
        assertTrue(server.crashReports().isEmpty());

        // the next start: a new process, with the platform's handler again
        server.start(ChatServer.HTTP_PORT, ChatServer.WS_PORT);
        // Without this, the handler installed by the first start would stay in place and be
        // wrapped a second time.
        Thread.setDefaultUncaughtExceptionHandler(platformHandler);
        launchChatActivity();
        waitFor("the crash report", () -> !server.crashReports().isEmpty());
        ChatServer.CrashReport report = server.crashReports().get(0);
        assertEquals(ChatActivity.APP_ID, report.app());
        JSONObject crash = new JSONObject(report.crashdata());
        assertEquals("java.lang.IllegalStateException", crash.getString("exceptionname"));
        assertEquals("card reader jammed", crash.getString("exceptionmessage"));
        assertEquals("java.io.IOException", crash.getString("causename"));
        assertEquals("example.host", crash.getString("packageName"));
        JSONObject user = new JSONObject(report.userdata());
        assertEquals(ChatActivity.USER_ID, user.getString("com.cysato.deviceid"));
        assertEquals(ChatActivity.USER_EMAIL, user.getString("com.cysato.email"));
        // The file goes only after a send, and the next line checks there was exactly one send.
        waitFor("the saved report gone", () -> !saved.exists());
        assertEquals(1, server.crashReports().size());
    }
}
