/*
 * Holds a decoded reply frame and reads its payload in sequence through a private cursor that each
 * read advances.
 */
package app.ble.protocol;

public class BleResponse {
	
	/**
	 * The read position starts at 0 and no method here rewinds it, so later reads continue where
	 * earlier ones stopped.
	 */
	private int curDataPoint;
	public int payloadLength;
	public int frameLength;
	public short command;
	public short subCommand;
	public short status;

	public byte[] payload;

	public BleResponse() {
		payload = null;
		payloadLength = 0;
		frameLength = 0;
		command = 0;
		subCommand = 0;
		status = 0;
		
		curDataPoint = 0;
	}

	public short readUnsignedByte() {
		short ret = 0;
		byte[] lValue = new byte[1];
		System.arraycopy(payload, curDataPoint, lValue, 0, 1);
		ret = BleLiteClient.toUnsigned(lValue[0]);
		curDataPoint += 1;
		return ret;
	}
	
	/**
	 * Reads four little-endian bytes as an unsigned value, e.g. 10 00 00 00 gives 16.
	 */
	public long readUnsignedInt() {
		long ret = 0L;
		byte[] lValue = new byte[4];
		System.arraycopy(payload, curDataPoint, lValue, 0, 4);
		ret = BleLiteClient.bytesToLong(lValue);
		curDataPoint += 4;
		return ret;
	}
	
	/**
	 * A one-byte length comes first: 03 41 42 43 reads "ABC" and moves the cursor by 4.
	 */
	public String readString() {
		String ret = new String();
		int stringLen = readUnsignedByte(); //获取string长度
		byte[] lValue = new byte[stringLen];
		System.arraycopy(payload, curDataPoint, lValue, 0, stringLen);
		curDataPoint += stringLen;
		ret = BleLiteClient.bytesToString(lValue);
		return ret;
	}
}
