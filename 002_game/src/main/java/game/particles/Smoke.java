/*
 * Animates a smoke puff that rises against gravity, is pushed by the world's wind, spins, grows
 * and fades out over duration ticks. render swaps in a faded, light-adjusted color for the draw
 * and then restores the stored one.
 */
package game.particles;

import game.PointSpriteRenderer;

import graphics.GFX;

import main.Main;
import main.Scene;

import util.Calc;
import util.Compass;
import util.V3D;

public class Smoke extends OrthoParticle{
	public short timer;
	public short duration=30;
	public float maxAlpha=0.2f;

	public short fadeIn=2;
	
	public float scaleIncrease=0.015f;
	public float speedIncrease=0f;

	public float gravityMultiplier=-0.05f;
	public float windMultiplier=0.1f;
	
	public float emission=0.5f;
	
	
	public Smoke(V3D pos){
		super(pos);
		tex=GFX.spr("smoke");
		angle=(float)(Math.PI*2*Math.random());
		color=GFX.WHITE;
		xScale=0.67f;
		yScale=0.67f;
		timer=0;
	}

	public void step(){
		super.step();
		speed.multiply((1+speedIncrease));
		speed.add(Main.gravity, gravityMultiplier);
		
		V3D wind=gameState.getWorld().wind(pos);
		if (!wind.isZero()){
			double wam=speed.clone().dot(wind);
			// Wind is added only while the squared dot product of speed and wind is below the
			// squared speed. At zero speed this never holds, so a still puff is not pushed.
			if (wam*wam<speed.sqLen())
				speed.add(wind, windMultiplier);
		}
		
		timer++;
		angle+=Math.PI/90;
		
		xScale*=(1+scaleIncrease);
		yScale=xScale;
		if (timer>=duration) destroy();
	}
	
	public void render(){
		float[] col=color;
		// Alpha ramps up over fadeIn ticks and then falls linearly. For example, timer 15 of 30
		// with fadeIn 2 gives 1 * 0.2 * 0.5 = 0.1.
		float a=Math.min(1, (timer+Scene.interp)/fadeIn)*maxAlpha*(1-(float)timer/duration);
		color=GFX.alphaMult(col,a);
		if (emission<1)
			Calc.multiplyOpt(color, 0, 3, emission+GFX.ambientMultiplier*(1-emission));
		if (gameState==Scene.me){
			Scene.particlePosition(iPos(), windowPos, zBufferOffset);
			PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int)image, color, Compass.CENTER, xScale, yScale, angle);
		}else{
			super.render();
		}
		// Restoring the original array stops the fade from building up across frames.
		color=col;
	}
}
