/*
 * Implements a hinged ship door that acts as a section separator and swings open around a hinge on
 * its frame. A hidden VolBlock is the door's collision body; updateGeom places it from the frame
 * axes x and y, which come from angle, and from openAngle. open and close step openAngle by a
 * twentieth of its maximum per call, and setState switches obstruction, plays sounds and snaps the
 * angle. Hits on the auxiliary target push TriggerOn and arm alarm 0, which later pushes
 * TriggerOff. The batched door, wheel and lever render units are rebuilt lazily whenever a
 * geometry change sets renderUnitsOutdated.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolBlock;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.MatrixStack;
import graphics.Model;

import java.util.List;

import mechanics.AttackTarget;
import mechanics.Obstruction;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Scaleable;
import mechanics.editor.SectionAnalysisAABB;

import util.Calc;
import util.V3D;

public class ShipDoor extends SectionSeparator implements FixedRotateable, Scaleable, AttackTarget.HitListener,
		RenderUnitOwner.Mixed {

	static final float US_THRESHOLD_DEPTH = 0.5f;
	static final float US_DOOR_WIDTH = 0.46667f;
	static final float US_DOOR_DEPTH = 0.05f;
	static final float US_DOOR_HEIGHT = 0.75f;
	static final float US_HINGE_ROOT_XOFFSET = -0.233335f;
	static final float US_HINGE_ROOT_YOFFSET = -0.1f;
	static final float US_HINGE_ROOT_ZOFFSET = 0.69f;

	static final float US_WHEEL_ZOFFSET = 0.22898f;
	
	/**
	 * Full swing of the door in radians; open and close move a twentieth of it per call.
	 */
	private static final float MAXIMUM_ANGLE = 2.4050636f;
	
	static final Model doorModel = StaticModel.procureStaticModel("shipDoor.obj");
	static final Model leverModel = StaticModel.procureStaticModel("shipDoorLever.obj");
	static final Model wheelModel = StaticModel.procureStaticModel("shipDoorWheel.obj");
	
	/**
	 * openAngle is the door's swing from shut, 0 when closed and up to MAXIMUM_ANGLE when open,
	 * subtracted from angle when the swung leaf direction is built.
	 */
	float zScale, openAngle;
	AuxTarget target;
	
	// Horizontal axes of the door frame, derived from angle
	V3D x, y;
	
	/**
	 * Invisible collision box for the door leaf, repositioned by updateGeom whenever the frame or
	 * swing changes.
	 */
	VolBlock doorBlock;
	
	/**
	 * Set by any geometry change and by invalidateRenderUnits; cleared once validateRenderUnits
	 * has pushed fresh transforms.
	 */
	boolean renderUnitsOutdated;
	RenderUnit[] doorRenderUnits, wheelRenderUnits, leverRenderUnits;

	public ShipDoor(V3D pos) {
		super(pos, 2147483636);
		xScale = yScale = zScale = 136;
		openAngle = angle = 0;
		
		doorRenderUnits = wheelRenderUnits = leverRenderUnits = null;
		renderUnitsOutdated = true;
		
		// x and y must exist and be filled before updateGeom, which reads both.
		x = new V3D();
		y = new V3D();
		updateDirectionVectors();
		doorBlock = new VolBlock(pos.clone());
		doorBlock.setMixinParent(this);
		doorBlock.visible = false;
		updateGeom();
	}
	
	/**
	 * Rotates the leaf about its hinge point, pos + x*half width - y*depth. tx and ty are the
	 * frame axes turned back by openAngle. With openAngle 0, tx equals x and ty equals y, so the
	 * four offsets cancel and the block sits at pos; any swing moves it around the hinge instead.
	 */
	private void updateGeom() {
		V3D tx = new V3D(Calc.fastCos(angle - openAngle), -Calc.fastSin(angle - openAngle), 0);
		V3D ty = new V3D(-tx.y(), tx.x(), 0);
		float hingeOffset = US_DOOR_DEPTH;
		doorBlock.getPosition()
			.set(pos)
			.add(x, xScale * -US_HINGE_ROOT_XOFFSET)
			.add(y, yScale * -US_DOOR_DEPTH)
			.add(tx, -xScale * -US_HINGE_ROOT_XOFFSET)
			.add(ty, -yScale * -US_DOOR_DEPTH);
		// Lifts the box centre by half the door height so its bottom rests on the floor at pos.
		doorBlock.getPosition().p[2] += zScale * US_DOOR_HEIGHT / 2;
		
		// VolBlock scale is a half-extent, hence the halving; with scale 136 the leaf spans about
		// 31.7 either side along x.
		doorBlock.setScale(xScale * US_DOOR_WIDTH / 2, yScale * US_DOOR_DEPTH / 2, zScale * US_DOOR_HEIGHT / 2);
		doorBlock.getXVector().set(x);
		doorBlock.getYVector().set(y);
		doorBlock.getZVector().set(V3D.Z);
		doorBlock.transformationChanged((byte) 7);
		
		renderUnitsOutdated = true;
	}
	
	@Override
	public void start() {
		super.start();
		// Targetable only from heights 48 below to 160 above the door's base, and only while the
		// door is unlocked at start.
		target = new AuxTarget(pos.clone(), this, 3, !isLocked(), false) {
			@Override
			public boolean isTargetable(V3D fromPos) {
				return super.isTargetable(fromPos) && 
						(fromPos.z() > (pos.z() - 48.0) &&
						 fromPos.z() < (pos.z() + 160.0)) ;
			}
		};
		
		setTargetPos(target.pos);
		target.setSectionMask(getSectionMask());
		target.isHostile = false;
		target.mass = 0;
		target.setHitListener(this);
		// Hit radius is half the scaled door width.
		target.radius = xScale * US_DOOR_WIDTH / 2;
	}
	
	@Override public void reset() {
		super.reset();
		resetAlarms();
		
		// Destroyed here so the next start builds a fresh target instead of leaving the old one
		// registered.
		if (target != null) {target.destroy(); target = null;};
	}
	
	/**
	 * Pins the target to the height of the wheel.
	 */
	private void setTargetPos(V3D adjPos) {
		adjPos.set(pos)
			.add(0, 0, zScale * US_WHEEL_ZOFFSET);
	}
	
	private void updateDirectionVectors() {
		double h = Math.cos(angle), v = Math.sin(angle);
		x.set(h, -v, 0);
		y.set(v, h, 0);
	}
	
	@Override
	public void transformationChanged(byte mask) {
		// After destruction the door block is no longer kept up to date.
		if (isDestroyed())
			return;
		
		// Bit 4 means the rotation changed, so the axes are rebuilt first; updateGeom then reads
		// the new axes. Any of the low three bits repositions the door.
		if ((mask & 4) != 0)
			updateDirectionVectors();
		if ((mask & 7) != 0)
			updateGeom();
	}
	
	@Override
	public void forceEagerEvaluation() {
		doorBlock.forceEagerEvaluation();
		validateRenderUnits();
	}
	
	@Override
	public void destroy() {
		super.destroy();
		
		// Release the batched units; revive recreates them through updateGeom, which marks them
		// outdated.
		invalidateRenderUnits();
	}
	
	@Override
	public void revive() {
		super.revive();
		
		updateGeom();
	}
	
	/**
	 * Box test in the door frame: within half the door width along x, within half the threshold
	 * depth along y, and from floor to door height, each widened by slack.
	 */
	@Override
	public boolean isInside(V3D position, double slack) {
		V3D offs = position.clone().sub(pos);
		return Math.abs(offs.dot(x)) < xScale * US_DOOR_WIDTH / 2 + slack &&
			Math.abs(offs.dot(y)) < yScale * US_THRESHOLD_DEPTH / 2 + slack &&
			offs.z() >= -slack && offs.z() <= zScale * US_DOOR_HEIGHT + slack;
	}
	
	
	@Override
	public void getMasksFor(List<SectionAnalysisAABB> objects, double slack) {
		for (SectionAnalysisAABB obj : objects) {
			// Objects whose veto flag is already cleared have been claimed and are skipped.
			if (!obj.vetoMask) continue;
			
			V3D offs = obj.position.clone().sub(pos);
			double dy = offs.dot(y);
			if (Math.abs(offs.dot(x)) < xScale * US_DOOR_WIDTH / 2 + slack &&
				offs.z() >= -slack && offs.z() < zScale * US_DOOR_HEIGHT + slack &&
				Math.abs(dy) < yScale * US_THRESHOLD_DEPTH / 2 + slack) {
					// The sign of dy picks which side of the threshold the object lies on, and
					// with it the section mask it gets; clearing vetoMask stops this and any later
					// check of the flag from claiming it again.
					obj.fullMask.or(getSectionMask(dy > 0, isFlipSidesEnabled()).bitFieldReadOnly());
					obj.vetoMask = false;
			}
		}
	}
	
	@Override
	protected boolean open() {
		// Twenty calls take the door from shut to fully open. The call that reaches the limit
		// returns true without redrawing; setState with state 2 later snaps openAngle to exactly
		// MAXIMUM_ANGLE.
		openAngle += MAXIMUM_ANGLE / 20;
		if (openAngle >= MAXIMUM_ANGLE) {
			return true;
		} else {
			updateGeom();
			return false;
		}
	}

	@Override
	protected boolean close() {
		openAngle -= MAXIMUM_ANGLE / 20;
		// Clamped to 0 so the leaf returns to exactly shut and updateGeom leaves the block at pos.
		if (openAngle <= 0) {
			openAngle = 0;
			return true;
		} else {
			updateGeom();
			return false;
		}
	}
	
	@Override
	protected void setState(int newState) {
		// Sounds are placed at wheel height.
		V3D cen = pos.clone().add(0.0, 0.0, zScale * US_WHEEL_ZOFFSET);
		if (newState == 1) {
			// State 1 drops the leaf's obstruction, so while it is in this state the door no
			// longer blocks.
			doorBlock.setObstruction(Obstruction.IGNORE);
			Audio.play("shipDoor", cen, 0.5, null, 1.0);
			Audio.play("valveCrank", cen, 1.0, null, 1.5);
		} else if (newState == 2) {
			openAngle = MAXIMUM_ANGLE;
			updateGeom();
		} else if (newState == 3) {
			Audio.play("shipDoor", cen, 1.0, null, 1.0);
		} else if (newState == 0) {
			doorBlock.setObstruction(Obstruction.NEAR_ONLY);
			// Guarded so that setting state 0 before the door is started stays silent.
			if (isStarted())
				Audio.play("heavyClose", cen, 0.15, null, 1.5);
			openAngle = 0;
			updateGeom();
		}
		super.setState(newState);
	}
	
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale; this.yScale = yScale; this.zScale = zScale;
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
		this.angle = (float) rotation;
	}

	/**
	 * Rotation is about the vertical axis only.
	 */
	@Override public double getAxisX() {return 0;}
	@Override public double getAxisY() {return 0;}
	@Override public double getAxisZ() {return 1;}
	
	@Override
	public void alarmTriggered(int index) {
		// Alarm 0 is armed by hit; when it runs out, the door sends TriggerOff to undo the
		// TriggerOn it sent on the hit.
		if (index == 0)
			push(this, Linkable.DefaultMessage.TriggerOff);
	}
	
	@Override
	public void step() {
		super.step();
		
		if (target != null) {
			// The target can be hit only while the door is shut and unlocked; its position and
			// zeroed speed are refreshed every step.
			target.isTargetable = !shouldBeOpen() && !isLocked();
			setTargetPos(target.pos);
			target.speed.set(0,0,0);
		}
	}
	
	@Override
	public void render() {
		validateRenderUnits();
		renderBatchlessGeometry();
	}
	
	@Override
	public void renderBatchlessGeometry() {
		// Preview drawn only before start: two alpha-tested blue quads marking the threshold box.
		if (!isStarted()) {
			GL2 gl = GFX.gl;

			gl.glColor3fv(color, 0);
			gl.glPushMatrix();
			gl.glTranslated(pos.x(), pos.y(), pos.z());
			gl.glRotatef(angle * 180 / (float) Math.PI, 0, 0, -1);
			gl.glScalef(xScale, yScale, zScale);
			gl.glScalef(US_DOOR_WIDTH / 2, US_THRESHOLD_DEPTH / 2, US_DOOR_HEIGHT / 2);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_CULL_FACE);
			
			// Transparent thingy
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GEQUAL, 0.9f);
			GFX.tex("transp").enable(0);
			gl.glColor4f(0, 0, 1, 1);
			
			// After the scale, offsets are in half-extents, so the quads land at 0.01 and 1.99
			// half-heights, just inside the bottom and top of the opening.
			gl.glTranslated(0, 0, 0.01);
			GFX.unitSquare.render();
			
			gl.glTranslated(0, 0, 1.98);
			GFX.unitSquare.render();
		
			GFX.texDisable();
			gl.glAlphaFunc(GL2.GL_GEQUAL, 1.0f);
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_CULL_FACE);
			
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glPopMatrix();
		}
	}
	
	/**
	 * The matrix is built in order: frame position, scale and rotation, then the hinge root, then
	 * the swing. The lever follows the whole chain. The door resets it and uses the door block's
	 * horizontal position at floor height with only the frame rotation. The wheel builds on the
	 * door's matrix, is raised to wheel height and spins four times the swing angle about y. Each
	 * unit array is created once and only has its transform replaced afterwards.
	 */
	private void validateRenderUnits() {
		if (renderUnitsOutdated) {

			MatrixStack modelMatrix = new MatrixStack(3, "ShipDoorMV");
			modelMatrix.translated(pos.x(), pos.y(), pos.z());
			modelMatrix.scalef(xScale, yScale, zScale);
			modelMatrix.rotatef(angle, 0, 0, -1);
			modelMatrix.translatef(US_HINGE_ROOT_XOFFSET, US_HINGE_ROOT_YOFFSET, US_HINGE_ROOT_ZOFFSET);
			modelMatrix.rotatef(openAngle, 0, 0, 1);
			
			if (leverRenderUnits == null) {
				leverRenderUnits = OpaqueGeometryBatcher.me.putModel(this, leverModel, true, modelMatrix, null);
			} else {
				RenderUnit.setTransformation(leverRenderUnits, modelMatrix, null, leverModel.getFaceMaterials(), null);
			}
			modelMatrix.push();
				modelMatrix.identity();
				modelMatrix.translated(doorBlock.pos.x(), doorBlock.pos.y(), pos.z());
				modelMatrix.rotatef(angle, 0, 0, -1);
				modelMatrix.scalef(xScale, yScale, zScale);
				if (doorRenderUnits == null) {
					doorRenderUnits = OpaqueGeometryBatcher.me.putModel(this, doorModel, true, modelMatrix, null);
				} else {
					RenderUnit.setTransformation(doorRenderUnits, modelMatrix, null, doorModel.getFaceMaterials(), null);
				}
			modelMatrix.push();
				modelMatrix.translatef(0, 0, US_WHEEL_ZOFFSET);
				modelMatrix.rotatef(-openAngle * 4, 0, 1, 0);
				if (wheelRenderUnits == null) {
					wheelRenderUnits = OpaqueGeometryBatcher.me.putModel(this, wheelModel, true, modelMatrix, null);
				} else {
					RenderUnit.setTransformation(wheelRenderUnits, modelMatrix, null, wheelModel.getFaceMaterials(), null);
				}
			
			renderUnitsOutdated = false;
		}
	}
	
	/**
	 * Null arrays make the next validateRenderUnits create new units instead of updating destroyed
	 * ones.
	 */
	private void invalidateRenderUnits() {
		if (doorRenderUnits != null) {
			RenderUnit.destroy(doorRenderUnits);
		}
		doorRenderUnits = null;
		
		if (wheelRenderUnits != null) {
			RenderUnit.destroy(wheelRenderUnits);
		}
		wheelRenderUnits = null;
		
		if (leverRenderUnits != null) {
			RenderUnit.destroy(leverRenderUnits);
		}
		leverRenderUnits = null;
		
		renderUnitsOutdated = true;
	}

	@Override
	public V3D getYVector() {
		return y;
	}
	
	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, 
				Entity cause, float damage, V3D impulse, double multiplicator) {
		// The pushed TriggerOn answers with whether it was accepted; only then is the 90-step
		// alarm armed, and the result becomes the hit outcome.
		boolean result = (Boolean) push(this, Linkable.DefaultMessage.TriggerOn);
		
		if (result)
			alarm[0] = 90;
		return AttackTarget.Hit.valueOf(result);
	}
	
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return 0;
	}
	
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return 0;
	}

	@Override
	public boolean useBatchedRendering() {
		return true;
	}
	
	@Override
	public RenderUnit[] getRenderUnits() {
		validateRenderUnits();
		return Calc.mergeArrays(RenderUnit.class, 
				new RenderUnit[][] {doorRenderUnits, wheelRenderUnits, leverRenderUnits});
	}

	/**
	 * A footprint half-width of SQRT_2 times the larger half-extent bounds the door at any
	 * rotation; with scale 136 the depth half-extent 34 wins, giving about 48.1.
	 */
	@Override
	public double getMinimumX() {
		return pos.x() - Calc.SQRT_2 * Math.max(xScale * US_DOOR_WIDTH, yScale * US_THRESHOLD_DEPTH) / 2;
	}
	@Override
	public double getMinimumY() {
		return pos.y() - Calc.SQRT_2 * Math.max(xScale * US_DOOR_WIDTH, yScale * US_THRESHOLD_DEPTH) / 2;
	}
	@Override
	public double getMinimumZ() {
		return pos.z();
	}
	
	@Override
	public double getMaximumX() {
		return pos.x() + Calc.SQRT_2 * Math.max(xScale * US_DOOR_WIDTH, yScale * US_THRESHOLD_DEPTH) / 2;
	}
	@Override
	public double getMaximumY() {
		return pos.y() + Calc.SQRT_2 * Math.max(xScale * US_DOOR_WIDTH, yScale * US_THRESHOLD_DEPTH) / 2;
	}
	@Override
	public double getMaximumZ() {
		return pos.z() + zScale * US_DOOR_HEIGHT;
	}
}
