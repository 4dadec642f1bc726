package mechanics;

import util.V3D;

/**
 * An object that can be spun in free space
 */
public interface FreeSpinnable {
	/**
	 * set the spin in units of radians / tick, counterclockwise when viewed from the target of the spinning axis
	 * 
	 * @param spinAxis the axis to spin around
	 * @param spin the spin in radians / tick
	 */
	void setSpin(V3D spinAxis, double spin);
	
	/**
	 * get the spin axis
	 * @return the spin axis
	 */
	V3D getSpinAxis();
	
	/**
	 * get the spin in units of radians / tick, counterclockwise when viewed from the target of the spinning axis
	 * @return the spin in radians / tick
	 */
	double getSpin();
}
