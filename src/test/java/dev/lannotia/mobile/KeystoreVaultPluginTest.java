/*
 * Exercises the LannotiaKeystore plugin's wrap and unwrap methods through the bridge, with its key
 * coming from the AndroidKeyStore provider that the test setup registers. It checks the sealed
 * sizes, a round trip under one key, and the rejection text for each kind of bad input.
 */
package dev.lannotia.mobile;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class KeystoreVaultPluginTest {

    private static final String PLUGIN = "LannotiaKeystore";

    private final AppBridge app = new AppBridge();

    private JSObject wrap(String plaintext) throws Exception {
        return app.resolve(PLUGIN, "wrap", new JSObject().put("plaintext", plaintext));
    }

    private String unwrap(JSObject sealed) throws Exception {
        return app.resolve(PLUGIN, "unwrap", sealed).getString("plaintext");
    }

    @Test
    public void wrapThenUnwrapGivesBackTheTextUnderOneReusedKey() throws Exception {
        String first = "vault master secret";
        String second = "Grüße, 金庫 🔐";
        JSObject sealedFirst = wrap(first);
        JSObject sealedSecond = wrap(second);

        // The 12-byte IV and a ciphertext 16 bytes longer than the plaintext fit an AEAD cipher
        // such as AES-GCM with a 128-bit tag. For example, the second text is 20 UTF-8 bytes, so
        // ct decodes to 36.
        assertEquals(12, Base64.decode(sealedSecond.getString("iv"), Base64.NO_WRAP).length);
        assertEquals(second.getBytes(StandardCharsets.UTF_8).length + 16,
            Base64.decode(sealedSecond.getString("ct"), Base64.NO_WRAP).length);
        assertEquals(second, unwrap(sealedSecond));
        // The first text was sealed before the second, yet it still opens. Wrapping again
        // therefore reuses the stored key instead of replacing it.
        assertEquals(first, unwrap(sealedFirst));
    }

    @Test
    public void malformedOrAlteredInputIsRejected() throws Exception {
        // An empty plaintext is refused as bad-input, just like an oversized one.
        assertEquals("bad-input", app.reject(PLUGIN, "wrap", new JSObject().put("plaintext", "")));
        // 50,000 characters but 150,000 UTF-8 bytes: over the 64 KiB cap, and past what unwrap would open.
        assertEquals("bad-input", app.reject(PLUGIN, "wrap", new JSObject().put("plaintext", "金".repeat(50_000))));

        JSObject sealed = wrap("sealed text");
        // An 8-byte IV fails the input checks with bad-input before any decryption happens.
        String shortIv = Base64.encodeToString(new byte[8], Base64.NO_WRAP);
        assertEquals("bad-input", app.reject(PLUGIN, "unwrap",
            new JSObject().put("iv", shortIv).put("ct", sealed.getString("ct"))));

        byte[] ct = Base64.decode(sealed.getString("ct"), Base64.NO_WRAP);
        // Flipping one bit makes the tag check fail. The message is "crypto: " followed by the
        // exception's simple class name.
        ct[0] ^= 1;
        assertEquals("crypto: AEADBadTagException", app.reject(PLUGIN, "unwrap",
            new JSObject().put("iv", sealed.getString("iv")).put("ct", Base64.encodeToString(ct, Base64.NO_WRAP))));

        // Undecodable Base64 surfaces under the crypto prefix, not as bad-input.
        assertEquals("crypto: IllegalArgumentException", app.reject(PLUGIN, "unwrap",
            new JSObject().put("iv", "not base64!").put("ct", sealed.getString("ct"))));
    }
}
