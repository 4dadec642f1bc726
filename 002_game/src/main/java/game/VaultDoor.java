/*
 * Models a rotary vault door as two coaxial cylinders along its local y axis: a thick outer
 * housing ring and a thin inner disc whose central hole widens as openness goes from 0 to 1. Each
 * open() or close() call moves openness one eased step and reports when the motion is done, while
 * setState pins the end values and plays sounds. Orientation is held in the x, y, z vectors and
 * copied lazily into a GL matrix when transformationChanged marks it stale. safeBound, recomputed
 * on scale change, gives a cheap rejection test and the bounding box. Collision projects a sphere
 * onto the nearest point of each cylinder shell in the door's local frame.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Smash;

import graphics.GFX;
import graphics.Model;

import java.util.List;

import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Scaleable;
import mechanics.editor.SectionAnalysisAABB;

import util.Calc;
import util.V3D;

/**
 * Rotary vault door intended to separate sections in the game world.
 * 
 */
public class VaultDoor extends SectionSeparator implements FreeRotateable, Scaleable, RegisteredTerrain, RegisteredTerrain.NoisyTerrain {

    // MODEL DIMENSIONS
    static final float OUTER_RADIUS = 17;
    static final float INNER_RADIUS = 6.75f;
    static final float OUTER_CYLINDER_DEPTH = 4.47f;
    static final float INNER_CYLINDER_DEPTH = 0.5f;
    static final float MAXIMUM_SHIFT = 8;
    static final float SECTION_THRESHOLD = 8;

    // END OF DIMENSIONS

    static final float OPEN_ACC = 0.001f; // openSpeed is in relative units

    static final Model housingModel = StaticModel.procureStaticModel("vaultHousing.obj");
    static final Model triangleModel = StaticModel.procureStaticModel("vaultTriangle.obj");

    /**
     * Change in openness per open()/close() call. It grows or shrinks by OPEN_ACC each call, and a
     * fixed 0.02 is added on top.
     */
    float openSpeed;
    float openness; // Range: 0..1

    /**
     * Local axes of the door. They become the first three columns of transformationMatrix. The
     * cylinders' depth runs along y, and the radial plane is x–z.
     */
    V3D x;
    V3D y;
    V3D z;
    protected boolean matrixOutdated = true;
    /**
     * Column-major 4x4 matrix for glMultMatrixf: columns 0–2 hold x, y and z, and column 3 holds
     * the translation.
     */
    private float[] transformationMatrix = new float[16];

    // must exceed the maximum distance between the center and all relevant points
    private double safeBound;

    public VaultDoor(final V3D pos) {
        super(pos, 1073741823);

        xScale = 16;
        yScale = 16;
        openness = 0;
        openSpeed = 0;

        x = V3D.X.clone();
        y = V3D.Y.clone();
        z = V3D.Z.clone();

        World.me.addTerrain(this);

        updateSafeBound();
    }

    /**
     * Done everytime the scale changes.
     */
    protected void updateSafeBound() {
        // Example: xScale = yScale = 16 gives max(272, 128) * 1.414 ≈ 384.7.
        safeBound = Math.max(xScale * OUTER_RADIUS, yScale * MAXIMUM_SHIFT) * Math.sqrt(2);
    }

    /**
     * Rotation columns are rebuilt only when matrixOutdated is set. The translation is written
     * here only while the door is stationary. While it moves, the translation is redone on every
     * call, lerping from lastPos to pos by gameState.interp so the door draws smoothly between
     * ticks.
     */
    private void validateTransformationMatrix() {
        if (matrixOutdated) {
            transformationMatrix[0] = (float) x.p[0];
            transformationMatrix[1] = (float) x.p[1];
            transformationMatrix[2] = (float) x.p[2];
            transformationMatrix[3] = 0;
            transformationMatrix[4] = (float) y.p[0];
            transformationMatrix[5] = (float) y.p[1];
            transformationMatrix[6] = (float) y.p[2];
            transformationMatrix[7] = 0;
            transformationMatrix[8] = (float) z.p[0];
            transformationMatrix[9] = (float) z.p[1];
            transformationMatrix[10] = (float) z.p[2];
            transformationMatrix[11] = 0;
            if (speed.isZero()) {
                transformationMatrix[12] = (float) pos.x();
                transformationMatrix[13] = (float) pos.y();
                transformationMatrix[14] = (float) pos.z();
            }
            transformationMatrix[15] = 1;

            matrixOutdated = false;
        }
        if (!speed.isZero()) {
            float interp = gameState.interp();
            transformationMatrix[12] = (float) (lastPos.x() * (1 - interp) + pos.x() * interp);
            transformationMatrix[13] = (float) (lastPos.y() * (1 - interp) + pos.y() * interp);
            transformationMatrix[14] = (float) (lastPos.z() * (1 - interp) + pos.z() * interp);
        }
    }

