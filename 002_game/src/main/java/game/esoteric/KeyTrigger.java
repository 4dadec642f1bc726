/*
 * Watches one key in GlobalKeys and sends ON or OFF to its outgoing links. The message is queued
 * in pendingMessage and flushed from sendInitialMessage, from step or from the key callback. start
 * queues the key's current state, flipped by invert, unless a message is already queued, then
 * registers as a listener on the key's set. reset clears the queue and the sent flag and
 * unregisters. keyAdded queues ON, or OFF if inverted, and flushes it at once only after the
 * initial message has gone out and the game state is instated.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;

import graphics.GFX;

import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

@Linkable.HelpText("Will trigger an ON event as soon as the key with the chosen name is added to the global key set."
					+ "\nWhen starting the game from a checkpoint where the key has already been set, the "
					+ "ON event is triggered"
					+ "immediately, unless \"Trigger on Reset\" is false. Note that keys added by the checkpoint "
					+ "itself will always trigger the ON event: This setting only affects keys that were already "
					+ "there when the checkpoint was visited. \n\nAn OFF event is "
					+ "triggered if the ON event is not." 
					+ "If the invert setting is turned on, then the ON and OFF messages are swapped.")
public class KeyTrigger extends Entity implements Placeable.DepthPlaceable, Linkable, StartResettable, Customizable, KeySetListener {

	private final Linkable.LinkState links = new Linkable.LinkState(this);
	private String keySet;
	private String key;
	private boolean invert;
	
	private boolean initialMessageSent;
	private Linkable.DefaultMessage pendingMessage;

	public static enum Parameters {
		@PN("Key Name")
		@SP.Filter("((?<=\\.).*\\.\\/)|((?!\\<map\\>)([^A-Za-z0-9_\\.\\/])(?<!\\<map\\>))+")
		KEY,
		@PN("Invert Output")
		INVERT_OUTPUT
	}
	
	public KeyTrigger(V3D pos, @PN("Key Name") String key, @PN("Invert Output") boolean invert) {
		super(pos, 257, 0);
		tex = GFX.spr("iconKeyHole");
		parse(key);
		this.invert = invert;
		this.initialMessageSent = false;
		this.pendingMessage = null;
	}

	/**
	 * Splits at the first dot, so "doors.red" gives set "doors" and key "red"; a name without a
	 * dot goes to the "Global Keys" set.
	 */
	private void parse(String key) {
		int sep = key.indexOf('.');
		if (sep == -1) {
			this.keySet = "Global Keys";
			this.key = key;
		} else {
			this.keySet = key.substring(0, sep);
			this.key = key.substring(sep+1);
		}
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	/**
	 * Incoming links are refused by throwing, and push ignores messages, so this object only
	 * emits.
	 */
	@Override
	public boolean acceptLink(Linkable source) {
		throw new IllegalArgumentException(this + " cannot have incoming links...");
	}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	@Override
	public Object push(Linkable source, Object message) {
		return false;
	}

	@Override
	public void sendInitialMessage() {
		sendPendingMessage();
		initialMessageSent = true;
	}
	
	@Override
	public void step() {
		super.step();

		sendPendingMessage();
	}
	
	/**
	 * Each queued message goes to every link once and the queue is then cleared, so a later step
	 * does not resend it.
	 */
	private void sendPendingMessage() {
		if (pendingMessage != null) {
			for (Linkable target : links.getLinks()) {
				target.push(this, pendingMessage);
			}
			pendingMessage = null;
		}
	}

	@Override
	public void transformationChanged(byte mask) {
		
	}

	@Override
	public void forceEagerEvaluation() {
		
	}
	
	/**
	 * A message queued before start, such as one from a key added while a checkpoint loads, is
	 * kept rather than replaced by the key's current state.
	 */
	@Override
	public void start() {
		if (pendingMessage == null)
			pendingMessage = Linkable.DefaultMessage.valueOf(invert ^ GlobalKeys.hasKey(keySet, key));
		visible = false;
		
		GlobalKeys.addKeyListener(keySet, this);
	}
	
	@Override
	public void reset() {
		visible = true;
		pendingMessage = null;
		initialMessageSent = false;
		
		GlobalKeys.removeKeyListener(keySet, this);
	}
	
	@Override
	public void render() {
		PointSpriteRenderer.me.put3D(pos, 0, tex, (int) image, GFX.WHITE, Compass.CENTER, 1, 1, 0);
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		if (propertyName == Parameters.INVERT_OUTPUT)
			invert = (Boolean) value;
		else if (propertyName == Parameters.KEY)
			parse((String) value);
	}

	/**
	 * When parse chose the default set, the bare key is returned; otherwise set and key are
	 * rejoined with a dot, so the value parses back to the same pair.
	 */
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.INVERT_OUTPUT))
			return invert;
		else if (propertyName.equals(Parameters.KEY))
			return keySet == "Global Keys"? key : keySet + '.' + key;
		else
			return null;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	/**
	 * The set name is not compared, since the listener is registered only for keySet; the key is
	 * compared against GlobalKeys.format of the stored name. Before the initial message, or while
	 * not instated, the message waits for sendInitialMessage or the next step.
	 */
	@Override
	public void keyAdded(String keySetName, String key) {
		if (key.equals(GlobalKeys.format(this.key))) {
			pendingMessage = Linkable.DefaultMessage.valueOf(!invert);
			if (initialMessageSent && gameState.isInstated())
				sendPendingMessage();
		}
	}
}
