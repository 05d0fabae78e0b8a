/*
 * Shows a form for changing the account password and then sets the device VPN up again with the
 * new credentials. Submit checks the three fields with validFields and sends the old and new
 * passwords as a form-encoded PUT to "me/change-password". A reply with passwordChanged true
 * stores the new password under "pass". It then starts downloadCertificate, which hands the stream
 * to installCertificate. That method stores the certificate and replaces every saved VPN profile
 * with one built from the stored "phone" and "pass". It then asks for VPN permission, and
 * onActivityResult shows the success alert. Any other reply shows a retry snack, and a 401 error
 * sends the user to the splash screen. The profile data source is opened in onCreateView and
 * closed at the end of installCertificate.
 */
package co.gartania.sdk.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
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
import android.widget.ImageView;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.network.CallBackListener;
import co.gartania.sdk.network.CertificateDownloadTask;
import co.gartania.sdk.network.FileDownloadListener;
import co.gartania.sdk.network.NetworkTask;
import co.gartania.sdk.utils.ServerError;
import co.gartania.sdk.utils.UserInterface;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.security.LocalCertificateStore;

public final class ChangePasswordFragment extends Fragment {

    private final String TAG = "GartaNia ChangePassword UserInterface";
    private ImageView ivBack;
    private Button tvCancel;
    EditText etOldPassword;
    EditText etNewPassword;
    EditText etRepeatPassword;
    Button bSubmit;

    public TextView topBarTitle;
    public VpnProfile vpnProfile;
    public VpnProfileDataSource vpnProfileDataSource;
    public String password;
    public String userName;

