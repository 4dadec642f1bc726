/*
 * Builds one tab per model slot of a ModelExchangeable, each holding a model selector, a reload
 * button and an mtl library selector whose choices come from the libraries that fit the slot's
 * current model. A pick in a selector reaches actionPerformed, which calls applyValues; that
 * queues work on WorldEditor to set the model and mtl on the matching selected objects of the same
 * class. When a model is picked, the following slots described as "lowpoly" or "collision" are
 * filled with derived names from the filtered model list. A parametersChanged mask with bit value
 * 8 rebuilds every mtl selector from the target's state.
 */
package gui.objectParamEditors;

import game.WorldEditor;

import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import gui.typeEditors.ResourceNameEditor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import main.Main;

import mechanics.editor.ModelExchangeable;
import mechanics.editor.Placeable;

import util.Calc;

/**
 * An editor for objects with swappable models.
 * 
 * @see ModelExchangeable
 */
public class ModelExchangeableEditor extends ObjectParamEditor<ModelExchangeable> implements ActionListener{
	private static final long serialVersionUID = -3331004894340079994L;
	

	final JTabbedPane slotsPane = new JTabbedPane();
	/**
	 * These per-slot arrays share index i, the slot number, and are sized once in the constructor
	 * from getNumModelSlots. resetFields and setSubcomponentsEnabled index them with whatever
	 * count the target reports at call time.
	 */
	final ResourceNameEditor[] modelEditor;
	final JLabel[] mtlLabel;
	final ResourceNameEditor[] mtlEditor;
	/**
	 * Holds the constructor list narrowed by the target's model filter. It is used only to look up
	 * low-poly and collision names, while the model selectors are built from the unfiltered list.
	 */
	final String[] modelList;
	/**
	 * Wrapper panels that let resetFields swap in a new mtl selector at the same grid cell without
	 * rebuilding the tab.
	 */
	final JPanel[] mtlEditorLocations;
	final JButton[] reloadButtons;
	final JCheckBox unifiedMTLBox;
	
	/**
	 * Creates a new ModelExchangeableEditor.
	 * 
	 * @param target  the object that is edited
	 * @param list  the list of all models that can be selected
	 */
	public ModelExchangeableEditor(ModelExchangeable target, String[] list){
		super(target);
		String filter = target.getModelFilter();
		modelList = Calc.filter(list, filter);
		// Create the editors for the model components slots.
		int num = target.getNumModelSlots();
		modelEditor = new ResourceNameEditor[num];
		reloadButtons = new JButton[num];
		mtlEditor = new ResourceNameEditor[num];
		mtlLabel = new JLabel[num];
		mtlEditorLocations = new JPanel[num];
		for(int i = 0; i < num; i++){
			String modelName = target.getModelName(i);
			String mtl = target.getMTL(i);
			JPanel tab = new JPanel();
			tab.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridheight = 1;
			c.gridwidth = 2;
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			String desc = target.getModelDescription(i);
			// The fallback text, such as "Slot 0", also becomes the tab title at the end of the
			// loop.
			if(desc == null) desc = "Slot " + i;
			tab.add(new JLabel("Change object model: " + desc), c);
			c.gridy++;
			c.gridwidth = 1;
			c.gridx = 1;
			c.weightx = 1;
			modelEditor[i] = new ResourceNameEditor(modelName, list, target.allowModelNull(i));
			modelEditor[i].addActionListener(this);
			tab.add(modelEditor[i], c);
			c.gridx = 0;
			c.weightx = 0;
			reloadButtons[i] = new JButton("Reload");
			// The reload button, mtl label and mtl selector start disabled when the slot has no
			// model, since there is nothing to reload or to assign materials to.
			reloadButtons[i].setEnabled(modelName != null);
			reloadButtons[i].addActionListener(this);
			tab.add(reloadButtons[i], c);
			c.gridx = 0;
			c.gridy++;
			c.gridwidth = 1;
			c.weightx = 0;
			mtlLabel[i] = new JLabel("MtlLib: ");
			mtlLabel[i].setEnabled(modelName != null);
			tab.add(mtlLabel[i], c);
			c.gridx++;
			c.weightx = 1;
			// The mtl choices depend on the slot's model, so this selector must be rebuilt
			// whenever the model changes; resetFields does that.
			mtlEditor[i] = new ResourceNameEditor(mtl, getMTLArray(modelName), false);
			mtlEditor[i].setEnabled(modelName != null);
			mtlEditor[i].addActionListener(this);
			mtlEditorLocations[i] = new JPanel(new BorderLayout());
			mtlEditorLocations[i].add(mtlEditor[i], BorderLayout.CENTER);
			tab.add(mtlEditorLocations[i], c);
			slotsPane.add(tab, desc);
		}
		setLayout(new BorderLayout());
		add(slotsPane, BorderLayout.CENTER);
		// The initial state is read from the shared editor settings, and applyValues checks the
		// same setting when it runs.
		unifiedMTLBox = Main.scaler.createJCheckBox("Set MTL for all slots where possible",
				WorldEditor.me.getSettings().unifiedModelMTL.get());
		unifiedMTLBox.addActionListener(this);
		add(unifiedMTLBox, BorderLayout.SOUTH);
	}

