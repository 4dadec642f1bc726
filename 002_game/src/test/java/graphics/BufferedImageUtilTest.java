/*
 * Checks that a 2-bit palette PNG written by ImageIO reads back through BufferedImageUtil with the
 * same fully opaque colours, pixel by pixel.
 */
package graphics;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class BufferedImageUtilTest {

	/** A palette PNG loads with opaque colours, as ImageIO reads it. */
	@Test
	public void palettePngIsOpaque() throws Exception {
		int[] palette = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffc86432};
		// With a transparent index of -1, no palette entry is transparent, and each of the 4
		// pixels takes one of the 4 colours.
		BufferedImage image = new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_BINARY,
				new IndexColorModel(2, 4, palette, 0, false, -1, java.awt.image.DataBuffer.TYPE_BYTE));
		for (int i = 0; i < 4; i++)
			image.setRGB(i, 0, palette[i]);
		File file = File.createTempFile("palette", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		BufferedImage read = BufferedImageUtil.read(file);
		for (int i = 0; i < 4; i++)
			assertEquals(Integer.toHexString(palette[i]), Integer.toHexString(read.getRGB(i, 0)));
	}
}
