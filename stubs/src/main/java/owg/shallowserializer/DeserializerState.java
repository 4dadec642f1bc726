/*
 * Stand-in for the maker's owg.shallowserializer library (not served), written from its callers in
 * the game: what a TerminationCondition sees of the reading in progress.
 */
package owg.shallowserializer;

public class DeserializerState<T> {
	String line;

	DeserializerState() {
	}

	/** The current line, as read (without its line break). */
	public String getLine() {
		return line;
	}
}
