package graphics;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import game.StaticModel;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import main.Main;

import util.Calc;
import util.Compression;
import util.DirectoryMap;
import util.FutureProcedure;
import util.Pair;

public class Model {

	private static long ID_COUNTER = 0;

	/**
	 * Models get a unique ID once created. This is just a utility to obtain the
	 * <code>long</code> ID of a model without a <code>NullPointerException</code>; it
	 * returns -1 if the given model is <code>null</code>.
	 */
	public static long id(final Model model) {
		if (model == null)
			return -1;
		else
			return model.id;
	}

	/** The filesystem directory where Model files are located. */
	public static final String MODEL_DIR = "res/models";
	/**
	 * The directory map containing all the model files located within
	 * {@link #MODEL_DIR}.
	 */
	public static final DirectoryMap DIR_MAP = new DirectoryMap(new File(MODEL_DIR));

	// // Attribute bitmasks
	// Note to implementer: Carefully update bitmasks when adding new attributes!
	// (NORMAL_MASK should be 2 times larger than VERTEX_MASK, etc...)

	/**  Any value with this bit is set should be applied to the vertex array. */
	public static final byte VERTEX_MASK = 1;
	/**  Any value with this bit is set should be applied to the normal array. */
	public static final byte NORMAL_MASK = 2;
	/**  Any value with this bit is set should be applied to the texture coordinate array. */
	public static final byte TEXCOORD_MASK = 4;
	/**  Any value with this bit is set should be applied to the index array. */
	public static final byte INDEX_MASK = 8;
	/**  Any value with this bit is set should be applied to the texture coordinate 2 array. */
	public static final byte TEXCOORD2_MASK = (byte) 0b10000;
	/**  Any value with this bit is set should be applied to the vertex color array. */
	public static final byte COLOR_MASK = (byte) 0b100000;

	/** -1 */
	public static final byte ALL_MASK = (byte) 0b11111111;

	private static HashMap<String, ModelLoader> loaders = new HashMap<>();
	static {
		// Register loaders
		loaders.put("obj", new ObjLoader());
		loaders.put("ovo", new OvoLoader());
	}

	/**
	 * Returns an array of the file extensions for which there are associated
	 * loaders, and hence any of these would be a valid extension for a file to
	 * load using {@link #get(String)}.
	 */
	public static String[] getSupportedFileExtensions() {
		// Extension keys are compared exactly as registered, so lookups are case sensitive.
		return loaders.keySet().toArray(new String[loaders.size()]);
	}

	/** Returns the result of testing it <code>fileName</code> has a supported extension. */
	public static boolean isSupported(final String fileName) {
		return loaders.containsKey(Calc.getExtension(fileName));
	}

	/** Map of model loaders currently pending, indexed by model filename. */
	private static HashMap<String, Future<Model>> pendingModels = new HashMap<>();
	/** Map of models currently loaded, indexed by model filename. */
	private static HashMap<String, Model> models = new HashMap<>();

	/**
	 * Populates a list of all files of supported types in the model location.
	 *
	 * @return all files of supported types in the model location
	 */
	public static String[] getFileNames() {
		// Create prefixes and suffixes
		String[] formats = getSupportedFileExtensions();

		// [format1]|[format2]|...
		StringBuilder formatP = new StringBuilder();
		for (int i = 0; i < formats.length; i++) {
			if (i != 0) {
				formatP.append('|');
			}
			formatP.append(formats[i]);
		}

		// Collect all files that fit the prefixes/suffixes
		String[] objStrings = Calc.filter(Calc.listFileNames(MODEL_DIR, 5),
				"(.*\\." + '(' + formatP.toString() + "))");
		return objStrings;
	}

	/**
	 * Gets the appropriately loaded instance of a model object from
	 * <code>fileName</code>. If the model has already been loaded previously,
	 * then it will send the existing instance of the model. The same model
	 * datasets are used between different instances. If you want to free
	 * unused model data, see {@link #remove(String)}.
	 * <p>
	 * <code>null</code> can be passed to this method, in which case
	 * <code>null</code> is returned.
	 *
	 * <p>
	 * TODO add error re-loading
	 *
	 * Note: this method can block the thread it is called from for up to 10
	 * seconds!
	 *
	 * @param fileName the file's name, including its resource directory location
	 *        and its extension
	 * @return the successfully loaded instance of a model object from
	 *         <code>fileName</code>
	 */
	public static Model get(final String fileName) {

		if (fileName == null) {
			// Handle null strings because that allows for smooth reflection/annotation use
			return null;
		}
		// Then use the preexisting model with that name
		if (models.containsKey(fileName)) {
			return models.get(fileName);
		}

		// Validate file extension
		final String ext = Calc.getExtension(fileName);
		ModelLoader loader = loaders.get(ext);

		if (loader == null) {
			throw new IllegalArgumentException("Cannot load the file " + fileName + " because the model file extension \"" + ext
					+ "\" is not supported.");
		}

		// The pending map is only read and removed from here, and a model is cached only once it
		// has loaded. On a failure the IOException is printed and null is returned, so nothing
		// gets cached and the next call tries again.
		try {
			// See if it is loading
			Future<Model> pending = pendingModels.get(fileName);
			Model model;

			// If so, wait for it to finish
			if (pending != null) {
				try {
					// The wait is capped at 10 seconds. A timeout becomes an IOException, which
					// results in a null return.
					model = pending.get(10000, TimeUnit.MILLISECONDS);
				} catch (Exception err) {
					// Exception failed loading from another thread
					if (err instanceof IOException) {
						throw (IOException) err;
					}
					throw new IOException(err);
				}
			}
			else {
				// Otherwise load the model
				model = loader.load(fileName);
			}

			if (model != null) {
				model.validateDefaultMtllib();
				// Add the model to our retrieval map
				models.put(fileName, model);
			}

			return model;

		} catch (IOException err) {
			err.printStackTrace();
		}

		return null;
	}

	/**
	 * Unloads the model at <code>fileName</code> by removing the cached
	 * instance of its model data from system memory.
	 *
	 * @param fileName the model to unload
	 * @return the removed Model
	 */
	public static Model remove(final String fileName) {

		Future<Model> pending = pendingModels.remove(fileName);

		// A loader that cannot be cancelled and is still running is waited on for up to 10
		// seconds, so the caches are cleared only after it has finished.
		if (pending != null && !pending.cancel(false) && !pending.isDone()) {
			try {
				pending.get(10000, TimeUnit.MILLISECONDS);
			} catch (Exception err) {
				System.err.println("Warning: Failed to cancel pending model loader for: " + fileName);
				err.printStackTrace();
			}
		}

		Model model = models.remove(fileName);
		// Removing the file's backups as well means a reload or a new instance starts with fresh
		// first-set backups.
		vDataBackups.remove(fileName);

		// Also check the static model map
		if (model != null) {
			// The static model entry is dropped only if a loaded model was actually cached under
			// this name.
			StaticModel.removeStaticModel(fileName);
		}

		return model;
	}

	/**
	 * Returns an unused (not already in use) model with the given armature and
	 * optional material. If no material is given, the default mtllib of the
	 * loaded model at <code>fname</code> is used. If the loaded model is
	 * already in use, a soft copy is returned instead.
	 * <p>
	 * Note: this method can block the thread it is called from for up to 10
	 * seconds!
	 *
	 * @param fname the filename of the model
	 * @param arm the Armature to link with the model
	 * @param material the String name of the mtllib to instance from
	 * @param setToInUse whether to mark the returned model as in use
	 * @return an unused model, or <code>null</code> if it could not be loaded
	 *
	 * @see #softCopy(Armature, String, boolean)
	 */
	public static Model getUnusedInstance(final String fname, final Armature arm, final String material, final boolean setToInUse) {
		Model model = get(fname);

		return getUnusedInstance(model, arm, material, setToInUse);
	}

