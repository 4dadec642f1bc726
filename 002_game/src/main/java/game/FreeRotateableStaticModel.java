/*
 * Keeps a static, freely rotatable scene object with two model slots. Slot 0 is the required
 * high-poly model and slot 1 is an optional low-poly model. Each slot holds three parallel
 * entries: a model procured by name from StaticModel, the name used to get it back after a revive,
 * and an optional material library. A null material means the slot is drawn with a generated
 * material, which the editor shows as "Plain". Forward rendering borrows the model's material for
 * one draw, while batched rendering hands slot 0 to OpaqueGeometryBatcher.
 */
package game;

import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.staticmodel.FreeRotateableStatic;
import game.staticmodel.Static;

import graphics.Material;
import graphics.MatrixStack;
import graphics.Model;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.ModelExchangeable;

import util.V3D;

public class FreeRotateableStaticModel extends FreeRotateableStatic implements ModelExchangeable {

	/**
	 * Parallel arrays of length 2, indexed by slot; the constructor, setModel, destroy and revive
	 * keep them in step.
	 */
	protected Model[] model;
	protected String[] modelName;
	/**
	 * A null entry is reported as "Plain" by getMTL and makes useGenMaterial true whenever the
	 * slot has a model.
	 */
	protected String[] materialName;
	
	
	public FreeRotateableStaticModel(V3D pos,
			@PN("Obj Model")	@SP.OBJ 
				@SP.NonNull		String objName,
			@PN("Lowpoly Model")	@SP.OBJ 	String lowPolyObjName,
			@PN("Scale")					float scale,
			@PN("Use Material")			boolean useMaterial) {
		this(pos, objName, lowPolyObjName, scale, useMaterial, Static.RenderMode.FORWARD);
	}
	
	
	public FreeRotateableStaticModel(V3D pos,
			@PN("Obj Model")	@SP.OBJ 
				@SP.NonNull		String objName,
			@PN("Lowpoly Model")	@SP.OBJ 	String lowPolyObjName,
			@PN("Scale")					float scale,
			@PN("Use Material")			boolean useMaterial,
			@PN("Render Mode")			Static.RenderMode renderMode) {
		super(pos, renderMode);
		
		// The single scale parameter applies to all three axes.
		this.xScale = scale;
		yScale = scale;
		zScale = scale;
		
		model = new Model[2];
		modelName = new String[2];
		materialName = new String[2];
		
		// Each procure is paired with a releaseStaticModel in setModel or destroy, so every slot
		// holds at most one procured reference.
		model[0] = StaticModel.procureStaticModel(objName);
		modelName[0] = objName;
		
		if(useMaterial) {
			// When useMaterial is false the material stays null, so the slot renders with the
			// generated material.
			materialName[0] = model[0].getDefaultMTLLib();
		}
		
		if(lowPolyObjName == null) {
			model[1] = null;
		} else {
			model[1] = StaticModel.procureStaticModel(lowPolyObjName);
			
			if(useMaterial) {
				materialName[1] = model[1].getDefaultMTLLib();
			}
		}
		// This runs in both branches, so a null low-poly name leaves slot 1 empty.
		modelName[1] = lowPolyObjName;
	}

	@Override
	public void forceEagerModelEvaluation() {
		for(int lod = 0; lod < 2; ++lod)
			if(model[lod] != null)
				model[lod].forceEagerEvaluation();
	}

	@Override
	public boolean useGenMaterial(int slot) {
		// The generated material is chosen only for a slot that has a model but no material
		// library.
		if(modelName[slot] != null && materialName[slot] == null) {
			return true;
		}
		return false;
	}
	@Override public Material[] getFaceMaterials(int slot) {
		return model[slot].getFaceMaterialsFor(materialName[slot]);
	}
	
