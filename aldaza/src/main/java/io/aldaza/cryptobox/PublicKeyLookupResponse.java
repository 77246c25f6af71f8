/*
 * Holds two key arrays and an address in final fields. The getters return the stored arrays
 * themselves rather than copies, so changes made by callers are shared.
 */
package io.aldaza.cryptobox;

class PublicKeyLookupResponse {

    private final byte[] publicNegotiationKey;
    private final byte[] verificationKey;
    private final String address;

    PublicKeyLookupResponse(byte[] publicNegotiationKey, byte[] verificationKey, String address) {
        this.publicNegotiationKey = publicNegotiationKey;
        this.verificationKey = verificationKey;
        this.address = address;
    }

    byte[] getPublicNegotiationKey() {
        return publicNegotiationKey;
    }

    byte[] getVerificationKey() {
        return verificationKey;
    }

    String getAddress() {
        return address;
    }

}
