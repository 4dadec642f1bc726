package io.controlMap;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.io.File;

import org.junit.Test;

public class ControlMapTest {
	
	@Test
	public void reboundKeyIsSavedAndReadBack() throws Exception {
		File file = File.createTempFile("controls", ".txt");
		file.deleteOnExit();
		ControlMap controls = new ControlMap();
		// As MappingScreen does: a key typed for "Jump", and the mouse button of "Punch/Kick" erased.
		controls.jump.keyCode = KeyEvent.VK_J;
		// -1 means no mouse button is bound.
		controls.attack.mouseButton = -1;
		ControlMap.serializer.write(file, controls);
		
		ControlMap read = ControlMap.serializer.read(file);
		assertEquals(KeyEvent.VK_J, read.jump.keyCode);
		assertEquals(-1, read.attack.mouseButton);
		// An untouched binding reads back its default, Space.
		assertEquals(KeyEvent.VK_SPACE, read.flap.keyCode);
	}
	
}
