package game;

import game.environment.World;
import game.particles.Smoke;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import mechanics.AbstractWorld;
import mechanics.AttackState;
import mechanics.IncrementalCollisionListener;
import mechanics.PonyBVH;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public abstract class Pony extends SphereEntity implements LightUser,
		ThreePassCollisionListener, IncrementalCollisionListener,
		PreRenderer.PreRenderListener {
	public static final int START_FRAME_ATTACK = PonyBVH.PONY_BVH.getOffset(1);

	/**
	 * Whether the pony is boosted to "super mode"
	 */
	public boolean superMode = false;

	protected double limitedNormalLog;
	protected LineTrail lastRainbowTrail;

	public V3D vX, vY, vZ;
	protected V3D autoTurnDetectVX;
	public float interp;

	public static short DASH_GAUGE_MAX;

	public float wingInterp;

	protected float sideSkidFader = 0;

	protected final V3D properSpeed = new V3D();

	protected V3D c5, c1, c4;

	public float wingExtend;
	public float rollTime;
	protected float dodgeSpeedMultiplier = 1f;
	public boolean dodgeRoll;
	protected float[] rollAxis;
	protected float rollAmount;
	protected boolean dodgeRecovery = false;

	protected final AbstractWorld world;

	protected double waterZ;
	protected V3D targetVector;
	protected boolean requestFlapping, requestJump;

	protected float pitch, roll, yaw, forwardValue;

	public float lastGnd;
	protected byte sonancyPriority;

	protected boolean attackHold;
	protected int attackNum;

	public Armature wingArmature;
	protected Bone hip, crossBack, back, master, footL, footR, handL, handR,
			wingL, wingR;

	public short dashTimer;

	protected SphereEntity target;

	protected boolean idle;
	protected int state;

	public float frame;
	public float wingFrame;

	protected boolean flapping;
	public float flapGauge;

	public float blinkTimer;

	public boolean mirror;

	protected double dirDiff;

	protected int dashLight = -1;
	protected float skidVol;

	/**
	 * Advances the per-frame state machine: dash gauge, attacks, rolling,
	 * wings, skidding and the ground gaits.
	 */
	protected void stepStates() {
		// States 0, 4 and 6 recompute skidVol themselves. Everywhere else it decays by 1.25 per
		// step.
		if (state != 6 && state != 0 && state != 4) {
			skidVol /= 1.25f;
		}
		float rainbowTrail = 0;
		if (dashTimer < DASH_GAUGE_MAX) {
			float prev = dashTimer;
			if (state == 29 && frame < START_FRAME_ATTACK + 178) {
				float d = (frame - AttackState.get(29).startFrame)
						/ (START_FRAME_ATTACK + 177 - AttackState.get(29).startFrame);
				// Blends the gauge toward DASH_GAUGE_MAX by the progress d of state 29 toward
				// START_FRAME_ATTACK + 177. At d = 0.5 it lands halfway. The short cast truncates
				// the fraction.
				dashTimer = (short) (dashTimer * (1f - d) + DASH_GAUGE_MAX * d);
			} else if (canInitiateAttack()) {
				dashTimer += 5;
			} else if (state == 8 && dashTimer < 9) {
				dashTimer += 2;
			} else {
				dashTimer++;
			}
			// Damps the velocity relative to rest by 3% per step, so 100 becomes 97.
			if (dashTimer >= 8 && dashTimer < 28 && !superMode) {
				speed.sub(getRestSpeed()).multiply(.97).add(getRestSpeed());
			}
			// prev holds the value from before this step's increment, so this and the dashBoost
			// trigger fire only on the step that crosses the threshold.
			if (prev < 15 && dashTimer >= 15) {
				wingInterp = 1;
				wingFrame = 1;
			}
			if (prev < 9 && dashTimer >= 9) {
				dashBoost();
			}
			if (dashTimer >= 9 && dashTimer < 20) {
				// The trail fades from 1 at dashTimer 9 to 1/11 at 19. At 14 it is about 0.55.
				rainbowTrail = 1f - (dashTimer - 9) / 11f;
				AttackState ats = AttackState.get(29);
				int hit = impact("HeadExt", ats.blastRadius, ats.damage);
				if (hit > 0) {
					dodge(true);
				} else if (target != null) {
					double relSp = getRelativeSpeed();
					c5.set(target.pos).sub(pos).normalize();
					speed.accelerateTowards(c5, relSp * .5);
					// Steers toward the target without changing magnitude: after the turn, the
					// velocity relative to rest speed is set back to its previous length relSp.
					c4.set(speed).sub(getRestSpeed()).normalize();
					speed.set(getRestSpeed()).add(c4, relSp);
					if (isInAir())
						speed.add(c5, 1.5);
				}
			}
			setDashLight();
			if (dashTimer >= DASH_GAUGE_MAX)
				dashGaugeRecharged();
		} else if (dashLight != -1) {
			GFX.freeLight(dashLight, this);
			dashLight = -1;
		}

		if (superMode) {
			// In super mode the trail is at least the dash value and grows from relative speed 100
			// to 200. At 150 it is 0.5.
			rainbowTrail = Calc.limit(((float) getRelativeSpeed() - 100) / 100,
					rainbowTrail, 1);
		}

		if (lastRainbowTrail != null)
			lastRainbowTrail.speed.set(V3D.ZERO);
		if (rainbowTrail > 0)
			rainbowLine(rainbowTrail);
		else
			lastRainbowTrail = null;

		if (state != 10 && dashTimer >= 15) {
			if (wingExtend > 0)
				wingExtend -= .1f;
			else
				wingExtend = 0;
		}
		if (state == 21) {
			blinkTimer = 3;
		}

		if (state == 12) {
			// Playback rate is 0.5 + relSp/12. interp is capped at 0.5 + 0.5·rate, never above 1.
			// At rest the cap is 0.75.
			float f = (float) (.5 + getRelativeSpeed() / 12);
			frame += f;
			if (frame >= 710f)
				frame += -29;
			f = .5f + .5f * f;
			if (f > 1)
				f = 1;
			if (interp > f)
				interp = f;
			if (gnd == 1) {
				// Within 10 units of waterZ the pony lands. Otherwise pos, speed and properSpeed
				// are all lifted 7 along z so it leaves the ground.
				if (pos.p[2] >= waterZ - 10)
					land();
				else {
					speed.add(z, 7);
					pos.add(z, 7);
					properSpeed.add(z, 7);
					gnd = 0;
					sonancyPriority = -128;
					requestJump = false;
				}
			}
		}
		if (isAttacking()) {
			AttackState current = AttackState.get(state);
			frame += current.frameSpeed;
			if (target != null) {
				// The target direction is flattened onto the plane perpendicular to z, and vX
				// turns 5% toward it. vY and then vX are rebuilt by cross products so the three
				// axes stay perpendicular.
				c5.set(target.pos).sub(pos).add(z, -z.dot(c5)).normalize();
				vX.accelerateTowards(c5, .05).normalize();
				vY.setCross(vZ, vX);
				vX.setCross(vY, vZ).normalize();
			}
			if (state == 22) {
				// c5 is scratch and overwritten here. The lunge adds the shortfall between a
				// desired forward speed of 5 and the current forward speed relative to rest.
				if (frame < current.startFrame + 8)
					speed.add(vX,
							(5 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * .75);
				if (framePassed(START_FRAME_ATTACK + 11)
						|| framePassed(START_FRAME_ATTACK + 14))
					clop(0);
				if (framePassed(START_FRAME_ATTACK + 17))
					clop(1);
				if (framePassed(START_FRAME_ATTACK + 6))
					playWhooshSound(1);
			}
			if (state == 23) {
				if (frame < current.startFrame + 8)
					speed.add(vX,
							(6 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * .75);
				if (framePassed(START_FRAME_ATTACK + 19))
					clop(0);
				if (framePassed(START_FRAME_ATTACK + 25))
					clop(1);
				if (framePassed(START_FRAME_ATTACK + 33))
					clop(1);
				if (framePassed(START_FRAME_ATTACK + 24))
					playWhooshSound(1);
			}
			if (state == 24) {
				if (frame >= current.startFrame + 11
						&& frame < current.startFrame + 12)
					speed.add(vX,
							(8 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * 2.5);
				if (frame >= current.startFrame + 10
						&& frame < current.startFrame + 20)
					blinkTimer = 4;
				if (framePassed(START_FRAME_ATTACK + 44))
					clop(1);
				if (framePassed(START_FRAME_ATTACK + 58))
					clop(2);
				if (framePassed(START_FRAME_ATTACK + 61))
					clop(0);
				if (framePassed(START_FRAME_ATTACK + 50))
					playWhooshSound(2);
			}
			if (state == 25) {
				if (frame >= current.startFrame + 9
						&& frame < current.startFrame + 30)
					speed.add(vX,
							(3 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * 3 / 5);

				if (framePassed(START_FRAME_ATTACK + 67))
					clop(1);
				if (framePassed(START_FRAME_ATTACK + 75)
						|| framePassed(START_FRAME_ATTACK + 90))
					clop(0);
				if (framePassed(START_FRAME_ATTACK + 95))
					clop(2);
				if (framePassed(START_FRAME_ATTACK + 85))
					playWhooshSound(2);
			}
			if (state == 26) {
				if (frame > START_FRAME_ATTACK + 106
						&& frame < START_FRAME_ATTACK + 110)
					speed.add(vX,
							(2 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * 3 / 4);
				if (framePassed(START_FRAME_ATTACK + 115)
						|| framePassed(START_FRAME_ATTACK + 117))
					clop(1);
				if (framePassed(START_FRAME_ATTACK + 110))
					clop(0);
				if (framePassed(START_FRAME_ATTACK + 105))
					playWhooshSound(0);
			}
			if (state == 27) {
				if (frame < START_FRAME_ATTACK + 136)
					speed.add(vX,
							(2 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * 3 / 3);
				if (framePassed(START_FRAME_ATTACK + 129)
						|| framePassed(START_FRAME_ATTACK + 144)
						|| framePassed(START_FRAME_ATTACK + 146))
					clop(1);
				if (framePassed(START_FRAME_ATTACK + 135))
					clop(0);
				if (framePassed(START_FRAME_ATTACK + 134))
					playWhooshSound(0);
			}
			if (state == 28) {
				if (frame < START_FRAME_ATTACK + 136)
					speed.add(vX,
							(2 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * 3 / 5);
				if (framePassed(START_FRAME_ATTACK + 161))
					clop(2);
				if (framePassed(START_FRAME_ATTACK + 158))
					playWhooshSound(1);
				if (framePassed(START_FRAME_ATTACK + 160))
					playWhooshSound(2);
			}
			if (state == 29) {
				if (frame > START_FRAME_ATTACK + 180)
					speed.add(vX,
							(8 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * 3 / 2);
				if (framePassed(START_FRAME_ATTACK + 178))
					dash(true);
			}
			if (framePassed((int) current.impactFrame)) {
				if (current.targetState_hold == 0
						&& current.targetState_tap == 0
						&& current.targetState_nop == 0)
					resetAttackControls();
				if (current.impactBone != null)
					impact(current.impactBone, current.blastRadius,
							current.damage);
			}
			if (frame >= current.idleFrame)
				idle = true;
			if (frame >= current.endFrame)
				setState(current.targetState_nop);
			else if (framePassed((int) current.switchFrame)) {
				// Pending taps take precedence over a held attack. attackNum is spent only if the
				// new state is not 0. Taking the hold branch sets attackNum to -1.
				if (attackNum > 0) {
					setState(current.targetState_tap);
					if (state != 0)
						attackNum--;
				} else if (attackHold) {
					setState(current.targetState_hold);
					if (state != 0) {
						attackHold = false;
						attackNum = -1;
					}
				} else if (current.targetState_nop == 0
						&& (current.targetState_tap != 0 || current.targetState_nop != 0))
					resetAttackControls();
			}
			// This runs after the setState calls above, so an attack that chains into state 8
			// leaves the ground on the same step.
			if (state == 8) {
				clop(2);
				speed.add(z, superMode ? 7 : 2);
				pos.add(z, superMode ? 7 : 2);
				properSpeed.add(z, superMode ? 7 : 2);
				gnd = 0;
				sonancyPriority = -128;
				interp = 0;
			}
		} else if (state == 16) {
			frame++;
			if (frame >= START_FRAME_ATTACK + 263) {
				frame = 0;
				setState(0);
			}
		} else if (state == 11) {
			double relSp = speed.distance(World.me.wind(pos).clone()
					.makeAverage(restSpeed, gnd));

			if (dodgeRoll)
				speed.sub(getRestSpeed()).multiply(.92).add(getRestSpeed());
			else {
				// The roll axis is perpendicular to vZ and to the velocity relative to rest, so
				// the body tips over in its direction of travel.
				rollAxis = c5.setCross(vZ, c4.set(speed).sub(getRestSpeed()))
						.normalize().toFloat();
				if (gnd == 0) {
					rollAmount = .5f + (float) relSp / 100;
					skidVol /= 1.2;
				} else {
					// On the ground the roll angle is distance over radius, rolling without
					// slipping. relSp 10 with radius 5 gives 2 radians per step.
					rollAmount = (float) (relSp / radius);
					if (lastGnd == 0) {
						clop(2);
						playSkidSound(false);
					}
					// Moving average with weight 1/4 on the new sample.
					skidVol = (float) ((skidVol * 3 + Calc.limit(
							.25 + speed.sqDistance(restSpeed)
									* normalizedGroundFriction() / 1024, 0, 1)) / 4);
					Smoke i = spawnSmoke();
					i.duration = 10;
					i.maxAlpha = .15f + i.color[2] / 4f;
					i.speed.add(speed, .25).add(back.units[0][1],
							back.units[1][1], back.units[2][1]);
				}
			}
			// futureZ and futureY are master's axes after this step's roll. The rise checks below
			// judge the pose the roll is about to produce.
			float[][] rollMatrix = Calc.makeEulerMatrix(rollAxis, rollAmount);
			Calc.matrixMultiply3OptLast(rollMatrix, master.postMatrix);
			float[] futureZ = new float[] { master.units[0][2],
					master.units[1][2], master.units[2][2] };
			Calc.rotationMatrixPostMultiplyOpt(rollMatrix, futureZ);
			float[] futureY = new float[] { master.units[0][1],
					master.units[1][1], master.units[2][1] };
			Calc.rotationMatrixPostMultiplyOpt(rollMatrix, futureY);
			// A rollTime of -90 marks a ground rise in progress and -128 an air rise. Until one of
			// them is set, the pose stays pinned at frame 310.
			if (rollTime > -90)
				frame = 310;
			boolean riseCondition = false;
			idle = false;
			if (dodgeRoll)
				riseCondition = rollTime <= 0;
			else if (gnd > 0)
				riseCondition = relSp * Math.min(rollTime, 8) < 4
						&& z.dot(c1.set(futureZ[0], futureZ[1], futureZ[2])) > Math
								.min(0, -1.2 + relSp / 4);
			else
				riseCondition = rollTime <= 0
						&& gravity.dot(c1.set(futureZ[0], futureZ[1],
								futureZ[2])) < 0;
			if (rollTime == -90 || riseCondition) {
				if (!dodgeRoll && gnd > .5 && dodgeRecovery) {
					float restore = dodgeSpeedMultiplier;
					// With no input the chained dodge gets a zero speed multiplier. The saved
					// value is restored right after, so the change lasts only this call.
					if (targetVector.isZero())
						dodgeSpeedMultiplier = 0;
					dodge(false);
					rollTime *= 1 + (1 - z.dot(c1.set(futureZ[0], futureZ[1],
							futureZ[2]))) / 2.5;
					speed.add(z);
					dodgeSpeedMultiplier = restore;
				} else if (gnd < .5) {
					V3D fw = new V3D(-futureY[0], -futureY[1], -futureY[2]);
					// In the air, rising waits until the forward axis (-futureY) no longer points
					// against the velocity, unless this is a dodge roll.
					if (fw.dot(speed) >= 0 || dodgeRoll) {
						rollTime = -128;
						frame++;
						if (frame >= 312 || !dodgeRoll) {
							vZ.set(futureZ[0], futureZ[1], futureZ[2]);
							vX.set(fw);
							vY.setCross(vZ, vX);
							setState(8);
							interp = 1;
							autoTurnDetectVX.set(vX);
							unsmoothVisual();
						}
					}
				} else {
					rollTime = -90;
					interp = 1;
					frame++;
					if (frame >= 314) {
						setState(0);
						autoTurnDetectVX.set(vX);
						unsmoothVisual();
					}
				}
			}
		}

		if (state != 10 && dashTimer >= 15)
			flapping = false;
		else {
			// Moves halfway to 1 each step: 0, then 0.5, then 0.75.
			wingExtend = (wingExtend * 1 + 1) / 2;
			if (flapping) {
				float pp = wingFrame;
				// During a dash the flap rate is fixed: 0.8 + 10/8 = 2.05 in state 8, 0.8 + 5/8 =
				// 1.425 otherwise. After the dash it follows flapGauge.
				double mult = .8 + (dashTimer < 15 ? (state == 8 ? 10
						: 5) : flapGauge) / 8;
				wingFrame += mult * (1.5 + .25 * Math
						.sin((wingFrame - 3) * 2 * Math.PI / 29));
				if (pp < 20 && wingFrame >= 20
						&& (!requestFlapping || state != 10)) {
					flapping = false;
					wingFrame = 1;
					wingInterp = .5f;
				}
				// Thrust is a half sine across wing frames 7 to 16, peaking near frame 11.5. It
				// pushes along vZ plus the input direction.
				if (wingFrame >= 7 && wingFrame <= 16) {
					V3D accTarget = vZ.clone().add(targetVector).normalize();
					if (superMode)
						mult *= 2;
					speed.add(accTarget,
							mult
									* 1.1
									* Math.sin((wingFrame - 7) * Math.PI / 9));
				}
				// The cycle wraps from 32 back to 3. pp is reset so the frame-5 flap trigger still
				// sees the crossing after the wrap.
				if (wingFrame >= 32) {
					wingFrame -= 29;
					pp = 0;
				}
				if (pp < 5 && wingFrame >= 5) {
					flap(.95 + .025 * flapGauge);
				}
			} else if (requestFlapping) {
				flapping = true;
				wingFrame = 26;
				wingInterp = .5f;
			}
		}

		if (isInAir()) {
			if (state == 8)
				frame = (float) Calc.limit(469 + speed.dot(gravity.clone()
						.normalize()) * 6, 438, 528);
			else if (state == 10) {
				// The pose tracks forward airspeed: frame 625 + 2·v, clamped to 620..680.
				frame = (float) Calc.limit(
						625 + c5.set(speed).sub(world.wind(pos)).dot(vX) * 2,
						620, 680);
				double dx = 4, dy = roll * 8, dz = -forwardValue / 2;
				footL.postMatrixMode = 1;
				Calc.makeXYZMatrixOpt((float) Calc.dir(0, 0, Calc.dist(dx, dy),
						dz), (float) -Calc.dir(0, 0, dx, dy), 0, false,
						footL.postMatrix);
				footR.postMatrixMode = 1;
				footR.copyPostMatrix(footL.postMatrix);
				handL.postMatrixMode = 1;
				handL.copyPostMatrix(footL.postMatrix);
				handR.postMatrixMode = 1;
				handR.copyPostMatrix(footL.postMatrix);
				if (wingArmature != null) {
					wingR.postMatrixMode = 1;
					Calc.makeXYZMatrixOpt(
							-pitch * 12 + roll * 3 + yaw * 3 + forwardValue
									/ 10,
							(float) (flapping ? 0 : Calc
									.limit(-speed.clone()
											.sub(world.wind(pos)).dot(vZ) * .06,
											-1, 1)), 0, false, wingR.postMatrix);
					wingL.postMatrixMode = 1;
					Calc.makeXYZMatrixOpt(
							-pitch * 12 - roll * 3 - yaw * 3 + forwardValue
									/ 10,
							(float) (flapping ? 0 : Calc.limit(
									speed.clone().sub(world.wind(pos)).dot(vZ)
											* .06, -1, 1)), 0, false,
							wingL.postMatrix);
				}
				hip.postMatrixMode = 1;
				crossBack.postMatrixMode = 1;
				double d = accumulateDirChange(12, 6);
				float cz = (float) Math.cos(d), sz = (float) -Math.sin(d);
				hip.postMatrixMode = 1;
				hip.postMatrix = new float[][] { { cz, -sz, 0 }, { sz, cz, 0 },
						{ 0, 0, 1 } };
				d = -accumulateDirChange(6, 0);
				cz = (float) Math.cos(d);
				sz = (float) -Math.sin(d);
				crossBack.postMatrixMode = 1;
				crossBack.postMatrix = new float[][] { { cz, -sz, 0 },
						{ sz, cz, 0 }, { 0, 0, 1 } };
			}
			if (gnd == 1)
				land();
			else {
				if (requestFlapping)
					setState(10);
			}
		} else {
			if (state == 0) {
				frame = 0;
				float v = skidVol;
				skidVol = (float) ((skidVol * 3 + Calc.limit(
						speed.distance(restSpeed) / 20, 0, 1)) / 4);
				if (v < .17 && skidVol >= .17)
					playSkidSound(false);
				if (skidVol >= .17) {
					Smoke i = spawnSmoke();
					i.duration = 15;
					i.maxAlpha = (skidVol - .25f) / 2;
					i.speed.add(speed, .25).add(back.units[0][1],
							back.units[1][1], back.units[2][1]);
				}
			} else if (state == 7) {
				frame += 1.6;
				if (frame >= 393)
					idle = true;
				if (frame >= 405) {
					setState(0);
					frame = 0;
					resetDirQueue();
				}
				if (framePassed(380) || framePassed(384) || framePassed(388)
						|| framePassed(390))
					clop(1);
			} else if (state == 6) {
				boolean canRise = false;
				// Frames up to 405 loop 375 back to 345. Later frames wrap from 436 into 345 of
				// that same loop.
				if (frame <= 405) {
					frame += 2;
					if (frame >= 345)
						canRise = true;
					if (frame >= 375)
						frame -= 30;
					if (framePassed(339)) {
						clop(2);
						skidVol = 0;
						playSkidSound(false);
					}
					if (frame >= 339) {
						skidVol = (float) ((skidVol * 3 + Calc.limit(
								.5 + speed.sqDistance(restSpeed)
										* normalizedGroundFriction() / 256, 0,
								1)) / 4);
						Smoke i = spawnSmoke();
						i.duration = 15;
						i.maxAlpha = .2f;
						i.speed.add(speed, .25).add(back.units[0][1],
								back.units[1][1], back.units[2][1]);
					}
				} else {
					frame += 2;
					if (frame >= 436)
						frame = 345 + frame - 436;
					if (framePassed(409) || framePassed(413) || framePassed(416)
							|| framePassed(419))
						clop(1);
					if (framePassed(434)) {
						clop(2);
						skidVol = 0;
						playSkidSound(false);
					}
				}
				// The side skid fades in over 20 frames from 325 or 416. When the target is more
				// than 1 away, it is approached more slowly.
				if (frame >= 325 && (frame < 406 || frame >= 416)) {
					float fade = Math.min(1,
							(frame - (frame < 406 ? 325 : 416)) / 20);
					float f = (float) (fade * Calc.limit(
							targetVector.dot(vY) * 2, -1, 1));
					if (Math.abs(f - sideSkidFader) > 1)
						sideSkidFader = (sideSkidFader * 5 + f / 2) / 6;
					else
						sideSkidFader = (sideSkidFader * 3 + f) / 4;
				}
				if (canRise) {
					speed.sub(restSpeed)
							.multiply(1 - .2 * normalizedGroundFriction())
							.add(restSpeed);
					double relSp = getRelativeSpeed();
					// Rises into trot frame 290 when heading within 60 degrees at relative speed 2
					// to 9.5. With attack held, headings nearly reversed are also allowed below
					// 5.75.
					if ((Math.abs(dirDiff) < Calc.toRad(60) && relSp > 2 && relSp < 9.5)
							|| (attackHold
									&& (Math.abs(dirDiff) < Calc.toRad(60) || Math
											.abs(dirDiff) > Calc.toRad(160)) && relSp < 5.75)) {
						idle = true;
						setState(4);
						interp = .5f;
						frame = 290;
					} else if (Math.abs(dirDiff) < Calc.toRad(160)
							&& relSp < 2
							&& Math.abs(sideSkidFader) > .75
							&& Math.signum(sideSkidFader) == Math.signum(vY
									.dot(targetVector))) {
						// The swap rotates the heading 90 degrees toward the input side: vX
						// becomes sign·vY and vY becomes -sign·(old vX), held in c0. vX×vY still
						// equals vZ, so the basis stays right-handed.
						byte sign = (byte) Math.signum(vY.dot(targetVector));
						c0.set(vX);
						vX.set(vY).multiply(sign);
						vY.set(c0).multiply(-sign);
						autoTurnDetectVX.set(vX);
						unsmoothVisual();
						speed.set(vX).multiply(1).add(restSpeed);
						mirror = sign > 0;
						idle = false;
						setState(4);
						frame = 776;
						interp = 1;
						resetDirQueue();
					}
					else if (relSp < 1 && frame < 375) {
						setState(7);
						frame = 375;
						interp = .5f;
						idle = false;
					}

				}
			} else if (state == 4 || state == 5) {
				double relSp = getRelativeSpeed();
				if (state == 4) {

					// On grippy ground (friction at least 0.3) the frame rate ranges 0..15. On
					// slippery ground it ranges from an input-dependent minimum up to 3.5.
					float minFrameSpeed = (float) (groundFriction >= .3 ? 0
							: targetVector.len() * (1.5 + Math.min(
									(relSp / 4), 1))), maxFrameSpeed = (float) (groundFriction >= .3 ? 15
							: 3.5);
					// Each gait strip wraps into the walk range near 30: 788 to 30, 305 to 45, 225
					// to 30, 138 to 30, and 59 to 31.
					if (frame >= 776) {
						frame += Calc.limit(.3 + relSp / 6, minFrameSpeed,
								maxFrameSpeed);
						if (frame >= 784)
							idle = true;
						if (frame >= 788) {
							frame += -758;
							clop(1);
						}
						if (framePassed(786) || framePassed(781))
							clop(1);
						speed.add(vX, (3 + vX
								.dot(targetVector))
								/ 3);
					} else if (frame >= 290) {
						frame += Calc.limit(.4 + relSp / 4, minFrameSpeed,
								maxFrameSpeed);
						if (frame >= 305) {
							frame += -260;
							clop(1);
						}
						if (framePassed(300) || framePassed(302))
							clop(1);
					} else if (frame >= 200) {
						frame += Calc.limit(.35 + relSp / 5, minFrameSpeed,
								maxFrameSpeed);
						if (frame >= 225) {
							frame += -195;
							clop(2);
						}
						if (framePassed(209) || framePassed(212)
								|| framePassed(214) || framePassed(216))
							clop(1);
					} else if (frame >= 90) {
						frame += Calc.limit(.35 + relSp / 5, minFrameSpeed,
								maxFrameSpeed);
						if (frame >= 138) {
							frame += -108;
						}
						if (framePassed(134) || framePassed(137))
							clop(2);
					} else {
						frame += Calc.limit(relSp / 2.7, minFrameSpeed,
								maxFrameSpeed);
						// Frames below 30 drift toward 30 by 1/90 of the gap.
						if (frame < 30)
							frame += (30 - frame) / 90;
						if (frame >= 59) {
							frame -= 28;
							clop(2);
						}
						// Below frame 45, the switch to state 5 shifts the frame by 14 and flips
						// mirror.
						if (relSp > 10 && groundFriction >= .3) {
							if (frame < 45) {
								frame += 14;
								mirror = !mirror;
							}
							interp = 1;
							setState(5);
						}
						if (framePassed(15) || framePassed(30)
								|| framePassed(44))
							clop(2);
					}

					float v = skidVol;
					// Only slip off the forward axis counts. A speed of 10 straight ahead gives 0,
					// while 10 sideways gives 0.5.
					double amt = (speed.distance(restSpeed) - speed.clone()
							.sub(restSpeed).dot(vX)) / 20;
					if (groundFriction < .3 && relSp < 8)
						amt += targetVector.len() * Math.pow(1 - relSp / 8, 2)
								* .5;
					// Moving average with weight 1/6 on the new sample. The sound starts only when
					// the value rises through 0.17.
					skidVol = (float) ((skidVol * 5 + Calc.limit(amt, 0, 1)) / 6);
					if (v < .17 && skidVol >= .17)
						playSkidSound(false);
					if (skidVol >= .17) {
						Smoke i = spawnSmoke();
						i.duration = 15;
						i.maxAlpha = (skidVol - .25f) / 2;
						i.speed.add(speed, .25).add(back.units[0][1],
								back.units[1][1], back.units[2][1]);
					}
				} else {
					frame += (1 + relSp / 12);
					if (frame > 72 && frame < 90)
						frame += 28;
					if (frame >= 120)
						frame -= 30;
					// Maps gallop frames back into the trot strips: 90..103 becomes 119..129, and
					// 104..117 becomes 207..216.
					if ((relSp < 9.5 || groundFriction < .3) && frame >= 90) {
						if (frame <= 103)
							frame = 119 + (frame - 90) * 10 / 13;
						else if (frame < 118)
							frame = 207 + Math.max(0, (frame - 104) * 9 / 14);
						setState(4);
					} else if (frame > 90 && Math.abs(dirDiff) > Calc.toRad(120)
							&& relSp > 14 && z.dot(gravity) < -.25) {
						setState(6);
						if (frame < 105)
							frame = 315 + frame - 90;
						else
							frame = 406 + frame - 105;
					}
					if (framePassed(64) || framePassed(107))
						clop(2);
					if (framePassed(77) || framePassed(82) || framePassed(85)
							|| framePassed(88) || framePassed(111)
							|| framePassed(114) || framePassed(117))
						clop(1);
				}
				if (state == 5 || state == 4) {
					hip.postMatrixMode = 1;
					crossBack.postMatrixMode = 1;
					double d = accumulateDirChange(12, 6);
					float cz = (float) Math.cos(d), sz = (float) -Math.sin(d);
					hip.postMatrixMode = 1;
					hip.postMatrix = new float[][] { { cz, -sz, 0 },
							{ sz, cz, 0 }, { 0, 0, 1 } };
					d = -accumulateDirChange(6, 0);
					cz = (float) Math.cos(d);
					sz = (float) -Math.sin(d);
					crossBack.postMatrixMode = 1;
					crossBack.postMatrix = new float[][] { { cz, -sz, 0 },
							{ sz, cz, 0 }, { 0, 0, 1 } };
					if ((relSp < 1 || groundFriction < .3)
							&& targetVector.isZero())
						setState(0);
				}

				if (relSp > 3 || groundFriction < .3) {
					if (groundFriction >= .3)
						vX.add(x, (1 + x.dot(targetVector)) / 2);
					else if (!targetVector.isZero()) {
						double a = vX.angle(targetVector);
						// On slippery ground vX turns toward the input by half the angle, at most
						// 7.5 degrees per step.
						a = Math.min(a / 2, Calc.toRad(7.5));
						if (vY.dot(targetVector) < 0)
							a = -a;
						vX.multiply(Math.cos(a)).add(vY, Math.sin(a));
					}
					vY.setCross(vZ, vX).normalize();
					vX.setCross(vY, vZ).normalize();
				}
			}
		}
		if (state == 1) {
			frame += 1.5;
			if (frame > 162)
				idle = true;
			if (frame >= 170)
				setState(0);
			if (framePassed(144) || framePassed(146) || framePassed(148)
					|| framePassed(150) || framePassed(152)
					|| framePassed(154) || framePassed(156)
					|| framePassed(158) || framePassed(160)
					|| framePassed(162) || framePassed(164)
					|| framePassed(166))
				clop(1);
		} else if (state == 13) {
			frame += 1.25;
			if (frame > START_FRAME_ATTACK + 199)
				idle = true;
			if (frame >= START_FRAME_ATTACK + 201)
				setState(0);
			if (framePassed(START_FRAME_ATTACK + 189)
					|| framePassed(START_FRAME_ATTACK + 198))
				clop(2);
		} else if (state == 13) {
			frame += 1.25;
			if (frame > START_FRAME_ATTACK + 199)
				idle = true;
			if (frame >= START_FRAME_ATTACK + 201)
				setState(0);
			if (framePassed(START_FRAME_ATTACK + 189)
					|| framePassed(START_FRAME_ATTACK + 198))
				clop(2);
		} else if (isTurnTrotting()) {
			int aStart, aLen;
			if (state == 17) {
				aStart = START_FRAME_ATTACK + 216;
				aLen = 5;
			} else if (state == 18) {
				aStart = START_FRAME_ATTACK + 222;
				aLen = 8;
			} else if (state == 19) {
				aStart = START_FRAME_ATTACK + 231;
				aLen = 10;
			} else {
				aStart = START_FRAME_ATTACK + 242;
				aLen = 12;
			}
			frame += 1.25;
			// Overshoot carries into state 4. For state 17 (aLen 5), frame aStart + 5.25 becomes
			// 35.25.
			if (frame >= aStart + aLen) {
				float targetFrame = 30 + frame - (aStart);
				setState(4);
				frame = targetFrame;
			}
			if (framePassed(aStart + 4))
				clop(2);
		} else if (state == 14) {
			frame += 1.25;
			if (frame > START_FRAME_ATTACK + 213)
				idle = true;
			if (frame >= START_FRAME_ATTACK + 215)
				setState(0);
			if (framePassed(START_FRAME_ATTACK + 207)
					|| framePassed(START_FRAME_ATTACK + 212))
				clop(2);
		} else if (state == 2) {
			frame += 1.4;
			if (frame > 184)
				idle = true;
			if (frame >= 190)
				setState(0);
			if (framePassed(174) || framePassed(176) || framePassed(178)
					|| framePassed(180) || framePassed(182)
					|| framePassed(184) || framePassed(186)
					|| framePassed(188))
				clop(1);
		} else if (state == 3) {
			frame += 1.5;
			if (frame > 197)
				idle = true;
			if (frame >= 204)
				setState(0);
			if (framePassed(195) || framePassed(197) || framePassed(199)
					|| framePassed(201))
				clop(1);
		}
	}

}
