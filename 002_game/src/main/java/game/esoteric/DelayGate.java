/*
 * Delays each incoming message by a number of steps before forwarding it to every outgoing link.
 * push() stores (due step, message) pairs in a queue kept in ascending due order, and step()
 * delivers the head once Scene.currentStep has passed its due step. A new message cancels every
 * queued one due at the same step or later, so only the latest message survives. start() and
 * reset() both empty the queue.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;

import graphics.GFX;

import java.util.LinkedList;

import main.Scene;

import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.Pair;
import util.V3D;

public class DelayGate extends Entity implements Placeable, Linkable, StartResettable, Customizable {

	final Linkable.LinkState links = new Linkable.LinkState(this);
	/**
	 * Delays in steps; offDelay applies to TriggerOff only when separateDelays is set.
	 */
	int delay;
	int offDelay;
	boolean separateDelays;
	
	/**
	 * Pairs of due step (a) and message (b).
	 */
	LinkedList<Pair<Long, Object>> eventQueue = new LinkedList<>();
	
	public static enum Parameters {
		DELAY,
		SEPARATE_DELAYS,
		OFF_DELAY
	}
	
	public DelayGate(V3D pos) {
		super(pos, 259);
		this.tex = GFX.spr("iconTimer");
		this.delay = 120;
		this.separateDelays = false;
		this.offDelay = 0;
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		this.links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) {
		// LinkState's recursion check runs before the link is accepted.
		this.links.failIfRecursive(source);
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
	public void step() {
		super.step();
		Pair<Long, Object> next = this.eventQueue.peek();
		if (next != null) {
			// Strictly greater, so a message due at step t leaves on the first step after t; only
			// the head is checked, so at most one message leaves per step.
			if (Scene.currentStep > next.a) {
				this.eventQueue.poll();
				for(Linkable l : this.links.getLinks()) {
					l.push(this, next.b);
				}
			}
		}

	}

	@Override
	public Object push(Linkable source, Object message) {
		int d;
		if (this.separateDelays) {
			if (message == Linkable.DefaultMessage.TriggerOff) {
				d = this.offDelay;
			} else {
				d = this.delay;
			}
		} else {
			d = this.delay;
		}
		
		long nextTime = Scene.currentStep + d;
		
		// Example with delay 120, offDelay 0 and separate delays: ON at step 100 is due at 220;
		// OFF at step 150 is due at 150 and removes the ON because 220 >= 150. Dropping from the
		// tail keeps the queue sorted.
		while (this.eventQueue.size() > 0 && this.eventQueue.getLast().a >= nextTime) {
			this.eventQueue.removeLast();
		}
		
		this.eventQueue.offer(new Pair<>(Scene.currentStep + d, message));
		return true;
	}


	@Override
	public void sendInitialMessage() {
		for (Linkable l : this.links.getLinks()) {
			// Links start with OFF regardless of anything queued.
			l.push(this, Linkable.DefaultMessage.TriggerOff);
		}
	}

	@Override
	public void transformationChanged(byte mask) { }

	@Override
	public void forceEagerEvaluation() { }

	@Override
	public void start() {
		this.visible = false;
		this.eventQueue.clear();
	}

	@Override
	public void reset() {
		this.visible = true;
		this.eventQueue.clear();
	}

	@Override
	public void render() {
		PointSpriteRenderer.me.put3D(this.pos, 0, this.tex, (int) this.image, GFX.WHITE, Compass.CENTER, 1, 1, 0);
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.DELAY) {
			this.delay = (int) value;
		} else
		if (propertyName == Parameters.SEPARATE_DELAYS) {
			this.separateDelays = (boolean) value;
		} else
		if (propertyName == Parameters.OFF_DELAY) {
			this.offDelay = (int) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if 		(propertyName == Parameters.DELAY) {
			return this.delay;
		} else if (propertyName == Parameters.SEPARATE_DELAYS) {
			return this.separateDelays;
		} else if (propertyName == Parameters.OFF_DELAY) {
			return this.offDelay;
		}
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		if (propertyName == Parameters.OFF_DELAY) {
			// OFF_DELAY is editable only while separate delays are enabled.
			return this.separateDelays;
		}
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

}
