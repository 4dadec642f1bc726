/*
 * Sprite shown at a point for duration steps, 30 by default, and then destroyed. It is drawn with
 * a white tint at full alpha through PointSpriteRenderer, using the settable orientation as its
 * anchor.
 */
package game.particles;

import game.PointSpriteRenderer;

import graphics.GFX;
import graphics.Tex;

import main.Scene;

import util.Compass;
import util.V3D;

public class Expression extends OrthoParticle
{
	/**
	 * timer counts steps; the particle ends in the step where timer reaches duration.
	 */
	public short timer = 0, duration = 30;
	public Compass orientation = Compass.CENTER;

	public Expression(V3D pos, Tex tex)
	{
		super(pos);
		this.tex = tex;
		color = GFX.alpha(GFX.WHITE, 1);
		xScale = 1;
		yScale = 1;
	}

	@Override
	public void step()
	{
		super.step();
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
		PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int) image, color, orientation, xScale, yScale, angle);
	}
}
