/*
 * Stand-in for the key store implementation behind the strongSwan Android client's
 * "LocalCertificateStore" key store type, which can't be had here. It holds certificate entries only,
 * kept by LocalCertificateStore.
 */
package org.strongswan.android.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * Certificate entries only: keys are not kept. Every change is stored at once, so
 * {@link #engineStore} has nothing to do and {@link #engineLoad} takes no stream.
 */
public class LocalCertificateKeyStoreSpi extends KeyStoreSpi {
    private final LocalCertificateStore mStore = new LocalCertificateStore();

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return mStore.getCertificate(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Only certificate entries are supported");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Only certificate entries are supported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        if (alias == null || cert == null) {
            throw new KeyStoreException("An alias and a certificate are needed");
        }
        try {
            mStore.addCertificate(alias, cert);
        } catch (IOException e) {
            throw new KeyStoreException(e);
        }
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        mStore.deleteCertificate(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(mStore.aliases());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return mStore.containsAlias(alias);
    }

    @Override
    public int engineSize() {
        return mStore.aliases().size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return mStore.containsAlias(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return mStore.getCertificateAlias(cert);
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        if (stream != null) {
            throw new IOException("The store can't be written to a stream");
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        if (stream != null) {
            throw new IOException("The store can't be loaded from a stream");
        }
    }
}
