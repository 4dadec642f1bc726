/*
 * Base entity for bodies of water: subclasses answer height and bounds queries at x, y and produce
 * splashes. WaterBB is a 2D box that keeps a reference to its water and prints as that water.
 */
package mechanics;

import game.Entity;

import util.V3D;

public abstract class AbstractWater extends Entity {

	public float zScale;

	public static class WaterBB extends AABB2D.FixedAABB2D {
		public final AbstractWater water;

		public WaterBB(AbstractWater w, double minX, double minY, double maxX, double maxY) {
			super(minX, minY, maxX, maxY);
			this.water = w;
		}

		@Override
		public String toString() {
			return water.toString();
		}
	}

	public AbstractWater(V3D pos, int startDepth) {
		super(pos, startDepth);
	}

	public abstract boolean isInBounds(double x, double y);

	public abstract double getHeight(double x, double y);

	// Make a splash at the given position
	public abstract void splash(double x, double y, int size, float strength, int duration);

	public abstract float[] getSplashColor();

	/**
	 * Returns the entity's own z plus twice zScale, whatever the argument; z = 10 and zScale = 1.5
	 * give 13.
	 */
	public double getSafeZ(V3D pos) {
		// pos given may be ignored if not meaningful to this entity
		return this.pos.z() + zScale * 2d;
	}

	/**
	 * Water deals no damage unless a subclass overrides this.
	 */
	public float getDamage() {
		return 0.0f;
	}

	public abstract WaterBB getBounds();
}
