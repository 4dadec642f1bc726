package game.esoteric;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.Player;
import game.particles.Particle;

import graphics.GFX;

import main.Scene;

import mechanics.Despawnable;

import util.Calc;
import util.V3D;

/** Whereas RangeIndicator shows effectively the real range, RadialWarning allows for visual discrepencies between the
 * displayed range, which is a warning, and the real radial range. Colors are overrideable, although color seams may
 * result since the transitions are linear.
 */
public class RadialWarning extends Entity implements Particle, Despawnable
{
	public float radius;
	public boolean danger = false;
	public float[] outerColor;
	public float[] innerColor;

	/** @param pos This entity's center.
	 */
	public RadialWarning
	(
		V3D pos,
		float radius,
		/** In steps. **/
		int duration
	)
	{
		super(pos, 65533);
		this.radius = radius;
		innerColor = GFX.RED;
		color = GFX.ORANGE;
		outerColor = GFX.GREEN;
		alarm[0] = (short)duration;
	}

	@Override
	public void alarmTriggered(int index)
	{
		if (index == 0) destroy();
	}

	@Override
	public void despawn()
	{
		destroy();
	}

	@Override
	public void render()
	{
		GL2 gl = GFX.gl;
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDepthFunc(GL2.GL_ALWAYS);

		V3D pipos = Player.me.iPos();
		V3D dir = pipos.clone().sub(pos);
		final double pdist = dir.len();
		// If the player is on the center, use Z as the direction so normalising never divides by
		// nearly zero.
		if (pdist > 0.001) dir.multiply(1d/pdist);
		else dir.set(V3D.Z);

		// Radius of the outer ring in world units.
		final float C_R = 64*2;

		// Outer:
		V3D outlier = pos.clone().add(dir, radius);
		gl.glPushMatrix();
		gl.glTranslated(outlier.x(), outlier.y(), outlier.z());
		GFX.transformInto(dir);
		gl.glColor4fv(outerColor, 0);
		gl.glBegin(GL2.GL_LINE_LOOP);
		final int SEGS = 8;
		for (int i = 0; i < SEGS; i++)
		{
			float d = 6.2831855f*i/SEGS;
			gl.glVertex2f(C_R*Calc.fastCos(d), -C_R*Calc.fastSin(d));
		}
		gl.glEnd();
		gl.glPopMatrix();

		gl.glLineWidth(Scene.height/300);

		// Player indicator:
		final float W_R = 16;
		final float P_I_D = 100;
		final float P_O_D = 84;
		renderWarning
		(
			pos.clone().add(dir, Calc.limit(pdist-P_I_D, 0d, radius)),
			(byte)(danger?1:0)
		);

		// Each line is drawn only when it has a positive length, leaving room for the W_R-sized
		// marker or the outer ring.
		boolean innerLine = pdist-P_I_D > W_R;
		boolean outerLine = pdist+P_O_D < radius;

		// Both lines share one GL_LINES block, so begin and end must match the same condition.
		if (innerLine || outerLine) gl.glBegin(GL2.GL_LINES);

		if (innerLine)
		{
			// Inner line:
			gl.glColor4fv(innerColor, 0);
			gl.glVertex3dv(pos.p, 0);
			gl.glColor4fv(color, 0);
			gl.glVertex3dv(pos.clone().add(dir, Math.min(radius, pdist)-P_I_D-W_R).p, 0);
		}

		if (outerLine)
		{
			// Outer line:
			gl.glColor4fv(outerColor, 0);
			gl.glVertex3dv(outlier.p, 0);
			gl.glColor4fv(color, 0);
			gl.glVertex3dv(pos.clone().add(dir, pdist+P_O_D).p, 0);
		}

		if (innerLine || outerLine) gl.glEnd();

		// Restores the line width and depth function changed above, since later rendering relies
		// on them.
		gl.glLineWidth(1);
		gl.glDepthFunc(GL2.GL_LEQUAL);
		gl.glEnable(GL2.GL_LIGHTING);
	}

	/** <b>IMPORTANT</b>: You must set GL_LINEWIDTH and DEPTH manually! **/
	public static void renderWarning
	(
		V3D warningPos,
		/**
		 0: Normal danger.
		 1: High danger (flashing).
		 2 or above: drawn only on some frames.
		 */
		byte danger
	)
	{
		// skip some frames for danger levels above 1
		if (!(danger <= 1 || Scene.fourstage < 2))
			return;

		GFX.gl.glPushMatrix();
			GFX.transformTowardsCamera(warningPos);

			GFX.gl.glColor3f(1f, 1f, 1f);
			GFX.drawTexture(GFX.tex("warningTriangle"), 0, 0f, -2f, 0f, 8, 0.75f, 0.75f, 0f);
			if (danger == 1)
				GFX.gl.glColor4f(1f, 1f, 1f, 0.5f+0.5f*Calc.fastSin(6.2831855f*Scene.sixtystage/30f));
			GFX.drawTexture(GFX.tex("exclamation"), 0, -0.5f, 0f, 0f, 8, 0.5f, 0.5f, 0f);
		GFX.gl.glPopMatrix();
	}
}
