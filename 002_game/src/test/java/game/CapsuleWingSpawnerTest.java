package game;

import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import mechanics.editor.Linkable;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class CapsuleWingSpawnerTest {
	
	/** Undoing a link sets the links the spawner had before. */
	@Test
	public void setLinksWithNoNodeClearsNext() throws Exception {
		// An Entity is built only on the GL thread; setLinks needs only the spawner's link list.
		ObjenesisStd o = new ObjenesisStd();
		CapsuleWingSpawner s = o.newInstance(CapsuleWingSpawner.class);
		Field links = CapsuleWingSpawner.class.getDeclaredField("links");
		links.setAccessible(true);
		// The link list is built by the constructor, so setLinks would have nothing to write to
		// without this.
		links.set(s, new Linkable.LinkState(s));
		s.setLinks(new Linkable[] {o.newInstance(CapsuleWingTrack.class)});
		// The empty array is the list before the track was linked, and getNext must drop the
		// track.
		s.setLinks(new Linkable[0]);
		assertNull(s.getNext());
	}
}
