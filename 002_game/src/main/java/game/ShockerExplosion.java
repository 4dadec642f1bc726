package game;

import audio.Audio;
import audio.Clip;

import com.jogamp.opengl.GL2;

import game.particles.Particle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;

import main.Scene;

import util.Calc;
import util.V3D;

/**
 * A one-off explosion that hurts and pushes the player while inside shockRadius, then fades out
 * and destroys itself after explosionTime steps.
 */
public class ShockerExplosion extends Entity implements Particle {

	final short explosionTime;
	final short explosionFadeTime;
	short explosionTimer = 0;
	final float shockRadius;
	Entity explosionRenderer = null;
	final float damage;//Note that damage and impulse are both conditional on the player being in range of the explosion.
	final int impulse;

	public ShockerExplosion(V3D pos, float shockRadius, int explosionTime, int explosionFadeTime, float volumeIntensifier, float damage, int impulse) {
		super(pos,512);

		this.shockRadius = shockRadius;
		// Both times are narrowed to short, so values above 32767 wrap around.
		this.explosionTime = (short)explosionTime;
		this.explosionFadeTime = (short)explosionFadeTime;
		this.damage = damage;
		this.impulse = impulse;

		//Do sound effect: aim the sound at a point between the explosion and the camera, kept within the explosion's radius.
		V3D tp = Camera.me.pos.clone().sub(pos).multiply(0.875);
		double tplen = tp.len();
		if (tplen > shockRadius)
			tp.multiply(shockRadius / tplen);
		tp.add(pos);
		tp.makeAverage(Camera.me.pos, volumeIntensifier);
		double approxVol = Audio.getAttenuation(tp);
		Clip c = Audio.getClip("shockerBomb");
		// A new sound starts only when the clip is idle or this one would be louder than a quarter
		// of the playing gain, so that stacked blasts do not pile up.
		if (!c.isPlaying() || approxVol > (c.getGain() / 4)) {//Let's not allow too many of these.
			Audio.play("shockerBomb", tp, 1, speed, .975 + 0.05 * Math.random());
		}
	}

	@Override
	public void step() {
		super.step();

		// The hit runs on every step while the player is in range during the first explosionTime -
		// explosionFadeTime steps, so damage adds up per step rather than once. For example, with
		// times 60 and 20, steps 0 to 39 can hit.
		if ((damage > 0 || impulse > 0) && !Player.me.isInvulnerable() && explosionTimer < explosionTime - explosionFadeTime && Player.me.pos.sqDistance(pos) < shockRadius * shockRadius) {
			new Smash(Player.me.pos.clone(), GFX.MAGENTA, 10f);
			Player.me.hit(damage, Player.me.pos.clone().sub(pos).normalize(), impulse);
		}

		// The timer counts up after the hit check, so step 0 can already deal damage.
		explosionTimer++;
		if (explosionTimer >= explosionTime) {
			destroy();
		}
	}

	@Override
	public void render() {
		// Example with explosionTime 60 and fade 20: at timer 50 this gives u = 10/20 = 0.5.
		// Before the fade window u is clamped to 1. A fade time of 0 divides by zero, which gives
		// Infinity or NaN before the clamp.
		float u = Calc.limit((float) (explosionTime - explosionTimer) / (float) explosionFadeTime, 0, 1);//This is exactly what we need to multiply to each alpha value.
		double rand;
		if (Math.random() > u)//The odds of rendering the explosion are directly proportional to its opaqueness.
			return;

		GL2 gl = GFX.gl;
		boolean cameraInside;

		//Render the circular lightning
		gl.glPushMatrix();
		V3D iPos = iPos();
		gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
		gl.glScalef(shockRadius, shockRadius, shockRadius);
		gl.glDisable(GL2.GL_LIGHTING);
		BlendMode.ADD.set();
		gl.glDisable(GL2.GL_CULL_FACE);

		// When the camera is inside the sphere, depth testing is switched off so the shell is not
		// hidden by nearby geometry. It is switched back on only under the same condition.
		cameraInside = Camera.me.iPos().sqDistance(iPos) < (shockRadius * shockRadius);
		if (cameraInside)
			gl.glDisable(GL2.GL_DEPTH_TEST);

		rand = Math.random();
		if (rand < 0.025)
			gl.glColor3d(0, 0.9 + 0.1 * Math.random(), 0.9 + 0.1 * Math.random());//Teal 2.5%
		else if (rand < .5)
			gl.glColor3d(1, 0.85 + 0.15 * Math.random(), 0.66);//Yellow 47.5%
		else
			gl.glColor3d(1, 1, 0.8 + 0.2 * Math.random());//White 50%

		int n = (int) (Scene.fourstage * 8 * Math.random());
		for (int i = 0; i < n; i++)
			GFX.drawLightningBolt(V3D.ZERO, V3D.fastRandom(), 1, 5, 0.125f);

		float a = 0.25f * u;
		// This reuses the same rand as the bolt colour, so each frame pairs teal with blue, yellow
		// with pink, or white with magenta.
		if (rand < 0.025)
			gl.glColor4d(0.1 * Math.random(), 0, 0.9 + 0.1 * Math.random(), a);//Blue 2.5%
		else if (rand < .5)
			gl.glColor4d(1, 0, 0.66 + 0.15 * Math.random(), a);//Pink 47.5%
		else
			gl.glColor4d(1, 0, 0.8 + 0.2 * Math.random(), a);//Magenta 50%

		GFX.unitSphere2.render();

		// These restore calls undo the state set above in reverse, leaving blending, culling,
		// lighting and depth as the rest of the frame expects.
		if (cameraInside)
			gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
		BlendMode.NORMAL.set();

		gl.glPopMatrix();
	}
}
