package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.cysato.android.CysatoCore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.cysato.ChatServer;

/** The chat jobs, driven from the example app against the chat stand-in. */
public class ChatTest extends ChatHost {

    /** The chat screen's own views: the Send button and the slide-down notice. */
    private static Button send(CysatoCore chat) {
        return (Button) withText(chat.findViewById(android.R.id.content), "Send");
    }

    private static TextView notice(CysatoCore chat) {
        return chat.findViewById(102);
    }

    @Test
    public void openTheChat() throws Exception {
        server.operatorOnline(ChatActivity.APP_ID);
        CysatoCore chat = openChat();
        assertEquals("Connecting...", ShadowToast.getTextOfLatestToast());
        assertFalse(send(chat).isEnabled());

        String session = awaitSession();
        waitFor("the Send button", () -> send(chat).isEnabled());
        waitFor("the greeting", () -> "An operator is online and will answer you here.".equals(notice(chat).getText().toString()));
        assertEquals("Support", chat.getTitle().toString());
        ChatServer.UserInfo user = server.user(server.info(session).device());
        assertEquals(ChatActivity.USER_NAME, user.userdata().get("com.cysato.name"));
        assertEquals(ChatActivity.USER_EMAIL, user.userdata().get("com.cysato.email"));
    }
}
