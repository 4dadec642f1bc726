package game;

import com.jogamp.opengl.GL2;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.Model;

import java.util.LinkedHashMap;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.ModelExchangeable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.Matrix3F;
import util.V3D;
import util.V3F;

public class ArmatureModelComposite extends FreeRotateableImpl implements Placeable.Hideable, Placeable.DepthPlaceable, Scaleable, FreeRotateable, StartResettable, ModelExchangeable {

	/** Atmature name (non loaded) */
	String armatureName;
	
	/** Animated armature on which to display the model */
	Armature armature;
	
	/** Model name (not loaded) */
	String modelName;
	
	/** Material name (not loaded) */
	String mtlName;
			
	/** Model to display, based on the string names 'modelName' and 'mtlName'. May also be null */
	Model model;
	
	float zScale;
	
	class Attachment {
		
		/** The object attached to the bone. */
		Placeable sticky;
		
		/** Name of the bone the object is attached to */
		String boneName;
		
		/** The bone on WHICH the object must be attached. */
		Bone bone;
		
				
		/** Original position of the object to attach (before it is attached) */
		V3D originalPosition;
		
		/** Original orientation of the X vector of the object to attach (before it is attached) */
		V3D originalX;
		
		/** Original orientation of the Y vector of the object to attach (before it is attached) */
		V3D originalY;
		
		/** Original orientation of the Z vector of the object to attach (before it is attached) */
		V3D originalZ;
		
		/** Original x scaling of the object to attach (before it is attached) */
		float originalXScale;
		/** Original y scaling of the object to attach (before it is attached) */
		float originalYScale;
		/** Original z scaling of the object to attach (before it is attached) */
		float originalZScale;
		
		/** Offset to bone position, in relative world coordinates */
		V3D offset;
		
		/** Inverse of the composite's scaled X / Y / Z orientation times the bone's rotation at the time the originals were set */
		float[][] inverse;
		
		Attachment(Placeable p, String boneName) {
			this.boneName = boneName;
			bone = armature.getBone(boneName);
			if (bone == null) throw new RuntimeException("No such bone: " + boneName + " on " + armature + "!");
			sticky = p;
		}
		
		void applyOrientation(){
			
			Placeable p = sticky;

			// sticks the object to this bone.
			// Computes the bone's absolute position by converting it into world space.
			V3D bonePos = computeBonePosition();
			
			// compute twisting / scaling involved.
			float[][] boneOrientation = {
					{(float) x.x() * xScale, (float) y.x() * yScale, (float) z.x() * zScale},
					{(float) x.y() * xScale, (float) y.y() * yScale, (float) z.y() * zScale},
					{(float) x.z() * xScale, (float) y.z() * yScale, (float) z.z() * zScale},
			};
			// Folds the bone's current rotation into the composite's scaled axes, then multiplies
			// by the inverse captured in setOriginals. While the bone is in its original pose and
			// the composite hasn't moved, the product is the identity and the object keeps its
			// original transform.
			Calc.matrixMultiply3OptFirst(boneOrientation, bone.units);
			Calc.matrixMultiply3OptFirst(boneOrientation, inverse);
			
			// Position of the object, computed by rotating the offset, then adding the bone's world offset.
			V3F offsetF = offset.asV3F();
			// The offset is rotated and scaled with the bone, so the object keeps its distance
			// from the bone joint as the bone turns. Without this it would only follow the joint
			// position.
			Calc.rotationMatrixPostMultiplyOpt(boneOrientation, offsetF.p);
			p.getPosition().set(bonePos).add(offsetF.x(), offsetF.y(), offsetF.z());
			
			
			if (p instanceof FreeRotateable) {
				// i.e. a free-rotating object must also be twisted.

				V3F px, py, pz;
				px = originalX.asV3F();
				py = originalY.asV3F();
				pz = originalZ.asV3F();

				Calc.rotationMatrixPostMultiplyOpt(boneOrientation, px.p);
				Calc.rotationMatrixPostMultiplyOpt(boneOrientation, py.p);
				Calc.rotationMatrixPostMultiplyOpt(boneOrientation, pz.p);

				// if the object can be scaled, then also apply the associated scaling
				float lx, ly, lz;
				// The axis lengths after the transform give the scale factor for each axis. For
				// example, if the composite doubles in size, px has length 2 and the X scale
				// becomes originalXScale * 2.
				lx = px.len();
				ly = py.len();
				lz = pz.len();
				
				if (p instanceof Scaleable) {
					((Scaleable) p).setScale(originalXScale * lx, originalYScale * ly, originalZScale * lz);
				}

				// normalize vectors to get the rotational component only.
				if (lx > 1e-4) px.multiply(1f / lx);
				if (ly > 1e-4) py.multiply(1f / ly);
				if (lz > 1e-4) pz.multiply(1f / lz);
				
				((FreeRotateable)p).getXVector().set(px.p);
				((FreeRotateable)p).getYVector().set(py.p);
				((FreeRotateable)p).getZVector().set(pz.p);
			}
			else if (p instanceof Scaleable) {
				// apply the associated scaling
				((Scaleable) p).setScale(
						originalXScale * (float) Calc.dist(boneOrientation[0][0], boneOrientation[0][1], boneOrientation[0][2]), 
						originalYScale * (float) Calc.dist(boneOrientation[1][0], boneOrientation[1][1], boneOrientation[1][2]), 
						originalZScale * (float) Calc.dist(boneOrientation[2][0], boneOrientation[2][1], boneOrientation[2][2]));
			}
			// Mask 7 reports that position, orientation and scale may all have changed.
			p.transformationChanged((byte) 7);
		}
		
