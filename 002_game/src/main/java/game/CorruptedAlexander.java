/*
 * Runs a boss enemy that fights inside a rectangular courtyard centred on its spawner's position,
 * 992 units either side in x and 768 in y. Each step, phases() picks behaviour (walking an
 * ellipse, melee and summon specials, teleport-and-charge big beams, escape, death) and anims()
 * advances the matching animation frames, firing beams, grenades and guns when given frames are
 * crossed. setPhase, setAnim and setState call one another, so ending an animation moves the phase
 * on. Damage in hit() drives the fight: every BEAM_LIFE_INTERVAL of lost life forces a big beam,
 * and zero life starts the timed death sequence that reports back to the spawner.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.esoteric.DataMarker;
import game.esoteric.scenarios.CorruptedAlexanderImpl;
import game.particles.Explosion;

import graphics.GFX;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.DestructionListener;
import mechanics.PonyData;
import mechanics.books.DocumentSpecifier;
import mechanics.editor.Placeable;

import util.Calc;
import util.V3D;

public class CorruptedAlexander extends EnemyPony implements AttackTarget.Target, DestructionListener
{	
	
	/**
	 * Indices into the inherited alarm array; alarmTriggered dispatches on them when a slot fires.
	 */
	private static final byte
			A_CHARGEBEAM = 0,
			A_FIREBEAM = 1,
			A_LAUNCHGRENADE = 2,
			A_SPAWNGUN = 3,
			A_DIE = 4,
			A_THROW = 5;
	
	/**
	 * Life lost between forced big beams; also the step size of difficulty03.
	 */
	private static final int BEAM_LIFE_INTERVAL = 24;
	/**
	 * WALK_H_R and WALK_V_R are the x and y radii of the walking ellipse around the courtyard
	 * centre; WALK_F_IN is the wall margin used for uppercuts and for refusing dodges toward a
	 * wall.
	 */
	private static final double	WALK_F_IN = 160.0,
								WALK_F_MUL = 0.75,
								WALK_H_R = 584.0,
								WALK_V_R = 416.0;
	
	/**
	 * Scripted animation ranges as frame offsets added to START_FRAME_MELINDA; NULL means no
	 * scripted animation is playing.
	 */
	public static enum Anim
	{
		NULL (0, 0),
		HORIZONTAL_SWIPE (850, 970),
		UPPERCUT_BEGIN (970, 986),
		UPPERCUT_END (986, 1060),
		FIRE_BEAM_BEGIN (1060, 1150),
		FIRE_BEAM_MID (1150, 1165),
		FIRE_BEAM_END (1165, 1225),
		STAND_WALK (1226, 1242),
		WALK_LOOP (1242, 1274),
		SUMMON (1275, 1350),
		DIE (1350, 1358);

		public final short start, end;
		Anim (int start, int end)
		{
			this.start = (short)start;
			this.end = (short)end;
		}
	}
	public static enum Phase
	{
		SOMETHING, DO_NOTHING, WALK, ATTACK, SUMMON_MISSILES, SUMMON_GUN, UPPERCUT, HORIZONTAL_SWIPE, BIGBEAM, DIE
	}

	final float	maxLife = 88;
	float		life = maxLife;
	/**
	 * Life threshold at which hit() forces the next big beam; lowered by BEAM_LIFE_INTERVAL each
	 * time it is crossed, giving 64, 40 and 16.
	 */
	float 		nextBeamLife = maxLife - BEAM_LIFE_INTERVAL;
	/**
	 * Charge ticks counted by the A_CHARGEBEAM alarm; the beam fires when it reaches the mode's
	 * maximum.
	 */
	byte		beamCharge = 0;
	final CorruptedAlexanderImpl spawner;
	
	boolean walkCounterClockwise = false;
	double targetWalkingDirection = -1;
	
	/**
	 * Big-beam wind-up progress from 0 to 1; it bends the head sweep in step() and must reach 1
	 * before FIRE_BEAM_MID may end.
	 */
	float	bigBeamProg = 0;
	Melinda.HornMagic	hornMagic = new Melinda.HornMagic();
	boolean		mustEscape = false;
	LinkedList<Grenade>	grenades = new LinkedList<>();
	BigBeam 	beam = null;
	ArrayList<AngelGun>	guns = new ArrayList<>(2);
	Phase lastSpecial = null;
	long attackTimer = 0;
	
	/**
	 * While non-null the boss is travelling by teleport: phases and animations pause, hits are
	 * shielded and collisions are ignored.
	 */
	TransportationBlob tpBlob = null;
	/**
	 * Block index whose fixed facing is used on teleport arrival, or -1 to face the player
	 * instead.
	 */
	int tpBlockIndex = -1;
	/**
	 * Block used by the previous big beam so consecutive beams pick the alternative block; reset
	 * to -1 by any other phase.
	 */
	int lastBeamBlockIndex = -1;
	/**
	 * Number of extra big beams chained before escaping; raising it also shortens each charge.
	 */
	int bigBeamSequence = 0;

	Anim		anim;
	Phase		phase;
	
	DocumentSpecifier doc;
	
	
	/**
	 * Starts with phase DO_NOTHING and then calls setPhase(WALK), so the WALK entry logic runs at
	 * spawn: the boss overlay is claimed, boss music starts, doors lock and the gun alarm is
	 * armed.
	 */
	public CorruptedAlexander (V3D pos, CorruptedAlexanderImpl spawner)
	{
		super(pos, PonyData.CORRUPTED_ALEXANDER_A);
		this.setOrientation(V3D.NEG_X, V3D.Z, true);
		// Draw depth is one step past the player's.
		this.setDepth(Player.me.getDepth() + 1);
		this.spawner = spawner;
		this.enableBloodDecal();
		this.bloody = 0.67f;
		
		World.me.addCollisionListener(this);
		AttackTarget.add(this);
		doc = new DocumentSpecifier("ThePast", "ThePast1");
		// An editor object with this name, if it is a DataMarker, has its data parsed over the
		// default document specifier; a parse failure only prints the trace and keeps the
		// defaults.
		Placeable docObj = WorldEditor.me.getObject("alexanderDocumentOverride");
		if (docObj instanceof DataMarker)
		{
			try
			{
				DocumentSpecifier.SERIALIZER.read(Calc.stringInputStream(((DataMarker)docObj).getData()), doc);
			}
			catch (IOException err)
			{
				err.printStackTrace();
			}
		}

		World.me.setRain(0.25f);
		
		this.throttle = 0;
		this.anim = Anim.NULL;
		this.phase = Phase.DO_NOTHING;
		this.setPhase(Phase.WALK);
		
		this.armored = 2;
	}
	
		
		
	@Override
	public void alarmTriggered (int index)
	{
		// Charging repeats itself: each tick plays a rising sound and re-arms after T steps. With
		// 7 ticks and difficulty 0, tick 0 gives ch=0 and T=11, while tick 6 gives ch=1 and
		// T=(short)(11/2-1)=4, after which the count reaches 7 and the fire alarm is set to 2*T=8.
		if (index == A_CHARGEBEAM)
		{
			final int MAX_BEAM_CHARGE = (ExtrasManager.me.isHardMode() ? 5 : 7);
			float ch = (float)this.beamCharge / (MAX_BEAM_CHARGE - 1) * (1 + difficulty03() / 3.0f);
			Audio.play("charge2", pos.clone().makeAverage(Camera.me.pos, 0.75), 0.15 + 0.05*ch, speed, 1 + 3*ch);
			++this.beamCharge;
			short T = (short)(11.0 / (1 + ch) - ch);
			if (this.beamCharge < MAX_BEAM_CHARGE)
				this.alarm[A_CHARGEBEAM] = T;
			else
				this.alarm[A_FIREBEAM] = (short)(2*T);
		}
		else if (index == A_FIREBEAM)
		{
			//FIRE THE GODDAMN BEAM!
			Audio.stop("charge2");
			Audio.play("bigbeam", pos.clone().makeAverage(Camera.me.pos, 0.75), 1, speed, 0.975 + Math.random()*0.05);
			this.beamCharge = 0;
			// The beam's duration argument shrinks with difficulty and chain length:
			// 65+15*(3-0-0)=110 steps at difficulty 0 on the first beam, 65 at difficulty 3.
			this.beam = new BigBeam(this.pos.clone(), this.pos, 8, false, V3D.ZERO,
					96, new float[]{0.875f, 0.15f, 0.75f, 1}, 12, 65 + 15*(3 - difficulty03 () - this.bigBeamSequence), 15, this);
			this.beam.addDestructionListener(this);
		}
		else if (index == A_LAUNCHGRENADE)
		{
			if (!this.grenades.isEmpty())
			{
				// Grenades launch from the front of the list, and the index used is the count left
				// after removal, which matches the index adjustGrenades gave this grenade while it
				// was first in the list.
				Grenade g = this.grenades.removeFirst();
				int gIndex = this.grenades.size();
				V3D tPos = this.getGrenadeTarget(gIndex);
				// A ground height of -Double.MAX_VALUE counts as no landing spot, so the grenade
				// explodes in place instead.
				if (tPos.z() > -Double.MAX_VALUE)
					g.launch(tPos, this.grenadeLaunchSpeed(gIndex), gIndex);
				else g.explode();
			}
			if (!this.grenades.isEmpty())
			{
				// Re-arms in bursts of three: 2 steps between grenades and a 15-step pause
				// whenever the remaining count is a multiple of 3.
				if (this.grenades.size() % 3 == 0)
					this.alarm[A_LAUNCHGRENADE] = 15;
				else
					this.alarm[A_LAUNCHGRENADE] = 2;
			}
		}
		else if (index == A_SPAWNGUN)
		{
			V3D gp = this.pos.clone().add(0, 0, 64);
			AngelGun gun = new AngelGun(gp, false, (short)0);
			gun.addDestructionListener(this);
			// A first gun spawned below half life schedules a second one 43 steps later.
			if (this.guns.isEmpty() && this.life < 0.5f * this.maxLife)
				this.alarm[A_SPAWNGUN] = 43;
			this.guns.add(gun);
		}
		else if (index == A_DIE)
		{
			this.destroy();
			// Restores normal time after the slow motion started by the DIE phase.
			Scene.time = 1;
			spawner.bossDied(this);
		}
		else if (index == A_THROW)
			new DocumentThrown(pos, doc.bookKey, doc.pageKey, 44);
	}
	
	/**
	 * Places grenade i on rings of three around the player: ring i/3 has radius 9+27*(i/3) and
	 * each ring is turned a further sixth of a turn. For i=4, r=36 and a=2π(4/3+1/6)=3π. The point
	 * is clamped 8 units inside the courtyard and dropped onto the ground.
	 */
	private V3D getGrenadeTarget (int i)
	{
		double r = 9 + (i / 3) * 3*9;
		double a = 2*Math.PI*(i/3.0 + (i/3/6.0));
		V3D ret = Player.me.pos.clone().add(r*Math.cos(a), -r*Math.sin(a), 0);
		ret.p[0] = Calc.limit(ret.p[0], spawner.getSpawner().pos.x() - 992.0 + 8,
				spawner.getSpawner().pos.x() + 992.0 - 8);
		ret.p[1] = Calc.limit(ret.p[1], spawner.getSpawner().pos.y() - 768.0 + 8,
				spawner.getSpawner().pos.y() + 768.0 - 8);
		ret.p[2] = World.me.getGround(ret, getSectionMask());
		return ret;
	}
	/**
	 * Later indices launch slower: i=0 gives 12, i=8 gives 10.
	 */
	private double grenadeLaunchSpeed (int i)
	{
		return 10 + (8 - i) / 4.0;
	}
	
	
	/**
	 * Casts a ray from base along offset and returns where it first meets a courtyard wall, taking
	 * the smaller of the x and y wall parameters. From the centre with offset (1,0) it returns the
	 * centre plus (992,0). A zero horizontal offset returns the zero vector, and single-axis
	 * offsets avoid dividing by zero.
	 */
	private V3D getCourtyardEdge (V3D base, V3D offset)
	{
		final double T = 1.0e-8;
		if (Math.abs(offset.x()) < T && Math.abs(offset.y()) < T)
			return V3D.ZERO.clone();
		
		V3D center = spawner.getSpawner().getPosition();
		double	west = center.x() - 992.0,
				east = center.x() + 992.0,
				north = center.y() - 768.0,
				south = center.y() + 768.0;
		
		double yTarget = (offset.y() < 0 ? north : south);
		double m;
		if (Math.abs(offset.x()) < T)
			m = (yTarget - base.y()) / offset.y();
		else
		{
			double xTarget = (offset.x() < 0 ? west : east);
			if (Math.abs(offset.y()) < T)
				m = (xTarget - base.x()) / offset.x();
			else 
				m = Math.min((yTarget - base.y()) / offset.y(), (xTarget - base.x()) / offset.x());
		}
		return base.clone().add(offset, m);
	}
	
	
	
	
	@Override
	public void step ()
	{
		if (this.phase == Phase.DIE)
			this.setMood(Mood.AGGRAVATED, false);
		else if (this.stunTimer > 0)
			this.setMood(Mood.HURT, false);
		else
			this.setMood(Mood.TIRED, false);
		
		// While teleporting, phase and animation logic is skipped; once the blob covers the boss
		// or arrives, the boss is turned to face the player or the outward angle of the target
		// block, 225° plus 90° per index.
		if (this.tpBlob == null)
		{
			this.phases();
			this.anims();
		}
		else if (this.tpBlob.cover >= 1 || this.tpBlob.reachedTarget)
		{
			if (this.tpBlockIndex == -1)
				this.setOrientation(Player.me.pos.clone().sub(this.pos).normalize(), V3D.Z, true);
			else
			{
				double a = Calc.toRad(225 + 90 * tpBlockIndex);
				this.setOrientation(new V3D(Math.cos(a), -Math.sin(a), 0), V3D.Z, true);
			}
		}
		
		// During the death countdown an explosion is spawned on even alarm values, and over the
		// last 30 steps the overlay's white value moves from 0 at 30 to -0.25 at 0.
		if (this.alarm[A_DIE] > 0)
		{
			if (this.alarm[A_DIE] % 2 == 0)
				new Explosion(this.pos.clone().add(this.z, 16).add(V3D.unitRandom(), 32), 1, true);
			if (this.alarm[A_DIE] < 30)
				Overlay.me.white = -0.25f + 0.25f * (float)Math.pow(alarm[A_DIE] / 30.0, 3);
		}
		

		// Beam, guns and grenades are aimed from the current pose before super.step moves the
		// body.
		this.adjustBeam();
		this.adjustGuns();
		this.adjustGrenades();
		AttackTarget.collisions(this);
		
		super.step();
		
		if (this.isFireBeam (this.anim))
		{
			// Weighted blend of the current head yaw toward a target angle in radians (0.017453292
			// is π/180), sweeping from 65° to -65° as bigBeamProg goes 0 to 1; the blend quickens
			// from 5:1 at prog 0 to 1:1 at prog 1.
			this.headRotZ = (this.headRotZ * (5 - bigBeamProg*4) + 0.017453292f * (65 - 130*bigBeamProg)) / (6 - 4*bigBeamProg);
			this.lookAt.set(Player.me.pos.clone());
			this.rotateHead(0, 0, this.headRotZ, this.mirror);
			this.lookAt(lookAt);
		}
		else
			this.primitiveLookAt(Player.me.pos, this.anim != Anim.NULL && !this.isWalkingAnim() && this.anim != Anim.UPPERCUT_BEGIN);
	}
	
	private boolean isFireBeam (Anim a)
	{
		if (a==Anim.FIRE_BEAM_BEGIN || a==Anim.FIRE_BEAM_MID || a==Anim.FIRE_BEAM_END)
			return true;
		else
			return false;
	}
	/**
	 * Rebuilds the beam each step from the head's basis rows, so the beam follows the head's
	 * rotation. During big beams and swipes the direction is flattened to horizontal, and the big
	 * beam's origin scale grows with its age to at most 4 at age 60. The far end is the courtyard
	 * wall hit along that direction.
	 */
	private void adjustBeam ()
	{
		if (this.beam == null)
			return;
		
		final float HORN_DIR_DY = -0.5811349f;
		final float HORN_DIR_DZ = 0.77889585f;
		V3D dir = new V3D( HORN_DIR_DY*this.head.units[0][1],
				HORN_DIR_DY*this.head.units[1][1],
				HORN_DIR_DY*this.head.units[2][1]).
				add(		HORN_DIR_DZ*this.head.units[0][2],
				HORN_DIR_DZ*this.head.units[1][2],
				HORN_DIR_DZ*this.head.units[2][2]);
				
		if (this.isFireBeam(this.anim) || this.anim == Anim.HORIZONTAL_SWIPE)
			dir.z(0).normalize();
		float s;
		if (this.isFireBeam(this.anim))
			s = 1 + Math.min(3, this.beam.age / 20.0f);
		else
			s = 1;
		this.beam.startPos.set(this.pos).add(new V3D(this.head.getPositionFor(new float[]{0f, -1.5086205f, 3.5887365f}), 0),
				this.scale * s);
		this.beam.pos.set(this.getCourtyardEdge(this.beam.startPos, dir));
	}
	private void phases ()
	{
		// targetVector is cleared every step, so only the branch below that sets it steers during
		// this step.
		this.targetVector.set(V3D.ZERO);
		if (this.phase == Phase.DO_NOTHING)
		{
			if (this.mustEscape)
			{
				// After a big beam, another is chained while the chain count stays below
				// difficulty03; otherwise the boss goes back to walking and escapes.
				++this.bigBeamSequence;
				if (this.bigBeamSequence < difficulty03 ())
					this.setPhase(Phase.BIGBEAM);
				else
				{
					this.setPhase(Phase.WALK);
					//move in 90° steps between the quadrants of the courtyard
					byte qx = (byte)Math.signum(this.pos.x() - this.spawner.getSpawner().pos.x());
					byte qy = (byte)Math.signum(this.pos.y() - this.spawner.getSpawner().pos.y());
					// Quadrant numbering relative to the centre: negative y gives 0 for x≥0 and 1
					// for x<0; non-negative y gives 2 for x<0 and 3 otherwise. The opposite
					// quadrant is (index+2)%4.
					int quadrantIndex;
					if (qy < 0)
						quadrantIndex = (qx >= 0 ? 0 : 1);
					else
						quadrantIndex = (qx < 0 ? 2 : 3);
					
					if (Math.signum(Player.me.pos.x() - this.spawner.getSpawner().pos.x()) == qx &&
							Math.signum(Player.me.pos.y() - this.spawner.getSpawner().pos.y()) == qy)
					{
						//player is in the same quadrant; teleport to opposite block instead
						
						int escapeIndex = (quadrantIndex + 2) % 4;
						double escapeAngle = Calc.toRad(225 + 90 * escapeIndex);
						V3D tp = this.spawner.blocks[escapeIndex].pos.clone().
								add(WALK_H_R*Math.cos(escapeAngle), -WALK_V_R*Math.sin(escapeAngle), 128);
						
						// The teleport point starts 128 above the block's offset point, then drops
						// to the ground plus the standard radius.
						tp.z(World.me.getGround(tp, this.getSectionMask()) + this.stdRadius);
						this.targetVector.set(V3D.ZERO);
						
						this.tpBlockIndex = escapeIndex;
						this.tpBlob = new TransportationBlob(this, tp);
						this.tpBlob.addDestructionListener(this);
					}
					else //escape by walking away
					{
						double escapeAngle = Calc.toRad(225 + 90 * quadrantIndex); //dead center point of quadrant
						this.targetVector.set(Math.cos(escapeAngle), -Math.sin(escapeAngle), 0);
						// The escape dodge speeds up with difficulty, e.g. 2.0 at difficulty 3;
						// targetVector is only needed during the dodge() call and is cleared
						// afterwards.
						this.dodgeSpeedMultiplier = 1 + difficulty03()/3.0f;
						this.dodge(false);
						this.targetVector.set(V3D.ZERO);
					}
					
					this.mustEscape = false;
					this.bigBeamSequence = 0;
				}
			}
		}
		else if (this.phase == Phase.ATTACK)
		{
			this.turningOnly = false;
			// After 60 steps of normal attacks, once grounded and idle, a special is chosen:
			// uppercut within WALK_F_IN of a wall (bounds shrunk by the radius), a gun if the
			// player is over 112 above with fewer than two guns and no gun alarm pending,
			// otherwise missiles and swipe alternate through lastSpecial.
			if (this.attackTimer > 60 && !this.isInAir() && !this.isAttacking())
			{
				//uppercut when close to a wall, summon a gun when the player is high above,
				//otherwise alternate between missiles and horizontal swipe
				
				double west = this.spawner.getSpawner().pos.x() - 992.0 + this.radius;
				double east = this.spawner.getSpawner().pos.x() + 992.0 - this.radius;
				double north = this.spawner.getSpawner().pos.y() - 768.0 + this.radius;
				double south = this.spawner.getSpawner().pos.y() + 768.0 - this.radius;
				double distToWall = Math.min (Math.min(this.pos.x() - west, east - this.pos.x()),
						Math.min(this.pos.y() - north, south - this.pos.y()));
				
				if (distToWall < WALK_F_IN)
					this.setPhase(Phase.UPPERCUT);
				else if (Player.me.pos.z() > this.pos.z() + 112 && this.guns.size() < 2 && this.alarm[A_SPAWNGUN] <= 0)
					this.setPhase(Phase.SUMMON_GUN);
				else if (this.lastSpecial == Phase.SUMMON_MISSILES)
					this.setPhase(Phase.HORIZONTAL_SWIPE);
				else
					this.setPhase(Phase.SUMMON_MISSILES);
			}
			else
			{
				this.dodgeSpeedMultiplier = 1;
				this.autoAttack();
				this.autoDodge();
			}
			
			++this.attackTimer;
		}
		else if (this.phase == Phase.UPPERCUT)
		{
			if (this.idle && !this.isInAir() && this.anim == Anim.NULL)
				this.setAnim(Anim.UPPERCUT_BEGIN);
		}
		else if (this.phase == Phase.HORIZONTAL_SWIPE)
		{
			if (this.idle && !this.isInAir() && this.anim == Anim.NULL)
			{
				// Turns in place until the player lies within 60° of the facing (cos 60° = 0.5),
				// then swings toward the side given by the sign along vY.
				V3D dir = new V3D().setFromToOrthogonal(this.pos, Player.me.pos, this.vZ).normalize();
				if (this.vX.dot(dir) < Math.cos(Calc.toRad(60)))
				{
					this.turningOnly = true;
					this.targetVector.set(dir);
				}
				else
				{
					this.mirror = dir.dot(this.vY) > 0;
					this.setAnim(Anim.HORIZONTAL_SWIPE);
				}
			}
		}
		else if (this.phase == Phase.BIGBEAM)
		{
			if (this.idle && !this.isInAir() && this.anim == Anim.NULL)
			{
				// Charging starts 12 steps after the wind-up animation begins; the chain is
				// continued by alarmTriggered.
				this.beamCharge = 0;
				this.alarm[A_CHARGEBEAM] = 12;
				this.setAnim(Anim.FIRE_BEAM_BEGIN);
			}
		}
		else if (this.phase == Phase.SUMMON_MISSILES || this.phase == Phase.SUMMON_GUN)
		{
			if (this.idle && !this.isInAir() && this.anim == Anim.NULL)
			{
				//spawn an angel gun or a grid of grenades
				this.setAnim (Anim.SUMMON);
			}
		}
		else if (this.phase == Phase.WALK)
		{
			//walk along an ellipse around the courtyard center
			this.turningOnly = true;
			
			// Angles are taken after dividing by the ellipse radii so positions on the ellipse map
			// to even angles. The walking sense is only reset when the player is between 45° and
			// 135° away, and the target is 5° further along the ellipse.
			double currentD = Calc.dir(0, 0,
					(this.pos.x() - this.spawner.getSpawner().pos.x()) / WALK_H_R,
					(this.pos.y() - this.spawner.getSpawner().pos.y()) / WALK_V_R);
			double playerD = Calc.dir(0, 0,
					(Player.me.pos.x() - this.spawner.getSpawner().pos.x()) / WALK_H_R,
					(Player.me.pos.y() - this.spawner.getSpawner().pos.y()) / WALK_V_R);
			double diff = Calc.dirDiff(playerD, currentD);
			if (Math.abs(diff) > Calc.toRad(45) && Math.abs(diff) < Calc.toRad(135))
				this.walkCounterClockwise = (diff >= 0);
			
			double targetD = currentD + Calc.toRad(5) * (this.walkCounterClockwise ? 1 : -1);
			double targetX = this.spawner.getSpawner().pos.x() + WALK_H_R * Math.cos(targetD);
			double targetY = this.spawner.getSpawner().pos.y() - WALK_V_R * Math.sin(targetD);
			this.targetWalkingDirection = Calc.dir(this.pos.x(), this.pos.y(), targetX, targetY);
			
			V3D tv = this.getWalkTargetVector();
			// Facing more than 30° off the walk direction stops the walk cycle and turns in place
			// once the blend (interp) finishes; otherwise an idle state 0 starts the walk.
			if (tv.dot(this.vX) < Math.cos(Calc.toRad(30)))
			{
				if (this.isWalkingAnim())
				{
					this.interp = 0;
					this.setState(0);
				}
				
				if (this.interp >= 1)
					this.targetVector.set(tv);
			}
			else
			{
				if (this.state == 0)
					this.setAnim(Anim.STAND_WALK);
			}
		}
	}
	private void setPhase (Phase p)
	{
		// The phase is assigned before the animation is cleared, so transitions in setAnim
		// triggered by that clearing see the new phase.
		this.phase = p;
		if (this.anim != Anim.NULL)
		{
			this.interp = 0;
			this.setState(0);
		}
		// The first non-idle phase takes over the boss overlay, starts the music and locks doors
		// and save points; DIE releases them.
		if (p != Phase.DO_NOTHING && p != Phase.SOMETHING && p != Phase.DIE && Overlay.boss != this)
		{
			Audio.playMusic(1, 30, 0.875, "Heaven/Heaven0.ogg", "Heaven/Heaven1.ogg");
			Overlay.boss = this;
			World.me.setAllDoorsLocked(true);
			World.me.setAllSavePointsDisabled(true);
		}
		if (p == Phase.UPPERCUT || p == Phase.SUMMON_MISSILES || p == Phase.HORIZONTAL_SWIPE) //important ones not following another phase
			this.dodgeIfClose();
		if (p == Phase.SUMMON_MISSILES || p == Phase.HORIZONTAL_SWIPE)
			this.lastSpecial = p;
		if (p == Phase.WALK)
		{
			// Each entry into WALK reverses the walking sense, though the WALK logic in phases()
			// may set it again.
			this.walkCounterClockwise = !this.walkCounterClockwise;
			this.alarm[A_SPAWNGUN] = 30;
		}
		else
			this.alarm[A_SPAWNGUN] = 0;
		if (p == Phase.ATTACK)
			this.attackTimer = 0;
		if (p == Phase.BIGBEAM)
		{
			int index, altIndex;
			// Beam block from the player's quadrant: y above centre picks 0 (x left) or 1,
			// otherwise 2 (x right) or 3, with altIndex used when the block repeats the last
			// beam's.
			if (Player.me.pos.y() > this.spawner.getSpawner().pos.y())
			{
				if (Player.me.pos.x() < this.spawner.getSpawner().pos.x())
				{index = 0; altIndex = 3;}
				else
				{index = 1; altIndex = 2;}
			}
			else
			{
				if (Player.me.pos.x() > this.spawner.getSpawner().pos.x())
				{index = 2; altIndex = 1;}
				else
				{index = 3; altIndex = 0;}
			}
			if (this.lastBeamBlockIndex == index)
				index = altIndex;
			// The teleport point is above the block's top, using its z scale plus 16.
			V3D tp = this.spawner.blocks[index].pos.clone().add(0, 0, this.spawner.blocks[index].getZScale() + 16);
			this.targetVector.set(V3D.ZERO);
			
			this.lastBeamBlockIndex = index;
			this.tpBlockIndex = index;
			this.tpBlob = new TransportationBlob(this, tp);
			this.tpBlob.addDestructionListener(this);
			
			this.setState(0);
			
			this.bigBeamProg = 0;
			this.beamCharge = 0;
		}
		else
		{
			// Any phase other than BIGBEAM cancels pending charge and fire alarms and resets the
			// beam progress.
			this.lastBeamBlockIndex = -1;
			this.bigBeamProg = 0;
			this.beamCharge = 0;
			this.alarm[A_CHARGEBEAM] = 0;
			this.alarm[A_FIREBEAM] = 0;
		}
		
		if (p == Phase.DIE)
		{
			Player.me.unsetTarget(this);
			if (Overlay.boss == this)
			{
				Overlay.boss = null;
				World.me.setAllDoorsLocked(false);
				World.me.setAllSavePointsDisabled(false);
				Audio.stopMusic(60);
			}
			this.destroyWeapons();
			this.headRotZ = 0;
			
			new Explosion(this.pos.clone().add(0, 0, 16), 3, true);
			// Slow motion lasts until the A_DIE alarm at 90 restores Scene.time; the document is
			// thrown halfway, at 45.
			Scene.time = 0.5f; //slow motion until the death alarm resets it
			
			this.setAnim(Anim.DIE);
			this.alarm[A_DIE] = 90; //remove alex after that long
			this.alarm[A_THROW] = 45;
		}
	}
	/**
	 * Within 256 horizontal units of the player, dodges straight away from them at
	 * difficulty-scaled speed.
	 */
	private void dodgeIfClose ()
	{
		if (this.pos.distancePlane(Player.me.pos, V3D.Z) < 256)
		{
			this.targetVector.set(this.pos.clone().sub(Player.me.pos).normalize());
			this.dodgeSpeedMultiplier = 1 + difficulty03()/3.0f;
			this.dodge(false);
			this.targetVector.set(V3D.ZERO);
		}
	}
	@Override
	protected boolean canAutoTurn ()
	{
		if (!super.canAutoTurn() || this.tpBlob != null)
			return false;
		else
			return true;
	}
	@Override
	protected boolean canAutoRoll ()
	{
		if (!super.canAutoRoll() || this.anim != null || this.tpBlob != null)
			return false;
		else
			return true;
	}
	
	
	
	
	/**
	 * Non-NULL animations put the body in state 15 and jump to the first frame; ending a summon,
	 * uppercut or swipe returns to ATTACK, and ending a beam animation while not teleporting marks
	 * an escape.
	 */
	private void setAnim (Anim a)
	{
		Anim oldAnim = this.anim;
		this.anim = a;
		if (a == Anim.SUMMON && this.phase != Phase.SUMMON_GUN)
			this.alarm[A_LAUNCHGRENADE] = 60;
		
		if (a != Anim.NULL)
		{
			this.setState(15);
			this.frame = START_FRAME_MELINDA + a.start;
		}
		
		if (this.phase == Phase.DIE)
			return;
		
		if (oldAnim == Anim.SUMMON && a != Anim.SUMMON &&
				(this.phase == Phase.SUMMON_MISSILES || this.phase == Phase.SUMMON_GUN))
			this.setPhase(Phase.ATTACK);
		else if ((oldAnim == Anim.UPPERCUT_BEGIN || oldAnim == Anim.UPPERCUT_END) &&
				a != Anim.UPPERCUT_BEGIN && a != Anim.UPPERCUT_END && this.phase == Phase.UPPERCUT)
			this.setPhase(Phase.ATTACK);
		else if (oldAnim == Anim.HORIZONTAL_SWIPE && a != Anim.HORIZONTAL_SWIPE &&
				this.phase == Phase.HORIZONTAL_SWIPE)
			this.setPhase(Phase.ATTACK);
		else if (this.isFireBeam(oldAnim) && !this.isFireBeam(a) && this.tpBlob == null &&
				this.phase == Phase.BIGBEAM)
		{
			this.mustEscape = true;
			this.setPhase(Phase.DO_NOTHING);
		}
	}
	/**
	 * Any state other than 15 ends the scripted animation, which keeps the state and anim fields
	 * in step.
	 */
	@Override
	public void setState (int newState)
	{
		if (newState != 15)
			this.setAnim(Anim.NULL);
		super.setState(newState);
	}

	
	
	/**
	 * Adds getHardMode() to the count of whole BEAM_LIFE_INTERVALs lost, clamped to 0..3; at life
	 * 40 that is (88-40)/24 = 2 plus the hard mode value.
	 */
	private int difficulty03 ()
	{
		return ExtrasManager.me.getHardMode() + Calc.limit((int)((this.maxLife - this.life) / BEAM_LIFE_INTERVAL), 0, 3);
	}
	private void anims ()
	{
		if (this.isWalkingAnim())
		{
			// Walking turns vX gradually toward the walk direction and moves at 0.05*scale along
			// it.
			this.vX.accelerateTowards(this.getWalkTargetVector(), 1.0/60);
			this.vX.normalize();
			this.vY.setCross(this.vZ, this.vX);
			this.speed.set(this.vX).multiply(0.05 * this.scale);
		}
		if (this.anim == Anim.NULL)
			return;
		
		float fsp;
		// Playback speed rises with difficulty; difficulty03 already contains getHardMode, so hard
		// mode counts twice here. With hard mode 0 and difficulty 2, summons play at 3, the
		// uppercut end at 2 and the wind-up at 1+4/3.
		if (this.anim == Anim.SUMMON)
			fsp = 1 + ExtrasManager.me.getHardMode() + difficulty03();
		else if (this.anim == Anim.HORIZONTAL_SWIPE &&
				this.frame < START_FRAME_MELINDA + this.anim.start + 40)
			fsp = 1 + ExtrasManager.me.getHardMode() + difficulty03();
		else if (this.anim == Anim.UPPERCUT_END && this.frame < START_FRAME_MELINDA + this.anim.start + 19)
			fsp = 1 + (ExtrasManager.me.getHardMode() + difficulty03())/2.0f;
		else if (this.anim == Anim.UPPERCUT_BEGIN)
			fsp = 1 + (ExtrasManager.me.getHardMode() + difficulty03())*2/3.0f;
		else
			fsp = 1;
		
		final float oldFrame = this.frame;
		this.frame += fsp;

		// Frame events use crossing checks via aPassed, so they fire exactly once even when speeds
		// above 1 skip frames.
		if (this.aPassed(Anim.UPPERCUT_END.start + 19, oldFrame, this.frame)) //emit shockwave
		{
			Audio.play("laser3", this.pos.clone().makeAverage(Camera.me.pos, 0.75), 1, speed, 0.975 + Math.random()*0.05);
			this.beamCharge = 0;
			this.beam = new BigBeam(this.pos.clone(), this.pos, 4, true, V3D.ZERO,
					32, new float[]{0.875f, 0.15f, 0.75f, 1}, 6, 15, 30, this);
			this.beam.tex = GFX.tex("alphaFadeReversed64");
			this.beam.addDestructionListener(this);
		}
		if (this.aPassed(Anim.HORIZONTAL_SWIPE.start + 40, oldFrame, this.frame)) //emit gravity beam
		{
			Audio.play("laser3", this.pos.clone().makeAverage(Camera.me.pos, 0.75), 1, speed, 1.475 + Math.random()*0.05);
			this.beamCharge = 0;
			this.beam = new BigBeam(this.pos.clone(), this.pos, 4, true, V3D.ZERO,
					8, new float[]{0.875f, 0.15f, 0.75f, 1}, 6, 35, 10, this);
			this.beam.tex = GFX.tex("alphaFadeReversed64");
			this.beam.addDestructionListener(this);
		}
		if (this.anim == Anim.SUMMON)
		{
			if (this.phase != Phase.SUMMON_GUN)
			{
				// Nine grenades appear 4 frames apart in a 3x3 grid, 32 units apart along vX and
				// vY and 64 above; the grid cell comes from how many grenades already exist.
				for (int i=0; i < 9; ++i)
				{
					if (this.aPassed(Anim.SUMMON.start + 5 + 4*i, oldFrame, this.frame))
					{
						//create grenade
						final int gIndex = this.grenades.size();
						final int x = gIndex % 3 - 1;
						final int y = gIndex / 3 - 1;
						V3D gp = this.pos.clone().
								add(this.vX, x*32).
								add(this.vY, y*32).
								add(this.vZ, 64);
						Explosion tp = new Explosion(gp.clone(), -1, true);
						tp.color = GFX.MAGENTA; //super ugly effect
						
						this.grenades.add(new Grenade(gp, 3, V3D.Z, this));
					}
				}
			}
			else if (this.aPassed(Anim.SUMMON.start + 20, oldFrame, this.frame)) //fire gun from hand
			{
				if (this.guns.size() < 2)
				{
					// Spawns the gun directly, then clears the slot, cancelling any follow-up gun
					// the handler scheduled.
					this.alarmTriggered(A_SPAWNGUN);
					this.alarm[A_SPAWNGUN] = 0;
				}
			}
		}
		// Precedence makes this MID, or BEGIN with a beam present; progress reaches 1 after
		// 65+15*(3-difficulty-chain) steps, 110 at difficulty 0 on the first beam.
		if (this.anim == Anim.FIRE_BEAM_MID ||
				this.anim == Anim.FIRE_BEAM_BEGIN && this.beam != null)
			this.bigBeamProg = Math.min(1, this.bigBeamProg + 1.0f /
					(65 + 15*(3 - this.difficulty03() - this.bigBeamSequence)));
		
		if (this.frame >= START_FRAME_MELINDA + this.anim.end)
		{
			if (this.anim == Anim.HORIZONTAL_SWIPE)
				this.setState(0);
			else if (this.anim == Anim.UPPERCUT_BEGIN)
			{
				this.setAnim(Anim.UPPERCUT_END);
				
				final double	D = 512;
				// The search is centred 512 units behind the player, opposite their facing.
				final double	dir = Calc.dir(0, 0, -Player.me.vX.x(), -Player.me.vX.y());
				
				double west = this.spawner.getSpawner().pos.x() - 992.0 + this.stdRadius;
				double east = this.spawner.getSpawner().pos.x() + 992.0 - this.stdRadius;
				double north = this.spawner.getSpawner().pos.y() - 768.0 + this.stdRadius;
				double south = this.spawner.getSpawner().pos.y() + 768.0 - this.stdRadius;

				
				byte snek = (byte)(Math.random() < 0.5 ? -1 : 1);
				//search alternately on both sides of the spot behind the player, preferring spots away from walls
				boolean even = false;
				double dd = 0;
				V3D tp = this.spawner.getSpawner().pos.clone();
				double bestQuality = -Double.MIN_VALUE;
				while (true)
				{
					if (even)
					{
						dd += 0.125*Math.PI;
						if (dd >= Math.PI)
							break;
					}
					
					double a = dir + snek*dd;
					V3D candidate = Player.me.pos.clone().add(D*Math.cos(a), -D*Math.sin(a), 0);
					
					double shittiness = 0;
					shittiness += Math.max(0, 1 - (candidate.x() - west) / 320);
					shittiness += Math.max(0, 1 - (candidate.y() - north) / 320);
					shittiness += Math.max(0, 1 - (east - candidate.x()) / 320);
					shittiness += Math.max(0, 1 - (south - candidate.y()) / 320);
					shittiness += Math.max(0, 1 - candidate.distance(this.pos) / 10);
					shittiness += Math.abs(dd / Math.PI);
					double quality = 1 - shittiness;
					if (quality > bestQuality)
					{
						tp.set(candidate);
						bestQuality = quality;
					}
					
					snek = (byte)-snek;
					even = !even;
				}
				// A best score of 0 or less means every candidate was near walls; the best one is
				// still used.
				if (bestQuality <= 0)
					System.err.println("Warning: "+this+" failed to find free spot around player at "+Player.me.pos);
				
				tp.z(this.spawner.getSpawner().pos.z() + 128);
				tp.z(World.me.getGround(tp, this.getSectionMask()) + this.stdRadius);
				this.targetVector.set(V3D.ZERO);
				
				this.tpBlockIndex = -1; //face the player on arrival
				this.tpBlob = new TransportationBlob(this, tp);
				this.tpBlob.addDestructionListener(this);
			}
			else if (this.anim == Anim.UPPERCUT_END)
				this.setState(0);
			else if (this.anim == Anim.FIRE_BEAM_BEGIN)
				this.setAnim(Anim.FIRE_BEAM_MID);
			else if (this.anim == Anim.FIRE_BEAM_MID) //loop until full charge reached and beam gone
			{
				// The mid loop repeats until the wind-up is complete and the beam is gone; hard
				// mode skips the end animation.
				if (this.bigBeamProg < 1 || this.beam != null)
					this.setAnim(Anim.FIRE_BEAM_MID);
				else if (ExtrasManager.me.isHardMode())
					this.setState(0);
				else
					this.setAnim(Anim.FIRE_BEAM_END);
			}
			else if (this.anim == Anim.FIRE_BEAM_END)
				this.setState(0);
			else if (this.anim == Anim.STAND_WALK)
				this.setAnim(Anim.WALK_LOOP);
			else if (this.anim == Anim.WALK_LOOP)
				this.setAnim(Anim.WALK_LOOP);
			else if (this.anim == Anim.SUMMON)
				this.setState(0);
			else if (this.anim == Anim.DIE)
				this.frame = START_FRAME_MELINDA + this.anim.end;
			else
				assert(false);
		}
	}

	/**
	 * True when frame offset i is reached during this step's advance, i.e. oldFrame is below it
	 * and the new frame at or above it.
	 */
	private boolean aPassed (float i, float oldFrame, float frame)
	{
		i += START_FRAME_MELINDA;
		if (oldFrame < i && frame >= i)
			return true;
		else
			return false;
	}
	
	
	private void adjustGuns ()
	{
		for (int i=0; i < this.guns.size(); ++i)
		{
			AngelGun gun = this.guns.get(i);
			if (gun.isDead())
				continue;
			
			// Guns hover 64 above and 64 toward the player, offset 64 sideways: two guns take
			// opposite sides (i=0 gives +1, i=1 gives -1), and a single gun swaps sides every 150
			// steps.
			V3D lx = Player.me.pos.clone().sub(this.pos).z(0).normalize();
			V3D ly = new V3D(-lx.y(), lx.x(), 0);
			gun.goalPosition.set(this.pos).add(V3D.Z, 64).add(lx, 64);
			byte s;
			if (this.guns.size() > 1)
				s = (byte)(1 - 2*i);
			else
				if (Scene.currentStep % 300 < 150)
					s = 1;
				else
					s = -1;
			gun.goalPosition.add(ly, 64*s);
		}
	}
	private void adjustGrenades ()
	{
		for (int i=0; i < this.grenades.size(); ++i)
		{
			Grenade g = this.grenades.get(i);
			// Re-aims each waiting grenade every step with the same index its launch will use,
			// taking the result only when computeLaunchSpeed succeeds.
			int gIndex = this.grenades.size() - 1 - i;
			V3D tPos = this.getGrenadeTarget(gIndex);
			if (tPos.z() > -Double.MAX_VALUE)
			{
				V3D ls = V3D.Z.clone();
				if (Grenade.computeLaunchSpeed(g.pos, this.grenadeLaunchSpeed(gIndex), tPos, ls))
					g.forward.set(ls);
			}
		}
	}

	
	
	/**
	 * Removes the part along vZ so walking stays in the body's ground plane.
	 */
	private V3D getWalkTargetVector ()
	{
		V3D tv = new V3D(Math.cos(this.targetWalkingDirection), -Math.sin(this.targetWalkingDirection), 0);
		tv.add (this.vZ, -tv.dot(this.vZ));
		tv.normalize();
		return tv;
	}
	private boolean isWalkingAnim ()
	{
		if (this.anim != Anim.STAND_WALK && this.anim != Anim.WALK_LOOP)
			return false;
		else
			return true;
	}
	

	@Override
	protected void waterDamage(boolean drown) { }
	
	@Override
	public void destroy ()
	{
		super.destroy();
		Audio.stopMusic(0);
		World.me.setRain(0);
		this.destroyWeapons();
		if (this.hornMagic != null)
		{
			this.hornMagic.dispose();
			this.hornMagic = null;
		}
	}
	private void destroyWeapons ()
	{
		// Guns are removed through the iterator before destroy(), so should destroying report back
		// through instanceDestroyed, its guns.remove finds nothing and the list does not change
		// mid-loop.
		for (Iterator<AngelGun> it = this.guns.iterator(); it.hasNext(); )
		{
			AngelGun gun = it.next();
			it.remove();
			if (!gun.isDestroyed())
				gun.destroy();
		}
		this.guns.clear();
		if (this.beam != null)
		{
			if (!this.beam.isDestroyed())
				this.beam.destroy();
			this.beam = null;
		}
		for (Grenade g : this.grenades)
		{
			if (!g.isDestroyed())
				g.destroy();
		}
		this.grenades.clear();
	}
	
	
	
	
	
	
	@Override
	public float getLife ()
	{
		return this.life;
	}
	@Override
	public float getMaxLife ()
	{
		return this.maxLife;
	}
	@Override
	public void despawn ()
	{
		this.setPhase(Phase.DIE);
	}

	@Override
	public boolean isTargetable (V3D fromPosition)
	{
		if (this.phase == Phase.SOMETHING || this.phase == Phase.DIE)
			return false;
		else
			return true;
	}
	@Override
	public int getHardness ()
	{
		return 2;
	}
	@Override
	public boolean isHostile ()
	{
		return true;
	}
	
	@Override
	public AttackTarget.Hit hit (Entity cause, float damage, V3D impulse, double multiplicator)
	{
		// While teleporting, hits are shielded and do no damage.
		if (this.tpBlob != null && !this.tpBlob.reachedTarget)
			return AttackTarget.Hit.SHIELDED;
		

		// Any hit that lands cuts the current beam short.
		if (this.beam != null)
		{
			this.beam.fadeOut();
			this.beam = null;
		}
		
		if (this.phase == Phase.WALK && this.life > 0)
			this.setPhase(Phase.ATTACK);
		
		this.life -= damage;
		if (this.life <= 0)
			this.setPhase(Phase.DIE);
		else
		{
			this.stun(damage, impulse, multiplicator);
			// Crossing a threshold forces a big beam; e.g. dropping from 70 to 60 passes 64,
			// lowering the next threshold to 40.
			if (this.life <= this.nextBeamLife)
			{
				this.nextBeamLife -= BEAM_LIFE_INTERVAL;
				this.setPhase(Phase.BIGBEAM);
			}
		}

		return AttackTarget.Hit.TRUE;
	}
	
	
	
	
	@Override
	public void render()
	{
		super.render();
		
		// Horn magic shows during scripted animations, but not once the uppercut, late swipe or
		// beam end has no beam left.
		boolean magic = this.anim != Anim.NULL && this.anim != Anim.STAND_WALK && this.anim != Anim.WALK_LOOP;
		if (this.anim == Anim.UPPERCUT_END && this.beam == null)
			magic = false;
		if (this.anim == Anim.HORIZONTAL_SWIPE &&
				this.frame > START_FRAME_MELINDA + this.anim.start + 60 && this.beam == null)
			magic = false;
		if (this.anim == Anim.FIRE_BEAM_END && this.beam == null)
			magic = false;
		if (magic)
			this.hornMagic.render(this);
		
		if (this.alarm[A_DIE] > 0 && this.alarm[A_DIE] <= 60)
		{
			// bhf runs from 0 to 1 as the alarm goes from 60 to 0, smoothed by Scene.interp.
			// Scaling by 2*(1+camera distance) makes the black sphere grow past the camera, and
			// with culling off its inside also draws.
			final float bhf = (60 - (this.alarm[A_DIE] - Scene.interp)) / 60.0f;
			
			GL2 gl = GFX.gl;
			gl.glDisable(GL2.GL_DEPTH_TEST);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glDisable(GL2.GL_FOG);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glEnable(GL2.GL_STENCIL_TEST);
			// Draws only where the stencil value is 0.
			gl.glStencilFunc(GL2.GL_EQUAL, 0, 255);
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
			gl.glPushMatrix();
			gl.glTranslated(this.pos.x(), this.pos.y(), this.pos.z());
			float s = bhf * (2*(1 + (float)Camera.me.pos.distance(this.pos)));
			gl.glScalef(s, s, s);
			gl.glColor3f(0, 0, 0);
			
			GFX.unitSphere3.render();
			
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_STENCIL_TEST);
			gl.glEnable(GL2.GL_DEPTH_TEST);
			gl.glEnable(GL2.GL_FOG);
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glEnable(GL2.GL_CULL_FACE);
		}
	}
	
	
	
	
	@Override
	public boolean canCollideWith (SphereEntity other)
	{
		// Collisions are ignored until the teleport blob arrives.
		if (this.tpBlob != null && !this.tpBlob.reachedTarget)
			return false;
		else
			return true;
	}
	@Override
	public void collide (Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed,
			V3D normal, V3D referenceNormal, double spin, double referenceRadius,
			double friction, int soundParam, byte topologyLevel, byte passIndex)
	{
		if (this.tpBlob != null && !this.tpBlob.reachedTarget)
			return;
		else
			super.collide(geometry, atPos, referencePoint, referenceSpeed, normal, referenceNormal,
					spin, referenceRadius, friction, soundParam, topologyLevel, passIndex);
	}



	@Override
	public void instanceDestroyed (Entity e)
	{
		// Clearing these references when the objects end keeps step and render from using them.
		if (e == this.beam)
			this.beam = null;
		else if (e instanceof AngelGun)
		{
			this.guns.remove(e);
			// Losing the last gun while walking starts an attack.
			if (this.guns.isEmpty() && this.phase == Phase.WALK)
				this.setPhase(Phase.ATTACK);
		}
		else if (e == this.tpBlob)
		{
			this.tpBlob = null;
			// Stops the boss where the teleport ended.
			this.speed.set(V3D.ZERO);
		}
	}
	@Override
	public void instanceRevived (Entity e)
	{
		throw new UnsupportedOperationException (e.toString()+" cannot be revived");
	}
	
	
	
	@Override
	protected boolean isBadDodgeDirection (V3D targetVector)
	{
		// A dodge counts as bad when within WALK_F_IN of a courtyard wall and heading toward it.
		if (this.pos.x() > this.spawner.getSpawner().pos.x() + 992.0 - WALK_F_IN && targetVector.x() > 0)
			return true;
		if (this.pos.x() < this.spawner.getSpawner().pos.x() - 992.0 + WALK_F_IN && targetVector.x() < 0)
			return true;
		if (this.pos.y() > this.spawner.getSpawner().pos.y() + 768.0 - WALK_F_IN && targetVector.y() > 0)
			return true;
		if (this.pos.y() < this.spawner.getSpawner().pos.y() - 768.0 + WALK_F_IN && targetVector.y() < 0)
			return true;
		return false;
	}
	
	@Override
	public boolean isHittable (V3D fromPosition)
	{
		return this.isTargetable(fromPosition);
	}

}
