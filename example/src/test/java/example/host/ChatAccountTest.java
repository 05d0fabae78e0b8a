package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.cysato.android.CysatoCore;
import com.cysato.android.CysatoOperatorStatus;
import com.cysato.android.CysatoPendingMessageListener;
import com.cysato.android.CysatoRemoteConnection;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.cysato.ChatServer;

/**
 * What a host asks of the chat server without the chat screen (operator status, waiting
 * messages, registration), and the user's profile changed while the chat is connected.
 */
public class ChatAccountTest extends ChatHost {

    /**
     * Callbacks add to this list from the SDK's threads while the test thread polls it, hence a
     * thread-safe list.
     */
    private final List<Object> answers = new CopyOnWriteArrayList<>();

    /** Asks as the host does, on a thread of its own, and returns the answer: true/false or the error. */
    private Object operatorStatus(String app) {
        answers.clear();
        // CysatoOperatorStatus is run as a Runnable on a new thread. Its Boolean answer or its
        // error message becomes entry 0, so callers compare both kinds with assertEquals on
        // Object.
        new Thread(new CysatoOperatorStatus(app, new CysatoOperatorStatus.CysatoOperatorStatusListener() {
            public void onOperatorStatus(boolean isOperator) {
                answers.add(isOperator);
            }

            public void onError(String msg, Exception e) {
                answers.add(msg);
            }
        })).start();
        waitFor("the operator status", () -> !answers.isEmpty());
        return answers.get(0);
    }

    private Object pendingCount(String device) {
        answers.clear();
        // A count arrives as an Integer, a failed lookup as the string "failed". For example, two
        // left messages give 2.
        CysatoRemoteConnection.checkPendingMessages(app(), ChatActivity.APP_ID, device, new CysatoPendingMessageListener() {
            public void pendingMessageCount(int cnt) {
                answers.add(cnt);
            }

            public void pendingMessageLookupFailed() {
                answers.add("failed");
            }
        });
        waitFor("the pending count", () -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void operatorStatusWithoutAChat() {
        assertEquals(false, operatorStatus(ChatActivity.APP_ID));
        server.operatorOnline(ChatActivity.APP_ID);
        assertEquals(true, operatorStatus(ChatActivity.APP_ID));
        // the server knows no such app: no answer to read
        assertEquals("invalid response", operatorStatus("unknown-app"));
    }

    @Test
    public void pendingMessagesAreCountedAtTheServer() {
        server.leaveMessage(ChatActivity.APP_ID, "pending-user", "Your new card is on its way.");
        server.leaveMessage(ChatActivity.APP_ID, "pending-user", "It arrives on Monday.");
        assertEquals(2, pendingCount("pending-user"));
        // With the server stopped, the lookup cannot be made and the failure callback answers.
        server.stop();
        assertEquals("failed", pendingCount("pending-user"));
    }

    @Test
    public void registerWithoutOpeningTheChat() {
        List<Intent> results = new CopyOnWriteArrayList<>();
        // The receiver collects each registration result broadcast in arrival order; the test
        // checks them by index, 0 then 1.
        app().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(CysatoRemoteConnection.CYSATO_ACTION_REGISTRATION_RESULT), Context.RECEIVER_NOT_EXPORTED);
        HashMap<String, String> data = new HashMap<>();
        data.put(CysatoCore.KEY_NAME, "Bea Example");
        data.put(CysatoCore.KEY_EMAIL, "bea@example.com");
        data.put(CysatoCore.KEY_CONTEXT, "signed up");
        // The result broadcast names the app in EXTRA_SUBJECT and carries success as a boolean
        // under the action's own name.
        CysatoRemoteConnection.register(app(), ChatActivity.APP_ID, "bea", "push-token-1", data);
        waitFor("the registration result", () -> !results.isEmpty());
        assertEquals(ChatActivity.APP_ID, results.get(0).getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(results.get(0).getBooleanExtra(CysatoRemoteConnection.CYSATO_ACTION_REGISTRATION_RESULT, false));
        ChatServer.UserInfo bea = server.user("bea");
        assertEquals("Bea Example", bea.userdata().get("com.cysato.name"));
        assertEquals("bea@example.com", bea.userdata().get("com.cysato.email"));
        assertEquals("signed up", bea.userdata().get("com.cysato.context"));
        assertEquals("push-token-1", bea.token());

        // a disabled app turns the registration down
        CysatoRemoteConnection.register(app(), "disabled-app", "bea", null, data);
        waitFor("the second registration result", () -> results.size() == 2);
        assertEquals("disabled-app", results.get(1).getStringExtra(Intent.EXTRA_SUBJECT));
        // The default is true here and false at the first check, so a broadcast missing the extra
        // fails either assertion.
        assertFalse(results.get(1).getBooleanExtra(CysatoRemoteConnection.CYSATO_ACTION_REGISTRATION_RESULT, true));
    }

    @Test
    public void profileUpdatesWhileConnectedReachTheServer() throws Exception {
        CysatoCore chat = openChat();
        String device = server.info(awaitSession()).device();
        TextView send = withText(chat.findViewById(android.R.id.content), "Send");
        // The Send button becomes enabled only once the chat is connected, and updates are meant
        // for a connected chat.
        waitFor("the connected chat", send::isEnabled);

        CysatoRemoteConnection.updateName(app(), "Ann Renamed");
        CysatoRemoteConnection.updateEmail(app(), " ann.new@example.com ");
        CysatoRemoteConnection.updateContext(app(), "checkout page");
        // One update per call is expected at the server, so the wait ends after all three have
        // arrived.
        waitFor("three updates", () -> server.user(device).updates().size() == 3);
        Map<String, String> data = server.user(device).userdata();
        assertEquals("Ann Renamed", data.get("com.cysato.name"));
        // The email was sent with spaces around it; the stored value is the trimmed address.
        assertEquals("ann.new@example.com", data.get("com.cysato.email"));
        assertEquals("checkout page", data.get("com.cysato.context"));
    }
}
