/*
 * Pairs a byte array with an offset and length; the two-argument constructor leaves length at 0.
 */
package app.ble.cgi;

public class DataBlock {

	public byte[] data;
	public int offset;
	public int length;

	public DataBlock() {
		this.data = null;
		this.offset = 0;
		this.length = 0;
	}

	public DataBlock(byte[] data, int offset) {
		this.data = data;
		this.offset = offset;
	}
	
}