		private V3D computeBonePosition() {
			// compute the absolute position of the associated bone, so that we can stick the object to it.
			V3D bonePos = pos.clone();
			// Bone positions are in the composite's local, unscaled space. Each component is
			// scaled and laid along the composite's world axes, matching the glScaled in render.
			bonePos.add(x, xScale * bone.currentPosition[0]);
			bonePos.add(y, yScale * bone.currentPosition[1]);
			bonePos.add(z, zScale * bone.currentPosition[2]);
			return bonePos;
		}
		
		/**
		 * Measures the offset and inverse against the bone's current pose, so the object keeps its
		 * transform until the bone or the composite moves on from that pose.
		 */
		void setOriginals(){
			Placeable p = sticky;
			originalPosition = p.getPosition().clone();
			if (p instanceof Scaleable) {
				originalXScale = ((Scaleable)p).getXScale();
				originalYScale = ((Scaleable)p).getYScale();
				originalZScale = ((Scaleable)p).getZScale();
			}
			if (p instanceof FreeRotateable) {
				originalX = ((FreeRotateable) p).getXVector().clone();
				originalY = ((FreeRotateable) p).getYVector().clone();
				originalZ = ((FreeRotateable) p).getZVector().clone();
			}
			
			// The offset is taken in world space from the bone's current position. It is reapplied
			// after rotation in applyOrientation.
			offset = originalPosition.clone().sub(computeBonePosition());
			
			// initialize the inverse rotation matrix for this composite and the bone's current rotation.
			Matrix3F mat = new Matrix3F(x, y, z);
			mat.scale(xScale, yScale, zScale);
			float[][] u = bone.units;
			mat.postMultiply(new Matrix3F(u[0][0], u[1][0], u[2][0], u[0][1], u[1][1], u[2][1], u[0][2], u[1][2], u[2][2]));
		
			mat.invert();
			// Matrix3F appears to store its nine values column by column. This reads them back as
			// rows to build the float[][] form used by Calc.
			inverse = new float[][] {
					{ mat.m[0], mat.m[3], mat.m[6] },
					{ mat.m[1], mat.m[4], mat.m[7] },
					{ mat.m[2], mat.m[5], mat.m[8] },
			};
			
		}
		
