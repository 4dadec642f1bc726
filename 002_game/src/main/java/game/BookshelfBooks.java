/*
 * Draws a shelf's books as one shared static model, with the book back texture modulated by a
 * small colour texture built on the CPU. validateBookColors builds that texture lazily from seed,
 * clusterSize and removeRowMask. render and forceEagerEvaluation build it on demand, and
 * transformationChanged throws it away on mask bit 0x10 so it is rebuilt. destroy releases the
 * model and the texture, and revive procures the model again.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Model;
import graphics.Tex;

import java.nio.ByteBuffer;
import java.util.Random;

import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.V3D;

/** Books on bookshelves. The book colours come from a seeded 16x16 texture that is blended over the book back texture;
 * rows set in the remove row mask stay empty. */
public class BookshelfBooks extends Entity implements Placeable, Customizable, FixedRotateable, Scaleable {
	/**
	 * Size of the colour texture in texels; render also repeats the back texture W times along s
	 * and divides the colour texture's t by H.
	 */
	private static final int W = 16, H = 16;
	public static enum Parameters { REMOVE_ROW_MASK, SEED, CLUSTER_SIZE }
	/**
	 * Palette of opaque book colours, one picked at random for each cluster.
	 */
	private static final byte[][] COLORS = {
		toRGBBytes(0x75AAA1), toRGBBytes(0x39534F), toRGBBytes(0xDC8FB1), toRGBBytes(0x323232), toRGBBytes(0x252926),
		toRGBBytes(0x121430), toRGBBytes(0x1E1D17), toRGBBytes(0xA46B84)
	};
	private static byte[] toRGBBytes(int rgb) {
		// Splits 0xRRGGBB into R, G and B bytes plus alpha 0xFF; 0x75AAA1 gives 0x75, 0xAA, 0xA1,
		// 0xFF.
		return new byte[] { (byte)((rgb&0xFF0000)>>16), (byte)((rgb&0xFF00)>>8), (byte)(rgb&0xFF), (byte)0xFF};
	}
	
	Model model;
	Tex bookColors = null;
	int removeRowMask = 0;
	short clusterSize = 4;
	/**
	 * The Random is reseeded on each rebuild, so the same seed and parameters give the same
	 * texture.
	 */
	long seed = 69;
	float zScale;
	
	public BookshelfBooks(V3D pos) {
		super(pos, 1610579966, 0);
		model = StaticModel.procureStaticModel("bookshelfBooks.ovo");
		tex = GFX.tex("bookBack");
		xScale = yScale = zScale = 448;
	}
	
	@Override public void revive() { super.revive(); model = StaticModel.procureStaticModel("bookshelfBooks.ovo"); }
	
	@Override public void destroy() {
		super.destroy();
		StaticModel.releaseStaticModel(model);
		if(bookColors != null) { bookColors.destroy(); bookColors = null; }
	}
	
	@Override
	public void render() {
		validateBookColors();
		GL2 gl = GFX.gl;
		gl.glColor3f(1, 1, 1);
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		// angle is in radians; 57.29578 converts it to degrees for a turn about -z.
		gl.glRotatef(angle * 57.29578F, 0,0,-1);
		gl.glScalef(xScale, yScale, zScale);
		// Texture matrices for two units follow. Unit 0 holds the back texture scaled by W along
		// s, and unit 1 the colour texture with t divided by H, combined by GL_MODULATE so the
		// colours tint the backs.
		gl.glMatrixMode(GL2.GL_TEXTURE);
		tex.enable(0);
		gl.glPushMatrix();
		gl.glScalef(W, 1, 1);
		gl.glActiveTexture(GL2.GL_TEXTURE1);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
		bookColors.enable(0);
		gl.glPushMatrix();
		gl.glScalef(1, 1F/H, 1);
		// Materials are switched off so the model draws with the textures bound here, then
		// restored for other users of the shared model.
		model.useMaterials = false;
		model.render();
		model.useMaterials = true;
		// Pops run in reverse order: unit 1's texture matrix, then unit 0's, then the modelview
		// matrix pushed before translating.
		gl.glPopMatrix();
		bookColors.disable();
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glPopMatrix();
		tex.disable();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
	}
	
	private void validateBookColors() {
		if(bookColors != null) return;
		Random rng = new Random(seed);
		byte[] pixels = new byte[W * H * 4];
		// clusterLeft counts the texels left in the current colour run, drawn from 1 to
		// clusterSize; with clusterSize 4, runs last 1 to 4 texels and carry over row ends. With
		// clusterSize 0 or less it starts at 0 and the first decrement gives -1, so the first
		// colour fills the texture.
		int colorIndex = rng.nextInt(COLORS.length), clusterLeft = clusterSize <= 0 ? 0 : 1+rng.nextInt(clusterSize), offset = 0;
		for(int y=0; y<H; y++) {
			// A masked row stays as zero bytes, alpha included, and draws no random numbers, so
			// the colours in other rows don't shift.
			if((removeRowMask & (1 << y)) != 0) { offset += W*4; continue; }
			for(int x=0; x<W; x++) {
				System.arraycopy(COLORS[colorIndex], 0, pixels, offset, 4);
				if(--clusterLeft == 0) {
					colorIndex = rng.nextInt(COLORS.length);
					clusterLeft = 1+rng.nextInt(clusterSize);
				}
				offset += 4;
			}
		}
		int[] texIds = new int[1];
		GL2 gl = GFX.gl;
		gl.glGenTextures(1, texIds, 0);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, texIds[0]);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
		// Nearest filtering and edge clamping keep each texel a sharp, separate colour.
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA8, W, H, 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels));
		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
		bookColors = new Tex("BookColors", texIds, GL2.GL_TEXTURE_2D, W, H, 1, W, H, 1);
	}
	
	@Override public void setScale(float xScale, float yScale, float zScale) { this.xScale = xScale; this.yScale = yScale; this.zScale = zScale; }
	@Override public float getZScale() { return zScale; }
	@Override public double getRotation() { return angle; }
	@Override public void setRotation(double rotation) { this.angle = (float)rotation; }
	@Override public double getAxisX() { return 0; }
	@Override public double getAxisY() { return 0; }
	@Override public double getAxisZ() { return 1; }
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		switch((Parameters)propertyName) {
		case REMOVE_ROW_MASK: this.removeRowMask = (Integer) value; break;
		case SEED: this.seed = (Long) value; break;
		case CLUSTER_SIZE: this.clusterSize = (Short) value; break;
		}
		
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		switch((Parameters)propertyName) {
		case REMOVE_ROW_MASK: return removeRowMask;
		case SEED: return seed;
		case CLUSTER_SIZE: return clusterSize;
		}
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public void transformationChanged(byte mask) {
		// Bit 0x10 discards the colour texture, so the next render or forceEagerEvaluation
		// rebuilds it from the current parameters.
		if((mask & 0x10) != 0)
			if(bookColors != null) { bookColors.destroy(); bookColors = null; }
	}

	@Override public void forceEagerEvaluation() { validateBookColors(); }
}
