/*
 * Checks that one value added to a new FloatList comes back alone from toArray.
 */
package util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FloatListTest {
	
	@Test
	public void addToAnEmptyListKeepsTheElement() {
		FloatList l = new FloatList();
		l.add(2.5f);
		assertArrayEquals(new float[] { 2.5f }, l.toArray(), 0f);
	}
}
