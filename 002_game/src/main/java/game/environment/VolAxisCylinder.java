package game.environment;

import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.MatrixStack;

import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.TexturableImpl;

import util.Calc;
import util.V3D;

/**
 * A solid cylinder terrain piece lying along a world axis. The scale along the axis is the
 * half-length; the other two scales are the radii. Texture slot 0 covers the wall and slot 1 the
 * two caps.
 */
public class VolAxisCylinder extends TexturableImpl implements RegisteredTerrain.NoisyTerrain, RenderUnitOwner {

	/**
	 * The world axis of a cylinder. axes holds the coordinate indices of the axis itself
	 * (longitudal), then of the two radial directions (lateral, bilateral): a point at angle a
	 * around the axis lies along (cos a, -sin a) in (lateral, bilateral). longitudal is the unit
	 * vector of the axis.
	 */
	public static enum Axis {
		/**
		 * Radial coordinates: y then z along x, x then z along y, x then y along z.
		 */
		ALONG_X(0, new int[] { 0, 1, 2 }), ALONG_Y(1, new int[] { 1, 0, 2 }), ALONG_Z(2, new int[] { 2, 0, 1 });

		public final int index;
		public final int[] axes;
		public final float[] longitudal;

		private Axis(int index, int[] axes) {
			this.index = index;
			this.axes = axes;
			longitudal = new float[3];
			// Only the axis component is 1; for example, ALONG_Y gives (0, 1, 0).
			longitudal[axes[0]] = 1;
		}
	}

	/** Axis.axes by axis index. */
	public static final int[][] AXES = { Axis.ALONG_X.axes, Axis.ALONG_Y.axes, Axis.ALONG_Z.axes };
	/** Axis.longitudal by axis index. */
	public static final float[][] LONGITUDAL = { Axis.ALONG_X.longitudal, Axis.ALONG_Y.longitudal,
			Axis.ALONG_Z.longitudal };

	public static final byte TEXTURE_SLOT_WALL = 0, TEXTURE_SLOT_CAPS = 1;

	public final Axis axis;
	/**
	 * The half-length or a radius, depending on the axis. xScale and yScale are inherited.
	 */
	public float zScale;
	private HPRF wallModel, capModel;
	private final RenderUnit[] renderUnits = new RenderUnit[2];
	private boolean outdated = true;

	public VolAxisCylinder(V3D pos, @PN("Axis") Axis axis, @PN("xScale") float xScale, @PN("yScale") float yScale,
			@PN("zScale") float zScale) {
		super(pos, 2, 2147483636);
		this.axis = axis;
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		// The model depends on the radii, so it is chosen only after all scales are set.
		selectModel();
		World.me.addTerrain(this);
	}

	private double scale(int coordinate) {
		return coordinate == 0 ? xScale : coordinate == 1 ? yScale : zScale;
	}

	/**
	 * Larger cylinders get finer tessellation, by the mean radius.
	 */
	private void selectModel() {
		// For example, radii of 60 and 100 give a mean of 80, which picks the middle tessellation.
		double meanRadius = (scale(axis.axes[1]) + scale(axis.axes[2])) / 2;
		if (meanRadius < 72) {
			capModel = GFX.unitCylinderCaps1;
			wallModel = GFX.unitCylinderOpen1;
		} else if (meanRadius < 768) {
			capModel = GFX.unitCylinderCaps2;
			wallModel = GFX.unitCylinderOpen2;
		} else {
			capModel = GFX.unitCylinderCaps3;
			wallModel = GFX.unitCylinderOpen3;
		}
	}

	@Override
	public boolean testCollision(SphereEntity entity, V3D atPos, byte passIndex) {
		// A quick rejection against the bounding box grown by the entity's radius and padding.
		final double reach = entity.radius + entity.padding;
		if (Math.abs(atPos.x() - pos.x()) > xScale + reach || Math.abs(atPos.y() - pos.y()) > yScale + reach
				|| Math.abs(atPos.z() - pos.z()) > zScale + reach)
			return false;
		final int l = axis.axes[0], r1 = axis.axes[1], r2 = axis.axes[2];
		// The point is clamped to the length and to the elliptic cross section. level counts the
		// clamps, and halving it leaves 1 only when both were clamped, which is an edge.
		byte level = 0;
		double lo = atPos.p[l] - pos.p[l];
		if (lo > scale(l)) {
			lo = scale(l);
			level++;
		} else if (lo < -scale(l)) {
			lo = -scale(l);
			level++;
		}
		// u and v are offsets in radii, so the unit circle is the elliptic edge; an offset of 3
		// across a radius of 2 gives 1.5.
		double u = (atPos.p[r1] - pos.p[r1]) / scale(r1);
		double v = (atPos.p[r2] - pos.p[r2]) / scale(r2);
		final double len = Calc.dist(u, v);
		if (len > 1) {
			u /= len;
			v /= len;
			level++;
		}
		level /= 2;
		final V3D closest = pos.clone();
		closest.p[l] += lo;
		closest.p[r1] += u * scale(r1);
		closest.p[r2] += v * scale(r2);
		return entity.collisionBall(this, atPos, closest, 0, speed, null, true, 0.6, 0, null, 0, true, level, passIndex);
	}

