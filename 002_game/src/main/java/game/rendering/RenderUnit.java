/*
 * Base for one piece of geometry held in a RenderBatch. Subclasses write their vertices and
 * indices into the batch's lists through convertVertices and convertIndices. The batch reports the
 * resulting sizes back through added, activated, deactivated and purged. A unit's position is
 * never stored: getVOffset and getIOffset recompute it by summing the sizes of the units before
 * it. Whether its indices are in the batch is decided by the enabled flag and by editor or world
 * visibility through shouldActivate. setTransformation rewrites its vertices in place after a
 * change of matrix, texture or color.
 */
package game.rendering;

import com.jogamp.opengl.GL2;

import game.WorldEditor;
import game.environment.World;

import graphics.AtlasSprite;
import graphics.BlendMode;
import graphics.GFX;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Tex;

import util.Calc;

public abstract class RenderUnit
{
	public static final RenderUnit[] NONE = new RenderUnit[0];
	final RenderBatch batch;
	final RenderUnitOwner owner;
	private boolean enabled;
	float[] modelMatrix;//TODO reseat at end of render, disable rendering when null instead
	float[] textureMatrix;
	float[] defaultColor;
	/**
	 * Floats this unit occupies in vData; 0 until it is added and again after it is purged.
	 */
	int vSize = 0;
	/**
	 * Ints this unit occupies in iData; 0 while it is inactive.
	 */
	int iSize = 0;

	public RenderUnit(RenderBatch batch, RenderUnitOwner owner, boolean enabled, MatrixStack modelMatrix, MatrixStack textureMatrix, float[] defaultColor)
	{
		this.batch = batch;
		this.enabled = enabled;
		this.owner = owner;
		this.modelMatrix = modelMatrix == null ? null : modelMatrix.getArray();
		this.textureMatrix = textureMatrix == null ? null : textureMatrix.getArray();
		// A null color falls back to GFX.WHITE, and the setters ignore null, so defaultColor is
		// never null.
		this.defaultColor = defaultColor == null ? GFX.WHITE : defaultColor;
	}

	abstract int convertVertices();

	abstract int convertIndices();

	protected int getVOffset()
	{
		assert(batch.addedRenderUnits.contains(this)) : "Cannot compute indices of "+modelString()+" because it has been removed from the batch!";
		// Linear walk over the added units in order: with units of vSize 24 and 36 ahead, the
		// offset is 60, which is five whole vertices.
		int vOffset = 0;
		for (RenderUnit r : batch.addedRenderUnits)
		{
			if (r == this) break;
			vOffset += r.vSize;
		}
		assert(vOffset % RenderBatch.vStride == 0) : this+" has an invalid vOffset: "+vOffset+", must be a multiple of "+RenderBatch.vStride;
		return vOffset;
	}

	protected int getIOffset()
	{
		assert(batch.activeRenderUnits.contains(this)) : "Cannot compute indices of "+modelString()+" because it has been deactivated in the batch!";
		// Same walk over active units only, so inactive units take no index space; the total is a
		// multiple of 3 because indices form triangles.
		int iOffset = 0;
		for (RenderUnit r : batch.activeRenderUnits)
		{
			if (r == this) break;
			iOffset += r.iSize;
		}
		assert(iOffset % 3 == 0) : this+" has an invalid iOffset: "+iOffset+", must be a multiple of 3";
		return iOffset;
	}

	void added(int vSize)
	{
		assert(vSize % RenderBatch.vStride == 0) : this+" has an invalid vSize: "+vSize+", must be a multiple of "+RenderBatch.vStride;
		this.vSize = vSize;
	}

	void purged()
	{
		vSize = 0;
		iSize = 0;
	}

	void activated(int iSize)
	{
		assert(iSize % 3 == 0) : this+" has an invalid iSize: "+iSize+", must be a multiple of 3";
		this.iSize = iSize;
	}

	void deactivated()
	{
		iSize = 0;
	}

	public void destroy()
	{
		batch.purge(this);
	}

	public void updateVertices()//matches conditions required by convertVertices()
	{
		// A unit without vertices in the batch has nothing to rewrite; new data must keep the old
		// size, because the offset of every later unit depends on it.
		if (batch.addedRenderUnits.contains(this))
		{
			int newVSize = convertVertices();
			assert(vSize == newVSize) : "The vSize of RenderUnit "+this+" changed from "+vSize+" to "+newVSize+"! "+
				"Most likely, the model does not match the previous value.";
		}
	}

	public void setTransformation(MatrixStack modelMatrix, MatrixStack textureMatrix, Tex tex, int subImage, float[] defaultColor)//matches conditions required by convertVertices()
	{
		// The texture must be the batch's texture, since one batch draws with a single material.
		assert(tex == null ? batch.material.diffuseTex == null : tex.tex[subImage] == batch.material.diffuseTex.tex[batch.material.subImage]) :
			"The texture "+tex+":"+subImage+" did not match that of the batch material "+batch.material;
		this.modelMatrix = modelMatrix == null ? null : modelMatrix.getArray();
		// Atlas sprites get a texture matrix from OpaqueGeometryBatcher built for the sprite's sub
		// image instead of the plain textureMatrix.
		if (tex instanceof AtlasSprite) this.textureMatrix = OpaqueGeometryBatcher.textureMatrixForSprite(textureMatrix, (AtlasSprite)tex, subImage).getArray();
		else this.textureMatrix = textureMatrix == null ? null : textureMatrix.getArray();
		// A null color keeps the current one.
		if (defaultColor != null) this.defaultColor = defaultColor;
		updateVertices();
	}

