/*
 * Waits for ON messages from inputs in a named order and, once the whole sequence has arrived,
 * forwards ON to every linked output. numInputsOn is the position of the next expected name in
 * inputNameSequence: push advances it, restarts it or leaves it alone, and reset sets it back to
 * zero. Linking an input appends its name to the sequence. When resetDelay is positive, completing
 * the sequence sets alarm 0, and alarmTriggered then clears the count and sends OFF to the
 * outputs.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;

import graphics.GFX;

import java.util.Arrays;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

@Linkable.HelpText("Triggers an ON event when ON events have been received from the"
		+ " objects with the given names.\nThe ON events must be received in the"
		+ " order specified by the name list in the custom parameters. ON events"
		+ " delivered out of order will be rejected, but note the special case"
		+ " if \"First element always OK\" is enabled. "
		+ "\nAn OFF event is delivered at game start and after the reset delay"
		+ "(after dispatching the ON event), if it is greater than zero.")
public class SequentialGate extends Entity implements Placeable, Linkable, StartResettable, Customizable {
	enum Parameters {
		/**
		 * The split pattern breaks the entered text at runs of characters other than letters,
		 * digits and underscore, and drops empty pieces.
		 */
		@PN("Input name sequence")
		@SP.Delimiters(display = ", ", split = "[^A-Za-z0-9_]+", retainEmptyStrings = false)
		INPUT_NAME_SEQUENCE,
		@PN("Reset when out of order")
		RESET_WHEN_OUT_OF_ORDER,
		@PN("First element always OK")
		ALWAYS_ACCEPT_FIRST,
		@PN("Reset delay after trigger")
		RESET_DELAY,
	}
	
	final Linkable.LinkState links;
	boolean alwaysAcceptFirst = false;
	boolean resetWhenOutOfOrder = false;
	String[] inputNameSequence = new String[0];
	short resetDelay = 0;
	/**
	 * Count of inputs matched so far in order; it equals the sequence length once the gate has
	 * fired.
	 */
	int numInputsOn;
	
	public SequentialGate(V3D pos) {
		super(pos, 256);
		this.links = new LinkState(this);
		this.tex = GFX.spr("iconSequence");
		this.numInputsOn = 0;
	}
	@Override
	public void alarmTriggered(int index) {
		if (index == 0) {
			// Only acts if the sequence was completed, so an alarm that fires after a reset sends
			// nothing.
			if (this.numInputsOn >= this.inputNameSequence.length) {
				this.numInputsOn = 0;
				// Deliver off event to all output links:
				for (Linkable l : this.links.getLinks()) {
					l.push(this, DefaultMessage.TriggerOff);
				}
			}
		}
	}
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		this.links.addIfAccepted(this, other);
	}
	@Override
	public boolean acceptLink(Linkable source) {
		// Names are compared by value, so two inputs sharing a name share one slot in the
		// sequence.
		this.links.failIfRecursive(source);
		// Append the input's name if it isn't already in our list:
		if (!Arrays.asList(this.inputNameSequence).contains(source.getName())) {
			this.inputNameSequence = Arrays.copyOf(this.inputNameSequence, this.inputNameSequence.length + 1);
			this.inputNameSequence[this.inputNameSequence.length - 1] = source.getName();
		}
		return true;
	}
	@Override
	public void breakLink(Linkable other) {
		this.links.breakLink(other);
	}
	@Override
	public Linkable[] getLinks() {
		return this.links.getLinks();
	}
	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}
	@Override
	public Object push(Linkable source, Object message) {
		// Only ON messages count, and none are accepted after the sequence is complete until the
		// alarm or reset clears the count. With an empty sequence nothing is ever accepted.
		if (message.equals(DefaultMessage.TriggerOn) && this.numInputsOn < this.inputNameSequence.length) {
			// For example, with sequence [A, B, C], ON from A gives 1, from B gives 2, and from C
			// gives 3, which equals the length and fires.
			if (source.getName().equals(this.inputNameSequence[this.numInputsOn])) {
				this.numInputsOn += 1;
				if (this.numInputsOn == this.inputNameSequence.length) {
					// Dispatch our trigger message:
					for (Linkable l : this.links.getLinks()) {
						l.push(this, message);
					}
					// Set our alarm if requested:
					if (this.resetDelay > 0) {
						this.alarm[0] = this.resetDelay;
					}
				}
				return true;
			} else if (this.alwaysAcceptFirst && source.getName().equals(this.inputNameSequence[0])) {
				this.numInputsOn = 1;
				if (this.inputNameSequence.length == 1) {
					// Dispatch our trigger message:
					for (Linkable l : this.links.getLinks()) {
						l.push(this, message);
					}
					// Set our alarm if requested:
					if (this.resetDelay > 0) {
						this.alarm[0] = this.resetDelay;
					}
				}
				return true;
			}
			// Any other out-of-order ON either leaves the count as it is or, with this option,
			// starts over from zero.
			if (this.resetWhenOutOfOrder) {
				this.numInputsOn = 0;
			}
		}
		return false;
	}
	@Override
	public void sendInitialMessage() {
		// The OFF at start is skipped when the sequence is already complete.
		if (this.numInputsOn < this.inputNameSequence.length) {
			for (Linkable l : this.links.getLinks()) {
				l.push(this, DefaultMessage.TriggerOff);
			}
		}
	}

	@Override
	public void transformationChanged(byte mask) {}
	@Override
	public void forceEagerEvaluation() {}

	@Override
	public void start() {
		this.visible = false;
	}
	@Override
	public void reset() {
		this.visible = true;
		this.numInputsOn = 0;
	}
	
	@Override
	public void render() {
		PointSpriteRenderer.me.put3D(
				this.pos, 0, this.tex, (int)this.image, GFX.WHITE, Compass.CENTER, 1.0f, 1.0f, 0);
	}
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		if (propertyName == Parameters.RESET_WHEN_OUT_OF_ORDER) {
			this.resetWhenOutOfOrder = (boolean) value;
		} else if (propertyName == Parameters.INPUT_NAME_SEQUENCE) {
			this.inputNameSequence = (String[]) value;
		} else if (propertyName == Parameters.ALWAYS_ACCEPT_FIRST && value != null) {
			this.alwaysAcceptFirst = (boolean) value;
		} else if (propertyName == Parameters.RESET_DELAY) {
			this.resetDelay = (short) value;
		}
	}
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.RESET_WHEN_OUT_OF_ORDER) {
			return this.resetWhenOutOfOrder;
		} else if (propertyName == Parameters.INPUT_NAME_SEQUENCE) {
			return this.inputNameSequence;
		} else if (propertyName == Parameters.ALWAYS_ACCEPT_FIRST) {
			return this.alwaysAcceptFirst;
		} else if (propertyName == Parameters.RESET_DELAY) {
			return this.resetDelay;
		}
		return null;
	}
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}
	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
	@Override
	public String toString() {
		return super.toString() + Arrays.toString(this.inputNameSequence);
	}
}
