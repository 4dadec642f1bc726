/*
 * Rock chip thrown outward and upward with random spin. It falls under gravity each step and is
 * destroyed after 30 to 60 steps times scaleFactors. Size and initial speed also scale with
 * scaleFactors.
 */
package game.particles;

import game.PointSpriteRenderer;

import graphics.GFX;

import main.Main;
import main.Scene;

import util.Compass;
import util.V3D;

public class RockParticle extends OrthoParticle
{
	short timer;
	public short duration;
	float angleSpeed;

	public RockParticle(V3D pos, float[] color, float scaleFactors)
	{
		super(pos);
		zBufferOffset = 0;
		tex = GFX.spr("rockParticle");
		angle = (float) (Math.random() * 2 * Math.PI);
		// Spin is at most plus or minus pi/24 radians per step.
		angleSpeed = (float) (((Math.random() - .5) * Math.PI) / 12);
		this.color = color;
		xScale = (.25f + (float) (Math.random() / 2)) * scaleFactors;
		yScale = xScale;
		speed.p[0] = (Math.random() - .5) * 8 * scaleFactors;
		speed.p[1] = (Math.random() - .5) * 8 * scaleFactors;
		// Initial upward speed is 4 to 8 times scaleFactors.
		speed.p[2] = (4 + Math.random() * 4) * scaleFactors;
		timer = 0;
		duration = (short) (30 * (1 + Math.random()) * scaleFactors);
	}

	@Override
	public void step()
	{
		super.step();
		speed.add(Main.gravity);
		angle += 1 * angleSpeed;
		timer++;
		if (timer >= duration)
		{
			destroy();
		}
	}

	@Override
	public void render()
	{
		Scene.particlePosition(iPos(), windowPos, zBufferOffset);
		// Alpha factor 1 - (timer / duration)^2 stays high early and drops late; at half its life
		// it is .75.
		PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int) image, GFX.alphaMult(color, 1 - (float) Math.pow((float) timer / duration, 2)), Compass.CENTER, xScale, yScale, angle);
	}
}
