/*
 * Renders a flickering lamp as a camera-facing textured quad. The constructor fills in inherited
 * light settings and sets a uniform scale. render draws only while the inherited
 * currentLightFactor is above 0.01 or the world editor is in editing mode. Brightness fades with
 * that factor, or is full while editing.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;

import main.Scene;

import mechanics.editor.Linkable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.V3D;

/**
 * Simple light with a texture that flickers. Supports toggling (but the term
 * activation sounds better in this context), despite being non-deterministic.
 */
@Linkable.HelpText("Toggle on or off using trigger inputs.\nOutputs the current state on/off. Caution: The output is non-deterministic and as such it must not be used for game logic.")
public class VisibleLight extends InvisibleLight implements Scaleable {

    public VisibleLight(final V3D pos) {
        super(pos, 1024, 0.3f, 0.00025f, 0.000025f);
        flicker = true;
        onSound = "flame0";
        offSound = "dud";
        bm = BlendMode.ADD;
        tex = GFX.tex("lamp");
        imageSpeed = 0.66f;

        xScale = 32;
        yScale = 32;
    }

    @Override
    public float getZScale() {
        // Lamps are cubical by default.
        return xScale;
    }

    /**
     * Only xScale is kept. yScale copies it, and getZScale also returns it, so all three axes stay
     * equal.
     */
    @Override
    public void setScale(final float xScale, final float yScale, final float zScale) {
        this.xScale = xScale;
        this.yScale = xScale;
    }

    @Override
    public void render() {
        GL2 gl = GFX.gl;
        if (currentLightFactor > 0.01 || WorldEditor.me.isEditingEnabled()) {
            if (bm != null) {
                bm.set();
            }

            gl.glPushMatrix();
            gl.glTranslated(pos.x(), pos.y(), pos.z());

            // Below code billboards lamp to always face camera.
            gl.glScaled(xScale, xScale, xScale);
            V3D camera = Camera.me.pos;
            gl.glDisable(GL2.GL_LIGHTING);
            // Two rotations turn the quad toward the camera. The first is about z, from the
            // horizontal positions of lamp and camera. The second tilts it using the horizontal
            // distance and the two heights.
            gl.glRotated(Calc.toDeg(Calc.dir(pos.x(), pos.y(), camera.x(), camera.y())) - 90, 0, 0, -1);
            gl.glRotated(-Calc.toDeg(Calc.dir(0, pos.z(), Calc.dist(pos.x(), pos.y(), camera.x(), camera.y()), camera.z())) - 90, -1, 0, 0);
            // Depth writes are turned off so the glow does not hide geometry drawn behind it.
            gl.glDepthMask(false);
            // The colour is mixed from black toward the lamp colour by the light factor. With
            // additive blending, black adds nothing, so a dim lamp fades out.
            gl.glColor4fv(GFX.mix4f(GFX.BLACK, color,
                    WorldEditor.me.isEditingEnabled() ? 1 : currentLightFactor), 0);
            GFX.drawTexture(tex, (int) image, 0, 0, 0, 8, -0.05f, -0.05f, angle + Scene.interp * angleSpeed);
            gl.glDepthMask(true);
            gl.glEnable(GL2.GL_LIGHTING);
            // NORMAL is restored only when a blend mode was set above.
            if (bm != null) {
                BlendMode.NORMAL.set();
            }
            gl.glPopMatrix();
        }
    }

    @Override
    protected boolean isVisibleInGame() {
        return true;
    }
}
