package game.environment;

import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.Material;
import graphics.MatrixStack;

import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.SP;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;
import mechanics.editor.TexturableImpl;

import util.Calc;
import util.V3D;

/**
 * A box with textured walls and caps, which can be rotated about its Z axis.
 * It is rendered as a scaled unit cube built from {@link GFX#unitCubeWalls}
 * and {@link GFX#unitCubeCaps}.
 */
public class VolZBlock extends TexturableImpl implements RegisteredTerrain.MovableTerrain, Scaleable, FixedRotateable,
		Colorable, Placeable.Hideable, Texturable.ProportionalRepeatable, RegisteredTerrain.NoisyTerrain,
		RegisteredTerrain.UnobstructiveTerrain, RenderUnitOwner {

	/** Z-axis scale, 0.5*side length */
	public float zScale;
	/** Private storage for Proportional repeat flags of each texture */
	private boolean[] proportionalRepeat = new boolean[2];
	/** Motion axis */
	private MotionAxis motionAxis;
	/** Level of obstructiveness of the terrain */
	private Obstruction unobstructive;

	/**
	 * If true, the render units will be included in the
	 * {@link OpaqueGeometryBatcher}, else they're rendered immediately. The value
	 * is set at construction; it is not used to automatically toggle the mode at
	 * runtime.
	 */
	public final boolean batchedRendering;
	/**
	 * Set to true when the render units need to be updated. Clears when
	 * {@link #validateRenderUnits()} has updated them.
	 */
	private boolean outdated = true;
	/**
	 * Render units of the walls and the caps. Walls are always at index #0, and
	 * caps at #1.
	 */
	private RenderUnit[] renderUnits = new RenderUnit[2];

	/** Cosine and negated sine of {@link #angle}, precomputed */
	protected double h, v;
	/** If true, the block is registered as terrain in the world */
	private final boolean solid;
	/** If true, the faces are rendered with transparency */
	private final boolean transparent;
	/** Illumination mode */
	private final int illum;
	/** Bounding horizontal radius */
	private float pad;

	
	public VolZBlock(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale,
			@PN("Motion Axis") MotionAxis motionAxis, @PN("Batch Rendering") boolean batched) {
		this(pos, xScale, yScale, zScale, 0.0f, true, false, Material.Illum.NORMAL, motionAxis, batched);
	}

	
	public VolZBlock(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale,
			@PN("angle") @SP.Angle float angle, @PN("Solid") boolean solid,
			@PN("Transparent") boolean transparent, @PN("Illum. mode") Material.Illum illum,
			@PN("Motion Axis") MotionAxis motionAxis, @PN("Batch Rendering") boolean batched) {
		// The wall and cap textures occupy slots 0 and 1.
		super(pos, 2, 2147483636);
		this.batchedRendering = batched;
		this.motionAxis = motionAxis;
		this.unobstructive = Obstruction.NEAR_ONLY;
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		this.angle = angle;
		computePad();
		// Must run after angle is assigned, because h and v are derived from it. Any later change
		// to angle has to call setHV again, as setRotation does.
		setHV();
		this.solid = solid;
		this.transparent = transparent;
		this.illum = illum.index;

		if (solid) {
			// Registration happens last, once the scales, pad and h/v are set, so the world sees a
			// fully initialised block.
			World.me.addTerrain(this);
		}
	}

	
	private void computePad() {
		// 1.415 is slightly above sqrt(2), so this circle bounds the rotated rectangle even when
		// the block is square. For example, xScale = yScale = 1 gives a corner distance of 1.414
		// and pad = 1.415. For a long block it is looser than needed, but it is never too small.
		pad = 1.415f * Math.max(xScale, yScale);
	}

	
	private void setHV() {
		h = Math.cos(angle);
		v = -Math.sin(angle);
	}

	
	@Override
	public boolean testCollision(SphereEntity e, V3D atPos, byte passIndex) {
		// This is a cheap axis-aligned early reject. Horizontally it uses pad, the bound for any
		// rotation, so a rotated block is never rejected wrongly; vertically it uses zScale plus
		// the sphere's radius and padding.
		if (Math.abs(atPos.x() - pos.x()) > pad + e.radius + e.padding
				|| Math.abs(atPos.y() - pos.y()) > pad + e.radius + e.padding
				|| Math.abs(atPos.z() - pos.z()) > zScale + e.radius + e.padding) {
			return false;
		} else {
			// Clamp normal information
			byte[] clamps = { 0 }; // clamped in X Y Z
			double ddx = atPos.x() - pos.x(), dy = atPos.y() - pos.y(), dz = atPos.z() - pos.z();
				// enable rotation
				double dx = Calc.limit(ddx * h + dy * v, -xScale, +xScale, clamps, (byte) 0);
				// Rotates the offset into the block's local frame: with h = cos(angle) and v =
				// -sin(angle), local x = dx*cos + dy*(-sin) and local y = dx*sin + dy*cos. Each
				// local coordinate is then clamped to the half-extents, which gives the nearest
				// point of the box to the sphere centre.
				dy = Calc.limit(ddx * -v + dy * h, -yScale, +yScale, clamps, (byte) 0);
			dz = Calc.limit(dz, -zScale, +zScale, clamps, (byte) 0);
			// All three limit calls write to clamp slot 0. One is subtracted from the count before
			// it is passed on to collisionBall.
			if (clamps[0] > 0) clamps[0]--;

			// Rotates the clamped local point back to world space with the inverse of that
			// rotation, then adds the block position. The result is the contact point handed to
			// collisionBall.
			return e.collisionBall(this, atPos, pos.clone().add(dx * h - dy * v, dx * v + dy * h, dz),
					0.0, speed, null, true, 0.6, 0, null, 0.0, true, clamps[0], passIndex);
		}
	}


	@Override
	public void step() {
		super.step();
	}

	
	public void validateRenderUnits() {
		// Nothing to update while invisible
		if (!visible) return;

		// A moving block rebuilds its matrices every call, because its interpolated position
		// changes between frames. A still block rebuilds only when marked outdated.
		if (outdated || !speed.isZero()) {
			OpaqueGeometryBatcher batcher = OpaqueGeometryBatcher.me;
			
			// Set-up walls model matrix
			MatrixStack modelMatrix = new MatrixStack(1, "TmpMatrixM" + this);
			if (speed.isZero()) {
				modelMatrix.translatef((float) pos.p[0], (float) pos.p[1], (float) pos.p[2]);
			} else {
				float interp = gameState.interp();
				// Blends linearly between lastPos and pos by the frame interpolation factor.
				// interp = 1 gives the current position and 0 gives the previous one.
				modelMatrix.translatef((float) (interp * pos.p[0] + (1 - interp) * lastPos.p[0]),
						(float) (interp * pos.p[1] + (1 - interp) * lastPos.p[1]),
						(float) (interp * pos.p[2] + (1 - interp) * lastPos.p[2]));
			}
			// Rotation comes before scaling in the stack, so the unit cube is scaled along its own
			// axes first and then rotated about Z.
			modelMatrix.rotatef(angle, 0, 0, -1);
			modelMatrix.scalef(xScale, yScale, zScale);
			// Set-up walls texture matrix
			MatrixStack textureMatrix = new MatrixStack(1, "TmpMatrixT1" + this);
			if (proportionalRepeat[0]) {
				// With proportional repeat the texture scale follows the block size, so the tiling
				// density stays constant as the block is resized. For example, xScale = 4 and
				// hRepeat = 2 gives a scale of 2. signedMax keeps the divisor at magnitude 1 or
				// more while preserving its sign.
				textureMatrix.scalef(Math.max(xScale, yScale) / Calc.signedMax(hRepeat[0], 1.0f),
						zScale / Calc.signedMax(vRepeat[0], 1.0f), 0.0f);
			} else {
				textureMatrix.scalef(hRepeat[0], vRepeat[0], 0.0f);
			}
			Material mat = OpaqueGeometryBatcher.genMaterial(textures[0], (int) textureSubimages[0]);
			mat.illum = illum;
			mat.transparentFaces = Material.TransparencyMode.valueOf(transparent);
			if (renderUnits[0] == null) {
				// The walls model is created only once. Later updates reuse the unit through
				// setTransformation.
				renderUnits[0] = batcher.putModel(this, GFX.unitCubeWalls, batchedRendering && visible, mat, color, modelMatrix,
						textureMatrix);
			} else {
				renderUnits[0].setTransformation(modelMatrix, textureMatrix, mat, color);
			}

			// Set-up caps texture matrix; same model matrix, but caps texture
			textureMatrix = new MatrixStack(1, "TmpMatrixT2" + this);
			if (proportionalRepeat[1]) {
				textureMatrix.scalef(xScale / Calc.signedMax(hRepeat[1], 1f), yScale / Calc.signedMax(vRepeat[1], 1f), 0);
			} else {
				textureMatrix.scalef(hRepeat[1], vRepeat[1], 0.0f);
			}
			mat = OpaqueGeometryBatcher.genMaterial(textures[1], (int) textureSubimages[1]);
			mat.illum = illum;
			mat.transparentFaces = Material.TransparencyMode.valueOf(transparent);
			if (renderUnits[1] == null) {
				renderUnits[1] = batcher.putModel(this, GFX.unitCubeCaps, batchedRendering && visible, mat, color, modelMatrix, textureMatrix);
			} else {
				renderUnits[1].setTransformation(modelMatrix, textureMatrix, mat, color);
			}

			outdated = false;
		}
	}

	
	@Override
	public void render() {
		validateRenderUnits();

		if (!batchedRendering) {
			for (RenderUnit unit : renderUnits) {
				// Assumes both units exist after validation. That does not hold while the block is
				// invisible and its units were never created.
				unit.renderImmediate();
			}
		}
	}

	
	@Override
	public void setVisible(boolean newVisible) {
		if (visible != newVisible) {
			visible = newVisible;
			// Only batched units are toggled here. Immediate-mode units are simply not drawn until
			// validation runs again.
			if (renderUnits != null && useBatchedRendering()) {
				// Toggle the batched render units; missing ones are created by
				// validateRenderUnits() when needed
				RenderUnit.setEnabled(renderUnits, visible);
			}
		}
	}

	
	/**
	 * @return the value of {@link #batchedRendering}; if true, this object is
	 *         rendered through the {@link OpaqueGeometryBatcher}, otherwise it
	 *         is rendered immediately.
	 */
	@Override
	public boolean useBatchedRendering() {
		return batchedRendering;
	}

	
	/**
	 * @return Render units of walls and caps
	 */
	@Override
	public RenderUnit[] getRenderUnits() {
		validateRenderUnits();
		return renderUnits;
	}

	
	@Override
	public Double getGround(V3D position) {
		// Inlined (+h) translation and (rot(-a)) rotation
		double dx = position.x() - pos.x(), dy = position.y() - pos.y();
		// Checks the square bound first, then the exact rotated-rectangle test. Ground is reported
		// only when the queried point is at or above the block's centre height.
		if (position.z() < pos.z() || dx > pad || dx < -pad || dy > pad || dy < -pad
				|| !(Math.abs(dx * h + dy * v) <= xScale) || !(Math.abs(dx * -v + dy * h) < yScale)) {
			return null;
		} else {
			// The ground height is the top face of the block.
			return pos.p[2] + zScale;
		}
	}

	
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		// pad must follow the scale, because both collision and the bounding-box getters use it.
		computePad();
	}

	
	@Override
	public float getZScale() {
		return zScale;
	}

	
	@Override
	public double getRotation() {
		return angle;
	}

	
	@Override
	public double getAxisX() {
		return 0;
	}

	
	@Override
	public double getAxisY() {
		return 0;
	}

	
	@Override
	public double getAxisZ() {
		return 1;
	}

	
	@Override
	public void setRotation(double rotation) {
		this.angle = (float) rotation;
		this.setHV();
	}

	
	@Override
	public void transformationChanged(byte mask) {
		// Only the low four mask bits force a render update.
		if ((mask & 15) != 0) {
			// A unit whose material no longer matches its texture is destroyed, so that
			// validateRenderUnits recreates it. Units that still match are only re-transformed.
			if (renderUnits[0] != null && !renderUnits[0].getRenderMaterial().matches(texture(0))) {
				renderUnits[0].destroy();
				renderUnits[0] = null;
			}
			if (renderUnits[1] != null && !renderUnits[1].getRenderMaterial().matches(texture(1))) {
				renderUnits[1].destroy();
				renderUnits[1] = null;
			}
			outdated = true;
		}
	}

	
	/** Forces eager update of the render units */
	@Override
	public void forceEagerEvaluation() {
		validateRenderUnits();
	}

	
	@Override
	public String getTextureDescription(int slot) {
		if (slot == 0) return "Walls";
		else return "Caps";
	}
	
	
	@Override
	public void setProportionalRepeat(int slot, boolean value) {
		proportionalRepeat[slot] = value;
	}
	
	
	@Override
	public boolean isProportionalRepeatEnabled(int slot) {
		return proportionalRepeat[slot];
	}
	
	
	@Override
	public double getMinimumX() {
		return pos.x() - pad;
	}


	
	@Override
	public double getMinimumY() {
		return pos.y() - pad;
	}


	
	@Override
	public double getMinimumZ() {
		return pos.z() - zScale;
	}


	
	@Override
	public double getMaximumX() {
		return pos.x() + pad;
	}


	
	@Override
	public double getMaximumY() {
		return pos.y() + pad;
	}


	
	@Override
	public double getMaximumZ() {
		return pos.z() + zScale;
	}


	@Override
	public void setMotionAxis(MotionAxis newMotionAxis) {
		motionAxis = newMotionAxis;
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
	public boolean hasDoubleSidedFaces() {
		return false;
	}


	@Override
	public byte getSonancyPriority() {
		return 0;
	}
	

	@Override
	public Sonancy getNoise(V3D normal, int aux) {
		// A normal more than about 45° from horizontal counts as a cap hit. 0.707 is cos 45°.
		if (Math.abs(normal.z()) > 0.707)
			return Sonancy.getSonancyFor(textures[1]); // caps texture
		else 
			return Sonancy.getSonancyFor(textures[0]); // walls texture
	}
	
	
	@Override
	public void destroy() {
		super.destroy();
		destroyRenderUnits();
	}
	
	
	/** Destroys the render units that have been allocated, and nulls them */
	public void destroyRenderUnits() {
		if (renderUnits[0] != null) {
			renderUnits[0].destroy();
			renderUnits[0] = null;
		}
		if (renderUnits[1] != null) {
			renderUnits[1].destroy();
			renderUnits[1] = null;
		}
		// Marked outdated so the next validation rebuilds both units.
		outdated = true;
	}
	
	
	public boolean isSolid() {
		return solid;
	}
	
	
	public boolean isTransparent() {
		return transparent;
	}
	
	
	public int getIllum() {
		return illum;
	}
}
