package mechanics;

/**
 * Axis-aligned rectangle given by its minimum and maximum corner, as kept in a {@link Quadtree}.
 */
public interface AABB2D {
	public double getMinX();

	public double getMinY();

	public double getMaxX();

	public double getMaxY();

	/**
	 * Immutable rectangle with fixed extents.
	 */
	public static class FixedAABB2D implements AABB2D {
		/**
		 * Nothing checks that the minimum is not above the maximum. Callers must pass ordered
		 * corners.
		 */
		public final double minX, minY;
		public final double maxX, maxY;

		public FixedAABB2D(double minX, double minY, double maxX, double maxY) {
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
		}

		@Override
		public double getMinX() {
			return minX;
		}

		@Override
		public double getMinY() {
			return minY;
		}

		@Override
		public double getMaxX() {
			return maxX;
		}

		@Override
		public double getMaxY() {
			return maxY;
		}
	}
}
