package graphics;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MatrixStackTest {
	
	@Test
	public void lastTransformAppliesFirstAndPopRestores() {
		MatrixStack m = new MatrixStack(2, "test");
		m.translatef(10, 0, 0);
		// push keeps the translated matrix so pop can restore it.
		m.push();
		m.rotatef((float) (Math.PI / 2), 0, 0, 1);
		m.scalef(2, 2, 2);
		// Scaled, then rotated a quarter turn about z, then translated: (1,0,0) -> (2,0,0) ->
		// (0,2,0) -> (10,2,0), as glTranslate/glRotate/glScale in this order would do.
		float[] v = { 1, 0, 0 };
		m.transform(v);
		assertArrayEquals(new float[] { 10, 2, 0 }, v, 1e-5f);
		m.pop();
		v = new float[] { 1, 0, 0 };
		m.transform(v);
		// Only the translation is left: (1,0,0) becomes (11,0,0).
		assertArrayEquals(new float[] { 11, 0, 0 }, v, 1e-5f);
	}
}
