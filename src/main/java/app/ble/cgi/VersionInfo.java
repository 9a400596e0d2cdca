package app.ble.cgi;

public class VersionInfo {
	
	public String firmwareVersion;
	public String hardwareVersion;
	public String serialNumber;
	public String name;

	/**
	 * All four strings start non-null, and name starts empty.
	 */
	public VersionInfo() {
		this.firmwareVersion = "VS00000";
		this.hardwareVersion = "0.0000";
		this.serialNumber = "AB00000000000000";
		this.name = "";
	}
}
