package io.aldaza.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Stands in for the two servers the SDK talks to, which can't be had: starts a KeyServer (the key
 * distribution server) and a MessageServer (the outbox message service) on this machine, both
 * with the one Authority kept in a folder.
 * <p>
 * Command line: {@code Stubs <config-file> [--tls]} reads the Cryptobox config (kds_port,
 * kds_api_key, msg_port, msg_api_key, kds_root_certificate = a file path), writes the root
 * certificate PEM to kds_root_certificate and truststore.p12 (password changeit) beside it, keeps
 * the CA there, and serves until killed; --tls makes the message server speak TLS.
 */
public final class Stubs {
    public static final String TRUST_STORE_PASSWORD = "changeit";

    private final KeyServer keyServer;
    private final MessageServer messageServer;
    private final File rootPem;
    private final File trustStore;

    private Stubs(KeyServer keyServer, MessageServer messageServer, File rootPem, File trustStore) {
        this.keyServer = keyServer;
        this.messageServer = messageServer;
        this.rootPem = rootPem;
        this.trustStore = trustStore;
    }

    /**
     * Starts both servers with the CA kept in dir (made there when absent), writing dir/root.pem
     * and dir/truststore.p12. Port 0 picks a free port.
     */
    public static Stubs start(File dir, int kdsPort, String kdsApiKey, int msgPort, String msgApiKey,
                              boolean msgTls) throws Exception {
        return startWithRoot(new File(dir, "root.pem"), kdsPort, kdsApiKey, msgPort, msgApiKey, msgTls);
    }

    private static Stubs startWithRoot(File rootPem, int kdsPort, String kdsApiKey, int msgPort, String msgApiKey,
                                       boolean msgTls) throws Exception {
        File dir = rootPem.getAbsoluteFile().getParentFile();
        Authority authority = Authority.load(dir);
        authority.writeRootPem(rootPem);
        KeyServer keyServer = new KeyServer(authority, kdsPort, kdsApiKey);
        try {
            MessageServer messageServer = new MessageServer(msgTls ? authority.serverContext() : null, msgPort, msgApiKey);
            return new Stubs(keyServer, messageServer, rootPem, new File(dir, "truststore.p12"));
        } catch (Exception e) {
            keyServer.stop();
            throw e;
        }
    }

    public KeyServer keyServer() {
        return keyServer;
    }

    public MessageServer messageServer() {
        return messageServer;
    }

    /** The root certificate PEM, for kds_root_certificate. */
    public File rootPem() {
        return rootPem;
    }

    /** A PKCS12 trust store holding the root, for javax.net.ssl.trustStore. */
    public File trustStore() {
        return trustStore;
    }

    public void stop() {
        keyServer.stop();
        messageServer.stop();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: Stubs <config-file> [--tls]");
            System.exit(2);
        }
        JsonObject config = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
        boolean tls = Arrays.asList(args).contains("--tls");
        Stubs stubs = startWithRoot(new File(config.get("kds_root_certificate").getAsString()),
            config.get("kds_port").getAsInt(), config.get("kds_api_key").getAsString(),
            config.get("msg_port").getAsInt(), config.get("msg_api_key").getAsString(), tls);
        System.out.printf("Stubs: key server https://localhost:%d, message server %s localhost:%d; root %s, trust store %s (password %s)%n",
            stubs.keyServer.port(), tls ? "TLS" : "TCP", stubs.messageServer.port(),
            stubs.rootPem.getPath(), stubs.trustStore.getPath(), TRUST_STORE_PASSWORD);
        Thread.currentThread().join();
    }
}
