/*
 * Ties a named YBlob to the first linked CapsuleWingSpawner and reports through its links once the
 * blob's key or an optional deactivation key is obtained. start resolves the spawner and blob and
 * attaches the blob to the spawner. It hides the blob when deactivated or when its spawn key is
 * not yet held, and subscribes to the global and YBlob keysets only while neither of those two
 * keys is held. keyAdded then shows the blob on the spawn key, or pushes TriggerOn and
 * unsubscribes on either of the other two keys. reset drops the resolved references and any key
 * listeners.
 */
package game.esoteric;

import game.Blob;
import game.CapsuleWingSpawner;
import game.Entity;
import game.PointSpriteRenderer;
import game.WorldEditor;
import game.YBlob;

import graphics.GFX;

import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

/**
 * Attaches a YBlob to a linked CapsuleWing spawner.
 * The blob is shown once the spawner's spawn key is obtained, and an ON event is sent
 * when the blob's key or the deactivation key is obtained.
 */
public class CapsuleWingBlobAttachment extends Entity implements Placeable, Linkable, Customizable, StartResettable, KeySetListener {
	final Linkable.LinkState links;
	String blobName;
	String deactivationKey;
	CapsuleWingSpawner spawner;
	YBlob blob;
	String spawnKey;
	/**
	 * True only while this is registered on both the global and YBlob keysets, so reset and
	 * keyAdded unregister just once.
	 */
	boolean isKeyListener;
	boolean messageSent; //whether the trigger message has already been sent

	public enum Parameters {
		BLOB_NAME,
		DEACTIVATION_KEY,
	}

	public CapsuleWingBlobAttachment(V3D pos) {
		super(pos, 256);
		links = new Linkable.LinkState(this);
		spawner = null;
		spawnKey = null;
		blob = null;
		isKeyListener = false;
		messageSent = false;
		blobName = "";
		deactivationKey = "";

		tex = GFX.spr("iconCapsuleWing");
		color = GFX.YELLOW;
	}

	@Override public void addLink(Linkable other) throws IllegalArgumentException{ links.addIfAccepted(this, other); }
	@Override public boolean acceptLink(Linkable source) { links.failIfRecursive(source); return true; }
	@Override public void breakLink(Linkable other) { links.breakLink(other); }
	@Override public Linkable[] getLinks() { return links.getLinks(); }
	@Override public void setLinks(Linkable[] links) { this.links.setLinks(links); }
	@Override public Object push(Linkable source, Object message) { return false; }
	@Override public void sendInitialMessage() {
		if(spawner != null && blob != null && !messageSent) {
			//Send a message based on whether the blob was collected or deactivated
			Linkable.DefaultMessage msg;
			// An empty deactivation key disables deactivation; either key counts as ON, e.g.
			// holding the blob's key alone gives TriggerOn.
			if((!deactivationKey.isEmpty() && GlobalKeys.hasKey(deactivationKey)) || GlobalKeys.hasKey(blob.getKey())) {
				msg = DefaultMessage.TriggerOn;
			} else {
				msg = DefaultMessage.TriggerOff;
			}

			for(Linkable l : links) { l.push(this, msg); }
			messageSent = true;
		}
	}
	@Override public void transformationChanged(byte mask) { }
	@Override public void forceEagerEvaluation() { }

	@Override
	public void start() {
		visible = false;
		// Only the first linked CapsuleWingSpawner is used; every link, spawner included, still
		// receives pushed messages.
		for(Linkable l : links) {
			if(l instanceof CapsuleWingSpawner) {
				spawner = (CapsuleWingSpawner)l;
				break;
			}
		}

		if(spawner == null) { System.err.println("Warning: "+this+" has no valid spawner"); }
		Placeable blobObj = WorldEditor.me.getObject(blobName);
		if(blobObj instanceof YBlob) {
			blob = (YBlob)blobObj;
		} else {
			System.err.println("Warning: "+this+" has no valid blob ("+blobName+")");
		}
		if(spawner != null && blob != null) {
			//Attach object and read spawn key
			spawner.attachObject((Entity)blob);
			// An empty spawn key skips the spawn check below, so the blob stays shown from the
			// start unless deactivated.
			spawnKey = (String)spawner.getParameterValue(CapsuleWingSpawner.Parameters.SPAWN_KEY);

			//Hide blob if deactivated or not spawned yet
			if ((!deactivationKey.isEmpty() && GlobalKeys.hasKey(deactivationKey)) ||
					(!spawnKey.isEmpty() && !GlobalKeys.hasKey(spawnKey))) {
				blob.hide();
			}

			//Register as key listener
			if(!GlobalKeys.hasKey(blob.getKey()) && (deactivationKey.isEmpty() || !GlobalKeys.hasKey(deactivationKey))) {
				GlobalKeys.addKeyListener(this);
				GlobalKeys.addKeyListener(Blob.yBlobKeyset(), this);
				isKeyListener = true;
			}

			// Re-arms sendInitialMessage for this run; it stays false if the spawner or blob could
			// not be resolved, but sendInitialMessage then sends nothing anyway.
			messageSent = false;
		}
	}

	@Override
	public void reset() {
		visible = true;
		blob = null;
		spawner = null;
		spawnKey = null;
		if(isKeyListener) {
			GlobalKeys.removeKeyListener(this);
			GlobalKeys.removeKeyListener(Blob.yBlobKeyset(), this);
			isKeyListener = false;
		}
	}

	@Override
	public void render() {
		PointSpriteRenderer.me.put3D(pos, 0, tex, (int)image, GFX.WHITE, Compass.CENTER, 1, 1, 0);
	}

	@Override
	public void keyAdded(String keySetName, String key) {
		// Keys arrive only while registered, which start allows only with a resolved blob, so blob
		// is non-null here; a key equal to spawnKey only shows the blob and skips the later
		// checks.
		if(key.equals(spawnKey)) blob.show(); //spawn blob
		else if(key.equals(blob.getKey())) {
			//Emit an ON event
			for(Linkable l : links) { l.push(this, DefaultMessage.TriggerOn); }
			messageSent = true;
			GlobalKeys.removeKeyListener(this);
			GlobalKeys.removeKeyListener(Blob.yBlobKeyset(), this);
			isKeyListener = false;
		}else if(key.equals(deactivationKey)) {
			//Deactivate blob
			for(Linkable l : links) { l.push(this, DefaultMessage.TriggerOn); }
			messageSent = true;
			// Unlike collection, deactivation also hides the blob.
			blob.hide();
			GlobalKeys.removeKeyListener(this);
			GlobalKeys.removeKeyListener(Blob.yBlobKeyset(), this);
			isKeyListener = false;
		}
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		// The cast means an enum other than Parameters throws ClassCastException.
		switch((Parameters)propertyName) {
		case BLOB_NAME: blobName = (String)value; break;
			case DEACTIVATION_KEY: deactivationKey = (String)value; break;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		switch((Parameters)propertyName) {
		case BLOB_NAME: return blobName;
			case DEACTIVATION_KEY: return deactivationKey;
			default: return null;
		}
	}

	@Override public boolean isParameterEnabled(Enum<?> propertyName) { return true; }

	@Override public Enum<?>[] getParameterNames() { return Parameters.values(); }
}
