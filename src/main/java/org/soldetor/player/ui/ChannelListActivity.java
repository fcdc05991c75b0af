/*
 * Shows the channel list for one device chosen on the previous screen and opens PlayerActivity for
 * a tapped channel. onCreate reads the device extras, wires the buttons and calls loadChannels.
 * That either renders a local mock list or requests channels from SoldeTorApiClient, with the
 * buttons disabled until the callback arrives. renderChannels replaces the container with one
 * button per channel, and each button forwards the device and channel fields as intent extras.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.data.MockSoldeTorData;
import org.soldetor.player.model.Channel;
import org.soldetor.player.util.AppPrefs;

public class ChannelListActivity extends Activity {

    /**
     * Keys for the channel extras that openPlayer writes for the player screen to read back.
     */
    public static final String EXTRA_CHANNEL_ID =
            "org.soldetor.player.CHANNEL_ID";

    public static final String EXTRA_DEVICE_CHANNEL_UUID =
            "org.soldetor.player.DEVICE_CHANNEL_UUID";

    public static final String EXTRA_CHANNEL_NUMBER =
            "org.soldetor.player.CHANNEL_NUMBER";

    public static final String EXTRA_CHANNEL_NAME =
            "org.soldetor.player.CHANNEL_NAME";

    public static final String EXTRA_TVH_CHANNEL_UUID =
            "org.soldetor.player.TVH_CHANNEL_UUID";

    public static final String EXTRA_CHANNEL_IS_MOCK =
            "org.soldetor.player.CHANNEL_IS_MOCK";

    private LinearLayout channelListContainer;
    private TextView channelTitleTextView;
    private TextView channelStatusTextView;

    private Button refreshChannelsButton;
    private Button useMockChannelsButton;
    private Button backToDevicesButton;

    /**
     * Copied from the launching intent in onCreate; deviceName falls back to "Device".
     */
    private String deviceId;
    private String deviceUuid;
    private String deviceName;
    private boolean deviceIsMock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);

        channelListContainer = findViewById(R.id.channelListContainer);
        channelTitleTextView = findViewById(R.id.channelTitleTextView);
        channelStatusTextView = findViewById(R.id.channelStatusTextView);

        refreshChannelsButton = findViewById(R.id.refreshChannelsButton);
        useMockChannelsButton = findViewById(R.id.useMockChannelsButton);
        backToDevicesButton = findViewById(R.id.backToDevicesButton);

        // Device extras are read by literal key strings, and openPlayer writes the same keys
        // onward.
        deviceId = getIntent().getStringExtra("org.soldetor.player.DEVICE_ID");
        deviceUuid = getIntent().getStringExtra("org.soldetor.player.DEVICE_UUID");
        deviceName = getIntent().getStringExtra("org.soldetor.player.DEVICE_NAME");
        deviceIsMock = getIntent().getBooleanExtra("org.soldetor.player.DEVICE_IS_MOCK", false);

        // A missing or blank name is replaced, so the title never ends with an empty name.
        if (deviceName == null || deviceName.trim().isEmpty()) {
            deviceName = "Device";
        }

        refreshChannelsButton.setOnClickListener(view -> loadChannels());

        useMockChannelsButton.setOnClickListener(view -> renderMockChannels(
                "Mock channel list selected manually. No server request was made."
        ));

        backToDevicesButton.setOnClickListener(view -> finish());
        AppNavigation.bind(this, AppNavigation.Tab.DEVICES);
        // Loading starts as soon as the screen is created; the Refresh button repeats it.
        loadChannels();
    }

    private void loadChannels() {
        channelTitleTextView.setText("Channels — " + deviceName);

        // Mock data is used when the device is a mock, mock mode is on, or no session marker is
        // stored; the status text tells apart only the mock-device case.
        boolean shouldUseMockChannels = deviceIsMock || AppPrefs.isMockMode(this) || !AppPrefs.hasSessionMarker(this);

        if (shouldUseMockChannels) {
            renderMockChannels(deviceIsMock
                    ? "Selected device is mock."
                    : "No SoldeTor session marker or mock mode is active.");
            return;
        }

        channelStatusTextView.setText(
                "Loading channels from SoldeTor API...\n" +
                        "device_id=" + safe(deviceId) + "\n" +
                        "device_uuid=" + safe(deviceUuid) + "\n" +
                        "stream_started=false"
        );

        // Refresh, Mock and Back stay disabled while the request runs; both callbacks re-enable
        // them.
        setControlsEnabled(false);
        channelListContainer.removeAllViews();

        // A new client is built on each load from the current preferences, so a changed server URL
        // or session marker takes effect on the next refresh.
        SoldeTorApiClient client = new SoldeTorApiClient(
                AppPrefs.getServerUrl(this),
                AppPrefs.getSessionMarker(this)
        );

        client.fetchChannels(deviceId, deviceUuid, new ApiCallback<List<Channel>>() {
            @Override
            public void onSuccess(List<Channel> channels) {
                setControlsEnabled(true);

                // A null or empty result clears the list and reports it, instead of rendering
                // nothing silently.
                if (channels == null || channels.isEmpty()) {
                    channelStatusTextView.setText(
                            "API channel call succeeded, but no channels were returned. No stream started."
                    );
                    channelListContainer.removeAllViews();
                    return;
                }

                renderChannels(
                        channels,
                        "API channel list loaded. Tapping a channel opens the local WebRTC shell only. No stream/session start yet.",
                        false
                );
            }

            @Override
            public void onError(String message) {
                setControlsEnabled(true);
                channelStatusTextView.setText(
                        "API channel load failed.\n" +
                                message +
                                "\n\nPress Mock to continue UI testing. No stream started."
                );
                channelListContainer.removeAllViews();
            }
        });
    }

    private void renderMockChannels(String reason) {
        // The mock list is chosen by deviceId alone.
        List<Channel> channels = MockSoldeTorData.channelsForDevice(deviceId);

        renderChannels(
                channels,
                reason + "\nPhase 21.3A-R1 mock channels. Tapping a channel opens the local WebRTC shell only.",
                true
        );
    }

    /**
     * mockSelected picks the button text (displayName for mock channels, debugLabel for API
     * channels) and is passed to openPlayer as the is-mock flag.
     */
    private void renderChannels(List<Channel> channels, String status, boolean mockSelected) {
        channelTitleTextView.setText("Channels — " + deviceName);

        channelStatusTextView.setText(
                status + "\n" +
                        "device_id=" + safe(deviceId) + "\n" +
                        "mock_mode=" + mockSelected + "\n" +
                        "stream_started=false"
        );

        channelListContainer.removeAllViews();

        for (Channel channel : channels) {
            Button button = new Button(this);
            button.setAllCaps(false);
            button.setText(mockSelected ? channel.displayName() : channel.debugLabel());
            // The lambda captures this iteration's channel, so each button opens its own channel.
            button.setOnClickListener(view -> openPlayer(channel, mockSelected));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, 0, dp(10));
            channelListContainer.addView(button, params);
        }
    }

    private void openPlayer(Channel channel, boolean isMockChannel) {
        Intent intent = new Intent(this, PlayerActivity.class);

        // Forwards the device extras under the same keys that onCreate reads.
        intent.putExtra("org.soldetor.player.DEVICE_ID", deviceId);
        intent.putExtra("org.soldetor.player.DEVICE_UUID", deviceUuid);
        intent.putExtra("org.soldetor.player.DEVICE_NAME", deviceName);

        intent.putExtra(EXTRA_CHANNEL_ID, channel.id);
        intent.putExtra(EXTRA_DEVICE_CHANNEL_UUID, channel.deviceChannelUuid);
        intent.putExtra(EXTRA_CHANNEL_NUMBER, channel.number);
        intent.putExtra(EXTRA_CHANNEL_NAME, channel.name);
        intent.putExtra(EXTRA_TVH_CHANNEL_UUID, channel.tvhChannelUuid);
        intent.putExtra(EXTRA_CHANNEL_IS_MOCK, isMockChannel);

        startActivity(intent);
    }

    private void setControlsEnabled(boolean enabled) {
        refreshChannelsButton.setEnabled(enabled);
        useMockChannelsButton.setEnabled(enabled);
        backToDevicesButton.setEnabled(enabled);
    }

    /**
     * Null or blank values print as "NULL" in the status text; other values are trimmed.
     */
    private String safe(String value) {
        return value == null || value.trim().isEmpty() ? "NULL" : value.trim();
    }

    /**
     * Converts dp to pixels; at density 2.0, the 10dp bottom margin between channel buttons
     * becomes 20 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
