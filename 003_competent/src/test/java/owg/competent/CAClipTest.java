/*
 * Checks that CAClip derives its frame count from the buffer's capacity, channel count and sample
 * size, keeps the buffer's byte order, and refuses a heap buffer with ERROR_INVALID.
 */
package owg.competent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class CAClipTest {

	@Test
	public void frameCountsComeFromCapacityPerChannelAndSampleSize() {
		ByteBuffer bytes = ByteBuffer.allocateDirect(4096).order(ByteOrder.LITTLE_ENDIAN);
		// Position 100 does not change the count: 4096 bytes / (2 channels × 2 bytes per INT16
		// sample) = 1024 frames.
		bytes.position(100);
		CAClip byteClip = new CAClip(2, 48000, SampleFormat.INT16, bytes);
		assertEquals(1024, byteClip.getFrameCount());
		assertSame(ByteOrder.LITTLE_ENDIAN, byteClip.getByteOrder());
		// With three one-byte channels, 4096 / 3 rounds down to 1365 frames.
		assertEquals(4096 / 3, new CAClip(3, 8000, SampleFormat.UINT8, ByteBuffer.allocateDirect(4096)).getFrameCount());
		// short and float buffers count samples, not bytes
		assertEquals(1024, new CAClip(2, 48000, ByteBuffer.allocateDirect(4096).asShortBuffer()).getFrameCount());
		// 4096 bytes hold 1024 floats, which is 512 frames over 2 channels; a float buffer implies
		// FLOAT32.
		CAClip floatClip = new CAClip(2, 48000, ByteBuffer.allocateDirect(4096).asFloatBuffer());
		assertEquals(512, floatClip.getFrameCount());
		assertSame(SampleFormat.FLOAT32, floatClip.getSampleFormat());
	}

	@Test
	public void heapBufferIsRefused() {
		try {
			// ByteBuffer.allocate gives a heap buffer, not a direct one.
			new CAClip(1, 44100, SampleFormat.INT16, ByteBuffer.allocate(64));
			fail("heap buffer accepted");
		} catch (CAException e) {
			assertSame(CAErrorCode.ERROR_INVALID, e.code);
		}
	}

}
