/*
 * Plain record of one network entry: SSID, password, encryption type, MAC address and signal
 * strength.
 */
package app.ble.cgi;

public class Attribute {

	public String ssid;
	public String password;
	public String encryptionType;
	public String macAddress;
	/**
	 * -1 marks a strength that was not supplied; both the four-argument and no-argument
	 * constructors set it.
	 */
	public int signalStrength;

	/**
	 * signalStrength is -1 when not given.
	 */
	public Attribute(String ssid, String password, String encryptionType, String macAddress) {
		this.ssid = ssid;
		this.password = password;
		this.encryptionType = encryptionType;
		this.macAddress = macAddress;
		this.signalStrength = -1;
	}

	public Attribute(String ssid, String password, String encryptionType, String macAddress, int signalStrength) {
		this.ssid = ssid;
		this.password = password;
		this.encryptionType = encryptionType;
		this.macAddress = macAddress;
		this.signalStrength = signalStrength;
	}

	/**
	 * All fields start null and signalStrength starts at -1.
	 */
	public Attribute() {
		this.ssid = null;
		this.password = null;
		this.encryptionType = null;
		this.macAddress = null;
		this.signalStrength = -1;
	}
		
}
