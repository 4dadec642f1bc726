package mechanics;

import game.Entity;
import game.SphereEntity;

import util.V3D;

/**
 * Notifies when an entity has collided with a triangle
 */
public interface CollisionNotifyable
{
	/**
	 * The return value is left to implementers; triId and materialHit identify the triangle that
	 * was hit.
	 */
	boolean notifyCollision(Entity o, SphereEntity bestsphere, V3D collisionPosition, V3D collisionNormal, V3D delta, double bounciness, double friction, byte materialHit, byte triId);
}
