/*
 * Base for camera-facing entities. It measures depth along the camera's forward direction, keeps
 * the previous and current depth for interpolation, and in endStep turns depth into a draw depth
 * and hides anything outside the near and far planes. render projects the interpolated position to
 * window coordinates. It draws the texture scaled by viewport height over the view width at that
 * depth, so sprites shrink with distance.
 */
package game.particles;

import com.jogamp.opengl.GL2;

import game.Entity;

import graphics.BlendMode;
import graphics.GFX;

import main.Scene;

import util.V3D;

public abstract class OrthoEntity extends Entity
{
	protected V3D   windowPos = new V3D();
	protected float z, lastZ;
	public float    zBufferOffset = -.01f;
	/**
	 * When false, endStep hides the entity regardless of its depth.
	 */
	protected boolean visible2 = true;

	public OrthoEntity(V3D pos, int numAlarms)
	{
		super(pos, -1, numAlarms);
		z = computeZ();
		lastZ = z;
	}

	@Override
	public void endStep()
	{
		lastZ = z;
		if (visible2)
		{
			z = computeZ();
			if (z > gameState.getCameraZNear() && z < gameState.getCameraZFar())
			{
				// Maps depth linearly: near the near plane it approaches Integer.MIN_VALUE, near
				// the far plane it approaches -1. With near 1, far 101 and z 51 the result is
				// about -1 - MAX_VALUE / 2.
				setDepth(-1 - (int) ((1 - (z - gameState.getCameraZNear()) / (gameState.getCameraZFar() - gameState.getCameraZNear())) * Integer.MAX_VALUE));
				visible = true;
			}
			else
			{
				visible = false;
			}
		}
		else
		{
			visible = false;
		}
	}

	protected float computeZ()
	{
		return (float) pos.clone().sub(gameState.getCameraPos()).dot(gameState.getCameraForward());
	}

	protected float iZ()
	{
		// Blends the previous and current depth by the frame's interpolation fraction.
		return lastZ * (1 - Scene.interp) + z * Scene.interp;
	}

	@Override
	public void render()
	{
		int vp[] = gameState.getViewportMatrix();
		float iZ = iZ();
		Scene.particlePosition(gameState.getCameraMatrix(), gameState.getProjectionMatrix(), vp, iPos(), windowPos, zBufferOffset);
		// Draws only for window depths between .5 and 1 and view depths over 10.
		if (tex != null && windowPos.p[2] < 1 && windowPos.p[2] > .5 && iZ > 10)
		{
			if (bm != null)
			{
				bm.set();
			}
			GL2 gl = GFX.gl;
			if (color.length == 3)
			{
				gl.glColor3fv(color, 0);
			}
			else
			{
				gl.glColor4fv(color, 0);
			}
			double r2 = 2 * iZ * gameState.getCameraAngleTangent();
			// vp[3] is the viewport height. Dividing it by the view height at depth iZ gives
			// pixels per world unit there.
			float scale = (float) (vp[3] / r2);
			GFX.drawTexture(tex, (int) image, (float) windowPos.x(), (float) windowPos.y(), (float) (1 - 2 * windowPos.z()), 8, xScale * scale, yScale * scale, angle);
			if (bm != null)
			{
				BlendMode.NORMAL.set();
			}
		}
	}
}
