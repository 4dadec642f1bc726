package game;

import audio.Audio;

import game.environment.World;

import graphics.GFX;
import graphics.LightUser;

import mechanics.PN;
import mechanics.SP;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.Compass;
import util.V3D;

/** an invisible lamp that can be turned on and off by its links */
public class InvisibleLight extends FreeRotateableImpl implements Placeable, Customizable, Colorable, LightUser, SectionMaskListener, Linkable, StartResettable {
	
	/**
	 * Editor parameters; each constant is read and written in setParameterValue and
	 * getParameterValue, so adding one means handling it in both.
	 */
	protected static enum Parameters {
		@PN("Activation Range") ACTIVATION_RANGE,
		@PN("Require ON event") REQUIRE_ON_EVENT,
		@PN("Priority(0-1)") PRIORITY,
		@PN("Constant Attenuation") CONSTANT_ATTENUATION,
		@PN("Linear Attenuation") LINEAR_ATTENUATION,
		@PN("Quadratic Attenuation") QUADRATIC_ATTENUATION,
		@PN("FLICKER") FLICKER,
		@PN("AMBIENT_COLOR") @SP.Color AMBIENT_COLOR
	}
	/**
	 * Brightness ramp in [0,1]: rises by 0.05 per step while active (20 steps to full) and falls
	 * by 1/15 per step while inactive (15 steps to dark).
	 */
	private float timer = 0;
	/** Current brightness factor - used in {@link #defineLight(float)} */
	protected float currentLightFactor = 0;
	/** if > 0 then player must be in range before light becomes lit */
	protected int activationRange;
	/**
	 * When true, the light stays dark until a TriggerOn push arrives; reset() and the
	 * REQUIRE_ON_EVENT setter both restore hasOnEvent to its negation.
	 */
	private boolean requireOnEvent = false;
	private boolean hasOnEvent = true;
	protected float priority;
	private boolean isStarted = false;
	protected float constant;
	protected float linear;
	protected float quadratic;
	/** cached index of light in GFX list (if assigned) */
	protected int lightIndex=-1;
	/**
	 * Created in the constructor before World registration so that pushes and freeLight can
	 * iterate it at any time.
	 */
	protected final Linkable.LinkState links;
	
	/** only play sound et al. if light has been "on" for at least one step */
	protected boolean firstStep;
	
	/** rotation speed */
	protected float angleSpeed;
	
	/**
	 * Scaled by the same factor as color in defineLight, so ambient light also fades to black with
	 * the light.
	 */
	float[] ambientColor=GFX.BLACK;
	protected boolean flicker = false;
	
	/** sound to play when the light becomes lit */
	public String onSound = null;
	public float onVolume = 1f;
	/** sound to play when the light becomes unlit */
	public String offSound = null;
	public float offVolume = 1f;
	
	
	/** create new light.
	 * @param range activation range
	 * @param constant constant attenuation term
	 * @param linear linear attenuation term
	 * @param quadratic quadratic attenuation term */
	public InvisibleLight (V3D pos, int range, float constant, float linear, float quadratic) {
		// Placed after super so links exists before the section mask listener can call back into
		// sectionChanged.
		super(pos, 65664);
		links = new Linkable.LinkState(this);
		activationRange=range;
		priority=0.9f;
		this.constant=constant;
		this.linear=linear;
		this.quadratic=quadratic;
		color=new float[]{0.721f, 0.721f, 0.466f, 1f};
		// Registers for section changes so the GFX light slot is released when this light's
		// section stops overlapping the world's.
		World.me.addSectionMaskListener(this);
		tex = GFX.spr("iconLamp");
		firstStep=false;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// A held slot must go back to GFX, otherwise it stays claimed by a destroyed object.
		if(lightIndex!=-1)GFX.freeLight(lightIndex, this);
	}
	
	@Override
	public void setColor(float[] newColor) {color = newColor;}
	
