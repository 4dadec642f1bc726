/*
 * A short-lived laser bolt that sweeps a capsule along its next move each step and strikes the
 * nearest entity along its path, or explodes on world geometry reported through collide. A hit
 * records the impact distance in exploded, plays effects at the surface point, and the bolt is
 * destroyed on the following step. Hits stop 15 steps before maxAge, the drawn bolt fades over
 * those steps, and the bolt is destroyed once age exceeds maxAge. Rendering draws a camera-facing
 * streak along the travel direction with end caps.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Particle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import java.util.ArrayList;
import java.util.List;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.IncrementalCollisionListener;

import util.Calc;
import util.V3D;

public class LaserProjectile extends SphereEntity implements Particle, IncrementalCollisionListener {
    public final Entity parent;
    V3D parentSpeed;

    final short maxAge;
    short age;

    Tex endTex;

    /**
     * Distance along the flight direction to the impact point; null until the laser has hit something.
     */
    Double exploded = null;

    public ArrayList<SphereEntity> substituteTargets;

    public LaserProjectile(V3D pos, V3D speed, int maxAge, Entity parent) {
        // Registers as a collision listener so world geometry can trigger collide.
        super(pos, 256);
        Audio.play("laser2", pos, 1, parent.speed, 0.9 + Math.random() * 0.2);
        World.me.addCollisionListener(this);

        radius = 4;
        scale = 8;

        this.parent = parent;
        parentSpeed = new V3D();
        this.speed.set(speed);

        // Flies straight with no gravity.
        gravity = V3D.ZERO;

        age = 0;
        this.maxAge = (short) maxAge;

        color = new float[]{0.75f, 0.25f, 1, 1};
        tex = GFX.tex("flatLaser");
        endTex = GFX.tex("flatLaserEnd");
    }

    @Override
    public void step() {
        // Destruction is delayed one step after a hit so render can draw the bolt stopped at the
        // impact point.
        if (exploded != null) {
            destroy();
        } else {
            if (!isExpired()) {
                SphereEntity firstHit = null;
                double minimum = Double.MAX_VALUE;
                V3D dir = speed.clone().normalize();

                List<SphereEntity> targets;
                // substituteTargets, when set, replaces the spatial query around the midpoint of
                // this step's move.
                if (substituteTargets == null) {
                    targets = AttackTarget.getTargetsInCuboid(pos.x() + speed.x()/2, pos.y() + speed.y()/2, pos.z() + speed.z()/2, Math.abs(speed.x()) + 32 + radius, Math.abs(speed.y()) + 32 + radius, Math.abs(speed.z()) + 32 + radius, lastPos, false);
                } else {
                    targets = substituteTargets;
                }
                for (SphereEntity e : targets) {
                    // Each candidate other than the parent is tested against a capsule from pos to
                    // pos + speed; d ranks hits by how far the target's centre projects along the
                    // flight direction, so the earliest along the path wins.
                    if (e != parent && e.collisionRoundedCylinder(this, e.pos, pos.clone(), V3D.ZERO, radius, pos.clone().add(speed), V3D.ZERO, radius, 0, 0, false, (byte) 0xFF)) {
                        double d = e.pos.clone().sub(pos).dot(dir);
                        if (d < minimum) {
                            minimum = d;
                            firstHit = e;
                        }
                    }
                }

                // The player is checked separately from the target list, with the same parent
                // exclusion.
                if (Player.me != parent && Player.me.collisionRoundedCylinder(this, Player.me.pos, pos.clone(), V3D.ZERO, radius, pos.clone().add(speed), V3D.ZERO, radius, 0, 0, false, (byte) 0xFF)) {
                    double d = Player.me.pos.clone().sub(pos).dot(dir);
                    if (d < minimum) {
                        minimum = d;
                        firstHit = Player.me;
                    }
                }

                if (minimum < Double.MAX_VALUE) {
                    exploded = minimum;
                    if (firstHit == Player.me) {
                        Player.me.hit(3, speed, 1 / 6.0);
                    } else {
                        AttackTarget.hit(firstHit, this, 3, speed, 1/6.0);
                    }

                    // Move back from the closest approach point onto the target's surface.
                    c0.set(pos).add(dir, minimum);
                    double p = c0.distance(firstHit.pos);
                    c0.add(dir, -Math.sqrt(Math.max(0, Calc.sq(firstHit.radius) - Calc.sq(p))));

                    // The normal passed on points from the surface point toward the target centre.
                    explode(c0, firstHit.pos.clone().sub(c0).normalize());
                }
            }

            // With maxAge 60, hits stop at age 45 and the bolt is destroyed when age reaches 61.
            age++;
            if (age > maxAge) {
                destroy();
            }
        }
        super.step();
    }

    @Override
    public boolean canCollideWith(SphereEntity other) {
        return false;
    }

    @Override
    public void collide(Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal, V3D referenceNormal, double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex) {
        if (exploded == null && !isExpired()) {
            // Impact point is the reference point pushed out along the normal by the reference
            // radius; its projection onto the flight direction becomes exploded.
            V3D pt = referencePoint.clone().add(normal, referenceRadius);
            exploded = pt.clone().sub(pos).dot(speed.clone().normalize());
            explode(pt, normal);
        }
    }

    private boolean isExpired() {
        if (age >= maxAge - 15) {
            return true;
        } else {
            return false;
        }
    }

    private void explode(V3D referencePoint, V3D normal) {
        Audio.play("earth" + (int) (5 + Math.random() * 2), referencePoint, 0.33, null, 0.95 + 0.1 * Math.random());
        Audio.play("laser1", referencePoint, 0.75, null, 1.45 + 0.1 * Math.random());
        Smash s = new Smash(referencePoint.clone(), color, 3, false);
        s.zBufferOffset = -0.1f;

        LineSpark l = new LineSpark(referencePoint.clone(), normal.clone().multiply(64), 32, 8, 10);
        l.endPointColor = color;
    }


    @Override
    public V3D getProperSpeed() {
        return speed;
    }

    @Override
    public void render() {
        final float PROPORTIONAL_LENGTH = 2;

        GL2 gl = GFX.gl;

        // Clamped to at least 1 so the division below cannot blow up for a near-stationary bolt.
        float relSpd = (float) speed.distance(parentSpeed);
        if (relSpd < 1) {
            relSpd = 1;
        }

        // The matrix columns are: localX, the unit travel direction; localY, perpendicular to both
        // the view and travel directions and scaled by scale/2, so vertex y of ±1 spans ±4 units
        // at scale 8; and localZ, the travel direction with its view-direction component removed,
        // left unnormalized, used for the caps.
        V3D localX = speed.clone().sub(parentSpeed).multiply(1.0 / relSpd);
        V3D posToCam = Camera.me.iPos().sub(pos).normalize();
        V3D localY = posToCam.createCross(localX).normalize();
        V3D localZ = localX.clone().add(posToCam, -posToCam.dot(localX));

        V3D iPos = iPos();
        float[] m = new float[16];
        m[0] = (float) localX.p[0];
        m[1] = (float) localX.p[1];
        m[2] = (float) localX.p[2];
        m[3] = 0;
        m[4] = (float) localY.p[0] * scale / 2f;
        m[5] = (float) localY.p[1] * scale / 2f;
        m[6] = (float) localY.p[2] * scale / 2f;
        m[7] = 0;
        m[8] = (float) localZ.p[0];
        m[9] = (float) localZ.p[1];
        m[10] = (float) localZ.p[2];
        m[11] = 0;
        m[12] = (float) iPos.x();
        m[13] = (float) iPos.y();
        m[14] = (float) iPos.z();
        m[15] = 1;

        gl.glPushMatrix();
        gl.glMultMatrixf(m, 0);
        BlendMode.ADD.set();
        gl.glDisable(GL2.GL_LIGHTING);
        // Alpha ramps from full at age maxAge - 15 down to zero at maxAge.
        gl.glColor4f(color[0], color[1], color[2], color[3] * Calc.limit((maxAge - age) / 15f, 0f, 1f));
        // Only even frame indices are chosen, wrapped by the frame count.
        tex.enable(((int) (Scene.blink + Scene.interp) * 2) % tex.length);

        // Texture repeats along the streak in proportion to its length: relSpd 32 at scale 8 gives
        // 2 repeats.
        float tx = relSpd / (scale * 2);
        float lenBack;
        // The tail grows over the first three steps and then stays at twice the relative speed.
        if (age + Scene.interp < 3) {
            lenBack = (age + Scene.interp - 1) * relSpd;
        } else {
            lenBack = relSpd * 2;
        }

        float lenFront;
        if (exploded == null) {
            lenFront = 0;
        } else {
            // After a hit, the front edge is pulled back to the impact distance, offset by the
            // interpolated motion so it stays on the surface.
            lenFront = (float) (relSpd * Scene.interp - exploded);
        }

        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        gl.glTexCoord2f(0, 0);
        gl.glVertex3f(-lenBack, 1, 0);
        gl.glTexCoord2f(0, tex.yMult);
        gl.glVertex3f(-lenBack, -1, 0);
        gl.glTexCoord2f(tx, 0);
        gl.glVertex3f(-lenFront, 1, 0);
        gl.glTexCoord2f(tx, tex.yMult);
        gl.glVertex3f(-lenFront, -1, 0);
        gl.glEnd();

        // Two cap quads use endTex: one at the back edge reaching -scale along localZ, one at the
        // front edge reaching +scale.
        endTex.enable(((int) (Scene.blink + Scene.interp) * 2) % endTex.length);
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        gl.glTexCoord2f(0, tex.yMult);
        gl.glVertex3f(-lenBack, -1, 0);
        gl.glTexCoord2f(0, 0);
        gl.glVertex3f(-lenBack, 1, 0);
        gl.glTexCoord2f(1, tex.yMult);
        gl.glVertex3f(-lenBack, -1, -scale);
        gl.glTexCoord2f(1, 0);
        gl.glVertex3f(-lenBack, 1, -scale);
        gl.glEnd();

        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        gl.glTexCoord2f(1, tex.yMult);
        gl.glVertex3f(-lenFront, -1, scale);
        gl.glTexCoord2f(1, 0);
        gl.glVertex3f(-lenFront, 1, scale);
        gl.glTexCoord2f(0, tex.yMult);
        gl.glVertex3f(-lenFront, -1, 0);
        gl.glTexCoord2f(0, 0);
        gl.glVertex3f(-lenFront, 1, 0);
        gl.glEnd();
        GFX.texDisable();
        BlendMode.NORMAL.set();
        gl.glEnable(GL2.GL_LIGHTING);

        gl.glPopMatrix();
    }
}
