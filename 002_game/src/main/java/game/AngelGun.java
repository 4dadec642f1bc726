/*
 * A hostile flying gun that hovers around its spawn point, switches between idling and aiming at
 * the player by horizontal distance, and fires bursts of laser shots. Four alarm slots drive its
 * behaviour: slot 0 re-decides the state and picks a new hover goal, slot 1 fires shots, and slots
 * 2 and 3 pace the recharge. step() steers toward the goal and eases the rendered aim toward the
 * target. The nested Renderer holds the shot counter, animation and death timer that both classes
 * read. A hit ends it at once: it spawns a DeadAngelGun and is destroyed after a short dissolve.
 */
package game;

import audio.Audio;
import audio.Clip;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smoke;

import graphics.Armature;
import graphics.BlendMode;
import graphics.GFX;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;
import graphics.Tex;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.EnemyRenderer;

import util.Calc;
import util.V3D;

public class AngelGun extends SphereEntity implements AttackTarget.Target {
	/* Angelic flying gun */
	
	//////////////////
	/// Attributes ///
	//////////////////
	static final float
			IDLE_AIM_H = 128,
			IDLE_AIM_V = -64;
	/**
	 * Durations assigned to the alarm slots, in steps.
	 */
	private static final short RELOCATE_TIME = 75,
	                           SHOOT_TIME = 19,
	                           NUM_SHOTS = 5,
	                           SHOT_RELOAD_TIME = 13,
	                           DEAD_TIME = 30;
	/**
	 * Unscaled distance from the centre to the muzzle; multiplied by scale, for example 2.25 * 16
	 * = 36 units at the default scale.
	 */
	public static final float US_MUZZLE_OFFSET = 2.25f;
	public static final float DEFAULT_SCALE = 16;
	/**
	 * Unscaled, so the collision radius is 16 * 1.5 = 24 at the default scale.
	 */
	public static final float US_RADIUS = 1.5f;
	
	          Renderer renderer;
	          /**
	           * Largest random distance the hover goal may move from startPosition; 0 keeps the
	           * gun fixed.
	           */
	          short relocationOffset;
	          State state;
	          boolean canIdle;
	          /**
	           * startPosition is the fixed anchor, goalPosition is the current hover point, and
	           * targetPosition is the point being aimed at.
	           */
	          V3D startPosition,
	                   goalPosition,
	                   targetPosition;
	          Clip myCharge;
	          
	          short smokeTime = 0;
	          /**
	           * Counts steps since creation, capped at 256; render() skips the first 8.
	           */
	          short spawn = 0;
	static enum State {
		IDLE, AIM;
	}
	
	/////////////////////
	/// Constructors  ///
	/////////////////////
	public AngelGun(V3D pos) {
		this(pos, true, (short) 48);
	}
	
	public AngelGun(V3D pos, boolean canIdle, short relocationOffset) {
		super(pos, 65536);
		this.canIdle = canIdle;
		this.relocationOffset = relocationOffset;
		myCharge = Audio.getClip("charge0").clone();
		scale = DEFAULT_SCALE;
		radius = scale * US_RADIUS;
		AttackTarget.add(this);
		World.me.addCollisionListener(this);
		startPosition = pos.clone();
		goalPosition = pos.clone();
		// Must be built before idle() or beginReloadOrShoot(), since the latter reads
		// renderer.shots.
		renderer = new Renderer(this, new V3D());
		if (canIdle) {
			float angle = Calc.random() * (float) Math.PI * 2;
			// Idle guns aim at a point 128 units out in a random horizontal direction and 64 units
			// below the goal.
			targetPosition = goalPosition.clone().add(Math.cos(angle) * IDLE_AIM_H, -Math.sin(angle) * IDLE_AIM_H, IDLE_AIM_V);
			idle();
		}
		else {
			targetPosition = Player.me.pos.clone();
			beginReloadOrShoot();
		}
		renderer.adjustedTargetPosition.set(targetPosition);
		new Explosion(pos.clone(), -3, true);
		// The first state check comes after half the usual delay, 75 / 2 = 37 steps.
		alarm[0] = RELOCATE_TIME / 2;
	}
	
	
	
