/*
 * Keeps a single remember token encrypted with AES-GCM under a key held in the Android Keystore,
 * and stores only the Base64 IV and ciphertext in a private preferences file. Saving creates the
 * key on first use, and loading needs that key to still exist. When saving or loading fails, the
 * stored pair is wiped, so callers get false or an empty string rather than a partial value.
 */
package org.soldetor.player.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureTokenStore {
    /**
     * This file name differs from AppPrefs' file, so clearing one store leaves the other
     * untouched.
     */
    private static final String PREFS = "soldetor_secure_tokens";
    /**
     * Renaming the alias orphans the existing key, after which every stored token fails to load
     * and is cleared.
     */
    private static final String KEY_ALIAS = "soldetor_remember_token_aes_v1";
    private static final String KEY_IV = "remember_token_iv";
    private static final String KEY_CIPHERTEXT = "remember_token_ciphertext";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private SecureTokenStore() {}

    public static boolean saveRememberToken(Context context, String token) {
        String cleanToken = token == null ? "" : token.trim();
        // A blank token is handled as a request to forget: the stored pair is removed and false is
        // returned.
        if (cleanToken.isEmpty()) {
            clearRememberToken(context);
            return false;
        }
        try {
            SecretKey key = getOrCreateKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher generates a fresh one, which is read back afterwards
            // and stored beside the ciphertext; decryption needs that exact IV.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] ciphertext = cipher.doFinal(cleanToken.getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            // The write uses commit, so it finishes before true is returned and a load right after
            // sees the new pair.
            prefs(context).edit()
                    .putString(KEY_IV, Base64.encodeToString(iv, Base64.NO_WRAP))
                    .putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                    .commit();
            return true;
        } catch (Exception ignored) {
            // Clearing here stops an older pair from outliving a token that failed to save.
            clearRememberToken(context);
            return false;
        }
    }

    public static String loadRememberToken(Context context) {
        String ivText = prefs(context).getString(KEY_IV, "");
        String ciphertextText = prefs(context).getString(KEY_CIPHERTEXT, "");
        // Both halves must be present; a lone IV or ciphertext reads as no token, and the keystore
        // is never touched.
        if (ivText == null || ivText.trim().isEmpty() || ciphertextText == null || ciphertextText.trim().isEmpty()) {
            return "";
        }
        try {
            byte[] iv = Base64.decode(ivText, Base64.NO_WRAP);
            byte[] ciphertext = Base64.decode(ciphertextText, Base64.NO_WRAP);
            SecretKey key = getExistingKey();
            // The preferences can outlast the key; the pair cannot be decrypted then, so it is
            // dropped.
            if (key == null) {
                clearRememberToken(context);
                return "";
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // 128 is the GCM tag length in bits. doFinal throws when the tag does not verify,
            // which lands in the catch and clears the pair.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] plaintext = cipher.doFinal(ciphertext);
            return new String(plaintext, StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {
            clearRememberToken(context);
            return "";
        }
    }

    public static boolean hasRememberToken(Context context) {
        // Performs a full decrypt, so it has the same side effect of clearing a pair that cannot
        // be read.
        return !loadRememberToken(context).isEmpty();
    }

    public static void clearRememberToken(Context context) {
        prefs(context).edit()
                .remove(KEY_IV)
                .remove(KEY_CIPHERTEXT)
                .commit();
    }

    private static SecretKey getOrCreateKey() throws Exception {
        SecretKey existing = getExistingKey();
        if (existing != null) return existing;

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption makes the keystore refuse IVs supplied by the caller when
        // encrypting, which is why saveRememberToken lets the cipher choose one.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }

    private static SecretKey getExistingKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider must be loaded before it can be queried; getKey returns
        // null when the alias is absent.
        keyStore.load(null);
        Key key = keyStore.getKey(KEY_ALIAS, null);
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
