/*
 * Models a flat rectangle at the height of its position, turned about Z by angle, with
 * half-extents xScale and yScale, that acts as ground, a noise source and an editor-adjustable
 * rendered surface. Constructors cache the cosine and negated sine of the angle in h and v,
 * register the plane with World.me, and pick a square mesh tessellated to match its size.
 * Collision and ground queries rotate the query offset into the plane's local axes with h and v,
 * then compare it with the half-extents. Rendering is lazy: transformationChanged marks the render
 * unit stale or drops it, and forceEagerEvaluation rebuilds matrices and material before render or
 * getRenderUnits use the unit.
 */
package game.environment;

import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.MatrixStack;

import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.SP;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;
import mechanics.editor.TexturableImpl;

import util.Calc;
import util.V3D;

public class VolZPlane extends TexturableImpl implements RegisteredTerrain.MovableTerrain, Scaleable, RegisteredTerrain.NoisyTerrain, Colorable,
                                                         Placeable.Hideable, FixedRotateable, Customizable,
                                                         RegisteredTerrain.UnobstructiveTerrain, Texturable.ProportionalRepeatable, RenderUnitOwner {
    /**
     * Settings exposed through setParameterValue and getParameterValue; the filter on MODEL
     * accepts only names containing "square" in any letter case.
     */
    public enum Parameters {
        SOLID,
        TRANSPARENT,
        KEEP_MODEL,
        @SP.HPRF
        @SP.NonNull
        @SP.Filter(".*(?i)square(?-i).*")
        MODEL,
        REFLECTIVE,
        Z_OFFSET
    }
    /**
     * Mesh that is drawn; while keepHPR is true, selectModel leaves it unchanged.
     */
    HPRF hpr = null;
    boolean keepHPR;
    private MotionAxis motionAxis;
    private Obstruction unobstructive;
    /**
     * Set only by setHV from angle, as cos(angle) and -sin(angle), and used to rotate world
     * offsets into the plane's local axes.
     */
    double h, v;
    /**
     * A negative zScale points the surface's normal to -Z and flips the model, and zero makes it
     * double-sided; zOffset is both the material's polygon offset and the sonancy priority.
     */
    byte zScale, zOffset;
    boolean isSolid, isTransparent, isReflective, proportionalRepeat;

    /**
     * Created on the first validateRenderUnits call; outdated forces a rebuild even when the plane
     * is not moving.
     */
    private RenderUnit renderUnit = null;
    private boolean outdated = true;
    private final boolean batchedRendering;

    public VolZPlane(V3D pos, @PN("model") @SP.HPRF @SP.Filter(".*(?i)square(?-i).*") String modelName, @PN("angle") @SP.Angle float angle,
                     @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale(0 for double-sided)") byte zScale,
                     @PN("Color") @SP.Color float[] color, @PN("Texture") @SP.Texture String textureName,
                     @PN("Motion Axis") MotionAxis motionAxis, @PN("Batch Render") boolean batchedRendering) {
        super(pos, 1, Integer.MAX_VALUE - 11);
        this.batchedRendering = batchedRendering;
        this.motionAxis = motionAxis;
        this.unobstructive = Obstruction.NEAR_ONLY;
        // A named model pins the mesh so later size changes never swap it; with null, hpr stays
        // null until selectModel fills it.
        this.keepHPR = modelName != null;
        if (modelName != null)
            this.hpr = GFX.getHPRF(modelName);
        this.angle = angle;
        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = zScale;
        this.color = color;
        isSolid = true;
        isTransparent = false;
        isReflective = false;
        zOffset = 0;
        // Must follow the angle assignment, since h and v derive from it.
        setHV();
        World.me.addTerrain(this);
        selectModel();
        // Slot 0 is the only texture slot this class reads, for drawing and for noise.
        if (textureName != null)
            setTexture(0, GFX.tex(textureName), 0);
    }

    public VolZPlane(V3D pos, @PN("model") @SP.HPRF @SP.Filter(".*(?i)square(?-i).*") String modelName, @PN("angle") @SP.Angle float angle,
                     @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale(0 for double-sided)") byte zScale,
                     @PN("Color") @SP.Color float[] color, @PN("Texture") @SP.Texture String textureName,
                     @PN("Motion Axis") MotionAxis motionAxis) {
        this(pos, modelName, angle, xScale, yScale, zScale, color, textureName, motionAxis, true);
    }

    public VolZPlane(V3D pos, @PN("model") @SP.HPRF @SP.Filter(".*(?i)square(?-i).*") String modelName,
                     @PN("angle") @SP.Angle float angle, @PN("xScale") float xScale, @PN("yScale") float yScale,
                     @PN("zScale(0 for double-sided)") byte zScale,
                     @PN("Color") @SP.Color float[] color, @PN("Texture") @SP.Texture String textureName) {
        this(pos, modelName, angle, xScale, yScale, zScale, color, textureName, MotionAxis.NONE);
    }

    /**
     * Creates a plane from position and scale only; every other setting is forced to its default.
     */
    public VolZPlane(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale(0 for double-sided)") byte zScale) {
        // Unlike the full constructor, this one sets no color or texture and registers with
        // World.me only after the mesh is chosen.
        super(pos, 1, Integer.MAX_VALUE - 11);
        this.batchedRendering = true;
        keepHPR = false;
        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = zScale;
        isSolid = true;
        isTransparent = false;
        isReflective = false;
        zOffset = 0;
        motionAxis = MotionAxis.NONE;
        unobstructive = Obstruction.NEAR_ONLY;
        setHV();
        selectModel();
        World.me.addTerrain(this);
    }

    /**
     * Picks denser tessellation as xScale + yScale grows, e.g. 200 + 150 = 350 lies in [0x140,
     * 0x300), so unitSquareTesselated4; returns true only when the mesh actually changed, which
     * callers use to discard a render unit built on the old mesh.
     */
    private boolean selectModel() {
        if (!keepHPR) {
            final HPRF oldHPR = hpr;
            if (xScale + yScale < 0x80) {
                hpr = GFX.unitSquare;
            } else if (xScale + yScale < 0x140) {
                hpr = GFX.unitSquareTesselated2;
            } else if (xScale + yScale < 0x300) {
                hpr = GFX.unitSquareTesselated4;
            } else if (xScale + yScale < 0x800) {
                hpr = GFX.unitSquareTesselated8;
            } else {
                hpr = GFX.unitSquareTesselated16;
            }
            return hpr != oldHPR;
        }
        return false;
    }

    /**
     * Finds the point of the rectangle nearest to atPos in XY and hands it to collisionBall with a
     * +Z or -Z normal by the sign of zScale, a double-sided flag when zScale is 0, and level
     * counting clamped axes: 0 inside, 1 past an edge, 2 past a corner.
     */
    @Override
    public boolean testCollision(SphereEntity e, V3D atPos, byte passIndex) {
        byte level = 0;
        double    dx = atPos.x() - pos.x(),
                  dy = atPos.y() - pos.y();
        // dh is the offset along the plane's local X axis, dv along its local Y axis.
        double    dh = dx * h + dy * v;
        double    dv = dx * -v + dy * h;
        // With angle 0 (h = 1, v = 0), xScale 10 and offset (15, 3), dh clamps to 10 and level
        // becomes 1.
        if (dh < -xScale) {
            dh = -xScale;
            level++;
        } else if (dh > xScale) {
            dh = xScale;
            level++;
        }
        if (dv < -yScale) {
            dv = -yScale;
            level++;
        } else if (dv > yScale) {
            dv = yScale;
            level++;
        }
        // Applies the inverse rotation to turn the clamped local point back into world coordinates
        // at the plane's height.
        return e.collisionBall(this, atPos, new V3D(pos.x() + h*dh - v*dv, pos.y() + v*dh + h*dv, pos.z()),
                               0, speed,
                               zScale < 0
                               ? V3D.NEG_Z
                               : V3D.Z, zScale == 0, 0.6, 0, null, 0, true,
                               level, passIndex);
    }

    /**
     * Only batched units are toggled here; a non-batched plane is drawn directly by render.
     */
    @Override
    public void setVisible(boolean isVisible) {
        if (visible != isVisible) {
            visible = isVisible;
            if (renderUnit != null && batchedRendering) {
                renderUnit.setEnabled(visible);
            }
        }
    }

    /**
     * Rebuilds the model and texture matrices and the material when the unit is stale, and on
     * every call while the plane moves; does nothing while invisible.
     */
    private void validateRenderUnits() {
        if (!visible) return;
        if (outdated || !speed.isZero()) {
            OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
            MatrixStack modelMatrix = new MatrixStack(1, "TmpMatrixM" + this);
            if (speed.isZero())
                modelMatrix.translated(pos.x(), pos.y(), pos.z());
            else {
                // A moving plane is placed at iPos() rather than pos.
                V3D iPos = this.iPos();
                modelMatrix.translated(iPos.x(), iPos.y(), iPos.z());
            }
            // Turning about -Z matches the sign of v in setHV, so drawing and collision agree.
            modelMatrix.rotatef(angle, 0, 0, -1);
            modelMatrix.scalef(xScale, yScale, 1);
            // For a byte this holds for any negative value; scaling X and Z by -1 is a half turn
            // about local Y, which turns the face downward.
            if (zScale <= -0.5)
                modelMatrix.scalef(-1, 1, -1);
            MatrixStack textureMatrix;
            if (textures[0] == null)
                textureMatrix = null;
            else {
                textureMatrix = new MatrixStack(1, "TmpMatrixT" + this);
                // Proportional repeat divides the plane's size by the repeat count, so the texture
                // keeps its size as the plane grows.
                if (isProportionalRepeatEnabled(0))
                    textureMatrix.scalef(getXScale() / Calc.signedMax(hRepeat[0], 1), getYScale() / Calc.signedMax(vRepeat[0], 1), 0);
                else
                    textureMatrix.scalef(hRepeat[0], vRepeat[0], 0);
            }
            Material mat = OpaqueGeometryBatcher.genMaterial(textures[0], (int) textureSubimages[0]);
            if (isReflective)
                mat.illum = Material.Illum.REFLECTIVE.index;
            mat.polygonOffset = zOffset;
            mat.doubleSided = zScale == 0;
            mat.transparentFaces = Material.TransparencyMode.valueOf(isTransparent);
            // The mesh is handed over only on the first build, enabled only if batched and
            // visible; later builds update the existing unit in place.
            if (renderUnit == null)
                renderUnit = otb.putModel(this, hpr, batchedRendering && visible, mat, color, modelMatrix, textureMatrix);
            else
                renderUnit.setTransformation(modelMatrix, textureMatrix, mat, color);
            outdated = false;
        }
    }

    @Override
    public void render() {
        // Brings the unit up to date before the non-batched path draws it.
        forceEagerEvaluation();
        if (!batchedRendering)
            renderUnit.renderImmediate();
    }

    @Override
    public boolean useBatchedRendering() {
        return batchedRendering;
    }

    @Override
    public RenderUnit[] getRenderUnits() {
        // Brings the unit up to date before the batcher receives it.
        forceEagerEvaluation();
        return new RenderUnit[] {renderUnit};
    }

    @Override
    public void destroy() {
        super.destroy();
        destroyRenderUnits();
    }

    /**
     * Setting outdated ensures the next validation creates a fresh unit through putModel.
     */
    public void destroyRenderUnits() {
        if (renderUnit != null) {
            renderUnit.destroy();
            renderUnit = null;
        }
        outdated = true;
    }

    /**
     * Returns the plane's height only for points strictly inside the rectangle and above it; with
     * angle 0 and xScale 10, an offset of exactly 10 on X returns null.
     */
    @Override
    public Double getGround(V3D p) {
        double    dx = p.x() - pos.x(),
                  dy = p.y() - pos.y();
        if (Math.abs(dx*h + dy*v) < xScale && Math.abs(dx*-v + dy*h) < yScale && p.z() > pos.z())
            return pos.p[2];
        else
            return null;
    }

    /**
     * Only stores values, with zScale truncated to a byte; the mesh is re-picked and the unit
     * marked stale only through transformationChanged.
     */
    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = (byte) zScale;
    }

    @Override
    public float getZScale() {
        return zScale;
    }

    /**
     * Bit 0x1 marks the unit stale; bit 0x2 re-picks the mesh and discards the unit if the mesh or
     * double-sidedness changed, as hpr reaches only putModel; bit 0x4 recomputes h and v; bits 0x8
     * and 0x10 discard the unit.
     */
    @Override
    public void transformationChanged(byte mask) {
        if ((mask & 0x1) != 0)
            outdated = true;
        if ((mask & 0x2) != 0) {
            if (renderUnit != null &&
                (selectModel() || (zScale == 0) != renderUnit.getRenderMaterial().doubleSided))
                destroyRenderUnits();
            outdated = true;
        }
        if ((mask & 0x4) != 0) {
            setHV();
            outdated = true;
        }
        if ((mask & 0x18) != 0)
            destroyRenderUnits();
    }

    @Override
    public void forceEagerEvaluation() {
        validateRenderUnits();
    }

    /**
     * For angle π/2, h is about 0 and v is -1, so local X points along world -Y.
     */
    private void setHV() {
        h = Math.cos(this.angle);
        v = -Math.sin(this.angle);
    }

    @Override
    public String getTextureDescription(int slot) {
        return "Surface";
    }

    @Override
    public double getRotation() {
        return angle;
    }

    /**
     * h and v are not updated here; that happens when transformationChanged receives bit 0x4.
     */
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

    /**
     * Rotation is always about the world Z axis.
     */
    @Override
    public double getAxisZ() {
        return 1;
    }

    /**
     * SOLID registers or removes the terrain only on a real change, so the plane is never added
     * twice; KEEP_MODEL only affects later selectModel calls.
     */
    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
        if (propertyName == Parameters.SOLID) {
            boolean solid = (Boolean) value;
            if (!isSolid && solid) {
                World.me.addTerrain(this);
                isSolid = true;
            } else if (isSolid && !solid) {
                World.me.removeTerrain(this, null);
                isSolid = false;
            }
        } else if (propertyName == Parameters.TRANSPARENT) {
            isTransparent = (Boolean) value;
        } else if (propertyName == Parameters.KEEP_MODEL) {
            keepHPR = (Boolean) value;
        } else if (propertyName == Parameters.MODEL) {
            hpr = GFX.getHPRF((String) value);
        } else if (propertyName == Parameters.REFLECTIVE) {
            isReflective = (Boolean) value;
        } else if (propertyName == Parameters.Z_OFFSET) {
            zOffset = (Byte) value;
        }
    }

    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        if (propertyName == Parameters.SOLID) {
            return isSolid;
        } else if (propertyName == Parameters.TRANSPARENT) {
            return isTransparent;
        } else if (propertyName == Parameters.KEEP_MODEL) {
            return keepHPR;
        } else if (propertyName == Parameters.MODEL) {
            return hpr.getName();
        } else if (propertyName == Parameters.REFLECTIVE) {
            return isReflective;
        } else if (propertyName == Parameters.Z_OFFSET) {
            return zOffset;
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

    /**
     * xScale + yScale bounds the rotated rectangle's reach along either axis at any angle, since
     * |x·cos| + |y·sin| never exceeds it.
     */
    @Override
    public double getMinimumX() {
        return pos.x() - xScale - yScale;
    }

    @Override
    public double getMinimumY() {
        return pos.y() - yScale - xScale;
    }

    /**
     * The plane is flat, so minimum and maximum Z are both its height.
     */
    @Override
    public double getMinimumZ() {
        return pos.z();
    }

    @Override
    public double getMaximumX() {
        return pos.x() + xScale + yScale;
    }

    @Override
    public double getMaximumY() {
        return pos.y() + yScale + xScale;
    }

    @Override
    public double getMaximumZ() {
        return pos.z();
    }

    @Override
    public void setMotionAxis(MotionAxis newMotionAxis) {
        motionAxis = newMotionAxis;
    }

    @Override
    public MotionAxis getMotionAxis() {
        return motionAxis;
    }

    @Override
    public Obstruction getObstruction() {
        return unobstructive;
    }

    @Override
    public void setObstruction(Obstruction obs) {
        unobstructive = obs;
    }

    /**
     * Reuses zOffset as the priority among overlapping noisy terrain.
     */
    @Override
    public byte getSonancyPriority() {
        return zOffset;
    }

    /**
     * Sound depends only on the slot 0 texture, not on the point or aux.
     */
    @Override
    public Sonancy getNoise(V3D p, int aux) {
        return Sonancy.getSonancyFor(textures[0]);
    }

    /**
     * One flag serves every slot; the slot argument is ignored.
     */
    @Override
    public void setProportionalRepeat(int slot, boolean value) {
        proportionalRepeat = value;
    }

    @Override
    public boolean isProportionalRepeatEnabled(int slot) {
        return proportionalRepeat;
    }

    /**
     * Matches the double-sided flag used in collision and in the material.
     */
    @Override
    public boolean hasDoubleSidedFaces() {
        if (zScale == 0) {
            return true;
        }
        return false;
    }

}
