/*
 * A burning wall that travels over a Finalball: its head sits just outside the parent's radius and
 * is steered each step by two eased rotations, and each step it records its position relative to
 * the parent, its direction and its side into trail arrays, newest at index 0. step rewrites two
 * triangle-strip models from those arrays and tests the player against the tall part of the trail.
 * render draws the head quad and both strips around the parent's position. The entity joins the
 * parent's surfaceJunk on creation and leaves it in destroy.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.particles.Particle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import main.Scene;

import util.Calc;
import util.V3D;
import util.V3F;

public class FinalballFirewall extends Entity implements Particle, SharedLoopManager.LoopUpdater {
	static final String EVIL_HUM_1 = "evilHum1";
	static final String BURN2 = "burn2";
	static final String[] SHARED_LOOPS = new String[] { EVIL_HUM_1, BURN2 };
	
	/**
	 * step tests segments from TRAIL_DAMAGE_BEGIN through TRAIL_DAMAGE_END inclusive; the burn
	 * sound loop stops before TRAIL_DAMAGE_END.
	 */
	final int TRAIL_LENGTH = 160;
	final int TRAIL_DAMAGE_BEGIN = 24;
	final int TRAIL_DAMAGE_END = 142;
	
	final Finalball parent;
	V3D direction;
	float[][] spinMatrix, spinDMatrix;
	V3F spinAxis; float spin, targetSpin;
	V3F spinDAxis; float spinD;
	V3D side, forward; // side is flat, works for collision
	
	HPRF wallModel, lineModel;
	Tex critterTex;
	
	V3F[] trailPos, trailDir, trailSide;
	int nTrail;
	
	/**
	 * Half-width of the line strip as a fraction of xScale: 4 units each side once xScale reaches
	 * 32.
	 */
	final float fractionalLineR = .125f;
	public FinalballFirewall(Finalball parent, V3D startingDirection, V3F spinAxis, float targetSpin, V3F spinDAxis, float spinD) {
		super(parent.pos.clone(), 288);
		this.parent = parent;
		this.direction = startingDirection.clone();
		parent.surfaceJunk.add(this);
		critterTex = GFX.tex("firewallLeading");
		tex = GFX.tex("sickFire");
		xScale = 1;
		yScale = TRAIL_LENGTH;
		this.spinAxis = spinAxis;
		this.spin = 0;
		this.targetSpin = targetSpin;
		this.spinDAxis = spinDAxis;
		this.spinD = spinD;
		this.spinMatrix = new float[3][3];
		this.spinDMatrix = new float[3][3];
		updatePosition();
		this.lastPos.set(pos);
		
		this.trailPos = new V3F[TRAIL_LENGTH];
		this.trailDir = new V3F[TRAIL_LENGTH];
		this.trailSide = new V3F[TRAIL_LENGTH];
		this.nTrail = 0;
		// Both strips hold two vertices per trail point, all starting at the head; render limits
		// of 0 draw nothing until step fills points in.
		wallModel = GFX.genHPRF(GL2.GL_DYNAMIC_DRAW, GL2.GL_TRIANGLE_STRIP, false, true, true, true, false, getClass().getSimpleName() + "Wall");
		lineModel = GFX.genHPRF(GL2.GL_DYNAMIC_DRAW, GL2.GL_TRIANGLE_STRIP, false, true, true, false, false, getClass().getSimpleName() + "Line");
		this.side = spinAxis.asV3D();
		this.forward = side.createCross(this.direction);
		final float[] tmpP = pos.asV3F().p;
		for(int i = 0; i < TRAIL_LENGTH; ++i) {
			trailPos[i] = new V3F(); trailDir[i] = new V3F(); trailSide[i] = new V3F();
			wallModel.addIndex(wallModel.getIndex());
			// Wall u is the trail index and v is 1 at the base vertex, 0 at the top.
			wallModel.addVertex(new VertexF(tmpP, null, GFX.WHITE, new float[] {i, 1}, null));
			wallModel.addIndex(wallModel.getIndex());
			wallModel.addVertex(new VertexF(tmpP, null, GFX.WHITE, new float[] {i, 0}, null));
			lineModel.addIndex(lineModel.getIndex());
			lineModel.addVertex(new VertexF(tmpP, null, GFX.MAGENTA, null, null));
			lineModel.addIndex(lineModel.getIndex());
			lineModel.addVertex(new VertexF(tmpP, null, GFX.MAGENTA, null, null));
		}
		wallModel.setRenderLimit(0);
		lineModel.setRenderLimit(0);
		wallModel.end();
		lineModel.end();
		SharedLoopManager.me.addInstance(this);
	}
	
	public void step() {
		if(nTrail < TRAIL_LENGTH) { ++nTrail; }
		// Each stored point moves one slot older before the newest goes into slot 0; once full,
		// the oldest falls off.
		for(int i = nTrail - 1; i > 0; --i) {
			trailPos[i].set(trailPos[i-1]);
			trailDir[i].set(trailDir[i-1]);
			trailSide[i].set(trailSide[i-1]);
		}
		// Stored relative to the parent so the trail moves with it; render and the hit test add
		// parent.pos back.
		trailPos[0].set(pos.p).add(-(float)parent.pos.p[0], -(float)parent.pos.p[1], -(float)parent.pos.p[2]);
		trailDir[0].set(direction.p);
		trailSide[0].set(side.p);
		
		float[] w = wallModel.getVData(); int wS = wallModel.getVStride(), wA = wallModel.getColorPointer() + 3;
		float[] l = lineModel.getVData(); int lS = lineModel.getVStride(), lA = lineModel.getColorPointer() + 3;
		V3F tmp = new V3F();
		for(int i = 0; i < nTrail; ++i) {
			float ntif = (float)i / (nTrail - 1);
			final int wV0 = i * 2 * wS, wV1 = wV0 + wS;
			final int lV0 = i * 2 * lS, lV1 = lV0 + lS;
			tmp.set(trailPos[i]);
			// tmp moves -r then +2r along the side, giving line vertices at -r and +r about the
			// point, r = fractionalLineR * xScale.
			tmp.add(trailSide[i], -fractionalLineR*xScale).toFloat(l,lV0);
			tmp.add(trailSide[i],  2f*fractionalLineR*xScale).toFloat(l,lV1);
			// Height is 8 * ntif for the newest points, then a cosine ease over indices 22 to 27
			// switches it to yScale: i = 22 gives f4 = 0, 24.5 gives .5, 27 gives 1.
			float height = 8f * (float)java.lang.Math.pow(ntif, 1f);
			float f4 = .5f - .5f*(float)Math.cos(Math.PI * Calc.limit((i - (TRAIL_DAMAGE_BEGIN-2))/5f, 0,1));
			height *= (1f-f4);
			height += f4*yScale;
			tmp.set(trailPos[i]).toFloat(w,wV0);
			tmp.add(trailDir[i],height).toFloat(w,wV1);
			// Line alpha is 1 at the newest point and reaches 0 at the oldest, dropping steeply
			// only near the end because of the cube root.
			float lAlpha = (float)java.lang.Math.pow(1f-ntif, 1/3.0);
			l[lV0+lA] = lAlpha;
			l[lV1+lA] = lAlpha;
			
			// Wall alpha rises from 0 at the oldest point to 1 eighteen points in, fading the
			// tail.
			int steps = nTrail-1-i, tailStart = 18;
			float wAlpha = Math.min(1, steps/(float)(tailStart));
			w[wV0+wA] = wAlpha; w[wV1+wA] = wAlpha;
		}
		wallModel.requestVUpdate();
		lineModel.requestVUpdate();
		// Only the filled part of each strip is drawn, two vertices per point.
		wallModel.setRenderLimit(nTrail*2);
		lineModel.setRenderLimit(nTrail*2);
		
		super.step();
		// xScale eases 1/8 of the way toward 32 each step: from 1 to 4.875, then about 8.3.
		xScale = (xScale*7+32)/8f;
		
		// spin eases 1/128 per step toward targetSpin; spinAxis is turned by spinD about
		// spinDAxis, then direction is turned by spin about the new axis.
		spin = (spin*127 + targetSpin) / 128f;
		Calc.makeEulerMatrixOpt(spinDMatrix, spinDAxis.p, spinD); spinAxis.postMultiply(spinDMatrix); Calc.makeEulerMatrixOpt(spinMatrix, spinAxis.p, spin); direction.postMultiply(spinMatrix);
		updatePosition();
		// forward is this step's movement with its part along direction removed; side completes
		// the frame.
		forward.set(pos).sub(lastPos);
		forward.add(direction, -direction.dot(forward)).normalize();
		side.setCross(direction, forward);
		
		// Each trail point is shifted yScale along its trail direction before the segments from
		// TRAIL_DAMAGE_BEGIN onward are walked, as far as the trail reaches.
		V3D v0 = trailPos[TRAIL_DAMAGE_BEGIN].asV3D().add(parent.pos).mad(trailDir[TRAIL_DAMAGE_BEGIN].p[0], trailDir[TRAIL_DAMAGE_BEGIN].p[1], trailDir[TRAIL_DAMAGE_BEGIN].p[2], (double)yScale);
		V3D localForward = new V3D(), offset = new V3D();
		for(int i = TRAIL_DAMAGE_BEGIN+1; i <= TRAIL_DAMAGE_END && i < nTrail; ++i) {
			V3D v1 = trailPos[i].asV3D().add(parent.pos).mad(trailDir[i].p[0], trailDir[i].p[1], trailDir[i].p[2], (double)yScale);
			double len = v1.distance(v0);
			if(len > 0.0001) {
				localForward.set(v1).sub(v0).multiply(1/len);
				if(!Player.me.isInvulnerable()) {
					offset.set(Player.me.pos).sub(v0);
					double df = offset.dot(localForward);
					// df is the player's distance along the segment, and fi the fraction used to
					// blend the two points' up and side vectors.
					if(df >= 0 && df <= len) {
						double fi = df/len;
						V3D localUp = trailDir[i-1].asV3D().makeAverage(trailDir[i].asV3D(), fi);
						// Adding yScale undoes the shift applied to v0, so du is measured from the
						// trail point itself; only 0 < du < yScale / 5, which is 32, can hit.
						double du = offset.dot(localUp) + yScale;
						if(du > 0 && du < yScale / 5f) {
							V3D localSide = trailSide[i-1].asV3D().makeAverage(trailSide[i].asV3D(), fi);
							double ds = offset.dot(localSide);
							// The player must be within half its radius sideways; knockback points
							// to the side the player is on, plus up.
							if(Math.abs(ds) < Player.me.radius * .5) {
								Player.me.hit(5, localSide.clone().multiply(Math.signum(ds)).add(localUp), 4);
								new Smash(Player.me.pos, GFX.ORANGE, 5);
							}
						}
					}
				}
			}
			v0 = v1;
		}
	}
	
	private void updatePosition() {
		pos.set(parent.pos).add(direction, parent.radius + 12);
	}
	
	public void render() {
		GL2 gl = GFX.gl;
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		BlendMode.ADD.set();
		
		gl.glPushMatrix();
		{
			V3D iPos = iPos();
			float[] t = new float[16];
			// Matrix columns are side and forward scaled by xScale, then direction and the
			// interpolated head position, so the unit square lies in the side-forward plane.
			side.asV3F().multiply(xScale).toFloat(t, 0); forward.asV3F().multiply(xScale).toFloat(t, 4); direction.toFloat(t, 8);
			t[12] = (float)iPos.x(); t[13] = (float)iPos.y(); t[14] = (float)iPos.z(); t[15] = 1;
			gl.glMultMatrixf(t, 0);
			gl.glColor4fv(GFX.MAGENTA, 0);
			critterTex.enable(0);
			GFX.unitSquare.render();
		}
		gl.glPopMatrix();
		
		gl.glPushMatrix();
		{
			// Trail vertices are relative to the parent, so the strips are drawn from its
			// position.
			gl.glTranslated(parent.pos.x(), parent.pos.y(), parent.pos.z());
			gl.glColor3f(1, 0, 1);
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glPushMatrix();
			{
				// Scaling u by 1/16 repeats the texture every 16 trail points, scrolled by
				// Scene.sixtystage.
				gl.glScalef(1f/16f, 1, 1);
				gl.glTranslatef(-Scene.sixtystage, 0, 0);
				tex.enable((int)image);
				wallModel.render();
				GFX.texDisable();
			}
			gl.glPopMatrix();
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			lineModel.render();
		}
		gl.glPopMatrix();
		
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_CULL_FACE);
		BlendMode.NORMAL.set();
	}
	
	public void destroy() {
		super.destroy();
		parent.surfaceJunk.remove(this);
		// After one destroy the models are null, so a second call skips disposal.
		if(wallModel != null) {
			wallModel.dispose(GFX.gl); wallModel = null;
			lineModel.dispose(GFX.gl); lineModel = null;
		}
	}
	
	@Override public String[] getSharedLoops() { return SHARED_LOOPS; }
	@Override public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean alone) {
		if(s.clipName == EVIL_HUM_1) {
			double v = Audio.getAttenuation(pos);
			s.blend(v, Audio.getPan(pos), v);
			return true;
		} else if(s.clipName == BURN2) {
			double minD = Double.MAX_VALUE;
			// Squared camera distance to the nearest damaging trail point; with none yet, minD
			// stays Double.MAX_VALUE.
			for(int i = TRAIL_DAMAGE_BEGIN; i < TRAIL_DAMAGE_END && i < nTrail; ++i) {
				double d = (parent.pos.p[0] + trailPos[i].p[0] - Camera.me.pos.p[0]) * (parent.pos.p[0] + trailPos[i].p[0] - Camera.me.pos.p[0]) +
						(parent.pos.p[1] + trailPos[i].p[1] - Camera.me.pos.p[1]) * (parent.pos.p[1] + trailPos[i].p[1] - Camera.me.pos.p[1]) +
						(parent.pos.p[2] + trailPos[i].p[2] - Camera.me.pos.p[2]) * (parent.pos.p[2] + trailPos[i].p[2] - Camera.me.pos.p[2]);
				if(d < minD) { minD = d; }
			}
			double v = Audio.getAttenuation(minD, 1.0, Audio.DEFAULT_REFERENCE_DISTANCE);
			s.blend(v, Audio.getPan(pos), 0.125+v*1.33);
			return true;
		} else { return false; }
	}
}
