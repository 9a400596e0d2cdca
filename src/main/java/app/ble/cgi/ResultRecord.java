package app.ble.cgi;

import java.util.ArrayList;

public class ResultRecord {

	public short code;
	public short kind;

	public int sequence;
	public int flags;
	public int photoCount;
	public int videoCount;
	
	public long timestamp;

	public String message;
	public String source;
	
	public ArrayList<DatabaseEntry> items;

	public ResultRecord() {
		this.code = 0;
		this.message = null;
		this.sequence = 0;
		this.flags = 0;
		this.kind = 0;
		this.source = null;
		this.items = new ArrayList<DatabaseEntry>();
		this.timestamp = 0L;
	}

	/**
	 * A new list is assigned rather than clearing the old one, so anyone holding the previous
	 * items list keeps its contents.
	 */
	public void reset() {
		this.code = 0;
		this.message = null;
		this.sequence = 0;
		this.flags = 0;
		this.kind = 0;
		this.source = null;
		this.items = new ArrayList<DatabaseEntry>();
		this.timestamp = 0L;
	}
	
}
