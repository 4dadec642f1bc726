/*
 * Receives counter updates by id and value, and manages destruction listeners.
 */
package mechanics;

public interface CounterListener
{
	public void counterChanged(String id, int value);

	public void addDestructionListener(DestructionListener listener);

	public boolean removeDestructionListener(DestructionListener listener);

}
