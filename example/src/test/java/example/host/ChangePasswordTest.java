package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

import java.util.List;

import co.gartania.sdk.R;
import stub.gartania.ApiServer;

/** Settings → My Account → Change password: the server and the VPN profile take the new password. */
public class ChangePasswordTest extends GartaNiaHost {

    @Test
    public void newPasswordReachesTheServerAndTheVpnProfile() {
        signUp("+15550910", "old-pass");
        installVpn();
        click(R.id.iv_settings);
        clickRow("My Account");
        click(R.id.iv_changepass);

        // a repeat that does not match is refused on the screen
        type(R.id.et_old_password, "old-pass");
        type(R.id.et_new_password, "new-pass");
        // The repeat is one letter short of the new password, so the screen refuses it before any
        // request is sent. That is why the server still holds "old-pass".
        type(R.id.et_repeat_new_password, "new-pas");
        click(R.id.b_submit);
        assertEquals("Passwords do not match", String.valueOf(this.<EditText>find(R.id.et_repeat_new_password).getError()));
        assertEquals("old-pass", server.accountByPhone("+15550910").password());

        // Only the repeat is retyped; the old and new fields keep their text from the refused
        // attempt.
        type(R.id.et_repeat_new_password, "new-pass");
        click(R.id.b_submit);
        waitForText("Password changed successfully!");
        assertEquals("new-pass", server.accountByPhone("+15550910").password());
        // The profile store is opened just for the query and closed again. Exactly one profile
        // must remain, which shows the existing profile was updated rather than a second one
        // added.
        VpnProfileDataSource profiles = new VpnProfileDataSource(app);
        profiles.open();
        List<VpnProfile> all = profiles.getAllVpnProfiles();
        profiles.close();
        assertEquals(1, all.size());
        assertEquals("+15550910", all.get(0).getUsername());
        assertEquals("new-pass", all.get(0).getPassword());

        clickText("OK");
        waitForText("My Account");
        assertTrue(shows("+15550910"));
    }

    @Test
    public void retryAfterAFailedChangeSendsItAgain() throws Exception {
        signUp("+15550911", "old-pass");
        installVpn();
        click(R.id.iv_settings);
        clickRow("My Account");
        click(R.id.iv_changepass);
        // With the server down, the submit fails and the error dialog with RETRY appears.
        server.stop();
        type(R.id.et_old_password, "old-pass");
        type(R.id.et_new_password, "new-pass");
        type(R.id.et_repeat_new_password, "new-pass");
        click(R.id.b_submit);
        waitForText("Try again");

        // Restarted on the same ports, so RETRY resends the typed passwords without retyping them.
        server.start(ApiServer.HTTP_PORT, ApiServer.SOCKET_PORT);
        clickText("RETRY");
        waitForText("Password changed successfully!");
        assertEquals("new-pass", server.accountByPhone("+15550911").password());
    }
}
