package util;

import java.util.Arrays;

/**
 * Mutable 3-vector of floats, the float twin of V3D. The mutators work in place and return this,
 * so calls can be chained. The shared constants (ZERO, X, ...) must never be mutated.
 */
public class V3F {
	
	/**
	 * These are public, mutable instances; mutating one changes it for every user.
	 */
	public static final V3F ZERO = new V3F(0, 0, 0);
	public static final V3F X = new V3F(1, 0, 0);
	public static final V3F Y = new V3F(0, 1, 0);
	public static final V3F Z = new V3F(0, 0, 1);
	public static final V3F NEG_X = new V3F(-1, 0, 0);
	public static final V3F NEG_Y = new V3F(0, -1, 0);
	public static final V3F NEG_Z = new V3F(0, 0, -1);
	
	/** The components x, y, z. */
	public final float[] p;
	
	public V3F() {
		p = new float[3];
	}
	
	public V3F(float x, float y, float z) {
		p = new float[] { x, y, z };
	}
	
	public V3F(float[] src, int offset) {
		p = new float[] { src[offset], src[offset + 1], src[offset + 2] };
	}
	
	/**
	 * Narrowing to float loses precision.
	 */
	public V3F(double[] src, int offset) {
		p = new float[] { (float) src[offset], (float) src[offset + 1], (float) src[offset + 2] };
	}
	
	/** A random direction, uniform over the unit sphere. */
	public static V3F unitRandom() {
		// This is computed in double like V3D.unitRandom and narrowed to float only at the end.
		double z = 2 * Math.random() - 1;
		double a = 2 * Math.PI * Math.random();
		double r = Math.sqrt(1 - z * z);
		return new V3F((float) (r * Math.cos(a)), (float) (r * Math.sin(a)), (float) z);
	}
	
	public float x() { return p[0]; }
	public float y() { return p[1]; }
	public float z() { return p[2]; }
	
	public V3F x(float x) { p[0] = x; return this; }
	public V3F y(float y) { p[1] = y; return this; }
	public V3F z(float z) { p[2] = z; return this; }
	
	public V3F set(V3F v) {
		p[0] = v.p[0];
		p[1] = v.p[1];
		p[2] = v.p[2];
		return this;
	}
	
	public V3F set(float x, float y, float z) {
		p[0] = x;
		p[1] = y;
		p[2] = z;
		return this;
	}
	
	public V3F set(float[] src, int offset) {
		return set(src[offset], src[offset + 1], src[offset + 2]);
	}
	
	/**
	 * This reads src[0..2] and narrows each component to float.
	 */
	public V3F set(double[] src) {
		return set((float) src[0], (float) src[1], (float) src[2]);
	}
	
	public V3F add(V3F v) {
		p[0] += v.p[0];
		p[1] += v.p[1];
		p[2] += v.p[2];
		return this;
	}
	
	/** Adds v unless it is null. */
	public V3F addAllowNull(V3F v) {
		if (v != null)
			add(v);
		return this;
	}
	
	/** this += v*factor */
	public V3F add(V3F v, float factor) {
		p[0] += v.p[0] * factor;
		p[1] += v.p[1] * factor;
		p[2] += v.p[2] * factor;
		return this;
	}
	
	public V3F add(float x, float y, float z) {
		p[0] += x;
		p[1] += y;
		p[2] += z;
		return this;
	}
	
	public V3F sub(V3F v) {
		p[0] -= v.p[0];
		p[1] -= v.p[1];
		p[2] -= v.p[2];
		return this;
	}
	
	public V3F multiply(float factor) {
		p[0] *= factor;
		p[1] *= factor;
		p[2] *= factor;
		return this;
	}
	
	public V3F reverse() {
		p[0] = -p[0];
		p[1] = -p[1];
		p[2] = -p[2];
		return this;
	}
	
	public float dot(V3F v) {
		return p[0] * v.p[0] + p[1] * v.p[1] + p[2] * v.p[2];
	}
	
	public float dot(float x, float y, float z) {
		return p[0] * x + p[1] * y + p[2] * z;
	}
	
	/** this = a x b (right-handed: X x Y = Z). a and b may be this. */
	public V3F setCross(V3F a, V3F b) {
		// The temporaries are needed because a or b may be this, and set overwrites all three
		// components.
		float x = a.p[1] * b.p[2] - a.p[2] * b.p[1];
		float y = a.p[2] * b.p[0] - a.p[0] * b.p[2];
		float z = a.p[0] * b.p[1] - a.p[1] * b.p[0];
		return set(x, y, z);
	}
	
