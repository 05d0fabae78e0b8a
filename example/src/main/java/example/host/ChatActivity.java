package example.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cysato.android.CrashReportHandler;
import com.cysato.android.CysatoCore;
import com.cysato.android.CysatoPushService;

/**
 * The host's screen for the chat SDK: one button opens the SDK's chat screen, one the host's own
 * screen with the chat embedded (ChatViewActivity), one the help desk (HelpDeskActivity). It
 * registers for pushes and, once per process, sets up the crash reports.
 */
public class ChatActivity extends Activity {

    /**
     * The other screens and the tests use these constants too, so a change here changes the user
     * they all use.
     */
    public static final String APP_ID = "example-app";
    public static final String USER_ID = "ann";
    public static final String USER_NAME = "Ann Example";
    public static final String USER_EMAIL = "ann@example.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation of this screen, rotations included.
        CysatoPushService.setup(getApplicationContext());
        // the handler passes each crash on to the one before it, so it is installed only once
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler)) {
            CysatoCore.setup(getApplicationContext(), APP_ID, USER_ID, USER_EMAIL);
        }
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        // The SDK's chat screen takes its options as extras; the host's user id goes in as the
        // device id.
        addButton(buttons, "Chat with support", new Intent(this, CysatoCore.class)
                .putExtra(CysatoCore.KEY_APPID, APP_ID)
                .putExtra(CysatoCore.KEY_DEVICEID, USER_ID)
                .putExtra(CysatoCore.KEY_NAME, USER_NAME)
                .putExtra(CysatoCore.KEY_EMAIL, USER_EMAIL));
        addButton(buttons, "Chat in this app", new Intent(this, ChatViewActivity.class));
        addButton(buttons, "Help", new Intent(this, HelpDeskActivity.class));
        setContentView(buttons);
    }

    /** A button with this label that starts the given screen. */
    private void addButton(LinearLayout buttons, String label, final Intent screen) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A fresh copy for each click, so one click's start never shares an Intent object
                // with the next.
                startActivity(new Intent(screen));
            }
        });
        buttons.addView(button);
    }
}
