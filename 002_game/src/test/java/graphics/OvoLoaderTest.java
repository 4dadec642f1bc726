/*
 * Writes a one-triangle model in the byte layout that OvoLoader reads, loads it by file name from
 * Model.MODEL_DIR and checks each array the loader fills. The model folder and its parent are
 * created only if absent, and they are removed afterwards only if this test made them.
 */
package graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class OvoLoaderTest {
	
	@Test
	public void fileInTheDocumentedLayoutLoadsIntoTheModelArrays() throws Exception {
		File dir = new File(Model.MODEL_DIR);
		boolean madeRes = !dir.getParentFile().exists();
		boolean madeDir = !dir.isDirectory() && dir.mkdirs();
		File file = new File(dir, "ovoLoaderTest.ovo");
		try {
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
				out.writeBytes("OVO1");
				out.writeUTF("Triangle");
				// The empty string here is expected to load as a null defaultMTLLib.
				out.writeUTF("");
				// A byte of 1 is expected to load as doubleSided true.
				out.writeByte(1);
				out.writeInt(2); out.writeUTF("head"); out.writeUTF("tail");
				out.writeInt(3);
				for (float f : new float[]{0,0,0, 1,0,0, 0,1,0}) out.writeFloat(f); // positions
				for (int i = 0; i < 3; i++) { out.writeFloat(0); out.writeFloat(0); out.writeFloat(1); }
				out.writeByte(2);
				for (float f : new float[]{0,1, 1,1, 0,0}) out.writeFloat(f); // texcoords
				// These two zero bytes are the counts for sections this model lacks; getTexCoords2
				// and getVertexColors are expected to be null.
				out.writeByte(0);
				out.writeByte(0);
				out.writeInt(0);
				// Each vertex gives a membership count, then (group, weight) pairs. Vertex 0 has
				// none (the zero written just above), vertex 1 is in group 1 with weight 1, and
				// vertex 2 splits 0.25 and 0.75 over groups 0 and 1.
				out.writeInt(1); out.writeInt(1); out.writeFloat(1);
				out.writeInt(2); out.writeInt(0); out.writeFloat(.25f); out.writeInt(1); out.writeFloat(.75f);
				out.writeInt(3); out.writeInt(0); out.writeInt(1); out.writeInt(2);
				out.writeInt(2); out.writeInt(0); out.writeInt(2);
				out.writeInt(1); out.writeUTF("Skin"); out.writeInt(0); out.writeInt(3);
			}
			Model m = new OvoLoader().load(file.getName());
			assertEquals("Triangle", m.objName);
			assertNull(m.defaultMTLLib);
			assertTrue(m.doubleSided);
			assertArrayEquals(new String[]{"head", "tail"}, m.getVertexGroups());
			assertEquals(Integer.valueOf(1), m.groupMap.get("tail"));
			assertArrayEquals(new float[]{0,0,0, 1,0,0, 0,1,0}, m.getVertices(), 0);
			assertArrayEquals(new float[]{0,0,1, 0,0,1, 0,0,1}, m.getNormals(), 0);
			assertEquals(2, m.getNTexCoords());
			assertArrayEquals(new float[]{0,1, 1,1, 0,0}, m.getTexCoords(), 0);
			assertNull(m.getTexCoords2());
			assertNull(m.getVertexColors());
			assertArrayEquals(new int[]{1}, m.getVertexGroupMemberships()[1]);
			assertArrayEquals(new float[]{.25f, .75f}, m.getVertexGroupWeights()[2], 0);
			assertArrayEquals(new int[]{0, 1, 2}, m.getTriangleIndices());
			assertArrayEquals(new int[]{0, 2}, m.getEdges());
			assertArrayEquals(new String[]{"Skin"}, m.faceMaterialNames);
			assertArrayEquals(new int[]{0, 3}, m.faceMaterialBoundaryIndices);
		} finally {
			file.delete();
			if (madeDir) dir.delete();
			if (madeRes) dir.getParentFile().delete();
		}
	}
}
