/*
 * A partial cylinder whose placement and shape parameters come from VolLimitedVCylinderBase; this
 * class supplies the textured mesh and its drawing. validateModels builds the HPRF mesh lazily
 * from angleSpan, steps, texture repeats, inner radius and face bits, and validateRenderUnits then
 * either registers it with OpaqueGeometryBatcher or updates the existing unit's transformation.
 * render draws the mesh directly with OpenGL only when batched rendering is off. Texture and
 * repeat setters drop the render unit, and for repeats also the model, so later validation
 * rebuilds them.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Tex;

import main.Scene;

import mechanics.MotionAxis;
import mechanics.PN;
import mechanics.SP;
import mechanics.Sonancy;
import mechanics.editor.Texturable;

import util.V3D;

public class VolLimitedVCylinder extends VolLimitedVCylinderBase implements Texturable.TextureRepeatable {
	//Objects
	public HPRF model;
	//Attributes
	public float hRepeat;	//Horizontal and
	public float vRepeat;	//vertical texture repeat
	
	/**
	 * Entry in the batcher; null until validateRenderUnits creates it, and destroyed and nulled by
	 * invalidateRenderUnits.
	 */
	private RenderUnit renderUnit;
	
	public VolLimitedVCylinder(V3D pos, VolAxisCylinder.Axis axisOrientation, @PN("angle") @SP.Angle float angle, @PN("angleSpan") @SP.Angle double angleSpan,
			@PN("steps") int steps, @PN("tex-hRepeat") float hRepeat, @PN("tex-vRepeat") float vRepeat,
			@PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale,
			@PN("inner radius(0-1)") double innerRadiusMultiplier, @PN("Faces to render") VolLimitedVCylinderBase.Faces faceBits) {
		this(pos, axisOrientation, angle, angleSpan, steps, hRepeat, vRepeat, xScale, yScale, zScale, innerRadiusMultiplier, faceBits, MotionAxis.NONE);
	}
	
	public VolLimitedVCylinder(V3D pos, VolAxisCylinder.Axis axisOrientation, @PN("angle") @SP.Angle float angle, @PN("angleSpan") @SP.Angle double angleSpan,
			@PN("steps") int steps, @PN("tex-hRepeat") float hRepeat, @PN("tex-vRepeat") float vRepeat,
			@PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale,
			@PN("inner radius(0-1)") double innerRadiusMultiplier, @PN("Faces to render") VolLimitedVCylinderBase.Faces faceBits,
			MotionAxis motionAxis) {
		this(pos, axisOrientation, angle, angleSpan, steps, hRepeat, vRepeat, xScale, yScale, zScale, innerRadiusMultiplier, faceBits, true, motionAxis);
	}
	
	public VolLimitedVCylinder(V3D pos, VolAxisCylinder.Axis axisOrientation, @PN("angle") @SP.Angle float angle, @PN("angleSpan") @SP.Angle double angleSpan,
			@PN("steps") int steps, @PN("tex-hRepeat") float hRepeat, @PN("tex-vRepeat") float vRepeat,
			@PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale,
			@PN("inner radius(0-1)") double innerRadiusMultiplier, @PN("Faces to render") VolLimitedVCylinderBase.Faces faceBits,
			@PN("Batch rendering") boolean batchRendering, @PN("Motion axes") MotionAxis motionAxis) {
		super(pos, axisOrientation, angle, angleSpan, steps, xScale, yScale, zScale, innerRadiusMultiplier, faceBits, batchRendering, motionAxis);
		imageSpeed = 0.0f;
		
		this.vRepeat = vRepeat;
		this.hRepeat = hRepeat;
		
		// Both start null and are created on demand by validateModels and validateRenderUnits.
		renderUnit = null;
		model = null;
	}
	
	@Override
	protected void validateModels() {
		if (model == null) {
			// The mesh is regenerated only when null, so any change to its inputs must null the
			// model first.
			model = genModel(angleSpan, steps, hRepeat, vRepeat, iRM, faces.bits, getID());
		}
	}
	@Override
	protected void validateRenderUnits() {
		if (visible) {
			// While spinning or moving, the interpolated angle and position differ each frame, so
			// the transformation is rebuilt on every call; otherwise only when flagged outdated.
			if (renderUnitsOutdated || spin != 0 || !speed.isZero()) {
				MatrixStack stack = new MatrixStack(1, "LimitedCylinderMV");
				Material mat = OpaqueGeometryBatcher.genMaterial(tex, (int) image);
				float[] col;
				// Shadeless surfaces show their colour by emission, with a black base colour that
				// keeps the original alpha.
				if (shadeless) {
					mat.emitColor = color;
					col = new float[] {0, 0, 0, color[3]};
				}
				else {
					col = color;
				}
				// Interpolates between ticks: angle + spin*(interp - 1); e.g. spin 0.2 and interp
				// 0.5 give angle - 0.1.
				float rotation = (float) (spin == 0 ? angle : angle + spin * (-1f + Scene.interp));
				V3D ipos = speed.isZero() ? pos : iPos();
				stack.translated(ipos.x(), ipos.y(), ipos.z());
				stack.scaled(xScale, yScale, zScale);
				
				// matrix stack rotations are in radians
				if (axisOrientation == 0) {
					stack.rotatef(4.712389f, 0f, -1f, 0f);
					stack.rotatef((rotation - 1.5707964f), 0f, 0f, -1f);
				}
				else {
					if (axisOrientation == 1) {
						stack.rotatef(1.5707964f, 1f, 0f, 0f);
					}
					stack.rotatef(rotation, 0f, 0f, -1f);
				}
				
				// The first pass creates the unit; later passes reuse it and only replace
				// transformation, material and colour.
				if (renderUnit == null) {
					renderUnit = OpaqueGeometryBatcher.me.putModel(this, model, useBatchedRendering(), mat, col, stack, null);
				}
				else {
					renderUnit.setTransformation(stack, null, mat, col);
				}
				renderUnitsOutdated = false;
			}
		}
	}
	
	@Override
	public void render() {
		forceEagerEvaluation();
		//The following only executes if batched rendering is disabled
		if (!useBatchedRendering()) {
			float rotation = (float) (spin == 0 ? angle : angle + spin * (-1f + Scene.interp));
			V3D ipos = speed.isZero() ? pos : iPos();
			GL2 gl = GFX.gl;
			if (shadeless) gl.glDisable(GL2.GL_LIGHTING);
			if (tex != null)
				tex.enable((int) image);
			gl.glColor4fv(color, 0);
			gl.glPushMatrix();
			gl.glTranslated(ipos.x(), ipos.y(), ipos.z());
			gl.glScaled(xScale, yScale, zScale);
			// Same orientation steps as validateRenderUnits, but in degrees for fixed-function GL.
			if (axisOrientation == 0) {
				gl.glRotatef(270f, 0f, -1f, 0f);
				gl.glRotated((rotation - Math.PI / 2) * 57.29578f, 0, 0, -1);
			}
			else {
				if (axisOrientation == 1)
					gl.glRotatef(90f, 1f, 0f, 0f);
				gl.glRotated(rotation * 57.29578f, 0, 0, -1);
			}
			model.render();
			gl.glPopMatrix();
			if (tex != null)
				GFX.texDisable();
			if (shadeless) gl.glEnable(GL2.GL_LIGHTING);
		}
	}
	
	@Override
	protected void invalidateRenderUnits() {
		// Marking outdated makes the next validateRenderUnits pass rebuild the unit.
		if (renderUnit != null) {
			renderUnit.destroy();
			renderUnit = null;
			renderUnitsOutdated = true;
		}
	}
	@Override
	protected void invalidateModels() {
		if (model != null) {
			// Frees the mesh's GL resources through the current GL context before dropping it.
			model.dispose(GFX.gl);
			model = null;
		}
	}
	
	//TextureRepeatable
	@Override
	public void setTexture(int slot, Tex newTexture, int subImage) {
		tex = newTexture;
		image = subImage;
		// Dropping the unit makes the next validation build a material from the new texture.
		invalidateRenderUnits();
	}
	@Override
	public Tex getTexture(int slot) {
		return tex;
	}
	@Override
	public int getSubImage(int slot) {
		return (int) image;
	}
	@Override
	public boolean allowTextureNull(int slot) {
		return true;
	}
	@Override
	public String getTextureDescription(int slot) {
		return "Surface";
	}
	@Override
	public int getNumTextureSlots() {
		return 1;
	}
	@Override
	public String getTextureFilter() {
		return null;
	}
	@Override
	public void setRepeat(int slot, float hRepeat, float vRepeat) {
		this.hRepeat = hRepeat;
		this.vRepeat = vRepeat;
		// Texture repeats are baked into the mesh, so the model is dropped for regeneration with
		// the new values.
		model = null;
		invalidateRenderUnits();
	}
	@Override
	public float getHRepeat(int slot) {
		return hRepeat;
	}
	@Override
	public float getVRepeat(int slot) {
		return vRepeat;
	}
	@Override
	public Sonancy getNoise(V3D normal, int aux) {
		// The sound for contacts is chosen from the surface texture.
		return Sonancy.getSonancyFor(tex);
	}
	
	@Override
	public RenderUnit[] getRenderUnits() {
		forceEagerEvaluation();
		// A single-element array; the element is null when no unit has been created, e.g. while
		// invisible.
		return new RenderUnit[] {renderUnit};
	}
}
