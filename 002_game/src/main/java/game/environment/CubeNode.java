/*
 * Builds one box-shaped segment of a tunnel network as a terrain entity, taking its eight corners
 * from linked neighbouring segments. updateNeighbours picks two links. The next segment supplies
 * this segment's front corners from its own back corners. A snap target, if any, supplies the back
 * corners from one of its side walls. genData turns the corners into an open-wall mask, a bounding
 * box and twelve triangles, two per face; ground, collision, inside tests and model building
 * regenerate these whenever triangles is null. A transform change re-picks links nearby and
 * invalidates nodes up to two ordinary links away, because their corners and smoothed normals can
 * depend on this one.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.EffectDepthUnmasker;
import game.Entity;
import game.SphereEntity;
import game.WorldEditor;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.Tex;
import graphics.VertexF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mechanics.CaveLinkable;
import mechanics.GameTriangle;
import mechanics.Obstruction;
import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.SectionAnalysisAABB;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.Calc;
import util.V3D;

/**
 * Implements linking, editing, terrain and batched rendering on one object; links holds every cave
 * link, while cubeLinks holds only the CubeNode ones.
 */
public class CubeNode extends Entity implements Placeable,
		CaveLinkable, FreeRotateable, Scaleable, Customizable,
		Texturable.TextureRepeatable, Texturable.TextureOffsettable, RegisteredTerrain.UnobstructiveTerrain,
		RegisteredTerrain.NoisyTerrain, StartResettable, Colorable, RenderUnitOwner.Mixed {

	
	/**
	 * Editor settings; setParameterValue and getParameterValue map each constant to one field.
	 */
	enum Parameters { SNAP, IS_ENTRANCE, EXPLICIT_NEXT, TEXTURE_ROTATION,
		DOUBLE_SIDED, TRANSPARENT, SMOOTH_THRESHOLD, FORWARD_SNAP, SNAP_ROTATION }



	final Linkable.LinkState links;
	/**
	 * nextIndex and snapIndex are positions in this list, so they only describe the list as it was
	 * when updateNeighbours last ran.
	 */
	ArrayList<CubeNode> cubeLinks;
	/**
	 * Local axes: x runs back to front, y left to right, z down to up, as getPoint and the face
	 * layout use them. The getters return these objects themselves, not copies.
	 */
	V3D x, y, z;
	/**
	 * Face indices:
	 *		0:-x(back/opposite side)
	 *		1:x(front)
	 *		2:-y(left/opposite side)
	 *		3:y(right)
	 *		4:-z(down/opposite side)
	 *		5:z(top)
	 */
	byte wallMask, snapRotation, nextIndex, snapIndex, textureRotation;
	/**
	 * traversed is only stored and reported; isStarted is set by start, cleared by reset, and
	 * hides the editor direction line while set.
	 */
	boolean snap, forwardSnap, isEntrance, doubleSided, isTransparent, traversed, isStarted;


	/**
	 * Indices into refTexCoords: tur (1,0), tul (0,0), tdl (0,1), tdr (1,1); rotating a texture
	 * shifts these indices around the cycle.
	 */
	static byte tur = 0, tul = 1, tdl = 2, tdr = 3;
	static float[][] refTexCoords = new float[][] { { 1, 0 }, { 0, 0 }, { 0, 1 }, { 1, 1 } };

	/**
	 * One half of a face: its corners, the face index used for texture slots, the face's wall bit,
	 * and three refTexCoords indices already shifted by textureRotation.
	 */
	class Triangle extends GameTriangle {

		byte wallIndex, mask;
		byte t0, t1, t2;

		/**
		 * Right, front and up faces (masks 2, 1, 4) shift by minus textureRotation, the others by
		 * plus. Values -1 to -4 leave left and right unshifted; values below -4 leave up and down
		 * unshifted. Example: back face (mask 8), textureRotation 1, corner tul (1) becomes 1 + 1
		 * = 2 before wrapping with Calc.cyclic.
		 */
		Triangle(int w, byte m, V3D v0, V3D v1, V3D v2, byte t0, byte t1, byte t2) {
			super(v0, v1, v2);
			wallIndex = (byte) w;
			mask = m;

			byte multiplier;
			if (textureRotation < 0 && textureRotation >= -4 &&
					(m == 2 || m == 16)) {
				multiplier = 0;
			}
			else if (textureRotation < -4 && (m == 4 || m == 32)) {
				multiplier = 0;
			}
			else if (m == 2 || m == 1 || m == 4) {
				multiplier = -1;
			}
			else {
				multiplier = 1;
			}

			this.t0 = (byte) Calc.cyclic(t0 + multiplier*textureRotation, 4);
			this.t1 = (byte) Calc.cyclic(t1 + multiplier*textureRotation, 4);
			this.t2 = (byte) Calc.cyclic(t2 + multiplier*textureRotation, 4);
		}

		/**
		 * Adds the three vertices to model part modelIndex only when this wall is open. The
		 * reference texture pair is cloned first, so the shared static table is never passed to
		 * the Calc helpers; it is scaled by the face's repeat and then shifted by its offset.
		 */
		void appendModel(int modelIndex){

			float texC0[] = Calc.addOptFirst(
					Calc.multiplyEachOpt(refTexCoords[t0].clone(), texRepeat[wallIndex]),
					texOffset[wallIndex], 1);
			float texC1[] = Calc.addOptFirst(
					Calc.multiplyEachOpt(refTexCoords[t1].clone(), texRepeat[wallIndex]),
					texOffset[wallIndex], 1);
			float texC2[] = Calc.addOptFirst(
					Calc.multiplyEachOpt(refTexCoords[t2].clone(), texRepeat[wallIndex]),
					texOffset[wallIndex], 1);

			float[] v01f,v11f,v21f;
			// Smoothing runs only below 1; at the default 1.0 every vertex takes the flat face
			// normal. Otherwise each vertex is averaged from triangles touching it in this node
			// and its linked nodes.
			if (smoothThreshold < 1) {
				ArrayList<Triangle> neighbors0 = new ArrayList<Triangle>(6 * (1 + links.size()));
				ArrayList<Triangle> neighbors1 = new ArrayList<Triangle>(6 * (1 + links.size()));
				ArrayList<Triangle> neighbors2 = new ArrayList<Triangle>(6 * (1 + links.size()));
				collectNeighbors(neighbors0, neighbors1, neighbors2, CubeNode.this, new HashSet<Long>(), 2);

				v01f = greedyMatch(normal,neighbors0);
				v11f = greedyMatch(normal,neighbors1);
				v21f = greedyMatch(normal,neighbors2);
			}
			else {
				v01f = v11f = v21f = normal.toFloat();
			}


			if((wallMask & mask) != 0) {
				model[modelIndex].addVertex(new VertexF(v0.toFloat(), v01f, null, texC0, null));
				model[modelIndex].addVertex(new VertexF(v1.toFloat(), v11f, null, texC1, null));
				model[modelIndex].addVertex(new VertexF(v2.toFloat(), v21f, null, texC2, null));
				model[modelIndex].triangle(true);

				// The back copy reuses the same positions and texture coordinates with every
				// normal negated, and is closed with triangle(false) instead of triangle(true).
				if (doubleSided) {

					float[] v00f,v10f,v20f;
					if (smoothThreshold < 1) {
						v00f = Calc.multiply(v01f, -1);
						v10f = Calc.multiply(v11f, -1);
						v20f = Calc.multiply(v21f, -1);
					}
					else {
						v00f = v10f = v20f = Calc.multiply(v01f, -1);
					}

					model[modelIndex].addVertex(new VertexF(v0.toFloat(), v00f, null, texC0, null));
					model[modelIndex].addVertex(new VertexF(v1.toFloat(), v10f, null, texC1, null));
					model[modelIndex].addVertex(new VertexF(v2.toFloat(), v20f, null, texC2, null));
					model[modelIndex].triangle(false);
				}
			}
		}

		/**
		 * Walks the CubeNode link graph depth first, generating a node's triangles on demand. A
		 * step to a node not snapped to or from the current one costs one unit of freeDepth; snap
		 * steps are free while some depth remains. So from 2 it reaches nodes two ordinary links
		 * away, and the traversed IDs stop revisits.
		 */
		private void collectNeighbors(ArrayList<Triangle> neighbors0, ArrayList<Triangle> neighbors1, ArrayList<Triangle> neighbors2,
				CubeNode cubeNode, HashSet<Long> traversed, int freeDepth) {

			if (cubeNode.triangles == null) {
				cubeNode.genData();
			}

			collectNeighbors(neighbors0, v0, cubeNode.wallMask, cubeNode.triangles);
			collectNeighbors(neighbors1, v1, cubeNode.wallMask, cubeNode.triangles);
			collectNeighbors(neighbors2, v2, cubeNode.wallMask, cubeNode.triangles);

			traversed.add(cubeNode.getID());

			for (CubeNode n : cubeNode.cubeLinks) {
				if (!traversed.contains(n.getID()) && freeDepth > 0) {
					int d = freeDepth;
					if (n != cubeNode.getSnapNode() && n.getSnapNode() != cubeNode) {
						d--;
					}
					collectNeighbors(neighbors0, neighbors1, neighbors2, n, traversed, d);
				}
			}
		}

		/**
		 * A candidate counts when its wall is open in the owning node's wallMask and any of its
		 * corners lies within squared distance 0.1 of vert (about 0.32 units). Corners computed
		 * separately by neighbouring nodes therefore still match when they differ slightly.
		 */
		private void collectNeighbors(ArrayList<Triangle> neighbors, V3D vert, byte wallMask, Triangle[] candidates) {
			for (Triangle t : candidates) {
				// Skip this triangle itself
				if (t == this) {
					continue;
				}

				if ((wallMask & t.mask) != 0 && 
						(vert.sqDistance(t.v0) < 0.1 ||
								vert.sqDistance(t.v1) < 0.1 ||
								vert.sqDistance(t.v2) < 0.1)) {
					neighbors.add(t);
				}
			}
		}

		/**
		 * Finds all neighbors with dot-products near one with the first normal, 
		 * then all neighbours of those, recursively.
		 * And then adds as the new normal.  
		 * @param initNormal The first normal
		 * @param neighbors The neighbours to attempt matches
		 * @return The combined normal vector
		 */
		private float[] greedyMatch(V3D initNormal, ArrayList<Triangle> neighbors) {
			ArrayList<V3D> prior = new ArrayList<V3D>();
			V3D normal = initNormal.clone();
			prior.add(initNormal);// Yes, shares memory, just don't modify it

			// Full passes repeat until one adds nothing, so a neighbour can join through an
			// accepted neighbour, not only through the first normal. Example, threshold 0.5, first
			// normal (0,0,1): (0,0.6,0.8) joins with dot 0.8. Then (0,1,0), with dot 0 to the
			// first but 0.6 to the joined one, joins too. The sum (0,1.6,1.8) is normalized.
			// Accepted triangles are removed from the caller's list.
			boolean change = true;
			while (change) {
				change = false;
				for (Iterator<Triangle> it = neighbors.iterator(); it.hasNext();) {
					// n/t/r shares memory, do not modify
					V3D n = it.next().normal;
					for (V3D p : prior) {// Yes, shares memory, only use read-operations
						if (p.dot(n) > smoothThreshold) {
							normal.add(n);
							// The break right after prior.add is required: continuing the for-each
							// over prior after adding to it would throw
							// ConcurrentModificationException. it.remove keeps each neighbour from
							// being summed twice.
							prior.add(n);
							it.remove();
							change = true;
							break;
						}
					}
				}
			}

			return normal.normalize().toFloat();
		}

	}

	/**
	 * Dot-product threshold for greedyMatch; only values below 1 enable smoothing.
	 */
	float smoothThreshold = 1.0f;
	/**
	 * Name of the linked node to prefer as next; empty means choose by position.
	 */
	String explicitNext = "";
	Obstruction unobstructive;
	/**
	 * Bounding box of the eight corners widened by one unit per side, set by genData and current
	 * only while triangles is non-null.
	 */
	float minX,minY,minZ,maxX,maxY,maxZ;
	/**
	 * Distinct-texture parts, paired by index with modelTextures.
	 */
	HPRF[] model;// For model part composition
	Tex[] modelTextures;// For model part composition
	/**
	 * Indexed by face index 0 to 5 as in getTextureDescription; null entries are allowed.
	 */
	Tex[] textures;
	/**
	 * Per-face {horizontal, vertical} pairs; offsets start at zero and repeats at one.
	 */
	float[][] texOffset;
	float[][] texRepeat;
	/**
	 * Face f occupies slots 2f and 2f+1; null means genData must run before geometry, bounds or
	 * the wall mask are read.
	 */
	Triangle[] triangles;// For neighbour-knowledge
	/**
	 * Paired by index with model; renderUnitsOutdated makes the next validateRenderUnits create or
	 * update them.
	 */
	RenderUnit[] renderUnits;
	boolean renderUnitsOutdated;




	/**
	 * Starts with every wall bit set, no next or snap node and world-aligned axes, then registers
	 * itself with World.me as terrain during construction.
	 */
	public CubeNode(V3D pos, @PN("xScale") float xScale,
			@PN("yScale") float yScale) {
		super(pos, 2147483636);
		links = new Linkable.LinkState(this);
		cubeLinks = new ArrayList<CubeNode>();

		this.xScale = xScale;
		this.yScale = yScale;

		x = V3D.X.clone();
		y = V3D.Y.clone();
		z = V3D.Z.clone();

		wallMask = ~0;
		nextIndex = snapIndex = -1;
		textureRotation = 0;
		model = null;
		modelTextures = null;
		isTransparent = false;
		unobstructive = Obstruction.NEAR_ONLY;
		doubleSided = false;
		triangles = null;
		renderUnits = null;
		renderUnitsOutdated = true;

		textures = new Tex[6];
		texOffset = new float[6][2];

		texRepeat = new float[6][2];
		Arrays.fill(texRepeat[0], 1);
		Arrays.fill(texRepeat[1], 1);
		Arrays.fill(texRepeat[2], 1);
		Arrays.fill(texRepeat[3], 1);
		Arrays.fill(texRepeat[4], 1);
		Arrays.fill(texRepeat[5], 1);

		World.me.addTerrain(this);
	}

	/**
	 * When other already lists this node, the link is only recorded here. Otherwise it is recorded
	 * if accepted and other is asked to link back. A CubeNode peer then sees this node listed and
	 * stops instead of calling back again. If the peer refuses, both lists are rolled back and the
	 * failure is rethrown wrapped.
	 */
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		if (!acceptLink(other)) {
			throw new IllegalArgumentException("Mutual link impossible: " + this + " and " + other);
		}
		boolean mutual = Arrays.asList(other.getLinks()).contains(this);
		if (mutual) {
			links.addLink(other);
		}
		else {
			links.addIfAccepted(this, other);
		}
		if (other instanceof CubeNode) {
			cubeLinks.add((CubeNode) other);
		}
		if (!mutual) {
			try {
				other.addLink(this);
			} catch (IllegalArgumentException e) {
				links.breakLink(other);
				cubeLinks.remove(other);
				System.err.println("Unexpected Failure:");
				e.printStackTrace();
				throw new IllegalArgumentException("Unexpected Failure: ", e);
			}
		}
	}

	/**
	 * Refusal is signalled by IllegalArgumentException, not by false, so this method only ever
	 * returns true.
	 */
	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		if (!(source instanceof CubeNode) && !Linkable.LinkState.isCaveLinkable(source)) {
			throw new IllegalArgumentException(this + " can only be linked to tunnel/cave network!");
		}
		return true;
	}

	/**
	 * Asks other to drop its side only while other still lists this node, which ends the mutual
	 * calls after one round. A CubeNode missing from cubeLinks is reported on standard error, not
	 * thrown.
	 */
	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
		if (other instanceof CubeNode) {
			boolean o = cubeLinks.remove(other);
			if (!o) {
				System.err.println("Error in removing tunnel vertex");
			}
		}
		if (Arrays.asList(other.getLinks()).contains(this)) {
			other.breakLink(this);
		}
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	/**
	 * Counts every link, not only CubeNodes.
	 */
	@Override
	public boolean hasCaveLinks() {
		if (links.size() > 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Rebuilds cubeLinks in the given order so it stays the CubeNode subset of links; stored next
	 * and snap indices are not recomputed here.
	 */
	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
		cubeLinks.clear();
		for (Linkable l : links) {
			if (l instanceof CubeNode) {
				cubeLinks.add((CubeNode) l);
			}
		}
	}

	@Override
	public Object push(Linkable source, Object message) {
		// CubeNodes currently does not receive messages
		return false;
	}

	@Override
	public void sendInitialMessage() {
		// No triggering, no messages
	}

	/**
	 * The z extent lives in the xScale field: setScale writes zScale there and getZScale reads it
	 * back as getPoint's half size along z; the xScale argument is not stored.
	 */
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = zScale;
		this.yScale = yScale;
	}

	@Override
	public float getZScale() {
		return xScale;
	}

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

	@Override
	public boolean isBarrier() {
		return false;
	}

	@Override
	public boolean isEntrance() {
		return isEntrance;
	}

	@Override
	public void setTraversed(boolean t) {
		traversed = t;
	}

	@Override
	public boolean isTraversed() {
		return traversed;
	}

	/**
	 * Without a next segment there is no volume, so the result is false at once. A point passes
	 * when it is inside the slack-widened box, and within slack of lying behind the next node's
	 * back plane and in front of this node's. It must also not lie beyond both triangles of any
	 * side, up or down face.
	 */
	@Override
	public boolean isInside(V3D position, double slack) {
		if (!hasNext()) {
			return false;
		}

		// Near test (bounding box widened by slack)
		if (triangles == null) {
			genData();
		}
		if (position.x() < minX - slack || position.y() < minY - slack || position.z() < minZ - slack ||
				position.x() > maxX + slack || position.y() > maxY + slack || position.z() > maxZ + slack) {
			return false;
		}

		// Passed test, getting in depth computing
		CubeNode n = getNext();
		V3D off = position.clone().sub(n.pos);
		if (off.dot(n.x) > slack) {
			return false;
		}
		off.set(position).sub(pos);
		if (off.dot(x) < -slack) {
			return false;
		}

		// i takes 4, 6, 8, 10: the first triangle of left, right, down and up. A face's corners
		// can come from different nodes and need not be coplanar, so a point is rejected only when
		// it is more than slack on the negative side of both halves' normals.
		for (int i = 4; i <= 10; i += 2) {
			off.set(position).sub(triangles[i].v0);

			V3D off2 = position.clone().sub(triangles[i + 1].v0);
			if (off.dot(triangles[i].normal) < -slack &&
					off2.dot(triangles[i + 1].normal) < -slack) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only objects with vetoMask set are tested; each one inside gets this node's section bits
	 * ORed into fullMask.
	 */
	@Override
	public void getMasksFor(List<SectionAnalysisAABB> objects, double slack) {
		for (SectionAnalysisAABB obj : objects) {
			if (!obj.vetoMask) {
				continue;
			}
			if (isInside(obj.position, slack)) {
				obj.fullMask.or(getSectionMask().bitFieldReadOnly());
			}
		}
	}

	@Override
	public void transformationChanged(byte mask) {
		update();
	}

	/**
	 * Builds the model and render units now rather than at first render; does nothing while
	 * invisible.
	 */
	@Override
	public void forceEagerEvaluation() {
		validateRenderUnits();
	}

	/**
	 * Re-picks next and snap nodes here and in each direct CubeNode link, since their choices
	 * depend on this node's position and axes. Then it drops cached geometry up to two ordinary
	 * links away, the reach collectNeighbors uses for smoothing.
	 */
	private void update() {
		// Update this and neighbors
		updateNeighbours();
		for (CubeNode n: cubeLinks) {
			n.updateNeighbours();
		}
		invalidateNeighbors(this, new HashSet<Long>(), 2);
	}

	/**
	 * Same traversal and depth rule as collectNeighbors.
	 */
	private void invalidateNeighbors(CubeNode cubeNode, HashSet<Long> traversed, int freeDepth) {
		cubeNode.invalidate();

		traversed.add(cubeNode.getID());

		for (CubeNode n : cubeNode.cubeLinks) {
			if (!traversed.contains(n.getID()) && freeDepth > 0) {
				int d = freeDepth;
				if (n != cubeNode.getSnapNode() && n.getSnapNode() != cubeNode) {
					d--;
				}
				invalidateNeighbors(n, traversed, d);
			}
		}
	}

	/**
	 * Frees OpenGL models and batcher units and clears triangles; genData and genModel rebuild
	 * them when triangles or model is next found null. wallMask and the bounds keep their old
	 * values until genData runs again.
	 */
	private void invalidate() {
		// Destroy render units
		if (renderUnits != null) {
			for (RenderUnit r : renderUnits) {
				r.destroy();
			}
			renderUnits = null;
			renderUnitsOutdated = true;
		}
		// Delete model
		if (model != null) {
			for (HPRF m : model) {
				m.dispose(GFX.gl);
			}
			model = null;
			modelTextures = null;
		}
		// Delete triangles
		triangles = null;
	}

	/**
	 * Releases only this node's cached geometry; linked nodes keep theirs.
	 */
	@Override
	public void destroy() {
		super.destroy();
		invalidate();
	}

	private boolean hasNext() {
		if (nextIndex != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Null without a next node; otherwise nextIndex is looked up in cubeLinks.
	 */
	private CubeNode getNext() {
		if (nextIndex == -1) {
			return null;
		}
		return cubeLinks.get(nextIndex);
	}

	/**
	 * Corner index bits: 1 selects front over back, 2 right over left, 4 up over down, matching
	 * the *_INDEX constants. With a next node, front corners are that node's matching back
	 * corners, so adjoining segments share vertices. Calls recurse through next and snap nodes;
	 * snapping to itself or to its predecessor throws IllegalStateException.
	 */
	private V3D getPoint(int index) {
		if (snapIndex == -1) {
			if ((index & 1) != 0 && hasNext()) {
				return getNext().getPoint(index & (~1));// Equals using same positions on old end
			}
			// Example: index 6 (BRU) gives pos + y*yScale + z*zScale. Without a next node, front
			// indices also arrive here and coincide with the back corners.
			byte yDir = (byte) (((index & 2) != 0) ? 1 : -1);
			byte zDir = (byte) (((index & 4) != 0) ? 1 : -1);
			return pos.clone().add(y, yDir*getYScale()).add(z, zDir*getZScale());
		}
		else {
			if ((index & 1) != 0) {
				return (hasNext() ? getNext() : this).getPoint(index & 6);// Equals using same positions on other end
			}

			// Snapped back corners lie on the side wall of one that faces along this node's x,
			// spanning from one to its next node two.
			CubeNode one = cubeLinks.get(snapIndex);
			if (one == this) {
				throw new IllegalStateException(this + " snaps to itself");
			}
			Wall w = one.getFacingSide(x, forwardSnap);
			CubeNode two = (one.hasNext() ? one.getNext() : one);
			if (two == this) {
				throw new IllegalStateException(this + " snaps to its previous node: "+two);
			}

			int rIndex;
			// snapRotation steps around the back face in the order 0, 2, 6, 4 (down-left,
			// down-right, up-right, up-left). Example: index 2 with snapRotation 1 is position 1,
			// plus 1 gives 2, which converts back to 6. Only the low two bits of am are read, so
			// steps wrap modulo 4, negative values included.
			if (snapRotation == 0) {
				rIndex = index;
			}
			else {
				// Extract relevant bits:(cyclic: 0, 1, 3, 2, 0, ...)
				int a4 = (index & 4) >>> 2;
				int a2 = (index & 2) >>> 1;

				// Normalize: (0, 1, 3, 2, 0, ...) --> (0, 1, 2, 3, 0, ...) 
				int am = (a4 << 1) + (a4 ^ a2);

				am += snapRotation;

				// Revert normalization
				int am2 = (am & 2) >>> 1;
				int am1 = am & 1;
				rIndex = (am2 << 2) | ((am2 ^ am1) << 1);
			}

			// On a right or left wall the y bit of rIndex picks one or two and the z bit keeps the
			// height; on an up or down wall the roles swap. forwardSnap swaps which node each bit
			// value selects. Example: forwardSnap, RIGHT, rIndex 6 returns two's corner 6.
			if (forwardSnap) {
				if (w == Wall.RIGHT) {
					return ((rIndex & 2) != 0 ? two : one).getPoint(rIndex & 4 | 2);// Equals using same positions on other end
				}
				else if (w == Wall.LEFT) {
					return ((rIndex & 2) != 0 ? one : two).getPoint(rIndex & 4);// Reversed
				}
				else if (w == Wall.UP) {
					return ((rIndex & 4) != 0 ? two : one).getPoint(rIndex & 2 | 4);// Equals using same positions on other end
				}
				else if (w == Wall.DOWN) {
					return ((rIndex & 4) != 0 ? one : two).getPoint(rIndex & 2);// Reversed
				}
			}
			else {
				if (w == Wall.RIGHT) {
					return ((rIndex & 2) != 0 ? one : two).getPoint(rIndex & 4 | 2);// Reversed
				}
				else if (w == Wall.LEFT) {
					return ((rIndex & 2) != 0 ? two : one).getPoint(rIndex & 4);// Equals using same positions on other end
				}
				else if (w == Wall.UP) {
					return ((rIndex & 4) != 0 ? one : two).getPoint(rIndex & 2 | 4);// Reversed
				}
				else if (w == Wall.DOWN) {
					return ((rIndex & 4) != 0 ? two : one).getPoint(rIndex & 2);// Equals using same positions on other end
				}
			}

			throw new RuntimeException("Not a side: "+w);
		}
	}

	/**
	 * A candidate becomes next when it lies ahead along x and its own x also points away from this
	 * node, if none is chosen yet. It also becomes next when its name equals explicitNext, which
	 * can replace an earlier pick. Nodes that snap without forwardSnap, or whose explicitNext
	 * names this node, are never chosen. A forward-snapping node takes no next.
	 */
	private void updateNeighbours() {
		nextIndex = snapIndex = -1;
		for (byte i = 0; i < cubeLinks.size(); i++) {
			CubeNode n = cubeLinks.get(i);

			V3D diff = n.pos.clone().sub(pos);
			double dx = diff.dot(x);
			if (forwardSnap) {
				dx *= -1;
			}
			else if ((dx >= 0 && diff.dot(n.x) > 0 && nextIndex == -1 ||
					explicitNext.equals(n.getName())) &&
					(!n.snap || n.forwardSnap) &&
					!n.explicitNext.equals(getName())) {
				nextIndex = i;
			}

			// Snap target: a node at or behind this one (ahead when forwardSnap, since dx was
			// negated) that is not snapping to this node; a later match replaces an earlier one
			// until the loop stops.
			if (dx <= 0 && snap && n.getSnapNode() != this) {
				snapIndex = i;
			}

			// Stops once next is settled, with no explicitNext or on the named node, or at once
			// for forwardSnap, provided the snap target is found or snapping is off.
			if ((nextIndex != -1 && (explicitNext.length() == 0 ||
					explicitNext.equals(cubeLinks.get(nextIndex).getName())) || forwardSnap) &&
					(snapIndex != -1 || !snap)) {
				break;
			}
		}
	}

	/**
	 * Bits in invWallMask mark open walls. The back starts open. The front opens when there is a
	 * next node, an entrance, a forward snap target, or a link that is not a CubeNode.
	 */
	private void genData() {
		byte invWallMask = (byte) (8 | (!hasNext() && !isEntrance &&
				(snapIndex == -1 || !forwardSnap)
				&& links.size() <= cubeLinks.size() ? 0 : 1));

		boolean isFirst = snapIndex == -1;

		// A node snapping onto this one opens the side it attaches to; a node whose next is this
		// one means this node does not start a chain.
		for (int i = 0; i < cubeLinks.size(); i++) {
			CubeNode n = cubeLinks.get(i);
			if (n.getSnapNode() == this) {
				invWallMask |= getFacingSide(n.x, n.forwardSnap).mask;
			}
			else if (n.getNext() == this) {
				isFirst = false;
			}
		}

		// Example: a middle segment with a next node and nothing snapped to it has invWallMask 9,
		// so wallMask keeps right, up, left and down (2, 4, 16, 32).
		wallMask = (byte) ~invWallMask;

		// The first node of a chain keeps its back wall closed
		if (isFirst && !isEntrance && links.size() <= cubeLinks.size()) {
			wallMask |= 8;
		}

		V3D bld = getPoint(0);
		float[] bldv = bld.toFloat();
		V3D fld = getPoint(1);
		float[] fldv = fld.toFloat();
		V3D brd = getPoint(2);
		float[] brdv = brd.toFloat();
		V3D frd = getPoint(3);
		float[] frdv = frd.toFloat();
		V3D blu = getPoint(4);
		float[] bluv = blu.toFloat();
		V3D flu = getPoint(5);
		float[] fluv = flu.toFloat();
		V3D bru = getPoint(6);
		float[] bruv = bru.toFloat();
		V3D fru = getPoint(7);
		float[] fruv = fru.toFloat();

		minX = Calc.min(new float[]{bldv[0],fldv[0],brdv[0],frdv[0],bluv[0],fluv[0],bruv[0],fruv[0]})-1;
		minY = Calc.min(new float[]{bldv[1],fldv[1],brdv[1],frdv[1],bluv[1],fluv[1],bruv[1],fruv[1]})-1;
		minZ = Calc.min(new float[]{bldv[2],fldv[2],brdv[2],frdv[2],bluv[2],fluv[2],bruv[2],fruv[2]})-1;

		maxX = Calc.max(new float[]{bldv[0],fldv[0],brdv[0],frdv[0],bluv[0],fluv[0],bruv[0],fruv[0]})+1;
		maxY = Calc.max(new float[]{bldv[1],fldv[1],brdv[1],frdv[1],bluv[1],fluv[1],bruv[1],fruv[1]})+1;
		maxZ = Calc.max(new float[]{bldv[2],fldv[2],brdv[2],frdv[2],bluv[2],fluv[2],bruv[2],fruv[2]})+1;

		// Slot pairs follow face index times two, which FACE_MASKS, getGround, testCollision,
		// genModel and isInside rely on: back 0, front 2, left 4, right 6, down 8, up 10.
		triangles = new Triangle[12];

		triangles[2] = new Triangle(1, (byte) 1, flu, fld, fru, tul, tdl, tur);
		triangles[3] = new Triangle(1, (byte) 1, frd, fru, fld, tdr, tur, tdl);

		triangles[0] = new Triangle(0, (byte) 8, blu, bru, bld, tur, tul, tdr);
		triangles[1] = new Triangle(0, (byte) 8, brd, bld, bru, tdl, tdr, tul);

		triangles[6] = new Triangle(3, (byte) 2, bru, fru, brd, tur, tul, tdr);
		triangles[7] = new Triangle(3, (byte) 2, frd, brd, fru, tdl, tdr, tul);

		triangles[4] = new Triangle(2, (byte) 16, blu, bld, flu, tul, tdl, tur);
		triangles[5] = new Triangle(2, (byte) 16, fld, flu, bld, tdr, tur, tdl);

		triangles[8] = new Triangle(4, (byte) 32, brd, frd, bld, tdr, tur, tdl);
		triangles[9] = new Triangle(4, (byte) 32, fld, bld, frd, tul, tdl, tur);

		triangles[10] = new Triangle(5, (byte) 4, bru, blu, fru, tur, tul, tdr);
		triangles[11] = new Triangle(5, (byte) 4, flu, fru, blu, tdl, tdr, tul);
	}

	/**
	 * Groups open faces by texture, null being a valid key, and builds one static model per
	 * texture from both triangles of its faces. Example: all faces open, back and front sharing
	 * one texture, the rest null, gives two models. model and modelTextures are filled in the same
	 * loop and stay paired.
	 */
	private void genModel() {
		if (triangles == null) {
			genData();
		}

		HashMap<Tex, ArrayList<Integer>> textureOrganizer = new HashMap<Tex, ArrayList<Integer>>();

		// Calc size
		int numTextures = 0;
		for (int i = 0; i < 6; i++) {
			if ((wallMask & FACE_MASKS[i]) != 0) {
				ArrayList<Integer> texSlots = textureOrganizer.get(textures[i]);
				if (texSlots == null) {
					texSlots = new ArrayList<Integer>();
					textureOrganizer.put(textures[i], texSlots);
					numTextures++;
				}
				texSlots.add(i);
			}
		}

		model = new HPRF[numTextures];
		modelTextures = new Tex[numTextures];

		int m = 0;
		for (Map.Entry<Tex,ArrayList<Integer>> e : textureOrganizer.entrySet()) {
			modelTextures[m] = e.getKey();
			model[m] = GFX.genHPRF(GL2.GL_STATIC_DRAW, 4, true, false, false, true, 
					false,
					getName()+"_model");

			for (Integer slot : e.getValue()) {
				triangles[slot * 2].appendModel(m);
				triangles[slot * 2 + 1].appendModel(m);
			}

			model[m].end();
			m++;
		}
	}

	private CubeNode getSnapNode() {
		if (snapIndex == -1) {
			return null;
		}
		return cubeLinks.get(snapIndex);
	}

	/**
	 * Chooses a side wall from y and z only: the larger magnitude decides, ties go to up or down,
	 * and reversed flips the direction first. Example: dy 0.6, dz -0.8 gives DOWN.
	 */
	private Wall getFacingSide(V3D directionNormalized, boolean reversed) {
		double dy = directionNormalized.dot(y);
		double dz = directionNormalized.dot(z);

		if (reversed) {
			dy *= -1;
			dz *= -1;
		}

		double my = Math.abs(dy);
		double mz = Math.abs(dz);

		if (my > mz) {
			return (dy >= 0) ? Wall.RIGHT : Wall.LEFT;
		}
		else {
			return (dz >= 0) ? Wall.UP : Wall.DOWN;
		}
	}

	/**
	 * Same test for a point, using the unit offset from pos on all three axes; ties fall to the
	 * later axis.
	 */
	Wall getFacingWall(V3D location) {
		V3D offset = location.clone().sub(pos).normalize();

		double dx = offset.dot(x);
		double dy = offset.dot(y);
		double dz = offset.dot(z);
		double mx = Math.abs(dx);
		double my = Math.abs(dy);
		double mz = Math.abs(dz);

		if (mx > my && mx > mz) {
			return (dx >= 0) ? Wall.FRONT : Wall.BACK;
		}
		else if (my > mz) {
			return (dy >= 0) ? Wall.RIGHT : Wall.LEFT;
		}
		else {
			return (dz >= 0) ? Wall.UP : Wall.DOWN;
		}
	}

	@Override
	public void render() {
		validateRenderUnits();
		renderBatchlessGeometry();
	}


	@Override
	public void renderBatchlessGeometry() {
		if (!isStarted && WorldEditor.me.isSelectedOrHighlighted(this)) {
			EffectDepthUnmasker.me.lineBuffer.put(pos, GFX.RED);
			EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(x, 32), GFX.RED);
		}
	}

	/**
	 * Builds the model on demand. When outdated, it registers each part with OpaqueGeometryBatcher
	 * or updates the existing unit's material and color, copying the transparency flag into each
	 * material.
	 */
	private void validateRenderUnits() {
		if (!visible) {
			return;
		}
		if (model == null) {
			genModel();
		}

		if (renderUnitsOutdated) {
			if (model != null) {
				OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
				if (renderUnits  == null) {
					renderUnits = new RenderUnit[model.length];
				}
				for (int m = 0; m < model.length; m++) {
					Material mat = OpaqueGeometryBatcher.genMaterial(modelTextures[m], 0);
					mat.transparentFaces = Material.TransparencyMode.valueOf(isTransparent);
					if (renderUnits[m] == null) {
						renderUnits[m] = otb.putModel(this, model[m], true, mat, color, null, null);
					}
					else {
						renderUnits[m].setTransformation(null, null, mat, color);
					}
				}
			}
			else {
				renderUnits = RenderUnit.NONE;
			}
			renderUnitsOutdated = false;
		}
	}

	/**
	 * Only stores the value: a wrong type throws ClassCastException, unknown names are ignored,
	 * and nothing is rebuilt, so geometry changes appear once the node is invalidated.
	 */
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.IS_ENTRANCE) {
			isEntrance = (Boolean) value;
		}
		else if (propertyName == Parameters.SNAP) {
			snap = (Boolean) value;
		}
		else if (propertyName == Parameters.FORWARD_SNAP) {
			forwardSnap = (Boolean) value;
		}
		else if (propertyName == Parameters.SNAP_ROTATION) {
			snapRotation = (Byte) value;
		}
		else if (propertyName == Parameters.EXPLICIT_NEXT) {
			explicitNext = (String) value;
		}
		else if (propertyName == Parameters.TEXTURE_ROTATION) {
			textureRotation = (Byte) value;
		}
		else if (propertyName == Parameters.DOUBLE_SIDED) {
			doubleSided = (Boolean) value;
		}
		else if (propertyName == Parameters.TRANSPARENT) {
			isTransparent = (Boolean) value;
		}
		else if (propertyName == Parameters.SMOOTH_THRESHOLD) {
			smoothThreshold = (Float) value;
		}
	}

	/**
	 * Returns null for names outside Parameters.
	 */
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.IS_ENTRANCE) {
			return isEntrance;
		}
		else if (propertyName == Parameters.SNAP) {
			return snap;
		}
		else if (propertyName == Parameters.FORWARD_SNAP) {
			return forwardSnap;
		}
		else if (propertyName == Parameters.SNAP_ROTATION) {
			return snapRotation;
		}
		else if (propertyName == Parameters.EXPLICIT_NEXT) {
			return explicitNext;
		}
		else if (propertyName == Parameters.TEXTURE_ROTATION) {
			return textureRotation;
		}
		else if (propertyName == Parameters.DOUBLE_SIDED) {
			return doubleSided;
		}
		else if (propertyName == Parameters.TRANSPARENT) {
			return isTransparent;
		}
		else if (propertyName == Parameters.SMOOTH_THRESHOLD) {
			return smoothThreshold;
		}
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}


	// Ground, Collision
	static final byte BACK_MASK = 8;
	/**
	 * Wall bits shared by wallMask and Triangle.mask: front 1, right 2, up 4, back 8, left 16,
	 * down 32.
	 */
	static final byte FRONT_MASK = 1;
	static final byte LEFT_MASK = 16;
	static final byte RIGHT_MASK = 2;
	static final byte DOWN_MASK = 32;
	static final byte UP_MASK = 4;

	/**
	 * Slot of each face's first triangle, face index times two.
	 */
	static final byte BACK_INDEX = 0;
	static final byte FRONT_INDEX = 2;
	static final byte LEFT_INDEX = 4;
	static final byte RIGHT_INDEX = 6;
	static final byte DOWN_INDEX = 8;
	static final byte UP_INDEX = 10;

	/**
	 * FACE_MASKS[f] is the wall bit of triangles 2f and 2f+1 and of texture slot f.
	 */
	static final byte[] FACE_MASKS = { BACK_MASK, FRONT_MASK, LEFT_MASK, RIGHT_MASK, DOWN_MASK, UP_MASK };

	/**
	 * Corner indices for getPoint, built from its front, right and up bits.
	 */
	static final byte BLD_INDEX = 0;
	static final byte FLD_INDEX = 1;
	static final byte BRD_INDEX = 2;
	static final byte FRD_INDEX = 3;
	static final byte BLU_INDEX = 4;
	static final byte FLU_INDEX = 5;
	static final byte BRU_INDEX = 6;
	static final byte FRU_INDEX = 7;

	/**
	 * genData opens a wall by clearing Wall.mask from wallMask.
	 */
	enum Wall {
		RIGHT(RIGHT_MASK), UP(UP_MASK), LEFT(LEFT_MASK), DOWN(DOWN_MASK),
		BACK(BACK_MASK), FRONT(FRONT_MASK);

		final byte mask;

		private Wall(byte mask) {
			this.mask = mask;
		}
	}

	/**
	 * Only x and y are compared with the bounds, since the query asks for a height. Single-sided,
	 * the first open triangle reporting a ground wins, in face order. Double-sided, all open
	 * triangles are asked and the highest ground is returned. Null when none reports one.
	 */
	@Override
	public Double getGround(V3D position) {
		if (triangles == null) {
			genData();
		}

		if (position.x() < minX ||
				position.y() < minY ||
				position.x() > maxX ||
				position.y() > maxY) {
			return null;
		}

		Double g;

		double maxG = -Double.MAX_VALUE;
		for (int i = 0; i < 6; i++) {
			if ((wallMask & FACE_MASKS[i]) != 0) {
				g = triangles[i * 2].getGround(position, doubleSided);
				if (g != null) {
					if (doubleSided) {
						maxG = Math.max(maxG, g);
					}
					else {
						return g;
					}
				}
				g = triangles[i * 2 + 1].getGround(position, doubleSided);
				if (g != null) {
					if (doubleSided) {
						maxG = Math.max(maxG, g);
					}
					else {
						return g;
					}
				}
			}
		}
		if (maxG > -Double.MAX_VALUE) {
			return maxG;
		}
		return null;
	}

	/**
	 * Skips all faces when p lies outside the box grown by radius plus padding. Otherwise it tests
	 * both triangles of each open face and ORs the contacts, passing face index i and this node's
	 * speed for every vertex.
	 */
	@Override
	public boolean testCollision(SphereEntity e, V3D p, byte passIndex) {
		if (triangles == null) {
			genData();
		}

		boolean contact = false;
		for (int i = 0; i < 6; i++) {
			if ((wallMask & FACE_MASKS[i]) != 0) {
				Triangle t1 = triangles[i * 2];
				Triangle t2 = triangles[i * 2 + 1];
				if (p.x() < minX - e.radius - e.padding ||
						p.y() < minY - e.radius - e.padding ||
						p.z() < minZ - e.radius - e.padding ||
						p.x() > maxX + e.radius + e.padding ||
						p.y() > maxY + e.radius + e.padding ||
						p.z() > maxZ + e.radius + e.padding) {
					continue;
				}
				contact |= e.collisionTriangle(this, p,
						t1.v0.clone(), speed, t1.v1.clone(), speed, t1.v2.clone(), speed, t1.normal,
						doubleSided,
						0.6,
						i, true, passIndex);
				contact |= e.collisionTriangle(this, p,
						t2.v0.clone(), speed, t2.v1.clone(), speed, t2.v2.clone(), speed, t2.normal,
						doubleSided,
						0.6,
						i, true, passIndex);
			}
		}
		return contact;
	}

	/**
	 * min and max fields are only set by genData, so each bounds getter generates data first.
	 */
	@Override
	public double getMinimumX() {
		if (triangles == null) {
			genData();
		}
		return minX;
	}

	@Override
	public double getMinimumY() {
		if (triangles == null) {
			genData();
		}
		return minY;
	}

	@Override
	public double getMinimumZ() {
		if (triangles == null) {
			genData();
		}
		return minZ;
	}

	@Override
	public double getMaximumX() {
		if (triangles == null) {
			genData();
		}
		return maxX;
	}

	@Override
	public double getMaximumY() {
		if (triangles == null) {
			genData();
		}
		return maxY;
	}

	@Override
	public double getMaximumZ() {
		if (triangles == null) {
			genData();
		}
		return maxZ;
	}

	@Override
	public Obstruction getObstruction() {
		return unobstructive;
	}

	@Override
	public void setObstruction(Obstruction obs) {
		unobstructive = obs;
	}

	@Override
	public void start() {
		isStarted = true;
	}

	@Override
	public void reset() {
		isStarted = false;
	}

	/**
	 * slot is a face index 0 to 5; subImage is ignored, matching getSubImage's constant 0.
	 */
	@Override
	public void setTexture(int slot, Tex newTexture, int subImage) {
		textures[slot] = newTexture;
	}

	@Override
	public Tex getTexture(int slot) {
		return textures[slot];
	}

	@Override
	public int getSubImage(int slot) {
		return 0;
	}

	@Override
	public boolean allowTextureNull(int slot) {
		return true;
	}

	@Override
	public String getTextureDescription(int slot) {
		switch (slot) {
		case 0: return "Back";
		case 1: return "Front";
		case 2: return "Left";
		case 3: return "Right";
		case 4: return "Down";
		case 5: return "Up";
		default: return "N/A";
		}
	}

	@Override
	public int getNumTextureSlots() {
		return 6;
	}

	@Override
	public String getTextureFilter() {
		return null;
	}

	@Override
	public byte getSonancyPriority() {
		return 0;
	}

	/**
	 * aux indexes textures directly, so it must be a face index 0 to 5.
	 */
	@Override
	public Sonancy getNoise(V3D normal, int aux) {
		return Sonancy.getSonancyFor(textures[aux]);
	}

	/**
	 * Stored only; appendModel reads these the next time the model is built.
	 */
	@Override
	public void setRepeat(int slot, float hRepeat, float vRepeat) {
		texRepeat[slot][0] = hRepeat;
		texRepeat[slot][1] = vRepeat;
	}

	@Override
	public float getHRepeat(int slot) {
		return texRepeat[slot][0];
	}

	@Override
	public float getVRepeat(int slot) {
		return texRepeat[slot][1];
	}

	@Override
	public void setOffset(int slot, float hOffset, float vOffset) {
		texOffset[slot][0] = hOffset;
		texOffset[slot][1] = vOffset;
	}

	@Override
	public float getHOffset(int slot) {
		return texOffset[slot][0];
	}

	@Override
	public float getVOffset(int slot) {
		return texOffset[slot][1];
	}

	@Override
	public boolean useBatchedRendering() {
		return true;
	}

	/**
	 * Validates first; the array can still be null when the node is invisible and nothing was
	 * built before.
	 */
	@Override
	public RenderUnit[] getRenderUnits() {
		validateRenderUnits();
		return renderUnits;
	}

	@Override
	public boolean hasDoubleSidedFaces() {
		return doubleSided;
	}
}
