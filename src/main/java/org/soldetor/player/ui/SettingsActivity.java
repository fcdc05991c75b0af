/*
 * Shows the signed-in account, whether stay-signed-in is active and the installed build, and
 * offers an update check and sign-out. The update check is only reported: `TvUpdateChecker`
 * results are written to a status line and nothing is installed. Sign-out first suppresses
 * `SessionRenewalCoordinator`, tries to revoke the stored remember token on the server, and in
 * every case finishes by wiping local credentials and restarting `LoginActivity` in a fresh task.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.api.SessionRenewalCoordinator;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.util.SecureTokenStore;
import org.soldetor.player.util.TvUpdateChecker;

public class SettingsActivity extends Activity {
    private TextView accountStatusTextView;
    private TextView staySignedInStatusTextView;
    private Button signOutButton;
    private Button checkTvUpdatesButton;
    private TextView tvUpdateStatusTextView;
    private TextView tvVersionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        accountStatusTextView = findViewById(R.id.accountStatusTextView);
        staySignedInStatusTextView = findViewById(R.id.staySignedInStatusTextView);
        signOutButton = findViewById(R.id.settingsSignOutButton);
        checkTvUpdatesButton = findViewById(R.id.settingsCheckTvUpdatesButton);
        tvUpdateStatusTextView = findViewById(R.id.settingsTvUpdateStatusTextView);
        tvVersionTextView = findViewById(R.id.settingsTvVersionTextView);

        tvVersionTextView.setText("Installed version: " + TvUpdateChecker.installedVersion(this) + " (build " + TvUpdateChecker.installedCode(this) + ")");
        checkTvUpdatesButton.setOnClickListener(v -> checkTvUpdates());

        // The label uses the display name first, then the username, and then generic text when
        // both are blank.
        String displayName = AppPrefs.getUserDisplayName(this);
        if (displayName == null || displayName.trim().isEmpty()) {
            displayName = AppPrefs.getUsername(this);
        }
        if (displayName == null || displayName.trim().isEmpty()) {
            accountStatusTextView.setText("Signed in to SoldeTor");
        } else {
            accountStatusTextView.setText("Signed in as " + displayName.trim());
        }
        updateStaySignedInStatus();

        signOutButton.setOnClickListener(v -> signOut());

        AppNavigation.bind(this, AppNavigation.Tab.SETTINGS);
    }


    /**
     * The button stays disabled until the result arrives, so checks cannot overlap; a result that
     * arrives after the activity is finishing or destroyed is dropped.
     */
    private void checkTvUpdates() {
        checkTvUpdatesButton.setEnabled(false);
        tvUpdateStatusTextView.setText("Checking for the latest published TV version...");
        TvUpdateChecker.check(this, result -> {
            if (isFinishing() || isDestroyed()) return;
            checkTvUpdatesButton.setEnabled(true);
            // A non-empty error takes precedence over the availability fields.
            if (!result.error.isEmpty()) {
                tvUpdateStatusTextView.setText("Update check unavailable: " + result.error + "\nYou can retry later.");
                return;
            }
            if (result.updateAvailable) {
                tvUpdateStatusTextView.setText("New TV version available: " + result.publishedVersion + " (build " + result.publishedCode + ").\nVisit updates.example/downloads/tv/ to download the update. This app will not install updates automatically.");
            } else {
                tvUpdateStatusTextView.setText("You're up to date. Published TV build: " + result.publishedCode + ".");
            }
        });
    }

    private void updateStaySignedInStatus() {
        // Shown as On only when the preference flag is set and a token is actually stored; either
        // one alone reads as Off.
        boolean active = AppPrefs.isStaySignedIn(this) && SecureTokenStore.hasRememberToken(this);
        String expires = AppPrefs.getRememberExpiresAt(this);
        if (!active) {
            staySignedInStatusTextView.setText("Stay signed in: Off");
        } else if (expires != null && !expires.trim().isEmpty()) {
            staySignedInStatusTextView.setText("Stay signed in: On\nPersistent session expires: " + expires.trim());
        } else {
            staySignedInStatusTextView.setText("Stay signed in: On (up to 31 days)");
        }
    }

    private void signOut() {
        // Renewal is suppressed before anything else, so no refresh can run while the credentials
        // are being torn down.
        SessionRenewalCoordinator.suppress();
        signOutButton.setEnabled(false);
        String rememberToken = SecureTokenStore.loadRememberToken(this);
        if (rememberToken.isEmpty()) {
            finishLocalSignOut();
            return;
        }
        // The revoke call uses the current server URL and session marker.
        SoldeTorApiClient client = new SoldeTorApiClient(
                AppPrefs.getServerUrl(this), AppPrefs.getSessionMarker(this));
        client.revokeRememberToken(rememberToken, new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                finishLocalSignOut();
            }

            @Override
            public void onError(String message) {
                // Sign out is still forced locally if the revoke request fails.
                finishLocalSignOut();
            }
        });
    }

    /**
     * Clears the token, its metadata, the stored session and the in-memory cookies, then starts
     * `LoginActivity` with NEW_TASK and CLEAR_TASK so that no earlier screen stays on the back
     * stack.
     */
    private void finishLocalSignOut() {
        SecureTokenStore.clearRememberToken(this);
        AppPrefs.clearRememberMetadata(this);
        AppPrefs.clearApiSession(this);
        SoldeTorApiClient.clearInMemorySessionCookies();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
