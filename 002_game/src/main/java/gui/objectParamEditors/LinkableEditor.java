/*
 * Offers four link actions on the current selection, each run as a queued WorldEditor runnable:
 * remove outgoing links, link the selected objects from or to the pivot, or chain them in
 * selection order. Each action records LinkData snapshots of the objects it may change before
 * editing and again after, then passes the pair to execute as a forward and an inverse
 * LinkOperation. Parameter notifications are ignored. An optional HelpText annotation on the
 * target's class adds a help area.
 */
package gui.objectParamEditors;

import game.WorldEditor;

import gui.HelpTextArea;
import gui.VerticalLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;

import util.Calc;

public class LinkableEditor extends ObjectParamEditor<Linkable> implements ActionListener {
	private static final long serialVersionUID = -3331004894340079994L;
	
	final JButton removeAllButton;
	final JButton fromPivotButton;
	final JButton toPivotButton;
	final JButton inSequenceButton;
	
	public LinkableEditor(Linkable target) {
		super(target);
		
		setLayout(new VerticalLayout(5, 3));
		
		add(new JLabel("Please edit links in game window[L]"));
		
		removeAllButton = new JButton("Remove outgoing links");
		removeAllButton.addActionListener(this);
		add(removeAllButton);
		
		fromPivotButton = new JButton("Link selected from pivot");
		fromPivotButton.addActionListener(this);
		add(fromPivotButton);
		
		toPivotButton = new JButton("Link selected to pivot");
		toPivotButton.addActionListener(this);
		add(toPivotButton);
		
		inSequenceButton = new JButton("Link selection order");
		inSequenceButton.addActionListener(this);
		add(inSequenceButton);
		
		Linkable.HelpText annotation = target.getClass().getAnnotation(Linkable.HelpText.class);
		if (annotation != null)
			add(new HelpTextArea(annotation.value()));
	}
	
	@Override
	public void parametersChanged(byte mask) { }

	private void removeOutgoing() {
		WorldEditor.me.enqueueRunnable(new Runnable() {
			@Override
			public void run() {
				Placeable [] ps = WorldEditor.me.getSelectedObjects();
				
				// The set holds every selected Linkable and each object it links to, so link
				// targets also get before and after snapshots; because it is a set, an object
				// reached twice is recorded once.
				HashSet<Linkable> relevantLinkables = new HashSet<Linkable>();
				for (Placeable p : ps) {
					if (p instanceof Linkable) {
						relevantLinkables.add((Linkable)p);
						for (Linkable l : ((Linkable)p).getLinks())
							relevantLinkables.add(l);
					}
				}
				Linkable[] set = new Linkable[relevantLinkables.size()];
				relevantLinkables.toArray(set);
				// The snapshots are taken before any link is broken, so the inverse operation
				// holds the old state.
				final Operation.LinkOperation.LinkData[] invOps = new Operation.LinkOperation.LinkData[set.length];
				for (int i = 0; i < set.length; i++) {
					invOps[i] = new Operation.LinkOperation.LinkData(set[i]);
				}
				
				// Only links that leave selected objects are broken; links that point into them
				// from unselected objects stay.
				for (Placeable p : ps) {
					if (p instanceof Linkable) {
						for (Linkable l : ((Linkable)p).getLinks()) {
							((Linkable)p).breakLink(l);
						}
					}
				}
				
				// The objects are snapshotted again after the breaks, in the same order as invOps.
				final Operation.LinkOperation.LinkData[] ops = new Operation.LinkOperation.LinkData[set.length];
				for (int i = 0; i < set.length; i++) {
					ops[i] = new Operation.LinkOperation.LinkData(set[i]);
				}
				// op holds the after-state and invOp the before-state.
				Operation.LinkOperation op = new Operation.LinkOperation(ops);
				Operation.LinkOperation invOp = new Operation.LinkOperation(invOps);
				
				WorldEditor.me.execute(op, invOp,
						"Destroyed all links from selected objects", true);
			}
		});
	}
	
