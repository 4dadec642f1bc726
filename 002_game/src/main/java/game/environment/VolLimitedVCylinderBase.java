/*
 * A terrain entity shaped as an angular slice of a thick-walled elliptic cylinder, lying along one
 * of three axes. The solid runs from the inner radius fraction iRM out to 1, over angleSpan
 * radians starting at angle, and reaches ±zScale (or the matching scale) along its axis. genModel
 * builds a mesh of `steps` radial slices with a selectable set of faces. Subclasses own the models
 * and render units through four abstract validate/invalidate hooks, which step, destroy and the
 * setters call. Sphere collisions are tested by clamping the sphere into the solid and handing a
 * contact point and surface velocity to the sphere's collisionBall; getGround returns the highest
 * surface height over a point.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.SphereEntity;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.VertexF;

import mechanics.FixedSpinnable;
import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.SP;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Operation;
import mechanics.editor.Scaleable;

import util.Calc;
import util.EllipseUtil;
import util.V3D;

public abstract class VolLimitedVCylinderBase extends Entity implements RegisteredTerrain.MovableTerrain, Scaleable,
		FixedRotateable, RenderUnitOwner, Colorable, Customizable, RegisteredTerrain.NoisyTerrain,
		RegisteredTerrain.UnobstructiveTerrain, FixedSpinnable {
	public static final byte INNER_ID = 0, OUTER_ID = 1, FIRST_ID = 2, FINAL_ID = 3, TOP_ID = 4, BOTTOM_ID = 5;
	public static final byte INNER_FACE = 1 << INNER_ID;
	public static final byte OUTER_FACE = 1 << OUTER_ID;
	public static final byte FIRST_END = 1 << FIRST_ID;
	public static final byte FINAL_END = 1 << FINAL_ID;
	public static final byte TOP_CAP = 1 << TOP_ID;
	public static final byte BOTTOM_CAP = 1 << BOTTOM_ID;
	public static enum Faces {
		/**
		 * Most masks start from 0x3F, the six face bits, and clear some of them; ALL uses 0xFF,
		 * whose two high bits match no face.
		 */
		ALL((byte) 0xFF), NOT_INNER_NOR_FIRST((byte) (0x3F & ~INNER_FACE & ~FIRST_END)),
		NOT_INNER_NOR_FINAL((byte) (0x3F & ~INNER_FACE & ~FINAL_END)),
		NOT_OUTER_NOR_FIRST((byte) (0x3F & ~OUTER_FACE & ~FIRST_END)),
		NOT_OUTER_NOR_FINAL((byte) (0x3F & ~OUTER_FACE & ~FINAL_END)),
		NOT_BOTTOM((byte) (0x3F & ~BOTTOM_CAP)), NOT_TOP((byte) (0x3F & ~TOP_CAP)),
		NOT_FIRST_NOR_FINAL((byte) (0x3F & ~FIRST_END & ~FINAL_END)), ONLY_INTERNALS((byte) (INNER_FACE | FIRST_END | FINAL_END)),
		ONLY_EXTERNALS((byte) (OUTER_FACE | TOP_CAP | BOTTOM_CAP)), ONLY_INNER(INNER_FACE), ONLY_OUTER(OUTER_FACE),
		OUTER_AND_TOP((byte) (OUTER_FACE | TOP_CAP)), OUTER_AND_BOTTOM((byte) (OUTER_FACE | BOTTOM_CAP));
		public final byte bits, bitCount;
		/**
		 * bitCount counts only the six face flags. ALL therefore gives 6 despite 0xFF, and
		 * NOT_BOTTOM (0x1F) gives 5.
		 */
		private Faces(byte bits) {
			this.bits = bits;
			byte btc = 0;
			if((bits & OUTER_FACE) != 0)
				btc++;
			if((bits & INNER_FACE) != 0)
				btc++;
			if((bits & FIRST_END) != 0)
				btc++;
			if((bits & FINAL_END) != 0)
				btc++;
			if((bits & TOP_CAP) != 0)
				btc++;
			if((bits & BOTTOM_CAP) != 0)
				btc++;
			bitCount = btc;
		}
	}
	public static enum Parameters {
		@PN("Visible Faces")
		FACES, @PN("Angle Span") @SP.Angle
		ANGLE_SPAN, @PN("Inner Radius(0-1)") INNER_RADIUS, @PN("Steps")
		STEPS
	}
	/**
	 * Indexed by the *_ID constants, in the order of their values.
	 */
	public final static byte[] FACE_MASKS = { INNER_FACE, OUTER_FACE, FIRST_END, FINAL_END, TOP_CAP, BOTTOM_CAP };
	public float zScale;
	public double angleSpan, iRM;
	public int steps;
	public Faces faces;
	public double spin = 0;
	/**
	 * Set to true by setColor and by transformationChanged; nothing in this class resets it.
	 */
	protected boolean renderUnitsOutdated = true;
	/**
	 * Row index into VolAxisCylinder.AXES, which gives the longitudinal, lateral and bilateral
	 * coordinate indices, and into VolAxisCylinder.LONGITUDAL, which gives the axis direction.
	 */
	public final int axisOrientation;
	public boolean shadeless = false;
	private final boolean batchRendering;
	private MotionAxis motionAxis;
	private Obstruction unobstructive;

	protected VolLimitedVCylinderBase(V3D pos, VolAxisCylinder.Axis axisOrientation, float angle, double angleSpan, int steps,
			float xScale, float yScale, float zScale, double innerRadiusMultiplier, Faces faceBits, boolean batchRendering, MotionAxis motionAxis) {
		super(pos, 2147483636);
		this.motionAxis = motionAxis;
		unobstructive = Obstruction.NEAR_ONLY;
		this.batchRendering = batchRendering;
		this.axisOrientation = axisOrientation.index;

		imageSpeed = 0;
		this.faces = faceBits;
		// The start angle is wrapped into one turn and iRM is clamped to [0,1]. angleSpan and
		// steps are stored unchecked.
		this.angle = (float) Calc.cyclic(angle, 0.0, 2 * Math.PI);
		this.angleSpan = angleSpan;
		this.iRM = Calc.limit(innerRadiusMultiplier, 0.0, 1.0);
		this.steps = steps;
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		this.color = GFX.GRAY;
		// Registration comes last, so the world receives a fully initialised terrain.
		gameState.getWorld().addTerrain(this);
	}

	@Override
	public void step() {
		// The frame index is truncated to an int before and after super.step(), so render units
		// are rebuilt only when the whole frame number changes, not on fractional image progress.
		final int oldImg = (int) image;
		super.step();
		// Spin turns the solid by a fixed amount each step, and the angle is kept within one turn.
		this.angle = (float) Calc.cyclic(this.angle + this.spin, 2 * (float) Math.PI);
		if (oldImg != (int) image)
			invalidateRenderUnits();
	}

	/**
	 * Builds a unit-sized mesh (radius 1, height -1..+1) spanning angleSpan. It holds `steps`
	 * slices of 8 vertices each, plus 4 end vertices before slice 0 and 4 after the last slice.
	 * For steps=5 that is 48 vertices, and the final end starts at index 44. Only the faces whose
	 * bits are set in `components` get indices.
	 */
	public static HPRF genModel(double angleSpan, int steps, float hRepeat, float vRepeat, double iRM, byte components,
			long id) {
		final HPRF model = GFX.genHPRF(GL2.GL_STATIC_DRAW, 5, true, false, false, true, false,
				"LimitedVCylinder" + id);
		// Offsets inside one slice, in the order the 8 vertices are added below. Offsets 0–3 are
		// inner-radius vertices (top with up normal, top with inward normal, bottom with down
		// normal, bottom with inward normal). Offsets 4–7 are the same four for the outer radius
		// with outward normals.
		final int itc = 0;
		final int itf = 1;
		final int ibc = 2;
		final int ibf = 3;
		final int otc = 4;
		final int otf = 5;
		final int obc = 6;
		final int obf = 7;
		final int strd = 8;
		// Slice i starts at start + i*strd, because the four first-end vertices occupy indices
		// 0–3.
		final int start = 4;
		for (int i = 0; i < steps; i++) {
			// c runs from 0 at slice 0 to 1 at the last slice, so steps must be at least 2. For
			// steps=5 and angleSpan=π, the slices sit at 0, π/4, π/2, 3π/4 and π.
			final double c = ((double) i) / (steps - 1);
			final double a = angleSpan * c;
			final float h = (float) Math.cos(a);
			// The sine is negated, so a growing angle moves toward negative bilateral, the same
			// convention testCollision uses for v.
			final float v = (float) -Math.sin(a);
			final float ih = (float) (h * iRM);
			final float iv = (float) (v * iRM);
			final float[] it = { ih, iv, +1 };
			final float[] ib = { ih, iv, -1 };
			final float[] ot = { h, v, +1 };
			final float[] ob = { h, v, -1 };
			final float[] in = { -h, -v, 0 };
			final float[] out = { h, v, 0 };
			final float[] up = { 0, 0, +1 };
			final float[] down = { 0, 0, -1 };
			// The horizontal texture coordinate follows the angle fraction, so hRepeat tiles the
			// texture along the arc and vRepeat tiles it along the height.
			final float[] tu = { (float) c * hRepeat, 0 };
			final float[] td = { (float) c * hRepeat, vRepeat };
			VertexF[] end = null;
			if (i == 0 || i == steps - 1) {
				end = new VertexF[4];
				final float[] n;
				// The end normals are the radial direction rotated a quarter turn, pointing out of
				// the solid at each end: backward at the first end and forward at the final end.
				if (i == 0)
					n = new float[] { -v, h, 0 };
				else
					n = new float[] { +v, -h, 0 };
				end[0] = new VertexF(it, n, null, new float[] { hRepeat, 0 }, null);
				end[1] = new VertexF(ib, n, null, new float[] { hRepeat, vRepeat }, null);
				end[2] = new VertexF(ot, n, null, new float[] { 0, 0 }, null);
				end[3] = new VertexF(ob, n, null, new float[] { 0, vRepeat }, null);
				// The first end's quad is emitted before slice 0's vertices, and the final end's
				// quad after the last slice, so neither shifts the per-slice offsets.
				if (i == 0)
					for (final VertexF vrt : end)
						model.addVertex(vrt);
			}
			model.addVertex(new VertexF(it, up, null, td, null));
			model.addVertex(new VertexF(it, in, null, td, null));
			model.addVertex(new VertexF(ib, down, null, tu, null));
			model.addVertex(new VertexF(ib, in, null, tu, null));
			model.addVertex(new VertexF(ot, up, null, tu, null));
			model.addVertex(new VertexF(ot, out, null, tu, null));
			model.addVertex(new VertexF(ob, down, null, td, null));
			model.addVertex(new VertexF(ob, out, null, td, null));
			if (i == steps - 1)
				for (final VertexF vrt : end)
					model.addVertex(vrt);
		}
		// Here the offset constants act as absolute indices 3, 1, 2, 0, which pick the four
		// first-end vertices (ob, ib, ot, it). No addSequence precedes this block.
		if ((components & FIRST_END) != 0) {
			assert model.getIndex() > ibf : model.getIndex() + " is too small (need " + ibf + ")";
			model.addIndex(ibf);
			model.addIndex(itf);
			model.addIndex(ibc);
			model.addIndex(itc);
		}
		if ((components & BOTTOM_CAP) != 0) {
			// Each face block opens a new index sequence. It then walks the slices, alternating
			// one inner and one outer vertex (or a top and a bottom vertex) of that face's normal,
			// to form a strip.
			model.addSequence(5);
			for (int i = 0; i < steps; i++) {
				final int base = start + i * strd;
				assert model.getIndex() > base + obc : model.getIndex() + " is too small (need " + (base + obc) + ")";
				model.addIndex(base + ibc);
				model.addIndex(base + obc);
			}
		}
		if ((components & INNER_FACE) != 0) {
			model.addSequence(5);
			for (int i = 0; i < steps; i++) {
				final int base = start + i * strd;
				assert model.getIndex() > base + obc : model.getIndex() + " is too small (need " + (base + obc) + ")";
				model.addIndex(base + itf);
				model.addIndex(base + ibf);
			}
		}
		if ((components & OUTER_FACE) != 0) {
			model.addSequence(5);
			for (int i = 0; i < steps; i++) {
				final int base = start + i * strd;
				assert model.getIndex() > base + obf : model.getIndex() + " is too small (need " + (base + obf) + ")";
				model.addIndex(base + obf);
				model.addIndex(base + otf);
			}
		}
		if ((components & TOP_CAP) != 0) {
			model.addSequence(5);
			for (int i = 0; i < steps; i++) {
				final int base = start + i * strd;
				assert model.getIndex() > base + otc : model.getIndex() + " is too small (need " + (base + otc) + ")";
				model.addIndex(base + otc);
				model.addIndex(base + itc);
			}
		}
		// The final end's four vertices begin right after the last slice, at start + steps*strd.
		if ((components & FINAL_END) != 0) {
			model.addSequence(5);
			assert model.getIndex() > start + steps * strd + 3 : model.getIndex() + " is too small (need "
					+ (start + steps * strd + 3) + ")";
			model.addIndex(start + steps * strd + 0);
			model.addIndex(start + steps * strd + 1);
			model.addIndex(start + steps * strd + 2);
			model.addIndex(start + steps * strd + 3);
		}
		model.end();
		return model;
	}

	@Override
	public boolean testCollision(SphereEntity e, V3D atPos, final byte passIndex) {
		// Cheap rejection first: a sphere outside the axis-aligned box, grown by radius plus
		// padding, cannot touch.
		if (isDistanceSafe(atPos, e.radius + e.padding))
			return false;
		final int longitudal = VolAxisCylinder.AXES[axisOrientation][0];
		final int lateral = VolAxisCylinder.AXES[axisOrientation][1];
		final int bilateral = VolAxisCylinder.AXES[axisOrientation][2];
		boolean contact = false;
		// level counts how many limits the position was clamped against (axial, then radial). It
		// is passed to collisionBall as the topology level: 0 means a face, and higher values mean
		// an edge or a corner.
		byte level = 0;
		final double[] scale = { xScale, yScale, zScale };
		double longOffset = atPos.p[longitudal] - pos.p[longitudal];
		if (longOffset < -scale[longitudal]) {
			longOffset = -scale[longitudal];
			level++;
		} else if (longOffset > scale[longitudal]) {
			longOffset = scale[longitudal];
			level++;
		}
		// The cross-section offsets are divided by the scales, so the outer wall becomes the unit
		// circle and d can be compared directly with iRM and 1.
		double lOff = (atPos.p[lateral] - pos.p[lateral]) / scale[lateral];
		double bOff = (atPos.p[bilateral] - pos.p[bilateral]) / scale[bilateral];
		double a = Calc.dir(0.0, 0.0, lOff, bOff);
		double d = Calc.dist(lOff, bOff);
		if (d < iRM) {
			d = iRM;
			level++;
		} else if (d > 1) {
			d = 1;
			level++;
		}
		// On an elliptical cross-section, the polar angle of the scaled point is refined toward
		// the angle of the matching point on the ellipse of size d.
		if (scale[lateral] != scale[bilateral]) {
			final double lOffs = atPos.p[lateral] - pos.p[lateral];
			final double bOffs = atPos.p[bilateral] - pos.p[bilateral];
			a = EllipseUtil.improveEstimateAngle(a, lOffs, bOffs, scale[lateral] * d, scale[bilateral] * d, 0.02);
		}
		// One turn is added, so a - angle measures how far past the start angle the point lies,
		// going counter to the negative turn.
		if (a - angle < 0)
			a += 2 * Math.PI;
		// sin(π - x) equals sin(x), so minR = radius / sin(|angleSpan|/2). For a span of π/2 and
		// radius 1, minR is about 1.41.
		final double minR = e.radius / Math.sin(Math.PI - Math.abs(angleSpan) / 2);
		// When the span is over half a turn, a sphere close to the axis can rest against the inner
		// corner where both end faces meet. That region gets an extra test at the clamped radius
		// wd, and level 1 marks when clamping happened.
		if (angleSpan > Math.PI) {
			final double sqd = Calc.sqDist(atPos.p[lateral] - pos.p[lateral], atPos.p[bilateral] - pos.p[bilateral]);
			if (sqd <= minR * minR) {
				double wd = Math.sqrt(sqd);
				final double asc = (scale[lateral] + scale[bilateral]) / 2;
				if ((wd + e.radius) / asc < iRM)
					;
				else {
					final byte[] clamps = new byte[1];
					wd = Calc.limit(wd / asc, iRM, Math.min(1, (minR - e.radius) / asc), clamps, (byte) 0);
					contact |= testCollision(e, atPos, a, wd, longOffset, clamps[0] == 0 ? (byte) 0 : (byte) 1,
							passIndex);
				}
			}
		}
		// Inside the angular span, the nearest point lies on the curved or capped surface at angle
		// a, one topology level lower. Outside it, both end faces are tested; for ellipses, d = -1
		// asks the helper to project onto each end line itself.
		if (a - angle <= angleSpan) {
			if (level > 0)
				level--;
			contact |= testCollision(e, atPos, a, d, longOffset, level, passIndex);
		} else {
			contact |= testCollision(e, atPos, angle, scale[lateral] == scale[bilateral] ? d : -1, longOffset, level,
					passIndex);
			contact |= testCollision(e, atPos, angle + angleSpan, scale[lateral] == scale[bilateral] ? d : -1,
					longOffset, level, passIndex);
		}
		return contact;
	}

	private boolean isDistanceSafe(V3D p, double r) {
		if (p.x() < pos.x() - xScale - r || p.x() > pos.x() + xScale + r || p.y() < pos.y() - yScale - r
				|| p.y() > pos.y() + yScale + r || p.z() < pos.z() - zScale - r || p.z() > pos.z() + zScale + r)
			return true;
		else
			return false;
	}

	/**
	 * Locates a contact point at polar angle a, normalised radius d and axial offset longOffset,
	 * picks a sound from the region hit, and adds the surface velocity caused by spin.
	 */
	private boolean testCollision(SphereEntity e, V3D atPos, double a, double d, double longOffset, byte topologyLevel,
			final byte passIndex) {
		final int longitudal = VolAxisCylinder.AXES[axisOrientation][0];
		final int lateral = VolAxisCylinder.AXES[axisOrientation][1];
		final int bilateral = VolAxisCylinder.AXES[axisOrientation][2];
		final double[] scale = { xScale, yScale, zScale };
		final double h = Math.cos(a), v = -Math.sin(a);
		final V3D c0 = new V3D(), c1 = new V3D();
		// For d < 0, the sphere centre is projected onto the line through the axis at angle a. c1
		// is the unit normal of that line, (-v·bilateral scale, h·lateral scale), and c0 +
		// c1·(c0·c1) gives the foot point. Its normalised radius is then clamped like the main
		// path.
		if (d < 0) {
			c0.set(pos).sub(atPos).p[longitudal] = 0;
			c1.p[lateral] = -v * scale[bilateral];
			c1.p[bilateral] = h * scale[lateral];
			c1.normalize();
			c1.multiply(c0.dot(c1));
			c0.set(atPos).add(c1);
			d = Calc.dist((c0.p[lateral] - pos.p[lateral]) / scale[lateral],
					(c0.p[bilateral] - pos.p[bilateral]) / scale[bilateral]);
			if (d < iRM)
				d = iRM;
			else if (d > 1)
				d = 1;
		}
		// The chosen values match the face IDs: TOP_ID 4, BOTTOM_ID 5, INNER_ID 0 and OUTER_ID 1.
		// Radial hits split at the midpoint between iRM and 1.
		int soundParam = 0;
		if (longOffset >= scale[longitudal])
			soundParam = 4; // top
		else if (longOffset <= -scale[longitudal])
			soundParam = 5; // bottom
		else if (d <= (iRM + 1) / 2)
			soundParam = 0; // inner
		else
			soundParam = 1; // outer
		c0.set(pos);
		c0.p[lateral] += h * d * scale[lateral];
		c0.p[bilateral] += v * d * scale[bilateral];
		c0.p[longitudal] += longOffset;
		// The surface velocity is the difference between the contact point now and after one spin
		// increment. For d=1, scale 2, a=0 and spin 0.1, it adds about -0.01 laterally and -0.2
		// bilaterally to the entity's own speed.
		final double cpx = h * d * scale[lateral];
		final double cpy = v * d * scale[bilateral];
		final double nh = Math.cos(a + spin), nv = -Math.sin(a + spin);
		final double npx = nh * d * scale[lateral];
		final double npy = nv * d * scale[bilateral];
		c1.set(speed);
		c1.p[lateral] += npx - cpx;
		c1.p[bilateral] += npy - cpy;
		return e.collisionBall(this, atPos, c0, 0.0, c1, null, true, 0.6, soundParam,
				new V3D(VolAxisCylinder.LONGITUDAL[axisOrientation], 0), spin, true, topologyLevel, passIndex);
	}

	protected abstract void validateRenderUnits();

	protected abstract void invalidateRenderUnits();

	protected abstract void validateModels();

	protected abstract void invalidateModels();

	@Override
	public void destroy() {
		super.destroy();
		invalidateRenderUnits();
	}

	@Override
	public Double getGround(V3D p) {
		// Only points inside the horizontal box and at or above the bottom get a height; a point
		// above the top still does.
		if (p.x() < pos.x() - xScale || p.x() > pos.x() + xScale || p.y() < pos.y() - yScale
				|| p.y() > pos.y() + yScale || p.z() < pos.z() - zScale)
			return null;
		else if (axisOrientation == VolAxisCylinder.Axis.ALONG_Z.index) {
			double x = (p.x() - pos.x()) / xScale;
			double y = (p.y() - pos.y()) / yScale;
			final double d = Calc.dist(x, y);
			double a = Calc.dir(0.0, 0.0, x, y) - angle;
			if (a < 0)
				a += 2 * Math.PI;
			if (d >= iRM && d < 1 && p.z() > pos.z() - zScale && a <= angleSpan)
				return pos.z() + zScale;
			else
				return null;
		} else {
			final double dLat, dLong, mLat, mLong;
			final double mBil = zScale;
			// Axis index 0 lies along x; any other horizontal axis is treated as along y.
			if (axisOrientation == 0) {
				dLat = p.y() - pos.y();
				mLat = yScale;
				dLong = p.x() - pos.x();
				mLong = xScale;
			} else {
				dLong = p.y() - pos.y();
				mLong = yScale;
				dLat = p.x() - pos.x();
				mLat = xScale;
			}
			if (Math.abs(dLong) < mLong && Math.abs(dLat) < mLat) {
				// Up to four candidate surfaces are checked: both flat end faces, the outer wall
				// and the inner wall. The highest z among those covering dLat is kept.
				Double zVal = null;
				// The start end is a straight slanted segment from iRM to 1 along the direction at
				// angle. f is the fraction of the way out, and the height drops by
				// sin(angle)·mBil·f.
				final double ccwMaxLat = mLat * Math.cos(angle);
				final double ccwMinLat = ccwMaxLat * iRM;
				if (Math.min(ccwMinLat, ccwMaxLat) < dLat && Math.max(ccwMaxLat, ccwMinLat) > dLat) {
					final double f = Math.abs(dLat / ccwMaxLat);
					final double z = pos.z() - Math.sin(angle) * mBil * f;
					if (zVal == null || z > zVal)
						zVal = z;
				}
				final double cwMaxLat = mLat * Math.cos(angle + angleSpan);
				final double cwMinLat = cwMaxLat * iRM;
				if (Math.min(cwMinLat, cwMaxLat) < dLat && Math.max(cwMaxLat, cwMinLat) > dLat) {
					final double f = Math.abs(dLat / cwMaxLat);
					final double z = pos.z() - Math.sin(angle + angleSpan) * mBil * f;
					if (zVal == null || z > zVal)
						zVal = z;
				}
				// The upper outer-wall height above dLat comes from the ellipse equation. It
				// counts only if its angle falls in the span and the point lies above both the
				// mirrored lower height and the outer height lowered by the wall thickness
				// mBil·(1-iRM).
				final double outerDZ = mBil * Math.sqrt(1 - Math.pow(dLat / mLat, 2));
				double outerA = Calc.dir(0, 0, outerDZ, -dLat);
				if (mLat != mBil)
					outerA = EllipseUtil.improveEstimateAngle(outerA, outerDZ, -dLat, mBil, mLat, 0.02);
				// The π/2 shift converts the atan-style angle of (dz, -dLat) into the rotation
				// frame measured from angle. With angle above 3π/2 the result can pass -2π, so a
				// turn may be added twice.
				outerA -= (float) Math.PI / 2 + angle;
				while (outerA < 0) {
					outerA += 2 * Math.PI;
				}
				if (outerA >= 0 && outerA < angleSpan && p.z() > pos.z() - outerDZ
						&& p.z() > pos.z() + outerDZ - mBil * (1 - iRM)) {
					if (zVal == null || pos.z() + outerDZ > zVal)
						zVal = pos.z() + outerDZ;
				}
				if (Math.abs(dLat) < iRM * mLat) {
					// innerDZ is negative: the lower half of the inner wall, whose upper side
					// faces up into the hollow.
					final double innerDZ = -iRM * mBil * Math.sqrt(1 - Math.pow(dLat / (iRM * mLat), 2));
					double innerA = Calc.dir(0, 0, innerDZ, -dLat);
					if (mLat != mBil)
						innerA = EllipseUtil.improveEstimateAngle(innerA, innerDZ, -dLat, iRM * mBil, iRM * mLat, 0.02);
					innerA -= (float) Math.PI / 2 + angle;
					if (innerA < 0) {
						innerA += 2 * Math.PI;
					}
					if (innerA >= 0 && innerA < angleSpan) {
						if (zVal == null || pos.z() + innerDZ > zVal)
							zVal = pos.z() + innerDZ;
					}
				}
				return zVal;
			} else
				return null;
		}
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override
	public float getZScale() {
		return this.zScale;
	}

	@Override
	public void transformationChanged(byte mask) {
		// Only the three low bits of the mask mark render units outdated.
		if ((mask & 7) != 0)
			renderUnitsOutdated = true;
	}

	@Override
	public void setColor(float[] newColor) {
		super.setColor(newColor);
		renderUnitsOutdated = true;
	}

	@Override
	public void forceEagerEvaluation() {
		// Models are validated before render units, and render units only when batched rendering
		// is on.
		validateModels();
		if (useBatchedRendering())
			validateRenderUnits();
	}

	@Override
	public double getRotation() {
		return this.angle;
	}

	@Override
	public void setRotation(double rotation) {
		this.angle = (float) Calc.cyclic(rotation, 0.0, 2 * Math.PI);
	}

	@Override
	public double getAxisX() {
		return VolAxisCylinder.LONGITUDAL[axisOrientation][0];
	}

	@Override
	public double getAxisY() {
		return VolAxisCylinder.LONGITUDAL[axisOrientation][1];
	}

	@Override
	public double getAxisZ() {
		return VolAxisCylinder.LONGITUDAL[axisOrientation][2];
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		// Values are stored as given, and a wrong value type throws ClassCastException from the
		// cast. Models and render units are invalidated after any name, even one outside
		// Parameters.
		if (propertyName == Parameters.ANGLE_SPAN)
			this.angleSpan = ((Double) value).doubleValue();
		else if (propertyName == Parameters.FACES)
			this.faces = (Faces) value;
		else if (propertyName == Parameters.INNER_RADIUS)
			this.iRM = ((Double) value).doubleValue();
		else if (propertyName == Parameters.STEPS)
			this.steps = ((Integer) value).intValue();
		invalidateModels();
		invalidateRenderUnits();
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.ANGLE_SPAN)
			return angleSpan;
		else if (propertyName == Parameters.FACES)
			return faces;
		else if (propertyName == Parameters.INNER_RADIUS)
			return iRM;
		else if (propertyName == Parameters.STEPS)
			return steps;
		else
			return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public double getMinimumX() {
		// The bounding box is pos ± the three scales, the same box used by isDistanceSafe without
		// padding.
		return this.pos.x() - this.xScale;
	}

	@Override
	public double getMinimumY() {
		return this.pos.y() - this.yScale;
	}

	@Override
	public double getMinimumZ() {
		return this.pos.z() - this.zScale;
	}

	@Override
	public double getMaximumX() {
		return this.pos.x() + this.xScale;
	}

	@Override
	public double getMaximumY() {
		return this.pos.y() + this.yScale;
	}

	@Override
	public double getMaximumZ() {
		return this.pos.z() + this.zScale;
	}

	@Override
	public void setSpin(double spin) {
		this.spin = spin;
	}

	@Override
	public double getSpin() {
		return this.spin;
	}

	@Override
	public void setMotionAxis(MotionAxis newMotionAxis) {
		this.motionAxis = newMotionAxis;
	}

	@Override
	public MotionAxis getMotionAxis() {
		return motionAxis;
	}

	@Override
	public Obstruction getObstruction() {
		return unobstructive;
	}

	@Override
	public void setObstruction(Obstruction obs) {
		unobstructive = obs;
	}

	@Override
	public byte getSonancyPriority() {
		return 0;
	}

	@Override
	public boolean useBatchedRendering() {
		return batchRendering;
	}

	@Override
	public boolean hasDoubleSidedFaces() {
		return false;
	}

}
