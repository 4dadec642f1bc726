/*
 * Models a drawbridge section separator whose platform swings between upright (chainDraw 1) and
 * lying flat (chainDraw 0) about its local X axis. An invisible VolObjMesh copies that rotation so
 * the player can collide with the platform, while render() draws the hub, the door and two chains.
 * open(), close() and setState() move chainDraw by releaseSpeed each step, and updateGeom() passes
 * the result to the mesh. While the platform moves, the door listens to the player's collisions
 * and hurts or kills a player who is crushed against a wall or hit from below.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolObjMesh;
import game.particles.Smash;

import graphics.GFX;
import graphics.Model;

import java.util.List;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.CollisionNotifyable;
import mechanics.MotionAxis;
import mechanics.SectionMask;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Scaleable;
import mechanics.editor.SectionAnalysisAABB;

import util.Calc;
import util.V3D;

public class DrawBridgeDoor extends SectionSeparator implements FixedRotateable, Scaleable, CollisionNotifyable {

	private static final byte
		// If bit 0 is set, platform was touched
		TOUCH_PLATFORM = 0b01,
		// If bit 1 is set, wall was touched
		TOUCH_WALL = 0b10;
	
	/**
	 * At the default scale of 1000 these give a 256 by 256 footprint, a height of 512 and a danger
	 * zone that starts 128 above pos.
	 */
	static final float
		// These are local constants.
		// Results can be multiplied by scale factors.
		US_THRESHOLD_WIDTH = 1f/2 * .512f,
		US_THRESHOLD_DEPTH = 1f/2 * .512f,
		US_THRESHOLD_HEIGHT = 1.00f * .512f,
		US_DANGER_ZONE_Z = 1f/2 * .256f;
	
	/**
	 * At scale 1000 each chain sits 80 either side of the centre, ends 544 up the platform and has
	 * a radius of 8.
	 */
	private static final float
		US_CHAIN_X_OFFSET = 1f/2 * .160f,
		US_CHAIN_Y_OFFSET = .544f,
		US_CHAIN_RADIUS = 1f/2 * .016f;
	
	static final Model
		hubModel = StaticModel.procureStaticModel("drawBridgeHub.obj"),
		doorModel = StaticModel.procureStaticModel("drawBridge.obj");
	
	float zScale;
	boolean isCollisionNotif = false;
	/**
	 * killTimer builds up over steps as the player is crushed; killTouch gathers TOUCH_* bits
	 * within one step and is set to -1 after a kill fires.
	 */
	byte killTimer = 0, killTouch = 0;
	/**
	 * open() and close() both subtract releaseSpeed from chainDraw each step, so a negative speed
	 * raises the platform.
	 */
	float
		// Higher numbers mean more of the chain is drawn in
		chainDraw = 1f,
		// Speed in state transitions, in quarter-turns per step
		releaseSpeed = 0f;
	// Angle orientation vectors
	V3D x, y;
	/**
	 * Collision-only copy of the door; it is kept invisible because render() draws doorModel
	 * itself.
	 */
	VolObjMesh platformModel;
	
	public DrawBridgeDoor(V3D pos) {
		super(pos, 0x3fffffff);
		xScale = 1000f;
		yScale = 1000f;
		zScale = 1000f;
		angle = 0;
		x = new V3D();
		y = new V3D();
		updateDirectionVectors();
		createGeom();
		updateGeom(true);
	}
	
	private void createGeom() {
		// platformModel is null only before the first build and after destroy(), so revive()
		// rebuilds it here.
		if (platformModel == null) {
			// First time construction
			platformModel = new VolObjMesh(
				pos.clone(),
				"drawBridge.obj",
				"drawBridge.obj",
				1000.0,
				VolObjMesh.TEXGEN.OFF,
				MotionAxis.XYZ,
				false
			);
			platformModel.setSectionMask(getSectionMask());
			platformModel.setDepth(getDepth() - 1);
			platformModel.visible = false;
		}
	}
	
	@Override
	public void setSectionMask(SectionMask mask) {
		super.setSectionMask(mask);
		// platformModel is null after destroy(), and the check skips the mesh then.
		if (platformModel != null) {
			platformModel.setSectionMask(getSectionMask());
		}
	}
	
	private void updateGeom(boolean setTransform) {
		// a is the tilt about X: chainDraw 1 gives 0 (upright), chainDraw 0 gives PI/2 (flat);
		// e.g. chainDraw 0.5 gives PI/4.
		double a = Math.PI * (1f - chainDraw)/2;
		// Represents radians
		float spin = (float)(Math.PI * releaseSpeed/2);
		double
			c = Math.cos(a),
			s = Math.sin(a);
		// The spin is the angular velocity per step, so colliding objects feel the motion; it is
		// set even when the transform is left unchanged.
		platformModel.setSpin(x, spin);
		if (setTransform) {
			platformModel.getPosition().set(pos);
			platformModel.setScale(xScale, yScale, zScale);
			platformModel.getXVector().set(x);
			// Rotates y and Z about x by a; at a = PI/2 the mesh Y vector becomes -Z and its Z
			// vector becomes y, so the platform lies along +y.
			platformModel.getYVector().set(y).multiply(c).add(V3D.Z, -s);
			platformModel.getZVector().set(V3D.Z).multiply(c).add(y, s);
			platformModel.transformationChanged((byte)7);
		}
	}
	
	private void updateDirectionVectors() {
		double
			h = Math.cos(angle),
			// Note that the direction of rotation must be negative
			// to result in the correct orientation
			v = Math.sin(angle);
		// For example, angle PI/2 gives x = (0,-1,0) and y = (1,0,0), which matches the glRotatef
		// about -Z in render().
		x.set( h, -v,  0);
		y.set( v,  h,  0);
	}
	
	@Override
	public void transformationChanged(byte mask) {
		if (!isDestroyed()) {
			// Only bit 4 changes the direction vectors; any of the low three bits re-places the
			// mesh.
			if ((mask & 4) != 0) {
				updateDirectionVectors();
			}
			if ((mask & 7) != 0) {
				updateGeom(true);
			}
		}
	}
	
	@Override
	public void forceEagerEvaluation() {
		platformModel.forceEagerEvaluation();
		hubModel.forceEagerEvaluation();
		doorModel.forceEagerEvaluation();
	}
	
	@Override
	public void step() {
		super.step();
		// Clearing killTouch each step means a platform touch and a wall touch only combine when
		// they happen in the same step.
		killTouch = 0;
		if (killTimer > 0) {
			--killTimer;
			if (killTimer <= 0) {
				// The clamp keeps the byte counter from going below zero.
				killTimer = 0;
			}
		}
	}
	
	@Override
	public void endStep() {
		// Test both chains
		testChain(Player.me, (byte)-1);
		testChain(Player.me, (byte)1);
	}
	
	private void testChain(SphereEntity e, byte dir) {
		// Bounding box check first
		V3D p = e.pos;
		// c0 is the chain end on the swinging platform and c1 is the anchor on the hub; both share
		// the x offset, since the mesh X vector equals x.
		V3D
			c0 = pos.clone()
				.add(platformModel.getXVector(), dir * xScale * US_CHAIN_X_OFFSET),
			c1 = pos.clone()
				.add(x, dir * xScale * US_CHAIN_X_OFFSET);
		c0.add(platformModel.getZVector(), zScale * US_CHAIN_Y_OFFSET);
		c1
			.add(y, -yScale * 0.032)
			.add(V3D.Z, zScale * (double).576f);
		float
			r = xScale * US_CHAIN_RADIUS,
			ar = (float)(r + e.radius + e.speed.manLen());
		if (	p.x() < Math.min(c0.x(), c1.x()) - ar
			||	p.x() > Math.max(c0.x(), c1.x()) + ar
			||	p.y() < Math.min(c0.y(), c1.y()) - ar
			||	p.y() > Math.max(c0.y(), c1.y()) + ar
			||	p.z() < Math.min(c0.z(), c1.z()) - ar
			||	p.z() > Math.max(c0.z(), c1.z()) + ar
		) {
			return;
		}
		e.collisionRoundedCylinder(
			this,
			e.pos,
			c0,
			speed,
			r,
			c1,
			speed,
			r,
			0,
			-1,
			true,
			(byte)-1
		);
	}
	
	@Override
	public void destroy() {
		if (platformModel != null) {
			platformModel.destroy();
			platformModel = null;
		}
		super.destroy();
	}
	
	@Override
	public void revive() {
		super.revive();
		createGeom();
		updateGeom(true);
	}

	@Override
	public boolean isInside(V3D position, double slack) {
		V3D offs = position.clone().sub(pos);
		if (
				Math.abs(offs.dot(x))
				< xScale * US_THRESHOLD_WIDTH/2 + slack
			&&	Math.abs(offs.dot(y))
				< yScale * US_THRESHOLD_DEPTH/2 + slack
			&&	offs.z() >= -slack
			&&	offs.z() <= zScale * US_THRESHOLD_HEIGHT + slack
		) {
			return true;
		}
		return false;
	}

	@Override
	public void getMasksFor(List<SectionAnalysisAABB> objects, double slack) {
		for (SectionAnalysisAABB obj : objects) {
			if (obj.vetoMask) {
				// Each vetoed object inside the box gets the section mask of the side it lies on
				// (sign of dy), and its veto is cleared so it is handled only once.
				V3D offs = obj.position.clone().sub(pos);
				double dy = offs.dot(y);
				if (
					// Base X range
					Math.abs(offs.dot(x)) < xScale * US_THRESHOLD_WIDTH/2 + slack
					// Base Z range
					&&	offs.z() >= -slack && offs.z() < zScale * US_THRESHOLD_HEIGHT + slack
					// Base Y range
					&&	Math.abs(dy) < yScale * US_THRESHOLD_DEPTH/2 + slack
				) {
					// Inside the threshold area
					obj.fullMask.or(getSectionMask(dy > 0, isFlipSidesEnabled()).bitFieldReadOnly());
					obj.vetoMask = false;
				}
			}
		}
	}

	@Override
	protected boolean open() {
		// A negative speed means the door was raising when opening began; it slows by .0005 per
		// step until it reverses, and only then accelerates to the cap.
		if (releaseSpeed < 0) {
			releaseSpeed += .0005f;
		} else {
			releaseSpeed = Math.min(
				// Maximum speed
				.013333334f,
				// Acceleration
				releaseSpeed + .00016666666f
			);
		}
		chainDraw -= releaseSpeed;
		// This can only happen while the speed is still negative, since the reversal pushed
		// chainDraw back up past 1.
		if (chainDraw >= 1f) {
			// Chain fully drawn in; stop
			Audio.play(
				"earth4",
				pos.clone().add(V3D.Z, zScale * US_THRESHOLD_HEIGHT),
				.75,
				speed,
				.95 + Math.random()*.1
			);
			releaseSpeed = 0f;
			chainDraw = 1f;
		}
		if (chainDraw <= 0f) {
			return true;
		}
		updateGeom(false);
		return false;
	}

	@Override
	protected boolean close() {
		// With the negative speed from state 3 (-.0067 per step), raising from flat takes about
		// 150 steps.
		chainDraw -= releaseSpeed;
		if (chainDraw >= 1f) {
			return true;
		}
		return false;
	}

	@Override
	protected void setState(int newState) {
		// Collision notifications are registered only in states 1 and 3, the two states where the
		// platform moves.
		if (newState != 1 && newState != 3 && isCollisionNotif) {
			Player.me.removeCollisionNotifyable(this);
			isCollisionNotif = false;
		}
		// cen is halfway up the door along its tilted Z vector, and the sounds are played from
		// there.
		V3D cen = pos.clone().add(platformModel.getZVector(), zScale * US_THRESHOLD_HEIGHT / 2);
		if (newState == 1) {
			// Notify of collisions to handle player death
			if (!isCollisionNotif) {
				Player.me.addCollisionNotifyable(this);
				isCollisionNotif = true;
			}
			// A leftover negative speed is kept, so open() eases out of a raise instead of
			// snapping.
			if (releaseSpeed == 0f) {
				releaseSpeed = .0013333333f;
			}
			updateGeom(false);
		} else if (newState == 2) {
			// Sensible resets
			releaseSpeed = 0f;
			chainDraw = 0f;
			// Also take the opportunity to place the model
			updateGeom(true);
			// isStarted() is false in the editor, and placing the door there plays no sound.
			if (isStarted()) {
				Audio.play(
					"earth5",
					cen,
					1,
					null,
					.70+Math.random()*.10
				);
			}
		} else if (newState == 3) {
			if (!isCollisionNotif) {
				Player.me.addCollisionNotifyable(this);
				isCollisionNotif = true;
			}
			releaseSpeed = -.006666667f;
			updateGeom(false);
		} else if (newState == 0) {
			if (isStarted()) {
				Audio.play(
					"earth4",
					cen,
					.33,
					null,
					.50+Math.random()*.10
				);
			}
			releaseSpeed = 0f;
			chainDraw = 1f;
			updateGeom(true);
		}
		super.setState(newState);
	}
	
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}
	
	@Override
	public float getZScale() {
		return zScale;
	}
	
	@Override
	public double getRotation() {
		return angle;
	}

	@Override
	public void setRotation(double rotation) {
		angle = (float)rotation;
	}
	
	@Override
	public double getAxisX() {
		return 0;
	}
	
	@Override
	public double getAxisY() {
		return 0;
	}
	
	@Override
	public double getAxisZ() {
		return 1;
	}
	
	@Override
	public void alarmTriggered(int index) {
		if (index == 0) {
			push(this, Linkable.DefaultMessage.TriggerOff);
		}
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glColor3fv(color, 0);
		gl.glPushMatrix();
		// This is the static model; it's pretty straightforward
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glRotatef(angle * 57.29578f, 0, 0, -1);
		gl.glScalef(xScale, yScale, zScale);
		hubModel.render();
		// Dynamic chain drawing follows
		GFX.tex("chainLink").enable(0);
		gl.glColor3f(1f, 1f, 1f);
		// Chains are two-sided and alpha-tested
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_ALPHA_TEST);
		// a = physical position
		float a = (
			1 - (
				chainDraw * Scene.interp
				+ (chainDraw + releaseSpeed) * (1 - Scene.interp)
			)
		);
		// Unit is Blender units
		double w = US_CHAIN_Y_OFFSET;
		// a blends the current chainDraw with the previous step's value (chainDraw + releaseSpeed)
		// by Scene.interp, then flips it so 0 is upright and 1 is flat. w is unscaled because
		// glScalef already applies the scale.
		double
			c = Math.cos(a * Math.PI/2),
			s = Math.sin(a * Math.PI/2);
		// l is used as the chain length from the platform end (s*w, c*w) to the hub anchor
		// (-0.032, w+0.032); texture v repeats once per 0.016, the chain width.
		double l = Calc.dist(-0.032, w + 0.032, s*w, c*w);
		byte dir = 1;
		for (int i = 0; i < 2; ++i) {
			// First we need the horizontal rectangles
			double hh = a*s/2 + (1 - a);
			double vv = a*(1 + c)/2 + (1 - a);
			double tmplen = Calc.dist(hh, vv);
			hh /= tmplen;
			vv /= tmplen;
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				gl.glNormal3d(dir, 0, 0);
				double r = .016f/2f;
				gl.glTexCoord2d(0, 0);
				gl.glVertex3d(
					dir * US_CHAIN_X_OFFSET,
					s*w - r * hh, c*w - r * vv
				);
				gl.glTexCoord2d(1, 0);
				gl.glVertex3d(
					dir * US_CHAIN_X_OFFSET,
					s*w + r * hh, c*w + r * vv
				);
				gl.glTexCoord2d(0, -l/0.016);
				gl.glVertex3d(
					dir * US_CHAIN_X_OFFSET,
					-0.032 - r * hh,
					w + 0.032 - r * vv
				);
				gl.glTexCoord2d(1, -l/0.016);
				gl.glVertex3d(
					dir * US_CHAIN_X_OFFSET,
					-0.032 + r * hh,
					w + 0.032 + r * vv
				);
			gl.glEnd();
			// Vertical rectangles
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				gl.glNormal3d(0, hh, vv);
				gl.glTexCoord2d(0, .5);
				gl.glVertex3d(
					dir * .072f,
					s*w, c*w
				);
				gl.glTexCoord2d(1, .5);
				gl.glVertex3d(
					dir * .088f,
					s*w, c*w
				);
				gl.glTexCoord2d(0, .5-l/0.016);
				gl.glVertex3d(
					dir * .072f,
					-0.032, w + 0.032
				);
				gl.glTexCoord2d(1, .5-l/0.016);
				gl.glVertex3d(
					dir * .088f,
					-0.032, w + 0.032
				);
			gl.glEnd();
			dir = -1;
		}
		GFX.texDisable();
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_ALPHA_TEST);
		// Tilts the door by the same angle as the physics mesh, using a instead of chainDraw so it
		// matches the interpolated chains.
		gl.glRotatef(90 * a, -1, 0, 0);
		doorModel.render();
		gl.glScalef(.128f, .128f, .256f);
		if (!isStarted()) {
			// In editor mode, show the threshold planes
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GEQUAL, .90f);
			GFX.tex("transp").enable(0);
			gl.glColor4f(0f, 0f, 1f, 1f);
			// The threshold planes are drawn after the door tilt, so they follow it: one sits near
			// the base and one at about .256*1.99 ≈ .509, just under the .512 height.
			gl.glTranslated(0, 0, .01);
			GFX.unitSquare.render();
			gl.glTranslated(0, 0, 1.98);
			GFX.unitSquare.render();
			GFX.texDisable();
			gl.glAlphaFunc(GL2.GL_GEQUAL, 1f);
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
		}
		gl.glPopMatrix();
	}
	
	@Override
	protected boolean canFlipDuringTransition() {
		return true;
	}
	
	@Override
	public V3D getYVector() {
		return y;
	}

	@Override
	public boolean notifyCollision(
		Entity geometry,
		SphereEntity object, V3D referencePoint,
		V3D referenceSpeed, V3D normal,
		double referenceRadius, double friction,
		byte topologyLevel, byte passIndex
	) {
		boolean condition;
		// In state 1 only a hit from below by the platform (normal pointing down) counts.
		if (getState() == 1) {
			// Hit from below by the platform
			condition = geometry == platformModel && normal.z() < 0;
		} else {
			// Deadly only when touching both the platform and a wall above the danger zone
			if (geometry == platformModel) {
				killTouch |= TOUCH_PLATFORM;
			} else if (geometry != this && referencePoint.z() >= pos.z() + zScale * US_DANGER_ZONE_Z) {
				killTouch |= TOUCH_WALL;
			}
			condition = killTouch == (TOUCH_PLATFORM | TOUCH_WALL);
			if (condition) {
				// Setting killTouch to -1 stops any more kills in this step, since -1 never equals
				// the two-bit value; the push normal becomes the platform's Z vector.
				killTouch = -1;
				normal = platformModel.getZVector();
			}
		}
		if (condition) {
			if (object == Player.me) {
				new Smash(Player.me.pos.clone(), GFX.RED, 10f);
				// Avoid insta death by delay.
				killTimer += 2;
				// With one crush per step and step() running between them, killTimer goes
				// 2,3,4,5,6, so the fifth straight crush is lethal and the ones before deal 10.
				if (killTimer > 5) {
					Player.me.hit(Float.MAX_VALUE, normal, 16);
				} else {
					Player.me.hit(10f, normal, 16);
				}
			} else if (object instanceof AttackTarget.Target) {
				((AttackTarget.Target)object).despawn();
			}
		}
		return false;
	}
	
	// Bounding box
	@Override
	public double getMinimumX() {
		// The half-extent covers the footprint diagonal at any rotation and also the platform
		// lying flat; at scale 1000 that is max(181, 512) = 512.
		return pos.x() - Math.max(Calc.SQRT_2 * Math.max(xScale * US_THRESHOLD_WIDTH, yScale * US_THRESHOLD_DEPTH) / 2, zScale * US_THRESHOLD_HEIGHT);
	}
	
	// Bounding box
	@Override
	public double getMinimumY() {
		return pos.y() - Math.max(Calc.SQRT_2 * Math.max(xScale * US_THRESHOLD_WIDTH, yScale * US_THRESHOLD_DEPTH) / 2, zScale * US_THRESHOLD_HEIGHT);
	}
	
	// Bounding box
	@Override
	public double getMinimumZ() {
		return pos.z();
	}
	
	// Bounding box
	@Override
	public double getMaximumX() {
		return pos.x() + Math.max(Calc.SQRT_2 * Math.max(xScale * US_THRESHOLD_WIDTH, yScale * US_THRESHOLD_DEPTH) / 2, zScale * US_THRESHOLD_HEIGHT);
	}
	
	// Bounding box
	@Override
	public double getMaximumY() {
		return pos.y() + Math.max(Calc.SQRT_2 * Math.max(xScale * US_THRESHOLD_WIDTH, yScale * US_THRESHOLD_DEPTH) / 2, zScale * US_THRESHOLD_HEIGHT);
	}
	
	// Bounding box
	@Override
	public double getMaximumZ() {
		// The top is the upright height; the flat platform stays within it.
		return pos.z() + zScale * US_THRESHOLD_HEIGHT;
	}
	
}
