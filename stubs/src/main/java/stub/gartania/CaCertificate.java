// Stand-in for the VPN CA certificate that the mobile-data SDK downloads (001_sdk,
// CertificateDownloadTask, GET <origin>/download/android): a self-signed X.509 v3 CA certificate made
// at start with a fresh RSA key, written in DER by the small ASN.1 writer below and signed with
// SHA256withRSA.
package stub.gartania;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

final class CaCertificate {

    private static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
    private static final String COMMON_NAME = "2.5.4.3";
    private static final String ORGANIZATION = "2.5.4.10";
    private static final String BASIC_CONSTRAINTS = "2.5.29.19";
    private static final String KEY_USAGE = "2.5.29.15";
    private static final DateTimeFormatter UTC_TIME =
            DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);

    final byte[] der;
    final X509Certificate certificate;

    CaCertificate(String commonName, String organization) throws GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        Instant now = Instant.now();

        byte[] algorithm = seq(oid(SHA256_WITH_RSA), new byte[]{0x05, 0x00});
        byte[] name = seq(
                tlv(0x31, seq(oid(ORGANIZATION), tlv(0x0C, organization.getBytes(StandardCharsets.UTF_8)))),
                tlv(0x31, seq(oid(COMMON_NAME), tlv(0x0C, commonName.getBytes(StandardCharsets.UTF_8)))));
        byte[] validity = seq(
                tlv(0x17, UTC_TIME.format(now.minus(Duration.ofDays(1))).getBytes(StandardCharsets.US_ASCII)),
                tlv(0x17, UTC_TIME.format(now.plus(Duration.ofDays(3650))).getBytes(StandardCharsets.US_ASCII)));
        // basicConstraints cA=TRUE and keyUsage keyCertSign|cRLSign, both critical
        byte[] extensions = tlv(0xA3, seq(
                seq(oid(BASIC_CONSTRAINTS), new byte[]{0x01, 0x01, (byte) 0xFF},
                        tlv(0x04, seq(new byte[]{0x01, 0x01, (byte) 0xFF}))),
                seq(oid(KEY_USAGE), new byte[]{0x01, 0x01, (byte) 0xFF},
                        tlv(0x04, new byte[]{0x03, 0x02, 0x01, 0x06}))));
        byte[] tbs = seq(
                tlv(0xA0, tlv(0x02, new byte[]{0x02})),
                tlv(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray()),
                algorithm,
                name,
                validity,
                name,
                keys.getPublic().getEncoded(),
                extensions);

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);

        der = seq(tbs, algorithm, tlv(0x03, bits));
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        certificate.verify(keys.getPublic());
    }

    private static byte[] seq(byte[]... parts) {
        return tlv(0x30, parts);
    }

    /** One DER element: tag, definite length, then the parts one after another. */
    private static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.writeBytes(p);
        }
        int len = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(len >>> (8 * i));
            }
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static byte[] oid(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            long v = Long.parseLong(arcs[i]);
            int groups = Math.max(1, (64 - Long.numberOfLeadingZeros(v) + 6) / 7);
            for (int g = groups - 1; g >= 0; g--) {
                out.write((int) ((v >>> (7 * g)) & 0x7F) | (g > 0 ? 0x80 : 0));
            }
        }
        return tlv(0x06, out.toByteArray());
    }
}
