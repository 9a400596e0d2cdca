/*
 * One page of Item results, with counts of items returned and total matches.
 */
package app.ble.cgi;

import java.util.ArrayList;

public class Section {

	public int numberReturned;
	public int totalMatches;
	public ArrayList<Item> items;

	public Section() {
		this.numberReturned = 0;
		this.totalMatches = 0;
		this.items = new ArrayList<Item>();
	}
	
}