	/**
	 * Returns an unused (not already in use) model with the given armature and
	 * optional material. If no material is given, the default mtllib of
	 * <code>mod</code> is used. If <code>mod</code> is already in use, a soft
	 * copy is returned instead.
	 *
	 * @param mod the object's model
	 * @param arm the Armature to link with the model
	 * @param material the String name of the mtllib to instance from
	 * @param setToInUse whether to mark the returned model as in use
	 * @return an unused model, or <code>null</code> if <code>mod</code> is
	 *         <code>null</code>
	 *
	 * @see #softCopy(Armature, String, boolean)
	 */
	public static Model getUnusedInstance(Model mod, final Armature arm, final String material, final boolean setToInUse) {
		if (mod == null) {
			return null;
		}
		else if (mod.isInUse) {
			// The soft copy is never marked in use at this point. setToInUse below decides that,
			// and the original is left untouched.
			mod = mod.softCopy(arm, material, false);
		}
		else {
			if (material != null) {
				// In this case, custom material is specified
				if (!mod.getMaterial().equals(material)) {
					mod.setMaterial(material);
				}
			}
			else {
				// Otherwise, restore previous material(s)
				if (!mod.getMaterial().equals(mod.getDefaultMTLLib())) {
					mod.setMaterial(mod.getDefaultMTLLib());
				}
			}
			// Set the model armature
			mod.setArmature(arm);
		}

		// Restore transform based on armature
		if (arm == null) {
			// A model without an armature drops any leftover transform from its last user, so a
			// reused instance starts out untransformed.
			mod.restoreTransform();
		}

		if (setToInUse) {
			mod.isInUse = true;
		}

		// Restore all shader data to defaults
		mod.restoreTexCoords();
		mod.restoreTexCoords2();
		mod.restoreVertexColors();
		mod.useMaterials = true;

		return mod;
	}

	/** If true, the model has already been been marked for disposal as part of the {@link #finalize()} method. */
	private boolean isDisposed = false;

	/** If true, method {@link #validateDefaultMtllib()} has detected that the {@link #defaultMTLLib} instance variable was not initialized with a properly valid mtllib name. */
	private boolean defaultMTLLibChanged = false;

	// Other instances

	/** This model's prototype/parent, or null if this is the original. */
	private Model dataSrc = null;

	/** This object's file path relative to {@link #MODEL_DIR}, e.g. <code>human.obj</code> */
	public final String fname;
	/** This object's {@link java.io.File File} instance relative to {@link #MODEL_DIR}. */
	public final File file;
	/** A unique ID number shared by a model and its soft copies. */
	private final long id;
	/** If true, this Model was loaded directly rather than soft-copied. */
	public final boolean isOriginal;

	/** The object name of this model. */
	String objName;

	// Transform

	public boolean doubleSided;

	// Data

	/** The name of the mtllib currently applied to this model. */
	String mtllib;
	/** The mtllib used by default for this model. */
	String defaultMTLLib;

	HashMap<String, Integer> groupMap;
	String[] groupNames;

	ModelArmatureBinding modelArmatureBinding;

	// Constant vertex/normal/index data

	/** Model vertex array (data on the vertices, no duplicates). */
	float[] vertices;
	float[] transformedVertices;

	int[][] vertexGroups;
	float[][] vertexGroupWeights;

	/** Model normal array (data on the vertex normals, no duplicates). */
	float[] normals;
	float[] transformedNormals;
	boolean transformInitd;

	/**
	 * Model texture coordinate array (data on the texture coordinates, no
	 * duplicates).
	 */
	float[] texCoords;
	/** Second texture coordinate array (data on the texture coordinates, no duplicates). */
	float[] texCoords2;
	/** Size of elements in {@link #texCoords}. */
	int nTexCoords = 0;
	/** Size of elements in {@link #texCoords2}. */
	int nTexCoords2 = 0;

	/**
	 * Model vertex color array (data on the vertex colors, no duplicates).
	 */
	float[] vertexColors;
	/** Size of elements in {@link #vertexColors}. */
	int nVertexColors = 0;

	/** Model triangle index array. Contains indices of triangle vertices */
	int[] faceTuples;

	/** Model edge index array. Contains indices of edge vertices */
	int[] edgePairs;

	/**
	 * The names of the materials for each material slot. This corresponds to
	 * {@link #faceMaterials}, having the same length.
	 */
	String[] faceMaterialNames;
	/**
	 * Contains every material required to render this object. Specifics the
	 * data for <code>rgb</code> colors or image textures.
	 */
	Material[] faceMaterials;

	/** Marks which indices correspond to which material: material <code>i</code> covers the indices from <code>faceMaterialBoundaryIndices[i]</code> up to (excluding) <code>faceMaterialBoundaryIndices[i + 1]</code>. This is used for actual rendering. */
	int[] faceMaterialBoundaryIndices;

	// Armature/animation data

	Armature armature;

	/** OpenGL VBO IDs. */
	int vertexVbo = -1, normalVbo = -1, texCoordVbo = -1, texCoord2Vbo = -1, vertexColorVbo = -1, indexVbo = -1;

	boolean buffersCreated = false;

	// Hard copy data

	/** openGL transformed vertex buffer data. Is identical to {@link #vertices} while there is no transformation. */
	FloatBuffer tfVertexData;
	/** openGL transformed normal buffer data. Is identical to {@link #normals} while there is no transformation. */
	FloatBuffer tfNormalData;
	/** openGL texture coordinate buffer data. */
	FloatBuffer texCoordData;
	/** openGL texture coordinate 2 buffer data. */
	FloatBuffer texCoord2Data;
	/** openGL vertex color buffer data. */
	FloatBuffer vertexColorData;
	/** openGL index buffer data. */
	IntBuffer indexData;

	/** Dirty data bitset. Its value is ORed with 1, 2, 4, 8, 16, 32 when respective transformed vertex buffer, transformed normal buffer, texture coordinate buffer, index buffer, texture coordinate 2 buffer, and vertex color buffer are updated. */
	byte dirtyMask;

	/**
	 * When this flag is set to <code>false</code>, meshes are rendered
	 * without enabling their materials.
	 */
	public boolean useMaterials;

	/** Indicates if this instance has already been used. */
	public boolean isInUse;

	/**
	 * Creates an original model for the file <code>fname</code> within
	 * {@link #MODEL_DIR}.
	 */
	public Model(final String fname) {
		// The counter is a plain static increment. Soft copies take their id from their source
		// instead of drawing a new one, so they share it.
		this.id = ID_COUNTER++;
		this.fname = fname;
		this.file = new File(MODEL_DIR, fname);
		isOriginal = true;
		this.dataSrc = null;
		this.isDisposed = false;
		this.isInUse = false;
	}

	/** Needed to initialize soft copies without repetitive loading. */
	private Model(String fname, File file, final long id) {
		this.id = id;
		this.fname = fname;
		this.file = file;
		this.isOriginal = false;
	}

	private void initTransform() {
		if (!transformInitd) {
			// The clones give this instance its own transformed data, separate from the vertex and
			// normal arrays it shares with its soft copies.
			transformedVertices = vertices.clone();
			transformedNormals = normals.clone();

			// In direct-buffer mode the buffers that already exist are refilled in place by
			// copyDataToBuffers. Otherwise new buffers have to be wrapped around the new clones,
			// because the old ones wrap the untransformed arrays.
			if (buffersCreated && !GFX.gfxSettings.forceDirectBuffers()) {
				tfVertexData = GFX.asBuffer(transformedVertices);
				tfNormalData = GFX.asBuffer(transformedNormals);
			}

			transformInitd = true;
		}
	}

	// Getters

	public float[] getVertices() {
		return vertices;
	}

	public int[] getEdges() {
		return edgePairs;
	}

	public String[] getVertexGroups() {
		return groupNames;
	}

	public int[][] getVertexGroupMemberships() {
		return vertexGroups;
	}

	public float[][] getVertexGroupWeights() {
		return vertexGroupWeights;
	}

