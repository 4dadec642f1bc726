/*
 * Simulates and draws a four-legged character as a sphere entity. Each game step turns input
 * requests into forces and state changes, runs an integer state machine (gaits, turns, jumps,
 * flight, rolls, swimming, attacks, death), poses a shared armature, and moves hair, tail and
 * ragdoll links as string physics. beginStep, step and endStep run in that order, and step calls
 * its stages in a fixed sequence so each stage reads what the previous one left. Collisions arrive
 * through collide between steps and set the ground contact value gnd, the rest speed and the
 * contact normal that the next step reads. preRender starts asynchronous skinning, which render
 * waits for before drawing with stencil outlines.
 */
package game;

import static com.jogamp.opengl.GL2.*;
import audio.Audio;
import audio.Clip;
import com.jogamp.opengl.GL2;
import game.environment.Water;
import game.environment.World;
import game.particles.Smoke;
import game.particles.Spark;
import game.particles.SpeedSplash;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Model;
import graphics.Mtllib;
import java.awt.Color;
import java.util.ArrayList;

import main.Main;
import main.Scene;

import mechanics.AbstractWater;
import mechanics.AbstractWorld;
import mechanics.AttackState;
import mechanics.AwryCollisionException;
import mechanics.CensorTransform;
import mechanics.CollisionNotifyable;
import mechanics.IncrementalCollisionListener;
import mechanics.PonyBVH;
import mechanics.PonyData;
import mechanics.PonyQuirk;
import mechanics.RegisteredTerrain;
import mechanics.RestSpeedStickyTerrain;
import mechanics.SectionMask;
import mechanics.Sonancy;
import mechanics.TearDeformer;
import mechanics.ThreePassCollisionListener;
import util.Calc;
import util.FutureProcedure;
import util.IOrderHashSet;
import util.Pair;
import util.V3D;
import util.V3F;

/**
 * Subclasses must supply waterDamage. impact, playSkidSound, triggerSwimming and
 * dashGaugeRecharged are protected and minimal here, so a subclass can override them: impact
 * reports no hits and playSkidSound does nothing. The collision listener interfaces lead into
 * preCollisions, collide and getDistTolerance, and the pre-render interface leads into preRender.
 */
