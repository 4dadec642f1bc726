/*
 * A Swing panel that edits the world's current map data and turns those edits into undoable
 * operations run on the WorldEditor queue. Single-field edits (texture period, north-west, water,
 * initial checkpoint, default keys) each queue a runnable. That runnable reads the old value from
 * World and the new one from the editor, then executes an operation with its inverse. Apply, Save
 * and deactivation instead build a whole new MapData and rebuild the height maps from it. Load and
 * Merge open a press-drag-release popup of saved files, and global Ctrl-S and F8 keys are taken
 * through an IOH listener until destroy is called.
 */
package gui;

import game.WorldEditor;
import game.environment.HeightMap;
import game.environment.World;

import gui.typeEditors.BooleanEditor;
import gui.typeEditors.DoubleEditor;
import gui.typeEditors.EnumEditor;
import gui.typeEditors.FloatEditor;
import gui.typeEditors.IntegerEditor;
import gui.typeEditors.StringArrayEditor;
import gui.typeEditors.StringConstantEditor;
import gui.typeEditors.StringEditor;
import gui.typeEditors.V3DEditor;

import io.IOH;
import io.IOHEvent;
import io.IOHListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import main.GameState;
import main.Main;
import main.Scene;

import mechanics.MapData;
import mechanics.editor.Operation;

import util.Calc;
import util.V3D;

public class MapDataEditor extends JPanel implements ActionListener, MouseListener, MouseMotionListener, IOHListener {
	private static final long serialVersionUID = -3393532565007786751L;
	/**
	 * Sole menu entry when no .dat files are listed; mouseReleased skips it instead of loading it.
	 */
	private static final String NO_MAPS_STRING = "No map files found";

	final EditorUI editorUI;

	/**
	 * Set by each single-field operation when it applies, so that the next resetFields call
	 * returns once without touching the editors; that call clears it again.
	 */
	private boolean suppressNextUpdate;
	private final StringEditor nameEditor;
	private final JButton saveButton;
	private final JButton loadButton, mergeButton;
	private final StringConstantEditor mapsEditor;
	/**
	 * Heightmap image choices, listed once at construction; images added later do not appear until
	 * a new panel is built.
	 */
	private final String[] mapNames;
	private final EnumEditor<MapData.Blur> blurEditor;
	private final V3DEditor northWestEditor;
	private final FloatEditor xScaleEditor, yScaleEditor, zScaleEditor;
	private final IntegerEditor hTexPeriodEditor, vTexPeriodEditor;
	private final JLabel gridLabel;
	private final BooleanEditor waterEnabledEditor;
	private final DoubleEditor waterZEditor;
	private final BooleanEditor floorEnabledEditor;
	/**
	 * Not final because updateCheckpointList creates it on its first call, made from the
	 * constructor.
	 */
	private StringConstantEditor checkpointEditor;
	private StringArrayEditor defaultKeysEditor;
	private IntegerEditor sharpEditor;

	/**
	 * Non-null only while the Load/Merge popup is open, from mousePressed until mouseReleased;
	 * both handlers also use it as the open flag.
	 */
	private JPopupMenu fileMenu;
	private String[] openableFiles;
	private JMenuItem[] openableFileRenderers;
	/**
	 * Row under the pointer in the popup, or -1 when none; only mouseDragged sets a real row.
	 */
	private int selectedFileIndex;
	private boolean isMerging;

	/**
	 * Lets setActive apply pending changes only once per active period.
	 */
	private boolean activated = false;
	private final JButton applyButton;

