package dev.lannotia.mobile;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

/**
 * SPKI-SHA256 pinning TrustManager for the desktop host certificate chain.
 *
 * Trust anchor = the pinned ROOT certificate (rootCertPem), whose SPKI-SHA256 fingerprint must
 * equal the supplied pin. The presented server chain is then verified for:
 *   (i)  leaf + chain (and the anchor) within their validity windows,
 *   (ii) a name-chained signature chain that terminates at the pinned root's public key, each
 *        issuer below the root a CA (basic constraints) allowed to sign certificates (key usage).
 *
 * SPKI-SHA256 = sha256(subjectPublicKeyInfo DER bytes), formatted as lowercase hex (64 chars).
 * All failures carry a `pin-*` message prefix.
 */
public class PinningTrustManager implements X509TrustManager {

    /** Constant Common Name the desktop host leaf carries. */
    public static final String HOST_CERT_CN = "lannotia-desktop-host";

    /**
     * The root and pin are fixed at construction, and every chain check uses them.
     */
    private final X509Certificate root;
    private final String pinHex;

    /**
     * @param rootCertPem    pinned root certificate (PEM). Parsed at construction.
     * @param pinHex         SPKI-SHA256 hex of the pinned root (colons / spaces allowed).
     * @throws IllegalArgumentException fail-closed when the root cannot be parsed or the
     *         pin does not match the fingerprint of the parsed root.
     */
    public PinningTrustManager(String rootCertPem, String pinHex) throws IllegalArgumentException {
        // Every constructor failure is an IllegalArgumentException with a pin-anchor prefix.
        if (rootCertPem == null || rootCertPem.trim().isEmpty() || pinHex == null || pinHex.trim().isEmpty()) {
            throw new IllegalArgumentException("pin-anchor: missing anchor material (rootCertPem/pin)");
        }
        X509Certificate parsed;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // generateCertificate reads only the first certificate in the PEM; any others are
            // ignored.
            parsed = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(rootCertPem.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalArgumentException("pin-anchor: root certificate unparseable");
        }
        String actualHex = spkiSha256Hex(parsed);
        // "AB:CD ..." normalises to lowercase hex without separators. Anything that is not exactly
        // 64 hex characters afterwards becomes null and fails the check.
        String expectedHex = normalizeFingerprint(pinHex);
        if (actualHex == null || expectedHex == null || !actualHex.equals(expectedHex)) {
            throw new IllegalArgumentException("pin-anchor: root certificate SPKI fingerprint mismatch");
        }
        this.root = parsed;
        // The normalised form is stored, so later pin comparisons are plain string equality.
        this.pinHex = expectedHex;
    }

    public String getPinHex() {
        return pinHex;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("pin-client: client trust not supported");
    }

