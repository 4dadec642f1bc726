/*
 * Wraps a SphereEntity as a cube of side twice its radius around a cached position, for storing in
 * an Octree. updateIfChanged compares the cache with the entity and, on any change, removes the
 * box, refreshes it and inserts it again, so the tree holds current bounds.
 */
package mechanics;

import game.SphereEntity;

import util.V3D;

class AABBSphereEntity implements AABB {
	SphereEntity myTarget;
	V3D pos;
	double radius;

	AABBSphereEntity(SphereEntity t) {
		myTarget = t;
		pos = t.getPosition().clone();
		radius = t.getRadius();
	}

	void updateIfChanged(Octree<AABBSphereEntity> oct) {
		if (!pos.equals(myTarget.getPosition()) || radius != myTarget.getRadius()) {
			// Removal happens while the box still reports the bounds it was inserted under.
			oct.remove(this, this);
			pos.set(myTarget.getPosition());
			radius = myTarget.getRadius();
			oct.insert(this);
		}
	}

	@Override
	public double getMinimumX() {
		// Example: x = 5 and radius 2 give the range 3 to 7.
		return pos.x() - radius;
	}

	@Override
	public double getMinimumY() {
		return pos.y() - radius;
	}

	@Override
	public double getMinimumZ() {
		return pos.z() - radius;
	}

	@Override
	public double getMaximumX() {
		return pos.x() + radius;
	}

	@Override
	public double getMaximumY() {
		return pos.y() + radius;
	}

	@Override
	public double getMaximumZ() {
		return pos.z() + radius;
	}
}
