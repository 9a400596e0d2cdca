package app.ble.cgi;

import java.util.ArrayList;

public class Section {

	public int typeCode;
	public int subTypeCode;
	public ArrayList<Item> items;

	/**
	 * items starts empty, never null.
	 */
	public Section() {
		this.typeCode = 0;
		this.subTypeCode = 0;
		this.items = new ArrayList<Item>();
	}
	
}
