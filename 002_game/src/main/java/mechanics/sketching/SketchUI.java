/*
 * Runs an interactive sketch pad: mouse presses and drags become a timeline of SketchEvent
 * objects, a ToolEvent to start each stroke and PencilEvents for its points, which
 * SketchModel.Context applies to a SketchModel. The canvas panel copies only the model's dirty
 * rectangle into a BufferedImage before drawing that image. Undo and redo move eventsPtr within
 * events and rebuild the model by replaying the active prefix, while eventsSize marks how far redo
 * may go and putEvent cuts it back. The mouse wheel and middle button adjust per-button brush
 * properties, and the side panel saves and loads the active events to a file with rotating
 * backups. clear replaces model, context and image together, fullRefresh replaces only model and
 * context, and a model must exist before the canvas panel is sized.
 */
package mechanics.sketching;

import gui.ScalableSwing;
import gui.VerticalLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import util.Calc;

/**
 * Main app class for the Sketch Lab. Contains all UI code.
 *
 */
public class SketchUI implements MouseListener, MouseWheelListener,
        MouseMotionListener {
    /**
     * Colors are three signed bytes in red, green, blue order; 0xFF needs a cast because it
     * exceeds the byte range, and color() masks it back to 255.
     */
    private static final byte[] BLACK = new byte[] {0, 0, 0};
    private static final byte[] RED = new byte[] {(byte) 0xFF, 0, 0};
    private static final byte[] GREEN = new byte[] {0, (byte) 0xFF, 0};
    private static final byte[] BLUE = new byte[] {0, 0, (byte) 0xFF};
    private static final byte[] WHITE = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    /**
     * List of colors available to the user.
     */
    private static final byte[][] colors = new byte[][] { BLACK, RED, GREEN, BLUE, WHITE };
    /**
     * File to load/save strokes to by default.
     */
    private static final String DEFAULT_FILE = "sketch.dat";
    
    /**
     * Entry point of the Sketch Lab.
     * 
     * This method simply puts an invocation of SketchUI to the event queue.
     */
    public static void main(final String[] args) {
        // Building the frame and every component inside invokeLater keeps all Swing work on the
        // event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final SketchUI dui = new SketchUI();
                
                final JFrame f = new JFrame();
                // Closing is left to windowClosing so it can offer to save first; dispose then
                // fires windowClosed, which ends the process with System.exit.
                f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                f.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // The prompt appears only when at least one event is in the active
                        // timeline, so an empty or fully undone sketch closes at once.
                        if (dui.eventsPtr > 0) {
                            int ok = JOptionPane.showConfirmDialog(
                                    dui.rootPanel,
                                    "Save file " + dui.fileField.getText() + " before exiting?",
                                    "Save before exit?",
                                    JOptionPane.YES_NO_CANCEL_OPTION,
                                    JOptionPane.QUESTION_MESSAGE);
                            // Yes saves and then closes, No closes without saving, and Cancel or
                            // dismissing the dialog keeps the window open.
                            if (ok != JOptionPane.CANCEL_OPTION && ok != JOptionPane.CLOSED_OPTION) {
                                try {
                                    if (ok == JOptionPane.YES_OPTION) {
                                        dui.save();
                                    }
                                    // Reached only if save did not throw, so a failed save skips
                                    // dispose and the window stays open while the error is shown.
                                    f.dispose();
                                } catch (IOException err) {
                                    err.printStackTrace();
                                    JOptionPane.showMessageDialog(dui.rootPanel,
                                            "Failed to save " + dui.fileField.getText() + ":\n"
                                                    + err.getClass().getName() + ": " + err.getMessage() + "\n"
                                                    + "Exit aborted.",
                                            "Error",
                                            JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        } else {
                            f.dispose();
                        }
                    }
                    
                    @Override
                    public void windowClosed(WindowEvent e) {
                        System.exit(0);
                    }
                });
                f.add(dui.getPanel());
                f.pack();
                f.setResizable(false);
                f.setLocationRelativeTo(null);
                f.setVisible(true);
            }
        });
    }

    /**
     * Adjustable numeric tool property: value changes at run time, while min, max and the
     * per-wheel-notch increment stay fixed.
     */
    static class DProp {
        /**
         * The pattern pads to two integer digits and one decimal, so 0.4 prints as "00.4" and 10
         * as "10.0"; toString then gives text such as "10.0 : Size", which is used as the toggle
         * button label.
         */
        private static final NumberFormat fmt = new DecimalFormat("00.0");
        final String name;
        double value;
        final double min;
        final double max;
        final double increment;
        public DProp(String name, double value, double min, double max,
                double increment) {
            this.name = name;
            this.value = value;
            this.min = min;
            this.max = max;
            this.increment = increment;
        }
        @Override
        public String toString() {
            return fmt.format(value) + " : " + name;
        }
    }
    
    /**
     * Brush settings for one mouse button. The order in myProps (opacity, falloff, size) fixes the
     * global indices in allProps: 0 to 2 for the left button and 3 to 5 for the right.
     */
    static class Params {
        final DProp opacity;
        final DProp falloff;
        final DProp size;
        byte[] color;
        final DProp[] myProps;
        public Params(double opacity, double falloff, double size, byte[] c) {
            // Ranges and steps: opacity 0 to 1 by 0.1, falloff 0 to 10 by 0.25, size 2 to 64 by 1.
            this.opacity = new DProp("Opacity", opacity, 0, 1, 0.1);
            this.falloff = new DProp("Falloff", falloff, 0, 10, 0.25);
            this.size = new DProp("Size", size, 2, 64, 1);
            // color holds one of the shared static arrays; the color chooser swaps in another
            // array rather than changing the bytes.
            color = c;
            myProps = new DProp[] { this.opacity, this.falloff, this.size };
        }
    }

    /**
     * Supplies the UI scale used to size the model and image, to scale dialog swatches and gaps,
     * and to turn mouse pixels into model coordinates.
     */
    ScalableSwing scaler;
    
    /**
     * Modifiable sequence of operations executed on the sketch model.
     */
    ArrayList<SketchEvent> events = new ArrayList<SketchEvent>();
    /**
     * Current position, in events, within the sketch stroke timeline.
     * Invariant: {@link #eventsPtr} is always less than or equal to {@link #eventsSize}.
     */
    int eventsPtr = 0;
    /**
     * The ending position within sketch stroke timeline.
     * Events past {@link #eventsPtr} are thought not to exist, and can be overwritten.
     */
    int eventsSize = 0;
    
    /**
     * Sketch canvas image used for actual display.
     */
    BufferedImage image;
    /**
     * Interactive simulation of a simple sketching tool.
     * 
     */
    SketchModel model;
    /**
     * Context that traverses over model contents. Used to do anything with the model.
     */
    SketchModel.Context context;
    
    /**
     * All UI contents goes here.
     * 
     * The fun part tends to be in {@link #drawingPanel}.
     */
    JPanel rootPanel;
    /**
     * Panel that displays the sketch canvas.
     */
    JPanel drawingPanel;
    /**
     * Panel where most of the property-setting UI goes.
     */
    JPanel sidePanel;
    
    /**
     * allPropButtons lines up index for index with allProps, so cPropIndex picks both a property
     * and the button that shows it; lPropButtons and rPropButtons are its two halves.
     */
    JToggleButton[] allPropButtons;
    JToggleButton[] lPropButtons;
    JToggleButton[] rPropButtons;

    JButton leftColorButton;
    JButton rightColorButton;
    
    JTextField fileField;
    
    /**
     * Tool parameters for the left mouse button.
     */
    Params lParam = new Params(0.4, 1, 10, BLACK);
    /**
     * Tool parameters for the right mouse button.
     */
    Params rParam = new Params(0.6, 2, 20, WHITE);
    /** All properties of both parameter sets. */
    DProp[] allProps;
    /** Index of property to change on mouse wheel rotation. */
    int cPropIndex = 2;
    /** Map of all parameter sets. */
    HashMap<Integer, SketchUI.Params> param = new HashMap<Integer, Params>();
    /** Mouse button of the currently drawn stroke. 0 if not drawing. */
    int strokeButton = 0;
    
    /**
     * Builds the model and image, the canvas panel, the property and color buttons, the file
     * controls and the key bindings, in that order.
     */
    public SketchUI() {
        this.scaler = new ScalableSwing();
        this.param.put(MouseEvent.BUTTON1, lParam);
        this.param.put(MouseEvent.BUTTON3, rParam);

        // clear must run before the canvas panel is created because its preferred size reads
        // model.scaledWidth and scaledHeight; drawingPanel is still null here, so clear skips its
        // repaint.
        clear();
        
        this.drawingPanel = new JPanel() {
            private static final long serialVersionUID = -804985168821587208L;
            @Override
            protected void paintComponent(Graphics g) {
                // Only the area the model reports as dirty is copied from the model's RGB bytes
                // into the raster; the rest of the image keeps its earlier pixels, and the whole
                // image is then drawn at the origin.
                Rectangle dirtyRect = model.getDirtyRectangle();
                if (dirtyRect != null && !dirtyRect.isEmpty()) {
                    image.getRaster().setDataElements(
                            dirtyRect.x,
                            dirtyRect.y,
                            dirtyRect.width,  
                            dirtyRect.height,
                            model.getRGBData(dirtyRect));
                }
                g.drawImage(image, 0, 0, null);
            }
        };
        drawingPanel.setPreferredSize(new Dimension(model.scaledWidth, model.scaledHeight));
        drawingPanel.addMouseListener(this);
        drawingPanel.addMouseWheelListener(this);
        drawingPanel.addMouseMotionListener(this);

        // allProps must be filled before mkPropButtons runs, since that method looks up each
        // property by its global index.
        allProps = this.<DProp>concat(lParam.myProps, rParam.myProps);
        
        allPropButtons = new JToggleButton[allProps.length];
        ButtonGroup propGroup = new ButtonGroup();
        int baseIndex = 0;
        // The left set takes indices 0 to 2 and baseIndex then becomes 3 for the right set; one
        // shared ButtonGroup lets only one of the six properties be selected.
        lPropButtons = mkPropButtons(MouseEvent.BUTTON1, baseIndex, allPropButtons, propGroup);
        baseIndex += lPropButtons.length;
        rPropButtons = mkPropButtons(MouseEvent.BUTTON3, baseIndex, allPropButtons, propGroup);
        
        leftColorButton = createColorButton("LMB", MouseEvent.BUTTON1);
        rightColorButton = createColorButton("RMB", MouseEvent.BUTTON3);
        
        fileField = new JTextField(DEFAULT_FILE);
        JButton saveAndClearButton = new JButton("Save & Clear");
        saveAndClearButton.addActionListener(new ActionListener () {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The canvas is cleared only after a save that did not throw; on failure it is
                    // left as it was.
                    save();
                    clear();
                } catch (IOException err) {
                    err.printStackTrace();
                    JOptionPane.showMessageDialog(rootPanel,
                            "Failed to save " + fileField.getText() + ":\n"
                                    + err.getClass().getName() + ": " + err.getMessage(),
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        JButton clearButton = new JButton("Clear");
        clearButton.addActionListener(new ActionListener () {
            @Override
            public void actionPerformed(ActionEvent e) {
                int ok = JOptionPane.showConfirmDialog(rootPanel,
                        "This will irreversibly clear current canvas contents without saving.\nIs this OK?",
                        "Confirm clear",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (ok == JOptionPane.YES_OPTION) {
                    clear();
                }

            }
        });
        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(new ActionListener () {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    save();
                } catch (IOException err) {
                    err.printStackTrace();
                    JOptionPane.showMessageDialog(rootPanel,
                            "Failed to save " + fileField.getText() + ":\n"
                                    + err.getClass().getName() + ": " + err.getMessage(),
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        JButton loadButton = new JButton("Load");
        loadButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int ok = JOptionPane.showConfirmDialog(rootPanel,
                        "Loading " + fileField.getText() + " will irreversibly overwrite current canvas contents."
                                + "\n" + "Is this OK?",
                        "Confirm loading",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (ok == JOptionPane.YES_OPTION) {
                    try {
                        load();
                    } catch (IOException err) {
                        err.printStackTrace();
                        JOptionPane.showMessageDialog(rootPanel,
                                "Failed to load " + fileField.getText() + ":\n"
                                        + err.getClass().getName() + ": " + err.getMessage(),
                                "Error",
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
        
        this.sidePanel = new JPanel();
        sidePanel.setLayout(new VerticalLayout(0, 3, 1));
        sidePanel.add(new JLabel("LMB", SwingConstants.CENTER));
        for (JToggleButton b : lPropButtons) {
            sidePanel.add(b);
        }
        sidePanel.add(leftColorButton);
        sidePanel.add(new JLabel("RMB", SwingConstants.CENTER));
        for (JToggleButton b : rPropButtons) {
            sidePanel.add(b);
        }
        sidePanel.add(rightColorButton);
        // Gaps come from the scaler so they grow with the UI scale.
        Dimension dim = scaler.dimension(4, 4);
        sidePanel.add(new Box.Filler(dim, dim, dim));
        sidePanel.add(new JLabel("Scroll to change", SwingConstants.CENTER));
        sidePanel.add(new JLabel("selected property", SwingConstants.CENTER));
        sidePanel.add(new Box.Filler(dim, dim, dim));
        sidePanel.add(new JSeparator(SwingConstants.CENTER));
        sidePanel.add(new Box.Filler(dim, dim, dim));
        sidePanel.add(new JLabel("File", SwingConstants.CENTER));
        sidePanel.add(fileField);
        sidePanel.add(saveAndClearButton);
        sidePanel.add(saveButton);
        sidePanel.add(loadButton);
        sidePanel.add(clearButton);
        
        rootPanel = new JPanel(new BorderLayout());
        rootPanel.add(drawingPanel, BorderLayout.CENTER);
        rootPanel.add(sidePanel, BorderLayout.WEST);

        ActionListener undoAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                undo();
            }
        };
        ActionListener redoAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                redo();
            }
        };
        // Modifier value 2 is the Ctrl mask, so Ctrl+F13 redoes and plain F13 undoes; Ctrl+Z and
        // Ctrl+Y bind the same pair.
        rootPanel.registerKeyboardAction(redoAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_F13, 2),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        rootPanel.registerKeyboardAction(undoAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_F13, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        rootPanel.registerKeyboardAction(undoAction,
                KeyStroke.getKeyStroke("ctrl Z"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        rootPanel.registerKeyboardAction(redoAction,
                KeyStroke.getKeyStroke("ctrl Y"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Each arrow key press shifts the whole sketch by 6 model units, which is 6 times the UI
        // scale in screen pixels, by rewriting event coordinates in translate.
        rootPanel.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                translate(-6, 0);
            }
        },
                KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        rootPanel.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                translate(6, 0);
            }
        },
                KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        rootPanel.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                translate(0, -6);
            }
        },
                KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        rootPanel.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                translate(0, 6);
            }
        },
                KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    
    /**
     * Saves the stroke list up to the current position to the file named in the file field.
     * 
     * An existing file of that name is moved to a backup first.
     */
    protected void save() throws IOException {
        // Only events before eventsPtr are written, so undone strokes are left out; each event
        // writes itself, a ToolEvent as its type ID byte, three color bytes and an int step size.
        String fname = fileField.getText();
        File f = new File(fname);
        if (f.exists()) {
            backup(f, fname, 1);
        }
        final DataOutputStream dos = new DataOutputStream(
                new FileOutputStream(f));
        for (int i = 0; i < eventsPtr; ++i) {
            events.get(i).write(dos);
        }
        dos.close();
        System.out.println(fname + " successfully written.");
    }

    /**
     * Rotates up to five backups: for sketch.dat, an existing sketch.dat.bak1 is first pushed to
     * .bak2 by recursion, and so on up to .bak5, which is deleted instead of pushed further.
     * f2.delete() runs after the recursive call so the slot is empty before f is moved in. A
     * failed move is only logged, and save then goes on to overwrite the file.
     */
    private void backup(File f, String path, int i) {
        File f2 = new File(path + ".bak" + i);
        if (f2.exists()) {
            if (i < 5) {
                backup(f2, path, i + 1);
            }
            f2.delete();
        }
        try {
            Calc.move(f, f2);
        } catch (IOException e) {
            System.err.println("Failed to make backup " + f2 + ":");
            e.printStackTrace();
        }
        
    }

    @SuppressWarnings("unchecked")
    private <T> T[] concat(T[]... arrays) {
        if (arrays.length == 0) {
            throw new IllegalArgumentException("Must provide at least 1 array argument");
        }
        int len = 0;
        for (int i = 0; i < arrays.length; ++i) {
            len += arrays[i].length;
        }
        T[] r = (T[]) Array.newInstance(arrays[0].getClass().getComponentType(), len);
        int index = 0;
        for (int i = 0; i < arrays.length; ++i) {
            System.arraycopy(arrays[i], 0, r, index, arrays[i].length);
            index += arrays[i].length;
        }
        return r;
    }

    /**
     * Makes one toggle button per property of the given button's Params and stores each both in
     * the returned array and in globalPropButtons at globalBaseIndex + i. Selecting a button sets
     * cPropIndex to its global index.
     */
    private JToggleButton[] mkPropButtons(int button, int globalBaseIndex,
            final JToggleButton[] globalPropButtons,
            ButtonGroup globalPropGroup) {
        Params params = param.get(button);
        JToggleButton[] r = new JToggleButton[params.myProps.length];
        for (int i = 0; i < params.myProps.length; ++i) {
            final int globalIndex = globalBaseIndex + i;
            DProp prop = allProps[globalIndex];
            final JToggleButton b = new JToggleButton(prop.toString());
            b.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (b.isSelected()) {
                        cPropIndex = globalIndex;
                    }
                }
            });
            b.setSelected(i == cPropIndex);
            globalPropButtons[globalIndex] = b;
            globalPropGroup.add(b);
            r[i] = b;
        }
        return r;
    }

    /**
     * Gives a fresh model, context and white image sized by the UI scale and empties the timeline
     * by resetting both pointers; the events list keeps its entries, which later putEvent calls
     * overwrite.
     */
    private void clear() {
        this.model = new SketchModel(scaler.getUIScale());
        this.context = new SketchModel.Context(model);
        this.image = new BufferedImage(model.scaledWidth, model.scaledHeight, BufferedImage.TYPE_3BYTE_BGR);

        // Three bytes per pixel match TYPE_3BYTE_BGR; setting every byte to 255 makes the canvas
        // white in any channel order, and a 100 by 50 canvas needs 15000 bytes.
        byte[] initialData = new byte[model.scaledWidth * model.scaledHeight * 3];
        Arrays.fill(initialData, (byte) 255);
        image.getRaster().setDataElements(0, 0,
                model.scaledWidth, model.scaledHeight,
                initialData);
        if (this.drawingPanel != null) {
            this.drawingPanel.repaint();
        }
        this.eventsPtr = 0;
        this.eventsSize = 0;
    }
    
    /**
     * The button's background shows the current color. A click opens a dialog with one swatch per
     * entry in colors, and a swatch click replaces the Params color and repaints the background; a
     * stroke already begun keeps the array its ToolEvent received.
     */
    private JButton createColorButton(String name, final int button) {
        final JButton butt = new JButton(name);
        butt.setBackground(color(param.get(button).color));
        butt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                JPanel choose = new JPanel();
                for (int i = 0; i < colors.length; ++i) {
                    final int index = i;
                    JButton cb = new JButton();
                    cb.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            param.get(button).color = colors[index];
                            butt.setBackground(color(colors[index]));
                        }
                    });
                    cb.setPreferredSize(scaler.dimension(32, 32));
                    cb.setBackground(color(colors[i]));
                    choose.add(cb);
                }
                JOptionPane.showMessageDialog(butt, choose, "Choose color for " + name, JOptionPane.PLAIN_MESSAGE);
            }
        });
        return butt;
        
    }
    
    /**
     * Masking with 0xFF turns the signed byte back into 0 to 255, so (byte) 0xFF, which is -1,
     * becomes 255.
     */
    private Color color(byte[] c) {
        return new Color(c[0] & 0xFF,
                c[1] & 0xFF,
                c[2] & 0xFF);
    }

    public Component getPanel() {
        return this.rootPanel;
    }

    /**
     * Called only after strokeButton is set to a mapped button; the step size is fixed at 1.
     */
    ToolEvent createToolState() {
        return new ToolEvent(param.get(Integer.valueOf(strokeButton)).color, 1);
    }
    
    /**
     * Dividing by the UI scale stores positions in model coordinates, so x 300 at scale 2 becomes
     * 150.0. Opacity is squared, so the left default 0.4 is passed as 0.16 and the right default
     * 0.6 as 0.36.
     */
    PencilEvent createPencilState(MouseEvent e) {
        Params p = param.get(strokeButton);
        return new PencilEvent(
                ((double) e.getX()) / scaler.getUIScale(),
                ((double) e.getY()) / scaler.getUIScale(),
                p.size.value,
                Math.pow(p.opacity.value, 2),
                p.falloff.value);
    }
    
    @Override
    public void mouseDragged(MouseEvent e) {
        // Drags add points only while a stroke is active, using the params of the button that
        // began the stroke.
        if (strokeButton != 0) {
            PencilEvent pen = createPencilState(e);
            putEvent(pen);
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Wheel rotation is negative when the wheel turns up, so one notch up raises the value by
        // one increment, such as Size 10 to 11; the result goes through Calc.limit with the
        // property's min and max before the label is refreshed.
        DProp p = allProps[cPropIndex];
        p.value = Calc.limit(p.value - p.increment * e.getWheelRotation(), p.min, p.max);
        allPropButtons[cPropIndex].setText(p.toString());
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // The middle button cycles the selection through all six properties, wrapping from index 5
        // back to 0.
        if (e.getButton() == MouseEvent.BUTTON2) {
            allPropButtons[cPropIndex].setSelected(false);
            cPropIndex = (cPropIndex + 1) % allProps.length;
            allPropButtons[cPropIndex].setSelected(true);
        } else if (strokeButton == 0 && param.containsKey(e.getButton())) {
            strokeButton = e.getButton();
            ToolEvent stroke = createToolState();
            putEvent(stroke);
            PencilEvent pen = createPencilState(e);
            putEvent(pen);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Releasing a button other than the one that began the stroke does not end it.
        if (strokeButton == e.getButton()) {
            strokeButton = 0;
        }
    }

    /**
     * Walks back from eventsPtr until it has passed a ToolEvent, so one stroke is undone at a
     * time. With events T,P,P,T,P and eventsPtr 5, count stops at 2 on the second T and the
     * pointer moves to 3; at pointer 0, count stays 0 and nothing happens.
     */
    private void undo() {
        int count = 0;
        while (eventsPtr - count > 0) {
            ++count;
            if (events.get(eventsPtr - count) instanceof ToolEvent) break;
        }
        if (count > 0) undo(count);
    }
    
    /**
     * Only the pointer moves; the events stay in the list so redo can restore them until newer
     * events overwrite them. The erased areas must be marked dirty because the image elsewhere
     * keeps its old pixels.
     */
    private void undo(int count) {
        if (eventsPtr > 0) {
            // Undo some things!
            ArrayList<PencilEvent> erasedEvents = new ArrayList<PencilEvent>();
            while (count > 0 && eventsPtr > 0) {
                --eventsPtr;
                --count;
                if (events.get(eventsPtr) instanceof PencilEvent) {
                    erasedEvents.add((PencilEvent) events.get(eventsPtr));
                }
            }
            // replay all remaining events, then mark the erased areas for repaint
            fullRefresh();
            for (PencilEvent erasedEvent : erasedEvents) {
                model.addDirtyRect(erasedEvent);
            }
        }
    }

    /**
     * Replaces the whole events list with the file contents, makes every loaded event active,
     * rebuilds the model and marks the whole canvas dirty so the image is fully recopied.
     */
    protected void load() throws IOException {
        String fname = fileField.getText();
        File f = new File(fname);
        final DataInputStream dis = new DataInputStream(
                new FileInputStream(f));
        events = model.readStrokes(dis);
        dis.close();
        eventsPtr = events.size();
        eventsSize = events.size();
        fullRefresh();
        model.addDirtyRect(new Rectangle(model.scaledWidth, model.scaledHeight)); // TODO ugly
        System.out.println(fname + " successfully loaded.");
    }
    
    /**
     * Shifts every PencilEvent in the list, including undone ones past eventsPtr, so a later redo
     * lines up with the moved sketch; the model is then rebuilt and the full canvas marked dirty.
     */
    protected void translate(int x, int y) {
        for (SketchEvent e : events) {
            if (e instanceof PencilEvent) {
                ((PencilEvent) e).x += x;
                ((PencilEvent) e).y += y;
            }
        }
        fullRefresh();
        model.addDirtyRect(new Rectangle(model.scaledWidth, model.scaledHeight)); // TODO ugly
    }
    
    /**
     * Counts forward from eventsPtr, always taking the first event and stopping before the next
     * ToolEvent, so one stroke comes back. With T,P,P,T,P, eventsPtr 3 and eventsSize 5, count
     * reaches 2 and the pointer returns to 5.
     */
    private void redo() {
        int count = 0;
        while (eventsPtr + count < eventsSize) {
            if (count > 0 && events.get(eventsPtr + count) instanceof ToolEvent) break;
            ++count;
        }
        if (count > 0) redo(count);
    }

    /**
     * The pointer never passes eventsSize, so events dropped by a newer stroke cannot be redone.
     */
    private void redo(int count) {
        if (eventsPtr < eventsSize) {
            // put back list contents for the user
            while (count > 0 && eventsPtr < eventsSize) {
                ++eventsPtr;
                --count;
            }
            fullRefresh();
        }
    }
    
    /**
     * Rebuilds state by replaying events 0 to eventsPtr - 1 into a new model and context; undo,
     * redo, load and translate use it because their changes cannot be applied step by step to the
     * existing model.
     */
    private void fullRefresh() {
        model = new SketchModel(scaler.getUIScale());
        context = new SketchModel.Context(model);
        for (int i = 0; i < eventsPtr; ++i) {
            context.process(events.get(i));
        }
        drawingPanel.repaint();
    }

    /**
     * Applies the event to the live context at once, then stores it at eventsPtr, appending at the
     * end of the list or overwriting an undone entry; setting eventsSize to the new pointer
     * discards the redo tail.
     */
    private void putEvent(SketchEvent e) {
        context.process(e);
        // A pointer past the list's end would leave a gap in the timeline, so it is rejected with
        // a RuntimeException before the list is touched.
        if (eventsPtr > events.size()) throw new RuntimeException();
        if (eventsPtr == events.size()) {
            events.add(e);
        } else {
            events.set(eventsPtr, e);
        }
        ++eventsPtr;
        eventsSize = eventsPtr;
        drawingPanel.repaint();
    }
}
