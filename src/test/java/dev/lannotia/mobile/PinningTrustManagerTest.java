/*
 * Builds a fresh EC pairing root for each test instance and a PinningTrustManager pinned to that
 * root's PEM and SPKI-SHA256 hex. It then issues certificates with DesktopHostServer's helpers to
 * check which chains checkServerTrusted accepts and the message prefix each refusal carries. Every
 * leaf uses HOST_CERT_CN and the same leaf key. Only the issuer name, signing key, validity window
 * and presence of an intermediate vary from case to case.
 */
package dev.lannotia.mobile;

import static dev.lannotia.stubs.DesktopHostServer.issue;
import static dev.lannotia.stubs.DesktopHostServer.newKeyPair;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dev.lannotia.stubs.DesktopHostServer;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Runs on the app's host, where certificates are Conscrypt's as on a device. */
@RunWith(RobolectricTestRunner.class)
public class PinningTrustManagerTest {

    private static final long DAY_MS = TimeUnit.DAYS.toMillis(1);
    private static final String ROOT_CN = "pairing-root";

    /**
     * The validity window runs from a day before construction to a day after, so certificates stay
     * valid while the test runs.
     */
    private final long now = System.currentTimeMillis();
    private final Date yesterday = new Date(now - DAY_MS);
    private final Date tomorrow = new Date(now + DAY_MS);
    private final KeyPair rootKeys;
    private final KeyPair leafKeys;
    private final X509Certificate root;
    private final PinningTrustManager trustManager;

    public PinningTrustManagerTest() throws Exception {
        rootKeys = newKeyPair();
        leafKeys = newKeyPair();
        root = issue(ROOT_CN, rootKeys.getPublic(), ROOT_CN, rootKeys.getPrivate(), yesterday, tomorrow);
        trustManager = new PinningTrustManager(DesktopHostServer.pem(root), DesktopHostServer.spkiSha256Hex(root));
    }

    private X509Certificate leaf(String issuerCn, KeyPair signer, Date notBefore, Date notAfter) throws Exception {
        return issue(PinningTrustManager.HOST_CERT_CN, leafKeys.getPublic(), issuerCn, signer.getPrivate(), notBefore, notAfter);
    }

    /**
     * Requires a CertificateException whose message starts with prefix, and shows the full message
     * when it doesn't.
     */
    private static void assertFails(String prefix, ThrowingRunnable check) {
        CertificateException e = assertThrows(CertificateException.class, check);
        assertTrue(e.getMessage(), e.getMessage().startsWith(prefix));
    }

    @Test
    public void chainsToThePinnedRootPassWithOrWithoutTheRootAndWithAColonCapitalPin() throws Exception {
        X509Certificate leaf = leaf(ROOT_CN, rootKeys, yesterday, tomorrow);
        trustManager.checkServerTrusted(new X509Certificate[] { leaf, root }, "ECDHE_ECDSA");
        // The leaf alone also passes, so the trust manager checks it against the pinned root
        // itself when the chain omits the root.
        trustManager.checkServerTrusted(new X509Certificate[] { leaf }, "ECDHE_ECDSA");

        // The regex puts a colon after every hex pair except the last, so "ab12cd" becomes
        // "AB:12:CD". The pin is therefore accepted in upper case and with colons.
        String colonPin = DesktopHostServer.spkiSha256Hex(root).toUpperCase(Locale.US).replaceAll("(..)(?!$)", "$1:");
        new PinningTrustManager(DesktopHostServer.pem(root), colonPin).checkServerTrusted(new X509Certificate[] { leaf }, "ECDHE_ECDSA");
    }

    @Test
    public void badSignaturesNamesAndForeignRootsFailPinSignature() throws Exception {
        KeyPair otherKeys = newKeyPair();
        // The issuer name is right but the signature comes from an unrelated key.
        X509Certificate signedByOtherKey = leaf(ROOT_CN, otherKeys, yesterday, tomorrow);
        assertFails("pin-signature:", () -> trustManager.checkServerTrusted(new X509Certificate[] { signedByOtherKey, root }, "ECDHE_ECDSA"));

        // The leaf is signed with the root's key but names another issuer, which is refused by
        // name.
        X509Certificate unchainedName = leaf("someone-else", rootKeys, yesterday, tomorrow);
        assertFails("pin-signature: issuer name mismatch", () -> trustManager.checkServerTrusted(new X509Certificate[] { unchainedName }, "ECDHE_ECDSA"));

        // This root has the pinned root's CN but a different key. Sending it along doesn't help,
        // because the pin binds the key, not the name.
        X509Certificate otherRoot = issue(ROOT_CN, otherKeys.getPublic(), ROOT_CN, otherKeys.getPrivate(), yesterday, tomorrow);
        X509Certificate underOtherRoot = leaf(ROOT_CN, otherKeys, yesterday, tomorrow);
        assertFails("pin-signature:", () -> trustManager.checkServerTrusted(new X509Certificate[] { underOtherRoot, otherRoot }, "ECDHE_ECDSA"));
    }

    @Test
    public void onlyACaIntermediateMaySignTheLeaf() throws Exception {
        KeyPair intermediateKeys = newKeyPair();
        // The trailing true makes a CA certificate with basic constraints CA and keyCertSign, so
        // it may sign the leaf.
        X509Certificate caIntermediate = issue("pairing-intermediate", intermediateKeys.getPublic(), ROOT_CN, rootKeys.getPrivate(), yesterday, tomorrow, true);
        X509Certificate leaf = leaf("pairing-intermediate", intermediateKeys, yesterday, tomorrow);
        trustManager.checkServerTrusted(new X509Certificate[] { leaf, caIntermediate, root }, "ECDHE_ECDSA");

        // The subject and key are the same as the CA intermediate, so the leaf's signature
        // verifies. It is still refused because this certificate is not marked as a CA.
        X509Certificate endEntity = issue("pairing-intermediate", intermediateKeys.getPublic(), ROOT_CN, rootKeys.getPrivate(), yesterday, tomorrow);
        assertFails("pin-signature: issuer not a CA", () -> trustManager.checkServerTrusted(new X509Certificate[] { leaf, endEntity }, "ECDHE_ECDSA"));
    }

    @Test
    public void validityEmptyChainsAndClientTrustFailWithTheirPrefixes() throws Exception {
        // One leaf expired yesterday and the other becomes valid only tomorrow, and both fail with
        // pin-validity.
        X509Certificate expired = leaf(ROOT_CN, rootKeys, new Date(now - 2 * DAY_MS), yesterday);
        assertFails("pin-validity:", () -> trustManager.checkServerTrusted(new X509Certificate[] { expired, root }, "ECDHE_ECDSA"));
        X509Certificate notYetValid = leaf(ROOT_CN, rootKeys, tomorrow, new Date(now + 2 * DAY_MS));
        assertFails("pin-validity:", () -> trustManager.checkServerTrusted(new X509Certificate[] { notYetValid, root }, "ECDHE_ECDSA"));

        assertFails("pin-empty-chain:", () -> trustManager.checkServerTrusted(new X509Certificate[0], "ECDHE_ECDSA"));
        X509Certificate leaf = leaf(ROOT_CN, rootKeys, yesterday, tomorrow);
        // checkClientTrusted refuses even a leaf that passes as a server certificate.
        assertFails("pin-client:", () -> trustManager.checkClientTrusted(new X509Certificate[] { leaf }, "ECDHE_ECDSA"));
    }
}
