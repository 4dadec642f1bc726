/*
 * Keeps a wooden sword either carried by its parent pony's telekinesis or moving freely as a
 * sphere entity. When `telekinesis` is above OFF, `endStep` fills matrix A from one of the
 * parent's bones and matrix B from the sword bone. The next `step` multiplies them to set `pos`
 * and the x/y/z axes. When OFF, B is built from the sword's own axes. A `glow` level moves toward
 * a target chosen by the telekinesis state and drives the point light colour, the hum's gain and
 * pitch, and the glow quads. `endStep` rotates a three-deep matrix history that `render` blends
 * between frames.
 */
package game;

import audio.Audio;
import audio.Clip;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.FireParticle;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.MatrixStack;
import graphics.Tex;

import java.util.Arrays;

import main.Scene;

import util.Calc;
import util.V3D;

public class MelindaSword extends SphereEntity implements LightUser {

	/** telekinesis (and render) state */
	public static final byte TELEKINESIS_OFF = 0;
	/** telekinesis (and render) state */
	public static final byte TELEKINESIS_NO_GLOW = 1;
	/** telekinesis (and render) state */
	public static final byte TELEKINESIS_GLOW_LO = 2;
	/** telekinesis (and render) state */
	public static final byte TELEKINESIS_GLOW_HI = 3;
	
	/** parent pony */
	public final Pony parent;
	/** sword armature */
	public final Armature armature;
	/** current bone */
	public final Bone bone;
	/** glow texture */
	public final Tex glowTex;
	/** transform history for interpolation */
	protected float[] prevPrevTransformA = new float[16];
	/** transform history for interpolation */
	protected float[] prevPrevTransformB = new float[16];
	/** transform history for interpolation */
	protected float[] prevTransformA = new float[16];
	/** transform history for interpolation */
	protected float[] prevTransformB = new float[16];
	/** current transform */
	protected float[] transformA = new float[16];
	/** current transform */
	protected float[] transformB = new float[16];
	/** scratch matrix */
	protected float[] tmpMatrixA = new float[16];
	/** scratch matrix */
	protected float[] tmpMatrixB = new float[16];
	/** animation stage */
	protected byte sixtystage = 0;
	/** should render when parent renders? (0: off, 1: no glow, 2: low glow, 3: high glow) */
	public byte telekinesis = TELEKINESIS_NO_GLOW;
	/** animation frame */
	public float frame = 0;
	/** steps left until the teleport explosion */
	public byte teleported = 0;
	
	/** reference position */
	public final float[] refPosition = new float[] { 0, 0, 0 };
	/** glow intensity */
	protected float glow = 0;
	/** glow light */
	protected int myLight = -1;
	/** looping hum audio id */
	protected final String sound = "swordHum";
	/** position before the last telekinesis update */
	protected V3D previousTelekinesisPosition = new V3D();
	
	/** mirror? */
	public boolean mirror = false;
	/** use this if impossible time jump occurs and position needs to be unsmoothed */
	public boolean forceUninterp = false;
	/** cooldown of the ground scrape sound */
	protected double knifeTimer = 0;
	/** self rot control */
	public float selfRotate = 0;
	
	public MelindaSword(Pony parent) {
		this(parent, "melindaSwordExt.bvh");
	}
	/**
	 * The hum starts looping at gain 0 and `step` raises it. The light starts black, so nothing is
	 * lit until `glow` rises above zero.
	 */
	public MelindaSword(Pony parent, String armatureName) {
		super(parent.pos.clone(), 255);
		Audio.loop(sound, pos, 0, speed, 1);
		tex = GFX.tex("swordWood");
		// Places the texture origin a quarter of the way along its width, e.g. 32 on a 128-wide
		// texture.
		tex.origin.x(32 * tex.width / 128);
		glowTex = GFX.tex("swordGlow");
		glowTex.origin.x(32 * glowTex.width / 128);
		this.armature = Armature.get(armatureName);
		bone = armature.getBone("Bone");
		this.parent = parent;
		gravity = V3D.ZERO;
		this.radius = 2;
		// If GFX later takes this slot back, `unassignLight` resets `myLight` to -1 so `destroy`
		// does not free it.
		myLight = GFX.requestLight(this, 0.85f, 1);
		GFX.setLightColor(myLight, this, new float[]{0,0,0});
		GFX.setLightAttenuation(myLight, this, 0.3f, 0.0005f, 0.00005f);
	}
	
