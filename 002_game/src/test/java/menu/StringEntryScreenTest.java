package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class StringEntryScreenTest {
	
	@Test
	public void aFullTextRefusesAnInsertWhereverTheCaretIs() {
		// A menu screen is built only with the game's fonts loaded; insertChar needs only the text fields.
		StringEntryScreen s = new ObjenesisStd().newInstance(FileNameEntryScreen.class);
		s.text = new StringBuilder("abcdefgh");
		s.lengthLimit = 8;
		// The caret sits mid-text with no selection, so the insert cannot replace selected text.
		s.caret = s.selectionStart = 3;
		assertFalse(s.insertChar('X'));
		assertEquals("abcdefgh", s.text.toString());
	}
}
