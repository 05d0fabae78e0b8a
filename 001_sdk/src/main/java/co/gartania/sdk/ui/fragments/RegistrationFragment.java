/*
 * Reads a phone number and password and sends them as a form to one of two paths, device/register
 * or device/login, chosen by the button. A reply is accepted only if it parses as DeviceResponse
 * and carries a token. The credentials and token then go to the default SharedPreferences, and the
 * main container is replaced with the next screen. Any other outcome shows a snack and leaves the
 * form as it was.
 */
package co.gartania.sdk.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.network.CallBackListener;
import co.gartania.sdk.network.NetworkTask;
import co.gartania.sdk.pojo.DeviceResponse;
import co.gartania.sdk.utils.GsonUtils;
import co.gartania.sdk.utils.ServerError;
import co.gartania.sdk.utils.UserInterface;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

/**
 * Signs this device up (POST device/register) or in (POST device/login) with phone number and
 * password. The phone and password are kept as the VPN credentials ("phone", "pass") and the
 * returned token under "token"; then InstallVPN follows, or UI when a VPN profile exists.
 */
public final class RegistrationFragment extends Fragment {

    private final String TAG = "GartaNia Registration UserInterface";

    private EditText etPhone, etPassword;
    private Button bRegister, bLogin;
    public TextView topBarTitle;

    /**
     * Clears any snack shown here whenever the screen pauses.
     */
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
        View view = inflater.inflate(R.layout.registration, container, false);

        etPhone = (EditText) view.findViewById(R.id.et_phone);
        etPassword = (EditText) view.findViewById(R.id.et_password);
        bRegister = (Button) view.findViewById(R.id.b_register);
        bLogin = (Button) view.findViewById(R.id.b_login);
        topBarTitle = (TextView) view.findViewById(R.id.textView_top_bar_title);

        if (GartaNiaApplication.isSDK)
            topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.top_bar_title_size_sdk));

        // Both buttons share submit; only the path differs.
        bRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInterface.hideKeyboard(getActivity(), v);
                submit("device/register");
            }
        });

        bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInterface.hideKeyboard(getActivity(), v);
                submit("device/login");
            }
        });

        return view;
    }

    /**
     * phone and password are final, so the callback saves the values that were sent, not what the
     * fields hold when the reply arrives. Trimming applies to the password too: " abc " is sent
     * and saved as "abc".
     */
    final void submit(String path) {
        final String phone = etPhone.getText().toString().trim();
        final String password = etPassword.getText().toString().trim();
        if (phone.length() == 0 || password.length() == 0) {
            UserInterface.showSnack("Enter your phone number and password", false, getView(), "", null);
            return;
        }

        RequestBody requestBody = new FormEncodingBuilder()
                .add("phoneNumber", phone)
                .add("password", password)
                .build();

        NetworkTask networkTask = new NetworkTask(getActivity(), requestBody, true, NetworkTask.POST);
        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String response, ServerError error) {
                // Skips a reply that arrives after the screen was removed, since getActivity()
                // would then be null.
                if (!isAdded()) {
                    return;
                }
                DeviceResponse deviceResponse = null;
                if (error == null && response != null) {
                    // A body that is not valid JSON for DeviceResponse is caught here and leaves
                    // deviceResponse null, so it is reported like a failed request.
                    try {
                        deviceResponse = GsonUtils.getInstance().fromJson(response, DeviceResponse.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A parsed reply without a token is treated as a failure.
                if (deviceResponse != null && deviceResponse.getToken() != null) {
                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    ed.putString("phone", phone);
                    ed.putString("pass", password);
                    ed.putString("token", deviceResponse.getToken());
                    // apply writes to disk in the background, but the in-memory preferences are
                    // updated at once, before the next screen reads them.
                    ed.apply();
                    // Only the password field is emptied; the phone number stays typed in.
                    etPassword.setText("");

                    // When a VPN profile is already stored, the user goes straight to UI on tab 2;
                    // otherwise InstallVPN makes the profile first. The replace adds no back-stack
                    // entry, so back does not return to this form.
                    Fragment next = SplashFragment.hasVpnProfile(getActivity()) ? UI.getInstance(2) : InstallVPN.getInstallVPN();
                    ((GartaNiaApplication) getActivity().getApplication())
                            .getChildFragmentManager()
                            .beginTransaction()
                            .replace(R.id.gartania_main_container, next)
                            .commit();
                } else {
                    // With no server error, for example a reply that lacks a token or fails to
                    // parse, the generic message is shown.
                    String message = error != null ? error.getResponseMessage() : "Some error occurred.";
                    UserInterface.showSnack(message, false, getView(), "", null);
                }
            }
        });
        networkTask.execute(path);
    }

}