	@Override
	public void step() {
		// Snapshot of the x axis before this step; its distance to the new x measures how much the
		// blade turned, for scraping and for the hum.
		V3D prevX = x.clone();
		if (telekinesis > 0) {
			armature.computeFrame((int)frame, 1, mirror);
			if (telekinesis >= TELEKINESIS_GLOW_LO) {
				// Target glow is 1 for GLOW_HI and 0.33 for GLOW_LO. It rises by 1/3 or 1/120 per
				// step, so GLOW_HI reaches 1 in 3 steps and GLOW_LO reaches 0.33 in about 40.
				float threshold = (telekinesis == TELEKINESIS_GLOW_HI ? 1f : 0.33f);
				if (glow < threshold) {
					glow += 1.0 / (telekinesis == TELEKINESIS_GLOW_HI ? 3 : 120);
					if (glow >= threshold) {
						glow = threshold;
					}
					GFX.setLightColor(myLight, this, new float[]{0.8f*glow,0.4f*glow,0.2f*glow});
				}
				// Above the target, glow falls 0.125 per step, so dropping from HI to LO takes 6
				// steps: 1 → 0.375 after 5 steps, then 0.25 is clamped to 0.33.
				if (glow > threshold) {
					glow -= 0.125f;
					if (glow <= threshold) {
						glow = threshold;
					}
					GFX.setLightColor(myLight, this, new float[]{0.8f*glow,0.4f*glow,0.2f*glow});
				}
			}
		}
		// Below GLOW_LO, glow fades to 0 at 1/120 per step when OFF and 1/30 when NO_GLOW, so 0.33
		// takes 40 or 10 steps.
		if (glow > 0 && telekinesis < TELEKINESIS_GLOW_LO) {
			glow -= 1.0 / (telekinesis == TELEKINESIS_OFF ? 120 : 30);
			if (glow <= 0) {
				glow = 0;
			}
			GFX.setLightColor(myLight, this, new float[]{0.8f*glow,0.4f*glow,0.2f*glow});
		}
		if (knifeTimer > 0) {
			knifeTimer--;
		}
		if (telekinesis > TELEKINESIS_OFF) {
			selfRotate = 0;
			// Translation sits in elements 12–14 of the product; it is scaled by the parent's
			// scale and offset by the parent's position.
			float[] t = MatrixStack.multMatrixFlat4x4(transformB, transformA);
			previousTelekinesisPosition.set(pos);
			pos.set(new V3D(t[12], t[13], t[14]).multiply(parent.scale).add(parent.pos));
			// The explosion fires only on the step the countdown goes from 1 to 0.
			if (teleported > 0) {
				teleported--;
				if (teleported == 0) {
					Explosion e = new Explosion(pos.clone(), -1, true);
					e.color = GFX.ORANGE;
				}
			}
			// The axes are taken from the matrix columns in the order (y, x, z), the same layout
			// `endStep` writes into B when telekinesis is OFF.
			x.set(t[4], t[5], t[6]);
			y.set(t[0], t[1], t[2]);
			z.set(t[8], t[9], t[10]);
			double g = World.me.getGround(pos.x(), pos.y(), pos.z() + 128, this.getSectionMask());
			// Scrapes only in glowing states. The test adds to the hilt height the x axis's
			// vertical part times 48 times how far x turned this step, and compares that with the
			// ground sampled from 128 units above.
			if (telekinesis != TELEKINESIS_NO_GLOW && pos.p[2] + x.p[2] * 48 * x.distance(prevX) < g) {
				// The timer is decremented once per step above, so the scrape sound repeats at
				// most every 4 steps.
				if (knifeTimer <= 0) {
					Audio.play("knife1", pos, 0.5, speed, 1);
					knifeTimer = 4;
				}
				// Particle count is max(1, timer²/2), with the limit compared as a double. Right
				// after the sound (timer 4) that gives 8, then 5, 2, 1 as the timer falls to 3, 2,
				// 1.
				for (int i = 0; i < Math.max(1, knifeTimer * knifeTimer / 2 * 1); i++) {
					FireParticle f = new FireParticle(new V3D(pos.x(), pos.y(), g + 8), 1);
					// Each particle takes a quarter of its own speed plus the parent's, and gets a
					// random horizontal jitter of up to ±2 per axis.
					f.speed.add(parent.speed).multiply(0.25).add((0.5 - Math.random()) * 4, (0.5 - Math.random()) * 4, 0);
				}
			}
		} else if (selfRotate != 0) {
			// Free spin: x is pushed toward y by `selfRotate`, renormalized, and y is rebuilt from
			// z × x. The spin decays by 1/8 per step only while `gnd` is positive, and is zeroed
			// once below 1/8.
			x.add(y, selfRotate);
			x.normalize();
			y.setCross(z, x);
			if (gnd > 0) {
				selfRotate -= (double)Math.signum(selfRotate) * 1. / 8.;
				if (Math.abs(selfRotate) < 1./8.) {
					selfRotate = 0;
				}
			}
		}
		V3D shadowPos = x.clone().multiply(8);
		World.me.shadows().addShadow(this, shadowPos.clone(), 12);
		shadowPos.add(pos);
		super.step();
		// Combines squared displacement since `lastPos`, divided by 640, with the axis turn.
		// Example: moving 16 units without turning gives 256/640 = 0.4.
		double sp = c0.set(pos).sub(lastPos).sqLen() / 640 + x.distance(prevX);
		Clip c = Audio.getClip(sound);
		double gain = glow * Calc.limit(sp / 2.25, 0, 0.75);
		// Gain target is glow × clamp(sp/2.25, 0, 0.75), and each step moves 40% toward it. With
		// glow 1 and sp 0.4 the target is about 0.18.
		c.setPosition(pos, (c.getGain() * 1.5 + gain) / 2.5);
		// Pitch target is glow × (0.75 + clamp(sp²/8, 0, 0.75)), never below 0.1, and each step
		// moves halfway toward it.
		double freq = Math.max(0.1, glow * (0.75 + Calc.limit(sp * sp / 8, 0, 0.75)));
		c.setSpeed(speed, (c.getFrequency() * 1 + freq) / 2);
		if (gnd > 0) {
			gnd -= 0.25;
		}
		// Both pulse periods in `render` (30 and 20) divide 60, so the pulses loop without a jump
		// when this counter wraps.
		sixtystage = (byte) ((sixtystage + 1) % 60);
	}
	
