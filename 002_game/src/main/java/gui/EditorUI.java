/*
 * Builds and runs the Swing side window of the world editor. The window holds a class chooser, a
 * per-class panel, an object parameters pane, object group controls, selection and view toggles,
 * and a three-line message log. Work passes between two threads: Swing events hand changes to the
 * editor through worldEditor.enqueueRunnable, and editor callbacks schedule widget updates with
 * SwingUtilities.invokeLater. rebuild adds listeners to settings properties and clean removes
 * them, so each rebuild must be matched by a clean against the same map settings. Editor settings
 * are read from res/generated/editorUISettings.txt in the constructor and written back by disable.
 */
package gui;

import game.Entity;
import game.WorldEditor;

import graphics.Armature;
import graphics.GFX;
import graphics.Model;

import gui.typeEditors.DoubleEditor;
import gui.typeEditors.EnumEditor;
import gui.typeEditors.StringConstantEditor;
import gui.typeEditors.TypeEditor;

import io.IOH;
import io.IOHEvent;
import io.IOHListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import main.ClassFinder;
import main.GameState;
import main.Main;
import main.Scene;

import mechanics.MapData;
import mechanics.SP;
import mechanics.books.maps.MapRegionData;
import mechanics.editor.Anchorable;
import mechanics.editor.MapLocalEditorSettings;
import mechanics.editor.MapTemplater;
import mechanics.editor.ObjectGroup;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.WorldEditorSettings;

import util.Asserter;
import util.Calc;
import util.IOrderHashSet;
import util.Property;
import util.PropertyListener;
import util.Triplet;
import util.V3D;

/**
 * Implements IOHListener so it gets game key events; it is registered only between rebuild and
 * clean.
 */
public class EditorUI implements IOHListener{
	protected final WorldEditor worldEditor;
	protected final WorldEditorSettings settings;
	/**
	 * Replaced on every rebuild; clean removes listeners from this object, so it must stay the
	 * same between a rebuild and the next clean.
	 */
	protected MapLocalEditorSettings mapSettings;
	/**
	 * Filled by rebuild from GFX, Model and Armature and set to null by clean.
	 */
	public String[] textureStrings,objStrings,bvhStrings;
	protected JFrame editorFrame;
	protected JPanel editorTLP;
	protected JLabel topLabel;
	protected JLabel[] logLabels;
	/**
	 * The three most recent log lines, index 0 newest; it outlives clean, so rebuild shows the old
	 * lines again.
	 */
	protected String[] logStrings=new String[3];
	protected JComboBox classBox;
	/**
	 * Added to settings.selectedClass in rebuild and removed in clean.
	 */
	PropertyListener<Class> classUpdater;
	
	/**
	 * True only between a finished rebuild and the next clean; clean returns at once while it is
	 * false, so a second call does nothing.
	 */
	protected boolean isBuilt=false;
	
	protected TypeEditor<WorldEditor.Pivot> pivotEditor;
	protected TypeEditor<Boolean> shiftRotateEditor,cursorPivotEditor;
	protected TypeEditor<Integer> snapSizeEditor;
	protected TypeEditor<Boolean> snapEditor;
	protected TypeEditor<Boolean> selectabilityLimitEditor;
	protected TypeEditor<Double> selectabilityDistanceEditor;
	protected TypeEditor<Boolean> hideSurfaceEditor;
	/**
	 * Set while a modal dialog is open so the H, Ctrl+F and S shortcuts do nothing; it is written
	 * both on the Swing thread and inside enqueued editor runnables, hence volatile.
	 */
	protected volatile boolean inDialogue=false;
	/**
	 * Each of these three is non-null only while its dialog is open; the Edit button refuses to
	 * open while any of them is set.
	 */
	protected GroupHierarchyUI ghui=null;
	protected FindObjectUI foui=null;
	protected AlignObjectsUI aoui=null;
	protected TypeEditor<Boolean> groupFilterEditor;
	protected StringConstantEditor activeGroupEditor;
	protected PropertyListener<String> activeGroupUpdater;
	protected JButton assignToGroupButton;
	protected JButton removeFromGroupButton;
	protected JButton editGroupsButton;
	protected ClassUI classUI;
	
	protected ObjectParamsPane paramsPane;
	protected TitledBorder paramsPaneBorder;
	
	/**
	 * Filled lazily by getPlaceableClasses and then reused, so list indices stay stable.
	 */
	protected ArrayList<Class<? extends Placeable>> placeableClasses;
	
	/**
	 * Settings are read on the calling thread before any widget exists; the frame and editorTLP
	 * are created later on the Swing thread, so they stay null until that runnable runs. rebuild
	 * must run after it, which the FIFO order of invokeLater gives when enable is called later.
	 */
	public EditorUI(WorldEditor worldEditor){
		this.worldEditor=worldEditor;
		settings=worldEditor.getSettings();
		readUISettings();
		SwingUtilities.invokeLater(new Runnable(){
			@Override public void run(){
				editorFrame=new JFrame();
				// Closing the window neither hides nor disposes it; the world editor is asked to
				// handle the close through its queue instead.
				editorFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				editorFrame.addWindowListener(new WindowAdapter(){
					@Override public void windowClosing(WindowEvent e){
						worldEditor.enqueueRunnable(new Runnable(){@Override public void run(){worldEditor.editorClosed();}});
					}
				});
				editorFrame.setMinimumSize(new Dimension(getMinimumWindowWidth(),getMinimumWindowHeight()));
				editorTLP=new JPanel(new GridBagLayout());
				editorFrame.add(editorTLP);
			}
		});
	}
	
