package game.esoteric;

import static org.junit.Assert.assertEquals;

import game.IndicatorLamp;

import java.lang.reflect.Method;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class OscillatorTriggerTest {
	
	@Test
	public void timerResetKeepsASubTimerOverByteRange() throws Exception {
		// Made without its constructor, which needs a GL context.
		OscillatorTrigger osc = new ObjenesisStd().newInstance(OscillatorTrigger.class);
		osc.oscillation = IndicatorLamp.Oscillation.BLINK;
		osc.tickLength = 200;
		osc.initialOffset = 150;
		Method resetTimers = OscillatorTrigger.class.getDeclaredMethod("resetTimers");
		resetTimers.setAccessible(true);
		resetTimers.invoke(osc);
		assertEquals(150, osc.subTimer);
		assertEquals(0, osc.pTimer);
	}
}
