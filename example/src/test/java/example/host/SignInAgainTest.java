package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;

import co.gartania.sdk.R;

/** A 401 from the server: the screen sends the user back to Splash, and signing in brings them back. */
public class SignInAgainTest extends GartaNiaHost {

    /**
     * This is the text shown for a 401.
     */
    private static final String EXPIRED = "Your session has expired. Please sign in again.";

    @Test
    public void expiredTokenOnMyAccountLeadsToSignInAndBackHome() {
        signUp("+15550960", "again-pass");
        installVpn();
        String oldToken = token();
        click(R.id.iv_settings);
        // Tokens expire only once Settings is open, so the 401 comes from My Account's own
        // request.
        server.expireTokens();
        clickRow("My Account");
        waitForText(EXPIRED);
        clickText("RETRY");
        signInAgain("+15550960", "again-pass");

        // Signing in again stores a new token.
        assertNotEquals(oldToken, token());
        // Home's status comes from the server again, with the new token
        waitForText("No payment method. Add a card to start a session.");
    }

    @Test
    public void everyScreenSendsA401ToSignIn() {
        signUp("+15550961", "again-pass");
        installVpn();
        // Each pass ends on Home after signing in, so it reopens Settings before expiring the
        // tokens again.
        for (String screen : new String[]{"Payment Methods", "Notifications", "Free Data"}) {
            click(R.id.iv_settings);
            server.expireTokens();
            clickRow(screen);
            waitForText(EXPIRED);
            clickText("RETRY");
            signInAgain("+15550961", "again-pass");
        }

        // Change password, on the way from My Account
        click(R.id.iv_settings);
        clickRow("My Account");
        waitForText("+15550961");
        click(R.id.iv_changepass);
        // Tokens expire after the screen is open, so only the submit gets the 401; this screen
        // shows "Try again".
        server.expireTokens();
        type(R.id.et_old_password, "again-pass");
        type(R.id.et_new_password, "other-pass");
        type(R.id.et_repeat_new_password, "other-pass");
        click(R.id.b_submit);
        waitForText("Try again");
        clickText("RETRY");
        signInAgain("+15550961", "again-pass");

        // Add card, on the way from Payment methods
        click(R.id.iv_settings);
        clickRow("Payment Methods");
        waitForText("+ Add card");
        clickText("+ Add card");
        // As above: only the save of the card meets the expired token.
        server.expireTokens();
        type(R.id.et_card_number, "4242424242424242");
        type(R.id.et_exp_month, "12");
        type(R.id.et_exp_year, "2040");
        type(R.id.et_cvc, "123");
        click(R.id.b_save);
        waitForText(EXPIRED);
        clickText("RETRY");
        signInAgain("+15550961", "again-pass");

        // Home, when it asks for the status on the way back from the settings
        click(R.id.iv_settings);
        // Back on Home, its status request is the one that gets the 401.
        server.expireTokens();
        click(R.id.iv_back);
        waitForText(EXPIRED);
        clickText("RETRY");
        signInAgain("+15550961", "again-pass");
        // The refused requests changed nothing: the old password stands and no card was saved.
        assertEquals("again-pass", server.accountByPhone("+15550961").password());
        assertTrue(server.accountByPhone("+15550961").cards().isEmpty());
    }

    /** On Splash's way to the sign-in screen: signs in; returns when Home shows. */
    private void signInAgain(String phone, String password) {
        waitUntil("the sign-in screen", () -> find(R.id.b_login) != null);
        type(R.id.et_phone, phone);
        type(R.id.et_password, password);
        click(R.id.b_login);
        waitUntil("the Home screen", () -> find(R.id.pager) != null);
    }

    private String token() {
        // The SDK keeps its token in the default shared preferences under "token"; null means no
        // token.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("token", null);
    }
}
