/*
 * Models a solid cylinder that acts as terrain: it can be moved, scaled, rotated and spun, and it
 * makes a sound by which face is hit. Its orientation is an orthonormal frame x, y, z with z as
 * the axis; radius is xScale=yScale and zScale is the half length. testCollision and getGround
 * convert points into that frame. transformationChanged and spin mark the matrix or render units
 * stale, and validateRenderUnits rebuilds them lazily on render or on getRenderUnits. Two batched
 * render units draw the wall (slot 0) and the caps (slot 1), sharing one transformation matrix
 * built in validateTransform.
 */
package game.environment;

import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.MatrixStack;

import main.Scene;

import mechanics.FreeSpinnable;
import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.SP;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.TexturableImpl;

import util.Calc;
import util.Matrix3F;
import util.V3D;

public class VolCylinder extends TexturableImpl implements RegisteredTerrain.MovableTerrain,Scaleable,FreeRotateable,Colorable,Placeable.Hideable,RegisteredTerrain.NoisyTerrain,RegisteredTerrain.UnobstructiveTerrain,RenderUnitOwner,FreeSpinnable{

	/**
	 * z is the axis; x and y span the circular cross-section.
	 */
	public final V3D x,y,z;
	/**
	 * Half length: points are limited to the range -zScale..zScale along z.
	 */
	public float zScale;
	MatrixStack transformationMatrix;
	/**
	 * Set when the frame, scale or position changed, so validateTransform must rebuild
	 * transformationMatrix.
	 */
	boolean matrixOutdated;
	
	public HPRF capModel;
	public HPRF wallModel;
	
	private RenderUnit[] renderUnits=new RenderUnit[2];
	
	/**
	 * Set when the render units need new transformation, texture or color data.
	 */
	private boolean outdated=true;
	private MotionAxis motionAxis;
	private Obstruction unobstructive;
	/**
	 * Half-size of an axis-aligned bounding cube around pos, used for quick rejects and the
	 * getMinimum/getMaximum bounds.
	 */
	double safeDistance;
	
	V3D spinAxis=null;
	Matrix3F spinMatrix=null;
	double spin=0;
	
	public VolCylinder(V3D pos,@PN("Direction vector")@SP.Normalized V3D z,@PN("Radius(x/y-Scale)")float radius,@PN("Depth(zScale)")float depth,
			MotionAxis motionAxis){
		super(pos,2,0x7FFFFFF4);
		this.motionAxis=motionAxis;
		unobstructive=Obstruction.NEAR_ONLY;
		xScale=radius;
		yScale=radius;
		zScale=depth;
		selectModel();
		color=GFX.GRAY;
		World.me.addTerrain(this);
		this.z=z;
		// Picks a helper vector that is not parallel to z, then builds y=z×x and x=y×z. For
		// example, z=(0,0,1) gives x=(1,0,0) and y=(0,1,0).
		if(z.x()==0&&z.y()==0)
			x=new V3D(1,0,0);
		else
			x=new V3D(0,0,1);
		y=new V3D();
		y.setCross(z,x).normalize();
		x.setCross(y,z);
		transformationMatrix=new MatrixStack(1,"VolCylinderMM");
		matrixOutdated=true;
		computeSafeDistance();
	}
	public VolCylinder(V3D pos,@PN("Direction vector")@SP.Normalized V3D z,@PN("Radius(x/y-Scale)")float radius,@PN("Depth(zScale)")float depth){
		this(pos,z,radius,depth,MotionAxis.NONE);
	}
	
	@Override
	public void endStep(){
		super.endStep();
		// Rotates the frame by the per-step spin matrix.
		if(spin!=0){
			spinMatrix.postMultiply(x);
			spinMatrix.postMultiply(y);
			spinMatrix.postMultiply(z);
			
			spinRenormalizeCounter++;
			// The byte counter wraps back to 0 every 256 steps, so drift from repeated rotation is
			// removed by re-orthonormalizing the frame.
			if(spinRenormalizeCounter==0){
				z.normalize();
				y.setCross(z,x).normalize();
				x.setCross(y,z);
			}
			// Mask 4 marks the matrix outdated and drops the render units, but keeps safeDistance
			// and the model.
			transformationChanged((byte)4);
		}
	}
	@Override
	public boolean hasDoubleSidedFaces(){
		return false;
	}
	
