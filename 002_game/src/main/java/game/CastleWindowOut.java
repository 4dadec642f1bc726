/*
 * An editor-placeable window decoration that draws a fixed model through the opaque geometry
 * batcher and keeps an invisible, non-obstructing VolZBlock sized to the model's bounds. The Type
 * enum turns each variant's min and max corners into a center offset and half extents. The
 * constructor caches rotation cosines, then builds the block from them. Transform changes mark the
 * render units outdated and move, scale or turn the block. render, getRenderUnits and
 * forceEagerEvaluation rebuild the transform lazily. destroy frees the render units and the block,
 * and revive recreates the block.
 */
package game;

import game.environment.VolZBlock;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.MatrixStack;
import graphics.Model;

import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.SectionMask;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.V3D;

public class CastleWindowOut extends Entity implements Placeable, FixedRotateable,
		Scaleable, RenderUnitOwner {
	public enum Type {
		V_HEX(-0.016f, -0.02133f, 0.0f, 0.016f, -0.01067f, 0.128f, "castleWindow1Out.obj"),
		V_OCT(-0.02f, 0.0f, -0.064f, 0.02f, 0.008f, 0.064f, "castleWindow2Out.obj"), DUO(
				-0.02f, 0.0f, -0.02f, 0.02f, 0.008f, 0.02f, "castleWindow3Out.obj"), H_QUAD(
				-0.036f, 0.0f, -0.02f, 0.036f, 0.008f, 0.02f, "castleWindow4Out.obj"), HV_48(
				-0.036f, 0.0f, -0.064f, 0.036f, 0.008f, 0.064f, "castleWindow5Out.obj");

		public final float mx, my, mz, hw, hd, hh;
		public final Model model;

		/**
		 * Arguments are the min corner (x, y, z) and max corner (xx, yy, zz) in model units; for
		 * V_OCT, x from -0.02 to 0.02 gives mx 0 and hw 0.02, and z from -0.064 to 0.064 gives hh
		 * 0.064.
		 */
		Type(final float x, final float y, final float z, final float xx, final float yy,
				final float zz, final String model){
			mx = 0.5f * (x + xx);
			my = 0.5f * (y + yy);
			mz = 0.5f * (z + zz);
			hw = 0.5f * (xx - x);
			hd = 0.5f * (yy - y);
			hh = 0.5f * (zz - z);
			this.model = StaticModel.procureStaticModel(model);
		}
	}

	/**
	 * Stays null until the first validation while visible; destroyRenderUnits destroys the array
	 * and resets it to null.
	 */
	private RenderUnit[] renderUnits = null;
	private boolean outdated = true;
	VolZBlock block;
	/**
	 * Cosine and negated sine of angle, cached by setHV; blockPos reads them, so they must be
	 * refreshed whenever angle changes.
	 */
	protected double h, v;
	protected float zScale;
	public final Type type;

	public CastleWindowOut(final V3D pos, final Type type){
		super(pos, 2147483636);
		this.type = type;
		// With the default scale of 1000, the V_OCT block's half height is 1000 * 0.064 = 64.
		xScale = 1000;
		yScale = 1000;
		zScale = 1000;
		// setHV must run before createAux because blockPos reads h and v.
		setHV();
		createAux();
	}

	private void setHV() {
		h = Math.cos(angle);
		v = -Math.sin(angle);
	}

	private void createAux() {
		// The null check means revive rebuilds the block only after destroy has cleared it.
		if (block == null) {
			block = new VolZBlock(blockPos(new V3D(), 0d), xScale * type.hw, yScale
					* type.hd, zScale * type.hh, MotionAxis.NONE, false);
			block.setObstruction(Obstruction.IGNORE);
			block.setRotation(angle);
			// 4 = rotation
			block.transformationChanged((byte) 4);
			block.setSectionMask(getSectionMask());
			block.visible = false;
		}
	}

	/**
	 * Writes into mod and returns it: rotates the scaled (mx, my + yOffset) offset by angle and
	 * adds mz unrotated; at angle 0 (h = 1, v = 0) the offset is simply (mx * xScale, my * yScale
	 * + yOffset, mz * zScale).
	 */
	private V3D blockPos(final V3D mod, final double yOffset) {
		return mod.set(pos).add(h * type.mx * xScale - v * (type.my * yScale + yOffset),
				v * type.mx * xScale + h * (type.my * yScale + yOffset), type.mz * zScale);
	}

	@Override
	public void setSectionMask(final SectionMask mask) {
		super.setSectionMask(mask);
		if (block != null) {
			block.setSectionMask(mask);
		}
	}

	@Override
	public double getRotation() {
		return angle;
	}

	@Override
	public void setRotation(final double rotation) {
		// Only angle and h, v change here; the block and the render units follow once
		// transformationChanged is called with bit 4.
		this.angle = (float) rotation;
		setHV();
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
	public void setScale(final float xScale, final float yScale, final float zScale) {
		// Like rotation, new scales reach the block and the render units only through
		// transformationChanged with bit 2.
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override
	public float getZScale() {
		return zScale;
	}

	private void validateRenderUnits() {
		// Invisible windows leave outdated set, so the first visible call builds the units.
		if (!visible) return;
		if (outdated) {
			final MatrixStack modelMatrix = new MatrixStack(1, "TmpM");
			modelMatrix.translated(pos.x(), pos.y(), pos.z());
			// Turns about negative Z, matching the negated sine used in setHV.
			modelMatrix.rotatef(angle, 0.0f, 0.0f, -1.0f);
			modelMatrix.scalef(xScale, yScale, zScale);
			final OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
			if (renderUnits == null) {
				// The first build registers the model with the batcher; later updates only replace
				// the transform of the existing units.
				renderUnits = otb.putModel(this, type.model, true, modelMatrix, null);
			} else {
				RenderUnit.setTransformation(renderUnits, modelMatrix, null,
						type.model.getFaceMaterials(), null);
			}
			outdated = false;
		}
	}

	@Override
	public void render() {
		validateRenderUnits();
	}

	private void destroyRenderUnits() {
		if (this.renderUnits != null) {
			for (final RenderUnit r : renderUnits)
				r.destroy();
			renderUnits = null;
		}
		outdated = true;
	}

	@Override
	public void destroy() {
		super.destroy();
		destroyRenderUnits();
		if (block != null) {
			block.destroy();
			block = null;
		}
	}

	@Override
	public void revive() {
		super.revive();
		createAux();
	}

	@Override
	public void transformationChanged(final byte mask) {
		// bits: 1 = position, 2 = scale, 4 = rotation
		if ((mask & 7) != 0) {
			if (block != null) {
				if ((mask & 2) != 0)
					block.setScale(xScale * type.hw, yScale * type.hd, zScale * type.hh);
				if ((mask & 4) != 0)
					block.setRotation(angle);
				// The block center is recomputed for any of the three bits, because scale and
				// rotation also move the rotated center offset.
				blockPos(block.pos, 0.0);
				block.transformationChanged((byte) (mask & 7));
			}
			outdated = true;
		}
	}

	@Override
	public void forceEagerEvaluation() {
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
}
