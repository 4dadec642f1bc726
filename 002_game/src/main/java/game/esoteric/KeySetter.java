/*
 * Sets a named key in GlobalKeys when an ON trigger arrives, and relays incoming messages to its
 * linked outputs. Messages come in through push, which adds the key and then forwards the message
 * to every link. The forwardSuccessOnly flag, set through the editor parameters, makes that
 * forwarding depend on whether the key was newly added. The icon shows only outside play, since
 * start hides it and reset shows it again.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;

import graphics.GFX;

import mechanics.GlobalKeys;
import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

@Linkable.HelpText("If an ON event is received, the key "
		+ "with the given name will be added to the global key set.\n"
		+ "The ON event will be rejected if the key has already been set.\n\n"
		+ "Messages are forwarded to outputs after setting the key. This object "
		+ "only forwards messages as they are received. "
		+ "If \"Forward Success Only\" is set, then messages are only forwarded when "
		+ "this object adds a previously unadded key.")
public class KeySetter extends Entity implements Placeable.DepthPlaceable, Linkable, StartResettable, Customizable {
	
	/**
	 * Full key name, which may carry a set prefix before the first dot; it is split again on every
	 * push, so an editor change applies to the next ON.
	 */
	private String key;
	
	final Linkable.LinkState links;
	
	enum Parameters {
		@PN("Key Name")
		@SP.Filter("((?<=\\.).*\\.\\/)|((?!\\<map\\>)([^A-Za-z0-9_\\.\\/])(?<!\\<map\\>))+")
		KEY,
		@PN("Forward Success Only")
		FORWARD_SUCCESS_ONLY;
	}
	
	boolean forwardSuccessOnly = false;
	
	public KeySetter(V3D pos, @PN("Key Name") String key) {
		super(pos, 258);
		tex = GFX.spr("iconKey");
		this.key = key;
		this.links = new Linkable.LinkState(this);
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) {
		return true;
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

	/**
	 * Only TriggerOn adds the key. A name such as "doors.red" splits at its first dot into key set
	 * "doors" and key "red", while a name without a dot goes through the one-argument addKey. Any
	 * other message leaves result false, so with forwardSuccessOnly set it is never forwarded. The
	 * returned flag tells the sender whether this push added the key.
	 */
	@Override
	public Object push(Linkable source, Object message) {
		boolean result = false;
		if (message == Linkable.DefaultMessage.TriggerOn) {
			int sep = key.indexOf('.');
			if (sep == -1)
				result = GlobalKeys.addKey(key);
			else
				result = GlobalKeys.addKey(key.substring(0, sep), key.substring(sep+1));
		}

		if (result || !forwardSuccessOnly) {
			for (Linkable link : links) {
				link.push(this, message);
			}
		}
		
		return result;
	}

	@Override
	public void sendInitialMessage() {
		
	}

	@Override
	public void transformationChanged(byte mask) {
		
	}

	@Override
	public void forceEagerEvaluation() {
		
	}
	
	@Override
	public void start() {
		visible = false;
	}
	
	@Override
	public void reset() {
		visible = true;
	}
	
	@Override
	public void render() {
		PointSpriteRenderer.me.put3D(pos, 0, tex, (int) image, GFX.WHITE, Compass.CENTER, 1, 1, 0);
	}
	
	/**
	 * A value of the wrong type for either parameter fails with ClassCastException; unknown names
	 * are ignored.
	 */
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		if (propertyName == Parameters.KEY)
			key = (String) value;
		else if (propertyName == Parameters.FORWARD_SUCCESS_ONLY)
			forwardSuccessOnly = (Boolean) value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.KEY))
			return key;
		else if (propertyName == Parameters.FORWARD_SUCCESS_ONLY)
			return forwardSuccessOnly;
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

}
