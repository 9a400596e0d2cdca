package app.ble.cgi;

public class Item {

	public short major;
	public short minor;
	public short patch;
	public int position;
	public int priority;

	public String name;
	public String address;
	public String uuid;

	public long expiresAt;
	
	public int rssi;
	public int txPower;

	public boolean connectable;
	public boolean paired;
	public boolean bonded;
	
	public long lastSeen;

	/**
	 * priority defaults to 99, and position is left at 0.
	 */
	public Item() {
		this.major = 0;
		this.minor = 0;
		this.patch = 0;
		this.priority = 99;
		this.name = null;
		this.address = null;
		// expiresAt and lastSeen start at 0.
		this.uuid = null;
		this.expiresAt = 0;
		this.rssi = 0;
		this.txPower = 0;
		this.connectable = false;
		this.paired = false;
		this.bonded = false;
		this.lastSeen = 0L;	
	}
	
}
