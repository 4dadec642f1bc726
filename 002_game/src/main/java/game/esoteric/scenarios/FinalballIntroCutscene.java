/*
 * Scripts the intro cutscene before the Finalball fight as an entity driven by numbered alarms,
 * per-step checks on an integer phase, and dialogue action events. The constructor freezes the
 * player in a lying animation and starts a camera track. Alarm handlers and step() then move the
 * phase through standing up, facing the ball, a second pony's arrival, a teleport, two dialogue
 * lines and a sketch sequence, with many handlers scheduling later alarms. end() swaps the second
 * pony for a MelindaThrown and tells the ball the intro is complete, while destroy() hands control
 * back to the player.
 */
package game.esoteric.scenarios;

import audio.Audio;

import game.Camera;
import game.CutscenePony;
import game.Dialogue;
import game.Entity;
import game.Finalball;
import game.MelindaThrown;
import game.Overlay;
import game.Player;
import game.Pony;
import game.Root;
import game.SketchController;
import game.SphereEntity;
import game.esoteric.Checkpoint;
import game.esoteric.DataMarker;
import game.esoteric.DollyOperator;
import game.particles.Explosion;

import graphics.GFX;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import mechanics.GlobalKeys;
import mechanics.PonyData;
import mechanics.localization.ScriptLanguage;

import util.Calc;
import util.V3D;

public class FinalballIntroCutscene extends Entity implements ActionListener {
	
	/**
	 * Frame offsets into the player's extended animation range. The stand-up clip starts exactly
	 * where the lying loop ends (95+60 = 155), so phase 1 can run the frame straight on from the
	 * loop.
	 */
	protected final int LIE_START =Pony.START_FRAME_EXT+95;
	protected final int LIE_LENGTH =60;
	protected final int STAND_UP_START =Pony.START_FRAME_EXT+155;
	protected final int STAND_UP_LENGTH =150;
	protected final int POINT_FW_START =Pony.START_FRAME_EXT+941;
	protected final int POINT_FW_LENGTH =10;
	protected final int SCARED_START =Pony.START_FRAME_EXT+952;
	protected final int SCARED_LENGTH =60;
	
	/**
	 * Supplies marker lookups, the intro teleport orientation and the melinda pony slot that this
	 * cutscene fills and later replaces.
	 */
	public final FinalballImpl spawner;
	public final Finalball ball;
	
	/**
	 * Current camera track. It is null when a marker lookup failed, which step(), end() and alarm
	 * 4 check for.
	 */
	DollyOperator dolly;
	
	Dialogue dialogue =null;
	SketchController sketch =null;
	
	/**
	 * 0 lying, 1 standing up, 2 standing, 3 facing the ball, 4 scared, 5 after teleport, 6 and 7
	 * dialogue lines, 8 sketch.
	 */
	int phase;
	int phaseTimer;
	
	/**
	 * Keeps playMusic() from starting the track twice, and tells teleport() whether there is music
	 * to fade.
	 */
	boolean musicPlaying =false;
	
	/**
	 * Two text tables for this class: index 0 supplies option labels and index 1 the spoken lines.
	 */
	ScriptLanguage lang1, lang2;
	
	public FinalballIntroCutscene(FinalballImpl mi, Finalball b) {
		super(mi.getSpawner().pos.clone(), 1610579966, 30);
		
		spawner =mi;
		ball =b;
		
		// A missing checkpoint throws IllegalStateException, which is only logged, so the cutscene
		// still plays.
		try {
			Checkpoint chkp =mi.getObject(Checkpoint.class, "FinalballIntroCompleteCheckpoint");
			Root.cutsceneStart(chkp, new String[] {"FinalballIntroComplete", "MelindaSketches", "FinalballSketch"});
		} catch (IllegalStateException err) {
			System.err.println("Warning: "+Calc.getExceptionMessage(err));
		}
		
		lang1 =new ScriptLanguage(getClass().getPackage().getName(), getClass().getSimpleName(), 0);
		lang2 =new ScriptLanguage(getClass().getPackage().getName(), getClass().getSimpleName(), 1);
		
		phase =0;
		phaseTimer=0;
		
		// Poses the player in state 15 at LIE_START. Automatic look and mood are switched off so
		// the scripted look point (32 ahead along vX and 32 down) and moods hold.
		Player.me.stop();
		Player.me.resetGroundState();
		Player.me.controls =false;
		Player.me.setState(15);
		Player.me.interp =1;
		Player.me.frame =LIE_START;
		Player.me.autoLookAt =false;
		Player.me.lookAt.set(Player.me.pos).add(Player.me.vX, 32).add(0, 0, -32);
		Player.me.autoMood =false;
		Player.me.setMood(Pony.Mood.COOL, true);
		
		// step() raises this by 1/90 per step in phases 0 and 1 while it is negative, so the white
		// fades over about 90 steps.
		Overlay.me.white =-1;
		
		//FinalballIntroCutsceneCam0
		dolly(0, "FinalballIntroCutsceneCam0_0000");
		
		alarm[0] =102;
		}
	
