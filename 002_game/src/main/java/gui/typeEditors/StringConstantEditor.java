package gui.typeEditors;

import java.awt.event.ActionListener;

/**
 * A GUI-based editor for a string selected from a combo box item.
 * 
 *
 */
public class StringConstantEditor extends ConstantEditor<String> implements ActionListener {
	
	/**
	 * A GUI-based editor for a string to be selected from a combo box item.
	 * 
	 * @param initialValue The initial value of this editor.
	 * @param constants The array of strings that represent the possible values that a user may select from.
	 * @param allowNull true if null values are allowed.
	 */
	public StringConstantEditor(String initialValue, String[] constants, boolean allowNull) {
		// Behaves exactly like ConstantEditor over the given strings.
		super(initialValue, constants, allowNull);
	}
	
}
