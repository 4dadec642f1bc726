package audio;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Reads .wav files through Java Sound and presents their PCM data as it is stored.
 */
public class WavMusicStream implements MusicStream{
	private AudioInputStream stream;

	/**
	 * @throws IOException if the file is missing or is not a wave file Java Sound can read.
	 */
	public WavMusicStream(File file) throws IOException {
		try {
			// A missing file comes out as an IOException from Java Sound.
			stream = AudioSystem.getAudioInputStream(file);
		} catch (UnsupportedAudioFileException e) {
			// Wrapped so callers only deal with IOException.
			throw new IOException(this + " could not read " + file.getAbsolutePath(), e);
		}
	}

	@Override
	public AudioFormat getFormat() {
		// The file's own format, unconverted; callers must handle whatever encoding it stores.
		return stream.getFormat();
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		// May return fewer bytes than asked for, and -1 at the end.
		return stream.read(buf, off, len);
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}
}
