/*
 * Collects the values parseAdvertisement takes from a scan record; each field keeps its default
 * ("Default", zeroed arrays, -1, false) unless a matching record sets it.
 */
package app.ble;

public class AdvertisementData {
    public String uuid = "Default";
    public String localName = "Default";
    public byte[] vendorId = new byte[2];
    public byte[] addressCrc = new byte[2];
    public byte modelCode = -1;
    public int cameraType = -1;
    public int operationStatus = -1;
    public boolean flagA = false;
    public boolean flagB = false;
    public boolean flagC = false;
    public boolean flagD = false;
    public byte[] rawData = null;
}
