package gui.typeEditors;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import util.Calc;

/**
 * An abstract class for editing a floating point number.
 * 
 * @param <T>
 *
 */
public abstract class FloatingPointEditor<T extends Number> extends TypeEditor<T> implements ActionListener, FocusListener {

	static final long serialVersionUID = 2704835030524222886L;

	@SuppressWarnings("javadoc")
	static final int DEFAULT_COLUMNS = 9;

	@SuppressWarnings("javadoc")
	JTextField field;

	@SuppressWarnings("javadoc")
	T value;

	@SuppressWarnings("javadoc")
	boolean ignoreEvents = false;

	@SuppressWarnings("javadoc")
	Color origcolor;

	@SuppressWarnings("javadoc")
	T displayValueMultiplier;

	/**
	 * Constructor
	 *
	 * @param initialValue
	 * @param displayValueMultiplier The multiplier that this double is displayed with in order to make it the proper value.
	 * For example, if the value of the field is in inches but the value of interest is in feet, then the multiplier would be 1/12.
	 * @param columns The number of columns shown in the text field
	 * @param permitGrowing If {@code false}, the field keeps its preferred size
	 */
	public FloatingPointEditor(T initialValue, T displayValueMultiplier, int columns, boolean permitGrowing) {
		if (!permitGrowing) {
			// A centered FlowLayout with no gaps keeps the field at its preferred size instead of
			// stretching it.
			this.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		}
		this.displayValueMultiplier = displayValueMultiplier;
		field = new JTextField();
		origcolor = field.getBackground();
		field.setColumns(columns);
		// Requires mul to be usable already; the subclass implementations use no subclass fields.
		setValue(initialValue, false);
		add(field);
		field.addActionListener(this);
		field.addFocusListener(this);
	}

	/**
	 * 
	 * @param val
	 * @param fire Whether to notify listeners if the value changed
	 */
	protected void setValue(T val, boolean fire) {
		final T pVal = value;
		value = val;
		ignoreEvents = true;
		final int ppos = field.getCaretPosition();
		field.setText( String.valueOf(mul(val, displayValueMultiplier)) );
		field.setCaretPosition( Calc.limit(ppos, 0, field.getText().length()+1) );
		ignoreEvents = false;
		if (fire && !Calc.equals(pVal, value)) {
			fireActionEvents();
			flash(Color.GREEN);
		}
	}

	@Override
	public void focusGained(FocusEvent e) {}

	@Override
	public void focusLost(FocusEvent e) {
		if (!ignoreEvents) {
			parseValue();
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
			// Typed text is in display units; dividing by the multiplier gives back the stored
			// value.
			setValue( div(parse(field.getText()), displayValueMultiplier), true);
		} catch (final NumberFormatException e) {
			flash(Color.RED);
			// On bad text the last valid value is shown again, without notifying listeners.
			setValue(value, false);
		}
	}

	protected abstract T div(T value, T divisor);

	protected abstract T mul(T value, T factor);

	protected abstract T parse(String text);

	synchronized void color(Color color) {
		field.setBackground(color);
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
	public void setToolTipTextToSubComponents(String text) {
		field.setToolTipText(text);
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		field.setEnabled(en);
	}

}
