/*
 * Builds a hidden capsule-shaped collider that registers itself with the world's terrain when
 * constructed, reports itself as non-terrain, and stores an editable motion axis and obstruction
 * mode. The capsule runs between pStart and pEnd, which lie zScale either side of pos along z,
 * with radius xScale. These endpoints are cached and rebuilt lazily: transformation changes only
 * set pOutdated. Collision tests, bounds and eager evaluation all call validateP before reading
 * them. The editor shows an open cylinder with a hemisphere cap at each end, and start and reset
 * only toggle visibility.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;

import game.SphereEntity;

import graphics.GFX;

import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.RegisteredTerrain;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

public class InvisibleNTPill extends FreeRotateableImpl implements Placeable, Scaleable, FreeRotateable, StartResettable, RegisteredTerrain.NonTerrain, RegisteredTerrain.UnobstructiveTerrain, RegisteredTerrain.MovableTerrain {

    float zScale;
    /**
     * Starts true so the first use computes the endpoints.
     */
    boolean pOutdated = true;
    V3D pStart = new V3D();
    V3D pEnd = new V3D();
    MotionAxis motionAxis = MotionAxis.NONE;
    Obstruction obstructionMode = Obstruction.IGNORE;

    public InvisibleNTPill(V3D pos, float radius, float zScale) {
        super(pos);

        xScale = radius;
        yScale = xScale;
        this.zScale = zScale;
        gameState.getWorld().addTerrain(this);
    }

    @Override
    public void start() {
        visible = false;
    }

    @Override
    public void reset() {
        visible = true;
    }

    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        this.xScale = xScale;
        // The y argument is ignored and yScale follows xScale, keeping a single radius.
        this.yScale = xScale;
        this.zScale = zScale;
    }

    @Override
    public float getZScale() {
        return zScale;
    }

    @Override
    public void transformationChangedExt(byte mask) {
        // Only the lowest three mask bits invalidate the endpoints; other changes keep the cached
        // values.
        if ((mask & 7) != 0) {
            pOutdated = true;
        }
    }

    @Override
    public void forceEagerEvaluationExt() {
        validateP();
    }

    @Override
    public void step() {
        super.step();
    }

    @Override
    public void render() {
        forceEagerEvaluation();

        GL2 gl = GFX.gl;
        gl.glColor4f(0.5f, 0.5f, 0.5f, 0.5f);

        gl.glPushMatrix();
        gl.glMultMatrixf(transformationMatrix, 0);
        gl.glScalef(xScale, yScale, zScale);
        GFX.unitCylinderOpen2.render();

        gl.glPushMatrix();
        gl.glTranslatef(0, 0, 1f);
        // Top cap: moved to +1 in cylinder units and flipped in z. The factor xScale/zScale makes
        // its height equal the radius after the outer zScale; for radius 32 and zScale 64 that is
        // 0.5 × 64 = 32.
        gl.glScalef(1f, -1f, -xScale / zScale);
        GFX.unitHemisphere2.render();
        gl.glPopMatrix();

        gl.glTranslatef(0, 0, -1f);
        gl.glScalef(1f, 1f, xScale / zScale);
        GFX.unitHemisphere2.render();

        gl.glPopMatrix();
    }

    @Override
    public Double getGround(V3D position) {
        return null;
    }

    @Override
    public boolean hasDoubleSidedFaces() {
        return false;
    }

    @Override
    public boolean testCollision(SphereEntity entity, V3D atPos, byte passIndex) {
        validateP();
        // Both ends get the same radius and speed, so the shape tested is a uniform capsule
        // matching the drawn one.
        return entity.collisionRoundedCylinder(this, atPos, pStart, speed, xScale, pEnd, speed, xScale, 0, -1, true, passIndex);
    }

    private void validateP() {
        if (pOutdated) {
            // Rebuilt only when marked outdated, so repeated bounds queries in one frame reuse the
            // same endpoints.
            pStart.set(pos).add(z, -zScale);
            pEnd.set(pos).add(z, zScale);
            pOutdated = false;
        }
    }

    @Override
    public double getMinimumX() {
        validateP();
        // Bounds are the box around both endpoints padded by the radius. Example: endpoints
        // (0,0,-64) and (0,0,64) with radius 32 give z from -96 to 96.
        return Math.min(pStart.x(), pEnd.x()) - xScale;
    }

    @Override
    public double getMinimumY() {
        validateP();
        return Math.min(pStart.y(), pEnd.y()) - xScale;
    }

    @Override
    public double getMinimumZ() {
        validateP();
        return Math.min(pStart.z(), pEnd.z()) - xScale;
    }

    @Override
    public double getMaximumX() {
        validateP();
        return Math.max(pStart.x(), pEnd.x()) + xScale;
    }

    @Override
    public double getMaximumY() {
        validateP();
        return Math.max(pStart.y(), pEnd.y()) + xScale;
    }

    @Override
    public double getMaximumZ() {
        validateP();
        return Math.max(pStart.z(), pEnd.z()) + xScale;
    }

    @Override
    public boolean isNonTerrain() {
        return true;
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
    public Obstruction getObstruction() {
        return obstructionMode;
    }

    @Override
    public void setObstruction(Obstruction obs) {
        this.obstructionMode = obs;
    }

}
