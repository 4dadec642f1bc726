/*
 * Base renderer for book pages and the hook point for special pages. renderPage draws the normal
 * or torn background, then either a loading spinner or the page image and wrapped text; subclasses
 * override the protected drawing steps or the open, close, canExecute and execute hooks. Drawing
 * works in a 512-unit page space scaled to the target width and height. Static text helpers look
 * up localized strings, prefixing the key with the renderer class name only when a default text is
 * given.
 */
package mechanics.books;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.BufferedImageUtil;
import graphics.GFX;
import graphics.GLTextRenderer;
import graphics.ImmediateModeWrapper;
import graphics.Tex;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import main.Main;

import menu.BooksScreen;
import menu.DecoratedBook;

import util.Calc;
import util.Compass;

/**
 * Used to render custom page content.
 */
public class PageRenderer {
	
	/**
	 * Shared renderer per class, consulted before a new one is created.
	 */
	private static HashMap<Class<? extends PageRenderer>, PageRenderer> instances = new HashMap<>();
	
	/**
	 * Returns an instance of the page renderer with the desired type.
	 * It must have a constructor that takes no arguments.
	 * This is why it is recommended to have the class be 'public static'.
	 * @throws InstantiationException Failed to instantiate the page renderer
	 * @throws IllegalAccessException Constructor inaccessible or renderer is a non-static inner class
	 */
	public static PageRenderer instance(Class<? extends PageRenderer> type) throws InstantiationException, IllegalAccessException {
		// On a miss a new renderer comes from the no-argument constructor via reflection, which is
		// why the class must have one.
		PageRenderer pr = instances.get(type);
		if (pr == null)
			pr = type.newInstance();
		return pr;
	}
	
	/**
	 * Same lookup for the base class, built directly without reflection or checked exceptions.
	 */
	public static PageRenderer instance() {
		PageRenderer pr = instances.get(PageRenderer.class);
		if (pr == null)
			pr = new PageRenderer();
		return pr;
	}
	
	// OVERRIDES
	
	/**
	 * Open the page.
	 */
	public void open(BooksScreen screen, DecoratedBook decoratedBook, Book book, Page page, boolean hasPage) {}
	
	/**
	 * Close the page.
	 */
	public void close(BooksScreen screen, DecoratedBook decoratedBook, Book book, Page page, boolean hasPage) {}
	
	/**
	 * Test whether the page can be enacted.
	 */
	public boolean canExecute(Book book, Page page) {
		return false;
	}
	
	/**
	 * Enact the page.
	 */
	public void execute(BooksScreen screen, DecoratedBook decoratedBook, Book book, Page page, boolean mouse) {}
	
	// DRAWING METHODS
	
	/**
	 * Draw page content.
	 */
	public void renderPage(GL2 gl, Book book, Page page, Tex pageImage, float secondaryScale, boolean pageImageLoaded, boolean hasPage, boolean highlighted, int w, int h, long time, float interp) {
		// Resets blending first; unhighlighted pages draw the background at half alpha.
		BlendMode.NORMAL.set();
		Page.Type type = page.getType();
		if (highlighted)
			gl.glColor3f(1f, 1f, 1f);
		else
			gl.glColor4f(1f, 1f, 1f, 0.5f);
		drawPageBackground(gl, type, hasPage, w, h, time);
		// Until the image has loaded only background and spinner appear; a missing page shows only
		// its torn background.
		if (!pageImageLoaded)
			drawLoadingThing(gl, w, h, time);
		else if (hasPage) {
			if (pageImage != null)
				drawPageImage(gl, type, pageImage, page.getImageAlignment(), page.getScale(), secondaryScale, highlighted, w, h, time, interp);
			if (page.getText() != null) {
				gl.glPushMatrix();
				// Text scales by w/512 on both axes so glyphs keep their shape on non-square
				// pages.
				gl.glScalef(w / 512f, w / 512f, 1f);
				drawPageText(gl, type, page.getTextAlignment(), page.getText());
				gl.glPopMatrix();
			}
		}
	}
	