	/////////////////
	/// Behaviour ///
	/////////////////
	@Override
	public void alarmTriggered(int index) {
		if (index == 0) {
			double pdst = Player.me.pos.distancePlane(pos, V3D.Z);
			if (state == State.AIM) {
				// The 1200 and 1150 thresholds leave a 50-unit band, so a player near the edge
				// does not flip the state every check.
				if (canIdle && pdst > 1200.0)
					idle();
			}
			else if (state == State.IDLE) {
				if (pdst < 1150.0 || !canIdle)
					beginReloadOrShoot();
			}
			if (relocationOffset > 0) {
				// The new goal is startPosition offset by V3D.fastRandom() scaled by a random
				// amount up to relocationOffset.
				goalPosition.set(startPosition).add(V3D.fastRandom(), Math.random() * relocationOffset);
				if (state == State.IDLE) {
					float angle = Calc.random() * (float) Math.PI * 2;
					targetPosition = goalPosition.clone().add(Math.cos(angle) * IDLE_AIM_H, -Math.sin(angle) * IDLE_AIM_H, IDLE_AIM_V);
				}
			}
			alarm[0] = RELOCATE_TIME;
		} else if (index == 1) {
			V3D dir = renderer.adjustedTargetPosition.clone().sub(pos).normalize();
			new LaserProjectile(pos.clone().add(dir, scale * US_MUZZLE_OFFSET), dir.multiply(128.0), 60, this);
			// shots counts spent shots here: a burst fires at 0, 1, 2, 3, 4 and 5, which is six
			// lasers, and then schedules the 125-step cooldown with muzzle smoke.
			if (renderer.shots < NUM_SHOTS) {
				renderer.shots++;
				alarm[1] = SHOOT_TIME;
				charge();
			} else {
				alarm[2] = 125;
				smokeTime = alarm[2];
			}
		} else if (index == 2) {
			// Each reload tick takes back one spent shot. The sound's last value is 3 - shots / 5
			// and rises as the count falls, for example 2.2 at 4 and 3 at 0. The upward kick is
			// undone by slot 3 eight steps later.
			if (renderer.shots > 0) {
				renderer.shots--;
				Audio.play("charge1", pos, .5, speed, 3 - renderer.shots / (double) NUM_SHOTS);
				renderer.chargeLight = 1f;
				speed.p[2] += 4;
				if (renderer.shots > 0)
					alarm[3] = 8;
			}
			// Loops back here. It schedules another reload tick until shots reaches 0 and then
			// starts a new burst.
			beginReloadOrShoot();
		}
		else if (index == 3) {
			// Its value falls halfway between two reload ticks, for example 2.3 when shots is 4.
			Audio.play("charge1", pos, .5, speed, 3 - (renderer.shots - 0.5) / (double) NUM_SHOTS);
			renderer.chargeLight = 1f;
			speed.p[2] -= 4;
		}
	}
	
	
	
	private void idle() {
		// Zeroes slots 1 and 2 so that no burst or reload is left scheduled while idle.
		state = State.IDLE;
		alarm[1] = 0;
		alarm[2] = 0;
	}
	
	
	private void beginReloadOrShoot() {
		state = State.AIM;
		// With no spent shots the gun charges and fires. Otherwise it reloads one shot per
		// SHOT_RELOAD_TIME first.
		if (renderer.shots <= 0) {
			charge();
			alarm[1] = SHOOT_TIME;
			alarm[2] = 0;
		} else {
			alarm[1] = 0;
			alarm[2] = SHOT_RELOAD_TIME;
		}
	}
	
