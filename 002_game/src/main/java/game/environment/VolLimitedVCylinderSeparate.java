/*
 * Renders a cylinder segment whose six faces (Inner, Outer, First, Final, Top, Bottom) each have
 * their own texture, sub-image and repeat pair, kept in arrays indexed by slot. validateModels
 * builds one mesh per slot whose face bit is set, using that slot's repeats. validateRenderUnits
 * then gives each mesh a render unit with a per-slot material, and all units share one model
 * matrix built from position, scale, axis orientation and the current angle. Texture changes
 * destroy only the units, while repeat changes also drop that slot's mesh, so the next validation
 * rebuilds what is missing.
 */
package game.environment;

import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Tex;

import java.util.Arrays;

import main.Scene;

import mechanics.MotionAxis;
import mechanics.PN;
import mechanics.SP;
import mechanics.Sonancy;
import mechanics.editor.Texturable;

import util.V3D;

public class VolLimitedVCylinderSeparate extends VolLimitedVCylinderBase implements Texturable.TextureRepeatable{

	/**
	 * Slot labels; index i here lines up with index i of every per-slot array and of FACE_MASKS in
	 * validateModels.
	 */
	protected static final String[] SEPARATE_TEXTURES = new String[]{"Inner","Outer","First","Final","Top","Bottom"};

	/**
	 * Read by validateRenderUnits to build each slot's material; a null texture is accepted
	 * (allowTextureNull).
	 */
	public final Tex[] textures=new Tex[6];
	public final int[] images=new int[6];

	/**
	 * Passed to genModel when a slot's mesh is made, and putModel gets no texture matrix, so a
	 * repeat change needs a new mesh.
	 */
	public final float[] hRepeats=new float[6];
	public final float[] vRepeats=new float[6];

	/**
	 * Null for slots whose face bit is clear or whose mesh was disposed and not yet rebuilt.
	 */
	public final HPRF[] models=new HPRF[6];
	private boolean modelsOutdated=true;

	/**
	 * Indexed by slot; getRenderUnits packs the non-null entries into a dense array.
	 */
	private final RenderUnit[] renderUnits = new RenderUnit[6];

	public VolLimitedVCylinderSeparate(V3D pos,VolAxisCylinder.Axis axisOrientation,@PN("angle") @SP.Angle float angle, @PN("angleSpan") @SP.Angle double angleSpan, @PN("steps") int steps, @PN("tex-hRepeat") float hRepeat, @PN("tex-vRepeat") float vRepeat, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale, @PN("inner radius(0-1)") double innerRadiusMultiplier, @PN("Faces to render") Faces faceBits) {
		this(pos,axisOrientation,angle,angleSpan,steps,hRepeat,vRepeat,xScale,yScale,zScale,innerRadiusMultiplier,faceBits,MotionAxis.NONE);
	}

	public VolLimitedVCylinderSeparate(V3D pos,VolAxisCylinder.Axis axisOrientation,@PN("angle") @SP.Angle float angle, @PN("angleSpan") @SP.Angle double angleSpan, @PN("steps") int steps, @PN("tex-hRepeat") float hRepeat, @PN("tex-vRepeat") float vRepeat, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale, @PN("inner radius(0-1)") double innerRadiusMultiplier, @PN("Faces to render") Faces faceBits, MotionAxis motionAxis) {
		this(pos,axisOrientation,angle,angleSpan,steps,hRepeat,vRepeat,xScale,yScale,zScale,innerRadiusMultiplier,faceBits,true,motionAxis);
	}

	public VolLimitedVCylinderSeparate(V3D pos,VolAxisCylinder.Axis axisOrientation,@PN("angle") @SP.Angle float angle, @PN("angleSpan") @SP.Angle double angleSpan, @PN("steps") int steps, @PN("tex-hRepeat") float hRepeat, @PN("tex-vRepeat") float vRepeat, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale, @PN("inner radius(0-1)") double innerRadiusMultiplier, @PN("Faces to render") Faces faceBits, @PN("Batch rendering") boolean batchRendering, @PN("Motion axes") MotionAxis motionAxis) {
		super(pos,axisOrientation,angle,angleSpan,steps,xScale,yScale,zScale,innerRadiusMultiplier,faceBits,batchRendering,motionAxis);
		// All six slots start with the same repeats; setRepeat can change them one by one.
		Arrays.fill(hRepeats,hRepeat);
		Arrays.fill(vRepeats,vRepeat);
		// Inherited flag, set so the first validateRenderUnits builds every unit.
		renderUnitsOutdated=true;
	}

	@Override
	public RenderUnit[] getRenderUnits(){
		forceEagerEvaluation();
		// Sized on the assumption of one unit per enabled face bit, e.g. Inner, Outer and Top
		// enabled gives bitCount 3 and slots 0, 1, 4 land in result[0..2]; the assert checks the
		// count matched.
		RenderUnit[] result=new RenderUnit[faces.bitCount];
		int index=0;
		for(int i=0;i<6;i++)if(renderUnits[i]!=null)
			result[index++]=renderUnits[i];
		assert index==faces.bitCount;
		return result;
	}

