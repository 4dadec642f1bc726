/*
 * A timed lever with no delay, a red colour and a cabinet model. Its handle swings with animation
 * progress plus a jam wobble and is handed to the opaque batcher on the first validation, then
 * only re-transformed after that.
 */
package game;

import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;

import graphics.MatrixStack;
import graphics.Model;

import util.Calc;
import util.V3D;

public class PowerLever extends TimedLever {
	
	static Model cabinetModel = StaticModel.procureStaticModel("powerLever.obj");
	static Model handleModel = StaticModel.procureStaticModel("powerLeverHandle.obj");
	
	static final float POWER_LEVER_UNSCALED_RADIUS = 0.388f;
	
	public PowerLever(V3D pos) {
		super(pos);
		model = cabinetModel;
		unscaledRadius = POWER_LEVER_UNSCALED_RADIUS;
		radius = unscaledRadius*scale;
		delay = 0;
		Calc.fill(color, 1f,0f,0f,1f);
	}

	protected void setTargetPos(V3D targetPos) {
		targetPos.set(pos);
	}

	protected boolean isTargetable(V3D fromPos) {
		// While the countdown runs, the lever can be targeted only if targetableWhenOn is set.
		if (countdown!=0 && !targetableWhenOn) return false;
		return true;
	}

	protected void validateLever() {
		MatrixStack modelMatrix = new MatrixStack(1, "PowerLever");
		
		modelMatrix.set(transformationMatrix);
		modelMatrix.scalef(scale, scale, scale);
		modelMatrix.translatef(0, 0.3906f, 0.1606f);
		// The angle is 180 degrees times animationProg plus up to 5 degrees of jam wobble,
		// converted to radians; at progress 0.5 it is 90 degrees.
		modelMatrix.rotatef(0.017453292f*(180*animationProg+Calc.patrol(jammedTimer*jammedTimer*4f, 1)*5f),
				-1, 0, 0);
		
		if (leverRenderUnits == null){
			leverRenderUnits = OpaqueGeometryBatcher.me.putModel(this, handleModel,
					true, modelMatrix, null);
		} else {
			RenderUnit.setTransformation(leverRenderUnits, modelMatrix, null, handleModel.getFaceMaterials(), null);
		}
	}

}
