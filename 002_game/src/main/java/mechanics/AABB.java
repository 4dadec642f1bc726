/*
 * Describes an axis-aligned box by its six extents. FixedAABB is a snapshot with final fields.
 * MovableAABB adds a MotionAxis. When FixedAABB copies a movable box, each extent goes through
 * that axis, so the snapshot holds the axis-adjusted box and not the raw extents.
 */
package mechanics;

public interface AABB {
	public double getMinimumX();

	public double getMinimumY();

	public double getMinimumZ();

	public double getMaximumX();

	public double getMaximumY();

	public double getMaximumZ();

	public static class FixedAABB implements AABB {
		/**
		 * Set once in a constructor; the constructors do not check that each minimum is below its
		 * maximum.
		 */
		public final double minX, minY, minZ;
		public final double maxX, maxY, maxZ;

		public FixedAABB(AABB src) {
			// Each extent of a movable source passes through the matching MotionAxis getter; any
			// other source is copied unchanged.
			if (src instanceof MovableAABB) {
				MotionAxis ax = ((MovableAABB) src).getMotionAxis();
				this.minX = ax.getMinimumX(src.getMinimumX());
				this.minY = ax.getMinimumY(src.getMinimumY());
				this.minZ = ax.getMinimumZ(src.getMinimumZ());
				this.maxX = ax.getMaximumX(src.getMaximumX());
				this.maxY = ax.getMaximumY(src.getMaximumY());
				this.maxZ = ax.getMaximumZ(src.getMaximumZ());
			} else {
				this.minX = src.getMinimumX();
				this.minY = src.getMinimumY();
				this.minZ = src.getMinimumZ();
				this.maxX = src.getMaximumX();
				this.maxY = src.getMaximumY();
				this.maxZ = src.getMaximumZ();
			}
		}

		public FixedAABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
			this.minX = minX;
			this.minY = minY;
			this.minZ = minZ;
			this.maxX = maxX;
			this.maxY = maxY;
			this.maxZ = maxZ;
		}

		@Override
		public double getMinimumX() {
			return minX;
		}

		@Override
		public double getMinimumY() {
			return minY;
		}

		@Override
		public double getMinimumZ() {
			return minZ;
		}

		@Override
		public double getMaximumX() {
			return maxX;
		}

		@Override
		public double getMaximumY() {
			return maxY;
		}

		@Override
		public double getMaximumZ() {
			return maxZ;
		}
	}

	/**
	 * Nested in an interface, so it is implicitly public and static.
	 */
	interface MovableAABB extends AABB {
		void setMotionAxis(MotionAxis axis);

		MotionAxis getMotionAxis();
	}

}
