/*
 * Holds a direct NIO buffer of audio samples together with its channel count, sample rate, sample
 * format, byte order and frame count. The convenience constructors derive the format, byte order
 * and frame count from the buffer, then pass everything to the full constructor, which rejects
 * non-direct buffers.
 */
package owg.competent;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * An audio clip.
 */
public class CAClip {

	protected int channelCount;
	protected double sampleRate;
	protected SampleFormat sampleFormat;
	protected ByteOrder byteOrder;
	protected int frameCount;
	protected final Buffer sampleData;

	public CAClip(int channelCount, double sampleRate, SampleFormat sampleFormat, ByteBuffer sampleData)
			throws CAException
	{
		// The frame count is the buffer's whole capacity in bytes divided by the bytes per frame,
		// ignoring position and limit. For example, a capacity of 4096 with two channels and a
		// 2-byte format gives 4096 / 4 = 1024 frames, and any trailing partial frame is dropped.
		this(channelCount, sampleRate, sampleFormat, sampleData.order(),
				(sampleData.capacity() / (channelCount * sampleFormat.sizeInBytes)), sampleData);
	}

	public CAClip(int channelCount, double sampleRate, ShortBuffer sampleData) throws CAException {
		// The capacity here counts shorts, not bytes, so only the channel count divides it.
		this(channelCount, sampleRate, SampleFormat.INT16, sampleData.order(),
				(sampleData.capacity() / channelCount), sampleData);
	}

	public CAClip(int channelCount, double sampleRate, FloatBuffer sampleData) throws CAException {
		this(channelCount, sampleRate, SampleFormat.FLOAT32, sampleData.order(),
				(sampleData.capacity() / channelCount), sampleData);
	}

	public CAClip(int channelCount, double sampleRate, SampleFormat sampleFormat, ByteOrder byteOrder,
			int frameCount, Buffer sampleData) throws CAException
	{
		if (!sampleData.isDirect()) {
			throw new CAException(CAErrorCode.ERROR_INVALID, "sampleData.isDirect()=false");
		}
		this.channelCount = channelCount;
		this.sampleRate = sampleRate;
		this.sampleFormat = sampleFormat;
		this.byteOrder = byteOrder;
		this.frameCount = frameCount;
		this.sampleData = sampleData;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public double getSampleRate() {
		return sampleRate;
	}

	public SampleFormat getSampleFormat() {
		return sampleFormat;
	}

	protected void setByteOrder(ByteOrder order) {
		this.byteOrder = order;
	}

	public ByteOrder getByteOrder() {
		return byteOrder;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public Buffer getSampleData() {
		return sampleData;
	}

}
