package app.ble.cgi;

public class VersionInfo {
	
	public String dscName;
	public String dscVersion;
	public String dscGuid;
	public String macAddress;

	/**
	 * All four strings start non-null, and macAddress starts empty.
	 */
	public VersionInfo() {
		this.dscName = "VS00000";
		this.dscVersion = "0.0000";
		this.dscGuid = "AB00000000000000";
		this.macAddress = "";
	}
}
