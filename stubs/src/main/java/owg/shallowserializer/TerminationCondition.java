/*
 * Stand-in for the maker's owg.shallowserializer library (not served), written from its callers in
 * the game: decides, line by line, where a serialized block in a longer stream ends.
 */
package owg.shallowserializer;

public interface TerminationCondition<T> {
	/** Called with each line before it is parsed; true ends the reading (the line is consumed). */
	boolean terminate(DeserializerState<? extends T> state);
}
