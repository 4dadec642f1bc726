/*
 * Defines an abstract menu screen whose buttons form a single vertical column with wrap-around
 * keyboard navigation. A subclass supplies the backing list through getAllButtons and fills it by
 * calling button once per row, in top-to-bottom order. Each button's row index is fixed when it is
 * created, and that index sets its position, its up/down neighbours and the preferred Y passed on
 * highlight. render draws the button frames and right-aligned icons first. It then draws the
 * optional screen name with an outline, and finally every label in one text batch.
 */
package menu;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

/**
 * The Class FixedNavigationScreen.
 */
public abstract class FixedNavigationScreen extends MenuScreen<Configurable> {
    
    /**
     * The Class ButtonInfo.
     */
    protected static class ButtonInfo {
        
        /** The text. */
        String text;
        
        /** The icons. */
        int[] icons;

        /**
         * Instantiates a new button info.
         *
         * @param text the text
         * @param icons the icons
         */
        public ButtonInfo(String text, int... icons) {
            this.text = text;
            this.icons = icons;
        }
    }

    /** The x offset. */
    protected int xOffset = 32;
    
    /** The y offset. */
    protected int yOffset = 72;
    
    /** The button width. */
    protected int buttonWidth = 576;
    
    /** The button height. */
    protected int buttonHeight = 48;

    /** The name. */
    protected final String name;

    /**
     * Instantiates a new fixed navigation screen.
     *
     * @param menuMan the menu man
     * @param name the name
     */
    public FixedNavigationScreen(MenuMan menuMan, String name) {
        super(menuMan);
        this.name = name;
    }

    /**
     * Gets the all buttons.
     *
     * @return the all buttons
     */
    protected abstract ArrayList<Selectable<ButtonInfo>> getAllButtons();

    /**
     * Button.
     *
     * @param text the text
     * @param action the action
     * @param icons the icons
     * @return the selectable
     */
    protected Selectable<ButtonInfo> button(String text, MenuAction action, int... icons) {
        // The row index is the list size before this button is appended, so getAllButtons must
        // return the same mutable list on every call; e.g. the third button gets y = 2 and sits at
        // 72 + 48 * 2 = 168.
        final int y = getAllButtons().size();
        final Selectable<ButtonInfo> s = new Selectable<ButtonInfo>(
                new ButtonInfo(text, icons), xOffset, yOffset + buttonHeight * y,
                buttonWidth, buttonHeight) {
            @Override
            public Selectable<?> up() {
                // Pressing up on the first row wraps to the last; the list is read at navigation
                // time, so rows added later are included.
                if (y == 0)
                    return getAllButtons().get(getAllButtons().size() - 1);
                return getAllButtons().get(y - 1);
            }

            @Override
            public Selectable<?> down() {
                // Pressing down on the last row wraps to the first.
                if (y == getAllButtons().size() - 1)
                    return getAllButtons().get(0);
                return getAllButtons().get(y + 1);
            }

            @Override
            public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                if (!isStillHighlighted) return false;
                // A null action makes the button act as back/escape, without the confirm sound.
                if (action == null)
                    escape(mouse);
                else {
                    MenuMan.playConfirm();
                    action.run(mouse);
                }
                return true;
            }

            @Override
            public void highlight() {
                highlight = this;
                // Reports the row index, not a pixel coordinate, as the preferred Y.
                setPreferredY(y);
            }
        };
        getAllButtons().add(s);
        return s;
    }

    @Override
    public void render(GL2 gl, float interp) {
        for (Selectable<ButtonInfo> b : getAllButtons()) {
            MenuMan.drawButton(gl, b, highlight, mouseHover, false);
            // Icons are packed right to left, 25 px apart, with an 8 px right margin; with the
            // default x 32 and width 576, icon 0 lands at 575 and icon 1 at 550, both vertically
            // centred as 24 px squares.
            for (int i = 0; i < b.thing.icons.length; i++) {
                gl.glColor3f(1f, 1f, 1f);
                MenuMan.drawIcon(gl, b.x() + b.width() - 25 * (i + 1) - 8,
                        b.y() + (buttonHeight - 24) / 2, 24, 24, b.thing.icons[i]);
            }
        }

        int txOffset = 16;
        // Baseline offset that roughly centres the title font's glyphs within a button-height
        // band.
        int tyOffset = buttonHeight / 2 + (int)(dueDate96.getFont().getSize() * 0.44f);
        if (name != null) {
            gl.glPushMatrix();
            gl.glTranslatef(txOffset, tyOffset, 0);
            // Flips the Y axis for 3D text rendering, so every Y passed to draw3D below must be
            // negated.
            gl.glScalef(1, -1, 0);
            dueDate96.begin3DRendering();
            drawName();
            dueDate96.end3DRendering();
            gl.glPopMatrix();
        }
        tyOffset = buttonHeight / 2 + kirsty48.getFont().getSize() / 5;
        gl.glPushMatrix();
        gl.glTranslatef(txOffset, tyOffset, 0);
        gl.glScalef(1, -1, 0);
        kirsty48.setColor(1, 1, 1, 1);
        kirsty48.begin3DRendering();
        for (Selectable<ButtonInfo> b : getAllButtons())
            kirsty48.draw3D(b.thing.text, b.x(), -b.y(), 0, 0.5f);
        kirsty48.end3DRendering();
        gl.glPopMatrix();
    }

    /**
     * Draw name.
     */
    protected void drawName() {
        // Draws four copies offset by 3 px around the final position in a lighter shade of the
        // skin colour to form an outline; e.g. a skin component of 0.4 gives an outline component
        // of 0.8.
        dueDate96.setColor(1 - menuMan.skin[0] / 2, 1 - menuMan.skin[1] / 2,
                1 - menuMan.skin[2] / 2, 1);
        dueDate96.draw3D(name, xOffset + 3, -3, 0, 0.5f);
        dueDate96.draw3D(name, xOffset + 3, 3, 0, 0.5f);
        dueDate96.draw3D(name, xOffset, 0, 0, 0.5f);
        dueDate96.draw3D(name, xOffset + 6, 0, 0, 0.5f);
        dueDate96.setColor(menuMan.skin[0], menuMan.skin[1], menuMan.skin[2], 1);
        // The skin-coloured copy is drawn last, at the centre of the four outline copies, so it
        // sits on top.
        dueDate96.draw3D(name, xOffset + 3, 0, 0, 0.5f);
    }

    /**
     * Put selectables.
     *
     * @param buf the buf
     */
    @Override
    public void putSelectables(ArrayList<Selectable<?>> buf) {
        buf.addAll(getAllButtons());
    }

    /**
     * Destroy.
     */
    @Override
    public void destroy() {
    }
}
