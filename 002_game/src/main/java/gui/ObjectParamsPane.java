package gui;

import gui.objectParamEditors.ColorableEditor;
import gui.objectParamEditors.CustomizableEditor;
import gui.objectParamEditors.DummyParamEditor;
import gui.objectParamEditors.FixedRotateableEditor;
import gui.objectParamEditors.FreeRotateableEditor;
import gui.objectParamEditors.LinkableEditor;
import gui.objectParamEditors.ModelExchangeableEditor;
import gui.objectParamEditors.ObjectParamEditor;
import gui.objectParamEditors.PlaceableEditor;
import gui.objectParamEditors.ScaleableEditor;
import gui.objectParamEditors.TexturableEditor;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.ModelExchangeable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.IndexPrioritizer;

/**
 * Tabbed interface for displaying and editing object parameters.
 */
public class ObjectParamsPane extends JTabbedPane 
implements ChangeListener {
	
	private static final long serialVersionUID = 6446413051255686273L;

	/**
	 * Must equal the number of addParamsEditor calls in setActiveObject, since tabs is sized by it
	 * and the prioritizer uses it as its index range.
	 */
	private static final int NUM_TABS = 8;
	
	private boolean activated = false, built = false;
	
	private Placeable target;
	
	private ObjectParamEditor<?>[] tabs = null;
	
	IndexPrioritizer priorities;
	

	private int tabCounter = 0;
	
	public final MapDataEditor mapDataEditor;
	private final EditorUI editorUI;
	
	public ObjectParamsPane(EditorUI editorUI, Placeable target, 
							String[] checkpointNames) {
		
		super();
		
		this.editorUI = editorUI;
		
		mapDataEditor = new MapDataEditor(editorUI, checkpointNames);
		
		setDefaultTabPreferences();
		
		addChangeListener(this);
		
		setActiveObject(target, checkpointNames);
	}
	
	/**
	 * To be called every time the selected object changes. This will 
	 * cause the appropriate tabs to be made active or inactive and 
	 * their fields to be updated.
	 * 
	 * @param target	The active object; may be null (to indicate 
	 * 					map-level edit)
	 * @param checkpointNames	Checkpoint names shown by the map editor
	 */
	@SuppressWarnings("unchecked")
	public void setActiveObject(Placeable target, String[] checkpointNames) {
		
		// Rebuilds only when the target changes, except on the first call, when activated is false
		// and the map-level pane must still be built.
		if (this.target != target || !activated) {
			
			this.target = target;
		
			// Indicates we are not set up yet:
			built = false;
			
			// Old editors are destroyed before the array is dropped so they release whatever they
			// hold on the old target.
			if (tabs != null) {
				for (ObjectParamEditor<?> t:tabs) {
					if (t != null) {
						t.destroy();
					}
				}
			}
			
			tabs = null;
			removeAll();
		
			tabCounter = 0;
			
			if (target == null) {
			
				System.out.println("No object selected.");
			
				// Map tab should be only active tab
				mapDataEditor.updateCheckpointList(checkpointNames);
				addTab("Map", mapDataEditor);
				mapDataEditor.revalidate();
				mapDataEditor.setActive(true);
			
			} else {
			
				mapDataEditor.setActive(false);
			
				// Every slot gets an editor; unsupported capabilities get a DummyParamEditor so
				// tab indexes stay fixed for the prioritizer and tabs stays free of nulls.
				tabs = new ObjectParamEditor[NUM_TABS];
		
				ObjectParamEditor<?> ope;
				
				ope = new PlaceableEditor(target);
				addParamsEditor("Loc&Meta", ope);
			
				if (target instanceof Scaleable) {
					ope = new ScaleableEditor((Scaleable)target);
				} else {
					ope = new DummyParamEditor(target);
				}
				addParamsEditor("Scale", ope);
			
				// FixedRotateable is tested first, so a target that is both gets the fixed editor.
				if (target instanceof FixedRotateable) {
					ope = new FixedRotateableEditor((FixedRotateable)target);
				} else if (target instanceof FreeRotateable){
					ope = new FreeRotateableEditor((FreeRotateable)target);
				} else {
					ope = new DummyParamEditor(target);
				}
				addParamsEditor("Rot", ope);
			
				if (target instanceof Texturable) {
					ope = new TexturableEditor((Texturable)target, 
											   editorUI.textureStrings);
				} else {
					ope = new DummyParamEditor(target);
				}
				addParamsEditor("Tex", ope);
			
				if (target instanceof ModelExchangeable) {
					ope = new ModelExchangeableEditor((ModelExchangeable)target,
													  editorUI.objStrings);
				} else {
					ope = new DummyParamEditor(target);
				}
				addParamsEditor("Model", ope);
			
				if (target instanceof Colorable) {
					ope = new ColorableEditor((Colorable)target);
				} else {
					ope = new DummyParamEditor(target);
				}
				addParamsEditor("Color", ope);
			
				if (target instanceof Linkable) {
					ope = new LinkableEditor((Linkable)target);
				} else {
					ope = new DummyParamEditor(target);
				}
				addParamsEditor("Link", ope);
			
				if (target instanceof Customizable) {
					ope = new CustomizableEditor((Customizable)target, editorUI);
				} else {
					ope = new DummyParamEditor(target);
				}
				addParamsEditor("Custom", ope);
			
				// Each addParamsEditor call advances tabCounter, so this holds only while the
				// calls above number NUM_TABS.
				assert (tabCounter == NUM_TABS);
			
				// Done while built is still false, so the selection change does not trigger
				// stateChanged's refresh or count as a user jump in the priorities.
				selectPreferredTab();
			
				// Can again invoke change listener
				built = true;
			}
			
			activated = true;
		}
		
	}
	
	/**
	 * @return The active object, that is, the currently placed object whose 
	 * parameters we are editing; may be null (indicating we are editing the 
	 * map rather than an object)
	 */
	public Placeable getActiveObject() {
		return target;
	}
	
	private void selectPreferredTab() {
		setSelectedIndex(
				priorities.getPreferredIndex(
					new IndexPrioritizer.AvailabilityEvaluator() {
	
						@Override
						public boolean isAvailable(int i) {
							// Only real editors are candidates; dummy tabs are disabled and should
							// never be chosen.
							if (tabs != null && 
								tabs[i] != null &&
								!(tabs[i] instanceof DummyParamEditor)) {
								return true;
							} else {
								return false;
							}
						}
					}
				)
			);
	}
	
	
	/**
	 * Add a tab corresponding to a new parameter editor to this tab index
	 * that this tab becomes associated with (i.e. the next index in 
	 * {@code tabs})
	 * 
	 * @param component		The GUI component to be associated with the tab
	 * 
	 * @param title	The human-readable title for this GUI page
	 */
	public void addParamsEditor(String title, ObjectParamEditor<?> component) {
		// Tab order and tabs indexes must match, since selected indexes are used to look up
		// editors in tabs.
		tabs[tabCounter] = component;
		addTab(title,component);
		setEnabledAt(tabCounter, !(component instanceof DummyParamEditor));
		tabCounter++;
	}
	
	/**
	 * Pass the parameter changed command along to the active editor.
	 * 
	 * @param mask Bitmask indicating what fields changed
	 */
	public void parametersChanged(byte mask) {
	
		// On the map-level pane tabs is null and built stays false, so this check also prevents a
		// null dereference there.
		if (built && getSelectedIndex() != -1) {
			tabs[getSelectedIndex()].parametersChanged(mask);
		}
		
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		
		int ind = getSelectedIndex();
		
		if (built && ind != -1) {
			// A mask with every bit set makes the newly shown editor refresh all its fields.
			tabs[ind].parametersChanged((byte)0xffffffff);
			// Records the user's choice so the same tab is preferred for later targets.
			priorities.jump(ind);
		}
		
	}

	/**
	 * Overridden {@code super.setEnabled(boolean)} in order to also 
	 * enable or disable all ObjectParamEditors contained by this class
	 */
	@Override
	public void setEnabled(boolean en) {
		
		super.setEnabled(en);
		
		if (tabs != null) {
		
			for (ObjectParamEditor<?> e:tabs) {
				if (e != null) {
					e.setEnabled(en);
				} else {
					System.err.println(
					"Warning: null tab in params pane...");
				}
			}
		}
	}
	
	private void setDefaultTabPreferences() {
		priorities = new IndexPrioritizer(NUM_TABS, "params_tab.dat");
	}
	
	public void dumpTabPreferencesToFile() {
		priorities.dumpToFile();
		TexturableEditor.dumpPreferencesToFile();
	}
	
	/**
	 * To be called from outside to delete the tabs.
	 */
	public void destroy() {
		
		mapDataEditor.destroy();
		
		if (tabs != null) {
			for (ObjectParamEditor<?> t:tabs) {
				// No null check here: tabs is only non-null when fully filled by setActiveObject.
				t.destroy();
			}
		}
	}
	
}
