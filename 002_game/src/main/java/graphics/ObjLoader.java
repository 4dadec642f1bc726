/*
 * Reads a Wavefront OBJ file into an indexed triangle Model. Positions, texture coordinates and
 * normals are collected in file order, and each face corner becomes a VKey. Identical keys share
 * one output vertex, so the output arrays are indexed by key, not by OBJ index. Quads become two
 * triangles, two-index faces become edges, and corners without a normal get a flat normal computed
 * after parsing. The keys are then expanded into parallel position, normal, texture and
 * vertex-group arrays, and usemtl lines mark where each material's triangles start.
 */
package graphics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import util.Calc;
import util.FloatList;
import util.IntList;
import util.V3F;

public class ObjLoader implements ModelLoader {
	public static final String TAG_DOUBLESIDEDCOLLISIONS = "#@DOUBLESIDEDCOLLISIONS";
	/**
	 * One output vertex, identified by its 0-based position, texture and normal indices, with -1
	 * where an index is absent. When generatedNormal is set, normal holds the face's offset in the
	 * triangle list, so corners that share a position across faces stay distinct and each gets its
	 * own face's normal.
	 */
	public static class VKey {
		public final int vertex, normal, texCoord;
		/** If true, normal contains a triangle index to generate normal from. */
		public final boolean generatedNormal;
		public VKey(int v, int t, int n, boolean genNormal) {
			this.vertex = v;
			this.texCoord = t;
			this.normal = n;
			this.generatedNormal = genNormal;
		}
		@Override public boolean equals(Object o) {
			if (o instanceof VKey) {
				if ((((VKey)o).vertex!=this.vertex) ||
						(((VKey)o).normal!=this.normal) ||
						(((VKey)o).texCoord!=this.texCoord)) return false;
				return true;
			} else {
				return false;
			}
		}
		/**
		 * Computes (vertex*16000 + normal)*16000 + texCoord, so 2, 1, 3 gives 512016003; larger
		 * values wrap in int arithmetic, which only affects spread because equals decides
		 * equality.
		 */
		@Override public int hashCode() {
			final int MAX_VERT = 16000;
			return (this.vertex * MAX_VERT + this.normal) * MAX_VERT + this.texCoord;
		}
	}
	
	
	
