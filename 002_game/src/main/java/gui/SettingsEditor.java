/*
 * Builds a Swing launcher window that reads the window, graphics and audio settings from text
 * files and shows them in tabs: an overview tab with compatibility, start and quit buttons, then
 * one tab per settings object. Each settings tab is an instance that reflects over the object's
 * public fields and picks a check box, combo box, text field or custom slider for each, writing
 * edits straight back through a DecoratedField. After each edit the instance calls
 * updateDependencies to enable or disable rows. The static fields scaler, ws, gs, as and
 * startButton are shared by the static launcher code and the instances, so scaler must exist
 * before any editor is built. The start button saves all three objects and clears the shared state
 * before running the start action.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import settings.AudioMode;
import settings.AudioSettings;
import settings.DecoratedField;
import settings.GraphicsPreset;
import settings.GraphicsSettings;
import settings.UI;
import settings.WindowSettings;
import settings.Writable;

import util.EnumUtil;

/** Editor for the game's settings. */
public class SettingsEditor {
	/** The scalable swing wrapper. */
	private static ScalableSwing scaler;
	/** The window settings. */
	private static WindowSettings ws;
	/** The graphics settings. */
	private static GraphicsSettings gs;
	/** The audio settings. */
	private static AudioSettings as;
	/** The start button. */
	private static JButton startButton;
	
