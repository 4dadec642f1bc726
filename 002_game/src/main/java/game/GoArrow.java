/*
 * On-screen arrow that stays 64 units from the player and points away from a position, towards a
 * position, or along a fixed direction. It blinks through two alarms and plays a sound on each
 * showing. It destroys itself after `maxCnt` cycles.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.GFX;

import util.V3D;

public class GoArrow extends Entity implements Particle {
	public enum Mode {
		AWAY_FROM, TOWARDS, FIXED_DIRECTION
	}

	V3D vector, z, x;
	byte cnt = 0, maxCnt;
	private Mode mode;

	public GoArrow(V3D vector, Mode mode, byte maxCount) {
		this(vector, V3D.Z, mode, maxCount);
	}

	/**
	 * @param vector directional vector or position, depending on mode
	 */
	public GoArrow(V3D vector, V3D up, Mode mode, byte maxCount) {
		super(new V3D(), 512);
		Audio.play("move", null, 0.75, null, 1);
		setAlarms();
		tex = GFX.tex("goArrow");
		tex.setRepeating(false, false);
		this.mode = mode;
		this.vector = vector;
		z = up;
		maxCnt = maxCount;
		x = V3D.X.clone();
	}

	private void setAlarms() {
		// Rounds to 14. Alarm 1 is set 5 lower at 9, so the hide alarm and the show alarm stay a
		// fixed distance apart.
		alarm[0] = (short) Math.round(14.399999999999999);
		alarm[1] = (short) (alarm[0] - 5);
	}

	@Override
	public void step() {
		if (mode == Mode.AWAY_FROM)
			x.set(Player.me.pos).sub(vector);
		else if (mode == Mode.TOWARDS)
			x.set(vector).sub(Player.me.pos);
		else if (mode == Mode.FIXED_DIRECTION)
			x.set(vector);
		// With an up vector, the direction is flattened into the plane normal to it before
		// normalizing. Without one, the full 3D direction is used.
		if (z == null)
			x.normalize();
		else
			x.add(z, -z.dot(x)).normalize();

		pos.set(Player.me.pos).add(x, 64);
		super.step();
	}

	@Override
	public void alarmTriggered(int index) {
		if (index == 0) {
			cnt++;
			// Index 0 shows the arrow again until `maxCnt` cycles have been counted. Index 1 hides
			// it, which makes the arrow blink.
			if (cnt < maxCnt) {
				visible = true;
				Audio.play("move", null, 0.75, null, 1);
				setAlarms();
			} else
				destroy();
		} else if (index == 1) {
			visible = false;
		}
	}

	@Override
	public void render() {
		// A null up vector falls back to the camera's z, so the arrow faces the view.
		V3D z = this.z == null ? Camera.me.z : this.z;
		V3D y = z.createCross(x).normalize();
		GL2 gl = GFX.gl;
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glColor4fv(color, 0);
		gl.glPushMatrix();
		V3D iPos = iPos();
		// Column-major matrix whose first three columns are the arrow's x, y and z axes and whose
		// last column is the interpolated position.
		float[] m = new float[] { (float) x.p[0], (float) x.p[1], (float) x.p[2], 0, (float) y.p[0],
				(float) y.p[1], (float) y.p[2], 0, (float) z.p[0], (float) z.p[1], (float) z.p[2], 0,
				(float) iPos.x(), (float) iPos.y(), (float) iPos.z(), 1, };
		gl.glMultMatrixf(m, 0);
		GFX.drawTexture(tex, 0, 0, 0, 0, 8, 1, 1, 0);
		gl.glPopMatrix();
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glEnable(GL2.GL_CULL_FACE);
	}
}