		void restoreOriginals() {
			Placeable p = sticky;
			p.getPosition().set(originalPosition);
			if (p instanceof Scaleable) {
				((Scaleable)p).setScale(originalXScale, originalYScale, originalZScale);
			}
			if (p instanceof FreeRotateable) {
				((FreeRotateable) p).getXVector().set(originalX);
				((FreeRotateable) p).getYVector().set(originalY);
				((FreeRotateable) p).getZVector().set(originalZ);
			}
			p.transformationChanged((byte) 7);
		}
	}
	
	/** All attached objects, keyed by the attached object. */
	LinkedHashMap<Placeable, Attachment> attachments;

	/** Have we set the original attachment positions yet? */
	boolean originalsSet;
	
	/** Have we started the animation? */
	boolean started;
	
	/** Informative. Which frame was computed last? -1 means 'no frame'. */
	int frame;
	
	
	public ArmatureModelComposite(V3D pos, 
			@PN("Armature") @SP.NonNull @SP.FileList(modeMask = 5, folder = "res/armature") 
			String armatureName,
			@PN("Armature-deformable model")
			@SP.OBJ
			String modelName,
			float scale) {
		// This number is a flag mask passed on as it stands.
		super(pos, 1073742079);
		attachments = new LinkedHashMap<>();
				
		this.armatureName = armatureName;
		// Attachments is created first because initArmature walks it to rebind bones.
		initArmature();
		
		this.modelName = modelName;
		mtlName = null; 
		xScale = yScale = zScale = scale;
		
		initModel();
	
		originalsSet = false;
		started = false;
		
		frame = -1;
	}
	
	private void initArmature() {
		armature = Armature.get(armatureName);
		if (armature == null) {
			throw new RuntimeException("No such armature: " + armatureName + "!");
		}
		if (armature.isInUse) {
			// Copy the armature to take up another armature
			armature = armature.softCopy();
			// Restore the rest pose, so that all relative positions match.
			armature.restoreRestPose();
		}
		// The armature is marked as in use so that a later composite on the same armature takes a
		// copy of its own instead of sharing this one.
		armature.isInUse = true;
		
		// re-initialize the attachments' bones
		for (Attachment attachment : attachments.values()) {
			attachment.bone = armature.getBone(attachment.boneName);
		}
	}
	
	private void initModel() {
		if (modelName != null) {
			model = Model.getUnusedInstance(modelName, armature, mtlName, true);
			// getUnusedInstance may return null, so the model is checked before it is updated.
			if (model != null) model.updateToArmature();
			if (model != null && mtlName == null) mtlName = model.getDefaultMTLLib();
		}
		else {
			model = null;
		}
	}
	
	@Override
	public void destroy() {
		super.destroy();
		
		// Marks the armature and model free for reuse by other composites. revive reacquires them,
		// which may give a different copy. Attachment bones are rebound by name in initArmature.
		releaseArmature();
		releaseModel();
	}
	
	@Override
	public void revive() {
		super.revive();
		
		initArmature();
		initModel();
	}
	
	private void releaseArmature() {
		armature.isInUse = false;
		armature = null;
		
		for (Attachment attachment : attachments.values()) {
			attachment.bone = null;
		}
	}
	
	private void releaseModel() {
		if (model != null) {
			model.isInUse = false;
			model = null;
		}
	}

	@Override
	public void setModel(int slot, String newModelName, String mtllibOverride) {
		// Compares model identities. The same model with a different material only swaps the
		// material and keeps the current instance.
		if (Model.id(model) != Model.id(Model.get(newModelName))) {
			releaseModel();
			modelName = newModelName;
			mtlName = mtllibOverride;
			initModel();
		}
		else {
			mtlName = mtllibOverride;
			if(model != null) {
				if (mtlName == null) mtlName = model.getDefaultMTLLib();
				model.setMaterial(mtlName);
			}
		}
	}

	@Override
	public Model getModel(int slot) {
		return model;
	}

	@Override
	public String getModelName(int slot) {
		return modelName;
	}

	@Override
	public String getMTL(int slot) {
		return mtlName;
	}

