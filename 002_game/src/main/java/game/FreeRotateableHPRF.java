/*
 * Implements a freely rotateable static object drawn from one HPRF model looked up by name in GFX,
 * with a uniform scale and colour. The model must exist: a null lookup throws in the constructor,
 * and the same model serves every slot and lod, always with the generated material and the
 * object's colour. The double-sided flag is stored through Static's DOUBLESIDED parameter, and
 * this class's deprecated parameter of the same name is mapped onto it on both set and get.
 */
package game;

import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.staticmodel.FreeRotateableStatic;
import game.staticmodel.Static;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.MatrixStack;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Operation;

import util.V3D;

public class FreeRotateableHPRF extends FreeRotateableStatic
{
	@Deprecated
	public static enum Parameters
	{DOUBLESIDED}
	
	HPRF hpr = null;
	
	public FreeRotateableHPRF(V3D pos, @PN("Model") @SP.HPRF @SP.NonNull String modelName, @PN("Scale") float scale, @PN("Colour") float[] color, @PN("doubleSided") boolean doubleSided)
	{
		this(pos, modelName, scale, color, doubleSided, RenderMode.FORWARD);
	}
	
	public FreeRotateableHPRF(V3D pos, @PN("Model") @SP.HPRF @SP.NonNull String modelName, @PN("Scale") float scale, @PN("Colour") float[] color, @PN("doubleSided") boolean doubleSided, @PN("Render Mode") RenderMode mode)
	{
		super(pos, mode);
		
		hpr = GFX.getHPRF(modelName);
		if(hpr==null)
		{
			throw new RuntimeException(this+" cannot have null as model!");
		}
		xScale = scale;
		yScale = scale;
		zScale = scale;
		
		this.color = color;
		
		// setParameterValue declares a checked exception; it is rethrown unchecked so construction
		// fails instead of continuing without the flag.
		try
		{
			setParameterValue(Static.Parameters.DOUBLESIDED, doubleSided);
		}
		catch(Operation.OperationFailedException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString()
	{
		// The null guard covers the constructor's own error message, which calls toString while
		// hpr is still null.
		return super.toString()+"("+(hpr==null?"null":hpr.getName())+")";
	}
	
	//The deprecated parameter is forwarded to the one of Static
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException
	{
		if(propertyName == FreeRotateableHPRF.Parameters.DOUBLESIDED)
		{
			propertyName = Static.Parameters.DOUBLESIDED;
		}
		super.setParameterValue(propertyName, value);
	}
	
	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		// Mapping here as in setParameterValue keeps reads of the deprecated name consistent with
		// writes.
		if(propertyName == FreeRotateableHPRF.Parameters.DOUBLESIDED)
		{
			propertyName = Static.Parameters.DOUBLESIDED;
		}
		return super.getParameterValue(propertyName);
	}

	@Override
	public void forceEagerModelEvaluation()
	{		
		hpr.forceEagerEvaluation();
	}
	
	/**
	 * An HPRF has no face materials, so every slot reports the generated material,
	 * getFaceMaterials returns null and hasModel is true.
	 */
	@Override
	public boolean useGenMaterial(int slot)
	{
		return true;
	}

	@Override
	public Material[] getFaceMaterials(int slot)
	{
		return null;
	}
	
	@Override
	public boolean hasModel(int slot)
	{
		return true;
	}
	
	@Override
	public void forwardRenderModel(int lod)
	{
		// The lod is ignored; the single model is drawn for every level.
		hpr.render();
	}
	
	@Override
	public RenderUnit[] genRenderUnits(Material[] batchMats, MatrixStack mvm, MatrixStack tm)
	{
		// One render unit built from the first batch material and the object's colour.
		return new RenderUnit[] {OpaqueGeometryBatcher.me.putModel(this, hpr, visible, batchMats[0], color, mvm, tm)};
	}

	@Override
	public void putVolatile(int lod, EffectDepthUnmasker.BasicMat[] basicMats, float[][] volatileColors, MatrixStack mvm, MatrixStack tm)
	{
		EffectDepthUnmasker.me.putModel(hpr, basicMats[0], color, mvm, tm);
	}
}
