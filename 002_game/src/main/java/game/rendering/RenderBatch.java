/*
 * Packs the geometry of many render units that share one material into a single vertex list and a
 * single index list, and draws them as one triangle model. Units move through three sets:
 * allRenderUnits holds every registered unit, addedRenderUnits holds those whose vertices are in
 * vData, and activeRenderUnits holds those whose indices are in iData. Each unit's offset is the
 * sum of the sizes of the units before it in that set's order. Every edit of vData or iData
 * records the touched range in vOutdated or iOutdated, and render attaches these managers to the
 * model once it is built.
 */
package game.rendering;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Model;

import java.util.Iterator;
import java.util.LinkedHashSet;

import util.FloatList;
import util.IOrderHashSet;
import util.IntList;
import util.RangeFragmentationTree;
import util.RangeManager;

public class RenderBatch
{
	/**
	 * Floats per vertex; every vertex size and vertex offset must be a multiple of it.
	 */
	static final int vStride = 12;
	public final Material material;
	HPRF model;
	LinkedHashSet<RenderUnit> allRenderUnits;
	//render units currently added to gpu backed renderbatch
	IOrderHashSet<RenderUnit> addedRenderUnits;
	//same, but only those active at the moment
	LinkedHashSet<RenderUnit> activeRenderUnits;
	FloatList vData;
	IntList iData;
	RangeManager vOutdated, iOutdated;
	/**
	 * Largest end of any outdated range seen so far, starting from the requested capacity.
	 */
	int maxVDataLength;
	int maxIDataLength;

	RenderBatch(Material material, int minimumVCapacity, int minimumICapacity)
	{
		this.material = material;
		this.model = null;
		this.allRenderUnits = new LinkedHashSet<RenderUnit>();
		this.addedRenderUnits = new IOrderHashSet<RenderUnit>();
		this.activeRenderUnits = new LinkedHashSet<RenderUnit>();
		this.vData = new FloatList(blockedVCapacity(minimumVCapacity));
		this.iData = new IntList(blockedICapacity(minimumICapacity));
		vOutdated = new RangeFragmentationTree(1024);
		maxVDataLength = minimumVCapacity;
		iOutdated = new RangeFragmentationTree(1024);
		maxIDataLength = minimumICapacity;
	}

	int blockedVCapacity(int minimumVCapacity)
	{
		int vBlock = 16 * vStride;
		// Rounds up to whole blocks of 16 vertices (192 floats), with at least one block: a
		// minimum of 200 gives 2 blocks, or 384 floats, and 0 gives 192.
		int vCapacity = Math.max(1, (minimumVCapacity + vBlock - 1) / vBlock) * vBlock;
		return vCapacity;
	}

	int blockedICapacity(int minimumICapacity)
	{
		int iBlock = 8;
		// Same rounding in blocks of 8 indices: 13 gives 16, and 0 gives 8.
		int iCapacity = Math.max(1, (minimumICapacity + iBlock - 1) / iBlock) * iBlock;
		return iCapacity;
	}

	void vOutdatedRange(int s, int e)
	{
		vOutdated.insert(s, e);
		maxVDataLength = Math.max(maxVDataLength, e);
	}

	void iOutdatedRange(int s, int e)
	{
		iOutdated.insert(s, e);
		maxIDataLength = Math.max(maxIDataLength, e);
	}
	
	void render()
	{
		if (model == null)
		{
			// The model is built once, on the first render, over the backing arrays of vData and
			// iData.
			model = GFX.genHPRF(
				GL2.GL_DYNAMIC_DRAW,
				GL2.GL_DYNAMIC_DRAW,
				GL2.GL_TRIANGLES,
				true, true, false, true, true, false,
				false,
				toString()
			);
			model.setPrepackedVData(vData.data);
			model.setPrepackedIData(iData.data);
			model.setRenderLimit(iData.length);
			model.end();
			// Checks that the model's layout matches the 12-float vertex that vStride assumes,
			// with normal, color and texture coordinate at offsets 3, 6 and 9.
			assert(model.getVStride() == 12);
			assert(model.getNormalPointer() == 3);
			assert(model.getColorPointer() == 6);
			assert(model.getTexCoordPointer() == 9);
			// The model has just been given all the data, so ranges recorded before it existed are
			// dropped before the managers are attached.
			vOutdated.clear();
			iOutdated.clear();
			model.setVOutdatedRangeManager(vOutdated);
			model.setIOutdatedRangeManager(iOutdated);
		}
		else
		{
			// Only the first iData.length indices are drawn, so the limit follows every activation
			// and deactivation.
			if (model.getRenderLimit() != iData.length) model.setRenderLimit(iData.length);
		}
		// Trips if either list's backing array was replaced after the model was built.
		assert(model.getVData() == vData.data && model.getIData() == iData.data);
		// Nothing is drawn while no unit has indices in the batch.
		if (iData.length > 0) model.render();
	}

