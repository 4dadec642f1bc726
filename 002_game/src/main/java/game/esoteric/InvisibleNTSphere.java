/*
 * Builds a hidden sphere collider that registers itself with the world's terrain when constructed,
 * reports itself as non-terrain, and stores an editable motion axis and obstruction mode. All
 * scaling collapses to one radius, xScale, which rendering, collision and bounds share. It offers
 * no ground height, is drawn as a translucent sphere in the editor, and start and reset only
 * toggle visibility.
 */
package game.esoteric;

import game.Entity;
import game.SphereEntity;

import graphics.GFX;

import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.RegisteredTerrain;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

public class InvisibleNTSphere extends Entity implements Placeable, Scaleable, StartResettable, RegisteredTerrain.NonTerrain, RegisteredTerrain.UnobstructiveTerrain, RegisteredTerrain.MovableTerrain {

    MotionAxis motionAxis = MotionAxis.NONE;
    Obstruction obstructionMode = Obstruction.IGNORE;

    public InvisibleNTSphere(V3D pos, float radius) {
        super(pos);

        xScale = radius;
        yScale = xScale;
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
        // Only xScale is kept: yScale copies it and the z argument is dropped, so getZScale
        // reports the radius too.
        this.yScale = xScale;
    }

    @Override
    public float getZScale() {
        return xScale;
    }

    @Override
    public void transformationChanged(byte mask) {
        // NOP
    }

    @Override
    public void forceEagerEvaluation() {
        // NOP
    }

    @Override
    public void step() {
        super.step();
    }

    @Override
    public void render() {
        GFX.gl.glColor4f(0.5f, 0.5f, 0.5f, 0.5f);
        GFX.unitSphere2.render(pos, xScale);
    }

    @Override
    public Double getGround(V3D position) {
        // Returning null means the sphere gives no ground height at any position.
        return null;
    }

    @Override
    public boolean hasDoubleSidedFaces() {
        return false;
    }

    @Override
    public boolean testCollision(SphereEntity e, V3D atPos, byte passIndex) {
        // The ball test uses the current centre, the radius and this entity's speed, so a moving
        // sphere is tested with its motion.
        return e.collisionBall(this, atPos, pos, xScale, speed, null, true, 0, -1, null, 0, true, (byte) 0, passIndex);
    }

    @Override
    public double getMinimumX() {
        // Bounds are a cube of half-side xScale around pos; for example, radius 16 at x = 100
        // gives 84 to 116.
        return pos.x() - xScale;
    }

    @Override
    public double getMinimumY() {
        return pos.y() - xScale;
    }

    @Override
    public double getMinimumZ() {
        return pos.z() - xScale;
    }

    @Override
    public double getMaximumX() {
        return pos.x() + xScale;
    }

    @Override
    public double getMaximumY() {
        return pos.y() + xScale;
    }

    @Override
    public double getMaximumZ() {
        return pos.z() + xScale;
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
