/*
 * Checks that validating an episode that has a title, description and checkpoint but no map
 * returns false and prints exactly one warning line to System.err.
 */
package mechanics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class EpisodeTest {
	
	@Test
	public void validateWarnsOnlyOfTheMissingKeys() throws Exception {
		Episode ep = new Episode();
		ep.title = "Meadow";
		ep.description = "A config with no map";
		ep.checkpoint = "start";
		Method validate = Episode.class.getDeclaredMethod("validate");
		validate.setAccessible(true);
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stdErr = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			assertFalse((Boolean) validate.invoke(ep));
		} finally {
			// Restored in finally so later tests print to the real stream even if validate throws.
			System.setErr(stdErr);
		}
		assertEquals("Warning: No map for null" + System.lineSeparator(), err.toString());
	}
}
