/*
 * Renders a static object without render units: each render call hands the model and the basic
 * materials for the chosen detail level to putVolatile, while an object selected in an active
 * editor is drawn through a forward fallback instead. Basic materials for both detail levels are
 * rebuilt lazily in validate after modelOrMaterialChanged flags them.
 */
package game.staticmodel;

import game.EffectDepthUnmasker;
import game.WorldEditor;
import game.environment.World;
import game.rendering.RenderUnit;

import graphics.Material;

/** Do not use basic materials for multiple objects.
 * In such a case, each object has its own basic materials. */
public class VolatileStrategy extends MatrixRenderStrategy{	
	/**
	 * Indexed by detail level 0 and 1; an entry is null when that level has no model.
	 */
	protected EffectDepthUnmasker.BasicMat[][] basicMats = new EffectDepthUnmasker.BasicMat[2][];
	protected float[][][] volatileColors = new float[2][][];
	protected boolean basicMatsOutdated = true;
	protected final ForwardStrategy fallback;

	public VolatileStrategy(Static obj){
		super(obj);
		this.fallback = new ForwardStrategy(obj);
	}

	@Override
	public void invalidate(){}

	@Override
	public void modelOrMaterialChanged(int detail){
		basicMatsOutdated = true;
	}

	@Override
	public void visualChanged(){
		super.visualChanged();
	}

	@Override
	public void validate(){
		super.validate();
		if(basicMatsOutdated){
			Material[] mat;
			for(int j = 0; j < 2; ++j){
				if(!obj.hasModel(j)){
					basicMats[j] = null;
					volatileColors[j] = null;
				}else{
					// Face materials give one basic material per face material, each paired with
					// that material's diffuse colour array.
					if(!obj.useGenMaterial(j)){
						mat = obj.getFaceMaterials(j);
						basicMats[j] = new EffectDepthUnmasker.BasicMat[mat.length];
						volatileColors[j] = new float[mat.length][];
						for(int i = 0; i < mat.length; ++i){
							basicMats[j][i] = new EffectDepthUnmasker.BasicMat(mat[i], obj.getBlendMode());
							volatileColors[j][i] = mat[i].diffuseColor;
						}
					}else{
						// Generated materials collapse to one basic material built from texture 0
						// and the object's own flags, with no per-material colours.
						basicMats[j] = new EffectDepthUnmasker.BasicMat[]{new EffectDepthUnmasker.BasicMat(obj.getTexture(0), obj.getSubImage(0),
								obj.isDoublesided(), obj.getTransparencyMode(), obj.getBlendMode(), obj.isShadeless())};
						volatileColors[j] = null;
					}
				}
			}
			basicMatsOutdated = false;
		}
	}

	@Override
	public void setVisible(boolean v) {}

	@Override
	public RenderUnit[] getRenderUnits(){
		return RenderUnit.NONE;
	}

	@Override
	public void render(){
		if(WorldEditor.me.isEditingEnabled() && WorldEditor.me.isSelected(obj)){
			fallback.render();
		}else{
			// Relies on validate having filled the arrays for this detail level.
			int detail = World.me.isInDetailRange(obj.getPosition()) ? 0 : 1;
			if(obj.hasModel(detail)){
				obj.putVolatile(detail, basicMats[detail], volatileColors[detail], mvm, tm);
			}
		}
	}

	@Override
	public boolean isSupported(Static.Parameters property) {
		// Doublesided, shadeless and transparency flags only reach a basic material in the
		// generated-material branch, so they count as supported only if some detail level uses it.
		return property != Static.Parameters.DOUBLESIDED && property != Static.Parameters.SHADELESS
				&& property != Static.Parameters.TRANSPARENCY
			? true : obj.useGenMaterial(0) || obj.useGenMaterial(1);
	}
}
