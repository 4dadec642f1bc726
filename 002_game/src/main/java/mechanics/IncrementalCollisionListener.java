package mechanics;

import util.V3D;

/**
 * A sphere entity whose motion is tested against the terrain in slices along its own speed, so
 * that a fast mover cannot pass through a thin surface between two steps.
 */
public interface IncrementalCollisionListener {
	/**
	 * @return the motion of this step that the collision test replays in slices
	 */
	public V3D getProperSpeed();
}
