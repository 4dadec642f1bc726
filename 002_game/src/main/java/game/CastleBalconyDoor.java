/*
 * Models a swinging double door from two hub meshes and two hidden collision blocks. updateGeom
 * places these children from pos, angle, the three scales and the signed openAngle. open and close
 * advance openAngle by one increment per call and return true when done, and setState plays sounds
 * and snaps the angle for states 0 and 2. A TriggerOn push or a hit picks the swing side by
 * comparing the cause's direction with the door's y axis. Alarm 0 later pushes TriggerOff. The
 * leaves are drawn as batched render units, rebuilt lazily after updateGeom marks them outdated;
 * the threshold quads are drawn directly, and only before start.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolBlock;
import game.environment.VolObjMesh;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.MatrixStack;
import graphics.Model;

import java.util.List;

import mechanics.AttackTarget;
import mechanics.MotionAxis;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Scaleable;
import mechanics.editor.SectionAnalysisAABB;

import util.Calc;
import util.V3D;

/**
 * A double door like the ones on the balcony of the castle.
 */
public class CastleBalconyDoor extends SectionSeparator implements FixedRotateable, Scaleable, AttackTarget.HitListener, RenderUnitOwner.Mixed {

	/**
	 * Sizes in model units, multiplied by the per-axis scale (1000 by default), e.g. hub width
	 * 16*0.012*1000 = 192 world units.
	 */
	static final float US_HUB_WIDTH = 16 * 0.012f; // World unit size
	static final float US_HUB_DEPTH = 2 * 0.012f;
	static final float US_HUB_HEIGHT = 16 * 0.012f;
	static final float US_THRESHOLD_DEPTH = 8 * 0.012f; 
	static final float US_DOOR_WIDTH = 0.08475f;
	static final float US_DOOR_DEPTH = 2 * 0.004f;
	static final float US_DOOR_HEIGHT_EST = 0.142f;
	/**
	 * A fully open leaf stands 90 degrees from its closed position.
	 */
	private static final float MAXIMUM_ANGLE = (float)Math.PI/2;
	static final Model doorModel = StaticModel.procureStaticModel("castleBalconyDoor.obj");
	float zScale;
	/**
	 * Signed swing angle whose sign follows openSide while opening; close walks it back to exactly
	 * 0.
	 */
	float openAngle;
	/**
	 * +1 or -1, the side along y the leaves swing toward.
	 */
	byte openSide = +1;
	// Number of steps we take to open the doors
	byte openTime = 20;
	AuxTarget target;
	/**
	 * Unit vectors in the floor plane recomputed from angle; x runs across the doorway and y
	 * through it.
	 */
	V3D x;
	V3D y;
	VolBlock[] doorBlocks;
	VolObjMesh[] hubModels;
	/**
	 * One render-unit array per leaf, created on first validation and released on destroy.
	 */
	RenderUnit[][] doorRenderUnits;
	boolean doorRenderUnitsOutdated;
	
	public CastleBalconyDoor(V3D pos) {
		super(pos, 2147483636);
		xScale = 1000f;
		yScale = 1000f;
		zScale = 1000f;
		openAngle = angle = 0;
		x = new V3D();
		y = new V3D();
		
		// Must run before updateGeom, which copies x and y into the children.
		updateDirectionVectors();
		
		doorRenderUnits = null;
		doorRenderUnitsOutdated = true;

		hubModels = new VolObjMesh[2];
		
		hubModels[0] = new VolObjMesh(pos.clone(), "castleBalconyDoorHub.obj", "castleBalconyDoorHub.obj", 1000.0, VolObjMesh.TEXGEN.OFF, MotionAxis.NONE, true);
		hubModels[0].setMixinParent(this);
		hubModels[1] = new VolObjMesh(pos.clone(), "castleBalconyDoorHub.obj", "castleBalconyDoorHub.obj", 1000.0, VolObjMesh.TEXGEN.OFF, MotionAxis.NONE, true);
		hubModels[1].setMixinParent(this);
		
		doorBlocks = new VolBlock[2];
		
		doorBlocks[0] = new VolBlock(pos.clone());
		doorBlocks[0].setMixinParent(this);
		// The blocks only collide; the leaves are drawn through the batched door model.
		doorBlocks[0].visible = false;
		doorBlocks[1] = new VolBlock(pos.clone());
		doorBlocks[1].setMixinParent(this);
		doorBlocks[1].visible = false;
		
		updateGeom();
	}
	
