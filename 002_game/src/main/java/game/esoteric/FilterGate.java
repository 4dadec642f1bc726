/*
 * Relays each incoming event unchanged to all linked objects only if it is the same constant as
 * the configured pass event, dropping everything else. The relay keeps the original sender as the
 * source, and push reports true when at least one link returned TRUE. Its icon is shown in the
 * editor and hidden during play.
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

/*Type filter: Does nothing other than relaying events, provided they match the pass filter.
 */
@Linkable.HelpText("Allows only one type of event to pass the gate, discarding all other events.\n" + "This object does nothing other than relaying these events.")
public class FilterGate extends Entity implements Placeable, Linkable, StartResettable, Customizable
{
	enum Parameters
	{
		@PN("Event to allow")
		PASS;
	}

	Linkable.LinkState links = new Linkable.LinkState(this);
	/**
	 * Defaults to passing ON events; the comparison in push is by identity, so only the exact enum
	 * constant matches.
	 */
	Linkable.DefaultMessage passMessage = Linkable.DefaultMessage.TriggerOn;

	public FilterGate(V3D pos)
	{
		super(pos);
		this.setDepth(256);
		this.tex = GFX.spr("iconFilter");
	}

	@Override
	public void addLink(Linkable x) throws IllegalArgumentException
	{
		links.addIfAccepted(this, x);
	}

	@Override
	public boolean acceptLink(Linkable source)
	{
		// Rejects links that would form a relay cycle before accepting the source.
		links.failIfRecursive(source);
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
	public Object push(Linkable source, Object message)
	{
		boolean r = false;
		// The original source is passed on rather than this gate, so downstream objects see the
		// gate as transparent.
		if(message == passMessage)
			for(Linkable l : links.getLinks())
				if(Boolean.TRUE.equals(l.push(source, message)))
					r = true;
		return r;
	}

	@Override
	public void sendInitialMessage()
	{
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
		// The editor icon is hidden while the map runs and shown again by reset.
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
		// The only configurable property is the pass event, and the value must be a
		// DefaultMessage.
		assert propertyName == Parameters.PASS;
		passMessage = (DefaultMessage) value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		assert propertyName == Parameters.PASS;
		return passMessage;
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
