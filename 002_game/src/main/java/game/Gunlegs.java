/*
 * Runs a shielded walking enemy that rises out of the ground, watches for the player through a
 * vision cone, and chases the player's last seen location across a Grid. Each step() handles
 * spawning, damage flashes and timers, then stepVision() (spotting, choosing a goal, shield state
 * and shield contact damage), then stepState() (path-finding, movement and choice of animation
 * clip), then advances the animation frame; animEnd() chains clips and the hammer trigger frames
 * fire gunBoost(). The anim, frame, interp, mirror, shieldSep, spottedTimer, goalLocation and path
 * fields carry state between these phases and on to render(). The nested Renderer poses an
 * armature each step and draws the body and mirrored rifle parts; render() adds the vision fan,
 * target marker, alert mark and hex shield. alarm[0], set when spawning ends, and alarm[1], set
 * after reaching a spotted location, drive alarmTriggered().
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smash;
import game.particles.Smoke;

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
import java.util.HashSet;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.EnemyRenderer;
import mechanics.Grid;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public class Gunlegs extends SphereEntity implements AttackTarget.Target, AttackTarget.HitListener, LightUser, ThreePassCollisionListener {
	/**
	 * Each clip is a frame range from start to end in one shared armature timeline. The type char
	 * groups clips for transitions: 'i' clips may hand over to walk, boost or turn in stepState,
	 * 's' clips lead into STOPSTAND in animEnd, and 't' clips rotate angle when they finish and
	 * are never interrupted by flinch or dodge.
	 */
	public static enum Anim {
		WALK(0, 30, 'w'),
		STAND(30, 60, 'i'),
		DODGE(60, 90, 'a'),
		BOOST(90, 135, 'a'),
		FLINCH(140, 145, 'a'),
		RUN(150, 180, 'a'),
		RUNSTOP1(180, 195, 's'),
		STOPSTAND(195, 225, 'a'),
		RUNSTOP2(225, 240, 's'),
		STRAFERIGHT(240, 270, 'm'),
		TURNRIGHT45(270, 285, 't'),
		TURNRIGHT90(285, 300, 't'),
		TURNRIGHT180(300, 330, 't'),
		LOOK(330, 450, 'i');
		public final char type;
		public final short start;
		public final short end;
		private Anim(int start, int end, char type) {
			this.start = (short) start;
			this.end = (short) end;
			this.type = type;
		}
	}
	/**
	 * Frame numbers that play a footstep sound; step() checks the truncated frame against this set
	 * each step.
	 */
	static final HashSet<Short> tap = new HashSet<>(Arrays.asList(new Short[] {(short) 4, (short) 15, (short) 19, (short) 0, (short) 69, (short) 71, (short) 87, (short) 88, (short) 89, (short) 98, (short) 103, (short) 108, (short) 122, (short) 124, (short) 152, (short) 155, (short) 168, (short) 173, (short) 186, (short) 189, (short) 194, (short) 195, (short) 210, (short) 215, (short) 222, (short) 238, (short) 239, (short) 248, (short) 252, (short) 258, (short) 260, (short) 277, (short) 280, (short) 283, (short) 284, (short) 291, (short) 295, (short) 299, (short) 307, (short) 311, (short) 325, }));
	static final float VISION_ANGLE_SPAN_STANDARD = 2.0943952f;
	float visionAngleSpan = VISION_ANGLE_SPAN_STANDARD;
	/**
	 * Left-hand hammer frames: passing one calls gunBoost(), and the two frames after it set
	 * renderer.gunFireDirection to -1, which picks the left foot bone for the muzzle flame and
	 * light.
	 */
	short[] HAMMER_L_TRIGGER = {121, 162, 200};
	/**
	 * Right-hand counterpart of HAMMER_L_TRIGGER; its frames set gunFireDirection to 1 instead.
	 */
	short[] HAMMER_R_TRIGGER = {123, 159, 199};
	static final int IDLE = 0;
	static final int STALK = 1;
	/**
	 * spottedTimer counts up from 0 after each sighting and stops at this value; at the maximum
	 * the player counts as unseen, and playerSpotted() only plays the alert sound from that state.
	 */
	static final double SPOTTED_TIMER_MAX = 45.0;
	/**
	 * While shieldSep is below this value the shield is closed: it hurts the player on contact and
	 * makes the enemy untargetable from the front.
	 */
	private static final float SHIELD_SEP_ENABLE = 0.05f;
	public static final float STD_SCALE = 24.0f;
	public static final double US_RADIUS = 1.18;
	
	public Grid grid;
	private final float maxLife = 17.0f;
	private float life = maxLife;
	int myLight;
	private boolean disintegrating = false;
	
	float headAngle;
	float runMult = 1.0f;
	/**
	 * 1 when relaxed; multiplied by 7/8 each step while the player is seen, so from 1 it takes 23
	 * steps (0.875^23 ≈ 0.046) to drop below SHIELD_SEP_ENABLE. It also widens the shield, since
	 * getShieldRadius() is (4 - shieldSep) * scale.
	 */
	float shieldSep = 1.0f;
	/**
	 * Set to 1 on shield events and lowered by 0.1 per step in stepVision(); it drives the flash
	 * color, lightning and hum pitch.
	 */
	float shieldBang = 0.0f;
	int state = IDLE;
	Anim anim = Anim.STAND;
	float frame = anim.start;
	boolean mirror = false;
	double lastFrame = 0;
	V3D headPos;
	float headModRotation = 0.0f;
	double searchTimer = 0.0;
	double proximityTimer = 0.0;
	float interp = 1.0f;
	private float disintegrated = 0.0f;
	private boolean active = false;
	/**
	 * 1 while rising out of the ground, 0 once active, -1 while sinking after despawn(); spawned
	 * moves by spawning / spawnSteps each step.
	 */
	private int spawning = 1;
	private float spawned = 0.0f;
	boolean reachedSpottedLocation = true;
	boolean goalLocationIsPlayerLocation = false;
	V3D goalLocation;
	V3D lastSpottedLocation;
	V3D lastSpottedSpeed;
	double spottedTimer = SPOTTED_TIMER_MAX;
	/**
	 * Recomputed by stepState() each STALK step; render() reads its last node for the target
	 * marker.
	 */
	V3D[] path = null;
	V3D pLastPathNode = null;

	V3D startPos;
	float alertedTimer = 0.0f;
	float damageTimer = 0.0f;
	/**
	 * Steps left during which stepState() picks STAND instead of BOOST after the shield has hit
	 * the player.
	 */
	float haltPursuit = 0.0f;

	Renderer renderer;

	public Gunlegs(V3D pos, Grid grid) {
		// Gravity is switched off until spawning completes, when step() restores Main.gravity.
		super(pos, 65792);
		this.angle += (float) Math.PI;
		Audio.loop("swordHum", pos, 1.0, this.speed, 1.0);
		this.startPos = pos.clone();
		this.grid = grid;
		this.gravity = V3D.ZERO;
		this.headPos = pos.clone();
		this.goalLocation = pos.clone();
		this.lastSpottedLocation = pos.clone();
		this.lastSpottedSpeed = new V3D();
		this.myLight = GFX.requestLight(this, 0.5f, 1.0f);
		AttackTarget.add(this);
		this.mass = 4.0d;
		this.scale = STD_SCALE;
		// With STD_SCALE 24 the radius is 24 * 1.18 = 28.32; the given position is then lowered by
		// 3.5 radii (about 99 units) so the body starts below ground and rises during spawning.
		// startPos is cloned before this change.
		this.radius = scale * US_RADIUS;
		pos.p[2] -= this.radius * 3.5;
		this.lastPos.set(pos);
		this.renderer = new Renderer(this);
	}
	
	@Override
	public void alarmTriggered(int index) {
		// Index 0 fires 30 steps after spawning ends and starts stalking.
		if (index == 0) {
			this.setState(STALK);
		}
		// Index 1 runs the search after the player is lost. If the last goal was the player and
		// the grid has room ahead in the player's heading, the goal moves along that heading from
		// the snapped player location; otherwise it moves sideways (dir4 of the body angle plus
		// one) from the snapped own position.
		if (index == 1) {
			int dir4 = Grid.getDir4(this.lastSpottedSpeed);
			int gridDist = this.grid.getGridDistanceToEnd(this.grid.getGridPoint(this.lastSpottedLocation), dir4);
			if (goalLocationIsPlayerLocation && gridDist > 0) {
				this.goalLocation = this.grid.getSnappedLocation(this.lastSpottedLocation.x(), this.lastSpottedLocation.y());
			} else {
				dir4 = (Grid.getDir4(this.angle) + 1) % 4;
				gridDist = this.grid.getGridDistanceToEnd(this.grid.getGridPoint(this.pos), dir4);
				
				if (gridDist > 1) {
					this.goalLocation = this.grid.getSnappedLocation(this.pos.x(), this.pos.y());
				}
			}
			goalLocationIsPlayerLocation = false;
			// Moving the goal gridDist cells and rearming for 60 + 60 * gridDist steps keeps the
			// search going, e.g. 3 cells gives 240 steps; with no room it returns to startPos and
			// checks again after 150 steps.
			if (gridDist > 1) {
				this.goalLocation.add(this.grid.xScale * Grid.xNeighbours4[dir4] * gridDist,
						this.grid.yScale * Grid.yNeighbours4[dir4] * gridDist, 0.0);
				this.alarm[1] = (short) (60 + 60 * gridDist);
			} else {
				this.goalLocation = this.startPos.clone();
				this.alarm[1] = 150;
			}
		}
	}

	private void stepState() {
		// Speed is only shaped while on the ground (gnd > 0).
		if (this.gnd > 0.0f) {
			// The first 15 frames of DODGE keep pushing backwards against the facing direction.
			if (this.anim == Gunlegs.Anim.DODGE && this.frame < 75) {
				double push = -0.5;
				this.speed.add(push * Math.cos(this.angle), push * -Math.sin(this.angle), 0.0);
			} else if (this.anim == Gunlegs.Anim.RUN || (this.anim == Gunlegs.Anim.BOOST && this.frame > 120)) {
				// Base run speed is scale * 0.3333 ≈ 8, pulsed by a factor of 1.0 to 1.5 over each
				// 30-frame cycle. runMult then climbs by 1/120 per step, reaching the 1.5 cap
				// after 60 steps, so top speed is about 18. step() also multiplies the frame
				// advance by runMult, so the animation speeds up with it.
				double runSpeed = runMult * this.scale * 0.3333  * (1.25 - 0.25 * Math.sin(6.283185307179586 * this.frame / 30.0));
				this.speed.makeAverage(new V3D(Math.cos(this.angle) * runSpeed, -Math.sin(this.angle) * runSpeed, 0.0), 0.125);
				if (runMult < 1.5) {
					runMult += 1.0/120;
				} else {
					runMult = 1.5f;
				}
			} else {
				// In every other clip runMult falls back to 1 by 1/30 per step.
				if (runMult > 1.0f) {
					runMult -= 1 / 30.0;
				} else {
					runMult = 1.0f;
				}
				if (this.anim == Gunlegs.Anim.WALK) {
					// About 2.9 units per step (24 * 0.1212) along the facing direction.
					double walkStep = this.scale * 0.1212d;
					this.speed.accelerateTowards(new V3D(Math.cos(this.angle) * walkStep, -Math.sin(this.angle) * walkStep, 0.0), 0.5);
				} else {
					this.speed.accelerate(-0.25);
				}
			}
		}
		// Head sweep while searching: the amplitude grows to 55 degrees over the first 60 walking
		// steps, and the sweep has a period of 150 steps.
		if (this.state == STALK && this.anim == Gunlegs.Anim.WALK) {
			this.searchTimer += 1.0;
			float searchAngle = (float) (Calc.limit(this.searchTimer, 0, 60) / 60 * Calc.toRad(55));
			this.headModRotation = (float) (searchAngle * Math.sin(this.searchTimer * Math.PI * 2.0 / 150));
		} else {
			this.searchTimer = 0.0;
			// Outside the search the head offset fades by 1/16 per step.
			this.headModRotation *= 15/16.0;
		}
		if (this.state == IDLE) {
		} else if (this.state == STALK) {
			// Clamps the goal to the grid's world extent plus a 128-unit margin, so findPath gets
			// a target near the grid.
			this.goalLocation.p[0] = Calc.limit(this.goalLocation.p[0],
					this.grid.getWorldX(0) - 128,
					this.grid.getWorldX(this.grid.getGridWidth() - 1) + 128);
			this.goalLocation.p[1] = Calc.limit(this.goalLocation.p[1],
					this.grid.getWorldY(0) - 128,
					this.grid.getWorldY(this.grid.getGridHeight() - 1) + 128);
			V3D next, goal;
			// Within two thirds of a cell of the goal the enemy steers straight at it with no
			// path.
			if (this.goalLocation.distancePlane(this.pos, V3D.Z) < this.grid.xScale * 0.67) {
				this.path = null;
				next = goal = this.goalLocation;
			} else {
				this.path = this.grid.findPath(this.pos, this.goalLocation, false);
				if (this.path != null) {
					if (this.goalLocationIsPlayerLocation) {
						// A path to the player ends on a snapped grid node, so the exact last seen
						// position is appended as the final node.
						V3D[] newPath = new V3D[this.path.length + 1];
						System.arraycopy(this.path, 0, newPath, 0, this.path.length);
						newPath[newPath.length - 1] = this.lastSpottedLocation.clone();
						this.path = newPath;
					}
					if (this.path.length > 1) {
						// Steers at a smoothed point: the midpoint of the first two nodes, blended
						// with the third when it exists; once within 16 units of that point it
						// aims at path[1] directly.
						next = this.path[0].clone().makeAverage(this.path[1], 0.5);
						if (this.path.length > 2) {
							next.makeAverage(this.path[2], 0.33);
						}
						if (this.pos.distancePlane(next, V3D.Z) < 16) {
							next = this.path[1];
						}
					} else {
						next = this.path[0];
					}
					goal = this.path[this.path.length - 1];
				} else {
					// With no path found, the target becomes the centre of the enemy's own grid
					// cell.
					next = goal = this.grid.getSnappedLocation(this.pos.x(), this.pos.y()).add(this.grid.xScale / 2.0f, this.grid.yScale / 2.0f, 0);
				}
			}
			double nextAngle = Calc.dir(this.pos.x(), this.pos.y(), next.x(), next.y());
			double dirDiff = Calc.dirDiff(this.angle, nextAngle);
			// Arriving within 48 units of the goal ends the pursuit and arms alarm[1] for 90
			// steps, which starts the search in alarmTriggered.
			if (!this.reachedSpottedLocation && this.pos.distancePlane(this.goalLocation, V3D.Z) < 48) {
				this.reachedSpottedLocation = true;
				this.alarm[1] = 90;
			}
			// Near the final node while the player is unseen, the enemy stops and plays LOOK;
			// turning clips are left to finish, and a footstep plays unless it was standing.
			if (this.pos.distancePlane(goal, V3D.Z) < 128 && this.spottedTimer >= SPOTTED_TIMER_MAX) {
				if (!this.reachedSpottedLocation) {
					this.reachedSpottedLocation = true;
					this.alarm[1] = 90;
				}
				if (anim != Anim.LOOK && anim.type != 't') {
					if (anim != Anim.STAND) {
						this.footStep();
					}
					anim = Anim.LOOK;
					frame = anim.start;
					interp = 0;
				}
			} else if (this.anim == Gunlegs.Anim.RUN && Math.abs(dirDiff) > Calc.toRad(100)) {
				if (this.frame >= 155 && this.frame < 170) {
					this.anim = Gunlegs.Anim.RUNSTOP2;
				} else {
					this.anim = Gunlegs.Anim.RUNSTOP1;
				}
				this.interp = 0.5f;
				this.frame = this.anim.start;
			} else if (this.anim.type == 'i' || (this.anim == Gunlegs.Anim.WALK && Math.abs(dirDiff) > 0.7853981852531433)) {
				if (Math.abs(dirDiff) < 0.6108652353286743) {
					if (this.reachedSpottedLocation) {
						this.anim = Gunlegs.Anim.WALK;
						this.footStep();
					} else if (this.haltPursuit > 0.0) {
						this.anim = Gunlegs.Anim.STAND;
					} else if (!this.disintegrating && this.spawning == 0) {
						this.anim = Gunlegs.Anim.BOOST;
					} else {
						this.anim = Gunlegs.Anim.STAND;
					}
				} else {
					this.mirror = dirDiff > 0;
					if (Math.abs(dirDiff) < 1.2217304706573486) {
						this.anim = Gunlegs.Anim.TURNRIGHT45;
					} else if (Math.abs(dirDiff) < 2.7052602767944336) {
						this.anim = Gunlegs.Anim.TURNRIGHT90;
					} else {
						this.anim = Gunlegs.Anim.TURNRIGHT180;
					}
				}
				// STAND keeps its current frame so a standing loop is not restarted every step.
				if (this.anim != Gunlegs.Anim.STAND) {
					this.frame = this.anim.start;
					this.interp = 0;
				}
			} else if (this.anim == Gunlegs.Anim.WALK) {
				// A walk steers at most 0.025 rad per step. If the player is spotted during a walk
				// it switches to STAND, so the next step can choose BOOST.
				this.angle += Calc.limit(dirDiff, -0.025, 0.025) * 1.0;
				if (!this.reachedSpottedLocation) {
					this.footStep();
					this.anim = Gunlegs.Anim.STAND;
					this.frame = this.anim.start;
				}
			} else if (this.anim == Gunlegs.Anim.RUN) {
				// Run steering squares the course error (clamped to 30 degrees) and scales it by
				// speed; e.g. speed length 8 gives s = 0.2, and a 0.5 rad error turns 0.25 * 0.2 =
				// 0.05 rad that step.
				double maxTurn = 0.5235987901687622;
				double s = (8.0 + this.speed.len()) * 0.0125;
				this.angle += Calc.signedPow(Calc.limit(dirDiff, -maxTurn, maxTurn), 2) * s * 1.0;
				this.angle = Calc.cyclic(this.angle, 6.2831855f);
			}
		}
	}
	
	private void footStep() {
		Audio.play("minionStep", this.pos, 1.0, this.speed, 1 - (1 + Math.random() / 2) / 6);
	}

	/**
	 * Called when a clip's end frame is passed. Returns true when it switched to another clip, or
	 * false when step() should loop the current clip.
	 */
	private boolean animEnd() {
		if (this.anim == Gunlegs.Anim.DODGE || this.anim == Gunlegs.Anim.FLINCH) {
			this.anim = Gunlegs.Anim.STAND;
			this.frame = this.anim.start;
		} else if (this.anim.type == 's') {
			this.anim = Gunlegs.Anim.STOPSTAND;
			this.frame = this.anim.start;
		} else if (this.anim == Gunlegs.Anim.STOPSTAND) {
			this.anim = Gunlegs.Anim.STAND;
			this.frame = this.anim.start;
			this.interp = 1.0f;
		} else if (this.anim == Gunlegs.Anim.BOOST) {
			this.runMult = 1.0f;
			this.anim = Gunlegs.Anim.RUN;
			this.frame = this.anim.start;
		} else if (this.anim.type == 't') {
			// The turn clips rotate the model visually, so when one finishes its rotation is added
			// to angle and the pose snaps back to STAND with interp 1. The 180-degree turn adds PI
			// whatever the mirror flag.
			if (this.anim == Gunlegs.Anim.TURNRIGHT45) {
				this.angle += 0.7853982f * (this.mirror ? 1 : -1);
			} else if (this.anim == Gunlegs.Anim.TURNRIGHT90) {
				this.angle += 1.5707964f * (this.mirror ? 1 : -1);
			} else if (this.anim == Gunlegs.Anim.TURNRIGHT180) {
				this.angle += (float) Math.PI;
			}
			this.anim = Gunlegs.Anim.STAND;
			this.frame = this.anim.start;
			this.interp = 1.0f;
			this.angle = Calc.cyclic(this.angle, 6.2831855f);
		} else {
			// Each LOOK loop flips mirror, so the enemy looks to alternate sides.
			if (this.anim == Anim.LOOK) {
				this.mirror = !this.mirror;
			}
			return false;
		}
		return true;
	}

	public void setState(int newState) {
		this.state = newState;
	}

	@Override
	public void step() {
		// Snapshots the final path node before stepState() replaces the path, so render() can
		// interpolate the target marker between steps.
		if (this.path == null || this.path.length == 0) {
			this.pLastPathNode = null;
		} else {
			this.pLastPathNode = this.path[this.path.length - 1].clone();
		}
		if (this.spawning != 0) {
			this.speed.set(0.0, 0.0, 0.0);
			// Spawning takes 30 steps in hard mode, else 100. Height is pinned relative to the
			// ground, from 2.5 radii below it at spawned 0 up to 1 radius above at spawned 1.
			int spawnSteps = ExtrasManager.me.isHardMode() ? 30 : 100;
			this.pos.p[2] = World.me.getGround(this.pos.x(), this.pos.y(), this.pos.z() + this.radius * 2.5, this.getSectionMask()) + (-2.5 + this.spawned * 3.5) * this.radius;
			this.spawned += this.spawning * 1.0 / spawnSteps;
			// Finishing the rise enables collisions, music, gravity and alarm[0]. When sinking
			// (spawning -1) spawned falls instead, and the entity is destroyed once it drops below
			// 0.
			if (this.spawned >= 1.0f) {
				this.spawned = 1.0f;
				this.spawning = 0;
				World.me.addCollisionListener(this);
				this.active = true;
				Audio.playMusic(1, 0, 0.67f, "Ow/Ow0.ogg", "Ow/Ow1.ogg");
				this.gravity = Main.gravity;
				this.alarm[0] = 30;
			}
			if (this.spawned < 0) {
				this.destroy();
			}
		}
		if (this.haltPursuit > 0.0f) {
			this.haltPursuit -= 1.0;
		}
		// Green and blue go from 0 at damageTimer 32 back to 1, tinting the body red after a hit;
		// the Renderer applies color to the skin material.
		this.color[1] = 1 - this.damageTimer / 32.0f;
		this.color[2] = this.color[1];
		if (this.damageTimer > 0) {
			this.damageTimer -= 1.0f;
			if (Scene.blink == 0) {
				double burstAngle = Math.random() * Math.PI * 2.0;
				double burstFrac = 1 - this.damageTimer / 32.0f;
				// burstFrac goes from 0 to 1 as damageTimer runs out, so the sparks start at the
				// shield radius plus 48 and close in on the body (reach times 1 - frac²) while
				// rising up to 128 units.
				double burstReach = (this.getShieldRadius() + 48.0f) * (1 - Math.pow(burstFrac, 2));
				new Explosion(this.pos.clone().add(Math.cos(burstAngle) * burstReach, -Math.sin(burstAngle) * burstReach, 128.0 * burstFrac), 2, true);
			}
		} else {
			this.damageTimer = 0.0f;
		}
		if (this.alertedTimer > 0) {
			this.alertedTimer -= 1 / 30.0;
		}
		// Blends into the next pose over 12 steps.
		if (this.interp < 1.0f) {
			this.interp += 1 / 12.0f;
		} else {
			this.interp = 1.0f;
		}
		// Vision runs before state so the goal and reached flags are current when stepState()
		// picks a clip.
		this.stepVision();
		this.stepState();
		float pFrame = this.frame;
		this.frame += 1.0d * this.runMult;
		if (Calc.passed(pFrame, frame, 69)) {
			Audio.play("whoosh2", this.pos, 1.0, this.speed, 1.0d);
		}
		// Cleared each step; only the two frames after a hammer trigger set it.
		this.renderer.gunFireDirection = 0;
		for (short trigger : this.HAMMER_L_TRIGGER) {
			if (Calc.passed(pFrame, frame, trigger)) {
				this.gunBoost();
			}
			if ((short) this.frame == trigger + 2 || (short) this.frame == trigger + 1) {
				this.renderer.gunFireDirection = -1;
			}
		}
		for (short trigger : this.HAMMER_R_TRIGGER) {
			if (Calc.passed(pFrame, frame, trigger)) {
				this.gunBoost();
			}
			if ((short) this.frame == trigger + 2 || (short) this.frame == trigger + 1) {
				this.renderer.gunFireDirection = 1;
			}
		}
		// When the clip end is passed and animEnd() keeps the clip, the frame wraps by the clip
		// length, e.g. WALK at 30.5 becomes 0.5.
		if (Calc.passed(pFrame, this.frame, this.anim.end) && !this.animEnd()) {
			this.frame -= this.anim.end - this.anim.start;
		}
		// 450 is the end of the last clip (LOOK), so this catches any frame that escaped wrapping.
		if (this.frame >= 450) {
			System.err.println("Warning: Gunlegs frame overflow: Should have wrapped at: " + this.anim.end);
			this.frame -= 450;
		}
		// Plays a footstep when the frame enters a tap frame: either the integer frame advanced
		// past pFrame, or the frame jumped back more than 15 frames through a wrap or a clip
		// change.
		if (tap.contains((short) this.frame) && (pFrame < (short) this.frame || pFrame > this.frame + 15)) {
			this.footStep();
		}

		// prepare render model
		this.renderer.computeFrame((int) this.frame, this.interp, this.mirror);
		// The search sweep is added as a Z rotation of the head bone. headAngle comes from the
		// bone's Y axis plus the body angle and PI/2, the same offset render uses, and headPos
		// rotates the bone position the same way before scaling and offsetting by pos.
		Bone b = this.renderer.armature.getBone("Head");
		b.rotateZ(this.headModRotation * this.interp);
		this.headAngle = this.angle + (float)  Calc.dir(0, 0, b.units[0][1], b.units[1][1]) + 1.5707964f;
		float[] headLoc = b.currentPosition.clone();
		float[][] rot = Calc.makeZMatrix(this.angle + 1.5707964f);
		Calc.rotationMatrixPostMultiplyOpt(rot, headLoc);
		this.headPos.set(headLoc).multiply(this.scale).add(this.pos);

		
		AttackTarget.collisions(this);

		super.step();
		// While disintegrating, smoke and explosions appear when Scene.fourstage is 0, and
		// disintegrated reaches 1 after 60 steps, which destroys the entity.
		if (this.disintegrating) {
			if (Scene.fourstage == 0) {
				Smoke smoke = new Smoke(this.pos.clone().add(this.radius * (Math.random() - 0.5) / 2, this.radius * (Math.random() - 0.5) / 2, this.radius * (Math.random() * 2 - 0.75)));
				smoke.duration = 80;
				smoke.xScale = 1.1f;
				smoke.yScale = 1.1f;
				smoke.maxAlpha = 1 - disintegrated;
				smoke.speed.add(this.speed, 0.25);
				smoke.color = GFX.BLACK.clone();
			}
			if (Scene.fourstage == 0) {
				Explosion blast = new Explosion(this.pos.clone().add(
						(Math.random() - 0.5) * this.radius * 2,
						(Math.random() - 0.5) * this.radius * 2,
						(Math.random() - 0.33) * this.radius * 3), 3, false);
				blast.color = GFX.YELLOW;
				Audio.play("explosion2", this.pos, 1.0, this.speed, 1.0);
			}
			this.disintegrated += 1 / 60.0;
			if (this.disintegrated >= 1) {
				this.destroy();
			}
		}
		World.me.shadows().addShadow(this, 40);
	}

	private void gunBoost() {
		Audio.play("gun1", this.pos, 1.0, this.speed, 0.8 + 0.1 * Math.random());
		// During STOPSTAND a shot calls accelerate(-2.0); in any other clip it pushes 4 units
		// along the facing direction.
		if (this.anim == Anim.STOPSTAND) {
			this.speed.accelerate(-2.0);
		} else {
			double recoil = 4.0;
			this.speed.add(new V3D(Math.cos(this.angle) * recoil, -Math.sin(this.angle) * recoil, 0.0));
		}
	}

	private void stepVision() {
		SphereEntity target = Player.me;
		// Hard mode widens the vision cone from 2.094 to 2.618 rad and shortens proximity
		// detection from 20 to 15 steps.
		this.visionAngleSpan = ExtrasManager.me.isHardMode() ? 2.6179938f : VISION_ANGLE_SPAN_STANDARD;
		int proximitySteps = ExtrasManager.me.isHardMode() ? 15 : 20;
		float angleToPlayer = (float) Calc.dir(this.headPos.x(), this.headPos.y(), target.pos.x(), target.pos.y());
		// Within twice the shield radius plus the player radius, proximityTimer rises by 1 /
		// proximitySteps per step; at 1 it counts as spotting the player with no line of sight
		// needed.
		if (target.pos.distance(this.pos) < this.getShieldRadius() * 2.0f + target.radius && this.spawning == 0 && !this.disintegrating) {
			if (this.proximityTimer < 1.0) {
				this.proximityTimer += 1.0 / proximitySteps;
			}
		} else {
			if (this.proximityTimer > 0.0) {
				this.proximityTimer -= 1.0 / proximitySteps;
			}
		}
		if (this.proximityTimer >= 1.0) {
			this.playerSpotted();
		} else if (
				this.grid.rayCast(this.headPos, angleToPlayer).distancePlane(this.pos, V3D.Z) >= this.pos.distancePlane(target.pos, V3D.Z) &&
				Math.abs(Calc.dirDiff(angleToPlayer, this.headAngle)) < this.visionAngleSpan / 2 && this.spawning == 0 && !this.disintegrating) {
			this.playerSpotted();
		} else {
			if (this.spottedTimer < SPOTTED_TIMER_MAX) {
				this.spottedTimer += 1.0;
			}
		}
		float lastShieldSep = this.shieldSep;
		// For 45 steps after a sighting the goal follows the player. When the player moves faster
		// than 3 units per step (sqLen > 9), has room ahead on the grid and moves away from the
		// enemy, the goal leads by one cell in that direction.
		if (this.spottedTimer < SPOTTED_TIMER_MAX) {
			this.lastSpottedLocation.set(target.pos);
			this.lastSpottedSpeed.set(target.speed);
			int dir4 = Grid.getDir4(this.lastSpottedSpeed);
			if (
					this.lastSpottedSpeed.sqLen() > 9 &&
					this.grid.getGridDistanceToEnd(this.grid.getGridPoint(this.lastSpottedLocation), dir4) > 0 &&
					this.lastSpottedLocation.clone().sub(this.pos).dot(this.lastSpottedSpeed) > 0) {
				this.goalLocation.set(this.lastSpottedLocation).add(this.grid.xScale * Grid.xNeighbours4[dir4], this.grid.yScale * Grid.yNeighbours4[dir4], 0);
			} else {
				this.goalLocation.set(this.lastSpottedLocation);
			}
			this.goalLocationIsPlayerLocation = true;
			this.reachedSpottedLocation = false;
			// Zeroed while pursuing; it is set again when the spotted location is reached.
			this.alarm[1] = 0;
			this.shieldSep *= 7.0f / 8;
		} else if (this.reachedSpottedLocation) {
			// After the search point is reached the shield eases back toward 1, closing 1/8 of the
			// remaining gap each step.
			this.shieldSep = (this.shieldSep * 7.0f + 1) / 8;
		}
		// The hum gets louder and lower as the shield closes, with a wobble whose rate grows as
		// shieldSep falls.
		Audio.update("swordHum", this.pos, 0.2f + shieldBang * 0.3 - 0.07 * this.shieldSep, this.speed, 1.25 + shieldBang * 0.3 - 0.5 * this.shieldSep + 0.05 * Math.sin(Scene.sixtystage * Math.PI * 2.0 / 30 * (1.0f - this.shieldSep)));
		if (this.shieldBang > 0) {
			this.shieldBang -= 0.1;
		}
		// Crossing the threshold plays laser1 when closing and laser2 when opening; both set
		// shieldBang to 1.
		if (this.shieldSep < SHIELD_SEP_ENABLE) {
			if (lastShieldSep >= SHIELD_SEP_ENABLE) {
				this.shieldBang = 1.0f;
				Audio.play("laser1", this.pos, 1.0, this.speed, 1.0);
			}
			// A closed shield hits a living enemy's non-invulnerable player in front of it for 16
			// damage (24 in hard mode), with an impulse of the enemy speed plus 10 along
			// headAngle. Unless turning, the enemy then dodges back and halts pursuit for 60
			// steps.
			if (
					this.life > 0.0f && Player.me.pos.distance(this.pos) < this.getShieldRadius() &&
					!this.playerIsBehind() &&
					!Player.me.isInvulnerable()) {
				this.shieldBang = 1.0f;
				new Smash(Player.me.pos.clone(), GFX.RED, 14.0f);
				Player.me.hit(ExtrasManager.me.isHardMode() ? 24 : 16,
						this.c0.set(this.speed).add(Math.cos(this.headAngle) * 10.0, - Math.sin(this.headAngle) * 10.0, 0.0), 1.0f);
				if (anim.type != 't') {
					dodge(8);
					interp = 0.5f;
					haltPursuit = 60.0f;
				}
			}
		} else {
			if (lastShieldSep < SHIELD_SEP_ENABLE) {
				this.shieldBang = 1.0f;
				Audio.play("laser2", this.pos, 1.0, this.speed, 1.0);
			}
		}
	}

	/**
	 * Sets the speed to 6 units backwards and starts DODGE frameOffset frames in; stepState()
	 * keeps pushing backwards until frame 75.
	 */
	private void dodge(int frameOffset) {
		double dodgeSpeed = -6.0;
		this.speed.set(dodgeSpeed * Math.cos(this.angle), dodgeSpeed * -Math.sin(this.angle), 0.0);
		this.anim = Gunlegs.Anim.DODGE;
		this.frame = this.anim.start + frameOffset;
		if (frameOffset > 8) {
			Audio.play("whoosh2", this.pos, 1.0, this.speed, 1);
		}
	}

	@Override
	public void endStep() {
		Bone b;
		if (renderer.gunFireDirection == -1) {
			b = this.renderer.armature.getBone("Foot.L");
		} else if (renderer.gunFireDirection == 1) {
			b = this.renderer.armature.getBone("Foot.R");
		} else {
			b = null;
		}
		// lat is 0.1 during the two muzzle-flash frames, giving weaker attenuation so the light
		// reaches further, and it is scaled by 0.5 + 0.5 * shieldSep, so a closed shield also
		// widens the light.
		float lat = (b == null ? 1 : 0.1f) * (0.5f + 0.5f * this.shieldSep);
		GFX.setLightAttenuation(this.myLight, this, 0.3f, 0.00025f * lat, 0.000025f * lat);
		GFX.setLightColor(this.myLight, this, new float[] {0.8f, 0.7f, 1.0f - 0.4f * this.shieldSep});
	}

	/**
	 * Moves 1.6 model units along the bone's Y axis, rotates by the same yaw as headPos, then
	 * combines with pos through Calc.add using the entity scale. With no bone it returns the body
	 * position.
	 */
	private float[] getMuzzleLoc(Bone b) {
		if (b == null) {
			return this.pos.toFloat();
		}
		float[] loc = b.currentPosition.clone();
		float muzzleOffset = 1.6f;
		loc[0] += muzzleOffset * b.units[0][1];
		loc[1] += muzzleOffset * b.units[1][1];
		loc[2] += muzzleOffset * b.units[2][1];
		float[][] rot = Calc.makeZMatrix(this.angle + 1.5707964f);
		Calc.rotationMatrixPostMultiplyOpt(rot, loc);
		loc = Calc.add(loc, this.scale, this.pos.toFloat(), 1.0f);
		return loc;
	}

	private void disintegrate() {
		// Runs once, and not while sinking; the visible breakup and the final destroy() happen
		// over the following steps in step().
		if (this.spawning != -1 && !this.disintegrating) {
			Player.me.unsetTarget(this);
			Explosion blast = new Explosion(this.pos, 3, false);
			blast.color = GFX.YELLOW;
			Audio.play("explosion2", this.pos, 1.0, this.speed, 1.0);
			if (this.active) {
				Audio.stopMusic(30);
			}
			this.active = false;
			this.disintegrating = true;
		}
	}

	@Override
	public void destroy() {
		Audio.stop("swordHum");
		// myLight is -1 once the light was taken back through unassignLight, so no light is freed
		// then.
		if (this.myLight != -1) {
			GFX.freeLight(this.myLight, this);
		}
		if (this.active) {
			Audio.stopMusic(0);
		}
		super.destroy();
	}

	/**
	 * Draws the skinned body plus rifle, hammer, trigger and muzzle-flame models attached to
	 * per-side bones of the armature.
	 */
	public static class Renderer extends EnemyRenderer {
		Model rifleModel = StaticModel.procureStaticModel("rifle.obj");
		Model hammerModel = StaticModel.procureStaticModel("rifleHammer.obj");
		Model triggerModel = StaticModel.procureStaticModel("rifleTrigger.obj");
		Model muzzleFlameModel = StaticModel.procureStaticModel("GunlegsMuzzleFlame.obj");
		public final SphereEntity se;
		Armature armature;
		Model model;
		boolean modelDirty = true;
		byte gunFireDirection = 0;
		public Renderer(SphereEntity se) {
			super(se);
			this.se = se;
			// Armatures are fetched by name; one already in use is soft-copied so each enemy poses
			// its own, and dispose() clears isInUse.
			this.armature = Armature.get("gunlegs.bvh");
			if (this.armature.isInUse) {
				this.armature = this.armature.softCopy();
			}
			this.armature.isInUse = true;
			this.model = Model.getUnusedInstance("gunlegs.obj", this.armature, null, true);
		}
		/**
		 * Only poses the armature; the mesh is brought up to date on the next render, once per
		 * posed frame.
		 */
		public void computeFrame(int frame, float interp, boolean mirror) {
			this.armature.computeFrame(frame, interp, mirror);
			this.modelDirty = true;
		}
		@Override
		public void render() {
			GL2 gl = GFX.gl;
			if (this.modelDirty) {
				this.model.updateToArmature();
				this.modelDirty = false;
			}
			gl.glPushMatrix();
			V3D iPos = se.iPos();
			gl.glTranslated(iPos.p[0], iPos.p[1], iPos.p[2]);
			gl.glScaled(se.scale, se.scale, se.scale);
			// Angle is in radians; the extra 90 degrees matches the PI/2 offset used for headPos
			// and the muzzle.
			gl.glRotatef(se.angle * 57.29578f + 90.0f, 0, 0, -1);
			Material body = Mtllib.getMaterial("minion.mtl", "MinionSkin");
			// The shared skin material takes the entity's color for this draw; only emitColor is
			// put back afterwards.
			float[] emitSaved = body.emitColor;
			body.emitColor = se.color;
			body.diffuseColor = se.color;
			body.ambientColor = se.color;
			this.model.render();
			body.emitColor = emitSaved;
			Model[] rifleModels = {rifleModel, hammerModel, triggerModel, muzzleFlameModel};
			String[] rifleBoneNames = {"Foot.", "Hammer.", "Trigger.", "Foot."};
			float[] zero = {0.0f, 0.0f, 0.0f};
			float[] tmp = new float[16];
			for (int i = 0; i < rifleModels.length; i++) {
				// Side 0 uses the .R bones, side 1 the .L bones mirrored by a negative X scale,
				// with cull faces swapped so mirrored faces keep their winding.
				for (int si = 0; si < 2; si++) {
					boolean isFlame = rifleModels[i] == muzzleFlameModel;
					if (isFlame) {
						// si * 2 - 1 is -1 for the right side and 1 for the left, so the flame
						// draws only on the side whose gun just fired (gunFireDirection 1 means
						// right, -1 left). It is drawn additive, textured, unlit, without culling
						// or depth writes, and these states are reset after it.
						if (si * 2 - 1 != -this.gunFireDirection) {
							continue;
						}
						BlendMode.ADD.set();
						GFX.tex("singleFlame").enable(0);
						rifleModels[i].useMaterials = false;
						gl.glDepthMask(false);
						gl.glDisable(GL2.GL_LIGHTING);
						gl.glDisable(GL2.GL_CULL_FACE);
					}
					gl.glPushMatrix();
					Bone b = armature.getBone(rifleBoneNames[i] + (si == 0 ? 'R' : 'L'));
					b.transformTo(zero, tmp);
					if (si == 1) {
						GFX.swapCullFace();
						gl.glScalef(-1.0f, 1.0f, 1.0f);
					}
					rifleModels[i].render();
					if (si == 1) {
						GFX.swapCullFace();
					}
					gl.glPopMatrix();
					if (isFlame) {
						BlendMode.NORMAL.set();
						GFX.texDisable();
						rifleModels[i].useMaterials = true;
						gl.glDepthMask(true);
						gl.glEnable(GL2.GL_LIGHTING);
						gl.glEnable(GL2.GL_CULL_FACE);
					}
				}
			}
			gl.glPopMatrix();
		}
		@Override
		public void dispose() {
			StaticModel.releaseStaticModel(this.rifleModel);
			StaticModel.releaseStaticModel(this.hammerModel);
			StaticModel.releaseStaticModel(this.triggerModel);
			StaticModel.releaseStaticModel(this.muzzleFlameModel);
			this.model.isInUse = false;
			this.armature.isInUse = false;
		}
	}
	
	@Override
	public void render() {
		// While disintegrating the whole entity blinks with Scene.blink.
		if (!this.disintegrating || Scene.blink == 0) {
			GL2 gl = GFX.gl;
			this.renderer.render();
			
			BlendMode.NORMAL.set();
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glDepthMask(false);
			// Uses about two fan vertices per degree of vision span.
			int nPoints = 1 + (int) (this.visionAngleSpan * 57.29578f) * 2;
			float angleSpan = this.visionAngleSpan;
			float startAngle = this.headAngle - angleSpan / 2;
			V3D base = this.headPos;
			// The cone blinks, 10 steps of every 20, while spawning. Its color runs from red just
			// after a sighting to yellow at SPOTTED_TIMER_MAX, and its alpha fades in over the
			// second half of the spawn.
			if (this.spawning == 0 || Scene.sixtystage % 20 < 10) {
				float spotFrac = (float) (this.spottedTimer / SPOTTED_TIMER_MAX);
				gl.glColor4f(1.0f, spotFrac, 0.0f, 0.05f + 0.1f * spotFrac * Calc.limit(2.0f * (this.spawned - 0.5f), 0.0f, 1.0f));
				ImmediateModeWrapper fan = new ImmediateModeWrapper(GL2.GL_TRIANGLE_FAN, false, false, false, false, false);
				fan.glVertex3d(base.x(), base.y(), base.z());
				for (int i = 0; i < nPoints; i++) {
					float rayAngle = startAngle + angleSpan * i / (float) (nPoints - 1);
					V3D hitPoint = this.grid.rayCast(base, rayAngle);
					double rayDist = hitPoint.distancePlane(base, V3D.Z);
					double diff = Player.me.pos.z() - hitPoint.z();
					double dist = Calc.dist(base.x(), base.y(), Player.me.pos.x(), Player.me.pos.y());
					// Each ray end is raised or lowered toward the player's height in proportion
					// to its share of the distance to the player, tilting the fan to the player's
					// level.
					fan.glVertex3d(hitPoint.x(), hitPoint.y(), hitPoint.z() + diff * rayDist / dist);
				}
				fan.end();
			}
			// draw target marker at the pursued location
			if (this.path != null && this.goalLocationIsPlayerLocation && !this.reachedSpottedLocation) {
				this.c0.set(this.path[this.path.length - 1]);
				if (this.pLastPathNode != null) {
					this.c0.makeAverage(this.pLastPathNode, 1 - Scene.interp);
				}
				this.c0.add(0.0, 0.0, 8.0);
				gl.glEnable(GL2.GL_ALPHA_TEST);
				gl.glDisable(GL2.GL_LIGHTING);
				gl.glColor3f(1.0f, 1.0f, 1.0f);
				gl.glPushMatrix();
				GFX.transformTowardsCamera(this.c0);
				GFX.drawTexture(GFX.tex("bossTarget"), Calc.cyclic(Scene.sixtystage / 3, 6), 0, 0, 0, 8, 0.5f, 0.5f, Scene.sixtystage * 0.1f);
				gl.glPopMatrix();
				gl.glDisable(GL2.GL_ALPHA_TEST);
				gl.glEnable(GL2.GL_LIGHTING);
			}
			// alertedTimer falls by 1/30 per step, so the exclamation grows to full size in about
			// 4 steps (until it drops by 1/8) and blinks with Scene.fourstage during its second
			// half.
			if (this.alertedTimer > 0 && (Scene.fourstage < 2 || this.alertedTimer > 0.5)) {
				this.c0.set(this.pos).add(0.0, 0.0, this.getShieldRadius());
				gl.glEnable(GL2.GL_ALPHA_TEST);
				gl.glDisable(GL2.GL_LIGHTING);
				gl.glColor3f(1.0f, 1.0f, 1.0f);
				gl.glPushMatrix();
				GFX.transformTowardsCamera(this.c0);
				float exclaimScale = Math.min(1.0f, (1.0f - this.alertedTimer) * 8.0f);
				GFX.drawTexture(GFX.tex("exclamation"), 0, 0, 0, 0, 6, exclaimScale, exclaimScale, 0);
				gl.glPopMatrix();
				gl.glDisable(GL2.GL_ALPHA_TEST);
				gl.glEnable(GL2.GL_LIGHTING);
			}
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glDepthMask(true);
			BlendMode.ADD.set();
			gl.glColor4f(1.0f,
					0.5f * this.shieldSep + 0.5f * this.shieldBang,
					this.shieldBang + (1 - this.shieldBang) * (float) (Math.random() * Calc.limit(1 - this.shieldSep * 8.0f, 0, 1) * Math.pow(Scene.sixtystage % 4 / 4.0, 2)),
					0.5f + 0.1f * this.shieldBang - 0.4f * this.shieldSep);
			// Each step with a non-zero shieldBang draws two lightning bolts outward from random
			// points on the shield, reaching up to three shield radii.
			if (this.shieldBang > 0) {
				gl.glDisable(GL2.GL_LIGHTING);
				for (int i = 0; i < 2; i++) {
					V3D rnd = new V3D(Math.random() - 0.5, Math.random() - 0.5, Math.random() - 0.5).normalize();
					GFX.drawLightningBolt(this.pos.clone().add(rnd, this.getShieldRadius()), this.pos.clone().add(rnd, this.getShieldRadius() * (1 + shieldBang * 2.0f)), 1.0, 8, 32);
				}
			}
			// Both hex shield draws use the same arguments apart from the last one; the first
			// skips depth writes and the second writes depth.
			GFX.tex(damageTimer > 0 || this.disintegrating ? "hexShieldBroken" : "hexShield").enable(0);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glDepthMask(false);
			float shieldTime = this.shieldSep + this.damageTimer / 60.0f;
			float hexFreqX = 3.5f + 1.5f * this.shieldSep;
			float hexFreqY = 2.5f + 1.0f * this.shieldSep;
			GFX.drawHexShield(this.pos, this.headAngle, 0.0f, this.getShieldRadius(),
					3, 2, 1.5707964f / hexFreqX, 1.5707964f / hexFreqY, shieldTime, shieldTime / 2, true);
			gl.glDepthMask(true);
			GFX.drawHexShield(this.pos, this.headAngle, 0.0f, this.getShieldRadius(),
					3, 2, 1.5707964f / hexFreqX, 1.5707964f / hexFreqY, shieldTime, shieldTime / 2, false);
			GFX.texDisable();
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glEnable(GL2.GL_CULL_FACE);
			BlendMode.NORMAL.set();
		}
	}

	/**
	 * 72 units when relaxed (shieldSep 1, scale 24), growing toward 96 as the shield closes.
	 */
	private float getShieldRadius() {
		return (4.0f - this.shieldSep) * this.scale;
	}

	@Override
	public boolean isTargetable(V3D pFrom) {
		// Cannot be targeted while disintegrating, or while the shield is closed and the player is
		// in front.
		if (this.disintegrating || (this.shieldSep < SHIELD_SEP_ENABLE && !this.playerIsBehind())) {
			return false;
		} else {
			return true;
		}
	}

	private boolean playerIsBehind() {
		float facing = this.headAngle;
		// Dot product of the vector from the player to the enemy with the head's facing vector;
		// e.g. facing angle 0 gives (1, 0), so a player 10 units at lower x gives +10 and counts
		// as behind.
		if (this.pos.clone().sub(Player.me.pos).dot(new V3D(Math.cos(facing), -Math.sin(facing), 0.0)) > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getHardness() {
		return 3;
	}

	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		// Heavy hits (damage 3 or more) scale the impulse to multiplicator / 3 of its direction,
		// add this.z times 0.5, and flash for 32 steps; lighter hits use multiplicator / 6 and 16
		// steps.
		if (damage >= 3.0f) {
			this.speed.add(impulse, multiplicator / 3.0 / impulse.len());
			this.speed.add(this.z, 0.5);
			this.damageTimer = 32.0f;
		} else {
			this.speed.add(impulse, multiplicator / 6.0 / impulse.len());
			this.damageTimer = 16.0f;
		}
		String whineSound = "whine" + (int) (Math.random() * 3);
		Audio.play(whineSound, this.pos, 1.0, this.speed, 1.0);
		Audio.play("glass0", this.pos, 1.0, this.speed, 1.0);
		this.playerSpotted();
		// Hard mode scales damage by 1.25: with 17 life, four hits of 4 (5 each) kill, while
		// normal mode needs five.
		if (ExtrasManager.me.isHardMode()) {
			this.life -= damage * 1.25;
		} else {
			this.life -= damage;
		}
		if (this.life <= 0.0f) {
			this.disintegrate();
		}
		// Every hit starts FLINCH unless a turn clip is playing, and the method always reports a
		// hit.
		if (anim.type != 't') {
			this.anim = Gunlegs.Anim.FLINCH;
			this.frame = this.anim.start;
		}
		return AttackTarget.Hit.TRUE;
	}

	private void playerSpotted() {
		// Only a sighting from the unseen state plays the alert sound and shows the exclamation;
		// any sighting restarts the 45-step spotted window.
		if (this.spottedTimer >= SPOTTED_TIMER_MAX) {
			Audio.play("enemyAlerted", null, 0.45, null, 0.975 + Math.random() * 0.05);
			this.alertedTimer = 1.0f;
		}
		this.spottedTimer = 0;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse,
			double multiplicator) {
		// Forwards to the four-argument hit with this enemy as the cause.
		return this.hit(this, damage, impulse, multiplicator);
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return this.life;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return this.maxLife;
	}

	@Override
	public float getLife() {
		return this.life;
	}

	@Override
	public float getMaxLife() {
		return this.maxLife;
	}

	@Override
	public void despawn() {
		// Sinks the enemy back into the ground: spawning -1 makes step() run spawned down to below
		// 0 and then destroy it. Collisions and gravity are removed here first.
		if (this.spawning != -1 && !this.disintegrating) {
			Player.me.unsetTarget(this);
			if (this.active) {
				Audio.stopMusic(30);
			}
			this.active = false;
			GuardianEntranceEffect entrance = new GuardianEntranceEffect(World.me.getGroundV3D(this.pos.p[0], this.pos.p[1], this.pos.p[2] + 128, 0, this.pos.z() - this.radius, this.getSectionMask()), this.radius * 1.5);
			entrance.duration = 100;
			this.spawning = -1;
			World.me.removeCollisionListener(this);
			this.gravity = V3D.ZERO;
		}
	}

	@Override
	public void unassignLight(int index) {
		// Marks the light as taken back so destroy() does not free it again.
		if (index == this.myLight) {
			this.myLight = -1;
		}
	}

	@Override
	public boolean isHostile() {
		return true;
	}

	@Override
	public void collide(Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal, V3D referenceNormal, double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex) {
		// Ignores collision passes whose topology level lies above a non-negative pass index.
		if (passIndex >= 0 && topologyLevel > passIndex) {
			return;
		}
		super.collide(geometry, atPos, referencePoint, referenceSpeed, normal, referenceNormal, spin, referenceRadius, friction, soundParam, topologyLevel, passIndex);
	}

	@Override
	public void getLightVector(float[] lightVector, int lightIndex) {
		Bone b;
		// Places the light at the muzzle of the gun that fired in the last two frames, or at the
		// body otherwise.
		if (this.renderer.gunFireDirection == -1) {
			b = this.renderer.armature.getBone("Foot.L");
		} else if (this.renderer.gunFireDirection == 1) {
			b = this.renderer.armature.getBone("Foot.R");
		} else {
			b = null;
		}
		float[] loc = this.getMuzzleLoc(b);
		System.arraycopy(loc, 0, lightVector, 0, 3);
	}

	@Override
	public boolean isHittable(V3D fromPosition) {
		return this.isTargetable(fromPosition);
	}

}
