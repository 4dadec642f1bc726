package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class CrabTest {
	
	@Test
	public void spawnAlarmWithNoCannonNeedingAGnomeSpawnsNone() throws Exception {
		// Made without constructors, which need the GL thread and the world.
		ObjenesisStd o = new ObjenesisStd();
		Crab crab = o.newInstance(Crab.class);
		EvilCannon carried = o.newInstance(EvilCannon.class);
		// Two gnomes fill the carried cannon, so no cannon needs one when the alarm goes.
		carried.gnomes = new Gnome[] {o.newInstance(Gnome.class), o.newInstance(Gnome.class)};
		Field cannons = Crab.class.getDeclaredField("cannons");
		cannons.setAccessible(true);
		cannons.set(crab, new EvilCannon[] {carried});
		Field charged = Crab.class.getDeclaredField("spawningCharged");
		charged.setAccessible(true);
		charged.set(crab, 1f);
		crab.state = Crab.State.SPAWNING;
		// Seven slots, so alarm 6, the one checked, exists.
		crab.alarm = new short[7];
		// The birth began while a gnome was missing; by the spawn alarm the cannon has both.
		crab.alarmTriggered(5);
		assertEquals(15, crab.alarm[6]);
	}
}
