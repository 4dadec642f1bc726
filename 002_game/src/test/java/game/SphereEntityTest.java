/*
 * Checks that collisionTriangle passes collisionBall a surface speed blended from the vertex
 * speeds of the edge the sphere touches. Contact overrides collisionBall to keep the reference
 * speed it receives, so each call can be read back.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;

public class SphereEntityTest {
	
	/** Keeps the surface speed that collisionTriangle hands on; made without its constructor, which needs the GL thread. */
	public static class Contact extends SphereEntity {
		V3D surfaceSpeed;
		
		Contact() {
			// Never runs here: Objenesis builds the instance without calling a constructor.
			super(null);
		}
		
		@Override
		public boolean collisionBall(Entity entity, V3D supposedPositionInEntity, V3D center, double ballRadius, V3D referenceSpeed, V3D referenceNormal, boolean doubleSided, double friction, int soundParam, V3D spinAxis, double spin, boolean collide, byte golevel, byte currentPreCollisionStepIndex) {
			surfaceSpeed = referenceSpeed;
			return true;
		}
	}
	
	@Test
	public void edgeContactsBlendTheSpeedsOfTheirOwnEdge() {
		Contact s = new ObjenesisStd().newInstance(Contact.class);
		V3D p1 = new V3D(0, 0, 0), p2 = new V3D(10, 0, 0), p3 = new V3D(0, 10, 0);
		V3D s1 = new V3D(), s2 = new V3D(0, 0, 2), s3 = new V3D(0, 0, -2);
		// halfway along p1-p3, then halfway along p1-p2
		s.collisionTriangle(null, new V3D(-1, 5, 1), p1, s1, p2, s2, p3, s3, null, false, 0, 0, true, (byte) -1);
		// (-1,5,1) lies beside the p1-p3 edge, halfway along it, so the speed is the mean of s1 (z
		// 0) and s3 (z -2): z -1.
		assertEquals(-1, s.surfaceSpeed.z(), 1e-9);
		// (5,-1,1) lies halfway along p1-p2, where the mean of s1 (z 0) and s2 (z 2) gives z 1.
		s.collisionTriangle(null, new V3D(5, -1, 1), p1, s1, p2, s2, p3, s3, null, false, 0, 0, true, (byte) -1);
		assertEquals(1, s.surfaceSpeed.z(), 1e-9);
	}
}
