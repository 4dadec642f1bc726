/*
 * Runs a two-part scripted scene in which Melinda appears to the player and hands over a star
 * sticker page, driven by a byte state machine plus the entity's alarm slots. start() resolves the
 * named markers through validate() and then, through initState(), either leaves the entity inert,
 * marks it completed, arms it directly or waits for the activation key. keyAdded() starts part 1:
 * the player is frozen, a camera dolly plays and Melinda teleports in, and the part ends in the
 * armed state. Part 2 starts from run2() once the entity is armed, its section overlaps the
 * world's section mask and a TriggerOn push has arrived, in whichever order these happen. step()
 * animates the star from fetch through hold to give, render() draws it, end() records the page and
 * pushes the links, and release() frees what the scene created and returns control to the player.
 */
package game.esoteric;

import audio.Audio;

import game.Camera;
import game.CutscenePony;
import game.EffectDepthUnmasker;
import game.Entity;
import game.LineSpark;
import game.Melinda;
import game.Player;
import game.Pony;
import game.StarStickerPagePreview;
import game.WorldEditor;
import game.environment.World;
import game.particles.Explosion;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.Material;
import graphics.MatrixStack;

import java.util.Arrays;
import java.util.HashSet;

import main.Scene;

import mechanics.FrameOffsets;
import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.PonyData;
import mechanics.SP;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.books.Book;
import mechanics.books.BookCollection;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.Compass;
import util.NullTuple;
import util.V3D;

