/*
 * Wraps a single check box so a boolean can be edited and reported through TypeEditor's action
 * listeners. A user click reaches actionPerformed, which goes through parseValue into setValue
 * with firing on. Listeners are notified and the box flashes green only when the new state differs
 * from the stored one. Programmatic setValue updates the box silently.
 */
package gui.typeEditors;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import main.Main;

/**
 * A field for editing boolean values.
 * Use {@link #addActionListener(ActionListener)} to retrieve the value of created instances.
 *
 */
public class BooleanEditor extends TypeEditor<Boolean> implements ActionListener {

	static final long serialVersionUID = 2704835030524222876L;

	@SuppressWarnings("javadoc")
	JCheckBox box;

	/**
	 * Last accepted state; setValue compares against it to decide whether anything changed.
	 */
	@SuppressWarnings("javadoc")
	boolean value;

	/**
	 * Raised while setValue updates the box, so any action event caused by that update is not
	 * treated as a user click.
	 */
	@SuppressWarnings("javadoc")
	boolean ignoreEvents = false;

	/**
	 * Captured before any flash, so the flash can restore the box's normal background.
	 */
	@SuppressWarnings("javadoc")
	Color origcolor;

	/**
	 * Constructor
	 *
	 * @param initialValue
	 */
	public BooleanEditor(boolean initialValue) {

		box = Main.scaler.createJCheckBox(null, initialValue);
		origcolor = box.getBackground();
		// The initial value is applied with firing off, so construction notifies nobody.
		setValue(initialValue, false);
		add(box);
		// Registered last, so setting the initial state cannot run parseValue.
		box.addActionListener(this);
	}

	private void setValue(boolean val, boolean fire) {
		final boolean pVal = value;
		value = val;
		ignoreEvents = true;
		box.setSelected(val);
		ignoreEvents = false;
		// For example, clicking an unticked box stores true against a previous false, so listeners
		// fire once. Re-applying the same value fires nothing.
		if (fire && pVal != value) {
			fireActionEvents();
			flash(Color.GREEN);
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
			setValue(box.isSelected(), true);
		} catch (final NumberFormatException e) {
			flash(Color.RED);
			setValue(value);
		}
	}

	synchronized void color(Color color) {
		box.setBackground(color);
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
	public Boolean getValue() {
		return value;
	}

	@Override
	public void setValue(Boolean val) {
		setValue(val.booleanValue(), false);
	}

	@Override
	public void setToolTipTextToSubComponents(String text) {
		box.setToolTipText(text);
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		box.setEnabled(en);
	}
}
