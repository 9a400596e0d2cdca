package app.ble.cgi;

import android.os.Bundle;

import java.util.ArrayList;

public class RequestContext {

	public int retries;
	public int timeout;
	public int mtu;
	public int flags;
	
	public boolean noFile;
	
	public String deviceAddress;
	public String serviceUuid;
	public String characteristicUuid;
	public String title;
	
	public DataBlock payload;
	public Frame info;
	public Section section;
	public VersionInfo version;
	
	public ArrayList<ServiceConfig> steps;
	public ArrayList<Attribute> attributes;
	public Bundle extras;
	
	/**
	 * extras always starts as a new Bundle. Every object field other than extras starts null, and
	 * title is never assigned.
	 */
	public RequestContext() {
		this.retries = 0;
		this.timeout = 0;
		this.mtu = 0;
		this.flags = 0;
		
		this.noFile = false;
		
		this.deviceAddress = null;
		this.serviceUuid = null;
		this.characteristicUuid = null;
		this.payload = null;
		this.info = null;
		this.section = null;
		this.version = null;
		this.steps = null;
		
		this.extras = new Bundle();
		this.attributes = null;
	}
}
