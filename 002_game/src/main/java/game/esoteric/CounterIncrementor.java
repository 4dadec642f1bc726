/*
 * Changes a named global counter whenever a linked object pushes an ON message to it, either
 * adding the configured value or overwriting the counter with it. When reversible is set, any
 * other message undoes this: relative mode subtracts the value, and absolute mode sets the counter
 * to zero. The object only receives links. It accepts every incoming one and refuses to create
 * outgoing ones. It hides itself on start and shows again on reset.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;

import graphics.GFX;

import mechanics.GlobalKeys;
import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

@Linkable.HelpText("If an ON event is received, the counter with the given name will be "
		+ "incremented by the value if relative is true, or set to the value "
		+ "if relative is false.")
public class CounterIncrementor extends Entity implements Placeable.DepthPlaceable,Linkable,StartResettable,Customizable
{
	private String counter;
	
	enum Parameters
	{
		@PN("CounterName") @SP.Filter("((?!\\<map\\>)([^A-Za-z0-9_\\/])(?<!\\<map\\>))+")COUNTER,
		@PN("Value") VALUE,
		@PN("Relative") RELATIVE,
		@PN("Subtract/revert on OFF") REVERSIBLE
	}
	
	private boolean relative=true;
	private boolean reversible=false;
	/**
	 * Defaults to 0, so until VALUE is set an ON message adds nothing in relative mode and zeroes
	 * the counter in absolute mode.
	 */
	private int value=0;
	
	public CounterIncrementor(V3D pos,@PN("Counter Name")String counter)
	{
		super(pos, 258);
		tex=GFX.spr("iconCounterIncrementor");
		this.counter=counter;
	}
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException
	{
		// Any attempt to link from this object fails, while acceptLink still lets other objects
		// link to it.
		throw new IllegalArgumentException(this+" cannot have outgoing links to other objects...");
	}
	@Override
	public boolean acceptLink(Linkable source){return true;}
	@Override
	public void breakLink(Linkable other)
	{
		System.err.println(this+" cannot break outgoing link to "+other+" because "+this+" cannot have outgoing links!");
	}
	@Override
	public Linkable[] getLinks() {return new Linkable[]{};}
	@Override
	public void setLinks(Linkable[] links) {}
	@Override
	public Object push(Linkable source, Object message)
	{
		// The message is compared by identity, so only the TriggerOn constant counts as ON.
		if(message==DefaultMessage.TriggerOn)
		{
			if(relative)
				GlobalKeys.incrementCounter(counter,value);
			else
				GlobalKeys.setCounterValue(counter, value);
			return true;
		}
		else if(reversible)
		{
			// This is reached for every non-ON message when reversible is set. With value 5 in
			// relative mode, ON then OFF adds 5 and then subtracts 5, which restores the counter.
			// In absolute mode the counter goes to 0 rather than back to its earlier value.
			if(relative)
				GlobalKeys.incrementCounter(counter,-value);
			else
				GlobalKeys.setCounterValue(counter,0);
			return true;
		}
		// Returns false only when reversible is off and the message is not TriggerOn.
		return false;
	}
	@Override
	public void sendInitialMessage(){}
	@Override
	public void transformationChanged(byte mask){}
	@Override
	public void forceEagerEvaluation() {}
	@Override
	public void start() {visible=false;}
	@Override
	public void reset() {visible=true;}
	@Override
	public void render() {PointSpriteRenderer.me.put3D(pos, 0, tex, (int)image, GFX.WHITE, Compass.CENTER, 1, 1, 0);}
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
	{
		if(propertyName==Parameters.COUNTER)
			this.counter=(String) value;
		else if(propertyName==Parameters.VALUE)
			this.value=(int)value;
		else if(propertyName==Parameters.RELATIVE)
			this.relative=(boolean)value;
		else if(propertyName==Parameters.REVERSIBLE)
			this.reversible=(boolean)value;
	}
	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if(propertyName==Parameters.COUNTER)
			return counter;
		else if(propertyName==Parameters.VALUE)
			return value;
		else if(propertyName==Parameters.RELATIVE)
			return relative;
		else if(propertyName==Parameters.REVERSIBLE)
			return reversible;
		return null;
	}
	@Override
	public Enum<?>[] getParameterNames()
	{
		return Parameters.values();
	}
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName)
	{
		return true;
	}
}
