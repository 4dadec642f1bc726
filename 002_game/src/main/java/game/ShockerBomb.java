/*
 * Implements a thrown spiked bomb that flies without gravity, spins about its launch direction and
 * detonates when its 90-step countdown runs out, or earlier on any collision, hit or despawn.
 * Detonation starts explosionTimer at 1; while it is below 45 the player is damaged every step
 * inside shockRadius, and at 75 the bomb destroys itself. An inner entity draws the shock sphere,
 * whose radius grows with countdown progress, while a shared zap loop gets louder as detonation
 * nears.
 */
package game;

import audio.Audio;
import audio.Clip;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.particles.Particle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.AttackTarget;

import util.Calc;
import util.V3D;
import util.V3F;

public class ShockerBomb extends SphereEntity implements AttackTarget.Target, SharedLoopManager.LoopUpdater, Particle {

	static final short COUNTDOWN_TIME = 90;
	static final short EXPLOSION_TIME = 75;
	
	static final String ZAP = "catZap";
	static final String[] SHARED_LOOPS = {ZAP};
	
	Model model;
	V3F spinAxis;
	short explosionTimer = 0;
	/**
	 * Radius of both the damage zone and the drawn shock sphere.
	 */
	final float shockRadius;
	Entity explosionRenderer = null;
	
	public ShockerBomb(V3D pos, V3D speed, float shockRadius) {
		super(pos, 1610579966);
		this.speed.set(speed);
		this.shockRadius = shockRadius;
		this.gravity = V3D.ZERO;
		// Spin axis is the launch direction; player knockback is also taken orthogonal to it.
		spinAxis = speed.asV3F().normalize();
		radius = 16;
		scale = 16;
		model = StaticModel.procureStaticModel("spikeMine.obj");
		AttackTarget.add(this);
		alarm[0] = COUNTDOWN_TIME;
		mass = 0;
		
		explosionRenderer = new Entity(pos.clone(), 512) {
			@Override
			public void render() {
				// s is the countdown fraction elapsed, 0 at launch and 1 once alarm 0 reaches
				// zero; explode zeroes the alarm, so an early blast is drawn at full size too. u
				// is 1 until explosionTimer passes 45, then falls to 0 at 75 (0.5 at 60).
				float s = 1 - ShockerBomb.this.alarm[0] / (float) COUNTDOWN_TIME;
				float u = Calc.limit((EXPLOSION_TIME - ShockerBomb.this.explosionTimer) / 30.0f, 0.0f, 1.0f);
				
				// Drawn only with probability u, so the sphere flickers out as the blast ends.
				if (Math.random() <= u) {
					GL2 gl = GFX.gl;
					gl.glPushMatrix();
					V3D iPos = ShockerBomb.this.iPos();
					gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
					
					float r = ShockerBomb.this.shockRadius * s;
					gl.glScalef(r, r, r);
					
					gl.glDisable(GL2.GL_LIGHTING);
					BlendMode.ADD.set();
					gl.glDisable(GL2.GL_CULL_FACE);
					// With the camera inside the sphere, depth testing is switched off so the
					// sphere stays visible.
					boolean cameraInside = Camera.me.iPos().sqDistance(iPos) < r * r;
					if (cameraInside)
						gl.glDisable(GL2.GL_DEPTH_TEST);
					
					double rand = Math.random();
					if (s >= 1.0f) {
						if (rand < 0.025d)
							gl.glColor3d(0, 0.9 + 0.1 * Math.random(), 0.9 + 0.1 * Math.random());
						else if (rand < 0.5d)
							gl.glColor3d(1, 0.85 + 0.15 * Math.random(), 0.66);
						else
							gl.glColor3d(1, 1, 0.8 + 0.2 * Math.random());
						
						int n = (int) (Scene.fourstage * s * 8 * Math.random());
						for (int i = 0; i < n; i++)
							GFX.drawLightningBolt(V3D.ZERO, V3D.fastRandom(), 1.0, 5, 0.125f);
					}
					
					// Sphere alpha is 0.25*u at full size; while the countdown runs it is further
					// scaled by 0.25*s, so it stays faint before detonation.
					float a = 0.25f * u  *  (s >= 1.0f ? 1.0f : 0.25f * s);
					if (rand < 0.025d)
						gl.glColor4d(0.1 * Math.random(), 0, 0.9 + 0.1 * Math.random(), a);
					else if (rand < 0.5d)
						gl.glColor4d(1, 0, 0.66 + 0.15 * Math.random(), a);
					else
						gl.glColor4d(1, 0, 0.8 + 0.2 * Math.random(), a);
					GFX.unitSphere2.render();
					
					if (cameraInside)
						gl.glEnable(GL2.GL_DEPTH_TEST);
					gl.glEnable(GL2.GL_CULL_FACE);
					gl.glEnable(GL2.GL_LIGHTING);
					BlendMode.NORMAL.set();
					gl.glPopMatrix();
				}
			}
		};
		explosionRenderer.setMixinParent(this);
		SharedLoopManager.me.addInstance(this);
	}

	@Override
	public void alarmTriggered(int index) {
		if (index == 0)
			explode();
	}
	
