/*
 * Builds one labeled row per custom parameter of the target and picks each row's editor from the
 * value's type and the annotations on its enum constant. The editors and params arrays are
 * index-matched, so index i in both refers to one parameter. When an editor fires, its value
 * becomes an undoable CustomOperation, run inside a queued WorldEditor runnable. A parameter
 * notification with bit 0x10 set reloads every editor's value and enabled state from the target.
 */
package gui.objectParamEditors;

import game.WorldEditor;
import game.esoteric.PythonScript;

import gui.EditorUI;
import gui.typeEditors.PythonEditor;
import gui.typeEditors.TypeEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JLabel;

import main.Main;

import mechanics.SP;
import mechanics.editor.Customizable;
import mechanics.editor.Operation;

import util.NullTuple;

public class CustomizableEditor extends ObjectParamEditor<Customizable> implements ActionListener {
	private static final long serialVersionUID = -3331001894340079008L;
	
	final TypeEditor<?> [] editors;
	final Enum<?> [] params;
	
	public CustomizableEditor(Customizable target, EditorUI editorUI) {
		super(target);
		setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
	    c.gridx = 0;
	    c.gridy = 0;
	    c.gridheight = 1;
	    c.gridwidth = 2;
	    c.weightx = 1;
	    c.fill = GridBagConstraints.BOTH;
	    add(new JLabel("Change the pivot object's custom parameters"), c);
	    
	    c.gridy++;
	    
	    params = target.getParameterNames();
	    editors = new TypeEditor<?> [params.length];
	    // Becomes true once any editor asks for extra height, and then no bottom filler is added.
	    boolean hasUsedVerticalSpace = false;
	    
	    for (int i = 0; i < params.length; i++) {
	    	c.gridwidth = 1;
		    c.weightx = 0;
		    c.weighty = 0;
	    	c.gridx = 0;
	    	
	    	Enum<?> pEnum = params[i];
			SP annotationSet;
			try {
				// Reads the annotations of the enum constant's field, looked up by its name; any
				// reflection failure prints a warning and falls back to an SP built from null.
				annotationSet = new SP(pEnum.getClass().getField(pEnum.name()).getAnnotations());
			}
			catch (Exception e) {
				System.err.println("Warning: Unexpected error in generating annotationSet for " + pEnum);
				annotationSet = new SP(null);
			}
			
			String pName = annotationSet.getParameterName();
    	
    		if (pName == null) {
    			// When no parameter-name annotation is present, the label falls back to the
    			// constant's toString().
    			pName = pEnum.toString();
    		}
	    	add(new JLabel(pName), c);
	    	c.gridx++;
	    	
	    	c.weightx = 1;
	    	Object value = target.getParameterValue(params[i]);
	    	if (value == null) {
	    		throw new RuntimeException("Error: " + params[i] + " was null for " + target + ". " +
	    				"Custom parameter cannot be null!");
	    	}
	    	else {
	    		// A Python editor is used only when all three conditions hold: the target is a
	    		// PythonScript, the value is a String and the constant carries SP.Python;
	    		// otherwise the generic factory chooses an editor by the value's class.
	    		if (target instanceof PythonScript && value instanceof String
	    			&& annotationSet.contains(SP.Python.class)) {
	    			editors[i] = new PythonEditor((PythonScript) target, (String)value);
	    		}
	    		else
	    			editors[i] = TypeEditor.getEditor(value.getClass(), value, annotationSet, editorUI);
	    	}
	        editors[i].setEnabled(target.isParameterEnabled(params[i]));
	        editors[i].addActionListener(this);
	        
	        if (editors[i].shouldGrowHeight()) {
	        	hasUsedVerticalSpace = true;
	        	// A growing editor takes the row's vertical weight; weighty is reset to 0 at the
	        	// start of the next row.
	        	c.weighty = 1;
	        }
	        
	        add(editors[i], c);
	        c.gridy++;
	    }
	    
	    if (!hasUsedVerticalSpace) {
	    	c.gridx = 0;
	    	// Have to use filler to keep components rendered at the top before anything else
		    c.gridwidth = 1;
		    c.weighty = 1;
		    c.weightx = 0;
		    c.fill = GridBagConstraints.BOTH;
		    Dimension d = Main.scaler.dimension(1, 1);
		    add(new Box.Filler(d, d, d), c);
	    }
	}
	
	@Override
	public void parametersChanged(byte mask) {
		if ((mask & 0x10) != 0)
			resetFields();
	}
		
	private void resetFields() {
		for (int i = 0; i < editors.length; i++) {
			editors[i].setObjectValue(target.getParameterValue(params[i]));
			editors[i].setEnabled(target.isParameterEnabled(params[i]));
		}
	}

	private void applyValues(final int paramIndex) {
		WorldEditor.me.enqueueRunnable(new Runnable() {
			@Override
			public void run() {
				Object val = editors[paramIndex].getValue();
				// The forward operation carries the new value; the inverse is the two-argument
				// CustomOperation, or NO_OPERATION when the value is a NullTuple. Both are built
				// before execute runs.
				WorldEditor.me.execute(
					new Operation.CustomOperation(target, params[paramIndex], val),
					val instanceof NullTuple ? Operation.NO_OPERATION :
					new Operation.CustomOperation(target, params[paramIndex]),
					"Parameter " + params[paramIndex] + " changed to " + val,
					true);
			}
		});
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		for (int i = 0; i < editors.length; i++)
			if (e.getSource() == editors[i])
				applyValues(i);
	}
	@Override
	protected void setSubcomponentsEnabled(boolean en) {
		// An editor stays disabled while the target reports its parameter as disabled, even when
		// the panel itself is enabled.
		for (int i = 0; i < editors.length; i++)
			editors[i].setEnabled(en && target.isParameterEnabled(params[i]));
	}
	
	@Override
	public void destroy() {
		super.destroy();
		
		for (int i = 0; i < editors.length; i++)
			editors[i].destroy();
	}

}
