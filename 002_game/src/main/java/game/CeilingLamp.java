/*
 * A light with a ceiling-lamp model and a camera-facing glow sprite, whose on/off and attenuation
 * behaviour come from InvisibleLight. The model is drawn as batched opaque render units, rebuilt
 * from the entity's transformation matrix whenever a transform change sets renderUnitsOutdated. A
 * separate child entity draws the glow, only while currentLightFactor exceeds 0.01. Scale is
 * uniform: only xScale counts, and it also sets radius and the offset of the light source.
 */
package game;

import com.jogamp.opengl.GL2;

import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.BlendMode;
import graphics.GFX;
import graphics.MatrixStack;
import graphics.Model;

import main.Scene;

import mechanics.PN;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.V3D;

@Linkable.HelpText("""
Trigger Inputs:
If the lamp receives an OFF event, then the lamp cannot be \
turned on until the next ON event.
If "Require ON event" is true, then the lamp cannot be turned on \
until it receives its first ON event.\
Otherwise, it can be turned on by default.\
Note that the activation range criterion must be met in any case.
Trigger Outputs:
At game start, the light will send a message corresponding to its initial state.
If the light turns off, the lamp will send an OFF event.
When the light turns on, the lamp will send an ON event.\
 Please note that this may be hardware dependent, since there is a maximum number of lights\
(typically 8).""")
public class CeilingLamp extends InvisibleLight implements FreeRotateable, Scaleable, RenderUnitOwner{
	/**
	 * radius is this times xScale, so the default scale of 32 gives 30.72.
	 */
	static final float unscaledRadius = 0.96f;
	public float radius;
	static Model ceilingLampModel = StaticModel.procureStaticModel("ceilingLamp.obj");
	protected RenderUnit[] renderUnits = null;
	protected boolean renderUnitsOutdated = true;

	/**
	 * Create a ceiling lamp
	 * @param pos  Where the lamp is positioned in 3D space
	 */
	public CeilingLamp(final V3D pos, @PN("range") final int range, @PN("constAtt") final float constant, @PN("linAtt") final float linear, @PN("quadAtt") final float quadratic){
		super(pos, range, constant, linear, quadratic);
		setDepth(2147483636);
		flicker = true;
		onSound = "flame0";
		offSound = "dud";
		xScale = 32;
		yScale = 32;
		radius = unscaledRadius * xScale;
		bm = BlendMode.ADD;
		tex = GFX.tex("lamp");
		imageSpeed = 0.66f;
		makeGlowRenderer();
	}
	protected void makeGlowRenderer() {
		// A child entity with its own depth value, whose only job is to draw the glow while the
		// light is noticeably on.
		final Entity glowRenderer = new Entity(pos, 65664, 0){

			@Override
			public void render() {
				if( CeilingLamp.this.currentLightFactor > 0.01 ) CeilingLamp.this.renderGlow();
			}
		};
		glowRenderer.setMixinParent(this);
	}
	private void renderGlow() {
		final GL2 gl = GFX.gl;
		if (bm != null)
			bm.set();
		gl.glPushMatrix();
		// The glow sits 0.6 * xScale against the local z axis; at scale 32 that is 19.2 units.
		final float q = xScale * 0.6f;
		gl.glTranslated(pos.x() - z.x() * q, pos.y() - z.y() * q, pos.z() - z.z() * q);
		gl.glScaled(xScale, xScale, xScale);

		final V3D camera = Camera.me.pos;
		gl.glDisable(GL2.GL_LIGHTING);
		// The first rotation faces the sprite toward the camera horizontally, and the second tilts
		// it by the camera's elevation, so the quad always faces the viewer.
		gl.glRotated(Calc.toDeg(Calc.dir(pos.x(), pos.y(), camera.x(), camera.y())) - 90,
				0, 0, -1);
		gl.glRotated(-Calc.toDeg(Calc.dir(0, pos.z(),
				Calc.dist(pos.x(), pos.y(), camera.x(), camera.y()), camera.z())) - 90, -1,
				0, 0);
		// Depth writes are off so the additive glow does not hide geometry drawn after it; they
		// are restored below.
		gl.glDepthMask(false);
		// Colour fades from black to the light colour by currentLightFactor; with ADD blending,
		// black adds nothing.
		gl.glColor4fv(GFX.mix4f(GFX.BLACK, color, currentLightFactor), 0);
		GFX.drawTexture(tex, (int) image, 0, 0, 0, 8, -0.05f, -0.05f, this.angle
				+ Scene.interp * this.angleSpeed);
		gl.glDepthMask(true);
		gl.glEnable(GL2.GL_LIGHTING);
		if (bm != null)
			BlendMode.NORMAL.set();
		gl.glPopMatrix();
	}
	@Override
	public void setScale(final float xScale, final float yScale, final float zScale){
		this.xScale = xScale;
		// yScale copies xScale and the zScale argument is ignored, keeping the lamp uniform;
		// getZScale reports xScale for the same reason.
		this.yScale = xScale;
		radius = unscaledRadius * xScale;
	}
	@Override
	public float getZScale(){
		return xScale;
	}
	
	@Override
	protected V3D getLightLocation(){
		// The light sits -2 scaled units along z from the interpolated position, 64 units at scale
		// 32.
		return iPos().add(z, getUnscaledLightZOffset() * getZScale());
	}
	protected float getUnscaledLightZOffset(){
		return -2;
	}
	@Override
	public void step(){
		super.step();
	}
	@Override
	public void transformationChangedExt(final byte mask) {
		super.transformationChangedExt(mask);
		// position, scale or rotation changed
		if( ( mask & 7 ) != 0 ) {
			renderUnitsOutdated = true;
		}
	}
	@Override
	public void render(){
		// Actual drawing is done by the batcher, so render only brings the units up to date.
		forceEagerEvaluation();
	}
	@Override
	protected void forceEagerEvaluationExt() {
		super.forceEagerEvaluationExt();
		validateRenderUnits();
	}
	protected void validateRenderUnits() {
		if( renderUnitsOutdated ) {
			final MatrixStack mvm = new MatrixStack(1, "CeilingLampMVM");
			// Starting from the entity's transformation matrix makes the model follow any free
			// rotation, and the uniform scale is applied on top.
			mvm.set(this.transformationMatrix);
			mvm.scalef(xScale, xScale, xScale);
			if (renderUnits == null) {
				renderUnits = OpaqueGeometryBatcher.me.putModel(this, ceilingLampModel, true,
						mvm, null);
			} else {
				RenderUnit.setTransformation(renderUnits, mvm, null, ceilingLampModel
						.getFaceMaterials(), null);
			}
			renderUnitsOutdated = false;
		}
	}
	@Override
	public RenderUnit[] getRenderUnits() {
		forceEagerEvaluation();
		return renderUnits;
	}
	protected void invalidateRenderUnits() {
		// Resetting the flag makes the next validation put the model into the batcher again.
		if( renderUnits != null ) {
			RenderUnit.destroy(renderUnits);
			renderUnits = null;
			renderUnitsOutdated = true;
		}
	}
	@Override
	public boolean useBatchedRendering() {
		return true;
	}
	@Override
	protected boolean isVisibleInGame() {
		return true;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		invalidateRenderUnits();
	}
}
