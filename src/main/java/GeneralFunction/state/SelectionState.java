/*
 * Holds selection state: two ints that start at -1 and an index list that starts empty.
 */
package GeneralFunction.state;

import java.util.ArrayList;

public class SelectionState {
    public int firstSelectedState = -1;
    public int secondIndex = -1;
    public ArrayList<Integer> selectedIndices = new ArrayList<>();
}
