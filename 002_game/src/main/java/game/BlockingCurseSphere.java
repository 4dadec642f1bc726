/*
 * A blocking curse sphere whose enabled state, rise and hum come from a BlockingCurseShapeState,
 * with Mode choosing inside or outside blocking and whether rise grows the radius or fades the
 * alpha. Each endStep updates the state and, while collidable, tests non-camera collision
 * listeners, with collision and surface queries using the same rise-scaled radius that rendering
 * draws. Rendering can also fade by player distance, drawing nothing past fadeEnd.
 */
package game;

import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.VolSphere;
import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;

import main.Scene;

import mechanics.BlockingCurseShape;
import mechanics.MotionAxis;
import mechanics.PN;
import mechanics.editor.Linkable;

import util.Calc;
import util.V3D;

public class BlockingCurseSphere extends VolSphere implements BlockingCurseShape {

	private final BlockingCurseShapeState bcs;
	private final Mode mode;
	/**
	 * A negative fadeEnd switches distance fading off; the shorter constructors pass -1.
	 */
	private final float fadeStart, fadeEnd;

	/**
	 * INTERNAL blocks from inside; EXTERNAL_GROW scales the radius by rise instead of the alpha.
	 */
	public enum Mode {
		INTERNAL(true, false), EXTERNAL_FADEIN(false, false), EXTERNAL_GROW(false, true);
		public final boolean internal, grow;

		private Mode(final boolean internal, final boolean grow) {
			this.internal = internal;
			this.grow = grow;
		}
	}

	public BlockingCurseSphere(final V3D basePos, @PN("radius") final float scale, @PN("internal") final boolean internal, @PN("motionAxis") final MotionAxis motionAxis) {
		this(basePos, scale, internal, true, motionAxis);
	}

	public BlockingCurseSphere(final V3D basePos, @PN("radius") final float scale, @PN("internal") final boolean internal, @PN("enabled") final boolean enabled, @PN("motionAxis") final MotionAxis motionAxis) {
		// A boolean maps to INTERNAL or EXTERNAL_FADEIN only; growth needs an explicit Mode.
		this(basePos, scale, internal ? Mode.INTERNAL : Mode.EXTERNAL_FADEIN, enabled, motionAxis);
	}

	public BlockingCurseSphere(final V3D basePos, @PN("radius") final float scale, @PN("mode") final Mode m, @PN("enabled") final boolean enabled, @PN("motionAxis") final MotionAxis motionAxis) {
		this(basePos, scale, m, enabled, -1f, -1f, motionAxis);
	}

	public BlockingCurseSphere(final V3D basePos, @PN("radius") final float scale, @PN("mode") final Mode m, @PN("enabled") final boolean enabled, @PN("fadeStart") final float fadeStart, @PN("fadeEnd") final float fadeEnd, @PN("motionAxis") final MotionAxis motionAxis) {
		super(basePos, scale, false, m.internal, motionAxis, 320);
		this.bcs = new BlockingCurseShapeState(this, enabled, m.internal);
		this.bm = BlendMode.MULTIPLY_RGB;
		this.fadeStart = fadeStart;
		this.fadeEnd = fadeEnd;
		this.color = GFX.RED.clone();
		this.mode = m;
		this.setTexture(0, GFX.tex("grayNoise"), 0);
	}

	public BlockingCurseSphere(final V3D basePos, @PN("radius") final float scale, @PN("internal") final boolean internal) {
		this(basePos, scale, internal, MotionAxis.NONE);
	}

	@Override
	protected void selectModel() {
		super.selectModel();
		hRepeat = scale / 16f;
		vRepeat = scale / 32f;
	}

	@Override
	protected double getFriction() {
		return 0.0;
	}

	@Override
	public void endStep() {
		bcs.update();
		if (bcs.isCollidable())
			for (final SphereEntity e : World.me.getCollisionListeners())
				if (!(e instanceof Camera.CameraCollider))
					testCollision(e, e.pos, (byte) -1);
	}

	@Override
	public boolean testCollision(final SphereEntity e, final V3D atPos, final byte parity) {
		// The radius is swapped for the displayed one during the base test, so a growing sphere
		// blocks only as far as it is drawn, then restored.
		final float tmp = scale;
		scale = getDisplayScale();
		final boolean b = super.testCollision(e, atPos, parity);
		scale = tmp;
		return b;
	}

