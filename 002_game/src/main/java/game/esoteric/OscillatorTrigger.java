/*
 * Steps through a boolean oscillation pattern, holding each slot for tickLength steps and pushing
 * ON or OFF to its links only when the value changes. start must run first: it resets the timers,
 * takes the first value and enables the oscillator. Unless sections are ignored, it also registers
 * for section-mask changes, which reset unregisters. While running, an ON message re-enables the
 * oscillator and restarts the timers, and any other message disables it with an OFF. The pattern
 * advances only while the oscillator is both enabled and in section, and parameters can only
 * change before start.
 */
package game.esoteric;

import game.Entity;
import game.IndicatorLamp;
import game.PointSpriteRenderer;
import game.environment.World;

import graphics.GFX;

import mechanics.PN;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.Compass;
import util.V3D;

/**
Sends ON and OFF messages according to the oscillation pattern with each value of the pattern lasting
for TICK_LENGTH, and the initial value is as if INITIAL_OFFSET number of steps had run before starting.<br/>
The oscillator can be turned on or off using messages. This will reset the timers.
**/
@Linkable.HelpText
(
	"Sends ON and OFF messages according to the oscillation pattern with each value of the pattern lasting " +
	"for TICK_LENGTH, and the initial value is as if INITIAL_OFFSET number of steps had run before starting." +
	"The oscillator can be turned on or off using messages. This will reset the timers."
)
public class OscillatorTrigger extends Entity implements Placeable, Linkable, StartResettable, Customizable, SectionMaskListener
{
	final LinkState links;
	// Source of the pattern array; each slot is the ON or OFF value for one tick.
	IndicatorLamp.Oscillation oscillation;
	// Last value pushed to the links, so step sends only on changes.
	boolean isOn;
	boolean started;
	// Steps counted within the current tick, from 0 up to tickLength-1.
	short subTimer;
	// Current slot in oscillation.pattern.
	byte pTimer;
	// Set by every sendMessage call, so sendInitialMessage does nothing once any message has gone
	// out.
	boolean initialMessageSent;

	public enum Parameters
	{
		OSCILLATION,
		TICK_LENGTH,
		INITIAL_OFFSET,
		SECTION_MODE
	}
	public static enum SectionMode
	{
		/** Ignore section mask **/
		IGNORE_SECTION,
		/** Pause out of section, continue in section [default] **/
		PAUSE_OUT_OF_SECTION,
		/** Reset out of section, start in section **/
		RESET_OUT_OF_SECTION
	}
	short tickLength = 30;
	short initialOffset = 0;
	SectionMode sectionMode = SectionMode.PAUSE_OUT_OF_SECTION;
	boolean inSection = false;
	boolean enabled = false;

