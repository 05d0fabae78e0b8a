/*
 * Stand-in for the strongSwan Android client's VPN type (org.strongswan.android.data.VpnType), which
 * can't be had here. Only the type the SDK sets on its profile exists.
 */
package org.strongswan.android.data;

/**
 * The kind of IKE connection a profile makes.
 */
public enum VpnType {
    /** IKEv2 with EAP user name and password authentication. */
    IKEV2_EAP
}
