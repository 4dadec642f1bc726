/*
 * A flat, double-sided blocking curse surface whose enabled state, rise and hum live in a
 * BlockingCurseShapeState, and every hook here hands off to it. Each endStep advances that state
 * first; while it reports collidable, the plane can push the player out of its back side and tests
 * each non-camera collision listener against itself. In terrain mode the plane is solid only while
 * enabled, draws with replace blending in an earthy colour, and its hum is zeroed. Rendering needs
 * the material that forceEagerEvaluationExt builds lazily, then draws the model twice, once
 * mirrored in z.
 */
package game;

import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.VolPlane;
import game.environment.VolZPlane;
import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.Tex;

import main.Scene;

import mechanics.BlockingCurseShape;
import mechanics.MotionAxis;
import mechanics.PN;
import mechanics.editor.Linkable;

import util.Calc;
import util.V3D;

public class BlockingCursePlane extends VolPlane implements BlockingCurseShape {

	/**
	 * Drives enabling, rise, hum and collidability, and generates the material used in render.
	 */
	protected final BlockingCurseShapeState bcs;
	/**
	 * Cached material, cleared by setColor and setTexture so the next forceEagerEvaluation
	 * rebuilds it; render dereferences it only after that call.
	 */
	protected Material mat;
	protected final boolean fade;
	protected final boolean terrain;
	protected final boolean exclusionMode;
	protected float[] prevColor = null;

	/**
	 * The chain resolves to a square plane with both scales equal to radm, enabled, no motion, and
	 * not fading, terrain or exclusion mode.
	 */
	public BlockingCursePlane(final V3D pos, @PN("radius") final float radm) {
		this(pos, radm, radm, true, MotionAxis.NONE);
	}

	public BlockingCursePlane(final V3D pos, @PN("xScale") final float xSc, @PN("yScale") final float ySc, @PN("enabled") final boolean enabled, final MotionAxis motionAxis) {
		this(pos, xSc, ySc, false, enabled, motionAxis);
	}

	public BlockingCursePlane(final V3D pos, @PN("xScale") final float xSc, @PN("yScale") final float ySc, @PN("terrain") final boolean ter, @PN("enabled") final boolean enabled, final MotionAxis motionAxis) {
		this(pos, false, xSc, ySc, ter, enabled, motionAxis);
	}

	public BlockingCursePlane(final V3D pos, @PN("Fade") final boolean fade, @PN("xScale") final float xSc, @PN("yScale") final float ySc, @PN("terrain") final boolean ter, @PN("enabled") final boolean enabled, final MotionAxis motionAxis) {
		this(pos, fade, xSc, ySc, ter, false, enabled, motionAxis);
	}

	public BlockingCursePlane(final V3D pos, @PN("Fade") final boolean fade, @PN("xScale") final float xSc, @PN("yScale") final float ySc, @PN("terrain") final boolean ter, @PN("exclusionMode") final boolean exMode, @PN("enabled") final boolean enabled, final MotionAxis motionAxis) {
		super(pos, (String) null, xSc, ySc, true, ter && enabled, false, false, motionAxis, ter ? 1073741823 : 320, false);
		this.fade = fade;
		this.terrain = ter;
		exclusionMode = exMode;
		this.bcs = new BlockingCurseShapeState(this, enabled, false);
		// Terrain planes overwrite the pixels beneath; other planes leave bm null so render skips
		// both blend switches.
		this.bm = ter ? BlendMode.REPLACE : null;
		this.color = ter ? new float[] { 0.5f, .43f, .33f, 1f } : GFX.RED.clone();
		this.setTexture(0, GFX.tex("grayNoise"), 0);
		// Repeat is derived before selectModel so the first model matches the current scale.
		updateTextureRepeat();
		selectModel();
	}

	@Override
	public void setScale(final float newXScale, final float newYScale, final float newZScale) {
		// Repeat is re-derived so texture density stays at one tile per 32 units, e.g. xScale 64
		// gives hRepeat 2.
		super.setScale(newXScale, newYScale, newZScale);
		updateTextureRepeat();
	}

	@Override
	public void setColor(final float[] newColor) {
		// A fading model bakes the colour into its vertices, so it must be regenerated, and the
		// material rebuilt from the new colour.
		super.setColor(newColor);
		selectModel();
		mat = null;
	}

	@Override
	public void setTexture(final int index, final Tex newTexture, final int sub) {
		super.setTexture(index, newTexture, sub);
		mat = null;
	}

	@Override
	protected boolean selectModel() {
		if (fade) {
			if (hpr == null || !Calc.equals(prevColor, color))
				hpr = GFX.genSquare(GL2.GL_STATIC_DRAW, GFX.alpha(color, 0f), GFX.alpha(color, .5f), 1, 1, false, "Fading curse plane");
			else
				return false;
			return true;
		} else
			return super.selectModel();
	}

	private void updateTextureRepeat() {
		hRepeat = xScale / 32f;
		vRepeat = yScale / 32f;
	}

	@Override
	public void endStep() {
		bcs.update();
		if (terrain)
			bcs.humMagnitude = 0f;
		if (bcs.isCollidable()) {
			if (exclusionMode) {
				// Signed distance of the player along the plane normal. When negative, the player
				// is moved to radius in front, e.g. dz -10 with radius 20 moves it 30 along z.
				final double dz = Player.me.pos.clone().sub(pos).dot(z);
				if (dz < 0)
					Player.me.pos.add(z, -dz + Player.me.radius);
			}
			// Only non-terrain planes test listeners; camera colliders are skipped.
			if (!terrain)
				for (final SphereEntity e : World.me.getCollisionListeners())
					if (!(e instanceof Camera.CameraCollider))
						testCollision(e, e.pos, (byte) -1);
		}
	}