	/**
	 * With UI scale 1 this is 180+520=700 pixels; with scale 2 it is 1220.
	 */
	public int getMinimumWindowWidth(){
		return 180+520*Main.scaler.getUIScale();
	}
	
	/**
	 * With UI scale 1 this is 360+340=700 pixels; with scale 2 it is 1040.
	 */
	public int getMinimumWindowHeight(){
		return 360+340*Main.scaler.getUIScale();
	}
	
	/**
	 * Must run on the Swing thread. It calls clean first so that a repeated rebuild does not
	 * register listeners twice. It then adds rows top to bottom: label, class box, class panel,
	 * params pane, spacer, group, selectability and UI config panels, and the log lines.
	 */
	public void rebuild(MapLocalEditorSettings mapSettings,Placeable pivot,String[] checkpointNames){
		clean();
		this.mapSettings=mapSettings;
		GridBagConstraints c=new GridBagConstraints();
		c.fill=GridBagConstraints.HORIZONTAL;
		c.anchor=GridBagConstraints.NORTH;
		c.gridwidth=1;
		c.gridheight=1;
		c.gridx=0;
		// -1 is GridBagConstraints.RELATIVE; with gridx fixed at 0, each add lands in the row
		// below the previous one.
		c.gridy=-1;
		c.weightx=1;
		c.weighty=0;

		textureStrings=GFX.getTextureAddresses();
		objStrings=Model.getFileNames();
		bvhStrings=Armature.getFileNames();
		topLabel=new JLabel("dweeb");
		topLabel.setFocusable(true);
		// With traversal keys disabled, Tab reaches this label as a key event instead of moving
		// focus.
		topLabel.setFocusTraversalKeysEnabled(false);
		editorTLP.add(topLabel,c);
		
		// The combo index equals the position in this cached list; the combo's action listener
		// relies on the same order.
		List<Class<? extends Placeable>> classes=getPlaceableClasses();
		String[] classNames=new String[classes.size()];
		int currentClassIndex=-1;
		for(int i=0;i<classNames.length;++i){
			classNames[i]=classes.get(i).getSimpleName();
			if(classes.get(i).equals(settings.selectedClass.get())) currentClassIndex=i;
		}
		// The build stops here if the saved class is not in the list; isBuilt stays false, so the
		// next clean does nothing.
		if(currentClassIndex==-1) throw new RuntimeException("Class selected in editor no longer exists!?");
		classBox=new JComboBox(classNames);
		classBox.setSelectedIndex(currentClassIndex);
		// The property is set only when the choice differs, so picking the same entry again does
		// not fire classUpdater.
		classBox.addActionListener(new ActionListener(){@SuppressWarnings("unchecked") @Override public void actionPerformed(ActionEvent e){
			int selectedIndex=classBox.getSelectedIndex();
			if(!getPlaceableClasses().get(selectedIndex).equals(settings.selectedClass.get())) settings.selectedClass.set(getPlaceableClasses().get(selectedIndex));
		}});
		classUpdater=new PropertyListener<Class>(){
			// Saves the parameters and tab index of the class being left (oldValue) before classUI
			// switches, so each class keeps its own saved state.
			@SuppressWarnings("unchecked") @Override public void valueChanged(Property<? extends Class> property,Class oldValue,Class newValue){
				if(classUI!=null){
					Class<? extends Placeable> lastClass=(Class<? extends Placeable>)oldValue;
					Class<? extends Placeable> currentClass=settings.selectedClass.get();
					classUI.dumpParamsToFiles(lastClass);
					classUI.dumpTabIndexToFile(lastClass);
					classUI.setClass(currentClass);
				}
			}
		};
		settings.selectedClass.addListener(classUpdater);
		editorTLP.add(classBox,c);
		
		// Uses the same class the combo shows as selected.
		classUI=new ClassUI(this,classes.get(currentClassIndex));
		editorTLP.add(classUI,c);
		
		if(paramsPane!=null) paramsPane.destroy();
		paramsPane=new ObjectParamsPane(this,pivot,checkpointNames);
		paramsPaneBorder=BorderFactory.createTitledBorder(pivot==null?"No Object":pivot.toString());
		paramsPane.setBorder(paramsPaneBorder);
		// Only the params pane gets vertical weight, so it takes all spare height; the rows after
		// it reset weighty to 0.
		c.weighty=1;
		c.fill=GridBagConstraints.BOTH;
		editorTLP.add(paramsPane,c);
		
		c.weighty=0;
		// A fixed gap of 8 pixels per UI scale step between the params pane and the controls
		// below.
		Dimension sz=new Dimension(1,8*Main.scaler.getUIScale());
		editorTLP.add(new Box.Filler(sz,sz,sz),c);
		
		c.weighty=0;
		editorTLP.add(makeObjectGroupPanel(),c);
		editorTLP.add(makeSelectabilityPanel(),c);
		editorTLP.add(makeUIConfigPanel(),c);
		
		// One label per log entry; the green channel fades with age: 1.0, about 0.67 and about
		// 0.33 for entries 0, 1 and 2.
		logLabels=new JLabel[logStrings.length];
		for(int i=0;i<logStrings.length;++i){
			JLabel l=new JLabel(" ");
			// Empty entries keep a single space so the row does not collapse to zero height.
			if(logStrings[i]!=null) l.setText(logStrings[i]);
			l.setOpaque(true);
			l.setBackground(Color.BLACK);
			l.setFont(new Font("Monospaced",Font.PLAIN,10));
			l.setForeground(new Color(0,1-(float)i/logStrings.length,0));
			logLabels[i]=l;
			// The BorderLayout wrapper stretches the label across the full row, so its black
			// background fills the width.
			JPanel stretcher=new JPanel();
			stretcher.setLayout(new BorderLayout());
			stretcher.add(l,BorderLayout.CENTER);
			editorTLP.add(stretcher,c);
		}
		// The frame is not displayable before its first show, so the size and position are set
		// only once and later user moves are kept.
		if(!editorFrame.isDisplayable()){
			//First time open
			Insets insets=Toolkit.getDefaultToolkit().getScreenInsets(editorFrame.getGraphicsConfiguration());
			// Height is the full screen height minus the top and bottom screen insets.
			editorFrame.setSize(getMinimumWindowWidth(),Toolkit.getDefaultToolkit().getScreenSize().height-insets.top-insets.bottom);
			editorFrame.setLocation(getPreferredLocation());
		}
		// Paired with the removal at the end of clean.
		IOH.addInputEventListener(this);
		editorTLP.revalidate();
		// Set last, so a build that throws part way is never cleaned as if it were complete.
		isBuilt=true;
	}
	
