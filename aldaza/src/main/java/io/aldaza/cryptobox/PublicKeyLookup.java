/*
 * Talks to a key server with JSON POSTs over SSL, either to register an address or to fetch
 * another address's keys. registerAddress creates a signing key pair inside a CSR and a separate
 * encryption key pair. It sends both, with a signature over the encryption key, and checks that
 * the response echoes them. Both paths go through post. post checks the returned certificates
 * against the root, takes the verification key from the user certificate, verifies the encryption
 * key's signature with it and reads the address from the certificate's CN.
 */
package io.aldaza.cryptobox;

import com.google.gson.JsonSyntaxException;

import io.aldaza.Json;
import io.aldaza.SSLClient;
import io.aldaza.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;

class PublicKeyLookup {
    private final String apiKey;
    private final CertificateValidator certificateValidator;
    /**
     * Each post gets a new SSLClient for the host and port given at construction.
     */
    private final Supplier<SSLClient> sslClientFactory;

    PublicKeyLookup(final String host, final int port, final String apiKey, final X509Certificate rootCertificate) {
        this.apiKey = apiKey;
        this.certificateValidator = new CertificateValidator(rootCertificate);
        this.sslClientFactory = () -> new SSLClient(host, port);
    }

    /**
     * Returns the private encryption key first and the CSR's private signing key second; the
     * password is sent as the revocation pass.
     */
    Credentials registerAddress(final String address, final String password) throws PublicKeyLookupException {
        try {
            final CertificateSigningRequest csr = new CertificateSigningRequest(address);
            final KeyPair keyPair = io.aldaza.util.Crypto.generateKeyPair();

            // The Json is an anonymous subclass whose initializer calls set once for each request
            // field.
            final PublicKeyLookupResponse response = post(Constants.REGISTER_ADDRESS_PATH, new Json() {{
                set(Constants.ADDRESS, address);
                set(Constants.API_KEY, apiKey);
                set(Constants.REGISTER_ADDRESS_CSR, csr.toString());
                set(Constants.ENCRYPTION_KEY, Base64.encode(keyPair.getPublic().getEncoded()));
                set(Constants.ENCRYPTION_KEY_SIGNATURE, Base64.encode(io.aldaza.util.Crypto.sign(keyPair.getPublic().getEncoded(), csr.getKeyPair().getPrivate().getEncoded())));
                set(Constants.REVOCATION_PASS, password);
            }});

            // post took the verification key from the issued user certificate, so this confirms
            // that the server certified the CSR's own key.
            if (!Arrays.equals(response.getVerificationKey(), csr.getKeyPair().getPublic().getEncoded())) {
                throw new PublicKeyLookupException("Mismatch between verification key of CSR and that of the response.");
            }

            if (!Arrays.equals(response.getPublicNegotiationKey(), keyPair.getPublic().getEncoded())) {
                throw new PublicKeyLookupException("Mismatch between encryption key and that of the response.");
            }

            // The response address comes from the certificate's CN, so this checks that the
            // certificate names the registered address.
            if (!address.equals(response.getAddress())) {
                System.out.println(response.getAddress());
                throw new PublicKeyLookupException("Mismatch between address and that of the response.");
            }

            return new Credentials(keyPair.getPrivate().getEncoded(), csr.getKeyPair().getPrivate().getEncoded());
        } catch (InvalidKeyException e) {
            // An InvalidKeyException is rethrown unchecked, so PublicKeyLookupException stays the
            // only checked failure callers see.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns keys only when the user certificate's CN equals the requested address.
     */
    PublicKeyLookupResponse fetch(final String address) throws PublicKeyLookupException {
        PublicKeyLookupResponse response = post(Constants.GET_ADDRESS_INFO_PATH, new Json() {{
            set(Constants.ADDRESS, address);
            set(Constants.API_KEY, apiKey);
        }});

        if (!address.equals(response.getAddress())) {
            throw new PublicKeyLookupException("Mismatch between address and that of the response.");
        }

        return response;
    }

    /**
     * Server errors, missing fields, certificate failures, malformed JSON and I/O failures all
     * surface as PublicKeyLookupException.
     */
    private PublicKeyLookupResponse post(final String path, final Json request) throws PublicKeyLookupException {
        try {
            final Json response = Json.parse(sslClientFactory.get().post(path, request));

            // An error key in the response ends processing before the other fields are looked at.
            if (response.has(Constants.ERROR_KEY)) {
                throw new PublicKeyLookupException(response.get(Constants.ERROR_KEY).toString());
            }

            if (!response.has(Constants.USER_CERTIFICATE)) {
                throw new PublicKeyLookupException("Could not find user CRT in response.");
            }

            if (!response.has(Constants.ENCRYPTION_KEY)) {
                throw new PublicKeyLookupException("Could not find EC key in response.");
            }

            if (!response.has(Constants.ENCRYPTION_KEY_SIGNATURE)) {
                throw new PublicKeyLookupException("Could not find EC key signature in response.");
            }

            if (!response.has(Constants.KDS_CERTIFICATE)) {
                throw new PublicKeyLookupException("Could not find key distribution server key in response.");
            }

            final byte[] encryptionKey = Base64.decode(response.get(Constants.ENCRYPTION_KEY).toString());
            final byte[] encryptionKeySignature = Base64.decode(response.get(Constants.ENCRYPTION_KEY_SIGNATURE).toString());
            // Order matters: index 0 is the user certificate, whose key and CN are used below, and
            // index 1 is the key distribution server's certificate.
            final List<X509Certificate> certificateChain = new ArrayList<>();

            certificateChain.add(CertificateParser.fromPEM(response.get(Constants.USER_CERTIFICATE).toString()));
            certificateChain.add(CertificateParser.fromPEM(response.get(Constants.KDS_CERTIFICATE).toString()));

            try {
                for (X509Certificate certificate : certificateChain) {
                    // Checks the dates of each certificate against the current time, before the
                    // chain is validated against the root.
                    certificate.checkValidity();
                }
            } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                throw new PublicKeyLookupException("Certificate validation failed: %s", e.getMessage());
            }

            if (!certificateValidator.validate(certificateChain)) {
                throw new PublicKeyLookupException("Certificate chain validation failed.");
            }

            // The verification key comes from the validated user certificate, not from a JSON
            // field.
            byte[] verificationKey = certificateChain.get(0).getPublicKey().getEncoded();

            try {
                // Confirms that the encryption key was signed with the certified user key.
                if (!io.aldaza.util.Crypto.verify(encryptionKey, encryptionKeySignature, verificationKey)) {
                    throw new PublicKeyLookupException("Could not verify encryption key in response.");
                }
            } catch (InvalidKeyException e) {
                throw new PublicKeyLookupException("Response from server had invalid verfication key..");
            }

            X500Name x500name = new JcaX509CertificateHolder(certificateChain.get(0)).getSubject();
            // The first CN of the user certificate's subject is taken as the address.
            String address = IETFUtils.valueToString(x500name.getRDNs(BCStyle.CN)[0].getFirst().getValue());

            return new PublicKeyLookupResponse(encryptionKey, verificationKey, address);
        } catch (CertificateException e) {
            // Parse failures from fromPEM land here; expiry errors were already mapped above.
            throw new PublicKeyLookupException("Bad certificate in response: %s", e.toString());
        } catch (JsonSyntaxException e) {
            throw new PublicKeyLookupException("Response from server was not valid JSON.");
        } catch (IOException e) {
            throw new PublicKeyLookupException("Connection to server failed: %s", e.toString());
        }
    }
}
