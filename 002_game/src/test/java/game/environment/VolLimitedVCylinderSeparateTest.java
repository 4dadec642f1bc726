package game.environment;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class VolLimitedVCylinderSeparateTest {

	/** A changed repeat rebuilds the slot's mesh, so the render units are made again to show it. */
	@Test
	public void repeatChangeRemakesTheRenderUnits() throws Exception {
		VolLimitedVCylinderSeparate c = new ObjenesisStd().newInstance(VolLimitedVCylinderSeparate.class); // the constructor needs GL
		for (String field : new String[] {"hRepeats", "vRepeats", "models", "renderUnits"}) {
			Field f = VolLimitedVCylinderSeparate.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(c, Array.newInstance(f.getType().getComponentType(), 6));
		}
		c.renderUnitsOutdated = false;
		c.setRepeat(0, 2, 1);
		assertTrue(c.renderUnitsOutdated);
	}
}
