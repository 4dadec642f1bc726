package game.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
		assertEquals(2 * Math.PI - 3, c.angle, 1e-4);
	}

	/**
	 * A pipe along x starting at 315 degrees and spanning 342 degrees: the top of its outer arc,
	 * just off the crest at y = 5, is ground although the subtracted start angle passes -2π.
	 */
	@Test
	public void outerArcIsGroundPastAFullTurnFromTheStartAngle() {
		VolLimitedVCylinder c = new ObjenesisStd().newInstance(VolLimitedVCylinder.class); // the constructor needs GL
		c.pos = new V3D();
		c.setScale(32, 32, 32);
		c.angle = (float) (1.75 * Math.PI);
		c.angleSpan = 1.9 * Math.PI;
		c.iRM = 0.5;
		Double ground = c.getGround(new V3D(0, 5, 40));
		assertNotNull(ground);
		assertEquals(Math.sqrt(32 * 32 - 5 * 5), ground, 1e-9);
	}
}
