/*
 * Runs a swinging room door that separates sections. It is made of a hub mesh, an invisible
 * collision block for the leaf, batched render units for the door model and an auxiliary attack
 * target. Triggers, hits and setOpen choose the swing side and speed, the superclass drives open
 * and close, and setState plays sounds and snaps the angle on state changes. Every change to
 * placement or openAngle goes through updateGeom, which moves the hub and block and marks the
 * render units outdated so validateRenderUnits rebuilds them lazily. The x and y vectors, derived
 * from angle, are shared by geometry, side tests and section masks.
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

public class CastleRoomDoor extends SectionSeparator implements FixedRotateable,Scaleable,AttackTarget.HitListener,RenderUnitOwner.Mixed {
	/*Measurements in unit scale*/
	static final float US_HUB_WIDTH=.096f;//in X
	static final float US_HUB_DEPTH=.024f;//in Y
	static final float US_HUB_HEIGHT=.192f;//in Z
	static final float US_THRESHOLD_DEPTH=.096f;//in Y
	static final float US_DOOR_WIDTH=.084f;//in X
	static final float US_DOOR_DEPTH=.006f;//in Y
	static final float US_DOOR_HEIGHT_EST=.142f;//in Z
	private static final float MAXIMUM_ANGLE=(float)(Math.PI/2);
	static final Model doorModel=StaticModel.procureStaticModel("castleRoomDoor.obj");
	
	float zScale;
	float openAngle;
	/**
	 * Sign of openAngle when the door is fully open, +1 or -1; chosen so the door swings away from
	 * what opened it.
	 */
	byte openSide=1;
	/**
	 * Number of open() calls needed to reach full open; reset to 20 by triggers and reset, and
	 * shortened by hard hits.
	 */
	byte openTime=20;
	AuxTarget target;//Targetability and hostility
	
	/**
	 * Horizontal unit vectors across and through the doorway, rebuilt from angle by
	 * updateDirectionVectors.
	 */
	V3D x,y;
	
	VolBlock doorBlock;
	VolObjMesh hubModel;
	boolean doorRenderUnitsOutdated;
	RenderUnit[] doorRenderUnits;
	
	public CastleRoomDoor(V3D pos){
		super(pos,Integer.MAX_VALUE-11);
		xScale=yScale=zScale=1000;
		openAngle=0;
		angle=0;
		doorRenderUnits=null;
		doorRenderUnitsOutdated=true;
		x=new V3D();
		y=new V3D();
		updateDirectionVectors();
		hubModel=new VolObjMesh(pos.clone(),"castleRoomDoorHub.obj","castleRoomDoorHub.obj",1000,VolObjMesh.TEXGEN.OFF,MotionAxis.NONE,true);
		hubModel.setMixinParent(this);
		doorBlock=new VolBlock(pos.clone());
		doorBlock.setMixinParent(this);
		doorBlock.visible=false;
		updateGeom();//Includes the resetting of the $VolBlock to closed state
	}
	
	@Override public Object push(Linkable source,Object message){
		if(message==Linkable.DefaultMessage.TriggerOn){
			// The door swings away from the source: with the source on the -y side, the dot
			// product is positive and openSide becomes +1.
			openSide=(byte)(pos.clone().sub(source.getPosition()).dot(y)>0?1:-1);
			openTime=20;
		}
		return super.push(source,message);
	}
	
	private void updateGeom(){
		//Update the $VolObjMesh
		hubModel.getPosition().set(pos);
		hubModel.setScale(xScale,yScale,zScale);
		hubModel.getXVector().set(x);
		hubModel.getYVector().set(y);
		hubModel.getZVector().set(V3D.Z);
		hubModel.transformationChanged((byte)7);//Perform all updating
		//The following vectors define the rotated door orientation
		V3D tx=new V3D(Calc.fastCos(angle+openAngle),-Calc.fastSin(angle+openAngle),0);
		V3D ty=new V3D(-tx.y(),tx.x(),0);
		// The hinge sits at the +x edge, shifted half the leaf depth toward the opening side, so
		// the leaf turns about its face edge; it is 0 when closed because signum(0) is 0.
		float hingeOffset=(yScale*US_DOOR_DEPTH/2)*Math.signum(openAngle);
		//Update $VolBlock
		doorBlock.speed.set(0,0,0);
		// Goes to the hinge, then back half a width and half a depth along the rotated frame,
		// which is where the turned leaf's centre lies; with openAngle 0, tx equals x and
		// hingeOffset is 0, so the centre lands on pos.
		doorBlock.getPosition().set(pos).add(x,US_DOOR_WIDTH*xScale/2)
				.add(y,hingeOffset).add(tx,-US_DOOR_WIDTH*xScale/2).add(ty,-hingeOffset);
		doorBlock.getPosition().p[2]+=(US_DOOR_HEIGHT_EST*zScale/2);
		// Block scales are half extents, and the height is only an estimate.
		doorBlock.setScale(xScale*US_DOOR_WIDTH/2,yScale*US_DOOR_DEPTH/2,zScale*US_DOOR_HEIGHT_EST/2);
		doorBlock.getXVector().set(tx);
		doorBlock.getYVector().set(ty);
		doorBlock.getZVector().set(V3D.Z);
		doorBlock.transformationChanged((byte)7);
		//Update rendering
		doorRenderUnitsOutdated=true;
	}
	
	@Override public void start(){
		super.start();
		//Start the auxiliary target
		target=new AuxTarget(pos.clone(),this,0,!isLocked(),false){
			// Targetable only when the base check passes and the attacker is between 48 below and
			// 160 above the door base.
			@Override public boolean isTargetable(V3D fromPos){
				if(super.isTargetable(fromPos))
					//Check if it's in range
					if(fromPos.z()>pos.z()-48&&fromPos.z()<pos.z()+160)
						return true;
				return false;
			}
			@Override public int getHardness(){
				// A closed door (state 0) reports hardness 0; every other state reports 3.
				int s=CastleRoomDoor.this.getState();
				if(s==0)return 0;
				else return 3;
			}
		};
		target.setSectionMask(getSectionMask());
		setTargetPos(target.pos);
		target.isHostile=false;
		target.mass=0;
		target.setHitListener(this);
		target.radius=xScale*US_DOOR_WIDTH/2;//Estimate!
	}
	
	@Override public void reset(){
		super.reset();
		openSide=1;
		openTime=20;
		// start builds a new target, so reset drops the old one.
		if(target!=null){
			target.destroy();
			target=null;
		}
	}
	
	private void setTargetPos(V3D adjPos){
		// The aim point is 4% of zScale above the base: 40 units at the default scale of 1000.
		adjPos.set(pos).add(0,0,zScale*.04);
	}
	
	private void updateDirectionVectors(){
		// Clockwise convention matching rotatef(angle,0,0,-1): at angle 0, x=(1,0,0) and
		// y=(0,1,0).
		double h=Math.cos(angle),v=Math.sin(angle);
		x.set(h,-v,0);
		y.set(v,h,0);
	}

	@Override public void transformationChanged(byte mask) {
		if(!isDestroyed()){
			// Bit 4 is the only bit that rebuilds x and y; any of the low three bits rebuilds the
			// geometry.
			if((mask&4)!=0)updateDirectionVectors();
			if((mask&7)!=0)updateGeom();
		}
	}
	
	@Override public void forceEagerEvaluation(){
		doorBlock.forceEagerEvaluation();hubModel.forceEagerEvaluation();
		validateRenderUnits();
	}
	
	@Override public void destroy(){
		super.destroy();
		invalidateRenderUnits();
	}
	
	@Override public void revive(){
		super.revive();
		updateGeom();
	}

	@Override public boolean isInside(V3D position,double slack) {
		V3D offs=position.clone().sub(pos);
		// Box test in the door's frame against the hub footprint and height, widened on every side
		// by slack.
		if(Math.abs(offs.dot(x))<xScale*US_HUB_WIDTH/2+slack)
			if(Math.abs(offs.dot(y))<yScale*US_HUB_WIDTH/2+slack)
				if(offs.z()>=-slack&&offs.z()<=zScale*US_HUB_HEIGHT+slack)
		return true;
		return false;
	}
	
	@Override public void getMasksFor(List<SectionAnalysisAABB> objects,double slack){
		for(SectionAnalysisAABB obj:objects)
			if(obj.vetoMask){
				V3D offs=obj.position.clone().sub(pos);
				double dy=offs.dot(y);
				if(Math.abs(offs.dot(x))<xScale*US_HUB_WIDTH/2+slack)
					if(offs.z()>=-slack&&offs.z()<zScale*US_HUB_HEIGHT+slack)
						if(Math.abs(dy)<yScale*US_HUB_WIDTH/2+slack){
					obj.fullMask.or(getSectionMask(dy>0,isFlipSidesEnabled()).bitFieldReadOnly());
					obj.vetoMask=false;
				}
			}
	}
	
	@Override protected boolean open() {
		// Each call adds MAXIMUM_ANGLE/openTime; with openTime 20 that is about 0.0785 rad, so the
		// 20th call reaches 90 degrees and returns true without updating geometry.
		openAngle+=openSide*MAXIMUM_ANGLE/openTime;
		if(openSide*openAngle>=MAXIMUM_ANGLE)return true;
		updateGeom();
		return false;
	}
	
	@Override protected boolean close() {
		// Steps toward 0 by MAXIMUM_ANGLE/20 per call from whichever side is open, clamping to
		// exactly 0 on the last step.
		if(openAngle>0){
			openAngle-=.07853982f;
			if(openAngle<=0){
				openAngle=0;
				return true;
			}
		}else if(openAngle<0){
			openAngle+=.07853982f;
			if(openAngle>=0){
				openAngle=0;
				return true;
			}
		}
		updateGeom();
		return false;
	}
	
	public void setOpen(boolean open,byte openSide,boolean instant,int timeUntilClose){
		// An openSide of 0 keeps the current swing side.
		if(openSide!=0)this.openSide=openSide;
		if(open){
			shouldBeOpen=true;
			// instant jumps straight to state 2 or 0; alarm 0 later fires alarmTriggered, which
			// sends TriggerOff.
			if(instant)setState(2);
			alarm[0]=(short)timeUntilClose;
		}else{
			shouldBeOpen=false;
			if(instant)setState(0);
		}
	}
	
	@Override protected void setState(int newState){
		// Sounds come from the middle of the door height.
		V3D cen=pos.clone().add(0,0,zScale*US_DOOR_HEIGHT_EST/2);
		if(newState==1){
			Audio.play("roomDoorOpen",cen,1f,null,1);
		}else if(newState==2){
			// State 2 snaps to full open on the current side; state 0 snaps shut and plays its
			// sound only once started, so setting state before start is silent.
			openAngle=openSide*MAXIMUM_ANGLE;
			updateGeom();
		}else if(newState==3){
			Audio.play("roomDoorClose",cen,1f,null,1);
		}else if(newState==0){
			if(isStarted())
				Audio.play("roomDoorShut",cen,1f,null,1);
			openAngle=0;
			updateGeom();
		}
		super.setState(newState);
	}

	@Override public void setScale(float xScale,float yScale,float zScale) {
		// Only stores the scales; the geometry follows on the next transformationChanged.
		this.xScale=xScale;this.yScale=yScale;this.zScale=zScale;
	}
	@Override public float getZScale(){
		return zScale;
	}
	@Override public double getRotation() {
		return angle;
	}
	@Override public void setRotation(double rotation) {
		angle=(float)rotation;
	}
	@Override public double getAxisX() {
		return 0;
	}
	@Override public double getAxisY() {
		return 0;
	}
	@Override public double getAxisZ() {
		return 1;
	}
	
	/**
	 * The door is its own source here, so push leaves openSide unchanged for TriggerOff.
	 */
	@Override public void alarmTriggered(int index){
		if(index==0)//Time to close again
			push(this,Linkable.DefaultMessage.TriggerOff);
	}
	
	@Override public void beginStep(){
		super.beginStep();
	}
	
	@Override public void step(){
		super.step();
		//Targeting
		if(target!=null){
			// The door can be struck only while it should stay shut and is unlocked; its aim point
			// follows the door and never drifts.
			target.isTargetable=!shouldBeOpen()&&!isLocked();
			setTargetPos(target.pos);
			target.speed.set(0,0,0);
		}
	}
	
	@Override public void render(){
		validateRenderUnits();
		renderBatchlessGeometry();
	}
	
	@Override public void renderBatchlessGeometry(){
		// Before start, only two blue alpha-tested squares are drawn, scaled to the hub's half
		// extents, at 0.01 and 1.99 along the scaled z, just inside the hub's bottom and top.
		if(!isStarted()){
			//Emulate the appearance of a tangible portal
			GL2 gl=GFX.gl;
			//Color
			gl.glColor3fv(color,0);
			//Placement and scale
			gl.glPushMatrix();
			gl.glTranslated(pos.x(),pos.y(),pos.z());
			gl.glRotatef(angle*57.29578f,0,0,-1);
			gl.glScalef(xScale,yScale,zScale);
			gl.glScalef(US_HUB_WIDTH/2,US_HUB_WIDTH/2,US_HUB_HEIGHT/2);
			//Initialize rendering
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GEQUAL,.9f);
			GFX.tex("transp").enable(0);
			//Apply color
			gl.glColor4f(0,0,1f,1f);
			//Render faces
			gl.glTranslated(0,0,.01);
			GFX.unitSquare.render();
			gl.glTranslated(0,0,1.98);
			GFX.unitSquare.render();
			//Reset
			GFX.texDisable();
			// Restores alpha, culling and lighting state so later drawing is unaffected.
			gl.glAlphaFunc(GL2.GL_GEQUAL,1f);
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glPopMatrix();
		}
	}

	/*Rendering*/
	private void validateRenderUnits(){
		// Rebuilds only when flagged; the first build registers the model with the batcher, and
		// later builds only replace the transformation of the existing units.
		if(doorRenderUnitsOutdated){
			//Set up transformation stack
			MatrixStack modelMatrix=new MatrixStack(1,"CastleRoomDoorMV");
			modelMatrix.translated(pos.x(),pos.y(),pos.z());
			// Same placement as updateGeom, but the scale comes before the hinge step, so the
			// hinge offset is in unit-scale measurements.
			modelMatrix.rotatef(angle,0,0,-1);
			modelMatrix.scalef(xScale,yScale,zScale);
			//Apply door rotation after everything else to ensure correct results
			if(openAngle!=0){//Door open
				// Rotates about the hinge: move to it, turn by openAngle, then move back.
				float hingeOffset=(US_DOOR_DEPTH/2)*Math.signum(openAngle);
				modelMatrix.translatef(US_DOOR_WIDTH/2,hingeOffset,0);
				modelMatrix.rotatef(openAngle,0,0,-1);
				modelMatrix.translatef(-US_DOOR_WIDTH/2,-hingeOffset,0);
			}
			//Put the model
			if(doorRenderUnits==null)
				doorRenderUnits=OpaqueGeometryBatcher.me.putModel(this,doorModel,true,modelMatrix,null);
			else RenderUnit.setTransformation(doorRenderUnits,modelMatrix,null,doorModel.getFaceMaterials(),null);
			//Done
			doorRenderUnitsOutdated=false;
		}
	}
	
	private void invalidateRenderUnits(){
		// After this, the next validateRenderUnits registers the model again.
		if(doorRenderUnits!=null){
			RenderUnit.destroy(doorRenderUnits);
			doorRenderUnits=null;
		}
		doorRenderUnitsOutdated=true;
	}
	
	public V3D getXVector(){
		return x;
	}

	@Override public V3D getYVector(){
		return y;
	}

	@Override public <T extends SphereEntity & AttackTarget.Target>AttackTarget.Hit hit(T source,Entity cause,float damage,V3D impulse,double multiplicator){
		// A hit counts as a trigger. The push chooses its side from the door's own position, which
		// gives -1, and that side is replaced below by the side away from the cause.
		boolean result=(boolean)push(this,Linkable.DefaultMessage.TriggerOn);
		if(result){
			openSide=(byte)(pos.clone().sub(cause.pos).dot(y)>0?1:-1);
			if(getState()==0){
				// Harder hits open faster: 40/(impulse length*multiplicator), clamped to 2..20.
				// For example, length 4 and multiplier 1 give 10 steps, while length 1 gives 40,
				// which clamps to 20.
				openTime=(byte)(int)Calc.limit(40/(impulse.len()*multiplicator),2,20);
				// Nudges the collision block along y toward the opening side; the next updateGeom
				// clears it.
				doorBlock.speed.set(getYVector()).multiply(2*openSide*US_DOOR_DEPTH*yScale);
			}
			alarm[0]=90;//Delay closing the door
		}
		return AttackTarget.Hit.valueOf(result);
	}

	@Override public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return 0;
	}

	@Override public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return 0;
	}

	@Override public boolean useBatchedRendering(){
		return true;
	}
	
	@Override public RenderUnit[] getRenderUnits(){
		validateRenderUnits();
		return doorRenderUnits;
	}
	/*
	 * Bounds large enough to hold the hub at any rotation.
	 */
	@Override public double getMinimumX(){
		// With xScale and yScale at 1000 the hub is 96 wide, so each bound is about 48*1.414 =
		// 67.9 from pos.
		return pos.x()-Calc.SQRT_2*Math.max(xScale*US_HUB_WIDTH,yScale*US_HUB_WIDTH)/2;
	}

	@Override public double getMinimumY(){
		return pos.y()-Calc.SQRT_2*Math.max(xScale*US_HUB_WIDTH,yScale*US_HUB_WIDTH)/2;
	}

	@Override public double getMinimumZ(){
		// The vertical span runs from the base to zScale*US_HUB_HEIGHT, which is 192 at the
		// default scale.
		return pos.z();
	}

	@Override public double getMaximumX(){
		return pos.x()+Calc.SQRT_2*Math.max(xScale*US_HUB_WIDTH,yScale*US_HUB_WIDTH)/2;
	}

	@Override public double getMaximumY(){
		return pos.y()+Calc.SQRT_2*Math.max(xScale*US_HUB_WIDTH,yScale*US_HUB_WIDTH)/2;
	}

	@Override public double getMaximumZ(){
		return pos.z()+zScale*US_HUB_HEIGHT;
	}
}
