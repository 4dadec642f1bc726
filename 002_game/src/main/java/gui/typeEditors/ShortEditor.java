package gui.typeEditors;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

/**
 * A GUI-based editor for a short value.
 * 
 *
 */
public class ShortEditor extends FixedPointEditor<Short> implements ActionListener, FocusListener {
	
	private static final long serialVersionUID = 6195335893738468965L;

	/**
	 * A GUI-based editor for a short value.
	 * 
	 * @param initialValue the initial value.
	 */
	public ShortEditor(short initialValue) {
		super(initialValue);
	}
	
	@Override
	public Short getValue() {
		// Narrows the stored value to short, dropping any higher bits.
		return (short)value;
	}

	@Override
	public void setValue(Short val) {
		// Throws on null because of unboxing.
		setValue(val.shortValue(), false);
	}
	
}
