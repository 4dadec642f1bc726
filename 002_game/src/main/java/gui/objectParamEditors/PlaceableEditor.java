/*
 * Builds a Swing panel that edits a placeable object's name and position, and adds further fields
 * for motion axis, obstruction, friction, slack, depth and visibility depending on which
 * interfaces the target implements. Fields that only some targets have are created only for a
 * matching target and are left null otherwise. The depth and visibility fields always exist, but
 * they are disabled when the target lacks the interface. Each field reports edits to
 * actionPerformed, which queues a runnable on WorldEditor.me that wraps the change in a
 * transformation or in an undoable operation and its inverse. parametersChanged copies the
 * target's current values back into the fields for the bits set in its mask.
 */
package gui.objectParamEditors;

import game.WorldEditor;
import game.environment.World;
import game.esoteric.Checkpoint;

import gui.VerticalLayout;
import gui.typeEditors.BooleanEditor;
import gui.typeEditors.DoubleEditor;
import gui.typeEditors.EnumEditor;
import gui.typeEditors.IntegerEditor;
import gui.typeEditors.StringEditor;
import gui.typeEditors.V3DEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import mechanics.AABB;
import mechanics.CaveLinkable;
import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.RegisteredTerrain;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;

/** Edits object name and pivot position. */
public class PlaceableEditor extends ObjectParamEditor<Placeable> implements ActionListener{
		
	
	private static final long serialVersionUID = -3331004894340079993L;
	

	/**
	 * These editors are final and each is assigned once in the constructor; the optional ones hold
	 * null when the target lacks the matching interface, and actionPerformed identifies which one
	 * fired by comparing references against these fields.
	 */
	final IntegerEditor depthEditor;
	final BooleanEditor visibleEditor;
	final StringEditor nameEditor;
	final V3DEditor positionEditor;
	final DoubleEditor slackEditor;
	final DoubleEditor frictionEditor;
	final EnumEditor<Obstruction> obstructionEditor;
	final EnumEditor<MotionAxis> motionAxisEditor;
	
	
	public PlaceableEditor(Placeable target) {
		super(target);
		
			
		setLayout(new VerticalLayout(5, 3, 1));
		
		add(new JLabel("Edit pivot object's name and location[G]"));
		add(new JLabel("Class: " + target.getClass().getSimpleName() + ", id: " + target.getID()));
		
		nameEditor = new StringEditor(target.getName(), null);
		nameEditor.addActionListener(this);
		nameEditor.setToolTipText("The object's name. Used to access the object from python scripts.");
		add(nameEditor);
		
		positionEditor = new V3DEditor(target.getPosition(), false, true, null);
		positionEditor.addActionListener(this);
		positionEditor.setToolTipText("The object's location in world space.");
		add(positionEditor);
		
		// Each optional block follows the same pattern: seed the editor from the target's current
		// value, register this panel as its listener, and place a label and the editor side by
		// side in a horizontal BoxLayout row that shares one tooltip.
		if(target instanceof AABB.MovableAABB) {
			String tip = "For movable terrain, specify on what axes the terrain may move.";
			motionAxisEditor = new EnumEditor<MotionAxis>(((AABB.MovableAABB) target).getMotionAxis());
			motionAxisEditor.addActionListener(this);
			motionAxisEditor.setToolTipText(tip);
			
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			
			JLabel l = new JLabel("Motion Axes");
			l.setToolTipText(tip);
			p.add(l);
			
			p.add(motionAxisEditor);
			add(p);
		} else {
			// The explicit null is required because the field is final; setSubcomponentsEnabled
			// checks for it before enabling the editor.
			motionAxisEditor = null;
		}
		
		if(target instanceof RegisteredTerrain.UnobstructiveTerrain) {
			String tip = "Specify whether the terrain object will not affect the camera position.";
			obstructionEditor = new EnumEditor<Obstruction>(((RegisteredTerrain.UnobstructiveTerrain) target).getObstruction());
			obstructionEditor.addActionListener(this);
			obstructionEditor.setToolTipText(tip);
			
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			
			JLabel l = new JLabel("Unobstructive");
			l.setToolTipText(tip);
			p.add(l);
			
			p.add(obstructionEditor);
			add(p);
		} else {
			obstructionEditor = null;
		}
		
		if(target instanceof RegisteredTerrain.FrictionTerrain) {
			String tip = "Specify the surface friction of the terrain object.";

			frictionEditor = new DoubleEditor(((RegisteredTerrain.FrictionTerrain) target).getFriction(), 1.0);
			frictionEditor.addActionListener(this);
			frictionEditor.setToolTipText(tip);
			
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			
			JLabel l = new JLabel("Friction");
			l.setToolTipText(tip);
			p.add(l);
			
			p.add(frictionEditor);
			add(p);
		} else {
			frictionEditor = null;
		}
		
		if(target instanceof CaveLinkable.SlackedCaveLinkable) {
			String tip = "For cave linkables, specify how far outside the shape an "
					+ "object must be to be excluded from the section.";
			slackEditor = new DoubleEditor(((CaveLinkable.SlackedCaveLinkable) target).getSlack(), 1.0);
			slackEditor.addActionListener(this);
			slackEditor.setToolTipText(tip);
			
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			
			JLabel l = new JLabel("Slack");
			l.setToolTipText(tip);
			p.add(l);
			
			p.add(slackEditor);
			add(p);
		} else {
			slackEditor = null;
		}

		
		{
			// Depth is read through Placeable itself, so the field shows a value for every target,
			// but it only takes effect for a DepthPlaceable.
			String tip = "The evalutation order. Objects with higher depth are drawn to the screen first.";
			depthEditor = new IntegerEditor(target.getDepth());
			depthEditor.addActionListener(this);
			depthEditor.setToolTipText(tip);
			
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			
			JLabel l = new JLabel("Depth");
			// For a target that is not a DepthPlaceable, both the field and its label are greyed
			// out rather than left off the panel.
			if(!(target instanceof Placeable.DepthPlaceable)) {
				depthEditor.setEnabled(false);
				l.setEnabled(false);
			}
			
			l.setToolTipText(tip);
			p.add(l);
			
			p.add(depthEditor);
			add(p);
		}
		
		{
			String tip = "Whether the object is visible";
			visibleEditor = new BooleanEditor(target.isVisible());
			visibleEditor.addActionListener(this);
			visibleEditor.setToolTipText(tip);
			
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			
			JLabel l = new JLabel("Visible");
			// Visibility follows the same rule as depth: it is shown for every target but disabled
			// unless the target is Hideable.
			if(!(target instanceof Placeable.Hideable)) {
				visibleEditor.setEnabled(false);
				l.setEnabled(false);
			}
			l.setToolTipText(tip);
			p.add(l);
			
			p.add(visibleEditor);
			add(p);
		}
	}

