/*
 * Stand-in for the security provider of the strongSwan Android client that offers the
 * "LocalCertificateStore" key store type, which can't be had here.
 */
package org.strongswan.android.security;

import android.content.Context;

import java.security.Provider;
import java.security.Security;

/**
 * Offers {@code KeyStore.getInstance("LocalCertificateStore")}.
 */
public class LocalCertificateKeyStoreProvider extends Provider {
    public static final String NAME = "LocalCertificateKeyStoreProvider";

    @SuppressWarnings("deprecation")
    public LocalCertificateKeyStoreProvider() {
        super(NAME, 1.0, "KeyStore of the certificates the app installs");
        put("KeyStore.LocalCertificateStore", LocalCertificateKeyStoreSpi.class.getName());
    }

    /**
     * Keeps the store in this context's files directory and adds the provider once.
     */
    public static synchronized void register(Context context) {
        LocalCertificateStore.setContext(context);
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new LocalCertificateKeyStoreProvider());
        }
    }
}
