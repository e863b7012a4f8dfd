/*
 * Checks a TLS server's certificate chain on the client side. It first runs the platform's default
 * trust manager and then adds its own checks. The leaf name must match the configured identifier
 * through CN or SAN, the leaf must be within its validity dates, the last certificate in the chain
 * must have cRLSign key usage and be a CA, and the leaf must allow serverAuth. checkServerTrusted
 * runs these steps in a fixed order, and the first failure throws a CertificateException. The
 * class keeps no state besides the identifier.
 */
package ir.zennovik.appsanutils.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomX509TrustManager implements X509TrustManager {

    /**
     * matchIdentifier compares against this value by exact match or by a one-label wildcard, and a
     * null value makes every identity check fail.
     */
    private final String resourceIdentifier; // e.g., subject's common name or URL

    public CustomX509TrustManager(String resourceIdentifier) {
        this.resourceIdentifier = resourceIdentifier;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Not required for client-side implementation
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Empty input throws the unchecked IllegalArgumentException, not CertificateException, so
        // no further step runs.
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("Null or zero-length certificate chain");
        }
        if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException("Null or zero-length authentication type");
        }

        // Verify the chain against the platform's trusted root certificates
        defaultTrustManager().checkServerTrusted(chain, authType);

        // 1. Verify identity of Resource Identifier with Common Name and Subject Alternative Name
        X509Certificate serverCert = chain[0];
        // These flags record separately whether the CN matched and whether any SAN matched,
        // because the two checks below treat the combinations differently.
        boolean validCN = false;
        boolean validSAN = false;

        String cn = getCommonName(serverCert);
        // The result is null when the certificate has no SAN extension, and an empty list when the
        // extension holds no string-valued names.
        List<String> sans = getSubjectAlternativeNames(serverCert);

        if (cn != null && matchIdentifier(cn, resourceIdentifier)) {
            validCN = true;
        }

        if (sans != null) {
            for (String san : sans) {
                if (matchIdentifier(san, resourceIdentifier)) {
                    validSAN = true;
                    break;
                }
            }
        }

        // Neither the CN nor any SAN names the resource, so the chain is rejected no matter what
        // the other checks would say.
        if (!validCN && !validSAN) {
            throw new CertificateException("CN and SAN values do not match the Resource Identifier.");
        }

        if (validCN && sans != null && !validSAN) {
            throw new CertificateException("SAN value does not match the Resource Identifier.");
        }

        // 2. Verify valid before date and time, valid till date and time
        serverCert.checkValidity();

        // 3. Verify public key of Root CA certificate with the CRL Sign field as true
        checkCrlSignField(chain[chain.length - 1]);

        // 4. Verify certificate Basic Constraints and CA Flag
        checkBasicConstraints(chain[chain.length - 1]);

        // 5. Verify Server Authentication field to the ExtendedKeyUsage
        ensureServerAuthentication(serverCert);
    }

    /**
     * Returning an empty array means this manager offers no issuer list of its own.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Splits the RFC 2253 form of the subject name on commas and returns the text after the first
     * part that starts with "CN=". For example, "CN=host.test,O=Org" gives "host.test". It returns
     * null when there is no CN, and wraps any exception as a CertificateException.
     */
    private String getCommonName(X509Certificate certificate) throws CertificateException {
        try {
            String[] parts = certificate.getSubjectX500Principal().getName().split(",");
            for (String part : parts) {
                if (part.startsWith("CN=")) {
                    return part.substring(3);
                }
            }
            return null;
        } catch (Exception e) {
            throw new CertificateException("Error extracting CN from certificate", e);
        }
    }

    /**
     * Each SAN entry is a list of [type, value]. Only String values are kept and the type is
     * ignored, so DNS names and other string-form names are all matched the same way.
     */
    private List<String> getSubjectAlternativeNames(X509Certificate certificate) throws CertificateException {
        try {
            Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            if (altNames == null) {
                return null;
            }
            List<String> sans = new ArrayList<>();
            for (List<?> item : altNames) {
                if (item.size() >= 2 && item.get(1) instanceof String) {
                    sans.add((String) item.get(1));
                }
            }
            return sans;
        } catch (Exception e) {
            throw new CertificateException("Error extracting SANs from certificate", e);
        }
    }



    /**
     * Builds a CertPath from the chain and validates it with PKIX. The trust anchors are every
     * issuer the default trust manager accepts, and revocation checking is on. Any failure is
     * wrapped as a CertificateException.
     */
    private void validateCertificatePath(X509Certificate[] chain) throws CertificateException {
        try {
            CertPathValidator validator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            List<X509Certificate> certList = Arrays.asList(chain);
            CertPath certPath = cf.generateCertPath(certList);

            Set<TrustAnchor> anchors = new HashSet<>();
            for (X509Certificate ca : defaultTrustManager().getAcceptedIssuers()) {
                anchors.add(new TrustAnchor(ca, null));
            }
            PKIXParameters params = new PKIXParameters(anchors);
            params.setRevocationEnabled(true);
            validator.validate(certPath, params);
        } catch (Exception e) {
            throw new CertificateException("Certificate path validation failed", e);
        }
    }

    /**
     * Creates a new factory on every call. Initialising it with a null KeyStore loads the
     * platform's default trust store, so each server check reloads it. The first X509TrustManager
     * found is returned.
     */
    private X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException("Unable to load default trust manager", e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }

    /**
     * The check is applied to the last certificate the server sent. With a one-certificate chain,
     * that is the leaf itself. A missing KeyUsage extension returns null, and a short array also
     * fails.
     */
    private void checkCrlSignField(X509Certificate rootCert) throws CertificateException {
        boolean[] keyUsage = rootCert.getKeyUsage();
        if (keyUsage != null && keyUsage.length > 6 && keyUsage[6]) {
            // Index 6 corresponds to cRLSign (CRL Signer)
            return;
        } else {
            throw new CertificateException("CRL sign field is not available in Root CA's certificate keyUsage");
        }
    }

    /**
     * getBasicConstraints returns -1 for a non-CA certificate and the path length otherwise. A
     * CertificateException thrown inside is caught by the catch below and re-thrown as "Basic
     * Constraints validation failed", with the specific message kept as its cause.
     */
    private void checkBasicConstraints(X509Certificate rootCert) throws CertificateException {
        try {
            int pathLenConstraint = rootCert.getBasicConstraints();
            if (pathLenConstraint < 0) {
                if (pathLenConstraint == -1) {
                    // CA flag is False and Type is End Entity
                    throw new CertificateException("CA Flag is False and Type is End Entity");
                } else {
                    // CA flag and Type are not defined
                    throw new CertificateException("CA Flag is not defined and Type is not defined");
                }
            }
            // If pathLenConstraint >= 0, the certificate is valid
        } catch (Exception e) {
            throw new CertificateException("Basic Constraints validation failed", e);
        }
    }

    /**
     * A certificate without an ExtendedKeyUsage extension gives null and is rejected just like one
     * that lacks the serverAuth OID.
     */
    private void ensureServerAuthentication(X509Certificate certificate) throws CertificateException {
        try {
            List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
            boolean serverAuth = extendedKeyUsage != null && extendedKeyUsage.contains("1.3.6.1.5.5.7.3.1"); // OID for serverAuth
            if (!serverAuth) {
                throw new CertificateException("Server Authentication field is not present in ExtendedKeyUsage");
            }
        } catch (CertificateParsingException e) {
            throw new CertificateException("Error parsing ExtendedKeyUsage", e);
        }
    }

    /**
     * Uses case-sensitive equality. A wildcard covers exactly one leading label. For example,
     * "*.host.test" matches "api.host.test" because dot is 3 and the rest is "host.test". It does
     * not match "host.test", whose rest is "test", or "a.b.host.test", whose rest is
     * "b.host.test".
     */
    private boolean matchIdentifier(String certName, String resourceIdentifier) {
        if (certName == null || resourceIdentifier == null) {
            return false;
        }
        if (certName.startsWith("*.")) {
            String domain = certName.substring(2);
            // The wildcard must cover a whole label in front of the domain
            int dot = resourceIdentifier.indexOf('.');
            // dot > 0 rejects identifiers that start with a dot or contain none.
            return dot > 0 && resourceIdentifier.substring(dot + 1).equals(domain);
        }
        return certName.equals(resourceIdentifier);
    }
}
