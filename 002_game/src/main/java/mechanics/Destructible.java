/*
 * Something that can be destroyed, revived and queried, with destruction listeners that can be
 * added and removed.
 */
package mechanics;

public interface Destructible {

	/**
	 * Destroy the object.
	 */
	public void destroy();

	public void revive();

	public void addDestructionListener(DestructionListener listener);

	public boolean removeDestructionListener(DestructionListener listener);

	public boolean isDestroyed();

}
