/*
 * Draws multi-line text in GL space through a JOGL TextRenderer, aligning the block by a Compass
 * direction and measuring line height as lineSeparation times the width of 'm'. Calls must be
 * bracketed by begin, which saves attributes and both matrices and flips the Y axis, and end,
 * which restores them in reverse. A synchronized static cache loads TrueType fonts from res/fonts
 * by name, and split wraps text to a pixel width at the last whitespace.
 */
package graphics;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import util.Compass;

public class GLTextRenderer {
	
	/**
	 * Only successful loads are stored, so a failed name is retried on the next request.
	 */
	private static HashMap<String, Font> fonts;
	
	static {
		fonts = new HashMap<String, Font>();
	}
	
	public final float lineSeparation, yAdjustment;
	public final TextRenderer rasterizer;
	
	public GLTextRenderer(Font font, boolean antialiased) {
		// Defaults: 1.5 'm'-widths between lines, no vertical adjustment, white text.
		this(font, 1.5f, 0.0f, GFX.WHITE, antialiased);
	}
	
	public GLTextRenderer(TextRenderer r, float lineSeparation,
			float yAdjustment, float[] color, boolean bilinear) {
		this.lineSeparation = lineSeparation;
		this.yAdjustment = yAdjustment;
		rasterizer = r;
		rasterizer.setSmoothing(bilinear);
		setColor(color);
	}
	
	public GLTextRenderer(Font font, float lineSeparation, float yAdjustment,
			float[] color, boolean antialiased) {
		// The flag serves as both the antialiasing and fractional-metrics argument of TextRenderer
		// and as the smoothing setting.
		this(new TextRenderer(font, antialiased, antialiased), lineSeparation,
				yAdjustment, color, antialiased);
	}
	
	/**
	 * The array needs at least four entries, read as red, green, blue, alpha.
	 */
	public void setColor(float[] color) {
		rasterizer.setColor(color[0], color[1], color[2], color[3]);
	}
	
	public void setColor(float r, float g, float b, float a) {
		rasterizer.setColor(r, g, b, a);
	}
	
	public void begin() {
		GFX.pushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		GFX.gl.glMatrixMode(GL2.GL_PROJECTION);
		GFX.gl.glPushMatrix();
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		GFX.gl.glPushMatrix();
		rasterizer.begin3DRendering();
		// With Y negated, draw passes -y so callers give y growing downward.
		GFX.gl.glScalef(1.0f, -1.0f, 1.0f);
	}
	
	public void end() {
		rasterizer.end3DRendering();
		GFX.gl.glMatrixMode(GL2.GL_PROJECTION);
		GFX.gl.glPopMatrix();
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		GFX.gl.glPopMatrix();
		GFX.popAttrib();
	}
	
	public void draw(String string, float x, float y) {
		draw(string, x, y, Compass.NORTHWEST);
	}
	
	public void draw(String string, float x, float y, Compass orientation) {
		draw(string, x, y, orientation, 1.0f);
	}
	
	public void draw(String string, float x, float y, Compass orientation, float scale) {
		draw(splitLines(string), x, y, orientation, scale);
	}

	/**
	 * A limit of -1 keeps trailing empty strings: "a\n" gives two lines and "" gives one empty
	 * line.
	 */
	public static String[] splitLines(String string) {
		return string.split("\n", -1);
	}
	
	public void draw(String[] strings, float x, float y, Compass orientation, float scale) {
		// A block of n lines is lineHeight * n tall; orientation.dy shifts it by that fraction.
		// Example: width of 'm' 10, separation 1.5, 3 lines, dy 0.5 gives yOff -22.5 at scale 1.
		float xOff, yOff = yAdjustment * getCharWidth('m') - getStringHeight(strings.length)*scale * orientation.dy;
		for (int i = 0; i < strings.length; i++) {
			// Each line is shifted by dx of its own width, e.g. width 40 and dx 0.5 moves it 20
			// left before scaling.
			xOff = -getStringWidth(strings[i]) * orientation.dx;
			
			// Line i's baseline sits i+1 scaled line heights below the top; coordinates are
			// truncated to int.
			rasterizer.draw3D(strings[i], (int)(x + (xOff*scale)), (int)(-y - yOff - getLineHeight()*scale*(i+1)), 0.0f, scale);
		}
	}
	