	@Override
	public void setParameterValue (Enum<?> propertyName, Object value) {
		if (propertyName == Parameters.ACTIVATION_RANGE) activationRange = (Integer)value;
		else if (propertyName == Parameters.REQUIRE_ON_EVENT) {requireOnEvent = (boolean)value;hasOnEvent=!requireOnEvent;}
		else if (propertyName == Parameters.PRIORITY) priority = Calc.limit( (Float)value, 0f, 1f);
		else if (propertyName == Parameters.CONSTANT_ATTENUATION) constant = Math.max( (Float)value, 0f);
		else if (propertyName == Parameters.LINEAR_ATTENUATION) linear = Math.max( (Float)value, 0f);
		else if (propertyName == Parameters.QUADRATIC_ATTENUATION) quadratic = Math.max( (Float)value, 0f);
		else if (propertyName == Parameters.FLICKER) flicker =  (Boolean)value;
		else if (propertyName == Parameters.AMBIENT_COLOR) ambientColor =  (float[])value;
		// Pushes the new values to GFX at once; does nothing while no light slot is held.
		defineLight(currentLightFactor);
	}
	
	@Override
	public Object getParameterValue (Enum<?> propertyName) {
		if (propertyName == Parameters.ACTIVATION_RANGE) return activationRange;
		if (propertyName == Parameters.REQUIRE_ON_EVENT) return requireOnEvent;
		if (propertyName == Parameters.PRIORITY) return priority;
		if (propertyName == Parameters.CONSTANT_ATTENUATION) return constant;
		if (propertyName == Parameters.LINEAR_ATTENUATION) return linear;
		if (propertyName == Parameters.QUADRATIC_ATTENUATION) return quadratic;
		if (propertyName == Parameters.FLICKER) return flicker;
		if (propertyName == Parameters.AMBIENT_COLOR) return ambientColor;
		return null;
	}
	
	@Override
	public Enum<?>[] getParameterNames () {return Parameters.values();}
	@Override
	public boolean isParameterEnabled (Enum<?> propertyName) {return true;}
	
	@Override
	public void transformationChangedExt (byte mask) {
		// Any nonzero mask passes the first test, since x % 1 is always 0, so this re-sends the
		// light only for nonzero masks that are not multiples of 8.
		if (mask % 1 != 0 || mask % 16 != 0 || mask % 8 != 0) defineLight(currentLightFactor);
	}
	
	@Override
	protected void forceEagerEvaluationExt () {
	}
	
	/** re-sends light color and attenuation data to GFX */
	protected void defineLight(float factor) {
		if(lightIndex!=-1) {
			// Both colours are mixed from black by factor, so factor 0 gives darkness and 1 gives
			// full colour.
			GFX.setLightColor(lightIndex, this, GFX.mix4f(GFX.BLACK, color, factor), GFX.mix4f(GFX.BLACK, ambientColor, factor));
			GFX.setLightAttenuation(lightIndex, this, constant, linear, quadratic);
		}
	}
	
	/** the location of the light as seen by the light management system */
	protected V3D getLightLocation() {return pos;}
	
