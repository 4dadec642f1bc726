/*
 * An editor object that switches a camera zoom constraint from link messages. On TriggerOn it
 * registers itself with Camera.me using zoomConstraint, and on TriggerOff it removes that
 * registration. Every message, of any kind, is then forwarded to all outgoing links held in the
 * shared LinkState. start hides the icon for play. reset shows the icon again, drops any
 * constraint still registered and removes this object's lock from linked SectionSeparators.
 */
package game.esoteric;

import game.Camera;
import game.PointSpriteRenderer;
import game.SectionSeparator;
import game.particles.OrthoEntity;

import graphics.GFX;

import main.Scene;

import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

@Linkable.HelpText("When receiving an ON event, this object will add itself as a zoom constraint on the camera.\nThe constraint is removed when an OFF event is received.\n\nMessages are forwarded to outputs after setting the key. This object only forwards messages as they are received. No other messages are sent.")
public class ZoomConstrainer extends OrthoEntity implements Placeable,Linkable,StartResettable,Customizable
{
	////////////////////////////////////////////////////////////////////////////////
	// fields //////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	final LinkState links=new LinkState(this);
	/**
	 * Passed to the camera each time TriggerOn arrives; the constructor sets it to 0.5 and
	 * ZOOM_CONSTRAINT edits it.
	 */
	protected double zoomConstraint;
	
	////////////////////////////////////////////////////////////////////////////////
	// customizable stuff //////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	public static enum Parameters {ZOOM_CONSTRAINT}
	
	////////////////////////////////////////////////////////////////////////////////
	// initialization //////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	public ZoomConstrainer(V3D pos)
	{
		super(pos,0);
		tex=GFX.tex("iconCamDist");
		this.zoomConstraint=0.5;
	}

	////////////////////////////////////////////////////////////////////////////////
	// linkable methods ////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException
	{
		// Link bookkeeping is delegated to LinkState, the same collection push iterates when
		// forwarding.
		links.addIfAccepted(this,other);
	}

	@Override
	public boolean acceptLink(Linkable source)
	{
		return true;
	}

	@Override
	public void breakLink(Linkable other)
	{
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks()
	{
		return links.getLinks(); 
	}

	@Override
	public void setLinks(Linkable[] links)
	{
		this.links.setLinks(links);
	}

	@Override
	public Object push(Linkable source,Object message)
	{
		// Stays false for any message other than TriggerOn or TriggerOff, so those messages are
		// forwarded but report false.
		boolean r=false;
		// The message is compared by reference against the DefaultMessage constants.
		if (message==DefaultMessage.TriggerOn)
		{
			r=Camera.me.addZoomConstraint(this,zoomConstraint);
		}
		else if (message==DefaultMessage.TriggerOff)
		{
			r=Camera.me.removeZoomConstraint(this);
		}
		// Forwarding happens after the camera update, whatever the message type or r is; the
		// results of downstream pushes are discarded.
		for (Linkable l:links)
			l.push(this,message);
		return r;
	}

	@Override
	public void sendInitialMessage()
	{
		// nothing to do
	}

	@Override
	public void transformationChanged(byte mask)
	{
		// nothing to do
	}

	@Override
	public void forceEagerEvaluation()
	{
		// nothing to do
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// startresettable methods /////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public void start()
	{
		visible2 = false;
		
	}

	@Override
	public void reset()
	{
		visible2 = true;
		// Called unconditionally, so a constraint still active from a run does not stay on the
		// camera after reset; the result is ignored.
		Camera.me.removeZoomConstraint(this);
		// Outgoing links to SectionSeparator objects have this object's lock removed; other
		// kinds of Linkable are skipped.
		for (Linkable l:links)
			if (l instanceof SectionSeparator)
				((SectionSeparator)l).removeLock(this);
	}

	////////////////////////////////////////////////////////////////////////////////
	// entity methods //////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void render()
	{
		// Computes windowPos from the entity position, and the sprite call on the next line then
		// draws at windowPos.
		Scene.particlePosition(iPos(),windowPos,zBufferOffset);
		PointSpriteRenderer.me.putSprite(windowPos,iZ(),tex,(int)image,color,Compass.CENTER,xScale,yScale,angle);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// customizable methods / related //////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void setParameterValue(Enum<?> propertyName,Object value) throws Operation.OperationFailedException
	{
		// The cast throws ClassCastException for a value that is not a Double; other parameter
		// names are ignored.
		if (propertyName==Parameters.ZOOM_CONSTRAINT)
			zoomConstraint=(Double)value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if (propertyName==Parameters.ZOOM_CONSTRAINT)
			return zoomConstraint;
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName)
	{
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames()
	{
		return Parameters.values();
	}
}
