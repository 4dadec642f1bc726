package mechanics.editor;

/**
 * Represents the methods necessary to enable an entity for scaling, as supported by an EntityEditor. Note that other methods in Placeable must be
 * implemented.
 *
 */
public interface Scaleable extends Placeable {
	/**
	 * Sets the object's scale. The object must keep it's object and collision boxes in sync if applicable.
	 * 
	 * @param x
	 *            The new X scale
	 * @param y
	 *            The new Y scale
	 * @param z
	 *            The new Z scale
	 */
	public void setScale(float x, float y, float z);

	/**
	 * Gets the object's X scale.
	 * 
	 * @return An X scale value
	 */
	public float getXScale();

	/**
	 * Gets the object's Y scale.
	 * 
	 * @return An Y scale value
	 */
	public float getYScale();

	/**
	 * Gets the object's Z scale.
	 * 
	 * @return An Z scale value
	 */
	public float getZScale();
}
