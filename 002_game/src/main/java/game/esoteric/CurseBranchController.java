/*
 * Drives one or more curse branch chains from ON/OFF messages and relays those messages to other
 * linked objects. A three-valued state starts INDETERMINATE at start() and becomes ALIVE or DEAD
 * with the first matching message. push() calls resurrect() or die(), which walk every link, call
 * the node methods on CurseBranchNode targets and push the plain message to the rest. The first
 * transition after start() is passed on as instant; later ones use the configured spawn or despawn
 * speed.
 */
package game.esoteric;

import game.CurseBranchNode;
import game.Entity;
import game.PointSpriteRenderer;

import graphics.GFX;

import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

@Linkable.HelpText("Should be linked to one or more CurseBranchNodes representing the roots of their respective chains.\n" +
		 		   "The starting state of the nodes is determined by the first trigger message received by this object (ON for alive, OFF for dead), and subsequent messages will cause them to resurrect or die accordingly." +
		 		   "If any outgoing links are not CurseBranchNodes, the incoming messages will be relayed to them.\n" + 
		 		   "\nThe state of this object is INDETERMINATE until the first message is received.")
public class CurseBranchController extends Entity implements Placeable, Linkable, StartResettable, Customizable {
	
	/**
	 * State encoding; only push(), die(), resurrect(), start() and reset() change it.
	 */
	private static final byte INDETERMINATE = -1;
	private static final byte DEAD = 0;
	private static final byte ALIVE = 1;
	
	/**
	 * Speeds handed to the nodes with each transition; both default to 1/24.
	 */
	float spawnSpeed;
	float despawnSpeed;

	public static enum Parameters {
		SPAWN_SPEED,
		DESPAWN_SPEED
	}
	
	byte state = INDETERMINATE;
	boolean started = false;
	final Linkable.LinkState links = new Linkable.LinkState(this);

	public CurseBranchController(V3D pos) {
		super(pos, 256);
		this.spawnSpeed = 1/24f;
		this.despawnSpeed = 1/24f;
		this.tex = GFX.spr("iconCurseBranch");
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		this.links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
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
		// A message matching the current state does nothing and returns false. Example after
		// start(): TriggerOff calls die(true, despawnSpeed) because the state is still
		// INDETERMINATE, and a later TriggerOn calls resurrect(false, spawnSpeed).
		if (message == DefaultMessage.TriggerOn && this.state != ALIVE) {
			this.resurrect(this.state == INDETERMINATE, this.spawnSpeed);
			return true;
		} else if (message == DefaultMessage.TriggerOff && this.state != DEAD) {
			this.die(this.state == INDETERMINATE, this.despawnSpeed);
			return true;
		}
		return false;
	}
	
	
	/**
	 * The controller is INDETERMINATE at the start, so no message is sent out.
	 */
	@Override
	public void sendInitialMessage() {

	}

	@Override
	public void transformationChanged(byte mask) { }

	@Override
	public void forceEagerEvaluation() { }

	@Override
	public void start() {
		this.visible = false;
		this.started = true;
		// Every run begins INDETERMINATE, so the first message again sets the state instantly.
		this.state = INDETERMINATE;
	}
	
	public void die(boolean instant, float decayProgSpeed) {
		// This guard also stops repeated direct calls; state becomes DEAD only after every link
		// was handled.
		if (this.state != DEAD) {
			for (Linkable l : this.links) {
				// Nodes receive the instant flag and speed; other targets only see TriggerOff.
				if (l instanceof CurseBranchNode) {
					((CurseBranchNode) l).die(instant, decayProgSpeed);
				} else {
					l.push(this, DefaultMessage.TriggerOff);
				}
			}
			this.state = DEAD;
		}
	}
	
	public void resurrect(boolean instant, float decayProgSpeed) {
		if (this.state != ALIVE) {
			for (Linkable l : this.links) {
				if (l instanceof CurseBranchNode) {
					((CurseBranchNode) l).resurrect(instant, decayProgSpeed);
				} else {
					l.push(this, DefaultMessage.TriggerOn);
				}
			}
			this.state = ALIVE;
		}
	}

	@Override
	public void reset() {
		this.visible = true;
		this.started = false;
		this.state = INDETERMINATE;
	}

	@Override
	public void render() {
		PointSpriteRenderer.me.put3D(this.pos, 0, this.tex, (int) this.image, GFX.WHITE, Compass.CENTER, 1, 1, 0);
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.DESPAWN_SPEED) {
			// Expects a Float; only later transitions read the new speed.
			this.despawnSpeed = (float) value;
		} else if (propertyName == Parameters.SPAWN_SPEED) {
			this.spawnSpeed = (float) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.DESPAWN_SPEED) {
			return this.despawnSpeed;
		} else if (propertyName == Parameters.SPAWN_SPEED) {
			return this.spawnSpeed;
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
}
