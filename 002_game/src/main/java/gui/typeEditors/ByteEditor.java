/*
 * Edits a Byte through FixedPointEditor's int-backed text field. getValue narrows the stored int
 * with a byte cast, and setValue widens the byte back into it without notifying listeners.
 */
package gui.typeEditors;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

/**
 * An editor for the type Byte.
 *
 */
public class ByteEditor extends FixedPointEditor<Byte> implements ActionListener, FocusListener {

	private static final long serialVersionUID = 6195335893738468963L;

	/**
	 * Constructor
	 *
	 * @param initialValue
	 */
	public ByteEditor(byte initialValue) {
		super(initialValue);
	}

	@Override
	public Byte getValue() {
		return (byte)value;
	}

	@Override
	public void setValue(Byte val) {
		setValue(val.byteValue(), false);
	}
}
