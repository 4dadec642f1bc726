package graphics;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Loads .ovo models: a plain binary form of the data {@link ObjLoader} builds from an .obj file,
 * already split into unique vertices and triangles, so nothing has to be parsed or merged.
 * <p>
 * Layout, big-endian, in the encodings of {@link java.io.DataOutputStream} (UTF is writeUTF: an
 * unsigned short byte count followed by modified UTF-8):
 * <pre>
 * 4 bytes   magic "OVO1"
 * UTF       object name ("" for none)
 * UTF       default mtllib ("" for none)
 * byte      flags: bit 0 = double sided collisions (ObjLoader's #@DOUBLESIDEDCOLLISIONS)
 * int G     vertex group count, then G x UTF group name
 * int N     vertex count
 * N*3 float positions
 * N*3 float normals (unit length)
 * byte T    texture coordinate components per vertex (0-4), then N*T float
 *           (t already flipped to GL orientation, as ObjLoader stores it)
 * byte T2   second texture coordinate components per vertex, then N*T2 float
 * byte C    vertex colour components per vertex, then N*C float
 * N times   int M group memberships of the vertex, then M x (int group index, float weight)
 * int I     triangle index count (a multiple of 3), then I x int vertex index
 * int E     edge index count (a multiple of 2), then E x int vertex index
 * int K     material count, then K x UTF material name,
 *           then K+1 x int: the index-array offset where each material starts, and the end
 * </pre>
 * The smallest valid file, used as the blank placeholder for missing models, is the 36 bytes
 * "OVO1", 00 00, 00 00, 00, then the ints G = 0, N = 0, the bytes T = T2 = C = 0, the ints I = 0,
 * E = 0, K = 0 and the single material boundary 0: an empty model.
 */
public class OvoLoader implements ModelLoader {
	/**
	 * "OVO1" packed big-endian, matching what readInt returns for the first four bytes.
	 */
	private static final int MAGIC = ('O' << 24) | ('V' << 16) | ('O' << 8) | '1';
	
	@Override public Model load(String fname) throws IOException {
		Model r = new Model(fname);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				new FileInputStream(r.file)))) {
			if (in.readInt() != MAGIC)
				throw new IOException(r.file+" is not an .ovo file");
			r.objName = emptyToNull(in.readUTF());
			r.defaultMTLLib = emptyToNull(in.readUTF());
			// Flag bits other than bit 0 are ignored.
			r.doubleSided = (in.readByte() & 1) != 0;
			
			r.groupNames = new String[in.readInt()];
			r.groupMap = new HashMap<String, Integer>();
			for (int i = 0; i < r.groupNames.length; i++) {
				r.groupNames[i] = in.readUTF();
				// If a group name appears twice, groupMap keeps the later index, while groupNames
				// keeps both entries.
				r.groupMap.put(r.groupNames[i], i);
			}
			
			final int n = in.readInt();
			// A negative vertex count makes the array allocation throw NegativeArraySizeException,
			// not IOException.
			r.vertices = readFloats(in, n*3);
			r.normals = readFloats(in, n*3);
			r.nTexCoords = in.readUnsignedByte();
			// Zero components give a null array, not an empty one.
			r.texCoords = r.nTexCoords == 0 ? null : readFloats(in, n*r.nTexCoords);
			r.nTexCoords2 = in.readUnsignedByte();
			r.texCoords2 = r.nTexCoords2 == 0 ? null : readFloats(in, n*r.nTexCoords2);
			r.nVertexColors = in.readUnsignedByte();
			r.vertexColors = r.nVertexColors == 0 ? null : readFloats(in, n*r.nVertexColors);
			
			r.vertexGroups = new int[n][];
			r.vertexGroupWeights = new float[n][];
			for (int i = 0; i < n; i++) {
				final int m = in.readInt();
				r.vertexGroups[i] = new int[m];
				r.vertexGroupWeights[i] = new float[m];
				for (int j = 0; j < m; j++) {
					r.vertexGroups[i][j] = in.readInt();
					r.vertexGroupWeights[i][j] = in.readFloat();
					// The index is checked after its weight has been read, so a valid entry always
					// consumes exactly 8 bytes.
					if (r.vertexGroups[i][j] < 0 || r.vertexGroups[i][j] >= r.groupNames.length)
						throw new IOException(r+" contains references to undefined vertex group: "+
								r.vertexGroups[i][j]+" at vertex "+i);
				}
			}
			
			// Face and edge indices are not checked here against the vertex count n.
			r.faceTuples = readInts(in, in.readInt());
			r.edgePairs = readInts(in, in.readInt());
			
			r.faceMaterialNames = new String[in.readInt()];
			for (int i = 0; i < r.faceMaterialNames.length; i++)
				r.faceMaterialNames[i] = in.readUTF();
			// Material i covers faceTuples from boundary i up to, but not including, boundary i +
			// 1.
			r.faceMaterialBoundaryIndices = readInts(in, r.faceMaterialNames.length + 1);
		}
		// The same state ObjLoader leaves a freshly loaded model in.
		r.useMaterials = true;
		r.armature = null;
		r.modelArmatureBinding = null;
		r.transformedVertices = null;
		r.transformedNormals = null;
		r.transformInitd = false;
		// With all bits set, every part of the model is marked dirty.
		r.dirtyMask = -1;
		return r;
	}
	
	private static String emptyToNull(String s) {
		return s.isEmpty() ? null : s;
	}
	
	private static float[] readFloats(DataInputStream in, int count) throws IOException {
		float[] r = new float[count];
		for (int i = 0; i < count; i++)
			r[i] = in.readFloat();
		return r;
	}
	
	private static int[] readInts(DataInputStream in, int count) throws IOException {
		int[] r = new int[count];
		for (int i = 0; i < count; i++)
			r[i] = in.readInt();
		return r;
	}
}
