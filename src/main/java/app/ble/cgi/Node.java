/*
 * Named tree node with a string value and child nodes; the list-taking constructor keeps the given
 * list as is and sets value to "".
 */
package app.ble.cgi;

import java.util.ArrayList;

public class Node {

	public String name;
	public String value;
	public ArrayList<Node> children;

	public Node() {
		this.name = null;
		this.value = null;
		this.children = new ArrayList<Node>();
	}

	public Node(String name, String value) {
		this.name = name;
		this.value = value;
		this.children = new ArrayList<Node>();
	}
	
	public Node(String name, ArrayList<Node> children) {
		this.name = name;
		this.value = "";
		this.children = children;
	}
	
}
