/*
 * Animated explosion, teleport or appearance sprite chosen by magnitude. The negative constants
 * select special sprites and sizes, and other values load the sprite "explo" + magnitude. It can
 * play a matching sound, and for MEDIUM and above it requests a light, which destroy frees unless
 * GFX has already taken it back through unassignLight. For additive blending, render replaces
 * color once with an alpha-0 copy. It tells whether the colour changed by comparing array
 * references with modColor, and setAdditiveBlending resets that cache.
 */
package game.particles;

import audio.Audio;

import game.PointSpriteRenderer;

import graphics.GFX;
import graphics.LightUser;

import main.Scene;

import util.Compass;
import util.V3D;

public class Explosion extends OrthoParticle implements LightUser
{
	public static final int TELEPORT1 = -1, TELEPORT2 = -2, BLACK_APPEAR = -3, TINY = 0, SMALL = 1, MEDIUM = 2, LARGE = 3;

	/**
	 * A value of -1 means no light is held.
	 */
	int myLight = -1;
	public boolean additiveBlending = true;
	private float[] modColor        = null;
	private float[] baseColor       = null;

	public Explosion(V3D pos, int magnitude, boolean sound)
	{
		super(pos);
		// The literals -1, -2 and -3 match TELEPORT1, TELEPORT2 and BLACK_APPEAR.
		if (magnitude == -1)
		{
			xScale = .165f;
			yScale = .165f;
			tex = GFX.spr("teleport");
		}
		else if (magnitude == -2)
		{
			xScale = .33f;
			yScale = .33f;
			tex = GFX.spr("teleport");
		}
		else if (magnitude == -3)
		{
			zBufferOffset = -.05f;
			xScale = 1;
			yScale = 1;
			tex = GFX.spr("blackAppear");
		}
		else
		{
			tex = GFX.spr("explo" + magnitude);
			xScale = .5f;
			yScale = .5f;
		}
		if (sound)
		{
			if (magnitude == TELEPORT1 || magnitude == TELEPORT2)
			{
				Audio.play("teleport", pos, magnitude == TELEPORT1 ? .7 : .9, speed, magnitude == TELEPORT1 ? .75 : .5);
			}
			else if (magnitude == BLACK_APPEAR)
			{
				Audio.play("destroy", pos, .75, speed, 1.33);
			}
			else
			{
				Audio.play("explosion1", pos, 1.0, speed, 1.0);
			}
		}
		imageSpeed = 1;
		color = GFX.WHITE;
		additiveBlending = magnitude != -3;
		if (magnitude >= MEDIUM)
		{
			// Light strength grows with magnitude; LARGE gives 3 / 8 = .375, and its third
			// attenuation value is .00015 / 4.
			myLight = GFX.requestLight(this, magnitude / 8f, 1);
			GFX.setLightColor(myLight, this, GFX.GRAY);
			GFX.setLightAttenuation(myLight, this, .3f, 0, .00015f / (1 + magnitude));
		}
	}

	public void setAdditiveBlending(boolean additive)
	{
		if (additive != additiveBlending)
		{
			additiveBlending = additive;
			// Give back the colour that the additive mode replaced with its alpha 0 copy.
			if (!additive && baseColor != null && color == modColor)
			{
				color = baseColor;
			}
			// Clearing the cache makes the next render rebuild the drawn colour for the new mode.
			modColor = null;
		}
	}

	@Override
	public void animationEnd()
	{
		destroy();
	}

	@Override
	public void destroy()
	{
		if (myLight != -1)
		{
			GFX.freeLight(myLight, this);
		}
		super.destroy();
	}

	@Override
	public void unassignLight(int index)
	{
		// GFX has taken the light back, so destroy must not free it again.
		myLight = -1;
	}

	@Override
	public void getLightVector(float[] lightVector, int lightIndex)
	{
		iPos().toFloat(lightVector, 0);
	}

	@Override
	public void render()
	{
		// A reference check: it runs on the first render, after color is replaced from outside, or
		// after setAdditiveBlending cleared modColor.
		if (color != modColor)
		{
			if (additiveBlending)
			{
				baseColor = color;
				modColor = GFX.alpha(color, 0);
				color = modColor;
			}
			else
			{
				modColor = color;
			}
		}
		Scene.particlePosition(iPos(), windowPos, zBufferOffset);
		PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int) image, modColor, Compass.CENTER, xScale, yScale, angle);
	}
}
