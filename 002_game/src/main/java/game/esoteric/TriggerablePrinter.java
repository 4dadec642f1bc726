/*
 * An editor-placed entity that only receives link messages. Each pushed message is printed to
 * stdout together with its source, and push returns the negation of the ALWAYS_REJECT parameter.
 * It refuses every outgoing link but accepts any incoming one. It shows its icon while editing,
 * since start hides it and reset shows it again.
 */
package game.esoteric;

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

@Linkable.HelpText("If an event is received, the event will be printed to stdout along with the object name.")
public class TriggerablePrinter extends Entity implements Placeable,Linkable,StartResettable,Customizable
{
	//parameters
	public static enum Parameters {ALWAYS_REJECT}
	/**
	 * Defaults to true, so push returns false unless the parameter is cleared in the editor.
	 */
	boolean alwaysReject=true;
	
	public TriggerablePrinter(V3D pos)
	{
		super(pos);
		setDepth(256);
		tex=GFX.spr("iconPrint");
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException
	{
		// Outgoing links are refused by throwing, so getLinks can always return an empty array.
		throw new IllegalArgumentException(this+" cannot have outgoing links to other objects...");
	}

	@Override
	public boolean acceptLink(Linkable source)
	{
		return true;
	}

	@Override
	public void breakLink(Linkable other)
	{
		System.err.println(this+" cannot break outgoing link to "+other+" because "+this+" cannot have outgoing links!");
	}

	@Override
	public Linkable[] getLinks()
	{
		return new Linkable[0];
	}

	@Override
	public void setLinks(Linkable[] links)
	{
		//nothing to do
	}

	@Override
	public Object push(Linkable source,Object message)
	{
		System.out.println(this+": "+message+" from "+source);
		// The message is printed first; the result is false while alwaysReject is true and true
		// otherwise.
		return !alwaysReject;
	}

	@Override
	public void sendInitialMessage()
	{
		//nothing to do
	}

	@Override
	public void transformationChanged(byte mask)
	{
		//nothing to do
	}

	@Override
	public void forceEagerEvaluation()
	{
		//nothing to do
	}

	@Override
	public void start()
	{
		visible=false;
	}

	@Override
	public void reset()
	{
		visible=true;
	}

	@Override
	public void render()
	{
		PointSpriteRenderer.me.put3D(pos,0,tex,(int)image,GFX.WHITE,Compass.CENTER,1,1,0);
	}
	
	//Customizable
	
	@Override
	public void setParameterValue(Enum<?> propertyName,Object value) throws Operation.OperationFailedException
	{
		// The cast throws ClassCastException for a value that is not a Boolean; other parameter
		// names are ignored.
		if (propertyName==Parameters.ALWAYS_REJECT)
			alwaysReject=(Boolean)value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if (propertyName==Parameters.ALWAYS_REJECT)
			return alwaysReject;
		// Any name other than ALWAYS_REJECT yields null.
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