	@Override
	public Object push(Linkable source, Object message) {
		if(message == Linkable.DefaultMessage.TriggerOn){
			// A source on the -y side gives +1, so the leaves swing away from whatever triggered
			// them.
			openSide = (byte) (pos.clone().sub(source.getPosition()).dot(y) > 0 ? +1 : -1);
			openTime = 20; // Default for a switch that opens the door
		}
		return super.push(source, message);
	}
	
	/**
	 * Leaf i uses dir +1 then -1, and hub 1 has x and y reversed to face the other way. Each
	 * leaf's tx is the closed x rotated by dir*openAngle, and the block centre hangs half a door
	 * width in from the hinge at pos + x*dir*width. Closed at default scale, leaf 0's centre is
	 * 42.375 along x, half of 84.75. hingeOffset shifts the pivot to the leaf face on the opening
	 * side.
	 */
	private void updateGeom() {
		byte dir = +1;
		for (int i = 0; i < 2; i++) {
			hubModels[i].getPosition().set(pos);
			hubModels[i].setScale(xScale, yScale, zScale);
			hubModels[i].getXVector().set(x);
			hubModels[i].getYVector().set(y);
			hubModels[i].getZVector().set(V3D.Z);
			if(i == 1){
				hubModels[i].getXVector().reverse();
				hubModels[i].getYVector().reverse();
			}
			// Mask 7 covers all three low bits, the full set this class's own
			// transformationChanged reacts to.
			hubModels[i].transformationChanged((byte)7);
			V3D tx = new V3D(Calc.fastCos(angle + dir * openAngle), -Calc.fastSin(angle + dir * openAngle), 0);
			V3D ty = new V3D(-tx.y(), tx.x(), 0);
			float hingeOffset = yScale * US_DOOR_DEPTH/2 * Math.signum(openAngle);
			doorBlocks[i].speed.set(0,0,0);
			doorBlocks[i].getPosition().set(pos).add(x, dir * xScale * US_DOOR_WIDTH)
					.add(y, hingeOffset).add(tx, -dir * xScale * US_DOOR_WIDTH / 2)
					.add(ty, -hingeOffset);
			// Centre raised by half the height and scale given as half extents, so the block's
			// bottom sits at pos.z.
			doorBlocks[i].getPosition().p[2] += zScale * US_DOOR_HEIGHT_EST/2;
			doorBlocks[i].setScale(xScale * US_DOOR_WIDTH / 2, yScale * US_DOOR_DEPTH / 2, zScale * US_DOOR_HEIGHT_EST / 2);
			doorBlocks[i].getXVector().set(tx);
			doorBlocks[i].getYVector().set(ty);
			doorBlocks[i].getZVector().set(V3D.Z);
			doorBlocks[i].transformationChanged((byte)7);
			dir = -1;
		}
		doorRenderUnitsOutdated = true;
	}

	@Override
	public void start() {
		super.start();
		
		// The target can be hit only from between 48 below and 256 above the door base, and its
		// hardness is 0 only in state 0.
		target = new AuxTarget(pos.clone(), this, 0, !isLocked(), false) {
			@Override
			public boolean isTargetable(V3D fromPos){
				if(!super.isTargetable(fromPos) || fromPos.z() <= pos.z() - 48.0 || fromPos.z() >= pos.z() + 256.0)return false;
				return true;
			}
			@Override
			public int getHardness() {
				final int s = CastleBalconyDoor.this.getState();
				return s == 0 ? 0 : 3;
			}
		};
		target.setSectionMask(getSectionMask());
		setTargetPos(target.pos);
		target.isHostile = false;
		target.mass = 0;
		target.setHitListener(CastleBalconyDoor.this);
		target.radius = xScale * US_DOOR_WIDTH*0.75;
	}
	
