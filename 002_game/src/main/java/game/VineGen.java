/*
 * Grows vines for an editor-placed object by spawning physics Simulator heads at its position;
 * they crawl over world geometry, record points, surface normals and speeds into VineData, and
 * branch while a shared budget lasts. Each Simulator reports its destruction back. When the
 * destroyed count reaches the created count during a run, simDestroyed gathers every vine, makes
 * its points relative to pos, saves them with Kryo to a file named after the map and the object,
 * and builds two strip models, one for sides and one for caps. On a later load,
 * forceEagerEvaluationExt reads that file and rebuilds the models, and render draws them
 * translated to pos. Parameter and placement changes only flag the vines as probably invalid;
 * REGENERATE starts a new run.
 */
package game;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;

import mechanics.IncrementalCollisionListener;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.Compass;
import util.MutableInteger;
import util.NullTuple;
import util.V3D;

/**
 * Editor object that grows vines from simulated climbers and renders them as textured strips
 */
public class VineGen extends FreeRotateableImpl implements Placeable, Customizable, Scaleable, FreeRotateable,
        StartResettable, Colorable, Placeable.DepthPlaceable {
    /**
     * Editor-facing keys. REGENERATE and MARK_AS_VALID act as buttons, and getParameterValue
     * returns a NullTuple for them. Every other key maps to one field through setParameterValue
     * and getParameterValue.
     */
    public static enum Parameters {
        REGENERATE,
        MARK_AS_VALID,
        SEED,
        MIN_WIDTH,
        MAX_WIDTH,
        NUM_ROOTS,
        MAX_ROOT_DISTANCE,
        MIN_AGE,
        MAX_AGE,
        MAX_BRANCHES,
        BRANCH_PROBABILITY,
        MIN_DIVERGENCE,
        MAX_DIVERGENCE,
        MAX_VERTEX_SPACE,
        ADHESION,
        CURVING,
        MIN_DROP,
        MAX_DROP,
        NORMALS;
    }

    /**
     * Each type pairs a side texture, used for modelH, with a cap texture, used for modelC.
     * GFX.tex runs for both names once, when the enum is first initialized.
     */
    public static enum Type {
        NORMAL("vineH1", "vineC1"),
        EVIL("vineH2", "vineC2"),
        MUSHY("vineH3", "vineC3");

        final Tex vineHTex;
        final Tex vineCTex;

        private Type(String vineH, String vineC) {
            this.vineHTex = GFX.tex(vineH);
            this.vineCTex = GFX.tex(vineC);
        }
    }

    /**
     * Picks the normal that putVerts gives each vertex. REGULAR uses the stored z, REVERSED
     * negates it everywhere, and DROP_REVERSED negates it only from a vine's dropIndex onward.
     */
    public static enum Normals {
        REGULAR,
        REVERSED,
        DROP_REVERSED;
    }
    /**
     * Shared placeholder values returned for the two button parameters.
     */
    public static final NullTuple genButton = new NullTuple(), markAsValidButton = new NullTuple();

    /**
     * Set by start and cleared by reset. While it is false, render also draws the warning sprites
     * and the axis lines.
     */
    boolean started = false;

    /**
     * While true, the next forceEagerEvaluationExt clears the current state and tries to read vine
     * data from file(). invalidate sets it from its argument.
     */
    boolean mustLoadVineData = true;

    // Whether the vines may be out of date with the current placement or parameters
    boolean probablyInvalid = true;
    /**
     * xScale and yScale are inherited. The three scales set the spread of the initial root
     * directions in spawnSims and the length of the axis lines in render.
     */
    float zScale;
    float minWidth;
    float maxWidth;
    long seed; // RNG seed
    short numRoots; // Number of vines to grow
    short maxBranches; // Total limit to number of branches
    float branchProbability; // Probability of a branch to be grown
    float minDivergence; // Minimum branch divergence percentage
    float maxDivergence; // Maximum branch divergence percentage
    short minAge; // Minimum life time in steps
    short maxAge; // Maximum life time in steps
    float maxRootDist; // Maximum distance from the original point
    float maxVertexSpace; // Maximum vertex spacing
    /**
     * Bounds for the random hanging length chosen when a drop ends in Simulator.step. maxDrop also
     * caps the measured fall and sets the drop countdown.
     */
    float minDrop;
    float maxDrop;
    float adhesion; // Adhesion ratio
    /**
     * Scale of the random sideways push added to a head's speed on each walking step.
     */
    float curving;
    Normals normals;
    Type type;
    /**
     * Side strips, textured with type.vineHTex; modelC holds the caps. genModels creates both, and
     * invalidate disposes and nulls both.
     */
    HPRF modelH;
    HPRF modelC;
    /**
     * Only the root simulators. Branches are reached through each simulator's children list.
     */
    Simulator[] sims;
    /**
     * totalSims rises in each Simulator constructor, branches included, so the completion check in
     * simDestroyed waits for every head created so far.
     */
    int destroyedSims; // Number of destroyed simulators
    int totalSims; // Total number of simulators
    /**
     * True only between spawnSims and the end of genModels. purgeSims clears it first, so destroy
     * callbacks during a purge do not trigger a build.
     */
    boolean simulating = false;

    /**
     * Flat list of every vine with points relative to pos. It stays null until a run completes or
     * a file is loaded.
     */
    VineData[] vineData;

    /**
     * Uses the NORMAL texture pair.
     */
    public VineGen(V3D pos) {
        this(pos, Type.NORMAL);
    }

    public VineGen(V3D pos, Type type) {
        super(pos, 1073741823);
        this.type = type;

        this.normals = Normals.REGULAR;
        this.minWidth = 2;
        this.maxWidth = 3;
        this.xScale = 32;
        this.yScale = 32;
        this.zScale = 32;
        this.seed = 69;
        this.numRoots = 5;
        this.maxBranches = 3;
        this.branchProbability = 0.015f;
        this.minDivergence = 0.2f;
        this.maxDivergence = 0.6f;
        this.minAge = 15;
        this.maxAge = 60;
        this.maxRootDist = 128;
        this.maxVertexSpace = 32;
        this.adhesion = 0.5f;
        this.minDrop = 32;
        this.maxDrop = 80;
        this.curving = 0.25f;
    }

    /**
     * Drops running simulators and GPU models. allowReload decides whether the next eager
     * evaluation reloads from disk. REGENERATE passes false so the old file is not read back while
     * the new simulators run; destroy passes true.
     */
    protected void invalidate(boolean allowReload) {
        purgeSims();
        if (modelH != null) {
            modelH.dispose(GFX.gl);
        }
        modelH = null;
        if (modelC != null) {
            modelC.dispose(GFX.gl);
        }
        modelC = null;
        vineData = null;
        mustLoadVineData = allowReload;
    }

    /**
     * Starts one head per root at pos. All heads share one Random seeded from seed, so the order
     * of draws decides every random choice, and one MutableInteger, so maxBranches caps branches
     * across all vines.
     */
    protected void spawnSims() {
        simulating = true;
        destroyedSims = 0;
        totalSims = 0;
        sims = new Simulator[this.numRoots];
        Random rand = new Random(this.seed);
        MutableInteger branches = new MutableInteger(this.maxBranches);
        for (int i = 0; i < this.numRoots; i++) {
            int ddiv = 8;
            // Direction components: x and z are uniform in ±scale/8 and y in 0..scale/8. For
            // example, with xScale 32 the x part lies in [-4, 4], and the y part is never
            // negative.
            V3D dir = this.x.clone().multiply((-1 + 2 * rand.nextDouble()) * this.xScale / ddiv);
            dir.add(this.z, (-1 + 2 * rand.nextDouble()) * this.zScale / ddiv);
            dir.add(this.y, rand.nextDouble() * this.yScale / ddiv);
            sims[i] = new Simulator(pos.clone(), dir, null, 0, rand, branches);
        }

        // Cleared as soon as a run starts, before any vine data exists.
        probablyInvalid = false;
    }

    /**
     * Called from every Simulator.destroy. It builds only once the destroyed count reaches the
     * created count while simulating is true; a purge or an earlier completion has cleared that
     * flag.
     */
    public void simDestroyed() {
        destroyedSims++;
        if (destroyedSims >= totalSims && simulating) {
            // Build vine data
            Stack<Simulator> pendingSims = new Stack<>();
            // Depth-first walk: the roots are pushed, then each popped head pushes its children.
            // The resulting order decides which vines get which switchT parity in genModels.
            for (int i = 0; i < sims.length; i++) {
                pendingSims.push(sims[i]);
            }
            ArrayList<VineData> vd = new ArrayList<>();
            while (!pendingSims.isEmpty()) {
                Simulator current = pendingSims.pop();
                ArrayList<V3D> points = current.data.points;
                // Each entry is replaced by a shifted clone instead of being shifted in place. A
                // branch's first point is the same object as a parent point, so an in-place shift
                // would move it twice.
                for (int i = 0; i < points.size(); i++) {
                    points.set(i, points.get(i).clone().sub(pos));
                }
                vd.add(current.data);
                if (current.children != null) {
                    for (Simulator s : current.children) {
                        pendingSims.push(s);
                    }
                }
            }
            vineData = vd.toArray(new VineData[vd.size()]);
            // Saving happens before genModels, so the file keeps each vine's first point and z as
            // recorded. genModels then changes those in place.
            mustLoadVineData = false;

            // Save data
            saveData(file());

            // Generate models
            genModels();
            System.out.println("VineGen completed (Verts: " + (modelH.getIData().length + modelC.getIData().length)
                    + ")");
        }
    }

    /**
     * Turns each vine into triangle strips. The arc length picks two seams so that a start cap and
     * an end cap each span about one cap-texture width, and the middle repeats the side texture
     * along its length. Each point gives four vertices through putVerts, and two strips per
     * section use vertex pairs 0,1 and 2,3 as crossing planes. Afterwards the simulators are
     * released.
     */
    private void genModels() {
        modelH = GFX.genHPRF(GL2.GL_STATIC_DRAW, GL2.GL_STATIC_DRAW, 5, true, false, false,
                true, false, false, false, getName() + "_H");
        modelC = GFX.genHPRF(GL2.GL_STATIC_DRAW, GL2.GL_STATIC_DRAW, 5, true, false, false,
                true, false, false, false, getName() + "_C");
        // The first vine in each model skips addSequence and fills the sequence opened by genHPRF,
        // which is also given 5. Later vines open their own.
        boolean notFirstC = false;
        boolean notFirstH = false;
        // Flips between 0 and 1 per vine, dropped ones included. It shifts the side texture by
        // half a repeat and swaps which cap half each plane uses.
        byte switchT = 0;

        for (VineData current : vineData) {
            // A pending last point was pushed but never updated to a final position, so it is left
            // out. Vines with fewer than two usable points are skipped.
            int numPoints = current.pendingPoint ? current.numPoints - 1 : current.numPoints;
            if (numPoints <= 1) {
                // Drop bad lines
                switchT = (byte) (1 - switchT);
                continue;
            }

            V3D tmp = new V3D();

            // Built from 4×width and 2×width, the same two extents that putVerts uses for the
            // crossing diagonals. Step uses the same formula to reserve cap room.
            double diam = Calc.dist(current.width * 4, current.width * 2);

            // Total length
            double[] cumulativeLength = new double[numPoints];
            // Arc length from point 0. For example, points at 0, 10 and 25 along a line give [0,
            // 10, 25].
            for (int k = 1; k < numPoints; k++) {
                cumulativeLength[k] = cumulativeLength[k - 1] + current.points.get(k - 1).distance(
                        current.points.get(k));
            }
            double totalLength = cumulativeLength[numPoints - 1];

            // Calculate seam midpoints
            int seamS = 0;
            // seamS starts as 1 and seamE as numPoints-2, because each search loop below accepts
            // its first index whatever the distance.
            int seamE = numPoints - 1;
            // The cap texture is stretched over two cap lengths, so each cap gets half its width.
            double edgeAspect = 1.0 * type.vineCTex.width / type.vineCTex.height;
            double edgeTarget = diam * edgeAspect;
            double bestDelta = Double.MAX_VALUE;
            // Walks forward while the arc length gets closer to edgeTarget and stops at the first
            // step that moves away. With [0, 10, 25] and a target of 12: k=1 gives delta 2, k=2
            // gives 13, so seamS is 1.
            for (int k = 1; k < numPoints; k++) {
                double delta = Math.abs(cumulativeLength[k] - edgeTarget);
                if (delta < bestDelta) {
                    seamS = k;
                    bestDelta = delta;
                } else {
                    break;
                }
            }
            double bestDelta1 = Double.MAX_VALUE;
            // Same search from the end against the remaining length. With total 25: k=1 gives
            // |25-10-12| = 3 and k=0 gives 13, so seamE is 1. With [0, 5], k=0 gives seamE 0,
            // which is below seamS 1, and the single-cap path is taken.
            for (int k = numPoints - 2; k >= 0; k--) {
                double delta = Math.abs(totalLength - cumulativeLength[k] - edgeTarget);
                if (delta < bestDelta1) {
                    seamE = k;
                    bestDelta1 = delta;
                } else {
                    break;
                }
            }

            // Number of vertical texture sequences in the middle
            double midLength = cumulativeLength[seamE] - cumulativeLength[seamS];
            // Length of one side-texture repeat at height diam, keeping the texture's aspect.
            double midTW = diam * type.vineHTex.width / type.vineHTex.height;
            // Middle length in half repeats, rounded up. For example, length 50 with repeat 20
            // gives ceil(5) = 5.
            int midHalfWidths = (int) Math.ceil(midLength * 2 / midTW);

            // Genenerate geometry

            // Sides
            if (notFirstH) {
                // Starts a new strip for this vine's first side plane.
                modelH.addSequence(5);
            }
            int startIndex = modelH.getIndex();
            for (int k = seamS, j = 0; k <= seamE; k++, j++) {
                // u runs from 0.5·switchT to 0.5·switchT + 0.5·midHalfWidths across the middle, so
                // the end lands on a half-repeat boundary whose parity the right cap then matches.
                float tx = (float) (0.5f * switchT
                        + 0.5f * midHalfWidths * (cumulativeLength[k] - cumulativeLength[seamS]) / (cumulativeLength[seamE] - cumulativeLength[seamS]));
                // The second plane is offset by half a repeat, which hides the repetition where
                // the planes cross.
                putVerts(modelH, tmp, current, k, tx, 0, 1, tx + 0.5f, 0, 1);
                // startIndex + j·4 and +1 are the first two vertices putVerts added for this
                // point. Alternating them along the points forms the strip.
                modelH.addIndex(startIndex + j * 4);
                modelH.addIndex(startIndex + j * 4 + 1);
            }
            notFirstH = true;

            // Second crossing plane, built from vertices 2 and 3 of the same points.
            modelH.addSequence(5);
            for (int k = 0; k <= seamE - seamS; k++) {
                modelH.addIndex(startIndex + k * 4 + 2);
                modelH.addIndex(startIndex + k * 4 + 3);
            }

            // Caps
            current.points.get(0).add(current.zs.get(0), -2);
            // Together with the line above, this sinks point 0 two units along its z and shrinks
            // that z to a tenth, so the start cross-section flattens against the surface. It runs
            // after the side strips, so only the caps use the changed values.
            current.zs.get(0).multiply(0.1);

            // The cap texture's top and bottom halves in v. switchT picks which half the first
            // plane gets, and the other plane gets the other half.
            float[] edgeTop = { 0, 0.5f };
            float[] edgeBottom = { 0.5f, 1 };

            // Both seam searches overlapped, so the whole vine is one cap with u stretched from 0
            // to 1.
            if (seamE < seamS) {
                // Single cap
                if (notFirstC) {
                    modelC.addSequence(5);
                }
                startIndex = modelC.getIndex();
                for (int k = 0; k < numPoints; k++) {
                    float tx = (float) (cumulativeLength[k] / totalLength);
                    putVerts(modelC, tmp, current, k, tx, edgeTop[switchT], edgeBottom[switchT], tx,
                            edgeTop[1 - switchT], edgeBottom[1 - switchT]);

                    modelC.addIndex(startIndex + k * 4);
                    modelC.addIndex(startIndex + k * 4 + 1);
                }
                notFirstC = true;

                modelC.addSequence(5);
                for (int k = 0; k < numPoints; k++) {
                    modelC.addIndex(startIndex + k * 4 + 2);
                    modelC.addIndex(startIndex + k * 4 + 3);
                }
            } else {
                // Double cap
                // Left
                if (notFirstC) {
                    modelC.addSequence(5);
                }
                startIndex = modelC.getIndex();
                // Left cap covers points 0 through seamS with u from 0 to 0.5, ending on the seam
                // point shared with the side strip.
                for (int k = 0, j = 0; k <= seamS; k++, j++) {
                    float tx = (float) (0.5 * cumulativeLength[k] / cumulativeLength[seamS]);
                    putVerts(modelC, tmp, current, k, tx, edgeTop[switchT], edgeBottom[switchT], tx,
                            edgeTop[1 - switchT], edgeBottom[1 - switchT]);

                    modelC.addIndex(startIndex + j * 4);
                    modelC.addIndex(startIndex + j * 4 + 1);
                }
                notFirstC = true;

                modelC.addSequence(5);
                for (int k = 0; k <= seamS; k++) {
                    modelC.addIndex(startIndex + k * 4 + 2);
                    modelC.addIndex(startIndex + k * 4 + 3);
                }

                // Right
                if (notFirstC) {
                    modelC.addSequence(5);
                }
                startIndex = modelC.getIndex();
                // Right cap covers seamE to the end with u from 0.5 to 1. Its v halves follow the
                // parity of midHalfWidths + switchT, the half-repeat the middle ended on.
                for (int k = seamE, j = 0; k < numPoints; k++, j++) {
                    float tx = (float) (0.5 + 0.5
                            * (cumulativeLength[k] - cumulativeLength[seamE])
                            / (totalLength - cumulativeLength[seamE]));
                    putVerts(modelC, tmp, current, k, tx, edgeTop[(midHalfWidths + switchT) % 2],
                            edgeBottom[(midHalfWidths + switchT) % 2], tx, edgeTop[(1 + midHalfWidths + switchT) % 2],
                            edgeBottom[(1 + midHalfWidths + switchT) % 2]);

                    modelC.addIndex(startIndex + j * 4);
                    modelC.addIndex(startIndex + j * 4 + 1);
                }
                notFirstC = true;

                modelC.addSequence(5);
                for (int k = 0; k < numPoints - seamE; k++) {
                    modelC.addIndex(startIndex + k * 4 + 2);
                    modelC.addIndex(startIndex + k * 4 + 3);
                }
            }

            // Flip for the next vine.
            switchT = (byte) (1 - switchT);
        }

        modelH.end();
        modelC.end();

        // Simulators are no longer needed once the models exist.
        simulating = false;
        sims = null;
    }

    /**
     * Builds a frame at the point: z is the stored surface normal, the speed is the direction, and
     * y is the normalized cross of z and speed. It adds four vertices on the two diagonals of a
     * box 4·width wide along y and 2·width deep along z. Vertices 0 and 1 make one diagonal and 2
     * and 3 the other, with all four sharing one normal.
     */
    private void putVerts(HPRF targetModel, V3D tmp, VineData current, int pointIndex, float tx0, float tt0, float tb0, float tx1,
            float tt1, float tb1) {
        V3D pt = current.points.get(pointIndex);
        V3D spd = current.speeds.get(pointIndex);
        V3D z = current.zs.get(pointIndex);
        V3D y = z.createCross(spd).normalize();
        float[] normal;
        // dropIndex -1 means the vine never dropped, so DROP_REVERSED then behaves like REGULAR.
        if (normals == Normals.REVERSED || (normals == Normals.DROP_REVERSED && current.dropIndex != -1 && pointIndex >= current.dropIndex)) {
            normal = Calc.multiplyOpt(z.toFloat(), -1f);
        } else {
            normal = z.toFloat();
        }
        float hw = current.width * 2;
        // Every call adds four vertices, so genModels can index them as base + 4·j + 0..3.
        targetModel.addVertex(new VertexF(tmp.set(pt).add(y, -hw).add(z, -current.width).toFloat(), normal, null, new float[] {
                tx0, tt0 }, null));
        targetModel.addVertex(new VertexF(tmp.set(pt).add(y, hw).add(z, current.width).toFloat(), normal, null, new float[] { tx0,
                tb0 }, null));
        targetModel.addVertex(new VertexF(tmp.set(pt).add(y, -hw).add(z, current.width).toFloat(), normal, null, new float[] { tx1,
                tt1 }, null));
        targetModel.addVertex(new VertexF(tmp.set(pt).add(y, hw).add(z, -current.width).toFloat(), normal, null, new float[] { tx1,
                tb1 }, null));
    }

    /**
     * Clears simulating before destroying, so the simDestroyed callbacks count but do not build.
     * Each root's destroyRecursive reaches all of its branches.
     */
    protected void purgeSims() {
        simulating = false;
        if (sims != null) {
            for (Simulator sim : sims) {
                sim.destroyRecursive();
            }
            sims = null;
        }
    }

    /**
     * Also frees models and simulators, and allows a later reload from the file.
     */
    @Override
    public void destroy() {
        super.destroy();
        invalidate(true);
    }

    /**
     * Eager evaluation comes first so a pending load and model build finish before drawing. Alpha
     * testing drops texels with alpha 0, and face culling is off while the strips draw so both
     * sides show. Both states are set back afterwards.
     */
    @Override
    public void render() {
        forceEagerEvaluation();
        if (modelC != null || modelH != null) {
            GL2 gl = GFX.gl;
            gl.glColor4fv(this.color, 0);
            gl.glPushMatrix();
            gl.glTranslated(pos.x(), pos.y(), pos.z());
            gl.glEnable(GL2.GL_ALPHA_TEST);
            gl.glAlphaFunc(GL2.GL_GREATER, 0);
            gl.glDisable(GL2.GL_CULL_FACE);
            type.vineHTex.enable(0);
            modelH.render();
            if (modelC != null) {
                type.vineCTex.enable(0);
                modelC.render();
            }
            GFX.texDisable();
            gl.glEnable(GL2.GL_CULL_FACE);
            gl.glAlphaFunc(GL2.GL_GEQUAL, 1);
            gl.glDisable(GL2.GL_ALPHA_TEST);
            gl.glPopMatrix();
        }

        // Editor aids shown before start: warning sprites above the object while the vines may be
        // stale, and axis lines drawn as point pairs.
        if (!started) {
            if (probablyInvalid) {
                PointSpriteRenderer.me.put3D(this.pos.clone().add(0, 0, 31.5), -.01f, GFX.tex("warningTriangle"), 0, GFX.WHITE,
                        Compass.CENTER, 1f / 2, 1f / 2, 0);
                PointSpriteRenderer.me.put3D(this.pos.clone().add(0, 0, 30), -.015f, GFX.tex("exclamation"), 0, GFX.WHITE,
                        Compass.CENTER, 1f / 4, 1f / 4, 0);
            }

            // Render axes
            EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getXVector(), -this.xScale), GFX.RED);
            EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getXVector(), this.xScale), GFX.RED);
            // The green Y line starts at pos and runs only the positive way, matching spawnSims,
            // which never gives a root a negative y part.
            EffectDepthUnmasker.me.lineBuffer.put(pos, GFX.GREEN);
            EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getYVector(), this.yScale), GFX.GREEN);
            EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getZVector(), -this.zScale), GFX.BLUE);
            EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getZVector(), this.zScale), GFX.BLUE);
        }
    }

    /**
     * Any of the three lowest mask bits marks the vines as possibly out of date. Nothing is
     * regenerated here.
     */
    @Override
    protected void transformationChangedExt(byte mask) {
        if ((mask & 7) != 0) {
            probablyInvalid = true;
        }
    }
    
    /**
     * Runs once per reload request. It clears current state, loads the saved vines if the file
     * exists, and builds models from them. Loaded data counts as valid. A missing file leaves
     * vineData null and draws nothing.
     */
    @Override
    protected void forceEagerEvaluationExt() {
        if(mustLoadVineData) {
            invalidate(true);
            File f = this.file();
            if(f.exists()) {
                vineData = loadData(f);
                probablyInvalid = false;
            }
            if(vineData != null) {
                genModels();
            }
            // Cleared even when nothing loaded, so a missing file is not retried on every frame.
            mustLoadVineData = false;
        }
    }

    /**
     * The path depends on the current map's name and this object's name, so renaming either points
     * to another file. simDestroyed, forceEagerEvaluationExt and start use it.
     */
    protected File file() {
        return new File("res/motion/" + World.me.getCurrentMapData().name + "_" + getName() + ".vines");
    }

    /**
     * Values are cast straight to the field's boxed type. SEED needs a Long and NUM_ROOTS a Short,
     * for example; any other box throws ClassCastException before anything changes.
     */
    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
        if (propertyName == Parameters.REGENERATE) {
            // Passing false keeps the old file from being reloaded while the new simulators run.
            invalidate(false);
            spawnSims();
        } else if (propertyName == Parameters.MARK_AS_VALID) {
            probablyInvalid = false;
        } else {
            if (propertyName == Parameters.SEED) {
                this.seed = (long) value;
            } else if (propertyName == Parameters.MIN_WIDTH) {
                this.minWidth = (float) value;
            } else if (propertyName == Parameters.MAX_WIDTH) {
                this.maxWidth = (float) value;
            } else if (propertyName == Parameters.NUM_ROOTS) {
                this.numRoots = (short) value;
            } else if (propertyName == Parameters.MAX_BRANCHES) {
                this.maxBranches = (short) value;
            } else if (propertyName == Parameters.BRANCH_PROBABILITY) {
                this.branchProbability = (float) value;
            } else if (propertyName == Parameters.MIN_DIVERGENCE) {
                this.minDivergence = (float) value;
            } else if (propertyName == Parameters.MAX_DIVERGENCE) {
                this.maxDivergence = (float) value;
            } else if (propertyName == Parameters.MIN_AGE) {
                this.minAge = (short) value;
            } else if (propertyName == Parameters.MAX_AGE) {
                this.maxAge = (short) value;
            } else if (propertyName == Parameters.MAX_ROOT_DISTANCE) {
                this.maxRootDist = (float) value;
            } else if (propertyName == Parameters.MAX_VERTEX_SPACE) {
                this.maxVertexSpace = (float) value;
            } else if (propertyName == Parameters.ADHESION) {
                // Negative adhesion is clamped, so -0.3 becomes 0.
                this.adhesion = Math.max(0, (float) value);
            } else if (propertyName == Parameters.CURVING) {
                this.curving = (float) value;
            } else if(propertyName == Parameters.MIN_DROP){
                this.minDrop = (float) value;
            } else if(propertyName == Parameters.MAX_DROP){
                this.maxDrop = (float) value;
            } else if (propertyName == Parameters.NORMALS) {
                this.normals = (Normals) value;
            }
            // Any other key, unknown names included, flags the vines without rebuilding them.
            // REGENERATE or MARK_AS_VALID clears the flag.
            probablyInvalid = true;
        }
    }

    /**
     * Returns the fields boxed. Short fields come back as Short, which matches the casts in
     * setParameterValue. Unknown names throw.
     */
    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        if (propertyName == Parameters.REGENERATE) {
            return genButton;
        } else if (propertyName == Parameters.MARK_AS_VALID) {
            return markAsValidButton;
        } else if (propertyName == Parameters.SEED) {
            return this.seed;
        } else if (propertyName == Parameters.MIN_WIDTH) {
            return this.minWidth;
        } else if (propertyName == Parameters.MAX_WIDTH) {
            return this.maxWidth;
        } else if (propertyName == Parameters.NUM_ROOTS) {
            return this.numRoots;
        } else if (propertyName == Parameters.MAX_BRANCHES) {
            return this.maxBranches;
        } else if (propertyName == Parameters.BRANCH_PROBABILITY) {
            return this.branchProbability;
        } else if (propertyName == Parameters.MIN_DIVERGENCE) {
            return this.minDivergence;
        } else if (propertyName == Parameters.MAX_DIVERGENCE) {
            return this.maxDivergence;
        } else if (propertyName == Parameters.MIN_AGE) {
            return this.minAge;
        } else if (propertyName == Parameters.MAX_AGE) {
            return this.maxAge;
        } else if (propertyName == Parameters.MAX_ROOT_DISTANCE) {
            return this.maxRootDist;
        } else if (propertyName == Parameters.MAX_VERTEX_SPACE) {
            return this.maxVertexSpace;
        } else if (propertyName == Parameters.ADHESION) {
            return this.adhesion;
        } else if (propertyName == Parameters.CURVING) {
            return this.curving;
        } else if(propertyName == Parameters.MIN_DROP){
            return this.minDrop;
        } else if(propertyName == Parameters.MAX_DROP){
            return this.maxDrop;
        } else if (propertyName == Parameters.NORMALS) {
            return this.normals;
        } else {
            throw new IllegalArgumentException("No such parameter: " + propertyName);
        }
    }

    @Override
    public boolean isParameterEnabled(Enum<?> propertyName) {
        return true;
    }

    /**
     * Lists every key, buttons included, in declaration order.
     */
    @Override
    public Enum<?>[] getParameterNames() {
        return Parameters.values();
    }

    /**
     * Scales only affect future spawns and the axis lines. Existing vines are not rebuilt here.
     */
    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = zScale;
    }

    @Override
    public float getZScale() {
        return this.zScale;
    }

    /**
     * Warns only when no vines are in memory and no file exists. A file that exists but is not
     * loaded yet is left for eager evaluation.
     */
    @Override
    public void start() {
        started = true;

        // Ensure vines were generated
        if (vineData == null) {
            File f = file();
            if (!f.exists()) {
                System.err.println("Warning: " + this + " has no generated vine data!");
                // Stops eager evaluation from trying to load the missing file.
                mustLoadVineData = false;
            }
        }
    }

    /**
     * Keeps the grown vines. It only brings back the editor aids in render.
     */
    @Override
    public void reset() {
        started = false;
    }

    /**
     * One vine's recorded path. points, speeds and zs are parallel lists, and each add to them is
     * paired with numPoints++. pendingPoint marks a last point that was pushed but not yet
     * finalized.
     */
    static class VineData {
        protected short numPoints;
        protected ArrayList<V3D> points;
        protected ArrayList<V3D> speeds;
        protected ArrayList<V3D> zs;
        protected boolean pendingPoint;
        /**
         * Index where the hanging part starts, or -1 until a drop finishes.
         */
        protected short dropIndex;
        protected float width;

        public VineData(float width) {
            this.width = width;
            numPoints = 0;
            points = new ArrayList<>();
            speeds = new ArrayList<>();
            zs = new ArrayList<>();
            pendingPoint = false;
            dropIndex = -1;
        }

        /**
         * Leaves every field at its default. It is reachable only through reflection, as when Kryo
         * reads saved data.
         */
        private VineData(){}
    }

    /**
     * One vine head moving as a sphere entity. step records points and manages the walk, climb and
     * drop states through gnd and dropMode. collide rebuilds the x, y, z frame and handles wall
     * hits. As an inner class it reads VineGen's parameters and reports its destruction back.
     */
    class Simulator extends SphereEntity implements IncrementalCollisionListener {
        // Shared
        protected Random rand;
        /**
         * rand and branches are the run-wide instances from spawnSims, shared by every head.
         */
        protected MutableInteger branches;

        // For sims
        protected short life;
        /**
         * Branches spawned by this head. simDestroyed and destroyRecursive walk it.
         */
        protected ArrayList<Simulator> children;

        // Shared model data
        protected VineData data;

        // Temporary values
        protected float lastGnd;
        /**
         * Allows at most one wall point per step in collide. lastGnd holds gnd as it was at the
         * end of the previous step, for collide's wall test.
         */
        protected boolean newStep;

        // For branches
        protected Simulator parent;
        /**
         * Index of the parent point this branch starts from.
         */
        protected short parentOffset;

        /**
         * Steps left in a drop; 0 means not dropping.
         */
        protected short dropMode = 0;

        /**
         * Counts itself into totalSims before anything else, so completion waits for it. life is
         * drawn first and width second, and changing that order changes every value a seed
         * produces.
         */
        public Simulator(V3D pos, V3D startSpeed, Simulator parent, int parentOffset, Random rand, MutableInteger branches) {
            super(pos);
            totalSims++;
            life = (short) rangeRand(rand, minAge, maxAge);
            this.rand = rand;
            this.branches = branches;
            this.data = new VineData((float) rangeRand(rand, minWidth, maxWidth));
            this.parent = parent;
            this.parentOffset = (short) parentOffset;
            this.speed.set(startSpeed);
            World.me.addCollisionListener(this);
            gnd = 0;
            lastGnd = 0;
            frict = 0;
            // Radius and scale equal the vine width, so the step length grows with width.
            radius = data.width;
            scale = data.width;
        }
        /**
         * No tolerance while dropping. Otherwise it is min(scale + 0.1, adhesion·scale·(0.5 +
         * adhesion + normal.z)). With adhesion 0.5 and scale 2 this gives 2 on a floor, 1 on a
         * wall and 0 on a ceiling.
         */
        @Override
        protected double getDistTolerance(V3D referenceSpeed, V3D referenceNormal, boolean doubleSided, V3D normal,
                byte topologyLevel, byte currentPassIndex) {
            if(dropMode > 0){
                return 0;
            } else {
                return Math.min(scale + 0.1, adhesion * scale * (0.5 + adhesion + normal.z()));
            }
        }

        /**
         * State machine. dropMode > 0 is falling off an edge, gnd 1 is a walking step, gnd 0.75
         * adds the climb segment, lower positive gnd counts down to a drop, and gnd 0 is airborne.
         */
        @Override
        public void step() {
            super.step();
            if(dropMode > 0){
                dropMode--;
                // The drop ends when the countdown runs out or the head lands.
                if(dropMode <= 0 || gnd > 0){
                    // Try aligning the last point
                    data.dropIndex = (short) (data.numPoints - 1);
                    // The measured fall below the last point is clamped to [0, maxDrop]. With
                    // minDrop 32, a fall of 50 gives a length in [32, 50], and a fall of 10 gives
                    // exactly 10.
                    double drop = Calc.limit(data.points.get(data.numPoints - 1).z() - pos.z(), 0, maxDrop);
                    drop = rangeRand(rand, Math.min(drop, minDrop), drop);
                    // The end point's z becomes horizontal, from the old z plus the travel
                    // direction, and its speed points straight down, so the hanging strip faces
                    // sideways.
                    data.zs.get(data.numPoints - 1)
                        .add(data.speeds.get(data.numPoints - 1).clone().normalize())
                        .z(0).normalize();
                    data.speeds.get(data.numPoints - 1).set(V3D.NEG_Z);
                    data.points.get(data.numPoints - 1).p[2] -= drop;
                    data.pendingPoint = false;
                    // Keep room for the cap texture at the end of a long drop
                    double diam = Calc.dist(data.width * 4, data.width * 2);
                    double reserveEdge = type.vineCTex.width * 1.0 / type.vineCTex.height * diam;
                    // For a drop longer than one cap length, the old end point is raised by
                    // reserveEdge and a clone stays at the bottom. The end cap then spans only
                    // that final segment.
                    if (drop > reserveEdge) {
                        data.points.add(data.points.get(data.numPoints - 1).clone());
                        data.points.get(data.numPoints - 1).add(0, 0, reserveEdge);
                        data.zs.add(data.zs.get(data.numPoints - 1).clone()
                                .makeAverage(data.zs.get(data.numPoints - 2), reserveEdge / drop).normalize());
                        data.speeds.add(data.speeds.get(data.numPoints - 1));
                        data.numPoints++;
                    }
                    // Ends this head; simDestroyed may then build the models.
                    destroy();
                }
            } else if(gnd > 0) {
                // Speed turns randomly sideways along y, gains gravity and is renormalized to one
                // width. With curving 0.25 and scale 2 the sideways push is up to ±0.5 before
                // normalizing.
                if(gnd == 1){
                    // Move a step
                    speed.add(y, (-1 + 2 * rand.nextDouble()) * curving * scale);
                    speed.add(gravity);
                    speed.normalize().multiply(scale);

                    // On the first walking step a branch first copies its parent's point objects
                    // at parentOffset, so it starts on the parent. Two points are then pushed: a
                    // fixed start and a head that updatePoint keeps moving.
                    if (data.numPoints == 0) {
                        // Initial phase
                        if (parent != null) {
                            // Connect to parent
                            data.points.add(parent.data.points.get(parentOffset));
                            data.zs.add(parent.data.zs.get(parentOffset));
                            data.speeds.add(parent.data.speeds.get(parentOffset));
                            data.numPoints++;
                        }
                        pushPoint(0,0);
                        pushPoint(0,0);
                    } else {
                        updatePoint();
                        double s;
                        // While the vine has at most two points, the next point waits for one full
                        // cap length. Otherwise maxVertexSpace applies. Distance is measured from
                        // the last fixed point.
                        if(data.numPoints <= 2) {
                            // Avoid caps
                            double diam = Calc.dist(data.width * 4, data.width * 2);
                            s = type.vineCTex.width * 1.0 / type.vineCTex.height * diam;
                        } else {
                            // Main case
                            s = maxVertexSpace;
                        }

                        if (pos.sqDistance(data.points.get(data.numPoints - 2)) > s * s) {
                            // The head has approached far enough
                            if (branches.get() > 0 && rand.nextFloat() < branchProbability) {
                                // Create a branch
                                if (children == null) {
                                    // The branch heads forward and to the −y side and slightly
                                    // into the surface. This head turns to the +y side. Both keep
                                    // speed scale.
                                    children = new ArrayList<Simulator>();
                                }

                                double divL = rangeRand(rand, minDivergence, maxDivergence);
                                // The branch attaches to the current head point, which the
                                // pushPoint below turns into a fixed point.
                                children.add(new Simulator(pos.clone(), x.clone().multiply(1 - divL).add(y, -divL)
                                        .add(z, -0.25).normalize().multiply(scale), this, data.numPoints - 1, rand, branches));

                                double divR = rangeRand(rand, minDivergence, maxDivergence);
                                speed.set(x).multiply(1 - divR).add(y, divR).normalize().multiply(scale);

                                // Spends one branch from the shared budget.
                                branches.set(branches.get() - 1);
                            }

                            // Push a point
                            pushPoint(0,0);
                        }
                    }

                    // Grounded again
                    gnd = 0.75f;
                    // life counts walking steps. At zero the head point is finalized before the
                    // head is destroyed.
                    life--;
                    if(life <= 0){
                        updatePoint();
                        destroy();
                    }
                } else if(gnd == 0.75f){
                    // Add a straight-up segment
                    pushPoint(2,1);
                    // Points are pushed only if the head moved more than 2 from the last point,
                    // and again from the one before it.
                    pushPoint(2,2);
                    // The new speed mixes a reversed direction scaled by adhesion·(1 + z.z)·4, a
                    // pull into the surface of 4·adhesion² and a downward pull of 4·(1 −
                    // adhesion²). With adhesion 0.5 on a floor that is 4 back, 1 in and 3 down,
                    // and with adhesion 0 it is straight down.
                    double am = 1 + z.z();
                    speed.reverse().normalize().multiply(adhesion * am * 4);
                    speed.add(z, -4f * adhesion * adhesion);
                    speed.add(0,0,-4f * (1 - adhesion * adhesion));
                    speed.normalize().multiply(scale);
                    gnd = 0.5f;
                } else {
                    // State switch
                    gnd -= 0.1f;
                    // After about five steps from 0.5 the countdown ends. The drop then lasts 1 +
                    // maxDrop/scale steps, for example 41 with maxDrop 80 and scale 2.
                    if(gnd <= 0) {
                        // Information for drop algo
                        dropMode = (short) (1 + maxDrop / scale);
                        // The head restarts from the last recorded point and falls one width per
                        // step.
                        pos.set(data.points.get(data.numPoints - 1));
                        speed.set(0,0,-scale);
                        gnd = 0;
                    }
                }
            } else {
                // Aerial movement
                if (pos.sqDistance(VineGen.this.pos) > maxRootDist * maxRootDist) {
                    // An airborne head farther than maxRootDist from the object is removed. The
                    // check compares squared distances, for example 16384 for 128.
                    destroy();
                }
            }
            // Kept for collide's wall test and its once-per-step point.
            lastGnd = gnd;
            newStep = true;
        }

        /**
         * Moves the current head point to the live position, frame and speed by overwriting it in
         * place. The point then counts as final.
         */
        private void updatePoint() {
            data.points.get(data.numPoints - 1).set(pos);
            data.zs.get(data.numPoints - 1).set(z);
            data.speeds.get(data.numPoints - 1).set(speed);
            data.pendingPoint = false;
        }

        /**
         * With threshold 0 it always pushes. Otherwise it pushes only if the head is farther than
         * threshold from the point lookbehind entries back. Lookbehind 0 is used only with
         * threshold 0, where the short-circuit skips the lookup. Clones keep later motion out of
         * the stored point.
         */
        private void pushPoint(double threshold, int lookbehind) {
            if (threshold == 0 || pos.sqDistance(data.points.get(data.numPoints - lookbehind)) > threshold * threshold) {
                // Push new point
                data.points.add(pos.clone());
                data.zs.add(z.clone());
                data.speeds.add(speed.clone());
                data.numPoints++;
                data.pendingPoint = true;
            }
        }

        /**
         * Reads z and speed before and after the super call to spot a sharp change in surface.
         * Outside a drop it rebuilds the x and y axes that step steers with.
         */
        @Override
        public void collide(Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal, V3D referenceNormal,
                double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex) {
            V3D oldZ = z.clone();
            V3D oldSpeed = speed.clone();
            super.collide(geometry, atPos, referencePoint, referenceSpeed, normal, referenceNormal, spin, referenceRadius,
                    friction, soundParam, topologyLevel, passIndex);
            if(dropMode == 0) {
                // Convex means the old motion points away from the new surface, as when wrapping
                // round an outer edge.
                boolean convex = oldSpeed.dot(z) > 0;
                // 0.7071 and 0.86603 are the cosines of 45° and 30°. A concave hit at a nonzero
                // topologyLevel needs the larger turn to count as a wall.
                double threshold = topologyLevel != 0 && !convex ? 0.7071 : 0.86603;
                // Only while walking or just after a walking step, and only when the surface
                // turned more than the threshold angle.
                if (lastGnd >= 0.75 && oldZ.dot(z) < threshold) {
                    // Hit a wall
                    if (!convex) {
                        // At an inner corner the head turns to climb along the old z, loses its
                        // component along the new z and moves one step.
                        speed.set(oldZ).add(z,-z.dot(speed)).normalize().multiply(scale);
                        pos.add(speed);
                    }
                    updatePoint();
                    // At most one wall point per step, and only if the head moved more than 4 from
                    // the point before the last.
                    if (newStep) {
                        pushPoint(4, 2);
                        newStep = false;
                    }
                }
                // x is the speed projected onto the surface plane and y is the cross of z and x,
                // giving the forward and sideways axes used in step.
                x.set(speed).add(z,-speed.dot(z)).normalize();
                y.setCross(z, x);
            }
        }

        /**
         * Skipping destroyed heads keeps simDestroyed from counting any head twice. Children are
         * visited even if their parent was already destroyed.
         */
        public void destroyRecursive() {
            if (!isDestroyed()) {
                destroy();
            }
            if (children != null) {
                for (Simulator s : children) {
                    s.destroyRecursive();
                }
            }
        }

        /**
         * Reports every destruction to the outer object, which ignores it when no run is active.
         */
        @Override
        public void destroy() {
            super.destroy();
            VineGen.this.simDestroyed();
        }

        @Override
        public V3D getProperSpeed() {
            return speed;
        }
    }

    /**
     * Inclusive at both ends and order-independent: (5, 2) gives 5 − nextInt(4), that is 2 to 5.
     * Equal bounds return min without drawing, which keeps the seeded sequence unchanged.
     */
    public static int rangeRand(Random rand, int min, int max) {
        if (max > min) {
            return min + rand.nextInt(1 + max - min);
        } else if (max < min) {
            return min - rand.nextInt(1 + min - max);
        } else {
            return min;
        }
    }

    /**
     * Same rule for doubles: (0.2, 0.6) gives 0.2 + r·0.4, and equal bounds draw nothing.
     */
    public static double rangeRand(Random rand, double min, double max) {
        if (max > min) {
            return min + rand.nextDouble() * (max - min);
        } else if (max < min) {
            return min - rand.nextDouble() * (min - max);
        } else {
            return min;
        }
    }

    /**
     * Writes the whole array with the editor's Kryo setup. IO errors are only logged, so a failed
     * save leaves the in-memory vines usable.
     */
    private void saveData(File f) {
        Kryo kryo = WorldEditor.getKryo(true, false, false);
        Output output = null;
        try {
            Calc.ensureWritable(f);
            output = new Output(new FileOutputStream(f));
            kryo.writeObject(output, vineData);
        } catch (IOException err) {
            System.err.println("Failed to write " + f + "!");
            err.printStackTrace();
        } finally {
            // Runs even when the stream never opened and output is still null.
            Calc.forceClose(output);
        }
    }

    /**
     * Reads back what saveData wrote.
     */
    private VineData[] loadData(File f) {
        Kryo kryo = WorldEditor.getKryo(true, false, false);
        Input input = null;
        try {
            input = new Input(new FileInputStream(f));
            return kryo.readObject(input, VineData[].class);
        } catch (IOException err) {
            System.err.println("Failed to read " + f + "!");
            err.printStackTrace();
            // Returning null makes forceEagerEvaluationExt skip model building.
            return null;
        } finally {
            Calc.forceClose(input);
        }
    }
}
