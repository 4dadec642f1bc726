/*
 * Keeps an editor-configured ambience in the world's list of moods while at least one linked
 * source is on. Each distinct source that sends TriggerOn is recorded in a set. The first one
 * builds an AmbienceData from the ambience type plus this entity's settings and adds it to
 * World.me at the configured priority. When the last recorded source sends TriggerOff, that data
 * is removed again. On both of these transitions the message is passed on to this entity's own
 * links. Editor parameters are read and written through the Parameters enum. start hides the
 * entity and clears the run flags, and reset shows it again and withdraws any mood still held.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;
import game.environment.World;

import graphics.GFX;

import java.util.HashSet;

import mechanics.PN;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

/**
 * An Entity that changes the ambience during the Game while triggered.
 * Its ambience is added as soon as the first TriggerOn arrives and removed as soon as all sources have sent TriggerOff.
 */
@Linkable.HelpText("If an ON event is received, this AmbienceChanger's data will be added to the global list of AmbienceDatas," +
    " with the priority given by the settings. The ambience will be applied if this is in the list and exceeds the " +
    "priorities of other ambience datas in the list.\n" +
    "It gets removed from the list when an OFF event is received.")
public class AmbienceChanger extends Entity implements Placeable, Customizable, Linkable, StartResettable {

    /**
     * Supplies the base AmbienceData and the sprite; the override fields below are only seeded
     * from it in the constructor.
     */
    private World.Ambience ambienceType;

    enum Parameters {
        @PN("Ambience Type")
        AMBIENCE_TYPE,
        @PN("Use Defaults")
        USE_DEFAULTS,
        @PN("Ambience Level(0-1)")
        AMBIENCE_LEVEL,
        @PN("Fog Density(0-1)")
        FOG_DENSITY,
        @PN("Fog Color")
        FOG_COLOR,
        @PN("Reverb Time")
        REVERB_TIME,
        @PN("Reverb Volume")
        REVERB_VOLUME,
        @PN("Priority")
        PRIORITY,
        @PN("Temperature")
        TEMPERATURE
    }

    /**
     * While true, createAmbienceData keeps the type's ambience level, fog colour and fog density,
     * but reverb and temperature are always taken from the fields.
     */
    private boolean useDefaults = true;
    private float[] fogColor;
    private float fogDensity;
    private float ambience;
    private float reverbTime;
    private float reverbVolume;
    private float temperature;
    private float priority;

    /**
     * False from start until the first step; during that window push also calls applyMood so the
     * change shows at once.
     */
    private boolean firstStep;
    /**
     * Set when push adds or removes the mood; sendInitialMessage then skips its initial
     * TriggerOff.
     */
    private boolean hasTriggered;

    /**
     * Distinct sources currently on; a set, so a repeated TriggerOn from the same source counts
     * once.
     */
    private HashSet<Linkable> positives;
    final LinkState links = new LinkState(this);