	@Override
	public void alarmTriggered(int index) {
		// Alarm 0 switches to the second track and phase 1. The ball aims after LIE_LENGTH-50 = 10
		// steps, shoots at 46, and the mood changes at 60.
		if (index ==0) {
			dolly(0, "FinalballIntroCutsceneCam1_0000", "FinalballIntroCutsceneCam1_0001");
			phase =1;
			alarm[1] =LIE_LENGTH-50;
			alarm[2] =46;
			alarm[3] =60;
			Player.me.setMood(Pony.Mood.TIRED, true);
		} else if (index ==1) {
			ball.angleTargetToPlayer();
		} else if (index ==2) {
			ball.setPhase(Finalball.Phase.INTRO_SHOOT);
		} else if (index ==3) {
			Player.me.setMood(Pony.Mood.BUMMED, true);
			Player.me.blinkTimer =5;
		} else if (index ==4) {
			// Alarm 4 fires 15 steps after standing and eases the current track in at 1/60 per
			// step.
			if (dolly!=null) {
				dolly.setSmoothStart(true);
				dolly.setSpeed(1.0/60);
			}
		} else if (index ==5) {
			// Alarm 5 fires 30 steps after standing. The direction to the ball has z zeroed before
			// normalising, so the turn ignores the height difference.
			playMusic();
			
			phase =3;
			Player.me.turningOnly =true;
			V3D v =ball.pos.clone().sub(Player.me.pos).z(0).normalize();
			Player.me.setTargetVector(v);
			Player.me.lookAt.set(ball.pos);
			Player.me.setMood(Pony.Mood.DISGUSTED, true);
			
			// The second pony appears at 100, the scare starts at 135, the jump follows at 140
			// (alarm 8) and the teleport at 148.
			alarm[6] =100;
			alarm[7] =135;
		} else if (index ==6) {
			genMelinda();
			alarm[8] =40;
		} else if (index ==7) {
			Player.me.setState(15);
			Player.me.frame =SCARED_START;
			phase =4;
		} else if (index ==8) {
			// Only mPos is used here, as the look target while jumping with horn magic.
			V3D dir =new V3D(), mPos =new V3D(), side =new V3D();
			spawner.fetchIntroTpOrientation(dir, mPos, side);
			
			
			spawner.melinda.requestJump();
			
			((CutscenePony)spawner.melinda).setHornMagic(true);
			((CutscenePony)spawner.melinda).setLookAt(mPos, false);
			
			alarm[9] =8;
		} else if (index ==9) {
			teleport();
		} else if (index ==10) {
			// This fires 15 steps after the teleport. The ball aims at a point one unit in -x and
			// half a unit up from itself.
			ball.setPhase(Finalball.Phase.INTRO_ONE);
			ball.angleTargetTo(ball.pos.clone().add(-1, 0, 0.5));
			((CutscenePony)spawner.melinda).setHornMagic(false);
		} else if (index ==11) {
			spawner.melinda.setMood(Pony.Mood.NEUTRAL, false);
			// Fires 90 steps after the teleport. The single option's action event reaches
			// actionPerformed() in phase 6.
			dialogue =new Dialogue(new V3D(0.67, 0.8, 0), spawner.melinda, lang2.biText("M1", "Det er for seint å gå attende."), 0, 
					new Point2D.Float[] {new Point2D.Float(0.75f, 0.9f)}, null, lang1.text("Yes", null));
			dialogue.addActionListener(this);
			dolly(0, "FinalballIntroCutsceneCam3_0000");
			phase =6;
		} else if (index ==12) {
			// Alarms 12 to 14 chain three fixed cameras 115, 135 and 60 steps apart; then alarm 15
			// aims the ball at the player.
			dolly(0, "FinalballIntroCutsceneCam4_0000");
			alarm[13] =80+35;
		} else if (index ==13) {
			dolly(0, "FinalballIntroCutsceneCam5_0000");
			alarm[14] =80+55;
		} else if (index ==14) {
			dolly(0, "FinalballIntroCutsceneCam3_0000");
			alarm[15] =60;
		} else if (index ==15) {
			ball.angleTargetToPlayer();
		}
	}
	
