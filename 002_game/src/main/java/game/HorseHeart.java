/*
 * A stationary heart enemy that stays pinned at its start position, loops a beat animation and
 * takes damage through AttackTarget. Each step resets its position, advances the armature frame,
 * and registers a shadow and collision checks. endStep compares life with the threshold; when a
 * time limit is given, it also ticks a timer that clicks every 30 ticks and runs the limit action
 * once the timer has reached the limit. Despawning shrinks and spins the model, spawns particles
 * and flickers it out. destroy releases the armature, the model and the shared sphere model.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Smash;

import graphics.Armature;
import graphics.GFX;
import graphics.Model;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;

import util.V3D;

public class HorseHeart extends SphereEntity implements AttackTarget.Target {
	
	/**
	 * scale is radius divided by this value, so with STD_RADIUS 32 the model is drawn at about
	 * 4.05 times its unit size.
	 */
	static final float US_SPHERE_RADIUS = 7.897145f;
	public static final float STD_RADIUS = 32f;

	final V3D startPos;
	Armature heartArmature;
	Model heartModel, sphereModel;
	boolean modelOutdated = false;

	/**
	 * Frames 0 to 23 form the beat loop; hit() jumps to 24, and frames 24 to 31 play the damaged
	 * segment before wrapping to 0.
	 */
	static final byte BEAT_END_FRAME = 24, DAMAGED_END_FRAME = 32;
	/**
	 * despawned is 0 while alive and becomes 1 in despawn(). It then counts ticks and stops at
	 * Byte.MAX_VALUE, so the byte never overflows.
	 */
	byte frame = 0, despawned = 0;

	boolean chained = true;
	final Runnable thresholdAction;
	final float maxLife, thresholdLife;
	float life;
	final float angleSp = 0.8201139f;
	final Runnable timeLimitAction;
	final short timeLimit;
	short timer;

	public HorseHeart(V3D pos, float life, float maxLife, float thresholdLife, Runnable thresholdAction, int timeLimit,
		Runnable timeLimitAction) {
		super(pos, 65536);
		radius = STD_RADIUS;
		scale = (float) (radius / US_SPHERE_RADIUS);

		heartArmature = Armature.get("horseHeart.bvh");
		// A shared armature already in use is soft-copied, so each heart animates on its own.
		// Setting the flag makes later hearts copy too.
		if(heartArmature.isInUse) heartArmature = heartArmature.softCopy();
		heartArmature.isInUse = true;
		heartModel = Model.getUnusedInstance("horseHeart.obj", heartArmature, null, true);
		sphereModel = StaticModel.procureStaticModel("horseHeartShieldball.obj");

		startPos = pos.clone();

		tex = GFX.tex("minionAlpha");

		this.timeLimitAction = timeLimitAction;
		this.timeLimit = (short) timeLimit;
		timer = 0;

		this.thresholdAction = thresholdAction;
		this.thresholdLife = thresholdLife;
		this.maxLife = maxLife;
		this.life = life;

		gravity = V3D.ZERO;
		mass = 0;

		AttackTarget.add(this);

		if(timeLimitAction != null) {
			Entity clock = new Entity(new V3D(), -2147483639) {
				@Override
				public void render() {
					GL2 gl = GFX.gl;

					// Rendered in screen coordinates
					gl.glColor4f(0.8f, 0.25f, 0.67f, 0.05f);

					int clockSteps = timeLimit / 30;
					final float M_J = 3f, J_I = 4;
					// In the first 3 ticks of each 30-tick second, jitter is a sine wobble
					// decaying from amplitude 0.15. In the tick before a new second, it equals
					// interp, so the hand eases forward; otherwise it is 0.
					float jitter = (timer + Scene.interp + 1) % 30 - 1;
					if(jitter >= M_J)
						jitter = 0f;
					else if(jitter >= 0)
						jitter = (0.15f * (M_J - jitter)/M_J) * (float) Math.sin((jitter * J_I * Math.PI)/M_J);
					else
						jitter += 1f;
					// timer/30 is integer division, so number is whole elapsed seconds plus one
					// plus jitter. With timeLimit 300, clockSteps is 10 and each second turns the
					// hand 36 degrees.
					float number = timer/30 + 1 + jitter;

					gl.glPushMatrix();
					gl.glTranslatef(Scene.width/2, Scene.height/2, 0f);
					gl.glScalef(Scene.height * 0.67f, Scene.height * 0.67f, 0f);
					// Hand
					gl.glPushMatrix();
					gl.glRotatef((number * 360f)/clockSteps, 0f, 0f, 1f);
					float s = 0.033f;
					gl.glBegin(GL2.GL_TRIANGLE_FAN);
					gl.glVertex2f(0f, -0.125f);		gl.glVertex2f(s/2, -0.2f);
					gl.glVertex2f(s/4, -0.5f);		gl.glVertex2f(s, -0.7f);
					gl.glVertex2f(0f, -0.8f);		gl.glVertex2f(-s, -0.7f);
					gl.glVertex2f(-s/4, -0.5f);		gl.glVertex2f(-s/2, -0.2f);
					gl.glEnd();
					gl.glPopMatrix();
					// Dots
					float xp = 0f, yp = 0f;
					// xp and yp start at 0, so the first dot is the centre. The later dots sit at
					// clockSteps positions on a ring of radius 0.925.
					for(int i = 0; i <= clockSteps; i++) {
						gl.glBegin(GL2.GL_TRIANGLE_FAN);
						gl.glVertex2f(xp - s, yp + 0);			gl.glVertex2f(xp + 0, yp + s);
						gl.glVertex2f(xp + s, yp + 0);			gl.glVertex2f(xp + 0, yp - s);
						gl.glVertex2f(xp + 0, yp + 0);
						gl.glEnd();
						// Position of the next dot on the clock face
						xp = 0.925f * (float) Math.sin((Math.PI * 2 * i)/clockSteps);
						yp = 0.925f * (float) Math.cos((Math.PI * 2 * i)/clockSteps);
					}

					gl.glPopMatrix();
				}
			};
			clock.setMixinParent(this);
		}
	}

	@Override
	public void step() {
		super.step();
		if(isDestroyed()) return;
		// Zeroing speed and restoring startPos each step cancels any impulse or motion.
		speed.set(V3D.ZERO); pos.set(startPos);
		heartArmature.computeFrame(frame, 1f, false);
		if(frame < BEAT_END_FRAME) {
			// While despawning, the beat only advances on perfect-square ticks
			if(despawned == 0) frame++;
			else if(
				Math.sqrt(despawned) % 1 == 0
			) frame++;
			if(frame >= BEAT_END_FRAME) frame = 0;
		} else {
			frame++;
			if(frame >= DAMAGED_END_FRAME) frame = 0;
		}
		modelOutdated = true;

		angle += angleSp;
		if(despawned > 0) {
			if(despawned < Byte.MAX_VALUE) despawned++;
			// Each despawn tick shrinks scale by 1%. Below 60, every 8th tick (8 through 56, seven
			// in all) spawns a particle within half the current drawn radius.
			scale *= 0.99f;
			if(despawned < 60 && despawned % 8 == 0) {
				Smash s = new Smash(pos.clone().add(V3D.unitRandom(), Math.random() * scale * US_SPHERE_RADIUS/2), GFX.WHITE, 100f, false);
				s.tex = GFX.spr("blex");
				if(Main.gfxSettings.censorship) s.color = GFX.GRAY;
				else s.color = GFX.RED;
				s.zBufferOffset = -0.05f;
				s.imageSpeed = 0.5f;
				s.xScale *= 1f;
				s.yScale = s.xScale;
			}
		}

		World.me.shadows().addShadow(this, radius/2);
		AttackTarget.collisions(this);
	}

	@Override
	public void endStep() {
		super.endStep();
		// Once life reaches the threshold, the timer stops advancing.
		if(life <= thresholdLife) {
			if(despawned == 0) despawn();
		} else if(timeLimitAction != null) {
			if(timer % 30==0)
				Audio.play("click4", null, 1, null, timer % 60==0 ? 1 : 0.875);
			timer++;
			if(timer >= timeLimit) timeLimitAction.run();
		}
	}

	public void unchain() {
		chained = false;
		new LineSpark(pos.clone(), V3D.ZERO, scale * US_SPHERE_RADIUS * 2, 32, 60);
		Audio.play("glass0", pos, 1, speed, 1);
	}

	@Override
	public void render() {
		// Skipping odd counts makes the heart flicker during despawn; past 60 ticks it is not
		// drawn at all.
		if(despawned % 2 == 1 || despawned > 60) return;
		if(modelOutdated) {
			heartModel.updateToArmature();
			modelOutdated = false;
		}

		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScalef(scale, -scale, -scale);
		if(despawned > 0)
			gl.glRotatef((float) (Math.pow(despawned + Scene.interp, 1.5)/30) * 57.29578f, 0f, 0f, -1f);
		heartModel.render();
		if(chained) {
			gl.glRotatef((angle + Scene.interp*angleSp) * 57.29578f, 0f, 0f, -1f);
			gl.glColor3f(1f, 1f, 1f);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glDisable(GL2.GL_LIGHTING);
			tex.enable(0);
			// Materials are turned off so the bound minionAlpha texture shows, then turned back on
			// because the static model is shared.
			sphereModel.useMaterials = false;
			sphereModel.render();
			sphereModel.useMaterials = true;
			GFX.texDisable();
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_ALPHA_TEST);
		}

		gl.glPopMatrix();
	}

	@Override
	public void destroy() {
		super.destroy();
		// The null check lets destroy run twice without releasing anything again.
		if(heartArmature != null) {
			heartArmature.isInUse = false; heartArmature = null;
			heartModel.isInUse = false; heartModel = null;
			StaticModel.releaseStaticModel(sphereModel);
			sphereModel = null;
		}
	}

	// AttackTarget.Target implemented methods
	@Override
	public float getLife() { return life; }
	@Override
	public float getMaxLife() { return maxLife; }
	@Override
	public void despawn() {
		if(despawned != 0) return;		// Already despawned
		Player.me.unsetTarget(this);
		despawned = 1;
		// With a threshold action, the heart stays alive to play its despawn; without one, it is
		// destroyed at once.
		if(thresholdAction != null) thresholdAction.run();
		else destroy();
	}

	@Override
	public boolean isTargetable(V3D fromPosition) {
		if(despawned == 0) return true;
		return false;
	}

	@Override
	public int getHardness() {
		return 3;
	}
	@Override
	public boolean isHostile() {
		return true;
	}
	@Override
	public boolean isHittable(V3D fromPosition) {
		return isTargetable(fromPosition);
	}

	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		// Hits during despawn are refused. Otherwise the damage is subtracted and the damaged
		// animation restarts.
		if(despawned > 0) return AttackTarget.Hit.FALSE;
		life -= damage;
		frame = BEAT_END_FRAME;
		return AttackTarget.Hit.TRUE;
	}
	// End AttackTarget.Target implemented methods

}
