/*
 * Turns changes of the world's section mask into TriggerOn or TriggerOff messages, judging each
 * change by the chosen Condition against the combined section masks of linked cave objects. The
 * constructor registers the object with the world as a section mask listener. Both sectionChanged
 * and sendInitialMessage feed pushOutput, which sends a message to linked non-cave objects and
 * scenario spawners only when the result differs from the last one sent. The visible flag doubles
 * as the running state: start hides the object and clears lastOutput, so updates flow only between
 * start and reset.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;
import game.environment.World;

import graphics.GFX;

import mechanics.BitField;
import mechanics.PN;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

public class SectionTrigger extends Entity implements Placeable, Linkable, StartResettable, Customizable, SectionMaskListener {
	public enum Condition {
		SURFACE_VISIBLE, CONNECTED_NODES_VISIBLE, CONNECTED_AND_NOT_SURFACE, CONNECTED_EXACT_ALL, CONNECTED_EXACT_EITHER
	}
	enum Parameters {
		@PN("Condition") CONDITION
	}
	final Linkable.LinkState links = new LinkState(this);
	/**
	 * Last message sent; null means nothing has been sent since start, which lets
	 * sendInitialMessage fire once.
	 */
	private Linkable.DefaultMessage lastOutput;
	private Condition condition;
	
	public SectionTrigger(V3D pos,
			@PN("Condition") Condition condition) {
		super(pos, 257);
		this.tex = GFX.spr("iconSectionID");
		this.condition = condition;
		// Set up the listener:
		World.me.addSectionMaskListener(this);
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		// Cave objects are linked directly without asking them:
		if (LinkState.isCaveLinkable(other)) {
			this.links.addLink(other);
		} else {
			this.links.addIfAccepted(this, other);
		}
	}
	@Override
	public boolean acceptLink(Linkable source) {
		// Throwing here rejects every attempt to link into this object.
		throw new IllegalArgumentException("A SectionTrigger cannot have incoming links.");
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
		// Incoming messages are ignored; the output comes only from section mask changes.
		return false;
	}
	@Override
	public void sendInitialMessage() {
		// Only sends when nothing has been sent since start, and it uses the world's current mask.
		if (this.lastOutput == null) {
			this.pushOutput(World.me.getSectionMask());
		}
	}

	@Override
	public void transformationChanged(byte mask) {}
	@Override
	public void forceEagerEvaluation() {}

	@Override
	public void start() {
		// Hidden means running, because sectionChanged checks this flag. Clearing lastOutput
		// forces the next computed output to be sent.
		this.visible = false;
		this.lastOutput = null;
	}
	@Override
	public void reset() {
		this.visible = true;
	}
	
	@Override
	public void render() {
		PointSpriteRenderer.me.put3D(
				this.pos, 0, this.tex, (int)this.image, GFX.WHITE, Compass.CENTER, 1.0f, 1.0f, 0);
	}
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		assert propertyName.equals(Parameters.CONDITION);
		this.condition = (Condition) value;
	}
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		assert propertyName.equals(Parameters.CONDITION);
		return this.condition;
	}
	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public String toString() {
		return super.toString() + "(" + this.condition + ")";
	}

	@Override
	public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
		// Only push updates after start():
		if (!this.visible) {
			this.pushOutput(newMask);
		}
	}
	private void pushOutput(SectionMask worldMask) {
		DefaultMessage output = null;
		// Every condition except SURFACE_VISIBLE needs the union of the linked cave masks.
		if (this.condition != Condition.SURFACE_VISIBLE) {
			// Combine the section masks of all linked cave objects:
			final BitField mask = new BitField(0);
			for (Linkable l : this.links.getLinks()) {
				if (LinkState.isCaveLinkable(l)) {
					mask.or(l.getSectionMask().bitFieldReadOnly());
				}
			}
			
			if (this.condition == Condition.CONNECTED_NODES_VISIBLE) {
				if (mask.andnz(worldMask.bitFieldReadOnly())) {
					output = DefaultMessage.TriggerOn;
				} else {
					output = DefaultMessage.TriggerOff;
				}
			} else if (this.condition == Condition.CONNECTED_EXACT_ALL) {
				// Needs the world mask to match the linked mask exactly, using BitField equality.
				if (mask.equals(worldMask.bitFieldReadOnly())) {
					output = DefaultMessage.TriggerOn;
				} else {
					output = DefaultMessage.TriggerOff;
				}
			} else if (this.condition == Condition.CONNECTED_EXACT_EITHER) {
				// Gives On only when the world mask overlaps the linked mask and has no bits
				// outside it. For example, linked bits {1,2} with world {2} give On, while world
				// {2,3} gives Off.
				if (mask.andnz(worldMask.bitFieldReadOnly())) {
					final BitField worldField = worldMask.bitFieldReadOnly();
					final BitField inverseMask = mask.clone();
					// The copy is padded to the world field's byte length before inverting, so
					// world bits beyond the end of the linked mask count as outside it.
					if (inverseMask.lengthInBytes() < worldField.lengthInBytes()) {
						inverseMask.setLength(worldField.lengthInBytes());
					}
					inverseMask.invert();
					if (inverseMask.andnz(worldField)) {
						// The worldMask has section bits that don't belong to this linked subsection:
						output = DefaultMessage.TriggerOff;
					} else {
						// The worldMask is composed solely of section bits from this linked subsection:
						output = DefaultMessage.TriggerOn;
					}
				} else {
					// The worldMask has no overlap with the linked subsection:
					output = DefaultMessage.TriggerOff;
				}
			} else if (this.condition == Condition.CONNECTED_AND_NOT_SURFACE) {
				if (mask.andnz(worldMask.bitFieldReadOnly())
						&& !worldMask.overlaps(SECTION_MASK_SURFACE)) {
					output = DefaultMessage.TriggerOn;
				} else {
					output = DefaultMessage.TriggerOff;
				}
			}
		} else {
			// Check if there is overlap between world mask and surface:
			if (worldMask.overlaps(SECTION_MASK_SURFACE)) {
				output = DefaultMessage.TriggerOn;
			} else {
				output = DefaultMessage.TriggerOff;
			}
		}
		
		// Output stays null when the condition matches none of the branches, and then nothing is
		// sent; an unchanged output is also not resent.
		if (output != null && this.lastOutput != output) {
			this.lastOutput = output;
			// Send the trigger message to linked non-cave objects and scenario spawners:
			for (Linkable l : this.links.getLinks()) {
				// Cave objects only supply masks, so they get no message unless they are scenario
				// spawners.
				if (!LinkState.isCaveLinkable(l) || l instanceof ScenarioSpawner) {
					l.push(this, output);
				}
			}
		}
	}
}