	@Override
	public void reset() {
		super.reset();
		openSide = +1;
		openTime = 20;
		// The target exists only after start; destroying it lets the next start build a fresh one.
		if(this.target != null){
			this.target.destroy();
			this.target = null;
		}
	}

	private void setTargetPos(V3D adjPos) {
		// 0.06*zScale above the base, 60 units at the default scale.
		adjPos.set(pos).add(0, 0, zScale * 0.06);
	}
	
	private void updateDirectionVectors(){
		// angle 0 gives x=(1,0,0) and y=(0,1,0); positive angles turn clockwise seen from +z,
		// matching the -z rotation axis used when drawing.
		double h = Math.cos(angle);
		double v = Math.sin(angle);

		x.set(h, -v, 0);
		y.set(v, h, 0);
	}
	
	/**
	 * Opens or closes the door, optionally instantly, and sets the side it
	 * opens to unless openSide is 0.
	 */
	public void setOpen(boolean open, byte openSide, boolean instant, int timeUntilClose) {
		// Passing 0 keeps the previous side.
		if (openSide != 0)
			this.openSide = openSide;
		if (open) {
			this.shouldBeOpen = true;
			if (instant) {
				setState(2);
			}
			// Alarm 0 leads to alarmTriggered(0), which pushes TriggerOff to close the door again.
			alarm[0] = (short) (timeUntilClose);
		} else {
			this.shouldBeOpen = false;
			if (instant) {
				setState(0);
			}
		}
	}
	
	@Override
	public void transformationChanged(byte mask){
		// Skipped while destroyed; revive rebuilds the geometry instead.
		if(!isDestroyed()){
			// Bit 4 requires fresh direction vectors before updateGeom reads them.
			if((mask & 4) != 0){
				updateDirectionVectors();
			}
			if((mask & 7) != 0){
				updateGeom();
			}
		}
	}
	
	@Override
	public void forceEagerEvaluation(){
		for(int i = 0; i < 2; i++){
			doorBlocks[i].forceEagerEvaluation();
			hubModels[i].forceEagerEvaluation();
		}
	}

	@Override
	public void destroy(){
		super.destroy();
		invalidateRenderUnits();
	}
	
	@Override
	public void revive(){
		super.revive();
		updateGeom();
	}

	@Override
	public boolean isInside(V3D position, double slack) {
		// Box test in door-local axes, each bound widened by slack; at default scale that is
		// |x|<96, |y|<48 and 0<=z<=192.
		V3D offs = position.clone().sub(pos);
		
		if(Math.abs(offs.dot(x)) >= xScale * US_HUB_WIDTH / 2 + slack)return false;
		if(Math.abs(offs.dot(y)) >= yScale * US_THRESHOLD_DEPTH / 2 + slack)return false;
		if(offs.z() < -slack || offs.z() > zScale * US_HUB_HEIGHT + slack)return false;
	
		return true;
	}

	@Override
	public void getMasksFor(List<SectionAnalysisAABB> objects, double slack) {
		for(SectionAnalysisAABB obj : objects){
			// Only objects still vetoing are considered, and a match clears the flag, so each
			// object takes a mask from at most one door.
			if(!obj.vetoMask)continue;
			
			V3D offs = obj.position.clone().sub(pos);
			double dy = offs.dot(y);
			
			if(Math.abs(offs.dot(x)) >= xScale * US_HUB_WIDTH / 2 + slack)continue;
			if(offs.z() < -slack || offs.z() >= zScale * US_HUB_HEIGHT + slack)continue;
			
			if(Math.abs(dy) < yScale * US_THRESHOLD_DEPTH / 2 + slack){
				// The object receives the mask for the side of the threshold it stands on.
				obj.fullMask.or(getSectionMask(dy > 0, isFlipSidesEnabled()).bitFieldReadOnly());
				obj.vetoMask = false;
			}
		}
	}
	
	@Override
	protected boolean open() {
		// Each call adds MAXIMUM_ANGLE/openTime, 4.5 degrees when openTime is 20. On reaching 90
		// degrees it returns true without redrawing; setState(2) then sets the exact angle.
		openAngle += openSide * MAXIMUM_ANGLE / openTime;
		if (openSide*openAngle >= MAXIMUM_ANGLE) {
			return true;
		}
		updateGeom();
		return false;
	}
	
