package co.gartania.sdk.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * The SDK's outer container fragment, the one a host adds to its activity. Subclasses show the
 * alert screen on top of the current one.
 */
public abstract class GartaNiaFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public GartaNiaFragment() {
    }

    public abstract void showAlert();
}