	/**
	 * Returns the transformed vertices, initializing them from the
	 * untransformed vertices if needed.
	 */
	public float[] getTransformedVertices() {
		initTransform();
		return transformedVertices;
	}

	public int[] getTriangleIndices() {
		return faceTuples;
	}

	public void setTriangleIndices(final int[] faceTuples) {
		this.faceTuples = faceTuples;
		update(INDEX_MASK);
	}

	/**
	 * Returns the untransformed normals. Note that these are shared with all
	 * soft copies of the same model.
	 *
	 * @see #getTransformedNormals()
	 */
	public float[] getNormals() {
		return normals;
	}

	/** Returns the direct transformed normals. */
	public float[] getTransformedNormals() {
		initTransform();
		return transformedNormals;
	}

	public float[] getTexCoords() {
		return texCoords;
	}

	public float[] getTexCoords2() {
		return texCoords2;
	}

	public float[] getVertexColors() {
		return vertexColors;
	}

	public int getNTexCoords() {
		return nTexCoords;
	}

	public int getNTexCoords2() {
		return nTexCoords2;
	}

	public int getNVertexColors() {
		return nVertexColors;
	}

	// Setters

	/**
	 * Sets the texture coordinate data and marks its buffer as dirty. The
	 * previous data is backed up the first time this is set for this model's
	 * file.
	 *
	 * @see #setTexCoords2(float[], int)
	 * @see #setVertexColors(float[], int)
	 * @see #restoreTexCoords()
	 */
	public void setTexCoords(float[] textureCoordinates, final int componentsPerVertex) {
		validateBackup(TEXCOORD_MASK, texCoords, nTexCoords);
		nTexCoords = componentsPerVertex;
		texCoords = textureCoordinates;
		if (buffersCreated) {
			texCoordData = texCoords == null ? null : GFX.asBuffer(texCoords);
		}
		dirtyMask |= TEXCOORD_MASK;
	}

	/**
	 * Sets the texture coordinate 2 data and marks its buffer as dirty. The previous data is backed up the first time this is set for this model's file. Note: not thread safe.
	 *
	 * @see #setTexCoords(float[], int)
	 * @see #setVertexColors(float[], int)
	 * @see #restoreTexCoords2()
	 */
	public void setTexCoords2(float[] textureCoordinates, final int componentsPerVertex) {
		validateBackup(TEXCOORD2_MASK, texCoords2, nTexCoords2);
		nTexCoords2 = componentsPerVertex;
		texCoords2 = textureCoordinates;
		if (buffersCreated) {
			texCoord2Data = texCoords2 == null ? null : GFX.asBuffer(texCoords2);
		}
		dirtyMask |= TEXCOORD2_MASK;
	}

	/**
	 * Sets the vertex color data and marks its buffer as dirty. The previous
	 * data is backed up the first time this is set for this model's file.
	 * Note: not thread safe.
	 *
	 * @see #setTexCoords(float[], int)
	 * @see #setTexCoords2(float[], int)
	 * @see #restoreVertexColors()
	 */
	public void setVertexColors(float[] vertexColorArray, final int componentsPerVertex) {
		validateBackup(COLOR_MASK, vertexColors, nVertexColors);
		nVertexColors = componentsPerVertex;
		vertexColors = vertexColorArray;
		if (buffersCreated) {
			vertexColorData = vertexColors == null ? null : GFX.asBuffer(vertexColors);
		}
		dirtyMask |= COLOR_MASK;
	}

	/**
	 * The backups for texture coordinates, texture coordinates 2, and vertex colors, indexed by {@link #fname}. The inner map is indexed by the attribute bitmask and holds the compressed data and its number of components per vertex.
	 */
	private static final HashMap<String, HashMap<Byte, Pair<byte[], Integer>>> vDataBackups = new HashMap<>();

	/**
	 * This has to run before the field is overwritten, because it captures the current array and
	 * count as the values that restores will return to.
	 */
	private void validateBackup(final byte mask, float[] data, final int componentCount) {
		HashMap<Byte, Pair<byte[], Integer>> dataMap = vDataBackups.get(fname);

		if (dataMap == null) {
			dataMap = new HashMap<>();
			vDataBackups.put(fname, dataMap);
		}

		// The containsKey test keeps the first backup even when the data was null. In that case
		// restoring sets the attribute back to null with the stored component count.
		if (!dataMap.containsKey(mask)) {
			dataMap.put(mask, new Pair<>(data == null ? null : Compression.compress(data), componentCount));
		}
	}

	/**
	 * Restore texture coordinates to those at the time it was first set via
	 * {@link #setTexCoords(float[], int)} when {@link #fname} was the same (or
	 * {@link #softCopy(Armature, String)} was called with this model).
	 *
	 * @see #setTexCoords(float[], int)
	 * @see #restoreTexCoords2()
	 * @see #restoreVertexColors()
	 */
	public void restoreTexCoords() {
		HashMap<Byte, Pair<byte[], Integer>> dataMap = vDataBackups.get(fname);

		if (dataMap != null) {
			Pair<byte[], Integer> backup = dataMap.get(TEXCOORD_MASK);

			if (backup != null) {
				setTexCoords(backup.a == null ? null : Compression.decompress(backup.a), backup.b);
			}
		}
	}

	/**
	 * Restore texture coordinates 2 to those at the time it was first set via {@link #setTexCoords2(float[], int)} when {@link #fname} was the same (or {@link #softCopy(Armature, String)} was called with this model).
	 *
	 * @see #setTexCoords2(float[], int)
	 * @see #restoreTexCoords()
	 * @see #restoreVertexColors()
	 */
	public void restoreTexCoords2() {
		HashMap<Byte, Pair<byte[], Integer>> dataMap = vDataBackups.get(fname);

		if (dataMap != null) {
			Pair<byte[], Integer> backup = dataMap.get(TEXCOORD2_MASK);

			if (backup != null) {
				setTexCoords2(backup.a == null ? null : Compression.decompress(backup.a), backup.b);
			}
		}
	}

	/**
	 * Restore vertex colors to those at the time it was first set via {@link #setVertexColors(float[], int)} when {@link #fname} was the same (or {@link #softCopy(Armature, String)} was called with this model).
	 *
	 * @see #setVertexColors(float[], int)
	 * @see #restoreTexCoords()
	 * @see #restoreTexCoords2()
	 */
	public void restoreVertexColors() {
		HashMap<Byte, Pair<byte[], Integer>> dataMap = vDataBackups.get(fname);

		if (dataMap != null) {
			Pair<byte[], Integer> backup = dataMap.get(COLOR_MASK);

			if (backup != null) {
				setVertexColors(backup.a == null ? null : Compression.decompress(backup.a), backup.b);
			}
		}
	}

	/** Calls {@link #restoreTransform(boolean) restoreTransform(true)}. */
	public void restoreTransform() {
		restoreTransform(true);
	}

	/** Removes the transformations from this model. */
	public void restoreTransform(final boolean doUpdate) {
		if (!transformInitd)
			return;

		// Copying into the existing arrays keeps them as the same objects. Any buffer that was
		// wrapped around them, and any caller holding the arrays, sees the reset values.
		System.arraycopy(vertices, 0, transformedVertices, 0, vertices.length);
		System.arraycopy(normals, 0, transformedNormals, 0, normals.length);

		if (doUpdate)
			update();
	}

	/**
	 * Creates a copy of this Model that shares its vertex, normal and index
	 * data, but has its own transformed data, materials and armature, copying
	 * the current transform.
	 *
	 * @param armature - the armature of the copy, or null
	 * @param mtllibOverride - the mtllib of the copy, or null for the default
	 *        mtllib
	 */
	public Model softCopy(Armature armature, final String mtllibOverride) {
		return softCopy(armature, mtllibOverride, true);
	}

