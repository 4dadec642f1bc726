package game;

import audio.Audio;

import game.environment.World;
import game.particles.Smash;

import graphics.Bone;
import graphics.GFX;

import io.IOH;
import io.controlMap.ControlMap;

import java.util.List;

import main.Scene;

import mechanics.AttackState;
import mechanics.AttackTarget;
import mechanics.PonyData;

import menu.GameOverScreen;
import menu.MenuMan;
import menu.MenuScreen;

import util.Calc;
import util.V3D;

/**
 * The pony the user steers. Each step it turns the state of {@link IOH#controls} into the request
 * fields {@link Pony} reads (target vector, jump, flap, retract, attack and dodge taps and holds,
 * flight pitch, yaw and roll), keeps the gauges, life and invulnerability, picks attack targets,
 * and opens the game over screen once it has died.
 */
public class Player extends Pony {
	
	/**
	 * Set by the constructor to the Player made last.
	 */
	public static Player me;
	
	public static final float LIFE_MAX = 80f;
	/** Steps a button must be held before it counts as a hold rather than a tap. */
	protected static final int HOLD_STEPS = 8;
	/** Most taps buffered for chained attacks or dodges. */
	protected static final int MAX_TAPS = 3;
	/** Steps of invulnerability after a hit. */
	protected static final int HIT_INVULNERABILITY = 30;
	/** Steps after dying before the game over screen opens; the death fade is full at 60. */
	protected static final int GAME_OVER_DELAY = 60;
	/** Target vector length while the trot button is held. */
	protected static final double WALK_FACTOR = 0.5;
	/** How far away an enemy may be to become the potential target. */
	protected static final double TARGET_RANGE = 320;
	/** Flight steering per step at full input. */
	protected static final float FLIGHT_YAW = 0.05f, FLIGHT_PITCH = 0.04f, FLIGHT_BANK = 0.08f, FLIGHT_ROLL = 0.1f;
	protected static final String WATER_NOISE = "waterNoise";
	
	/** Whether the user's controls are read; scenes turn this off to steer the pony themselves. */
	public boolean controls = false;
	/** Abilities the scenes can switch off. */
	public boolean canFly = true, canPunchKick = true, canDodgeDash = true;
	
	public float life = LIFE_MAX;
	protected int invulnerability = 0;
	protected int hurtTimer = 0;
	protected boolean dying = false, gameOverShown = false;
	
	/** The enemy an attack would aim at; target is the one locked for the running attack or dash. */
	public SphereEntity potentialTarget = null;
	/** Whether the targets are picked by the player; a weapon that picks its own turns this off. */
	public boolean autoTarget = true;
	
	/** The point the eyes look at; with autoLookAt it follows the potential target or the way ahead. */
	public V3D lookAt = new V3D();
	public boolean autoLookAt = true;
	/** Whether the mood follows what the pony does. */
	public boolean autoMood = true;
	
	/** What the player is carried by (a cart, a blob), or null. */
	public Entity riding = null;
	/** What rides on the player, or null. */
	public Entity rider = null;
	
	/** Counts down; from 400 the glow fades out. */
	public int glowyTimer = 0;
	public float[] glowyColor = null;
	protected int glowLight = -1;
	
	/** Grows as purple flowers are smelled and wears off by itself. */
	public float druggedness = 0;
	
	/** Loudness of nearby water, summed or maxed by the water sources during each step. */
	public float waterSourceNoise = 0;
	protected boolean waterNoisePlaying = false;
	
	// Button state for telling taps from holds; -1 when the button is up.
	protected int attackPressTime = -1, dodgePressTime = -1;
	protected boolean attackHoldDone, dodgeHoldDone;
	/** Set when the flap button was pressed in the air; flapping goes on while it is held. */
	protected boolean flapLatch = false;
	
	public Player(V3D pos, PonyData appearance) {
		super(pos, appearance, true, true);
		me = this;
		isPermanent = true;
		// Starts looking two radii ahead along vX.
		lookAt.set(pos).add(vX, radius * 2);
		World.me.addCollisionListener(this);
	}
	
