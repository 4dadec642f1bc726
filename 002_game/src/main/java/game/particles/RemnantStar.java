/*
 * Short-lived star sprite. It starts on a random frame, drifts toward the world wind with
 * friction, gains the set acceleration (upward by default), spins and optionally grows. It is
 * destroyed after duration steps. It fades linearly from maxAlpha to zero over its age.
 */
package game.particles;

import game.PointSpriteRenderer;
import game.environment.World;

import graphics.GFX;

import main.Scene;

import util.Calc;
import util.Compass;
import util.V3D;

public class RemnantStar extends OrthoParticle
{
	public float scaleIncrease = 0, friction = .033f, angleSpeed = .034906585f;
	public boolean additiveBlending = true;
	public short age = 0;
	public final short duration;
	public final float maxAlpha;
	public V3D acceleration = new V3D(0, 0, .025);

	public RemnantStar(V3D pos, float scale, float maxAlpha, int duration)
	{
		super(pos);
		zBufferOffset = 0;
		tex = GFX.spr("remnantStar");
		image = Calc.random() * tex.length;
		xScale = scale;
		yScale = scale;
		this.maxAlpha = maxAlpha;
		this.duration = (short) duration;
	}

	/**
	 * Left empty so the looping animation never ends the particle; age alone ends it.
	 */
	@Override
	public void animationEnd()
	{
	}

	@Override
	public void step()
	{
		super.step();
		speed.accelerateTowards(World.me.wind(pos), friction);
		speed.add(acceleration);
		angle += angleSpeed;
		xScale *= 1 + scaleIncrease;
		yScale *= 1 + scaleIncrease;
		age++;
		if (age >= duration)
		{
			destroy();
		}
	}

	@Override
	public void render()
	{
		Scene.particlePosition(iPos(), windowPos, zBufferOffset);
		float[] col = color.clone();
		// maxAlpha .8, duration 40 and age 10 give a = .6.
		float a = maxAlpha * (1 - (float) age / duration);
		col[0] *= a;
		col[1] *= a;
		col[2] *= a;
		if (additiveBlending)
		{
			// Alpha 0 is the additive form, so only the premultiplied RGB fades.
			col[3] = 0;
		}
		else
		{
			col[3] *= a;
		}
		// Steps the frame back by imageSpeed at interp 0, blending between the previous and the
		// current frame.
		PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int) (image + imageSpeed * (-1 + Scene.interp)), col, Compass.CENTER, xScale, yScale, angle);
	}
}