	/**
	 * Bit 1 refreshes only the position; bit 0x40 refreshes the name and every optional field.
	 */
	@Override
	public void parametersChanged(byte mask) {
		// Both bits can arrive in one mask; for example 0x41 refreshes the position and every
		// other field, while any other bit is ignored here.
		if((mask & 1) != 0) {
			positionEditor.setValue(target.getPosition());
		}
		if ( (mask & 0x40) != 0) {
			nameEditor.setValue(target.getName());
			
			// Each refresh repeats the instanceof test the constructor used to create the editor,
			// so the optional editor used here is never null.
			if(target instanceof AABB.MovableAABB)
				motionAxisEditor.setValue(((AABB.MovableAABB) target).getMotionAxis());
			if(target instanceof RegisteredTerrain.UnobstructiveTerrain)
				obstructionEditor.setValue(((RegisteredTerrain.UnobstructiveTerrain) target).getObstruction());
			if(target instanceof RegisteredTerrain.FrictionTerrain) {
				frictionEditor.setValue(((RegisteredTerrain.FrictionTerrain) target).getFriction());
			}
			if(target instanceof CaveLinkable.SlackedCaveLinkable)
				slackEditor.setValue(((CaveLinkable.SlackedCaveLinkable) target).getSlack());
			if(target instanceof Placeable.DepthPlaceable)
				depthEditor.setValue(((Placeable.DepthPlaceable) target).getDepth());
			if(target instanceof Placeable.Hideable)
				visibleEditor.setValue(((Placeable.Hideable) target).isVisible());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		
		// Sources are matched by reference, and an optional editor that is null cannot equal a
		// non-null event source, so its branch never runs.
		if(o == positionEditor) {
			// A position edit changes only the target, not the rest of the selection, and it sets
			// the existing position vector in place inside a TRANSLATION transformation.
			WorldEditor.me.enqueueRunnable(new Runnable() { public void run() {
				WorldEditor.me.startTransformation(WorldEditor.Trans.TRANSLATION);
				target.getPosition().set(positionEditor.getValue());
				WorldEditor.me.endCurrentTransformation(false);
			}});
		} else if (o == nameEditor) {
			WorldEditor.me.enqueueRunnable(new Runnable() { public void run() {
				
				// The old name, the unique new name and the checkpoint flag are all captured once,
				// so undo and redo replay fixed values even if the field or the map changes later.
				final String oldName = target.getName();
				// The typed text may come back from getUniqueName as a different name, so newName
				// rather than the field text is used for the operation and for its description.
				final String newName = WorldEditor.me.getUniqueName(target, nameEditor.getValue());
				// This flag is true only when a Checkpoint that is renamed is the map's initial
				// checkpoint; the initial checkpoint name then follows the rename in both
				// directions.
				final boolean initialCheckpointChanged = 
						target instanceof Checkpoint && 
						oldName.equals(World.me.getCurrentMapData().initialCheckpointName);
				
				Operation inverse = new Operation() { public void apply(WorldEditor w) throws OperationFailedException {
					target.setName(oldName);
					// 64 is the 0x40 bit that parametersChanged treats as a name change, so the
					// target refreshes, and the editor panels refresh too if this object is the
					// pivot.
					target.transformationChanged((byte) 64);
					if(target == w.getPivotObject())
						w.pivotParametersChanged((byte) 64);
					if(initialCheckpointChanged)
						World.me.setInitialCheckpoint(oldName);
				}};
				
				// op mirrors inverse exactly and differs only in which name it writes.
				Operation op = new Operation() { public void apply(WorldEditor w) throws OperationFailedException {
					target.setName(newName);
					target.transformationChanged((byte) 64);
					if(target == w.getPivotObject())
						w.pivotParametersChanged((byte) 64);
					if(initialCheckpointChanged)
						World.me.setInitialCheckpoint(newName);
				}};
				
				// Giving execute both op and inverse makes the rename undoable as one step with a
				// readable label.
				WorldEditor.me.execute(op, inverse, "Rename to \"" + newName + "\"", true);
			}});
		} else if (o == motionAxisEditor) {
			// Metadata edits, unlike position and name edits, apply to every selected object that
			// implements the interface; selected objects that do not implement it are skipped.
			WorldEditor.me.enqueueRunnable(new Runnable() { public void run() {
				WorldEditor.me.startTransformation(WorldEditor.Trans.METADATA);
				
				for(Placeable p : WorldEditor.me.getSelectedObjects()) {
					if(p instanceof AABB.MovableAABB)
						((AABB.MovableAABB) p).setMotionAxis(motionAxisEditor.getValue());
				}
				
				WorldEditor.me.endCurrentTransformation(false);
			}});
		} else if (o == obstructionEditor) {
			WorldEditor.me.enqueueRunnable(new Runnable() { public void run() {
				WorldEditor.me.startTransformation(WorldEditor.Trans.METADATA);
				
				for(Placeable p : WorldEditor.me.getSelectedObjects()) {
					if(p instanceof RegisteredTerrain.UnobstructiveTerrain)
						((RegisteredTerrain.UnobstructiveTerrain) p).setObstruction(obstructionEditor.getValue());
				}
				
				WorldEditor.me.endCurrentTransformation(false);
			}});
		} else if (o == frictionEditor) {
			// Friction follows the same selection-wide METADATA pattern, reading the field's value
			// once for each matching object.
			WorldEditor.me.enqueueRunnable(new Runnable() { public void run() {
				WorldEditor.me.startTransformation(WorldEditor.Trans.METADATA);
				
				for(Placeable p : WorldEditor.me.getSelectedObjects()) {
					if(p instanceof RegisteredTerrain.FrictionTerrain)
						((RegisteredTerrain.FrictionTerrain) p).setFriction(frictionEditor.getValue());
				}
				
				WorldEditor.me.endCurrentTransformation(false);
			}});
		} else if (o == slackEditor) {
			WorldEditor.me.enqueueRunnable(new Runnable() { public void run() {
				WorldEditor.me.startTransformation(WorldEditor.Trans.METADATA);

				for(Placeable p : WorldEditor.me.getSelectedObjects()) {
					if(p instanceof CaveLinkable.SlackedCaveLinkable)
						((CaveLinkable.SlackedCaveLinkable) p).setSlack(slackEditor.getValue());
				}
				
				WorldEditor.me.endCurrentTransformation(false);
			}});
		} else if(o == depthEditor) {
			// Depth is applied to every selected DepthPlaceable, not only to the target.
			WorldEditor.me.enqueueRunnable(new Runnable() { public void run() {
				WorldEditor.me.startTransformation(WorldEditor.Trans.METADATA);
				
				for(Placeable p : WorldEditor.me.getSelectedObjects()) {
					if(p instanceof Placeable.DepthPlaceable)
						((Placeable.DepthPlaceable) p).setDepth(depthEditor.getValue());
				}
				
				WorldEditor.me.endCurrentTransformation(false);
			}});
		} else if(o == visibleEditor) {
			// Visibility is likewise set on every selected Hideable object inside one METADATA
			// transformation.
			WorldEditor.me.enqueueRunnable(new Runnable() { public void run() {
				WorldEditor.me.startTransformation(WorldEditor.Trans.METADATA);
				
				for(Placeable p : WorldEditor.me.getSelectedObjects()) {
					if(p instanceof Placeable.Hideable)
						((Placeable.Hideable) p).setVisible(visibleEditor.getValue());
				}
				
				WorldEditor.me.endCurrentTransformation(false);
			}});
		}
	}

	@Override
	protected void setSubcomponentsEnabled(boolean en) {
		
		positionEditor.setEnabled(en);
		nameEditor.setEnabled(en);
		if(motionAxisEditor != null)
			motionAxisEditor.setEnabled(en);
		if(obstructionEditor != null)
			obstructionEditor.setEnabled(en);
		if(frictionEditor != null)
			frictionEditor.setEnabled(en);
		if(slackEditor != null)
			slackEditor.setEnabled(en);
		// Depth and visibility stay disabled when the target lacks the interface, even when en is
		// true, which keeps the panel consistent with the constructor.
		depthEditor.setEnabled(en && target instanceof Placeable.DepthPlaceable);
		visibleEditor.setEnabled(en && target instanceof Placeable.Hideable);
	}
}
