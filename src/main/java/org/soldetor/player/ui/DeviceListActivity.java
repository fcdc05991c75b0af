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
import org.soldetor.player.model.Device;
import org.soldetor.player.util.AppPrefs;

/**
 * Lists the user's own devices, taken from the API or from mock data, and opens
 * ChannelListActivity for the tapped device.
 */
public class DeviceListActivity extends Activity {
    private TextView deviceStatusTextView;
    private LinearLayout deviceListContainer;
    private Button refreshDevicesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        deviceStatusTextView = findViewById(R.id.deviceStatusTextView);
        deviceListContainer = findViewById(R.id.deviceListContainer);
        refreshDevicesButton = findViewById(R.id.refreshDevicesButton);

        refreshDevicesButton.setOnClickListener(view -> loadDevices());
        AppNavigation.bind(this, AppNavigation.Tab.DEVICES);
        loadDevices();
    }

    private void loadDevices() {
        // The same rule as ChannelListActivity: mock data when mock mode is on or when no session
        // marker is stored.
        if (AppPrefs.isMockMode(this) || !AppPrefs.hasSessionMarker(this)) {
            renderDevices(MockSoldeTorData.devices(),
                    "No SoldeTor session marker or mock mode is active. Showing mock devices.", true);
            return;
        }

        deviceStatusTextView.setText("Loading devices from SoldeTor API...");
        // Refresh stays disabled until either callback re-enables it. The list is cleared so old
        // buttons cannot be tapped mid-load.
        refreshDevicesButton.setEnabled(false);
        deviceListContainer.removeAllViews();

        SoldeTorApiClient client = new SoldeTorApiClient(
                AppPrefs.getServerUrl(this),
                AppPrefs.getSessionMarker(this)
        );

        // Both callbacks update views directly, so they must be delivered on the main thread.
        client.fetchDevices(new ApiCallback<List<Device>>() {
            @Override
            public void onSuccess(List<Device> devices) {
                refreshDevicesButton.setEnabled(true);

                // A null or empty result counts as success with no devices.
                if (devices == null || devices.isEmpty()) {
                    deviceStatusTextView.setText("No devices are paired with this account yet.");
                    deviceListContainer.removeAllViews();
                    return;
                }

                renderDevices(devices, "Select a device to see its channels.", false);
            }

            @Override
            public void onError(String message) {
                refreshDevicesButton.setEnabled(true);
                deviceStatusTextView.setText("API device load failed.\n" + message);
                deviceListContainer.removeAllViews();
            }
        });
    }

    /**
     * mockSelected chooses the button label (displayLabel for mock data, friendlyStatusLabel for
     * API data) and is forwarded to the channel list as the mock flag.
     */
    private void renderDevices(List<Device> devices, String status, boolean mockSelected) {
        deviceStatusTextView.setText(status);
        deviceListContainer.removeAllViews();

        for (Device device : devices) {
            Button button = new Button(this);
            button.setAllCaps(false);
            button.setText(mockSelected ? device.displayLabel() : device.friendlyStatusLabel());
            button.setOnClickListener(view -> openChannels(device, mockSelected));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, 0, dp(10));
            deviceListContainer.addView(button, params);
        }
    }

    /**
     * The keys are literal strings; they must match what ChannelListActivity reads.
     */
    private void openChannels(Device device, boolean isMockDevice) {
        Intent intent = new Intent(this, ChannelListActivity.class);
        intent.putExtra("org.soldetor.player.DEVICE_ID", device.id);
        intent.putExtra("org.soldetor.player.DEVICE_UUID", device.uuid);
        intent.putExtra("org.soldetor.player.DEVICE_NAME", device.name);
        intent.putExtra("org.soldetor.player.DEVICE_IS_MOCK", isMockDevice);
        startActivity(intent);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
