package mechanics;

import static org.junit.Assert.assertEquals;

import game.AuxTarget;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;

public class AttackTargetTest {

	@Test
	public void cuboidQueryThroughTheOctreeFindsATargetAcrossItsHeight() throws Exception {
		// The octree that worldStarted builds, set here without a world; the target is made without
		// its constructor, which needs the GL thread.
		Field octree = AttackTarget.class.getDeclaredField("octree"), aabbs = AttackTarget.class.getDeclaredField("aabbs");
		Field targets = AttackTarget.class.getDeclaredField("targets");
		octree.setAccessible(true);
		aabbs.setAccessible(true);
		targets.setAccessible(true);
		octree.set(null, new Octree<AABBSphereEntity>(new ArrayList<AABBSphereEntity>(), new V3D(), new V3D(4096, 4096, 4096), 5));
		aabbs.set(null, new HashMap<>());
		// Objenesis makes the instance without running any constructor.
		AuxTarget enemy = new ObjenesisStd().newInstance(AuxTarget.class);
		enemy.pos = new V3D(0, 30, 50);
		enemy.radius = 16;
		try {
			// Adds the target to the octree and the target list set above.
			AttackTarget.add(enemy);
			// A laser at (0, -150, 50) with speed (0, 200, 0) and radius 4, as LaserProjectile asks.
			assertEquals(Collections.singletonList(enemy), AttackTarget.getTargetsInCuboid(0, -50, 50, 36, 236, 36, null, false));
		} finally {
			// These fields are static, so they are reset here to keep this octree and target out
			// of later tests.
			octree.set(null, null);
			aabbs.set(null, null);
			((List<?>) targets.get(null)).clear();
		}
	}
}
