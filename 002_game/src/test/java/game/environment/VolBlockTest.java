package game.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import graphics.MatrixStack;
import mechanics.editor.Placeable;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;

public class VolBlockTest {

	/** A scale-only change (mask 2, as the editor sends with Individual Origins) rebuilds the drawn matrix. */
	@Test
	public void scaleChangeRebuildsMatrix() {
		VolBlock b = new ObjenesisStd().newInstance(VolBlock.class); // the constructor needs GL
		b.pos = new V3D();
		b.speed = new V3D();
		b.x = V3D.X.clone();
		b.y = V3D.Y.clone();
		b.z = V3D.Z.clone();
		b.transformationMatrix = new MatrixStack(1, "VolBlockTest");
		b.setScale(32, 32, 32);
		// Mask 1 builds the matrix at scale 32 first, so the later change is a pure scale change.
		b.transformationChanged((byte) 1);
		b.validateTransform();
		b.setScale(64, 64, 64);
		b.transformationChanged((byte) 2);
		b.validateTransform();
		// With unit axes the first element is the x scale, 64; it would stay 32 if mask 2 were
		// ignored.
		assertEquals(64, b.transformationMatrix.getArray()[0], 0);
	}
	
	@Test
	public void groundReachesSixteenBelowTheSecondLowestCorner() {
		// Scale 32 turned 20 degrees about y, then 20 about x: corner 0 alone is lowest (-49.5),
		// the second lowest is corner 4 (-28.9). Made without its constructor, which needs the
		// game's GL thread and world.
		VolBlock b = new ObjenesisStd().newInstance(VolBlock.class);
		double c = Math.cos(Math.toRadians(20)), s = Math.sin(Math.toRadians(20));
		b.pos = new V3D();
		// The rows below are the rotated x, y and z axes as unit vectors.
		b.x = new V3D(c, -s * s, s * c);
		b.y = new V3D(0, c, s);
		b.z = new V3D(-s, -s * c, c * c);
		b.setScale(32, 32, 32);
		b.transformationChanged(Placeable.CHANGE_ROTATION);
		// The ground reaches down to -28.9 - 16 = -44.9, so -44 gets a ground and -46 gets none.
		assertNotNull(b.getGround(new V3D(0, 0, -44)));
		assertNull(b.getGround(new V3D(0, 0, -46)));
	}
}
