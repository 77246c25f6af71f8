/*
 * Test support used by the integration tests: it starts the stub servers, sets this JVM's default
 * TLS trust properties to their trust store, builds a Json config pointing at the stub ports and
 * root PEM, and provides folder, polling and UTF-8 helpers. start must run before config, which
 * reads the ports and PEM path from the running stubs.
 */
package io.aldaza;

import io.aldaza.stubs.Stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Starts the stub servers in-process on free ports, with this JVM trusting their root, and gives
 * the Cryptobox config for them and fresh folders under target/.
 */
public final class TestStubs {
    /**
     * Each key goes both to Stubs.start and into config, so the servers and the clients built from
     * the config hold the same value.
     */
    public static final String KDS_KEY = "test-kds-key";
    public static final String MSG_KEY = "0123456789abcdef0123456789abcdeffedcba9876543210fedcba9876543210";

    private TestStubs() {
    }

    /**
     * Both ports are given as 0, and the ports actually used are read back later through
     * keyServer().port() and messageServer().port().
     */
    public static Stubs start(boolean msgTls) throws Exception {
        Stubs stubs = Stubs.start(new File("target/stubs"), 0, KDS_KEY, 0, MSG_KEY, msgTls);
        // These are JVM-wide system properties, so each call replaces the trust store set by any
        // earlier call.
        System.setProperty("javax.net.ssl.trustStore", stubs.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", Stubs.TRUST_STORE_PASSWORD);
        return stubs;
    }

    public static Json config(Stubs stubs) {
        // Tests change single entries on this object, for example setting kds_cache_expiration to
        // 0 or adding the RiksKit settings.
        return new Json()
            .set("kds_root_certificate", stubs.rootPem().getPath())
            .set("kds_host", "localhost")
            .set("kds_port", stubs.keyServer().port())
            .set("kds_api_key", KDS_KEY)
            .set("msg_host", "localhost")
            .set("msg_port", stubs.messageServer().port())
            .set("msg_api_key", MSG_KEY)
            .set("kds_cache_expiration", 86400);
    }

    /** A folder under target/ that no earlier run used. */
    public static File dir(String name) {
        // nanoTime makes the name different on every call, and the folder itself is not created
        // here.
        return new File("target/storage/" + name + "-" + System.nanoTime());
    }

    public static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
        // Waits up to 20 seconds, then fails the test with "nothing arrived" instead of returning
        // null.
        T item = queue.poll(20, TimeUnit.SECONDS);
        assertNotNull(item, "nothing arrived");
        return item;
    }

    public static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String text(byte[] utf8) {
        return new String(utf8, StandardCharsets.UTF_8);
    }
}
