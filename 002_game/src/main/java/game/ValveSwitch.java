/*
 * Changes a timed lever into a valve: the base model is fixed, and a wheel model turns with the
 * lever's animation progress. It uses a 120-step delay, a grey colour and the crank sound, and it
 * can be targeted only from the front, as validateLever's wheel matrix feeds the batched render
 * units.
 */
package game;

import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;

import graphics.MatrixStack;
import graphics.Model;

import util.Calc;
import util.V3D;

public class ValveSwitch extends TimedLever {

	static Model BASE_MODEL = StaticModel.procureStaticModel("valveSwitchBase.obj");
	static Model WHEEL_MODEL = StaticModel.procureStaticModel("valveSwitchWheel.obj");
	
	static final float VALVE_SWITCH_UNSCALED_RADIUS = 0.97f;
	
	public ValveSwitch(V3D pos) {
		super(pos);
		model = BASE_MODEL;
		unscaledRadius = VALVE_SWITCH_UNSCALED_RADIUS;
		delay = 120;
		animationSlowness = (short)(delay - 1);
		animationLinear = (1f / 45f);
		Calc.fill(color, 0.25f, 0.25f, 0.25f, 1f);
	}

	@Override
	protected void setTargetPos(V3D targetPos) {
		targetPos.set(pos);
	}
	
	@Override
	protected String getSound() {
		return "valveCrank";
	}
	
	@Override
	protected boolean isTargetable(V3D fromPos) {
		// "Front" means the positive side of the local z axis. From there, the lever is targetable
		// only while idle (countdown 0) or when targetableWhenOn allows it.
		if (fromPos.clone().sub(pos).dot(z) > 0) {
			if (countdown == 0 || targetableWhenOn) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void validateLever() {
		MatrixStack modelMatrix = new MatrixStack(1, "ValveSwitch");
		modelMatrix.set(transformationMatrix);
		modelMatrix.scalef(scale, scale, scale);
		// Over animationProg from 0 to 1, the wheel turns -1080 degrees, three full turns, plus a
		// jam wobble derived from jammedTimer and scaled by 5 degrees.
		modelMatrix.rotatef(0.017453292f * ((-360f * 3f) * animationProg + Calc.patrol((jammedTimer * jammedTimer) * 4f, 1f) * 5f), 0, 0, 1);
		// The first call registers the wheel with the batcher; later calls only update the
		// transformation.
		if (leverRenderUnits == null) {
			leverRenderUnits = OpaqueGeometryBatcher.me.putModel(this, WHEEL_MODEL, true, modelMatrix, null);
		}
		else {
			RenderUnit.setTransformation(leverRenderUnits, modelMatrix, null, WHEEL_MODEL.getFaceMaterials(), null);
		}
	}

}
