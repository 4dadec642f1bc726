package gui.typeEditors;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Class for presenting the user with a list of explicit values to choose from.
 *
 * @param <T> The type of values available
 *
 */
public class ConstantEditor<T> extends TypeEditor<T> implements ActionListener {

	static final long serialVersionUID = 2704835030524222876L;

	/**
	 * Sentinel entry that shows "null" in the combo box, because the box cannot show a real null
	 * item.
	 */
	static final Object NULL = new Object() {
		@Override
		public String toString() {
			return "null";
		}
	};

	JComboBox box;

	T value;

	boolean ignoreEvents = false;
	boolean nullAllowed;

	Color origcolor;

	/**
	 * Constructor
	 *
	 * @param initialValue
	 * @param constants
	 * @param allowNull @see #setConstants(Object[], boolean)
	 */
	public ConstantEditor(T initialValue, T[] constants, boolean allowNull) {
		value = initialValue;
		setConstants(constants, allowNull);
	}

	/**
	 * Replaces the types of constants being editted. If the last value selected
	 * is still valid, it will be maintained as the value of this field
	 * immediately after this invocation.
	 *
	 * @param constants
	 * @param allowNull If {@code true}, one of the selectable values will be displayed as null
	 */
	public void setConstants(T[] constants, boolean allowNull) {
		nullAllowed = allowNull;

		// Keeps the previous value only if the new constants contain an equal entry. Otherwise val
		// stays null.
		T val = null;
		if (value != null) {
			for (final T s : constants) {
				if (s.equals(value)) {
					val = s;
				}
			}
		}
		if (box == null) {
			box = new JComboBox(constants);
			origcolor = box.getBackground();
			add(box);
			box.addActionListener(this);
		} else {
			final ComboBoxModel bModel = new DefaultComboBoxModel(constants);
			box.setModel(bModel);
		}
		// When null is allowed the sentinel is appended and val may stay null. Otherwise it falls
		// back to the first constant, and an empty array throws.
		if (nullAllowed) {
			box.addItem(NULL);
		} else if (val == null) {
			if (constants.length == 0) {
				val = null;
				// Always true here, since this branch runs only when null is not allowed.
				if (!nullAllowed) {
					throw new IllegalStateException("No allowable items!");
				}
			} else {
				val = constants[0];
			}
		}
		setValue(val, false);
	}

	private void setValue(T val, boolean fire) {
		// A null value is rejected unless null is allowed.
		if (val == null && !nullAllowed) {
			throw new IllegalArgumentException("This string cannot be null");
		}
		final T pVal = value;
		Object found;
		ignoreEvents = true;
		if (val != null) {
			found = null;
			for (int i = 0; i < box.getItemCount(); ++i) {
				if (box.getItemAt(i).equals(val)) {
					found = box.getItemAt(i);
				}
			}
			// A value not in the list is silently ignored; the old selection and value remain.
			if (found == null) {
				ignoreEvents = false;
				return;
			}
		} else {
			found = NULL;
		}
		box.setSelectedItem(found);
		box.repaint();
		value = val;
		ignoreEvents = false;
		// Null-safe check: a change from null to non-null counts, and otherwise equals decides.
		if (fire && (pVal==null ? value != null : !pVal.equals(value))) {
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
			final Object val = box.getItemAt(box.getSelectedIndex());
			if (val == NULL) {
				setValue(null, true);
			} else {
				setValue((T)val, true);
			}
		} catch (final IllegalArgumentException e) {
			flash(Color.RED);
			// Recovery selects the first item and does fire, unlike the other editors' recovery
			// paths.
			final Object val = box.getItemAt(0);
			if (val == NULL) {
				setValue(null, true);
			} else {
				setValue((T)val, true);
			}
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

	/**
	 * Accessor for advanced editors.
	 *
	 * @return The index of the selected item in the combobox for this editor
	 */
	public int getSelectedIndex() {
		return box.getSelectedIndex();
	}

	@Override
	public void setToolTipTextToSubComponents(String text) {
		box.setToolTipText(text);
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		box.setEnabled(en);
	}

	/**
	 * 
	 * @return The number of items selectable by this editor.
	 */
	public int getNumValues(){
		// The count includes the null sentinel when null is allowed.
		return box.getItemCount();
	}

	@Override
	public boolean shouldGrowHeight() {
		return true;
	}
}