	private void linkPivot(final boolean to) {
		WorldEditor.me.enqueueRunnable(new Runnable() {
			@Override
			public void run() {
				Placeable [] ps = WorldEditor.me.getSelectedObjects();
				
				// Both directions need a Linkable pivot; otherwise the user is told and nothing
				// changes.
				if (!(WorldEditor.me.getPivotObject() instanceof Linkable)) {
					WorldEditor.me.editorUI.message("Pivot is not Linkable...");
					return;
				}
				
				Linkable pp = (Linkable) WorldEditor.me.getPivotObject();
				
				ArrayList<Linkable> opposites = new ArrayList<Linkable>();
				for (Placeable p : ps) {
					// The pivot is left out even when it is selected, so it is never linked with
					// itself.
					if (p != pp && p instanceof Linkable)
						opposites.add((Linkable)p);
				}
				
				if (opposites.isEmpty()) {
					WorldEditor.me.editorUI.message("No Linkables to link pivot with...");
					return;
				}
				
				// When to is set, each other object gains a link to the pivot, so each of them is
				// snapshotted. Otherwise only the pivot's own links change, so one LinkData for
				// the pivot is enough.
				if (to) {
					final Operation.LinkOperation.LinkData[] invOps = new Operation.LinkOperation.LinkData[opposites.size()];
					for (int i = 0; i < opposites.size(); i++) {
						invOps[i] = new Operation.LinkOperation.LinkData(opposites.get(i));
					}
					
					int successCount = 0;
					for (Linkable p : opposites) {
						try {
							Linkable[] existingLinks = p.getLinks();
							// An existing link is skipped and not counted. A link that throws is
							// reported and the loop moves on, so successCount counts only new
							// links.
							if (!Arrays.asList(existingLinks).contains(pp)) {
								p.addLink(pp);
								successCount++;
							}
						}
						catch (IllegalArgumentException err) {
							WorldEditor.me.editorUI.message(Calc.getExceptionMessage(err));
						}
						catch (Operation.OperationFailedException err) {
							WorldEditor.me.editorUI.message(Calc.getExceptionMessage(err));
						}
					}
					
					final Operation.LinkOperation.LinkData[] ops = new Operation.LinkOperation.LinkData[opposites.size()];
					for (int i = 0; i < opposites.size(); i++) {
						ops[i] = new Operation.LinkOperation.LinkData(opposites.get(i));
					}
					Operation.LinkOperation op = new Operation.LinkOperation(ops);
					Operation.LinkOperation invOp = new Operation.LinkOperation(invOps);
					
					WorldEditor.me.execute(op, invOp,
							"Linked " + successCount + " objs to " + pp, true);
				}
				else {
					final Operation.LinkOperation.LinkData invOp = new Operation.LinkOperation.LinkData(pp);
					
					int successCount = 0;
					// The pivot's links are read once, before this loop adds any.
					Linkable[] existingLinks = pp.getLinks();
					List<Linkable> existingLinksList = Arrays.asList(existingLinks);
					for (Linkable p : opposites) {
						try {
							if (!existingLinksList.contains(p)) {
								pp.addLink(p);
								successCount++;
							}
						}
						catch (IllegalArgumentException err) {
							WorldEditor.me.editorUI.message(Calc.getExceptionMessage(err));
						}
						catch (Operation.OperationFailedException err) {
							WorldEditor.me.editorUI.message(Calc.getExceptionMessage(err));
						}
					}
					
					// The after-snapshot of the pivot is taken once all links have been added.
					final Operation.LinkOperation.LinkData op = new Operation.LinkOperation.LinkData(pp);
					
					WorldEditor.me.execute(op, invOp,
							"Linked " + successCount + " objs from " + pp, true);
				}						
			}
		});
	}
	
	private void linkSequence() {
		WorldEditor.me.enqueueRunnable(new Runnable() {
			@Override
			public void run() {
				Placeable [] ps = WorldEditor.me.getSelectedObjects();
				
				if (!(WorldEditor.me.getPivotObject() instanceof Linkable)) {
					WorldEditor.me.editorUI.message("Pivot is not Linkable...");
					return;
				}
				
				// The order follows getSelectedObjects and non-Linkables are dropped, so each
				// Linkable links to the next Linkable in the array.
				ArrayList<Linkable> sequence = new ArrayList<Linkable>();
				for (Placeable p : ps) {
					if (p instanceof Linkable)
						sequence.add((Linkable)p);
				}
				
				if (sequence.isEmpty()) {
					WorldEditor.me.editorUI.message("Not enough Linkables in selection...");
					return;
				}
				
				// N objects give N-1 links, so only the first N-1 objects, whose links change, are
				// snapshotted. For example, a selection A, B, C snapshots A and B and adds A→B and
				// B→C. A single Linkable gives empty arrays and adds no link.
				final Operation.LinkOperation.LinkData[] invOps = new Operation.LinkOperation.LinkData[sequence.size()-1];
				for (int i = 0; i < invOps.length; i++) {
					invOps[i] = new Operation.LinkOperation.LinkData(sequence.get(i));
				}
				
				int successCount = 0;
				for (int i = 0; i < sequence.size()-1; i++) {
					final Linkable current = sequence.get(i);
					final Linkable next = sequence.get(i+1);
					try {
						Linkable[] existingLinks = current.getLinks();
						if (!Arrays.asList(existingLinks).contains(next)) {
							current.addLink(next);
							successCount++;
						}
					}
					catch (IllegalArgumentException err) {
						WorldEditor.me.editorUI.message(Calc.getExceptionMessage(err));
					}
					catch (Operation.OperationFailedException err) {
						WorldEditor.me.editorUI.message(Calc.getExceptionMessage(err));
					}
				}
				
				final Operation.LinkOperation.LinkData[] ops = new Operation.LinkOperation.LinkData[sequence.size()-1];
				for (int i = 0; i < ops.length; i++) {
					ops[i] = new Operation.LinkOperation.LinkData(sequence.get(i));
				}
				Operation.LinkOperation op = new Operation.LinkOperation(ops);
				Operation.LinkOperation invOp = new Operation.LinkOperation(invOps);
				
				WorldEditor.me.execute(op, invOp, "Linked " + successCount + " objs in sequence", true);
			}
		});
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Dispatches on the source button; each branch only queues work.
		if (e.getSource() == removeAllButton)
			removeOutgoing();
		else if (e.getSource() == fromPivotButton)
			linkPivot(false);
		else if (e.getSource() == toPivotButton)
			linkPivot(true);
		else if (e.getSource() == inSequenceButton)
			linkSequence();
	}
	
	@Override
	protected void setSubcomponentsEnabled(boolean en) {
		removeAllButton.setEnabled(en);
	}

}
