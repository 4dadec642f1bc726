/*
 * Balloonist is a stationary, non-hostile target: each step pins it back to startPos and spins a
 * glowing face around an axis that drifts toward random directions. Hits lower life; at zero,
 * die() starts a death timer that step() counts up to MAX_DEAD_TIMER, slowing the spin and dimming
 * the face while small explosions go off, then a final explosion, screen flash and destroy().
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.particles.Explosion;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.Model;

import main.Scene;

import mechanics.AttackTarget;

import util.Calc;
import util.V3D;
import util.V3F;

/** Stationary, non-hostile target with a spinning face. Explodes after a short death sequence. */
public class Balloonist extends SphereEntity implements AttackTarget.Target {

	static final float US_FACE_SCALE = 0.4F;
	
	/** Length of the death sequence, in steps. */
	static final short MAX_DEAD_TIMER = 30;
	
	HPRF ballModel = GFX.unitSphere1;
	Model faceModel;
	
	short deadTimer = 0;
	
	final float maxLife = 3;
	float life = maxLife;
	
	V3D startPos;

	/**
	 * A three-stage chain smooths the wobble: the axis eases toward its target, the target eases
	 * toward targetTarget, and alarm 0 picks a new targetTarget every 60 steps.
	 */
	V3F faceRotationAxis = V3F.unitRandom();
	V3F faceRotationAxisTarget = V3F.unitRandom();
	V3F faceRotationAxisTargetTarget = V3F.unitRandom();
	
	float faceRotation;
	static final float FACE_ROTATION_SPEED = 5.692633f;
	float faceRotationSpeed = FACE_ROTATION_SPEED;
	
	public Balloonist(V3D pos) {
		super(pos, 65536);
		this.startPos = pos.clone();
		faceModel = StaticModel.procureStaticModel("evilTreeFace.obj");
		tex = GFX.tex("minionWing");
		xScale = yScale = 16;
		radius = 16;
		// Radius ends at 12 (16 * 0.75).
		this.radius *= 0.75;
		
		alarm[0] = 60;
		mass = 0;
		
		V3D effectPos = pos.clone();
		final Explosion explosion = new Explosion(effectPos, -3, true);
		explosion.xScale *= 0.66f;
		explosion.yScale *= 0.66f;
		
		AttackTarget.add(this);
		
	}
	
	@Override
	public void alarmTriggered(int index) {
		if (index == 0) {
			faceRotationAxisTargetTarget = V3F.unitRandom();
			float parallelism = faceRotationAxisTargetTarget.dot(faceRotationAxis);
			// Flipping a target whose dot product with the current axis is negative keeps it on
			// the axis's side, so the axis never has to swing past perpendicular.
			if (parallelism < 0) faceRotationAxisTargetTarget.reverse();
			alarm[0] = 60;
		}
	}
	
	@Override
	public void step() {
		// Speed is zeroed before super.step() and pos is reset after it, so the target stays at
		// startPos whatever the base step does.
		speed.set(0, 0, 0);
		super.step();
		
		pos.set(startPos);
		
		faceRotation += faceRotationSpeed;
		
		// Keeps the angle within one full turn in radians.
		faceRotation %= 6.2831855f;
		
		faceRotationAxis.accelerateTowards(faceRotationAxisTarget, 1/60f).normalize();
		faceRotationAxisTarget.accelerateTowards(faceRotationAxisTargetTarget, 1/30f);
		
		if (isDead() && deadTimer < MAX_DEAD_TIMER) {
			
			// The spin factor is (1 - deadTimer/30)^3; at deadTimer 15 it is 0.125, and at 30 it
			// is 0.
			deadTimer++;
			
			// compute rotation speed
			faceRotationSpeed = FACE_ROTATION_SPEED * Calc.limit((float) Math.pow(1f - deadTimer / (float) (MAX_DEAD_TIMER), 3), 0, 1);
			
			if (deadTimer >= MAX_DEAD_TIMER) {
				
				// death
				new Explosion(pos.clone(), 2, false);
				Audio.play("explosion2", pos, 1, speed, 1);
				Overlay.me.white = 0.150f;
				
				destroy();
			}
			else if (Scene.fourstage == 0){
				// mini-explosions!
				new Explosion(pos.clone().add(V3D.unitRandom(), radius * 1.75), 0, false);
				// Picks one of earth4, earth5 or earth6.
				String sound = "earth" + (int)(4 + Math.random() * 3);
				Audio.play(sound, pos, 0.5, speed, 1);
			}
			
		}
	}
	
