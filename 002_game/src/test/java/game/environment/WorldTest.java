package game.environment;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import main.Main;

import org.junit.Test;

import settings.GraphicsSettings;

import util.Pair;

public class WorldTest {
	
	@Test
	public void paddedHeightMapRowsGetFullAlpha() throws Exception {
		GraphicsSettings old = Main.gfxSettings;
		Main.gfxSettings = new GraphicsSettings(); // skip 2
		try {
			Method imageFormat = World.class.getDeclaredMethod("imageFormat", BufferedImage.class, int.class, int.class);
			imageFormat.setAccessible(true);
			// on a 2x2 grid a 5x4 image is padded to 5x5 by one row
			Pair<?, ?> r = (Pair<?, ?>) imageFormat.invoke(null, new BufferedImage(5, 4, BufferedImage.TYPE_BYTE_GRAY), 2, 2);
			assertEquals(new Dimension(5, 5), r.b);
			short[] image = (short[]) r.a;
			for (int i = 0; i < 25; i++)
				assertEquals("alpha of pixel " + i, (short) 0xFFFF, image[i * 4 + 3]);
		} finally {
			Main.gfxSettings = old;
		}
	}
}