	public void setTransformation(MatrixStack modelMatrix, MatrixStack textureMatrix, Material mat, float[] defaultColor)//matches conditions required by convertVertices()
	{
		// The material must compare equal to the batch's material under the batching comparator.
		assert(Material.renderBatchComparator.compare(batch.material, mat) == 0) :
			"The supplied material "+mat+" did not match the batch material "+batch.material+" "+
			"details: \n"+mat.details()+"\n\nvs\n\n"+batch.material.details();
		this.modelMatrix = modelMatrix == null ? null : modelMatrix.getArray();
		if (mat.diffuseTex instanceof AtlasSprite) this.textureMatrix = OpaqueGeometryBatcher.textureMatrixForSprite(textureMatrix, (AtlasSprite)mat.diffuseTex, mat.subImage).getArray();
		else this.textureMatrix = textureMatrix == null ? null : textureMatrix.getArray();
		if (defaultColor != null) this.defaultColor = defaultColor;
		updateVertices();
	}

	@Override
	public String toString()
	{
		// Offsets are shown only for active units, because getIOffset asserts that the unit is
		// active.
		return "RenderUnit("+owner+":"+modelString()+", "+Calc.toString(batch, vSize, iSize)+", "+(batch.activeRenderUnits.contains(this) ? "offsets: "+getVOffset()+", "+getIOffset() : "deactivated")+")";
	}

	public void renderImmediate()//only for short-lived objects!
	{
		// Draws the unit on its own, outside the batch, wrapping renderOrig with the material and
		// matrices and undoing them in reverse order.
		BlendMode.NORMAL.set();
		batch.material.enable();
		GFX.gl.glColor4fv(defaultColor, 0);
		if (modelMatrix != null)
		{
			GFX.gl.glPushMatrix();
			GFX.gl.glMultMatrixf(modelMatrix, 0);
		}
		if (textureMatrix != null)
		{
			// Afterward the matrix mode is set back to GL_MODELVIEW, so callers are expected to be
			// in that mode.
			GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
			GFX.gl.glPushMatrix();
			GFX.gl.glMultMatrixf(textureMatrix, 0);
		}
		renderOrig();
		if (textureMatrix != null)
		{
			GFX.gl.glPopMatrix();
			GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		}
		if (modelMatrix != null) GFX.gl.glPopMatrix();
		batch.material.disable();
		BlendMode.NORMAL.set();
	}
	
	abstract void renderOrig();
	
	abstract String modelString();

	public Material getRenderMaterial()
	{
		return batch.material;
	}

	public void setEnabled(boolean b)
	{
		// Enabling activates the unit only if shouldActivate agrees; disabling deactivates it
		// before clearing the flag.
		if (b && !enabled)
		{
			enabled = true;
			if (shouldActivate()) setActive(true);
		}
		else if (enabled && !b)
		{
			setActive(false);
			enabled = false;
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	@Deprecated
	public void setActive(boolean b)//deactivates from batch but keeps it added
	{
		// Calls the batch only on a change of state, so repeated calls do nothing.
		boolean active = isActive();
		if (b && !active)
		{
			assert(enabled) : "Cannot activate disabled RenderUnit: "+this;
			batch.activate(this);
		}
		else if (!b && active) batch.deactivate(this);
	}

	boolean isActive()
	{
		return batch.activeRenderUnits.contains(this);
	}

	public boolean shouldActivate()//enabled and not selected in the editor, or enabled and visible in the world's section mask
	{
		// Reads global editor and world state, so the result can change without any call on this
		// unit.
		if (WorldEditor.me.isEditingEnabled())
		{
			if (enabled && !WorldEditor.me.isSelected(owner)) return true;
			else return false;
		}
		else
		{
			if (enabled && World.me.getSectionMask().overlaps(owner.getSectionMask())) return true;
			else return false;
		}
	}

	public static void setTransformation(RenderUnit[] renderUnits, MatrixStack modelMatrix, MatrixStack textureMatrix, Material[] mat, float[] defaultColor)//matches conditions required by convertVertices()
	{
		// mat needs at least as many entries as renderUnits; unlike the other array helpers, this
		// one does not skip null units.
		for (int i = 0; i < renderUnits.length; i++)
		{
			renderUnits[i].setTransformation(modelMatrix, textureMatrix, mat[i], defaultColor);
		}
	}

	public static void destroy(RenderUnit[] renderUnits)
	{
		// Null entries are skipped.
		for (RenderUnit r : renderUnits) if (r != null) r.destroy();
	}

	public static void setEnabled(RenderUnit[] renderUnits, boolean enable)
	{
		for (RenderUnit r : renderUnits) if (r != null) r.setEnabled(enable);
	}
}
