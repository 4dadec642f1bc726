/*
 * Models an axis-aligned box terrain centred at pos, reaching xScale, yScale and zScale to each
 * side. Walls and caps each use their own texture slot with separate repeat, offset and
 * proportional-repeat settings. Drawing goes through the shared opaque batcher.
 * validateRenderUnits builds model and texture matrices and creates or updates the two render
 * units, but only when marked outdated or while moving. transformationChanged marks the block
 * outdated and drops units whose material no longer matches. Collision clamps the entity's centre
 * into the box to find the nearest contact point. The constructor registers the block as terrain.
 */
package game.environment;

import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.MatrixStack;

import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;
import mechanics.editor.TexturableImpl;

import util.Calc;
import util.V3D;

/** An axis-aligned box terrain block with separately textured walls and caps. */
public class VolAxisBlock extends TexturableImpl implements RegisteredTerrain.MovableTerrain, Scaleable, Colorable, Placeable.Hideable, Texturable.ProportionalRepeatable, Texturable.TextureOffsettable, RegisteredTerrain.NoisyTerrain, RegisteredTerrain.UnobstructiveTerrain, RenderUnitOwner {
	
	/**
	 * Slot indices into textures, repeats, offsets, proportionalRepeat and renderUnits.
	 */
	public static final byte TEXTURE_SLOT_WALLS = 0, TEXTURE_SLOT_CAPS = 1;
	
	public float zScale;
	private boolean proportionalRepeat[] = new boolean[2];
	private MotionAxis motionAxis;
	private Obstruction unobstructive;
	/**
	 * Starts true so the first validation builds both render units.
	 */
	private boolean outdated = true;
	/**
	 * Index 0 holds walls and 1 holds caps; each stays null until built or after being destroyed.
	 */
	private RenderUnit renderUnits[] = new RenderUnit[2];
	float hOffset[], vOffset[];
	
	public VolAxisBlock(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale, MotionAxis motionAxis) {
		super(pos, 2, 2147483636);
		this.motionAxis = motionAxis;
		this.unobstructive = Obstruction.NEAR_ONLY;
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		hOffset = new float[2];
		vOffset = new float[2];
		World.me.addTerrain(this);
	}
	
	public VolAxisBlock(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale) {
		this(pos, xScale, yScale, zScale, MotionAxis.NONE);
	}
	
	public VolAxisBlock(V3D pos, @PN("scale") float scale) {
		this(pos, scale, scale, scale);
	}
	
	public VolAxisBlock(V3D pos) {
		// Default half-extent 32, giving a box 64 units wide along each axis.
		this(pos, 32);
	}
	
	@Override
	public boolean testCollision(SphereEntity entity, V3D atPos, byte passIndex) {
		// Cheap rejection when the centre lies farther than half-extent plus radius plus padding
		// along any one axis.
		if (Math.abs(atPos.x() - pos.x()) > xScale + entity.radius + entity.padding || 
			Math.abs(atPos.y() - pos.y()) > yScale + entity.radius + entity.padding ||
			Math.abs(atPos.z() - pos.z()) > zScale + entity.radius + entity.padding)
			return false;
		byte[] clamps = new byte[1];
		// Each coordinate is clamped into the box, giving the nearest point on or in it. clamps[0]
		// is shared by the three calls, and is lowered by one when positive before being passed to
		// collisionBall.
		double x = Calc.limit(atPos.x(), pos.x() - xScale, pos.x() + xScale, clamps, (byte) 0);
		double y = Calc.limit(atPos.y(), pos.y() - yScale, pos.y() + yScale, clamps, (byte) 0);
		double z = Calc.limit(atPos.z(), pos.z() - zScale, pos.z() + zScale, clamps, (byte) 0);
		if (clamps[0] > 0)
			clamps[0]--;
		// Unlike a passive reject, this returns collisionBall's own result, with the block's speed
		// as the contact velocity.
		return entity.collisionBall(this, atPos, new V3D(x, y, z), 0, speed, null, true, 0.6, 0, null, 0, true, clamps[0], passIndex);
	}
	
	@Override
	public void step() {
		super.step();
	}
	
