package graphics;

import util.V3D;

/**
 * A stack of 4x4 float matrices that mirrors the fixed-function GL matrix stack, for building
 * transforms on the CPU. Matrices are column-major float[16] like OpenGL, so getArray() can go
 * straight to glLoadMatrixf / glMultMatrixf. Like their GL namesakes, translate, rotate, scale,
 * mult, perspective and lookAt post-multiply the top matrix: the transform called last applies to
 * vertices first. Angles are in radians.
 * <p>
 * The stack holds maxDepth matrices, all starting as identity; push copies the top matrix one
 * level up, pop goes back down. Levels above the top keep their contents after a pop and can still
 * be read with getArray(int).
 */
public class MatrixStack {
	
	/** A name for messages. */
	public final String name;
	
	protected final float[][] stack;
	/**
	 * Index of the top matrix, from 0 to stack.length - 1. Level 0 can never be popped.
	 */
	protected int depth = 0;
	
	public MatrixStack(int maxDepth, String name) {
		this.name = name;
		stack = new float[maxDepth][];
		for (int i = 0; i < maxDepth; i++)
			stack[i] = makeIdentityMatrix4x4f();
	}
	
	/** The top matrix itself (not a copy); writes to it change the top matrix. */
	public float[] getArray() {
		return stack[depth];
	}
	
	/** The matrix at the given level (0 is the bottom), whether or not it is below the top. */
	public float[] getArray(int level) {
		return stack[level];
	}
	
	/** Copies the top matrix into dst at offset. */
	public void toArray(float[] dst, int offset) {
		System.arraycopy(stack[depth], 0, dst, offset, 16);
	}
	
	public void push() {
		// A stack of maxDepth levels allows maxDepth - 1 nested pushes. Pushing needs a free level
		// above the top.
		if (depth + 1 >= stack.length)
			throw new IllegalStateException("MatrixStack " + name + " overflow: max depth " + stack.length);
		System.arraycopy(stack[depth], 0, stack[depth + 1], 0, 16);
		depth++;
	}
	
	public void pop() {
		if (depth == 0)
			throw new IllegalStateException("MatrixStack " + name + " underflow");
		depth--;
	}
	
	public void identity() {
		setIdentity(stack[depth]);
	}
	
	/** Replaces the top matrix with a copy of m. */
	public void set(float[] m) {
		System.arraycopy(m, 0, stack[depth], 0, 16);
	}
	
	/** top = top * m */
	public void mult(float[] m) {
		float[] a = stack[depth];
		// The product goes to a new array and is then copied back. a is both an operand and the
		// destination, so writing into it directly would read entries that were already
		// overwritten. This also holds when m is the top matrix itself.
		System.arraycopy(multMatrixFlat4x4(a, m), 0, a, 0, 16);
	}
	
	public void translatef(float x, float y, float z) {
		float[] m = stack[depth];
		for (int i = 0; i < 4; i++)
			m[12 + i] += m[i] * x + m[4 + i] * y + m[8 + i] * z;
	}
	
	public void translated(double x, double y, double z) {
		translatef((float) x, (float) y, (float) z);
	}
	
	public void scalef(float x, float y, float z) {
		float[] m = stack[depth];
		for (int i = 0; i < 4; i++) {
			// This is top * S(x, y, z): columns 0 to 2 are scaled and the translation column is
			// left as it is.
			m[i] *= x;
			m[4 + i] *= y;
			m[8 + i] *= z;
		}
	}
	
	public void scaled(double x, double y, double z) {
		scalef((float) x, (float) y, (float) z);
	}
	
	/** Rotates by angle radians about the axis (x, y, z), counter-clockwise like glRotatef. */
	public void rotatef(float angle, float x, float y, float z) {
		mult(makeEulerMatrix4x4f(angle, x, y, z));
	}
	
	public void rotated(double angle, double x, double y, double z) {
		rotatef((float) angle, (float) x, (float) y, (float) z);
	}
	
	/** Like gluPerspective, but with the vertical field of view fovy in radians. */
	public void perspective(float fovy, float aspect, float zNear, float zFar) {
		// f is the cotangent of half the vertical field of view; for example fovy = PI/2 gives f =
		// 1. When zNear == zFar, m[10] and m[14] divide by zero.
		float f = (float) (1 / Math.tan(fovy / 2));
		float[] m = new float[16];
		m[0] = f / aspect;
		m[5] = f;
		m[10] = (zFar + zNear) / (zNear - zFar);
		m[11] = -1;
		m[14] = 2 * zFar * zNear / (zNear - zFar);
		mult(m);
	}
	
