package util;

import java.util.Arrays;

/**
 * Mutable 3-vector of doubles. The mutators work in place and return this, so calls can be
 * chained, e.g. pos.clone().sub(other).normalize(). The shared constants (ZERO, X, ...) must never
 * be mutated; clone them first.
 */
public class V3D {
	
	/**
	 * These are public, mutable instances. x(...), add(...) and the like on them change them for
	 * every user; testStandardVectors detects that.
	 */
	public static final V3D ZERO = new V3D(0, 0, 0);
	public static final V3D X = new V3D(1, 0, 0);
	public static final V3D Y = new V3D(0, 1, 0);
	public static final V3D Z = new V3D(0, 0, 1);
	public static final V3D NEG_X = new V3D(-1, 0, 0);
	public static final V3D NEG_Y = new V3D(0, -1, 0);
	public static final V3D NEG_Z = new V3D(0, 0, -1);
	
	/** The components x, y, z. */
	public final double[] p;
	
	public V3D() {
		p = new double[3];
	}
	
	public V3D(double x, double y, double z) {
		p = new double[] { x, y, z };
	}
	
	public V3D(float[] src, int offset) {
		p = new double[] { src[offset], src[offset + 1], src[offset + 2] };
	}
	
	/** Parses the form toString writes, see parseV3D. */
	public V3D(String s) {
		// p is final, so this() allocates it and the parsed values are copied in.
		this();
		set(parseV3D(s));
	}
	
	/**
	 * Parses "x:1.0, y:2.0, z:3.0" (the form toString writes; the x:, y:, z: prefixes may be
	 * left out).
	 * @throws IllegalArgumentException if s is not in that form
	 */
	public static V3D parseV3D(String s) {
		// split drops trailing empty strings, so "1,2,3," still gives three parts.
		String[] parts = s.split(",");
		if (parts.length != 3)
			throw new IllegalArgumentException("Not a vector: " + s);
		V3D v = new V3D();
		for (int i = 0; i < 3; i++) {
			String part = parts[i].trim();
			String prefix = "xyz".charAt(i) + ":";
			if (part.startsWith(prefix))
				part = part.substring(2).trim();
			// NumberFormatException is an IllegalArgumentException, so the documented @throws
			// holds here too.
			v.p[i] = Double.parseDouble(part);
		}
		return v;
	}
	
	/** True while the shared constants still hold their values (for asserts). */
	public static boolean testStandardVectors() {
		// These are exact comparisons; a constant changed by rounding also fails.
		return ZERO.equals(0, 0, 0) && X.equals(1, 0, 0) && Y.equals(0, 1, 0) && Z.equals(0, 0, 1)
				&& NEG_X.equals(-1, 0, 0) && NEG_Y.equals(0, -1, 0) && NEG_Z.equals(0, 0, -1);
	}
	
	/** A random direction, uniform over the unit sphere. */
	public static V3D unitRandom() {
		// Uniform z in [-1,1] and uniform azimuth give a uniform point on the sphere.
		double z = 2 * Math.random() - 1;
		double a = 2 * Math.PI * Math.random();
		// This is the radius of the circle at height z; z 0.6 gives r 0.8.
		double r = Math.sqrt(1 - z * z);
		return new V3D(r * Math.cos(a), r * Math.sin(a), z);
	}
	
	/** A cheap random vector: each component uniform in [-1,1), not normalized. */
	public static V3D fastRandom() {
		// Math.random is in [0,1), so each component lies in [-1,1).
		return new V3D(2 * Math.random() - 1, 2 * Math.random() - 1, 2 * Math.random() - 1);
	}
	
	/** A random vector of Manhattan length 1 (|x|+|y|+|z| = 1). */
	public static V3D manhattanRandom() {
		V3D r;
		double l;
		do {
			r = fastRandom();
			l = Math.abs(r.p[0]) + Math.abs(r.p[1]) + Math.abs(r.p[2]);
		} while (l == 0);
		// (0.2, -0.4, 0.2) has l 0.8 and becomes (0.25, -0.5, 0.25).
		return r.multiply(1 / l);
	}
	
	public double x() { return p[0]; }
	public double y() { return p[1]; }
	public double z() { return p[2]; }
	
	public V3D x(double x) { p[0] = x; return this; }
	public V3D y(double y) { p[1] = y; return this; }
	public V3D z(double z) { p[2] = z; return this; }
	
	public V3D set(V3D v) {
		p[0] = v.p[0];
		p[1] = v.p[1];
		p[2] = v.p[2];
		return this;
	}
	
	public V3D set(double x, double y, double z) {
		p[0] = x;
		p[1] = y;
		p[2] = z;
		return this;
	}
	
	public V3D set(float[] src, int offset) {
		return set(src[offset], src[offset + 1], src[offset + 2]);
	}
	