	@Override
	public void step() {
		// Controls are read before super.step so Pony uses this step's requests.
		if (controls)
			readControls();
		
		super.step();
		
		// Requests are one-step events: whatever Pony did not use this step is dropped.
		requestJump = false;
		
		if (invulnerability > 0)
			invulnerability--;
		if (hurtTimer > 0)
			hurtTimer--;
		// Wears off by 0.5 per step and stops at 0.
		if (druggedness > 0)
			druggedness = Math.max(0, druggedness - 0.5f);
		
		if (autoTarget)
			updateTargets();
		
		if (autoLookAt) {
			// Moves halfway toward its goal each step, to smooth the eye motion. With no target
			// the goal is four radii ahead and half a radius up along vZ.
			if (potentialTarget != null && !potentialTarget.isDestroyed())
				lookAt.makeAverage(potentialTarget.pos, 0.5);
			else
				lookAt.makeAverage(c0.set(pos).add(vX, radius * 4).add(vZ, radius / 2), 0.5);
		}
		// Called even without autoLookAt, so scenes steer the eyes by setting lookAt.
		lookAt(lookAt);
		
		if (autoMood)
			updateMood();
		
		updateGlow();
		
		// Opens once, GAME_OVER_DELAY steps after death, and never while the world editor is on.
		if (dying && !gameOverShown && deadTimer >= GAME_OVER_DELAY && !WorldEditor.me.isEditingEnabled()) {
			gameOverShown = true;
			Scene.pushGameStateAsap(null, new MenuMan(false, new MenuMan.MenuSpawner() {
				@Override
				public MenuScreen<?> createMenu(MenuMan m) {
					return new GameOverScreen(m);
				}
			}));
		}
	}
	
	@Override
	public void endStep() {
		super.endStep();
		// Runs after the step in which the water sources have added to waterSourceNoise.
		updateWaterNoise();
	}
	
	/**
	 * Reads the user's controls into the request fields of Pony. Movement is relative to the
	 * camera and flattened onto the ground (onto the plane across gravity in the air).
	 */
	protected void readControls() {
		final ControlMap c = IOH.controls;
		
		double side = IOH.axisValue(c.moveX), fwd = -IOH.axisValue(c.moveY);
		if (IOH.isDown(c.moveRight))
			side += 1;
		if (IOH.isDown(c.moveLeft))
			side -= 1;
		if (IOH.isDown(c.moveUp))
			fwd += 1;
		if (IOH.isDown(c.moveDown))
			fwd -= 1;
		final double mag = Calc.dist(side, fwd);
		// Stick plus keys, or two keys at once, can go past 1. (1,1) becomes about (0.707,0.707),
		// so diagonals are not faster.
		if (mag > 1) {
			side /= mag;
			fwd /= mag;
		}
		
		// Screen forward and screen right laid onto the ground, or onto the plane across gravity
		// in the air.
		final V3D up;
		// In the air, or with gnd at 0, "up" is against gravity; without gravity it is z.
		if ((isInAir() || gnd == 0) && !gravity.isZero())
			up = gravity.clone().normalize().reverse();
		else
			up = z.clone();
		final V3D forward = Camera.me.x.clone();
		// Removes the up part of the camera's forward.
		forward.add(up, -up.dot(forward));
		if (forward.len() < 0.01) {
			// Looking straight along the up axis: screen up is the way forward.
			forward.set(Camera.me.z).add(up, -up.dot(Camera.me.z));
		}
		forward.normalize();
		// right = up x forward.
		final V3D right = new V3D().setCross(up, forward);
		
		targetVector.set(forward).multiply(fwd).add(right, side);
		// Trotting only slows the pony on the ground.
		if (IOH.isDown(c.walk) && !isInAir())
			targetVector.multiply(WALK_FACTOR);
		
		if (IOH.isPressing(c.jump))
			requestJump = true;
		
		// The latch is only set by a press in the air; a button held since the ground does not
		// flap. Releasing clears it.
		if (IOH.isPressing(c.flap) && isInAir())
			flapLatch = true;
		else if (!IOH.isDown(c.flap))
			flapLatch = false;
		// Flapping needs at least one gauge decrement left unless the flap is infinite.
		requestFlapping = canFly && flapLatch && (hasInfiniteFlap() || flapGauge >= flapGaugeDecrement);
		requestRetract = IOH.isDown(c.unflap);
		
		if (state == FLY) {
			// Turning input banks and turns the body; the look controls steer the flight the way
			// the flying camera reads them.
			float h = 0, v = 0;
			// While cameraMode is held, the look controls do not steer the flight.
			if (!IOH.isDown(c.cameraMode)) {
				h = IOH.axisValue(c.cameraX);
				v = IOH.axisValue(c.cameraY);
				if (IOH.isDown(c.cameraUp))
					v -= 1;
				if (IOH.isDown(c.cameraDown))
					v += 1;
				if (IOH.isDown(c.cameraRight))
					h += 1;
				if (IOH.isDown(c.cameraLeft))
					h -= 1;
				// Each axis is multiplied by its own component of invertFlightY and by twice the
				// sensitivity.
				h *= c.invertFlightY.value.x * c.flightSensitivity.value * 2;
				v *= c.invertFlightY.value.y * c.flightSensitivity.value * 2;
			}
			float rollIn = IOH.axisValue(c.reverseRoll) - IOH.axisValue(c.roll);
			if (IOH.isDown(c.rollRight))
				rollIn += 1;
			if (IOH.isDown(c.rollLeft))
				rollIn -= 1;
			// Yaw and pitch are set anew each step, but roll builds up. Side input 1 alone lowers
			// roll by 0.02 per step; rollIn 1 lowers it by 0.025 per step.
			yaw = (float) -(side + h) * FLIGHT_YAW;
			pitch = -v * FLIGHT_PITCH;
			roll -= (float) side * FLIGHT_BANK / 4 + rollIn * FLIGHT_ROLL / 4;
		}
		
		if (canPunchKick) {
			if (IOH.isPressing(c.attack)) {
				// The press step counts as 0, so a hold triggers once the button has been held
				// HOLD_STEPS (8) steps.
				attackPressTime = 0;
				attackHoldDone = false;
			} else if (attackPressTime >= 0) {
				if (IOH.isDown(c.attack)) {
					attackPressTime++;
					if (!attackHoldDone && attackPressTime >= HOLD_STEPS) {
						attackHold = true;
						attackHoldDone = true;
					}
				} else {
					// A release before the hold counts as a tap, up to MAX_TAPS (3) buffered. A
					// negative attackNum counts from 0, and a release after a hold adds nothing.
					if (!attackHoldDone)
						attackNum = Math.min(Math.max(attackNum, 0) + 1, MAX_TAPS);
					attackPressTime = -1;
				}
			}
		} else {
			// While the ability is off, a press in progress is dropped, so no tap appears when it
			// comes back.
			attackPressTime = -1;
		}
		
		if (canDodgeDash) {
			if (IOH.isPressing(c.dodge)) {
				dodgePressTime = 0;
				dodgeHoldDone = false;
			} else if (dodgePressTime >= 0) {
				if (IOH.isDown(c.dodge)) {
					dodgePressTime++;
					if (!dodgeHoldDone && dodgePressTime >= HOLD_STEPS) {
						dodgeHold = true;
						dodgeHoldDone = true;
					}
				} else {
					// Same tap counting as for attacks.
					if (!dodgeHoldDone)
						dodgeNum = Math.min(Math.max(dodgeNum, 0) + 1, MAX_TAPS);
					dodgePressTime = -1;
				}
			}
		} else {
			dodgePressTime = -1;
		}
	}
	
