/*
 * Tests that an exclusion cylinder pushes a sphere on its axis out onto its wall; both objects are
 * built without constructors, and the private collision method is reached by reflection.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import mechanics.BlockingCurseShape.BlockingCurseShapeState;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;

public class BlockingCurseCylinderTest {
	
	/** A sphere whose collision with the wall misses. */
	public static class Missing extends SphereEntity {
		Missing() {
			super(null);
		}
		
		/**
		 * Reports every ball collision as missed, so the cylinder's handling of a miss decides
		 * where the sphere ends up.
		 */
		@Override
		public boolean collisionBall(Entity entity, V3D supposedPositionInEntity, V3D center, double ballRadius, V3D referenceSpeed, V3D referenceNormal, boolean doubleSided, double friction, int soundParam, V3D spinAxis, double spin, boolean collide, byte golevel, byte currentPreCollisionStepIndex) {
			return false;
		}
	}
	
	@Test
	public void sphereOnTheAxisOfAnExclusionCylinderIsPutOnTheWall() throws Exception {
		// Made without constructors, which need the GL thread.
		ObjenesisStd o = new ObjenesisStd();
		BlockingCurseCylinder c = o.newInstance(BlockingCurseCylinder.class);
		Field bcs = BlockingCurseCylinder.class.getDeclaredField("bcs");
		bcs.setAccessible(true);
		bcs.set(c, new BlockingCurseShapeState(c, true, false));
		c.pos = new V3D(0, 0, 0);
		c.setScale(100, 50, 200);
		c.exclusionMode = true;
		Missing e = o.newInstance(Missing.class);
		e.pos = new V3D(0, 0, 10);
		e.radius = 16;
		Method testCollision = BlockingCurseCylinder.class.getDeclaredMethod("testCollision", SphereEntity.class);
		testCollision.setAccessible(true);
		testCollision.invoke(c, e);
		// The expected x of 116 is the x scale of 100 plus the sphere radius of 16; y and the z of
		// 10 stay unchanged.
		assertEquals(new V3D(116, 0, 10), e.pos);
	}
}