public class RootKillCutscene extends Entity implements
		Linkable, Customizable, StartResettable, KeySetListener, SectionMaskListener {

	/**
	 * The name of the key set used to track which stickers are considered ghost stars.
	 */
	public static final String GHOST_STAR_STICKER_KEY_SET = "GhostStarStickers";

	/**
	 * Counts distinct page keys across the ghost and real star sticker key sets, so a key in both
	 * counts once: ghost {a, b} and real {b, c} give 3.
	 */
	public static int getNumStarsWithGhosts() {
		HashSet<String> count = new HashSet<>(Arrays.asList(GlobalKeys.getKeys(GHOST_STAR_STICKER_KEY_SET)));
		count.addAll(Arrays.asList(GlobalKeys.getKeys("StarStickers")));
		return count.size();
	}


	// Alarm indices
	public static final byte A_DOLLY_START = 0, A_MELINDA_TP_IN = 1, A_MELINDA_APPEAR = 2, A_END1 = 3,
			A_FETCH_STAR = 4, A_GIVE_STAR = 5,
			A_MELINDA_TP_OUT = 6, A_MELINDA_DISAPPEAR = 7, A_END2 = 8,
			A_PLAYER_SURPRISE = 9, A_PLAYER_NEUTRAL = 10;

	// States
	public static final byte ST_NULL = 0, ST_STARTED = 1, ST_COMPLETED = 2,
			ST_RUNNING_1 = 3, ST_ARMED = 4, ST_RUNNING_2 = 5;

	// Sub states of part 2
	public static final byte SUB_FETCH_STAR = 1, SUB_HOLD_STAR = 2, SUB_GIVE_STAR = 3;


	/**
	 * Additive glow sprite drawn over the star in render(), tinted from Melinda's magic colour.
	 */
	private static final EffectDepthUnmasker.BasicMat GLOW_MATERIAL = new EffectDepthUnmasker.BasicMat(GFX.tex("starStickerBook"), 0,
			true, Material.TransparencyMode.GT_ZERO, BlendMode.ADD, true);

	/**
	 * Star sprite used both as this entity's editor icon and for the star Melinda hands over.
	 */
	private static final EffectDepthUnmasker.BasicMat STAR_MATERIAL = new EffectDepthUnmasker.BasicMat(GFX.tex("starSticker"), 0,
			true, Material.TransparencyMode.GE_ONE, BlendMode.NORMAL, true);


	/**
	 * Returned as the value of the VALIDATE parameter; setting that parameter runs validate() and
	 * prints the result instead of storing anything.
	 */
	private static final NullTuple validateButton = new NullTuple();

	/**
	 * Length in steps of the give phase; the pickup sound plays and the phase ends once stateTimer
	 * reaches this value.
	 */
	private static final int STAR_GIVE_TIME = 26;


	/**
	 * Outgoing links, pushed by end() when the scene finishes.
	 */
	final Linkable.LinkState links;

	/** The key required to activate the cutscene. */
	String activationKey = "";

	/** The star sticker book key, used for the page preview. */
	String bookKey = "Bestiary";

	/**
	 * The key of the page which Melinda gives to the player.
	 * The player will not see the Melinda scene if they already have unlocked this page.
	 */
	String pageKey = "";

	/**
	 * Whether the player should dodge when part 1 of the cutscene begins.
	 */
	boolean dodgeStart = true;

	/**
	 * The player position / rotation marker at the beginning of part 1.
	 */
	String player1Marker = "";
	/**
	 * Resolved from player1Marker by validate() and cached; while null, part 1 leaves the player
	 * where they are.
	 */
	FreeRotateable player1MarkerEntity = null;

	/** Markers for the camera spline in part 1, if defined. */
	String[] camera1Markers = new String[0];
	/**
	 * Resolved camera spline markers; null means part 1 has no dolly, either because no names were
	 * given or one failed to resolve.
	 */
	DataMarker[] camera1MarkerEntities = null;

	/** The overriding start marker of player position / rotation in part 2. If this is defined, it will
	 * be used, if not, the player is placed in front of the Melinda marker instead. */
	String player2Marker = "";
	/**
	 * Resolved from player2Marker; when null, run2() places the player relative to the Melinda
	 * marker instead.
	 */
	FreeRotateable player2MarkerEntity = null;

	/** The camera position marker in part 2. Melinda and the player will automatically look at each
	 * other. */
	String camera2Marker = "";
	/**
	 * Required by run2(), which builds the part 2 dolly from it; validate() reports an error while
	 * it is unresolved.
	 */
	DataMarker camera2MarkerEntity = null;

	/**
	 * The delay before camera1 starts. Zero starts it immediately.
	 */
	int camera1Delay = 0;

	/** Duration of the camera in part 1. */
	int camera1Duration = 120;

	/** Delays the appearance of melinda at the end of part 1. The timer starts after camera1 ends,
	 * so negative values indicate a start before the end. */
	int melinda1Delay = -15;

	/**
	 * Delay between Melinda holding the star and giving it to the player.
	 */
	int giveDelay = 45;

	/** Delay from Melinda's appearance to the end of part 1. */
	int end1Delay = 60;

	/** The Melinda position marker. */
	String melindaMarker = "";
	/**
	 * Required: initMelinda() and run2() read it without a null check, so validate() reports an
	 * error while it is unresolved.
	 */
	FreeRotateable melindaMarkerEntity = null;


	/** Whether Melinda's star give animation is mirrored. */
	boolean mirrorGive = false;


	/** Whether the data validated in start() was valid. */
	boolean dataValid = false;


	/**
	 * When set, Melinda keeps turning toward the player while waiting in the armed state.
	 */
	public boolean lookAtPlayerWhenArmed = true;

	/**
	 * When set, a page present only in the ghost key set does not mark the scene completed in
	 * initState(), so the scene can play again.
	 */
	public boolean ignoreGhostPage = false;

	/**
	 * True when the world has a star sticker cap and the real sticker count has reached it; set at
	 * the start of each part by setNoStarFlag(). It decides whether part 2 hands over a star or
	 * Melinda just leaves, and changes what end() pushes to checkpoints.
	 */
	boolean noStarFlag;

	/**
	 * Whether this entity's section mask overlaps the world's, kept current by sectionChanged();
	 * while armed, Melinda exists only when this holds.
	 */
	boolean inSection = false;

	boolean firstStep = false;

	/**
	 * Latest trigger input from push(): true after TriggerOn, false after any other message. Kept
	 * so part 2 can still start when the section is entered or part 1 ends later.
	 */
	boolean triggered = false;

	boolean messageSent = false;

	/** One of the ST_ constants. */
	byte state = ST_NULL;

	/** One of the SUB_ constants. Only used for part 2 (state == ST_RUNNING_2). */
	byte subState = ST_NULL;

	/** Counts the steps in the current subState. */
	int stateTimer = 0;

	/** Looping sound played while the star is shown. */
	String sound = "swordHum";

	// Common information:
	DollyOperator dolly = null;
	/**
	 * Spawned Melinda pony; null until initMelinda() runs, and again after she teleports out or
	 * release() destroys her.
	 */
	CutscenePony melinda = null;


	// Star give data, released in release():
	Melinda.HornMagic hornMagic = null;

	/**
	 * Star animation armature; release() clears its isInUse flag and resets both frame counters to
	 * -1.
	 */
	Armature starArmature = null;

	/**
	 * Single-matrix stack holding the star bone transform in Melinda's space; elements 12 to 14
	 * are read as the star's offset from her.
	 */
	MatrixStack starTransform = null;

	/**
	 * Absolute star position from the previous step, used to derive star speed for the hum's
	 * volume and pitch; null until the first star step.
	 */
	V3D starPos = null;

	/**
	 * Fetch animation frame, 0 to 45 while the star exists and -1 otherwise.
	 */
	short starFrame = -1;

	/**
	 * starFrame as it was at beginStep(), so render() can interpolate between the last two frames.
	 */
	short lastStarFrame = -1;



	/**
	 * The editor icon is drawn at half scale, and the link state is owned by this entity.
	 */
	public RootKillCutscene(V3D pos) {
		super(pos, 16);
		xScale = 0.5f;
		yScale = 0.5f;
		links = new Linkable.LinkState(this);
	}



	@Override
	public void start() {
		StringBuilder err = new StringBuilder();
		// Markers must be resolved before initState(), which needs the Melinda marker when it arms
		// directly.
		validate(err);

		triggered = false;
		// The initial section state is sampled here; the listener registered next keeps it current
		// afterwards.
		inSection = World.me.getSectionMask().overlaps(getSectionMask());
		World.me.addSectionMaskListener(this);
		// With errors initState() is skipped and the state keeps its earlier value, ST_NULL after
		// construction or reset(), so step() does nothing.
		if(err.length() == 0) {
			dataValid = true;
			initState();

		} else {
			System.err.println("Warning: Errors in " + this + ":");
			System.err.println(err.toString());
			dataValid = false;
		}

		messageSent = false;

	}

	/**
	 * Picks the starting state from persistent keys, in priority order: no page key makes the
	 * entity inert, an already owned page (ghost or real) marks it completed, an activation key
	 * that is already set skips part 1 and arms directly, and otherwise it listens for that key.
	 */
	private void initState() {
		if(pageKey.isEmpty())
			state = ST_NULL;
		else if((GlobalKeys.hasKey(GHOST_STAR_STICKER_KEY_SET, pageKey) && !ignoreGhostPage)
				|| GlobalKeys.hasKey("StarStickers", pageKey))
			state = ST_COMPLETED;
		else if(GlobalKeys.hasKey(activationKey)) {
			// Melinda is spawned only while the section is visible; otherwise sectionChanged()
			// spawns her when it becomes visible.
			if(inSection) initMelinda();
			state = ST_ARMED;
			// Map-scoped key
			GlobalKeys.addKey("<map>_" + getName());
		} else {
			// The key listener is registered only in this branch, which is why reset() removes it
			// only for ST_STARTED.
			GlobalKeys.addKeyListener(this);
			state = ST_STARTED;
		}
	}

	@Override
	public void reset() {
		// Passing true drops the dolly without stopping it.
		release(true);
		firstStep = false;
		World.me.removeSectionMaskListener(this);
		if(state == ST_STARTED)
			GlobalKeys.removeKeyListener(this);
		resetAlarms();
		state = ST_NULL;
		dataValid = false;
	}



	@Override
	public void keyAdded(String keySetName, String key) {
		// The listener sees every added key; only the formatted activation key, and only while
		// still waiting, starts part 1, and the listener is removed first so part 1 cannot
		// restart.
		if(state == ST_STARTED && key.equals(GlobalKeys.format(activationKey))) {
			GlobalKeys.removeKeyListener(this);
			run1();
		}
	}



	/**
	 * Part 1: freezes the player, optionally snaps them to the player1 marker and makes them
	 * dodge, prepares the dolly and schedules its start through the alarms.
	 */
	private void run1() {
		setNoStarFlag();

		// Make player ready
		Player.me.stop();
		Player.me.resetGroundState();
		Player.me.controls = false;
		Player.me.autoLookAt = false;
		if(player1MarkerEntity != null) {
			Player.me.setLocation(player1MarkerEntity.getPosition());
			Player.me.setOrientation(player1MarkerEntity.getXVector(), player1MarkerEntity.getZVector(), true);
		}
		if(dodgeStart) Player.me.dodge(true, true);

		// Initiate camera
		if(camera1MarkerEntities != null) {
			// Started here with 0 and started again with camera1Duration when A_DOLLY_START fires.
			dolly = new DollyOperator(camera1MarkerEntities);
			dolly.setUsePosSpline((byte) 2);
			dolly.setUseRotSpline((byte) 1);
			dolly.setSmoothStart(true);
			dolly.setSmoothEnd(true);
			dolly.start(0);
		}

		// Start alarms
		state = ST_RUNNING_1;
		// A zero delay runs the alarm handler directly instead of arming the alarm.
		if(camera1Delay == 0)
			alarmTriggered(A_DOLLY_START);   // start now
		else
			alarm[A_DOLLY_START] = (short)camera1Delay;  // start later
	}



	private void setNoStarFlag() {
		// A cap of -1 means no cap; a cap of 10 with 10 real stickers sets the flag.
		noStarFlag = World.me.getStarStickerCap() != -1 &&
				GlobalKeys.getKeySetSize("StarStickers") >= World.me.getStarStickerCap();
	}



	@Override
	public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
		// Only transitions into or out of the overlap act; repeated notifications with an
		// unchanged overlap do nothing.
		if(newMask.overlaps(getSectionMask())) {
			if(!inSection) {
				inSection = true;
				if(state == ST_ARMED) {
					initMelinda();
					// A trigger that arrived while out of section starts part 2 as soon as the
					// section is entered.
					if(triggered) run2();
				}
			}
		} else if(inSection) {
			// Melinda is removed only while armed; during a running part she stays.
			if(state == ST_ARMED) {
				melinda.destroy();
				melinda = null;
			}
			inSection = false;
		}
	}



	@Override
	public Object push(Linkable source, Object message) {
		boolean r = false;

		// Any other message clears the latch; the returned value is always false.
		if(message == Linkable.DefaultMessage.TriggerOn) {
			triggered = true;
			if(inSection && state == ST_ARMED)
				run2();
		} else triggered = false;

		return r;
	}

	/**
	 * Part 2: places and freezes the player, switches to a dolly on the single camera2 marker, and
	 * schedules either the star fetch or, when noStarFlag is set, Melinda's departure with a
	 * surprised reaction from the player.
	 */
	private void run2() {
		setNoStarFlag();

		// Initiate player in place
		Player.me.stop();
		Player.me.resetGroundState();
		Player.me.controls = false;
		Player.me.autoLookAt = false;
		if(player2MarkerEntity != null) {
			Player.me.setLocation(player2MarkerEntity.getPosition());
			Player.me.setOrientation(player2MarkerEntity.getXVector(), player2MarkerEntity.getZVector(), true);
		} else {
			// Without a player2 marker the player stands 160 units along Melinda's X vector,
			// facing back toward her.
			final FreeRotateable m = melindaMarkerEntity;
			Player.me.setLocation(m.getPosition().clone().add(m.getXVector(), 160));
			Player.me.setOrientation(m.getXVector().clone().reverse(), m.getZVector(), true);
		}

		// Init dolly
		dolly = new DollyOperator(camera2MarkerEntity);
		dolly.start(0);

		// No-star path: Melinda teleports out at 210, the player looks surprised at 211 and
		// returns to automatic mood at 217; A_MELINDA_TP_OUT then schedules A_END2 60 ticks later.
		if(noStarFlag) {
			alarm[A_MELINDA_TP_OUT] = 210;
			alarm[A_PLAYER_SURPRISE] = 211;
			alarm[A_PLAYER_NEUTRAL] = 217;
		} else {
			alarm[A_FETCH_STAR] = 30;
		}

		state = ST_RUNNING_2;
		// subState 0 means no star exists yet, so step() only has the two characters look at each
		// other.
		subState = 0;
		stateTimer = 0;
	}

	/**
	 * Spawns Melinda at her marker in this entity's section, in a serious mood when no star can be
	 * given or the world is melancholy.
	 */
	private void initMelinda() {
		final FreeRotateable m = melindaMarkerEntity;
		melinda = new CutscenePony(m.getPosition().clone(), PonyData.MELINDA,
				CutscenePony.Pose.STAND, m.getXVector(), m.getZVector());
		melinda.setSectionMask(getSectionMask());
		if(noStarFlag || World.me.getMelancholy())
			melinda.setMood(Pony.Mood.URDSERIOUS, false);
	}



	@Override
	public void alarmTriggered(int index) {
		// If camera1Duration plus melinda1Delay is negative, the teleport flash is skipped and
		// Melinda spawns at once; otherwise A_MELINDA_TP_IN gets that sum plus 1, at least 1, so
		// the defaults 120 and -15 give 106.
		if(index == A_DOLLY_START) {
			if(dolly != null) dolly.start(camera1Duration);
			if(camera1Duration + melinda1Delay < 0) alarmTriggered(A_MELINDA_APPEAR);
			else alarm[A_MELINDA_TP_IN] = (short)Math.max(1, camera1Duration + melinda1Delay + 1);

		} else if(index == A_MELINDA_TP_IN) {
			// Teleport flash first; Melinda herself appears through A_MELINDA_APPEAR two ticks
			// later.
			final Explosion e = new Explosion(melindaMarkerEntity.getPosition().clone(), -2, true);
			e.color = GFX.ORANGE;
			alarm[A_MELINDA_APPEAR] = 2;

		} else if(index == A_MELINDA_APPEAR) {
			initMelinda();
			// A zero or negative end1Delay ends part 1 at once; the default 60 sets the alarm to
			// 61.
			if(end1Delay <= 0) alarmTriggered(A_END1);
			else alarm[A_END1] = (short)Math.max(1, end1Delay + 1);

		} else if(index == A_END1) {
			// The dolly is stopped and the camera reset only when a part 1 dolly exists.
			if(dolly != null) {
				dolly.stop();
				Camera.me.look(Player.me.vX, V3D.Z);
				dolly = null;
			}
			Player.me.controls = true;
			Player.me.autoLookAt = true;
			state = ST_ARMED;
			GlobalKeys.addKey("<map>_" + getName());
			// Part 2 follows immediately if the trigger already arrived and the section is
			// visible.
			if(inSection && triggered) run2();

		} else if(index == A_FETCH_STAR) {
			// Creates the star resources that release() frees, starts the looping hum at this
			// entity's position, and sets Melinda's frame to the start of the fetch-star sequence.
			hornMagic = new Melinda.HornMagic();
			Audio.loop(sound, pos, 0, speed, 1);
			starArmature = Armature.get("starSticker.bvh");
			starTransform = new MatrixStack(1, "StarTransform");
			starFrame = 0;
			lastStarFrame = 0;
			melinda.setState(15);
			melinda.frame = FrameOffsets.FETCH_STAR_START;
			melinda.mirror = mirrorGive;
			subState = SUB_FETCH_STAR;
			stateTimer = 0;

		} else if(index == A_GIVE_STAR) {
			// Give timing restarts at zero; step() ends the phase once stateTimer reaches
			// STAR_GIVE_TIME.
			subState = SUB_GIVE_STAR;
			stateTimer = 0;
			if(!World.me.getMelancholy())
				melinda.setMood(Pony.Mood.HAPPY, false);

		} else if(index == A_MELINDA_TP_OUT) {
			// Flash at Melinda's current position; she is removed two ticks later and the scene
			// ends 60 ticks after the flash.
			Explosion e = new Explosion(melinda.pos.clone(), -2, true);
			e.color = GFX.ORANGE;
			alarm[A_MELINDA_DISAPPEAR] = 2;
			alarm[A_END2] = 60;

		} else if(index == A_MELINDA_DISAPPEAR) {
			melinda.destroy();
			melinda = null;

		} else if(index == A_END2) {
			end();

		} else if(index == A_PLAYER_SURPRISE) {
			// autoMood is turned off so the surprised mood holds until A_PLAYER_NEUTRAL turns it
			// back on.
			Player.me.autoMood = false;
			Player.me.setMood(Pony.Mood.SURPRISED, false);
			Player.me.blah = 0.5;
			Player.me.blinkTimer = 4;

		} else if(index == A_PLAYER_NEUTRAL) {
			Player.me.autoMood = true;
			Player.me.blah = 0;

		}
	}






	// ************ STATE UPDATE ************



	@Override
	public void beginStep() {
		super.beginStep();
		// Saved before step() advances starFrame, so render() can interpolate between the two
		// frames.
		lastStarFrame = starFrame;
	}

	@Override
	public void step() {
		super.step();

		// ST_NULL, set for an empty page key, after reset() and when start() finds invalid data,
		// skips all logic.
		if(state == ST_NULL) return;

		if(dolly != null) dolly.step();

		// Part 1 look target: the ray from this entity's position along world Z meets the camera
		// plane at distance ((cameraPos - pos) · n) / (Z · n), with n the camera's Z axis. A zero
		// divisor means the ray is parallel to that plane, so the target is left unchanged.
		if(state == ST_RUNNING_1) {
			// Force player to look at the ingame camera
			final V3D camNormal = Camera.me.z;
			final V3D cameraPos = Camera.me.pos;
			final V3D lookDir = V3D.Z;
			final V3D lookOrigin = pos;  // imagined position of the character in plane
			final double div = lookDir.dot(camNormal);
			if(div != 0) {
				final double distance =
						cameraPos.clone().sub(lookOrigin).dot(camNormal) / div;
				final V3D hitPoint = lookOrigin.clone().add(lookDir, distance);
				Player.me.lookAt.set(hitPoint);
			}
		}

		if(state == ST_RUNNING_2) {
			// Star position logics
			if(subState != 0) {
				// Star offset from Melinda: the bone translation scaled by her size, blended
				// toward the player's offset by stp and lifted by the arc from starUp().
				updateStarTransform(1);
				final V3D sp = new V3D(starTransform.getArray(), 12).multiply(melinda.scale);
				final float stp = starToPlayer(1);
				sp.multiply(1 - stp);
				sp.add(Player.me.pos.clone().sub(melinda.pos), stp);
				sp.p[2] += starUp(stp);
				// The shadow grows with the star, from radius 0 at fetch start to 8.
				final float radius = 8 * starScale(1);
				World.me.shadows().addShadow(melinda, sp, radius);

				final V3D star = sp.clone().add(melinda.pos);
				double spd;
				// The first star step has no previous position, so its speed is 0.
				if(starPos == null) {
					spd = 0;
					starPos = star;
				} else {
					spd = star.distance(starPos);
					starPos.set(star);
				}
				// Volume is speed / 3 capped at 0.2, pitch is 0.75 plus speed² / 8 with that term
				// capped at 2.25; a speed of 3 gives volume 0.2 and pitch 1.875.
				Audio.update(sound, star, Calc.limit(spd / 3, 0, 0.2), speed,
						0.75 + Calc.limit(spd * spd / 8, 0, 2.25), 200, false);

				// This fires on the same step on which the give branch below ends the phase, so
				// the pickup sound and spark play once.
				if(subState == SUB_GIVE_STAR && stateTimer >= STAR_GIVE_TIME) {
					Audio.play("getStar", null, 0.5, null, 1);
					final LineSpark spark = new LineSpark(star.clone(), V3D.ZERO, 64, 16, 29);
					spark.color = Calc.toFloat(0x418BD7);
					spark.endPointColor = new float[4];
				}

				// Look at the star
				Player.me.lookAt.set(star);
				// While the star is held Melinda looks at the player; during fetch and give she
				// looks at the star.
				if(subState == SUB_HOLD_STAR) melinda.setLookAt(Player.me.pos, true, false);
				else melinda.setLookAt(star, subState == SUB_GIVE_STAR, false);
			} else if(melinda != null) {
				Player.me.lookAt.set(melinda.pos);
				melinda.setLookAt(Player.me.pos, true, false);
			}

			// The fetch animation advances one frame per step and stops at frame 45, where the
			// hold phase begins.
			if(subState == SUB_FETCH_STAR) {
				// Continue star summoning animation
				++starFrame;
				melinda.frame = FrameOffsets.FETCH_STAR_START + starFrame;
				if(starFrame >= 45) {
					// Hold star until animation done
					starFrame = 45;
					melinda.setState(0);
					melinda.mirror = mirrorGive;
					subState = SUB_HOLD_STAR;
					stateTimer = 0;
					// The give alarm is at least 1 tick; the page preview lasts the hold plus the
					// give time, 45 + 26 = 71 with the defaults.
					alarm[A_GIVE_STAR] = (short)Math.max(1, (short)giveDelay);
					Book book = BookCollection.getBook(bookKey);
					new StarStickerPagePreview(book, book.getPage(0),
							book.getPage(pageKey), alarm[A_GIVE_STAR] + STAR_GIVE_TIME);
				}

			} else if(subState == SUB_GIVE_STAR) {
				// Player blinks, Melinda's mouth animates
				if(stateTimer > STAR_GIVE_TIME - 2) Player.me.blinkTimer = 3;
				if (!World.me.getMelancholy()) {
					// Mouth opening follows 8 t (1 - t) with t = stateTimer / 26: 0 at both ends
					// and 2 halfway, at stateTimer 13.
					melinda.blah = stateTimer / (double) STAR_GIVE_TIME;
					melinda.blah *= (1 - melinda.blah);
					melinda.blah *= 8;
				}
				// Give finished: hornMagic is disposed, which also stops render() drawing the
				// star, and Melinda teleports out 15 ticks later; the armature stays until
				// release().
				if(stateTimer >= STAR_GIVE_TIME) {
					subState = 0;
					stateTimer = 0;
					hornMagic.dispose();
					hornMagic = null;
					alarm[A_MELINDA_TP_OUT] = 15;
					Audio.stop(sound);
				}
			}

			// Counts steps in the current sub state; the alarm handlers reset it when they switch
			// sub states.
			stateTimer++;
		}

		// If in bubble state, may look at player.
		if(melinda != null && state == ST_ARMED && lookAtPlayerWhenArmed) {
			melinda.setLookAt(Player.me.pos, true, false);
		}


		firstStep = true;
	}




	// Ends the cutscene and releases all resources.
	protected void end() {
		// Passing false stops the running dolly before it is dropped.
		release(false);
		state = ST_COMPLETED;
		Camera.me.look(Player.me.vX, V3D.Z);  // correct camera

		// The page is recorded as a ghost sticker, so the next initState() marks the scene
		// completed unless ignoreGhostPage is set.
		GlobalKeys.addKey(GHOST_STAR_STICKER_KEY_SET, pageKey);
		// Checkpoint links receive their readable name with "??" appended when no star was given;
		// all other links, and checkpoints when a star was given, receive TriggerOn.
		for(final Linkable link : links) {
			if(link instanceof Checkpoint && noStarFlag)
				link.push(this, ((Checkpoint)link).getHumanReadableName() + "??");
			else
				link.push(this, Linkable.DefaultMessage.TriggerOn);
		}
	}


	/**
	 * Frees everything the scene created and gives control, mood and look-at back to the player;
	 * with reset true the dolly is dropped without being stopped.
	 */
	protected void release(boolean reset) {
		// Common:
		if(!reset && dolly != null) dolly.stop();
		dolly = null;
		Audio.stop(sound);
		if(melinda != null) {
			melinda.destroy();
			melinda = null;
		}


		// Star give data:
		if(hornMagic != null) {hornMagic.dispose(); hornMagic = null;}
		if(starArmature != null) {
			starArmature.isInUse = false;
			starArmature = null;
			starFrame = -1;
			lastStarFrame = -1;
		}
		starTransform = null;
		starPos = null;

		resetAlarms();
		Player.me.controls = true;
		Player.me.autoMood = true;
		Player.me.autoLookAt = true;
	}


	public CutscenePony getMelinda() {
		return melinda;
	}


	// ************ RENDER ************


	@Override
	public void render() {
		// The horn magic effect is drawn whenever it exists, in the editor too.
		if(hornMagic != null) hornMagic.render(melinda);

		// In the editor this entity shows as a star icon at its own position; otherwise the star
		// is drawn only while hornMagic exists, from fetch until the give ends.
		if(WorldEditor.me.isEditingEnabled())
			EffectDepthUnmasker.me.putSprite(iPos(), STAR_MATERIAL, color,
				Compass.CENTER, xScale, yScale, angle);
		else if(hornMagic != null) {
			// Same offset computation as step(), but interpolated with Scene.interp and starting
			// from Melinda's interpolated position.
			updateStarTransform(Scene.interp);
			final V3D sp = melinda.iPos().mad(
					starTransform.getArray()[12], starTransform.getArray()[13], starTransform.getArray()[14],
					melinda.scale);
			final float stp = starToPlayer(Scene.interp);
			sp.makeAverage(Player.me.pos, stp);
			sp.p[2] += starUp(stp);
			// The star sprite is 0.15 at full scale; the glow is shifted one unit along the
			// camera's X axis and scaled further by the horn glow factor times 1.3.
			float r = 0.15f * starScale(Scene.interp);
			EffectDepthUnmasker.me.putSprite(sp, STAR_MATERIAL, GFX.GRAY,
					Compass.CENTER, r, r, angle);
			sp.add(Camera.me.x, 1);
			r *= hornMagic.getGlowScale(8) * 1.3;
			// Cloned so that brightening RGB by (1 + add) and cutting alpha to 40 percent leaves
			// Melinda's appearance untouched.
			float[] col = melinda.getAppearance().magicColor.clone();
			float add = hornMagic.getGlowAdd(0);
			col[0] *= 1 + add;
			col[1] *= 1 + add;
			col[2] *= 1 + add;
			col[3] *= 0.4f;

			EffectDepthUnmasker.me.putSprite(sp, GLOW_MATERIAL, col,
				Compass.CENTER, r, r, angle);
		}
	}

	/**
	 * Parabolic lift for the flight to the player: 0 at both ends and 128 × 0.25 = 32 halfway.
	 */
	private double starUp(float stp) {
		return 128 * stp * (1 - stp);
	}

	/**
	 * Flight progress ((stateTimer - 1 + interp) / 28)^2.5 during the give phase, 0 otherwise;
	 * from step() with interp 1 it reaches (26/28)^2.5 ≈ 0.83 on the last give step.
	 */
	private float starToPlayer(float interp) {
		if(subState == SUB_GIVE_STAR) return (float)Math.pow(
				(stateTimer - 1 + interp) / 28,
				2.5);
		return 0;
	}

	/**
	 * During fetch, the square root of the interpolated frame over 45, so the star grows fast
	 * early (frame 11.25 gives 0.5); 1 in every other sub state.
	 */
	private float starScale(float interp) {
		if(subState == SUB_FETCH_STAR) return (float)Math.pow(
			(starFrame * interp + lastStarFrame * (1.0f - interp))
			/ 45f,
			0.5);
		return 1;
	}

	/**
	 * Puts the star bone's pose through Melinda's IK.Master bone into starTransform. Between
	 * frames the previous frame is computed first, then the current frame with interp if the two
	 * differ; with interp 1 only the current frame is computed.
	 */
	private void updateStarTransform(float interp) {
		if(interp != 1) starArmature.computeFrame(lastStarFrame, 1, melinda.mirror);
		if(starFrame != lastStarFrame || interp == 1)
			starArmature.computeFrame(starFrame, interp, melinda.mirror);

		final Bone pen = starArmature.getBone("Star");
		final Bone master = melinda.armature.getBone("IK.Master");
		master.computeTransform(pen.currentPosition, starTransform.getArray());
	}




	// ************ CUSTOMIZABLE ************





	@Override
	public void sendInitialMessage() {}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public void transformationChanged(byte mask) {}

	@Override
	public void forceEagerEvaluation() {}

	/**
	 * Re-runs initState() only after a valid start(), so a new page key takes effect on a running
	 * map; the PAGE_KEY branch of setParameterValue() only stores the key.
	 */
	public void setPageKey(String pageKey) {
		this.pageKey = pageKey;
		if(dataValid)
			initState();
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
			throws Operation.OperationFailedException {
		// Parameters can be changed only while the map is stopped.
		if(WorldEditor.me.isInstancesStarted())
			throw new Operation.OperationFailedException("Cannot change parameters of " + this + " when map is started");

		Parameters property = (Parameters)propertyName;
		switch(property) {
		case ACTIVATION_KEY:
			activationKey = (String) value;
			break;
		case DODGE_START:
			dodgeStart = (Boolean) value;
			break;
		// Each marker name change clears the cached entity, so the next validate() resolves the
		// new name.
		case PLAYER1_MARKER:
			player1Marker = (String) value;
			player1MarkerEntity = null;
			break;
		case CAMERA1_DELAY:
			camera1Delay = (Integer) value;
			break;
		case CAMERA1_DURATION:
			camera1Duration = (Integer) value;
			break;
		case CAMERA1_MARKERS:
			camera1Markers = (String[]) value;
			camera1MarkerEntities = null;
			break;
		case MELINDA1_DELAY:
			melinda1Delay = (Integer) value;
			break;
		case MELINDA_MARKER:
			melindaMarker = (String) value;
			melindaMarkerEntity = null;
			break;
		case END1_DELAY:
			end1Delay = (Integer) value;
			break;
		case PLAYER2_MARKER:
			player2Marker = (String) value;
			player2MarkerEntity = null;
			break;
		case CAMERA2_MARKER:
			camera2Marker = (String) value;
			camera2MarkerEntity = null;
			break;
		case GIVE_DELAY:
			giveDelay = (Integer) value;
			break;
		case MIRROR_GIVE:
			mirrorGive = (Boolean) value;
			break;
		case BOOK_KEY:
			bookKey = (String) value;
			break;
		case PAGE_KEY:
			pageKey = (String) value;
			break;
		// VALIDATE acts as a button: it runs validate() and prints the result without storing the
		// value.
		case VALIDATE: {
			StringBuilder err = new StringBuilder();
			validate(err);
			if(err.length() == 0) System.out.println("Validated without errors.");
			else {
				System.err.println("Validated with errors:");
				System.err.println(err.toString());
			}}
			break;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		Parameters property = (Parameters)propertyName;
		switch(property) {
		case ACTIVATION_KEY:
			return activationKey;
		case DODGE_START:
			return dodgeStart;
		case PLAYER1_MARKER:
			return player1Marker;
		case CAMERA1_DELAY:
			return camera1Delay;
		case CAMERA1_DURATION:
			return camera1Duration;
		case CAMERA1_MARKERS:
			return camera1Markers;
		case MELINDA1_DELAY:
			return melinda1Delay;
		case MELINDA_MARKER:
			return melindaMarker;
		case END1_DELAY:
			return end1Delay;
		case PLAYER2_MARKER:
			return player2Marker;
		case CAMERA2_MARKER:
			return camera2Marker;
		case GIVE_DELAY:
			return giveDelay;
		case MIRROR_GIVE:
			return mirrorGive;
		case BOOK_KEY:
			return bookKey;
		case PAGE_KEY:
			return pageKey;
		case VALIDATE:
			return validateButton;
		}
		return null;
	}

	/**
	 * Find bindings for all markers, appending any errors to the given builder.
	 */
	public void validate(StringBuilder errors) {

		// Only unresolved markers are looked up, so a cached entity stays until its name changes;
		// the player markers are optional, and a lookup yielding null adds no error.
		if(player1MarkerEntity == null) {
			Placeable e = WorldEditor.me.getObject(player1Marker);
			if(e instanceof FreeRotateable) player1MarkerEntity = (FreeRotateable) e;
			else if(e != null) errors.append("Invalid player1 marker \"" + player1Marker + "\", expected: FreeRotateable, got: " + e + "\n");
		}

		if(player2MarkerEntity == null) {
			Placeable e = WorldEditor.me.getObject(player2Marker);
			if(e instanceof FreeRotateable) player2MarkerEntity = (FreeRotateable) e;
			else if(e != null) errors.append("Invalid player2 marker \"" + player2Marker + "\", expected: FreeRotateable, got: " + e + "\n");
		}

		if(camera1Duration < 0) errors.append("Camera1 duration must be non-negative.\n");

		// Camera markers are resolved together; a non-DataMarker entry or an
		// IllegalArgumentException adds an error and clears the whole array, while the loop still
		// reports later bad entries.
		if(camera1MarkerEntities == null && camera1Markers.length > 0) {
			DataMarker[] markers = new DataMarker[camera1Markers.length];
			camera1MarkerEntities = markers;
			try {
				for(int i = 0; i < markers.length; ++i) {
					Placeable e = WorldEditor.me.getObject(camera1Markers[i]);
					if(e instanceof DataMarker)
						markers[i] = (DataMarker) e;
					else {
						errors.append("Invalid camera1 marker \"" + camera1Markers[i] + "\", expected: FreeRotateable, got: " + e + "\n");
						camera1MarkerEntities = null;
					}
				}
			} catch(IllegalArgumentException err) {
				errors.append(err.getMessage());
				camera1MarkerEntities = null;
			}
		}

		// The Melinda and camera2 markers are required, so a null lookup is reported as an error
		// too.
		if(melindaMarkerEntity == null) {
			Placeable e = WorldEditor.me.getObject(melindaMarker);
			if(e instanceof FreeRotateable) melindaMarkerEntity = (FreeRotateable) e;
			else errors.append("Invalid melinda marker \"" + melindaMarker + "\", expected: FreeRotateable, got: " + e + "\n");
		}

		if(camera2MarkerEntity == null) {
			Placeable e = WorldEditor.me.getObject(camera2Marker);
			if(e instanceof DataMarker) camera2MarkerEntity = (DataMarker) e;
			else errors.append("Invalid camera2 marker \"" + camera2Marker + "\", expected: DataMarker, got: " + e + "\n");
		}

	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		// Stores the link only if accepted; acceptLink() accepts every source.
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	/**
	 * Editable parameters, read and written by getParameterValue() and setParameterValue();
	 * CAMERA1_MARKERS is entered as a comma-separated list with empty entries dropped.
	 */
	public enum Parameters {
		ACTIVATION_KEY,
		DODGE_START,
		PLAYER1_MARKER,
		CAMERA1_DELAY,
		CAMERA1_DURATION,
		@SP.Delimiters(display = ", ", split = "\\s*,\\s*", retainEmptyStrings = false)
		CAMERA1_MARKERS,
		MELINDA1_DELAY,
		MELINDA_MARKER,
		END1_DELAY,
		PLAYER2_MARKER,
		CAMERA2_MARKER,
		GIVE_DELAY,
		MIRROR_GIVE,
		BOOK_KEY,
		PAGE_KEY,
		VALIDATE
	}
}
