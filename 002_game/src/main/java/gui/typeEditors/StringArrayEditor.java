package gui.typeEditors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class StringArrayEditor extends TypeEditor<String[]> implements FocusListener {

	public static final String TEXT_SUBMIT = "text-submit";
	public static final String INSERT_BREAK = "insert-break";
	static final long serialVersionUID = 2704835030524222876L;
	JTextArea area;
	String[] values;
	boolean ignoreEvents = false;
	Color origcolor;
	String filter;
	String parseDelimiter;
	String displayDelimiter;
	boolean retainEmptyStrings;

	/**
	 * Edit an array of strings using a text area. By default, allows any character. A character filter can be desired 
	 * using a regular expression denoted by <code>filter</code>.
	 * 
	 * @param initialValue the initial value.
	 * @param filter the regular expression matching the characters to remove from each String, or null for none.
	 * @param parseDelimiter the delimiter used to split the text into the array elements.
	 * @param displayDelimiter the delimiter used to display the string in the text area. Default is " ".
	 * @param retainEmptyStrings if true, empty strings are kept in the array. If false, they are removed.
	 */
	public StringArrayEditor(String[] initialValue, String filter, String parseDelimiter, String displayDelimiter, boolean retainEmptyStrings) {
		this.filter = filter;
		this.parseDelimiter = parseDelimiter;
		this.displayDelimiter = displayDelimiter;
		this.retainEmptyStrings = retainEmptyStrings;
		if (displayDelimiter == null) {
			this.displayDelimiter = " ";
		}
		this.setLayout(new BorderLayout());
		area = new JTextArea(4, 1);
		area.addFocusListener(this);
		InputMap input = area.getInputMap();
		// Enter submits the text, while Shift+Enter keeps the insert-break action and adds a line
		// break.
		KeyStroke shiftEnter = KeyStroke.getKeyStroke("shift ENTER");
		KeyStroke enter = KeyStroke.getKeyStroke("ENTER");
		input.put(shiftEnter, INSERT_BREAK);
		input.put(enter, TEXT_SUBMIT);

		ActionMap actions = area.getActionMap();
		actions.put(TEXT_SUBMIT, new AbstractAction() {

			private static final long serialVersionUID = -6245223022744980266L;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!ignoreEvents) {
					parseValue();
				}
			}
		});
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		origcolor = area.getBackground();
		// Run before the listeners are useful, with fire false, so the initial value is shown but
		// not announced.
		setValue(initialValue, false);
		JScrollPane pane = new JScrollPane();
		pane.setViewportView(area);
		this.add(pane, BorderLayout.CENTER);
		// The focus listener is added a second time here, so focusLost runs parseValue twice; the
		// second parse sees no change and fires nothing.
		area.addFocusListener(this);

	}

	private void setValue(String[] val, boolean fire) {
		String[] pVal = values;
		ArrayList<String> tmp = new ArrayList<>();
		ignoreEvents = true;
		StringBuilder b = new StringBuilder();
		int count = 0;
		// Each element is filtered, empty results are dropped unless retainEmptyStrings, and the
		// rest are joined with displayDelimiter: {"a","","b"} shows as "a b" and stores {"a","b"}.
		for (String s : val) {
			s = cleanse(s);
			if (s.equals("") && !retainEmptyStrings) {
				continue;
			}
			if (count > 0) {
				b.append(displayDelimiter);
			}
			tmp.add(s);
			b.append(s);
			count++;
		}
		values = new String[tmp.size()];
		tmp.toArray(values);
		area.setText(b.toString());
		ignoreEvents = false;
		// Compared by content, so submitting unchanged text fires no event and shows no flash.
		if (fire && !Arrays.equals(values, pVal)) {
			fireActionEvents();
			flash(Color.GREEN);
		}
	}

	private String cleanse(String val) {
		if (filter == null) {
			return val;
		}
		return val.replaceAll(filter, "");
	}

	private void parseValue() {
		setValue(TypeParser.parseStringArray(area.getText(), parseDelimiter), true);
	}

	/**
	 * Changes the background color of the editor text area.
	 * 
	 * @param color the color.
	 */
	synchronized void color(Color color) {
		area.setBackground(color);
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
	public String[] getValue() {
		// Returns a copy so callers cannot change the stored array.
		return values.clone();
	}

	@Override
	public void setValue(String[] val) {
		setValue(val, false);
	}

	@Override
	public void setToolTipTextToSubComponents(String text) {
		area.setToolTipText(text);
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		area.setEnabled(en);
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		if (!ignoreEvents) {
			parseValue();
		}
	}

	@Override
	public boolean shouldGrowHeight() {
		return true;
	}

	@Override
	public String getValueString() {
		return area.getText();
	}

}