    @Override
    public void transformationChanged(final byte mask) {
        // Bit 2 recomputes safeBound; bits 1 and 4 mark the matrix stale. Scale never enters the
        // matrix because render applies it with glScalef.
        if ((mask & 2) != 0) {
            updateSafeBound();
        }
        if ((mask & 4) != 0 || (mask & 1) != 0) {
            matrixOutdated = true;
        }
    }

    @Override
    public void forceEagerEvaluation() {
        validateTransformationMatrix();
        housingModel.forceEagerEvaluation();
        triangleModel.forceEagerEvaluation();
    }

    @Override
    public Double getGround(final V3D position) {
        // Cheap square rejection before computing the exact distance.
        if (Math.abs(position.x() - pos.x()) > safeBound || Math.abs(position.y() - pos.y()) > safeBound) {
            return null;
        }
        double horizontal = Calc.dist(pos.x(), pos.y(), position.x(), position.y());
        // Ground is the lower half of a sphere of radius INNER_RADIUS * xScale centred on pos,
        // found by horizontal world distance. Example: xScale 16 gives radius 108, so a point
        // straight below the centre gets pos.z - 108. Points outside that radius get null.
        if (horizontal < INNER_RADIUS * xScale) {
            double rSquared = Math.pow(INNER_RADIUS * xScale, 2);
            double zAdd = Math.sqrt(rSquared - horizontal * horizontal);
            return pos.z() - zAdd;
        }
        return null;
    }

    @Override
    public boolean testCollision(final SphereEntity sphere, final V3D position, final byte pass) {
        // Check distance
        if (position.x() < pos.x() - safeBound - sphere.radius - sphere.padding
                || position.x() > pos.x() + safeBound + sphere.radius + sphere.padding
                || position.y() < pos.y() - safeBound - sphere.radius - sphere.padding
                || position.y() > pos.y() + safeBound + sphere.radius + sphere.padding
                || position.z() < pos.z() - safeBound - sphere.radius - sphere.padding
                || position.z() > pos.z() + safeBound + sphere.radius + sphere.padding) {
            return false;
        }
        boolean contact = false;

        // Outer housing ring: solid between the outer and inner radii, with the thicker depth.
        contact |= testCollision(sphere, position, OUTER_RADIUS * xScale, INNER_RADIUS * xScale, OUTER_CYLINDER_DEPTH * yScale, pass);
        // Inner disc: the hole radius scales with openness, so at openness 0 the hole has radius 0
        // and the disc is solid.
        contact |= testCollision(sphere, position, INNER_RADIUS * xScale, INNER_RADIUS * xScale * openness, INNER_CYLINDER_DEPTH * yScale, pass);

        return contact;
    }

