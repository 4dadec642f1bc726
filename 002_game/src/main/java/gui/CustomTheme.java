package gui;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * A Metal theme read from a text file of {@code key = value} lines. Blank lines and lines starting
 * with '#' are skipped. Colours are given as {@code #RRGGBB} (anything {@link Color#decode}
 * reads), fonts as {@code name-style-size} (anything {@link Font#decode} reads, e.g.
 * {@code Dialog-BOLD-12}). The keys:
 * <pre>
 * name
 * primary1, primary2, primary3, secondary1, secondary2, secondary3, black, white
 * controlTextFont, systemTextFont, userTextFont, menuTextFont, windowTitleFont, subTextFont
 * </pre>
 * The Metal look and feel derives all its other colours from these, e.g. the control text colour
 * is black. A key that is left out keeps the value of the default Metal theme; an unknown key or
 * a line without '=' is an IOException.
 */
public class CustomTheme extends DefaultMetalTheme {
	private static final String[] COLOR_KEYS = {"primary1", "primary2", "primary3",
		"secondary1", "secondary2", "secondary3", "black", "white"};
	private static final String[] FONT_KEYS = {"controlTextFont", "systemTextFont",
		"userTextFont", "menuTextFont", "windowTitleFont", "subTextFont"};
	
	/**
	 * super.getName() is DefaultMetalTheme's name. It is kept when the file has no name key.
	 */
	private String name = super.getName();
	private final HashMap<String, ColorUIResource> colors = new HashMap<>();
	private final HashMap<String, FontUIResource> fonts = new HashMap<>();
	
	/** Reads the theme from the stream, as UTF-8; the stream is not closed. */
	public CustomTheme(InputStream in) throws IOException {
		// The reader is not closed, because closing it would also close in.
		BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		int lineNo = 0;
		for (String line; (line = br.readLine()) != null;) {
			lineNo++;
			// Trimming means an indented '#' line is also a comment. A '#' inside a value, as in
			// "primary1 = #336699", is not treated as a comment.
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			// The line is split at the first '=', so a value may itself contain '='.
			int eq = line.indexOf('=');
			if (eq == -1) throw new IOException("Theme line "+lineNo+" has no '=': "+line);
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			if (key.equals("name")) {
				// When a key appears more than once, the last line wins; the same holds for
				// colours and fonts via put.
				name = value;
			} else if (contains(COLOR_KEYS, key)) {
				try {
					// Wrapped as a UIResource so Swing treats the values as look-and-feel
					// defaults, which it may replace when the look and feel changes.
					colors.put(key, new ColorUIResource(Color.decode(value)));
				} catch (NumberFormatException e) {
					// Color.decode throws NumberFormatException for malformed input, which is
					// rethrown here with the line number.
					throw new IOException("Theme line "+lineNo+": bad colour: "+value, e);
				}
			} else if (contains(FONT_KEYS, key)) {
				// A malformed font value is not an error: Font.decode falls back to default
				// family, style or size instead of throwing.
				fonts.put(key, new FontUIResource(Font.decode(value)));
			} else {
				throw new IOException("Theme line "+lineNo+": unknown key: "+key);
			}
		}
	}
	
	private static boolean contains(String[] keys, String key) {
		for (String k : keys)
			if (k.equals(key)) return true;
		return false;
	}
	
	private ColorUIResource color(String key, ColorUIResource fallback) {
		ColorUIResource c = colors.get(key);
		return c == null ? fallback : c;
	}
	
	private FontUIResource font(String key, FontUIResource fallback) {
		FontUIResource f = fonts.get(key);
		return f == null ? fallback : f;
	}
	
	@Override public String getName() { return name; }
	
	@Override protected ColorUIResource getPrimary1() { return color("primary1", super.getPrimary1()); }
	@Override protected ColorUIResource getPrimary2() { return color("primary2", super.getPrimary2()); }
	@Override protected ColorUIResource getPrimary3() { return color("primary3", super.getPrimary3()); }
	@Override protected ColorUIResource getSecondary1() { return color("secondary1", super.getSecondary1()); }
	@Override protected ColorUIResource getSecondary2() { return color("secondary2", super.getSecondary2()); }
	@Override protected ColorUIResource getSecondary3() { return color("secondary3", super.getSecondary3()); }
	/** Public, so the launcher's progress bar can read it. */
	@Override public ColorUIResource getBlack() { return color("black", super.getBlack()); }
	/** Public, so the launcher's progress bar can read it. */
	@Override public ColorUIResource getWhite() { return color("white", super.getWhite()); }
	
	@Override public FontUIResource getControlTextFont() { return font("controlTextFont", super.getControlTextFont()); }
	@Override public FontUIResource getSystemTextFont() { return font("systemTextFont", super.getSystemTextFont()); }
	@Override public FontUIResource getUserTextFont() { return font("userTextFont", super.getUserTextFont()); }
	@Override public FontUIResource getMenuTextFont() { return font("menuTextFont", super.getMenuTextFont()); }
	@Override public FontUIResource getWindowTitleFont() { return font("windowTitleFont", super.getWindowTitleFont()); }
	@Override public FontUIResource getSubTextFont() { return font("subTextFont", super.getSubTextFont()); }
}
