/*
 * Stand-in for the strongSwan Android client's CA certificate manager
 * (org.strongswan.android.logic.TrustedCertificateManager), which can't be had here. It reads the
 * certificates the app installed into the "LocalCertificateStore" key store.
 */
package org.strongswan.android.logic;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Loads the trusted CA certificates once; {@link #reset()} makes the next {@link #load()} read them
 * again.
 */
public class TrustedCertificateManager {

    public enum TrustedCertificateSource {
        /** Certificates installed by the app into the "LocalCertificateStore" key store. */
        LOCAL,
    }

    private static TrustedCertificateManager sInstance;

    private Hashtable<String, X509Certificate> mLocal = new Hashtable<String, X509Certificate>();
    private boolean mLoaded;

    private TrustedCertificateManager() {
    }

    public static synchronized TrustedCertificateManager getInstance() {
        if (sInstance == null) {
            sInstance = new TrustedCertificateManager();
        }
        return sInstance;
    }

    /**
     * Reads the certificates unless they are loaded already.
     */
    public synchronized TrustedCertificateManager load() {
        if (!mLoaded) {
            mLocal = loadLocal();
            mLoaded = true;
        }
        return this;
    }

    /**
     * Forgets the loaded certificates, e.g. after one was installed.
     */
    public synchronized void reset() {
        mLoaded = false;
    }

    /**
     * A copy of the certificates of the source, keyed by alias.
     */
    public synchronized Hashtable<String, X509Certificate> getCACertificates(TrustedCertificateSource source) {
        // The source is ignored because only LOCAL exists; the strongSwan client also has SYSTEM
        // and USER sources and returns only the chosen one.
        load();
        return new Hashtable<String, X509Certificate>(mLocal);
    }

    private static Hashtable<String, X509Certificate> loadLocal() {
        Hashtable<String, X509Certificate> certificates = new Hashtable<String, X509Certificate>();
        try {
            KeyStore store = KeyStore.getInstance("LocalCertificateStore");
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate certificate = store.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    certificates.put(alias, (X509Certificate) certificate);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certificates;
    }
}
