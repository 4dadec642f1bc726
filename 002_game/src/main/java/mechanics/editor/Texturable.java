package mechanics.editor;

import graphics.Tex;

public interface Texturable extends Placeable, Placeable.VisualDataUser {
	
	/** Sets a texture for a specified texture slot. */
	public void setTexture (int textureSlot, Tex texture, int subimage);
	
	/** Returns a texture specific to a texture slot. */
	public Tex getTexture (int textureSlot);
	
	/**
	 * Returns the subimage index stored for the slot, truncated to an int.
	 */
	public int getSubImage (int textureSlot);
	
	/**
	 * Whether the slot may be left without a texture.
	 */
	public boolean allowTextureNull (int textureSlot);
	
	/** Returns a description for a texture slot, e.g. "primary texture" or "roof texture". */
	public String getTextureDescription (int textureSlot);
	
	/** Returns the number of texture slots designated to that texturable object. */
	public int getNumTextureSlots ();
	
	/** Gets the string describing the sorts of textures that can be applied. */
	public String getTextureFilter ();
	
	/**
	 * Optional per-slot texture offsets in the horizontal and vertical direction.
	 */
	public interface TextureOffsettable extends Texturable {
		public void setOffset (int textureSlot, float hOffset, float vOffset);
		public float getHOffset (int textureSlot);
		public float getVOffset (int textureSlot);
	}
	
	/**
	 * Optional per-slot repeat factors; in TexturableImpl they scale the texture matrix, so 2
	 * tiles the texture twice.
	 */
	public interface TextureRepeatable extends Texturable {
		public void setRepeat (int textureSlot, float hRepeat, float vRepeat);
		public float getHRepeat (int textureSlot);
		public float getVRepeat (int textureSlot);
	}
	
	/** Extension interface for texture repeatables whose textures optionally keep their
	 * proportions independent of the object's own scaling. */
	public interface ProportionalRepeatable extends TextureRepeatable {
		public void setProportionalRepeat (int textureSlot, boolean proportionalRepeat);
		public boolean isProportionalRepeatEnabled (int textureSlot);
	}
	
	/**
	 * Optional per-slot animation; the speed is added to the subimage on every step.
	 */
	public interface TextureAnimatable extends Texturable {
		public void setImageSpeed (int textureSlot, float imageSpeed);
		public float getImageSpeed (int textureSlot);
	}
	
}
