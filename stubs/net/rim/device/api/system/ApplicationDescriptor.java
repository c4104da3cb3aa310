/*
 * Stand-in for the BlackBerry device's application descriptor
 * (net.rim.device.api.system.ApplicationDescriptor), which is not served outside a BlackBerry:
 * the running application's version comes from the system property blackberry.app.version.
 */
package net.rim.device.api.system;

public final class ApplicationDescriptor {
    private static final ApplicationDescriptor current = new ApplicationDescriptor();

    private ApplicationDescriptor() {
    }

    public static ApplicationDescriptor currentApplicationDescriptor() {
        return current;
    }

    public String getVersion() {
        return DeviceInfo.setting("blackberry.app.version", "1.0.0");
    }
}
