package mechanics;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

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
		double len = speed.len();
		// The cylinder's center is the midpoint of the step, pos - speed/2. Its half-length is
		// len/2 along the unit direction.
		V3D center = new V3D(1012.2, 1012, 1044.5).add(speed, -0.5);
		assertTrue(octree.getIteratorRoundedCylinder(center, speed.clone().multiply(1 / len), 16, len / 2).hasNext());
	}
}
