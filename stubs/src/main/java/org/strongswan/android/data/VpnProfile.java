/*
 * Stand-in for the strongSwan Android client's VPN profile (org.strongswan.android.data.VpnProfile),
 * which can't be had here. It holds what the SDK sets on a profile and what it reads back.
 */
package org.strongswan.android.data;

/**
 * One VPN profile: a name, the gateway, the type, the EAP credentials and the alias of the CA
 * certificate in the local certificate store. The id is -1 until the profile is stored by
 * {@link VpnProfileDataSource#insertProfile(VpnProfile)}.
 */
public class VpnProfile {
    private long mId = -1;
    private String mName;
    private String mGateway;
    private VpnType mVpnType;
    private String mUsername;
    private String mPassword;
    private String mCertificateAlias;

    public long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public VpnType getVpnType() {
        return mVpnType;
    }

    public void setVpnType(VpnType vpnType) {
        mVpnType = vpnType;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getCertificateAlias() {
        return mCertificateAlias;
    }

    public void setCertificateAlias(String alias) {
        mCertificateAlias = alias;
    }
}
