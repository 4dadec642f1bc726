package audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * Reads Ogg files through OggInputStream and presents the decoded data as signed 16-bit
 * little-endian PCM.
 */
public class OggMusicStream implements MusicStream{
	private OggInputStream stream;	

	/**
	 * Construct a new music stream.
	 * @throws IOException if the stream creation fails (for example, file not
	 * found, or, for ogg decoders, missing headers).
	 */
	public OggMusicStream(File file) throws IOException {
		try {
			FileInputStream fin = new FileInputStream(file);
			stream = new OggInputStream(fin);
		} catch (FileNotFoundException e) {
			// Wraps the missing-file error so callers only need to handle IOException.
			throw new IOException(this + " could not open " + file.getAbsolutePath(), e);
		}
	}

	@Override
	public AudioFormat getFormat() {
		// Format 2 is treated as stereo and any other value as mono; samples are always 16-bit
		// signed little-endian.
		return new AudioFormat(stream.getRate(), 16, (stream.getFormat() == 2) ? 2 : 1, true, false);
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		return stream.read(buf, off, len);
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}
}
