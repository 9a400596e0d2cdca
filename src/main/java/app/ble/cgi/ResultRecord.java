/*
 * Holds a result summary: version, body size, file, group, photo and video counts, timestamp,
 * model, source and a list of entries.
 */
package app.ble.cgi;

import java.util.ArrayList;

public class ResultRecord {

	public short version;
	public short bodySize;

	public int totalFiles;
	public int groupCount;
	public int photoCount;
	public int videoCount;
	
	public long timestamp;

	public String model;
	public String source;
	
	public ArrayList<DatabaseEntry> items;

	public ResultRecord() {
		this.version = 0;
		this.model = null;
		this.totalFiles = 0;
		this.groupCount = 0;
		this.bodySize = 0;
		this.source = null;
		this.items = new ArrayList<DatabaseEntry>();
		this.timestamp = 0L;
	}

	/**
	 * Restores the constructor's values and swaps in a new empty items list, so a list handed out
	 * earlier keeps its contents.
	 */
	public void reset() {
		this.version = 0;
		this.model = null;
		this.totalFiles = 0;
		this.groupCount = 0;
		this.bodySize = 0;
		this.source = null;
		this.items = new ArrayList<DatabaseEntry>();
		this.timestamp = 0L;
	}
	
}
