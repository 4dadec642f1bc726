/*
 * Declares a type able to supply a default value of T.
 */
package settings;

public interface Preset<T> {
	T getDefaults();
}