	private void charge() {
		myCharge.setPosition(pos, 1.);
		myCharge.setSpeed(speed, 1.64 + .01 * Math.random());
		myCharge.setLooping(false);
		myCharge.play();
	}
	
	
	@Override
	public void step() {
		// Re-aim at player
		if (!isDead()) {
			if (state == State.AIM) {
				targetPosition.set(Player.me.pos);
			}
		}
		renderer.adjustedTargetPosition.makeAverage(targetPosition, .1f);
		// adjustedTargetPosition lags behind targetPosition, so the barrel turns smoothly instead
		// of snapping.
		renderer.adjustedTargetPosition.accelerateTowards(targetPosition, 8);
		
		// Move
		V3D acc = goalPosition.clone().add(speed, -8).sub(pos);
		double dist = acc.len();
		if (dist > .1) {
			acc.multiply(1 / dist);
			// The push grows as dist^1.5 / 100 and caps at 1 near dist 21.5; at dist 10 it is
			// about 0.32. Below 0.1 no push is applied, which avoids dividing by a near-zero
			// length.
			acc.multiply(Math.min(Math.pow(dist, 1.5) / 100., 1));
			speed.add(acc);
		}
		super.step();
		if (!isDead())
			AttackTarget.collisions(this);
		
		// Animate
		renderer.advanceFrame();
		if (spawn < 256) spawn++;
		
		// decrease smoke time and emit muzzle smoke
		if (smokeTime > 0) {
			if(Scene.blink == 0) {
				V3D dir = renderer.adjustedTargetPosition.clone().sub(pos).normalize();
				Smoke smoke = new Smoke(pos.clone().add(dir, scale * US_MUZZLE_OFFSET));
				smoke.xScale = .15f;
				smoke.yScale = smoke.xScale;
				smoke.gravityMultiplier = -1.25f;
				smoke.scaleIncrease = .063f;
				// Smoke fades once fewer than 30 steps remain, for example alpha 0.25 at smokeTime
				// 15.
				smoke.maxAlpha = Math.min(.5f, ((float) smokeTime) / 60f);
				smoke.color = new float[] { .1f, .05f, .1f, 1f};
			}
			smokeTime--;
			
		}
		
		// decrease charge anim
		if (renderer.chargeLight > 0) {
			// Decays geometrically with a small linear term so that it reaches 0: 1 becomes 0.865,
			// then about 0.747.
			renderer.chargeLight = Math.max(0, renderer.chargeLight * .875f - .01f);
		}
		
		// Handle death
		if (renderer.deadTimer > 0) {
			// despawn() sets the timer to 1; after DEAD_TIME steps the entity is destroyed. No
			// shadow is cast while dying.
			renderer.deadTimer++;
			if (renderer.deadTimer >= DEAD_TIME)
				destroy();
		}
		else {
			World.me.shadows().addShadow(this, radius);
		}
	}
	
