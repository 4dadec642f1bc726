package audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class MusicDecodingTest {

	@Test
	public void wavMusicStreamGivesTheFileFormatAndSamples() throws IOException {
		AudioFormat format = new AudioFormat(22050, 16, 2, true, false);
		byte[] pcm = new byte[4 * 300];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (byte) (i * 7);
		}
		File file = File.createTempFile("music", ".wav");
		file.deleteOnExit();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, 300), AudioFileFormat.Type.WAVE, file);

		WavMusicStream stream = new WavMusicStream(file);
		assertTrue(format.matches(stream.getFormat()));
		assertArrayEquals(pcm, readAll(stream));
		stream.close();
	}

	/** tone.ogg: oggenc -q -1 of 1600 samples (0.2 s) of a 500 Hz sine, 8000 Hz mono. */
	@Test
	public void oggInputStreamDecodesToLittleEndian16BitPcm() throws IOException {
		OggInputStream ogg = new OggInputStream(MusicDecodingTest.class.getResourceAsStream("tone.ogg"));
		assertEquals(8000, ogg.getRate());
		assertEquals(1, ogg.getFormat());
		byte[] pcm = ogg.readAllBytes();
		ogg.close();
		assertTrue("samples: " + pcm.length / 2, pcm.length / 2 >= 1600 && pcm.length / 2 < 1600 + 2048);
		// 500 Hz for 0.2 s: 100 rising zero crossings
		int rising = 0;
		short previous = 0;
		for (int i = 0; i < 1600; i++) {
			short s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			if (previous < 0 && s >= 0) {
				rising++;
			}
			previous = s;
		}
		assertTrue("rising zero crossings: " + rising, rising >= 97 && rising <= 101);
	}

	private static byte[] readAll(MusicStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[256];
		int read;
		while ((read = stream.read(buf, 0, buf.length)) >= 0) {
			out.write(buf, 0, read);
		}
		return out.toByteArray();
	}

}
