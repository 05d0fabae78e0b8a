/*
 * Opens Settings → Notifications for a new account, checks the switch states the server sent,
 * turns Sound off and saves. Save starts disabled and only acts after a change. The saved JSON on
 * the server holds the new sound value and keeps whenSessionEnds on.
 */
package example.host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import org.junit.Test;

import co.gartania.sdk.R;

/** Settings → Notifications: the settings read from the server, changed and saved back. */
public class NotificationSettingsTest extends GartaNiaHost {

    @Test
    public void userTurnsTheSoundOffAndSaves() {
        signUp("+15550930", "notify-pass");
        installVpn();
        click(R.id.iv_settings);
        clickRow("Notifications");
        waitForText("Sound");
        Switch sound = inRow("Sound", R.id.smain);
        assertTrue(sound.isChecked());
        assertFalse(this.<Switch>inRow("Carrier Plan", R.id.s_foranykindofactivity).isChecked());
        assertTrue(this.<Switch>inRow("Carrier Plan", R.id.s_lotsofdata).isChecked());
        // Nothing has changed yet, so Save starts disabled.
        assertFalse(find(R.id.tv_save).isEnabled());

        // Toggling Sound is what enables Save; the wait for "Settings" confirms that the screen
        // closed after saving.
        sound.performClick();
        click(R.id.tv_save);
        waitForText("Settings");

        // The settings are checked as raw JSON text, so the key names and boolean spelling must
        // match exactly.
        String settings = server.accountByPhone("+15550930").settingsJson();
        assertTrue(settings, settings.contains("\"sound\":false"));
        assertTrue(settings, settings.contains("\"whenSessionEnds\":true"));
    }
}
