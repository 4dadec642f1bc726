/*
 * A pair of linked portals: when the player's center comes within a wormhole's current radius,
 * beginStep moves the player out of the partner wormhole and arms a cooldown on the partner so the
 * player is not sent straight back. Each wormhole grows from zero up to its radius in step,
 * shrinks and then destroys itself after despawn, and drives a white screen flash after a
 * teleport. It is drawn as a black disc facing the camera, with a textured ring around it.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;

import util.Calc;
import util.V3D;

public class Wormhole extends Entity {
    Wormhole other;
    float radius;
    /**
     * Frames left in the white flash after a teleport, counted down from 15.
     */
    short activation;
    /**
     * Steps the player must stay inside before being sent back; set to 60 on the arrival wormhole.
     */
    short deactivate;
    boolean despawning;

    /**
     * Create a new Wormhole unlinked to anything else
     */
    public Wormhole(V3D pos, float radius) {
        super(pos, 288, 0);
        // An unlinked wormhole is its own partner.
        other = this;
        activation = deactivate = 0;
        despawning = false;
        this.radius = radius;
        xScale = 0;
        yScale = 0;
        tex = GFX.tex("cloudLayer");
    }

    /**
     * Creates a two way link between this Wormhole and another
     */
    public void link(Wormhole other) {
        this.other = other;
        // The recursion stops because the inner call sets other.other to this before this check
        // runs again.
        if (!(other.other == this)) {
            other.link(this);
        }
    }

    @Override
    public void beginStep() {
        super.beginStep();
        if (!despawning) {
            V3D diff = Player.me.pos.clone().sub(pos);
            double sq = diff.sqLen();
            // Uses xScale, the grown or shrinking radius, so a wormhole that is still growing
            // catches less.
            if (sq < Calc.sq(xScale)) {
                if (deactivate > 0) {
                    deactivate--;
                } else {
                    // Teleport the player to the other side
                    V3D ploco = other.pos.clone().add(Player.me.speed.clone().normalize(),
                            Math.max(0, other.xScale + Player.me.radius / 2.0 - Player.me.speed.len()));
                    Player.me.setLocation(ploco, true);

                    // Show whatever you're supposed from there
                    if (other.getSectionMask() != SECTION_MASK_ALL) {
                        Player.me.setSectionMask(other.getSectionMask());
                        World.me.updateSectionVisibilty();
                    }
                    other.deactivate = 60;
                    Audio.play("fallDowner", null, 1, null, 1.75);
                    activation = 15;
                }
            } else {
                // Leaving the wormhole clears the cooldown.
                deactivate = 0;
            }
        }
    }

    @Override
    public void step() {
        if (despawning) {
            // Shrinks by a sixteenth plus 0.01 each step, so it reaches zero in a bounded number
            // of steps.
            xScale = (xScale * 15) / 16f - 0.01f;
            if (xScale <= 0) {
                destroy();
                // Clears the overlay if the wormhole is destroyed in the middle of a flash.
                if (activation > 0) {
                    Overlay.me.white = 0;
                }
                return;
            }
        } else if (xScale < radius) {
            // Eases toward radius and caps there; with radius 16, xScale goes 0, 1.01, 1.96, and
            // so on.
            xScale = Math.min(radius, (xScale * 15 + radius) / 16f + 0.01f);
        }
        super.step();
        if (activation > 0) {
            // The value runs from -1 toward 0 as activation counts down from 15.
            Overlay.me.white = -activation / 15f;
            activation--;
        }
    }

    /**
     * Specify that this {@link Wormhole} should no longer exist; the
     * {@link Wormhole} will remain where it is, but shrink until it's
     * invisible, then be destroyed
     */
    public void despawn() {
        despawning = true;
    }

    public boolean isDespawning() {
        return despawning;
    }

    @Override
    public void render() {
        GL2 gl = GFX.gl;
        gl.glPushMatrix();
        GFX.transformTowardsCamera(pos);
        gl.glDisable(GL2.GL_LIGHTING);
        BlendMode.NORMAL.set();
        float oo = 1;
        gl.glColor4f(0, 0, 0, 1);
        // The loops run to N inclusive, so the last vertex meets the first and closes the ring.
        int N = 32;
        gl.glBegin(GL2.GL_TRIANGLE_FAN);
        gl.glVertex2d(0, 0);
        for (int i = 0; i <= N; i++) {
            double a = i * 2 * Math.PI / N;
            double h = Math.cos(a), v = Math.sin(a);
            gl.glVertex2d(h * xScale * 0.85, v * xScale * 0.85);
        }
        gl.glEnd();

        // A textured band runs from 0.85 to 1.33 times xScale, and an untextured band is drawn
        // over the same area with its alpha reversed.
        tex.enable((int) image);
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        for (int i = 0; i <= N; i++) {
            double a = i * 2 * Math.PI / N;
            double h = Math.cos(a), v = -Math.sin(a);
            gl.glTexCoord2f(i / (float) N, 0);
            gl.glColor4f(0, 0, 0, 1);
            gl.glVertex2d(h * xScale * 1.33, v * xScale * 1.33);
            gl.glTexCoord2f(i / (float) N, 1);
            gl.glColor4f(0, 0, 0, 0);
            gl.glVertex2d(h * xScale * 0.85, v * xScale * 0.85);
        }
        gl.glEnd();

        tex.disable();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        for (int i = 0; i <= N; i++) {
            double a = i * 2 * Math.PI / N;
            double h = Math.cos(a), v = -Math.sin(a);
            gl.glColor4f(0, 0, 0, 0);
            gl.glVertex2d(h * xScale * 1.33, v * xScale * 1.33);
            gl.glColor4f(0, 0, 0, 1);
            gl.glVertex2d(h * xScale * 0.85, v * xScale * 0.85);
        }
        gl.glEnd();

        gl.glPopMatrix();
        gl.glEnable(GL2.GL_LIGHTING);
        BlendMode.NORMAL.set();
    }
}
