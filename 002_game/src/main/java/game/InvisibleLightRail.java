/*
 * Stores a rotation about the Z axis and gives the derived direction to linked rail lights,
 * linking only with rail-type objects. The constructor and setRotation refresh h and v, which the
 * light getters and the editor line read. Links are kept on both ends: adding asks the other side
 * to link back, and breaking removes both. It hides itself on start and reappears on reset.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import java.util.Arrays;

import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

/** an invisible rail giving the direction of linked rail lights */
public class InvisibleLightRail extends Entity implements Placeable, FixedRotateable, Linkable, RailLight.LightRail, StartResettable {
	
	final LinkState links = new LinkState(this);
	protected double h;
	protected double v;

	public InvisibleLightRail (V3D pos) {
		super(pos);
		tex=GFX.spr("iconRail");
		// h and v come from angle, so they must be set before any getter or render reads them.
		setHV();
	}
	private void setHV() {
		h = Math.cos(angle);
		v = -Math.sin(angle);
	}

	/**
	 * Lights get the direction (v, -h), which is (-sin angle, -cos angle); at angle 0 that is (0,
	 * -1).
	 */
	@Override
	public double getLightH () {return v;}
	@Override
	public double getLightV () {return -h;}
	@Override
	public double getRotation () {return angle;}
	/**
	 * Recomputing h and v keeps the lights and the drawn line in step with the new angle.
	 */
	@Override
	public void setRotation (double rotation) {angle=(float)rotation;setHV();}
	@Override
	public double getAxisX () {return 0;}
	@Override
	public double getAxisY () {return 0;}
	@Override
	public double getAxisZ () {return 1;}

	@Override
	public void render () {
		GL2 gl=GFX.gl;
		gl.glColor3f(1,1,1);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glBegin(GL2.GL_LINES);
		gl.glVertex3d(pos.x(), pos.y(), pos.z());
		// The 128-unit line points the way the light getters report, (v, -h).
		gl.glVertex3d(pos.x() + 128 * v, pos.y() - 128 * h, pos.z());
		gl.glEnd();
		gl.glEnable(GL2.GL_LIGHTING);
		PointSpriteRenderer.me.put3D(pos, 0, tex, (int) image, GFX.WHITE, Compass.CENTER, 1, 1, 0);
	}

	@Override
	public void transformationChanged (byte mask) {
	}

	@Override
	public void forceEagerEvaluation () {
	}

	@Override
	public void addLink (Linkable other) throws IllegalArgumentException {
		if(!acceptLink(other))throw new IllegalArgumentException("Mutual link impossible: "+this+" and "+other);
		boolean mutual=Arrays.asList(other.getLinks()).contains(this);
		// If the other side already lists this rail, the link is recorded only here; otherwise it
		// is recorded and the other side is asked to link back, with this entry undone if that
		// fails.
		if(mutual)links.addLink(other);else links.addIfAccepted(this, other);
		if(!mutual) {
			try{other.addLink(this);}catch(IllegalArgumentException e) {links.breakLink(other);System.err.println("Unexpected Failure:");e.printStackTrace();throw new IllegalArgumentException("Unexpected Failure: ",e);}
		}
	}

	@Override
	public boolean acceptLink (Linkable source) throws IllegalArgumentException {
		if (source instanceof RailLight.LightRail || source instanceof RailLight) return true;
		throw new IllegalArgumentException(this+" can only be linked with Light Rail objects");
	}

	@Override
	public void breakLink (Linkable other) {
		links.breakLink(other);
		if(Arrays.asList(other.getLinks()).contains(this)) other.breakLink(this);
	}

	@Override
	public Linkable[] getLinks () {return links.getLinks();}

	@Override
	public void setLinks (Linkable[] links) {this.links.setLinks(links);}

	@Override
	public Object push (Linkable source, Object message) {
		return false;
	}

	@Override
	public void sendInitialMessage () {}
	
	@Override
	public void start () {visible=false;}
	@Override
	public void reset () {visible=true;}

}
