/*
 * A sliding door that separates two sections. Hitting its wheel target pushes a TriggerOn message
 * and arms alarm 0, which later pushes TriggerOff. open and close move openness in steps of 0.05,
 * and an invisible VolBlock follows the eased slide to give collision while a hub mesh follows the
 * transform. Door and wheel are drawn through OpaqueGeometryBatcher render units, whose transforms
 * are rebuilt when marked outdated or while the state is 1 or 3. Editor hooks cover scale,
 * rotation about Z, a back-side anchor and a bounding box.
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
import java.util.Set;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.Obstruction;
import mechanics.editor.Anchorable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Scaleable;
import mechanics.editor.SectionAnalysisAABB;

import util.Calc;
import util.V3D;

public class IceDoor extends SectionSeparator implements FixedRotateable,Scaleable,
		AttackTarget.HitListener,RenderUnitOwner.Mixed,Anchorable
{
	/**
	 * NORMAL shares the base models. ALTERNATE builds soft copies of both models with another
	 * material file and marks each copy in use.
	 */
	public static enum Type
	{
		NORMAL, ALTERNATE("iceDoor2.mtl");
		
		public final Model doorModel,wheelModel;
		
		private Type()
		{
			doorModel=doorModelBase;
			wheelModel=wheelModelBase;
		}
		private Type(String doorMtl)
		{
			doorModel=doorModelBase.softCopy(null,doorMtl);
			doorModel.isInUse=true;
			wheelModel=wheelModelBase.softCopy(null,doorMtl);
			wheelModel.isInUse=true;
		}
	}
	
	static final Model doorModelBase=StaticModel.procureStaticModel("iceDoor.obj");
	static final Model wheelModelBase=StaticModel.procureStaticModel("iceDoorWheel.obj");
	
	/**
	 * Sizes in model units, multiplied by the per-axis scale. At the default scale of 96 the door
	 * is about 128 wide, 7.68 deep and 192 tall, and fully open it slides 88.8 along -x.
	 */
	static final float US_THRESHOLD_DEPTH=1;
	static final float US_DOOR_WIDTH=1.3333f;
	static final float US_DOOR_DEPTH=0.08f;
	static final float US_DOOR_HEIGHT=2;
	static final float US_WHEEL_ZOFFSET=0.3333f;
	static final float US_WHEEL_XOFFSET=0.3333f;
	static final float US_MAXIMUM_OFFSET=-0.925f;
	
	public static final String ANCHOR_BACKSIDE="Backside";
	
	final Type type;
	
	/**
	 * openness runs from 0 (closed) to 1 (open). lastOpenness holds its value at the start of the
	 * step, so rendering can interpolate between the two.
	 */
	float zScale,lastOpenness,openness;
	AuxTarget target;
	V3D x,y;
	VolObjMesh hubModel;
	VolBlock doorBlock;
	boolean renderUnitsOutdated;
	RenderUnit[] doorRenderUnits,wheelRenderUnits;
	
	public IceDoor(V3D pos)
	{
		this(pos,Type.NORMAL);
	}
	public IceDoor(V3D pos, Type type)
	{
		super(pos,0x7FFFFFF4);
		this.type=type;
		xScale=96;
		yScale=xScale;
		zScale=xScale;
		openness=0;
		lastOpenness=openness;
		angle=0;
		doorRenderUnits=null;
		wheelRenderUnits=null;
		renderUnitsOutdated=true;
		x=new V3D();
		y=new V3D();
		// The direction vectors must be set before updateBlock, which reads x and y.
		updateDirectionVectors();
		hubModel=new VolObjMesh(pos,"iceDoorHub.obj","iceDoorHub.obj",xScale,null);
		hubModel.setMixinParent(this);
		doorBlock=new VolBlock(pos.clone());
		doorBlock.setMixinParent(this);
		// The block only provides collision; the batched models do the drawing.
		doorBlock.visible=false;
		updateBlock();
	}
	@SuppressWarnings("hiding")
	private void updateBlock()
	{
		double openness=tfOpenness(this.openness);
		// The block centre is pos shifted along x by the eased slide, half the door depth along y
		// and half the height up, so the block sits on the floor. With eased openness 0.5 at scale
		// 96 it shifts by -44.4 along x.
		doorBlock.getPosition().set(pos)
			.add(x,xScale*US_MAXIMUM_OFFSET*openness)
			.add(y,yScale*US_DOOR_DEPTH/2)
			.p[2]+=zScale*US_DOOR_HEIGHT/2;
		doorBlock.setScale(xScale*US_DOOR_WIDTH/2,yScale*US_DOOR_DEPTH/2,zScale*US_DOOR_HEIGHT/2);
		doorBlock.getXVector().set(x);
		doorBlock.getYVector().set(y);
		doorBlock.getZVector().set(V3D.Z);
		// Mask 7 sets all three bits that transformationChanged treats as position (1), scale (2)
		// and rotation (4).
		doorBlock.transformationChanged((byte)7);
		renderUnitsOutdated=true;
	}
	/**
	 * Cosine ease with zero slope at both ends. 0 maps to 0, 0.25 to about 0.146, 0.5 to 0.5 and 1
	 * to 1.
	 */
	private double tfOpenness(double openness)
	{
		return (1-Math.cos(openness*Math.PI))/2;
	}
	@Override
	public void start()
	{
		super.start();
		// The target is created in start and destroyed in reset. It only accepts shots from
		// heights between 48 below and 160 above the door's base.
		target=new AuxTarget(pos.clone(),this,3,!isLocked(),false)
			{
				@Override
				public boolean isTargetable(V3D fromPos)
				{
					if(super.isTargetable(fromPos)&&
						fromPos.z()>pos.z()-48&&
						fromPos.z()<pos.z()+160)
						return true;
					return false;
				}
			};
		setTargetPos(target.pos);
		target.setSectionMask(getSectionMask());
		target.isHostile=false;
		target.mass=0;
		target.setHitListener(this);
		// A quarter of the door width, which is 32 at scale 96.
		target.radius=xScale*US_DOOR_WIDTH/4;
	}
	@Override
	public void reset()
	{
		super.reset();
		resetAlarms();
		if(target!=null)
		{
			target.destroy();
			target=null;
		}
	}
	private void setTargetPos(V3D adjPos)
	{
		// Puts the target on the wheel, which slides with the door. When closed at scale 96 it
		// sits 32 along x and 32 up from pos.
		adjPos.set(pos)
			.add(x,xScale*(US_WHEEL_XOFFSET+tfOpenness(openness)*US_MAXIMUM_OFFSET))
				.p[2]+=zScale*US_WHEEL_ZOFFSET;
	}
	private void updateDirectionVectors()
	{
		@SuppressWarnings("hiding")
		double cosAngle=Math.cos(angle),sinAngle=Math.sin(angle);
		x.set(cosAngle,-sinAngle,0);
		y.set(sinAngle,cosAngle,0);
	}
	@Override
	public void transformationChanged(byte mask)
	{
		if(!isDestroyed())
		{
			// Only the low three bits are acted on and forwarded to the hub. Every such change
			// refreshes the door block, because the block depends on position, scale and rotation
			// alike.
			if((mask&4)!=0)
				updateDirectionVectors();
			byte hMask=(byte)(mask&7);
			if(hMask!=0)
			{
				updateBlock();
				if((hMask&1)!=0)
					hubModel.pos.set(pos);
				if((hMask&2)!=0)
					hubModel.setScale(xScale,yScale,zScale);
				if((hMask&4)!=0)
				{
					hubModel.getXVector().set(x);
					hubModel.getYVector().set(y);
				}
				hubModel.transformationChanged(hMask);
			}
		}
	}
	@Override
	public void forceEagerEvaluation()
	{
		hubModel.forceEagerEvaluation();
		doorBlock.forceEagerEvaluation();
		validateRenderUnits();
	}
	@Override
	public void destroy()
	{
		super.destroy();
		// Freeing the batched units sets them to null, so the next validateRenderUnits registers
		// fresh ones.
		invalidateRenderUnits();
	}
	@Override
	public void revive()
	{
		super.revive();
		updateBlock();
	}
	@SuppressWarnings("hiding")
	@Override
	public boolean isInside(V3D position, double slack)
	{
		V3D offs=position.clone().sub(pos);
		// Uses the threshold depth (1 unit), which is wider than the door panel (0.08). The test
		// is a box in the door's own axes, running from the floor up to the door height.
		if(Math.abs(offs.dot(x))<xScale*US_DOOR_WIDTH/2+slack&&
			Math.abs(offs.dot(y))<yScale*US_THRESHOLD_DEPTH/2+slack&&
			offs.z()>=-slack&&offs.z()<=zScale*US_DOOR_HEIGHT+slack)
			return true;
		return false;
	}
	@Override
	public void getMasksFor(List<SectionAnalysisAABB> objects, double slack)
	{
		for(SectionAnalysisAABB obj: objects)
		{
			if(obj.vetoMask)
			{
				V3D offs=obj.position.clone().sub(pos);
				double dy=offs.dot(y);
				if(Math.abs(offs.dot(x))<xScale*US_DOOR_WIDTH/2+slack&&
					offs.z()>=-slack&&offs.z()<zScale*US_DOOR_HEIGHT+slack&&
					Math.abs(dy)<yScale*US_THRESHOLD_DEPTH/2+slack)
				{
					// The side is chosen by the sign of the offset along y. Clearing vetoMask
					// means this object skips the check on later calls.
					obj.fullMask.or(getSectionMask(dy>0,isFlipSidesEnabled()).bitFieldReadOnly());
					obj.vetoMask=false;
				}
			}
		}
	}
	@Override
	protected boolean open()
	{
		// Starting from 0, this takes about 20 calls. The call that returns true skips
		// updateBlock; setState(2) then snaps openness to exactly 1 and updates the block.
		openness+=0.05;
		if(openness>=1)
			return true;
		updateBlock();
		return false;
	}
	@Override
	protected boolean close()
	{
		openness-=0.05;
		if(openness<=0)
			return true;
		updateBlock();
		return false;
	}
	@Override
	protected void setState(int state)
	{
		V3D cen=pos.clone().add(0,0,zScale*US_WHEEL_ZOFFSET);
		if(state==1)
		{
			// The block stops obstructing as soon as state 1 begins. It obstructs again only when
			// state 0 is entered, so it does not obstruct during state 3.
			doorBlock.setObstruction(Obstruction.IGNORE);
			Audio.play("shipDoor",cen,1,null,1);
			Audio.play("valveCrank",cen,1,null,1.5);
		}
		else if(state==2)
		{
			openness=1;
			lastOpenness=openness;
			renderUnitsOutdated=true;
			updateBlock();
		}
		else if(state==3)
			Audio.play("shipDoor",cen,1,null,1);
		else if(state==0)
		{
			doorBlock.setObstruction(Obstruction.NEAR_ONLY);
			// The sound plays only once started, so setting state 0 during setup stays silent.
			if(isStarted()) Audio.play("heavyClose",cen,0.3,null,1.5);
			openness=0;
			lastOpenness=openness;
			renderUnitsOutdated=true;
			updateBlock();
		}
		super.setState(state);
	}
	@Override
	public void setScale(float xScale, float yScale, float zScale)
	{
		// Stores the scale only. The block and hub follow once transformationChanged is called
		// with bit 2.
		this.xScale=xScale;
		this.yScale=yScale;
		this.zScale=zScale;
	}
	@Override
	public float getZScale()
	{
		return zScale;
	}
	@Override
	public double getRotation()
	{
		return angle;
	}
	@Override
	public void setRotation(double rotation)
	{
		angle=(float)rotation;
	}
	@Override
	public double getAxisX()
	{
		// The rotation axis is always +Z, matching updateDirectionVectors.
		return 0;
	}
	@Override
	public double getAxisY()
	{
		return 0;
	}
	@Override
	public double getAxisZ()
	{
		return 1;
	}
	@Override
	public void alarmTriggered(int index)
	{
		// Alarm 0 is armed by hit for 120 ticks, so the trigger turns itself off afterwards.
		if(index==0)
			push(this,Linkable.DefaultMessage.TriggerOff);
	}
	@Override
	public void beginStep()
	{
		// Captured before the step changes openness, for interpolation in validateRenderUnits.
		lastOpenness=openness;
		super.beginStep();
	}
	@Override
	public void step()
	{
		super.step();
		if(target!=null)
		{
			// The wheel can only be hit while the door is not meant to be open and is not locked.
			// It tracks the sliding wheel and never moves on its own.
			target.isTargetable=!shouldBeOpen()&&!isLocked();
			setTargetPos(target.pos);
			target.speed.set(0,0,0);
		}
	}
	@Override
	public void render()
	{
		validateRenderUnits();
		renderBatchlessGeometry();
	}
	@Override
	public void renderBatchlessGeometry()
	{
		// Before start, two blue alpha-tested squares mark the floor and top of the door area. The
		// rotation converts radians to degrees about -Z, which matches the x vector (cos, -sin).
		if(!isStarted())
		{
			GL2 gl=GFX.gl;
			gl.glColor3fv(color,0);
			gl.glPushMatrix();
			gl.glTranslated(pos.x(),pos.y(),pos.z());
			gl.glRotatef(angle*57.29578f,0,0,-1);
			gl.glScalef(xScale,yScale,zScale);
			gl.glScalef(0.66665f,0.5f,1);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GEQUAL,0.9f);
			GFX.tex("transp").enable(0);
			gl.glColor4f(0,0,1,1);
			gl.glTranslated(0,0,0.01);
			GFX.unitSquare.render();
			gl.glTranslated(0,0,1.98);
			GFX.unitSquare.render();
			GFX.texDisable();
			gl.glAlphaFunc(GL2.GL_GEQUAL,1);
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glPopMatrix();
		}
	}
	private void validateRenderUnits()
	{
		// States 1 and 3 force a rebuild every frame, because openness changes during them.
		if(renderUnitsOutdated||getState()==1||getState()==3)
		{
			@SuppressWarnings("hiding")
			double openness=tfOpenness(Scene.interp*this.openness+(1-Scene.interp)*lastOpenness);
			MatrixStack modelMatrix=new MatrixStack(2,"IceDoorMV");
			modelMatrix.translated(pos.x(),pos.y(),pos.z());
			modelMatrix.rotatef(angle,0,0,-1);
			modelMatrix.scalef(xScale,yScale,zScale);
			// The offset is applied after scaling, so it is in model units: -0.925 when fully
			// open.
			modelMatrix.translated(US_MAXIMUM_OFFSET*openness,0,0);
			// The first call registers the model with the batcher. Later calls only update the
			// transforms.
			if(doorRenderUnits==null)
				doorRenderUnits=OpaqueGeometryBatcher.me.putModel(this,type.doorModel,true,modelMatrix,null);
			else
				RenderUnit.setTransformation(doorRenderUnits,modelMatrix,null,
					type.doorModel.getFaceMaterials(),null);
			// The door transform is kept as the base for the wheel, which is offset by 0.3333 in x
			// and z and turns about y in proportion to openness.
			modelMatrix.push();
			modelMatrix.translatef(US_WHEEL_XOFFSET,0,US_WHEEL_ZOFFSET);
			modelMatrix.rotatef((float)(-openness*10),0,1,0);
			if(wheelRenderUnits==null)
				wheelRenderUnits=OpaqueGeometryBatcher.me.putModel(this,type.wheelModel,true,modelMatrix,null);
			else
				RenderUnit.setTransformation(wheelRenderUnits,modelMatrix,null,
					type.wheelModel.getFaceMaterials(),null);
			renderUnitsOutdated=false;
		}
	}
	private void invalidateRenderUnits()
	{
		// Both arrays are created together, so checking the door units covers both.
		if(doorRenderUnits!=null)
		{
			RenderUnit.destroy(doorRenderUnits);
			doorRenderUnits=null;
			RenderUnit.destroy(wheelRenderUnits);
			wheelRenderUnits=null;
			renderUnitsOutdated=true;
		}
	}
	@Override
	public V3D getYVector()
	{
		return y;
	}
	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source,
		Entity cause, float damage, V3D impulse, double pointInvestment)
	{
		// If the door accepts TriggerOn, alarm 0 is armed for 120 ticks, and the Boolean is
		// reported as the Hit result.
		boolean result=(Boolean)push(this,Linkable.DefaultMessage.TriggerOn);
		if(result) alarm[0]=2*60;
		return AttackTarget.Hit.valueOf(result);
	}
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source)
	{
		return 0;
	}
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source)
	{
		return 0;
	}
	@Override
	public boolean useBatchedRendering()
	{
		return true;
	}
	@Override
	public RenderUnit[] getRenderUnits()
	{
		validateRenderUnits();
		return Calc.mergeArrays(RenderUnit.class,doorRenderUnits,wheelRenderUnits);
	}
	@Override
	public void getAnchorNames(Set<String> output)
	{
		output.add(ANCHOR_BACKSIDE);
	}
	@Override
	public V3D getAnchorPoint(String name)
	{
		if(name.equals(ANCHOR_BACKSIDE))
			return pos.clone().add(y,-yScale*0.08);
		return null;
	}
	@Override
	public double getMinimumX()
	{
		// sqrt(2) × half of the larger extent is at least the half-diagonal of the footprint, so
		// the box covers any rotation about Z. At scale 96 this is about 90.5.
		return pos.x()-Calc.SQRT_2*Math.max(xScale*US_DOOR_WIDTH,yScale*US_THRESHOLD_DEPTH)/2;
	}
	@Override
	public double getMinimumY()
	{
		return pos.y()-Calc.SQRT_2*Math.max(xScale*US_DOOR_WIDTH,yScale*US_THRESHOLD_DEPTH)/2;
	}
	@Override
	public double getMinimumZ()
	{
		return pos.z();
	}
	@Override
	public double getMaximumX()
	{
		return pos.x()+Calc.SQRT_2*Math.max(xScale*US_DOOR_WIDTH,yScale*US_THRESHOLD_DEPTH)/2;
	}
	@Override
	public double getMaximumY()
	{
		return pos.y()+Calc.SQRT_2*Math.max(xScale*US_DOOR_WIDTH,yScale*US_THRESHOLD_DEPTH)/2;
	}
	@Override
	public double getMaximumZ()
	{
		return pos.z()+zScale*US_DOOR_HEIGHT;
	}
}