    private boolean testCollision(final SphereEntity sphere, final V3D atPos, final float outR, final float inR, final float depth,
            final byte pass) {
        // Coordinates in the door's local frame
        double xF = sphere.pos.clone().sub(pos).dot(x);
        double yF = sphere.pos.clone().sub(pos).dot(y);
        double zF = sphere.pos.clone().sub(pos).dot(z);
        // Limit heights
        // Level fixup (is there a cylinder it's closer to?)
        byte level = 0;
        // Radial distance normalised by outR. Above 1 the point is pulled onto the outer wall.
        // Below inR/outR it is pushed onto the hole's rim. Example: outR 272, inR 108, radial 50
        // gives rLen ≈ 0.184 < 0.397, so xF and zF scale by ≈ 2.16, giving radial 108.
        double rLen = Calc.dist(xF / outR, zF / outR);
        // The hole is narrower than the sphere plus padding, so the closing disc can trap it.
        boolean danger = inR < sphere.radius + sphere.padding;
        if (rLen > 1) {
            xF /= rLen;
            zF /= rLen;
            level++;
        } else if (rLen < inR / outR) {
            xF = xF * inR / outR / rLen;
            zF = zF * inR / outR / rLen;
            level++;
        }
        if (yF > depth) {
            yF = depth;
            danger = false; // Cannot be killed from the top
            level++;
        } else if (yF < -depth) {
            yF = -depth;
            danger = false; // Cannot be killed from the bottom
            level++;
        }
        // level counts clamped axes. Halving gives 1 only when both the radial and height clamps
        // applied, that is, when the nearest point lies on an edge.
        level /= 2;

        // The clamped local point is mapped back to world space as pos plus the axes weighted by
        // xF, yF and zF.
        boolean hit = sphere.collisionBall(this, atPos, pos.clone().add(x, xF).add(y, yF).add(z, zF), 0, speed, null, true, 0.6, 0, null, 0,
                true, level, pass);
        // Damage and push-out apply only to the player, and only when not invulnerable.
        if (hit && danger && sphere == Player.me && !Player.me.isInvulnerable()) {
            // Emergency pushout. Only makes sure radius is in safe range. Collision up to
            // smaller radius is considered regular.
            double dy = Player.me.pos.clone().sub(pos).dot(y);
            // Half the disc's thickness plus the player's radius. Example: yScale 16 and radius 4
            // give minD 12, so a player at dy = 3 is moved +9 along y to sit exactly at 12.
            double minD = yScale * INNER_CYLINDER_DEPTH + Player.me.radius;
            if (Math.abs(dy) < minD) {
                if (dy >= 0) {
                    dy = minD - dy;
                } else {
                    dy = -minD - dy;
                }
                Player.me.pos.add(y, dy);
            }

            new Smash(Player.me.pos.clone(), GFX.RED, 10);
            // Knockback along the door axis, away from the side of the disc the sphere was on.
            // Clamping yF keeps its sign.
            Player.me.hit(10, y.clone().multiply(Math.signum(yF)), 16);
        }
        return hit;
    }

    @Override
    public boolean isInside(final V3D position, final double slack) {
        V3D offs = position.clone().sub(pos);
        double xf = Math.abs(offs.dot(x));
        double yf = Math.abs(offs.dot(y));
        double zf = Math.abs(offs.dot(z));
        // Test against the outer housing cylinder, widened on each side by slack.
        if (Calc.sqDist(xf, zf) < Math.pow(xScale * OUTER_RADIUS + slack, 2) && Math.abs(yf) < yScale * OUTER_CYLINDER_DEPTH + slack) {
            return true;
        }
        return false;
    }

    /**
     * Quick intersection test vs. SPHERE-ish volumes
     * 
     * @param objects
     *            Items to perform check before returning them. Will be traversed in
     *            order.
     */
    @Override
    public void getMasksFor(final List<SectionAnalysisAABB> objects, final double slack) {
        // Objects whose vetoMask is already false are skipped, so each object takes at most one
        // side mask from this loop.
        for (SectionAnalysisAABB obj : objects) {
            if (!obj.vetoMask) {
                continue;
            }
            V3D offs = obj.position.clone().sub(pos);
            double xf = offs.dot(x);
            double yf = offs.dot(y);
            double zf = offs.dot(z);
            // The y test uses MAXIMUM_SHIFT rather than the cylinder depth. The side is chosen by
            // the sign of yf.
            if (Calc.sqDist(xf, zf) < xScale * xScale * OUTER_RADIUS * OUTER_RADIUS && Math.abs(yf) < yScale * MAXIMUM_SHIFT) {
                obj.fullMask.or(getSectionMask(yf > 0, isFlipSidesEnabled()).bitFieldReadOnly());
                obj.vetoMask = false;
            }
        }
    }

