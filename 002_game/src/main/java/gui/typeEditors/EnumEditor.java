/*
 * Presents every constant of an enum type in a combo box and reports the chosen constant to
 * TypeEditor's action listeners. A user selection reaches actionPerformed, then parseValue, then
 * setValue with firing on. Listeners are notified and the box flashes green only when a different
 * constant is chosen. A null selection is rejected with IllegalArgumentException. parseValue
 * catches it, flashes red and falls back to the first constant without notifying anyone.
 */
package gui.typeEditors;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import util.EnumUtil;

/**
 * A field for editing enum values which is part of the {@code Enum} class.
 * 
 * @param <T> The type of enum being represented
 *
 */
public class EnumEditor<T extends Enum<T>> extends TypeEditor<T> implements ActionListener {

	static final long serialVersionUID = 2704835030524222876L;

	JComboBox box;

	T value;

	boolean ignoreEvents = false;

	Color origcolor;

	/**
	 * Constructor
	 *
	 * @param initialValue 
	 */
	public <S extends T> EnumEditor(S initialValue) {
		// getDeclaringClass yields the enum type itself even when the initial constant has its own
		// class body, so the list holds every sibling constant.
		final Enum[] values = EnumUtil.getEnumConstants(initialValue.getDeclaringClass());
		box = new JComboBox(values);

		origcolor = box.getBackground();
		doNotFireEvents = true;
		setValue(initialValue);
		doNotFireEvents = false;
		add(box);
		box.addActionListener(this);
	}

	private void setValue(T val, boolean fire) {
		if (val == null) {
			throw new IllegalArgumentException("This enum cannot be null");
		}
		final T pVal = value;
		value = val;
		// JComboBox.setSelectedItem can raise an action event. This flag keeps that event from
		// being treated as a user pick.
		ignoreEvents = true;
		box.setSelectedItem(val);
		ignoreEvents = false;
		// Identity comparison is enough here because each enum constant is a single instance.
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

	@SuppressWarnings("unchecked")
	private void parseValue() {
		try {
			final Enum val = (Enum) box.getItemAt(box.getSelectedIndex());
			setValue((T) val, true);
		} catch (final IllegalArgumentException e) {
			flash(Color.RED);
			Enum val = (Enum) box.getItemAt(0);
			setValue((T) val);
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
	public T getValue() {
		return value;
	}

	@Override
	public void setValue(T val) {
		setValue(val, false);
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
