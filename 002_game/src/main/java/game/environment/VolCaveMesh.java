/*
 * Provides a mesh that takes part in a cave network, with an editor-settable entrance flag, a
 * traversed flag and a slack distance that starts at 32. Links are kept two-way. addLink asks the
 * other side to link back and undoes its own link if that fails. breakLink asks the other side to
 * drop its link only while that side still lists this one, which stops the mutual calls after one
 * round.
 */
package game.environment;

import java.util.Arrays;

import mechanics.CaveLinkable;
import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;

import util.V3D;

public class VolCaveMesh extends VolObjMesh implements Customizable, CaveLinkable.SlackedCaveLinkable {

	/**
	 * Holds this mesh's links; constructed with this mesh as owner.
	 */
	final Linkable.LinkState links = new Linkable.LinkState(this);

	private boolean isEntrance;
	private double slack;
	private boolean traversed;

	static enum Parameters {
		@PN("Is Entrance") IS_ENTRANCE
	}

	public VolCaveMesh(V3D pos, @PN("obj model") @SP.OBJ @SP.NonNull String objName, @PN("lowpoly model") @SP.OBJ String lowPolyObjName, @PN("scale") double scale, @PN("texgen") VolObjMesh.TEXGEN texgen, @PN("isEntrance") boolean isEntrance) {
		super(pos, objName, lowPolyObjName, scale, texgen);
		this.isEntrance = isEntrance;
		this.slack = 16 * 2;
	}

	/**
	 * An already mutual link is stored directly; otherwise the link goes through addIfAccepted and
	 * the other side is asked to reciprocate. If that throws, this side's link is removed and the
	 * error is rethrown wrapped, so no one-way link is kept here.
	 */
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		if (!acceptLink(other)) {
			throw new IllegalArgumentException("Mutual link impossible: " + this + " and " + other);
		}
		boolean mutual = Arrays.asList(other.getLinks()).contains(this);
		if (mutual) {
			links.addLink(other);
		} else {
			links.addIfAccepted(this, other);
		}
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
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		// Sources outside the cave network raise an exception rather than returning false; every
		// cave-linkable source is accepted.
		if (!Linkable.LinkState.isCaveLinkable(source)) {
			throw new IllegalArgumentException(this.toString() + " can only be linked in cave network");
		}
		return true;
	}

	@Override
	public void sendInitialMessage() {}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
		if (Arrays.asList(other.getLinks()).contains(this)) other.breakLink(this);
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public boolean hasCaveLinks() {
		if (links.size() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	@Override
	public Object push(Linkable source, Object message) {
		// Returns Boolean false for every message.
		return false;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		// Only IS_ENTRANCE is handled; other names are ignored here and read back as null.
		if (propertyName.equals(Parameters.IS_ENTRANCE)) isEntrance = (Boolean)value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.IS_ENTRANCE)) return isEntrance;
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

	@Override
	public boolean isBarrier() {
		return false;
	}

	@Override
	public boolean isEntrance() {
		return isEntrance;
	}

	@Override
	public void setTraversed(boolean t) {
		traversed = t;
	}

	@Override
	public boolean isTraversed() {
		return traversed;
	}

	public void setIsEntrance(boolean b) {
		isEntrance = b;
	}

	@Override
	public byte getSonancyPriority() {
		return -1;
	}

	@Override
	public void setSlack(double units) {
		this.slack = units;
	}

	@Override
	public double getSlack() {
		return slack;
	}
}
