/*
 * A final class with no fields or methods that cannot be subclassed.
 */
package util;

public final class NullTuple {
}
