/*
 * Tests three World lookups without a GL context: padding of a height-map image, finding bounded
 * water left of the origin, and keeping ground apart by section. Each World or Water is made
 * through Objenesis, so every collection its methods touch is filled in first, directly or through
 * reflection.
 */
package game.environment;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import main.Main;
import mechanics.MapData;
import mechanics.RegisteredTerrain;
import mechanics.SectionMask;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import settings.GraphicsSettings;

import util.Pair;
import util.V3D;

public class WorldTest {

	/**
	 * Sets a private field declared on the given class c, so one helper serves both World and
	 * Water.
	 */
	private static void set(Object o, Class<?> c, String field, Object value) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Test
	public void paddedHeightMapRowsGetFullAlpha() throws Exception {
		// The static settings are swapped for the test and put back in finally, so later tests see
		// the earlier value.
		GraphicsSettings old = Main.gfxSettings;
		Main.gfxSettings = new GraphicsSettings(); // skip 2
		try {
			Method imageFormat = World.class.getDeclaredMethod("imageFormat", BufferedImage.class, int.class, int.class);
			imageFormat.setAccessible(true);
			// on a 2x2 grid a 5x4 image is padded to 5x5 by one row
			Pair<?, ?> r = (Pair<?, ?>) imageFormat.invoke(null, new BufferedImage(5, 4, BufferedImage.TYPE_BYTE_GRAY), 2, 2);
			// r.b holds the padded size and r.a the pixel data.
			assertEquals(new Dimension(5, 5), r.b);
			short[] image = (short[]) r.a;
			// Four shorts per pixel with alpha last, so index i * 4 + 3 is pixel i's alpha; i runs
			// to 25 so the padded fifth row is checked too.
			for (int i = 0; i < 25; i++)
				assertEquals("alpha of pixel " + i, (short) 0xFFFF, image[i * 4 + 3]);
		} finally {
			Main.gfxSettings = old;
		}
	}

	/** World and Water are made without their constructors, which need GL; the world is centred on the origin. */
	@Test
	public void waterHeightFindsBoundedWaterAtNegativeCoordinates() throws Exception {
		ObjenesisStd objenesis = new ObjenesisStd();
		World world = objenesis.newInstance(World.class);
		world.currentMap = new MapData();
		// A north-west corner at -16384 in x and y centres the map on the origin.
		world.currentMap.northWest = new V3D(-16384, -16384, 0);
		world.groundCacheA = new HashMap<>();
		world.groundCacheB = new HashMap<>();
		set(world, World.class, "terrainList", new ArrayList<>());
		set(world, World.class, "unboundedWater", new ArrayList<>());
		set(world, World.class, "boundedWaterBB", new HashMap<>());
		Water water = objenesis.newInstance(Water.class); // 8000 x 2000 at (-8000, 0), height 50
		water.pos = new V3D(-8000, 0, 50);
		// w 32 and h 8 at scale 250 give the 8000 by 2000 extent named above.
		water.xScale = water.yScale = 250;
		water.hRepeat = water.vRepeat = 1;
		set(water, Water.class, "w", 32);
		set(water, Water.class, "h", 8);
		set(water, Water.class, "holes", new Rectangle[0]);
		world.addWater(water);
		// The probe at z 60 is 10 above the water height 50.
		assertEquals(water, world.getWater(-6000, 1000, 60));
		assertEquals(50, world.getWaterHeight(-6000, 1000, 60), 0);
	}

	/** Terrain at height 100 in section 1 only, over the empty map's floor at 0; made as in the test above. */
	@Test
	public void groundOfOneSectionIsNotReturnedForAnother() throws Exception {
		World world = new ObjenesisStd().newInstance(World.class);
		world.currentMap = new MapData();
		world.currentMap.northWest = new V3D(-16384, -16384, 0);
		world.groundCacheA = new HashMap<>();
		world.groundCacheB = new HashMap<>();
		SectionMask section1 = new SectionMask.SingleSectionMask(1), section2 = new SectionMask.SingleSectionMask(2);
		// A proxy terrain reporting ground 100 inside a box of -64 to 64 on each axis, for section
		// 1 only. equals and hashCode go by identity so it behaves consistently in hashed
		// collections.
		RegisteredTerrain floor = (RegisteredTerrain) Proxy.newProxyInstance(RegisteredTerrain.class.getClassLoader(),
				new Class<?>[] {RegisteredTerrain.class}, (p, m, a) -> switch (m.getName()) {
					case "getGround" -> 100.0;
					case "getSectionMask" -> section1;
					case "isDestroyed" -> false;
					case "equals" -> p == a[0];
					case "hashCode" -> System.identityHashCode(p);
					case "getMinimumX", "getMinimumY", "getMinimumZ" -> -64.0;
					case "getMaximumX", "getMaximumY", "getMaximumZ" -> 64.0;
					default -> null;
				});
		ArrayList<RegisteredTerrain> terrain = new ArrayList<>();
		terrain.add(floor);
		set(world, World.class, "terrainList", terrain);
		set(world, World.class, "scratchPos", new V3D());
		assertEquals(100, world.getGround(0, 0, 50, section1), 0);
		// The same point asked for section 2 skips the terrain and returns the empty map's floor
		// at 0.
		assertEquals(0, world.getGround(0, 0, 50, section2), 0);
	}
}
