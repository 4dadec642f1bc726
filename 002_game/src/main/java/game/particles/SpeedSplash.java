/*
 * Animates a splash sprite that grows from zero toward targetScale, drifts upward against gravity
 * and fades linearly until duration.
 */
package game.particles;

import game.PointSpriteRenderer;

import graphics.GFX;

import main.Main;
import main.Scene;

import util.Compass;
import util.V3D;

public class SpeedSplash extends OrthoParticle{
	public short timer;
	public short duration=30;
	public float maxAlpha=0.2f;
	
	public float targetScale=1;
	public int slowness=7;
	public float yScaleMultiplier=1;
	
	public SpeedSplash(V3D pos){
		super(pos);
		tex=GFX.spr("speedSplash");
		xScale=0;
		yScale=0;
		timer=0;
	}

	public void step(){
		super.step();
		speed.add(Main.gravity, -0.05);
		timer++;
		// Each step moves the scale 1/(slowness+1) of the way to the target: with slowness 7 and
		// target 1, it goes 0, 0.125, 0.234.
		xScale=(xScale*slowness+1*targetScale)/(slowness+1);
		yScale=xScale*yScaleMultiplier;
		// A negative yScaleMultiplier still gives a positive height.
		if (yScale<0) yScale*=-1;
		if (timer>=duration) destroy();
	}

	public void render(){
		Scene.particlePosition(iPos(), windowPos, zBufferOffset);
		// Alpha falls from maxAlpha at tick 0 to zero at duration.
		PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int)image, GFX.alphaMult(color, maxAlpha*(1-(float)timer/duration)), Compass.CENTER, xScale, yScale, angle);
	}
}
