package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;

import sun.misc.Unsafe;

public class StringEntryScreenTest {
	
	@Test
	public void aFullTextRefusesAnInsertWhereverTheCaretIs() throws Exception {
		// A menu screen is built only with the game's fonts loaded; insertChar needs only the text fields.
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		StringEntryScreen s = (StringEntryScreen) ((Unsafe) f.get(null)).allocateInstance(FileNameEntryScreen.class);
		s.text = new StringBuilder("abcdefgh");
		s.lengthLimit = 8;
		s.caret = s.selectionStart = 3;
		assertFalse(s.insertChar('X'));
		assertEquals("abcdefgh", s.text.toString());
	}
}
