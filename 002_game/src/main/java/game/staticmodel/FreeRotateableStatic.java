/*
 * Handles plain-material settings, render mode and editor parameters the same way as
 * FixedRotateableStatic, but takes its rotation, spin and transform from FreeSpinnableImpl.
 * Transform and visual masks arrive through transformationChangedExt and mark the current
 * RenderStrategy outdated. forceEagerEvaluationExt validates that strategy. Texture, visibility
 * and parameter changes are forwarded to the strategy, which rebuilds its matrices or render units
 * on the next validation.
 */
package game.staticmodel;

import game.FreeSpinnableImpl;
import game.rendering.RenderUnit;

import graphics.BlendMode;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Tex;

import mechanics.FreeSpinnable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Operation;

import util.V3D;

/**
 * Static object that can be freely rotated and spun, rendered through a {@link RenderStrategy}.
 *
 */
public abstract class FreeRotateableStatic extends FreeSpinnableImpl implements Static, FreeRotateable, FreeSpinnable {

	protected float hRepeat = 1.0f;
	protected float vRepeat = 1.0f;

	protected boolean doublesided = false;
	protected Material.TransparencyMode transparencyMode = Material.TransparencyMode.OFF;

	protected boolean shadeless = false;
	
	protected RenderMode renderMode;
	protected RenderStrategy renderStrat;	
	
	public FreeRotateableStatic(V3D pos, RenderMode renderMode) {
		// Batched objects start at a different depth; setRenderMode sets that depth again when
		// switching to BATCHED.
		super(pos, (renderMode == RenderMode.BATCHED) ? 2147483636 : 1610579966, 0);
		bm = BlendMode.NORMAL;
		imageSpeed = 0;
		
		setRenderMode(renderMode);
	}
	
	
	protected void setRenderMode(RenderMode renderMode) { // Change render mode, dropping the old strategy
		// The field starts null, so the constructor's call builds the first strategy for a
		// non-null mode; an unchanged mode keeps the current strategy.
		if (this.renderMode != renderMode) {
			// The old strategy is invalidated before replacement, so a batched strategy destroys
			// its render units.
			if (renderStrat != null) renderStrat.invalidate();
			this.renderMode = renderMode;
			renderStrat = renderMode.makeRenderStrategy(this);
			
			if (renderMode == RenderMode.BATCHED) {
				setDepth(2147483636);
			}
		}
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// The strategy is invalidated after the entity teardown, so a batched strategy releases
		// its render units.
		renderStrat.invalidate();
	}
	
	@Override
	public void step() {
		int oldImg = (int) image;
		super.step();
		// Only a change of the integer frame counts: image going from 3.4 to 3.9 notifies nothing,
		// while 3.9 to 4.1 notifies both slots.
		if (oldImg != (int) image) {
			renderStrat.modelOrMaterialChanged(0);
			renderStrat.modelOrMaterialChanged(1);
		}
	}
	
	

	@Override
	protected void transformationChangedExt(byte mask) {
		// Low three bits: transform changes; bit 3: visual change
		if ((mask & 7) != 0) {
			renderStrat.transformChanged();
		}
		// Mask 8 alone marks only the texture side outdated, and mask 1 alone marks only the
		// modelview side.
		if ((mask & 8) != 0) {
			renderStrat.visualChanged();
		}
	}
	
	@Override
	public void loadTransform(MatrixStack target) {
		// Delegates to FreeSpinnableImpl unchanged.
		super.loadTransform(target);
		
	}
	
	@Override
	public void loadTransform() {
		super.loadTransform();
	}	

	
	// *********** RENDERABLE ***********
	
	@Override
	protected void forceEagerEvaluationExt() {
		// Brings the current strategy's matrices and render units up to date.
		renderStrat.validate();
	}

	@Override
	public boolean isMoving() {
		// True with any speed or spin; a matrix strategy then rebuilds its modelview on each
		// validation.
		return (speed.isZero() && spin == 0) ? false : true;
	}	
	
	@Override
	public boolean isDoublesided() {
		return doublesided;
	}

