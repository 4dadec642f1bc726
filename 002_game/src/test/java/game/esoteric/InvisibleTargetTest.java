/*
 * Checks that an InvisibleTarget refuses an incoming link with an IllegalArgumentException whose
 * message names its own type.
 */
package game.esoteric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class InvisibleTargetTest {
	
	@Test
	public void incomingLinkIsRefusedInItsOwnName() {
		// Made without its constructor, which needs a GL context.
		InvisibleTarget target = new ObjenesisStd().newInstance(InvisibleTarget.class);
		try {
			// Given null, the test expects the refusal rather than a NullPointerException.
			target.acceptLink(null);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("An InvisibleTarget cannot have incoming links.", e.getMessage());
		}
	}
}
