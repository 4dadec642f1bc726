/*
 * Checks that scanning a folder holding one book, whose layout.txt has only a header line, yields
 * an empty book named by the given prefix plus the folder name. Main.langs is set to a single
 * English language that ignores missing keys, and it is restored afterwards.
 */
package mechanics.books;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import main.Main;

import mechanics.localization.Language;
import mechanics.localization.MissingKeysMode;

import org.junit.Test;

public class BookCollectionTest {
	
	/** A layout file with header lines and no page yet makes an empty book. */
	@Test
	public void layoutWithoutPagesGivesEmptyBook() throws Exception {
		File folder = Files.createTempDirectory("books").toFile();
		File book = new File(folder, "Draft");
		File layout = new File(book, "layout.txt");
		book.mkdir();
		Files.write(layout.toPath(), "hideMissingPages\n".getBytes(StandardCharsets.UTF_8));
		Language[] langs = Main.langs;
		Main.langs = new Language[] {new Language("english", MissingKeysMode.IGNORE)};
		try {
			BookCollection.scanForBooks(folder, "test/");
			assertEquals(0, BookCollection.getBook("test/Draft").size());
		} finally {
			Main.langs = langs;
			// Deleted innermost first, since File.delete removes only empty folders.
			layout.delete();
			book.delete();
			folder.delete();
		}
	}
}
