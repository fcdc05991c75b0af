/*
 * Pins down RememberSessionPolicy. A restore is tried only outside mock mode and only with a
 * non-blank token. Only failures that show the token itself was refused are terminal; an outage, a
 * network error or null are not.
 */
package org.soldetor.player.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RememberSessionPolicyTest {

    @Test
    public void restoresOnlyOutsideMockModeWithAToken() {
        assertTrue(RememberSessionPolicy.shouldAttemptRestore(false, "token"));
        assertFalse(RememberSessionPolicy.shouldAttemptRestore(true, "token"));
        assertFalse(RememberSessionPolicy.shouldAttemptRestore(false, "   "));
        assertFalse(RememberSessionPolicy.shouldAttemptRestore(false, null));
    }

    @Test
    public void onlyRefusalsOfTheTokenAreTerminal() {
        // A 401 or 422 status, or either token error name, anywhere in the message makes the
        // failure terminal.
        assertTrue(RememberSessionPolicy.isTerminalRestoreFailure("Resume failed: HTTP 401"));
        assertTrue(RememberSessionPolicy.isTerminalRestoreFailure("HTTP 422 Unprocessable"));
        assertTrue(RememberSessionPolicy.isTerminalRestoreFailure("error INVALID_REMEMBER_TOKEN"));
        assertTrue(RememberSessionPolicy.isTerminalRestoreFailure("remember_session_expired"));
        assertFalse(RememberSessionPolicy.isTerminalRestoreFailure("HTTP 503 Service Unavailable"));
        assertFalse(RememberSessionPolicy.isTerminalRestoreFailure("Network error: timeout"));
        assertFalse(RememberSessionPolicy.isTerminalRestoreFailure(null));
    }
}