	/**
	 * Requires mapSettings to be assigned. Each bound editor is registered as a listener on its
	 * property, and clean removes it again.
	 */
	private Component makeSelectabilityPanel(){
		JPanel selectionLimitPanel=new JPanel();
		String tip="Whether to hide the surface heightmap and water.";
		selectionLimitPanel.setLayout(new BoxLayout(selectionLimitPanel,BoxLayout.X_AXIS));
		JLabel l=new JLabel("Hide surface:");
		l.setToolTipText("Whether to hide the surface heightmap and water.");
		selectionLimitPanel.add(l);
		// Bound to the same property that the H shortcut toggles, so the checkbox follows the key.
		hideSurfaceEditor=TypeEditor.createBoundEditor(mapSettings.hideSurface,SP.EMPTY,this);
		hideSurfaceEditor.setToolTipText("Whether to hide the surface heightmap and water.");
		selectionLimitPanel.add(hideSurfaceEditor);
		final String tip1="<html><body>You can define a maximum distance from the camera where it is possible to select objects.<br/>This will also prevent objects outside the screen from being selected with the select all command.<br/>Note that this will not deselect objects that are already selected. Enter 0 for the maximum distance.</body></html>";
		selectionLimitPanel.setLayout(new BoxLayout(selectionLimitPanel,BoxLayout.X_AXIS));
		JLabel l1=new JLabel("Limit selectability:");
		l1.setToolTipText(tip1);
		selectionLimitPanel.add(l1);
		selectabilityLimitEditor=TypeEditor.createBoundEditor(mapSettings.selectabilityLimit,SP.EMPTY,this);
		selectabilityLimitEditor.setToolTipText(tip1);
		selectionLimitPanel.add(selectabilityLimitEditor);
		// A numeric field next to the limit checkbox, bound to the distance property.
		selectabilityDistanceEditor=TypeEditor.createBoundEditor(mapSettings.selectableDistance,SP.EMPTY,this);
		selectabilityDistanceEditor.setToolTipText(tip1);
		selectionLimitPanel.add(selectabilityDistanceEditor);
		selectionLimitPanel.setToolTipText(tip1);
		return selectionLimitPanel;
	}
	
