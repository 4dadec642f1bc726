/*
 * Hook with begin, step, end, initial-message and reset calls.
 */
package mechanics;

public interface SimpleScriptAddon {
	public void beginStep();
	
	public void step();
	
	public void endStep();
	
	public void sendInitialMessage();
	
	public void reset();
}
