package app.ble;

import java.util.ArrayList;

/**
 * Ordered list of found devices; size and clear act on devices.
 */
public class DeviceInfoList {
    public ArrayList<BLEDevice> devices = new ArrayList<BLEDevice>();

    public int size() {
        return devices.size();
    }

    public void clear() {
        devices.clear();
    }
}
