/*
 * Extends a cutscene pony with a timed disintegration: the model fades away through an
 * alpha-tested fade texture while dust copies of the model drift off. disintegrate sets a per-step
 * speed; step advances the progress, spawns and ages dust particles, and calls onComplete once
 * progress reaches 1 and no dust is left. renderModels interpolates progress between steps. It
 * draws the dust with an exact-alpha test, then marks the faded areas in the stencil buffer before
 * the normal model pass. The shadow shrinks in step with progress.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;
import graphics.Tex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import main.Main;
import main.Scene;

import mechanics.PonyData;

import util.Calc;
import util.V3D;

/**
 * Urd pony which can disintegrate.
 */
public class DisintegratingUrd extends CutscenePony {
	
	/**
	 * One dust particle: a copy of the E models, offset from the pony, that falls under scaled
	 * gravity and is removed after DURATION steps.
	 */
	class Dust {
		private static final short DURATION = 15;
		V3D offset = new V3D();
		V3D dustSpeed;
		float alphaRef;
		short time;

		public Dust(float alphaRef) {
			// The reference is 1 minus the creation progress, rounded down to a multiple of 1/255.
			// For example, progress 0.5 gives (int)127.5 = 127, so 127/255. Combined with the
			// GL_EQUAL test in render, each particle shows only the texels whose alpha equals that
			// level.
			this.alphaRef = (int)(255*(1-alphaRef))/255f;
			dustSpeed = V3D.unitRandom().multiply(0.125);
		}
		
		/**
		 * Returns true on the step on which the particle has aged DURATION steps and should be
		 * removed.
		 */
		boolean step() {
			dustSpeed.add(Main.gravity, 0.33);
			offset.add(dustSpeed);
			time ++;
			if (time>=DURATION) {
				return true;
			}
			return false;
		}
		
		void render() {
			GFX.gl.glAlphaFunc(GL2.GL_EQUAL, alphaRef);
			
			GL2 gl = GFX.gl;
			gl.glPushMatrix();
			// The offset is divided by scale so the translation is applied in the model's scaled
			// coordinate space.
			gl.glTranslated(offset.p[0]*1/scale, offset.p[1]*1/scale, offset.p[2]*1/scale);
			
			// Materials are turned on only for this draw and turned off again afterwards, because
			// the stencil pass in renderModels draws the same E models without them.
			setUseMaterialsE(true);
			renderModelsE(false);
			setUseMaterialsE(false);

			gl.glPopMatrix();
		}
	}

	// state
	float disintegrationSpeed = 0; // added to disintegration every step, divided by 255
	
	ActionListener onComplete = null;
	
	/** on a scale between 0 and 1, how far the disintegration has advanced */
	float disintegration = 0;
	float lastDisintegration = disintegration;
	
	LinkedList<Dust> dusts = new LinkedList<>();
	
	public DisintegratingUrd(V3D pos, PonyData appearance) {
		super(pos, appearance);
	}

	public DisintegratingUrd(V3D pos, PonyData appearance, Pose pose, V3D forward, V3D up) {
		super(pos, appearance, pose, forward, up);
	}
	
	public DisintegratingUrd(V3D pos, PonyData appearance, Pose pose, V3D forward, V3D up, boolean hairWorldCollisions, boolean tailWorldCollisions) {
		super(pos, appearance, pose, forward, up, hairWorldCollisions, tailWorldCollisions);
	}
	
	/**
	 * Set the use material variable of all models
	 * @param useMaterials the value to set
	 */
	private void setUseMaterialsE(boolean useMaterials) {
		// Each E model is optional, so null ones are skipped; accessories are handled per slot
		// index.
		if (modelE!=null) modelE.useMaterials = useMaterials;
		if (wingModelE!=null) wingModelE.useMaterials = useMaterials;
		if (hornModelE!=null) hornModelE.useMaterials = useMaterials;
		if (tailModelE!=null) tailModelE.useMaterials = useMaterials;
		if (hairModelE!=null) hairModelE.useMaterials = useMaterials;
		for (int i=0;i < accessoryModels.size();i++) {
			Model ame = accessoryModelsE.get(i);
			if (ame!=null) ame.useMaterials = useMaterials;
		}
	}

