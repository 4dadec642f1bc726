/*
 * Drops CeramicBomb entities when a link pushes TriggerOn, and tells its links about its state:
 * TriggerOff when it fires and TriggerOn when it reloads. start registers it for section changes
 * and arms it. push spends the load, spawns a bomb and sets alarm 0. Reloading comes from that
 * alarm or, when enabled, from the bomb's destruction, whichever comes first. reset unregisters
 * it, clears its alarms and destroys every live bomb.
 */
package game;

import audio.Audio;

import game.environment.VolObjMesh;
import game.environment.World;

import mechanics.DestructionListener;
import mechanics.Obstruction;
import mechanics.PN;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.IOrderHashSet;
import util.V3D;

/** Drops a ceramic bomb when triggered through a link, then reloads after a delay or once the bomb is gone. */
public class BombDispenser extends FreeRotateableImpl implements Placeable, Scaleable, FreeRotateable, Linkable, Customizable,
		StartResettable, SectionMaskListener, DestructionListener {
	
	/**
	 * Editor parameter keys read and written by the Customizable methods below.
	 */
	public enum Parameters {
		FUSE_LENGTH, MAX_RELOAD_TIME, RELOAD_ON_EXPLODE;
	}

	final VolObjMesh hull;
	/**
	 * loaded gates push. messageSent becomes true at the first drop and then stops
	 * sendInitialMessage from overriding the state the links were already given.
	 */
	boolean loaded, messageSent;
	boolean reloadOnExplode = true;
	/**
	 * fuseLength is passed to each new bomb. reloadTime is the alarm 0 delay, and push refuses to
	 * fire when it is 0 or negative.
	 */
	short fuseLength = 210, reloadTime = 135;
	float zScale;
	final LinkState links = new LinkState(this);
	/**
	 * Live bombs, tracked so they can be despawned on a section change or destroyed on reset.
	 */
	final IOrderHashSet<CeramicBomb> bombs = new IOrderHashSet<>();
	
	public BombDispenser(V3D pos, @PN("scale") float scale) {
		super(pos, 1610579966, 1);
		xScale = yScale = zScale = scale;
		// hull is the visible, obstructing mesh; transformationChangedExt keeps its position,
		// scale and axes in step with this entity.
		hull = new VolObjMesh(pos.clone(), "bombDispenser.obj", null, scale, null);
		hull.setObstruction(Obstruction.NEAR_OR_FAR);
		hull.setMixinParent(this);
	}

	@Override
	public void start() {
		World.me.addSectionMaskListener(this);
		loaded = true;
		messageSent = false;
	}
	
	@Override public void reset() { World.me.removeSectionMaskListener(this); resetAlarms(); purge(); }
	
	/**
	 * Iterates over an array copy, because destroying a bomb can call instanceDestroyed, which
	 * removes it from bombs during the loop.
	 */
	private void purge() { for(CeramicBomb b : bombs.toArray(new CeramicBomb[bombs.size()])) b.destroy(); }
	
	@Override
	public void alarmTriggered(int index) {
		// Only alarm 0 is the reload timer set in push. If the bomb's end already reloaded, it
		// does not reload twice or replay the sound.
		if(index != 0 || loaded) return;
		for(Linkable l : links) l.push(this, DefaultMessage.TriggerOn);
		Audio.play("close1", pos, 1.0, speed, 1.95+Math.random()*0.1);
		loaded = true;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		// Fuse lengths below 1 are raised to 1, so 0 or -5 becomes 1; the reload time is stored as
		// given.
		if(propertyName == Parameters.FUSE_LENGTH) fuseLength = (short)Math.max(1, (Short) value);
		else if(propertyName == Parameters.MAX_RELOAD_TIME) reloadTime = (Short) value;
		else if(propertyName == Parameters.RELOAD_ON_EXPLODE) reloadOnExplode = (Boolean) value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName == Parameters.FUSE_LENGTH)	return fuseLength;
		if(propertyName == Parameters.MAX_RELOAD_TIME) return reloadTime;
		if(propertyName == Parameters.RELOAD_ON_EXPLODE) return reloadOnExplode;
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

	
	@Override public void addLink(Linkable other)  throws IllegalArgumentException { links.addIfAccepted(this, other); }
	@Override public boolean acceptLink(Linkable source)  throws IllegalArgumentException { return true; }
	@Override public void breakLink(Linkable other) { links.breakLink(other); }
	@Override public Linkable[] getLinks() { return links.getLinks(); }
	@Override public void setLinks(Linkable[] links) { this.links.setLinks(links); }

	@Override
	public Object push(Linkable source, Object message) {
		// Fires only when loaded, the message is TriggerOn, its section overlaps the world's
		// active section mask and reloading is possible; otherwise it returns false and changes
		// nothing.
		if(!loaded || message != DefaultMessage.TriggerOn || 
				!World.me.getSectionMask().overlaps(getSectionMask()) || reloadTime <= 0) return false;
		// The bomb spawns along the local z axis, 2*zScale-12 from the origin; with zScale 16 that
		// is 20 units.
		CeramicBomb b = new CeramicBomb(pos.clone().add(z, 2*zScale-12), hull, fuseLength);
		// As destruction listener, instanceDestroyed can reload early once the bomb is gone.
		b.addDestructionListener(this);
		bombs.add(b);
		alarm[0] = reloadTime;
		Audio.play("click3", pos, 1.0, speed, 0.95+Math.random()*0.1);
		Audio.play("fallDowner", pos, 1.0, speed, 4.95+Math.random()*0.1);
		loaded = false;
		// Links learn the dispenser is empty; alarmTriggered or instanceDestroyed later sends
		// TriggerOn.
		for(Linkable l : links) l.push(this, DefaultMessage.TriggerOff);
		messageSent = true;
		return true;
	}
	
	@Override
	public void sendInitialMessage() {
		// After the first drop the links already have the live state, so the initial message is
		// skipped.
		if(messageSent) return;
		DefaultMessage msg = DefaultMessage.valueOf(loaded);
		for(Linkable l : links) l.push(this, msg);
	}
	
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override public float getZScale() { return zScale; }

	@Override protected void transformationChangedExt(byte mask) {
		// bits: 1 = position, 2 = scale, 4 = rotation
		if((mask &= 7) == 0) return;
		if((mask & 1) != 0) hull.pos.set(pos);
		if((mask & 2) != 0) hull.setScale(xScale, yScale, zScale);
		if((mask & 4) != 0) { hull.getXVector().set(x); hull.getYVector().set(y); hull.getZVector().set(z); }
		hull.transformationChanged(mask);
	}
	
	@Override
	protected void forceEagerEvaluationExt() { hull.forceEagerEvaluation(); }

	@Override
	public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
		// Bombs stay while the new active mask still overlaps this dispenser's section; otherwise
		// each one is despawned, again over a copy of the set.
		if(newMask.overlaps(getSectionMask())) return;
		for(CeramicBomb b : bombs.toArray(new CeramicBomb[bombs.size()])) b.despawn();
	}

	@Override public void instanceDestroyed(Entity e) {
		 bombs.remove(e);
		 // With reloadOnExplode off only the alarm reloads; when already loaded because the alarm
		 // fired first, nothing is repeated.
		 if(!reloadOnExplode || loaded) return;
		 for(Linkable l : links) l.push(this, DefaultMessage.TriggerOn);
		 Audio.play("close1", pos, 1.0, speed, 1.95+Math.random()*0.1);
		 loaded = true;
	}

	@Override public void instanceRevived(Entity e) { }
}
