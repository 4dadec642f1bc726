/*
 * Runs a flying boss that circles a ring of spiral towers and locks on to the player. It boosts
 * through the player, can land on a tower's stairs to walk toward them, and takes damage only from
 * hits that don't meet its spinning engine blades. step() runs once per tick: it finds the tower
 * nearest the player and the tower nearest the rotor, then advances a phase machine (phase,
 * phaseTimer) that sets flyingTarget and maxForce. It then applies steering, water effects, wind
 * drag, the body animation (state, frame, interp), engine orientation and tail physics. The nested
 * Renderer holds the axes vX/vY/vZ, rotor spin and engine frames that step writes and render
 * reads; renderRotor fills engineMatrix, which the next computeEngine reads back. The scratch
 * vectors c0, c1 and c2 are shared by many methods, so every use overwrites the last.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolSpiralTower;
import game.environment.World;
import game.particles.Explosion;
import game.particles.Smash;
import game.particles.Smoke;
import game.particles.SpeedSplash;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import main.Scene;

import mechanics.AbstractWater;
import mechanics.AttackTarget;
import mechanics.EnemyRenderer;

import util.Calc;
import util.FutureProcedure;
import util.V3D;

/**
 * Serves as its own attack target, as the hit listener for its two engine AuxTargets, as a light
 * user, and as a pre-render listener registered in the constructor.
 */