	/**
	 * Creates a copy of this Model that shares its vertex, normal and index
	 * data, but has its own transformed data, materials and armature.
	 *
	 * @param armature - the armature of the copy, or null
	 * @param mtllibOverride - the mtllib of the copy, or null for the default
	 *        mtllib
	 * @param copyTransform - whether the current transformed data is copied
	 */
	public Model softCopy(Armature armature, String mtllibOverride, boolean copyTransform) {

		Model copy = new Model(fname, file, id);

		// Other instances
		if (dataSrc == null) {
			copy.dataSrc = this;
		}
		else {
			copy.dataSrc = dataSrc;
		}
		copy.isDisposed = false;

		// Transform
		copy.objName = objName;
		copy.doubleSided = doubleSided;

		// Data
		copy.groupMap = groupMap;
		copy.groupNames = groupNames;

		// When the transform is not copied, the copy keeps transformInitd false and builds its own
		// transformed arrays from the base data the first time they are needed.
		copy.transformInitd = transformInitd && copyTransform;

		copy.vertices = vertices;
		if (copy.transformInitd) {
			copy.transformedVertices = transformedVertices.clone();
		}

		copy.vertexGroups = vertexGroups;
		copy.vertexGroupWeights = vertexGroupWeights;

		copy.normals = normals;
		if (copy.transformInitd) {
			copy.transformedNormals = transformedNormals.clone();
		}

		copy.texCoords = texCoords;
		copy.nTexCoords = nTexCoords;
		copy.texCoords2 = texCoords2;
		copy.nTexCoords2 = nTexCoords2;

		copy.vertexColors = vertexColors;
		copy.nVertexColors = nVertexColors;

		copy.faceTuples = faceTuples;

		copy.edgePairs = edgePairs;

		// Materials must be re-instanced because the namespace may be different for the override mtllib (even if the base mtllib is the same)
		copy.defaultMTLLib = defaultMTLLib;
		if (mtllibOverride == null) {
			mtllibOverride = defaultMTLLib;
		}
		copy.mtllib = mtllibOverride;
		copy.faceMaterialNames = faceMaterialNames;
		// Every slot of the source must already hold a material, so this requires
		// validateDefaultMtllib (or setMaterial) to have run on the source first.
		copy.faceMaterials = new Material[faceMaterials.length];
		for (int i = 0; i < faceMaterials.length; i++) {
			if (faceMaterials[i] == null) {
				// This should never happen
				throw new RuntimeException("Material fault: Mtllib " + mtllib + " was already applied to " + this
						+ " but there was a null material at " + i);
			}
			// The materials are looked up by the name of the source's current material in each
			// slot, not by faceMaterialNames. A slot that the override mtllib lacks keeps the
			// source's material.
			copy.faceMaterials[i] = Mtllib.getMaterial(mtllibOverride, faceMaterials[i].name);
			if (copy.faceMaterials[i] == null) {
				new Throwable("Warning: Applying mtllib " + mtllibOverride + " to " + copy + " resulted in a null material at "
						+ i + ", reverting to old mtllib " + faceMaterials[i].mtllib + " for this slot.").printStackTrace();
				copy.faceMaterials[i] = faceMaterials[i];
			}
		}
		copy.faceMaterialBoundaryIndices = faceMaterialBoundaryIndices;
		copy.useMaterials = useMaterials;

		// The copy's buffers are created and filled lazily on the next evaluation
		copy.buffersCreated = false;
		// The copy owns no VBOs yet: its ids stay at -1 and everything is marked dirty. The first
		// forceEagerEvaluation allocates the copy's own buffers rather than sharing the source's.
		copy.dirtyMask = ALL_MASK;

		copy.isInUse = false;

		// Armature data
		copy.armature = armature;
		if (armature == null) {
			// With no armature the binding is carried over unchanged, which can include a binding
			// to some other armature.
			copy.modelArmatureBinding = modelArmatureBinding;
		}
		else {
			// An existing binding is only reused if it matches the copy and the new armature;
			// otherwise a fresh binding is built for the copy.
			if (modelArmatureBinding != null && modelArmatureBinding.matches(copy, armature)) {
				// Reuse the existing binding
				copy.modelArmatureBinding = modelArmatureBinding;
			}
			else {
				copy.modelArmatureBinding = new ModelArmatureBinding(copy, armature);
			}
		}

		return copy;
	}

	public Material getMaterialForFace(final int faceIndex) {
		int matIndex = 0;
		// Boundaries are offsets into the index array, three per triangle, so face f begins at
		// index f * 3. Example: with boundaries {0, 30, 60}, face 10 begins at 30 and belongs to
		// material 1. The face index must be below faceTuples.length / 3, or the scan runs past
		// the end of the boundary array.
		while (faceMaterialBoundaryIndices[matIndex + 1] <= faceIndex * 3) {
			matIndex++;
		}
		return faceMaterials[matIndex];
	}

	/**
	 * Creates the client-side buffers from the current vertex, normal, texture
	 * coordinate, vertex color and index data.
	 */
	private void genBuffers() {
		if (transformInitd) {
			tfVertexData = GFX.asBuffer(transformedVertices);
			tfNormalData = GFX.asBuffer(transformedNormals);
		}
		else {
			tfVertexData = GFX.asBuffer(vertices);
			tfNormalData = GFX.asBuffer(normals);
		}
		// If these are being written to, these will be initialized in set[...]()
		if (texCoords != null) {
			texCoordData = GFX.asBuffer(texCoords);
		}
		if (texCoords2 != null) {
			texCoord2Data = GFX.asBuffer(texCoords2);
		}
		if (vertexColors != null) {
			vertexColorData = GFX.asBuffer(vertexColors);
		}
		indexData = GFX.asBuffer(faceTuples);

		buffersCreated = true;
	}

	private void copyDataToBuffers(final byte mask) {
		if (GFX.gfxSettings.useVBO) {
			// Put the data in the GPU
			GL2 gl = GFX.gl;

			if ((mask & VERTEX_MASK) != 0) {
				if (vertexVbo == -1) {
					// Generate new buffer
					vertexVbo = genBufferObject();
					gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexVbo);
					// The usage hint is dynamic only when an armature is attached, because the
					// vertices are then expected to be rewritten every time the armature updates.
					gl.glBufferData(GL.GL_ARRAY_BUFFER, tfVertexData.capacity() * Float.BYTES, tfVertexData,
							(armature == null ? GL2.GL_STATIC_DRAW : GL2.GL_DYNAMIC_DRAW));
				}
				else {
					// Update existing buffer
					gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexVbo);
					gl.glBufferData(GL.GL_ARRAY_BUFFER, tfVertexData.capacity() * Float.BYTES, tfVertexData,
							(armature == null ? GL2.GL_STATIC_DRAW : GL2.GL_DYNAMIC_DRAW));
				}
			}

			if ((mask & NORMAL_MASK) != 0) {
				if (normalVbo == -1) {
					normalVbo = genBufferObject();
					gl.glBindBuffer(GL.GL_ARRAY_BUFFER, normalVbo);
					gl.glBufferData(GL.GL_ARRAY_BUFFER, tfNormalData.capacity() * Float.BYTES, tfNormalData,
							(armature == null ? GL2.GL_STATIC_DRAW : GL2.GL_DYNAMIC_DRAW));
				}
				else {
					gl.glBindBuffer(GL.GL_ARRAY_BUFFER, normalVbo);
					gl.glBufferData(GL.GL_ARRAY_BUFFER, tfNormalData.capacity() * Float.BYTES, tfNormalData,
							(armature == null ? GL2.GL_STATIC_DRAW : GL2.GL_DYNAMIC_DRAW));
				}
			}

			if ((mask & TEXCOORD_MASK) != 0) {
				if (texCoordData != null) {
					if (texCoordVbo == -1) {
						texCoordVbo = genBufferObject();
					}
					gl.glBindBuffer(GL.GL_ARRAY_BUFFER, texCoordVbo);
					gl.glBufferData(GL.GL_ARRAY_BUFFER, texCoordData.capacity() * Float.BYTES, texCoordData,
							GL2.GL_STATIC_DRAW);
				}
			}

