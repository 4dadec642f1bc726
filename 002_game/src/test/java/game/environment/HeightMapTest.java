package game.environment;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.Pair;
import util.V3F;

public class HeightMapTest {

	/** Normals tilted -25, -15, +15 and +25 degrees about y, with sharpAngle 35: two groups of two, never one. */
	@Test
	@SuppressWarnings("unchecked")
	public void partitionKeepsGroupsApartAtSharpAngle() throws Exception {
		HeightMap hm = new ObjenesisStd().newInstance(HeightMap.class); // the constructor needs GL
		hm.sharpAngle = 35;
		ArrayList<Pair<V3F, Integer>> normals = new ArrayList<>();
		// -15 and +15 are only 30 degrees apart, under sharpAngle, yet the groups must stay split;
		// -25 and +25 are 50 apart.
		int[] tilts = {-25, -15, 15, 25};
		for (int i = 0; i < tilts.length; i++) {
			double t = Math.toRadians(tilts[i]);
			// Unit normals in the x-z plane, each with its index as its slot.
			normals.add(new Pair<>(new V3F((float) Math.sin(t), 0, (float) Math.cos(t)), i));
		}
		Method partition = HeightMap.class.getDeclaredMethod("partition", ArrayList.class);
		partition.setAccessible(true);
		for (Pair<V3F, int[]> group : (ArrayList<Pair<V3F, int[]>>) partition.invoke(hm, normals)) {
			assertEquals(2, group.b.length);
			assertEquals(group.b[0] < 2, group.b[1] < 2); // both slots on the same side
			// Each group's normal is the mean of its two, tilted 20 degrees, so |x| = sin 20° ≈
			// 0.342.
			assertEquals(Math.sin(Math.toRadians(20)), Math.abs(group.a.x()), 1e-6);
		}
	}
}
