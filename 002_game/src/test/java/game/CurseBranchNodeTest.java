package game;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;

public class CurseBranchNodeTest {

	/** A branch dying at a quarter is drawn 8 wide (scale 16) and collides 12 beyond that, at 20. */
	@Test
	public void dyingBranchCollidesAtItsDrawnRadius() {
		ObjenesisStd objenesis = new ObjenesisStd(); // the constructors need GL and a world
		CurseBranchNode a = objenesis.newInstance(CurseBranchNode.class), b = objenesis.newInstance(CurseBranchNode.class);
		a.pos = new V3D();
		b.pos = new V3D(100, 0, 0);
		a.speed = new V3D();
		b.speed = new V3D();
		a.xScale = b.xScale = 16;
		a.children = new ArrayList<>();
		b.children = new ArrayList<>();
		a.children.add(b);
		// b is 100 along x, so the branch runs along x and e, at y 18, is 18 from it.
		b.state = 1; // ALIVE
		a.state = 2; // DYING
		a.decayProg = 0.25f;
		SphereEntity e = objenesis.newInstance(SphereEntity.class);
		// 18 is past the drawn 8 but inside the collision radius of 20.
		e.pos = new V3D(0, 18, 0);
		e.speed = new V3D();
		e.c0 = new V3D();
		assertTrue(a.testCollision(e, e.pos.clone(), (byte) -1));
	}
}
