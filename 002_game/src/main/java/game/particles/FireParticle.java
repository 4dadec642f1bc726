/*
 * Flame sprite that drifts toward the local wind, gains upward speed each step, spins and shrinks
 * by 8% per step by default. It is destroyed when its animation ends. Its colour and size scale
 * with factor.
 */
package game.particles;

import game.PointSpriteRenderer;

import graphics.GFX;

import main.Scene;

import util.Compass;
import util.V3D;

public class FireParticle extends OrthoParticle
{
	public float scaleIncrease = -.08f, zAcceleration = .25f, scaleFactor = 1;

	public FireParticle(V3D pos, float factor)
	{
		super(pos);
		imageSpeed = .33f;
		zBufferOffset = 0;
		tex = GFX.spr("fireParticle");
		angle = (float) (Math.random() * 2 * Math.PI);
		// Alpha 0 marks the additive form, which render leaves as it is.
		color = new float[]
		{factor, factor, factor, 0};
		scaleFactor = factor;
		xScale = .44f * scaleFactor;
		yScale = .44f * scaleFactor;
		speed.p[0] = (Math.random() - .5) * factor;
		speed.p[1] = (Math.random() - .5) * factor;
		speed.p[2] = 0;
	}

	@Override
	public void animationEnd()
	{
		destroy();
	}

	@Override
	public void step()
	{
		super.step();
		// Moves speed toward the world's wind at this position, so horizontal motion settles to
		// the wind.
		speed.accelerateTowards(gameState.getWorld().wind(pos), .067);
		speed.p[2] += zAcceleration;
		angle += 0.03490658503988659;
		xScale *= 1 + scaleIncrease;
		yScale = xScale;
	}

	@Override
	public void render()
	{
		float[] col = color;
		// A nonzero alpha fades with animation progress; frame 5 of 10 gives alpha .5.
		if (col[3] != 0)
		{
			color = GFX.alpha(color, 1 - image / tex.length);
		}
		if (gameState == Scene.me)
		{
			Scene.particlePosition(iPos(), windowPos, zBufferOffset);
			PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int) image, color, Compass.CENTER, xScale, yScale, angle);
		}
		else
		{
			super.render();
		}
		// Restores the stored colour so the fade is not applied to itself on later renders.
		color = col;
	}
}