	/**
	 * Returns an array of all .mtl files that contain definitions for the materials used in the model.
	 * <br>
	 * It may happen that there is no valid entry, for example if a model does not use materials, and thus no mtl file fits.
	 * 
	 * @param modelName  the (local) name of the model
	 * @return a list of all suitable mtl files
	 */
	private String[] getMTLArray(String modelName){
		Model model = Model.get(modelName);
		// An unknown model yields a one-entry array holding the text "null" rather than an empty
		// array.
		if(model == null) return new String[]{"null"};
		Material[] usedMaterials = model.getFaceMaterials();
		String[] usedNames = new String[usedMaterials.length];
		for(int mi = 0; mi < usedMaterials.length; mi++){
			usedNames[mi] = usedMaterials[mi].name;
		}
		List<String> usedNamesList = Arrays.asList(usedNames);
		String def = model.getDefaultMTLLib();
		// A missing default library is only logged, and the search still runs.
		if(!Mtllib.exists(def)){
			System.err.println("Warning: The default material of " + model + ": " + def + " does not exist!");
		}
		ArrayList<String> validMTLs = new ArrayList<String>();
		String[] list = Mtllib.listMTLLibs();
		for(int i = 0; i < list.length; i++){
			// A library is offered only if Mtllib reports it compatible with the used material
			// names and it specifies at least one of them. An incompatible library is only logged,
			// and only when it is the model's default.
			if(Mtllib.isCompatible(list[i], usedNamesList)){
				if(Mtllib.specifiesAny(list[i], usedNamesList)){
					validMTLs.add(list[i]);
				}
			}else{
				if(list[i].equals(def)){
					System.err.println("Warning: The default material of " + model + ": " + def + " was not compatible with the model!");
				}
			}
		}
		// The target's special libraries are appended without any compatibility check.
		String[] specials = target.getSpecialMTLs();
		if(specials != null) validMTLs.addAll(Arrays.asList(specials));
		String[] result = new String[validMTLs.size()];
		validMTLs.toArray(result);
		return result;
	}

	@Override
	public void parametersChanged(byte mask){
		// Only the bit with value 8 triggers a refresh, the same value forceModelReload passes to
		// transformationChanged; all other bits are ignored.
		if((mask & 8) != 0){
			resetFields();
		}
	}

	private void resetFields(){
		int num = target.getNumModelSlots();
		for(int i = 0; i < num; i++){
			modelEditor[i].setValue(target.getModelName(i));
			reloadButtons[i].setEnabled(target.getModelName(i) != null);
			mtlLabel[i].setEnabled(target.getModelName(i) != null);
			// The old selector is removed and a new one built because its choice list is fixed at
			// construction. revalidate makes the holder panel lay out the new child.
			mtlEditorLocations[i].remove(mtlEditor[i]);
			mtlEditor[i] = new ResourceNameEditor(target.getMTL(i), getMTLArray(target.getModelName(i)), false);
			mtlEditor[i].setEnabled(target.getModelName(i) != null);
			mtlEditor[i].addActionListener(this);
			mtlEditorLocations[i].add(mtlEditor[i]);
			mtlEditorLocations[i].revalidate();
		}
	}

