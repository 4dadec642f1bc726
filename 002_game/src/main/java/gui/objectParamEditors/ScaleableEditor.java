/*
 * Shows three numeric fields for an object's x, y and z scale, with auto-apply, apply and reset
 * buttons, laid out on a GridBagLayout. With auto-apply on, any field action writes all three
 * values to the target through a queued SCALE transformation. With it off, values wait until Apply
 * is pressed, and Reset reloads them from the target. The auto-apply state is read from and saved
 * to the WorldEditor settings, and Apply and Reset are enabled only while auto-apply is off.
 */
package gui.objectParamEditors;

import game.WorldEditor;

import gui.typeEditors.DoubleEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToggleButton;

import main.Main;

import mechanics.editor.Scaleable;

/** Edits an object's scaling factors. */
public class ScaleableEditor extends ObjectParamEditor<Scaleable> implements ActionListener{
	
	private static final long serialVersionUID = -3331004894340079994L;
	
	final DoubleEditor xScaleEditor, yScaleEditor, zScaleEditor;
	final JButton applyButton, resetButton;
	final JToggleButton autoApplyButton;
	
	/** Used so the resetFields method does not execute while the fields are being set. */
	private boolean isSettingValue = false;
	
	public ScaleableEditor(Scaleable target) {
		super(target);
		
		setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 0.0;
		// The title spans all three columns; later rows reset gridwidth to 1 so that each field
		// and each button takes one column.
		c.gridwidth = 3;

		add(new JLabel("Edit pivot object's scale[S]"), c);
		
		c.gridwidth = 1;
		c.gridy++;
		c.gridx = 0;
		
		xScaleEditor = new DoubleEditor(target.getXScale(), 1.0);
		xScaleEditor.addActionListener(this);
		add(xScaleEditor, c);
		
		c.gridx++;
		yScaleEditor = new DoubleEditor(target.getYScale(), 1.0);
		yScaleEditor.addActionListener(this);
		add(yScaleEditor, c);
		
		c.gridx++;
		zScaleEditor = new DoubleEditor(target.getZScale(), 1.0);
		zScaleEditor.addActionListener(this);
		add(zScaleEditor, c);
		
		c.gridy++;
		c.gridx = 0;
		
		autoApplyButton = new JToggleButton("Auto-apply", WorldEditor.me.getSettings().autoApplyScale.get());
		autoApplyButton.addActionListener(this);
		add(autoApplyButton, c);
		
		c.gridx++;
		applyButton = new JButton("Apply values");
		applyButton.setEnabled(!autoApplyButton.isSelected());
		applyButton.addActionListener(this);
		add(applyButton, c);
		
		c.gridx++;
		resetButton = new JButton("Reset fields");
		resetButton.setEnabled(!autoApplyButton.isSelected());
		resetButton.addActionListener(this);
		add(resetButton, c);
		
		// The last row has weighty 1.0 and holds a filler that absorbs extra vertical space, which
		// keeps the controls packed at the top.
		c.gridx = 0;
		c.gridy++;
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.BOTH;
		
		Dimension d = Main.scaler.dimension(1, 1);
		add(new Box.Filler(d,d,d), c);
	}

	@Override
	public void parametersChanged(byte mask) {
		// Only bit 2 of the mask refreshes the fields; for example, mask 1 alone leaves them
		// untouched.
		if((mask & 2) != 0 && !isSettingValue)
			resetFields();
	}
	
	private void resetFields() {
		xScaleEditor.setValue((double)target.getXScale());
		yScaleEditor.setValue((double)target.getYScale());
		zScaleEditor.setValue((double)target.getZScale());
	}
	
	private void applyValues() {
		WorldEditor.me.enqueueRunnable(new Runnable() { public void run() {
			WorldEditor.me.startTransformation(WorldEditor.Trans.SCALE);
			// All three values are narrowed from double to float and set together, so one
			// transformation records the whole scale even when only one field was edited.
			target.setScale(
					(float)xScaleEditor.getValue().doubleValue(),
					(float)yScaleEditor.getValue().doubleValue(),
					(float)zScaleEditor.getValue().doubleValue());
			WorldEditor.me.endCurrentTransformation(false);
		}});
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		
		if (o == xScaleEditor || o == yScaleEditor || o == zScaleEditor) {
			if(autoApplyButton.isSelected())
				applyValues();
		} else if (o == applyButton) {
			applyValues();
		} else if (o == resetButton) {
			resetFields();
		} else if (o == autoApplyButton) {
			WorldEditor.me.getSettings().autoApplyScale.set(autoApplyButton.isSelected());
			
			// Switching auto-apply on applies the current fields at once, so values typed while it
			// was off take effect immediately.
			if(autoApplyButton.isSelected())
				applyValues();
			
			applyButton.setEnabled(!autoApplyButton.isSelected());
			resetButton.setEnabled(!autoApplyButton.isSelected());
		}
	}

	@Override
	protected void setSubcomponentsEnabled(boolean en) {
	
		xScaleEditor	.setEnabled(en);
		yScaleEditor	.setEnabled(en);
		zScaleEditor	.setEnabled(en);
		autoApplyButton	.setEnabled(en);
		// Reset and Apply stay disabled while auto-apply is on, even when en is true, matching the
		// state set in the constructor and in actionPerformed.
		resetButton		.setEnabled(en	&& !autoApplyButton.isSelected());
		applyButton		.setEnabled(en	&& !autoApplyButton.isSelected());
	}

}
