package app.ble.cgi;

public class Attribute {

	public String name;
	public String value;
	public String type;
	public String label;
	public int order;

	/**
	 * order is -1 when not given.
	 */
	public Attribute(String name, String value, String type, String label) {
		this.name = name;
		this.value = value;
		this.type = type;
		this.label = label;
		this.order = -1;
	}

	public Attribute(String name, String value, String type, String label, int order) {
		this.name = name;
		this.value = value;
		this.type = type;
		this.label = label;
		this.order = order;
	}

	/**
	 * All fields start null and order starts at -1.
	 */
	public Attribute() {
		this.name = null;
		this.value = null;
		this.type = null;
		this.label = null;
		this.order = -1;
	}
		
}
