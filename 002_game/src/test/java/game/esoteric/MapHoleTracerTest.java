package game.esoteric;

import static org.junit.Assert.assertFalse;

import game.environment.World;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import mechanics.MapData;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;

public class MapHoleTracerTest {
	
	/** An export from a position on no height map writes no faces; World and the tracer are made without GL. */
	@Test(timeout = 5000)
	public void exportOffTheHeightMapsEnds() throws Exception {
		World old = World.me;
		World world = new ObjenesisStd().newInstance(World.class);
		world.currentMap = new MapData();
		Field maps = World.class.getDeclaredField("mapList");
		maps.setAccessible(true);
		maps.set(world, new ArrayList<>());
		World.me = world;
		File obj = new File("mapHoleTracer.obj");
		try {
			new ObjenesisStd().newInstance(MapHoleTracer.class).doExport(new V3D(100, 100, 0));
			assertFalse(Files.readAllLines(obj.toPath()).stream().anyMatch(l -> l.startsWith("f ")));
		} finally {
			World.me = old;
			obj.delete();
		}
	}
}
