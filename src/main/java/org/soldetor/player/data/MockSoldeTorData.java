/*
 * Supplies fixed sample devices and channels and builds a new list on every call, so callers may
 * change it freely.
 */
package org.soldetor.player.data;

import java.util.ArrayList;
import java.util.List;

import org.soldetor.player.model.Channel;
import org.soldetor.player.model.Device;

public final class MockSoldeTorData {
    private MockSoldeTorData() {
    }

    public static List<Device> devices() {
        List<Device> out = new ArrayList<Device>();
        // Uses the four-argument Device constructor, so uuid and availability are empty.
        out.add(new Device("mock-device-1", "Basement Pi", "online / trusted / mock", 6));
        out.add(new Device("mock-device-2", "Future Remote Pi", "offline / mock", 0));
        return out;
    }

    /**
     * The deviceId is not read: every device gets the same six channels.
     */
    public static List<Channel> channelsForDevice(String deviceId) {
        List<Channel> out = new ArrayList<Channel>();
        out.add(new Channel("mock-channel-1", "2.1", "ABC Mock", "mock-tvh-channel-abc"));
        out.add(new Channel("mock-channel-2", "11.1", "NBC Mock", "mock-tvh-channel-nbc"));
        out.add(new Channel("mock-channel-3", "13.1", "CBS Mock", "mock-tvh-channel-cbs"));
        out.add(new Channel("mock-channel-4", "22.1", "PBS Mock", "mock-tvh-channel-pbs"));
        out.add(new Channel("mock-channel-5", "45.1", "FOX Mock", "mock-tvh-channel-fox"));
        out.add(new Channel("mock-channel-6", "54.1", "CW Mock", "mock-tvh-channel-cw"));
        return out;
    }
}
