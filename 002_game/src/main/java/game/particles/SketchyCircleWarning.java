/*
 * Shows a blinking warning circle that is visible for the first half of each cycle, with a new
 * random angle and frame each time, and destroys itself after count flashes. Alarm 0 starts each
 * cycle and arms alarm 1 to hide the sprite at the halfway point. render draws only while
 * visibilityOverride is set.
 */
package game.particles;

import audio.Audio;

import game.PointSpriteRenderer;

import graphics.GFX;

import main.Scene;

import util.Calc;
import util.Compass;
import util.V3D;

public class SketchyCircleWarning extends OrthoParticle{

	short count;
	short meanTime;
	
	boolean visibilityOverride=true;
	boolean sound=true;
	
	public SketchyCircleWarning(V3D pos, int count, int meanTime){
		this(pos, count, meanTime, true);
	}
	
	public SketchyCircleWarning(V3D pos, int count, int meanTime, boolean sound){
		super(pos, 2);
		zBufferOffset=-0.05f;
		xScale=1;
		yScale=1;
		tex=GFX.spr("sketchyCircle");
		image=Calc.random()*tex.length;
		
		this.sound=sound;
		this.count=(short)count;
		this.meanTime=(short)meanTime;
		// Calling the alarm handler here makes the first flash and sound happen at once instead of
		// after one cycle.
		alarmTriggered(0);
		imageSpeed=0;
		color=GFX.BLACK;
	}

	public void alarmTriggered(int index){
		if (index==0){
			// With count 3, the first three alarm-0 triggers flash and the fourth destroys the
			// particle.
			if (count>0){
				count--;
				if (sound)
					Audio.play("charge3", pos, 1, speed, 1);
				angle=Calc.random()*(float)Math.PI*2;
				image=(image+1)%tex.length;
				visibilityOverride=true;
				// With meanTime 20 the circle shows for 10 ticks and hides for 10. An odd meanTime
				// rounds the visible half down.
				alarm[1]=(short)(meanTime/2);
				alarm[0]=meanTime;
			}else{
				destroy();
			}
		}else if (index==1){
			visibilityOverride=false;
		}
	}
	
	public void render(){
		if (visibilityOverride){
			Scene.particlePosition(iPos(), windowPos, zBufferOffset);
			PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int)image, color, Compass.CENTER, xScale, yScale, angle);
		}
	}
	
}
