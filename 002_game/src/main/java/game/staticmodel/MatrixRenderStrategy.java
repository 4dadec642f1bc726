package game.staticmodel;

import graphics.MatrixStack;
import graphics.Tex;

/**
 * Base class for render strategies that keep two matrices for the model:
 * modelview and texture matrix.
 * 
 * <p>Both matrices are lazily updated; the modelview matrix is also
 * recomputed on every validation while the object is moving.
 * 
 */

public abstract class MatrixRenderStrategy extends RenderStrategy {
	
	protected MatrixStack mvm;
	protected MatrixStack tm;
	protected boolean mvmOutdated = true;
	protected boolean tmOutdated = true;
	
	public MatrixRenderStrategy(Static obj) {
		super(obj);
		mvm = new MatrixStack(1, "FRSMvm");
		tm = new MatrixStack(1, "FRSTm");
	}

	@Override
	public void transformChanged() {
		mvmOutdated = true;
	}
	
	@Override
	public void visualChanged() {
		tmOutdated = true;
	}

	@Override
	public void validate() {
		// A moving object is rebuilt every time regardless of the flag, because interpolation
		// changes its transform each frame.
		if (mvmOutdated || obj.isMoving()) {
			mvm.identity();
			obj.loadTransform(mvm);
			mvmOutdated = false;
		}
		if (tmOutdated) {
			tm.identity();
			Tex tex = obj.getTexture(0);
			
			// Only the generated material uses hRepeat, vRepeat and the texture multipliers.
			// Otherwise, or with no texture, the texture matrix stays identity.
			if ((obj.useGenMaterial(0) || obj.useGenMaterial(1)) && tex != null) {
				float hRepeat = obj.getHRepeat(0);
				float vRepeat = obj.getVRepeat(0);

				if (hRepeat != 1 || vRepeat != 1 || tex.xMult != 1 || tex.yMult != 1) {
					tm.scalef(hRepeat * tex.xMult, vRepeat * tex.yMult, 1);
				}
			}
			tmOutdated = false;
		}
	}

}
