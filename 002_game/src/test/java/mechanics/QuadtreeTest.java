/*
 * Checks rectangle queries on a Quadtree holding three boxes: a box crossing the centre is
 * reported once, a filter narrows the result, and a removed box stops appearing.
 */
package mechanics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class QuadtreeTest {

	@Test
	public void rectangleQueryReturnsEachOverlappingBoxOnce() {
		Quadtree<AABB2D> tree = new Quadtree<>(0, 0, 100, 100, 3);
		AABB2D topLeft = new AABB2D.FixedAABB2D(-90, -90, -80, -80);
		AABB2D acrossCenter = new AABB2D.FixedAABB2D(-10, -10, 10, 10);
		AABB2D bottomRight = new AABB2D.FixedAABB2D(60, 60, 70, 70);
		tree.add(topLeft);
		tree.add(acrossCenter);
		tree.add(bottomRight);

		// As the results show, this rectangle is a corner plus width and height, spanning -100 to
		// -5 on each axis. It overlaps topLeft and acrossCenter but not bottomRight at 60.
		ArrayList<AABB2D> found = tree.getInstancesInRectangle(-100, -100, 95, 95, null);
		assertEquals(2, found.size());
		assertTrue(found.contains(topLeft));
		assertTrue(found.contains(acrossCenter));

		found = tree.getInstancesInRectangle(0, 0, 100, 100, s -> s.getMinX() > 0);
		assertEquals(1, found.size());
		assertTrue(found.contains(bottomRight));

		assertTrue(tree.remove(acrossCenter));
		assertEquals(0, tree.getInstancesInRectangle(-5, -5, 10, 10, null).size());
	}
}