	@Override
	protected void loadModels() {
		super.loadModels();
		// The E models are the ones drawn in the dust and stencil passes, so each of them that is
		// present gets genBloodTexCoords after the base models are loaded.
		if (modelE!=null) genBloodTexCoords(modelE,false);
		if (wingModelE!=null) genBloodTexCoords(wingModelE,false);
		if (hornModelE!=null) genBloodTexCoords(hornModelE,false);
		if (tailModelE!=null) genBloodTexCoords(tailModelE,false);
		if (hairModelE!=null) genBloodTexCoords(hairModelE,false);
		for (int i=0;i < accessoryModels.size();i++) {
			Model ame = accessoryModelsE.get(i);
			if (ame!=null) genBloodTexCoords(ame,false);
		}
	}

	/**
	 * Disintegrate this pony. Each step the disintegration advances by
	 * disintegrationSpeed / 255 until it reaches 1. onComplete is executed
	 * once the disintegration is completed and all dust has vanished.
	 * <p>
	 * if disintegrationSpeed = 0, then disintegration will never be completed
	 * </p>
	 * @param disintegrationSpeed disintegration change per step times 255
	 * @param onComplete called on completion, may be null
	 */
	public void disintegrate(float disintegrationSpeed, ActionListener onComplete) {
		// Restarts from 0, so calling it again during a disintegration begins over.
		disintegration = 0;
		lastDisintegration = disintegration;
		this.disintegrationSpeed = disintegrationSpeed;
		this.onComplete = onComplete;
	}
	
	/**
	 * Get whether this pony is currently disintegrating
	 */
	public boolean isDisintegrating() {
		// True from disintegrate with a positive speed until step has run onComplete and set the
		// speed to 0.
		if (disintegrationSpeed > 0)
			return true;
		return false;
	}
	
