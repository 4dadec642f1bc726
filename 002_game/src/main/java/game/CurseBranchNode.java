/*
 * Builds and animates one node of a branching tree of glowing tubes. For each linked child it
 * makes a three-sided tube from its own position to the child's, as a core mesh plus a glow copy
 * pushed out along the normals by a pulsing amount. update() recomputes bounds and the frame (xx,
 * yy) that orients tube cross-sections, and sets dirty flags that initModel, updateModel and
 * validateRenderUnits clear in that order. A decay state machine in step shrinks, then retracts,
 * each segment and passes the change to the children halfway through, so dying and reviving travel
 * down the tree.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.esoteric.CurseBranchController;
import game.particles.Smash;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.Mtllib;
import graphics.VertexF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import main.Scene;

import mechanics.DestructionListener;
import mechanics.RegisteredTerrain;
import mechanics.editor.Colorable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Asserter;
import util.Calc;
import util.V3D;

public class CurseBranchNode extends Entity implements Linkable, Placeable, Scaleable, DestructionListener, StartResettable, FixedRotateable, RegisteredTerrain, Colorable, RenderUnitOwner, SharedLoopManager.LoopUpdater {
	/**
	 * Amount added to or taken from decayProg each step. At 1/24 a node reaches 0.5 after 12
	 * steps, which starts its children, and reaches 1 (DEAD) after 24.
	 */
	public static final float DEFAULT_DECAY_SPEED = 1f / 24f;

	private static final String EVIL_HUM = "evilHum2";
	private static final String[] SHARED_LOOPS = {EVIL_HUM};
	/**
	 * Sectors around each tube. initModel's ring-closing quad uses the offset fInd + 4, which is
	 * the last sector's first vertex only while this is 3.
	 */
	private static final int RADIAL_VERTS = 3;

	/**
	 * Decay states. decayProg is 0 in ALIVE and 1 in DEAD, and it moves between them in DYING and
	 * REVIVING.
	 */
	private static final byte ALIVE = 1;
	private static final byte DYING = 2;
	private static final byte DEAD = 3;
	private static final byte REVIVING = 4;

	private static final Material INNER_MAT = Mtllib.getMaterial("curseBranch.mtl", "core");
	/**
	 * Map key that compares and hashes by the colour array's contents, so equal RGB values share
	 * one glow material whatever array holds them.
	 */
	private static class ColorKey {
		float[] color;
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof ColorKey) || !Arrays.equals(color, ((ColorKey) obj).color))
				return false;
			return true;
		}
		@Override
		public int hashCode() {
			return Arrays.hashCode(color);
		}
	}
	private static final HashMap<ColorKey, Material> OUTER_MATERIALS = new HashMap<ColorKey, Material>();
	static {
		// the default red glow uses the material from the library
		ColorKey key = new ColorKey();
		key.color = GFX.RED;
		OUTER_MATERIALS.put(key, Mtllib.getMaterial("curseBranch.mtl", "glow"));
	}
	/**
	 * A lookup wraps the caller's array without copying it. On a miss, the stored key gets a
	 * clone, so later changes to the caller's array cannot change a key already in the map.
	 */
	private static Material getOuterMaterial(float[] color) {
		ColorKey lookupKey = new ColorKey();
		lookupKey.color = color;
		Material mat = OUTER_MATERIALS.get(lookupKey);
		if(mat == null) {
			ColorKey key = new ColorKey();
			key.color = color.clone();
			// New materials are numbered by the current map size, so each one made here gets a
			// distinct number; the second colour is the glow colour scaled by 0.35.
			mat = new Material("curseBranchGen", "glow", OUTER_MATERIALS.size(), null, key.color, Calc.multiply(
					key.color, 0.35f), GFX.specularColor, 32, null);
			OUTER_MATERIALS.put(key, mat);
		}
		return mat;
	}
	/**
	 * Nodes this one draws tubes to; each has this node as its parent.
	 */
	ArrayList<CurseBranchNode> children;
	CurseBranchNode parent;
	/**
	 * Child count the current meshes were built for. A value of -1 can never equal
	 * children.size(), so it forces initModel to rebuild.
	 */
	int nModelChildren;
	byte state;
	/**
	 * Depth in the tree, set from the root in start() and -1 after reset. Each depth level shifts
	 * the glow pulse by 20 steps.
	 */
	short indexInTree;
	/**
	 * Bounding box relative to pos, cut to short. Read by the getMinimum/getMaximum methods.
	 */
	short minXOffset, minYOffset, minZOffset, maxXOffset, maxYOffset, maxZOffset;
	/**
	 * 0 when whole, 1 when gone. Radius shrinks over [0, 0.5] and the segment retracts over [0.5,
	 * 1].
	 */
	float decayProg;
	float decayProgSpeed;
	HPRF modelIn;
	/**
	 * Dirty flags form a chain: a new inner model marks the outer model outdated, and each rebuilt
	 * model marks its render unit outdated.
	 */
	boolean innerModelOutdated;
	HPRF modelOut;
	boolean outerModelOutdated;
	Material outerMaterial;
	RenderUnit innerRenderUnit;
	boolean innerRenderUnitOutdated;
	RenderUnit outerRenderUnit;
	boolean outerRenderUnitOutdated;
	/**
	 * Unit vectors perpendicular to the node's main direction. They span the plane that each
	 * tube's triangular cross-section is drawn in.
	 */
	V3D xx, yy;
	public CurseBranchNode(V3D pos) {
		super(pos, 2147483636);
		SharedLoopManager.me.setThresholds(EVIL_HUM, 0.0075f, 0.005f);
		xScale = 16f;
		yScale = 16f;
		color = GFX.RED;
		children = new ArrayList<CurseBranchNode>();
		parent = null;
		nModelChildren = -1;
		modelIn = null;
		innerModelOutdated = true;
		modelOut = null;
		outerModelOutdated = true;
		outerMaterial = null;
		indexInTree = -1;
		innerRenderUnit = null;
		innerRenderUnitOutdated = true;
		outerRenderUnit = null;
		outerRenderUnitOutdated = true;
		state = ALIVE;
		decayProg = 0f;
		// A node starts as terrain. setState removes it on entering DEAD and adds it back on
		// leaving DEAD.
		World.me.addTerrain(this);
		xx = V3D.X.clone();
		yy = V3D.Y.clone();
		outerMaterial = getOuterMaterial(color);
	}
	/**
	 * Rebuilds both meshes only when the child count differs from the one they were made for.
	 * Vertices are zeros here and get positioned later by updateModel.
	 */
	private void initModel() {
		if(nModelChildren == children.size())
			return;
		// generate initial model: (sort of a hollowed conical cylinder for each CurseBranch)
		// The vertices start out zeroed; their actual positions are projected in updateModel().
		if(modelIn != null)
			modelIn.dispose(GFX.gl);
		modelIn = GFX.genHPRF(GL2.GL_STREAM_DRAW, 4, true, false, false, false, false, this + "_modelIn");
		VertexF v = new VertexF(new float[3], new float[3], null, null, null);
		nModelChildren = children.size();
		innerModelOutdated = true;
		// Each child gets RADIAL_VERTS sectors of two vertices, so 6 vertices of position plus
		// normal, which is 36 floats, matching updateModel's stride.
		for(int k = 0; k < nModelChildren; k++) {
			int fInd = modelIn.getIndex();
			for(int j = 0; j < RADIAL_VERTS; j++) {
				// two vertices per sector: the "parent's side" vertex then the "child's side" vertex
				for(int i = 0; i < 2; i++)
					modelIn.addVertex(v);
				// The first sector's quad joins its pair (fInd, fInd + 1) to the last sector's
				// pair, closing the ring; later sectors use the builder's quad(false).
				if(j == 0) {
					// link the polygons together
					int nInd = fInd + 4;
					modelIn.quad(fInd, fInd + 1, nInd, nInd + 1);
				} else
					modelIn.quad(false);
			}
		}
		modelIn.end();
		// setup model used for rendering: inverse order of indices
		if(modelOut != null)
			modelOut.dispose(GFX.gl);
		modelOut = GFX.genHPRF(GL2.GL_STREAM_DRAW, 4, true, false, false, false, false, this + "_modelOut");
		// The outer mesh gets a zeroed buffer the same size as the inner one; updateModel fills it
		// by copying and expanding the inner vertices.
		float[] inVerts = modelIn.getVData();
		float[] outVerts = new float[inVerts.length];
		modelOut.setPrepackedVData(outVerts);
		int[] inInds = modelIn.getIData();
		int[] outInds = new int[inInds.length];
		// Reversing the whole index array flips the vertex order of every face, so the glow shell
		// has the opposite winding to the core.
		for(int i = 0, j = inInds.length - 1; i < inInds.length; i++, j--)
			outInds[i] = inInds[j];
		modelOut.setPrepackedIData(outInds);
		modelOut.end();
		// Existing render units point at the meshes that were just disposed, so they are dropped
		// and rebuilt on the next validation.
		invalidateRenderUnits();
	}
	/**
	 * Writes vertex positions and normals from the current positions, angles, scales and decay. It
	 * then derives the glow mesh from the inner one.
	 */
	private void updateModel() {
		if(innerModelOutdated) {
			// project the points
			float[] verts = modelIn.getVData();
			int ind = 0;
			V3D normal = new V3D(), vert = new V3D();
			for(int i = 0; i < nModelChildren; i++) {
				CurseBranchNode next = children.get(i);
				// set the position of each vertex
				for(int j = 0; j < RADIAL_VERTS; j++) {
					// Sector angles are 0, 120 and 240 degrees, offset by each end node's own
					// rotation. The child end uses the child's frame, or points straight away from
					// this node when the child's xScale is 0.
					float theta = (j * 2 * (float) Math.PI) / RADIAL_VERTS;
					float h1 = Calc.fastCos(theta + angle), v1 = -Calc.fastSin(theta + angle);
					float h2 = Calc.fastCos(theta + next.angle), v2 = -Calc.fastSin(theta + next.angle);
					// parent's side
					normal.set(xx).multiply(h1).add(yy, v1); // lazy way to rotate a vector!
					vert.set(pos);
					// While decaying, the parent-side ring slides toward the child by
					// getDecayOffsetStart, so the segment retracts into its child end.
					if(decayProg > 0f)
						vert.makeAverage(next.pos, getDecayOffsetStart());
					vert.add(normal, getRadius()).toFloat(verts, ind);
					ind += 3;
					normal.toFloat(verts, ind);
					ind += 3;
					// child's side
					if(next.xScale == 0)
						normal.set(next.pos).sub(pos).normalize();
					else
						normal.set(next.xx).multiply(h2).add(next.yy, v2);
					// The child-side ring is pulled back toward this node by the first child's
					// start offset, whichever child this segment leads to.
					vert.set(next.pos);
					if(decayProg > 0f)
						vert.makeAverage(pos, getDecayOffsetEnd());
					vert.add(normal, next.getRadius()).toFloat(verts, ind);
					ind += 3;
					normal.toFloat(verts, ind);
					ind += 3;
				}
			}
			modelIn.requestVUpdate();
			innerModelOutdated = false;
			// The outer mesh copies the inner vertices, so any inner change must redo it.
			outerModelOutdated = true;
			innerRenderUnitOutdated = true;
		}
		if(outerModelOutdated) {
			// produce the outer model
			float s1 = WorldEditor.me.isEditingEnabled() ? 1f : Calc.fastCos((float) Math.PI * (Scene.currentStep + indexInTree * 20) / 30f);
			// With s1 in [-1, 1], amt1 spans 0.15 to 1.05 while alive; in the editor s1 is fixed
			// at 1, which gives 1.05. The pulse period is 60 steps.
			float amt1 = (0.6f + s1 * 0.45f) * getDecayScale();
			float amt2;
			if(children.isEmpty())
				amt2 = amt1;
			else {
				// All children get the same indexInTree from setIndexRecursive, so the first
				// child's phase applies to every child end; only its decay scale is used too.
				float s2 = WorldEditor.me.isEditingEnabled() ? 1f : Calc.fastCos((float) Math.PI * (Scene.currentStep +
						children.get(0).indexInTree * 20) / 30f);
				amt2 = (0.6f + s2 * 0.45f) * children.get(0).getDecayScale();
			}
			float[] innerVerts = modelIn.getVData();
			float[] outerVerts = modelOut.getVData();
			// The copy is required because expandVerts adds onto whatever positions are already in
			// the buffer.
			System.arraycopy(innerVerts, 0, outerVerts, 0, innerVerts.length);
			expandVerts(outerVerts, amt1, amt2);
			modelOut.requestVUpdate();
			outerModelOutdated = false;
			outerRenderUnitOutdated = true;
		}
	}
	/**
	 * Moves each vertex along its own normal, read from the three floats after its position.
	 * Parent-side vertices move by xScale * amt1 and child-side ones by child.xScale * amt2; for
	 * example, 16 * 1.05 pushes them out 16.8 units.
	 */
	private void expandVerts(float[] verts, float amt1, float amt2) {
		amt1 *= xScale;
		int ind = 0;
		for(int i = 0; i < nModelChildren; i++) {
			CurseBranchNode child = children.get(i);
			float cs = child.xScale;
			for(int j = 0; j < RADIAL_VERTS; j++) {
				verts[ind] += amt1 * verts[ind + 3];
				verts[ind + 1] += amt1 * verts[ind + 4];
				verts[ind + 2] += amt1 * verts[ind + 5];
				ind += 6;
				verts[ind] += cs * amt2 * verts[ind + 3];
				verts[ind + 1] += cs * amt2 * verts[ind + 4];
				verts[ind + 2] += cs * amt2 * verts[ind + 5];
				ind += 6;
			}
		}
		modelIn.requestVUpdate();
	}
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
	}
	@Override
	public float getZScale() {
		return xScale;
	}
	/**
	 * When mask bit value 8 is set, the glow material is looked up again for the current colour. A
	 * unit built with the old material is destroyed, because its material is fixed when it is
	 * created.
	 */
	@Override
	public void transformationChanged(byte mask) {
		if((mask & 8) != 0) {
			Material oldMaterial = outerMaterial;
			outerMaterial = getOuterMaterial(color);
			if(!outerMaterial.equals(oldMaterial) && outerRenderUnit != null) {
				outerRenderUnit.destroy();
				outerRenderUnit = null;
				outerRenderUnitOutdated = true;
			}
		}
		// A segment's shape depends on both of its end nodes, so the parent and the children are
		// marked dirty as well.
		update();
		if(parent != null)
			parent.update();
		for(CurseBranchNode n : children)
			n.update();
	}
	@Override
	public void forceEagerEvaluation() {
		initModel();
		updateModel();
		validateRenderUnits();
	}
	/**
	 * Marks this node and its parent as dirty, recomputes the bounds, and rebuilds the xx/yy frame
	 * around the averaged direction to the parent and the children.
	 */
	private void update() {
		innerModelOutdated = true;
		outerModelOutdated = true;
		if(parent != null) {
			parent.innerModelOutdated = true;
			parent.outerModelOutdated = true;
		}
		// The box starts as a cube of half-size xScale and grows to hold each child's sphere. For
		// example, xScale 16 and a child at +100 on x with scale 16 give maxXOffset 116.
		minXOffset = minYOffset = minZOffset = (short) -xScale;
		maxXOffset = maxYOffset = maxZOffset = (short) xScale;
		V3D offset = new V3D();
		// The direction sums the incoming parent edge and every outgoing child edge before it is
		// normalized.
		if(parent != null)
			offset.set(pos).sub(parent.pos);
		for(int i = 0; i < children.size(); i++) {
			CurseBranchNode next = children.get(i);
			offset.add(next.pos).sub(pos);
			short xOffset = (short) (next.pos.x() - pos.x());
			short yOffset = (short) (next.pos.y() - pos.y());
			short zOffset = (short) (next.pos.z() - pos.z());
			short ns = (short) next.xScale;
			if(xOffset - ns < minXOffset) minXOffset = (short) (xOffset - ns);
			if(yOffset - ns < minYOffset) minYOffset = (short) (yOffset - ns);
			if(zOffset - ns < minZOffset) minZOffset = (short) (zOffset - ns);
			if(xOffset + ns > maxXOffset) maxXOffset = (short) (xOffset + ns);
			if(yOffset + ns > maxYOffset) maxYOffset = (short) (yOffset + ns);
			if(zOffset + ns > maxZOffset) maxZOffset = (short) (zOffset + ns);
		}
		// A helper axis is picked: Z, or Y when the direction is within about 8 degrees of Z, to
		// avoid a near-zero cross product. The two crosses below then make xx, yy and the
		// direction mutually perpendicular unit vectors.
		offset.normalize();
		// two vectors xx and yy perpendicular to the offset vector for finding the polygon angles.
		if(Math.abs(offset.z()) > 0.99)
			xx.set(V3D.Y); // note: offset is normalized above
		else
			xx.set(V3D.Z);
		yy.setCross(xx, offset).normalize();
		xx.setCross(yy, offset);
	}
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		// The other node's acceptLink refuses, by throwing, a second parent from another node.
		// After linking, this node is told when that child is destroyed.
		if(!(other instanceof CurseBranchNode) || !other.acceptLink(this))
			throw new IllegalArgumentException(this + " can only link to other " + getClass().getSimpleName()
					+ "s");
		children.add((CurseBranchNode) other);
		((CurseBranchNode) other).parent = this;
		other.addDestructionListener(this);
	}
	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		// Roots and controllers are accepted even when this node already has a parent; only
		// node-to-node links check for one.
		if(source instanceof CurseTreeRoot)
			return true;
		if(source instanceof CurseBranchController)
			return true;
		if(source instanceof CurseBranchNode) {
			if(parent != null)
				throw new IllegalArgumentException(this + " already has a parent: " + parent);
			return true;
		}
		throw new IllegalArgumentException(this + " can only be linked to by other curse tree objects...");
	}
	@Override
	public void breakLink(Linkable other) {
		// Clears the parent link and stops destruction notices. The cast assumes the link was a
		// node.
		children.remove(other);
		other.removeDestructionListener(this);
		((CurseBranchNode) other).parent = null;
	}
	@Override
	public Linkable[] getLinks() {
		return children.toArray(new Linkable[children.size()]);
	}
	@Override
	public void setLinks(Linkable[] links) {
		// Replaces every child. Old children are detached and unregistered before the new ones are
		// attached and registered.
		for(CurseBranchNode c : children) {
			c.removeDestructionListener(this);
			c.parent = null;
		}
		children.clear();
		for(Linkable link : links) {
			children.add((CurseBranchNode) link);
			((CurseBranchNode) link).parent = this;
			link.addDestructionListener(this);
		}
	}
	@Override
	public Object push(Linkable source, Object message) {
		return false;
	}
	@Override
	public void step() {
		super.step();
		// Decay advances only while the node's section overlaps the world's active sections.
		if(getSectionMask().overlaps(World.me.getSectionMask())) {
			float oldDP = decayProg;
			if(state == DYING) {
				decayProg += decayProgSpeed;
				// The step that crosses 0.5 starts the children dying at the same speed, so each
				// tree level begins half a decay after its parent.
				if(decayProg >= 0.5 && oldDP < 0.5)
					for(CurseBranchNode n : children)
						n.die(false, decayProgSpeed);
				if(decayProg >= 1)
					setState(DEAD);
				innerModelOutdated = true;
				if(parent != null)
					parent.innerModelOutdated = true;
			} else if(state == REVIVING) {
				decayProg -= decayProgSpeed;
				// Crossing back below 0.5 starts reviving the children, mirroring the dying
				// cascade.
				if(decayProg <= 0.5 && oldDP > 0.5)
					for(CurseBranchNode n : children)
						n.resurrect(false, decayProgSpeed);
				if(decayProg <= 0)
					setState(ALIVE);
				innerModelOutdated = true;
				if(parent != null)
					parent.innerModelOutdated = true;
			}
		}
		// The glow pulse depends on Scene.currentStep, so nodes within 8000 units of the camera
		// rebuild the glow every step.
		if(WorldEditor.me.isInstancesStarted() && pos.sqDistance(Camera.me.pos) < Calc.sq(8000f)) {
			// keep the pulsing glow animated while near the camera
			outerModelOutdated = true;
		}
	}
	/**
	 * An instant death goes straight to DEAD down the whole subtree. Otherwise only this node
	 * starts DYING, and step passes it on. If the node is already DYING, only the speed changes.
	 */
	public void die(boolean instant, float speed) {
		decayProgSpeed = speed;
		if(instant) {
			setState(DEAD);
			for(CurseBranchNode c : children)
				c.die(true, speed);
		} else if(state != DEAD)
			setState(DYING);
	}
	/**
	 * The mirror of die(). An instant revival sets the whole subtree ALIVE, while a gradual one
	 * relies on step to reach the children.
	 */
	public void resurrect(boolean instant, float speed) {
		decayProgSpeed = speed;
		if(instant) {
			setState(ALIVE);
			for(CurseBranchNode c : children)
				c.resurrect(true, speed);
		} else if(state != ALIVE)
			setState(REVIVING);
	}
	/**
	 * Does nothing when the state is unchanged, so the terrain changes and sounds run once per
	 * real transition.
	 */
	private void setState(byte newState) {
		if(state == newState)
			return;
		if(state == DEAD) {
			World.me.addTerrain(this);
			setVisible(true);
		}
		if(newState == DEAD) {
			World.me.removeTerrain(this, null);
			decayProg = 1f;
			innerModelOutdated = true;
			if(parent != null)
				parent.innerModelOutdated = true;
			setVisible(false);
		} else if(newState == REVIVING) {
			// A reviving root starts at 0.5 + speed, so its first step brings decayProg to 0.5 and
			// starts the children at once. Other nodes play a sound and count down from their
			// current decayProg.
			if(parent == null)
				decayProg = 0.5f + decayProgSpeed;
			else
				Audio.play("destroy", pos, 1.0, null, 1.0, 300.0);
		} else if(newState == DYING) {
			if(!children.isEmpty())
				Audio.play("destroy", pos, 1.0, null, 1.0, 300.0);
		} else if(newState == ALIVE) {
			decayProg = 0f;
			innerModelOutdated = true;
			if(parent != null)
				parent.innerModelOutdated = true;
		}
		state = newState;
	}
	/**
	 * Effective tube radius, e.g. xScale 16 at decayProg 0.25 gives 16 * 0.5 = 8.
	 */
	public float getRadius() {
		return xScale * getDecayScale();
	}
	/**
	 * Fraction of the way the parent-side end has slid toward the child. For example, decayProg
	 * 0.75 gives 0.5 and decayProg 1 gives 1.
	 */
	private float getDecayOffsetStart() {
		if(state == ALIVE || decayProg < 0.5)
			return 0;
		if(state == DEAD)
			return 1;
		// decayProg in [0.5, 1] => 0 <= decayProg * 2 - 1 <= 1
		return decayProg * 2 - 1;
	}
	/**
	 * With no children there is no segment end to retract, so the offset is 0.
	 */
	private float getDecayOffsetEnd() {
		if(children.isEmpty())
			return 0;
		else
			return children.get(0).getDecayOffsetStart(); 
	}
	/**
	 * Radius factor. For example, decayProg 0.25 gives 0.5, and anything from 0.5 up gives 0.
	 */
	private float getDecayScale() {
		if(state == ALIVE)
			return 1;
		if(state == DEAD)
			return 0;
		// shrinks from 1 to 0 over the first half of the decay
		return Math.max(0f, 1 - decayProg * 2);
	}
	@Override
	public void sendInitialMessage() {
	}
	@Override
	public void render() {
		forceEagerEvaluation();
	}
	/**
	 * A node with no children has no geometry, so no units are made, yet the flags are still
	 * cleared. The glow colour is fixed when its unit is created; later passes only push vertices.
	 */
	private void validateRenderUnits() {
		if(innerRenderUnitOutdated) {
			if(nModelChildren != 0) {
				if(innerRenderUnit == null) {
					innerRenderUnit = OpaqueGeometryBatcher.me.putModel(this, modelIn, visible, INNER_MAT,
							INNER_MAT.diffuseColor, null, null);
				} else
					innerRenderUnit.updateVertices();
			}
			innerRenderUnitOutdated = false;
		}
		if(outerRenderUnitOutdated) {
			if(nModelChildren != 0) {
				// The glow colour is scaled by 0.8 plus 0.1 times Scene.blink.
				float myIntensity = 0.8f + Scene.blink * 0.1f;
				float[] myColor = Calc.multiply(color, myIntensity);
				if(outerRenderUnit == null) {
					outerRenderUnit = OpaqueGeometryBatcher.me.putModel(this, modelOut, visible, outerMaterial,
							myColor, null, null);
				} else
					outerRenderUnit.updateVertices();
			}
			outerRenderUnitOutdated = false;
		}
	}
	/**
	 * Destroys both units and marks them for rebuilding, e.g. after the meshes were replaced or
	 * freed.
	 */
	private void invalidateRenderUnits() {
		if(innerRenderUnit != null) {
			innerRenderUnit.destroy();
			innerRenderUnit = null;
		}
		innerRenderUnitOutdated = true;
		if(outerRenderUnit != null) {
			outerRenderUnit.destroy();
			outerRenderUnit = null;
		}
		outerRenderUnitOutdated = true;
	}
	/**
	 * Enables or disables both units only when visibility really changes.
	 */
	public void setVisible(boolean isVisible) {
		if(isVisible != visible) {
			if(outerRenderUnit != null)
				outerRenderUnit.setEnabled(isVisible);
			if(innerRenderUnit != null)
				innerRenderUnit.setEnabled(isVisible);
			visible = isVisible;
		}
	}
	@Override
	public void destroy() {
		super.destroy();
		if(modelIn != null) {
			modelIn.dispose(GFX.gl);
			modelIn = null;
		}
		if(modelOut != null) {
			modelOut.dispose(GFX.gl);
			modelOut = null;
		}
		// Setting -1 together with the null meshes makes the next evaluation rebuild the geometry.
		nModelChildren = -1;
		innerModelOutdated = true;
		invalidateRenderUnits();
	}
	@Override
	public void revive() {
		super.revive();
	}
	@Override
	public void instanceDestroyed(Entity child) {
		// A destroyed child is removed and detached. The check expects it to have been present,
		// and the bounds of this node and its parent are recomputed.
		Asserter.check(children.remove(child));
		((CurseBranchNode) child).parent = null;
		update();
		if(parent != null)
			parent.update();
	}
	@Override
	public void instanceRevived(Entity child) {
		// A revived child must not already be listed before it is added back and reattached.
		Asserter.check(!children.contains(child));
		children.add((CurseBranchNode) child);
		((CurseBranchNode) child).parent = this;
		update();
		if(parent != null)
			parent.update();
	}
	@Override
	public void start() {
		// Only roots assign depths, numbering the subtree 0, 1, 2 and so on. This node is then
		// registered with the shared loop manager.
		if(parent == null)
			setIndexRecursive((short) 0);
		outerModelOutdated = true; // depends on indexInTree
		SharedLoopManager.me.addInstance(this);
	}
	private void setIndexRecursive(short index) {
		indexInTree = index;
		for(CurseBranchNode n : children)
			n.setIndexRecursive((short) (index + 1));
	}
	@Override
	public void reset() {
		// Clears the depth, restores ALIVE, and unregisters from the shared loop manager, undoing
		// start().
		indexInTree = -1;
		setState(ALIVE);
		SharedLoopManager.me.removeInstance(this);
		outerModelOutdated = true;
	}
	@Override
	public double getRotation() {
		return angle;
	}
	@Override
	public void setRotation(double rotation) {
		angle = (float) rotation;
	}
	@Override
	public double getAxisX() {
		return 0;
	}
	@Override
	public double getAxisY() {
		return 0;
	}
	@Override
	public double getAxisZ() {
		// Rotation is fixed about the Z axis. The angle only rotates the sector positions in
		// updateModel.
		return 1;
	}
	@Override
	public double getMinimumX() {
		// World bounds are pos plus the offsets that update() computed.
		return pos.x() + minXOffset;
	}
	@Override
	public double getMinimumY() {
		return pos.y() + minYOffset;
	}
	@Override
	public double getMinimumZ() {
		return pos.z() + minZOffset;
	}
	@Override
	public double getMaximumX() {
		return pos.x() + maxXOffset;
	}
	@Override
	public double getMaximumY() {
		return pos.y() + maxYOffset;
	}
	@Override
	public double getMaximumZ() {
		return pos.z() + maxZOffset;
	}
	@Override
	public Double getGround(V3D position) {
		return null;
	}
	@Override
	public boolean testCollision(SphereEntity e, V3D p, byte passIndex) {
		// Each child segment is tested as a rounded cylinder with a 12-unit margin on both radii.
		// It uses full scales while ALIVE, and the decayed ends and radii otherwise.
		boolean contact = false;
		for(CurseBranchNode n : children) {
			V3D start, end;
			float sScale, eScale;
			if(state == ALIVE) {
				start = pos;
				sScale = xScale + 12f;
				end = n.pos;
				eScale = n.xScale + 12f;
			} else {
				start = pos.clone().makeAverage(n.pos, getDecayOffsetStart());
				sScale = getRadius() + 12f;
				end = n.pos.clone().makeAverage(pos, getDecayOffsetEnd());
				eScale = n.getRadius() + 12f;
			}
			boolean b = e.collisionRoundedCylinder(this, p, start, speed, sScale, end, n.speed, eScale, 0.0, 0, true,
					passIndex);
			if(b) {
				contact = true;
				if(e instanceof Player && !Player.me.isInvulnerable()) {
					// The hit normal points from the nearest point on the segment's axis to the
					// contact. For example, pos (0,0,0), child (100,0,0) and p (130,0,10) give a
					// projection of 130, clamped to 100, so the normal is (30,0,10) normalized.
					// The length is at least 1, so the division is never by zero.
					V3D z = n.pos.clone().sub(pos);
					double len = Math.max(z.len(), 1.0);
					z.multiply(1 / len);
					double f = Calc.limit(p.clone().sub(pos).dot(z), 0.0, len);
					V3D normal = p.clone().sub(pos).add(z, -f).normalize();
					new Smash(p.clone(), GFX.RED, 6f);
					Player.me.hit(6f, normal, 4.0);
				}
			}
		}
		return contact;
	}
	@Override
	public boolean useBatchedRendering() {
		return true;
	}
	@Override
	public RenderUnit[] getRenderUnits() {
		forceEagerEvaluation();
		// The array holds only the units that exist: the inner one first, then the outer one, for
		// 0 to 2 entries.
		byte in = (byte) (innerRenderUnit == null ? 0 : 1);
		byte out = (byte) (outerRenderUnit == null ? 0 : 1);
		RenderUnit[] units = new RenderUnit[in + out];
		if(in != 0)
			units[0] = innerRenderUnit;
		if(out != 0)
			units[in] = outerRenderUnit;
		return units;
	}
	@Override
	public boolean hasDoubleSidedFaces() {
		return true;
	}
	@Override
	public String[] getSharedLoops() {
		return SHARED_LOOPS;
	}
	@Override
	public boolean updateLoop(SharedLoopManager.ClipSettings clip, boolean isFirst) {
		// Contributes to the hum only while in an active section. The volume is camera attenuation
		// scaled by 0.1.
		if(World.me.getSectionMask().overlaps(getSectionMask()) && clip.clipName == EVIL_HUM) {
			float myVolume = (float) Audio.getAttenuation(pos, getRadius() / 512f) * 0.1f;
			// This factor swings between 0.6 and 1.4 over a 60-step period.
			double c = 1 - 0.4 * Calc.fastSin((float) Math.PI * Scene.currentStep / 30f);
			clip.blend(myVolume, Audio.getPan(pos), c);
			return true;
		}
		return false;
	}
}
