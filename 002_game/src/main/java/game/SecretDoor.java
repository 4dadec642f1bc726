/*
 * A sliding door panel that hides a section: a slab mesh sits in a box of height 2*zScale and
 * rises by 1.9*zScale as it opens. The inherited state machine calls open() and close() once per
 * step to move openness, then setState switches the slab speed, the looping and stopping sounds,
 * and whether the door gets collision notifications from the player. While it closes, contacts
 * from above push the player out to one side of the slab and hurt them, getting lethal if they
 * repeat. isInside and getMasksFor use the same box to assign section masks by which side of the
 * door a point is on.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolObjMesh;
import game.particles.Smash;

import graphics.GFX;

import java.util.List;

import mechanics.AttackTarget;
import mechanics.CollisionNotifyable;
import mechanics.MotionAxis;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Operation;
import mechanics.editor.Scaleable;
import mechanics.editor.SectionAnalysisAABB;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

/**A wall-panel that slides up and down to hide a section.
 */
public class SecretDoor extends SectionSeparator implements FixedRotateable, Scaleable, Colorable, Customizable, CollisionNotifyable, StartResettable {
	
	/**Thickness of the door, relative to its y scale.*/
	protected static final float US_DOOR_DEPTH=0.125f;
	
	/**
	 * Half the vertical extent: the door's box and bounds reach from pos.z up to pos.z+2*zScale.
	 */
	protected float zScale;
	
	/**The amount by which this door is open. 0 is closed and 1 is open. Everything in between is considered "transition".*/
	protected float openness;
	
	/**The texture generation mode for the door mesh. Supports everything that {@link VolObjMesh} can do.*/
	protected VolObjMesh.TEXGEN texgen;
	
	/**Additional parameters specific to secret doors.*/
	public static enum ParametersExt {TEXGEN, TRANSITION_TIME, NOISE_LEVEL, FORCE_POSITIVE_SNAP}
	
	
	/**Grows each time the closing door hits the player; once it is high enough, the hit is lethal.*/
	protected float killTimer=0;
	
	/**
	 * Number of steps for a full open or close; with the default 30, openness changes by 1/32 per
	 * step.
	 */
	protected short transitionTime=30;
	/**
	 * When set, a crushed player is always pushed to the positive-y side of the slab, whatever
	 * side they stood on.
	 */
	protected boolean forcePositiveSnap=false;
	/**
	 * Scales both the volume and the reference distance of the door sounds.
	 */
	protected float noiseLevel=1f;
	
	
	/**X and Y axes. Z is always UP.*/
	protected V3D x, y;
	
	/**
	 * The moving slab; its transform is derived from pos, the scales, the axes and openness.
	 */
	protected VolObjMesh block;
	
	/**Constructs a closed door at the specified position.
	 * The door must be activated for it to open.
	 * @param pos	The door's position.
	 */
	public SecretDoor(V3D pos){
		// Fields used by makeBlock and updateDirectionVectors are set first, and the axis vectors
		// exist before the block is placed by updateBlockSpatial.
		super(pos,2147483636);
		xScale=128f;
		yScale=128f;
		zScale=128f;
		openness=0;
		angle=0f;
		texgen=VolObjMesh.TEXGEN.CAVE;
		x=new V3D();
		y=new V3D();
		updateDirectionVectors();
		block=makeBlock();
		block.setMixinParent(this);
		updateBlockSpatial();
	}
	
	/**Generates this door's block mesh.*/
	protected VolObjMesh makeBlock(){
		return new VolObjMesh(pos.clone(), "cube.obj", "cube.obj", "cube.obj", zScale, texgen, MotionAxis.Z, true);
	}
	
	/**Sets a vector to the block's position, its open/closed position being automatically taken into account.*/
	protected void blockPos(V3D target){
		// Closed, the slab centre is zScale above pos; fully open it is 2.9*zScale above, e.g. 128
		// and 371.2 with the default scale.
		target.set(pos).add(0,0,zScale*(1+openness*1.9));
	}
	
	protected void updateBlockPos(){
		blockPos(block.getPosition());
		block.transformationChanged((byte)1);
	}
	
	protected void updateBlockSpatial(){
		blockPos(block.getPosition());
		// The slab is as wide as the door, only an eighth of yScale thick and zScale tall.
		block.setScale(xScale, yScale*US_DOOR_DEPTH, zScale);
		block.getXVector().set(x);
		block.getYVector().set(y);
		block.getZVector().set(V3D.Z);
		block.transformationChanged((byte)7);
	}
	
	/**Updates the local axes according to the rotation around the z axis.*/
	protected void updateDirectionVectors(){
		// Angle 0 gives x=(1,0,0) and y=(0,1,0); at π/2, x=(0,-1,0) and y=(1,0,0), matching the
		// rotation about -z used in render.
		double h=Math.cos(angle), v=Math.sin(angle);
		x.set(h,-v,0);
		y.set(v, h,0);
	}
	
