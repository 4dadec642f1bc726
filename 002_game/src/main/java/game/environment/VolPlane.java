/*
 * Models a flat rectangle, with xScale and yScale as half width and half height, posed by the
 * inherited transformation and acting as terrain: it answers ground-height queries, tests sphere
 * collisions, reports a sound and draws itself through one render unit. A solid plane registers
 * with World in the constructor, and setSolid adds or removes it later. Unless a named model is
 * kept, selectModel picks a more finely tessellated unit square as the plane grows. Transformation
 * changes either mark the unit outdated or destroy it, and validateRenderUnits, called from
 * forceEagerEvaluationExt, rebuilds the matrices and material and then creates or updates the
 * unit. The editor interfaces read and write the same texture, repeat and parameter fields.
 */
package game.environment;

import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Tex;

import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.SP;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.Calc;
import util.V3D;

public class VolPlane extends FreeRotateableImpl implements RegisteredTerrain.MovableTerrain,RegisteredTerrain.NoisyTerrain,RegisteredTerrain.UnobstructiveTerrain,Colorable,Placeable.Hideable,Customizable,Placeable,Scaleable,FreeRotateable,Texturable.ProportionalRepeatable,Texturable.TextureAnimatable,RenderUnitOwner{

	/**
	 * Half side of a cube around pos that contains the whole plane; it gives the bounds getters
	 * and the early rejects in getGround and testCollision.
	 */
	protected float safeDistance;

	public enum AdditionalParameters{
		DOUBLESIDED
	}

	protected HPRF hpr=null;

	/**
	 * True when a model name was given; selectModel then leaves hpr untouched.
	 */
	boolean keepHPR;

	protected float hRepeat;
	protected float vRepeat;
	boolean proportionalRepeat;

	public boolean doubleSided;

	/**
	 * Used both as the material's polygon offset and as the sonancy priority.
	 */
	byte zOffset;

	Material.TransparencyMode transparencyMode;

	boolean solid;
	boolean isReflective;

	/**
	 * Image index baked into the current material; when image changes, validateRenderUnits
	 * destroys the unit so it is rebuilt.
	 */
	int lastImage=-1;
	private RenderUnit renderUnit=null;
	private boolean outdated=true;
	private final boolean batchedRendering;

	private MotionAxis motionAxis;
	private Obstruction unobstructive;

	//xScale means half width
	//yScale means half height
	public VolPlane(V3D pos, @PN("model") @SP.HPRF @SP.Filter(".*(?i)square(?-i).*") String modelName, @PN("xScale(width/2)") float xScale, @PN("yScale(height/2)") float yScale, @PN("Color") @SP.Color float[] color, @PN("Double sided") boolean doubleSided, @PN("Solid") boolean solid, @PN("Transparent") boolean transparent, @PN("Motion Axis") MotionAxis motionAxis) {
		this(pos,modelName,xScale,yScale,color,doubleSided,solid,transparent,motionAxis,2147483636);
	}

	protected VolPlane(V3D pos, @PN("model") @SP.HPRF @SP.Filter(".*(?i)square(?-i).*") String modelName, @PN("xScale(width/2)") float xScale, @PN("yScale(height/2)") float yScale, @PN("Color") @SP.Color float[] color, @PN("Double sided") boolean doubleSided, @PN("Solid") boolean solid, @PN("Transparent") boolean transparent, @PN("Motion Axis") MotionAxis motionAxis, @PN("Start Depth") @SP.Locked("2147483636") int startDepth) {
		// Reflective is off and batching on; the colour is assigned only after the chained
		// constructor returns, since that constructor takes none.
		this(pos,modelName,xScale,yScale,doubleSided,solid,transparent,false,motionAxis,startDepth,true);
		this.color=color;
	}

