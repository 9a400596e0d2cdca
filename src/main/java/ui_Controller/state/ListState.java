/*
 * Holds an index list and a name list, each created empty at construction.
 */
package ui_Controller.state;

import java.util.ArrayList;

public class ListState {
	public ArrayList<Integer> indexList = null;
	public ArrayList<String> nameList = null;
	
	public ListState() {
		this.indexList = new ArrayList<Integer>();
		this.nameList = new ArrayList<String>();
	}
}
