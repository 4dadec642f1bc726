/*
 * Makes an oriented box trigger whose unit axes are x, y and z, exposed through FreeRotateable;
 * each scale is the half-extent along its axis. tf caches the column-major OpenGL matrix whose
 * first three columns are the scaled axes and whose last column is the position.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;

import game.WorldEditor;

import graphics.GFX;

import mechanics.PN;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;

import util.Calc;
import util.V3D;

public class TriggerCube extends TriggerVolume implements FreeRotateable {
	/** {@link V3D}s representing the local x-, y- and z-axis. */
	V3D x, y, z;
	/** float matrix for drawing. */
	float[] tf;
	/**
	 * True when {@link #tf} needs updating, false if it's generated.
	 */
	boolean tfOutdated;

	public TriggerCube(final V3D pos, final @PN("Scale") float scale) {
		super(pos);
		// set some defaults
		message = Linkable.DefaultMessage.TriggerOn;
		xScale = scale;
		yScale = scale;
		zScale = scale;
		x = V3D.X.clone();
		y = V3D.Y.clone();
		z = V3D.Z.clone();

		tf = new float[16];
		tf[0] = xScale;
		tf[5] = yScale;
		tf[10] = zScale;
		tf[12] = (float) pos.x();
		tf[13] = (float) pos.y();
		tf[14] = (float) pos.z();
		tf[15] = 1;
		tfOutdated = false;
	}

	@Override
	protected boolean isInRange(final V3D cmp, final short threshold) {
		final V3D offset = cmp.clone().sub(pos);
		// The offset is projected on each axis and divided by scale plus threshold; the largest
		// ratio below 1 means inside, e.g. xScale 2, threshold 1 and offset 2.5 along x give 0.83.
		final double d = Calc.max(
				Math.abs(offset.dot(x) / (xScale + threshold)),
				Math.abs(offset.dot(y) / (yScale + threshold)),
				Math.abs(offset.dot(z) / (zScale + threshold)));
		if (d < 1) {
			return true;
		}
		return false;
	}

	@Override
	public void transformationChanged(final byte mask) {
		super.transformationChanged(mask);
		// Any of the low three mask bits marks the cached matrix stale.
		if ((mask & 7) != 0) {
			tfOutdated = true;
		}
	}

	@Override
	public void render() {
		if (WorldEditor.me.isSelectedOrHighlighted(this) || alwaysVisible) {
			if (tfOutdated) {
				x.toFloat(tf, 0);
				Calc.multiplyOpt(tf, 0, 3, xScale);
				y.toFloat(tf, 4);
				Calc.multiplyOpt(tf, 4, 3, yScale);
				z.toFloat(tf, 8);
				Calc.multiplyOpt(tf, 8, 3, zScale);
				// A moving cube gets its translation from iPos() every frame below, so pos is
				// copied only when speed is zero.
				if (speed.isZero()) {
					pos.toFloat(tf, 12);
				}
			}
			if (!speed.isZero()) {
				iPos().toFloat(tf, 12);
			}

			final GL2 gl = GFX.gl;
			gl.glColor4fv(color, 0);
			gl.glPushMatrix();
			gl.glMultMatrixf(tf, 0);
			GFX.unitCube.render();
			gl.glPopMatrix();
		}
	}

	@Override
	public V3D getXVector() {
		return x;
	}

	@Override
	public V3D getYVector() {
		return y;
	}

	@Override
	public V3D getZVector() {
		return z;
	}
}