	private void selectModel(){
		double meanRadius=(xScale+yScale)/2;
		// Larger radii use the later model sets (thresholds 72 and 768 on the mean radius).
		if(meanRadius<72){
			capModel=GFX.unitCylinderCaps1;
			wallModel=GFX.unitCylinderOpen1;
		}else if(meanRadius<768){
			capModel=GFX.unitCylinderCaps2;
			wallModel=GFX.unitCylinderOpen2;
		}else{
			capModel=GFX.unitCylinderCaps3;
			wallModel=GFX.unitCylinderOpen3;
		}
	}
	private void computeSafeDistance(){
		// For example, radius 100 and depth 50 give 100*1.414+256≈397.4.
		safeDistance=Math.max(zScale,Math.max(xScale,yScale))*Math.sqrt(2)+256;
	}
	
	@Override
	public boolean testCollision(SphereEntity sphere,V3D atPos,byte passIndex){
		// Cheap bounding-box reject, widened by the sphere's radius and padding.
		if(atPos.x()<pos.x()-safeDistance-sphere.radius-sphere.padding||atPos.x()>pos.x()+safeDistance+sphere.radius+sphere.padding||
				atPos.y()<pos.y()-safeDistance-sphere.radius-sphere.padding||atPos.y()>pos.y()+safeDistance+sphere.radius+sphere.padding||
				atPos.z()<pos.z()-safeDistance-sphere.radius-sphere.padding||atPos.z()>pos.z()+safeDistance+sphere.radius+sphere.padding)
			return false;
		double xF,yF,zF;
		xF=atPos.clone().sub(pos).dot(x);
		yF=atPos.clone().sub(pos).dot(y);
		zF=atPos.clone().sub(pos).dot(z);
		
		byte level=0;
		// Points outside the elliptic cross-section are pulled onto its edge; for example, radius
		// 100 and xF=200 give len 2, so xF becomes 100.
		double len=Calc.dist(xF/xScale,yF/yScale);
		if(len>1){
			xF/=len;
			yF/=len;
			level++;
		}
		if(zF>zScale){
			zF=zScale;
			level++;
		}else if(zF<-zScale){
			zF=-zScale;
			level++;
		}
		zF=Calc.limit(zF,-zScale,zScale);
		// level counts clamped axes; halving leaves 1 only when both the radial and axial values
		// were clamped, meaning the closest point lies on a rim edge.
		level/=2;
		V3D closestPoint=x.clone().multiply(xF).add(y,yF).add(z,zF);
		V3D spd; 
		// When spinning, the closest point's velocity is its one-step rotated offset plus the
		// linear speed.
		if(spin==0)
			spd=speed;
		else{
			spd=closestPoint.clone();
			spinMatrix.postMultiply(spd);
			spd.sub(closestPoint);
			spd.add(speed);
		}
		closestPoint.add(pos);
		return sphere.collisionBall(this,atPos,closestPoint,0,spd,null,true,.6,0,spinAxis,spin,true,level,passIndex);
	}
	private void validateRenderUnits(){
		if(!visible)
			return;
		validateTransform();
		if(outdated){
			OpaqueGeometryBatcher batcher=OpaqueGeometryBatcher.me;
			
			// Texture matrix scaled by that slot's repeat counts; the wall uses slot 0 and the
			// caps use slot 1.
			MatrixStack textureMatrix=new MatrixStack(1,"TmpMatrixT1"+this);
			textureMatrix.scalef(hRepeat[0],vRepeat[0],0);
			// Each unit is created on first use and updated on later calls.
			if(renderUnits[0]==null)
				renderUnits[0]=batcher.putModel(this,wallModel,visible,textures[0],(int)textureSubimages[0],color,transformationMatrix,textureMatrix);
			else
				renderUnits[0].setTransformation(transformationMatrix,textureMatrix,textures[0],(int)textureSubimages[0],color);
			
			textureMatrix=new MatrixStack(1,"TmpMatrixT2"+this);
			textureMatrix.scalef(hRepeat[1],vRepeat[1],0);
			if(renderUnits[1]==null)
				renderUnits[1]=batcher.putModel(this,capModel,visible,textures[1],(int)textureSubimages[1],color,transformationMatrix,textureMatrix);
			else
				renderUnits[1].setTransformation(transformationMatrix,textureMatrix,textures[1],(int)textureSubimages[1],color);
			
			outdated=false;
		}
	}
	
