/*
 * Lets a set of linked nodes define one textured polygon that serves as terrain. A render-root
 * node follows its links depth-first to find a directed cycle back to itself. It feeds the node
 * positions to the GLU tessellator, which yields a render model and the collision triangles.
 * Editing any node runs transformationChanged, which marks every reachable root dirty. Each root
 * rebuilds lazily through forceEagerEvaluation, which render, ground queries, collision tests and
 * bounds queries call before reading the model, triangles or bounds. Before start, every node also
 * draws a camera-facing marker so it can be placed in the editor.
 */
package game.environment;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUtessellator;

import game.Camera;
import game.Entity;
import game.SphereEntity;

import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import mechanics.GameTriangle;
import mechanics.HPRFTessellator;
import mechanics.Obstruction;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.Calc;
import util.V3D;

@Linkable.HelpText("Can be used to construct a polygon by linking multiple nodes in a directed cycle. " +
        "Note that one object in each cycle must be the render root. If there are multiple cycles for a " +
        "render root then an arbitrary path returning to the render root is chosen." +
        "Note that a render root interrupts the path of other render roots, so only one must exist per cycle." +
        "This may be used to guide and optimize the search by placing roots after branches.")
public class PolygonNode extends Entity implements Placeable, Linkable, Customizable, StartResettable, Colorable,
        Texturable.TextureRepeatable, RegisteredTerrain.UnobstructiveTerrain, RegisteredTerrain.NoisyTerrain {

    /**
     * Outgoing links to the next nodes of the polygon; findRoots and buildCycle cast every entry
     * to PolygonNode, which addLink enforces.
     */
    protected final Linkable.LinkState links;
    /**
     * A root owns the built polygon and stops traversals that start from any other root, so each
     * cycle should contain exactly one.
     */
    protected boolean renderRoot;

    protected boolean started = false;

    protected boolean solid = true;
    protected boolean transparent = false;

    /**
     * Dirty flag set by requestUpdate() and cleared by rebuild, both on success and when a
     * validation error is caught.
     */
    protected boolean requestUpdate = false;
    protected boolean doubleSided = false;
    /**
     * Records whether this node is currently added to World terrain, so transformationChanged
     * issues add and remove calls only on a change.
     */
    protected boolean isRegisteredTerrain = false;

    protected Obstruction unobstructive = Obstruction.NEAR_ONLY;

    /**
     * Model and triangles stay null while stale or when the cycle is invalid, and every reader
     * checks for null.
     */
    protected HPRF model = null;
    protected GameTriangle[] triangles = null;
    /**
     * Given to the tessellator as the polygon normal, and used to flip each vertex normal onto the
     * same side.
     */
    protected V3D referenceNormal = V3D.Z;

    protected TexGen texGen = TexGen.XY_PLANAR;
    /**
     * With planar modes, the root's repeat values divide position offsets; with NODE_TEXREPEAT,
     * each node's own values become its texture coordinate directly.
     */
    protected float hRepeat = 80;
    protected float vRepeat = 80;



    public PolygonNode(final V3D pos) {
        super(pos);
        renderRoot = false;
        links = new Linkable.LinkState(this);
    }

    @Override
    public void start() {
        // At play time only roots stay visible, because only they draw the polygon; the editor
        // markers of other nodes are hidden.
        if (!renderRoot)
            visible = false;
        started = true;
    }

    @Override
    public void reset() {
        visible = true;
        started = false;
    }

    public static enum Parameters {
        IS_RENDER_ROOT, SOLID, TRANSPARENT, TEXGEN, DOUBLE_SIDED, REFERENCE_NORMAL
    }

    public static enum TexGen {
        /**
         * xCoord and yCoord index the position array p, so XZ_PLANAR projects onto x (0) and z
         * (2); NODE_TEXREPEAT keeps -1, which computeTexCoord never uses as an index.
         */
        XY_PLANAR(0, 1), XZ_PLANAR(0, 2), YZ_PLANAR(1, 2), NODE_TEXREPEAT;

        public final byte xCoord, yCoord;

        private TexGen(final int xCoord, final int yCoord) {
            this.xCoord = (byte) xCoord;
            this.yCoord = (byte) yCoord;
        }

        private TexGen() {
            xCoord = -1;
            yCoord = -1;
        }
    }

    @Override
    public void setParameterValue(final Enum<?> propertyName, final Object value) throws Operation.OperationFailedException {
        // Values are cast to the type of each parameter without a check, and unknown names are
        // ignored.
        if (propertyName == Parameters.IS_RENDER_ROOT)
            renderRoot = (Boolean) value;
        else if (propertyName == Parameters.SOLID)
            solid = (Boolean) value;
        else if (propertyName == Parameters.TRANSPARENT)
            transparent = (Boolean) value;
        else if (propertyName == Parameters.TEXGEN)
            texGen = (TexGen) value;
        else if (propertyName == Parameters.DOUBLE_SIDED)
            doubleSided = (Boolean) value;
        else if (propertyName == Parameters.REFERENCE_NORMAL)
            referenceNormal = (V3D) value;
    }
    @Override
    public Object getParameterValue(final Enum<?> propertyName) {
        if (propertyName == Parameters.IS_RENDER_ROOT)
            return Boolean.valueOf(renderRoot);
        if (propertyName == Parameters.SOLID)
            return Boolean.valueOf(solid);
        if (propertyName == Parameters.TRANSPARENT)
            return Boolean.valueOf(transparent);
        if (propertyName == Parameters.TEXGEN)
            return texGen;
        if (propertyName == Parameters.DOUBLE_SIDED)
            return doubleSided;
        if (propertyName == Parameters.REFERENCE_NORMAL)
            return referenceNormal;
        return null;
    }
    @Override
    public boolean isParameterEnabled(final Enum<?> propertyName) {
        // A non-root shows only the root toggle, since the other settings are read from the root
        // alone.
        if (!renderRoot && propertyName != Parameters.IS_RENDER_ROOT)
            return false;
        return true;
    }
    @Override
    public Enum<?>[] getParameterNames() {
        return Parameters.values();
    }

    @Override
    public void addLink(final Linkable other) throws IllegalArgumentException {
        if (!(other instanceof PolygonNode))
            throw new IllegalArgumentException(this + " can only be linked to other PolygonNodes!");
        links.addIfAccepted(this, other);
    }
    @Override
    public boolean acceptLink(final Linkable source) throws IllegalArgumentException {
        if (!(source instanceof PolygonNode))
            throw new IllegalArgumentException(this + " can only be linked to by other PolygonNodes!");
        return true;
    }
    @Override
    public void breakLink(final Linkable other) {
        links.breakLink(other);
    }
    @Override
    public Linkable[] getLinks() {
        return links.getLinks();
    }
    @Override
    public void setLinks(final Linkable[] links) {
        this.links.setLinks(links);
    }
    @Override
    public Object push(final Linkable source, final Object message) {
        // Links carry only structure, so no message is handled.
        return false; // no signals are sent or received
    }
    @Override
    public void sendInitialMessage() {
    } // no initial message

    /**
     * Depth-first collection of render roots; the visited set ends recursion on cycles. A root
     * adds itself, and it expands its links only when passRoot is true. Example: from A in
     * A->B(root)->C(root)->A with passRoot true the list is [B, C]; with passRoot false it is [B],
     * because B does not expand.
     */
    public void findRoots(final ArrayList<PolygonNode> list, final HashSet<PolygonNode> visitedSet,
            final boolean passRoot) {
        visitedSet.add(this);

        if (renderRoot)
            list.add(this);

        if (!renderRoot || passRoot)
            for (final Linkable l : links) {
                final PolygonNode n = (PolygonNode) l;
                if (!visitedSet.contains(n))
                    n.findRoots(list, visitedSet, passRoot);
            }
    }

    /**
     * Depth-first search for a path back to root. The result array is sized depth+1 at the node
     * that closes the cycle and filled while unwinding, so each node sits at its depth and root at
     * 0. Example: R->A->B->R gives B a length-3 array with r[2]=B, then A sets r[1] and R sets
     * r[0]. Any other root returns null, so it blocks the path.
     */
    public PolygonNode[] buildCycle(final PolygonNode root, final int depth, final HashSet<PolygonNode> visitedSet) {
        visitedSet.add(this);

        if (renderRoot && this != root)
            return null;

        for (final Linkable l : links) {
            final PolygonNode n = (PolygonNode) l;

            // Checked before the visited test, because root is already in the visited set and
            // would otherwise never close the cycle.
            if (l == root) {
                final PolygonNode[] r = new PolygonNode[depth + 1];
                r[depth] = this;
                return r;
            }

            if (visitedSet.contains(n))
                continue;

            final PolygonNode[] r = n.buildCycle(root, depth + 1, visitedSet);
            if (r != null) {
                r[depth] = this;
                return r;
            }
        }
        return null;
    }

    @Override
    public void transformationChanged(final byte mask) {
        // passRoot is true so that roots lying behind other roots are also marked dirty; a root
        // finds itself here as well.
        final ArrayList<PolygonNode> reachableRoots = new ArrayList<>();
        findRoots(reachableRoots, new HashSet<>(), true);
        for (final PolygonNode n : reachableRoots)
            n.requestUpdate();
        if (renderRoot) {
            if (solid && !isRegisteredTerrain) {
                World.me.addTerrain(this);
                isRegisteredTerrain = true;
            } else if (!solid && isRegisteredTerrain) {
                World.me.removeTerrain(this, null);
                isRegisteredTerrain = false;
            }
        } else {
            // A non-root is not in the list, so it marks itself, and it drops any terrain
            // registration left from a time it was a root.
            requestUpdate();
            if (isRegisteredTerrain) {
                World.me.removeTerrain(this, null);
                isRegisteredTerrain = false;
            }
        }
    }
    /**
     * Rebuilds the model if an update is pending.
     */
    @Override
    public void forceEagerEvaluation() {
        // The rebuild happens only on a root and only after a change, so repeated queries cost
        // nothing.
        if (renderRoot && requestUpdate)
            rebuild();
    }

    @Override
    public void render() {
        final GL2 gl = GFX.gl;

        if (renderRoot) {
            forceEagerEvaluation();
            if (model != null)
                renderModel();
        }
        // Editor marker, drawn until start() and again after reset().
        if (!started) {
            final V3D camera = Camera.me.pos;
            gl.glDisable(GL2.GL_LIGHTING);
            gl.glEnable(GL2.GL_ALPHA_TEST);
            gl.glPushMatrix();
            gl.glTranslated(pos.x(), pos.y(), pos.z());
            // Two rotations turn the marker toward the camera: a yaw from the horizontal direction
            // to the camera, then a pitch from its height over the horizontal distance.
            gl.glRotated(
                    Calc.toDeg(Calc.dir(pos.x(), pos.y(), camera.x(), camera.y())) - 90,
                    0, 0, -1);
            gl.glRotated(
                    -Calc.toDeg(Calc.dir(0, pos.z(), Calc.dist(pos.x(), pos.y(),
                            camera.x(), camera.y()), camera.z())) - 90,
                    -1, 0, 0);
            // A root's marker within detail range is drawn without depth testing, so it shows
            // through the polygon it owns.
            final boolean ddt = renderRoot && World.me.isInDetailRange(pos);
            if (ddt)
                gl.glDisable(GL2.GL_DEPTH_TEST);
            // A root's marker grows with camera distance: at 500 units the scale is 0.025 + 0.05 =
            // 0.075, three times the base.
            final float sc = renderRoot ? 0.025f + (0.0001f * (float) Camera.me.pos.distance(pos)) : 0.025f;

            gl.glColor4fv(color, 0);

            GFX.drawTexture(GFX.tex("hexShield"), 0, 0, 0, 0, 8, sc, sc, angle);

            gl.glColor4fv(GFX.WHITE, 0);
            gl.glPopMatrix();
            gl.glEnable(GL2.GL_LIGHTING);
            gl.glDisable(GL2.GL_ALPHA_TEST);
            if (ddt)
                gl.glEnable(GL2.GL_DEPTH_TEST);
        }
    }

    /**
     * Each GL state switched on here is switched back after model.render(), so later draws are not
     * affected.
     */
    protected void renderModel() {
        final GL2 gl = GFX.gl;

        if (doubleSided)
            gl.glDisable(GL2.GL_CULL_FACE);

        if (transparent)
            gl.glEnable(GL2.GL_ALPHA_TEST);

        gl.glColor4fv(GFX.WHITE, 0);

        if (tex != null)
            tex.enable((int) image);

        model.render();

        if (tex != null)
            GFX.texDisable();

        if (transparent)
            gl.glDisable(GL2.GL_ALPHA_TEST);

        if (doubleSided)
            gl.glEnable(GL2.GL_CULL_FACE);
    }

    protected void rebuild() {
        if (!renderRoot)
            throw new IllegalStateException("rebuild must only be called on render root");

        try {
            final PolygonNode[] cycle = buildCycle(this, 0, new HashSet<>());

            // No closing path: the method returns with requestUpdate still set, so each later
            // query tries again until the links change.
            if (cycle == null)
                return;

            if (cycle.length < 3)
                throw new IllegalStateException(this + ": Cycle is too short: " + Arrays.toString(cycle) + ", must be at least 3 nodes...");

            // Bounds restart at zero offsets from the root, so the root's own position always lies
            // inside the box.
            xAdd = 0;
            yAdd = 0;
            zAdd = 0;
            xSub = 0;
            ySub = 0;
            zSub = 0;

            final GLUtessellator tess = GLU.gluNewTess();
            final HPRFTessellator tessCallback = new HPRFTessellator();

            GLU.gluTessNormal(tess, referenceNormal.x(), referenceNormal.y(), referenceNormal.z());
            GLU.gluTessCallback(tess, GLU.GLU_TESS_VERTEX, tessCallback);
            GLU.gluTessCallback(tess, GLU.GLU_TESS_BEGIN, tessCallback);
            GLU.gluTessCallback(tess, GLU.GLU_TESS_ERROR, tessCallback);
            GLU.gluTessCallback(tess, GLU.GLU_TESS_COMBINE, tessCallback);
            GLU.gluTessCallback(tess, GLU.GLU_TESS_EDGE_FLAG, tessCallback);

            GLU.gluTessBeginPolygon(tess, null);
            GLU.gluTessBeginContour(tess);

            // Vertices are fed from the last cycle index down to 0, so previous is the node after
            // current in link order. It starts at the root, which follows the last node.
            PolygonNode previous = cycle[0];

            for (int i = cycle.length - 1; i >= 0; --i) {
                final PolygonNode current = cycle[i];

                {
                    // Each offset is widened by 1 and cut to a short, toward zero: xOff 3.4 gives
                    // xAdd 4, and xOff -2.5 gives xSub -3.
                    final double xOff = current.pos.x() - pos.x();
                    if (xOff > xAdd)
                        xAdd = (short) (xOff + 1);
                    else if (xOff < xSub)
                        xSub = (short) (xOff - 1);

                    final double yOff = current.pos.y() - pos.y();
                    if (yOff > yAdd)
                        yAdd = (short) (yOff + 1);
                    else if (yOff < ySub)
                        ySub = (short) (yOff - 1);

                    final double zOff = current.pos.z() - pos.z();
                    if (zOff > zAdd)
                        zAdd = (short) (zOff + 1);
                    else if (zOff < zSub)
                        zSub = (short) (zOff - 1);
                }


                {// check that dirA isn't zero:
                    // dirA points from the following node to the current one, and zero length
                    // means two consecutive nodes share a position.
                    final V3D dirA = current.pos.clone().sub(previous.pos);
                    if (dirA.isZero())
                        throw new IllegalStateException(this + ": Vertex number " + i + " from root is identical to previous: " + current.pos);

                    int j = i;
                    while (true) {
                        // The search walks back from current toward the preceding nodes until it
                        // finds an edge not parallel to dirA; reaching previous means every edge
                        // is collinear.
                        j = Calc.cyclic((j - 1), cycle.length);

                        final PolygonNode next = cycle[j];

                        if (next == previous)
                            throw new IllegalStateException(this + ": " + Arrays.toString(cycle) + " contains no linearly independent vectors...");

                        final V3D dirB = next.pos.clone().sub(current.pos);

                        if (!dirA.isMultipleOf(dirB)) {
                            final V3D normal = computeNormal(dirA, dirB);

                            // A turn in the opposite direction at a concave corner would give a
                            // reversed cross product, so it is flipped to agree with
                            // referenceNormal.
                            if (normal.dot(referenceNormal) < 0)
                                normal.reverse();

                            final VertexF data = new VertexF(current.pos.toFloat(), normal.toFloat(), current.color, computeTexCoord(texGen, current), null);

                            GLU.gluTessVertex(tess, current.pos.p, 0, data);

                            break;
                        }
                    }
                }

                previous = current;
            }

            GLU.gluTessEndContour(tess);
            GLU.gluTessEndPolygon(tess);
            GLU.gluDeleteTess(tess);

            // The callback gathers the tessellator's output into one model; null is treated as a
            // failure.
            model = tessCallback.endAndGetModel();
            if (model == null)
                throw new IllegalStateException("Warning: PolygonNode generated null model at " + this);

            final float[] verts = model.getVData();
            final int[] tris = model.getIData();
            // Indices come in groups of three, and each index is scaled by the vertex stride to
            // reach its floats: with stride 8, index 5 starts at offset 40.
            final int n = tris.length / 3;
            final int stride = model.getVStride();

            triangles = new GameTriangle[n];

            for (int i = 0; i < n; i++) {
                final int triInd = i * 3;

                final int v0Ind = tris[triInd] * stride;
                final V3D v0 = new V3D(verts, v0Ind);

                final int v1Ind = tris[triInd + 1] * stride;
                final V3D v1 = new V3D(verts, v1Ind);

                final int v2Ind = tris[triInd + 2] * stride;
                final V3D v2 = new V3D(verts, v2Ind);

                triangles[i] = new GameTriangle(v2, v1, v0);
            }

            requestUpdate = false;
        } catch (final IllegalStateException e) {
            System.out.println(e.getMessage());
            model = null;
            triangles = null;
            requestUpdate = false;
        }
    }

    protected V3D computeNormal(final V3D dirA, final V3D dirB) {
        return dirA.setCross(dirB).normalize();
    }

    protected float[] computeTexCoord(final TexGen texGen, final PolygonNode point) {
        final float[] t = new float[2];

        if (texGen == TexGen.NODE_TEXREPEAT) {
            t[0] = point.hRepeat;
            t[1] = point.vRepeat;
        } else {
            // The offset from the root along the chosen axis is divided by the root's repeat: with
            // root x 0, node x 160 and hRepeat 80, u is 2.
            t[0] = (float) (((point.pos.p[texGen.xCoord]) - pos.p[texGen.xCoord]) / Calc.signedMax(hRepeat, 1));
            t[1] = (float) (((point.pos.p[texGen.yCoord]) - pos.p[texGen.yCoord]) / Calc.signedMax(vRepeat, 1));
        }
        return t;
    }

    /**
     * Drops the built geometry at once, so queries fall back to null until rebuild runs.
     */
    protected void requestUpdate() {
        model = null;
        triangles = null;
        requestUpdate = true;
    }

    @Override
    public void setTexture(final int slot, final Tex newTexture, final int subImage) {
        tex = newTexture;
        image = subImage;
    }
    @Override
    public Tex getTexture(final int slot) {
        return tex;
    }
    @Override
    public int getSubImage(final int slot) {
        return (int) image;
    }
    @Override
    public boolean allowTextureNull(final int slot) {
        return true;
    }
    @Override
    public String getTextureDescription(final int slot) {
        return "Face(root only!)";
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
    public void setRepeat(final int slot, final float hRepeat, final float vRepeat) {
        this.hRepeat = hRepeat;
        this.vRepeat = vRepeat;
    }
    @Override
    public float getHRepeat(final int slot) {
        return hRepeat;
    }
    @Override
    public float getVRepeat(final int slot) {
        return vRepeat;
    }

    @Override
    public Double getGround(final V3D position) {
        // Positions outside the polygon's XY box give no ground; the getters called here already
        // rebuild a dirty root.
        if (position.x() < getMinimumX() || position.y() < getMinimumY() || position.x() > getMaximumX() || position.y() > getMaximumY())
            return null;
        forceEagerEvaluation();
        if (triangles == null)
            return null;

        // Sentinel meaning that no triangle has reported ground; otherwise the highest surface
        // under the position wins.
        double maxG = -Double.MAX_VALUE;

        for (int i = 0; i < triangles.length; i++) {
            final GameTriangle t = triangles[i];
            final Double g = t.getGround(position, doubleSided);
            if (g != null)
                maxG = Math.max(maxG, g.doubleValue());
        }
        if (maxG > -Double.MAX_VALUE)
            return maxG;

        return null;
    }
    @Override
    public boolean testCollision(final SphereEntity e, final V3D p, final byte passIndex) {
        forceEagerEvaluation();
        if (triangles == null)
            return false;

        boolean contact = false;

        for (int i = 0; i < triangles.length; i++) {
            final GameTriangle t = triangles[i];

            // The six tests compare p with the whole polygon's box widened by the sphere's radius
            // and padding, not with triangle t itself.
            if (p.x() < getMinimumX() - e.radius - e.padding)
                continue;

            if (p.y() < getMinimumY() - e.radius - e.padding)
                continue;

            if (p.z() < getMinimumZ() - e.radius - e.padding)
                continue;

            if (p.x() > getMaximumX() + e.radius + e.padding)
                continue;

            if (p.y() > getMaximumY() + e.radius + e.padding)
                continue;

            if (p.z() > getMaximumZ() + e.radius + e.padding)
                continue;

            // Uses |= so every triangle still gets its collision response after the first contact.
            contact |= e.collisionTriangle(this, p,
                    t.v0.clone(), speed,
                    t.v1.clone(), speed,
                    t.v2.clone(), speed, t.normal, doubleSided, 0.6, i, true, passIndex);
        }
        return contact;
    }

    /**
     * Offsets of the bounding box from the root position, set in rebuild; they mean nothing until
     * it has run.
     */
    protected short xSub, ySub, zSub;
    protected short xAdd, yAdd, zAdd;

    @Override
    public double getMinimumX() {
        // A non-root reports a zero-size box at its own position.
        if (!renderRoot)
            return pos.x();
        if (requestUpdate)
            rebuild();
        return pos.x() + xSub;
    }

    @Override
    public double getMinimumY() {
        if (!renderRoot)
            return pos.y();
        if (requestUpdate)
            rebuild();
        return pos.y() + ySub;
    }

    @Override
    public double getMinimumZ() {
        if (!renderRoot)
            return pos.z();
        forceEagerEvaluation();
        return pos.z() + zSub;
    }

    @Override
    public double getMaximumX() {
        if (!renderRoot)
            return pos.x();
        forceEagerEvaluation();
        return pos.x() + xAdd;
    }

    @Override
    public double getMaximumY() {
        if (!renderRoot)
            return pos.y();
        forceEagerEvaluation();
        return pos.y() + yAdd;
    }

    @Override
    public double getMaximumZ() {
        if (!renderRoot)
            return pos.z();
        forceEagerEvaluation();
        return pos.z() + zAdd;
    }

    @Override
    public byte getSonancyPriority() {
        return 0;
    }
    @Override
    public Sonancy getNoise(final V3D normal, final int aux) {
        // The sound of contact depends on the assigned texture.
        return Sonancy.getSonancyFor(tex);
    }
    @Override
    public Obstruction getObstruction() {
        // Defaults to NEAR_ONLY and changes only through setObstruction.
        return unobstructive;
    }
    @Override
    public void setObstruction(final Obstruction obs) {
        unobstructive = obs;
    }

    @Override
    public boolean hasDoubleSidedFaces() {
        return doubleSided;
    }
}
