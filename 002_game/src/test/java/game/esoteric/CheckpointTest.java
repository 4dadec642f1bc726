package game.esoteric;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import sun.misc.Unsafe;

public class CheckpointTest {
	
	/** An undo operation keeps the array it set and sets it again on redo. */
	@Test
	public void countersSetTwiceFromOneArrayStay() throws Exception {
		// An Entity is built only on the GL thread; the counters need none of its fields.
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Checkpoint c = (Checkpoint) ((Unsafe) f.get(null)).allocateInstance(Checkpoint.class);
		String[] declarations = {"apples=5", "pears=2+"};
		c.setParameterValue(Checkpoint.Parameters.COUNTERS, declarations);
		c.setParameterValue(Checkpoint.Parameters.COUNTERS, declarations);
		assertArrayEquals(new String[] {"apples=5", "pears=2+"}, (String[]) c.getParameterValue(Checkpoint.Parameters.COUNTERS));
	}
}
