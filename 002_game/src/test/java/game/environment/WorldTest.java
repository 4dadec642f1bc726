package game.environment;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

import mechanics.MapData;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;

public class WorldTest {

	private static void set(Object o, Class<?> c, String field, Object value) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** World and Water are made without their constructors, which need GL; the world is centred on the origin. */
	@Test
	public void waterHeightFindsBoundedWaterAtNegativeCoordinates() throws Exception {
		ObjenesisStd objenesis = new ObjenesisStd();
		World world = objenesis.newInstance(World.class);
		world.currentMap = new MapData();
		world.currentMap.northWest = new V3D(-16384, -16384, 0);
		world.groundCacheA = new HashMap<>();
		world.groundCacheB = new HashMap<>();
		set(world, World.class, "terrainList", new ArrayList<>());
		set(world, World.class, "unboundedWater", new ArrayList<>());
		set(world, World.class, "boundedWaterBB", new HashMap<>());
		Water water = objenesis.newInstance(Water.class); // 8000 x 2000 at (-8000, 0), height 50
		water.pos = new V3D(-8000, 0, 50);
		water.xScale = water.yScale = 250;
		water.hRepeat = water.vRepeat = 1;
		set(water, Water.class, "w", 32);
		set(water, Water.class, "h", 8);
		set(water, Water.class, "holes", new Rectangle[0]);
		world.addWater(water);
		assertEquals(water, world.getWater(-6000, 1000, 60));
		assertEquals(50, world.getWaterHeight(-6000, 1000, 60), 0);
	}
}
