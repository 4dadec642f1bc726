/*
 * Expanding ring sprite whose hue comes from freq and whose brightness and starting size come from
 * mag. Each step grows it by 5% and lowers its alpha by 1/30, so it is destroyed after about 30
 * steps. render draws it through PointSpriteRenderer with the colour scaled by the current alpha.
 */
package game.particles;

import game.PointSpriteRenderer;

import graphics.GFX;

import java.awt.Color;

import main.Scene;

import util.Compass;
import util.V3D;

public class AudioParticle extends OrthoParticle
{

	public AudioParticle(V3D pos, double mag, V3D speed, double freq)
	{
		super(pos);
		if (speed != null)
		{
			this.speed.set(speed);
		}
		zBufferOffset = -.25f;
		tex = GFX.spr("audioSource");
		color = new float[4];
		Color.getHSBColor((float) freq, 1, (float) mag).getColorComponents(color);
		color[3] = 1;
		xScale = yScale = (float) mag;
	}

	@Override
	public void step()
	{
		super.step();
		xScale *= 1.05f;
		yScale = xScale;
		// Alpha starts at 1, so it reaches zero after about 30 subtractions.
		if ((color[3] -= 1f / 30) <= 0)
		{
			destroy();
		}
	}

	@Override
	public void render()
	{
		// The clone keeps the stored alpha untouched. The drawn copy is premultiplied and gets
		// alpha 0, the same form Bubble and Explosion use when drawing additively.
		float[] col = color.clone();
		col[0] *= col[3];
		col[1] *= col[3];
		col[2] *= col[3];
		col[3] = 0;
		Scene.particlePosition(iPos(), windowPos, zBufferOffset);
		PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int) image, col, Compass.CENTER, xScale, yScale, angle);
	}
}
