/*
 * Wraps a fixed-axis rotated static object around two OBJ model slots, slot 0 the detailed model
 * and slot 1 an optional low-detail one, and exposes them to editing through ModelExchangeable.
 * Each slot keeps a model, its file name and an optional mtllib name in three parallel arrays; a
 * null mtllib on a filled slot means the generated material and colour are used instead. Models
 * are procured from StaticModel on construction, setModel and revive, and released when a slot is
 * emptied or swapped by setModel and on destroy. Rendering either draws a slot directly, batches
 * slot 0, or hands a slot to EffectDepthUnmasker.
 */
package game;

import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.staticmodel.FixedRotateableStatic;
import game.staticmodel.Static;

import graphics.Material;
import graphics.MatrixStack;
import graphics.Model;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.ModelExchangeable;

import util.V3D;

public class FixedRotateableModel extends FixedRotateableStatic
	implements ModelExchangeable
{		
	/**
	 * Indexed by slot, 0 for the highpoly model and 1 for the lowpoly one; modelName survives
	 * destroy so revive can reload, and a null materialName selects the generated material.
	 */
	protected Model[] model;
	protected String[] modelName;
	protected String[] materialName;

	public FixedRotateableModel(V3D pos, @PN("Model") @SP.OBJ @SP.NonNull String fileName,@PN("Scale") float scale, @PN("Rotation Axis") @SP.Normalized V3D rotationAxis, @PN("Angle")double rotation, @PN("Colour") @SP.Color float[] color, @PN("Use Materials")boolean useMaterials)
	{
		this(pos, fileName, null, scale, rotationAxis, rotation, color, useMaterials);
	}
	
	public FixedRotateableModel(V3D pos, @PN("Model") @SP.OBJ @SP.NonNull String objName, @PN("Lowpoly Model") @SP.OBJ String lowPolyObjName, @PN("Scale") float scale, @PN("Rotation Axis") @SP.Normalized V3D rotationAxis, @PN("Angle") double rotation, @PN("Colour") @SP.Color float[] color, @PN("Use Materials") boolean useMaterial)
	{
		this(pos, objName, lowPolyObjName, scale, rotationAxis, rotation, color, useMaterial, Static.RenderMode.FORWARD);
	}
	
	public FixedRotateableModel(V3D pos, @PN("Model") @SP.OBJ @SP.NonNull String objName, @PN("Lowpoly Model") @SP.OBJ String lowPolyObjName, @PN("Scale") float scale, @PN("Rotation Axis") @SP.Normalized V3D rotationAxis, @PN("Angle") double rotation, @PN("Colour") @SP.Color float[] color, @PN("Use Materials") boolean useMaterial, @PN("Render Mode") Static.RenderMode renderMode)
	{
		super(pos, rotationAxis, renderMode);
		this.xScale = scale;
		this.yScale = scale;
		this.zScale = scale;
		this.angle = (float) rotation;
		this.color = color;
		
		// Both slots always exist; a missing lowpoly model is a null entry rather than a shorter
		// array, which is why the loops and getNumModelSlots use 2.
		model = new Model[2];
		modelName = new String[2];
		materialName = new String[2];
		
		model[0] = StaticModel.procureStaticModel(objName);
		modelName[0] = objName;
		if(useMaterial)
		{
			// Without useMaterial the mtllib stays null, so useGenMaterial(0) is true and the
			// object is drawn with its colour instead of the model's own materials.
			materialName[0] = model[0].getDefaultMTLLib();
		}
		if(lowPolyObjName == null)
		{
			model[1] = null;
		}else
		{
			model[1] = StaticModel.procureStaticModel(lowPolyObjName);
			if(useMaterial)
			{
				materialName[1] = model[1].getDefaultMTLLib();
			}
		}
		// Set after both branches, so a null lowpoly name leaves hasModel(1) false, which
		// allowModelNull(1) permits.
		modelName[1] = lowPolyObjName;
		
	}

	@Override
	public void forceEagerModelEvaluation()
	{
		// Only filled slots are forced; slot 1 may be null.
		for(int lod = 0; lod < 2; lod++)
		{
			if(model[lod]!=null)
			{
				model[lod].forceEagerEvaluation();
			}
		}
	}
	
	//A model without an mtllib is drawn with the generated material
	@Override
	public boolean useGenMaterial(int slot)
	{
		if(modelName[slot] != null && materialName[slot] == null)
		{
			return true;
		}else
		{
			return false;
		}
	}
	
	@Override
	public Material[] getFaceMaterials(int slot)
	{
		return model[slot].getFaceMaterialsFor(materialName[slot]);
	}
	
	@Override
	public void setModel(int slot, String newModelName, String mtllibOverride)
	{
		// The render strategy is notified whenever either the name or the override differs from
		// the stored one, before any of the updates below.
		if(newModelName != modelName[slot] || mtllibOverride != materialName[slot])
		{
			renderStrat.modelOrMaterialChanged(slot);
		}
		// Three cases: filling an empty slot procures the new model, emptying a slot releases the
		// old one, and replacing a model releases and procures only when the model ids differ, so
		// naming the same model again keeps the existing reference.
		if(modelName[slot] == null&&newModelName!=null)
		{
			modelName[slot] = newModelName;
			model[slot] = StaticModel.procureStaticModel(newModelName);
		}else if(newModelName == null && modelName[slot] != null)
		{
			StaticModel.releaseStaticModel(model[slot]);
			modelName[slot] = null;
			model[slot] = null;
		}else if(modelName[slot] != null&&Model.id(model[slot])!=Model.id(Model.get(newModelName)))
		{
			StaticModel.releaseStaticModel(model[slot]);
			modelName[slot] = newModelName;
			model[slot] = StaticModel.procureStaticModel(newModelName);
		}
		// "Plain" is the label for no mtllib, offered by getSpecialMTLs and returned by getMTL for
		// null, so the slot then uses the generated material.
		if("Plain".equals(mtllibOverride))
		{
			materialName[slot] = null;
		}else
		{
			materialName[slot] = mtllibOverride;
		}
	}
	
	@Override
	public Model getModel(int slot)
	{
		return model[slot];
	}

	@Override
	public String getModelName(int slot) {
		return modelName[slot];
	}
	
	@Override
	public boolean hasModel(int slot)
	{
		if(modelName[slot] != null)
		{
			return true;
		}
		return false;
	}
	

	
	@Override
	public String getMTL(int slot)
	{
		return materialName[slot]==null?"Plain":materialName[slot];
	}

	@Override
	public String[] getSpecialMTLs()
	{
		return new String[] {"Plain"};
	}
	


	@Override
	public boolean allowModelNull(int slot)
	{
		// Only the lowpoly slot may be empty; slot 0 is required.
		if(slot==1)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public String getModelDescription(int slot)
	{
		if(slot == 0)
		{
			return "Highpoly";
		}else
		{
			return "Lowpoly";
		}
	}
	
	@Override
	public int getNumModelSlots()
	{
		return 2;
	}
	
	@Override
	public String getModelFilter()
	{
		return null;
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		// Models are released after the parent is destroyed, but modelName is kept so revive can
		// procure them again.
		for(int i = 0; i < getNumModelSlots(); i++)
		{
			if(model[i]!=null)
			{
				StaticModel.releaseStaticModel(model[i]);
				model[i] = null;
			}
		}
	}
	@Override
	public void revive()
	{
		for(int i = 0; i < getNumModelSlots(); i++)
		{
			if(modelName[i]!=null)
			{
				model[i] = StaticModel.procureStaticModel(modelName[i]);
			}
		}
		// The reverse order of destroy: models are procured before the parent revives.
		super.revive();
	}

	@Override
	public void forwardRenderModel(int lod)
	{
		// The model may be shared through StaticModel, so a material set here is put back after
		// rendering; restoreMTL stays null when the current material already matches.
		String restoreMTL = null;
		
		if(useGenMaterial(lod))
		{
			// With materials off the model renders without its mtllib; useMaterials is set back to
			// true after render so the model is left in its default state for other users.
			model[lod].useMaterials = false;
		}else
		{
			model[lod].useMaterials = true;
			if(!model[lod].getMaterial().equals(materialName[lod]))
			{
				restoreMTL = model[lod].getMaterial();
			}
			model[lod].setMaterial(materialName[lod]);
		}
		model[lod].render();
		model[lod].useMaterials = true;
		if(restoreMTL != null)
		{
			model[lod].setMaterial(restoreMTL);
		}
	}

	@Override
	public RenderUnit[] genRenderUnits(Material[] batchMats, MatrixStack mvm, MatrixStack tm)
	{
		// Only slot 0 is batched; with the generated material one unit uses batchMats[0] and the
		// object's colour, otherwise the batcher receives all batch materials and returns its own
		// units.
		if(useGenMaterial(0))
		{
			return new RenderUnit[] {OpaqueGeometryBatcher.me.putModel(this, model[0], this.isVisible(), batchMats[0], getColor(), mvm, tm)};
		}else
		{
			return OpaqueGeometryBatcher.me.putModel(this, model[0], this.isVisible(), batchMats, mvm, tm);
		}
	}

	@Override
	public void putVolatile(int lod, EffectDepthUnmasker.BasicMat[] basicMats, float[][] volatileColors, MatrixStack mvm, MatrixStack tm)
	{
		// Same split as genRenderUnits but for the requested lod: the generated material uses
		// basicMats[0] with this colour, otherwise all basic materials and the volatile colours
		// are passed.
		if(useGenMaterial(lod))
		{
			EffectDepthUnmasker.me.putModel(model[lod], basicMats[0], color, mvm, tm);
		}else
		{
			EffectDepthUnmasker.me.putModel(model[lod], basicMats, volatileColors, mvm, tm);
		}
	}
}
