package example.host;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.ui.GartaNia;

/**
 * The host's screen for the data SDK: GartaNia on its Home tab, or on the tab that the SDK's
 * notification asks for.
 */
public class MainActivity extends FragmentActivity {

    /**
     * A fixed id, so the fragment manager finds the same container again after the activity is
     * recreated.
     */
    public static final int CONTAINER = 0x0ea1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        setContentView(container);
        // After a recreation the fragment manager restores the fragment itself, so it is added
        // only on a first start.
        if (savedInstanceState == null) {
            // Tab index 1 unless the intent carries EXTRA_TAB_INDEX.
            getSupportFragmentManager().beginTransaction().replace(CONTAINER, GartaNia.getInstance(getIntent().getIntExtra(GartaNiaApplication.EXTRA_TAB_INDEX, 1))).commit();
        }
    }
}
