/*
 * Runs a boss pony that fights the player inside a circular arena, plus a training variant that
 * teaches the controls before the same fight. Each step dispatches on the behaviour code: guard
 * (training stance), minion (unarmed, using the inherited auto-attack and auto-dodge), sword (an
 * attack cycle driven by an Intent and a frame on the Anim timeline), or inactive. Delayed actions
 * such as battle start, stamina regeneration, teleports and the final removal are queued in
 * inherited alarm slots and handled in alarmTriggered. Hits come in two ways: direct hits lower
 * life and can knock the sword away, while hits on the spawned shield target drive training
 * progress. sAnim and sFrame are shared by her body frame, the sword's frame, the shield windows
 * and the attack timing.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.esoteric.scenarios.MelindaImpl;
import game.particles.Explosion;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import io.IOH;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.PonyData;
import mechanics.localization.ScriptLanguage;

import util.Calc;
import util.Compass;
import util.V3D;

public class Melinda extends EnemyPony implements AttackTarget.Target, AttackTarget.HitListener
{
	/**
	 * Behaviour codes that choose which branch of step runs; setBehaviour switches between them
	 * and sets up the sword for the two armed codes.
	 */
	final static int
		BE_INACTIVE = 0,
		BE_MINION = 1,
		BE_SWORD = 2,
		BE_GUARD = 3; // also used for training mode
	/**
	 * Indices into the inherited alarm array; alarmTriggered receives one of these when its
	 * countdown fires.
	 */
	final static byte
		A_START_BATTLE = 0,
		A_RESET_PROG = 1,
		A_TRAINING_NEXT = 2,
		A_TRAINING_END = 3,
		A_START_ATTACKS = 4,
		A_INCREASE_TELEPORT_STAMINA = 5,
		A_INCREASE_SOMERSAULT_STAMINA = 6,
		A_TELEPORT_TO_THROW = 7,
		A_TELEPORT_TO_IDLE = 8,
		A_SET_STUN_TELEPORT_TARGET = 9,
		A_END = 10;
	/**
	 * Cosine threshold for the frontal shield: a dot product above 0.5 means the player is within
	 * 60 degrees of the guarded facing axis.
	 */
	final static double
		SHIELD_DOT_INV = 0.5;
	/**
	 * Set to 30 in training and 70 in battle; it also scales dLife-based timing, sword pickup
	 * thresholds and the post-somersault pause.
	 */
	private final float
		maxLife;
	private float
		life;
	/**
	 * False while training runs, so the player cannot lock on; A_START_BATTLE sets it and despawn
	 * clears it.
	 */
	private boolean
		isTargetable;
	public final boolean
		trainingMode;

	/**
	 * Frame ranges on one shared animation timeline. When sFrame reaches end, advanceSwordAnim
	 * jumps to loopTarget at loopEntryFrame; for example SLASH (48..77) continues into SHIELD at
	 * frame 35, and SHIELD loops back to itself at 32.
	 */
	enum Anim
	{
		SHIELD(32,48),
		DRAW(0,32, SHIELD,32),
		CIRCLE(224,310, DRAW,24),
		RETURN(198,220, DRAW,24),
		THROW(176,204, null,198),
		SOMERSAULT(112,176, SHIELD,32),
		SLASH(48,77, SHIELD,35),
		UPPERCUT(312,365, DRAW,25);

		final short start, end;
		final Anim loopTarget;
		final short loopEntryFrame;
		/**
		 * With no explicit loop target the animation repeats itself from its own start frame.
		 */
		Anim(int start, int end)
		{
			this(start, end, null, start);
		}
		Anim(int start, int end, Anim loopTarget, int loopEntryFrame)
		{
			this.start = (short)start;
			this.end = (short)end;
			// A null loopTarget means self-looping; THROW uses this to repeat its tail from frame
			// 198.
			if(loopTarget == null)
				this.loopTarget = this;
			else
				this.loopTarget = loopTarget;
			this.loopEntryFrame = (short)loopEntryFrame;
		}
	}
	/**
	 * The move chosen while armed: DEFEND holds the guard, CHASE picks an attack from the player's
	 * distance and bearing, and the rest start the matching Anim once SHIELD is reached.
	 */
	enum Intent
	{
		DEFEND,
		CHASE,
		THROW,
		SOMERSAULT,
		CIRCLE,
		SLASH,
		UPPERCUT;
	}
	/**
	 * Additive, unlit glow around the horn, shown while the sword is held by telekinesis.
	 */
	public static class HornMagic
	{
		Model hornMagicModel;
		public HornMagic()
		{
			this.hornMagicModel = StaticModel.procureStaticModel("hornMagic.obj");
		}
		public void dispose()
		{
			StaticModel.releaseStaticModel(hornMagicModel);
		}
		/**
		 * Pulses between 1.034 and 1.100 with a 30-tick period; interp adds the sub-tick fraction
		 * so the pulse stays smooth between steps.
		 */
		public float getGlowScale(float offset)
		{
			return 1.067f + 0.033f*(float)Math.sin(Math.PI*2*((Scene.sixtystage+Scene.interp)/30f + offset));
		}
		/**
		 * Pulses between 0 and 0.7 with a 20-tick period; enableGlow uses it to brighten the magic
		 * colour.
		 */
		public float getGlowAdd(float offset)
		{
			return 0.35f + 0.35f*(float)Math.sin(Math.PI*2*((Scene.sixtystage+Scene.interp)/20f + offset));
		}
		/**
		 * Draws the horn model three times. Each glScalef compounds on the last, so the shells sit
		 * at scale s, s squared and s cubed; with s = 1.067 that is about 1.067, 1.138 and 1.215.
		 */
		public void render(Pony pony)
		{
			GL2 gl = GFX.gl;
			enableGlow(pony.appearance.magicColor);
			// Materials are switched off so the colour from enableGlow is used, then restored
			// after drawing.
			hornMagicModel.useMaterials = false;
			float glowScale = getGlowScale(0);
			gl.glPushMatrix();
			{
				pony.loadModelTransform();
				pony.head.transformTo(new float[] {0, -1.156f, 3.131f}, null);
				gl.glScalef(glowScale, glowScale, glowScale);
				hornMagicModel.render();
				gl.glScalef(glowScale, glowScale, glowScale);
				hornMagicModel.render();
				gl.glScalef(glowScale, glowScale, glowScale);
				hornMagicModel.render();
			}
			gl.glPopMatrix();
			hornMagicModel.useMaterials = true;
			disableGlow();
		}
		public void disableGlow()
		{
			GFX.gl.glEnable(GL2.GL_LIGHTING);
			BlendMode.NORMAL.set();
		}
		/**
		 * Brightens each colour channel by 1 + glow and sets alpha to 0.4 of the colour's alpha.
		 * Lighting is disabled under additive blending, so disableGlow must follow to restore
		 * both.
		 */
		public void enableGlow(float[] magicColor)
		{
			float glowY = getGlowAdd(0);
			BlendMode.ADD.set();
			GFX.gl.glDisable(GL2.GL_LIGHTING);
			GFX.gl.glColor4f(magicColor[0] * (1+glowY), magicColor[1] * (1+glowY), magicColor[2] * (1+glowY), 0.4f * magicColor[3]);
		}
	}

	/**
	 * Training-only UI; both are replaced on every setTrainingPhase call and released in destroy.
	 */
	Dialogue
		dialogue = null;
	HUDText hudText = null;
	/**
	 * trainingPhase is -1 outside training. trainingProg counts toward trainingProgMax, and
	 * lastPlayerState holds the player's state from the previous step so phase 3 can tell whether
	 * a dodge came out of an attack.
	 */
	int
		trainingPhase,
		trainingProg,
		trainingProgMax,
		lastPlayerState;
	/**
	 * Stamina counters limit teleports and somersaults; regeneration alarms raise them one at a
	 * time up to 3. throwSub tracks throw setup: 0 not started, 1 dodge done and teleport queued,
	 * 2 in position to throw.
	 */
	byte
		teleportStamina = 0,
		somersaultStamina = 1,
		throwSub = 0;
	int
		behaviour = BE_INACTIVE;
	/**
	 * A null sAnim means no sword animation; sFrame is -1 in that case.
	 */
	Anim
		sAnim = null;
	short
		sFrame = -1,
		postSomersaultBreak;
	Intent
		intent,
		lastAttackIntent;
	MelindaBattleSword
		sword;
	V3D
		throwTarget = new V3D(),
		teleportTarget = new V3D();
	/**
	 * throwAimCount counts lock-ons, throwAimSubcount counts steps since the last one, and
	 * throwAimTarget is the current delay between lock-ons.
	 */
	short
		throwAimCount = 0,
		throwAimTarget = 0,
		throwAimSubcount = 0;
	double
		idleTime = 0,
		lastAttackTimer = 0;
	/**
	 * While unarmed she picks the sword back up once life falls to or below this value.
	 */
	float
		swordLifeThreshold = 0;
	/**
	 * Both cooldowns count down only while above 0, so -1 never expires. In training
	 * swordThrowCooldown stays -1, so she never throws; a pickup cooldown of -1 leaves the life
	 * threshold as the only trigger.
	 */
	short
		swordPickupCooldown = -1,
		swordThrowCooldown = -1;
	/**
	 * Copied from the parent scenario; rangeCheck, the dodge limits and every teleport target are
	 * measured from these.
	 */
	final V3D
		arenaCenter;
	final double
		arenaRadius;
	boolean
		musicPlaying = false;

	private MelindaImpl parent;
	private V3D startPos;
	private AuxTarget shieldTarget = null;
	private HornMagic hornMagic;
	ScriptLanguage lang1;


	/**
	 * Registers with the world's collision listeners, the extras lock and the attack target list;
	 * destroy undoes the first two. Training starts in the guard stance at phase 0. Battle starts
	 * inactive and arms A_START_BATTLE for 40 ticks later.
	 */
	public Melinda(V3D pos, PonyData appearance, MelindaImpl parent, boolean training)
	{
		super(pos, appearance);
		this.startPos = pos.clone();
		this.parent = parent;
		this.arenaCenter = parent.center;
		this.arenaRadius = parent.arenaRadius;
		this.trainingMode = training;
		this.sword = new MelindaBattleSword(this);
		this.frame = 0;
		this.hornMagic = new HornMagic();
		World.me.addCollisionListener(this);
		ExtrasManager.me.addMelindaLock(this);
		AttackTarget.add(this);
		lang1 = new ScriptLanguage(getClass().getPackage().getName(), getClass().getSimpleName(), 0);
		// initialize
		if(training)
		{
			this.maxLife = 30;
			this.idleMax = 20;
			this.dodgeSpeedMultiplier = 0.667f;
			this.throttle = 16;
			this.noDodgeMax = 90;
			this.currentMood = Mood.HAPPY;

			this.isTargetable = false;
			setBehaviour(BE_GUARD, true);
			Audio.playMusic(0, 0, 0.75, new String[] {"Bongo.ogg"});
			setTrainingPhase(0);
		}
		else
		{
			this.maxLife = 70;
			this.throttle = 0;
			this.noDodgeMax = 45;
			this.currentMood = Mood.BROODING;
			// Example with maxLife 70: in hard mode the threshold is 64.75, so the sword returns
			// after 5.25 damage; otherwise it is 61.25, after 8.75 damage.
			if(ExtrasManager.me.isHardMode())
				this.swordLifeThreshold = 0.925f * this.maxLife;
			else
				this.swordLifeThreshold = 0.875f * this.maxLife; // picks up sword after this much life less to reinit the attack pattern
			// Counted down only during sword behaviour; reaching 0 switches the intent to THROW.
			this.swordThrowCooldown = 450;

			this.isTargetable = true;
			setBehaviour(BE_INACTIVE, false);
			this.alarm[A_START_BATTLE] = 40;
			this.trainingPhase = -1;
			this.musicPlaying = true;

			// Registered as the overlay's boss; destroy clears this only if it still points here.
			Overlay.boss = this;
		}
		this.life = this.maxLife;
	}
	/**
	 * Clears the previous phase's dialogue, hint text and control mappings before setting up the
	 * next one. Phase -1 stops after clearing. Otherwise the phase sets the required count (6
	 * punches for phase 0, 1 for the rest) and the control prompts.
	 */
	private void setTrainingPhase(int phase)
	{
		this.trainingPhase = phase;
		this.trainingProg = 0;
		if(this.dialogue != null)
		{
			this.dialogue.destroy();
			this.dialogue = null;
		}
		if(this.hudText != null)
		{
			if(!this.hudText.isDestroyed())
				this.hudText.destroy();
			this.hudText = null;
		}
		Overlay.me.removeAllMappings();
		if(this.trainingPhase == -1) // training complete
			return;

		String message = null;
		if(this.trainingPhase == 0) // punch combo
		{
			this.trainingProgMax = 6;
			message = lang1.text("S1", "Strike Melinda with six consecutive punches by tapping the attack button repeatedly.");
			Overlay.me.showMapping(IOH.controls.attack, Main.primaryLanguageText(IOH.controls.attackTapLanguageKey(), IOH.controls.attackTapText()));
		}
		else if(this.trainingPhase == 1) // simple dodging
		{
			this.trainingProgMax = 1;
			message = lang1.text("S2", "Perform a dodge roll by tapping the dodge/dash button. (You cannot dodge while running or in mid-air.)");
			Overlay.me.showMapping(IOH.controls.dodge, Main.primaryLanguageText(IOH.controls.dodgeTapLanguageKey(), IOH.controls.dodgeTapText()));
		}
		else if(this.trainingPhase == 2) // directional dodging
		{
			this.trainingProgMax = 1;
			message = lang1.text("S3", "Use the movement buttons/axes while tapping the dodge/dash button to dodge in a specific direction.");
			Overlay.me.showMapping(IOH.controls.dodge, Main.primaryLanguageText(IOH.controls.dodgeTapLanguageKey(), IOH.controls.dodgeTapText()));
			Overlay.me.showMapping(IOH.controls.moveUp);
			Overlay.me.showMapping(IOH.controls.moveDown);
			Overlay.me.showMapping(IOH.controls.moveLeft);
			Overlay.me.showMapping(IOH.controls.moveRight);
			Overlay.me.showMapping(IOH.controls.moveX);
			Overlay.me.showMapping(IOH.controls.moveY);
		}
		else if(this.trainingPhase == 3) // attack cancel
		{
			this.trainingProgMax = 1;
			message = lang1.text("S4", "Dodge while performing an attack to cancel the attack.");
			Overlay.me.showMapping(IOH.controls.attack);
			Overlay.me.showMapping(IOH.controls.dodge, lang1.text("M1", "Tap to cancel attack"));
		}
		else if(this.trainingPhase == 4) // dash attack
		{
			this.trainingProgMax = 1;
			message = lang1.text("S5", "Strike Melinda with a dash attack by holding the dodge/dash button. This move can be performed while standing, running or in the air.");
			Overlay.me.showMapping(IOH.controls.dodge, Main.primaryLanguageText(IOH.controls.dodgeHoldLanguageKey(), IOH.controls.dodgeHoldText()));
		}
		else if(this.trainingPhase == 5) // heavy attack
		{
			this.trainingProgMax = 1;
			message = lang1.text("S6", "Strike Melinda with a heavy attack by holding the attack button. This attack is slow, but deals the greatest amount of damage in one hit.");
			Overlay.me.showMapping(IOH.controls.attack, Main.primaryLanguageText(IOH.controls.attackHoldLanguageKey(), IOH.controls.attackHoldText()));
		}
		// show dialogue
		this.dialogue = new Dialogue(new V3D(0.425,0.125,0), null, message, 0.8f, null,null);
		// show counter/hint
		this.hudText = new HUDText(new V3D(0.9,0.1,0), "");
		// hudText has to exist before updateText runs, so this call must come after it is created.
		this.updateText();
		this.hudText.orientation = Compass.CENTER;
	}
	/**
	 * Runs when an alarm slot's countdown fires. Handlers that need to wait re-arm their own slot
	 * with 1 so they are tried again next tick.
	 */
	@Override
	public void alarmTriggered(int index)
	{
		// Also called directly from A_TRAINING_END, so training moves straight into the real fight
		// with the drum music.
		if(index == A_START_BATTLE)
		{
			this.isTargetable = true;
			Player.me.controls = true;
			setBehaviour(BE_MINION, false);
			if(trainingMode)
				Audio.playMusic(1, 0, 1, new String[] {"DangerDrums/DangerDrums0.ogg", "DangerDrums/DangerDrums1.ogg", "DangerDrums/DangerDrums2.ogg", "DangerDrums/DangerDrums2.ogg", "DangerDrums/DangerDrums2.ogg", "DangerDrums/DangerDrums3.ogg"});
			else
				Audio.playMusic(1, 0, 1, new String[] {"BrassScramble/BrassScramble0.ogg", "BrassScramble/BrassScramble1.ogg"});
			this.musicPlaying = true;
		}
		else if(index == A_RESET_PROG)
		{ // combo timed out
			// The punch combo timed out: phase 0 sets this 20 ticks after each counted punch, so a
			// gap of 20 ticks without the next punch resets the count.
			Audio.play("m_low", null, 1,null, 0.875);
			this.trainingProg = 0;
			this.updateText();
		}
		else if(index == A_TRAINING_NEXT)
		{
			// The next phase waits until the dialogue has finished typing, polling every tick.
			if(this.dialogue.hasFinishedTyping())
				setTrainingPhase(trainingPhase+1);
			else
				this.alarm[index] = 1;
		}
		else if(index == A_TRAINING_END)
		{
			if(this.dialogue.hasFinishedTyping())
			{
				setTrainingPhase(-1);
				alarmTriggered(A_START_BATTLE);
			}
			else
				this.alarm[index] = 1;
		}
		else if(index == A_START_ATTACKS)
		{
			if(this.intent == Intent.DEFEND)
				this.intent = Intent.CHASE;
		}
		else if(index == A_INCREASE_TELEPORT_STAMINA)
		{
			// Each regen alarm re-arms itself every 150 ticks, so once started it keeps adding
			// stamina up to the cap of 3.
			if(this.teleportStamina < 3)
				this.teleportStamina++;
			this.alarm[index] = 150;
		}
		else if(index == A_INCREASE_SOMERSAULT_STAMINA)
		{
			if(this.somersaultStamina < 3)
				this.somersaultStamina++;
			this.alarm[index] = 150;
		}
		else if(index == A_TELEPORT_TO_THROW)
		{
			// Fires 8 ticks after the throw teleport marker was placed. Setting throwSub to 2 lets
			// the SHIELD loop in step start THROW.
			this.doTeleport();
			setState(0);
			interp = 1;
			setOrientation(c0.set(Player.me.pos).sub(pos).z(0).normalize(), null, true);
			throwSub = 2;
		}
		else if(index == A_TELEPORT_TO_IDLE)
		{
			this.doTeleport();
			setState(0);
			interp = 1;
			setOrientation(c0.set(Player.me.pos).sub(pos).z(0).normalize(), null, true);
		}
		else if(index == A_SET_STUN_TELEPORT_TARGET)
		{
			// Only used when the player is within 320. The target is 0.67 arena radii from the
			// centre, 90 degrees around from her current bearing. If that lands within 45 degrees
			// of the player's bearing it turns a further 90 degrees either way at random; for
			// example a bearing of 0 gives 90, and with the player at 100 the target moves to 0 or
			// 180.
			if(Player.me.pos.distancePlane(pos, V3D.Z) < 320)
			{
				double dir = Calc.dir(this.arenaCenter.x(), this.arenaCenter.y(), pos.x(), pos.y()) + Math.PI/2;
				double pdir = Calc.dir(this.arenaCenter.x(), this.arenaCenter.y(), Player.me.pos.x(), Player.me.pos.y());
				if(Math.abs(Calc.dirDiff(dir, pdir)) < Math.PI / 4)
					dir += Calc.<Integer>choose(-1, 1) * Math.PI / 2;
				// v uses the negated sine to match the angle convention of Calc.dir.
				double h = Math.cos(dir), v = -Math.sin(dir);
				this.teleportTarget.set(this.arenaCenter);
				this.teleportTarget.add(h*this.arenaRadius*0.67, v*this.arenaRadius*0.67, 0);
				this.teleportTargetSet();
				this.alarm[A_TELEPORT_TO_IDLE] = 8;
			}
		}
		else if(index == A_END)
		{
			// Puts back the 0.2 time scale that despawn applied, tells the scenario, removes her
			// and fades the music out over 90.
			Scene.time = 1;
			if(this.parent != null)
				this.parent.melindaDefeated();
			destroy();
			Audio.stopMusic(90);
		}
	}
	private void updateText()
	{
		// Finished phases show a check mark, single-step phases show nothing until done, and the
		// punch combo shows a count such as 3/6. The colour blends from light grey to green by the
		// same fraction, so 3/6 is halfway.
		if(this.trainingProg >= this.trainingProgMax)
			this.hudText.text = "✓";
		else if(this.trainingProgMax == 1) // short form
			this.hudText.text = "";
		else
			this.hudText.text = this.trainingProg + "/" + this.trainingProgMax;
		this.hudText.color = GFX.mix4f(GFX.LTGRAY, GFX.GREEN, (float)this.trainingProg / this.trainingProgMax);
	}
	@Override
	public void step()
	{
		// She keeps facing the player each step; the second argument is true only during the
		// somersault.
		primitiveLookAt(Player.me.pos, this.sAnim == Anim.SOMERSAULT);
		AttackTarget.collisions(this);
		// Outside training, idleMax and dodgeSpeedMultiplier are reset from the difficulty at the
		// start of every step.
		if(!this.trainingMode)
		{
			if(ExtrasManager.me.isHardMode())
			{
				idleMax = 5;
				dodgeSpeedMultiplier = 1.33f;
			}
			else
			{
				idleMax = 10;
				dodgeSpeedMultiplier = 1.25f;
			}
		}
		if(behaviour == BE_GUARD)
		{
			// Guard: while the player is within 30 degrees of her facing she only turns and takes
			// the shield pose (state 15) if idle and shielded; otherwise she turns toward the
			// player and leaves the pose.
			double diff = vX.angle(c0.set(Player.me.pos).sub(pos));
			if(diff < (float)(Math.PI / 6)) // 30 deg
			{
				if(state == 0 && isShielded())
				{
					mirror = sword.mirror;
					setState(15);
					interp = 0;
				}
				targetVector.set(V3D.ZERO);
				turningOnly = true;
			}
			else
			{
				targetVector.setFromToOrthogonal(pos, Player.me.pos, z).normalize();
				if(state == 15)
					setState(0);
			}
			// When the animation loops, the shield target exists only while SHIELD plays with
			// telekinesis above 1, so DRAW and RETURN leave her open.
			sFrame++;
			if(sFrame >= sAnim.end)
			{
				advanceSwordAnim();
				setShielded(sAnim == Anim.SHIELD && sword.telekinesis > 1);
			}
			// A counted dodge is a roll (player state 11) with rollTime of at least 14 and
			// dashTimer above 28. Phase 1 accepts any such roll, phase 2 also needs movement
			// input, and phase 3 needs the previous step to be an attack. Requiring trainingProg 0
			// means it is counted only once.
			if(trainingPhase >= 1 && trainingPhase <= 3 && trainingProg == 0 && Player.me.state == 11 && Player.me.dodgeRoll && Player.me.rollTime >= 14 && Player.me.dashTimer > 28
			&& (trainingPhase == 1 || (trainingPhase == 2 ? !Player.me.targetVector.isZero() : isAttackState(lastPlayerState)))) // had critical roll state with timing or axes/keys
			{
				trainingProg = 1;
				Audio.play("good", null, 1,null, 1);
				alarm[A_TRAINING_NEXT] = 60;
				updateText();
			}
		}
		else if(behaviour == BE_MINION)
		{
			turningOnly = false;
			if(!trainingMode)
			{
				// While unarmed the dodge tuning ramps up each step: threatMax climbs from 2
				// toward 4 in about 180 steps, and noDodgeMax from 45 toward 90 in 2250.
				if(dodgeSpeedMultiplier > 1)
					dodgeSpeedMultiplier -= 0.002f/0.9f;
				if(threatMax < 4)
					threatMax += 0.01/0.9;
				if(noDodgeMax < 90)
					noDodgeMax += 0.02;
			}
			if(this.swordPickupCooldown > 0)
				this.swordPickupCooldown--;
			// She fights unarmed while the cooldown is nonzero and life is above the threshold.
			// She goes for the sword when the cooldown reaches 0 or enough damage brings life down
			// to the threshold.
			if(this.swordPickupCooldown != 0 && (!(this.swordLifeThreshold >= 0) || !(this.life <= this.swordLifeThreshold))) // fight unarmed until the cooldown ends or enough life is lost
			{
				autoAttack();
				autoDodge();
			}
			else
			{
				// stay still
				if(state != 0 && !(speed.len() < 3))
					targetVector.set(speed).normalize().reverse();
				else
					targetVector.set(0,0,0);
				// Clearing attackNum and attackHold stops any queued punches while she waits to
				// pick up the sword.
				attackNum = 0;
				attackHold = false;

				// pick up sword if in idle state/on land
				if(state == 0)
				{
					targetVector.set(0,0,0);
					// The next drop threshold is measured from her current life. Example at life
					// 50 with maxLife 70: normal gives 34.25, hard gives 44.75. The 60-step
					// cooldown then caps how long she stays unarmed after the next drop.
					if(ExtrasManager.me.isHardMode())
						this.swordLifeThreshold = this.life - 0.075f * this.maxLife;
					else
						this.swordLifeThreshold = this.life - 0.225f * this.maxLife;
					this.swordPickupCooldown = 60;

					// pick up sword
					setState(15);
					this.mirror = sword.mirror;
					interp = 0;
					setBehaviour(BE_SWORD, true);
				}
			}
			// Keeps her inside the arena after the behaviour's movement is chosen.
			rangeCheck();
		}
		else if(behaviour == BE_SWORD)
		{
			// The throw cooldown runs only while armed. throwSub is reset only when THROW is newly
			// chosen, so a throw already in progress keeps its progress.
			if(this.swordThrowCooldown > 0)
				this.swordThrowCooldown--;
			if(this.swordThrowCooldown == 0)
			{
				if(this.intent != Intent.THROW)
					this.throwSub = 0;
				this.lastAttackIntent = Intent.THROW;
				this.intent = Intent.THROW;
			}
			// Frame 157 lies in the SOMERSAULT recovery; she holds there until postSomersaultBreak
			// runs out, which is at once in hard mode.
			if(this.sFrame == 157 && this.postSomersaultBreak > 0)
				this.postSomersaultBreak--;
			else
				this.sFrame++;
			// aim, melee
			if(sFrame >= sAnim.end)
			{
				// After a somersault she guards for 15 ticks before A_START_ATTACKS moves her back
				// to CHASE. The melee attacks go straight back to CHASE.
				if(sAnim == Anim.SOMERSAULT)
				{
					this.intent = Intent.DEFEND;
					alarm[A_START_ATTACKS] = 15;
				}
				else if(sAnim == Anim.CIRCLE || sAnim == Anim.SLASH || sAnim == Anim.UPPERCUT)
					this.intent = Intent.CHASE;
				advanceSwordAnim();
				// Throw setup: dodge away, then teleport to the side of the arena opposite the
				// player, 0.67 radii from the centre (402 units for a 600 radius), and throw from
				// there.
				if(this.intent == Intent.THROW && this.throwSub == 0 && canDodge())
				{ // dodge away and teleport before throwing
					dodge(true);
					double dir = Calc.dir(this.arenaCenter.x(), this.arenaCenter.y(), Player.me.pos.x(), Player.me.pos.y()) + Math.PI;
					double h = Math.cos(dir), v = -Math.sin(dir);
					this.teleportTarget.set(this.arenaCenter);
					this.teleportTarget.add(h*this.arenaRadius*0.67, v*this.arenaRadius*0.67, 0);
					this.teleportTargetSet();
					this.alarm[A_TELEPORT_TO_THROW] = 8;
					this.throwSub = 1;
				}
				// The SHIELD loop is where attacks begin. THROW starts only after the teleport has
				// set throwSub to 2, and it resets both cooldowns, sets teleport stamina to 3 and
				// somersault stamina to 2.
				if(sAnim == Anim.SHIELD)
				{
					if(this.intent == Intent.THROW)
					{
						if(this.throwSub == 2)
						{
							this.swordPickupCooldown = (short)(ExtrasManager.me.isHardMode() ? 120 : 240);
							this.swordThrowCooldown = 450;
							this.teleportStamina = 3;
							this.somersaultStamina = 2;
							setSwordAnim(Anim.THROW);
						}
					}
					else if(this.intent == Intent.UPPERCUT)
						setSwordAnim(Anim.UPPERCUT);
					else if(this.intent == Intent.SOMERSAULT)
						setSwordAnim(Anim.SOMERSAULT);
				}
			}
			// CIRCLE and SLASH start only at SHIELD's first frame (32) or its midpoint ((32+48)/2
			// = 40). Starting at the midpoint flips the sword's mirroring, and her own too when in
			// state 15, so the swings alternate sides.
			if(this.sAnim == Anim.SHIELD && (this.intent == Intent.CIRCLE || this.intent == Intent.SLASH))
			{
				short threshold0 = Anim.SHIELD.start;
				short threshold1 = (short)((Anim.SHIELD.start+Anim.SHIELD.end)/2);
				boolean mirrorNext = false;
				// mirrorNext is assigned only when the first comparison fails, so it is true
				// exactly for the midpoint start.
				if(sFrame == threshold0 || (mirrorNext=(sFrame == threshold1)))
				{
					if(this.intent == Intent.CIRCLE)
						setSwordAnim(Anim.CIRCLE);
					else if(this.intent == Intent.SLASH)
						setSwordAnim(Anim.SLASH);
					else
						assert false;
					this.lastAttackTimer = 0;
					this.sword.mirror ^= mirrorNext;
					if(state == 15)
						this.mirror ^= mirrorNext;
				}
			}
			// sword is dangerous during the active frames of each attack
			if(sword.telekinesis > 1)
			{
				// Telekinesis 3 marks the active frames of each attack and 2 the rest. The outer
				// check leaves a dropped sword (0) alone.
				if(this.sAnim == Anim.SLASH && sFrame >= 54 && sFrame < 62)
					sword.telekinesis = 3;
				else if(this.sAnim == Anim.SOMERSAULT && sFrame >= 126 && sFrame < 152)
					sword.telekinesis = 3;
				else if(this.sAnim == Anim.CIRCLE && sFrame > 246 && sFrame < 272)
					sword.telekinesis = 3;
				else if(this.sAnim == Anim.UPPERCUT && sFrame >= 341 && sFrame < 348)
					sword.telekinesis = 3;
				else
					sword.telekinesis = 2;
			}
			// throwing
			if(this.sAnim == Anim.THROW)
			{
				this.throwAimSubcount++;
				// aim delay shrinks with each lock-on, down to 2 frames
				this.throwAimTarget = (short)Math.max(2, ExtrasManager.me.isHardMode() ? 4-this.throwAimCount : 12-(this.throwAimCount*2));
				// The delay between lock-ons is max(2, 12 - 2 × count), or max(2, 4 - count) in
				// hard mode. When getHardMode() is 0 that is 12, 10, 8, 6, 4, then 2 seven more
				// times: 12 lock-ons over 54 steps before the throw.
				if(this.throwAimSubcount >= this.throwAimTarget)
				{
					this.throwTarget.set(Player.me.pos);
					this.throwAimCount++;
					this.throwAimSubcount = 0;
					if(this.throwAimCount >= 12-6*ExtrasManager.me.getHardMode())
					{ // throw
						// The sword is aimed at the player with an upward term of 12 + dist²/20000
						// before normalising, then scaled by 24 + dist/54. At dist 540 that is a
						// lift of about 26.6 and a speed of 34.
						this.sword.selfRotate = (mirror ? -1 : 1);
						setBehaviour(BE_MINION, true);
						double dist = 0;
						sword.speed.add(c0.set(Player.me.pos).sub(sword.pos).add(0,0, 12+((dist = c0.len())*dist / 20000)).normalize().multiply(24 + dist/54));
						this.sword.glow = 0.5f;
						this.sword.thrown = true;
						// After throwing she side-steps at right angles to her line from the
						// centre, on the side away from the player. The dodge uses a multiplier of
						// 1, which is then restored.
						this.targetVector.set(pos).sub(arenaCenter).z(0).normalize().setCross(V3D.Z);
						if(this.targetVector.dot(Player.me.pos.clone().sub(pos)) > 0)
							this.targetVector.reverse();
						float tmp = dodgeSpeedMultiplier;
						dodgeSpeedMultiplier = 1;
						dodge(false);
						dodgeSpeedMultiplier = tmp;
						this.targetVector.set(V3D.ZERO);
					}
					else
						Audio.play("lockOn", null, 0.7,null, (this.throwAimTarget > 2 ? 1 : 1.125));
				}
			}
			// somersault
			if(this.sAnim == Anim.SOMERSAULT && this.sFrame == 125)
				somersaultJump();
			// slash
			if(sAnim == Anim.SLASH)
			{
				// Forward lunge at speed 5 inside the active window of 54 to 61.
				if(sFrame == 58) // jump
				{
					double h = 5;
					speed.set(vX).multiply(h);
				}
				if(sFrame == 60)
					setMood(Mood.MELINDAFURYPANT, false);
			}
			// circle attack
			if(sAnim == Anim.CIRCLE)
			{
				// In hard mode up to two extra frames are skipped per step: often at the start of
				// the wind-up, fading out by frame 248, then again after 264, growing toward the
				// end. At frame 224, spinc is 1 and both checks pass, so the frame advances three
				// per step.
				if(ExtrasManager.me.isHardMode()) // in hard mode, wind-up and recovery are sped up
				{
					if(sFrame < 248)
					{
						float spinc = (float)(248 - sFrame) / (248 - Anim.CIRCLE.start);
						if(sFrame % 4 <= spinc*4)
							sFrame++;
						if(sFrame % 4 <= spinc*2)
							sFrame++;
					}
					if(sFrame >= 264)
					{
						float spinc = (float)(sFrame - 264) / (Anim.CIRCLE.end - 264);
						if(sFrame % 4 <= spinc*4)
							sFrame++;
						if(sFrame % 4 <= spinc*2)
							sFrame++;
					}
				}
				if(sFrame == 255)
					setMood(Mood.MELINDAFURYPANT, false);
			}
			// uppercut
			if(sAnim == Anim.UPPERCUT)
			{
				// At frame 320 she picks a point behind the player: their position moved back
				// along their facing by both radii plus 16.
				if(sFrame == 320)
				{
					// teleport behind player
					teleportTarget.set(Player.me.pos).add(Player.me.vX, -(Player.me.radius+radius+16));
					double d = Calc.dist(teleportTarget.x(), teleportTarget.y(), this.arenaCenter.x(), this.arenaCenter.y());
					// If that point would leave the arena, she uses a point to the player's side
					// instead, at right angles to their bearing from the centre, on the side they
					// are not facing.
					if(d > this.arenaRadius - radius)
					{
						double angle = Calc.dir(this.arenaCenter.x(), this.arenaCenter.y(), Player.me.pos.x(), Player.me.pos.y()) + (float)(Math.PI / 2);
						double h = Math.cos(angle) * (radius+32+Player.me.radius), v = -Math.sin(angle) * (radius+32+Player.me.radius);
						if(Player.me.vX.dot(c1.set(h,v, 0)) > 0)
						{
							h *= -1;
							v *= -1;
						}
						teleportTarget.p[0] = Player.me.pos.x() + h;
						teleportTarget.p[1] = Player.me.pos.y() + v;
					}
					// The ground is probed from 128 above the arena centre. A result at or below
					// -Double.MAX_VALUE counts as no ground, and she falls back to her start
					// position.
					teleportTarget.p[2] = World.me.getGround(teleportTarget.x(), teleportTarget.y(), this.arenaCenter.z()+128, World.me.getSectionMask()) + radius;
					if(teleportTarget.z() <= -Double.MAX_VALUE)
					{
						System.out.println("INFO: Melinda teleport target fail: "+teleportTarget);
						teleportTarget.set(this.startPos);
					}
					this.teleportTargetSet();
				}
				if(sFrame == 328)
				{
					// Frame 328 is the jump itself. It uses one teleport stamina and restarts the
					// regen timer. The frame then skips ahead by 6 × (maxLife - dLife)/maxLife: 0
					// at full life, and int 5 at life 10 with maxLife 70.
					this.doTeleport();
					interp = 1;
					alarm[A_INCREASE_TELEPORT_STAMINA] = 150;
					this.teleportStamina--;
					setOrientation(c0.set(Player.me.pos).sub(pos).z(0).normalize(), null, true);
					sFrame += 12.0*(0.5*(this.maxLife - this.dLife()) / this.maxLife);
				}
			}
			// movement between attacks
			targetVector.set(V3D.ZERO);
			// While guarding, a player more than 320 away brings her in with an uppercut teleport
			// if stamina allows.
			if(this.intent == Intent.DEFEND && this.teleportStamina > 0 && Player.me.pos.distancePlane(pos, V3D.Z) > 320)
			{ // teleport towards a distant player
				this.lastAttackIntent = Intent.UPPERCUT;
				this.intent = Intent.UPPERCUT;
			}
			double diff = vX.angle(c0.set(Player.me.pos).sub(pos));
			// The somersault steers itself, so this movement logic is skipped while it plays.
			if(!(sAnim == Anim.SOMERSAULT))
			{
				if(diff > (float)(Math.PI / 6) && (this.intent == Intent.DEFEND || this.intent == Intent.THROW))
				{ // turn towards player
					targetVector.setFromToOrthogonal(pos, Player.me.pos, z).normalize();
					turningOnly = true;
					if(state == 15)
						setState(0);
				}
				else if(this.intent == Intent.CHASE) // move to target distance from player
				{
					final double CIRCLE_RANGE = 160, JUMP_RANGE_IN = 256;
					// Distances are taken to where the player will be after 16 steps at their
					// current speed.
					V3D t = Player.me.pos.clone().add(Player.me.speed,16);
					double pdd = t.distancePlane(pos, V3D.Z);
					double pdf = vX.angle(c0.set(t).sub(pos));
					// A somersault needs stamina, a range of 160 to 256, no draw or return
					// playing, ground contact, a state other than 11, and the predicted player
					// within 45 degrees in front.
					if(this.somersaultStamina > 0 && pdd >= CIRCLE_RANGE && pdd < JUMP_RANGE_IN && (sAnim != Anim.DRAW && sAnim != Anim.RETURN) && !isInAir() && !(state == 11) && pdf < (float)(Math.PI / 4))
					{ // somersault towards player
						targetVector.set(V3D.ZERO);
						this.lastAttackIntent = Intent.SOMERSAULT;
						this.intent = Intent.SOMERSAULT;
						setState(15);
						this.mirror = sword.mirror;
						interp = 0.5f;
						vX.setFromToOrthogonal(pos, t, V3D.Z).normalize();
						vY.setCross(vZ, vX);
						teleportSword();
						// Damage skips part of the wind-up: f = (maxLife - dLife)/maxLife, and the
						// start frame moves from 112 toward 124. At life 35 of 70, f is 0.5 and it
						// starts at 118.
						float f = (this.maxLife - this.dLife()) / this.maxLife;
						setSwordAnim(Anim.SOMERSAULT, (int)(Anim.SOMERSAULT.start*(1-f) + 124*f));
					}
					else if(pdd < CIRCLE_RANGE)
					{
						// Up close: a player in front gets a slash. Otherwise circle attacks
						// alternate with an uppercut teleport, or with closing in when she has no
						// teleport stamina.
						if(pdf < (float)(Math.PI / 6)) // player in front
						{
							this.lastAttackIntent = Intent.SLASH;
							this.intent = Intent.SLASH;
						}
						else if(this.lastAttackIntent == Intent.CIRCLE)
						{
							if(this.teleportStamina > 0)
							{
								this.lastAttackIntent = Intent.UPPERCUT;
								this.intent = Intent.UPPERCUT;
							}
							else
							{
								turnToPlayer();
							}
						}
						else // attack
						{
							this.lastAttackIntent = Intent.CIRCLE;
							this.intent = Intent.CIRCLE;
						}
					}
					else if(pdd > 320 && this.teleportStamina > 0)
					{ // teleport towards a distant player
						this.lastAttackIntent = Intent.UPPERCUT;
						this.intent = Intent.UPPERCUT;
					}
					else // close in
					{
						turnToPlayer();
					}
				}
				else // idle
				{
					// Idle intents such as DEFEND stand still and go back to the sword pose.
					targetVector.set(V3D.ZERO);
					if(state == 0)
					{
						setState(15);
						this.mirror = sword.mirror;
						interp = 0;
					}
				}
			}
			// While the sword is being drawn or returned she dodges on her own, unless DRAW is
			// past frame 25, where the frontal shield already covers her.
			if(sAnim == Anim.DRAW || sAnim == Anim.RETURN)
			{
				if(!isFrontalShielded())
					autoDodge();
			}
			rangeCheck();
		}
		else
			targetVector.set(V3D.ZERO);
		// In the sword pose her body frame follows the sword timeline, offset by
		// START_FRAME_MELINDA.
		if(state == 15)
			frame = START_FRAME_MELINDA + sFrame;
		lastAttackTimer++;
		super.step();
		if(this.sAnim != null)
			this.sword.frame = sFrame;
		// The shield target is pinned to her position each step and kept still.
		if(shieldTarget != null)
		{
			shieldTarget.pos.set(pos);
			shieldTarget.speed.set(V3D.ZERO);
		}
		// Stored after the step so the next step's phase 3 check can see it.
		lastPlayerState = Player.me.state;
	}
	/**
	 * She aims at the player's position 16 steps ahead, corrected by 32 steps of her own speed.
	 * Any component pointing away from the player is removed (a dot of -5 gets 5 × direct added),
	 * and the vector is flattened onto the ground plane.
	 */
	private void turnToPlayer()
	{
		turningOnly = false;
		V3D direct = Player.me.pos.clone().sub(pos).normalize();
		targetVector.set(Player.me.pos).add(Player.me.speed,16).add(speed,-32);
		targetVector.sub(pos);
		double dd = targetVector.dot(direct);
		if(dd < 0)
			targetVector.add(direct, -dd);
		targetVector.add(z, -z.dot(targetVector)).normalize();
		if(state == 15)
			setState(0);
	}
	/**
	 * Effective life used to scale timing. Normal mode uses life with a floor of 10; hard mode
	 * uses a third of life with a floor of 5. Hard mode at life 60 gives 20; normal mode at life 4
	 * gives 10.
	 */
	private float dLife()
	{
		if(ExtrasManager.me.isHardMode())
			return Math.max(5, this.life / 3);
		else
			return Math.max(10, this.life);
	}
	/**
	 * Bursts appear at the old and new positions, and her speed is zeroed so no motion carries
	 * through the teleport.
	 */
	private void doTeleport()
	{
		Explosion e = new Explosion(pos.clone(), -2, false);
		e.color = GFX.ORANGE;
		setLocation(this.teleportTarget, true);
		this.speed.set(0,0,0);
		e = new Explosion(pos.clone(), -2, true);
		e.color = GFX.ORANGE;
	}
	/**
	 * Marks the destination ahead of time. doTeleport reads teleportTarget later, so it must not
	 * change in between.
	 */
	private void teleportTargetSet()
	{
		Explosion e = new Explosion(this.teleportTarget.clone(), -3, false);
		e.imageSpeed = 1.5f;
		e.color = new float[] {1,1,1, 0.5f};
	}
	@Override
	public void setState(int newState)
	{
		super.setState(newState);
	}
	// continue with the animation's loop target
	protected void advanceSwordAnim()
	{
		// For example the end of DRAW gives SHIELD at 32, and the end of UPPERCUT gives DRAW at
		// 25.
		this.setSwordAnim(sAnim.loopTarget, sAnim.loopEntryFrame);
	}
	/**
	 * The airborne part of the somersault: state 15, frame 125, forward speed 7 and upward speed
	 * 4. It uses one stamina and restarts its regen alarm.
	 */
	private void somersaultJump()
	{
		setState(15);
		setSwordAnim(Anim.SOMERSAULT, 125);
		gnd = 0;
		double h = 7;
		double v = 4;
		speed.set(vX).multiply(h);
		speed.add(z,v);
		alarm[A_INCREASE_SOMERSAULT_STAMINA] = 150;
		somersaultStamina--;
	}
	/**
	 * Safe to call again with the same value: it only creates or destroys the shield target when
	 * the state actually changes.
	 */
	private void setShielded(boolean shielded)
	{
		if(shielded && shieldTarget == null)
		{
			shieldTarget = new AuxTarget(pos.clone(), this, 3, true, true)
			{
				// ignore Melinda and her sword
				@Override
				public boolean canCollideWith(SphereEntity other)
				{
					if(super.canCollideWith(other) && other != Melinda.this && other != Melinda.this.sword)
						return true;
					return false;
				}
			};
			// The shield sphere is 2.25 times her radius. Its hits come back through the generic
			// hit(source, ...) overload below.
			shieldTarget.radius = radius * 2.25;
			shieldTarget.setHitListener(this);
		}
		else if(!shielded && shieldTarget != null)
		{
			if(!shieldTarget.isDestroyed())
				shieldTarget.destroy();
			shieldTarget = null;
		}
	}
	public boolean isShielded()
	{
		if(shieldTarget != null)
			return true;
		return false;
	}
	private void rangeCheck()
	{
		double d = Calc.dist(pos.x(), pos.y(), this.arenaCenter.x(), this.arenaCenter.y());
		// Beyond the arena radius she is pulled back along the ray from the centre to radius minus
		// her own radius. With a 600 radius, her radius 20 and a distance of 610, she ends up at
		// 580.
		if(d > this.arenaRadius)
			pos.set(this.arenaCenter.x() + (pos.x() - this.arenaCenter.x()) * (this.arenaRadius-radius)/d, this.arenaCenter.y() + (pos.y() - this.arenaCenter.y()) * (this.arenaRadius-radius)/d, pos.z());
		// Keeps her from sinking below the arena floor height.
		if(pos.z() < this.arenaCenter.z())
			pos.z(this.arenaCenter.z()+1);
	}
	/**
	 * Rejects dodges that point outward when she is within 128 of the arena edge.
	 */
	@Override
	protected boolean isBadDodgeDirection(V3D targetVector)
	{
		if(Calc.dist(this.arenaCenter.x(), this.arenaCenter.y(), pos.x(), pos.y()) > this.arenaRadius-128 && targetVector.dot(c0.set(pos).sub(this.arenaCenter)) > 0)
			return true;
		else
			return false;
	}
	/**
	 * Also allows dodging from the sword pose while SHIELD, DRAW or RETURN plays.
	 */
	@Override
	public boolean canDodge()
	{ // like generic dodging, but also while guarding with the sword
		if(super.canDodge() || (this.state == 15 && (this.sAnim == Anim.SHIELD || this.sAnim == Anim.DRAW || this.sAnim == Anim.RETURN)))
			return true;
		return false;
	}
	/**
	 * Turning telekinesis on takes the sword out of world collision and stops its gravity and
	 * motion. Turning it off hands it back to physics with the last telekinetic movement as its
	 * velocity.
	 */
	private void setSwordTelekinesis(boolean on)
	{
		if(on && sword.telekinesis == 0)
		{
			sword.telekinesis = 2;
			sword.gravity = V3D.ZERO;
			sword.speed.set(V3D.ZERO);
			World.me.removeCollisionListener(sword);
		}
		else if(!on && sword.telekinesis != 0)
		{
			sword.telekinesis = 0;
			World.me.addCollisionListener(sword);
			sword.speed.set(sword.pos).sub(sword.previousTelekinesisPosition);
			// keep the sword above ground
			double gnd = World.me.getGround(sword.pos.x(), sword.pos.y(), sword.pos.z()+96, World.me.getSectionMask())+sword.radius+Math.abs(sword.speed.z());
			if(sword.pos.z() < gnd)
				sword.pos.z(gnd);
			// lastPos matches pos so the drop does not register as a jump in position.
			sword.lastPos.set(sword.pos);
			sword.gravity = Main.gravity;
		}
	}
	/**
	 * Releases everything the constructor and the training phases set up. setShielded(false)
	 * removes the shield target.
	 */
	@Override
	public void destroy()
	{
		if(Overlay.boss == this)
			Overlay.boss = null;
		ExtrasManager.me.removeMelindaLock(this);
		sword.destroy();
		hornMagic.dispose();
		setShielded(false);
		if(this.dialogue != null)
		{
			if(!this.dialogue.isDestroyed())
				this.dialogue.destroy();
			this.dialogue = null;
		}
		if(this.hudText != null)
		{
			if(!this.hudText.isDestroyed())
				this.hudText.destroy();
			this.hudText = null;
		}
		if(musicPlaying)
		{
			Audio.stopMusic(0);
			this.musicPlaying = false;
		}
		super.destroy();
	}

	@Override
	public void revive()
	{
		// She cannot be revived; a defeat always ends through A_END and destroy.
		throw new UnsupportedOperationException();
	}
	private void setBehaviour(int newBehaviour, boolean setSwordTelekinesis)
	{
		targetVector.set(V3D.ZERO);
		this.behaviour = newBehaviour;
		if(newBehaviour == BE_SWORD || newBehaviour == BE_GUARD)
		{
			// A sword on the ground (telekinesis 0) is first flown back with RETURN, starting
			// later the more damaged she is. A floating sword goes straight to DRAW.
			if(sword.telekinesis == 0)
			{ // retrieve sword slowly
				teleportSword();
				// RETURN starts partway in: frame 198 at full life, and about 216 at life 10 of
				// 70.
				float f = (this.maxLife - this.dLife()) / this.maxLife;
				setSwordAnim(Anim.RETURN, (int)(Anim.RETURN.start*(1-f) + Anim.RETURN.end*f));
			}
			else // sword is already floating
				setSwordAnim(Anim.DRAW);
			// start telekinesis and set animation
			if(setSwordTelekinesis)
			{
				setSwordTelekinesis(true);
				// Forced to 2 even if telekinesis was already on.
				sword.telekinesis = 2;
			}
			this.intent = Intent.DEFEND;
			// Attacks begin after 8 + 52 × dLife/maxLife ticks: 60 at full life, about 15 at life
			// 10 of 70.
			this.alarm[A_START_ATTACKS] = (short)(8 + 52 * this.dLife()/this.maxLife);
			setState(15);
			this.mirror = sword.mirror;
			this.frame = START_FRAME_MELINDA;
		}
		else
		{
			// reset throw aiming
			this.throwAimCount = 0;
			// Leaving the armed behaviours resets the throw aim and, outside training, the dodge
			// tuning that minion behaviour ramps up again.
			this.throwAimSubcount = 0;
			this.throwAimTarget = 0;
			if(!this.trainingMode)
			{
				this.dodgeSpeedMultiplier = 1.66f;
				threatMax = 2;
				noDodgeMax = 45;
			}
			if(state == 15)
				setState(0);
			if(setSwordTelekinesis)
				setSwordTelekinesis(false);
			// A null animation sets sFrame to -1 and the smug mood.
			setSwordAnim(null);
			this.intent = null;
		}
	}
	private void teleportSword()
	{
		this.sword.forceUninterp = true;
		this.sword.teleported = 2;
		Explosion e = new Explosion(sword.pos.clone(), -1, true);
		e.color = GFX.ORANGE;
	}
	protected void setSwordAnim(Anim anim)
	{
		if(anim == null)
			setSwordAnim(anim, -1);
		else
			setSwordAnim(anim, anim.start);
	}
	/**
	 * Every animation change also sets a mood. The post-somersault pause is 10 + 20 × life/maxLife
	 * outside hard mode: 30 at full life, 20 at half.
	 */
	protected void setSwordAnim(Anim anim, int frame)
	{
		if(anim == Anim.SOMERSAULT)
			this.postSomersaultBreak = (short)(ExtrasManager.me.isHardMode() ? 0 : (10 + life * 20 / maxLife));
		else if(anim == Anim.SLASH || anim == Anim.CIRCLE)
			setMood(Mood.AGGRESSIVE, false);
		else if(anim == Anim.THROW)
			setMood(Mood.BROODING, false);
		else if(anim == null)
			setMood(Mood.SMUG, false);
		else
			setMood(Mood.MELINDAFURY, false);
		sAnim = anim;
		sFrame = (short)frame;
	}

	// direct hits
	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator)
	{
		// Checks run in order. The full shield blocks everything. During somersault frames 130 to
		// 152 and under the frontal shield (player within 60 degrees), damage below 9 is blocked,
		// so heavy hits get through.
		if(this.isShielded())
			return AttackTarget.Hit.SHIELDED;
		if(this.sAnim == Anim.SOMERSAULT && this.sFrame > 129 && this.sFrame <= 152 && damage < 9)
			return AttackTarget.Hit.SHIELDED;
		if(this.isFrontalShielded() && damage < 9 && c0.set(Player.me.pos).sub(pos).normalize().dot(c1.set(-crossBack.units[0][1],-crossBack.units[1][1],-crossBack.units[2][1])) > SHIELD_DOT_INV)
			return AttackTarget.Hit.SHIELDED;
		this.life -= damage;
		// A lethal hit gets a fixed stun of 3 with a normalised impulse, so the knockback no
		// longer depends on the blow.
		if(this.life > 0)
			stun(damage, impulse, multiplicator);
		else
			stun(3, impulse.clone().normalize(), 16);
		// A hit of 3 or more while armed knocks the sword away. Below two thirds of life she also
		// plans an escape teleport 22 ticks later.
		if(damage >= 3 && this.behaviour == BE_SWORD)
		{
			dropSword();
			setBehaviour(BE_MINION, true);
			if(life < maxLife * 0.667)
			{
				alarm[A_SET_STUN_TELEPORT_TARGET] = 10 + 12;
			}
			Audio.play("dog1", pos, 1,speed, 1.15 + Math.random()*0.1);
		}
		if(this.life <= 0)
		{
			despawn();
			return AttackTarget.Hit.MASSIVE;
		}
		return AttackTarget.Hit.TRUE;
	}
	/**
	 * Covers DRAW after frame 25, all of SHIELD, and the first frame of each attack, where the
	 * sword wraps around her.
	 */
	private boolean isFrontalShielded()
	{
		if(sAnim == Anim.DRAW && sFrame > 25)
			return true;
		if(sAnim == Anim.SHIELD)
			return true; // during whole animation
		if((sAnim == Anim.SLASH || sAnim == Anim.CIRCLE || sAnim == Anim.SOMERSAULT || sAnim == Anim.THROW || sAnim == Anim.UPPERCUT) && sFrame == sAnim.start)
			return true; // in sword-engulfed pose
		return false;
	}

	// can be hit by shield
	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator)
	{
		// Shield hits drive training. Phase 0 counts punches in player states 22 to 24 and 26 to
		// 28, phase 4 wants dashTimer between 9 and 20, and phase 5 wants state 25. Anything else
		// is blocked.
		if(trainingPhase == 0 && trainingProg < trainingProgMax && cause == Player.me && ((Player.me.getState() >= 22 && Player.me.getState() <= 24) || (Player.me.getState() >= 26 && Player.me.getState() <= 28)))
		{
			trainingProg++;
			if(trainingProg >= trainingProgMax)
			{
				Audio.play("good", null, 1,null, 1);
				this.alarm[A_RESET_PROG] = 0;
				alarm[A_TRAINING_NEXT] = 60;
			}
			else
			{
				// The pitch rises with each punch as 2^((n-3)/6): 0.79 for the first, 1 for the
				// third, 1.26 for the fifth.
				Audio.play("good3", null, 1,null, Math.pow(2, (trainingProg-3)/6.0));
				this.alarm[A_RESET_PROG] = 20;
			}
			updateText();
			return AttackTarget.Hit.TRUE;
		}
		if(trainingPhase == 4 && trainingProg == 0 && cause == Player.me && Player.me.dashTimer >= 9 && Player.me.dashTimer <= 20)
		{
			trainingProg = 1;
			Audio.play("good", null, 1,null, 1);
			alarm[A_TRAINING_NEXT] = 60;
			updateText();
			return AttackTarget.Hit.TRUE;
		}
		if(trainingPhase == 5 && trainingProg == 0 && cause == Player.me && Player.me.getState() == 25)
		{
			trainingProg = 1;
			Audio.play("good", null, 1,null, 1);
			alarm[A_TRAINING_END] = 60;
			updateText();
			Audio.stopMusic(60);
			musicPlaying = false;
			// end training and pass the hit on to Melinda
			Player.me.controls = false;
			Player.me.resetControls();
			this.setBehaviour(BE_INACTIVE, false);
			this.setShielded(false);
			dropSword();
			return hit(cause, damage, impulse, multiplicator);
		}
		return AttackTarget.Hit.SHIELDED;
	}
	/**
	 * The sword's speed is cut to a quarter and it gets an upward speed of 7, so it arcs away from
	 * her.
	 */
	private void dropSword()
	{
		setSwordTelekinesis(false);
		sword.speed.multiply(0.25);
		sword.speed.z(7);
		sword.thrown = false;
	}
	@Override
	public int getHardness()
	{
		return 2;
	}
	@Override
	public boolean isTargetable(V3D fromPos)
	{
		return this.isTargetable;
	}
	/**
	 * Her own sword never collides with her.
	 */
	@Override
	public boolean canCollideWith(SphereEntity other)
	{
		if(other != this.sword)
			return true;
		return false;
	}
	@Override
	public float getLife()
	{
		return this.life;
	}
	@Override
	public float getMaxLife()
	{
		return this.maxLife;
	}
	/**
	 * Falling into water defeats her at once.
	 */
	@Override
	protected void waterDamage(boolean drown)
	{
		despawn();
	}
	@Override
	public boolean isHostile()
	{
		return true;
	}
	@Override
	public boolean isHittable(V3D fromPosition)
	{
		return this.isTargetable(fromPosition);
	}
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source)
	{
		return this.life;
	}
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source)
	{
		return this.maxLife;
	}
	@Override
	public void render()
	{
		super.render();
		// The horn glows only while the sword is under telekinesis.
		if(sword.telekinesis > 1)
			hornMagic.render(this);
		// A lock-on marker shows at the last aimed position for 6 steps after each lock-on;
		// throwAimSubcount selects the texture frame.
		if(throwAimCount > 0 && throwAimSubcount < 6)
		{
			GL2 gl = GFX.gl;
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor3f(1,1,1);
			gl.glPushMatrix();
			{
				GFX.transformTowardsCamera(this.throwTarget);
				GFX.drawTexture(GFX.tex("bossTarget"), throwAimSubcount, 0, 0,0,8, 1.0f,1.0f, throwAimSubcount);
			}
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_LIGHTING);
		}
	}
	@Override
	public void despawn()
	{
		// Clearing the alarms first stops any queued teleport or attack from firing during the
		// defeat sequence.
		resetAlarms();
		if(this.behaviour == BE_SWORD)
			dropSword();
		setBehaviour(BE_INACTIVE, true);
		this.isTargetable = false;
		Player.me.unsetTarget(this);
		Audio.play("battleEndHit", null, 1,null, 1);
		if(musicPlaying)
		{
			Audio.fadeMusic(0.33, 1);
			this.musicPlaying = false;
		}
		Camera.me.shakeScreen(5);
		Overlay.me.white = 0.25f;
		// Slows time to 0.2 until A_END, 10 ticks later, sets it back to 1 and removes her.
		Scene.time = 0.2f;
		alarm[A_END] = 10;
	}
}
