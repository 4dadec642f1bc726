/*
 * Builds a randomly branching lightning bolt as two flat ribbon meshes, a thin core and a wide
 * halo, and reveals them downward a few depth levels per step. Node grows the whole branch tree
 * recursively from the bolt's height down to z = 0. The constructor walks that tree breadth-first,
 * adding two vertices per node and two triangles per parent link, and records the index count
 * reached at each new depth. Alarms set the sky flashes and play thunder after a delay that grows
 * with camera distance. strikePlayer makes a variant that follows the player until the reveal
 * reaches the middle of the bolt, then hits the player.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.SkyBox;
import game.environment.World;
import game.particles.Particle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.VertexF;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import util.Calc;
import util.V3D;

public class LightningBolt extends Entity implements Particle {
    final float height;
    float alpha;
    HPRF coreModel;
    HPRF haloModel;
    ArrayList<Integer> renderLimitTargets;
    int currentRenderLimitIndex;

    /**
     * A tree node: x is the sideways offset and z is the height, and its constructor recurses, so
     * the whole tree exists once the root is built.
     */
    private class Node {
        static final float Y_INCR = -1000;
        static final float X_RAND = 1500;
        static final float Y_RAND = 250;

        final float x, z;
        final Node parent;
        final int depth;
        final Node[] children;
        int vertexIndex;

        Node(Node parent, int depth, float x, float y, int complexityMultiplier, boolean mustHitMidpoint) {
            this.parent = parent;
            this.depth = depth;
            this.x = x;
            this.z = y;

            if (y > 0) {
                // Math.random()·1.05 reaches 1 only when the random value is at least about 0.952,
                // so roughly 5% of nodes fork into two children.
                this.children = new Node[1 + (int) (Math.random() * 1.05)];
                for (int i = 0; i < children.length; i++) {
                    // Each child drops by about Y_INCR and drifts sideways with jitter scaled by
                    // X_RAND and Y_RAND. All of this is divided by complexityMultiplier, so a
                    // larger multiplier gives more, shorter segments.
                    float nextX = this.x + (Calc.random() - 0.5f) * X_RAND / complexityMultiplier;
                    float nextY = y + (Y_INCR + (Calc.random() - 0.5f) * Y_RAND) / complexityMultiplier;

                    // A child clamped to z = 0 gets an empty children array, which ends the
                    // recursion on that branch.
                    if (nextY <= 0) {
                        // Bottom
                        nextY = 0;
                    } else if (mustHitMidpoint) {

                        // The first step that crosses height/2 snaps onto it, and x is scaled by
                        // √(|nextY − hr| / hr). For height 2000, nextY = 1500 gives f ≈ 0.707, and
                        // nextY = 1000 gives x = 0, so the bolt passes through the center line at
                        // mid-height.
                        float hr = height / 2;
                        if (nextY <= hr && y > hr) {
                            nextY = hr;
                        }
                        float f = Math.abs((nextY - hr) / (hr));
                        f = (float) Math.pow(f, 0.5);
                        nextX *= f;
                    }

                    this.children[i] = new Node(this, depth + 1, nextX, nextY, complexityMultiplier, mustHitMidpoint);
                }
            } else {
                children = new Node[0];
            }
        }
    }

    public LightningBolt(V3D pos, final float height, float alpha, final int complexityMultiplier, final float thicknessMultiplier,
            final boolean mustHitMidpoint) {
        super(pos, 1280);
        this.height = height;
        this.alpha = alpha;

        tex = GFX.tex("alphaCircle64premul");
        color = new float[]{ 1, 0.875f, 0.9375f, 1 };
        // Both meshes get vertices in the same order, so the same indices and render limits apply
        // to each.
        coreModel = GFX.genHPRF(GL2.GL_STATIC_DRAW, 4, false, false, false, true, false, "LightningBoltCore");
        haloModel = GFX.genHPRF(GL2.GL_STATIC_DRAW, 4, false, false, false, true, false, "LightningBoltHalo");

        final Node root = new Node(null, 0, 0, height, complexityMultiplier, mustHitMidpoint);

        renderLimitTargets = new ArrayList<>();
        int limit = 0;
        double distanceToCamera = Camera.me.pos.distancePlane(pos, V3D.Z);
        double speedOfSound = Audio.SPEED_OF_SOUND;
        // The thunder delay is the camera's distance divided by Audio.SPEED_OF_SOUND, at least 1.
        alarm[0] = (short) (int) Math.max(1, distanceToCamera / speedOfSound);

        // Breadth-first walk, so each depth level gets its own render limit
        final Queue<Node> buf = new LinkedList<>();
        buf.offer(root);
        while (!buf.isEmpty()) {
            Node n = buf.poll();

            float C_R = 32 * thicknessMultiplier; // core radius
            float H_R = 2084 * thicknessMultiplier; // halo radius

            // Because the walk is breadth-first, the first node of each depth arrives after every
            // link to shallower nodes. As a result, entry d is 6 times the number of nodes at
            // depths 1 through d−1; entries 0 and 1 are both 0.
            if (n.depth >= renderLimitTargets.size()) {
                renderLimitTargets.add(limit);
            }

            // v is this node's left vertex index, and v + 1 is its right one.
            final int v = coreModel.getIndex();
            n.vertexIndex = v;

            // The texture coordinate runs from 0 at the top of the bolt to 1 at the bottom.
            float af = ((height - n.z) / height);

            // Scrunch the texture coordinate toward both ends, keeping 0.5 at the midpoint.
            final float SCRUNCH = 0.5f;
            // For example, af = 0.125 becomes 0.5·√0.125/√0.5 = 0.25, and af = 0.875 becomes 0.75.
            if (af < SCRUNCH) {
                af = (float) (SCRUNCH * Math.pow(af, 0.5) / Math.pow(SCRUNCH, 0.5));
            } else {
                af = 1 - (float) (SCRUNCH * Math.pow(1 - af, 0.5) / Math.pow(SCRUNCH, 0.5));
            }

            // The ribbon lies in the x = 0 plane with its width along y. Both core vertices sample
            // u = 0.5, while the halo spans u = 0 to 1 across the round texture.
            coreModel.addVertex(new VertexF(new float[]{ 0, n.x - C_R, n.z }, null, null,
                    new float[] { 0.5f, af }, null));
            coreModel.addVertex(new VertexF(new float[]{ 0, n.x + C_R, n.z }, null, null,
                    new float[] { 0.5f, af }, null));

            haloModel.addVertex(new VertexF(new float[] { 0, n.x - H_R, n.z }, null, null,
                    new float[] { 0, af }, null));
            haloModel.addVertex(new VertexF(new float[] { 0, n.x + H_R, n.z }, null, null,
                    new float[] { 1, af }, null));

            if (n.parent != null) {
                int prevV = n.parent.vertexIndex;

                // These two triangles join the parent's vertex pair to this node's pair, which is
                // 6 indices and matches limit += 6.
                coreModel.triangle(v, prevV + 1, prevV);
                coreModel.triangle(prevV + 1, v, v + 1);

                haloModel.triangle(v, prevV + 1, prevV);
                haloModel.triangle(prevV + 1, v, v + 1);
                limit += 6;
            }

            for (Node nn : n.children) {
                buf.offer(nn);
            }
        }
        // The final total lets the last target reveal the whole bolt.
        renderLimitTargets.add(limit);
        coreModel.end();
        haloModel.end();

        currentRenderLimitIndex = 0;
        // Nothing is drawn until step starts advancing the limit.
        coreModel.setRenderLimit(0);
        haloModel.setRenderLimit(0);

        // alarm[2] sets the weaker flash and alarm[1] the stronger one.
        alarm[2] = 2;
        alarm[1] = 3;
    }

    @Override
    public void alarmTriggered(int index) {
        if (index == 0) {
            // Picks one of six "thunder" sounds, with volume 1/(1 + d/32000), so d = 32000 gives
            // 0.5, and pitch between 0.95 and 1.05. If the bolt has already faded, destruction was
            // deferred until this point.
            Audio.play("thunder" + (int) (Math.random() * 6), null,
                    1 / (1 + Calc.dist(pos.x(), pos.y(), Camera.me.pos.x(), Camera.me.pos.y()) / 32000),
                    null, 0.95 + Math.random() * 0.1);
            if (!visible) {
                destroy();
            }
        } else if (index == 2) {
            World.me.lightningFlash = 0.33f;
            SkyBox.me.white = 0.2f;
        } else if (index == 1) {
            World.me.lightningFlash = 0.67f;
            SkyBox.me.white = 0.4f;
        }
    }

    @Override
    public void step() {
        super.step();
        // Reveals two depth levels per step, clamped to the last entry; for example, 10 targets go
        // 0, 2, 4, 6, 8, 9. With 10 entries, mid is 4, and since the index only grows,
        // midpointStruck fires at most once.
        if (currentRenderLimitIndex < renderLimitTargets.size() - 1) {
            int oldLimit = currentRenderLimitIndex;
            currentRenderLimitIndex = Math.min(currentRenderLimitIndex + 2, renderLimitTargets.size() - 1);
            coreModel.setRenderLimit(renderLimitTargets.get(currentRenderLimitIndex));
            haloModel.setRenderLimit(renderLimitTargets.get(currentRenderLimitIndex));
            int mid = renderLimitTargets.size() / 2 - 1;
            if (oldLimit < mid && currentRenderLimitIndex >= mid) {
                midpointStruck();
            }
        }

        // An alpha of 0.8 reaches 0 after 36 steps. If thunder is still pending, the bolt only
        // hides, so alarm 0 can still play the sound and then destroy it.
        alpha -= 0.8f / 36;
        if (alpha <= 0 && visible && !isDestroyed()) {
            if (alarm[0] <= 0) {
                destroy();
            } else {
                visible = false;
            }
        }
    }

    protected void midpointStruck() {}

    @Override
    public void destroy() {
        super.destroy();
        coreModel.dispose(GFX.gl);
        haloModel.dispose(GFX.gl);
    }

    public void render() {
        GL2 gl = GFX.gl;
        gl.glPushMatrix();

        V3D iPos = iPos();
        gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
        V3D cfp = Camera.me.iPos();

        // Turn the bolt's plane to face the camera
        gl.glRotated(57.295780181884766 * (Calc.dir(iPos.x(), iPos.y(), cfp.x(), cfp.y())), 0, 0, -1);

        gl.glDisable(GL2.GL_LIGHTING);
        gl.glDisable(GL2.GL_FOG);

        BlendMode.MAX_RGB.set();
        tex.enable(0);

        // Halo alpha is 0.5·√(4a(1−a)), which is 0 at a = 0 and a = 1 and peaks at 0.5 when a =
        // 0.5; for example, a = 0.8 gives 0.4.
        gl.glColor4fv(GFX.alphaMult(color, 0.5f * (float) Math.pow(4 * alpha * (1 - alpha), 0.5)), 0);
        haloModel.render();

        BlendMode.ADD.set();
        gl.glColor4f(color[0], color[1], color[2], color[3] * alpha);
        coreModel.render();

        tex.disable();
        BlendMode.NORMAL.set();

        gl.glEnable(GL2.GL_FOG);
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glPopMatrix();
    }

    public static LightningBolt strikePlayer(final double centerImpulse, final double zImpulse, final float height, float alpha,
            final int complexityMultiplier, final float thicknessMultiplier) {
        return new LightningBolt(Player.me.pos.clone().add(0, 0, -350), height, alpha,
                complexityMultiplier, thicknessMultiplier, true) {
            boolean struck = false;
            @Override
            public void step() {
                if (!struck) {
                    pos.set(Player.me.pos).add(0, 0, -this.height / 2);
                }
                super.step();
            }

            @Override
            protected void midpointStruck() {
                // Set even when the player is invulnerable, so the bolt stops following either
                // way.
                struck = true;
                if (!Player.me.isInvulnerable()) {
                    // The impulse points horizontally from the player toward the world center with
                    // length centerImpulse, and its z is set to zImpulse.
                    V3D impulse = World.me.getWorldCenter().sub(Player.me.pos).z(0).normalize()
                            .multiply(centerImpulse)
                            .z(zImpulse);
                    Player.me.stop();
                    Player.me.hit(10, impulse, 1);
                    new Smash(Player.me.pos, GFX.MAGENTA, 10, false);
                    Audio.play("bigImpact", null, 1, null, 0.875);
                }
            }
        };
    }
}