	/** this = this x b */
	public V3F setCross(V3F b) {
		return setCross(this, b);
	}
	
	/** A new vector this x b. */
	public V3F createCross(V3F b) {
		return new V3F().setCross(this, b);
	}
	
	public float sqLen() {
		return p[0] * p[0] + p[1] * p[1] + p[2] * p[2];
	}
	
	public float len() {
		return (float) Math.sqrt(sqLen());
	}
	
	/** Scales to unit length; a zero vector stays zero. */
	public V3F normalize() {
		float l = len();
		if (l != 0)
			multiply(1 / l);
		return this;
	}
	
	/** True if this and v are parallel or antiparallel (or either is zero). */
	public boolean isMultipleOf(V3F v) {
		float cx = p[1] * v.p[2] - p[2] * v.p[1];
		float cy = p[2] * v.p[0] - p[0] * v.p[2];
		float cz = p[0] * v.p[1] - p[1] * v.p[0];
		// This is looser than V3D's 1e-12 because of float rounding: angles up to about 1e-5 rad
		// count as parallel.
		return cx * cx + cy * cy + cz * cz <= 1e-10f * sqLen() * v.sqLen();
	}
	
	public float sqDistance(V3F v) {
		float dx = p[0] - v.p[0], dy = p[1] - v.p[1], dz = p[2] - v.p[2];
		return dx * dx + dy * dy + dz * dz;
	}
	
	public float distance(V3F v) {
		return (float) Math.sqrt(sqDistance(v));
	}
	
	/** The angle between this and v in radians, 0 to pi. */
	public float angle(V3F v) {
		// The product is taken in double so that long vectors do not overflow float.
		double d = Math.sqrt((double) sqLen() * v.sqLen());
		if (d == 0)
			return 0;
		// dot(v) / d is computed in double before the clamp and acos.
		return (float) Math.acos(Math.max(-1, Math.min(1, dot(v) / d)));
	}
	
	/** this = this*(1-weight) + v*weight; weight 0 keeps this, weight 1 gives v. */
	public V3F makeAverage(V3F v, float weight) {
		p[0] += (v.p[0] - p[0]) * weight;
		p[1] += (v.p[1] - p[1]) * weight;
		p[2] += (v.p[2] - p[2]) * weight;
		return this;
	}
	
	/** Moves this towards target by at most amount, without passing it. */
	public V3F accelerateTowards(V3F target, float amount) {
		float d = distance(target);
		// Within amount of the target, this snaps to it exactly.
		if (d <= amount)
			return set(target);
		return makeAverage(target, amount / d);
	}
	
	/** this = M * this for a 3x3 matrix M stored as m[row][column]. */
	public V3F postMultiply(float[][] m) {
		float x = p[0], y = p[1], z = p[2];
		p[0] = m[0][0] * x + m[0][1] * y + m[0][2] * z;
		p[1] = m[1][0] * x + m[1][1] * y + m[1][2] * z;
		p[2] = m[2][0] * x + m[2][1] * y + m[2][2] * z;
		return this;
	}
	
	public float[] toFloat() {
		// This returns a copy; writes to it do not reach p.
		return p.clone();
	}
	
	/** Writes x, y, z into dst at offset and returns dst. */
	public float[] toFloat(float[] dst, int offset) {
		dst[offset] = p[0];
		dst[offset + 1] = p[1];
		dst[offset + 2] = p[2];
		return dst;
	}
	
	/** The components rounded to shorts (e.g. a normal scaled by 32767 to its short form). */
	public short[] toShort() {
		// A normal component of 0.5 scaled by 32767 rounds to 16384. Values outside -32768 to
		// 32767 wrap instead of clamping.
		return new short[] { (short) Math.round(p[0]), (short) Math.round(p[1]), (short) Math.round(p[2]) };
	}
	
	public V3D asV3D() {
		return new V3D(p[0], p[1], p[2]);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Arrays.equals compares bit patterns: 0.0f and -0.0f differ and NaN equals NaN.
		return obj instanceof V3F && Arrays.equals(((V3F) obj).p, p);
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(p);
	}
	
	@Override
	public V3F clone() {
		return new V3F(p[0], p[1], p[2]);
	}
	
	@Override
	public String toString() {
		return "x:" + p[0] + ", y:" + p[1] + ", z:" + p[2];
	}
}
