/*
 * Checks that a language in APPEND_FILE mode answers known keys from its lexicon and returns the
 * given default for unknown ones. It also checks that each unknown key is appended as a lexicon
 * entry to a _missing.txt file beside the lexicon.
 */
package mechanics.localization;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class MissingKeysTest {
	
	@Test
	public void missingKeysAreAppendedBesideTheLexicon() throws Exception {
		// A lexicon of its own in res/lang (where Language reads them), not the shipped ones.
		String name = "testlang" + System.nanoTime();
		File lexicon = new File(Language.DIR, name + ".py");
		File missing = new File(Language.DIR, name + "_missing.txt");
		Files.write(lexicon.toPath(), "lexicon = {\n\t\"menu.Known\" : \"Kjend\"\n}\n".getBytes(StandardCharsets.UTF_8));
		try {
			Language lang = new Language(name, MissingKeysMode.APPEND_FILE);
			assertEquals("Kjend", lang.text("english", "menu.Known", "Known"));
			assertEquals("First", lang.text("english", "menu.First", "First"));
			assertEquals("Two\nlines", lang.text("english", "menu.Second", "Two\nlines"));
			String nl = System.lineSeparator();
			// A text with a newline is written as a parenthesised run of quoted lines, with the
			// first keeping an escaped \n.
			assertEquals("\t\"menu.First\" : \"First\"," + nl
					+ "\t\"menu.Second\" : (" + nl
					+ "\t\t\"Two\\n\"" + nl
					+ "\t\t\"lines\"" + nl
					+ "\t\t)",
					new String(Files.readAllBytes(missing.toPath()), StandardCharsets.UTF_8));
		} finally {
			lexicon.delete();
			missing.delete();
		}
	}
	
}
