/*
 * A menu row that edits one reflected field through a DecoratedField built from a writable and a
 * live target. Booleans toggle and enums cycle on release. Numeric fields are set by dragging
 * across the row, snapping to the nearest suggestion if there are any, or are handed to the
 * parent's configure mode on a non-mouse release. Position and neighbors come from the row index
 * and the parent's scroll, and rendering draws a checkmark, enum knobs or a fill bar, plus arrows
 * while the parent is configuring this field.
 */
package menu;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import io.IOH;

import java.awt.Point;
import java.lang.reflect.Field;

import settings.DecoratedField;

import util.EnumUtil;

public class FieldEditor extends Selectable<DecoratedField> {
    public final ScrollingMenuScreen <DecoratedField, DecoratedField> parent;
    public final int index;

    /**
     * Unsnapped value under the pointer during a drag; non-null means a drag is in progress, and
     * the next release ends it.
     */
    private Double dragTmp = null;

    public FieldEditor (ScrollingMenuScreen<DecoratedField, DecoratedField> parent, Object writableTarget, Object liveTarget, Field field, int index, int width, int height) {
        super(new DecoratedField(writableTarget, liveTarget, field), parent.xOffset, -1, width, height);
        this.index = index;
        this.parent = parent;
    }

    public Selectable<?> up () {return parent.element(index-1);}
    public Selectable<?> down () {return parent.element(index+1);}

    /**
     * Rows scroll with the parent: index 4 at scroll 1 sits three rows below yOffset.
     */
    public int y () {return parent.yOffset+height()*(index-parent.getScroll());}

    public void primaryDrag () {
        if (thing.getWritableValue() instanceof Number) {
            String oldStr = thing.writableValueString(true);
            Point mousePoint = parent.menuMan.windowToMenuSpace(IOH.mouseX(), IOH.mouseY());
            // Maps pointer x linearly across the row onto [min, max] and clamps it: with min 0,
            // max 10 and width 200, a pointer 50 past x() gives 2.5.
            double val = Math.max(thing.min, Math.min(thing.max, thing.min + (thing.max - thing.min)*(mousePoint.x - x())/width()));
            dragTmp = val;
            // Snaps to the closest suggestion; on a tie the earlier one wins, because only a
            // strictly smaller distance replaces the current best.
            if (thing.suggestions != null) {
                double smallestDist = Double.MAX_VALUE;
                int bestMatch = -1;
                for (int i = 0; i < thing.suggestions.length; i ++) {
                    double dist = Math.abs(thing.suggestions[i] - val);
                    if (dist < smallestDist) {
                        bestMatch = i;
                        smallestDist = dist;
                    }
                }
                if (bestMatch != -1) val = thing.suggestions[bestMatch];
            }
            thing.setDoubleValue(val);
            String newStr = thing.writableValueString(true);
            // The slider sound plays only when the displayed value text changes, and it gets the
            // value's fraction of the range.
            if (!oldStr.equals(newStr)) MenuMan.playSlider((val-thing.min)/(thing.max-thing.min));
        }
    }

    public boolean isPrimaryDraggable () {return thing.getWritableValue() instanceof Number;}

    public boolean primaryRelease (boolean mouse, boolean isStillHighlighted) {
        // A release that ends a drag always counts as handled, even if the pointer left the row.
        if (dragTmp != null) {
            dragTmp = null;
            MenuMan.playConfirm();
            return true;
        }

        if (!isStillHighlighted) return false;
        if (thing.type == boolean.class) {
            MenuMan.playConfirm();
            // Toggles by 1 - value, so 0 becomes 1 and 1 becomes 0.
            thing.setDoubleValue(1.0-thing.getWritableDouble());
            return true;
        } else if (EnumUtil.isEnum(thing.type)) {
            MenuMan.playConfirm();
            int nValues = EnumUtil.getEnumConstantsImmutable(thing.type).size();
            // Cycles to the next constant and wraps: with 3 constants, 2 becomes (2+1)%3 = 0.
            thing.setDoubleValue((thing.getWritableDouble()+1) % nValues);
            return true;
        } else if (thing.getWritableValue() instanceof Number && !mouse) {
            parent.configure(thing);
            return true;
        } else {
            return false;
        }
    }

