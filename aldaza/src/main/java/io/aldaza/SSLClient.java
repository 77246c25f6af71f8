/*
 * Opens a fresh HTTPS connection for each post, sends the JSON body as UTF-8, and returns the
 * response body as a string.
 */
package io.aldaza;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts JSON to an HTTPS server that the JVM's default trust store accepts.
 */
public class SSLClient {

    private final String host;
    private final int port;

    public SSLClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String post(String path, Json body) throws IOException {
        // A leading slash is added to the path, so "v1/keys" becomes "/v1/keys".
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https", host, port, "/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The request body is written and its stream closed before the response is requested.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toUTF8());
        }
        // For statuses of 400 and above, getInputStream would throw, so the error body is read
        // instead. As a result, callers receive the body text without the status code.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

}
