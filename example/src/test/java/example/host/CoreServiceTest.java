/*
 * Robolectric tests for CysatoCoreService started through the app. A session must appear with
 * ChatActivity.APP_ID, whether or not the start intent carries extras. With the server stopped,
 * refused attempts are counted in the log while the clock moves, to check the retry pace and
 * recovery after a restart.
 */
package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.cysato.android.CysatoCore;
import com.cysato.android.CysatoCoreService;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.ConnectException;

import stub.cysato.ChatServer;

/** The background connection service that the host starts. */
public class CoreServiceTest extends ChatHost {

    private static Intent service() {
        return new Intent(app(), CysatoCoreService.class);
    }

    /**
     * The connection attempts that found no server, as the connection logs them: one line per
     * attempt ending in its cause in brackets, then a line per cause.
     */
    private static int refusedAttempts() {
        // Only ConnectException entries with this prefix that end in ']' count; each attempt has
        // one such line, so the per-cause lines are not counted twice.
        int n = 0;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("com.cysato.android.RemoteConnection"))
            if (l.throwable instanceof ConnectException && l.msg.startsWith("Exception opening chat session:") && l.msg.endsWith("]")) n++;
        return n;
    }

    @Test
    public void connectsWithTheAppIdOfItsExtras() throws Exception {
        app().startService(service().putExtra(CysatoCore.KEY_APPID, ChatActivity.APP_ID).putExtra(CysatoCore.KEY_DEVICEID, "sam")
                .putExtra(CysatoCore.KEY_NAME, "Sam Service"));
        runStartedServices();
        assertNotNull(server.awaitSession("sam"));
        ChatServer.UserInfo sam = server.user("sam");
        assertEquals(ChatActivity.APP_ID, sam.app());
        assertEquals("Sam Service", sam.userdata().get("com.cysato.name"));
    }

    @Test
    public void connectsWithTheAppIdOfTheManifest() throws Exception {
        app().startService(service());
        runStartedServices();
        assertEquals(ChatActivity.APP_ID, server.info(awaitSession()).app());
    }

    @Test
    public void keepsRetryingWhileTheServerIsDown() throws Exception {
        server.stop();
        app().startService(service().putExtra(CysatoCore.KEY_APPID, ChatActivity.APP_ID).putExtra(CysatoCore.KEY_DEVICEID, "sam"));
        runStartedServices();
        // The first attempt fails at once, and each 30000 ms step allows exactly one more.
        waitFor("the first attempt", () -> refusedAttempts() == 1);
        advance(30000);
        waitFor("a second attempt", () -> refusedAttempts() == 2);
        // one attempt every 30 s, not more
        advance(30000);
        waitFor("a third attempt", () -> refusedAttempts() >= 3);
        // The pause gives any extra attempt time to be logged before the count must be exactly 3.
        Thread.sleep(500);
        assertEquals(3, refusedAttempts());

        server.start(ChatServer.HTTP_PORT, ChatServer.WS_PORT);
        // After the restart, one more 30000 ms step lets the next attempt open sam's session.
        advance(30000);
        assertNotNull(server.awaitSession("sam"));
    }
}