	@Override
	public void endStep() {
		super.endStep();
		// The oldest arrays are reused as the new current ones, so no matrices are allocated.
		// Every element of the reused A and B is overwritten below.
		float[] tmp = prevPrevTransformA;
		prevPrevTransformA = this.prevTransformA;
		prevTransformA = transformA;
		transformA = tmp;
		tmp = prevPrevTransformB;
		prevPrevTransformB = prevTransformB;
		prevTransformB = transformB;
		transformB = tmp;
		// A comes from `crossBack` when NO_GLOW, while the parent is turning, or in parent state
		// 25, and from `master` otherwise.
		if (telekinesis > TELEKINESIS_OFF) {
			if (telekinesis == TELEKINESIS_NO_GLOW) {
				parent.crossBack.computeTransform(refPosition, transformA);
			} else if (parent.isTurning(true) || parent.state == 25) {
				parent.crossBack.computeTransform(refPosition, transformA);
			} else {
				parent.master.computeTransform(refPosition, transformA);
			}
			bone.computeTransform(refPosition, transformB);
		} else {
			// Free mode: A is identity and B is a pure rotation with columns y, x, z. Zeroing the
			// previous translation keeps the blended B in `render` free of any bone offset left
			// from telekinesis.
			Arrays.fill(transformA, 0);
			transformA[0] = 1;
			transformA[5] = 1;
			transformA[10] = 1;
			transformA[15] = 1;
			transformB[0] = (float)y.p[0];
			transformB[1] = (float)y.p[1];
			transformB[2] = (float)y.p[2];
			transformB[3] = 0;
			transformB[4] = (float)x.p[0];
			transformB[5] = (float)x.p[1];
			transformB[6] = (float)x.p[2];
			transformB[7] = 0;
			transformB[8] = (float)z.p[0];
			transformB[9] = (float)z.p[1];
			transformB[10] = (float)z.p[2];
			transformB[11] = 0;
			transformB[12] = 0;
			transformB[13] = 0;
			transformB[14] = 0;
			transformB[15] = 1;
			prevTransformB[12] = 0;
			prevTransformB[13] = 0;
			prevTransformB[14] = 0;
		}
		// One-shot flag: copying the current matrices and position into the history makes every
		// later blend equal to the current pose.
		if (forceUninterp) {
			System.arraycopy(transformA, 0, prevTransformA, 0, 16);
			System.arraycopy(transformA, 0, prevPrevTransformA, 0, 16);
			System.arraycopy(transformB, 0, prevTransformB, 0, 16);
			System.arraycopy(transformB, 0, prevPrevTransformB, 0, 16);
			lastPos.set(pos);
			forceUninterp = false;
		}
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		boolean showGlow = glow > 0;
		
		// Glow size pulses from 0.015 to 0.025 (times 128/width) over 30 steps. `glowY` swings
		// between 0 and 0.7 over 20 steps.
		float woodScale = 1.92f / tex.width;
		float glowScale = (0.02f + 0.005f * (float)Math.sin(2 * Math.PI * sixtystage / 30)) * 128f / glowTex.width;
		float glowY = 0.35f + 0.35f * (float)Math.sin(2 * Math.PI * sixtystage / 20);
		gl.glPushMatrix();
		// Carried: the parent's model transform, then A. Free: the interpolated position, scaled
		// like the parent.
		if (telekinesis > 0) {
			parent.loadModelTransform();
		} else {
			V3D ipos = iPos();
			gl.glTranslated(ipos.x(), ipos.y(), ipos.z());
			gl.glScalef(parent.scale, parent.scale, parent.scale);
		}
		gl.glPushMatrix();
		if (telekinesis > 0) {
			gl.glMultMatrixf(transformA, 0);
		}
		// Only B is blended linearly by `Scene.interp`; A is applied without blending.
		if (Scene.interp < 1) {
			float weight = Scene.interp;
			for (int j = 0; j < 16; j++) {
				tmpMatrixB[j] = prevTransformB[j] * (1-weight) + transformB[j] * weight;
			}
			gl.glMultMatrixf(tmpMatrixB, 0);
		} else {
			gl.glMultMatrixf(transformB, 0);
		}
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_ALPHA_TEST);
		if (showGlow) {
			// Depth writes stay off while glow is drawn, and are turned back on before the last
			// glow quad.
			gl.glDepthMask(false);
		}
		BlendMode.NORMAL.set();
		// Lighting is disabled, so the wood is tinted with the ambient colour instead.
		gl.glColor3fv(GFX.ambientColor, 0); 
		GFX.drawTexture(tex, 0, 0,0,0, 4, -woodScale, woodScale, (float)Math.PI / 2);
		gl.glColor3f(1,1,1);
		if (showGlow && telekinesis == TELEKINESIS_OFF) {
			// stationary sword glow
			BlendMode.ADD.set();
			gl.glColor4f(1, 0.375f + glowY * 3, glowY / 1.67f, glow * 3);
			GFX.drawTexture(glowTex, 0, 0,0,0, 4, -glowScale, glowScale, (float)Math.PI / 2);
			// A second quad turned 90° about y makes a crossed pair, so the glow shows from any
			// side.
			gl.glRotatef(90, 0,1,0);
			gl.glDepthMask(true);
			GFX.drawTexture(glowTex, 0, 0,0,0, 4, -glowScale, glowScale, (float)Math.PI / 2);
		}
		gl.glDisable(GL2.GL_ALPHA_TEST);
		gl.glPopMatrix();
		if (showGlow && telekinesis > 0) {
			// sword glow streaks (from previous bone transforms)
			int steps = 9;
			for (int i = 1; i <= steps; i++) {
				gl.glPushMatrix();
				// Quadratic fit through prevPrev at w=0, prev at w=0.5 and current at w=1, applied
				// per matrix element. With interp 1, i=9 gives w=1, exactly the current pose. With
				// interp 0 the weights run from -0.39 to 0.5, reaching slightly before the oldest
				// sample.
				float weight = i / (float)steps + 0.5f * (-1f + Scene.interp);
				// Older samples (small i) get lower alpha, so the trail fades behind the blade.
				float a = i / (float)steps;
				for (int j = 0; j < 16; j++) {
					tmpMatrixA[j] = prevPrevTransformA[j] * (weight-0.5f)*(weight-1f)/0.5f +
									   prevTransformA[j] * weight*(weight-1f)      /-0.25f +
									 		   transformA[j] * weight*(weight-0.5f)/ 0.5f;
					tmpMatrixB[j] = prevPrevTransformB[j] * (weight-0.5f)*(weight-1f)/0.5f +
									   prevTransformB[j] * weight*(weight-1f)      /-0.25f +
									 		   transformB[j] * weight*(weight-0.5f)/ 0.5f;
				}
				gl.glMultMatrixf(tmpMatrixA, 0);
				gl.glMultMatrixf(tmpMatrixB, 0);
				BlendMode.ADD.set();
				gl.glColor4f(1, 0.125f + glowY, glowY / 4, glow * a);
				GFX.drawTexture(glowTex, 0, 0,0,0, 4, -glowScale, glowScale, (float)Math.PI / 2);
				gl.glRotatef(90, 0,1,0);
				if (i == steps) {
					gl.glDepthMask(true);
				}
				GFX.drawTexture(glowTex, 0, 0,0,0, 4, -glowScale, glowScale, (float)Math.PI / 2);
				gl.glPopMatrix();
			}
		}
		BlendMode.NORMAL.set();
		gl.glColor3f(1,1,1);
		gl.glEnable(GL2.GL_CULL_FACE);	
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glPopMatrix();
	}
	
	@Override
	public void unassignLight(int index) {
		if (index == myLight) {
			myLight = -1;
		}
	}
	
	@Override
	public void destroy() {
		if (myLight != -1) {
			GFX.freeLight(myLight, this);
		}
		Audio.stop(sound);
		super.destroy();
	}

	@Override
	public void getLightVector(float[] lightVector, int lightIndex) {
		// The light follows the interpolated position rather than the stepped one.
		iPos().toFloat(lightVector, 0);
	}
}
