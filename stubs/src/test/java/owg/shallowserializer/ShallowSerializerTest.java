package owg.shallowserializer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.annotation.RetentionPolicy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShallowSerializerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A settings class of the kind the game serializes. */
	public static class Settings {
		@ShallowSerializer.Comment("A number.\nSecond line.")
		public int count = 3;
		public float volume = 0.5f;
		public boolean enabled = true;
		@ShallowSerializer.PrintEnumConstants
		public RetentionPolicy mode = RetentionPolicy.CLASS;
		public String text = "plain";
		public String[] names = { "x" };
		public float[] color = { 1, 0, 0, 1 };
		public transient int notSaved = 7;
		char letter = 'q';
		public String nothing = null;
	}

	private static final TerminationCondition<Object> TILDE = new TerminationCondition<Object>() {
		@Override
		public boolean terminate(DeserializerState<? extends Object> state) {
			return state.getLine().startsWith("~");
		}
	};

	@Test
	public void roundTrip() throws IOException {
		ShallowSerializer<Settings> s = new ShallowSerializer<>(Settings.class);
		File f = new File(tmp.getRoot(), "sub/settings.txt");
		Settings defaults = s.read(f);
		assertEquals(3, defaults.count);

		Settings a = new Settings();
		a.count = -12;
		a.volume = 0.1f;
		a.enabled = false;
		a.mode = RetentionPolicy.RUNTIME;
		a.text = "two\nlines, a \\ and = sign";
		a.names = new String[] { "a,b", "", " c" };
		a.color = new float[] { 0.25f, 1e-7f };
		a.notSaved = 8;
		a.letter = 'z';
		s.write(f, a);
		Settings b = s.read(f);
		assertEquals(-12, b.count);
		assertEquals(0.1f, b.volume, 0);
		assertEquals(false, b.enabled);
		assertEquals(RetentionPolicy.RUNTIME, b.mode);
		assertEquals(a.text, b.text);
		assertArrayEquals(new String[] { "a,b", "", "c" }, b.names);
		assertArrayEquals(a.color, b.color, 0);
		assertEquals(7, b.notSaved);
		assertEquals('z', b.letter);
		assertNull(b.nothing);

		// A copy shares no array; blocks ended by a terminator line read back from one stream.
		Settings c = s.copy(a);
		assertArrayEquals(a.color, c.color, 0);
		c.color[0] = 9;
		assertEquals(0.25f, a.color[0], 0);
		StringWriter w = new StringWriter();
		s.write(w, a);
		w.write("~\n");
		s.write(w, new Settings());
		StringReader r = new StringReader(w + "~\nrest");
		Settings first = new Settings(), second = new Settings();
		s.read(r, first, TILDE);
		s.read(r, second, TILDE);
		assertEquals(-12, first.count);
		assertEquals(3, second.count);
		assertEquals('r', r.read());
	}

	@Test
	public void badLinesKeepDefaultsAndReadingGoesOn() throws IOException {
		ShallowSerializer<Settings> s = new ShallowSerializer<>(Settings.class);
		s.setWarningPolicy(0);
		Settings x = new Settings();
		s.read(new StringReader("count = many\nno equals sign\nunknown = 1\nmode = NOPE\ncolor = [1, x]\nenabled = maybe\ntext = read\n"), x, null);
		assertEquals(3, x.count);
		assertEquals(RetentionPolicy.CLASS, x.mode);
		assertArrayEquals(new float[] { 1, 0, 0, 1 }, x.color, 0);
		assertEquals(true, x.enabled);
		assertEquals("read", x.text);
	}
}
