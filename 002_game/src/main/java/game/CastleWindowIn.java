/*
 * Places a scaled, rotated static window model. A companion entity draws a beam of light, and an
 * invisible, non-obstructing z block mirrors the window's extent. The Type supplies the model and
 * local bounds, and h and v, kept in step with angle, rotate those offsets into world space
 * through blockPos for both companions. Transformation changes move the companions and mark the
 * batched render units outdated so they are rebuilt lazily. destroy removes the render units and
 * companions, revive recreates the companions, and links are accepted only with light rail objects
 * and kept mutual.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.VolZBlock;
import game.environment.World;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.BlendMode;
import graphics.GFX;
import graphics.MatrixStack;
import graphics.Model;

import java.util.Arrays;

import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.SectionMask;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.V3D;

/**
 * $Model with a beam of light and a volumetric block to make up for it.
 * Supposed to be rotated around a single axis.<br/>
 */
public class CastleWindowIn extends Entity implements Placeable,FixedRotateable,Scaleable,Linkable,RenderUnitOwner,RailLight.LightRail{
	/**
	 * The beam renderer is centred this far along the window's local -y axis.
	 */
	private static final double BEAM_HALF_LEN=96;
	
	public static enum Type{
		V_HEX(-.016f,.01067f,0,+.016f,+.02133f,+.128f,"castleWindow1In.obj"),
		V_OCT(-.016f,-.008f,-.064f,+.016f,+.0000f,+.064f,"castleWindow2In.obj"),
		DUO(-.016f,-.008f,-.016f,+.016f,+.0000f,+.016f,"castleWindow3In.obj"),
		H_QUAD(-.032f,-.008f,-.016f,+.032f,+.0000f,+.016f,"castleWindow4In.obj"),
		HV_48(-.032f,-.008f,-.064f,+.032f,+.0000f,+.064f,"castleWindow5In.obj");
		
		public final float mx,my,mz,hw,hd,hh;//Mid point and half extents
		public final Model model;
		
		Type(float minX,float minY,float minZ,float maxX,float maxY,float maxZ,String model){
			// Turns unit-scale min/max corners into a midpoint and half extents; for V_HEX, z from
			// 0 to .128 gives mz=.064 and hh=.064.
			mx=(minX+maxX)/2;my=(minY+maxY)/2;mz=(minZ+maxZ)/2;
			hw=(maxX-minX)/2;hd=(maxY-minY)/2;hh=(maxZ-minZ)/2;
			this.model=StaticModel.procureStaticModel(model);
		}
	}

	private RenderUnit[] renderUnits=null;
	/**
	 * Set when the transformation changes or the units are destroyed, and cleared by
	 * validateRenderUnits.
	 */
	private boolean outdated=true;
	final LinkState links;
	
	/*
	 * NOTE!
	 * $h and $v record the 2D facing direction
	 * and are derived from the $angle.
	 */
	protected double h,v;//Pointing value
	protected float zScale;
	Entity beamRenderer;//Renders the beam
	VolZBlock block;//Added to sections as an obstruction
	public final Type type;
	
	public CastleWindowIn(V3D pos,Type type) {
		super(pos,Integer.MAX_VALUE-11);
		this.type=type;
		xScale=1000;
		yScale=1000;
		zScale=1000;
		links=new LinkState(this);
		setHV();
		createAux();
	}
	
	private void setHV(){
		// At angle 0, h=1 and v=0; v is the negated sine, matching the rotatef(angle,0,0,-1) used
		// for the model.
		h=Math.cos(angle);
		v=-Math.sin(angle);
	}
	
	@Override public double getLightH(){
		// Rails receive the direction (v,-h), which is the facing turned a quarter turn clockwise.
		return v;
	}
	@Override public double getLightV(){
		return -h;
	}
	
