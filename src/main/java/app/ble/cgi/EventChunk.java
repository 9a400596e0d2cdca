package app.ble.cgi;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * One camera event as CgiClient.pollEvent reads it: its code, values and file records.
 */
public class EventChunk {

	public int status;
	public int type;
	public String eventCode;
	public String value;
	public String secondaryValue;
	public String detail;
	public Bundle extras = new Bundle();
	public ArrayList<Attribute> attributes;
	public ArrayList<ServiceConfig> items = new ArrayList<ServiceConfig>();
}
