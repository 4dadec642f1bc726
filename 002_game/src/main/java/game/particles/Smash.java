/*
 * Plays a one-shot impact sprite at a random angle, picking its size and sound from the damage
 * value, and destroys itself when the animation ends.
 */
package game.particles;

import audio.Audio;

import game.PointSpriteRenderer;

import graphics.GFX;

import main.Scene;

import util.Calc;
import util.Compass;
import util.V3D;

public class Smash extends OrthoParticle{
	
	public Smash(V3D pos, float[] color, float damage){
		this(pos, color, damage, true);
	}

	public Smash(V3D pos, float[] color, float damage, boolean sound){
		super(pos);
		zBufferOffset=0;
		// Cloning keeps the caller's array unchanged while the RGB channels are darkened to 67%
		// and alpha is zeroed.
		this.color=color.clone();
		this.color[0]*=0.67f;
		this.color[1]*=0.67f;
		this.color[2]*=0.67f;
		this.color[3]=0;
		tex=GFX.spr("Smash");
		String s;
		// Damage below 3 gives "smash" at half size, 3 to 9 gives "rock" at 0.75, and anything
		// above 9 gives "bigImpact" at 0.9.
		if (damage<3){
			s="smash";
			xScale=0.5f;
			yScale=0.5f;
		}else if (damage<=9){
			s="rock";
			xScale=0.75f;
			yScale=0.75f;
		}else{
			s="bigImpact";
			xScale=0.9f;
			yScale=0.9f;
		}
		angle=Calc.random()*(float)Math.PI*2;
		if (sound)
			Audio.play(s, pos, damage>=9 ? 1 : 0.6+Math.random()*0.1, speed, 0.75+Math.random()*0.2);
		imageSpeed=1;
	}
	
	public void animationEnd() {
		destroy();
	}
	
	public void destroy(){super.destroy();}
	
	public void render(){
		Scene.particlePosition(iPos(), windowPos, zBufferOffset);
		PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int)image, color, Compass.CENTER, xScale, yScale, angle);
	}
	
}
