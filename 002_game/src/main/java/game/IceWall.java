/*
 * A breakable wall: a scaled static mesh paired with an invisible solid VolBlock that mirrors its
 * position, scale and rotation. breakWall spawns disintegrating debris, plays glass sounds, hides
 * the wall, makes the block non-solid and stores a key built from the map and wall names in
 * GlobalKeys. start checks that key, so the wall stays broken when the map starts again, and reset
 * restores it. breakSpeed is an editor parameter exposed through Customizable.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolBlock;
import game.environment.World;
import game.particles.DisintegratingHPRF;

import graphics.GFX;
import graphics.HPRF;
import graphics.Model;

import mechanics.GlobalKeys;
import mechanics.MotionAxis;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

public class IceWall extends FreeRotateableImpl implements Placeable,Scaleable,FreeRotateable,
		StartResettable,Customizable
{
	VolBlock myBlock;
	float zScale;
	Model model;

	public static enum Parameters{BREAK_SPEED}

	/**
	 * Editable through Parameters.BREAK_SPEED; default 6.
	 */
	double breakSpeed=6;

	public IceWall(V3D pos)
	{
		super(pos,0x110,0);
		xScale=128;
		yScale=16;
		zScale=xScale;
		myBlock=new VolBlock(pos.clone(),xScale,yScale,zScale,MotionAxis.NONE);
		myBlock.setVisible(false);
		myBlock.setMixinParent(this);
		// procureStaticModel here is paired with releaseStaticModel in destroy and procured again
		// in revive.
		model=StaticModel.procureStaticModel("iceWall.obj");
	}
	@Override
	public void destroy()
	{
		StaticModel.releaseStaticModel(model);
		model=null;
		super.destroy();
	}
	@Override
	public void revive()
	{
		super.revive();
		model=StaticModel.procureStaticModel("iceWall.obj");
	}
	@Override
	public void start()
	{
		if(GlobalKeys.hasKey(getKey()))
		{
			visible=false;
			myBlock.setSolid(false);
		}
	}
	@Override
	public void reset()
	{
		myBlock.setSolid(true);
		visible=true;
	}
	
	@Override
	public void step()
	{
		super.step();
	}
	@SuppressWarnings("hiding")
	public void breakWall(V3D blockSpeed)
	{
		// Columns 0, 1 and 2 hold the x, y and z axis vectors, so the debris keeps the wall's
		// orientation.
		float[][] rotation=new float[3][3];
		rotation[0][0]=(float)x.x();
		rotation[0][1]=(float)y.x();
		rotation[0][2]=(float)z.x();
		rotation[1][0]=(float)x.y();
		rotation[1][1]=(float)y.y();
		rotation[1][2]=(float)z.y();
		rotation[2][0]=(float)x.z();
		rotation[2][1]=(float)y.z();
		rotation[2][2]=(float)z.z();
		HPRF breakModel=model.toHPRF(GL2.GL_DYNAMIC_DRAW,GL2.GL_STATIC_DRAW,true,false,"IceWallBreak");
		DisintegratingHPRF debris=new DisintegratingHPRF(pos.clone(),breakModel,model.getMaterialForFace(0),
			false,rotation,xScale,yScale,zScale,true,0.25f*16);
		debris.setDepth(getDepth());
		debris.duration=60;
		// The debris inherits 0.875 of the given speed. Each sound's pitch is randomised within
		// [0.95, 1.05).
		debris.speed.add(blockSpeed,0.875);
		Audio.play("glass1",pos,1,blockSpeed,0.95+0.1*Math.random());
		Audio.play("glass2",pos,1,blockSpeed,0.95+0.1*Math.random());
		visible=false;
		myBlock.setSolid(false);
		GlobalKeys.addKey(getKey());
	}
	public String getKey()
	{
		// For a map named "caves" and a wall named "w1" this gives "caves_w1".
		return new StringBuilder(String.valueOf(World.me.getCurrentMapData().name)).append("_").append(getName()).toString();
	}
	@Override
	protected void transformationChangedExt(byte mask)
	{
		// Same bit layout as the block expects: 1 position, 2 scale, 4 rotation. Only these bits
		// are forwarded.
		byte bMask=(byte)(mask&7);
		if(bMask!=0)
		{
			if((bMask&1)!=0)
				myBlock.pos.set(pos);
			if((bMask&2)!=0)
				myBlock.setScale(xScale,yScale,zScale);
			if((bMask&4)!=0)
			{
				myBlock.getXVector().set(x);
				myBlock.getYVector().set(y);
				myBlock.getZVector().set(z);
			}
			myBlock.transformationChanged(bMask);
		}
	}
	@Override
	protected void forceEagerEvaluationExt()
	{
		myBlock.forceEagerEvaluation();
	}
	@Override
	public void setScale(float xScale, float yScale, float zScale)
	{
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
	public void render()
	{
		// Pending transformation updates are applied before transformationMatrix is read.
		forceEagerEvaluation();
		GL2 gl=GFX.gl;
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix,0);
		gl.glScalef(xScale,yScale,zScale);
		model.render();
		gl.glPopMatrix();
	}
	public double getBreakSpeed()
	{
		return breakSpeed;
	}
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
		throws Operation.OperationFailedException
	{
		// The value must be a Double, or the cast throws ClassCastException. Other parameter names
		// are ignored.
		if(propertyName==Parameters.BREAK_SPEED) breakSpeed=(Double)value;
	}
	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if(propertyName==Parameters.BREAK_SPEED) return breakSpeed;
		return null;
	}
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName)
	{
		return true;
	}
	@Override
	public Enum<?>[] getParameterNames()
	{
		return Parameters.values();
	}
}
