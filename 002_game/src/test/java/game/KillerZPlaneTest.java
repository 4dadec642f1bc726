package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;

public class KillerZPlaneTest {
	
	/** Made without its constructor, which needs GL and a world; bounded stays false. */
	@Test
	public void unboundedPlaneHasItsSurfaceBeyondItsScale() {
		KillerZPlane plane = new ObjenesisStd().newInstance(KillerZPlane.class);
		plane.pos = new V3D(0, 0, 10);
		plane.xScale = plane.yScale = 100;
		// (500, -300) lies 5 and 3 scales out, yet the height is still the plane's z of 10.
		assertEquals(10, plane.getHeight(500, -300), 0);
	}
}
