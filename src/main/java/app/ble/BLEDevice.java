/*
 * Describes one scanned device by name, address, signal strength and parsed advertisement; only
 * the tag constructor sets hasTag to true.
 */
package app.ble;

public class BLEDevice {
    public String name = null;
    public String address = null;
    public AdvertisementData adInfo = null;
    public int rssi = 0;

    public boolean hasTag = false;
    public String tag = null;

    public BLEDevice() { }

    public BLEDevice(String _tag) {
        tag = _tag;
        hasTag = true;
    }
}
