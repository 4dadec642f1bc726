package game;

import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;

import graphics.MatrixStack;
import graphics.Model;

import mechanics.PN;

import util.Calc;
import util.V3D;

/**An electric version of {@link CeilingLamp}, which glows dully when off, and emits a beam of light when on.<p>
 * Has optional on/off sounds.
 * @see LightBeamBlock
 * @see StaticModel
 *
 */
public class ElectricLamp extends CeilingLamp {

	final double BEAM_OFFSET = 1.1213815071002675;
	final float BEAM_BRIGHTNESS = 0.4f;
	final float BEAM_X_SCALE = 0.7326719f;
	final float BEAM_Y_SCALE = 0.19740409f;
	final float BEAM_Z_SCALE = 2.1064916f;
	protected LightBeamBlock glowRenderer;
	protected float zScale;
	protected byte modelId = 0;

	static Model electricLampModelOn = StaticModel.procureStaticModel("electricLamp.obj");
	static Model electricLampModelOff = electricLampModelOn.softCopy(null, "electricLampOff.mtl", false);
	static Model[] electricLampModels = { electricLampModelOff, electricLampModelOn };

	static { electricLampModelOff.isInUse = true; }

	/**Creates an ElectricLamp with a specified range.
	 * @param pos the initial position.
	 * @param range the lamp's light max range.
	 */
	public ElectricLamp(V3D pos, @PN("range") int range) { this(pos, range, true); }

	/**Creates an ElectricLamp with a specified range, and possibly silent (no on/off sounds).
	 * @param pos the initial position.
	 * @param range the lamp's light max range.
	 * @param sound if true an ElectricLamp will produce on/off sounds when turned on or off by a trigger.
	 */
	public ElectricLamp(V3D pos, @PN("range") int range, @PN("sound") boolean sound) {
		super(pos, range, 0.90f, 0.00000001f, 0.000003f);
		xScale = 32.0f;
		yScale = this.xScale;
		zScale = xScale;
		this.priority = 0.75f;
		Calc.fill(color, 0.721f, 0.721f, 0.466f, 1.0f);
		if (sound) { onSound = "relay1"; offSound = "relay2"; } else onSound = offSound = null;
		onVolume = 0.125f; offVolume = 0.125f;
		// Sends all three transform bits (rotation, scale, position) so the beam is aligned, sized
		// and placed before the first step, since no transform change has arrived yet.
		updateGlowRenderer((byte)0b111);
	}

	@Override
	protected void makeGlowRenderer() {
		this.glowRenderer = new LightBeamBlock(pos.clone());
		glowRenderer.setMixinParent(this);
		glowRenderer.visible = currentLightFactor > 0.75;
	}

	protected void updateGlowRenderer(byte mask) {
		boolean ch = false;
		if ((mask&(1<<2)) != 0) {
			glowRenderer.getXVector().set(x);
			// The beam's y and z axes point opposite to the lamp's, so the beam shines away from
			// the lamp face.
			glowRenderer.getYVector().set(y).reverse();
			glowRenderer.getZVector().set(z).reverse();
			ch = true;
		}
		if ((mask&(1<<1)) != 0) {
			glowRenderer.setScale(xScale*BEAM_X_SCALE, yScale*BEAM_Y_SCALE, zScale*BEAM_Z_SCALE);
			ch = true;
		}
		if ((mask&(1<<0)) != 0) {
			// The beam sits ahead of the lamp along its z axis by a distance that scales with
			// zScale, so it stays attached at any size. At zScale 32 the offset is about 35.9
			// units.
			glowRenderer.pos.set(pos).add(z, zScale*BEAM_OFFSET);
			ch = true;
		}
		if ((mask&(1<<3)) != 0) {
			glowRenderer.color = color.clone();
			Calc.multiplyOpt(glowRenderer.color, BEAM_BRIGHTNESS);
			ch = true;
		}
		// Only forwards the mask when a handled bit was set, so an unrelated change does not touch
		// the beam.
		if (ch) glowRenderer.transformationChanged(mask);
	}

	/**Sets this ElectricLamp's x, y, and z scaling values.
	 * @param xScale the x scaling value.
	 * @param yScale the y scaling value.
	 * @param zScale the z scaling value.
	 */
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override
	public float getZScale() { return zScale; }

	@Override
	public void step() {
		float pFactor = currentLightFactor;
		super.step();
		// Copies the lamp's velocity to the beam so it moves with the lamp between updates.
		glowRenderer.speed.set(speed);
		// The lamp counts as on while its light factor is rising or is above 0.75. This switches
		// to the lit model during a fade-in, before the threshold is reached.
		if (currentLightFactor > pFactor || currentLightFactor > 0.75) {
			if (modelId == 0) {
				modelId = 1;
				// The model index changed, so the batched render units must be rebuilt with the
				// other model's materials.
				invalidateRenderUnits();
				glowRenderer.visible = true;
			}
		} else if (modelId == 1) {
			modelId = 0;
			invalidateRenderUnits();
			glowRenderer.visible = false;
		}
	}

	@Override
	public void transformationChangedExt(byte mask) {
		super.transformationChangedExt(mask);
		updateGlowRenderer(mask);
	}

	@Override
	protected float getUnscaledLightZOffset() { return 1.0f; }

	@Override
	protected void validateRenderUnits() {
		// A moving lamp rebuilds its transform every step, because its matrix changes without a
		// transform notification.
		if (renderUnitsOutdated || !speed.isZero()) {
			MatrixStack mvm = new MatrixStack(1, "CeilingLampMVM");
			mvm.set(transformationMatrix);
			mvm.scalef(xScale, yScale, zScale);
			// Render units are created once, then only re-transformed. electricLampModels[modelId]
			// selects the off model at index 0 and the on model at index 1.
			if (renderUnits == null) renderUnits = OpaqueGeometryBatcher.me.putModel(this, electricLampModels[modelId], true, mvm, null);
			else RenderUnit.setTransformation(renderUnits, mvm, null, electricLampModels[modelId].getFaceMaterials(), null);
			renderUnitsOutdated = false;
		}
	}
}
