/*
 * Runs one TCP connection on its own thread. connect stores the callbacks and starts the thread,
 * which connects with a 10-second timeout, reports the connection, then passes text in chunks of
 * up to 8192 characters to the read callback until the stream ends or fails. The drop callback
 * follows cleanup on that same thread. write runs on the caller's thread, and close ends the loop
 * by closing the socket under the blocking read.
 */
package io.aldaza.outbox;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

class AsyncSocket extends Thread {
    private String host;
    private int port;
    private int timeout = 10000;
    private DropCallback dropCallback;
    private ReadCallback readCallback;
    private BufferedReader in;
    private BufferedWriter out;
    private Socket socket;
    private boolean running = true;
    private ConnectCallback connectCallback;

    void connect(String host, int port, ConnectCallback connectCallback, DropCallback dropCallback, ReadCallback readCallback) {
        this.host = host;
        this.port = port;
        this.connectCallback = connectCallback;
        this.dropCallback = dropCallback;
        this.readCallback = readCallback;
        start();
    }

    @Override
    public void run() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

            connectCallback.call(null);
            while (running) {
                var cbuf = new char[8192];
                var length = in.read(cbuf, 0, 8192);
                if (length == -1)
                    throw new Exception("End of stream.");
                var chunk = new String(Arrays.copyOfRange(cbuf, 0, length));
                readCallback.call(null, chunk);
            }
        }
        catch (Exception x) {
            // connection failed or ended; cleaned up below
        }
        finally {
            try {
                socket.close();
                out.close();
                in.close();
            }
            catch (Exception ignored) {
                // ignore any cleanup exceptions
            }
        }
        // This runs after cleanup on every exit from run, including a failed connect, so the owner
        // learns of a refusal and of a lost connection the same way.
        dropCallback.call(null);
    }

    void write(String data, WriteCallback callback) {
        try {
            out.write(data);
            out.flush();
            // Errors are passed to the callback as its argument rather than thrown to the caller.
            callback.call(null);
        }
        catch (Exception x) {
            callback.call(x);
        }
    }

    void close() {
        try {
            // Clearing the flag alone would not wake a blocked read; closing the socket makes the
            // read throw, which ends the loop.
            running = false;
            if (socket != null)
                socket.close();
        }
        catch (IOException ignored) {
            // ignore close exceptions
        }
    }

    interface WriteCallback {
        void call(Throwable error, Object... args);
    }

    interface ReadCallback {
        void call(Throwable error, Object... args);
    }

    interface DropCallback {
        void call(Throwable error, Object... args);
    }

    interface ConnectCallback {
        void call(Throwable error, Object... args);
    }
}
