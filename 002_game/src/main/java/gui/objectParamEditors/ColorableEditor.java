/*
 * Edits the color of the selected objects through one color control, seeded from the target's
 * color. A change in the control is applied, inside a queued WorldEditor runnable, to every
 * selected Colorable, and a parameter notification with bit 8 set loads the target's color back
 * into the control.
 */
package gui.objectParamEditors;

import game.WorldEditor;

import gui.VerticalLayout;
import gui.typeEditors.ColorEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

import mechanics.editor.Colorable;
import mechanics.editor.Placeable;

public class ColorableEditor extends ObjectParamEditor<Colorable> implements ActionListener {
	private static final long serialVersionUID = -3331004894340079994L;
	
	final ColorEditor colorEditor;
	
	public ColorableEditor(Colorable target) {
		super(target);
		
		setLayout(new VerticalLayout(5, 3));
		
		add(new JLabel("Change the object color"));
		
		// The control gets a clone of the target's color, not the target's own instance.
		colorEditor = new ColorEditor(target.getColor().clone());
		colorEditor.addActionListener(this);
		add(colorEditor);
	}
	
	@Override
	public void parametersChanged(byte mask) {
		if ((mask & 8) != 0)
			resetFields();
	}
		
	private void resetFields() {
		colorEditor.setValue(target.getColor().clone());
	}

	private void applyValues() {
		WorldEditor.me.enqueueRunnable(new Runnable() {
			@Override
			public void run() {
				WorldEditor.me.startVisualOperation();
				
				// Applies to all selected Colorables, not only the target, and each object
				// receives its own clone of the edited value.
				for (Placeable p : WorldEditor.me.getSelectedObjects())
					if (p instanceof Colorable) {
						((Colorable)p).setColor(colorEditor.getValue().clone());
					}
				
				WorldEditor.me.endVisualOperation();
			}
		});
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		assert (e.getSource() == colorEditor);
		applyValues();
	}
	
	@Override
	protected void setSubcomponentsEnabled(boolean en) {
		colorEditor.setEnabled(en);
	}

}
