package io.aldaza.outbox;

/**
 * The socket field is only read or changed from the event loop thread.
 */
class IOWrapper {
    private final EventLoop loop;
    private final IOListener listener;
    private AsyncSocket socket = null;

    IOWrapper(IOListener listener) {
        this.listener = listener;
        loop = new EventLoop();
        loop.runInBackground();
    }

    EventLoop getEventLoop() {
        return loop;
    }

    void connect(String host, int port) {
        loop.runOrPost(() -> {
            // A previous connection is closed before it is replaced.
            doClose();

            socket = new AsyncSocket();
            socket.connect(host, port,
                    (error, args) -> loop.post(listener::onConnect),
                    (error, args) -> {
                        doClose();
                        loop.post(listener::onDrop);
                    },
                    (error, args) -> loop.post(() -> listener.onInput((String) args[0])));
        });
    }

    void write(String bytes, Callback callback) {
        loop.runOrPost(() -> {
            // With no socket, the write fails at once, so the writer is free again for the next
            // connection.
            if (socket != null)
                socket.write(bytes, (error, args) -> callback.invoke(null));
            else
                callback.invoke(new IllegalStateException("Not connected."));
        });
    }

    public interface Callback {
        void invoke(Throwable error);
    }

    public void close() {
        doClose();
        // Behind the close, so the loop closes the socket before it sees the exit.
        loop.runOrPost(loop::exit);
    }

    private void doClose() {
        loop.runOrPost(() -> {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        });
    }
}
