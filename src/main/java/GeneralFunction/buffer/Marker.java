/*
 * Empty class with no fields or methods; only its type exists.
 */
package GeneralFunction.buffer;

public class Marker {}
