/*
 * Interface for placeable static scene objects that combines editor capabilities with the
 * rendering hooks a RenderStrategy calls back into. RenderMode picks which strategy renders an
 * object, and Parameters names the material properties whose support a strategy reports through
 * isSupported. Model and material queries take a detail level; the volatile strategy passes 0 for
 * objects in detail range and 1 otherwise.
 */
package game.staticmodel;

import game.EffectDepthUnmasker;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.BlendMode;
import graphics.Material;
import graphics.MatrixStack;

import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

public interface Static extends Placeable.DepthPlaceable, Placeable.Hideable, Scaleable,
Colorable, Texturable.TextureRepeatable, Texturable.TextureAnimatable, RenderUnitOwner, Customizable{
	String PLAIN_MATERIAL = "Plain";
	
	public static enum Parameters{
		RENDER_MODE, DOUBLESIDED, SHADELESS, TRANSPARENCY, BLEND_MODE;
	}
	
	public static enum RenderMode{
		/**
		 * Each constant is a factory, so switching an object's mode means building a fresh
		 * strategy bound to that object.
		 */
		FORWARD(){public RenderStrategy makeRenderStrategy(Static obj){return new ForwardStrategy(obj);}},
		BATCHED(){public RenderStrategy makeRenderStrategy(Static obj){return new BatchedStrategy(obj);}},
		VOLATILE(){public RenderStrategy makeRenderStrategy(Static obj){return new VolatileStrategy(obj);}};
		
		public abstract RenderStrategy makeRenderStrategy(Static obj);
	}
	
	public void forceEagerModelEvaluation();
	public void loadTransform();
	public void loadTransform(MatrixStack matrix);
	public boolean isMoving();
	
	public boolean useGenMaterial(int detail);
	public boolean isDoublesided();
	public boolean isShadeless();
	public Material.TransparencyMode getTransparencyMode();
	public BlendMode getBlendMode();
	
	public Material[] getFaceMaterials(int detail);
	
	public boolean hasModel(int detail);
	public void forwardRenderModel(int detail);
	
	public RenderUnit[] genRenderUnits(Material[] mats, MatrixStack mv, MatrixStack rot);
	public void putVolatile(int detail, EffectDepthUnmasker.BasicMat[] basicMat, float[][] colorPerMat, MatrixStack mv, MatrixStack rot);
}
