package game.esoteric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.Entity;
import game.IndicatorLamp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import mechanics.editor.Linkable;
import mechanics.editor.Linkable.DefaultMessage;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class OscillatorTriggerTest {
	
	@Test
	public void resetOutOfSectionSendsOnlyAChangeOfState() throws Exception {
		// made without its constructor, which needs the GL thread; a linked stand-in keeps what it is sent
		OscillatorTrigger t = new ObjenesisStd().newInstance(OscillatorTrigger.class);
		Field links = OscillatorTrigger.class.getDeclaredField("links");
		links.setAccessible(true);
		// Set by hand because the constructor is skipped; addLink below needs it.
		links.set(t, new Linkable.LinkState(t));
		List<Object> sent = new ArrayList<>();
		// Records the message argument of each push.
		t.links.addLink((Linkable) Proxy.newProxyInstance(Linkable.class.getClassLoader(), new Class<?>[] {Linkable.class}, (p, m, a) -> {
			if (m.getName().equals("push"))
				sent.add(a[1]);
			return null;
		}));
		t.oscillation = IndicatorLamp.Oscillation.BLINK; // on, off
		t.tickLength = 30;
		t.sectionMode = OscillatorTrigger.SectionMode.RESET_OUT_OF_SECTION;
		t.setSectionMask(Entity.SECTION_MASK_SURFACE);
		t.enabled = true;
		// left at slot 0 (on): the reset to slot 0 changes nothing
		t.inSection = true;
		t.pTimer = 0;
		t.isOn = true;
		// Leaving the surface section with RESET_OUT_OF_SECTION sets the timer back to slot 0.
		t.sectionChanged(null, null, Entity.SECTION_MASK_NONE);
		assertTrue(t.isOn);
		// The state did not change, so nothing may be sent.
		assertEquals(List.of(), sent);
		// left at slot 1 (off): the reset to slot 0 turns it on
		t.inSection = true;
		t.pTimer = 1;
		t.isOn = false;
		t.sectionChanged(null, null, Entity.SECTION_MASK_NONE);
		assertTrue(t.isOn);
		// Exactly one message, for the change from off to on.
		assertEquals(List.of(DefaultMessage.TriggerOn), sent);
	}
	
	@Test
	public void timerResetKeepsASubTimerOverByteRange() throws Exception {
		// Made without its constructor, which needs a GL context.
		OscillatorTrigger osc = new ObjenesisStd().newInstance(OscillatorTrigger.class);
		osc.oscillation = IndicatorLamp.Oscillation.BLINK;
		// Both 200 and 150 lie above 127, so a byte-sized timer would wrap them.
		osc.tickLength = 200;
		osc.initialOffset = 150;
		Method resetTimers = OscillatorTrigger.class.getDeclaredMethod("resetTimers");
		resetTimers.setAccessible(true);
		resetTimers.invoke(osc);
		assertEquals(150, osc.subTimer);
		// An offset of 150 is under one tick of 200, so it stays in slot 0.
		assertEquals(0, osc.pTimer);
	}
}
