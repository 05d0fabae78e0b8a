/*
 * Stand-in for the strongSwan Android client's local certificate store
 * (org.strongswan.android.security.LocalCertificateStore), which can't be had here. It keeps the
 * certificates the app installs, each under an alias: as DER files in the app's files directory once
 * a context is set (see LocalCertificateKeyStoreProvider.register), in memory before that.
 */
package org.strongswan.android.security;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The certificates of the "LocalCertificateStore" key store.
 */
public class LocalCertificateStore {
    private static final String DIRECTORY = "certificates";
    private static final Map<String, byte[]> sMemory = new LinkedHashMap<String, byte[]>();
    private static Context sContext;

    /**
     * Makes the store keep its certificates in the files directory of this context's application.
     */
    static synchronized void setContext(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The alias under which a certificate equal to this one is stored, or null.
     */
    public String getCertificateAlias(Certificate certificate) {
        if (certificate == null) {
            return null;
        }
        for (String alias : aliases()) {
            if (certificate.equals(getCertificate(alias))) {
                return alias;
            }
        }
        return null;
    }

    synchronized List<String> aliases() {
        List<String> aliases = new ArrayList<String>();
        File directory = directory();
        if (directory == null) {
            aliases.addAll(sMemory.keySet());
            return aliases;
        }
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                aliases.add(decode(file.getName()));
            }
        }
        Collections.sort(aliases);
        return aliases;
    }

    synchronized boolean containsAlias(String alias) {
        File directory = directory();
        if (directory == null) {
            return sMemory.containsKey(alias);
        }
        return new File(directory, encode(alias)).isFile();
    }

    /**
     * The certificate stored under this alias, or null.
     */
    synchronized Certificate getCertificate(String alias) {
        byte[] encoded;
        File directory = directory();
        if (directory == null) {
            encoded = sMemory.get(alias);
        } else {
            encoded = read(new File(directory, encode(alias)));
        }
        if (encoded == null) {
            return null;
        }
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the certificate under the alias, replacing what was stored there.
     */
    synchronized void addCertificate(String alias, Certificate certificate) throws IOException {
        byte[] encoded;
        try {
            encoded = certificate.getEncoded();
        } catch (CertificateException e) {
            throw new IOException(e);
        }
        File directory = directory();
        if (directory == null) {
            sMemory.put(alias, encoded);
            return;
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't create " + directory);
        }
        FileOutputStream out = new FileOutputStream(new File(directory, encode(alias)));
        try {
            out.write(encoded);
        } finally {
            out.close();
        }
    }

    synchronized boolean deleteCertificate(String alias) {
        File directory = directory();
        if (directory == null) {
            return sMemory.remove(alias) != null;
        }
        return new File(directory, encode(alias)).delete();
    }

    private static File directory() {
        return sContext != null ? new File(sContext.getFilesDir(), DIRECTORY) : null;
    }

    private static byte[] read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int offset = 0;
                while (offset < data.length) {
                    int n = in.read(data, offset, data.length - offset);
                    if (n < 0) {
                        break;
                    }
                    offset += n;
                }
                return data;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String encode(String alias) {
        try {
            return URLEncoder.encode(alias, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String fileName) {
        try {
            return URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