	/**
	 * Builds the active group chooser, the filter toggle, and the Assign, Remove and Edit buttons.
	 */
	private Component makeObjectGroupPanel(){
		JPanel objectGroupPanel=new JPanel();
		objectGroupPanel.setLayout(new BoxLayout(objectGroupPanel,BoxLayout.X_AXIS));
		String tip="New objects will be automatically added to the active group. Selectability filtering can be enabled.";
		JLabel l=new JLabel("Active Group:");
		l.setToolTipText(tip);
		objectGroupPanel.add(l);
		Map<String,ObjectGroup> groupMap=mapSettings.objectGroupRoot.getGroupMap();
		// Combo entries are the group map keys in the map's iteration order.
		String[] groupNames=groupMap.keySet().toArray(new String[groupMap.size()]);
		activeGroupEditor=new StringConstantEditor(mapSettings.activeObjectGroup.get(),groupNames,false);
		activeGroupEditor.setToolTipText(tip);
		activeGroupUpdater=new PropertyListener<String>(){
			// The property can change on the editor's thread, so the combo update is moved to
			// Swing; the null check covers a clean that runs before the queued update.
			@Override public void valueChanged(Property<? extends String> property,final String oldValue,final String newValue){
				SwingUtilities.invokeLater(new Runnable(){@Override public void run(){if(activeGroupEditor!=null) activeGroupEditor.setValue(newValue);}});
			}
		};
		mapSettings.activeObjectGroup.addListener(activeGroupUpdater);
		// Runs on the editor queue. storeState is taken before the property changes, and execute
		// then records the change with the message "Active group changed".
		activeGroupEditor.addActionListener(new ActionListener(){@Override public void actionPerformed(ActionEvent e){
			worldEditor.enqueueRunnable(new Runnable(){
				@Override public void run(){
					worldEditor.storeState();
					mapSettings.activeObjectGroup.set(activeGroupEditor.getValue(),activeGroupUpdater);
					worldEditor.execute(Operation.NO_OPERATION,Operation.NO_OPERATION,"Active group changed",false);
				}
			});
		}});
		objectGroupPanel.add(activeGroupEditor);
		groupFilterEditor=TypeEditor.createBoundEditor(mapSettings.objectGroupFilter,SP.EMPTY,this);
		groupFilterEditor.setToolTipText("Toggle selectability limiting to objects in the active object group.");
		objectGroupPanel.add(groupFilterEditor);
		assignToGroupButton=new JButton("Assign");
		assignToGroupButton.setToolTipText("Assign the selected objects to the active group.");
		// Runs on the editor queue. It builds a changed copy of the membership map, keeping a
		// separate copy of the old map as the inverse for undo.
		assignToGroupButton.addActionListener(new ActionListener(){@Override public void actionPerformed(ActionEvent e){
			worldEditor.enqueueRunnable(new Runnable(){
				@Override public void run(){
					Map<Integer,String> objectMemberships=mapSettings.objectGroupRoot.getObjectMemberships();
					ObjectGroup activeGroup=mapSettings.objectGroupRoot.getGroupMap().get(mapSettings.activeObjectGroup.get());
					Set<Integer> selection=worldEditor.getSelectedIndices();
					// Nothing happens if the active group name is not in the map or nothing is
					// selected.
					if(activeGroup==null||selection.isEmpty()) return;
					Operation inverse=new Operation.GroupMembershipOperation(new HashMap<Integer,String>(objectMemberships));
					HashMap<Integer,String> mod=new HashMap<Integer,String>(objectMemberships);
					String message;
					// Objects are put in the root group by deleting their entries, so an object
					// with no entry belongs to root. For example, with selection {4,7} and active
					// group "trees", entries 4 and 7 map to "trees"; with root active, both
					// entries are removed.
					if(activeGroup==mapSettings.objectGroupRoot){
						for(Integer s: selection) mod.remove(s);
						message="Assign "+selection.size()+" objects to the root group";
					}else{
						for(Integer s: selection) mod.put(s,activeGroup.getName());
						message="Assign "+selection.size()+" objects to \""+activeGroup.getName()+"\"";
					}
					worldEditor.execute(new Operation.GroupMembershipOperation(mod),inverse,message,true);
				}
			});
		}});
		objectGroupPanel.add(assignToGroupButton);
		removeFromGroupButton=new JButton("Remove");
		removeFromGroupButton.setToolTipText("Remove the selected objects from the active group.");
		// Runs on the editor queue. It only unassigns objects whose current group equals the
		// active one; the root group cannot be removed from.
		removeFromGroupButton.addActionListener(new ActionListener(){@Override public void actionPerformed(ActionEvent e){
			worldEditor.enqueueRunnable(new Runnable(){
				@Override public void run(){
					Map<Integer,String> objectMemberships=mapSettings.objectGroupRoot.getObjectMemberships();
					ObjectGroup activeGroup=mapSettings.objectGroupRoot.getGroupMap().get(mapSettings.activeObjectGroup.get());
					Set<Integer> selection=worldEditor.getSelectedIndices();
					if(activeGroup==null||activeGroup==mapSettings.objectGroupRoot||selection.isEmpty()) return;
					Operation inverse=new Operation.GroupMembershipOperation(new HashMap<Integer,String>(objectMemberships));
					HashMap<Integer,String> mod=new HashMap<Integer,String>(objectMemberships);
					for(Integer s: selection){
						if(activeGroup.getName().equals(mod.get(s))) mod.remove(s);
					}
					// The count is the selection size, including objects that were not in the
					// group.
					String message="Removed "+selection.size()+" objects from \""+activeGroup.getName()+"\"";
					worldEditor.execute(new Operation.GroupMembershipOperation(mod),inverse,message,true);
				}
			});
		}});
		objectGroupPanel.add(removeFromGroupButton);
		// Stretches without limit, pushing the Edit button to the right end of the row.
		objectGroupPanel.add(new Box.Filler(new Dimension(0,0),new Dimension(0,0),new Dimension(Integer.MAX_VALUE,1)));
		editGroupsButton=new JButton("Edit");
		editGroupsButton.setToolTipText("Edit the object group hierarchy.");
		// Runs on the Swing thread. Two deep clones are made: one stays as the undo state, the
		// other is edited in the dialog, so cancelling leaves the live hierarchy untouched.
		editGroupsButton.addActionListener(new ActionListener(){@Override public void actionPerformed(ActionEvent e){
			if(foui!=null||aoui!=null||ghui!=null) return;
			final Operation inverse=new Operation.GroupHierarchyOperation(mapSettings.objectGroupRoot.clone(true));
			final ObjectGroup mod=mapSettings.objectGroupRoot.clone(true);
			ghui=new GroupHierarchyUI();
			inDialogue=true;
			// edit returns after the dialog closes; inDialogue stays set until then. A result of 0
			// applies nothing.
			int r=ghui.edit(editorFrame,mod);
			ghui=null;
			inDialogue=false;
			if(r==0) return;
			worldEditor.enqueueRunnable(new Runnable(){
				@Override public void run(){
					String message="Modified object group hierarchy";
					worldEditor.execute(new Operation.GroupHierarchyOperation(mod),inverse,message,true,true,false);
				}
			});
		}});
		objectGroupPanel.add(editGroupsButton);
		return objectGroupPanel;
	}
	
