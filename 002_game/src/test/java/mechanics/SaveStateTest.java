/*
 * Checks that completePendingSaveOps waits for a save still queued on a single worker thread
 * behind an unfinished write, and lets it run. The pending operation is set directly into the
 * private field.
 */
package mechanics;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class SaveStateTest {
	
	/** A save still queued behind another write is written, not cancelled, when the saves are listed. */
	@Test
	public void completingQueuedSaveRunsIt() throws Exception {
		ExecutorService pool = Executors.newSingleThreadExecutor();
		CountDownLatch previousWrite = new CountDownLatch(1);
		AtomicBoolean written = new AtomicBoolean();
		Field op = SaveState.class.getDeclaredField("pendingSaveOp");
		op.setAccessible(true);
		try {
			// Holds the only worker thread until the latch opens, so the next task stays queued.
			pool.submit(() -> { previousWrite.await(); return null; });
			Future<Exception> queued = pool.submit(() -> { written.set(true); return null; });
			op.set(null, queued);
			// The latch opens from another thread, so the queued save can run only if
			// completePendingSaveOps waits for it.
			new Thread(previousWrite::countDown).start();
			assertTrue(SaveState.completePendingSaveOps());
			assertTrue(written.get());
		} finally {
			op.set(null, null);
			pool.shutdownNow();
		}
	}
}