	/** Like gluLookAt: a view from eye towards center with the given up direction. */
	public void lookAt(V3D eye, V3D center, V3D up) {
		V3D f = center.clone().sub(eye).normalize();
		V3D s = f.createCross(up).normalize();
		// u needs no normalizing because s and f are already unit length and perpendicular.
		V3D u = s.createCross(f);
		float[] m = makeIdentityMatrix4x4f();
		m[0] = (float) s.x(); m[4] = (float) s.y(); m[8] = (float) s.z();
		m[1] = (float) u.x(); m[5] = (float) u.y(); m[9] = (float) u.z();
		// The rows are s, u and -f, so the camera looks down its own -z axis.
		m[2] = (float) -f.x(); m[6] = (float) -f.y(); m[10] = (float) -f.z();
		mult(m);
		// The translation comes after mult because of post-multiplication. It applies to vertices
		// first, moving the eye to the origin before the rotation.
		translated(-eye.x(), -eye.y(), -eye.z());
	}
	
	/**
	 * v = top * v in place. v holds 2 to 4 components; a missing z is taken as 0 and a missing w
	 * as 1 (a position), and only the components v holds are written back.
	 */
	public void transform(float[] v) {
		transform(stack[depth], v);
	}
	
	/** v = m * v in place for a column-major 4x4 m, as the instance transform(float[]). */
	public static void transform(float[] m, float[] v) {
		// All inputs are read before any output is written, because each output uses every input.
		// v needs at least 2 components.
		float x = v[0], y = v[1], z = v.length > 2 ? v[2] : 0, w = v.length > 3 ? v[3] : 1;
		// Components beyond the fourth are left untouched.
		int n = Math.min(v.length, 4);
		for (int i = 0; i < n; i++)
			v[i] = m[i] * x + m[4 + i] * y + m[8 + i] * z + m[12 + i] * w;
	}
	
	/** Transforms v as a position (w = 1). */
	public void transformPosition(V3D v) {
		float[] m = stack[depth];
		// The old components are copied before set(), because each new component uses all three.
		double x = v.x(), y = v.y(), z = v.z();
		v.set(m[0] * x + m[4] * y + m[8] * z + m[12],
				m[1] * x + m[5] * y + m[9] * z + m[13],
				m[2] * x + m[6] * y + m[10] * z + m[14]);
	}
	
	/** Transforms v as a direction (w = 0: no translation). */
	public void transformDirection(V3D v) {
		float[] m = stack[depth];
		double x = v.x(), y = v.y(), z = v.z();
		v.set(m[0] * x + m[4] * y + m[8] * z,
				m[1] * x + m[5] * y + m[9] * z,
				m[2] * x + m[6] * y + m[10] * z);
	}
	
	public static float[] makeIdentityMatrix4x4f() {
		return setIdentity(new float[16]);
	}
	
	protected static float[] setIdentity(float[] m) {
		for (int i = 0; i < 16; i++)
			m[i] = (i % 5 == 0) ? 1 : 0;
		return m;
	}
	
	/** A new array a * b (column-major). */
	public static float[] multMatrixFlat4x4(float[] a, float[] b) {
		float[] r = new float[16];
		for (int col = 0; col < 4; col++)
			for (int row = 0; row < 4; row++)
				r[col * 4 + row] = a[row] * b[col * 4] + a[4 + row] * b[col * 4 + 1]
						+ a[8 + row] * b[col * 4 + 2] + a[12 + row] * b[col * 4 + 3];
		return r;
	}
	
	/**
	 * A rotation by angle radians about the axis (x, y, z) (normalized here), counter-clockwise
	 * seen from the axis tip, as glRotatef builds it.
	 */
	public static float[] makeEulerMatrix4x4f(float angle, float x, float y, float z) {
		float[] m = makeIdentityMatrix4x4f();
		float l = (float) Math.sqrt(x * x + y * y + z * z);
		// A zero-length axis gives the identity (no rotation) instead of dividing by zero.
		if (l == 0)
			return m;
		x /= l;
		y /= l;
		z /= l;
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle), t = 1 - c;
		m[0] = x * x * t + c;
		m[1] = y * x * t + z * s;
		m[2] = x * z * t - y * s;
		m[4] = x * y * t - z * s;
		m[5] = y * y * t + c;
		m[6] = y * z * t + x * s;
		m[8] = x * z * t + y * s;
		m[9] = y * z * t - x * s;
		m[10] = z * z * t + c;
		return m;
	}
	
	/** Inverts the 4x4 matrix m in place; a singular matrix is left unchanged. */
	public static void invert4x4f(float[] m) {
		float[] inv = new float[16];
		// inv is filled with the cofactors (the adjugate), and det is then expanded along the
		// first column of m.
		inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15] + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
		inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15] - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
		inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15] + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
		inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14] - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
		inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15] - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
		inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15] + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
		inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15] - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
		inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14] + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
		inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15] + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
		inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15] - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
		inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15] + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
		inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14] - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
		inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11] - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
		inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11] + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
		inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11] - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
		inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10] + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
		float det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
		// Only an exact zero is treated as singular. A nearly singular matrix is still divided and
		// gives very large values.
		if (det == 0)
			return;
		for (int i = 0; i < 16; i++)
			m[i] = inv[i] / det;
	}
}
