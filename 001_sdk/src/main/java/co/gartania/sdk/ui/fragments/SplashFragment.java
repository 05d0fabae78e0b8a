/*
 * Requests the device's state as soon as its view exists, shows a spinner while it waits and, once
 * the reply parses, picks the next screen for the main container. handleDevice saves the token and
 * phone number for signed-in devices. hasVpnProfile, which RegistrationFragment also uses, decides
 * between InstallVPN and UI. A failed or unreadable reply shows a RETRY snack that runs the same
 * check again.
 */
package co.gartania.sdk.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.network.CallBackListener;
import co.gartania.sdk.network.NetworkTask;
import co.gartania.sdk.pojo.DeviceResponse;
import co.gartania.sdk.utils.GsonUtils;
import co.gartania.sdk.utils.ServerError;
import co.gartania.sdk.utils.UserInterface;

import java.util.List;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

/**
 * Asks the server about this device (GET device). A device without an account goes to
 * Registration, one without a VPN profile to InstallVPN, and the rest to UI on the tab in the
 * arguments.
 */
public final class SplashFragment extends Fragment {

    private final String TAG = "GartaNia Splash UserInterface";

    private ProgressBar progressSplash;

    @Override
    public void onPause() {
        super.onPause();
        UserInterface.dismissSnack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splash, container, false);
        progressSplash = (ProgressBar) view.findViewById(R.id.progress_splash);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Running the check here rather than in onCreate means progressSplash already exists. The
        // check also repeats every time this shared instance is put back into the container and
        // its view is rebuilt.
        checkDevice();
    }

    final void checkDevice() {
        // The spinner is shown on every check, including one started from RETRY.
        progressSplash.setVisibility(View.VISIBLE);
        NetworkTask networkTask = new NetworkTask(getActivity(), false, NetworkTask.GET);
        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String response, ServerError error) {
                if (!isAdded()) {
                    return;
                }
                // INVISIBLE hides the spinner but keeps its space in the layout.
                progressSplash.setVisibility(View.INVISIBLE);
                DeviceResponse deviceResponse = null;
                // Parsing failures are caught and treated like a network error, which leads to the
                // RETRY snack.
                if (error == null && response != null) {
                    try {
                        deviceResponse = GsonUtils.getInstance().fromJson(response, DeviceResponse.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (deviceResponse != null) {
                    handleDevice(deviceResponse);
                } else {
                    String message = error != null ? error.getResponseMessage() : "Some error occurred.";
                    UserInterface.showSnack(message, true, getView(), "RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkDevice();
                        }
                    });
                }
            }
        });
        networkTask.execute("device");
    }

    /**
     * Keeps the device's token, which NetworkTask sends with every request, and picks the next
     * screen.
     */
    final void handleDevice(DeviceResponse deviceResponse) {
        // Boolean.TRUE.equals treats a null flag as false, so isRegistered true with isLinked null
        // still sends the user to Registration.
        boolean hasAccount = Boolean.TRUE.equals(deviceResponse.getIsRegistered())
                && Boolean.TRUE.equals(deviceResponse.getIsLinked())
                && deviceResponse.getToken() != null;

        Fragment next;
        if (!hasAccount) {
            next = Registration.getInstance();
        } else {
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            ed.putString("token", deviceResponse.getToken());
            // When no registered number comes back, any phone number stored earlier stays in
            // place.
            if (deviceResponse.getRegisteredNumber() != null) {
                ed.putString("phone", deviceResponse.getRegisteredNumber());
            }
            ed.apply();

            if (!hasVpnProfile(getActivity())) {
                next = InstallVPN.getInstallVPN();
            } else {
                // A missing "tabIndex" key gives 0 and absent arguments give 1. For example,
                // Splash.getInstance(2) leads to UI.getInstance(2).
                int tabIndex = getArguments() != null ? getArguments().getInt("tabIndex") : 1;
                next = UI.getInstance(tabIndex);
            }
        }
        ((GartaNiaApplication) getActivity().getApplication())
                .getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.gartania_main_container, next)
                .commit();
    }

    /**
     * True when the strongSwan store holds a VPN profile, which InstallVPN makes.
     */
    static boolean hasVpnProfile(Context context) {
        VpnProfileDataSource vpnProfileDataSource = new VpnProfileDataSource(context);
        // The data source is opened before reading and closed right after. The list has been read
        // by then, so its size is still valid.
        vpnProfileDataSource.open();
        List<VpnProfile> vpnProfiles = vpnProfileDataSource.getAllVpnProfiles();
        vpnProfileDataSource.close();
        // Any stored profile counts; zero profiles means InstallVPN.
        return vpnProfiles.size() > 0;
    }

}