	/**
	 * Pivot mode, shift rotation and cursor pivot are bound to the global settings; snap size and
	 * snap are bound to the per-map settings.
	 */
	@SuppressWarnings("unchecked") private Component makeUIConfigPanel(){
		JPanel uiConfigPanel=new JPanel();
		uiConfigPanel.setLayout(new BoxLayout(uiConfigPanel,BoxLayout.X_AXIS));
		String tip="<html><body>Press the comma key(',') to switch when the game as focus.<br/>Define the central point for scaling and rotation.<br/>-For scaling, an object's spatial offset from the<br/> pivot will be scaled in addition to its size.<br/>-For rotation, an object's spatial offset from the<br/> pivot will be rotated as well as its axes.<br/>Using INDIVIDUAL_AXES eliminates this effect.<br/>Double tapping S or R will scale or rotate only the offset.</body></html>";
		JLabel l=new JLabel("Pivot mode[,]:");
		l.setToolTipText(tip);
		uiConfigPanel.add(l);
		pivotEditor=TypeEditor.createBoundEditor(settings.pivotMode,SP.EMPTY,this);
		pivotEditor.setToolTipText(tip);
		uiConfigPanel.add(pivotEditor);
		tip="If selected, shift+MMB(or alt-shift-LMB) rotates the camera, and MMB(or alt-LMB) moves camera.";
		l=new JLabel("Hold shift to rotate:");
		l.setToolTipText(tip);
		uiConfigPanel.add(l);
		shiftRotateEditor=TypeEditor.createBoundEditor(settings.shiftRotation,SP.EMPTY,this);
		shiftRotateEditor.setToolTipText(tip);
		uiConfigPanel.add(shiftRotateEditor);
		tip="If selected, the camera will rotate around the unprojected mouse pointer.";
		l=new JLabel("Rotate around cursor:");
		l.setToolTipText(tip);
		uiConfigPanel.add(l);
		cursorPivotEditor=TypeEditor.createBoundEditor(settings.cursorPivot,SP.EMPTY,this);
		cursorPivotEditor.setToolTipText(tip);
		uiConfigPanel.add(cursorPivotEditor);
		tip="If enabled, object locations will be snapped to a grid with this block size.";
		l=new JLabel("Snap to:");
		l.setToolTipText(tip);
		uiConfigPanel.add(l);
		snapSizeEditor=TypeEditor.createBoundEditor(mapSettings.snapSize,SP.EMPTY,this);
		snapSizeEditor.setToolTipText(tip);
		uiConfigPanel.add(snapSizeEditor);
		snapEditor=TypeEditor.createBoundEditor(mapSettings.snap,SP.EMPTY,this);
		snapEditor.setToolTipText(tip);
		uiConfigPanel.add(snapEditor);
		return uiConfigPanel;
	}
	
	/**
	 * Order matters: dialogs close first, then class and tab state is saved while the panels still
	 * exist, then widgets are removed, and finally every listener added in rebuild and the panel
	 * builders is detached.
	 */
	public void clean(){
		if(!isBuilt) return;
		
		// destroy's return value is stored back into the field, clearing the reference.
		if(ghui!=null) ghui=ghui.destroy();
		if(foui!=null) foui=foui.destroy();
		if(aoui!=null) aoui=aoui.destroy();
		// Reset because every dialog that could have set it is gone.
		inDialogue=false;
		
		if(classUI!=null){
			Class<? extends Placeable> currentClass=settings.selectedClass.get();
			classUI.dumpParamsToFiles(currentClass);
			classUI.dumpTabIndexToFile(currentClass);
		}
		// Tab preferences must be written before the pane is destroyed below.
		if(paramsPane!=null) paramsPane.dumpTabPreferencesToFile();
		
		editorTLP.removeAll();
		logLabels=null;
		textureStrings=null;
		objStrings=null;
		bvhStrings=null;
		topLabel=null;
			
		topLabel=null;
		if(paramsPane!=null) paramsPane.destroy();
		paramsPane=null;
		
		classBox=null;
		// Each removal result is checked by Asserter, which relies on the listener having been
		// added to this same property by the last rebuild.
		Asserter.check(settings.selectedClass.removeListener(classUpdater));
		classUpdater=null;
		Asserter.check(settings.pivotMode.removeListener(pivotEditor));
		pivotEditor=null;
		Asserter.check(settings.shiftRotation.removeListener(shiftRotateEditor));
		shiftRotateEditor=null;
		Asserter.check(settings.cursorPivot.removeListener(cursorPivotEditor));
		cursorPivotEditor=null;
		Asserter.check(mapSettings.snapSize.removeListener(snapSizeEditor));
		snapSizeEditor=null;
		Asserter.check(mapSettings.snap.removeListener(snapEditor));
		snapEditor=null;
		Asserter.check(mapSettings.selectabilityLimit.removeListener(selectabilityLimitEditor));
		selectabilityLimitEditor=null;
		Asserter.check(mapSettings.selectableDistance.removeListener(selectabilityDistanceEditor));
		selectabilityDistanceEditor=null;
		Asserter.check(mapSettings.activeObjectGroup.removeListener(activeGroupUpdater));
		activeGroupUpdater=null;
		activeGroupEditor=null;
		Asserter.check(mapSettings.objectGroupFilter.removeListener(groupFilterEditor));
		groupFilterEditor=null;
		Asserter.check(mapSettings.hideSurface.removeListener(hideSurfaceEditor));
		hideSurfaceEditor=null;
		assignToGroupButton=null;
		removeFromGroupButton=null;
		editGroupsButton=null;
		
		if(classUI!=null) classUI.destroy();
		classUI=null;
		
		// Always true here because of the early return at the top.
		if(isBuilt) IOH.removeInputEventListener(this);
		isBuilt=false;
		editorTLP.invalidate();
	}
	
