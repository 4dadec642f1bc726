/*
 * Inverts ON and OFF link messages and forwards the result to every outgoing link, dropping any
 * other message. Depending on keepSender, the forwarded sender is either the original source or
 * the gate itself.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;

import graphics.GFX;

import mechanics.PN;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

@Linkable.HelpText
(
	"Turns ON events into OFF events and vica versa.\n" +
	"This gate has the quirk that it preserves the sender, so multiple Linkables may use it and remain distinct."
)
public class NotGate extends Entity implements Placeable, Linkable, StartResettable
{
	final LinkState links;
	// When true, receivers see the original sender instead of this gate.
	boolean keepSender;

	public NotGate(V3D pos)
	{
		// Defaults to keeping the original sender.
		this(pos, true);
	}

	public NotGate
	(
		V3D pos,
		@PN("Keep Sender")
		boolean keepSender
	)
	{
		super(pos, 256);
		this.keepSender = keepSender;
		links = new LinkState(this);
		tex = GFX.spr("iconNot");
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException
	{
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source)
	{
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
		Object newMessage;
		// Messages are compared with equals, so the incoming message must not be null.
		if (message.equals(DefaultMessage.TriggerOff))
		{
			newMessage = DefaultMessage.TriggerOn;
		}
		else if (message.equals(DefaultMessage.TriggerOn))
		{
			newMessage = DefaultMessage.TriggerOff;
		}
		else
		{
			newMessage = null;
		}

		// True when at least one receiver answered Boolean.TRUE. Every link is still pushed, with
		// no early exit, and messages other than ON or OFF return false.
		boolean r = false;
		if (newMessage != null)
		{
			for (Linkable l : links.getLinks())
			{
				if (Boolean.TRUE.equals(l.push(keepSender?source:this, newMessage)))
				{
					r = true;
				}
			}
		}
		return r;
	}

	@Override
	public void sendInitialMessage() {}

	@Override
	public void transformationChanged(byte mask) {}

	@Override
	public void forceEagerEvaluation() {}

	// Hidden while running and shown again on reset.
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
		PointSpriteRenderer.me.put3D(pos, 0f, tex, (int)image, GFX.WHITE, Compass.CENTER, 1f, 1f, 0f);
	}
}
