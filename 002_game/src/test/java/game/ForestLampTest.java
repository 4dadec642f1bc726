package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import mechanics.editor.FreeRotateableImpl;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;

public class ForestLampTest {

	@Test
	public void groundIsTheTopOfTheCollisionSphere() throws Exception {
		// Made without its constructor, which needs the GL thread and a world.
		ForestLamp lamp = new ObjenesisStd().newInstance(ForestLamp.class);
		// The axis field lives in FreeRotateableImpl, and it is set straight up here.
		Field z = FreeRotateableImpl.class.getDeclaredField("z");
		z.setAccessible(true);
		z.set(lamp, new V3D(0, 0, 1));
		lamp.pos = new V3D();
		// With the axis up, the collision sphere's centre is above pos along z.
		lamp.zScale = 16;
		// The sphere's centre is 14 above the lamp and its radius is 14.
		assertEquals(28.0, lamp.getGround(new V3D(0, 0, 40)), 1e-9);
	}
}
