/*
 * A rectangular hazard plane that the world treats as water, drawn as five stacked, scrolling
 * textured squares. It registers itself with the world on construction, then fades in over its
 * first steps; setting disintegrating fades it out and destroys it. Bounds are a rectangle of
 * half-extent xScale by yScale around pos, or cover every x,y when unbounded. Texture name decides
 * damage, splash color and whether lightning arcs to a player standing over it.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;

import mechanics.AbstractWater;
import mechanics.PN;
import mechanics.editor.Colorable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.Calc;
import util.V3D;

public class KillerZPlane extends AbstractWater implements Scaleable, Texturable, Placeable.DepthPlaceable, Colorable {
    HPRF hpr = null;
    public boolean disintegrating;
    public final boolean bounded;

    /**
     * Defaults to bounded.
     */
    public KillerZPlane(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale) {
        this(pos, xScale, yScale, true);
    }

    public KillerZPlane(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("Bounded") boolean bounded) {
        super(pos, 65791);

        this.bounded = bounded;

        this.xScale = xScale;
        this.yScale = yScale;

        // The visual depth used by render's ground test is zScale, while getZScale always reports
        // 1 to callers.
        this.zScale = 8f;
        this.tex = GFX.tex("purpleLava");

        // Alpha starts at 0 so the plane fades in from step.
        color = new float[]{0.75f, 0.75f, 0.75f, 0f};

        // Must run after the scales are set, because the mesh choice depends on them.
        selectModel();

        World.me.addWater(this);
    }

    @Override
    public void step() {
        super.step();
        // Fade-in adds 1/60 per step, so alpha reaches 1 after 60 steps; fade-out subtracts 2/60,
        // so a fully opaque plane drops below zero and is destroyed after roughly 30 steps.
        imageSpeed = 0.25f;
        if (!disintegrating) {
            if (color[3] != 1) {
                color[3] += 1f / 60f;
                if (color[3] >= 1) {
                    color[3] = 1;
                }
            }
        } else {
            color[3] -= 2f / 60f;
            if (color[3] < 0) {
                destroy();
            }
        }
    }

    // Larger planes get a more finely tessellated square.
    private void selectModel() {
        // Thresholds apply to xScale + yScale; for example 100 + 100 = 200 falls in the second
        // band and picks unitSquareTesselated2.
        if (xScale + yScale < 128) {
            hpr = GFX.unitSquare;
        } else if (xScale + yScale < 320) {
            hpr = GFX.unitSquareTesselated2;
        } else if (xScale + yScale < 768) {
            hpr = GFX.unitSquareTesselated4;
        } else if (xScale + yScale < 2048) {
            hpr = GFX.unitSquareTesselated8;
        } else {
            hpr = GFX.unitSquareTesselated16;
        }
    }

    @Override
    public void render() {
        GL2 gl = GFX.gl;
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glDisable(GL2.GL_CULL_FACE);
        gl.glColor3fv(color, 0);

        // The texture matrix is scaled so the texture repeats once per 64 units: xScale 256 gives
        // 4 repeats across. The pushed texture matrix is popped after the last layer.
        float hRepeat = xScale / 64f, vRepeat = yScale / 64f;
        GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
        GFX.gl.glPushMatrix();
        GFX.gl.glScalef(hRepeat, vRepeat, 0);
        GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);

        V3D iPos = iPos();
        gl.glPushMatrix();
        gl.glColor4fv(color, 0);
        gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
        gl.glScalef(xScale, yScale, 1);
        float dz = 1;
        gl.glColor4fv(color, 0);
        tex.enable((int) image);
        // Layers sit at z, z+1, z+2, z+3 and, after stepping back, z+2 again; each uses a frame
        // index offset by a fraction of image so the layers change frames at staggered times,
        // wrapped by Calc.cyclic into the texture's frame count.
        hpr.render();

        // Upper layers are tinted toward blue and made more transparent.
        gl.glColor4f(color[0] * 0.67f, color[1] * 0.75f, color[2], color[3] * 0.5f);
        gl.glTranslatef(0, 0, dz);
        tex.enable(Calc.cyclic((int) (image + 0.2f), tex.length));
        hpr.render();

        gl.glTranslatef(0, 0, dz);
        tex.enable(Calc.cyclic((int) (image + 0.4f), tex.length));
        hpr.render();

        gl.glColor4f(color[0] * 0.33f, color[1] * 0.5f, color[2], color[3] * 0.25f);
        gl.glTranslatef(0, 0, dz);
        tex.enable(Calc.cyclic((int) (image + 0.6f), tex.length));
        hpr.render();

        gl.glTranslatef(0, 0, -dz);
        tex.enable(Calc.cyclic((int) (image + 0.8f), tex.length));
        hpr.render();

        GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
        GFX.gl.glPopMatrix();
        GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);

        GFX.texDisable();
        gl.glPopMatrix();

        if (tex.simpleName.contains("purple")) {
            double d = Math.abs(Player.me.pos.z() - pos.z());
            // Lightning is drawn only on a 15% chance per frame, with the player inside the
            // bounds, within 512 vertically, and with the ground beneath them no higher than the
            // plane top (pos.z + zScale).
            if (isInBounds(Player.me.pos.x(), Player.me.pos.y()) && d <= 512 && Math.random() < 0.15 && World.me.getGround(Player.me.pos, getSectionMask()) <= pos.z() + zScale) {
                // Alpha falls off quadratically with vertical distance: d = 256 gives 255 - 255 *
                // 0.25, about 191; d = 512 gives 0.
                byte alpha = (byte) ((int) (255 - 255 * Math.pow(d / 512, 2)));
                gl.glColor4ub((byte) 0xEF, (byte) 0, (byte) 0xD5, alpha);
                V3D srcPos = new V3D(Player.me.pos.x(), Player.me.pos.y(), pos.z());
                GFX.drawLightningBolt(srcPos, Player.me.pos, 1, 4, 64);
            }
        }

        gl.glEnable(GL2.GL_CULL_FACE);
        gl.glEnable(GL2.GL_LIGHTING);
    }

    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        this.xScale = xScale;
        this.yScale = yScale;
    }

    @Override
    public float getZScale() {
        return 1.0f;
    }

    @Override
    public void transformationChanged(byte mask) {
        // A mask with bit value 2 makes the mesh be reselected from the new scales.
        if ((mask & 2) != 0) {
            selectModel();
        }

        // Only a bounded plane tells the world it moved, and only for mask bits 1 or 2.
        if (bounded && (mask & 3) != 0) {
            World.me.waterMoved(this);
        }
    }

    @Override
    public void forceEagerEvaluation() {

    }

    @Override
    public void setTexture(int slot, Tex newTexture, int subImage) {
        tex = newTexture;
    }

    @Override
    public Tex getTexture(int slot) {
        return tex;
    }

    @Override
    public int getSubImage(int slot) {
        return 0;
    }

    @Override
    public boolean allowTextureNull(int slot) {
        return false;
    }

    @Override
    public String getTextureDescription(int slot) {
        return "Lava";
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
    public boolean isInBounds(double xPos, double yPos) {
        // Bounds are half-open: the lower edges count as inside, the upper edges do not.
        if (!bounded || xPos >= pos.p[0] - xScale && xPos < pos.p[0] + xScale &&
                yPos >= pos.p[1] - yScale && yPos < pos.p[1] + yScale) {
            return true;
        }
        return false;
    }

    @Override
    public double getHeight(double xPos, double yPos) {
        if (!isInBounds(xPos, yPos)) {
            // Outside the bounds the height is the lowest possible double, so any real surface
            // compares higher.
            return -Double.MAX_VALUE;
        }
        return pos.p[2];
    }

    @Override
    public void splash(double xPos, double yPos, int splashIndex, float size, int splashDuration) {

    }

    @Override
    public float[] getSplashColor() {
        if (tex.simpleName.contains("purple")) {
            return GFX.alpha(GFX.MAGENTA, 0.5f);
        } else {
            return GFX.alpha(GFX.BLACK, 8);
        }
    }

    @Override
    public float getDamage() {
        // Damage is chosen by texture name: 10 for a name containing "purple", 30 otherwise.
        if (tex.simpleName.contains("purple")) {
            return 10;
        } else {
            return 30;
        }
    }

    @Override
    public AbstractWater.WaterBB getBounds() {
        // Unbounded planes report no bounding box.
        if (bounded) {
            return new AbstractWater.WaterBB(this, pos.x() - xScale, pos.y() - yScale, pos.x() + xScale, pos.y() + yScale);
        } else {
            return null;
        }
    }
}