	@Override
	public void resetControls() {
		super.resetControls();
		// The button timers are dropped too, so a press held through the reset is no tap.
		attackPressTime = -1;
		dodgePressTime = -1;
		flapLatch = false;
	}
	
	/** Gives back the abilities and steering the scenes may have taken away. */
	public void resetControlModifiers() {
		canFly = true;
		canPunchKick = true;
		canDodgeDash = true;
		turningOnly = false;
		autoTarget = true;
	}
	
	/** Puts the pony back into a fresh, living, standing state. */
	public void reset() {
		resetGroundState();
		stop();
		// setState is skipped when already idle.
		if (state != IDLE)
			setState(IDLE);
		resetControls();
		life = LIFE_MAX;
		invulnerability = 0;
		hurtTimer = 0;
		dying = false;
		gameOverShown = false;
		deadTimer = 0;
		superMode = false;
		infiniteFlap = 0;
		flapGauge = FLAP_GAUGE_MAX;
		dodgeGauge = DODGE_GAUGE_MAX;
		druggedness = 0;
		glowyTimer = 0;
		waterSourceNoise = 0;
		bloody = 0;
		blush = 0;
		target = null;
		potentialTarget = null;
		autoLookAt = true;
		autoMood = true;
		setMood(Mood.NEUTRAL, true);
	}
	