	/**
	 * Both steps run on the Swing thread, so rebuild never races the frame creation queued by the
	 * constructor.
	 */
	public void enable(MapLocalEditorSettings mapSettings,Placeable pivot,String[] checkpoints){
		SwingUtilities.invokeLater(new Runnable(){
			@Override public void run(){
				rebuild(mapSettings,pivot,checkpoints);
				// Read after rebuild but before setVisible; rebuild does not make the frame
				// displayable, so this is true only on the first show.
				boolean firstTime=!editorFrame.isDisplayable();
				editorFrame.setVisible(true);
				if(firstTime){
					// On the first show the frame is maximized vertically.
					editorFrame.setExtendedState(JFrame.MAXIMIZED_VERT);
					editorFrame.setExtendedState(JFrame.MAXIMIZED_VERT);
				}
			}
		});
	}
	
	/**
	 * x is the smaller of the game window's right edge and the screen's right edge minus the frame
	 * width. For example, with a screen at 0 and 1920 wide, a 700-wide frame and a window at 100
	 * and 1280 wide, this gives min(1220,1380)=1220. y is the screen top plus its top inset.
	 */
	private Point getPreferredLocation(){
		Insets insets=Toolkit.getDefaultToolkit().getScreenInsets(editorFrame.getGraphicsConfiguration());
		return new Point(
				Math.min(Main.window.getScreenX()+Main.window.getScreenWidth()-editorFrame.getWidth(),Main.window.getX()+Main.window.getWidth()),
				Main.window.getScreenY()+insets.top
			);
	}
	
	/**
	 * Settings are written at once on the calling thread; teardown and hiding happen later on
	 * Swing.
	 */
	public void disable(){
		dumpUISettings();
		SwingUtilities.invokeLater(new Runnable(){
			@Override public void run(){
				clean();
				editorFrame.setVisible(false);
			}
		});
	}
	
	public JFrame getFrame(){
		return editorFrame;
	}
	
	//****EDITOR RELATED METHODS****
	//Non-swing
	
	public void message(String message){
		pushMessageAt(0,message);
	}
	
	/**
	 * Shifts entries at index and below down one slot, dropping the oldest. For example, [a,b,c]
	 * with pushMessageAt(1,"x") becomes [a,x,b]. index must be 0 to 2, or the array access throws.
	 */
	public void pushMessageAt(final int index,final String message){
		SwingUtilities.invokeLater(new Runnable(){
			@Override public void run(){
				for(int i=logStrings.length-1;i>index;--i) logStrings[i]=logStrings[i-1];
				logStrings[index]=message;
				if(logLabels!=null){
					// Only labels from index down are refreshed, and null entries leave their
					// label's old text. While the UI is torn down, only the strings are updated.
					for(int i=index;i<logStrings.length;++i) if(logStrings[i]!=null) logLabels[i].setText(logStrings[i]);
				}
			}
		});
	}
	
	/**
	 * Overwrites the newest line without shifting the others.
	 */
	public void replaceMessage(final String newMessage){
		SwingUtilities.invokeLater(new Runnable(){
			@Override public void run(){
				logStrings[0]=newMessage;
				if(logLabels!=null) logLabels[0].setText(newMessage);
			}
		});
	}
	