	public V3D set(float[] src) {
		return set(src, 0);
	}
	
	public V3D add(V3D v) {
		p[0] += v.p[0];
		p[1] += v.p[1];
		p[2] += v.p[2];
		return this;
	}
	
	/** this += v*factor */
	public V3D add(V3D v, double factor) {
		p[0] += v.p[0] * factor;
		p[1] += v.p[1] * factor;
		p[2] += v.p[2] * factor;
		return this;
	}
	
	public V3D add(double x, double y, double z) {
		p[0] += x;
		p[1] += y;
		p[2] += z;
		return this;
	}
	
	public V3D sub(V3D v) {
		p[0] -= v.p[0];
		p[1] -= v.p[1];
		p[2] -= v.p[2];
		return this;
	}
	
	/** Multiply-add: this += (x,y,z)*factor */
	public V3D mad(double x, double y, double z, double factor) {
		p[0] += x * factor;
		p[1] += y * factor;
		p[2] += z * factor;
		return this;
	}
	
	public V3D multiply(double factor) {
		p[0] *= factor;
		p[1] *= factor;
		p[2] *= factor;
		return this;
	}
	
	/** Componentwise multiplication. */
	public V3D multiply(double x, double y, double z) {
		p[0] *= x;
		p[1] *= y;
		p[2] *= z;
		return this;
	}
	
	public V3D reverse() {
		p[0] = -p[0];
		p[1] = -p[1];
		p[2] = -p[2];
		return this;
	}
	
	public double dot(V3D v) {
		return p[0] * v.p[0] + p[1] * v.p[1] + p[2] * v.p[2];
	}
	
	public double dot(double x, double y, double z) {
		return p[0] * x + p[1] * y + p[2] * z;
	}
	
	/** this = a x b (right-handed: X x Y = Z). a and b may be this. */
	public V3D setCross(V3D a, V3D b) {
		// The temporaries are needed because a or b may be this, and set overwrites all three
		// components.
		double x = a.p[1] * b.p[2] - a.p[2] * b.p[1];
		double y = a.p[2] * b.p[0] - a.p[0] * b.p[2];
		double z = a.p[0] * b.p[1] - a.p[1] * b.p[0];
		return set(x, y, z);
	}
	
	/** this = this x b */
	public V3D setCross(V3D b) {
		return setCross(this, b);
	}
	
	/** A new vector this x b. */
	public V3D createCross(V3D b) {
		return new V3D().setCross(this, b);
	}
	
	/**
	 * The unit normal of the triangle (this, v1, v2), computed as (v2-this) x (v1-this) like
	 * GameTriangle.updateNormal.
	 */
	public V3D createNormal(V3D v1, V3D v2) {
		// The order matters: with this 0, v1 X and v2 Y the result is -Z, and swapping v1 and v2
		// flips it. A degenerate triangle gives zero. v1 and v2 are cloned, so they stay
		// unchanged.
		return v2.clone().sub(this).setCross(v1.clone().sub(this)).normalize();
	}
	
	/** this = (to - from) with its component along axis removed. */
	public V3D setFromToOrthogonal(V3D from, V3D to, V3D axis) {
		set(to).sub(from);
		// from must not be this, since set(to) has already overwritten it.
		double aa = axis.sqLen();
		if (aa != 0)
			add(axis, -dot(axis) / aa);
		return this;
	}
	
	public double sqLen() {
		return p[0] * p[0] + p[1] * p[1] + p[2] * p[2];
	}
	
	public double len() {
		return Math.sqrt(sqLen());
	}
	
	/** The Manhattan length |x|+|y|+|z|. */
	public double manLen() {
		return Math.abs(p[0]) + Math.abs(p[1]) + Math.abs(p[2]);
	}
	
	/** Scales to unit length; a zero vector stays zero. */
	public V3D normalize() {
		double l = len();
		if (l != 0)
			multiply(1 / l);
		return this;
	}
	
	public boolean isZero() {
		return p[0] == 0 && p[1] == 0 && p[2] == 0;
	}
	
	/** True if any component is NaN or infinite. */
	public boolean hasBadValues() {
		for (double d : p)
			if (Double.isNaN(d) || Double.isInfinite(d))
				return true;
		return false;
	}
	
	/** True if this and v are parallel or antiparallel (or either is zero). */
	public boolean isMultipleOf(V3D v) {
		double cx = p[1] * v.p[2] - p[2] * v.p[1];
		double cy = p[2] * v.p[0] - p[0] * v.p[2];
		double cz = p[0] * v.p[1] - p[1] * v.p[0];
		// |a x b|^2 = |a|^2 |b|^2 sin^2 of the angle, so this allows angles up to about 1e-6 rad
		// whatever the lengths. A zero vector gives 0 <= 0.
		return cx * cx + cy * cy + cz * cz <= 1e-12 * sqLen() * v.sqLen();
	}
	
