/*
 * Builds a modal screen that shows a large title, a boxed block of message lines and one or two
 * buttons on a 640-wide layout. The constructor measures every message line once and places the
 * buttons: one button is centred, two split the width into three equal gaps. Each button's release
 * runs its MenuAction only if it is still highlighted, and escape runs the "no" action when there
 * is one, otherwise the single action. render draws the buttons, then the title via drawName, then
 * the translucent message box and all text, using a vertically flipped matrix for the font passes.
 */
package menu;

import com.jogamp.opengl.GL2;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class ConfirmScreen extends MenuScreen<Configurable> {
    /**
     * Layout constants in screen units; buttonYOffset works out to 360 - 48 * 2 = 264, so the
     * buttons sit in the lower part of the screen.
     */
    protected int buttonWidth = 176, buttonHeight = 48,
            messagePaddingX = 16, messagePaddingY = 8,
            xOffset = 32, messageYOffset = 160, buttonYOffset = 360 - buttonHeight * 2;

    protected final String name;
    protected final String[] messageLines;
    /**
     * Per-line rendered widths at half scale, cached so render can centre each line without
     * measuring it again every frame.
     */
    protected final int[] lineWidths;
    protected final int maxLineWidth;

    protected Selectable<String> yesButton;
    protected MenuAction yesAction;
    protected Selectable<String> noButton;
    protected MenuAction noAction;

    /**
     * Single-button form: the button reads "OK", there is no "no" action, and escape falls through
     * to onComplete.
     */
    public ConfirmScreen(final MenuMan menuMan, final MenuAction onComplete, String name, String... messageLines) {
        this(menuMan, onComplete, text(ConfirmScreen.class, "OK", null), null, null, 0, name, messageLines);
    }


    /**
     * Two-button form with "Yes" and "No" labels and the yes button highlighted first.
     */
    public ConfirmScreen(final MenuMan menuMan, final MenuAction yesAction, final MenuAction noAction, String name, String... messageLines) {
        this(menuMan, yesAction, text(ConfirmScreen.class, "Yes", null), noAction, text(ConfirmScreen.class, "No", null), 0, name, messageLines);
    }

    /**
     * A defaultHighlight below 1 selects the yes button; any larger value selects the no button.
     */
    public ConfirmScreen(final MenuMan menuMan, final MenuAction yesAction, final String yesButtonName, final MenuAction noAction, final String noButtonName, int defaultHighlight, String name, String... messageLines) {
        super(menuMan);
        this.name = name;
        this.messageLines = messageLines;

        int maxW = 0;
        lineWidths = new int[messageLines.length];
        for (int i = 0; i < lineWidths.length; i++) {
            // Bounds are halved because all message text is drawn at scale 0.5.
            int w = (int) kirsty48.getBounds(messageLines[i]).getWidth() / 2;
            lineWidths[i] = w;
            maxW = Math.max(w, maxW);
        }
        maxLineWidth = maxW;

        // One button: (640 - 176) / 2 = 232, centred. Two buttons: (640 - 352) / 3 = 96, so the
        // yes button starts at 96 and the no button at 640 - 96 - 176 = 368, leaving 96 units on
        // each side and between them.
        int buttonX = noAction == null
                ? (640 - buttonWidth) / 2
                : (640 - 2 * buttonWidth) / 3;


        this.yesAction = yesAction;
        this.yesButton = new Selectable<String>(yesButtonName, buttonX, buttonYOffset, buttonWidth, buttonHeight) {
            @Override public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                if (!isStillHighlighted) return false;
                ConfirmScreen.this.yesAction.run(mouse);
                return true;
            }

            // Returns null in the single-button case, since noButton is then null.
            @Override public Selectable<?> right() {
                return noButton;
            }

            @Override public void highlight() {
                highlight = this;
            }
        };

        this.noAction = noAction;
        if (noAction == null) {
            this.noButton = null;
        } else {
            this.noButton = new Selectable<String>(noButtonName, 640 - (640 - 2 * buttonWidth) / 3 - buttonWidth, buttonYOffset, buttonWidth, buttonHeight) {
                @Override public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                    if (!isStillHighlighted) return false;
                    ConfirmScreen.this.noAction.run(mouse);
                    return true;
                }

                @Override public Selectable<?> left() {
                    return yesButton;
                }

                @Override public void highlight() {
                    highlight = this;
                }
            };
        }

        if (defaultHighlight < 1) highlight = this.yesButton;
        else highlight = this.noButton;
    }

    @Override
    public void render(GL2 gl, float interp) {
        MenuMan.drawButton(gl, yesButton, highlight, mouseHover, false);
        if (noButton != null) MenuMan.drawButton(gl, noButton, highlight, mouseHover, false);

        int txOffset = 0;
        // Vertical offset that lines the title glyphs up with the button band; 0.44 of the large
        // font size approximates the distance to its baseline.
        int tyOffset = (buttonHeight / 2) + (int) (dueDate96.getFont().getSize() * 0.44f);

        gl.glPushMatrix();
        gl.glTranslatef(txOffset, tyOffset, 0);
        // Flips y so that font drawing, which grows upward, matches the menu's downward y axis;
        // every text y below is therefore negated.
        gl.glScalef(1, -1,0);
        dueDate96.begin3DRendering();
        drawName();
        dueDate96.end3DRendering();
        gl.glPopMatrix();

        txOffset = 16;
        int lineHeight = kirsty48.getFont().getSize() / 2;
        int messageHeight = lineHeight * messageLines.length;

        // Half-transparent black box centred on x = 320 and y = messageYOffset, as wide as the
        // widest line and as tall as all lines, plus padding on each side.
        gl.glColor4f(0, 0, 0, 0.5f);
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        gl.glVertex2f(320 - maxLineWidth / 2 - messagePaddingX, (messageYOffset - messageHeight / 2) - messagePaddingY);
        gl.glVertex2f(320 + maxLineWidth / 2 + messagePaddingX, (messageYOffset - messageHeight / 2) - messagePaddingY);
        gl.glVertex2f(320 - maxLineWidth / 2 - messagePaddingX, (messageYOffset + messageHeight / 2) + messagePaddingY);
        gl.glVertex2f(320 + maxLineWidth / 2 + messagePaddingX, (messageYOffset + messageHeight / 2) + messagePaddingY);
        gl.glEnd();

        tyOffset = kirsty48.getFont().getSize() / 5;
        gl.glPushMatrix();
        gl.glScalef(1, -1, 0);
        kirsty48.setColor(1.0f, 1.0f, 1.0f, 1);
        kirsty48.begin3DRendering();
        for (int i = 0; i < messageLines.length; i++) {
            // Line i is centred at messageYOffset + lineHeight * (0.5 + i - n/2); with n = 2 the
            // lines sit half a line above and half a line below y = 160.
            kirsty48.draw3D(messageLines[i], 320 - lineWidths[i] / 2, -((messageYOffset + tyOffset) + lineHeight * (0.5f + i - messageLines.length / 2f)), 0, 0.5f);
        }

        //re-use tyOffset for button text
        tyOffset = (buttonHeight / 2) + kirsty48.getFont().getSize() / 5;
        // getBounds gives full-scale width; dividing by 4 gives half of the half-scale width,
        // which centres the label within the button.
        txOffset = (buttonWidth / 2) - (int) (kirsty48.getBounds(yesButton.thing).getWidth() / 4f);
        kirsty48.draw3D(yesButton.thing, yesButton.x() + txOffset, -yesButton.y() - tyOffset, 0, 0.5f);
        if (noButton != null) {
            txOffset = (buttonWidth / 2) - (int) (kirsty48.getBounds(noButton.thing).getWidth() / 4f);
            kirsty48.draw3D(noButton.thing, noButton.x() + txOffset, -noButton.y() - tyOffset, 0, 0.5f);
        }

        kirsty48.end3DRendering();
        gl.glPopMatrix();
    }

    /**
     * Draws the title with an outline: four offset copies in a colour halfway between the skin
     * colour and white, then the skin-coloured text on top at their centre.
     */
    protected void drawName() {
        Rectangle2D b = dueDate96.getBounds(name);
        int dx;
        // If the half-scale title plus margins on both sides would exceed 640, it is centred at
        // 320 - width / 4; otherwise it is left-aligned at xOffset + 16 = 48.
        if ((xOffset + 16) * 2  + b.getWidth() / 2f > 640) {
            dx = (int) (320 - b.getWidth() / 4f);
        } else {
            dx = xOffset + 16;
        }

        dueDate96.setColor(1f - menuMan.skin[0] / 2f, 1f - menuMan.skin[1] / 2f, 1f - menuMan.skin[2] / 2f, 1.0f);
        dueDate96.draw3D(name, dx + 3, -3, 0, 0.5f);
        dueDate96.draw3D(name, dx + 3, 3, 0, 0.5f);
        dueDate96.draw3D(name, dx, 0, 0, 0.5f);
        dueDate96.draw3D(name, dx + 6, 0, 0, 0.5f);

        dueDate96.setColor(menuMan.skin[0], menuMan.skin[1], menuMan.skin[2], 1.0f);
        dueDate96.draw3D(name, dx + 3, 0, 0, 0.5f);
    }

    public void putSelectables(ArrayList<Selectable<?>> buf) {
        buf.add(yesButton);
        if (noButton != null) buf.add(noButton);
    }

    @Override
    public void destroy() {

    }

    /**
     * With no "no" action, as in the single-button constructor, escape acts like pressing the only
     * button.
     */
    @Override
    protected void escape(boolean mouse) {
        if (noAction != null) noAction.run(mouse);
        else yesAction.run(mouse);
    }
}
