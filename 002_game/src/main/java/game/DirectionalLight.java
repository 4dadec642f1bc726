/*
 * Implements a placeable, rotatable directional light whose strength fades with the player's
 * distance and which can be switched by linked objects. Parameters set in the editor are applied
 * through setParameterValue, and each change re-applies the light colours through defineLight. On
 * every step, step turns the on state, the start state and the player's distance into a factor in
 * [0,1]. It requests a light slot from GFX when the factor becomes positive and frees it when the
 * factor drops to 0. Linked objects get TriggerOn when the light comes on and TriggerOff when it
 * goes off. getLightVector gives every lit object the same direction, the object's z axis.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.LightUser;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

/**
 * Directional light source.
 * <p>
 * The light direction is the same for every object lit by this light. Its
 * intensity can fade with the player's distance to the light.
 * </p>
 */
public class DirectionalLight extends FreeRotateableImpl implements Placeable, Customizable, Colorable, LightUser, Linkable, StartResettable, FreeRotateable {
	
	/**
	 * Editor parameters, read and written through the Customizable methods below; REQUIRE_ON_EVENT
	 * and AMBIENT_COLOR are also applied outside the value checks.
	 */
	protected enum Parameters {
		@PN("Require ON event") REQUIRE_ON_EVENT,
		@PN("Is Ranged") IS_RANGED,
		@PN("Minor Range") MINOR_RANGE,
		@PN("Major Range") MAJOR_RANGE,
		@PN("Priority(0-1)") PRIORITY,
		@PN("AMBIENT_COLOR") @SP.Color AMBIENT_COLOR;
	}
	
	// state
	protected float currentLightFactor = 0;
	
	// meta-states
	private boolean requireOnEvent = true;
	/**
	 * True once an on message has arrived, or from the start when no on event is required; reset
	 * restores it to !requireOnEvent.
	 */
	private boolean hasOnEvent = false;
	/**
	 * Kept in [0,1] by setParameterValue and passed to GFX.requestLight when a slot is needed.
	 */
	protected float priority;
	/**
	 * Set by start and cleared by reset; while false, step drives the factor to 0 and freeLight
	 * sends no TriggerOff.
	 */
	private boolean isStarted = false;
	
	// parameters
	protected boolean isRanged = true;
	/**
	 * Within this distance the light is at full strength; between minorRange and majorRange it
	 * fades linearly to 0.
	 */
	protected float minorRange;
	protected float majorRange;
	
	// internal
	private int lightIndex = -1;
	/**
	 * Set of linked objects; step and freeLight push TriggerOn/TriggerOff to them, and the
	 * Linkable methods below delegate to it.
	 */
	protected final Linkable.LinkState links;
	
	// graphics
	protected float[] ambientColor = GFX.BLACK;
	
	
	/**
	 * Negative ranges are raised: minorRange to 0 and majorRange to at least the given minorRange,
	 * so that step can fade between the two.
	 */
	public DirectionalLight(V3D pos, @PN("minor range") float minorRange, @PN("major range") float majorRange) {
		super(pos, 65664);
		links = new Linkable.LinkState(this);

		// defaults
		priority = 0.95f;
		this.minorRange = Math.max(0, minorRange);
		this.majorRange = Math.max(minorRange, majorRange);
		color = new float[]{0.721f,0.721f,0.466f,1};
		
		// graphics
		tex = GFX.tex("iconLamp");
	}

	/**
	 * Makes sure that the light is deallocated at the end.
	 */
	@Override
	public void destroy() {
		// The slot is returned only if one is held; -1 means no slot.
		super.destroy();
		if (lightIndex != -1) {
			GFX.freeLight(lightIndex, this);
		}
	}

	// ==================================================================================================================
	// BEGIN TUNING AND CUSTOMIZATION
	// ==================================================================================================================

