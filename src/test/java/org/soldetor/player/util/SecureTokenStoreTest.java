/*
 * Checks SecureTokenStore after AndroidKeyStoreStandIn.install(). A saved token is trimmed, read
 * back and never stored as plain text, and clearing removes it. Blank tokens are refused. A
 * ciphertext altered in the preferences reads back as empty and empties the whole file.
 */
package org.soldetor.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.soldetor.standin.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class SecureTokenStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            context.getSharedPreferences("soldetor_secure_tokens", Context.MODE_PRIVATE);

    @Before
    public void installKeyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void tokenIsStoredEncryptedReadBackAndWiped() {
        assertTrue(SecureTokenStore.saveRememberToken(context, " token-123 "));
        assertEquals("token-123", SecureTokenStore.loadRememberToken(context));
        // The check covers every stored value printed as a string, so the plain token must appear
        // nowhere in the file.
        assertFalse(prefs.getAll().toString().contains("token-123"));

        SecureTokenStore.clearRememberToken(context);
        assertFalse(SecureTokenStore.hasRememberToken(context));
        assertFalse(SecureTokenStore.saveRememberToken(context, " "));
    }

    @Test
    public void alteredCiphertextIsWiped() {
        assertTrue(SecureTokenStore.saveRememberToken(context, "token-456"));
        // commit() writes synchronously, so the following load sees the overwritten value.
        prefs.edit().putString("remember_token_ciphertext", "AAAAAAAAAAAAAAAAAAAAAAAA").commit();

        assertEquals("", SecureTokenStore.loadRememberToken(context));
        // An empty map shows that the failed decrypt removed every entry, not just the ciphertext.
        assertTrue(prefs.getAll().isEmpty());
    }
}
