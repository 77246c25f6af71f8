package io.aldaza.cryptobox;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Accepts a chain when each certificate is signed by the next one and the last by the root.
 */
class CertificateValidator {

    private final X509Certificate rootCertificate;

    CertificateValidator(X509Certificate rootCertificate) {
        this.rootCertificate = rootCertificate;
    }

    boolean validate(List<X509Certificate> chain) {
        try {
            for (int i = 0; i < chain.size(); i++) {
                X509Certificate issuer = i + 1 < chain.size() ? chain.get(i + 1) : rootCertificate;
                chain.get(i).verify(issuer.getPublicKey());
            }
            return !chain.isEmpty();
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

}
