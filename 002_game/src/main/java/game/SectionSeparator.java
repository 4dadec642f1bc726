/*
 * Base for entities that sit between up to two cave nodes, stepping through closed, opening, open
 * and closing states. push turns trigger messages into the shouldBeOpen flag. step compares that
 * flag with the state and calls the subclass's open() or close() each step until it reports
 * completion. While the separator is linked and not closed, step also gives the player the section
 * mask of the node on their side. Links are kept mutual, any lock blocks opening, and world
 * section visibility is refreshed when the separator leaves or enters the closed state.
 */
package game;

import game.environment.World;

import java.util.Arrays;
import java.util.HashSet;

import mechanics.CaveLinkable;
import mechanics.PN;
import mechanics.SectionMask;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.V3D;

@Linkable.HelpText("Should be linked with up to two other cave objects.\nTrigger Inputs: When receiving the ON event, the passage between the two cave objects will be opened. When receiving the OFF event, the passage will be closed as soon as possible.\nThe section separator will reject any attempts to open the door when it is already open.")
public abstract class SectionSeparator extends Entity implements Placeable, CaveLinkable, Customizable, StartResettable {

	static protected enum Parameters {
		@PN("Flip Sides")
		FLIP_SIDES;
	}

	static protected final int STATE_CLOSED = 0;
	static protected final int STATE_OPENING = 1;
	static protected final int STATE_OPEN = 2;
	static protected final int STATE_CLOSING = 3;

	private int state = STATE_CLOSED;
	protected boolean shouldBeOpen = false;
	private boolean flipSides = false;
	/**
	 * Any object in this set makes push refuse TriggerOn; the World is added at construction when
	 * all doors are locked.
	 */
	protected HashSet<Object> locks;

	private boolean traversed;

	final LinkState links;
	private boolean isStarted = false;
	/**
	 * Source whose TriggerOn arrived while shouldBeOpen was already set; its TriggerOff is ignored
	 * until step clears this at the start of the next step.
	 */
	private Linkable jammed = null;

	public SectionSeparator(V3D pos, int startDepth) {
		super(pos,startDepth);
		links = new LinkState(this);
		locks = new HashSet<>();
		if (World.me.getAllDoorsLocked())
			addLock(World.me);
	}

	/**
	 * Only non-barrier cave objects are accepted. If the other already links back, the link is
	 * just recorded. Otherwise it is added and the other is asked to link back; if that throws,
	 * the local link is rolled back.
	 */
	public void addLink(Linkable other) throws IllegalArgumentException {
		if (LinkState.isCaveLinkable(other)) {
			if (((CaveLinkable) other).isBarrier())
				throw new IllegalArgumentException("Cannot link two successive barriers in cave graph!");
			if (this.acceptLink(other)) {
				boolean mutual = Arrays.asList(other.getLinks()).contains(this);
				if (mutual)
					links.addLink(other);
				else
					links.addIfAccepted(this, other);
				if (!mutual) {
					try {
						other.addLink(this);
					} catch (IllegalArgumentException e) {
						links.breakLink(other);
						System.err.println("Unexpected Failure:");
						e.printStackTrace();
						throw new IllegalArgumentException("Unexpected Failure: ", e);
					}
				}
			} else {
				throw new IllegalArgumentException("Mutual link impossible: " + this + " and " + other);
			}
		} else {
			throw new IllegalArgumentException(this.toString() + " can only have outgoing links to cave network");
		}
	}

	/**
	 * The other side is only called back while it still lists this, so the mutual breakLink calls
	 * stop after one round.
	 */
	public void breakLink(Linkable other) {
		links.breakLink(other);
		if (LinkState.isCaveLinkable(other) && Arrays.asList(other.getLinks()).contains(this)) {
			other.breakLink(this);
		}
	}

