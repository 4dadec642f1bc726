package gui.typeEditors;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

/**
 * An editor for the type Float.
 *
 */
public class FloatEditor extends FloatingPointEditor<Float> implements ActionListener, FocusListener {

	private static final long serialVersionUID = 6195335893738468963L;

	/**
	 * Constructor
	 *
	 * @param initialValue
	 * @param outputMultiplier The value is displayed multiplied by this
	 * @param columns 
	 * @param permitGrowing 
	 */
	public FloatEditor(float initialValue, float outputMultiplier, int columns, boolean permitGrowing) {
		// Boxed here because the base class works on T.
		super(Float.valueOf(initialValue), Float.valueOf(outputMultiplier), columns, permitGrowing);
	}

	/**
	 * Constructor
	 *
	 * @param initialValue
	 * @param displayValueMultiplier The value is displayed multiplied by this
	 */
	public FloatEditor(float initialValue, float displayValueMultiplier) {
		this(initialValue, displayValueMultiplier, DEFAULT_COLUMNS, true);
	}

	@Override
	public Float getValue() {
		// Returns the stored Float without any conversion.
		return value.floatValue();
	}

	@Override
	public void setValue(Float val) {
		setValue(val, false);
	}

	@Override
	protected Float div(Float value, Float divisor) {
		return value / divisor;
	}

	@Override
	protected Float mul(Float value, Float factor) {
		// The result is rounded to float, so the displayed value can show float rounding.
		return value * factor.floatValue();
	}

	@Override
	protected Float parse(String text) {
		return Float.parseFloat(text);
	}
}
