package co.gartania.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.GartaNiaException;
import co.gartania.sdk.ui.fragments.Alert;
import co.gartania.sdk.ui.fragments.GartaNiaFragment;
import co.gartania.sdk.ui.fragments.Splash;

/**
 * This class is the main container for the complete SDK. To start the sdk
 * use static method {@link #getInstance(int)} to get the Fragment for the whole sdk
 * Creates an instance of the fragment that will be added to the UI.
 *
 */
public class GartaNia {

    private final String TAG = "GartaNia";

    private final String clientID;
    private final String appSecret;

    /**
     * The host's credentials; the host sets them as GartaNiaApplication.mGartaNia.
     */
    public GartaNia(String clientID, String appSecret) {
        this.clientID = clientID;
        this.appSecret = appSecret;
    }

    public String getClientID() {
        return clientID;
    }

    public String getAppSecret() {
        return appSecret;
    }

    /**
     * Holds the one fragment the SDK hands out; getInstance replaces it, so callers must use the
     * returned fragment rather than keeping an older one.
     */
    public static class Singleton {

        public static GartaNiaFragment mInstance = new Container();

        // A named public static class: the support library adds no anonymous fragment.
        public static class Container extends GartaNiaFragment {

            private final String TAG = "GartaNia UserInterface";

            private int tabIndex;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                ((GartaNiaApplication) getActivity().getApplication()).setChildFragmentManager(getChildFragmentManager());
                // Without arguments the tab index falls back to 1, and it is passed on to Splash
                // when the view is created.
                tabIndex = getArguments() != null ? getArguments().getInt("tabIndex") : 1;
                // The action bar is hidden for the host activity, whichever support or platform
                // bar it uses; a null bar is left alone.
                if (getActivity() != null) {
                    if (getActivity() instanceof AppCompatActivity) {
                        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                        }
                    } else if (getActivity() instanceof Activity) {
                        if (((Activity) getActivity()).getActionBar() != null) {
                            ((Activity) getActivity()).getActionBar().hide();
                        }
                    }
                }
            }

            @Nullable
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View rootView = inflater.inflate(R.layout.fragment_share_g, container, false);
                return rootView;
            }

            @Override
            public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                // Splash is added only once the container view exists, because it is placed into
                // gartania_main_container inside this layout.
                if (savedInstanceState == null) {
                    getChildFragmentManager().beginTransaction().add(R.id.gartania_main_container, Splash.getInstance(tabIndex)).commit();
                }
            }

            @Override
            public void showAlert() {
                // Alert is added on top of whatever is in the container, not in place of it.
                getChildFragmentManager().beginTransaction().add(R.id.gartania_main_container, Alert.getInstance()).commit();
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                Fragment f = null;
                // Results reach the activity or this fragment first, so they are passed on to the
                // child currently in the container; with an empty container they go nowhere.
                f = getChildFragmentManager().findFragmentById(R.id.gartania_main_container);
                if (f != null)
                    f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Builds a new fragment of the same class each call and stores it as the shared
     * instance, with tabindex saved under "tabIndex".
     */
    public static Fragment getInstance(int tabindex) {
        try {
            // With no mGartaNia the exception is thrown and caught just below, so the previous
            // instance is still returned with its arguments replaced.
            if (GartaNiaApplication.mGartaNia == null) {
                throw new GartaNiaException("GartaNia SDK Authentication Falied");
            }

            Singleton.mInstance = (GartaNiaFragment) Singleton.mInstance.getClass().newInstance();

        } catch (Exception e) {
            e.printStackTrace();
        }
        Bundle args = new Bundle();
        args.putInt("tabIndex", tabindex);
        // setArguments is applied to whatever instance is current, even when the new instance
        // could not be created.
        Singleton.mInstance.setArguments(args);
        return Singleton.mInstance;
    }

    public static void showAlert() {
        // Goes to the instance from the last getInstance call; it is skipped while that
        // fragment is not attached.
        if (Singleton.mInstance.isAdded()) {
            Singleton.mInstance.showAlert();
        }
    }
}
