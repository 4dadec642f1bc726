/*
 * Draws a glowing additive copy of a pony's wing model, plus one ribbon trail for each wing. Each
 * trail is spanned between an inner and an outer point fixed to wing bones. endStep keeps a short
 * history of those points in ps and of the pony's travel per step in dists. render interpolates
 * along that history and writes the samples into preallocated trail buffers. It then draws only
 * the filled part. destroy frees the trail buffers and releases the wing model instance.
 */
package game;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.HPRF;
import graphics.Model;
import graphics.VertexF;

import main.Scene;

import util.V3D;
import util.V3F;

public class MagicWings extends Entity implements Particle
{
	static final float 		US_OUTER_LEN = 0.73119f;
	/**
	 * Bone-space offsets indexed [side][inner/outer]. The right side mirrors the left in x.
	 */
	static final float[][][]US_P = {{{ 0.56248075f,0.71166766f,0.051300295f}, { 3.8454907f, -0.10851912f,-0.06918178f}},
							        {{-0.56248075f,0.71166766f,0.051300295f}, {-3.8454907f, -0.10851912f,-0.06918178f}}};
																							
	static final byte			L = 0, R = 1, IN = 0, OUT = 1;
	
	static final int MAX_TRAIL_LENGTH_STEPS = 8;
	static final int MAX_SUBSTEPS = 8;
	
	Model 		wingModel;
	float 		alpha;
	Pony 		attachTo;
	HPRF[]		trails;

	Bone[][]	bones;

	int			nTrailSteps;
	V3D[][][]	ps;
	double[]	dists;
	
	public MagicWings (Pony attachTo, float[] magicColor)
	{
		super(attachTo.pos.clone(), 0x100);
		this.attachTo = attachTo;
		wingModel = Model.getUnusedInstance("magicWings.obj", attachTo.wingArmature, null, true);
		wingModel.useMaterials = false;
		bones = new Bone[2][2];
		bones[L][IN] = attachTo.wingArmature.getBone("Wing3.L");
		bones[L][OUT] = attachTo.wingArmature.getBone("Wing0E.L");
		bones[R][IN] = attachTo.wingArmature.getBone("Wing3.R");
		bones[R][OUT] = attachTo.wingArmature.getBone("Wing0E.R");
		color = magicColor;
		alpha = attachTo.wingExtend * 0.5f;
		tex = GFX.tex("alphaFade64");
		// ps is indexed [age][side][inner/outer]. It has MAX_TRAIL_LENGTH_STEPS + 1 ages, so there
		// are that many segments between consecutive ages.
		ps = new V3D[MAX_TRAIL_LENGTH_STEPS + 1][2][2];
		for (int i = 0; i < MAX_TRAIL_LENGTH_STEPS + 1; ++i)
			for (int j = 0; j < 2; ++j)
				for (int k = 0; k < 2; ++k)
					ps[i][j][k] = new V3D();
		dists = new double[MAX_TRAIL_LENGTH_STEPS];
		nTrailSteps = 0;
		for (int j = 0; j < 2; ++j)
			for (int k = 0; k < 2; ++k)
				setP(0, j, k);
		trails = new HPRF[2];
		float[] v0 = new float[3];
		for (int i = 0; i < trails.length; ++i)
		{
			HPRF t = GFX.genHPRF(GL2.GL_DYNAMIC_DRAW, GL2.GL_STATIC_DRAW, GL2.GL_TRIANGLE_STRIP, false, true, true,
					false, false, false, false, "MagicWings Trail");
			// Each buffer holds 2·8·8 = 128 vertices, which is enough for the most samples render
			// can write. The render limit of 0 hides the trail until render fills it.
			for (int j = 0; j < 2 * (MAX_TRAIL_LENGTH_STEPS) * (MAX_SUBSTEPS); ++j)
			{
				t.addIndex(j);
				t.addVertex(new VertexF(v0, null, color, null, null));
			}
			t.end();
			t.setRenderLimit(0);
			trails[i] = t;
		}
	}
	
	@Override
	public void beginStep ()
	{
		super.beginStep();
	}
	
	@Override
	public void step ()
	{
		super.step();
		alpha = attachTo.wingExtend;
	}
	
	@Override
	public void endStep ()
	{
		super.endStep();
		wingModel.updateToArmature();
		// Older distances and point sets shift one age back before the fresh sample is written at
		// age 0. The count grows only up to MAX_TRAIL_LENGTH_STEPS, so ps[i+1] in render always
		// exists.
		for (int i = nTrailSteps - 1; i > 0; --i)
			dists[i] = dists[i - 1];
		dists[0] = attachTo.pos.distance(attachTo.lastPos);
		for (int i = nTrailSteps; i > 0; --i)
		{
			for (int j = 0; j < 2; ++j)
				for (int k = 0; k < 2; ++k)
					ps[i][j][k].set(ps[i - 1][j][k]);
		}
		for (int j = 0; j < 2; ++j)
			for (int k = 0; k < 2; ++k)
				setP(0, j, k);

		if (nTrailSteps < MAX_TRAIL_LENGTH_STEPS)
			nTrailSteps++;
	}
	