	public MapDataEditor(final EditorUI ui, String[] checkpointNames) {
		suppressNextUpdate = false;

		editorUI = ui;

		mapNames = Calc.filter(Calc.listFileNames(MapData.DIR, 5),
				".*\\.(png|bmp)");

		// The constructor requires a current MapData; every editor below is seeded from it.
		MapData m = World.me.getCurrentMapData();

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0;

		// ---- Row 1 ----
		c.gridheight = 1;
		c.weighty = 0.0;

		c.gridx = 0;
		c.gridwidth = 1;
		c.weightx = 0.0;
		add(new JLabel("Map Name: "), c);

		c.gridx++;
		c.gridwidth = 1;
		c.weightx = 1.0;
		// A map with no name shows the text "null", which applyMapData and Save then read back as
		// the name unless it is edited.
		nameEditor = new StringEditor(m.name == null ? "null" : m.name, null);
		add(nameEditor, c);

		c.gridx++;
		c.gridwidth = 1;
		c.weightx = 1.0;
		saveButton = new JButton("Save[Ctrl-S]");
		saveButton.addActionListener(this);
		add(saveButton, c);

		c.gridx++;
		c.gridwidth = 1;
		c.weightx = 1.0;
		loadButton = new JButton("Load");
		// Load and Merge use mouse listeners instead of action listeners, so the menu opens on
		// press and a file is picked by dragging and releasing.
		loadButton.addMouseListener(this);
		loadButton.addMouseMotionListener(this);
		add(loadButton, c);

		c.gridx++;
		c.gridwidth = 1;
		c.weightx = 1.0;
		mergeButton = new JButton("Merge");
		mergeButton.addMouseListener(this);
		mergeButton.addMouseMotionListener(this);
		add(mergeButton, c);

		// ---- Spacing ----
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 5;
		JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
		Dimension d = Main.scaler.dimension(10, 10);
		add(sep, c);
		// The separator and the spacer are added with the same constraints, so they share one grid
		// cell.
		add(new Box.Filler(d, d, d), c);

		// ---- Row 2 ----
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.weightx = 0.0;
		add(new JLabel("Heightmap: "), c);

		c.gridx++;
		c.gridwidth = 2;
		c.weightx = 1.0;
		mapsEditor = new StringConstantEditor(m.mapFileName, mapNames, true);
		add(mapsEditor, c);

		c.gridx += 2;
		c.gridwidth = 1;
		c.weightx = 0.0;
		add(new JLabel("Sharp edge angle: "), c);
		c.gridx++;
		// The sharp angle, scale, blur, heightmap, name and floor editors have no action listener;
		// their changes reach the world only through applyMapData.
		sharpEditor = new IntegerEditor(m.sharpAngle);

		add(sharpEditor, c);

		// ---- Row 3 ----
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.weightx = 0.0;
		add(new JLabel("Scale: "), c);

		c.gridx++;
		c.gridwidth = 1;
		c.weightx = 1.0;
		xScaleEditor = new FloatEditor(m.xScale, 1f);
		add(xScaleEditor, c);
		c.gridx++;
		yScaleEditor = new FloatEditor(m.yScale, 1f);
		add(yScaleEditor, c);
		c.gridx++;
		zScaleEditor = new FloatEditor(m.zScale, 1f);
		add(zScaleEditor, c);

		c.gridx++;
		c.gridwidth = 1;
		c.weightx = .5;
		blurEditor = new EnumEditor<>(m.blurMap);
		add(blurEditor, c);

		// ---- Row 4 ----
		c.gridy++;
		c.gridx = 0;
		c.weightx = 0;
		c.gridwidth = 1;
		gridLabel = new JLabel("__________");
		// gridLabel must exist before this call; the label shows the current grid size, not a
		// value from m.
		updateGridLabel();
		add(gridLabel, c);

		c.gridx++;
		c.gridwidth = 4;
		c.weightx = 1.0;
		applyButton = new JButton("Apply[F8]");
		applyButton.addActionListener(this);
		add(applyButton, c);

		// ---- Spacing ----
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 5;
		sep = new JSeparator(JSeparator.HORIZONTAL);
		add(sep, c);
		add(new Box.Filler(d, d, d), c);

		// ---- Row 5 ----
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 3;
		c.weightx = 0.0;
		add(new JLabel("Inverse texture scale: "), c);

		c.gridx += 3;
		c.gridwidth = 1;
		c.weightx = 1.0;
		hTexPeriodEditor = new IntegerEditor(m.hTexPeriod);
		hTexPeriodEditor.addActionListener(this);
		add(hTexPeriodEditor, c);
		c.gridx++;
		vTexPeriodEditor = new IntegerEditor(m.vTexPeriod);
		vTexPeriodEditor.addActionListener(this);
		add(vTexPeriodEditor, c);

		// ---- Row 6 ----
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.weightx = 0.0;
		add(new JLabel("NorthWest: "), c);

		c.gridx++;
		c.gridwidth = 4;
		c.weightx = 1.0;
		// The CENTER preset places the grid so it is centred on the origin, using the first height
		// map's size for every cell. For example, a 2x3 grid of 256x128 maps gives (-256, -192,
		// 0). With no grid it gives the origin.
		northWestEditor = new V3DEditor(m.northWest, false, true, new V3DEditor.V3DPreset[] { new V3DEditor.V3DPreset() {

			@Override
			public V3D getV3D(final V3D oldVal) {
				V3D ret = null;

				HeightMap[][] g = World.me.getCurrentHeightMapGrid();

				if(g == null) {
					ret = new V3D();
				} else {
					ret = new V3D(
							-World.me.getMapGridWidth() * g[0][0].getMapWidth() / 2.0,
							-World.me.getMapGridHeight() * g[0][0].getMapHeight() / 2.0,
							0);
				}

				return ret;
			}

			@Override
			public String getName() {
				return "CENTER";
			}

		} });
		northWestEditor.addActionListener(this);
		add(northWestEditor, c);

		// ---- Row 7 ----
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.weightx = 0.0;
		add(new JLabel("Floor: "), c);

		c.gridx++;
		c.gridwidth = 1;
		c.weightx = 0.0;
		floorEnabledEditor = new BooleanEditor(m.hasFloor);
		add(floorEnabledEditor, c);

		c.gridx++;
		c.gridwidth = 1;
		c.weightx = 0.0;
		add(new JLabel("Water: "), c);

		c.gridx++;
		c.gridwidth = 1;
		c.weightx = 1.0;
		// Water counts as enabled exactly when waterZ is non-null. The Z editor then shows 0.0 and
		// is disabled.
		waterEnabledEditor = new BooleanEditor(m.waterZ != null);
		waterEnabledEditor.addActionListener(this);
		add(waterEnabledEditor, c);

		c.gridx++;
		c.gridwidth = 1;
		waterZEditor = new DoubleEditor(m.waterZ == null ? 0.0 : m.waterZ, 1.0);
		if(m.waterZ == null) {
			waterZEditor.setEnabled(false);
		}
		waterZEditor.addActionListener(this);
		add(waterZEditor, c);

		// ---- Row 8 ----
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 2;
		c.weightx = 0.0;
		add(new JLabel("Initial Checkpoint: "), c);
		c.gridx += 2;
		c.gridwidth = 3;
		c.weightx = 1.0;
		// Creates checkpointEditor here, because it is still null; this must happen before the
		// listener is added below.
		updateCheckpointList(checkpointNames);
		checkpointEditor.addActionListener(this);
		add(checkpointEditor, c);

		// ---- Row 9 ----
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.weightx = 0.0;
		add(new JLabel("Dummy Keys:"), c);

		c.gridx++;
		c.weightx = 1.0;
		c.gridwidth = 4;
		defaultKeysEditor = new StringArrayEditor(
				World.me.getCurrentMapData().defaultKeys,
				"((?<=\\.).*\\.\\/)|((?!\\<map\\>)([^A-Za-z0-9_\\.\\/])(?<!\\<map\\>))+",
				"[,\\s]+",
				", ",
				false);
		defaultKeysEditor.addActionListener(this);
		add(defaultKeysEditor, c);

		// Registers for global key events; destroy must be called to unregister, or this panel
		// keeps receiving them.
		IOH.addInputEventListener(this);
	}

