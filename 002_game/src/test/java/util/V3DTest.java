/*
 * Checks V3D and V3F cross products against the right-hand rule, and postMultiply against a matrix
 * read as m[row][column], each component within 1e-6.
 */
package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class V3DTest {
	
	private static void assertVec(double x, double y, double z, V3D v) {
		assertEquals(x, v.x(), 1e-6);
		assertEquals(y, v.y(), 1e-6);
		assertEquals(z, v.z(), 1e-6);
	}
	
	@Test
	public void crossProductIsRightHanded() {
		// X cross Y gives Z, and Y cross Z gives X.
		assertVec(0, 0, 1, V3D.X.createCross(V3D.Y));
		assertVec(1, 0, 0, new V3D().setCross(V3D.Y, V3D.Z));
		assertVec(0, 0, 1, V3F.X.createCross(V3F.Y).asV3D());
	}
	
	@Test
	public void postMultiplyReadsMatrixAsRowColumn() {
		// A quarter turn about z, written m[row][column]: it takes x to y.
		float[][] zQuarter = { { 0, -1, 0 }, { 1, 0, 0 }, { 0, 0, 1 } };
		// Each result is the matrix column picked by the input: x gives column 0, (0, 1, 0); y
		// gives column 1, (-1, 0, 0).
		assertVec(0, 1, 0, V3D.X.clone().postMultiply(zQuarter));
		assertVec(-1, 0, 0, V3F.Y.clone().postMultiply(zQuarter).asV3D());
	}
}