	@Override
	protected boolean close() {
		// Closing always moves PI/40 (4.5 degrees) per call whatever the opening speed, about 20
		// calls from fully open, clamped to exactly 0.
		if (openAngle > 0) {
			openAngle -= (float) (Math.PI/40);
			if (openAngle <= 0) {
				openAngle = 0;
				return true;
			}
		} else if (openAngle < 0) {
			openAngle += (float) (Math.PI/40);
			if (openAngle >= 0) {
				openAngle = 0;
				return true;
			}
		}
		
		updateGeom();
		return false;
	}
	
	@Override
	protected void setState(int newState){
		// Sounds come from the middle of the door's height.
		V3D cen = pos.clone().add(0,0,zScale * US_DOOR_HEIGHT_EST/2);
		if (newState == 1) {
			Audio.play("roomDoorOpen", cen, 1.0, null, 1.0);
		} else if (newState == 2) {
			openAngle = MAXIMUM_ANGLE * openSide;
			updateGeom();
		} else if (newState == 3) {
			Audio.play("roomDoorClose", cen, 1.0, null, 1.0);
		} else if (newState == 0) {
			// The shut sound plays only after start, so editor resets stay silent.
			if(isStarted())Audio.play("roomDoorShut", cen, 1.0, null, 1.0);
			openAngle = 0;
			updateGeom();
		}
		super.setState(newState);
	}
	
	@Override
	public void setScale(float xScale, float yScale, float zScale){
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}
	
	@Override
	public float getZScale(){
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
		return 0.0f;
	}

	@Override
	public double getAxisY() {
		return 0.0f;
	}

	@Override
	public double getAxisZ() {
		return 1.0f;
	}
	
	@Override
	public void alarmTriggered(int index) {
		if (index == 0) {
			push(this, Linkable.DefaultMessage.TriggerOff);
		}
	}
	
	@Override
	public void step(){
		super.step();
		
		if(target != null){
			// Hittable only while the door is meant to be closed and is unlocked.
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
		// Threshold markers show only in the editor; once started, only the batched leaves remain.
		if (isStarted())
			return;
		
		GL2 gl = GFX.gl;

		gl.glColor3fv(color, 0);

		gl.glPushMatrix();

		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glRotatef(angle * (float) (180 / Math.PI), 0, 0, -1);
		gl.glScalef(xScale, yScale, zScale);
		// In this scaled space the two squares sit at local z 0.01 and 1.99, about 1 and 191 units
		// up at default scale, inside the 192 hub height.
		gl.glScalef(US_THRESHOLD_DEPTH, US_THRESHOLD_DEPTH / 2, US_THRESHOLD_DEPTH);
		
		// Draw textured sides
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_ALPHA_TEST);
		gl.glAlphaFunc(GL2.GL_GEQUAL, 0.9f);
		GFX.tex("transp").enable(0);
		gl.glColor4f(0f, 0f, 1f, 1f);
		gl.glTranslated(0, 0, 0.01);
		GFX.unitSquare.render();
		gl.glTranslated(0, 0, +1.98);
		GFX.unitSquare.render();
		
		GFX.texDisable();
		gl.glAlphaFunc(GL2.GL_GEQUAL, 1f);
		gl.glDisable(GL2.GL_ALPHA_TEST);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
	
		gl.glPopMatrix();
	}

