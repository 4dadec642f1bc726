package game.staticmodel;

import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;

import graphics.Material;

/**
 * {@link RenderStrategy} where the object is rendered through render units, for merged rendering with other objects.
 *
 */
public class BatchedStrategy extends MatrixRenderStrategy {

	/**
	 * Stays null until validate() needs it; cleared only by a slot-0 model or material change, so
	 * the same generated material is reused across transform and visual changes.
	 */
	protected Material[] batchMats = null; // null until generated or fetched from the object
	protected RenderUnit[] renderUnits = null;
	/**
	 * Starts true so the first validate() builds the units; set again by every kind of change and
	 * cleared only at the end of validate().
	 */
	protected boolean renderUnitsOutdated = true;

	public BatchedStrategy(Static obj) {
		super(obj);
	}

	@Override
	public void invalidate() {
		// With no units yet there is nothing to free, and the outdated flag is left as it was.
		if (renderUnits != null) {
			RenderUnit.destroy(renderUnits);
			renderUnits = null;
			renderUnitsOutdated = true;
		}
	}

	@Override
	public void modelOrMaterialChanged(int slot) {
		// A change to any other slot leaves the units and the cached materials untouched.
		if (slot == 0) { // Only the first slot is used by the render units
			invalidate();
			batchMats = null;
			renderUnitsOutdated = true;
		}
	}

	@Override
	public void transformChanged() {
		super.transformChanged();
		renderUnitsOutdated = true;
	}

	@Override
	public void visualChanged() {
		super.visualChanged();
		renderUnitsOutdated = true;
	}
	
	@Override
	public void validate() {
		super.validate();
		if (renderUnitsOutdated) {
			// Materials have to exist before units are built or updated, because both paths below
			// pass batchMats.
			if (batchMats == null) { // Lazily create the ad-hoc material or fetch the face materials
				if (obj.useGenMaterial(0)) {
					batchMats = new Material[1];
					batchMats[0] = OpaqueGeometryBatcher.genMaterial(obj.getTexture(0), obj.getSubImage(0));
					batchMats[0].doubleSided = obj.isDoublesided();
					batchMats[0].transparentFaces = obj.getTransparencyMode();
				} else {
					batchMats = obj.getFaceMaterials(0);
				}
			}
			// Existing units are updated in place; a new set is generated only after invalidate()
			// has destroyed the old one.
			if (renderUnits == null) {
				renderUnits = obj.genRenderUnits(batchMats, mvm, tm);
			} else {
				if (obj.useGenMaterial(0)) {
					// Fast path: if using ad-hoc material just set color and transformation
					renderUnits[0].setTransformation(mvm, tm, batchMats[0], obj.getColor());
				} else {
					// The face-material path passes null for the colour, while the
					// generated-material path passes the object's colour.
					RenderUnit.setTransformation(renderUnits, mvm, tm, batchMats, null);
				}
			}
			renderUnitsOutdated = false;
		}
	}

	@Override
	public void setVisible(boolean b) {
		if (renderUnits != null) {
			RenderUnit.setEnabled(renderUnits, b);
		}
	}

	@Override
	public RenderUnit[] getRenderUnits() {
		return renderUnits;
	}

	@Override
	public void render() {
		// We're not using this one. This operation is a no-op.
	}

	@Override
	public boolean isSupported(Static.Parameters property) {
		// Blend mode and shadeless are never offered in batched mode; double-sided and
		// transparency are offered only with the generated material, whose fields validate() sets.
		if (property == Static.Parameters.BLEND_MODE || property == Static.Parameters.SHADELESS) {
			return false;
		} else {
			if (property == Static.Parameters.DOUBLESIDED || property == Static.Parameters.TRANSPARENCY) {
				return obj.useGenMaterial(0);
			} else {
				return true;
			}
		}
	}
}
