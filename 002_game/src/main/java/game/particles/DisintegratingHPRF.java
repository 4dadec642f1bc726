/*
 * Breaks a model apart over time. The constructor bakes any rotation and scale into the model's
 * vertex data and gives each vertex, or each triangle's vertices together, a random velocity. Each
 * step moves the vertices, damps their velocity and adds gravity, writes the fading colour into
 * per-vertex colours when present, and lowers alphaMultiplier by 1/duration. When alphaMultiplier
 * falls to zero or below the particle is destroyed, and destroy releases the model. render
 * brackets model.render() with blend, cull-face, material or texture and matrix state, and undoes
 * that state in reverse order.
 */
package game.particles;

import com.jogamp.opengl.GL2;

import game.Entity;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.Material;

import main.Main;

import util.Calc;
import util.V3D;

public class DisintegratingHPRF extends Entity implements Particle
{
	public float zScale;
	protected float alphaMultiplier = 1;
	private HPRF   model;
	public int     duration         = 45;
	boolean doubleSided, internal;
	Material mat;
	/**
	 * Three velocity values per vertex, indexed by vertex number times 3, not by the vertex
	 * stride.
	 */
	float[] spd;

	public DisintegratingHPRF(V3D pos, HPRF modelToDestroy, Material mat, boolean internal, float[][] rotation, float xScale, float yScale, float zScale, boolean explodeFaces, float explosiveness)
	{
		this(pos, modelToDestroy, false, mat, internal, rotation, xScale, yScale, zScale, explodeFaces, explosiveness);
	}

	public DisintegratingHPRF(V3D pos, HPRF modelToDestroy, boolean doubleSided, boolean internal, float[][] rotation, float xScale, float yScale, float zScale, boolean explodeFaces, float explosiveness)
	{
		this(pos, modelToDestroy, doubleSided, null, internal, rotation, xScale, yScale, zScale, explodeFaces, explosiveness);
	}

	protected DisintegratingHPRF(V3D pos, HPRF modelToDestroy, boolean doubleSided, Material mat, boolean internal, float[][] rotation, float xScale, float yScale, float zScale, boolean explodeFaces, float explosiveness)
	{
		super(pos);
		model = modelToDestroy;
		float[] data = model.getVData();
		int stride = model.getVStride(); // vertex stride (values)
		if (rotation != null)
		{
			// Scales the matrix columns so it becomes rotation times scale. This changes the
			// caller's array and, below, the model's vertex data in place.
			rotation[0][0] *= xScale;
			rotation[1][0] *= xScale;
			rotation[2][0] *= xScale;
			rotation[0][1] *= yScale;
			rotation[1][1] *= yScale;
			rotation[2][1] *= yScale;
			rotation[0][2] *= zScale;
			rotation[1][2] *= zScale;
			rotation[2][2] *= zScale;
			if (model.useNormal)
			{
				// Normals use the inverse transpose of the scaled matrix so they stay
				// perpendicular to surfaces under non-uniform scale.
				float[][] nrotation = Calc.clone2D(rotation);
				Calc.matrixInvert3(nrotation);
				Calc.transpose3Opt(nrotation);
				// Starts at each vertex's normal offset and walks one stride at a time.
				for (int i = model.getNormalPointer(); i < data.length; i += stride)
				{
					Calc.rotationMatrixPostMultiplyOpt3fv(nrotation, data, i);
				}
			}
			for (int i = 0; i < data.length; i += stride)
			{
				Calc.rotationMatrixPostMultiplyOpt3fv(rotation, data, i);
			}
			model.requestVUpdate();
			// The scale is already in the vertex data, so render must not apply it again.
			this.xScale = 1;
			this.yScale = 1;
			this.zScale = 1;
		}
		else
		{
			this.xScale = xScale;
			this.yScale = yScale;
			this.zScale = zScale;
		}
		// For example, 100 vertices with stride 8 give 800 values and 300 velocity components.
		int nvc = 3 * data.length / model.getVStride(); // number of velocity components
		spd = new float[nvc];
		// Doubling makes (r - .5) * explosiveness span plus or minus the original value when r
		// lies between 0 and 1.
		explosiveness *= 2;
		if (explodeFaces)
		{
			// Indices are read as triangles. A vertex shared by several triangles keeps the
			// velocity of the last triangle that lists it.
			int inds[] = model.getIData();
			for (int i = 0; i < inds.length; i += 3)
			{
				float sx = (Calc.random() - .5f) * explosiveness;
				float sy = (Calc.random() - .5f) * explosiveness;
				float sz = (Calc.random() - .5f) * explosiveness;
				for (int j = 0; j < 3; j++)
				{
					int k = inds[i + j] * 3;
					spd[k] = sx;
					spd[k + 1] = sy;
					spd[k + 2] = sz;
				}
			}
		}
		else
		{
			for (int i = 0; i < nvc; i += 3)
			{
				spd[i] = (Calc.random() - .5f) * explosiveness;
				spd[i + 1] = (Calc.random() - .5f) * explosiveness;
				spd[i + 2] = (Calc.random() - .5f) * explosiveness;
			}
		}
		this.mat = mat;
		this.internal = internal;
		this.doubleSided = doubleSided;
	}

