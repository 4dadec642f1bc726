package mechanics.editor;

import graphics.Model;

/**
 * Marks objects whose models may be exchanged by the World Editor.
 *
 */
public interface ModelExchangeable extends Placeable, Placeable.VisualDataUser {
	/**
	 * Replaces a model in the entity
	 * 
	 * @param slot
	 *            The model ID to replace
	 * @param model
	 *            The name of the model file to use
	 * @param mtl
	 *            The name of the MTL file to use
	 */
	public void setModel(int slot, String model, String mtl);

	/**
	 * Gets a model
	 * 
	 * @param slot
	 *            The model slot to get
	 * @return The model for slot that may be null
	 */
	public Model getModel(int slot);

	/**
	 * Gets a model name
	 * 
	 * @param slot
	 *            The model slot to get
	 * @return The model name for slot
	 */
	public String getModelName(int slot);

	/**
	 * Gets a MTL name
	 * 
	 * @param slot
	 *            The model slot to get
	 * @return The MTL name for slot
	 */
	public String getMTL(int slot);

	/**
	 * Gets descriptor names for the special MTL files the entity uses, such as a burned model name
	 * 
	 * @return The name descriptors for the special MTL files, starting from index 0
	 */
	public String[] getSpecialMTLs();

	/**
	 * Gets whether a specific model slot can be set to null
	 * 
	 * @param slot
	 *            The slot ID
	 * @return true If the slot may be null
	 */
	public boolean allowModelNull(int slot);

	/**
	 * Gets a description for the model slot identified by the given index.
	 *
	 * @param slot
	 *            The model slot ID
	 * @return A slot description
	 */
	public String getModelDescription(int slot);

	/**
	 * Gets the number of editable model slots.
	 *
	 * @return The number of model slots
	 */
	public int getNumModelSlots();

	/**
	 * Gets a name filter descriptor. This should be the plural of what the models represent, such as "rocks", "tools", "pickups", or "signs".
	 * 
	 * @return A descriptor for the type of models used for filtering by name
	 */
	public String getModelFilter();
}
