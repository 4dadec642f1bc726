package game;

import audio.Audio;
import audio.Clip;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.LightUser;
import graphics.Model;
import java.util.ArrayList;

import main.Main;

import mechanics.AbstractWater;
import mechanics.AbstractWorld;
import mechanics.AttackState;
import mechanics.CensorTransform;
import mechanics.CollisionNotifyable;
import mechanics.IncrementalCollisionListener;
import mechanics.PonyBVH;
import mechanics.PonyData;
import mechanics.Sonancy;
import mechanics.TearDeformer;
import mechanics.ThreePassCollisionListener;
import util.FutureProcedure;
import util.IOrderHashSet;
import util.Pair;
import util.V3D;
import util.V3F;

public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener, IncrementalCollisionListener, PreRenderer.PreRenderListener {
	
	protected static final int																											BLOCKING_SV = 4;
	
	public static final byte	TAIL_DEAD		=	0,
															TAIL_NORMAL		=	1,
															TAIL_RAISED		=	2;
	public static final int		ARMOR_NONE		=	0,
															ARMOR_HOOVES	=	1,
															ARMOR_FULL		=	2;
	
	public static final int		IDLE							=	0,
															TURN180						=	1,
															TURN105						=	2,
															TURN45						=	3,
															TROT							=	4,
															RUN								=	5,
															SKID							=	6,
															SKIDSTAND					=	7,
															JUMP							=	8,
															FLY								=	10,
															ROLL							=	11,
															SWIM							=	12,
															FASTTURN					=	13,
															FASTTURN105				=	14,
															EXTERNAL					=	15,
															FLINCH						=	16,
															TURNTROT12_5			=	17,
															TURNTROT25				=	18,
															TURNTROT45				=	19,
															TURNTROT75				=	20,
												
															DEAD							=	21;
	
	/**
	 * 22 equals TRIPLET_1 and sits just above DEAD (21). The range reserves 16 ids, 22 to 37,
	 * although only 22 to 29 are named below.
	 */
	public static final int	GROUND_ATTACK_MIN	=	22 /* TRIPLET_1 */,
													GROUND_ATTACK_NUM	=	16;
	
	/**
	 * A mood's face frame is START_FRAME_MOODS plus its ordinal, as in endStep. The enum order
	 * must follow the frame order in the BVH, so reordering or inserting values shifts every face.
	 */
	public static enum Mood {
		HAPPY, NEUTRAL, AGGRAVATED, AGGRESSIVE, HURT, SMUG, TIRED, COOL, BUMMED, CONFUSED, PLEASED, SURPRISED, WORRIED, DRUGGED,
		NEUTRALCLOSED,
		PAINSTING, GUSSMILE, ARTYMOOD, DAZED, PAINSTINGCLOSED, DISGUSTED,
		MELINDASCARED, URDSMILE, MELINDACRY, URDSAD, URDSERIOUS, BROODING, MELINDAFURY, MELINDAFURYPANT, SMIRK1, SMIRK2, MELINDAQUESTION;
	}
	
	/**
	 * These offsets are read from PONY_BVH during static field initialisation. That happens before
	 * the static block below, in textual order.
	 */
	public static final int		START_FRAME_ATTACK = PonyBVH.PONY_BVH.getOffset(1),
															START_FRAME_MOODS  = PonyBVH.PONY_BVH.getOffset(2),
															START_FRAME_EXT    = PonyBVH.PONY_BVH.getOffset(3),
															START_FRAME_MELINDA = PonyBVH.PONY_BVH.getOffset(4);

	protected static Model upperTeethFillyModel, lowerTeethFillyModel;
	protected static Model upperTeethModel, lowerTeethModel;
	protected static Model blushModel;
	protected static Model eyeSphereModel;
	protected static Model armorFootModel, armorToeModel, armorHandModel, armorFingerModel, armorShoulderModel, armorChestModel;
	
	public static final int	TRIPLET_1 = 22,
													TRIPLET_2 = 23,
													TRIPLET_3 = 24,
													TURNKICK = 25,
													FOLLOWUP_1 = 26,
													FOLLOWUP_2 = 27,
													FOLLOWUP_3 = 28,
													LAUNCH = 29;
	
	protected static final double SP_TROT_ENABLE = 2, SP_TROT_DISABLE = 1,
										 SP_RUN_ENABLE = 10, SP_RUN_DISABLE = 9.5, SP_SKID_ENABLE = 14, SP_TURN_DISABLE = 3, TRACKING_FRICTION_THRESHOLD = 0.3;
	
	public static float FLAP_GAUGE_MAX;
	
	public static short DASH_GAUGE_MAX;
	
	protected static final short DASH_FLAP_END = 15;
	protected static final short DASH_DAMAGE_BEGIN = 9,
										 DASH_DAMAGE_END = 20;
	
	protected static final short DASH_TURBULENCE_BEGIN = 8,
												 DASH_TURBULENCE_END = 28;
	
	static {
		
		// Waits for the shared pony BVH to finish loading before this block reads its armature and
		// patches frame data.
		PonyBVH.PONY_BVH.join();
		
		Armature armature = Armature.get("pony.bvh");
		
		Bone master = armature.getBone("IK.Master");
		// clean out the sliding
		for ( int i=0; i<armature.frames; i++ ) {
			//stop sliding
			master.setPositionData(i, master.getX(i) - master.offsetFromParent[0], master.getY(i) - master.offsetFromParent[1], master.getZ(i) - master.offsetFromParent[2]);
			
			// Read after the offset subtraction, so dy is the height that remains relative to the
			// rest pose.
			float dy = master.getY(i);
			if ( dy != 0 ) {
				master.setPositionData(i, master.getX(i), 0, master.getZ(i));
				for ( int j=0; j<armature.bones.length; j++ ) {
					Bone b = armature.bones[j];
					if ( b.getParent() == master ) b.setPositionData(i, b.getX(i), b.getY(i)+dy, b.getZ(i));
				}
			}
		}
		
		Pony.upperTeethModel = Model.get( "upperTeeth.obj" ); Pony.upperTeethModel.isInUse = true;
		Pony.lowerTeethModel = Model.get( "lowerTeeth.obj" ); Pony.lowerTeethModel.isInUse = true;
		Pony.upperTeethFillyModel = Model.get( "upperTeethFilly.obj" ); Pony.upperTeethFillyModel.isInUse = true;
		Pony.lowerTeethFillyModel = Model.get( "lowerTeethFilly.obj" ); Pony.lowerTeethFillyModel.isInUse = true;
		Pony.armorFootModel = Model.get( "armorFoot.obj" ); Pony.armorFootModel.isInUse = true;
		Pony.armorToeModel = Model.get( "armorToe.obj" ); Pony.armorToeModel.isInUse = true;
		Pony.armorHandModel = Model.get( "armorHand.obj" ); Pony.armorHandModel.isInUse = true;
		Pony.armorFingerModel = Model.get( "armorFinger.obj" ); Pony.armorFingerModel.isInUse = true;
		Pony.armorShoulderModel = Model.get( "armorShoulder.obj" ); Pony.armorShoulderModel.isInUse = true;
		Pony.armorChestModel = Model.get( "armorChest.obj" ); Pony.armorChestModel.isInUse = true;
		Pony.blushModel = Model.get( "ponyBlush.obj" ); Pony.blushModel.isInUse = true;
		eyeSphereModel = Model.get("eyeSphere.obj"); eyeSphereModel.useMaterials = false; eyeSphereModel.isInUse = true;
		
		// Runs once at class load, for every appearance entry.
		for ( PonyData p : PonyData.values(PonyData.class) ) p.validateNames();
		
		// The ids 22 to 29 must match TRIPLET_1 to LAUNCH. Some calls also pass other state
		// numbers: 23, 24, 27, 28, and 8, which is JUMP. Renumbering any state constant means
		// editing these calls too.
		new AttackState("Triplet1", 22, 1.5f, 0, 10, 10, 15, 18, "Finger.L", 16.0, 1.25f, 0, 23, 23, true, true, true);
		new AttackState("Triplet2", 23, 1.25f, 19, 27, 27, 32, 35, "Finger.R", 32.0, 1.5f, 0, 24, 24, true, true, true);
		new AttackState("Triplet3", 24, 1f, 36, 52, 63, 63, 64, "HeadExt", 32.0, 2.75f, 0, 0, 0, true, true, false);
		
		new AttackState("TurnKick", 25, 1f, 65, 87, 96, 96, 96, "Toe.R", 32.0, 9f, 0, 0, 0, false, true, false);
		
		new AttackState("FollowUp1", 26, 1.5f, 98, 109, 109, 117, 121, "Finger.R", 20.0, 1.75f, 0, 27, 27, false, true, true);
		new AttackState("FollowUp2", 27, 1.25f, 129, 137, 137, 146, 149, "Finger.L", 26.0, 1.75f, 0, 28, 28, false, true, true);
		new AttackState("FollowUp3", 28, 1f, 150, 160, 168, 168, 169, "Finger.L", 34.0, 2.5f, 0, 0, 0, false, true, false);
		
		new AttackState("Launch", 29, 1f, 170, -1, 185, 185, 185, null, 48, 3f, 8, 8, 8, false, true, false);
		
		// These gauge maxima are not final and are only assigned here. The constructor copies them
		// into flapGauge and dashTimer, so they are set before any Pony can exist.
		FLAP_GAUGE_MAX = 8f;
		DASH_GAUGE_MAX = 60;
		
	}
	
	
	public static final float ROLL_TIME_MAX = 30f;
	public static final float DODGE_TIME_MAX = 15f;
	public static final float DODGE_GAUGE_MAX = 16f;
	
	public static final float stdScale = 16f;
	public static final double STANDARD_RADIUS = 24.016;
	public double stdRadius = STANDARD_RADIUS;
	
	public static final float BLINK_START_VALUE = 5f;
	public static final float BLINK_TIMER_CLOSED = 3f;
	
	protected IOrderHashSet<CollisionNotifyable> collisionNotifyables = new IOrderHashSet<>();
	public float bloody = 0f;
	public boolean bloodDecalEnabled = false;
	public boolean clearStencil = true;
	public int armored = ARMOR_NONE;
	public float blush = 0f;
	public float crying = 0f;
	public boolean superMode = false;
	public int infiniteFlap = 0;
	protected V3D lastGndZ;
	protected double limitedNormalLog;
	protected LineTrail lastLineTrailR, lastLineTrailL, lastRainbowTrail;
	public V3D vX, vY, vZ;
	public boolean useOldVisualToGround = false;
	protected V3D autoTurnDetectVX;
	protected V3D lastVX, lastVZ;
	protected V3F lastRotationAxis = new V3F();
	protected float lastRotationAngle = 0f;
	protected V3D sVX, sVY, sVZ;
	protected PonyData appearance;
	public float interp;
	public float wingInterp;
	protected double avgTrail;
	protected float sideSkidFader = 0f;
	protected double airResistance = Main.airResistance;
	protected final V3D properSpeed = new V3D();
	protected boolean stepProcessed = false;
	protected V3D c5, c1, c2, c3, c4;
	protected double[] dirChangeQueue;
	protected int dirPointer = 0;
	public float wingExtend;
	public float rollTime;
	protected float dodgeSpeedMultiplier = 1f;
	public boolean dodgeRoll;
	protected float dodgeGauge;
	protected float rollAmount;
	protected boolean dodgeRecovery = false;
	protected final AbstractWorld world;
	protected double waterZ;
	protected AbstractWater water;
	protected V3D targetVector;
	public boolean turningOnly = false;
	protected boolean requestFlapping, requestRetract, requestJump;
	public boolean lastRequestJump;
	protected float pitch, roll, yaw, forwardValue;
	public float lastGnd;
	protected V3D lastGndSpeed = new V3D();
	protected ArrayList<Pair<V3D, V3D>> currentPassCollisionPosNormals = new ArrayList<>();
	protected Sonancy sonancy = Sonancy.Default;
	protected byte sonancyPriority;
	protected boolean attackHold, dodgeHold;
	public boolean lastAttackHold, lastDodgeHold;
	protected int attackNum, dodgeNum;
	public int lastAttackNum, lastDodgeNum;
	public boolean hasShadow = true;
	public Armature armature, wingArmature;
	protected boolean armatureChanged;
	protected Armature tailArmature, hairArmature;
	protected Model model, wingModel, pupilModel;
	protected TearDeformer tears;
	protected Model tailModel, hairModel;
	protected ArrayList<Model> accessoryModels = new ArrayList<>();
	protected Model hornModel;
	protected Model modelE, wingModelE, tailModelE, hairModelE;
	protected ArrayList<Model> accessoryModelsE = new ArrayList<>();
	protected Model hornModelE;
	protected long lastUpdateStep = -1;
	protected float tailInterpAccumulator = 0f;
	protected FutureProcedure modelProc, wingModelProc, tailModelProc, hairModelProc;
	protected FutureProcedure[] accessoryProc;
	protected ArrayList<BlendMode> accessoryBlendModes = new ArrayList<>();
	protected Bone hip, crossBack, back, neck, master, shoulderL, shoulderR, footL, footR, handL, handR, head, headExt,
								 wingL, wingR, wingNull, hairMaster, frontHair0, frontHair1;
	public TailLink[] tail, bHair, fHair;
	protected TailLink[][] ragdoll;
	protected final boolean useHairWorldCollisions, useTailWorldCollisions;
	protected V3D lastHeadPos = null;
	protected float lastHairZ, hairDir, hairDirSp;
	protected short lastAttackEndTimer, lastGroundContactTimer;
	protected float restSpeedStickiness;
	protected int lastAttack;
	public short dashTimer;
	protected boolean dashOffensive;
	protected SphereEntity target;
	protected boolean idle;
	protected int state;
	public float frame, lastFrame, airRunFrame, airRunIntensity, wingFrame;
	protected boolean flapping;
	protected float flapAccelerator;
	public float flapGauge;
	protected float flapGaugeDecrement = 1f;
	public float blinkTimer;
	public int deadTimer;
	public short tailTimer;
	public Mood currentMood = Mood.NEUTRAL;
	public float nextMoodMultiplier;
	public Mood nextMood = null;
	protected float eyeAngleXL, eyeAngleXR, eyeAngleZL, eyeAngleZR;
	public boolean mirror;
	protected float wasTurning;
	protected double dirDiff;
	protected int dashLight = -1;
	protected float skidVol;
	public byte tailBehaviour = TAIL_NORMAL;
	protected double preBlah;
	public double blah;
	protected int eyeMaterialSlot;
	
	public Pony(V3D pos, PonyData appearance) {
		this(pos, appearance, false, false);
	}
	
	public Pony(V3D pos, PonyData appearance, boolean hairWorldCollisions, boolean tailWorldCollisions) {
		super(pos, 65792);
		this.world = gameState.getWorld();
		this.appearance = appearance;
		this.useTailWorldCollisions = tailWorldCollisions;
		this.useHairWorldCollisions = hairWorldCollisions;
		this.limitedNormalLog = 0;
		this.padding = 8;
		
		this.vX = this.x.clone();
		this.vY = this.y.clone();
		this.vZ = this.z.clone();
		this.sVX = this.vX.clone();
		this.sVY = this.vY.clone();
		this.sVZ = this.vZ.clone();
		this.autoTurnDetectVX = this.vX.clone();
		this.lastVX = this.vX.clone();
		this.lastVZ = this.vZ.clone();
		this.lastGndZ = this.z.clone();
		
		this.lastLineTrailL = null;
		this.lastLineTrailR = null;
		this.lastRainbowTrail = null;
		
		this.idle = true;
		this.wasTurning = 0;
		this.dashTimer = DASH_GAUGE_MAX;
		this.dodgeGauge = DODGE_GAUGE_MAX;
		this.wingExtend = 0;
		this.wingFrame = 1;
		this.wingInterp = 1;
		this.flapGauge = FLAP_GAUGE_MAX;
		this.flapAccelerator = 1;
		this.flapping = false;
		this.requestFlapping = false;
		this.pitch = 0;
		this.roll = 0;
		this.yaw = 0;
		this.forwardValue = 0;
		this.state = IDLE;
		this.interp = 1;
		this.eyeAngleXL = 0;
		this.eyeAngleXR = 0;
		this.eyeAngleZL = 0;
		this.eyeAngleZR = 0;
		this.rollTime = 0;
		this.rollAxis = null;
		this.rollAmount = 0;
		this.dodgeRoll = false;
		this.blinkTimer = 60;
		this.tailTimer = -1;
		this.deadTimer = 0;
		
		this.targetVector = new V3D();
		this.c5 = new V3D();
		this.c1 = new V3D();
		this.c2 = new V3D();
		this.c3 = new V3D();
		this.c4 = new V3D();
		
		// Must run before computeFrame below, which dereferences this.armature; nothing earlier in
		// this constructor assigns armature.
		this.loadModels();
		
		if ( !Main.gfxSettings.censorship ) this.enableBloodDecal();
		
		this.gnd = 1;
		this.sonancyPriority = -128;
		
		this.frame = 0;
		this.lastFrame = this.frame;
		this.airRunFrame = 90;
		this.armature.computeFrame((int) this.frame, 1f, false);
		
		this.dirChangeQueue = new double[16];
		
		this.initHairTail();
		
		// Registers the listener while construction is still running. A subclass's own field
		// initialisers and constructor body have not run yet at this point.
		this.world.getPreRenderer().addPreRenderListener(this);
	}
	
	@Override
	public void beginStep() {
		// Cleared here and set in step after super.step, so it is true only once the current step
		// has passed that point.
		this.stepProcessed = false;
		
		assert !this.pos.hasBadValues() : this.pos+" is a broken vector!";
		assert !this.speed.hasBadValues() : this.speed+" is a broken vector!";

		// Hair and tail bones are updated with factor 1 and the accumulator is reset, so each
		// step's interpolation starts from zero.
		this.tailInterpAccumulator = 0;
		if ( this.tail != null ) for ( TailLink t : this.tail ) t.updateBone(1.0f);
		if ( this.bHair != null ) for ( TailLink t : this.bHair ) t.updateBone(1.0f);
		if ( this.fHair != null ) for ( TailLink t : this.fHair ) t.updateBone(1.0f);
		
		super.beginStep();
		
		// Copied after super.beginStep, so during the step these hold the axes as they were when
		// it began.
		this.lastVX.set(this.vX);
		this.lastVZ.set(this.vZ);
		
	}

	protected float[] rollAxis;

	protected CensorTransform censor = null;

	@Override
	public void step() {
		
		// Keeping blinkTimer at BLINK_START_VALUE fails the "< BLINK_START_VALUE" test in endStep,
		// so no blink deformation is applied while rolling.
		if ( this.state == ROLL ) this.blinkTimer = BLINK_START_VALUE;
		
		assert !this.pos.hasBadValues() : this.pos+" is a broken vector!";
		assert !this.speed.hasBadValues() : this.speed+" is a broken vector!";

		// Holds the speed from before super.step. Later code can then use the velocity as it stood
		// before the base step acted on it.
		this.properSpeed.set(this.speed);
		
		super.step();

		this.stepProcessed = true;
		
		if ( this.superMode ) {
			final Clip boom = Audio.getClip("sonicBoom");
			// The value passed rises linearly with speed and caps at 1: a speed of 64 gives 0.5,
			// and 128 or more gives 1.
			boom.setPosition(this.pos, Math.min(this.speed.len() / 128.0, 1.0));
			boom.setSpeed(this.speed, boom.getFrequency());
		}
		

		this.water = this.world.getWater(this.pos.x(), this.pos.y(), this.pos.z(), this.getSectionMask());
		// Without water, waterZ becomes the lowest double, so the surface counts as below every
		// position.
		this.waterZ = this.water == null ? -Double.MAX_VALUE : this.water.getHeight(this.pos.x(), this.pos.y());
		
		if ( this.state == SWIM ) {
			
			// Swimming with no water found: waterZ is set to one stdRadius above the centre only
			// for the waterDamage(true) call. It is restored to the no-water value right after.
			if ( this.water == null ) {
				this.waterZ = this.pos.z() + this.stdRadius;
				this.waterDamage(true);
				this.waterZ = -Double.MAX_VALUE;
			} else if ( this.water.getDamage() > 0 ) this.waterDamage(false);
			
		}

		// These inputs are copied before the step methods run. Throughout this step the last*
		// fields hold the values from its start, and the current fields can be compared against
		// them.
		this.lastRequestJump = this.requestJump;
		this.lastDodgeHold = this.dodgeHold;
		this.lastDodgeNum = this.dodgeNum;
		this.lastAttackHold = this.attackHold;
		this.lastAttackNum = this.attackNum;
		
		this.stepPhysics();
		
		this.stepHandling();
		
		this.stepCoordinateSystem();
		
		this.stepStates();
		
		this.stepAutoTURN();
		
		this.stepCondenseLines();
		
		this.stepShadow();
		
		this.stepCountersUpdate();
		
		

	}

	protected abstract void waterDamage(boolean b);

	@Override
	public void endStep() {
		assert !this.pos.hasBadValues() : this.pos+" is a broken vector!";
		assert !this.speed.hasBadValues() : this.speed+" is a broken vector!";
		
		this.modelWingUpdate(true);

		this.moodUpdate();
		
	    this.hairTailUpdate(true);
	    
	    // Only while blinking. Any change to BLINK_START_VALUE also changes when ROLL suppresses
	    // the blink.
	    if ( this.blinkTimer < BLINK_START_VALUE ) {
		    
	    	int faceFrame;
	    	// With no mood set, the eye scale is read from the current animation frame instead of
	    	// a mood frame.
	    	if ( this.currentMood == null ) faceFrame = (int) this.frame;
	    	else faceFrame = Pony.START_FRAME_MOODS + this.currentMood.ordinal();
	    	
	    	// local axis 2 is Z
	    	Bone eyeL = this.armature.getBone("Eye_DUMPSCALE_XZY.L");
	    	Bone eyeR = this.armature.getBone("Eye_DUMPSCALE_XZY.R");
	    	// The eye sinks along local Z as it closes. Example: a blink factor of 0.5 and a Z
	    	// scale of 1 move it by -0.05 and halve its Z scale.
	    	eyeL.moveLocal(2, (float) (-(1f - this.getBlinkFactor()) * eyeL.getZScale(faceFrame) * 0.1));
	    	eyeL.scaleZ(this.getBlinkFactor());
	    	eyeR.moveLocal(2, (float) (-(1f - this.getBlinkFactor()) * eyeR.getZScale(faceFrame) * 0.1));
	    	eyeR.scaleZ(this.getBlinkFactor());
	    	
	    	Bone lashesL = this.armature.getBone("Lashes.L");
	    	Bone lashesR = this.armature.getBone("Lashes.R");
	    	// The lash offset is divided by the eye's Z scale rather than multiplied. Example: a
	    	// blink factor of 0.5 and a scale of 1 give -0.173.
	    	lashesL.moveLocal(2, -(1f - this.getBlinkFactor()) * 0.346f / eyeL.getZScale(faceFrame));
	    	lashesL.scaleZ(this.getBlinkFactor());
	    	lashesR.moveLocal(2, -(1f - this.getBlinkFactor()) * 0.346f / eyeR.getZScale(faceFrame));
	    	lashesR.scaleZ(this.getBlinkFactor());
	    	
	    }
	    
	    // String physics runs on every tail, hair and ragdoll chain before any of the collision
	    // passes below.
	    if ( this.tail != null ) for ( TailLink t : this.tail ) t.stringPhysics();
	    if ( this.bHair != null ) for ( TailLink t : this.bHair ) t.stringPhysics();
	    if ( this.fHair != null ) for ( TailLink t : this.fHair ) t.stringPhysics();
	    if ( this.ragdoll != null ) if ( this.ragdoll != null ) for ( TailLink[] rr : this.ragdoll ) for ( TailLink r : rr ) r.stringPhysics();
	    
	    this.stepTailCollisions();
	    this.stepBHairCollisions();
	    this.stepFHairCollisions();
		super.endStep();
		
	}



}