	@Override public Model load(String fname)
	throws IOException {
		Model r = new Model(fname);
		r.doubleSided = false;
		
		r.useMaterials = true;
		r.groupMap = new HashMap<String, Integer>();
		ArrayList<String> groupNameList = new ArrayList<String>();
		
		FloatList vertexList = new FloatList(96);
		ArrayList<int[]> vertexGroupMemList = new ArrayList<int[]>();
		ArrayList<float[]> vertexGroupWeightList = new ArrayList<float[]>();
		FloatList normalList = new FloatList(96);
		
		HashMap<Integer, V3F> generatedNormals = new HashMap<Integer, V3F>();
		
		FloatList texCoordList = new FloatList(64);
		
		// A key's value is its insertion position, which becomes its output vertex index.
		LinkedHashMap<VKey, Integer> uniqueVertsMap =
			new LinkedHashMap<VKey, Integer>();
		IntList triangleList = new IntList(96);
		
		// Maps an OBJ position index to the most recent new key made for it; edges use it to reach
		// a vertex.
		HashMap<Integer, Integer> vIndexToKeyIndex = new HashMap<Integer, Integer>();
		IntList edgeList = new IntList(64);
		int face_Index = -1;
		V3F tmpNormal = new V3F();
		ArrayList<String> faceMaterialList = new ArrayList<String>();
		IntList faceMaterialBoundaryList = new IntList(5);
		
		
		File file = r.file;
		FileReader fr = null;
		BufferedReader br = null;
		String line = null;
		// Starts at -1 so the first line read is reported as 0 in errors.
		int lineNo = -1;
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			while ((line = br.readLine()) != null) {
				lineNo++;
				if (line.startsWith("o")) {
					line = Mtllib.strip(line, 1);
					r.objName = line;
					
				} else if (line.startsWith(TAG_DOUBLESIDEDCOLLISIONS)) {
					r.doubleSided = true;
					
				} else if (line.startsWith("#@N")) {
					line = Mtllib.strip(line, 3);
					// Group names are numbered in order of appearance; the #@ data on v lines
					// refers to these numbers.
					r.groupMap.put(line, groupNameList.size());
					groupNameList.add(line);
				} else if (line.startsWith("vt")) {
					line = Mtllib.strip(line, 2);
					String[] split;
					// The first vt line fixes the component count (1 to 4); every later vt must
					// have exactly that many or loading fails.
					if (r.nTexCoords == 0) {
						split = split(line);
						if (split.length < 1 || split.length > 4) throw new IllegalArgumentException(
								"Unsupported texture coordinate component count: "+split.length);
						r.nTexCoords = split.length;
					} else {
						split = split(line, r.nTexCoords);
					}
					for (int i=0; i<r.nTexCoords; i++) {
						if (i==1) {//The second coordinate is flipped upside down
							// For example, 0.25 is stored as 0.75.
							texCoordList.add(1-Float.parseFloat(split[1]));
						} else {
							texCoordList.add(Float.parseFloat(split[i]));
						}
					}
					
				} else if (line.startsWith("vn")) {
					line = Mtllib.strip(line, 2);
					String[] split = split(line, 3);
					for (int i=0; i<3; i++) tmpNormal.p[i] = Float.parseFloat(split[i]);
					// Normals are stored at unit length, so unnormalized input is accepted.
					tmpNormal.normalize();
					normalList.add(tmpNormal.p, 0, 3);
					
				} else if (line.startsWith("f")) {
					face_Index++;
					line = Mtllib.strip(line, 1);
					boolean skip = false;
					String[] split = split(line);
					//Quads are split into two triangles: (a, b, c, d) => {a,b,c, c,d,a}
					if (split.length == 4) {//Is a quad
						String[] s = new String[6];
						s[0] = split[0]; s[1] = split[1]; s[2] = split[2];
						s[3] = split[2]; s[4] = split[3]; s[5] = split[0];
						split = s;
						
					} else if (split.length == 2) {//Is an edge
						// Edge entries are parsed as bare position indices; a v/t form here fails
						// to parse and ends the load.
						edgeList.add(Integer.parseInt(split[0]) - 1);
						edgeList.add(Integer.parseInt(split[1]) - 1);
						skip = true;
						
					} else if (split.length != 3) {
						System.err.println("Warning: Illegal number of vertices in face "+face_Index
								+": "+split.length+"(not an edge, triangle or quad, model="+fname+")");
						skip = true;
					}
					//Make things nice and simple further down the road by using triangles all the way
					if (!skip) {
						assert split.length % 3 == 0;
						// A corner without a normal stores this offset, so both triangles of a
						// quad share the normal of the first one.
						int triangleOffset = triangleList.length;
						for (int i=0; i<split.length; i++) {
							// The -1 limit keeps empty fields: "3//5" gives ["3", "", "5"] and
							// then indices 2, -1, 4 after the shift from 1-based to 0-based, while
							// "3" alone gives 2, -1, -1.
							String[] v = split[i].split("/", -1);
							
							int[] inds = new int[3];
							for (int j=0; j<3; j++) {
								if ((j >= v.length) || (v[j].isEmpty())) {
									if (j == 0) throw new IllegalArgumentException(
											"Missing vertex position index in face "+face_Index);
									inds[j] = -1;
								} else {
									inds[j] = Integer.parseInt(v[j]) - 1;
								}
							}
							
							int vertexIndex = inds[0];
							boolean genNormal = inds[2] == -1;
							
							int normalIndex = (genNormal) ? triangleOffset : inds[2];
							int texCoordIndex = inds[1];
							
							VKey key = new VKey(vertexIndex, texCoordIndex, normalIndex, genNormal);
							Integer keyIndex = uniqueVertsMap.get(key);
							if (keyIndex == null) {
								keyIndex = uniqueVertsMap.size();// == next index of VKey
								uniqueVertsMap.put(key, keyIndex);
								vIndexToKeyIndex.put(vertexIndex, keyIndex);
							}
							triangleList.add(keyIndex);
						} //End of vertices in face
					} //End of if: not skipped
					
				//Must be after vt/vn since they share the "v" prefix
				} else if (line.startsWith("v")) {
					// Vertex-group data follows #@ as group and weight pairs; "v 1 2 3 #@ 0 0.5 2
					// 0.5" gives groups {0, 2} and weights {0.5, 0.5}.
					boolean added = false;
					int groupDefIndex = line.indexOf("#@");
					if (groupDefIndex != -1) {
						String groupDef = line;
						groupDef = Mtllib.strip(groupDef, groupDefIndex + 2);
						
						if (!groupDef.equals("")) {
							String[] split = split(groupDef);
							int[] vg = new int[split.length / 2];
							float[] vgi = new float[split.length / 2];
							for (int i=0; i<split.length; i+=2) {
								vg[i / 2] = Integer.parseInt(split[i]);
								vgi[i / 2] = Float.parseFloat(split[i+1]);
							}
							vertexGroupMemList.add(vg);
							vertexGroupWeightList.add(vgi);
							added = true;
						}
					}
					// Every v line adds one entry to both group lists, shared empty arrays when
					// there is no data, so the lists stay index-aligned with positions.
					if (!added) {
						vertexGroupMemList.add(EMPTY_MEM);
						vertexGroupWeightList.add(EMPTY_WT);
					}
					// strip cuts at the first '#', which removes the #@ part before the three
					// coordinates are parsed.
					line = Mtllib.strip(line, 1);
					String[] split = split(line, 3);
					for (int i=0; i<3; i++) vertexList.add(Float.parseFloat(split[i]));
					
				} else if (line.startsWith("mtllib")) {
					r.defaultMTLLib = Mtllib.strip(line, 6);
					
				} else if (line.startsWith("usemtl")) {
					String mtlName = Mtllib.strip(line, 6);
					faceMaterialList.add(mtlName);
					// Records the triangle-list index where this material starts; faces before the
					// first usemtl fall outside every named range.
					faceMaterialBoundaryList.add(triangleList.length);
				}
			} //End of while: lines available
		} catch (IllegalArgumentException e) {
			// NumberFormatException extends IllegalArgumentException, so parse errors also land
			// here and are rethrown with the line number and text.
			throw new IOException("ObjLoader failed for "+fname+" on line "+lineNo+": "+line, e);
		} finally {
			Calc.forceClose(fr);
			Calc.forceClose(br);
		}
		
