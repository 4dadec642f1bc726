/*
 * Runs a relay that counts incoming TriggerOn messages and passes its own on/off state to its
 * linked objects. Arriving triggers tint the relay with the sender's color, and release returns it
 * to black. After the last trigger ends, the off message waits for a configurable delay; a dial
 * hand winds down and clicks speed up during that delay. Two alarm slots drive the delay: slot 0
 * sends TriggerOff, and slot 1 paces the clicks. Nearby the relay draws detailed machinery, and
 * far away a plain copper box.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolBlock;
import game.rendering.RenderUnit;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public class BubbleTerminal extends VolBlock implements Placeable,
		Linkable, Scaleable, FreeRotateable, Colorable, StartResettable, Customizable {
	
	public enum Parameters {
		OFF_DELAY;
	}
	
	public static Model model = StaticModel.procureStaticModel("bubbleTerminal.obj");
	
	/**
	 * Number of senders currently holding the relay on; color accumulates one color per active
	 * trigger.
	 */
	byte numTriggersOn;
	/**
	 * offDelay is the off delay in alarm ticks, 120 by default. Zero or less sends the off message
	 * immediately.
	 */
	short offDelay;
	final LinkState links;
	Entity lightParticle;
	
	public BubbleTerminal(V3D pos, float scale) {
		super(pos);
		this.xScale = 0.25f*scale;
		this.yScale = 0.25f*scale;
		this.zScale = 0.375f*scale;
		this.offDelay=120;
		this.links = new LinkState(this);
		this.color = GFX.BLACK.clone();
	}
	
	@Override public void addLink(Linkable other) 
			throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	@Override public boolean acceptLink(Linkable source)
			throws IllegalArgumentException {
		return true;
	}

	@Override public void breakLink(Linkable other) {
		this.links.breakLink(other);
	}

	@Override public Linkable[] getLinks() {
		return this.links.getLinks();
	}

	@Override public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}
	
	@Override public Object push(Linkable source, Object message) {
		if(message == DefaultMessage.TriggerOn) {
			// The relay forwards TriggerOn only on its off-to-on transition, while every TriggerOn
			// still counts. Clearing both alarms cancels any pending delayed off.
			if(!isOn()){
				Audio.play("relay2", pos, 0.75, null, 1.25);
				for(Linkable l : links)
					l.push(this, message);
			}
			// Colors from gates and levers are summed, and anything else adds green. The matching
			// TriggerOff subtracts the same color.
			if((source instanceof BubbleGate)||(source instanceof TimedLever))
				color = Calc.add(color, ((Entity)source).color, 1);
			else
				color = Calc.add(color, GFX.GREEN, 1);
			numTriggersOn++;
			alarm[0]=0;
			alarm[1]=0;
			return true;
		} else if(message == DefaultMessage.TriggerOff && numTriggersOn>0){
			if((source instanceof BubbleGate)||(source instanceof TimedLever))
				color = Calc.add(color, ((Entity)source).color, -1);
			else
				color = Calc.add(color, GFX.GREEN, -1);
			numTriggersOn--;
			if(numTriggersOn<=0) {
				// Color is forced back to black and the count clamped to 0, dropping any rounding
				// left from the adds and subtracts.
				System.arraycopy(GFX.BLACK, 0, color, 0, 4);
				numTriggersOn=0;
				if(offDelay>0) {
					alarm[0] = offDelay;
					// The first click comes after a quarter of the delay plus one; with the
					// default 120 that is 31.
					alarm[1] = (short) (1 + alarm[0]/4);
				} else
					alarmTriggered(0);
			}
			return true;
		}
		return false;
	}
	
	@Override public void sendInitialMessage() {
		isOn();
	}
	
	/**
	 * The relay is on while any trigger is active or the off delay is still pending.
	 */
	public boolean isOn() {
		if(numTriggersOn<=0 && alarm[0]<=0)
			return false;
		else
			return true;
	}
	
	/**
	 * During the countdown, power falls from 1 toward 0 as the fraction of delay remaining.
	 */
	private float getPower() {
		if(alarm[0]>0)
			return alarm[0] / (float)offDelay;
		else if(numTriggersOn == 0)
			return 0;
		else
			return 1;
	}
	
	@Override public void step(){
		super.step();

		if(isOn()) {
			float targetAngle;
			if(alarm[0]>0) 
				targetAngle = (75f*alarm[0]/offDelay+75f*(float)Math.sqrt((float)alarm[0]/offDelay)) *0.017453292f;
			else
				targetAngle = 2.6179938f;
			targetAngle += Scene.fourstage * 0.017453292f * 5;
			// The angle moves a quarter of the way to its target each step, so the hand eases
			// instead of jumping.
			angle = (3*angle + targetAngle)/4;
		}else {
			if(angle>0) {
				// When off, the hand returns at π/20 radians (9°) per step and stops at 0.
				angle-=0.15707964f;
				if(angle<=0)
					angle = 0;
			}
		}
	}
	
	@Override public void alarmTriggered(int index) {
		if(index==0) {
			Audio.play("relay1", pos, 0.75, null, 1.25);
			for(Linkable l : links)
				l.push(this, DefaultMessage.TriggerOff);
		}else if(index==1){
			Audio.play("click4", pos, 0.8, speed, 1.5);
			// Each click reschedules the next at a quarter of the remaining delay plus one, so
			// clicks get faster toward the end.
			if(alarm[0]>0)
				alarm[1] = (short) (1 + alarm[0]/4);
		}
	}
	
	@Override protected void validateTransform() {
		// The base scales 0.25 and 0.375 are divided out, so the parent receives the plain scale
		// factor given to the constructor.
		super.validateTransform(xScale/0.25f, yScale/0.25f, zScale/0.375f);
	}
	
	@Override public void render() {
		forceEagerEvaluation();
		
		GL2 gl=GFX.gl;
		
		gl.glPushMatrix();
		
		gl.glMultMatrixf(transformationMatrix.getArray(), 0);
		// 9,000,000 is a squared distance, so detail is drawn only within 3000 units of the
		// camera.
		if(pos.sqDistance(Camera.me.pos)<9_000_000){
			//set up machinery
			gl.glTranslatef(0, 0, -0.375f);
			
			//Drum control:
			gl.glPushMatrix();
			gl.glTranslatef(-0.125f, 0, 0.625f);
			gl.glRotatef(45, 0, -1, 0);
			gl.glRotatef(90, 0, 0, 1);
			
			//Glowing:
			gl.glPushMatrix();
			{	
				gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_SPECULAR, GFX.WHITE, 0);
				gl.glMateriali(GL2.GL_FRONT, GL2.GL_SHININESS, 32);
				gl.glTranslatef(-0.08f, 0, -0.1f);
				gl.glScalef(0.12f, 0.12f, 0.12f);
				gl.glColor3f(0, 0.25f + 0.25f*getPower(), 0);
				GFX.unitCubeInverse.render();
				gl.glMateriali(GL2.GL_FRONT, GL2.GL_SHININESS, 64);
			}
			
			//Circle:
			gl.glColor3f(0, 0, 0);
			// The glow frame pushed above is still active, so the dial and hand are drawn inside
			// its 0.12 scale.
			GFX.tex("halfDial").enable(0);
			GFX.drawRectangle(0.8f, -0.8f, -0.8f, 0.1f, 0,0,1f,1f);
			
			//Arm:
			gl.glPushMatrix();
			gl.glTranslatef(0, 0, 0.01f);
			gl.glRotatef(angle*57.29578f, 0, 0, -1);
			GFX.tex("dialHand").enable(0);
			GFX.drawRectangle(0.7f, -0.1f, -0.15f, 0.1f, 0,0,1,1);
			gl.glPopMatrix();
			
			//holographic effect
			BlendMode.ADD.set();
			gl.glMateriali(GL2.GL_FRONT, GL2.GL_SHININESS, 32);
			GFX.texDisable();
			gl.glColor4f(0, 0.125f, 0, 1);
			GFX.unitCube.render();
			gl.glPopMatrix();
			
			//End drum control.
			
			//Buttons:
			gl.glTranslatef(0.14f, -0.06f, -0.02f);
			gl.glPushMatrix();
			gl.glScalef(0.05f, 0.05f, 0.05f);
			BlendMode.NORMAL.set();
			if(numTriggersOn>0) {
				// Dividing the summed color by the trigger count shows the average color of the
				// active senders.
				gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_EMISSION, GFX.mix4f(GFX.BLACK, color, 0.5f/numTriggersOn), 0);
				gl.glColor3f(color[0] / numTriggersOn, color[1] / numTriggersOn, color[2] / numTriggersOn);
			}else
				gl.glColor3f(0.2f, 0.2f, 0.2f);
			GFX.unitSphere2.render();
			gl.glPopMatrix();

			gl.glTranslatef(0, 0.12f, -0.0f);
			gl.glScalef(0.05f, 0.05f, 0.05f);
			if(isOn()) {
				gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_EMISSION, GFX.mix4f(GFX.LIME, GFX.BLACK, 0.5f), 0);
				gl.glColor3fv(GFX.GREEN, 0);
			}else{
				gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_EMISSION, GFX.emitColor, 0);
				gl.glColor3f(0.2f, 0.2f, 0.2f);
			}
			GFX.unitSphere2.render();//render buttons
			//End Buttons.
			
			//Reset the material colors
			gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_EMISSION, GFX.emitColor, 0);
			gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_SPECULAR, GFX.specularColor, 0);
			gl.glMateriali(GL2.GL_FRONT, GL2.GL_SHININESS, 32);
			//End reset material color.
			
			//render the machine itself:
			gl.glPopMatrix();
			gl.glColor3f(1,1,1);
			model.render();
		}else{
			//Render a simple textured box from far away
			gl.glColor3f(1,1,1);
			gl.glScalef(0.25f, 0.25f, 0.375f);
			GFX.tex("copper").enable(0);
			GFX.unitCube.render();
			GFX.texDisable();
		}
		
		gl.glPopMatrix();
	}

	@Override public void forceEagerEvaluation() {
		super.forceEagerEvaluation();
		model.forceEagerEvaluation();
	}

	/**
	 * Rendering goes through render() alone; this relay builds no render units, and asking for
	 * them throws.
	 */
	@Override public boolean useBatchedRendering() {
		return false;
	}
	@Override protected void validateRenderUnits() {
		renderUnitsOutdated=false;
	}
	@Override public RenderUnit[] getRenderUnits() {
		throw new UnsupportedOperationException();
	}

	@Override public void start() {}
	
	@Override public void reset() {
		numTriggersOn=0;
		alarm[0]=0;
		alarm[1]=0;
		angle=0;
		System.arraycopy(GFX.BLACK, 0, color, 0, 4);
	}
	
	
	/**
	 * The value must be a Short, because it is unboxed straight into offDelay.
	 */
	@Override public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if(propertyName == Parameters.OFF_DELAY)
			offDelay=(short)value;
	}

	@Override public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName == Parameters.OFF_DELAY)
			return offDelay;
		return null;
	}

	@Override public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
}