	/**
	 * Takes damage and is pushed by impulse times multiplicator. A light hit makes the pony flinch,
	 * a heavy one knocks it over; running out of life kills it.
	 */
	public void hit(float damage, V3D impulse, double multiplicator) {
		// Invulnerability is not checked here; waterDamage checks it before calling.
		if (isDead())
			return;
		life -= damage;
		if (life <= 0) {
			// The killing blow gets the full impulse.
			speed.add(impulse, multiplicator);
			die();
			return;
		}
		// Keeps the HURT mood for 30 steps.
		hurtTimer = 30;
		invulnerability = HIT_INVULNERABILITY;
		final AttackState current = AttackState.get(state);
		// An attack that cannot be interrupted takes only half the push and keeps its state.
		if (current != null && !current.canFlinch) {
			speed.add(impulse, multiplicator / 2);
		} else if (damage >= 3) {
			speed.add(impulse, multiplicator);
			speed.add(z, 3);
			setState(ROLL);
		} else {
			speed.add(impulse, multiplicator / 2);
			speed.add(z, 1);
			// A light hit only flinches a pony standing on the ground that is not rolling.
			if (state != ROLL && !isInAir())
				setState(FLINCH);
		}
	}
	
	protected void die() {
		life = 0;
		dying = true;
		resetControls();
		setState(DEAD);
	}
	
	public boolean isInvulnerable() {
		return invulnerability > 0;
	}
	
	public void setInvulnerability(int steps) {
		invulnerability = steps;
	}
	
	/**
	 * Water that hurts burns the pony and throws it out; sinking where no water surface can be
	 * found drowns it.
	 */
	@Override
	protected void waterDamage(boolean deep) {
		if (isDead() || isInvulnerable())
			return;
		Audio.play("waterDamage", pos, 1, speed, 1);
		if (deep) {
			// Float.MAX_VALUE kills whatever life is left; a zero impulse does not push.
			hit(Float.MAX_VALUE, V3D.ZERO, 0);
		} else {
			hit(water.getDamage(), z, 8);
			if (!isDead()) {
				// Thrown up 7 along z with ground contact cleared, so the pony leaves the water.
				setState(JUMP);
				speed.add(z, 7);
				pos.add(z, 7);
				gnd = 0;
			}
		}
	}
	
	/** The target is no longer there to be aimed at. */
	public void unsetTarget(AttackTarget.Target t) {
		if (target == t) {
			target = null;
			// Camera.me may be null here.
			if (Camera.me != null)
				Camera.me.setAttackTarget(null);
		}
		if (potentialTarget == t)
			potentialTarget = null;
	}
	
	/**
	 * Picks the nearest hostile target in front as the potential target, and locks it as the
	 * target while an attack or a dash runs.
	 */
	protected void updateTargets() {
		if (potentialTarget != null && (potentialTarget.isDestroyed() || !AttackTarget.isTargetable(potentialTarget, pos)))
			potentialTarget = null;
		
		// With no movement input, the pony aims where it faces.
		final V3D dir = targetVector.isZero() ? vX : targetVector.clone().normalize();
		SphereEntity best = null;
		double bestScore = Double.MAX_VALUE;
		final List<SphereEntity> near = AttackTarget.getTargetsInCuboid(pos.x(), pos.y(), pos.z(), TARGET_RANGE, TARGET_RANGE, TARGET_RANGE, null, false);
		for (SphereEntity t : near) {
			if (t.isDestroyed() || !AttackTarget.isTargetable(t, pos) || !AttackTarget.isHostile(t))
				continue;
			if (!t.getSectionMask().overlaps(World.me.getSectionMask()))
				continue;
			c0.set(t.pos).sub(pos);
			// Distance to the target's surface, never below 0.
			final double dist = Math.max(0, c0.len() - t.radius);
			if (dist > TARGET_RANGE)
				continue;
			final double facing = c0.normalize().dot(dir);
			// Targets behind count only within two radii.
			if (facing < 0 && dist > radius * 2)
				continue;
			// Nearer and more straight ahead is better; the current one is kept over close calls.
			double score = dist * (2 - facing);
			if (t == potentialTarget)
				score *= 0.75;
			if (score < bestScore) {
				bestScore = score;
				best = t;
			}
		}
		potentialTarget = best;
		
		// Engaged while attacking or while a dash still deals damage.
		final boolean engaged = isAttacking() || dashTimer < DASH_DAMAGE_END;
		final SphereEntity newTarget;
		if (!engaged)
			newTarget = null;
		else if (target != null && !target.isDestroyed())
			newTarget = target;
		else
			newTarget = potentialTarget;
		if (newTarget != target) {
			target = newTarget;
			// The camera is only told when it is following this pony.
			if (Camera.me.getTarget() == this)
				Camera.me.setAttackTarget(target);
		}
	}
	