	private void applyValues(final int slot, final boolean changeModel){
		// Both values are read on the event thread before queuing, so the queued work uses the
		// selector contents at the moment of the event.
		final String newMtl = mtlEditor[slot].getValue();
		final String model = modelEditor[slot].getValue();
		WorldEditor.me.enqueueRunnable(new Runnable(){

			@Override
			public void run(){
				WorldEditor.me.startVisualOperation();
				for(Placeable p : WorldEditor.me.getSelectedObjects()){
					// The exact class comparison skips subclasses and unrelated selected objects.
					if(p.getClass().equals(target.getClass())){
						// For an mtl-only change, an object is updated only if its slot holds a
						// model with the same file name as the target's. The mtl list was built
						// for that model.
						if(changeModel || (((ModelExchangeable)p).getModel(slot) != null && ((ModelExchangeable)p).getModel(slot).fname.equals(target.getModel(slot).fname))){
							ModelExchangeable mex = (ModelExchangeable)p;
							String mtl = newMtl;
							if(changeModel){
								// On a model change, a null model clears the mtl. Otherwise the
								// chosen mtl is kept only if it matches the new model's default
								// library or is one of its special libraries. For example, if old
								// mtl X does not match the new default Y, Y is used.
								if(model == null){
									mtl = null;
								}else{
									String[] specials = mex.getSpecialMTLs();
									String defaultMTL = Model.get(model).getDefaultMTLLib();
									if(Mtllib.matches(defaultMTL, mtl) || (specials != null && Arrays.asList(specials).contains(mtl))){
										
									}else{
										mtl = defaultMTL;
									}
								}
							}
							mex.setModel(slot, model, mtl);
							// With the unified setting on, the applied mtl is copied to every
							// other non-empty slot whose model's default library matches it or
							// whose specials contain it. Slots that fail both tests keep their own
							// mtl.
							if(mtl != null && WorldEditor.me.getSettings().unifiedModelMTL.get()){
								for(int i  = 0; i < mex.getNumModelSlots(); i++){
									if(i == slot) continue;
									if(mex.getModelName(i) == null) continue;
									String[] specials = mex.getSpecialMTLs();
									String defaultMTL = mex.getModel(i).getDefaultMTLLib();
									if(Mtllib.matches(defaultMTL, mtl) || (specials != null && Arrays.asList(specials).contains(mtl))){
										mex.setModel(i, mex.getModelName(i), mtl);
									}
								}
							}
						}
					}
				}
				WorldEditor.me.endVisualOperation();
			}
			
		});
	}
	