    public void highlight () {
        parent.highlight = this;
        parent.setPreferredY(index);
        parent.scrollTo(index);
    }

    public void renderButton (GL2 gl) {
        MenuMan.drawButton(gl, this, parent.highlight, parent.mouseHover(), false);
        if (thing.type == boolean.class) {
            MenuMan.drawCheckmark(gl, x()+width()-32, y()+(height()-24)/2, 24, thing.getWritableDouble() != 0);
        } else if (EnumUtil.isEnum(thing.type)) {
            Object[] values = EnumUtil.getEnumConstants(thing.type);
            int xx = x()+width()-20;
            int yy = y()+height()/2;
            MenuMan.drawEnumKnobs(gl, xx, yy, values.length, (int) thing.getWritableDouble());
        } else if (thing.getWritableValue() instanceof Number) {
            gl.glColor4f(0, 1, 1, 0.5f);
            gl.glBegin(GL2.GL_TRIANGLE_STRIP);
            gl.glVertex2f(x()+2, y()+1);
            gl.glVertex2f(x()+2, y()+height()-3);
            // The fill shows the drag value while dragging, otherwise the stored value, as a
            // fraction of the inner width.
            float w = (width()-4)*(float)(((dragTmp == null ? thing.getWritableDouble() : dragTmp) - thing.min)/(thing.max - thing.min));
            gl.glVertex2f(x()+2+w, y()+1);
            gl.glVertex2f(x()+2+w, y()+height()-3);
            gl.glEnd();
            // While dragging, a 2-unit white marker shows the stored value, which can differ from
            // the fill when it was snapped to a suggestion.
            if (dragTmp != null) {
                gl.glBegin(GL2.GL_TRIANGLE_STRIP);
                w = (width()-4)*(float)((thing.getWritableDouble() - thing.min)/(thing.max - thing.min));
                gl.glColor4f(1, 1, 1, 1);
                gl.glVertex2f(x()+2+w-1, y()+1);
                gl.glVertex2f(x()+2+w-1, y()+height()-3);
                gl.glVertex2f(x()+2+w+1, y()+1);
                gl.glVertex2f(x()+2+w+1, y()+height()-3);
                gl.glEnd();
            }
        }
        // Arrows point out of both ends of the row while this field is being configured, drawn
        // grey when its dependency is unmet.
        if (parent.isConfiguring(thing)) {
            if (thing.isDependencyMet()) gl.glColor3f(1, 1, 1);
            else gl.glColor3f(0.5f, 0.5f, 0.5f);

            gl.glPushMatrix();
            gl.glTranslatef(x()+16, y()+height()/2, 0);
            gl.glRotatef(90, 0, 0, 1);
            MenuMan.drawArrow(gl, 0, 0, 8, 4, 2);
            gl.glTranslatef(0, -(width()-32), 0);
            gl.glRotatef(180, 0, 0, 1);
            MenuMan.drawArrow(gl, 0, 0, 8, 4, 2);
            gl.glPopMatrix();
        }
    }

    public void renderText (GL2 gl, TextRenderer font) {
        if (thing.isDependencyMet()) font.setColor(1, 1, 1, 1);
        else font.setColor(0.5f, 0.5f, 0.5f, 1);
        font.draw3D(thing.getLocalizedName()+(thing.requiresRestart ? "*" : ""), x()+32, -y(), 0, 0.5f);
        String str = thing.writableValueString(true);
        // The value text is right-aligned at 40 units from the row's right edge, using half the
        // bounds because the text is drawn at half scale.
        font.draw3D(str, x()+width()-40-(int) font.getBounds(str).getWidth()/2, -y(), 0, 0.5f);
    }
}
