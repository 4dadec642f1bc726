package graphics;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import org.junit.Test;

public class MtllibTest {

	/** A displacement map statement is not read as the alpha of a "d" line. */
	@Test
	public void dispLineKeepsTheLibrary() throws Exception {
		File file = File.createTempFile("disp", ".mtl");
		file.deleteOnExit();
		try (PrintWriter pw = new PrintWriter(file)) {
			pw.println("newmtl stone");
			pw.println("Kd 0.5 0.5 0.5");
			pw.println("d 0.25");
			// "disp" begins with "d", yet the alpha from the "d" line must survive.
			pw.println("disp stone_height.png");
		}
		List<Material> mats = Mtllib.readMats(null, file);
		assertEquals(1, mats.size());
		assertEquals(0.25f, mats.get(0).getAlpha(), 0f);
	}
}
