package util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * Passes every action it receives on to all of its listeners, in the order they were added.
 */
public class ActionRelay implements ActionListener {
	
	protected final ArrayList<ActionListener> listeners = new ArrayList<>();
	
	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		for (ActionListener l : new ArrayList<>(listeners))
			l.actionPerformed(e);
	}
}
