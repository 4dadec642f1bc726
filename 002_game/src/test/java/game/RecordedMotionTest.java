package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

public class RecordedMotionTest {
	
	/** A motion that holds data but plays on no pony (stopped, or never played) is left as it is. */
	@Test
	public void stopAndLoadLastWhenStoppedKeepsItStopped() throws Exception {
		RecordedMotion r = new RecordedMotion();
		Field data = RecordedMotion.class.getDeclaredField("data");
		data.setAccessible(true);
		data.set(r, new RecordedMotion.RecordedMotionData());
		r.stopAndLoadLast();
		assertTrue(r.isStopped());
	}
	
	/** A motion whose file is missing has no target location. */
	@Test
	public void missingFileGivesNoTargetLocation() {
		assertNull(RecordedMotion.read(new File("noSuchMotion.dat")).getTargetLocation());
	}
	
	/** A cutscene asks a motion for its length before playing it; one whose file is missing has none. */
	@Test
	public void missingFileGivesNoLength() {
		assertEquals(0, RecordedMotion.read(new File("noSuchMotion.dat")).getLengthInSteps());
	}
}
