/*
 * Makes a trigger cylinder aligned with a world axis chosen by VolAxisCylinder.Axis. The scales
 * act as radii across that axis and as half-length along it, each widened by threshold.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;

import game.WorldEditor;
import game.environment.VolAxisCylinder;

import graphics.GFX;

import mechanics.PN;
import mechanics.editor.Linkable;

import util.Calc;
import util.V3D;

public class TriggerCylinder extends TriggerVolume {
	private VolAxisCylinder.Axis axis;

	public TriggerCylinder(final V3D pos, final @PN("Scale") float scale,
			final @PN("Axis") VolAxisCylinder.Axis axis) {
		super(pos);
		this.axis = axis;
		message = Linkable.DefaultMessage.TriggerOn;
		xScale = scale;
		yScale = scale;
		zScale = scale;
	}

	@Override
	protected boolean isInRange(final V3D cmp, final short threshold) {
		final float[] scale = { xScale + threshold, yScale + threshold,
				zScale + threshold };
		final V3D c = cmp.clone().sub(pos);
		// z is the offset along the cylinder axis, and d is the distance after dividing the two
		// cross-axis components by their scales, so an elliptic section becomes the unit circle.
		final double z = c.dot(axis.longitudal[0], axis.longitudal[1],
				axis.longitudal[2]);
		final double d = Calc.dist(c.p[axis.axes[1]] / scale[axis.axes[1]],
				c.p[axis.axes[2]] / scale[axis.axes[2]]);
		if ((d < 1) && (Math.abs(z) < scale[axis.axes[0]])) {
			return true;
		}
		return false;
	}

	@Override
	public void render() {
		if (WorldEditor.me.isSelectedOrHighlighted(this) || alwaysVisible) {
			final GL2 gl = GFX.gl;
			gl.glPushMatrix();
			gl.glTranslated(pos.x(), pos.y(), pos.z());
			gl.glScalef(xScale, -yScale, -zScale);
			if (axis == VolAxisCylinder.Axis.ALONG_X) {
				gl.glRotatef(90, 0, 1, 0);
			} else if (axis == VolAxisCylinder.Axis.ALONG_Y) {
				gl.glRotatef(90, 1, 0, 0);
			}
			gl.glColor4fv(color, 0);
			// Always-visible triggers are drawn as an open faded cylinder; otherwise a closed one
			// is drawn.
			if (alwaysVisible) {
				GFX.tex("alphaFade64").enable(0);
				GFX.unitCylinderOpen2.render();
				GFX.texDisable();
			} else {
				GFX.unitCylinder2.render();
			}

			gl.glPopMatrix();
		}
	}
}
