package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;

public class GnomeTest {
	
	@Test
	public void thrustToAFarTargetIsScaledDownAndStillLifts() throws Exception {
		// Made without its constructor, which needs the game's GL thread and world.
		Gnome g = new ObjenesisStd().newInstance(Gnome.class);
		g.pos = new V3D();
		g.speed = new V3D();
		g.c0 = new V3D();
		g.gravity = new V3D(0, 0, -0.3);
		g.carryWeight = 1;
		Method getThrust = Gnome.class.getDeclaredMethod("getThrust", V3D.class);
		getThrust.setAccessible(true);
		// at rest, a target 600 ahead and 250 up: the steering is scaled down to 256 across and up
		V3D thrust = (V3D) getThrust.invoke(g, new V3D(600, 0, 250));
		// z is above x, though the target is 600 ahead and only 250 up, so the thrust lifts more
		// than it runs.
		assertEquals(0.458, thrust.x(), 1e-3);
		assertEquals(0, thrust.y(), 1e-9);
		assertEquals(0.485, thrust.z(), 1e-3);
	}
}
