/*
 * Draws a static scene object from an HPRF model looked up by name, uniformly scaled, rotated
 * about a fixed axis and tinted. The constructor rejects an unknown model, so every render path
 * can use hpr directly. Forward rendering, the opaque batcher and the depth-unmasker path each
 * receive the same model and colour.
 */
package game;

import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.staticmodel.FixedRotateableStatic;
import game.staticmodel.Static;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.MatrixStack;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Texturable;

import util.V3D;

public class FixedRotateableHPRF extends FixedRotateableStatic
		implements Texturable.TextureRepeatable, Texturable.TextureAnimatable {
	
	HPRF hpr;
	
	public FixedRotateableHPRF(V3D pos, @PN("Model") @SP.HPRF @SP.NonNull String modelName,
			@PN("Scale") float scale, @PN("Rotation Axis") @SP.Normalized V3D rotationAxis,
			@PN("Angle") double rotation, @PN("Colour") float[] color) {
		// Without an explicit mode, the object uses FORWARD rendering.
		this(pos, modelName, scale, rotationAxis, rotation, color, Static.RenderMode.FORWARD);
	}
	
	public FixedRotateableHPRF(V3D pos, @PN("Model") @SP.HPRF @SP.NonNull String modelName,
			@PN("Scale") float scale, @PN("Rotation Axis") @SP.Normalized V3D rotationAxis,
			@PN("Angle") double rotation, @PN("Colour") float[] color,
			@PN("Render Mode") Static.RenderMode renderMode) {
		super(pos, rotationAxis, renderMode);
		xScale = scale;
		yScale = scale;
		zScale = scale;
		angle = (float) rotation;
		this.color = color;
		hpr = GFX.getHPRF(modelName);
		if (hpr == null) {
			// Fails at construction rather than at the first render.
			throw new RuntimeException(this + " cannot have null as model!");
		}
	}

	@Override
	public String toString() {
		// hpr can still be null here when this runs inside the exception message built by the
		// constructor.
		return super.toString() + "(" + (hpr == null ? "null" : hpr.getName()) + ")";
	}

	@Override
	public void forceEagerModelEvaluation() {
		hpr.forceEagerEvaluation();
	}

	@Override
	public boolean useGenMaterial(int slot) {
		return true;
	}

	@Override
	public Material[] getFaceMaterials(int slot) {
		return null;
	}

	@Override
	public boolean hasModel(int slot) {
		return true;
	}

	@Override
	public void forwardRenderModel(int lod) {
		hpr.render();
	}

	@Override
	public RenderUnit[] genRenderUnits(Material[] batchMats, MatrixStack mvm, MatrixStack tm) {
		// Produces a single render unit that uses the first batch material slot.
		return new RenderUnit[] {
				OpaqueGeometryBatcher.me.putModel(this, hpr, visible, batchMats[0], color, mvm, tm)
		};
	}

	@Override
	public void putVolatile(int lod, EffectDepthUnmasker.BasicMat[] basicMats, float[][] volatileColors,
			MatrixStack mvm, MatrixStack tm) {
		// Passes the same model and colour, with only the first basic material.
		EffectDepthUnmasker.me.putModel(hpr, basicMats[0], color, mvm, tm);
	}
}
