package mechanics.editor;

/**
 * Indicates that a given procedure should be performed on start() and reset().
 */

public interface StartResettable {
	/**
	 * Starts the procedure.
	 */
	public void start();

	/**
	 * Resets the procedure.
	 */
	public void reset();
}
