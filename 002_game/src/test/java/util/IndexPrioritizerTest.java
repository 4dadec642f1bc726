/*
 * Checks that index 2 ranks below index 1 after 129 jumps alternating between indices 0 and 1,
 * though 2 is never jumped to.
 */
package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IndexPrioritizerTest {
	
	@Test
	public void anIndexLeftUnusedNeverWrapsToTheTop() {
		IndexPrioritizer p = new IndexPrioritizer(3, null);
		for (int i = 0; i < 129; i++)
			p.jump(i % 2);
		assertEquals(1, p.getPreferredIndex(i -> i != 0));
	}
}
