/*
 * Checks that native result codes map to CAErrorCode constants, and that CAException.throwIfError
 * returns a positive result but throws for error codes, falling back to INCONSISTENT_DATA for an
 * unmapped one.
 */
package owg.competent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CAErrorCodeTest {

	@Test
	public void codesMapToTheirConstants() {
		assertSame(CAErrorCode.ERROR_INVALID, CAErrorCode.getError(-6));
		assertSame(CAErrorCode.ERROR_MISSING_SYMBOLS, CAErrorCode.getError(-51));
		// implicit codes count up from ALREADY_INITIALIZED (-100)
		assertSame(CAErrorCode.NOT_INITIALIZED, CAErrorCode.getError(-99));
		assertEquals(-80, CAErrorCode.DSP_TOO_LARGE.code);
		// 3 is not an error code, so no constant is found.
		assertNull(CAErrorCode.getErrorOrNull(3));
		// A positive result, such as a count or a handle, comes back unchanged.
		assertEquals(7, CAException.throwIfError(7));
		try {
			CAException.throwIfError(-86);
			fail("no exception for an error code");
		} catch (CAException e) {
			assertSame(CAErrorCode.WRONG_MACHINE_TYPE, e.code);
		}
	}

	@Test
	public void unmappedCodeIsInconsistentData() {
		try {
			CAException.throwIfError(-1000);
			fail("no exception for an unmapped code");
		} catch (CAException e) {
			assertSame(CAErrorCode.INCONSISTENT_DATA, e.code);
			// The message joins the constant's name, its description and the native code that was
			// received.
			assertEquals("INCONSISTENT_DATA: " + CAErrorCode.INCONSISTENT_DATA.description + " (code=-1000)", e.getMessage());
		}
	}

}