	@Override
	public void step() {
		speed.accelerate(-0.5);
		super.step();
		AttackTarget.collisions(this);
		// Spin speeds up from 5 to 57.6 degrees per step once exploded.
		angle += (float) Math.PI / 180 * (isExploded() ? 57.6f : 5.0f);
		
		if (explosionTimer > 0) {
			// Damage window covers explosionTimer 1 to 44, hitting every step while the player is
			// in range and not invulnerable.
			if (!Player.me.isInvulnerable() && explosionTimer < 45 && Player.me.pos.sqDistance(pos) < shockRadius * shockRadius) {
				new Smash(Player.me.pos.clone(), GFX.MAGENTA, 5.0f);
				Player.me.hit(5, new V3D().setFromToOrthogonal(pos, Player.me.pos, spinAxis.asV3D()).normalize(), 16);
			}
			explosionTimer++;
			if (explosionTimer >= EXPLOSION_TIME)
				destroy();
		}
	}

	@Override
	public boolean canCollideWith(SphereEntity other) {
		return true;
	}

	@Override
	public boolean sphereEntityCollide(SphereEntity other) {
		explode();
		return false;
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
			V3D iPos = iPos();
			gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
			gl.glRotatef(angle * 180 / (float) Math.PI, spinAxis.x(), spinAxis.y(), spinAxis.z());
			
			// The mine shrinks to nothing over the last 30 blast steps, while d blends its colour
			// and emission towards the blast tint.
			float u = Calc.limit((EXPLOSION_TIME - explosionTimer) / 30.0f, 0.0f, 1.0f);
			float s = scale * u;
			gl.glScalef(s, s, s);
			float d = explosionTimer / (float) EXPLOSION_TIME;
			// Pulse on a 60-step cycle, offset by the entity id so that bombs do not pulse
			// together.
			float c = 0.1f * (3.0f + 0.5f * Calc.fastSin(2 * Calc.PI * (Scene.sixtystage +
					(int) (getID() % 60)) / 60));
			gl.glColor3f(d + (1.0f - d) * c, (1.0f - d) * c * 0.55f, (1.0f - d) * c * 0.6f);
			gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, new float[] {d / 2, 0.0f, d, 1}, 0);
			
			// Materials are switched off so glColor tints the model, then restored for other users
			// of the shared model.
			model.useMaterials = false;
			model.render();
			model.useMaterials = true;
			// Emission reset so later draws are not lit by it.
			gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.BLACK, 0);
			
		gl.glPopMatrix();
	}
	
	@Override
	public void destroy() {
		super.destroy();
		
		// Nulled after release so a second destroy does not release the model again.
		if (model != null) {
			StaticModel.releaseStaticModel(model);
			model = null;
		}
	}
	
	public void explode() {
		if (!isExploded()) {
			// Zeroing the alarm stops the countdown from calling explode again and puts the shock
			// sphere at full size.
			alarm[0] = 0;
			Player.me.unsetTarget(this);
			explosionTimer = 1;
			
			// The sound is placed 7/8 of the way towards the camera but no farther than
			// shockRadius from the bomb; with the camera 400 away and shockRadius 200, 350 is
			// clamped to 200.
			V3D tp = Camera.me.pos.clone().sub(pos).multiply(0.875);
			double tplen = tp.len();
			if (tplen > shockRadius)
				tp.multiply(shockRadius / tplen);
			tp.add(pos);
					
			double approxVol = Audio.getAttenuation(tp);
			Clip c = Audio.getClip("shockerBomb");
			// A new blast sound is played only if none is playing or if this one would be louder
			// than a quarter of the playing clip's gain.
			if (!c.isPlaying() || approxVol > c.getGain() / 4.0)
				Audio.play("shockerBomb", tp, 1.0, speed, 0.975 + 0.05 * Math.random());
		}
	}
	
	public boolean isExploded() {
		if (explosionTimer > 0)
			return true;
		return false;
	}

	@Override
	public float getLife() {
		return 0;
	}

	@Override
	public float getMaxLife() {
		return 0;
	}

	@Override
	public void despawn() {
		explode();
	}

	@Override
	public boolean isTargetable(V3D fromPosition) {
		return !isExploded();
	}

	@Override
	public int getHardness() {
		return 1;
	}

	@Override
	public boolean isHostile() {
		return false;
	}

	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		explode();
		return AttackTarget.Hit.TRUE;
	}

	@Override
	public String[] getSharedLoops() {
		return SHARED_LOOPS;
	}

	@Override
	public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst) {
		// Stops feeding the zap loop after detonation or for any other clip; volume rises with
		// countdown progress v, weighted by attenuation at the bomb.
		if (isExploded() || s.clipName != ZAP)
			return false;
		
		float v = (1.0f - alarm[0] / (float) COUNTDOWN_TIME);
		double att = Audio.getAttenuation(pos, v);
		s.blend(v * att * 0.5, Audio.getPan(pos), 0.5 + v * att * 0.5);
		
		return true;
	}

	@Override
	public boolean isHittable(V3D fromPosition) {
		return isTargetable(fromPosition);
	}
}
