package io.aldaza.util;

public abstract class Http {

    /**
     * Decodes an HTTP body: a chunked body is joined from its chunks, any other is returned as is.
     *
     * @param body HTTP body, without the header.
     * @return Decoded body.
     */
    public static String decode(final String body) {
        if (!body.matches("(?s)[0-9a-fA-F]+\r\n.*")) return body;
        final StringBuilder decoded = new StringBuilder();
        int position = 0;
        while (true) {
            final int lineEnd = body.indexOf("\r\n", position);
            final int length = Integer.parseInt(body.substring(position, lineEnd).trim(), 16);
            if (length == 0) return decoded.toString();
            decoded.append(body, lineEnd + 2, lineEnd + 2 + length);
            position = lineEnd + 2 + length + 2;
        }
    }
}