		// Closes the last range, so there is one more boundary than material names.
		faceMaterialBoundaryList.add(triangleList.length);
		// An edge endpoint never used by a face gets a key with no texture or normal.
		for (int i=0; i<edgeList.length; i++) {
			if (!vIndexToKeyIndex.containsKey(edgeList.data[i])) {
				int vIndex = edgeList.data[i];
				VKey key = new VKey(vIndex, -1, -1, false);
				int keyIndex = uniqueVertsMap.size();// == next index of VKey
				uniqueVertsMap.put(key, keyIndex);
				vIndexToKeyIndex.put(vIndex, keyIndex);
			}
		}
		
		int numVerts = uniqueVertsMap.size();
		VKey[] uniqueVerts = uniqueVertsMap.keySet().toArray(new VKey[numVerts]);
		
		r.edgePairs = new int[edgeList.length];
		for (int i=0; i<edgeList.length; i++) {
			r.edgePairs[i] = vIndexToKeyIndex.get(edgeList.data[i]);
		}
		
		// Runs once all keys exist because the corners are looked up through uniqueVerts; each
		// triangle offset is computed only once and shared by its corners.
		for (int i=0; i<uniqueVerts.length; i++) {
			if (uniqueVerts[i].generatedNormal &&
					!generatedNormals.containsKey(uniqueVerts[i].normal)) {
				int tOffset = uniqueVerts[i].normal;
				int vi0 = uniqueVerts[triangleList.data[tOffset+0]].vertex;
				int vi1 = uniqueVerts[triangleList.data[tOffset+1]].vertex;
				int vi2 = uniqueVerts[triangleList.data[tOffset+2]].vertex;
				// The normal comes from the edge vectors v0 - v2 and v1 - v2, so its direction
				// depends on the corner order of the face.
				V3F v2 = new V3F(vertexList.data, vi2*3);
				V3F v0 = new V3F(vertexList.data, vi0*3).sub(v2);
				V3F v1 = new V3F(vertexList.data, vi1*3).sub(v2);
				V3F normal = v0.createCross(v1);
				normal.normalize();
				generatedNormals.put(tOffset, normal);
			}
		}
		
