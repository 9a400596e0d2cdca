/*
 * Named group with a value and a list of Node attributes; the three-argument constructor stores
 * the given list itself as attrs.
 */
package app.ble.cgi;

import java.util.ArrayList;

public class NodeGroup {

	public String name;
	public String value;
	public ArrayList<Node> attrs;

	public NodeGroup() {
		this.name = null;
		this.value = null;
		this.attrs = new ArrayList<Node>();
	}

	public NodeGroup(String name, String value, ArrayList<Node> children) {
		this.name = name;
		this.value = value;
		this.attrs = children;
	}
	
}
