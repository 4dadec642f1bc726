/*
 * Checks that a tunnel sloping between two linked vertices reports its floor as ground. The
 * vertices are built without constructors, their private link state is filled through reflection,
 * and the private vector update runs before getGround is queried.
 */
package game.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import mechanics.editor.Linkable;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;

public class TunnelVertexTest {

	/**
	 * Reaches fields declared on TunnelVertex only, since getDeclaredField does not search
	 * superclasses.
	 */
	private static void set(Object o, String field, Object value) throws Exception {
		Field f = TunnelVertex.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	/**
	 * Two vertices of radius 128 linked from (0, 0, 0) up to (1000, 0, 364), made without their
	 * constructors and prepared without their model (both need GL).
	 */
	@Test
	public void groundOfSlopedTunnelIsItsFloor() throws Exception {
		ObjenesisStd objenesis = new ObjenesisStd();
		TunnelVertex a = objenesis.newInstance(TunnelVertex.class), b = objenesis.newInstance(TunnelVertex.class);
		a.pos = new V3D(0, 0, 0);
		b.pos = new V3D(1000, 0, 364);
		for (TunnelVertex v : new TunnelVertex[] {a, b}) {
			v.xScale = 128;
			v.setSteps(8);
			set(v, "links", new Linkable.LinkState(v));
			set(v, "tunnelLinks", new ArrayList<TunnelVertex>());
		}
		// Only a links to b, yet b is the one queried below, so the link must give b the sloped
		// segment too.
		a.addLink(b);
		Method updateVectors = TunnelVertex.class.getDeclaredMethod("updateVectors");
		updateVectors.setAccessible(true);
		for (TunnelVertex v : new TunnelVertex[] {a, b}) {
			// Runs after the link exists so each vertex sees the other; prepared is set by hand
			// because the model is never built.
			updateVectors.invoke(v);
			set(v, "prepared", true);
		}
		// the floor lies 128 / sin(70 degrees) = 136.2 below the axis
		for (double x = 600; x <= 900; x += 100) {
			// A rise of 364 over 1000 is 0.364, the tangent of 20 degrees. At x = 600 the floor is
			// 218.4 - 136.2 = 82.2, and the probe sits 16 above it at 98.2.
			double floor = x * 0.364 - 136.2;
			Double ground = b.getGround(new V3D(x, 0, floor + 16));
			assertNotNull("x = " + x, ground);
			assertEquals(floor, ground, 0.1);
		}
	}
}