	public double sqDistance(V3D v) {
		double dx = p[0] - v.p[0], dy = p[1] - v.p[1], dz = p[2] - v.p[2];
		return dx * dx + dy * dy + dz * dz;
	}
	
	public double distance(V3D v) {
		return Math.sqrt(sqDistance(v));
	}
	
	/**
	 * Distance to v measured in the plane with the given normal, i.e. ignoring the offset along
	 * normal (with V3D.Z: the horizontal distance).
	 */
	public double distancePlane(V3D v, V3D normal) {
		double dx = v.p[0] - p[0], dy = v.p[1] - p[1], dz = v.p[2] - p[2];
		double nn = normal.sqLen();
		// A zero normal gives the plain distance.
		if (nn != 0) {
			// With normal Z, from 0 to (3,4,5): f 5 leaves (3,4,0), distance 5.
			double f = (dx * normal.p[0] + dy * normal.p[1] + dz * normal.p[2]) / nn;
			dx -= normal.p[0] * f;
			dy -= normal.p[1] * f;
			dz -= normal.p[2] * f;
		}
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
	
	/** The angle between this and v in radians, 0 to pi. */
	public double angle(V3D v) {
		// Multiplying the squares takes one sqrt instead of two.
		double d = Math.sqrt(sqLen() * v.sqLen());
		if (d == 0)
			return 0;
		// Rounding can push the ratio just past 1 or -1, where acos returns NaN.
		return Math.acos(Math.max(-1, Math.min(1, dot(v) / d)));
	}
	
	/** this = this*(1-weight) + v*weight; weight 0 keeps this, weight 1 gives v. */
	public V3D makeAverage(V3D v, double weight) {
		// A weight outside 0 to 1 extrapolates past this or v.
		p[0] += (v.p[0] - p[0]) * weight;
		p[1] += (v.p[1] - p[1]) * weight;
		p[2] += (v.p[2] - p[2]) * weight;
		return this;
	}
	
	/** Moves this towards target by at most amount, without passing it. */
	public V3D accelerateTowards(V3D target, double amount) {
		double d = distance(target);
		// d == 0 only matters for a negative amount, where amount / d would divide by zero.
		if (d <= amount || d == 0)
			return set(target);
		return makeAverage(target, amount / d);
	}
	
	/**
	 * Changes the length by amount, keeping the direction; a shrinking vector stops at zero (so a
	 * negative amount works as friction).
	 */
	public V3D accelerate(double amount) {
		double l = len();
		if (l == 0)
			return this;
		// Length 5 with amount -2 gives length 3; with amount -7 it gives 0, not a reversed
		// vector.
		return multiply(Math.max(0, l + amount) / l);
	}
	
	/** this = M * this for a 3x3 matrix M stored as m[row][column]. */
	public V3D postMultiply(float[][] m) {
		// Each new component uses all three old ones, so they are copied first.
		double x = p[0], y = p[1], z = p[2];
		p[0] = m[0][0] * x + m[0][1] * y + m[0][2] * z;
		p[1] = m[1][0] * x + m[1][1] * y + m[1][2] * z;
		p[2] = m[2][0] * x + m[2][1] * y + m[2][2] * z;
		return this;
	}
	
	public float[] toFloat() {
		// Narrowing to float loses precision.
		return new float[] { (float) p[0], (float) p[1], (float) p[2] };
	}
	
	/** Writes x, y, z into dst at offset and returns dst. */
	public float[] toFloat(float[] dst, int offset) {
		dst[offset] = (float) p[0];
		dst[offset + 1] = (float) p[1];
		dst[offset + 2] = (float) p[2];
		return dst;
	}
	
	public V3F asV3F() {
		return new V3F((float) p[0], (float) p[1], (float) p[2]);
	}
	
	/** A copy. */
	public V3D asV3D() {
		return clone();
	}
	
	protected boolean equals(double x, double y, double z) {
		return p[0] == x && p[1] == y && p[2] == z;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Arrays.equals compares bit patterns: 0.0 and -0.0 differ and NaN equals NaN, unlike
		// equals(x, y, z).
		return obj instanceof V3D && Arrays.equals(((V3D) obj).p, p);
	}
	
	@Override
	public int hashCode() {
		// The vector is mutable; changing it while it is a hash key loses it in the map.
		return Arrays.hashCode(p);
	}
	
	@Override
	public V3D clone() {
		return new V3D(p[0], p[1], p[2]);
	}
	
	@Override
	public String toString() {
		// Double.toString parses back to the same double, so parseV3D(toString()) restores the
		// vector exactly.
		return "x:" + p[0] + ", y:" + p[1] + ", z:" + p[2];
	}
}
