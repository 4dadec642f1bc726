/*
 * A field that grows over attack ticks, holds for sustain and fades over decay, all counted by
 * timer in step. While it grows, step fills a triangle buffer with small black triangles. Until
 * decay begins, a player inside it who moves faster than speedLimiter is slowed, drained and
 * trailed by black fire particles. render draws a flickering additive sphere plus the buffer six
 * times. updateLoop feeds two shared sound loops from the field's size and the camera.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.particles.FireParticle;
import game.particles.Particle;

import graphics.BlendMode;
import graphics.GFX;
import graphics.TriangleBuffer;

import main.Scene;

import mechanics.Despawnable;

import util.Calc;
import util.V3D;

public class FeebleField extends Entity implements SharedLoopManager.LoopUpdater, Particle, Despawnable
{
	static final String EVIL_HUM1 = "evilHum1";
	static final String F_HUM = "feebleFieldHum";
	static final String[] SHARED_LOOPS = new String[] { EVIL_HUM1, F_HUM };
	final double speedLimiter;
	final double volume;
	final float maxRadius;
	final short attack, sustain, decay;
	short timer;
	int pTri, numPTris;
	TriangleBuffer particles;
	public FeebleField(final V3D pos, final float maxRadius, final double speedLimiter, final double volume,
		final int attack, final int sustain, final int decay)
	{
		super(pos, 511);
		this.speedLimiter = speedLimiter;
		this.volume = volume;
		this.maxRadius = maxRadius;
		this.attack = (short)attack;
		this.sustain = (short)sustain;
		this.decay = (short)decay;
		tex = GFX.tex("alphaFade64");
		pTri = 0;
		// Triangle count grows with the cube of the radius and is at least 3: maxRadius 1200 gives
		// 2^3 = 8, while 600 or less gives 3.
		numPTris = (int)Math.max(3, java.lang.Math.pow(maxRadius / 600, 3));
		particles = new TriangleBuffer(numPTris);
		timer = 0;
		SharedLoopManager.me.addInstance(this);
	}
	public void step()
	{
		super.step();
		float s = sizeFactor(timer);
		// Triangle k is placed once s passes sqrt((k+1)/numPTris), so triangles appear as the
		// field grows; with 8 triangles the first needs s above about .35, and one step may place
		// several.
		if(timer < attack && pTri < numPTris)
		{
			float R = 6;
			double r;
			while((r = java.lang.Math.pow((pTri+1)/(double)(numPTris), .5)) < s)
			{
				// Scaling by maxRadius - R keeps each triangle, whose corners sit R from its
				// centre, inside the sphere.
				r *= maxRadius - R;
				V3D ppos = V3D.unitRandom().multiply(r);
				V3D a = V3D.unitRandom().multiply(R);
				V3D b, c;
				// c starts as a helper vector not parallel to a, so the cross product below is
				// non-zero: Z when a lies nearly flat, otherwise a random direction in the XY
				// plane.
				if(Math.abs(a.z()) < 0.01) { c = V3D.Z.clone(); }
				else
				{
					double d = Math.random() * Math.PI * 2;
					c = new V3D(Math.cos(d), -Math.sin(d), 0.0);
				}
				c.setCross(a).normalize().multiply(R);
				// With c perpendicular to a and both of length R, a, b and c are corners 120
				// degrees apart (cos 120 = -.5, sin 120 = .866), an equilateral triangle around
				// the origin before ppos is added.
				b = a.clone().multiply(-.5).add(c, .866);
				c.multiply(-.866).add(a, -.5);
				// Texture coordinates are centred on zero so render's texture matrix can spin them
				// about the middle of the texture.
				particles.putVertex(a.add(ppos), V3D.Z, GFX.BLACK, new float[] { Calc.random() - .5f, Calc.random() - .5f });
				particles.putVertex(b.add(ppos), V3D.Z, GFX.BLACK, new float[] { Calc.random() - .5f, Calc.random() - .5f });
				particles.putVertex(c.add(ppos), V3D.Z, GFX.BLACK, new float[] { Calc.random() - .5f, Calc.random() - .5f });
				++pTri;
			}
		}
		// The rest of this step still runs after destroy.
		if(++timer >= attack + sustain + decay)
		{
			destroy();
		}
		// Before decay, the player is affected only inside the current radius s * maxRadius,
		// compared as squared distances.
		if(timer < attack + sustain && !Player.me.isDead() && Player.me.pos.sqDistance(pos) < Calc.sq(s * maxRadius))
		{
			double psplen = Player.me.speed.len();
			if(psplen > speedLimiter)
			{
				V3D tpsp = Player.me.speed.clone().multiply(speedLimiter / psplen);
				float dmg = 1/30f;
				// Each affected tick costs 1/30 life, and hit is called only when that would empty
				// life.
				if(Player.me.life <= dmg) { Player.me.hit(dmg, V3D.ZERO, 0); }
				else { Player.me.life -= dmg; }
				Player.me.speed.makeAverage(tpsp, 1/8f);
			}
			// One particle plus half the excess speed: 5 over the limit gives i < 3.5, so 4
			// particles.
			for(int i = 0; i < 1 + Math.max((psplen - speedLimiter) / 2, 0); ++i)
			{
				FireParticle fp = new FireParticle(Player.me.pos.clone().add((Math.random()-.5)*64, (Math.random()-.5)*64, (Math.random()-.5)*64), 1f);
				fp.color = GFX.BLACK;
			}
		}
	}
	public void render()
	{
		float s = sizeFactor(timer - 1 + Scene.interp),
				u = fadeOut(timer - 1 + Scene.interp);
		// u falls from 1 to 0 during decay, so more frames are skipped and the field flickers out.
		if(Math.random() > u) { return; } // RENDERING SOMETIMES INTENTIONALLY OMITTED.
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		V3D iPos = iPos();
		gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
		float r = maxRadius * s;
		// This push confines the radius scale to the sphere; the triangles already hold
		// world-sized offsets.
		gl.glPushMatrix();
		gl.glScalef(r, r, r);
		gl.glDisable(GL2.GL_LIGHTING);
		BlendMode.ADD.set();
		gl.glDisable(GL2.GL_CULL_FACE);
		boolean cameraInside = Camera.me.iPos().sqDistance(iPos) < (r*r);
		// With the camera inside, the sphere is drawn without depth testing.
		if(cameraInside) { gl.glDisable(GL2.GL_DEPTH_TEST); }
		float a = .25f * u;
		float y = 0.5f + .1f * Calc.fastSin(timer * (float)Math.PI / 73f) + .1f * Calc.random();
		gl.glColor4f(y, y, 0f, a);
		GFX.unitSphere3.render();
		if(cameraInside) { gl.glEnable(GL2.GL_DEPTH_TEST); }
		gl.glPopMatrix();
		BlendMode.NORMAL.set();
		tex.enable(0);
		// Texture coordinates are rotated 3.77 degrees per tick, then shifted by .5 into the
		// texture.
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		gl.glTranslatef(.5f, .5f, 0f);
		gl.glRotatef((timer + Scene.interp) * 3.77f, 0, 0, 1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		// The rotations accumulate, so the six passes draw the same triangles in six orientations
		// that drift as angle grows one degree per 60 ticks.
		float angle = (timer + Scene.interp) / 60f;
		gl.glRotatef(60f + angle, 1, 0, 0);
		particles.render();
		gl.glRotatef(120f + angle, 0, 1, 0);
		particles.render();
		gl.glRotatef(180f + angle, 0, 0, 1);
		particles.render();
		gl.glRotatef(180f - angle, 1, 0, 0);
		particles.render();
		gl.glRotatef(120f - angle, 0, 1, 0);
		particles.render();
		gl.glRotatef(60f - angle, 0, 0, 1);
		particles.render();
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		tex.disable();
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glPopMatrix();
	}
	public void destroy()
	{
		super.destroy();
		particles.dispose(GFX.gl);
	}
	/**
	 * Uses the stored timer: 1 until decay starts, then falling linearly to 0.
	 */
	private float fadeOut(float time) { return Calc.limit((float)(attack + sustain + decay - timer) / decay, 0, 1); }
	/**
	 * Rises linearly over attack ticks: attack 30 and time 15 give .5.
	 */
	private float sizeFactor(float time) { return Math.min(1, time / attack); }
	public String[] getSharedLoops() { return SHARED_LOOPS; }
	public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst)
	{
		if(s.clipName == EVIL_HUM1)
		{
			float size = sizeFactor(timer);
			float v = fadeOut(timer);
			V3D daPos = Camera.me.pos.clone().sub(pos);
			double cd = daPos.len();
			// Outside the field the source moves to the sphere's surface point toward the camera;
			// inside it sits at the camera.
			if(cd > size * maxRadius) { daPos.multiply(size * maxRadius / cd); }
			double pd = Player.me.pos.sqDistance(pos);
			float m;
			// Inside the field m rises from .5 to 1 as the player's speed exceeds speedLimiter by
			// up to 4.
			if(pd < Calc.sq(size * maxRadius)) { m = 0.5f + .5f * Calc.limit((float)(Player.me.speed.len() - speedLimiter) / 4f, 0, 1); }
			else { m = 1; }
			daPos.add(pos);
			double att = Audio.getAttenuation(daPos, v);
			s.blend(att * volume, Audio.getPan(daPos), 0.25 + (v * att * m));
		}
		else if(s.clipName == F_HUM)
		{
			float size = sizeFactor(timer);
			V3D bp = Camera.me.pos.clone().sub(pos);
			double bplen = bp.len();
			byte inout;
			if(bplen > size * maxRadius)
			{
				inout = 0;
				bp.multiply(size * maxRadius / bplen);
			}
			else { inout = 1; }
			bp.add(pos);
			double att = Audio.getAttenuation(bp, 1.0 - .33 * inout, 2f * Audio.DEFAULT_REFERENCE_DISTANCE);
			double f = 1 - (inout * 0.75);
			s.blend(att * volume, Audio.getPan(pos), f);
		}
		else { return false; }
		return true;
	}
	public void despawn()
	{
		// Jumps to the start of decay; a field already decaying keeps its progress.
		if(!(timer >= attack + sustain))
		{
			timer = (short)(attack + sustain);
		}
	}
}
