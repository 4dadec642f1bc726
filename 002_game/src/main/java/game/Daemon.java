/*
 * A boss enemy that fights from one of two 3x3 grids at opposite ends of an arena. It runs a state
 * machine: when an animation ends, the next one is chosen from the current state and intention,
 * and alarm slots change the intention over time. step advances the frame and runs per-state
 * effects (the waterfall check during a jump, tail aiming and fireballs, napalm flames, death
 * explosions), then calls setAnim, whose recorrect moves the entity by the root motion of the
 * animation that just finished. endStep refreshes the cached world positions of the bones; the
 * fire damage check, the aux target, collision, sound positions and the renderer all read them.
 * Crossing to the other grid is a jump; if the body touches the waterfall the jump fails, and the
 * boss swims at a ledge with a hittable AuxTarget until enough damage makes it climb back and
 * summon minions.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES1;

import game.environment.Water;
import game.environment.World;
import game.particles.Explosion;
import game.particles.Smash;
import game.particles.Smoke;
import game.particles.SpeedSplash;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import java.util.LinkedHashSet;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.DestructionListener;
import mechanics.EnemyRenderer;
import mechanics.GameTriangle;
import mechanics.Obstruction;
import mechanics.PonyData;
import mechanics.RegisteredTerrain;

import util.Calc;
import util.V3D;
import util.V3F;

/**
 * Registers itself with the world as terrain, so collision with its body goes through
 * testCollision; getGround returns null for every position.
 */