	@Override
	public void transformationChanged(byte mask) {
		if(isDestroyed()) return;
		if((mask & 4)!=0) updateDirectionVectors();
		if((mask & 7)!=0) updateBlockSpatial();
		if((mask & 0x18)!=0){
			block.color=color;
			block.setModel(0, block.getModelName(0), texgen.toString());
			block.transformationChanged((byte)8);
		}
	}
	
	@Override
	public void forceEagerEvaluation() {
		block.forceEagerEvaluation();
	}
	
	@Override
	public boolean notifyCollision(Entity geometry, SphereEntity object,
			V3D referencePoint, V3D referenceSpeed, V3D normal,
			double referenceRadius, double friction, byte topologyLevel, byte passIndex) {
		// Only slab contacts with a downward normal count, so the slab pressing from above, not a
		// side touch.
		if(geometry==block && normal.z()<0){
			if(object==Player.me){
				
				new Smash(Player.me.pos.clone(), GFX.RED, 10f);
				// Each hit adds 2 and step removes 1, so with one step between hits: 2, 1, 3, 2,
				// 4, ... and the seventh hit in a row reaches 8, over the lethal limit of 7.
				killTimer+=2f;
				double dy=Player.me.pos.clone().sub(pos).dot(y);
				// E.g. yScale 128 and radius 10 give minD 26; a player at dy=5 is moved 21 along y
				// to dy=26, and at dy=-5 to -26 unless positive snapping is forced.
				double minD=yScale*US_DOOR_DEPTH+Player.me.radius;
				if(Math.abs(dy)<minD){
					if(dy>=0 || forcePositiveSnap) dy=minD-dy;
					else dy=-minD-dy;
					Player.me.pos.add(y, dy);
				}
				// Knockback points horizontally from the slab centre towards the player.
				V3D imp=Player.me.pos.clone().sub(block.pos).z(0).normalize();
				if(killTimer>7) Player.me.hit(Float.MAX_VALUE, imp, 16.0);
				else Player.me.hit(10f, imp, 16.0);
			}
			else if(object instanceof AttackTarget.Target){
				((AttackTarget.Target) object).despawn();
			}
			// True only for slab contacts, whether or not the other body was the player or a
			// target.
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isInside(V3D position, double slack) {
		// A box of ±xScale along x and ±yScale along y, from pos.z up to 2*zScale, each widened by
		// slack.
		V3D offs=position.clone().sub(pos);
		if(
				Math.abs(offs.dot(x))<xScale+slack &&
				Math.abs(offs.dot(y))<yScale+slack &&
				offs.z()>=-slack &&
				offs.z()<zScale*2+slack
			) return true;
		return false;
	}
	
	@Override
	public void getMasksFor(List<SectionAnalysisAABB> objects, double slack) {
		for(SectionAnalysisAABB obj : objects){
			// Only objects still open for a mask are tested; the first match ORs in the mask for
			// its side (dy>0 or not) and clears vetoMask.
			if(obj.vetoMask){
				V3D offs=obj.position.clone().sub(pos);
				double dy=offs.dot(y);
				if(
						Math.abs(offs.dot(x))<xScale+slack &&
						offs.z()>=-slack &&
						offs.z()<zScale*2+slack &&
						Math.abs(dy)<yScale+slack
					){
					obj.fullMask.or(getSectionMask(dy>0, isFlipSidesEnabled()).bitFieldReadOnly());
					obj.vetoMask=false;
				}
			}
		}
	}
	
	@Override
	protected boolean open() {
		// Returns true once openness reaches 1; setState(2) then pins it to exactly 1.
		openness+=1.0/(transitionTime+2);
		if(openness>=1) return true;
		return false;
	}
	
	@Override
	protected boolean close() {
		openness-=1.0/(transitionTime+2);
		if(openness <=0) return true;
		return false;
	}
	
	@Override
	protected boolean canFlipDuringTransition() {
		return true;
	}
	
	@Override
	protected void setState(int newState) {
		if(newState==1){
			// The block moves zScale*1.9 over transitionTime+1 steps, both while opening and
			// while closing. Only the closing door is registered for crush
			// notifications; it is unregistered again once closed.
			block.speed.set(0,0, zScale*1.9/(transitionTime+1));
			// With noiseLevel 1 the loop plays at volume 0.5 and the default reference distance;
			// with 4, volume 1 and eight times that distance.
			Audio.loop("earth2", block.pos, 1, block.speed, Math.min(noiseLevel*.5,1), Audio.DEFAULT_REFERENCE_DISTANCE*Math.max(noiseLevel/2f,1)*noiseLevel);
		}else if(newState==2){
			block.speed.set(0,0,0);
			Audio.stop("earth2");
			Audio.play("earth6", block.pos, 1, block.speed, Math.min(noiseLevel,1), Audio.DEFAULT_REFERENCE_DISTANCE*Math.max(noiseLevel,1)*noiseLevel);
			openness=1;
			updateBlockPos();
		}else if(newState==3){
			block.speed.set(0,0, -zScale*1.9/(transitionTime+1));
			Audio.loop("earth2", block.pos, 1, block.speed, Math.min(noiseLevel*.5,1), Audio.DEFAULT_REFERENCE_DISTANCE*Math.max(noiseLevel/2f,1)*noiseLevel);
			// Registering here, and unregistering in state 0 and in reset, limits crush handling
			// to the closing phase.
			Player.me.addCollisionNotifyable(this);
		}else if(newState==0){
			block.speed.set(0,0,0);
			// The closing thud is skipped when state 0 is entered before the door has started.
			if(isStarted()){
				Audio.stop("earth2");
				Audio.play("earth6", block.pos, 1, block.speed, Math.min(noiseLevel,1), Audio.DEFAULT_REFERENCE_DISTANCE*Math.max(noiseLevel,1)*noiseLevel);
			}
			openness=0;
			updateBlockPos();
			Player.me.removeCollisionNotifyable(this);
		}
		super.setState(newState);
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		// Only stores values; the slab and bounds follow once transformationChanged runs with one
		// of the low three bits.
		this.xScale=xScale; this.yScale=yScale; this.zScale=zScale;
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
		// Axes and slab update only through transformationChanged with bit 4.
		this.angle=(float) rotation;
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
	public void step() {
		// Lowers the crush counter by one per step down to 0, so spaced-out hits stay non-lethal.
		if(killTimer>0){
			--killTimer;
			if(killTimer<=0) killTimer=0;
		}
		super.step();
	}
	
	@Override
	public void render() {
		// Drawn only before start: two blue squares marking the bottom and top of the door box, at
		// 0.01 and 1.99 times zScale.
		if(!isStarted()){
			GL2 gl=GFX.gl;
			gl.glPushMatrix();
			gl.glTranslated(pos.x(),pos.y(),pos.z());
			// Converts radians to degrees and turns about -z to match updateDirectionVectors.
			gl.glRotatef(angle*57.29578f,0,0,-1);
			gl.glScalef(xScale,yScale,zScale);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glTranslated(0, 0, 0.01);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GEQUAL,.9f);
			GFX.tex("transp").enable(0);
			gl.glColor4f(0,0,1,1);
			GFX.unitSquare.render();
			gl.glTranslated(0,0,1.98);
			GFX.unitSquare.render();
			GFX.texDisable();
			// Alpha test and culling state are restored so later draws are unaffected.
			gl.glAlphaFunc(GL2.GL_GEQUAL,1);
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glPopMatrix();
		}
	}
	
	@Override
	public V3D getYVector() {
		return y;
	}
	
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName == ParametersExt.TEXGEN) return texgen;
		else if(propertyName == ParametersExt.TRANSITION_TIME) return transitionTime;
		else if(propertyName == ParametersExt.NOISE_LEVEL) return noiseLevel;
		else if(propertyName == ParametersExt.FORCE_POSITIVE_SNAP) return forcePositiveSnap;
		else return super.getParameterValue(propertyName);
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
			throws Operation.OperationFailedException {
		// Values must already have the field's boxed type; a mismatch throws ClassCastException.
		if(propertyName == ParametersExt.TEXGEN) texgen=(VolObjMesh.TEXGEN)value;
		else if(propertyName == ParametersExt.TRANSITION_TIME) transitionTime=(Short)value;
		else if(propertyName == ParametersExt.NOISE_LEVEL) noiseLevel=(Float)value;
		else if(propertyName == ParametersExt.FORCE_POSITIVE_SNAP) forcePositiveSnap=(Boolean)value;
		else super.setParameterValue(propertyName, value);
	}

	@Override
	public Enum<?>[] getParameterNames() {
		// Inherited names come first, followed by the door-specific ones.
		return Calc.mergeArrays(Enum.class, super.getParameterNames(), ParametersExt.values());
	}
	
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		if(propertyName instanceof ParametersExt) return true;
		else return super.isParameterEnabled(propertyName);
	}

	@Override
	public void reset() {
		// Puts the slab back to closed and motionless, stops the loop and drops crush
		// notifications, whatever the state was.
		super.reset();
		Audio.stop("earth2");
		Player.me.removeCollisionNotifyable(this);
		openness=0;
		block.speed.set(0,0,0);
		updateBlockPos();
	}
	
	@Override
	public double getMinimumX() {
		// sqrt(2)*max(xScale,yScale) covers the rotated footprint at any angle, since a corner is
		// at most that far from pos.
		return pos.x()-Calc.SQRT_2*Math.max(xScale, yScale);
	}

	@Override
	public double getMinimumY() {
		return pos.y()-Calc.SQRT_2*Math.max(xScale, yScale);
	}

	@Override
	public double getMinimumZ() {
		return pos.z();
	}

	@Override
	public double getMaximumX() {
		return pos.x()+Calc.SQRT_2*Math.max(xScale, yScale);
	}

	@Override
	public double getMaximumY() {
		return pos.y()+Calc.SQRT_2*Math.max(xScale, yScale);
	}

	@Override
	public double getMaximumZ() {
		return pos.z()+zScale*2;
	}
}