    @Override
    protected boolean open() {
        // Acceleration
        if (openness <= 0.5f) {
            openSpeed += OPEN_ACC;
        } else {
            openSpeed -= OPEN_ACC;
        }
        openness += openSpeed + 0.02; // Minimum open speed
        if (openSpeed <= 0f || openness >= 1f) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean close() {
        // Mirror of open(): speed goes negative, and 0.02 is subtracted as a minimum closing rate.
        if (openness >= 0.5f) {
            openSpeed -= OPEN_ACC;
        } else {
            openSpeed += OPEN_ACC;
        }
        openness += openSpeed - 0.02; // Minimum close speed
        if (openSpeed >= 0f || openness <= 0f) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void setState(final int newState) {
        // 1 and 3 only play sounds. 2 and 0 pin openness exactly at 1 or 0 and stop motion, which
        // clears any overshoot left by open() or close().
        if (newState == 1) {
            Audio.play("irisDoorOpen", pos, 1.0, speed, 1.0);
        } else if (newState == 2) {
            openness = 1;
            openSpeed = 0;

        } else if (newState == 3) {
            Audio.play("irisDoorClose", pos, 1.0, speed, 1.0);
        } else if (newState == 0) {
            openness = 0;
            openSpeed = 0;

        }
        super.setState(newState);
    }

    @Override
    public void setScale(final float xScale, final float yScale, final float zScale) {
        // zScale is ignored. getZScale returns xScale, matching the uniform x/z scaling in render.
        this.xScale = xScale;
        this.yScale = yScale;
    }

    @Override
    public float getZScale() {
        return xScale;
    }

    @Override
    public void render() {
        validateTransformationMatrix();
        GL2 gl = GFX.gl;
        gl.glColor4fv(color, 0);
        gl.glPushMatrix();
        gl.glMultMatrixf(transformationMatrix, 0);
        gl.glScalef(xScale, yScale, xScale);
        // Draw housing
        housingModel.render();

        // Draw triangles
        for (int i = 0; i < 6; i++) {
            gl.glPushMatrix();
            gl.glRotatef(360f * i / 6, 0, 1, 0);
            gl.glTranslatef(openness * MAXIMUM_SHIFT, 0, 0);
            triangleModel.render();
            gl.glPopMatrix();
        }
        // Before start, a translucent blue cylinder is drawn. It is rotated so its axis lies along
        // the door's y and scaled to OUTER_RADIUS by MAXIMUM_SHIFT.
        if (!isStarted()) {
            gl.glRotatef(90, 1, 0, 0);
            gl.glScalef(OUTER_RADIUS, OUTER_RADIUS, MAXIMUM_SHIFT);

            gl.glDisable(GL2.GL_LIGHTING);
            gl.glDisable(GL2.GL_CULL_FACE);
            gl.glColor4f(0, 0, 1, 0.25f);
            GFX.unitCylinder1.render();
            gl.glEnable(GL2.GL_CULL_FACE);
            gl.glEnable(GL2.GL_LIGHTING);
        }
        gl.glPopMatrix();
    }

    @Override
    public V3D getXVector() {
        return x;
    }

    @Override
    public V3D getYVector() {
        return y;
    }

    @Override
    public V3D getZVector() {
        return z;
    }

    @Override
    public double getMinimumX() {
        // All six bounds form a cube of half-size safeBound around pos.
        return pos.x() - safeBound;
    }

    @Override
    public double getMinimumY() {
        return pos.y() - safeBound;
    }

    @Override
    public double getMinimumZ() {
        return pos.z() - safeBound;
    }

    @Override
    public double getMaximumX() {
        return pos.x() + safeBound;
    }

    @Override
    public double getMaximumY() {
        return pos.y() + safeBound;
    }

    @Override
    public double getMaximumZ() {
        return pos.z() + safeBound;
    }

    @Override
    public byte getSonancyPriority() {
        return 0;
    }

    @Override
    public Sonancy getNoise(final V3D normal, final int aux) {
        return Sonancy.Metal;
    }

    @Override
    public boolean hasDoubleSidedFaces() {
        return false;
    }
}
