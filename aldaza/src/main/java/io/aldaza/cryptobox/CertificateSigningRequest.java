/*
 * Builds a PKCS#10 certificate signing request in the constructor. A fresh key pair is generated,
 * its public key is placed under the subject CN=address, the request is signed with the private
 * key using SHA256withECDSA, and the PEM text is stored for toString. getKeyPair returns the pair
 * whose public key the request carries.
 */
package io.aldaza.cryptobox;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CertificateSigningRequest {

    private static final String SIGN_ALG = "SHA256withECDSA";

    private final KeyPair keyPair;
    private final String address;
    private final String pemRepresentation;

    public CertificateSigningRequest(String address) {
        // keyPair and address must both be assigned before createCSR runs, since it reads both
        // fields.
        keyPair = Crypto.generateKeyPair();
        this.address = address;
        pemRepresentation = createCSR();
    }

    private String createCSR() {
        try {
            PKCS10CertificationRequestBuilder csrBuilder = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=" + address), keyPair.getPublic());
            ContentSigner signer = new JcaContentSignerBuilder(SIGN_ALG).build(keyPair.getPrivate());
            StringWriter stringWriter = new StringWriter();
            JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);
            pemWriter.writeObject(csrBuilder.build(signer));
            // Closing flushes the buffered PEM writer into the StringWriter; reading the buffer
            // before close could return incomplete text.
            pemWriter.close();
            return stringWriter.getBuffer().toString();
        } catch (OperatorCreationException | IOException e) {
            // Checked signer and IO failures become an unchecked SecurityException, so the
            // constructor declares no exceptions.
            throw new SecurityException("Couldn't create CSR.");
        }
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    @Override
    public String toString() {
        return pemRepresentation;
    }

}
