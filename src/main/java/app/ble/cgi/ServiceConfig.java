package app.ble.cgi;

public class ServiceConfig {

	public int index;
	public int width;
	public int height;
	public int offset;
	public int length;
	
	public int channel;
	public int retries;
	public int mode;
	public int priority;

	public String serviceUuid;
	public String hostName;
	public String characteristicUuid;
	public String label;

	public long timeoutMillis;
	
	public boolean enabled;
	public boolean autoConnect;
	public boolean secure;

	/**
	 * priority defaults to 1. Every other number starts at 0, every string null and every flag
	 * false.
	 */
	public ServiceConfig() {
		this.index = 0;
		this.width = 0;
		this.height = 0;
		this.offset = 0;
		this.length = 0;
		
		this.channel = 0;
		this.retries = 0;
		this.mode = 0;
		// priority is the only field that does not start at its zero value.
		this.priority = 1;
		
		this.serviceUuid = null;
		this.hostName = null;
		this.characteristicUuid = null;
		this.label = null;
		
		this.timeoutMillis = 0;
		
		this.enabled = false;
		this.autoConnect = false;
		this.secure = false;
	}
	
}
