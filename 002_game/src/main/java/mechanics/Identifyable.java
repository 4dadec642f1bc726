package mechanics;

/**
 * An object with a unique numeric id, such as every game entity.
 */
public interface Identifyable {
	/**
	 * Two different objects must never return the same id.
	 */
	public long getID();
}
