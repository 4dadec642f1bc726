package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class BombDispenserTest {
	
	@Test
	public void reloadAlarmLeavesADispenserTheBombAlreadyReloaded() {
		// Made without its constructor, which needs a GL context; it has no links and no audio, so
		// a second reload (TriggerOn to the links, "close1") throws.
		BombDispenser dispenser = new ObjenesisStd().newInstance(BombDispenser.class);
		dispenser.loaded = true; // the bomb exploded and instanceDestroyed reloaded
		// Had the alarm reloaded a second time, it would throw here and the assert would never
		// run.
		dispenser.alarmTriggered(0);
		assertTrue(dispenser.loaded);
	}
}