	private void setP (int age, int lr, int inout)
	{
		// The bone-space offset becomes a world point: it is scaled by the pony's scale and offset
		// by its position.
		ps[age][lr][inout].set(bones[lr][inout].getPositionFor(US_P[lr][inout]));
		ps[age][lr][inout].multiply(attachTo.scale);
		ps[age][lr][inout].add(attachTo.pos);
	}
	
	@Override
	public void destroy ()
	{
		super.destroy();
		for (int i = 0; i < trails.length; ++i)
			trails[i].dispose(GFX.gl);
		trails = null;
		// Clearing isInUse returns the shared model instance for reuse, and restoring useMaterials
		// undoes the constructor's change.
		wingModel.isInUse = false;
		wingModel.useMaterials = true;
	}
	
	@Override
	public void render ()
	{
		GL2 gl = GFX.gl;
		
		gl.glPushMatrix();
		attachTo.loadModelTransform();
		gl.glDisable(GL2.GL_LIGHTING);
		BlendMode.ADD.set();
		// The wing copy is drawn in the pony's model transform with additive blending and is faded
		// by alpha·0.5.
		gl.glColor4f(color[0], color[1], color[2], color[3] * alpha * 0.5f);
		tex.enable(0);
		wingModel.render();
		tex.disable();
		gl.glPopMatrix();
		
		gl.glDisable(GL2.GL_CULL_FACE);
		{
			int trailSamples = 0;
			float[][] vData = { this.trails[L].getVData(), this.trails[R].getVData() };
			float quant = Scene.interp, start = 1 - quant;
			final V3F tmp1 = new V3F(), tmp2 = new V3F();
			final float[] c = color.clone();
			float ia = 0;
			for (int i = 0; i < nTrailSteps; ++i)
			{
				// Faster segments get more substeps: one plus one per 16 units travelled, capped
				// at 8 and scaled by quant. For example, a distance of 40 with quant 1 gives 3
				// substeps. Each age contributes at most 8 samples, so the total never exceeds the
				// 64 the buffers hold.
				int substeps = Math.max(1, (int) (quant * Math.min(1.0 + (int) (dists[i] / 16), MAX_SUBSTEPS)));
				for (int j = 0; j < substeps; ++j)
				{
					// f is the blend factor between ages i and i+1. On the first segment, sampling
					// starts at 1 − Scene.interp, so the trail's head follows the interpolated
					// frame.
					float f = start + quant * j / substeps;
					// Alpha fades with age toward the tail. It is also multiplied by ia, which
					// rises from 0 by quant/substeps per sample, so the head fades in.
					c[3] = alpha * ia * (1 - (i + j / (float) Math.max(1, substeps - 1)) / nTrailSteps);
					for (int k = 0; k < 2; ++k)
					{
						// Each sample writes two vertices per side, inner then outer, with the
						// same faded color.
						int offset = trailSamples * 2 * trails[k].vertexStride;
						tmp1.set(ps[i][k][IN].p);
						tmp2.set(ps[i + 1][k][IN].p);
						tmp1.makeAverage(tmp2, f);
						tmp1.toFloat(vData[k], offset);
						tmp2.set(tmp1);
						System.arraycopy(c, 0, vData[k], offset + trails[k].colorPointer, 4);
						offset += trails[k].vertexStride;
						tmp1.set(ps[i][k][OUT].p);
						tmp2.set(ps[i + 1][k][OUT].p);
						tmp1.makeAverage(tmp2, f);
						tmp1.toFloat(vData[k], offset);
						System.arraycopy(c, 0, vData[k], offset + trails[k].colorPointer, 4);
					}
					ia = Math.min(1, ia + quant / substeps);
					trailSamples++;
				}

				// The last two segments use 1 − Scene.interp as their span, which shortens the
				// tail to match the interpolated head.
				if (i >= nTrailSteps - 2)
					quant = 1 - Scene.interp;
				else quant = 1;
				start = 0;
			}
			for (int i = 0; i < 2; ++i)
			{
				// Only the written vertex range is uploaded and drawn.
				trails[i].requestVUpdate(0, 2 * trailSamples * trails[i].vertexStride);
				trails[i].setRenderLimit(2 * trailSamples);
				trails[i].render();
			}
		}
		BlendMode.NORMAL.set();
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
	}
}
