/*
 * Models a spherical shell with openings at both poles that grows by growSpeed each step from its
 * start radius towards maxRadius. It spins about spinAxis at a rate taken from how far the radius
 * has grown, fades in after creation, and fades out once it reaches maxRadius. The constructor
 * registers it as terrain; it is removed on expiry and destroyed when fully faded. testCollision
 * pushes sphere entities from the nearest point on the shell or on an opening's rim, with a
 * contact speed built from growth and spin. render draws the sphere model through a matrix built
 * from the x, y, z basis and the interpolated radius and position.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.SphereEntity;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;

import main.Scene;

import mechanics.Obstruction;
import mechanics.RegisteredTerrain;

import util.Calc;
import util.V3D;
import util.V3F;

public class UVShell extends Entity implements RegisteredTerrain.UnobstructiveTerrain {

	private V3D startPos;
	private V3F x, y, z;
	private float transformBuffer[];
	private HPRF model;
	private V3D spinAxis;
	private double spin, startSpin, endSpin;
	private float spinMatrix[][];
	private float spinBuffer[][];
	float minRadius, growSpeed, maxRadius, radius, lastRadius;
	short fadeInTime, fadeOutTime;
	private float alpha;
	private double vGapV, vGapH;
	boolean expired;
	private Obstruction obstructionMode;
	
	public UVShell(V3D pos, V3D axis, V3D spinAxis, double startSpin, double endSpin, float startRadius, float maxRadius, float growSpeed, int u, int v, int tileU, int tileV, int vGap, short fadeInTime, short fadeOutTime) {
		super(pos, 65568);
		this.startPos = pos.clone();
		obstructionMode = Obstruction.NEAR_ONLY;
		this.model = GFX.genSphere(GL2.GL_STATIC_DRAW, u, vGap, v, v - vGap, tileU, tileV, 8, 6, "UVShell");
		// The latitude of each opening's edge, for example v 16 and vGap 2 give π/2 − π/8 = 67.5°.
		// vGapV (≈0.924) is the axial part of a unit vector on that rim, and vGapH (≈0.383) is the
		// radial part.
		double vGapAngle = Math.PI / 2 - vGap * Math.PI / v;
		vGapH = Math.cos(vGapAngle);
		vGapV = Math.sin(vGapAngle);
		z = axis.asV3F().normalize();
		// Picks a helper vector that is not nearly parallel to z (0.7071 ≈ cos 45°). The two
		// crosses then give an orthonormal x, y, z basis.
		if (Math.abs(z.x()) <= 0.7071)
			this.x = V3F.X.clone();
		else
			this.x = V3F.Y.clone();
		y = z.createCross(x).normalize();
		x.setCross(y, z);
		this.spinAxis = spinAxis;
		spin = startSpin;
		this.startSpin = startSpin;
		this.endSpin = endSpin;
		// When both spins are zero, spin stays 0 in every step. So the null matrices are never
		// reached, because step, testCollision and render only touch them when spin changes or is
		// non-zero.
		if (startSpin == 0 && endSpin == 0) {
			spinMatrix = null;
			spinBuffer = null;
		} else {
			spinMatrix = Calc.makeEulerMatrix(spinAxis.toFloat(), (float) spin);
			spinBuffer = Calc.identity3();
		}
		transformBuffer = new float[16];
		// Column-major 4x4 matrix: basis columns at 0, 4, 8, translation at 12. Slots 3, 7 and 11
		// stay 0.
		transformBuffer[15] = 1;
		this.minRadius = startRadius;
		this.maxRadius = maxRadius;
		this.lastRadius = startRadius;
		this.radius = startRadius;
		this.growSpeed = growSpeed;
		this.expired = false;
		// With fadeInTime 0 alpha starts at 1, so the fade-in branch, which divides by fadeInTime,
		// never runs.
		this.alpha = (fadeInTime > 0 ? 0 : 1);
		this.fadeInTime = fadeInTime;
		this.fadeOutTime = fadeOutTime;
		World.me.addTerrain(this);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		model.dispose(GFX.gl);
		model = null;
	}
	
	@Override
	public void revive() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void beginStep() {
		super.beginStep();
		// Kept before step grows radius; render interpolates between the two and testCollision
		// uses their ratio.
		lastRadius = radius;
	}
	
	/**
	 * The shell expires on the next step because radius >= maxRadius. If this is called before any
	 * growth, maxRadius equals minRadius and step uses endSpin.
	 */
	public void fadeOutImmediately() {
		maxRadius = radius;
	}
	
	@Override
	public void step() {
		super.step();
		// Spin is linear in radius: minRadius 10, maxRadius 30, spins 0 to 0.2, radius 20 gives
		// 0.1. Equal radii would divide by zero, so endSpin is used.
		spin = maxRadius != minRadius ? startSpin + (endSpin - startSpin) * (radius - minRadius) / (maxRadius - minRadius) : endSpin;
		if (startSpin != endSpin) Calc.makeEulerMatrixOpt(spinMatrix, spinAxis.toFloat(), (float) spin);
		// The basis is rotated by spin every step, so spin acts as a per-step angle that
		// accumulates in x, y and z.
		if (spin != 0) {
			Calc.rotationMatrixPostMultiplyOpt(spinMatrix, x.p);
			Calc.rotationMatrixPostMultiplyOpt(spinMatrix, y.p);
			Calc.rotationMatrixPostMultiplyOpt(spinMatrix, z.p);
		}
		radius += growSpeed;
		// Alpha rises by 1/fadeInTime per step: fadeInTime 4 gives 0.25, 0.5, 0.75, 1.
		if (!expired && alpha < 1) {
			alpha += 1f / fadeInTime;
			if (alpha >= 1)
				alpha = 1;
		}
		// Removal from terrain happens once, then alpha falls by 1/fadeOutTime per step while
		// radius keeps growing. With fadeOutTime 0 the float division gives infinity, and the
		// shell is destroyed in the same step.
		if (radius >= maxRadius) {
			if (!expired) {
				World.me.removeTerrain(this, this);
				expired = true;
			}
			alpha -= 1f / fadeOutTime;
			if (alpha <= 0)
				destroy();
		}
	}

	@Override
	public Double getGround(V3D position) {
		return null;
	}

	@Override
	public boolean hasDoubleSidedFaces() {
		return true;
	}
	
	@Override
	public boolean testCollision(SphereEntity entity, V3D atPos, byte passIndex) {
		V3D s = atPos.clone().sub(pos);
		double dist = s.len();
		// Skips the exact centre, where no direction exists, and anything beyond radius plus
		// entity radius plus a margin of 256.
		if (dist > 1e-5 && dist < radius + entity.radius + 256) {
			// Rotation by slightly more than minus one step's spin, used below to estimate where
			// the contact point sat a step earlier.
			if (spin != 0) Calc.makeEulerMatrixOpt(spinBuffer, spinAxis.toFloat(), -(float) spin * 1.04f);
			s.multiply(1 / dist);
			double ze = s.dot(z.x(), z.y(), z.z());
			byte clamp;
			V3D contact;
			if (ze >= vGapV || ze <= -vGapV) {
				// inside the polar gap: contact lies on the rim of the opening
				s.mad(z.x(), z.y(), z.z(), -s.dot(z.x(), z.y(), z.z())).normalize();
				contact = s.multiply(radius * vGapH);
				contact.mad(z.x(), z.y(), z.z(), radius * vGapV * Math.signum(ze));
				clamp = 1;
			} else {
				contact = s.multiply(radius);
				clamp = 0;
			}
			V3D lastOffset = contact.clone();
			if (spin != 0) Calc.rotationMatrixPostMultiplyOpt(spinBuffer, lastOffset.p);
			lastOffset.multiply(lastRadius / radius);
			// The surface point's motion over one step from growth and spin, plus the shell's own
			// speed. The result is always false; the response happens inside collisionBall.
			V3D spd = lastOffset.reverse().add(contact);
			spd.add(speed);
			contact.add(pos);
			entity.collisionBall(this, atPos, contact, 0, spd, null, true, .6, -1, spinAxis == null ? null : spinAxis.asV3D(), -spin, true, clamp, passIndex);
		}
		return false;
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		
		if (expired && alpha < 1) {
			gl.glColor4f(color[0], color[1], color[2], color[3] * alpha);
		} else {
			gl.glColor4fv(color, 0);
		}
		if (tex != null)
			tex.enable((int) image);
		// Fade-in dissolve: fragments pass the alpha test only when at least 1 − alpha, so more of
		// the shell appears as alpha rises. Unit 1 keeps the previous RGB and takes alpha from its
		// texture.
		if (!expired && alpha < 1) {
			BlendMode.REPLACE.set();
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GEQUAL, 1 - alpha);
			if (tex != null) {
				tex.enable((int) image);
				gl.glActiveTexture(GL2.GL_TEXTURE1);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_COMBINE);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_RGB, GL2.GL_REPLACE);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE0_RGB, GL2.GL_PREVIOUS);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_RGB, GL2.GL_SRC_COLOR);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_ALPHA, GL2.GL_REPLACE);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE0_ALPHA, GL2.GL_TEXTURE);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_ALPHA, GL2.GL_SRC_ALPHA);
			}
			GFX.tex("transp").enable(0);
		}
		x.toFloat(transformBuffer, 0);
		y.toFloat(transformBuffer, 4);
		z.toFloat(transformBuffer, 8);
		// Example: interp 0.25, radius 20, lastRadius 18 gives r = 18.5.
		float r = radius * Scene.interp + lastRadius * (1 - Scene.interp);
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 3; x++) {
				transformBuffer[y * 4 + x] *= r;
			}
		}
		if (Scene.interp == 1) {
			pos.toFloat(transformBuffer, 12);
		} else {
			this.iPos().toFloat(transformBuffer, 12);
			if (spin != 0) {
				// The basis already holds this step's spin, so it is turned back by the unelapsed
				// fraction: interp 0.25 rotates by −0.75·spin.
				Calc.makeEulerMatrixOpt(spinBuffer, spinAxis.toFloat(), (-1 + Scene.interp) * (float) spin);
				Calc.rotationMatrixPostMultiplyOpt3fv(spinBuffer, transformBuffer, 0);
				Calc.rotationMatrixPostMultiplyOpt3fv(spinBuffer, transformBuffer, 4);
				Calc.rotationMatrixPostMultiplyOpt3fv(spinBuffer, transformBuffer, 8);
			}
		}
		gl.glPushMatrix();
		GFX.gl.glMultMatrixf(transformBuffer, 0);
		// The shell is seen from inside and outside, so culling is off while drawing.
		gl.glDisable(GL2.GL_CULL_FACE);
		model.render();
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glPopMatrix();
		if (!expired && alpha < 1) {
			GFX.texDisable();
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GEQUAL, 1);
			BlendMode.NORMAL.set();
			if (tex != null) {
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
				gl.glActiveTexture(GL2.GL_TEXTURE0);
			}
		}
		if (tex != null)
			tex.disable();
	}

	@Override
	public double getMinimumX() {
		// Bounds use startPos and maxRadius, so they cover the full grown size and stay fixed
		// while the radius changes.
		return startPos.x() - maxRadius;
	}

	@Override
	public double getMinimumY() {
		return startPos.y() - maxRadius;
	}

	@Override
	public double getMinimumZ() {
		return startPos.z() - maxRadius;
	}

	@Override
	public double getMaximumX() {
		return startPos.x() + maxRadius;
	}

	@Override
	public double getMaximumY() {
		return startPos.y() + maxRadius;
	}

	@Override
	public double getMaximumZ() {
		return startPos.z() + maxRadius;
	}

	@Override
	public Obstruction getObstruction() {
		return obstructionMode;
	}

	@Override
	public void setObstruction(Obstruction obs) {
		obstructionMode = obs;
	}
	
}
