/*
 * Carries an access response with a base64 signature and converts it to and from a Json message.
 * getMessageStructure writes the action, version, result, key id, sender and signature fields, and
 * adds the key only when access was granted. fromMessageStructure first checks an incoming Json
 * with verifyMessageStructure, then rebuilds a Response from its fields and wraps it with the
 * signature.
 */
package io.aldaza.riks.box;

import io.aldaza.Json;

import static io.aldaza.riks.util.Constants.*;

class SignedResponse extends Response {

    final String b64Signature;

    SignedResponse(Response response, String b64Signature) {
        super(response.keyId, response.sender, response.b64Key, response.accessGranted());
        this.b64Signature = b64Signature;
    }

    Json getMessageStructure() {
        Json message = new Json()
                .set(ACTION, ACCESS_RESP)
                .set(VERSION, VERSION_VAL)
                .set(ACCESS_RESULT, accessGranted)
                .set(KEY_ID, keyId)
                .set(SENDER, sender)
                .set(SIGNATURE, b64Signature);
        // A denied response carries no key field, which matches the parse check that requires KEY
        // only for a positive result.
        if (accessGranted())
            message.set(KEY, b64Key);
        return message;
    }

    private static boolean verifyMessageStructure(Json messageStructure) {
        if (!messageStructure.has(ACTION)) return false;
        if (!messageStructure.get(ACTION).toString().equals(ACCESS_RESP)) return false;
        if (!messageStructure.has(VERSION)) return false;
        if (!messageStructure.get(VERSION).toString().equals(VERSION_VAL)) return false;

        if (!messageStructure.has(KEY_ID) || !messageStructure.has(ACCESS_RESULT) || !messageStructure.has(SENDER) || !messageStructure.has(SIGNATURE)) return false;
        // KEY is required only when the result text equals RESULT_POS_VAL, so any other result
        // value passes without it.
        if (messageStructure.get(ACCESS_RESULT).toString().equals(RESULT_POS_VAL) && !messageStructure.has(KEY)) return false;
        return true;
    }

    static SignedResponse fromMessageStructure(Json messageStructure) {
        if (!verifyMessageStructure(messageStructure))
            throw new IllegalArgumentException("Message structure is not a valid message structure.");

        String keyId = messageStructure.get(KEY_ID).toString();
        boolean result = messageStructure.get(ACCESS_RESULT).toString().equals(RESULT_POS_VAL);
        String sender = messageStructure.get(SENDER).toString();
        // Any result other than RESULT_POS_VAL counts as denied, so the key stays null and KEY is
        // never read.
        String b64Key = result ? messageStructure.get(KEY).toString() : null;
        String b64Signature = messageStructure.get(SIGNATURE).toString();

        Response response = new Response(keyId, sender, b64Key, result);
        return new SignedResponse(response, b64Signature);
    }

}
