/*
 * Lists the audio backends a user can pick.
 */
package settings;

public enum AudioMode {
    /**
     * JavaSound must stay first, because its ordinal 0 is what DependsOn(value = 0) in the audio
     * settings compares against.
     */
    JavaSound, OpenAL, CompetentAudio
}
