/*
 * Cuts a rectangular opening, centred on pos and reaching xScale and yScale to either side, into
 * the world water through an integer hole handle. The handle is created in the constructor and in
 * revive, released in destroy, and resized when transformationChanged reports a relevant change.
 * start hides the entity and reset shows it again. It is drawn only as a translucent highlight
 * while selected or highlighted in the editor.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;

import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

/**
 * A water hole is a region of empty space that is contained inside
 * world water. The axis-aligned bounding box
 * of the entity defines the region occupied by the hole.
 * 
 * 
 */
public class WaterHole extends Entity implements Placeable, Scaleable, StartResettable {

    /**
     * The handle is -1 when there is no world water or after destroy.
     */
    private int myHole;

    /**
     * Creates a new water hole inside World Water (if it exists).
     */
    public WaterHole(final V3D pos, final float xScale, final float yScale) {
        super(pos, 65535);
        setScale(xScale, yScale, 1);
        myHole = defineHole();
    }

    private int defineHole() {
        if (World.me.worldWater != null) {
            // Converts centre and half-extents to a corner plus size. Example: pos (100, 50),
            // xScale 10, yScale 20 gives corner (90, 30), size 20 by 40.
            return World.me.worldWater.addHole(pos.x() - xScale, pos.y() - yScale, xScale * 2, yScale * 2);
        } else {
            return -1;
        }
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
    public void destroy() {
        super.destroy();
        // The hole is released only if one was created. The handle is then set to -1 so revive's
        // assertion holds.
        if (World.me.worldWater != null && myHole != -1) {
            World.me.worldWater.removeHole(myHole);
        }
        myHole = -1;
    }

    @Override
    public void revive() {
        super.revive();
        // revive expects a prior destroy; otherwise a second hole would be created and the first
        // handle lost.
        assert myHole == -1;
        myHole = defineHole();
    }

    @Override
    public void setScale(final float xScale, final float yScale, final float zScale) {
        this.xScale = xScale;
        this.yScale = yScale;
    }

    @Override
    public float getZScale() {
        // Flat
        return 1;
    }

    @Override
    public void transformationChanged(final byte mask) {
        // Mask bits 1, 2 and 16 trigger a redefinition with the current position and scale.
        if ((mask & 0x13) != 0) {
            if (World.me.worldWater != null) {
                // Update hole
                World.me.worldWater.redefineHole(myHole, pos.x() - xScale, pos.y() - yScale, xScale * 2, yScale * 2);
            }
        }
    }

    /**
     * Implementation is empty.
     */
    @Override
    public void forceEagerEvaluation() {
        // Do nothing
    }

    @Override
    public void render() {
        if (WorldEditor.me.isSelectedOrHighlighted(this)) {
            GL2 gl = GFX.gl;
            gl.glColor4f(0.25f, 0.5f, 1, 0.2f);
            gl.glDisable(GL2.GL_LIGHTING);
            gl.glDisable(GL2.GL_CULL_FACE);
            if (World.me.worldWater != null) {
                // Each render call moves the entity one unit above the water surface, so the
                // highlight is drawn just over the water.
                pos.z(World.me.worldWater.pos.z() + 1);
            }
            GFX.unitSquare.render(pos, xScale, yScale, 1);
            gl.glEnable(GL2.GL_LIGHTING);
            gl.glEnable(GL2.GL_CULL_FACE);
        }
    }
}
