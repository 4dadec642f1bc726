package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import mechanics.BlockingCurseShape.BlockingCurseShapeState;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import util.V3D;

public class BlockingCurseCubeTest {

	@Test
	public void surfacePointOfALimitedCubeFromOutsideLiesOnTheCube() throws Exception {
		// Made without its constructor, which needs the GL thread and the editor.
		BlockingCurseCube cube = new ObjenesisStd().newInstance(BlockingCurseCube.class);
		// Skipping the constructor leaves bcs null, so it is set by reflection.
		Field bcs = BlockingCurseCube.class.getDeclaredField("bcs");
		bcs.setAccessible(true);
		bcs.set(cube, new BlockingCurseShapeState(cube, false, false));
		cube.pos = new V3D(0, 0, 100);
		cube.setScale(32, 32, 32);
		cube.limitHeight = true;
		// The cube spans z 100 to 132, so a point below it is projected onto its bottom face.
		V3D point = new V3D(), normal = new V3D();
		cube.getSurfacePoint(new V3D(40, 0, 80), point, normal);
		// (40,0,80) clamps to x 32 and z 100, the edge of the bottom face; y 0 lies inside.
		assertEquals(new V3D(32, 0, 100), point);
	}
}