	@Override
	protected void forceEagerEvaluationExt() {
		super.forceEagerEvaluationExt();
		// Built once per invalidation from a clone of the colour and the current texture.
		if (mat == null)
			mat = bcs.genMaterial(color.clone(), tex);
	}

	@Override
	protected void validateRenderUnits() {}

	@Override
	public void render() {
		forceEagerEvaluation();
		if (bm != null)
			bm.set();
		final GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScalef(xScale, yScale, 1);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		// With proportional repeat the texture scale follows the plane size divided by the repeat;
		// otherwise the repeat values are used directly. The third texture axis is flattened to 0.
		if (isProportionalRepeatEnabled(0))
			gl.glScalef(getXScale() / Calc.signedMax(hRepeat, 1), getYScale() / Calc.signedMax(vRepeat, 1), 0f);
		else
			gl.glScalef(hRepeat, vRepeat, 0f);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		mat.polygonOffset = getZOffset();
		// Counts down from 3 through sub-images driven by the Scene stage counters to animate the
		// texture.
		mat.subImage = 3 - (int) (Scene.fourstage / 4f * ((Scene.sixtystage / 6f) % 4f));
		// Visibility follows rise, e.g. rise 1 and colour alpha 1 give 0.33, and rise 0 hides the
		// plane.
		mat.diffuseColor[3] = bcs.rise * 0.33f * color[3];
		mat.enable();
		hpr.render();
		// The mirrored second pass with swapped culling draws the back face; culling is swapped
		// back before the material is released.
		GFX.swapCullFace();
		gl.glScalef(1f, 1f, -1f);
		hpr.render();
		GFX.swapCullFace();
		mat.disable();
		// Texture and modelview matrices are popped in reverse order of their pushes.
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		GFX.texDisable();
		gl.glPopMatrix();
		if (bm != null)
			BlendMode.NORMAL.set();
		// The hum is drawn as an unlit bolt from the hum location to the player, faded by its
		// magnitude.
		if (bcs.humMagnitude > 0f) {
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor4f(color[0], color[1], color[2], bcs.humMagnitude);
			GFX.drawLightningBolt(bcs.humLocation, Player.me.pos, 1, 3, 8);
			gl.glEnable(GL2.GL_LIGHTING);
		}
	}

	@Override
	public void addLink(final Linkable l) throws IllegalArgumentException {
		throw new IllegalArgumentException(this + " cannot have outgoing links!");
	}

	@Override
	public boolean acceptLink(final Linkable l) throws IllegalArgumentException {
		return true;
	}

	@Override
	public void breakLink(final Linkable l) {
		throw new IllegalArgumentException(this + " cannot have outgoing links!");
	}

	@Override
	public Linkable[] getLinks() {
		return new Linkable[0];
	}

	@Override
	public void setLinks(final Linkable[] links) {}

	@Override
	public Object push(final Linkable source, final Object message) {
		if (message == Linkable.DefaultMessage.TriggerOn && !bcs.isEnabled()) {
			bcs.enable();
			updateSolidness();
			return true;
		} else if (message == Linkable.DefaultMessage.TriggerOff && bcs.isEnabled()) {
			bcs.disable();
			updateSolidness();
			return true;
		}
		return false;
	}

	@Override
	public void sendInitialMessage() {}

	@Override
	public void start() {
		bcs.start();
		updateSolidness();
	}

	@Override
	public void reset() {
		bcs.reset();
		updateSolidness();
	}

	private void updateSolidness() {
		// Only an enabled terrain plane is solid.
		setSolid((terrain && bcs.isEnabled()));
	}

	@Override
	public void setVisible(final boolean v) {
		this.visible = v;
	}

	@Override
	public void despawn() {
		bcs.despawn();
	}

	@Override
	public void getSurfacePoint(final V3D referencePosition, final V3D outputSurfacePoint, final V3D outputNormal) {
		outputSurfacePoint.set(referencePosition).sub(pos);
		final double h = Calc.limit(outputSurfacePoint.dot(x), -xScale, xScale);
		final double v = Calc.limit(outputSurfacePoint.dot(y), -yScale, yScale);
		outputSurfacePoint.set(pos).add(x, h).add(y, v);
		outputNormal.set(referencePosition).sub(outputSurfacePoint);
		if (outputNormal.dot(z) < 0d)
			outputNormal.set(z).reverse();
		else
			outputNormal.set(z);
	}

	@Override
	public boolean isInternal() {
		return false;
	}

	@Override
	public HPRF getModelCopy() {
		return GFX.cloneHPRF(hpr, GL2.GL_DYNAMIC_DRAW, GL2.GL_STATIC_DRAW);
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return new Enum[] { VolZPlane.Parameters.Z_OFFSET };
	}

	@Override
	public boolean isDoubleSided() {
		return true;
	}

	@Override
	public String[] getSharedLoops() {
		return SHARED_LOOPS;
	}

	@Override
	public boolean updateLoop(final SharedLoopManager.ClipSettings s, final boolean isFirst) {
		bcs.updateLoop(s, isFirst);
		return true;
	}

}
