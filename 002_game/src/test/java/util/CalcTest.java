/*
 * Checks Calc's number helpers at their edge cases: wrapping into a range, clamping below an
 * exclusive maximum, the shorter angular difference and a threshold crossing. It also checks that
 * the in-place matrix forms give the same results as the plain ones.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CalcTest {
	
	@Test
	public void cyclicWrapsNegativesIntoRange() {
		// Each case adds whole periods: -1 + 4 = 3, -0.25 + 1 = 0.75, -7 + 6 = -1, and -PI - 0.5 +
		// 2PI = PI - 0.5.
		assertEquals(3, Calc.cyclic(-1, 4));
		assertEquals(0.75f, Calc.cyclic(-0.25f, 1f), 1e-6f);
		assertEquals(-1, Calc.cyclic(-7, -3, 3));
		assertEquals(Math.PI - 0.5, Calc.cyclic(-Math.PI - 0.5, -Math.PI, Math.PI), 1e-9);
	}
	
	@Test
	public void intLimitKeepsBelowItsExclusiveMax() {
		// A caret clamped to text length + 1, as the editor fields do after their text was cleaned.
		assertEquals(7, Calc.limit(11, 0, "balltwo".length() + 1));
		assertEquals(0, Calc.limit(-3, 0, 8));
	}
	
	@Test
	public void dirDiffTakesTheShortWayAcrossTheWrap() {
		// Going from 0.1 to 2PI - 0.1, the short way is back across zero, -0.2, not the long way
		// of 2PI - 0.2.
		assertEquals(-0.2, Calc.dirDiff(0.1, 2 * Math.PI - 0.1), 1e-9);
		assertEquals(0.2, Calc.dirDiff(2 * Math.PI - 0.1, 0.1), 1e-9);
	}
	
	@Test
	public void passedFiresOnceWhenTheThresholdIsReached() {
		// True only when the step from the first value to the second reaches the threshold from
		// below. A step from 68 to 69 reaches 69, one from 69 to 70 starts on it, and one from 67
		// to 68 stops short.
		assertTrue(Calc.passed(68.5f, 69.5f, 69));
		assertTrue(Calc.passed(68, 69, 69));
		assertFalse(Calc.passed(69, 70, 69));
		assertFalse(Calc.passed(67, 68, 69));
	}
	
	@Test
	public void optMatrixFormsWriteThePlainResultIntoTheirTarget() {
		float[][] a = Calc.makeEulerMatrix(new float[] { 1, 2, 3 }, 0.4f);
		float[][] b = Calc.makeXYZMatrixOpt(0.3f, -0.8f, 1.1f, false, new float[3][3]);
		float[][] ab = Calc.matrixMultiply3(a, b);
		
		float[][] first = Calc.clone2D(a);
		Calc.matrixMultiply3OptFirst(first, b);
		assertMatrixEquals(ab, first);
		float[][] last = Calc.clone2D(b);
		Calc.matrixMultiply3OptLast(a, last);
		assertMatrixEquals(ab, last);
		
		float[] v = { 1, -2, 0.5f };
		float[] expected = Calc.rotationMatrixPostMultiply(a, v);
		Calc.rotationMatrixPostMultiplyOpt(a, v);
		assertArrayEquals(expected, v, 1e-6f);
		
		assertMatrixEquals(a, Calc.makeEulerMatrixOpt(Calc.identity3(), new float[] { 1, 2, 3 }, 0.4f));
	}
	
	@Test
	public void eulerMatrixAboutAZeroAxisIsTheIdentity() {
		// A Minion's dodge roll turns about the cross of z and its speed, which is zero when spawned.
		assertMatrixEquals(Calc.identity3(), Calc.makeEulerMatrix(new float[3], 0.37f));
	}
	
	private static void assertMatrixEquals(float[][] expected, float[][] actual) {
		for (int i = 0; i < 3; i++)
			assertArrayEquals(expected[i], actual[i], 1e-6f);
	}
}
