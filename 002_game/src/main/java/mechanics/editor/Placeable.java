package mechanics.editor;

import mechanics.Destructible;
import mechanics.SectionMask;

import util.V3D;

/**
 * Allows the object to be spatially manipulated with an entity editor.
 *
 */
public interface Placeable extends Destructible {
	/**
	 * Describes the transformation change event type: we are changing the position of the Placeable.
	 */
	public final static byte CHANGE_POSITION = 1;
	/**
	 * Describes the transformation change event type: we are changing the scale of the Placeable.
	 */
	public final static byte CHANGE_SCALE = 2;
	/**
	 * Describes the transformation change event type: we are changing the rotation of the Placeable.
	 */
	public final static byte CHANGE_ROTATION = 4;
	/**
	 * Describes all spatial transformation change event types together with metadata changes.
	 */
	public final static byte CHANGE_ALL_TRANSFORMATIONS = 71;
	/**
	 * Describes any spatial transformation change event type, for convenience.
	 */
	public final static byte CHANGE_SPATIAL_TRANSFORMATIONS = 7;
	/**
	 * Describes the transformation change event type: we are changing an arbitrary visual parameter that does not affect the entity's position.
	 */
	public final static byte CHANGE_OTHER_VISUAL_PARAMETER = 8;
	/**
	 * Describes the transformation change event type: we are changing some arbitrary entity parameter.
	 */
	public final static byte CHANGE_CUSTOM_PARAMETER = 16;
	/**
	 * Describes the transformation change event type: we are changing some linked objects or objectGroup memberships by transposition.
	 */
	public final static byte CHANGE_LINKED_OBJECTS = 32;
	/**
	 * Indicates that the metadata fields have been changed, necessitating consistency updates.
	 */
	public final static byte CHANGE_METADATA = 64;
	/**
	 * Describes any event type.
	 */
	public final static byte CHANGE_ALL_PARAMETERS = (byte) 0xFF;

	/**
	 * Getter for the depth of the object, for proper rendering order
	 * 
	 * @return An integer depth (larger is greater depth, like a layer of a raster image)
	 */
	public int getDepth();

	/**
	 * Gets whether the entity is visible and should be rendered.
	 * 
	 * @return true if the entity should be rendered
	 */
	public boolean isVisible();

	/**
	 * Gets the object's position.
	 * 
	 * @return A V3D corresponding to the object's coordinates, or null if the position can not be determined
	 */
	public V3D getPosition();

	/**
	 * Moves the object to a new position
	 * 
	 * @param position
	 *            The new position
	 */
	public void setPosition(V3D position);

	/**
	 * Gets the object's name
	 * 
	 * @return The object name, which may be null to indicate the object is unnamed
	 */
	public String getName();

	/**
	 * Sets the object's name. Implementations may simply ignore the parameter if applicable.
	 * 
	 * @param name
	 *            The name the object should be assigned, if the object allows names.
	 */
	public void setName(String name);

	/**
	 * Gets the object's default name, for the purposes of determining whether an object's name is explicitly assigned or implied (e.g. "Chair")
	 * 
	 * @return The object's default name, or null if there is no default name
	 */
	public String getDefaultName();

	/**
	 * Callback for informing the entity that the entity editor has somehow changed the placeable object's position.
	 * 
	 * @param changeType
	 *            The transformation that has occurred. This is one of Placeable.CHANGE_*, or a bitwise disjunction of them.
	 */
	public void transformationChanged(byte changeType);

	/**
	 * Informs the entity that we should force eager evaluation rather than deferred updating of the entity.
	 */
	public void forceEagerEvaluation();

	/**
	 * Destroys this object, reverting it to a state in which it can not be manipulated.
	 */
	public void destroy();

	/**
	 * Revives this object, if possible: reverses the effects of destroy().
	 */
	public void revive();

	/**
	 * Sets the section mask for this object.
	 * 
	 * @param mask
	 *            The mask
	 */
	public void setSectionMask(SectionMask mask);

	/**
	 * Gets the SectionMask.
	 * 
	 * @return The exposure mask
	 */
	public SectionMask getSectionMask();

	/**
	 * Getter for ID.
	 * 
	 * @return The long-bit ID
	 */
	public long getID();

	/**
	 * Represents Placeable objects for which depth may be set.
	 *
	 */
	public static interface DepthPlaceable extends Placeable {
		/**
		 * Sets the depth of this Placeable object, such that it is operable with the world editor.
		 * 
		 * @param depth
		 *            The depth from the background/static layer. 0 means on the background.
		 */
		public void setDepth(int depth);
	}

	/**
	 * Represents entities whose visual data may be manipulated by the World Editor insofar as variants are concerned.
	 *
	 */
	public static interface VisualDataUser {
	}

	/**
	 * Represents Placeable objects to which visibility may be set.
	 *
	 */
	public static interface Hideable extends Placeable, Placeable.VisualDataUser {
		/**
		 * Sets whether this Placeable is visible, such that it is operable with the world editor.
		 *
		 * @param visible
		 *            true if the object should be visible and hittable by the cursor.
		 */
		public void setVisible(boolean visible);
	}
}
