/*
 * Holds one request parameter as a boxed value plus a type code that BleLiteClient.send uses to
 * choose its wire encoding.
 */
package app.ble.protocol;

public class BleParam {

	Object value;
	// 1: short, 2: int, 3: long, 4: String
	int type;

	/**
	 * Type 0 matches no case in send, so a param left unset adds no bytes.
	 */
	public BleParam() {
		value = 0;
		type = 0;
	}

	public void setShortValue(short shortValue) {
		value = shortValue;
		type = 1;
	}

	public void setLongValue(long longValue) {
		value = longValue;
		type = 3;
	}

	public void setStringValue(String stringValue) {
		value = stringValue;
		type = 4;
	}

	/**
	 * Each getter returns a sentinel (-1, or null for strings) when the stored type differs,
	 * rather than casting.
	 */
	public short getShortValue() {
		if(type != 1) {
			return -1;
		}
		return (Short) value;
	}

	public int getIntValue() {
		if(type != 2) {
			return -1;
		}
		return (Integer) value;
	}

	public long getLongValue() {
		if(type != 3) {
			return -1;
		}
		return (Long) value;
	}

	public String getStringValue() {
		if(type != 4) {
			return null;
		}
		return (String) value;
	}
	
}
