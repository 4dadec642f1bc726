/*
 * Edits an Integer with FixedPointEditor's text field, which already stores an int. Values pass
 * through by boxing and unboxing only, and setValue never notifies listeners.
 */
package gui.typeEditors;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

/**
 * An editor for the type Integer.
 *
 */
public class IntegerEditor extends FixedPointEditor<Integer> implements ActionListener, FocusListener {

	private static final long serialVersionUID = 9154973446287768715L;

	/**
	 * Constructor
	 *
	 * @param initialValue
	 */
	public IntegerEditor(int initialValue) {
		super(initialValue);
	}

	@Override
	public Integer getValue() {
		return value;
	}

	@Override
	public void setValue(Integer val) {
		setValue(val.intValue(), false);
	}
}