public class Rotor extends SphereEntity implements AttackTarget.Target, AttackTarget.HitListener, LightUser,
		PreRenderer.PreRenderListener {
	
	/** The coefficient of the friction applied to the movement. */
	public final double friction = 0.0014;
	
	/**
	 * LEFT and RIGHT index every per-engine array here and in Renderer; the two ENGINE_LOCATIONS
	 * differ only in the sign of x and are given in chest-bone space for transformTo.
	 */
	static final int LEFT = 0;
	static final int RIGHT = 1;
	static final float[][] ENGINE_LOCATIONS = { {1.1013f, 0.5264f, 1.0677f}, {-1.1013f, 0.5264f, 1.0677f} };
	
	/**
	 * Reference spin rate: rotorAngleSp is divided by it for the engine glow and the rotor sound,
	 * and flight clamps targetRotorSp between 2/3 and 3 times it.
	 */
	static final float HIGH_ROTOR_SP = 1.1f;
	/**
	 * maxForce levels: at or below MIN the engines count as burned out (smoke, a wait before
	 * re-boosting, no blade hits on a dashing player); AVG is cruising, LAND and CHASE serve those
	 * phases, and MAX is a boost.
	 */
	static final float MIN_MAX_FORCE = 0.225f, AVG_MAX_FORCE = 1.667f, LAND_MAX_FORCE = 2.25f, CHASE_MAX_FORCE = 1.8f, MAX_MAX_FORCE = 8f;
	/** Steps of sweeping before the lock-on starts. */
	static final int SWEEP_DELAY = 40;
	
	/**
	 * currentTower is an index into towers, or -1 while the rotor circles inside the arena's inner
	 * radius instead of around a tower.
	 */
	VolSpiralTower[] towers; int currentTower; V3D arenaCenter; double arenaInnerRadius, arenaRadius;
	boolean isSwimming = false;
	boolean activated = false;
	
	public static final int stdRadius = 40;
	
	/**
	 * Each state owns a 30-frame block of the animation starting at state * 30; for example, JUMP
	 * covers frames 90–119 and FLY covers 150–179.
	 */
	public static final int 
		STAND = 0,
		WALK = 1, 
		TURNLEFT = 2, 
		JUMP = 3,
		LAND = 4, 
		FLY = 5, 
		RUN = 6;
	
	/**
	 * Phase of the behaviour machine; setPhase zeroes phaseTimer on every change.
	 */
	public static final int 
		PH_NULL = 0, 
		PH_TAKEOFF = 1, 
		PH_CIRCLING = 2, 
		PH_BOOST = 3, 
		PH_SWEEP = 4, 
		PH_LAND = 5, 
		PH_TRAVERSE = 6, 
		PH_CHASE = 7, 
		PH_DAMAGED = 8, 
		PH_FALL = 9;
	
	public static final double cenZ = 1.3132;
	
	/**
	 * Hit volumes that follow the two engines; computeEngine moves them each step and
	 * canCollideWith stops them from colliding with the body.
	 */
	AuxTarget[] targetEngine = new AuxTarget[2];
	V3D c1 = new V3D(), c2 = new V3D();
	V3D lastArmEndPoint = null;
	/**
	 * flyingTarget is the point that flight steering pulls toward; flyingForce is the last
	 * steering force, which also aims the engines; candidateBoostTarget is the predicted boost
	 * destination, also drawn as the lock-on marker.
	 */
	V3D flyingTarget = new V3D(), flyingForce = new V3D(), candidateBoostTarget = new V3D();
	
	/**
	 * Light slots start at -1 for none; unassignLight resets a slot to -1 and destroy frees any
	 * slot still held.
	 */
	private int lightEngineLeft = -1;
	private int lightEngineRight = -1;
	
	private final float maxLife = 14f;
	
	private boolean dead = false;
	private float life;
	
	/**
	 * lastGnd holds the previous step's gnd so a fresh ground contact can be detected; safeRadius
	 * is the clearance kept from towers and the arena wall.
	 */
	double
		lastGnd = 0,
		safeRadius;
	
	/**
	 * Speed as it was after the last step, used to amplify the rebound when the rotor strikes
	 * something in flight.
	 */
	V3D lastSpeed = new V3D();
	
	int state = STAND, phase = PH_NULL;
	float phaseTimer = 0; 
	/**
	 * frame is the animation position; interp below 1 blends from the previous pose and climbs
	 * back to 1 in steps of 1/6.
	 */
	float
		frame = 0, 
		interp = 1;
	double lastFrame = 0;
	boolean mirror = false;
	
	// Rotor info
	private boolean isTargetable;
	private float targetRotorSp = 0f;
	private double maxForce = 2;
	/**
	 * flyingTimer counts airborne steps, takeOffTimer builds the urge to leave a tower,
	 * stuckageTimer counts grounded steps while flying, chaseTimer drives the chase boost,
	 * lockOnTimer drives the beep and marker, and sweepTimer drives the sweep boost.
	 */
	private double flyingTimer = 0, takeOffTimer = 0, stuckageTimer = 0, chaseTimer = 0, lockOnTimer = 0, sweepTimer = 0;
	/**
	 * Set by computeEngine when the blades hit the player during a boost or sweep; this decides
	 * whether the boost ends in circling or in an engine failure.
	 */
	private boolean hitTargetDuringBoost;
	
	final String sound = "rotor";
	
	Renderer ren;
	/**
	 * Two tail links: step pins link 0 to the body, and the direction from link 1 to link 0 tilts
	 * the body's up axis while airborne.
	 */
	TailLink[] flyingChain;
	
	public Rotor(V3D pos, VolSpiralTower[] towers, V3D arenaCenter, double arenaInnerRadius, double arenaRadius) {
		super(pos, 65792);
		
		// Plays the entrance effect on the ground found below a point 128 above the spawn
		// position.
		new GuardianEntranceEffect(World.me.getGroundV3D(pos.x(), pos.y(), pos.z() + 128, 0, pos.z(), getSectionMask()), 120.0);
		
		// Starts grounded, so the first steps use the grounded orientation path.
		lastGnd = 1;
		gnd = 1;
		Overlay.boss = this;
		
		this.towers = towers;
		this.arenaCenter = arenaCenter;
		this.arenaRadius = arenaRadius;
		this.arenaInnerRadius = arenaInnerRadius;
		
		Audio.play("destroy", pos, 0, speed, 1);
		Audio.loop(sound, pos, 0, speed, 1);
		life = maxLife;
		// Slot 0 fires alarmTriggered(0) after the countdown, and that activates the rotor.
		alarm[0] = 30;
		AttackTarget.add(this);
		isTargetable = true;
		
		mass = 4;
		radius = stdRadius;
		// With radius 40, scale is 40 / 1.3132 ≈ 30.46 and safeRadius is 3.5 × 30.46 ≈ 106.6.
		scale = (float) (radius / 1.3132);
		safeRadius = 3.5 * scale;
		
		ren = new Renderer(this, 0);
		World.me.addCollisionListener(this);
		World.me.getPreRenderer().addPreRenderListener(this);
		
		// Each engine hit sphere has radius 0.8143 × scale ≈ 24.8 and reports hits back to this
		// object.
		targetEngine[0] = new AuxTarget(pos.clone(), this, 1, isTargetable, true);
		targetEngine[0].radius = 0.8143 * scale;
		targetEngine[0].setHitListener(this);
		targetEngine[1] = new AuxTarget(pos.clone(), this, 1, isTargetable, true);
		targetEngine[1].radius = targetEngine[0].radius;
		targetEngine[1].setHitListener(this);
		
		flyingChain = new TailLink[2];
		// The new link is given flyingChain and index 0; step reads both flyingChain[0] and
		// flyingChain[1], so this call is expected to fill both slots.
		new TailLink(pos.clone(), 0, flyingChain, getDepth() - 1, radius, radius, 1, ren.armature, "null#", this, false, true);
	}
	
	/**
	 * Jumps to the first frame of the state's block (e.g. LAND = 4 gives frame 120), and interp 0
	 * restarts the pose blend.
	 */
	private void setState(int newState) {
		this.frame = newState * 30;
		this.interp = 0;
		this.state = newState;
	}
	
	/**
	 * Starts the fight with a jump take-off at a third of cruising force (≈ 0.556); circling then
	 * raises maxForce step by step.
	 */
	public void activate() {
		activated = true;
		setState(JUMP);
		setPhase(PH_TAKEOFF);
		maxForce = AVG_MAX_FORCE / 3;
		Audio.playMusic(1, 0, 0.8,
			new String[] {
				"Pressing/Pressing0.ogg", 
				"Pressing/Pressing1.ogg"
			});
	}
	
	@Override
	public void step() {
		final Player player = Player.me;
		// Fades the spawn offset in over 20 steps.
		if (ren.spawn < 1) ren.spawn = Math.min(1, ren.spawn + 0.05f);
		int
			targetT = -1, closestT = -1;
		double 
			targetTDist = Double.MAX_VALUE,
			closestTDist = Double.MAX_VALUE;
		// targetT ends as the tower horizontally nearest the player and closestT as the tower
		// nearest the rotor; both stay -1 if there are no towers.
		for (int i = 0; i < towers.length; i++) {
			double dist = Calc.dist(player.pos.x(), player.pos.y(), towers[i].pos.x(), towers[i].pos.y());
			if (dist < targetTDist) {
				targetT = i;
				targetTDist = dist;
			}
			dist = Calc.dist(pos.x(), pos.y(), towers[i].pos.x(), towers[i].pos.y());
			if (dist < closestTDist) {
				closestT = i;
				closestTDist = dist;
			}
			
			if (dist < towers[i].outerRadius + safeRadius + 64) {
				double
					h1 = pos.z(),
					h2 = towers[i].pos.z() + towers[i].height;
			}
		}
		phaseTimer += 1;
		// Pulls the tail down with weight 2 at rest and weight 1 at speed 8, so the tail trails
		// flatter the faster the rotor flies.
		flyingChain[1].speed.add(gravity, 2 / (1 + speed.len() / 8));
		if (phase == PH_TAKEOFF) {
			// Take-off lasts 46 steps; lockOnTimer at MAX_VALUE hides the lock-on marker, which
			// render draws only below 6.
			if (phaseTimer > 45) {
				lockOnTimer = Double.MAX_VALUE;
				setPhase(PH_CIRCLING);
			}
		} else if (phase == PH_CIRCLING) {
			// Burned-out engines (maxForce at MIN) first wait 50 steps on hard mode or 200
			// otherwise, then gain 0.25/30 per step; going from 0.225 to 1.667 takes about 173
			// steps.
			if (maxForce < AVG_MAX_FORCE) {
				int burnoutSteps = ExtrasManager.me.isHardMode() ? 50 : 200;
				if (phaseTimer > burnoutSteps || maxForce > MIN_MAX_FORCE)
					maxForce += 0.25 / 30; // Boost progressively
			}
			
			// The rotor adopts the player's tower once within outerRadius + 3 × safeRadius of it;
			// to change towers it must first return inside the arena's inner circle, which sets
			// -1.
			if (currentTower == -1 || targetT == currentTower) {
				if (Calc.dist(pos.x(), pos.y(), towers[targetT].pos.x(), towers[targetT].pos.y()) < towers[targetT].outerRadius + safeRadius * 3)
					currentTower = targetT;
			} else {
				if (Calc.dist(pos.x(), pos.y(), arenaCenter.x(), arenaCenter.y()) <= arenaInnerRadius + safeRadius)
					currentTower = -1;
			}
			V3D centerPos; double desiredRadius; int direction;
			// Around the arena centre it orbits just inside the inner radius, and around a tower
			// just outside its outer radius, in the opposite sense.
			if (currentTower == -1) {
				centerPos = arenaCenter;
				desiredRadius = arenaInnerRadius - safeRadius;
				direction = 1;
			} else {
				centerPos = towers[currentTower].pos;
				desiredRadius = towers[currentTower].outerRadius + safeRadius;
				direction = -1;
			}
			
			// Landing is considered when the engines aren't burned out and the player stands on
			// the same tower, inside its radius, between 420 above the arena floor and the tower
			// top.
			boolean wantToLand = maxForce > MIN_MAX_FORCE &&
				!player.isInAir() && targetT == currentTower &&
				Calc.dist(player.pos.x(), player.pos.y(), towers[targetT].pos.x(), towers[targetT].pos.y()) < towers[targetT].outerRadius &&
				player.pos.z() >= arenaCenter.z() + 420 &&
				player.pos.z() < getTower().pos.z() + getTower().height;
			// Sweeping needs full cruising force, the player within 128 of a height 128 above the
			// tower top and over the tower, and the rotor itself higher than that and near its
			// orbit.
			boolean wantToSweep = maxForce >= AVG_MAX_FORCE && currentTower == targetT && 
					Math.abs(player.pos.z() - (towers[targetT].pos.z() + towers[targetT].height + 128)) < 128 &&
					Calc.dist(player.pos.x(), player.pos.y(), centerPos.x(), centerPos.y()) < towers[targetT].outerRadius + player.stdRadius &&
					pos.z() > towers[targetT].pos.z() + towers[targetT].height + 128 &&
					Calc.dist(pos.x(), pos.y(), centerPos.x(), centerPos.y()) < desiredRadius + 128;
			
			// Adds an angular lead of arenaRadius / (4π · desiredRadius) radians to the rotor's
			// bearing from the centre; h and v put the target on the desired circle at that angle,
			// so chasing it makes the rotor orbit.
			double desiredAngle = Calc.dir(centerPos.x(), centerPos.y(), pos.x(), pos.y()) + direction * arenaRadius / (4 * Math.PI * desiredRadius);
			double h = desiredRadius * Math.cos(desiredAngle), v = desiredRadius * -Math.sin(desiredAngle);
			flyingTarget.set(centerPos).add(h, v, 0);
			
			// Burned out, it aims for a weighted mean height: 3 parts its own z, 3 parts the
			// player's z + 128, and 1 part tower top + 384, divided by 7.
			if (maxForce <= MIN_MAX_FORCE) {
				flyingTarget.z((
						3 * pos.z() + 
						3 * (player.pos.z() + 128) + 
						towers[targetT].pos.z() + towers[targetT].height
						+ 384) / 7);
			} else if (currentTower == -1 || targetT == currentTower) {
				// It holds 384 above the tower top while the player is above the tower or near the
				// floor; otherwise it follows the player's height, with extra lift when landing,
				// clamped below the stair top.
				if (player.pos.z() >= towers[targetT].pos.z() + towers[targetT].height 
				|| player.pos.z() < arenaCenter.z() + 420) {
					flyingTarget.z(towers[targetT].pos.z() +
						towers[targetT].height + 384);
				} else flyingTarget.z(Calc.limit(player.pos.z() + (wantToLand ? 128 + player.speed.dot(V3D.Z) * 96 : 0), 
					arenaCenter.z() + 1000, 
					towers[targetT].pos.z() + towers[targetT].height - towers[targetT].stairVerticalRadius - 128));
			} else {
				flyingTarget.z(pos.z());
			}
					
			// Once sweepTimer passes SWEEP_DELAY + 60 the sweep carries on even if the conditions
			// lapse. Past SWEEP_DELAY the lock-on beeps with an interval of max(2, 60 − elapsed),
			// so 50 at 10 steps in. The pre-boost sound plays at 60 steps in and the boost fires
			// after 75.
			if (wantToSweep || sweepTimer - SWEEP_DELAY > 60) {
				if (sweepTimer > SWEEP_DELAY) {
					if (sweepTimer - SWEEP_DELAY < 31+40) {
						// Predicts the player's position 12 steps ahead using only horizontal
						// speed; the prediction stops updating 71 steps after the delay.
						candidateBoostTarget.set(player.pos).add(c0.set(player.speed).z(0), 12);
					}
					// Starting lockOnTimer at MAX_VALUE makes the first beep sound at once, since
					// it already exceeds any interval.
					int interval = Math.max(2, SWEEP_DELAY + 20 - (int) (sweepTimer - SWEEP_DELAY));
					lockOnTimer += 1;
					if (lockOnTimer >= interval) {
						Audio.play("lockOn", null, 0.8, null, sweepTimer - SWEEP_DELAY > 60 ? 1.125 : 1);
						lockOnTimer = 0;
					}
					if (sweepTimer - SWEEP_DELAY < 60 && sweepTimer - SWEEP_DELAY + 1 >= 60) 
						Audio.play("rotorPreBoost", pos, 0.95, speed, 1);
					if (sweepTimer - SWEEP_DELAY > 60 + 15) {
						Audio.play("rotorBoost", pos, 0.95, speed, 1);
						hitTargetDuringBoost = false;
						setPhase(PH_SWEEP);
						maxForce = MAX_MAX_FORCE;
						flyingTarget.set(candidateBoostTarget);
						// The sweep aims 96 below the tower top at the predicted point; the
						// PH_SWEEP branch then lifts the target if it is too low.
						flyingTarget.z(towers[targetT].pos.z() + towers[targetT].height - 96);
					}
				}
				sweepTimer += 1;
			}
			else {
				lockOnTimer = Double.MAX_VALUE;
				// Without a sweep in progress, sweepTimer drains by 0.5 per step toward 0.
				if (sweepTimer > 0) sweepTimer -= 0.5; else sweepTimer = 0;
				// Chases when the player is in state 10, the rotor is at full cruise, the player
				// lies within about 75.5° of its forward axis (dot > 0.25) and closer than 3000
				// units.
				if (player.state == 10 
				&& maxForce >= AVG_MAX_FORCE
				&& c0.set(player.pos).sub(pos).normalize().dot(ren.vX) > 0.25
				&& player.pos.sqDistance(pos) < Math.pow(50 * 60, 2)) {
					lockOnTimer = Double.MAX_VALUE;
					setPhase(PH_CHASE);
					chaseTimer = 0;
				}
				else if (wantToLand) {
					c1.set(towers[targetT].pos);
					// Landing spot: on the stair ring halfway between the tower's inner and outer
					// radius, on the rotor's side, at 2 radii above the ground found below a
					// height clamped to the stair range.
					c1.add(c0.set(pos).sub(towers[targetT].pos).z(0).normalize(), (towers[targetT].innerRadius + towers[targetT].outerRadius) / 2);
					c1.p[2] = World.me.getGround(c1.x(), c1.y(), Calc.limit(pos.z(), 
						arenaCenter.z() + 224, 
						towers[targetT].pos.z() + towers[targetT].height - towers[targetT].stairVerticalRadius), getSectionMask()) + 2 * radius;
					// Lands only if the spot is inside the tower's stair band and within 580 of
					// the player's predicted height, yet more than 512 above or below the player.
					if (
						(c1.p[2] > arenaCenter.z() + 160 &&
						c1.p[2] < towers[targetT].pos.z() + towers[targetT].height - towers[targetT].stairVerticalRadius) &&
						Math.abs(c1.p[2] - (player.pos.z() + 96 * player.speed.dot(V3D.Z))) < 580 && 
						Math.abs(c1.p[2] - player.pos.z()) > 512
					) {
							flyingTarget.set(c1);
							maxForce = LAND_MAX_FORCE;
							setPhase(PH_LAND);
					}
				}
			}
		} else if (phase == PH_SWEEP) {
			// While the rotor and its target are both below minZ, the target is raised 160 above
			// minZ and pushed along the travel direction by the tower centre's projection + 2 ×
			// outerRadius + 64, which carries it past the tower's far side.
			double minZ = towers[currentTower].pos.z() + towers[currentTower].height + radius + 160;		
			if (pos.z() < minZ && flyingTarget.z() < minZ) {
				flyingTarget.z(minZ + 160);
				c0.set(flyingTarget).sub(pos).z(0).normalize();
				c1.set(towers[currentTower].pos).sub(pos).z(0);
				double total = c1.dot(c0) + towers[currentTower].outerRadius * 2 + 64;
				flyingTarget.add(c0, total);
			}
			// Ends the sweep within 480 of a target above minZ: circling again if the player was
			// hit, otherwise engine failure and a fall.
			if (flyingTarget.z() >= minZ && pos.distance(flyingTarget) < 80 * 6) {
				if (!hitTargetDuringBoost) {
					maxForce = MIN_MAX_FORCE;
					Audio.play("engineFail", pos, 1, speed, 1);
					setPhase(PH_FALL);
				} else {
					maxForce = AVG_MAX_FORCE;
					sweepTimer = 0;
					setPhase(PH_CIRCLING);
				}
				sweepTimer = 0;
				currentTower = closestT;
				lockOnTimer = Double.MAX_VALUE;
			}
		} else if (phase == PH_BOOST) {
			double meDistCenter = Calc.dist(arenaCenter.x(), arenaCenter.y(), pos.x(), pos.y());
			// Ground contact during a boost calls hit with 3 damage and no impulse, which damages
			// the rotor unless the player is touching the blades.
			if (gnd > 0) hit(this, 3, z, 0);
			else if (
				meDistCenter > arenaRadius - safeRadius - 64 ||
				hitTargetDuringBoost ||
				pos.distance(flyingTarget) < 80 * 0.6
			) {
				if (!hitTargetDuringBoost) {
					maxForce = MIN_MAX_FORCE;
					Audio.play("engineFail", pos, 1, speed, 1);
					setPhase(PH_FALL);
				} else {
					maxForce = AVG_MAX_FORCE;
					sweepTimer = 0;
					setPhase(PH_CIRCLING);
				}
				currentTower = closestT;
				sweepTimer = 0;
				lockOnTimer = Double.MAX_VALUE;
			}
		} else if (phase == PH_LAND) {
			double gnd = World.me.getGround(pos, getSectionMask());
			// High above the arena floor, a target more than 256 above the ground is brought down
			// to 2 radii above it.
			if (gnd > arenaCenter.z() + 320 && flyingTarget.z() > gnd + 256) {
				flyingTarget.p[2] = gnd + 2 * radius;
			}
		
			// pull the tail under the body
			flyingChain[1].pos.accelerateTowards(c0.set(pos).add(0, 0, -radius), 1 * (radius) / 30);
			flyingChain[1].speed.accelerate(-0.1);
			
			// turn sideways along the wall, towards the player
			V3D targetX = c0.set(pos).sub(getTower().pos).z(0).setCross(V3D.Z).normalize();
			if (c1.set(player.pos).sub(pos).dot(targetX) < 0) targetX.multiply(-1);
			// Blends vX halfway toward the tangent, then rebuilds vY = vZ × vX and vX = vY × vZ,
			// keeping vZ and an orthonormal frame.
			ren.vX.add(targetX, 1 / 2d);
			ren.vY.setCross(ren.vZ, ren.vX).normalize();
			ren.vX.setCross(ren.vY, ren.vZ);
			
			// Touchdown needs the rotor and its tail nearly still, upright (vZ.z > 0.8) and
			// aligned with the stairs.
			if (pos.distance(flyingTarget) < 16 &&
				speed.len() < 2 &&
				flyingChain[1].speed.len() < 2 &&
				ren.vZ.z() > 0.8 &&
				ren.vX.dot(targetX) > 0.9
			) {
				setState(LAND);
				setPhase(PH_TRAVERSE);
			}
		} else if (phase == PH_TRAVERSE) {
			// c0 becomes the player's point on the stair ring, 128 above them, so playerGround is
			// the stair height there.
			c0.set(player.pos).sub(getTower().pos).z(0).normalize();
			c0.multiply((getTower().innerRadius + getTower().outerRadius) / 2);
			c0.add(getTower().pos).z(player.pos.z() + 128);
			double playerGround = World.me.getGround(c0, getSectionMask());
			double approxGround = pos.z() - radius;
			// facingUpwards is whether vY points along the tower's outward radial, which serves as
			// the uphill sense; XOR with the player being below makes facingPlayer mean the body
			// faces along the stairs toward the player.
			boolean
				facingOutwards = c0.set(pos).sub(getTower().pos).z(0).normalize().dot(ren.vX) > 0.7,
				facingUpwards = c0.set(pos).sub(getTower().pos).z(0).dot(ren.vY) > 0,
				facingPlayer = facingUpwards ^ (playerGround < approxGround),
				
				wantToTakeOff = 
					player.pos.z() < arenaCenter.z() + 224 || 
					Calc.dist(getTower().pos.x(), getTower().pos.y(), player.pos.x(), player.pos.y()) > 
					getTower().outerRadius + safeRadius * 3 
					|| player.pos.z() > pos.z() - getTower().stairVerticalRadius 
					+ getTower().height / (getTower().quarterTurns / 4.0)
					|| player.pos.z() > getTower().pos.z() + getTower().height
					|| pos.z() > getTower().pos.z() + getTower().height - getTower().stairVerticalRadius
					|| takeOffTimer > 20;
			// takeOffTimer gains 1 per step while take-off is wanted and loses 0.5 otherwise;
			// leaving needs it above 20.
			if (wantToTakeOff) takeOffTimer++;
			else if (takeOffTimer > 0) takeOffTimer -= 0.5;
			
			boolean high = pos.z() > getTower().pos.z() + getTower().height - getTower().stairVerticalRadius;
				
			if (state == STAND) {
				if (takeOffTimer > 20 || wantToTakeOff)
					if (takeOffTimer > 20) {
						// When leaving, it first turns outward unless it is already near the stair
						// top; otherwise it jumps at half cruising force.
						if (
							!facingOutwards &&
							!(pos.z() > getTower().pos.z() + getTower().height - getTower().stairVerticalRadius - 128)
						) {
							setState(TURNLEFT);
							mirror = facingUpwards;
						} else {
							setState(JUMP);
							setPhase(PH_TAKEOFF);
							maxForce = AVG_MAX_FORCE / 2;
							takeOffTimer = 0;
						}
					} else ;
				else if (facingOutwards) {
					setState(TURNLEFT);
					mirror = playerGround < approxGround;
				} else if (!facingPlayer) {
					setState(TURNLEFT);
					mirror = facingUpwards;
				} else if (frame > 4) {
					setState(WALK);
					phaseTimer = 0;
				}
			} else if (state == WALK || state == RUN) {
				// Stops walking when it no longer faces the player or the player leaves the tower
				// area or its height range; halving speed damps the stop.
				if (!facingPlayer || (player.pos.z() > getTower().pos.z() + getTower().height) || player.pos.z() < arenaCenter.z() + 224
				|| Calc.dist(getTower().pos.x(), getTower().pos.y(), player.pos.x(), player.pos.y()) > getTower().outerRadius + safeRadius) {
					setState(STAND);
					speed.multiply(0.5);
				} else {
					// Near the stair top it jumps off at twice cruising force.
					if (high) {
						setState(JUMP);
						setPhase(PH_TAKEOFF);
						maxForce = AVG_MAX_FORCE * 2;
						takeOffTimer = 0;
					} else {
						// The next step target is 32 units along the stair tangent, scaled
						// radially by d4 back onto the ring midway between inner and outer radius.
						V3D targetX = c0.set(pos).sub(getTower().pos).z(0).setCross(V3D.Z).normalize();
						if (playerGround < approxGround)
							targetX.multiply(-1);
						V3D target = pos.clone();
						target.add(targetX, 32);
						double
							d4 = Calc.dist(getTower().pos.x(), getTower().pos.y(), target.x(), target.y());
						d4 = ((getTower().innerRadius + getTower().outerRadius) / 2 / d4);
						target.p[0] = getTower().pos.p[0] + (target.p[0] - getTower().pos.p[0]) * d4;
						target.p[1] = getTower().pos.p[1] + (target.p[1] - getTower().pos.p[1]) * d4;
						
						target.p[2] = World.me.getGround(target.p[0], target.p[1], target.p[2] + 32, getSectionMask());
						double baseSpeed, spMult;
						// Walking goes at 0.09 × scale × (1…2), ramping up over 75 steps, then
						// switches to RUN; phaseTimer keeps counting, so running starts at 0.26 ×
						// 1.75 × scale ≈ 13.9 per step and reaches ×3.75 after 180 more steps.
						if (state == WALK) {
							baseSpeed = 0.09;
							spMult = 1 + Math.min(1, phaseTimer / 75);
							if (phaseTimer > 75) setState(RUN);
						} else {
							baseSpeed = 0.26;
							spMult = 1.75 + Math.min(2, (phaseTimer - 75) / 90);
						}
						// Raises the stair point to body height along the up axis; this chain
						// overwrites target in place, so target now holds the velocity.
						speed.set(target.add(z, radius - 16).sub(pos).normalize().multiply(scale * baseSpeed * spMult));

						// Because target is now the velocity, this adds half its unit direction to
						// vX, turning the body to face the way it walks.
						ren.vX.add(target, 0.5 / target.len());
						ren.vY.setCross(ren.vZ, ren.vX).normalize();
						ren.vX.setCross(ren.vY, ren.vZ);
					}
				}
			}
		} else if (phase == PH_CHASE) {
			// Boost when the player has left the platform or the chase is under way.
			boolean wantToBoost = Calc.dist(player.pos.x(), player.pos.y(), towers[targetT].pos.x(), towers[targetT].pos.y()) > towers[targetT].outerRadius || chaseTimer > 10;
			
			// For the first 16 chase steps the rotor aims behind the player by minDist = 40 +
			// stdRadius + 136. f = d3·m1·m2 grows when the player is well ahead along both bodies'
			// forward axes and is moving in the rotor's direction of travel; f raises the force
			// above 1.8 and leads the target by 64f of the player's speed.
			if (chaseTimer <= 15) {
				double minDist = (40 + player.stdRadius + 17 * 8);
				flyingTarget.set(player.pos).add(player.vX, -minDist);
				c0.set(player.pos).sub(pos);
				double 
					m1 = Math.max(0, c0.dot(ren.vX) - minDist / 1.67) / 2048,
					m2 = Math.max(0, c0.dot(player.vX) - minDist / 1.67) / 2048,
					d3 = Math.max(0, player.speed.dot(c1.set(speed).normalize()));
				double f = d3 * m1 * m2;
				maxForce = CHASE_MAX_FORCE + f * 6;
				flyingTarget.add(player.speed, f * 64);
			}
			int interval;
			if (chaseTimer <= 20 && wantToBoost) {
				// Beeps every 2 steps once the chase count has begun; before that every 2 +
				// distance²/64000 steps, so 800 units away gives 12.
				interval = chaseTimer > 0 ? 2 : 2 + (int) player.pos.sqDistance(pos)/64000;
				lockOnTimer += 1;
				if (lockOnTimer >= interval) {
					Audio.play("lockOn", null, 0.8, null, chaseTimer > 0 ? 1.125 : 1);
					lockOnTimer = 0;
				}
			} else {
				interval = Integer.MAX_VALUE;
				lockOnTimer = Double.MAX_VALUE; // no lock-on
			}
			
			// If the player lands or drops low early, the chase is abandoned. sweepTimer is primed
			// after takeOffAvoidTower, whose setPhase zeroes it, so a later sweep starts already
			// past the delay.
			if (chaseTimer <= 10 && (!player.isInAir() || player.pos.z() < arenaCenter.z() + 320)) {
				takeOffAvoidTower(closestT);
				sweepTimer = SWEEP_DELAY + Math.max(0, SWEEP_DELAY - interval);
			} else if (
				(c0.set(player.pos).sub(pos).normalize().dot(ren.vX) > 0.1 && player.pos.sqDistance(pos) < Math.pow(radius + player.stdRadius + 25 * 8, 2)
				|| chaseTimer > 0) && wantToBoost
			) {
				if (chaseTimer + 1 >= 10 && chaseTimer < 10) Audio.play("rotorPreBoost", pos, 0.95, speed, 1);
				chaseTimer += 1;
			}
			if (chaseTimer < 10 + 12) {
				// The boost point is the player's position plus twice the vector from the rotor to
				// the player 32 steps ahead, so the dash overshoots past the player.
				candidateBoostTarget.set(player.pos).add(player.speed, 32).sub(pos).multiply(2);
				candidateBoostTarget.add(player.pos);
			}
			// Boosts 26 steps into the count, with the target held at least 128 above the arena
			// floor.
			if (chaseTimer > 10 + 15) {
				Audio.play("rotorBoost", pos, 0.95, speed, 1);
				hitTargetDuringBoost = false;
				setPhase(PH_BOOST);
				maxForce = MAX_MAX_FORCE;
				currentTower = closestT;
				flyingTarget.set(candidateBoostTarget);
				if (flyingTarget.z() < arenaCenter.z() + 128) 
					flyingTarget.p[2] = arenaCenter.z() + 128;
			}
		} else if (phase == PH_DAMAGED) {
			// Random explosions go off during the first 50 damaged steps, or throughout the dying
			// sequence.
			if (Scene.blink == 0 && Math.random() < 0.5 &&
			(phaseTimer < 50 || life <= 0)
				) {
				Audio.play("explosion3", pos, 0.8, speed, 1);
				new Explosion(
					pos.clone().add(32 - 64 * Math.random(), 32 - 64 * Math.random(), 32 - 64 * Math.random()), 
					3, false);
			}
			
			// Flings the tail backward and upward relative to the body.
			flyingChain[1].speed.set(speed).add(ren.vX, -16).add(ren.vZ, 16);
			
			// Dying sequence: at step 91 it starts smoking, from 111 it slows time to 0.25 with
			// the camera on the rotor, at 126 it restores time and the player camera, and after
			// 150 it explodes and destroys itself.
			if (life <= 0) {
				if (phaseTimer > 90 + 60) {
					new Explosion(pos.clone(), 3, false);
					Audio.play("explosion5", pos, 1, speed, 1);
					this.destroy();
				} else if (phaseTimer > 90) {
					if (Scene.fourstage == 0) {
						Smoke i = new Smoke(pos.clone().add(stdRadius * (Math.random() - 0.5), stdRadius * (Math.random() - 0.5), stdRadius * (Math.random() - 0.5)));
						i.duration = 60;
						i.xScale = 2.1f;
						i.yScale = i.xScale;
						i.maxAlpha = 1;
						i.speed.add(speed, 0.25).add(gravity, -4);
						i.color = GFX.BLACK.clone();
					}
					
					if (phaseTimer > 90 + 35) {
						if (Camera.me.getTarget() != Player.me) {
							Scene.time = 1;
							Camera.me.setTarget(Player.me);
							Camera.me.setTargetMode(0, V3D.Z);
						}
					} else if (phaseTimer > 90 + 20) {
						if (Camera.me.getTarget() == Player.me) {
							Scene.time = 0.25f;
							Camera.me.setTarget(this);
							Camera.me.setTargetMode(1, V3D.Z);
							Camera.me.zoom = 1;
						}
					}
				}
			} else if (phaseTimer > 90 || (gnd > 0 && speed.sqLen() < 1 && phaseTimer > 30)) {
				takeOffAvoidTower(closestT);
			}
		} else if (phase == PH_FALL) {
			// A fall lasts 60 steps on hard mode or 150 otherwise, and ends early on resting
			// ground contact or when the rotor is below 384 above the floor.
			int fallSteps = ExtrasManager.me.isHardMode() ? 60 : 150;
			if (phaseTimer > fallSteps || (gnd > 0 && speed.sqLen() < 1 && phaseTimer > 30) || pos.z() < arenaCenter.z() + 384) {
				float oldPhaseTimer = phaseTimer;
				takeOffAvoidTower(closestT);
				// takeOffAvoidTower zeroes phaseTimer; putting it back makes a fall longer than 45
				// steps pass straight to circling next step, and MIN force keeps circling's
				// burnout wait in effect.
				phaseTimer = oldPhaseTimer;
				maxForce = MIN_MAX_FORCE;
			}
		}
		
		flyingChain[0].updatePosition(pos.x(), pos.y(), pos.z());
		
		// Bumping and shaking
		AttackTarget.collisions(this);
		// gnd rising to 1 from below marks a new contact. Grounded phases and jumps turn toward
		// the player and stomp; otherwise the speed change is applied a second time, doubling the
		// rebound, with a metal sound and sparks.
		if (gnd == 1 && lastGnd < 1) {
			if (phase == PH_TRAVERSE || phase == PH_NULL || state == JUMP) {
				V3D targetX = c0.set(pos).sub(getTower().pos).z(0).setCross(V3D.Z).normalize();
				if (c1.set(player.pos).sub(pos).dot(targetX) < 0) targetX.multiply(-1);
				ren.vX.add(targetX, 1 / 4d);
				ren.vY.setCross(ren.vZ, ren.vX).normalize();
				ren.vX.setCross(ren.vY, ren.vZ);
				clop(3);
			} else {
				speed.add(c0.set(speed).sub(lastSpeed));
				int i = 1 + (int) (Math.random() * 3);
				Audio.play("metal" + i, pos, 1, speed, 1);
				new LineSpark(pos.clone().add(z, -radius), z.clone().multiply(radius * 2), radius * 1.8, 12, 15);
			}
		}
		lastSpeed.set(speed);
		lastGnd = gnd;
		// gnd decays by 0.1 per step, so contact lingers for 10 steps after the last touch.
		if (gnd > 0) {
			gnd -= 0.1;
		} else
			gnd = 0;
			
		// Step the rotor based on gnd:
		if (gnd > 0) {
			flyingTimer = 0;
			// On the ground the body stands along the entity's up axis z, and its side axes are
			// rebuilt around it.
			if (!ren.vZ.equals(z)) {
				ren.vZ.set(z);
				ren.vX.setCross(ren.vY, ren.vZ).normalize();
				ren.vY.setCross(ren.vZ, ren.vX);
			}
			
		} else {
			flyingTimer += 1;
			// In the air vZ eases toward the tail direction, with a weight that grows from 0 to
			// 0.25 over 75 steps, or fully when damaged.
			ren.vZ.makeAverage(
				c0.set(flyingChain[0].pos).sub(flyingChain[1].pos).normalize(), 
				phase == PH_DAMAGED ? 1 : Calc.limit(flyingTimer / 300, 0, 0.25)
			).normalize();
			ren.vX.setCross(ren.vY, ren.vZ).normalize();
			double d4 = speed.len();
			if (d4 > 0 && phase != PH_DAMAGED)
				ren.vX.add(c0.set(speed).multiply((Calc.limit(d4 / 32, 0, 0.25) / d4)));
			ren.vY.setCross(ren.vZ, ren.vX).normalize();
			ren.vZ.setCross(ren.vX, ren.vY);
		}
		
		// Burned-out engines trail black smoke that grows with phaseTimer and fades out completely
		// by step 200.
		if (state == FLY && Scene.blink == 0 && (maxForce <= MIN_MAX_FORCE)) {
			Smoke i = new Smoke(targetEngine[Scene.fourstage < 2 ? 1 : 0].pos.clone().add(stdRadius * (Math.random() - 0.5), stdRadius * (Math.random() - 0.5), stdRadius * (Math.random() - 0.5)));
			i.duration = 60;
			i.xScale = 0.5f + 0.88f * phaseTimer / 300;
			i.yScale = i.xScale;
			i.maxAlpha = 1 - phaseTimer / 200;
			i.speed.add(speed, 0.25).add(gravity, -4);
			i.color = GFX.BLACK.clone();
		}
		
		if (state == FLY && !(phase == PH_DAMAGED || phase == PH_FALL)) {
			// Spring-damper steering: the offset to the target minus 8 (chase: 4) times the
			// velocity. Magnitude is distance/16 capped at maxForce, e.g. 160 units off at rest
			// gives 10, capped to 1.667. Gravity is cancelled.
			flyingForce.set(flyingTarget).sub(pos).add(speed, phase == PH_CHASE ? -4 : -8);
			double d3 = flyingForce.len();
			if (d3 > 0) 
				flyingForce.multiply(Calc.limit((d3) / 16,0, maxForce) / d3);
			flyingForce.add(gravity, -1);
			speed.add(flyingForce, 1);
			
			// Spin follows the force, clamped to [0.733, 3.3] and eased 1/6 of the way per step.
			targetRotorSp = (float) Calc.limit(0.5f + 0.05f + flyingForce.len(), HIGH_ROTOR_SP * 2 / 3, HIGH_ROTOR_SP * 3);
			ren.rotorAngleSp = (float) ((5f * ren.rotorAngleSp + targetRotorSp * 1d) / 6d);
		} else {
			// Without powered flight the spin target creeps up to 0.55, or is 0.1375 while
			// falling. Spin rises 0.5/60 per step, drops 0.5/6 per step, and snaps to the target
			// within 1/30.
			if (phase == PH_FALL) targetRotorSp = 0.55f / 4;
			else if (targetRotorSp < 0.55f) targetRotorSp += 0.1 / 30;
			else targetRotorSp = 0.55f;
			if (Math.abs(ren.rotorAngleSp - targetRotorSp) < 1.0 / 30) 
				ren.rotorAngleSp = targetRotorSp;
			else if (ren.rotorAngleSp < targetRotorSp)
				ren.rotorAngleSp += 0.5 / 60;
			else if (ren.rotorAngleSp > targetRotorSp)
				ren.rotorAngleSp -= 0.5 / 6;
		}
		// delta is the spin relative to HIGH_ROTOR_SP, limited to 1.5 for one loop parameter, with
		// its cube root halved for the other.
		final float delta = ren.rotorAngleSp / HIGH_ROTOR_SP;
		Audio.update(sound, pos, Calc.limit(delta, 0, 1.5), speed, Math.pow(delta, 1 / 3d) / 2);
		
		ren.advanceRotorAngle();
				
		/* AbstractWater-related FX */
		this.stepWaterFX();
		
		// Quadratic drag toward the wind: a relative speed of 20 gives 400 × 0.0014 = 0.56 of
		// change per step.
		speed.accelerateTowards(World.me.wind(pos), 1 * (speed.sqDistance(World.me.wind(pos)) * this.friction));
		
		super.step();
		
		World.me.shadows().addShadow(this, radius * 1.5);
		
		// Runs after super.step so the animation and impulse act on the moved body; computeEngine
		// reads the chest bone from this frame and engineMatrix from the last render.
		this.stepAnimationState(closestT);
		
		this.ren.computeFrame((int) frame, interp, mirror);
		
		computeEngine(LEFT);
		computeEngine(RIGHT);
		
		for (TailLink t : flyingChain) { t.stringPhysics(); t.updateBone(0.5f); }
	}
	
	private void stepWaterFX() {
		AbstractWater w = World.me.getWater(pos.x(), pos.y(), pos.z(), this.getSectionMask());
		double	waterZ;
		// Without water, waterZ at -MAX_VALUE fails every height test below.
		if (w == null) {
			waterZ = -Double.MAX_VALUE;
		} else {
			waterZ = w.getHeight(pos.x(), pos.y());
		}
		float f;
		if (isSwimming)
			f = 0.7f + Math.abs(ren.rotorAngleSp) + 0.3f * (float) Math.sin(4*Math.PI* ((frame-681)/29));
		else 
			f = Calc.limit(Math.abs(ren.rotorAngleSp) / 3 * Calc.limit(1 - (float) (pos.p[2] - waterZ) / 320f, 0, 1), 0, 3);
		if (f > 0 && w != null) {
			if (isSwimming) {
				f /= 4;
			}
			else {
				w.splash(pos.p[0], pos.p[1], 1, f / 3, (int) (15 * f));
			}
			if (Scene.fourstage == 0) {
				SpeedSplash i = new SpeedSplash(new V3D(pos.x(), pos.y(), waterZ + 4 * 3 * f));
				i.duration = 45;
				i.slowness = 8;
				i.maxAlpha = 0.1f * f;
				i.targetScale = f * (float) Math.signum(Math.random() - 0.5);
				i.yScaleMultiplier = 5/4f;
				i.yScale = i.xScale;
				i.speed.add(Player.me.speed, 0.5).add(0, 0, 1);
				i.color = GFX.WHITE.clone();
			}
		}
		
		// Entering at 8 above the surface but leaving only at 16 gives hysteresis, so the rotor
		// doesn't flicker between states.
		if (pos.z() < waterZ + 8 && !isSwimming) {
			splash(1, w, waterZ);
			isSwimming = true;
		}
		if (pos.z() > waterZ + 8*2 && isSwimming) {
			isSwimming = false;
			splash(0.5f, w, waterZ);
		}
		
		// Below the surface, vertical speed eases toward 2 and height moves 1/8 of the way back to
		// the surface each step.
		if (pos.z() < waterZ) { //pushbackforce 
			speed.p[2] = (speed.p[2] * 7 + 2) / 8;
			pos.p[2] = (pos.p[2] * 7 + 1 * waterZ) / 8;
		}
	}
	
	/**
	 * f is 1 on entering and 0.5 on leaving; the splash halves vertical speed and moves the body a
	 * third of the way toward the surface.
	 */
	protected void splash(float f, AbstractWater w, double waterZ) {
		String s = "splash";
		Audio.play(s, pos, 0.2 + 0.8 * f, speed, 0.9 + 0.2 * f);
		SpeedSplash i = new SpeedSplash(new V3D(pos.x(), pos.y(), waterZ + 10));
		i.duration = 60;
		i.slowness = 8;
		i.maxAlpha = 1 * f;
		i.targetScale = (1 + f) * (float) Math.signum(Math.random() - 0.5);
		i.yScaleMultiplier = 3 / 2f;
		i.yScale = i.xScale;
		i.speed.p[2] += 4; // splash effect!
		speed.p[2] /= 2; // Viscosity
		pos.p[2] = (pos.p[2] * 2 + 1 * waterZ) / 3;
		w.splash(pos.x(), pos.y(), 1, f / 2, (int) (60 * f));
	}
	
	/**
	 * Sets the target radially outward from the given tower at outerRadius + 4 × safeRadius, at
	 * the current height, then re-enters take-off at cruising force with no pose blend.
	 */
	private void takeOffAvoidTower(int closestT) {
		flyingTarget.set(pos).sub(towers[closestT].pos).z(0).normalize();
		flyingTarget.multiply(towers[closestT].outerRadius + safeRadius * 4);
		flyingTarget.add(towers[closestT].pos);
		flyingTarget.z(pos.z());
		currentTower = closestT;
		setPhase(PH_TAKEOFF);
		maxForce = AVG_MAX_FORCE;
		interp = 1;
	}

	private VolSpiralTower getTower() {
		return towers[currentTower];
	}

	/**
	 * Set new phase, resetting the phase timer.
	 * @param newPhase the phase to shift to on the FSM.
	 */
	private void setPhase(int newPhase) {
		if (phase == PH_CHASE) maxForce = AVG_MAX_FORCE;
		phase = newPhase;
		if (newPhase == PH_TAKEOFF) sweepTimer = 0;
		phaseTimer = 0;
	}
	
	private void stepAnimationState(int closestT) {
		final float
			pFrame = frame;
		
		if (state == FLY) {
			if (phase == PH_DAMAGED) {
				// The damaged pose moves through frames 171 to 179 over 720 steps.
				frame = 171 + Calc.limit(phaseTimer / 90f, 0, 8);
				interp = 1f;
			} else {
				// In flight the frame eases 1/8 per step toward 150 plus half the forward speed,
				// capped at 20 extra frames.
				frame = (float) ((7 * frame + (1) * (150 + Calc.limit(speed.dot(ren.vX) / 2, 0, 20))) / 8);
				interp = 1/2f;
			}
			
			// Flying while touching ground for over 60 steps counts as stuck and triggers a
			// take-off away from the tower.
			if (gnd > 0) {
				stuckageTimer += 1;
				if (stuckageTimer > 60) {
					takeOffAvoidTower(closestT);
				}	
			} else {
				if (stuckageTimer > 0) stuckageTimer -= 0.5;
			}
		} else {
			stuckageTimer = 0;
			if (state == WALK) {
				// Walking advances 1 to 2 frames per step; footstep sounds play whenever the frame
				// crosses one of the listed foot-contact frames.
				frame += 1 * (1 + Math.min(1, phaseTimer / 75));
				if (Calc.passed(pFrame, frame, 11 * 5) || Calc.passed(pFrame, frame, 8 * 5))
					clop(1);
				if (Calc.passed(pFrame, frame, 36) || Calc.passed(pFrame, frame, 51))
					clop(2);
			} else if (state == RUN) {
				frame += 1 * (7/4f + Math.min(2, (phaseTimer - 75) / 90));
				if (Calc.passed(pFrame, frame, 201) || Calc.passed(pFrame, frame, 207))
					clop(1);
				if (Calc.passed(pFrame, frame, 200) || Calc.passed(pFrame, frame, 205))
					clop(2);
			} else {
				if (state == JUMP || state == TURNLEFT) frame += 3f / 2;
				else frame += 1;
			
				if (Calc.passed(pFrame, frame, 33 * 2) || Calc.passed(pFrame, frame, 39 * 2) || Calc.passed(pFrame, frame, 42  *2))
					clop(1);
				if (Calc.passed(pFrame, frame, 36 * 2) || Calc.passed(pFrame, frame, 43 * 2 + 1))
					clop(2);
				if (Calc.passed(pFrame, frame, 107))
					clop(1);
				if (Calc.passed(pFrame, frame, 109))
					clop(2);
			}
			if (interp < 1) interp += 1 / 6d; else interp = 1;
		}
		
		// Jump impulse at the take-off frame
		if (frame >= 106 && pFrame < 106) {
			double
				h = 9, 
				v = 5;
			speed.add(ren.vX, h).add(ren.vZ, v);
			pos.p[2] += 8;
			flyingTarget.set(pos).add(ren.vX, 1000).add(ren.vZ, 256);
		}
		// At the end of a block, JUMP becomes FLY and LAND becomes STAND. TURNLEFT becomes STAND
		// after a quarter turn: vX and vY swap, and mirror picks which one is negated. Other
		// states loop back 30 frames.
		if (frame >= (state + 1) * 30) {
			if (state == JUMP) {
				setState(FLY);
			} else if (state == LAND) {
				setState(STAND);
			} else if (state == TURNLEFT) {
				setState(STAND);
				c0.set(ren.vX);
				ren.vX.set(ren.vY);
				ren.vY.set(c0);
				if (mirror) ren.vY.multiply(-1);
				else ren.vX.multiply(-1);
				mirror = false;
				interp = 1;
			} else {
				frame -= 30;
			}
		}
	}
	
	/**
	 * n picks the step sound, capped at heavyStep2, and the dust grows larger and more opaque as n
	 * rises.
	 */
	private void clop(int n) {
		String snd = "heavyStep" + Math.min(2, n); 
		Audio.play(snd, pos, 1, speed, 1);
		if (n > 0) {
			Smoke i = new Smoke(pos.clone().add(ren.vZ, -radius * 0.75));
			i.speed.add(speed, 0.25);
			i.color = GFX.GRAY.clone();
			i.xScale *= 2 + 0.2f * n;
			i.yScale = i.xScale;
			i.maxAlpha = 0.25f + 0.1f * n;
			i.color[3] = i.maxAlpha;
		}
	}
	
	@Override
	public void alarmTriggered(int index) {
		if (index == 0) {
			if (activated)
				System.err.println("Warning: Rotor destroyed before it was activated?");
			else
				activate();
		}
	}
	
	/**
	 * In flight an engine aims along the steering force, splayed 0.25 outward along the master
	 * bone's first axis; components toward the wrong side of vY and any downward vZ part are
	 * removed. On the ground it takes the chest's second axis with small side and up offsets.
	 */
	private void computeEngine(int side) {
		int direction = side == RIGHT ? 1 : -1;
		V3D targetX;
		if (state == FLY) {
			targetX = flyingForce.clone().normalize().add(
				ren.master.units[0][0] * -direction * 0.25, 
				ren.master.units[1][0] * -direction * 0.25, 
				ren.master.units[2][0] * -direction * 0.25
			);
			double dot = targetX.dot(ren.vY);
			if (dot < 0 && side == RIGHT || dot > 0 && side == LEFT)
				targetX.add(ren.vY, -dot);
			dot = targetX.dot(ren.vZ);
			if (dot < 0)
				targetX.add(ren.vZ, -dot);
			targetX.normalize();
		} else {
			double f = 1, s = 0.25 * -direction, u = 0.25;
			targetX = c0.set(
				ren.chest.units[0][1] * f + ren.chest.units[0][0] * s + ren.chest.units[0][2] * u, 
				ren.chest.units[1][1] * f + ren.chest.units[1][0] * s + ren.chest.units[1][2] * u,
				ren.chest.units[2][1] * f + ren.chest.units[2][0] * s + ren.chest.units[2][2] * u
			);
			targetX.normalize();
		}
		// On the first call the axes are created from the target; after that the engine direction
		// eases a quarter of the way toward it each step.
		if (ren.engineX[side] == null) {
			ren.engineX[side] = targetX.clone(); 
			ren.engineY[side] = new V3D(); 
			ren.engineZ[side] = new V3D(); 
		} else
			ren.engineX[side].makeAverage(targetX, 0.25).normalize();
		V3D
			targetZ = c0.set(0, 0, 1);
		// Up can't serve as the reference when the engine points along it, because the cross
		// product would vanish; -Y is used then.
		if (ren.engineX[side].isMultipleOf(targetZ)) targetZ.set(0, -1, 0);
		V3D
			targetY = c1.setCross(ren.engineX[side], targetZ).normalize();
		targetZ.setCross(targetY, ren.engineX[side]);
		
		ren.engineY[side].set(targetY);
		ren.engineZ[side].set(targetZ);
		
		float[] t = ren.engineMatrix[side];
		// The engine's world position comes from the translation that renderRotor wrote into
		// engineMatrix, in model units times scale.
		targetEngine[side].pos.set(new V3D(t[12], t[13], t[14]).multiply(scale).add(pos));
		
		// The blades hurt the player unless they are invulnerable or mid-dash (dashTimer 9–20); a
		// boost hurts them even mid-dash.
		if (
			!Player.me.isInvulnerable() &&
			isPlayerHittingBlades(side, 1d) && (
				Player.me.dashTimer < 9 || Player.me.dashTimer > 20 || phase == PH_BOOST
			)
		) {
			if (phase == PH_BOOST || phase == PH_SWEEP) hitTargetDuringBoost = true;
			// c1 still holds the blade centre from isHittingBlades, so the smash appears midway
			// between it and the player.
			new Smash(c1.clone().add(Player.me.pos.clone()).multiply(0.5), GFX.YELLOW, 14f);
			Player.me.hit(14f, c0.set(speed).add(ren.vX, 10), 
				Math.min(Player.me.stdRadius - 1, c0.len()) / c0.len() // make sure that even if we're inside we get pushed away
			);
		}
	}

	/**
	 * Burned-out engines never hurt a player who is mid-dash.
	 */
	private boolean isPlayerHittingBlades(int side, double depthToleranceMultiplier) {
		if (maxForce <= MIN_MAX_FORCE && Player.me.dashTimer >= 9 && Player.me.dashTimer <= 20) return false;
		return isHittingBlades(Player.me.pos, Player.me.speed, Player.me.radius, side, depthToleranceMultiplier);
	}

	private boolean isHittingBlades(V3D pos, V3D speed, double radius, int side, double depthToleranceMultiplier) {
		// The blade disc centre sits 1.1 × scale ahead of the engine along its spin axis.
		c1.set(targetEngine[side].pos).add(ren.engineX[side], 1.1 * scale);
		double 
			fDist = c0.set(pos).sub(c1).dot(ren.engineX[side]),
			// Extra depth tolerance for the speed towards the blades
			fTol = Math.max(0, -c2.set(speed).sub(this.speed).dot(ren.engineX[side])),
			sDist = c0.set(pos).sub(c1).dot(ren.engineY[side]),
			uDist = c0.set(pos).sub(c1).dot(ren.engineZ[side]),
			rDist = Calc.dist(sDist, uDist);
		// A hit needs the body within a slab around the disc, thickened by the closing speed, and
		// within radius + 1.5 × scale (1.7 grounded) of the axis; at scale 30.46 a flying disc
		// reaches about 45.7 beyond the player's radius.
		if (Math.abs(fDist) < radius + fTol + 0.1 * scale * depthToleranceMultiplier && 
			rDist < radius + (state == FLY ? 1.5 : 1.7) * scale) {
			return true;
		}
		return false;
	}
	
	@Override
	public void destroy() {
		if (lightEngineLeft != -1) GFX.freeLight(lightEngineLeft, this);
		if (lightEngineRight != -1) GFX.freeLight(lightEngineRight, this);
		// A defeated rotor already started its music fade in defeat, so this only stops music for
		// an activated rotor that wasn't defeated.
		if (!dead && activated) Audio.stopMusic(0);
		Audio.stop(sound);
		super.destroy();
		if (Overlay.boss == this) Overlay.boss = null;
	}

	/**
	 * Holds the visual state: body axes, spawn fade, rotor angle and spin, and per-engine frames
	 * and matrices, shared with the owning Rotor's step.
	 */
	public static class Renderer extends EnemyRenderer {
		
		public final SphereEntity se;
		
		V3D vX, vY, vZ;
		float spawn;
		public float 
			rotorAngle = 0,
			rotorAngleSp = 0f;
		public boolean boost;
		
		float[][] engineMatrix = new float[][] { new float[16], new float[16] };
		public V3D[] engineX = new V3D[2], engineY = new V3D[2], engineZ = new V3D[2];
		
		Armature armature;
		FutureProcedure modelProc;
		
		Model model, modelEngine, modelBlade;
		Bone master, chest;
		
		public Renderer(SphereEntity se, float initialSpawn) {
			super(se);
			this.se = se;
			this.spawn = initialSpawn;
			vX = se.x.clone();
			vY = se.y.clone();
			vZ = se.z.clone();
			
			armature = Armature.get("rotor.bvh");
			// Armatures are shared by name; a soft copy is taken when the cached one is busy, and
			// the claim is released in dispose.
			if (armature.isInUse) armature = armature.softCopy();
			armature.isInUse = true;
			armature.computeFrame(0, 1, false);
			
			master = armature.getBone("Master");
			master.postMatrixMode = 1;
			
			chest = armature.getBone("Chest");
			model = Model.getUnusedInstance("rotor.obj", armature, null, true);
			modelEngine = StaticModel.procureStaticModel("rotorEngine.obj");
			modelBlade = StaticModel.procureStaticModel("rotorBlade.obj");
		}
		
		public void advanceRotorAngle() {
			rotorAngle += rotorAngleSp;
		}
		
		/**
		 * Orients the master bone along the renderer axes and computes the armature frame.
		 * @param frame
		 * @param interp
		 * @param mirror
		 */
		public void computeFrame(int frame, float interp, boolean mirror) {
			master.postMatrixMode = 1;
			master.postMatrix[0][1] = (float) vX.p[0];
			master.postMatrix[1][1] = (float) vX.p[1];
			master.postMatrix[2][1] = (float) vX.p[2];
			master.postMatrix[0][0] = -(float) vY.p[0];
			master.postMatrix[1][0] = -(float) vY.p[1];
			master.postMatrix[2][0] = -(float) vY.p[2];
			master.postMatrix[0][2] = (float) vZ.p[0];
			master.postMatrix[1][2] = (float) vZ.p[1];
			master.postMatrix[2][2] = (float) vZ.p[2];
			
			armature.computeFrame(frame, interp, mirror);
		}

		@Override
		public void dispose() {
			model.isInUse = false;
			modelEngine.isInUse = false;
			StaticModel.releaseStaticModel(modelBlade);
			StaticModel.releaseStaticModel(modelEngine);
			armature.isInUse = false;
		}

		@Override
		public void preRender() {
			this.modelProc = model.updateToArmatureAsync();
		}

		@Override
		public void render() {
			final GL2 gl = GFX.gl;
			
			if (modelProc != null) {
				modelProc.await();
				modelProc = null;
			}
			
			V3D iPos = se.iPos();
			if (spawn < 1)
				iPos.p[2] -= 3 * 40 * (1 - spawn);
			gl.glPushMatrix();
					gl.glTranslated(iPos.p[0], iPos.p[1], iPos.p[2]);
					gl.glScaled(se.scale, se.scale, se.scale);
					
					final Material
						body = Mtllib.getMaterial("minion.mtl", "MinionSkin");
					final float[] em = body.emitColor;
					// Tints the shared skin material with the entity colour for this draw;
					// emitColor is put back afterwards.
					body.emitColor = se.color;
					body.diffuseColor = se.color;
					body.ambientColor = se.color;
					
					model.render();
					
					body.emitColor = em;
					
					// Chooses which engine to draw first from the side of vY the camera is on,
					// because the blades are drawn translucent with depth writes only on their
					// last copy.
					int first = se.gameState.getCameraIPos().sub(se.pos).dot(vY) < 0 ? RIGHT : LEFT;
					renderRotor(first);
					renderRotor(1 - first);
				gl.glPopMatrix();
	
		}

		private void renderRotor(int side) {
			int direction = side == RIGHT ? 1 : -1;
			final GL2 gl = GFX.gl;
			gl.glPushMatrix();
				float[] mat = engineMatrix[side];
				// transformTo fills mat with the engine's location in chest space; the push/pop
				// keeps this call from affecting the GL matrix stack.
				chest.transformTo(ENGINE_LOCATIONS[side], mat);
			gl.glPopMatrix();
			gl.glPushMatrix();
				
				// Replaces the rotation columns with engineZ, engineY and engineX, keeping the
				// translation, so the blade's local z axis is the spin axis engineX.
				mat[0] = (float) engineZ[side].p[0];
				mat[1] = (float) engineZ[side].p[1];
				mat[2] = (float) engineZ[side].p[2];
				
				mat[4] = (float) engineY[side].p[0];
				mat[5] = (float) engineY[side].p[1];
				mat[6] = (float) engineY[side].p[2];
				
				mat[8] = (float) engineX[side].p[0];
				mat[9] = (float) engineX[side].p[1];
				mat[10] = (float) engineX[side].p[2];
				gl.glMultMatrixf(mat, 0);
				
				Material
					glowMaterial = Mtllib.getMaterial("rotorEngine.mtl", "Glow");
				float
					origEm[];
				origEm = glowMaterial.emitColor;
				// The glow brightens with spin: red saturates at HIGH_ROTOR_SP, green at 1.5 times
				// it and blue at 3 times it.
				glowMaterial.emitColor = new float[] { 
					Math.min(1, rotorAngleSp / HIGH_ROTOR_SP),
					Math.min(1, rotorAngleSp / 1.5f / HIGH_ROTOR_SP),
					Math.min(1, rotorAngleSp / 3f / HIGH_ROTOR_SP),
					1 };
				modelEngine.render();
				glowMaterial.emitColor = origEm;
				
				Material
					bladeMaterial = Mtllib.getMaterial("rifle.mtl", "Blade");
				origEm = bladeMaterial.emitColor;
				if (boost) bladeMaterial.emitColor = GFX.ORANGE;
				float origDiff = bladeMaterial.getAlpha();
				
				// Motion-blur copies: repeat = 24 × spin / π, clamped to 1–8, so spin 0.55 gives
				// 4.
				int repeat = (int) Calc.limit(8 * 3 * rotorAngleSp / Math.PI, 1, 8);
				gl.glDepthMask(false);
				// Starts the blades the blur arc 1.41 × spin behind the interpolated angle; each
				// group of three blades 120° apart then steps 1.41 × spin / repeat forward.
				gl.glRotatef(direction * (rotorAngle + (-1 + se.gameState.interp() * rotorAngleSp) - 1.41f * rotorAngleSp) * (180/(float)Math.PI), 0, 0, 1);
				for (int i = 0; i < 3 * repeat; i++) {
					if (i % 3 == 0) {
						gl.glRotatef(direction * 1.41f * rotorAngleSp * (180/(float)Math.PI) / repeat, 0, 0, 1);
						// Group k gets alpha ((k + 1)/(2·repeat − 1))^1.5, e.g. 0.054 to 0.43 for
						// repeat 4; only the last group writes depth.
						bladeMaterial.setAlpha((float) Math.pow((1 + (i/3))/(float)(repeat + repeat - 1), 1.5));
						if (i == 3 * (repeat - 1))
							gl.glDepthMask(true);
					} else
						gl.glRotatef(120f, 0, 0, 1);
					modelBlade.render();
				}
				bladeMaterial.emitColor = origEm;
				bladeMaterial.setAlpha(origDiff);
			gl.glPopMatrix();
		}
	
	}

	@Override
	public void preRender() {
		// Starts the model update ahead of rendering
		if (phase != PH_DAMAGED || Scene.blink > 0)
			ren.preRender();
	}

	@Override
	public void render() {
		// While damaged the rotor is drawn only when Scene.blink is above 0, which makes it
		// flicker.
		if (phase != PH_DAMAGED || Scene.blink > 0) {
			final GL2 gl = GFX.gl;
			
			// The marker shows for the first 6 steps after each beep. In chase it sits where the
			// player projects onto the line to the boost target; in circling it sits on the
			// predicted point. lockOnTimer picks the texture frame.
			if ((phase == PH_CHASE || phase == PH_CIRCLING) && lockOnTimer < 6) {
				gl.glEnable(GL2.GL_ALPHA_TEST);
				gl.glDisable(GL2.GL_LIGHTING);
				gl.glColor3f(1, 1, 1);
				if (phase == PH_CHASE) {
					c1.set(Player.me.pos).sub(pos);
					c0.set(candidateBoostTarget).sub(pos).normalize();
					double d2 = c0.dot(c1);
					c1.set(pos).add(c0, d2);
				} else c1.set(candidateBoostTarget);
				gl.glPushMatrix();
					GFX.transformTowardsCamera(c1);
					GFX.drawTexture(GFX.tex("bossTarget"), (int) (6 * lockOnTimer / 6), 0, 0, 0, 8, 1, 1, (int) (6 * lockOnTimer / 6));
				gl.glPopMatrix();
				gl.glDisable(GL2.GL_ALPHA_TEST);
				gl.glEnable(GL2.GL_LIGHTING);
			}
			
			ren.boost = phase == PH_BOOST;
			ren.render(); 
		}
	}

	@Override
	public boolean isTargetable(V3D fromPos) {
		return isTargetable;
	}

	@Override
	public int getHardness() {
		return 3;
	}

	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		// Grounded blades get three times the depth tolerance. Touching the blades shields every
		// hit, and so does the time spent damaged.
		double m = state == FLY ? 1 : 3;
		if (
			!isPlayerHittingBlades(0, m) && !isPlayerHittingBlades(1, m) && phase != PH_DAMAGED
		) {
			Audio.play("explosion3", pos, 0.8, speed, 1);
			new Explosion(pos.clone(), 3, false);
			setState(FLY);
			setPhase(PH_DAMAGED);
			speed.add(impulse, multiplicator * 2);
			
			// Hard mode divides damage by 1.5, so 3 damage removes 2 of the 14 life.
			if (ExtrasManager.me.isHardMode()) life -= damage / 1.5f; 
			else life -= damage;
			if (life <= 0) defeat();
			return AttackTarget.Hit.TRUE;
		} else
			return AttackTarget.Hit.SHIELDED;
	}
	
	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
		// Hits on either engine target are forwarded here and handled as hits on the body.
		return hit(this, damage, impulse, multiplicator);
	}
	
	@Override
	public boolean canCollideWith(SphereEntity o) {
		// The engine targets move with the body, so colliding with them would push the rotor
		// against its own parts.
		if (o == targetEngine[0] || o == targetEngine[1]) return false;
		return true;
	}
	
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return life;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return maxLife;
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
	public void despawn() {
		// Activates first so the stop logic in destroy applies, then deals the remaining life with
		// an upward impulse.
		if (!activated) activate();
		if (life > 0)
			hit(this, life, V3D.Z, 8);
	}

	/**
	 * Marks the rotor as dead and fades out the music.
	 */
	private void defeat() {
		System.out.println("Rotor despawning... ");
		dead = true;
		Audio.stopMusic(3 * 20);
	}
	
	@Override
	public void unassignLight(int index) {
		if (index == lightEngineLeft) lightEngineLeft = -1;
		if (index == lightEngineRight) lightEngineRight = -1;
	}

	@Override
	public boolean isHostile() {
		return true;
	}

	@Override
	public void getLightVector(float[] lightVector, int lightIndex) {}

	@Override
	public boolean isHittable(V3D fromPosition) { return isTargetable(fromPosition); }

}
