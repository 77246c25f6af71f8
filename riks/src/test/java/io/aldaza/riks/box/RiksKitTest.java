/*
 * Starts stub key and message servers and writes a configuration that points at them with its own
 * persistence password. It builds one kit for uid alice, shared by all tests. The tests cover
 * round trips and replay after rekeying, and refusal of altered or incomplete messages. They also
 * cover nonce uniqueness and key sharing decided by the whitelist. Persistence is checked by
 * rerunning this class's main in child JVMs.
 */
package io.aldaza.riks.box;

import io.aldaza.FileStorage;
import io.aldaza.Json;
import io.aldaza.cryptobox.PublicKeyLookupException;
import io.aldaza.riks.keys.AccessDeniedException;
import io.aldaza.riks.keys.SymKey;
import io.aldaza.riks.keys.SymKeyCache;
import io.aldaza.riks.message.Message;
import io.aldaza.riks.message.RiksMessage;
import io.aldaza.riks.message.RiksMessageEncrypter;
import io.aldaza.riks.util.ObjectEncryption;
import io.aldaza.stubs.Stubs;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(120)
class RiksKitTest {

    private static final String MSG_API_KEY = "0123456789abcdef0123456789abcdeffedcba9876543210fedcba9876543210";
    private static final String PERSISTENCE_PASSWORD = "not the built-in one";

    @TempDir
    static File dir;
    private static Stubs stubs;
    private static File config;
    private static RiksKit alice;

