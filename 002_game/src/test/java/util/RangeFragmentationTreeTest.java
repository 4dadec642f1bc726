/*
 * Checks that RangeFragmentationTree merges overlapping ranges into disjoint ones and visits them
 * in ascending order, and that visitAndClear leaves it empty.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class RangeFragmentationTreeTest {
	
	/**
	 * Lists the visited ranges as start-end pairs separated by spaces, so an empty manager gives
	 * an empty string.
	 */
	private static String visit(RangeManager rm) {
		ArrayList<String> out = new ArrayList<>();
		rm.visit(r -> out.add(r.start + "-" + r.end));
		return String.join(" ", out);
	}
	
	@Test
	public void overlappingRangesMergeInOrder() {
		RangeManager rm = new RangeFragmentationTree(0);
		rm.insert(40, 45);
		rm.insert(10, 20);
		rm.insert(15, 30);
		rm.insert(60, 70);
		rm.insert(25, 35);
		rm.insert(62, 65);
		// 10-20, 15-30 and 25-35 chain into 10-35; 62-65 lies inside 60-70; 40-45 touches nothing.
		assertEquals("10-35 40-45 60-70", visit(rm));
		
		rm.visitAndClear(r -> { });
		assertTrue(rm.isEmpty());
		assertEquals("", visit(rm));
	}
	
	@Test
	public void rangeOverDroppedNodeMergesOnlyWhatItTouches() {
		RangeManager rm = new RangeFragmentationTree(0);
		rm.insert(13, 14);
		rm.insert(10, 12);
		rm.insert(60, 70);
		rm.insert(33, 50);
		rm.insert(5, 30);
		rm.insert(50, 51);
		// 5-30 covers 10-12 and 13-14 but ends before 33; 50-51 shares the point 50 with 33-50, so
		// they join.
		assertEquals("5-30 33-51 60-70", visit(rm));
	}
}
