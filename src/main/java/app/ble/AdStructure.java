/*
 * Holds one advertising record from a scan record: its length byte, type and payload.
 */
package app.ble;

public class AdStructure {
    public int length = 0x00;
    public int type = 0x00;
    public byte[] data = null;
}
