/*
 * A click on the SDK's button, placed by hand in a plain Robolectric activity, shows no toast
 * while a network is up and exactly one "no Internet" toast once the connection is gone.
 */
package example.host;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import co.gartania.sdk.ui.components.GartaNiaButton;

/** The SDK's button in a host's own layout: without a connection a click says so. */
public class GartaNiaButtonTest extends GartaNiaHost {

    @Test
    public void clickWithoutConnectionSaysSo() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(host);
        GartaNiaButton button = new GartaNiaButton(host);
        content.addView(button);
        host.setContentView(content);
        idle();

        // setUpSystem left a connected mobile network active, so this click must not show a toast.
        button.performClick();
        idle();
        assertEquals(0, ShadowToast.shownToastCount());

        // With no active network, the toast count becomes 1, which means only this second click
        // showed a toast.
        setOffline();
        button.performClick();
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Sorry, no Internet connectivity", ShadowToast.getTextOfLatestToast());
    }
}
