package app.ble.cgi;

import android.os.Bundle;

import java.util.ArrayList;

public class Session {

	public String tag;
	public String label;
	public String description;

	public int returnCode;

	public boolean chunked;

	public DataBlock payload;
	public ArrayList<ServiceConfig> entries;
	public ArrayList<ArrayList<NodeGroup>> content;
	public ArrayList<Attribute> attributes;

	public Bundle extras;

	/**
	 * content and extras start non-null. entries stays null until a media-info reply fills it, and
	 * attributes is null.
	 */
	public Session() {
		this.tag = null;
		this.content = new ArrayList<ArrayList<NodeGroup>>();

		this.returnCode = 0;
		this.chunked = false;
		this.label = null;
		this.description = null;

		this.payload = null;
		this.extras = new Bundle();
		this.attributes = null;
	}
	
}
