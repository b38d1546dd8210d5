/*
 * Holds a DeviceEntry list, an enabled flag and a title, all set once in the constructor and only
 * read back through getters; the list reference is stored as given.
 */
package ee.brivono.framework.mobile.android;

import java.util.List;

public class DeviceGroup {
    private List<DeviceEntry> devices;
    private boolean enabled;
    private String title;

    public DeviceGroup(List<DeviceEntry> devices, boolean enabled, String title) {
        this.devices = devices;
        this.enabled = enabled;
        this.title = title;
    }

    public List<DeviceEntry> getDevices() {
        return devices;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getTitle() {
        return title;
    }
}