	@Override
	public void setColor(float[] newColor) {
		color = newColor;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		// This is a separate if rather than part of the chain below. After it sets the flags, none
		// of the later branches match, so the call still ends in defineLight.
		if (propertyName==Parameters.REQUIRE_ON_EVENT) {
			requireOnEvent = (boolean) value;
			// With no on event required, the light counts as switched on straight away.
			hasOnEvent = !requireOnEvent;
		}
		if (propertyName==Parameters.IS_RANGED) {
			isRanged = (boolean) value;
		} else if (propertyName==Parameters.PRIORITY) {
			priority = Calc.limit((float) value, 0, 1);
		} else if (propertyName==Parameters.MINOR_RANGE) {
			minorRange = (float) value;
		} else if (propertyName==Parameters.MAJOR_RANGE) {
			majorRange = (float) value;
		} else if (propertyName==Parameters.AMBIENT_COLOR) {
			ambientColor = (float[]) value;
		}
		// Runs for every parameter; it has no effect until a light slot is assigned.
		defineLight();
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName==Parameters.REQUIRE_ON_EVENT) {
			return requireOnEvent;
		} else if (propertyName==Parameters.IS_RANGED) {
			return isRanged;
		} else if (propertyName==Parameters.PRIORITY) {
			return priority;
		} else if (propertyName==Parameters.MINOR_RANGE) {
			// Range values are never reported below 0, even if a negative value was stored.
			return Math.max(0, minorRange);
		} else if (propertyName==Parameters.MAJOR_RANGE) {
			return Math.max(0, majorRange);
		} else if (propertyName==Parameters.AMBIENT_COLOR) {
			return ambientColor;
		}
		return null;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		// The two range fields can only be edited while the light is ranged.
		if(propertyName==Parameters.MINOR_RANGE || propertyName==Parameters.MAJOR_RANGE) {
			return isRanged;
		}
		return true;
	}

	// ==================================================================================================================
	// END TUNING AND CUSTOMIZATION
	// ==================================================================================================================

	@Override
	public void transformationChangedExt(byte mask) {
		// Light colours are re-sent only when the mask is not a multiple of 29.
		if (mask%29!=0) {
			defineLight();
		}

	}

	@Override
	protected void forceEagerEvaluationExt() {
		// nothing to evaluate
	}
	
	/**
	 * The diffuse and ambient colours are scaled toward black by currentLightFactor. For example,
	 * a factor of 0.5 sends half of each colour, so the fade in step dims both together.
	 */
	private void defineLight() {
		if (lightIndex!=-1) {
			GFX.setLightColor(lightIndex, this, GFX.mix4f(GFX.BLACK, color, currentLightFactor), GFX.mix4f(GFX.BLACK, ambientColor, currentLightFactor));
			// unattenuated (constant attenuation term only)
			GFX.setLightAttenuation(lightIndex, this, 1, 0, 0);
		}
	}

	/**
	 * Updates light range depending on distance. Assigns and unassigns a light
	 * if necessary.
	 */
	@Override
	public void step() {
		super.step();
		// set range
		float d;
		// The factor d stays 0 unless the light is both switched on and started.
		if (hasOnEvent && isStarted) {
			if (isRanged) {
				d = (float) Player.me.pos.sqDistance(pos);
				// Squared distances are compared so that the square root is only taken inside the
				// major range.
				if (d < majorRange * majorRange) {
					// Worked example with minor 100 and major 300: at distance 200, d =
					// (300-200)/(300-100) = 0.5. At distance 50 the result is above 1 and is
					// clamped to 1. If minorRange is not below majorRange, the whole range is at
					// full strength.
					if (minorRange < majorRange) {
						d = Calc.sqrt(d);
						d = majorRange - d;
						d /= (majorRange - minorRange);
						d = Calc.limit(d, 0, 1);
					} else {
						d = 1;
					}
				} else {
					d = 0;
				}
			} else {
				d = 1;
			}
		} else {
			d = 0;
		}
		// GFX is only contacted when the factor changes.
		if (currentLightFactor != d) {
			if (d > 0) {
				if (lightIndex==-1) {
					lightIndex = GFX.requestLight(this, priority, 0);
				}
				// Only a non-negative index counts as a held slot. Otherwise the factor is left
				// unchanged and no trigger is sent.
				if (lightIndex>=0) {
					// TriggerOn is sent only on the change from dark to lit, not on each change in
					// strength.
					if (currentLightFactor == 0) {
						for (Linkable l : links) {
							l.push(this, Linkable.DefaultMessage.TriggerOn);
						}
					}
					currentLightFactor = d;
					defineLight();
				}
			} else {
				freeLight();
			}
		}
	}
	
	/**
	 * Resets the slot and the factor together, so a later positive d in step requests a new slot
	 * and sends TriggerOn again.
	 */
	private void freeLight() {
		GFX.freeLight(lightIndex, this);
		lightIndex = -1;
		currentLightFactor = 0;
		if (isStarted) {
			for (Linkable l : links) {
				l.push(this, Linkable.DefaultMessage.TriggerOff);
			}
		}
	}

	/**
	 * Handles a slot being taken away from outside. Links receive TriggerOff, and a following step
	 * may request a slot again.
	 */
	@Override
	public void unassignLight(int index) {
		if (lightIndex==-1) {
			System.err.println("Warning: unassigning light when it was already released or has not been claimed");
		}
		freeLight();
	}

	// ==================================================================================================================
	// BEGIN LINKABLE INTERFACE IMPLEMENTATION
	// ==================================================================================================================

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		// Rejects a link that would form a cycle. Any other source is accepted, since this light
		// only reacts to on/off messages.
		links.failIfRecursive(source);
		return true; // can be sent to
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

	/**
	 * Returns true only when the message changes hasOnEvent. A repeated TriggerOn or TriggerOff,
	 * or any other message, returns false.
	 */
	@Override
	public Object push(Linkable source, Object message) {
		if (message==Linkable.DefaultMessage.TriggerOn&&!hasOnEvent) {
			hasOnEvent = true;
			return true;
		} else if (message==Linkable.DefaultMessage.TriggerOff&&hasOnEvent) {
			hasOnEvent = false;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void sendInitialMessage() {
		// Tells each linked object the current on state, using the message that matches
		// hasOnEvent.
		for (Linkable l : links) {
			l.push(this, Linkable.DefaultMessage.valueOf(hasOnEvent));
		}
	}

	// ==================================================================================================================
	// END LINKABLE INTERFACE IMPLEMENTATION
	// ==================================================================================================================

	@Override
	public void start() {
		// Starting play marks the light as started and clears visible; reset undoes both and
		// restores the initial on state.
		isStarted = true;
		visible = false;
	}

	@Override
	public void reset() {
		isStarted = false;
		hasOnEvent = !requireOnEvent;
		visible = true;
	}
	
	// ==================================================================================================================
	// BEGIN RENDERING
	// ==================================================================================================================

	@Override
	public void getLightVector(float[] lightVector, int lightIndex) {
		// The lightIndex argument is ignored, because every light slot gets the same direction:
		// the object's z axis, written from array index 0.
		getZVector().toFloat(lightVector, 0); // parallel for all
	}

	@Override
	public void render() {
		// Lighting is turned off while the arrow is drawn, so its lines keep the plain white
		// colour. The arrow is drawn in the object's local transform and has a 128-unit shaft
		// along negative z with four 16-unit head strokes.
		forceEagerEvaluation();
		GL2 gl = GFX.gl;
		gl.glColor3f(1,1,1);
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glDisable(GL2.GL_LIGHTING);
		// arrow along the negative z axis
		gl.glBegin(GL2.GL_LINES);
		gl.glVertex3f(0, 0, 0);
		gl.glVertex3f(0, 0, -128);
		gl.glVertex3f(0, 0, -128);
		gl.glVertex3f(0, 16, -112);
		gl.glVertex3f(0, 0, -128);
		gl.glVertex3f(0, -16, -112);
		gl.glVertex3f(0, 0, -128);
		gl.glVertex3f(16, 0, -112);
		gl.glVertex3f(0, 0, -128);
		gl.glVertex3f(-16, 0, -112);
		gl.glEnd();
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glPopMatrix();
		super.render();
	}
	
	// ==================================================================================================================
	// END RENDERING
	// ==================================================================================================================
}
