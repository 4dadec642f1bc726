/*
 * Rising bubble sprite. Each step it scales its speed, adds gravity times gravityMultiplier
 * (negative by default, so it pushes upward against gravity), spins, grows and eases alpha toward
 * maxAlpha. Once above maxZ it switches to the burst animation and destroys itself when that
 * animation ends. render builds a premultiplied colour in the reusable c array. It draws through
 * EffectDepthUnmasker materials when the owning state is Scene.me, and through the inherited
 * Entity render otherwise.
 */
package game.particles;

import game.EffectDepthUnmasker;

import graphics.AtlasSprite;
import graphics.BlendMode;
import graphics.GFX;
import graphics.Material;
import graphics.Tex;

import main.Main;
import main.Scene;

import util.Calc;
import util.Compass;
import util.V3D;

public class Bubble extends ParticleEntity
{
	/**
	 * Builds one material per frame of the sprite, so mats is indexed by the current image.
	 */
	private static EffectDepthUnmasker.BasicMat[] genMats(Tex t)
	{
		return EffectDepthUnmasker.BasicMat.genMats(t, true, Material.TransparencyMode.GT_ZERO, BlendMode.PREMULTIPLIED, true);
	}

	static final AtlasSprite BUBBLE      = GFX.spr("bubble"), BUBBLE_BURST      = GFX.spr("bubbleBurst");
	static final EffectDepthUnmasker.BasicMat[] BUBBLE_MATS       = genMats(BUBBLE), //
	                     BUBBLE_BURST_MATS = genMats(BUBBLE_BURST);
	public double  maxZ;
	public float   alpha = 0, maxAlpha = .75f, scaleIncrease = .04f, speedIncrease = 0, gravityMultiplier = -1, emission = 1;
	public boolean additive;
	/**
	 * A null value means the materials must be rebuilt from tex on the next render, which
	 * invalidateMats forces.
	 */
	private EffectDepthUnmasker.BasicMat[] mats;
	private float[] c = new float[4];

	public void invalidateMats()
	{
		mats = null;
	}

	public Bubble(V3D pos, double maxZ)
	{
		super(pos, 65535);
		tex = BUBBLE;
		mats = BUBBLE_MATS;
		angle = (float) (Math.random() * 2 * Math.PI);
		color = GFX.WHITE;
		xScale = yScale = .125f;
		this.maxZ = maxZ;
		additive = false;
		imageSpeed = 0;
		image = (int) (Math.random() * tex.length);
	}

	@Override
	public void step()
	{
		speed.multiply(1 + speedIncrease);
		speed.add(Main.gravity, gravityMultiplier);
		angle += 0.03490658503988659;
		xScale *= 1 + scaleIncrease;
		yScale = xScale;
		// Moves 1/40 of the remaining gap each step; from 0 toward .75 the first step gives
		// .01875.
		alpha = (alpha * 39 + maxAlpha) / 40;
		super.step();
		// The tex check makes the burst switch happen only once; after it the particle ends
		// through animationEnd.
		if (tex == BUBBLE && pos.z() > maxZ)
		{
			alpha = maxAlpha;
			speed.multiply(.25);
			tex = BUBBLE_BURST;
			mats = BUBBLE_BURST_MATS;
			image = 0;
			imageSpeed = 1;
		}
	}

	@Override
	public void animationEnd()
	{
		destroy();
	}

	@Override
	public void render()
	{
		c[0] = color[0];
		c[1] = color[1];
		c[2] = color[2];
		if (alpha < 1)
		{
			Calc.multiplyOpt(c, 0, 3, alpha);
		}
		if (additive)
		{
			c[3] = 0;
		}
		else
		{
			c[3] = alpha;
		}
		if (emission < 1)
		{
			// Blends toward ambient light as emission drops; emission .5 with ambientMultiplier .8
			// scales by .5 + .8 * .5 = .9.
			Calc.multiplyOpt(c, 0, 3, emission + GFX.ambientMultiplier * (1 - emission));
		}
		if (gameState == Scene.me)
		{
			if (mats == null)
			{
				mats = genMats(tex);
			}
			EffectDepthUnmasker.me.putSprite(pos, mats[(int) image], c, Compass.CENTER, xScale, yScale, angle);
		}
		else
		{
			// Swaps in the computed colour only for the inherited render, then restores the
			// original array.
			float[] col = color;
			color = c;
			super.render();
			color = col;
		}
	}
}
