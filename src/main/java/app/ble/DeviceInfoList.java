package app.ble;

import java.util.ArrayList;

/**
 * Ordered list of found devices; count and clear act on results.
 */
public class DeviceInfoList {
    public ArrayList<BLEDevice> results = new ArrayList<BLEDevice>();

    public int count() {
        return results.size();
    }

    public void clear() {
        results.clear();
    }
}