    private int tag = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        UserInterface.dismissSnack();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container
            , Bundle savedInstanceState) {

        // The view is inflated without attaching it to the container, because the fragment manager
        // adds the returned view itself.
        final View view = inflater.inflate(R.layout.password_reset, container, false);


        ivBack = (ImageView) view.findViewById(R.id.iv_back);
        bSubmit = (Button) view.findViewById(R.id.b_submit);
        etOldPassword = (EditText) view.findViewById(R.id.et_old_password);
        etNewPassword = (EditText) view.findViewById(R.id.et_new_password);
        etRepeatPassword = (EditText) view.findViewById(R.id.et_repeat_new_password);
        tvCancel = (Button) view.findViewById(R.id.tv_cancel);
        topBarTitle = (TextView) view.findViewById(R.id.textView_top_bar_title);

        // Every view created for this fragment starts with all three password fields empty.
        etOldPassword.setText("");
        etNewPassword.setText("");
        etRepeatPassword.setText("");

        // The data source stays open until installCertificate closes it after inserting the new
        // profile.
        this.vpnProfileDataSource = new VpnProfileDataSource(getActivity());
        this.vpnProfileDataSource.open();

        // In SDK mode the title size comes from the top_bar_title_size_sdk dimension instead of
        // the layout.
        if (GartaNiaApplication.isSDK)
            topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.top_bar_title_size_sdk));


        // Back and Cancel do the same thing: clear the fields, hide the keyboard and pop this
        // fragment off the back stack at once.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etOldPassword.setText("");
                etNewPassword.setText("");
                etRepeatPassword.setText("");
                UserInterface.hideKeyboard(getActivity(), v);
                getFragmentManager().popBackStackImmediate();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etOldPassword.setText("");
                etNewPassword.setText("");
                etRepeatPassword.setText("");
                UserInterface.hideKeyboard(getActivity(), v);
                getFragmentManager().popBackStackImmediate();
            }
        });

        bSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserInterface.hideKeyboard(getActivity(), v);
                // Nothing is sent unless validFields passes; on failure the bad field already
                // shows its error and has focus.
                if (validFields()) {

                    // The values are captured as finals so the retry handler below can put them
                    // back after the callback has cleared the fields.
                    final String oldPassword = etOldPassword.getText().toString().trim();
                    final String newPassword = etNewPassword.getText().toString().trim();


                    RequestBody requestBody = new FormEncodingBuilder()
                            .add("oldPassword", oldPassword)
                            .add("newPassword", newPassword)
                            .build();

                    // The network task reports back through the CallBackListener with the raw
                    // response string and a ServerError, which is null when the call succeeded.
                    NetworkTask networkTask = new NetworkTask(getActivity(), requestBody, true, NetworkTask.PUT);
                    networkTask.setCallbackListener(new CallBackListener() {
                        @Override
                        public void callback(String response, final ServerError error) {
                            // The fields are cleared on every reply, successful or not, so the
                            // password text does not stay on screen.
                            etOldPassword.setText("");
                            etNewPassword.setText("");
                            etRepeatPassword.setText("");

                            JSONObject responseJson;
                            try {
                                // an error comes with no response; it then takes the "Try again" path
                                responseJson = new JSONObject(response != null ? response : "{}");

                                // Only an explicit passwordChanged true counts as success; a
                                // missing key, false or the "{}" used for an absent response all
                                // lead to the retry snack.
                                if (responseJson.has("passwordChanged") && responseJson.getBoolean("passwordChanged")) {

                                    // The new password must be saved before downloadCertificate
                                    // runs, because installCertificate reads "pass" back from
                                    // these preferences to build the VPN profile. Swapping the two
                                    // steps would store the old password in the profile.
                                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                                    ed.putString("pass", newPassword);
                                    ed.apply();

                                    downloadCertificate();
                                } else {

                                    UserInterface.showSnack("Try again", true, getView(), "RETRY", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // A 401 means the session is no longer valid, so the
                                            // main container is swapped for Splash.getInstance(2)
                                            // instead of retrying.
                                            if (error != null && error.getResponseCode() == 401) {
                                                ((GartaNiaApplication) getActivity().getApplication())
                                                        .getChildFragmentManager().beginTransaction().replace(R.id.gartania_main_container, Splash.getInstance(2)).commit();
                                            } else {
                                                // The repeat field is refilled with the new password
                                                // so validFields' match check passes, and
                                                // performClick resubmits through this same listener.
                                                etOldPassword.setText(oldPassword);
                                                etNewPassword.setText(newPassword);
                                                etRepeatPassword.setText(newPassword);
                                                bSubmit.performClick();
                                            }
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    networkTask.execute("me/change-password");
                }
            }
        });

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserInterface.hideKeyboard(getActivity(), v);
            }
        });

        return view;
    }

    /**
     * Fetches "certificate/android" and passes the stream to installCertificate. A null stream
     * shows a snack whose RETRY calls this method again, and there is no limit on how often the
     * user can retry.
     */
    final void downloadCertificate(){
        CertificateDownloadTask certificateDownloadTask = new CertificateDownloadTask(getActivity(), true);
        certificateDownloadTask.setFileDownloadListener(new FileDownloadListener() {
            @Override
            public void onSuccess(InputStream is) {
                if (is != null) {
                    installCertificate(is);
                } else {
                    UserInterface.showSnack("Certificate download failed", true, getView(), "RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            downloadCertificate();
                        }
                    });
                }
            }
        });
        certificateDownloadTask.execute("certificate/android");
    }

    /**
     * Reads the login ("phone") and the password just saved ("pass") for the profile below. Both
     * come back null if those keys were never written.
     */
    private void installCertificate(InputStream is){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        userName = prefs.getString("phone", null);
        password = prefs.getString("pass", null);

        X509Certificate certificate = null;
        boolean installed = false;

        try {
            // "LocalCertificateStore" is the keystore type used with the strongSwan classes
            // imported here. load(null, null) must run before setCertificateEntry, or KeyStore
            // throws KeyStoreException.
            KeyStore store = KeyStore.getInstance("LocalCertificateStore");
            store.load(null, null);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            certificate = (X509Certificate) factory.generateCertificate(is);
            // The certificate is stored under the fixed alias "GartaNia", so a later install
            // overwrites the same entry. Resetting TrustedCertificateManager makes it re-read its
            // certificates on the next load.
            store.setCertificateEntry("GartaNia", certificate);
            TrustedCertificateManager.getInstance().reset();
            installed = true;
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Any of the four caught exceptions leaves installed false. The RETRY action then starts
        // again from the download, not from the install.
        if (!installed) {
            UserInterface.showSnack("Certificate install failed", true, getView(), "RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadCertificate();
                }
            });
            return;
        }

        // The profile steps need the data source opened in onCreateView.
        if (vpnProfileDataSource == null) return;

        // Every stored profile is deleted first, so after the insert below the new "GartaNia"
        // profile is the only one left.
        List<VpnProfile> profiles = vpnProfileDataSource.getAllVpnProfiles();

        if (profiles.size() > 0) {
            for (VpnProfile vpnProfile : profiles) {
                vpnProfileDataSource.deleteVpnProfile(vpnProfile);
            }
        }

        // The profile uses IKEv2 with EAP, authenticating with the stored phone as username and
        // the new password. Its certificate alias is derived from the certificate just stored, so
        // the profile points at that entry.
        vpnProfile = new VpnProfile();
        vpnProfile.setName("GartaNia");
        vpnProfile.setGateway("vpn.staging.example");
        vpnProfile.setVpnType(VpnType.IKEV2_EAP);
        vpnProfile.setUsername(this.userName);
        vpnProfile.setPassword(this.password);
        vpnProfile.setCertificateAlias(new LocalCertificateStore().getCertificateAlias(certificate));

        System.out.println("ALIAS : " + new LocalCertificateStore().getCertificateAlias(certificate));

        vpnProfileDataSource.insertProfile(vpnProfile);
        // Ask for VPN permission if it has not been granted yet
        Intent serviceIntent = VpnService.prepare(getActivity());
        if (serviceIntent != null) {
            startActivityForResult(serviceIntent, 0);
        } else {
            onActivityResult(0, Activity.RESULT_OK, null);
        }

        vpnProfileDataSource.close();

        try {
            // Any exception from loading the trusted certificates is only printed and does not
            // change what the user sees.
            TrustedCertificateManager certman = TrustedCertificateManager.getInstance().load();

            Hashtable<String, X509Certificate> certificates = certman.getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL);
            for (Map.Entry<String, X509Certificate> entry : certificates.entrySet()) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request and result codes are not checked: every return from the consent screen shows the
     * success alert. Its button pops this fragment off the back stack.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {

        UserInterface.showOKAlert(getActivity(), "Password changed successfully!", false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getFragmentManager().popBackStackImmediate();
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure, so only one field gets an error and
     * focus. Example: old "a", new "b", repeat "c" passes the two length checks, fails the match,
     * marks the repeat field and returns false. It returns true only when both passwords are
     * non-empty and the new and repeat texts are exactly equal.
     */
    final boolean validFields() {

        if (etOldPassword.getText().length() == 0) {
            etOldPassword.setError("Old Password");
            etOldPassword.requestFocus();
        } else if (etNewPassword.getText().length() == 0) {
            etNewPassword.setError("New Password");
            etNewPassword.requestFocus();
        } else if (!etNewPassword.getText().toString().equals(etRepeatPassword.getText().toString())) {
            etRepeatPassword.setError("Passwords do not match");
            etRepeatPassword.requestFocus();
        } else return true;
        return false;
    }
}