		r.groupNames = groupNameList.toArray(new String[groupNameList.size()]);
		//Convert vertices 
		r.vertices = new float[numVerts*3];
		r.vertexGroups = new int[numVerts][];
		r.vertexGroupWeights = new float[numVerts][];
		r.normals = new float[numVerts*3];
		// The texture array is made only when the file had vt lines; keys without a texture index
		// keep zeros, since new arrays start zero-filled.
		if (r.nTexCoords > 0) {
			r.texCoords = new float[numVerts * r.nTexCoords];
		}
		r.texCoords2 = null;
		r.nTexCoords2 = 0;
		r.vertexColors = null;
		r.nVertexColors = 0;
		for (int i=0; i<numVerts; i++) {
			VKey key = uniqueVerts[i];
			Calc.arraycopy(vertexList.data, key.vertex*3, r.vertices, i*3, 3);
			r.vertexGroups[i] = vertexGroupMemList.get(key.vertex);
			r.vertexGroupWeights[i] = vertexGroupWeightList.get(key.vertex);
			// Checked against #@N names from the whole file, because this runs after parsing.
			for (int g : r.vertexGroups[i]) {
				if (g<0 || g>=r.groupNames.length) throw
						new IllegalArgumentException(r+
								" contains references to undefined vertex group: "+g+
								" at vertex "+key.vertex);
			}
			
			if (key.generatedNormal) {
				generatedNormals.get(key.normal).toFloat(r.normals, i * 3);
			} else {
				if (key.normal == -1) {
					// The array starts zeroed, so setting z alone gives (0, 0, 1).
					r.normals[i*3 + 2] = 1;//Pointing forwards
				} else {
					Calc.arraycopy(normalList.data, key.normal*3,
								r.normals, i*3, 3);
				}
			}
			
			if (key.texCoord >= 0) Calc.arraycopy(texCoordList.data, key.texCoord * r.nTexCoords,
									r.texCoords, i * r.nTexCoords, r.nTexCoords);
		}
		// Three key indices per triangle.
		r.faceTuples = triangleList.toArray();
		r.faceMaterialNames = faceMaterialList.toArray(new String[faceMaterialList.size()]);
		r.faceMaterialBoundaryIndices = faceMaterialBoundaryList.toArray();
		r.armature = null;
		r.modelArmatureBinding = null;
		r.transformedVertices = null;
		r.transformedNormals = null;
		r.transformInitd = false;
		// -1 sets every bit of the mask.
		r.dirtyMask = -1;
		
		return r;
	}
	
	private static final int[] EMPTY_MEM = new int[0];
	private static final float[] EMPTY_WT  = new float[0];
	private String[] split(String line) {
		// Splits on runs of spaces or tabs; callers pass text already trimmed by strip, so no
		// leading empty token appears.
		return line.split("[ \\t]+", 0);
	}
	/**
	 * Any count other than componentCount throws, and load reports that as an IOException.
	 */
	private String[] split(String line, int componentCount) {
		String[] r = line.split("[ \\t]+", 0);
		if (r.length != componentCount) throw
			new IllegalArgumentException("The line "+line+" should contain "+
						componentCount+" components, but "+r.length+" were found");
		return r;
	}
}