	/**
	 * Renders an angel gun
	 */
	static public class Renderer extends EnemyRenderer {
		//////////////////
		/// Attributes ///
		//////////////////
		/**
		 * The sphere-entity 
		 */
		public final SphereEntity se;
		Armature               armature;
		Model                  gunModel,
		                       wingModel;
		/**
		 * shots starts at NUM_SHOTS, so a new gun reloads before its first burst.
		 */
		byte                   lastComputedFrame = -1,
		                       frame = 0,
		                       frameSpeed = 2,
		                       shots = NUM_SHOTS;
		float                  chargeLight = 0f;
		public V3D                    adjustedTargetPosition;
		short                  deadTimer = 0;
		public float                  chg = 0;
		
		
		///////////////////
		/// Constructor ///
		///////////////////
		/**
		 * @param se the SphereEntity for this angel gun
		 * @param initialTargetPosition the initial target position
		 */
		public Renderer(SphereEntity se, V3D initialTargetPosition) {
			super(se);
			this.se = se;
			adjustedTargetPosition = initialTargetPosition;
			gunModel = StaticModel.procureStaticModel("angelGun.obj");
			armature = Armature.get("angelGunWings.bvh");
			// A shared armature already posed by another gun is soft-copied, so each gun animates
			// its wings independently.
			if (armature.isInUse) {
				armature = armature.softCopy();
			}
			armature.isInUse = true;
			wingModel = Model.getUnusedInstance("angelGunWings.obj", armature, null, true);
			wingModel.setTexCoords2(wingModel.getTexCoords().clone(), 2);
			wingModel.useMaterials = false;
		}
		
		
		//////////////////
		/// Operations ///
		//////////////////
		/**
		 * Must be called after stepping
		 */
		public void advanceFrame() {
			// Loops through 16 frames, two per step.
			frame = (byte) ((frame + frameSpeed) % 16);
		}
		
		
		/**
		 * Must be called before deletion
		 */
		@Override
		public void dispose() {
			// The null check makes a second call do nothing.
			if (armature != null) {
				armature.isInUse = false;
				armature = null;
				wingModel.isInUse = false;
				wingModel = null;
				StaticModel.releaseStaticModel(gunModel);
				gunModel = null;
			}
		}
		
		
		/**
		 * Renders the gun body and its wings
		 */
		@Override
		public void render() {
			// Update Animiation
			byte frameNow = (byte) ((int) (frame + se.gameState.interp() * frameSpeed) % 16);
			// Interpolates between steps and recomputes the wing pose only when the frame index
			// changes.
			if (frameNow != lastComputedFrame) {
				armature.computeFrame(frameNow, 1f, false);
				wingModel.updateToArmature();
				lastComputedFrame = frameNow;
			}
			
			final GL2 gl = GFX.gl;
			gl.glPushMatrix();
			final V3D p = se.iPos();
			gl.glTranslated(p.x(), p.y(), p.z());
			gl.glScalef(se.scale, se.scale, se.scale);
			
			if (deadTimer <= 0) {
				gl.glPushMatrix();
				GFX.transformInto(adjustedTargetPosition.clone().sub(se.pos).normalize());
				gl.glRotatef(90, -1, 0, 0);
				Material crystal = Mtllib.getMaterial(gunModel.getMaterial(), "Crystal");
				final float[]
						oldSpec = crystal.specularColor,
						oldDiff = crystal.diffuseColor,
						oldEmit = crystal.emitColor;
				// The crystal glows brighter as shots are reloaded: intensity is 1 at 0 spent and
				// 0 at 5 spent.
				float intensity = 1 - shots / (float) NUM_SHOTS;
				if (intensity < 1) {
					if (oldSpec != null)
						crystal.specularColor =
						   new float[] {oldSpec[0] * intensity, oldSpec[1] * intensity,
								oldSpec[2] * intensity, 1};
					if (oldDiff != null)
						crystal.diffuseColor =
						   new float[] {oldDiff[0] * intensity, oldDiff[1] * intensity,
								oldDiff[2] * intensity, 1};
					if (oldEmit != null)
						crystal.emitColor =
						   new float[] {oldEmit[0] * intensity, oldEmit[1] * intensity,
								oldEmit[2] * intensity, 1};
				}
				gunModel.render();
				if (intensity < 1) {
					// The crystal material is looked up by name, so its dimmed colours are put
					// back to keep them from staying on that material.
					crystal.specularColor = oldSpec;
					crystal.diffuseColor = oldDiff;
					crystal.emitColor = oldEmit;
				}
			}
			// Everything below is an additive, unlit pass without depth writes, restored at the
			// end.
			gl.glDepthMask(false);
			BlendMode.ADD.set();
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glDisable(GL2.GL_LIGHTING);
			if (deadTimer <= 0) {
				if (chargeLight > 0) {
					final float chgGlow = chargeLight * (1 - shots / (float) NUM_SHOTS);
					gunModel.useMaterials = false;
					gl.glColor3f(chgGlow, 0, chgGlow);
					gunModel.render();
					gunModel.useMaterials = true;
				}
				// chg is alarm[1] / SHOOT_TIME. The ring is drawn only while a shot is charging
				// and narrows with chg: at 0.5 its outer radius is 1 and its inner radius is
				// 0.875.
				if (chg > 0 && chg < 1) {
					gl.glColor4fv(GFX.MAGENTA, 0);
					gl.glRotatef(90, 1, 0, 0);
					gl.glTranslatef(0, 0, US_MUZZLE_OFFSET);
					int i;
					float angle;
					gl.glBegin(GL2.GL_TRIANGLE_STRIP);
					final int segments = (int) (8 + Math.random() * 8);
					final float outerRadius = 2 * chg;
					final float innerRadius = 2 * Math.max(0, chg - .125f * (1-chg));
					float cosA, sinA;
					for (i = 0; i <= segments; ++i) {
						angle = 6.2831855f * i / segments;
						cosA = Calc.fastCos(angle);
						sinA = - Calc.fastSin(angle);
						gl.glVertex2f(cosA * innerRadius, sinA * innerRadius);
						gl.glVertex2f(cosA * outerRadius, sinA * outerRadius);
					}
					gl.glEnd();
				}
				// Pops the aim transform pushed for the gun body, which was pushed only while
				// alive.
				gl.glPopMatrix();
			}
			// Turns the wings to face the horizontal heading toward the target, converting radians
			// to degrees.
			gl.glRotated(Calc.dir(se.pos.x(), se.pos.y(), adjustedTargetPosition.x(), adjustedTargetPosition.y())
					* 57.29578f + 90, 0, 0, -1);
			gl.glColor4fv(GFX.WHITE, 0);
			GFX.tex("minionWing").enable(0);
			if (deadTimer > 0) {
				gl.glActiveTexture(GL2.GL_TEXTURE1);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
				Tex dissolve = GFX.tex("disintegrate");
				// The dissolve frame advances with the death timer, for example frame 8 of 16 at
				// deadTimer 15.
				dissolve.enable(Calc.limit(dissolve.length * deadTimer / DEAD_TIME, 0, dissolve.length));
			}
			wingModel.render();
			if (deadTimer > 0) {
				GFX.texDisable();
				gl.glActiveTexture(GL2.GL_TEXTURE0);
			}
			GFX.texDisable();
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
			BlendMode.NORMAL.set();
			gl.glDepthMask(true);
			
			gl.glPopMatrix();
		}
		
	}
	
	
	
