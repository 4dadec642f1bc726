/*
 * Shows one button labelled with the Greek epsilon for the NullTuple type. The editor keeps the
 * NullTuple it was built with and never replaces it. Pressing the button only notifies the action
 * listeners.
 */
package gui.typeEditors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import util.NullTuple;

/**
 * Type editing for the {@code NullTuple} data type.
 *
 */
public class NullaryEditor extends TypeEditor<NullTuple> implements ActionListener {

	static final long serialVersionUID = 2704835030524222876L;

	final JButton button;

	final NullTuple value;

	/**
	 * Constructor
	 *
	 * @param value
	 */
	public NullaryEditor(NullTuple value) {
		this.value = value;
		button = new JButton("\u03b5");
		add(button);
		button.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		fireActionEvents();
	}

	@Override
	public NullTuple getValue() {
		return value;
	}

	@Override
	public void setValue(NullTuple val) {
		// Nothing is stored because the value is final. This only checks, when assertions are
		// enabled, that the caller passed the same instance.
		assert val == value;
	}

	@Override
	public void setToolTipTextToSubComponents(String text) {
		button.setToolTipText(text);
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		button.setEnabled(en);
	}
}
