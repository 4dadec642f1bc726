/*
 * Decodes a short Ogg test tone and checks its rate and format, its length, and its pitch by
 * counting rising zero crossings.
 */
package audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class MusicDecodingTest {

	/** tone.ogg: oggenc -q -1 of 1600 samples (0.2 s) of a 500 Hz sine, 8000 Hz mono. */
	@Test
	public void oggInputStreamDecodesToLittleEndian16BitPcm() throws IOException {
		OggInputStream ogg = new OggInputStream(MusicDecodingTest.class.getResourceAsStream("tone.ogg"));
		assertEquals(8000, ogg.getRate());
		assertEquals(1, ogg.getFormat());
		byte[] pcm = ogg.readAllBytes();
		ogg.close();
		// Each mono sample takes two bytes; the decoder may give up to 2047 samples beyond the
		// 1600 encoded.
		assertTrue("samples: " + pcm.length / 2, pcm.length / 2 >= 1600 && pcm.length / 2 < 1600 + 2048);
		// 500 Hz for 0.2 s: 100 rising zero crossings
		int rising = 0;
		short previous = 0;
		for (int i = 0; i < 1600; i++) {
			// Rebuilds a little-endian sample: the low byte is masked to unsigned, while the
			// shifted high byte keeps its sign.
			short s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			if (previous < 0 && s >= 0) {
				rising++;
			}
			previous = s;
		}
		assertTrue("rising zero crossings: " + rising, rising >= 97 && rising <= 101);
	}

}