	@Override
	public Double getGround(V3D position) {
		// Only points above the centre and strictly inside the x and y bounds can have ground
		// here.
		if (Math.abs(position.x() - pos.x()) >= xScale || Math.abs(position.y() - pos.y()) >= yScale
				|| position.z() <= pos.z())
			return null;
		if (axis == Axis.ALONG_Z) {
			// the top cap, within the ellipse
			if (Calc.dist((position.x() - pos.x()) / xScale, (position.y() - pos.y()) / yScale) < 1)
				return pos.z() + zScale;
			return null;
		}
		// the top of the round wall above the horizontal radial offset
		final int r1 = axis.axes[1];
		final double u = (position.p[r1] - pos.p[r1]) / scale(r1);
		// For axes along x or y, r2 is z, so zScale is the vertical radius. For example, u = 0.6
		// gives a height of 0.8 zScale.
		return pos.z() + zScale * Math.sqrt(1 - u * u);
	}

	/**
	 * Render units are rebuilt when marked outdated, or every frame while moving, since the
	 * interpolated position changes between ticks.
	 */
	private void validateRenderUnits() {
		if (!visible)
			return;
		if (outdated || !speed.isZero()) {
			final OpaqueGeometryBatcher batcher = OpaqueGeometryBatcher.me;
			// A cylinder at rest uses pos; a moving one uses the interpolated position.
			final V3D p = speed.isZero() ? pos : iPos();
			final MatrixStack modelMatrix = new MatrixStack(1, "TmpMatrixM" + this);
			modelMatrix.translatef((float) p.x(), (float) p.y(), (float) p.z());
			modelMatrix.scalef(xScale, yScale, zScale);
			// turns the unit cylinder's z axis onto the cylinder's axis
			if (axis == Axis.ALONG_X)
				modelMatrix.rotatef((float) Math.PI / 2, 0, 1, 0);
			else if (axis == Axis.ALONG_Y)
				modelMatrix.rotatef((float) -Math.PI / 2, 1, 0, 0);

			MatrixStack textureMatrix = new MatrixStack(1, "TmpMatrixT1" + this);
			// A z scale of 0 keeps the third texture coordinate at 0.
			textureMatrix.scalef(hRepeat[0], vRepeat[0], 0);
			// The first build adds the units to the batcher; later builds only update their
			// transformation and texture.
			if (renderUnits[0] == null)
				renderUnits[0] = batcher.putModel(this, wallModel, visible, textures[0], (int) textureSubimages[0], color,
						modelMatrix, textureMatrix);
			else
				renderUnits[0].setTransformation(modelMatrix, textureMatrix, textures[0], (int) textureSubimages[0], color);

			textureMatrix = new MatrixStack(1, "TmpMatrixT2" + this);
			textureMatrix.scalef(hRepeat[1], vRepeat[1], 0);
			if (renderUnits[1] == null)
				renderUnits[1] = batcher.putModel(this, capModel, visible, textures[1], (int) textureSubimages[1], color,
						modelMatrix, textureMatrix);
			else
				renderUnits[1].setTransformation(modelMatrix, textureMatrix, textures[1], (int) textureSubimages[1], color);
			// Moving cylinders keep rebuilding every frame through the speed check, whatever this
			// flag says.
			outdated = false;
		}
	}

	@Override
	public void render() {
		validateRenderUnits();
	}

	@Override
	public boolean useBatchedRendering() {
		return true;
	}

	@Override
	public RenderUnit[] getRenderUnits() {
		validateRenderUnits();
		return renderUnits;
	}

	/**
	 * A change of position, scale, rotation or other visual parameter rebuilds the render units.
	 */
	@Override
	public void transformationChanged(byte mask) {
		// The model is chosen again because a scale change can move the mean radius into another
		// tessellation.
		if ((mask & 0xf) != 0) {
			selectModel();
			destroyRenderUnits();
		}
	}

	@Override
	public void forceEagerEvaluation() {
		validateRenderUnits();
	}

	@Override
	public String getTextureDescription(int slot) {
		if (slot == TEXTURE_SLOT_WALL)
			return "Wall";
		return "Caps";
	}

	@Override
	public Sonancy getNoise(V3D normal, int aux) {
		// A contact normal within about 45 degrees of the axis hits a cap.
		if (Math.abs(normal.p[axis.axes[0]]) > 0.707)
			return Sonancy.getSonancyFor(textures[1]);
		return Sonancy.getSonancyFor(textures[0]);
	}

	@Override
	public byte getSonancyPriority() {
		return 0;
	}

	@Override
	public boolean hasDoubleSidedFaces() {
		return false;
	}

	@Override
	public double getMinimumX() {
		// Each scale is a half extent, so every bound is pos plus or minus the scale on that axis.
		return pos.x() - xScale;
	}

	@Override
	public double getMinimumY() {
		return pos.y() - yScale;
	}

	@Override
	public double getMinimumZ() {
		return pos.z() - zScale;
	}

	@Override
	public double getMaximumX() {
		return pos.x() + xScale;
	}

	@Override
	public double getMaximumY() {
		return pos.y() + yScale;
	}

	@Override
	public double getMaximumZ() {
		return pos.z() + zScale;
	}

	@Override
	public void destroy() {
		super.destroy();
		destroyRenderUnits();
	}

	/**
	 * Both units are released and marked outdated, so the next validation recreates them.
	 */
	public void destroyRenderUnits() {
		for (int i = 0; i < renderUnits.length; i++) {
			if (renderUnits[i] != null) {
				renderUnits[i].destroy();
				renderUnits[i] = null;
			}
		}
		// Marking the units outdated forces a rebuild even for a cylinder at rest.
		outdated = true;
	}
}