	@Override
	public void step()
	{
		super.step();
		float[] v = model.getVData();
		int vStride = model.getVStride(); // vertex stride (values)
		int numVerts = model.getVData().length / vStride;
		for (int i = 0; i < numVerts; i++)
		{
			// Divides by the scale because render applies glScaled, so spd stays in world units;
			// with xScale 2 a speed of 1 moves the vertex by .5 model units.
			v[i * vStride + 0] += spd[i * 3 + 0] / xScale;
			v[i * vStride + 1] += spd[i * 3 + 1] / yScale;
			v[i * vStride + 2] += spd[i * 3 + 2] / zScale;
			spd[i * 3 + 0] *= .99f;
			spd[i * 3 + 1] *= .99f;
			spd[i * 3 + 2] *= .99f;
			// Velocity is damped by 1% and then gravity is added, every step and for every vertex.
			spd[i * 3 + 0] += Main.gravity.p[0];
			spd[i * 3 + 1] += Main.gravity.p[1];
			spd[i * 3 + 2] += Main.gravity.p[2];
		}
		// Colour is written only for models whose vertices carry four colour components.
		if (model.numColorComponents == 4)
		{
			int cPtr = model.getColorPointer();
			for (int i = 0; i < numVerts; i++)
			{
				v[i * vStride + cPtr + 0] = color[0] * alphaMultiplier;
				v[i * vStride + cPtr + 1] = color[1] * alphaMultiplier;
				v[i * vStride + cPtr + 2] = color[2] * alphaMultiplier;
				v[i * vStride + cPtr + 3] = color[3] * alphaMultiplier;
			}
		}
		model.requestVUpdate();
		// With the default duration of 45, alphaMultiplier reaches zero after about 45 steps.
		alphaMultiplier -= 1f / duration;
		if (alphaMultiplier <= 0)
		{
			destroy();
		}
	}

	@Override
	public void destroy()
	{
		super.destroy();
		// The null check keeps a repeated destroy from disposing the model twice.
		if (model != null)
		{
			model.dispose(GFX.gl);
			model = null;
		}
	}

	@Override
	public void render()
	{
		GL2 gl = GFX.gl;
		if (bm != null)
		{
			bm.set();
		}
		if (internal)
		{
			GFX.swapCullFace();
		}
		if (mat != null)
		{
			mat.enable();
		}
		else
		{
			if (doubleSided)
			{
				gl.glDisable(GL2.GL_CULL_FACE);
			}
			if (tex != null)
			{
				tex.enable(0);
			}
			gl.glColor4f(color[0] * alphaMultiplier, color[1] * alphaMultiplier, color[2] * alphaMultiplier, color[3] * alphaMultiplier);
		}
		gl.glPushMatrix();
		// A resting particle uses its exact position; a moving one uses the interpolated position.
		V3D iPos = speed.isZero() ? pos : iPos();
		gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
		gl.glScaled(xScale, yScale, zScale);
		model.render();
		gl.glPopMatrix();
		// Teardown mirrors the setup so later drawing gets back its cull face, texture and blend
		// state.
		if (mat != null)
		{
			mat.disable();
		}
		else
		{
			if (tex != null)
			{
				tex.disable();
			}
			if (doubleSided)
			{
				gl.glEnable(GL2.GL_CULL_FACE);
			}
		}
		if (internal)
		{
			GFX.swapCullFace();
		}
		if (bm != null)
		{
			BlendMode.NORMAL.set();
		}
	}
}
