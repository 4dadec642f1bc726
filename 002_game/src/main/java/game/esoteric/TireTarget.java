/*
 * Attraction point for Tire enemies, held in a static registry that callers read through
 * getAllTargets. getTargetability scores a position by its squared distance from the target,
 * scaled by the half-axes of an ellipsoid. The on/off state follows DefaultMessage link messages,
 * optionally inverted, and each change is relayed to outgoing links. Scale sets the ellipsoid
 * half-axes, drawn as a translucent sphere.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;

import graphics.GFX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mechanics.SectionMask;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

@Linkable.HelpText("Enabled by default, Tire enemies will be attracted to this object.\n"
		+ "Can be enabled or disabled using ON or OFF messages, and relays the state to outgoing links.\n"
		+ "The INVERT_INPUT property can be used to simulate a not gate preceding this object.")
public class TireTarget extends Entity implements Placeable, Linkable, StartResettable, Scaleable, Customizable
{
	public static enum Parameters
	{
		INVERT_INPUT
	}
	
	/**
	 * Mutable registry kept in step with liveness: the constructor and revive add, destroy
	 * removes. Callers only see the unmodifiable live view below, so they observe changes but
	 * cannot edit the list.
	 */
	protected static ArrayList<TireTarget> allTargets = new ArrayList<>();
	protected static List<TireTarget> allTargetsUnmodifiable = Collections.unmodifiableList(allTargets);
	
	public static List<TireTarget> getAllTargets()
	{
		return allTargetsUnmodifiable;
	}
	
	protected final LinkState links;
	
	protected boolean enabled = true;
	/**
	 * Records whether any state message has been relayed since start, so sendInitialMessage does
	 * not send a second one.
	 */
	protected boolean messageSent = false;
	protected boolean invertInput;
	protected float	zScale;
	
	public TireTarget(V3D pos)
	{
		super(pos, 264, 0);
		links = new LinkState(this);
		tex = GFX.spr("iconTireTarget");
		xScale = 128;
		yScale = 128;
		zScale = 64;
		allTargets.add(this);
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		allTargets.remove(this);
	}
	
	@Override
	public void revive()
	{
		super.revive();
		allTargets.add(this);
	}
	
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException
	{
		links.addLink(other);
	}
	
	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException
	{
		// Returns true unless failIfRecursive throws.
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
		// A message counts as "on" when its boolValue differs from invertInput. With invertInput
		// false a true message enables, and with it set the same message disables. Messages that
		// do not change the state, and anything that is not a DefaultMessage, return false and are
		// not relayed.
		if(message instanceof DefaultMessage && DefaultMessage.boolValue((DefaultMessage) message) == !invertInput)
		{
			if(!enabled)
			{
				enabled = true;
				sendMessage(DefaultMessage.TriggerOn);
				return true;
			}
		}
		else if(message instanceof DefaultMessage && DefaultMessage.boolValue((DefaultMessage) message) == invertInput)
		{
			if(enabled)
			{
				enabled = false;
				sendMessage(DefaultMessage.TriggerOff);
				return true;
			}
		}
		
		return false;
	}
	
	public double getTargetability(V3D fromPosition, SectionMask fromSectionMask)
	{
		// The result is 1 minus the squared ellipsoid-scaled distance. For example, an offset of
		// 64 along x with xScale 128 gives 1 - 0.25 = 0.75. It is 0 on the surface and negative
		// outside, and it is also 0 when disabled or when the section masks do not overlap.
		if(enabled && getSectionMask().overlaps(fromSectionMask))
			return 1 - pos.clone().sub(fromPosition).multiply(1.0 / xScale, 1.0 / yScale, 1.0 / zScale).sqLen();
		else return 0;
	}

	private void sendMessage(Object message)
	{
		for(Linkable l : links)
			l.push(this, message);
		// Set even when there are no links, which still suppresses the initial message.
		messageSent = true;
	}
	
	@Override
	public void sendInitialMessage()
	{
		if(!messageSent)
			sendMessage(DefaultMessage.TriggerOn);
	}
	
	@Override
	public void transformationChanged(byte mask){}
	
	@Override
	public void forceEagerEvaluation()
	{}
	
	@Override
	public void start()
	{
		// Restores the enabled state and allows one initial TriggerOn again.
		messageSent = false;
		enabled = true;
		this.visible = false;
	}
	
	@Override
	public void reset()
	{
		this.visible = true;
	}
	
	@Override
	public void render()
	{
		GFX.gl.glColor4f(0.3372549f, 0.4f, 0.45882353f, 0.5019608f);
		GFX.unitSphere2.render(pos, xScale, yScale, zScale);
		PointSpriteRenderer.me.put3D(pos, 0, tex, 0, color, Compass.CENTER, 1, 1, angle);
	}
	
	@Override
	public void setScale(float xScale, float yScale, float zScale)
	{
		// Each scale is clamped to at least 1, so the divisions in getTargetability never divide
		// by zero.
		this.xScale = Math.max(1, xScale);
		this.yScale = Math.max(1, yScale);
		this.zScale = Math.max(1, zScale);
	}
	
	@Override
	public float getZScale()
	{
		return zScale;
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException
	{
		if(propertyName == Parameters.INVERT_INPUT)
			invertInput = (boolean) value;
	}
	
	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if(propertyName == Parameters.INVERT_INPUT)
			return invertInput;
		else return null;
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
