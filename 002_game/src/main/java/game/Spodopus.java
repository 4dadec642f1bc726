/*
 * Drives a boss enemy that walks on the surface of its parent Finalball, with gravity aimed at the
 * parent's centre. Each step it counts down its hit, death, stun and idle timers, flees or runs
 * according to the player's angle around the parent, and fires seeker missiles in timed bursts.
 * Hits stun it, cost life and can flip it over. When life runs out, a death timer fades the scene
 * and then calls enterHeartWorld on the parent. The constructor takes an armature, a model and a
 * light, and destroy releases them.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.Model;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;

import util.Calc;
import util.V3D;

public class Spodopus extends SphereEntity implements AttackTarget.Target, LightUser, SharedLoopManager.LoopUpdater {
	
	public static final String SND_SPODOPUS = "spodopus";
	
	/**
	 * Frame ranges within the shared animation: start is inclusive and end is start plus length,
	 * so WALK spans frames 30 to 90 and HURT spans 90 to 98.
	 */
	public static enum Anim {
		
		STAND(0, 30),
		WALK(30, 60),
		HURT(90, 8);
		
		short start;
		short end;
		short len;
		
		Anim(int startFrame, int length) {
			this.start = (short) startFrame;
			this.end = (short) (this.start + length);
			this.len = (short) length;
		}
	}
	
	public static final String[] SHARED_LOOPS = {SND_SPODOPUS};
	public static final double STD_RADIUS = 24;
	
	/**
	 * Number of steps the flee-run continues after the player was close, counted down in step.
	 */
	static final short MAX_SPOOKED = 300;
	static final short MAX_DEAD_TIME = 30;
	
	final Finalball parent;
	Armature armature;
	Bone rootBone;
	Model model;
	
	final float maxLife = 5;
	float life = maxLife;
	
	/**
	 * Blend factor passed to computeFrame; setAnim resets it to 0 and step raises it back toward
	 * 1.
	 */
	float interp = 1;
	int myLight = -1;
	
	Anim anim;
	float frame;
	float lastFrame;
	/**
	 * The armature is recomputed only when the integer frame changes; -1 forces a computation on
	 * the first render.
	 */
	short lastComputedFrame = -1;
	
	short spooked = 0;
	/**
	 * Holds the entity standing for its first 60 steps before it starts walking.
	 */
	short forceIdle = 60;
	short deadTimer = 0;
	short stunTimer = 0;
	short hitTimer = 0;
	
	SeekerMissile nextMissile = null;
	short missileCycle = 0;
	int missileIndex = 0;
	
	public Spodopus(Finalball parent, V3D initialDirection) {
		// Spawns on the parent's surface, offset from the parent position along initialDirection
		// by parent.scale plus this radius.
		super(parent.pos.clone().add(initialDirection, parent.scale + STD_RADIUS), 256 * 256 + 256);
		
		frict = 2;
		
		this.parent = parent;
		radius = STD_RADIUS;
		scale = (float) radius;
		
		z.set(initialDirection);
		// Picks a helper axis that is not close to z: world X when |z.z| exceeds about 0.7071 (45
		// degrees), otherwise world Z, so the cross product below does not degenerate.
		if (Math.abs(z.z()) > 0.7071) {
			x.set(V3D.X);
		} else {
			x.set(V3D.Z);
		}
		
		// Builds an orthonormal frame: y is z cross x normalised, then x is rebuilt as y cross z.
		y.setCross(z, x).normalize();
		x.setCross(y, z);
		
		World.me.addCollisionListener(this);
		
		gravity = new V3D();
		
		armature = Armature.get("spodopus.bvh");
		// Armatures are shared; when another instance already uses this one, a soft copy is taken
		// instead.
		if (armature.isInUse) armature = armature.softCopy();
		armature.isInUse = true;
		rootBone = armature.getBone("Root");
		rootBone.postMatrixMode = 2;
		rootBone.postMatrix = Calc.identity3();
		model = Model.getUnusedInstance("spodopus.obj", armature, null, true);
		
		setAnim(Anim.STAND);
		lastFrame = frame;
		
		AttackTarget.add(this);
		SharedLoopManager.me.addInstance(this);
		
		myLight = GFX.requestLight(this, .99f, 1);
		// requestLight returns -1 when no light is granted, and the light setup is skipped.
		if (myLight != -1) {
			GFX.setLightAttenuation(myLight, this, .125f, 0, .00000005f);
			GFX.setLightColor(myLight, this, new float[] {.25f, .25f, .125f, 1});
		}
	}

	@Override
	public void beginStep() {
		super.beginStep();
		// Keeps the previous frame so render can interpolate between steps.
		lastFrame = frame;
	}
	
	@Override
	public void step() {
		
		if (hitTimer > 0) {
			hitTimer--;
			
			if (Scene.fourstage == 0) {
				new Explosion(pos.clone().add(V3D.manhattanRandom(), radius), 0, false);
				Audio.play("flame3", pos, 1, speed, .6 + .1 * Math.random());
			}
		}
		
		if (life <= 0) {
			deadTimer++;
			// p rises from 1/30 to 1 over 30 steps, slowing Scene.time from 1 toward 0.5 and
			// driving the overlay's white value to -1; the return skips all remaining step logic.
			float p = (float) deadTimer / MAX_DEAD_TIME;
			Scene.time = 1 - .5f * p;
			Overlay.me.white = -p;
			
			if (deadTimer >= MAX_DEAD_TIME) {
				parent.enterHeartWorld();
				destroy();
				return;
			}
		}
		
		boolean resetMissileCycle = true;
		// While stunned it flees at 27 when grounded; the timer only counts down while grounded
		// and alive.
		if (stunTimer > 0) {
			spooked = MAX_SPOOKED;
			
			if (gnd > 0) {
				runAway(27);
			}
			
			if (gnd > 0 && life > 0) {
				stunTimer--;
				if (stunTimer <= 0) {
					setAnim(Anim.WALK);
				}
			}
		} else if (forceIdle > 0) {
			forceIdle--;
			if (forceIdle <= 0) {
				setAnim(Anim.WALK);
			}
		} else {
			// Angle at the parent's centre between the directions to the player and to this
			// entity.
			double angleToPlayer = Player.me.pos.clone().sub(parent.pos).angle(pos.clone().sub(parent.pos));
			
			// player within a quarter turn around the parent sphere
			if (angleToPlayer < 1.5707963705062866) {
				final double SHOOT_HEIGHT = 70;
				final double CORRECT_HEIGHT = 32;
				final double CORRECT_UP = 64;
				
				resetMissileCycle = false;
				
				V3D myDir = pos.clone().sub(parent.pos).normalize();
				V3D plDir = Player.me.pos.clone().sub(parent.pos).normalize();
				V3D launchDir = myDir.clone().makeAverage(plDir, 0.875).normalize();
				
				// Leads the player by 70 times its speed, then projects the point onto a sphere 32
				// above the parent's radius.
				V3D target = Player.me.pos.clone().add(Player.me.speed, SHOOT_HEIGHT);
				double correctionDistance = parent.radius + CORRECT_HEIGHT;
				target.sub(parent.pos).normalize().multiply(correctionDistance).add(parent.pos);
				
				V3D hoverPos = pos.clone().add(myDir, this.radius + CORRECT_UP);
				
				// missileCycle runs from 0 to 149. Spawns happen at 0, 6, 12, 18 and 24, and
				// launches at 5, 11, 17, 23 and 29, giving five missiles per cycle followed by 120
				// quiet steps.
				if (missileCycle < 30 && missileCycle % 6 == 0) {
					clearMissile();
					Explosion exp = new Explosion(hoverPos.clone(), -1, false);
					exp.color = GFX.MAGENTA;
					nextMissile = new SeekerMissile(hoverPos, 5, launchDir, this, false, true, true);
					nextMissile.damage = 4;
					Audio.play("lockOn", target.clone().makeAverage(Camera.me.pos, 0.75), 0.5, null, 1.5);
				}
				
				if (missileCycle % 6 == 5 && nextMissile != null) {
					nextMissile.launch(target, launchDir.clone().multiply(48), 90, missileIndex);
					missileIndex++;
					nextMissile = null;
				}
				
				// The unlaunched missile is held at the hover point by setting its speed to the
				// remaining offset every step.
				if (nextMissile != null) {
					nextMissile.speed.set(hoverPos).sub(nextMissile.pos);
					nextMissile.forward.set(launchDir);
				}
				
				missileCycle = (short) ((missileCycle + 1) % 150);
			}
			
			// Thresholds are 30, 15 and 75 degrees. Within 30 degrees it becomes fully spooked,
			// and within 15 degrees it flees at 17. Beyond 75 degrees the negative speed makes
			// runAway head toward the player. In between, spooked counts down while it runs
			// forward.
			if (angleToPlayer < 0.5235987901687622) {
				spooked = MAX_SPOOKED;
			}
			
			if (angleToPlayer < 0.2617993950843811) {
				if (gnd > 0) {
					runAway(17);
				}
			} else if (angleToPlayer > 1.3089969158172607) {
				spooked = 0;
				runAway(-10.5);
			} else if (spooked > 0) {
				spooked--;
				run(12.5);
			}
		}
		
		// Leaving the attack branch removes any hovering missile, so the next attack starts with a
		// spawn.
		if (resetMissileCycle) {
			clearMissile();
			missileCycle = 0;
		}
		
		// Gravity is re-aimed at the parent's centre before the physics step.
		gravity.set(parent.pos).sub(pos).normalize().multiply(Main.gravityMagnitude);
		super.step();
		
		// The pull toward the wind grows with squared distance: a speed difference of 10 gives a
		// rate of 0.0014*100 = 0.14.
		speed.accelerateTowards(World.me.wind(pos), 1 * (speed.sqDistance(World.me.wind(pos)) * 0.0014));
		if (speed.sqLen() < 0.001 && anim == Anim.WALK) {
			setAnim(Anim.STAND);
		}
		
		float frameSp;
		if (anim == Anim.HURT) {
			interp += 0.5;
			frameSp = 2;
		} else {
			interp += 0.125;
			if (anim == Anim.WALK) {
				// Walk playback follows the speed along x, scaled by 30/scale, so moving backward
				// gives a negative rate.
				frameSp = (float) (speed.dot(x) * 30 / scale);
			} else {
				frameSp = 1;
			}
		}
		
		// The offset into the clip is wrapped by Calc.cyclic to the clip length, then shifted back
		// by start.
		frame = anim.start + Calc.cyclic(frame - anim.start + frameSp, anim.len);
		interp = Math.min(interp, 1);
		
		AttackTarget.collisions(this);
	}
	
	private void clearMissile() {
		if (nextMissile != null) {
			if (!nextMissile.isDestroyed()) nextMissile.despawn();
			nextMissile = null;
		}
	}

	/**
	 * Flees from the player within the plane perpendicular to z. The speed magnitude moves toward
	 * |atSpeed| by at most 0.6 per call; for example, at length 20 with a target of 17 it becomes
	 * 19.4.
	 */
	private void runAway(double atSpeed) {
		if (anim == Anim.STAND) {
			setAnim(Anim.WALK);
		}
		
		V3D away = pos.clone().sub(Player.me.pos);
		away.add(z, -z.dot(away));
		away.normalize();
		away.multiply(atSpeed);
		
		speed.accelerateTowards(away, 0.3);
		
		atSpeed = Math.abs(atSpeed);
		double splen = speed.len();
		double tsp;
		if (splen < atSpeed) {
			tsp = Math.min(atSpeed, splen + 0.6);
		} else {
			tsp = Math.max(atSpeed, splen - 0.6);
		}
		speed.multiply(tsp / splen);
	}
	
	/**
	 * Accelerates toward the forward axis x at the given speed.
	 */
	private void run(double atSpeed) {
		if (anim == Anim.STAND) {
			setAnim(Anim.WALK);
		}
		
		V3D tmp = x.clone().multiply(atSpeed);
		speed.accelerateTowards(tmp, 1);
	}

	@Override
	public void endStep() {
		super.endStep();
		// The root bone's rotation columns become -y, x and z, mapping this entity's frame onto
		// the model.
		rootBone.postMatrix[0][0] = (float) -y.x();
		rootBone.postMatrix[1][0] = (float) -y.y();
		rootBone.postMatrix[2][0] = (float) -y.z();
		rootBone.postMatrix[0][1] = (float) x.x();
		rootBone.postMatrix[1][1] = (float) x.y();
		rootBone.postMatrix[2][1] = (float) x.z();
		rootBone.postMatrix[0][2] = (float) z.x();
		rootBone.postMatrix[1][2] = (float) z.y();
		rootBone.postMatrix[2][2] = (float) z.z();
		
		// Ground contact fades by 0.125 per step unless it is raised again.
		if (gnd > 0) gnd -= 0.125;
	}
	
	public void setAnim(Anim anim) {
		this.anim = anim;
		frame = anim.start;
		interp = 0;
	}

	@Override
	protected double getDistTolerance(V3D referenceSpeed, V3D referenceNormal, boolean doubleSided, V3D normal, byte topologyLevel, byte currentPassIndex) {
		// Gives zero tolerance while airborne; otherwise uses the speed relative to the reference.
		return gnd == 0 ? 0 : speed.distance(referenceSpeed);
	}

	@Override
	protected double getSpeedToDirectionThreshold() {
		return 0.1;
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		
		V3D iPos = iPos();
		gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
		gl.glScalef(scale, scale, scale);
		
		// Blends lastFrame and frame by Scene.interp, then truncates the result to a whole frame.
		short currentFrame = (short) (frame * Scene.interp + lastFrame * (1 - Scene.interp));
		if (currentFrame != lastComputedFrame) {
			armature.computeFrame(currentFrame, interp, false);
			model.updateToArmature();
			lastComputedFrame = currentFrame;
		}
		
		model.render();
		
		gl.glPopMatrix();
	}

	@Override
	public void destroy() {
		super.destroy();
		if (Overlay.boss == this) Overlay.boss = null;
		if (parent.spodopus == this) parent.spodopus = null;
		
		if (nextMissile != null) {
			nextMissile.destroy();
			nextMissile = null;
		}
		
		if (myLight != -1) GFX.freeLight(myLight, this);
		
		// Returns the armature and model for reuse by clearing isInUse, and resets the bone's
		// post-matrix mode.
		if (armature != null) {
			armature.isInUse = false;
			armature = null;
			rootBone.postMatrixMode = 0;
			rootBone = null;
			model.isInUse = false;
			model = null;
		}
	}
	
	@Override
	public float getLife() {
		return life;
	}

	@Override
	public double getTargetSize() {
		return radius * 1.5;
	}

	@Override
	public float getMaxLife() {
		return maxLife;
	}

	@Override
	public void despawn() {
		clearMissile();
		destroy();
	}
	
	@Override
	public boolean isTargetable(V3D fromPosition) {
		if (life > 0) {
			return true;
		}
		
		return false;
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
		if (life > 0) {
			// Heavy hits of 3 or more flip all three axes, push it away from the parent's centre,
			// and clear ground contact.
			if (damage >= 3) {
				x.reverse();
				y.reverse();
				z.reverse();
				speed.add(gravity, -10);
				gnd = 0;
			}
			
			stunTimer = 30;
			hitTimer = 30;
			Camera.me.shakeScreen(60);
			
			speed.add(impulse, multiplicator);
			life -= damage;
			if (life <= 0) {
				new Explosion(pos.clone(), 2, true);
				
				// On death, every seeker missile in the scene is despawned.
				for (SeekerMissile e : Scene.getList(SeekerMissile.class)) {
					e.despawn();
				}
			}
			
			setAnim(Anim.HURT);
			return AttackTarget.Hit.TRUE;
		}
		
		return AttackTarget.Hit.FALSE;
	}

	@Override
	public void unassignLight(int index) {
		if (index == myLight) myLight = -1;
	}

	@Override
	public void getLightVector(float[] lightVector, int lightIndex) {
		if (lightIndex == myLight) {
			V3D iPos = iPos();
			lightVector[0] = (float) iPos.x();
			lightVector[1] = (float) iPos.y();
			lightVector[2] = (float) iPos.z();
		}
	}

	@Override
	public boolean isHittable(V3D fromPosition) {
		return isTargetable(fromPosition);
	}

	@Override
	public String[] getSharedLoops() {
		return SHARED_LOOPS;
	}

	@Override
	public boolean updateLoop(SharedLoopManager.ClipSettings settings, boolean isFirst) {
		if (settings.clipName == SND_SPODOPUS) {
			// Volume scales with speed/8 clamped to 0..1, and pitch is 0.1+speed/16, so at speed 8
			// the volume factor is 1 and the pitch is 0.6.
			double targetVolume = Audio.getAttenuation(pos, Calc.limit(speed.len() / 8, 0, 1));
			double targetPan = Audio.getPan(pos);
			double targetFrequency = 0.1 + speed.len() / 16;
			
			settings.blend(targetVolume, targetPan, targetFrequency);
			return true;
		}
		
		return false;
	}
}
