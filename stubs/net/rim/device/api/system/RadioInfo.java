/*
 * Stand-in for the BlackBerry device's radio (net.rim.device.api.system.RadioInfo), which is not
 * served outside a BlackBerry: the network index and the carrier's codes come from system
 * properties, with plain defaults.
 */
package net.rim.device.api.system;

public final class RadioInfo {
    private RadioInfo() {
    }

    public static int getCurrentNetworkIndex() {
        return Integer.parseInt(DeviceInfo.setting("blackberry.radio.network", "0"));
    }

    public static int getMCC(int index) {
        return Integer.parseInt(DeviceInfo.setting("blackberry.radio.mcc", "310"));
    }

    public static int getMNC(int index) {
        return Integer.parseInt(DeviceInfo.setting("blackberry.radio.mnc", "410"));
    }
}
