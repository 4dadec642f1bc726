package game;

import graphics.Armature;
import graphics.Bone;
import graphics.LightUser;
import mechanics.AbstractWorld;
import mechanics.AttackState;
import mechanics.IncrementalCollisionListener;
import mechanics.PonyBVH;
import mechanics.Sonancy;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;
import util.V3F;

public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener, IncrementalCollisionListener, PreRenderer.PreRenderListener {

	public static final int START_FRAME_ATTACK = PonyBVH.PONY_BVH.getOffset(1);
	
	public static short DASH_GAUGE_MAX;
	
	
	protected V3D lastGndZ;
	protected LineTrail lastLineTrailR;
	protected LineTrail lastLineTrailL;
	public V3D vX, vY, vZ; // target directions
	public boolean useOldVisualToGround = false;
	protected V3D autoTurnDetectVX;
	protected V3D lastVX;
	protected V3D lastVZ;
	protected V3F lastRotationAxis = new V3F();
	protected float lastRotationAngle = 0;
	protected V3D sVX, sVY, sVZ; // smoothed visual directions
	public float interp; // for blending animations
	public float wingInterp; // for blending wing animation
	protected double avgTrail;
	protected V3D c5, c1;
	public float wingExtend; // extended amount of wings
	public float rollTime;
	public boolean dodgeRoll; // if true, roll mode is of a dodge roll
	protected final AbstractWorld world;
	protected double waterZ;
	
	protected V3D targetVector;
	protected boolean requestFlapping;
	protected boolean requestRetract;
	protected boolean requestJump;
	
	protected float pitch, roll, yaw;
	
	public float lastGnd; // gnd of the previous step

	protected Sonancy sonancy = Sonancy.Default;
	protected byte sonancyPriority;
	
	// graphics
	public Armature armature;
	public Armature wingArmature;
	protected Bone hip;
	protected Bone crossBack;
	protected Bone back;
	protected Bone neck;
	protected Bone master;
	protected Bone footL;
	protected Bone footR;
	protected Bone handL;
	protected Bone handR;
	protected Bone head;
	protected Bone wingL;
	protected Bone wingR;
	
	// special entities
	protected TailLink[][] ragdoll;
	
	// timers/counters
	protected short lastAttackEndTimer;
	protected short lastGroundContactTimer;
	protected float restSpeedStickiness;
	
	protected int lastAttack, state;
	public short dashTimer;
	public float frame, wingFrame;
	protected boolean idle, flapping;
	public int deadTimer;
	
	public boolean mirror;
	
	protected float skidVol;
	
	public byte tailBehaviour = 1;
	
	protected void stepCoordinateSystem() {
		final double relSp = getRelativeSpeed();
		if(gnd == 0) {
			if(relSp > 0.02 && (state == 5 || state == 8 || state == 12)) {
				// pony's direction (the x-axis direction) should follow velocity (and cancel jumpGroundSpeedFactor)
				if(state == 12) {
					// -Double.MAX_VALUE marks an unknown water surface. The error is logged and
					// the vertical pull is skipped.
					if(waterZ <= -Double.MAX_VALUE) {
						new Throwable("Invalid waterZ for swimming: " + waterZ).printStackTrace();
					} else {
						final double targetZ = waterZ - 8;
						// The new vertical speed is one third old speed plus two thirds of the gap
						// to 8 below the surface. For example, speed 0 and 6 units above the
						// target gives -4.
						speed.p[2] = (speed.p[2] + 2 * (targetZ - pos.z())) / 3;
					}
				}
				// c5 is the velocity minus the still-inherited share of restSpeed. This keeps the
				// ground's motion from steering the heading right after a jump.
				c5.set(restSpeed).multiply(-jumpGroundSpeedFactor()).add(speed);
				final double splen = speed.len();
				if(splen > 0.0001)
					vX.add(c5, 0.25/splen).normalize();
				vY.setCross(vZ, vX);
				vZ.setCross(vX, vY);
				if(!gravity.isZero()) {
					// Compute additional tilt based on jumpGroundSpeedFactor
					vZ.add(gravity, -8 / (1 + Math.pow((c5.set(speed).sub(getRestSpeed()).dot(vX)/2), 2)) / gravity.len()).normalize();
					vX.setCross(vY, vZ);
				}
			} else if(relSp > 0.02 && state == 10) {
				vX.add(speed.clone().sub(world.wind(pos)).add(vZ, -vZ.dot(c5.set(speed).sub(world.wind(pos)))), 0.01).normalize();
				vY.setCross(vZ, vX);
				vZ.setCross(vX, vY);
			}
			if(state != 11) {
				// update pitch/yaw/roll
				vX.add(vY, -yaw).normalize();
				vY.setCross(vZ, vX);
				vX.add(vZ, pitch);
				// Dips the nose toward gravity with weight 1/(32 + relative speed): 1/32 at rest,
				// less when fast.
				vX.add(gravity, 1.0/(32+getRelativeSpeed()));
				vX.normalize();
				vZ.setCross(vX, vY);
				roll = (float)Calc.limit(roll, -0.500, 0.500);
				vZ.add(vY, -roll).normalize();
				vY.setCross(vZ, vX);
				// Switches to rolling when the body is nearly vertical in world z and vZ is nearly
				// opposite it, i.e. upside down.
				if(Math.abs(z.z()) > 0.90 && Math.abs(vZ.z()+z.z()) < 0.2 && state != 21 && state != 15) // automatic ground roll
					setState(11);
			}
			x.set(vX);
			y.set(vY);
			z.set(vZ);
			// 25/27 per step, so pitch, yaw and roll fade out when input stops. For example, roll
			// 0.5 becomes about 0.463 on the next step and about 0.22 after ten steps.
			final double tBrake = 0.9259259259259258;
			pitch = (float)(pitch*tBrake);
			yaw = (float)(yaw*tBrake);
			roll = (float)(roll*tBrake);
		}
		if(!lastGndZ.equals(z)) {
			// A ground normal that flips more than 90 degrees while moving faster than 1 starts a
			// roll.
			if(lastGndZ.dot(z) < 0 && gnd > 0 && relSp > 1 && canAutoRoll())
				setState(11);
			correctVisualToGround();
			// update autoTurnDetectVX
			autoTurnDetectVX.add(vZ, -autoTurnDetectVX.dot(vZ)).normalize();
		}
		// update smoothed visual directions
		if(gnd == 1 && lastGnd == 0)
			unsmoothVisual();
		else {
			// The columns are (Y, -X, Z), the same layout as createPostMatrix. The writeback below
			// must negate column 1 to recover sVX.
			final float[][] mSV = new float[][] {
					{(float)sVY.x(), -(float)sVX.x(), (float)sVZ.x()},
					{(float)sVY.y(), -(float)sVX.y(), (float)sVZ.y()},
					{(float)sVY.z(), -(float)sVX.z(), (float)sVZ.z()}
			};
			final float[][] mV = new float[][] {
					{(float)vY.x(), -(float)vX.x(), (float)vZ.x()},
					{(float)vY.y(), -(float)vX.y(), (float)vZ.y()},
					{(float)vY.z(), -(float)vX.z(), (float)vZ.z()}
			};
			final float[][] tmp = Calc.clone2D(mSV);
			lastRotationAngle = Calc.computeAxisAngleOpt(tmp, mV, 0.008726646F, lastRotationAxis.p, 0);
			if(lastRotationAngle == 0) {
				unsmoothVisual();
			} else {
				// Only a quarter of the remaining angle is applied each step, so the smoothed
				// frame eases in. For example, a 40 degree gap closes by 10 degrees now and by 7.5
				// degrees on the next step.
				lastRotationAngle /= 4;
				Calc.makeEulerMatrixOpt(tmp, lastRotationAxis.p, lastRotationAngle);
				Calc.matrixMultiply3OptLast(tmp, mSV);
				// write mSV back into the smoothed visual directions
				sVY.p[0] = mSV[0][0];
				sVY.p[1] = mSV[1][0];
				sVY.p[2] = mSV[2][0];
				sVX.p[0] = -mSV[0][1];
				sVX.p[1] = -mSV[1][1];
				sVX.p[2] = -mSV[2][1];
				sVZ.p[0] = mSV[0][2];
				sVZ.p[1] = mSV[1][2];
				sVZ.p[2] = mSV[2][2];
			}
		}
	}
	
	protected void correctVisualToGround() {
		if(useOldVisualToGround) {
			vZ.set(z);
			vX.setCross(vY, vZ);
			vY.setCross(vZ, vX).normalize();
			vX.setCross(vY, vZ);
		} else {
			// project vX onto the ground plane
			vX.add(z, -z.dot(vX));
			final double vXL = vX.len();
			// If forward is almost along the normal, forward is rebuilt from vZ projected onto the
			// ground plane.
			if(vXL < 0.001) {
				// vX is close to perpendicular to the ground
				vX.set(vZ).add(z, -z.dot(vX)).normalize();
			} else {
				vX.multiply(1/vXL);
			}
			vZ.set(z);
			vY.setCross(vZ, vX);
		}
	}
	
	protected double jumpGroundSpeedFactor() {
		final double t = 120;
		// Fades linearly from restSpeedStickiness to 0 over 120 steps after ground contact. For
		// example, timer 60 with stickiness 1 gives 0.5; the value stays 0 from 120 on.
		return restSpeedStickiness * Math.max(0, (t-lastGroundContactTimer)/t);
	}

	protected boolean canAutoTurn() {
		if(state != 21 && state != 12 && state != 15
		&& state != 16 && groundFriction >= 0.30)
			return true;
		return false;
	}
	
	protected boolean canAutoRoll() {
		if(state != 21 && state != 11 && state != 12)
			return true;
		return false;
	}
	
	protected boolean canAutoJump() {
		if(state != 21 && state != 11 && state != 12 && state != 15 && state != 16)
			return true;
		return false;
	}
	
	public void setOrientation(final V3D forward, final V3D up, final boolean unsmooth) {
		vX.set(forward).normalize();
		if(up != null)
			vZ.set(up);
		vY.setCross(vZ, vX).normalize();
		vZ.setCross(vX, vY);
		if(unsmooth) {
			x.set(vX);
			y.set(vY);
			z.set(vZ);
			autoTurnDetectVX.set(vX);
			unsmoothVisual();
			master.postMatrix = createPostMatrix();
			interp = 1.0f;
			wingInterp = 1.0f;
		}
	}
	
	
	

	public void resetGroundState() {
		gnd = 1;
		lastGroundContactTimer = 0;
		restSpeed.set(V3D.ZERO);
		restSpeedStickiness = 1;
		sonancy = Sonancy.Default;
		// The lowest possible value, so sonancyPriority starts at its minimum.
		sonancyPriority = Byte.MIN_VALUE;
	}
	
	// halts the pony and clears its controls
	public void stop() {
		resetControls();
		// A partly used gauge is recharged when the pony is stopped.
		if(dashTimer < DASH_GAUGE_MAX)
			dashGaugeRecharged();
		
		wingInterp = 1.0f;
		wingFrame = 1.0f;
		speed.set(getRestSpeed());
		if(state != 21)
			setState(0);
		interp = 0.0f;
	}
	
	public void unsmoothVisual() {
		sVX.set(vX);
		sVY.set(vY);
		sVZ.set(vZ);
		lastRotationAngle = 0;
		lastVX.set(vX);
		lastVZ.set(vZ);
	}
	
	public void setTargetVector(final V3D v) {
		targetVector.set(v);
	}
	
	public void setTargetVector(final double x, final double y, final double z) {
		targetVector.set(x, y, z);
	}
	
	public V3D getTargetVector() {
		return targetVector.clone();
	}
	
	public void resetControls() {
		targetVector.set(0, 0, 0);
		requestFlapping = false;
		requestRetract = false;
		requestJump = false;
		resetAttackControls();
	}
	
	public Armature getArmature() {
		return armature;
	}
	
	public int getState() {
		return state;
	}
	
	public void setState(int s) {
		// Any state other than 21 tears down an existing ragdoll and restores tail behaviour.
		if(ragdoll != null && s != 21) {
			for(final TailLink[] rr: ragdoll)
				for(final TailLink r: rr)
					r.destroy();
			ragdoll = null;
			tailBehaviour = 1;
		}
		if(s == 21) {
			// The ragdoll is built only once per entry into 21: five two-link chains on thighs,
			// shoulders and neck.
			if(ragdoll == null) {
				ragdoll = new TailLink[5][2];
				final String[] names = new String[] {"Thigh.L", "Thigh.R", "Shoulder.L", "Shoulder.R", "Neck"};
				for(int i = 0; i < ragdoll.length; i++) {
					final Bone b = armature.getBone(names[i]);
					final byte r;
					final float up;
					// Thighs use 6 and shoulders 5. The neck uses 18 and starts two radii higher
					// along z.
					if(i < 2) {
						r = 6;
						up = 0;
					} else if(i == 4) {
						r = 18;
						up = 2;
					} else {
						r = 5;
						up = 0;
					}
						
					final TailLink.ZAligned t = new TailLink.ZAligned(pos.clone().add(new V3D(b.currentPosition, 0), scale)
						.add(z, radius*up), 0, ragdoll[i], getDepth()-1, r, r, 1.1, armature, names[i] + "#", this, i < 4, true
					);
					// ragdoll limbs get half gravity
					ragdoll[i][1].gravity = gravity.clone().multiply(0.5);
					if(i < 4)
						ragdoll[i][1].maxDist *= 2;
					if(this instanceof Player)
						t.isPermanent = true;
					if(i >= 2 && i < 4)
						t.mode = 2;
					t.prev = this;
				}
				// Links inherit the pony's velocity and are registered for collisions.
				for(final TailLink[] rr: ragdoll)
				for(final TailLink r: rr) {
					r.speed.set(speed);
					r.frict = 1;
					world.addCollisionListener(r);
				}
				deadTimer = 0;
				tailBehaviour = 0;
			}
		} else {
			deadTimer = 0;
		}
		// Everything below runs only on a real change; setState with the current state touches
		// only the ragdoll and deadTimer.
		if(state != s) {
			// Leaving a turn takes the new forward direction from the back bone's negated Y
			// column, so the body keeps the heading the animation ended in.
			if(isTurning(true) || state == 25) { // returning from a turn
				frame = 0;
				vX.set(-back.units[0][1], -back.units[1][1], -back.units[2][1]).normalize();
				vY.setCross(vZ, vX).normalize();
				vX.setCross(vY, vZ);
				autoTurnDetectVX.set(vX);
				unsmoothVisual();
				interp = 1.0f;
				resetDirQueue();
			}
			if(state == 16)
				idle = false;
			if(state == 4) {
				if(s == 0)
					interp = 0.0f;
				else if(frame > 100)
					interp = 0.5f;
			}
			// Checked before the state changes, so this records the attack being left. The check
			// after the change starts the new one.
			if(isAttacking()) {
				lastAttack = state;
				lastAttackEndTimer = 0;
			}
			if(state == 11) {
				// reset direction
				vZ.set(z);
				vY.setCross(vZ, vX).normalize();
				vX.setCross(vY, vZ);
				autoTurnDetectVX.set(vX);
				unsmoothVisual();
			}
			state = s;
			if(isAttacking()) {
				final AttackState current = AttackState.get(state);
				frame = current.startFrame;
				idle = mirror = false;
			}
			// reset the post matrix modes of hip and back
			if(state != 4 && state != 5 && state != 10) {
				hip.postMatrixMode = 0;
				crossBack.postMatrixMode = 0;
			}
			if(s == 21) {
				frame = 0;
				idle = mirror = false;
			}
			if(s == 0) {
				idle = true;
				mirror = false;
			}
			if(s == 16) {
				interp = 0.9f;
				idle = false;
				frame = START_FRAME_ATTACK + 256;
			} else if(s == 12) {
				idle = true;
				mirror = false;
				frame = 681;
				interp = 1.0f/2;
				gnd = 0;
				sonancyPriority = Byte.MIN_VALUE;
				// Splash strength comes from the falling speed. For example, speed z of -4 gives
				// 0.5; the result is clamped to 0.2..1.
				final float f = (float)Calc.limit(-speed.p[2]/8, 0.2, 1.0);
				splash(f);
				if(waterZ <= -Double.MAX_VALUE) {
					new Throwable("Invalid waterZ for splashing: " + waterZ).printStackTrace();
				} else {
					speed.p[2] = (speed.p[2] + 2 * (waterZ - pos.z())) / 3;
				}
			} else if(s == 6) {
				idle = false;
			} else if(s == 8) {
				interp = 0.0f;
				idle = true;
			} else if(s == 10) {
				resetDirQueue();
				interp = 0.0f;
				flapping = true;
				wingFrame = 26;
				wingInterp = 1.0f;
			} else if(s == 11) {
				// Rolling always starts with a dash timer of at least 28.
				if(dashTimer < 28)
					dashTimer = 28; // some initial boost
				idle = false;
				interp = 1/2f;
				rollTime = 30;
				dodgeRoll = false;
				master.postMatrix = createPostMatrix();
				if(gnd > 0) {
					playSkidSound(false);
					skidVol = 0;
				}
			} else if(s == 3) {
				frame = 191;
			} else if(s == 2) {
				frame = 171;
			} else if(s == 1) {
				frame = 139;
			} else if(s == 13) {
				frame = START_FRAME_ATTACK + 187;
			} else if(s == 14) {
				frame = START_FRAME_ATTACK + 205;
			} else if(s == 17) {
				frame = START_FRAME_ATTACK + 216;
			} else if(s == 18) {
				frame = START_FRAME_ATTACK + 222;
			} else if(s == 19) {
				frame = START_FRAME_ATTACK + 231;
			} else if(s == 20) {
				frame = START_FRAME_ATTACK + 242;
			}
			if(s != 10) {
				footL.postMatrixMode = 0;
				footR.postMatrixMode = 0;
				handL.postMatrixMode = 0;
				handR.postMatrixMode = 0;
				if(wingArmature != null) {
					wingL.postMatrixMode = 0;
					wingR.postMatrixMode = 0;
				}
			}
			if(isTurning(false)) {
				interp = 1.0f;
				idle = false;
			} else if(isTurning(true)) {
				interp = 1.0f;
			}
		}
	}
	
	protected float[][] createPostMatrix() {
		return new float[][] {
				{(float)sVY.x(), (float)-sVX.x(), (float)sVZ.x()},
				{(float)sVY.y(), (float)-sVX.y(), (float)sVZ.y()},
				{(float)sVY.z(), (float)-sVX.z(), (float)sVZ.z()}
		};
	}
	
	protected void stepCondenseLines() {
		if(wingExtend > 0.01 && wingArmature != null) {
			final Bone endL = wingArmature.getBone("Wing0E.L");
			final LineTrail iL = new LineTrail(pos.clone().add(
					scale * (endL.currentPosition[0] + endL.units[0][0] * 0.78),
					scale * (endL.currentPosition[1] + endL.units[1][0] * 0.78),
					scale * (endL.currentPosition[2] + endL.units[2][0] * 0.78)
				));
			final Bone endR = wingArmature.getBone("Wing0E.R");
			final LineTrail iR = new LineTrail(pos.clone().add(
					scale * (endR.currentPosition[0] - endR.units[0][0] * 0.78),
					scale * (endR.currentPosition[1] - endR.units[1][0] * 0.78),
					scale * (endR.currentPosition[2] - endR.units[2][0] * 0.78)
				));
			c5.set(speed).sub(world.wind(pos));
			c1.set(endL.units[0][2], endL.units[1][2], endL.units[2][2]);
			// |0.1 + wing normal · airspeed| divided by 160 when flapping or 128 otherwise, capped
			// at 1, halved and scaled by wingExtend. For example, a dot of 64 without flapping
			// gives about 0.25 × wingExtend.
			iL.startMax = (float)(Math.min(Math.abs(0.1 + c1.dot(c5)) / (flapping? 160 : 128), 1) * 0.5) * wingExtend;
			iL.speed.set(world.wind(pos));
			// Start one step of wind upwind of the wing tip.
			iL.pos.sub(iL.speed);
			c1.set(endR.units[0][2], endR.units[1][2], endR.units[2][2]);
			iR.startMax = (float)(Math.min(Math.abs(0.1 + c1.dot(c5)) / (flapping? 160 : 128), 1) * 0.5) * wingExtend;
			iR.speed.set(world.wind(pos));
			iR.pos.sub(iR.speed);
			
			// Running average with weight 1/5 on the new sum. With wings folded it decays by 4/5
			// per step.
			avgTrail = (4*avgTrail + (iL.startMax+iR.startMax)) / 5;
			
			iL.sZ.set(vZ);
			iR.sZ.set(vZ);
			
			// The first segment has no predecessor, so it ends one airspeed step back with zero
			// width.
			if(lastLineTrailL == null) {
				iL.endPos.set(iL.pos).sub(c5);
				iL.endMax = 0;
				iL.endSpeed.set(world.wind(pos));
				iL.eZ.set(vZ);
			} else {
				iL.endPos.set(lastLineTrailL.pos);
				iL.endMax = lastLineTrailL.startMax;
				iL.endSpeed.set(lastLineTrailL.speed);
				iL.eZ.set(lastLineTrailL.sZ);
			}
			if(lastLineTrailR == null) {
				iR.endPos.set(iR.pos).sub(c5);
				iR.endMax = 0;
				iR.endSpeed.set(world.wind(pos));
				iR.eZ.set(vZ);
			} else {
				iR.endPos.set(lastLineTrailR.pos);
				iR.endMax = lastLineTrailR.startMax;
				iR.endSpeed.set(lastLineTrailR.speed);
				iR.eZ.set(lastLineTrailR.sZ);
			}
			iL.makeY(true);
			iL.lastEndPos.set(iL.endPos);
			iR.makeY(true);
			iR.lastEndPos.set(iR.endPos);

			lastLineTrailL = iL;
			lastLineTrailR = iR;
		} else {
			lastLineTrailL = lastLineTrailR = null;
			avgTrail = 4*avgTrail / 5;
		}
	}
	
	public void rotateHead(final float xRadians, final float yRadians, final float zRadians, final boolean autoMirror) {
		// NaN or invalid angles would corrupt both bone matrices, so they are logged and ignored.
		if(Calc.isBad(xRadians) || Calc.isBad(yRadians) || Calc.isBad(zRadians)) {
			new Throwable("Warning: Bad head rotation: " + xRadians + ", " + yRadians + ", " + zRadians).printStackTrace();
			return;
		}
		if(state == 21)
			return;
		neck.postMatrixMode = 1;
		// The neck gets half of each angle, and the head copies the same matrix.
		neck.postMatrix = Calc
				.makeYXZMatrix(xRadians * 0.5f, yRadians * 0.5f, zRadians * 0.5f, autoMirror);
		head.postMatrixMode = 1;
		head.copyPostMatrix(neck.postMatrix);
	}
	
	protected void eulerApproach(final V3D targetRotationVector,
								 final V3D rotationSpeedVector,
								 final V3D smoothRotationVector,
								 final double rotationSpeedIncrement) {
		for(int i = 0; i < 3; i++) {
			final double diff = targetRotationVector.p[i] - smoothRotationVector.p[i];
			// This is about one degree in radians. Inside this band the value snaps to the target
			// and the rotation speed winds back down.
			if(diff > 0.01745329238474369) {
				// When the error changes sign, the speed restarts from one increment in the new
				// direction rather than braking through zero.
				if(rotationSpeedVector.p[i] < 0) {
					rotationSpeedVector.p[i] = rotationSpeedIncrement;
				} else if(rotationSpeedVector.p[i] < 1) {
					rotationSpeedVector.p[i] += rotationSpeedIncrement;
				} else {
					rotationSpeedVector.p[i] = 1;
				}
				// This is a weighted average with weight s on the target. With s = 1 it moves half
				// the remaining gap; with s = 0.1 it moves about 9% of it. Once s reaches 1 it is
				// held at 1, so a step never goes much past half the gap.
				smoothRotationVector.p[i] = (smoothRotationVector.p[i] 
						+ targetRotationVector.p[i] * rotationSpeedVector.p[i])
						/ (1 + rotationSpeedVector.p[i]);
			} else if(diff < -0.01745329238474369) {
				if(rotationSpeedVector.p[i] > 0) {
					rotationSpeedVector.p[i] = -rotationSpeedIncrement;
				} else if(rotationSpeedVector.p[i] > -1) {
					rotationSpeedVector.p[i] -= rotationSpeedIncrement;
				} else {
					rotationSpeedVector.p[i] = -1;
				}
				smoothRotationVector.p[i] = (smoothRotationVector.p[i] 
						+ targetRotationVector.p[i] * -rotationSpeedVector.p[i])
						/ (1 + -rotationSpeedVector.p[i]);
			} else if(rotationSpeedVector.p[i] != 0) {
				smoothRotationVector.p[i] = targetRotationVector.p[i];
				rotationSpeedVector.p[i] = Calc.signedAdd(rotationSpeedVector.p[i], -rotationSpeedIncrement);
			}
		}
	}
}
