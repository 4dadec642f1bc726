/*
 * Keeps a yellow editor sprite that links forward to at most one other CapsuleWingNode, so nodes
 * form a chain that a CapsuleWing reads through getNext. When a link is added, this node also
 * registers as a destruction listener on the target. Destroying the target then clears next, and
 * reviving it restores the link. The sprite is hidden on start and shown again on reset.
 */
package game;

import game.particles.OrthoEntity;

import graphics.GFX;

import main.Scene;

import mechanics.DestructionListener;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

/**
 * A linkable track node for guiding the flight of a CapsuleWing.
 */
public class CapsuleWingTrack extends OrthoEntity implements Placeable, Linkable, CapsuleWingNode, StartResettable, DestructionListener{
	
	/**
	 * The single successor; null marks the end of the track and makes getLinks return an empty
	 * array.
	 */
	CapsuleWingNode next;

	/** Creates a new CapsuleWingTrack at the given position. */
	public CapsuleWingTrack(V3D pos) {
		super(pos, 0);
		tex = GFX.spr("iconSpline");
		color = GFX.YELLOW;
	}
	
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		if(!(other instanceof CapsuleWingNode))throw new IllegalArgumentException(this + " can only be linked to a CapsuleWingNode.");
		if(next != null)throw new IllegalArgumentException(this + " already has a next node.");
		// Registering before storing lets instanceDestroyed and instanceRevived keep next in step
		// with the target's lifetime.
		other.addDestructionListener(this);
		doAddLink(other);
	}
	
	private void doAddLink(Linkable other){
		next = (CapsuleWingNode) other;
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		if(!(source instanceof CapsuleWingNode))throw new IllegalArgumentException(this + " can only be linked from a CapsuleWingNode object.");
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		other.removeDestructionListener(this);
		doBreakLink(other);
	}
	
	private void doBreakLink(Linkable other){
		// Assumes the link being broken is the current successor; with assertions off, any
		// argument still clears next.
		assert(other == next);
		next = null;
	}

	@Override
	public void instanceDestroyed(Entity e){
		// The listener registration stays in place here, which is what lets instanceRevived
		// restore the same link later.
		doBreakLink((Linkable)e);
	}
	
	@Override
	public void instanceRevived(Entity e){
		doAddLink((Linkable)e);
	}

	@Override
	public Linkable[] getLinks() {
		if(next == null){
			return new Linkable[0];
		}
		return new Linkable[] {next};
	}

	@Override
	public void setLinks(Linkable[] links) {
		// The old link and its listener are removed first because addLink rejects a second
		// successor; only links[0] is used.
		if(next != null){
			breakLink(next);
		}
		if(links.length > 0){
			addLink(links[0]);
		}
	}

	@Override
	public Object push(Linkable source, Object message) {
		return false;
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
	public void render() {
		Scene.particlePosition(iPos(), windowPos, zBufferOffset);
		PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int)image, color, Compass.CENTER, xScale, yScale, angle);
	}

	@Override
	public CapsuleWingNode getNext() {
		return next;
	}

	@Override
	public void start() {
		this.visible2 = false;
	}

	@Override
	public void reset() {
		this.visible2 = true;
	}
	
}
