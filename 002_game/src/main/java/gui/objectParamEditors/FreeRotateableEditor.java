/*
 * Displays an object's three axis vectors in three read-only labels, with instructions to rotate
 * the object in the game window. The labels are rebuilt from the target whenever a notification
 * with bit 4 set arrives. There is nothing to enable or disable.
 */
package gui.objectParamEditors;

import game.WorldEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JLabel;

import main.Main;

import mechanics.editor.FreeRotateable;

import util.V3D;

public class FreeRotateableEditor extends ObjectParamEditor<FreeRotateable> {
	private static final long serialVersionUID = -3331004894340079994L;
	
	final JLabel xLabel;
	final JLabel yLabel;
	final JLabel zLabel;
	
	public FreeRotateableEditor(FreeRotateable target) {
		super(target);
		
		setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		// The header rows and the vector labels fill horizontally and anchor to the top, while the
		// filler row below takes the spare height.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.weightx = 1;
		c.weighty = 0;
		
		c.gridwidth = 3;
		add(new JLabel("Please edit rotation in game window[R]"), c);
		c.gridy++;
		add(new JLabel("Press X, Y or Z key to rotate around axis"), c);
		
		c.gridwidth = 1;
		c.gridy++;
		
		// Each vector label sits in its own column of the third row.
		xLabel = new JLabel("X: " + format(target.getXVector()));
		add(xLabel, c);
		c.gridx++;
		yLabel = new JLabel("Y: " + format(target.getYVector()));
		add(yLabel, c);
		c.gridx++;
		zLabel = new JLabel("Z: " + format(target.getZVector()));
		add(zLabel, c);
		
		c.gridx = 0;
		c.gridy++;
	    c.weighty = 1;
	    c.weightx = 1;
	    c.fill = GridBagConstraints.BOTH;
	    Dimension d = Main.scaler.dimension(1, 1);
	    add(new Box.Filler(d, d, d), c);
	}
	
	/**
	 * Joins the vector's x, y and z with comma separators, each value formatted with
	 * WorldEditor.threeDecimal.
	 */
	private String format(V3D v) {
		return	WorldEditor.threeDecimal.format(v.x()) + ", " +
				WorldEditor.threeDecimal.format(v.y()) + ", " +
				WorldEditor.threeDecimal.format(v.z());
	}
	
	@Override
	public void parametersChanged(byte mask) {
		if ((mask & 4) != 0) {
			xLabel.setText("X: " + format(target.getXVector()));
			yLabel.setText("Y: " + format(target.getYVector()));
			zLabel.setText("Z: " + format(target.getZVector()));
		}
	}

	@Override
	protected void setSubcomponentsEnabled(boolean en) { }
	
}