	@Override
	public void step() {
		// The previous progress is saved before advancing, so that render can interpolate between
		// the two steps.
		lastDisintegration = disintegration;
		super.step();
		if (disintegrationSpeed > 0) {
			// Worked example: speed 5.1 adds 0.02 per step, so progress reaches 1 after about 50
			// steps.
			disintegration += (disintegrationSpeed/255f);
		}
		// A particle is added on every step while progress lies in [0,1]. This includes the
		// initial 0 before disintegrate has been called.
		if (disintegration >= 0 && disintegration <= 1) {
			Dust d = new Dust(disintegration);
			dusts.add(d);
		}
		{
			Iterator<Dust> it = dusts.iterator();
			while (it.hasNext()) {
				Dust d = it.next();
				if (d.step()) {
					it.remove();
				}
			}
		}
		// Completion waits until the last dust particle has expired, roughly 15 steps after
		// progress reaches 1. Setting the speed to 0 makes onComplete fire only once.
		if (disintegrationSpeed > 0 && disintegration >= 1 && dusts.isEmpty()) {
			if (onComplete != null) {
				onComplete.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "DisintegratingUrd.onComplete"));
			}
			disintegrationSpeed = 0;
		}
	}
	
	@Override
	public void render() {
		float iDisintegration = Calc.limit(lastDisintegration * (1-Scene.interp) + disintegration * Scene.interp, 0, 1);
		// Once fully disintegrated with no dust left, nothing is drawn.
		if (dusts.size() > 0 || iDisintegration < 1) {
			super.render();
		}
	}

	@Override
	protected void renderModels() {
		// interpolated data
		float iDisintegration = Calc.limit(lastDisintegration * (1-Scene.interp) + disintegration * Scene.interp, 0, 1);

		// Texture unit 0 gets a plain white texture and unit 1 gets the fade texture whose alpha
		// drives the tests below.
		if (iDisintegration > 0) {
			GL2 gl = GFX.gl;
			Tex whiteT = GFX.tex("white16");
			Tex alphaT = GFX.tex("urdFade");
			
			whiteT.enable(0);
			gl.glActiveTexture(GL2.GL_TEXTURE1);
			alphaT.enable(0);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			
			if (!dusts.isEmpty()) {
				// Dust is drawn without the stencil test and with nearest sampling of the fade
				// texture. Bilinear filtering would blend alpha values between texels, so they
				// would no longer match the exact reference that Dust.render tests against.
				gl.glDisable(GL2.GL_STENCIL_TEST);
				// nearest sampling of the fade texture while drawing the dust
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);

				gl.glActiveTexture(GL2.GL_TEXTURE0);
				for (Dust d : dusts)
					d.render();
				gl.glActiveTexture(GL2.GL_TEXTURE1);

				// Linear filtering is restored only when the bilinear setting is on.
				if (Main.gfxSettings.bilinear) {
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
				}
				gl.glEnable(GL2.GL_STENCIL_TEST);
			}

			gl.glDisable(GL2.GL_FOG);
			gl.glDisable(GL2.GL_LIGHTING);
			BlendMode.REPLACE.set();
			// The negative offset pulls the mask pass slightly toward the viewer, so it is not
			// lost to depth fighting with the pony's own surface.
			gl.glPolygonOffset(-1, -1);
			gl.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
			// mark the areas that pass the alpha test in the stencil buffer, without drawing color or depth
			gl.glStencilMask(0xFF);
			gl.glStencilFunc(GL2.GL_ALWAYS, 4, 0xFF);
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
			// Worked example: at progress 0.25, only fragments with fade alpha of at least 0.75
			// write stencil value 4. As progress grows, more of the surface is marked.
			gl.glAlphaFunc(GL2.GL_GEQUAL, 1-iDisintegration);
			gl.glColorMask(false, false, false, false);
			gl.glDepthMask(false);
			renderModelsE(false);
			gl.glDepthMask(true);
			gl.glColorMask(true, true, true, true);
			gl.glPolygonOffset(0, 0);
			gl.glDisable(GL2.GL_POLYGON_OFFSET_FILL);

			// Alpha test, textures, lighting and fog are restored so that the normal model pass
			// and later objects draw with the usual state.
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GEQUAL, 1);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
			gl.glDisable(GL2.GL_TEXTURE_2D);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			GFX.texDisable();
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glEnable(GL2.GL_FOG);

			BlendMode.NORMAL.set();
		}
		
		super.renderModels();
	}

	@Override
	protected void stepShadow() {
		// The shadow centre is the sum of the two toe, two hand and crossBack bone positions times
		// scale/8. Its size shrinks linearly, to half at progress 0.5, and no shadow is added once
		// progress reaches 1.
		if (disintegration < 1)
			world.shadows().addShadow(this, new V3D(
					((scale/8f)*(armature.getBone("Toe.L").currentPosition[0]+armature.getBone("Toe.R").currentPosition[0]+armature.getBone("Hand.L").currentPosition[0]+armature.getBone("Hand.R").currentPosition[0]+crossBack.currentPosition[0])),
					((scale/8f)*(armature.getBone("Toe.L").currentPosition[1]+armature.getBone("Toe.R").currentPosition[1]+armature.getBone("Hand.L").currentPosition[1]+armature.getBone("Hand.R").currentPosition[1]+crossBack.currentPosition[1])),
					((scale/8f)*(armature.getBone("Toe.L").currentPosition[2]+armature.getBone("Toe.R").currentPosition[2]+armature.getBone("Hand.L").currentPosition[2]+armature.getBone("Hand.R").currentPosition[2]+crossBack.currentPosition[2]))),
				scale*1.225*(1-Math.max(0, disintegration)));
	}

}