	@Override
	public void render() {
		if (spawn < 8)
			return;
		// Feeds the charge ring its progress before drawing.
		renderer.chg = alarm[1] / (float) SHOOT_TIME;
		renderer.render();
	}

	
	@Override
	public void despawn() {
		// Dies without knocking the wreck anywhere.
		despawn(V3D.ZERO, 0);
	}

	@Override
	public float getLife() {
		return isDead() ? 0 : 1;
	}

	@Override
	public float getMaxLife() {
		return 1;
	}

	@Override
	public boolean canCollideWith(SphereEntity other) {
		return !isDead();
	}
	
	private void despawn(V3D impact, double multiplier) {
		if (!isDead()) {
			renderer.deadTimer = 1;
			resetAlarms();
			new Explosion(pos.clone(), 2, true);
			V3D xAxis = renderer.adjustedTargetPosition.clone().sub(pos).normalize();
			V3D zAxis = V3D.Z.clone();
			// Builds a right-handed basis with x toward the aim point, y as Z cross x and z as x
			// cross y, so the wreck keeps the gun's facing.
			V3D yAxis = zAxis.createCross(xAxis).normalize();
			zAxis.setCross(xAxis, yAxis);
			new DeadAngelGun(pos.clone(), radius / 2, impact.clone().multiply(multiplier), scale, xAxis, yAxis, zAxis);
		}
	}
	
	public boolean isDead() {
		if (renderer.deadTimer > 0)
			return true;
		return false;
	}
	
	
	@Override
	public void destroy() {
		super.destroy();
		if (myCharge != null) {
			myCharge.dispose();
			myCharge = null;
		}
	}


	@Override
	public boolean isTargetable(V3D fromPos) {
		return !isDead();
	}


	@Override
	public int getHardness() {
		return 2;
	}


	@Override
	public boolean isHostile() {
		return true;
	}


	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		despawn(impulse, multiplicator);
		// Reports a hit even if the gun is already dead; despawn() ignores repeat hits.
		return AttackTarget.Hit.TRUE;
	}
	
	@Override
	public boolean isHittable(V3D fromPosition) {
		return isTargetable(fromPosition);
	}
}
