/*
 * Mutable holder of request state: result code, sizes, flags, request strings, payload, section
 * and version objects, file and attribute lists, and a Bundle of extras.
 */
package app.ble.cgi;

import android.os.Bundle;

import java.util.ArrayList;

public class RequestContext {

	public int resultCode;
	public int chunkSize;
	public int totalSize;
	public int flags;
	
	public boolean noFile;
	
	public String requestType;
	public String value;
	public String secondaryValue;
	public String title;
	
	public DataBlock payload;
	public Frame info;
	public Section section;
	public VersionInfo version;
	
	public ArrayList<ServiceConfig> fileInfos;
	public ArrayList<Attribute> attributes;
	public Bundle extras;
	
	public RequestContext() {
		this.resultCode = 0;
		this.chunkSize = 0;
		this.totalSize = 0;
		this.flags = 0;
		
		this.noFile = false;
		
		this.requestType = null;
		this.value = null;
		this.secondaryValue = null;
		this.payload = null;
		this.info = null;
		this.section = null;
		this.version = null;
		this.fileInfos = null;
		
		// extras is the only reference field that starts non-null; every other object and list
		// field starts null and must be set before use.
		this.extras = new Bundle();
		this.attributes = null;
	}
}
