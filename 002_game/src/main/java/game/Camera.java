/*
 * Drives the player camera entity through each frame. Each step orients the forward axis x, side
 * axis y and up axis z according to one of three paths: the standard mode follows the target with
 * user input, auto-pan and a flying view; the free mode is a keyboard and mouse editor view around
 * a pivot; the third path only looks at the target. processColliders sweeps four probe spheres
 * from around the target outwards along projDir and stores the nearest blocking distance in
 * hitAbsDist. updateToTargetPosition then places the camera that far along projDir, keeps it above
 * water and reports the pose to audio. beginStep saves the previous axes and angle, and render
 * interpolates between them and the current pose with Scene.interp to build the projection and
 * view matrices.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;
import graphics.LightUser;
import graphics.MatrixStack;

import io.IOH;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.LinkedHashMap;

import main.Main;
import main.Scene;

import mechanics.AABB;
import mechanics.AbstractWater;
import mechanics.IncrementalCollisionListener;
import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.RegisteredTerrain;

import util.Calc;
import util.Triplet;
import util.V3D;

public class Camera extends SphereEntity implements LightUser {
	/**
	 * When true, roll keys Q and E are ignored and free mode rebuilds z level with world up each
	 * step. Free mode sets it to true while the mouse is relative and to false otherwise.
	 */
	public static boolean freeCameraAutoRoll = true;
	/**
	 * Set by the constructor to the most recently built camera.
	 */
	public static Camera me;

	/**
	 * Near and far planes for the perspective matrix; zFar / 32 (16000) also caps the pivot
	 * distances in CursorOffsets.
	 */
	public static float zNear = 4, zFar = 512000f;

	/**
	 * Converts the field of view setting from degrees to radians: 60 degrees gives about 1.047.
	 */
	public float defaultCameraAngle() {
		return Main.gfxSettings.fieldOfView * 0.017453292f;
	}

	private float cameraAngle = defaultCameraAngle();
	public float cameraAngleOffset = 0;
	private float lastCameraAngle = cameraAngle;

	/**
	 * tan of half the view angle; setCameraAngle keeps it in step with cameraAngle, and
	 * processColliders uses it to size the probe rectangle.
	 */
	private float angleTangent = (float) Math.tan(cameraAngle / 2);

	/**
	 * Pitch range of the flying view: -30 degrees when slow, easing toward -5 degrees as speed and
	 * forward input grow.
	 */
	public static double DEFAULT_LOW_FLYING_ANGLE = Calc.toRad(-30);
	public static double DEFAULT_HIGH_FLYING_ANGLE = Calc.toRad(-5);
	private double lowFlyingAngle = DEFAULT_LOW_FLYING_ANGLE, highFlyingAngle = DEFAULT_HIGH_FLYING_ANGLE;

	// Orientation of the previous step, for interpolation:
	V3D lastX = new V3D(), lastZ = new V3D();

	/**
	 * Interpolated eye position, rewritten by each render.
	 */
	public V3D fromPos = new V3D();
	/**
	 * Marks a jump in pose. updateToTargetPosition then copies the current pose into the last*
	 * fields, so the next frame does not interpolate across the jump, and it reports zero velocity
	 * to audio.
	 */
	private boolean uSmooth = false;

	// Determine the absolute distance of the camera path from the target:
	private double outCollidersRadius;
	/**
	 * One probe per corner of the rectangle around the target; they are rebuilt and released on
	 * every processColliders call.
	 */
	private CameraCollider[] outColliders = new CameraCollider[4];
	private ColliderResult result;

	/**
	 * attackTarget overrides the auto-pan direction; targetTimer is the grace period left after
	 * setAttackTarget(null).
	 */
	private SphereEntity target, attackTarget;
	private double targetTimer;

	/**
	 * getMaxDist blends MIN and MAX by zoom: zoom 1/3 gives 24 * 2/3 + 256 / 3 = 101.33.
	 */
	public static final double MAX_DIST_MIN = 24.0, MAX_DIST_MAX = 256.0, MAX_DIST_MEAN = 128.0;
	public static double ZOOM_MEAN = 1.0 / 3.0;
	public double zoom = defaultZoom();
	public static double Z_OVER_MEAN = 1.0 / 4.0;
	
	/**
	 * One maximum-zoom limit per owner; the effective limit is the smallest value, never above
	 * 1.0.
	 */
	private LinkedHashMap<Object, Double> zoomConstraints = new LinkedHashMap<Object, Double>();
	private double zoomConstraint = 1.0, smoothZoomConstraint = 1.0;
	public double zOverAdjustment = 0.0;
	/**
	 * Multiplier on zOverFactor, eased toward 1.1 while tracking a flying player and toward 1.0
	 * otherwise.
	 */
	private double internalZOverAdjustment = 1.0;
	public boolean forceTrackPlayerFlying = false;

	/**
	 * zMult sets how strongly targetZ is pulled against gravity. ySp and zSp are yaw and pitch
	 * speeds in 1/60 radian units, halved at the end of each standard step.
	 */
	private double zMult = 7, ySp = 0, zSp = 0;
	/**
	 * The target's up vector, tilted a quarter toward target.z on each step.
	 */
	private V3D smoothTargetZ = new V3D();

	/**
	 * Distance from the free camera to its pivot along x, floored at 1.
	 */
	private double pivotXDist;

	private int targetMode;
	public static final int MOVEMENT_STANDARD = 0, MOVEMENT_EXTERNAL = 1, MOVEMENT_FREE = -1;
	public static final int TARGET_STANDARD = 0, TARGET_LOOK_AT_KEEP_Z_VECTOR = 1, TARGET_NONE = 2, TARGET_FREE = -1;
	private int movementMode = MOVEMENT_STANDARD;

	/**
	 * hitAbsDist is the latest probe result; smoothedHitAbsDist is the distance actually used to
	 * place the camera.
	 */
	private double hitAbsDist, smoothedHitAbsDist = getMaxDist();

	/**
	 * Frames of shake left; drives controller rumble and a vertical jitter of the eye.
	 */
	private int screenShake = 0;
	/**
	 * Swings the camera behind the player until it is aligned or user input takes over.
	 */
	private boolean arseCam = false;
	/**
	 * Accumulated manual camera input, held in [0,1]; at 0.25 or above it fully suppresses
	 * auto-pan.
	 */
	private float userOverride = 0;

	/**
	 * Light index from GFX, or -1 once the light has been unassigned.
	 */
	public int cameraLight = -1;
	public final MatrixStack cameraMatrix = new MatrixStack(1, "Camera"), projectionMatrix = new MatrixStack(1, "Projection");

	public Camera(V3D pos) {
		super(pos, 2147483637);
		isPermanent = true;
		attackTarget = null;
		targetTimer = 0;
		me = this;
		// Zero gravity keeps the entity physics from pulling the camera.
		gravity = V3D.ZERO;
		radius = 2;

		// Normal 3D drawing:
		GFX.gl.glEnable(GL2.GL_CULL_FACE);
		GFX.setCullFace(GL2.GL_FRONT);
		// Fragments with alpha below 1 fail the alpha test whenever alpha testing is on.
		GFX.gl.glAlphaFunc(GL2.GL_GEQUAL, 1f);
		GFX.gl.glEnable(GL2.GL_DEPTH_TEST);
		GFX.gl.glDepthFunc(GL2.GL_LEQUAL);
		GFX.gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL2.GL_NICEST);
		GFX.gl.glClearDepth(1.0);
		GFX.defaultShading();

		// Camera light:
		cameraLight = GFX.requestLight(this, 1f, 1f);
		GFX.setLightColor(cameraLight, this, new float[] { 0.2f, 0.2f, 0.2f });
		GFX.setLightAttenuation(cameraLight, this, 1f, 0.25f / 64f, 0f);

		IOH.enableRelativeMouse();
	}

	@Override
	public void step() {
		// Counts down one per step and stops at zero.
		if (screenShake > 0) {
			screenShake -= 1;
		} else {
			screenShake = 0;
		}

		// Moves a quarter of the gap plus a further 1/30, without overshooting. From 1.0 toward
		// 0.5 it goes to 0.875 and then to 0.842; the fixed 1/30 step makes it reach the limit
		// exactly, so the inequality test ends.
		if (this.smoothZoomConstraint != this.zoomConstraint) {
			this.smoothZoomConstraint = (this.smoothZoomConstraint * 3.0 + this.zoomConstraint) / 4.0;
			if (this.smoothZoomConstraint < this.zoomConstraint)
				this.smoothZoomConstraint = Math.min(this.zoomConstraint, this.smoothZoomConstraint + 1.0 / 30.0);
			else if (this.smoothZoomConstraint > this.zoomConstraint)
				this.smoothZoomConstraint = Math.max(this.zoomConstraint, this.smoothZoomConstraint - 1.0 / 30.0);
		}

		double zAdder;
		// zMult eases by 1/31 per step toward 3 for a flying player (state 10), 7 for the player
		// otherwise and 1 for other targets. zAdder is how far z leans toward targetZ later on.
		if (targetMode == TARGET_STANDARD) {
			if (target == Player.me) {
				if (Player.me.state == 10) {
					zMult = (zMult * 30 + 3) / (30 + 1);
					zAdder = 0.44;
				} else {
					zMult = (zMult * 30 + 7) / (30 + 1);
					zAdder = 0.15;
				}
			} else {
				zMult = (zMult * 30 + 1) / (30 + 1);
				zAdder = 0.15;
			}
		} else {
			zMult = 1;
			zAdder = 0;
		}

		if (movementMode == MOVEMENT_STANDARD) {
			// pc gates manual input; fpc also allows the flying view when forceTrackPlayerFlying
			// is set.
			boolean pc = target == Player.me && (Player.me.controls || Player.me.riding != null),
					fpc = target == Player.me && (Player.me.controls || forceTrackPlayerFlying || Player.me.riding != null);

			// Zoom:
			if (pc) {
				byte m = (byte) (IOH.controls.invertCameraZoom.value ? -1 : 1);
				// The slider axis maps [-1,1] onto [0,1] and zoom is compared with it in slider
				// space with a dead band dz. With dz 0.1 and zoom 0.5, current is 0.5. A slider
				// value of 0.56 differs by 0.06 > 0.05, so zoom becomes (0.56 - 0.05) / 0.9 =
				// 0.567.
				if (IOH.controls.sliderZoom.value) {
					double dz = IOH.controls.deadZone.value;
					double slider = 0.5 + 0.50 * m * IOH.axisValue(IOH.controls.cameraZoom, false);
					double current = zoom * (1 - dz) + dz / 2;
					if (Math.abs(slider - current) > dz / 2)
						zoom = Calc.limit((slider - dz / 2) / (1 - dz), 0.0, 1.0);
				} else {
					// The zoom axis moves zoom by 1/6 per unit each step; the zoom buttons move it
					// by 1/15 per step.
					double incr = 1.0 / 6.0;
					zoom += IOH.axisValue(IOH.controls.cameraZoom) * incr * m;
					incr /= 2.5;
					if (IOH.isDown(IOH.controls.cameraZoomIn))
						zoom -= incr * m;
					if (IOH.isDown(IOH.controls.cameraZoomOut))
						zoom += incr * m;
					if (IOH.isPressing(IOH.controls.cameraZoomReset))
						zoom = defaultZoom();
					zoom = Calc.limit(zoom, 0.0, 1.0);
				}

				// Holding cameraBehind outside state 10 starts the behind view and clears the
				// manual override so auto-pan can act.
				if (Player.me.getState() != 10 && IOH.isDown(IOH.controls.cameraBehind)) {
					arseCam = true;
					userOverride = 0;
				}
			}

			if (fpc)
				this.internalZOverAdjustment = (this.internalZOverAdjustment * 3 + this.playerZOverAdjustment()) / 4;
			else
				this.internalZOverAdjustment = (this.internalZOverAdjustment * 3 + 1) / 4;

			// limSp is 0 at rest, 0.5 at speed 150 and tends to 1, widening the view by up to 90
			// degrees. At speed 150 the target angle is the default plus 45 degrees, eased in by
			// 1/16 per step.
			float limSp = (float) (1 - 1 / (1 + Math.pow(target.speed.len() / 150, 2)));
			float targetCameraAngle = this.cameraAngleOffset + this.defaultCameraAngle()
					+ 0.017453292f * limSp * 90f;
			setCameraAngle((cameraAngle * 15 + targetCameraAngle) / 16);

			V3D targetX = null, targetZ;
			float h = 0, v = 0;

			if (pc) {
				h = IOH.axisValue(IOH.controls.cameraX);
				v = IOH.axisValue(IOH.controls.cameraY);

				if (IOH.isDown(IOH.controls.cameraUp))
					v -= 1;
				if (IOH.isDown(IOH.controls.cameraDown))
					v += 1;
				if (IOH.isDown(IOH.controls.cameraRight))
					h += 1;
				if (IOH.isDown(IOH.controls.cameraLeft))
					h -= 1;
			}

			// Flying view: manual input steers directly, so the override, attack lock and lock
			// timer are cleared.
			if (fpc && flyingCam()) {
				// FPC mouse/controller flying controls:
				h *= (float) IOH.controls.invertFlightY.value.x;
				v *= (float) IOH.controls.invertFlightY.value.y;
				h *= (IOH.controls.flightSensitivity.value / 8.0);
				v *= (IOH.controls.flightSensitivity.value / 8.0);

				userOverride = 0;
				targetTimer = 0;
				attackTarget = null;

				// vF blends speed (full at 30) with forward input, clamped to [0,1]. At speed 15
				// with no forward input, vF is 0.5 and the pitch is -17.5 degrees.
				double vF = Calc.limit(Math.min(Player.me.speed.len() / 30, 1) + Player.me.forwardValue / 3f, 0.0, 1.0);
				double flyVAngle = lowFlyingAngle + (highFlyingAngle - lowFlyingAngle) * vF;

				double fC = Math.cos(flyVAngle), fS = Math.sin(flyVAngle);
				// The player's forward axis pitched by flyVAngle toward its vZ axis.
				targetX = Player.me.vX.clone().multiply(fC).add(Player.me.vZ, fS);

				ySp -= h;
				zSp -= v;
				targetZ = smoothTargetZ.clone();

				if (!target.gravity.isZero()) {
					double tdg = targetZ.dot(target.gravity);

					if (tdg < 0)
						targetZ.add(target.gravity, zMult * tdg / target.gravity.len()).normalize();
				}
			} else {
				h *= (float) IOH.controls.invertCameraY.value.x;
				v *= (float) IOH.controls.invertCameraY.value.y;
				h *= (IOH.controls.cameraSensitivity.value / 10.0);
				v *= (IOH.controls.cameraSensitivity.value / 10.0);

				// The lock ends after 30 steps, or sooner since each step also subtracts 16 times
				// the manual input.
				if (targetTimer > 0) {
					targetTimer -= 1 + 8 * 2 * (Math.abs(h) + Math.abs(v));
					if (targetTimer <= 0 || attackTarget.isDestroyed()) {
						targetTimer = 0;
						attackTarget = null;
					}
				}

				// Aim at the attack target, but replace its smoothTargetZ component with that of
				// the current x, so only the heading changes and the pitch is kept.
				if (attackTarget != null) {
					targetX = attackTarget.pos.clone().sub(targetPos()).normalize();
					targetX.add(smoothTargetZ, -smoothTargetZ.dot(targetX));
					targetX.add(smoothTargetZ, smoothTargetZ.dot(this.x));
					targetX.normalize();
				} else if (arseCam && pc && Player.me.state != 11) {
					// The reverse of column 1 of the player's back matrix, mixed with its
					// targetVector and pushed 1/4 down along smoothTargetZ.
					targetX = new V3D(
							-Player.me.back.units[0][1],
							-Player.me.back.units[1][1],
							-Player.me.back.units[2][1]);
					targetX.add(Player.me.targetVector, 0.67f);
					targetX.add(smoothTargetZ, -smoothTargetZ.dot(targetX) - 1.0 / 4.0);
					targetX.normalize();
				}

				userOverride += (Math.abs(h) + Math.abs(v)) * 2;

				// With smoothing, input adds to speeds that halve each step; without it, input
				// sets the speed for this step only.
				if (IOH.controls.freeLookSmoothing.value) {
					ySp -= h * 48f;
					zSp -= v * 32f;
				} else {
					ySp = -h * 105f;
					zSp = -v * 70f;
				}

				targetZ = this.smoothTargetZ.clone();

				// Strengthens the part of targetZ that opposes gravity by zMult. With gravity
				// (0,0,-1), targetZ (0,0.6,0.8) and zMult 7, tdg is -0.8, so (0,0,5.6) is added
				// and normalizing gives about (0,0.09,1.0).
				if (!target.gravity.isZero()) {
					double tdg = targetZ.dot(target.gravity);

					if (tdg < 0)
						targetZ.add(target.gravity, zMult * tdg / target.gravity.len()).normalize();
				}
			}

			// *** Auto-pan ***
			smoothTargetZ.add(target.z, 1f / 4f).normalize();
			// Decays by 0.025 per step, so a full override of 1 drops under 0.25 after 30 steps
			// and auto-pan returns.
			this.userOverride = Calc.limit(this.userOverride - 0.025f, 0.0f, 1.0f);

			if (targetX != null) {
				// 1 with no override, 0 at 0.25 or above: an override of 0.1 gives 0.6.
				float inverseOverride = Math.max(0f, (0.25f - this.userOverride) * 4.0f);
				// dz is the pitch error. dif is the heading error, capped at 60 degrees,
				// multiplied by 3 and squared, then damped when targetZ is tilted away from z
				// (zero when |dot| <= 0.25). A larger dif slows pitch correction: a 0.2 rad error
				// gives dif 0.36, so dz is divided by 0.356.
				double dz = targetX.dot(z);

				double dif = x.angle(targetX.clone().add(z, -dz));
				dif = Math.min(dif, 1.0471975803375244); // limit sway
				dif = Math.pow(dif * 3, 2);

				dif *= Math.max(Math.abs(targetZ.dot(z)) * 1.33 - 0.33, 0);

				dz /= 0.333 + dif / 16.0;

				// Turn toward whichever side of y the target direction lies on.
				if (targetX.dot(y) < 0)
					dif *= -1;

				ySp -= dif * inverseOverride;
				zSp += dz * inverseOverride;

				// The behind view ends once manual input blocks auto-pan or x is within about 8
				// degrees of the goal.
				if (inverseOverride <= 0.0 || x.dot(targetX) > 0.99)
					arseCam = false;
			}

			// Yaw about targetZ by ySp / 60 radians, rebuild y, then pitch about y by zSp / 60
			// radians and rebuild z.
			float[][] m = Calc.makeEulerMatrix(targetZ.toFloat(), -(float) ySp / 60f);
			x.set(Calc.rotationMatrixPostMultiply(m, x.toFloat())).normalize();
			z.set(Calc.rotationMatrixPostMultiply(m, z.toFloat())).normalize();

			y.setCross(z, x).normalize();

			m = Calc.makeEulerMatrix(y.toFloat(), -(float) zSp / 60f);
			x.set(Calc.rotationMatrixPostMultiply(m, x.toFloat())).normalize();

			z.setCross(x, y).normalize();

			// Clamps the pitch for all but the player-controlled flying view. If x is within about
			// 18 degrees of targetZ or the view is upside down, x is rebuilt so that its dot with
			// targetZ is exactly ±0.95.
			if ((Math.abs(x.dot(targetZ)) > 0.95 || z.dot(targetZ) < 0)
					&& !(target == Player.me && Player.me.controls && flyingCam())) {
				double side = Math.signum(x.dot(targetZ));
				V3D nx = z.clone();
				nx.add(targetZ, -nx.dot(targetZ)).normalize(); // z without its targetZ component
				x.set(targetZ).multiply(side * 0.95).add(nx, -side * Math.sqrt(1.0 - 0.95 * 0.95)).normalize();
			}

			// Leans up toward the target's up by zAdder before the basis is made orthonormal
			// again, which controls the roll.
			z.add(targetZ, zAdder);

			y.setCross(z, x).normalize();

			z.setCross(x, y).normalize();

			ySp /= 2.0;
			zSp /= 2.0;
		} else if (movementMode == MOVEMENT_FREE) {
			// Free movement requires TARGET_FREE as well; any other mix is refused.
			if (targetMode != TARGET_FREE)
				throw new RuntimeException("Camera cannot be partially in free movement mode!");
			speed.set(0, 0, 0);

			// Key bindings:
			boolean ctrl = IOH.checkKey(KeyEvent.VK_CONTROL), shift = IOH.checkKey(KeyEvent.VK_SHIFT),
					alt = IOH.checkKey(KeyEvent.VK_ALT), arrowsRotate = !ctrl && !shift && !alt;
			// Arrow keys with no modifier turn the view by 0.05 per step, about 2.9 degrees.
			double trn = 0.05;

			// Keyboard rotation:
			if (IOH.checkKey(KeyEvent.VK_LEFT) && arrowsRotate)
				x.add(y, -trn);
			if (IOH.checkKey(KeyEvent.VK_RIGHT) && arrowsRotate)
				x.add(y, trn);
			if (IOH.checkKey(KeyEvent.VK_UP) && arrowsRotate)
				x.add(z, -trn);
			if (IOH.checkKey(KeyEvent.VK_DOWN) && arrowsRotate)
				x.add(z, trn);
			if (IOH.checkKey(KeyEvent.VK_Q) && !freeCameraAutoRoll && !shift)
				y.add(z, trn);
			if (IOH.checkKey(KeyEvent.VK_E) && !freeCameraAutoRoll && !shift)
				y.add(z, -trn);

			// Make vectors orthonormal:
			x.normalize();
			// Rebuild z and y from cross products only when x has drifted into them, which keeps
			// the basis near orthonormal.
			if (x.dot(z) > 0.001)
				z.setCross(x, y);
			z.normalize();
			if (x.dot(y) > 0.001)
				y.setCross(z, x);

			// Keyboard controls:
			double spd = 32.0;

			if (IOH.checkKey(KeyEvent.VK_UP) && !arrowsRotate)
				pos.add(x, spd);
			if (IOH.checkKey(KeyEvent.VK_DOWN) && !arrowsRotate)
				pos.add(x, -spd);
			if (IOH.checkKey(KeyEvent.VK_LEFT) && !arrowsRotate)
				pos.add(y, -spd);
			if (IOH.checkKey(KeyEvent.VK_RIGHT) && !arrowsRotate)
				pos.add(y, spd);
			if (IOH.checkKey(KeyEvent.VK_PAGE_DOWN))
				pos.add(z, -spd);
			if (IOH.checkKey(KeyEvent.VK_PAGE_UP))
				pos.add(z, spd);

			// Mouse controls:
			boolean cursorPivot = WorldEditor.me != null && WorldEditor.me.getSettings().cursorPivot.get();
			// Snapshot of the pose before any mouse movement this step; its distances are computed
			// lazily and only once.
			CursorOffsets offsets = new CursorOffsets(pos, x, y, z, pivotXDist, cursorPivot);
			if (IOH.isRelativeMouse()) {
				offsets.resolve();
				Cursor3D.me.pos.set(offsets.pivotPos);
			}

			// Keyboard controls involving the cursor:
			if (shift && !ctrl && !alt && IOH.checkKeyPressed(KeyEvent.VK_C) && WorldEditor.me != null
					&& WorldEditor.me.getPivotObject() != null) {
				double pivotDist = WorldEditor.me.getSettings().cursorPivot.get() ? 512.0 : pivotXDist;
				setLocation(WorldEditor.me.getPivotObject().getPosition().clone().add(x, -pivotDist), null);
			}

			// *** Free camera mouse controls using relative mouse motion ***
			boolean pivotRotated;
			// Ctrl with the mouse dollies along x; Shift, unless the shiftRotation setting
			// reverses it, orbits the pivot; otherwise the mouse pans along y and z. All moves
			// scale with the distance to the pivot.
			if (IOH.isRelativeMouse()) {
				freeCameraAutoRoll = true;

				if (ctrl) {
					// Flywheel:
					offsets.resolve();
					double offset = ((-offsets.lowPowerDist * IOH.mouseV() / 10.0) * 2);

					if (!cursorPivot && !shift) {
						// Without the cursor pivot, dollying moves the pivot distance too, floored
						// at 1.
						pivotXDist -= offset;

						if (pivotXDist < 1.0) {
							offset += (1.0 - pivotXDist);
							pivotXDist = 1.0;
						}
					}
					if (shift && cursorPivot)
						Cursor3D.me.pos.add(x, offset);

					pos.add(x, offset);
					pivotRotated = false;
				} else if (shift ^ (WorldEditor.me == null || !WorldEditor.me.getSettings().shiftRotation.get())) {
					pivotRotated = true;

					double yVal = IOH.mouseH() / 10.0;
					if (freeCameraAutoRoll) {
						offsets.resolve();
						yVal *= Math.pow(offsets.cursorHDist / offsets.cursorXDist, 1.0 / 2.0);
					}
					double zVal = -IOH.mouseV() / 10.0;
					x.add(y, yVal);
					x.add(z, zVal);
				} else {
					offsets.resolve();
					pos.add(y, (-IOH.mouseH() / 10.0) * offsets.lowPowerDist);
					pos.add(z, (IOH.mouseV() / 10.0) * offsets.lowPowerDist);
					pivotRotated = false;
				}
			} else {
				freeCameraAutoRoll = false;
				pivotRotated = false;
			}

			// Make vectors orthonormal:
			if (freeCameraAutoRoll) {
				x.normalize();

				if (x.p[0] == 0.0 && x.p[1] == 0.0)
					z.set(V3D.Y);
				else
					z.set(0, 0, Math.signum(z.setCross(x, y).z()));

				y.setCross(z, x).normalize();
				z.setCross(x, y).normalize();
			} else {
				x.normalize();
				y.normalize();

				z.setCross(x, y).normalize();
				y.setCross(z, x);
			}

			// After orbiting, the camera is moved so the pivot from the snapshot keeps the same
			// offsets in the new axes, so the view turns around the pivot instead of around the
			// eye.
			if (pivotRotated) {
				offsets.resolve();
				pos.set(offsets.pivotPos).add(x, -offsets.cursorXDist).add(y, -offsets.cursorYDist)
						.add(z, -offsets.cursorZDist);
			}

			// Mouse wheel controls:
			double offset = IOH.getScrollWheelAmount();

			if (offset != 0.0) {
				offsets.resolve();
				offset *= -offsets.lowPowerDist;

				if (!cursorPivot && !ctrl) {
					pivotXDist -= offset;

					if (pivotXDist < 1.0) {
						offset += (1.0 - pivotXDist);
						pivotXDist = 1.0;
					}
				}

				pos.add(x, offset);
			}
		} else if (targetMode != TARGET_NONE) {
			// *** Target camera on look point ***
			x.set(targetPos()).sub(pos).normalize();
			y.setCross(z, x);
		}

		super.step();
	}

	@Override
	public void endStep() {
		IOH.rumble(screenShake / 60f);
	}

	private boolean flyingCam() {
		// Flying view is used in player state 10 unless cameraMode is held.
		if (Player.me.state == 10 && !IOH.isDown(IOH.controls.cameraMode))
			return true;
		return false;
	}

	private double playerZOverAdjustment() {
		if (Player.me.state == 10)
			return 1.1;
		return 1.0;
	}

	/**
	 * Pose of the free camera at one instant. resolve() fills the pivot distances on the first
	 * call only, so every use within a step works from the pose before this step's moves.
	 */
	private static class CursorOffsets {
		final V3D origPos, origX, origY, origZ;
		final double origPivotXDist;
		final boolean cursorPivot;
		double cursorXDist, cursorYDist, cursorZDist, cursorHDist, lowPowerDist;
		V3D pivotPos;
		boolean resolved = false;;

		CursorOffsets(V3D origPos, V3D origX, V3D origY, V3D origZ, double origPivotXDist, boolean cursorPivot) {
			this.origPos = origPos.clone();
			this.origX = origX.clone();
			this.origY = origY.clone();
			this.origZ = origZ.clone();
			this.origPivotXDist = origPivotXDist;
			this.cursorPivot = cursorPivot;
		}

		void resolve() {
			if (!resolved) {
				V3D pivotOff;

				if (cursorPivot)
					pivotOff = Cursor3D.me.getCursorPos(GFX.gl).clone().sub(origPos);
				else
					pivotOff = origX.clone().multiply(origPivotXDist);

				// Forward distance to the pivot, capped at zFar / 32 (16000); when capped, the
				// side offsets are zeroed so the pivot lies straight ahead.
				cursorXDist = Math.min(zFar / 32, Math.abs(pivotOff.dot(origX)));

				if (cursorXDist >= zFar / 32) {
					cursorYDist = 0.0;
					cursorZDist = 0.0;
				} else {
					cursorYDist = pivotOff.dot(origY);
					cursorZDist = pivotOff.dot(origZ);
				}

				// Drops the world-z part of the offset, so cursorHDist is the forward reach of its
				// horizontal part.
				pivotOff.z(0.0);
				cursorHDist = Math.min(zFar / 32, Math.abs(pivotOff.dot(origX)));
				// Movement scale that grows slower than distance: 2 * d^(2/3), so 8 gives 8 and
				// 512 gives 128.
				lowPowerDist = Math.pow(cursorXDist, 2.0 / 3.0) * 2;
				pivotPos = origPos.clone().add(origX, cursorXDist).add(origY, cursorYDist).add(origZ, cursorZDist);
				resolved = true;
			}
		}
	}

	/**
	 * Returns true when the owner had no limit before; giving an existing owner a new value
	 * replaces it and returns false.
	 */
	public boolean addZoomConstraint(Object owner, double constraint) {
		boolean r = this.zoomConstraints.put(owner, constraint) == null;
		this.updateZoomConstraint();
		return r;
	}

	public boolean removeZoomConstraint(Object owner) {
		if (this.zoomConstraints.remove(owner) != null) {
			this.updateZoomConstraint();
			return true;
		}
		return false;
	}

	/**
	 * With no limits the result is 1.0. After a jump (uSmooth) the smoothed value is snapped
	 * rather than eased.
	 */
	private void updateZoomConstraint() {
		this.zoomConstraint = 1.0;

		for (double val : this.zoomConstraints.values())
			this.zoomConstraint = Math.min(this.zoomConstraint, val);

		if (this.uSmooth) {
			this.smoothZoomConstraint = this.zoomConstraint;
			this.internalZOverAdjustment = 1.0;
		}
	}

	private double defaultZoom() {
		return IOH.controls.defaultZoom.value;
	}

	public double getMaxDist() {
		return this.getMaxDistMin() * (1 - zoom) + this.getMaxDistMax() * zoom;
	}

	public double getMaxDistMin() {
		return MAX_DIST_MIN;
	}

	/**
	 * For the player in standard mode, the upper distance shrinks with the limit: a limit of 0.5
	 * gives 24 * 0.5 + 256 * 0.5 = 140.
	 */
	public double getMaxDistMax() {
		if (target == Player.me && targetMode == TARGET_STANDARD)
			return MAX_DIST_MIN * (1 - this.smoothZoomConstraint) + MAX_DIST_MAX * this.smoothZoomConstraint;
		return MAX_DIST_MAX;
	}

	public void processColliders() {
		// Only the standard mode uses the probe distance.
		if (movementMode != MOVEMENT_STANDARD)
			return;

		if (target == Player.me) {
			if (Player.me.isDead())
				outCollidersRadius = 3;
			else if (Player.me.getState() == 11)
				outCollidersRadius = 6;
			else
				outCollidersRadius = 12;
		} else
			outCollidersRadius = 12;

		result = new ColliderResult(this.getMaxDist());

		V3D absDir = this.projDir(), // direction from the target towards the camera
				cen = this.targetPos();

		// Half height and half width of the near plane, used to place the four probes on a
		// rectangle of that size around the target point.
		double frustumHR = zNear * angleTangent, frustumWR = frustumHR * Scene.width / Scene.height;

		V3D lt = cen.clone().add(y, -frustumWR).add(z, frustumHR), // left top
				lb = cen.clone().add(y, -frustumWR).add(z, -frustumHR), // left bottom
				rt = cen.clone().add(y, frustumWR).add(z, frustumHR), // right top
				rb = cen.clone().add(y, frustumWR).add(z, -frustumHR); // right bottom

		// Each probe starts colliderOffset out from its corner and is given a sweep of
		// colliderSpeed along absDir, so its reach is the full getMaxDist.
		double colliderOffset = this.outCollidersRadius, colliderSpeed = this.getMaxDist() - colliderOffset;

		outColliders[0] = new CameraCollider(lt.clone().add(absDir, colliderOffset), outCollidersRadius, lt, absDir, colliderSpeed, 0,
				result);
		outColliders[1] = new CameraCollider(lb.clone().add(absDir, colliderOffset), outCollidersRadius, lb, absDir, colliderSpeed, 1,
				result);
		outColliders[2] = new CameraCollider(rt.clone().add(absDir, colliderOffset), outCollidersRadius, rt, absDir, colliderSpeed, 2,
				result);
		outColliders[3] = new CameraCollider(rb.clone().add(absDir, colliderOffset), outCollidersRadius, rb, absDir, colliderSpeed, 3,
				result);

		// The world reports contacts through collide(), which writes into result.
		World.me.testCollisions(outColliders);

		for (int i = 0; i < outColliders.length; i++) {
			CameraCollider collider = outColliders[i];
			collider.purgeThroughGeom(colliderOffset + colliderSpeed);
			collider.destroy();
			outColliders[i] = null;
		}

		// With no hits this stays getMaxDist, as set in the ColliderResult constructor.
		hitAbsDist = result.getResult();
	}

	private V3D targetPos() {
		// Point 24 - radius above the target along its smoothed up: 16 for a radius 8 target.
		return target.pos.clone().add(smoothTargetZ, 24.0 - target.radius);
	}

	/**
	 * ordinaryDist is the nearest solid hit. For geometry that obstructs only while a probe is
	 * inside it, entryDists stores per object a bit mask of the probes inside (bit 1 << ind), the
	 * last contact point and the smallest distance.
	 */
	public class ColliderResult {
		HashMap<Entity, Triplet<Byte, V3D, Double>> entryDists;
		double ordinaryDist;
		final double crMaxDist;

		public ColliderResult(double maxDist) {
			this.crMaxDist = maxDist;
			this.ordinaryDist = maxDist;
			this.entryDists = new HashMap<Entity, Triplet<Byte, V3D, Double>>();
		}

		public double getResult() {
			double min = this.ordinaryDist;

			// A pass-through entry counts only while at least one probe is still marked inside it.
			for (Triplet<Byte, V3D, Double> val : this.entryDists.values())
				if (val.a != 0 && val.c < min)
					min = val.c;

			return min;
		}
	}

	public static class CameraCollider extends SphereEntity implements IncrementalCollisionListener {
		public final V3D cen, absDir;
		public final int ind;
		public final ColliderResult ccResult;

		// Determine the absolute distance from the centralPosition given by absDir to nearest intersect of the plane defined by normal and point.

		public CameraCollider(V3D pos, double r, V3D cen, V3D absDir, double s, int ind, ColliderResult result) {
			super(pos);
			// Uses the world's section mask.
			setSectionMask(World.me.getSectionMask());
			this.ind = ind;
			radius = r;
			visible = false;
			gravity = V3D.ZERO;
			speed.set(absDir).multiply(s);
			this.pos.add(speed);
			this.cen = cen;
			this.absDir = absDir;
			this.ccResult = result;
		}

		@Override
		public void collide(Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal, V3D referenceNormal,
				double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex) {
			// Geometry that does not declare an obstruction mode blocks at near contacts only.
			Obstruction obstructionMode;
			if (geometry instanceof RegisteredTerrain.UnobstructiveTerrain)
				obstructionMode = ((RegisteredTerrain.UnobstructiveTerrain) geometry).getObstruction();
			else
				obstructionMode = Obstruction.NEAR_ONLY;

			if (isDestroyed())
				return;
			if (obstructionMode == Obstruction.IGNORE)
				return;
			else if (topologyLevel > 0 && obstructionMode != Obstruction.NEAR_OR_FAR)
				return;

			// myDist is the distance along absDir from the corner to the wall, the larger of the
			// contact point shifted back onto the wall along the ray and the wall point itself.
			V3D pointOnWall = referencePoint.clone().add(normal, referenceRadius);
			double wallDist = pointOnWall.distance(atPos), projScale = -wallDist / normal.dot(this.absDir);
			V3D projPos = atPos.clone().add(this.absDir, projScale);
			double projDist = projPos.clone().sub(this.cen).dot(this.absDir), wallProjDist = pointOnWall.clone().sub(this.cen)
					.dot(this.absDir), myDist = Math.max(projDist, wallProjDist);
			// For grazing walls (|absDir·normal| < 0.25) the result blends toward the wall point's
			// projection: at 0.1, perpendicularity 0.9 maps to weight 0.6.
			double perpendicularity = (1 - Math.abs(this.absDir.dot(normal)));

			if (perpendicularity > 0.75) {
				perpendicularity = (perpendicularity - 0.75) / 0.25;
				myDist = myDist * (1 - perpendicularity) + wallProjDist * perpendicularity;
			}

			// Keeps the camera one probe radius off the surface.
			myDist -= this.radius;

			if (obstructionMode == Obstruction.NEAR_OR_FAR) {
				// Flip the normal to agree with referenceNormal, so isInside measures which side
				// of the surface the probe is on.
				if (referenceNormal != null && referenceNormal.dot(normal) < 0.0)
					normal = normal.clone().reverse();

				boolean isInside = atPos.clone().sub(pointOnWall).dot(normal) <= 0.0001; // surface dot surface-to-point

				byte myMask = (byte) (1 << this.ind);
				Triplet<Byte, V3D, Double> entry = this.ccResult.entryDists.get(geometry);

				// On first contact the probe's bit is set if it is inside. Later, a contact at a
				// new point while inside sets the bit, and a contact outside that is shorter than
				// the max distance minus two radii clears it; the smallest distance is always
				// kept.
				if (entry == null) {
					byte entryMask = isInside ? myMask : 0;
					entry = new Triplet<Byte, V3D, Double>(entryMask, atPos.clone(), myDist);
					this.ccResult.entryDists.put(geometry, entry);
				} else {
					if (isInside) {
						if (!entry.b.equals(atPos))
							entry.a = (byte) (entry.a | myMask);
					} else {
						if (myDist < this.ccResult.crMaxDist - this.radius * 2.0)
							entry.a = (byte) (entry.a & ~myMask);
					}

					entry.b = atPos.clone();
					entry.c = Math.min(myDist, entry.c);
				}
			} else {
				// *** Apply changes
				this.speed.set(0, 0, 0);
				purgeThroughGeom(myDist);

				if (myDist < ccResult.ordinaryDist)
					ccResult.ordinaryDist = myDist;

				this.pos.set(pointOnWall).add(normal, this.radius);
			}
		}

		public void purgeThroughGeom(double atDist) {

		}

		@Override
		public boolean canCollideWith(SphereEntity other) {
			// Answers false for every other sphere entity.
			return false;
		}

		@Override
		public V3D getProperSpeed() {
			return speed;
		}
	}

	@Override
	public void beginStep() {
		// Clears the wind manager's cache, then records the pose of the previous step for
		// interpolation.
		World.me.windManager.clearCache();
		super.beginStep();
		lastX.set(x);
		lastZ.set(z);
		lastCameraAngle = cameraAngle;
	}

	void updateToTargetPosition() {
		if (movementMode == MOVEMENT_STANDARD) {
			// Uses the latest probe distance directly, and lifts the camera to the water's safe
			// height when it would sit below it.
			this.smoothedHitAbsDist = this.hitAbsDist;

			V3D absDir = this.projDir();
			pos.set(this.targetPos()).add(absDir, this.smoothedHitAbsDist);
			
			V3D wp = pos;
			AbstractWater w = World.me.getWater(wp.p[0], wp.p[1], wp.p[2], this.target.getSectionMask());
			if (w != null && w.isInBounds(pos.x(), pos.y())) {
			    double waterLimitZ = w.getSafeZ(pos);
			    if (pos.z() < waterLimitZ)
			        pos.z(waterLimitZ);
			}
		}

		// Velocity is target's velocity if there is a target, else is current velocity:
		Audio.setCameraOrientation(pos, x, z, uSmooth ? V3D.ZERO
				: (targetMode == TARGET_STANDARD || targetMode == TARGET_LOOK_AT_KEEP_Z_VECTOR) && target != null ? target.speed
						: pos.clone().sub(lastPos));

		if (uSmooth) {
			// Do not need interpolating more than one frame, since target should be un-smoothed:
			lastPos.set(pos);
			lastX.set(x);
			lastZ.set(z);
			lastCameraAngle = cameraAngle;
			uSmooth = false;
		}
	}

	private V3D projDir() {
		// Behind the view direction and raised along smoothTargetZ by zOverFactor.
		return x.clone().reverse().add(smoothTargetZ, zOverFactor()).normalize();
	}

	private double zOverFactor() {
		// With zoom 1/3 and no adjustments: 0.25 + 0.67 * (2/3)^4 = 0.382; at zoom 0 it rises to
		// 0.92, so close views look down more steeply.
		return (Z_OVER_MEAN + zOverAdjustment + 0.67 * Math.pow(1.0 - zoom, 4)) * internalZOverAdjustment;
	}

	private void updateCameraMatrices() {
		// Assemble frustum and view matrix.
		
		V3D sX = lastX.clone().makeAverage(x, Scene.interp), sZ = lastZ.clone().makeAverage(z, Scene.interp);
		iPos(fromPos);

		// Jitters up and down as Scene.blink changes: 9 frames of shake with blink 0 gives 1.5
		// units.
		double shakeZ = screenShake == 0 ? 0 : (0.5 - Scene.blink) * screenShake / 3.0;
		fromPos.add(sZ, shakeZ);

		this.projectionMatrix.identity();
		this.projectionMatrix.perspective(
				cameraAngle * (Scene.interp) + lastCameraAngle * (1f - Scene.interp),
				(float) Scene.width / Scene.height, zNear, zFar);

		this.cameraMatrix.identity();
		// y is flipped and up is -sZ, so the view matrix turns with the entity's own axis
		// convention.
		this.cameraMatrix.scalef(1.0f, -1.0f, 1.0f);
		this.cameraMatrix.lookAt(fromPos, fromPos.clone().add(sX), sZ.reverse());
	}

	@Override
	public void render() {
		this.updateCameraMatrices();

		GL2 gl = GFX.gl;

		// With an FBO, drawing goes to Scene.renderFramebuffer instead of the default buffer.
		if (Main.gfxSettings.useFBO)
			gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, Scene.renderFramebuffer);

		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadMatrixf(this.projectionMatrix.getArray(), 0);

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadMatrixf(this.cameraMatrix.getArray(), 0);

		gl.glEnable(GL2.GL_CULL_FACE);

		gl.glEnable(GL2.GL_DEPTH_TEST);
        gl.glEnable(GL2.GL_LIGHTING);
		GFX.setLights();
	}

	/**
	 * Clearing the target does not drop it at once; it starts the 30-step grace period counted
	 * down in step(). A non-null target replaces the current one at once.
	 */
	public void setAttackTarget(SphereEntity target) {
		if (target == null && this.attackTarget != null)
			this.targetTimer = 30.0;
		else
			this.attackTarget = target;
	}

	public void shakeScreen(int duration) {
		// A shorter shake never cuts short a longer one already running.
		if (screenShake < duration)
			screenShake = duration;
	}

	public void setTarget(SphereEntity newTarget) {
		this.lowFlyingAngle = DEFAULT_LOW_FLYING_ANGLE;
		this.highFlyingAngle = DEFAULT_HIGH_FLYING_ANGLE;
		// Assigned before resetZoomFactors, which picks player or default zoom from the new
		// target.
		target = newTarget;
		this.resetZoomFactors();
		smoothTargetZ.set(newTarget.z);
		this.smoothedHitAbsDist = this.getMaxDist();
	}

	public void setTargetMode(int newTargetMode, V3D newZ) {
		this.lowFlyingAngle = DEFAULT_LOW_FLYING_ANGLE;
		this.highFlyingAngle = DEFAULT_HIGH_FLYING_ANGLE;
		targetMode = newTargetMode;
		this.resetZoomFactors();
		this.smoothedHitAbsDist = this.getMaxDist();

		if (newZ != null)
			z.set(newZ);
	}

	private void resetZoomFactors() {
		this.forceTrackPlayerFlying = false;
		this.zOverAdjustment = 0;
		this.smoothZoomConstraint = this.zoomConstraint;
		if (target == Player.me && targetMode == TARGET_STANDARD) {
			this.zoom = defaultZoom();
			this.internalZOverAdjustment = this.playerZOverAdjustment();
		} else {
			this.zoom = ZOOM_MEAN;
			this.internalZOverAdjustment = 1;
		}
	}

	public double getSmoothedHitAbsDist() {
		return this.smoothedHitAbsDist;
	}

	public void setMovementMode(int newMovementMode, boolean stopCamera, V3D newPosition) {
		// Any mode change counts as a jump, so that frame is not interpolated.
		if (newMovementMode != movementMode)
			uSmooth = true;

		this.resetZoomFactors();
		this.lowFlyingAngle = DEFAULT_LOW_FLYING_ANGLE;
		this.highFlyingAngle = DEFAULT_HIGH_FLYING_ANGLE;
		movementMode = newMovementMode;

		// Free mode uses a fixed 60-degree view, set without interpolation.
		if (newMovementMode == MOVEMENT_FREE)
			this.setCameraAngle(1.0471976f, true);
		else
			this.setCameraAngle(this.defaultCameraAngle(), true);

		if (stopCamera) {
			speed.set(0, 0, 0);
			ySp = 0;
			zSp = 0;
		}

		if (newPosition != null) {
			pos.set(newPosition);
			uSmooth = true;
		}

		System.out.println("Camera movement mode changed: " + newMovementMode + ", " + newPosition);
	}

	public void setCameraAngle(float newAngle) {
		this.setCameraAngle(newAngle, false);
	}

	/**
	 * Keeps angleTangent in step; unsmooth also sets the previous angle so the change is not
	 * interpolated.
	 */
	public void setCameraAngle(float newAngle, boolean unsmooth) {
		this.cameraAngle = newAngle;
		this.angleTangent = (float) Math.tan(cameraAngle / 2);

		if (unsmooth)
			this.lastCameraAngle = this.cameraAngle;
	}

	public void setFlyingAngles(double lowFlyingAngle, double highFlyingAngle) {
		this.lowFlyingAngle = lowFlyingAngle;
		this.highFlyingAngle = highFlyingAngle;
	}

	public float getCameraAngle() {
		return this.cameraAngle;
	}

	public float getAngleTangent() {
		return this.angleTangent;
	}

	public void setPivotXDist(double value) {
		this.pivotXDist = value;
	}

	@Override
	public void unassignLight(int index) {
		if (index == cameraLight) {
			cameraLight = -1;
		}
	}

	@Override
	public void getLightVector(float[] lightVector, int lightIndex) {
		// The light sits at the interpolated camera position.
		iPos().toFloat(lightVector, 0);
	}

	@Override
	public void destroy() {
		GFX.freeLight(cameraLight, this);
		super.destroy();
	}

	/**
	 * In target modes pcPos is ignored: x is aimed at the point above the target by the height
	 * that projDir would give at smoothedHitAbsDist. The method returns early when that direction
	 * is degenerate.
	 */
	public void setLocation(V3D pcPos, V3D up) {
		this.resetZoomFactors();
		this.lowFlyingAngle = DEFAULT_LOW_FLYING_ANGLE;
		this.highFlyingAngle = DEFAULT_HIGH_FLYING_ANGLE;

		if (targetMode == TARGET_STANDARD || targetMode == TARGET_LOOK_AT_KEEP_Z_VECTOR) {
			V3D proj = x.clone().reverse().add(smoothTargetZ, zOverFactor());
			double div = proj.len();

			if (div <= 0.00001)
				return;

			double contrib = this.zOverFactor() / div;

			x.set(this.targetPos()).add(smoothTargetZ, this.smoothedHitAbsDist * contrib).sub(pos).normalize();

			if (targetMode == TARGET_LOOK_AT_KEEP_Z_VECTOR)
				up = null;

			this.setZ(up);
		} else {
			pos.set(pcPos);
			this.setZ(up);
		}
	}

	private void setZ(V3D up) {
		// A null or zero up keeps the current z; either way y and z are rebuilt perpendicular to
		// x.
		if (up != null && !up.isZero())
			z.set(up);

		y.setCross(z, x).normalize();
		z.setCross(x, y);
	}

	public void look(V3D direction, V3D up) {
		this.look(direction, up, true);
	}

	/**
	 * A zero direction keeps x. Unsmooth stops all turning, marks a jump and re-syncs
	 * smoothTargetZ.
	 */
	public void look(V3D direction, V3D up, boolean unsmooth) {
		if (!direction.isZero()) {
			double len = direction.len();
			x.set(direction).multiply(1.0 / len);
			this.setZ(up);
		}

		if (unsmooth) {
			ySp = 0;
			zSp = 0;
			lastX.set(x);
			lastZ.set(z);
			uSmooth = true;

			if (target != null && targetMode != TARGET_FREE)
				smoothTargetZ.set(target.z);
		}
	}

	public int getMovementMode() {
		return movementMode;
	}

	public int getTargetMode() {
		return targetMode;
	}

	public SphereEntity getTarget() {
		return target;
	}

	/**
	 * Tests only the side of the plane through pos facing along x: true when the point is less
	 * than slack behind that plane.
	 */
	public boolean isOnScreen(V3D objPos, double slack) {
		if (this.c0.set(objPos).sub(this.pos).dot(this.x) > -slack)
			return true;
		return false;
	}

	public boolean isOnScreen(AABB e) {
		double minX, minY, minZ, maxX, maxY, maxZ;

		// Movable boxes are widened by their motion axis; the box counts when any of its eight
		// corners is in front of the camera.
		if (e instanceof AABB.MovableAABB) {
			MotionAxis ax = ((AABB.MovableAABB) e).getMotionAxis();
			minX = ax.getMinimumX(e.getMinimumX());
			minY = ax.getMinimumY(e.getMinimumY());
			minZ = ax.getMinimumZ(e.getMinimumZ());
			maxX = ax.getMaximumX(e.getMaximumX());
			maxY = ax.getMaximumY(e.getMaximumY());
			maxZ = ax.getMaximumZ(e.getMaximumZ());
		} else {
			minX = e.getMinimumX();
			minY = e.getMinimumY();
			minZ = e.getMinimumZ();
			maxX = e.getMaximumX();
			maxY = e.getMaximumY();
			maxZ = e.getMaximumZ();
		}

		if (this.isOnScreen(new V3D(minX, minY, minZ), 0.0) || this.isOnScreen(new V3D(maxX, minY, minZ), 0.0)
				|| this.isOnScreen(new V3D(minX, maxY, minZ), 0.0) || this.isOnScreen(new V3D(maxX, maxY, minZ), 0.0)
				|| this.isOnScreen(new V3D(minX, minY, maxZ), 0.0) || this.isOnScreen(new V3D(maxX, minY, maxZ), 0.0)
				|| this.isOnScreen(new V3D(minX, maxY, maxZ), 0.0) || this.isOnScreen(new V3D(maxX, maxY, maxZ), 0.0))
			return true;

		return false;
	}

	public void reset() {
		this.screenShake = 0;
	}
}
