/*
 * Acts as a threshold gate over linked sources: it counts distinct sources that are currently on
 * and switches its output when that count reaches, or drops just below, minInputsOn. push only
 * records the wanted output in nextState. The actual message goes out from step, once instances
 * are started and nextState differs from currState, so switching is deferred to the next step.
 * dispatchMessage sends nextState to every link and records it as currState. reset clears the
 * count and both states.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;
import game.WorldEditor;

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
 * Collects the sources that sent TriggerOn but not yet TriggerOff.
 * As soon as this set contains minInputsOn entries, TriggerOn is fired on all links.
 * As soon as a removal brings the set's size down to minInputsOn - 1, TriggerOff is fired.
 * If rejectUntilTriggered is set, TriggerOn messages that do not complete the set are rejected.
 */
public class AndGate extends Entity implements Placeable, Linkable, StartResettable, Customizable {

    final LinkState links;
    /**
     * Threshold compared by equality. Since the set holds at least one entry after an add, a value
     * of 0 or less never switches the output on.
     */
    int minInputsOn;
    boolean rejectUntilTriggered;

    public static enum Parameters {

        @PN("Required # Inputs On")
        MIN_INPUTS_ON,

        @PN("Reject Until Triggered")
        REJECT_UNTIL_TRIGGERED

    }

    /**
     * Wanted output; it differs from currState, the last output sent, until step dispatches it.
     */
    protected boolean nextState = false;
    protected boolean currState = false;
    HashSet<Linkable> triggered;

    public AndGate(V3D pos,
        @PN("Min. Inputs On") int minTriggersOn) {
        super(pos, 256);
        this.links = new LinkState(this);
        tex = GFX.spr("iconAnd");
        this.minInputsOn = minTriggersOn;
        triggered = new HashSet<Linkable>();
    }

    /**
     * Checks, whether a new event needs to be fired.
     */
    @Override
    public void step() {
        super.step();
        // Sends only on a change and only while instances run, so several pushes within one step
        // collapse into one message.
        if (WorldEditor.me.isInstancesStarted() && nextState != currState)
            dispatchMessage();
    }

    @Override
    public void addLink(Linkable other) throws IllegalArgumentException {
        links.addIfAccepted(this, other);
    }

    @Override
    public boolean acceptLink(Linkable source) {
        links.failIfRecursive(source);
        return true;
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
        // A duplicate TriggerOn fails add and returns false. With minInputsOn 2, A on returns
        // !rejectUntilTriggered; B on reaches 2, sets nextState true and returns true.
        if (message.equals(DefaultMessage.TriggerOn) && triggered.add(source)) {
            if (triggered.size() == minInputsOn) {
                nextState = true;
                return true;
            }
            return !rejectUntilTriggered;
        } else if (message.equals(DefaultMessage.TriggerOff) && triggered.remove(source)) {

            // Only the step down across the threshold turns the gate off. With minInputsOn 2 and
            // three sources on, one off leaves 2 (still on); another leaves 1 (off).
            if (triggered.size() == minInputsOn - 1)
                nextState = false;
            return true;
        }
        // Also reached for TriggerOff from a source that was not recorded as on.
        return false;
    }

    @Override
    public void sendInitialMessage() {
        // Sends the current state unconditionally, even when it equals currState.
        dispatchMessage();
    }

    protected void dispatchMessage() {
        for (Linkable l : this.links.getLinks())
            l.push(this, DefaultMessage.valueOf(nextState));
        // Recording the sent state stops step from sending it again.
        currState = nextState;
    }

    @Override
    public void transformationChanged(byte mask) {
    }

    @Override
    public void forceEagerEvaluation() {
    }

    @Override
    public void start() {
        visible = false;
    }

    @Override
    public void reset() {
        visible = true;
        triggered.clear();
        // Clearing both states means the next run starts off, with nothing pending.
        currState = nextState = false;
    }

    @Override
    public void render() {
        PointSpriteRenderer .me.put3D(pos,0, tex, (int)image, GFX.WHITE,
            Compass.CENTER, 1, 1, 0);
    }

    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) {
        // The casts assume Integer and Boolean values; unknown names are ignored.
        if (propertyName.equals(AndGate.Parameters.MIN_INPUTS_ON))
            this.minInputsOn = (Integer)value;
        else if (propertyName.equals(AndGate.Parameters.REJECT_UNTIL_TRIGGERED))
            this.rejectUntilTriggered = (Boolean)value;
    }

    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        if (propertyName.equals(AndGate.Parameters.MIN_INPUTS_ON))
            return minInputsOn;
        else if (propertyName.equals(AndGate.Parameters.REJECT_UNTIL_TRIGGERED))
            return rejectUntilTriggered;
        return null;
    }

    @Override
    public boolean isParameterEnabled(Enum<?> propertyName) {
        return true;
    }

    @Override
    public Enum<?>[] getParameterNames() {
        return AndGate.Parameters.values();
    }

    @Override
    public String toString() {
        return super.toString() + '(' + minInputsOn + ')';
    }
}
