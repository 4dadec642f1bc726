/*
 * Edits a Long through FixedPointEditor, whose stored value is an int. Longs are converted with an
 * (int) cast on the way in and widened back with Long.valueOf on the way out.
 */
package gui.typeEditors;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

/**
 * An editor for the type Long.
 *
 */
public class LongEditor extends FixedPointEditor<Long> implements ActionListener, FocusListener {

	private static final long serialVersionUID = 6195335893738468964L;

	/**
	 * Constructor
	 *
	 * @param initialValue 
	 */
	public LongEditor(long initialValue) {
		super((int)initialValue);
	}

	@Override
	public Long getValue() {
		return Long.valueOf(value);
	}

	@Override
	public void setValue(Long val) {
		setValue((int)val.longValue(), false);
	}
}
