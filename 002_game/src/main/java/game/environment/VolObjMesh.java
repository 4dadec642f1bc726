package game.environment;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.SphereEntity;
import game.WorldEditor;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Model;
import graphics.Tex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import main.Main;
import main.Scene;

import mechanics.AABB;
import mechanics.FreeSpinnable;
import mechanics.IncrementalCollisionListener;
import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.Octree;
import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.RestSpeedStickyTerrain;
import mechanics.SP;
import mechanics.SectionMask;
import mechanics.Sonancy;
import mechanics.editor.Anchorable;
import mechanics.editor.Colorable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.ModelExchangeable;
import mechanics.editor.Scaleable;
import mechanics.editor.SectionAnalysisAABB;
import mechanics.editor.Texturable;

import util.Calc;
import util.IntList;
import util.IterableIterator;
import util.Matrix3F;
import util.Pair;
import util.V3D;

public class VolObjMesh extends Entity implements RegisteredTerrain.MovableTerrain, Scaleable, FreeRotateable,
		RegisteredTerrain.NoisyTerrain, RegisteredTerrain.FrictionTerrain, RegisteredTerrain.UnobstructiveTerrain,
		RestSpeedStickyTerrain, ModelExchangeable, Colorable, Texturable.TextureRepeatable,
		Texturable.TextureAnimatable, RenderUnitOwner, FreeSpinnable, Anchorable, RegisteredTerrain.NonTerrain {
	/**
	 * Texgen types enumeration
	 */
	public static enum TEXGEN {
		OFF(null), PLAIN(null), TERRAIN(World.terrainTexture), CAVE(
				World.caveTexture), G_CAVE(World.gCaveTexture), LAVA_CAVE(World.lavaCaveTexture), ICE_CAVE(
						World.iceCaveTexture);

		public final Tex texgenTexture;

		TEXGEN(Tex texgenTexture) {
			this.texgenTexture = texgenTexture;
		}
	}

	/**
	 * Slot for highpoly model
	 */
	public static final byte SLOT_MODEL = 0;
	
	/**
	 * Slot for lowpoly model
	 */
	public static final byte SLOT_LOWPOLYMODEL = 1;
	
	/**
	 * Slot for collision model
	 */
	public static final byte SLOT_COLLISIONMODEL = 2;
	
	/**
	 * Number of model slots for this class
	 */
	public static final byte NUM_MODEL_SLOTS = 3;
	
	/**
	 * State of models
	 */
	protected final ModelState[] m;

	/**
	 * Whether this object can validate models
	 */
	private boolean canValidateModels = true;

	/**
	 * Redirects models that equal (highpoly - lowpoly - collision)
	 */
	protected int[] redirect = new int[NUM_MODEL_SLOTS];

	/**
	 * Whether redirect is outdated
	 */
	protected boolean redirectOutdated = true;

	/**
	 * Whether collision geometry information is outdated
	 */
	protected boolean collisionGeometryOutdated = true;

	/**
	 * Our X vector
	 */
	protected V3D x;

	/**
	 * Our Y vector
	 */
	protected V3D y;

	/**
	 * Our Z vector
	 */
	protected V3D z;

	/**
	 * Free spin axis for the highpoly model
	 */
	protected V3D spinAxis;

	/**
	 * Real free spin axis for the highpoly model
	 */
	protected V3D realSpinAxis;

	/**
	 * Spin angle for the highpoly model
	 */
	protected double spin;

	/**
	 * Real spin angle for the highpoly model
	 */
	protected double realSpin;

	/**
	 * Spin rotation matrix for the highpoly model
	 */
	protected float[][] spinMatrix;

	/**
	 * Spin renormalization counter
	 */
	protected byte spinRenormalizeCounter;

	/**
	 * Z scale of this object
	 */
	protected float zScale;

	/**
	 * The motion axis (if any)
	 */
	protected MotionAxis motionAxis;

	/**
	 * Whether this terrain is obstructing entities
	 */
	protected Obstruction unobstructive = Obstruction.NEAR_ONLY;

	/**
	 * Whether renderUnits is outdated and should be updated in validateRenderUnits
	 */
	protected boolean renderUnitsOutdated = true;

	/**
	 * Render units for rendering the highpoly model.
	 */
	protected RenderUnit[] renderUnits = null;

	/**
	 * Horizontal texture repeat count for editorized texture
	 */
	protected float hRepeat = 1.0f;

	/**
	 * Vertical texture repeat count for editorized texture
	 */
	protected float vRepeat = 1.0f;

	/**
	 * Whether this mesh is not terrain.
	 */
	protected boolean nonTerrain;

	/**
	 * Names of the object files for high/lowres rendering and collision
	 */
	protected final String[] objNames = new String[NUM_MODEL_SLOTS];

	/**
	 * Whether obj names are changed. Will be checked and set to false in validateModel.
	 */
	boolean[] objNameChanged = new boolean[] { true, true, true };

	/**
	 * Mtllib overrides for high/lowres rendering
	 */
	protected final String[] mtllibOverrides = new String[NUM_MODEL_SLOTS];

	/**
	 * Texgens for high/lowres rendering
	 */
	protected final TEXGEN[] texgen = new TEXGEN[] { TEXGEN.OFF, TEXGEN.OFF, TEXGEN.OFF };

	/**
	 * Whether texgen or mtllib have changed
	 */
	boolean[] materialChanged = new boolean[] { true, true, true };

	/**
	 * Minimum X of our collision geometry
	 */
	protected float minX;

	/**
	 * Minimum Y of our collision geometry
	 */
	protected float minY;

	/**
	 * Minimum Z of our collision geometry
	 */
	protected float minZ;

	/**
	 * Maximum X of our collision geometry
	 */
	protected float maxX;

	/**
	 * Maximum Y of our collision geometry
	 */
	protected float maxY;

	/**
	 * Maximum Z of our collision geometry
	 */
	protected float maxZ;

	/**
	 * Tmp vertex
	 */
	protected V3D c0 = new V3D();

	/**
	 * Tmp vertex
	 */
	protected V3D c1 = new V3D();

	/**
	 * Tmp vertex
	 */
	protected V3D c2 = new V3D();

	/**
	 * Tmp vertex
	 */
	protected V3D c3 = new V3D();

	/**
	 * Tmp vertex 
	 */
	protected V3D c4 = new V3D();

	/**
	 * Tmp vertex
	 */
	protected V3D c5 = new V3D();
	
	/**
	 * All normals of our collision model
	 */
	protected V3D[] normals;

	/**
	 * Octree of our collision triangles, used for large meshes
	 */
	protected Octree<AABBTriangle> octree;

	/**
	 * Whether we use batched rendering
	 */
	protected final boolean batchedRendering;

	/**
	 * Whether we have double sided faces for collision.
	 * -1: Outdated.
	 *  0: No.
	 *  1: Yes.
	 */
	protected byte hasDoubleSidedFaces = -1;

	/**
	 * Friction for usage in mechanics
	 */
	protected double friction = 0.6;

	/**
	 * Speed under which gravity will be ignored when on a sloped surface
	 */
	protected float restSpeedStickiness = 1;

	/**
	 * Creates a new volumetric obj mesh
	 * @param pos Its position
	 * @param objName The path and filename for the file to model
	 * @param lowPolyObjName The path and filename for the file to model
	 * @param scale The uniform scale of the model
	 * @param texgen Texgen for the object, or null for OFF
	 */
	public VolObjMesh(V3D pos, @PN("obj model") @SP.OBJ @SP.NonNull String objName,
			@PN("lowpoly model") @SP.OBJ String lowPolyObjName, @PN("scale") double scale,
			@PN("texgen") TEXGEN texgen) {
		this(pos, objName, lowPolyObjName, scale, texgen, MotionAxis.NONE);
	}

	/**
	 * Creates a new volumetric obj mesh
	 * @param pos Its position
	 * @param objName The path and filename for the file to model
	 * @param lowPolyObjName The path and filename for the file to model
	 * @param scale The uniform scale of the model
	 * @param texgen Texgen for the object, or null for OFF
	 * @param motionAxis The motion axis (if any)
	 */
	public VolObjMesh(V3D pos, @PN("obj model") @SP.OBJ @SP.NonNull String objName,
			@PN("lowpoly model") @SP.OBJ String lowPolyObjName, @PN("scale") double scale,
			@PN("texgen") TEXGEN texgen, @PN("Motion Axis") MotionAxis motionAxis) {
		this(pos, objName, lowPolyObjName, scale, texgen, motionAxis, true);
	}

	/**
	 * Creates a new volumetric obj mesh
	 * @param pos Its position
	 * @param objName The path and filename for the file to model
	 * @param lowPolyObjName The path and filename for the file to model
	 * @param scale The uniform scale of the model
	 * @param texgen Texgen for the object, or null for OFF
	 * @param motionAxis The motion axis (if any)
	 * @param batchedRendering Whether batched rendering
	 */
	public VolObjMesh(V3D pos, @PN("obj model") @SP.OBJ @SP.NonNull String objName,
			@PN("lowpoly model") @SP.OBJ String lowPolyObjName, @PN("scale") double scale,
			@PN("texgen") TEXGEN texgen, @PN("Motion Axis") MotionAxis motionAxis,
			@PN("Batch Render") boolean batchedRendering) {
		this(pos, objName, lowPolyObjName, null, scale, texgen, motionAxis, batchedRendering);
	}

	/**
	 * Creates a new volumetric obj mesh
	 * @param pos Its position
	 * @param objName The path and filename for the file to model
	 * @param lowPolyObjName The path and filename for the file to model
	 * @param collisionObjName The path and filename for the collision model
	 * @param scale The uniform scale of the model
	 * @param texgen Texgen for the object, or null for OFF
	 * @param motionAxis The motion axis (if any)
	 * @param batchedRendering Whether batched rendering
	 */
	public VolObjMesh(V3D pos, @PN("obj model") @SP.OBJ @SP.NonNull String objName,
			@PN("lowpoly model") @SP.OBJ String lowPolyObjName,
			@PN("collision model") @SP.OBJ String collisionObjName, @PN("scale") double scale,
			@PN("texgen") TEXGEN texgen, @PN("Motion Axis") MotionAxis motionAxis,
			@PN("Batch Render") boolean batchedRendering) {
		this(pos, objName, lowPolyObjName, collisionObjName, scale, texgen, false, motionAxis, batchedRendering);
	}

	/**
	 * Creates a new volumetric obj mesh
	 * @param pos Its position
	 * @param objName The path and filename for the file to model
	 * @param lowPolyObjName The path and filename for the file to model
	 * @param collisionObjName The path and filename for the collision model
	 * @param scale The uniform scale of the model
	 * @param texgen Texgen for the object, or null for OFF
	 * @param nonTerrain Whether this mesh should be a non-terrain
	 * @param motionAxis The motion axis (if any)
	 * @param batchedRendering Whether batched rendering
	 */
	public VolObjMesh(V3D pos, @PN("obj model") @SP.OBJ @SP.NonNull String objName,
			@PN("lowpoly model") @SP.OBJ String lowPolyObjName,
			@PN("collision model") @SP.OBJ String collisionObjName, @PN("scale") double scale,
			@PN("texgen") TEXGEN texgen, @PN("Non-Terrain") boolean nonTerrain,
			@PN("Motion Axis") MotionAxis motionAxis,
			@PN("Batch Render") boolean batchedRendering) {
		// The constructor registers this mesh with the world only as its last step, after the
		// fields are set.
		super(pos, Integer.MAX_VALUE - 11, 0);

		this.nonTerrain = nonTerrain;

		m = new ModelState[NUM_MODEL_SLOTS];
		m[SLOT_MODEL] = genModelState(SLOT_MODEL);
		objNames[SLOT_MODEL] = objName;
		objNames[SLOT_LOWPOLYMODEL] = lowPolyObjName;
		objNames[SLOT_COLLISIONMODEL] = collisionObjName;
		this.batchedRendering = batchedRendering;
		if (texgen == null)
			texgen = TEXGEN.OFF;

		// Transformation vector init
		x = V3D.X.clone();
		y = V3D.Y.clone();
		z = V3D.Z.clone();
		spinAxis = null;
		spin = 0;
		// The image speed
		imageSpeed = 0;
		// The motion axis
		this.motionAxis = motionAxis;
		// A nice scale
		xScale = (float) scale;
		yScale = (float) scale;
		zScale = (float) scale;
		// Apply texgen to all models
		Arrays.fill(this.texgen, texgen);

		World.me.addTerrain(this);
	}

	/**
	 * Tiny collision triangle
	 */
	protected class AABBTriangle implements AABB {
		final int triangleIndex;

		public AABBTriangle(int i) {
			triangleIndex = i;
		}

		@Override
		public double getMinimumX() {
			Model collisionModel = model(SLOT_COLLISIONMODEL).model;
			assert (collisionModel != null) : "Invalid state: Model at redirect[" + SLOT_COLLISIONMODEL + "]="
					+ redirect[SLOT_COLLISIONMODEL] + " is null";
			float[] vertices = collisionModel.getTransformedVertices();
			int[] triangles = collisionModel.getTriangleIndices();
			return Calc.min(vertices[triangles[triangleIndex * 3 + 0] * 3],
					vertices[triangles[triangleIndex * 3 + 1] * 3], vertices[triangles[triangleIndex * 3 + 2] * 3]);
		}

		@Override
		public double getMinimumY() {
			Model collisionModel = model(SLOT_COLLISIONMODEL).model;
			float[] vertices = collisionModel.getTransformedVertices();
			int[] triangles = collisionModel.getTriangleIndices();
			return Calc.min(vertices[triangles[triangleIndex * 3 + 0] * 3 + 1],
					vertices[triangles[triangleIndex * 3 + 1] * 3 + 1],
					vertices[triangles[triangleIndex * 3 + 2] * 3 + 1]);
		}

		@Override
		public double getMinimumZ() {
			Model collisionModel = model(SLOT_COLLISIONMODEL).model;
			float[] vertices = collisionModel.getTransformedVertices();
			int[] triangles = collisionModel.getTriangleIndices();
			return Calc.min(vertices[triangles[triangleIndex * 3 + 0] * 3 + 2],
					vertices[triangles[triangleIndex * 3 + 1] * 3 + 2],
					vertices[triangles[triangleIndex * 3 + 2] * 3 + 2]);
		}

		@Override
		public double getMaximumX() {
			Model collisionModel = model(SLOT_COLLISIONMODEL).model;
			float[] vertices = collisionModel.getTransformedVertices();
			int[] triangles = collisionModel.getTriangleIndices();
			return Calc.max(vertices[triangles[triangleIndex * 3 + 0] * 3],
					vertices[triangles[triangleIndex * 3 + 1] * 3], vertices[triangles[triangleIndex * 3 + 2] * 3]);
		}

		@Override
		public double getMaximumY() {
			Model collisionModel = model(SLOT_COLLISIONMODEL).model;
			float[] vertices = collisionModel.getTransformedVertices();
			int[] triangles = collisionModel.getTriangleIndices();
			return Calc.max(vertices[triangles[triangleIndex * 3 + 0] * 3 + 1],
					vertices[triangles[triangleIndex * 3 + 1] * 3 + 1],
					vertices[triangles[triangleIndex * 3 + 2] * 3 + 1]);
		}

		@Override
		public double getMaximumZ() {
			Model collisionModel = model(SLOT_COLLISIONMODEL).model;
			float[] vertices = collisionModel.getTransformedVertices();
			int[] triangles = collisionModel.getTriangleIndices();
			return Calc.max(vertices[triangles[triangleIndex * 3 + 0] * 3 + 2],
					vertices[triangles[triangleIndex * 3 + 1] * 3 + 2],
					vertices[triangles[triangleIndex * 3 + 2] * 3 + 2]);
		}
	}

	/**
	 * Validates our collision geometry if it is outdated.
	 * @return Whether it did something
	 */
	protected boolean validateCollisionGeometry() {
		Model collisionModel = model(SLOT_COLLISIONMODEL).model;
		if (collisionGeometryOutdated) {
			// Bounds start at the opposite extremes so the first vertex sets them; a model with no
			// vertices leaves min above max, and every bounds test then fails.
			minX = Float.MAX_VALUE;
			minY = Float.MAX_VALUE;
			minZ = Float.MAX_VALUE;
			maxX = -Float.MAX_VALUE;
			maxY = -Float.MAX_VALUE;
			maxZ = -Float.MAX_VALUE;
			normals = new V3D[collisionModel.getTriangleIndices().length / 3];
			float[] vertices = collisionModel.getTransformedVertices();
			for (int i = 0; i < vertices.length; i += 3) {
				if (vertices[i + 0] < minX)
					minX = vertices[i + 0];
				if (vertices[i + 1] < minY)
					minY = vertices[i + 1];
				if (vertices[i + 2] < minZ)
					minZ = vertices[i + 2];
				if (vertices[i + 0] > maxX)
					maxX = vertices[i + 0];
				if (vertices[i + 1] > maxY)
					maxY = vertices[i + 1];
				if (vertices[i + 2] > maxZ)
					maxZ = vertices[i + 2];
			}

			// dim is the sum of the three extents; for example a 200 x 50 x 20 mesh gives 270,
			// which passes the 256 threshold and gets an octree.
			float dim = maxX - minX + (maxY - minY) + (maxZ - minZ);
			// Optimization for large meshes
			ArrayList<AABBTriangle> aabbs = null;
			if (dim > 256.0f)
				aabbs = new ArrayList<AABBTriangle>();

			int[] triangles = collisionModel.getTriangleIndices();
			int nTriangles = triangles.length / 3;
			for (int i = 0; i < nTriangles; i++) {
				// Normals are built from world-space corners, but the octree boxes come from
				// AABBTriangle, which uses untranslated vertices; queries therefore subtract pos
				// first.
				c0.set(pos.p[0] + vertices[triangles[i * 3 + 0] * 3], pos.p[1] + vertices[triangles[i * 3 + 0] * 3 + 1],
						pos.p[2] + vertices[triangles[i * 3 + 0] * 3 + 2]);
				c1.set(pos.p[0] + vertices[triangles[i * 3 + 1] * 3], pos.p[1] + vertices[triangles[i * 3 + 1] * 3 + 1],
						pos.p[2] + vertices[triangles[i * 3 + 1] * 3 + 2]);
				c2.set(pos.p[0] + vertices[triangles[i * 3 + 2] * 3], pos.p[1] + vertices[triangles[i * 3 + 2] * 3 + 1],
						pos.p[2] + vertices[triangles[i * 3 + 2] * 3 + 2]);
				// The normal follows the winding c0, c1, c2, so flipping the triangle index order
				// in the model flips which side counts as the front.
				normals[i] = c1.clone().sub(c0).setCross(c2.clone().sub(c0)).normalize();
				if (aabbs != null) {
					aabbs.add(new AABBTriangle(i));
				}
			}

			// Optimization
			if (aabbs != null)
				octree = new Octree<AABBTriangle>(aabbs,
						new V3D(minX + maxX, minY + maxY, minZ + maxZ).multiply(1 / 2.0),
						new V3D(maxX - minX, maxY - minY, maxZ - minZ).multiply(1 / 2.0),
						1 + Calc.limit((int) Calc.log2(dim / 512.0f), 1, 5));
			else
				octree = null;

			collisionGeometryOutdated = false;
			return true;
		}
		return false;
	}

	/**
	 * Validates whether we have double sided faces in our model
	 */
	protected void validateDoubleSidedFaces() {
		if (hasDoubleSidedFaces == -1) {
			Model collisionModel = model(SLOT_COLLISIONMODEL).model;
			if (collisionModel.doubleSided) {
				hasDoubleSidedFaces = 1;
			} else {
				hasDoubleSidedFaces = 0;
				for (Material material : collisionModel.getFaceMaterials()) {
					if (material.doubleSided) {
						hasDoubleSidedFaces = 1;
						break;
					}
				}
			}
		}
	}

	/**
	 * Invalidates models
	 */
	protected void invalidateModels() {
		assert GFX.gl.getContext().isCurrent() : "Cannot call this function from non-GL thread!";

		for (int i = 0; i < NUM_MODEL_SLOTS; i++) {
			if (m[i] != null) {
				m[i].invalidate();
			}
		}

		normals = null;
		octree = null;
		collisionGeometryOutdated = true;
	}

	/**
	 * Generates cave texture coordinates depending on how much each vertex looks upward
	 * @param model The model to gen txc for
	 * @param caveTex The texture to use
	 * @param minPZ Lower end of the texture depth range
	 * @param maxPZ Upper end of the texture depth range
	 */
	public static void genCaveTexCoords(Model model, Tex caveTex, float minPZ, float maxPZ) {
		float[] vertices = model.getTransformedVertices();
		float[] vertexNormals = model.getTransformedNormals();
		int nTexCoords = Main.gfxSettings.use3DTextures ? 3 : 1;
		float[] vertexTexCoords = new float[nTexCoords * vertices.length / 3];
		int dim = Main.gfxSettings.use3DTextures ? caveTex.depth : caveTex.width;
		int endGroupIndex = -1;
		for (int i = 0; i < model.getVertexGroups().length; i++) {
			// The vertex group named "end", compared case-insensitively, marks vertices pinned to
			// the start of the texture range.
			if (model.getVertexGroups()[i].toLowerCase().equals("end")) {
				endGroupIndex = i;
				break;
			}
		}
		for (int i = 0; i < vertices.length / 3; i++) {
			float spanPZ = maxPZ - minPZ;
			float accuNormal = 0;
			int nNormals = 0;
			// This loop is quadratic in vertex count: it averages the normal z of every vertex
			// sharing exact coordinates, so seams get one smoothed value.
			for (int j = 0; j < vertices.length / 3; j++) {
				if (vertices[j * 3] == vertices[i * 3] && vertices[j * 3 + 1] == vertices[i * 3 + 1]
						&& vertices[j * 3 + 2] == vertices[i * 3 + 2]) {
					accuNormal += vertexNormals[j * 3 + 2];
					nNormals++;
				}
			}
			// nNormals is at least 1 because every vertex matches itself, so the division is safe.
			accuNormal /= nNormals;
			boolean isEnd = false;
			int[] vGroups = model.getVertexGroupMemberships()[i];
			for (int j = 0; j < vGroups.length; j++) {
				if (vGroups[j] == endGroupIndex)
					isEnd = true;
			}
			float texZ;
			if (isEnd) {
				texZ = minPZ;
			} else {
				// The fourth-root curve maps averaged normal z from -1..1 onto a depth; for
				// example z = 0 gives minPZ + span/2 before dividing by dim, and z = 1 gives
				// roughly minPZ + 0.08 of the span.
				texZ = (minPZ + spanPZ * (0.5f - (float) Calc.signedPow(accuNormal / 2, 0.25) / 2)) / dim;
			}
			if (nTexCoords == 3) {
				vertexTexCoords[i * 3] = vertices[i * 3] * 1 / 352.0f + vertices[i * 3 + 2] * 1 / 1080.0f;
				vertexTexCoords[i * 3 + 1] = vertices[i * 3 + 1] * 1 / 352.0f + vertices[i * 3 + 2] * 1 / 1080.0f;
				vertexTexCoords[i * 3 + 2] = texZ;
			} else
				vertexTexCoords[i] = texZ;
		}
		model.setTexCoords(vertexTexCoords, nTexCoords);
		model.useMaterials = false;
	}

	/**
	 * Sets optimal texture coordinates for our host model
	 * @param model The model to gen txc for
	 * @param pos The position
	 */
	public static void genTerrainTexCoords(Model model, V3D pos) {
		float[] vertices = model.getTransformedVertices();
		float[] normals = model.getTransformedNormals();
		int nTexCoords = Main.gfxSettings.use3DTextures ? 3 : 1;
		float[] vertexTexCoords = new float[nTexCoords * vertices.length / 3];
		int endGroupIndex = -1;
		for (int i = 0; i < model.getVertexGroups().length; i++) {
			if (model.getVertexGroups()[i].toLowerCase().equals("end")) {
				endGroupIndex = i;
				break;
			}
		}
		for (int i = 0; i < vertices.length / 3; i++) {
			boolean isEnd = false;
			if (endGroupIndex != -1) {
				int[] vGroups = model.getVertexGroupMemberships()[i];
				for (int j = 0; j < vGroups.length; j++) {
					if (vGroups[j] == endGroupIndex)
						isEnd = true;
				}
			}
			// Texcoords are looked up at world positions, so they depend on pos and become
			// outdated when the mesh moves.
			float[] tex = World.me.getMapTexGen(pos.p[0] + vertices[i * 3 + 0], pos.p[1] + vertices[i * 3 + 1],
					pos.p[2] + vertices[i * 3 + 2], normals[i * 3 + 2], pos.x(), pos.y());
			if (isEnd) {
				// End vertices get their last texcoord component pinned to 0.6, overriding the map
				// value.
				tex[nTexCoords - 1] = 0.6f;
			}
			System.arraycopy(tex, 0, vertexTexCoords, i * nTexCoords, nTexCoords);
		}
		model.setTexCoords(vertexTexCoords, nTexCoords);
		model.useMaterials = false;
	}

	/**
	 * Generates a new model state
	 * @param slot The model slot
	 * @return The new model state
	 */
	protected ModelState genModelState(int slot) {
		return new ModelState(this, slot);
	}

	/**
	 * Gets our nth model state, validated
	 * @param slot The model slot
	 * @return The model state, or null
	 */
	protected ModelState model(int slot) {
		// Redirect must be current before indexing m, since the slots it points to can change
		// after setModel.
		validateRedirect();
		ModelState s = m[redirect[slot]];
		if (s == null) {
			// Only the lowpoly slot may legitimately resolve to no state; for the other slots a
			// null here is an invariant violation.
			assert slot == SLOT_LOWPOLYMODEL : "ModelState for slot " + slot + ", redirect " + redirect[slot]
					+ " was null";
			return null;
		}
		// Do some validation
		s.validateModel();
		s.validateTransform();
		s.validateTexgen();
		s.validateMaterialOverride();
		return s;
	}

	/**
	 * Validates whether model redirection is up-to-date, and if not, updates it.
	 */
	protected void validateRedirect() {
		// Collision and lowpoly slots borrow the highpoly ModelState whenever their file and
		// material match (a null collision name counts as a match), so m[] only holds states that
		// are needed.
		if (redirectOutdated) {
			// Validate collision model
			if (objNames[SLOT_COLLISIONMODEL] == null || isSamey(SLOT_COLLISIONMODEL, SLOT_MODEL)) {
				// Collision model equals the highpoly model
				if (redirect[SLOT_COLLISIONMODEL] != SLOT_MODEL) {
					// Need to set it to the highpoly model
					if (m[SLOT_COLLISIONMODEL] != null) {
						m[SLOT_COLLISIONMODEL].invalidate();
						m[SLOT_COLLISIONMODEL] = null;
					}
					// Changing which state backs collision means the cached double-sided flag and
					// bounds describe another model and must be rebuilt.
					hasDoubleSidedFaces = -1;
					collisionGeometryOutdated = true;
					redirect[SLOT_COLLISIONMODEL] = SLOT_MODEL;
				}
			} else {
				// Collision model does not equal highpoly model
				if (redirect[SLOT_COLLISIONMODEL] != SLOT_COLLISIONMODEL) {
					// Need to set it to COLLISIONMODEL
					if (m[SLOT_COLLISIONMODEL] == null) {
						m[SLOT_COLLISIONMODEL] = genModelState(SLOT_COLLISIONMODEL);
					}
					hasDoubleSidedFaces = -1;
					collisionGeometryOutdated = true;
					redirect[SLOT_COLLISIONMODEL] = SLOT_COLLISIONMODEL;
				}
			}

			// Validate lowpoly model
			// It is optional, and if not set, nothing is rendered at low detail
			if (isSamey(SLOT_LOWPOLYMODEL, SLOT_MODEL)) {
				// Lowpoly model equals the highpoly model
				if (m[SLOT_LOWPOLYMODEL] != null) {
					m[SLOT_LOWPOLYMODEL].invalidate();
					m[SLOT_LOWPOLYMODEL] = null;
				}
				redirect[SLOT_LOWPOLYMODEL] = SLOT_MODEL;
			} else if (objNames[SLOT_LOWPOLYMODEL] == null) {
				// Lowpoly not set, leave its slot empty
				if (m[SLOT_LOWPOLYMODEL] != null) {
					m[SLOT_LOWPOLYMODEL].invalidate();
					m[SLOT_LOWPOLYMODEL] = null;
				}
				redirect[SLOT_LOWPOLYMODEL] = SLOT_LOWPOLYMODEL;
			} else {
				// Lowpoly set, use it
				if (m[SLOT_LOWPOLYMODEL] == null) {
					m[SLOT_LOWPOLYMODEL] = genModelState(SLOT_LOWPOLYMODEL);
				}
				redirect[SLOT_LOWPOLYMODEL] = SLOT_LOWPOLYMODEL;
			}
			redirectOutdated = false;
		}
	}

	/**
	 * Checks for sameness of a model
	 * @param slot1 First model
	 * @param slot2 Second model
	 * @return Whether first model is basically the same as the second one
	 */
	protected boolean isSamey(int slot1, int slot2) {
		// Two slots are alike only if both the file name and the effective MTL match, and getMTL
		// reports texgen names, so the same file with another texgen stays separate.
		return Calc.equals(objNames[slot1], objNames[slot2]) && Calc.equals(getMTL(slot1), getMTL(slot2));
	}

	@Override
	public void step() {
		super.step();

		// Animated plain textures need a fresh material every step for the new sub-image; mask bit
		// 8 flags the material overrides.
		if (texgen[SLOT_MODEL] == TEXGEN.PLAIN && imageSpeed != 0 && tex != null && tex.length > 1)
			// Invalidate material overrides and render units
			transformationChanged((byte) 8);

		// We only want our spin to be visible if we are around
		if (World.me.getSectionMask().overlaps(getSectionMask())) {
			if (spin != 0) {
				// Spin
				x.postMultiply(spinMatrix);
				y.postMultiply(spinMatrix);
				z.postMultiply(spinMatrix);
				realSpin = spin;
				if (realSpinAxis == null)
					realSpinAxis = spinAxis.clone();
				else
					realSpinAxis.set(spinAxis);
				// The byte counter wraps to 0 every 256 steps, and at that point the axes are
				// re-orthonormalized to remove drift from repeated float rotations.
				spinRenormalizeCounter++;
				if (spinRenormalizeCounter == 0) {
					z.normalize();
					// The order is z first, then y from z x x, then x from y x z, so z keeps its
					// direction and the other two are rebuilt perpendicular to it.
					y.setCross(z, x).normalize();
					x.setCross(y, z);
				}
				// Mask bit 4 marks RAM-transformed models and collision geometry outdated, because
				// the axes just changed.
				transformationChanged((byte) 4);
			} else if (realSpin != 0) {
				realSpin = 0;
				renderUnitsOutdated = true;
			}
		}
	}

	// ---------------------------------------------------------------- begin
	// editor methods

	@Override
	public void setSpin(V3D axis, double spin) {
		if (axis == null)
			spinAxis = null;
		else if (spinAxis == null)
			spinAxis = axis.clone();
		else
			spinAxis.set(axis);
		this.spin = spin;
		if (spinAxis == null)
			spinMatrix = null;
		else
			spinMatrix = Calc.makeEulerMatrix(spinAxis.toFloat(), -(float) spin);
	}

	@Override
	public V3D getSpinAxis() {
		return spinAxis;
	}

	@Override
	public double getSpin() {
		return spin;
	}

	/**
	 * Whether a point is contained in this volumetric mesh +- slack
	 * @param position The position to check
	 * @param slack Maximum distance to ceilings/floors
	 * @return Whether the point is inside
	 */
	public boolean isInside(V3D position, double slack) {
		SectionAnalysisAABB test = new SectionAnalysisAABB(null, position);
		getMasksFor(Collections.singletonList(test), slack);
		return !test.fullMask.isZero();
	}

	/**
	 * Outputs the intersection cuboid mask for each of the boxes
	 * @param objects List of objects to test
	 * @param slack Slack, or overshooting to accept
	 */
	public void getMasksFor(List<SectionAnalysisAABB> objects, double slack) {
		Model collisionModel = model(SLOT_COLLISIONMODEL).model;
		validateCollisionGeometry();
		byte[] touch = new byte[objects.size()];
		ArrayList<ArrayList<Pair<Double, Boolean>>> allEncounters = new ArrayList<ArrayList<Pair<Double, Boolean>>>(
				objects.size());
		boolean anyGood = false;
		for (int i = 0; i < objects.size(); i++) {
			SectionAnalysisAABB obj = objects.get(i);
			if (obj.vetoMask) {
				if (obj.position.x() < pos.x() + minX - slack || obj.position.y() < pos.y() + minY - slack
						|| obj.position.z() < pos.z() + minZ - slack || obj.position.x() > pos.x() + maxX + slack
						|| obj.position.y() > pos.y() + maxY + slack || obj.position.z() > pos.z() + maxZ + slack) {
					// A null entry keeps allEncounters aligned with objects by index; only entries
					// with touch == 1 are ever read back.
					allEncounters.add(null);
				} else {
					touch[i] = 1;
					anyGood = true;
					allEncounters.add(new ArrayList<Pair<Double, Boolean>>());
				}
			} else
				allEncounters.add(null);
		}
		// When no object is inside the padded bounds there is nothing to test, and the
		// SphereEntity below is never created.
		if (!anyGood)
			return;

		// During this, we also perform a quick collision test (SphereEntity based)
		// so that objects which are close to a triangle are correctly masked

		SphereEntity test = new SphereEntity(new V3D());
		test.radius = slack;
		float[] vertices = collisionModel.getTransformedVertices();
		int[] triangles = collisionModel.getTriangleIndices();
		int nTriangles = triangles.length / 3;
		for (int i = 0; i < nTriangles; i++) {
			c0.set(vertices, triangles[i * 3 + 0] * 3).add(pos);
			c1.set(vertices, triangles[i * 3 + 1] * 3).add(pos);
			c2.set(vertices, triangles[i * 3 + 2] * 3).add(pos);
			for (int j = 0; j < objects.size(); j++) {
				SectionAnalysisAABB obj = objects.get(j);
				if (touch[j] != 1)
					continue;
				// Check for swept area collision
				if (obj.position.x() < Calc.min(c0.x(), c1.x(), c2.x()) - slack
						|| obj.position.x() > Calc.max(c0.x(), c1.x(), c2.x()) + slack
						|| obj.position.y() < Calc.min(c0.y(), c1.y(), c2.y()) - slack
						|| obj.position.y() > Calc.max(c0.y(), c1.y(), c2.y()) + slack)
					continue;
				// Check for quick sphere collision
				if (slack > 0 && obj.position.z() >= Calc.min(c0.z(), c1.z(), c2.z()) - slack
						&& obj.position.z() <= Calc.max(c0.z(), c1.z(), c2.z()) + slack) {
					test.speed.set(0, 0, 0);
					test.pos.set(obj.position);
					if (test.collisionTriangle(this, obj.position, c0, V3D.ZERO, c1,
							V3D.ZERO, c2, V3D.ZERO, null, true, 0.0, -1, false, (byte) -1)) {
						// Object is within slack of the surface, so add our
						// sections to the mask and stop testing it
						obj.fullMask.or(getSectionMaskFor(obj.position).bitFieldReadOnly());
						// Marking the entry as 2 removes it from all later triangle loops and from
						// the final encounter pass, so its mask is added only once.
						touch[j] = 2;
					}
				}
			}
			// Check barycentric projection
			double v0x = c2.x() - c0.x();
			double v0y = c2.y() - c0.y();
			double v1x = c1.x() - c0.x();
			double v1y = c1.y() - c0.y();
			// Triangles that are degenerate in XY (a zero edge, or two parallel edges within 1e-4)
			// are skipped for projection because a vertical or collapsed triangle has no usable
			// height at a point.
			if ((v0x != 0 || v0y != 0) && (v1x != 0 || v1y != 0)) {
				if (v0x == 0) {
					double a = v1y / v0y;
					if (Math.abs(v0x * a - v1x) < 1e-4)
						continue;
				} else {
					double a = v1x / v0x;
					if (Math.abs(v0y * a - v1y) < 1e-4)
						continue;
				}
				double dot00 = v0x * v0x + v0y * v0y;
				double dot01 = v0x * v1x + v0y * v1y;
				double dot11 = v1x * v1x + v1y * v1y;
				double denom = dot00 * dot11 - dot01 * dot01;
				if (denom == 0)
					continue;
				double invDenom = 1 / denom;

				for (int j = 0; j < objects.size(); j++) {
					SectionAnalysisAABB obj = objects.get(j);
					if (touch[j] != 1)
						continue;
					double v2x = obj.position.x() - c0.x();
					double v2y = obj.position.y() - c0.y();
					double dot02 = v0x * v2x + v0y * v2y;
					double dot12 = v1x * v2x + v1y * v2y;
					double u = (dot11 * dot02 - dot01 * dot12) * invDenom;
					double v = (dot00 * dot12 - dot01 * dot02) * invDenom;
					if (!(u >= 0 && v >= 0 && u + v <= 1))
						continue;

					// Height of the triangle plane at the object's XY position
					double z = c0.z() + v * (c1.z() - c0.z()) + u * (c2.z() - c0.z());
					// A surface whose normal points up counts the object as inside when it is on
					// or above the plane; a downward-facing surface counts it inside when on or
					// below, so each encounter records which side the object is on.
					boolean in = (normals[i].z() > 0) ? (obj.position.z() >= z) : (obj.position.z() <= z);
					allEncounters.get(j).add(new Pair<Double, Boolean>(z, in));
				}
			}
		}
		for (int j = 0; j < objects.size(); j++) {
			SectionAnalysisAABB obj = objects.get(j);
			if (touch[j] != 1)
				continue;
			ArrayList<Pair<Double, Boolean>> encounters = allEncounters.get(j);
			if (encounters.size() == 0)
				continue;
			Collections.sort(encounters, new Comparator<Pair<Double, Boolean>>() {
				@Override
				public int compare(Pair<Double, Boolean> boy, Pair<Double, Boolean> girl) {
					// Math.signum keeps the comparison correct for height differences below 1,
					// which a plain (int) cast of the difference would truncate to zero.
					return (int) Math.signum(boy.a - girl.a);
				}
			});

			boolean upwardsTest = false;
			boolean downwardsTest = false;
			boolean internal = false;
			// Nearest surface at or below the object
			for (int i = 0; i < encounters.size(); i++) {
				if (encounters.get(i).a <= obj.position.z()) {
					upwardsTest = encounters.get(i).b;
				} else {
					// internal is true only when at least one surface lies at or below the object
					// before the first one above it; encounters are sorted by height, so index 0
					// being above means nothing is below.
					internal = i != 0;
					break;
				}
			}
			// Nearest surface above the object
			for (int k = encounters.size() - 1; k >= 0 && encounters.get(k).a > obj.position.z(); k--) {
				downwardsTest = encounters.get(k).b;
			}
			if ((upwardsTest || downwardsTest)) {
				// Object is enclosed by a surface, so add our sections to the mask
				obj.fullMask.or(getSectionMaskFor(obj.position).bitFieldReadOnly());
			}
		}
		test.destroy();
	}

	/**
	 * Gets this terrain's section mask for test "atPos"
	 * @param atPos The position we want to test
	 * @return Our section mask
	 */
	protected SectionMask getSectionMaskFor(V3D atPos) {
		return getSectionMask();
	}

	/**
	 * Inverts a position to a space scaled by this terrain's scales
	 * @param position The position
	 */
	public void invert(V3D position) {
		position.sub(pos);
		Matrix3F mat = new Matrix3F(x, y, z);
		// Uniform scale
		mat.scale(zScale, zScale, zScale);
		mat.invert();
		mat.postMultiply(position);
	}

	/**
	 * Transforms a position from a space scaled by this terrain's scales to real space
	 * @param position The position
	 */
	public void transform(V3D position) {
		Matrix3F mat = new Matrix3F(x, y, z);
		mat.scale(xScale, yScale, zScale);
		mat.postMultiply(position);
		position.add(pos);
	}

	@Override
	public Double getGround(V3D position) {
		Model collisionModel = model(SLOT_COLLISIONMODEL).model;
		validateCollisionGeometry();
		// A one-unit margin around the XY bounds lets positions just past the edge still find
		// ground; outside it the answer is null without touching any triangle.
		if (position.x() < pos.x() + minX - 1 || position.y() < pos.y() + minY - 1
				|| position.x() > pos.x() + maxX + 1 || position.y() > pos.y() + maxY + 1)
			return null;
		float[] vertices = collisionModel.getTransformedVertices();
		int[] triangles = collisionModel.getTriangleIndices();
		int nTriangles = triangles.length / 3;
		Double height = null;
		for (int i = 0; i < nTriangles; i++) {
			// Only upward-facing triangles can serve as ground; steep or downward-facing faces are
			// skipped.
			if (!(normals[i].z() > 0))
				continue;
			c0.set(pos.p[0] + vertices[triangles[i * 3 + 0] * 3], pos.p[1] + vertices[triangles[i * 3 + 0] * 3 + 1],
					pos.p[2] + vertices[triangles[i * 3 + 0] * 3 + 2]);
			c1.set(pos.p[0] + vertices[triangles[i * 3 + 1] * 3], pos.p[1] + vertices[triangles[i * 3 + 1] * 3 + 1],
					pos.p[2] + vertices[triangles[i * 3 + 1] * 3 + 2]);
			c2.set(pos.p[0] + vertices[triangles[i * 3 + 2] * 3], pos.p[1] + vertices[triangles[i * 3 + 2] * 3 + 1],
					pos.p[2] + vertices[triangles[i * 3 + 2] * 3 + 2]);
			double v0x = c2.x() - c0.x();
			double v0y = c2.y() - c0.y();
			double v1x = c1.x() - c0.x();
			double v1y = c1.y() - c0.y();
			double v2x = position.x() - c0.x();
			double v2y = position.y() - c0.y();
			double dot00 = v0x * v0x + v0y * v0y;
			double dot01 = v0x * v1x + v0y * v1y;
			double dot02 = v0x * v2x + v0y * v2y;
			double dot11 = v1x * v1x + v1y * v1y;
			double dot12 = v1x * v2x + v1y * v2y;
			double denom = dot00 * dot11 - dot01 * dot01;
			if (denom == 0)
				continue;
			double invDenom = 1 / denom;

			double u = (dot11 * dot02 - dot01 * dot12) * invDenom;
			double v = (dot00 * dot12 - dot01 * dot02) * invDenom;
			if (!(u >= 0 && v >= 0 && u + v <= 1))
				continue;

			double z = c0.z() + v * (c1.z() - c0.z()) + u * (c2.z() - c0.z());
			// Only triangles whose plane lies less than 64 units above the position count, so a
			// floor slightly above the feet still qualifies while higher ceilings are ignored; the
			// highest such plane wins.
			if (z < position.z() + 64 && (height == null || z > height))
				// This is the best candidate so far
				height = z;
		}
		return height;
	}

	// ---------------------------------------------------------------- end
	// editor methods

	/**
	 * Validates our render units
	 */
	protected void validateRenderUnits() {
		ModelState s = model(SLOT_MODEL);
		// Moving or spinning meshes rebuild their transformation every frame, because interpolated
		// position and spin change even when nothing is marked outdated.
		if (renderUnitsOutdated || !speed.isZero() || spin != 0) {
			OpaqueGeometryBatcher batcher = OpaqueGeometryBatcher.me;
			MatrixStack modelMatrix = new MatrixStack(1, "TmpMatrixM" + this);
			V3D iPos = speed.isZero() ? pos : iPos();
			assert !s.transformOutdated : "model(0).transformOutdated cannot be true here.";

			modelMatrix.translatef((float) iPos.p[0], (float) iPos.p[1], (float) iPos.p[2]);
			if (realSpin != 0) {
				// During interpolation the rotation undoes the part of the current step's spin not
				// yet reached: at interp 0 it is the whole spin, and at 1 it is none.
				modelMatrix.rotatef((float) realSpin * (1 - Scene.interp), (float) realSpinAxis.x(),
						(float) realSpinAxis.y(), (float) realSpinAxis.z());
			}
			// A model already transformed in RAM carries its rotation and scale in its vertices,
			// so only the translation and spin go onto the matrix.
			if (!s.transformed) {
				// Sending the model transformation matrix
				float[] t = new float[16];
				t[0] = (float) x.p[0] * xScale;
				t[1] = (float) x.p[1] * xScale;
				t[2] = (float) x.p[2] * xScale;
				t[4] = (float) y.p[0] * yScale;
				t[5] = (float) y.p[1] * yScale;
				t[6] = (float) y.p[2] * yScale;
				t[8] = (float) z.p[0] * zScale;
				t[9] = (float) z.p[1] * zScale;
				t[10] = (float) z.p[2] * zScale;
				t[15] = 1;
				modelMatrix.mult(t);
			}

			MatrixStack textureMatrix = null;
			if (texgen[SLOT_MODEL] == TEXGEN.PLAIN && tex != null) {
				// Texture matrix repeat?
				if (hRepeat != 1 || vRepeat != 1) {
					textureMatrix = new MatrixStack(1, "TmpMatrixT" + this);
					textureMatrix.scalef(hRepeat, vRepeat, 0);
				}
			}

			if (renderUnits != null) {
				for (int i = 0; i < renderUnits.length; i++) {
					// With texgen OFF there is one render unit per face material, indexed like
					// getFaceMaterials; any other texgen gives a single unit that uses the
					// override material.
					if (texgen[SLOT_MODEL] == TEXGEN.OFF)
						renderUnits[i].setTransformation(modelMatrix, textureMatrix, s.model.getFaceMaterials()[i],
								s.model.getFaceMaterials()[i].diffuseColor);
					else
						renderUnits[i].setTransformation(modelMatrix, textureMatrix, s.materialOverride, color);
				}
			} else {
				if (texgen[SLOT_MODEL] == TEXGEN.OFF)
					renderUnits = batcher.putModel(this, s.model, batchedRendering, modelMatrix, textureMatrix);
				else
					renderUnits = new RenderUnit[] {
							batcher.putModel(this, s.model, batchedRendering, s.materialOverride, color, modelMatrix,
									textureMatrix) };
			}
			renderUnitsOutdated = false;
		}
	}

	/**
	 * Loads the model matrix or transform for a given model
	 * @param index The index
	 */
	protected void loadModelTransform(int index) {
		V3D iPos = speed.isZero() ? pos : iPos();
		ModelState s = model(index);
		if (s == null)
			throw new RuntimeException("Cannot load model transform for slot " + index
					+ " because the model is null");
		assert !s.transformOutdated : "model(" + index + ").transformOutdated cannot be true here.";
		// RAM-transformed vertices already hold the rotation and scale, so only the translation is
		// applied; otherwise the full basis and scale go out in one column-major matrix.
		if (s.transformed) {
			// Model already transformed, only translate
			GFX.gl.glTranslatef((float) iPos.p[0], (float) iPos.p[1], (float) iPos.p[2]);
		} else {
			// Sending the model transformation matrix
			float[] t = new float[16];
			x.toFloat(t, 0);
			Calc.multiplyOpt(t, 0, 3, xScale);
			y.toFloat(t, 4);
			Calc.multiplyOpt(t, 4, 3, yScale);
			z.toFloat(t, 8);
			Calc.multiplyOpt(t, 8, 3, zScale);
			iPos.toFloat(t, 12);
			t[15] = 1;
			GFX.gl.glMultMatrixf(t, 0);
		}
	}

	@Override
	public void render() {
		if (batchedRendering) {
			validateRenderUnits();
		} else {
			// Render lowpoly outside of the detail range
			int lod = World.me.isInDetailRange(pos) ? SLOT_MODEL : SLOT_LOWPOLYMODEL;
			ModelState s = model(lod);
			if (s == null)
				return;

			// Push the modelview matrix
			GL2 gl = GFX.gl;
			gl.glPushMatrix();
			V3D iPos = speed.isZero() ? pos : iPos();
			// Move the object
			gl.glTranslatef((float) iPos.p[0], (float) iPos.p[1], (float) iPos.p[2]);
			if (realSpin != 0) {
				gl.glRotatef((float) Calc.toDeg(realSpin * (1 - Scene.interp)), (float) realSpinAxis.x(),
						(float) realSpinAxis.y(), (float) realSpinAxis.z());
			}
			if (!s.transformed) {
				// Sending the model transformation matrix
				float[] t = new float[16];
				t[0] = (float) x.p[0] * xScale;
				t[1] = (float) x.p[1] * xScale;
				t[2] = (float) x.p[2] * xScale;
				t[4] = (float) y.p[0] * yScale;
				t[5] = (float) y.p[1] * yScale;
				t[6] = (float) y.p[2] * yScale;
				t[8] = (float) z.p[0] * zScale;
				t[9] = (float) z.p[1] * zScale;
				t[10] = (float) z.p[2] * zScale;
				t[15] = 1;
				gl.glMultMatrixf(t, 0);
			}
			// Texture matrix repeat?
			boolean texM = texgen[lod] == TEXGEN.PLAIN && tex != null && (hRepeat != 1 || vRepeat != 1);
			// The texture matrix is pushed only when repeat is active, and popping it must come
			// before returning to MODELVIEW so that the final glPopMatrix pops the modelview
			// stack.
			if (texM) {
				gl.glMatrixMode(GL2.GL_TEXTURE);
				gl.glPushMatrix();
				gl.glScalef(hRepeat, vRepeat, 0);
			}

			if (s.materialOverride != null) {
				s.materialOverride.enable();
			} else {
				gl.glColor4fv(color, 0);
			}
			s.model.render();
			if (s.materialOverride != null) {
				s.materialOverride.disable();
			}

			// Texture matrix repeat?
			if (texM) {
				gl.glPopMatrix();
				gl.glMatrixMode(GL2.GL_MODELVIEW);
			}

			gl.glPopMatrix();
		}
	}

	@Override
	public boolean useBatchedRendering() {
		return batchedRendering;
	}

	@Override
	public RenderUnit[] getRenderUnits() {
		if (useBatchedRendering()) {
			validateRenderUnits();
			return renderUnits;
		} else {
			return RenderUnit.NONE;
		}
	}

	@Override
	public void transformationChanged(byte mask) {
		// Bits 2 and 4 both mean the geometry moved; bit 1 only regenerates terrain texcoords, and
		// only while editing, since terrain texgen depends on position; bit 8 is independent of
		// the others.
		if ((mask & 4) != 0 || (mask & 2) != 0) {
			for (byte i = 0; i < NUM_MODEL_SLOTS; i++) {
				if (m[i] != null && m[i].transformed) {
					m[i].transformOutdated = true;
				}
			}
			collisionGeometryOutdated = true;
		} else if ((mask & 1) != 0 && WorldEditor.me.isEditingEnabled()) {
			for (byte i = 0; i < NUM_MODEL_SLOTS; i++) {
				if (m[i] != null && texgen[i] == TEXGEN.TERRAIN) {
					m[i].texCoordsOutdated = true;
				}
			}
		}
		if ((mask & 8) != 0) {
			for (byte i = 0; i < NUM_MODEL_SLOTS; i++) {
				if (m[i] != null) {
					m[i].materialOverrideOutdated = true;
				}
			}
		}
		// Render units are always flagged outdated, whatever the mask.
		renderUnitsOutdated = true;
	}

	@Override
	public void forceEagerEvaluation() {
		for (int i = 0; i < NUM_MODEL_SLOTS; i++) {
			// In batched mode the lowpoly slot is never drawn, so it is not validated here.
			if (i == SLOT_LOWPOLYMODEL && useBatchedRendering())
				continue;
			ModelState s = model(i);
			if (!useBatchedRendering() && s != null && s.willRender()) {
				s.model.forceEagerEvaluation();
			}
		}
		validateCollisionGeometry();
		validateDoubleSidedFaces();
		if (useBatchedRendering())
			validateRenderUnits();
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override
	public float getXScale() {
		return xScale;
	}

	@Override
	public float getYScale() {
		return yScale;
	}

	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	public boolean testCollision(SphereEntity e, V3D p, byte passIndex) {
		// The following collision test is heavily optimized and may contain
		// some code smells throughout.
		if (e.isDestroyed())
			return false;
		Model collisionModel = model(SLOT_COLLISIONMODEL).model;
		boolean contact = false;
		validateCollisionGeometry();

		if (octree != null) {
			// Optimized octree-based version will now be used

			float[] vertices = collisionModel.getTransformedVertices();
			int[] triangles = collisionModel.getTriangleIndices();
			// Entities that handle collisions incrementally get no speed padding; for others the
			// current speed length widens the search, so a fast mover still finds triangles it
			// will reach this step.
			double pad = e.padding + (e instanceof IncrementalCollisionListener ? 0 : e.speed.len()) + e.radius;
			if (p.x() >= pos.x() + minX - pad && p.y() >= pos.y() + minY - pad && p.z() >= pos.z() + minZ - pad
					&& p.x() <= pos.x() + maxX + pad && p.y() <= pos.y() + maxY + pad && p.z() <= pos.z() + maxZ + pad) {
				// The octree holds boxes relative to pos, so the query point is shifted into that
				// space before searching.
				IterableIterator<AABBTriangle> it = octree.getIterator(p.clone().sub(pos), pad);
				while (it.hasNext()) {
					AABBTriangle t = it.next();
					final int i = t.triangleIndex;

					c0.set(vertices[triangles[i * 3 + 0] * 3], vertices[triangles[i * 3 + 0] * 3 + 1],
							vertices[triangles[i * 3 + 0] * 3 + 2]);
					c1.set(vertices[triangles[i * 3 + 1] * 3], vertices[triangles[i * 3 + 1] * 3 + 1],
							vertices[triangles[i * 3 + 1] * 3 + 2]);
					c2.set(vertices[triangles[i * 3 + 2] * 3], vertices[triangles[i * 3 + 2] * 3 + 1],
							vertices[triangles[i * 3 + 2] * 3 + 2]);

					V3D s0, s1, s2;
					if (spin == 0) {
						s0 = speed;
						s1 = speed;
						s2 = speed;
					} else {
						// With spin, each vertex's speed is its displacement under one spin step
						// plus the mesh's linear speed; this uses vertices relative to pos, so it
						// must run before pos is added below.
						s0 = c0.clone().postMultiply(spinMatrix).sub(c0).add(speed);
						s1 = c1.clone().postMultiply(spinMatrix).sub(c1).add(speed);
						s2 = c2.clone().postMultiply(spinMatrix).sub(c2).add(speed);
					}

					// Adding pos after the spin speeds are computed makes them correct; adding it
					// earlier would rotate the corners about the world origin.
					c0.add(pos);
					c1.add(pos);
					c2.add(pos);

					// These locals shadow the mesh's bounds fields on purpose; from here on, minX
					// and the rest refer to this one triangle.
					double minX = Calc.min(c0.p[0], c1.p[0], c2.p[0]);
					double minY = Calc.min(c0.p[1], c1.p[1], c2.p[1]);
					double minZ = Calc.min(c0.p[2], c1.p[2], c2.p[2]);
					double maxX = Calc.max(c0.p[0], c1.p[0], c2.p[0]);
					double maxY = Calc.max(c0.p[1], c1.p[1], c2.p[1]);
					double maxZ = Calc.max(c0.p[2], c1.p[2], c2.p[2]);

					// This per-triangle box test uses the same padding as the mesh bounds check
					// and screens out far triangles before the costly doCollision call.
					if (p.x() > minX - pad &&
							p.y() > minY - pad && p.z() > minZ - pad && p.x() < maxX + pad && p.y() < maxY + pad
							&& p.z() < maxZ + pad) {
						contact |= doCollision(e, p, c0, s0, c1, s1, c2, s2, normals[i], i, passIndex);
					}
				}
			}
		} else {
			// Brute force over all triangles for small meshes

			float[] vertices = collisionModel.getTransformedVertices();
			int[] triangles = collisionModel.getTriangleIndices();
			int nTriangles = triangles.length / 3;
			double pad = (e instanceof IncrementalCollisionListener ? 0 : e.speed.len()) + e.radius + e.padding;
			if (p.x() >= pos.x() + minX - pad && p.y() >= pos.y() + minY - pad && p.z() >= pos.z() + minZ - pad
					&& p.x() <= pos.x() + maxX + pad && p.y() <= pos.y() + maxY + pad && p.z() <= pos.z() + maxZ + pad) {

				for (int i = 0; i < nTriangles; i++) {
					c0.set(vertices[triangles[i * 3 + 0] * 3], vertices[triangles[i * 3 + 0] * 3 + 1],
							vertices[triangles[i * 3 + 0] * 3 + 2]);
					c1.set(vertices[triangles[i * 3 + 1] * 3], vertices[triangles[i * 3 + 1] * 3 + 1],
							vertices[triangles[i * 3 + 1] * 3 + 2]);
					c2.set(vertices[triangles[i * 3 + 2] * 3], vertices[triangles[i * 3 + 2] * 3 + 1],
							vertices[triangles[i * 3 + 2] * 3 + 2]);

					V3D s0, s1, s2;
					if (spin == 0) {
						s0 = speed;
						s1 = speed;
						s2 = speed;
					} else {
						s0 = c0.clone().postMultiply(spinMatrix).sub(c0).add(speed);
						s1 = c1.clone().postMultiply(spinMatrix).sub(c1).add(speed);
						s2 = c2.clone().postMultiply(spinMatrix).sub(c2).add(speed);
					}

					c0.add(pos);
					c1.add(pos);
					c2.add(pos);

					double minX = Calc.min(c0.p[0], c1.p[0], c2.p[0]);
					double minY = Calc.min(c0.p[1], c1.p[1], c2.p[1]);
					double minZ = Calc.min(c0.p[2], c1.p[2], c2.p[2]);
					double maxX = Calc.max(c0.p[0], c1.p[0], c2.p[0]);
					double maxY = Calc.max(c0.p[1], c1.p[1], c2.p[1]);
					double maxZ = Calc.max(c0.p[2], c1.p[2], c2.p[2]);

					if (p.x() > minX - pad &&
							p.y() > minY - pad && p.z() > minZ - pad && p.x() < maxX + pad && p.y() < maxY + pad
							&& p.z() < maxZ + pad) {
						contact |= doCollision(e, p, c0, s0, c1, s1, c2, s2, normals[i], i, passIndex);
					}
				}
			}
		}
		return contact;
	}

	/**
	 * Does the physical testCollision part of testCollision
	 * @param entity The entity to do collision work for
	 * @param atPos Its position
	 * @param v0 Vertex 0
	 * @param s0 Vertex 0 speed
	 * @param v1 Vertex 1
	 * @param s1 Vertex 1 speed
	 * @param v2 Vertex 2
	 * @param s2 Vertex 2 speed
	 * @param normal Triangle normal
	 * @param triangleIndex Triangle index
	 * @param passIndex Seek obstructions, or fix them
	 * @return Whether contact was made
	 */
	protected boolean doCollision(SphereEntity entity, V3D atPos, V3D v0, V3D s0, V3D v1, V3D s1, V3D v2, V3D s2,
			V3D normal, int triangleIndex, byte passIndex) {
		// Faces count as double-sided on any pass below 1 even when the model has none, so the
		// obstruction-seeking pass also sees back faces; only later passes respect the model's
		// single-sidedness.
		boolean doubleSided = hasDoubleSidedFaces() || passIndex < 1;
		// Compute the collision
		return entity.collisionTriangle(this, atPos, v0, s0, v1, s1, v2, s2, normal, doubleSided, friction, triangleIndex,
				spinAxis, spin, true, passIndex);
	}

	@Override
	public void destroy() {
		super.destroy();
		// Clearing the flag makes any later model validation print a warning instead of failing
		// silently; revive() sets it back.
		canValidateModels = false;
		invalidateRenderUnits();
		invalidateModels();
	}

	/**
	 * Invalidates our renderUnits
	 */
	public void invalidateRenderUnits() {
		if (renderUnits != null) {
			for (RenderUnit r : renderUnits)
				r.destroy();
			renderUnits = null;
		}
		renderUnitsOutdated = true;
	}

	@Override
	public void revive() {
		canValidateModels = true;
		super.revive();
	}

	// Translation
	// --------------------------------------------------------------------------------------------------

	@Override
	public V3D getXVector() {
		return x;
	}

	@Override
	public V3D getYVector() {
		return y;
	}

	@Override
	public V3D getZVector() {
		return z;
	}

	protected static class ModelState {
		public final VolObjMesh obj;

		public final int index;

		/**
		 * Whether the vertices and normals of this model have been transformed in RAM.
		 */
		public boolean transformed = false;

		/**
		 * Whether the transformation of this model is outdated
		 */
		public boolean transformOutdated = true;

		/**
		 * Model in use by given slot
		 */
		public Model model = null;

		/**
		 * Whether this model's texCoords are outdated
		 */
		public boolean texCoordsOutdated = true;

		/**
		 * The material override (if any)
		 */
		public Material materialOverride = null;

		/**
		 * Whether materialOverride (if any) has been outdated
		 */
		public boolean materialOverrideOutdated = true;

		/**
		 * Creates new model state
		 * @param obj The parent
		 * @param index The slot
		 */
		public ModelState(VolObjMesh obj, int index) {
			this.obj = obj;
			this.index = index;
		}

		/**
		 * Validates our model, loading it if its name changed
		 */
		public void validateModel() {
			assert GFX.gl.getContext().isCurrent() : "Cannot call this function from non-GL thread!";
			if (!obj.canValidateModels) {
				new Throwable("Warning: Validating models for " + this + " after destruction").printStackTrace();
			}

			// The name is reloaded when it changed or nothing is loaded; a load failure falls back
			// to tetrahedron.obj and overwrites the stored name, so the failure is reported only
			// once.
			if (model == null || obj.objNameChanged[index]) {
				Model newModel = Model.get(obj.objNames[index]);
				if (newModel == null) {
					System.err.println("Warning: The model " + obj.objNames[index] + " could not be loaded!");
					obj.objNames[index] = "tetrahedron.obj";
					newModel = Model.get(obj.objNames[index]);
					if (newModel == null)
						throw new RuntimeException("tetrahedron.obj must be a valid model file!");
				}
				// Use object known by the _Id_
				if (Model.id(model) != Model.id(newModel)) {
					if (model != null)
						model.isInUse = false;
					model = Model.getUnusedInstance(newModel, null, obj.mtllibOverrides[index], true);
					// We need to assert that this is not transformed when using it
					// just as another (different) model...
					model.restoreTransform(true);
					transformed = false;
					texCoordsOutdated = needsTexCoords();
					if (index == SLOT_MODEL)
						obj.invalidateRenderUnits();
					// Only when this state backs collision does the new mesh invalidate the cached
					// bounds and double-sided flag.
					if (index == obj.redirect[SLOT_COLLISIONMODEL]) {
						obj.hasDoubleSidedFaces = -1;
						obj.collisionGeometryOutdated = true;
					}
				}
				obj.objNameChanged[index] = false;
			}
		}

		/**
		 * @return Whether our texcoords are generated by a texgen
		 */
		public boolean needsTexCoords() {
			return obj.texgen[index] != TEXGEN.OFF && obj.texgen[index] != TEXGEN.PLAIN;
		}

		/**
		 * @return Whether we must transform our vertices in RAM
		 */
		public boolean mustTransform() {
			// Collision needs RAM vertices for triangle tests, and generated texcoords read
			// transformed positions and normals; any other slot can leave the transform to the GPU
			// matrix.
			return index == obj.redirect[SLOT_COLLISIONMODEL]
					|| (obj.texgen[index] != TEXGEN.OFF && obj.texgen[index] != TEXGEN.PLAIN);
		}

		/**
		 * Validates our transformation
		 */
		public void validateTransform() {
			// Check if our model needs to be transformed
			if (mustTransform()) {
				if (!this.transformed || transformOutdated) {
					// Model has yet to be transformed in RAM
					// (or transform outdated)
					float[] normals = model.getTransformedNormals();
					float[] vertices = model.getTransformedVertices();
					float[] origNormals = model.getNormals();
					float[] origVertices = model.getVertices();
					// Rotated axes need the full basis mix; normals are rotated but not scaled
					// here, so they stay unnormalized unit vectors only under uniform scale.
					if (!obj.x.equals(V3D.X) || !obj.y.equals(V3D.Y) || !obj.z.equals(V3D.Z)) {
						// Put x/y/z into the matrix, this is slower
						V3D vertex = new V3D();
						for (int i = 0; i < vertices.length; i += 3) {
							vertex.set(obj.x).multiply(origVertices[i + 0] * obj.xScale).add(obj.y,
									origVertices[i + 1] * obj.yScale).add(obj.z, origVertices[i + 2] * obj.zScale);
							vertex.toFloat(vertices, i);
							vertex.set(obj.x).multiply(origNormals[i + 0]).add(obj.y, origNormals[i + 1]).add(obj.z,
									origNormals[i + 2]);
							vertex.toFloat(normals, i);
						}
					} else {
						// We can put the scale into the vertices
						if (obj.xScale != 1 || obj.yScale != 1 || obj.zScale != 1) {
							for (int i = 0; i < vertices.length; i += 3) {
								vertices[i + 0] = origVertices[i + 0] * obj.xScale;
								vertices[i + 1] = origVertices[i + 1] * obj.yScale;
								vertices[i + 2] = origVertices[i + 2] * obj.zScale;
							}
						}
						// Else just copy
						else
							System.arraycopy(origVertices, 0, vertices, 0, vertices.length);
						System.arraycopy(origNormals, 0, normals, 0, normals.length);
					}
					model.update();
					if (needsTexCoords() && WorldEditor.me.isEditingEnabled()) {
						texCoordsOutdated = true;
					}
					// Any retransform changes world positions, so the collision bounds, normals
					// and octree must be rebuilt even for slots not used for collision.
					obj.collisionGeometryOutdated = true;
					transformed = true;
					if (index == 0)
						obj.renderUnitsOutdated = true;
				}
			} else if (transformed) {
				model.restoreTransform();
				transformed = false;
				if (index == VolObjMesh.SLOT_MODEL)
					obj.renderUnitsOutdated = true;
			}

			transformOutdated = false;
		}

		/**
		 * @return Whether this model will be rendered if possible
		 */
		public boolean willRender() {
			// The highpoly slot always renders; lowpoly renders only unbatched and when it is the
			// redirect target; the collision slot never does.
			if (index != SLOT_MODEL && (obj.useBatchedRendering() || index != obj.redirect[SLOT_LOWPOLYMODEL]))
				return false;
			return true;
		}

		/**
		 * Validates our texgen
		 */
		public void validateTexgen() {
			if (!willRender())
				return;

			// Generate texture coordinates?
			if (texCoordsOutdated || obj.materialChanged[index]) {
				if (obj.texgen[index] == TEXGEN.OFF || obj.texgen[index] == TEXGEN.PLAIN) {
					// No texture coords, or only MTL lib texcoords
					model.restoreTexCoords();
					String newMaterial;
					if (obj.mtllibOverrides[index] == null)
						newMaterial = model.getDefaultMTLLib();
					else
						newMaterial = obj.mtllibOverrides[index];
					// Only use exporter materials if no texgen is specified
					boolean useMaterials = obj.texgen[index] == TEXGEN.OFF;
					// Switching between exporter materials and an override changes the batching
					// key, so render units are rebuilt.
					if (useMaterials != model.useMaterials) {
						model.useMaterials = useMaterials;
						obj.invalidateRenderUnits();
					}
					if (!Calc.equals(model.getMaterial(), newMaterial)) {
						model.setMaterial(newMaterial);
						obj.invalidateRenderUnits();
					}
				} else if (obj.texgen[index] == TEXGEN.CAVE) {
					genCaveTexCoords(model, obj.texgen[index].texgenTexture, 0.75f, 5);
				} else if (obj.texgen[index] == TEXGEN.G_CAVE) {
					genCaveTexCoords(model, obj.texgen[index].texgenTexture, 0.875f, 5);
				} else if (obj.texgen[index] == TEXGEN.LAVA_CAVE) {
					genCaveTexCoords(model, obj.texgen[index].texgenTexture, 0.875f, 6);
				} else if (obj.texgen[index] == TEXGEN.ICE_CAVE) {
					genCaveTexCoords(model, obj.texgen[index].texgenTexture, 0.0f, 6.5f);
				} else if (obj.texgen[index] == TEXGEN.TERRAIN) {
					genTerrainTexCoords(model, obj.pos);
				} else {
					throw new RuntimeException("Texgen " + obj.texgen[index] + " not implemented...");
				}
				texCoordsOutdated = false;
				obj.materialChanged[index] = false;
			}
		}

		/**
		 * Validates our material override
		 */
		public void validateMaterialOverride() {
			if (!willRender())
				return;
			if (materialOverrideOutdated) {
				if (obj.texgen[index] == TEXGEN.OFF) {
					if (materialOverride != null || !model.useMaterials) {
						obj.invalidateRenderUnits();
					}
					model.useMaterials = true;
					materialOverride = null;
				} else {
					Material oldOverride = materialOverride;
					if (obj.texgen[index] == TEXGEN.PLAIN) {
						// The sub-image index is the truncated current image, and step() refreshes
						// it through mask bit 8 while animating.
						materialOverride = OpaqueGeometryBatcher.genMaterial(obj.tex, (int) obj.image);
					} else if (obj.texgen[index] == TEXGEN.CAVE) {
						materialOverride = OpaqueGeometryBatcher.genMaterial(obj.texgen[index].texgenTexture, 0);
					} else if (obj.texgen[index] == TEXGEN.G_CAVE) {
						materialOverride = OpaqueGeometryBatcher.genMaterial(obj.texgen[index].texgenTexture, 0);
					} else if (obj.texgen[index] == TEXGEN.LAVA_CAVE) {
						materialOverride = OpaqueGeometryBatcher.genMaterial(obj.texgen[index].texgenTexture, 0);
					} else if (obj.texgen[index] == TEXGEN.ICE_CAVE) {
						materialOverride = OpaqueGeometryBatcher.genMaterial(obj.texgen[index].texgenTexture, 0);
						// Ice is a special snowflake and wants shinyness
						if (obj.texgen[index] == TEXGEN.ICE_CAVE) {
							materialOverride.specularColor = GFX.WHITE;
							materialOverride.specularTexture = true;
							materialOverride.specularWeight = 32;
						}
					} else if (obj.texgen[index] == TEXGEN.TERRAIN) {
						materialOverride = OpaqueGeometryBatcher.genMaterial(obj.texgen[index].texgenTexture, 0);
					} else {
						throw new RuntimeException("Texgen " + obj.texgen[index] + " not implemented...");
					}
					// The override shares the entity's color array, so color edits show up without
					// regenerating the material.
					materialOverride.diffuseColor = obj.color;
					// Units are rebuilt when leaving exporter materials or when the new override
					// would batch differently from the old one.
					if (model.useMaterials || Material.renderBatchComparator.compare(oldOverride, materialOverride) != 0) {
						obj.invalidateRenderUnits();
					}
					model.useMaterials = false;
				}
				materialOverrideOutdated = false;
			}
		}

		/**
		 * Invalidates this model state (for 'uncreating')
		 */
		public void invalidate() {
			if (model != null)
				model.isInUse = false;
			model = null;
			transformed = false;
			transformOutdated = true;
			texCoordsOutdated = true;
			materialOverride = null;
			materialOverrideOutdated = true;
		}
	}

	// ---------------------------------------------------------------- begin
	// editor methods

	@Override
	public void setModel(int slot, String newModelName, String mtllibOverride) {
		TEXGEN oldTexgen = texgen[slot];
		objNames[slot] = newModelName;
		// Editor material names equal to a texgen constant select that texgen instead of a real
		// mtllib, and the override is cleared; any other string stays as an mtllib with texgen
		// OFF.
		if (mtllibOverride != null && mtllibOverride.equals(TEXGEN.CAVE.toString())) {
			texgen[slot] = TEXGEN.CAVE;
			mtllibOverride = null;
		} else if (mtllibOverride != null && mtllibOverride.equals(TEXGEN.G_CAVE.toString())) {
			texgen[slot] = TEXGEN.G_CAVE;
			mtllibOverride = null;
		} else if (mtllibOverride != null && mtllibOverride.equals(TEXGEN.LAVA_CAVE.toString())) {
			texgen[slot] = TEXGEN.LAVA_CAVE;
			mtllibOverride = null;
		} else if (mtllibOverride != null && mtllibOverride.equals(TEXGEN.ICE_CAVE.toString())) {
			texgen[slot] = TEXGEN.ICE_CAVE;
			mtllibOverride = null;
		} else if (mtllibOverride != null && mtllibOverride.equals(TEXGEN.TERRAIN.toString())) {
			texgen[slot] = TEXGEN.TERRAIN;
			mtllibOverride = null;
		} else if (mtllibOverride != null && mtllibOverride.equals(TEXGEN.PLAIN.toString())) {
			texgen[slot] = TEXGEN.PLAIN;
			mtllibOverride = null;
		} else {
			// Otherwise, use the model's materials
			texgen[slot] = TEXGEN.OFF;
			if (mtllibOverride != null && mtllibOverride.equals(TEXGEN.OFF.toString()))
				mtllibOverride = null;
		}
		objNames[slot] = newModelName;
		objNameChanged[slot] = true;
		// This is a reference comparison of the strings, so an equal but distinct override string
		// also marks the material as changed, which only causes extra regeneration.
		if (texgen[slot] != oldTexgen || mtllibOverrides[slot] != mtllibOverride)
			materialChanged[slot] = true;
		mtllibOverrides[slot] = mtllibOverride;
		// Any model change can alter which slots share a state, so the redirect is recomputed on
		// the next model() call.
		redirectOutdated = true;
	}

	@Override
	public Model getModel(int slot) {
		ModelState s = model(slot);
		return s == null ? null : s.model;
	}

	@Override
	public String getModelName(int slot) {
		return objNames[slot];
	}

	@Override
	public boolean allowModelNull(int slot) {
		return slot != SLOT_MODEL;
	}

	@Override
	public int getNumModelSlots() {
		return NUM_MODEL_SLOTS;
	}

	@Override
	public String getModelFilter() {
		return null;
	}

	@Override
	public String getMTL(int slot) {
		if (texgen[slot] == TEXGEN.OFF)
			return mtllibOverrides[slot];
		else
			return texgen[slot].toString();
	}

	@Override
	public String[] getSpecialMTLs() {
		return new String[] { TEXGEN.PLAIN.toString(), TEXGEN.TERRAIN.toString(), TEXGEN.CAVE.toString(),
				TEXGEN.G_CAVE.toString(), TEXGEN.LAVA_CAVE.toString(), TEXGEN.ICE_CAVE.toString() };
	}

	@Override
	public String getModelDescription(int slot) {
		if (slot == SLOT_MODEL)
			return "Highpoly";
		else if (slot == SLOT_LOWPOLYMODEL)
			return "Lowpoly";
		else
			return "Collision";
	}

	@Override
	public void setTexture(int slot, Tex newTexture, int subImage) {
		tex = newTexture;
		image = subImage;
		for (int i = 0; i < NUM_MODEL_SLOTS; i++) {
			if (texgen[i] == TEXGEN.PLAIN && m[i] != null) {
				m[i].materialOverrideOutdated = true;
			}
		}
	}

	@Override
	public Tex getTexture(int slot) {
		return tex;
	}

	@Override
	public int getSubImage(int slot) {
		return (int) image;
	}

	@Override
	public boolean allowTextureNull(int slot) {
		return true;
	}

	@Override
	public String getTextureDescription(int slot) {
		return "Plain material texture";
	}

	@Override
	public int getNumTextureSlots() {
		return 1;
	}

	@Override
	public String getTextureFilter() {
		return null;
	}

	@Override
	public void setRepeat(int slot, float hRepeat, float vRepeat) {
		this.hRepeat = hRepeat;
		this.vRepeat = vRepeat;
	}

	@Override
	public float getHRepeat(int slot) {
		return hRepeat;
	}

	@Override
	public float getVRepeat(int slot) {
		return vRepeat;
	}

	@Override
	public double getMinimumX() {
		validateCollisionGeometry();
		return pos.x() + minX;
	}

	@Override
	public double getMinimumY() {
		validateCollisionGeometry();
		return pos.y() + minY;
	}

	@Override
	public double getMinimumZ() {
		validateCollisionGeometry();
		return pos.z() + minZ;
	}

	@Override
	public double getMaximumX() {
		validateCollisionGeometry();
		return pos.x() + maxX;
	}

	@Override
	public double getMaximumY() {
		validateCollisionGeometry();
		return pos.y() + maxY;
	}

	@Override
	public double getMaximumZ() {
		validateCollisionGeometry();
		return pos.z() + maxZ;
	}

	@Override
	public void setMotionAxis(MotionAxis newMotionAxis) {
		this.motionAxis = newMotionAxis;

	}

	@Override
	public MotionAxis getMotionAxis() {
		return motionAxis;
	}

	@Override
	public void setImageSpeed(int slot, float imageSpeed) {
		this.imageSpeed = imageSpeed;
	}

	@Override
	public float getImageSpeed(int slot) {
		return imageSpeed;
	}

	@Override
	public byte getSonancyPriority() {
		return 0;
	}

	@Override
	public Sonancy getNoise(V3D normal, int aux) {
		if (texgen[SLOT_COLLISIONMODEL] == TEXGEN.OFF)
			return Sonancy.getSonancyFor(model(SLOT_COLLISIONMODEL).model.getMaterialForFace(aux).diffuseTex);
		else if (texgen[SLOT_COLLISIONMODEL] == TEXGEN.PLAIN)
			return Sonancy.getSonancyFor(tex);
		else if (texgen[SLOT_COLLISIONMODEL] == TEXGEN.TERRAIN)
			return Sonancy.Dirt;
		else if (texgen[SLOT_COLLISIONMODEL] == TEXGEN.ICE_CAVE)
			return normals[aux].z() > 0.7071 ? Sonancy.Snow : Sonancy.Rock;
		return Sonancy.Rock;
	}

	@Override
	public Obstruction getObstruction() {
		return unobstructive;
	}

	@Override
	public void setObstruction(Obstruction obs) {
		this.unobstructive = obs;
	}

	@Override
	public void setFriction(double f) {
		friction = f;
	}

	@Override
	public double getFriction() {
		return friction;
	}

	@Override
	public boolean hasDoubleSidedFaces() {
		validateDoubleSidedFaces();
		if (hasDoubleSidedFaces == 1)
			return true;
		return false;
	}

	@Override
	public void getAnchorNames(Set<String> output) {
		Model model = model(SLOT_MODEL).model;

		String[] groupNames = model.getVertexGroups();
		boolean[] coverage = new boolean[groupNames.length];
		int coverageN = 0;

		int[][] mems = model.getVertexGroupMemberships();
		for (int i = 0; i < mems.length; i++) {
			for (int j = 0; j < mems[i].length; j++) {
				int gid = mems[i][j];
				if (!coverage[gid]) {
					output.add(groupNames[gid]);
					coverage[gid] = true;
					coverageN++;
					// This stops once every group has been seen, so large meshes need not scan
					// every remaining vertex.
					if (coverageN >= groupNames.length) {
						// Filled everything
						return;
					}
				}
			}
		}
	}

	@Override
	public V3D getAnchorPoint(String name) {
		Model model = model(SLOT_MODEL).model;

		// Find the group ID corresponding to this name:
		int gid = -1;
		String[] groupNames = model.getVertexGroups();
		for (int i = 0; i < groupNames.length; i++) {
			if (groupNames[i].equals(name)) {
				gid = i;
				break;
			}
		}

		if (gid == -1) {
			// Did not find
			return null;
		}

		// Now we can figure out which vertices are involved and their weights, if any.
		int[][] mems = model.getVertexGroupMemberships();
		float[][] wts = model.getVertexGroupWeights();
		float[] vData = model.getVertices();
		IntList verts = new IntList(4);
		IntList vgno = new IntList(4);
		boolean hasWeight = false;
		for (int i = 0; i < mems.length; i++) {
			for (int j = 0; j < mems[i].length; j++) {
				if (mems[i][j] == gid) {
					verts.add(i);
					vgno.add(j);
					if (wts[i][j] > 0)
						hasWeight = true;
					// Each vertex is counted at most once per group, and vgno remembers which
					// membership slot holds its weight.
					break;
				}
			}
		}

		V3D anchorPoint = new V3D();
		if (hasWeight) {
			double totalWeight = 0;
			for (int k = 0; k < verts.length; k++) {
				int vid = verts.data[k];
				// Negative weights count as zero; the positive-weight check above ensures
				// totalWeight is above zero here.
				float weight = Math.max(0, wts[vid][vgno.data[k]]);
				anchorPoint.mad(vData[vid * 3], vData[vid * 3 + 1], vData[vid * 3 + 2], weight);
				totalWeight += weight;
			}
			anchorPoint.multiply(1 / totalWeight);
		} else {
			for (int k = 0; k < verts.length; k++) {
				int vid = verts.data[k];
				anchorPoint.add(vData[vid * 3], vData[vid * 3 + 1], vData[vid * 3 + 2]);
			}
			// Vertices are averaged unweighted when no weight is positive; a group with no member
			// vertices gives a division by zero.
			anchorPoint.multiply(1 / ((double) verts.length));
		}
		// Anchors come from untransformed vertices, so they are moved into world space with the
		// current basis, scale and position.
		transform(anchorPoint);
		return anchorPoint;
	}

	@Override
	public float getRestSpeedStickiness() {
		return restSpeedStickiness;
	}

	@Override
	public void setRestSpeedStickiness(float f) {
		restSpeedStickiness = f;
	}

	@Override
	public boolean isNonTerrain() {
		return nonTerrain;
	}
}