	private void createAux(){
		// Each companion is created only when missing, so revive after destroy rebuilds exactly
		// those.
		if(block==null){
			block=new VolZBlock(blockPos(new V3D(),0),xScale*type.hw,yScale*type.hd,zScale*type.hh,
					MotionAxis.NONE,false);
			block.setObstruction(Obstruction.IGNORE);
			block.setSectionMask(getSectionMask());
			block.setRotation(angle);
			block.transformationChanged((byte)4);
			block.visible=false;
		}
		if(beamRenderer==null){
			beamRenderer=new Entity(blockPos(new V3D(),-BEAM_HALF_LEN),256){
				{
					tex=GFX.tex("beam");
				}
				@Override public void render(){
					// f is the dot product of the camera's x vector with the window's local +y
					// direction (-v,h). The beam is drawn only when f is positive, with opacity
					// growing with f scaled by .09.
					float f=(float)Camera.me.x.dot(-CastleWindowIn.this.v,CastleWindowIn.this.h,0);
					if(f>0){
						f*=.09f;
						final CastleWindowIn cw=CastleWindowIn.this;
						//Attributes
						final GL2 gl=GFX.gl;
						BlendMode.ADD.set();
						// The beam takes the world fog colour, with its alpha multiplied by f.
						color=World.me.getFogColor();
						gl.glColor4f(color[0],color[1],color[2],color[3]*f);
						//Model matrix
						gl.glPushMatrix();
						gl.glTranslated(pos.x(),pos.y(),pos.z());
						gl.glRotatef(cw.angle*57.29578f,0,0,-1);
						gl.glScaled(cw.xScale*cw.type.hw,-BEAM_HALF_LEN,cw.zScale*cw.type.hh);
						gl.glRotatef(90,1,0,0);
						gl.glDisable(GL2.GL_LIGHTING);
						tex.enable(0);
						GFX.unitCubeWalls.render();
						GFX.texDisable();
						gl.glEnable(GL2.GL_LIGHTING);
						//Reset
						BlendMode.NORMAL.set();
						gl.glPopMatrix();
					}
				}
			};
			beamRenderer.setSectionMask(getSectionMask());
		}
	}
	
	/**
	 * Applies a 2D rotation by (h,v) to the local offset (mx*xScale, my*yScale+yOffset). For DUO
	 * at scale 1000 and angle 0, the block ends up 4 units and the beam 100 units along -y from
	 * pos.
	 */
	private V3D blockPos(V3D mod,double yOffset){
		//Rotate the local offset by the window's orientation
		return mod.set(pos).add(
				h*type.mx*xScale-v*(type.my*yScale+yOffset),
				v*type.mx*xScale+h*(type.my*yScale+yOffset),
				type.mz*zScale);
	}

	@Override public void setSectionMask(SectionMask mask){
		super.setSectionMask(mask);
		// Companions share the window's section mask; the null checks cover a window after
		// destroy.
		if(beamRenderer!=null)
			beamRenderer.setSectionMask(mask);
		if(block!=null)
			block.setSectionMask(mask);
	}

	@Override public double getRotation(){
		return angle;
	}
	@Override public void setRotation(double rotation){
		angle=(float)rotation;
		setHV();
	}
	@Override public double getAxisX(){
		return 0;
	}
	@Override public double getAxisY(){
		return 0;
	}
	@Override public double getAxisZ(){
		return 1;
	}
	@Override public void setScale(float xScale,float yScale,float zScale){
		this.xScale=xScale;this.yScale=yScale;this.zScale=zScale;
	}
	@Override public float getZScale(){
		return zScale;
	}

	private void validateRenderUnits(){
		// Invisible windows neither create nor refresh render units.
		if(!visible)return;
		if(outdated){
			MatrixStack modelMatrix=new MatrixStack(1,"TmpM");
			//Translate and rotate
			modelMatrix.translated(pos.x(),pos.y(),pos.z());
			modelMatrix.rotatef(angle,0,0,-1);
			modelMatrix.scalef(xScale,yScale,zScale);
			//Put the model
			OpaqueGeometryBatcher otb=OpaqueGeometryBatcher.me;
			// The first call registers the model with the batcher; later calls only replace the
			// units' transformation.
			if(renderUnits==null)
				renderUnits=otb.putModel(this,type.model,true,modelMatrix,null);
			else
				RenderUnit.setTransformation(renderUnits,modelMatrix,null,type.model.getFaceMaterials(),null);
			//Done
			outdated=false;
		}
	}
	