	@Override
	public void render() {
		float a;
		if (fadeEnd >= 0f) {
			// Squared distances are compared first to skip the root when out of range. Alpha falls
			// linearly from 1 at fadeStart to 0 at fadeEnd, e.g. 100 and 300 at distance 200 give
			// 0.5.
			final double sqD = Player.me.pos.sqDistance(pos);
			if (sqD >= Calc.sq(fadeEnd))
				return;
			a = (float) Calc.limit(1.0 - (Math.sqrt(sqD) - fadeStart) / (fadeEnd - fadeStart), 0.0, 1.0);
		} else
			a = 1f;
		final GL2 gl = GFX.gl;
		gl.glDisable(GL2.GL_LIGHTING);
		image = 3 - (int) (Scene.fourstage / 4f * ((Scene.sixtystage / 6f) % 4f));
		if (bm != null)
			bm.set();
		if (tex != null)
			tex.enable(((int) image) % tex.length);
		// Internal spheres swap culling so their inner faces are drawn.
		if (isInternal)
			GFX.swapCullFace();
		GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
		GFX.gl.glPushMatrix();
		GFX.gl.glScalef(hRepeat, vRepeat, 0f);
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		// Colour is scaled by the distance fade. Grow mode keeps alpha 0.5 since size carries
		// rise, and others use rise times 0.5.
		gl.glColor4f(a * color[0], a * color[1], a * color[2], a * (mode.grow ? 0.5f : bcs.rise * 0.5f));
		gl.glPushMatrix();
		// A moving sphere draws at its interpolated position.
		final V3D iPos = speed.isZero() ? pos : iPos();
		gl.glTranslated(iPos.x(), iPos.y(), iPos.z());// Interpolated position
		final float s = getDisplayScale();
		gl.glScalef(s, s, s);
		model.render();
		gl.glPopMatrix();
		GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
		GFX.gl.glPopMatrix();
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		if (isInternal)
			GFX.swapCullFace();
		GFX.texDisable();
		if (bm != null)
			BlendMode.NORMAL.set();
		if (bcs.humMagnitude > 0f) {
			gl.glColor4f(color[0], color[1], color[2], bcs.humMagnitude);
			GFX.drawLightningBolt(bcs.humLocation, Player.me.pos, 1, 3, 8);
		}
		// Lighting, switched off at the start, is restored whether or not a bolt was drawn.
		gl.glEnable(GL2.GL_LIGHTING);
	}

	/**
	 * Only grow mode shrinks below full radius, e.g. rise 0.25 with scale 200 gives 50.
	 */
	private float getDisplayScale() {
		if (mode.grow && bcs.rise < 1f)
			return bcs.rise * scale;
		return scale;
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
			return true;
		} else if (message == Linkable.DefaultMessage.TriggerOff && bcs.isEnabled()) {
			bcs.disable();
			return true;
		}
		return false;
	}

	@Override
	public void sendInitialMessage() {}

	@Override
	public void start() {
		bcs.start();
	}

	@Override
	public void reset() {
		bcs.reset();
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
		// The surface point lies on the displayed radius along the direction from the centre to
		// the reference.
		outputNormal.set(referencePosition).sub(pos).normalize();
		outputSurfacePoint.set(pos).add(outputNormal, getDisplayScale());
	}

	@Override
	public boolean isInternal() {
		return bcs.internal;
	}

	@Override
	public HPRF getModelCopy() {
		if (model == GFX.unitSphere3)
			return GFX.genSphere(GL2.GL_DYNAMIC_DRAW, 48, 0, 30, 30, hRepeat, vRepeat, -1, -1, "Shattering Sphere (3)");
		else if (model == GFX.unitSphere2)
			return GFX.genSphere(GL2.GL_DYNAMIC_DRAW, 20, 0, 16, 16, hRepeat, vRepeat, -1, -1, "Shattering Sphere (2)");
		else
			return GFX.genSphere(GL2.GL_DYNAMIC_DRAW, 8, 0, 6, 6, hRepeat, vRepeat, -1, -1, "Shattering Sphere (1)");
	}

	@Override
	public boolean isDoubleSided() {
		return false;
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