	/**
	 * Handles only event type 0. Most branches defer their work to the Swing thread, where the
	 * dialogs and inDialogue live.
	 */
	@Override public void handle(final IOHEvent evt){
		if(evt.eventType==0){
			if(evt.code==KeyEvent.VK_COMMA){
				SwingUtilities.invokeLater(new Runnable(){
					@Override public void run(){
						// Comma steps through the pivot modes, going backward when any modifier is
						// held, and wraps. With three modes, ordinal 2 forward becomes 0, and
						// ordinal 0 backward becomes 2.
						WorldEditor.Pivot[] modes=WorldEditor.Pivot.values();
						int nVal=settings.pivotMode.get().ordinal();
						if(evt.modifiers!=0){
							--nVal;
							if(nVal<0) nVal=modes.length-1;
						}else{
							++nVal;
							if(nVal>=modes.length) nVal=0;
						}
						WorldEditor.Pivot newValue=modes[nVal];
						settings.pivotMode.set(newValue);
						if(settings.pivotMode.get()!=newValue){
							pushMessageAt(1, "Cannot change pivot mode while transforming...");
						}
					}
				});
			}else if(evt.code==KeyEvent.VK_SPACE){
				SwingUtilities.invokeLater(new Runnable(){
					@Override public void run(){
						// Clicks the "new" button of the constructor tab that is currently
						// selected.
						if(classUI!=null) classUI.newButton[classUI.constructorsPane.getSelectedIndex()].doClick();
					}
				});
			}else if(evt.code==KeyEvent.VK_H&&evt.modifiers==0){
				SwingUtilities.invokeLater(new Runnable(){
					@Override public void run(){
						if(inDialogue) return;
						mapSettings.hideSurface.set(!mapSettings.hideSurface.get());
					}
				});
			}else if(evt.code==KeyEvent.VK_F&&evt.isControlDown()){
				SwingUtilities.invokeLater(new Runnable(){
					@Override public void run(){
						if(inDialogue) return;
						// Snapshots every object by index; the dialog fills newIndices, and a
						// result of 1 applies them as the new selection on the editor queue.
						final Placeable[] allObjects=new Placeable[worldEditor.getNumObjects()];
						final IOrderHashSet<Integer> newIndices=new IOrderHashSet<Integer>();
						for(int i=0;i<allObjects.length;++i) allObjects[i]=worldEditor.getObject(i);
						foui=new FindObjectUI();
						inDialogue=true;
						ObjectGroup group=worldEditor.getMapSettings().objectGroupRoot.getGroupMap().get(worldEditor.getMapSettings().activeObjectGroup.get());
						int ok=foui.find(editorFrame,allObjects,group,newIndices,true);
						foui=null;
						inDialogue=false;
						if(ok==1){
							worldEditor.enqueueRunnable(new Runnable(){
								@Override public void run(){
									worldEditor.setSelectedIndices(newIndices,true,true);
								}
							});
						}
					}
				});
			}else if(evt.code==KeyEvent.VK_S&&evt.modifiers==1){
				SwingUtilities.invokeLater(new Runnable(){
					@Override public void run(){
						if(inDialogue) return;
						foui=new FindObjectUI();
						inDialogue=true;
						final Placeable[] allObjects=new Placeable[worldEditor.getNumObjects()];
						final IOrderHashSet<Integer> newIndices=new IOrderHashSet<Integer>();
						for(int i=0;i<allObjects.length;++i) allObjects[i]=worldEditor.getObject(i);
						ObjectGroup group=worldEditor.getMapSettings().objectGroupRoot.getGroupMap().get(worldEditor.getMapSettings().activeObjectGroup.get());
						int ok=foui.find(editorFrame,allObjects,group,newIndices,false);
						foui=null;
						// Dialog cancelled or nothing picked: the flow ends here.
						if(ok!=1||newIndices.isEmpty()) inDialogue=false;
						else worldEditor.enqueueRunnable(new Runnable(){
							@SuppressWarnings("unchecked") @Override public void run(){
								Placeable pivot=paramsPane.getActiveObject();
								// Only the first picked index is used as the target.
								int otherID=newIndices.first();
								// Every exit in this branch must clear inDialogue, or the
								// shortcuts stay blocked.
								if(!worldEditor.isEditingEnabled()||pivot==null||otherID<0||otherID>=worldEditor.getNumObjects()){
									inDialogue=false;
									return;
								}
								Placeable other=worldEditor.getObject(otherID);
								final AlignObjectsUI.ObjectAlignment alignment=new AlignObjectsUI.ObjectAlignment(pivot,other);
								SwingUtilities.invokeLater(new Runnable(){
									@SuppressWarnings("unchecked") @Override public void run(){
										aoui=new AlignObjectsUI();
										int ok=aoui.configure(editorFrame,alignment);
										inDialogue=false;
										aoui=null;
										if(ok!=1) return;
										worldEditor.enqueueRunnable(new Runnable(){
											@SuppressWarnings("unchecked") @Override public void run(){
												V3D anchor1=null,anchor2=null;
												// Uses a named anchor when one is chosen and the
												// object is Anchorable; otherwise, or if no point
												// comes back, uses the object's position.
												if(alignment.anchor1!=null&&alignment.boy1 instanceof Anchorable) anchor1=((Anchorable)alignment.boy1).getAnchorPoint(alignment.anchor1);
												if(anchor1==null) anchor1=alignment.boy1.getPosition().clone();
												if(alignment.anchor2!=null&&alignment.boy2 instanceof Anchorable) anchor2=((Anchorable)alignment.boy2).getAnchorPoint(alignment.anchor2);
												if(anchor2==null) anchor2=alignment.boy2.getPosition().clone();
												V3D offset=anchor2.sub(anchor1);
												// The moves sit between startTransformation and
												// endCurrentTransformation so that all selected
												// objects move as one translation.
												worldEditor.startTransformation(WorldEditor.Trans.TRANSLATION);
												for(Integer i: worldEditor.getSelectedIndices()) worldEditor.getObject(i).getPosition().add(offset);
												worldEditor.endCurrentTransformation(false);
											}
										});
									}
								});
							}
						});
					}
				});
			}else if(evt.modifiers==3&&evt.code==KeyEvent.VK_M&&!worldEditor.isSelectionEmpty()){
				Set<Integer> selectedIndices=worldEditor.getSelectedIndices();
				ArrayList<Triplet<Placeable,Constructor<?>,Object[]>> worldObjects=worldEditor.getSelectableObjects();
				final Entity[] mapObjects=new Entity[selectedIndices.size()];
				int i=0;
				for(Integer s: selectedIndices){
					// Selected indices are used as positions in getSelectableObjects.
					if(worldObjects.get(s).a instanceof Entity) mapObjects[i]=(Entity)worldObjects.get(s).a;
					++i;
				}
				SwingUtilities.invokeLater(new Runnable(){@Override public void run(){
					JPanel p=new JPanel();
					p.setLayout(new VerticalLayout());
					EnumEditor<MapRegionData.Orientation> o=new EnumEditor<>(MapRegionData.Orientation.STANDARD);
					p.add(o);
					DoubleEditor d=new DoubleEditor(32,1);
					p.add(d);
					// The dialog offers an orientation, starting at STANDARD, and a padding value,
					// starting at 32; cancelling generates nothing.
					int ok=JOptionPane.showConfirmDialog(editorFrame,p,"Map orientation",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);
					if(ok!=JOptionPane.OK_OPTION) return;
					final MapRegionData.Orientation orientation=o.getValue();
					final double padding=d.getValue();
					worldEditor.enqueueRunnable(new Runnable(){public void run(){
						MapTemplater.genTemplate(GFX.gl,mapObjects,orientation,padding);
					}});
				}});
			}
		}
	}

	@Override public GameState getAffiliation(){
		return Scene.me;
	}
	
	//Other
	private void dumpUISettings(){
		// Creates the folder if missing. Writes the "WorldEditor Settings v2" header first, which
		// readUISettings checks for. Write errors are printed and not rethrown.
		File dir=new File("res/generated");
		if(!dir.exists()) dir.mkdirs();
		File f=new File("res/generated/editorUISettings.txt");
		System.out.print("Writing: "+f+"... ");
		PrintWriter pw=null;
		try{
			pw=new PrintWriter(f);
			pw.println("WorldEditor Settings v2");
			WorldEditorSettings.SERIALIZER.write(pw,settings);
			System.out.println("Success.");
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			Calc.forceClose(pw);
		}
	}
	