	/**
	 * A simple test method for the settings editor.
	 * @param args command line ignored
	 */
	public static void main(String[] args) {
		// Passes true for crashed so the crash message is shown, and the start action only exits
		// the JVM once the settings have been saved.
		showSettingsEditor(true, new Runnable() {
			@Override
			public void run() {
				System.exit(0);
			}
		});
	}
	/**
	 * Show the settings editor.
	 * @param crashed was the previous session terminated abnormally?
	 * @param startAction the action to run when the game must be started after exiting
	 */
	public static void showSettingsEditor(boolean crashed, Runnable startAction) {
		// Created first because createSettingsView, each constructor and the slider painting all
		// read getUIScale from it.
		scaler = new ScalableSwing();
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// The settings must be loaded before the tabs are built, since newEditors binds each tab
		// to the current ws, gs and as objects.
		ws = WindowSettings.serializer.read("window.txt");
		gs = GraphicsSettings.serializer.read("graphics.txt");
		as = AudioSettings.serializer.read("audio.txt");
		
		JTabbedPane tabs = createSettingsView(f, crashed, startAction);
		
		f.add(tabs);

		// The minimum width is the packed width, and the minimum height is 256 times the UI scale,
		// e.g. 512 pixels at scale 2.
		f.pack();
		Dimension mins = f.getSize();
		mins.height = 256  * scaler.getUIScale();
		f.setMinimumSize(mins);
		f.setLocationRelativeTo(null);
		f.setVisible(true);
		
		// Focus is requested only after the frame is visible, so the start button holds the
		// initial focus.
		startButton.requestFocus();
	}
	/**
	 * Create the settings view.
	 * @param f the parent frame to manipulate on the start and quit buttons
	 * @param crashed was the previous session terminated abnormaly
	 * @param startAction the action to execute when the game should start.
	 * @return the settings view tabbed pane
	 */
	private static JTabbedPane createSettingsView(final JFrame f, boolean crashed, final Runnable startAction) {
		final JTabbedPane tabs = new JTabbedPane();
		final JPanel panel = new JPanel();
		// A single-column grid with equal cells, so the message label and the button box get the
		// same height.
		panel.setLayout(new GridLayout(0, 1, 0, 0));
		
		String html;
		if (crashed) {
			html = "<html>"
					+ "<br>&nbsp The game <font color = #c00000>did not terminate normally</font> the last time it was started."
					+ "<br>&nbsp You can try to <font color = #608a2f>start the game</font> and see if the problem goes away."
					+ "<br>&nbsp If it does not, please try loading the <font color = #2f5b8a>compatibility settings</font>."
					+ "<br>&nbsp You can also configure the settings manually in the other tabs."
					+ "<br>&nbsp Try <font color = #608a2f>starting the game</font> when you have looked over the settings."
					+ "</html>";
		} else {
			html = "<html>"
					+ "<br>&nbsp Welcome to the configuration screen."
					+ "<br>&nbsp Here you may configure the settings before <font color = #608a2f>starting the game</font>."
					+ "</html>";
		}
		JLabel textLabel = new JLabel(html);
		textLabel.setAlignmentY(0);
		textLabel.setVerticalAlignment(SwingConstants.TOP);
		
		// The font size follows the UI scale, e.g. 16 * 2 = 32 at scale 2.
		Font font = new Font("Dialog", Font.BOLD, 16 * scaler.getUIScale());
				
		JButton defaultsButton = new JButton("Load Compatibility Settings");
		defaultsButton.setFont(font);
		defaultsButton.setBackground(new Color(0x8FBBEA));
		defaultsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int result = JOptionPane.showConfirmDialog(panel, "This will replace your current settings with the\n"
						+ "most compatible settings. This decreases the chances\n"
						+ "of the game crashing, but may cause the game to look\n"
						+ "and sound less good.", 
						"Load Compatibility Settings", JOptionPane.OK_CANCEL_OPTION);
				// The shared settings are replaced only on OK: fresh window and audio objects, the
				// compatible graphics preset, and audio forced to JavaSound.
				if (result == JOptionPane.OK_OPTION) {
					ws = new WindowSettings();
					gs = GraphicsPreset.COMPATIBLE.getDefaults();
					as = new AudioSettings();
					as.mode = AudioMode.JavaSound;
					
					// Tabs are removed from the last one down to index 1, which keeps the overview
					// at index 0 and stops indices shifting during removal. The tabs are then
					// rebuilt because the old editors still point at the replaced objects.
					int tabCount = tabs.getTabCount();
					for (int i = tabCount - 1; i >= 1; i--) {
						tabs.removeTabAt(i);
					}
					newEditors(tabs);
				}
			}
		});
		
		startButton = new JButton("Start Game");
		startButton.setFont(font);
		startButton.setBackground(new Color(0xC0EA8F));
		startButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The frame goes first, then each object is saved and nulled, then the scaler is
				// released. startAction runs last so that the settings are on disk before the game
				// starts.
				f.setVisible(false);
				f.dispose();
				System.out.println("Writing settings to disk");
				ws.save();
				ws = null;
				gs.save();
				gs = null;
				as.save();
				as = null;
				scaler.dispose();
				scaler = null;
				
				startAction.run();
			}
		});
		JButton quitButton = new JButton("Quit");
		quitButton.setFont(font);
		quitButton.setBackground(new Color(0xEA9C8F));
		quitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Quitting exits without saving any edits.
				f.setVisible(false);
				f.dispose();
				
				System.exit(0);
			}
		});
		
		
		panel.add(textLabel);
		JPanel vbox = new JPanel(new VerticalLayout(0, 3, 2));
		vbox.add(defaultsButton);
		JPanel hbox = new JPanel();
		hbox.setLayout(new GridLayout(1, 2));
		hbox.add(startButton);
		hbox.add(quitButton);
		vbox.add(hbox);
		panel.add(vbox);
		
		// The overview must be the first tab, because the compatibility reload keeps index 0.
		tabs.add("Overview", panel);
		newEditors(tabs);
		
		return tabs;
	}
	/**
	 * Create the other tabs with their settings editor.
	 * @param tabs the tab pane
	 */
	private static void newEditors(JTabbedPane tabs) {
			// Each editor is bound to whichever object the static field holds at this moment.
			SettingsEditor wed = new SettingsEditor("Window Settings", ws);
			tabs.add("Window", wed.getPanel());
			SettingsEditor ged = new SettingsEditor("Graphics Settings", gs);
			tabs.add("Graphics", ged.getPanel());
			SettingsEditor aed = new SettingsEditor("Audio Settings", as);
			tabs.add("Audio", aed.getPanel());
	}
	
	/**
	 * Helper class to store references to the decorated fields and their components.
	 */
	private static class Editor {
		/** The decorated field. */
		DecoratedField field;
		/** The label. */
		JComponent label;
		/** The editor. */
		JComponent editor;
		/** The other components. */
		JComponent[] otherComponents;
		/**
		 * Constructor. Initializes the fields.
		 * @param field the decorated field
		 * @param label the label
		 * @param editor the editor panel
		 * @param otherComponents other components
		 */
		Editor(DecoratedField field, JComponent label, JComponent editor, JComponent... otherComponents) {
			this.field = field;
			this.label = label;
			this.editor = editor;
			this.otherComponents = otherComponents;
		}
	}
	/** The root component. */
	private JScrollPane root;
	/** The grid of labels and editors. */
	private JPanel content;
	/** The vertical alignment container. */
	private JPanel verticalAligner;
	/** The title label. */
	private JLabel header;
	/** The list of editor panels. */
	private ArrayList<Editor> editors = new ArrayList<Editor>();
	
	/** 
	 * Constructor. Initializes the UI.
	 * @param title the title of the panel
	 * @param settings the object to instantiate fields, save data to
	 */
	public SettingsEditor(String title, Writable settings) {
		// Two columns, holding one label and one editor per field, in the order getFields returns
		// them.
		content = new JPanel();
		content.setLayout(new GridLayout(0, 2));
		
		for (Field f : settings.getClass().getFields()) {
			// Static, transient and UI-annotated fields get no row. Fields whose type createEditor
			// does not support also get none.
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())
				|| f.getAnnotation(UI.class) != null) {
				continue;
			}
			DecoratedField d = new DecoratedField(settings, settings, f, true);
			Editor editor = createEditor(d);
			if (editor != null) {
				editors.add(editor);
				content.add(editor.label);
				content.add(editor.editor);
			}
		}
		
		verticalAligner = new JPanel(new VerticalLayout(0, 3, 1));
		header = new JLabel(title);
		header.setFont(new Font("Dialog", Font.BOLD, 16 * scaler.getUIScale()));
		verticalAligner.add(header);
		
		JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
		sep.setPreferredSize(new Dimension(1, 16 * scaler.getUIScale()));
		verticalAligner.add(sep);
		verticalAligner.add(content);
		verticalAligner.setAlignmentX(1);
		// The vertical scroll bar is always shown and the horizontal one never is. The preferred
		// height is 400 times the UI scale and the width is left as computed.
		root = new JScrollPane(verticalAligner, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		root.setPreferredSize(new Dimension(root.getPreferredSize().width, 400 * scaler.getUIScale()));
		
		// This first pass disables rows whose dependency is already unmet when the tab opens.
		updateDependencies();
	}
	/**
	 * Returns the actual panel.
	 * @return the root component
	 */
	public JComponent getPanel() {
		return root;
	}
	/**
	 * Create an editor for the given field.
	 * @param d the decorated field
	 * @return the editor or null
	 */
	private Editor createEditor(final DecoratedField d) {
		// The boolean is read as a double, where nonzero means true. The check box writes back 1
		// or 0 and sets its text to match.
		if (d.type == boolean.class) {
			boolean val = d.getWritableDouble() != 0;
			final JCheckBox box = scaler.createJCheckBox(val ? "Yes" : "No", val);
			box.setToolTipText(d.comment);
			box.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					d.setDoubleValue(box.isSelected() ? 1 : 0);
					box.setText(box.isSelected() ? "Yes" : "No");
					// Runs after every change because other fields' enabled state may depend on
					// this one.
					updateDependencies();
				}
			});
			return new Editor(d, createLabel(d), box);
		} else 
		if (EnumUtil.isEnum(d.type)) {
			// The field's double value is used as the index into the enum constants, and the
			// selected index is written back the same way.
			final JComboBox<?> box = new JComboBox<Object>(EnumUtil.getEnumConstants(d.type));
			box.setToolTipText(d.comment);
			box.setSelectedIndex((int)d.getWritableDouble());
			box.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					d.setDoubleValue(box.getSelectedIndex());
					updateDependencies();
				}
			});
			return new Editor(d, createLabel(d), box);
		} else 
		if (d.getWritableValue() instanceof Number) {
			// Numbers without a range get a free text field; numbers with a range get the slider
			// below.
			if (!d.hasRange()) {
				JTextField area = new JTextField(String.valueOf(d.getWritableValue())) {
					private static final long serialVersionUID = 11111111111111116L;
					{
						addFocusListener(new FocusAdapter() {
							@Override
							public void focusLost(FocusEvent e) {
								parseNow();
							}
						});
						addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								parseNow();
							}
						});
					}
					// Runs on focus loss and on Enter. Text that will not parse throws
					// NumberFormatException, an IllegalArgumentException, and leaves the value
					// unchanged. Either way the text is reset to the stored value. Example: with
					// min 0 and max 10, typing 15 stores 10 and displays 10.
					void parseNow() {
						try {
							double val = Double.parseDouble(getText());
							if (val < d.min) {
								val = d.min;
							}
							if (val > d.max) {
								val = d.max;
							}
							d.setDoubleValue(val);
						} catch (IllegalArgumentException ex) {
							// ignored
						}
						setText(String.valueOf(d.getWritableValue()));
					}
				};
				area.setToolTipText(d.comment);
				return new Editor(d, createLabel(d), area);
			}
			JPanel slider = new JPanel() {
				// Holds the raw, unsnapped mouse value while the button is held. It is null
				// otherwise, so painting shows the stored value.
				Double dragTmp = null;
				private static final long serialVersionUID = 3934099359889576200L;
				{
					addMouseListener(new MouseAdapter() {
						@Override
						public void mousePressed(MouseEvent e) {
							// Taking focus on press lets the arrow keys adjust this slider
							// afterwards.
							dragTmp = drag(e.getX());
							requestFocusInWindow();
							repaint();
						}
						@Override
						public void mouseReleased(MouseEvent e) {
							// Release stores the final position and then clears the drag state.
							drag(e.getX());
							dragTmp = null;
							repaint();
						}
					});
					addMouseMotionListener(new MouseAdapter() {
						@Override
						public void mouseDragged(MouseEvent e) {
							dragTmp = drag(e.getX());
							repaint();
						}
					});
					addKeyListener(new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent e) {
							if (e.getID() == KeyEvent.KEY_PRESSED) {
								// With suggestions, Left scans from the end and picks the last
								// suggestion below the current value, and Right picks the first
								// one above it. Without them, float and double fields step by 5%
								// of the range and other types step by 1, clamped to min and max.
								// Example: range 0 to 2 at 1.0 gives 0.9 on Left.
								double range = d.max - d.min;
								if (e.getKeyCode() == KeyEvent.VK_LEFT) {
									if (d.suggestions != null) {
										double value = d.getWritableDouble();
										for (int i = d.suggestions.length - 1; i >= 0; i--) {
											if (d.suggestions[i] < value) {
												d.setDoubleValue(d.suggestions[i]);
												break;
											}
										}
									} else {
										double oVal = d.getWritableDouble();
										double nVal;
										if (d.type == float.class || d.type == Float.class 
												|| d.type == double.class || d.type == Double.class) {
											nVal = Math.max(d.min, oVal - 0.05 * range);
										} else {
											nVal = Math.max(d.min, oVal - 1);
										}
										// No write happens when the value is already at the limit.
										if (nVal != oVal) {
											d.setDoubleValue(nVal);
										}
									}
									repaint();
								} else
								if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
									if (d.suggestions != null) {
										double value = d.getWritableDouble();
										for (int i = 0; i < d.suggestions.length; i++) {
											if (d.suggestions[i] > value) {
												d.setDoubleValue(d.suggestions[i]);
												break;
											}
										}
									} else {
										double oVal = d.getWritableDouble();
										double nVal;
										if (d.type == float.class || d.type == Float.class
												|| d.type == double.class || d.type == Double.class) {
											nVal = Math.min(d.max, oVal + 0.05 * range);
										} else {
											nVal = Math.min(d.max, oVal + 1);
										}
										if (nVal != oVal) {
											d.setDoubleValue(nVal);
										}
									}
									repaint();
								}
							}
						}
					});
					// Must be focusable for the key listener to receive events. The focus
					// listeners repaint so the focus outline appears and disappears.
					setFocusable(true);
					addFocusListener(new FocusAdapter() {
						@Override
						public void focusGained(FocusEvent e) {
							repaint();
						}
						@Override
						public void focusLost(FocusEvent e) {
							repaint();
						}
					});
				}
				
				private double drag(int x) {
					// Maps x linearly across the width into min to max, clamped. Example: min 0,
					// max 100 and width 200 map x = 50 to 25.
					double r = Math.max(d.min, Math.min(d.max, d.min + (d.max - d.min) * x / (double)getWidth()));
					double val = r;
					// The stored value snaps to the nearest suggestion, and a tie keeps the
					// earlier one because the comparison is strict. The unsnapped r is returned so
					// the bar follows the mouse exactly.
					if (d.suggestions != null) {
						double smallestDist = Double.MAX_VALUE;
						int bestMatch = -1;
						for (int i = 0; i < d.suggestions.length; i++) {
							double dist = Math.abs(d.suggestions[i] - val);
							if (dist < smallestDist) {
								bestMatch = i;
								smallestDist = dist;
							}
						}
						if (bestMatch != -1) {
							val = d.suggestions[bestMatch];
						}
					}
					d.setDoubleValue(val);
					return r;
				}

				@Override
				protected void paintComponent(Graphics g) {
					if (isEnabled()) {
						g.setColor(new Color(63, 63, 63, 255));
					} else {
						g.setColor(new Color(127, 127, 127, 255));
					}
					g.fillRect(0, 0, getWidth(), getHeight());
					
					// While dragging, the fill follows the raw mouse value rather than the snapped
					// one. The bar covers (width - 4) * frac inside a 2-pixel border.
					double frac = ((dragTmp == null ? d.getWritableDouble() : dragTmp.doubleValue()) - d.min) / (d.max - d.min);
					if (isEnabled()) {
						g.setColor(new Color(0, 255, 255, 127));
					} else {
						g.setColor(new Color(192, 192, 192, 127));
					}
					g.fillRect(2, 2, (int)((getWidth() - 4) * frac), getHeight() - 4);
					
					// During a drag a 2-pixel white marker shows the raw mouse position.
					if (dragTmp != null) {
						g.setColor(Color.WHITE);
						g.fillRect((int)(1 + (getWidth() - 4) * frac), 1, 2, getHeight() - 2);
					}
					if (isEnabled()) {
						g.setColor(Color.WHITE);
					} else {
						g.setColor(Color.LIGHT_GRAY);
					}
					Font font = g.getFont();
					g.setFont(new Font("Dialog", Font.BOLD, 12 * scaler.getUIScale()));
					
					String str = d.writableValueString(false);
					Rectangle2D bounds = g.getFontMetrics().getStringBounds(str, g);
					
					// Subtracting bounds.getX and bounds.getWidth from the width centres the text
					// horizontally. Subtracting bounds.getY, which is negative above the baseline,
					// places the baseline so the text sits near the vertical middle.
					g.drawString(str, (int)(getWidth() - bounds.getX() - bounds.getWidth()) / 2, (int)(getHeight() - bounds.getY()) / 2);
					
					// Restores the original font so later painting with the same Graphics is
					// unaffected.
					g.setFont(font);
					
					if (isFocusOwner()) {
						g.setColor(new Color(128, 255, 255, 127));
						g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
					}
				}
			};
			slider.setToolTipText(d.comment);
			return new Editor(d, createLabel(d), slider);
		}
		// Any type that is not boolean, enum or Number returns null, and the constructor then adds
		// no row.
		return null;
	}
	/**
	 * Create a label for the decorated field.
	 * @param d the decorated field
	 * @return the label
	 */
	private JComponent createLabel(DecoratedField d) {
		JLabel lab = new JLabel(d.name);
		lab.setToolTipText(d.comment);
		return lab;
	}
	/**
	 * Disables the UI elements based on their dependencies.
	 */
	private void updateDependencies() {
		for (Editor e : editors) {
			// The field's dependency result sets the enabled state of its label, its editor and
			// its other components alike.
			boolean en = e.field.isDependencyMet();
			e.label.setEnabled(en);
			e.editor.setEnabled(en);
			for (JComponent c : e.otherComponents) {
				c.setEnabled(en);
			}
		}
	}
}
