/*
 * Holds an int in a text field and commits the typed text when Enter is pressed or focus leaves
 * the field. parseValue accepts decimal, hex written as "0x", "-0x" or "#", and binary written as
 * "0b". A successful parse goes through setValue, which rewrites the text and notifies listeners
 * with a green flash only when the number changed. On NumberFormatException the field flashes red
 * and the last good value is redrawn without notifying. Subclasses convert between their boxed
 * type and this shared int.
 */
package gui.typeEditors;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import util.Calc;

/**
 * An abstract class for editing a fixed point (int-precision) number.
 *
 * @param <T>
 *
 */
public abstract class FixedPointEditor<T> extends TypeEditor<T> implements ActionListener, FocusListener {

	static final long serialVersionUID = 2704835030524222876L;

	@SuppressWarnings("javadoc")
	JTextField field;

	@SuppressWarnings("javadoc")
	int value;

	@SuppressWarnings("javadoc")
	boolean ignoreEvents = false;

	@SuppressWarnings("javadoc")
	Color origcolor;

	/**
	 * Constructor
	 *
	 * @param initialValue
	 */
	public FixedPointEditor(int initialValue) {

		field = new JTextField();
		origcolor = field.getBackground();
		field.setColumns(8);
		setValue(initialValue, false);
		add(field);
		field.addActionListener(this);
		field.addFocusListener(this);
	}

	/**
	 * 
	 * @param val
	 * @param fire Whether to notify listeners if the value changed
	 */
	protected void setValue(int val, boolean fire) {
		final int pVal = value;
		value = val;
		// Raised while the text is rewritten, so events caused by that rewrite do not trigger
		// another parse.
		ignoreEvents = true;
		// The caret position is saved before the text is replaced and restored afterwards, so the
		// cursor stays near where the user was typing.
		final int ppos = field.getCaretPosition();
		field.setText( String.valueOf(val) );
		field.setCaretPosition( Calc.limit(ppos, 0, field.getText().length()+1) );
		ignoreEvents = false;
		if (fire && pVal != value) {
			fireActionEvents();
			flash(Color.GREEN);
		}
	}

	@Override
	public void focusGained(FocusEvent e) {}

	/**
	 * Leaving the field commits its text just as Enter does, so an edit is not lost when the user
	 * clicks elsewhere.
	 */
	@Override
	public void focusLost(FocusEvent e) {
		if (!ignoreEvents) {
			parseValue();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!ignoreEvents) {
			parseValue();
		}
	}

	private void parseValue() {
		try {
			setValue(parseInt(field.getText()), true);
		} catch (final NumberFormatException e) {
			flash(Color.RED);
			// Redrawing the stored value discards the unparsable text.
			setValue(value, false);
		}
	}

	@SuppressWarnings("boxing")
	private int parseInt(String text) throws NumberFormatException {
		if (text.startsWith("0x")) {
			return Integer.parseInt(field.getText().substring(2), 16);
		} else if (text.startsWith("-0x")) {
			return -Integer.parseInt(field.getText().substring(3), 16);
		} else if (text.startsWith("#")) {
			return Integer.parseInt(field.getText().substring(1), 16);
		} else if (text.startsWith("0b")) {
			return Integer.parseInt(field.getText().substring(2), 2);
		} else {
			return Integer.parseInt(field.getText());
		}
	}

	synchronized void color(Color color) {
		field.setBackground(color);
	}

	private void flash(Color color) {
		color(color);
		flashThread(new Runnable() {
			@Override
			public void run() {
				color(origcolor);
			}
		}, 33);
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
