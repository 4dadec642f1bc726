/*
 * Edits an RGBA colour held as a float[4] of components between 0 and 1. Four FloatEditor fields
 * edit the channels, and a button shows the colour with its hex ARGB text. Editing a field clones
 * the array, bounds that channel and commits it. Clicking the button opens a JColorChooser and
 * commits the chosen colour. Each commit goes through setValue, which redraws the button, pushes
 * the components back into the fields without firing, and notifies listeners with a green flash
 * when firing is requested.
 */
package gui.typeEditors;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;

import util.Calc;

/**
 * An editor for colour values RGBA.
 *
 */
public class ColorEditor extends TypeEditor<float[]> implements ActionListener {

	static final long serialVersionUID = 2704835030524222876L;

	@SuppressWarnings("javadoc")
	FloatEditor[] fields;

	@SuppressWarnings("javadoc")
	JButton button;

	@SuppressWarnings("javadoc")
	float[] value;

	@SuppressWarnings("javadoc")
	boolean ignoreEvents = false;

	@SuppressWarnings("javadoc")
	Color origcolor;

	/**
	 * Constructor
	 *
	 * @param initialValue
	 */
	public ColorEditor(float[] initialValue) {

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		fields = new FloatEditor[4];
		for (int i = 0; i < 4; ++i) {
			fields[i] = new FloatEditor(initialValue[i], 1, 2, true);
			fields[i].setMinimumSize(fields[i].getPreferredSize());
			final int index = i;
			fields[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The stored array is cloned rather than edited in place, so the previous
					// array is still available as pVal inside setValue.
					final float[] newVal = value.clone();
					// The typed channel is passed through Calc.limit with bounds 0 and 1 before it
					// is stored.
					newVal[index] = Calc.limit(fields[index].getValue(), 0, 1);
					setValue(newVal, true);
				}
			});
			add(fields[i]);
		}

		button = new JButton("N/A");
		add(button);
		button.addActionListener(this);
		setValue(initialValue, false);

		// The plain text contains no "</body>", so each field's tip gets its channel sentence
		// appended after a space.
		setToolTipTextToSubComponents("Edit this colour.");
	}

	private void setValue(float[] val, boolean fire) {
		final float[] pVal = value;
		value = val;
		ignoreEvents = true;
		button.setBackground(asColor(value, false));
		// Text colour follows the brightness of the background. For example, yellow (1,1,0) sums
		// to 2, above 1.5, so the text is black. Blue (0,0,1) sums to 1, so the text is white.
		button.setForeground(val[0] + (val[1] + val[2]) > 1.5f ? Color.BLACK : Color.WHITE);
		// The button background was just set opaque, so the hex always begins with ff. For
		// example, pure red shows "ffff0000".
		button.setText( Integer.toHexString(button.getBackground().getRGB()) );
		ignoreEvents = false;
		for (int i = 0; i < 4; ++i) {
			// FloatEditor.setValue(Float) calls setValue with firing off, so refreshing the fields
			// does not re-enter the field listeners.
			fields[i].setValue(value[i]);
		}
		if (fire && (pVal==null && value!=null || !pVal.equals(value))) {
			fireActionEvents();
			flash(Color.GREEN);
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
			// The dialog opens on the current colour with alpha. JColorChooser.showDialog returns
			// null on cancel, and asFloat turns that null into the IllegalArgumentException
			// handled below.
			final Color chosenColor = JColorChooser.showDialog(null, "COHOOSE YUOR CLOOR", asColor(value, true));
			setValue(asFloat(chosenColor), true);
		} catch (final IllegalArgumentException e) {
			// On cancel, the current value is re-applied without notifying listeners.
			setValue(value, false);
		}
	}

	synchronized void color(Color color) {
		button.setBackground(color);
	}

	private void flash(Color color) {
		color(color);
		flashThread(new Runnable() {
			@Override
			public void run() {
				color(asColor(value, false));
			}
		}, 33);
	}

	/**
	 * Converts a {@code float[]} to a {@code Color}.
	 *
	 * @param includeAlpha
	 * @return the colour represented by {@code value}
	 */
	protected Color asColor(float[] value, boolean includeAlpha) {
		Calc.limit(value, 0, 1);
		// With includeAlpha false, alpha is forced to 1, so the button always paints an opaque
		// swatch. The chooser dialog receives the real alpha.
		return new Color(value[0], value[1], value[2], includeAlpha ? value[3] : 1);
	}

	/**
	 * Converts a {@code Color} to a {@code float[]}.
	 *
	 * @param c
	 * @return the RGBA components of {@code c}
	 * @throws IllegalArgumentException If the {@code Color} is null
	 */
	private float[] asFloat(Color c) throws IllegalArgumentException {
		if (c == null) {
			throw new IllegalArgumentException("Null color not allowed");
		}
		// Each 0–255 channel is divided by 255, so 255 maps to 1 and 128 maps to about 0.502.
		return new float[] { c.getRed()/255f, c.getGreen()/255f, c.getBlue()/255f, c.getAlpha()/255f };
	}

	@Override
	public float[] getValue() {
		return value;
	}

	@Override
	public void setValue(float[] val) {
		setValue(val, false);
	}

	@Override
	public String getValueString() {
		return value[0] + "," + value[1] + "," + value[2] + "," + value[3];
	}

	@Override
	public void setToolTipTextToSubComponents(String text) {
		button.setToolTipText(text);

		final String[] extendedTips = new String[] { "red", "green", "blue", "alpha" };

		for (int i = 0; i < 4; ++i) {
			String fieldTip = text;
			final String fieldTipEnd = "Define the " + extendedTips[i] + " value here.";
			// When the tip is HTML, the channel sentence goes before the closing body tag on its
			// own line, for example "…<br/>Define the red value here.</body></html>". Plain text
			// just gets the sentence appended.
			final int endIndex = fieldTip.lastIndexOf("</body>");
			if (endIndex != -1) {
				fieldTip = fieldTip.substring(0, endIndex) + "<br/>" + fieldTipEnd + "</body></html>";
			} else {
				fieldTip = fieldTip + " " + fieldTipEnd;
			}
			fields[i].setToolTipText(fieldTip);
		}
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		button.setEnabled(en);
		for (int i = 0; i < 4; ++i) {
			fields[i].setEnabled(en);
		}
	}
}