	public void validateRenderUnits() {
		if (!visible)
			return;
		// A moving block is rebuilt on every call, because its interpolated position changes each
		// frame even when nothing else does.
		if (outdated || !speed.isZero()) {
			OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
			MatrixStack modelMatrix = new MatrixStack(1, "TmpMatrixM" + this);
			if (speed.isZero()) {
				modelMatrix.translatef((float) pos.p[0], (float) pos.p[1], (float) pos.p[2]);
			} else {
				// Example: t 0.5, lastPos.x 0, pos.x 10 places the model at x 5.
				float t = gameState.interp();
				modelMatrix.translatef(
						(float) (pos.p[0] * t + lastPos.p[0] * (1 - t)), 
						(float) (pos.p[1] * t + lastPos.p[1] * (1 - t)), 
						(float) (pos.p[2] * t + lastPos.p[2] * (1 - t)));
			}
			modelMatrix.scalef(xScale, yScale, zScale);
			MatrixStack textureMatrix = new MatrixStack(1, "TmpMatrixT1" + this);
			textureMatrix.translatef(hOffset[0], vOffset[0], 0);
			// Proportional repeat ties texture scale to block size. The wall u scale is the larger
			// horizontal half-extent over the repeat, so xScale 64, yScale 32 and a divisor of 16
			// give 4.
			if (proportionalRepeat[0])
				textureMatrix.scalef(Math.max(xScale, yScale) / Calc.signedMax(hRepeat[0], 1f), zScale / Calc.signedMax(vRepeat[0], 1f), 0);
			else
				textureMatrix.scalef(hRepeat[0], vRepeat[0], 0);
			// Created once through the batcher, then updated in place on later rebuilds.
			if (renderUnits[0] == null)
				renderUnits[0] = otb.putModel(this, GFX.unitCubeWalls, visible, textures[0], (int) textureSubimages[0], color, modelMatrix, textureMatrix);
			else
				renderUnits[0].setTransformation(modelMatrix, textureMatrix, textures[0], (int) textureSubimages[0], color);
			// Caps get a fresh texture matrix but share the same model matrix as the walls.
			textureMatrix = new MatrixStack(1, "TmpMatrixT2" + this);
			textureMatrix.translatef(hOffset[1], vOffset[1], 0);
			if (proportionalRepeat[1])
				textureMatrix.scalef(xScale / Calc.signedMax(hRepeat[1], 1f), yScale / Calc.signedMax(vRepeat[1], 1f), 0);
			else
				textureMatrix.scalef(hRepeat[1], vRepeat[1], 0);
			if (renderUnits[1] == null)
				renderUnits[1] = otb.putModel(this, GFX.unitCubeCaps, visible, textures[1], (int) textureSubimages[1], color, modelMatrix, textureMatrix);
			else
				renderUnits[1].setTransformation(modelMatrix, textureMatrix, textures[1], (int) textureSubimages[1], color);
			outdated = false;
		}
	}
	
	@Override
	public void render() {
		// Drawing itself is done by the batcher; this only keeps the units current.
		validateRenderUnits();
	}
	
	@Override
	public void setVisible(boolean show) {
		if (visible == show)
			return;
		visible = show;
		// Existing units are only enabled or disabled, not rebuilt.
		if (renderUnits != null && useBatchedRendering())
			RenderUnit.setEnabled(renderUnits, visible);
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

	@Override
	public Double getGround(V3D position) {
		// The footprint test is strict on all four edges. Any point above the centre inside it
		// gets the top face height, for example pos.z 0 and zScale 32 give 32.
		if (position.x() > pos.x() - xScale && position.x() < pos.x() + xScale && position.y() > pos.y() - yScale && position.y() < pos.y() + yScale && position.z() > pos.z()) {
			return pos.p[2] + zScale;
		}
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
		// A unit whose material no longer matches its slot's texture is destroyed, so the next
		// validation creates it anew. Units that still match are updated in place once outdated is
		// set.
		if ((mask & 0xf) != 0) {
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
	
	@Override
	public void forceEagerEvaluation() {
		validateRenderUnits();
	}
	
	@Override
	public String getTextureDescription(int slot) {
		if (slot == TEXTURE_SLOT_WALLS)
			return "Walls";
		return "Caps";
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
	public byte getSonancyPriority() {
		return 0;
	}
	
	@Override
	public Sonancy getNoise(V3D normal, int aux) {
		// Normals steeper than about 45° from horizontal count as caps, others as walls.
		if (Math.abs(normal.z()) > 0.707) {
			return Sonancy.getSonancyFor(textures[1]);
		} else {
			return Sonancy.getSonancyFor(textures[0]);
		}
	}
	
	@Override
	public void destroy() {
		super.destroy();
		destroyRenderUnits();
	}
	
	public void destroyRenderUnits() {
		if (renderUnits[0] != null) {
			renderUnits[0].destroy();
			renderUnits[0] = null;
		}
		if (renderUnits[1] != null) {
			renderUnits[1].destroy();
			renderUnits[1] = null;
		}
		// Forces a full rebuild on the next validateRenderUnits call.
		outdated = true;
	}
	
	@Override
	public boolean hasDoubleSidedFaces() {
		return false;
	}
	
	@Override
	public void setOffset(int slot, float hOffset, float vOffset) {
		// Slot must be 0 or 1; any other index throws from the two-element arrays.
		this.hOffset[slot] = hOffset;
		this.vOffset[slot] = vOffset;
	}
	
	@Override
	public float getHOffset(int slot) {
		return hOffset[slot];
	}
	
	@Override
	public float getVOffset(int slot) {
		return vOffset[slot];
	}
}
