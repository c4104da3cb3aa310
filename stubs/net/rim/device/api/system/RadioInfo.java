/*
 * Stand-in for the BlackBerry device's radio (net.rim.device.api.system.RadioInfo), which is not
 * served outside a BlackBerry: the network index and the carrier's codes come from system
 * properties, with plain defaults. Network index -1 is no coverage: there are then no codes to read.
 */
package net.rim.device.api.system;

public final class RadioInfo {
    private RadioInfo() {
    }

    public static int getCurrentNetworkIndex() {
        return Integer.parseInt(DeviceInfo.setting("blackberry.radio.network", "0"));
    }

    public static int getMCC(int index) {
        network(index);
        return Integer.parseInt(DeviceInfo.setting("blackberry.radio.mcc", "310"));
    }

    public static int getMNC(int index) {
        network(index);
        return Integer.parseInt(DeviceInfo.setting("blackberry.radio.mnc", "410"));
    }

    private static void network(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("no network " + index);
        }
    }
}
