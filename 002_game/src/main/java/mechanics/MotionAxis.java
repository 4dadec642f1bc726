package mechanics;

/**
 * The world axes along which a movable object may travel at run time. Spatial indexes use it to
 * widen the object's box without bound along those axes, so the box stays valid wherever the
 * object moves; along the other axes the box keeps its extent.
 */
public enum MotionAxis {
	NONE(false, false, false),
	X(true, false, false),
	Y(false, true, false),
	Z(false, false, true),
	XY(true, true, false),
	XZ(true, false, true),
	YZ(false, true, true),
	XYZ(true, true, true);

	private final boolean x, y, z;

	private MotionAxis(boolean x, boolean y, boolean z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** @return the lower x bound of a box whose own lower x bound is minX */
	public double getMinimumX(double minX) {
		// -Double.MAX_VALUE is the most negative finite double. Double.MIN_VALUE is the smallest
		// positive one and would cut the box off at zero.
		return x ? -Double.MAX_VALUE : minX;
	}

	public double getMinimumY(double minY) {
		return y ? -Double.MAX_VALUE : minY;
	}

	public double getMinimumZ(double minZ) {
		return z ? -Double.MAX_VALUE : minZ;
	}

	/** @return the upper x bound of a box whose own upper x bound is maxX */
	public double getMaximumX(double maxX) {
		// The widest finite bound, not infinity.
		return x ? Double.MAX_VALUE : maxX;
	}

	public double getMaximumY(double maxY) {
		return y ? Double.MAX_VALUE : maxY;
	}

	public double getMaximumZ(double maxZ) {
		return z ? Double.MAX_VALUE : maxZ;
	}
}
