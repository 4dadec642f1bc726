package game.esoteric;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class CheckpointTest {
	
	/** An undo operation keeps the array it set and sets it again on redo. */
	@Test
	public void countersSetTwiceFromOneArrayStay() {
		// An Entity is built only on the GL thread; the counters need none of its fields.
		Checkpoint c = new ObjenesisStd().newInstance(Checkpoint.class);
		String[] declarations = {"apples=5", "pears=2+"};
		c.setParameterValue(Checkpoint.Parameters.COUNTERS, declarations);
		// The same array is set a second time, as redo does with the array undo kept; it must not
		// come back emptied.
		c.setParameterValue(Checkpoint.Parameters.COUNTERS, declarations);
		// A fresh array is expected here, so a change made to the shared one would also fail the
		// test.
		assertArrayEquals(new String[] {"apples=5", "pears=2+"}, (String[]) c.getParameterValue(Checkpoint.Parameters.COUNTERS));
	}
}
