package graphics;

/**
 * The texture name and load options carried by a texture file name.
 * <p>
 * A file name is {@code <texName>[_<option>...][_<count>_<index>][_<option>...].<ext>}. The
 * extension is dropped, then '_'-separated parts are taken off the end as long as they are an
 * option or a pair of numbers; whatever remains is the texture name. Two numbers give the
 * sub-image count and this file's sub-image index ("walk_4_2.png" is frame 2 of the 4 frames of
 * "walk", the form BufferedImageUtil.splitStrip writes). The options:
 * <ul>
 * <li>{@code alpha} -- an alpha-only texture (one grey channel uploaded as GL_ALPHA)</li>
 * <li>{@code pre} -- premultiply the colour by alpha</li>
 * <li>{@code mip} -- build mipmaps</li>
 * <li>{@code aniso} -- anisotropic filtering</li>
 * <li>{@code nearest}, {@code nearestMin}, {@code nearestMag} -- no bilinear filtering, for both
 * or one of minification and magnification</li>
 * <li>{@code clamp}, {@code hclamp}, {@code vclamp} -- clamp to the edge instead of repeating,
 * on both or one axis</li>
 * </ul>
 * For example "gui/bar_clamp_mip.png" is the texture "gui/bar", clamped and mipmapped, and
 * "m_play.png" is the texture "m_play" with the default options.
 */
public class TextureLoaderSettings {
	public final String texName;
	public int subImages = 1;
	public int currentImage = 0;
	public boolean alphaTexture = false;
	public boolean premul = false;
	public boolean mipmap = false;
	public boolean anisotropic = false;
	public boolean bilinearMin = true;
	public boolean bilinearMag = true;
	public boolean hRepeat = true;
	public boolean vRepeat = true;
	
	public TextureLoaderSettings(String fileName) {
		String name = fileName;
		int dot = name.lastIndexOf('.');
		// The dot only counts if it comes after the last '/'. A dot in a folder name is therefore
		// not taken as the extension.
		if (dot > name.lastIndexOf('/'))
			name = name.substring(0, dot);
		boolean numbersFound = false;
		while (true) {
			// Each cut must leave a non-empty name.
			final int start = name.lastIndexOf('/') + 1;
			int u1 = name.lastIndexOf('_');
			// Stops if the only '_' is the first character of the simple name, or if there is
			// none.
			if (u1 <= start) break;
			// Options are taken off both after and before the number pair, e.g.
			// "walk_mip_4_2_clamp".
			if (option(name.substring(u1 + 1))) {
				name = name.substring(0, u1);
				continue;
			}
			// Once a pair has been taken, only options are removed. A second numeric pair stays
			// part of the name.
			if (numbersFound) break;
			int u2 = name.lastIndexOf('_', u1 - 1);
			if (u2 <= start) break;
			try {
				// Both numbers are parsed before anything is assigned, so a failed parse changes
				// no field. Neither number is range-checked: a negative index, or a count of 0, is
				// accepted.
				int index = Integer.parseInt(name.substring(u1 + 1));
				int count = Integer.parseInt(name.substring(u2 + 1, u1));
				subImages = count;
				currentImage = index;
				numbersFound = true;
				name = name.substring(0, u2);
			} catch (NumberFormatException e) {
				// A pair that is not numeric ends the loop. That part and everything before it
				// stays in the name.
				break;
			}
		}
		texName = name;
	}
	
	/** Applies the option if the part is one; returns whether it was. */
	private boolean option(String part) {
		switch (part) {
		case "alpha": alphaTexture = true; return true;
		case "pre": premul = true; return true;
		case "mip": mipmap = true; return true;
		case "aniso": anisotropic = true; return true;
		case "nearest": bilinearMin = bilinearMag = false; return true;
		case "nearestMin": bilinearMin = false; return true;
		case "nearestMag": bilinearMag = false; return true;
		case "clamp": hRepeat = vRepeat = false; return true;
		case "hclamp": hRepeat = false; return true;
		case "vclamp": vRepeat = false; return true;
		default: return false;
		}
	}
}