	private void updateGridLabel() {
		gridLabel.setText("Grid: " + World.me.getMapGridWidth() + "x" + World.me.getMapGridHeight());
	}

	/**
	 * Builds a MapData from every editor, with water Z null when water is off. If it differs from
	 * the current data, or force is set, it queues an undoable rebuild of the height maps from the
	 * new data, whose inverse rebuilds from the old. It returns true as soon as this is queued,
	 * before it runs.
	 */
	private boolean applyMapData(final boolean force) {
		final MapData oldData = World.me.getCurrentMapData();
		final MapData newData = new MapData(
				nameEditor.getValue(),
				mapsEditor.getValue(),
				checkpointEditor.getValue(),
				defaultKeysEditor.getValue(),
				blurEditor.getValue(),
				sharpEditor.getValue(),
				northWestEditor.getValue(),
				xScaleEditor.getValue(),
				yScaleEditor.getValue(),
				zScaleEditor.getValue(),
				hTexPeriodEditor.getValue(),
				vTexPeriodEditor.getValue(),
				waterEnabledEditor.getValue() ? waterZEditor.getValue() : null,
				floorEnabledEditor.getValue());
		// force lets Apply rebuild even when nothing changed.
		if(!oldData.equals(newData) || force) {
			Operation invOp = new Operation() {

				@Override
				public void apply(final WorldEditor w) throws OperationFailedException {
					World.me.rebuildHeightMaps(oldData, false);
				}
			};
			Operation op = new Operation() {

				@Override
				public void apply(final WorldEditor w) throws OperationFailedException {
					World.me.rebuildHeightMaps(newData, false);
				}
			};
			// Execution is queued on WorldEditor rather than done on the Swing thread; old and new
			// data are fixed now, when the method is called.
			WorldEditor.me.enqueueRunnable(new Runnable() {

				@Override
				public void run() {
					WorldEditor.me.execute(op, invOp, "Changed Height Map Data", true);
				}
			});
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Both old and new periods are read inside the runnable, so the new values are whatever
		// the editors hold when the queue reaches it.
		if(e.getSource() == hTexPeriodEditor || e.getSource() == vTexPeriodEditor) {
			WorldEditor.me.enqueueRunnable(new Runnable() {

				@Override
				public void run() {

					final int oldH = World.me.getCurrentMapData().hTexPeriod;
					final int oldV = World.me.getCurrentMapData().vTexPeriod;
					Operation invOp = new Operation() {

						@Override
						public void apply(final WorldEditor w) throws OperationFailedException {
							// The editors already show these values, so the next resetFields call
							// is told to skip.
							suppressNextUpdate = true;
							World.me.setTexPeriod(oldH, oldV, true);
						}
					};

					final int newH = hTexPeriodEditor.getValue();
					final int newV = vTexPeriodEditor.getValue();
					Operation op = new Operation() {

						@Override
						public void apply(final WorldEditor w) throws OperationFailedException {
							suppressNextUpdate = true;
							World.me.setTexPeriod(newH, newV, true);
						}
					};

					WorldEditor.me.execute(op, invOp, "Changed Texture Period", true);
				}

			});

		} else if(e.getSource() == applyButton) {
			// Apply always rebuilds, even if the data is unchanged.
			applyMapData(true);

		} else if(e.getSource() == saveButton) {
			// The name is captured now. applyMapData queues its rebuild (if any) before the save
			// runnable is queued.
			final String name = nameEditor.getValue();
			applyMapData(false);
			WorldEditor.me.enqueueRunnable(new Runnable() {

				@Override
				public void run() {
					WorldEditor.saveMap(name);
				}
			});

		} else if(e.getSource() == northWestEditor) {
			WorldEditor.me.enqueueRunnable(new Runnable() {

				@Override
				public void run() {
					final V3D oldPos = World.me.getNorthWest();
					Operation invOp = new Operation() {

						@Override
						public void apply(final WorldEditor w) throws OperationFailedException {
							suppressNextUpdate = true;
							World.me.setNorthWest(oldPos, true);
						}
					};

					final V3D newPos = northWestEditor.getValue();

					Operation op = new Operation() {

						@Override
						public void apply(final WorldEditor w) throws OperationFailedException {
							suppressNextUpdate = true;
							World.me.setNorthWest(newPos, true);
						}
					};

					WorldEditor.me.execute(op, invOp, "Changed HeightMap Location", true);
				}
			});

		} else if(e.getSource() == waterEnabledEditor || e.getSource() == waterZEditor) {
			// Toggling water enables the Z editor right away on the Swing side; the world change
			// itself waits in the queue.
			waterZEditor.setEnabled(waterEnabledEditor.getValue());
			WorldEditor.me.enqueueRunnable(new Runnable() {

				@Override
				public void run() {

					final Double oldZ = World.me.getWaterZ();
					Operation invOp = new Operation() {

						@Override
						public void apply(final WorldEditor w) throws OperationFailedException {
							suppressNextUpdate = true;
							World.me.setWaterZ(oldZ, true);
						}
					};

					// Water disabled yields null, which removes the water; the inverse restores
					// whatever Z, or null, the world had.
					final Double newZ = waterEnabledEditor.getValue() ? waterZEditor.getValue() : null;

					Operation op = new Operation() {

						@Override
						public void apply(final WorldEditor w) throws OperationFailedException {
							suppressNextUpdate = true;
							World.me.setWaterZ(newZ, true);
						}
					};

					WorldEditor.me.execute(op, invOp, "Changed Water Z", true);
				}
			});

		} else if(e.getSource() == checkpointEditor) {
			WorldEditor.me.enqueueRunnable(new Runnable() {

				@Override
				public void run() {
					final String oldCP = World.me.getCurrentMapData().initialCheckpointName;
					Operation invOp = new Operation() {

						@Override
						public void apply(final WorldEditor w) throws OperationFailedException {
							suppressNextUpdate = true;
							World.me.setInitialCheckpoint(oldCP);
						}
					};

					final String newCP = checkpointEditor.getValue();

					Operation op = new Operation() {

						@Override
						public void apply(final WorldEditor w) throws OperationFailedException {
							suppressNextUpdate = true;
							World.me.setInitialCheckpoint(newCP);
						}
					};

					WorldEditor.me.execute(op, invOp, "Changed Initial Checkpoint to " + newCP, true);
				}
			});

		} else if(e.getSource() == defaultKeysEditor) {
			WorldEditor.me.enqueueRunnable(new Runnable() {

				@Override
				public void run() {
					// The old array is kept by reference for the inverse operation.
					final String[] oldKeys = World.me.getCurrentMapData().defaultKeys;
					Operation invOp = new Operation() {

						@Override
						public void apply(final WorldEditor w) throws OperationFailedException {
							suppressNextUpdate = true;
							World.me.setDefaultKeys(oldKeys);
						}
					};

					final String[] newKeys = defaultKeysEditor.getValue();

					Operation op = new Operation() {

						@Override
						public void apply(final WorldEditor w) throws OperationFailedException {
							suppressNextUpdate = true;
							World.me.setDefaultKeys(newKeys);
						}
					};

					// The description includes the new keys, for example "Changed Default Keys to
					// [a, b]".
					WorldEditor.me.execute(op, invOp,
							"Changed Default Keys to " + Arrays.toString(newKeys), true);
				}
			});

		}
	}

	@Override
	public void mouseClicked(final MouseEvent e) {}

	@Override
	public void mouseEntered(final MouseEvent e) {}

	@Override
	public void mouseExited(final MouseEvent e) {}

	/**
	 * Load and Merge share this handler, so the button is chosen by comparing the press x with the
	 * merge button's left edge on screen. It then lists the .dat files and shows them in a popup
	 * just below that button.
	 */
	@Override
	@SuppressWarnings("com.puppycrawl.tools.checkstyle.checks.coding.MagicNumberCheck")
	public void mousePressed(final MouseEvent e) {
		if(fileMenu == null) {
			JButton butt;
			if(e.getXOnScreen() >= mergeButton.getLocationOnScreen().x) {
				butt = mergeButton;
				isMerging = true;
			} else {
				butt = loadButton;
				isMerging = false;
			}
			fileMenu = new JPopupMenu();
			// No row is selected until the pointer is dragged.
			selectedFileIndex = -1;
			Point loc = butt.getLocationOnScreen();
			loc.translate(0, butt.getHeight());
			openableFiles = Calc.filter(Calc.listFileNames(MapData.DIR, 5),
					".*\\.dat");
			if(openableFiles.length != 0) {
				// strip the ".dat" extension
				for(int i = 0; i < openableFiles.length; i++) {
					// Drops the last four characters, the ".dat" suffix, so names match what
					// loadMap is given.
					openableFiles[i] = openableFiles[i].substring(0, openableFiles[i].length() - 4);
				}
			} else {
				openableFiles = new String[] { NO_MAPS_STRING };
			}
			openableFileRenderers = new JMenuItem[openableFiles.length];
			for(int i = 0; i < openableFiles.length; i++) {
				final String s = openableFiles[i];
				JMenuItem item = new JMenuItem(s);
				item.setOpaque(false);
				// Items take the button's width so the popup lines up under it.
				item.setPreferredSize(new Dimension(butt.getWidth(), item.getPreferredSize().height));
				openableFileRenderers[i] = item;
				fileMenu.add(item);
			}
			fileMenu.setVisible(true);
			fileMenu.setLocation(loc);
		}
	}

	/**
	 * Closes and forgets the popup on release. If a real file row was selected, it queues a load
	 * that merges or replaces, as decided at press time.
	 */
	@Override
	public void mouseReleased(final MouseEvent e) {
		if(fileMenu != null) {
			fileMenu.setVisible(false);
			fileMenu = null;

			if(selectedFileIndex != -1) {
				final String openFileName = openableFiles[selectedFileIndex];
				if(!openFileName.equals(NO_MAPS_STRING)) {
					WorldEditor.me.enqueueRunnable(new Runnable() {

						@Override
						public void run() {
							WorldEditor.loadMap(openFileName, isMerging);
						}
					});
				}
			}
		}
	}

	/**
	 * Overwrites every editor from data and refreshes the checkpoint choices, unless a
	 * single-field operation asked to skip this one call.
	 */
	@SuppressWarnings("boxing")
	public void resetFields(final MapData data, final String[] checkpointNames) {
		if(suppressNextUpdate) {
			suppressNextUpdate = false;
			return;
		}

		nameEditor.setValue(data.name == null ? "null" : data.name);
		mapsEditor.setValue(data.mapFileName);
		blurEditor.setValue(data.blurMap);
		sharpEditor.setValue(data.sharpAngle);
		northWestEditor.setValue(data.northWest);
		xScaleEditor.setValue(data.xScale);
		yScaleEditor.setValue(data.yScale);
		zScaleEditor.setValue(data.zScale);
		hTexPeriodEditor.setValue(data.hTexPeriod);
		vTexPeriodEditor.setValue(data.vTexPeriod);
		updateGridLabel();
		floorEnabledEditor.setValue(data.hasFloor);
		waterEnabledEditor.setValue(data.waterZ != null);
		waterZEditor.setValue(data.waterZ == null ? 0.0 : data.waterZ);
		updateCheckpointList(checkpointNames);
		checkpointEditor.setValue(data.initialCheckpointName);
		// Prints a stack trace as a diagnostic when the checkpoint editor does not end up holding
		// the data's checkpoint name; the method still goes on.
		if(!Calc.equals(checkpointEditor.getValue(), data.initialCheckpointName)) {
			new Throwable(data.initialCheckpointName + " -- " + checkpointEditor.getValue() + " ----- "
					+ Arrays.toString(checkpointNames)).printStackTrace();
		}
		defaultKeysEditor.setValue(data.defaultKeys);
	}

	/**
	 * Maps the pointer's offset below the popup's top to a row as floor(y * count / height). For
	 * example, 4 files, a height of 100 and y = 60 give row 2. Offsets above or below the popup
	 * give -1. The chosen row is painted with list selection colours and the others are reset.
	 */
	@Override
	public void mouseDragged(final MouseEvent e) {
		if(fileMenu != null) {
			int y = e.getLocationOnScreen().y - fileMenu.getLocationOnScreen().y;
			// The product is computed in int before the cast to double.
			selectedFileIndex = (int)Math.floor((double)(y * openableFiles.length) / fileMenu.getSize().height);
			if(selectedFileIndex < 0) {
				selectedFileIndex = -1;
			}
			if(selectedFileIndex >= openableFiles.length) {
				selectedFileIndex = -1;
			}

			UIDefaults defaults = UIManager.getDefaults();
			Color selBG = defaults.getColor("List.selectionBackground");
			Color selFG = defaults.getColor("List.selectionForeground");
			Color unFG = defaults.getColor("List.foreground");

			for(int i = 0; i < openableFileRenderers.length; i++) {
				if(i == selectedFileIndex) {
					openableFileRenderers[i].setOpaque(true);
					openableFileRenderers[i].setBackground(selBG);
					openableFileRenderers[i].setForeground(selFG);
				} else {
					openableFileRenderers[i].setOpaque(false);
					openableFileRenderers[i].setForeground(unFG);
				}
			}
			fileMenu.repaint();
		}
	}

	@Override
	public void mouseMoved(final MouseEvent e) {}

	/**
	 * Key-down events only. The clicks are deferred with invokeLater so that the Swing event
	 * thread runs the same actionPerformed path as a real click.
	 */
	@Override
	public void handle(final IOHEvent e) {
		// key down: Ctrl-S (83) saves, F8 (119) applies
		if(e.eventType == 0) {
			if(e.code == 83 && e.isControlDown()) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						saveButton.doClick();
					}
				});
			} else if(e.code == 119) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						applyButton.doClick();
					}
				});
			}
		}
	}

	@Override
	public GameState getAffiliation() {
		// Ties this listener to the Scene state.
		return Scene.me;
	}

	/**
	 * Becoming active only sets the flag. Leaving the active state applies any changed map data,
	 * without force, once.
	 */
	public void setActive(final boolean active) {
		if(active) {
			if(!activated) {
				activated = true;
			}
		} else {
			if(activated) {
				applyMapData(false);
				activated = false;
			}
		}
	}

	public void destroy() {
		IOH.removeInputEventListener(this);
	}

	/**
	 * Creates the checkpoint editor on the first call. Later calls replace its choices and
	 * reselect the map's current checkpoint.
	 */
	public void updateCheckpointList(final String[] checkpointNames) {
		if(checkpointEditor == null) {
			checkpointEditor = new StringConstantEditor(World.me.getCurrentMapData().initialCheckpointName,
					checkpointNames,
					true);
		} else {
			checkpointEditor.setConstants(checkpointNames, true);
			checkpointEditor.setValue(World.me.getCurrentMapData().initialCheckpointName);
			// If the editor then holds null, the map data's initial checkpoint is cleared
			// directly, with no undo operation.
			if(checkpointEditor.getValue() == null) {
				World.me.getCurrentMapData().initialCheckpointName = null;
			}
		}
	}

}
