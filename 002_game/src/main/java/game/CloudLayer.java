/*
 * A very large cloud dome centred on pos, with a horizontal radius of 48000 by default. It is
 * drawn as stacked cylinders whose texture frames crossfade through the fixed-function texture
 * combiner. While the player is in the surface section and near the rim, each step() can strike
 * them with lightning. Near the rim it also adds wind toward the centre through the wind manager
 * it registers with in the constructor.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Particle;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;

import main.Scene;

import mechanics.WindManager;

import util.Calc;
import util.V3D;

public class CloudLayer extends Entity implements Particle, WindManager.WindGenerator
{
	HPRF outerModel, innerModel;
	public float alpha = 1.0f;
	public final float radius;
	short lightningRechargeTimer = 0;

	public CloudLayer(V3D pos)
	{
		this(pos, 48000.0f);
	}

	public CloudLayer(V3D pos, float radius)
	{
		super(pos, 65536);
		this.radius = radius;
		tex = GFX.tex("cloudLayer");
		imageSpeed = 0.025f;
		outerModel = GFX.genCylinder(GL2.GL_STATIC_DRAW, GL2.GL_STATIC_DRAW, 9, 0, -1, 1.0f, 1.0f, true, 1.0f, 1.0f, null, "Cloud Layer Outer Model");
		innerModel = GFX.genCylinder(GL2.GL_STATIC_DRAW, GL2.GL_STATIC_DRAW, 36, 1, -1, 1.0f, 1.0f, true, 1.0f, 1.0f, new float[][]
		{
			new float[]
			{
				1, 1, 1, 0
			}, GFX.WHITE
		}, "Cloud Layer Inner Model");
		// The layer registers itself, so contributeWind is called for objects from then on.
		World.me.windManager.addGenerator(this);
	}

	@Override
	public void destroy()
	{
		super.destroy();
		// Frees the GPU buffers of both generated cylinders.
		outerModel.dispose(GFX.gl);
		innerModel.dispose(GFX.gl);
	}

	@Override
	public void step()
	{
		super.step();
		if(lightningRechargeTimer > 0)
			--lightningRechargeTimer;
		else
			if(Player.me.getSectionMask().overlaps(World.SECTION_MASK_SURFACE) && Calc.sqDist(Player.me.pos.x() - pos.x(), Player.me.pos.y() - pos.y()) > Calc.sq(radius - 5000.0))
			{
				LightningBolt.strikePlayer(16.0, 0.0, 7000.0f, 1.0f, 2, 0.5f);
				lightningRechargeTimer = 120;
			}
	}

	@Override
	public void render()
	{
		GL2 gl = GFX.gl;
		gl.glDisable(GL2.GL_FOG);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDepthMask(false);
		gl.glPushMatrix();

		gl.glTranslated(pos.x(), pos.y(), pos.z() + 128000.0);
		float os = 2.833f * radius;
		gl.glScalef(os, os, 128000.0f);
		float ZD = 0.0125f;
		gl.glTranslatef(0, 0, -ZD);

		// The frame is taken back by one step's advance, scaled by the interpolation fraction, and
		// wrapped. Its integer part selects the current frame and its fraction is the crossfade
		// weight toward the next frame.
		float iimageOut = Calc.cyclic(image + imageSpeed * (-1 + Scene.interp), tex.length), imgInterpOut = iimageOut % 1;
		tex.enable((int)iimageOut);

		float S = 1.05f;

		// Unit 0 sets RGB to the vertex colour times the constant colour, which is the fog colour.
		// Alpha is interpolated between unit 1's texture (the next frame) and unit 0's texture
		// (the current frame), weighted by the constant alpha. At frame 3.25, for example, alpha
		// is 75% of frame 3 plus 25% of frame 4.
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_COMBINE);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_RGB, GL2.GL_MODULATE);

		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE0_RGB, GL2.GL_PREVIOUS);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_RGB, GL2.GL_SRC_COLOR);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE1_RGB, GL2.GL_CONSTANT);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND1_RGB, GL2.GL_SRC_COLOR);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_ALPHA, GL2.GL_INTERPOLATE);

		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE0_ALPHA, GL2.GL_TEXTURE1);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_ALPHA, GL2.GL_SRC_ALPHA);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE1_ALPHA, GL2.GL_TEXTURE0);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND1_ALPHA, GL2.GL_SRC_ALPHA);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE2_ALPHA, GL2.GL_CONSTANT);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND2_ALPHA, GL2.GL_SRC_ALPHA);

        // Unit 1 passes RGB through and multiplies the blended alpha by the vertex colour's alpha,
        // so the alpha field fades the whole layer.
        gl.glActiveTexture(GL2.GL_TEXTURE1);
		tex.enable((int)(iimageOut + 1) % tex.length);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_COMBINE);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_RGB, GL2.GL_REPLACE);

		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE0_RGB, GL2.GL_PREVIOUS);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_RGB, GL2.GL_SRC_COLOR);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_ALPHA, GL2.GL_MODULATE);

		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE0_ALPHA, GL2.GL_PREVIOUS);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_ALPHA, GL2.GL_SRC_ALPHA);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE1_ALPHA, GL2.GL_PRIMARY_COLOR);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND1_ALPHA, GL2.GL_SRC_ALPHA);

		gl.glActiveTexture(GL2.GL_TEXTURE0);

		gl.glPushMatrix();
		// The first pass subtracts to darken what lies behind; the second adds a 0.33 grey over
		// it.
		BlendMode.SUBTRACT.set();
		gl.glColor4f(1, 1, 1, alpha);
		gl.glTexEnvfv(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_COLOR, GFX.alpha(World.me.getFogColor(), imgInterpOut), 0);

		// render layer 1
		outerModel.render();
		gl.glTranslatef(0, 0, -0.666f);
		gl.glScalef(S, S, 0.333f);
		gl.glRotatef((float)(Math.PI / 2), 0, 0, 1);
		outerModel.render();
		gl.glPopMatrix();

		gl.glPushMatrix();
		BlendMode.ADD.set();

		// render layer 2
		gl.glColor4f(0.33f, 0.33f, 0.33f, alpha);
		outerModel.render();
		gl.glTranslatef(0, 0, -0.666f);
		gl.glScalef(S, S, 0.333f);
		gl.glRotatef((float)(Math.PI / 2), 0, 0, 1);
		outerModel.render();

		gl.glPopMatrix();

		// render inner clouds
		float IS = 0.575f;
		// The inner clouds use their own frame, animated three times faster than the outer layer.
		float iimageIn = Calc.cyclic(image * 3 + imageSpeed * 3 * (-1 + Scene.interp), tex.length), imgInterpIn = iimageIn % 1;

		gl.glActiveTexture(GL2.GL_TEXTURE1);
        tex.enable((int)(iimageIn + 1) % tex.length);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		tex.enable((int)iimageIn);
		gl.glTexEnvfv(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_COLOR, GFX.alpha(World.me.getFogColor(), imgInterpIn), 0);

		gl.glTranslatef(0, 0, ZD);
		gl.glColor4f(1, 1, 1, alpha);
		BlendMode.NORMAL.set();

		// There is no push/pop between the two inner copies, so the second copy's transforms stack
		// on the first's: each copy sits further down and is narrower than the one before.
		gl.glTranslatef(0, 0, -0.875f);
		gl.glScalef(IS, IS, 1 / 8.0f);
		gl.glRotatef((float)(2 * Math.PI / 3), 0, 0, 1);
		innerModel.render();

		gl.glTranslatef(0, 0, -0.875f);
		gl.glScalef(IS, IS, 1 / 8.0f);
		gl.glRotatef((float)(2 * Math.PI / 3), 0, 0, 1);
		innerModel.render();

        // Both units return to MODULATE and unit 1 is disabled. The combiner state would otherwise
        // carry over into later draws.
        gl.glActiveTexture(GL2.GL_TEXTURE1);
        tex.disable();
        gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
        gl.glActiveTexture(GL2.GL_TEXTURE0);
		tex.disable();
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);

		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_CULL_FACE);
		BlendMode.NORMAL.set();
		gl.glEnable(GL2.GL_FOG);
		gl.glDepthMask(true);

		gl.glPopMatrix();
	}

	@Override
	public double getMinimumX()
	{
		// The layer reports an unbounded extent on every axis.
		return -Double.MAX_VALUE;
	}

	@Override
	public double getMinimumY()
	{
		return -Double.MAX_VALUE;
	}

	@Override
	public double getMinimumZ()
	{
		return -Double.MAX_VALUE;
	}

	@Override
	public double getMaximumX()
	{
		return Double.MAX_VALUE;
	}

	@Override
	public double getMaximumY()
	{
		return Double.MAX_VALUE;
	}

	@Override
	public double getMaximumZ()
	{
		return Double.MAX_VALUE;
	}

	@Override
	public void contributeWind(V3D windAccumulator, V3D objectPosition)
	{
		// Applies only to objects above 512 below the layer's centre. In the ring from radius −
		// 512 − 8192 to radius − 512 the push grows linearly to a maximum of 500, pointing
		// horizontally toward the centre. With the default radius that ring is 39296 to 47488, so
		// at a distance of 43392 the factor is 0.5 and the push is 250.
		if(objectPosition.z() > pos.z() - 512)
		{
			final double maxedR = this.radius - 512;
			final double minR = maxedR - 8.0 * 1024;
			double dist = Calc.dist(objectPosition.x(), objectPosition.y(), pos.x(), pos.y());
			if(dist > minR)
			{
				final double max = 500.0;
				double factor = Math.min((dist - minR) / (maxedR - minR), 1);
				double dx = -(objectPosition.x() - pos.x()) / dist;
				double dy = -(objectPosition.y() - pos.y()) / dist;
				windAccumulator.add(dx * factor * max, dy * factor * max, 0);
			}
		}
	}
}
