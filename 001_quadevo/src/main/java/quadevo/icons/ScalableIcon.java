package quadevo.icons;

import quadevo.Options;
import quadevo.Utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Stores pre-rendered icons of an item read from files.
 **/
public class ScalableIcon {
	public final Options options;
	public final Image[] icons;

	/**
	 * Create an icon for this package by looking for the specifed path.
	 **/
	public ScalableIcon(Options options, String baseName) {
		// Resource names are resolved relative to this class's package, quadevo.icons.
		this(options, ScalableIcon.class, baseName);
	}

	/**
	 * Create an icon for this class by looking for the specifed path.
	 **/
	public ScalableIcon(Options options, Class<?> c, String baseName) {
		this.options = options;
		icons = readIcon(c, baseName, ".png");
	}

	/**
	 * Returns { x1 image, x2 image }, so index 0 serves UI scale 1 and index 1 serves UI scale 2.
	 */
	private Image[] readIcon(Class<?> c, String baseName, String ext) {
		// Read the x1 icon
		String fname1 = baseName+"_x1"+ext;
		URL x1 = c.getResource(fname1);
		Image image1 = null;

		// Read the x2 icon
		String fname2 = baseName+"_x2"+ext;
		URL x2 = c.getResource(fname2);
		Image image2 = null;

		// Check file existance
		if (x1 == null && x2 == null) {
			throw new RuntimeException("Neither \""+fname1+"\" or \""+fname2+"\" exist (package=\""+c.getPackage().getName()+"\")");
		}

		if (x1 != null) {
			InputStream stream = null;
			try {
				stream = x1.openStream();
				image1 = ImageIO.read(stream);
			} catch (IOException err) {
				throw new RuntimeException("Failed to read icon "+x1, err);
			} finally {
				Utils.close(stream);
			}
		}

		if (x2 != null) {
			InputStream stream = null;
			try {
				stream = x2.openStream();
				image2 = ImageIO.read(stream);
			} catch (IOException err) {
				throw new RuntimeException("Failed to read icon "+x2, err);
			} finally {
				Utils.close(stream);
			}
		}

		// Scale icons
		if (x1 == null) {
			// Halving truncates odd sizes: a 33x33 x2 icon gives a 16x16 x1 icon.
			image1 = image2.getScaledInstance(image2.getWidth(null)/2, image2.getHeight(null)/2, Image.SCALE_SMOOTH);
		}
		if (x2 == null) {
			// Nearest-neighbour doubling keeps pixel edges sharp: 16x16 becomes 32x32.
			image2 = image1.getScaledInstance(image1.getWidth(null)*2, image1.getHeight(null)*2, Image.SCALE_REPLICATE);
		}

		return new Image[] { image1, image2 };
	}

	/**
	 * Get the correct image for the current UI scale
	 **/
	public Image image() {
		// getUIScale() must return 1 or 2; any other value is out of bounds.
		return icons[options.getUIScale()-1];
	}

	/**
	 * Colorize this icon.
	 **/
	public void colorize(Color colorize) {
		// Recolours both scales in place, so the original colours cannot be recovered.
		for (int i = 0; i < icons.length; i++) {
			// Convert to 4-byte ABGR
			if (!(icons[i] instanceof BufferedImage) ||
			    ((BufferedImage)icons[i]).getType() != BufferedImage.TYPE_4BYTE_ABGR) {
				BufferedImage bi = new BufferedImage(icons[i].getWidth(null), icons[i].getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
				Graphics g = bi.getGraphics();
				g.drawImage(icons[i], 0, 0, null);
				g.dispose();
				icons[i].flush();
				icons[i] = bi;
			}
			BufferedImage bi = (BufferedImage)icons[i];

			// Values above 127 wrap negative, but the stored bit pattern is unchanged.
			byte r = (byte)colorize.getRed();
			byte g = (byte)colorize.getGreen();
			byte b = (byte)colorize.getBlue();

			// Four bytes per pixel, so a 16x16 icon uses 1024 bytes. Only R, G and B are
			// overwritten, which turns the icon into a single-colour silhouette with its original
			// alpha.
			byte[] data = new byte[4*bi.getWidth()*bi.getHeight()];
			bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), data);
			for (int j = 0; j < data.length; j += 4) {
				// data[j+3] = alpha
				data[j] = r;
				data[j+1] = g;
				data[j+2] = b;
			}
			bi.getRaster().setDataElements(0, 0, bi.getWidth(), bi.getHeight(), data);
		}
	}
}