	/**
	 * Draws the page background:
	 * If the page is missing (torn out), use the corresponding torn texture.
	 */
	protected void drawPageBackground(GL2 gl, Page.Type type, boolean hasPage, int w, int h, long time) {
		String bgTextureName = type.texture;
		if (!hasPage)
			bgTextureName = type.tornTexture;
		// Null when the type has no torn texture, in which case nothing is drawn.
		if (bgTextureName != null) {
			Tex bgTexture = GFX.tex(bgTextureName);
			if (bgTexture != null) {
				float sx = w / 512f, sy = h / 512f;
				GFX.drawTexture(bgTexture, 0, 0, 0, 0f, 3, sx, sy, 0f);
			}
		}
	}
	
	protected void drawLoadingThing(GL2 gl, int w, int h, long time) {
		gl.glPushMatrix();
		gl.glTranslatef(w/2, h/2, 0);
		// Colors cycle once every 30 ticks: at time 15, ft is 0.5, so the first segment gets hue
		// 0.5.
		float ft = (time % 30) / 30f;
		int segments = 30;
		ImmediateModeWrapper im = new ImmediateModeWrapper(GL2.GL_TRIANGLE_STRIP, false, true, false, false, false);
		// Running to segments inclusive emits 31 vertex pairs, so the last pair lands at 2π on top
		// of the first and closes the ring.
		for (int i = 0; i <= segments; i++) {
			float fi = i / (float) segments;
			float a = 6.2831855f * fi;
			float phase = (ft + fi) % 1;
			int c = Color.HSBtoRGB(phase, 1, 1);
			im.glColor4fv(Calc.toFloat(c), 0);
			float cos = Calc.fastCos(a);
			float sin = Calc.fastSin(a);
			// Ring between radius 12 and 20, centered on the page.
			float ir = 12;
			float or = 20;
			im.glVertex2f(cos * ir, sin * ir);
			im.glVertex2f(cos * or, sin * or);				
		}
		im.end();
		gl.glPopMatrix();
	}
	