	/**
	 * A file starting with the v2 header goes through the serializer. Any other file is read as
	 * five lines in order: shiftRotation, cursorPivot, autoApplyScale, pivot mode name, and a
	 * placeable class index.
	 */
	@SuppressWarnings("unchecked") private void readUISettings(){
		File f=new File("res/generated/editorUISettings.txt");
		System.out.print("Reading: "+f+"... ");
		BufferedReader br=null;
		try{
			if(!f.exists()) throw new FileNotFoundException("Could not editor settings file: "+f);
			br=new BufferedReader(new FileReader(f));
			// An empty file makes readLine return null, so equals throws a NullPointerException
			// and the catch-all branch prints a stack trace.
			boolean useShallowSerializer=br.readLine().equals("WorldEditor Settings v2");
			if(useShallowSerializer){
				WorldEditorSettings.SERIALIZER.read(br,settings,null);
			}else{
				settings.shiftRotation.set(Boolean.parseBoolean(br.readLine()));
				settings.cursorPivot.set(Boolean.parseBoolean(br.readLine()));
				settings.autoApplyScale.set(Boolean.parseBoolean(br.readLine()));
				settings.pivotMode.set(WorldEditor.Pivot.valueOf(br.readLine()));
				int readClassIndex=Integer.parseInt(br.readLine());
				// The index refers to the order of getPlaceableClasses.
				settings.selectedClass.set(getPlaceableClasses().get(readClassIndex));
			}
			System.out.println("Success.");
		}catch(Exception e){
			if(e instanceof IllegalArgumentException) System.out.println(e.getMessage()+", using defaults");
			else if(e instanceof FileNotFoundException) System.out.println("File not found, using defaults");
			else if(e instanceof NumberFormatException) System.out.println("Line was not a number, using defaults");
			else{
				System.err.println(e.getMessage()+", using defaults");
				e.printStackTrace();
			}
		}finally{
			Calc.forceClose(br);
		}
	}
	
	public List<Class<? extends Placeable>> getPlaceableClasses(){
		// Scans the "game" package once through the mod class loader, keeping Placeable subclasses
		// not annotated SP.NonPlaceable. The cached list keeps the combo and saved indices
		// consistent.
		if(placeableClasses==null){
			placeableClasses=ClassFinder.getSubclassesIn("game",true,false,Placeable.class,Main.modClassLoader);
			Iterator<Class<? extends Placeable>> it=placeableClasses.iterator();
			while(it.hasNext()){
				Class<? extends Placeable> p=it.next();
				if(p.getAnnotation(SP.NonPlaceable.class)!=null) it.remove();
			}
		}
		return placeableClasses;
	}
	
	///////////METHODS FROM WORLD EDITOR/////////////
		
	public void selectionChanged(final Placeable newPivot,final String[] checkpointNames){
		// An open alignment dialog is closed before the params pane switches to the new pivot.
		SwingUtilities.invokeLater(new Runnable(){@Override public void run(){
			if(aoui!=null) aoui=aoui.destroy();
			paramsPaneBorder.setTitle(newPivot==null?"No Object":newPivot.toString());
			paramsPane.setActiveObject(newPivot,checkpointNames);
		}});
	}
	
	/**
	 * The mask is passed through unchanged, and only when a params pane exists.
	 */
	public void pivotParametersChanged(final byte mask){
		SwingUtilities.invokeLater(new Runnable(){
			@Override public void run(){
				if(paramsPane!=null) paramsPane.parametersChanged(mask);
			}
		});
	}
	
	/**
	 * Group names are read on the calling thread and applied to the combo on Swing. If the active
	 * group's name is no longer in the map, the active group is reset.
	 */
	public void objectGroupHierarchyChanged(){
		Map<String,ObjectGroup> groupMap=mapSettings.objectGroupRoot.getGroupMap();
		final String[] groupNames=groupMap.keySet().toArray(new String[groupMap.size()]);
		SwingUtilities.invokeLater(new Runnable(){@Override public void run(){
			activeGroupEditor.setConstants(groupNames,false);
		}});
		if(!groupMap.containsKey(mapSettings.activeObjectGroup.get())) mapSettings.activeObjectGroup.set("");
	}
	
	/**
	 * true locks the pane by disabling it.
	 */
	public void setParamsLocked(final boolean en){
		SwingUtilities.invokeLater(new Runnable(){@Override public void run(){
			if(paramsPane!=null) paramsPane.setEnabled(!en);
		}});
	}
	
	public void repaintUI(){
		SwingUtilities.invokeLater(new Runnable(){public void run(){
			editorFrame.repaint();
		}});
	}
	
	/**
	 * Only the map data editor is refreshed, and only if the pane currently has one.
	 */
	public void mapDataChanged(final MapData newData,final String[] checkpointNames){
		SwingUtilities.invokeLater(new Runnable(){@Override public void run(){
			if(paramsPane!=null){
				if(paramsPane.mapDataEditor!=null) paramsPane.mapDataEditor.resetFields(newData,checkpointNames);
			}
		}});
	}
	
	/**
	 * Closes the find dialog, whose object snapshot no longer matches the world.
	 */
	public void worldObjectsChanged(){
		SwingUtilities.invokeLater(new Runnable(){@Override public void run(){
			if(foui!=null) foui=foui.destroy();
		}});
	}
}
