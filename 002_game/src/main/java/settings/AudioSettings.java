/*
 * Holds the audio options as public fields. DecoratedField reads their annotations for labels,
 * ranges, display scaling and dependencies. save writes the whole object to a text file through a
 * serializer bound to this class.
 */
package settings;

import mechanics.PN;

import owg.shallowserializer.ShallowSerializer;

public class AudioSettings implements Writable {
    
    /**
     * Stored as 0 to 1 but shown multiplied by 100 with one decimal, so 0.5 appears as 50.0%.
     * DelayedLive stops set from copying a change into the live object.
     */
    @PN("Music Volume")
    @ShallowSerializer.Comment("The volume of the in-game music.")
    @Decorations.Min(0)
    @Decorations.Max(1)
    @Decorations.DisplayValueMultiplier(100)
    @Decorations.Suffix("%")
    @Decorations.Format("0.0")
    @Decorations.DelayedLive
    public float musicVolume = 0.5f;

    @PN("Sound Effect Volume")
    @ShallowSerializer.Comment("The volume of the in-game sounds.")
    @Decorations.Min(0)
    @Decorations.Max(1)
    @Decorations.DisplayValueMultiplier(100)
    @Decorations.Suffix("%")
    @Decorations.Format("0.0")
    @Decorations.DelayedLive
    public float sfxVolume = 0.5f;

    /**
     * Dependency checks compare against this enum's ordinal, so only JavaSound (ordinal 0) makes
     * the buffer size and sample rate fields count as enabled.
     */
    @PN("Audio System")
    @ShallowSerializer.Comment("Whether to use OpenAL or JavaSound. OpenAL is more efficient, but JavaSound is more compatible.")
    @ShallowSerializer.PrintEnumConstants
    @Decorations.RequiresRestart
    public AudioMode mode = AudioMode.OpenAL;

    /**
     * Counts as enabled only while mode is JavaSound, and is bounded to 2 to 24 KB.
     */
    @PN("Buffer Size")
    @ShallowSerializer.Comment("JavaSound buffer size in KB. A small value yields less latency but higher risk of audio glitches. Does not affect OpenAL!")
    @Decorations.Min(2)
    @Decorations.Max(24)
    @Decorations.Suffix("KB")
    @Decorations.DependsOn(field = "mode", value = 0)
    @Decorations.RequiresRestart
    public int audioBuffer = 6;

    @PN("Sample Rate")
    @ShallowSerializer.Comment("Audio sample rate in Hz. Smaller values may increase performance, but at the cost of sound quality. Does not affect OpenAL!")
    @Decorations.Min(8000)
    @Decorations.Max(96000)
    @Decorations.Suggested({11025, 22050, 44100})
    @Decorations.Suffix("Hz")
    @Decorations.DependsOn(field = "mode", value = 0)
    @Decorations.RequiresRestart
    public int sampleRate = 22050;

    public static final String FILE_NAME = "audio.txt";
    
    /**
     * One shared serializer for the class, used by save with FILE_NAME.
     */
    public static ShallowSerializer<AudioSettings> serializer = new ShallowSerializer<AudioSettings>(AudioSettings.class);
    
    @Override
    public void save() {
        serializer.write(FILE_NAME, this);
    }

}
