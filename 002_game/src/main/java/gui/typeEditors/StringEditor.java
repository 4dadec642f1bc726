package gui.typeEditors;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import util.Calc;

/**
 * A GUI-based editor for a string.
 * 
 *
 */
public class StringEditor extends TypeEditor<String> implements ActionListener, FocusListener {
	
	static final long serialVersionUID = 2704835030524222876L;
	JTextField field;
	String value;
	boolean ignoreEvents = false;
	Color origcolor;
	String filter;
	
	/**
	 * A GUI-based editor for a string. By default, allows any character. A character filter can be desired 
	 * using a regular expression denoted by <code>filter</code>.
	 * 
	 * @param initialValue the initial value.
	 * @param filter the regular expression matching the characters to remove from the edited String, or null for none.
	 */
	public StringEditor(String initialValue, String filter) {
		this.filter = filter;
		field = new JTextField();
		origcolor = field.getBackground();
		field.setColumns(8);
		
		setValue(initialValue, false);
		add(field);
		field.addActionListener(this);
		field.addFocusListener(this);
	}
	
	private void setValue(String val, boolean fire) {
		String pVal = value;
		// The filter runs before storing, so value and field text always agree; a null val with a
		// filter set throws.
		val = cleanse(val);
		this.value = val;
		ignoreEvents = true;
		int ppos = field.getCaretPosition();
		field.setText(val);
		// Keeps the caret near where it was, clamped to the new text length so shorter text still
		// gives a valid position.
		field.setCaretPosition(Calc.limit(ppos, 0, field.getText().length()+1));
		ignoreEvents = false;
		if(fire) {
			// Fires on a change from null to text or when the text differs; a non-null value equal
			// to the old one fires nothing.
			if(pVal == null && value!=null || !pVal.equals(value)) {
				fireActionEvents();
				flash(Color.GREEN);
			}
		}
	}
	
	private String cleanse(String val) {
		if(filter==null) return val;
		return val.replaceAll(filter, "");
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		if(!ignoreEvents) {
			parseValue();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(!ignoreEvents) {
			parseValue();
		}
	}

	private void parseValue() {
		setValue(field.getText(), true);
	}

	/**
	 * Changes the background color of the editor text field.
	 * 
	 * @param color the color.
	 */
	synchronized void color(Color color) {
		field.setBackground(color);
	}

	private void flash(Color color) {
		color(color);
		flashThread(new Runnable() {
			public void run() {
				color(origcolor);
			}
		}, 33);
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String val) {
		setValue(val, false);
	}
	
	@Override
	public void setToolTipTextToSubComponents(String text) {
		field.setToolTipText(text);
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		field.setEnabled(en);
	}

}
