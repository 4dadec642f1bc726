/*
 * Checks that a cutscene, for a map named "map" and with one door data string that does not parse
 * as a door entry, still sends TriggerOff to its links when asked for its initial message. The
 * global World is swapped for a bare one and restored afterwards.
 */
package game.esoteric;

import static org.junit.Assert.assertEquals;

import game.environment.World;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import mechanics.MapData;
import mechanics.editor.Linkable;
import mechanics.editor.Linkable.DefaultMessage;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class StarStickerCutsceneTest {

	@Test
	public void mapStartsWithADoorEntryThatFailedToParse() throws Exception {
		// World and cutscene are made without their constructors, which need GL; a linked stand-in
		// keeps what it is sent.
		ObjenesisStd objenesis = new ObjenesisStd();
		// Kept so the finally block puts the shared world back for later tests in this JVM.
		World old = World.me;
		World.me = objenesis.newInstance(World.class);
		try {
			World.me.currentMap = new MapData();
			World.me.currentMap.name = "map";
			StarStickerCutscene c = objenesis.newInstance(StarStickerCutscene.class);
			Field links = StarStickerCutscene.class.getDeclaredField("links");
			links.setAccessible(true);
			links.set(c, new Linkable.LinkState(c));
			List<Object> sent = new ArrayList<>();
			// Each push call records its second argument, the message, so the assertion can
			// compare exactly what was sent and in what order.
			c.links.addLink((Linkable) Proxy.newProxyInstance(Linkable.class.getClassLoader(), new Class<?>[] {Linkable.class}, (p, m, a) -> {
				if (m.getName().equals("push"))
					sent.add(a[1]);
				return null;
			}));
			c.doorDataStrings = new String[] {"motionFile"};
			c.start();
			c.sendInitialMessage();
			assertEquals(List.of(DefaultMessage.TriggerOff), sent);
		} finally {
			World.me = old;
		}
	}
}
