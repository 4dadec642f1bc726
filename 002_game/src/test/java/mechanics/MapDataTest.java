package mechanics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import game.WorldEditor;

import java.io.ByteArrayOutputStream;

import main.Main;

import org.junit.Test;

import util.V3D;

public class MapDataTest {

	@Test
	public void mapDataReadsBackAsWritten() {
		MapData data = new MapData("castle", "castle/height.png", "gate", new String[] { "<map>_lever", "Global Keys.bell" },
				MapData.Blur.BLUR_5X5, 40, new V3D(-2048, -1024, -64), 8f, 12f, 0.0625f, 32, 24, -16.5, false);
		// getKryo hands Kryo the mods' class loader, which the game sets at start
		Main.modClassLoader = MapDataTest.class.getClassLoader();
		Kryo kryo = WorldEditor.getKryo(true, true, true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Output out = new Output(bytes);
		kryo.writeObject(out, data);
		out.close();

		MapData read = WorldEditor.getKryo(true, true, true).readObject(new Input(bytes.toByteArray()), MapData.class);
		assertNotSame(data, read);
		assertEquals(data, read);
		assertEquals("castle/height.png", read.mapFileName);
		assertEquals(Double.valueOf(-16.5), read.waterZ);
		assertEquals(-1024, read.northWest.y(), 0);
	}
}
