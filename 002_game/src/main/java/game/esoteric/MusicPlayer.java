/*
 * Plays or stops a configured music sequence in response to ON and OFF link messages, and refuses
 * outgoing links, so it only ever receives them. Editor parameters set the sequence, loop index,
 * fade lengths and volume, and each value is clamped as it is set. Starting the map hides its
 * icon; resetting shows it again and cuts off this sequence's music at once.
 */
package game.esoteric;

import audio.Audio;

import game.Entity;
import game.PointSpriteRenderer;

import graphics.GFX;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.Compass;
import util.V3D;

@Linkable.HelpText
(
	"If an ON event is received, the given music sequence is played.\n"
	+
	"If an OFF event is received, the currently playing music is stopped.\n"
	+
	"If the MusicPlayer has a link to one or more MusicLoaders, and the music sequence has not been loaded yet," +
	"then it may push a message to those instances to load the music folders rather than failing."
)
public class MusicPlayer extends Entity implements Placeable, Linkable, StartResettable, Customizable
{
	// File names of the music sequence, split from editor text on any run of characters other than
	// letters, digits, underscore, slash and dot.
	private String[] sequence;
	private final LinkState links;
	// Loop return index. Values of 0 or more are wrapped into the sequence length when played,
	// lower values are passed through unchanged, and setParameterValue keeps it at -2 or above.
	private int loopIndex = -2;

	private int fadeoutSteps = 60;
	private int fadeinSteps = 0;
	private float volume = 1f;

	public MusicPlayer
	(
			V3D pos,
		@SP.Delimiters(display = ", ", split = "[^A-Za-z0-9_/\\.]+", retainEmptyStrings = false) @PN("Sequence")
			String[] text
	)
	{
		super(pos);
		links = new LinkState(this);
		setDepth(256);
		tex = GFX.spr("iconMusicPlay");
		sequence = text;
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException
	{
		throw new IllegalArgumentException(this+" cannot have outgoing links...");
	}

	@Override
	public boolean acceptLink
	(
		Linkable source
	)
	{
		links.failIfRecursive(this);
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

	// Messages are compared by reference, and anything other than TriggerOn or TriggerOff returns
	// false. The result is true only when this call started or stopped playback.
	@Override
	public Object push(Linkable source, Object message)
	{
		if (message == DefaultMessage.TriggerOn)
		{
			if (!Audio.isMusicPlaying(sequence))
			{
				System.out.println(this+": Playing music");

				int ind;
				// For example, a loopIndex of 5 with a three-file sequence plays with index 2.
				if (loopIndex >= 0)
					ind = loopIndex % sequence.length;
				else
					ind = loopIndex;

				// With a fade-in, the music starts at volume 0 and the next call fades it up to
				// the configured volume over fadeinSteps; without one, it starts directly at that
				// volume.
				Audio.playMusic(ind, fadeoutSteps, fadeinSteps <= 0 ? volume : 0f, sequence);
				if (fadeinSteps > 0) Audio.fadeMusic(volume, fadeinSteps);
				return true;
			}

			System.out.println(this+": Already playing");
			return false;
		}
		else if (message == DefaultMessage.TriggerOff)
		{
			if (Audio.isMusicPlaying(sequence))
			{
				Audio.stopMusic(fadeoutSteps);
				System.out.println(this+": Stopping");
				return true;
			}

			System.out.println(this+": Already stopped");
		}
		return false;
	}

	@Override
	public void sendInitialMessage() {}

	@Override
	public void transformationChanged(byte mask) {}

	@Override
	public void forceEagerEvaluation() {}

	@Override
	public void start()
	{
		visible = false;
	}

	@Override
	public void reset()
	{
		if (Audio.isMusicPlaying(sequence))
		{
			// Stops with zero fade steps, unlike an OFF message, which uses fadeoutSteps.
			Audio.stopMusic(0);
			System.out.println(this+": Stopping");
		}
		visible = true;
	}

	@Override
	public void render()
	{
		PointSpriteRenderer.me.put3D(pos, 0f, tex, (int)image, GFX.WHITE, Compass.CENTER, 1f, 1f, 0f);
	}

	enum Parameters
	{
		@SP.Locked("false") @PN("DEPRECATED") KEEP_MUSIC_CLIPS,
		@PN("Return index when looping(-1=no loop)") LOOP_INDEX,
		@PN("# steps to fade music when stopping") FADE_OUT_STEPS,
		@PN("Maximum playback volume") VOLUME,
		@SP.Delimiters(display = ", ", split = "[^A-Za-z0-9_/\\.]+", retainEmptyStrings = false) @PN("File names relative to music dir") SEQUENCE,
		@PN("Fade-in time") FADE_IN_STEPS,
	}

	// Clamps numeric values: volume into 0..1, fade step counts to at least 0 and the loop index
	// to at least -2. Each value must already be the boxed type its case casts to, or a
	// ClassCastException is thrown.
	@Override
	public void setParameterValue(Enum<?> propertyName,	Object value)
	{
		switch (((Parameters)propertyName))
		{
			case VOLUME:
				volume = Calc.limit(((Float)value).floatValue(), 0f, 1f);
				break;
			case SEQUENCE:
				sequence = (String[])value;
				break;
			case FADE_OUT_STEPS:
				fadeoutSteps = Math.max(0, (Integer)value);
				break;
			case FADE_IN_STEPS:
				fadeinSteps = Math.max(0, (Integer)value);
				break;
			case LOOP_INDEX:
				loopIndex = Math.max(-2, (Integer)value);
				break;
			case KEEP_MUSIC_CLIPS:
				// DEPRECATED
				break;
			default:
				// Reports an unknown property by printing a stack trace instead of throwing, so
				// the call still returns normally.
				new Throwable("Unknown property "+propertyName+" = "+value+" for "+this).printStackTrace();
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		switch ((Parameters)propertyName)
		{
			case VOLUME:
				return volume;
			case SEQUENCE:
				return sequence;
			case FADE_OUT_STEPS:
				return fadeoutSteps;
			case FADE_IN_STEPS:
				return fadeinSteps;
			case LOOP_INDEX:
				return loopIndex;
			case KEEP_MUSIC_CLIPS:
				// The deprecated setting reads as false because its setter ignores the value.
				return false;
			default:
				return null;
		}
	}

	@Override
	public Enum<?>[] getParameterNames() {return Parameters.values();}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {return true;}
}
