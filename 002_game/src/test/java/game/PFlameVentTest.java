/*
 * Builds a vent without its constructor and gives it a link list whose only link is a proxy that
 * records the message passed to each push call. It then checks that a vent that is on sends
 * exactly one TriggerOn as its initial message.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mechanics.editor.Linkable;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class PFlameVentTest {
	
	/** A vent burning at start tells its links so; made without its constructor, which needs GL. */
	@Test
	public void burningVentSendsTriggerOnAsItsInitialMessage() throws Exception {
		PFlameVent vent = new ObjenesisStd().newInstance(PFlameVent.class);
		List<Object> got = new ArrayList<>();
		Linkable.LinkState links = new Linkable.LinkState(vent);
		links.setLinks(new Linkable[] {(Linkable) Proxy.newProxyInstance(Linkable.class.getClassLoader(), new Class<?>[] {Linkable.class},
				(proxy, method, args) -> {
					// args[1] is the message. Any other Linkable method returns null, which only
					// works for methods returning an object or void.
					if (method.getName().equals("push"))
						got.add(args[1]);
					return null;
				})});
		Field f = PFlameVent.class.getDeclaredField("links");
		f.setAccessible(true);
		f.set(vent, links);
		vent.isOn = true;
		vent.sendInitialMessage();
		assertEquals(Arrays.asList(Linkable.DefaultMessage.TriggerOn), got);
	}
}
