package graphics;

import mechanics.Destructible;

/**
 * An abstract interface to enable interaction with whatever may interact with the light system.<br>
 * Expects all lights will be used in a manner requiring a distance to a visible element.
 */
public interface LightUser extends Destructible
{
	/**
	 * Tells this LightUser that a GL light is being unassigned and that it shouldn't change it for an object too far away upon drawing.
	 * @param glLight
	 */
	public void unassignLight(int glLight);

	/**
	 * Fills vec3f with the vector toward the light identified by spot.
	 */
	public void getLightVector(float[] vec3f, int spot);
}
