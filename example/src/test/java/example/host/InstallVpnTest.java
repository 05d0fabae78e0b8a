/*
 * Signs up and installs the VPN, then reads back what the install left behind. It opens the
 * strongSwan profile store, expects exactly one IKEv2-EAP profile holding the phone and password,
 * and checks that the certificate under the profile's alias matches the stub server's bytes.
 */
package example.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;

import co.gartania.sdk.R;

/** Installing the VPN profile: the server's certificate is stored and the profile made. */
public class InstallVpnTest extends GartaNiaHost {

    @Test
    public void installStoresTheCertificateAndMakesTheProfile() throws Exception {
        signUp("+15550200", "vpn-pass");
        installVpn();

        assertNotNull(find(R.id.connect_disconnect_button));
        // The data source must be opened before reading and is closed right after, because only
        // the returned list is needed.
        VpnProfileDataSource profiles = new VpnProfileDataSource(app).open();
        List<VpnProfile> all = profiles.getAllVpnProfiles();
        profiles.close();
        assertEquals(1, all.size());
        VpnProfile profile = all.get(0);
        assertEquals(VpnType.IKEV2_EAP, profile.getVpnType());
        assertEquals("+15550200", profile.getUsername());
        assertEquals("vpn-pass", profile.getPassword());
        // strongSwan's local certificate store must be loaded before use; null, null loads it
        // without a stream or password.
        KeyStore store = KeyStore.getInstance("LocalCertificateStore");
        store.load(null, null);
        Certificate stored = store.getCertificate(profile.getCertificateAlias());
        assertNotNull(stored);
        // Comparing encoded bytes checks that the stored certificate is exactly the server's, not
        // just that some certificate is present.
        assertArrayEquals(server.certificate(), stored.getEncoded());
    }
}