    @BeforeAll
    static void start() throws Exception {
        stubs = Stubs.start(new File(dir, "ca"), 0, "kds-key", 0, MSG_API_KEY, false);
        // Set before any kit is made, so connections from this JVM trust the stubs' certificates.
        System.setProperty("javax.net.ssl.trustStore", stubs.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", Stubs.TRUST_STORE_PASSWORD);
        config = new File(dir, "riks.config");
        Files.writeString(config.toPath(), new Json()
                .set("kds_root_certificate", stubs.rootPem().getPath())
                .set("kds_host", "localhost")
                .set("kds_port", stubs.keyServer().port())
                .set("kds_api_key", "kds-key")
                .set("msg_host", "localhost")
                .set("msg_port", stubs.messageServer().port())
                .set("msg_api_key", MSG_API_KEY)
                .set("kds_cache_expiration", 86400)
                .set("persistence_password", PERSISTENCE_PASSWORD).toEncoded());
        // Alice shares her keys with bob only; her whitelist answers through its callback.
        alice = kit("alice", new AsynchronousWhitelistAdapter((uid, namespace, keyId, callback) -> callback.callback(uid.equals("bob")), keyId -> {}));
    }

    @AfterAll
    static void stop() {
        stubs.stop();
    }

    /**
     * The configuration is reread for each kit. Every uid gets its own Cryptobox directory, and
     * kit data is kept under dir, so kits do not share keys.
     */
    private static RiksKit kit(String uid, RiksWhitelist whitelist) throws Exception {
        return new RiksKit(uid, "pw", Json.parse(Files.readString(config.toPath())), new FileStorage(new File(dir, uid)), new RiksFileStorage(uid, dir.getPath()), whitelist);
    }

    private static Message message() {
        return new Message("secret", "immutable", "mutable");
    }

    /**
     * The sealed form is JSON, and its KEY_ID names the key used.
     */
    private static String keyId(String sealed) {
        return Json.parse(sealed).get("KEY_ID").toString();
    }

    private static <T> void complete(CompletableFuture<T> future, T value, Exception e) {
        if (e != null) future.completeExceptionally(e); else future.complete(value);
    }

    @Test
    void decryptsItsOwnMessages() throws Exception {
        Message opened = alice.decryptMessage(alice.encryptMessage(message(), "own"));
        assertEquals("secret", opened.secret);
        assertEquals("immutable", opened.immutable);
        assertEquals("mutable", opened.mutable);

        // The asynchronous calls are chained through futures, and each get waits up to 20 seconds
        // for the previous step.
        CompletableFuture<String> sealed = new CompletableFuture<>();
        alice.encryptMessageAsync(message().secret("async"), "own", (text, e) -> complete(sealed, text, e));
        CompletableFuture<Message> decrypted = new CompletableFuture<>();
        alice.decryptMessageAsync(sealed.get(20, TimeUnit.SECONDS), (values, e) -> complete(decrypted, values, e));
        assertEquals("async", decrypted.get(20, TimeUnit.SECONDS).secret);
    }

    @Test
    void rekeyAndReplay() throws Exception {
        String before = alice.encryptMessage(message(), "replay");
        alice.rekey("replay");
        String sealed = alice.encryptMessage(message(), "replay");
        assertNotEquals(keyId(before), keyId(sealed));

        alice.decryptMessage(sealed);
        // The second decryption finds its nonce already marked. Resetting the namespace clears the
        // current key's window, which is the key that sealed this message, so it decrypts again.
        assertThrows(ReplayException.class, () -> alice.decryptMessage(sealed));
        alice.resetReplayProtector("replay");
        assertEquals("secret", alice.decryptMessage(sealed).secret);
    }

    @Test
    void aMessageFailingItsSignatureLeavesTheReplayWindow() throws Exception {
        String sealed = alice.encryptMessage(message(), "altered");
        // The same message with its nonce changed on the way to one far past the window.
        String altered = Json.parse(sealed).set("NONCE", "AAEAAA==").toEncoded();
        assertThrows(SignatureException.class, () -> alice.decryptMessage(altered));
        // Because the altered copy failed before the replay check, the window never moved past the
        // original's nonce.
        assertEquals("secret", alice.decryptMessage(sealed).secret);
    }

    @Test
    void incompleteMessagesAreRefused() throws Exception {
        Json sealed = Json.parse(alice.encryptMessage(message(), "incomplete"));
        sealed.remove("NONCE");
        // The missing nonce is refused while decoding on the calling thread, so the exception
        // comes straight from decryptMessage.
        assertThrows(IllegalArgumentException.class, () -> alice.decryptMessage(sealed.toEncoded()));
        Json response = new Json().set("ACTION", "ACCESS_RESP").set("VERSION", "1.0.1").set("KEY_ID", "AAAAAAAAAAA=").set("SENDER", "alice").set("SIGNATURE", "AA==");
        assertThrows(IllegalArgumentException.class, () -> SignedResponse.fromMessageStructure(response));
    }

    @Test
    void oneEncrypterGivesEachMessageItsOwnNonce() throws Exception {
        RiksMessageEncrypter encrypter = new RiksMessageEncrypter(new SymKey());
        RiksMessage message = new RiksMessage("alice", message());
        // Both encryptions draw from the same key's counter.
        assertNotEquals(encrypter.encrypt(message).nonce, encrypter.encrypt(message).nonce);
    }

    @Test
    void peersGetKeysTheWhitelistAllows() throws Exception {
        // The alice kit's whitelist answers true only for bob, so eve's automatic request is
        // refused.
        RiksKit bob = kit("bob", new RiksWhitelistAdapter());
        RiksKit eve = kit("eve", new RiksWhitelistAdapter());
        String sealed = alice.encryptMessage(message(), "peers");
        assertEquals("secret", bob.decryptMessage(sealed).secret);
        assertThrows(AccessDeniedException.class, () -> eve.decryptMessage(sealed));

        // Without automatic queries bob decrypts only with keys he fetched or was given ahead.
        bob.getConfiguration().set(Configuration.Property.AUTOMATIC_QUERY_ENABLED, false);
        String unknown = alice.encryptMessage(message(), "unknown");
        // Bob holds no key for this namespace and may not ask for one, so decryption fails before
        // waiting.
        assertThrows(PublicKeyLookupException.class, () -> bob.decryptMessage(unknown));
        String queried = alice.encryptMessage(message(), "queried");
        String preShared = alice.encryptMessage(message(), "preShared");
        alice.preShareKey("bob", keyId(preShared));
        // Alice's answer to the query reaches bob after the key she sent unasked.
        bob.queryForKey("alice", keyId(queried), 20000);
        assertEquals("secret", bob.decryptMessage(queried).secret);
        assertEquals("secret", bob.decryptMessage(preShared).secret);
    }

    /**
     * Run in a new JVM by restartsInANewJvm: with a message it decrypts that twice around a reset
     * of the replay protector, else it makes dave's and erin's kits too, encrypts one and decrypts it
     * once.
     */
    public static void main(String[] args) throws Exception {
        // Runs in a child whose working directory is dir, so riksdata resolves under the test's
        // temporary directory.
        RiksKit carol = new RiksKit("carol", "pw", args[0], new RiksWhitelistAdapter());
        if (args.length == 1) {
            // Dave's kit is made only for the files it writes. Erin's uses the constructor that
            // takes parsed configuration.
            new RiksKit("dave", "pw", args[0], new RiksWhitelistAdapter());
            new RiksKit("erin", "pw", Json.parse(new FileStorage().open(args[0]).read()), new FileStorage(new File("riksdata", "erin")), new RiksFileStorage("erin", "riksdata"), new RiksWhitelistAdapter());
            String sealed = carol.encryptMessage(message(), "restart");
            carol.decryptMessage(sealed);
            // The sealed message is printed last, so runJvm returns it.
            System.out.println(sealed);
        } else {
            try {
                // The replay window was saved at the first child's exit and reloaded here, so this
                // decryption is expected to be refused.
                carol.decryptMessage(args[1]);
                System.out.println("replay let through");
            } catch (ReplayException e) {
                carol.resetReplayProtector();
                System.out.println(carol.decryptMessage(args[1]).secret);
            }
        }
        // Exiting runs every kit's shutdown hook, which writes the kit's state.
        System.exit(0);
    }

    /**
     * Starts this class's main with the same classpath and trust store, with dir as the working
     * directory. It returns the last line printed, and the child is killed if it runs past 60
     * seconds.
     */
    private static String runJvm(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djavax.net.ssl.trustStore=" + stubs.trustStore().getPath(),
                "-Djavax.net.ssl.trustStorePassword=" + Stubs.TRUST_STORE_PASSWORD,
                RiksKitTest.class.getName()));
        command.addAll(List.of(args));
        File out = new File(dir, "out.txt");
        Process process = new ProcessBuilder(command).directory(dir).redirectOutput(out).redirectError(new File(dir, "err.txt")).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("JVM did not end");
        }
        List<String> lines = Files.readAllLines(out.toPath());
        return lines.get(lines.size() - 1);
    }

    @Test
    void restartsInANewJvm() throws Exception {
        String sealed = runJvm(config.getPath());
        assertTrue(new File(dir, "riksdata/carol/.key").exists());
        assertTrue(new File(dir, "riksdata/dave/.key").exists());
        // A result of secret shows the reloaded window caught the replay and the reset let the
        // message through.
        assertEquals("secret", runJvm(config.getPath(), sealed));
        // Erin's kit, made from the configuration itself, is saved at exit too; both under the
        // configured password.
        for (String uid : new String[]{"carol", "erin"}) {
            RiksFileStorage stored = new RiksFileStorage(uid, new File(dir, "riksdata").getPath());
            // Decrypting with the configured password shows that the saved keys did not use the
            // built-in default.
            assertNotNull(ObjectEncryption.decryptObject(SymKeyCache.class, stored.load("enc_keys"), (String) stored.load("salt"), PERSISTENCE_PASSWORD));
        }
    }

}
