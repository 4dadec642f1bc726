/*
 * Checks that a zoom constrainer that is triggered on and then reset, while linked to an object
 * that is no door, leaves no zoom constraint of its own with the camera. The camera singleton is
 * replaced by a bare instance and restored afterwards.
 */
package game.esoteric;

import static org.junit.Assert.assertFalse;

import game.Camera;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;

import mechanics.editor.Linkable;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class ZoomConstrainerTest {

	private static void set(Object o, Class<?> c, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Test
	public void resetWithALinkToAnotherKindOfObject() throws Exception {
		// Both made without their constructors, which need GL; the link is a stand-in that is no door.
		ObjenesisStd objenesis = new ObjenesisStd();
		Camera old = Camera.me;
		Camera.me = objenesis.newInstance(Camera.class);
		try {
			set(Camera.me, Camera.class, "zoomConstraints", new LinkedHashMap<Object, Double>());
			ZoomConstrainer z = objenesis.newInstance(ZoomConstrainer.class);
			set(z, ZoomConstrainer.class, "links", new Linkable.LinkState(z));
			// The linked proxy answers every method call with null.
			z.links.addLink((Linkable) Proxy.newProxyInstance(Linkable.class.getClassLoader(), new Class<?>[] {Linkable.class}, (p, m, a) -> null));
			z.push(null, Linkable.DefaultMessage.TriggerOn);
			z.reset();
			// A false result means the camera held no constraint for z once reset had run.
			assertFalse(Camera.me.removeZoomConstraint(z));
		} finally {
			Camera.me = old;
		}
	}
}
