/*
 * Turns ON and OFF trigger messages into calls on linked PythonScript objects. push maps the
 * message to a Boolean and sends each linked script a pair of the configured function name and
 * that Boolean, returning true if any script answers true. Outgoing links are limited to
 * PythonScript by addLink. The function name is "main" by default and is edited through the single
 * Customizable parameter. start hides the icon and reset shows it again.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;

import graphics.GFX;

import mechanics.PN;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import org.python.core.Py;

import util.Compass;
import util.Pair;
import util.V3D;

@Linkable.HelpText("When receiving an ON or OFF event, the function with the indicated name will be called" +
        "with one argument: True if ON, False if OFF. The FunctionInvoker object should be linked to" +
        "the PythonScript object(s) which contain(s) the function.")
public class FunctionInvoker extends Entity implements Placeable, Linkable, StartResettable, Customizable {
    enum Parameters {
        @PN("functionName")
        FUNCTION_NAME
    }

    final Linkable.LinkState links;
    String functionName;

    public FunctionInvoker(V3D pos) {
        super(pos, 256);
        this.links = new Linkable.LinkState(this);
        this.functionName = "main";
        this.tex = GFX.spr("iconFunction");
    }

    @Override
    public void addLink(Linkable other) throws IllegalArgumentException {
        // Any other kind of target throws here, so the link list only holds scripts, which push
        // sends the function-call pair to.
        if (other instanceof PythonScript) {
            links.addLink(other);
        } else {
            throw new IllegalArgumentException(this + " can only be linked to python scripts.");
        }
    }

    @Override
    public boolean acceptLink(Linkable source) {
        // Incoming links are accepted from any source; only outgoing links are restricted.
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
        Boolean newMessage;
        // Messages other than TriggerOn and TriggerOff leave newMessage null, so nothing is
        // forwarded and push returns false.
        if (message.equals(DefaultMessage.TriggerOff)) {
            newMessage = false;
        } else if (message.equals(DefaultMessage.TriggerOn)) {
            newMessage = true;
        } else {
            newMessage = null;
        }

        boolean ret = false;
        if (newMessage != null) {
            for (Linkable l : links.getLinks()) {
                // For example, TriggerOn with the default name sends the pair ("main", true) to
                // each script.
                Object val = l.push(this, new Pair<>(functionName, newMessage));
                // A reply counts as true if it is Java's Boolean.TRUE or Jython's Py.True. The
                // loop keeps going after a true reply, so every linked script is still called.
                if (Boolean.TRUE.equals(val) || val == Py.True) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    @Override
    public void sendInitialMessage() {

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
    }

    @Override
    public void render() {
        PointSpriteRenderer.me.put3D(pos, 0, tex, (int) image, GFX.WHITE, Compass.CENTER, 1, 1, 0);
    }

    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
        if (propertyName.equals(Parameters.FUNCTION_NAME)) {
            // The value must be a String or the cast throws ClassCastException; other parameter
            // names are ignored.
            functionName = (String) value;
        }
    }

    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        if (propertyName.equals(Parameters.FUNCTION_NAME)) {
            return functionName;
        }
        return null;
    }

    @Override
    public Enum<?>[] getParameterNames() {
        return Parameters.values();
    }

    @Override
    public boolean isParameterEnabled(Enum<?> propertyName) {
        return true;
    }
}
