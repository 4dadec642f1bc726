/*
 * Reads and sets a float rest-speed stickiness value on an implementing object.
 */
package mechanics;

public interface RestSpeedStickyTerrain {
	
	public float getRestSpeedStickiness();
	
	public void setRestSpeedStickiness(float restSpeedStickiness);
	
}
