/*
 * Draws a rail cart's pillar model through the cart's transformation and copies the cart's
 * position into its own at each end step. The model is procured through StaticModel on
 * construction and revival and released on destruction, so render relies on the entity not being
 * destroyed at that moment. Constructing a pillar also marks the parent cart walkable.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Model;

/**
 * Renders the pillar model of a rail cart and follows the cart's position.
 */
public class RailCartPillar extends Entity {
	RailCart parent;
	Model model;
	String modelName;
	
	public RailCartPillar(RailCart parent) {
		this(parent, "railCartPillar.obj");
	}
	
	public RailCartPillar(RailCart parent, String modelName) {
		super(parent.pos.clone(), parent.getDepth(), 0);
		setSectionMask(parent.getSectionMask());
		this.parent = parent;
		this.modelName = modelName;
		parent.isWalkable = true;
		validateModel();
	}
	
	private void validateModel() {
		// The null check keeps a repeated revive from procuring a second model without releasing
		// the first.
		if (model == null) {
			model = StaticModel.procureStaticModel(modelName);
		}
	}
	
	
	private void invalidateModel() {
		if (model != null) {
			StaticModel.releaseStaticModel(model);
		}
		model = null;
	}
	
	
	@Override
	public void destroy() {
		super.destroy();
		invalidateModel();
	}
	@Override
	public void revive() {
		super.revive();
		validateModel();
	}
	
	
	@Override
	public void step() {
		super.step();
	}

	@Override
	public void endStep() {
		super.endStep();
		pos.set(parent.pos);
	}
	
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		// The transform comes from the parent cart, built from this pillar's iPos(), which endStep
		// keeps equal to the cart's position.
		gl.glMultMatrixf(parent.createTransformation(iPos()), 0);
		model.render();
		gl.glPopMatrix();
	}

	
}
