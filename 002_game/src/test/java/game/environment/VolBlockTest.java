package game.environment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import mechanics.editor.Placeable;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;

public class VolBlockTest {
	
	@Test
	public void groundReachesSixteenBelowTheSecondLowestCorner() {
		// Scale 32 turned 20 degrees about y, then 20 about x: corner 0 alone is lowest (-49.5),
		// the second lowest is corner 4 (-28.9). Made without its constructor, which needs the
		// game's GL thread and world.
		VolBlock b = new ObjenesisStd().newInstance(VolBlock.class);
		double c = Math.cos(Math.toRadians(20)), s = Math.sin(Math.toRadians(20));
		b.pos = new V3D();
		b.x = new V3D(c, -s * s, s * c);
		b.y = new V3D(0, c, s);
		b.z = new V3D(-s, -s * c, c * c);
		b.setScale(32, 32, 32);
		b.transformationChanged(Placeable.CHANGE_ROTATION);
		assertNotNull(b.getGround(new V3D(0, 0, -44)));
		assertNull(b.getGround(new V3D(0, 0, -46)));
	}
}