public class Daemon extends Entity implements AttackTarget.HitListener, LightUser, RegisteredTerrain.NonTerrain,
		RegisteredTerrain.UnobstructiveTerrain
{
	/**
	 * Each constant is a frame range of the armature. start is the first frame and end is start
	 * plus length. footstepFrames are offsets from start at which step sounds play, and adding L
	 * flags an offset as a lesser step. For example, WALKSTART's L+12 plays only a heavy step at
	 * frame 58, while WALK's 20 at frame 107 also plays the boink.
	 */
	public  enum    Anim
	{
		IDLE( 0, 45
		),
		WALKSTART( 46, 40,            L+12, 18, 30, 40
		),
		WALK( 87, 60,        20, 30, 50, 60
		),
		WALKSTOP(148, 40,        22, 25,  L+32,  L+35
		),
		STOMP(189, 135,       L+84, L+85
		),
		NAPALMSTART(325, 40,  10,15,20,25,30,35,40
		),
		NAPALM(366, 20,                5, 10, 15, 20
		),
		NAPALMSTOP(387, 30,            5, 10, 15, 20, 25
		),
		TURN45(418, 40,                10, 15, 20, 25
		),
		TURN90(459, 50,                10,15,20,25,30,35,40,45
		),
		JUMP(510, 215, 15, L+27,  L+37,  L+136, L+137, 144, 147, 148, 155, 163, 164, 174, 181, 186, 193, 200
		),
		JUMPFAIL(726,190, 15, L+27,  L+37, 120,121,132,133, L+145,  L+166,  L+182
		),
		LEDGE(917, 40,				   L+10,  L+29
		),
		CLIMB(958, 120,               L+9, L+21, 50, 62, 72, 83, 90, 99, 105, L+110, 119
		),
		FIRETAILSTART(1079, 45
		),
		FIRETAIL(1125, 45
		),
		FIRETAILSTOP(1171, 45
		),
		SPAWN(1217,120,               L+45, L+53, L+73, L+85
		),
		LEDGEDAMAGE(1338, 15,		  L+15
		),
		DIE(1354, 100,                L+12,  L+13, L+36
		);

		public final short start;
		public final short end;
		public final short[] footstepFrames;

		/**
		 * Casting L+n to short keeps bit 15 set and n in the low 15 bits; step separates them
		 * again with & 0x7FFF and & L, so an offset must stay below 32768.
		 */
		Anim(int start, int length, int... footstepFrames)
		{
			this.start = (short)start;
			this.end = (short)(start + length);
			this.footstepFrames = new short[footstepFrames.length];
			for ( int k = 0; k < footstepFrames.length; ++k)
				this.footstepFrames[k] = (short)footstepFrames[k];
		}
	}

	/**
	 * Bones sampled every step. The ordinal is the index into Renderer.bonePos and oldBonePos, and
	 * into dBones. envelopeSize is a capsule radius in units of xScale, and is 0 for bones used
	 * only as positions.
	 */
	enum    DBone
	{
		B_HIP("Hip"),
		B_CROSSBACK("CrossBack"),
		B_BACK("Back"),
		B_NECK("Neck", 0.25),
		B_HEAD("Head", 0.175),
		B_EAR_R("EarExt.R"),
		B_EAR_L("EarExt.L"),
		B_SHOULER_R("Shoulder.R", 0.1),
		B_FOREARM_R("ForeArm.R", 0.175),
		B_HAND_R("Hand.R", 0.15),
		B_FINGER_R("Finger.R", 0.3),
		B_SHOULER_L("Shoulder.L", 0.1),
		B_FOREARM_L("ForeArm.L", 0.175),
		B_HAND_L("Hand.L", 0.15),
		B_FINGER_L("Finger.L", 0.3),
		B_THIGH_R("Thigh.R", 0.1),
		B_KNEE_R("Knee.R", 0.175),
		B_FOOT_R("Foot.R", 0.15),
		B_TOE_R("Toe.R", 0.3),
		B_THIGH_L("Thigh.L", 0.1),
		B_KNEE_L("Knee.L", 0.175),
		B_FOOT_L("Foot.L", 0.15),
		B_TOE_L("Toe.L", 0.3),
		B_TAIL0("Tail.000", 0.2),
		B_TAIL1("Tail.001", 0.2),
		B_TAIL2("Tail.002", 0.2),
		B_TAIL3("Tail.003", 0.2),
		B_TAIL4("Tail.004", 0.2),
		B_TAIL5("Tail.005", 0.2),
		;
		final String bName; final float envelopeSize;
		DBone(String name) { this(name, 0); }
		DBone(String name, double envelopeSize) { this.bName = name; this.envelopeSize = (float)envelopeSize; }
		/**
		 * The tail segments that get a Z rotation as their post matrix while SHOOTING. B_TAIL5 is
		 * left out because computeCurrentFrame adjusts its orientation directly after the frame is
		 * computed.
		 */
		static DBone[] bendyTailbones = new DBone[]{ B_TAIL0, B_TAIL1, B_TAIL2, B_TAIL3, B_TAIL4 };
		/**
		 * testCollision reads this two entries at a time; each pair is one rounded cylinder
		 * between the two bones, 18 in all, so the length must stay even.
		 */
		static DBone[] couples = new DBone[]
		{
			B_NECK, B_HEAD,
			B_SHOULER_R, B_FOREARM_R, B_FOREARM_R, B_HAND_R, B_HAND_R, B_FINGER_R,
			B_SHOULER_L, B_FOREARM_L, B_FOREARM_L, B_HAND_L, B_HAND_L, B_FINGER_L,
			B_THIGH_R, B_KNEE_R, B_KNEE_R, B_FOOT_R, B_FOOT_R, B_TOE_R,
			B_THIGH_L, B_KNEE_L, B_KNEE_L, B_FOOT_L, B_FOOT_L, B_TOE_L,
			B_TAIL0, B_TAIL1, B_TAIL1, B_TAIL2, B_TAIL2, B_TAIL3, B_TAIL3, B_TAIL4, B_TAIL4, B_TAIL5,
		};
	}

	/**
	 * The goal the boss is working toward. Alarms and animation ends set it; idle,
	 * getCurrentGridTarget and the SHOOTING branch of step turn it into animations.
	 */
	enum    Intent
	{
		DO_NOTHING,
		CHASE_STOMP,
		AIM_SHOOT,
		CENTER_AND_ENFLAME,
		LINE_UP_AND_JUMP,
		CLIMB_LEDGE,
	}

	/**
	 * The family of animation that is running. The end-of-animation switch in step branches on it,
	 * and SHOOTING is kept through turns and walks so that tail aiming keeps running.
	 */
	enum    St { SPAWNING, DEFAULT, FLAMING, WALKING, STOMPING, SHOOTING, JUMPING, SWIMMING, CLIMBING, DYING }

	/**
	 * The arena side the boss starts on, -1 or 1. It picks the spawn offset, the initial grid
	 * side, the facing and the starting orientation matrix.
	 */
	private static int START_SIDE = -1;
	/**
	 * World units per model unit. Every US_ constant is multiplied by xScale, which the
	 * constructor sets to this value; for example, a grid cell is 1.06355 * 128, about 136.13
	 * units.
	 */
	public static final int SCALE = 128;
	@SuppressWarnings("unused")
	private static final double V_M = 1.25;
	public static final double US_CELL_SIZE = 1.0635499999999993;
	/**
	 * Distance in model units along Y from the arena center to each grid center; 7.0271 * 128 =
	 * 899.4688, which is the offset the constructor spawns at.
	 */
	public static final double US_GRID_CEN_Y = 7.0271;
	public static final double US_SAFE_DIST = 4;
	/**
	 * Grid cells run from -1 to 1 on both axes around each grid center. JUMP_GRID_Y times side is
	 * the row one past the edge toward the arena center where the jump starts, for example row 2
	 * on side -1.
	 */
	public static final byte MIN_GRID_X = -1;
	public static final byte MAX_GRID_X = 1;
	public static final byte MIN_GRID_Y = -1;
	public static final byte MAX_GRID_Y = 1;
	public static final byte JUMP_GRID_Y = -2;
	/**
	 * Colour of the boss light at full strength; step scales it by ren.lit.
	 */
	private static final float LIGHT_R = 0.949f;
	private static final float LIGHT_G = 1f;
	private static final float LIGHT_B = 0.81176f;
	/**
	 * The root bone. recorrect folds its motion into pos, and its orientation carries the facing.
	 */
	public static final String BNAME_MASTER = "IK.Master";
	/**
	 * Half extents, in model units, of the box that getMinimumX through getMaximumZ report; for
	 * example 3.5 * 128 = 448 units on either side in X.
	 */
	private static final float US_ARENA_SIZE_X = 3.5f;
	private static final float US_ARENA_SIZE_Y = 10f;
	private static final float US_ARENA_SIZE_Z = 8f;

	final  V3D     arenaCenter;
	final Waterfall waterfall;
	final Water water;

	/**
	 * life starts at MAX_LIFE. lifeThreshold is set when a jump fails, to 15 below the life at
	 * that moment, and hit schedules the climb once life falls to it.
	 */
	float life = 45; float lifeThreshold;

	Intent intention = Intent.DO_NOTHING;
	St     state = St.SPAWNING;
	Anim   anim = Anim.SPAWN;
	float  frame = anim.start;
	/**
	 * Passed to the armature with each animation so that it plays mirrored; turns use it to choose
	 * the turning direction.
	 */
	boolean mirror = false;
	/**
	 * The grid cell the root reached at the last setAnim. recorrect recomputes it, and idle, walk
	 * and getCurrentGridTarget compare against it.
	 */
	GridPosDescriptor location = new GridPosDescriptor( START_SIDE, 0, 0 );
	/**
	 * Unit facing in the XY plane. It starts as +Y, toward the center from side -1, and after each
	 * setAnim it is taken from the master bone.
	 */
	V3D     forward = V3D.Y.clone().multiply( -START_SIDE );
	int     numJumps = 0;
	/**
	 * falling marks a jump that has turned into JUMPFAIL. fallInterp goes from 0 to 1 while the
	 * JUMP pose is blended out in computeCurrentFrame.
	 */
	boolean falling; float fallInterp;
	/**
	 * Set by the A_FORCESTOMP alarm and by A_NEXT_ATTACK. It makes the next CHASE_STOMP idle stomp
	 * at once without turning, and it is cleared when the stomp starts.
	 */
	boolean forceStomp = false;
	/**
	 * Counts NAPALM loops, so that NAPALM plays five times between NAPALMSTART and NAPALMSTOP; it
	 * reaches 6 when NAPALMSTOP begins.
	 */
	int     napalmAnimationCounter;
	/**
	 * Tail state while SHOOTING. fireTailAnim is the tail's own animation, mapped over the body's
	 * progress; fireTailBendiness blends the aiming in; fireTailTimer counts to the next fireball;
	 * fireTailAngle opens the tail skull around each shot.
	 */
	float   fireTailAngle; int fireTailTimer; float fireTailBendiness; Anim fireTailAnim;
	/**
	 * fireTailDAngle follows the signed angle to the player, with fireTailSpAngle as its damped
	 * speed. The two End angles are the smoothed yaw and pitch of the last tail bone.
	 */
	float   fireTailDAngle, fireTailSpAngle, fireTailEndHAngle, fireTailEndVAngle;
	/**
	 * scheduleSpawnMinions is set when a climb ends, so that the next A_START_ATTACKS computes
	 * minionsToSpawn; A_SPAWN_MINION then counts it down as it places each minion.
	 */
	boolean scheduleSpawnMinions = false; int minionsToSpawn;
	/**
	 * lesserStepIndex alternates between the two heavy step sounds; majorStepIndex cycles the
	 * boink pitch over five values.
	 */
	int lesserStepIndex, majorStepIndex;
	/**
	 * Light slot from GFX.requestLight, or -1 while none is held. step requests it when ren.lit
	 * rises from 0 and frees it when lit falls back to 0.
	 */
	int myLight = -1;

	Renderer ren;

	/**
	 * Fires on the negative and positive Y sides. An inferno on the side opposite location.side
	 * makes canCross false, which blocks jumping over until clearOppositeInferno fades it.
	 */
	FireInferno infernoNeg, infernoPos;
	AuxTarget target;
	/**
	 * The live minions; each removes itself through its destruction listener. minions.size() +
	 * minionsToSpawn selects the attack pattern in several places.
	 */
	LinkedHashSet<Minion> minions;

	// Alarms:
	// 0 = Start attacks (schedule minions)
	// 1 = Climb the ledge
	// 2 = Napalm
	// 3 = Redecide attack
	// 4 = Force stomp
	// 5 = Spawn the fire inferno on the current side
	// 6 = Flame noise
	// 7 = Spawn minions, one by one
	private static final int A_START_ATTACKS = 0;
	private static final int A_CLIMB = 1;
	private static final int A_NAPALM = 2;
	private static final int A_NEXT_ATTACK = 3;
	private static final int A_FORCESTOMP = 4;
	private static final int A_SPAWN_INFERNO = 5;
	private static final int A_INFERNAL_NOISE = 6;
	private static final int A_SPAWN_MINION = 7;

	// Flag bit of a footstep frame marking a lesser step
	private static final short L = -32768;

	private static final float MAX_LIFE = 45;
	/**
	 * Life lost on the ledge before hit arms the climb alarm.
	 */
	private static final float NOMINAL_LEDGE_DAMAGE = 15;

	/**
	 * Spawns on the start side's grid center (899.4688 = US_GRID_CEN_Y * SCALE), makes itself the
	 * overlay's boss, starts the music, builds a Renderer facing the arena center and registers
	 * with the world as terrain.
	 */
	public Daemon(V3D arenaCenter, Waterfall waterfall, Water water)
	{
		super( arenaCenter.clone().add(0, 899.4688 * START_SIDE, 0), 512*SCALE );
		this.arenaCenter = arenaCenter;
		this.waterfall = waterfall;
		this.water = water;

		this.infernoNeg = null;
		this.infernoPos = null;
		this.target = null;
		this.minions = new LinkedHashSet<Minion>();
		Overlay.boss = this;

		Audio.playMusic( 1, 0, 0.67f, new String[] { "Ow/Ow0.ogg", "Ow/Ow1.ogg" } );

		this.tex = GFX.tex( "sickFire" );
		this.imageSpeed = 0.75f;

		this.xScale = SCALE;
		this.yScale = SCALE;
		// Side -1 gets a 180° turn about Z, so that the reversed Y axis of the master bone equals
		// forward (+Y) from the start.
		float[][] orientation;
		if ( START_SIDE == 1 )
			orientation = Calc.identity3();
		else
			orientation = new float[][] {
				{ -1, 0, 0 },
				{ 0, -1, 0 },
				{ 0, 0, 1 },
			};
		this.ren = new Renderer( this, orientation );

		World.me.addTerrain( this );
	}

	/**
	 * Maps a world position to a grid cell. The side comes from which half of the arena the Y
	 * value lies in; the offsets from that side's grid center are divided by the cell size and
	 * rounded. Example: arena center y 0 and position y -1035.6 give side -1, a grid center of
	 * -899.47 and yOff = -136.13 / 136.13 = -1, so gridY is -1. Both axes scale by xScale.
	 */
	private GridPosDescriptor computeGridPos(V3D fromPos) {
		boolean mirror = fromPos.y() < this.arenaCenter.y();
		byte dir = (byte)(mirror ? -1 : 1);

		V3D gridCenter = this.arenaCenter.clone();
		gridCenter.p[1] += US_GRID_CEN_Y * this.xScale * dir;

		double xOff = (fromPos.x() - gridCenter.x()) / (US_CELL_SIZE*this.xScale);
		double yOff = (fromPos.y() - gridCenter.y()) / (US_CELL_SIZE*this.xScale);

		return new GridPosDescriptor(dir, (int)Math.round(xOff), (int)Math.round(yOff));
	}

	/**
	 * Releases everything the boss holds: the overlay link, its minions, the burn sound loop, both
	 * infernos and the light.
	 */
	@Override
	public void destroy()
	{
		super.destroy();
		if (Overlay.boss == this)
			Overlay.boss = null;

		// Destroying a minion runs its listener, which removes it from minions, so the loop walks
		// a copy to avoid changing the set while iterating it.
		Minion[] minionBuf = this.minions.toArray(new Minion[this.minions.size()]);
		for ( Minion m : minionBuf )
			m.destroy();

		Audio.stop("burn2");

		if ( this.infernoPos != null )
			this.infernoPos.fadeOut();
		this.infernoPos = null;
		if ( this.infernoNeg != null )
			this.infernoNeg.fadeOut();
		this.infernoNeg = null;

		GFX.freeLight( this.myLight, this );
	}

	/**
	 * Handles each alarm slot. Some branches call it directly to run another slot's action at
	 * once; for example, A_START_ATTACKS goes straight on to A_NEXT_ATTACK.
	 */
	@Override
	public void alarmTriggered(int index) {
		if (index == A_START_ATTACKS) {
			if (this.scheduleSpawnMinions) {
				// One minion, plus one below 75% life (33.75), one below 50% (22.5) and one in
				// hard mode, so up to four; life 30 in normal mode gives 2.
				this.minionsToSpawn = 1;
				if (this.life < 0.75*MAX_LIFE)
					++this.minionsToSpawn;
				if (this.life < 0.50*MAX_LIFE)
					++this.minionsToSpawn;
				if (ExtrasManager.me.isHardMode())
					++this.minionsToSpawn;
				this.scheduleSpawnMinions = false;
			}

			// The first minion appears after 30; A_SPAWN_MINION re-arms itself for the rest.
			this.alarm[A_SPAWN_MINION] = 30;
			this.alarmTriggered(A_NEXT_ATTACK);
		}
		else if ( index == A_CLIMB ) {
			this.setIntention( Intent.CLIMB_LEDGE );
		}
		else if ( index == A_NAPALM ) {
			this.setIntention( Intent.CENTER_AND_ENFLAME );
		}
		else if ( index == A_NEXT_ATTACK )
		{
			// Napalm comes next when at most one minion is alive or pending and the boss was
			// chasing, aiming or still spawning. With more minions, chasing switches to aiming for
			// 500. Any other case forces a stomp chase, lasting 480 while minions remain and 300
			// otherwise.
			if ( (this.intention == Intent.CHASE_STOMP || this.intention == Intent.AIM_SHOOT || this.state == St.SPAWNING) &&
				 !(this.minions.size() + this.minionsToSpawn > 1) )
			{
				this.alarmTriggered( A_NAPALM );
			}
			else if ( this.intention == Intent.CHASE_STOMP )
			{
				this.setIntention( Intent.AIM_SHOOT );
				this.alarm[A_NEXT_ATTACK] = 500;
			}
			else {
				this.forceStomp = true;
				this.setIntention( Intent.CHASE_STOMP );

				if ( this.minions.size() + this.minionsToSpawn > 0 )
					this.alarm[A_NEXT_ATTACK] = 480;
				else this.alarm[A_NEXT_ATTACK] = 300;
			}
		}
		else if ( index == A_FORCESTOMP )
		{
			this.forceStomp = true;
		}
		else if ( index == A_SPAWN_INFERNO ) {
			// The inferno starts at the boss and points along the master bone's Y axis projected
			// onto XY; it is stored under the side the boss stands on.
			final Bone mb = this.ren.armature.getBone(BNAME_MASTER);
			final FireInferno inf = new FireInferno(this.pos.clone(),
				(float)Calc.dir(0, 0, mb.units[0][1], mb.units[1][1]), (float)Math.PI/80, 192,
				new FireInferno.RectangleRadiusFunction(384, 384), 3*64);
			if ( this.location.side < 0 )
				this.infernoNeg = inf;
			else this.infernoPos = inf;
		}
		else if ( index == A_INFERNAL_NOISE ) {
			// Re-arms itself every 10 until the end of NAPALMSTOP sets it to 0.
			this.alarm[A_INFERNAL_NOISE] = 10;
			Audio.play("flame2", this.spos(), 0.25, null, 0.5);
			Audio.play("flame3", this.spos(), 0.25, null, 0.75);
		}
		else if ( index == A_SPAWN_MINION ) {
			if ( this.minionsToSpawn > 0 ) {
				// Each minion's area restriction is a plane 4.75 cells from the center on the
				// boss's side, with its normal along that side's Y direction.
				final V3D[] restrictionPoint = new V3D[] { this.arenaCenter.clone().add(0,
					4.75 * this.xScale * this.location.side, 0) };
				final V3D[] restrictionNormal = new V3D[] { V3D.Y.clone().multiply( this.location.side ) };

				// The spawn point takes the X half away from the player; its Y half is +1 when the
				// boss is below its grid center in Y and -1 otherwise. The remaining count then
				// shifts it by half a cell: 4 gives (+0.5, +0.5), 3 gives (-0.5, -0.5), 2 gives
				// (+0.5, -0.5) and 1 gives (-0.5, +0.5), so up to four minions land on distinct
				// points.
				float spawnXSide = (Player.me.pos.x() < this.arenaCenter.x() ? 1 : -1);
				float spawnYSide = (this.pos.y() < this.arenaCenter.y() +
					this.location.side*US_GRID_CEN_Y*this.xScale ? 1 : -1);

				spawnXSide += 0.5f - this.minionsToSpawn % 2;
				spawnYSide += 0.5f - (this.minionsToSpawn/2) % 2;

				final V3D thePlace = this.arenaCenter.clone().add(
					US_CELL_SIZE * this.xScale*spawnXSide, this.xScale * (US_GRID_CEN_Y * this.location.side +
					US_CELL_SIZE * spawnYSide), 0);
				new GuardianEntranceEffect(thePlace.clone(), 24.016);
				// The minion starts 48.032 below the entrance effect's position.
				final Minion m = new Minion(thePlace.clone().add(0, 0,
					-48.032), PonyData.MINION, true, false);
				m.setAreaRestriction( restrictionPoint, restrictionNormal );
				this.minions.add( m );
				m.addDestructionListener(new DestructionListener() {

					@Override
					public void instanceRevived(Entity e) {
						throw new UnsupportedOperationException();
					}

					@Override
					public void instanceDestroyed(Entity e) {
						Daemon.this.minions.remove( e );
					}
				});

				// While minions remain, the next one follows after 64.
				--this.minionsToSpawn;
				if ( this.minionsToSpawn > 0 )
					this.alarm[A_SPAWN_MINION] = 1*64;
			}
		}
	}

	/**
	 * Per-tick update in a fixed order: jump and tail effects that read the previous step's bone
	 * positions, frame advance and footsteps, posing, end-of-animation transitions, per-state
	 * particles and lighting, then super.step and shadows.
	 */
	@Override
	public void step()
	{
		// Cleared every step, so only the SHOOTING and FLAMING branches below can raise them.
		this.ren.tailSkullAngle = 0.0f;
		this.ren.tailFireLit = 0.0f;

		if ( this.state == St.JUMPING ) {
			if ( !this.falling ) {
				// The horn tip is offset from the head bone by -0.80047 cells along its Y axis and
				// +0.952254 cells along its Z axis, using the columns of the bone's unit matrix.
				int headIndex = DBone.B_HEAD.ordinal();
				float[][] headUnits = this.ren.armature.getBone( DBone.B_HEAD.bName ).units;
				V3D hornPos = this.ren.bonePos[headIndex].clone();
				float dy = this.xScale*-0.80047f, dz = this.xScale*+0.952254f;
				hornPos.add( headUnits[0][1]*dy, headUnits[1][1]*dy, headUnits[2][1]*dy );
				hornPos.add( headUnits[0][2]*dz, headUnits[1][2]*dz, headUnits[2][2]*dz );
				V3D backPos = this.ren.bonePos[DBone.B_CROSSBACK.ordinal()];
				V3D tailPos = this.ren.bonePos[DBone.B_TAIL5.ordinal()];
				final float TOL = this.xScale*0.6f;
				boolean dunk = false;
				// Each body part is tested only in its own frame window, counted from JUMP's
				// start: horn 84 to 92, back 85 to 103, tail 100 to 111. Each is checked against
				// the waterfall with a tolerance of 0.6 cells.
				dunk |= ( this.frame >= this.anim.start+84  &&  this.frame  < this.anim.start+93 ) && this.waterfall.coversZ( hornPos.z(), TOL );
				dunk |= ( this.frame >= this.anim.start+85  &&  this.frame  < this.anim.start+104 ) && this.waterfall.coversZ( backPos.z(), TOL );
				dunk |= ( this.frame >= this.anim.start+100  &&  this.frame  < this.anim.start+112 ) && this.waterfall.coversZ( tailPos.z(), TOL );
				if ( dunk ) {
					Audio.play("waterDamage", this.spos(), 1, null, 0.75);
					this.resetAlarms();
					this.anim = Anim.JUMPFAIL;
					// JUMPFAIL begins with the same motion as JUMP, so the frame keeps its offset
					// into the animation: a dunk at 510 + 90 continues at 726 + 90.
					this.frame = this.frame + Anim.JUMPFAIL.start - Anim.JUMP.start;
					this.fallInterp = 0;
					this.falling = true;

					// A target is created only when none exists, with lifeThreshold = life - 15,
					// so life 40 gives a threshold of 25.
					if ( this.target == null ) {
						this.lifeThreshold = this.life - NOMINAL_LEDGE_DAMAGE;
						this.target = new AuxTarget(this.pos.clone(), this, 3, true, false);
						this.updateTargetPos();
						this.target.setHitListener( this );
						this.target.radius = 0.45 * this.xScale;
					}
				}
			}

			if ( this.falling ) {
				if ( this.fallInterp < 1 ) {
					// The blend runs fastest just after the dunk: a dunk at offset 90 adds 1/60 +
					// 1/6, about 0.18, on its first step. At offset 84 the divisor is zero, and
					// the infinite result is clamped to 1.
					this.fallInterp += (1f/60) + 1f/(1+(this.frame-(this.anim.start+85)));
					if ( this.fallInterp >= 1 )
						this.fallInterp = 1;
				}

				// f falls from 1 to 0 over the last 60 frames of JUMPFAIL and scales the smoke
				// alpha and the water noise.
				float f = Math.min(1, (this.anim.end - this.frame)/60);

				{
					int i = 0;
					for ( DBone d : Calc.mergeArrays(DBone.class, new DBone[] {
						DBone.B_HEAD, DBone.B_NECK, DBone.B_BACK, DBone.B_CROSSBACK, DBone.B_HIP},
							DBone.bendyTailbones) )
					{
						// Of the ten bones, those whose index matches the frame modulo 5 emit, so
						// two puffs per step. Each puff takes half the bone's velocity, capped at
						// length 8, plus a random upward drift.
						if ( i % 5 == (int)this.frame % 5 )
						{
							Smoke s = new Smoke( this.ren.bonePos[d.ordinal()].clone().add(0, (Math.random() - 0.5)*this.xScale*0.67, this.xScale*0.15) );
							s.speed.set( this.ren.bonePos[d.ordinal()] ).sub(this.ren.oldBonePos[d.ordinal()]).multiply(0.5);
							final double splen = s.speed.len();
							if ( splen > 8 )
								s.speed.multiply( 8/splen );
							s.speed.add(((Math.random() - 0.5)*4), 0, 3 + Math.random()*3);
							s.xScale *= 1.5f;
							s.yScale *= 1.5f;
							s.speedIncrease = -0.05f;
							s.gravityMultiplier = -0.1f;
							s.maxAlpha = f*0.33f;
						}
						++i;
					}
				}

				Player.me.waterSourceNoise += this.fallInterp*f;

				// Windows one frame wide fire once, because the frame advances by exactly 1 while
				// jumping.
				if ( this.frame >= this.anim.start+128 && this.frame < this.anim.start+128+1 ) {
					final V3D spos = this.spos();
					Audio.play( "splash", spos, 1, this.speed, 0.9 );
					Audio.play("whoosh4", spos, 1, null, 1.5 );
					this.water.splash(spos.x(), spos.y(), 1, 1, 30);
					SpeedSplash splash = new SpeedSplash( this.spos().clone().z(this.water.pos.z() + 10) );
					splash.duration = 90;
					splash.slowness = 10;
					splash.maxAlpha = 1;
					splash.targetScale = 3*(float)Math.signum(Math.random()-0.5);
					splash.yScaleMultiplier = 1.5f;
					splash.yScale = splash.xScale;
					splash.speed.p[2] += 4;
				}

				if ( this.frame >= this.anim.start+130 && this.frame < this.anim.start+130+1 ) {
					Audio.play( "waterDamage", this.spos(), 1, null, 0.33 );
				}

				// A second and third splash at offsets 132 and 144; the earlier one plays
				// breakdown and the later one sandlot.
				if ( (this.frame >= this.anim.start+144 && this.frame < this.anim.start+144+1) ||
					 (this.frame >= this.anim.start+132 && this.frame < this.anim.start+132+1) )
				{
					final V3D spos = this.spos();
					SpeedSplash splash = new SpeedSplash( spos.clone().z(this.water.pos.z() + 10) );
					splash.duration = 90;
					splash.slowness = 10;
					splash.maxAlpha = 1;
					splash.targetScale = 7*(float)Math.signum(Math.random()-0.5);
					splash.yScaleMultiplier = 1.5f;
					splash.yScale = splash.xScale;
					splash.speed.p[2] += 4;

					this.water.splash(spos.x(), spos.y(), 1, 1, 60);

					if ( this.frame < this.anim.start+144 )
						Audio.play("breakdown", this.spos(), 0.33, null, 0.75);
					else {
						Audio.play( "sandlot", spos, 1, this.speed, 0.5 );
					}
				}
			}
		}

		// While aiming, the bend grows over 90 steps; otherwise it relaxes over 45 steps, and
		// firing starts only at full bend.
		if ( this.state == St.SHOOTING && this.fireTailAnim != null ) {
			// Bend the tail in while aiming, relax it otherwise.
			if ( this.intention == Intent.AIM_SHOOT ) {
				if ( this.fireTailBendiness < 1 ) {
					this.fireTailBendiness += 1f/90;
					if ( this.fireTailBendiness >= 1 )
						this.fireTailBendiness = 1;
				}
			} else if ( this.fireTailBendiness > 0 ) {
				this.fireTailBendiness -= 1f/45;
				if ( this.fireTailBendiness <= 0 )
					this.fireTailBendiness = 0;
			}

			// Signed angle between the boss's backward direction and the player, measured from the
			// tail base. It is positive when the player is to the left of forward, found by the
			// dot product with forward turned 90° counterclockwise.
			V3D targetDirection = Player.me.pos.clone().sub(this.ren.bonePos[DBone.B_TAIL0.ordinal()]).z(0);
			double dAngle = targetDirection.angle(this.forward.clone().reverse());
			dAngle *= Math.signum( targetDirection.dot(new V3D(-this.forward.y(), this.forward.x(), 0)) );

			// Lerp
			final float MIN_SP_ANGLE = (float)Math.PI/360, MAX_SP_ANGLE = (float)Math.PI/18;
			// A damped spring: the speed gains the remaining gap, converted from degrees to
			// radians, passes through Calc.signedMin with π/360 and then π/18, and decays by 0.9
			// each step; the angle integrates the speed.
			this.fireTailSpAngle += Calc.signedMin(
				(float)((dAngle - this.fireTailDAngle) * ((float)Math.PI/180) * 1),
				MIN_SP_ANGLE
			);
			this.fireTailSpAngle = Calc.signedMin(this.fireTailSpAngle, MAX_SP_ANGLE);

			// More lerping
			this.fireTailSpAngle *= 0.9f;

			this.fireTailDAngle += this.fireTailSpAngle;

			// Advanced tail aiming
			V3D tailPos = this.ren.bonePos[DBone.B_TAIL5.ordinal()];
			// Yaw from the tail tip to the player, and a pitch aimed above the player by 9.5% of
			// their distance.
			final float hAngle = (float)Calc.dir(
				tailPos.x(), tailPos.y(),
				Player.me.pos.x(), Player.me.pos.y()
			);
			final float vAngle = (float)Calc.dir(
				0, tailPos.z(),
				tailPos.distancePlane(Player.me.pos, V3D.Z),
				Player.me.pos.z() + tailPos.distance(Player.me.pos)*0.095
			);

			final float[][] tailUnits = this.ren.armature.getBone( DBone.B_TAIL5.bName ).units;

			final Bone tail4 = this.ren.armature.getBone( DBone.B_TAIL4.bName );
			final float middleAngle = (float) Calc.dir( 0, 0, tail4.units[0][1], tail4.units[1][1] );

			// tw is the yaw still needed beyond the heading of B_TAIL4. Both end angles move 1/8
			// of the way to their targets each step and stay within ±75° (π/2.4).
			float tw = (float)Calc.dirDiff( middleAngle, hAngle );
			float tendiness = (float)Calc.cyclic( vAngle, -Math.PI, Math.PI );

			this.fireTailEndHAngle = (this.fireTailEndHAngle*7 + tw)/8;
			this.fireTailEndHAngle = Calc.limit( this.fireTailEndHAngle, (float)(-Math.PI/2.4), (float)(Math.PI/2.4) );
			this.fireTailEndVAngle = (this.fireTailEndVAngle*7 + tendiness)/8;
			this.fireTailEndVAngle = Calc.limit( this.fireTailEndVAngle, (float)(-Math.PI/2.4), (float)(Math.PI/2.4) );

			if ( this.fireTailBendiness >= 1 ) {
				++this.fireTailTimer;

				// Steps between shots once fully bent: 35 in hard mode, 50 otherwise.
				final int tTarget = ExtrasManager.me.isHardMode() ? 35 : 50;

				// The tail glow ramps as (timer / tTarget)², so 25 of 50 gives 0.25. The ramp is
				// skipped while the napalm alarm is pending with fewer than tTarget steps left.
				if ( this.alarm[A_NAPALM] == 0 || this.alarm[A_NAPALM] >= tTarget )
					this.ren.tailFireLit = (float)Math.pow((float)this.fireTailTimer/tTarget, 2);

				if ( Math.pow(this.fireTailAngle, 3) > this.ren.tailFireLit )
					this.ren.tailFireLit = (float)Math.pow(this.fireTailAngle, 3);

				// In the last three steps before a shot, fireTailAngle rises to 1 at tTarget. Its
				// cube can hold the glow up; afterwards it decays by 0.875 per step and tilts the
				// tail skull by up to π/8.
				if ( this.fireTailTimer > tTarget-3 )
					this.fireTailAngle = (this.fireTailTimer - (tTarget-3))/3f;

				if ( this.fireTailTimer >= tTarget ) {
					// Fireball velocity is 16 along the tail bone's Y axis plus the bone's
					// movement this step; the Z axis is added with weight 0. The fireball starts a
					// quarter cell along that Y axis from the tail tip.
					V3D sp = new V3D( tailUnits[0][1], tailUnits[1][1], tailUnits[2][1] ).multiply(16);
					sp.add( new V3D( tailUnits[0][2], tailUnits[1][2], tailUnits[2][2] ), 0 );
					sp.add( this.ren.bonePos[DBone.B_TAIL5.ordinal()] ).sub( this.ren.oldBonePos[DBone.B_TAIL5.ordinal()] );
					final V3D p = new V3D( tailUnits[0][1], tailUnits[1][1], tailUnits[2][1] ).multiply(this.xScale*0.25);
					p.add( tailPos );
					new Fireball( p, sp, this.xScale*0.1f, this );

					this.fireTailTimer = 0;
				}

				this.ren.tailSkullAngle += 0.125f*(float)Math.PI * this.fireTailAngle;
				this.fireTailAngle *= 0.875f;
			}
		}

		// The previous frame, used to detect crossings of footstep and effect frames.
		float lastFrame = this.frame;

		// Dying plays at 0.75 speed. Spawning in hard mode speeds up from 1.5 to 2.5 frames per
		// step across SPAWN, for example 2 at the halfway point, and is clamped to the end.
		if ( this.state == St.DYING )
			this.frame += 0.75f;
		else if ( this.state == St.SPAWNING && ExtrasManager.me.isHardMode() ) {
			this.frame += 1.5 + 1*(this.frame - Anim.SPAWN.start) / (float)(Anim.SPAWN.end - Anim.SPAWN.start);
			if ( this.frame > this.anim.end )
				this.frame = this.anim.end;
		}
		else this.frame += 1;

		for ( short fsf : this.anim.footstepFrames )
		{
			// A step plays when the frame crosses start + offset, that is, lastFrame < stepFrame
			// <= frame.
			final int stepFrame = this.anim.start + (fsf & 0x7FFF);
			if ( this.frame >= stepFrame && lastFrame < stepFrame ) {
				final boolean lesser = (fsf & L) != 0;
				if ( !lesser ) {
					Audio.play("boink", this.spos(), 0.275, null, 0.85 + this.majorStepIndex*0.1 +
						Math.random()*0.1);
					// The boink pitch rises by 0.1 over five major steps, then wraps.
					this.majorStepIndex = (this.majorStepIndex + 1) % 5;
				}
				Audio.play("heavyStep" + (1+this.lesserStepIndex), this.spos(), 0.275, null, 0.95 +
					Math.random()*0.1);
				// Alternate between heavyStep1 and heavyStep2
				this.lesserStepIndex = 1 - this.lesserStepIndex;
			}
		}

		// The pose is computed before the transitions below, because setAnim's recorrect reads the
		// master bone at this final frame.
		this.computeCurrentFrame();

		// When the animation is over, the state and intention choose the next one; every branch
		// goes through setAnim, directly or through idle and walk.
		if ( this.frame >= this.anim.end ) {
			if ( this.state == St.DYING ) {
				// Restores Scene.time, which despawn lowered to 0.5.
				Scene.time = 1;
				this.destroy();
			}
			else if ( this.state == St.SPAWNING ) {
				// Called before setState, so A_NEXT_ATTACK still sees SPAWNING and goes straight
				// to napalm when few minions exist.
				this.alarmTriggered( A_START_ATTACKS );
				this.setState( St.DEFAULT );
				this.idle();
			}
			else if ( this.state == St.CLIMBING ) {
				this.scheduleSpawnMinions = true;
				this.alarmTriggered( A_START_ATTACKS );
				this.idle();
			}
			else if ( this.state == St.SHOOTING ) {
				if ( this.anim == Anim.FIRETAILSTOP ) {
					this.setState( St.DEFAULT );
					this.idle();
				} else if ( this.anim == Anim.WALKSTART || this.anim == Anim.WALK ) {
					this.walk();
				} else {
					// While aiming, FIRETAIL loops. With several minions, or when already on the
					// target cell, the boss only turns, with a 60° tolerance, so that its back,
					// and with it the tail, faces the player; otherwise it walks on.
					if ( this.intention == Intent.AIM_SHOOT ) {
						this.fireTailAnim = Anim.FIRETAIL;
						this.setAnim( Anim.FIRETAIL, false );

						final GridPosDescriptor target1 = this.getCurrentGridTarget();
						V3D targetOffsetGrid = new V3D(target1.gridX - this.location.gridX,
								target1.gridY - this.location.gridY, 0);
						if ( this.minions.size() + this.minionsToSpawn > 1 || targetOffsetGrid.isZero() ) {
							// Turn the tail towards the player
							V3D targetOffsetWorld = this.pos.clone().sub( Player.me.pos ).z(0);
							this.turnToDirection( targetOffsetWorld, (float)Math.PI/3 );
						} else this.navigateToTarget();
					} else {
						this.fireTailAnim = Anim.FIRETAILSTOP;
						this.setAnim( Anim.FIRETAILSTOP, false );
					}
				}
			}
			else if ( this.state == St.SWIMMING ) {
				// The climb starts only after the A_CLIMB alarm has set CLIMB_LEDGE. Destroying
				// the target ends the ledge hits.
				if ( this.intention == Intent.CLIMB_LEDGE ) {
					if ( this.target != null )
						this.target.destroy();
					this.target = null;
					this.setState( St.CLIMBING );
					this.setAnim( Anim.CLIMB, false );
				}
				else {
					assert ( this.intention == Intent.DO_NOTHING );
					this.setAnim( Anim.LEDGE, false );
				}
			}
			else if ( this.state == St.JUMPING ) {
				// A failed jump ends in the water. With no life left the boss dies; otherwise it
				// swims at the ledge and climbs after 200 + 130 * life / 45, so life 30 gives 286.
				if ( this.falling ) {
					if ( this.life <= 0 )
						this.despawn();
					else {
						this.setIntention( Intent.DO_NOTHING );
						this.setState( St.SWIMMING );
						this.setAnim( Anim.LEDGE, false );
						this.alarm[A_CLIMB] = (short) ( 200 + 130*(this.life/MAX_LIFE) );
					}
				}
				else {
					// A successful jump starts the next round of attacks only when it was the
					// planned jump after napalm.
					if ( this.intention == Intent.LINE_UP_AND_JUMP )
						this.alarmTriggered( A_START_ATTACKS );
					this.idle();
				}
			}
			else if ( this.state == St.FLAMING ) {
				// The opposite inferno is cleared once the loop count reaches 6 - 6 * life / 45,
				// truncated: 0 at full life and 3 at 22.5, so crossing stays blocked for longer as
				// life drops.
				if ( this.napalmAnimationCounter >= (int)(6-6*(this.life/MAX_LIFE)) )
						this.clearOppositeInferno();

				if ( this.anim == Anim.NAPALMSTOP ) {
					assert ( this.napalmAnimationCounter == 6 );
					this.alarm[A_INFERNAL_NOISE] = 0;

					// Removes the tail post matrices that SHOOTING set to mode 2.
					for ( DBone b : DBone.bendyTailbones )
						this.ren.armature.getBone( b.bName ).postMatrixMode = 0;

					for ( Minion m : this.minions )
						m.despawn();

					this.setState( St.DEFAULT );
					this.setIntention( Intent.LINE_UP_AND_JUMP );
					this.idle();
				}
				else {
					// The counter is incremented on each switch, so NAPALM runs at counts 0 to 4
					// and NAPALMSTOP starts at 5.
					if ( this.napalmAnimationCounter >= 5 ) {
						this.setAnim( Anim.NAPALMSTOP, this.mirror );
						++this.napalmAnimationCounter;
					} else {
						this.setAnim( Anim.NAPALM, this.mirror );
						++this.napalmAnimationCounter;
					}
				}
			}
			else if ( this.state == St.WALKING ) {
				if ( this.anim == Anim.WALKSTOP ) {
					this.setState( St.DEFAULT );
					this.idle();
				} else this.walk();
			}
			else this.idle();
		}

		// Two small explosions per step at random bones, plus a larger one with a sound one step
		// in three, each kept only if it lies above half a cell below pos.
		if ( this.state == St.DYING ) {
			for ( int i = 0; i < 2; ++i )
			{
				final int rand1 = (int)(Math.random() * this.ren.dBones.length);
				V3D p = this.ren.bonePos[rand1].clone().add( V3D.fastRandom(), Math.random()*0.25*this.xScale );
				if ( p.z() > this.pos.z() - this.xScale*0.5 ) {
					Explosion e = new Explosion( p, 2, i == 0 );
					e.angle = (float)(2*Math.PI * Math.random());
				}
			}

			if ( Math.random() < 1.0/3.0 ) {
				final int rand1 = (int)(Math.random() * this.ren.dBones.length);
				V3D p = this.ren.bonePos[rand1].clone().add( V3D.fastRandom(), Math.random()*0.5*this.xScale );
				if ( p.z() > this.pos.z() - this.xScale*0.5 ) {
					Explosion e = new Explosion( p, 3, false );
					e.angle = (float)(2*Math.PI * Math.random());
					e.speed.set( V3D.manhattanRandom() ).multiply( Math.random()*4 );
					Audio.play( "explosion3", e.pos, 1.25*(0.5+Math.random()*0.25),
						null, 0.95+Math.random()*0.1 );
				}
			}

			if ( Scene.fourstage == 0 ) {
				SpeedSplash ss = new SpeedSplash( this.spos().clone().add( V3D.unitRandom(),
						Math.random()*200 ).z( this.water.pos.z() + 10 ) );
				ss.duration = 90;
				ss.slowness = 10;
				ss.maxAlpha = 0.25f;
				ss.targetScale = 3*(float)Math.signum(Math.random()-0.5);
				ss.yScaleMultiplier = 1.5f;
				ss.yScale = ss.xScale;
				ss.speed.p[2] += 4;
			}
		}

		// Absolute frames 645, 646 and 648 are JUMP offsets 135, 136 and 138, so they fire only
		// during JUMP (510 to 725), never during JUMPFAIL.
		if ( this.state == St.JUMPING ) {
			if ( this.frame >= this.anim.start+51 && lastFrame < this.anim.start+51 ) {
				Audio.play("whoosh4", this.spos(), 1, null, 0.33);
			}
			if ( this.frame >= 645 && lastFrame < 645 ) {
				Audio.play("earth5", this.spos(), 0.8375, this.speed, 0.5+Math.random()*0.1);
				Camera.me.shakeScreen( 30 );
			}
			if ( this.frame >= 648 && lastFrame < 648 ) {
				Audio.play("explosion3", this.spos(), 0.25, this.speed, 0.85+Math.random()*0.1);
				new FireShockwave( this.ren.bonePos[DBone.B_FINGER_L.ordinal()].clone().z(this.pos.z()),
						this.xScale*3, this.xScale*0.75f, 20 );
			}
			if ( this.frame >= 646 && lastFrame < 646 ) {
				Audio.play("boink", this.spos(), 0.9375, this.speed, 0.6+Math.random()*0.1);
				new FireShockwave( this.ren.bonePos[DBone.B_FINGER_R.ordinal()].clone().z(this.pos.z()),
						this.xScale*2.67f, this.xScale*0.75f, 20 );
			}
		}

		// Frames 273 to 275 are STOMP offsets 84 to 86, next to its two footstep frames.
		if ( this.state == St.STOMPING ) {
			if ( this.frame >= this.anim.start+41 && lastFrame < this.anim.start+41 ) {
				Audio.play("whoosh4", this.spos(), 0.125, null, 0.75);
			}
			if ( this.frame >= 273 && lastFrame < 273 ) {
				Audio.play("earth5", this.spos(), 0.8375, this.speed, 0.5+Math.random()*0.1);
				Camera.me.shakeScreen( 30 );
			}
			if ( this.frame >= 274 && lastFrame < 274 ) {
				Audio.play("explosion3", this.spos(), 0.25, this.speed, 0.85+Math.random()*0.1);
				new FireShockwave( this.ren.bonePos[DBone.B_FINGER_L.ordinal()].clone().z(this.pos.z()),
						this.xScale*3, this.xScale*0.75f, 20 );
			}
			if ( this.frame >= 275 && lastFrame < 275 ) {
				Audio.play("boink", this.spos(), 0.9375, this.speed, 0.6+Math.random()*0.1);
				new FireShockwave( this.ren.bonePos[DBone.B_FINGER_R.ordinal()].clone().z(this.pos.z()),
						this.xScale*2.67f, this.xScale*0.75f, 20 );
			}
		}

		// Two flame particles per step at the tail tip, thrown along the tail bone's Y axis with a
		// small upward part.
		if ( this.state == St.FLAMING ) {
			Explosion e1 = new Explosion( this.ren.bonePos[DBone.B_TAIL5.ordinal()].clone().add( 0, 0, -this.xScale*0.25 ), 1, false);
			Explosion e2 = new Explosion( this.ren.bonePos[DBone.B_TAIL5.ordinal()].clone().add( 0, 0, -this.xScale*0.25 ), 1, false);
			float[][] tu = this.ren.armature.getBone( DBone.B_TAIL5.bName ).units;
			e1.angle = Calc.random()*(float)Math.PI*2;
			e2.angle = Calc.random()*(float)Math.PI*2;
			e1.speed.set(tu[0][1], tu[1][1], 0.2f).multiply(this.xScale);
			e2.speed.set(e1.speed);
			// e1 is moved by half its velocity before the velocity is scaled and e2 after, which
			// puts the two particles at different distances along the stream.
			e1.pos.add(e1.speed, 0.5f);
			e1.lastPos.set(e1.pos);
			e2.pos.add(e2.speed, 0.5f);
			// sf ramps the flame up over the first 20 frames of NAPALMSTART and down over the 30
			// frames of NAPALMSTOP.
			float sf;
			if ( this.anim == Anim.NAPALMSTOP )
				sf = (this.anim.end - this.frame)/30f;
			else if ( this.anim == Anim.NAPALMSTART )
				sf = Math.min( (this.frame - this.anim.start)/20f, 1 );
			else sf = 1;
			this.ren.tailFireLit = sf;
			e1.speed.multiply( 0.15*sf );
			e2.speed.multiply( 0.15*sf );
			e2.pos.add(e2.speed, 0.5f);
			e2.lastPos.set(e2.pos);
			// Tilt the tail skull by up to 7.5 degrees
			this.ren.tailSkullAngle = sf*((float)Math.PI/180)*7.5f;
		}

		// In the water or while dying, the glow fades; in every other state it grows.
		if (
			this.state == St.SWIMMING ||
			( this.state == St.JUMPING && this.falling ) ||
			this.state == St.DYING
		) {
			// Fades out in 15 steps of 4/60 and releases the burn loop and the light when it
			// reaches 0.
			if ( this.ren.lit > 0 ) {
				this.ren.lit -= 4.0/60;
				if ( this.ren.lit <= 0 ) {
					Audio.stop( "burn2" );
					this.ren.lit = 0;
					GFX.freeLight( this.myLight, this );
				}
				else {
					GFX.setLightColor( this.myLight, this, new float[]{
						LIGHT_R*this.ren.lit, LIGHT_G*this.ren.lit, LIGHT_B*this.ren.lit });
				}
			}
		}
		else {
			// Fades in over 60 steps. The loop and the light are acquired only on the step that
			// rises from exactly 0, matching the release above.
			if ( this.ren.lit < 1 ) {
				if ( this.ren.lit == 0 ) {
					Audio.loop( "burn2", this.spos(), 0, this.sspd(), 1 );
					this.myLight = GFX.requestLight( this, 1, 1 );
					GFX.setLightAttenuation( this.myLight, this, 0.3f, 0.0001f, 0.00002f );
				}
				this.ren.lit += 1.0/60;
				if ( this.ren.lit >= 1 )
					this.ren.lit = 1;
				GFX.setLightColor( this.myLight, this, new float[]{
					LIGHT_R*this.ren.lit, LIGHT_G*this.ren.lit, LIGHT_B*this.ren.lit });
			}
		}

		// Burn volume and pitch follow both the body glow and the tail fire.
		if ( this.ren.lit > 0 )
			Audio.update("burn2", this.spos(), 1.25*(this.ren.lit*0.3 + this.ren.tailFireLit*0.4),
				this.sspd(), this.ren.lit*1.5 + this.ren.tailFireLit*0.25);

		super.step();

		this.ren.createShadows();
	}

	/**
	 * Fades the inferno on the side other than location.side, which makes canCross true again.
	 */
	private void clearOppositeInferno() {
		if ( this.location.side < 0 ) {
			if ( this.infernoPos != null )
				this.infernoPos.fadeOut();
			this.infernoPos = null;
		} else {
			if ( this.infernoNeg != null )
				this.infernoNeg.fadeOut();
			this.infernoNeg = null;
		}
	}

	/**
	 * World position of the back bone, used as the origin of sounds and effects. It returns the
	 * live array entry, so callers clone it before changing it.
	 */
	private V3D spos() {
		return this.ren.bonePos[DBone.B_BACK.ordinal()];
	}
	/**
	 * Movement of the back bone during the last step, passed to sounds as velocity.
	 */
	private V3D sspd() {
		return this.ren.bonePos[DBone.B_BACK.ordinal()].clone().sub(this.ren.oldBonePos[DBone.B_BACK.ordinal()]);
	}

	/**
	 * Refreshes the bone positions after the base end step, then checks fire contact with the
	 * player and moves the aux target to the new pose.
	 */
	@Override
	public void endStep()
	{
		super.endStep();
		this.ren.updateBonePos();

		// Player damage detection
		if ( this.ren.lit >= 0.75f && !Player.me.isInvulnerable() ) {
			// Triangles are tested only while the fire is at least 75% lit, the player is not
			// invulnerable, and the Calc.max bound of four cells holds.
			if ( Calc.max(Player.me.pos.x() - this.pos.x(), Player.me.pos.y() -
				this.pos.y(), Player.me.pos.z() - this.pos.z() ) < this.xScale*4 )
			{
				// The fire mesh is refreshed only if a new frame was computed since its last
				// update.
				if ( this.ren.fireModelOutdated ) {
					this.ren.fireModel.updateToArmature();
					this.ren.fireModelOutdated = false;
				}
				float[] verts = this.ren.fireModel.getTransformedVertices();
				int[] inds = this.ren.fireModel.getTriangleIndices();

				GameTriangle tri = new GameTriangle(new V3D(), new V3D(), new V3D());
				for ( int i = 0; i < inds.length; i += 3 ) {
					// Vertices are in model units; scaling by xScale and adding pos is the same
					// mapping computeBonePos uses.
					tri.v0.set( verts, inds[i  ]*3 ).multiply( this.xScale ).add( this.pos );
					tri.v1.set( verts, inds[i+1]*3 ).multiply( this.xScale ).add( this.pos );
					tri.v2.set( verts, inds[i+2]*3 ).multiply( this.xScale ).add( this.pos );
					tri.updateNormal();

					if ( Player.me.collisionTriangle(this, Player.me.pos,
						tri.v0, V3D.ZERO, tri.v1, V3D.ZERO, tri.v2, V3D.ZERO,
						tri.normal, true, 0, 0, false, (byte)-1)
					) {
						new Smash( Player.me.pos.clone(), GFX.WHITE, 5 );

						// 5 damage, pushed along the triangle normal, flipped to the side of its
						// plane the player is on.
						Player.me.hit(5, tri.normal.clone().multiply(Math.signum(Player.me.pos.clone().sub(tri.v0)
								.dot(tri.normal))), 12);
					}
				}
			}
		}

		// Runs after updateBonePos, so the target matches the current pose.
		this.updateTargetPos();
	}

	/**
	 * Places the target at the back bone, shifted -0.2429 cells along its Y axis and -0.0456 along
	 * its Z axis, with the back bone's movement this step as speed. Does nothing while no target
	 * exists.
	 */
	private void updateTargetPos() {
		if ( this.target != null ) {
			final float dy = -0.2429f*this.xScale;
			final float dz = -0.0456f*this.xScale;
			int backIndex = DBone.B_BACK.ordinal();
			float[][] backUnits = this.ren.armature.getBone( DBone.B_BACK.bName ).units;
			this.target.pos.set(this.ren.bonePos[backIndex]);
			this.target.pos.add( dy*backUnits[0][1], dy*backUnits[1][1], dy*backUnits[2][1] );
			this.target.pos.add( dz*backUnits[0][2], dz*backUnits[1][2], dz*backUnits[2][2] );
			target.speed.set(this.ren.bonePos[backIndex]).sub(this.ren.oldBonePos[backIndex]);
		}
	}

	/**
	 * Folds the root motion of the finished animation into pos. The master bone still holds the
	 * last frame of that animation when this runs from setAnim.
	 */
	private void recorrect()
	{
		final Bone mb = this.ren.armature.getBone(BNAME_MASTER);
		// Bakes the root's current orientation into its post matrix, so that the new animation
		// continues with the facing the old one ended at.
		mb.copyPostMatrix( mb.units );
		// Moves pos to where the root ended; the grid cell and forward are then read there.
		this.pos.add( new V3D(mb.currentPosition, 0), this.xScale );

		// While walking, the cell is taken half a cell ahead, so the cell being entered counts as
		// the location.
		if ( this.anim == Anim.WALK || this.anim == Anim.WALKSTOP ) {
			this.location = this.computeGridPos( this.pos.clone().add( this.forward,
					0.5*US_CELL_SIZE*this.xScale ) );
		} else this.location = this.computeGridPos(this.pos);

		this.forward.set( mb.units[0][1], mb.units[1][1], mb.units[2][1] ).reverse();

		// Computes the new animation's first frame, then subtracts its root offset so that the
		// model does not jump on screen.
		this.computeCurrentFrame();
		this.pos.add( new V3D(mb.currentPosition, 0), -this.xScale);
	}

	/**
	 * Poses the armature for the current frame, with extra layers. While SHOOTING, the tail bones
	 * get a Z rotation and their own tail animation; during a fresh dunk, the JUMP pose is blended
	 * over JUMPFAIL.
	 */
	private void computeCurrentFrame()
	{
		if ( this.state == St.SHOOTING )
		{
			// The rotation is bendiness * dAngle / 5, applied to each of the five bendy bones.
			float[][] zRot = Calc.makeZMatrix(this.fireTailBendiness * this.fireTailDAngle/5);
			for ( DBone b : DBone.bendyTailbones )
			{
				Bone tb = this.ren.armature.getBone( b.bName );
				tb.postMatrixMode = 2;
				tb.copyPostMatrix( zRot );
			}
		}

		this.ren.computeFrame( (int)this.frame, 1, this.mirror );

		if ( this.state == St.SHOOTING )
		{
			// B_TAIL0 is recomputed at the tail animation's frame at the same fraction through it
			// as the body is through its own; halfway through a body animation, with FIRETAIL
			// (start 1125, 45 long), gives frame 1125 + 22.
			this.ren.armature.getBone(DBone.B_TAIL0.bName).compute( this.fireTailAnim.start + (int)( (this.fireTailAnim.end - this.fireTailAnim.start) * (
				(this.frame - this.anim.start) / (this.anim.end - this.anim.start) ) ),
				1f, false, true
			); Bone tail5 = this.ren.armature.getBone(DBone.B_TAIL5.bName);
			// Yaw about Z, then pitch about tail5's own X axis, both scaled by bendiness.
			Calc.matrixMultiply3OptLast( Calc.makeZMatrix(this.fireTailBendiness*this.fireTailEndHAngle), tail5.units );
			Calc.matrixMultiply3OptLast( Calc.makeEulerMatrix(new float[]{
					tail5.units[0][0], tail5.units[1][0], tail5.units[2][0] }, -this.fireTailBendiness * this.fireTailEndVAngle),
					tail5.units );
		}

		if ( this.state == St.JUMPING &&
			 this.falling &&
			 this.fallInterp < 1 ) { assert this.anim == Anim.JUMPFAIL;
			// Recomputes JUMP's matching frame with 1 - fallInterp as the interpolation factor, so
			// the pose slides from JUMP into JUMPFAIL.
			this.ren.armature.computeFrame( Anim.JUMP.start + (int)this.frame - Anim.JUMPFAIL.start, 1 - this.fallInterp, this.mirror );
		}
	}

	/**
	 * Starts an animation from its first frame. recorrect folds the previous animation's root
	 * motion into pos, so every change of animation must go through here.
	 */
	public void setAnim(Anim anim, boolean mirror)
	{
		this.anim = anim;
		this.mirror = mirror;
		this.frame = anim.start;

		this.recorrect();
	}

	public void setState( St state )
	{
		this.state = state;
	}

	private void setIntention( Intent intention )
	{
		this.intention = intention;
	}

	/**
	 * Keeps WALK while the target lies more than one cell ahead along forward, otherwise plays
	 * WALKSTOP. Facing +Y, offset (0, 2) gives 2 > 1.01 and keeps walking; offset (0, 1) gives 1
	 * and stops.
	 */
	private void walk()
	{
		final GridPosDescriptor target = this.getCurrentGridTarget();
		V3D offset = new V3D( target.gridX - this.location.gridX, target.gridY -
			this.location.gridY, 0 );

		final double dd = offset.dot(this.forward);
		if ( dd > 1.01 )
			this.setAnim(Anim.WALK, false);
		else this.setAnim(Anim.WALKSTOP, false);
	}

	/**
	 * Picks the cell to walk to for the current intention; only gridX and gridY are compared by
	 * the callers.
	 */
	private GridPosDescriptor getCurrentGridTarget() {
		if ( this.intention == Intent.CENTER_AND_ENFLAME )
			return new GridPosDescriptor( this.location.side, 0, 0 );
		else if ( this.intention == Intent.LINE_UP_AND_JUMP )
		{
			if ( !this.canCross() )
				System.err.println( "Intention cannot be " + this.intention + " while other side is enflamed!" );
			// The jump row on the current side, in the current column; side holds the far side,
			// which the callers ignore.
			return new GridPosDescriptor( -this.location.side, this.location.gridX, JUMP_GRID_Y*this.location.side );
		}
		else {
			GridPosDescriptor target = this.computeGridPos(Player.me.pos);

			// With several minions, the player's cell is chased, clamped to columns and rows -1 to
			// 2, or the jump row if the player is across and crossing is allowed. With at most one
			// minion, the center of the player's side is the target.
			if ( this.minions.size() + this.minionsToSpawn > 1 ) {
				// Keep the target near the grid
				target.gridX = (byte)Calc.limit( target.gridX, MIN_GRID_X, MAX_GRID_X+1 );
				target.gridY = (byte)Calc.limit( target.gridY, MIN_GRID_Y, MAX_GRID_Y+1 );

				if ( target.side != this.location.side && this.canCross() ) {
					return new GridPosDescriptor( target.side, this.location.gridX,
							JUMP_GRID_Y*this.location.side );
				}
			} else {
				// Stay at the center of the player's side
				return new GridPosDescriptor( target.side, 0, 0 );
			}

			return target;
		}
	}

	/**
	 * Decides the next action from the intention, after first resetting to IDLE.
	 */
	private void idle()
	{
		// IDLE is set first, so that recorrect updates location and forward before they are read
		// below.
		this.setAnim(Anim.IDLE, false);

		// Standing on the jump row always leads to the jump, whatever the intention.
		if ( this.location.gridY == JUMP_GRID_Y*this.location.side ) {
			this.turnAndJumpNow();
		}
		else if ( this.intention == Intent.DO_NOTHING )
			this.setState(St.DEFAULT);
		else if ( this.intention == Intent.CENTER_AND_ENFLAME )
		{
			if ( this.location.gridX != 0 || this.location.gridY != 0 )
				this.navigateToTarget();
			else {
				// Facing a diagonal means a TURN45 is needed to realign with an axis before
				// flaming; the XOR of side and the sign of X chooses the turning direction.
				if ( Math.abs(this.forward.x()) < 0.99 && Math.abs(this.forward.y()) < 0.99 ) {
					this.setState( St.DEFAULT );
					this.setAnim( Anim.TURN45, (this.location.side < 0) ^ this.forward.x() > 0 );
				}
				else
				{ // Flame!
					// The inferno and the flame noise start 20 after NAPALMSTART.
					this.napalmAnimationCounter = 0;
					this.alarm[A_SPAWN_INFERNO] = 20;
					this.alarm[A_INFERNAL_NOISE] = 20;
					this.setState(St.FLAMING);
					this.setAnim(Anim.NAPALMSTART, true);
					Audio.play( "flame1", this.spos(), 0.8375, null, 0.5 );
				}
			}
		}
		else if ( this.intention == Intent.CHASE_STOMP )
		{
			final GridPosDescriptor target = this.getCurrentGridTarget();
			V3D targetOffsetGrid = new V3D(target.gridX - this.location.gridX,
					target.gridY - this.location.gridY, 0);

			// A player across, with crossing allowed, starts the napalm plan at once and cancels
			// all pending alarms.
			if ( target.side != this.location.side && this.canCross() ) {
				this.resetAlarms();
				this.alarmTriggered(A_NAPALM);
			}
			else if ( this.forceStomp || (
				this.pos.distancePlane(Player.me.pos, V3D.Z) < this.xScale*US_CELL_SIZE*2 ||
				targetOffsetGrid.isZero() ) ) {
				// Stomps when forced, or when already within 30° of the player; otherwise it turns
				// first.
				V3D targetOffsetWorld = Player.me.pos.clone().sub( this.pos ).z(0);
				if ( this.forceStomp || !this.turnToDirection( targetOffsetWorld, (float)Math.PI/6 ) )
				{
					this.forceStomp = false;
					// Another forced stomp follows 240 after this one unless the alarms are reset.
					this.alarm[A_FORCESTOMP] = 4*60;
					this.setState(St.STOMPING);
					this.setAnim(Anim.STOMP, false);
				}
			} else this.navigateToTarget();
		}
		else if ( this.intention == Intent.AIM_SHOOT ) {
			assert ( this.state != St.SHOOTING );
			// Clears all tail aiming state, so each shooting phase starts straight and unbent.
			this.fireTailDAngle = this.fireTailSpAngle = this.fireTailEndHAngle = this.fireTailEndVAngle = this.fireTailAngle = 0;
			this.fireTailTimer = 0;
			this.fireTailBendiness = 0;

			this.setState(St.SHOOTING);
			this.fireTailAnim = Anim.FIRETAILSTART;
			this.setAnim( Anim.FIRETAILSTART, false );
		}
		else if ( this.intention == Intent.LINE_UP_AND_JUMP )
		{
			final GridPosDescriptor target = this.getCurrentGridTarget();
			if ( this.location.gridX != target.gridX || this.location.gridY != target.gridY )
				this.navigateToTarget();
			else this.turnAndJumpNow();
		}
		else throw new IllegalStateException("Cannot be idle with intention " + this.intention);
	}

	/**
	 * False while an inferno burns on the far side.
	 */
	private boolean canCross() {
		return !(
			(this.location.side < 0 ? this.infernoPos : this.infernoNeg) != null
		);
	}

	/**
	 * Turns to face the arena center (-Y times side) within 30°; once no turn is needed, the jump
	 * starts and numJumps counts it.
	 */
	private void turnAndJumpNow() {
		if ( !this.turnToDirection( V3D.NEG_Y.clone().multiply(this.location.side), (float)Math.PI/6 ) )
		{
			this.falling = false; this.fallInterp = 0;
			++this.numJumps;
			this.setState(St.JUMPING);
			this.setAnim(Anim.JUMP, false);
		}
	}

	/**
	 * Returns false when forward is already within angleTolerance of targetDirection. Otherwise it
	 * starts TURN45 if the gap is under the tolerance plus 45°, and TURN90 beyond that, mirrored
	 * for negative (rightward) angles, and returns true. With π/6: 20° needs no turn, 60° gives
	 * TURN45 and 80° gives TURN90. SHOOTING is kept so that the tail keeps aiming.
	 */
	private boolean turnToDirection( V3D targetDirection, float angleTolerance ) {
		double dAngle = targetDirection.angle(this.forward);
		dAngle *= Math.signum( targetDirection.dot(new V3D(-this.forward.y(), this.forward.x(), 0)) );
		if ( Math.abs(dAngle) < angleTolerance )
			return false;

		if ( Math.abs(dAngle) < angleTolerance + (float)Math.PI/4 ) {
			if ( this.state != St.SHOOTING )
				this.setState( St.DEFAULT );
			this.setAnim(Anim.TURN45, dAngle < 0);
		}
		else {
			if ( this.state != St.SHOOTING )
				this.setState( St.DEFAULT );
			this.setAnim(Anim.TURN90, dAngle < 0);
		}

		return true;
	}

	/**
	 * Makes one move toward getCurrentGridTarget. A diagonal facing is first squared up with
	 * TURN45, a target more than 46° off gets TURN90, and anything else starts a walk; a (1, 1)
	 * offset is 45° off, so the boss walks straight.
	 */
	private void navigateToTarget()
	{
		final GridPosDescriptor target = this.getCurrentGridTarget();
		V3D targetOffsetGrid = new V3D( target.gridX - this.location.gridX, target.gridY -
			this.location.gridY, 0 );
		double dAngle = targetOffsetGrid.angle( this.forward );
		dAngle *= targetOffsetGrid.dot(new V3D(-this.forward.y(), this.forward.x(), 0)) < 0 ? -1 : 1;

		if ( Math.abs(this.forward.x()) < 0.99 && Math.abs(this.forward.y()) < 0.99 ) {
			if ( this.state != St.SHOOTING )
				this.setState( St.DEFAULT );
			this.setAnim( Anim.TURN45, dAngle < 0);
		}
		else if ( Math.abs(dAngle) > (float)Math.toRadians(46) ) {
			if ( this.state != St.SHOOTING )
				this.setState( St.DEFAULT );
			this.setAnim( Anim.TURN90, dAngle < 0);
		}
		else {
			if ( this.state != St.SHOOTING )
				this.setState( St.WALKING );
			this.setAnim( Anim.WALKSTART, false );
		}
	}

	/**
	 * Owns the armature, the models and the cached bone positions, and draws the body, both skulls
	 * and the flame meshes.
	 */
	public static class Renderer extends EnemyRenderer
	{
		public final Entity entity;
		public float tailSkullAngle = 0;
		public float tailFireLit = 0;
		public float lit = 0;
		public Armature armature;
		public Model model, fireModel, tailFireModel;
		public Model skullModel1, skullModel2;
		/**
		 * Dirty flags: computeFrame and render set them, and each model is updated only just
		 * before it is used.
		 */
		boolean fireModelOutdated = false, otherModelsOutdated = false;
		boolean firstFrame = true;

		/**
		 * World positions per DBone ordinal: bonePos is the current pose and oldBonePos the one
		 * before; their difference gives the velocities used by collisions and sounds.
		 */
		final DBone[] dBones; final V3D[] oldBonePos, bonePos;

		public Renderer( final Entity entity, float[][] startingOrientation )
		{
			super(entity);
			this.entity = entity;

			// A soft copy is taken when the shared armature is already in use, so that two bosses
			// do not pose the same bones.
			this.armature = Armature.get( "daemon.bvh" );
			if ( this.armature.isInUse ) {
				this.armature = this.armature.softCopy();
			}
			this.armature.isInUse = true;
			// The master bone carries the starting orientation as a mode 3 post matrix.
			this.armature.getBone( BNAME_MASTER ).postMatrixMode = 3;
			this.armature.getBone( BNAME_MASTER ).postMatrix = startingOrientation;

			this.dBones = DBone.values();
			this.oldBonePos = new V3D[this.dBones.length];
			this.bonePos = new V3D[this.dBones.length];
			for ( int i = 0; i < this.dBones.length; ++i )
			{
				this.bonePos[i] = new V3D();
				this.computeBonePos(this.bonePos[i], this.dBones[i]);
				// Old and new start equal, so the first velocities are zero.
				this.oldBonePos[i] = this.bonePos[i].clone();
			}

			this.model = Model.getUnusedInstance( "daemon.obj", this.armature, "daemon.mtl",
				true );
			this.fireModel = Model.getUnusedInstance( "daemonFlames.obj", this.armature, null, true );
			this.fireModel.useMaterials = false;
			this.tailFireModel = Model.getUnusedInstance( "daemonTailFlames.obj", this.armature, null, true );
			this.tailFireModel.useMaterials = false;

			this.skullModel1 = StaticModel.procureStaticModel( "daemonSkull1.obj" );
			this.skullModel2 = StaticModel.procureStaticModel( "daemonSkull2.obj" );
		}

		/**
		 * Two shadows: a large one under the cross-back and a smaller one under the tail tip.
		 */
		public void createShadows()
		{
			this.entity.gameState.getWorld().shadows().addShadow( null, this.bonePos[DBone.B_CROSSBACK.ordinal()], this.entity.xScale*1.5f );
			this.entity.gameState.getWorld().shadows().addShadow( null, this.bonePos[DBone.B_TAIL5.ordinal()], this.entity.xScale*0.75f );
		}

		/**
		 * Shifts current positions into oldBonePos and recomputes them from the armature; endStep
		 * calls it once per step.
		 */
		public void updateBonePos()
		{
			for ( int i = 0; i < this.dBones.length; ++i )
			{
				this.oldBonePos[i].set(this.bonePos[i]);
				this.computeBonePos(this.bonePos[i], this.dBones[i]);
			}
		}

		/**
		 * Returns the shared armature and models to their pools, with rest pose and materials
		 * restored.
		 */
		@Override
		public void dispose() {
			this.armature.restoreRestPose();
			this.armature.isInUse = false;
			this.armature = null;
			this.model.isInUse = false;
			this.model = null;
			this.fireModel.isInUse = false;
			this.fireModel.useMaterials = true;
			this.fireModel = null;
			this.tailFireModel.isInUse = false;
			this.tailFireModel.useMaterials = true;
			this.tailFireModel = null;
			StaticModel.releaseStaticModel( this.skullModel1 );
			this.skullModel1 = null;
			StaticModel.releaseStaticModel( this.skullModel2 );
			this.skullModel2 = null;
		}

		/**
		 * World position = bone position in model units * xScale + entity position.
		 */
		private void computeBonePos(V3D buf, DBone dBone)
		{
			buf.set(this.armature.getBone(dBone.bName).currentPosition).multiply( this.entity.xScale ).add(this.entity.pos);
		}

		public void computeFrame(final int frame, final float interpolate, final boolean side) {
			this.armature.computeFrame( frame, interpolate, side );
			// Models are updated lazily before they are used.
			this.fireModelOutdated = true;
			this.otherModelsOutdated = true;
		}

		/**
		 * Draws the boss. Between steps it first writes interpolated bone positions back into the
		 * armature.
		 */
		@Override
		public void render() {
			// When the game state interpolates between steps, each bone is placed between old and
			// new and converted back to model units; the first render is left as computed.
			if ( this.entity.gameState.interp() != 1 && !this.firstFrame )
			{
				V3D tmp = new V3D();
				for ( DBone d : this.dBones ) {
					tmp.set( this.oldBonePos[d.ordinal()] );
					tmp.makeAverage(this.bonePos[d.ordinal()], this.entity.gameState.interp());
					tmp.sub(this.entity.pos).multiply( 1.0/this.entity.xScale );
					tmp.toFloat( this.armature.getBone( d.bName ).currentPosition, 0 );
				}

				this.fireModelOutdated = true;
				this.otherModelsOutdated = true;
			}
			this.firstFrame = false;

			if ( this.fireModelOutdated ) {
				this.fireModel.updateToArmature();
				this.fireModelOutdated = false;
			}
			if ( this.otherModelsOutdated ) {
				this.model.updateToArmature();
				this.tailFireModel.updateToArmature();
				this.otherModelsOutdated = false;
			}

			GL2 gl = GFX.gl;
			gl.glPushMatrix();
			gl.glTranslated( this.entity.pos.x(), this.entity.pos.y(), this.entity.pos.z() );
			gl.glScalef( this.entity.xScale, this.entity.xScale, this.entity.xScale );

			// The body's glow comes from the emission of two skin materials, scaled by lit.
			Material m1 = Mtllib.getMaterial( this.model.getMaterial(), "BrightSkin" );
			Material m2 = Mtllib.getMaterial( this.model.getMaterial(), "BorderSkin" );
			float em[] = new float[]{ 0.52548105f*this.lit, 0.559651f*this.lit, 0.554425f*this.lit, 1f };
			m1.emitColor = m2.emitColor = em;
			this.model.render();
			// Restored to black after the body is drawn, so that the glow does not persist on
			// those material objects.
			m1.emitColor = m2.emitColor = GFX.BLACK;

			gl.glPushMatrix();
			// Each skull is placed at a fixed offset in its bone's space; the tail skull also
			// tilts by tailSkullAngle, converted to degrees.
			this.armature.getBone( DBone.B_HEAD.bName ).transformTo(new float[]{0, -0.771f, 2.28092f}, null);
			this.skullModel1.render();
			gl.glPopMatrix();

			gl.glPushMatrix();
			this.armature.getBone( "Tail.005" ).transformTo( new float[]{ 0, 2.21223f, 1.51995f }, null );
			gl.glRotatef( this.tailSkullAngle*(180/(float)Math.PI), 1, 0, 0 );
			this.skullModel2.render();
			gl.glPopMatrix();

			// First flame pass: the texture env takes RGB from the current colour and alpha as
			// colour alpha times texture alpha, with depth writes off so that the flames do not
			// hide each other.
			gl.glDisable( GL2.GL_CULL_FACE );
			gl.glDisable( GL2.GL_LIGHTING );
			gl.glEnable( GL2.GL_ALPHA_TEST ); gl.glAlphaFunc( GL2.GL_GREATER, 0 );
			this.entity.tex.enable( (int)this.entity.image );
			gl.glTexEnvi( GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_COMBINE );
			gl.glTexEnvi( GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_RGB, GL2.GL_REPLACE );
			gl.glTexEnvi( GL2.GL_TEXTURE_ENV, GL2.GL_SRC0_RGB, GL2.GL_PREVIOUS );
			gl.glTexEnvi( GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_RGB, GL2.GL_SRC_COLOR );
			gl.glTexEnvi( GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_ALPHA, GL2.GL_MODULATE );
			gl.glTexEnvi( GL2.GL_TEXTURE_ENV, GL2.GL_SRC0_ALPHA, GL2.GL_PREVIOUS );
			gl.glTexEnvi( GL2.GL_TEXTURE_ENV, GL2ES1.GL_SRC1_ALPHA, GL2.GL_TEXTURE );
			gl.glTexEnvi( GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND1_ALPHA, GL2.GL_SRC_ALPHA );
			gl.glDepthMask( false );
			float[] c = Calc.toFloat(0x75FFBF);
			c[3] = 0.5f*this.lit;
			gl.glColor4fv( c, 0 );
			this.fireModel.render();
			gl.glDepthMask( true );

			// Second pass: additive blending of the body flames at half lit, and the tail flames
			// at tailFireLit.
			gl.glTexEnvi( GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE );
			BlendMode.ADD.set();
			gl.glColor4f( 1, 1, 1, 0.5f*this.lit );
			this.fireModel.render();
			gl.glColor4f( 1, 1, 1, this.tailFireLit );
			this.tailFireModel.render();

			// Restores the alpha, lighting, culling, blend, colour and texture state set above.
			gl.glDisable( GL2.GL_ALPHA_TEST );
			gl.glAlphaFunc( GL2.GL_GEQUAL, 1 );

			gl.glEnable( GL2.GL_LIGHTING );
			gl.glEnable( GL2.GL_CULL_FACE );
			gl.glPopMatrix();
			BlendMode.NORMAL.set(); gl.glColor3f( 1, 1, 1 ); GFX.texDisable();
		}
	}

	@Override
	public void render()
	{
		// From frame 72 of DIE, the boss is drawn only when Scene.blink is nonzero, so it
		// flickers.
		if ( this.state == St.DYING && this.frame >= Anim.DIE.start+72 && Scene.blink == 0 )
			return;
		this.ren.render();
	}

	/**
	 * Takes damage and always reports a hit. On the ledge it plays the damage reaction and may die
	 * there; reaching the threshold schedules the climb.
	 */
	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage,
			V3D impulse, double multiplicator) {
		this.life -= damage;

		if ( this.anim == Anim.LEDGE || this.anim == Anim.LEDGEDAMAGE ) {
			this.setAnim( Anim.LEDGEDAMAGE, this.mirror );
			if ( this.life <= 0 )
				this.despawn();
		}
		// Life 40 at the dunk gives a threshold of 25, so three hits of 5 arm A_CLIMB to fire on
		// the next count.
		if ( this.life >= 0 && this.life <= this.lifeThreshold && this.intention != Intent.CLIMB_LEDGE ) {
			this.alarm[A_CLIMB] = 1;
		}

		return AttackTarget.Hit.TRUE;
	}

	/**
	 * Starts the death: drops the aux target, despawns minions, fades the music, halves Scene.time
	 * and plays DIE. It requires target to be non-null; both callers run only after a failed jump
	 * has created one.
	 */
	private void despawn() {
		this.target.destroy();
		this.target = null;
		if ( Overlay.boss == this )
			Overlay.boss = null;
		for ( Minion m : this.minions )
			m.despawn();
		Audio.stopMusic( 120 );
		Scene.time = 0.5f;
		this.resetAlarms();
		this.setIntention( Intent.DO_NOTHING );
		this.setState( St.DYING );
		this.setAnim( Anim.DIE, this.mirror );
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return this.life;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return MAX_LIFE;
	}

	@Override
	public void unassignLight(int index) {
		assert ( index == this.myLight );
		this.myLight = -1;
	}

	/**
	 * The light sits 0.717 model units along the cross-back bone's Z axis, scaled and moved to
	 * world space like the bone positions.
	 */
	@Override
	public void getLightVector(float[] lightVector, int lightIndex) {
		assert ( lightIndex == this.myLight );
		Bone bon = this.ren.armature.getBone( DBone.B_CROSSBACK.bName );
		V3F position = new V3F(bon.currentPosition, 0);
		final float dz = 0.717f;
		position.add( dz*bon.units[0][2], dz*bon.units[1][2], dz*bon.units[2][2] );
		position.multiply( this.xScale );
		position.add( (float)this.pos.x(), (float)this.pos.y(), (float)this.pos.z() );
		position.toFloat( lightVector, 0 );
	}

	@Override
	public Double getGround(V3D position) {
		return null;
	}

	/**
	 * Tests the entity against every body shape: 18 capsules from couples, a torso capsule between
	 * offset hip and back points, and balls for the head and tail tip, each moving with its bone's
	 * last step. The non-short-circuit |= makes every shape run even after one reports contact.
	 */
	@Override
	public boolean testCollision(SphereEntity entity, V3D atPos, byte passIndex) {
		V3D[] bonePos = this.ren.bonePos;
		V3D[] oldBonePos = this.ren.oldBonePos;
		DBone[] dBones = this.ren.dBones;

		boolean r = false;
		V3D s1 = new V3D(), s2 = new V3D();

		for ( int i = 0; i < DBone.couples.length; i += 2 )
		{
			int b1 = DBone.couples[i].ordinal(), b2 = DBone.couples[i+1].ordinal();
			s1.set(bonePos[b1]).sub(oldBonePos[b1]);
			s2.set(bonePos[b2]).sub(oldBonePos[b2]);
			r |= entity.collisionRoundedCylinder( this, atPos, bonePos[b1], s1, dBones[b1].envelopeSize*this.xScale,
				bonePos[b2], s2, dBones[b2].envelopeSize*this.xScale, 0, -1, true, passIndex );
		}

		// Torso capsule with radii of 0.35 and 0.4 cells, its ends offset along the hip's and
		// back's Y and Z axes.
		int b1 = DBone.B_HIP.ordinal(), b2 = DBone.B_BACK.ordinal();
		s1.set(bonePos[b1]).sub(oldBonePos[b1]);
		s2.set(bonePos[b2]).sub(oldBonePos[b2]);

		float[][] u1 = this.ren.armature.getBone( DBone.B_HIP.bName ).units;
		float[][] u2 = this.ren.armature.getBone( DBone.B_BACK.bName ).units;

		final float dy1 = this.xScale*0.15658f, dz1 = this.xScale*-0.09356f;
		V3D p1 = bonePos[b1].clone().add( dy1*u1[0][1], dy1*u1[1][1], dy1*u1[2][1] ).add( dz1*u1[0][2], dz1*u1[1][2], dz1*u1[2][2] );
		final float dy2 = this.xScale*-0.24743f, dz2 = this.xScale*-0.02307f;
		V3D p2 = bonePos[b2].clone().add( dy2*u2[0][1], dy2*u2[1][1], dy2*u2[2][1] ).add( dz2*u2[0][2], dz2*u2[1][2], dz2*u2[2][2] );

		final float r1 = this.xScale*0.35f;
		final float r2 = this.xScale*0.4f;

		r |= entity.collisionRoundedCylinder( this, atPos, p1, s1, r1, p2, s2, r2, 0, -1, true, passIndex );

		// Head ball with a radius of 0.55 cells, offset along the head's Y and Z axes.
		int headIdx = DBone.B_HEAD.ordinal();
		s1.set(bonePos[headIdx]).sub(oldBonePos[headIdx]);

		final float[][] headUnits = this.ren.armature.getBone( DBone.B_HEAD.bName ).units;

		final float headDy = this.xScale*-0.14344f, headDz = this.xScale*0.3893f;
		V3D headPos = bonePos[headIdx].clone().add( headDy*headUnits[0][1], headDy*headUnits[1][1], headDy*headUnits[2][1] ).add( headDz*headUnits[0][2], headDz*headUnits[1][2], headDz*headUnits[2][2] );
		final float headR = this.xScale*0.55f;

		r |= entity.collisionBall( this, atPos, headPos, headR, s1, null, true, 0, -1, null, 0, true, (byte)0, passIndex );

		int tailIdx = DBone.B_TAIL5.ordinal();
		s1.set(bonePos[tailIdx]).sub(oldBonePos[tailIdx]);

		final float[][] tailUnits = this.ren.armature.getBone( DBone.B_TAIL5.bName ).units;

		final float tailDy = this.xScale*0.27f, tailDz = this.xScale*0.03688f;
		V3D tailPos = bonePos[tailIdx].clone().add( tailDy*tailUnits[0][1], tailDy*tailUnits[1][1], tailDy*tailUnits[2][1] ).add( tailDz*tailUnits[0][2], tailDz*tailUnits[1][2], tailDz*tailUnits[2][2] );
		final float tailR = this.xScale*0.3f;

		r |= entity.collisionBall( this, atPos, tailPos, tailR, s1, null, true, 0, -1, null, 0, true, (byte)0, passIndex );

		return r;
	}

	/**
	 * The bounds of the whole arena box around arenaCenter, not of the body.
	 */
	@Override
	public double getMinimumX() {
		return this.arenaCenter.x() - US_ARENA_SIZE_X*this.xScale;
	}

	@Override
	public double getMinimumY() {
		return this.arenaCenter.y() - US_ARENA_SIZE_Y*this.xScale;
	}

	@Override
	public double getMinimumZ() {
		return this.arenaCenter.z() - US_ARENA_SIZE_Z*this.xScale;
	}

	@Override
	public double getMaximumX() {
		return this.arenaCenter.x() + US_ARENA_SIZE_X*this.xScale;
	}

	@Override
	public double getMaximumY() {
		return this.arenaCenter.y() + US_ARENA_SIZE_Y*this.xScale;
	}

	@Override
	public double getMaximumZ() {
		return this.arenaCenter.z() + US_ARENA_SIZE_Z*this.xScale;
	}

	@Override
	public Obstruction getObstruction() {
		return Obstruction.NEAR_OR_FAR;
	}

	@Override
	public void setObstruction(Obstruction obs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isNonTerrain() {
		return true;
	}

	@Override
	public boolean hasDoubleSidedFaces() {
		return false;
	}

	/**
	 * A grid cell: side is -1 or 1, and gridX and gridY are cell offsets from that side's grid
	 * center, truncated to bytes.
	 */
	class GridPosDescriptor {
		byte side, gridX, gridY;

		public GridPosDescriptor(int side, int gridX, int gridY) {
			this.side = (byte)side;
			this.gridX = (byte)gridX;
			this.gridY = (byte)gridY;
		}
	}
}
