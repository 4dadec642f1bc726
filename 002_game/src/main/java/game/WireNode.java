/*
 * A tree of tube segments: each node links to any number of child nodes and owns the tube mesh
 * that runs from itself to each child. Linking, unlinking, destruction and revival keep the parent
 * and child lists in step and mark meshes and bounds stale, while update() rebuilds the bounding
 * offsets and a local cross-section frame (xx, yy) from the directions to the parent and the
 * children. Mesh work is lazy: forceEagerEvaluation, run from render and getRenderUnits, rebuilds
 * the mesh layout only if the child count changed, then rewrites the vertex data, then creates or
 * refreshes the batched render unit. Solid and live nodes register as terrain and collide as
 * rounded cylinders, and live ones also shock the player on contact.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Smash;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.VertexF;

import java.util.ArrayList;

import mechanics.DestructionListener;
import mechanics.Obstruction;
import mechanics.PN;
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

/**
 * A class for a 'curse tree' element: it is a piece of wire (tube mesh) that
 * links to the other wires and makes the representation of a truss (it can be
 * linked to multiple children)
 */
public class WireNode extends Entity implements Linkable, Placeable.Hideable, Scaleable, DestructionListener,
        StartResettable, FixedRotateable, RegisteredTerrain.UnobstructiveTerrain, RegisteredTerrain.FrictionTerrain,
        Colorable, RenderUnitOwner {
    public enum Type {
        NONSOLID,
        SOLID,
        /** Electrified truss **/
        LIVE
    }

    /**
     * Decides terrain registration (every type but NONSOLID) and whether contact shocks the player
     * (LIVE only).
     */
    Type type;
    ArrayList<WireNode> children;
    WireNode parent;

    /**
     * Child count that the current mesh layout was built for; -1 means no mesh exists, so the next
     * initModel builds one even when there are zero children.
     */
    int nModelChildren;
    /**
     * The wireNode's depth in the tree, set when the root starts
     */
    short indexInTree;

    /**
     * Bounds of this node and its children relative to pos, truncated to whole units; update()
     * recomputes them and the getMinimum/getMaximum methods add them to pos.
     */
    short minXOffset, minYOffset, minZOffset, maxXOffset, maxYOffset, maxZOffset;
    // This is practically the tube and it interpolate for each node to its
    // children
    HPRF modelIn;
    /**
     * Set when a vertex position may have moved, by this node's update() or by a child's;
     * updateModel clears it.
     */
    boolean innerModelOutdated;
    RenderUnit innerRenderUnit;
    /**
     * Set when the render unit must be created or given fresh vertices; cleared by
     * validateRenderUnits.
     */
    boolean innerRenderUnitOutdated;
    private double friction = 0;
    /**
     * The number of vertices around 1 slice of the HPRF modelIn mesh (which is
     * a tube or cylinder)
     */
    private final short radialVerts;
    /**
     * Unit axes across the tube direction, rebuilt in update(); each ring vertex is a cosine/sine
     * mix of them, and a child's ring uses the child's own pair.
     */
    V3D xx;
    V3D yy;
    private Obstruction obstruction = Obstruction.IGNORE;

    public WireNode(V3D pos) {
        this(pos, Type.LIVE, 16);
    }

    /**
     * Generates a curse tree element, which is really just a linking wire that
     * uses tube mesh. Can be linked to multiple WireNodes
     */
    public WireNode(V3D pos, @PN("Type") Type type, @PN("radius") float radius) {
        this(pos, type, radius, (short) 3);
    }

    /**
     * Generates a curse tree element, which is really just a linking wire that
     * uses tube mesh. Can be linked to multiple WireNodes
     */
    public WireNode(V3D pos, @PN("Type") Type type, @PN("radius") float radius, @PN("verts") short verts) {
        super(pos, 2147483636, 0);
        // The radius lives in xScale; getRadius and getZScale both read it back.
        xScale = radius;
        yScale = radius;
        radialVerts = verts;
        stepOnlyInSection = true;
        this.type = type;
        color = GFX.BLACK;
        children = new ArrayList<WireNode>();
        parent = null;
        // -1 makes the first initModel build the mesh whatever the child count.
        nModelChildren = -1;
        modelIn = null;
        innerModelOutdated = true;
        indexInTree = -1;
        innerRenderUnit = null;
        innerRenderUnitOutdated = true;
        // Non-solid nodes never become terrain; setVisible follows the same rule.
        if (type != Type.NONSOLID) {
            World.me.addTerrain(this);
        }
        xx = V3D.X.clone();
        yy = V3D.Y.clone();
    }

    private void initModel() {
        // The layout depends only on the child count, so moving nodes only rewrites vertices in
        // updateModel.
        if (nModelChildren != children.size()) {
            if (modelIn != null) {
                modelIn.dispose(GFX.gl);
            }
            modelIn = GFX.genHPRF(GL2.GL_STREAM_DRAW, 4, true, false, false, false, false, this + "_modelIn");
            // Every vertex starts at zero; updateModel writes the real positions and normals.
            VertexF v = new VertexF(new float[3], new float[3], null, null, null);
            nModelChildren = children.size();
            innerModelOutdated = true;
            // Sides
            for (int k = 0; k < nModelChildren; k++) {
                // Each child gets 2 * radialVerts vertices from fInd on, as pairs of (ring point
                // at this node, ring point at the child).
                int fInd = modelIn.getIndex();
                for (int j = 0; j < radialVerts; j++) {
                    for (int i = 0; i < 2; i++) {
                        modelIn.addVertex(v);
                    }
                    // The first quad closes the tube by joining the first pair with the last pair,
                    // whose vertices are only added in later passes of j; with radialVerts 3 and
                    // fInd 0 this is quad(0, 1, 4, 5).
                    if (j == 0) {
                        int nInd = fInd + (radialVerts - 1) * 2;
                        modelIn.quad(fInd, fInd + 1, nInd, nInd + 1);
                    } else {
                        modelIn.quad(false);
                    }
                }
            }
            modelIn.end();
            // The old render unit points at the disposed mesh, so it is dropped and
            // validateRenderUnits registers the new one.
            invalidateRenderUnits();
        }
    }

    private void updateModel() {
        if (innerModelOutdated) {
            // Six floats per vertex (position, then normal), two vertices per j, in the same order
            // initModel added them.
            float[] verts = modelIn.getVData();
            int ind = 0;
            V3D normal = new V3D();
            V3D vert = new V3D();
            for (int i = 0; i < nModelChildren; i++) {
                // For every child
                WireNode next = children.get(i);
                for (int j = 0; j < radialVerts; j++) {
                    // Hardcode in the rotations around the rod
                    float a = (j * 2 * (float) Math.PI) / radialVerts;
                    float h1 = Calc.fastCos(a + angle), v1 = -Calc.fastSin(a + angle);
                    float h2 = Calc.fastCos(a + next.angle), v2 = -Calc.fastSin(a + next.angle);
                    // Vertex
                    normal.set(xx).multiply(h1).add(yy, v1);
                    vert.set(pos);
                    vert.add(normal, getRadius()).toFloat(verts, ind);
                    ind += 3;
                    // Normal
                    normal.toFloat(verts, ind);
                    ind += 3;
                    // Vertex; a child with zero radius gets its ring pointed along the rod
                    if (next.xScale == 0) {
                        normal.set(next.pos).sub(pos).normalize();
                    } else {
                        normal.set(next.xx).multiply(h2).add(next.yy, v2);
                    }
                    vert.set(next.pos).add(normal, next.getRadius()).toFloat(verts, ind);
                    ind += 3;
                    // Normal
                    normal.toFloat(verts, ind);
                    ind += 3;
                }
            }
            // Asks for the new data to be uploaded and flags the render unit for a vertex refresh.
            modelIn.requestVUpdate();
            innerModelOutdated = false;
            innerRenderUnitOutdated = true;
        }
    }

    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        // The z scale is ignored; the tube's cross-section has a single radius.
        this.xScale = xScale;
        this.yScale = yScale;
    }

    @Override
    public float getZScale() {
        return xScale;
    }

    @Override
    public void transformationChanged(byte mask) {
        // When bit 8 of the mask is set, the render unit is destroyed and rebuilt on the next
        // evaluation.
        if ((mask & 8) != 0) {
            invalidateRenderUnits();
        }
        // The parent's and children's bounds and frames depend on this node's position, so they
        // are updated too.
        update();
        if (parent != null) {
            parent.update();
        }
        for (WireNode n : children) {
            n.update();
        }
    }

    @Override
    public void forceEagerEvaluation() {
        initModel();
        updateModel();
        validateRenderUnits();
    }

    private void update() {
        // The parent's mesh holds the tube that ends at this node, so it is marked stale as well.
        innerModelOutdated = true;
        if (parent != null) {
            parent.innerModelOutdated = true;
        }
        // Find the AABB, including children
        minXOffset = maxXOffset = (short) -xScale;
        minYOffset = maxYOffset = (short) -xScale;
        minZOffset = maxZOffset = (short) -xScale;
        maxXOffset = maxYOffset = maxZOffset = (short) xScale;
        // Sums the direction from the parent to this node and, for each child, from this node to
        // the child; the total sets the tube frame.
        V3D offset = new V3D();
        if (parent != null) {
            offset.set(pos).sub(parent.pos);
        }
        for (int i = 0; i < children.size(); i++) {
            WireNode next = children.get(i);
            offset.add(next.pos).sub(pos);
            // Example: radius 2 at (0,0,0) and one child of radius 1 at (10,0,0) gives x offsets
            // -2..11 and y and z offsets -2..2.
            short xOffset = (short) (next.pos.x() - pos.x());
            short yOffset = (short) (next.pos.y() - pos.y());
            short zOffset = (short) (next.pos.z() - pos.z());
            short ns = (short) next.xScale;
            if (xOffset - ns < minXOffset) {
                minXOffset = (short) (xOffset - ns);
            }
            if (yOffset - ns < minYOffset) {
                minYOffset = (short) (yOffset - ns);
            }
            if (zOffset - ns < minZOffset) {
                minZOffset = (short) (zOffset - ns);
            }
            if (xOffset + ns > maxXOffset) {
                maxXOffset = (short) (xOffset + ns);
            }
            if (yOffset + ns > maxYOffset) {
                maxYOffset = (short) (yOffset + ns);
            }
            if (zOffset + ns > maxZOffset) {
                maxZOffset = (short) (zOffset + ns);
            }
        }
        // Update the coordinate system
        offset.normalize();
        // The helper axis is Z, or Y when the direction is nearly vertical, so the cross product
        // below never nears zero length.
        if (Math.abs(offset.z()) > 0.99) {
            xx.set(V3D.Y);
        } else {
            xx.set(V3D.Z);
        }
        // yy is at right angles to the helper axis and the direction, and xx at right angles to yy
        // and the direction, so together they span the plane across the tube.
        yy.setCross(xx, offset).normalize();
        xx.setCross(yy, offset);
    }

    @Override
    public void addLink(Linkable other) throws IllegalArgumentException {
        // acceptLink throws when other already has a parent, so each node has at most one parent;
        // the destruction listener lets instanceDestroyed drop the child.
        if (((other instanceof WireNode) && other.acceptLink(this))) {
            children.add((WireNode) other);
            ((WireNode) other).parent = this;
            other.addDestructionListener(this);
        } else {
            throw new IllegalArgumentException(this + " can only link to other " + getClass().getSimpleName() + "s");
        }
    }

    @Override
    public boolean acceptLink(Linkable source) throws IllegalArgumentException {
        if (!(source instanceof WireNode)) {
            throw new IllegalArgumentException(this + " can only be linked to by other curse tree objects...");
        }
        if (parent != null) {
            throw new IllegalArgumentException(this + " already has a parent: " + parent);
        }
        return true;
    }

    @Override
    public void breakLink(Linkable other) {
        children.remove(other);
        other.removeDestructionListener(this);
        ((WireNode) other).parent = null;
    }

    @Override
    public Linkable[] getLinks() {
        return children.toArray(new Linkable[children.size()]);
    }

    @Override
    public void setLinks(Linkable[] links) {
        // Detaches every current child before attaching the new ones; an entry that is not a
        // WireNode throws ClassCastException from the cast.
        for (WireNode c : children) {
            c.removeDestructionListener(this);
            c.parent = null;
        }
        children.clear();
        for (Linkable l : links) {
            children.add((WireNode) l);
            ((WireNode) l).parent = this;
            l.addDestructionListener(this);
        }
    }

    @Override
    public Object push(Linkable source, Object message) {
        // Messages are ignored.
        return false;
    }

    @Override
    public void step() {
        super.step();
    }

    @Override
    public void endStep() {
        super.endStep();
    }

    public float getRadius() {
        return xScale;
    }

    @Override
    public void sendInitialMessage() {
    }

    @Override
    public void render() {
        // Drawing goes through the batched render unit, so render only brings the mesh and the
        // unit up to date.
        forceEagerEvaluation();
    }

    private void validateRenderUnits() {
        if (innerRenderUnitOutdated) {
            // With no children there is nothing to draw and no unit is made, but the flag is still
            // cleared.
            if (nModelChildren != 0) {
                if (innerRenderUnit == null) {
                    Material mat = OpaqueGeometryBatcher.genMaterial(tex, 0);
                    // The unit takes the texture, visibility and color as they are at this point.
                    innerRenderUnit = OpaqueGeometryBatcher.me.putModel(this, modelIn, visible, mat, color, null, null);
                } else {
                    innerRenderUnit.updateVertices();
                }
            }
            innerRenderUnitOutdated = false;
        }
    }

    /**
     * Despawn all inner render units
     */
    private void invalidateRenderUnits() {
        if (innerRenderUnit != null) {
            innerRenderUnit.destroy();
            innerRenderUnit = null;
        }
        innerRenderUnitOutdated = true;
    }

    @Override
    public void setVisible(boolean b) {
        // Solid types count as terrain only while visible.
        if (b != visible) {
            if (innerRenderUnit != null) {
                innerRenderUnit.setEnabled(b);
            }
            visible = b;
            if (type != Type.NONSOLID) {
                if (visible) {
                    World.me.addTerrain(this);
                } else {
                    World.me.removeTerrain(this, null);
                }
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (modelIn != null) {
            modelIn.dispose(GFX.gl);
            modelIn = null;
        }
        // -1 makes a revived node rebuild its mesh from scratch.
        nModelChildren = -1;
        innerModelOutdated = true;
        invalidateRenderUnits();
    }

    @Override
    public void instanceDestroyed(Entity e) {
        // The destroyed entity is expected to be one of the children.
        Asserter.check(children.remove(e));
        ((WireNode) e).parent = null;
        // The parent is updated as well, because this node's bounds changed.
        update();
        if (parent != null) {
            parent.update();
        }
    }

    @Override
    public void instanceRevived(Entity e) {
        // A revived child is linked again here, and the bounds, local frame and mesh are marked
        // for update.
        Asserter.check(!children.contains(e));
        children.add((WireNode) e);
        ((WireNode) e).parent = this;
        update();
        if (parent != null) {
            parent.update();
        }
    }

    @Override
    public void start() {
        // Only roots start the numbering: the root gets 0, its children 1, their children 2, and
        // so on.
        if (parent == null) {
            setIndexRecursive((short) 0);
        }
    }

    /**
     * Set the curse-tree index of this wire node recursively
     */
    private void setIndexRecursive(short index) {
        indexInTree = index;
        for (WireNode n : children) {
            n.setIndexRecursive((short) (index + 1));
        }
    }

    @Override
    public void reset() {
        // Depth goes back to -1 until the next start.
        indexInTree = -1;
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
        // The rotation axis is fixed to z; angle turns the tube's rings.
        return 0;
    }

    @Override
    public double getAxisY() {
        return 0;
    }

    @Override
    public double getAxisZ() {
        return 1;
    }

    @Override
    public double getMinimumX() {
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
        // Offers no ground height.
        return null;
    }

    @Override
    public boolean testCollision(SphereEntity e, V3D p, byte passIndex) {
        boolean contact = false;
        for (WireNode n : children) {
            // Each child segment is a rounded cylinder from this node's pos and radius to the
            // child's, using the speeds of both ends and this node's friction.
            contact = e.collisionRoundedCylinder(this, p, pos, speed, xScale, n.pos, n.speed, n.xScale, friction, 0,
                    true, passIndex);
            if (contact && type == Type.LIVE && e instanceof Player && !Player.me.isInvulnerable()) {
                // Shock the character: find the normal force
                V3D z = n.pos.clone().sub(pos);
                // The length is at least 1 so that z never divides by a value near zero.
                double len = Math.max(z.len(), 1);
                z.multiply(1 / len);
                // Example: pos (0,0,0), child (10,0,0), contact point (4,3,0): len 10, f 4, and
                // the normal becomes (0,1,0).
                double f = Calc.limit(p.clone().sub(pos).dot(z), 0, len);
                V3D normal = p.clone().sub(pos).add(z, -f).normalize();
                new Smash(p.clone(), GFX.CYAN, 3, false);
                // (int)(1 + random * 3) picks a suffix from 1 to 3.
                String cat = "electric" + (int) (1 + Math.random() * 3);
                Audio.play(cat, pos, 0.667, speed, 1 + Math.random() * 0.25);
                Player.me.hit(6, normal, 4);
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
        // No unit exists when the node has no children.
        return innerRenderUnit == null ? RenderUnit.NONE : new RenderUnit[]{innerRenderUnit};
    }

    @Override
    public boolean hasDoubleSidedFaces() {
        return true;
    }

    @Override
    public Obstruction getObstruction() {
        return obstruction;
    }

    @Override
    public void setObstruction(Obstruction obs) {
        this.obstruction = obs;
    }

    @Override
    public double getFriction() {
        return friction;
    }

    @Override
    public void setFriction(double f) {
        friction = f;
    }
}
