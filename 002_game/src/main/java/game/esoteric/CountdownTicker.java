package game.esoteric;

import audio.Audio;

import game.PointSpriteRenderer;
import game.particles.OrthoEntity;

import graphics.GFX;

import main.Scene;

import mechanics.PN;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

public class CountdownTicker extends OrthoEntity implements Placeable,Linkable,Customizable,StartResettable
{
	public static enum Mode
	{
		/** May be turned on before running out, but if the switch is released at any time, even if restored before running out,
		 * the countdown resets immediately, and the message is immediately turned off.
		 */
		TICK_WHILE_ON,
		/** May be turned on before running out, but if the switch is released at any time, even if restored before running out,
		 * the countdown runs down uninterrupted, and the message is turned off when it runs out.
		 */
		ON_UNINTERRUPTIBLE,
		/** Turning on stops the countdown and turns the message off; releasing afterwards starts the countdown
		 * and turns the message on. */
		WAIT_FOR_OFF_AFTER_ON,
		/** Turning on starts the countdown; releasing restarts it, so the message turns off only once
		 * the countdown runs out after release. */
		OFF_UNINTERRUPTIBLE;
		
		
	}
	public static enum Parameters
	{
		COUNTDOWN,
		MODE;
	}
	final LinkState links;
	
	boolean initialMessageSent=false;
	short countdown;
	boolean state;// on or off
	Mode mode;
	
	public CountdownTicker(V3D pos,@PN("Countdown")short countdown)
	{
		super(pos, 2);
		
		links=new LinkState(this);
		
		this.countdown=countdown;
		
		tex=GFX.spr("iconCountdown");
		
		mode=Mode.TICK_WHILE_ON;
	}
	@Override
	public void alarmTriggered(int i)
	{
		// Alarm 0 is the countdown itself; when it expires the linked objects are turned off.
		if(i==0)
		{
			for(Linkable l:links)
				l.push(this,DefaultMessage.TriggerOff);
		}
		else if(i==1)
		{
			Audio.play("click4",null,0.5,null,1.5);
			// The tick interval is a quarter of the remaining countdown plus one, so clicks speed
			// up as time runs out; e.g. 40 left gives the next click in 11, and it stops once
			// alarm 0 has expired.
			if(alarm[0]>0)alarm[1]=(short)(1+alarm[0]/4);
		}
	}
	@Override
	public void start()
	{
		// visible2 is hidden during play and restored by reset().
		visible2=false;
		initialMessageSent=false;
		state=false;
	}
	@Override
	public void reset()
	{
		resetAlarms();
		visible2=true;
	}
	public void stop()
	{
		resetAlarms();
		state=false;
	}
	@Override
	public void setParameterValue(Enum<?> propertyName,Object value) throws Operation.OperationFailedException
	{
		if(propertyName==Parameters.COUNTDOWN)
			this.countdown=(Short)value;
		else if(propertyName==Parameters.MODE)
			this.mode=(Mode)value;
	}
	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if(propertyName==Parameters.COUNTDOWN)
			return countdown;
		else if(propertyName==Parameters.MODE)
			return mode;
		return null;
	}
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {return true;}
	@Override
	public Enum<?>[] getParameterNames() {return Parameters.values();}
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {links.addIfAccepted(this, other);}
	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {links.failIfRecursive(source);return true;}
	@Override
	public void breakLink(Linkable other) {links.breakLink(other);}
	@Override
	public Linkable[] getLinks() {return links.getLinks();}
	@Override
	public void setLinks(Linkable[] links) {this.links.setLinks(links);}
	@Override
	public Object push(Linkable source, Object message)
	{
		if(message==DefaultMessage.TriggerOn)
		{
			// In this mode ON cancels any running countdown and turns the output off; the
			// countdown starts on the later OFF.
			if(mode==Mode.WAIT_FOR_OFF_AFTER_ON)
			{
				resetAlarms();
				sendMessage(DefaultMessage.TriggerOff);
			}
			else
			{
				alarm[0]=countdown;
				alarm[1]=(short)(1+alarm[0]/4);
				sendMessage(DefaultMessage.TriggerOn);
			}
			state=true;
			return true;
		}
		else if(message==DefaultMessage.TriggerOff)
		{
			if(mode==Mode.TICK_WHILE_ON)
			{
				resetAlarms();
				sendMessage(DefaultMessage.TriggerOff);
			}
			else if(mode!=Mode.ON_UNINTERRUPTIBLE)
				if(state)
				{
					alarm[0]=countdown;
					alarm[1]=(short) (1+alarm[0]/4);
					sendMessage(DefaultMessage.TriggerOn);
				}
			state=false;
			return true;
		}
		return false;
	}
	@Override
	public void sendInitialMessage()
	{
		// Sends OFF once at start unless some message has already gone out, so links begin in a
		// known state without overriding an earlier ON.
		if(!initialMessageSent)
			sendMessage(DefaultMessage.TriggerOff);
	}
	private void sendMessage(DefaultMessage message)
	{
		for(Linkable l:links)
			l.push(this,message);
		// Any dispatch counts as the initial message, so sendInitialMessage() won't send a
		// following OFF.
		initialMessageSent=true;
	}
	@Override
	public void transformationChanged(byte mask) {}
	@Override
	public void forceEagerEvaluation() {}
	@Override
	public void render()
	{
		Scene.particlePosition(iPos(),windowPos,zBufferOffset);
		PointSpriteRenderer.me.putSprite(windowPos, iZ(),tex, (int)image, color, Compass.CENTER, xScale, yScale, angle);
	}
}// class CountdownTicker
