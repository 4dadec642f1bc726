/*
 * Makes an ellipsoid-shaped trigger centred on pos. The offset to the point is divided per axis by
 * scale plus threshold, and the point counts as inside when Calc.dist from the origin to that
 * scaled offset is below 1.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;

import game.WorldEditor;

import graphics.GFX;

import mechanics.PN;
import mechanics.editor.Linkable;

import util.Calc;
import util.V3D;

public class TriggerEllipsoid extends TriggerVolume {

	public TriggerEllipsoid(final V3D pos, final @PN("Scale") float scale) {
		super(pos);
		// set some defaults
		message = Linkable.DefaultMessage.TriggerOn;
		xScale = scale;
		yScale = scale;
		zScale = scale;
	}

	@Override
	protected boolean isInRange(final V3D cmp, final short threshold) {
		final double d = Calc.dist(0.0, 0.0, 0.0, (pos.x() - cmp.x())
				/ (xScale + threshold), (pos.y() - cmp.y())
				/ (yScale + threshold), (pos.z() - cmp.z())
				/ (zScale + threshold));
		if (d < 1) {
			return true;
		}
		return false;
	}

	@Override
	public void render() {
		if (WorldEditor.me.isSelectedOrHighlighted(this) || alwaysVisible) {
			final GL2 gl = GFX.gl;
			// The tint follows the message, reddish for TriggerOff and greenish otherwise, instead
			// of using the color field.
			if (message.equals(Linkable.DefaultMessage.TriggerOff)) {
				gl.glColor4f(1f, .5f, .5f, .33f);
			} else {
				gl.glColor4f(.5f, 1f, .5f, .33f);
			}
			GFX.unitSphere2.render(pos, xScale, yScale, zScale);
		}
	}
}