	@Override
	public void actionPerformed(ActionEvent e){
		if(e.getSource() == unifiedMTLBox){
			// The checkbox only stores the setting; it changes nothing until the next applyValues
			// run.
			WorldEditor.me.getSettings().unifiedModelMTL.set(unifiedMTLBox.isSelected());
			return;
		}
		selfloop:
		for(int i = 0; i < modelEditor.length; i++){
			if(e.getSource() == modelEditor[i]){
				applyValues(i, true);
				int incr = 1;
				// If the next slot is described as low-poly, incr becomes 2 so the collision check
				// looks one slot further. For example, slots "main", "LowPoly", "Collision" give a
				// collision check at i + 2.
				if(target.getNumModelSlots() > i + 1 && target.getModelDescription(i + 1) != null && target.getModelDescription(i + 1).toLowerCase().contains("lowpoly")){
					incr = 2;
					String hpName = modelEditor[i].getValue();
					int index = getLowPolyModelIndex(hpName, modelList);
					if(index != -1){
						String lpModelName = modelList[index];
						final int lpModelIndex = i + 1;
						// The sibling slot is updated in a later event-queue pass, after the
						// current event has been handled.
						SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run(){
								modelEditor[lpModelIndex].setValue(lpModelName);
								applyValues(lpModelIndex, true);
							}
						});
					}
				}
				if(target.getNumModelSlots() > i + incr && target.getModelDescription(i + incr) != null && target.getModelDescription(i + incr).toLowerCase().contains("collision")){
					String hpName = modelEditor[i].getValue();
					int index = getCollisionModelIndex(hpName, modelList);
					if(index != -1){
						String collisionModelName = modelList[index];
						final int collisionModelIndex = i + incr;
						SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run(){
								modelEditor[collisionModelIndex].setValue(collisionModelName);
								applyValues(collisionModelIndex, true);
							}
						});
					}
				}
				break selfloop;
			}else if(e.getSource() == reloadButtons[i]){
				final int index = i;
				// Reloading runs on WorldEditor's queue, like the work queued by applyValues, and
				// it acts only on the target, not on the other selected objects.
				WorldEditor.me.enqueueRunnable(new Runnable(){
					@Override
					public void run(){
						forceModelReload(target, index);
					}
				});
			}else if(e.getSource() == mtlEditor[i]){
				applyValues(i, false);
				break selfloop;
			}
		}
	}

	/**
	 * Forces the given object to reload its index-th model and tries to reapply its current mtl.
	 */
	public static void forceModelReload(ModelExchangeable target, int index){
		Model model = target.getModel(index);
		if(model == null) return;
		String mtl = target.getMTL(index);
		long time = System.currentTimeMillis();
		System.out.println("Trying to remove model: " + model.fname);
		// Removing the model from the model map means the following setModel call loads it again.
		// The removed instance is marked as no longer in use.
		Model rem = Model.remove(model.fname);
		if(rem == null){
			System.err.println("Warning: Model " + model + " could not be found in the model map? \n"
					+ "It may not have been reloaded by the object.");
		}else{
			rem.isInUse = false;
		}
		// The model is first set with no mtl. The old mtl is then reapplied only if it matches the
		// reloaded model's default library or is a special library.
		target.setModel(index, model.fname, null);
		String ndm = target.getModel(index).getDefaultMTLLib();
		if(!Mtllib.matches(ndm, mtl) && (target.getSpecialMTLs() == null || !Arrays.asList(target.getSpecialMTLs()).contains(mtl))){
			System.out.println("Failed to reapply mtl: " + mtl);
		}else{
			target.setModel(index, model.fname, mtl);
		}
		target.transformationChanged((byte) 8);
		System.out.println("Reloaded " + model.fname + " in " + (System.currentTimeMillis() - time) + " ms.");
	}
	
	/**
	 * Checks whether the given high poly model has a corresponding low poly version.
	 * 
	 * @param hpName  the load name of the high poly model
	 * @param list  the list of all accessible models
	 * @return the index of the corresponding low poly model if it exists, -1 otherwise
	 */
	public static int getLowPolyModelIndex(String hpName, String[] list){
		if(hpName == null || !Model.isSupported(hpName)) return -1;
		// e is the index of the dot before the extension. For "tree2.obj", e is 5, so the first
		// try is "tree2LowPoly.obj". If that is not in the list, trailing digits are stripped and
		// "treeLowPoly.obj" is tried.
		int e = hpName.length() - (Calc.getExtension(hpName).length() + 1);
		String baseName = hpName.substring(0, e);
		String lpName = baseName + "LowPoly" + hpName.substring(e);
		int index = Arrays.asList(list).indexOf(lpName);
		if(index == -1){
			lpName = baseName.replaceAll("\\d*$", "") + "LowPoly" + hpName.substring(e);
			index = Arrays.asList(list).indexOf(lpName);
		}
		return index;
	}
	
	/**
	 * Checks whether the given model has a corresponding collision model.
	 * 
	 * @param hpName  the load name of the main model
	 * @param list  the list of all accessible models
	 * @return the index of the corresponding collision model if it exists, -1 otherwise
	 */
	public static int getCollisionModelIndex(String hpName, String[] list){
		// The same two-step name lookup as getLowPolyModelIndex, but with the suffix "Collisions".
		// For example, "rock3.obj" tries "rock3Collisions.obj", then "rockCollisions.obj".
		if(hpName == null || !Model.isSupported(hpName)) return -1;
		int e = hpName.length() - (Calc.getExtension(hpName).length() + 1);
		String baseName = hpName.substring(0, e);
		String collisionsName = baseName + "Collisions" + hpName.substring(e);
		int index = Arrays.asList(list).indexOf(collisionsName);
		if(index == -1){
			collisionsName = baseName.replaceAll("\\d*$", "") + "Collisions" + hpName.substring(e);
			index = Arrays.asList(list).indexOf(collisionsName);
		}
		return index;
	}

	@Override
	protected void setSubcomponentsEnabled(boolean en){
		int num = target.getNumModelSlots();
		for(int i = 0; i < num; i++){
			modelEditor[i].setEnabled(en);
			// The mtl controls also require a target that is not destroyed and a model in the
			// slot. The reload buttons are not touched here.
			mtlLabel[i].setEnabled(en && !target.isDestroyed() && target.getModelName(i) != null);
			mtlEditor[i].setEnabled(en && !target.isDestroyed() && target.getModelName(i) != null);
		}
	}
}
