/*
 * Stores per-slot textures, subimage indices and repeat factors for an entity, and drives the
 * OpenGL texture state used while drawing it. A draw is expected to call enableTexture, then
 * switchTexture any number of times, then disableTexture. Enable pushes a texture matrix scaled by
 * the slot's repeat and binds the slot's image, switch replaces that matrix and binding, and
 * disable pops it. All three do nothing while every slot is empty.
 */
package mechanics.editor;

import com.jogamp.opengl.GL2;

import game.Entity;

import graphics.GFX;
import graphics.Tex;

import java.util.Arrays;

import util.Calc;
import util.V3D;

public abstract class TexturableImpl extends Entity implements Texturable.TextureRepeatable {
	
	/** The number of texture slots. */
	protected final int numTextures;
	
	/** True if any texture has been specified. Used for texture consistency checks. */
	protected boolean texturesEnabled = false;
	
	protected Tex[] textures;
	/**
	 * Subimages are floats so that animating subclasses can advance them by fractional speeds;
	 * reads truncate them to int.
	 */
	protected float[] textureSubimages;
	/**
	 * Repeat factors start at 1 for every slot and scale the texture matrix on each enable or
	 * switch.
	 */
	protected float[] hRepeat;
	protected float[] vRepeat;
	
	/** Internal variable used for texture consistency checks. */
	private boolean textureInternalOn = false;
	
	public TexturableImpl (V3D pos, int nTextures, int startDepth) {
		super(pos, startDepth);
		this.numTextures = nTextures;
		this.textures = new Tex[numTextures];
		this.textureSubimages = new float[textures.length];
		this.hRepeat = new float[textures.length];
		this.vRepeat = new float[textures.length];
		Arrays.fill(hRepeat, 1f);
		Arrays.fill(vRepeat, 1f);
	}
	
	/** Returns the internal texture name for a specific texture slot. Returns zero for a null slot. */
	protected int texture (int textureSlot) {
		// Name 0 is OpenGL's default texture, so an empty slot binds that instead of failing on a
		// null.
		if (textures[textureSlot] == null) {
			return 0;
		} else {
			// A fractional subimage is truncated; for example 2.7 selects entry 2 of the texture's
			// name array.
			return textures[textureSlot].tex[(int) textureSubimages[textureSlot]];
		}
	}
	
	@Override
	public void setTexture (int textureSlot, Tex newTexture, int subImage) {
		this.textures[textureSlot] = newTexture;
		this.textureSubimages[textureSlot] = subImage;
		// The flag is recomputed from all slots, not just the new one, so clearing the last
		// non-null slot turns texturing off.
		this.texturesEnabled = false;
		for (int i = 0; i < this.textures.length; i ++) {
			if (this.textures[i] != null) {
				this.texturesEnabled = true;
			}
		}
	}
	
	@Override
	public Tex getTexture (int textureSlot) {
		return this.textures[textureSlot];
	}
	
	protected final void enableTexture (int textureSlot) {
		if (texturesEnabled) {
			// Misordered calls only print a stack trace; the GL calls below still run.
			if (textureInternalOn) {
				new Throwable("Fail: Cannot enable texture when it is enabled").printStackTrace();
			}
			textureInternalOn = true;
			// The texture matrix mode is used for the push and the scale, and modelview is
			// restored at the end so the caller's transforms keep working.
			GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
			GFX.gl.glEnable(GL2.GL_TEXTURE_2D);
			GFX.gl.glPushMatrix();
			if (this instanceof ProportionalRepeatable && ((ProportionalRepeatable)this).isProportionalRepeatEnabled(textureSlot)) {
				// For proportional repeat, the object's own scale is divided by Calc.signedMax of
				// the repeat and 1.
				GFX.gl.glScalef(getXScale() / Calc.signedMax(hRepeat[textureSlot], 1f), getYScale() / Calc.signedMax(vRepeat[textureSlot], 1f), 0);
			} else {
				// For example, a repeat of 2 and 3 scales the texture coordinates by 2
				// horizontally and 3 vertically.
				GFX.gl.glScalef(hRepeat[textureSlot], vRepeat[textureSlot], 0);
			}
			GFX.gl.glBindTexture(GL2.GL_TEXTURE_2D, texture(textureSlot));
			GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		}
	}
	
	protected final void switchTexture (int textureSlot) {
		if (texturesEnabled) {
			if (!textureInternalOn) {
				new Throwable("Fail: Cannot switch texture when it is not enabled").printStackTrace();
			}
			GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
			// Popping and then pushing restores the texture matrix from before enableTexture, so
			// scales from earlier slots don't accumulate.
			GFX.gl.glPopMatrix();
			GFX.gl.glPushMatrix();
			if (this instanceof ProportionalRepeatable && ((ProportionalRepeatable)this).isProportionalRepeatEnabled(textureSlot)) {
				GFX.gl.glScalef(getXScale() / Calc.signedMax(hRepeat[textureSlot], 1f), getYScale() / Calc.signedMax(vRepeat[textureSlot], 1f), 0);
			} else {
				GFX.gl.glScalef(hRepeat[textureSlot], vRepeat[textureSlot], 0);
			}
			GFX.gl.glBindTexture(GL2.GL_TEXTURE_2D, texture(textureSlot));
			GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		}
	}
	
	protected final void disableTexture () {
		if (texturesEnabled) {
			if (!textureInternalOn) {
				new Throwable("Fail: Cannot disable texture when it is not enabled").printStackTrace();
			}
			textureInternalOn = false;
			GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
			// This pop must match the push made in enableTexture.
			GFX.gl.glPopMatrix();
			GFX.gl.glDisable(GL2.GL_TEXTURE_2D);
			GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		}
	}
	
	@Override
	public int getSubImage (int textureSlot) {
		return (int) textureSubimages[textureSlot];
	}
	
	@Override
	public int getNumTextureSlots () {
		return textures.length;
	}
	
	@Override
	public String getTextureFilter () {
		// Null gives no filter; subclasses can override this.
		return null;
	}
	
	@Override
	public void setRepeat (int textureSlot, float hRepeat, float vRepeat) {
		this.hRepeat[textureSlot] = hRepeat;
		this.vRepeat[textureSlot] = vRepeat;
	}
	
	@Override
	public float getHRepeat (int textureSlot) {
		return hRepeat[textureSlot];
	}
	
	@Override
	public float getVRepeat (int textureSlot) {
		return vRepeat[textureSlot];
	}
	
	@Override
	public boolean allowTextureNull (int textureSlot) {
		// Every slot may be left empty.
		return true;
	}
	
	protected boolean areTexturesEnabled () {
		return texturesEnabled;
	}
	
}
