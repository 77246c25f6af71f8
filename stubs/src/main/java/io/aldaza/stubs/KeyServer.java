/*
 * Serves two HTTPS endpoints on the loopback address with the Authority's server context. answer
 * parses the JSON body, checks apikey and routes the request to register or lookup, which share
 * the in-memory users map. Every outcome, errors included, is sent with status 200 and a JSON
 * body, so a client tells failure only by the error field.
 */
package io.aldaza.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

/**
 * Stands in for the key distribution server (KDS) that aldaza's cryptobox/PublicKeyLookup reaches
 * through io.aldaza.SSLClient: HTTPS on localhost, a JSON body POSTed to /pki/registerUser or
 * /pki/getUIDInfo and a JSON answer {crt, kdc, eck, ecks} or {error}. User certificates are issued
 * by the Authority's KDC certificate; registered users are kept in memory only.
 */
public final class KeyServer {
    private final HttpsServer server;
    private final Authority authority;
    private final String apiKey;
    /** address -> the answer for it: crt, kdc, eck, ecks. */
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();

    KeyServer(Authority authority, int port, String apiKey) throws Exception {
        this.authority = authority;
        this.apiKey = apiKey;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(authority.serverContext()));
        server.createContext("/pki/registerUser", exchange -> answer(exchange, this::register));
        server.createContext("/pki/getUIDInfo", exchange -> answer(exchange, this::lookup));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, Function<JsonObject, JsonObject> handler) throws IOException {
        JsonObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            JsonObject request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            answer = apiKey.equals(text(request, "apikey")) ? handler.apply(request) : error("Invalid API key.");
        } catch (RuntimeException e) {
            answer = error("Bad request: " + e.getMessage());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Checks the CSR's signature, that its CN is the uid and that ecks signs eck with the CSR's key,
     * then issues the certificate and remembers the user (a new registration replaces an old one).
     */
    private JsonObject register(JsonObject request) {
        try {
            String uid = text(request, "uid");
            String eck = text(request, "eck");
            String ecks = text(request, "ecks");
            Object parsed = new PEMParser(new StringReader(text(request, "csr"))).readObject();
            if (!(parsed instanceof PKCS10CertificationRequest)) {
                return error("csr is not a PEM certificate signing request.");
            }
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) parsed;
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(csr.getSubjectPublicKeyInfo()))) {
                return error("CSR signature is invalid.");
            }
            RDN[] cn = csr.getSubject().getRDNs(BCStyle.CN);
            if (cn.length != 1 || !IETFUtils.valueToString(cn[0].getFirst().getValue()).equals(uid)) {
                return error("CSR common name does not match uid.");
            }
            KeyFactory keys = KeyFactory.getInstance("EC");
            // This first decode and parse only checks that eck is an X.509-encoded EC public key;
            // a malformed one throws and becomes a Registration failed error.
            keys.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(eck)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(keys.generatePublic(new X509EncodedKeySpec(csr.getSubjectPublicKeyInfo().getEncoded())));
            verifier.update(Base64.getDecoder().decode(eck));
            if (!verifier.verify(Base64.getDecoder().decode(ecks))) {
                return error("ecks is not a signature of eck by the CSR's key.");
            }
            JsonObject user = new JsonObject();
            user.addProperty("crt", Authority.pem(authority.issueUser(csr.getSubjectPublicKeyInfo(), uid)));
            user.addProperty("kdc", Authority.pem(authority.kdc()));
            user.addProperty("eck", eck);
            user.addProperty("ecks", ecks);
            users.put(uid, user);
            return user;
        } catch (Exception e) {
            return error("Registration failed: " + e);
        }
    }

    private JsonObject lookup(JsonObject request) {
        JsonObject user = users.get(text(request, "uid"));
        return user != null ? user : error("Unknown uid.");
    }

    private static String text(JsonObject request, String key) {
        if (!request.has(key)) {
            throw new IllegalArgumentException("missing " + key);
        }
        return request.get(key).getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }
}