	private void validateTransform(){
		boolean speedZero=speed.isZero();
		// Rebuilt while moving or spinning too, because the interpolated position and rotation
		// change every frame.
		if(matrixOutdated||!speedZero||spin!=0){
			V3D iPos=speedZero?pos:iPos();
			
			transformationMatrix.identity();
			// Elements 12..14 hold the translation in the column-major array.
			iPos.toFloat(transformationMatrix.getArray(),12);
			if(spin!=0)
				transformationMatrix.rotated(spin*(1F-Scene.interp),spinAxis.x(),spinAxis.y(),spinAxis.z());
			
			// The scaled frame vectors form the columns, so the unit cylinder model is mapped onto
			// this frame and size.
			float[] matrix=new float[16];
			matrix[0]=(float)x.p[0]*xScale;
			matrix[1]=(float)x.p[1]*xScale;
			matrix[2]=(float)x.p[2]*xScale;
			matrix[4]=(float)y.p[0]*yScale;
			matrix[5]=(float)y.p[1]*yScale;
			matrix[6]=(float)y.p[2]*yScale;
			matrix[8]=(float)z.p[0]*zScale;
			matrix[9]=(float)z.p[1]*zScale;
			matrix[10]=(float)z.p[2]*zScale;
			matrix[15]=1F;
			transformationMatrix.mult(matrix);
			matrixOutdated=false;
			// Tells validateRenderUnits to push the new matrix.
			outdated=true;
		}
	}
	@Override
	public void render(){
		validateRenderUnits();
	}
	@Override
	public void setVisible(boolean isVisible){
		if(visible!=isVisible){
			visible=isVisible;
			if(renderUnits!=null&&useBatchedRendering())
				RenderUnit.setEnabled(renderUnits,visible);
		}
	}
	@Override
	public boolean useBatchedRendering(){
		return true;
	}
	@Override
	public RenderUnit[] getRenderUnits(){
		validateRenderUnits();
		return renderUnits;
	}
	@Override
	public Double getGround(V3D position){
		// XY bounding reject.
		if(position.x()<pos.x()-safeDistance||position.x()>pos.x()+safeDistance||
				position.y()<pos.y()-safeDistance||position.y()>pos.y()+safeDistance)
			return null;
		double xF,yF,zF;
		xF=position.clone().sub(pos).dot(x);
		yF=position.clone().sub(pos).dot(y);
		zF=position.clone().sub(pos).dot(z);
		V3D circle=null;
		double len=1;
		
		// True when the point is on the side of the center plane whose cap faces upward.
		boolean bothAboveCircle=zF>0^z.z()<0;
		if(bothAboveCircle){
			circle=pos.clone().add(x,xF).add(y,yF).add(z,zF>=0?zScale:-zScale);
			V3D c2e=position.clone().sub(circle);
			// circle is reused as the down vector here; c2e keeps the offset from the cap plane.
			double angle=c2e.angle(circle.set(0,0,-1));
			double cosa=Math.cos(angle);
			if(cosa!=0){
				// Moves from position along the vertical to the cap plane.
				circle.set(position).add(0,0,c2e.len()/Math.cos(angle));
				c2e.set(circle).sub(pos);
				double xF2=c2e.dot(x);
				double yF2=c2e.dot(y);
				len=Calc.dist(xF2/xScale,yF2/yScale);
			}else
				circle=null;
		}
		// The vertical hits the cap inside the radius.
		if(len<1)
			return circle.z();
		len=Calc.dist(xF/xScale,yF/yScale);
		// z component of the rim point in the point's radial direction; a value of zero or below
		// means the wall does not face up there.
		double zOffset=x.z()*xF/len+y.z()*yF/len;
		if(zOffset<=0)
			return null;
		V3D c2e=new V3D();
		double zMax,zMin,currZ;
		Double bestCandidateZ;
		zMax=pos.z()+zOffset+z.z()*zF;
		zMin=pos.z()-zScale;
		currZ=(zMin+zMax)/2;//candidate z above cylinder
		V3D candidate=position.clone();
		bestCandidateZ=null;
		// Ten bisection steps on the z between zMin and zMax cut the span by 1024; for example, a
		// span of 1024 ends within 1 unit.
		for(int i=0;i<10;i++){
			candidate.p[2]=currZ;
			c2e.set(candidate).sub(pos);
			xF=c2e.dot(x);
			yF=c2e.dot(y);
			zF=c2e.dot(z);
			len=Calc.sqDist(xF/xScale,yF/yScale);
			// Outside the cross-section: the sign of the radial offset's z part tells which way to
			// move.
			if(len>1){
				zOffset=x.z()*xF+y.z()*yF;
				if(zOffset<0)//too high
					zMin=currZ;
				else//too low
					zMax=currZ;
			}else{
				// Inside: the candidate is kept if it is within the axial range, and the search
				// moves up.
				if(zF>-zScale&&zF<=zScale)
					bestCandidateZ=currZ;
				zMin=currZ;
			}
			currZ=(zMin+zMax)/2;
		}
		return bestCandidateZ;
		
	}
	
