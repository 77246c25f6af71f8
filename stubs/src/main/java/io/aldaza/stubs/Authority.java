/*
 * Builds or reloads a small EC certificate hierarchy in a PKCS12 store. load returns one JVM-wide
 * instance: it reads ca.p12 when present, or else generates root, KDC and server key pairs on
 * secp256r1 and issues their certificates. issue signs every certificate, user ones included, with
 * SHA256withECDSA. save and write store the keystores on disk through a temporary file and a
 * rename.
 */
package io.aldaza.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stands in for the key server's certificate authority: a root certificate, a KDC certificate
 * signed by the root that issues the user certificates, and a TLS certificate for localhost
 * (SAN DNS:localhost, IP:127.0.0.1) signed by the root that both stub servers present. All of it
 * lives in ca.p12 in one folder and is reused when present, beside truststore.p12, which holds the
 * root for JVMs that must trust the stubs (-Djavax.net.ssl.trustStore).
 */
final class Authority {
    static final char[] PASSWORD = "changeit".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The CA of this JVM: a JVM's default SSLContext trusts one root only. */
    private static Authority shared;

    private final KeyStore store;
    private final File dir;
    private final KeyStore.PrivateKeyEntry root;
    private final KeyStore.PrivateKeyEntry kdc;
    private final KeyStore.PrivateKeyEntry server;

    private Authority(KeyStore store, File dir) throws Exception {
        this.store = store;
        this.dir = dir;
        KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(PASSWORD);
        root = (KeyStore.PrivateKeyEntry) store.getEntry("root", protection);
        kdc = (KeyStore.PrivateKeyEntry) store.getEntry("kdc", protection);
        server = (KeyStore.PrivateKeyEntry) store.getEntry("server", protection);
    }

    /**
     * The CA kept in dir (ca.p12), made there when absent. Once a JVM has one, later calls reuse it
     * and write it into their dir, so all stubs of one JVM share one root.
     */
    static synchronized Authority load(File dir) throws Exception {
        dir = dir.getAbsoluteFile();
        // Once an instance exists, the dir argument only receives copies: a ca.p12 already in
        // another dir is overwritten with the shared one rather than read.
        if (shared != null) {
            if (!dir.equals(shared.dir)) {
                shared.save(dir);
            }
            return shared;
        }
        File file = new File(dir, "ca.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD);
            }
            shared = new Authority(store, dir);
            return shared;
        }
        store.load(null, null);
        KeyPair rootKeys = keyPair();
        KeyPair kdcKeys = keyPair();
        KeyPair serverKeys = keyPair();
        X500Name rootName = name("Stub Root CA");
        X500Name kdcName = name("Stub KDC");
        X509Certificate rootCert = issue(rootName, rootKeys.getPrivate(), rootName, rootKeys, true, null);
        X509Certificate kdcCert = issue(rootName, rootKeys.getPrivate(), kdcName, kdcKeys, true, null);
        X509Certificate serverCert = issue(rootName, rootKeys.getPrivate(), name("localhost"), serverKeys, false,
            new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        store.setKeyEntry("root", rootKeys.getPrivate(), PASSWORD, new Certificate[]{rootCert});
        store.setKeyEntry("kdc", kdcKeys.getPrivate(), PASSWORD, new Certificate[]{kdcCert, rootCert});
        store.setKeyEntry("server", serverKeys.getPrivate(), PASSWORD, new Certificate[]{serverCert, rootCert});
        shared = new Authority(store, dir);
        shared.save(dir);
        return shared;
    }

    /**
     * Writes ca.p12 and truststore.p12 (the root alone) into dir.
     */
    private void save(File dir) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("root", root());
        dir.mkdirs();
        write(new File(dir, "truststore.p12"), trust);
        write(new File(dir, "ca.p12"), store);
    }

    /**
     * Issues a currently valid end-entity certificate, signed by the KDC, for key with CN = cn.
     */
    X509Certificate issueUser(SubjectPublicKeyInfo key, String cn) throws Exception {
        X500Name issuer = new JcaX509CertificateHolder((X509Certificate) kdc.getCertificate()).getSubject();
        return issue(issuer, kdc.getPrivateKey(), name(cn), key, false, null);
    }

    X509Certificate root() {
        return (X509Certificate) root.getCertificate();
    }

    X509Certificate kdc() {
        return (X509Certificate) kdc.getCertificate();
    }

    /**
     * A server-side TLS context presenting the localhost certificate.
     */
    SSLContext serverContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", server.getPrivateKey(), PASSWORD, server.getCertificateChain());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    static String pem(X509Certificate certificate) throws IOException {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(certificate);
        }
        return text.toString();
    }

    /**
     * Writes through a temporary file and a rename, so a reader never sees half a file.
     */
    static void write(File file, byte[] data) throws IOException {
        File temp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
        Files.write(temp.toPath(), data);
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    void writeRootPem(File file) throws IOException {
        write(file, pem(root()).getBytes(StandardCharsets.US_ASCII));
    }

    private static void write(File file, KeyStore store) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, PASSWORD);
        write(file, out.toByteArray());
    }

    private static X509Certificate issue(X500Name issuer, PrivateKey issuerKey, X500Name subject, KeyPair keys,
                                         boolean ca, GeneralNames altNames) throws Exception {
        return issue(issuer, issuerKey, subject, SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()), ca, altNames);
    }

    private static X509Certificate issue(X500Name issuer, PrivateKey issuerKey, X500Name subject, SubjectPublicKeyInfo key,
                                         boolean ca, GeneralNames altNames) throws Exception {
        long now = System.currentTimeMillis();
        // Validity runs from 86,400,000 ms (one day) before now to 10 × 365 days after it, which
        // is 315,360,000,000 ms; the L suffix keeps this product in long arithmetic.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM),
            new Date(now - 86_400_000L), new Date(now + 10 * 365 * 86_400_000L), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.keyUsage, true,
            new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
        if (altNames != null) {
            builder.addExtension(Extension.subjectAlternativeName, false, altNames);
        }
        return new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
    }

    private static X500Name name(String cn) {
        return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, cn).build();
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }
}