	private void validateRenderUnits() {
		if (!doorRenderUnitsOutdated){
			return;
		}

		// Repeats the placement updateGeom gives the blocks, in model space. Each leaf shifts
		// dir*door width to its hinge, leaf 1 turns by PI, and an open leaf pivots about a point
		// hingeOffset off in y. The push and pop restore the base transform after leaf 0.
		MatrixStack modelMatrix = new MatrixStack(2, "CastleBalconyDoorMV");
		
		modelMatrix.translated(pos.x(), pos.y(), pos.z());
		modelMatrix.rotatef(angle, 0, 0, -1);
		modelMatrix.scalef(xScale, yScale, zScale);
		
		modelMatrix.push();
		
		if (this.doorRenderUnits == null){
			this.doorRenderUnits = new RenderUnit[2][];
		}

		byte dir = +1;
		
		for (int i = 0; i < 2; i++) {
			modelMatrix.translatef(US_DOOR_WIDTH*dir, 0, 0);

			if(i == 1)modelMatrix.rotatef((float)Math.PI, 0, 0, -1);
			
			if(openAngle != 0){
				float hingeOffset = US_DOOR_DEPTH/2 * Math.signum(openAngle);
				modelMatrix.translatef(0, dir * hingeOffset, 0);
				modelMatrix.rotatef(dir * openAngle, 0, 0, -1);
				modelMatrix.translatef(0, -dir * hingeOffset, 0);
			}
			
			// The first validation creates units through the batcher; later ones only update their
			// transforms.
			if (this.doorRenderUnits[i] == null){
				this.doorRenderUnits[i] = OpaqueGeometryBatcher.me
						.putModel(this, doorModel, true, modelMatrix, null);
			}else{
				RenderUnit.setTransformation(this.doorRenderUnits[i], modelMatrix, null,
						doorModel.getFaceMaterials(), null);
			}
			
			if(i == 0)modelMatrix.pop();
			dir = -1;
		}
		
		doorRenderUnitsOutdated = false;
	}

	private void invalidateRenderUnits() {
		// Nulling the arrays makes the next validation create new units once revive's updateGeom
		// marks them outdated.
		if (this.doorRenderUnits != null) {
			RenderUnit.destroy(this.doorRenderUnits[0]);
			RenderUnit.destroy(this.doorRenderUnits[1]);
		}
		this.doorRenderUnits = null;
	}

	public V3D getXVector() {
		return x;
	}
	
	@Override
	public V3D getYVector() {
		return y;
	}
	
	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
		// Pushing with itself as source gives a zero offset, so push sets openSide to -1 and
		// openTime to 20; both are overwritten below when the push succeeds.
		final boolean result = (Boolean)push(this, Linkable.DefaultMessage.TriggerOn);

		if (result){
			openSide = (byte) (impulse.dot(y) > 0 ? +1 : -1);
			if (getState() == 0) {
				// 40/impulseLen -> value in range
				openTime = (byte) (int) Calc.limit(40/(impulse.len()*multiplicator), 2, 20);
				for (int i = 0; i < 2; i++) {
					// Gives the blocks a velocity toward the opening side, which the next
					// updateGeom resets to zero.
					doorBlocks[i].speed.set(this.getYVector()).multiply(2*openSide * US_DOOR_DEPTH * yScale);
				}
			}
			// Ninety steps later, alarm 0 pushes TriggerOff.
			alarm[0] = 90;
		}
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
		return Calc.mergeArrays(RenderUnit.class, doorRenderUnits[0], doorRenderUnits[1]);
	}
	
	@Override
	public double getMinimumX() {
		// Half the diagonal of a square with the larger footprint side, so the box covers any
		// rotation; at default scale that is 192*1.414/2, about 135.8.
		return pos.x() - (Calc.SQRT_2 * Math.max(xScale * US_HUB_WIDTH, yScale * US_THRESHOLD_DEPTH)) / 2;
	}
	
	@Override
	public double getMinimumY() {
		return pos.y() - (Calc.SQRT_2 * Math.max(xScale * US_HUB_WIDTH, yScale * US_THRESHOLD_DEPTH)) / 2;
	}
	
	@Override
	public double getMinimumZ() {
		return pos.z();
	}

	@Override
	public double getMaximumX() {
		return pos.x() + (Calc.SQRT_2 * Math.max(xScale * US_HUB_WIDTH, yScale * US_THRESHOLD_DEPTH)) / 2;
	}
	
	@Override
	public double getMaximumY() {
		return pos.y() + (Calc.SQRT_2 * Math.max(xScale * US_HUB_WIDTH, yScale * US_THRESHOLD_DEPTH)) / 2;
	}
	
	@Override
	public double getMaximumZ() {
		return pos.z() + zScale * US_HUB_HEIGHT; 
	}
}
