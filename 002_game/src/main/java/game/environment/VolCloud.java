/*
 * Draws a cloud mesh in two passes: a textured body, and a translucent additive shell drawn by a
 * companion entity. The shell entity copies the cloud's position every step and calls back into
 * the cloud's render with the shell flag set. It exists only between start() and reset(), or from
 * construction when instances are already started, and destroy() removes it too. Each ModelState
 * for slot 0 keeps a normal-extended soft copy of the model (modelExt) in sync with the base
 * model, and fills texture coordinates from vertex normals.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.Camera;
import game.Entity;
import game.WorldEditor;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import mechanics.PN;
import mechanics.SP;
import mechanics.Sonancy;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public class VolCloud extends VolObjMesh implements StartResettable{

	/**
	 * Added to 1073741823 in step(), so the largest depth is 2147418110, which stays below
	 * Integer.MAX_VALUE (2147483647).
	 */
	final static int DEPTH_RANGE=1073676287;
	
	protected Model modelExt;

	protected Entity fuzzy;
	
	public VolCloud(V3D pos,@PN("obj model")@SP.OBJ@SP.NonNull String objName,
			@PN("lowpoly model")@SP.OBJ String lowPolyObjName,
			@PN("scale")double scale){
		super(pos,objName,lowPolyObjName,scale,VolObjMesh.TEXGEN.PLAIN);
		setDepth(65536);
		// If instances are already running, the shell entity is made here; otherwise start() makes
		// it later.
		if(WorldEditor.me.isInstancesStarted())
			makeFuzzy();
	}
	private void makeFuzzy(){
		// The null check stops a second shell entity when both the constructor and start() call
		// this.
		if(fuzzy==null)
			fuzzy=new Entity(pos.clone(),256){
				{
					// The shell entity takes the cloud's section mask, so it belongs to the same
					// sections.
					setSectionMask(VolCloud.this.getSectionMask());
				}
				@Override
				public void step(){
					pos.set(VolCloud.this.pos);
				}
				@Override
				public void render(){
					VolCloud.this.render(true);
				}
			};
	}
	private void unmakeFuzzy(){
		if(fuzzy!=null){
			fuzzy.destroy();
			fuzzy=null;
		}
	}
	@Override
	public void destroy(){
		unmakeFuzzy();
		super.destroy();
	}
	
	@Override
	public void step(){
		// Distance to the camera along the camera's x vector, scaled to DEPTH_RANGE and clamped.
		// For example, half of zFar gives 536838143, so depth is 1610579966; clouds behind the
		// camera clamp to 0.
		setDepth(1073741823+Calc.limit((int)(DEPTH_RANGE*pos.clone().sub(Camera.me.pos).dot(Camera.me.x)/Camera.zFar),0,DEPTH_RANGE));
		super.step();
	}
	@Override
	public byte getSonancyPriority(){
		return 0;
	}
	@Override
	public Sonancy getNoise(V3D normal,int aux){
		return Sonancy.Cloud;
	}
	
	@Override
	protected void invalidateModels(){
		super.invalidateModels();
		if(modelExt!=null)
			modelExt.isInUse=false;
		modelExt=null;
	}
	@Override
	public void render(){
		render(false);
	}
	private void render(boolean fluff){
		// Uses the interpolated position only for a moving cloud.
		V3D ipos=speed.isZero()?pos:iPos();
		int lod=(World.me.isInDetailRange(ipos)?0:1);
		ModelState state=model(lod);
		// Returns before glPushMatrix, so the matrix stack stays balanced.
		if(state==null)
			return;
		Model model=state.model;
		GL2 gl=GFX.gl;
		gl.glPushMatrix();
		if(fluff){
			BlendMode.ADD.set();
			gl.glDisable(GL2.GL_LIGHTING);
			//fluffy shell surrounding the entire cloud
			
			float amb=Math.max(0.33f, GFX.ambientMultiplier);
			gl.glColor4f(color[0]*amb, color[1]*amb, color[2]*amb, color[3]*0.44f);
			
			loadModelTransform(lod);
			// Only the near LOD (0) has an extended copy; the far LOD draws its plain model as the
			// shell.
			if(lod==0)
				modelExt.render();
			else
				model.render();
			
			gl.glEnable(GL2.GL_LIGHTING);
			BlendMode.NORMAL.set();
		}else{
			GFX.tex("cloud").enable(0);
			// Sphere-map texture generation on unit 1 gives coordinates from the view-space
			// normals.
			gl.glActiveTexture(GL2.GL_TEXTURE1);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_TEXTURE_ENV_MODE,GL2.GL_MODULATE);
			gl.glEnable(GL2.GL_TEXTURE_GEN_S);
			gl.glEnable(GL2.GL_TEXTURE_GEN_T);
			gl.glTexGeni(GL2.GL_S,GL2.GL_TEXTURE_GEN_MODE,GL2.GL_SPHERE_MAP);
			gl.glTexGeni(GL2.GL_T,GL2.GL_TEXTURE_GEN_MODE,GL2.GL_SPHERE_MAP);
			GFX.tex("cloudSphere").enable(0);
			// In editing mode the body is blended additively.
			if(WorldEditor.me.isEditingEnabled())
				BlendMode.ADD.set();
			else
				BlendMode.NORMAL.set();
			
			gl.glColor4f(color[0],color[1],color[2],color[3]);
			
			loadModelTransform(lod);
			model.render();
			// Undoes the texgen, texture and blend state set above, so later draws start from
			// defaults.
			gl.glDisable(GL2.GL_TEXTURE_GEN_S);
			gl.glDisable(GL2.GL_TEXTURE_GEN_T);
			gl.glBindTexture(GL2.GL_TEXTURE_2D,0);
			gl.glDisable(GL2.GL_TEXTURE_2D);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_TEXTURE_ENV_MODE,GL2.GL_MODULATE);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			GFX.texDisable();
			BlendMode.NORMAL.set();
		}
		gl.glPopMatrix();
		
	}
	
	@Override
	public void forceEagerEvaluation(){
		super.forceEagerEvaluation();
		modelExt.forceEagerEvaluation();
	}
	@Override
	public boolean useBatchedRendering(){
		return false;
	}
	@Override
	public String[] getSpecialMTLs(){
		return null;
	}
	@Override
	protected ModelState genModelState(int slot){
		return new ModelState(this,slot){
			@Override
			public void validateModel(){
				// Skips work when a model exists and its obj name did not change.
				if(model!=null&&!obj.objNameChanged[index])
					return;
				super.validateModel();
				if(index==0){
					// A changed base model releases the old copy (isInUse=false) before a new one
					// is made.
					if(modelExt!=null&&Model.id(model)!=Model.id(modelExt)){
						modelExt.isInUse=false;
						modelExt=null;
					}
					if(modelExt==null){
						modelExt=model.softCopy(null,null,true);
						modelExt.isInUse=true;
						// The shell is 9 units thick. An untransformed model is scaled later, so
						// dividing by each scale keeps 9 world units; for example, xScale 3 pushes
						// vertices 3 model units along x.
						if(transformed)
							modelExt.extendAlongNormals(9);
						else
							modelExt.extendAlongNormals(9/xScale,9/yScale,9/zScale);
						modelExt.useMaterials=false;
					}
				}
			}
			@Override
			public void validateTransform(){
				boolean oldTF=transformed;
				boolean oldOD=transformOutdated;
				super.validateTransform();
				// Re-extends from the base model after an outdated transform, or when the model
				// switched between transformed and untransformed data.
				if(index==0&&(oldOD||oldTF!=transformed)){
					if(transformed)
						modelExt.extendAlongNormalsFrom(model,9);
					else
						modelExt.extendAlongNormalsFrom(model,9/xScale,9/yScale,9/zScale);
				}
			}
			@Override 
			public boolean needsTexCoords(){
				return true;
			}
			@Override
			public void validateTexgen(){
				if(!willRender())
					return;
				// Maps each normal to a texture coordinate: u=.5+nx/2 and v=.5-nz/2. For example,
				// normal (1,0,0) gives (1,.5) and (0,0,1) gives (.5,0).
				if(texCoordsOutdated){
					float[] normals=model.getNormals();
					float[] texCoords=new float[normals.length/3*2];
					for(int i=0;i<texCoords.length/2;i++){
						texCoords[i*2]=.5f+normals[i*3]*.5f;
						texCoords[i*2+1]=.5f-normals[i*3+2]*.5f;
					}
					model.setTexCoords(texCoords,2);
					model.useMaterials=false;
				}
				// The flag is cleared even when the coordinates were already current.
				texCoordsOutdated=false;
			}

			@Override public void validateMaterialOverride(){
				
			}
		};
	}
	
	@Override
	public void start(){
		// start() and reset() are paired: one makes the shell entity and the other removes it.
		makeFuzzy();
	}
	@Override
	public void reset(){
		unmakeFuzzy();
	}
}
