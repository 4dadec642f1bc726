/*
 * Advances each slot's subimage by that slot's image speed on every step, on top of
 * TexturableImpl's per-slot storage.
 */
package mechanics.editor;

import util.Calc;
import util.V3D;

public abstract class TextureAnimatableImpl extends TexturableImpl implements Texturable.TextureAnimatable {
	
	/**
	 * Speeds start at 0, so frames stay still until a speed is set; this initializer runs after
	 * the superclass constructor has created textures.
	 */
	private float[] textureImageSpeeds = new float[textures.length];
	
	public TextureAnimatableImpl (V3D pos, int nTextures, int startDepth) {
		super(pos, nTextures, startDepth);
	}
	
	@Override
	public void step () {
		super.step();
		for (int i = 0; i < textures.length; i ++) {
			if (textures[i] == null) {
				// Empty slots reset to frame 0, so a texture set later starts from its first
				// entry.
				textureSubimages[i] = 0;
			} else {
				// The sum is passed through Calc.cyclic with textures[i].length before it is
				// stored.
				textureSubimages[i] = Calc.cyclic(textureSubimages[i] + textureImageSpeeds[i], textures[i].length);
			}
		}
	}
	
	@Override
	public float getImageSpeed (int textureSlot) {
		return textureImageSpeeds[textureSlot];
	}
	
	@Override
	public void setImageSpeed (int textureSlot, float imageSpeed) {
		this.textureImageSpeeds[textureSlot] = imageSpeed;
	}
	
}
