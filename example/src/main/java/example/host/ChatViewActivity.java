package example.host;

import android.app.Activity;
import android.os.Bundle;

import com.cysato.android.CysatoChatView;

/**
 * The host's own screen with the chat embedded: a CysatoChatView for the host's app id and user.
 */
public class ChatViewActivity extends Activity {

    private CysatoChatView chat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chat = new CysatoChatView(this);
        setContentView(chat);
        // The options are set before start(); the tests check that the server sees this user's
        // name.
        chat.setAppId(ChatActivity.APP_ID);
        chat.setUser(ChatActivity.USER_ID);
        chat.setName(ChatActivity.USER_NAME);
        chat.setEmail(ChatActivity.USER_EMAIL);
        chat.start();
    }

    @Override
    protected void onDestroy() {
        // The chat view is destroyed first, while the activity is still intact.
        chat.destroy();
        super.onDestroy();
    }
}