	@Override
	public String[] getSpecialMTLs() {
		return null;
	}

	@Override
	public boolean allowModelNull(int slot) {
		return true;
	}

	@Override
	public String getModelDescription(int slot) {
		return "Armature-deformable model";
	}

	@Override
	public int getNumModelSlots() {
		return 1;
	}

	@Override
	public String getModelFilter() {
		return null;
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}
	
	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	protected void transformationChangedExt(byte mask) {
		
	}

	@Override
	protected void forceEagerEvaluationExt() {
		if (model != null) model.forceEagerEvaluation();
	}

	@Override
	public void start() {
		started = true;
		
		// originalsSet stays true across frames and is cleared only by reset. Repeated start calls
		// therefore don't recapture the poses of objects that are already being moved.
		if (!originalsSet) setOriginals();
	}

	private void setOriginals() {
		for (Attachment attachment : attachments.values()) {
			attachment.setOriginals();
		}
		originalsSet = true;
	}

	@Override
	public void reset() {
		started = false;
		frame = -1;
		// Restores the rest pose before putting the attachments back, so the next setOriginals
		// measures offsets against the same pose as the first time.
		armature.restoreRestPose();
		if (model != null) model.updateToArmature();
		for (Attachment attachment : attachments.values()) {
			attachment.restoreOriginals();
		}
		originalsSet = false;
	}

	@Override
	public void setVisible(boolean b) {
		visible = b;
	}
	
	@Override
	public void render() {
		forceEagerEvaluation();
		
		GL2 gl = GFX.gl;
		// sets the basic color to render this object's faces
		gl.glColor4fv(color, 0);
		
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScaled(xScale, yScale, zScale);
		if (model != null) model.render();
		// The armature is drawn only before the animation starts. GL_ALWAYS draws it over the
		// model, and the depth function is then set back to GL_LEQUAL.
		if (!started) {
			// render the armature.
			
			// add some overlay for the armature display
			gl.glDepthFunc(GL2.GL_ALWAYS);
				armature.render();
			gl.glDepthFunc(GL2.GL_LEQUAL);
		}
		gl.glPopMatrix();
	}
	
	public void computeFrame(int frame, float interpolate, boolean mirror) {
		// Frames are refused in edit mode so that editing never moves the attachments.
		if (WorldEditor.me.isEditingEnabled()) {
			System.err.println("Warning: Cannot compute frame for " + this + " in edit mode...");
			return;
		}
		
		// capture the attachments' original transformations before the first frame
		if (!originalsSet) setOriginals();
		
		// Apply the frame to compute...
		armature.computeFrame(frame, interpolate, mirror);
		
		// Update the model, if there is one, to the new armature frame
		if (model != null) model.updateToArmature();
		
		// re-apply positions / orientations to all attached objects.
		for (Attachment attachment : attachments.values()) {
			attachment.applyOrientation();
		}
		
		this.frame = frame;
	}

	/** Informative. Which frame was computed last? -1 means 'no frame'. */
	public int getFrame() {
		return frame;
	}
	
	public void attachObject(Placeable p, String boneName) {
		// Re-attaching first restores the object's original transform, so the new attachment
		// captures a clean pose and not one already moved by the bone.
		if (attachments.containsKey(p)) {
			System.err.println("Warning: Re-attaching " + p + " to " + this + ". Release it before re-attaching");
			releaseObject(p);
		}
		Attachment attachment = new Attachment(p, boneName);
		attachments.put(p, attachment);
		// After the animation has started, a new attachment captures its originals immediately,
		// against the bone's current pose.
		if (originalsSet) {
			attachment.setOriginals();
			attachment.applyOrientation();
		}
	}
	
	public void releaseObject(Placeable p) {
		Attachment rem = attachments.remove(p);
		if (rem == null) {
			System.err.println("Warning: Cannot remove non-existing attachment for " + p + " on " + this);
		}
		else {
			rem.restoreOriginals();
		}
	}
	
}