	@Override
	public void setRepeat(int slot, float hRepeat, float vRepeat) {
		// A changed repeat only drops this slot's mesh; validateModels rebuilds just the null
		// slots while modelsOutdated is set, and the units are made again to take the new mesh.
		hRepeats[slot]=hRepeat;
		vRepeats[slot]=vRepeat;
		if(models[slot]!=null){
			models[slot].dispose(GFX.gl);
			models[slot]=null;
		}
		modelsOutdated=true;
		invalidateRenderUnits();
	}

	@Override
	public float getHRepeat(int slot) {
		return hRepeats[slot];
	}

	@Override
	public float getVRepeat(int slot) {
		return vRepeats[slot];
	}

	@Override
	public void setTexture(int slot, Tex newTexture, int subImage) {
		textures[slot]=newTexture;
		images[slot]=subImage;
		// Meshes stay; only the units go, so the next validation creates them with a material
		// built from the new texture.
		invalidateRenderUnits();
	}

	@Override
	public Tex getTexture(int slot) {
		return textures[slot];
	}

	@Override
	public int getSubImage(int slot) {
		return images[slot];
	}

	@Override
	public boolean allowTextureNull(int slot) {
		return true;
	}

	@Override
	public String getTextureDescription(int slot) {
		return SEPARATE_TEXTURES[slot];
	}

	@Override
	public int getNumTextureSlots() {
		return 6;
	}

	@Override
	public String getTextureFilter() {
		return null;
	}

	@Override
	public Sonancy getNoise(V3D normal,int aux) {
		// aux selects the face slot, so it must be 0 to 5 and the sound follows that face's
		// texture.
		return Sonancy.getSonancyFor(textures[aux]);
	}

	@Override
	protected void validateModels() {
		if(modelsOutdated){
			for(int i=0;i<6;i++)if(models[i]==null){
				// generate models
				byte bit=(byte)(faces.bits&FACE_MASKS[i]);
				if(bit!=0)
					models[i]=genModel(angleSpan,steps,hRepeats[i],vRepeats[i],iRM,bit,getID());
			}
		}
	}

	@Override
	protected void validateRenderUnits() {
		// Hidden objects build no units at all.
		if(!visible)
			return;

		// Rebuilt every call while spinning or moving, not only when flagged, so the matrix tracks
		// the interpolated pose.
		if(renderUnitsOutdated||spin!=0||!speed.isZero()){
			MatrixStack modelMatrix=new MatrixStack(1,"LimitedCylinderMV");

			// Steps back from angle by part of one spin: angle 1.0, spin 0.2, interp 0.5 gives 1.0
			// + 0.2 × (−0.5) = 0.9; at interp 1 it equals angle.
			float currentAngle=(float)(spin==0?angle:angle+spin*(-1+Scene.interp));

			V3D ipos=speed.isZero()?pos:iPos();
			modelMatrix.translated(ipos.x(),ipos.y(),ipos.z());
			modelMatrix.scaled(xScale,yScale,zScale);
			// Orientation 0 turns 1.5π about −Y and then (angle − π/2) about −Z; orientation 1
			// tilts π/2 about X first; any other value only rotates about −Z.
			if(axisOrientation==0){
				modelMatrix.rotatef((float)Math.PI*1.5f,0,-1,0);
				modelMatrix.rotatef(currentAngle-(float)Math.PI*0.5f,0,0,-1);
			}else{
				if(axisOrientation==1)
					modelMatrix.rotatef((float)Math.PI*0.5f,1,0,0);
				modelMatrix.rotatef(currentAngle,0,0,-1);
			}

			// One matrix is shared by every slot; only material and colour differ per face.
			for(int i=0;i<6;i++)if(models[i]!=null){
				Material mat=OpaqueGeometryBatcher.genMaterial(textures[i],images[i]);
				float[] col;
				// Shadeless faces carry their colour as emission, and the colour argument keeps
				// only the alpha.
				if(shadeless){
					mat.emitColor=color;
					col=new float[]{0,0,0,color[3]};
				}else
					col=color;
				// Existing units are updated in place; new ones appear only for slots emptied by
				// invalidateRenderUnits.
				if(renderUnits[i]==null)
					renderUnits[i]=OpaqueGeometryBatcher.me.putModel(this,models[i],useBatchedRendering(),mat,col,modelMatrix,null);
				else
					renderUnits[i].setTransformation(modelMatrix,null,mat,col);
			}

			renderUnitsOutdated=false;
		}
	}

	@Override
	protected void invalidateRenderUnits() {
		RenderUnit.destroy(renderUnits);
		// Nulling is needed because validateRenderUnits creates a unit only where the slot is
		// null.
		Arrays.fill(renderUnits,null);
		renderUnitsOutdated=true;
	}

	@Override
	protected void invalidateModels() {
		// Every mesh is disposed with the GL context, so validateModels regenerates them all once
		// modelsOutdated is set.
		for(int i=0;i<models.length;i++)if(models[i]!=null){
			models[i].dispose(GFX.gl);
			models[i]=null;
		}
		modelsOutdated=true;
	}

	@Override
	public void render() {
		forceEagerEvaluation();

		// With batching on nothing is drawn here; without it each existing unit is drawn directly.
		if(!useBatchedRendering()){
			for(int i=0;i<renderUnits.length;i++)if(renderUnits[i]!=null)
				renderUnits[i].renderImmediate();
			return;
		}
	}
}
