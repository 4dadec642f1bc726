/*
 * Orients an entity with three basis vectors and can spin them by a fixed axis and angle on every
 * end step. A 4x4 float transform is rebuilt from the scaled basis vectors only when
 * transformationChanged receives bit 2 or 4. Every mask is also passed to subclasses through
 * transformationChangedExt. loadTransform translates to the current or interpolated position,
 * applies the remaining fraction of the spin, then multiplies by that matrix.
 */
package game;

import graphics.GFX;
import graphics.MatrixStack;

import main.Scene;

import util.Calc;
import util.Matrix3F;
import util.V3D;

public abstract class FreeSpinnableImpl extends Entity {
	
	
	protected V3D spinAxis = null;
	/**
	 * Both are created on the first non-zero setSpin and cleared when spin returns to zero.
	 */
	protected Matrix3F spinMatrix = null;
	protected double spin = 0;
	/**
	 * The byte overflows from 127 to -128 and reaches 0 after 256 increments.
	 */
	protected byte spinRenormalizeCounter = 0;
	
	protected V3D x = V3D.X.clone();
	protected V3D y = V3D.Y.clone();
	protected V3D z = V3D.Z.clone();

	protected boolean transformationMatrixOutdated = true;
	/**
	 * Each basis vector fills the first three floats of a four-float group (offsets 0, 4 and 8),
	 * so OpenGL's column-major layout makes them the matrix columns. The translation entries 12 to
	 * 14 stay zero, and entry 15 is set to 1 by every constructor.
	 */
	protected float[] transformationMatrix = new float[16];

	public float zScale;


	public FreeSpinnableImpl(V3D pos) {
		super(pos);
		transformationMatrix[15] = 1;
		zScale = 1;
	}
	public FreeSpinnableImpl(V3D pos, int startDepth) {
		super(pos, startDepth);
		transformationMatrix[15] = 1;
		zScale = 1;
	}
	public FreeSpinnableImpl(V3D pos, int startDepth, int numAlarms) {
		super(pos, startDepth, numAlarms);
		transformationMatrix[15] = 1;
		zScale = 1;
	}
	
	
	@Override
	public void endStep() {
		super.endStep();
		if(spin != 0) {
			// The axis-angle matrix is built with -spin in setSpin and is applied once per step.
			spinMatrix.postMultiply(x);
			spinMatrix.postMultiply(y);
			spinMatrix.postMultiply(z);
			// byte counter wraps to zero every 256 steps; re-orthonormalize then
			++spinRenormalizeCounter;
			if(spinRenormalizeCounter == 0) {
				z.normalize();
				y.setCross(z, x).normalize();
				x.setCross(y, z);
			}
			// Bit 4 invalidates the cached matrix.
			transformationChanged((byte) 4);
		}
	}

	
	public final void transformationChanged(byte mask) {
		// Mask 6 covers bits 2 and 4, so a mask of 1 reaches the subclass without invalidating the
		// matrix.
		if((mask & 6) != 0) {
			transformationMatrixOutdated = true;
		}
		transformationChangedExt(mask);
	}

	protected abstract void transformationChangedExt(byte mask);
	

	public final void forceEagerEvaluation() {
		validateTransformationMatrix();
		forceEagerEvaluationExt();
	}
	
	
	protected void validateTransformationMatrix() {
		if(transformationMatrixOutdated) {
			x.toFloat(transformationMatrix,0);
			// Each vector is written and then passed to Calc.multiplyOpt with its own axis scale.
			Calc.multiplyOpt(transformationMatrix, 0, 3, xScale);
			y.toFloat(transformationMatrix, 4);
			Calc.multiplyOpt(transformationMatrix, 4, 3, yScale);
			z.toFloat(transformationMatrix, 8);
			Calc.multiplyOpt(transformationMatrix, 8, 3, zScale);
			transformationMatrixOutdated = false;
		}
	}
	protected abstract void forceEagerEvaluationExt();


	protected void loadTransform() {
		// A stationary entity uses pos directly and skips interpolation.
		V3D iPos = speed.isZero() ? pos : iPos();
		GFX.gl.glTranslated(iPos.x(),iPos.y(),iPos.z());
		// glRotated takes degrees, so spin is multiplied by 180/pi. For example, Scene.interp 0.25
		// rotates by 0.75 of the step's spin.
		if(spin != 0)
			GFX.gl.glRotated(
				57.295780181884766*spin*(1-Scene.interp),
				spinAxis.x(),spinAxis.y(),spinAxis.z());
		GFX.gl.glMultMatrixf(transformationMatrix,0);
	}
	protected void loadTransform(MatrixStack target) {
		V3D iPos = speed.isZero() ? pos : iPos();
		target.translated(iPos.x(),iPos.y(),iPos.z());
		if(spin != 0)
			target.rotated(
				spin*(1-Scene.interp),
				spinAxis.x(),spinAxis.y(),spinAxis.z());
		target.mult(transformationMatrix);
	}
	
	
	public float getZScale() {
		return zScale;
	}

	
	/**
	 * This does not invalidate the matrix; callers must follow it with transformationChanged using
	 * bit 2 or 4.
	 */
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}
	
	
	/**
	 * These getters return the live basis vectors, so changes to them affect the orientation
	 * directly.
	 */
	public V3D getXVector() {
		return x;
	}
	public V3D getYVector() {
		return y;
	}
	public V3D getZVector() {
		return z;
	}

	
	public void setSpin(V3D spinAxis, double spin) {
		// A non-zero spin allocates the matrix only once and copies the axis. A zero spin releases
		// both, but only if spinning was active.
		if(spin != 0) {
			if(this.spinAxis == null) {
				spinMatrix = new Matrix3F(0);
				this.spinAxis = spinAxis.clone();
			} else {
				this.spinAxis.set(spinAxis);
			}
			spinMatrix.setAxisAngle(spinAxis,-spin);
			this.spin = spin;
		}
		else if(this.spin != 0) {
			this.spin = 0;
			this.spinAxis = null;
			spinMatrix = null;
		}
	}
	
	
	public V3D getSpinAxis() {
		return spinAxis;
	}
	
	
	public double getSpin() {
		return spin;
	}

}