	private void playMusic() {
		if (!musicPlaying) {
			Audio.playMusic(0, 60, 0.5,	new String[]{
					"ImpendingDoom.ogg"
			});
			musicPlaying =true;
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		// Phase 6 reuses the box for the second line, phase 7 closes it and starts the sketch, and
		// phase 8 ends the cutscene. Other phases ignore the event.
		if (phase ==6) {
			spawner.melinda.setMood(Pony.Mood.BUMMED, false);
			dialogue.setText(lang2.biText("M2", "Me må samarbeide."));
			dialogue.setOptions(new Point2D.Float[] {new Point2D.Float(0.67f, 0.9f)}, 
					null, lang1.text("Ok", null));
			phase =7;
		} else if (phase==7) {
			dialogue.destroy();
			dialogue =null;
			phase =8;
			
			// This cutscene is handed to the controller as its listener. Alarm 12 starts the
			// camera chain 75 steps later.
			sketch =new SketchController((CutscenePony)spawner.melinda, "MelindaSketches", "FinalballSketch", 80, this);
			spawner.melinda.interp =0;
			
			alarm[12] =80-5;
		} else if (phase==8) {
			end();
		}
	}
	
	/**
	 * Places the pony 320 units along the player's vY, facing back along -vY and looking at the
	 * player. It is stored in the spawner slot that alarms 8 to 11, teleport() and end() use.
	 */
	private void genMelinda() {
		CutscenePony sm =new CutscenePony(Player.me.pos.clone().add(Player.me.vY, 320), PonyData.MELINDA, null, Player.me.vY.clone().reverse(), Player.me.vZ) {
			@Override
			public boolean canCollideWith(SphereEntity other) {
				// Collides only where the base rule allows and never with the player.
				if (super.canCollideWith(other) && other != Player.me) {
					return true;
				}
				return false;
			}
		};
		sm.setSectionMask(SECTION_MASK_SURFACE);
		sm.setTargetVector(sm.vX);
		sm.setLookAt(Player.me.pos, true);
		sm.setMood(Pony.Mood.AGGRESSIVE, false);
		spawner.melinda =sm;
	}
	
	/**
	 * The player goes 32 below the point with its up axis along dir. The other pony goes 32 above,
	 * upright and facing against dir. Both get state 11, a reset ground value and a launch of 8
	 * along dir; the second pony also gets 4 more upward.
	 */
	private void teleport() {
		dolly(30, "FinalballIntroCutsceneCam2_0000", "FinalballIntroCutsceneCam2_0001");
		
		V3D dir =new V3D(), mPos =new V3D(), side =new V3D();
		spawner.fetchIntroTpOrientation(dir, mPos, side);
		
		Audio.play("teleport", null, 0.67, speed, 0.5);
		
		// Orange flash at the teleport point, twice the size and at half the animation speed.
		Explosion exp =new Explosion(mPos.clone(), -2, false);
		exp.imageSpeed*=0.5;
		exp.color =GFX.LTORANGE;
		exp.xScale*=2;
		exp.yScale*=2;
		
		Player.me.setLocation(mPos.clone().add(0, 0, -32));
		Player.me.setOrientation(V3D.NEG_Z, dir, true);
		Player.me.setState(11);
		Player.me.gnd =0;
		Player.me.speed.set(dir).multiply(8);
		Player.me.setTargetVector(0, 0, 0);
		Player.me.turningOnly =false;
		Player.me.setMood(Pony.Mood.SURPRISED, false);
		
		spawner.melinda.setLocation(mPos.clone().add(0, 0, 32));
		spawner.melinda.setOrientation(dir.clone().reverse(), V3D.Z, true);
		spawner.melinda.setState(11);
		spawner.melinda.gnd=0;
		spawner.melinda.speed.set(dir).multiply(8).add(0, 0, 4);
		spawner.melinda.setTargetVector(0, 0, 0);
		spawner.melinda.setMood(Pony.Mood.BUMMED, false);
		
		// Music is faded to 0.25 over 60 only if it started.
		if (musicPlaying) {
			Audio.fadeMusic(0.25, 60);
		}
		
		alarm[10] =15;
		alarm[11] =90;
		
		phase =5;
	}
	
	/**
	 * Track through the named markers, started with the given time. If any name fails to resolve,
	 * the whole track is dropped and dolly stays null, so nothing is stepped.
	 */
	private void dolly(int time, String... points) {
		if (dolly!=null) {
			dolly.stop();
		}
		try {
			DataMarker[] track =new DataMarker[points.length];
			
			for (int i=0;i<points.length;i++) {
				track[i] =spawner.getObject(DataMarker.class, points[i]);
			}
			
			dolly =new DollyOperator(track);
			dolly.start(time);
		} catch (IllegalStateException err) {
			System.err.println("Warning: "+Calc.getExceptionMessage(err));
			dolly =null;
		}
	}
	
	@Override
	public void step() {
		super.step();
		
		if (phase ==0) {
			Player.me.blinkTimer =4;
		}
		
		if (phase ==0 || phase ==1) {
			if (Overlay.me.white<0) {
				Overlay.me.white += 1/90.;
			}
			
			// Step is 1 in phase 0 and 1+1/3 in phase 1. Phase 0 wraps back by LIE_LENGTH to loop.
			// Phase 1 has no wrap and runs on into the stand-up clip, and at its end moves to
			// state 0 and phase 2.
			Player.me.frame += 1+phase/3f;
			if (phase ==0 && Player.me.frame >=LIE_START+LIE_LENGTH) {
				Player.me.frame -=LIE_LENGTH;
			} else if (phase ==1 && Player.me.frame >=STAND_UP_START+STAND_UP_LENGTH) {
				Player.me.blinkTimer =5;
				Player.me.lookAt.set(Player.me.pos).add(Player.me.vX, 128);
				Player.me.setState(0);
				phase =2;
				alarm[4] =15;
				alarm[5] =30;
			}
		} 
		
		// Once past the clip's end, state 0 is set again on every step until teleport() leaves
		// phase 4.
		if (phase ==4) {
			Player.me.frame++;
			if (Player.me.frame >=SCARED_START+SCARED_LENGTH) {
				Player.me.setState(0);
			}
		}
		
		// Keeps both ponies looking at each other while they fly after the teleport.
		if (phase ==5) {
			((CutscenePony)spawner.melinda).setLookAt(Player.me.pos, false);
			Player.me.lookAt.set(spawner.melinda.pos);
		}
		
		if (dolly!=null) {
			dolly.step();
		}
		
		phaseTimer++;
	}
	
	/**
	 * The MelindaThrown takes the old pony's position and orientation and is stored before the old
	 * one is destroyed.
	 */
	private void end() {
		if (dolly!=null) {
			dolly.stop();
		}
		Audio.stopMusic(60);
		musicPlaying =false;
		
		Camera.me.look(Player.me.vX, V3D.Z);
		
		Pony old =spawner.melinda;
		spawner.melinda =new MelindaThrown(old.pos.clone(), null, true, spawner.getGunHint());
		spawner.melinda.setOrientation(old.vX, old.vZ, true);
		
		((MelindaThrown)spawner.melinda).setLookAt(Player.me.pos, true);
		spawner.melinda.resetGroundState();
		
		old.destroy();
		spawner.installTransformationListener();
		
		if (dialogue!=null) {
			dialogue.destroy();
			dialogue =null;
		}
		
		GlobalKeys.addKey("FinalballIntroComplete");
		
		ball.introComplete();
	}
	
	/**
	 * Undoes the constructor's setup: owned dialogue and sketch are destroyed, and the player gets
	 * back controls, automatic look and mood, and state 0.
	 */
	@Override
	public void destroy() {
		Root.cutsceneEnd();
		
		super.destroy();
		
		if (!musicPlaying)
			Audio.stopMusic(0);
		
		if (dialogue!=null) {
			dialogue.destroy();
		}
		if (sketch != null && !sketch.isDestroyed()) {
			sketch.destroy();
		}
		Player.me.turningOnly =false;
		Player.me.autoLookAt =true;
		Player.me.autoMood =true;
		Player.me.controls =true;
		Player.me.setState(0);
	}

}
