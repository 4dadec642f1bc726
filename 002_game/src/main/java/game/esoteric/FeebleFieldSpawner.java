/*
 * Creates a new feeble field at its own position for every ON event, sized by its uniform scale
 * and shaped by the attack, sustain, decay, speed-limiter and volume parameters. Every field it
 * creates is tracked in a list and removed again when the field reports its destruction; with
 * DESPAWN_ON_OFF set, an OFF despawns all tracked fields at once. Each ON is also forwarded to
 * every link, while an OFF is never forwarded.
 */
package game.esoteric;

import game.Entity;
import game.FeebleField;

import java.util.ArrayList;

import mechanics.DestructionListener;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.Asserter;
import util.V3D;

/*Spawns a feeble field on each ON event
 */
public class FeebleFieldSpawner extends Entity implements Placeable, Scaleable, Customizable, Linkable, DestructionListener
{
	public enum Parameters
	{
		SPEED_LIMITER,
		ATTACK,
		SUSTAIN,
		DECAY,
		DESPAWN_ON_OFF,
		VOLUME;
	}

	Linkable.LinkState links = new Linkable.LinkState(this);
	/**
	 * Defaults for the field's envelope: 30, 150 and 30 are passed unchanged to each new
	 * FeebleField.
	 */
	short attack = 30, sustain = 150, decay = 30;
	float speedLimiter = 2;
	double volume = 0.2f;
	boolean despawnOnOff = false;
	/**
	 * Fields created by this spawner and not yet destroyed; kept in step by instanceDestroyed.
	 */
	ArrayList<FeebleField> fields;

	public FeebleFieldSpawner(V3D pos)
	{
		super(pos);
		fields = new ArrayList<>(1);
	}

	@Override
	public void addLink(Linkable x) throws IllegalArgumentException
	{
		links.addIfAccepted(this, x);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException
	{
		// Accepts any source, with no recursion check.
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
		if(message == DefaultMessage.TriggerOn)
		{
			// xScale is the spawner's uniform scale, so resizing the spawner in the editor resizes
			// every field spawned afterwards.
			FeebleField f = new FeebleField(pos.clone(), xScale, speedLimiter, volume, attack, sustain, decay);
			f.addDestructionListener(this);
			fields.add(f);
			for(Linkable l : links)
				l.push(this, DefaultMessage.TriggerOn);
		} else if(message == DefaultMessage.TriggerOff && despawnOnOff)
		{
			// Iterates over a copy so that a field reporting its destruction during despawn, which
			// removes it from the list, cannot disturb the loop.
			for(FeebleField f : fields.toArray(new FeebleField[fields.size()]))
			{
				f.despawn();
			}
			fields.clear();
		}
		// Always reports the event as not handled, whichever branch ran.
		return false;
	}

	@Override
	public void sendInitialMessage()
	{
		//Do nothing
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException
	{
		// The property name must be one of this class's Parameters and the value must be exactly
		// the boxed type of its field (Float, Short, Boolean or Double), otherwise the casts
		// throw.
		switch((Parameters) propertyName)
		{
			case SPEED_LIMITER:
				speedLimiter = (Float) value;
				break;
			case ATTACK:
				attack = (Short) value;
				break;
			case SUSTAIN:
				sustain = (Short) value;
				break;
			case DECAY:
				decay = (Short) value;
				break;
			case DESPAWN_ON_OFF:
				despawnOnOff = (Boolean) value;
				break;
			case VOLUME:
				volume = (Double) value;
				break;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		switch((Parameters) propertyName)
		{
			case SPEED_LIMITER:
				return speedLimiter;
			case ATTACK:
				return attack;
			case SUSTAIN:
				return sustain;
			case DECAY:
				return decay;
			case DESPAWN_ON_OFF:
				return despawnOnOff;
			case VOLUME:
				return volume;
		}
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

	@Override
	public void setScale(float xScale, float yScale, float zScale)
	{
		// Scaling is kept uniform: only the X component is used and copied into Y, and Z is
		// ignored.
		this.xScale = xScale;
		this.yScale = xScale;
	}

	@Override
	public float getZScale()
	{
		// Z is reported as the X scale, matching the uniform scaling in setScale.
		return xScale;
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
	public void instanceDestroyed(Entity e)
	{
		// Every destroyed field must be one this spawner is still tracking.
		Asserter.check(fields.remove(e));
	}

	@Override
	public void instanceRevived(Entity e)
	{
		throw new UnsupportedOperationException();
	}

}
