package io.aldaza.example;

import io.aldaza.Future;
import io.aldaza.riks.Message;
import io.aldaza.riks.RiksKit;

import java.nio.charset.StandardCharsets;

/**
 * Two users on the stubs, both configured by default.config: alice encrypts a message in a key
 * space; bob's kit asks alice for the key, her whitelist allows bob, and bob reads the message.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        RiksKit alice = new RiksKit("alice@example.org", "alice's password",
                (uid, keySpace, keyID) -> new Future<>(uid.equals("bob@example.org")));
        RiksKit bob = new RiksKit("bob@example.org", "bob's password",
                (uid, keySpace, keyID) -> new Future<>(false));

        Message message = new Message("Hello, Bob!".getBytes(StandardCharsets.UTF_8), new byte[0], new byte[0]);
        byte[] encrypted = alice.encryptMessage(message, "greetings").get();
        System.out.println("alice sent: " + new String(encrypted, StandardCharsets.UTF_8));

        Future<Message> read = bob.decryptMessage(encrypted).onError(e -> {
            System.out.println("bob could not read it: " + e);
            System.exit(1);
        });
        System.out.println("bob read: " + new String(read.get().getSecretData(), StandardCharsets.UTF_8));
        System.exit(0);
    }

}