	protected VolPlane(V3D pos, @PN("model") @SP.HPRF @SP.Filter(".*(?i)square(?-i).*") String modelName,@PN("xScale(width/2)") float xScale,
		@PN("yScale(height/2)") float yScale,@PN("Double sided") boolean doubleSided, @PN("Solid") boolean solid,
		@PN("Transparent") boolean transparent, @PN("Reflective") boolean reflective,  @PN("Motion Axis") MotionAxis motionAxis, @PN("Start Depth") int startDepth, @PN("Batch Render") boolean batchedRendering) {
		super(pos,startDepth);
		this.xScale=xScale;
		this.yScale=yScale;
		this.motionAxis=motionAxis;
		this.batchedRendering=batchedRendering;

		keepHPR=modelName!=null;
		if(modelName!=null)
			hpr=GFX.getHPRF(modelName);
		this.doubleSided=doubleSided;
		this.solid=solid;
		transparencyMode=Material.TransparencyMode.valueOf(transparent);
		// Transparent planes start as IGNORE and opaque ones as NEAR_ONLY; setObstruction can
		// override either.
		unobstructive=transparent?Obstruction.IGNORE:Obstruction.NEAR_ONLY;
		isReflective=reflective;

		zOffset=0;
		proportionalRepeat=false;
		hRepeat=1;
		vRepeat=1;

		// Computed before World registration, because the bounds getters read safeDistance.
		computeSafeDistance();

		if(solid)
			World.me.addTerrain(this);

		selectModel();
	}