	/**
	 * The blow of an attack or a dash: every hittable target within radius of the bone is hit.
	 */
	@Override
	protected int impact(String boneName, double radius, float damage) {
		final Bone b = armature.getBone(boneName);
		final V3D at = pos.clone().add(scale * b.currentPosition[0], scale * b.currentPosition[1], scale * b.currentPosition[2]);
		// Wide search box; the exact test is the sphere overlap below.
		final double reach = radius + TARGET_RANGE;
		int hits = 0;
		for (SphereEntity t : AttackTarget.getTargetsInCuboid(at.x(), at.y(), at.z(), reach, reach, reach, pos, false)) {
			if (t.isDestroyed() || at.distance(t.pos) >= radius + t.radius)
				continue;
			// Pushes the way the pony faces, tilted a quarter upward.
			final V3D impulse = vX.clone().add(vZ, 0.25).normalize();
			// Push factor damage*damage/3, halved below 3 damage: 3 gives 3, 2 gives about 0.67.
			final AttackTarget.Hit h = AttackTarget.hit(t, this, damage, impulse, damage * damage / 3f * ((damage >= 3f) ? 1 : 0.5));
			if (h == AttackTarget.Hit.FALSE)
				continue;
			hits++;
			// FALSE hits are not counted; only TRUE and MASSIVE make the smash effect.
			if (h == AttackTarget.Hit.TRUE || h == AttackTarget.Hit.MASSIVE)
				new Smash(t.pos.clone().makeAverage(at, 0.5), GFX.WHITE, damage);
		}
		return hits;
	}
	
	protected void updateMood() {
		final Mood m;
		// The first matching mood wins, so HURT outranks all others.
		if (isDead() || hurtTimer > 0)
			m = Mood.HURT;
		else if (druggedness > 0)
			m = Mood.DRUGGED;
		else if (isAttacking() || dashTimer < DASH_DAMAGE_END)
			m = Mood.AGGRESSIVE;
		else if (potentialTarget != null)
			m = Mood.AGGRAVATED;
		else if (isInAir() && !hasInfiniteFlap() && flapGauge < FLAP_GAUGE_MAX / 4)
			m = Mood.TIRED;
		else
			m = Mood.NEUTRAL;
		// Compared with the pending mood so setMood is not called again every step.
		if ((nextMood != null ? nextMood : currentMood) != m)
			setMood(m, false);
	}
	
	/** Glows in glowyColor while glowyTimer runs, fading out over its last 400 steps. */
	protected void updateGlow() {
		if (glowyTimer > 0) {
			glowyTimer--;
			// Yields -1 when no light is free; it is asked for again next step.
			if (glowLight == -1)
				glowLight = GFX.requestLight(this, 1f, 1f);
			if (glowLight != -1) {
				// Full at 400 steps or more left, half at 200.
				final float f = Calc.limit(glowyTimer / 400f, 0f, 1f);
				final float[] col = glowyColor == null ? GFX.WHITE : glowyColor;
				GFX.setLightColor(glowLight, this, new float[] {col[0] * f, col[1] * f, col[2] * f, 1f});
				GFX.setLightAttenuation(glowLight, this, 0.5f, 2e-3f, 2e-5f);
			}
		} else if (glowLight != -1) {
			GFX.freeLight(glowLight, this);
			glowLight = -1;
		}
	}
	
	/** Plays the noise of the water around as one loop, then clears it for the next step. */
	protected void updateWaterNoise() {
		// n/(1+n) stays below 1: a noise of 1 gives 0.5, 3 gives 0.75.
		final float vol = waterSourceNoise / (1 + waterSourceNoise);
		if (vol > 0.001f && Audio.exists(WATER_NOISE)) {
			if (!waterNoisePlaying) {
				Audio.loop(WATER_NOISE, null, vol, null, 1);
				waterNoisePlaying = true;
			} else {
				Audio.update(WATER_NOISE, null, vol, null, 1);
			}
		} else if (waterNoisePlaying) {
			Audio.stop(WATER_NOISE);
			waterNoisePlaying = false;
		}
		// Cleared so the sources add fresh values next step.
		waterSourceNoise = 0;
	}
	
	@Override
	public void unassignLight(int index) {
		// Forgetting a light that was taken away makes updateGlow request a new one instead of
		// using this index.
		if (index == glowLight)
			glowLight = -1;
		super.unassignLight(index);
	}
	
	@Override
	public void destroy() {
		// The light is freed before super.destroy.
		if (glowLight != -1) {
			GFX.freeLight(glowLight, this);
			glowLight = -1;
		}
		super.destroy();
	}
}
