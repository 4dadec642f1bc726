/*
 * Marks an ellipsoid region of the cave. During section analysis it copies its own section mask
 * into every vetoMask object whose position lies inside that region. The three scale fields are
 * the semi-axes, so the editor bounds are pos plus or minus each scale, and the selection
 * highlight draws the same ellipsoid.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;

import game.WorldEditor;

import graphics.GFX;

import java.util.List;

import mechanics.PN;
import mechanics.editor.Linkable;
import mechanics.editor.Scaleable;
import mechanics.editor.SectionAnalysisAABB;

import util.Calc;
import util.V3D;

@Linkable.HelpText("Can be linked to other cave objects to add any objects within the"
		+ " sphere's radius to the section(s) of those cave objects.")
public class SectionGlueEllipsoid extends SectionBridge implements Scaleable {
	float zScale;
	
	/**
	 * Starts as a sphere of radius 32 on all three axes.
	 */
	public SectionGlueEllipsoid(V3D pos, @PN("Link to surface") boolean linkToSurface) {
		super(pos, linkToSurface);
		this.setDepth(288);
		this.xScale = 32;
		this.yScale = this.xScale;
		this.zScale = this.xScale;
		this.tex = GFX.spr("iconSectionGlue");
	}
	
	@Override
	public void getMasksFor(List<SectionAnalysisAABB> objects, double slack) {
		for (SectionAnalysisAABB obj : objects) {
			// Each offset is divided by its semi-axis plus slack, so the test checks whether the
			// object is inside the enlarged ellipsoid. For example, with xScale 32 and slack 0, an
			// object 16 units off along x gives 0.5, which is below 1, so it gets the mask.
			if (obj.vetoMask && Calc.dist(
					(this.pos.x() - obj.position.x()) / (this.xScale + slack),
					(this.pos.y() - obj.position.y()) / (this.yScale + slack),
					(this.pos.z() - obj.position.z()) / (this.zScale + slack)) < 1.0) {
				obj.fullMask.or(this.getSectionMask().bitFieldReadOnly());
			}
		}
	}
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}
	@Override
	public float getZScale() {
		return this.zScale;
	}

	@Override
	public void render() {
		super.render();
		if (WorldEditor.me.isSelectedOrHighlighted(this)) {
			final GL2 gl = GFX.gl;
			gl.glColor4f(1.05f, 0.5f, 0.5f, 0.33f);
			GFX.unitSphere2.render(this.pos, this.xScale, this.yScale, this.zScale);
		}
	}

	/**
	 * The bounding box is the tight box around the ellipsoid and does not include slack.
	 */
	@Override
	public double getMinimumX() {
		return this.pos.x() - this.xScale;
	}
	@Override
	public double getMinimumY() {
		return this.pos.y() - this.yScale;
	}
	@Override
	public double getMinimumZ() {
		return this.pos.z() - this.zScale;
	}
	@Override
	public double getMaximumX() {
		return this.pos.x() + this.xScale;
	}
	@Override
	public double getMaximumY() {
		return this.pos.y() + this.yScale;
	}
	@Override
	public double getMaximumZ() {
		return this.pos.z() + this.zScale;
	}
}