	@Override public void render(){
		validateRenderUnits();
	}
	
	private void destroyRenderUnits(){
		if(renderUnits!=null){
			for(RenderUnit r:renderUnits)
				r.destroy();
			renderUnits=null;
		}
		outdated=true;
	}
	
	@Override public void destroy(){
		super.destroy();
		destroyRenderUnits();
		// Companions are set to null so that createAux builds new ones on revive.
		if(beamRenderer!=null){
			beamRenderer.destroy();
			beamRenderer=null;
		}
		if(block!=null){
			block.destroy();
			block=null;
		}
	}
	
	@Override public void revive(){
		super.revive();
		createAux();
	}
	
	@Override public void transformationChanged(byte mask){
		// Bit 2 rescales and bit 4 re-rotates the block, and the position is recomputed for any
		// low bit. setRotation and setScale must run first, because blockPos reads h, v and the
		// scales.
		if((mask&7)!=0){
			if(block!=null){
				if((mask&2)!=0)
					block.setScale(xScale*type.hw,yScale*type.hd,zScale*type.hh);
				if((mask&4)!=0)
					block.setRotation(angle);
				blockPos(block.pos,0);
				block.transformationChanged((byte)(mask&7));
			}
			if(beamRenderer!=null)
				blockPos(beamRenderer.pos,-BEAM_HALF_LEN);
			outdated=true;
		}
	}

	@Override public void forceEagerEvaluation(){
		validateRenderUnits();
	}
	
	@Override public boolean useBatchedRendering(){
		return true;
	}
	
	@Override public RenderUnit[] getRenderUnits(){
		validateRenderUnits();return renderUnits;
	}

	@Override public Object push(Linkable source,Object message){
		//Can't be turned off or on
		return false;
	}
	@Override public void addLink(Linkable other)throws IllegalArgumentException{
		if(!acceptLink(other))
			throw new IllegalArgumentException("Mutual link impossible: "+this+" and "+other);
		// If the other side already lists this window, only the local record is added. Otherwise
		// the link is offered locally and then requested from the other side, whose addLink then
		// sees it as mutual.
		boolean mutual=Arrays.asList(other.getLinks()).contains(this);
		if(mutual){
			links.addLink(other);//Because otherwise we will only have a unilateral link
		}else
			links.addIfAccepted(this,other);
		if(!mutual)
			try{
				other.addLink(this);
			}catch(IllegalArgumentException e){
				// Undoes the local half so no one-sided link remains, then rethrows.
				links.breakLink(other);
				System.err.println("Unexpected Failure:");
				e.printStackTrace();
				throw new IllegalArgumentException("Unexpected Failure: ",e);
			}
	}
	@Override public boolean acceptLink(Linkable source)throws IllegalArgumentException {
		// Never returns false: any source that is neither a light rail nor a RailLight throws.
		if(source instanceof RailLight.LightRail||source instanceof RailLight)
			return true;
		throw new IllegalArgumentException(this+" can only be linked with Light Rail objects");
	}
	@Override public void breakLink(Linkable other){
		links.breakLink(other);
		// Calls back only while the other side still lists this window, which stops the mutual
		// breakLink calls from recursing forever.
		if(Arrays.asList(other.getLinks()).contains(this))
			other.breakLink(this);
	}
	@Override public Linkable[] getLinks(){
		return links.getLinks();
	}
	@Override public void setLinks(Linkable[] links){
		this.links.setLinks(links);
	}
	@Override public void sendInitialMessage(){}
}
