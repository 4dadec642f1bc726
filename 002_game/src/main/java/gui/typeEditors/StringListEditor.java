package gui.typeEditors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * Edits an ArrayList of Strings using a text area.
 * 
 *
 */
public class StringListEditor extends TypeEditor<ArrayList<String>> implements FocusListener {

	static final long serialVersionUID = 2704835030524222876L;
	JTextArea area;
	ArrayList<String> values;
	boolean ignoreEvents = false;
	Color origcolor;
	String filter;
	String parseDelimiter;
	String displayDelimiter;
	boolean retainEmptyStrings;

	/**
	 * Edit a list of strings using a text area. By default, allows any character. A character filter can be desired 
	 * using a regular expression denoted by <code>filter</code>.
	 * 
	 * @param initialValue the initial value.
	 * @param filter the regular expression matching the characters to remove from each String, or null for none.
	 * @param parseDelimiter the delimiter used to split the text into the list elements.
	 * @param displayDelimiter the delimiter used to display the string in the text area. Default is " ".
	 * @param retainEmptyStrings if true, empty strings are kept in the list. If false, they are removed.
	 */
	public StringListEditor(ArrayList<String> initialValue, String filter, String parseDelimiter, String displayDelimiter, boolean retainEmptyStrings) {
		this.filter = filter;
		this.parseDelimiter = parseDelimiter;
		this.displayDelimiter = displayDelimiter;
		this.retainEmptyStrings = retainEmptyStrings;
		if (displayDelimiter == null) {
			this.displayDelimiter = " ";
		}
		this.setLayout(new BorderLayout());
		area = new JTextArea(4,1);
		area.addFocusListener(this);
		
		InputMap input = area.getInputMap();
		KeyStroke shiftEnter = KeyStroke.getKeyStroke("shift ENTER");
		KeyStroke enter = KeyStroke.getKeyStroke("ENTER");

		// Same key bindings as StringArrayEditor: Enter submits, Shift+Enter inserts a line break.
		final String textSubmit = "text-submit";
		final String insertBreak = "insert-break";

		input.put(shiftEnter, insertBreak);
		input.put(enter, textSubmit);
		
		ActionMap actions = area.getActionMap();
		actions.put(textSubmit, new AbstractAction() {
			
			private static final long serialVersionUID = -6245223022744980266L;

			@Override
			public void actionPerformed(ActionEvent e) {
				if(!ignoreEvents) {
					parseValue();
				}
			}
		});
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		origcolor = area.getBackground();
		setValue(initialValue, false);
		JScrollPane pane = new JScrollPane();
		pane.setViewportView(area);
		this.add(pane, BorderLayout.CENTER);
		// Registered a second time here, so losing focus parses twice; the second parse finds no
		// change.
		area.addFocusListener(this);
	}

	private void setValue(ArrayList<String> val, boolean fire) {
		ArrayList<String> pVal = values;
		// Builds a new list each time, so the list held before and any list given out by getValue
		// stay unchanged.
		values = new ArrayList<>();
		ignoreEvents = true;
		StringBuilder b = new StringBuilder();
		int count = 0;
		for (String s : val) {
			s = cleanse(s);
			if (s.equals("") && !retainEmptyStrings) {
				continue;
			}
			if (count > 0) {
				b.append(displayDelimiter);
			}
			values.add(s);
			b.append(s);
			count++;
		}
		area.setText(b.toString());
		ignoreEvents = false;
		// Content comparison; pVal is null only for the first, non-firing call.
		if (fire && !values.equals(pVal)) {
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
		setValue(TypeParser.parseList(area.getText(), parseDelimiter), true);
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
	public ArrayList<String> getValue() {
		// Returns the stored list itself, not a copy; changing it alters this editor's value
		// without an event.
		return values;
	}

	@Override
	public void setValue(ArrayList<String> val) {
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
	public String getValueString() {
		return area.getText();
	}

}
