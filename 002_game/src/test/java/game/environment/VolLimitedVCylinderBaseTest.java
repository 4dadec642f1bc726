package game.environment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;

public class VolLimitedVCylinderBaseTest {

	/** A negative spin keeps the angle in [0, 2π), which the collision and ground tests assume. */
	@Test
	public void negativeSpinKeepsAngleInRange() {
		VolLimitedVCylinder c = new ObjenesisStd().newInstance(VolLimitedVCylinder.class); // the constructor needs GL
		c.pos = new V3D();
		c.speed = new V3D();
		c.alarm = new short[0];
		c.spin = -0.01;
		for (int i = 0; i < 300; i++)
			c.step();
		// 300 steps of -0.01 turn the angle by -3 radians, wrapped to 2π - 3 ≈ 3.283.
		assertEquals(2 * Math.PI - 3, c.angle, 1e-4);
	}
}
