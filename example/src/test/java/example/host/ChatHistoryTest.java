/*
 * Opens the chat through the host's intent, once for support and once for the peer "bob". It
 * exchanges messages, closes each screen and reopens it to read what is shown. The flush calls
 * then empty one conversation at a time, and their results count the messages removed.
 */
package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cysato.android.CysatoCore;
import com.cysato.android.CysatoRemoteConnection;

import org.junit.Test;

/** The conversation history the chat keeps on the device: shown again when the chat reopens, until the host flushes it. */
public class ChatHistoryTest extends ChatHost {

    private static Intent chatOf(String peer) {
        Intent i = new Intent().putExtra(CysatoCore.KEY_APPID, ChatActivity.APP_ID).putExtra(CysatoCore.KEY_DEVICEID, "ann")
                .putExtra(CysatoCore.KEY_NAME, "Ann");
        // A null peer leaves KEY_PEER out, which opens the support conversation; any other value
        // opens the chat with that peer.
        return peer == null ? i : i.putExtra(CysatoCore.KEY_PEER, peer);
    }

    private CysatoCore connected(Intent intent) {
        CysatoCore chat = openChat(intent);
        TextView send = withText(chat.findViewById(android.R.id.content), "Send");
        waitFor("the connected chat", send::isEnabled);
        return chat;
    }

    private void say(CysatoCore chat, String text) {
        views(chat.findViewById(android.R.id.content), EditText.class).get(0).setText(text);
        click(chat, "Send");
        // Waits until the sent text appears as a "Me: " row, so the message is in the history
        // before the chat is closed.
        awaitRow(chat.getListView(), "Me: " + text);
    }

    private void close(CysatoCore chat) {
        // Destroys the screen as Android would, then idles so the work queued for its teardown has
        // run.
        controller(chat).pause().stop().destroy();
        idle();
    }

    /** What the reopened chat shows, once connected. */
    private String reopened(String peer) {
        CysatoCore chat = connected(chatOf(peer));
        // Rows are joined with newlines, so an empty conversation gives "".
        String shown = String.join("\n", rows(chat.getListView()));
        close(chat);
        return shown;
    }

    @Test
    public void theHistoryIsShownAgainUntilFlushed() {
        CysatoCore support = connected(chatOf(null));
        say(support, "Is my card blocked?");
        server.sendText(server.awaitSession("ann"), "No, it works again.");
        awaitRow(support.getListView(), "Operator: No, it works again.");
        close(support);
        CysatoCore toBob = connected(chatOf("bob"));
        say(toBob, "See you at eight");
        close(toBob);

        String shown = reopened(null);
        assertTrue(shown, shown.contains("Me: Is my card blocked?") && shown.contains("Operator: No, it works again."));
        // The peer's message is kept apart from the support conversation.
        assertFalse(shown, shown.contains("See you at eight"));
        assertTrue(reopened("bob").contains("Me: See you at eight"));

        // Bob's chat held one message, so the flush reports 1. The support history survives, as
        // the next two checks show.
        assertEquals(1, CysatoRemoteConnection.flushPeerMessages(app(), ChatActivity.APP_ID, "bob", "ann"));
        assertEquals("", reopened("bob"));
        assertTrue(reopened(null).contains("Operator: No, it works again."));

        // The support conversation held two messages, the user's question and the operator's
        // answer, so the flush reports 2.
        assertEquals(2, CysatoRemoteConnection.flushSupportMessages(app(), ChatActivity.APP_ID, "ann"));
        assertEquals("", reopened(null));
    }
}
