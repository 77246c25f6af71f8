/*
 * Recognises PEM certificate text by its markers and parses it into an X509Certificate.
 */
package io.aldaza.cryptobox;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

abstract class CertificateParser {

    private static final String PEM_BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String PEM_END = "-----END CERTIFICATE-----";

    /**
     * Surrounding whitespace is ignored, and only the markers at the start and end are checked,
     * not the content between them.
     */
    static boolean isPEM(String text) {
        String trimmed = text.trim();
        return trimmed.startsWith(PEM_BEGIN) && trimmed.endsWith(PEM_END);
    }

    static X509Certificate fromPEM(String pem) throws CertificateException {
        // A malformed body makes the X.509 factory throw CertificateException.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.US_ASCII)));
    }

}
