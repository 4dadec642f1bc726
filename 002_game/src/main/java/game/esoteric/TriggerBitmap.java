/*
 * Makes a trigger volume whose footprint is a grayscale image from BITMAP_DIR. Each nonzero pixel
 * is a cell xScale by yScale wide, and the image is centred on pos. zScale sets the vertical
 * thickness, and zero means no vertical limit. The image is loaded lazily whenever bitmapDirty is
 * set, on the next range test or editor render, and kept as one byte per pixel. For editor drawing
 * the pixels become an alpha texture padded to power-of-two size.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import game.WorldEditor;

import graphics.BufferedImageUtil;
import graphics.GFX;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Linkable;

import util.NullTuple;
import util.V3D;

public class TriggerBitmap extends TriggerVolume {
	
	/**
	 * Any bitmap placed here will be listed by the FileList processor when
	 * editing.
	 */
	public static final String BITMAP_DIR = "res/bitmaps";

	public static enum ParametersExt {
		@SP.NonNull
		@SP.FileList(modeMask = 5, folder = TriggerBitmap.BITMAP_DIR)
		BITMAP, RELOAD;
	}

	/**
	 * Single shared value returned for RELOAD; setting RELOAD reloads the image whatever value is
	 * passed.
	 */
	private static final NullTuple reloadButton = new NullTuple();

	/**
	 * Name of bitmap.
	 */
	protected String bitmapName = null;
	/**
	 * True if {@link #bitmapName} has changed.
	 */
	protected boolean bitmapDirty = true;
	/**
	 * Bitmap data for the above. It has masked-out values (!=0).
	 */
	protected byte[] bitmap;
	/**
	 * Width and height of {@link #bitmap}.
	 */
	protected short bitmapWidth, bitmapHeight;
	/**
	 * GL texture from the bitmap.
	 */
	protected Integer bitmapTexture = null;
	/**
	 * Width and height of {@link #bitmapTexture}, because it has to be power of
	 * 2.
	 */
	protected short bitmapTextureWidth, bitmapTextureHeight;

	/**
	 * Scale becomes both xScale and yScale, so it is the side length of one pixel cell in world
	 * units; height becomes zScale.
	 */
	public TriggerBitmap(final V3D pos,
			@SP.NonNull @SP.FileList(modeMask = 5, folder = BITMAP_DIR) @PN("bitmap") final String bitmap,
			@PN("Scale") final float scale, @PN("Height") final float height) {
		super(pos);
		bitmapName = bitmap;
		message = Linkable.DefaultMessage.TriggerOn;
		xScale = scale;
		yScale = scale;
		zScale = height;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		final Enum<?>[] supernames = super.getParameterNames();
		final Enum<?>[] thisnames = ParametersExt.values();
		final Enum<?>[] names = new Enum<?>[supernames.length
				+ thisnames.length];
		System.arraycopy(supernames, 0, names, 0, supernames.length);
		System.arraycopy(thisnames, 0, names, supernames.length,
				thisnames.length);
		return names;
	}

	@Override
	public Object getParameterValue(final Enum<?> propertyName) {
		if (propertyName == ParametersExt.BITMAP) {
			return bitmapName;
		}
		if (propertyName == ParametersExt.RELOAD) {
			return reloadButton;
		}
		return super.getParameterValue(propertyName);
	}

	@Override
	public void setParameterValue(final Enum<?> propertyName,
			final Object value) {
		if (propertyName == ParametersExt.BITMAP) {
			// A null or unchanged name is ignored, so the image is reloaded only when the name
			// really changes.
			if ((value != null) && !((String) value).equals(bitmapName)) {
				bitmapName = (String) value;
				bitmapDirty = true;
			}
		} else if (propertyName == ParametersExt.RELOAD) {
			reloadBitmap();
		} else {
			super.setParameterValue(propertyName, value);
		}
	}

	private void reloadBitmap() {
		bitmap = null;
		if (bitmapTexture != null) {
			// The texture must go here because validateAndBindTexture only builds a new one when
			// bitmapTexture is null.
			GFX.gl.glDeleteTextures(1, new int[] { bitmapTexture }, 0);
		}
		bitmapTexture = null;
		try {
			if (bitmapName == null) {
				throw new IllegalArgumentException("null is not a file...");
			}
			java.lang.System.out.print(this + ": loading " + bitmapName
					+ " ... ");
			BufferedImage im = BufferedImageUtil.read(new File(BITMAP_DIR,
					bitmapName));
			// Other image types are converted so the raster holds one byte per pixel, which
			// getDataElements copies row by row into bitmap, matching the index x + y * width used
			// by val.
			if (im.getType() != BufferedImage.TYPE_BYTE_GRAY) {
				java.lang.System.out.print("Convert to grayscale ...");
				im = BufferedImageUtil.make1ByteCopy(im);
			}
			bitmapWidth = (short) im.getWidth();
			bitmapHeight = (short) im.getHeight();
			bitmap = new byte[im.getWidth() * im.getHeight()];
			im.getRaster().getDataElements(0, 0, bitmapWidth, bitmapHeight,
					bitmap);
			bitmapTextureWidth = (short) GLBuffers
					.getNextPowerOf2(bitmapWidth);
			bitmapTextureHeight = (short) GLBuffers
					.getNextPowerOf2(bitmapHeight);

		} catch (final Exception e) {
			// On any failure, including a null name or a missing file, bitmap stays null, so
			// isInRange returns false and no texture is made.
			java.lang.System.err.println("Could not load bitmap: "
					+ bitmapName);
			e.printStackTrace();
		}
		// Cleared even after a failed load, so loading is not retried every frame; only a new
		// BITMAP name or RELOAD tries again.
		bitmapDirty = false;
	}

	@Override
	protected boolean isInRange(final V3D cmp, final short threshold) {
		if (bitmapDirty) {
			reloadBitmap();
		}
		if (bitmap == null) {
			return false;
		}
		// With zScale 0 both vertical tests are skipped; otherwise the slab is zScale tall around
		// pos.z, widened by threshold above and below.
		if ((zScale != 0) && (cmp.z() < (pos.z() - (zScale / 2) - threshold))) {
			return false;
		}
		if ((zScale != 0) && (cmp.z() > (pos.z() + (zScale / 2) + threshold))) {
			return false;
		}

		// Offset from the image's lower corner: with pos.x 10, xScale 2 and bitmapWidth 4 the
		// image starts at x 6, so cmp.x 9 gives localX 3 and bitmapX floor(3/2) = 1.
		final double localX = cmp.x()
				- (pos.x() - (xScale / 2f * bitmapWidth));
		final double localY = cmp.y()
				- (pos.y() - (yScale / 2f * bitmapHeight));

		final short bitmapX = (short) Math.floor(localX / xScale);
		final short bitmapY = (short) Math.floor(localY / yScale);

		if (threshold > 0) {
			// The threshold becomes whole cells per side, e.g. threshold 3 with xScale 2 gives tx
			// 2, and a square of cells around the hit cell, clipped to the image, is searched for
			// any nonzero pixel.
			final short tx = (short) Math.ceil(threshold / xScale);
			final short ty = (short) Math.ceil(threshold / yScale);
			for (short y = (short) Math.max(bitmapY - ty, 0); y < Math.min(
					bitmapHeight, bitmapY + ty + 1); y++) {
				for (short x = (short) Math.max(bitmapX - tx, 0); x < Math.min(
						bitmapWidth, bitmapX + tx + 1); x++) {
					if (val(x, y) != 0) {
						return true;
					}
				}
			}
			return false;
		} else {
			if (val(bitmapX, bitmapY) != 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	private int val(short bitmapX, short bitmapY) {
		if (bitmapX < 0)
			return 0;
		if (bitmapY < 0)
			return 0;
		if (bitmapX >= bitmapWidth)
			return 0;
		if (bitmapY >= bitmapHeight)
			return 0;

		return bitmap[bitmapX + bitmapY * bitmapWidth];
	}

	@Override
	public void render() {
		if (WorldEditor.me.isSelectedOrHighlighted(this) || alwaysVisible) {
			
			final GL2 gl = GFX.gl;
			// --- Prepare texture | also creates bitmap
			validateAndBindTexture();
			gl.glColor4fv(color, 0);

			// Fraction of the padded texture the image covers, e.g. 100/128 = 0.78, so the quad
			// samples only real pixels.
			final float tx = (float) bitmapWidth / bitmapTextureWidth;
			final float ty = (float) bitmapHeight / bitmapTextureHeight;
			gl.glPushMatrix();
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GREATER, 0f);
			gl.glDisable(GL2.GL_CULL_FACE);

			{
				// --- Draw floor and ceiling
				gl.glTranslated(pos.x(), pos.y(), pos.z());
				gl.glScalef(xScale * bitmapWidth, yScale * bitmapHeight, zScale);
				GFX.drawRectangle(-0.5f, -0.5f, 0.5f, 0.5f, 0f, 0f, tx, ty);
				// Besides the middle rectangle, a floor at -0.5 and a ceiling at +0.5 in scaled z
				// mark the slab; translations are relative, hence -0.5 then +1.
				if (zScale != 0) {
					gl.glTranslatef(0, 0, -0.5f);
					GFX.drawRectangle(-0.5f, -0.5f, 0.5f, 0.5f, 0f, 0f, tx, ty);
					gl.glTranslatef(0, 0, 1f);
					GFX.drawRectangle(-0.5f, -0.5f, 0.5f, 0.5f, 0f, 0f, tx, ty);
				}
			}

			gl.glPopMatrix();
			GFX.texDisable();
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_CULL_FACE);
		}
	}

	protected void validateAndBindTexture() {
		final GL2 gl = GFX.gl;
		if (bitmapTexture == null) {
			if (bitmapDirty) {
				reloadBitmap();
			}
			if (bitmap == null) {
				/*
				 * bitmap still null? this means the last validate threw an
				 * exception or returned in advance => bail
				 */
				return;
			}
			final int[] t = new int[1];
			gl.glGenTextures(1, t, 0);
			bitmapTexture = t[0];

			gl.glBindTexture(GL2.GL_TEXTURE_2D, bitmapTexture);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER,
					GL2.GL_NEAREST);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER,
					GL2.GL_NEAREST);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S,
					GL2.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T,
					GL2.GL_CLAMP_TO_EDGE);
			// The full power-of-two texture is allocated empty, then only the image's width by
			// height region is filled from bitmap.
			gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_ALPHA8,
					bitmapTextureWidth, bitmapTextureHeight, 0, GL2.GL_ALPHA,
					GL2.GL_UNSIGNED_BYTE, null);
			gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, // subx, suby,
					bitmapWidth, bitmapHeight, GL2.GL_ALPHA,
					GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(bitmap));
		} else {
			gl.glBindTexture(GL2.GL_TEXTURE_2D, bitmapTexture);
		}
		gl.glEnable(GL2.GL_TEXTURE_2D);
	}

}
