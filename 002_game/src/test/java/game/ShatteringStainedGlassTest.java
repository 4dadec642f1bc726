/*
 * Runs one step of a landing shard's simulator and checks the rotation it ends with. The glass and
 * the simulator are made without constructors, so the simulator's enclosing instance (this$0) and
 * its shard are set through reflection. With zero gravity, a downward speed of 4 and gnd 1, the
 * shard should go from y axis up to lying flat with its x axis down.
 */
package game;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;
import util.V3F;

public class ShatteringStainedGlassTest {
	
	private static void set(Object o, Class<?> c, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}
	
	/** A shard whose y axis points up lands flat with its x axis down; made without constructors, which need GL and a world. */
	@Test
	public void shardLandingWithItsYAxisUpKeepsARotation() throws Exception {
		ObjenesisStd objenesis = new ObjenesisStd();
		ShatteringStainedGlass glass = objenesis.newInstance(ShatteringStainedGlass.class);
		glass.pos = new V3D();
		glass.xScale = 1000;
		ShatteringStainedGlass.Shard shard = new ShatteringStainedGlass.Shard();
		shard.pos = new V3F();
		shard.lastPos = new V3F();
		shard.rotation = new float[][] {{1, 0, 0}, {0, 0, -1}, {0, 1, 0}}; // columns x (1,0,0), y (0,0,1), z (0,-1,0)
		ShatteringStainedGlass.Simulator sim = objenesis.newInstance(ShatteringStainedGlass.Simulator.class);
		set(sim, ShatteringStainedGlass.Simulator.class, "this$0", glass);
		set(sim, ShatteringStainedGlass.Simulator.class, "shard", shard);
		sim.pos = new V3D();
		sim.speed = new V3D(0, 0, -4);
		sim.gravity = new V3D();
		sim.alarm = new short[0];
		sim.gnd = 1;
		sim.step();
		// Read as columns, the expected matrix has x (0,0,-1) pointing down, y (1,0,0), and z
		// (0,-1,0) as at the start.
		assertArrayEquals(new float[] {0, 1, 0}, shard.rotation[0], 1e-6f);
		assertArrayEquals(new float[] {0, 0, -1}, shard.rotation[1], 1e-6f);
		assertArrayEquals(new float[] {-1, 0, 0}, shard.rotation[2], 1e-6f);
	}
}
