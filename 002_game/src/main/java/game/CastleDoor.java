/*
 * A castle double door that acts as a section separator. Its leaves swing open and closed a step
 * per tick through open() and close(), and setState() plays sounds and snaps the end positions.
 * The door keeps two invisible collision meshes and two batched render units in step with its
 * rotation, scale and open angle. updateBlocks() re-places the collision meshes and marks the
 * render units stale, and validateRenderUnits() rebuilds their transforms on demand. isInside()
 * and getMasksFor() test points against the door's local box, 2*zScale tall, to assign section
 * masks by side.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolObjMesh;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.MatrixStack;
import graphics.Model;

import java.util.List;

import mechanics.MotionAxis;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Scaleable;
import mechanics.editor.SectionAnalysisAABB;

import util.Calc;
import util.V3D;

public class CastleDoor extends SectionSeparator implements FixedRotateable, Scaleable, RenderUnitOwner.Mixed {
	/**
	 * atan(0.25) is about 0.245 rad, so MAXIMUM_ANGLE = PI/2 - SHEAR_ANGLE is about 1.326 rad.
	 */
	static final float			SHEAR_ANGLE		= (float)Math.atan(0.25);
	static final float			DOOR_DEPTH		= (float)Math.cos(SHEAR_ANGLE)*0.25f;
	static final float 			DOOR_WIDTH 		= (float)Calc.dist(1, 0.25)+(float)Calc.dist(DOOR_DEPTH, 0.25);
	static final float			DOOR_Y_SHIFT	= 1/20f;
	static final float			MAXIMUM_ANGLE	= (float)Math.PI/2-SHEAR_ANGLE;
	static final Model 			doorModel2		= StaticModel.procureStaticModel("castleDoor.obj");
	/**
	 * Reversing an index list flips each triangle's vertex order, e.g. [a,b,c,d,e,f] becomes
	 * [f,e,d,c,b,a], so both triangles swap winding. Door 2 is drawn with a y-mirroring scale,
	 * which flips winding too, so this keeps its faces front-facing. Each material range is
	 * reversed in place so faces stay inside their own material range.
	 */
	static final Model 			doorModel  		= doorModel2.softCopy(null, "sectionDoor2.mtl", false);
	static {
		// Reverse the index order within each material range of door 2
		int inds[] = doorModel2.getTriangleIndices();
		int reverse[] = new int[inds.length];
		int nFaces = doorModel2.getFaceMaterials().length;
		int startIndex = 0;
		for (int m=0; m<nFaces; m++) {
			int endIndex = doorModel2.getFaceMaterialEndIndex(m);
			for (int i=startIndex, j=endIndex-1; i<endIndex; i++, j--)
				reverse[i] = inds[j];
			startIndex = endIndex;
		}
		doorModel2.setTriangleIndices(reverse);
		doorModel2.isInUse = true;
	}
	float zScale, lastOpenAngle, openAngle; //angle = global angle of orientation
	V3D x, y;
	VolObjMesh[] collidables;
	/**
	 * Index 0 holds the standard leaf's units and index 1 the mirrored leaf's. The array is null
	 * until first validated and again after invalidateRenderUnits().
	 */
	private RenderUnit[][] renderUnits = null;
	private boolean renderUnitsOutdated = true;

	public CastleDoor(V3D pos) {
		super(pos, 0x7FFFFFF4);
		xScale = yScale = zScale = 128f;
		lastOpenAngle = openAngle = 0f;
		angle = 0f;
		x = new V3D(); y = new V3D();
		// Must run before updateBlocks(), which places the collision meshes along x.
		updateDirectionVectors();
		collidables = new VolObjMesh[2];
		for (int i=0; i<2; i++) {
			String obj = i==0 ? "castleDoorCollisions.obj" : "castleDoorFlipCollisions.obj";
			collidables[i] = new VolObjMesh(pos.clone(), obj, null,
				null, xScale, VolObjMesh.TEXGEN.OFF, MotionAxis.NONE, false);
			collidables[i].setMixinParent(this);
			collidables[i].visible = false;
		}
		updateBlocks();
	}

	private void updateBlocks() {
		byte dir = 1;
		for (int i=0; i<2; i++) {
			// Leaf 0 (dir 1) turns by +openAngle and leaf 1 (dir -1) by -openAngle, so the leaves
			// swing in mirror image.
			V3D tx = new V3D(-Calc.fastCos(angle+dir*openAngle), Calc.fastSin(angle+dir*openAngle), 0);
			// The leaves hinge at the two ends of the door: leaf 0 at pos - x*xScale and leaf 1 at
			// pos + x*xScale.
			collidables[i].getPosition().set(pos).add(x, -dir*xScale);
			collidables[i].setScale(xScale, yScale, zScale);
			collidables[i].getXVector().set(tx);
			// The y vector is tx turned a quarter turn, keeping each mesh's axes orthogonal.
			collidables[i].getYVector().set(-tx.p[1], tx.p[0], 0);
			collidables[i].transformationChanged((byte)71);
			collidables[i].visible = false;
			dir = -1;
		}
		this.renderUnitsOutdated = true;
	}

	private void updateDirectionVectors() {
		double h = Math.cos(angle), v = Math.sin(angle);
		// Same clockwise rotation about z as the renderer's rotate about (0,0,-1). With angle 0,
		// x=(1,0,0) and y=(0,1,0).
		x.set(h, -v, 0);
		y.set(v, h, 0);
	}

	public void transformationChanged(byte mask) {
		if (isDestroyed())
			return;
		// Direction vectors are refreshed first because updateBlocks() reads x.
		if ((mask&4) != 0)
			updateDirectionVectors();
		if ((mask&7) != 0)
			updateBlocks();
	}

	public void forceEagerEvaluation() {
	}

	public void destroy() {
		super.destroy();
		invalidateRenderUnits();
	}

	public void revive() {
		super.revive();
		updateBlocks();
	}

	@Override
	public boolean isInside(V3D position, double slack) {
		V3D offs = position.clone().sub(pos);
		// This is a box in the door's local frame: |x| < xScale, |y| < yScale and 0 <= z <
		// 2*zScale, each widened by slack.
		if (Math.abs(offs.dot(x)) < xScale+slack) if (Math.abs(offs.dot(y)) < yScale+slack) if (offs.z() >= -slack) if (offs.z() < zScale*2+slack)
			return true;
		return false;
	}

	@Override
	public void getMasksFor(List<SectionAnalysisAABB> objects, double slack) {
		for (SectionAnalysisAABB obj : objects) {
			// Objects with vetoMask already cleared are skipped. Clearing it below means an object
			// takes its mask from the first match only.
			if (obj.vetoMask) {
				V3D offs = obj.position.clone().sub(pos);
				double dy = offs.dot(y);
				if (Math.abs(offs.dot(x)) < xScale+slack) if (offs.z() >= -slack) if (offs.z() < zScale*2+slack) if (Math.abs(dy) < yScale+slack) {
					// The sign of the offset along y picks the side of the door, so objects in
					// front and behind get different section masks.
					obj.fullMask.or(getSectionMask(dy >= 0, isFlipSidesEnabled()).bitFieldReadOnly());
					obj.vetoMask = false;
				}
			}
		}
	}

	@Override
	protected boolean open() {
		// The previous angle is kept so rendering can interpolate between the last two ticks.
		lastOpenAngle = openAngle;
		// Each call opens by 1/30 of the range, about 0.044 rad, so a full swing takes about 30
		// calls. On the call that reaches the limit it returns true without calling
		// updateBlocks().
		openAngle += MAXIMUM_ANGLE/30f;
		if (openAngle >= MAXIMUM_ANGLE)
			return true;
		updateBlocks();
		return false;
	}

	@Override
	protected boolean close() {
		lastOpenAngle = openAngle;
		openAngle -= MAXIMUM_ANGLE/30f;
		// Finishes once the angle drops below zero. The negative value is left as is, and state 0
		// in setState() resets it to 0.
		if (openAngle < 0)
			return true;
		updateBlocks();
		return false;
	}

	protected void setState(int newState) {
		// The sound source is at mid-height, because the door spans 0 to 2*zScale.
		V3D cen = pos.clone().add(0, 0, zScale);
		if (newState == 1)
			Audio.play("castleDoorOpen", cen, 0.67, null, 1);
		else if (newState == 2) {
			Audio.play("clank", cen, 0.125, null, 1);
			openAngle = MAXIMUM_ANGLE;
			lastOpenAngle = openAngle;
			updateBlocks();
		}
		else if (newState == 3)
			Audio.play("castleDoorClose", cen, 0.67, null, 1);
		else if (newState == 0) {
			// Sounds play only once started, so setting up the closed state is silent.
			if (isStarted()) {
				Audio.play("clank", cen, 0.225, null, 0.4+Math.random()*0.3);
				Audio.play("heavyClose", cen, 0.225, null, 0.33);
			}
			openAngle = 0f;
			lastOpenAngle = openAngle;
			updateBlocks();
		}
		super.setState(newState);
	}

	//////////////////////////////////
	///           RENDERING        ///
	//////////////////////////////////

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		// This only stores the scales. Collision meshes take new values the next time
		// updateBlocks() runs.
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override
	public float getZScale() { return zScale; }
	@Override
	public double getRotation() { return angle; }
	@Override
	public void setRotation(double rotation) { angle = (float) rotation; }
	@Override
	public double getAxisX() { return 0; }
	@Override
	public double getAxisY() { return 0; }
	@Override
	public double getAxisZ() { return 1; }

	@Override
	public void render() {
		this.validateRenderUnits();
		this.renderBatchlessGeometry();
	}

	@Override
	public void renderBatchlessGeometry() {
		// Before start, two blue squares mark the door's footprint: one at 0.01 and one at 1.99
		// (0.01 + 1.98) in scaled units, near the floor and ceiling.
		if (!isStarted()) {
			GL2 gl = GFX.gl;
			gl.glPushMatrix();
			gl.glTranslated(pos.x(), pos.y(), pos.z());
			// The constant converts radians to degrees, as glRotatef expects.
			gl.glRotatef(angle*57.29577951308232085f, 0, 0, -1);
			gl.glScalef(xScale, yScale, zScale);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glTranslated(0, 0, 0.01);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GEQUAL, 0.9f);
			GFX.tex("transp").enable(0);
			gl.glColor4f(0, 0, 1, 1);
			GFX.unitSquare.render();
			gl.glTranslated(0, 0, 1.98);
			GFX.unitSquare.render();
			GFX.texDisable();
			gl.glAlphaFunc(GL2.GL_GEQUAL, 1);
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glPopMatrix();
		}
	}

	private void validateRenderUnits() {
		// While opening (1) or closing (3), the transforms are rebuilt on every call because the
		// interpolated angle changes each frame.
		if (this.renderUnitsOutdated || this.getState() == 1 || this.getState() == 3) {
			// Declare units
			if (this.renderUnits == null) {
				this.renderUnits = new RenderUnit[2][];
			}
			MatrixStack modelMatrix = new MatrixStack(2, "CastleDoorMV");
			// Interpolate stages using openAngle and lastOpenAngle
			float oa = this.lastOpenAngle*(1-gameState.interp()) + this.openAngle*gameState.interp();

			// Top level model transform
			modelMatrix.translated(this.pos.x(), this.pos.y(), this.pos.z());
			modelMatrix.rotatef(this.angle, 0, 0, -1);
			modelMatrix.scalef(this.xScale, this.yScale, this.zScale);

			// Render the standard door
			modelMatrix.push();
			// This moves to the left hinge at local x = -1, matching the collision mesh at pos -
			// x*xScale. MatrixStack rotations here take radians.
			modelMatrix.translatef(-1, 0, 0);
			modelMatrix.rotatef((float)Math.PI+oa, 0, 0, -1);
			if (this.renderUnits[0] == null) {
				this.renderUnits[0] = OpaqueGeometryBatcher.me.putModel(this, doorModel, true, modelMatrix, null);
			} else {
				RenderUnit.setTransformation(this.renderUnits[0], modelMatrix, null, doorModel.getFaceMaterials(), null);
			}
			// Popping restores the top-level transform, so the mirrored leaf starts from the door
			// origin and not from leaf 0's hinge.
			modelMatrix.pop();

			// Render the flipped door
			modelMatrix.translatef(1, 0, 0);
			modelMatrix.rotatef(-oa, 0, 0, -1);
			// Mirroring in y makes door 2 a reflected copy. Its reversed indices keep its winding
			// correct.
			modelMatrix.scalef(1, -1, 1);

			if (this.renderUnits[1] == null) {
				this.renderUnits[1] = OpaqueGeometryBatcher.me.putModel(this, doorModel2, true, modelMatrix, null);
			} else {
				RenderUnit.setTransformation(this.renderUnits[1], modelMatrix, null, doorModel2.getFaceMaterials(), null);
			}

			this.renderUnitsOutdated = false;
		}
	}

	private void invalidateRenderUnits() {
		if (this.renderUnits != null) {
			RenderUnit.destroy(this.renderUnits[0]);
			RenderUnit.destroy(this.renderUnits[1]);
			// Setting this to null makes the next validate call putModel again instead of updating
			// destroyed units.
			this.renderUnits = null;
		}
	}

	public V3D getXVector() {
		return this.x;
	}

	@Override
	public V3D getYVector() {
		return this.y;
	}

	@Override
	public boolean useBatchedRendering() {
		return true;
	}

	@Override
	public RenderUnit[] getRenderUnits() {
		this.validateRenderUnits();
		// This flattens both leaves' unit arrays into one.
		return Calc.mergeArrays(RenderUnit.class, this.renderUnits);
	}

	@Override
	public double getMinimumX() {
		// A square of half-size max(xScale, yScale) rotated by any angle stays within SQRT_2 times
		// that half-size of its centre, so the bound holds at every rotation.
		return this.pos.x()-Calc.SQRT_2*Math.max(this.xScale, this.yScale);
	}

	@Override
	public double getMinimumY() { return this.pos.y()-Calc.SQRT_2*Math.max(this.xScale, this.yScale); }

	@Override
	public double getMinimumZ() { return this.pos.z(); }

	@Override
	public double getMaximumX() {
		return this.pos.x()+Calc.SQRT_2*Math.max(this.xScale, this.yScale);
	}

	@Override
	public double getMaximumY() { return this.pos.y()+Calc.SQRT_2*Math.max(this.xScale, this.yScale); }

	@Override
	public double getMaximumZ() { return this.pos.z()+this.zScale*2; }
}
