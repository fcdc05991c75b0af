/*
 * Runs sign-in for the app and decides where the user lands afterwards. On create it first tries
 * to resume a saved stay-signed-in session through `RememberSessionPolicy` and
 * `resumeRememberSession`, locking the form while that runs. Otherwise a password login goes
 * through `loginToApi`, and when the box is checked it chains into `enableRememberSession` to
 * create, store and re-read a 31-day token. Each success path converges on `openMain`, which
 * finishes this activity. The `restoringSession` flag is shared by all entry points so that no
 * manual or mock login can start while a restore request is in flight.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.api.LoginResult;
import org.soldetor.player.api.RememberTokenResult;
import org.soldetor.player.api.SessionRenewalCoordinator;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.util.RememberSessionPolicy;
import org.soldetor.player.util.SecureTokenStore;
import org.soldetor.player.util.TvBrowseReturnStore;

public class LoginActivity extends Activity {
    private static final String AUTH_LOG_TAG = "SoldeTorAuth";
    /**
     * Days requested for the stay-signed-in token; the status message in `enableRememberSession`
     * repeats the value 31 as literal text, so the two must be changed together.
     */
    private static final int REMEMBER_DAYS = 31;

    private EditText serverUrlEditText;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private CheckBox staySignedInCheckBox;
    private TextView loginStatusTextView;
    private Button loginButton;
    private Button mockButton;
    /**
     * True only between the start of a token restore and its callback; `loginToApi`,
     * `continueWithMockData` and the focus request below all check it.
     */
    private boolean restoringSession = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionRenewalCoordinator.configure(this);
        setContentView(R.layout.activity_login);

        serverUrlEditText = findViewById(R.id.serverUrlEditText);
        usernameEditText = findViewById(R.id.usernameEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        staySignedInCheckBox = findViewById(R.id.staySignedInCheckBox);
        loginStatusTextView = findViewById(R.id.loginStatusTextView);
        loginButton = findViewById(R.id.loginButton);
        mockButton = findViewById(R.id.mockButton);

        // Server URL, username and the stay-signed-in choice are prefilled from preferences; the
        // password field is never filled.
        serverUrlEditText.setText(AppPrefs.getServerUrl(this));
        usernameEditText.setText(AppPrefs.getUsername(this));
        staySignedInCheckBox.setChecked(AppPrefs.isStaySignedIn(this));

        loginButton.setOnClickListener(v -> {
            Log.i("LTSR12LOGIN", "login_click");

            loginToApi();
        });
        // Remote and gamepad confirm keys submit on key-up only; any other key returns false so
        // D-pad focus navigation still works.
        loginButton.setOnKeyListener((v, keyCode, event) -> {
            if (event == null || event.getAction() != KeyEvent.ACTION_UP) return false;
            boolean submit = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || keyCode == KeyEvent.KEYCODE_BUTTON_A
                    || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT;
            if (!submit){
                return false;
            }
            Log.i("LTSR12LOGIN", "login_remote_submit key=" + keyCode);
            loginToApi();
            return true;

        });
        passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean imeSubmit = actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO;
            // Covers hardware keyboards whose Enter arrives as a key event rather than an IME
            // action.
            boolean keySubmit = event != null
                    && event.getAction() == KeyEvent.ACTION_UP
                    && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER);
            if (!imeSubmit && !keySubmit) {
                return false;
            }
            // Only ACTION_UP key events count, so one typed Enter submits a single time.
            Log.i("LTSR12LOGIN", "login_password_submit");
            loginToApi();
            return true;
        });
        mockButton.setOnClickListener(v -> continueWithMockData());
        // The checkbox choice is persisted the moment it changes, so programmatic `setChecked`
        // calls elsewhere in this class also rewrite the preference.
        staySignedInCheckBox.setOnCheckedChangeListener((button, checked) ->
                AppPrefs.setStaySignedIn(this, checked));

        // The restore runs first so that `restoringSession` is already set when the posted focus
        // request runs after layout; during a restore the username field is left unfocused.
        tryRestoreRememberedSession();
        usernameEditText.post(() -> {
            if (!restoringSession && usernameEditText != null && usernameEditText.isShown()) {
                usernameEditText.requestFocus();
            }
        });
    }

    /**
     * The stay flag is only logged here; whether a restore is attempted depends on mock mode and
     * the stored token alone, as judged by `RememberSessionPolicy`.
     */
    private void tryRestoreRememberedSession() {
        boolean mockMode = AppPrefs.isMockMode(this);
        boolean staySignedIn = AppPrefs.isStaySignedIn(this);
        String rememberToken = SecureTokenStore.loadRememberToken(this);
        boolean tokenPresent = !TextUtils.isEmpty(rememberToken);
        if (!RememberSessionPolicy.shouldAttemptRestore(mockMode, rememberToken)) {
            Log.i(AUTH_LOG_TAG, "remember_restore_skipped mock_mode=" + mockMode
                    + " token_present=" + tokenPresent + " stay_flag=" + staySignedIn);
            return;
        }
        Log.i(AUTH_LOG_TAG, "remember_restore_start token_present=true stay_flag=" + staySignedIn);
        // A token without the flag is treated as stay-signed-in: the flag is turned back on and
        // the stored expiry is kept as it is.
        if (!AppPrefs.isStaySignedIn(this)) {
            AppPrefs.saveRememberMetadata(this, true, AppPrefs.getRememberExpiresAt(this));
            staySignedInCheckBox.setChecked(true);
        }
        // Locks every input, including the checkbox, until a callback releases it.
        restoringSession = true;
        setLoginEnabled(false);
        staySignedInCheckBox.setEnabled(false);
        loginStatusTextView.setText("Restoring your SoldeTor session securely. Password is not stored.");

        String serverUrl = cleanServerUrl(AppPrefs.getServerUrl(this));
        // No session marker is passed; the remember token sent in the next call is the only
        // credential.
        SoldeTorApiClient client = new SoldeTorApiClient(serverUrl, "");
        client.resumeRememberSession(rememberToken, new ApiCallback<RememberTokenResult>() {
            @Override
            public void onSuccess(RememberTokenResult result) {
                // Blank fields in the result fall back to the saved username, and the display name
                // then falls back to that username.
                String username = TextUtils.isEmpty(result.username)
                        ? AppPrefs.getUsername(LoginActivity.this)
                        : result.username;
                String displayName = TextUtils.isEmpty(result.displayName) ? username : result.displayName;
                // A fixed marker string is stored rather than one from the result.
                AppPrefs.saveApiSession(LoginActivity.this, serverUrl, username,
                        "php_session_cookie", displayName);
                AppPrefs.saveRememberMetadata(LoginActivity.this, true, result.expiresAt);
                restoringSession = false;
                Log.i(AUTH_LOG_TAG, "remember_restore_success");
                loginStatusTextView.setText("Session restored. Opening Browse Channels...");
                openMain(false);
            }

            @Override
            public void onError(String message) {
                // Any failure drops the live session and in-memory cookies, but the token and its
                // metadata are removed only when the policy calls the failure terminal, so a
                // transient error leaves the token for a later retry.
                AppPrefs.clearApiSession(LoginActivity.this);
                SoldeTorApiClient.clearInMemorySessionCookies();
                boolean terminal = RememberSessionPolicy.isTerminalRestoreFailure(message);
                Log.w(AUTH_LOG_TAG, "remember_restore_failure terminal=" + terminal);
                if (terminal) {
                    SecureTokenStore.clearRememberToken(LoginActivity.this);
                    AppPrefs.clearRememberMetadata(LoginActivity.this);
                }
                restoringSession = false;
		// Through the change listener this also saves the flag as `!terminal`, keeping the
		// preference in line with whether a token survived.
		staySignedInCheckBox.setChecked(!terminal);

                staySignedInCheckBox.setEnabled(true);
                setLoginEnabled(true);
                if (terminal) {
                    loginStatusTextView.setText("Saved sign-in expired or was revoked. Please sign in again.\n\n"
                            + message + "\n\nYour password was not stored.");
                } else {
                    loginStatusTextView.setText("SoldeTor could not restore the saved session right now. "
                            + "Your secure stay-signed-in token was kept so the app can retry later.\n\n"
                            + message + "\n\nYou can retry by reopening the app or sign in normally. "
                            + "Your password was not stored.");
                }
            }
        });
    }

    private void loginToApi() {
        Log.i("LTSR12LOGIN", "loginToApi_enter restoring=" + restoringSession);
        if (restoringSession) {
            return;
        }
        String serverUrl = cleanServerUrl(text(serverUrlEditText));
        final String username = text(usernameEditText);
        final String password = passwordEditText.getText() == null
                ? ""
                : passwordEditText.getText().toString();
        final boolean staySignedIn = staySignedInCheckBox.isChecked();

        if (TextUtils.isEmpty(serverUrl)) {
            loginStatusTextView.setText("Server URL is required.");
            return;
        }
        if (!serverUrl.startsWith("https://")) {
            loginStatusTextView.setText("SoldeTor API login requires an HTTPS server URL.");
            return;
        }
        if (TextUtils.isEmpty(username)) {
            loginStatusTextView.setText("Username is required.");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            loginStatusTextView.setText("Password is required. It will not be stored.");
            return;
        }

        // The choice is saved before the request is sent, and the form is locked until one of the
        // callbacks re-enables it.
        AppPrefs.setStaySignedIn(this, staySignedIn);
        setLoginEnabled(false);
        staySignedInCheckBox.setEnabled(false);
        loginStatusTextView.setText("Signing in securely... Password will not be stored.");

        SoldeTorApiClient client = new SoldeTorApiClient(serverUrl, "");
        client.login(username, password, new ApiCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                Log.i("LTSR12LOGIN", "login_api_success");

                // The password field is cleared on both success and failure.
                passwordEditText.setText("");
                AppPrefs.saveApiSession(LoginActivity.this, result.serverUrl, result.username,
                        result.sessionMarker, result.userDisplayName);
                // Signing in without the box checked discards any token and metadata left from an
                // earlier stay-signed-in login.
                if (!staySignedIn) {
                    SecureTokenStore.clearRememberToken(LoginActivity.this);
                    AppPrefs.clearRememberMetadata(LoginActivity.this);
                    AppPrefs.setStaySignedIn(LoginActivity.this, false);
                    finishLogin("Signed in for this app session. Password cleared.");
                } else {
                    enableRememberSession(result);
                }
            }

            @Override
            public void onError(String message) {
                Log.w("LTSR12LOGIN", "login_api_error");

                passwordEditText.setText("");
                AppPrefs.clearApiSession(LoginActivity.this);
                loginStatusTextView.setText("API login failed.\n" + message
                        + "\n\nPassword cleared. No stream started.");
                staySignedInCheckBox.setEnabled(true);
                setLoginEnabled(true);
            }
        });
    }

    /**
     * Uses a second client carrying the session marker from the fresh login to request a token.
     * The token is trusted only after it is written, read back and found equal to the trimmed
     * server value; otherwise every trace of it is removed and the login continues for the current
     * process only.
     */
    private void enableRememberSession(LoginResult loginResult) {
        SoldeTorApiClient rememberedClient = new SoldeTorApiClient(
                loginResult.serverUrl, loginResult.sessionMarker);
        rememberedClient.createRememberToken(REMEMBER_DAYS, new ApiCallback<RememberTokenResult>() {
            @Override
            public void onSuccess(RememberTokenResult result) {
                boolean saved = SecureTokenStore.saveRememberToken(LoginActivity.this, result.rememberToken);
                String verifiedToken = saved ? SecureTokenStore.loadRememberToken(LoginActivity.this) : "";
                boolean persistedMatch = saved
                        && !TextUtils.isEmpty(verifiedToken)
                        && verifiedToken.equals(result.rememberToken.trim());
                Log.i(AUTH_LOG_TAG, "remember_token_persist_verified=" + persistedMatch);
                if (!persistedMatch) {
                    SecureTokenStore.clearRememberToken(LoginActivity.this);
                    AppPrefs.clearRememberMetadata(LoginActivity.this);
                    AppPrefs.setStaySignedIn(LoginActivity.this, false);
                    staySignedInCheckBox.setChecked(false);
                    finishLogin("Signed in, but Android secure storage could not verify the stay-signed-in token. "
                            + "You will need to sign in again after the app process ends.");
                    return;
                }
                AppPrefs.saveRememberMetadata(LoginActivity.this, true, result.expiresAt);
                finishLogin("Signed in. Stay signed in enabled for up to 31 days. Password cleared.");
            }

            // A token failure does not undo the login: the session from `loginToApi` is kept and
            // the user still goes on to `openMain`.
            @Override
            public void onError(String message) {
                SecureTokenStore.clearRememberToken(LoginActivity.this);
                AppPrefs.clearRememberMetadata(LoginActivity.this);
                AppPrefs.setStaySignedIn(LoginActivity.this, false);
                staySignedInCheckBox.setChecked(false);
                finishLogin("Signed in, but Stay signed in could not be enabled. This app session is still active.\n" + message);
            }
        });
    }

    /**
     * Controls are re-enabled before navigation, although `openMain` always finishes this
     * activity.
     */
    private void finishLogin(String status) {
        loginStatusTextView.setText(status);
        staySignedInCheckBox.setEnabled(true);
        setLoginEnabled(true);
        openMain(false);
    }

    /**
     * Needs only a server URL; there is no HTTPS, username or password check, and no request is
     * made. Any saved token, metadata and cookies are wiped before mock mode is switched on.
     */
    private void continueWithMockData() {
        if (restoringSession) {
            return;
        }
        String serverUrl = cleanServerUrl(text(serverUrlEditText));
        String username = text(usernameEditText);
        if (TextUtils.isEmpty(serverUrl)) {
            loginStatusTextView.setText("Server URL is required, even in mock mode.");
            return;
        }
        SecureTokenStore.clearRememberToken(this);
        AppPrefs.clearRememberMetadata(this);
        SoldeTorApiClient.clearInMemorySessionCookies();
        AppPrefs.saveLoginPlaceholders(this, serverUrl, username);
        AppPrefs.setMockMode(this, true);
        passwordEditText.setText("");
        loginStatusTextView.setText("Mock mode enabled. Password cleared. No server request was made.");
        openMain(true);
    }

    /**
     * Three routes, each starting the next screen with CLEAR_TOP and SINGLE_TOP and then finishing
     * this one: mock mode goes to `HomeActivity`; a real session goes to a usable pending Browse
     * Channels return if one exists, and otherwise to `BrowseStateActivity`.
     */
    private void openMain(boolean mockMode) {
        if (mockMode) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // Return to a saved Browse Channels page when one is pending, otherwise open the state picker.
        TvBrowseReturnStore.PendingReturn pending = TvBrowseReturnStore.loadPendingReturn(this);
        if (pending != null && pending.isUsable()) {
            Intent intent = new Intent(this, BrowseChannelActivity.class);
            intent.putExtra("org.soldetor.player.BROWSE_STATE_CODE", pending.stateCode);
            intent.putExtra("org.soldetor.player.BROWSE_STATE_NAME",
                    pending.stateName.isEmpty() ? pending.stateCode : pending.stateName);
            intent.putExtra("org.soldetor.player.RETURN_TO_CHANNEL_BROWSE", true);
            intent.putExtra("org.soldetor.player.RETURN_FOCUS_CANONICAL_CHANNEL_ID",
                    pending.canonicalChannelId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Log.i(AUTH_LOG_TAG, "remember_restore_route=channel_browse state=" + pending.stateCode
                    + " focus_present=" + true);
            startActivity(intent);
            finish();
            return;
        }

        Intent intent = new Intent(this, BrowseStateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Does not include the checkbox; callers enable and disable it separately.
     */
    private void setLoginEnabled(boolean enabled) {
        loginButton.setEnabled(enabled);
        mockButton.setEnabled(enabled);
        serverUrlEditText.setEnabled(enabled);
        usernameEditText.setEnabled(enabled);
        passwordEditText.setEnabled(enabled);
    }

    /**
     * Returns the trimmed text, or an empty string when the field has no text.
     */
    private static String text(EditText editText) {
        CharSequence value = editText.getText();
        return value == null ? "" : value.toString().trim();
    }

    private static String cleanServerUrl(String value) {
        String out = value == null ? "" : value.trim();
        while (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }
}
