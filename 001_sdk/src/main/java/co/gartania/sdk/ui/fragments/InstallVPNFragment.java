/*
 * This fragment lets the user set up the VPN. The stored "phone" and "pass" credentials are read
 * when the view is created. A button click downloads a certificate through
 * CertificateDownloadTask. A successful stream is installed into the strongSwan local keystore,
 * and all saved VPN profiles are replaced with one IKEv2 EAP profile that uses those credentials.
 * The fragment then asks Android for VPN consent. Both the consent and the already-granted paths
 * end in onActivityResult, which after a one-second delay either moves to the next screen or
 * removes the profile and explains why.
 */
package co.gartania.sdk.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.network.CertificateDownloadTask;
import co.gartania.sdk.network.FileDownloadListener;
import co.gartania.sdk.utils.UserInterface;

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

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.security.LocalCertificateStore;

public final class InstallVPNFragment extends Fragment {

    public Button button_install_vpn;
    private final String TAG = "GartaNia Install VPN";
    public VpnProfile vpnProfile;

    /**
     * Set in onCreateView from default shared preferences. Either may stay null if its key was
     * never saved; the click handler and the profile builder depend on both.
     */
    public String password, userName;


    public InstallVPNFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.install_vpn, null);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read each time the view is built, so credentials saved later are only picked up once the
        // view is recreated.
        userName = preferences.getString("phone", null);
        password = preferences.getString("pass", null);
        button_install_vpn = view.findViewById(R.id.button_install_vpn);
        button_install_vpn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values must be present. Otherwise a snack with no action is shown and
                // nothing is downloaded.
                if(userName != null && password != null) {
                    downloadCertificate();
                } else {
                    UserInterface.showSnack("VPN credentials missing",
                            false,
                            getView(),
                            "",
                            null);
                }
            }
        });
        return view;
    }



    /**
     * A new task is built on every call, including each RETRY tap. The listener treats a null
     * stream as a failure, and its RETRY action calls this method again, so the user can repeat
     * the download until a stream arrives.
     */
    final void downloadCertificate(){


        CertificateDownloadTask certificateDownloadTask = new CertificateDownloadTask(getActivity(), true);
        certificateDownloadTask.setFileDownloadListener(new FileDownloadListener() {
            @Override
            public void onSuccess(InputStream is) {
                if(is != null) {
                    installCertificate(is);
                } else {
                    UserInterface.showSnack("Certificate download failed",
                            true,
                            getView(),
                            "RETRY",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    downloadCertificate();
                                }
                            });
                }
            }
        });
        certificateDownloadTask.execute("certificate/android");
    }


    /**
     * The order matters: store the certificate, rebuild the profiles, then request VPN consent.
     * Any keystore or certificate exception returns early, before the saved profiles are touched,
     * so existing profiles survive a failed install.
     */
    final void installCertificate(InputStream is){
        X509Certificate certificate = null;
        try {
            KeyStore store = KeyStore.getInstance("LocalCertificateStore");
            // A KeyStore must be loaded before entries can be set. Passing null for both the
            // stream and the password initializes it empty, without reading a file.
            store.load(null, null);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // A stream that does not hold an X.509 certificate throws here, and no profile is
            // built.
            certificate = (X509Certificate) certFactory.generateCertificate(is);
            // The entry is stored under "GartaNia". The profile later takes its alias from
            // LocalCertificateStore.getCertificateAlias for this same certificate, not from this
            // string.
            store.setCertificateEntry("GartaNia", certificate);
            // Resets the shared trusted-certificate manager so that its next load, as done below,
            // reflects the newly stored certificate.
            TrustedCertificateManager.getInstance().reset();
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return;
        } catch (CertificateException e) {
            e.printStackTrace();
            return;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }


        // Replace any existing profiles with a single fresh one
        VpnProfileDataSource _vpnProfileDataSource = new VpnProfileDataSource(getActivity());
        _vpnProfileDataSource.open();
        List<VpnProfile> _vpnProfiles = _vpnProfileDataSource.getAllVpnProfiles();
        if (_vpnProfiles.size() > 0) {
            for (VpnProfile _vp : _vpnProfiles) {
                _vpnProfileDataSource.deleteVpnProfile(_vp);
            }
        }



        // IKEv2 EAP authenticates with the username and password read from preferences. The server
        // is checked against the certificate installed above.
        vpnProfile = new VpnProfile();
        vpnProfile.setName("GartaNia");
        vpnProfile.setGateway("vpn.staging.example");
        vpnProfile.setVpnType(VpnType.IKEV2_EAP);
        vpnProfile.setUsername(userName);
        vpnProfile.setPassword(password);

        vpnProfile.setCertificateAlias((new LocalCertificateStore()).getCertificateAlias(certificate));
        _vpnProfileDataSource.insertProfile(vpnProfile);
        // The data source is closed before consent is requested, so the later denial branch has to
        // open its own.
        _vpnProfileDataSource.close();


        // prepare returns an Intent when the user still has to grant VPN consent, and null when it
        // is already granted. In the null case onActivityResult is called directly with request 0
        // and RESULT_OK, so both paths reach the same handling.
        Intent intent = VpnService.prepare(getActivity());

        if (intent != null) {
            startActivityForResult(intent, 0);
        } else {
           onActivityResult(0, Activity.RESULT_OK, null);
        }





        // Reloads the trust manager and reads its locally stored CA certificates. Any exception is
        // only printed and does not affect the profile or the consent flow above.
        try {
            TrustedCertificateManager _tcm = TrustedCertificateManager.getInstance().load();
            Hashtable<String, X509Certificate> _certificates = _tcm.getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL);
            for(Map.Entry<String, X509Certificate> _entry : _certificates.entrySet()){
            }
        } catch (Exception e){
            e.printStackTrace();
        }


    }


    @Override
    public void onActivityResult(final int request, final int result, final Intent data) {
        final Handler handler = new Handler();
        // Handling runs one second later; it is skipped if the fragment is detached by then
        // and getActivity() returns null.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On consent, the application's child fragment manager replaces the main
                        // container with UI.getInstance(2).
                        if(request == 0 && result == Activity.RESULT_OK){
                            ((GartaNiaApplication) getActivity().getApplication()).getChildFragmentManager().beginTransaction().replace(R.id.gartania_main_container, UI.getInstance(2)).commit();
                        } else if(request == 0){
                            // Permission denied: drop the profile that was just created
                            VpnProfileDataSource _vpnProfileDataSource = new VpnProfileDataSource(getActivity());
                            _vpnProfileDataSource.open();
                            List<VpnProfile> _vpnProfiles = _vpnProfileDataSource.getAllVpnProfiles();
                            if (_vpnProfiles.size() > 0) {
                                for (VpnProfile _vp : _vpnProfiles) {
                                    _vpnProfileDataSource.deleteVpnProfile(_vp);

                                }
                            }
                            // Shown after the profile is deleted, so the user must go through
                            // installation again to connect.
                            UserInterface.showOKAlert(getActivity(), "You have not given permission to connect to vpn. A vpn connection is needed to use GartaNia.", true, null);
                        }
                    }
                });
            }
        }, 1000);
    }

}
