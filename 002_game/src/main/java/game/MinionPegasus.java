/*
 * Implements a hostile pegasus enemy whose movement comes from an alpha-beta search over a
 * two-sided state, run on Main.threadPool. Every 15 steps beginStep snapshots this pony and
 * Player.me into a PonyState and submits ai.compute. The next beginStep waits on that Future and
 * stores the result in currentMove. step turns currentMove into a target vector, jumps or flaps,
 * side-dodges or dashes. hit lowers life and sets the stun and flee timers that the search reads.
 * At zero life despawn starts a short slow motion and sets alarm 1, after which alarmTriggered
 * swaps the pony for a DeadCat that reports the defeat to the spawner.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.esoteric.scenarios.MinionPegasusImpl;
import game.particles.Smash;

import graphics.Bone;
import graphics.GFX;
import graphics.Material;
import graphics.Mtllib;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import main.Main;
import main.Scene;

import mechanics.AlphaBeta;
import mechanics.AlphaBeta.GameState;
import mechanics.AlphaBeta.Move;
import mechanics.AttackState;
import mechanics.AttackTarget;
import mechanics.EnemyRenderer;
import mechanics.PonyData;

import util.Calc;
import util.V3D;

public class MinionPegasus extends Pony implements AttackTarget.Target {
	
	/**
	 * aggroThreshold starts at maxLife-1 = 24.6, so the lightning switches to its aggressive form
	 * once more than 1 point of damage has been taken.
	 */
	private final float maxLife = 25.6f;
	
	/**
	 * Search state with one estimated position, facing and speed per side. The root built from two
	 * ponies puts the enemy at index 0 and the player at index 1. flees/fleeMaxs give each side's
	 * remaining and full flee time.
	 */
	public static class PonyState extends GameState<V3D> {
		/**
		 * Scale applied to a move direction when it is added to the mover's speed in progress.
		 */
		public static final float AVG_ACC   =  4.5f;
		
		final V3D[] estSpeeds, estFacings, estPositions;
		final short[] flees, fleeMaxs;
		final int arenaRadius;
		final V3D arenaCenter;
		final boolean aggro;
		
		/**
		 * Used by progress; the arrays passed in become this state's arrays.
		 */
		public PonyState(V3D arenaCenter, int arenaRadius, boolean aggro, V3D[] pos, V3D[] facing, V3D[] speed, short[] flees, short[] fleeMaxs, boolean dead, int maxIndex, int currentPlayerIndex) {
			super(dead, maxIndex, currentPlayerIndex);
			this.arenaCenter = arenaCenter;
			this.arenaRadius = arenaRadius;
			this.aggro = aggro;
			estSpeeds     = speed;
			estPositions  = pos;
			estFacings    = facing;
			this.flees    = flees;
			this.fleeMaxs = fleeMaxs;
		}

		/**
		 * Root state for a search, starting with index 0 (the enemy) to move, and built from
		 * cloned vectors of both ponies.
		 */
		public PonyState(V3D arenaCenter, int arenaRadius, boolean aggro, Pony enemy, Pony player, short[] flees, short[] fleeMaxs) {
			super(false, 0, 0);
			this.arenaCenter = arenaCenter;
			this.arenaRadius = arenaRadius;
			this.aggro = aggro;
			estSpeeds    = new V3D[]{enemy.speed.clone(), player.speed.clone()};
			estFacings   = new V3D[]{enemy.vX.clone(), player.vX.clone()};
			estPositions = new V3D[]{enemy.pos.clone(), player.pos.clone()};
			this.flees    = flees;
			this.fleeMaxs = fleeMaxs;
		}
		
		@Override
		public GameState<V3D> progress(Move<V3D> cMove) {
			// Only the array containers are cloned, so both states share the untouched entries.
			// The mover's entries are replaced with fresh clones. For example, speed 0 with move
			// (1,0,0) gives speed (4.5,0,0), and the position moves by 15 times that, matching the
			// 15-step recompute interval. Facing changes only for a non-zero move, so the idle
			// move keeps the old facing.
			V3D[] nextSpeeds = estSpeeds.clone(), nextPositions = estPositions.clone(), nextFacings = estFacings.clone();
			nextSpeeds   [currentPlayerIndex] = nextSpeeds[currentPlayerIndex].clone().add(cMove.myMove, AVG_ACC);
			nextPositions[currentPlayerIndex] = nextPositions[currentPlayerIndex].clone().add(nextSpeeds[currentPlayerIndex], 15);
			if ( !cMove.myMove.isZero() )
				nextFacings  [currentPlayerIndex] = nextFacings[currentPlayerIndex].clone().makeAverage(cMove.myMove, 0.66).normalize();
			// Each ply takes 15 off both flee timers, clamped at 0, and hands the turn to the
			// other side.
			return new PonyState(arenaCenter, arenaRadius, aggro, nextPositions, nextFacings, nextSpeeds, new short[]{(short) Math.max(flees[0]-15,0), (short) Math.max(flees[1]-15,0)}, fleeMaxs, false, maxIndex, 1-currentPlayerIndex);
		}

		/**
		 * Scores the state for the side to move, with flee as its remaining flee fraction from 0
		 * to 1.
		 */
		@Override public double evaluate() {
			float flee = (float) flees[currentPlayerIndex] / fleeMaxs[currentPlayerIndex];
			double value = 0;
			V3D otherPos = estPositions[1-currentPlayerIndex], thisPos = estPositions[currentPlayerIndex];
			V3D otherFace = estFacings  [1-currentPlayerIndex], thisFace = estFacings  [currentPlayerIndex];
			V3D otherSpeed = estSpeeds   [1-currentPlayerIndex], thisSpeed = estSpeeds  [currentPlayerIndex];
			double dist = thisPos.distance(otherPos);
			V3D dto = otherPos.clone().sub(thisPos).normalize();
			// dto points from this side to the other, so the dot is positive when the other faces
			// away, which rewards being behind it. The term fades past distance 128; at distance
			// 200 the divisor is 1+9 = 10.
			value += dto.dot(otherFace) / (1+Math.max(0, (dist-128)/8));
			if (aggro)
				value -= (1-flee)*thisPos.clone().add(thisFace, 120).distance(otherPos);
			double splen = thisSpeed.len();
			// While fleeing, rewards speed sideways to the line toward the opponent, with dts
			// horizontal and perpendicular to dto and weighted by min(640, dist)/2, and penalises
			// climbing.
			if (flee > 0) {
				V3D dts = V3D.Z.createCross(dto);
				value += Math.abs(thisSpeed.dot(dts)) * (Math.min(640, dist)/2);
				value -= thisSpeed.z() * 100;
			} else {
				// Rewards speed when facing the opponent (the factor runs 0..2); the divisor stays
				// 1 up to distance 641 and grows beyond it.
				value += splen*(1+thisFace.dot(dto)) / Math.max(1, dist-640);
			}
			value += splen;
			// Inside 160, facing the opponent adds up to 32, scaled down while fleeing.
			if (dist < 160)
				value += (1-flee)*thisFace.dot(dto)*32;
			value -= (thisSpeed.z()-otherSpeed.z())*2;
			// Close in or fleeing, dist/128-1 rewards distance (-1 at contact, 0 at 128);
			// otherwise each 512 units beyond 128 costs 1.
			if (dist < 128 || flee > 0)
				value += dist/128 -1;
			else
				value -= (dist-128)/512;
			double pDist = Calc.dist(thisPos.x(), thisPos.y(), otherPos.x(), otherPos.y());
			// Penalises an opponent higher up than half the horizontal distance.
			if (otherPos.z()-thisPos.z() > pDist*0.5)
				value -= otherPos.z()-thisPos.z() - pDist*0.5;
			double edgeDist = Calc.dist(thisPos.x(), thisPos.y(), arenaCenter.x(), arenaCenter.y());
			// Penalises, linearly, horizontal distances from the arena centre beyond
			// arenaRadius-256.
			if (edgeDist > arenaRadius-256)
				value -= edgeDist - (arenaRadius-256);
			return value;
		}
	}
	
	AlphaBeta<V3D> ai;
	/**
	 * Pending search result; null when no search is queued.
	 */
	Future<Move<V3D>> nextMove;
	Move<V3D> currentMove;
	private float life;
	LightningRenderer lightningRenderer = new LightningRenderer(this);

	private V3D lookAt = new V3D();
	private float headRotZ = 0;
	private double stunTimer;
	private double stunMultiplier;
	private boolean isTargetable;
	/**
	 * Index 0 is this pony. fleeMax entries start at 1 so the flee fraction in evaluate never
	 * divides by zero.
	 */
	private short[] fleeTimer = new short[2], fleeMax = new short[]{1,1};
	/**
	 * Steps left until the next search is submitted.
	 */
	byte recomputeTimer;
	/**
	 * Step of the last dash or state-29 entry, used to space out attack dashes.
	 */
	long lastDashTime;

	float aggroThreshold;

	MinionPegasusImpl spawner;
	
	public MinionPegasus(V3D pos, MinionPegasusImpl spawner) {
		super(pos, PonyData.MINION_PEGASUS);
		this.spawner = spawner;
		life = maxLife;
		aggroThreshold = life-1;
		dodgeSpeedMultiplier = 1.5f;
		frame = 0;
		stunTimer = 0;
		stunMultiplier = 16;
		lastDashTime = Scene.currentStep;
		Overlay.boss = this;
		Audio.playMusic(-2, 0, 0.6, "Orkester/Orkester0.ogg", "Orkester/Orkester1.ogg");
		// Builds 18 moves from dx, dy in -1..1 and dz in 0..1. Only the zero vector stays
		// unnormalised, and its index (8 in this loop order) becomes the default move.
		int i = 0, defaultMoveIndex = 0;
		V3D[] moveSet = new V3D[18]; // 3*3*2 directions
		for (int dx=-1; dx<2; dx++)
			for (int dy=-1; dy<2; dy++)
				for (int dz=0; dz<2; dz++) {
					V3D dir = new V3D(dx, dy, dz);
					if (dir.isZero()) defaultMoveIndex = i;
					else dir.normalize();
					moveSet[i++] = dir;
				}
		ai = new AlphaBeta<>("Min_Peg_ST", moveSet, defaultMoveIndex);
		currentMove = new Move<>(new V3D(0, 0, 0), 0);
		nextMove = null;
		isTargetable = true;
		// Normal game speed; despawn lowers it to 0.2 for the death slow motion.
		Scene.time=1;
		recomputeTimer = 15;
		World.me.addCollisionListener(this);
		AttackTarget.add(this);
		currentMood = Mood.HAPPY;
		armored = 2;
		color = GFX.WHITE.clone();
		alarm[2] = 150;
	}

	/**
	 * Alarm 1 is set by despawn 10 steps ahead: it restores game speed and leaves a DeadCat whose
	 * death tells the spawner this pony was defeated.
	 */
	public void alarmTriggered(int n) {
		if (n == 1) {
			Scene.time=1;
			Audio.stopMusic(90);
			DeadCat dc = new DeadCat(pos.clone(), speed, radius) {
				protected void death() {
					super.death();
					spawner.minionPegasusDefeated();
				}
			};
			dc.duration = 60;
			destroy();
		}
	}

	protected void playDashSound() {
		Audio.play("whoosh4", pos, 1, speed, 1.7);
	}

	protected void dash(boolean off) {
		super.dash(off);
		lastDashTime = Scene.currentStep;
	}

	/**
	 * Entering state 29 counts as a dash for the dash spacing in step.
	 */
	public void setState(int state) {
		super.setState(state);
		if (state == 29) lastDashTime = Scene.currentStep;
	}
	
	@Override public void beginStep() {
		// get waits for the search submitted on an earlier step; on an exception the old move is
		// kept.
		if (nextMove != null) {
			try {
				currentMove = nextMove.get();
			} catch (Exception ex) {ex.printStackTrace();}
			nextMove = null;
		}
		recomputeTimer--;
		// No new searches once life is gone.
		if (recomputeTimer <= 0 && life > 0) {
			recomputeTimer = 15;
			PonyState abState = new PonyState(spawner.arenaCenter, spawner.arenaRadius, true, this, Player.me, fleeTimer, fleeMax);
			nextMove = Main.threadPool.submit(new Callable<Move<V3D>> () {
				public Move<V3D> call() throws Exception {
					return ai.compute(abState);
				}
			});
		}
		super.beginStep();
	}
	
	@Override public void step() {
		stepHeadRotation();
		AttackTarget.collisions(this);
		if (fleeTimer[0] > 0) fleeTimer[0]--;
		if (fleeTimer[1] > 0) fleeTimer[1]--;
		if (stunTimer> 0) {
			stunTimer--;
			// Stun tint: c = 1 at t=0, 0.17 at t=32 and clamps to 0 from t=64, so the pony is red
			// while heavily stunned and whitens as the timer runs out.
			float c = (float) Calc.limit(1/(1+stunTimer/64) -stunTimer/64, 0, 1);
			Calc.fill(color, 1, c, c, 1);
		} else {
			stunTimer = 0;
			Calc.fill(color, 1, 1, 1, 1);
		}
		if (life > 0)
			targetVector  = currentMove.myMove.clone();
		else
			targetVector  = V3D.ZERO;
		requestFlapping = false;
		requestJump     = false;
		// The flap gauge is kept full, so flying never runs out.
		flapGauge = FLAP_GAUGE_MAX;
		// An upward move component means flap when airborne or jump when grounded.
		if (targetVector.z()> 0) {
			if (isInAir())
				requestFlapping = true;
			else
				requestJump     = true;
		}
		target = Player.me; // enable attacks
		dodgeHold = false;
		// Danger means the player is dashing, is in state 29, or is closing fast while moving
		// faster than this pony.
		boolean dangerDetected = (Player.me.dashTimer < 20 || Player.me.state == 29 || Player.me.pos.distance(pos) < Player.me.speed.distance(speed)*10 && speed.sqLen() < Player.me.speed.sqLen());
		// A sideways dodge happens only while fleeing after a heavy hit, with the player near and
		// dangerous, and not past frame 8 of this pony's own state-29 attack.
		if (life > 0 && fleeTimer[0] > 0 && dangerDetected && Player.me.pos.distance(pos) < radius*2+256+Player.me.speed.len()*2 && (state != 29 || frame < 8+AttackState.get(29).startFrame)) {
			// attack avoiding
				targetVector.setFromToOrthogonal(Player.me.pos, pos, z).normalize();
				targetVector.setCross(z);
				if (targetVector.dot(Player.me.vX) > 0)
					targetVector.multiply(-1);
			dodgeNum = 1;
		} else if (life > 0 && state != 11 
				&& pos.clone().add(speed, 10).distance(Player.me.pos.clone().add(Player.me.speed, 10)) < (!(state == 8 || state == 5 || state == 10) ? 256 : 160)) {// TODO w zaleznoci od tego co gracz robi wymagany dystans
			// Reached when the positions predicted 10 steps ahead are closer than 256, or 160 in
			// states 8, 5 or 10. br is the minimum number of steps since the last dash before
			// dashing at the player again, 40 in those states or late in state 4.
			int br;
			if (state == 5 || state == 8 || state == 10 || state == 4 && frame >= 782)
				br = 40;
			else
				br = 10;
			if (Scene.currentStep - lastDashTime > br) {
			// dashes
				dodgeHold = true;
				targetVector = Player.me.pos.clone().sub(pos).normalize();
			}
		}
		if (!targetVector.isZero()) {
				// Grounded movement drops the vertical part; airborne state 10 steers by yaw and
				// pitch instead.
				if (!isInAir()) {
					targetVector.add(z, -z.dot(targetVector));
					targetVector.normalize();
				} else if (state == 10) {
					yaw += -targetVector.dot(vY)*0.01;
					pitch+= targetVector.dot(vZ)*0.01;
				}
		}
		super.step();
	}
	
	@Override
	public void despawn() {
		despawn(V3D.ZERO);
	}
	
	private void despawn(V3D impulse) {
		if (Overlay.boss == this) Overlay.boss = null;
		Player.me.unsetTarget(this);
		Audio.play("battleEndHit", null, 1, null, 1);
		Audio.fadeMusic(0.33, 1);
		Camera.me.shakeScreen(5);
		Overlay.me.white = 0.25f;
		Scene.time = 0.2f;
		(speed.set(impulse)).normalize().z(0.25).multiply(16);
		// Death knockback: the impulse direction with z set to 0.25, times 16. Alarm 1 then
		// finishes the removal 10 steps later.
		setState(11);
		alarm[1] = 10;
		Audio.play("capsuleDie", pos, 1, speed, 1);
	}
	
	public void destroy() {
		super.destroy();
		if (Overlay.boss == this) Overlay.boss = null;
	}
	
	/**
	 * Tests one bone, at pos plus the scaled bone position, against the player within 0.7 of their
	 * combined radii. If both dash timers are in 9..19, the attacks clash: the player dodges and
	 * no damage is dealt. Otherwise the player takes damage*3.6 with knockback damage²*3. Returns
	 * 1 on contact and 0 otherwise.
	 */
	protected int impact(String bone, double radius, float damage) {
		Bone b = armature.getBone(bone);
		c5.set(pos).add(scale * b.currentPosition[0], scale * b.currentPosition[1], scale * b.currentPosition[2]);
		V3D position = c5;
		if (Player.me.pos.distance(position) < (radius+Player.me.radius)*0.7) {
			if (dashTimer >= 9 && dashTimer < 20 && Player.me.dashTimer >= 9 && Player.me.dashTimer < 20) {
				Player.me.dodge(true);
				Player.me.dashTimer = 20;
				V3D avgPos = pos.clone().add(Player.me.pos).multiply(.5);
				Audio.play("shieldFailure2", avgPos, 1, speed.clone().add(Player.me.speed).multiply(0.5), 0.7+Math.random()*0.2);
				LineSpark ls = new LineSpark(avgPos, V3D.ZERO, 320, 32, 8);
				ls.endPointColor = GFX.WHITE;
				Overlay.me.white = 0.1f;
			} else {
				new Smash(position.clone(), GFX.RED, damage);
				Player.me.hit(damage*3.6f, vX, damage*damage*3.0f);
			}
			return 1;
		}
		return 0;
	}

	protected void stepHeadRotation() {
		// lookAt moves halfway toward the player each step, giving a lagging gaze.
		lookAt.makeAverage(Player.me.pos, 0.5);
		lookAt(lookAt);
		V3D flat = c0.set(Player.me.pos).sub(pos), fwd = c1.set(-crossBack.units[0][1], -crossBack.units[1][1], -crossBack.units[2][1]),
				up  = c2.set(crossBack.units[0][2], crossBack.units[1][2], crossBack.units[2][2]), right = c3.set(vY);
		flat.add(up, -up.dot(flat));
		// The signed angle between the body's forward axis and the player, with both flattened
		// into the body plane, is halved and then blended in at 1/8 per step.
		double diff = fwd.angle(flat)*-Math.signum(flat.dot(right))/2;
		headRotZ = (float) ((headRotZ*7.0f + 1.0*diff) / 8);
		rotateHead(0, 0, headRotZ, false);
	}

	/**
	 * Draws a flickering bolt from an offset on the hip bone, on about half the frames. In aggro
	 * mode mag ranges 2..31 instead of 2..11 and the bolt is thicker.
	 */
	public static class LightningRenderer extends EnemyRenderer {
		public final Pony pon;
		public boolean aggro = false;

		public LightningRenderer(Pony pon) {
			super(pon);
			this.pon = pon;
		}

		@Override
		public void render() {
			if (Math.random() < 0.5) {
				GL2 gl = GFX.gl;
				V3D src = pon.iPos();
				double yOffset = 0.43, zOffset = 0.14;
				src.add((pon.hip.currentPosition[0]+pon.hip.units[0][1]*yOffset+pon.hip.units[0][2]*zOffset)*pon.scale,
						(pon.hip.currentPosition[1]+pon.hip.units[1][1]*yOffset+pon.hip.units[1][2]*zOffset)*pon.scale,
						(pon.hip.currentPosition[2]+pon.hip.units[2][1]*yOffset+pon.hip.units[2][2]*zOffset)*pon.scale);
				gl.glDisable(GL2.GL_LIGHTING);
				double rand = Math.random();
				// About 1% of bolts are cyan, 49% warm yellow and the rest pale.
				if (rand < 0.01)
					gl.glColor3d(0, 0.9+0.1*Math.random(), 0.9+0.1*Math.random());
				else if (rand < 0.5)
					gl.glColor3d(1, 0.85+0.15*Math.random(), 0.66);
				else
					gl.glColor3d(1, 1, 0.8+0.2*Math.random());
				int mag = 2+(int)(Math.random()*(aggro ? 30 : 10));
				GFX.drawLightningBolt(src, src.clone().add(pon.vX, -mag).add(pon.vY, (Math.random()-0.5)*mag/2).add(pon.vZ, mag/2), 1+Math.random()*(aggro ? 3 : 1), 6, mag/2);
				gl.glEnable(GL2.GL_LIGHTING);
			}
		}

		@Override
		public void dispose() {
		}
	}
	
	@Override protected void clop(int n) {
		Audio.play("minionStep", pos, 0.25 + Math.random()/2, speed, 1 - (n+Math.random()/2)/6);
	}
	@Override public int getHardness() {
		return 2;
	}
	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		// Damage of 3 or more is a heavy hit: knockback, stun of 8 per point, state 11, and a flee
		// time set from the life before the hit. For example, damage 4 at life 25.6 gives stun 32
		// and flee time 136.
		if (damage >= 3) {
			speed.add(impulse, multiplicator);
			speed.add(z, 3);
			stunTimer = stunMultiplier*damage /2;
			setState(11);
			if (dashTimer < Pony.DASH_GAUGE_MAX) {
				dashGaugeRecharged();
				wingInterp = wingFrame = 1;
			}
			rollTime = 26;
			fleeMax[0] = (short) (60+life*3f);
			fleeTimer[0] = fleeMax[0];
		} else {
			speed.add(impulse, multiplicator/2);
			speed.add(z, 1);
			// A light hit does not override an ongoing heavy-hit state 11.
			if (state != 11) {
				stunTimer = stunMultiplier*damage;
				setState(16);
			}
		}
		life -= damage;
		if (life <= 0) {
			despawn(impulse);
			return AttackTarget.Hit.MASSIVE;
		}
		return AttackTarget.Hit.TRUE;
	}
	@Override protected void waterDamage(boolean drown) {
		despawn();
	}
	@Override
	public boolean isHittable(V3D fromPosition) {
		return isTargetable(fromPosition);
	}
	
	@Override
	public boolean isHostile() {
		return true;
	}
	
	@Override
	public boolean isTargetable(V3D fromPos) {
		return isTargetable;
	}
	
	@Override
	public float getLife() {
		return life;
	}
	
	@Override
	public float getMaxLife() {
		return maxLife;
	}
	
	/**
	 * The shared skin material carries the stun tint for this draw, and its emit colour is
	 * restored afterwards.
	 */
	public void render() {
		lightningRenderer.aggro = life < aggroThreshold;
		lightningRenderer.render();
		Material mat = Mtllib.getMaterial("minion.mtl", "MinionSkin");
		
		float[] em = mat.emitColor;
		mat.emitColor            = color;
		mat.diffuseColor         = color;
		mat.ambientColor         = color;
		super.render();
		mat.emitColor            = em;
	}

}
