package audio;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

/**
 * Decodes an Ogg Vorbis stream with JOrbis to signed 16-bit little-endian PCM, channels
 * interleaved. The headers are read on construction, so the format is known before any data.
 */
public class OggInputStream extends InputStream {
	private static final int CHUNK_SIZE = 4096;

	private final InputStream in;
	private final SyncState sync = new SyncState();
	private final StreamState stream = new StreamState();
	private final Page page = new Page();
	private final Packet packet = new Packet();
	private final Info info = new Info();
	private final Comment comment = new Comment();
	private final DspState dsp = new DspState();
	private final Block block = new Block(dsp);
	/**
	 * synthesis_pcmout puts the per-channel sample arrays in pcm[0] and each channel's start
	 * offset in pcmIndex.
	 */
	private final float[][][] pcm = new float[1][][];
	private final int[] pcmIndex;

	/** Decoded bytes not yet read: out[outPos..outLen). */
	private byte[] out = new byte[0];
	private int outPos = 0;
	private int outLen = 0;

	/**
	 * @throws IOException if the stream fails or is not Ogg Vorbis
	 */
	public OggInputStream(InputStream in) throws IOException {
		this.in = in;
		sync.init();
		info.init();
		comment.init();
		// An empty or unreadable stream fails here, before any header work.
		if (!nextPage()) {
			throw new IOException("Not an Ogg stream");
		}
		// The stream state follows only the logical stream of the first page.
		stream.init(page.serialno());
		stream.pagein(page);
		//identification, comment and setup headers
		for (int i = 0; i < 3; i++) {
			// Exactly three header packets are needed before audio; synthesis_headerin is negative
			// for anything that is not a Vorbis header.
			if (!nextPacket() || info.synthesis_headerin(comment, packet) < 0) {
				throw new IOException("Not an Ogg Vorbis stream, or its headers are cut short");
			}
		}
		dsp.synthesis_init(info);
		block.init(dsp);
		// The channel count is only known once the headers are read.
		pcmIndex = new int[info.channels];
	}

	/**
	 * @return the number of channels: 1 for mono, 2 for stereo
	 */
	public int getFormat() {
		return info.channels;
	}

	public int getRate() {
		return info.rate;
	}

	private boolean nextPage() throws IOException {
		while (true) {
			int result = sync.pageout(page);
			if (result == 1) {
				return true;
			}
			if (result == 0) {
				int index = sync.buffer(CHUNK_SIZE);
				int read = in.read(sync.data, index, CHUNK_SIZE);
				// A read of 0 is treated as the end, just like -1.
				if (read <= 0) {
					return false;
				}
				sync.wrote(read);
			}
			//-1: bytes skipped to regain sync, try again
		}
	}

	private boolean nextPacket() throws IOException {
		while (true) {
			int result = stream.packetout(packet);
			if (result == 1) {
				return true;
			}
			if (result == 0) {
				if (!nextPage()) {
					return false;
				}
				//pages of other logical streams are refused here
				stream.pagein(page);
			}
			//-1: a hole in the data, go on with the next packet
		}
	}

	/** Decodes the next samples into out; false at the end of the stream. */
	private boolean decode() throws IOException {
		while (true) {
			int samples = dsp.synthesis_pcmout(pcm, pcmIndex);
			if (samples > 0) {
				int channels = info.channels;
				// 2 bytes per sample per channel, e.g. 1024 stereo samples make 4096 bytes.
				int length = samples * channels * 2;
				// The buffer only grows and is reused between calls.
				if (out.length < length) {
					out = new byte[length];
				}
				for (int ch = 0; ch < channels; ch++) {
					float[] mono = pcm[0][ch];
					int start = pcmIndex[ch];
					// Interleaved: sample i of channel ch starts at byte (i*channels + ch)*2. In
					// stereo, channel 1 uses bytes 2, 6, 10, and so on.
					for (int i = 0, o = ch * 2; i < samples; i++, o += channels * 2) {
						// Decoded values can go beyond -1..1, so the scaled value is clamped to
						// the 16-bit range.
						int v = (int) (mono[start + i] * 32767f);
						if (v > 32767) {
							v = 32767;
						} else if (v < -32768) {
							v = -32768;
						}
						// Low byte first, for little-endian output.
						out[o] = (byte) v;
						out[o + 1] = (byte) (v >> 8);
					}
				}
				// Marks the samples as used; without this the same samples would be returned
				// again.
				dsp.synthesis_read(samples);
				outPos = 0;
				outLen = length;
				return true;
			}
			if (!nextPacket()) {
				return false;
			}
			// A packet that synthesis does not accept is skipped.
			if (block.synthesis(packet) == 0) {
				dsp.synthesis_blockin(block);
			}
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// A zero-length read returns 0 without decoding, as InputStream requires.
		if (len == 0) {
			return 0;
		}
		while (outPos == outLen) {
			if (!decode()) {
				return -1;
			}
		}
		int n = Math.min(len, outLen - outPos);
		System.arraycopy(out, outPos, b, off, n);
		outPos += n;
		return n;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		// The mask keeps bytes 128..255 positive, so they are not mistaken for -1 at the end.
		return read(one, 0, 1) == -1 ? -1 : (one[0] & 0xFF);
	}

	@Override
	public void close() throws IOException {
		block.clear();
		dsp.clear();
		info.clear();
		stream.clear();
		sync.clear();
		// The decoder state is cleared first; the source is closed last.
		in.close();
	}
}
