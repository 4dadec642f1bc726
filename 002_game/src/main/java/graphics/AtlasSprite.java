/*
 * Sprite texture whose frames are rectangles inside shared atlas textures: each SubImage names its
 * atlas and holds the texture-coordinate corners, and getAtlasTexture resolves that name through
 * GFX.atlas. Sprites compare equal and hash by name alone.
 */
package graphics;

import com.jogamp.opengl.GL;

public class AtlasSprite extends Tex{

	public static class SubImage{
		protected String atlasTextureName;
		public float tx0, ty0, tx1, ty1;

		public SubImage(String atlasTextureName, float tx0, float ty0, float tx1, float ty1){
			this.atlasTextureName = atlasTextureName;
			this.tx0 = tx0;
			this.ty0 = ty0;
			this.tx1 = tx1;
			this.ty1 = ty1;
		}
	}

	public final SubImage[] subImages;

	public AtlasSprite(String name, int[] tex, int width, int height, int atlasWidth, int atlasHeight,
			SubImage[] subImages){
		super(name, tex, GL.GL_TEXTURE_2D, width, height, 1, atlasWidth, atlasHeight, 1);
		this.subImages = subImages;
	}

	public Tex getAtlasTexture(int subImage){
		return GFX.atlas(subImages[subImage].atlasTextureName);
	}

	@Override
	public int hashCode(){
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj){
		if(obj instanceof AtlasSprite && ((AtlasSprite) obj).name.equals(name)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * All three repeat overloads and destroy throw UnsupportedOperationException, so code handling
	 * a general Tex must check for AtlasSprite before calling them.
	 */
	@Override
	public void setRepeating(boolean repeat){
		throw new UnsupportedOperationException();
	}

	@Override
	public void setRepeating(boolean hRepeat, boolean vRepeat){
		throw new UnsupportedOperationException();
	}

	@Override
	public void setRepeating(boolean sRepeat, boolean tRepeat, boolean rRepeat){
		throw new UnsupportedOperationException();
	}

	@Override
	public void destroy(){
		throw new UnsupportedOperationException();
	}

}