			if ((mask & TEXCOORD2_MASK) != 0) {
				if (texCoord2Data != null) {
					if (texCoord2Vbo == -1) {
						texCoord2Vbo = genBufferObject();
					}
					gl.glBindBuffer(GL.GL_ARRAY_BUFFER, texCoord2Vbo);
					gl.glBufferData(GL.GL_ARRAY_BUFFER, texCoord2Data.capacity() * Float.BYTES, texCoord2Data,
							GL2.GL_STATIC_DRAW);
				}
			}

			if ((mask & COLOR_MASK) != 0) {
				if (vertexColorData != null) {
					if (vertexColorVbo == -1) {
						vertexColorVbo = genBufferObject();
					}
					gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexColorVbo);
					gl.glBufferData(GL.GL_ARRAY_BUFFER, vertexColorData.capacity() * Float.BYTES, vertexColorData,
							GL2.GL_STATIC_DRAW);
				}
			}

			if ((mask & INDEX_MASK) != 0) {
				if (indexVbo == -1) {
					// Generate new buffer
					indexVbo = genBufferObject();
				}
				gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
				gl.glBufferData(GL.GL_ELEMENT_ARRAY_BUFFER, indexData.capacity() * Integer.BYTES, indexData,
						GL2.GL_STATIC_DRAW);
				// The element buffer is unbound as well, so no later array setup picks it up by
				// accident.
				gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, 0);
			}

			gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
		}
		else if (GFX.gfxSettings.forceDirectBuffers()) {
			// Direct-buffer mode writes through the buffers' current positions and then rewinds.
			// Each buffer must therefore already be rewound and at least as large as the array
			// that is put into it.
			if ((mask & VERTEX_MASK) != 0) {
				if (transformInitd) {
					tfVertexData.put(transformedVertices);
				}
				else {
					tfVertexData.put(vertices);
				}
				tfVertexData.rewind();
			}

			if ((mask & NORMAL_MASK) != 0) {
				if (transformInitd) {
					tfNormalData.put(transformedNormals);
				}
				else {
					tfNormalData.put(normals);
				}
				tfNormalData.rewind();
			}

			if ((mask & TEXCOORD_MASK) != 0) {
				if (texCoordData != null) {
					texCoordData.put(texCoords);
					texCoordData.rewind();
				}
			}

			if ((mask & TEXCOORD2_MASK) != 0) {
				if (texCoord2Data != null) {
					texCoord2Data.put(texCoords2);
					texCoord2Data.rewind();
				}
			}

			if ((mask & COLOR_MASK) != 0) {
				if (vertexColorData != null) {
					vertexColorData.put(vertexColors);
					vertexColorData.rewind();
				}
			}

			if ((mask & INDEX_MASK) != 0) {
				indexData.put(faceTuples);
				indexData.rewind();
			}
		}
	}

	/** Creates and returns a new openGL buffer identifier and returns it. */
	private int genBufferObject() {
		IntBuffer buf = Buffers.newDirectIntBuffer(1);
		GFX.gl.glGenBuffers(1, buf);

		return buf.get();
	}

	/**
	 * Update all required vertices based on the current armature state
	 * asynchronously and store them in transformedVertices{@literal []}.
	 * Returns a FutureProcedure representing the task.
	 *
	 * @see #updateToArmature()
	 */
	public FutureProcedure updateToArmatureAsync(final Runnable onComplete) {
		// The armature transform runs on the thread pool without touching buffers or the dirty
		// mask. The FutureProcedure body runs the callback after the task has finished, and that
		// callback is responsible for anything else, such as calling update.
		return new FutureProcedure(Main.threadPool.submit(new Runnable() {

			@Override
			public void run() {
				// false is passed so the worker thread never changes dirtyMask; that change is
				// left to the completion step.
				updateToArmature(false);
			}
		}) ) {
			@Override
			protected void run() {
				// Note: updateToArmature(false) must be called before the supplied callback can be called
				if(onComplete != null) {
					onComplete.run();
				}
			}
		};
	}

	/**
	 * Update all required vertices based on the current armature state
	 * asynchronously and store them in transformedVertices{@literal []}.
	 * Returns a FutureProcedure representing the task.
	 *
	 * @see #updateToArmature()
	 */
	public FutureProcedure updateToArmatureAsync() {
		return new FutureProcedure(Main.threadPool.submit(new Runnable() {

			@Override
			public void run() {
				updateToArmature(false);
			}
		}) ) {
			@Override
			protected void run() {
				// This variant marks the vertex and normal buffers dirty only once the
				// asynchronous transform has finished, so a render that happens before then
				// uploads nothing half-written.
				Model.this.update();
			}
		};
	}

	/**
	 * Update all required vertices based on the current armature state and
	 * store them in transformedVertices{@literal []}.
	 *
	 * @see #updateToArmatureAsync(Runnable)
	 */
	public void updateToArmature() {
		updateToArmature(true);
	}

	/**
	 * Update all required vertices based on the current armature state and
	 * store them in transformedVertices{@literal []}.
	 *
	 * @see #updateToArmatureAsync(Runnable)
	 */
	public void updateToArmature(boolean doUpdate) {
		if (armature != null) {
			initTransform();

			float[] normal = new float[3];
			float[] offset = new float[3];

			final int[][] boneGroups = modelArmatureBinding.boneGroups;
			final float[][] boneWeights = modelArmatureBinding.boneWeightsNormalized;

			// Each vertex is rebuilt from zero as the sum over its bones of (bone position +
			// rotated offset) * weight, using the normalized weights of the binding. Example: with
			// two bones weighted 0.25 and 0.75, a vertex sitting exactly at both bones' undeformed
			// positions ends at 0.25 * p1 + 0.75 * p2. Vertices and normals use the same index i
			// because both arrays hold three floats per vertex.
			for (int i = 0, j; i < transformedVertices.length; i += 3) {
				transformedVertices[i] = 0;
				transformedVertices[i + 1] = 0;
				transformedVertices[i + 2] = 0;

				transformedNormals[i] = 0;
				transformedNormals[i + 1] = 0;
				transformedNormals[i + 2] = 0;

				// A vertex that belongs to no bone group keeps the zeros written above, which
				// collapses it onto the origin, and only the warning below reports it.
				boolean hasWeight = boneGroups[i / 3].length > 0;

				for (j = 0; j < boneGroups[i / 3].length; j++) {
					final int boneIndex = boneGroups[i / 3][j];
					final float boneWeight = boneWeights[i / 3][j];

					Bone bone = armature.bones[boneIndex];

					// A null bone adds nothing, so the weights that remain no longer sum to one
					// and the vertex is pulled toward the origin.
					if (bone != null) {
						// Rotate the untransformed normal by the bone's rotation
						normal[0] = normals[i];
						normal[1] = normals[i + 1];
						normal[2] = normals[i + 2];

						// The normal is only rotated and never translated, because it is a
						// direction; both the normal and the offset are rotated by the same
						// bone.units matrix.
						Calc.rotationMatrixPostMultiplyOpt(bone.units, normal);

						// Offset of the vertex from the bone's undeformed position
						offset[0] = vertices[i] - bone.undeformedPosition[0];
						offset[1] = vertices[i + 1] - bone.undeformedPosition[1];
						offset[2] = vertices[i + 2] - bone.undeformedPosition[2];

						// Rotate around this position:
						Calc.rotationMatrixPostMultiplyOpt(bone.units, offset);

						// Move to the bone's current position, weighted by the bone weight
						transformedVertices[i] += (bone.currentPosition[0] + offset[0]) * boneWeight;
						transformedVertices[i + 1] += (bone.currentPosition[1] + offset[1]) * boneWeight;
						transformedVertices[i + 2] += (bone.currentPosition[2] + offset[2]) * boneWeight;

						// Also apply to the normal.
						transformedNormals[i] += normal[0] * boneWeight;
						transformedNormals[i + 1] += normal[1] * boneWeight;
						transformedNormals[i + 2] += normal[2] * boneWeight;
					}
				}

				if (!hasWeight) {
					System.err.println("Warning: No valid bones with weight at " + (i / 3) + " for " + fname);
				}
			}

			if (doUpdate) {
				update();
			}
		}
		else {
			restoreTransform(doUpdate);
		}
	}

	/**
	 * Marks the vertex and normal buffers as dirty.
	 *
	 * @see #forceEagerEvaluation()
	 */
	public void update() {
		// Lazily update vertex and normal buffers
		dirtyMask |= (VERTEX_MASK | NORMAL_MASK);
	}

	/**
	 * Marks the buffers given by <code>mask</code> as dirty.
	 *
	 * @see #forceEagerEvaluation()
	 */
	public void update(final int mask) {
		dirtyMask |= mask;
	}

	/** Copies all dirty bits to their buffers on the GPU, and clears them. */
	public void forceEagerEvaluation() {
		// On the first evaluation the client buffers are built and every attribute is uploaded,
		// whatever dirtyMask says. After that, only the bits that are dirty get uploaded.
		if (!buffersCreated) {
			genBuffers();
			buffersCreated = true;
			// ALL_MASK is -1 as a byte, so every attribute bit tested in copyDataToBuffers is set.
			copyDataToBuffers(ALL_MASK);
			dirtyMask = 0;
		}
		else if (dirtyMask != 0) {
			copyDataToBuffers(dirtyMask);
			dirtyMask = 0;
		}
	}

	/**
	 * Moves each transformed vertex along its transformed normal by
	 * <code>amount</code>.
	 */
	public void extendAlongNormals(final float amount) {
		extendAlongNormals(amount, amount, amount);
	}

	/**
	 * Moves each transformed vertex along its transformed normal, scaled per
	 * axis.
	 */
	public void extendAlongNormals(final float xAmount, final float yAmount, final float zAmount) {
		initTransform();

		for (int i = 0; i < transformedVertices.length; i += 3) {
			transformedVertices[i] += xAmount * transformedNormals[i];
			transformedVertices[i + 1] += yAmount * transformedNormals[i + 1];
			transformedVertices[i + 2] += zAmount * transformedNormals[i + 2];
		}

		dirtyMask |= VERTEX_MASK;
	}

	/**
	 * Sets this model's transformed vertices to the vertices of
	 * <code>src</code> moved along its normals by <code>amount</code>.
	 */
	public void extendAlongNormalsFrom(final Model src, final float amount) {
		extendAlongNormalsFrom(src, amount, amount, amount);
	}

	/**
	 * Sets this model's transformed vertices to the vertices of <code>src</code> moved along its normals, scaled per axis. The transformed data of <code>src</code> is used if it has been initialized.
	 *
	 * @param src - the model whose vertices and normals are used
	 * @param xAmount - a multiplier against the x component of the normals
	 * @param yAmount - a multiplier against the y component of the normals
	 * @param zAmount - a multiplier against the z component of the normals
	 * @see #extendAlongNormals(float, float, float)
	 */
	public void extendAlongNormalsFrom(final Model src, final float xAmount, final float yAmount, final float zAmount) {
		initTransform();
		final float[] srcVerts = src.transformInitd ? src.getTransformedVertices() : src.getVertices();
		final float[] transformedNormals = src.transformInitd ? src.getTransformedNormals() : src.getNormals();

		for (int i = 0; i < transformedVertices.length; i += 3) {
			transformedVertices[i] = srcVerts[i] + xAmount * transformedNormals[i];
			transformedVertices[i + 1] = srcVerts[i + 1] + yAmount * transformedNormals[i + 1];
			transformedVertices[i + 2] = srcVerts[i + 2] + zAmount * transformedNormals[i + 2];
		}

		dirtyMask |= VERTEX_MASK;
	}

	/** Render the model's edges with GL_LINES. That is, for each pair of vertices render a line. */
	public void renderEdges() {
		if (edgePairs.length > 0) {
			GL2 gl = GFX.gl;

			gl.glBegin(GL.GL_LINES);

			// The transformed vertices are used only once they have been initialized, so an
			// untransformed model draws its base vertices.
			float[] verts = transformedVertices == null ? vertices : transformedVertices;

			// Render the edges as lines.
			for (int i = 0; i < edgePairs.length; i++) {
				// Each edge index is turned into a float offset for the x coordinate of its vertex
				// by multiplying by three. Example: index 5 reads floats 15 to 17. Consecutive
				// entries form the pairs for GL_LINES.
				gl.glVertex3fv(verts, edgePairs[i] * 3);
			}

			gl.glEnd();
		}
	}

	/**
	 * Draws the faces of a single material slot, enabling the material if
	 * {@link #useMaterials} is set.
	 */
	public void renderMaterial(int materialIndex) {
		final int i = materialIndex;
		final int start = faceMaterialBoundaryIndices[i], end = faceMaterialBoundaryIndices[i + 1];
		if (useMaterials) {
			faceMaterials[i].enable();
		}
		renderLimited(start, end);
		if (useMaterials) {
			faceMaterials[i].disable();
		}
	}

	/**
	 * Renders the entirety of the model with the specified indices; this
	 * method takes care of OpenGL preparation (buffer allocation and so on,
	 * and forcing immediate transforms on the GPU).
	 */
	public void render() {
		// Lazily update all attribute indices
		forceEagerEvaluation();

		GL2 gl = GFX.gl;

		// Use vertex arrays if VBOs are disabled
		if (!GFX.gfxSettings.useVBO) {
			bindVA();

			int start = 0, length, end, i;
			for (i = 0; i < faceMaterials.length; i++) {
				end = faceMaterialBoundaryIndices[i + 1];
				length = end - start;
				// In vertex-array mode the draw offset is set by positioning the index buffer.
				// unbindVA rewinds it again afterwards.
				indexData.position(start);
				if (useMaterials)
					faceMaterials[i].enable();
				gl.glDrawElements(GL.GL_TRIANGLES, length, GL.GL_UNSIGNED_INT, indexData);
				if (useMaterials)
					faceMaterials[i].disable();
				start = end;
			}

			unbindVA();
		}
		else { // Same thing for VBO
			bindVBO();

			// A null mtllib or useMaterials set to false draws every index in a single call with
			// no materials enabled.
			if (useMaterials && mtllib != null) {
				int start = 0, end, i;
				for (i = 0; i < faceMaterials.length; i++) {
					end = faceMaterialBoundaryIndices[i + 1];
					faceMaterials[i].enable();
					// With a bound element buffer the last argument is a byte offset, so start is
					// multiplied by Integer.BYTES. Example: start 30 becomes offset 120.
					gl.glDrawElements(GL.GL_TRIANGLES, end - start, GL.GL_UNSIGNED_INT, start * Integer.BYTES);
					faceMaterials[i].disable();
					start = end;
				}

				if (faceMaterials.length == 0) {
					System.err.println("Warning: " + this + " has 0 material slots!");
				}
			}
			else {// No materials
				gl.glDrawElements(GL.GL_TRIANGLES, faceTuples.length, GL.GL_UNSIGNED_INT, 0L);
			}

			unbindVBO();
		}
	}

	/** Render the indices from startIndex (array offset) to endIndex - 1. */
	public void renderLimited(final int startIndex, final int endIndex) {
		GL2 gl = GFX.gl;

		forceEagerEvaluation();

		if (GFX.gfxSettings.useVBO) {
			bindVBO();

			gl.glDrawElements(GL.GL_TRIANGLES, endIndex - startIndex, GL.GL_UNSIGNED_INT, startIndex * Integer.BYTES);

			unbindVBO();
		}
		else { // Same thing with vertex arrays
			bindVA();

			int length = endIndex - startIndex;
			indexData.position(startIndex);
			gl.glDrawElements(GL.GL_TRIANGLES, length, GL.GL_UNSIGNED_INT, indexData);

			unbindVA();
		}
	}

	/** Binds the VBOs and enables the client states for rendering; undone by unbindVBO(). */
	private void bindVBO() {
		GL2 gl = GFX.gl;

		if (nTexCoords != 0) {
			gl.glBindBuffer(GL.GL_ARRAY_BUFFER, texCoordVbo);
			gl.glTexCoordPointer(nTexCoords, GL.GL_FLOAT, nTexCoords * Float.BYTES, 0L);
		}

		if (nTexCoords2 != 0) {
			gl.glClientActiveTexture(GL2.GL_TEXTURE2);
			// In both bind paths, texture unit 2 is given the first texture coordinate array,
			// while unit 1 gets the second array.
			gl.glTexCoordPointer(nTexCoords, GL.GL_FLOAT, nTexCoords * Float.BYTES, 0L);
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glBindBuffer(GL.GL_ARRAY_BUFFER, texCoord2Vbo);
			gl.glTexCoordPointer(nTexCoords2, GL.GL_FLOAT, nTexCoords2 * Float.BYTES, 0L);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}

		if (nVertexColors != 0) {
			gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexColorVbo);
			gl.glColorPointer(nVertexColors, GL.GL_FLOAT, nVertexColors * Float.BYTES, 0L);
		}

		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, normalVbo);
		gl.glNormalPointer(GL.GL_FLOAT, 3 * Float.BYTES, 0L);

		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexVbo);
		gl.glVertexPointer(3, GL.GL_FLOAT, 3 * Float.BYTES, 0L);

		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, indexVbo);

		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
		if (nTexCoords != 0) {
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		}
		if (nTexCoords2 != 0) {
			gl.glClientActiveTexture(GL2.GL_TEXTURE2);
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}
		if (nVertexColors != 0) {
			gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
		}
	}

	/** Disables the client states and unbinds the buffers enabled by bindVBO(). */
	private void unbindVBO() {
		GL2 gl = GFX.gl;

		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY); // Disable vertex arrays
		gl.glDisableClientState(GL2.GL_NORMAL_ARRAY); // Disable normal arrays
		if (nTexCoords != 0) {
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		}
		if (nTexCoords2 != 0) {
			gl.glClientActiveTexture(GL2.GL_TEXTURE2);
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}
		if (nVertexColors != 0) {
			gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
		}

		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	/** Sets the vertex array pointers and enables the client states for rendering; undone by unbindVA(). */
	private void bindVA() {
		GL2 gl = GFX.gl;
		if (nTexCoords != 0) {
			gl.glTexCoordPointer(nTexCoords, GL.GL_FLOAT, nTexCoords * Float.BYTES, texCoordData);
		}

		if (nTexCoords2 != 0) {
			gl.glClientActiveTexture(GL2.GL_TEXTURE2);
			gl.glTexCoordPointer(nTexCoords, GL.GL_FLOAT, nTexCoords * Float.BYTES, texCoordData);
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glTexCoordPointer(nTexCoords2, GL.GL_FLOAT, nTexCoords2 * Float.BYTES, texCoord2Data);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}

		if (nVertexColors != 0) {
			gl.glColorPointer(nVertexColors, GL.GL_FLOAT, nVertexColors * Float.BYTES, vertexColorData);
		}

		gl.glNormalPointer(GL.GL_FLOAT, 3 * Float.BYTES, tfNormalData);
		gl.glVertexPointer(3, GL.GL_FLOAT, 3 * Float.BYTES, tfVertexData);

		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
		if (nTexCoords != 0) {
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		}
		if (nTexCoords2 != 0) {
			gl.glClientActiveTexture(GL2.GL_TEXTURE2);
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}
		if (nVertexColors != 0) {
			gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
		}
	}

	/** Rewinds the index data and disables the client states enabled by bindVA(). */
	private void unbindVA() {
		GL2 gl = GFX.gl;

		indexData.rewind(); // Rewind the buffer for the next frame and unconditionally for simplicity

		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY); // Disable vertex arrays
		gl.glDisableClientState(GL2.GL_NORMAL_ARRAY); // Disable normal arrays
		if (nTexCoords != 0) {
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		}
		if (nTexCoords2 != 0) {
			gl.glClientActiveTexture(GL2.GL_TEXTURE2);
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}
		if (nVertexColors != 0) {
			gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
		}
	}

	/** Enqueues the model's OpenGL buffers for deletion. */
	@Override
	public void finalize() {
		if (isInUse) {
			new Throwable("Warning: " + this + " is finalized but still set as in use!").printStackTrace();
		}

		// The disposed flag keeps the buffer deletions from being queued twice when finalize is
		// called more than once.
		if (isDisposed) {
			System.err.println("Model " + fname + " already disposed!");
		}
		else if (GFX.gfxSettings.useVBO && buffersCreated) {
			GFX.enqueueBufferDeletion(vertexVbo,
					("Finalize v " + toString()));
			GFX.enqueueBufferDeletion(normalVbo,
					("Finalize n " + toString()));
			if (texCoordVbo != -1) {
				GFX.enqueueBufferDeletion(texCoordVbo,
						("Finalize tc " + toString()));
			}
			if (texCoord2Vbo != -1) {
				GFX.enqueueBufferDeletion(texCoord2Vbo,
						("Finalize tc2 " + toString()));
			}
			if (vertexColorVbo != -1) {
				GFX.enqueueBufferDeletion(vertexColorVbo,
						("Finalize vc " + toString()));
			}
			GFX.enqueueBufferDeletion(indexVbo,
					("Finalize i " + toString()));

			buffersCreated = false;
		}
		isDisposed = true;
	}

	/** Sets the armature and creates a matching armature binding if needed. */
	public void setArmature(final Armature a) {
		armature = a;

		// The binding is rebuilt only when it is missing or no longer matches. Setting null keeps
		// the old binding in place.
		if (a != null && (modelArmatureBinding == null || !modelArmatureBinding.matches(this, a))) {
			modelArmatureBinding = new ModelArmatureBinding(this, a);
		}
	}

	/** Returns the armature binder if one exists. */
	public ModelArmatureBinding getModelArmatureBinding() {
		return modelArmatureBinding;
	}

	/**
	 * Utility method. The number of materials in the object: returns <code>faceMaterials.length</code>.
	 */
	public int getNumFaceMaterials() {
		return faceMaterials.length;
	}

	/** Sets <code>mtllib</code> and updates all materials. */
	public void setMaterial(final String materialName) {
		if (setMaterial(faceMaterials, materialName))
			mtllib = materialName;
	}

	/** Returns a copy of the face materials with the materials of <code>mtllib</code> applied, without changing this model. */
	public Material[] getFaceMaterialsFor(final String mtllib) {
		// The clone is shallow: the same Material objects are shared, and only the slots that get
		// replaced differ.
		final Material[] materials = faceMaterials.clone();
		setMaterial(materials, mtllib);
		return materials;
	}

	/**
	 * Sets all the materials according to <code>mtllib</code>. Called
	 * internally by {@link #setMaterial(String)}.
	 *
	 * @param mtllib - the path for the material file
	 */
	private boolean setMaterial(final Material[] materials, final String mtllib) {
		// The target array has to be the same length as faceMaterialNames, since each slot i is
		// matched by that name.
		assert materials.length == faceMaterials.length;

		if (mtllib == null) {
			new Throwable("Warning: Cannot set material to null!").printStackTrace();
			return false;
		}

		if (!Mtllib.exists(mtllib)) {
			new Throwable("Warning: Material \"" + mtllib + "\" does not exist!").printStackTrace();
			return false;
		}

		// A slot that is missing from the new mtllib keeps its previous material. As long as the
		// mtllib exists the method still returns true, so mtllib is updated even when only some of
		// the slots changed.
		for (int i = 0; i < materials.length; i++) {
			final Material newmtl = Mtllib.getMaterial(mtllib, faceMaterialNames[i]);

			if (newmtl == null) {
				new Throwable("Warning: Applying mtllib " + mtllib + " to " + this + " resulted in a missing material at " + i
						+ "(" + materials[i].name + " is missing), keeping material from old mtllib " + materials[i].mtllib + " for this slot.")
								.printStackTrace();
			}
			else {
				materials[i] = newmtl;
			}
		}

		return true;
	}

	/**
	 * Utility method: returns <code>mtllib</code>, the material namespace/file
	 * interpreted by this Model.
	 */
	public String getMaterial() {
		return mtllib;
	}

	/** Returns {@link #defaultMTLLibChanged}. */
	public boolean isDefaultMTLLibChanged() {
		return defaultMTLLibChanged;
	}

	/** Returns {@link #defaultMTLLib}. */
	public String getDefaultMTLLib() {
		return defaultMTLLib;
	}

	/** Returns {@link #faceMaterials}. */
	public Material[] getFaceMaterials() {
		return faceMaterials;
	}

	/**
	 * Get the index in indexData{@literal []} where face material {@code i} begins. In other words, an indexData element corresponds to one vertex index from a triplet corresponding to a single triangle.
	 *
	 * @param i - the index of the face material being queried
	 */
	public int getFaceMaterialStartIndex(final int i) {
		return faceMaterialBoundaryIndices[i];
	}

	/**
	 * Get the index in indexData{@literal []} where face material {@code i+1} begins. In other words, an indexData element corresponds to one vertex index from a triplet corresponding to a single triangle.
	 *
	 * @param i - the index of the face material being queried
	 */
	public int getFaceMaterialEndIndex(final int i) {
		return faceMaterialBoundaryIndices[i + 1];
	}

	@Override
	public String toString() {
		return fname;
	}

	/**
	 * Ensures validity for the default mtllib namespace. Tests the current
	 * {@link #defaultMTLLib} for compatibility with the materials of this
	 * model and otherwise picks the first compatible mtllib; failing this,
	 * <code>default.mtl</code> is used with a plain material for every slot
	 * and a warning is printed.
	 * <p>
	 * If no default mtllib is set, <code>default.mtl</code> is used.
	 * <p>
	 * This requires that {@link #faceMaterialNames} has been
	 * initialized.
	 */
	void validateDefaultMtllib() {
		// A null default is replaced here but still goes through the compatibility test below, so
		// it can be changed again.
		if (defaultMTLLib == null) {
			defaultMTLLib = "default.mtl";
			defaultMTLLibChanged = true;
		}
		else {
			// The namespace is whatever comes before the first '/' in fname. A file name with no
			// '/' keeps defaultMTLLib exactly as it was loaded.
			final int sep = fname.indexOf('/');

			if (sep != -1) {
				final String namespace = fname.substring(0, sep);
				final Mtllib def = Mtllib.getMtllib(namespace, defaultMTLLib);

				if (def != null) {
					defaultMTLLib = def.name;
				}
			}
		}

		// The renderers start drawing the first material at offset 0 and stop the last one at the
		// end of the index array. Both ends are forced to match that, so the material ranges cover
		// every index.
		if (faceMaterialBoundaryIndices[0] != 0) {
			System.err.println("Warning: (" + this + ") First material starts at " + faceMaterialBoundaryIndices[0]
					+ " in the index buffer, should be 0");
			faceMaterialBoundaryIndices[0] = 0;
		}
		if (faceMaterialBoundaryIndices[faceMaterialBoundaryIndices.length - 1] != faceTuples.length) {
			System.err.println("Warning: (" + this + ") Last material ends at "
					+ faceMaterialBoundaryIndices[faceMaterialBoundaryIndices.length - 1] + " in the index buffer, should be "
					+ faceTuples.length);
			faceMaterialBoundaryIndices[faceMaterialBoundaryIndices.length - 1] = faceTuples.length;
		}

		String oldMtllib = defaultMTLLib;

		// Test the current default material namespace for compatibility
		final List<String> mats = Arrays.asList(faceMaterialNames);
		if (!Mtllib.isCompatible(defaultMTLLib, mats)) {
			defaultMTLLib = Mtllib.getFirstCompatibleMtllib(mats);

			// A switch to common.mtl is left out of the log.
			if (!"common.mtl".equals(defaultMTLLib)) {
				System.out.println(this + ": " + oldMtllib + "->" + defaultMTLLib);
			}

			defaultMTLLibChanged = true;
		}

		// This builds a new array, so the materials of any soft copy made before this call are not
		// affected.
		faceMaterials = new Material[faceMaterialNames.length];

		// If no compatible mtllib was found, fall back to a plain material and print a message
		if (Mtllib.isCompatible(defaultMTLLib, mats)) {
			for (int i = 0; i < faceMaterials.length; i++) {
				faceMaterials[i] = Mtllib.getMaterial(defaultMTLLib, faceMaterialNames[i]);
			}
		}
		else {
			System.err.println("Warning: (" + this + ") " + defaultMTLLib + " is not compatible with: "
					+ Arrays.toString(faceMaterialNames));
			defaultMTLLib = "default.mtl";
			final Material plain = Mtllib.getMaterial(defaultMTLLib, "Material");
			for (int i = 0; i < faceMaterials.length; i++) {
				faceMaterials[i] = plain;
			}
		}

		mtllib = defaultMTLLib;
	}

	public HPRF toHPRF(final int vDrawMode, final int iDrawMode, final boolean duplicateVertices, final boolean useTransform, String name) {
		// The color flags require at least 3 components, and alpha needs exactly 4. Texture
		// coordinates need 2 components, with a third flag for 3 or more.
		HPRF hprf = GFX.genHPRF(vDrawMode, iDrawMode, 4, true, nVertexColors >= 3, nVertexColors == 4, nTexCoords >= 2, nTexCoords >= 3, nTexCoords2 >= 2, nTexCoords2 >= 3, name);

		// Deduplication depends on VertexF's equals and hashCode across all of its attribute
		// arrays. Passing duplicateVertices writes one vertex per index.
		HashMap<VertexFloat, Integer> vnToIndex = duplicateVertices ? null : new HashMap<VertexFloat, Integer>();

		VertexF vertex;
		int i, j, index;
		Integer lastID;

		float[] verts = useTransform && transformInitd ? transformedVertices : vertices;
		float[] norms = useTransform && transformInitd ? transformedNormals : normals;

		for (i = 0; i < faceTuples.length; i += 3) {
			for (j = 0; j < 3; j++) {
				vertex = new VertexF(
						// Position array
						Arrays.copyOfRange(verts, faceTuples[i + j] * 3, faceTuples[i + j] * 3 + 3),
						// Normal array
						Arrays.copyOfRange(norms, faceTuples[i + j] * 3, faceTuples[i + j] * 3 + 3),
						// Color array
						nVertexColors < 3 ? null : Arrays.copyOfRange(vertexColors, faceTuples[i + j] * nVertexColors,
								faceTuples[i + j] * nVertexColors + Math.min(4, nVertexColors)),
						// Texture array
						nTexCoords < 2 ? null
								: Arrays.copyOfRange(texCoords, faceTuples[i + j] * nTexCoords,
										faceTuples[i + j] * nTexCoords + Math.min(3, nTexCoords)),
						// Texture 2 array
						nTexCoords2 < 2 ? null
								: Arrays.copyOfRange(texCoords2, faceTuples[i + j] * nTexCoords2,
										faceTuples[i + j] * nTexCoords2 + Math.min(3, nTexCoords2)) );

				if (duplicateVertices) {
					// Add every vertex, even if an identical one was already added
					index = hprf.getIndex();
					hprf.addVertex(vertex);
				}
				else {
					// Add combination vertex if it doesn't exist, otherwise get the index where it already exists
					lastID = vnToIndex.get(vertex);
					if (lastID == null) {
						index = hprf.getIndex();
						vnToIndex.put(vertex, index);
						hprf.addVertex(vertex);
					}
					else {
						index = lastID;
					}
				}

				hprf.addIndex(index);
			}
		}
		// hprf.end() is called once, after every index has been added.
		hprf.end();
		return hprf;
	}
}