    /**
     * Server chain validation: validity windows + signature chain to the pinned root.
     *
     * Leaf is `chain[0]`. If the presented chain does not contain the pinned root (matched by SPKI
     * fingerprint), the in-memory pinned root is appended. Each adjacent pair with differing keys
     * must name-chain, the lower certificate's signature must verify with the upper one's public
     * key, and the upper one, unless it is the anchor, must be a CA; the last certificate must carry
     * the anchor's public key.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("pin-empty-chain: server presented no certificate");
        }
        // (i) validity window over every presented cert (catches an expired leaf OR intermediate).
        for (X509Certificate c : chain) {
            try {
                // Validity uses the device clock and runs before the signature checks. An expired
                // certificate therefore reports pin-validity even if its signature is also bad.
                c.checkValidity();
            } catch (CertificateExpiredException e) {
                throw new CertificateException("pin-validity: server certificate expired");
            } catch (CertificateNotYetValidException e) {
                throw new CertificateException("pin-validity: server certificate not yet valid");
            }
        }
        // Anchor itself must be in its own validity window — a pinned-but-expired root is rejected.
        try {
            root.checkValidity();
        } catch (CertificateExpiredException e) {
            throw new CertificateException("pin-validity: anchor root certificate expired");
        } catch (CertificateNotYetValidException e) {
            throw new CertificateException("pin-validity: anchor root certificate not yet valid");
        }

        // If the presented chain includes the pinned root, verify against THAT copy's key (still
        // bound to the pinned SPKI); otherwise verify against the in-memory pinned root.
        X509Certificate anchor = root;
        boolean anchorPresented = false;
        for (X509Certificate c : chain) {
            String fp = spkiSha256Hex(c);
            // The match is on the key hash, so a reissued root with the same key still matches.
            // The first match from the leaf side is used.
            if (fp != null && fp.equals(pinHex)) {
                anchor = c;
                anchorPresented = true;
                break;
            }
        }
        // The chain is copied, so the caller's array is never modified.
        List<X509Certificate> effective = new ArrayList<>(Arrays.asList(chain));
        if (!anchorPresented) {
            // When the server omits the root, appending it lets the last presented certificate be
            // verified against the pinned key.
            effective.add(anchor); // terminate verification at the pinned root
        }
        try {
            for (int i = 0; i + 1 < effective.size(); i++) {
                X509Certificate cert = effective.get(i);
                X509Certificate verifier = effective.get(i + 1);
                // Adjacent certificates that share a key skip the name, signature and CA checks.
                boolean sameKey = Arrays.equals(
                    cert.getPublicKey().getEncoded(),
                    verifier.getPublicKey().getEncoded()
                );
                if (!sameKey) {
                    // Descending pair must name-chain (issuer → issuer's subject), THEN the signature
                    // must verify.
                    if (!cert.getIssuerX500Principal().equals(verifier.getSubjectX500Principal())) {
                        throw new CertificateException("pin-signature: issuer name mismatch at chain depth " + i);
                    }
                    // A bad signature throws here and surfaces as "pin-signature: chain
                    // verification failed".
                    cert.verify(verifier.getPublicKey());
                    // An issuer below the anchor must be a CA whose key may sign certificates.
                    boolean[] usage = verifier.getKeyUsage();
                    if (verifier != anchor && (verifier.getBasicConstraints() < 0 || (usage != null && !usage[5]))) {
                        throw new CertificateException("pin-signature: issuer not a CA at chain depth " + (i + 1));
                    }
                }
            }
            // The chain must terminate at the pinned root (its public key matches the anchor's), so a
            // presented chain cannot end at an attacker self-signed root.
            X509Certificate last = effective.get(effective.size() - 1);
            // When the anchor was presented, any certificates after it must also carry its key, or
            // this check fails.
            if (!Arrays.equals(last.getPublicKey().getEncoded(), anchor.getPublicKey().getEncoded())) {
                throw new CertificateException("pin-signature: presented chain does not terminate at pinned root");
            }
        } catch (CertificateException e) {
            // This rethrow keeps the specific pin-* messages instead of the generic one below. A
            // CertificateException from verify (Conscrypt's certificates throw one for a bad
            // signature) carries no pin-* prefix and gets the generic message.
            if (e.getMessage() != null && e.getMessage().startsWith("pin-")) throw e;
            throw new CertificateException("pin-signature: chain verification failed");
        } catch (Exception e) {
            throw new CertificateException("pin-signature: chain verification failed");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[] { root };
    }

    /** SPKI-SHA256 lowercase hex of a certificate's subjectPublicKeyInfo, or null on failure. */
    private static String spkiSha256Hex(X509Certificate cert) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(cert.getPublicKey().getEncoded());
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // A negative byte formats as its unsigned value, so -1 becomes "ff". Each digest
                // byte gives exactly 2 characters, 64 in total.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Lowercases, strips colons / spaces and validates 64-char hex; null when invalid. */
    private static String normalizeFingerprint(String v) {
        String s = v.trim().toLowerCase(Locale.US).replace(":", "").replace(" ", "");
        if (!s.matches("[0-9a-f]{64}")) {
            return null;
        }
        return s;
    }
}