	protected void drawPageImage(GL2 gl, Page.Type type, Tex pageImage, Compass imageAlignment, float primaryScale, float secondaryScale, boolean highlighted, int w, int h, long time, float interp) {
		gl.glPushMatrix();
		type.bm.set();
		applyPageImageColor(gl, type, highlighted, time, interp);
		gl.glScalef(w / 512f, h / 512f, 1f);
		// Combined scale, page scale times the caller's.
		float s = primaryScale * secondaryScale;
		pageImage.enable(0);
		// Unit 1 holds the paper texture; the combine setup multiplies the previous stage's color
		// and alpha by the paper's alpha, so the image takes on the paper's texture.
		gl.glActiveTexture(GL2.GL_TEXTURE1);
		GFX.tex(type.texture).enable(0);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_COMBINE);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_RGB, GL2.GL_MODULATE);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE0_RGB, GL2.GL_PREVIOUS);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_RGB, GL2.GL_SRC_COLOR);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE1_RGB, GL2.GL_TEXTURE1);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND1_RGB, GL2.GL_SRC_ALPHA);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_ALPHA, GL2.GL_MODULATE);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE0_ALPHA, GL2.GL_PREVIOUS);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_ALPHA, GL2.GL_SRC_ALPHA);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE1_ALPHA, GL2.GL_TEXTURE1);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND1_ALPHA, GL2.GL_SRC_ALPHA);

		float x0, y0, x1, y1;
		x0 = type.imgXOffset;
		y0 = type.imgYOffset;
		x1 = type.imgXOffset + pageImage.width * s;
		y1 = type.imgYOffset + pageImage.height * s;
		// Leftover space is 512 minus both offsets and the scaled size, and alignment decides how
		// much of it goes before the image; e.g. SKETCHPAPER with a 200-wide image at scale 1
		// gives x0 = 75, x1 = 275, freeW = 162.
		float freeW = 512 - x0 - x1;
		float freeH = 512 - y0 - y1;
		x0 += freeW * imageAlignment.dx;
		x1 += freeW * imageAlignment.dx;
		y0 += freeH * imageAlignment.dy;
		y1 += freeH * imageAlignment.dy;
		// Paper coordinates are positions divided by 512, so the paper grain lines up with the
		// background drawn underneath.
		float tx0 = x0 / 512, ty0 = y0 / 512, tx1 = x1 / 512, ty1 = y1 / 512;
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		gl.glMultiTexCoord2f(GL2.GL_TEXTURE0, 0, 0);
		gl.glMultiTexCoord2f(GL2.GL_TEXTURE1, tx0, ty0);
		gl.glVertex2f(x0, y0);
		// The image's texture coordinates run to xMult and yMult rather than 1.
		gl.glMultiTexCoord2f(GL2.GL_TEXTURE0, pageImage.xMult, 0);
		gl.glMultiTexCoord2f(GL2.GL_TEXTURE1, tx1, ty0);
		gl.glVertex2f(x1, y0);
		gl.glMultiTexCoord2f(GL2.GL_TEXTURE0, 0, pageImage.yMult);
		gl.glMultiTexCoord2f(GL2.GL_TEXTURE1, tx0, ty1);
		gl.glVertex2f(x0, y1);
		gl.glMultiTexCoord2f(GL2.GL_TEXTURE0, pageImage.xMult, pageImage.yMult);
		gl.glMultiTexCoord2f(GL2.GL_TEXTURE1, tx1, ty1);
		gl.glVertex2f(x1, y1);
		gl.glEnd();
		GFX.tex(type.texture).disable();
		// Reset while unit 1 is still active, since the texture environment applies only to the
		// active unit, before returning to unit 0.
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		pageImage.disable();
		gl.glPopMatrix();
		BlendMode.NORMAL.set();
	}

	/** Choose the color to use for drawing pages */
	protected void applyPageImageColor(GL2 gl, Page.Type type, boolean highlighted, long time, float interp) {
		// Unhighlighted pages halve intensity, e.g. SKETCHPAPER's 0.75 gives 0.375, written to all
		// four channels.
		float i = type.intensity * (highlighted ? 1f : 0.5f);
		gl.glColor4f(i, i, i, i);
	}
	
	protected void drawPageText(GL2 gl, Page.Type type, Compass textAlignment, String text) {
		GLTextRenderer font = GFX.gfx.polyglott32;
		float fontScale = 0.6f; // standard font is 32pt
		font.setColor(type.textColor);
		font.begin();
		// Wrap width is in unscaled font units: for BOOKPAPER, (512 - 64) / 0.6 ≈ 746.7.
		String[] lines = font.split(text, (512 - 2 * type.txtXOffset) / fontScale);
		// Anchor sits at the margin plus the text area's size times the alignment's dx and dy.
		font.draw(lines, type.txtXOffset + (512 - type.txtXOffset * 2) * textAlignment.dx, type.txtYOffset + (512 - type.txtYOffset * 2) * textAlignment.dy, textAlignment, fontScale);
		font.end();
	}
	
	/**
	 * Public and overridable, so a renderer can change how page images are read.
	 */
	public BufferedImage readImage(File file) throws IOException {
		return BufferedImageUtil.read(file);
	}

	/**
	 * Generates some text for the given page renderer class.
	 */
	public static String text(Class<? extends PageRenderer> pageClass, String key, String text, Object ...args) {
		// Without default text the key is looked up as is; otherwise it gets the class name
		// prefix, e.g. "DifficultyMode1" from HardModePageRenderer becomes
		// "mechanics.books.HardModePageRenderer.DifficultyMode1".
		return Main.langs[0].text(Main.sourceLangs[0], text == null ? key : pageClass.getName() + "." + key, text, args);
	}

	/**
	 * Generate some text for this class.
	 */
	public String text(String key, String text, Object ...args) {
		// Uses the runtime class, so calls from a subclass get that subclass's prefix.
		return text(getClass(), key, text, args);
	}
}
