/*
 * Animates a star spark that slows, shrinks and spins each tick, can fall under an optional
 * gravity vector, and fades in and out over duration ticks.
 */
package game.particles;

import game.PointSpriteRenderer;

import graphics.GFX;

import main.Scene;

import util.Compass;
import util.V3D;

public class Spark extends OrthoParticle{
	private short timer;
	public float duration=30;

	public float scaleIncrease=-0.08f;
	public float speedIncrease=-0.15f;
	public V3D gravity=null;	
	
	public Spark(V3D pos){
		super(pos);
		tex=GFX.spr("sparkStar");
		angle=(float)(Math.PI*2*Math.random());
		color=GFX.WHITE;
		xScale=0.44f;
		yScale=0.44f;
		timer=0;
	}

	public void step(){
		super.step();
		// The default of -0.15 keeps 85% of the speed each tick.
		speed.multiply((1+speedIncrease));
		timer++;
		angle += Math.PI/90;
		xScale *= (1+scaleIncrease);
		yScale=xScale;
		if (gravity!=null)
			speed.add(gravity);
		if (timer >= duration) destroy();
	}

	public void render(){
		float[] col=color;
		// A fresh array holds the faded color so the stored one is left untouched and can be
		// restored after drawing.
		color=new float[4];
		// Brightness rises over the first 4 ticks and then falls linearly to zero: timer 2 of 30
		// gives 0.5 * (1 - 2/30) ≈ 0.47.
		float f=Math.min(timer/4f,1)*(1-timer/duration);
		color[0]=col[0]*f;
		color[1]=col[1]*f;
		color[2]=col[2]*f;
		color[3]=0;
		if (gameState==Scene.me){
			Scene.particlePosition(iPos(), windowPos, zBufferOffset);
			PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int)image, color, Compass.CENTER, xScale, yScale, angle);
		}else{
			super.render();
		}
		color=col;
	}
}
