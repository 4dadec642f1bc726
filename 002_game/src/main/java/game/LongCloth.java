/*
 * Simulates a hanging ribbon as a chain of point masses that starts at pos and runs along the y
 * axis. Its width is xScale on each side along a per-point side vector. Changes to scale, repeat
 * or density only set mustRespawnSimulants and mustRepositionSimulants. forceEagerEvaluation then
 * rebuilds the chain and its triangle-strip model lazily, at the start of step (only in detail
 * range) and of render. step integrates gravity, spring links, damping, wind drag and player
 * collision, then pins the root and optionally the far end. render writes the resulting positions
 * and normals into the model's vertex data each frame.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import main.Main;

import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Operation;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.Calc;
import util.V3D;
import util.V3F;

public class LongCloth extends Entity implements FreeRotateable, Scaleable, Colorable, Customizable,
		Texturable.ProportionalRepeatable, Texturable.TextureRepeatable, Texturable.TextureAnimatable
{
	/**
	 * One chain point, with f as its fraction along the cloth: 0 at the root and 1 at the far end.
	 * norm and perp are rebuilt by setNormal after every move and are used by render for lighting
	 * and width.
	 */
	private class Simulant
	{
		private V3F	loc;
		private V3F	norm;
		private V3F	perp;
		public V3F	spd;
		private float	f;
		
		public Simulant (V3F loc, float f)
		{
			this.loc = loc;
			this.f = f;
			norm = new V3F();
			perp = new V3F();
			spd = new V3F();
		}
		
		public void setNormal ()
		{
			// how far the normal may tilt sideways, depending on the position along the cloth
			float invMid;
			if (endPointFixed)
				invMid = Calc.patrol(f * 2, 1);
			else invMid = f;
			// Near the root, and near any other point where the weight falls this low, the normal
			// and side vector are simply the entity's z and x axes.
			if (invMid <= 0.001)
			{
				norm.set((float) z.p[0], (float) z.p[1], (float) z.p[2]);
				perp.set((float) x.p[0], (float) x.p[1], (float) x.p[2]);
			} else
			{
				V3F cmp = loc.clone().add(-(float) pos.p[0], -(float) pos.p[1], -(float) pos.p[2]);
				// dx is the point's sideways offset from pos along x, weighted and divided by
				// xScale, then clamped to [-1, 1]. dz = sqrt(1 - dx²) keeps norm a unit tilt
				// between z and x. For example, an offset of 0.5·xScale with weight 1 gives dx 0.5
				// and dz about 0.866.
				float dx = Calc.limit(cmp.dot((float) x.p[0], (float) x.p[1], (float) x.p[2]) * invMid / xScale, -1,
						1);
				float dz = (float) Math.sqrt(1 - Math.pow(dx, 2));
				norm.set((float) z.p[0], (float) z.p[1], (float) z.p[2]).multiply(dz).add(
						dx * (float) x.p[0], dx * (float) x.p[1], dx * (float) x.p[2]);
				cmp.set((float) y.p[0], (float) y.p[1], (float) y.p[2]);
				// The side vector is perpendicular to both the cloth's y axis and the tilted
				// normal.
				perp.setCross(cmp, norm).normalize();
			}
		}
	}
	
	private static float SIMULANT_SIZE_M = 1f;
	
	/**
	 * Any change that requires respawning must also set mustRepositionSimulants. New simulants
	 * start at pos and are only laid out by positionSimulants.
	 */
	boolean mustRespawnSimulants = true;
	boolean mustRepositionSimulants = true;
	
	public enum Parameters
	{
		DROOPINESS,
		FIXED_ENDPOINT,
		DENSITY,
		TRANSPARENT
	}
	
	float droopiness = 0;
	boolean endPointFixed = true;
	boolean transparent = true;
	float density = 1;
	
	private float simRadius;
	
	private HPRF model;
	
	private Simulant[] simulants;
	
	private float hRepeat;
	private float vRepeat;
	private boolean proportionalRepeat;
	
	private V3D x = V3D.X.clone();
	private V3D y = V3D.Y.clone();
	private V3D z = V3D.Z.clone();
	
	public LongCloth (V3D pos)
	{
		super(pos, 0x10000);
		hRepeat = 1;
		vRepeat = 1;
		proportionalRepeat = false;
	}
	private void spawnSimulants ()
	{
		simRadius = xScale * SIMULANT_SIZE_M;
		// One point per xScale of length, scaled by density, plus two so both ends exist. For
		// example, yScale 10, xScale 2 and density 1 give 7 points with f stepping by 1/6.
		// setScale keeps xScale at least 1, so the division is defined.
		int n = 2 + (int) (density * yScale / xScale);
		assert n >= 0 : "1 + division between two positive numbers is never negative (" + yScale + ", " + xScale
				+ ")";
		simulants = new Simulant[n];
		for (int i = 0; i < n; ++i)
		{
			float f = (float) i / (n - 1);
			simulants[i] = new Simulant(new V3F(pos.p, 0), f);
		}
		// The previous model is disposed before a new one is generated, so each respawn owns
		// exactly one buffer.
		if (model != null) model.dispose(GFX.gl);
		model = GFX.genHPRF(GL2.GL_DYNAMIC_DRAW, GL2.GL_TRIANGLE_STRIP, true, false, false, true, false, "Model("
				+ this + ")");
		float[] empty = new float[3];
		float chr, cvr;
		if (proportionalRepeat)
		{
			chr = xScale / Calc.signedMax(hRepeat, 1);
			cvr = yScale / Calc.signedMax(vRepeat, 1);
		} else
		{
			chr = hRepeat;
			cvr = vRepeat;
		}
		for (int i = 0; i < simulants.length; ++i)
		{
			float f = (float) i / (simulants.length - 1);
			// Two vertices per point form a strip, with u at chr on one edge and 0 on the other,
			// and v running from 0 to cvr along the length. Positions and normals start empty and
			// are filled in by render.
			model.addIndex(model.getIndex());
			model.addVertex(new VertexF(empty, empty, null, new float[] { chr, f * cvr }, null));
			model.addIndex(model.getIndex());
			model.addVertex(new VertexF(empty, empty, null, new float[] { 0, f * cvr }, null));
		}
		model.end();
	}
	private void positionSimulants ()
	{
		for (int i = 0; i < simulants.length; ++i)
		{
			// Points are laid in a straight line along y with even spacing yScale/(n-1), and their
			// speeds are zeroed.
			float offset = (yScale * i / (simulants.length - 1));
			simulants[i].loc.set(pos.p).add((float) y.p[0] * offset, (float) y.p[1] * offset,
					(float) y.p[2] * offset);
			simulants[i].setNormal();
			simulants[i].spd.set(V3F.ZERO);
		}
	}
	@Override
	public void transformationChanged (byte mask)
	{
		// 0x1a is a subset of 0x1f, so every mask that triggers a respawn also triggers a
		// reposition.
		if ((mask & 0x1a) != 0) mustRespawnSimulants = true;
		if ((mask & 0x1f) != 0) mustRepositionSimulants = true;
	}
	@Override
	public void forceEagerEvaluation ()
	{
		if (mustRespawnSimulants)
		{
			// Respawning must come first because positionSimulants writes into the new array.
			spawnSimulants();
			mustRespawnSimulants = false;
		}
		if (mustRepositionSimulants)
		{
			positionSimulants();
			mustRepositionSimulants = false;
		}
	}
	
	@Override
	public void setTexture (int slot, Tex newTexture, int subImage)
	{
		tex = newTexture;
		image = subImage;
	}
	@Override
	public Tex getTexture (int slot)
	{
		return tex;
	}
	@Override
	public int getSubImage (int slot)
	{
		return (int) image;
	}
	@Override
	public boolean allowTextureNull (int slot)
	{
		return true;
	}
	@Override
	public String getTextureDescription (int slot)
	{
		return "Cloth";
	}
	@Override
	public int getNumTextureSlots ()
	{
		return 1;
	}
	@Override
	public String getTextureFilter ()
	{
		return null;
	}
	@Override
	public void setImageSpeed (int slot, float imageSpeed)
	{
		this.imageSpeed = imageSpeed;
	}
	@Override
	public float getImageSpeed (int slot)
	{
		return imageSpeed;
	}
	
	@Override
	public void setRepeat (int slot, float hRepeat, float vRepeat)
	{
		this.hRepeat = hRepeat;
		this.vRepeat = vRepeat;
		mustRespawnSimulants = true;
		mustRepositionSimulants = true;
	}
	@Override
	public float getHRepeat (int slot)
	{
		return hRepeat;
	}
	@Override
	public float getVRepeat (int slot)
	{
		return vRepeat;
	}
	@Override
	public void setProportionalRepeat (int slot, boolean value)
	{
		proportionalRepeat = value;
		mustRespawnSimulants = true;
		mustRepositionSimulants = true;
	}
	@Override
	public boolean isProportionalRepeatEnabled (int slot)
	{
		return proportionalRepeat;
	}
	@Override
	public void setScale (float xScale, float yScale, float zScale)
	{
		// zScale is ignored and the other scales are kept at 1 or more. This keeps the point count
		// and the spacing in spawnSimulants positive.
		this.yScale = Math.max(1, yScale);
		this.xScale = Math.max(1, xScale);
	}
	@Override
	public float getZScale ()
	{
		return 0;
	}
	
	@Override
	public V3D getXVector ()
	{
		return x;
	}
	@Override
	public V3D getYVector ()
	{
		return y;
	}
	@Override
	public V3D getZVector ()
	{
		return z;
	}
	
	@Override
	public void step ()
	{
		super.step();
		
		if (World.me.isInDetailRange(pos))
		{
			forceEagerEvaluation();
			
			V3F grav = new V3F(Main.gravity.p, 0);
			
			// The rest length of each link is the even spacing plus droopiness, so positive
			// droopiness makes the cloth sag longer than yScale.
			float goodDist = (yScale / (simulants.length - 1)) + droopiness;
			// Points are processed from the root outward, and each point reads a predecessor
			// already updated this step, so constraints propagate down the chain in one pass.
			for (int i = 1; i < simulants.length; ++i)
			{
				Simulant s = simulants[i];
				s.spd.add(grav);
				Simulant p = simulants[i - 1];
				V3F dir = s.loc.clone().sub(p.loc);
				float pDist = dir.len();
				dir.multiply(1 / pDist);
				// Links are hard-limited to twice simRadius before the spring runs.
				if (pDist > simRadius * 2)
					s.loc.set(p.loc).add(dir, simRadius * 2);
				
				float strain = pDist;
				strain -= goodDist;
				// A positive nsp pulls the pair together along dir, and a negative one pushes them
				// apart. The clamp caps pushing at 0.05 and pulling at 4, so stretched links
				// recover much faster than compressed ones.
				float nsp = Calc.limit((float) Calc.signedPow(0.35f * strain, 2), -0.05f, 4);
				s.spd.add(dir, -nsp);
				p.spd.add(dir, +nsp);
				
				float asp = 0.25f;
				// Blending both speeds toward their shared mean damps oscillation between
				// neighbours.
				V3F avg = s.spd.clone().add(p.spd).multiply(0.5f);
				s.spd.makeAverage(avg, asp);
				p.spd.makeAverage(avg, asp);
				
				V3F wind = new V3F(World.me.windManager.getWind(new V3D(s.loc.p, 0)).p, 0);
				// Drag toward the wind speed grows with the squared speed difference, so
				// fast-moving points are slowed harder.
				final float frix = 0.0015f * s.spd.sqDistance(wind);
				s.spd.accelerateTowards(wind, frix);
				
				// Speed is capped: any length over 16 (squared over 256) is scaled back to exactly
				// 16.
				if (s.spd.sqLen() > 256)
					s.spd.multiply(16 / s.spd.len());
				
				// push the simulant out of the player
				final float cmp = (float) Player.me.radius + simRadius;
				final float sqCmp = cmp * cmp;
				V3F shove = new V3F(Player.me.pos.p, 0);
				float dist = shove.sqDistance(s.loc);
				if (dist < sqCmp)
				{
					dist = Calc.sqrt(dist);
					shove.sub(s.loc).multiply(1f / dist);
					// The point is placed exactly on the collision sphere, on the side away from
					// the player. The part of its velocity relative to the player along the push
					// direction is then removed.
					s.loc.set(Player.me.pos.p).add(shove, -cmp);
					V3F refSpeed = new V3F(Player.me.speed.p, 0).reverse().add(s.spd);
					s.spd.add(shove, -shove.dot(refSpeed));
				}
				
				s.loc.add(s.spd);
				s.setNormal();
			}
			// The root is pinned after the loop, overriding any motion applied to it. With a fixed
			// end, the last point is also pinned at the cloth's full length along y.
			simulants[0].loc.set(pos.p);
			simulants[0].spd.set(V3F.ZERO);
			if (endPointFixed)
			{
				Simulant s = simulants[simulants.length - 1];
				s.loc.set(pos.p).add((float) y.p[0] * yScale, (float) y.p[1] * yScale, (float) y.p[2] * yScale);
				s.spd.set(V3F.ZERO);
			}
		}
	}
	
	@Override
	public void render ()
	{
		forceEagerEvaluation();
		GL2 gl = GFX.gl;
		if (transparent)
		{
			// Fragments with alpha 0 are discarded. The alpha function is reset to GEQUAL 1 after
			// drawing.
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GREATER, 0);
		}
		gl.glColor4fv(color, 0);
		if (tex != null) tex.enable((int) image);
		gl.glDisable(GL2.GL_CULL_FACE);
		{
			float[] data = model.getVData();
			for (int i = 0; i < simulants.length; ++i)
			{
				// Each point owns two consecutive vertices starting at stride·2·i. They are placed
				// at loc + perp·xScale and loc − perp·xScale, so the strip is 2·xScale wide and
				// both vertices share the point's normal.
				int dIndex = model.getVStride() * 2 * i;
				Simulant s = simulants[i];
				V3F v = s.loc.clone().add(s.perp, xScale);
				s.norm.toFloat(data, dIndex + model.getNormalPointer());
				v.toFloat(data, dIndex + model.getVertexPointer());
				dIndex += model.getVStride();
				v.add(s.perp, -2 * xScale);
				s.norm.toFloat(data, dIndex + model.getNormalPointer());
				v.toFloat(data, dIndex + model.getVertexPointer());
			}
			// The edited vertex data must be requested for upload before render, or the previous
			// frame's shape is drawn.
			model.requestVUpdate();
			model.render();
		}
		gl.glEnable(GL2.GL_CULL_FACE);
		if (tex != null) GFX.texDisable();
		if (transparent)
		{
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GEQUAL, 1);
		}
	}
	
	@Override
	public void setParameterValue (Enum<?> propertyName, Object value)
			throws Operation.OperationFailedException
	{
		// Values are cast directly, so a wrong type throws ClassCastException. Droopiness and the
		// fixed end are read every step and need no rebuild, but density changes the point count.
		if (propertyName == Parameters.DROOPINESS)
			this.droopiness = (Float) value;
		else if (propertyName == Parameters.FIXED_ENDPOINT)
			endPointFixed = (Boolean) value;
		else if (propertyName == Parameters.DENSITY)
		{
			this.density = (Float) value;
			mustRespawnSimulants = true;
			mustRepositionSimulants = true;
		}
		else if (propertyName == Parameters.TRANSPARENT)
		{
			boolean v = (Boolean) value;
			// The depth is changed only when transparency actually toggles.
			if (v && !transparent)
			{
				transparent = true;
				setDepth(0x10000);
			} else if (!v && transparent)
			{
				transparent = false;
				setDepth(0x3fffffff);
			}
		}
	}
	@Override
	public Object getParameterValue (Enum<?> propertyName)
	{
		if (propertyName == Parameters.DROOPINESS)
			return droopiness;
		if (propertyName == Parameters.FIXED_ENDPOINT)
			return endPointFixed;
		if (propertyName == Parameters.DENSITY)
			return density;
		if (propertyName == Parameters.TRANSPARENT)
			return transparent;
		// Unknown property names return null.
		return null;
	}
	@Override
	public boolean isParameterEnabled (Enum<?> propertyName)
	{
		return true;
	}
	@Override
	public Enum<?>[] getParameterNames ()
	{
		return Parameters.values();
	}
}
