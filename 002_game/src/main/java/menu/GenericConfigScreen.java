/*
 * Builds a scrolling settings menu with one FieldEditor row for each public field of a Writable
 * settings object that is neither static nor transient. It adds a vertical Go Back button on the
 * right and, when presets are given, a preset button above the rows. Anonymous Selectables
 * override up/down/left/right to link the rows and the two buttons. While a row is being
 * configured, arrow keys, controller events and the horizontal axis step its value through its
 * suggestions or by clamped increments. Escape restores the value recorded when configuration
 * began. A frame counter, reset whenever the highlight changes, drives the fade-in and scrolling
 * of the highlighted field's comment.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import io.IOH;
import io.IOHEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import settings.DecoratedField;
import settings.Preset;
import settings.Writable;

public class GenericConfigScreen
        extends ScrollingMenuScreen<DecoratedField, DecoratedField> {
    
    /**
     * Settings object that the rows edit and that destroy() saves; live is handed to each
     * FieldEditor and to PresetLoader alongside it.
     */
    private Writable writable;
    private Writable live;
    
    private String settingName;
    private Selectable<Object> okButton;
    /**
     * Value of the field being configured, captured when configuration starts and written back on
     * escape; -1 when no field is being configured.
     */
    private double cancelValue = -1;
    
    private Selectable<Object> presetButton;
    /**
     * Compared by reference on every step to detect a highlight change and restart the time
     * counter.
     */
    private Object lastHighlight = null;
    
    /**
     * Frames since the highlight last changed; render uses it for the comment's 60-frame fade-in
     * and its scroll position.
     */
    public long time;
    
    public <X extends Writable> GenericConfigScreen(
            MenuMan menuMan,
            X writableSettings,
            X liveSettings,
            String settingName,
            Preset<X>[] presets) {
        // The second argument is 32 without presets and 80 with them, which leaves room for the
        // preset button drawn at y 32 with height 46.
        super(menuMan, 64,
                (presets == null) ? 32 : 80,
                        496, 48);
        this.settingName = settingName;
        // Without a separate live object, writable and live refer to the same instance.
        if (liveSettings == null) {
            liveSettings = writableSettings;
        }
        this.writable = writableSettings;
        this.live = liveSettings;
        assert writableSettings.getClass()
                == liveSettings.getClass();
        
        // getFields yields only public fields; y counts only the kept fields, so skipped static or
        // transient fields leave no gap between rows.
        Field[] fields = writableSettings.getClass().getFields();
        int y =  0;
        for (Field f: fields) {
            if (!Modifier.isStatic(f.getModifiers())
                    && !Modifier.isTransient(f.getModifiers())) {
                FieldEditor fe = new FieldEditor(this,
                        writable, live,
                        f,
                        y, buttonWidth, buttonHeight) {
                    // From the top row, up leads to the preset button when one exists; otherwise
                    // the inherited behaviour applies.
                    public Selectable<?> up() {
                        if ((index == 0)
                                && (presetButton != null))
                            return presetButton;
                        return super.up();
                    }

                    public Selectable<?> down() {
                        Selectable<?> val = super.down();
                        if (val != null) {
                            return val;
                        }
                        return null;
                    }
                    
                    // Any row moves right to okButton; the field is read when the call happens, so
                    // it is already set even though okButton is created after the rows.
                    public Selectable<?> right() {
                        return okButton;
                    }
                };
                scrollingList.add(fe);
                y ++;
            }
        }
        
        // Height is at least two button heights, otherwise it spans from y 32 to the bottom of the
        // visible rows; e.g. yOffset 80, buttonHeight 48 and 8 visible rows give 80 + 384 - 32 =
        // 432.
        okButton = new Selectable<Object>(null,
                576, 32, 32,
                Math.max(buttonHeight * 2,
                        this.yOffset + buttonHeight * Math.min(maxButtonsV, scrollingList.size()) - 32)) {
            @Override
            public Selectable<?> left() {
                // A preferred Y of -1 marks the preset button as the last position; without
                // presets this returns null.
                if (GenericConfigScreen.this.getPreferredY() == -1)
                    return GenericConfigScreen.this.presetButton;
                return GenericConfigScreen.this.scrollingList.get(GenericConfigScreen.this.getPreferredY());
            }
    
            @Override
            public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                // A release after the pointer or focus has left the button does nothing.
                if (!isStillHighlighted)
                    return false;
                GenericConfigScreen.this.escape(mouse);
                return true;
            }
    
            @Override
            public void highlight() {
                // Only the highlight changes here, not the preferred Y, so moving left returns to
                // the last highlighted row.
                GenericConfigScreen.this.highlight = this;
            }
        };
        if (presets != null) {
            presetButton = new Selectable<Object>(null,
                    xOffset, 32, buttonWidth, 46) {
                @Override
                public Selectable<?> right() {
                    return GenericConfigScreen.this.okButton;
                }
        
                @Override
                public Selectable<?> up() {
                    return GenericConfigScreen.this.element(-1);
                }
        
                @Override
                public Selectable<?> down() {
                    // Down goes to the element at the current scroll position.
                    return GenericConfigScreen.this.element(GenericConfigScreen.this.scroll);
                }
        
                @Override
                public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                    if (!isStillHighlighted)
                        return false;
                    // Opens the preset loader with this screen, both settings objects and the
                    // preset array.
                    MenuMan.playConfirm();
                    menuMan.showMenu(new PresetLoader(GenericConfigScreen.this, GenericConfigScreen.this.writable,
                            GenericConfigScreen.this.live, presets), mouse);
                    return true;
                }
        
                @Override
                public void highlight() {
                    GenericConfigScreen.this.highlight = this;
                    // Records the preset button as the remembered position, which okButton's
                    // left() and the constructor both read.
                    GenericConfigScreen.this.setPreferredY(-1);
                }
            };
        } else {
            presetButton = null;
        }
        
        // Restores the remembered position; with -1 and no presets the highlight starts as null.
        if (getPreferredY() == -1) {
            highlight = presetButton;
        } else {
            highlight = scrollingList.get(getPreferredY());
            scrollTo(getPreferredY());
        }
    }
    
    /**
     * Captures the row's current value before configuration starts, so a later escape can undo
     * changes.
     */
    public void configure(DecoratedField f) {
        if (f == null) {
            cancelValue = -1;
        } else {
            cancelValue = f.getWritableDouble();
        }
        super.configure(f);
    }
    
    /**
     * Both step paths update the counter the same way, so the comment animation runs whether or
     * not a row is being edited.
     */
    public synchronized void stepWithoutConfiguration() {
        super.stepWithoutConfiguration();
        if (lastHighlight != highlight) {
            lastHighlight = highlight;
            time = 0;
        }
        time ++;
    }
    
    public void stepConfiguration(DecoratedField configuring) {
        super.stepConfiguration(configuring);
        if (lastHighlight != highlight) {
            lastHighlight = highlight;
            time = 0;
        }
        time ++;
    }
    
    public void render(GL2 gl, float interp) {
        super.render(gl, interp);
        
        if (presetButton != null) {
            MenuMan.drawButton(gl, presetButton, highlight, mouseHover, false);
        }
        
        MenuMan.drawButton(gl, okButton, highlight, mouseHover, false);
    
        gl.glColor3f(1, 1, 1);
        if (presetButton != null) {
            MenuMan.drawIcon(gl,
                    presetButton.x() + presetButton.width() - 32,
                    presetButton.y() + (presetButton.height() - 24) / 2,
                    24, 24, GFX.tex("m_preset").tex[0]);
        }
        
        gl.glPushMatrix();
        // After the 90-degree rotation the icon's x argument becomes a vertical position; the
        // extra +24 offsets the icon's width, which after rotation extends left of the origin, so
        // the icon is centred on the button and sits 28 pixels above its bottom edge.
        gl.glTranslated(okButton.x() + (okButton.width() - 24) / 2 + 24, 0, 0.0);
        gl.glRotated(90, 0, 0, 1.0);
        MenuMan.drawIcon(gl,
                okButton.y() + okButton.height() - 28,
                0,
                24, 24, GFX.tex("m_goback").tex[0]);
        gl.glPopMatrix();
        
        // render selectables
        for (int i = scroll; i < Math.min(scrollingList.size(), scroll + maxButtonsV); i ++) {
            // Only rows from scroll up to scroll + maxButtonsV are drawn.
            Selectable<DecoratedField> e = scrollingList.get(i);
            if (e instanceof FieldEditor) {
                ((FieldEditor) e).renderButton(gl);
            }
        }
        
        // Half a button height plus a fifth of the font size moves text towards the vertical
        // middle of each button.
        int tyOffset = buttonHeight / 2 + kirsty48.getFont().getSize() / 5;
        gl.glPushMatrix();
        gl.glTranslatef(0, tyOffset, 0);
        // The y axis is flipped for text, which is why y coordinates below are passed negated.
        gl.glScalef(1, -1, 0);
        kirsty48.setColor(1, 1, 1, 1);
        kirsty48.begin3DRendering();
        if (presetButton != null) {
            kirsty48.draw3D(text("LoadPreset", "Load [_1] Preset", settingName),
                    presetButton.x() + 32, -presetButton.y() + 1, 0, 0.5f);
        }
        
        // render labels
        for (int i = scroll; i < Math.min(scrollingList.size(), scroll + maxButtonsV); i ++) {
            Selectable<DecoratedField> e = scrollingList.get(i);
            if (e instanceof FieldEditor) {
                ((FieldEditor) e).renderText(gl, kirsty48);
            }
        }
        kirsty48.end3DRendering();
        gl.glPopMatrix();
        
        // Recomputed without the half-button term; the Go Back label and the description block
        // both use this value.
        tyOffset = kirsty48.getFont().getSize() / 5;
        gl.glPushMatrix();
        gl.glTranslated(okButton.x(), 32, 0.0);
        gl.glTranslatef(tyOffset, 9, 0);
        // Rotates the Go Back label so it runs along the tall, narrow button.
        gl.glRotated(90, 0, 0, 1.0);
        gl.glScalef(1, -1, 0);
        kirsty48.setColor(1, 1, 1, 1);
        kirsty48.begin3DRendering();
        kirsty48.draw3D(text("Go Back", null), 0, 0, 0, 0.5f);
        kirsty48.end3DRendering();
        gl.glPopMatrix();
        
        if (highlight instanceof FieldEditor) {
            gl.glPushMatrix();
            gl.glTranslatef(0, tyOffset, 0);
            gl.glScalef(1, -1, 0);
            // description of highlighted item
            kirsty48.begin3DRendering();
            // Each text line is drawn twice, first in white and then in black one pixel over,
            // giving a shadowed look.
            if (((FieldEditor) highlight).thing.requiresRestart) {
                String str = text("RestartGameNote", "*The game must be restarted for changes to take effect.");
                kirsty48.setColor(1, 1, 1, 0.5f);
                kirsty48.draw3D(str, xOffset - 32, -338, 0, 0.5f);
                kirsty48.setColor(0, 0, 0, 0.75f);
                kirsty48.draw3D(str, xOffset - 31, -337, 0, 0.5f);
            }
            if (((FieldEditor) highlight).thing.getLocalizedComment() != null) {
                String str = ((FieldEditor) highlight).thing.getLocalizedComment();
                // Alpha rises linearly over 60 frames; at time 30 with interp 0 it is 0.5 × 0.5 =
                // 0.25.
                kirsty48.setColor(1, 1, 1,
                        0.5f * Math.min(1f, (time + interp) / 60));
                // The comment scrolls left 4 pixels per frame, starting at x 320; the period is
                // half the text width (scale 0.5) plus 640, e.g. with half-width 200 it wraps
                // after 840 units, back to x 640.
                kirsty48.draw3D(str, 640 -
                                ((((time + interp) * 4f + 320)) %
                                        (int) ((kirsty48.getBounds(str).getWidth() / 2.0) + 640)),
                        -14, 0, 0.5f);
                kirsty48.setColor(0, 0, 0,
                        0.75f * Math.min(1f, (time + interp) / 60));
                kirsty48.draw3D(str, 641 -
                                ((((time + interp) * 4f + 320)) %
                                        (int) ((kirsty48.getBounds(str).getWidth() / 2.0) + 640)),
                        -13, 0, 0.5f);
            }
            kirsty48.end3DRendering();
            gl.glPopMatrix();
        }
    }
    
    @Override
    public void handleConfiguration(IOHEvent e, DecoratedField configuring) {
        if (isEscape(e)) {
            // Escape puts back the value captured in configure before ending configuration.
            configuring.setDoubleValue(cancelValue);
            configure(null);
        } else if (e.eventType == 2) {
            // This event ends configuration and keeps the current value.
            configure(null);
        } else if (isEnter(e, true)) {
            MenuMan.playConfirm();
            configure(null);
        } else if (((e.eventType == 0)
                && (e.code == 37)) // left arrow key
                || (e.eventType == 10)
                || ((e.eventType == 4)
                && (IOH.controls.moveLeft.matches(e)))) {
            confLeft();
        } else if (((e.eventType == 0)
                && (e.code == 39)) // right arrow key
                || (e.eventType == 8)
                || ((e.eventType == 4)
                && IOH.controls.moveRight.matches(e))) {
            confRight();
        }
    }
    
    protected void handleAxisTraversal(byte dx, byte dy) {
        // While a row is being configured, only the horizontal direction is used, to adjust its
        // value; dx 0 does nothing.
        if (configuring != null) {
            if (dx < 0) {
                confLeft();
            } else if (dx > 0) {
                confRight();
            }
        } else super.handleAxisTraversal(dx, dy);
    }
    
    /**
     * Assuming suggestions in ascending order, picks the largest one below the current value, e.g.
     * {0.5, 1, 2} with value 1.5 gives 1. The slider sound gets the new value's fraction of the
     * min..max range.
     */
    private void confLeft() {
        double range = configuring.max - configuring.min;
        if (configuring.suggestions != null) {
            int fnd = -1;
            double value = configuring.getWritableDouble();
            for (int i = configuring.suggestions.length - 1; i >= 0; i--) {
                if (configuring.suggestions[i] < value) {
                    configuring.setDoubleValue(configuring.suggestions[i]);
                    fnd = i;
                    break;
                }
            }
            if (fnd != -1) {
                MenuMan.playSlider((configuring.suggestions[fnd] - configuring.min) / range);
            } else
                MenuMan.playInvalid();
        } else {
            double oVal = configuring.getWritableDouble();
            
            double nVal;
            // Floating-point fields step by 5% of the range and other types by 1, clamped at min;
            // e.g. min 0, max 10, value 0.3 gives max(0, -0.2) = 0.
            if ((configuring.type == Float.TYPE)
                    || (configuring.type == Float.class)
                    || (configuring.type == Double.TYPE)
                    || (configuring.type == Double.class))
                nVal = Math.max(configuring.min, oVal - range * 0.05);
            else
                nVal = Math.max(configuring.min, oVal - 1);
            
            // When already at the bound the value does not change and the invalid sound plays
            // instead.
            if (nVal != oVal) {
                MenuMan.playSlider((nVal - configuring.min) / range);
                configuring.setDoubleValue(nVal);
            } else
                MenuMan.playInvalid();
        }
    }
    
    /**
     * Mirror of confLeft: picks the smallest suggestion above the current value, or steps up
     * clamped at max.
     */
    private void confRight() {
        double range = configuring.max - configuring.min;
        if (configuring.suggestions != null) {
            int fnd = -1;
            double value = configuring.getWritableDouble();
            for (int i = 0; i < configuring.suggestions.length; i++) {
                if (configuring.suggestions[i] > value) {
                    configuring.setDoubleValue(configuring.suggestions[i]);
                    fnd = i;
                    break;
                }
            }
            if (fnd != -1) {
                MenuMan.playSlider((configuring.suggestions[fnd] - configuring.min) / range);
            } else
                MenuMan.playInvalid();
        } else {
            double oVal = configuring.getWritableDouble();
            
            double nVal;
            if ((configuring.type == Float.TYPE)
                    || (configuring.type == Float.class)
                    || (configuring.type == Double.TYPE)
                    || (configuring.type == Double.class))
                nVal = Math.min(configuring.max, oVal + range * 0.05);
            else
                nVal = Math.min(configuring.max, oVal + 1);
            
            if (nVal != oVal) {
                MenuMan.playSlider((nVal - configuring.min) / range);
                configuring.setDoubleValue(nVal);
            } else
                MenuMan.playInvalid();
        }
    }
    
    /**
     * Leaving always opens a new OptionsScreen.
     */
    protected void escape(boolean mouse) {
        MenuMan.playBack();
        menuMan.showMenu(new OptionsScreen(menuMan), mouse);
    }
    
    /**
     * Only the writable object is saved; live is not touched here.
     */
    public void destroy() {
        writable.save();
    }
    
    /**
     * Adds the two buttons after the inherited selectables; the preset button only when presets
     * exist.
     */
    public void putSelectables(ArrayList<Selectable<?>> buf) {
        super.putSelectables(buf);
        buf.add(okButton);
        if (presetButton != null)
            buf.add(presetButton);
    }
    
    @Override
    protected Class<?> menuKey() {
        return writable.getClass();
    }
    
}
