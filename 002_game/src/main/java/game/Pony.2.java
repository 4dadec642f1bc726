package game;

import graphics.Armature;
import graphics.Bone;
import graphics.LightUser;
import mechanics.AbstractWorld;
import mechanics.AttackState;
import mechanics.IncrementalCollisionListener;
import mechanics.PonyData;
import mechanics.PonyQuirk;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

/***
 * implements regular, generic functions and common structures for all pony-types, incl. players
 *
 */
public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener, IncrementalCollisionListener,
		PreRenderer.PreRenderListener {
	/**
	 * dash only fires while dashTimer equals this value.
	 */
	public static short DASH_GAUGE_MAX = 0;
	protected double limitedNormalLog;
	public V3D vX;
	public V3D vY;
	public V3D vZ; //0,1,2 (x,y,z)
	// properSpeed is speed without knock values and in-world vertical dimension
	protected final V3D properSpeed = new V3D();
	protected V3D c1;
	protected V3D c2;
	protected V3D c4;
	protected float dodgeGauge;
	protected final AbstractWorld world;
	protected V3D targetVector;
	public boolean turningOnly = false;
	protected boolean requestRetract;
	protected boolean requestJump;
	protected float pitch;
	protected float roll;
	protected float yaw;
	protected float forwardValue;
	protected byte sonancyPriority;
	public float wingInterp;

	// handling
	protected boolean attackHold;
	protected boolean dodgeHold;
	protected int attackNum;
	protected int dodgeNum;
	//Rendering
	public boolean hasShadow = true;
	public Armature armature;
	protected Armature hairArmature;
	protected Bone hip;
	protected Bone crossBack;
	protected Bone headExt;
	protected Bone hairMaster;
	protected Bone frontHair0;
	protected Bone frontHair1;
	protected PonyData appearance;
	public TailLink[] tail;
	public TailLink[] bHair;
	public TailLink[] fHair;
	protected TailLink[][] ragdoll;
	protected V3D lastHeadPos = null;
	protected float lastHairZ;
	protected float hairDir;
	protected float hairDirSp;
	//stats
	protected short lastAttackEndTimer;
	protected int lastAttack;
	public short dashTimer;
	//state
	protected boolean idle;
	protected int state;
	public float frame;
	public float wingFrame;
	public short tailTimer;
	public boolean mirror;
	protected double dirDiff;
	//behaviour
	public byte tailBehaviour = 1;

	/**
	 * Registers a shadow below the averaged hoof and back positions.
	 */
	protected void stepShadow() {
		// A shadow is only added when the section masks overlap.
		if (visible && hasShadow && getSectionMask().overlaps(gameState.getWorld().getSectionMask())) {
			assert (armature != null);
			assert (crossBack != null);
			assert (armature.getBone("Hand.L") != null);
			assert (armature.getBone("Hand.R") != null);
			assert (armature.getBone("Toe.L") != null);
			assert (armature.getBone("Toe.R") != null);
			// Sums the four limb bones and crossBack, then multiplies by scale/8. With scale 8 and
			// each bone at x = 1, the shadow x is 5.
			V3D shadowPos = new V3D(
							(scale / 8)
							* (armature.getBone("Toe.L").currentPosition[0]
							+ armature.getBone("Toe.R").currentPosition[0]
							+ armature.getBone("Hand.L").currentPosition[0]
							+ armature.getBone("Hand.R").currentPosition[0]
							+ crossBack.currentPosition[0]),
							(scale / 8)
							* (armature.getBone("Toe.L").currentPosition[1]
							+ armature.getBone("Toe.R").currentPosition[1]
							+ armature.getBone("Hand.L").currentPosition[1]
							+ armature.getBone("Hand.R").currentPosition[1]
							+ crossBack.currentPosition[1]),
							(scale / 8)
							* (armature.getBone("Toe.L").currentPosition[2]
							+ armature.getBone("Toe.R").currentPosition[2]
							+ armature.getBone("Hand.L").currentPosition[2]
							+ armature.getBone("Hand.R").currentPosition[2]
							+ crossBack.currentPosition[2]));

			world.shadows().addShadow(this, shadowPos, scale * 1.225);
		}
	}

	/**
	 * State 21 ignores all handling input. Hold input is handled before taps.
	 */
	protected void stepHandling() {
		/***
		 * Handling
		 * Turns the requested dodge, attack, jump and movement input into state changes and acceleration.
		 ***/
		if (state == 21) return;
		if (dodgeHold) {
			if ((state == 8 || state == 5 || (state == 4 && frame >= 782))
					&& dashTimer == DASH_GAUGE_MAX
					&& dodgeGauge > 11) {
				dash(true);
				// Clearing the hold and setting dodgeNum to -1 consumes the input so it cannot
				// trigger again on the next step.
				dodgeHold = false;
				dodgeNum = -1;
			} else if (canInitiateAttack()
					&& (targetVector.isZero() || targetVector.dot(vX) > 0.5)) {
				setState(29);
				dodgeHold = false;
				dodgeNum = -1;
			} else if (state == 10 && dashTimer == DASH_GAUGE_MAX) {
				setState(8);
				dash(true);
				dodgeHold = false;
				dodgeNum = -1;
			}
		} else if (dodgeNum > 0 && canDodge()) {
			// Attack controls are reset after a dodge so a buffered attack does not fire out of
			// it.
			dodge(false);
			resetAttackControls();
		}
		if (canInitiateAttack()) {
			if (attackHold) {
				setState(25);
				attackHold = false;
				attackNum = -1;
			} else if (attackNum > 0) {
				//do a tap
				double dx = targetVector.dot(vX);
				if (dx > 0.5 || targetVector.isZero()) {
					if (preferTriplet()) {
						setState(22);
					} else {
						setState(26);
					}
					// Each tap starts one attack only when facing forward or without input.
					// Otherwise the tap stays buffered.
					attackNum--;
				}
			}
		} else if (isAttacking()
				|| (state == 6 && frame >= 345 && frame <= 405)) {
			//nothing
		} else {
			// Buffered attack input is dropped unless an attack is running or state 6 is between
			// frames 345 and 405.
			resetAttackControls();
		}
		AttackState current = AttackState.get(state);
		if (state == 12 && requestJump) {
			//Just left water
			splash(0.5f);
			setState(10);
			vX.add(vZ, 0.5);
			// Rebuilds vY and vZ from the tilted vX so the basis is orthogonal again. vX itself is
			// not renormalized.
			vY.setCross(vZ, vX).normalize();
			vZ.setCross(vX, vY);
			speed.p[2] /= 2;
			// Speed along z is halved first, and this then sets its component along a unit z to
			// exactly 7.
			speed.add(z, 7 - z.dot(speed));
			gnd = 0;
			sonancyPriority = Byte.MIN_VALUE;
			requestJump = false;
		} else if (!isInAir()
				&& requestJump
				&& state != 11
				//assumed that gnd is updated by now!
				&& (current == null || current.canJump)
				) {
			setState(8);
			clop(2);
			// Speed, position and properSpeed all get +7 along z together, so properSpeed keeps
			// matching speed.
			speed.add(z, 7);
			pos.add(z, 7);
			properSpeed.add(z, 7);
			gnd = 0;
			sonancyPriority = Byte.MIN_VALUE;
			requestJump = false;
		}

		double relSp = getRelativeSpeed();
		// Having no ground while not in an air state switches to state 8 if an auto jump is
		// allowed.
		if (gnd == 0 && !isInAir() && canAutoJump()) {
			setState(8);
		}
		if (state == 10 && requestRetract && wingFrame == 1 && wingInterp >= .75) {
			setState(8);
		}
		if (idle
				&& (!targetVector.isZero() && state != 15
				&& state != 16)) {
			if (state == 12) {
				//watery controls
				speed.add(targetVector, 0.8 / (1 + relSp / 8));
			} else if (state == 8) {
				speed.add(targetVector, 0.3);
			} else if (state == 10) {
				//flying controls
				relSp = speed.distance(world.wind(pos));
				double fDot = targetVector.dot(vX);
				double sDot = speed.clone().sub(world.wind(pos)).dot(vX);
				speed.add(targetVector, relSp / 48);
				speed.add(vX, Math.pow(sDot / 12, 2));
				V3D localWind = world.wind(pos);
				double splen = speed.distance(world.wind(pos));
				if (splen > 0.001) {
					// The thrust is rescaled so speed relative to the wind keeps its earlier
					// length, so flying input turns the velocity without adding speed. Below 0.001
					// the rescale would divide by almost zero, so speed falls back to the wind.
					speed.sub(localWind).multiply(relSp / splen).add(localWind);
				} else {
					System.out.println("INFO: Flying speed got nullified.");
					speed.set(localWind);
				}
				if (fDot < 0 && sDot > 0) {
					// brake
					double brakeAcc = Math.max(-8, fDot * Math.pow(sDot / 16, 2));
					speed.add(vX, brakeAcc);
					forwardValue += 8 * fDot / (1f + Math.abs(forwardValue) / 4f);
				}
				forwardValue += fDot;
				// forwardValue decays every flying step. At relSp 0 it is divided by 1.05.
				forwardValue /= (1 + (0.05 + relSp / 32));
			} else if (!turningOnly
					&& (relSp > 3
					|| groundFriction < .3 && state == 4
					|| Math.abs(dirDiff) < Calc.toRad(100.0) && state != 4
					|| Math.abs(dirDiff) < Calc.toRad(30.0) && state == 4
					|| isTurning(false) && idle && new V3D(-crossBack.units[0][1], -crossBack.units[1][1], -crossBack.units[2][1]).angle(targetVector) < 0.1745329201221466
					|| isTurnTrotting())) {
				// acc is the squared alignment of z with gravity, floored at 0.12, so slopes give
				// less push.
				double acc = Math.max(0.12, Math.pow(-z.dot(gravity.clone().normalize()), 2));
				if (state != 5
						&& state != 4
						&& !isTurnTrotting()
						&& groundFriction >= .3) {
					// A start from standing on grippy ground squares acc and multiplies it by 4,
					// so 1 becomes 4 and 0.5 becomes 1.
					acc *= acc;
					acc *= 4;
				}
				// extra push scaled by the limited ground normal value
				acc += 0.66 * Math.pow(Calc.limit(limitedNormalLog * 1.4, 0, 1), 2);
				acc *= 0.60 * normalizedGroundFriction();
				if (state != 5 && state != 4 && !isTurnTrotting()) {
					resetDirQueue();
					// Trotting starts directly when the angle is under 10 + 25*relSp degrees (35
					// at relSp 1) or relSp exceeds 3. Otherwise a turn-trot state is picked by
					// angle bands of 22, 40 and 68 degrees.
					if (Math.abs(dirDiff) < Calc.toRad(10.0 + relSp * 25.0) || relSp > 3) {
						setState(4);
						frame = 0;
					} else {
						mirror = Math.signum(targetVector.dot(
								c0.set(
										-crossBack.units[0][0],
										-crossBack.units[1][0],
										-crossBack.units[2][0])
						)) > 0;
						if (Math.abs(dirDiff) < Calc.toRad(22.0)) {
							setState(17);
						} else if (Math.abs(dirDiff) < Calc.toRad(40.0)) {
							setState(18);
						} else if (Math.abs(dirDiff) < Calc.toRad(68.0)) {
							setState(19);
						} else {
							setState(20);
						}
					}
					clop(1);
				}
				if (isTurnTrotting()) {
					double tta;
					if (state == 17) {
						tta = 0.21816615480929613;
					} else if (state == 18) {
						tta = 0.4363323152065277;
					} else if (state == 19) {
						tta = 0.7853981852531433;
					} else {
						tta = 1.3089969158172607;
					}
					V3D tv = vX.clone()
							.multiply(Math.cos(tta))
							.add(vY,
									-Math.sin(tta)
									* (mirror ? 1 : -1));
					// The weight is 1 when tv matches a unit targetVector and 0 when it points the
					// opposite way.
					speed.add(tv, acc * (1 + tv.dot(targetVector)) / 2);
				} else {
					V3D tv = targetVector;
					// At relSp 0 the whole push goes along vX, and at relSp 2 or more it goes
					// along targetVector. At relSp 1 each gets half.
					speed.add(vX, acc * Math.max(0, 1 - relSp / 2) * tv.len()); //not unit
					speed.add(tv, acc * Math.min(1, relSp / 2));
				}
			} else if (isTurning(false) || Math.abs(dirDiff) <= Calc.toRad(22.5)) {
			} else {
				// Turning in place picks state 3 under 60 degrees, 13 over 150 degrees and 14
				// between.
				mirror = Math.signum(targetVector.dot(vY)) < 0;
				idle = false;
				if (Math.abs(dirDiff) < Calc.toRad(60.0)) {
					setState(3);
				} else if (Math.abs(dirDiff) > Calc.toRad(150.0)) {
					setState(13);
				} else {
					setState(14);
				}
			}
		} else if (state == 10) {
			forwardValue /= (1 + (0.05 + relSp / 32));
		}
		if (gnd == 0) {
			if (state == 10) {
				// In flight, roll follows the sideways gravity limited to ±0.1 and decays by 1/16
				// per step. On the ground, pitch, roll and yaw reset.
				roll += Calc.limit(gravity.dot(y), -0.1, 0.1) * 0.05 - roll / 16f;
			} else {
				roll += gravity.dot(y) * 0.1;
			}
		} else {
			pitch = roll = yaw = 0;
		}
	}

	protected boolean preferTriplet() {
		// Attacks chain into the triplet within 10 ticks of ending 25, 27 or 28, or from state 0
		// after at least 10 ticks.
		if ((lastAttack == 25
				|| lastAttack == 28
				|| lastAttack == 27)
				&& lastAttackEndTimer < 10) {
			return true;
		} else
			return state == 0 && lastAttackEndTimer >= 10;
	}

	/***
	 * Returns the speed relative to the ground speed. For non-ground objects, use exterior speed vector.
	 *
	 * @return the relative speed
	 */
	protected double getRelativeSpeed() {
		// Swimming uses absolute speed, airborne uses speed against the wind, and grounded uses
		// speed against restSpeed.
		if (isInWater()) {
			return speed.len();
		} else if (isInAir() || gnd == 0) {
			return speed.distance(world.wind(pos));
		} else {
			return speed.distance(restSpeed);
		}
	}

	/***
	 * @return the proper speed vector
	 */
	@Override
	public V3D getProperSpeed() {
		return properSpeed;
	}

	protected boolean isInWater() {
		if (state == 12) {
			//swimming
			return true;
		}
		return false;
	}

	protected boolean canDodge() {
		// A dodge needs the gauge at exactly 16, and either an attack state that allows dodging or
		// a grounded idle, trot or turn state. States 5 to 7 also need relative speed under 14.
		if (dodgeGauge == 16
				&& ((AttackState.isAttackState(state)
				&& AttackState.get(state) != null
				&& AttackState.get(state).canDodge)
				|| ((state == 0
				|| state == 4
				|| isTurning(true)
				|| ((state == 5
						|| state == 6
						|| state == 7)
						&& getRelativeSpeed() < 14))
						&& gnd == 1))) {
			return true;
		}
		return false;
	}

	protected void hairTailUpdate(boolean step) {
		double sp = getRelativeSpeed();
		if (ragdoll != null) {
			V3D p = new V3D();
			V3D offset = new V3D();
			V3D[] dims = {vX, vY, vZ};
			byte[][] clamps = {
					{-1, 1, -1},
					{-1, -1, -1},
					{1, 1, -1},
					{1, -1, -1},
					{1, 0, 0}
			};
			float[][] compare = {
					{.707f, .1f, 0},
					{.707f, .1f, 0},
					{.2f, .707f, 0},
					{.2f, .707f, 0},
					{.707f, 0, 0}
			};
			for (int i = 0; i < ragdoll.length; i++) {
				Bone b = ragdoll[i][0].tailBone;
				p.set(
						pos.p[0] + b.currentPosition[0] * scale,
						pos.p[1] + b.currentPosition[1] * scale,
						pos.p[2] + b.currentPosition[2] * scale);
				ragdoll[i][0].updatePosition(p.x(), p.y(), p.z());
				if (step) {
					//clip
					offset.set(ragdoll[i][1].pos).sub(p);
					p.set(ragdoll[i][1].pos);
					for (int j = 2; j >= 0; j--) {
						double d3 = offset.dot(dims[j]);
						double l = offset.len();
						// Each axis is checked from z down to x, and the second link is pushed
						// until its signed projection reaches compare times the offset length. A
						// clamp or compare of 0 never pushes, so the last row acts on x only.
						if (d3 * clamps[i][j] < compare[i][j] * l) {
							p.add(dims[j],
									compare[i][j] * l * clamps[i][j] - d3);
						}
					}
					ragdoll[i][1].pos.set(p);
				}
				for (TailLink t : ragdoll[i]) {
					t.updateBone(1f);
				}
				// Needs at least two links per ragdoll chain.
				ragdoll[i][ragdoll[i].length - 2].tailBone.getChild(0).compute(0, 1f,
						mirror, true);
			}
		}
		//HAIR
		if (hairMaster != null) {
			hairMaster.setPositionData(0, headExt.currentPosition[0],
					headExt.currentPosition[1], headExt.currentPosition[2]);
			hairMaster.copyPostMatrix(headExt.units);
			if (frontHair0 != null) {
				//deform armature
				frontHair0.setRotationData(0, hairDir / 4, 0, 0);
				// The clamp to ±1.6 runs before the head-height term is added, so hairDirSp can
				// exceed it until the next call.
				if (hairDirSp > 1.6f) {
					hairDirSp = 1.6f;
				} else if (hairDirSp < -1.6f) {
					hairDirSp = -1.6f;
				}
				hairDirSp -= hairDir / 32f;
				hairDirSp *= 0.95;
				hairDir += hairDirSp;
				hairDirSp += (headExt.currentPosition[2] - lastHairZ) * 8f;
				lastHairZ = headExt.currentPosition[2];
				frontHair1.setRotationData(0, hairDir + 5, 0, 0);
			}
			if (hairArmature != null) {
				hairArmature.computeFrame(0, 1f, false);
			}
			if (bHair != null) {
				//link 0 is anchor
				double a = 0,
						b = 0.08, s = Math.min(sp / 12, 1);
				bHair[0].updatePosition( //begin with skull
						pos.p[0]
								+ (headExt.currentPosition[0]
								+ headExt.units[0][2] * 0.08) * scale,
						pos.p[1]
								+ (headExt.currentPosition[1]
								+ headExt.units[1][2] * 0.08) * scale,
						pos.p[2]
								+ (headExt.currentPosition[2]
								+ headExt.units[2][2] * 0.08) * scale);
				if (step) {
					a = 0.5 * s;
					b = -1.4 * s;
					bHair[1].speed.add(
							headExt.units[0][1] * a
									+ headExt.units[0][2] * b,
							headExt.units[1][1] * a
									+ headExt.units[1][2] * b,
							headExt.units[2][1] * a
									+ headExt.units[2][2] * b);
					a = 0.1 * s;
					b = -0.5 * s;
					bHair[2].speed.add(
							headExt.units[0][1] * a
									+ headExt.units[0][2] * b,
							headExt.units[1][1] * a
									+ headExt.units[1][2] * b,
							headExt.units[2][1] * a
									+ headExt.units[2][2] * b);
				}
			}
			if (fHair != null) {
				V3D headPos = pos.clone().add(new V3D(headExt.currentPosition, 0),
						scale);
				float oz = fHair[0].tailBone.undeformedPosition[2];
				float oy = fHair[0].tailBone.undeformedPosition[1];
				fHair[0].updatePosition(pos.p[0]
								+ (headExt.currentPosition[0]
								+ headExt.units[0][2] * oz
								- headExt.units[0][1] * oy) * scale,
						pos.p[1]
								+ (headExt.currentPosition[1]
								+ headExt.units[1][2] * oz
								- headExt.units[1][1] * oy) * scale,
						pos.p[2]
								+ (headExt.currentPosition[2]
								+ headExt.units[2][2] * oz
								- headExt.units[2][1] * oy) * scale);

				//set c4
				c4.set(pos.p[0]
						+ (headExt.currentPosition[0]
						+ headExt.units[0][1] * -0.50) * scale,
						pos.p[1]
								+ (headExt.currentPosition[1]
								+ headExt.units[1][1] * -0.50) * scale,
						pos.p[2]
								+ (headExt.currentPosition[2]
								+ headExt.units[2][1] * -0.50) * scale
				).add(speed, 0.75);
				c0.set(
						headExt.units[0][1],
						headExt.units[1][1],
						headExt.units[2][1]).normalize();
				c1.set(
						headExt.units[0][0],
						headExt.units[1][0],
						headExt.units[2][0]).normalize();
				c2.set(
						headExt.units[0][2],
						headExt.units[1][2],
						headExt.units[2][2]).normalize();
				//clamp
				double sideOffset;
				V3D offset;
				double frontOffset;
				double targetSideOffset = 0;
				// Link 0 is the anchor, and at most links 1 to 6 are adjusted.
				for (int i = 1; i < Math.min(7, fHair.length); i++) {
					TailLink t = fHair[i];
					offset = t.pos.clone().sub(c4);
					if (appearance.hornModel != null) {
						sideOffset = offset.dot(c1);
						if (i > 0 && i < 5) {
							if (Math.abs(sideOffset) < targetSideOffset) {
								// targetSideOffset starts at 0, so link 1 is never pushed
								// sideways. Later links get 0.5*sp more each.
								t.pos.add(c1, Math.signum(sideOffset) * (targetSideOffset - Math.abs(sideOffset)));
								t.speed.add(c1, Math.signum(sideOffset) * (sp * 0.25));
							}
						}
					}
					frontOffset = offset.dot(c0);
					if (i < 4) {
						double spdf = c0.dot(t.speed.clone().sub(this.speed));
						// Links 1 to 3 are kept from moving forward past c4 along c0.
						t.pos.add(c0, Math.min(Math.min(0, spdf * 3), -frontOffset)); // hair fb response
						t.speed.add(c0, Math.min(0, -spdf));
					} else {
						double upOffset = offset.dot(c2);
						if (upOffset > -frontOffset + 8) {
							t.pos.add(c2, -(upOffset + frontOffset - 8));
						}
					}
					// c4 moves back along c0 by scale*0.05 per link.
					c4.add(c0, -scale * 0.05);
					targetSideOffset += sp * 0.5;

					if (lastHeadPos != null) {
						// Front hair links follow the head's movement since the last call with
						// weight 1 - i/7, so link 1 gets 6/7 of it and link 6 gets 1/7. No carry
						// happens until lastHeadPos is set.
						fHair[i].pos.add(headPos.clone().sub(lastHeadPos).multiply(1 - ((double) i) / 7d));
					}
				}
				lastHeadPos = headPos;
			}
		}
		//TAIL
		if (tail != null) {
			//link 0 is anchor
			double a = 0.3,
					b = 0.17;
			tail[0].updatePosition( //begin with pelvis
					pos.p[0]
							+ (hip.currentPosition[0]
							+ hip.units[0][1] * a
							+ hip.units[0][2] * b) * scale,
					pos.p[1]
							+ (hip.currentPosition[1]
							+ hip.units[1][1] * a
							+ hip.units[1][2] * b) * scale,
					pos.p[2]
							+ (hip.currentPosition[2]
							+ hip.units[2][1] * a
							+ hip.units[2][2] * b) * scale);
			if (step) {
				if (tailBehaviour == 0) {
					a = 0.3;
					b = 0.5;
					tail[1].speed.add(
							hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][1] * a + hip.units[2][2] * b);
					a = 0.3;
					b = 0.2;
					tail[2].speed.add(
							hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][1] * a + hip.units[2][2] * b);
				} else if (tailBehaviour == 2) {
					// s runs from 1 to 4 with the sign set by mirror, so relSp 16 gives 3.
					float s = (float) Math.min(1 + getRelativeSpeed() / 8, 4) * (mirror ? -1 : 1), c = 1;
					a = s * -0.2f;
					b = c * -0.15;
					double c3 = 0.5;
					tail[1].speed.add(
							hip.units[0][0] * a + hip.units[0][1] * b + hip.units[0][2] * c3,
							hip.units[1][0] * a + hip.units[1][1] * b + hip.units[1][2] * c3,
							hip.units[2][0] * a + hip.units[2][1] * b + hip.units[2][2] * c3);
					a = s * -0.3;
					b = c * -0.33;
					c3 = -0.0;
					tail[2].speed.add(
							hip.units[0][0] * a + hip.units[0][1] * b + hip.units[0][2] * c3,
							hip.units[1][0] * a + hip.units[1][1] * b + hip.units[1][2] * c3,
							hip.units[2][0] * a + hip.units[2][1] * b + hip.units[2][2] * c3);
					// Needs at least three tail links. The fourth is only pushed if present.
					if (tail.length > 3) {
						a = s * -0.2;
						b = c * 0.2;
						c3 = -0.0;
						tail[3].speed.add(
								hip.units[0][0] * a + hip.units[0][1] * b + hip.units[0][2] * c3,
								hip.units[1][0] * a + hip.units[1][1] * b + hip.units[1][2] * c3,
								hip.units[2][0] * a + hip.units[2][1] * b + hip.units[2][2] * c3);
					}
				} else {
					float s = 0;
					if (tailTimer == 2) {
						s = (Calc.random() - 0.5f) * 4;
					}
					a = 0.3;
					// tailTimer 3 lifts the tail strongly, 1 lowers it and other values lift it
					// slightly.
					b = (tailTimer == 3 ? 2.5 : tailTimer == 1 ? -0.8 : 0.8);
					if (appearance.quirks.contains(PonyQuirk.STIFF_TAIL)) {
						a *= 3;
					}
					tail[1].speed.add(
							hip.units[0][0] * s + hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][0] * s + hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][0] * s + hip.units[2][1] * a + hip.units[2][2] * b);
					a = 0.6;
					b = 0.2;
					tail[2].speed.add(
							hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][1] * a + hip.units[2][2] * b);
				}
			}
		}
	}

}
