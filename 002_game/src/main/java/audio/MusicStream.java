package audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * Decoded PCM stream source for music loading.
 */
public interface MusicStream{
	public AudioFormat getFormat();
	
	/**
	 * Read some music stream data.
	 * Completely analogous to java.io.InputStream
	 * @param buf the destination buffer
	 * @param off the offset in the buffer
	 * @param len the maximum number of bytes to read. The actual number of bytes
	 * read is returned.
	 * @throws IOException on IOError reading the stream
	 * @return the number of bytes read, or -1 if no more bytes are left to be
	 * read.
	 */
	public int read(byte[] buf, int off, int len) throws IOException;
	
	/**
	 * Close the music stream
	 * @throws IOException on I/O error during the destruction of the stream.
	 */
	public void close() throws IOException;
}
