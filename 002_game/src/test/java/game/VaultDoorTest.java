package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;

public class VaultDoorTest {
	
	@Test
	public void groundUnderTheOpeningIsOnTheInnerSphere() {
		// made without its constructor, which needs the GL thread and a world
		VaultDoor d = new ObjenesisStd().newInstance(VaultDoor.class);
		d.pos = new V3D(0, 0, 500);
		d.xScale = d.yScale = 16; // inner radius 6.75 * 16 = 108
		// Called after the scales are set, so the bound is built from them.
		d.updateSafeBound();
		assertEquals(500 - 108, d.getGround(new V3D(0, 0, 0)), 1e-9);
		// 60 off the axis: sqrt(108² - 60²) is about 89.8, so the ground is near 410.2.
		assertEquals(500 - Math.sqrt(108 * 108 - 60 * 60), d.getGround(new V3D(60, 0, 0)), 1e-9);
	}
}
