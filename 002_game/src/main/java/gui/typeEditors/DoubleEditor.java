package gui.typeEditors;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

/**
 * A field for editing double values.
 * Use {@link #addActionListener(ActionListener)} to retrieve the value of created instances.
 *
 */
public class DoubleEditor extends FloatingPointEditor<Double> implements ActionListener, FocusListener {

	private static final long serialVersionUID = -118453273518947945L;

	/**
	 * Constructor
	 *
	 * @param initialValue
	 * @param displayValueMultiplier The multiplier that this double is displayed with in order to make it the proper value.
	 * For example, if the value of the field is in inches but the value of interest is in feet, then the multiplier would be 1/12.
	 * @param columns The number of columns shown in the text field
	 * @param permitGrowing If {@code false}, the field keeps its preferred size
	 */
	public DoubleEditor(double initialValue, double displayValueMultiplier, int columns, boolean permitGrowing) {
		// The text shows the value times the multiplier, and typed text is divided by it. With a
		// multiplier of 1/12, a value of 24 shows as 2.
		super(initialValue, displayValueMultiplier, columns, permitGrowing);
	}

	/**
	 * Constructor. Uses a default column count of 9.
	 *
	 * @param initialValue
	 * @param outputMultiplier
	 */
	public DoubleEditor(double initialValue, double outputMultiplier) {
		this(initialValue, outputMultiplier, DEFAULT_COLUMNS, true);
	}

	@Override
	public Double getValue() {
		return value;
	}

	@Override
	public void setValue(Double val) {
		setValue(val, false);
	}

	@Override
	protected Double div(Double value, Double divisor) {
		// A zero divisor gives Infinity or NaN rather than an exception.
		return value/divisor;
	}

	@Override
	protected Double mul(Double value, Double factor) {
		return value * factor;
	}

	@Override
	protected Double parse(String text) {
		// Throws NumberFormatException on bad text, which the base class turns into a red flash.
		return Double.parseDouble(text);
	}

}
