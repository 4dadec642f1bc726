package game;

import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import mechanics.editor.Linkable;

import org.junit.Test;

import sun.misc.Unsafe;

public class CapsuleWingSpawnerTest {
	
	/** Undoing a link sets the links the spawner had before. */
	@Test
	public void setLinksWithNoNodeClearsNext() throws Exception {
		// An Entity is built only on the GL thread; setLinks needs only the spawner's link list.
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Unsafe u = (Unsafe) f.get(null);
		CapsuleWingSpawner s = (CapsuleWingSpawner) u.allocateInstance(CapsuleWingSpawner.class);
		Field links = CapsuleWingSpawner.class.getDeclaredField("links");
		links.setAccessible(true);
		links.set(s, new Linkable.LinkState(s));
		s.setLinks(new Linkable[] {(CapsuleWingTrack) u.allocateInstance(CapsuleWingTrack.class)});
		s.setLinks(new Linkable[0]);
		assertNull(s.getNext());
	}
}