public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener, IncrementalCollisionListener, PreRenderer.PreRenderListener {
	
	protected static final int																											BLOCKING_SV = 4;
	
	/**
	 * Values for tailBehaviour, read by hairTailUpdate. 0 pushes the first two tail links along
	 * the hip's y and z axes. 2 swings them sideways harder with speed. Any other value gives the
	 * normal tail with its timed twitches. setState switches to 0 when the pony dies and back to 1
	 * when the ragdoll is removed.
	 */
	public static final byte	TAIL_DEAD		=	0,
															TAIL_NORMAL		=	1,
															TAIL_RAISED		=	2;
	/**
	 * Levels for armored. renderModels draws finger, toe, foot and hand pieces for 1, adds
	 * shoulder and chest pieces for 2, and draws nothing for 0.
	 */
	public static final int		ARMOR_NONE		=	0,
															ARMOR_HOOVES	=	1,
															ARMOR_FULL		=	2;
	
	/**
	 * State ids held in state. The step code compares against literal numbers: 0 is IDLE, 4 TROT,
	 * 5 RUN, 6 SKID, 7 SKIDSTAND, 8 JUMP, 10 FLY, 11 ROLL, 12 SWIM, 15 EXTERNAL, 16 FLINCH, 17 to
	 * 20 the turn-trots and 21 DEAD. 9 has no name. Values from 22 upward are attack states.
	 */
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
	 * isAttackState accepts 22 through 37, which is GROUND_ATTACK_MIN up to GROUND_ATTACK_MIN +
	 * GROUND_ATTACK_NUM - 1. Only 22 to 29 get attack data in the static block.
	 */
	public static final int	GROUND_ATTACK_MIN	=	22 /* TRIPLET_1 */,
													GROUND_ATTACK_NUM	=	16;
	
	/**
	 * moodUpdate and the blink code in endStep use the ordinal to pick the face frame
	 * START_FRAME_MOODS + ordinal. Inserting or reordering values therefore changes which
	 * animation frame each mood shows.
	 */
	public static enum Mood {
		HAPPY, NEUTRAL, AGGRAVATED, AGGRESSIVE, HURT, SMUG, TIRED, COOL, BUMMED, CONFUSED, PLEASED, SURPRISED, WORRIED, DRUGGED,
		NEUTRALCLOSED,
		PAINSTING, GUSSMILE, ARTYMOOD, DAZED, PAINSTINGCLOSED, DISGUSTED,
		MELINDASCARED, URDSMILE, MELINDACRY, URDSAD, URDSERIOUS, BROODING, MELINDAFURY, MELINDAFURYPANT, SMIRK1, SMIRK2, MELINDAQUESTION;
	}
	
	/**
	 * Frame offsets of the later sections of the pony animation. stepStates and setState write
	 * attack, fast-turn, turn-trot and flinch frames relative to START_FRAME_ATTACK. Gaits, skids,
	 * swimming and flight use absolute frames from the first section.
	 */
	public static final int		START_FRAME_ATTACK = PonyBVH.PONY_BVH.getOffset(1),
															START_FRAME_MOODS  = PonyBVH.PONY_BVH.getOffset(2),
															START_FRAME_EXT    = PonyBVH.PONY_BVH.getOffset(3),
															START_FRAME_MELINDA = PonyBVH.PONY_BVH.getOffset(4);

	/**
	 * Static models shared by every pony. They are loaded once in the static block and flagged
	 * isInUse, the same flag that loadModels and destroyAppearance set and clear on per-pony
	 * instances.
	 */
	protected static Model upperTeethFillyModel, lowerTeethFillyModel;
	protected static Model upperTeethModel, lowerTeethModel;
	protected static Model blushModel;
	protected static Model eyeSphereModel;
	protected static Model armorFootModel, armorToeModel, armorHandModel, armorFingerModel, armorShoulderModel, armorChestModel;
	
	/**
	 * Ids of the eight attacks; TRIPLET_1 equals GROUND_ATTACK_MIN. stepHandling starts 22 or 26
	 * on a tapped attack, 25 on a held attack and 29 on a held dodge.
	 */
	public static final int	TRIPLET_1 = 22,
													TRIPLET_2 = 23,
													TRIPLET_3 = 24,
													TURNKICK = 25,
													FOLLOWUP_1 = 26,
													FOLLOWUP_2 = 27,
													FOLLOWUP_3 = 28,
													LAUNCH = 29;
	
	/**
	 * Speed thresholds in world units per step; the same values appear as literals in the step
	 * code. For example, a trot becomes a run above 10 and a run drops back to a trot below 9.5.
	 * The gap between the two keeps the gait from switching back and forth at one speed.
	 */
	protected static final double SP_TROT_ENABLE = 2, SP_TROT_DISABLE = 1,
										 SP_RUN_ENABLE = 10, SP_RUN_DISABLE = 9.5, SP_SKID_ENABLE = 14, SP_TURN_DISABLE = 3, TRACKING_FRICTION_THRESHOLD = 0.3;
	
	/**
	 * Flap gauge capacity, set to 8 in the static block. Each flap subtracts flapGaugeDecrement,
	 * and stepCountersUpdate refills the gauge while the pony is not flapping.
	 */
	public static float FLAP_GAUGE_MAX;

	/**
	 * Length of a dash in steps, set to 60 in the static block. dash resets dashTimer to 0 and
	 * stepStates counts it back up. A new dash or air dash needs dashTimer to equal this value
	 * again.
	 */
	public static short DASH_GAUGE_MAX = 0;
	
	/**
	 * Dash phases on the dashTimer scale, which stepStates uses as literals. The wing cycle
	 * restarts at 15, dashBoost fires at 9, and the damage and rainbow window runs from 9 to 19.
	 */
	protected static final short DASH_FLAP_END = 15;
	protected static final short DASH_DAMAGE_BEGIN = 9,
										 DASH_DAMAGE_END = 20;
	
	/**
	 * Between dashTimer 8 and 28, stepStates multiplies the speed relative to rest by 0.97 each
	 * step unless superMode is set. A ground roll raises dashTimer to at least 28, which skips
	 * that drag.
	 */
	protected static final short DASH_TURBULENCE_BEGIN = 8,
												 DASH_TURBULENCE_END = 28;
	
	static {
		
		// Waits for the shared animation data to finish loading, because the loop below edits its
		// IK.Master bone in place.
		PonyBVH.PONY_BVH.join();
		
		Armature armature = Armature.get("pony.bvh");
		
		// Removes root motion from every frame. The master bone's rest offset is subtracted so its
		// stored position is relative to rest, and any y part is moved onto its direct children.
		// For example, a frame with master y of 3 gets master y 0 and each child's y raised by 3,
		// so posed bones keep their place while the master's y stays 0.
		Bone master = armature.getBone("IK.Master");
		// clean out the sliding
		for ( int i=0; i<armature.frames; i++ ) {
			//stop sliding
			master.setPositionData(i, master.getX(i) - master.offsetFromParent[0], master.getY(i) - master.offsetFromParent[1], master.getZ(i) - master.offsetFromParent[2]);
			
			float dy = master.getY(i);
			if ( dy != 0 ) {
				master.setPositionData(i, master.getX(i), 0, master.getZ(i));
				for ( int j=0; j<armature.bones.length; j++ ) {
					Bone b = armature.bones[j];
					if ( b.getParent() == master ) b.setPositionData(i, b.getX(i), b.getY(i)+dy, b.getZ(i));
				}
			}
		}
		
		// Teeth, armor, blush and eye sphere meshes that renderModels and render draw at bone
		// transforms for every pony.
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
		// The eye sphere has materials off: render draws it as a depth-only mask, and renderModels
		// enables the eye material by hand around it.
		eyeSphereModel = Model.get("eyeSphere.obj"); eyeSphereModel.useMaterials = false; eyeSphereModel.isInUse = true;
		
		// Checks every appearance entry's names once, when the class loads.
		for ( PonyData p : PonyData.values(PonyData.class) ) p.validateNames();
		
		// Each constructor call creates the data for one attack id from 22 to 29. The objects are
		// not kept here; stepHandling and stepStates fetch them with AttackState.get(state).
		new AttackState("Triplet1", 22, 1.5f, 0, 10, 10, 15, 18, "Finger.L", 16.0, 1.25f, 0, 23, 23, true, true, true);
		new AttackState("Triplet2", 23, 1.25f, 19, 27, 27, 32, 35, "Finger.R", 32.0, 1.5f, 0, 24, 24, true, true, true);
		new AttackState("Triplet3", 24, 1f, 36, 52, 63, 63, 64, "HeadExt", 32.0, 2.75f, 0, 0, 0, true, true, false);
		
		new AttackState("TurnKick", 25, 1f, 65, 87, 96, 96, 96, "Toe.R", 32.0, 9f, 0, 0, 0, false, true, false);
		
		new AttackState("FollowUp1", 26, 1.5f, 98, 109, 109, 117, 121, "Finger.R", 20.0, 1.75f, 0, 27, 27, false, true, true);
		new AttackState("FollowUp2", 27, 1.25f, 129, 137, 137, 146, 149, "Finger.L", 26.0, 1.75f, 0, 28, 28, false, true, true);
		new AttackState("FollowUp3", 28, 1f, 150, 160, 168, 168, 169, "Finger.L", 34.0, 2.5f, 0, 0, 0, false, true, false);
		
		// Launch passes null where the other entries pass a bone name, so the attack code in
		// stepStates calls no impact for it. The dash window in stepStates instead calls impact
		// with this entry's blastRadius and damage on the HeadExt bone.
		new AttackState("Launch", 29, 1f, 170, -1, 185, 185, 185, null, 48, 3f, 8, 8, 8, false, true, false);
		
		// Set after the attacks are created. The constructor copies them into each pony's
		// flapGauge and dashTimer.
		FLAP_GAUGE_MAX = 8f;
		DASH_GAUGE_MAX = 60;
		
	}
	
	
	/**
	 * Caps for the roll and dodge timers. A ground roll starts with rollTime 30 and a dodge with
	 * 15. canDodge requires dodgeGauge to equal exactly 16.
	 */
	public static final float ROLL_TIME_MAX = 30f;
	public static final float DODGE_TIME_MAX = 15f;
	public static final float DODGE_GAUGE_MAX = 16f;
	
	/**
	 * Base model scale. loadModels sets scale to 16, or to 12.8 for tiny and 17.6 for tall
	 * appearances.
	 */
	public static final float stdScale = 16f;
	/**
	 * Collision radius at scale 16. loadModels derives stdRadius from it (about 18.25 for tiny,
	 * 26.4176 for tall), and updateRadius shrinks it per state.
	 */
	public static final double STANDARD_RADIUS = 24.016;
	public double stdRadius = STANDARD_RADIUS;
	
	/**
	 * blinkTimer thresholds. endStep only scales the eyes while the timer is below 5. renderModels
	 * treats exactly 3 as shut and blacks out the eye material. getBlinkFactor turns the timer
	 * into an openness value.
	 */
	public static final float BLINK_START_VALUE = 5f;
	public static final float BLINK_TIMER_CLOSED = 3f;
	
	/**
	 * Objects asked first about every contact in collide. If any of them returns true, the contact
	 * is not applied to the pony.
	 */
	protected IOrderHashSet<CollisionNotifyable> collisionNotifyables = new IOrderHashSet<>();
	/**
	 * Blood amount. renderModels turns it into a decal level with round((bloody - 0.15) *
	 * 8.235294), limited to 0..6. For example, 0.5 gives level 3, and 0.15 or less gives 0.
	 */
	public float bloody = 0f;
	/**
	 * Set once enableBloodDecal has built the second texture coordinate set. destroyAppearance
	 * clears it so the next models get their own.
	 */
	public boolean bloodDecalEnabled = false;
	/**
	 * When true, render clears the stencil buffer before drawing this pony's outline.
	 */
	public boolean clearStencil = true;
	public int armored = ARMOR_NONE;
	/**
	 * Alpha that renderModels gives the blush material each frame.
	 */
	public float blush = 0f;

    /**
     * While above zero, the tears deform every step, renderModels draws them, and a tear is
     * spawned whenever gameState.getSixtystage() is 0.
     */
    public float crying = 0.0F;

	/**
	 * Whether the pony is boosted to "super mode"
	 */
	public boolean superMode = false;
	/**
	 * Remaining steps of flaps that cost no flap gauge. stepCountersUpdate counts it down and
	 * hasInfiniteFlap reads it.
	 */
	public int infiniteFlap = 0;

  //Collision and movement.
  protected V3D lastGndZ;
	/**
	 * normalLog limited to 0..0.33 at the start of stepPhysics. collide adds to normalLog the
	 * approach speed it cancels at each contact, and stepCountersUpdate zeroes it, so this is the
	 * contact push from the last collision phase. Attack lunges are multiplied by it and ground
	 * acceleration gains up to 0.66 from it, so neither pushes without contact.
	 */
	protected double limitedNormalLog;
	/**
	 * Newest segment of each wingtip trail and of the rainbow trail. The next segment ends where
	 * this one starts; null starts a new chain.
	 */
	protected LineTrail lastLineTrailR, lastLineTrailL, lastRainbowTrail;
  //Positioning.
  public V3D vX, vY, vZ;//x, y, and z; z is the rotation axis normal of the pony's body
	/**
	 * Switches correctVisualToGround to the older method, which rebuilds the axes from vY instead
	 * of projecting vX onto the ground.
	 */
	public boolean useOldVisualToGround = false;
	/**
	 * Facing stored at the end of each step. stepAutoTURN compares vX against it to catch sudden
	 * turns.
	 */
	protected V3D autoTurnDetectVX;
	/**
	 * Axes at the start of the step, set in beginStep. The sideways change of vX against lastVX
	 * feeds dirChangeQueue.
	 */
	protected V3D lastVX, lastVZ;
	/**
	 * Axis and angle of the last smoothing rotation. loadModelTransform uses them to interpolate
	 * between steps, and an angle of 0 turns that off.
	 */
	protected V3F lastRotationAxis = new V3F();
	protected float lastRotationAngle = 0f;
	/**
	 * Smoothed copies of vX, vY and vZ. stepCoordinateSystem turns them a quarter of the remaining
	 * way each step, and createPostMatrix builds the master bone's rotation from them.
	 */
	protected V3D sVX, sVY, sVZ; // smoothed visual directions

	/** Appearance **/
	protected PonyData appearance;
	/**
	 * Blend weight passed to armature.computeFrame for the base frame. States lower it when they
	 * start, and modelWingUpdate raises it back toward 1 every step.
	 */
	public float interp; // for blending animations
	public float wingInterp; // for blending wing animation
	/**
	 * Running average of wingtip trail strength, weighted four parts old to one part new. It
	 * shrinks by a fifth per step while the wings are folded.
	 */
	protected double avgTrail;

    /**
     * Signed weight of the sideways skid overlay. During a skid it eases toward the steering
     * input; modelWingUpdate zeroes it in every other state.
     */
    protected float sideSkidFader = 0.0F;
	protected double airResistance = Main.airResistance;

	/** The preferred speed (which is not the same as speed) */
	protected final V3D properSpeed = new V3D();										// preferred speed (nonzero if, for example, friction is slowing us down)
	/**
	 * False from beginStep until step has run super.step.
	 */
	protected boolean stepProcessed = false;
	/**
	 * Scratch vectors shared by most methods. Each use overwrites them, so a value left in them is
	 * only good until the next method that touches them.
	 */
	protected V3D c5, c1, c2, c3, c4;
  //Direction change tracking.
  protected double[] dirChangeQueue;
	/**
	 * Write index into dirChangeQueue, a ring of 16 per-step sideways turn amounts. It points at
	 * the slot written next, so dirPointer - 1 holds the newest entry.
	 */
	protected int dirPointer = 0;
	public float wingExtend; // extended amount of wings
  //Roll timer.
  public float rollTime;
	/**
	 * Scale on the horizontal push of a dodge. The dodge-recovery chain sets it to 0 for one call
	 * when no direction is held.
	 */
	protected float dodgeSpeedMultiplier = 1f;
	public boolean dodgeRoll; // if true, roll mode is of a dodge roll
	/**
	 * Refills by 1 per step once rollTime is at or below 0, up to 16. canDodge needs it full, and
	 * a dash needs more than 11.
	 */
	protected float dodgeGauge;
	/**
	 * Rotation per step, in radians, applied to the master bone while rolling.
	 */
	protected float rollAmount;
	/**
	 * When set, a ground roll that meets its rise condition chains straight into a new dodge.
	 */
	protected boolean dodgeRecovery = false;
  //general pony data
  protected final AbstractWorld world;//fine grained world info.
	/**
	 * Water surface height under the pony, or -Double.MAX_VALUE when step found no water. The
	 * swimming code checks for that value before using it.
	 */
	protected double waterZ;
	protected AbstractWater water;
  /**
   * Requested movement direction from input. Zero means no input; several accelerations scale with
   * its length.
   */
  protected V3D targetVector;//target direction
	public boolean turningOnly = false;
	protected boolean requestFlapping, requestRetract, requestJump;
	public boolean lastRequestJump;
	/**
	 * Flight attitude offsets applied to vX, vY and vZ while gnd is 0, then multiplied by 25/27
	 * each step and zeroed on the ground. forwardValue tracks forward input during flight and
	 * bends the legs and wings.
	 */
	protected float pitch, roll, yaw, forwardValue;
	
	/**
	 * gnd at the end of the previous step. gnd changing from 0 to 1 marks a landing, which snaps
	 * the visual smoothing.
	 */
	public float lastGnd; // gnd of the previous step
	protected V3D lastGndSpeed = new V3D();
	/**
	 * Contact points and normals gathered during one collision pass and cleared in preCollisions.
	 * collide checks them to detect the pony being pinched between opposite surfaces.
	 */
	protected ArrayList<Pair<V3D, V3D>> currentPassCollisionPosNormals = new ArrayList<>();
	/**
	 * Surface sound and the priority of the surface it came from during the current collision
	 * phase. Byte.MIN_VALUE lets the next contact replace it.
	 */
	protected Sonancy sonancy = Sonancy.Default;
	protected byte sonancyPriority;
	/**
	 * Buffered attack and dodge input. attackNum and dodgeNum count taps, with -1 marking an input
	 * already used, and the hold flags mark held buttons. The last* copies keep the values from
	 * the start of the step.
	 */
	protected boolean attackHold, dodgeHold;
	public boolean lastAttackHold, lastDodgeHold;
	protected int attackNum, dodgeNum;
	public int lastAttackNum, lastDodgeNum;
	//Rendering
	public boolean hasShadow = true;
	public Armature armature, wingArmature;

	/** Armatures */
	protected boolean armatureChanged;
	protected Armature tailArmature, hairArmature;
	protected Model model, wingModel, pupilModel;
	protected TearDeformer tears;
	protected Model tailModel, hairModel;
	protected ArrayList<Model> accessoryModels = new ArrayList<>();
	protected Model hornModel;
	/**
	 * Outline shells: copies of the models with materials off, which finishModelUpdates pushes
	 * 0.05 out along their normals. They are null when the appearance draws no outlines.
	 */
	protected Model modelE, wingModelE, tailModelE, hairModelE; // for stencil stuff (edges)
	protected ArrayList<Model> accessoryModelsE = new ArrayList<>();
	protected Model hornModelE;
	/**
	 * Game step whose body, wing and accessory skinning has already been started and awaited.
	 * preRender and finishModelUpdates redo that work only once per step.
	 */
	protected long lastUpdateStep = -1;
	/**
	 * Share of render interpolation already applied to the string links since the last step;
	 * beginStep resets it to 0.
	 */
	protected float tailInterpAccumulator = 0f;
	protected FutureProcedure modelProc, wingModelProc, tailModelProc, hairModelProc;
	protected FutureProcedure[] accessoryProc;
	protected ArrayList<BlendMode> accessoryBlendModes = new ArrayList<>();
	protected Bone hip, crossBack, back, neck, master, shoulderL, shoulderR, footL, footR, handL, handR, head, headExt,
								 wingL, wingR, wingNull, hairMaster, frontHair0, frontHair1;
	/**
	 * Link chains for tail, back hair and front hair. Index 0 is the anchor that hairTailUpdate
	 * places on a bone; the others move by string physics.
	 */
	public TailLink[] tail, bHair, fHair; // 0 is closest to pony
	
	// special entities
	protected TailLink[][] ragdoll;
	/**
	 * Whether hair and tail links register with the world for collisions. Without that they only
	 * collide with the body spheres in the step*Collisions methods.
	 */
	protected final boolean useHairWorldCollisions, useTailWorldCollisions;
	protected V3D lastHeadPos = null;
	/**
	 * Spring state of the front hair. lastHairZ is the head height at the last call, hairDir the
	 * spring angle and hairDirSp its rate.
	 */
	protected float lastHairZ, hairDir, hairDirSp;
	/**
	 * Steps since the last attack ended and since the last ground contact, capped at
	 * Short.MAX_VALUE.
	 */
	protected short lastAttackEndTimer, lastGroundContactTimer;
	/**
	 * Share of the surface's rest speed kept after leaving it; it is 1 unless the surface is a
	 * RestSpeedStickyTerrain.
	 */
	protected float restSpeedStickiness;
	protected int lastAttack;
	/**
	 * Steps since the last dash, counted up to DASH_GAUGE_MAX.
	 */
	public short dashTimer;
	protected boolean dashOffensive;
	/**
	 * Entity that dashes and attacks steer toward, when set.
	 */
	protected SphereEntity target;
	//state
	protected boolean idle;
  //state machine variables
  protected int state;
	/**
	 * frame is the base animation frame, and lastFrame is its value at the end of the previous
	 * step, which framePassed compares against. airRunFrame and wingFrame index the air-running
	 * overlay and the wing animation.
	 */
	public float frame, lastFrame, airRunFrame, airRunIntensity, wingFrame;
	protected boolean flapping;
	/**
	 * Refill rate of the flap gauge. It grows slowly while the pony is not flapping and resets to
	 * 1 on each flap.
	 */
	protected float flapAccelerator;
	public float flapGauge;
	protected float flapGaugeDecrement = 1f;
	/**
	 * Counts down each step and is refilled at random once negative. The values from 5 down to 0
	 * drive a blink.
	 */
	public float blinkTimer;
	public int deadTimer;
	/**
	 * Counts down and is refilled with 120 to 360 steps. The values 1, 2 and 3 make the normal
	 * tail twitch in hairTailUpdate.
	 */
	public short tailTimer;
	public Mood currentMood = Mood.NEUTRAL;
	/**
	 * Blend weight of nextMood over currentMood. moodUpdate raises it until nextMood takes over.
	 */
	public float nextMoodMultiplier;
	public Mood nextMood = null;
  //derpy eyes rotation quantities
  protected float eyeAngleXL, eyeAngleXR, eyeAngleZL, eyeAngleZR;
	/**
	 * Whether animations play mirrored left to right.
	 */
	public boolean mirror;
	/**
	 * 1 while turning, then falls by 1/30 per step to 0.
	 */
	protected float wasTurning;
	/**
	 * Angle in radians between targetVector and the current forward direction, from
	 * computeDirDiff.
	 */
	protected double dirDiff;
	/**
	 * Light index held during a dash, or -1 when none is held.
	 */
	protected int dashLight = -1;
	/**
	 * Smoothed skid loudness from 0 to 1. The skid sound starts when it crosses 0.17, and smoke is
	 * emitted while it stays above.
	 */
	protected float skidVol;
	public byte tailBehaviour = TAIL_NORMAL;
	/**
	 * Mouth opening. moodUpdate applies it to the jaw, nose and teeth bones when it differs from
	 * preBlah, the last value applied.
	 */
	protected double preBlah;
	public double blah;
	/**
	 * Index of the body model's face material named "eye", or -1 when there is none.
	 */
	protected int eyeMaterialSlot;
	
	/**
	 * Creates a pony whose hair and tail do not collide with the world.
	 */
	public Pony(V3D pos, PonyData appearance) {
		this(pos, appearance, false, false);
	}
	
	/**
	 * Fills every axis copy from the entity's x, y and z before loadModels, then loads the models.
	 * It registers with the world's pre-renderer only after the models and links exist, because
	 * preRender uses both.
	 */
	public Pony(V3D pos, PonyData appearance, boolean hairWorldCollisions, boolean tailWorldCollisions) {
		super(pos, 65792);
		this.world = gameState.getWorld();
		this.appearance = appearance;
		this.useTailWorldCollisions = tailWorldCollisions;
		this.useHairWorldCollisions = hairWorldCollisions;
		this.limitedNormalLog = 0;
		this.padding = 8;
		
		// Each direction gets its own copy, because later code changes these vectors in place.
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
		// Full dash and dodge gauges let a new pony dash or dodge at once.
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
		// The first blink comes 60 steps after creation.
		this.blinkTimer = 60;
		this.tailTimer = -1;
		this.deadTimer = 0;
		
		this.targetVector = new V3D();
		this.c5 = new V3D();
		this.c1 = new V3D();
		this.c2 = new V3D();
		this.c3 = new V3D();
		this.c4 = new V3D();
		
		this.loadModels();
		
		// Builds the blood texture coordinates now unless censorship is on. preRender repeats the
		// check every frame, so turning censorship off later still enables them.
		if ( !Main.gfxSettings.censorship ) this.enableBloodDecal();
		
		this.gnd = 1;
		this.sonancyPriority = -128;
		
		this.frame = 0;
		this.lastFrame = this.frame;
		this.airRunFrame = 90;
		// Posing frame 0 here gives the head and hip bones positions before initHairTail anchors
		// links to them.
		this.armature.computeFrame((int) this.frame, 1f, false);
		
		// Sixteen steps of sideways direction change, read by accumulateDirChange.
		this.dirChangeQueue = new double[16];
		
		this.initHairTail();
		
		this.world.getPreRenderer().addPreRenderListener(this);
	}
	
	/**
	 * Resets per-step flags and snaps the string links to their settled bones before the parent
	 * step. It then stores the axes for the lastVX and lastVZ comparisons made later in this step.
	 */
	@Override
	public void beginStep() {
		this.stepProcessed = false;
		
		assert !this.pos.hasBadValues() : this.pos+" is a broken vector!";
		assert !this.speed.hasBadValues() : this.speed+" is a broken vector!";

		this.tailInterpAccumulator = 0;
		// Interpolation 1 puts each link's bone at its final pose, because preRender may have left
		// it part of the way there.
		if ( this.tail != null ) for ( TailLink t : this.tail ) t.updateBone(1.0f);
		if ( this.bHair != null ) for ( TailLink t : this.bHair ) t.updateBone(1.0f);
		if ( this.fHair != null ) for ( TailLink t : this.fHair ) t.updateBone(1.0f);
		
		super.beginStep();
		
		this.lastVX.set(this.vX);
		this.lastVZ.set(this.vZ);
		
	}

	protected float[] rollAxis;

	protected CensorTransform censor = null;

	/**
	 * Runs one simulation step. The order of the stages matters. Physics applies drag first.
	 * Handling turns input into states and forces. The coordinate system follows the new velocity.
	 * States advance the animation. Then come auto-turn, trails and shadow. Counters run last
	 * because they store lastFrame, lastGnd and autoTurnDetectVX for the next step.
	 */
	@Override
	public void step() {
		
		// Every rolling step restarts the blink at 5. stepCountersUpdate lowers it to 4 before
		// endStep, where getBlinkFactor gives 0, so the eyes stay shut during a roll.
		if ( this.state == ROLL ) this.blinkTimer = BLINK_START_VALUE;
		
		assert !this.pos.hasBadValues() : this.pos+" is a broken vector!";
		assert !this.speed.hasBadValues() : this.speed+" is a broken vector!";

		// properSpeed starts each step as the speed before super.step; jumps and dodges later add
		// their lift to it.
		this.properSpeed.set(this.speed);
		
		super.step();

		this.stepProcessed = true;
		
		// In super mode the sonic boom clip is moved to the pony with speed/128, capped at 1, as
		// its second argument; speed 64 gives 0.5.
		if ( this.superMode ) {
			final Clip boom = Audio.getClip("sonicBoom");
			boom.setPosition(this.pos, Math.min(this.speed.len() / 128.0, 1.0));
			boom.setSpeed(this.speed, boom.getFrequency());
		}
		

		this.water = this.world.getWater(this.pos.x(), this.pos.y(), this.pos.z(), this.getSectionMask());
		this.waterZ = this.water == null ? -Double.MAX_VALUE : this.water.getHeight(this.pos.x(), this.pos.y());
		
		// A swimming pony whose water has vanished gets waterDamage(true), with the surface taken
		// as one radius above it. waterZ is reset to the no-water value afterward. Water with
		// positive damage calls waterDamage(false).
		if ( this.state == SWIM ) {
			
			if ( this.water == null ) {
				this.waterZ = this.pos.z() + this.stdRadius;
				this.waterDamage(true);
				this.waterZ = -Double.MAX_VALUE;
			} else if ( this.water.getDamage() > 0 ) this.waterDamage(false);
			
		}

		// Input as it was before stepHandling, which may clear or decrement it.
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

	/**
	 * Called while swimming: with true when the water under the pony has vanished, with false when
	 * the water has damage.
	 */
	protected abstract void waterDamage(boolean b);

	/**
	 * Poses the armature for the step, blends the face and re-anchors hair and tail. It then
	 * applies the blink and runs string physics and body-sphere collisions for every link chain
	 * before the parent endStep.
	 */
	@Override
	public void endStep() {
		assert !this.pos.hasBadValues() : this.pos+" is a broken vector!";
		assert !this.speed.hasBadValues() : this.speed+" is a broken vector!";
		
		this.modelWingUpdate(true);

		this.moodUpdate();
		
	    this.hairTailUpdate(true);
	    
	    // Blink: both eyes shrink along their local z by the blink factor and shift by a tenth of
	    // their z scale times how far they are closed, so a factor of 0 flattens them fully. The
	    // lashes shift by 0.346 divided by the eye's z scale so they stay on the lid.
	    if ( this.blinkTimer < BLINK_START_VALUE ) {
		    
	    	int faceFrame;
	    	// When a mood is set, the eye scale is read from the mood frame, because the face pose
	    	// comes from that frame.
	    	if ( this.currentMood == null ) faceFrame = (int) this.frame;
	    	else faceFrame = Pony.START_FRAME_MOODS + this.currentMood.ordinal();
	    	
	    	// local axis 2 is Z
	    	Bone eyeL = this.armature.getBone("Eye_DUMPSCALE_XZY.L");
	    	Bone eyeR = this.armature.getBone("Eye_DUMPSCALE_XZY.R");
	    	eyeL.moveLocal(2, (float) (-(1f - this.getBlinkFactor()) * eyeL.getZScale(faceFrame) * 0.1));
	    	eyeL.scaleZ(this.getBlinkFactor());
	    	eyeR.moveLocal(2, (float) (-(1f - this.getBlinkFactor()) * eyeR.getZScale(faceFrame) * 0.1));
	    	eyeR.scaleZ(this.getBlinkFactor());
	    	
	    	Bone lashesL = this.armature.getBone("Lashes.L");
	    	Bone lashesR = this.armature.getBone("Lashes.R");
	    	lashesL.moveLocal(2, -(1f - this.getBlinkFactor()) * 0.346f / eyeL.getZScale(faceFrame));
	    	lashesL.scaleZ(this.getBlinkFactor());
	    	lashesR.moveLocal(2, -(1f - this.getBlinkFactor()) * 0.346f / eyeR.getZScale(faceFrame));
	    	lashesR.scaleZ(this.getBlinkFactor());
	    	
	    }
	    
	    // String physics runs after hairTailUpdate has placed the anchors and before the
	    // body-sphere pushes below.
	    if ( this.tail != null ) for ( TailLink t : this.tail ) t.stringPhysics();
	    if ( this.bHair != null ) for ( TailLink t : this.bHair ) t.stringPhysics();
	    if ( this.fHair != null ) for ( TailLink t : this.fHair ) t.stringPhysics();
	    if ( this.ragdoll != null ) if ( this.ragdoll != null ) for ( TailLink[] rr : this.ragdoll ) for ( TailLink r : rr ) r.stringPhysics();
	    
	    this.stepTailCollisions();
	    this.stepBHairCollisions();
	    this.stepFHairCollisions();
		super.endStep();
		
	}


	/**
	 * Registers a shadow below the averaged hoof and back positions.
	 */
	protected void stepShadow() {
		// Only visible ponies inside the world's current section get a shadow. Its position is the
		// sum of both hands, both toes and crossBack in model space, times scale/8. Its size is
		// scale * 1.225, which is 19.6 at scale 16.
		if (visible && hasShadow && getSectionMask().overlaps(gameState.getWorld().getSectionMask())) {
			assert (armature != null);
			assert (crossBack != null);
			assert (armature.getBone("Hand.L") != null);
			assert (armature.getBone("Hand.R") != null);
			assert (armature.getBone("Toe.L") != null);
			assert (armature.getBone("Toe.R") != null);
			V3D shadowPos = new V3D(
							(scale / 8)
							* (armature.getBone("Toe.L").currentPosition[0]
							+ armature.getBone("Toe.R").currentPosition[0]
							+ armature.getBone("Hand.L").currentPosition[0]
							+ armature.getBone("Hand.R").currentPosition[0]
							+ crossBack.currentPosition[0]),
							(scale / 8)
							* (armature.getBone("Toe.L").currentPosition[1]
							+ armature.getBone("Toe.R").currentPosition[1]
							+ armature.getBone("Hand.L").currentPosition[1]
							+ armature.getBone("Hand.R").currentPosition[1]
							+ crossBack.currentPosition[1]),
							(scale / 8)
							* (armature.getBone("Toe.L").currentPosition[2]
							+ armature.getBone("Toe.R").currentPosition[2]
							+ armature.getBone("Hand.L").currentPosition[2]
							+ armature.getBone("Hand.R").currentPosition[2]
							+ crossBack.currentPosition[2]));

			world.shadows().addShadow(this, shadowPos, scale * 1.225);
		}
	}

	/**
	 * Dead ponies ignore input. The order below matters: dodge and attack buttons first, then
	 * jumping, then movement input, then airborne roll.
	 */
	protected void stepHandling() {
		/***
		 * Handling
		 * Turns the requested dodge, attack, jump and movement input into state changes and acceleration.
		 ***/
		if (state == 21) return;
		// A held dodge means a dash, a launch or an air dash. dodgeHold and dodgeNum are used up
		// by setting dodgeNum to -1, which resetAttackControls leaves alone because it only zeroes
		// positive counts.
		if (dodgeHold) {
			// A dash needs JUMP, RUN or the side-step trot frames from 782 on, a full dash gauge
			// and more than 11 in the dodge gauge.
			if ((state == 8 || state == 5 || (state == 4 && frame >= 782))
					&& dashTimer == DASH_GAUGE_MAX
					&& dodgeGauge > 11) {
				dash(true);
				dodgeHold = false;
				dodgeNum = -1;
			} else if (canInitiateAttack()
					&& (targetVector.isZero() || targetVector.dot(vX) > 0.5)) {
				// LAUNCH starts when an attack can begin and either no direction is held or it
				// points ahead, with a dot product with vX above 0.5.
				setState(29);
				dodgeHold = false;
				dodgeNum = -1;
			} else if (state == 10 && dashTimer == DASH_GAUGE_MAX) {
				setState(8);
				dash(true);
				dodgeHold = false;
				dodgeNum = -1;
			}
		} else if (dodgeNum > 0 && canDodge()) {
			// A tapped dodge rolls away and discards buffered attacks.
			dodge(false);
			resetAttackControls();
		}
		// A held attack starts TURNKICK. A tap starts TRIPLET_1 or FOLLOWUP_1 and uses one tap,
		// but only when the direction points ahead; otherwise the tap stays buffered.
		if (canInitiateAttack()) {
			if (attackHold) {
				setState(25);
				attackHold = false;
				attackNum = -1;
			} else if (attackNum > 0) {
				//do a tap
				double dx = targetVector.dot(vX);
				if (dx > 0.5 || targetVector.isZero()) {
					if (preferTriplet()) {
						setState(22);
					} else {
						setState(26);
					}
					attackNum--;
				}
			}
		} else if (isAttacking()
				|| (state == 6 && frame >= 345 && frame <= 405)) {
			//nothing
		} else {
			// Reached when no attack can start and the pony is neither attacking nor in skid
			// frames 345 to 405. Only those states keep buffered input for chaining, so here it is
			// discarded.
			resetAttackControls();
		}
		// Attack data for the current state, or null outside attacks; its canJump decides whether
		// a jump may cancel the attack.
		AttackState current = AttackState.get(state);
		// Jumping while swimming leaps out into FLY. vX tilts up by half of vZ and the axes are
		// made orthonormal again. Vertical speed is halved, then the component along z is set to
		// exactly 7; for example, a z component of -2 gets 9 added.
		if (state == 12 && requestJump) {
			//Just left water
			splash(0.5f);
			setState(10);
			vX.add(vZ, 0.5);
			vY.setCross(vZ, vX).normalize();
			vZ.setCross(vX, vY);
			speed.p[2] /= 2;
			speed.add(z, 7 - z.dot(speed));
			gnd = 0;
			sonancyPriority = Byte.MIN_VALUE;
			requestJump = false;
		} else if (!isInAir()
				&& requestJump
				&& state != 11
				//assumed that gnd is updated by now!
				&& (current == null || current.canJump)
				) {
			// A ground jump adds 7 along z to speed, position and properSpeed, so the pony clears
			// the surface before the next collision phase. gnd = 0 and the reset sonancy priority
			// mark it as airborne.
			setState(8);
			clop(2);
			speed.add(z, 7);
			pos.add(z, 7);
			properSpeed.add(z, 7);
			gnd = 0;
			sonancyPriority = Byte.MIN_VALUE;
			requestJump = false;
		}

		double relSp = getRelativeSpeed();
		// gnd falls to 0 some steps after the last contact. A grounded state then turns into JUMP,
		// so walking off a ledge needs no input.
		if (gnd == 0 && !isInAir() && canAutoJump()) {
			setState(8);
		}
		// A retract request ends flight only when the wing cycle is back at its first frame and at
		// least 75% blended in.
		if (state == 10 && requestRetract && wingFrame == 1 && wingInterp >= .75) {
			setState(8);
		}
		// Movement input counts only while idle is set, meaning the current action may be
		// interrupted, and never in EXTERNAL or FLINCH.
		if (idle
				&& (!targetVector.isZero() && state != 15
				&& state != 16)) {
			// Swimming acceleration falls with speed: 0.8 at rest and 0.4 at relative speed 8.
			if (state == 12) {
				//watery controls
				speed.add(targetVector, 0.8 / (1 + relSp / 8));
			} else if (state == 8) {
				// A jump gets a small fixed air steering of 0.3 per step.
				speed.add(targetVector, 0.3);
			} else if (state == 10) {
				//flying controls
				relSp = speed.distance(world.wind(pos));
				// Flight keeps its airspeed. relSp is measured before the two pushes, and the
				// velocity relative to the wind is scaled back to it afterward, so steering only
				// turns the velocity. The forward push grows with the square of forward airspeed
				// over 12.
				double fDot = targetVector.dot(vX);
				double sDot = speed.clone().sub(world.wind(pos)).dot(vX);
				speed.add(targetVector, relSp / 48);
				speed.add(vX, Math.pow(sDot / 12, 2));
				V3D localWind = world.wind(pos);
				double splen = speed.distance(world.wind(pos));
				if (splen > 0.001) {
					speed.sub(localWind).multiply(relSp / splen).add(localWind);
				} else {
					// An airspeed near zero cannot be scaled back, so the speed is set to the
					// wind.
					System.out.println("INFO: Flying speed got nullified.");
					speed.set(localWind);
				}
				// Brakes when the input points backward while flying forward. The push is fDot *
				// (sDot/16)^2, no stronger than -8; fDot -1 with sDot 32 gives -4.
				if (fDot < 0 && sDot > 0) {
					// brake
					double brakeAcc = Math.max(-8, fDot * Math.pow(sDot / 16, 2));
					speed.add(vX, brakeAcc);
					forwardValue += 8 * fDot / (1f + Math.abs(forwardValue) / 4f);
				}
				// forwardValue follows fDot and is divided by 1.05 + relSp/32 each step;
				// stepStates bends the legs and wings with it.
				forwardValue += fDot;
				forwardValue /= (1 + (0.05 + relSp / 32));
			} else if (!turningOnly
					&& (relSp > 3
					|| groundFriction < .3 && state == 4
					|| Math.abs(dirDiff) < Calc.toRad(100.0) && state != 4
					|| Math.abs(dirDiff) < Calc.toRad(30.0) && state == 4
					|| isTurning(false) && idle && new V3D(-crossBack.units[0][1], -crossBack.units[1][1], -crossBack.units[2][1]).angle(targetVector) < 0.1745329201221466
					|| isTurnTrotting())) {
				// Ground acceleration. The base is the square of how upright the pony stands
				// against gravity, at least 0.12, so level ground gives 1 and slopes give less.
				// Outside trot, run and turn-trot on grippy ground it is squared and quadrupled (4
				// on level ground) to start moving. Contact pressure then adds up to 0.66, and
				// friction times 0.6 scales the total.
				double acc = Math.max(0.12, Math.pow(-z.dot(gravity.clone().normalize()), 2));
				if (state != 5
						&& state != 4
						&& !isTurnTrotting()
						&& groundFriction >= .3) {
					acc *= acc;
					acc *= 4;
				}
				// extra push scaled by the limited ground normal value
				acc += 0.66 * Math.pow(Calc.limit(limitedNormalLog * 1.4, 0, 1), 2);
				acc *= 0.60 * normalizedGroundFriction();
				if (state != 5 && state != 4 && !isTurnTrotting()) {
					// Starting to move. The pony trots straight when the target is within 10 +
					// relSp * 25 degrees or it already moves faster than 3. Otherwise it picks a
					// turn-trot by angle: below 22 degrees TURNTROT12_5, below 40 TURNTROT25,
					// below 68 TURNTROT45, otherwise TURNTROT75. mirror is set when the target
					// lies toward crossBack's negative x axis.
					resetDirQueue();
					if (Math.abs(dirDiff) < Calc.toRad(10.0 + relSp * 25.0) || relSp > 3) {
						setState(4);
						frame = 0;
					} else {
						mirror = Math.signum(targetVector.dot(
								c0.set(
										-crossBack.units[0][0],
										-crossBack.units[1][0],
										-crossBack.units[2][0])
						)) > 0;
						if (Math.abs(dirDiff) < Calc.toRad(22.0)) {
							setState(17);
						} else if (Math.abs(dirDiff) < Calc.toRad(40.0)) {
							setState(18);
						} else if (Math.abs(dirDiff) < Calc.toRad(68.0)) {
							setState(19);
						} else {
							setState(20);
						}
					}
					clop(1);
				}
				// Turn-trots push along vX turned by the state's angle (12.5, 25, 45 or 75
				// degrees) toward the mirrored side. The push is scaled by (1 + its alignment with
				// the target)/2: full when the target lies that way, none when it lies opposite.
				if (isTurnTrotting()) {
					double tta;
					if (state == 17) {
						tta = 0.21816615480929613;
					} else if (state == 18) {
						tta = 0.4363323152065277;
					} else if (state == 19) {
						tta = 0.7853981852531433;
					} else {
						tta = 1.3089969158172607;
					}
					V3D tv = vX.clone()
							.multiply(Math.cos(tta))
							.add(vY,
									-Math.sin(tta)
									* (mirror ? 1 : -1));
					speed.add(tv, acc * (1 + tv.dot(targetVector)) / 2);
				} else {
					// From rest the push goes along the facing and fades out by relative speed 2,
					// while the push along the input fades in; at relSp 1 each gets half.
					V3D tv = targetVector;
					speed.add(vX, acc * Math.max(0, 1 - relSp / 2) * tv.len()); //not unit
					speed.add(tv, acc * Math.min(1, relSp / 2));
				}
			} else if (isTurning(false) || Math.abs(dirDiff) <= Calc.toRad(22.5)) {
			} else {
				// Standing turn. Nothing happens while a turn plays or when the target is within
				// 22.5 degrees. Otherwise it plays TURN45 below 60 degrees, FASTTURN above 150 and
				// FASTTURN105 in between, mirrored toward the target's side.
				mirror = Math.signum(targetVector.dot(vY)) < 0;
				idle = false;
				if (Math.abs(dirDiff) < Calc.toRad(60.0)) {
					setState(3);
				} else if (Math.abs(dirDiff) > Calc.toRad(150.0)) {
					setState(13);
				} else {
					setState(14);
				}
			}
		} else if (state == 10) {
			// Without input, flight still damps forwardValue.
			forwardValue /= (1 + (0.05 + relSp / 32));
		}
		// Airborne roll drifts with sideways gravity. In flight it is pulled toward a small
		// clamped value and decays by 1/16 per step; in a jump it adds up freely, and
		// stepCoordinateSystem limits it to ±0.5. Grounded ponies have no attitude offsets.
		if (gnd == 0) {
			if (state == 10) {
				roll += Calc.limit(gravity.dot(y), -0.1, 0.1) * 0.05 - roll / 16f;
			} else {
				roll += gravity.dot(y) * 0.1;
			}
		} else {
			pitch = roll = yaw = 0;
		}
	}

	/**
	 * Chooses TRIPLET_1 over FOLLOWUP_1 within 10 steps after TURNKICK, FOLLOWUP_2 or FOLLOWUP_3
	 * ended, or from IDLE once 10 steps have passed. Every other case starts the follow-up chain.
	 */
	protected boolean preferTriplet() {
		if ((lastAttack == 25
				|| lastAttack == 28
				|| lastAttack == 27)
				&& lastAttackEndTimer < 10) {
			return true;
		} else
			return state == 0 && lastAttackEndTimer >= 10;
	}

	/***
	 * Returns the speed relative to the ground speed. For non-ground objects, use exterior speed vector.
	 *
	 * @return the relative speed
	 */
	protected double getRelativeSpeed() {
		// A ground state with gnd 0 counts as airborne here, so a pony that just left a ledge
		// measures against the wind.
		if (isInWater()) {
			return speed.len();
		} else if (isInAir() || gnd == 0) {
			return speed.distance(world.wind(pos));
		} else {
			return speed.distance(restSpeed);
		}
	}

	/***
	 * @return the proper speed vector
	 */
	@Override
	public V3D getProperSpeed() {
		return properSpeed;
	}

	protected boolean isInWater() {
		if (state == 12) {
			//swimming
			return true;
		}
		return false;
	}

	protected boolean canDodge() {
		// A dodge needs a full gauge of exactly 16 and one of two things. Either an attack whose
		// data allows dodging, or a ground contact in this step (gnd exactly 1) while idle,
		// trotting, turning, or in run, skid or skid-stand below relative speed 14.
		if (dodgeGauge == 16
				&& ((AttackState.isAttackState(state)
				&& AttackState.get(state) != null
				&& AttackState.get(state).canDodge)
				|| ((state == 0
				|| state == 4
				|| isTurning(true)
				|| ((state == 5
						|| state == 6
						|| state == 7)
						&& getRelativeSpeed() < 14))
						&& gnd == 1))) {
			return true;
		}
		return false;
	}

	/**
	 * Places the anchor links on their bones. When step is true it also adds the per-step pushes
	 * that shape the hair and tail; with false only the anchors and the front hair spring move.
	 * endStep calls it before string physics.
	 */
	protected void hairTailUpdate(boolean step) {
		double sp = getRelativeSpeed();
		// Ragdoll rows are the thighs, shoulders and neck. Each step the second link is kept in a
		// cone around its anchor: for axes z, then y, then x, the offset's projection times the
		// row's sign must be at least compare times the offset length, or the link is pushed along
		// that axis by the shortfall. 0.707 keeps the offset at least 45 degrees toward the sign;
		// a 0 compare with sign -1 keeps the link from rising above its anchor along vZ; sign 0
		// never pushes.
		if (ragdoll != null) {
			V3D p = new V3D();
			V3D offset = new V3D();
			V3D[] dims = {vX, vY, vZ};
			byte[][] clamps = {
					{-1, 1, -1},
					{-1, -1, -1},
					{1, 1, -1},
					{1, -1, -1},
					{1, 0, 0}
			};
			float[][] compare = {
					{.707f, .1f, 0},
					{.707f, .1f, 0},
					{.2f, .707f, 0},
					{.2f, .707f, 0},
					{.707f, 0, 0}
			};
			for (int i = 0; i < ragdoll.length; i++) {
				Bone b = ragdoll[i][0].tailBone;
				p.set(
						pos.p[0] + b.currentPosition[0] * scale,
						pos.p[1] + b.currentPosition[1] * scale,
						pos.p[2] + b.currentPosition[2] * scale);
				ragdoll[i][0].updatePosition(p.x(), p.y(), p.z());
				if (step) {
					//clip
					offset.set(ragdoll[i][1].pos).sub(p);
					p.set(ragdoll[i][1].pos);
					for (int j = 2; j >= 0; j--) {
						double d3 = offset.dot(dims[j]);
						double l = offset.len();
						if (d3 * clamps[i][j] < compare[i][j] * l) {
							p.add(dims[j],
									compare[i][j] * l * clamps[i][j] - d3);
						}
					}
					ragdoll[i][1].pos.set(p);
				}
				for (TailLink t : ragdoll[i]) {
					t.updateBone(1f);
				}
				ragdoll[i][ragdoll[i].length - 2].tailBone.getChild(0).compute(0, 1f,
						mirror, true);
			}
		}
		//HAIR
		if (hairMaster != null) {
			hairMaster.setPositionData(0, headExt.currentPosition[0],
					headExt.currentPosition[1], headExt.currentPosition[2]);
			hairMaster.copyPostMatrix(headExt.units);
			// The front hair is a damped spring. Its rate is clamped to ±1.6, pulled back by
			// hairDir/32, damped by 0.95 and kicked by eight times the head's vertical movement,
			// so nodding swings the fringe. Bone 0 gets a quarter of the angle and bone 1 the
			// angle plus 5.
			if (frontHair0 != null) {
				//deform armature
				frontHair0.setRotationData(0, hairDir / 4, 0, 0);
				if (hairDirSp > 1.6f) {
					hairDirSp = 1.6f;
				} else if (hairDirSp < -1.6f) {
					hairDirSp = -1.6f;
				}
				hairDirSp -= hairDir / 32f;
				hairDirSp *= 0.95;
				hairDir += hairDirSp;
				hairDirSp += (headExt.currentPosition[2] - lastHairZ) * 8f;
				lastHairZ = headExt.currentPosition[2];
				frontHair1.setRotationData(0, hairDir + 5, 0, 0);
			}
			if (hairArmature != null) {
				hairArmature.computeFrame(0, 1f, false);
			}
			// Back hair: link 0 sits 0.08 along the head's z axis. During a step, links 1 and 2
			// are pushed along the head's y and z axes by amounts that grow with speed up to
			// relative speed 12, so the hair trails out.
			if (bHair != null) {
				//link 0 is anchor
				double a = 0,
						b = 0.08, s = Math.min(sp / 12, 1);
				bHair[0].updatePosition( //begin with skull
						pos.p[0]
								+ (headExt.currentPosition[0]
								+ headExt.units[0][2] * 0.08) * scale,
						pos.p[1]
								+ (headExt.currentPosition[1]
								+ headExt.units[1][2] * 0.08) * scale,
						pos.p[2]
								+ (headExt.currentPosition[2]
								+ headExt.units[2][2] * 0.08) * scale);
				if (step) {
					a = 0.5 * s;
					b = -1.4 * s;
					bHair[1].speed.add(
							headExt.units[0][1] * a
									+ headExt.units[0][2] * b,
							headExt.units[1][1] * a
									+ headExt.units[1][2] * b,
							headExt.units[2][1] * a
									+ headExt.units[2][2] * b);
					a = 0.1 * s;
					b = -0.5 * s;
					bHair[2].speed.add(
							headExt.units[0][1] * a
									+ headExt.units[0][2] * b,
							headExt.units[1][1] * a
									+ headExt.units[1][2] * b,
							headExt.units[2][1] * a
									+ headExt.units[2][2] * b);
				}
			}
			// Front hair links 1 to 6 are held relative to a guide point c4. It starts half a unit
			// along headExt's negative y axis plus 0.75 of the speed, and moves a further scale *
			// 0.05 that way for each link.
			if (fHair != null) {
				V3D headPos = pos.clone().add(new V3D(headExt.currentPosition, 0),
						scale);
				float oz = fHair[0].tailBone.undeformedPosition[2];
				float oy = fHair[0].tailBone.undeformedPosition[1];
				fHair[0].updatePosition(pos.p[0]
								+ (headExt.currentPosition[0]
								+ headExt.units[0][2] * oz
								- headExt.units[0][1] * oy) * scale,
						pos.p[1]
								+ (headExt.currentPosition[1]
								+ headExt.units[1][2] * oz
								- headExt.units[1][1] * oy) * scale,
						pos.p[2]
								+ (headExt.currentPosition[2]
								+ headExt.units[2][2] * oz
								- headExt.units[2][1] * oy) * scale);

				//set c4
				c4.set(pos.p[0]
						+ (headExt.currentPosition[0]
						+ headExt.units[0][1] * -0.50) * scale,
						pos.p[1]
								+ (headExt.currentPosition[1]
								+ headExt.units[1][1] * -0.50) * scale,
						pos.p[2]
								+ (headExt.currentPosition[2]
								+ headExt.units[2][1] * -0.50) * scale
				).add(speed, 0.75);
				c0.set(
						headExt.units[0][1],
						headExt.units[1][1],
						headExt.units[2][1]).normalize();
				c1.set(
						headExt.units[0][0],
						headExt.units[1][0],
						headExt.units[2][0]).normalize();
				c2.set(
						headExt.units[0][2],
						headExt.units[1][2],
						headExt.units[2][2]).normalize();
				//clamp
				double sideOffset;
				V3D offset;
				double frontOffset;
				double targetSideOffset = 0;
				for (int i = 1; i < Math.min(7, fHair.length); i++) {
					TailLink t = fHair[i];
					offset = t.pos.clone().sub(c4);
					// With a horn, links 2 to 4 are pushed sideways out of a gap that widens by
					// half the speed per link (2, 4 and 6 units at speed 4) and gain sideways
					// speed. Link 1's gap is 0, so it is never pushed.
					if (appearance.hornModel != null) {
						sideOffset = offset.dot(c1);
						if (i > 0 && i < 5) {
							if (Math.abs(sideOffset) < targetSideOffset) {
								t.pos.add(c1, Math.signum(sideOffset) * (targetSideOffset - Math.abs(sideOffset)));
								t.speed.add(c1, Math.signum(sideOffset) * (sp * 0.25));
							}
						}
					}
					// Links 1 to 3 only move toward negative c0. The shift is the most negative of
					// 0, three times their speed along c0 relative to the pony, and minus their
					// offset, and any positive relative speed along c0 is removed. Links from 4 on
					// may rise along the head's z axis at most to 8 minus their c0 offset.
					frontOffset = offset.dot(c0);
					if (i < 4) {
						double spdf = c0.dot(t.speed.clone().sub(this.speed));
						t.pos.add(c0, Math.min(Math.min(0, spdf * 3), -frontOffset)); // hair fb response
						t.speed.add(c0, Math.min(0, -spdf));
					} else {
						double upOffset = offset.dot(c2);
						if (upOffset > -frontOffset + 8) {
							t.pos.add(c2, -(upOffset + frontOffset - 8));
						}
					}
					c4.add(c0, -scale * 0.05);
					targetSideOffset += sp * 0.5;

					// Each link also follows the head's movement since the last call, by a share
					// that falls from 6/7 for link 1 to 1/7 for link 6.
					if (lastHeadPos != null) {
						fHair[i].pos.add(headPos.clone().sub(lastHeadPos).multiply(1 - ((double) i) / 7d));
					}
				}
				lastHeadPos = headPos;
			}
		}
		//TAIL
		if (tail != null) {
			//link 0 is anchor
			double a = 0.3,
					b = 0.17;
			// The tail anchor sits 0.3 along the hip's y axis and 0.17 along its z axis.
			tail[0].updatePosition( //begin with pelvis
					pos.p[0]
							+ (hip.currentPosition[0]
							+ hip.units[0][1] * a
							+ hip.units[0][2] * b) * scale,
					pos.p[1]
							+ (hip.currentPosition[1]
							+ hip.units[1][1] * a
							+ hip.units[1][2] * b) * scale,
					pos.p[2]
							+ (hip.currentPosition[2]
							+ hip.units[2][1] * a
							+ hip.units[2][2] * b) * scale);
			if (step) {
				// TAIL_DEAD pushes links 1 and 2 along the hip's y and z axes.
				if (tailBehaviour == 0) {
					a = 0.3;
					b = 0.5;
					tail[1].speed.add(
							hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][1] * a + hip.units[2][2] * b);
					a = 0.3;
					b = 0.2;
					tail[2].speed.add(
							hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][1] * a + hip.units[2][2] * b);
				} else if (tailBehaviour == 2) {
					// Raised tail: s grows with speed from 1 to at most 4 (reached at relative
					// speed 24) and flips sign with mirror. It swings the links along the hip's x
					// axis, and a third link is pushed only if the tail has one.
					float s = (float) Math.min(1 + getRelativeSpeed() / 8, 4) * (mirror ? -1 : 1), c = 1;
					a = s * -0.2f;
					b = c * -0.15;
					double c3 = 0.5;
					tail[1].speed.add(
							hip.units[0][0] * a + hip.units[0][1] * b + hip.units[0][2] * c3,
							hip.units[1][0] * a + hip.units[1][1] * b + hip.units[1][2] * c3,
							hip.units[2][0] * a + hip.units[2][1] * b + hip.units[2][2] * c3);
					a = s * -0.3;
					b = c * -0.33;
					c3 = -0.0;
					tail[2].speed.add(
							hip.units[0][0] * a + hip.units[0][1] * b + hip.units[0][2] * c3,
							hip.units[1][0] * a + hip.units[1][1] * b + hip.units[1][2] * c3,
							hip.units[2][0] * a + hip.units[2][1] * b + hip.units[2][2] * c3);
					if (tail.length > 3) {
						a = s * -0.2;
						b = c * 0.2;
						c3 = -0.0;
						tail[3].speed.add(
								hip.units[0][0] * a + hip.units[0][1] * b + hip.units[0][2] * c3,
								hip.units[1][0] * a + hip.units[1][1] * b + hip.units[1][2] * c3,
								hip.units[2][0] * a + hip.units[2][1] * b + hip.units[2][2] * c3);
					}
				} else {
					// Normal tail. tailTimer 2 adds a random sideways push of up to ±2. 3 lifts
					// the tail with 2.5 along z, 1 pushes it down with -0.8, and any other value
					// holds 0.8. STIFF_TAIL triples the push along y.
					float s = 0;
					if (tailTimer == 2) {
						s = (Calc.random() - 0.5f) * 4;
					}
					a = 0.3;
					b = (tailTimer == 3 ? 2.5 : tailTimer == 1 ? -0.8 : 0.8);
					if (appearance.quirks.contains(PonyQuirk.STIFF_TAIL)) {
						a *= 3;
					}
					tail[1].speed.add(
							hip.units[0][0] * s + hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][0] * s + hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][0] * s + hip.units[2][1] * a + hip.units[2][2] * b);
					a = 0.6;
					b = 0.2;
					tail[2].speed.add(
							hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][1] * a + hip.units[2][2] * b);
				}
			}
		}
	}
	// keeps the back hair out of the head, neck and back by pushing it off a few body spheres
	protected void stepBHairCollisions(){
		if(bHair==null)
			return;
		// Sphere centres in world space: each is pos plus a bone position with offsets along bone
		// axes, times scale. They lie at the head, the neck end of crossBack, the hip and further
		// up crossBack.
		c1.set(	pos.p[0] + (headExt.currentPosition[0] +headExt.units[0][1] *-0.82 +headExt.units[0][2] *-0.15)*scale,
				pos.p[1] + (headExt.currentPosition[1] +headExt.units[1][1] *-0.82 +headExt.units[1][2] *-0.15)*scale,
				pos.p[2] + (headExt.currentPosition[2] +headExt.units[2][1] *-0.82 +headExt.units[2][2] *-0.15)*scale);
		c2.set( pos.p[0] +(crossBack.currentPosition[0] +crossBack.units[0][1] *-0.48 +crossBack.units[0][2] *-0.3)*scale,
				pos.p[1] +(crossBack.currentPosition[1] +crossBack.units[1][1] *-0.48 +crossBack.units[1][2] *-0.3)*scale,
				pos.p[2] +(crossBack.currentPosition[2] +crossBack.units[2][1] *-0.48 +crossBack.units[2][2] *-0.3)*scale);
		c3.set(	pos.p[0] + (hip.currentPosition[0] +hip.units[0][2] *-0.30)*scale,
				pos.p[1] + (hip.currentPosition[1] +hip.units[1][2] *-0.30)*scale,
				pos.p[2] + (hip.currentPosition[2] +hip.units[2][2] *-0.30)*scale);
		c4.set( pos.p[0] + (crossBack.currentPosition[0] +crossBack.units[0][1] *-0.7 +crossBack.units[0][2] *0.18)*scale,
				pos.p[1] + (crossBack.currentPosition[1] +crossBack.units[1][1] *-0.7 +crossBack.units[1][2] *0.18)*scale,
				pos.p[2] + (crossBack.currentPosition[2] +crossBack.units[2][1] *-0.7 +crossBack.units[2][2] *0.18)*scale);
		// Radii follow the model scale; at scale 16 they are 12, 6, 7 and 5. Link 0 is the anchor
		// and is skipped, and link 1 is not tested against the c4 sphere.
		double	r1 =12f*scale /16f,
				r2 = 6f*scale /16f,
				r3 = 7f*scale /16f,
				r4 = 5f*scale /16f;
		for(int i=1; i<bHair.length; ++i){
			bHair[i].collisionBall(this, bHair[i].pos,c1, r1, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			bHair[i].collisionBall(this, bHair[i].pos,c2, r2, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			bHair[i].collisionBall(this, bHair[i].pos,c3, r3, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			if(i>1)
				bHair[i].collisionBall(this, bHair[i].pos,c4, r4, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
		}
	}
	/**
	 * Pushes front hair links out of three spheres on the head and one on the back. The second
	 * head sphere is used only when a horn exists. At scale 16 the radii are 6.4, 1.6, 1.92 and 6.
	 */
	protected void stepFHairCollisions(){
		if(fHair==null)
			return;
		c1.set(	pos.p[0] +(headExt.currentPosition[0] +headExt.units[0][1] *-0.42 +headExt.units[0][2] *-0.24)*scale,
				pos.p[1] +(headExt.currentPosition[1] +headExt.units[1][1] *-0.42 +headExt.units[1][2] *-0.24)*scale,
				pos.p[2] +(headExt.currentPosition[2] +headExt.units[2][1] *-0.42 +headExt.units[2][2] *-0.24)*scale);
		c2.set( pos.p[0] +(headExt.currentPosition[0] +headExt.units[0][1] *-0.86 +headExt.units[0][2] * 0.40)*scale,
				pos.p[1] +(headExt.currentPosition[1] +headExt.units[1][1] *-0.86 +headExt.units[1][2] * 0.40)*scale,
				pos.p[2] +(headExt.currentPosition[2] +headExt.units[2][1] *-0.86 +headExt.units[2][2] * 0.40)*scale);
		c3.set( pos.p[0] +(headExt.currentPosition[0] +headExt.units[0][1] *-0.9 +headExt.units[0][2] *-0.59)*scale,
				pos.p[1] +(headExt.currentPosition[1] +headExt.units[1][1] *-0.9 +headExt.units[1][2] *-0.59)*scale,
				pos.p[2] +(headExt.currentPosition[2] +headExt.units[2][1] *-0.9 +headExt.units[2][2] *-0.59)*scale);
		c4.set( pos.p[0] +(crossBack.currentPosition[0] + crossBack.units[0][1] *-0.48 + crossBack.units[0][2] *-0.3)*scale,
				pos.p[1] +(crossBack.currentPosition[1] + crossBack.units[1][1] *-0.48 + crossBack.units[1][2] *-0.3)*scale,
				pos.p[2] +(crossBack.currentPosition[2] + crossBack.units[2][1] *-0.48 + crossBack.units[2][2] *-0.3)*scale);
		double	r1 =.4*scale,
				r2 =.1*scale,
				r3 =.12*scale,
				r4 = 6f*scale /16f;
		for(int i=1; i<fHair.length; ++i){
			fHair[i].collisionBall(this, fHair[i].pos,c1, r1, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			// the horn sphere only matters when there is a horn
			if(appearance.hornModel!=null)
				fHair[i].collisionBall(this, fHair[i].pos,c2, r2, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			fHair[i].collisionBall(this, fHair[i].pos,c3, r3, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			fHair[i].collisionBall(this, fHair[i].pos,c4, r4, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
		}
	}
	/**
	 * Keeps tail links out of a sphere below the hip, one at each foot, one on the back and one at
	 * the head. At scale 16 the radii are 8, 3, 3, 10 and 12, and link 1 skips the back sphere.
	 */
	protected void stepTailCollisions(){
		if(tail==null)
			return;
		c1.set(pos.p[0] + (hip.currentPosition[0]+hip.units[0][2]*-0.75)*scale,
				pos.p[1] + (hip.currentPosition[1]+hip.units[1][2]*-0.75)*scale,
				pos.p[2] + (hip.currentPosition[2]+hip.units[2][2]*-0.75)*scale);
		c2.set(pos.p[0] + footL.currentPosition[0]*scale,
				pos.p[1] + footL.currentPosition[1]*scale,
				pos.p[2] + footL.currentPosition[2]*scale);
		c3.set(pos.p[0] + footR.currentPosition[0]*scale,
				pos.p[1] + footR.currentPosition[1]*scale,
				pos.p[2] + footR.currentPosition[2]*scale);
		c4.set( pos.p[0] +(crossBack.currentPosition[0] +crossBack.units[0][1] * 0.1 + crossBack.units[0][2] *-0.3)*scale,
				pos.p[1] +(crossBack.currentPosition[1] +crossBack.units[1][1] * 0.1 + crossBack.units[1][2] *-0.3)*scale,
				pos.p[2] +(crossBack.currentPosition[2] +crossBack.units[2][1] * 0.1 + crossBack.units[2][2] *-0.3)*scale);
		c5.set(	pos.p[0] +(headExt.currentPosition[0] +headExt.units[0][1] *-0.42 +headExt.units[0][2] *-0.15)*scale,
				pos.p[1] +(headExt.currentPosition[1] +headExt.units[1][1] *-0.42 +headExt.units[1][2] *-0.15)*scale,
				pos.p[2] +(headExt.currentPosition[2] +headExt.units[2][1] *-0.42 +headExt.units[2][2] *-0.15)*scale);
		double	r1 =8f*scale /16f,
				r2 =3f*scale /16f,
				r3 =3f*scale /16f,
				r4 =10f*scale /16f,
				r5 =12f*scale /16f;
		for(int i=1; i<tail.length; ++i){
			tail[i].collisionBall(this, tail[i].pos,c1, r1, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			tail[i].collisionBall(this, tail[i].pos,c2, r2, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			tail[i].collisionBall(this, tail[i].pos,c3, r3, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			if(i>1)
				tail[i].collisionBall(this, tail[i].pos,c4, r4, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			tail[i].collisionBall(this, tail[i].pos,c5, r5, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
		}
	}
	/**
	 * Applies drag before input. Swimming slows toward rest with the square of speed. Flight feels
	 * wind resistance that is strongest across the body's z axis. Other states are also pulled
	 * toward the surface's rest speed. Sinking more than 10 below the surface starts swimming.
	 */
	protected void stepPhysics(){
		limitedNormalLog = Calc.limit(normalLog, 0, 0.33);
		computeDirDiff();
		updateRadius();
		double windForce;
		if(state==12){
			windForce = 0;
			speed.accelerateTowards(V3D.ZERO, 8 *speed.sqDistance(V3D.ZERO) *airResistance);
		}else if(state==10){
			windForce = Math.pow(speed.clone().sub(world.wind(pos)).dot(vZ), 2) *8 *airResistance
					+ speed.sqDistance(world.wind(pos)) *airResistance /32;
		}else{
			windForce = speed.sqDistance(world.wind(pos)) *airResistance /2;
			// rest speed without its component along gravity
			V3D hspeed = restSpeed.clone();
			if(!gravity.isZero()){
				V3D gz = gravity.clone().normalize();
				hspeed.add(gz, -gz.dot(restSpeed));
			}
			// The surface's rest speed without its part along gravity, so a platform moving along
			// gravity does not carry the pony with it. Scaled by jumpGroundSpeedFactor, it fades
			// out over 120 steps after the last contact.
			hspeed.multiply(jumpGroundSpeedFactor());
			speed.accelerateTowards(hspeed, speed.sqDistance(hspeed) *normalizedGroundFriction() *airResistance /2);
		}
		speed.accelerateTowards(world.wind(pos), windForce);
		// Only a pony moving down more than 10 below the surface reacts here. A living one starts
		// to swim. A dead one falling faster than 4 splashes with strength -vz/8 limited to 0.2..1
		// (0.75 at -6). A slower dead one is damped together with its neck link.
		if(pos.p[2]<waterZ-10 && speed.p[2]<0){
			if(state!=21)
				triggerSwimming();
			else if(speed.p[2] < -4){
				float f = (float)Calc.limit(-speed.p[2] /8, 0.2, 1);
				splash(f);
				speed.p[2] /= 2;
				speed.p[2] = -2;
			}else{
				speed.makeAverage(V3D.ZERO, 0.33f);
				ragdoll[4][1].speed.makeAverage(V3D.ZERO, 0.10f);
			}
		}
	}
	/**
	 * Radius per state: 8 less while rolling and 18 less when dead, so the standard 24.016 becomes
	 * 16.016 and 6.016. It is called every step and after loadModels changes stdRadius.
	 */
	protected void updateRadius(){
		radius = stdRadius;
		if(state == 11)
			radius -= 8;
		if(state == 21)
			radius -= 18;
	}
	/**
	 * Here it only switches to SWIM; that branch of setState splashes and pulls vertical speed
	 * toward the surface.
	 */
	protected void triggerSwimming(){
		setState(12);
	}
	/**
	 * During turn animations vX still holds the facing from before the turn. So the forward
	 * direction is taken from the back bone's negative y axis flattened onto the ground plane;
	 * otherwise vX is used. A zero target gives 0.
	 */
	protected void computeDirDiff(){
		if(targetVector.isZero())
			dirDiff = 0;
		else{
			V3D fw;
			if(isTurning(true)){
				fw = new V3D(-back.units[0][1], -back.units[1][1], -back.units[2][1]);
				fw.add(z, -fw.dot(z)).normalize();
			}else
				fw = vX;
			dirDiff = targetVector.angle(fw);
		}
	}
	/**
	 * Spawns a splash sprite 10 above the surface, tinted with the water's splash colour. f scales
	 * its alpha, its size and the ripple in the water. The sprite is mirrored at random through
	 * the sign of targetScale, and its colour's alpha is set to 1 after being folded into
	 * maxAlpha.
	 */
	protected void splash(float f){
		playSplashSound(f);
		SpeedSplash splashFx = new SpeedSplash(new V3D(pos.x(), pos.y(), waterZ+10));
		if(water!=null){
			splashFx.color = water.getSplashColor();
			splashFx.maxAlpha = splashFx.color[3]*1*f;
			if(splashFx.color[3] != 1)
				splashFx.color = GFX.alpha(splashFx.color, 1);
		}else
			splashFx.maxAlpha = 1*f;
		splashFx.duration = 60;
		splashFx.slowness = 8;
		splashFx.targetScale = (float)((1+f)*Math.signum(Math.random()-0.5));
		splashFx.yScaleMultiplier = 1.5f;
		splashFx.yScale = splashFx.xScale;
		splashFx.speed.p[2] += 4;
		// The ripple uses the water at the current position, with strength 0.5 * f and 60 * f as
		// its last argument.
		AbstractWater w = world.getWater(pos.x(), pos.y(), pos.z(), getSectionMask());
		if(w != null)
			w.splash(pos.x(), pos.y(), 0, 0.5f*f, (int)(60*f));
	}
	protected void playSplashSound(float f){
		Audio.play("splash", pos, 0.2+0.8*f, speed, 0.9+0.2*f);
	}

	/**
	 * Advances the per-frame state machine: dash gauge, attacks, rolling,
	 * wings, skidding and the ground gaits.
	 */
	protected void stepStates() {
		// Outside idle, skid and trot the skid loudness falls by a factor of 1.25 per step.
		if (state != 6 && state != 0 && state != 4) {
			skidVol /= 1.25f;
		}
		float rainbowTrail = 0;
		// Dash progress. During LAUNCH before its frame 178 the timer is blended toward full by
		// the animation's progress. Otherwise it advances 5 per step when an attack could start, 2
		// early in a jump, and 1 in all other cases.
		if (dashTimer < DASH_GAUGE_MAX) {
			float prev = dashTimer;
			if (state == 29 && frame < START_FRAME_ATTACK + 178) {
				float d = (frame - AttackState.get(29).startFrame)
						/ (START_FRAME_ATTACK + 177 - AttackState.get(29).startFrame);
				dashTimer = (short) (dashTimer * (1f - d) + DASH_GAUGE_MAX * d);
			} else if (canInitiateAttack()) {
				dashTimer += 5;
			} else if (state == 8 && dashTimer < 9) {
				dashTimer += 2;
			} else {
				dashTimer++;
			}
			// From timer 8 to 27 the speed relative to rest loses 3% per step, so the dash burst
			// bleeds off; superMode keeps it.
			if (dashTimer >= 8 && dashTimer < 28 && !superMode) {
				speed.sub(getRestSpeed()).multiply(.97).add(getRestSpeed());
			}
			// Crossing 15 restarts the wing cycle; crossing 9 fires dashBoost once.
			if (prev < 15 && dashTimer >= 15) {
				wingInterp = 1;
				wingFrame = 1;
			}
			if (prev < 9 && dashTimer >= 9) {
				dashBoost();
			}
			// In the damage window from 9 to 19 the rainbow fades as 1 - (t - 9)/11, for example
			// 0.55 at t = 14. A hit makes the pony bounce into a backward dodge. Without a hit, a
			// target bends the velocity toward itself while keeping its size relative to rest,
			// with 1.5 more toward it in the air.
			if (dashTimer >= 9 && dashTimer < 20) {
				rainbowTrail = 1f - (dashTimer - 9) / 11f;
				AttackState ats = AttackState.get(29);
				int hit = impact("HeadExt", ats.blastRadius, ats.damage);
				if (hit > 0) {
					dodge(true);
				} else if (target != null) {
					double relSp = getRelativeSpeed();
					c5.set(target.pos).sub(pos).normalize();
					speed.accelerateTowards(c5, relSp * .5);
					c4.set(speed).sub(getRestSpeed()).normalize();
					speed.set(getRestSpeed()).add(c4, relSp);
					if (isInAir())
						speed.add(c5, 1.5);
				}
			}
			setDashLight();
			if (dashTimer >= DASH_GAUGE_MAX)
				dashGaugeRecharged();
		} else if (dashLight != -1) {
			GFX.freeLight(dashLight, this);
			dashLight = -1;
		}

		// In super mode the trail follows speed: (relSp - 100)/100, kept between the dash trail
		// and 1, so relSp 150 gives at least 0.5.
		if (superMode) {
			rainbowTrail = Calc.limit(((float) getRelativeSpeed() - 100) / 100,
					rainbowTrail, 1);
		}

		// The previous rainbow segment stops moving before the next one is chained to it.
		if (lastRainbowTrail != null)
			lastRainbowTrail.speed.set(V3D.ZERO);
		if (rainbowTrail > 0)
			rainbowLine(rainbowTrail);
		else
			lastRainbowTrail = null;

		// Outside flight, once the dash's wing phase is over, the wings fold by 0.1 per step.
		if (state != 10 && dashTimer >= 15) {
			if (wingExtend > 0)
				wingExtend -= .1f;
			else
				wingExtend = 0;
		}
		// Dead ponies have the timer reset to 3 each step. stepCountersUpdate lowers it to 2
		// before endStep, so the blink factor is one third.
		if (state == 21) {
			blinkTimer = 3;
		}

		// Swimming: the stroke advances by 0.5 + relSp/12 and loops from 710 back 29 frames.
		// interp is held at or below a value that rises with speed. Touching ground lands only at
		// the surface; deeper down the pony bounces up by 7.
		if (state == 12) {
			float f = (float) (.5 + getRelativeSpeed() / 12);
			frame += f;
			if (frame >= 710f)
				frame += -29;
			f = .5f + .5f * f;
			if (f > 1)
				f = 1;
			if (interp > f)
				interp = f;
			if (gnd == 1) {
				if (pos.p[2] >= waterZ - 10)
					land();
				else {
					speed.add(z, 7);
					pos.add(z, 7);
					properSpeed.add(z, 7);
					gnd = 0;
					sonancyPriority = -128;
					requestJump = false;
				}
			}
		}
		// Attack states advance by their frame speed and turn up to 0.05 per step toward the
		// target within the ground plane. Each attack below lunges toward its own forward speed
		// relative to rest (5, 6, 8, 3, 2, 2, 2, 8) during its window, scaled by contact push and
		// friction, so it only pushes on the ground. Sounds fire through framePassed, which is
		// true only on the step that crosses the frame.
		if (isAttacking()) {
			AttackState current = AttackState.get(state);
			frame += current.frameSpeed;
			if (target != null) {
				c5.set(target.pos).sub(pos).add(z, -z.dot(c5)).normalize();
				vX.accelerateTowards(c5, .05).normalize();
				vY.setCross(vZ, vX);
				vX.setCross(vY, vZ).normalize();
			}
			if (state == 22) {
				if (frame < current.startFrame + 8)
					speed.add(vX,
							(5 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * .75);
				if (framePassed(START_FRAME_ATTACK + 11)
						|| framePassed(START_FRAME_ATTACK + 14))
					clop(0);
				if (framePassed(START_FRAME_ATTACK + 17))
					clop(1);
				if (framePassed(START_FRAME_ATTACK + 6))
					playWhooshSound(1);
			}
			if (state == 23) {
				if (frame < current.startFrame + 8)
					speed.add(vX,
							(6 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * .75);
				if (framePassed(START_FRAME_ATTACK + 19))
					clop(0);
				if (framePassed(START_FRAME_ATTACK + 25))
					clop(1);
				if (framePassed(START_FRAME_ATTACK + 33))
					clop(1);
				if (framePassed(START_FRAME_ATTACK + 24))
					playWhooshSound(1);
			}
			if (state == 24) {
				if (frame >= current.startFrame + 11
						&& frame < current.startFrame + 12)
					speed.add(vX,
							(8 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * 2.5);
				// Setting the timer to 4 during these frames makes it 3 when rendering, so
				// TRIPLET_3 shuts the eyes and blacks out the eye material.
				if (frame >= current.startFrame + 10
						&& frame < current.startFrame + 20)
					blinkTimer = 4;
				if (framePassed(START_FRAME_ATTACK + 44))
					clop(1);
				if (framePassed(START_FRAME_ATTACK + 58))
					clop(2);
				if (framePassed(START_FRAME_ATTACK + 61))
					clop(0);
				if (framePassed(START_FRAME_ATTACK + 50))
					playWhooshSound(2);
			}
			if (state == 25) {
				if (frame >= current.startFrame + 9
						&& frame < current.startFrame + 30)
					speed.add(vX,
							(3 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * 3 / 5);

				if (framePassed(START_FRAME_ATTACK + 67))
					clop(1);
				if (framePassed(START_FRAME_ATTACK + 75)
						|| framePassed(START_FRAME_ATTACK + 90))
					clop(0);
				if (framePassed(START_FRAME_ATTACK + 95))
					clop(2);
				if (framePassed(START_FRAME_ATTACK + 85))
					playWhooshSound(2);
			}
			if (state == 26) {
				if (frame > START_FRAME_ATTACK + 106
						&& frame < START_FRAME_ATTACK + 110)
					speed.add(vX,
							(2 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * 3 / 4);
				if (framePassed(START_FRAME_ATTACK + 115)
						|| framePassed(START_FRAME_ATTACK + 117))
					clop(1);
				if (framePassed(START_FRAME_ATTACK + 110))
					clop(0);
				if (framePassed(START_FRAME_ATTACK + 105))
					playWhooshSound(0);
			}
			if (state == 27) {
				if (frame < START_FRAME_ATTACK + 136)
					speed.add(vX,
							(2 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * 3 / 3);
				if (framePassed(START_FRAME_ATTACK + 129)
						|| framePassed(START_FRAME_ATTACK + 144)
						|| framePassed(START_FRAME_ATTACK + 146))
					clop(1);
				if (framePassed(START_FRAME_ATTACK + 135))
					clop(0);
				if (framePassed(START_FRAME_ATTACK + 134))
					playWhooshSound(0);
			}
			if (state == 28) {
				if (frame < START_FRAME_ATTACK + 159)
					speed.add(vX,
							(2 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * 3 / 5);
				if (framePassed(START_FRAME_ATTACK + 161))
					clop(2);
				if (framePassed(START_FRAME_ATTACK + 158))
					playWhooshSound(1);
				if (framePassed(START_FRAME_ATTACK + 160))
					playWhooshSound(2);
			}
			if (state == 29) {
				if (frame > START_FRAME_ATTACK + 180)
					speed.add(vX,
							(8 - c5.set(speed).sub(restSpeed).dot(vX))
									* limitedNormalLog
									* normalizedGroundFriction() * 3 / 2);
				if (framePassed(START_FRAME_ATTACK + 178))
					dash(true);
			}
			// On the impact frame, an attack with no follow-ups clears buffered input, and an
			// attack with a bone calls impact.
			if (framePassed((int) current.impactFrame)) {
				if (current.targetState_hold == 0
						&& current.targetState_tap == 0
						&& current.targetState_nop == 0)
					resetAttackControls();
				if (current.impactBone != null)
					impact(current.impactBone, current.blastRadius,
							current.damage);
			}
			// From idleFrame on, movement input may interrupt. At endFrame the attack ends in its
			// no-input follow-up. At switchFrame a buffered tap moves to the tap follow-up and
			// uses one tap, and a hold moves to the hold follow-up and is used up, unless that
			// follow-up is IDLE. When the no-input follow-up is IDLE but a tap follow-up exists,
			// the remaining input is cleared.
			if (frame >= current.idleFrame)
				idle = true;
			if (frame >= current.endFrame)
				setState(current.targetState_nop);
			else if (framePassed((int) current.switchFrame)) {
				if (attackNum > 0) {
					setState(current.targetState_tap);
					if (state != 0)
						attackNum--;
				} else if (attackHold) {
					setState(current.targetState_hold);
					if (state != 0) {
						attackHold = false;
						attackNum = -1;
					}
				} else if (current.targetState_nop == 0
						&& (current.targetState_tap != 0 || current.targetState_nop != 0))
					resetAttackControls();
			}
			// A follow-up into JUMP lifts off by 2, or 7 in super mode, starting the jump pose
			// from interp 0.
			if (state == 8) {
				clop(2);
				speed.add(z, superMode ? 7 : 2);
				pos.add(z, superMode ? 7 : 2);
				properSpeed.add(z, superMode ? 7 : 2);
				gnd = 0;
				sonancyPriority = -128;
				interp = 0;
			}
		} else if (state == 16) {
			// FLINCH plays from START_FRAME_ATTACK + 256 to + 263, which is seven steps, then
			// returns to IDLE at frame 0.
			frame++;
			if (frame >= START_FRAME_ATTACK + 263) {
				frame = 0;
				setState(0);
			}
		} else if (state == 11) {
			// ROLL. Speed is measured against the wind blended with the rest speed by gnd. A dodge
			// roll damps its relative speed by 0.92 per step. A plain roll spins about vZ ×
			// relative velocity: relSp/radius radians per step on the ground, which is rolling
			// without slipping (8/16.016 is about 0.5), or 0.5 + relSp/100 in the air.
			double relSp = speed.distance(World.me.wind(pos).clone()
					.makeAverage(restSpeed, gnd));

			if (dodgeRoll)
				speed.sub(getRestSpeed()).multiply(.92).add(getRestSpeed());
			else {
				rollAxis = c5.setCross(vZ, c4.set(speed).sub(getRestSpeed()))
						.normalize().toFloat();
				if (gnd == 0) {
					rollAmount = .5f + (float) relSp / 100;
					skidVol /= 1.2;
				} else {
					rollAmount = (float) (relSp / radius);
					if (lastGnd == 0) {
						clop(2);
						playSkidSound(false);
					}
					skidVol = (float) ((skidVol * 3 + Calc.limit(
							.25 + speed.sqDistance(restSpeed)
									* normalizedGroundFriction() / 1024, 0, 1)) / 4);
					Smoke i = spawnSmoke();
					i.duration = 10;
					i.maxAlpha = .15f + i.color[2] / 4f;
					i.speed.add(speed, .25).add(back.units[0][1],
							back.units[1][1], back.units[2][1]);
				}
			}
			// The roll rotation goes into the master bone's matrix, and its future y and z axes
			// decide whether the pony may rise. Frame 310 marks the roll pose; modelWingUpdate
			// then leaves the master matrix alone so the rotation builds up.
			float[][] rollMatrix = Calc.makeEulerMatrix(rollAxis, rollAmount);
			Calc.matrixMultiply3OptLast(rollMatrix, master.postMatrix);
			float[] futureZ = new float[] { master.units[0][2],
					master.units[1][2], master.units[2][2] };
			Calc.rotationMatrixPostMultiplyOpt(rollMatrix, futureZ);
			float[] futureY = new float[] { master.units[0][1],
					master.units[1][1], master.units[2][1] };
			Calc.rotationMatrixPostMultiplyOpt(rollMatrix, futureY);
			if (rollTime > -90)
				frame = 310;
			boolean riseCondition = false;
			idle = false;
			// Rise rules. A dodge roll rises when its time is up. On the ground, the pony rises
			// when slow for the time left and the future z axis is upright enough for the speed.
			// In the air, it rises when time is up and the future z points away from gravity.
			if (dodgeRoll)
				riseCondition = rollTime <= 0;
			else if (gnd > 0)
				riseCondition = relSp * Math.min(rollTime, 8) < 4
						&& z.dot(c1.set(futureZ[0], futureZ[1], futureZ[2])) > Math
								.min(0, -1.2 + relSp / 4);
			else
				riseCondition = rollTime <= 0
						&& gravity.dot(c1.set(futureZ[0], futureZ[1],
								futureZ[2])) < 0;
			// rollTime -90 marks a rise in progress; stepCountersUpdate stops counting at that
			// value. A dodge recovery chains a new dodge whose time grows the more the pony is
			// upside down. In the air the rolled axes become vX and vZ and the state becomes JUMP.
			// On the ground the pony stands up until frame 314, then goes IDLE.
			if (rollTime == -90 || riseCondition) {
				if (!dodgeRoll && gnd > .5 && dodgeRecovery) {
					float restore = dodgeSpeedMultiplier;
					if (targetVector.isZero())
						dodgeSpeedMultiplier = 0;
					dodge(false);
					rollTime *= 1 + (1 - z.dot(c1.set(futureZ[0], futureZ[1],
							futureZ[2]))) / 2.5;
					speed.add(z);
					dodgeSpeedMultiplier = restore;
				} else if (gnd < .5) {
					V3D fw = new V3D(-futureY[0], -futureY[1], -futureY[2]);
					if (fw.dot(speed) >= 0 || dodgeRoll) {
						rollTime = -128;
						frame++;
						if (frame >= 312 || !dodgeRoll) {
							vZ.set(futureZ[0], futureZ[1], futureZ[2]);
							vX.set(fw);
							vY.setCross(vZ, vX);
							setState(8);
							interp = 1;
							autoTurnDetectVX.set(vX);
							unsmoothVisual();
						}
					}
				} else {
					rollTime = -90;
					interp = 1;
					frame++;
					if (frame >= 314) {
						setState(0);
						autoTurnDetectVX.set(vX);
						unsmoothVisual();
					}
				}
			}
		}

		// Wings: flapping stops once the dash's wing phase is over outside flight. Otherwise
		// wingExtend halves its distance to 1 each step, going 0, 0.5, 0.75 and so on.
		if (state != 10 && dashTimer >= 15)
			flapping = false;
		else {
			wingExtend = (wingExtend * 1 + 1) / 2;
			if (flapping) {
				float pp = wingFrame;
				// The flap rate is 0.8 plus 10 in a dashing jump, 5 in any other dash or the flap
				// gauge otherwise, over 8; a full gauge of 8 gives 1.8. The cycle stops at frame
				// 20 unless flapping is still requested in flight. Frames 7 to 16 push along vZ
				// plus the input with a sine pulse peaking at 11.5. The cycle wraps from 32 to 3,
				// and the flap sound plays at 5.
				double mult = .8 + (dashTimer < 15 ? (state == 8 ? 10
						: 5) : flapGauge) / 8;
				wingFrame += mult * (1.5 + .25 * Math
						.sin((wingFrame - 3) * 2 * Math.PI / 29));
				if (pp < 20 && wingFrame >= 20
						&& (!requestFlapping || state != 10)) {
					flapping = false;
					wingFrame = 1;
					wingInterp = .5f;
				}
				if (wingFrame >= 7 && wingFrame <= 16) {
					V3D accTarget = vZ.clone().add(targetVector).normalize();
					if (superMode)
						mult *= 2;
					speed.add(accTarget,
							mult
									* 1.1
									* Math.sin((wingFrame - 7) * Math.PI / 9));
				}
				if (wingFrame >= 32) {
					wingFrame -= 29;
					pp = 0;
				}
				if (pp < 5 && wingFrame >= 5) {
					flap(.95 + .025 * flapGauge);
				}
			} else if (requestFlapping) {
				flapping = true;
				wingFrame = 26;
				wingInterp = .5f;
			}
		}

		// Airborne pose. A jump's frame follows vertical speed: 469 plus six times the speed along
		// gravity, limited to 438..528, so falling at 5 gives 499. Flight takes 625 plus twice the
		// forward airspeed, limited to 620..680, and bends limbs and wings from roll, pitch, yaw
		// and forwardValue.
		if (isInAir()) {
			if (state == 8)
				frame = (float) Calc.limit(469 + speed.dot(gravity.clone()
						.normalize()) * 6, 438, 528);
			else if (state == 10) {
				frame = (float) Calc.limit(
						625 + c5.set(speed).sub(world.wind(pos)).dot(vX) * 2,
						620, 680);
				double dx = 4, dy = roll * 8, dz = -forwardValue / 2;
				footL.postMatrixMode = 1;
				Calc.makeXYZMatrixOpt((float) Calc.dir(0, 0, Calc.dist(dx, dy),
						dz), (float) -Calc.dir(0, 0, dx, dy), 0, false,
						footL.postMatrix);
				footR.postMatrixMode = 1;
				footR.copyPostMatrix(footL.postMatrix);
				handL.postMatrixMode = 1;
				handL.copyPostMatrix(footL.postMatrix);
				handR.postMatrixMode = 1;
				handR.copyPostMatrix(footL.postMatrix);
				if (wingArmature != null) {
					wingR.postMatrixMode = 1;
					Calc.makeXYZMatrixOpt(
							-pitch * 12 + roll * 3 + yaw * 3 + forwardValue
									/ 10,
							(float) (flapping ? 0 : Calc
									.limit(-speed.clone()
											.sub(world.wind(pos)).dot(vZ) * .06,
											-1, 1)), 0, false, wingR.postMatrix);
					wingL.postMatrixMode = 1;
					Calc.makeXYZMatrixOpt(
							-pitch * 12 - roll * 3 - yaw * 3 + forwardValue
									/ 10,
							(float) (flapping ? 0 : Calc.limit(
									speed.clone().sub(world.wind(pos)).dot(vZ)
											* .06, -1, 1)), 0, false,
							wingL.postMatrix);
				}
				// The hip and crossBack twist by earlier sideways turning: the hip uses steps 7 to
				// 12 back and crossBack the newest six, so the body bends along a turn.
				hip.postMatrixMode = 1;
				crossBack.postMatrixMode = 1;
				double d = accumulateDirChange(12, 6);
				float cz = (float) Math.cos(d), sz = (float) -Math.sin(d);
				hip.postMatrixMode = 1;
				hip.postMatrix = new float[][] { { cz, -sz, 0 }, { sz, cz, 0 },
						{ 0, 0, 1 } };
				d = -accumulateDirChange(6, 0);
				cz = (float) Math.cos(d);
				sz = (float) -Math.sin(d);
				crossBack.postMatrixMode = 1;
				crossBack.postMatrix = new float[][] { { cz, -sz, 0 },
						{ sz, cz, 0 }, { 0, 0, 1 } };
			}
			// Ground contact during a jump or flight lands; without contact, a flap request
			// switches to flight.
			if (gnd == 1)
				land();
			else {
				if (requestFlapping)
					setState(10);
			}
		} else {
			// IDLE holds frame 0. Sliding to a stop raises skidVol toward distance/20, which
			// starts the skid sound and smoke past 0.17.
			if (state == 0) {
				frame = 0;
				float v = skidVol;
				skidVol = (float) ((skidVol * 3 + Calc.limit(
						speed.distance(restSpeed) / 20, 0, 1)) / 4);
				if (v < .17 && skidVol >= .17)
					playSkidSound(false);
				if (skidVol >= .17) {
					Smoke i = spawnSmoke();
					i.duration = 15;
					i.maxAlpha = (skidVol - .25f) / 2;
					i.speed.add(speed, .25).add(back.units[0][1],
							back.units[1][1], back.units[2][1]);
				}
			} else if (state == 7) {
				// SKIDSTAND plays to 405 at 1.6 per step, becomes interruptible at 393, then
				// returns to IDLE.
				frame += 1.6;
				if (frame >= 393)
					idle = true;
				if (frame >= 405) {
					setState(0);
					frame = 0;
					resetDirQueue();
				}
				if (framePassed(380) || framePassed(384) || framePassed(388)
						|| framePassed(390))
					clop(1);
			} else if (state == 6) {
				// SKID has two halves. Frames up to 405 loop 345..375 and may rise from 345.
				// Frames above 405 play to 436 and then join the first loop near 345. Smoke and
				// loudness depend on speed relative to rest and on friction.
				boolean canRise = false;
				if (frame <= 405) {
					frame += 2;
					if (frame >= 345)
						canRise = true;
					if (frame >= 375)
						frame -= 30;
					if (framePassed(339)) {
						clop(2);
						skidVol = 0;
						playSkidSound(false);
					}
					if (frame >= 339) {
						skidVol = (float) ((skidVol * 3 + Calc.limit(
								.5 + speed.sqDistance(restSpeed)
										* normalizedGroundFriction() / 256, 0,
								1)) / 4);
						Smoke i = spawnSmoke();
						i.duration = 15;
						i.maxAlpha = .2f;
						i.speed.add(speed, .25).add(back.units[0][1],
								back.units[1][1], back.units[2][1]);
					}
				} else {
					frame += 2;
					if (frame >= 436)
						frame = 345 + frame - 436;
					if (framePassed(409) || framePassed(413) || framePassed(416)
							|| framePassed(419))
						clop(1);
					if (framePassed(434)) {
						clop(2);
						skidVol = 0;
						playSkidSound(false);
					}
				}
				// sideSkidFader fades in over 20 frames toward the side the input points to: its
				// dot with vY, doubled and limited to ±1. When the difference exceeds 1 it moves
				// in a slower, halved step.
				if (frame >= 325 && (frame < 406 || frame >= 416)) {
					float fade = Math.min(1,
							(frame - (frame < 406 ? 325 : 416)) / 20);
					float f = (float) (fade * Calc.limit(
							targetVector.dot(vY) * 2, -1, 1));
					if (Math.abs(f - sideSkidFader) > 1)
						sideSkidFader = (sideSkidFader * 5 + f / 2) / 6;
					else
						sideSkidFader = (sideSkidFader * 3 + f) / 4;
				}
				// Rising from a skid, relative speed drops by 0.2 times the normalized friction
				// per step. Then a moderate-speed input within 60 degrees, or a held attack,
				// resumes trotting at frame 290. A slow skid with the fader agreeing with the
				// input side turns the body 90 degrees that way and trots on from frame 776. Near
				// a stop it becomes SKIDSTAND at 375.
				if (canRise) {
					speed.sub(restSpeed)
							.multiply(1 - .2 * normalizedGroundFriction())
							.add(restSpeed);
					double relSp = getRelativeSpeed();
					if ((Math.abs(dirDiff) < Calc.toRad(60) && relSp > 2 && relSp < 9.5)
							|| (attackHold
									&& (Math.abs(dirDiff) < Calc.toRad(60) || Math
											.abs(dirDiff) > Calc.toRad(160)) && relSp < 5.75)) {
						idle = true;
						setState(4);
						interp = .5f;
						frame = 290;
					} else if (Math.abs(dirDiff) < Calc.toRad(160)
							&& relSp < 2
							&& Math.abs(sideSkidFader) > .75
							&& Math.signum(sideSkidFader) == Math.signum(vY
									.dot(targetVector))) {
						byte sign = (byte) Math.signum(vY.dot(targetVector));
						c0.set(vX);
						vX.set(vY).multiply(sign);
						vY.set(c0).multiply(-sign);
						autoTurnDetectVX.set(vX);
						unsmoothVisual();
						speed.set(vX).multiply(1).add(restSpeed);
						mirror = sign > 0;
						idle = false;
						setState(4);
						frame = 776;
						interp = 1;
						resetDirQueue();
					}
					else if (relSp < 1 && frame < 375) {
						setState(7);
						frame = 375;
						interp = .5f;
						idle = false;
					}

				}
			} else if (state == 4 || state == 5) {
				// TROT. On grippy ground the frame speed is limited to 0..15. On slippery ground
				// (friction below 0.3) it stays between the input strength times 1.5 to 2.5 and
				// 3.5, so the legs scramble.
				double relSp = getRelativeSpeed();
				if (state == 4) {

					float minFrameSpeed = (float) (groundFriction >= .3 ? 0
							: targetVector.len() * (1.5 + Math.min(
									(relSp / 4), 1))), maxFrameSpeed = (float) (groundFriction >= .3 ? 15
							: 3.5);
					// Entry clips merge into the base cycle: the side-step 776..788 jumps to 30,
					// the skid recovery 290..305 to 45, the range 200..225 to 30 and 90..138 to
					// 30. The base cycle loops 31..58, and below 30 it also creeps toward 30.
					if (frame >= 776) {
						frame += Calc.limit(.3 + relSp / 6, minFrameSpeed,
								maxFrameSpeed);
						if (frame >= 784)
							idle = true;
						if (frame >= 788) {
							frame += -758;
							clop(1);
						}
						if (framePassed(786) || framePassed(781))
							clop(1);
						// During the side-step clip the pony gains speed along vX of (3 +
						// alignment of vX with the input)/3.
						speed.add(vX, (3 + vX
								.dot(targetVector))
								/ 3);
					} else if (frame >= 290) {
						frame += Calc.limit(.4 + relSp / 4, minFrameSpeed,
								maxFrameSpeed);
						if (frame >= 305) {
							frame += -260;
							clop(1);
						}
						if (framePassed(300) || framePassed(302))
							clop(1);
					} else if (frame >= 200) {
						frame += Calc.limit(.35 + relSp / 5, minFrameSpeed,
								maxFrameSpeed);
						if (frame >= 225) {
							frame += -195;
							clop(2);
						}
						if (framePassed(209) || framePassed(212)
								|| framePassed(214) || framePassed(216))
							clop(1);
					} else if (frame >= 90) {
						frame += Calc.limit(.35 + relSp / 5, minFrameSpeed,
								maxFrameSpeed);
						if (frame >= 138) {
							frame += -108;
						}
						if (framePassed(134) || framePassed(137))
							clop(2);
					} else {
						frame += Calc.limit(relSp / 2.7, minFrameSpeed,
								maxFrameSpeed);
						if (frame < 30)
							frame += (30 - frame) / 90;
						if (frame >= 59) {
							frame -= 28;
							clop(2);
						}
						// Above relative speed 10 on grip the trot becomes a RUN. A frame below 45
						// is moved 14 ahead and mirror is flipped.
						if (relSp > 10 && groundFriction >= .3) {
							if (frame < 45) {
								frame += 14;
								mirror = !mirror;
							}
							interp = 1;
							setState(5);
						}
						if (framePassed(15) || framePassed(30)
								|| framePassed(44))
							clop(2);
					}

					// Trot skid loudness comes from sideways speed: relative speed minus its part
					// along vX, over 20. On slippery ground, pushing while slow adds up to half
					// the input strength.
					float v = skidVol;
					double amt = (speed.distance(restSpeed) - speed.clone()
							.sub(restSpeed).dot(vX)) / 20;
					if (groundFriction < .3 && relSp < 8)
						amt += targetVector.len() * Math.pow(1 - relSp / 8, 2)
								* .5;
					skidVol = (float) ((skidVol * 5 + Calc.limit(amt, 0, 1)) / 6);
					if (v < .17 && skidVol >= .17)
						playSkidSound(false);
					if (skidVol >= .17) {
						Smoke i = spawnSmoke();
						i.duration = 15;
						i.maxAlpha = (skidVol - .25f) / 2;
						i.speed.add(speed, .25).add(back.units[0][1],
								back.units[1][1], back.units[2][1]);
					}
				} else {
					// RUN advances by 1 + relSp/12, skips 72..90 by adding 28, and loops 120 back
					// to 90.
					frame += (1 + relSp / 12);
					if (frame > 72 && frame < 90)
						frame += 28;
					if (frame >= 120)
						frame -= 30;
					// Falling below 9.5, or running on ice, past frame 90 maps the run phase onto
					// a trot clip: 90..103 onto 119 onward, 104..117 onto 207 onward. Above 14,
					// with the input more than 120 degrees away and z·gravity below -0.25, the run
					// becomes a SKID at the matching phase.
					if ((relSp < 9.5 || groundFriction < .3) && frame >= 90) {
						if (frame <= 103)
							frame = 119 + (frame - 90) * 10 / 13;
						else if (frame < 118)
							frame = 207 + Math.max(0, (frame - 104) * 9 / 14);
						setState(4);
					} else if (frame > 90 && Math.abs(dirDiff) > Calc.toRad(120)
							&& relSp > 14 && z.dot(gravity) < -.25) {
						setState(6);
						if (frame < 105)
							frame = 315 + frame - 90;
						else
							frame = 406 + frame - 105;
					}
					if (framePassed(64) || framePassed(107))
						clop(2);
					if (framePassed(77) || framePassed(82) || framePassed(85)
							|| framePassed(88) || framePassed(111)
							|| framePassed(114) || framePassed(117))
						clop(1);
				}
				if (state == 5 || state == 4) {
					hip.postMatrixMode = 1;
					crossBack.postMatrixMode = 1;
					double d = accumulateDirChange(12, 6);
					float cz = (float) Math.cos(d), sz = (float) -Math.sin(d);
					hip.postMatrixMode = 1;
					hip.postMatrix = new float[][] { { cz, -sz, 0 },
							{ sz, cz, 0 }, { 0, 0, 1 } };
					d = -accumulateDirChange(6, 0);
					cz = (float) Math.cos(d);
					sz = (float) -Math.sin(d);
					crossBack.postMatrixMode = 1;
					crossBack.postMatrix = new float[][] { { cz, -sz, 0 },
							{ sz, cz, 0 }, { 0, 0, 1 } };
					// Trot and run end in IDLE when the input stops and the pony is slow or on
					// ice.
					if ((relSp < 1 || groundFriction < .3)
							&& targetVector.isZero())
						setState(0);
				}

				// Steering while moving. On grip, vX is pulled toward the contact axis x, which
				// collide may align with the motion, with weight (1 + x·input)/2. On ice it turns
				// toward the input by half the angle, at most 7.5 degrees per step.
				if (relSp > 3 || groundFriction < .3) {
					if (groundFriction >= .3)
						vX.add(x, (1 + x.dot(targetVector)) / 2);
					else if (!targetVector.isZero()) {
						double a = vX.angle(targetVector);
						a = Math.min(a / 2, Calc.toRad(7.5));
						if (vY.dot(targetVector) < 0)
							a = -a;
						vX.multiply(Math.cos(a)).add(vY, Math.sin(a));
					}
					vY.setCross(vZ, vX).normalize();
					vX.setCross(vY, vZ).normalize();
				}
			}
		}
		// Standing turns play fixed frame ranges and return to IDLE: TURN180 139..170, TURN105
		// 171..190 and TURN45 191..204 in absolute frames, and the fast turns relative to
		// START_FRAME_ATTACK. idle is set a few frames before the end so input can cut the turn
		// short.
		if (state == 1) {
			frame += 1.5;
			if (frame > 162)
				idle = true;
			if (frame >= 170)
				setState(0);
			if (framePassed(144) || framePassed(146) || framePassed(148)
					|| framePassed(150) || framePassed(152)
					|| framePassed(154) || framePassed(156)
					|| framePassed(158) || framePassed(160)
					|| framePassed(162) || framePassed(164)
					|| framePassed(166))
				clop(1);
		} else if (state == 13) {
			frame += 1.25;
			if (frame > START_FRAME_ATTACK + 199)
				idle = true;
			if (frame >= START_FRAME_ATTACK + 201)
				setState(0);
			if (framePassed(START_FRAME_ATTACK + 189)
					|| framePassed(START_FRAME_ATTACK + 198))
				clop(2);
		} else if (state == 13) {
			frame += 1.25;
			if (frame > START_FRAME_ATTACK + 199)
				idle = true;
			if (frame >= START_FRAME_ATTACK + 201)
				setState(0);
			if (framePassed(START_FRAME_ATTACK + 189)
					|| framePassed(START_FRAME_ATTACK + 198))
				clop(2);
		} else if (isTurnTrotting()) {
			// Turn-trots play 5, 8, 10 or 12 frames from their clip start, then continue as TROT
			// at frame 30 plus the frames played.
			int aStart, aLen;
			if (state == 17) {
				aStart = START_FRAME_ATTACK + 216;
				aLen = 5;
			} else if (state == 18) {
				aStart = START_FRAME_ATTACK + 222;
				aLen = 8;
			} else if (state == 19) {
				aStart = START_FRAME_ATTACK + 231;
				aLen = 10;
			} else {
				aStart = START_FRAME_ATTACK + 242;
				aLen = 12;
			}
			frame += 1.25;
			if (frame >= aStart + aLen) {
				float targetFrame = 30 + frame - (aStart);
				setState(4);
				frame = targetFrame;
			}
			if (framePassed(aStart + 4))
				clop(2);
		} else if (state == 14) {
			frame += 1.25;
			if (frame > START_FRAME_ATTACK + 213)
				idle = true;
			if (frame >= START_FRAME_ATTACK + 215)
				setState(0);
			if (framePassed(START_FRAME_ATTACK + 207)
					|| framePassed(START_FRAME_ATTACK + 212))
				clop(2);
		} else if (state == 2) {
			frame += 1.4;
			if (frame > 184)
				idle = true;
			if (frame >= 190)
				setState(0);
			if (framePassed(174) || framePassed(176) || framePassed(178)
					|| framePassed(180) || framePassed(182)
					|| framePassed(184) || framePassed(186)
					|| framePassed(188))
				clop(1);
		} else if (state == 3) {
			frame += 1.5;
			if (frame > 197)
				idle = true;
			if (frame >= 204)
				setState(0);
			if (framePassed(195) || framePassed(197) || framePassed(199)
					|| framePassed(201))
				clop(1);
		}
	}


    /**
     * Refills the dash gauge; called when the timer reaches DASH_GAUGE_MAX and from stop.
     */
    protected void dashGaugeRecharged() {
        dashTimer = DASH_GAUGE_MAX;
    }

    /**
     * The three accessory lists stay index-aligned: every model gets a blend mode entry and an
     * outline entry, which is null when no outline is drawn. The outline copy uses this pony's
     * armature and has materials off.
     */
    public void addAccessory(Model m, BlendMode bm, boolean outline) {
        accessoryModels.add(m);
        accessoryBlendModes.add(bm);
        if (appearance.renderOutlines && outline) {
            Model ame = m.softCopy(armature, null, false);
            ame.isInUse = true;
            ame.useMaterials = false;
            accessoryModelsE.add(ame);
        }
        else accessoryModelsE.add(null);
    }

    /**
     * Removes only the first model whose file name matches, at the same index in all three lists,
     * and releases its instances. Returning right after the removal keeps the loop from going on
     * over the changed list.
     */
    public boolean removeAccessory(String modelName) {
        int i = 0;
        for (Model am : accessoryModels) {
            if (am.fname.equals(modelName)) {
                accessoryModels.remove(i);
                am.isInUse = false;
                Model ame = accessoryModelsE.remove(i);
                if (ame != null) {
                    ame.isInUse = false;
                }
                accessoryBlendModes.remove(i);
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Marks every accessory and outline instance as no longer in use, then empties the lists.
     */
    public void clearAccessories() {
        for (int i = 0; i < accessoryModels.size(); i++) {
            Model am = accessoryModels.get(i);
            if (am != null) {
                am.isInUse = false;
            }
            Model ame = accessoryModelsE.get(i);
            if (ame != null){
                ame.isInUse = false;
            }
        }
        accessoryModels.clear();
        accessoryModelsE.clear();
        accessoryBlendModes.clear();
    }

    /**
     * Replaces all accessories with one outlined model, or with none for null.
     */
    public void setAccessory(Model m) {
        clearAccessories();
        if (m != null) {
            addAccessory(m, null, true);
        }
    }

    public void resetAccessory() {
        clearAccessories();
        addDefaultAccessory();
    }

    /**
     * Loads the appearance's accessories onto this armature. The main one uses additive blending
     * under ADDITIVE_BLENDING_ACCESSORY, which also turns its outline off. Extra accessories pair
     * with MTL files by index and get null when the MTL list is shorter.
     */
    protected void addDefaultAccessory() {
        if (appearance.accessoryModel != null) {
            Model am = Model.getUnusedInstance(
                    appearance.accessoryModel,
                    armature,
                    appearance.accessoryMTL,
                    true);
            BlendMode abm = appearance.quirks.contains(PonyQuirk.ADDITIVE_BLENDING_ACCESSORY) ? BlendMode.ADD : null;
            addAccessory(am, abm, abm == null);
        }
        for (int i = 0; i < appearance.additionalAccessoryModels.length; i++) {
            String fname = appearance.additionalAccessoryModels[i];
            String mtlName = i < appearance.additionalAccessoryMTLs.length ? appearance.additionalAccessoryMTLs[i] : null;
            Model am = Model.getUnusedInstance(fname, armature, mtlName, true);
            addAccessory(am, BlendMode.NORMAL, true);
        }
    }

    /**
     * Light brightness follows the dash: 0 before timer 9, then 1 - (t - 9)/11 down to 0 at 20,
     * for example 0.55 at t = 14.
     */
    protected void setDashLight() {
        float s;
        if (dashTimer < 9) {
            s = 0;
        }
        else {
            s = Calc.limit(1 - (dashTimer - 9) / 11f, 0, 1);
        }
        float[] c = {s, s, s, 1f};
        GFX.setLightColor(dashLight, this, c);
        GFX.setLightAttenuation(dashLight, this, 0.3f, 1.5f * 10e-4f, 2.1f * 10e-6f);
    }

    /**
     * Zeroes only positive tap counts, so the -1 marker of used input survives; both hold flags
     * are cleared.
     */
    protected void resetAttackControls() {
        if (attackNum > 0) {
            attackNum = 0;
        }
        if (dodgeNum > 0) {
            dodgeNum = 0;
        }
        attackHold = false;
        dodgeHold = false;
    }

    /**
     * The velocity at which the pony is at rest: zero in water, the surface's rest speed while
     * grounded, and the wind otherwise.
     */
    public V3D getRestSpeed() {
        if (isInWater()) {
            return V3D.ZERO;
        }
        else {
            if (!isInAir() && gnd != 0) {
                return restSpeed;
            }
            else {
                return world.wind(pos);
            }
        }
    }

    /**
     * While idle on the ground, catches a turn of more than 30 degrees since the end of the last
     * step. It restores the old facing and plays a turn instead: TURN45 when the intended
     * direction is within 80 degrees, FASTTURN above 150 and FASTTURN105 in between. The intended
     * direction is the unit relative velocity plus the input, flattened onto the ground.
     */
    protected void stepAutoTURN() {
        if (!canAutoTurn()) return;
        if (idle && !isInAir() && state != 11) {
            double diff = vX.angle(autoTurnDetectVX);
            if (diff > Calc.toRad(30)) {
                idle = false;
                mirror = Math.signum(vX.clone().sub(autoTurnDetectVX).dot(vY)) < 0;
                vX.set(autoTurnDetectVX);
                vY.setCross(vZ, vX).normalize();
                vX.setCross(vY, vZ);

                V3D resultDir = speed.clone().sub(getRestSpeed()).normalize().add(targetVector);
                resultDir.add(z, -z.dot(resultDir));
                double rdiff = resultDir.angle(autoTurnDetectVX);

                if (rdiff < Calc.toRad(80)) {
                    setState(3);
                }
                else if (rdiff > Calc.toRad(150)) {
                    setState(13);
                }
                else
                    setState(14);
            }
        }
    }


    /**
     * Runs last in step and stores what the next step compares against: lastFrame for framePassed,
     * lastGnd, lastGndSpeed and lastGndZ for contact tests, and autoTurnDetectVX for stepAutoTURN.
     */
    protected void stepCountersUpdate() {
        if (state == 21) deadTimer++;
        if (lastAttackEndTimer < Short.MAX_VALUE) lastAttackEndTimer++;
        if (lastGroundContactTimer < Short.MAX_VALUE) lastGroundContactTimer++;

        if (rollTime > -90) rollTime--;

        if (infiniteFlap > 0) {
            infiniteFlap--;
        }

        if (isTurning(true)) {
            wasTurning = 1;
        }
        else if (wasTurning > 0) wasTurning -= 1/30f;
        else wasTurning = 0;

        // The contact push starts over for the next collision phase.
        normalLog = 0;

        // ring buffer of per-step sideways direction changes
        dirChangeQueue[dirPointer] = 0.5 * c5.set(vX).sub(lastVX).dot(vY);
        // Half the sideways change of vX this step was stored; the pointer wraps at 16.
        dirPointer++;
        if (dirPointer >= dirChangeQueue.length) {
            dirPointer -= dirChangeQueue.length;
        }

        // tailTimer refills with 120 to 360 steps once it drops below 0.
        tailTimer--;
        if (tailTimer < 0) {
            tailTimer = (short) (tailTimer + (120 + (float) (Math.random() * 240)));
        }

        // blinkTimer refills with 75 to 150 steps plus what is left.
        blinkTimer--;
        if (blinkTimer < 0) {
            blinkTimer += 75 + (float) (Math.random() * 75);
        }

        lastFrame = frame;

        lastGnd = gnd;
        lastGndSpeed.set(speed);
        lastGndZ.set(z);
        // gnd falls by 0.1 per step and is clamped at 0, so during a step it is exactly 1 only if
        // a ground contact happened since the previous step.
        if (gnd > 0) gnd -= 0.1;
        else gnd = 0;

        sonancyPriority = Byte.MIN_VALUE;

        autoTurnDetectVX.set(vX);

        // The dodge gauge refills only after rollTime has run out.
        if (dodgeGauge < 16) {
            if (rollTime <= 0)
                dodgeGauge += 1;
        }
        else dodgeGauge = 16;
        // The flap gauge refills at a growing rate while the pony is not flapping. The accelerator
        // grows by 1/120 per step and the gauge by accelerator/12, so the first step after a flap
        // adds about 0.084.
        if (flapGauge < FLAP_GAUGE_MAX && !flapping) {
            flapAccelerator += (1 / 60f) * 0.5;
            flapGauge += flapAccelerator * 1f / 12f;
            if (flapGauge > FLAP_GAUGE_MAX) flapGauge = FLAP_GAUGE_MAX;
        }

        // Called every step with end = true; the base method does nothing.
        playSkidSound(true);
    }

    /**
     * Poses the armature for the step: the base frame with interp and mirror, then overlays for
     * jump tuck, swimming stroke, side skid, air running and running lean, and last the wings.
     * When step is true the blend weights advance; with false the pose is recomputed without
     * advancing them.
     */
    protected void modelWingUpdate(boolean step) {
        double relSp = getRelativeSpeed();

        if (tears != null) {
            if (crying > 0) {
                tears.update(((float) gameState.getSixtystage()) / 30f, crying);
                if (gameState.getSixtystage() == 0 && step) {
                    tears.spawnTear(this);
                }
            }
        }

        // Frame 310 is the roll pose, during which stepStates rotates the master matrix itself.
        if (frame != 310) master.postMatrix = createPostMatrix();

        if (step) {
            // In a jump the blend halves its distance to 1 each step; other states gain 5/60 per
            // step; flight caps it at 0.85.
            if (state == 8) {
                interp = (interp + 1) / 2;
            }
            else {
                if (interp < 1) {
                    interp += 5 / 60f;
                }
                else interp = 1;
            }

            if (state == 10 && interp > 0.8f) interp = 0.85f;

            if (wingInterp < 1)
                wingInterp += 1 / (state == 8 ? 6f : 12f);
            else wingInterp = 1;

            // Tiny and tall appearances rescale bones every step. Tiny ponies also shift the ears
            // by -0.1 along their z axes and the hip by -0.21 * interp along crossBack's y axis.
            // loadModels resets these when the appearance changes.
            if (appearance.isTiny()) {
                armature.getBone("Neck").scale = 0.8f;
                armature.getBone("Head").scale = 1.544f;
                armature.getBone("ForeArm.L").scale = 0.9f;
                armature.getBone("ForeArm.R").scale = 0.9f;
                armature.getBone("Foot.L").scale = 0.8f;
                armature.getBone("Foot.R").scale = 0.8f;
                armature.getBone("Toe.L").scale = 1.25f;
                armature.getBone("Toe.R").scale = 1.25f;

                Bone earL = armature.getBone("Ear.L");
                Bone earR = armature.getBone("Ear.R");
                earL.scale = 1.354f;
                earR.scale = 1.354f;

                float earShift = -0.1f;
                earL.usePostOffset = true;
                earL.postOffset = new float[]
                        {earL.units[0][2] * earShift,
                         earL.units[1][2] * earShift,
                         earL.units[2][2] * earShift};
                earR.usePostOffset = true;
                earR.postOffset = new float[]
                        {earR.units[0][2] * earShift,
                         earR.units[1][2] * earShift,
                         earR.units[2][2] * earShift};

                float hipShift = -0.21f * interp;
                hip.usePostOffset = true;
                hip.postOffset = new float[]
                        {crossBack.units[0][1] * hipShift,
                         crossBack.units[1][1] * hipShift,
                         crossBack.units[2][1] * hipShift};
            }
            else if (appearance.isTall()) {
                armature.getBone("Neck").scale = 1.1f;
                armature.getBone("Head").scale = 0.86956525f;
            }
        }

        armature.computeFrame((int) frame, interp, mirror);
        // Jump tuck: the overlay frame is 559 minus rising speed times 4 or falling speed times 6,
        // limited to 530..619. It is weighted by interp squared times the square root of forward
        // airspeed over 12.
        if (state == 8) {
            double sg = -speed.dot(gravity.clone().normalize());
            int tFrame = (int) Calc.limit(559 - sg * (sg > 0 ? 4 : 6), 530, 619);
            float f = (float) (interp * interp * Math.pow(Calc.limit(c5
                    .set(speed).sub(world.wind(pos)).dot(vX) / 12.0, 0, 1), 0.5));
            armature.computeFrame(tFrame, f, mirror);
        }
        // The swimming overlay runs 31 frames after the stroke (712 - 681) and is weighted by
        // forward speed.
        if (state == 12) {
            int tFrame = (int) (712 + frame - 681);
            float f = (float) (interp * interp * Math.pow(Calc.limit(speed.dot(vX) / 8.0 - 0.2, 0, 1), 0.5));
            armature.computeFrame(tFrame, f, mirror);
        }
        // The side-skid overlay cycles from 746 by the skid frame modulo 30 and is mirrored by the
        // fader's sign.
        if (state == 6) {
            int tFrame = 746 + Calc.cyclic((int) (frame - 345), 30);
            armature.computeFrame(tFrame, interp * interp * Math.abs(sideSkidFader), sideSkidFader > 0);
        }
        else sideSkidFader = 0;

        // airRunIntensity rises by 1/32 per step while flapping or out of flight, and falls by
        // 1/128 while gliding.
        if (step) {
            if (((state == 10 && flapping) || state != 10) && airRunIntensity < 1) {
                airRunIntensity += 1 / 32f;
            }
            else if (airRunIntensity > 0) {
                airRunIntensity -= 1 / 128f;
            }
        }
        // Air running in flight from frame 640. The weight is forward airspeed above 7, times the
        // intensity, over 32. The overlay frame advances up to 1.5 per step and loops within
        // 90..119.
        if (state == 10 && frame >= 640) {
            double fsp = c5.set(speed).sub(world.wind(pos)).dot(vX);
            fsp -= 7;
            fsp *= airRunIntensity;
            float f = (float) Calc.limit(fsp / 32.0, 0, 1);
            armature.computeFrame((int) airRunFrame, f, mirror);
            if (step) {
                airRunFrame += Math.min(fsp / 19.0, 1.5);
                while (airRunFrame >= 120) airRunFrame -= 30;
            }
        }
        // Fast running leans into turns. The newest 12 steps of direction change set the weight,
        // which grows with relative speed over 10. Their sign together with mirror picks between
        // the two lean clips.
        if (state == 5 && frame >= 90 && frame <= 120 && relSp > 10) {
            double d = -accumulateDirChange(12, 0);
            float f = (float) (interp * Math.min(1, 5 * Math.abs(d) * Math.min(1, (relSp - 10) / 3.0)));
            int tFrame;
            if (mirror ^ d > 0) tFrame = 258;
            else tFrame = 227;
            armature.computeFrame((int) (tFrame + frame - 90), f, mirror);
        }

        if (wingArmature != null) computeWingTransform();
    }

    /**
     * Attaches the wing armature to the neck, or to the hip for JET_WINGS, and scales the wings
     * from 0.5 up by 0.3 times wingExtend (0.2 for tiny, 0.5 for jet). The frame-0 root positions
     * are saved and restored at the end, because both passes below overwrite them.
     */
    protected void computeWingTransform() {
        boolean jetWings = appearance.quirks.contains(PonyQuirk.JET_WINGS);
        Bone posTarget = jetWings ? hip : neck;

        float scaleIncr = jetWings ? 0.5f : appearance.isTiny() ? 0.2f : 0.3f;
        wingR.scale = 0.5f + scaleIncr * wingExtend;
        wingL.scale = 0.5f + scaleIncr * wingExtend;

        float wrX = wingR.getX(0);
        float wrY = wingR.getY(0);
        float wrZ = wingR.getZ(0);
        float wlX = wingL.getX(0);
        float wlY = wingL.getY(0);
        float wlZ = wingL.getZ(0);

        wingNull.copyPostMatrix(back.units);
        // Folded pose from frame 0, used while not fully extended. The wing roots follow half of
        // the shoulder's movement.
        if (wingExtend < 0.99) {
            wingNull.setRotationData(0, 0, 0, 0);
            wingNull.setPositionData(0,
                    posTarget.currentPosition[0], posTarget.currentPosition[1], posTarget.currentPosition[2]);
            if (!jetWings) {
                wingR.setPositionData(0, wingR.offsetFromParent[0] + (shoulderR.getX((int) frame) - shoulderR.offsetFromParent[0]) / 2,
                        wingR.offsetFromParent[1] + (shoulderR.getY((int) frame) - shoulderR.offsetFromParent[1]) / 2,
                        wingR.offsetFromParent[2] + (shoulderR.getZ((int) frame) - shoulderR.offsetFromParent[2]) / 2);
                wingL.setPositionData(0, wingL.offsetFromParent[0] + (shoulderL.getX((int) frame) - shoulderL.offsetFromParent[0]) / 2,
                        wingL.offsetFromParent[1] + (shoulderL.getY((int) frame) - shoulderL.offsetFromParent[1]) / 2,
                        wingL.offsetFromParent[2] + (shoulderL.getZ((int) frame) - shoulderL.offsetFromParent[2]) / 2);
            }
            wingArmature.computeFrame(0, 1f, mirror);
        }
        // Extended pose at wingFrame, blended by wingInterp * wingExtend. During the transition
        // the tip bones are recomputed with weight 1 - (1 - extend)^2, so they open ahead of the
        // rest.
        if (wingExtend > 0) { // YES, BOTH RUN!
            wingNull.copyPostMatrix(master.postMatrix);
            wingNull.setRotationData((int) wingFrame, 0, 0, 0);
            wingNull.setPositionData((int) wingFrame,
                    posTarget.currentPosition[0], posTarget.currentPosition[1], posTarget.currentPosition[2]);
            if (!jetWings) {
                wingR.setPositionData((int) wingFrame, wingR.offsetFromParent[0] + (shoulderR.getX((int) frame) - shoulderR.offsetFromParent[0]) / 2,
                        wingR.offsetFromParent[1] + (shoulderR.getY((int) frame) - shoulderR.offsetFromParent[1]) / 2,
                        wingR.offsetFromParent[2] + (shoulderR.getZ((int) frame) - shoulderR.offsetFromParent[2]) / 2);
                wingL.setPositionData((int) wingFrame, wingL.offsetFromParent[0] + (shoulderL.getX((int) frame) - shoulderL.offsetFromParent[0]) / 2,
                        wingL.offsetFromParent[1] + (shoulderL.getY((int) frame) - shoulderL.offsetFromParent[1]) / 2,
                        wingL.offsetFromParent[2] + (shoulderL.getZ((int) frame) - shoulderL.offsetFromParent[2]) / 2);
            }
            wingArmature.computeFrame((int) wingFrame, wingInterp * wingExtend, mirror);
            if (wingExtend > 0.01 && wingExtend < 0.99) {
                for (int i = 0; i < 6; i++) {
                    float f = 1f - (float) Math.pow(1f - wingExtend, 2);
                    wingArmature.getBone("Wing" + i + "E.R")
                            .compute((int) wingFrame, f, mirror, false);
                    wingArmature.getBone("Wing" + i + "E.L")
                            .compute((int) wingFrame, f, mirror, false);
                }
            }
        }
        wingR.setPositionData(0, wrX, wrY, wrZ);
        wingL.setPositionData(0, wlX, wlY, wlZ);
    }

    /**
     * A hard change applies at once. A soft change starts blending toward newMood. If another soft
     * change interrupts a blend that was past 0.5, the interrupted mood first becomes current.
     */
    public void setMood(Mood newMood, boolean hard) {
        if (hard) {
            currentMood = newMood;
            nextMood = null;
            nextMoodMultiplier = 0;
        }
        else {
            if (nextMood != newMood) {
                if (nextMoodMultiplier > 0.5) {
                    currentMood = nextMood;
                }
                nextMood = newMood;
                nextMoodMultiplier = 0;
            }
        }
    }

    /**
     * Blends toward nextMood at per-step rates of 1/3 for the angry moods, 1/8 for TIRED, 1/30 for
     * PAINSTINGCLOSED and 1/15 otherwise. The mood is committed at 1 or when it already matches.
     * The face bones under headExt are then posed from the mood frames.
     */
    protected void moodUpdate() {
        if (nextMood != null) {
            if (nextMood == Mood.AGGRESSIVE || nextMood == Mood.AGGRAVATED)
                nextMoodMultiplier += 1 / 3f;
            else if (nextMood == Mood.TIRED) nextMoodMultiplier += 1 / 8f;
            else if (nextMood == Mood.PAINSTINGCLOSED) nextMoodMultiplier += 1 / 30f;
            else nextMoodMultiplier += 1 / 15f;
            if (nextMoodMultiplier >= 1 || nextMood == currentMood) {
                nextMoodMultiplier = 0;
                currentMood = nextMood;
                nextMood = null;
            }
        }

        if (currentMood != null)
            headExt.compute(START_FRAME_MOODS + currentMood.ordinal(), 1, false, true);
        if (nextMood != null)
            headExt.compute(START_FRAME_MOODS + nextMood.ordinal(), nextMoodMultiplier, false, true);

        // Mouth opening. The jaw and lower teeth rotate by 0.1 * blah about the jaw's x axis and
        // move down, while the nose and upper teeth move up and rotate the other way. This edits
        // the current bone transforms and runs only when blah has changed since it was last
        // applied.
        if (blah != preBlah) {
            Bone jaw = armature.getBone("Jaw");
            Bone lowerTeeth = armature.getBone("LowerTeeth");
            float[][] jawMat = Calc.makeEulerMatrix(
                    new float[]{jaw.units[0][0], jaw.units[1][0], jaw.units[2][0]},
                    0.1f * (float) blah);
            Calc.matrixMultiply3OptLast(jawMat, jaw.units);
            Calc.matrixMultiply3OptLast(jawMat, lowerTeeth.units);
            float[] jawOffVec = new float[]{
                    jaw.units[0][2] - jaw.units[0][1],
                    jaw.units[1][2] - jaw.units[1][1],
                    jaw.units[2][2] - jaw.units[2][1]};
            Calc.addOptFirst(jaw.currentPosition, jawOffVec, -0.06f * (float) blah);
            Calc.addOptFirst(lowerTeeth.currentPosition, jawOffVec, -0.06f * (float) blah);

            Bone nose = armature.getBone("Nose");
            Bone upperTeeth = armature.getBone("UpperTeeth");
            float[] noseOffVec = new float[]{
                    nose.units[0][2], nose.units[1][2], nose.units[2][2]};
            Calc.addOptFirst(nose.currentPosition, noseOffVec, 0.03f * (float) blah);
            Calc.addOptFirst(upperTeeth.currentPosition, noseOffVec, 0.03f * (float) blah);

            float[][] noseMat = Calc.makeEulerMatrix(
                    new float[]{nose.units[0][0], nose.units[1][0], nose.units[2][0]},
                    -0.1f * (float) blah);
            Calc.matrixMultiply3OptLast(noseMat, nose.units);
            Calc.matrixMultiply3OptLast(noseMat, upperTeeth.units);

            preBlah = blah;
        }
    }
	
	/**
	 * Maintains the visual axes vX, vY and vZ. While gnd is 0 they follow velocity, attitude and
	 * gravity and are copied into x, y and z. When the contact normal changes they are refitted to
	 * the ground. Finally the smoothed axes turn a quarter of the way toward them.
	 */
	protected void stepCoordinateSystem() {
		final double relSp = getRelativeSpeed();
		if(gnd == 0) {
			// Running, jumping and swimming turn vX toward the velocity minus the share of rest
			// speed that jumpGroundSpeedFactor still carries.
			if(relSp > 0.02 && (state == 5 || state == 8 || state == 12)) {
				// pony's direction (the x-axis direction) should follow velocity (and cancel jumpGroundSpeedFactor)
				if(state == 12) {
					// Swimming pulls vertical speed two thirds of the way toward reaching 8 below
					// the surface.
					if(waterZ <= -Double.MAX_VALUE) {
						new Throwable("Invalid waterZ for swimming: " + waterZ).printStackTrace();
					} else {
						final double targetZ = waterZ - 8;
						speed.p[2] = (speed.p[2] + 2 * (targetZ - pos.z())) / 3;
					}
				}
				c5.set(restSpeed).multiply(-jumpGroundSpeedFactor()).add(speed);
				final double splen = speed.len();
				if(splen > 0.0001)
					vX.add(c5, 0.25/splen).normalize();
				vY.setCross(vZ, vX);
				vZ.setCross(vX, vY);
				// vZ tilts toward gravity by 8 / (1 + (forward relative speed / 2)^2), divided by
				// the gravity length, before normalising. The tilt is strong when slow (8 at rest)
				// and about 0.3 at forward speed 10.
				if(!gravity.isZero()) {
					// Compute additional tilt based on jumpGroundSpeedFactor
					vZ.add(gravity, -8 / (1 + Math.pow((c5.set(speed).sub(getRestSpeed()).dot(vX)/2), 2)) / gravity.len()).normalize();
					vX.setCross(vY, vZ);
				}
			} else if(relSp > 0.02 && state == 10) {
				// Flight: vX turns slowly, by a weight of 0.01, toward the airspeed with its vZ
				// part removed.
				vX.add(speed.clone().sub(world.wind(pos)).add(vZ, -vZ.dot(c5.set(speed).sub(world.wind(pos)))), 0.01).normalize();
				vY.setCross(vZ, vX);
				vZ.setCross(vX, vY);
			}
			// Attitude: yaw turns vX about vZ, pitch lifts it, and gravity pulls the nose down by
			// 1/(32 + relSp). Roll is limited to ±0.5 and banks vZ. With z near vertical and vZ
			// roughly opposite it, an automatic roll starts.
			if(state != 11) {
				// update pitch/yaw/roll
				vX.add(vY, -yaw).normalize();
				vY.setCross(vZ, vX);
				vX.add(vZ, pitch);
				vX.add(gravity, 1.0/(32+getRelativeSpeed()));
				vX.normalize();
				vZ.setCross(vX, vY);
				roll = (float)Calc.limit(roll, -0.500, 0.500);
				vZ.add(vY, -roll).normalize();
				vY.setCross(vZ, vX);
				if(Math.abs(z.z()) > 0.90 && Math.abs(vZ.z()+z.z()) < 0.2 && state != 21 && state != 15) // automatic ground roll
					setState(11);
			}
			x.set(vX);
			y.set(vY);
			z.set(vZ);
			// Attitude offsets decay by 25/27 per step.
			final double tBrake = 0.9259259259259258;
			pitch = (float)(pitch*tBrake);
			yaw = (float)(yaw*tBrake);
			roll = (float)(roll*tBrake);
		}
		// A new contact normal: flipping over by more than 90 degrees while moving on the ground
		// starts a roll. The axes are then fitted to the ground, and the auto-turn reference is
		// flattened onto the new plane.
		if(!lastGndZ.equals(z)) {
			if(lastGndZ.dot(z) < 0 && gnd > 0 && relSp > 1 && canAutoRoll())
				setState(11);
			correctVisualToGround();
			// update autoTurnDetectVX
			autoTurnDetectVX.add(vZ, -autoTurnDetectVX.dot(vZ)).normalize();
		}
		// update smoothed visual directions
		if(gnd == 1 && lastGnd == 0)
			unsmoothVisual();
		else {
			// Smoothed and current axes are packed as matrices with columns y, -x, z, like
			// createPostMatrix. An angle of 0 from computeAxisAngleOpt, given a tolerance of half
			// a degree (π/360), snaps the smoothing; a landing also snaps it. Otherwise the
			// smoothed frame turns by a quarter of the angle, so a 40 degree change shows 10 this
			// step.
			final float[][] mSV = new float[][] {
					{(float)sVY.x(), -(float)sVX.x(), (float)sVZ.x()},
					{(float)sVY.y(), -(float)sVX.y(), (float)sVZ.y()},
					{(float)sVY.z(), -(float)sVX.z(), (float)sVZ.z()}
			};
			final float[][] mV = new float[][] {
					{(float)vY.x(), -(float)vX.x(), (float)vZ.x()},
					{(float)vY.y(), -(float)vX.y(), (float)vZ.y()},
					{(float)vY.z(), -(float)vX.z(), (float)vZ.z()}
			};
			final float[][] tmp = Calc.clone2D(mSV);
			lastRotationAngle = Calc.computeAxisAngleOpt(tmp, mV, 0.008726646F, lastRotationAxis.p, 0);
			if(lastRotationAngle == 0) {
				unsmoothVisual();
			} else {
				lastRotationAngle /= 4;
				Calc.makeEulerMatrixOpt(tmp, lastRotationAxis.p, lastRotationAngle);
				Calc.matrixMultiply3OptLast(tmp, mSV);
				// write mSV back into the smoothed visual directions
				sVY.p[0] = mSV[0][0];
				sVY.p[1] = mSV[1][0];
				sVY.p[2] = mSV[2][0];
				sVX.p[0] = -mSV[0][1];
				sVX.p[1] = -mSV[1][1];
				sVX.p[2] = -mSV[2][1];
				sVZ.p[0] = mSV[0][2];
				sVZ.p[1] = mSV[1][2];
				sVZ.p[2] = mSV[2][2];
			}
		}
	}
	
	/**
	 * Fits the visual axes to the ground normal z. The default projects vX onto the ground plane
	 * and renormalises it. If vX is almost parallel to z, vZ flattened onto the plane is used
	 * instead. vY then follows as vZ × vX.
	 */
	protected void correctVisualToGround() {
		if(useOldVisualToGround) {
			vZ.set(z);
			vX.setCross(vY, vZ);
			vY.setCross(vZ, vX).normalize();
			vX.setCross(vY, vZ);
		} else {
			// project vX onto the ground plane
			vX.add(z, -z.dot(vX));
			final double vXL = vX.len();
			if(vXL < 0.001) {
				// vX is close to perpendicular to the ground
				vX.set(vZ).add(z, -z.dot(vX)).normalize();
			} else {
				vX.multiply(1/vXL);
			}
			vZ.set(z);
			vY.setCross(vZ, vX);
		}
	}
	
	/**
	 * Share of the last surface's rest speed the pony still carries: stickiness times max(0, (120
	 * - steps since contact)/120). For example, it is 0.75 after 30 steps at stickiness 1 and 0
	 * after 120.
	 */
	protected double jumpGroundSpeedFactor() {
		final double t = 120;
		return restSpeedStickiness * Math.max(0, (t-lastGroundContactTimer)/t);
	}

	/**
	 * Auto-turns need grip (friction at least 0.3) and a state other than dead, swimming, external
	 * or flinching.
	 */
	protected boolean canAutoTurn() {
		if(state != 21 && state != 12 && state != 15
		&& state != 16 && groundFriction >= 0.30)
			return true;
		return false;
	}
	
	/**
	 * Automatic rolls are allowed in any state except dead, rolling and swimming.
	 */
	protected boolean canAutoRoll() {
		if(state != 21 && state != 11 && state != 12)
			return true;
		return false;
	}
	
	/**
	 * Walking off a ledge turns into a jump in any state except dead, rolling, swimming, external
	 * and flinching.
	 */
	protected boolean canAutoJump() {
		if(state != 21 && state != 11 && state != 12 && state != 15 && state != 16)
			return true;
		return false;
	}
	
	/**
	 * Sets the facing, and the up vector when given, then rebuilds a right-handed frame. With
	 * unsmooth set, the contact axes, smoothing, master matrix and blend weights all jump to it at
	 * once.
	 */
	public void setOrientation(final V3D forward, final V3D up, final boolean unsmooth) {
		vX.set(forward).normalize();
		if(up != null)
			vZ.set(up);
		vY.setCross(vZ, vX).normalize();
		vZ.setCross(vX, vY);
		if(unsmooth) {
			x.set(vX);
			y.set(vY);
			z.set(vZ);
			autoTurnDetectVX.set(vX);
			unsmoothVisual();
			master.postMatrix = createPostMatrix();
			interp = 1.0f;
			wingInterp = 1.0f;
		}
	}
	
	
	

	/**
	 * Marks the pony as grounded on a still surface with full stickiness, as if a contact had just
	 * happened.
	 */
	public void resetGroundState() {
		gnd = 1;
		lastGroundContactTimer = 0;
		restSpeed.set(V3D.ZERO);
		restSpeedStickiness = 1;
		sonancy = Sonancy.Default;
		sonancyPriority = Byte.MIN_VALUE;
	}
	
	// halts the pony and clears its controls
	public void stop() {
		// Clears input, refills the dash, settles the wings, matches the rest speed and goes IDLE
		// unless dead; interp 0 blends from the current pose.
		resetControls();
		if(dashTimer < DASH_GAUGE_MAX)
			dashGaugeRecharged();
		
		wingInterp = 1.0f;
		wingFrame = 1.0f;
		speed.set(getRestSpeed());
		if(state != 21)
			setState(0);
		interp = 0.0f;
	}
	
	/**
	 * Snaps smoothing and lastVX/lastVZ to the current axes, so no rotation is interpolated and no
	 * direction change is recorded.
	 */
	public void unsmoothVisual() {
		sVX.set(vX);
		sVY.set(vY);
		sVZ.set(vZ);
		lastRotationAngle = 0;
		lastVX.set(vX);
		lastVZ.set(vZ);
	}
	
	public void setTargetVector(final V3D v) {
		targetVector.set(v);
	}
	
	public void setTargetVector(final double x, final double y, final double z) {
		targetVector.set(x, y, z);
	}
	
	/**
	 * Returns a copy, so callers cannot change the stored input.
	 */
	public V3D getTargetVector() {
		return targetVector.clone();
	}
	
	public void resetControls() {
		targetVector.set(0, 0, 0);
		requestFlapping = false;
		requestRetract = false;
		requestJump = false;
		resetAttackControls();
	}
	
	public Armature getArmature() {
		return armature;
	}
	
	public int getState() {
		return state;
	}
	
	/**
	 * Switches state and runs its setup. Leaving DEAD destroys the ragdoll and entering DEAD
	 * builds one. Everything else runs only when the state actually changes: the effects of
	 * leaving the old state first, then the new state's start frame, blend weights and flags.
	 */
	public void setState(int s) {
		if(ragdoll != null && s != 21) {
			for(final TailLink[] rr: ragdoll)
				for(final TailLink r: rr)
					r.destroy();
			ragdoll = null;
			tailBehaviour = 1;
		}
		// The ragdoll has five two-link chains for thighs, shoulders and neck, with radii 6, 5 and
		// 18; the neck chain starts two pony radii up along z. Second links get half gravity,
		// limbs get double maxDist, shoulders get mode 2, and a Player's links are permanent.
		// Every link takes the current speed and registers for world collisions.
		if(s == 21) {
			if(ragdoll == null) {
				ragdoll = new TailLink[5][2];
				final String[] names = new String[] {"Thigh.L", "Thigh.R", "Shoulder.L", "Shoulder.R", "Neck"};
				for(int i = 0; i < ragdoll.length; i++) {
					final Bone b = armature.getBone(names[i]);
					final byte r;
					final float up;
					if(i < 2) {
						r = 6;
						up = 0;
					} else if(i == 4) {
						r = 18;
						up = 2;
					} else {
						r = 5;
						up = 0;
					}
						
					final TailLink.ZAligned t = new TailLink.ZAligned(pos.clone().add(new V3D(b.currentPosition, 0), scale)
						.add(z, radius*up), 0, ragdoll[i], getDepth()-1, r, r, 1.1, armature, names[i] + "#", this, i < 4, true
					);
					// ragdoll limbs get half gravity
					ragdoll[i][1].gravity = gravity.clone().multiply(0.5);
					if(i < 4)
						ragdoll[i][1].maxDist *= 2;
					if(this instanceof Player)
						t.isPermanent = true;
					if(i >= 2 && i < 4)
						t.mode = 2;
					t.prev = this;
				}
				for(final TailLink[] rr: ragdoll)
				for(final TailLink r: rr) {
					r.speed.set(speed);
					r.frict = 1;
					world.addCollisionListener(r);
				}
				deadTimer = 0;
				tailBehaviour = 0;
			}
		} else {
			deadTimer = 0;
		}
		if(state != s) {
			// Leaving a turn or TURNKICK adopts the animated facing from the back bone's negative
			// y axis, because vX stayed fixed during the animation.
			if(isTurning(true) || state == 25) { // returning from a turn
				frame = 0;
				vX.set(-back.units[0][1], -back.units[1][1], -back.units[2][1]).normalize();
				vY.setCross(vZ, vX).normalize();
				vX.setCross(vY, vZ);
				autoTurnDetectVX.set(vX);
				unsmoothVisual();
				interp = 1.0f;
				resetDirQueue();
			}
			if(state == 16)
				idle = false;
			// Leaving a trot for IDLE blends from 0; leaving it past frame 100 blends from 0.5.
			if(state == 4) {
				if(s == 0)
					interp = 0.0f;
				else if(frame > 100)
					interp = 0.5f;
			}
			// Ending an attack records which one it was and restarts lastAttackEndTimer for
			// preferTriplet.
			if(isAttacking()) {
				lastAttack = state;
				lastAttackEndTimer = 0;
			}
			// Leaving a roll rebuilds the axes from the contact normal.
			if(state == 11) {
				// reset direction
				vZ.set(z);
				vY.setCross(vZ, vX).normalize();
				vX.setCross(vY, vZ);
				autoTurnDetectVX.set(vX);
				unsmoothVisual();
			}
			state = s;
			// An attack starts at its first frame, unmirrored and not interruptible.
			if(isAttacking()) {
				final AttackState current = AttackState.get(state);
				frame = current.startFrame;
				idle = mirror = false;
			}
			// reset the post matrix modes of hip and back
			if(state != 4 && state != 5 && state != 10) {
				// Only trot, run and flight drive the hip and crossBack matrices, so every other
				// state resets their mode.
				hip.postMatrixMode = 0;
				crossBack.postMatrixMode = 0;
			}
			if(s == 21) {
				frame = 0;
				idle = mirror = false;
			}
			if(s == 0) {
				idle = true;
				mirror = false;
			}
			// FLINCH starts seven frames before its end at START_FRAME_ATTACK + 263.
			if(s == 16) {
				interp = 0.9f;
				idle = false;
				frame = START_FRAME_ATTACK + 256;
			} else if(s == 12) {
				// Entering the water splashes with -vz/8 limited to 0.2..1 and moves vertical
				// speed two thirds of the way toward the surface.
				idle = true;
				mirror = false;
				frame = 681;
				interp = 1.0f/2;
				gnd = 0;
				sonancyPriority = Byte.MIN_VALUE;
				final float f = (float)Calc.limit(-speed.p[2]/8, 0.2, 1.0);
				splash(f);
				if(waterZ <= -Double.MAX_VALUE) {
					new Throwable("Invalid waterZ for splashing: " + waterZ).printStackTrace();
				} else {
					speed.p[2] = (speed.p[2] + 2 * (waterZ - pos.z())) / 3;
				}
			} else if(s == 6) {
				idle = false;
			} else if(s == 8) {
				interp = 0.0f;
				idle = true;
			} else if(s == 10) {
				resetDirQueue();
				interp = 0.0f;
				flapping = true;
				wingFrame = 26;
				wingInterp = 1.0f;
			} else if(s == 11) {
				// A ground roll raises the dash timer to at least 28, lasts 30 steps, and takes
				// the smoothed orientation as its starting matrix.
				if(dashTimer < 28)
					dashTimer = 28; // some initial boost
				idle = false;
				interp = 1/2f;
				rollTime = 30;
				dodgeRoll = false;
				master.postMatrix = createPostMatrix();
				if(gnd > 0) {
					playSkidSound(false);
					skidVol = 0;
				}
			} else if(s == 3) {
				frame = 191;
			} else if(s == 2) {
				frame = 171;
			} else if(s == 1) {
				frame = 139;
			} else if(s == 13) {
				frame = START_FRAME_ATTACK + 187;
			} else if(s == 14) {
				frame = START_FRAME_ATTACK + 205;
			} else if(s == 17) {
				frame = START_FRAME_ATTACK + 216;
			} else if(s == 18) {
				frame = START_FRAME_ATTACK + 222;
			} else if(s == 19) {
				frame = START_FRAME_ATTACK + 231;
			} else if(s == 20) {
				frame = START_FRAME_ATTACK + 242;
			}
			// Limb and wing post matrices are only driven in flight.
			if(s != 10) {
				footL.postMatrixMode = 0;
				footR.postMatrixMode = 0;
				handL.postMatrixMode = 0;
				handR.postMatrixMode = 0;
				if(wingArmature != null) {
					wingL.postMatrixMode = 0;
					wingR.postMatrixMode = 0;
				}
			}
			if(isTurning(false)) {
				interp = 1.0f;
				idle = false;
			} else if(isTurning(true)) {
				interp = 1.0f;
			}
		}
	}
	
	/**
	 * The columns are sVY, -sVX and sVZ, so the model's negative y axis points along the smoothed
	 * facing and its z axis up.
	 */
	protected float[][] createPostMatrix() {
		return new float[][] {
				{(float)sVY.x(), (float)-sVX.x(), (float)sVZ.x()},
				{(float)sVY.y(), (float)-sVX.y(), (float)sVZ.y()},
				{(float)sVY.z(), (float)-sVX.z(), (float)sVZ.z()}
		};
	}
	
	/**
	 * While the wings are out, each step adds a trail segment at each wingtip, 0.78 along the tip
	 * bone's x axis. Its strength is the airspeed across the wing over 160 when flapping or 128
	 * when gliding, capped at 1, halved and multiplied by wingExtend. Each new segment ends at the
	 * previous one so the trail stays continuous; a new chain ends one airspeed step behind.
	 */
	protected void stepCondenseLines() {
		if(wingExtend > 0.01 && wingArmature != null) {
			final Bone endL = wingArmature.getBone("Wing0E.L");
			final LineTrail iL = new LineTrail(pos.clone().add(
					scale * (endL.currentPosition[0] + endL.units[0][0] * 0.78),
					scale * (endL.currentPosition[1] + endL.units[1][0] * 0.78),
					scale * (endL.currentPosition[2] + endL.units[2][0] * 0.78)
				));
			final Bone endR = wingArmature.getBone("Wing0E.R");
			final LineTrail iR = new LineTrail(pos.clone().add(
					scale * (endR.currentPosition[0] - endR.units[0][0] * 0.78),
					scale * (endR.currentPosition[1] - endR.units[1][0] * 0.78),
					scale * (endR.currentPosition[2] - endR.units[2][0] * 0.78)
				));
			c5.set(speed).sub(world.wind(pos));
			c1.set(endL.units[0][2], endL.units[1][2], endL.units[2][2]);
			iL.startMax = (float)(Math.min(Math.abs(0.1 + c1.dot(c5)) / (flapping? 160 : 128), 1) * 0.5) * wingExtend;
			iL.speed.set(world.wind(pos));
			iL.pos.sub(iL.speed);
			c1.set(endR.units[0][2], endR.units[1][2], endR.units[2][2]);
			iR.startMax = (float)(Math.min(Math.abs(0.1 + c1.dot(c5)) / (flapping? 160 : 128), 1) * 0.5) * wingExtend;
			iR.speed.set(world.wind(pos));
			iR.pos.sub(iR.speed);
			
			avgTrail = (4*avgTrail + (iL.startMax+iR.startMax)) / 5;
			
			iL.sZ.set(vZ);
			iR.sZ.set(vZ);
			
			if(lastLineTrailL == null) {
				iL.endPos.set(iL.pos).sub(c5);
				iL.endMax = 0;
				iL.endSpeed.set(world.wind(pos));
				iL.eZ.set(vZ);
			} else {
				iL.endPos.set(lastLineTrailL.pos);
				iL.endMax = lastLineTrailL.startMax;
				iL.endSpeed.set(lastLineTrailL.speed);
				iL.eZ.set(lastLineTrailL.sZ);
			}
			if(lastLineTrailR == null) {
				iR.endPos.set(iR.pos).sub(c5);
				iR.endMax = 0;
				iR.endSpeed.set(world.wind(pos));
				iR.eZ.set(vZ);
			} else {
				iR.endPos.set(lastLineTrailR.pos);
				iR.endMax = lastLineTrailR.startMax;
				iR.endSpeed.set(lastLineTrailR.speed);
				iR.eZ.set(lastLineTrailR.sZ);
			}
			iL.makeY(true);
			iL.lastEndPos.set(iL.endPos);
			iR.makeY(true);
			iR.lastEndPos.set(iR.endPos);

			lastLineTrailL = iL;
			lastLineTrailR = iR;
		} else {
			lastLineTrailL = lastLineTrailR = null;
			avgTrail = 4*avgTrail / 5;
		}
	}
	
	/**
	 * Splits each angle equally between neck and head, which get the same matrix. Bad values are
	 * reported and ignored, and dead ponies keep their head still.
	 */
	public void rotateHead(final float xRadians, final float yRadians, final float zRadians, final boolean autoMirror) {
		if(Calc.isBad(xRadians) || Calc.isBad(yRadians) || Calc.isBad(zRadians)) {
			new Throwable("Warning: Bad head rotation: " + xRadians + ", " + yRadians + ", " + zRadians).printStackTrace();
			return;
		}
		if(state == 21)
			return;
		neck.postMatrixMode = 1;
		neck.postMatrix = Calc
				.makeYXZMatrix(xRadians * 0.5f, yRadians * 0.5f, zRadians * 0.5f, autoMirror);
		head.postMatrixMode = 1;
		head.copyPostMatrix(neck.postMatrix);
	}
	
	protected void eulerApproach(final V3D targetRotationVector,
								 final V3D rotationSpeedVector,
								 final V3D smoothRotationVector,
								 final double rotationSpeedIncrement) {
		for(int i = 0; i < 3; i++) {
			final double diff = targetRotationVector.p[i] - smoothRotationVector.p[i];
			if(diff > 0.01745329238474369) {
				if(rotationSpeedVector.p[i] < 0) {
					rotationSpeedVector.p[i] = rotationSpeedIncrement;
				} else if(rotationSpeedVector.p[i] < 1) {
					rotationSpeedVector.p[i] += rotationSpeedIncrement;
				} else {
					rotationSpeedVector.p[i] = 1;
				}
				smoothRotationVector.p[i] = (smoothRotationVector.p[i] 
						+ targetRotationVector.p[i] * rotationSpeedVector.p[i])
						/ (1 + rotationSpeedVector.p[i]);
			} else if(diff < -0.01745329238474369) {
				if(rotationSpeedVector.p[i] > 0) {
					rotationSpeedVector.p[i] = -rotationSpeedIncrement;
				} else if(rotationSpeedVector.p[i] > -1) {
					rotationSpeedVector.p[i] -= rotationSpeedIncrement;
				} else {
					rotationSpeedVector.p[i] = -1;
				}
				smoothRotationVector.p[i] = (smoothRotationVector.p[i] 
						+ targetRotationVector.p[i] * -rotationSpeedVector.p[i])
						/ (1 + -rotationSpeedVector.p[i]);
			} else if(rotationSpeedVector.p[i] != 0) {
				smoothRotationVector.p[i] = targetRotationVector.p[i];
				rotationSpeedVector.p[i] = Calc.signedAdd(rotationSpeedVector.p[i], -rotationSpeedIncrement);
			}
		}
	}

  protected void lookAt(V3D target) {
    if (state == 21) {
      return;
    }
    //the specific expressions have been determined empirically; may look arbitrary, but they roughly correspond to offset rotation angles
    V3D headUp = new V3D(), diffVector = new V3D(), flat = new V3D();
    headUp.set(head.units[0][2], head.units[1][2], head.units[2][2]).normalize();
    diffVector.set(target).add(-head.currentPosition[0] * scale - pos.p[0], -head.currentPosition[1] * scale - pos.p[1],
        -head.currentPosition[2] * scale - pos.p[2]);
    double d2 = headUp.dot(diffVector);
    flat.set(target).add(headUp, -d2)
        .add(-head.currentPosition[0] * scale - pos.p[0], -head.currentPosition[1] * scale - pos.p[1], -head.currentPosition[2] * scale - pos.p[2]);
    double d = (new V3D(-head.units[0][1], -head.units[1][1], -head.units[2][1]).angle(flat)) * Math.signum(new V3D(-head.units[0][0], -head.units[1][0], -head.units[2][0]).dot(flat));
    d2 = (new V3D(-head.units[0][2], -head.units[1][2], -head.units[2][2]).angle(diffVector));
    d = Calc.toDeg(d);
    d2 = Calc.toDeg(d2) - 90;
    eyeAngleZL = (float) (36.7 + .2755 * d + .000478 * Math.pow(d, 2) - .000001856 * Math.pow(d, 3));
    eyeAngleZR = -(float) (36.7 + .2755 * -d + .000478 * Math.pow(-d, 2) - .000001856 * Math.pow(-d, 3));
    eyeAngleXL = (float) (90 - .1852 * d2 - 0.00001828 * Math.pow(d2, 3));
    eyeAngleXR = eyeAngleXL;
    if (appearance.quirks.contains(PonyQuirk.DERP)) {
      eyeAngleXL += 20;
      eyeAngleXR -= 5;
    }
  }

  protected double accumulateDirChange(int oldLimit, int newest) {
    double r = 0;
    for (int i = oldLimit; i > newest; i--) {
      r += dirChangeQueue[Calc.cyclic(dirPointer - i, dirChangeQueue.length)];
    }
    return r;
  }

  protected boolean canInitiateAttack() {
    if (state == 4 && frame < 776
        || isTurnTrotting()
        || state == 0
        || (state == 5 && getRelativeSpeed() < 14 && attackNum > 0 && dashTimer > 20)) {
      return true;
    } else {
      return false;
    }
  }

  protected boolean isTurning(boolean withTrotTurns) {
    if (withTrotTurns && isTurnTrotting() || state == 1 || state == 2 || state == 3 || state == 13 || state == 14) {
      return true;
    } else {
      return false;
    }
  }

  protected boolean isTurnTrotting() {
    if (state == 17 || state == 18 || state == 19 || state == 20) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isDead() {
    if (state == 21) {
      return true;
    }
    return false;
  }

  protected boolean isAttacking() {
    return isAttackState(state);
  }

  public boolean isAttackState(int state) {
    if (state >= 22 && state < 38) {
      return true;
    }
    return false;
  }

  protected boolean isInAir() {
    if (state == 8 || state == 10) {
      return true;
    }
    return false;
  }

  protected void resetDirQueue() {
    for (int i = 0; i < dirChangeQueue.length; i++) {
      dirChangeQueue[i] = 0;
    }
  }

  protected boolean framePassed(int frame) {
    if (lastFrame < frame && this.frame >= frame) {
      return true;
    }
    return false;
  }

  @Override
  protected double getDistTolerance(V3D referenceSpeed, V3D referenceNormal, boolean geometrySideDirected, V3D normal, byte topologyLevel, byte passIndex) {
    if (passIndex == 1) {//lenience on triangle limits
      if (!geometrySideDirected && normal.dot(referenceNormal) < 0) {
        return -1E-4;
      } else {
        return 0;
      }
    } else if (passIndex == 0) {//friction-based heuristic
      if ((state == 11 && rollTime > 0) || gnd == 0) {
        return 0;
      }
      double relativeSpeed = lastGndSpeed.distance(referenceSpeed);
      double ozdn = Math.max(0, lastGndZ.dot(normal));
      return Calc.limit(relativeSpeed / 6 * Math.pow(ozdn, 4), 0, 6.9) +
          Math.max(0, Math.pow(z.dot(lastGndZ), 16) * 1.1 * Math.pow(ozdn, 8));
    }

    return 0;
  }

  public boolean addCollisionNotifyable(CollisionNotifyable object) {
    return collisionNotifyables.add(object);
  }

  public boolean removeCollisionNotifyable(CollisionNotifyable object) {
    return collisionNotifyables.remove(object);
  }

  @Override
  public void preCollisions(byte pass, boolean cinematic) {
    super.preCollisions(pass, cinematic);
    currentPassCollisionPosNormals.clear();
  }

  @Override
  public void collide(Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal, V3D referenceNormal, double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex) {
    //allow roaming along polygon edges if center raycast or first-pass (triangle limits) succeeds
    V3D pSpeed = speed.clone();
    //what a load of sh*t (probably addresses the stable mesh collision points to ground raycast differences, maybe do it better?)
    if ((state == 12) && (normal.z() < .7 && normal.z() > 0)) {
      double d = atPos.clone().sub(referencePoint).dot(normal);
      double d2 = radius;
      normal = normal.clone().z(0);
      double sinA = normal.len();
      normal.multiply(1 / sinA);
      double l = (d2 - d) / sinA;
      d = l - d2;
      referencePoint = atPos.clone().add(normal, d);
    }
    V3D rest = referenceSpeed.clone();
    if (passIndex >= 0 && topologyLevel > passIndex) {
      return;
    }
    for (CollisionNotifyable c : collisionNotifyables) {
      if (c.notifyCollision(geometry, this, referencePoint, referenceSpeed, normal, referenceRadius, friction, topologyLevel, passIndex)) {
        return;
      }
    }
    if (passIndex != -1) {
      for (Pair<V3D, V3D> pn : currentPassCollisionPosNormals) {
        if (pn.b.dot(normal) < -.67) {
          if (speed.distance(rest) >= radius) {
            //anti-yank test
            speed.set(V3D.ZERO);
            throw new AwryCollisionException(this, geometry);
          } else {//emergency deep collision calculation
            V3D fabricatedNormal = pn.b.clone().add(normal).normalize();
            double spdfn = speed.dot(fabricatedNormal);
            if (spdfn < 0) {
              speed.add(fabricatedNormal, -spdfn);
            }
          }
        }
      }
      currentPassCollisionPosNormals.add(new Pair<>(referencePoint, normal));
    }
    //the below is deeply flawed as well; in the end, "magic numbers". Needs more planning!
    referenceSpeed = speed.clone().sub(rest);
    double d = -normal.dot(referenceSpeed);
    double ng = normal.dot(gravity.clone().normalize());
    double ngT = -.1 - .4 * Math.abs(vY.dot(normal));
    if (d > 0) normalLog += d;
    //normal speed cancellation
    if (d > 0 || ng < -.1) speed.add(normal, d);
    //Position correction
    pos.set(referencePoint).add(normal, referenceRadius + radius);
    if (ng < ngT || normal.dot(vZ) > .5 || state == 21) {//cancelling sliding on steeper slopes and making dead ponys dead + allow impacts with vZ normal side to work properly
      double sp = referenceSpeed.len();
      //ground update; first pass tests only
      if (passIndex != -1) {
        if (gnd < 1 || normal.dot(gravity) <= z.dot(gravity)) {//TODO balance between z and speed x priorities. gnd priority probably just causes trouble with the bone orientation.
          //sonancy priority gives noisy surfaces precedence over silent ones. Cutoff level of 0 (default) means that any custom noises are taken ahead of silence and most "tame" of sounds.
          if (geometry instanceof RegisteredTerrain.NoisyTerrain) {
            byte pri = ((RegisteredTerrain.NoisyTerrain) geometry).getSonancyPriority();
            if (pri >= sonancyPriority) {
              sonancy = ((RegisteredTerrain.NoisyTerrain) geometry).getNoise(normal, soundParam);
              if (sonancy == null) {//a null sonancy is reported and replaced by the default one
                new Throwable("Warning: " + geometry + " returned a null sonancy value").printStackTrace();
                sonancy = Sonancy.Default;
              }
              restSpeed.set(rest);
              if (geometry instanceof RestSpeedStickyTerrain) {
                restSpeedStickiness = ((RestSpeedStickyTerrain) geometry).getRestSpeedStickiness();
              } else {
                restSpeedStickiness = 1;
              }
              lastGroundContactTimer = 0;
              groundFriction = friction;
              sonancyPriority = pri;
            }
          } else if (sonancyPriority < 0) {//special case where noisy terrain has not been encountered yet.
            sonancy = Sonancy.Default;
            restSpeed.set(rest);
            if (geometry instanceof RestSpeedStickyTerrain) {
              restSpeedStickiness = ((RestSpeedStickyTerrain) geometry).getRestSpeedStickiness();
            } else {
              restSpeedStickiness = 1;
            }
            lastGroundContactTimer = 0;
            groundFriction = friction;
            sonancyPriority = 0;
          }
          //rotation (sided surfaces being ignored; bottom triangles work in first-pass corner tests but that's the only exception)
          if (sp > 0 || !z.equals(normal)) {
            z.set(normal);
            if (sp < getSpeedToDirectionThreshold()) {
              //the purpose of this branching is to minimize rotation changes when movement is straight; but when turning the orienting is calculated from the rest speed instead.
              //also, while x is handled the most strictly here, this can happen on z as well.
              if (x.isMultipleOf(z)) {
                x.setCross(y, z);
                y.setCross(z, x).normalize();
                x.setCross(y, z);
              } else {
                y.setCross(z, x);
                x.setCross(y, z).normalize();
                y.setCross(z, x);
              }
            } else {
              x.set(referenceSpeed).multiply(1 / sp);
              y.setCross(z, x);
            }
            if (spin != 0 && gnd != 1) {
              //this is supposed to fix spinning issue in corners, but in fact, can create worse artifacts on orthogonal edges
              double h = Math.cos(spin), v = -Math.sin(spin);
              c5.set(vX);
              vX.multiply(h).add(vY, v);
              vY.multiply(h).add(c5, -v);
            }
          }
        }
        gnd = 1;
      }
      speed.accelerateTowards(rest, Math.min(d, 1) * friction * frict * (1 + Math.pow(Math.max(0, -ng), 2) * (targetVector.isZero() ? 1.5 : 0)));
    } else {
      speed.accelerateTowards(rest, Math.min(d, 1) * friction * frict / 2);//Slow down last so that there is some low mass if reaches 0 speed.
    }
    assert !speed.hasBadValues() : "Broken speed vector after a collision: " + pSpeed + " -> " + speed + "! [" + rest + "," + friction + "," + frict + "," + normal + "," + currentPassCollisionPosNormals + "]";
  }

  protected void dash(boolean offensive) {
    dashOffensive = offensive;
    dashTimer = 0;
    flapping = true;
    wingFrame = 26;
    wingInterp = .15f;
    if (dashLight == -1) {
      dashLight = GFX.requestLight(this, 1f, 1f);
      setDashLight();
    }
  }

  protected void dashBoost() {
    if (target != null) {
      c5.set(target.pos).sub(pos);
      if (!isInAir()) {
        c5.add(z, -z.dot(c5));
      }
      c5.normalize();
      vX.accelerateTowards(c5, .25);
      vX.normalize();
      vY.setCross(vZ, vX).normalize();
      vZ.setCross(vX, vY);
    }
    if (superMode) {
      speed.add(vX, 64);
    } else {
      speed.add(vX, 16);
    }
    playDashSound();
  }

  protected void playDashSound() {
    if (superMode) {
      Audio.play("sonicBoom", null, 1, null, 0.9 + Math.random() * 0.2);
    } else {
      Audio.play("whoosh3", pos, 1.0, speed, (appearance.isTiny() ? 1.7 : 1.1));
    }
  }

  protected void land() {
    if (state == 21 || state == 15) {
      return;
    }
    double relSp = speed.distance(restSpeed);
    if (isInAir()) {
      interp = .5f;
    }
    if (relSp > 10 && groundFriction >= 0.3) {
      setState(5);
      frame = 90;
    } else if (relSp > 2) {
      setState(4);
      frame = 44;
    } else {
      setState(0);
      frame = 0;
    }
    clop(2);
  }

  protected void flap(double d) {
    playFlapSound(d);
    if (!hasInfiniteFlap()) {
      flapGauge -= flapGaugeDecrement;
      if (flapGauge < 0) {
        flapGauge = 0;
      }
      flapAccelerator = 1;
    }
  }

  protected void playFlapSound(double d) {
    Audio.play("flap", pos, d * 0.26f - 0.1, speed, d + Math.random() / 8 + (appearance.isTiny() ? 0.7 : 0));
  }

  protected void playWhooshSound(int type) {
    //wing flapping sound
    String s;
    if (type == 0) {
      s = "whoosh0";
    } else if (type == 1) {
      s = "whoosh1";
    } else {
      s = "whoosh2";
    }
    Audio.play(s, pos, 0.3 + 0.1 * Math.random(), speed, (appearance.isTiny() ? 1.8 : 0.9) + 0.2 * Math.random());
  }

  protected void clop(int size) {
    if (gnd < 0.89 && state != 8) {
      return;
    }
    String s = "minorClop";
    double mul = 0.95;
    if (size > 0) {
      Smoke i = spawnSmoke();
      i.speed.add(speed, .25).add(back.units[0][1], back.units[1][1], back.units[2][1]);
      i.duration *= (1 + i.color[2]);
      if (size == 1) {
        s = "clop";
        mul = 0.85;
        i.maxAlpha = 0.05f + i.color[2] / 8;
      } else {
        s = "doubleClop";
        mul = 1;
        i.maxAlpha = 0.25f + i.color[2] / 4;
      }
      i.color[3] = i.maxAlpha;
    }
    playClopSound(s, mul);
  }

  protected void playClopSound(String s, double mul) {
    Audio.play(s + sonancy.soundIndex, pos, 0.25 * mul + 0.1 * Math.random(), speed, (appearance.isTiny() ? 2 : 1.2) / mul + 0.1 * Math.random());
  }

  protected void playSkidSound(boolean end) {
  }

  protected Smoke spawnSmoke() {
    Smoke i = new Smoke(pos.clone().add(vZ, -radius * .75));
    if (gameState == Scene.me) {
      //TODO fix hasty coloring
      World w = (World) world;
      Double height = w.getMapHeight(pos.x(), pos.y(), pos.z(), pos.x(), pos.y());
      if (height != null && height == w.getGround(pos, getSectionMask()) && pos.z() < height + radius * 2) {
        //height map-based coloring and particle emission
        float c = w.getMapTexZValue(pos.x(), pos.y());
        float m = w.getMapColorValue(pos.x(), pos.y());
        int ci = (int) (c * 3);
        float blend = c * 3 - ci;
        if (ci >= 3) {
          ci = 2;
          blend = 1;
        }
        i.color = new float[]{
            ((World.terrainTexture1D[ci * 3 + 0] & 0xff) * (1 - blend) + (World.terrainTexture1D[(ci + 1) * 3 + 0] & 0xff) * blend) / 255f,
            ((World.terrainTexture1D[ci * 3 + 1] & 0xff) * (1 - blend) + (World.terrainTexture1D[(ci + 1) * 3 + 1] & 0xff) * blend) / 255f,
            ((World.terrainTexture1D[ci * 3 + 2] & 0xff) * (1 - blend) + (World.terrainTexture1D[(ci + 1) * 3 + 2] & 0xff) * blend) / 255f,
            1,
        };
        //as it is, the impact smoke is the only environment change sample the world has
        i.color[0] *= m;
        i.color[1] *= m;
        i.color[2] *= m;
        if (c > .75) {
          sonancy = Sonancy.Snow;
        } else if (c > .5) {
          sonancy = Sonancy.Rock;
        } else {
          sonancy = Sonancy.Dirt;
        }
        if (i.color[2] > .54) {
          for (int j = 0; j < 2; j++) {
            Spark sj = new Spark(pos.clone().add((Math.random() - 0.5) * 2 * 8, (Math.random() - 0.5) * 2 * 8, 0).add(vZ, -radius * .9));
            sj.speed.set(speed).multiply(.4).add((Math.random() - 0.5) * 2 * 3, (Math.random() - 0.5) * 2 * 3, 8 * Math.random());
            sj.gravity = new V3D(0, 0, -.1);
            sj.duration = 60;
          }
        } else if (i.color[2] <= .34) {//grass wet darkening
          i.color[0] = (i.color[0] + 0.5f) / 2;
          i.color[1] = (i.color[1] + 0.5f) / 2;
          i.color[2] = (i.color[2] + 0.34f) / 2;
        }
        return i;
      }
    }
    i.color = sonancy.defaultColor.clone();
    return i;
  }

  protected void rainbowLine(float startMax) {
    boolean minion = appearance == PonyData.MINION || appearance == PonyData.MINION_PEGASUS;
    float[] myColor;
    if (appearance.quirks.contains(PonyQuirk.DASH_RAINBOW)) {
      myColor = Color.getHSBColor(startMax, 1, 1).getRGBComponents(null);
    } else if (minion) {
      myColor = GFX.LTGRAY;
    } else {
      myColor = Calc.multiply(appearance.outline, 2);
    }
    for (int i = 0; i < 8; i++) {
      Spark s = new Spark(pos.clone().add(speed, -1).add(vX, scale * 1.8).add(vZ, scale * .66));
      double dir = Math.random() * 2 * Math.PI;
      double h = (6) * Math.cos(dir), v = (2 * 4) * Math.sin(dir);
      s.duration -= 2;
      s.speed.set(speed).multiply(.8).add(vY, h).add(vZ, v);
      s.pos.add(s.speed, 2).add(speed, -2);
      if (minion) {
        s.bm = BlendMode.SUBTRACT;
      }
      s.color = myColor;
    }
    Bone rainbowSrc = master;
    LineTrail rbt = new LineTrail(pos.clone().add(speed, -1).add(scale * (rainbowSrc.currentPosition[0] - rainbowSrc.units[0][1] * 0.50 + rainbowSrc.units[0][2] * 0.30), scale * (rainbowSrc.currentPosition[1] - rainbowSrc.units[1][1] * 0.50 + rainbowSrc.units[1][2] * 0.30), scale * (rainbowSrc.currentPosition[2] - rainbowSrc.units[2][1] * 0.50 + rainbowSrc.units[2][2] * 0.30)));
    rbt.speed.set(speed);
    c1.set(rainbowSrc.units[0][2], rainbowSrc.units[1][2], rainbowSrc.units[2][2]);
    rbt.startMax = 0;
    if (appearance.hairColorTexture != null) {
      rbt.tex = GFX.tex(appearance.hairColorTexture);
    } else {
      rbt.color = myColor;
    }
    if (minion) {
      rbt.bm = BlendMode.SUBTRACT;
    }
    rbt.sR = 0;
    rbt.growSlowness = 15;
    rbt.targetSR = 64;
    rbt.targetER = 64;
    rbt.sZ.set(vY);
    if (lastRainbowTrail == null) {
      rbt.eR = 2;
      rbt.endPos.set(rbt.pos).sub(speed);
      rbt.endMax = 0;
      rbt.eZ.set(vY);
      rbt.makeY(true);
    } else {
      lastRainbowTrail.startMax = startMax;
      rbt.eR = lastRainbowTrail.sR;
      rbt.endPos.set(lastRainbowTrail.pos);
      rbt.endMax = lastRainbowTrail.startMax;
      rbt.eZ.set(lastRainbowTrail.sZ);
      rbt.eY.set(lastRainbowTrail.sY);
      rbt.makeY(false);
    }
    rbt.lastEndPos.set(rbt.endPos);
    lastRainbowTrail = rbt;
  }

  protected void dodge(boolean forceBackwards) {
    dodge(true, forceBackwards);
  }

  public void requestJump() {
    requestJump = true;
  }

  public void dodge(boolean adjustSpeed, boolean forceBackwards) {
    dodge(adjustSpeed, forceBackwards, true);
  }
	
	public void dodge(boolean adjustSpeed, boolean forceBackwards, boolean sound)
	{
		if(state == 21)
			return;
		
		V3D restSpeed = getRestSpeed();
		setState(11);
		rollTime = 15.0f;
		dodgeRoll = true;
		V3D vdir = vZ;
		if(adjustSpeed)
		{
			double desired, ypush;
			if(forceBackwards)
			{
				desired = 9;
				ypush = 3;
			}
			else
			{
				desired = -18.0d*Calc.signedPow(gravity.clone().normalize().dot(vZ), 1.6d);
				ypush = 3.5d;
			}
			V3D hdir;
			if(!targetVector.isZero() && !forceBackwards)
				hdir = targetVector.clone();
			else
				hdir = vX.clone().reverse();
			hdir.multiply(desired*dodgeSpeedMultiplier);
			hdir.add(restSpeed);
			speed.makeAverage(hdir, 0.5d+0.5d*normalizedGroundFriction());
			speed.add(vdir, ypush);
			pos.add(vdir, 2*ypush);
			properSpeed.add(vdir, 2*ypush);
		}
		
		// Calculate roll axis
		rollAxis = c5.setCross(vdir, c4.set(speed).sub(getRestSpeed())).normalize().toFloat();
		rollAmount = (float)(Math.PI*2/(rollTime+2.0f));
		if(sound)
			playDodgeSound();
		if(gnd > 0)
			clop(2);
		gnd = 0;
		sonancyPriority = Byte.MIN_VALUE;
	}
	
	protected void playDodgeSound()
	{
		Audio.play("whoosh0", pos, 0.85d, speed, (appearance.isTiny() ? 1.4d : 0.6d) + 0.1d*Math.random());
	}
	
	protected int impact(String boneName, double radius, float damage)
	{
		return 0;
	}
	
	@Override
	public void preRender()
	{
		// handle chara-specific animations: hair, tailwag, tailmotion
		if(!Main.gfxSettings.censorship)
			enableBloodDecal();
		float tlInterp;
		if(tailInterpAccumulator > 0.99f)
			tlInterp = 1;
		else
			tlInterp = (Scene.interp-tailInterpAccumulator)/(1.0f-tailInterpAccumulator);
		tailInterpAccumulator = Scene.interp;
		
		if(tail != null)
		{
			for(TailLink t : tail)
				t.updateBone(tlInterp);
		}
		if(bHair != null)
		{
			for(TailLink t : bHair)
				t.updateBone(tlInterp);
		}
		if(fHair != null)
		{
			for(TailLink t : fHair)
				t.updateBone(tlInterp);
		}
		
		// if there is a tail, set the transform
		if(tailModel != null)
			tailModelProc = tailModel.updateToArmatureAsync();
		else
			tailModelProc = null;
		if(hairModel != null)
			hairModelProc = hairModel.updateToArmatureAsync();
		else
			hairModelProc = null;
		
		// the remaining models are only updated once per step
		if(lastUpdateStep != gameState.getCurrentStep())
		{
			if(Main.gfxSettings.censorship)
			{
				if(censor == null)
					censor = new CensorTransform(model);
				modelProc = model.updateToArmatureAsync(new Runnable()
				{
					@Override
					public void run()
					{
						censor.apply(model);
					}
				});
			}
			else
				modelProc = model.updateToArmatureAsync();
			if(wingModel != null)
			{
				wingModelProc = wingModel.updateToArmatureAsync();
			}
			else
				wingModelProc = null;
			if(accessoryModels.size() > 0)
			{
				accessoryProc = new FutureProcedure[accessoryModels.size()];
				for(int i = 0; i < accessoryModels.size(); ++i)
				{
					accessoryProc[i] = accessoryModels.get(i).updateToArmatureAsync();
				}
			}
			else
				accessoryProc = null;
		}
	}
	
	@Override
	public void render()
	{
		finishModelUpdates();
		
		GL2 gl = GFX.gl;
		if(bm != null)
			bm.set(); // remember to set this back afterwards, if you change it
		
		if(appearance.renderOutlines)
		{
			GFX.pushAttrib(1048575);
			if(clearStencil)
			{
				gl.glClearStencil(0);
				gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
			}
			gl.glEnable(GL2.GL_STENCIL_TEST);
		}
		gl.glPushMatrix();
		
		loadModelTransform();
		
		boolean onlyBlack;
		float ae;
		if(gameState == Scene.me)
		{
			double camDist = pos.distance(Camera.me.pos);
			// fade in the outline color if we are far away
			ae = (float)Calc.limit((camDist-radius-Camera.zNear)/16.0d, 0.2d, 1.0d);
			// and set onlyBlack if the camera is close to the pony
			onlyBlack = camDist <= radius+Camera.zNear+16.0d;
		}
		else
		{
			onlyBlack = false;
			ae = 1;
		}
		
		// render the pony unless the camera is too close to it
		if(onlyBlack)
		{
			gl.glDepthMask(false);
			GFX.swapCullFace();
		}
		else
			renderModels();
		
		// render the pony edges with the stencil buffer trick
		if(appearance.renderOutlines)
		{
			gl.glColor4f(appearance.outline[0]*GFX.ambientColor[0], appearance.outline[1]*GFX.ambientColor[1], appearance.outline[2]*GFX.ambientColor[2], appearance.outline[3]*ae);
			gl.glDisable(GL2.GL_COLOR_MATERIAL);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glStencilFunc(GL2.GL_EQUAL, 0, 255);
			if(onlyBlack)
				gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_INCR);
			else
				gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
			renderModelsE(true);
		}
		
		if(onlyBlack)
		{
			GFX.swapCullFace();
			gl.glDepthMask(true);
		}
		
		// now that the pony is masked by the stencil buffer
		// render the eyes (if we are going to render the blinker)
		if((pupilModel != null || appearance.quirks.contains(PonyQuirk.CORRUPTION)) && !onlyBlack)
		{
			final float eyeBallScale;
			if(appearance.isTiny())
				eyeBallScale = 1.10f;
			else
				eyeBallScale = 1.09f;
			gl.glPushMatrix();
			head.transformTo(new float[]{0,-0.78f,2.555f}, null);
			gl.glScalef(eyeBallScale, eyeBallScale, eyeBallScale);
			// skip pixels where stencil bit 4 is set
			gl.glStencilFunc(GL2.GL_NOTEQUAL, 4, 4);
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
			// render the eye sphere to the depth buffer but not the color buffer
			gl.glColor3f(1,1,1);
			gl.glColorMask(false, false, false, false);
			GFX.swapCullFace();
			eyeSphereModel.render();
			GFX.swapCullFace();
			gl.glColorMask(true, true, true, true);
			gl.glPopMatrix();	
		}

		if(appearance.renderOutlines)
			GFX.popAttrib();
		// undo transforms
		gl.glPopMatrix();
		if(bm != null)
			BlendMode.NORMAL.set();
	}
	
	/**
	 * apply the pony's model transform matrix
	 */
	public void loadModelTransform()
	{
		V3D iPos = iPos();
		GL2 gl = GFX.gl;
		final double tolerance = 0.05d;
		double xy = vX.dot(vY), xz = vX.dot(vZ), yz = vY.dot(vZ);
		if(Math.abs(xy) > tolerance || Math.abs(xz) > tolerance || Math.abs(yz) > tolerance)
			System.out.println("INFO: INCONSISTENT ROTATION " + xy + " " + xz + " " + yz);
		double xx = vX.len(), yy = vY.len(), zz = vZ.len();
		if(Math.abs(xx-1.0d) > tolerance || Math.abs(yy-1.0d) > tolerance || Math.abs(zz-1.0d) > tolerance)
			System.out.println("INFO: BAD SCALING " + xx + " " + yy + " " + zz);
		// interpolate the last rotation between steps
		if(gameState.interp() < 1.0f && lastRotationAngle != 0)
		{
			float[] matrix = MatrixStack.makeEulerMatrix4x4f(lastRotationAngle*(-1+gameState.interp()), lastRotationAxis.p[0], lastRotationAxis.p[1], lastRotationAxis.p[2]);
			matrix[0] *= scale; matrix[1] *= scale; matrix[2] *= scale;
			matrix[4] *= scale; matrix[5] *= scale; matrix[6] *= scale;
			matrix[8] *= scale; matrix[9] *= scale; matrix[10]*= scale;
			matrix[12] = (float)iPos.x(); matrix[13] = (float)iPos.y(); matrix[14] = (float)iPos.z();
			gl.glMultMatrixf(matrix, 0);
		}
		else
		{
			gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
			gl.glScalef(scale, scale, scale);
		}
	}
	
	/**
	 * wait for the asynchronous armature updates and rebuild the edge models
	 */
	protected void finishModelUpdates()
	{
		if(tailModelProc != null)
		{
			tailModelProc.await();
			if(tailModelE != null)
				tailModelE.extendAlongNormalsFrom(tailModel, 0.05f);
		}
		if(hairModelProc != null)
		{
			hairModelProc.await();
			if(hairModelE != null)
				hairModelE.extendAlongNormalsFrom(hairModel, 0.05f);
		}
		if(lastUpdateStep != gameState.getCurrentStep())
		{
			modelProc.await();
			if(modelE != null)
				modelE.extendAlongNormalsFrom(model, 0.05f);
			if(wingModelProc != null)
			{
				wingModelProc.await();
				if(wingModelE != null)
					wingModelE.extendAlongNormalsFrom(wingModel, 0.05f);
			}
			if(accessoryProc != null)
			{
				for(int i = 0; i < accessoryProc.length; ++i)
				{
					accessoryProc[i].await();
					Model ame = accessoryModelsE.get(i);
					if(ame != null)
						ame.extendAlongNormalsFrom(accessoryModels.get(i), 0.05f);
				}
			}
			lastUpdateStep = Scene.currentStep;
		}
	}
	
	protected float getBlinkFactor()
		{if(pupilModel == null) return 1; if(blinkTimer <= 3.0f) return 1-blinkTimer/3.0f; else if(blinkTimer <= 5.0f) return Math.max(0.0f, blinkTimer-4.0f) ; else return 1.0f;}
	
	public boolean hasInfiniteFlap()
	{
		return superMode || infiniteFlap > 0;
	}
	
	public void renderReflection()
	{
		if(!appearance.renderOutlines)
			return;
		GL2 gl = GFX.gl;
		V3D ipos = iPos();
		float wz = (float)world.getWaterHeight(pos.x(), pos.y(), pos.z(), getSectionMask());
		float alpha = (float)Calc.limit((pos.z()-radius-wz)/48.0, 0, 0.5);
		if(alpha > 0)
		{
			gl.glPushMatrix();
			// mirror the pony at the water surface
			gl.glTranslated(ipos.x(), ipos.y(), wz*2-ipos.z());
			gl.glScalef(scale, scale, -scale);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor4f(0, 0, 0, alpha);
			renderModelsE(true);
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glPopMatrix();
		}
	}
	
	protected void renderModels() {
		GL2 gl = GFX.gl;
		boolean fancyTextures;
		
		gl.glStencilMask(0x03);
		gl.glStencilFunc(GL_NOTEQUAL, 5, 0x04);
		gl.glStencilOp(GL_KEEP, GL_KEEP, GL_REPLACE);
		
		fancyTextures = bloodDecalEnabled &&
				(appearance.quirks.contains(PonyQuirk.CORRUPTION) ||
				!Main.gfxSettings.censorship &&
						appearance.quirks.contains(PonyQuirk.HINDQUARTERS));
		if (fancyTextures) {
			String bloodTexture;
			
			if (appearance.quirks.contains(PonyQuirk.CORRUPTION)) {
				bloodTexture = "corruption";
			} else {
				bloodTexture = "blood";
			}
			// Blend the decal over the base texture using the texture combiners
			gl.glActiveTexture(GL_TEXTURE0);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_REPLACE);
			gl.glActiveTexture(GL_TEXTURE1);
			GFX.tex(bloodTexture).enable(Math.round(Calc.limit((bloody - 0.15f) * 8.235294f, 0, 6)));
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_COMBINE);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_ALPHA, GL_REPLACE);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE0_ALPHA, GL_PREVIOUS);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_OPERAND0_ALPHA, GL_SRC_ALPHA);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_RGB, GL_INTERPOLATE);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE0_RGB, GL_TEXTURE1);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_OPERAND0_RGB, GL_SRC_COLOR);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE1_RGB, GL_PREVIOUS);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_OPERAND1_RGB, GL_SRC_COLOR);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE2_RGB, GL_TEXTURE1);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_OPERAND2_RGB, GL_SRC_ALPHA);
			
			gl.glActiveTexture(GL_TEXTURE2);
			GFX.tex("hindquarters").enable(0);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
			
			gl.glActiveTexture(GL_TEXTURE3);
			GFX.tex(bloodTexture).enable(0);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_COMBINE);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_RGB, GL_MODULATE);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE0_RGB, GL_PREVIOUS);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_OPERAND0_RGB, GL_SRC_COLOR);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE1_RGB, GL_PRIMARY_COLOR);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_ALPHA, GL_REPLACE);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE0_ALPHA, GL_PREVIOUS);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_OPERAND0_ALPHA, GL_SRC_ALPHA);
			gl.glActiveTexture(GL_TEXTURE0);
		}
		
		float[] ambi = null, emit = null;
		if (blinkTimer == 3f && eyeMaterialSlot != -1) {
			// If the eyelids are closed, black out ambient and emitted light of the eyes
			ambi = model.getFaceMaterials()[eyeMaterialSlot].ambientColor;
			emit = model.getFaceMaterials()[eyeMaterialSlot].emitColor;
			model.getFaceMaterials()[eyeMaterialSlot].ambientColor = GFX.BLACK;
			model.getFaceMaterials()[eyeMaterialSlot].emitColor = GFX.BLACK;
		}
		model.render();
		if (blinkTimer == 3f && eyeMaterialSlot != -1) {
			// ... then restore them
			model.getFaceMaterials()[eyeMaterialSlot].ambientColor = ambi;
			model.getFaceMaterials()[eyeMaterialSlot].emitColor = emit;	
		}
		
		if (hornModel != null) {
			gl.glPushMatrix();
			head.transformTo(new float[] {0f, -1.156f, 3.131f}, null);
			hornModel.render();
			gl.glPopMatrix();
		}
		
		if (wingModel != null) wingModel.render();
		if (hairModel != null) hairModel.render();
		if (tailModel != null) tailModel.render();
		
		if (fancyTextures) {
			gl.glActiveTexture(GL_TEXTURE3);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
			gl.glDisable(GL_TEXTURE_2D);
			gl.glActiveTexture(GL_TEXTURE2);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
			gl.glDisable(GL_TEXTURE_2D);
			gl.glActiveTexture(GL_TEXTURE1);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
			gl.glDisable(GL_TEXTURE_2D);
			gl.glActiveTexture(GL_TEXTURE0);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
			gl.glDisable(GL_TEXTURE_2D);
		}
		
		if (armored > 0) {
			String[] bs = new String[] {"Finger.", "Toe.", "Foot.", "Hand.", "Shoulder.", "Neck"};
			Model[] ms = new Model[] {armorFingerModel, armorToeModel, armorFootModel,
					armorHandModel, armorShoulderModel, armorChestModel};
			char dir = 'L';
			float as;
			float a0 = 1;
			
			as = appearance.isTall() ? 0.95f : 1f;
			float[] zero = new float[3];
			
			for (int s = 1; s >= -1; s-=2) {
				boolean noRearpaw = appearance.quirks.contains(PonyQuirk.NO_HINDPAW_ARMOR);
				int i = appearance.quirks.contains(PonyQuirk.NO_FOREPAW_ARMOR) ? (noRearpaw ? 2 : 1) : 0;
				for (int e = (armored == 2 ?
						(bs.length - ((s != -1 && !appearance.quirks.contains(PonyQuirk.NO_CHEST_ARMOR)) ? 0 : 1))
						: (5 - 1));
						i < e; i++) {
					gl.glPushMatrix();
					
					armature.getBone(bs[i] + (bs[i].endsWith(".") ? dir : "")).
							transformTo(zero, null);
					gl.glScalef(s*a0*as, 1*a0*as, 1*a0*as);
					ms[i].render();
					gl.glPopMatrix();
					if (i == 0 && noRearpaw) {
						// skip the toe
						i++;
					}
				}
				
				GFX.swapCullFace();
				
				dir = 'R';
			}
		}
		
		if (appearance.teethModelScale > 0) {
			// Teeth
			gl.glPushMatrix();
			armature.getBone("UpperTeeth").transformTo(new float[] {0f, -1.360f, 2.175f}, null);
			gl.glScalef(1f, appearance.teethModelScale, 1f);
			if (appearance.isTiny()) {
				upperTeethFillyModel.render();
			} else {
				upperTeethModel.render();
			}
			gl.glPopMatrix();
			gl.glPushMatrix();
			armature.getBone("LowerTeeth").transformTo(new float[] {0f, -1.375f, 2.167f}, null);
			gl.glScalef(appearance.teethModelScale, 1f, 1f);
			if (appearance.isTiny()) {
				lowerTeethFillyModel.render();
			} else {
				lowerTeethModel.render();
			}
			gl.glPopMatrix();
		}
		
		if (eyeMaterialSlot != -1 && blinkTimer != 3f) {
			gl.glStencilFunc(GL_NOTEQUAL, 6, 4);
			model.renderMaterial(eyeMaterialSlot);
			gl.glStencilFunc(GL_NOTEQUAL, 5, 4);
		}
		
		if (pupilModel != null) {
			Bone eyeL, eyeR;
			float eyeRatio, skIn;
			
			eyeL = armature.getBone("Eye_DUMPSCALE_XZY.L");
			eyeR = armature.getBone("Eye_DUMPSCALE_XZY.R");
			
			eyeRatio = (float) (Calc.dist(eyeL.units[0][2], eyeL.units[1][2], eyeL.units[2][2])+
					Calc.dist(eyeR.units[0][2], eyeR.units[1][2], eyeR.units[2][2]))/2;
			skIn = 0.8f+0.2f*(eyeRatio+3*getBlinkFactor())/4;
			float eyeScale = 1.112f*skIn;
			
			gl.glPushMatrix();
			head.transformTo(new float[] {0f, -0.84f, 2.555f}, null);
			
			if (eyeMaterialSlot != -1) {
				gl.glPushMatrix();
				gl.glStencilFunc(GL_NOTEQUAL, 6, 4);
				float s = 0.975f;
				gl.glScalef(skIn*0.975f, skIn*0.975f, skIn*0.975f);
				model.getFaceMaterials()[eyeMaterialSlot].enable();
				gl.glDepthMask(false);
				eyeSphereModel.render();
				gl.glDepthMask(true);
				model.getFaceMaterials()[eyeMaterialSlot].disable();
				gl.glPopMatrix();
			}
			
			float eyeZM = appearance.renderOutlines ? 0.00182f : 0.00175f;
			
			if (appearance.renderOutlines) {
				gl.glDisable(GL_DEPTH_TEST);
			}
			gl.glStencilFunc(GL_EQUAL, 2, 0xFF);
			
			gl.glPushMatrix();
			gl.glRotatef(eyeAngleZL*0.9f, 0, 0, -1);
			gl.glRotatef(eyeAngleXL, 1, 0, 0);
			gl.glScalef(0.216f*eyeScale, 0.144f*2*eyeScale, 132*eyeZM*eyeScale);
			pupilModel.render();
			gl.glPopMatrix();
			
			gl.glPushMatrix();
			gl.glRotatef(eyeAngleZR*0.9f, 0, 0, -1);
			gl.glRotatef(eyeAngleXR, 1, 0, 0);
			gl.glScalef(-0.216f*eyeScale, 0.144f*2*eyeScale, 132*eyeZM*eyeScale);
			
			GFX.swapCullFace();
			pupilModel.render();
			GFX.swapCullFace();
			
			gl.glPopMatrix();
			gl.glPopMatrix();
			if (appearance.renderOutlines) {
				gl.glEnable(GL_DEPTH_TEST);
			}
			
			if (tears != null && crying > 0) {
				gl.glColor4f(1, 1, 1, 1);
				
				Water.enableReflectionMap(gameState.getCameraMatrix(), world.getCurrentSkyTexture());
				
				tears.tearModel.render();
				Water.disableReflectionMap();
			}
			
			gl.glStencilFunc(GL_NOTEQUAL, 5, 4);
		}
		
		for (int i = 0; i < accessoryModels.size(); i++) {
			Model am = accessoryModels.get(i);
			BlendMode abm = accessoryBlendModes.get(i);
			
			if (abm != null)
				abm.set();
			am.render();
			if (abm != null) {
				if (bm == null)
					BlendMode.NORMAL.set();
				else
					bm.set();
			}
		}
		
		Mtllib.getMaterial(blushModel.getMaterial(), "Blush").setAlpha(blush);
		if (appearance.renderOutlines) {
			gl.glDisable(GL_STENCIL_TEST);
		}
		gl.glDepthMask(false);
		gl.glColor3f(1, 1, 1);
		
		gl.glPushMatrix();
		head.transformTo(new float[] {0f, -0f, 0f}, null);
		blushModel.render();
		gl.glScalef(-1, 1, 1);
		
		GFX.swapCullFace();
		blushModel.render();
		GFX.swapCullFace();
		gl.glDepthMask(true);
		gl.glPopMatrix();

		if (appearance.renderOutlines) {
			gl.glEnable(GL_STENCIL_TEST);
		}
		gl.glStencilMask(0xFF);
	}
	
	protected void renderModelsE(boolean includeHeadBall) {
		GL2 gl = GFX.gl;
		
		modelE.render();
		if (wingModelE != null)
			wingModelE.render();
		if (hairModelE != null)
			hairModelE.render();
		if (tailModelE != null)
			tailModelE.render();
		if (includeHeadBall) {
			if (pupilModel != null) {
				float eyeRatio = 0.8f+0.2f*(getBlinkFactor());
	
				gl.glPushMatrix();
				head.transformTo(new float[] {0f, -0.84f, 2.555f}, null);
				gl.glScalef(0.49469486992345f*eyeRatio, 0.49469486992345f*eyeRatio, 0.49469486992345f*eyeRatio);
				GFX.unitSphere2.render();
				gl.glPopMatrix();
			}
		}
		
		if (hornModelE != null) {
			gl.glPushMatrix();
			head.transformTo(new float[] {0f, -1.156f, 3.131f}, null);
			hornModelE.render();
			gl.glPopMatrix();
		}
		
		for (int i = 0; i < accessoryModels.size(); i++) {
			Model ame = accessoryModelsE.get(i);
			
			if (ame != null)
				ame.render();
		}
	}
	
	public void setLocation(V3D newLocation) {
		setLocation(newLocation, true);
	}
	
	public void setLocation(V3D newLocation, boolean unsmooth) {
		V3D shift = c0.set(newLocation).sub(pos);
		
		if (tail != null) {
			for (TailLink t : tail) {
				t.pos.add(shift);
			}
		}
		if (bHair != null) {
			for (TailLink t : bHair) {
				t.pos.add(shift);
			}
		}
		if (fHair != null) {
			for (TailLink t : fHair) {
				t.pos.add(shift);
			}
		}
		if (ragdoll != null) {
			for (TailLink[] rr : ragdoll) {
				for (TailLink r : rr) {
					r.pos.add(shift);
				}
			}
		}
		
		pos.set(newLocation);
		if (unsmooth) {
			lastPos.set(pos);
			properSpeed.set(V3D.ZERO);
		}
	}
	
	@Override
	public void destroy() {
		if (dashLight != -1) {
			GFX.freeLight(dashLight, this);
		}
		super.destroy();
		destroyAppearance();
	}
	
	protected void destroyAppearance() {
		model.isInUse = false;
		if (modelE != null)
			modelE.isInUse = false;
		if (wingModel != null)
			wingModel.isInUse = false;
		if (wingModelE != null)
			wingModelE.isInUse = false;
		if (hairModel != null)
			hairModel.isInUse = false;
		if (hairModelE != null)
			hairModelE.isInUse = false;
		if (tailModel != null)
			tailModel.isInUse = false;
		if (tailModelE != null)
			tailModelE.isInUse = false;
		if (hornModel != null)
			hornModel.isInUse = false;
		if (hornModelE != null)
			hornModelE.isInUse = false;
		if (pupilModel != null)
			pupilModel.isInUse = false;
		if (tears != null)
			tears.tearModel.isInUse = false;
		clearAccessories();
		if (bHair != null) {
			for (TailLink t : bHair) {
				t.destroy();
			}
			bHair = null;
		}
		if (fHair != null) {
			for (TailLink t : fHair) {
				t.destroy();
			}
			fHair = null;
		}
		if (tail != null) {
			for (TailLink t : tail) {
				t.destroy();
			}
			tail = null;
		}
		armature.isInUse = false;
		if (wingArmature != null)
			wingArmature.isInUse = false;
		if (hairArmature != null)
			hairArmature.isInUse = false;
		if (tailArmature != null)
			tailArmature.isInUse = false;
		
		bloodDecalEnabled = false;
	}
	
	@Override
	public void revive() {
		super.revive();
		loadModels();
		initHairTail();
	}
	
	public PonyData getAppearance() {
		return appearance;
	}
	
	public void setAppearance(PonyData newAppearance) {
		if (appearance == newAppearance) {
			return;
		}
		destroyAppearance();
		appearance = newAppearance;
		loadModels();
		initHairTail();
	}
	
	public void reloadAppearance() {
		destroyAppearance();
		loadModels();
		initHairTail();
	}
	
	@Override
	public void setGravity(V3D gravity) {
		this.gravity = gravity;
		if (tail != null) {
			for (TailLink t : tail) {
				t.gravity = gravity;
			}
		}
		if (fHair != null) {
			for (TailLink t : fHair) {
				t.gravity = gravity;
			}
		}
		if (bHair != null) {
			for (TailLink t : bHair) {
				t.gravity = gravity;
			}
		}
	}
	
	protected void initHairTail() {
		if (hairArmature != null) {
			hairMaster = hairArmature.getBone("HairMaster");
			hairMaster.postMatrixMode = 1;
			hairMaster.setPositionData(0, 
					(float)(pos.p[0]/scale + (headExt.currentPosition[0] +
							head.units[0][2] * 0.08)), 
					(float)(pos.p[1]/scale + (headExt.currentPosition[1] +
							head.units[1][2] * 0.08)),
					(float)(pos.p[2]/scale + (headExt.currentPosition[2] +
							head.units[2][2] * 0.08)));
			frontHair1 = hairArmature.getBone("FrontHair1");
			frontHair0 = hairArmature.getBone("FrontHair0");
			hairArmature.computeFrame(0, 1, false);
			
			lastHairZ = headExt.currentPosition[2];
			hairDir = 0;
			hairDirSp = 0;
			
			bHair = new TailLink[appearance.getBHairLength()+1];
			if (bHair.length != 1) {
				TailLink bb = new TailLink(pos.clone(), 0, bHair, getDepth()-1, 4.5, 4.5, 1.1,
						hairArmature, "Hair", this, false, false);
				bb.prev = this;
				
				for (TailLink t : bHair) {
					if (useHairWorldCollisions) {
						world.addCollisionListener(t);
					}
				}
			} else {
				bHair = null;
			}
			fHair = new TailLink[appearance.getFHairLength()+1];
			if (fHair.length != 1) {
				TailLink t = new TailLink(pos.clone(), 0, fHair, getDepth()-1, 6, 6, 1.1,
						hairArmature, "FHair", this, true, false);
				t.prev = this;
				
				int i = 0;
				for (TailLink h : fHair) {
					h.pos.add(vX, i).add(vY, i);
					if (useHairWorldCollisions) {
						world.addCollisionListener(h);
					}
				i++;
				}
			} else {
				fHair = null;
			}
		}
		
		if (tailArmature != null) {
			tailArmature.computeFrame(0, 1, false);
			
			tail = new TailLink[appearance.getTailLength()+1];
			TailLink t = new TailLink(pos.clone(), 0, tail, getDepth()-1, 6, 6, 1.1,
					tailArmature, "Tail", this, false, false);
			t.prev = this;
			for (TailLink ty : tail) {
				if (useTailWorldCollisions)
					world.addCollisionListener(ty);
				ty.collisionHardness = 1.0;
			}
		}
	}
	
	protected void loadArmature() {
		PonyBVH.PONY_BVH.join();
		armature = Armature.get("pony.bvh");
		if (armature.isInUse) {
			armature = armature.softCopy();
		}
		armature.isInUse = true;
	}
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
			if (this.appearance.renderOutlines) {
				this.hairModelE =this.hairModel.softCopy(this.hairArmature,  this.appearance.modelMTL, false);
				this.hairModelE.useMaterials=false;
				this.hairModelE.isInUse=true;
			}
		}

		// Accessory model
		if (this.appearance.accessoryModel != null || this.appearance.additionalAccessoryModels.length > 0) {
			this.addDefaultAccessory();
		}

		// Horn model
		if (this.hornModel != null) {
			this.hornModel =Model.getUnusedInstance(this.hornModel, null, this.appearance.modelMTL,  true);

			if (this.appearance.renderOutlines) {
				this.hornModelE =this.hornModel.softCopy(null, this.appearance.modelMTL, false);
				this.hornModelE.useMaterials=false;
				this.hornModelE.extendAlongNormals(0.05f);
				this.hornModelE.isInUse=true;
			}
		}

		// Physics, get my bones.
		this.master=this.armature.getBone("IK.Master");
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
		if (refT==null)compareForSkin=false;
		float[] newT = new float[(model.getVertices().length/3)*2];
		float[] normals = model.getNormals();
		for (int i=0, num=normals.length/3; i<num; ++i) {
			// Vertices in the skin corner of the texture get a fixed coordinate
			if (compareForSkin && !(refT[(i<<1)+0] < 0.90625f)
				 && !(refT[(i<<1)+1] <  0.9716797f)
				)
			{
				newT[(i<<1)+0] = 0.9716797f;
				newT[(i<<1)+1] = 0.9716797f;
			}
			else {
				newT[(i<<1)+0] = (1+normals[i*3+2]+normals[i*3+0])/3f;
				newT[(i<<1)+1] = (1+normals[i*3+1])*(1/2f);
			}
		}
		if (refT==null) { refT = new float[newT.length]; model.setTexCoords(refT, 2); }
		model.setTexCoords2(newT, 2);
	}

	@Override
	public void unassignLight(int index) {
		if (index==this.dashLight) this.dashLight=-1;
	}

	@Override
	public void getLightVector(float[] vec, int format) {
		this.iPos().toFloat(vec, 0);
	}

	@Override
	public void setSectionMask(SectionMask mask) {
		super.setSectionMask(mask);
		if (this.tail  !=null) for (TailLink t : this.tail)   t.setSectionMask(mask);
		if (this.bHair !=null) for (TailLink t : this.bHair)  t.setSectionMask(mask);
		if (this.fHair !=null) for (TailLink t : this.fHair)  t.setSectionMask(mask);
	}



}
