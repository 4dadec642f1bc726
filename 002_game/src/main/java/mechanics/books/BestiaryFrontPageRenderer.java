/*
 * Draws the bestiary front page: after the base page render it places star stickers on an arc, one
 * slot per page after the first. The static sticker routine can also draw a single chosen page's
 * sticker. Each sticker is a star texture layered with a plating texture, whose coordinates come
 * from the sticker's position.
 */
package mechanics.books;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Tex;

import java.util.Random;

import mechanics.GlobalKeys;

import util.Calc;

public class BestiaryFrontPageRenderer extends PageRenderer
{
	@Override
	public void renderPage(GL2 gl, Book book, Page p, Tex pageImage,
			float secondaryScale, boolean pageImageLoaded, boolean hasPage,
			boolean highlighted, int w, int h, long time, float interp)
	{
		super.renderPage(gl, book, p, pageImage, secondaryScale, pageImageLoaded, hasPage, highlighted, w, h, time, interp);
		// With one page or fewer there are no slots, and the angle step below would divide by
		// zero.
		if (book.size() <= 1)
			return;

		renderStarStickers(gl, w, h, highlighted, book, null, 1);
	}

	public static void renderStarStickers(GL2 gl, int w, int h,
			boolean highlighted, Book book, Page exclusive, float scaleFactor)
	{
		gl.glPushMatrix();
		gl.glScalef(w / 512.0f, h / 512.0f, 1.0f);

		Tex starTex = GFX.tex("starStickerBook");
		Tex goldTex = GFX.tex("bluePlating");
		starTex.enable(0);
		gl.glActiveTexture(GL2.GL_TEXTURE1);
		goldTex.enable(0);
		gl.glColor4f(1, 1, 1, highlighted ? 1 : 0.5f);
		float px = 268;
		float py = 242;
		float r0 = 175;
		// A fixed seed gives each frame the same tilt sequence; the draw is only taken for
		// stickers that are drawn.
		Random r = new Random(1455613);
		float r1 = starTex.width / 3.0f;
		float s = scaleFactor;
		float T = 1.25f;
		for (int i = 0; i < book.size() - 1; i++) {
			// With no exclusive page, a slot is drawn when its page has a StarStickers key;
			// otherwise only the exclusive page's slot is drawn.
			if (exclusive == null ? !GlobalKeys.hasKey("StarStickers", book.getPage(i + 1).getKey()) : book.getPage(i + 1) != exclusive)
				continue;
			// Degrees to radians; slots run from 120 degrees downward in equal steps, e.g. size 5
			// gives 120, 60, 0, -60.
			float a = 0.017453292f * (120 - i * 240f / (book.size() - 1));
			float xx = px + r0 * Calc.fastCos(a);
			float yy = py - r0 * Calc.fastSin(a);
			float a2 = (r.nextFloat() - 0.5f) * 30;
			gl.glPushMatrix();
			gl.glTranslatef(xx, yy, 0);
			gl.glRotatef(a2, 0, 0, -1);
			// The second coordinate set scales the sticker's position in 512 space by T, so the
			// plating sampled varies with position.
			GFX.drawRectangle(-r1 * s, -r1 * s, r1 * s, r1 * s,
				0, 0, 1, 1,
				1 - T * (xx - r1) / 512, T * (yy - r1) / 512,
				1 - T * (xx + r1) / 512, T * (yy + r1) / 512
			);
			gl.glPopMatrix();
		}
		GFX.texDisable();
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		GFX.texDisable();

		gl.glPopMatrix();

	}
}
