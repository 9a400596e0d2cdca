package app.ble.cgi;

import android.os.Bundle;

import java.util.ArrayList;

public class Session {

	public String tag;
	public String label;
	public String description;

	public int count;

	public boolean enabled;

	public DataBlock payload;
	public ArrayList<ServiceConfig> entries;
	public ArrayList<ArrayList<NodeGroup>> groups;
	public ArrayList<Attribute> attributes;

	public Bundle extras;

	/**
	 * groups and extras start non-null. entries is never assigned, so it stays null, and
	 * attributes is null.
	 */
	public Session() {
		this.tag = null;
		this.groups = new ArrayList<ArrayList<NodeGroup>>();

		this.count = 0;
		this.enabled = false;
		this.label = null;
		this.description = null;

		this.payload = null;
		this.extras = new Bundle();
		this.attributes = null;
	}
	
}
