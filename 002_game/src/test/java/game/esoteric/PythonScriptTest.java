package game.esoteric;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PythonScriptTest {
	
	@Test
	public void preprocessorAddsColonsOnlyAfterWholeHeaders() {
		// A name that starts with a keyword is no header.
		assertEquals("tryCount = 0\ntryCount += 1\n", PythonScript.preprocessor("test", "tryCount = 0\ntryCount += 1\n"));
		// Only the outer parentheses of a "for (...)" header become spaces.
		assertEquals("for  i in range(2) + range(3) :\n", PythonScript.preprocessor("test", "for (i in range(2) + range(3))\n"));
	}
}
