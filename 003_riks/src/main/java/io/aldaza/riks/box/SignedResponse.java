package io.aldaza.riks.box;

import io.apptimate.outbox.Values;

class SignedResponse extends Response {

    final String b64Signature;

    SignedResponse(Response response, String b64Signature) {
        super(response.keyId, response.sender, response.b64Key, response.accessGranted());
        this.b64Signature = b64Signature;
    }

    Values getMessageStructure() {
        Values v = Values.init()
                .set("ACTION", "ACCESS_RESP")
                .set("VERSION", "1.0.1")
                .set("RESULT", accessGranted)
                .set("KEY_ID", keyId)
                .set("SENDER", sender)
                .set("SIGNATURE", b64Signature);
        if (accessGranted())
            v.set("KEY", b64Key);
        return v;
    }

    private static boolean verifyMessageStructure(Values messageStructure) {
        if (!messageStructure.containsKey("ACTION")) return false;
        if (!messageStructure.getString("ACTION").equals("ACCESS_RESP")) return false;
        if (!messageStructure.containsKey("VERSION")) return false;
        if (!messageStructure.getString("VERSION").equals("1.0.1")) return false;

        if (!messageStructure.containsKey("KEY_ID") && !messageStructure.containsKey("RESULT") && !messageStructure.containsKey("SENDER") && !messageStructure.containsKey("SIGNATURE")) return false;
        if (messageStructure.getString("RESULT").equals("GRANTED") && !messageStructure.containsKey("KEY")) return false;
        return true;
    }

    static SignedResponse fromMessageStructure(Values messageStructure) {
        if (!verifyMessageStructure(messageStructure))
            throw new IllegalArgumentException("Message structure is not a valid message structure.");

        String keyId = messageStructure.getString("KEY_ID");
        String r = messageStructure.getString("RESULT");
        boolean result = r.equals("GRANTED");
        String sender = messageStructure.getString("SENDER");
        String b64Key = messageStructure.getString("KEY");
        String b64Signature = messageStructure.getString("SIGNATURE");

        Response response = new Response(keyId, sender, b64Key, result);
        return new SignedResponse(response, b64Signature);
    }

}
