package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import org.junit.Test;

import co.gartania.sdk.R;
import co.gartania.sdk.network.NetworkTask;
import stub.gartania.Account;

/** Opening the SDK: Splash asks about the device, a new user signs up, the token and the Parse installation are kept. */
public class SignUpTest extends GartaNiaHost {

    @Test
    public void newUserSignsUpAndTheTokenIsKept() {
        signUp("+15550100", "secret-1");

        Account account = server.accountByPhone("+15550100");
        assertNotNull(account);
        assertEquals("secret-1", account.password());
        // The sign-up token is stored where a relaunch reads it.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));
        // the Parse installation carries the new device's id
        waitUntil("the installation", () -> server.hasInstallation(NetworkTask.getUniqueID()));

        // reopened, the app goes past sign-up with the kept token
        controller.pause().stop().destroy();
        launch();
        // With a kept token, the relaunch goes to InstallVPN and never shows the register button.
        waitUntil("the InstallVPN screen", () -> find(R.id.button_install_vpn) != null);
        assertNull(find(R.id.b_register));
    }
}
