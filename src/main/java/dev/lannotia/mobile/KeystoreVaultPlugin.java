package dev.lannotia.mobile;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Android Keystore seal/open for at-rest vault material.
 *
 * wrap({ plaintext }) → { iv, ct }   (base64, 12-byte IV)
 * unwrap({ iv, ct }) → { plaintext }
 *
 * The AES-GCM key `lannotia-vault-v1` is generated INSIDE the Android Keystore (AES-256, GCM/NoPadding)
 * and never leaves it. Crypto work runs OFF the UI thread (single-thread executor). On a missing key /
 * keystore fault the calls REJECT with a typed `key-unavailable:` / `crypto:` error (fail-closed).
 *
 * `@PluginMethod` is externally reachable, so input is validated — plaintext capped at
 * {@link #MAX_INPUT_BYTES}, IV length checked (a GCM IV is 12 bytes) and ciphertext size capped, all
 * rejecting a malformed call. Exceptions on the key-obtainment path are caught inside the executor so
 * they surface as a typed reject.
 */
@CapacitorPlugin(name = "LannotiaKeystore")
public class KeystoreVaultPlugin extends Plugin {

    /**
     * Renaming this alias makes a new key, and everything sealed under the old one can no longer
     * be opened.
     */
    private static final String KEY_ALIAS = "lannotia-vault-v1";
    private static final int IV_LEN = 12;
    private static final int TAG_BITS = 128;
    /** Upper bound on the plaintext length the wrap path will seal. */
    private static final int MAX_INPUT_BYTES = 64 * 1024;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void handleOnDestroy() {
        executor.shutdown();
    }

    /**
     * The key is created lazily on first use. Every caller runs on the single executor, so two
     * callers never try to create it at once.
     */
    private SecretKey obtainKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption is turned off because wrap supplies its own IV. With the default
        // setting, the Keystore refuses a caller-provided IV for encryption.
        kg.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(false)
            .build());
        return kg.generateKey();
    }

    @PluginMethod
    public void wrap(PluginCall call) {
        String plaintext = call.getString("plaintext");
        if (plaintext == null || plaintext.isEmpty()) {
            call.reject("bad-input");
            return;
        }
        // Bound the sealed plaintext, in UTF-8 bytes, before it reaches the GCM cipher.
        byte[] plaintextBytes = plaintext.getBytes(StandardCharsets.UTF_8);
        if (plaintextBytes.length > MAX_INPUT_BYTES) {
            call.reject("bad-input");
            return;
        }
        executor.execute(() -> {
            // Any failure in wrap, including cipher setup, rejects as key-unavailable with only
            // the exception class name.
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                byte[] iv = new byte[IV_LEN];
                // A fresh random 12-byte IV is used for every wrap, because GCM must never reuse
                // an IV under the same key. It is returned so unwrap can use it.
                new SecureRandom().nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, obtainKey(), new GCMParameterSpec(TAG_BITS, iv));
                // The 16-byte tag is appended, so a 5-byte plaintext gives a 21-byte ct.
                byte[] ct = cipher.doFinal(plaintextBytes);
                JSObject out = new JSObject();
                out.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
                out.put("ct", Base64.encodeToString(ct, Base64.NO_WRAP));
                call.resolve(out);
            } catch (Exception e) {
                // KeyStoreException / InvalidAlgorithmParameterException / BadPaddingException etc.
                call.reject("key-unavailable: " + e.getClass().getSimpleName());
            }
        });
    }

    @PluginMethod
    public void unwrap(PluginCall call) {
        String iv = call.getString("iv");
        String ct = call.getString("ct");
        if (iv == null || iv.isEmpty() || ct == null || ct.isEmpty()) {
            call.reject("bad-input");
            return;
        }
        executor.execute(() -> {
            try {
                // Invalid base64 throws IllegalArgumentException and rejects as "crypto:
                // IllegalArgumentException".
                byte[] ivB = Base64.decode(iv, Base64.NO_WRAP);
                byte[] ctB = Base64.decode(ct, Base64.NO_WRAP);
                // Reject a malformed IV / oversize ciphertext before GCM init.
                // 131072 = 2 × MAX_INPUT_BYTES.
                if (ivB.length != IV_LEN || ctB.length == 0 || ctB.length > 2 * MAX_INPUT_BYTES) {
                    call.reject("bad-input");
                    return;
                }
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, obtainKey(), new GCMParameterSpec(TAG_BITS, ivB));
                // If the IV or ciphertext was altered, or sealed under another key, the tag check
                // throws and the call rejects.
                byte[] pt = cipher.doFinal(ctB);
                JSObject out = new JSObject();
                out.put("plaintext", new String(pt, StandardCharsets.UTF_8));
                call.resolve(out);
            } catch (Exception e) {
                call.reject("crypto: " + e.getClass().getSimpleName());
            }
        });
    }
}
