/*
 * Stand-in for the test operator, who can't be had: it holds the test keys in stubs/keys and issues
 * member certificates. A device proves its key with an ECDSA signature over the purpose text and
 * the Base64 key, as Identity signs it; every signing here checks that proof against the sent key
 * first. Local members are issued under the members CA (assets/members.cer); the online service
 * issues under its online issuer, which chains to assets/online-root.cer.
 *   usb REQUEST.json MEMBERSHIP.json [NAME]   signs a saved USB enrollment request into a membership file
 *   friend KREQ1.… [NAME]                     signs a friend request into a KIN1. invitation
 */
package org.zennero.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

public final class Operator {
    /** stubs/keys, found from the working directory of the build. */
    public static final Path KEYS = Path.of("stubs/keys");
    public static final long DAY = 86_400_000L;

    public static PrivateKey key(String name) throws Exception {
        String pem = Files.readString(KEYS.resolve(name + ".key")).replaceAll("-----[A-Z ]+-----|\\s", "");
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    public static X509Certificate certificate(Path file) throws Exception {
        return certificate(Files.readAllBytes(file));
    }

    public static X509Certificate certificate(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    public static X509Certificate membersCa() throws Exception { return certificate(Path.of("src/main/assets/members.cer")); }

    public static PublicKey publicKey(String b64) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(decode(b64)));
    }

    /** Checks an ECDSA proof made by the device key over the given text. */
    public static void verify(String publicB64, String signed, String proofB64) throws Exception {
        verify(publicKey(publicB64), signed, proofB64);
    }

    public static void verify(PublicKey key, String signed, String proofB64) throws GeneralSecurityException {
        Signature check = Signature.getInstance("SHA256withECDSA");
        check.initVerify(key);
        check.update(signed.getBytes(StandardCharsets.UTF_8));
        if (!check.verify(decode(proofB64))) throw new GeneralSecurityException("Proof does not match the key");
    }

    /** Checks the v1 enrollment proof of a local code request (Identity.request). */
    static void checkEnroll(JSONObject request) throws Exception {
        String pub = request.getString("public");
        verify(pub, "Zennero enroll v1\n" + request.getString("code") + "\n" + pub, request.getString("proof"));
    }

    /** Issues a certificate with subject CN=name for the key, valid from now for the given days. */
    public static X509Certificate issue(String publicB64, String name, X509Certificate issuer, PrivateKey issuerKey, long days) throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                issuer.getSubjectX500Principal(), new BigInteger(64, new SecureRandom()), new Date(now - 60_000L),
                new Date(now + days * DAY), new X500Principal("CN=" + name), publicKey(publicB64))
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
    }

    /** A certificate for a local member under the members CA, valid for a year. */
    public static X509Certificate member(String publicB64, String name) throws Exception {
        return issue(publicB64, name, membersCa(), key("members-ca"), 365);
    }

    static String b64(byte[] data) { return Base64.getEncoder().encodeToString(data); }

    static byte[] decode(String b64) { return Base64.getMimeDecoder().decode(b64); }

    /** A new one-time code of 24 hex digits. */
    static String code() {
        byte[] random = new byte[12];
        new SecureRandom().nextBytes(random);
        return HexFormat.of().withUpperCase().formatHex(random);
    }

    /** An HTTPS server at that address with the key of that name in stubs/keys and its certificate; not yet started. */
    static HttpsServer https(InetSocketAddress at, String keyName, X509Certificate certificate) throws Exception {
        char[] password = keyName.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry(keyName, key(keyName), password, new Certificate[] { certificate });
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(at, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    /** A USB request (Identity.request) signed into a membership file's JSON. */
    public static JSONObject signUsb(JSONObject request, String name) throws Exception {
        checkEnroll(request);
        return new JSONObject().put("certificate", b64(member(request.getString("public"), name).getEncoded()));
    }

    /** A KREQ1. friend request (Identity.friendRequest) signed into a KIN1. invitation. */
    public static String signFriend(String kreq, String name) throws Exception {
        JSONObject request = new JSONObject(new String(Base64.getUrlDecoder().decode(kreq.trim().substring(6)), StandardCharsets.UTF_8));
        String pub = request.getString("public");
        verify(pub, "Zennero friend request v1\n" + pub, request.getString("proof"));
        byte[] der = member(pub, name).getEncoded();
        return "KIN1." + Base64.getUrlEncoder().withoutPadding().encodeToString(der);
    }

    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "usb" -> Files.writeString(Path.of(args[2]), signUsb(new JSONObject(Files.readString(Path.of(args[1]))),
                    args.length > 3 ? args[3] : "Local member").toString());
            case "friend" -> System.out.println(signFriend(args[1], args.length > 2 ? args[2] : "Local member"));
            default -> throw new IllegalArgumentException("usb REQUEST MEMBERSHIP [NAME] | friend KREQ1.… [NAME]");
        }
    }
}