	public float getStringHeight(String string) {
		return getStringHeight(splitLines(string).length);
	}
	
	public float getStringHeight(int lines) {
		if (lines == 0) return 0;
		else return getCharWidth('m') * (lineSeparation * lines);
	}
	
	public float getLineHeight() {
		return getCharWidth('m') * lineSeparation;
	}
	
	public float getStringWidth(String string) {
		return getStringWidth(splitLines(string));
	}
	
	public float getStringWidth(String[] strings) {
		// Widths are rounded up per line and the maximum returned; an empty array gives 0.
		int lengthI, maxWidth = 0;
		for (int i = 0; i < strings.length; i++) {
			lengthI = (int)Math.ceil(rasterizer.getBounds(strings[i]).getWidth());
			maxWidth = Math.max(maxWidth, lengthI);
		}
		return maxWidth;
	}
	
	public float getCharWidth(char c) {
		return rasterizer.getCharWidth(c);
	}
	
	public static synchronized Font getFont(String ttfFileName) {
		if (fonts.containsKey(ttfFileName)) {
			return fonts.get(ttfFileName);
		}
		else {
			try {
				Font font = Font.createFont(Font.TRUETYPE_FONT, new File("res/fonts/"+ttfFileName+".ttf"));
				fonts.put(ttfFileName, font);
				return font;
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Wraps text so no line reaches width; explicit newlines always end a line, even an empty one.
	 */
	public String[] split(final String text, final float width) {
		// A one-element array lets each partial line be measured through the String[] overload of
		// getStringWidth.
		final String[] tmp = new String[1];
		final ArrayList<String> lines = new ArrayList<>();
		final StringBuilder line = new StringBuilder();
		int lastWhitespace = -1, breakTarget, backtrace;
		boolean hasNonWhitespace = false, cullLeadingWhitespaces = false;
		char c;
		
		for (int i = 0; i < text.length(); i++) {
			c = text.charAt(i);
			if (c == '\n') {
				cullLeadingWhitespaces = false;
				hasNonWhitespace = false;
				lines.add(line.toString());
				line.setLength(0);
				lastWhitespace = -1;
				continue;
			}
			
			if (Character.isWhitespace(c)) {
				// lastWhitespace is an index into text, reset after every break so a break never
				// points into an earlier line.
				lastWhitespace = i;
			}
			else {
				hasNonWhitespace = true;
			}
			if (hasNonWhitespace || !cullLeadingWhitespaces) {
				line.append(c);
			}
			else {
				continue;
			}
			
			tmp[0] = line.toString();
			if (getStringWidth(tmp) >= width) {
				if (tmp[0].length() <= 1) {
					System.err.println(
							"Warning: Cannot split " + text + " with width " + width + " using "
							+ "font " + this + "because the resulting string would need to be less"
							+ " than 1 character wide!");
					// The partial line is dropped in this case
					return lines.toArray(new String[lines.size()]);
				}
				// A whitespace at index 0 is not used as a break point.
				if (lastWhitespace > 0) breakTarget = lastWhitespace+1;
				else breakTarget = i;
				// backtrace counts the characters past the break point. Example: "ab cd"
				// overflowing at i=4 gives breakTarget 3 and backtrace 2, emitting "ab " and
				// resuming at 'c'.
				backtrace = i + 1 - breakTarget;
				lines.add(tmp[0].substring(0, line.length()-backtrace));
				i -= backtrace;
				line.setLength(0);
				cullLeadingWhitespaces = false;
				hasNonWhitespace = false;
				lastWhitespace = -1;
			}

		}
		// Text ending in a newline adds no trailing empty line, unlike splitLines.
		if (line.length() > 0) lines.add(line.toString());
		
		
		return lines.toArray(new String[lines.size()]);
	}
	
}