	@Override
	public void setModel(int slot, String newModelName, String mtllibOverride) {
		// The render strategy is told of the change before the slot is modified.
		if(newModelName != modelName[slot] || mtllibOverride != materialName[slot])
			renderStrat.modelOrMaterialChanged(slot);
		// There are three cases: an empty slot is filled, a filled slot is emptied and its model
		// released, or a filled slot whose new name resolves to a different Model.id is swapped. A
		// name that resolves to the same model keeps the current instance.
		if(modelName[slot] == null 
				&& newModelName != null) {
			modelName[slot] = newModelName;
			model[slot] = StaticModel.procureStaticModel(newModelName);
		} else if(newModelName == null
				&& modelName[slot] != null) {
			StaticModel.releaseStaticModel(model[slot]);
			modelName[slot] = null;
			model[slot] = null;
		} else if(modelName[slot] != null
				&& Model.id(model[slot])
					!= Model.id(Model.get(newModelName))) { 
			StaticModel.releaseStaticModel(model[slot]);
			modelName[slot] = newModelName;
			model[slot] = StaticModel.procureStaticModel(newModelName);
		}
		// "Plain" is stored as null, the inverse of getMTL.
		if("Plain".equals(mtllibOverride)) {
			materialName[slot] = null;
		} else {
			materialName[slot] = mtllibOverride;
		}
	}

	@Override public Model getModel(int slot) { 
		return model[slot]; 
	}
	
	@Override
	public String getModelName(int slot) {
		return modelName[slot];
	}
	
	
	@Override
	public boolean hasModel(int slot) {
		if(modelName[slot] != null)
			return true;
		return false;
	}
	
	@Override public String getMTL(int slot) {
		return 	materialName[slot] == null ?
				"Plain" :
				materialName[slot];
	}
	@Override
	public String[] getSpecialMTLs() {
		return new String[] {"Plain"};
	}
	@Override
	public boolean allowModelNull(int slot) {
		// Only the low-poly slot may be left empty.
		if(slot == 1) {
			return true;
		} else {
			return false;
		}
	}
	@Override
	public String getModelDescription(int slot) {
		if(slot == 0) {
			return "Highpoly";
		} else {
			return "Lowpoly";
		}
	}
	@Override
	public int getNumModelSlots() {
		return 2;
	}
	@Override
	public String getModelFilter() {
		return null;
	}
	
	
	@Override
	public void destroy() {
		super.destroy();
		// Models are released but names are kept, so revive can procure them again.
		for (int i = 0; i < getNumModelSlots(); i++) {
			if (model[i] != null) {
				StaticModel.releaseStaticModel(model[i]);
				model[i] = null;
			}
		}
	}
	
	
	@Override
	public void revive() {
		for (int i = 0; i < getNumModelSlots(); i++) {
			// Models are re-procured before super.revive so they exist when the base class
			// resumes.
			if (modelName[i] != null)
				model[i] = StaticModel.procureStaticModel(modelName[i]);
		}
		super.revive();
	}
	
	
	@Override
	public void forwardRenderModel(int lod) {
		// The previous material is remembered only when it differs from the slot's, and
		// useMaterials is reset to true after the draw, so the model is left as it was found.
		String restoreMTL = null;
		if(useGenMaterial(lod)) {
			model[lod].useMaterials = false;
		} else {
		model[lod].useMaterials = true;
			if(!(model[lod].getMaterial().equals(materialName[lod])))
				restoreMTL = model[lod].getMaterial();
			model[lod].setMaterial(materialName[lod]);
		}
		model[lod].render();
		model[lod].useMaterials = true;
		if(restoreMTL != null)
			model[lod].setMaterial(restoreMTL);
	}
	
	
	@Override
	public RenderUnit[] genRenderUnits(Material[] batchMats, MatrixStack mvm, MatrixStack tm) {
		// Batching uses slot 0 only. With the generated material, a single unit is built from
		// batchMats[0] and the entity color.
		if (useGenMaterial(0)) {
			return new RenderUnit[] { OpaqueGeometryBatcher.me.putModel(this, model[0], isVisible(), batchMats[0],
					getColor(), mvm, tm) };
		}
		return OpaqueGeometryBatcher.me.putModel(this, model[0], isVisible(), batchMats, mvm, tm);
	}
	
	
	@Override
	public void putVolatile(int lod, EffectDepthUnmasker.BasicMat[] basicMats, float[][] volatileColors, MatrixStack mvm, MatrixStack tm) {
		// The volatile path makes the same choice as genRenderUnits: the first basic material with
		// the entity color, or the full arrays.
		if(useGenMaterial(lod)) {
			EffectDepthUnmasker.me.putModel(model[lod], basicMats[0], color, mvm, tm);
		} else {
			EffectDepthUnmasker.me.putModel(model[lod], basicMats, volatileColors, mvm, tm);
		}
	}
	
}
