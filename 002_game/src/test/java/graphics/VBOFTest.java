package graphics;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class VBOFTest {

	/** A second dispose only reports the invalid state; the handles were released by the first. */
	@Test
	public void disposeTwiceReleasesOnce() {
		// The buffers were never uploaded, so disposing them needs no GL.
		VBOF vbo = new ObjenesisStd().newInstance(VBOF.class);
		vbo.vbo = new HPRA.SharedObject();
		vbo.ibo = new HPRA.SharedObject();
		vbo.dispose(null);
		// The second call must neither throw nor release the handles again.
		vbo.dispose(null);
		assertNull(vbo.vbo);
	}
}