	@Override
	public void step () {
		super.step();
		// All behaviour, including fading out, is paused while this light's section is outside the
		// world's current mask.
		if(World.me.getSectionMask().overlaps(getSectionMask())) {
			//rotate
			angleSpeed=(float)((timer+Math.random()*2.f)/4);
			angle+=angleSpeed;
			//check whether we're active
			if((activationRange<=0 || Player.me.pos.sqDistance(pos)<activationRange*activationRange) && hasOnEvent && isStarted) {
				//get "on" status
				//claim light if we don't have it
				if(lightIndex==-1) lightIndex=GFX.requestLight(this, priority, 1);
				//update if we have it
				if (lightIndex>=0 && timer<1) {
					// Sound and TriggerOn fire only when brightening starts from zero, and never
					// when activationRange is 0 or less.
					if (timer<=0 && activationRange > 0) {
						//(re-)trigger sound and link
						if(onSound!=null && firstStep) Audio.play(onSound, pos, onVolume*(0.8+Math.random()*0.2), speed, 0.9+Math.random()*0.2);
						for(Linkable l : links) l.push(this, DefaultMessage.TriggerOn);
					}
					// When flicker is set, the factor dips below timer through a sawtooth whose
					// depth shrinks as timer nears 1, so a fully lit light is steady.
					timer+=0.05f;
					if (timer>=1) timer = 1;
					if (flicker)
						currentLightFactor = timer - (timer * 52) % (2 + timer*2) / (2+timer*2) * (1-timer);
					else
						currentLightFactor = timer;
					defineLight(currentLightFactor);
				}
			} else {
				//get "off" status
				if (timer>0 && lightIndex>=0) {
					//play "off" sound on first frame after turning off if the light was fully lit
					if (timer>=1 && activationRange > 0 && offSound!=null) Audio.play(offSound, pos, offVolume*(0.8+Math.random()*0.2), speed, 0.9+Math.random()*0.2);
					// Example: timer 0.5 gives (0.5 + 5 % 2 / 4) * 0.5 = (0.5 + 0.25) * 0.5 =
					// 0.375.
					currentLightFactor = (0.5f + (timer * 10) % 2 / 4) * timer;//give it a flickery dying feel
					defineLight(currentLightFactor);
					timer-=1/15f;
					// Clamping to 0 keeps the next activation at timer<=0, which re-triggers the
					// on sound and link.
					if (timer<=0) {timer = 0; freeLight();}
				}
			}
		}
		// Set after the first step so the on sound is skipped on the very first step after
		// start().
		firstStep=true;
	}
	/**
	 * Releases the GFX slot; links are told TriggerOff only during play, not in the editor.
	 */
	private void freeLight() {
		GFX.freeLight(lightIndex, this);
		lightIndex=-1;
		if (!isStarted) return;
		//notify links that the light went off
		for (Linkable l : links) l.push(this, DefaultMessage.TriggerOff);
	}
	
	@Override
	public void unassignLight (int lightIndex) {
		// Called by GFX when it takes the slot back; the light goes dark at once, with no fade.
		if(this.lightIndex==-1)System.err.println("Warning: unassigning light when it was already released or has not been claimed");
		//remove light immediately
		timer = 0;
		if (offSound!=null) Audio.play(offSound, pos, offVolume*(0.8+Math.random()*0.2), speed, 0.9+Math.random()*0.2);
		freeLight();
	}
	
	@Override
	public void sectionChanged (Entity source, SectionMask oldMask, SectionMask newMask) {
		assert source==World.me;
		if(!newMask.overlaps(sectionMask) && lightIndex!=-1) {
			//free the light
			timer=0;
			freeLight();
		}
	}
	
	@Override
	public void addLink (Linkable other) throws IllegalArgumentException {links.addIfAccepted(this, other);}
	@Override
	public boolean acceptLink (Linkable source) throws IllegalArgumentException {links.failIfRecursive(source);return true;}
	@Override
	public void breakLink (Linkable other) {links.breakLink(other);}
	@Override
	public Linkable[] getLinks () {return links.getLinks();}
	@Override
	public void setLinks (Linkable[] links) {this.links.setLinks(links);}
	@Override
	public Object push (Linkable source, Object message) {
		// Returns true only when the state actually changes; repeated identical messages report
		// false.
		if (message==DefaultMessage.TriggerOn && !hasOnEvent) {hasOnEvent=true;return true;}
		if (message==DefaultMessage.TriggerOff && hasOnEvent) {hasOnEvent=false;return true;}
		return false;
	}
	
	@Override
	public void sendInitialMessage () {
		for(Linkable l:links) l.push(this, DefaultMessage.valueOf(hasOnEvent));
	}
	
	@Override
	public void start (){isStarted=true;visible=isVisibleInGame();firstStep=false;}
	/** override this in subclasses that should be visible during play */
	protected boolean isVisibleInGame() {return false;}
	@Override
	public void reset (){isStarted=false;hasOnEvent=!requireOnEvent;visible=true;}
	
	@Override
	public void render () {
		PointSpriteRenderer.me.put3D(pos, 0, tex, (int) image, GFX.WHITE, Compass.CENTER, 1, 1, 0);
	}
	@Override
	public void getLightVector (float[] lightVector, int lightIndex) {
		getLightLocation().toFloat(lightVector, 0);
	}

}
