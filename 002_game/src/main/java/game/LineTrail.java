/*
 * Draws one short fading quad strip from pos to endPos and removes itself after duration steps.
 * Each step moves endPos by endSpeed and eases the end widths sR and eR toward their targets. It
 * also recomputes both end alphas from the timer. makeY builds the side axes sY and eY that render
 * offsets each end along. render interpolates both ends between the last and current step so
 * motion stays smooth between updates.
 */
package game;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.BlendMode;
import graphics.GFX;

import util.V3D;

public class LineTrail extends Entity implements Particle
{
	public short	timer;
	public short	duration	= 15;
	
	public float	startMax;
	public float	endMax;
	
	public double	sR;
	public double	eR;
	public double	targetSR;
	public double	targetER;
	
	public int		growSlowness;
	
	public V3D		lastEndPos;
	public V3D		endPos;
	public V3D		sZ;
	public V3D		eZ;
	public V3D		eY;
	public V3D		sY;
	public V3D		c0;
	
	public V3D		endSpeed;
	
	private float	endAlpha;
	private float	startAlpha;
	
	public LineTrail (final V3D pos)
	{
		super(pos, 0x101);
		tex = null;
		imageSpeed = 0;
		color = GFX.alpha(GFX.WHITE, 1);
		
		startAlpha = startMax;
		endAlpha = endMax * (1 - 1 / duration);
		
		timer = 0;
		
		endSpeed = speed.clone();
		endPos = pos.clone();
		lastEndPos = endPos.clone();
		
		sZ = V3D.Z.clone();
		eZ = V3D.Z.clone();
		sY = new V3D();
		eY = new V3D();
		c0 = new V3D();
		
		sR = 0.5;
		eR = 0.5;
		targetSR = 0;
		targetER = 0;
		growSlowness = 0;
	}
	
	@Override
	public void beginStep ()
	{
		super.beginStep();
		// Saving endPos before step moves it gives render the previous end position to interpolate
		// from.
		lastEndPos.set(endPos);
	}
	
	@Override
	public void step ()
	{
		endPos.add(endSpeed);
		
		super.step();
		
		// A weighted average that moves each width a fraction 1/(growSlowness+1) of the way to its
		// target. For example, growSlowness 3, sR 0.5 and targetSR 0 give (1.5 + 0) / 4 = 0.375.
		// Zero leaves the widths unchanged.
		if (this.growSlowness != 0)
		{
			sR = (sR * growSlowness + 1 * targetSR) / (growSlowness + 1f);
			eR = (eR * growSlowness + 1 * targetER) / (growSlowness + 1f);
		}
		
		timer++ ;
		
		startAlpha = startMax * (1f - ((float) timer / duration));
		// The end alpha is computed one step ahead of the start alpha, so the far end always fades
		// first. With duration 15 and timer 1, the start is at 14/15 of startMax and the end at
		// 13/15 of endMax.
		endAlpha = endMax * (1f - ((timer + 1f) / duration));
		
		if (timer >= duration)
			destroy();
	}
	
	public void makeY (boolean calculateEnd)
	{
		// c0 is the unit direction from start to end. sY is perpendicular to both c0 and the
		// current sZ. sZ is then rebuilt from c0 and sY so the three axes stay mutually
		// perpendicular. When calculateEnd is false, the end keeps its previous eY and eZ.
		c0.set(endPos).sub(pos).normalize();
		sY.setCross(sZ, c0).normalize();
		sZ.setCross(c0, sY);
		if (calculateEnd)
		{
			eY.setCross(eZ, c0).normalize();
			eZ.setCross(c0, eY);
		}
	}
	
	@Override
	public void render ()
	{
		GL2 gl = GFX.gl;
		if (tex != null)
			tex.enable((int) image);
		if (this.bm != null)
			bm.set();
		gl.glColor4f(1, 1, 1, 1);
		
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_LIGHTING);
		
		V3D iPos, iEndPos;
		// Interpolation is skipped when the point did not move, which avoids the cost of computing
		// an averaged position.
		if (this.lastPos.equals(pos))
			iPos = pos;
		else iPos = iPos();
		if (lastEndPos.equals(endPos))
			iEndPos = endPos;
		else iEndPos = lastEndPos.clone().makeAverage(endPos, gameState.interp());
		
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		{
			gl.glColor4f(color[0], color[1], color[2], startAlpha);
			gl.glNormal3dv(sZ.p, 0);
			gl.glTexCoord2f(0, 0);
			// Four vertices make a two-triangle strip: start minus and plus sY times sR, then end
			// minus and plus eY times eR. The texture u coordinate runs from 0 at the start to 1
			// at the end.
			gl.glVertex3d(iPos.p[0] - (sY.p[0] * sR), iPos.p[1] - (sY.p[1] * sR), iPos.p[2] - (sY.p[2] * sR));
			gl.glTexCoord2f(0, 1);
			gl.glVertex3d(iPos.p[0] + (sY.p[0] * sR), iPos.p[1] + (sY.p[1] * sR), iPos.p[2] + (sY.p[2] * sR));
			
			gl.glColor4f(color[0], color[1], color[2], endAlpha);
			gl.glNormal3dv(eZ.p, 0);
			gl.glTexCoord2f(1, 0);
			gl.glVertex3d(iEndPos.p[0] - (eY.p[0] * eR), iEndPos.p[1] - (eY.p[1] * eR), iEndPos.p[2] - (eY.p[2] * eR));
			gl.glTexCoord2f(1, 1);
			gl.glVertex3d(iEndPos.p[0] + (eY.p[0] * eR), iEndPos.p[1] + (eY.p[1] * eR), iEndPos.p[2] + (eY.p[2] * eR));
		}
		gl.glEnd();
		
		// Culling and lighting are turned back on, and the blend mode is reset to NORMAL, so the
		// rest of the scene renders as before.
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
		if (tex != null)
			GFX.texDisable();
		if (this.bm != null)
			BlendMode.NORMAL.set();
	}
}