	@Override
	public String toString()
	{
		return "OpaqueBatch("+material+")";
	}

	void purge(RenderUnit r)
	{
		// Undoes put in reverse: indices go first through deactivate, then vertices, then
		// registration.
		if (!allRenderUnits.contains(r)) throw new IllegalAccessError("Render unit "+r+" has already been removed or was never added to "+this);
		if (r.isActive()) deactivate(r);
		if (addedRenderUnits.contains(r))
		{
			// The offset must be read while r is still in addedRenderUnits, because getVOffset
			// sums the sizes of the units ahead of it.
			int vOffset = r.getVOffset();
			vData.remove(vOffset, r.vSize);
			// Everything after the removed block moved down, so the range from the offset to the
			// new end is outdated.
			vOutdatedRange(vOffset, vData.length);
			assert(r.vSize % vStride == 0);
			//following units' vertices moved down, so their indices shift by this many vertices
			int shunt = r.vSize / vStride;
			// Walks from r onward in insertion order; inactive followers have no entries in iData
			// to shift.
			Iterator<RenderUnit> it = addedRenderUnits.iterator(r);
			it.next();//this render unit
			while (it.hasNext())
			{
				RenderUnit toAdjust = it.next();
				if (toAdjust.isActive())//only active ones matter
				{
					int iStart = toAdjust.getIOffset();
					int iEnd = iStart + toAdjust.iSize;
					// Example: removing a unit with vSize 36 shifts later vertices by 3, so index
					// 10 in a following active unit becomes 7.
					for (int i = iStart; i < iEnd; i++) iData.data[i] -= shunt;
					iOutdatedRange(iStart, iEnd);
				}
			}
			addedRenderUnits.remove(r);
		}
		allRenderUnits.remove(r);
		r.purged();
	}

	void deactivate(RenderUnit r)
	{
		if (!addedRenderUnits.contains(r)) {System.err.println("Warning: Cannot deactivate "+r+" because it is not currently added"); return;}
		if (!r.isActive()) {System.err.println("Warning: Cannot deactivate "+r+" because it is not currently added"); return;}
		assert(r.vSize % vStride == 0);
		//offset can be computed before r.setActive(true) or after r.setActive(false)
		int iOffset = r.getIOffset();
		// Removing these indices moves those of later active units down, so everything from the
		// offset to the new length is marked outdated.
		iData.remove( iOffset, r.iSize);
		iOutdatedRange( iOffset, iData.length);
		// r leaves activeRenderUnits only after its offset was read, since getIOffset asserts
		// membership.
		activeRenderUnits.remove(r);
		//notify after manipulating iData
		r.deactivated();
	}

	void add(RenderUnit r)
	{
		if (addedRenderUnits.contains(r)) {System.err.println("Warning: Cannot add "+r+" because it is already added"); return;}
		// Appending first makes r the last added unit, so its offset during convertVertices equals
		// the total size of the units already added.
		addedRenderUnits.add(r);
		//notify after adding to addedRenderUnits, but before calculating the offset
		int newVSize = r.convertVertices();
		//notify after manipulating vData
		r.added(newVSize);
	}

	void activate(RenderUnit r)
	{
		if (!r.isEnabled()) new Throwable("Warning: Activating non-enabled render unit: "+r).printStackTrace();
		if (!addedRenderUnits.contains(r)) add(r);
		// Appending to the LinkedHashSet places r's indices last in iData order.
		activeRenderUnits.add(r);
		//offset can be computed before r.setActive(true) or after r.setActive(false)
		int newISize = r.convertIndices();
		//notify after manipulating iData
		r.activated(newISize);
	}

	RenderUnit put(RenderUnitOwner owner, HPRF m, boolean enabled, MatrixStack modelMatrix, MatrixStack textureMatrix, float[] defaultColor)
	{
		// A new unit is always added, so its vertices are in vData even when it starts inactive.
		RenderUnit r = new HPRFUnit(this, owner, m, enabled, modelMatrix, textureMatrix, defaultColor);
		allRenderUnits.add(r);
		add(r);
		if (r.shouldActivate()) activate(r);
		return r;
	}

	RenderUnit put(RenderUnitOwner owner, Model m, boolean enabled, int startIndex, int endIndex, MatrixStack modelMatrix, MatrixStack textureMatrix, float[] defaultColor)
	{
		// Same sequence as the HPRF overload, but with a ModelUnit over startIndex to endIndex of
		// the model.
		RenderUnit r = new ModelUnit(this, owner, m, enabled, startIndex, endIndex, modelMatrix, textureMatrix, defaultColor);
		allRenderUnits.add(r);
		add(r);
		if (r.shouldActivate()) activate(r);
		return r;
	}

	void worldMaskUpdated()
	{
		// setActive acts only on a change, so units whose state already matches are left alone.
		for (RenderUnit r : allRenderUnits) r.setActive(r.shouldActivate());
	}
}