	@Override
	public void setScale(float xScale,float yScale,float zScale){
		// Only xScale sets the radius, keeping the cross-section circular; the yScale argument is
		// ignored.
		float scale=xScale;
		this.xScale=scale;
		this.yScale=scale;
		this.zScale=zScale;
	}
	@Override
	public float getZScale(){
		return zScale;
	}
	@Override
	public V3D getXVector(){
		return x;
	}
	@Override
	public V3D getYVector(){
		return y;
	}
	@Override
	public V3D getZVector(){
		return z;
	}
	@Override
	public void transformationChanged(byte mask){
		// Bits 0..2 invalidate the matrix; bit 1 (scale) also recomputes bounds and the LOD model;
		// bits 0..3 drop the render units so they are recreated.
		if((mask&7)!=0)
			matrixOutdated=true;
		if((mask&2)!=0){
			computeSafeDistance();
			selectModel();
		}
		if((mask&0xf)!=0)
			destroyRenderUnits();
	}

	@Override
	public void forceEagerEvaluation(){
		validateRenderUnits();
	}
	
	@Override
	public String getTextureDescription(int slot){
		if(slot==0)
			return "Walls";
		return "Caps";
	}
	
	@Override
	public double getMinimumX(){
		return pos.x()-safeDistance;
	}
	@Override
	public double getMinimumY(){
		return pos.y()-safeDistance;
	}
	@Override
	public double getMinimumZ(){
		return pos.z()-safeDistance;
	}
	@Override
	public double getMaximumX(){
		return pos.x()+safeDistance;
	}
	@Override
	public double getMaximumY(){
		return pos.y()+safeDistance;
	}
	@Override
	public double getMaximumZ(){
		return pos.z()+safeDistance;
	}
	
	@Override
	public void setMotionAxis(MotionAxis newMotionAxis){
		motionAxis=newMotionAxis;
	}
	@Override
	public MotionAxis getMotionAxis(){
		return motionAxis;
	}
	@Override
	public Obstruction getObstruction(){
		return unobstructive;
	}
	@Override
	public void setObstruction(Obstruction obs){
		unobstructive=obs;
	}
	@Override
	public byte getSonancyPriority(){
		return 0;
	}
	@Override
	public Sonancy getNoise(V3D normal,int aux){
		// 0.707 is about cos 45°, so faces within 45° of the axis use the cap texture's sound.
		if(Math.abs(normal.dot(z))>.707)//almost horizontal
			return Sonancy.getSonancyFor(textures[1]);
		return Sonancy.getSonancyFor(textures[0]);
	}
	@Override
	public void destroy(){
		super.destroy();
		destroyRenderUnits();
	}

	public void destroyRenderUnits(){
		if(renderUnits[0]!=null){
			renderUnits[0].destroy();
			renderUnits[0]=null;
		}
		if(renderUnits[1]!=null){
			renderUnits[1].destroy();
			renderUnits[1]=null;
		}
		// Forces the next validateRenderUnits to create new units.
		outdated=true;
	}
	
	@Override
	public void setSpin(V3D spinAxis,double spin){
		// The axis is copied once and then overwritten; the matrix holds the per-step rotation by
		// -spin. Zero spin drops both.
		if(spin!=0){
			if(this.spinAxis==null){
				spinMatrix=new Matrix3F(0);
				this.spinAxis=spinAxis.clone();
			}else
				this.spinAxis.set(spinAxis);
			spinMatrix.setAxisAngle(spinAxis,-spin);
			this.spin=spin;
		}else if(this.spin!=0){
			this.spin=0;
			this.spinAxis=null;
			spinMatrix=null;
		}
	}
	@Override
	public V3D getSpinAxis(){
		return spinAxis;
	}
	@Override
	public double getSpin(){
		return spin;
	}
	
	byte spinRenormalizeCounter=0;
}
