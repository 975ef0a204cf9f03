package dev.lannotia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the paired desktop host, a server that can't be had here: an HTTPS server on
 * 127.0.0.1 at a free port. When it starts it makes a pairing root and a leaf signed by it with the
 * given CN, serves that chain and gives the root's PEM and the SPKI-SHA256 pin of the root. It
 * answers each request from what it received: on {@link #ECHO_PATH} a 200 whose text is the method,
 * the path and the body; on any other path a 404 that names the path. Its static certificate helpers
 * also serve tests that need chains of their own.
 */
public final class DesktopHostServer implements AutoCloseable {

    public static final String ECHO_PATH = "/v1/echo";
    private static final long DAY_MS = TimeUnit.DAYS.toMillis(1);
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private final HttpsServer server;
    private final X509Certificate root;

    public DesktopHostServer(String leafCn) throws Exception {
        KeyPair rootKeys = newKeyPair();
        KeyPair leafKeys = newKeyPair();
        long now = System.currentTimeMillis();
        root = issue("lannotia-pairing-root", rootKeys.getPublic(), "lannotia-pairing-root", rootKeys.getPrivate(),
            new Date(now - DAY_MS), new Date(now + DAY_MS));
        X509Certificate leaf = issue(leafCn, leafKeys.getPublic(), "lannotia-pairing-root", rootKeys.getPrivate(),
            new Date(now - DAY_MS), new Date(now + DAY_MS));

        char[] password = "stand-in".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("host", leafKeys.getPrivate(), password, new Certificate[] { leaf, root });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean served = ECHO_PATH.equals(path);
        String text = served
            ? exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body)
            : "no route: " + path;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(served ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String rootPem() {
        return pem(root);
    }

    public String pin() {
        return spkiSha256Hex(root);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** A certificate for subjectCn's key, naming issuerCn as its issuer and signed by signer. */
    public static X509Certificate issue(String subjectCn, PublicKey subjectKey, String issuerCn, PrivateKey signer,
                                        Date notBefore, Date notAfter) throws Exception {
        return issue(subjectCn, subjectKey, issuerCn, signer, notBefore, notAfter, false);
    }

    /** As above; a CA certificate carries basic constraints CA and the keyCertSign key usage. */
    public static X509Certificate issue(String subjectCn, PublicKey subjectKey, String issuerCn, PrivateKey signer,
                                        Date notBefore, Date notAfter, boolean ca) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuerCn),
            BigInteger.valueOf(SERIAL.incrementAndGet()), notBefore, notAfter, new X500Name("CN=" + subjectCn), subjectKey);
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign));
        }
        return new JcaX509CertificateConverter()
            .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }

    public static String pem(X509Certificate cert) {
        try {
            return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String spkiSha256Hex(X509Certificate cert) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
