/*
 * Runs one gun-carrying enemy: it rises out of the ground, looks for the player within a vision
 * cone, walks grid paths toward where the player was last seen, and fires volleys from a 5x5
 * barrel block. Each step() runs spawning, damage effects, gun aiming and firing (stepGunAiming),
 * vision (stepVision) and movement choice (stepState), then advances the armature animation and
 * moves through super.step(). alarmTriggered drives timed events: alarm 0 starts stalking, alarm 1
 * picks search goals, and alarm 2 ends the muzzle flash. The nested Renderer owns the gun's aim
 * angles and its loading and firing timers, which both the logic and the drawing read. Static
 * counters shared by all instances decide when the combat music starts and stops.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.Gunlegs.Anim;
import game.environment.World;
import game.particles.Explosion;
import game.particles.RockParticle;
import game.particles.Smash;
import game.particles.Smoke;
import game.particles.Spark;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.ImmediateModeWrapper;
import graphics.LightUser;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import java.util.Arrays;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.AttackTarget.Hit;
import mechanics.AttackTarget.HitListener;
import mechanics.AttackTarget.Target;
import mechanics.EnemyRenderer;
import mechanics.Grid;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public class Mitrailleuse extends SphereEntity implements Target, HitListener, LightUser, ThreePassCollisionListener {
	/**
	 * Count of live instances, shared by all of them; the constructor raises it and destroy()
	 * lowers it, and disintegrate() and destroy() read it to decide when to stop the music.
	 */
	static int numMitrailleuses = 0;
	/**
	 * Shared across instances, so the combat music is started only once (see playerSpotted)
	 * however many guns spot the player.
	 */
	static boolean musicLoading = false, musicPlaying = false;
	
	static Model mitrailleuseProjectileModel = StaticModel.procureStaticModel("mitrailleuseProjectile.obj");
	/**
	 * A separate copy of the projectile mesh, pushed outward along its normals and drawn without
	 * materials, used as the additive glow over freshly loaded rounds.
	 */
	static Model mitrailleuseProjectileModelExt = mitrailleuseProjectileModel.softCopy(null, null, false);
	static {
		mitrailleuseProjectileModelExt.extendAlongNormals(0.030155998f);
		mitrailleuseProjectileModelExt.useMaterials = false;
		mitrailleuseProjectileModelExt.isInUse = true;
	}
	
	
	/**
	 * Spacing of the outer barrels from the centre barrel in gun-model units; getBarrelLoc
	 * multiplies it by entity scale and gunScale.
	 */
	static final float MAX_BARREL_OFFSET_XZ = 0.188f;
	/**
	 * Full width of the vision cone in radians, about 100 degrees, so the player must be within
	 * about 50 degrees of headAngle to be seen.
	 */
	static final float VISION_ANGLE_SPAN_STANDARD = (float) (Math.PI/1.8d);
	
	float visionAngleSpan = VISION_ANGLE_SPAN_STANDARD;
	/**
	 * Furthest horizontal distance the eye can see, even when the grid ray travels further.
	 */
	float visionAngleRange = 900;
	
	static final int IDLE = 0;
	static final int STALK = 1;
	
	/**
	 * spottedTimer counts up from 0 after the player was last seen; while below this the gun may
	 * fire, and while below half of it the goal keeps following the player.
	 */
	static final double SPOTTED_TIMER_MAX = 90;
	
	public static final float STD_SCALE = 24;
	
	/**
	 * Collision radius in units of scale; with STD_SCALE 24 this gives a radius of 26.88.
	 */
	public static final double US_RADIUS = 1.12d;
	
	public Grid grid;
	
	private final float maxLife = 15;
	/**
	 * Starts at 15, so two-damage bullet hits bring it to zero after 8 hits.
	 */
	private float life = maxLife;
	
	int myLight;
	
	private boolean disintegrating = false;
	
	int state = IDLE;
	
	Anim anim = Anim.STAND;
	float frame = anim.start;
	boolean mirror = false;
	double lastFrame = 0;
	
	V3D headPos;
	float headAngle = 0;
	
	float headModRotation = 0;
	
	double searchTimer = 0;
	double proximityTimer = 0;
	
	float interp = 1;
	
	private float disintegrated = 0;
	/**
	 * 1 while rising out of the ground, 0 when active, -1 while sinking back after despawn();
	 * step() adds spawning/spawnSteps to spawned every step.
	 */
	private int spawning = 1;
	/**
	 * Spawn progress from 0 to 1; it drives the height during spawning and fades in the vision
	 * cone.
	 */
	private float spawned = 0;
	
	/**
	 * False while still heading for the last spotted location or a search goal; stepState sets it
	 * true within 48 units of the path end.
	 */
	boolean reachedSpottedLocation = true;
	/**
	 * True when goalLocation was copied from the player's position, so the next search step can
	 * keep going in the player's last movement direction.
	 */
	boolean goalLocationIsPlayerLocation = false;
	V3D lastGoalLocation;
	V3D goalLocation;
	V3D lastSpottedLocation;
	V3D lastSpottedSpeed;
	
	/**
	 * Starts at the maximum, so nothing counts as spotted until playerSpotted resets it to 0.
	 */
	double spottedTimer = SPOTTED_TIMER_MAX;
	
	V3D[] path = null;
	
	/**
	 * Index into the 5x5 barrel grid of the barrel that fired last, or -1 when no muzzle flash is
	 * active; alarm 2 sets it back to -1.
	 */
	byte gunFireIndex = -1;
	float gunFireLength = 0;
	
	static final float GUN_ELEVATION_STANDARD = 2.0f;
	
	//Firing order of the 5x5 barrels:
	private static final byte[] BARREL_TABLE;
	static
	{
		// Read by stepGunAiming as BARREL_TABLE[24 - (int)(gunFireTimer*25)], so entry 0 is the
		// first shot of a volley and entry 24 the last.
		byte[] t = new byte[5*5];
		t[0] = 12; t[1] = 13; t[2] = 8; t[3] = 7; t[4] = 6;
		t[5] = 11; t[6] = 16; t[7] = 17; t[8] = 18; t[9] = 19;
		t[10] = 14;  t[11] = 9; t[12] = 4;   t[13] = 3;  t[14] = 2;
		t[15] = 1;   t[17] = 5; t[18] = 10; t[19] = 15;
		t[20] = 20; t[21] = 21; t[22] = 22; t[23] = 23; t[24] = 24;
		BARREL_TABLE = t;
	}
	
	/**
	 * Size of the gun model relative to the entity scale; barrel offsets, barrel length and the
	 * gun draw all use it.
	 */
	static final float gunScale = 0.4f;
	float gunHAngleSp = 0;
	float gunVAngleSp = 0;
	/**
	 * Set to 1 - gunFireTimer while firing and then lowered by 0.01 per step; barrel smoke is
	 * emitted while it is positive, and a new volley needs it at zero or below.
	 */
	float cooldownTimer = 0;
	/**
	 * Number of steps firing is blocked after the alert; playerSpotted sets it and stepGunAiming
	 * counts it down.
	 */
	float holdFire = 0;
	
	
	/**
	 * Number of extra quarter turns added to the facing when choosing a search direction; it also
	 * delays the first search alarm by 30 steps per unit.
	 */
	byte preferredDirection;
	V3D startPos;
	
	/**
	 * Drives the exclamation mark: set to 1 on alert and lowered by 1/30 per step, so it lasts 30
	 * steps.
	 */
	float alertedTimer = 0;
	/**
	 * Set to 32 or 16 by hit(); while positive it tints the body by lowering green and blue, and
	 * it emits explosion particles.
	 */
	float damageTimer = 0;
	
	Renderer ren;
	
	
	public Mitrailleuse(V3D pos, Grid grid, byte preferredDirection)
	{
		super(pos, 0x10100);
		
		this.numMitrailleuses++;
		
		this.preferredDirection = preferredDirection;
		startPos = pos.clone();
		
		this.grid = grid;
		
		// No gravity while spawning, because step() sets the height directly; gravity is switched
		// on once spawned reaches 1.
		gravity = V3D.ZERO;
		
		headPos = pos.clone();
		
		goalLocation = pos.clone();
		lastGoalLocation = goalLocation.clone();
		lastSpottedLocation = pos.clone();
		lastSpottedSpeed = new V3D();
		
		// May be taken away later through unassignLight, which sets myLight to -1; destroy() frees
		// it only if it is still held.
		myLight = GFX.requestLight(this, 0.5f, 1);
		AttackTarget.add(this);
		
		mass = 4;
		
		scale = STD_SCALE;
		// radius = 24 * 1.12 = 26.88 with the standard scale.
		radius = scale*US_RADIUS;
		
		ren = new Renderer(this);
		
		musicLoading = true;
	}
	/**
	 * Alarm 0 (set 30 steps after spawning finishes) starts stalking and schedules the first
	 * search. Alarm 1 picks the next search goal: it follows the player's last movement direction
	 * if the player was the goal and the grid has room that way, otherwise it uses the facing
	 * turned by preferredDirection quarter turns. If there is no room, the gun walks back to
	 * startPos. Alarm 2 ends the muzzle flash.
	 */
	@Override
	public void alarmTriggered(int index) {
		if(index == 0)
		{
			setState(STALK);
			alarm[1] = (short) (60 + 30*(int)preferredDirection);
		}
		if(index == 1)
		{
			//Searching:
			
			int ta = Grid.getDir4(lastSpottedSpeed);
			// Number of free grid squares from the player's last known square in the direction of
			// the player's last movement.
			int dte = grid.getGridDistanceToEnd(grid.getGridPoint(lastSpottedLocation), ta);
			
			if(goalLocationIsPlayerLocation && dte > 0)
			{
				goalLocation = lastSpottedLocation;
			}
			else
			{
				ta = Calc.cyclic(Grid.getDir4(angle) + (int)preferredDirection, 4);
				// Fallback direction: the four-way facing rotated by preferredDirection quarter
				// turns and wrapped into 0..3.
				dte = grid.getGridDistanceToEnd(grid.getGridPoint(pos), ta);
				
				if(dte > 0)
				{
					goalLocation = grid.getSnappedLocation(pos.x(), pos.y());
				}
			}
			
			goalLocationIsPlayerLocation = false;
			
			reachedSpottedLocation = false;
			
			if(dte > 0)
			{
				// Moves the goal dte squares along the chosen direction; for example dte 3 moves
				// it three grid cells and sets the next search to 60 + 180 = 240 steps.
				goalLocation.add(grid.xScale * Grid.xNeighbours4[ta] * dte, grid.yScale * Grid.yNeighbours4[ta] * dte, 0);
				alarm[1] = (short) (60 + 60*dte); //1 second for every square
			}
			else
			{
				// No free squares either way, so the gun heads back to where it spawned and checks
				// again after 150 steps.
				goalLocation = startPos.clone();
				alarm[1] = 150;
			}
		}
		else if(index == 2)
		{
			gunFireIndex = -1;
		}
	}
	/**
	 * Applies ground movement for the current animation, sways the head while walking in STALK,
	 * and in STALK picks the next waypoint from a fresh grid path each step, then picks a walk, a
	 * turn or a stop. Turn animations are chosen by the size of the heading difference and
	 * mirrored by its sign.
	 */
	private void stepState()
	{
		// Movement forces act only while gnd is positive; in the air the speed is left alone.
		if(gnd > 0)
		{
			//Friction:
			
			if(anim == Anim.DODGE && frame < 75)
			{
				//Backwards:
				double s = -0.5f;
				// During early DODGE frames the body is pushed backwards by 0.5 each step.
				speed.add(s*Math.cos(angle), s*-Math.sin(angle), 0);
			}
			else if(anim == Anim.WALK)
			{
				double l = this.scale*0.09d;
				// Walking eases speed toward 0.09 * scale forward, which is 2.16 per step at scale
				// 24.
				speed.accelerateTowards(new V3D(l*Math.cos(angle), l*-Math.sin(angle), 0), 0.5d);
			}
			else if(anim == Anim.STRAFERIGHT)
			{
				double l = this.scale*0.035d;
				// Strafing moves sideways at a right angle to the facing; mirror picks the side.
				double side = Math.PI*(mirror?0.5:-0.5);
				speed.accelerateTowards(new V3D(l*Math.cos(angle + side), l*-Math.sin(angle + side), 0), 0.5d);
			}
			else
			{
				speed.accelerate(-0.25d);
			}
		}
		
		//Head turn during search:
		
		if(state == STALK && anim == Anim.WALK)
		{
			searchTimer++;
			// Sway amplitude ramps from 0 to 15 degrees over the first 60 walking steps.
			float f = (float) (Calc.limit(searchTimer, 0, 60)/60d*Calc.toRad(15));
			// Sine sway with a period of 150 steps; when not walking it decays by a factor of
			// 0.9375 per step.
			headModRotation = (float) (f*Math.sin(searchTimer*Math.PI*2/(60+90)));
		}
		else
		{
			searchTimer = 0;
			headModRotation *= 0.9375d;
		}
		
		if(state == STALK)
		{
			// The path is rebuilt every step, so a goal that moves (the player) is followed
			// without any extra bookkeeping; render() also reads path to decide whether to draw
			// the target marker.
			path = grid.findPath(pos, goalLocation, false);
			
			V3D next, goal;
			if(path != null)
			{
				if(path.length > 1)
				{
					// Aims at the midpoint of the first two waypoints, then switches to the second
					// waypoint once within 16 units of that midpoint, which smooths corners.
					next = path[0].clone().makeAverage(path[1], 0.5f);
					if(pos.distancePlane(next, V3D.Z) < 16)
						next = path[1];
					
					goal = path[path.length - 1];
				}
				else
				{
					next = grid.getSnappedLocation(path[0].x(), path[0].y()).add(grid.xScale/2f, grid.yScale/2f, 0);
					goal = next;
				}
			}
			else
			{
				//Can't reach goal location:
				
				next = grid.getSnappedLocation(pos.x(), pos.y()).add(grid.xScale/2f, grid.yScale/2f, 0);
				goal = next;
			}
			
			// Arriving within 48 units of the path end counts as reaching the goal and schedules
			// the next search 90 steps later.
			if(!reachedSpottedLocation && pos.distancePlane(goal, V3D.Z) < 48)
			{
				reachedSpottedLocation = true;
				alarm[1] = 90;
			}
			
			double nextAngle;
			// Once arrived, the gun turns to face the goal itself; before that it faces the next
			// waypoint.
			if(reachedSpottedLocation) nextAngle = Calc.dir(pos.x(), pos.y(), goalLocation.x(), goalLocation.y());
			else nextAngle = Calc.dir(pos.x(), pos.y(), next.x(), next.y());
			
			double dirDiff = Calc.dirDiff(angle, nextAngle);
			
			if(reachedSpottedLocation)
			{
				//35 degrees:
				if(Math.abs(dirDiff) > 0.61086524f && anim.type != 't')
				{
					// mirror selects the turn side; a positive difference mirrors the right-turn
					// animation.
					mirror = (dirDiff > 0);
					
					//70 and 155 degrees:
					if(Math.abs(dirDiff) < 1.2217305f)
						anim = Anim.TURNRIGHT45;
					else if(Math.abs(dirDiff) < 2.7052603f)
						anim = Anim.TURNRIGHT90;
					else
						anim = Anim.TURNRIGHT180;
					
					frame = anim.start;
				}
				else
				{
					// Stops a walk that is not a turn; turn animations are left to finish in
					// animEnd.
					if(anim != Anim.STAND && anim.type != 't')
					{
						footStep();
						
						//Stop walking:
						anim = Anim.STAND;
						frame = anim.start;
						interp = 0;
					}
				}
			}
			else if(anim.type == 'i' || (anim == Anim.WALK && Math.abs(dirDiff) > 0.7853982f))
			{
				//Turn on the spot:
				
				if(Math.abs(dirDiff) < 0.61086524f)
				{
					// Within 35 degrees the gun walks straight away; larger differences first play
					// an on-the-spot turn.
					anim = Anim.WALK;
					footStep();
				}
				else
				{
					// The thresholds are the same as in the arrived branch: under 70 degrees a
					// 45-degree turn, under 155 degrees a 90-degree turn, otherwise a half turn.
					mirror = (dirDiff > 0);
					
					if(Math.abs(dirDiff) < 1.2217305f)
						anim = Anim.TURNRIGHT45;
					else if(Math.abs(dirDiff) < 2.7052603f)
						anim = Anim.TURNRIGHT90;
					else
						anim = Anim.TURNRIGHT180;
				}
				
				// Always true after the choice above; it restarts the chosen animation and blends
				// into it from the previous pose.
				if(anim != Anim.STAND)
				{
					frame = anim.start;
					interp = 0;
				}
			}
			else if(anim == Anim.WALK)
			{
				//Turn while walking:
				angle += Calc.limit(dirDiff, -0.025d, 0.025d)*1.0d;
			}
			
		}
	}
	/**
	 * Plays the step sound with a random pitch between about 0.75 and 0.83.
	 */
	private void footStep()
	{
		Audio.play("minionStep", pos, 1, speed, 1f - (1 + Math.random()/2f)/6f);
	}
	/**
	 * Called when frame passes anim.end; it returns true when a new animation was chosen and false
	 * when the current one should loop.
	 */
	private boolean animEnd()
	{
		// A flinch turns into a backward dodge roll, but only while fully spawned and not
		// disintegrating.
		if(anim == Anim.FLINCH)
		{
			//Dodge away:
			
			if(spawning == 0 && !disintegrating)
			{
				dodge(0);
			}
			else
			{
				anim = Anim.STAND;
				frame = anim.start;
			}
			
			return true;
		}
		else if(anim == Anim.DODGE || anim == Anim.STRAFERIGHT)
		{
			//Stand up:
			anim = Anim.STAND;
			frame = anim.start;
			
			return true;
		}
		else if(anim.type == 't')
		{
			// Turn animations rotate the body only visually, so the real heading is changed by the
			// full turn once they end; the half turn adds pi on either side.
			if(anim == Anim.TURNRIGHT45) angle += (float) Math.PI/4 * (mirror?1:-1);
			else if(anim == Anim.TURNRIGHT90) angle += (float) Math.PI/2 * (mirror?1:-1);
			else if(anim == Anim.TURNRIGHT180) angle += (float) Math.PI;
			
			anim = Anim.STAND;
			frame = anim.start;
			
			interp = 1;
			
			// Wraps the angle into 0..2pi so it stays bounded after many turns.
			angle = Calc.cyclic(angle, 6.2831855f);
			
			return true;
		}
		
		return false;
	}
	public void setState(int newState)
	{
		state = newState;
	}
	
	/**
	 * Saving the goal before this step's logic lets render() blend between the previous and
	 * current goal for the target marker.
	 */
	public void beginStep()
	{
		super.beginStep();
		
		//Update the lastGoal to current goal:
		
		lastGoalLocation.set(goalLocation);
		
	}
	
	/**
	 * Order matters: aiming and firing use last step's armature pose, vision uses last step's head
	 * position, and then the animation frame is advanced and the head position is recomputed for
	 * the next step. AttackTarget.collisions runs before super.step() moves the entity.
	 */
	public void step()
	{
		if(spawning != 0)
		{
			//Spawning:
			
			speed.set(0, 0, 0);
			// Sets the height directly during spawning: at spawned 0 the centre is 2.5 radii below
			// the ground, and at 1 it is one radius above it.
			pos.p[2] = World.me.getGround(pos.x(), pos.y(), pos.z()+radius*2.5, getSectionMask()) + (-2.5 + 3.5*spawned)*radius;
			
			// Rising takes 30 steps in hard mode and 100 otherwise; sinking after despawn uses the
			// same count, since spawning is -1.
			int spawnSteps = ExtrasManager.me.isHardMode() ? 30 : 100;
			spawned += spawning*1d/spawnSteps;
			
			if(spawned >= 1)
			{
				spawned = 1;
				spawning = 0;
				World.me.addCollisionListener(this);
				gravity = Main.gravity;
				alarm[0] = 30;
			}
			// Only reachable while sinking: once progress drops below zero the entity is removed.
			if(spawned < 0)
			{
				destroy();
			}
		}
		
		//Normal behaviour:
		
		color[1] = 1 - damageTimer/32f;
		// The body turns red as damageTimer rises: at 32 both green and blue are 0, and at 0 they
		// are 1.
		color[2] = color[1];
		if(damageTimer > 0)
		{
			damageTimer--;
			
			//Damage particle:
			
			if(Scene.blink == 0)
			{
				double d = Math.random()*Math.PI*2;
				double z = 1 - damageTimer/32f;
				// Particles start near the body and, as z goes from 0 to 1, rise up to 96 units
				// while their ring radius shrinks to zero.
				double r = (radius + 16*2.0)*(1-Math.pow(z, 2));
				Explosion i = new Explosion(pos.clone().add(Math.cos(d)*r, -Math.sin(d)*r, 96*z), 2, true);
			}
		}
		else damageTimer = 0;
		
		// The exclamation lasts 30 steps from 1.
		if(alertedTimer > 0)
			alertedTimer -= 1/30d;
		
		// The telekinesis bones pulse every step, whatever else happens.
		ren.updateTelekinesisArmature();
		
		stepGunAiming();
		
		// Blends from the previous pose into a new animation over 12 steps.
		if(interp < 1)
			interp += 1/12f;
		else interp = 1;
		
		stepVision();
		
		stepState();
		
		// pFrame keeps the old frame so that Calc.passed can detect frames crossed by this step's
		// increment.
		float pFrame = frame;
		frame++;
		
		// Whenever the frame crosses 69, in any animation, the entity is launched backwards at
		// speed 6, with a whoosh.
		if(Calc.passed(pFrame, frame, 69))
		{
			double s = -6;
			speed.set(s*Math.cos(angle), s*-Math.sin(angle), 0);
			Audio.play("whoosh2", pos, 1, speed, 1);
		}
		
		// Frames advance by 1 per step; if animEnd chooses nothing, the frame is rewound by the
		// animation length to loop.
		if(Calc.passed(pFrame, frame, anim.end))
		{
			if(!animEnd())
				frame -= anim.end - anim.start;
		}
		// Safety net that wraps the frame at 450 and logs a warning.
		if(frame >= 15*30)
		{
			System.err.println("Warning: Gunlegs frame overflow: Should have wrapped at: " + anim.end);
			frame -= 15*30;
		}
		
		// Plays a footstep when the frame lands on a foot-tap frame, either by moving forward onto
		// it or by having wrapped past it from far ahead.
		if(Gunlegs.tap.contains((short)frame) && (pFrame < (short)frame || pFrame > frame + 15))
		{
			footStep();
		}
		
		// Poses the armature for this frame; the body model is rebuilt from it lazily in
		// Renderer.render.
		ren.computeFrame((int) frame, interp, mirror);
		
		Bone b = ren.armature.getBone("Back2");
		// Adds the search sway to the Back2 bone, scaled by the animation blend.
		b.rotateZ(headModRotation*interp);
		
		// Head heading is the body angle plus the direction of the bone's local Y axis in the
		// plane, offset by a quarter turn to match the model orientation.
		headAngle = angle + (float) Calc.dir(0, 0, b.units[0][1], b.units[1][1]) + (float) Math.PI/2f;
		float[] headLoc = b.currentPosition.clone();
		// Head point is 0.2 model units along the bone's Y axis and 0.2 below it, turned into
		// world heading, then scaled and moved to the entity position.
		float l = 0.2f;
		headLoc[0] += b.units[0][1]*l;
		headLoc[1] += b.units[1][1]*l;
		headLoc[2] += b.units[2][1]*l - 0.2f;
		float[][] r = Calc.makeZMatrix(angle + (float) Math.PI/2f);
		Calc.rotationMatrixPostMultiplyOpt(r, headLoc);
		
		headPos.set(headLoc).multiply(scale).add(pos);
		
		// Reset each step because the renderer's gunElevation is public and can be changed
		// elsewhere.
		ren.gunElevation = Mitrailleuse.GUN_ELEVATION_STANDARD;
		
		//----- Regular movement:
		
		AttackTarget.collisions(this);
		// Moves the entity using its speed and gravity after all behaviour has set them.
		super.step();
		
		// Disintegration emits smoke and explosions every fourth stage and ends in destroy() after
		// 60 steps, when disintegrated reaches 1.
		if(disintegrating)
		{
			if(Scene.fourstage == 0)
			{
				//Particles:
				
				Smoke i = new Smoke(pos.clone().add(radius*(Math.random() - 0.5d)/2d, radius*(Math.random() - 0.5d)/2d, radius*(Math.random()*2d - 3/4d)));
				i.duration = 40*2;
				i.xScale = 1.1f;
				i.yScale = 1.1f;
				i.maxAlpha = 1-disintegrated;
				i.speed.add(speed, 1/4d);
				i.color = GFX.BLACK.clone();
			}
			
			if(Scene.fourstage == 0)
			{
				Explosion e = new Explosion(pos.clone().add((Math.random() - 0.5d)*radius*2d, (Math.random() - 0.5d)*radius*2d, (Math.random() - 1/3d)*radius*3d), 3, false);
				e.color = GFX.YELLOW;
				Audio.play("explosion2", pos, 1, speed, 1);
			}
			
			// 1/60 per step, so disintegration takes 60 steps.
			disintegrated += 1/(4d*15);
			if(disintegrated >= 1)
			{
				destroy();
			}
		}
		
		// Shadow is added every step, including while spawning and disintegrating.
		World.me.shadows().addShadow(this, 40);
	}
	
	/**
	 * Runs the gun cycle held in the Renderer: loading (gunLoadingTimer 0 to 1 over 90 steps), a
	 * volley (gunFireTimer 1 to 0 over 60 steps, 25 shots), and cooldown. Each shot hit-scans
	 * along the aim for the nearest target, the ground or a wall. The aim angles are then steered,
	 * with velocity and damping, toward the head direction when idle or toward the goal when
	 * alerted.
	 */
	private void stepGunAiming()
	{
		float[] gunLoc = ren.getGunLoc();
		
		float pGunLoadingTimer = ren.gunLoadingTimer;
		if(ren.gunLoadingTimer < 1)
		{
			// 1/90 per step, so loading from 0 takes 90 steps.
			ren.gunLoadingTimer += 1/15d/6d;
			if(ren.gunLoadingTimer >= 1)
			{
				Audio.play("clunk2", pos, 0.5d, speed, 2d);
				ren.gunLoadingTimer = 1;
				ren.gunFireTimer = 0;
			}
		}
		
		gunFireLength = 0;
		// gunFireLength is zeroed each step and set only on a step that fires, so it describes
		// only the latest shot.
		if(ren.gunFireTimer > 0)
		{
			float pGunFireTimer = ren.gunFireTimer;
			
			// 1/60 per step; a shot fires each time floor(timer*25) drops. For example, 1 to
			// 0.9833 drops it from 25 to 24 and fires BARREL_TABLE[0]; the drops continue down to
			// 0, giving 25 shots in about 60 steps.
			ren.gunFireTimer -= 1/60d;
			if(ren.gunFireTimer <= 0)
			{
				ren.gunFireTimer = 0;
				ren.gunLoadingTimer = 0;
				
				Audio.play("crank4", pos, 0.125d, speed, 1d);
			}
			else if((int)(ren.gunFireTimer*25) < (int)(pGunFireTimer*25))
			{
				//Start a gun fire event:
				Audio.play("gun2", pos, 1, speed, 0.9d + Math.random()*0.1d);
				// Shot number k of the volley, counting from 0, uses BARREL_TABLE[k].
				gunFireIndex = BARREL_TABLE[24 - (int)(ren.gunFireTimer*25)];
				
				// Muzzle position of this barrel, including the barrel length.
				V3D barrelLoc = new V3D(ren.getBarrelLoc(gunFireIndex, true), 0);
				V3D aimDir = new V3D(getAimDirection(), 0);
				// The grid ray is cast along the horizontal aim only, so this is the horizontal
				// distance to the nearest wall.
				gunFireLength = (float) grid.rayCast(barrelLoc, ren.gunHAngle).distance(barrelLoc);
				
				// Falls back to length 1 so the division and ray math below stay finite.
				if(gunFireLength == 0 || Float.isInfinite(gunFireLength) || Float.isNaN(gunFireLength))
				{
					System.err.println("Warning: invalid gunFireLength: " + gunFireLength);
					gunFireLength = 1;
				}
				
				// Dividing by the cosine of the pitch turns the horizontal wall distance into
				// distance along the tilted shot; signedMax keeps the divisor at least 0.0001 in
				// size.
				double c = Math.cos(ren.gunVAngle);
				c = Calc.signedMax(c, 0.0001d);
				gunFireLength /= c;
				
				SphereEntity firstHit = null;
				double d = gunFireLength;
				
				// The player is tested first and only while vulnerable; d narrows to the closest
				// hit found so far.
				if(!Player.me.isInvulnerable())
				{
					SphereEntity e = Player.me;
					
					// cd is the distance along the aim to the point nearest the target's centre,
					// and td is the target's distance from the shot line. c0 is scratch storage
					// that every use sets first.
					double cd = e.pos.clone().sub(barrelLoc).dot(aimDir);
					double td = e.pos.distance(c0.set(barrelLoc).add(aimDir, cd));
					
					// Counts as a hit only in front of the muzzle, closer than the wall or any
					// earlier hit, and within two thirds of the target's radius from the line.
					if(cd > 0 && cd < d && td < e.radius * 0.67d)
					{
						d = cd;
						firstHit = e;
					}
				}
				
				// Other attack targets are checked the same way, skipping this gun and those
				// AttackTarget reports as not hittable from here.
				for(SphereEntity e : AttackTarget.getTargets())
				{
					if(e != this && AttackTarget.isHittable(e, pos))
					{
						double cd = e.pos.clone().sub(barrelLoc).dot(aimDir);
						double td = e.pos.distance(c0.set(barrelLoc).add(aimDir, cd));
						
						if(cd > 0 && cd < d && td < e.radius * 0.67d)
						{
							d = cd;
							firstHit = e;
						}
					}
				}
				
				boolean hitWall = true;
				
				// Height at the far end of the full-length shot; if it lies below the grid floor,
				// the shot hits the ground first.
				float hitZ = (float) c0.set(barrelLoc).add(aimDir, gunFireLength).z();
				
				if(firstHit != null)
				{
					// Shortens the shot to the nearest target hit so the spark and tracer end
					// there.
					gunFireLength = (float) d;
					
					c0.set(barrelLoc).add(aimDir, gunFireLength);
					
					@SuppressWarnings("unused")
					Smash s = new Smash(c0.clone(), GFX.ORANGE, 12);
					
					// A Target hit takes 2 damage with a horizontal push, and the gun kicks upward
					// by adding to its pitch speed.
					if(firstHit instanceof Target)
					{
						((Target) firstHit).hit(this, 2, aimDir.clone().z(0), 2d);
						gunVAngleSp += 0.1d;
					}
					else
					{
						// Otherwise Player.me takes 12 damage, pushed along the aim plus the gun's
						// heading and upward.
						Player.me.hit(12, aimDir.clone().add(Math.cos(ren.gunHAngle), -Math.sin(ren.gunHAngle), 0.5), 12d);
					}
					
					hitWall = false;
				}
				else if(hitZ < grid.pos.z() && Math.abs(barrelLoc.z() - hitZ) > 0.0001f)
				{
					//Hit the ground:
					
					gunFireLength *= (barrelLoc.z() - grid.pos.z()) / (barrelLoc.z() - hitZ);
					
					// Scales the length to where the line crosses the floor height: with the
					// barrel at 60, the floor at 0 and an end height of -20, the factor is 60/80 =
					// 0.75.
					hitWall = false;
					
					c0.set(barrelLoc).add(aimDir, gunFireLength);
					
					String snd = "earth" + (2 + (int)(2*Math.random()));
					Audio.play(snd, c0, 1, null, 0.9 + Math.random()*0.1d);
					
					RockParticle p = new RockParticle(c0.clone(), GFX.BLACK, 0.25f);
					p.speed.add(aimDir, -2);
				}
				
				// Neither a target nor the ground was hit, so the shot ends on the wall found by
				// the ray cast.
				if(hitWall)
				{
					c0.set(barrelLoc).add(aimDir, gunFireLength);
					String snd = "earth" + (4 + (int)(3*Math.random()));
					Audio.play(snd, c0, 1, null, 1.9 + Math.random()*0.2d);
					
					for(int i = 0; i < 3; i++)
					{
						Spark s = new Spark(c0.clone());
						s.color = GFX.ORANGE;
						s.duration = 15;
						s.speed.set(Math.random() - 0.5d, Math.random() - 0.5d, Math.random() - 0.5d).multiply(4).add(aimDir, -4);
					}
				}
				
				// Tracer drawn back from the impact point toward the muzzle.
				LineSpark l = new LineSpark(c0.clone(), aimDir.clone().multiply(-1.5d*8), 16, 5, 30);
				l.endPointColor = GFX.ORANGE;
				
				// Keeps the muzzle flash, recoil and light boost for 4 alarm ticks; alarm 2 then
				// clears gunFireIndex.
				alarm[2] = 4;
			}
			
			// Cooldown grows toward 1 as the volley runs, and then takes 100 steps at 0.01 per
			// step to fall back to zero.
			cooldownTimer = 1 - ren.gunFireTimer;
		}
		else if(cooldownTimer > 0)
		{
			cooldownTimer -= 0.01d;
		}
		
		// Barrel smoke from the centre barrel grows and fades with the cooldown.
		if(cooldownTimer > 0)
		{
			Smoke s = new Smoke(new V3D(ren.getBarrelLoc(12, true), 0));
			s.xScale = 0.3f - cooldownTimer*0.15f;
			s.yScale = 0.3f - cooldownTimer*0.15f;
			s.color = GFX.DKGRAY;
			s.maxAlpha = cooldownTimer*cooldownTimer*0.25f;
			s.gravityMultiplier = -0.5f;
		}
		
		if(holdFire > 0)
			holdFire--;
		
		// A volley starts only while the player was seen within the last 90 steps, after the alert
		// delay, with the gun cool and fully loaded, and not disintegrating.
		if(spottedTimer < SPOTTED_TIMER_MAX && holdFire <= 0 && cooldownTimer <= 0 && ren.gunFireTimer <= 0 && ren.gunLoadingTimer >= 1 && !disintegrating)
		{
			ren.gunFireTimer = 1;
		}
		
		// In the middle third of loading the cartridge bone rises and falls once; the sounds play
		// on the step that enters this third.
		if(ren.gunLoadingTimer > 1/3f && ren.gunLoadingTimer < 2/3f)
		{
			if(pGunLoadingTimer <= 1/3f)
			{
				Audio.play("clunk1", pos, 0.5d, speed, 1d);
				Audio.play("holy1", pos, 0.25d, speed, 2d);
			}
			
			Bone cb = ren.telekinesisArmature.getBone("CartridgeBone");
			// f goes 0 to 1 and back to 0 as the loading timer crosses the middle third, and the
			// bone lifts up to 0.5 with an eased curve.
			float f = ( 1 - (float) Math.cos((ren.gunLoadingTimer*3d - 1)*Math.PI*2) )/2f;
			cb.currentPosition[2] = cb.undeformedPosition[2] + 0.5f*((1 - (float) Math.pow(1-f, 2)));
		}
		
		// The crank sound plays once as loading passes two thirds.
		if(Calc.passed(pGunLoadingTimer, ren.gunLoadingTimer, 2f/3f))
		{
			Audio.play("crank4", pos, 0.125d, speed, 1d);
		}
		
		//Gun aim:
		
		if(!(spottedTimer < SPOTTED_TIMER_MAX) && !(goalLocationIsPlayerLocation && !reachedSpottedLocation))
		{
			// Idle aim: the yaw speed grows toward headAngle by the signed square of a difference
			// divided by 3 and capped at 0.2, so the most added per step is 0.04.
			gunHAngleSp += 1*Calc.signedPow(Calc.limit(Calc.dirDiff(ren.gunHAngle, headAngle)/3f, -0.2d, 0.2d), 2);
			// Idle pitch is pulled back toward level by the same shaped rule.
			gunVAngleSp -= 1*Calc.signedPow(Calc.limit(ren.gunVAngle/3f, -0.2d, 0.2d), 2);
			
			if(Calc.isBad(gunHAngleSp) || Calc.isBad(gunVAngleSp))
			{
				System.err.println("Warning: Bad turning B (gunHAngleSp=" + gunHAngleSp + ", gunVAngleSp=" + gunVAngleSp + ", gunHAngle=" + ren.gunHAngle + ", gunVAngle=" + ren.gunVAngle + ", headAngle=" + headAngle + ")");
				gunHAngleSp = 0;
				gunVAngleSp = 0;
			}
		}
		else
		{
			// Alerted aim: yaw turns toward the goal location.
			gunHAngleSp += 1*Calc.signedPow(Calc.limit(Calc.dirDiff(ren.gunHAngle, Calc.dir(pos.x(), pos.y(), goalLocation.x(), goalLocation.y()))/3f, -0.2d, 0.2d), 2);
			// Pitch aims at the goal's height seen from the gun height over the horizontal
			// distance to the goal.
			gunVAngleSp += 1*Calc.signedPow(Calc.limit(Calc.dirDiff(ren.gunVAngle, -Calc.dir(0, gunLoc[2], Calc.dist(pos.x(), pos.y(), goalLocation.x(), goalLocation.y()), goalLocation.z()))/3f, -0.2d, 0.2d), 2);
			
			if(Calc.isBad(gunHAngleSp) || Calc.isBad(gunVAngleSp))
			{
				System.err.println("Warning: Bad turning A (gunHAngleSp=" + gunHAngleSp + ", gunVAngleSp=" + gunVAngleSp + ", gunHAngle=" + ren.gunHAngle + ", gunVAngle=" + ren.gunVAngle + ", pos=" + pos + ", goalLocation=" + goalLocation + ")");
				System.err.println(Calc.limit(Calc.dirDiff(ren.gunHAngle, Calc.dir(pos.x(), pos.y(), goalLocation.x(), goalLocation.y()))/3f, -0.2d, 0.2d));
				System.err.println(Calc.dirDiff(ren.gunHAngle, Calc.dir(pos.x(), pos.y(), goalLocation.x(), goalLocation.y()))/3f);
				System.err.println(Calc.dir(pos.x(), pos.y(), goalLocation.x(), goalLocation.y()));
				
				gunHAngleSp = 0;
				gunVAngleSp = 0;
			}
		}
		
		// Integrates the aim speeds; the 0.9 damping below stops the aim from swinging for long.
		ren.gunHAngle += gunHAngleSp;
		ren.gunVAngle += gunVAngleSp;
		
		gunHAngleSp *= 0.90d;
		gunVAngleSp *= 0.90d;
	}
	
	/**
	 * Unit vector of the gun aim from yaw and pitch; y uses -sin, matching the heading convention
	 * used for movement. Angles that are not finite fall back to the +x axis.
	 */
	private float[] getAimDirection()
	{
		float hc = (float) Math.cos(ren.gunHAngle), hs = (float) -Math.sin(ren.gunHAngle);
		float vc = (float) Math.cos(ren.gunVAngle), vs = (float) Math.sin(ren.gunVAngle);
		
		if(Calc.isBad(hc) || Calc.isBad(hs) || Calc.isBad(vc) || Calc.isBad(vs))
		{
			System.err.println("Warning: Bad aim direction " + hc + ", " + hs + ", " + vc + ", " + vs + " (gunHAngle=" + ren.gunHAngle + ", gunVAngle=" + ren.gunVAngle + ")");
			hc = 1;
			hs = 0;
			vc = 1;
			vs = 0;
		}
		
		return new float[] {hc*vc, hs*vc, vs};
	}
	
	/**
	 * Decides each step whether the player is seen: by standing close for 15 steps, or by being
	 * inside the vision cone with no wall in between. A sighting resets spottedTimer through
	 * playerSpotted; otherwise the timer counts up to 90. While it is under 45, the goal is pinned
	 * to the player's current position.
	 */
	private void stepVision()
	{
		SphereEntity target = Player.me;
		
		// proximityTimer fills by 1/15 per step while the player is within two radii plus the
		// player's radius, and drains at the same rate otherwise.
		int proximitySteps = 15;
		
		float angleToPlayer = (float) Calc.dir(headPos.x(), headPos.y(), target.pos.x(), target.pos.y());
		
		// Proximity counts only while fully spawned and not disintegrating.
		if(target.pos.distance(pos) < radius*2 + target.radius && spawning == 0 && !disintegrating)
		{
			if(proximityTimer < 1)
				proximityTimer += 1/(double)proximitySteps;
		}
		else
		{
			if(proximityTimer > 0)
				proximityTimer -= 1/(double)proximitySteps;
		}
		
		if(proximityTimer >= 1)
		{
			playerSpotted();
		}
		else
		{
			//Eye:
			
			if(
			  (Math.min(grid.rayCast(headPos, angleToPlayer).distancePlane(pos, V3D.Z), visionAngleRange)
				>= pos.distancePlane(target.pos, V3D.Z))
			  &&
			  Math.abs(Calc.dirDiff(angleToPlayer, headAngle)) < visionAngleSpan/2f
			  &&
			  spawning == 0 && !disintegrating)
			{
				//Player spotted:
				
				playerSpotted();
			}
			else
			{
				//Player is not spotted:
				
				if(spottedTimer < SPOTTED_TIMER_MAX)
					spottedTimer++;
			}
		}
		
		//Was the player seen recently:
		
		if(spottedTimer < SPOTTED_TIMER_MAX/2d)
		{
			//Run to where player was/is:
			
			lastSpottedLocation.set(target.pos);
			// Recording the player's speed lets alarm 1 continue the search in the direction the
			// player was moving.
			lastSpottedSpeed.set(target.speed);
			goalLocation.set(lastSpottedLocation);
			goalLocationIsPlayerLocation = true;
			reachedSpottedLocation = false;
			
			//Reset the search alarm:
			
			alarm[1] = 0;
			
		}
	}
	/**
	 * Starts the dodge roll at an offset into the animation; an offset above 8 also applies the
	 * backward launch at once.
	 */
	private void dodge(int frameOffset)
	{
		//Dodge roll:
		
		anim = Anim.DODGE;
		frame = anim.start + frameOffset;
		
		if(frameOffset > 8)
		{
			double s = -6;
			speed.set(s*Math.cos(angle), s*-Math.sin(angle), 0);
			Audio.play("whoosh2", pos, 1, speed, 1);
		}
	}
	/**
	 * Brightens the light after a shot: lat is 1 with no flash, and 0.1 when alarm[2] is 4, which
	 * lowers the attenuation terms tenfold.
	 */
	public void endStep()
	{
		float lat = gunFireIndex == -1 ? 1f : (0.1f + 0.9f*(1 - Calc.limit(alarm[2]/(float)4d, 0, 1)));
		
		GFX.setLightAttenuation(myLight, this, 0.3f, 0.00025f*lat, 0.00002500f*lat);
		GFX.setLightColor(myLight, this, new float[] {0.8f, 0.7f, 0.6f});
	}
	
	/**
	 * Starts the 60-step destruction sequence once; the guard blocks a second explosion if the gun
	 * is already sinking or disintegrating. If it is the last live gun and the music is playing,
	 * the music is stopped.
	 */
	private void disintegrate()
	{
		if(numMitrailleuses == 1 && musicPlaying)
		{
			//Final one lost:
			Audio.stopMusic(120);
			musicPlaying = false;
			musicLoading = false;
		}
		
		if(!(spawning == -1 || disintegrating))
		{
			Player.me.unsetTarget(this);
			Explosion e = new Explosion(pos, 3, false);
			e.color = GFX.YELLOW;
			Audio.play("explosion2", pos, 1, speed, 1);
			disintegrating = true;
		}
	}
	/**
	 * Decrements the shared count and stops the music when none remain; the light is freed only if
	 * it was not already taken away.
	 */
	public void destroy()
	{
		numMitrailleuses--;
		
		if(numMitrailleuses == 0 && musicPlaying)
		{
			Audio.stopMusic(0);
			musicPlaying = false;
			musicLoading = false;
		}
		
		if(myLight != -1) GFX.freeLight(myLight, this);
		
		//super.destroy() must be last!
		super.destroy();
	}
	
	
	/**
	 * Draws the body on the shared Gunlegs armature and the gun on a separate telekinesis
	 * armature, and holds the gun's aim angles and loading and firing timers that the logic
	 * updates. Pose changes only mark the models dirty, and render() rebuilds them once.
	 */
	public static class Renderer extends EnemyRenderer {
		public final SphereEntity se;
		
		Model mitrailleuseModel = StaticModel.procureStaticModel("mitrailleuse.obj");
		
		Model mitrailleuseLockRearModel = StaticModel.procureStaticModel("mitrailleuseLockRear.obj");
		Model mitrailleusePressureScrewModel = StaticModel.procureStaticModel("mitrailleusePressureScrew.obj");
		Model mitrailleuseLockFrontModel = StaticModel.procureStaticModel("mitrailleuseLockFront.obj");
		Model mitrailleuseFiringCrankModel = StaticModel.procureStaticModel("mitrailleuseFiringCrank.obj");
		Model mitrailleuseCartridgeModel = StaticModel.procureStaticModel("mitrailleuseCartridge.obj");
		Model mitrailleuseCaseModel = StaticModel.procureStaticModel("mitrailleuseCase.obj");
		
		Armature armature;
		Armature telekinesisArmature;
		Model model;
		Model telekinesisModel;
		
		float gunHAngle = 0, gunVAngle = 0;
		
		float gunLoadingTimer = 1;
		float gunFireTimer = 0;
		
		public float recoil = 0;
		public float gunElevation = GUN_ELEVATION_STANDARD;
		
		/**
		 * Set by computeFrame and updateTelekinesisArmature, and cleared in render() after the
		 * mesh is rebuilt from its armature.
		 */
		boolean modelDirty = true;
		boolean telekinesisModelDirty = true;
		
		/**
		 * Creates a new enemy renderer for the given SphereEntity
		 * 
		 * @param se The SphereEntity to define rendering of
		 */
		public Renderer(SphereEntity se) {
			super(se);
			
			this.se = se;
			
			// Armatures are shared by name; if one is already used, a soft copy is taken so that
			// this instance's poses don't move another entity.
			armature = Armature.get("gunlegs.bvh");
			if(armature.isInUse) armature = armature.softCopy();
			armature.isInUse = true;
			
			telekinesisArmature = Armature.get("mitrailleuseTelekinesis.bvh");
			if(telekinesisArmature.isInUse) telekinesisArmature = telekinesisArmature.softCopy();
			telekinesisArmature.isInUse = true;
			
			telekinesisArmature.computeFrame(0, 1, false);
			
			model = Model.getUnusedInstance("mitrailleuseBody.obj", armature, null, true); //Uses Gunlegs armature
			
			telekinesisModel = Model.getUnusedInstance("mitrailleuseTelekinesis.obj", telekinesisArmature, null, true);
			telekinesisModel.useMaterials = false;
		}
		
		/**
		 * Six bones are scaled in their X and Z axes by up to 0.2, with phases 60 degrees apart
		 * that cycle every 60 sixtystages.
		 */
		public void updateTelekinesisArmature()
		{
			for(int i = 0; i < 6; i++)
			{
				float phase = (6.2831855f*i/(float)6);
				phase += se.gameState.getSixtystage()*(float) Math.PI*2/(float)60;
				
				Bone b = telekinesisArmature.getBone("Bone.00" + (1 + i));
				b.units[2][2] = 1 + (float) (Math.sin(phase)*0.2d);
				b.units[0][0] = 1 + (float) (Math.cos(phase)*0.2d);
			}
			
			telekinesisModelDirty = true;
		}
		
		public void computeFrame(int frame, float interp, boolean mirror)
		{
			armature.computeFrame(frame, interp, mirror);
			modelDirty = true;
		}
		
		/**
		 * Releases the static models and clears the in-use flags so that later instances can reuse
		 * these models and armatures.
		 */
		@Override
		public void dispose()
		{
			StaticModel.releaseStaticModel(mitrailleuseModel);
			StaticModel.releaseStaticModel(mitrailleuseLockRearModel);
			StaticModel.releaseStaticModel(mitrailleusePressureScrewModel);
			StaticModel.releaseStaticModel(mitrailleuseLockFrontModel);
			StaticModel.releaseStaticModel(mitrailleuseFiringCrankModel);
			StaticModel.releaseStaticModel(mitrailleuseCartridgeModel);
			StaticModel.releaseStaticModel(mitrailleuseCaseModel);
			
			model.isInUse = false;
			telekinesisModel.isInUse = false;
			armature.isInUse = false;
			telekinesisArmature.isInUse = false;
		}
		
		/**
		 * Barrel 12 is the centre of the 5x5 grid, and without the length it gives the gun's pivot
		 * point.
		 */
		private float[] getGunLoc()
		{
			return getBarrelLoc(12, false);
		}
		/**
		 * World position of barrel index in the 5x5 grid, at the muzzle if addLength is set. It is
		 * rotated by pitch and yaw, raised by gunElevation, carried by the Back1 bone's
		 * displacement, and placed at the entity position; index -1 returns the entity position.
		 */
		private float[] getBarrelLoc(int index, boolean addLength)
		{
			if(index == -1)
			{
				return se.pos.toFloat();
			}
			
			Bone b = armature.getBone("Back1");
			
			float ma = MAX_BARREL_OFFSET_XZ*se.scale*Mitrailleuse.gunScale;
			float ml = addLength ? 3.5519f*se.scale*Mitrailleuse.gunScale : 0;
				
			// Column index%5 and row index/5 map to -1..1; for example index 12 gives (0, 0) and
			// index 0 gives (-ma, -ma) before rotation.
			float[] loc = new float[] {ma*((index%5-2f)/2), ml, ma*((index/5-2f)/2)};
			
			float[][] r = Calc.makeXMatrix(-gunVAngle);
			Calc.rotationMatrixPostMultiplyOpt(r, loc);
			
			r = Calc.makeZMatrix(gunHAngle + (float) Math.PI/2f);
			Calc.rotationMatrixPostMultiplyOpt(r, loc);
			
			// Raises the gun gunElevation * scale above the entity position.
			loc[2] += gunElevation*se.scale;
			
			// Only the bone's vertical displacement from rest is used in z, so the gun bobs with
			// the body without doubling its height.
			float[] bodyLoc = b.currentPosition.clone();
			bodyLoc[2] -= b.undeformedPosition[2];
			r = Calc.makeZMatrix(se.angle + (float) Math.PI/2f);
			Calc.rotationMatrixPostMultiplyOpt(r, bodyLoc);
			
			loc = Calc.add(loc, 1.0f, bodyLoc, se.scale);
			
			loc = Calc.add(loc, 1.0f, se.pos.toFloat(), 1.0f);
			
			// Non-finite results are logged and replaced by the origin.
			if(Calc.isBad(loc[0]) || Calc.isBad(loc[1]) || Calc.isBad(loc[2]))
			{
				System.err.println("Warning: Bad loc " + Arrays.toString(loc) + " (scale=" + se.scale + ", gunElevation=" + gunElevation + ", bodyLoc=" + Arrays.toString(bodyLoc) + ", pos=" + se.pos + "," +
						"index=" + index + ", addLength=" + addLength + ", gunHAngle=" + gunHAngle + ", gunVAngle=" + gunVAngle + ")");
				Arrays.fill(loc, 0);
			}
			
			return loc;
		}
		
		/**
		 * Draws the body tinted by the entity color, then, in the gun's own frame, the pulsing
		 * telekinesis mesh, the gun, the locks, the screw, the crank, the cartridge and the 25
		 * cases and rounds, all animated from gunLoadingTimer and gunFireTimer.
		 */
		public void render()
		{
			GL2 gl = GFX.gl;
			
			if(modelDirty)
			{
				model.updateToArmature();
				modelDirty = false;
			}
			if(telekinesisModelDirty)
			{
				telekinesisModel.updateToArmature();
				telekinesisModelDirty = false;
			}
			
			gl.glPushMatrix();
			
			V3D iPos = se.iPos();
			
			gl.glTranslated(iPos.p[0], iPos.p[1], iPos.p[2]);
			gl.glScaled(se.scale, se.scale, se.scale);
			
			// Converts radians to degrees; negative z rotation matches the -sin heading
			// convention.
			gl.glRotatef(se.angle*57.29578f + 90, 0, 0, -1);
			
			Material body = Mtllib.getMaterial("minion.mtl", "MinionSkin");
			
			float[] em = body.emitColor;
			
			// The shared skin material takes this entity's damage tint while the body is drawn.
			body.emitColor = se.color;
			body.diffuseColor = se.color;
			body.ambientColor = se.color;
			
			model.render();
			
			body.emitColor = em;
			
			gl.glPopMatrix();
			
			gl.glPushMatrix();
			
			float[] gunLoc = getGunLoc();
			
			gl.glTranslatef(gunLoc[0], gunLoc[1], gunLoc[2]);
			
			gl.glScalef(se.scale*Mitrailleuse.gunScale, se.scale*Mitrailleuse.gunScale, se.scale*Mitrailleuse.gunScale);
			
			gl.glRotatef(57.29578f*(gunHAngle + 1.5707964f), 0, 0, -1);
			gl.glRotatef(57.29578f*gunVAngle, 1, 0, 0);
			
			gl.glTranslatef(0, recoil, 0);
			
			GFX.enableStencilMode(0);
			
			gl.glDisable(GL2.GL_LIGHTING);
				
			//Telekinesis animation:
			
			gl.glColor3f(0.5f + Calc.patrol(Scene.sixtystage/(float)(2*15), 0.5f), 0.25f + Calc.patrol(Scene.sixtystage*0.75f/(float)(2*15), 0.75f), Calc.patrol(Scene.sixtystage/(float)(4*15), 0.25f));
			BlendMode.ADD.set();
			
			// The additive glow doesn't write depth, so it doesn't hide the gun parts drawn after
			// it.
			gl.glDepthMask(false);
			telekinesisModel.render();
			gl.glDepthMask(true);
			
			BlendMode.NORMAL.set();
			
				
			gl.glEnable(GL2.GL_LIGHTING);
			GFX.disableStencilMode();
			
			gl.glColor3f(1, 1, 1);
			mitrailleuseModel.render();
			
			float rearLockOffset, frontLockOffset, screwRotation, cartridgeElevation;
			byte bullets;
			
			// Loading is split into thirds: open the locks, lift the cartridge while the rounds
			// fill, then close the locks.
			if(gunLoadingTimer < 1f/3f)
			{
				float f = gunLoadingTimer*3;
				//f increasing 0 to 1:
				//backLock decreasing 1 to 0:
				//frontLock decreasing 1 to 1/4:
				//screwRotation increasing 0 to 1:
				//cartridgeEevation 0:
				//bullets 0:
				rearLockOffset = 1 - f;
				frontLockOffset = 1 - Calc.limit(f - 0.25f, 0, 0.75f);
				screwRotation = f;
				cartridgeElevation = 0;
				bullets = 0;
			}
			else if(gunLoadingTimer < 2f/3f)
			{
				float f = gunLoadingTimer*3 - 1;
				//f increasing 0 to 1:
				//backLock 0:
				//frontLock constant 1/4:
				//screwRotation 0:
				//cartridgeElevation rising 0 to 1 and back to 0:
				//bullets increasing 0 to 40:
				rearLockOffset = 0;
				frontLockOffset = 1/4f;
				screwRotation = 0;
				cartridgeElevation = ((float) (1 - Math.cos(f*Math.PI*2))) * 0.5f;
				// Grows to 40, but only 25 rounds are drawn, so all are visible by f = 0.625.
				bullets = (byte) (f*40);
			}
			else
			{
				float f = gunLoadingTimer*3 - 2;
				//f increasing 0 to 1:
				//backLock increasing 0 to 1:
				//frontLock increasing 1/4 to 1:
				//screwRotation decreasing 0 to -1:
				//cartridgeElevation 0:
				//bullets 25:
				rearLockOffset = f;
				frontLockOffset = Calc.limit(f, 1f/4, 1f);
				screwRotation = -f;
				cartridgeElevation = 0;
				bullets = 25;
			}
			
			//Rear lock:
			
			gl.glPushMatrix();
			// Lock offsets are in gun-model units of up to 0.30190.
			gl.glTranslatef(0, rearLockOffset*0.30190f, 0);
			mitrailleuseLockRearModel.render();
			
			// Each unit of screwRotation is three full turns.
			gl.glRotatef(57.29578f*screwRotation*3*(float) Math.PI*2, 0, 1, 0);
			
			mitrailleusePressureScrewModel.render();
			
			gl.glPopMatrix();
			
			//Front lock:
			
			gl.glPushMatrix();
			gl.glTranslatef(0, frontLockOffset*0.30190f, 0);
			mitrailleuseLockFrontModel.render();
			
			// Spins the crank about its own pivot: five turns over a full volley.
			gl.glTranslatef(0, -0.71707f, 0.05f);
			gl.glRotatef(57.29578f*gunFireTimer*5*(float) Math.PI*2, 1, 0, 0);
			gl.glTranslatef(0, 0.71707f, -0.05f);
			mitrailleuseFiringCrankModel.render();
			
			gl.glPopMatrix();
			
			//Cartridge:
			
			gl.glTranslatef(0, frontLockOffset*0.30190f, (1 - (float) Math.pow(1-cartridgeElevation, 3))*0.6f);
			mitrailleuseCartridgeModel.render();
			
			float MAX_CARTRIDGE_OFFSET_X = 1.0f*0.15506f;
			
			for(int y = 0; y < 5; y++)
			{
				gl.glPushMatrix();
				gl.glTranslatef(0, 0, MAX_CARTRIDGE_OFFSET_X*-y/2);
				for(int x = 0; x < 5; x++)
				{
					int ind = x + y*5;
					// Rounds fill row by row, with up to bullets of them drawn.
					if(ind < bullets)
					{
						//Bullet:
						
						mitrailleuseProjectileModel.render();
						
						// Each of the 15 most recently loaded rounds glows, fading as more load: b
						// is 1 for the newest and falls by 1/15 per later round.
						if(bullets < ind + 15)
						{
							//Flash extended model:
							
							float b = (ind + 15 - bullets)/15f;
							float a = 1f - (float) Math.pow(1-b, 2);
							
							gl.glColor3f(a, a/3f, b*b);
							BlendMode.ADD.set();
							mitrailleuseProjectileModelExt.render();
							
							BlendMode.NORMAL.set();
							gl.glColor3f(1, 1, 1);
						}
					}
					
					mitrailleuseCaseModel.render();
					gl.glTranslatef(-MAX_CARTRIDGE_OFFSET_X/2, 0, 0);
				}
				gl.glPopMatrix();
			}
			
			gl.glPopMatrix();
		}
	}
	/**
	 * Flickers while disintegrating by skipping frames where Scene.blink is nonzero. Draws the
	 * body and gun, a muzzle flare on the last firing barrel, the vision cone, a marker on a
	 * player-based goal, and the alert exclamation.
	 */
	public void render()
	{
		if(disintegrating && Scene.blink != 0)
			return;
		
		GL2 gl = GFX.gl;
		
		// Pulls the gun back by 0.2 units per remaining alarm[2] tick after a shot.
		ren.recoil = -alarm[2]*0.20f;
		
		ren.render();
		
		//Muzzle flare:
		
		if(gunFireIndex != -1)
		{
			BlendMode.ADD.set();
			// The flare is dim right after a shot and reaches full brightness as alarm[2] falls to
			// 1.
			float a = Calc.limit(1-alarm[2]/3f, 0, 1);
			
			gl.glColor3f(a, a, a);
			GFX.tex("singleFlame").enable(0);
			
			gl.glDepthMask(false);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_CULL_FACE);
			
			gl.glPushMatrix();
			
			float[] muzzleLoc = ren.getBarrelLoc(gunFireIndex, true);
			
			gl.glTranslatef(muzzleLoc[0], muzzleLoc[1], muzzleLoc[2]);
			
			gl.glScalef(scale*0.4f, scale*0.4f, scale*0.4f);
			
			gl.glRotatef(57.29578f*(ren.gunHAngle + 1.5707964f), 0, 0, -1);
			gl.glRotatef(57.29578f*ren.gunVAngle, 1, 0, 0);
			
			//Render flare object:
			
			GFX.tex("singleFlame").enable(0);
			
			// Two unit squares crossed at right angles make the flare visible from the side and
			// from above.
			gl.glRotatef(90, 0, 0, -1);
			gl.glScalef(2f, 0.5f, 0.5f);
			gl.glTranslatef(-1, 0, 0);
			
			GFX.unitSquare.render();
			
			gl.glRotatef(90, 1, 0, 0);
			GFX.unitSquare.render();
			
			GFX.texDisable();
			
			gl.glPopMatrix();
			
			BlendMode.NORMAL.set();
			GFX.texDisable();
			gl.glDepthMask(true);
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glEnable(GL2.GL_CULL_FACE);
		}
		
		//View cone:
		
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		
		gl.glDepthMask(false);
		
		// About one ray per degree of the cone, plus one.
		final int nPoints = 1 + (int)(visionAngleSpan*57.29578f);
		float angleSpan = visionAngleSpan;
		float startAngle = headAngle - angleSpan/2f;
		V3D base = headPos;
		
		// 0 when just seen (red) and 1 when idle (yellow); the cone stays invisible until spawning
		// passes halfway.
		float fst = (float) (spottedTimer / SPOTTED_TIMER_MAX);
		gl.glColor4f(1, fst, 0, (0.025f + 0.015f*fst)*Calc.limit(2*(spawned-0.5f), 0, 1));
		
		// Fan of triangles from the head point to the wall points found by the rays.
		ImmediateModeWrapper im = new ImmediateModeWrapper(6, false, false, false, false, false);
		im.glVertex3d(base.x(), base.y(), base.z());
		
		for(int i = 0; i < nPoints; i++)
		{
			float a = startAngle + angleSpan*i/(float)(nPoints - 1);

			V3D p = grid.rayCast(base, a);
			
			double f = p.distancePlane(base, V3D.Z);
			
			// Pulls points beyond visionAngleRange back along the ray to exactly that distance.
			if(f > visionAngleRange)
			{
				double w = visionAngleRange/f;
				p.makeAverage(base, 1 - w);
				f = visionAngleRange;
			}
			
			double diff = Player.me.pos.z() - p.z();
			double dist = Calc.dist(base.x(), base.y(), Player.me.pos.x(), Player.me.pos.y());
			
			// Tilts each vertex toward the player's height in proportion to its distance, so the
			// cone surface passes near the player.
			im.glVertex3d(p.x(), p.y(), p.z() + diff*f/dist);
		}
		
		im.end();
		
		// Marker only while chasing a player-based goal with a path; lastGoalLocation and
		// goalLocation are blended by frame interpolation.
		if(path != null && goalLocationIsPlayerLocation && !reachedSpottedLocation)
		{
			//Show marker at target:
			
			c0.set(lastGoalLocation).makeAverage(goalLocation, gameState.interp()).add(0, 0, 8);
			
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glDisable(GL2.GL_LIGHTING);
			
			gl.glColor3f(1, 1, 1);
			gl.glPushMatrix();
			
			GFX.transformTowardsCamera(c0);
			GFX.drawTexture(GFX.tex("bossTarget"), Calc.cyclic(Scene.sixtystage/3, 6), 0, 0, 0, 8, 0.5f, 0.5f, Scene.sixtystage*0.1f);
			
			gl.glPopMatrix();
			
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_LIGHTING);
		}
		
		// Shown steady for the first half and blinking for the rest; s grows to full size in the
		// first 1/8 of its time.
		if(alertedTimer > 0 && (Scene.fourstage < 2 || alertedTimer > 0.5))
		{
			c0.set(pos).add(0, 0, radius*1.5d);
			
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glDisable(GL2.GL_LIGHTING);
			
			gl.glColor3f(1, 1, 1);
			gl.glPushMatrix();
			
			GFX.transformTowardsCamera(c0);
			
			float s = Math.min(1, (1-alertedTimer)*8);
			GFX.drawTexture(GFX.tex("exclamation"), 0, 0, 0, 0, 6, s, s, 0);
			
			gl.glPopMatrix();
			
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_LIGHTING);
		}
		
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glDepthMask(true);
	}
	
	/**
	 * Stops being a target as soon as disintegration starts.
	 */
	public boolean isTargetable(V3D fromPos)
	{
		return !disintegrating;
	}
	public int getHardness()
	{
		return 3;
	}
	/**
	 * Hits of 3 damage or more push harder, add an upward push and give a longer red flash. Any
	 * hit also counts as spotting the player, reduces life, starts disintegration at zero life,
	 * and flinches unless turning or dodging.
	 */
	public Hit hit(Entity cause, float damage, V3D impulse, double multiplicator)
	{
		if(damage >= 3)
		{
			// The push is impulse normalized and scaled by multiplicator/3; smaller hits use
			// multiplicator/6.
			speed.add(impulse, (multiplicator/3)/impulse.len());
			speed.add(z, 0.5d);
			damageTimer = 32;
		}
		else
		{
			speed.add(impulse, (multiplicator/6)/impulse.len());
			damageTimer = 16;
		}
		String s = "metal" + (int)(1 + Math.random()*3);
		Audio.play(s, pos, 1.0d, speed, 0.75d);
		
		//Init music to critical:
		
		playerSpotted();
		
		life -= damage;
		
		if(life <= 0)
		{
			disintegrate();
		}
		if(anim.type != 't' && anim != Anim.DODGE)
		{
			anim = Anim.FLINCH;
			frame = anim.start;
		}
		
		return Hit.TRUE;
	}
	
	/**
	 * Starts the shared combat music once across all guns. The alert sound, firing delay and
	 * exclamation happen only when the player wasn't already counted as spotted; every call
	 * restarts spottedTimer at 0.
	 */
	private void playerSpotted()
	{
		if(!musicPlaying && !disintegrating)
		{
			Audio.playMusic(1, 0, 0.8f, new String[] {"Critical2/Critical0.ogg", "Critical2/Critical1.ogg"});
			musicPlaying = true;
			musicLoading = false;
		}
		
		if(spottedTimer >= SPOTTED_TIMER_MAX)
		{
			Audio.play("enemyAlerted", null, 0.45d, null, 0.975d + Math.random()*(0.05d));
			// Firing is held for 50 steps in hard mode and 90 otherwise after the alert.
			holdFire = ExtrasManager.me.isHardMode() ? 40+10 : 60+30;
			alertedTimer = 1;
		}
		
		spottedTimer = 0;
		
	}
	
	/**
	 * Forwards to the four-argument hit.
	 */
	@Override
	public <T extends SphereEntity & Target> Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator)
	{
		return hit(this, damage, impulse, multiplicator);
	}
	@Override
	public <T extends SphereEntity & Target> float getLife(T source)
	{
		return life;
	}
	@Override
	public <T extends SphereEntity & Target> float getMaxLife(T source)
	{
		return maxLife;
	}
	public float getLife()
	{
		return life;
	}
	public float getMaxLife()
	{
		return maxLife;
	}
	/**
	 * Sinks the gun back into the ground; spawning -1 makes step() lower the height and destroy
	 * the entity below zero. Collisions and gravity are switched off as during spawning.
	 */
	public void despawn()
	{
		if(spawning != -1 && !disintegrating)
		{
			Player.me.unsetTarget(this);
			
			GuardianEntranceEffect e = new GuardianEntranceEffect(World.me.getGroundV3D(pos.p[0], pos.p[1], pos.p[2]+128, 0, pos.z() - radius, getSectionMask()), radius*1.5d);
			
			e.duration = 100;
			
			spawning = -1;
			World.me.removeCollisionListener(this);
			gravity = V3D.ZERO;
		}
	}
	
	/**
	 * Called when the light is taken away, so destroy() doesn't free an index it no longer owns.
	 */
	@Override
	public void unassignLight(int index) {
		if(index == myLight)
			myLight = -1;
	}
	
	@Override
	public boolean isHostile()
	{
		return true;
	}
	
	/**
	 * When two guns touch, only the one with the higher ID reacts, so they don't both strafe. It
	 * strafes away from a blocked side, or else away from the other gun, unless already turning,
	 * dodging, flinching or strafing.
	 */
	public boolean sphereEntityCollide(SphereEntity other)
	{
		//Collide with other enemy:
		
		if(other instanceof Mitrailleuse && getID() > other.getID())
		{
			//Avoid another mitrailleuse:
			
			if(anim.type != 't' && anim != Anim.DODGE && anim != Anim.FLINCH && anim != Anim.STRAFERIGHT)
			{
				//Dodge to open space:
				
				int sd = Calc.cyclic(Grid.getDir4(angle) + 1, 4);
				//Dodge either right or left based on static occupation in neighbouring grid squares:
				
				//mirror is opposite from side that is open:
				
				int xD = Grid.xNeighbours4[sd];
				int yD = Grid.yNeighbours4[sd];
				
				// A blocked square a quarter cell to the right keeps mirror false, and a blocked
				// square to the left sets it true.
				if(grid.getGridSquare(pos.x() + xD*grid.xScale/4f, pos.y() + yD*grid.yScale/4f).isImpassableFrom((byte)xD,(byte) yD))
				{
					mirror = false;
				}
				else if(grid.getGridSquare(pos.x() - xD*grid.xScale/4f, pos.y() - yD*grid.yScale/4f).isImpassableFrom((byte)-xD,(byte) -yD))
				{
					mirror = true;
				}
				else
				{
					//Dodge mirror is side of most directly incoming movement:
					
					double a = angle + Math.PI/2d;
					// With both sides open, the side is chosen by the sign of the other gun's
					// offset along the right-hand axis.
					mirror = (other.pos.clone().sub(pos).dot(new V3D(Math.cos(a), -Math.sin(a), 0)) < 0);
				}
				
				anim = Anim.STRAFERIGHT;
				frame = anim.start;
			}
			else
			{
				//Do nothing, let them run into each other:
				
				//It will be unable to pass, but still continue trying to get to desired location:
				
				return true;
			}
		}
		
		return true;
	}
	/**
	 * In ranked collision passes, geometry with a topology level above the current pass index is
	 * ignored.
	 */
	public void collide(Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal, V3D referenceNormal, double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex)
	{
		if(passIndex >= 0 && topologyLevel > passIndex) return;
		
		super.collide(geometry, atPos, referencePoint, referenceSpeed, normal, referenceNormal, spin, referenceRadius, friction, soundParam, topologyLevel, passIndex);
	}
	
	/**
	 * The light sits at the muzzle of the last firing barrel, or at the entity position when
	 * gunFireIndex is -1.
	 */
	public void getLightVector(float[] lightVector, int lightIndex) {
		System.arraycopy(ren.getBarrelLoc(gunFireIndex, true), 0, lightVector, 0, 3);
	}
	
	/**
	 * Hittable exactly when targetable, which means until disintegration starts.
	 */
	@Override
	public boolean isHittable(V3D fromPosition) {
		return isTargetable(fromPosition);
	}
}
