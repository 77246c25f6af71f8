/*
 * Holds the string literals shared across the outbox package: keys that name fields of Json
 * messages, plus values such as action names, the request endpoint and response words. Keeping
 * them in one place means a change of spelling is made once.
 */
package io.aldaza.outbox;

class Constants {
    static final String KEY_ACTION = "action";
    static final String KEY_FROM = "from";
    static final String KEY_TO = "to";
    static final String KEY_TARGET = "target";
    static final String KEY_UID = "uid";
    static final String KEY_UIDS = "uids";
    static final String KEY_ERROR = "error";
    static final String KEY_PARENT = "parent";
    static final String KEY_DEBUG = "debug";
    static final String KEY_PUSHID = "pushid";
    static final String KEY_FETCH = "fetch";
    static final String KEY_EXIST = "exist";
    static final String KEY_ID = "id";
    static final String KEY_RE = "re";
    static final String KEY_TIK = "tik";
    static final String KEY_TOK = "tok";
    static final String KEY_SEQ = "seq";
    static final String KEY_SET = "set";
    static final String KEY_ACK = "ack";
    static final String KEY_END = "end";
    /**
     * APIClient fills this with the current time in milliseconds as a decimal string, but only
     * when the message lacks it.
     */
    static final String KEY_MYSEQ = "myseq";
    /**
     * APIClient sets the configured user under this key on every message it adds.
     */
    static final String KEY_SUBJECT = "subject";
    static final String KEY_PAYLOAD = "payload";
    /**
     * APIClient tags each shared payload with this key set to ENDPOINT_REQUEST.
     */
    static final String KEY_ENDPOINT = "endpoint";
    static final String KEY_RESPONSE_UIDS = "response.uids";

    // values
    static final String KEYWORD_CLOUD = "cloud";
    static final String KEYWORD_REST = "rest";
    static final String ENDPOINT_REQUEST = "request";
    static final String BAD_ACCESS = "bad access";
    static final String ACTION_BIND = "bind";
    static final String ACTION_REGISTER = "unit.add";
    static final String ACTION_UNREGISTER = "unit.del";
    static final String ACTION_SUBSCRIBE = "unit.group";
    static final String ACTION_UNSUBSCRIBE = "unit.break";
    static final String ACTION_RESOLVE = "unit.resolve";
    static final String ACTION_EXIST = "unit.exist";
    static final String ACTION_REGISTER_PUSH = "gcm.register";
    static final String API_RESPONSE = "response";
    static final String API_RESULT = "result";
    static final String API_SUCCESS = "success";
    static final String API_FAILURE = "failure";
    static final String API_UNKNOWN = "unknown";
    static final String API_YES = "yes";
    static final String API_NO = "no";
}
