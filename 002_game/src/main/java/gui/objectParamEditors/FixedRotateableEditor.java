/*
 * Edits a rotation about a fixed axis. The panel has a header, then a row with the read-only axis,
 * an angle editor and the raw radian value, then a filler row. An angle edit is applied inside a
 * queued WorldEditor runnable as a rotation transformation. The angle editor and the radian label
 * are refreshed from the target only when a notification with bit 4 set arrives.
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
import javax.swing.JLabel;

import main.Main;

import mechanics.editor.FixedRotateable;

public class FixedRotateableEditor extends ObjectParamEditor<FixedRotateable> implements ActionListener {
	private static final long serialVersionUID = -3331004894340079994L;
	
	final DoubleEditor angleEditor;
	final JLabel radianLabel;
	
	public FixedRotateableEditor(FixedRotateable target) {
		super(target);
		
		setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 0;
		
		c.gridwidth = 3;
		add(new JLabel("Edit pivot object's rotation[R]"), c);
		
		c.gridwidth = 1;
		c.gridy++;
		c.gridx = 0;
		add(new JLabel("Fixed axis: " + WorldEditor.threeDecimal.format(target.getAxisX())
				+ ", " + WorldEditor.threeDecimal.format(target.getAxisY())
				+ ", " + WorldEditor.threeDecimal.format(target.getAxisZ())), c);
		c.gridx++;
		// Display scale: radians to degrees
		angleEditor = new DoubleEditor(target.getRotation(), 57.295780181884766);
		angleEditor.addActionListener(this);
		add(angleEditor, c);
		
		c.gridx++;
		radianLabel = new JLabel("("+WorldEditor.threeDecimal.format(target.getRotation())+")");
		add(radianLabel, c);
		
		c.gridx = 0;
		c.gridy++;
	    // The filler row takes all spare height, so the controls above it stay at the top.
	    c.weighty = 1;
	    c.weightx = 1;
	    c.fill = GridBagConstraints.BOTH;
	    Dimension d = Main.scaler.dimension(1, 1);
	    add(new Box.Filler(d, d, d), c);
	}
	
	@Override
	public void parametersChanged(byte mask) {
		if ((mask & 4) != 0) {
			angleEditor.setValue(target.getRotation());
			radianLabel.setText("(" + WorldEditor.threeDecimal.format(target.getRotation()) + ")");
		}
	}
		
	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == angleEditor) {
			WorldEditor.me.enqueueRunnable(new Runnable() {
				@Override
				public void run() {
					// setRotation is placed between startTransformation and
					// endCurrentTransformation, so the change is handled as one rotation
					// transformation.
					WorldEditor.me.startTransformation(WorldEditor.Trans.ROTATION);
					target.setRotation(angleEditor.getValue());
					WorldEditor.me.endCurrentTransformation(false);
				}
			});
		}
	}
	
	@Override
	protected void setSubcomponentsEnabled(boolean en) {
		angleEditor.setEnabled(en);
	}

}
