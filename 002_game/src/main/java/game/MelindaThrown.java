/*
 * Keeps a Melinda pony lying in the world after a throw until `Player.me` remounts her. With a
 * throw speed she launches facing the horizontal throw direction in state 11. Alarms register her
 * as a collision listener after 8 steps and as an attack target after 30. Without a throw speed
 * both registrations run at once. Each step turns her head and gaze toward the player and smooths
 * the neck motion. A hit from the player, or the player's touch in state 12, replaces her with a
 * `MelindaRiding`.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Particle;

import graphics.GFX;
import graphics.Tex;

import mechanics.AttackTarget;
import mechanics.PonyData;
import mechanics.Transformable;
import mechanics.TransformationListener;

import util.Calc;
import util.V3D;

public class MelindaThrown extends Pony implements AttackTarget.Target, Particle, Transformable<MelindaThrown, MelindaRiding> {
	
	/**
	 * Record which registrations have been made, so `destroy` removes the collision listener only
	 * if it was added.
	 */
	boolean isCollisionListener = false, isTarget = false;

	V3D targetLookAt;
	
	public V3D headRot = new V3D();
	V3D smoothHeadRot = new V3D(), headRotFSp = new V3D();
	
	V3D lookAt = new V3D();
	private TransformationListener<? super MelindaThrown, ? super MelindaRiding> transformationListener = null;
	
	final boolean addGunOnRemount;
	final String remountHint;
	
	public MelindaThrown(V3D pos, V3D throwSpeed, boolean addGunOnRemount, String remountHint) {
		super(pos, PonyData.MELINDA, false, true);
		if (throwSpeed != null) {
			this.speed.set(throwSpeed);
			alarm[0] = 8;
			alarm[1] = 30;
			gnd = 0;
			x.set(throwSpeed).z(0).normalize();
			z.set(V3D.Z);
			y.setCross(z, x);
			vX.set(x);
			vY.set(y);
			vZ.set(z);
			unsmoothVisual();
			setState(11);
		} else {
			alarmTriggered(0);
			alarmTriggered(1);
		}
		lookAt.set(pos);
		this.targetLookAt = lookAt.clone();
		this.addGunOnRemount = addGunOnRemount;
		this.remountHint = remountHint;
		// Marks her as the overlay's friend; `destroy` clears the marker only if it still points
		// here.
		Overlay.friend = this;
	}
	
	@Override
	public void alarmTriggered(int n) {
		if (n == 0) { 
			World.me.addCollisionListener(this);
			isCollisionListener = true;
		} else if (n == 1) {
			AttackTarget.add(this);
			isTarget = true;
		} else if (n == 2) {
			destroy();
		}
	}
	
	@Override
	protected void waterDamage(boolean deep) {}
	
	@Override
	public void destroy() {
		super.destroy();
		if (Overlay.friend == this) {
			Overlay.friend = null;
		}
		if (isCollisionListener) {
			World.me.removeCollisionListener(this);
		}
	}
	
	@Override
	public double getTargetSize() {
		// Size shrinks as `gnd` grows: 4 × radius at gnd 0, down to 1 × radius at gnd 1.
		return radius * (4 - 3 * gnd);
	}
	
	@Override
	public void step() {
		// State 0 moves to 15 and plays frames START_FRAME_EXT+61 to +75, then holds the last
		// frame.
		if (state == 0) {
			setState(15);
			frame = Pony.START_FRAME_EXT + 61;
		}
		if (state == 15) {
			if (frame < Pony.START_FRAME_EXT + 75) {
				frame++;
			}
			V3D trgt = Player.me.pos;
			double cDir = Calc.dir(0, 0, vX.x(), vX.y());
			double tDir = Calc.dir(pos.x(), pos.y(), trgt.x(), trgt.y());
			double cDist = Calc.dist(pos.x(), pos.y(), trgt.x(), trgt.y());
			// The bearing to the player relative to the body's forward axis is wrapped to [-π, π].
			// The head takes a third of it and half the elevation, e.g. a player 90° to the side
			// turns the head 30°.
			double hDir = Calc.cyclic(tDir - cDir, -(float) Math.PI, (float) Math.PI);
			double vDir = Calc.cyclic(Calc.dir(0, pos.z(), cDist, trgt.z()), -(float) Math.PI, (float) Math.PI);
			headRot.set(0, vDir / 2, hDir / 3);
			setLookAt(trgt, false);
		} else {
			headRot.set(0,0,0);
			setLookAt(Player.me.pos, false);
		}
		// Checks attack collisions only after the alarm has registered her as a target.
		if (isTarget) {
			AttackTarget.collisions(this);
		}
		super.step();
		for (int i = 0; i < 3; i++) {
			// move currently smoothed value towards actual target head rot value
			// and move neck bone towards smoothed value
			double diff = headRot.p[i] - smoothHeadRot.p[i];
			// A threshold of one degree. Rate r ramps 0.1 per step up to 1 and resets to ±0.1 when
			// the direction flips. The smoothed value becomes (s + h·r)/(1+r): at r=0.1 it covers
			// 1/11 of the gap, at r=1 half.
			if (diff > 0.01745329238474369) {
				if (headRotFSp.p[i] < 0) { 
					headRotFSp.p[i] = 0.1;
				} else if (headRotFSp.p[i] < 1) {
					headRotFSp.p[i] += 0.1;
				} else {
					headRotFSp.p[i] = 1;
				}
				smoothHeadRot.p[i] = (smoothHeadRot.p[i] + headRot.p[i] * headRotFSp.p[i]) / (1 + headRotFSp.p[i]);
			} else if (diff < -0.01745329238474369) {
				if (headRotFSp.p[i] > 0) {
					headRotFSp.p[i] = -0.1;
				} else if (headRotFSp.p[i] > -1) {
					headRotFSp.p[i] -= 0.1;
				} else {
					headRotFSp.p[i] = -1;
				}
				smoothHeadRot.p[i] = (smoothHeadRot.p[i] + headRot.p[i] * -headRotFSp.p[i]) / (1 + -headRotFSp.p[i]);
			} else if (headRotFSp.p[i] != 0) {
				smoothHeadRot.p[i] = headRot.p[i];
				headRotFSp.p[i] = Calc.signedAdd(headRotFSp.p[i], -0.1);
			}
		}
		rotateHead((float)smoothHeadRot.x(), (float)smoothHeadRot.y(), -(float)smoothHeadRot.z(), false);
		// The gaze point is averaged toward its target with weight 0.33 each step, unless
		// `setLookAt` snapped it.
		lookAt.makeAverage(targetLookAt, 0.33);
		lookAt(lookAt);
	}
	
	public void setLookAt(V3D target, boolean hard) {
		targetLookAt.set(target);
		// When `hard` is true, the gaze jumps straight to the target; otherwise `step` eases it.
		if (hard) {
			this.lookAt.set(target);
		}
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glPushMatrix();
		GFX.transformTowardsCamera(iPos());
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_ALPHA_TEST);
		// The depth test is set to always pass, so the yellow marker shows through geometry. The
		// depth function is reset to LEQUAL before the pony is drawn.
		gl.glDepthFunc(GL2.GL_ALWAYS);
		gl.glColor3f(1, 1, 0);
		gl.glTranslatef(0,0,18);
		Tex targetTex = GFX.tex("friendTarget");
		float mr = (float)radius * 3 / targetTex.width;
		// scale up when far away
		double distance = Camera.me.pos.distance(pos);
		// The marker grows past 1000 units of camera distance, e.g. 2.5 times larger at 2500.
		mr *= Math.max(1, distance / 1000);
		GFX.drawTexture(targetTex, 0, 0,0,0, 8, mr, mr, 0);
		gl.glPopMatrix();
		gl.glDisable(GL2.GL_ALPHA_TEST);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glDepthFunc(GL2.GL_LEQUAL);
		gl.glEnable(GL2.GL_LIGHTING);
		super.render();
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
	public void despawn() {}
	@Override
	public boolean isTargetable(V3D fromPosition) {
		return true;
	}
	@Override
	public int getHardness() {
		return 0;
	}
	@Override
	public boolean isHostile() {
		return false;
	}
	@Override
	public boolean sphereEntityCollide(SphereEntity other) {
		// Touching the player in state 12 remounts her, and she takes no part in that collision.
		if (getState() == 12 && other == Player.me) {
			mount();
			return false;
		}
		return super.sphereEntityCollide(other);
	}
	@Override
	public AttackTarget.Hit hit(Entity cause, float dmg, V3D epos, double armorPiercing) {
		// Hits from anything but the player are shielded; the player's hit remounts and reports no
		// damage.
		if (cause != Player.me) {
			return AttackTarget.Hit.SHIELDED;
		}
		mount();
		return AttackTarget.Hit.FALSE;
	}
	
	public void mount() {
		MelindaRiding m = new MelindaRiding(Player.me, addGunOnRemount, remountHint);
		// The listener is told about the replacement before `destroy` runs.
		if (transformationListener != null) {
			transformationListener.objectTransformed(this, m);
		}
		destroy();
	}
	@Override
	public boolean isHittable(V3D fromPosition) {
		return isTargetable(fromPosition);
	}
	@Override
	public void setTransformationListener(
			TransformationListener<? super MelindaThrown, ? super MelindaRiding> listener) {
		transformationListener = listener;
	}
	@Override
	public TransformationListener<? super MelindaThrown, ? super MelindaRiding> getTransformationListener() {
		return transformationListener;
	}
}
