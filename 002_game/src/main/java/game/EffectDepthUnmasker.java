/*
 * Collects effect geometry (sprites, billboards, quads and models) into triangle buffers, one per
 * BasicMat, and draws them in one pass. Callers append geometry through the put methods before
 * render. render walks the buffers in the order each material was first requested and skips empty
 * ones. It changes GL state only where a material differs from the previous state, then draws and
 * clears each buffer. Afterwards it restores default state, draws and clears the line buffer,
 * renders the world's cone lights and leaves depth writes off.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.AtlasSprite;
import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.LineBuffer;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Model;
import graphics.Tex;
import graphics.TriangleBuffer;

import java.util.LinkedHashMap;
import java.util.Map;

import util.Compass;
import util.V3D;

public class EffectDepthUnmasker extends Entity{
	
	/**
	 * Set by the constructor, so it refers to the most recently constructed instance.
	 */
	public static EffectDepthUnmasker me;
	
	public LineBuffer lineBuffer;
	
	/**
	 * Keys match by BasicMat.equals, which compares textureID rather than tex, so materials with
	 * equal flags and texture id share one buffer. Entries are never removed, only cleared after
	 * drawing.
	 */
	private LinkedHashMap<BasicMat,TriangleBuffer> spriteBuffers;
	/**
	 * Simplified material for use in effects.
	 * Specifies double sidedness, transparency, shadelessness and blend mode.
	 */
	public static class BasicMat{
		Tex tex;
		int image;
		int textureID;
		boolean doublesided;
		boolean shadeless;
		Material.TransparencyMode transparencyMode;
		BlendMode blendMode;
		public BasicMat(Material mat, BlendMode blendMode){
			// shadeless is derived: true when the material has an emit color that does not equal
			// GFX.BLACK.
			this(mat.diffuseTex,mat.subImage,mat.doubleSided,mat.transparentFaces,blendMode,mat.emitColor!=null&&!GFX.BLACK.equals(mat.emitColor));
		}
		public BasicMat(Tex tex,int image,boolean doublesided,Material.TransparencyMode transparencyMode,BlendMode blendMode,boolean shadeless){
			this.tex=tex;
			this.image=image;
			// -1 marks an untextured material, and render relies on that value to switch texturing
			// off; image must be a valid index into tex.tex.
			textureID=tex==null?-1:tex.tex[image];
			this.doublesided=doublesided;
			this.transparencyMode=transparencyMode;
			this.shadeless=shadeless;
			this.blendMode=blendMode;
		}
		/**
		 * Builds one material per image of tex; a texture of length 4 yields materials for images
		 * 0 to 3, and a null texture yields a single untextured material.
		 */
		public static BasicMat[] genMats(Tex tex,boolean doublesided,Material.TransparencyMode transparencyMode,BlendMode blendMode,boolean shadeless){
			if(tex==null)
				return new BasicMat[]{new BasicMat(null,-1,doublesided,transparencyMode,blendMode,shadeless)};
			BasicMat[] r=new BasicMat[tex.length];
			for(int i=0;i<r.length;++i)
				r[i]=new BasicMat(tex,i,doublesided,transparencyMode,blendMode,shadeless);
			return r;
		}
		/**
		 * Hashes exactly the fields equals compares, leaving out tex and image, so the two stay
		 * consistent as map keys.
		 */
		@Override
		public int hashCode(){
			final int prime=31;
			int result=1;
			result=prime*result+(doublesided?1231:1237);
			result=prime*result+(shadeless?1231:1237);
			result=prime*result+textureID;
			result=prime*result+(transparencyMode==null?0:transparencyMode.hashCode());
			result=prime*result+(blendMode==null?0:blendMode.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj){
			if(this==obj)
				return true;
			if(obj==null)
				return false;
			if(getClass()!=obj.getClass())
				return false;
			BasicMat other=(BasicMat)obj;
			if(doublesided!=other.doublesided)
				return false;
			if(shadeless!=other.shadeless)
				return false;
			if(textureID!=other.textureID)
				return false;
			if(transparencyMode!=other.transparencyMode)
				return false;
			if(blendMode!=other.blendMode)
				return false;
			return true;
		}
		@Override
		public String toString(){
			return new StringBuilder("BasicMat [tex=").append(tex).append(", image=").append(image).append(", doublesided=").append(doublesided).append(", shadeless=").append(shadeless).append(", transparencyMode=").append(transparencyMode).append(", blendMode=").append(blendMode).append("]").toString();
		}
	}
	
	public EffectDepthUnmasker(){
		super(new V3D(),65536);
		me=this;
		isPermanent=true;
		lineBuffer=new LineBuffer();
		spriteBuffers=new LinkedHashMap<BasicMat,TriangleBuffer>();
	}
	
	/**
	 * @param orientation e.g. CENTER = in the center, TOP = included in top half
	 * @param xScale width
	 * @param yScale height
	 */
	public void putSprite(V3D cen, BasicMat mat, float[] color, Compass orientation, float xScale, float yScale, float angle){
		// angle is taken in radians, as Math.cos and Math.sin expect.
		double cosa=Math.cos(angle);
		double sina=Math.sin(angle);
		
		// With a texture, the scales act as multipliers of its width and height; without one, they
		// are used directly as sizes.
		if(mat.tex!=null){
			xScale*=mat.tex.width;
			yScale*=mat.tex.height;
		}
		// The quad lies in the plane of the camera's y and z axes.
		V3D cx=Camera.me.y;
		V3D cy=Camera.me.z;
		// calculate corners
		float l= -orientation.dx	*xScale  ;
		// orientation.dx and dy set where cen sits inside the quad: with dx=0.5 the horizontal
		// edges are at -0.5·xScale and 0.5·xScale, and with dx=0 the quad extends entirely to one
		// side of cen.
		float t=  orientation.dy	*yScale  ;
		float r= (1-orientation.dx)	*xScale  ;
		float b= (-1+orientation.dy)*yScale  ;
		// Each corner offset (x,y) is rotated to (x·cos−y·sin, y·cos+x·sin). The order is
		// top-left, top-right, bottom-left, bottom-right, matching the texture corners assigned in
		// putQuad.
		putQuad(cen.clone().add(cx,cosa*l-sina*t).add(cy,cosa*t+sina*l),
				cen.clone().add(cx,cosa*r-sina*t).add(cy,cosa*t+sina*r),
				cen.clone().add(cx,cosa*l-sina*b).add(cy,cosa*b+sina*l),
				cen.clone().add(cx,cosa*r-sina*b).add(cy,cosa*b+sina*r),
				mat,color);
	}
	/**
	 * @param bot middle point of bottom edge (orientation will be consistent)
	 * @param zScale size
	 */
	public void putBillboard(V3D bot, BasicMat mat, float[] color, float xScale, float zScale, float angle){
		// Crossing the camera-to-point direction with Z gives a horizontal side axis, so the
		// billboard turns only about the Z axis and stays upright.
		V3D side=bot.clone().sub(Camera.me.pos).setCross(V3D.Z).normalize();
		
		double cosa=Math.cos(angle);
		double sina=Math.sin(angle);
		
		// The quad is 2·zScale tall and 2·xScale wide, tilted by angle within the side/Z plane; at
		// angle 0, top is bot raised by 2·zScale.
		V3D top=bot.clone().add(V3D.Z,cosa*zScale*2).add(side,sina*zScale*2);
		
		V3D top2=top.clone().add(side,cosa*xScale).add(V3D.Z,-sina*xScale);
		top.add(side,-cosa*xScale).add(V3D.Z,sina*xScale);
		
		V3D bot2=bot.clone().add(side,cosa*xScale).add(V3D.Z,-sina*xScale);
		// The caller's bot vector is moved in place to become the bottom-left corner.
		bot.add(side,-cosa*xScale).add(V3D.Z,sina*xScale);
		
		putQuad(top,top2,bot,bot2,mat,color);
	}
	
	/**
	 * Puts a quad of a single color.
	 */
	public void putQuad(V3D v00, V3D v10, V3D v01, V3D v11, BasicMat mat, float[] color){
		putQuad(v00,v10,v01,v11,mat,color,color,color,color);
	}
	
	/**
	 * Color interpolates across quad.
	 */
	public void putQuad(V3D v00, V3D v10, V3D v01, V3D v11, BasicMat mat, float[] c00, float[] c10, float[] c01, float[] c11){
		TriangleBuffer buf=getBuffer(mat);
		
		// get texture vertices, 0,0 - 1,1, or based on sprite
		float[] t00=new float[2],t10=new float[2],t01=new float[2],t11=new float[2];
		// An atlas sprite maps the quad onto its sub-image rectangle, a plain texture maps it onto
		// 0 to xMult/yMult, and with no texture every coordinate stays 0.
		if(mat.tex instanceof AtlasSprite){
			AtlasSprite.SubImage subImg=((AtlasSprite)mat.tex).subImages[mat.image];
			t00[0]=subImg.tx0;
			t00[1]=subImg.ty0;
			t10[0]=subImg.tx1;
			t10[1]=subImg.ty0;
			t01[0]=subImg.tx0;
			t01[1]=subImg.ty1;
			t11[0]=subImg.tx1;
			t11[1]=subImg.ty1;
		}else if(mat.tex!=null){
			t00[0]=0; t00[1]=0;
			t10[0]=mat.tex.xMult; t10[1]=0;
			t01[0]=0; t01[1]=mat.tex.yMult;
			t11[0]=mat.tex.xMult; t11[1]=mat.tex.yMult;
		}
		
		// Emits triangles (v00,v10,v01) and (v01,v10,v11), all with the normal fixed to Z whatever
		// the quad's real facing.
		buf.putVertex(v00,V3D.Z,c00,t00);
		buf.putVertex(v10,V3D.Z,c10,t10);
		buf.putVertex(v01,V3D.Z,c01,t01);
		buf.putVertex(v01,V3D.Z,c01,t01);
		buf.putVertex(v10,V3D.Z,c10,t10);
		buf.putVertex(v11,V3D.Z,c11,t11);
		
	}
	
	/**
	 * Lazily creates a buffer, and the insertion order of new materials becomes the draw order in
	 * render.
	 */
	public TriangleBuffer getBuffer(BasicMat mat){
		TriangleBuffer buf=spriteBuffers.get(mat);
		if(buf==null){
			buf=new TriangleBuffer();
			spriteBuffers.put(mat,buf);
		}
		return buf;
	}
	
	@Override
	public void render(){
		// These locals track the GL state render assumes on entry: transparency off, lighting on,
		// normal blending, culling on and texturing off.
		Material.TransparencyMode mode=Material.TransparencyMode.OFF;
		boolean shadeless=false;
		BlendMode blendMode=BlendMode.NORMAL;
		boolean doublesided=false;
		int pTexture=-1;
		
		for(Map.Entry<BasicMat,TriangleBuffer>e:spriteBuffers.entrySet()){
			// Buffers that were used in earlier frames stay in the map and are skipped once empty.
			if(e.getValue().isEmpty())
				continue;
			BasicMat mat=e.getKey();
			
			// transparency mode
			if(mat.transparencyMode!=mode){
				mode.disable();
				mode=mat.transparencyMode;
				mode.enable();
			}
			
			// texture
			int texture=mat.textureID;
			// pTexture holds the previous drawn buffer's texture, so texturing is toggled only on
			// a change between textured and untextured.
			if(texture==-1){
				if(pTexture!=-1)
					GFX.texDisable();
			}else{
				if(pTexture==-1)
					GFX.gl.glEnable(GL2.GL_TEXTURE_2D);
				GFX.gl.glBindTexture(GL2.GL_TEXTURE_2D,texture);
			}
			
			// double-sidedness
			if(doublesided!=mat.doublesided){
				if(mat.doublesided)
					GFX.gl.glDisable(GL2.GL_CULL_FACE);
				else
					GFX.gl.glEnable(GL2.GL_CULL_FACE);
				doublesided=mat.doublesided;
			}
			
			// blendmode
			if(blendMode!=mat.blendMode){
				mat.blendMode.set();
				blendMode=mat.blendMode;
			}
			
			// shadeless?
			if(shadeless!=mat.shadeless){
				if(mat.shadeless)
					GFX.gl.glDisable(GL2.GL_LIGHTING);
				else
					GFX.gl.glEnable(GL2.GL_LIGHTING);
				shadeless=mat.shadeless;
			}
			
			e.getValue().render();
			// Clearing right after drawing means the next frame starts from empty buffers.
			e.getValue().clear();
			pTexture=texture;
		}
		
		// Undoes any state the last material left different from the assumed defaults.
		if(doublesided)
			GFX.gl.glEnable(GL2.GL_CULL_FACE);
		if(pTexture!=-1)
			GFX.texDisable();
		if(blendMode!=BlendMode.NORMAL)
			BlendMode.NORMAL.set();
		mode.disable();
		// Lighting is switched off for the line buffer; when the last material was shadeless it is
		// already off.
		if(!shadeless)
			GFX.gl.glDisable(GL2.GL_LIGHTING);
		
		lineBuffer.render();
		lineBuffer.clear();
		
		GFX.gl.glEnable(GL2.GL_LIGHTING);
		BlendMode.NORMAL.set();
		
		World.me.shadows().renderConeLights();
		
		// Depth writes stay disabled after return, so anything drawn later inherits that.
		GFX.gl.glDepthMask(false);
	}
	
	/**
	 * @param mats one material per face material group of the model
	 * @param defaultColors one color per material
	 * @param modelMatrix applied to vertex coordinates
	 * @param textureMatrix applied to texture coordinates
	 */
	public void putModel(Model model,BasicMat[] mats,float[][]defaultColors,MatrixStack modelMatrix, MatrixStack textureMatrix){
		int start=0;
		for(int i=0;i<mats.length;++i){
			// Face groups are contiguous in the index array: with group ends 6 and 12, group 0
			// covers indices 0–5 and group 1 covers 6–11. mats and defaultColors need an entry for
			// every group.
			int end=model.getFaceMaterialEndIndex(i);
			putModel(model,start,end,mats[i],defaultColors[i],modelMatrix,textureMatrix);
			start=end;
		}
	}
	
	public void putModel(Model model,BasicMat mat,float[] defaultColor,MatrixStack modelMatrix, MatrixStack textureMatrix){
		putModel(model,0,model.getTriangleIndices().length,mat,defaultColor,modelMatrix,textureMatrix);
	}
	
	/**
	 * start and end are positions in the index array, and each index emits one vertex, so the
	 * range should cover whole triangles.
	 */
	protected void putModel(Model model,int start,int end,BasicMat mat,float[] defaultColor,MatrixStack modelMatrix, MatrixStack textureMatrix){
		TriangleBuffer buf=getBuffer(mat);
		
		float[] vertices=model.getTransformedVertices();
		float[] normals=model.getTransformedNormals();
		float[] texCoords=model.getTexCoords();
		int nTexCoords=model.getNTexCoords();
		float[] vertexColors=model.getVertexColors();
		int nVertexColors=model.getNVertexColors();
		int[] inds=model.getTriangleIndices();
		
		V3D v=new V3D();
		V3D n=new V3D();
		// One color array is reused for all vertices; vertex colors overwrite only their leading
		// components.
		float[] c=defaultColor.clone();
		float[] t=new float[2];
		// iterate through triangles using index buffer
		for(int i=start;i<end;i++){
			int vIndex=inds[i];
			
			// get vertex
			v.set(vertices,vIndex*3);
			n.set(normals,vIndex*3);
			if(modelMatrix!=null){
				modelMatrix.transformPosition(v);
				// The normal is transformed as a direction, so the matrix's translation does not
				// move it.
				modelMatrix.transformDirection(n);
			}
			
			// get color
			if(nVertexColors>0){
				// Copies up to the length of c; any remaining components keep the default color.
				System.arraycopy(vertexColors,vIndex*nVertexColors,c,0,Math.min(c.length,nVertexColors));
			}
			
			// get texture coordinates
			if(nTexCoords>0){
				// t is reused across vertices and stays zero when the model has no texture
				// coordinates.
				System.arraycopy(texCoords,vIndex*nTexCoords,t,0,Math.min(2,nTexCoords));
				if(textureMatrix!=null)
					textureMatrix.transform(t);
				if(mat.tex instanceof AtlasSprite){
					AtlasSprite.SubImage sub=((AtlasSprite)mat.tex).subImages[mat.image];
					// Remaps 0–1 coordinates into the atlas cell: with tx0=0.25 and tx1=0.5, u=0.5
					// becomes 0.375.
					t[0]=sub.tx0+t[0]*(sub.tx1-sub.tx0);
					t[1]=sub.ty0+t[1]*(sub.ty1-sub.ty0);
				}
			}
			
			// apply vertex
			buf.putVertex(v,n,c,t);
		}
	}
	
	/** Color starts from defaultColor and is overwritten by the model's vertex colors, if any. */
	protected void putModel(HPRF model,BasicMat mat,float[] defaultColor,MatrixStack modelMatrix,MatrixStack textureMatrix){
		TriangleBuffer buf=getBuffer(mat);
		
		int[] iData=model.getIData();
		int[] faceModes=model.getFaceModes();
		int[] faceModeEnds=model.getFaceModeEndIndices();
		
		float[][] v=new float[3][3];
		float[][] n=new float[3][4];
		float[][] c={defaultColor.clone(),defaultColor.clone(),defaultColor.clone()};
		float[][] t=new float[3][2];
		
		// iterate through face modes
		int start=0;
		for(int i=0;i<faceModes.length;i++){
			int end=faceModeEnds[i];
			int mode=faceModes[i];
			// Runs with fewer than three indices cannot form a triangle and are skipped.
			if(end<=start+2)continue;
			if(mode==GL2.GL_TRIANGLES){
				// Rounds down to whole triangles: start 0 and end 8 gives end 6.
				end=start+(end-start)/3*3;
				// only triangles
				for(int j=start;j<end;j++){
					fetchVertex(v[0],n[0],c[0],t[0],model,iData[j],mat,modelMatrix,textureMatrix);
					buf.putVertex(v[0],n[0],c[0],t[0]);
				}
			}else if(mode==GL2.GL_TRIANGLE_STRIP){
				// put first two
				fetchVertex(v[0],n[0],c[0],t[0],model,iData[start],mat,modelMatrix,textureMatrix);
				fetchVertex(v[1],n[1],c[1],t[1],model,iData[start+1],mat,modelMatrix,textureMatrix);
				// v, n, c and t act as a three-slot ring: vm2 and vm1 hold the two previous
				// vertices, and vm0 is the slot the next vertex fills.
				int vm2=0,vm1=1,vm0=2;
				boolean flip=false;
				for(int j=start+2;j<end;j++){
					// put third
					fetchVertex(v[vm0],n[vm0],c[vm0],t[vm0],model,iData[j],mat,modelMatrix, textureMatrix);
					// put reverse winding, reversing every time
					if(flip){
						buf.putVertex(v[vm1],n[vm1],c[vm1],t[vm1]);
						buf.putVertex(v[vm2],n[vm2],c[vm2],t[vm2]);
					}else{
						buf.putVertex(v[vm2],n[vm2],c[vm2],t[vm2]);
						buf.putVertex(v[vm1],n[vm1],c[vm1],t[vm1]);
					}
					buf.putVertex(v[vm0],n[vm0],c[vm0],t[vm0]);
					// increment and round
					vm2=vm1;
					vm1=vm0;
					vm0=(vm0+1)%3;
					// swap direction
					flip=!flip;
				}
			}else if(mode==GL2.GL_TRIANGLE_FAN){
				// put first two
				fetchVertex(v[2],n[2],c[2],t[2],model,iData[start],mat,modelMatrix,textureMatrix);
				// The fan centre stays in slot 2 while slots 0 and 1 alternate, so fan a,b,c,d
				// emits (a,b,c) and then (a,c,d).
				fetchVertex(v[1],n[1],c[1],t[1],model,iData[start+1],mat,modelMatrix,textureMatrix);
				int k=0;
				for(int j=start+2;j<end;j++){
					// put third
					fetchVertex(v[k],n[k],c[k],t[k],model,iData[j],mat,modelMatrix,textureMatrix);
					// put with fan
					buf.putVertex(v[2],n[2],c[2],t[2]);
					buf.putVertex(v[1-k],n[1-k],c[1-k],t[1-k]);
					buf.putVertex(v[k],n[k],c[k],t[k]);
					// increment
					k=1-k;
				}
			}
			// Face modes other than triangles, strips and fans add no vertices but still advance
			// start.
			start=end;
		}
	}
	
	private void fetchVertex(float[] v,float[] n,float[] c,float[] t,HPRF model, int vIndex,BasicMat mat,MatrixStack modelMatrix, MatrixStack textureMatrix){
		// put vertex
		int base=vIndex*model.vertexStride;
		System.arraycopy(model.getVData(),base+model.vertexPointer,v,0,Math.min(model.numVertexComponents,3));
		if(modelMatrix!=null){
			// Positions and normals both go through the same transform call here.
			modelMatrix.transform(v);
		}
		
		// put normal
		if(model.useNormal){
			System.arraycopy(model.getVData(),base+model.normalPointer,n,0,3);
			if(modelMatrix!=null){
				modelMatrix.transform(n);
			}
		}
		
		// put color - only copy up to N components (the rest keep their
		// previous values)
		if(model.numColorComponents>0)
			System.arraycopy(model.getVData(),base+model.colorPointer,c,0,Math.min(model.numColorComponents,4));
		
		// put texture coordinates
		if(model.numTexCoordComponents>0){
			System.arraycopy(model.getVData(),base+model.texCoordPointer,t,0,Math.min(model.numTexCoordComponents,2));
			if(textureMatrix!=null){
				textureMatrix.transform(t);
			}
			if(mat.tex instanceof AtlasSprite){
				AtlasSprite.SubImage sub=((AtlasSprite)mat.tex).subImages[mat.image];
				t[0]=sub.tx0+t[0]*(sub.tx1-sub.tx0);
				t[1]=sub.ty0+t[1]*(sub.ty1-sub.ty0);
			}
		}
	}
	
}
