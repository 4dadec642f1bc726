/*
 * Renders one bestiary page for an element: electron shells as rings with a spot per electron, an
 * optional pulsing fill, the element's symbol tinted through noise, and a star sticker. The page's
 * aux string, element symbol then a colon and an orientation digit, picks the element and where
 * the symbol goes. drawOutline uses the stencil buffer to break the rings around each spot before
 * drawing the spot frames, and renderBlobFill lights spots orbital by orbital in
 * Element.orbitalOrder.
 */
package mechanics.books;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import mechanics.GlobalKeys;

import util.Calc;
import util.Element;

public class BestiaryPageRenderer extends PageRenderer
{
	public static final String BESTIARY_BOOK_KEY = "Bestiary";
	public static final float R_BASE = 112;
	public static final float R_OUTER = 144;

	@Override
	public void renderPage(GL2 gl, Book book, Page p, Tex pageImage,
			float secondaryScale, boolean pageImageLoaded, boolean hasPage,
			boolean highlighted, int w, int h, long time, float interp)
	{
		super.renderPage(gl, book, p, pageImage, secondaryScale, pageImageLoaded, hasPage, highlighted, w, h, time, interp);
		// Pages not yet owned get only the base render.
		if (!hasPage)
			return;

		Element e = getElement(p);
		if (e == null)
			return;
		int orientation = getOrientation(p);

		// The orbital and shell configurations come from the page's element. getElement returns
		// null for bad aux, and such pages have already returned above.
		int[] orbitalConfig = e.getElectronConfigurationByOrbitals();
		int[] config = e.getElectronConfigurationByShell();

		gl.glPushMatrix();
		// All coordinates below are in a 512 by 512 page space scaled to the real size.
		gl.glScalef(w / 512.0f, h / 512.0f, 1.0f);
		float rBase = R_BASE;
		float rOuter = R_OUTER;

		gl.glPushMatrix();
		gl.glTranslatef(256, 256, 0);
		// Detail is w * 0.25 / 512, so a 512 wide page gets about one ring segment per four units
		// of radius.
		drawOutline(gl, config, rBase, rOuter, w * 0.25f / 512, BlendMode.MIN_RGB,
			GFX.WHITE, GFX.tex("bestiaryLineGradient"), 1.5f, GFX.tex("bestiaryCircleOutline"), 16);

		// A page counts as filled when a global key named after the page key plus Filled exists;
		// this picks the spot tint, spot size and the glow fill.
		boolean pageFilled = GlobalKeys.hasKey(p.getKey() + "Filled");
		float dark[] = Calc.toFloat(pageFilled ? 0x00aaaa20 : 0x004a3800);
		for (int i = 0; i < config.length; i++) {
			// Shells are spaced evenly outward; with three shells the rings sit at radius 112, 160
			// and 208.
			float r = rBase + rOuter / config.length * i;
			final int CIRCLE_RESOLUTION = config[i];
			assert config[i] > 0;
			for (int j = 0; j < CIRCLE_RESOLUTION; j++) {
				// Spots start at angle PI/2 with y negated and go round in equal steps, the same
				// layout drawOutline and renderBlobFill use.
				float a = (float) Math.PI / 2 + j * (float) Math.PI * 2 / CIRCLE_RESOLUTION;
				// t runs from 0.60 at the first spot to 1.0 halfway round, e.g. with 8 spots j = 4
				// gives 1 - |1 - 1| = 1, so t = 1.0.
				float t = 0.60f + 0.40f * (float) Math.pow(1 - Math.abs(j * 2f / CIRCLE_RESOLUTION - 1), 2);
				float xx = Calc.fastCos(a);
				float yy = -Calc.fastSin(a);

				// highlight
				if (highlighted) {
					BlendMode.MAX_RGB.set();
					gl.glColor4f(0.99f, 0.95f, 0.92f, 1);
					GFX.drawTexture(GFX.tex("bestiaryCircleCenter2"), (j+i)%3,
							xx * r, yy * r, 0, 8, 1.125f, 1.125f, a * 3);
				}

				// dark center
				BlendMode.NORMAL.set();
				// The spot's alpha follows t and is halved when the page is not highlighted.
				dark[3] = t * 0.86f;
				if (!highlighted)
					dark[3] /= 2;
				gl.glColor4fv(dark, 0);
				float s = pageFilled ? 1.1f : 0.75f;
				GFX.drawTexture(GFX.tex("bestiaryCircleCenter"), Calc.cyclic(2 - j + 2 * i, 3),
						xx * r, yy * r, 0, 8, s, s, 0);
			}
		}

		// The fill count is the sum of all orbitals, so every electron spot gets a glow.
		if (pageFilled)
			renderBlobFill(gl, config, orbitalConfig, Calc.sum(orbitalConfig), rBase, rOuter, 1, 0, time);

		gl.glPopMatrix();

		String symbolTextureName = "sym" + e.symbol;
		Tex symbol = GFX.tex(symbolTextureName);
		// A missing symbol texture only skips the symbol; the rest of the page still draws.
		if (symbol == null)
			System.err.println("Warning: Symbol " + symbolTextureName + " does not exist.");
		else {
			BlendMode.MIN_RGB.set();
			gl.glPushMatrix();
			// Orientation 0, 1 and 2 pick three corners; any other value, including the default 3,
			// falls to the last corner.
			if (orientation == 0)
				gl.glTranslatef(448, 64, 0);
			else if (orientation == 1)
				gl.glTranslatef(96, 64, 0);
			else if (orientation == 2)
				gl.glTranslatef(64, 448, 0);
			else
				gl.glTranslatef(448, 448, 0);
			// Tilt goes from 7.5 degrees at orientation 0 down 5 degrees per step.
			gl.glRotatef(7.5f - 5 * orientation, 0, 0, -1);
			gl.glColor3f(1, 1, 1);
			symbol.enable(0);
			gl.glActiveTexture(GL2.GL_TEXTURE1);
			GFX.tex("bestiarySymbolNoise").enable(0);

			// rgb: interpolate between noise and primary color by the symbol's alpha
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_COMBINE);
			// Interpolate takes unit 1 noise where the symbol's alpha is 1 and the primary color
			// where it is 0.
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_RGB, GL2.GL_INTERPOLATE);

			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC0_RGB, GL2.GL_TEXTURE1);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_RGB, GL2.GL_SRC_COLOR);

			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC1_RGB, GL2.GL_PRIMARY_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND1_RGB, GL2.GL_SRC_COLOR);

			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC2_RGB, GL2.GL_TEXTURE0);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND2_RGB, GL2.GL_SRC_ALPHA);

			// alpha: taken from the primary color
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_ALPHA, GL2.GL_REPLACE);

			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC0_ALPHA, GL2.GL_PRIMARY_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_ALPHA, GL2.GL_SRC_ALPHA);

			// A 64 unit quad centered on the translated point, with both units mapped over the
			// full texture.
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glMultiTexCoord2f(GL2.GL_TEXTURE0, 0, 0);
			gl.glMultiTexCoord2f(GL2.GL_TEXTURE1, 0, 0);
			gl.glVertex2f(-32, -32);
			gl.glMultiTexCoord2f(GL2.GL_TEXTURE0, 1, 0);
			gl.glMultiTexCoord2f(GL2.GL_TEXTURE1, 1, 0);
			gl.glVertex2f(32, -32);
			gl.glMultiTexCoord2f(GL2.GL_TEXTURE0, 0, 1);
			gl.glMultiTexCoord2f(GL2.GL_TEXTURE1, 0, 1);
			gl.glVertex2f(-32, 32);
			gl.glMultiTexCoord2f(GL2.GL_TEXTURE0, 1, 1);
			gl.glMultiTexCoord2f(GL2.GL_TEXTURE1, 1, 1);
			gl.glVertex2f(32, 32);
			gl.glEnd();

			GFX.texDisable();
			// teardown
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			symbol.disable();
			gl.glPopMatrix();
		}

		BlendMode.NORMAL.set();

		// The page's own sticker uses the same textures and plating mapping as the front page
		// stickers.
		if (GlobalKeys.hasKey("StarStickers", p.getKey())) {
			gl.glColor4f(1, 1, 1, highlighted ? 1 : 0.5f);
			Tex starTex = GFX.tex("starStickerBook");
			Tex goldTex = GFX.tex("bluePlating");
			starTex.enable(0);
			gl.glActiveTexture(GL2.GL_TEXTURE1);
			goldTex.enable(0);
			float r1 = starTex.width / 3.0f;
			float T = 1.25f;
			// A fixed hash gives each page a steady offset and tilt, e.g. index 2, orientation 1:
			// hash 104, x = 31 + 312 % 16 = 39, y = 478 - 1352 % 20 = 466, tilt = 3 * (104 % 7 -
			// 3) = 9 degrees.
			int hash = p.getIndex() * 51 + orientation * 2;
			float xx = 31 + hash * 3 % 16;
			float yy = 478 - hash * 13 % 20;
			float a2 = 3 * (hash % 7 - 3);
			gl.glTranslatef(xx, yy, 0);
			gl.glRotatef(a2, 0, 0, -1);
			GFX.drawRectangle(-r1, -r1, r1, r1,
				0, 0, 1, 1,
				1 - T * (xx - r1) / 512, T * (yy - r1) / 512,
				1 - T * (xx + r1) / 512, T * (yy + r1) / 512
			);

			GFX.texDisable();
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			GFX.texDisable();
		}

		gl.glPopMatrix();
	}

	/**
	 * Lights fill spots by walking Element.orbitalOrder; orbitalConfig is indexed in that same
	 * order. Each orbital puts up to its count on its shell, continuing after spots that earlier
	 * orbitals of that shell took. fill must not exceed the sum of orbitalConfig, or the walk runs
	 * past the orbitals.
	 */
	public static void renderBlobFill(GL2 gl,
		int[] shellConfig, int[] orbitalConfig,
		int fill, float rBase, float rOuter, float glowScale,
		float lastGlowAdder, long time)
	{
		float rMult = rOuter / shellConfig.length;
		BlendMode.ADD.set();
		int[] shellFill = new int[shellConfig.length];
		int currentFill = 0;
		int orbitalIndex = 0;
		Tex glowTex = GFX.tex("alphaCircle64");

		// Phase cycles every 125 time units and each spot adds 0.1 to it, so neighbouring spots
		// pulse out of step between alpha 0.15 and 0.45.
		float phase = (time % 125) / 125f;
		while (currentFill < fill) {
			Element.OrbitalSet orb = Element.orbitalOrder[orbitalIndex];
			int shellIndex = orb.getShellIndex();
			float r = rBase + rMult * shellIndex;
			final int CIRCLE_RESOLUTION = shellConfig[shellIndex];
			assert CIRCLE_RESOLUTION > 0;
			// The last orbital may be cut short; e.g. fill 3 with a first orbital of 2 leaves 1
			// spot for the next.
			int amount = Math.min(orbitalConfig[orbitalIndex], fill - currentFill);

			for (int j = shellFill[shellIndex]; j < shellFill[shellIndex] + amount; j++) {
				float alpha = 0.3f + 0.15f * Calc.fastSin((float) Math.PI * 2 * phase);
				if (currentFill == fill - 1) // little glow addition to last spot
					alpha = Math.min(1, alpha + lastGlowAdder);
				gl.glColor4f(1, 1, 0, alpha);
				float a = (float) Math.PI / 2 + j * (float) Math.PI * 2 / CIRCLE_RESOLUTION;
				float xx = Calc.fastCos(a);
				float yy = -Calc.fastSin(a);
				GFX.drawTexture(glowTex, 0, r * xx, r * yy, 0, 8, glowScale, glowScale, 0);

				phase += 0.1f;
				currentFill++;
			}
			shellFill[shellIndex] += amount;
			orbitalIndex++;
		}
		BlendMode.NORMAL.set();
	}

	/**
	 * Three passes: mark each spot's shape in the stencil, draw the rings only outside the marks
	 * so they break around the spots, then draw the spot frames over the gaps.
	 */
	public static void drawOutline(GL2 gl, int[] config, float rBase, float rOuter, float detailMultiplier, BlendMode bm,
			float color[],
			Tex lineTexture, float lineRadius,
			Tex circleTexture, float circleRadius)
	{
		float rMult = rOuter / config.length;
		// Clearing first keeps marks left from an earlier draw from cutting these rings.
		gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
		gl.glEnable(GL2.GL_STENCIL_TEST);

		// write to stencil buffer
		{
			gl.glColorMask(false, false, false, false);
			gl.glColor3f(1, 1, 1);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			// Only fully opaque stencil texels mark, so soft edges of the stencil shape do not cut
			// the ring.
			gl.glAlphaFunc(GL2.GL_GEQUAL, 1); // only fully opaque texels
			gl.glStencilFunc(GL2.GL_ALWAYS, 1, 0xffffffff);
			gl.glStencilOp(GL2.GL_KEEP /* stencil fail */, GL2.GL_KEEP /* depth fail */, GL2.GL_REPLACE /* pass */);

			for (int i = 0; i < config.length; i++) {
				float r = rBase + rMult * i;
				final int CIRCLE_RESOLUTION = config[i];
				assert config[i] > 0;
				for (int j = 0; j < CIRCLE_RESOLUTION; j++) {
					float a = (float) Math.PI / 2 + j * (float) Math.PI * 2 / CIRCLE_RESOLUTION;
					float xx = Calc.fastCos(a);
					float yy = -Calc.fastSin(a);
					GFX.drawTexture(GFX.tex("bestiaryCircleStencil"), 0, xx * r, yy * r, 0, 8, 0.85f * circleRadius / 16, 0.85f * circleRadius / 16, 0);
				}
			}

			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glColorMask(true, true, true, true);
			gl.glStencilFunc(GL2.GL_NOTEQUAL, 1, 0xffffffff);
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
		}

		bm.set();
		gl.glColor4fv(color, 0);
		lineTexture.enable(0);
		for (int i = 0; i < config.length; i++) {
			float tx = 0;
			float r = rBase + rMult * i;
			// At least 6 segments per ring even for small radius or detail.
			final int CIRCLE_RESOLUTION = Math.max(6, (int) (r * detailMultiplier));
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			// Going to j equal to the count closes the ring on its starting point.
			for (int j = 0; j <= CIRCLE_RESOLUTION; j++) {
				float a = j * (float) Math.PI * 2 / CIRCLE_RESOLUTION;
				float xx = Calc.fastCos(a);
				float yy = -Calc.fastSin(a);
				gl.glTexCoord2f(tx * lineTexture.xMult, 0);
				gl.glVertex2f(xx * (r - lineRadius), yy * (r - lineRadius));
				gl.glTexCoord2f(tx * lineTexture.xMult, lineTexture.yMult);
				gl.glVertex2f(xx * (r + lineRadius), yy * (r + lineRadius));
				// The line texture spans one segment and is mirrored on each next one, so seams
				// match.
				tx = 1 - tx;
			}
			gl.glEnd();
		}
		lineTexture.disable();
		gl.glDisable(GL2.GL_STENCIL_TEST);

		// render other outline details
		for (int i = 0; i < config.length; i++) {
			float r = rBase + rMult * i;
			final int CIRCLE_RESOLUTION = config[i];
			assert config[i] > 0;
			for (int j = 0; j < CIRCLE_RESOLUTION; j++) {
				float a = (float) Math.PI / 2 + j * (float) Math.PI * 2 / CIRCLE_RESOLUTION;
				float xx = Calc.fastCos(a);
				float yy = -Calc.fastSin(a);
				// Frames cycle through the texture's length so neighbouring spots differ.
				GFX.drawTexture(circleTexture, (j + i) % circleTexture.length, xx * r, yy * r, 0, 8, circleRadius / 16, circleRadius / 16, 0);
			}
		}

		BlendMode.NORMAL.set();
	}

	/**
	 * Reads the digit after the first colon of aux, e.g. "Fe:2" gives 2; no aux or no colon gives
	 * 3.
	 */
	public static int getOrientation(Page p)
	{
		String aux = p.getAux();
		if (aux == null) {
			System.err.println("Warning: Bestiary page " + p.getOrigImage() + " did not declare aux");
			return 3;
		}
		int colonPos = aux.indexOf(':');
		if (colonPos == -1)
			return 3;
		return aux.charAt(colonPos + 1) - '0';
	}

	/**
	 * The symbol is the aux text before the first colon, or all of it, e.g. "Fe:2" gives "Fe";
	 * unknown symbols give null with a warning.
	 */
	public static Element getElement(Page p)
	{
		String aux = p.getAux();
		if (aux == null) {
			System.err.println("Warning: Bestiary page " + p.getOrigImage() + " did not declare aux");
			return null;
		}
		int splitPos = aux.indexOf(':');
		if (splitPos == -1)
			splitPos = aux.length();
		String elementName = aux.substring(0, splitPos);
		Element e = Element.elementBySymbol.get(elementName);
		if (e == null) {
			System.err.println("Warning: No such element: " + elementName);
			return null;
		}
		return e;
	}
}
