/*
 * Tests Octree's queries and its iterator's removal on fixed boxes. The first test runs a
 * rounded-cylinder query along an entity's path. The other two build one octree of three boxes,
 * remove the first box through the iterator, then check what remains.
 */
package mechanics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import util.V3D;

public class OctreeTest {

	@Test
	public void roundedCylinderFindsABoxWithinItsRadius() {
		// A box 14.8 from the path of an entity of radius 16 at (1012.2, 1012, 1044.5) with speed
		// (-36.5, 8, 77.3), queried as World.incrementalTest does.
		AABB box = new AABB.FixedAABB(1044, 956, 921, 1104, 1000, 953);
		Octree<AABB> octree = new Octree<>(Collections.singletonList(box), new V3D(1024, 1024, 1024), new V3D(1024, 1024, 1024), 5);
		V3D speed = new V3D(-36.5, 8, 77.3);
		// The speed has a length of about 85.86, so the cylinder's half length len / 2 is about
		// 42.93.
		double len = speed.len();
		V3D center = new V3D(1012.2, 1012, 1044.5).add(speed, -0.5);
		// The axis is the unit direction of the speed, with radius 16. The box lies 14.8 from the
		// path, inside that radius, so the iterator must have an element.
		assertTrue(octree.getIteratorRoundedCylinder(center, speed.clone().multiply(1 / len), 16, len / 2).hasNext());
	}

	/** Three boxes kept in one node; the first returned is removed through the iterator. */
	private static Iterator<AABB> iterateAndRemoveFirst(Octree<AABB> octree, List<AABB> boxes) {
		// The first box is the one nearest the origin, and it must be returned first.
		Iterator<AABB> it = octree.getIterator(new V3D(0, 0, 0), 10);
		assertEquals(boxes.get(0), it.next());
		it.remove();
		return it;
	}

	private static List<AABB> boxes() {
		return Arrays.<AABB>asList(new AABB.FixedAABB(0, 0, 0, 1, 1, 1), new AABB.FixedAABB(2, 2, 2, 3, 3, 3), new AABB.FixedAABB(4, 4, 4, 5, 5, 5));
	}

	@Test
	public void iteratorRemovesTheElementItReturned() {
		List<AABB> boxes = boxes();
		Octree<AABB> octree = new Octree<>(boxes, new V3D(0, 0, 0), new V3D(10, 10, 10), 0);
		iterateAndRemoveFirst(octree, boxes);
		// The cuboid covers the whole octree, so it must give exactly the last two boxes, in
		// order.
		assertEquals(boxes.subList(1, 3), octree.getInstancesInCuboid(0, 0, 0, 10, 10, 10, null));
	}

	@Test
	public void iteratorGoesOnAfterARemoval() {
		List<AABB> boxes = boxes();
		// After a removal the iterator must neither skip nor repeat: the remaining two boxes come
		// in order, then it ends.
		Iterator<AABB> it = iterateAndRemoveFirst(new Octree<>(boxes, new V3D(0, 0, 0), new V3D(10, 10, 10), 0), boxes);
		assertEquals(boxes.get(1), it.next());
		assertEquals(boxes.get(2), it.next());
		assertFalse(it.hasNext());
	}
}
