package game.environment;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import graphics.GFX;
import graphics.HPRI;
import main.Main;
import settings.GraphicsSettings;
import util.Pair;
import util.V3F;

public class HeightMapTest {

	/** Normals tilted -25, -15, +15 and +25 degrees about y, with sharpAngle 35: two groups of two, never one. */
	@Test
	@SuppressWarnings("unchecked")
	public void partitionKeepsGroupsApartAtSharpAngle() throws Exception {
		HeightMap hm = new ObjenesisStd().newInstance(HeightMap.class); // the constructor needs GL
		hm.sharpAngle = 35;
		ArrayList<Pair<V3F, Integer>> normals = new ArrayList<>();
		int[] tilts = {-25, -15, 15, 25};
		for (int i = 0; i < tilts.length; i++) {
			double t = Math.toRadians(tilts[i]);
			normals.add(new Pair<>(new V3F((float) Math.sin(t), 0, (float) Math.cos(t)), i));
		}
		Method partition = HeightMap.class.getDeclaredMethod("partition", ArrayList.class);
		partition.setAccessible(true);
		for (Pair<V3F, int[]> group : (ArrayList<Pair<V3F, int[]>>) partition.invoke(hm, normals)) {
			assertEquals(2, group.b.length);
			assertEquals(group.b[0] < 2, group.b[1] < 2); // both slots on the same side
			assertEquals(Math.sin(Math.toRadians(20)), Math.abs(group.a.x()), 1e-6);
		}
	}

	/** Reading a cached map over loaded models disposes of both models it replaces. */
	@Test
	public void readingTheCacheDisposesTheModelsItReplaces() throws Exception {
		Main.gfxSettings = GFX.gfxSettings = new GraphicsSettings();
		HeightMap hm = new ObjenesisStd().newInstance(HeightMap.class);
		for (String n : new String[] {"subW", "subH"}) {
			Field f = HeightMap.class.getDeclaredField(n);
			f.setAccessible(true);
			f.setInt(hm, 3);
		}
		hm.inside = new byte[9];
		int[] disposed = {0};
		hm.model = hm.lowPolyModel = (HPRI) Proxy.newProxyInstance(HPRI.class.getClassLoader(), new Class<?>[] {HPRI.class},
				(p, m, a) -> m.getName().equals("dispose") ? disposed[0]++ : null);
		File file = File.createTempFile("map", ".ponymap");
		file.deleteOnExit();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.write("c".getBytes());
			out.write(new byte[9]); // inside
			// vertex shorts, indices, face-mode end indices, face modes (one: GL_TRIANGLES) and
			// low-poly vertex shorts, each block padded to the 400 bytes of the largest so far
			for (int n : new int[] {200, 0, 0, 1, 200}) {
				out.writeInt(n);
				out.writeInt(n == 1 ? 4 : 0);
				out.write(new byte[396]);
			}
		}
		Method readFile = HeightMap.class.getDeclaredMethod("readFile", File.class, String.class);
		readFile.setAccessible(true);
		assertEquals(true, readFile.invoke(hm, file, "c"));
		assertEquals(2, disposed[0]);
	}
}
