/*
 * Keeps a static object's rotation about one axis, its plain-material settings and its render
 * mode, and passes every change to the RenderStrategy that the mode creates. Each tick, beginStep
 * saves the angle, then step advances it by spin and notifies the material slots when the integer
 * frame changes. render and getRenderUnits validate the strategy before it is read. Transform and
 * visual changes arrive as a bit mask and only mark the strategy outdated, so the strategy
 * rebuilds its matrices or units later, during validation. Editor parameters are read and written
 * through the Parameters enum, and each handled material write notifies slots 0 and 1.
 */
package game.staticmodel;

import game.Entity;
import game.rendering.RenderUnit;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Tex;

import main.Scene;

import mechanics.FixedSpinnable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Operation;

import util.V3D;

/**
 * Static object that rotates about a fixed axis, rendered through a {@link RenderStrategy}.
 *
 */
public abstract class FixedRotateableStatic extends Entity implements Static, FixedRotateable, FixedSpinnable {

	public float zScale = 1.0f;

	protected float hRepeat = 1.0f;
	protected float vRepeat = 1.0f;
	
	protected boolean doublesided = false;
	protected Material.TransparencyMode transparencyMode = Material.TransparencyMode.OFF;

	protected boolean shadeless = false;
	
	protected RenderMode renderMode;
	protected RenderStrategy renderStrat;
	
	protected V3D rotationAxis;

	/**
	 * Angle at the start of the current tick, set in beginStep; loadTransform blends it with angle
	 * while spin is non-zero.
	 */
	protected float lastAngle = 0.0f;
	protected double spin = 0.0;
	
	public FixedRotateableStatic(V3D pos, V3D rotationAxis, RenderMode renderMode) {
		// Batched objects start at a different depth than forward-rendered ones; setRenderMode
		// sets the batched value again when switching to BATCHED.
		super(pos, (renderMode == RenderMode.BATCHED) ? 2147483636 : 1610579966, 0);
		this.rotationAxis = rotationAxis;
		bm = BlendMode.NORMAL;
		imageSpeed = 0;
		
		setRenderMode(renderMode);
	}
	
	protected void setRenderMode(RenderMode renderMode) { // Change render mode, dropping the old strategy
		// The field starts null, so the constructor's call builds the first strategy for a
		// non-null mode; choosing the current mode again keeps the existing strategy.
		if (this.renderMode != renderMode) {
			// The old strategy is invalidated before it is replaced, so a batched strategy
			// destroys its render units.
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
		// its render units when the object goes away.
		renderStrat.invalidate();
	}
	
	@Override
	public void transformationChanged(byte mask) {
		// Low three bits: transform changes; bit 3: visual change
		if ((mask & 7) != 0) {
			// For example, mask 9 sets bit 0 and bit 3, so both the modelview side and the texture
			// side of the strategy are marked outdated.
			renderStrat.transformChanged();
		}
		if ((mask & 8) != 0) {
			renderStrat.visualChanged();
		}
	}

	
	// *********** SPINNABLE ***********
	
	@Override
	public void setSpin(double spin) {
		this.spin = spin;
	}

	@Override
	public double getSpin() {
		return spin;
	}

	@Override
	public void setRotation(double rotation) {
		angle = (float) rotation;
	}

	@Override
	public double getRotation() {
		return angle;
	}
	
	
	// *********** FIXED ROTATEABLE ***********
	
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
	public double getAxisX() {
		return rotationAxis.x();
	}

	@Override
	public double getAxisY() {
		return rotationAxis.y();
	}

	@Override
	public double getAxisZ() {
		return rotationAxis.z();
	}
		
	
	// *********** ENTITY ***********

	@Override
	public void beginStep() {
		// Saved before super.beginStep, so lastAngle holds the angle from before this tick's step.
		lastAngle = angle;
		super.beginStep();
	}
	
	@Override
	public void step() {
		int oldImg = (int) image;
		super.step();
		// Spin is added each tick and the result is wrapped to one turn: angle 6.2 with spin 0.2
		// gives 6.4 % 6.2832 = 0.1168. A negative sum stays negative, because Java's remainder
		// keeps the sign of the dividend.
		angle = (float) ((angle + spin) % (float) (Math.PI * 2));
		// Only a change of the integer frame of image during super.step counts; in that case both
		// slots are notified so that generated materials pick up the new sub-image.
		if (oldImg != (int) image) {
			renderStrat.modelOrMaterialChanged(0);
			renderStrat.modelOrMaterialChanged(1);
		}
	}
	
	@Override
	public void loadTransform(MatrixStack target) {
		// A still object uses pos as it is; a moving one uses iPos().
		V3D ipos = (speed.isZero()) ? pos : iPos();
		// With spin, the drawn angle is blended by Scene.interp: lastAngle 1.0, angle 2.0 and
		// interp 0.25 give 1.25. Without spin, angle is used directly.
		float renderAngle = spin == 0 ? angle : (angle * Scene.interp + lastAngle * (1 - Scene.interp));
		target.translated(ipos.x(), ipos.y(), ipos.z());
		if (rotationAxis != null) {
			// The angle is negated and passed to MatrixStack.rotated without conversion, while the
			// GL path below converts it to degrees.
			target.rotated(-renderAngle, rotationAxis.x(), rotationAxis.y(), rotationAxis.z());
		}
		target.scalef(xScale, yScale, zScale);
		
	}
	
	@Override
	public void loadTransform() {
		V3D ipos = (speed.isZero()) ? pos : iPos();
		float renderAngle = spin == 0 ? angle : (angle * Scene.interp + lastAngle * (1 - Scene.interp));
		// The order is translate, rotate, then scale, so in fixed-function GL the scale reaches
		// the vertices first, then the rotation, then the translation.
		GFX.gl.glTranslated(ipos.x(), ipos.y(), ipos.z());
		if (rotationAxis != null) {
			// Radians to degrees, negated
			GFX.gl.glRotated(-57.29578F * renderAngle, rotationAxis.x(), rotationAxis.y(), rotationAxis.z());
		}
		GFX.gl.glScalef(xScale, yScale, zScale);
	}

	
	// *********** RENDERABLE ***********
	
	@Override
	public void forceEagerEvaluation() {
		renderStrat.validate();
	}

	@Override
	public boolean isMoving() {
		// Moving means non-zero speed or non-zero spin; a matrix strategy recomputes its modelview
		// on every validation while this holds.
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
			// Only slots that use the generated material depend on tex and image. They are
			// notified before the new values are stored, which works because BatchedStrategy and
			// ForwardStrategy only drop cached data or set flags here and read the texture on the
			// next validation.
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
		// The float frame is truncated, so image 2.7 reads as sub-image 2.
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
			visible = b;
			
			// Only a real change reaches the strategy, which enables or disables its render units.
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
		// Validates first, so the returned units reflect every change flagged since the last call.
		forceEagerEvaluation();
		return renderStrat.getRenderUnits();
	}

	@Override
	public void render() {
		// Validates first, so the strategy draws from the current matrices and model.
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
		// Returns null for any Parameters constant not handled above.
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
			// Unhandled parameters change nothing and notify nothing.
			return;
		}
		
		// Every handled material setting notifies both slots, since either slot may use the
		// generated material.
		renderStrat.modelOrMaterialChanged(0);
		renderStrat.modelOrMaterialChanged(1);
	}

}
