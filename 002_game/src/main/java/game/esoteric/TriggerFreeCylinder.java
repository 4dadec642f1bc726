/*
 * Makes a cylinder trigger with an arbitrary axis. The constructor builds an orthonormal frame
 * whose z is the axis, and both range tests and drawing work in that frame.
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

public class TriggerFreeCylinder extends TriggerVolume implements FreeRotateable {
	private V3D x, y, z;

	public TriggerFreeCylinder(final V3D pos, final @PN("Scale") float scale,
			@PN("Axis") V3D axis) {
		super(pos);
		// A zero axis cannot be normalised, so it falls back to world z.
		if (axis.isZero()) {
			axis = V3D.Z.clone();
		}
		this.z = axis.normalize();
		// The helper vector must not lie near the axis, so world y is used for mostly vertical
		// axes and world z otherwise; y and then x are cross products completing the frame.
		if (Math.abs(z.z()) > .75) {
			x = V3D.Y.clone();
		} else {
			x = V3D.Z.clone();
		}
		y = z.createCross(x).normalize();
		x.setCross(y, z);

		message = Linkable.DefaultMessage.TriggerOn;
		xScale = scale;
		yScale = scale;
		zScale = scale;
	}

	@Override
	protected boolean isInRange(final V3D cmp, final short threshold) {
		final V3D c = cmp.clone().sub(pos);
		final double z = c.dot(this.z);
		// Removes the axial part before measuring the radial distance in units of xScale and
		// yScale.
		c.add(this.z, -z);
		final double d1 = Calc.dist(c.dot(x) / (xScale + threshold),
				c.dot(y) / (yScale + threshold));
		if ((d1 < 1) && (Math.abs(z) < zScale + threshold)) {
			return true;
		}
		return false;
	}

	@Override
	public void render() {
		if (WorldEditor.me.isSelectedOrHighlighted(this) || alwaysVisible) {
			final GL2 gl = GFX.gl;
			gl.glPushMatrix();
			gl.glMultMatrixf(new float[] { (float) x.p[0], (float) x.p[1],
					(float) x.p[2], 0, (float) y.p[0], (float) y.p[1],
					(float) y.p[2], 0, (float) z.p[0], (float) z.p[1],
					(float) z.p[2], 0, (float) pos.x(), (float) pos.y(),
					(float) pos.z(), 1 }, 0);
			gl.glScalef(xScale, yScale, zScale);
			gl.glColor4fv(color, 0);
			GFX.unitCylinder2.render();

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
