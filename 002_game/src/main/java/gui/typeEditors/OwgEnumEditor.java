package gui.typeEditors;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import util.OwgEnum;

/**
 * A GUI-based editor for the given OwgEnum
 * 
 *
 * @param <T> The OwgEnum.
 */
public class OwgEnumEditor<T extends OwgEnum<T>> extends TypeEditor<T> implements ActionListener {

	static final long serialVersionUID = 2704835030524222876L;
	JComboBox box;
	T value;
	boolean ignoreEvents = false;
	Color origcolor;

	/**
	 * Edits an OwgEnum value, offering every value of its class in a combo box.
	 * 
	 * @param initialValue The initial value; must not be null.
	 */
	public OwgEnumEditor(T initialValue) {
		// Every constant of the initial value's class is offered, so the runtime class of
		// initialValue decides the choices.
		OwgEnum[] values = OwgEnum.values(initialValue.getClass());
		box = new JComboBox<>(values);
		origcolor = box.getBackground();
		
		// doNotFireEvents is raised only around the initial setValue so building the editor
		// notifies no listeners.
		doNotFireEvents = true;
		setValue(initialValue);
		doNotFireEvents = false;
		add(box);
		box.addActionListener(this);

	}

	private void setValue(T val, boolean fire) {
		if(val == null) {
			throw new IllegalArgumentException("This OwgEnum cannot be null");
		}
		
		T pVal = value;
		value = val;
		// ignoreEvents stops the action event raised by setSelectedItem from re-entering
		// parseValue.
		ignoreEvents = true;
		box.setSelectedItem(val);
		ignoreEvents = false;
		// Compared by reference: listeners hear only when a different constant is selected, not
		// when the same one is picked again.
		if(fire && pVal!=value) {
			fireActionEvents();
			flash(Color.GREEN);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(!ignoreEvents) {
			parseValue();
		}
	}

	private void parseValue() {
		try {
			// A null selection makes setValue throw, which the catch turns into a red flash and a
			// reset to the first item.
			setValue((T)box.getItemAt(box.getSelectedIndex()), true);
		}catch (IllegalArgumentException e) {
			flash(Color.RED);
			setValue((T)box.getItemAt(0));
		}
	}

	/**
	 * Changes the background color of the editor combo box.
	 * 
	 * @param color the color.
	 */
	synchronized void color(Color color) {
		box.setBackground(color);
	}

	private void flash(Color color) {
		color(color);
		flashThread(new Runnable() {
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
