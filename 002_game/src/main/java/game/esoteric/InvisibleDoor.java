/*
 * Provides a section separator with no physical door, whose trigger volume is a box turned about
 * the vertical axis. The rotation angle is cached as the direction pair h, v, which isInside,
 * getYVector and the bounds rely on, so setHV must run whenever angle changes. The editor can
 * rotate and scale it and toggle whether the player is ignored and whether locking applies. These
 * two extra parameters are listed before the inherited ones. In the editor it draws an icon, a
 * green facing line and two blue alpha-tested planes; start hides it and reset shows it again.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;

import game.EffectDepthUnmasker;
import game.PointSpriteRenderer;
import game.SectionSeparator;

import graphics.GFX;

import java.util.List;

import mechanics.PN;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Operation;
import mechanics.editor.Scaleable;
import mechanics.editor.SectionAnalysisAABB;

import util.Calc;
import util.Compass;
import util.V3D;

public class InvisibleDoor extends SectionSeparator implements FixedRotateable, Scaleable {

    /**
     * h is cos(angle) and v is -sin(angle), kept so the box test and facing vector need no
     * trigonometry per call.
     */
    double h, v;
    float zScale;
    boolean ignorePlayer;
    boolean lockable;

    public enum AdditionalParameters {
        @PN("Ignore Player")
        IGNORE_PLAYER,
        @PN("Lockable")
        LOCKABLE
    }

    public InvisibleDoor(V3D pos) {
        super(pos, 256);

        xScale = 64;
        yScale = 64;
        zScale = 64;
        tex = GFX.spr("iconDoor");
        ignorePlayer = false;
        lockable = true;
        angle = 0;
        // With angle 0 this gives h 1 and v 0, so the facing vector points along world x.
        setHV();
    }

    private void setHV() {
        h = Math.cos(angle);
        v = -Math.sin(angle);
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
    protected boolean canProcessPlayer() {
        // The player is handled only when the flag is off and the inherited check also passes.
        if (!ignorePlayer && super.canProcessPlayer()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isInside(V3D position, double slack) {
        // The offset from the centre is projected on two perpendicular horizontal unit axes and on
        // world z, and each distance must be strictly below its half-extent plus slack. Example:
        // at angle 0 the x axis is (0,1,0), so with xScale 64 and slack 0 a point 70 units along
        // world y is outside.
        V3D offset = position.clone().sub(pos);
        V3D x = new V3D(-v, h, 0);
        V3D y = new V3D(h, v, 0);
        V3D z = V3D.Z;
        if (Math.abs(offset.dot(x)) < xScale + slack) {
            if (Math.abs(offset.dot(y)) < yScale + slack) {
                if (Math.abs(offset.dot(z)) < zScale + slack) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void getMasksFor(List<SectionAnalysisAABB> objects, double slack) {
        // NOP
    }

    @Override
    public V3D getYVector() {
        return new V3D(h, v, 0);
    }

    /**
     * Opening and closing always report success, since no door geometry has to move.
     */
    @Override
    protected boolean open() {
        return true;
    }

    @Override
    protected boolean close() {
        return true;
    }

    @Override
    public void render() {
        PointSpriteRenderer.me.put3D(pos, 0, tex, (int) image, GFX.WHITE, Compass.CENTER, 1f, 1f, 0);
        float s = 64;
        EffectDepthUnmasker.me.lineBuffer.put(pos, GFX.GREEN);
        EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getYVector(), s), GFX.GREEN);

        GL2 gl = GFX.gl;
        gl.glColor3fv(color, 0);
        gl.glPushMatrix();
        gl.glTranslated(pos.x(), pos.y(), pos.z());
        // Radians are turned into degrees, and the rotation about -z matches h = cos and v = -sin
        // used in isInside.
        gl.glRotatef(angle * 57.29578f, 0, 0, -1);
        // The x and y scales are swapped because the model's x axis lands on the door's y (facing)
        // axis after this rotation.
        gl.glScalef(yScale, xScale, zScale);
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glDisable(GL2.GL_CULL_FACE);
        gl.glEnable(GL2.GL_ALPHA_TEST);
        // Only texels with alpha at least 0.9 are drawn while the two planes render.
        gl.glAlphaFunc(GL2.GL_GEQUAL, 0.9f);
        GFX.tex("transp").enable(0);
        gl.glColor4f(0, 0, 1, 1);
        // The two copies sit 0.99 below and 0.99 above the centre in scaled units, near the box's
        // lower and upper faces at ±zScale.
        gl.glTranslated(0, 0, -0.99);
        GFX.unitSquare.render();
        gl.glTranslated(0, 0, 1.98);
        GFX.unitSquare.render();
        GFX.texDisable();
        gl.glAlphaFunc(GL2.GL_GEQUAL, 1.0f);
        gl.glDisable(GL2.GL_ALPHA_TEST);
        gl.glEnable(GL2.GL_CULL_FACE);
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glPopMatrix();
    }

    @Override
    public void start() {
        super.start();
        visible = false;
    }

    @Override
    public void reset() {
        super.reset();
        visible = true;
    }

    @Override
    public double getRotation() {
        return angle;
    }

    @Override
    public void setRotation(double rotation) {
        angle = (float) rotation;
        setHV();
    }

    @Override
    public double getAxisX() {
        return 0;
    }

    @Override
    public double getAxisY() {
        return 0;
    }

    @Override
    public double getAxisZ() {
        return 1;
    }

    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = zScale;
    }

    @Override
    public float getZScale() {
        return zScale;
    }

    @Override
    public double getMinimumX() {
        // A rotated box's corner can lie up to √2 times its larger half-extent from the centre, so
        // this radius bounds every angle. Example: xScale and yScale 64 give about ±90.5.
        return pos.x() - Calc.SQRT_2 * Math.max(xScale, yScale);
    }

    @Override
    public double getMinimumY() {
        return pos.y() - Calc.SQRT_2 * Math.max(xScale, yScale);
    }

    @Override
    public double getMinimumZ() {
        return pos.z() - zScale;
    }

    @Override
    public double getMaximumX() {
        return pos.x() + Calc.SQRT_2 * Math.max(xScale, yScale);
    }

    @Override
    public double getMaximumY() {
        return pos.y() + Calc.SQRT_2 * Math.max(xScale, yScale);
    }

    @Override
    public double getMaximumZ() {
        return pos.z() + zScale;
    }

    @Override
    public Enum<?>[] getParameterNames() {
        return Calc.mergeArrays(Enum.class, AdditionalParameters.values(), super.getParameterNames());
    }

    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        if (propertyName == AdditionalParameters.IGNORE_PLAYER) {
            return ignorePlayer;
        } else if (propertyName == AdditionalParameters.LOCKABLE) {
            return lockable;
        } else {
            return super.getParameterValue(propertyName);
        }
    }

    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
        if (propertyName == AdditionalParameters.IGNORE_PLAYER) {
            ignorePlayer = (Boolean) value;
        } else if (propertyName == AdditionalParameters.LOCKABLE) {
            lockable = (Boolean) value;
        } else {
            super.setParameterValue(propertyName, value);
        }
    }

    /**
     * Only IGNORE_PLAYER is forced on; LOCKABLE follows the inherited rule.
     */
    @Override
    public boolean isParameterEnabled(Enum<?> propertyName) {
        if (propertyName == AdditionalParameters.IGNORE_PLAYER) {
            return true;
        }
        return super.isParameterEnabled(propertyName);
    }

    @Override
    public boolean isLocked() {
        // The door counts as locked only when locking is allowed and the inherited state reports
        // locked.
        if (lockable && super.isLocked()) {
            return true;
        }
        return false;
    }
}
