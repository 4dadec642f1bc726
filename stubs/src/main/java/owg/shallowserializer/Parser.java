/*
 * Stand-in for the maker's owg.shallowserializer library (not served), written from its callers in
 * the game: turns the text of one value into an object of the given type.
 */
package owg.shallowserializer;

public interface Parser<T> {
	/**
	 * @param type the type to produce
	 * @param text the value's text
	 * @param ref the value held before (the field's current value), or null
	 * @throws IllegalArgumentException if the text does not describe a value of the type
	 */
	T parse(Class<T> type, String text, T ref) throws IllegalArgumentException;
}