	@Override
	public boolean isShadeless() {
		return shadeless;
	}

	@Override
	public Material.TransparencyMode getTransparencyMode() {
		return transparencyMode;
	}

	@Override
	public BlendMode getBlendMode() {
		return bm;
	}

	@Override
	public void setTexture(int slot, Tex newTexture, int subImage) {
		// slot ignored, plain materials only have 1 texture
		if (newTexture != tex || subImage != image) {
			// Only slots that use the generated material depend on tex and image, so only they are
			// notified, and this happens before the new values are stored.
			if (useGenMaterial(0)) {
				renderStrat.modelOrMaterialChanged(0);
			}
			if (useGenMaterial(1)) {
				renderStrat.modelOrMaterialChanged(1);
			}
		}
		tex = newTexture;
		image = subImage;
	}

	@Override
	public Tex getTexture(int slot) {
		return tex;
	}

	@Override
	public int getSubImage(int slot) {
		// Truncates the float frame, so 2.7 reads as 2.
		return (int) image;
	}
	
	@Override
	public boolean allowTextureNull(int slot) {
		return true;
	}

	@Override
	public String getTextureDescription(int slot) {
		return "Plain material texture";
	}

	@Override
	public int getNumTextureSlots() {
		return 1;
	}
	
	@Override
	public String getTextureFilter() {
		return null;
	}

	@Override
	public void setRepeat(int slot, float hRepeat, float vRepeat) {
		this.hRepeat = hRepeat;
		this.vRepeat = vRepeat;
	}
		
	@Override
	public float getHRepeat(int slot) {
		return hRepeat;
	}

	@Override
	public float getVRepeat(int slot) {
		return vRepeat;
	}

	@Override
	public void setImageSpeed(int slot, float imageSpeed) {
		this.imageSpeed = imageSpeed;
	}

	@Override
	public float getImageSpeed(int slot) {
		return imageSpeed;
	}
	
	@Override
	public void setVisible(boolean b) {
		if (visible != b) {
			// Only an actual change reaches the strategy, which toggles its render units.
			visible = b;
			renderStrat.setVisible(b);
		}
	}
	
	@Override
	public boolean useBatchedRendering() {
		if (renderMode == RenderMode.BATCHED) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public RenderUnit[] getRenderUnits() {
		// Validates first, so the units reflect every change flagged since the last call.
		forceEagerEvaluation();
		return renderStrat.getRenderUnits();
	}
	
	@Override
	public void render() {
		forceEagerEvaluation();
		renderStrat.render();
	}

	
	// *********** PARAMETRIC ***********
	
	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		// Which parameters are editable depends on the current strategy; a BatchedStrategy reports
		// BLEND_MODE and SHADELESS as unsupported.
		return renderStrat.isSupported((Parameters) propertyName);
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		switch ((Parameters) propertyName) {
		case RENDER_MODE:
			return renderMode;
		case DOUBLESIDED:
			return doublesided;
		case SHADELESS:
			return shadeless;
		case TRANSPARENCY:
			return transparencyMode;
		case BLEND_MODE:
			return bm;
		}
		// Returns null for any constant not handled above.
		return null;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
			throws Operation.OperationFailedException {
		switch ((Parameters) propertyName) {
		case RENDER_MODE:
			// Returns early, because setRenderMode replaces the strategy instead of notifying
			// slots.
			setRenderMode((RenderMode) value);
			return;
		case DOUBLESIDED:
			// A value of the wrong type throws ClassCastException, and a null Boolean throws
			// NullPointerException when unboxed.
			doublesided = (Boolean) value;
			break;
		case SHADELESS:
			shadeless = (Boolean) value;
			break;
		case TRANSPARENCY:
			transparencyMode = (Material.TransparencyMode) value;
			break;
		case BLEND_MODE:
			bm = (BlendMode) value;
			break;
		default:
			return;
		}
		
		// Each handled material setting notifies both slots, since either slot may use the
		// generated material.
		renderStrat.modelOrMaterialChanged(0);
		renderStrat.modelOrMaterialChanged(1);
	}

}
