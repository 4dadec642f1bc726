package mechanics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;
import com.esotericsoftware.kryo.util.MapReferenceResolver;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;

import util.OwgEnum;
import util.TranslatingClassResolver;
import util.V3D;

public class MapDataTest {

	/**
	 * A Kryo set up as WorldEditor.getKryo(true, true, true) sets it up for current map files.
	 */
	private static Kryo mapFileKryo() {
		Kryo kryo = new Kryo(new TranslatingClassResolver(), new MapReferenceResolver());
		kryo.setDefaultSerializer(CompatibleFieldSerializer.class);
		kryo.addDefaultSerializer(Enum.class, CompatibleEnumSerializer.class);
		kryo.addDefaultSerializer(OwgEnum.class, CompatibleOwgEnumSerializer.class);
		kryo.addDefaultSerializer(Map.class, AltMapSerializer.class);
		kryo.register(V3D.class, new Serializer<V3D>() {
			@Override
			public V3D read(Kryo k, Input inp, Class<V3D> type) {
				return new V3D(inp.readDouble(), inp.readDouble(), inp.readDouble());
			}

			@Override
			public void write(Kryo k, Output outp, V3D v) {
				outp.writeDouble(v.p[0]);
				outp.writeDouble(v.p[1]);
				outp.writeDouble(v.p[2]);
			}
		});
		return kryo;
	}

	@Test
	public void mapDataReadsBackAsWritten() {
		MapData data = new MapData("castle", "castle/height.png", "gate", new String[] { "<map>_lever", "Global Keys.bell" },
				MapData.Blur.BLUR_5X5, 40, new V3D(-2048, -1024, -64), 8f, 12f, 0.0625f, 32, 24, -16.5, false);
		Kryo kryo = mapFileKryo();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Output out = new Output(bytes);
		kryo.writeObject(out, data);
		out.close();

		MapData read = mapFileKryo().readObject(new Input(bytes.toByteArray()), MapData.class);
		assertNotSame(data, read);
		assertEquals(data, read);
		assertEquals("castle/height.png", read.mapFileName);
		assertEquals(Double.valueOf(-16.5), read.waterZ);
		assertEquals(-1024, read.northWest.y(), 0);
	}
}
