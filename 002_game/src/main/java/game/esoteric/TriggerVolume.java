package game.esoteric;

import game.Entity;
import game.Player;

import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

/**
 * Base for player-activated volumes. It sends message to its links on entry and the inverse
 * message on exit, and it never accepts incoming links.
 */
public abstract class TriggerVolume extends Entity implements Placeable,
		Linkable, Scaleable, StartResettable, Customizable, Colorable {

	protected static enum Parameters {
		MESSAGE, ALWAYS_VISIBLE, EXIT_THRESHOLD, TEST_DEPTH;
	}

	/** Link state. */
	final LinkState links;

	public TriggerVolume(final V3D pos) {
		super(pos, 256);
		links = new LinkState(this);
		// --- set some defaults
		exitThreshold = 0;
		alwaysVisible = false;
		started = false;
		color[0] = .5f;
		color[1] = 1;
		color[2] = .5f;
		color[3] = .33f;
	}

	/**
	 * The distance the player must be away from this trigger after it has
	 * produced an output to reset.
	 */
	protected short exitThreshold;
	protected boolean started;
	protected boolean alwaysVisible;

	protected DefaultMessage message;
	protected DefaultMessage lastOutput;

	@Override
	public void step() {
		if (started) {
			// own threshold for leaving, standard for entering
			final short thres = lastOutput == message ? exitThreshold
					: (short) 0;
			// execute test
			if (isInRange(Player.me.pos, thres)) {
				// Messages are sent only on state changes. After start(), lastOutput is null, so
				// the first frame inside fires at once.
				if (lastOutput != message) { // entered
					lastOutput = message;
					for (final Linkable l : links.getLinks()) {
						l.push(this, lastOutput);
					}
				}
			} else {
				// Nothing is sent if the player starts outside, because lastOutput is null rather
				// than the inverse message.
				if (lastOutput == message) { // exited
					lastOutput = DefaultMessage.inverseOf(message);
					for (final Linkable l : links.getLinks()) {
						l.push(this, lastOutput);
					}
				}
			}
		}
	}

	/**
	 * Tests whether a given point is in the volume of the Trigger. The subclass
	 * must implement this method to specify the measure to use.
	 * 
	 * @param cmp
	 *            the point in question
	 * 
	 * @return true iff the point is in the volume
	 */
	protected abstract boolean isInRange(final V3D cmp, final short threshold);

	// ////////// Linkable implementation //////////
	@Override
	public void addLink(final Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	/**
	 * Always throws, so addLink from any source to a trigger fails.
	 */
	@Override
	public boolean acceptLink(final Linkable source) {
		// no incoming links!
		throw new IllegalArgumentException(
				"A trigger volume cannot have incoming links.");
	}

	@Override
	public void breakLink(final Linkable other) {
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public void setLinks(final Linkable[] links) {
		this.links.setLinks(links);
	}

	@Override
	public Object push(final Linkable source, final Object message) {
		// we ignore all incoming messages
		return false;
	}

	/**
	 * Sets the starting state from the player's current position with zero threshold and always
	 * pushes one of the two messages.
	 */
	@Override
	public void sendInitialMessage() {
		if (isInRange(Player.me.pos, (short) 0)) {
			lastOutput = message;
			for (final Linkable l : links.getLinks()) {
				l.push(this, lastOutput);
			}
		} else {
			lastOutput = DefaultMessage.inverseOf(message);
			for (final Linkable l : links.getLinks()) {
				l.push(this, lastOutput);
			}
		}
	}

	// ////////// Placeable implementation //////////
	@Override
	public void transformationChanged(final byte mask) {
	}

	@Override
	public void forceEagerEvaluation() {
	}

	// ////////// Scaleable implementation //////////

	/** Scale of this subclasses volume. (z-length) */
	public float zScale;

	@Override
	public void setScale(final float xScale, final float yScale,
			final float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override
	public float getZScale() {
		return zScale;
	}

	// ////////// Structures //////////
	protected int testDepth = 256;

	// ////////// StartResettable implementation //////////
	@Override
	public void start() {
		// testDepth applies only while running; reset() restores 256 and makes the trigger visible
		// for editing.
		setDepth(testDepth);
		lastOutput = null;
		started = true;
		visible = alwaysVisible;
	}

	@Override
	public void reset() {
		setDepth(256);
		started = false;
		visible = true;
	}

	// ////////// Customizable implementation //////////
	@Override
	public void setParameterValue(final Enum<?> propertyName, final Object value) {
		// Casts assume the editor passes the matching types; a null Short or Integer throws on
		// unboxing.
		if (propertyName.equals(Parameters.MESSAGE)) {
			message = (DefaultMessage) value;
		} else if (propertyName.equals(Parameters.ALWAYS_VISIBLE)) {
			setAlwaysVisible((Boolean) value);
		} else if (propertyName.equals(Parameters.EXIT_THRESHOLD)) {
			exitThreshold = (Short) value;
		} else if (propertyName.equals(Parameters.TEST_DEPTH)) {
			testDepth = (Integer) value;
		}
	}

	public void setAlwaysVisible(final boolean value) {
		alwaysVisible = value;
		// While stopped the trigger stays visible; while running, only when alwaysVisible.
		visible = !started || value;
	}

	@Override
	public Object getParameterValue(final Enum<?> propertyName) {
		if (propertyName.equals(Parameters.MESSAGE)) {
			return message;
		}
		if (propertyName.equals(Parameters.ALWAYS_VISIBLE)) {
			return alwaysVisible;
		}
		if (propertyName.equals(Parameters.EXIT_THRESHOLD)) {
			return exitThreshold;
		}
		if (propertyName.equals(Parameters.TEST_DEPTH)) {
			return testDepth;
		}
		return null;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(final Enum<?> propertyName) {
		return true;
	}
}
