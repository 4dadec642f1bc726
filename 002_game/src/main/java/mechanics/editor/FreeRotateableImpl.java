/*
 * An Entity base class that keeps its orientation as three axis vectors and caches a 4x4 float
 * matrix built from them and the position. transformationChanged marks the matrix stale for flag
 * bits 1 or 4. render calls forceEagerEvaluation, which rebuilds a stale matrix, or only refreshes
 * the interpolated translation while the entity moves. Subclasses hook in through
 * transformationChangedExt, forceEagerEvaluationExt and matrixAutoChanged.
 */
package mechanics.editor;

import game.Entity;

import util.V3D;

public abstract class FreeRotateableImpl extends Entity {


	protected V3D x, y, z;

	/**
	 * Starts as true so that the first evaluation builds the full matrix.
	 */
	protected boolean matrixOutdated = true;
	/**
	 * Elements 0-2, 4-6 and 8-10 hold the x, y and z axes, 12-14 the translation, and 15 is 1.
	 */
	protected float[] transformationMatrix = new float[16];


	public FreeRotateableImpl (V3D pos) {
		this(pos, 1610579966, 16);
	}

	public FreeRotateableImpl (V3D pos, int startDepth) {
		this(pos, startDepth, 16);
	}

	public FreeRotateableImpl (V3D pos, int startDepth, int numAlarms) {
		super(pos, startDepth, numAlarms);
		x = V3D.X.clone();
		y = V3D.Y.clone();
		z = V3D.Z.clone();
	}


	private void validateTransformationMatrix () {
		if (matrixOutdated) {
			transformationMatrix[0] = (float) x.p[0];
			transformationMatrix[1] = (float) x.p[1];
			transformationMatrix[2] = (float) x.p[2];
			transformationMatrix[3] = 0;

			transformationMatrix[ 4] = (float) y.p[0];
			transformationMatrix[ 5] = (float) y.p[1];
			transformationMatrix[ 6] = (float) y.p[2];
			transformationMatrix[ 7] = 0;

			transformationMatrix[ 8] = (float) z.p[0];
			transformationMatrix[ 9] = (float) z.p[1];
			transformationMatrix[10] = (float) z.p[2];
			transformationMatrix[11] = 0;

			// f blends lastPos into pos. For example, lastPos.x=10, pos.x=20 and f=0.25 give 12.5.
			// When f is 1 or speed is zero, pos is used directly.
			float f = gameState.interp();
			if (speed.isZero() || f==1) {
				transformationMatrix[12] = (float) pos.x();
				transformationMatrix[13] = (float) pos.y();
				transformationMatrix[14] = (float) pos.z();
			} else {
				transformationMatrix[12] = (float) (lastPos.x()*(1-f) + pos.x()*f);
				transformationMatrix[13] = (float) (lastPos.y()*(1-f) + pos.y()*f);
				transformationMatrix[14] = (float) (lastPos.z()*(1-f) + pos.z()*f);
			}
			transformationMatrix[15] = 1;
			matrixOutdated = false;
		} else if (!speed.isZero()) {
			float f = gameState.interp();
			transformationMatrix[12] = (float) (lastPos.x()*(1-f) + pos.x()*f);
			transformationMatrix[13] = (float) (lastPos.y()*(1-f) + pos.y()*f);
			transformationMatrix[14] = (float) (lastPos.z()*(1-f) + pos.z()*f);
			matrixAutoChanged();
		}
	}

	protected void matrixAutoChanged () {
	}

	@Override
	public void step () {
		super.step();
	}

	@Override
	public void render () {
		// The matrix must be current before the parent render runs.
		forceEagerEvaluation();
		super.render();
	}


	public final void transformationChanged (byte fl) {
		// Only bits 1 and 4 make the whole matrix stale; every flag still reaches the subclass
		// hook.
		if ((fl & (4 | 1)) != 0) matrixOutdated = true;
		transformationChangedExt(fl);
	}

	protected abstract void transformationChangedExt (byte fl);

	public final void forceEagerEvaluation () {
		validateTransformationMatrix();
		forceEagerEvaluationExt();
	}

	protected abstract void forceEagerEvaluationExt ();

	public V3D getXVector () {
		return x;
	}

	public V3D getYVector () {
		return y;
	}

	public V3D getZVector () {
		return z;
	}
}
