/*
 * Sends one configured event to all its links when the map starts and otherwise stays inert. It
 * refuses incoming links outright and ignores any event pushed to it, so it can only act as the
 * start of a chain. The sprite frame follows the chosen event type, giving each type its own
 * editor icon, which is hidden during play.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;

import graphics.GFX;

import mechanics.PN;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

/*Trigger: Dispatches a fixed event type
 Fires on map load
 */
@Linkable.HelpText("Dispatches an event of the specified type at map start.")
public class FixedMessage extends Entity implements Placeable, Linkable, StartResettable, Customizable
{
	final Linkable.LinkState links;

	enum Parameters
	{
		@PN("Event type")		MESSAGE;
	}

	Linkable.DefaultMessage message = Linkable.DefaultMessage.TriggerOn;

	public FixedMessage(V3D pos)
	{
		super(pos, 256);
		this.links = new Linkable.LinkState(this);
		this.tex = GFX.spr("iconMessage");
		// Stopping animation keeps the frame fixed, so the frame set in setParameterValue stays
		// visible.
		this.imageSpeed = 0;
		image = 0;
	}

	@Override
	public void addLink(Linkable x) throws IllegalArgumentException
	{
		links.addIfAccepted(this, x);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException
	{
		// Throwing here rejects every attempt to link into this object.
		throw new IllegalArgumentException(this + " cannot have incoming links...");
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
	public Object push(Linkable source, Object message)
	{
		// Incoming events are ignored and reported as not handled.
		return false;
	}

	@Override
	public void sendInitialMessage()
	{
		// Runs once at map start and pushes the configured event to each link in link order.
		for(Linkable l : links)
			l.push(this, message);
	}

	@Override
	public void transformationChanged(byte mask)
	{
	}

	@Override
	public void forceEagerEvaluation()
	{
	}

	@Override
	public void start()
	{
		visible = false;
	}

	@Override
	public void reset()
	{
		visible = true;
	}

	@Override
	public void render()
	{
		PointSpriteRenderer.me.put3D(pos, 0, tex, (int) image, GFX.WHITE, Compass.CENTER, 1, 1, 0);
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException
	{
		assert propertyName == Parameters.MESSAGE;
		message = (DefaultMessage) value;
		// The event's ordinal selects the sprite frame, so each event type shows its own icon
		// frame.
		image = message.ordinal();
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		assert propertyName == Parameters.MESSAGE;
		return message;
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
