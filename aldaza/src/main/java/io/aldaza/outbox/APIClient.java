/*
 * Sends messages over HTTP through the Transport base class. add stamps each message with the user
 * as subject and, when it has none, a millisecond-time sequence, then hands it to put. The
 * overridden hooks build GET request lines and split and measure responses. share sends each
 * payload from getClearCache to the notifier as UTF-8 bytes tagged with the request endpoint.
 */
package io.aldaza.outbox;

import io.aldaza.Json;
import io.aldaza.Notifier;
import io.aldaza.util.Http;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import static io.aldaza.outbox.Constants.*;

class APIClient extends Transport {
    private final Notifier notifier;
    private final String user;

    APIClient(Notifier notifier, String host, int port, String apiKey, String user) {
        super(host, port, apiKey);
        this.notifier = notifier;
        this.user = user;
    }

    public void add(Json message) {
        var subjectedMessage = new Json(message);
        subjectedMessage.set(KEY_SUBJECT, user);
        if (!subjectedMessage.has(KEY_MYSEQ))
            subjectedMessage.set(KEY_MYSEQ, Long.toString(System.currentTimeMillis()));
        put(subjectedMessage);
    }

    @Override
    String encodePacket(String packet) {
        return String.format("GET /packet/%s?format=packet HTTP/1.1\r\nHost: %s:%d\r\n\r\n", packet, host, port);
    }

    @Override
    String decodePacket(String packet) {
        return Http.decode(packet);
    }

    @Override
    int getHeaderLength(String buffer) {
        var separator = buffer.indexOf("\r\n\r\n");
        return separator != -1 ? separator + 4 : 0;
    }

    @Override
    int getPacketLength(String buffer) {
        var headerLength = getHeaderLength(buffer);

        // This matches a content-length header only when it is the last header, directly followed
        // by the blank line; any other response falls through to the chunked terminator search.
        var pattern = Pattern.compile("content-length:\\s*(\\d+)\\s*\r\n\r\n", Pattern.CASE_INSENSITIVE);
        var matcher = pattern.matcher(buffer);
        if (matcher.find())
            return Integer.parseInt(matcher.group(1));

        var separator = buffer.indexOf("\r\n0\r\n\r\n");
        // In the chunked case, a terminator at index 50 after a 20-character header gives 50 - 20
        // + 7 = 37, the body up to the end of the 7-character final chunk; the method returns 0
        // when neither form is found.
        return separator != -1 ? separator - headerLength + 7: 0;
    }

    @Override
    void share() {
        for (var payload : getClearCache())
            notifier.notify(payload.toEncoded().getBytes(StandardCharsets.UTF_8), new Json().set(KEY_ENDPOINT, ENDPOINT_REQUEST));
    }
}
