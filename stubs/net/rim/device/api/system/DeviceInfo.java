/*
 * Stand-in for the BlackBerry device (net.rim.device.api.system.DeviceInfo), which is not
 * served outside a BlackBerry: each value comes from a system property, with a plain default.
 */
package net.rim.device.api.system;

public final class DeviceInfo {
    private DeviceInfo() {
    }

    /** The device PIN: property blackberry.device.id (decimal, or hex after 0x). */
    public static int getDeviceId() {
        return Long.decode(setting("blackberry.device.id", "0x2100000A")).intValue();
    }

    public static String getDeviceName() {
        return setting("blackberry.device.name", "9700");
    }

    public static String getManufacturerName() {
        return setting("blackberry.device.manufacturer", "Research In Motion");
    }

    public static String getPlatformVersion() {
        return setting("blackberry.device.platform", "6.2.0.0");
    }

    public static String getSoftwareVersion() {
        return setting("blackberry.device.software", "5.0.0.1036");
    }

    /** The system property, else the plain default (J2ME's System.getProperty takes no default). */
    static String setting(String key, String plain) {
        String value = System.getProperty(key);
        return value == null ? plain : value;
    }
}
