package game.environment;

import static org.junit.Assert.assertEquals;

import graphics.MatrixStack;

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
		b.transformationChanged((byte) 1);
		b.validateTransform();
		b.setScale(64, 64, 64);
		b.transformationChanged((byte) 2);
		b.validateTransform();
		assertEquals(64, b.transformationMatrix.getArray()[0], 0);
	}
}
