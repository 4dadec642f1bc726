/*
 * Builds a spiral staircase terrain piece: a stair ribbon rising around an inner cylinder, capped
 * by a half-cylinder slab at the top. The constructor registers the tower with the world's
 * terrain. Models are built lazily by validateModels and batched render units by
 * validateRenderUnits; forceEagerEvaluation runs both, and render, getRenderUnits and
 * testCollision call it. testCollision projects a sphere onto the spiral, the top slab and the
 * inner cylinder, and getGround answers height queries with the same angle-to-height mapping.
 * Editor setters, destroy and section-mask changes call invalidate, which disposes models and
 * units so the next evaluation rebuilds them.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.MatrixStack;
import graphics.Tex;
import graphics.VertexF;

import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.SectionMask;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;

import util.Calc;
import util.V3D;

/**
 * Spiral staircase tower: a stair spiral around an inner cylinder, with a half-cylinder platform on top.
 */
public class VolSpiralTower extends Entity implements RegisteredTerrain, Placeable, Colorable, Customizable,
        RenderUnitOwner {

    /**
     * Inner radius of the stair spiral
     */
    public double innerRadius;
    /**
     * Outer radius of the stair spiral
     */
    public double outerRadius;
    /**
     * Height of the spiral tower
     */
    public double height;
    /**
     * Z-Radius of stairs
     */
    public double stairVerticalRadius;
    /**
     * Collision offsets derived from the slope of the spiral
     */
    private double hCollisionOffset, vCollisionOffset;
    /**
     * Number of quarter turns in spiral tower
     */
    public int quarterTurns;
    /**
     * Rotation of the tower in quarter turns
     */
    public int direction;
    /**
     * Stair model
     */
    private HPRF model;
    /**
     * Inner cylinder model
     */
    private HPRF cylinderModel;
    /**
     * Half-cylinder model
     */
    private HPRF halfCylinderModel;
    /**
     * Number of steps per full turn of the stair section
     */
    public int stepsPerTurn;
    /**
     * Render units
     */
    private RenderUnit[] renderUnits;
    /**
     * Flag: render units outdated
     */
    private boolean renderUnitsOutdated;
    /**
     * Extra texture
     */
    private Tex tex2;

    /**
     * Parameters provided to the editor system
     */
    public enum Parameters {
        INNER_RADIUS, OUTER_RADIUS,
        /**
         * Maps to stairVerticalRadius, the half-thickness of the stair ribbon.
         */
        STAIR_DEPTH,
        /**
         * Height from stair base to top selection plane
         */
        HEIGHT,
        /**
         * These three take Integer values in setParameterValue; the others take Double.
         */
        QUARTERTURNS, DIRECTION, STEPS_PER_TURN
    }

    /**
     * Create spiral tower
     *
     * @param basePos  base position of object
     * @param innerPR  inner cylindrical radius
     * @param outerPR  outer cylindrical radius
     * @param stairPR  Depth of stair
     * @param heightPR Height for the cylinder
     * @param turnsPR  Initial number of full turns
     */
    public VolSpiralTower(V3D basePos, @PN("innerRadius") int innerPR,
                          @PN("outerRadius") int outerPR, @PN("stairDepth") int stairPR,
                          @PN("height(-stairDepth)") int heightPR, @PN("numTurns") int turnsPR) {
        // Starts with direction 0, meaning no extra quarter-turn rotation.
        this(basePos, innerPR, outerPR, stairPR, heightPR, turnsPR, 0);
    }

    /**
     * Create spiral tower
     *
     * @param basePos  base position of object
     * @param innerPR  inner cylindrical radius
     * @param outerPR  outer cylindrical radius
     * @param stairPR  Depth of stair
     * @param heightPR Height for the cylinder
     * @param turnsPR  Initial number of full turns
     * @param dir      Initial direction
     */
    public VolSpiralTower(V3D basePos, @PN("innerRadius") int innerPR,
                          @PN("outerRadius") int outerPR, @PN("stairDepth") int stairPR,
                          @PN("height(-stairDepth)") int heightPR, @PN("numTurns") int turnsPR,
                          @PN("direction") int dir) {
        // Full turns become quarter turns here, so turnsPR 2 gives 8 quarter turns; steps per turn
        // defaults to 16.
        this(basePos, innerPR, outerPR, stairPR, heightPR, turnsPR * 4, dir, 16);
    }

    /**
     * Create spiral tower
     *
     * @param basePos  base position of object
     * @param innerPR  inner cylindrical radius
     * @param outerPR  outer cylindrical radius
     * @param stairPR  Depth of stair
     * @param heightPR Height for the cylinder
     * @param turnsPR  Initial number of quarter turns
     * @param dir      Initial direction
     * @param stepsPR  Steps per turn
     */
    public VolSpiralTower(V3D basePos, @PN("innerRadius") int innerPR,
                          @PN("outerRadius") int outerPR, @PN("stairDepth") int stairPR,
                          @PN("height(-stairDepth)") int heightPR, @PN("quarterTurns") int turnsPR,
                          @PN("direction") int dir, @PN("stepsPerTurn") int stepsPR) {
        super(basePos, 2147483636);

        // tex textures the inner cylinder; tex2 textures the stairs and the top half cylinder.
        tex = GFX.tex("brick");
        tex2 = GFX.tex("concrete");
        height = heightPR;
        // Only this constructor enforces at least one quarter turn and four steps per turn; the
        // editor setters store values unchanged.
        quarterTurns = Math.max(1, turnsPR);
        stepsPerTurn = Math.max(4, stepsPR);
        color = GFX.GRAY;
        direction = dir;
        innerRadius = innerPR;
        outerRadius = outerPR;
        stairVerticalRadius = stairPR;
        // Null models and the outdated flag make the first forceEagerEvaluation build everything.
        model = null;
        cylinderModel = null;
        halfCylinderModel = null;
        renderUnits = null;
        renderUnitsOutdated = true;
        World.me.addTerrain(this);
    }

    /**
     * Generate model
     *
     * @return model
     */
    private HPRF genModel() {
        // Each step emits six vertices: 0 inner top, 1 outer top, 2 inner bottom, 3 outer bottom,
        // then 4 and 5 as outer top and bottom again with horizontal normals for the outer ring.
        HPRF model = GFX.genHPRF(GL2.GL_STATIC_DRAW, 5, true, false,
                false, true, false, "SpiralTowerStairs" + getID());

        double currA = 0d;
        // Example: height 40, quarterTurns 8 and stepsPerTurn 16 give two full turns,
        // heightPerTurn 20, dz 1.25 and da π/8.
        double da = 2d * Math.PI / stepsPerTurn;
        double currZ = 0d;
        double dz = height / (quarterTurns / 4d) / stepsPerTurn;
        double outerRing = 2d * Math.PI * outerRadius;
        double innerRing = 2d * Math.PI * innerRadius;
        double heightPerTurn = height / (quarterTurns / 4d);
        // Each turn's edge length is the hypotenuse of circumference and rise; dividing the
        // circumference by it gives the cosine of the slope, used as the normal's Z, and the
        // multiplier is the matching sine.
        double outerTurnLength = Calc.dist(outerRing, heightPerTurn), innerTurnLength = Calc.dist(innerRing,
                heightPerTurn);
        double outerNormalZ = outerRing / outerTurnLength, innerNormalZ = innerRing / innerTurnLength;
        double outerNormalMult = Math.sqrt(1d - outerNormalZ * outerNormalZ),
                innerNormalMult = Math.sqrt(1d - innerNormalZ * innerNormalZ);

        // Slope angle of the outer edge; its cosine and sine are the only values testCollision
        // needs from here, so collision depends on this method having run.
        double outerA = Math.atan(heightPerTurn / outerRing);
        hCollisionOffset = Math.cos(outerA);
        vCollisionOffset = Math.sin(outerA);

        int index = 0;
        int tc = 0;
        // Integer division can drop partial steps: stepsPerTurn 5 with one quarter turn gives N 1.
        // The loop runs N + 1 times so the last step has a closing edge.
        int N = stepsPerTurn * quarterTurns / 4;
        for (int i = 0; i <= N; i++) {
            double h1 = Math.cos(currA);
            // The sine is negated, so the spiral advances toward negative y as the angle grows.
            double v1 = -Math.sin(currA);

            //top and bottom stair surfaces
            model.addVertex(
                    new VertexF(new float[]{(float) (0d + h1 * innerRadius), (float) (0d + v1 * innerRadius),
                            (float) (currZ + stairVerticalRadius)},
                            new float[]{(float) (-v1 * innerNormalMult), (float) (h1 * innerNormalMult),
                                    (float) innerNormalZ},
                            null, new float[]{tc, 1}, null));
            model.addVertex(
                    new VertexF(new float[]{(float) (0d + h1 * outerRadius), (float) (0d + v1 * outerRadius),
                            (float) (currZ + stairVerticalRadius)},
                            new float[]{(float) (-v1 * outerNormalMult), (float) (h1 * outerNormalMult),
                                    (float) outerNormalZ},
                            null, new float[]{tc, 0}, null));
            // Bottom vertices carry the top normals negated so the underside faces downward.
            model.addVertex(
                    new VertexF(new float[]{(float) (0d + h1 * innerRadius), (float) (0d + v1 * innerRadius),
                            (float) (currZ - stairVerticalRadius)},
                            new float[]{(float) (v1 * innerNormalMult), (float) (-h1 * innerNormalMult),
                                    (float) -innerNormalZ},
                            null, new float[]{tc, 0}, null));
            model.addVertex(
                    new VertexF(new float[]{(float) (0d + h1 * outerRadius), (float) (0d + v1 * outerRadius),
                            (float) (currZ - stairVerticalRadius)},
                            new float[]{(float) (v1 * outerNormalMult), (float) (-h1 * outerNormalMult),
                                    (float) -outerNormalZ},
                            null, new float[]{tc, 1}, null));

            //outer ring
            model.addVertex(
                    new VertexF(new float[]{(float) (0d + h1 * outerRadius), (float) (0d + v1 * outerRadius),
                            (float) (currZ + stairVerticalRadius)},
                            new float[]{(float) h1, (float) v1, 0f},
                            null, new float[]{tc, 0}, null));
            model.addVertex(
                    new VertexF(new float[]{(float) (0d + h1 * outerRadius), (float) (0d + v1 * outerRadius),
                            (float) (currZ - stairVerticalRadius)},
                            new float[]{(float) h1, (float) v1, 0f},
                            null, new float[]{tc, 1}, null));

            //top surface strip
            model.addIndex(index + 1);
            model.addIndex(index);

            currZ += dz;
            currA += da;
            index += 6;
            // tc alternates 0 and 1, so the texture repeats once per step.
            tc = 1 - tc;
        }
        // 5: triangle strip
        model.addSequence(5);

        //bottom surface
        index = 0;
        for (int i = 0; i <= N; i++) {
            // Inner before outer is the reverse of the top strip, so the bottom faces point down.
            model.addIndex(index + 2);
            model.addIndex(index + 3);
            index += 6;
        }
        model.addSequence(5);

        //outer ring
        index = 0;
        for (int i = 0; i <= N; i++) {
            // The ring strip uses only the duplicated outer vertices 4 and 5.
            model.addIndex(index + 5);
            model.addIndex(index + 4);
            index += 6;
        }


        model.end();
        return model;
    }

    @Override
    public boolean testCollision(SphereEntity e, V3D atPos, byte passIndex) {
        // Cheap box rejection; the vertical box spans from pos.z minus twice stairVerticalRadius
        // up to pos.z plus height, widened by the entity's radius and padding.
        if (Math.abs(atPos.x() - pos.x()) > outerRadius + e.radius + e.padding ||
                Math.abs(atPos.y() - pos.y()) > outerRadius + e.radius + e.padding ||
                Math.abs(atPos.z() - (pos.z() + height / 2d - stairVerticalRadius)) > height / 2d +
                        stairVerticalRadius + e.radius + e.padding) {
            return false;
        }

        // Builds the models if needed so hCollisionOffset and vCollisionOffset are set before use.
        forceEagerEvaluation();

        double h = atPos.p[0] - pos.p[0];
        double v = atPos.p[1] - pos.p[1];

        //height clamped to the tower's vertical extent
        double dz = Calc.limit(atPos.p[2], pos.p[2] - stairVerticalRadius * 2d, pos.p[2] + height);

        double d = Calc.dist(h, v);

        boolean contact = false;
        boolean isOnSpiral = false;
        double x, y;

        //SPIRAL
        if (d <= outerRadius) {
            x = pos.p[0] + h;
            y = pos.p[1] + v;
        } else {
            x = pos.p[0] + outerRadius * h / d;
            y = pos.p[1] + outerRadius * v / d;
        }
        //angle
        float dir = Calc.cyclic((float) Calc.dir(0d, 0d, h, v) - direction * (float) Math.PI / 2f,
                2f * (float) Math.PI);
        // Stair centre height at this angle on the first turn. Example: heightPerTurn 20 and an
        // angle of π/2 give pos.z minus stairVerticalRadius plus 5.
        double baseZ = pos.p[2] - stairVerticalRadius + height / (quarterTurns / 4d) * dir / (2f * (float) Math.PI);
        // Rounds the height above baseZ to quarter-turn units; with a quarter height of 5 and an
        // offset of 22, 0.5 + 4.4 truncates to 4.
        int qLevels = (int) (0.5 + (atPos.p[2] - baseZ) / (height / quarterTurns));
        if (qLevels < quarterTurns) {
            // qLevels / 4 is integer division, so only whole turns move the stair: qLevels 4 adds
            // one heightPerTurn, 20 in the example, clamped to the stair range.
            double nearestStairCenterZ =
                    Calc.limit(baseZ + (qLevels / 4) * height / (quarterTurns / 4d), pos.p[2] - stairVerticalRadius,
                            pos.p[2] - stairVerticalRadius + height);
            double entityZOffset = atPos.p[2] - nearestStairCenterZ, nearestStairOffsetZ;
            // The part of the offset within the ribbon's half-thickness moves the contact point to
            // the entity's height; only the excess beyond it stays in entityZOffset.
            if (entityZOffset > stairVerticalRadius) {
                //above top stair level
                entityZOffset -= stairVerticalRadius;
                nearestStairOffsetZ = stairVerticalRadius;
            } else if (entityZOffset < -stairVerticalRadius) {
                //below bottom stair level
                entityZOffset += stairVerticalRadius;
                nearestStairOffsetZ = -stairVerticalRadius;
            } else {
                //between stair levels, of this quarterTurn!
                nearestStairOffsetZ = entityZOffset;
                entityZOffset = 0d;
            }
            //compensate for the slope of the spiral
            entityZOffset *= vCollisionOffset;
            nearestStairCenterZ += nearestStairOffsetZ + vCollisionOffset * entityZOffset;

            if (nearestStairCenterZ < pos.p[2] + height) {
                // (v/d, -h/d) is tangent to the circle, so the contact point slides along the
                // spiral by the cosine of the slope times the offset.
                x += (v / d) * hCollisionOffset * entityZOffset;
                y += (-h / d) * hCollisionOffset * entityZOffset;

                // The byte argument is 1 only when the entity is outside the outer radius and
                // beyond the ribbon's half-thickness, else 0.
                isOnSpiral = e.collisionBall(this, atPos, new V3D(x, y, nearestStairCenterZ), 0d, speed, null, true,
                        0.6, 0, null, 0d, true,
                        d > outerRadius && Math.abs(nearestStairOffsetZ) >= stairVerticalRadius ? (byte) 1 : 0,
                        passIndex);
                contact |= isOnSpiral;
            }
        }
        //TOP PLANE
        boolean isOnTopCylinderTop = false;
        // The top slab is checked only when the spiral gave no contact and the entity's top
        // reaches above the slab's underside.
        if (!isOnSpiral)
            if (atPos.z() + e.radius * 2d > pos.z() + height - stairVerticalRadius * 2d) {
                isOnTopCylinderTop = atPos.z() > pos.z() + height;
                double h2 = atPos.p[0] - pos.p[0];
                double v2 = atPos.p[1] - pos.p[1];
                byte[] clamp = new byte[1];
                // On the open half, the point is projected onto the dividing line by zeroing one
                // coordinate, chosen by the parity of direction plus quarterTurns.
                if (!isXYOnHalfCylinder(atPos)) {
                    clamp[0]++;
                    if ((direction + quarterTurns) % 2 == 0) {
                        v2 = 0d;
                    } else {
                        h2 = 0d;
                    }
                    isOnTopCylinderTop = false;
                }
                double d2 = Calc.dist(h2, v2);
                // Within the inner radius the slab is skipped and the inner cylinder test below
                // covers it.
                if (d2 > innerRadius) {
                    //on top cylinder
                    double z2 = Calc
                            .limit(atPos.p[2], pos.p[2] + height - stairVerticalRadius * 2d, pos.p[2] + height, clamp,
                                    (byte) 0);
                    if (d2 <= outerRadius) {
                        x = pos.p[0] + h2;
                        y = pos.p[1] + v2;
                    } else {
                        x = pos.p[0] + outerRadius * h2 / d2;
                        y = pos.p[1] + outerRadius * v2 / d2;
                        // Beyond the outer rim the point is projected onto it and this counts as
                        // another clamp reason.
                        clamp[0]++;
                        isOnTopCylinderTop = false;
                    }
                    // After this decrement, a single recorded reason passes 0 to collisionBall and
                    // a second one passes 1.
                    if (clamp[0] > 0)
                        clamp[0]--;
                    contact |= e.collisionBall(this, atPos, new V3D(x, y, z2), 0d, V3D.ZERO, null, true,
                            0.6, 0, null, 0d, true, clamp[0], passIndex);
                } else
                    isOnTopCylinderTop = false;
            }
        // The inner cylinder is tested unless the entity stands on top of the closed half.
        if (!isOnTopCylinderTop) {
            //STANDARD CYLINDER
            byte clamp = 0;
            if (d <= innerRadius) {
                x = pos.p[0] + h;
                y = pos.p[1] + v;
            } else {
                // Projects onto the inner cylinder's surface.
                x = pos.p[0] + innerRadius * h / d;
                y = pos.p[1] + innerRadius * v / d;
                //cannot fall down here
                if (!isXYOnHalfCylinder(x, y) && atPos.p[2] > pos.z() + height) {
                    clamp = 1;
                }
            }

            contact |= e.collisionBall(this, atPos, new V3D(x, y, dz), 0d, V3D.ZERO, null, true,
                    0.6, 0, null, 0d, true, clamp, passIndex);
        }

        return contact;
    }

    /**
     * A null stair model signals that all three models are missing, since they are built and
     * disposed together.
     */
    private void validateModels() {
        if (model == null) {
            model = genModel();

            cylinderModel = GFX.genCylinder(GL2.GL_STATIC_DRAW, stepsPerTurn, 5, 3, 8f,
                    (float) ((height + stairVerticalRadius) / stairVerticalRadius / 2d), null, null,
                    "SpiralTowerCylinder" + getID());
            // The inner radius as a fraction of the outer keeps the slab's hole matching the inner
            // cylinder once scaled by outerRadius during render-unit setup.
            halfCylinderModel = VolLimitedVCylinder
                    .genModel(Math.PI, stepsPerTurn / 2 + 1, stepsPerTurn / 2 + 1, 1f, innerRadius / outerRadius,
                            VolLimitedVCylinderBase.Faces.NOT_INNER_NOR_FIRST.bits, getID());
        }
    }

    @Override
    public void render() {
        // Drawing happens through the batcher; this only makes sure models and units exist.
        forceEagerEvaluation();
    }

    /**
     * Validate render units
     */
    private void validateRenderUnits() {
        // While invisible the flag stays set, so units are rebuilt once the tower is visible
        // again.
        if (!visible)
            return;
        if (renderUnitsOutdated) {
            OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;

            // Slots: 0 inner cylinder, 1 stairs, 2 top half cylinder.
            if (renderUnits == null) {
                renderUnits = new RenderUnit[3];
            }

            // The base is lowered by stairVerticalRadius and rotated by quarter turns about -z,
            // matching the direction offset in the collision and ground angle math.
            MatrixStack modelMatrix = new MatrixStack(3, "SpiralTowerMV");
            modelMatrix.translated(pos.x(), pos.y(), pos.z() - stairVerticalRadius);
            modelMatrix.rotatef(direction * (float) Math.PI / 2f, 0f, 0f, -1f);

            // The outer push saves the base transform for the stairs; the inner one isolates the
            // cylinder's scaling.
            modelMatrix.push();
            //Inner cylinder
            modelMatrix.push();
            // Centres the cylinder halfway up height plus stairVerticalRadius and scales z by half
            // that span.
            modelMatrix.translated(0d, 0d, (height + stairVerticalRadius) / 2d);
            modelMatrix.scaled(innerRadius, innerRadius, (height + stairVerticalRadius) / 2d);
            // The first pass registers the model with the batcher; later passes only update
            // transform, texture and colour.
            if (renderUnits[0] == null) {
                renderUnits[0] = otb.putModel(this, cylinderModel, true, tex, 0, color, modelMatrix, null);
            } else {
                renderUnits[0].setTransformation(modelMatrix, null, tex, 0, color);
            }
            modelMatrix.pop();

            //STAIRS
            if (renderUnits[1] == null) {
                renderUnits[1] = otb.putModel(this, model, true, tex2, 0, color, modelMatrix, null);
            } else {
                renderUnits[1].setTransformation(modelMatrix, null, tex2, 0, color);
            }
            // After this pop the slab transform builds directly on the base transform.
            modelMatrix.pop();

            //TOP HALF CYLINDER
            modelMatrix.translated(0d, 0d, height);
            modelMatrix.scaled(outerRadius, outerRadius, stairVerticalRadius);
            // Rotating by the remaining quarter turns lines the slab's open side up with
            // isXYOnHalfCylinder's (direction + quarterTurns) % 4.
            modelMatrix.rotatef((quarterTurns % 4) * (float) Math.PI / 2f, 0f, 0f, -1f);
            if (renderUnits[2] == null) {
                renderUnits[2] =
                        otb.putModel(this, halfCylinderModel, true, tex2, 0, color, modelMatrix, null);
            } else {
                renderUnits[2].setTransformation(modelMatrix, null, tex2, 0, color);
            }

            renderUnitsOutdated = false;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Releases GL models and batched units held by this tower.
        invalidate();
    }

    @Override
    public void setSectionMask(SectionMask mask) {
        super.setSectionMask(mask);
        // Units are rebuilt for the new section mask on the next evaluation.
        invalidate();
    }

    /**
     * Dispose models and render units so they are rebuilt when needed
     */
    private void invalidate() {
        if (model != null) {
            model.dispose(GFX.gl);
            model = null;
            // Disposing the other two without a null check relies on validateModels creating all
            // three together.
            halfCylinderModel.dispose(GFX.gl);
            halfCylinderModel = null;
            cylinderModel.dispose(GFX.gl);
            cylinderModel = null;
        }
        if (renderUnits != null) {
            // Marking units outdated makes the next evaluation register new ones with the batcher.
            RenderUnit.destroy(renderUnits);
            renderUnits = null;
            renderUnitsOutdated = true;
        }
    }

    @Override
    public Double getGround(V3D pos) {
        // Only points above the base and inside the tower's square footprint can have ground here;
        // others get null.
        if (pos.x() > this.pos.x() - outerRadius && pos.x() < this.pos.x() + outerRadius && pos.y() > this.pos.y()
                - outerRadius && pos.y() < this.pos.y() + outerRadius && pos.z() > this.pos.z()) {
            double d = Calc.dist(pos.p[0], pos.p[1], this.pos.p[0], this.pos.p[1]);
            // && binds tighter than ||: anywhere inside the inner radius, or on the closed half
            // within the outer radius above height minus stairVerticalRadius, the ground is the
            // top.
            if (d < innerRadius || d < outerRadius && isXYOnHalfCylinder(pos) && pos.z() >
                    this.pos.z() + height -
                            stairVerticalRadius) {
                return this.pos.z() + height;
            } else if (d < outerRadius) {
                //angle
                float dir = Calc.cyclic((float) Calc.dir(this.pos.x(), this.pos.y(), pos.x(), pos.y()) -
                        direction * (float) Math.PI / 2f, 2f * (float) Math.PI);
                // Unlike testCollision, no stairVerticalRadius is subtracted, so this is the stair
                // surface rather than its centre.
                double baseZ = this.pos.p[2] + height / (quarterTurns / 4d) * dir / (2d * Math.PI);
                // Floor with a 0.1 bias: with quarter height 5, an offset of 4.6 gives 0.92 + 0.1
                // and floors to 1.
                int qLevels = (int) Math.floor(0.1 + (pos.p[2] - baseZ) / (height / quarterTurns));
                if (qLevels < quarterTurns && qLevels >= 0) {
                    // qLevels 1 still gives zero whole turns, so the ground is the stair surface
                    // at or below the point on the same angle.
                    return baseZ + (qLevels / 4) * height / (quarterTurns / 4d);
                }
            }
        }
        return null;
    }

    /**
     * @param pos Point
     * @return Flag: indicated point is on the non-open side of the cylindrical half that is at the top
     */
    private boolean isXYOnHalfCylinder(V3D pos) {
        return isXYOnHalfCylinder(pos.x(), pos.y());
    }

    /**
     * @param x,y X and Y coordinates
     * @return Flag: indicated point is on the non-open side of the cylindrical half that is at the top
     */
    private boolean isXYOnHalfCylinder(double x, double y) {
        // A negative sum gives a negative remainder in Java, which falls through to the default
        // branch.
        switch ((direction + quarterTurns) % 4) {
            case 0:
                if (y < pos.y())
                    return true;
                else
                    return false;
            case 1:
                if (x < pos.x())
                    return true;
                else
                    return false;
            case 2:
                if (y > pos.y()) {
                    return true;
                } else
                    return false;
            case 3:
            default:
                if (x > pos.x())
                    return true;
                else
                    return false;
        }
    }

    @Override
    public void transformationChanged(byte mask) {
        // Only transforms are refreshed; the models stay valid.
        renderUnitsOutdated = true;
    }

    @Override
    public void forceEagerEvaluation() {
        // Models come first because the render units reference them.
        validateModels();
        validateRenderUnits();
    }

    // Positioning

    @Override
    public double getMinimumX() {
        return pos.x() - outerRadius;
    }

    @Override
    public double getMinimumY() {
        return pos.y() - outerRadius;
    }

    @Override
    public double getMinimumZ() {
        return pos.z();
    }

    @Override
    public double getMaximumX() {
        return pos.x() + outerRadius;
    }

    @Override
    public double getMaximumY() {
        return pos.y() + outerRadius;
    }

    @Override
    public double getMaximumZ() {
        // The top includes the slab's thickness above height.
        return pos.z() + (height + stairVerticalRadius);
    }

    // Customizable

    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
        // Values of the wrong boxed type throw ClassCastException before any field changes.
        if (propertyName == Parameters.INNER_RADIUS) {
            innerRadius = (Double) value;
        } else if (propertyName == Parameters.OUTER_RADIUS) {
            outerRadius = (Double) value;
        } else if (propertyName == Parameters.STAIR_DEPTH) {
            stairVerticalRadius = (Double) value;
        } else if (propertyName == Parameters.HEIGHT) {
            height = (Double) value;
        } else if (propertyName == Parameters.QUARTERTURNS) {
            quarterTurns = (Integer) value;
        } else if (propertyName == Parameters.DIRECTION) {
            direction = (Integer) value;
        } else if (propertyName == Parameters.STEPS_PER_TURN) {
            stepsPerTurn = (Integer) value;
        }
        // Runs for every name, including unrecognised ones, forcing a full rebuild.
        invalidate();
    }

    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        if (propertyName == Parameters.INNER_RADIUS) {
            return innerRadius;
        } else if (propertyName == Parameters.OUTER_RADIUS) {
            return outerRadius;
        } else if (propertyName == Parameters.STAIR_DEPTH) {
            return stairVerticalRadius;
        } else if (propertyName == Parameters.HEIGHT) {
            return height;
        } else if (propertyName == Parameters.QUARTERTURNS) {
            return quarterTurns;
        } else if (propertyName == Parameters.DIRECTION) {
            return direction;
        } else if (propertyName == Parameters.STEPS_PER_TURN) {
            return stepsPerTurn;
        }
        // Unrecognised names yield null.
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

    // RENDER UNIT OWNER

    @Override
    public boolean useBatchedRendering() {
        return true;
    }

    @Override
    public RenderUnit[] getRenderUnits() {
        // Ensures units exist; returns null while the tower has never been visible.
        forceEagerEvaluation();
        return renderUnits;
    }

    @Override
    public boolean hasDoubleSidedFaces() {
        return false;
    }
}
