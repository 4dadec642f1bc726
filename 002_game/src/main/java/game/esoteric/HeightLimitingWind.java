/*
 * Places an editor marker that, once the level runs, pushes objects above its height back down
 * with a downward wind. Construction sets up the icon and registers the marker at once if
 * instances are already started. start hides the marker and adds it as a wind generator, and reset
 * removes it and shows it again. contributeWind adds a downward push that grows linearly with
 * height above the marker and reaches full strength 8192 units above it.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.WorldEditor;
import game.environment.World;

import graphics.GFX;

import mechanics.WindManager;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.V3D;

public class HeightLimitingWind extends Entity implements Placeable, WindManager.WindGenerator, StartResettable {

    public HeightLimitingWind(V3D pos) {
        super(pos);

        tex = GFX.tex("iconUp");
        color = new float[] { 0.5f, 0.5f, 0f, 0.25f };
        setDepth(256);

        // If instances are already running, the new marker registers right away instead of waiting
        // for the next start call.
        if (WorldEditor.me.isInstancesStarted()) {
            start();
        }
    }

    @Override
    public void step() {
        super.step();
    }

    @Override
    public double getMinimumX() {
        return -Double.MAX_VALUE;
    }

    @Override
    public double getMinimumY() {
        return -Double.MAX_VALUE;
    }

    /**
     * Only the lower z bound depends on position: the region covers every x and y and every height
     * from the marker upward, matching where contributeWind acts.
     */
    @Override
    public double getMinimumZ() {
        return pos.z();
    }

    @Override
    public double getMaximumX() {
        return Double.MAX_VALUE;
    }

    @Override
    public double getMaximumY() {
        return Double.MAX_VALUE;
    }

    @Override
    public double getMaximumZ() {
        return Double.MAX_VALUE;
    }

    @Override
    public void contributeWind(V3D windAccumulator, V3D objectPosition) {
        // Objects at or below the marker's height get nothing. Example: 4096 units above gives
        // factor 0.5, so -250 is added to z; 16384 above is capped at factor 1, giving -500.
        if (objectPosition.z() > pos.z()) {
            double max = 500;
            double factor = Math.min((objectPosition.z() - pos.z()) / 8192.0, 1);
            windAccumulator.add(0, 0, -factor * max);
        }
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
    public void render() {
        forceEagerEvaluation();

        GL2 gl = GFX.gl;
        gl.glPushMatrix();
        gl.glTranslated(pos.x(), pos.y(), pos.z());
        // Two textured quads are drawn, the second turned 90 degrees about the vertical, so the
        // icon shows from several directions.
        gl.glRotatef(-90, 1, 0, 0);
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glDisable(GL2.GL_CULL_FACE);
        gl.glColor4fv(color, 0);
        GFX.drawTexture(tex, 0, 0, 0, 0, 8, 2f, -8, 0);
        gl.glRotatef(90, 0, 1, 0);
        GFX.drawTexture(tex, 0, 0, 0, 0, 8, 2f, -8, 0);
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_CULL_FACE);
        gl.glPopMatrix();
    }

    @Override
    public void start() {
        visible = false;
        World.me.windManager.addGenerator(this);
    }

    @Override
    public void reset() {
        World.me.windManager.removeGenerator(this, null);
        visible = true;
    }

}