	private void die(boolean instant) {
		if (!isDead()) {
			life = 0;
			if (instant) {
				// A full timer keeps step() from running the death sequence again.
				this.deadTimer = MAX_DEAD_TIMER;
				destroy();
			}
			else {
				// A timer of 1 makes isDead() true and lets step() run the death sequence.
				this.deadTimer = 1;
				Audio.play("shieldFeederDie", pos, 1, speed, 0.95 + Math.random() * 0.1);
			}
		}
	}
	
	@Override
	public void destroy() {
		super.destroy();
		StaticModel.releaseStaticModel(faceModel);
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScaled(radius, radius, radius);
		
		gl.glColor3f(0.0808f, 0.030f, 0.0016f);
		ballModel.render();
		gl.glScalef(2.5f, 2.5f, 2.5f);
		
		gl.glDepthMask(false);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_FOG);
		gl.glDisable(GL2.GL_CULL_FACE);	
		
		BlendMode.ADD.set();
		
		tex.enable(0);
			// The face is drawn with the minionWing texture instead of its own materials; the flag
			// is restored after the loop.
			faceModel.useMaterials = false;
			
			// Same cubic falloff as the spin speed, so the face fades to black as it stops.
			float intensity = (float) Math.pow(1f - deadTimer / (float) (MAX_DEAD_TIMER),3);
			
			// Five passes, each lagging by another fifth of a step's rotation with alpha 1, 0.8,
			// ... 0.2, build an additive motion trail.
			int N = 5;
			for (int i = 0; i < N ; i++) {
				gl.glColor4f(intensity, intensity, intensity, 1 - i / (float) N);
				gl.glPushMatrix();
				// 57.29578 converts radians to degrees for glRotatef.
				gl.glRotatef((faceRotation + faceRotationSpeed * (Scene.interp -1 - i / (float) N)) * 57.29578f, faceRotationAxis.x(), faceRotationAxis.y(), faceRotationAxis.z());
				gl.glRotatef(90, -1, 0, 0);
				faceModel.render();
				gl.glPopMatrix();
			}
			
			faceModel.useMaterials = true;
		tex.disable();
		
		gl.glPopMatrix();
		
		// Restores the blend, lighting, fog, culling and depth-mask state changed above.
		BlendMode.NORMAL.set();
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_FOG);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glDepthMask(true);
		

	}
	public boolean isDead() {
		if (deadTimer > 0) return true;
		return false;
	}
	
	@Override
	public boolean isHostile() {
		return false;
	}

	@Override
	public int getHardness() {
		return 3;
	}

	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		if (!isDead()) {
			life -= damage;
			if (life <= 0) die(false);
			else Audio.play("shieldFeederDie", pos, 0.8, speed, 1.45 + Math.random() * 0.1);
		}
		// Reports a hit even when already dead.
		return AttackTarget.Hit.TRUE;
	}

	@Override
	public float getLife() {
		return life;
	}

	@Override
	public float getMaxLife() {
		return maxLife;
	}

	@Override
	public boolean isTargetable(V3D fromPosition) {
		return !isDead();
	}

	@Override
	public void despawn() {
		destroy();
	}
	
	@Override
	public boolean isHittable(V3D fromPosition) {
		return true;
	}
	
}
