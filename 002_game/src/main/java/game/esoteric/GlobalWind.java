/*
 * Supplies a uniform wind that, while on, adds its strength along its own z axis at any position,
 * with unbounded extents on every axis. It registers with the world's wind manager in start unless
 * it is set to be initially off. push registers or unregisters it on TriggerOn and TriggerOff, and
 * reset unregisters it; isOn tracks registration so each add is paired with one remove. Real state
 * changes are relayed to linked objects. sendInitialMessage announces the starting state only when
 * no switch has happened since start.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;

import game.WorldEditor;
import game.environment.World;

import graphics.GFX;

import mechanics.PN;
import mechanics.WindManager;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.V3D;

public class GlobalWind extends FreeRotateableImpl
implements Placeable, FreeRotateable, Customizable, Linkable, WindManager.WindGenerator, StartResettable {
	public enum Parameters {
		@PN("Strength(units/step)")
		STRENGTH,
		@PN("Initially off")
		REQUIRE_ON_EVENT;
	};
	
	final Linkable.LinkState links;
	float strength;
	/**
	 * True exactly while this object is registered with the wind manager.
	 */
	boolean isOn;
    boolean requireOnEvent;
    /**
     * Set by push on a real switch and cleared by start; it keeps sendInitialMessage from
     * announcing a state that was already reported.
     */
    boolean hasSwitched;
	
	public GlobalWind(V3D pos, @PN("Strength") float strength) {
		super(pos);
		this.requireOnEvent = false;
		this.hasSwitched = false;
		this.links = new Linkable.LinkState(this);
		this.strength = strength;
		this.tex = GFX.tex("iconUp");
		this.color = new float[] {0, 0.5f, 0.5f, 0.25f};
		setDepth(256);
		// When instances are already started, start runs here so the new object registers its wind
		// like those placed before starting.
		if (WorldEditor.me.isInstancesStarted()) {
			start();
		}
	}
	
	@Override
	public void step() {
		super.step();
	}

	@Override
	public double getMinimumX() {
		return -Double.MAX_VALUE;
	}

	@Override
	public double getMinimumY() {
		return -Double.MAX_VALUE;
	}

	@Override
	public double getMinimumZ() {
		return -Double.MAX_VALUE;
	}

	@Override
	public double getMaximumX() {
		return Double.MAX_VALUE;
	}

	@Override
	public double getMaximumY() {
		return Double.MAX_VALUE;
	}

	@Override
	public double getMaximumZ() {
		return Double.MAX_VALUE;
	}

	@Override
	public void contributeWind(V3D windAccumulator, V3D objectPosition) {
		if (isOn) {
			// The accumulator gains strength times the local z axis, whatever objectPosition is;
			// with z = (0, 0, 1) and strength 2 that adds (0, 0, 2).
			windAccumulator.add(z, strength);
		}
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.STRENGTH) {
			// The casts need a Float for STRENGTH and a Boolean for REQUIRE_ON_EVENT; other
			// parameter names are ignored.
			strength = (float) value;
		} else if (propertyName == Parameters.REQUIRE_ON_EVENT) {
			requireOnEvent = (boolean) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.STRENGTH) {
			return strength;
		} else if (propertyName == Parameters.REQUIRE_ON_EVENT) {
			return requireOnEvent;
		}
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	protected void transformationChangedExt(byte mask) {}

	@Override
	protected void forceEagerEvaluationExt() {}

	@Override
	public void render() {
		forceEagerEvaluation();
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		// The quad is stood upright, then drawn again turned 90 degrees about y, which gives two
		// crossed quads; culling is off so their back faces show too.
		gl.glRotatef(90, 1, 0, 0);
		
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glColor4fv(color, 0);
		GFX.drawTexture(tex, 0, 0, 0, 0, 8, 2, -8, 0);
		gl.glRotatef(90, 0, 1, 0);
		GFX.drawTexture(tex, 0, 0, 0, 0, 8, 2, -8, 0);
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_CULL_FACE);
		
		gl.glPopMatrix();
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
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
	    // The isOn checks turn a repeated TriggerOn or TriggerOff into a no-op that returns false,
	    // so the generator is never added or removed twice.
	    if (message == DefaultMessage.TriggerOn && !isOn) {
            World.me.windManager.addGenerator(this);
            isOn = true;
            hasSwitched = true;
            for (Linkable l : links) {
                l.push(this, message);
            }
			return true;
	    } else if (message == DefaultMessage.TriggerOff && isOn) {
	        World.me.windManager.removeGenerator(this, null);
	        isOn = false;
	        hasSwitched = true;
            for (Linkable l : links) {
                l.push(this, message);
            }
            return true;
	    }
		return false;
	}

	@Override
	public void sendInitialMessage() {
		if (!hasSwitched) {
			for (Linkable l : links) {
				// Reports the state start chose: TriggerOff when the wind is initially off,
				// TriggerOn otherwise.
				l.push(this, requireOnEvent ? DefaultMessage.TriggerOff : DefaultMessage.TriggerOn);
			}
		}
	}

	@Override
	public void start() {
	    isOn = !requireOnEvent;
	    hasSwitched = false;
		visible = false;
		if (isOn) {
			World.me.windManager.addGenerator(this);
		}
	}

	@Override
	public void reset() {
	    if (isOn) {
	        // Only a registered generator is removed, matching the add done by start or push.
	        World.me.windManager.removeGenerator(this, null);
	    }
	    isOn = false;
		visible = true;
	}
}
