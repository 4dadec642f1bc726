package game;

import graphics.Armature;
import graphics.Bone;
import graphics.LightUser;
import graphics.Material;
import graphics.Model;
import mechanics.CensorTransform;
import mechanics.IncrementalCollisionListener;
import mechanics.PonyData;
import mechanics.SectionMask;
import mechanics.TearDeformer;
import mechanics.ThreePassCollisionListener;

/**
 * <h2>Pony</h2>
 * A collider sphere that is drawn as a pony with its own armatures and models.<br>
 */
public abstract class Pony extends SphereEntity implements LightUser,
ThreePassCollisionListener,
IncrementalCollisionListener, PreRenderer.PreRenderListener {
	/////////////////////////////////////////////////////////////////////////
	////// Definitions //////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////
	/** Size/Physics **/
	public double stdRadius=24.016; // [Units]
	public boolean bloodDecalEnabled = false;

	/** Appearance **/
	protected PonyData appearance;
	protected CensorTransform censor = null;

	// Models and Graphics Stuff
	public Armature armature; // Bone Transformation
	public Armature wingArmature;

	/** Armatures */
	protected boolean armatureChanged;
	protected Armature tailArmature;
	protected Armature hairArmature;

	/** Models */
	// Body model
	protected Model model;
	protected Model wingModel;
	protected Model pupilModel;
	protected TearDeformer tears;
	protected Model tailModel;
	protected Model hairModel;
	protected Model hornModel;

	// Edge model for cell shading
	protected Model modelE;
	protected Model wingModelE;
	protected Model tailModelE;
	protected Model hairModelE;
	protected Model hornModelE;

	protected Bone hip;
	protected Bone crossBack;
	protected Bone back;
	protected Bone neck;

	protected Bone master;

	protected Bone shoulderL, shoulderR;
	protected Bone footL, footR;
	protected Bone handL, handR;
	protected Bone head, headExt;

	protected Bone wingL, wingNull, wingR;
	public TailLink[] tail, bHair, fHair;

	protected int dashLight=-1;
	protected int eyeMaterialSlot;
	protected void loadModels() {
		this.loadArmature();
		// Update Dimensions
		if (this.appearance.isTiny()) {
			float mod = 0.8F;
			this.stdRadius=24.016*mod*0.95F;
			this.scale=16*mod;
		}
		else if (this.appearance.isTall()) {
			this.stdRadius=26.4176;
			this.scale=16*1.1F;
		}
		else {
			this.stdRadius=24.016;
			this.scale=16;
		}
		// Runs after stdRadius is set so the collider uses the size chosen above.
		this.updateRadius();

		// Give me back my full physics transform
		this.armature.getBone("Neck").scale = 1;
		this.armature.getBone("Head").scale = 1;
			this.armature.getBone("ForeArm.L").scale = 1;
			this.armature.getBone("ForeArm.R").scale = 1;
			this.armature.getBone("Foot.L").scale = 1;
			this.armature.getBone("Foot.R").scale = 1;
		this.armature.getBone("Toe.L").scale = 1;
		this.armature.getBone("Toe.R").scale = 1;
			Bone bEarL = this.armature.getBone("Ear.L");
			Bone bEarR = this.armature.getBone("Ear.R");
			bEarL.scale = 1;
			bEarR.scale = 1;
		bEarL.usePostOffset = false;
		bEarR.usePostOffset = false;
		this.armature.getBone("Hip").usePostOffset = false;
		this.armatureChanged = true;


		// Armature; shared armatures get a soft copy
		this.wingArmature = Armature.get(this.appearance.wingArmature);
		this.hairArmature = Armature.get(this.appearance.hairArmature);
		this.tailArmature = Armature.get(this.appearance.tailArmature);
		if (wingArmature != null) {
			// A shared armature already used by another pony is soft-copied, so each pony poses
			// its own bones; the one kept is then marked in use.
			if (this.wingArmature.isInUse) { this.wingArmature = this.wingArmature.softCopy(); }
			this.wingArmature.isInUse = true;
		}
		if (tailArmature != null) {
			if (this.tailArmature.isInUse) { this.tailArmature = this.tailArmature.softCopy(); }
			this.tailArmature.isInUse = true;
		}
		if (hairArmature != null) {
			if (this.hairArmature.isInUse) { this.hairArmature = this.hairArmature.softCopy(); }
			this.hairArmature.isInUse = true;
		}

		// Models
		this.model =Model.get(this.appearance.model);
		this.modelE= null;
		this.censor=null;
		this.wingModel = Model.get(this.appearance.wingModel);
		this.wingModelE = null;
		if (this.appearance.tearModel==null)this.tears=null;
		else this.tears = new TearDeformer(this.appearance.tearModel, this.armature);
		this.pupilModel = Model.get(this.appearance.pupilModel);
		this.tailModel = Model.get(this.appearance.tailModel);
		this.tailModelE= null;
		this.hairModel=Model.get(this.appearance.hairModel);
		this.hairModelE  =null;
		this.hornModel	 = Model.get(this.appearance.hornModel);
		this.hornModelE		= null;

		// Pony Model
			// Find the material slot of the eye
			Material[] mMat = this.model.getFaceMaterials();
			this.eyeMaterialSlot = -1;
			for (int i=0; i<mMat.length; i++) {
				if (mMat[i].name.equals("eye")) { this.eyeMaterialSlot = i; break; }
			}
		// A missing "eye" material only warns when a pupil model exists; eyeMaterialSlot then
		// stays -1.
		if (this.eyeMaterialSlot==-1) {
			if (this.pupilModel != null)
				System.err.println("Warning: "+this.model+" should have an eye socket, but material \"eye\" was not found...");
		}
		this.model =	Model.getUnusedInstance(this.model, 	this.armature,  this.appearance.modelMTL,			 true);
		if (this.appearance.renderOutlines) {
			this.modelE=this.model.softCopy(this.armature, this.appearance.modelMTL, false);
			this.modelE.useMaterials=false;
			this.modelE.isInUse=true;
		}

		// Wing model
		if (this.wingModel != null) {
			this.wingModel =Model.getUnusedInstance(this.wingModel, this.wingArmature, this.appearance.modelMTL,  true);
			if (this.appearance.renderOutlines) {
				this.wingModelE =this.wingModel.softCopy(this.wingArmature, this.appearance.modelMTL, false);
				this.wingModelE.useMaterials=false;
				this.wingModelE.isInUse=true;
			}
		}

		// Eye model
		if (this.pupilModel!= null) {
			this.pupilModel=Model.getUnusedInstance(this.pupilModel,  null,    		 		   this.appearance.modelMTL,true);
		}

		// Tail model
		if (this.tailModel != null) {
			this.tailModel =Model.getUnusedInstance(this.tailModel, this.tailArmature, this.appearance.modelMTL,  true);

			if (this.appearance.renderOutlines) {
				this.tailModelE =this.tailModel.softCopy(this.tailArmature, this.appearance.modelMTL, false);
				this.tailModelE.useMaterials=false;
				this.tailModelE.isInUse=true;
			}
		}

		// Hair model
		if (this.hairModel != null) {
			this.hairModel =Model.getUnusedInstance(this.hairModel, this.hairArmature, this.appearance.modelMTL,  true);
			// The hair edge model is built whatever renderOutlines says.
			this.hairModelE =this.hairModel.softCopy(this.hairArmature,  this.appearance.modelMTL, false);
			this.hairModelE.useMaterials=false;
			this.hairModelE.isInUse=true;
		}

		// Accessory model
		if (this.appearance.accessoryModel != null || this.appearance.additionalAccessoryModels.length > 0) {
			// Accessories are added when there is a main accessory model or any additional one.
			this.addDefaultAccessory();
		}

		// Horn model
		if (this.hornModel != null) {
			this.hornModel =Model.getUnusedInstance(this.hornModel, null, this.appearance.modelMTL,  true);

			if (this.appearance.renderOutlines) {
				this.hornModelE =this.hornModel.softCopy(null, this.appearance.modelMTL, false);
				this.hornModelE.useMaterials=false;
				// Pushes the horn outline out along its normals by 0.05 so it sits just outside
				// the horn.
				this.hornModelE.extendAlongNormals(0.05f);
				this.hornModelE.isInUse=true;
			}
		}

		// Physics, get my bones.
		this.master=this.armature.getBone("IK.Master");
		// The master bone takes its post matrix from createPostMatrix, so the physics transform
		// drives the whole armature.
		this.master.postMatrixMode=1;
		this.master.postMatrix = this.createPostMatrix();
		this.hip=this.armature.getBone("Hip");
		this.crossBack=this.armature.getBone("CrossBack");
		this.back=this.armature.getBone("Back");
		this.neck=this.armature.getBone("Neck");
		this.footL=this.armature.getBone("Foot.L");
		this.footR=this.armature.getBone("Foot.R");
		this.handL=this.armature.getBone("Hand.L");
		this.handR=this.armature.getBone("Hand.R");
		this.shoulderL=this.armature.getBone("Shoulder.L");
		this.shoulderR=this.armature.getBone("Shoulder.R");
		this.head=this.armature.getBone("Head");
		this.headExt=this.armature.getBone("HeadExt");
		// Wing bones

		if (this.wingArmature != null) {
			this.wingArmature.restoreRestPose();
			this.wingL = this.wingArmature.getBone("Bone0.L");
				// Must follow restoreRestPose, so each wing root's offset from its parent is its
				// rest-pose position.
				this.wingL.offsetFromParent[0] = this.wingL.getX(0);
				this.wingL.offsetFromParent[1] = this.wingL.getY(0);
				this.wingL.offsetFromParent[2] = this.wingL.getZ(0);
			this.wingR = this.wingArmature.getBone("Bone0.R");
				this.wingR.offsetFromParent[0] = this.wingR.getX(0);
				this.wingR.offsetFromParent[1] = this.wingR.getY(0);
				this.wingR.offsetFromParent[2] = this.wingR.getZ(0);
			this.wingNull = this.wingArmature.getBone("WingNull");
				this.wingNull.postMatrixMode = 1;
				this.wingNull.mirrorPosition = false;

			// Compute the first frame of the wings.
			this.wingArmature.computeFrame(0, 1, false);
		}
	}

	protected void enableBloodDecal() {
		// Generates the decal coordinates only once, and only for the models this pony actually
		// has.
		if (!this.bloodDecalEnabled) {
			this.genBloodTexCoords(this.model, true);
			if (this.hornModel!=null)
				this.genBloodTexCoords(this.hornModel, true);
			if (this.wingModel!=null)
				this.genBloodTexCoords(this.wingModel, true);
			if (this.hairModel!=null)
				this.genBloodTexCoords(this.hairModel, true);
			if (this.tailModel!=null)
				this.genBloodTexCoords(this.tailModel, true);
			this.bloodDecalEnabled=true;
		}
	}
	protected void genBloodTexCoords(Model model, boolean compareForSkin) {
		// Blood Decal Texture Coordinates
		float[] refT = model.getTexCoords();
		// Without primary coordinates there is nothing to compare against, so every vertex gets
		// the normal-based mapping.
		if (refT==null)compareForSkin=false;
		// Two coordinates per vertex, so the array is sized from vertex count times 2.
		float[] newT = new float[(model.getVertices().length/3)*2];
		float[] normals = model.getNormals();
		for (int i=0, num=normals.length/3; i<num; ++i) {
			// Vertices in the skin corner of the texture get a fixed coordinate
			if (compareForSkin && !(refT[(i<<1)+0] < 0.90625f)
				 && !(refT[(i<<1)+1] <  0.9716797f)
				)
			{
				// Vertices with u >= 0.90625 and v >= 0.9716797 in the first set all map to one
				// fixed point of the decal.
				newT[(i<<1)+0] = 0.9716797f;
				newT[(i<<1)+1] = 0.9716797f;
			}
			else {
				// Maps the normal into the decal, e.g. normal (0,0,1) gives u = 2/3 and v = 0.5; v
				// spans 0 to 1 as ny goes from -1 to 1.
				newT[(i<<1)+0] = (1+normals[i*3+2]+normals[i*3+0])/3f;
				newT[(i<<1)+1] = (1+normals[i*3+1])*(1/2f);
			}
		}
		// A model with no first coordinate set gets one of matching length before the second set
		// is assigned.
		if (refT==null) { refT = new float[newT.length]; model.setTexCoords(refT, 2); }
		model.setTexCoords2(newT, 2);
	}

	@Override
	public void unassignLight(int index) {
		// Clears the dash light only when the released index is the one this pony holds.
		if (index==this.dashLight) this.dashLight=-1;
	}

	@Override
	public void getLightVector(float[] vec, int format) {
		this.iPos().toFloat(vec, 0);
	}

	@Override
	public void setSectionMask(SectionMask mask) {
		super.setSectionMask(mask);
		// Tail and hair links get the same section mask as the body; arrays not yet created are
		// skipped.
		if (this.tail  !=null) for (TailLink t : this.tail)   t.setSectionMask(mask);
		if (this.bHair !=null) for (TailLink t : this.bHair)  t.setSectionMask(mask);
		if (this.fHair !=null) for (TailLink t : this.fHair)  t.setSectionMask(mask);
	}
}
