/*
 * Walks through the read-only settings screens for a new account with location turned off. Free
 * Data shows the server's referral code and passes it to the clipboard and to an ACTION_SEND
 * share. Permissions shows location OFF and VPN ON. Terms and Privacy show their text. Each screen
 * is left by its back button before the next row is opened.
 */
package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;

import co.gartania.sdk.R;

/** The settings screens that only read and show: the referral code, permissions, terms, privacy. */
public class SettingsTest extends GartaNiaHost {

    @Test
    public void freeDataPermissionsTermsAndPrivacyShowWhatTheyRead() {
        signUp("+15550900", "settings-pass");
        installVpn();
        // Turning the location provider off beforehand is what makes Permissions show "OFF" for
        // Location.
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        click(R.id.iv_settings);

        // Free data: the referral code from the server, to copy or share
        String code = server.accountByPhone("+15550900").referralCode();
        clickRow("Free Data");
        waitForText(code);
        click(R.id.iv_copy_promo_code);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the code into the clipboard's first item. Share starts an ACTION_SEND activity
        // whose text contains the code.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(code));
        click(R.id.iv_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        // Back returns to the settings list so the next row can be tapped.
        click(R.id.iv_back);

        // Permissions: location is off, the VPN was allowed
        clickRow("Permissions");
        assertEquals("OFF", this.<TextView>inRow("Location", R.id.tv_status).getText().toString());
        // VPN permission shows "ON" because installVpn has already run for this account.
        assertEquals("ON", this.<TextView>inRow("VPN Permission", R.id.tv_status).getText().toString());
        click(R.id.iv_back);

        clickRow("Terms and Conditions");
        assertTrue(shows("These Terms and Conditions apply to you"));
        // Terms and Privacy close with b_back rather than iv_back. The final wait for "Settings"
        // confirms the list is showing again.
        click(R.id.b_back);
        clickRow("Privacy Policy");
        assertTrue(shows("Thank you for downloading Acme mobile application"));
        click(R.id.b_back);
        waitForText("Settings");
    }
}
