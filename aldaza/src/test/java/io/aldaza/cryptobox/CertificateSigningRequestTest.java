/*
 * Builds a certificate signing request for an address and parses its PEM text back with Spongy
 * Castle. The test checks that the address is the subject's common name and that the request's
 * signature verifies with the public key held by the same object.
 */
package io.aldaza.cryptobox;

import org.junit.jupiter.api.Test;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

class CertificateSigningRequestTest {

    @Test
    void pemParsesWithAddressAsCommonNameAndValidSignature() throws Exception {
        CertificateSigningRequest csr = new CertificateSigningRequest("ab12");
        // toString gives PEM text, which PEMParser reads as a PKCS#10 request.
        PKCS10CertificationRequest request = (PKCS10CertificationRequest) new PEMParser(new StringReader(csr.toString())).readObject();
        assertEquals("ab12", IETFUtils.valueToString(request.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()));
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getKeyPair().getPublic())));
    }

}