	public Linkable[] getLinks() {
		return links.getLinks();
	}

	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	/**
	 * Throws once two links already exist, capping cave links at two. Sources that are not cave
	 * objects are checked for recursion instead.
	 */
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		if (LinkState.isCaveLinkable(source)) {
			if (((CaveLinkable) source).isBarrier())
				throw new IllegalArgumentException("Cannot link two successive barriers in cave graph!");
			if (links.getLinks().length > 1) {
				throw new IllegalArgumentException(this + " can only be connected to 2 nodes in cave network");
			}
		} else {
			links.failIfRecursive(source);
		}
		return true;
	}

	/**
	 * Returns true only when shouldBeOpen changes. TriggerOn while locked returns false. TriggerOn
	 * while already set records the source as jammed. TriggerOff is accepted only from another
	 * source and only while shouldBeOpen is set.
	 */
	public Object push(Linkable source, Object message) {
		if (message == DefaultMessage.TriggerOn) {
			if(isLocked()) 
				return false;
			else if (!shouldBeOpen) {
				shouldBeOpen = true;
				return true;
			} else
				jammed = source;
		} else if (message == DefaultMessage.TriggerOff && source != jammed && shouldBeOpen) {
			shouldBeOpen = false;
			return true;
		}
		return false;
	}

	public void sendInitialMessage() {
	}

	/**
	 * Only a fully closed separator is a barrier, which addLink and acceptLink use to forbid two
	 * barriers in a row.
	 */
	public boolean isBarrier() {
		if (state == STATE_CLOSED)
			return true;
		return false;
	}

	/**
	 * A single link means the far side resolves to SECTION_MASK_SURFACE in getSectionMask.
	 */
	public boolean isEntrance() {
		if (links.size() == 1)
			return true;
		return false;
	}

	public boolean hasCaveLinks() {
		if (links.size() != 0)
			return true;
		return false;
	}

	public void setTraversed(boolean t) {
		this.traversed = t;
	}

	public boolean isTraversed() {
		return traversed;
	}

	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName.equals(Parameters.FLIP_SIDES))
			flipSides = (boolean) value;
	}

	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.FLIP_SIDES))
			return flipSides;
		return null;
	}

	public Enum<?>[] getParameterNames() {
		return SectionSeparator.Parameters.values();
	}

	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	public void step() {
		jammed = null;
		super.step();
		if (canProcessPlayer()) {
			boolean inside = false;
			// One sample per 24 units of speed. For example, speed 60 gives 3 samples at -1, -0.5
			// and 0 times the proper speed, tracing from the previous position to the current one.
			int iterations = 1 + (int) (Player.me.speed.len() / 24);
			if (iterations != 1) {
				// when the player moves fast, their position might intersect the shape between two
				// steps without being currently on top of it
				// we subdivide their movement in iterations points to check inside status along the way
				V3D atPos = new V3D();
				V3D properSpeed = Player.me.getProperSpeed();
				for (int i = 0; i < iterations; ++i) {
					atPos.set(Player.me.pos).add(properSpeed, -1 + (double) i / (iterations - 1));
					if (isInside(atPos, 0)) {
						inside = true;
						break;
					}
				}
			} else {
				inside = isInside(Player.me.pos, 0);
			}
			if (inside) {
				// The player's side is the sign of their offset along the y vector; the mask is
				// set only when it differs.
				boolean playerSide = Player.me.pos.clone().sub(pos).dot(getYVector()) >= 0;
				SectionMask playerMask = getSectionMask(playerSide, flipSides);
				if (!Player.me.getSectionMask().equals(playerMask))
					Player.me.setSectionMask(playerMask);
			}
		}
		// A transition is not reversed midway unless canFlipDuringTransition allows it, and open()
		// or close() then runs in the same step.
		if (shouldBeOpen) {
			if (state == STATE_CLOSED || (canFlipDuringTransition() && state == STATE_CLOSING)) {
				setState(STATE_OPENING);
			}
		} else if (state == STATE_OPEN || (canFlipDuringTransition() && state == STATE_OPENING)) {
			setState(STATE_CLOSING);
		}
		if (state == STATE_OPENING) {
			if (open()) {
				setState(STATE_OPEN);
			}
		} else if (state == STATE_CLOSING) {
			if (close()) {
				setState(STATE_CLOSED);
			}
		}
	}

	protected boolean canProcessPlayer(){
		if (links.size() > 0 && state != STATE_CLOSED) {
			return true;
		}
		return false;
	}

	public abstract V3D getYVector();
	protected abstract boolean open();
	protected abstract boolean close();

	protected void setState(int newState) {
		int oldState = state;
		state = newState;
		// Refreshes visibility when leaving CLOSED for OPENING or OPEN, and when returning to
		// CLOSED only after start().
		if (((newState == STATE_OPENING || newState == STATE_OPEN) || oldState == STATE_CLOSING) && oldState == STATE_CLOSED) {
			if (isSectionJoint())
				World.me.updateSectionVisibilty();
		} else if (newState == STATE_CLOSED && oldState != STATE_CLOSED) {
			if (isSectionJoint() && isStarted)
				World.me.updateSectionVisibilty();
		}
	}

	private boolean isSectionJoint() {
		// Masks are compared by reference; the separator is a joint when its two sides resolve to
		// different masks.
		if (getSectionMask(false, false) != getSectionMask(true, false)) {
			return true;
		}
		return false;
	}

	public void start() {
		isStarted = true;
		jammed = null;
	}

	protected boolean canFlipDuringTransition() {
		return false;
	}

	public boolean shouldBeOpen() {
		return shouldBeOpen;
	}

	protected int getState() {
		return state;
	}

	protected boolean isStarted() {
		return isStarted;
	}

	@Override
	public void reset() {
		jammed = null;
		isStarted = false;
		shouldBeOpen = false;
		setState(STATE_CLOSED);
	}

	/**
	 * With no links, the entity's own mask is used. Otherwise the first link's side is found along
	 * the y vector and XORed with flipSides. For example, a link at +y with no flip gives true, so
	 * side true returns that link's mask. The opposite side returns the second link's mask, or
	 * surface if there is only one link.
	 */
	protected SectionMask getSectionMask(boolean side, boolean flipSides) {
		Linkable[] ls = links.getLinks();
		if (ls.length == 0)
			return getSectionMask();
		boolean firstSide = ls[0].getPosition().clone().sub(pos).dot(getYVector()) >= 0;
		firstSide ^= flipSides;
		if (side == firstSide)
			return ((CaveLinkable) ls[0]).getSectionMask();
		else {
			if (ls.length == 1)
				return SECTION_MASK_SURFACE;
			return ((CaveLinkable) ls[1]).getSectionMask();
		}
	}

	protected boolean isFlipSidesEnabled() {
		return flipSides;
	}
	
	/**
	 * Returns true only if the object was not already a lock.
	 */
	public boolean addLock(Object obj){
		return locks.add(obj);
	}

	public boolean removeLock(Object obj){
		return locks.remove(obj);
	}

	public boolean isLocked(){
		return !locks.isEmpty();
	}

}
