/*
 * A vertical rectangle of terrain that extends xScale each way along the horizontal direction x
 * and rises from pos.z to pos.z + 2·zScale. It registers itself with World as terrain on
 * construction and answers sphere collisions by clamping the probe to the nearest point on the
 * rectangle. Its drawing goes through a single RenderUnit from OpaqueGeometryBatcher, rebuilt
 * lazily whenever the outdated flag is set by motion, editor transforms or teardown. Editor
 * parameters reuse the VolZPlane.Parameters enum.
 */
package game.environment;

import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.MatrixStack;

import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.SP;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;
import mechanics.editor.TexturableImpl;

import util.Calc;
import util.V3D;

/**
 * A finite vertical plane, rotated about the Z-axis, that rises from its
 * position by twice its zScale.
 */
public class VolVPlane extends TexturableImpl implements RegisteredTerrain.MovableTerrain,
		Scaleable, Colorable, Placeable.Hideable, Texturable.ProportionalRepeatable, FixedRotateable,
		Customizable, RegisteredTerrain.UnobstructiveTerrain, RegisteredTerrain.NoisyTerrain, RenderUnitOwner {
	HPRF hpr = null;
	boolean keepHPR;

	/**
	 * Passed to the material as polygonOffset, and also reported as the sonancy priority.
	 */
	byte zOffset;

	float zScale;

	boolean isSolid;
	boolean isTransparent;
	boolean isReflective;
	private MotionAxis motionAxis = MotionAxis.NONE;
	private Obstruction unobstructive = Obstruction.NEAR_ONLY;

	/**
	 * Horizontal direction along the plane.
	 */
	public V3D x;

	/**
	 * Whether or not to use batched rendering.
	 */
	private final boolean batchedRendering;

	/**
	 * The render unit holding this plane's geometry.
	 */
	private RenderUnit renderUnit = null;

	/**
	 * The flag that indicates whether the render units should be replaced and
	 * reinitialized on the next frame.
	 */
	private boolean outdated = true;

	private boolean proportionalRepeat = false;

	/**
	 * Creates a vertical surface. The parameter xScale is half the length of
	 * the surface, zScale is half its height.
	 */
	public VolVPlane(V3D pos, @PN(value = "model") @SP.HPRF @SP.Filter(".*(?i)square(?-i).*") String modelName,
			@PN(value = "xScale(length/2)") float xScale,
			@PN(value = "zScale(height/2)") float zScale,
			@PN(value = "Color") @SP.Color float[] color,
			@PN(value = "Texture") @SP.Texture String textureName,
			@PN(value = "Angle") @SP.Angle float angle) {
		this(pos, modelName, xScale, zScale, color, textureName, angle, true);
	}

	/**
	 * Creates a vertical surface. The parameter xScale is half the length of
	 * the surface, zScale is half its height.
	 */
	public VolVPlane(V3D pos, @PN(value = "model") @SP.HPRF @SP.Filter(".*(?i)square(?-i).*") String modelName,
			@PN(value = "xScale(length/2)") float xScale,
			@PN(value = "zScale(height/2)") float zScale,
			@PN(value = "Color") @SP.Color float[] color,
			@PN(value = "Texture") @SP.Texture String textureName,
			@PN(value = "Angle") @SP.Angle float angle,
			@PN(value = "Batch Render") boolean batchedRendering) {
		super(pos, 1, 2147483636);
		this.batchedRendering = batchedRendering;
		// A named model is pinned, so selectModel leaves it alone even when the scale changes.
		this.keepHPR = modelName != null;
		if (modelName != null) {
			this.hpr = GFX.getHPRF(modelName);
		}
		this.angle = angle;
		this.xScale = xScale;
		this.yScale = 1;
		this.zScale = zScale;
		this.color = color;
		this.imageSpeed = 0;
		this.isSolid = true;
		this.isTransparent = false;
		this.isReflective = false;
		zOffset = 0;

		World.me.addTerrain(this);
		selectModel();

		// Unit direction matching the model's rotation by angle about −Z, so collision and
		// rendering agree on which way the plane runs.
		x = new V3D(Math.cos(angle), -Math.sin(angle), 0);

		if (textureName != null) {
			setTexture(0, GFX.tex(textureName), 0);
		}
	}

	/**
	 * This constructor leaves angle, color and textures at their inherited values and sets x
	 * straight to the X axis, so the plane starts along X.
	 */
	public VolVPlane(V3D pos, @PN(value = "xScale(length/2)") float xScale,
			@PN(value = "zScale(height/2)") float zScale) {
		super(pos, 1, 2147483636);
		batchedRendering = true;
		this.x = V3D.X.clone();
		keepHPR = false;
		this.xScale = xScale;
		this.yScale = 1;
		this.zScale = zScale;
		this.zOffset = 0;
		this.isSolid = true;
		this.isTransparent = false;

		World.me.addTerrain(this);
		selectModel();
	}

	/**
	 * Picks a finer tessellation as xScale + zScale grows, for example 600 + 700 = 1300 gives
	 * unitSquareTesselated2. Returns true only if the model reference actually changed, so callers
	 * can skip rebuilding the render unit.
	 */
	private boolean selectModel() {
		if (!keepHPR) {
			HPRF oldHPR = hpr;
			if (xScale + zScale < 1000) {
				hpr = GFX.unitSquare;
			} else if (xScale + zScale < 2000) {
				hpr = GFX.unitSquareTesselated2;
			} else if (xScale + zScale < 4000) {
				hpr = GFX.unitSquareTesselated4;
			} else if (xScale + zScale < 8000) {
				hpr = GFX.unitSquareTesselated8;
			} else {
				hpr = GFX.unitSquareTesselated16;
			}
			if (hpr != oldHPR) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean testCollision(SphereEntity e, V3D atPos, byte passIndex) {
		// Cheap reject first: a box padded by 256 on every side, using xScale for both X and Y
		// because a rotated plane never reaches farther than xScale horizontally from pos.
		if (atPos.x() < pos.x() - xScale - 256.0
				|| atPos.x() > pos.x() + xScale + 256.0
				|| atPos.y() < pos.y() - xScale - 256.0
				|| atPos.y() > pos.y() + xScale + 256.0
				|| atPos.z() < pos.z() - 256
				|| atPos.z() > pos.z() + zScale * 2 + 256)
			return false;

		// Projects the probe onto the plane's direction and clamps it to ±xScale. Level counts how
		// many axes were clamped: 0 inside the face, 1 on an edge, 2 at a corner. With xScale 100
		// and a projection of 150, dx becomes 100 and level 1.
		double dx = atPos.clone().sub(pos).dot(x);
		byte level = 0;
		if (dx < -xScale) {
			dx = -xScale;
			level++;
		} else if (dx > xScale) {
			dx = xScale;
			level++;
		}

		double z = atPos.z();
		if (z < pos.z()) {
			z = pos.z();
			level++;
		} else if (z > pos.z() + zScale * 2) {
			z = pos.z() + zScale * 2;
			level++;
		}

		// The contact point is pos moved dx along x with its height replaced by the clamped z,
		// which is the nearest point of the rectangle to the probe.
		return e.collisionBall(this, atPos, pos.clone().add(x, dx).z(z), 0,
				speed, null, true, 0.6, 0, null, 0.0, true, level, passIndex);
	}

	@Override
	public void step() {
		super.step();
		// A moving plane rebuilds its render transform each frame it has nonzero speed.
		if (!speed.isZero()) {
			outdated = true;
		}
	}

	@Override
	public void setVisible(boolean b) {
		if (visible != b) {
			this.visible = b;
			// Only batched units are toggled; an immediate-mode plane skips drawing through
			// validateRenderUnits instead.
			if (renderUnit != null && batchedRendering) {
				renderUnit.setEnabled(visible);
			}
		}
	}

	/**
	 * Does nothing while hidden or up to date. Otherwise it builds a fresh model matrix, texture
	 * matrix and material, and either creates the unit or retransforms the existing one.
	 */
	private void validateRenderUnits() {
		if (!visible) {
			return;
		}
		if (outdated) {
			OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;

			MatrixStack modelMatrix = new MatrixStack(1, "TmpMatrixM" + this);
			// The model is centred, so it is lifted by zScale to put its bottom edge at pos.z;
			// scaling by zScale then makes it 2·zScale tall.
			modelMatrix.translated(pos.x(), pos.y(), pos.z() + zScale);
			modelMatrix.rotatef(angle, 0, 0, -1);
			modelMatrix.scalef(xScale, 1, zScale);
			modelMatrix.rotatef(1.5707964F, -1, 0, 0);

			MatrixStack textureMatrix;
			if (textures[0] == null) {
				textureMatrix = null;
			} else {
				textureMatrix = new MatrixStack(1, "TmpMatrixT" + this);
				// Proportional repeat ties the texture scale to the plane's size divided by the
				// repeat counts, so the texture keeps its density when the plane is resized.
				// Otherwise the repeat counts are used directly.
				if (isProportionalRepeatEnabled(0)) {
					textureMatrix.scalef(getXScale()
							/ Calc.signedMax(hRepeat[0], 1), getZScale()
							/ Calc.signedMax(vRepeat[0], 1), 0);
				} else {
					textureMatrix.scalef(hRepeat[0], vRepeat[0], 0);
				}
			}

			Material mat = OpaqueGeometryBatcher.genMaterial(textures[0],
					(int) textureSubimages[0]);
			if (isReflective) {
				mat.illum = Material.Illum.REFLECTIVE.index;
			}
			mat.polygonOffset = zOffset;
			mat.doubleSided = true;
			mat.transparentFaces = Material.TransparencyMode.valueOf(isTransparent);

			// The unit is enabled at creation only when batched and visible.
			if (renderUnit == null) { // Create new units
				renderUnit = otb.putModel(this, hpr, batchedRendering
						&& visible, mat, color, modelMatrix, textureMatrix);
			} else { // Modify existing units
				renderUnit.setTransformation(modelMatrix, textureMatrix, mat,
						color);
			}
			outdated = false;
		}
	}

	@Override
	public void render() {
		validateRenderUnits();
		if (!batchedRendering) {
			// Non-batched planes draw their own unit each frame instead of leaving it to the
			// batcher.
			renderUnit.renderImmediate();
		}
	}

	@Override
	public boolean useBatchedRendering() {
		return batchedRendering;
	}

	@Override
	public RenderUnit[] getRenderUnits() {
		validateRenderUnits();
		return new RenderUnit[] { renderUnit };
	}

	@Override
	public void destroy() {
		super.destroy();
		destroyRenderUnits();
	}

	/**
	 * Unlike invalidateRenderUnits, this also marks the plane outdated so the next render or
	 * getRenderUnits call recreates the unit.
	 */
	public void destroyRenderUnits() {
		if (renderUnit != null) {
			renderUnit.destroy();
			renderUnit = null;
		}
		outdated = true;
	}

	/**
	 * This always returns null.
	 */
	@Override
	public Double getGround(V3D position) {
		return null;
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	public void transformationChanged(byte mask) {
		// When bit 2 is set the tessellation is rechosen, and the unit is discarded only if the
		// model changed, since a unit is bound to its model. When bit 4 is set, x is recomputed
		// from angle.
		if ((mask & 2) != 0) {
			if (selectModel()) {
				invalidateRenderUnits();
			}
		}
		if ((mask & 4) != 0) {
			x.set(Math.cos(angle), -Math.sin(angle), 0);
		}
		// Bits 0x18 also force the unit to be recreated rather than just retransformed.
		if (renderUnit != null
				&& (mask & 0x18) != 0) {
			invalidateRenderUnits();
		}
		// Any transform change at least refreshes the matrices on the next validation.
		outdated = true;
	}

	private void invalidateRenderUnits() {
		if (renderUnit != null) {
			renderUnit.destroy();
			renderUnit = null;
		}
	}

	/**
	 * Forces the validation of all GFX entities held by this entity instance.
	 */
	@Override
	public void forceEagerEvaluation() {
		validateRenderUnits();
	}

	@Override
	public String getTextureDescription(int slot) {
		return "Surface";
	}

	@Override
	public double getRotation() {
		return angle;
	}

	@Override
	public void setRotation(double rotation) {
		angle = (float) rotation;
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
	public void setParameterValue(Enum<?> propertyName, Object value)
			throws Operation.OperationFailedException {
		if (propertyName == VolZPlane.Parameters.SOLID) {
			boolean v = ((Boolean) value).booleanValue();
			// World registration follows the flag, changing only when the value actually flips, so
			// the plane is never added twice or removed when absent.
			if (!isSolid && v) {
				World.me.addTerrain(this);
				isSolid = true;
			} else if (isSolid && !v) {
				World.me.removeTerrain(this, null);
				isSolid = false;
			}
		} else if (propertyName == VolZPlane.Parameters.TRANSPARENT) {
			isTransparent = ((Boolean) value).booleanValue();
		} else if (propertyName == VolZPlane.Parameters.KEEP_MODEL) {
			this.keepHPR = ((Boolean) value).booleanValue();
		} else if (propertyName == VolZPlane.Parameters.MODEL) {
			this.hpr = GFX.getHPRF((String) value);
		} else if (propertyName == VolZPlane.Parameters.REFLECTIVE) {
			isReflective = ((Boolean) value).booleanValue();
		} else if (propertyName == VolZPlane.Parameters.Z_OFFSET) {
			zOffset = ((Byte) value).byteValue();
		}

	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == VolZPlane.Parameters.SOLID) {
			return isSolid;
		} else if (propertyName == VolZPlane.Parameters.TRANSPARENT) {
			return isTransparent;
		} else if (propertyName == VolZPlane.Parameters.KEEP_MODEL) {
			return this.keepHPR;
		} else if (propertyName == VolZPlane.Parameters.MODEL) {
			// Reads the name from hpr, so a model must be assigned before this is asked.
			return this.hpr.getName();
		} else if (propertyName == VolZPlane.Parameters.REFLECTIVE) {
			return this.isReflective;
		} else if (propertyName == VolZPlane.Parameters.Z_OFFSET) {
			return this.zOffset;
		} else {
			return null;
		}
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return VolZPlane.Parameters.values();
	}

	@Override
	public double getMinimumX() {
		return pos.x() - xScale;
	}

	@Override
	public double getMinimumY() {
		// Uses xScale for Y as well, for the same rotation-independent bound as the collision
		// pre-check.
		return pos.y() - xScale;
	}

	@Override
	public double getMinimumZ() {
		return pos.z();
	}

	@Override
	public double getMaximumX() {
		return pos.x() + xScale;
	}

	@Override
	public double getMaximumY() {
		return pos.y() + xScale;
	}

	@Override
	public double getMaximumZ() {
		return pos.z() + zScale * 2;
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
		this.unobstructive = obs;
	}

	@Override
	public byte getSonancyPriority() {
		// Reuses zOffset as the priority among overlapping noisy terrain.
		return zOffset;
	}

	@Override
	public Sonancy getNoise(V3D normal, int aux) {
		return Sonancy.getSonancyFor(textures[0]);
	}

	@Override
	public boolean isProportionalRepeatEnabled(int slot) {
		// One flag serves every slot; the slot argument is ignored.
		return this.proportionalRepeat;
	}

	@Override
	public void setProportionalRepeat(int slot, boolean value) {
		this.proportionalRepeat = value;
	}

	@Override
	public boolean hasDoubleSidedFaces() {
		return true;
	}
}
