package mechanics;

/**
 * Notified when a key is added to a keyset of {@link GlobalKeys}. A keyset drops its listeners as
 * they are destroyed.
 */
public interface KeySetListener {
	/**
	 * Called with the keyset name as given to addKey and the formatted key.
	 */
	public void keyAdded(String keySetName, String key);

	/**
	 * Lets a keyset be told when this listener is destroyed, so that it can drop the listener.
	 */
	public void addDestructionListener(DestructionListener listener);

	public boolean removeDestructionListener(DestructionListener listener);
}