	/**
	 * @return if render model was changed
	 */
	protected boolean selectModel(){
		if(!keepHPR){
			HPRF old=hpr;
			// The sum of the half-extents picks the level, e.g. 100 + 100 = 200 falls in [128,
			// 320) and selects unitSquareTesselated2.
			if(xScale+yScale<128)
				hpr=GFX.unitSquare;
			else if(xScale+yScale<320)
				hpr=GFX.unitSquareTesselated2;
			else if(xScale+yScale<768)
				hpr=GFX.unitSquareTesselated4;
			else if(xScale+yScale<2048)
				hpr=GFX.unitSquareTesselated8;
			else
				hpr=GFX.unitSquareTesselated16;
			// True only when the chosen mesh actually changes, so callers destroy the unit only
			// then.
			if(hpr!=old)
				return true;
		}
		return false;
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
	public void setScale(float xScale, float yScale, float zScale) {
		// Only X and Y are stored; the Z scale is fixed at 1 by getZScale.
		this.xScale=xScale;
		this.yScale=yScale;
	}

	@Override
	public float getZScale(){
		return 1;
	}

	private void computeSafeDistance(){
		// √2 × the larger half-extent covers the corner distance √(xScale² + yScale²) at any
		// rotation, plus 1 as margin; e.g. xScale 10, yScale 4 gives 1 + 14.15 = 15.15, which the
		// short cast truncates to 15.
		safeDistance=(short)(1+(1+0.415)*Math.max(xScale,yScale));
	}

	@Override
	protected void transformationChangedExt(byte mask) {
		computeSafeDistance();
		// Bit 2 may switch the tessellated mesh, and a new mesh needs a new unit; bits 1 and 4
		// only need the matrices refreshed.
		if((mask&2)!=0){
			if(selectModel())
				destroyRenderUnits();
			outdated=true;
		}else if((mask&5)!=0)
			outdated=true;
		// Bits 0x18 always discard the unit, whatever else changed.
		if((mask&0x18)!=0)
			destroyRenderUnits();
	}

	@Override
	protected void matrixAutoChanged(){
		outdated=true;
	}

	@Override
	protected void forceEagerEvaluationExt() {
		validateRenderUnits();
	}

	@Override
	public void setMotionAxis(MotionAxis newMotionAxis) {
		motionAxis=newMotionAxis;
	}

	@Override
	public MotionAxis getMotionAxis() {
		return motionAxis;
	}

	@Override
	public byte getSonancyPriority() {
		return zOffset;
	}
	@Override
	public Sonancy getNoise(V3D normal,int aux) {
		// The single slot's texture decides the sound; normal and aux are ignored.
		return Sonancy.getSonancyFor(tex);
	}

	@Override
	public void setRepeat(int slot, float hRepeat, float vRepeat) {
		this.hRepeat=hRepeat;
		this.vRepeat=vRepeat;
	}

	@Override
	public float getHRepeat(int slot) {
		return hRepeat;
	}

	@Override
	public float getVRepeat(int slot) {
		return vRepeat;
	}

	@Override
	public void setTexture(int slot, Tex newTexture, int subImage) {
		tex=newTexture;
		image=subImage;
	}

	@Override
	public Tex getTexture(int slot) {
		return tex;
	}

	@Override
	public int getSubImage(int slot) {
		// The int cast drops any fractional part of image.
		return (int)image;
	}

	@Override
	public boolean allowTextureNull(int slot) {
		return true;
	}

	@Override
	public String getTextureDescription(int slot) {
		return "Face";
	}

	@Override
	public int getNumTextureSlots() {
		return 1;
	}

	@Override
	public String getTextureFilter() {
		return null;
	}

	@Override
	public void setProportionalRepeat(int slot, boolean value) {
		proportionalRepeat=value;
	}

	@Override
	public boolean isProportionalRepeatEnabled(int slot) {
		return proportionalRepeat;
	}

	@Override
	public void setImageSpeed(int slot, float imageSpeed) {
		this.imageSpeed=imageSpeed;
	}

	@Override
	public float getImageSpeed(int slot) {
		return imageSpeed;
	}

	@Override
	public Obstruction getObstruction() {
		return unobstructive;
	}

	@Override
	public void setObstruction(Obstruction obs) {
		unobstructive=obs;
	}

	public void setSolid(boolean v){
		// Only real transitions touch World, so repeating the same value never registers or
		// removes twice.
		if(!solid&&v){
			World.me.addTerrain(this);
			solid=true;
		}else if(solid&&!v){
			World.me.removeTerrain(this,null);
			solid=false;
		}
	}

	@Override
	public void setVisible(boolean b){
		if(visible!=b){
			visible=b;
			// Only a batched unit is toggled; an unbatched one is skipped by validateRenderUnits
			// while hidden.
			if(renderUnit!=null&&batchedRendering)
				renderUnit.setEnabled(visible);
		}
	}

	public boolean isSolid(){return solid;}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if(propertyName==VolZPlane.Parameters.SOLID)
			setSolid((Boolean)value);
		else if(propertyName==VolZPlane.Parameters.TRANSPARENT){
			Material.TransparencyMode v;
			// The editor may pass a Boolean or a TransparencyMode.
			if(value instanceof Boolean)
				v=Material.TransparencyMode.valueOf((Boolean)value);
			else
				v=(Material.TransparencyMode)value;
			if(v!=transparencyMode){
				transparencyMode=v;
				// The draw depth is reset only for unbatched planes, with one base for opaque and
				// another for transparent, each plus 255.
				if(!useBatchedRendering())
					setDepth((v==Material.TransparencyMode.OFF?2147418111:1073741823)+255);
			}
		}else if(propertyName==VolZPlane.Parameters.KEEP_MODEL)
			keepHPR=(boolean)(Boolean)value;
		else if(propertyName==VolZPlane.Parameters.MODEL){
			hpr=GFX.getHPRF((String)value);
		}else if(propertyName==VolZPlane.Parameters.REFLECTIVE){
			isReflective=(boolean)(Boolean)value;
		}else if(propertyName==VolZPlane.Parameters.Z_OFFSET){
			zOffset=(byte)(Byte)value;
		}else if(propertyName==AdditionalParameters.DOUBLESIDED)
			doubleSided=(boolean)(Boolean)value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName==VolZPlane.Parameters.SOLID)
			return solid;
		else if(propertyName==VolZPlane.Parameters.TRANSPARENT)
			return transparencyMode;
		else if(propertyName==VolZPlane.Parameters.KEEP_MODEL)
			return keepHPR;
		else if(propertyName==VolZPlane.Parameters.MODEL){
			return hpr.getName();
		}else if(propertyName==VolZPlane.Parameters.REFLECTIVE){
			return isReflective;
		}else if(propertyName==VolZPlane.Parameters.Z_OFFSET){
			return zOffset;
		}else if(propertyName==AdditionalParameters.DOUBLESIDED)
			return doubleSided;
		return null;
	}
	public byte getZOffset() {
		return zOffset;
	}
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}
	@Override
	public Enum<?>[] getParameterNames() {
		// VolZPlane's parameters come first, followed by DOUBLESIDED.
		return Calc.mergeArrays(Enum.class, VolZPlane.Parameters.values(), AdditionalParameters.values());
	}

	@Override
	public Double getGround(V3D position) {
		// A near-vertical plane has no ground height, and this also keeps the later division by
		// z.z() away from tiny values.
		if(Math.abs(z.z())<0.01)
			return null;
		V3D foffset=position.clone().sub(pos);
		if(Math.abs(foffset.x())>safeDistance||Math.abs(foffset.y())>safeDistance)
			return null;
		// dz is the distance along the normal; dividing by z.z() turns it into a vertical
		// distance, e.g. normal (0, 0.6, 0.8) and dz 0.8 give daz 1.0.
		double dz=z.dot(foffset);
		double daz=dz/z.z();
		// Points whose vertical offset from the plane is below −16 get no ground from it.
		if(daz<-16)
			return null;
		//move vertically onto the plane
		foffset.add(V3D.Z, -daz);
		// In-plane coordinates of the point dropped onto the plane, compared with the half-extents
		// next.
		double dx=foffset.dot(x);
		double dy=foffset.dot(y);
		if(Math.abs(dx)>xScale||Math.abs(dy)>yScale)
			return null;
		// World Z of the plane directly above or below the queried position.
		return pos.z()+foffset.z();
	}

	@Override
	public boolean testCollision(SphereEntity e,V3D atPos,byte passIndex){
		V3D offset=e.pos.clone().sub(pos);
		// Cheap cube reject before any projection.
		if(Calc.max(Math.abs(offset.x()),Math.abs(offset.y()),Math.abs(offset.z()))>safeDistance)
			return false;

		// Calc.limit may write into clamps[0] on either axis; the value left after both calls is
		// passed on as the geometry level.
		byte[] clamps={0};
		//project onto plane surface
		double dz=z.dot(offset);
		// Removing the normal component projects the offset onto the plane.
		offset.add(z, -dz);
		double dx=offset.dot(x);
		double dy=offset.dot(y);
		//limit x and y to the tile size
		dx=Calc.limit(dx, -xScale, xScale, clamps, (byte)0);
		dy=Calc.limit(dy, -yScale, yScale, clamps, (byte)0);
		// The clamped in-plane coordinates are turned back into the world-space closest point on
		// the rectangle.
		offset.set(pos).add(x,dx).add(y,dy);
		return testCollision(e,atPos,offset,clamps[0],passIndex);
	}

	protected boolean testCollision(SphereEntity e,V3D atPos,V3D closestPoint,byte geometryLevel,byte passIndex){
		return e.collisionBall(this,atPos,closestPoint,0.0,speed,z,doubleSided,0.6,0,null,0.0,true,geometryLevel,passIndex);
	}

	@Override
	public void render() {
		forceEagerEvaluation();

		// Batched units are not drawn here.
		if(!batchedRendering)
			renderUnit.renderImmediate();
	}

	protected void validateRenderUnits(){
		if(!visible)
			return;

		// A new sub-image needs a new material, so the unit is dropped and rebuilt below.
		if(lastImage!=(int)image)
			destroyRenderUnits();

		// While moving, the unit is refreshed on every call so it follows the interpolated
		// transform.
		if(outdated||!speed.isZero()){
			OpaqueGeometryBatcher otb=OpaqueGeometryBatcher.me;

			MatrixStack modelMV=new MatrixStack(1,"TmpMatrixM"+this);
			modelMV.set(transformationMatrix);
			// The unit-square mesh is stretched by the half-extents; depth stays 1.
			modelMV.scalef(xScale,yScale,1);
			MatrixStack modelT;
			// Without a texture no texture matrix is built.
			if(tex==null)
				modelT=null;
			else{
				modelT=new MatrixStack(1,"TmpMatrixT"+this);
				// In proportional mode the half-extent is divided by the repeat setting, so tiling
				// grows with plane size; otherwise the repeats scale the texture directly.
				if(isProportionalRepeatEnabled(0))
					modelT.scalef((getXScale()/Calc.signedMax(hRepeat,1)),getYScale()/Calc.signedMax(vRepeat,1),0);
				else
					modelT.scalef((hRepeat),(vRepeat),0);
			}

			lastImage=(int)image;
			Material mat=OpaqueGeometryBatcher.genMaterial(tex, lastImage);
			if(isReflective)
				mat.illum=Material.Illum.REFLECTIVE.index;
			mat.polygonOffset=zOffset;
			mat.doubleSided=doubleSided;
			mat.transparentFaces=transparencyMode;

			if(renderUnit==null)
				renderUnit=otb.putModel(this,hpr,batchedRendering&&visible,mat,color,modelMV,modelT);
			else
				renderUnit.setTransformation(modelMV,modelT,mat,color);
			outdated=false;
		}
	}

	@Override
	public boolean useBatchedRendering(){
		return batchedRendering;
	}

	@Override
	public RenderUnit[] getRenderUnits(){
		forceEagerEvaluation();
		return new RenderUnit[]{renderUnit};
	}

	@Override
	public void destroy(){
		super.destroy();
		// The render unit is released after the base object is destroyed.
		destroyRenderUnits();
	}

	public void destroyRenderUnits(){
		if(renderUnit!=null){
			renderUnit.destroy();
			renderUnit=null;
		}
		// Setting outdated lets a later validation build a fresh unit.
		outdated=true;
	}

	@Override
	public boolean hasDoubleSidedFaces() {
		return doubleSided;
	}
}
