package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import org.soldetor.player.R;
import org.soldetor.player.util.AppPrefs;

/**
 * Landing screen for mock mode: a status line and one button for each main section.
 */
public class HomeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        TextView homeStatusTextView = findViewById(R.id.homeStatusTextView);
        Button browseChannelsButton = findViewById(R.id.browseChannelsButton);
        Button favoritesButton = findViewById(R.id.favoritesButton);
        Button myDevicesButton = findViewById(R.id.myDevicesButton);
        Button settingsButton = findViewById(R.id.settingsButton);

        // A blank username, which mock mode allows, is shown as a guest.
        String username = AppPrefs.getUsername(this).trim();
        String who = username.isEmpty() ? "a guest user" : username;
        homeStatusTextView.setText(AppPrefs.isMockMode(this)
                ? "Mock mode is on for " + who + ". Screens use sample data where they can; no server request is made."
                : "Signed in as " + who + ".");

        browseChannelsButton.setOnClickListener(view -> open(BrowseStateActivity.class));
        favoritesButton.setOnClickListener(view -> open(FavoritesActivity.class));
        myDevicesButton.setOnClickListener(view -> open(DeviceListActivity.class));
        settingsButton.setOnClickListener(view -> open(SettingsActivity.class));

        // Home is none of the navigation bar's sections, so no tab is shown as current.
        AppNavigation.bind(this, AppNavigation.Tab.NONE);
    }

    private void open(Class<? extends Activity> target) {
        startActivity(new Intent(this, target));
    }
}