    public AmbienceChanger(V3D pos, @PN("Ambience Type") World.Ambience ambienceType) {
        super(pos, 65664);
        this.ambienceType = ambienceType;
        // Seeds the editable values from the chosen type so the editor starts from its defaults.
        this.fogColor = ambienceType.getFogColor();
        this.fogDensity = ambienceType.getFogDensity();
        this.ambience = ambienceType.getAmbience();
        this.reverbTime = ambienceType.getReverbTime();
        this.reverbVolume = ambienceType.getReverbVolume();
        this.temperature = ambienceType.getTemperature();
        this.tex = GFX.spr(ambienceType.skyBoxIcon);
        this.priority = 1;
        this.positives = new HashSet<>();
    }

    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) {
        // Each cast assumes the value's type matches the parameter, and a mismatch throws
        // ClassCastException. Changing the type updates only the icon, not the stored overrides.
        if (propertyName.equals(Parameters.AMBIENCE_TYPE)) {
            this.ambienceType = (World.Ambience)value;
            tex = GFX.spr(ambienceType.skyBoxIcon);
        } else if (propertyName.equals(Parameters.USE_DEFAULTS)) {
            this.useDefaults = (boolean)value;
        } else if (propertyName.equals(Parameters.AMBIENCE_LEVEL)) {
            this.ambience = (float)value;
        } else if (propertyName.equals(Parameters.FOG_DENSITY)) {
            this.fogDensity = (float)value;
        } else if (propertyName.equals(Parameters.FOG_COLOR)) {
            this.fogColor = (float[])value;
        } else if (propertyName.equals(Parameters.REVERB_TIME)) {
            this.reverbTime = (float)value;
        } else if (propertyName.equals(Parameters.REVERB_VOLUME)) {
            this.reverbVolume = (float)value;
        } else if (propertyName.equals(Parameters.PRIORITY)) {
            this.priority = (float)value;
        } else if (propertyName.equals(Parameters.TEMPERATURE)) {
            this.temperature = (float)value;
        }
    }

    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        if (propertyName.equals(Parameters.AMBIENCE_TYPE)) {
            return ambienceType;
        } else if (propertyName.equals(Parameters.USE_DEFAULTS)) {
            return useDefaults;
        } else if (propertyName.equals(Parameters.AMBIENCE_LEVEL)) {
            return ambience;
        } else if (propertyName.equals(Parameters.FOG_DENSITY)) {
            return fogDensity;
        } else if (propertyName.equals(Parameters.FOG_COLOR)) {
            return fogColor;
        } else if (propertyName.equals(Parameters.REVERB_TIME)) {
            return reverbTime;
        } else if (propertyName.equals(Parameters.REVERB_VOLUME)) {
            return reverbVolume;
        } else if (propertyName.equals(Parameters.PRIORITY)) {
            return priority;
        } else if (propertyName.equals(Parameters.TEMPERATURE)) {
            return temperature;
        }
        // Unknown parameter names yield null.
        return null;
    }

    @Override
    public Enum<?>[] getParameterNames() {
        return Parameters.values();
    }

    @Override
    public boolean isParameterEnabled(Enum<?> propertyName) {
        // These three are greyed out because createAmbienceData ignores them while defaults are
        // used.
        if (useDefaults) {
            if (propertyName == Parameters.AMBIENCE_LEVEL || propertyName == Parameters.FOG_DENSITY
                || propertyName == Parameters.FOG_COLOR) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void transformationChanged(byte mask) {
        // Unused
    }

    @Override
    public void forceEagerEvaluation() {
        // Unused
    }

    @Override
    public void start() {
        visible = false;
        hasTriggered = false;
        firstStep = false;
    }

    @Override
    public void reset() {
        // If sources were still on when the run ended, the mood is removed and the set emptied, so
        // the next run starts with nothing added.
        visible = true;

        if (!positives.isEmpty()) {
            World.me.removeMood(createAmbienceData(), priority);
            positives.clear();
        }
    }

    @Override
    public void step() {
        super.step();
        // From here on, pushes stop calling applyMood themselves.
        firstStep = true;
    }

    @Override
    public void render() {
        PointSpriteRenderer.me.put3D(pos,0, tex, (int)image, GFX.WHITE,
            Compass.CENTER, 1, 1, 0);
    }

    @Override
    public void addLink(Linkable other) throws IllegalArgumentException {
        links.addIfAccepted(this, other);
    }

    @Override
    public void breakLink(Linkable other) {
        links.breakLink(other);
    }

    @Override
    public Linkable[] getLinks() {
        return links.getLinks();
    }

    @Override
    public void setLinks(Linkable[] links) {
        this.links.setLinks(links);
    }

    @Override
    public Object push(Linkable source, Object message) {
        // The message must not be null, since equals is called on it.
        if(message.equals(DefaultMessage.TriggerOn)) {
            boolean add = positives.add(source);
            // Only the first source changes the world. For example, A on gives size 1, so the mood
            // is added and forwarded; B on then gives size 2 and only returns true.
            if (add && positives.size() <= 1) {
                World.AmbienceData mood = createAmbienceData();
                World.me.addMood(mood, priority);
                if (!firstStep) {
                    World.me.applyMood();
                }
                hasTriggered = true;
                for (Linkable l : this.links.getLinks())
                    l.push(source, message);
                return true;
            }
            // Extra or repeated TriggerOn messages are still accepted.
            return true;
        } else if(message.equals(DefaultMessage.TriggerOff)){
            boolean rem = positives.remove(source);
            // With A and B on, A off leaves size 1 and nothing happens; B off empties the set, so
            // the mood is removed.
            if(rem && positives.isEmpty()){
                World.AmbienceData mood = createAmbienceData();
                World.me.removeMood(mood, priority);
                if (!firstStep) {
                    World.me.applyMood();
                }
                hasTriggered = true;
                for (Linkable l : this.links.getLinks())
                    l.push(source, message);
                return true;
            }
            return true;
        }
        // Any other message is not accepted.
        return false;
    }

    private World.AmbienceData createAmbienceData() {
        // Starts from the type's data, then overwrites fields according to useDefaults.
        World.AmbienceData mood = ambienceType.createAmbienceData();
        if (!useDefaults) {
            mood.ambience = ambience;
            mood.fogColor = fogColor;
            mood.fogDensity = fogDensity;
        }
        mood.reverbTime = reverbTime;
        mood.reverbVolume = reverbVolume;
        mood.temperature = temperature;
        return mood;
    }

    @Override
    public void sendInitialMessage() {
        // If nothing has changed the mood yet, tell the linked entities that this one starts off.
        if (!hasTriggered) {
            for (Linkable l : this.links)
                l.push(this, DefaultMessage.TriggerOff);
        }
    }

    @Override
    public boolean acceptLink(Linkable source) {
        // Any source that gets past failIfRecursive is accepted.
        links.failIfRecursive(source);
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + "(" + ambienceType + ")";
    }

}
