/*
 * Wraps one mutable int, which starts at -1 until a caller sets it.
 */
package GeneralFunction.state;

public class IndexHolder {
    public int value = -1;
}
