/*
 * Tests the certificate checks of CustomX509TrustManager against a small PKI that is built in
 * memory. A self-signed root signs each server certificate. The root is stored alone in a PKCS12
 * trust store that the JSSE system properties point to. Each test builds a chain, varying names,
 * extended key usage, the chain's end or the signing key. It then expects checkServerTrusted
 * either to pass or to throw.
 */
package ir.zennovik.appsanutils.security;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomX509TrustManagerTest {

    private static final String ROOT = "CN=Test Root CA";
    /**
     * Non-critical subject alternative name holding an exact DNS name and a one-label wildcard
     * under example.test.
     */
    private static Extension san;
    /**
     * Non-critical extended key usage naming only TLS server authentication; tests leave it out to
     * get a certificate the manager must refuse.
     */
    private static Extension serverAuth;
    private static KeyPair rootKeys;
    private static KeyPair serverKeys;
    private static X509Certificate root;

    @BeforeAll
    static void trustRoot(@TempDir Path dir) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        rootKeys = generator.generateKeyPair();
        serverKeys = generator.generateKeyPair();
        root = rootCertificate(rootKeys);
        san = Extension.create(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "www.example.test"),
                new GeneralName(GeneralName.dNSName, "*.example.test")}));
        serverAuth = Extension.create(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // A PKCS12 key store must be loaded, here with null input to start empty, before entries
        // can be added.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("root", root);
        Path file = dir.resolve("truststore.p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            trustStore.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /**
     * Builds a self-signed CA certificate, with subject and issuer both ROOT. It has critical
     * basic constraints marking a CA and a critical key usage of certificate and CRL signing.
     */
    private static X509Certificate rootCertificate(KeyPair keys) throws Exception {
        return issue(ROOT, keys.getPublic(), ROOT, keys.getPrivate(),
                Extension.create(Extension.basicConstraints, true, new BasicConstraints(true)),
                Extension.create(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
    }

    /**
     * Signs a certificate for the subject key with the issuer's private key using SHA256withRSA.
     * The validity runs from one minute before now to one hour after, so it is already valid when
     * checked. The nanosecond clock gives serial numbers that differ between calls, and the
     * extensions are added in the order given.
     */
    private static X509Certificate issue(String subject, PublicKey key, String issuer, PrivateKey signer,
                                         Extension... extensions) throws Exception {
        Instant now = Instant.now();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(System.nanoTime()), Date.from(now.minusSeconds(60)), Date.from(now.plusSeconds(3600)),
                new X500Name(subject), key);
        for (Extension extension : extensions) {
            builder.addExtension(extension);
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    private static X509Certificate server(Extension... extensions) throws Exception {
        return issue("CN=www.example.test", serverKeys.getPublic(), ROOT, rootKeys.getPrivate(), extensions);
    }

    /**
     * Builds a new manager for each check, with the resource identifier as the host name the chain
     * must match, and "RSA" as the auth type.
     */
    private static void check(String resourceIdentifier, X509Certificate... chain) throws CertificateException {
        new CustomX509TrustManager(resourceIdentifier).checkServerTrusted(chain, "RSA");
    }

    @Test
    void acceptsSanAndWildcardNames() throws Exception {
        X509Certificate server = server(san, serverAuth);
        assertDoesNotThrow(() -> check("www.example.test", server, root));
        // The wildcard stands in for exactly one label, so api.example.test matches it.
        assertDoesNotThrow(() -> check("api.example.test", server, root));
    }

    @Test
    void rejectsNamesThatDoNotMatch() throws Exception {
        X509Certificate server = server(san, serverAuth);
        assertThrows(CertificateException.class, () -> check("other.test", server, root));
        assertThrows(CertificateException.class, () -> check("example.test", server, root));
        assertThrows(CertificateException.class, () -> check("a.www.example.test", server, root));
    }

    @Test
    void rejectsServerCertificateWithoutServerAuth() throws Exception {
        X509Certificate server = server(san);
        assertThrows(CertificateException.class, () -> check("www.example.test", server, root));
    }

    @Test
    void rejectsChainEndingWithoutCrlSign() throws Exception {
        X509Certificate server = server(san, serverAuth);
        // The chain holds only the server certificate, so its last element lacks the key usage the
        // root carries.
        assertThrows(CertificateException.class, () -> check("www.example.test", server));
    }

    @Test
    void rejectsRootOutsideTheTrustStore() throws Exception {
        KeyPair otherKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate otherRoot = rootCertificate(otherKeys);
        // The other root has the same name as the trusted one but a different key. The server
        // certificate claims the trusted issuer name but carries the other key's signature.
        X509Certificate server = issue("CN=www.example.test", serverKeys.getPublic(), ROOT, otherKeys.getPrivate(), san, serverAuth);
        assertThrows(CertificateException.class, () -> check("www.example.test", server, otherRoot));
    }

    @Test
    void rejectsEmptyChainOrAuthType() throws Exception {
        CustomX509TrustManager trustManager = new CustomX509TrustManager("www.example.test");
        X509Certificate[] chain = {server(san, serverAuth), root};
        // Both checks expect an argument error, not a certificate error: one for a zero-length
        // chain and one for an empty auth type.
        assertThrows(IllegalArgumentException.class, () -> trustManager.checkServerTrusted(new X509Certificate[0], "RSA"));
        assertThrows(IllegalArgumentException.class, () -> trustManager.checkServerTrusted(chain, ""));
    }
}