	public OscillatorTrigger
	(
		V3D pos,
		@PN("Oscillation")
		IndicatorLamp.Oscillation oscillation
	)
	{
		super(pos, 257, 0);
		links = new LinkState(this);
		tex = GFX.spr("iconMetronome");
		this.oscillation = oscillation;
		initialMessageSent = false;
		isOn = false;
		started = false;
		subTimer = 0;
		pTimer = 0;
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException
	{
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink
	(
		Linkable source
	)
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
	public Object push(Linkable source, Object message)
	{
		if (message == DefaultMessage.TriggerOn)
		{
			// A repeated ON while already enabled is ignored and does not restart the timers.
			if (!enabled)
			{
				enabled = true;
				// restart the timers upon receiving an ON
				resetTimers();
				isOn = oscillation.pattern[pTimer];
				if (isOn) sendMessage(DefaultMessage.TriggerOn);
			}
		}
		else if (enabled)
		{
			enabled = false;
			sendMessage(DefaultMessage.TriggerOff);
		}
		// Returns false whatever the message.
		return false;
	}

	@Override
	public void sendInitialMessage()
	{
		if (!initialMessageSent)
			sendMessage(DefaultMessage.valueOf(isOn&&enabled));
	}

	private void sendMessage
	(
		DefaultMessage message
	)
	{
		for (Linkable l : links)
		{
			l.push(this, message);
		}
		initialMessageSent = true;
	}

	@Override
	public void step()
	{
		super.step(); // trigger alarms
		if (inSection && enabled)
		{
			subTimer ++;
			// Example with tickLength 30 and pattern {true, false}: slot 0 is ON, OFF is sent 30
			// steps later when the slot becomes 1, and the cycle repeats every 60 steps.
			if (subTimer>=tickLength)
			{
				subTimer = 0;
				pTimer = (byte)((pTimer + 1) % oscillation.pattern.length);
			}

			if (oscillation.pattern[pTimer])
			{
				if (!isOn)
				{
					sendMessage(DefaultMessage.TriggerOn);
					isOn = true;
				}
			}
			else if (isOn)
			{
				sendMessage(DefaultMessage.TriggerOff);
				isOn = false;
			}
		}
	}

	@Override
	public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask)
	{
		if (newMask.overlaps(getSectionMask()))
		{
			// Re-entering the section only resumes counting; the timers are not reset here.
			if (! inSection) inSection = true;
		}
		else
		{
			if (inSection)
			{
				inSection = false;
				// In PAUSE_OUT_OF_SECTION mode, leaving the section keeps the timers where they
				// are. RESET_OUT_OF_SECTION rewinds them to the initial offset and, if the
				// oscillator is enabled, pushes the new value at once when it differs.
				if (sectionMode == SectionMode.RESET_OUT_OF_SECTION)
				{
					resetTimers();
					if (oscillation.pattern[pTimer] != isOn)
					{
						isOn = oscillation.pattern[pTimer];
						if (enabled) sendMessage(DefaultMessage.valueOf(isOn));
					}
				}
			}
		}
	}

	@Override
	public void transformationChanged(byte mask) {}

	@Override
	public void forceEagerEvaluation() {}

	@Override
	public void start()
	{
		resetTimers();
		// The first value is not pushed here; because initialMessageSent is cleared,
		// sendInitialMessage sends it later.
		isOn = oscillation.pattern[pTimer];
		initialMessageSent = false;

		if (sectionMode == SectionMode.IGNORE_SECTION) inSection = true;
		else
		{
			// Counting starts only if the world's current section mask overlaps this entity's.
			inSection = World.me.getSectionMask().overlaps(getSectionMask());
			World.me.addSectionMaskListener(this);
		}
		enabled = true;

		visible = false;
		started = true;
	}

	private void resetTimers()
	{
		// Offset splits into a step within a tick and a pattern slot, e.g. offset 75 with
		// tickLength 30 gives subTimer 15 and slot 2. A tickLength of 0 divides by zero.
		subTimer = (short)Calc.cyclic(initialOffset, tickLength);
		pTimer = (byte)Calc.cyclic(initialOffset/tickLength, oscillation.pattern.length);
	}

	@Override
	public void reset()
	{
		inSection = false;
		enabled = false;
		if (sectionMode != SectionMode.IGNORE_SECTION) World.me.removeSectionMaskListener(this);
		visible = true;
		started = false;
	}

	@Override
	public void render()
	{
		PointSpriteRenderer.me.put3D(pos, 0f, tex, (int)image, GFX.WHITE, Compass.CENTER, 1f, 1f, 0f);
	}

	@Override
	public void setParameterValue(Enum<?> propertyName,	Object value)
	{
		// Casts expect the boxed Short, Oscillation or SectionMode type for each parameter, and
		// unknown names are ignored.
		if (started) throw new UnsupportedOperationException("Oscillator parameter changes unsupported after map start");
		if (propertyName == Parameters.OSCILLATION)
		{
			oscillation = (IndicatorLamp.Oscillation)value;
		}
		else if (propertyName == Parameters.TICK_LENGTH)
		{
			tickLength = (Short)value;
		}
		else if (propertyName == Parameters.INITIAL_OFFSET)
		{
			initialOffset = (Short)value;
		}
		else if (propertyName == Parameters.SECTION_MODE)
		{
			sectionMode = (SectionMode)value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if (propertyName.equals(Parameters.OSCILLATION))
		{
			return oscillation;
		}
		else if (propertyName.equals(Parameters.TICK_LENGTH))
		{
			return tickLength;
		}
		else if (propertyName.equals(Parameters.INITIAL_OFFSET))
		{
			return initialOffset;
		}
		else if (propertyName == Parameters.SECTION_MODE)
		{
			return sectionMode;
		}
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
