/*
 * Runs the final boss as a huge sphere whose fight is a phase state machine. Each step(), phases()
 * reads phaseTimer and the current Phase to spawn attacks, steer the eye angles and ease the spike
 * and eye-open animation values, then advances phaseTimer. Damage arrives through hit(), which
 * lowers life and moves from SHIELDED to OPEN and then to TRACTOR at thresholds set per iteration.
 * Alarms script the tractor and death cutscenes, and the TransportationBlob's destruction moves
 * the fight on to GRAVITYBALL. enterHeartWorld and heartWorldExited move to HEART_WORLD and then
 * to SHIELDED, DYING or GRAVITYBALL again. Spawned hazards are kept in doods and leave it through
 * doodRemover, preRender starts an asynchronous armature update that render waits for, and an
 * inner Entity draws the glow, lock-beam symbols and post-death lightning.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolSphere;
import game.environment.World;
import game.esoteric.Checkpoint;
import game.esoteric.PlayerLifeRefiller;
import game.esoteric.RadialWarning;
import game.esoteric.scenarios.FinalballImpl;
import game.esoteric.scenarios.FinalballIntroCutscene;
import game.particles.Explosion;
import game.particles.FireParticle;
import game.particles.RemnantStar;
import game.particles.SketchyCircleWarning;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.Material;
import graphics.Model;

import io.IOH;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.Despawnable;
import mechanics.DestructionListener;
import mechanics.PonyData;
import mechanics.RegisteredTerrain;
import mechanics.SP;
import mechanics.editor.Linkable;
import mechanics.localization.ScriptLanguage;

import util.Calc;
import util.FutureProcedure;
import util.V3D;
import util.V3F;

//Final boss "Finalball"
@SP.NonPlaceable
public class Finalball extends VolSphere implements DestructionListener, RegisteredTerrain.NonTerrain, AttackTarget.HitListener, PreRenderer.PreRenderListener
{
	//
	//
	//
	static final short STUN_TIME = 12;
	/**
	 * Steps of full emissive flash; render divides litTimer by it, and the death alarms chain at
	 * 4*LIT_TIME/6 = 30 steps. STUN_TIME (12) plays the same role for stunTimer.
	 */
	static final short LIT_TIME = 15*3;
	//
	static final float DEFAULT_RAIN = 0.33f;
	/**
	 * Restored when HEART_WORLD ends; during HEART_WORLD the music fades to a third of this.
	 */
	static final float DEFAULT_MUSIC_VOLUME = 0.925f;
	//
	//Finalball parameters
	public static final byte NUM_ITERATIONS = 3;
	//
	static final byte
		A_EYESTALK_FATIGUE = 0,
		A_TRACTOR1 = 1,
		A_TRACTOR2 = 2,
		A_TRACTOR3 = 3,
		A_TRACTOR4 = 4,
		A_TRACTOR5 = 5,
		A_DIE1 = 6,
		A_DIE2 = 7,
		A_DIE3 = 8,
		A_DIE4 = 9,
		A_DIE5 = 10,
		A_LIGHTNING =11
	;
	/**
	 * Eyestalks spawn only while eyeStalkFatigue is below this. Each spawn adds one, and each
	 * 600-step fatigue alarm or distance despawn removes one.
	 */
	static final byte MAX_EYESTALK_FATIGUE = 8;
	//
	//Level specifics
	//
	public final FinalballImpl spawner;
	//
	//
	Armature armature;
	/**
	 * Scaled to 1 + spiky every step, which drives the spike geometry through the armature.
	 */
	Bone peak;
	/**
	 * Set in preRender, then awaited and cleared in render, so the model is never drawn
	 * mid-update.
	 */
	FutureProcedure finalBallModelProc;
	Model finalBallModel;
	/**
	 * Taken from the static model pool and handed back in destroy.
	 */
	Model eyeModel;
	//
	//Animation specific variables
	float eyeOpen = 0;
	/**
	 * Result of step(): spikeInterp with a slow pulse, or a per-step flicker while stunned. It
	 * also scales the texture V axis in render.
	 */
	float spiky = 0;
	/**
	 * Fixed at 1600 and used as the unit for nearly every attack distance and for the render
	 * scale.
	 */
	float radius;
	/**
	 * Counts down each step; at LIT_TIME the eye and body emit full white.
	 */
	short litTimer = 0;
	short stunTimer = 0;
	float spikeInterp = 0;
	/**
	 * Set at the end of each step and cleared when preRender starts an update, so at most one
	 * update is started per step.
	 */
	boolean modelDirty = true;
	//
	public static enum Phase
	{
		/**
		 * Intro pose: the eye stays open and its angle targets are not reset to the current
		 * angles.
		 */
		INTRO_ONE,
		
		/**
		 * Runs the lock-beam cycle with defused beams, then drops back to INTRO_ONE at bt 240.
		 */
		INTRO_SHOOT,
		INTRO_CLOSED,
		
		DO_NOTHING,
		/**
		 * Shield sphere, wormholes, firework and spiral missiles, and eyestalks.
		 */
		SHIELDED,
		/**
		 * Shield removed, eye hit target added, live lock beams, spike mines and eyestalks.
		 */
		OPEN,
		TRACTOR,//Invincible, winds up and shoots the tractor beam
		GRAVITYBALL,//Invincible
		HEART_WORLD,//Invincible while Player is in sun heart part of world
		/**
		 * Scripted by the A_DIE alarms and the subphase 2 block in phases(); ends with
		 * spawner.finalballDied.
		 */
		DYING
	}
	/**
	 * Null until the first setPhase; setPhase treats null as a fresh start when entering SHIELDED.
	 */
	Phase phase;
	/**
	 * Zeroed by setPhase and incremented at the end of phases(), so attack cycles use its
	 * remainder.
	 */
	long phaseTimer;
	/**
	 * Round counter, raised in heartWorldExited after damage. It shifts the hit thresholds and
	 * scales attack counts.
	 */
	int iteration;
	//
	//Final Ball weapons
	
	//Shield
	HexShieldSphere shield;
	
	//Infinite Spodopus
	Spodopus spodopus;
	
	//Linked wormhole pairs around the arena
	Wormhole[] wormholes;
	
	//Entities that stay on the world, but are not owned by the ball
	LinkedList<Entity> surfaceJunk;
	
	//Entities that are owned by the ball
	LinkedList<Despawnable> doods;
	/**
	 * A single listener shared by every dood, so a destroyed dood removes itself from the list.
	 */
	DestructionListener doodRemover;
	
	/**
	 * Cycles 0 to 449 during GRAVITYBALL.
	 */
	short gravityballTimer;//Used for stuff that can be computed by % with this
	
	
	//
	byte subphase;
	
	
	
	/**
	 * Starts at 9 in the first SHIELDED round and at 0 in later rounds.
	 */
	byte eyeStalkFatigue;
	
	
	
	//
	double hAngle, vAngle;
	/**
	 * The eye eases toward these through the spring in phases().
	 */
	double hAngleTarget, vAngleTarget;
	/**
	 * Angular velocities. The tractor alarm and the lock-beam lead also read them.
	 */
	double hAngleSp, vAngleSp;
	
	//For LockBeams
	double hAngleLockBeam, vAngleLockBeam;
	/**
	 * Set to 60 when a beam fires and counted down in step; while positive, the aura draws a
	 * second marker set at the fired angles.
	 */
	short lockBeamTimer;
	
	public boolean musicPlaying = false;
	/**
	 * life is compared with fractions of this in hit() and in the spiral-missile check.
	 */
	float maxLife = 750;
	float life = maxLife;
	/**
	 * Exists only during OPEN; clearEyeTarget drops it on any other phase.
	 */
	private AuxTarget eyeTarget;
	/**
	 * Holds whichever of the shield and the eye target currently exist.
	 */
	public ArrayList<SphereEntity> selfTargets;
	//
	float targetRain;
	//
	FinalballIntroCutscene intro = null;
	/**
	 * Spawned at the burst and destroyed in destroy.
	 */
	CutscenePony alexander = null;
	//
	ScriptLanguage lang1;
	//
	//The Final Ball
	public Finalball(V3D pos, FinalballImpl spawner, boolean skipIntro)
	{
		super(pos, 0x10000);
		this.spawner = spawner;
		//
		selfTargets = new ArrayList<>(2);
		//
		this.radius = 1600;
		// The burst particles start at distance scale from the centre, so with this scale they
		// start one radius out.
		setScale(radius, radius, radius);
		//
		lang1 = new ScriptLanguage(getClass().getPackage().getName(), getClass().getSimpleName(), 0);
		//
		surfaceJunk = new LinkedList<>();
		doods = new LinkedList<>();
		// Removes a destroyed entity from doods. It prints a warning if the entity is not a
		// Despawnable or was already gone.
		doodRemover = new DestructionListener()
		{
			public void instanceRevived(Entity doodstalk) {}
			public void instanceDestroyed(Entity doodstalk)
			{
				if(!(doodstalk instanceof Despawnable) || !doods.remove((Despawnable)doodstalk))
					System.err.println("Warning: " + doodstalk + " should be in doods, but was not");
			}
		};
		//
		targetRain = Finalball.DEFAULT_RAIN;
		//
		hAngle = 0;
		// Eye starts pointing at vertical angle π/2; the target and velocity lines below keep it
		// still until a phase aims it.
		vAngle = Math.PI/2;
		hAngleTarget = hAngle;
		vAngleTarget = vAngle;
		hAngleSp = 0;
		vAngleSp = 0;
		//
		alarm[11] = (short)(200 + 300*Math.random());
		//
		subphase = 0;
		//
		iteration = 0;
		//
		if(skipIntro)
		{
			intro = null;
			// Skipping the intro goes straight to introComplete, which fires the checkpoint and
			// sets SHIELDED.
			introComplete();
		}
		else
		{
			intro = new FinalballIntroCutscene(spawner, this);
			
			// The cutscene object owns the intro; introComplete or destroy tears it down.
			setPhase(Phase.INTRO_ONE);
		}
		
		armature = Armature.get("finalball.bvh");
		// The shared armature may already pose another instance, so a soft copy is taken and
		// marked in use. destroy releases the mark.
		if(armature.isInUse)
			armature = armature.softCopy();
		armature.isInUse = true;
		// Must exist in the armature; step scales it every frame.
		peak = armature.getBone("Peak");
		finalBallModel = Model.getUnusedInstance("finalball.obj", armature, null, true);
		//
		eyeModel = StaticModel.procureStaticModel("finaleye.obj");
		//
		Entity auraRenderer = new Entity(pos.clone(), 0xFFFD)
		{
			// Extra render pass tied to the ball. It draws the glow and markers while visible, and
			// lightning after the burst.
			@Override
			public void render()
			{
				GL2 gl = GFX.gl;
				//
				if(!Finalball.this.visible)
				{
					//
					//Lightning where the ball used to be
					int t = (int)(phaseTimer - 4*60);
					// t counts steps from 4 after the burst (phaseTimer 240) until 240 steps
					// later. For example, at t = 40 the period is 28 and a bolt shows while
					// phaseTimer%28 is under a random 10 to 20.
					if(t > 3)
					{
						if(t < 4*60 && phaseTimer%(18 + t/4) < 10 + 10*Math.random())
						{
							double a0 = Math.PI*(-phaseTimer/147.0+0.75*(phaseTimer/15))/1;
							double a1 = Math.PI*(phaseTimer/300.0-0.75*(phaseTimer/20))/1;
							// Bolt radius shrinks over t. At t = 4 it is about radius*(0.994*3.625
							// - 1.5), roughly 2.1 radii, and near t = 240 it tends to -1.5 radii.
							double ar = Finalball.this.radius * (-1.5 + Math.pow((240-t)/240.0,1/3.0)*(3.5 + 4*((t)%128)/128.0));
							V3D pa = Finalball.this.pos.clone();
							V3D pb = pa.clone().add(Math.cos(a0)*ar, -Math.sin(a0)*ar, 0);
							pa.add(Math.cos(a1)*ar, -Math.sin(a1)*ar, 0);
							gl.glDisable(GL2.GL_LIGHTING);
							gl.glColor3f(1,1,1);
							GFX.drawLightningBolt(pa,pb, 1.0,8, 32*4+4*(phaseTimer%64));
							gl.glEnable(GL2.GL_LIGHTING);
						}
					}
					//
					return;
				}
				//
				float glow = (float)Math.pow(litTimer/(double)LIT_TIME,2)*0.75f;
				// Dark orange base plus glow. At litTimer = 45 the glow adds 0.75 to each channel.
				color = new float[]{glow + 0.0808f,glow + 0.03f,glow + 0.0016f,1};
				//
				double inR = Finalball.this.radius*0.9;
				// In DYING the halo shrinks with eyeOpen. At eyeOpen 0.5, outR is 0.75*8r + 0.45r
				// = 6.45r, and at 1 it equals inR, so the ring vanishes.
				double outR = Finalball.this.radius*8;
				//
				if(phase == Phase.DYING)
					outR = outR*(1-eyeOpen*eyeOpen) + inR*(eyeOpen);
				//
				gl.glDisable(GL2.GL_LIGHTING);
				//
				//Glow
				gl.glPushMatrix();
				//
				GFX.transformTowardsCamera(Finalball.this.pos);
				//
				int N = 72;
				// N+1 vertex pairs close the ring, fading from the glow colour on the inside to
				// transparent on the outside.
				gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				for(int i = 0; i <= N; i++)
				{
					double a = Math.PI*2*i/N;
					double h = Math.cos(a), v = Math.sin(a);
					//
					gl.glColor4fv(color,0);
					gl.glVertex2d(inR*h,inR*v);
					gl.glColor4f(0,0,0,0);
					gl.glVertex2d(outR*h,outR*v);
					
				}
				gl.glEnd();
				//
				gl.glPopMatrix();
				//
				//Lockbeam targeting symbols
				int bt = (int)((phaseTimer+60)%480);
				// The +60 offset shows the symbols when phases() has bt 180 to 419, so each set
				// appears 60 steps before the beam it announces.
				if((phase == Phase.OPEN || phase == Phase.INTRO_SHOOT)
				&& (bt >= 240 || lockBeamTimer > 0))
				{
					// Predicts the eye direction about 30 steps ahead, matching the lead used when
					// phases() fixes hAngleLockBeam.
					double hA = hAngle + hAngleSp*(29 + Scene.interp), vA = vAngle + vAngleSp*(29 + Scene.interp);
					String[] symbols = {"symO","symH","symN","symAr"};
					int clearlyRenderedBeam = 0;
					// The second pass runs only while a beam is live and on blink steps, giving a
					// flashing marker at the fired direction.
					if(lockBeamTimer > 0 && Scene.blink > 0)clearlyRenderedBeam = 1;
					for(int k = 0; k < 1+clearlyRenderedBeam; k++)
					{
						if(k > 0 || bt >= 240)
						{
							BlendMode.ADD.set();
							//
							gl.glColor3f(0.5f, 0f, 1f);
							gl.glPushMatrix();
							gl.glTranslated(pos.x(), pos.y(), pos.z());
							gl.glRotated(180f/(float)Math.PI*hA, 0, 0, -1);
							gl.glRotated(180f/(float)Math.PI*vA - 90, 0, -1, 0);
							// Rotates into the eye's frame, then pushes the symbols 1.5 radii out
							// along the eye axis.
							gl.glTranslatef(0,0, Finalball.this.radius*1.5f);
							//
							int di = 1;
							for(int i = 0; i < symbols.length; i++)
							{
								//Symbol i appears once bt%60 passes 15*i and grows in over 15 steps
								float f;
								
								if(k == 1)f = 1;
								else
									f = Calc.limit((bt%60-15*i)/15f, 0, 1);
								
								// Later symbols start later in the 60-step window, so once one is
								// hidden all following ones are too.
								if(f <= 0)break;
								//
								float s = (20+4*di)*f;
								// Sizes alternate between 24*f and 16*f, and consecutive symbols
								// spin in opposite directions.
								GFX.drawTexture(GFX.tex(symbols[i]), 0,0,0, i*1024,8, s,s, (float)(Math.PI/180)*(30*i + di*((Scene.currentStep+Scene.interp)%360)));
								di *= -1;
							}
							//
							gl.glPopMatrix();
							BlendMode.NORMAL.set();
							//
							//Warning marker where the beam passes the player
							if(phase == Phase.OPEN)
							{
								gl.glDepthFunc(GL2.GL_ALWAYS);//always pass the depth test
								V3D dir = new V3D(Calc.sphericalToEuclidian(hA, vA, 1), 0);
								V3D cp = Player.me.iPos();
								//pull the player depth into the camera a bit. 1024 u is the max allowed margin for the player depth, for large camera distances
								cp.add( Camera.me.iPos().sub(cp), -1024.0/Camera.me.getMaxDist());
								// pD is the distance along the beam to the player's nearest point
								// on its axis; the marker sits there.
								double pD = cp.sub(Finalball.this.pos).dot(dir);
								//
								if(pD > 0)
								{
									V3D warningPos = Finalball.this.pos.clone().add(dir,pD);
									gl.glPushMatrix();
									//
									GFX.transformTowardsCamera(warningPos);
									gl.glColor3f(1,1,1);
									GFX.drawTexture(GFX.tex("warningTriangle"), 0,0,-16,0, 8,6,6, 0);
									if(k == 0)
										gl.glColor4f(1,1,1, 0.5f+0.5f*Calc.fastSin((float)(2*Math.PI)*(Scene.sixtystage)/30.0f));
									GFX.drawTexture(GFX.tex("exclamation"), 0,0,0,0, 8,4,4, 0);
									//
									gl.glPopMatrix();
								}
								//
								gl.glDepthFunc(GL2.GL_LEQUAL);//restore the default depth test
							}
						}
						//
						hA = hAngleLockBeam;
						vA = vAngleLockBeam;
					}
				}
				//
				gl.glEnable(GL2.GL_LIGHTING);
			}
		};
		auraRenderer.setMixinParent(this);
		// Makes preRender run so the armature model update can start before render.
		World.me.getPreRenderer().addPreRenderListener(this);
		
	}
	//
	public void introComplete() 
	{
		try
		{
			// If the lookup or push throws IllegalStateException, only a warning is printed and
			// the fight still starts.
			Checkpoint chkp = spawner.getObject(Checkpoint.class, "FinalballIntroCompleteCheckpoint");
			chkp.push(spawner.getSpawner(), Linkable.DefaultMessage.TriggerOn);
		}
		catch(IllegalStateException err)
		{
			System.err.println("Warning: " + Calc.getExceptionMessage(err));
		}
		//The intro is over
		//
		if(intro != null)
		{
			intro.destroy();
			intro = null;
		}
		// The real fight begins; the shield, world locks, music and wormholes are set up there.
		setPhase(Phase.SHIELDED);
		//
		new Dialogue(new V3D(0.5,0.125,0), null, lang1.text("S1","Dash into Melinda to pick her up."), 0, null, null);
		Overlay.me.showMapping(IOH.controls.dodge, Main.primaryLanguageText(IOH.controls.dodgeHoldLanguageKey(), IOH.controls.dodgeHoldText()));
	}

	@Override
	public void alarmTriggered(int index)
	{
		// Self-rearming every 600 steps, this slowly lowers fatigue. setPhase also calls it
		// directly on entering SHIELDED.
		if(index == A_EYESTALK_FATIGUE)
		{
			if(eyeStalkFatigue > 0)eyeStalkFatigue--;
			alarm[A_EYESTALK_FATIGUE] = 600;
		}
		else if(index == A_TRACTOR1)
		{
			// First of a chained sequence: TRACTOR1, then TRACTOR2 after 120 steps, TRACTOR3 after
			// 30, TRACTOR4 after 5 and TRACTOR5 after 30.
			subphase = 1;
			//
			Player.me.controls = false;
			Player.me.resetControls();
			//
			Audio.play("breakdown",null,0.5,null, 1);
			Overlay.me.white = 0.5f;
			Camera.me.shakeScreen(60);
			litTimer = LIT_TIME;
			//
			hAngleSp = -0.20106194913387299;
			// Fixed angular kick that spins the eye during the tractor cutscene.
			vAngleSp = -0.3518584072589874;
			//
			//
			Player.me.speed.set(Player.me.pos).sub(pos).normalize().multiply(128);
			//Camera pulls back to view the ball
			V3D dir = new V3D(1,1,0);
			// dir is flipped when the player lies on its positive side, so the camera, placed at
			// -4 radii along dir, ends up on the player's side of the ball.
			if(Player.me.pos.clone().sub(pos).dot(dir) > 0)dir.reverse();
			dir.z(0.5).normalize();
			Camera.me.setMovementMode(1,true, pos.clone().add(dir,-radius*4));
			Camera.me.setTargetMode(2, V3D.Z);
			Camera.me.look(dir,V3D.Z);
			//
			alarm[A_TRACTOR2] = 2*60;
		}
		else if(index == A_TRACTOR2)
		{
			subphase = 2;
			//
			new SketchyCircleWarning(Player.me.pos, 6, 5).color = new float[]{0.4f, 0.05f, 0.5f, 1.0f};
			alarm[A_TRACTOR3] = 30;
			//
			Camera.me.setMovementMode(0, true, null);
			Camera.me.setTargetMode(0, null);
			Camera.me.setTarget(Player.me);
			Camera.me.look(pos.clone().sub(Player.me.pos).normalize(), Player.me.z);
			//
			if(Player.me.state == 10)Player.me.setState(8);
		}
		//
		else if(index == A_TRACTOR3)
		{
			subphase = 3;
			//
			alarm[A_TRACTOR4] = 5;
			// Carry target 1.5 radii from the centre on the player's side. The blob's destruction
			// reaches instanceDestroyed, which starts GRAVITYBALL.
			V3D target = Player.me.pos.clone().sub(pos).normalize().multiply(radius*1.5).add(pos);
			TransportationBlob tp = new TransportationBlob(Player.me, target);
			tp.coverUpTime = 15;
			tp.slowness = 24;
			tp.addDestructionListener(this);
		}
		else if(index == A_TRACTOR4)
		{
			alarm[A_TRACTOR5] = 30;
			//
			if(spawner.melinda instanceof MelindaRiding)
				((MelindaRiding)spawner.melinda).eject();
		}
		else if(index == A_TRACTOR5)
		{
			// Melinda is removed 30 steps after being ejected.
			spawner.removeMelinda();
		}
		//
		else if(index == A_DIE1)
		{
			//Teleport Melinda next to the player
			V3D dir = new V3D();
			V3D mPos = new V3D();
			V3D side = new V3D();
			spawner.fetchDyingTpOrientation(dir, mPos, side);
			// Melinda appears 96 units against the side vector and 64 up from the orientation
			// point given by fetchDyingTpOrientation.
			spawner.melinda = new CutscenePony(mPos.clone().add(side, -96).add(0,0,64), PonyData.MELINDA, null, dir, V3D.Z);
			spawner.melinda.setSectionMask(Entity.SECTION_MASK_SURFACE);
			spawner.melinda.setState(8);
			spawner.melinda.gnd = 0;
			//
			new Explosion(spawner.melinda.pos.clone(), -2, false);
				
			Audio.play("teleport",null,0.5,null, 0.5);
		}
		else if(index == A_DIE2)
		{
			//
			subphase = 1;
			// Resets phaseTimer for this cutscene step; the scripted block in phases() runs only
			// once subphase becomes 2.
			phaseTimer = 0;
			//
			Camera.me.setLocation(pos.clone().add(0,-4000,2000), V3D.Z);
			Camera.me.look(new V3D(0,1,-0.5).normalize(), V3D.Z);
			//
			Camera.me.shakeScreen(30);
			Audio.play("earth5", null, 0.25, null, 0.5);
			// Rumbles grow stronger: a quarter, a half, then three quarters of STUN_TIME, 30 steps
			// apart, then 90 steps to the camera cut.
			stunTimer = STUN_TIME/4;
			alarm[A_DIE3] = 4*LIT_TIME/6;
		}
		else if(index == A_DIE3)
		{
			//
			//
			Camera.me.shakeScreen(30);
			Audio.play("earth5", null, 0.5, null, 0.5);
			stunTimer = STUN_TIME/2;
			alarm[A_DIE4] = 4*LIT_TIME/6;
		}
		else if(index == A_DIE4)
		{
			//
			subphase = 2;
			// Starts the death timeline in phases() from phaseTimer 0.
			phaseTimer = 0;
			//
			Camera.me.shakeScreen(30);
			Audio.play("earth5", null, 0.75/2, null, 0.5);
			stunTimer = 3*STUN_TIME/4;
			Audio.play("earth7", null, 0.5, null, 0.5);
			alarm[A_DIE5] = 4*LIT_TIME/2;
		}
		else if(index == A_DIE5)
		{
			//Camera beside Melinda, looking up at the ball
			V3D dir = new V3D();
			V3D mPos = new V3D();
			V3D side = new V3D();
			spawner.fetchDyingTpOrientation(dir, mPos, side);
			V3D cPos = mPos.clone().add(0,0,256);
			Camera.me.setLocation(cPos, null);
			// Aims the camera from 256 above Melinda's spot toward a point 2.5 radii below the
			// ball centre.
			Camera.me.look(pos.clone().add(0,0,-radius*2.5).sub(cPos).normalize(), V3D.Z);
			Camera.me.setCameraAngle((float)Math.toRadians(60));
		}
		else if(index == A_LIGHTNING)
		{
			// Ambient lightning is paused in HEART_WORLD and DYING, but the alarm keeps rearming
			// every 200 to 499 steps.
			if(phase != Phase.HEART_WORLD && phase != Phase.DYING)
			{
				World.me.spawnLightningBolt();
			}
			alarm[A_LIGHTNING] = (short)(200 + 300*Math.random());
		}
	}

	@Override
	public void step()
	{
		super.step();
		//
		if(shield != null)shield.pos.set(pos);
		if(lockBeamTimer > 0)lockBeamTimer--;
		//
		phases();
		//
		float sf = (float)Math.pow(stunTimer/(double)STUN_TIME, 2);
		// sf = (stunTimer/12)². At full stun spiky alternates 1 and 0 each step; otherwise it is
		// spikeInterp times a 150-step pulse between 0.5 and 1. At stunTimer 6 the two are mixed
		// 75/25.
		spiky = (1-sf)*spikeInterp*(float)(0.75+0.25*Math.sin(Scene.currentStep%150*Math.PI/75f)) + sf*(spiky<0.5?1:0);
		//
		if(litTimer > 0)litTimer--;
		if(stunTimer > 0)stunTimer--;
		//
		float rain = World.me.getRain();
		if(rain != targetRain)
		{
			// Rain moves at most 1/60 per step toward targetRain, so going from 0.33 to 0 takes 20
			// steps.
			if(rain > targetRain)rain = Math.max(targetRain, rain - 1/60f);
			else
				rain = Math.min(targetRain, rain + 1/60f);
			//
			World.me.setRain(rain);
		}
		//
		//Weeee, animations
		peak.scale = 1 + spiky;
		// Armature frame 0 to 60 follows eyeOpen.
		armature.computeFrame(Math.round(60*eyeOpen), 1, false);
		//
		modelDirty = true;
	}
	//
	//Opens a surface hatch that launches a shocker bomb towards the player
	private void spawnShockerBomb()
	{
		V3D dir = Player.me.pos.clone().sub(pos).normalize();
		//
		//Turn the launch direction along the player's motion
		if(Player.me.speed.sqLen() > 0.1)
		{
			// Rotates the aim about dir × speed by 0.1 times the speed length, so the launch leads
			// a moving player.
			V3D rotationAxis = dir.createCross(Player.me.speed).normalize();
			float F = 0.1f;
			float[][] rotationMatrix = Calc.makeEulerMatrix(rotationAxis.toFloat(), F*(float)Player.me.speed.len());
			dir.postMultiply(rotationMatrix);
		}
		//Randomly add noise perpendicular to it
		V3D rand = V3D.unitRandom();
		// Removes the component along dir, leaving random noise perpendicular to the aim.
		rand.add(dir, -rand.dot(dir));
		if(rand.sqLen() < 0.00001)
		{
			//Force perpendicularity (very unlikely case)
			if(Math.abs(dir.z()) < 0.7071)
				rand = V3D.Z.clone();
			else
				rand = V3D.X.clone();
			rand.add(dir, -rand.dot(dir));
		}
		rand.normalize();
		// Adds a quarter-length perpendicular offset, tilting the aim by about 14 degrees.
		dir.add(rand, 0.25).normalize();
		//
		new FinalballSurfaceSpawner(this, dir, 0xA0, 10,10)
		{
			@Override
			protected void spawned()
			{

				shouldBeOpen = true;
			}
			
			@Override
			protected void opened()
			{
				// The bomb fires only if the fight is still in GRAVITYBALL. It goes into
				// surfaceJunk, not doods, so clearDoods leaves it and enterHeartWorld destroys it.
				if(Finalball.this.phase == Phase.GRAVITYBALL && !Finalball.this.isDestroyed())
				{
					ShockerBomb s = new ShockerBomb(pos.clone(), direction.clone().multiply(13.5), 400);
					surfaceJunk.add(s);
					s.addDestructionListener(new DestructionListener()
					{
						public void instanceRevived(Entity e){;}
						public void instanceDestroyed(Entity e) {surfaceJunk.remove(e);}
					});
				}
				//
				unspawn();
			}
		};
	}
	//
	private void phases()
	{
		// Snapshot of the phase at the start of the step. A setPhase later in this method does not
		// change which attack blocks run, but the eye-aim block reads phase directly.
		Phase current = phase;
		//
		if(current == Phase.OPEN || current == Phase.TRACTOR || current == Phase.GRAVITYBALL)
			{if(spikeInterp > 0)spikeInterp = Math.max(0, spikeInterp*0.99f - 1/60f);}
		else
		{
			if(current != Phase.DYING && spikeInterp < 1)
			{
				spikeInterp = Math.min(1, spikeInterp*1.01f + 1/60f);
			}
		}
		//
		if(current == Phase.OPEN || current == Phase.INTRO_ONE || current == Phase.INTRO_SHOOT || current == Phase.TRACTOR && phaseTimer < 75)
			{if(eyeOpen < 1)eyeOpen = Math.min(1, eyeOpen*1.01f + 1/90f);}
		else
		{
			if(current != Phase.DYING && eyeOpen > 0)eyeOpen = Math.max(0, eyeOpen*0.99f - 1/90f);
		}
		//
		if(current == Phase.DYING && subphase == 2)
		{
			//
			//Death sequence: rumbling from step 30, burst at step 241, fade out after step 535
			if(phaseTimer == 30)//Start the rising hum
			{
				// Starts the loop silent; its volume and pitch rise below as f grows.
				Audio.loop("whiteNoise", null, 0, null, 0.010);
			}
			
			// Shakes and stuns at 30, 60 and so on up to 210.
			if(phaseTimer > 0 && phaseTimer < 240 && phaseTimer%30 == 0)
			{
				Camera.me.shakeScreen(30);
				Audio.play("earth5", null, 0.5, null, 0.5);
				stun();
			}
			
			// f ramps 0 to 1 over steps 30 to 180. At 105, f = 0.5 and litTimer is 22.
			float f = Calc.limit((phaseTimer-30)/(float)(150), 0,1);
			if(phaseTimer > 30 && phaseTimer < 240)
			{
				spikeInterp = Scene.blink*f*f;
				litTimer = (short)(LIT_TIME*f);
				//
				Audio.update("whiteNoise", null, Math.pow(f,1/3.0)*(1-0.50*f*f), speed, 0.010 + 0.90*f*f*f);
			}
			
			// Java's % gives 0 for -4, so the first blast is at 26 with a lower pitch, then every
			// 4 steps from 30 to 238.
			if(phaseTimer >= 26 && phaseTimer < 240 && (phaseTimer-30)%4 == 0)
			{
				Audio.play("explosion7", null, 0.30+f*0.50, null, phaseTimer==26?0.70:0.75);
				
				V3D rando = V3D.unitRandom();
				// The point is flipped so its component along Camera.me.x is not positive.
				if(rando.dot(Camera.me.x) > 0)rando.reverse();
				new Explosion(pos.clone().add(rando, radius + 64), 3, false);
			}
			//
			if(phaseTimer > 180 && phaseTimer <= 240)
			{
				//Eye opens and shakes
				eyeOpen = (phaseTimer-180)/60f;
				//
				hAngle = hAngleTarget + eyeOpen*eyeOpen*eyeOpen*(Math.random()-0.5)*90*(float)(Math.PI/180);
				vAngle = vAngleTarget + eyeOpen*eyeOpen*eyeOpen*(Math.random()-0.5)*90*(float)(Math.PI/180);
			}
			//
			if(phaseTimer == 180)
			{
				Audio.play("bombSqueal", null, 0.10, null, 0.55);
				spikeInterp = 0;
			}
			// Keeps the flash full from step 181 to 239, then cuts it at the burst.
			if(phaseTimer > 180 && phaseTimer <= 239)litTimer = (int)(LIT_TIME);
			if(phaseTimer == 240)
			{
				litTimer = 0;
			}
			
			if(phaseTimer == 240)
				Overlay.me.white = 0.57f;
			// The burst comes one step after the white flash.
			if(phaseTimer == 240+1)
			{
				Audio.stop("whiteNoise");
				Audio.play("explosion5", null, 1.0, null, 1.0);
				//
				targetRain = 0.00f;
				// Hiding the ball switches the aura renderer to its lightning branch and stops
				// terrain collision.
				visible = false;
				setIsTerrain(false);
				Camera.me.shakeScreen(60);
				Overlay.me.white = 0.2f;
				//
				alexander = new CutscenePony(pos.clone().add(0,0,-radius/1.5), PonyData.CORRUPTED_ALEXANDER_B, null, V3D.NEG_Z, V3D.X);
				alexander.setSectionMask(Entity.SECTION_MASK_SURFACE);
				alexander.speed.z(-160);
				alexander.setMood(Pony.Mood.NEUTRALCLOSED, true);
				alexander.setState(15);
				alexander.frame = Pony.START_FRAME_EXT + 94;
				alexander.enableBloodDecal();
				alexander.bloody = 0.67f;
				//particles
				V3D dir = new V3D();
				// 18 azimuths 20 degrees apart times 8 elevations at ±10, 30, 50 and 70 degrees
				// give 144 stars.
				for(int A = 0; A < 36; A += 2)
				{
					float ha = Calc.fastCos(A*(float)Math.PI/18), va = -Calc.fastSin(A*(float)Math.PI/18);
					for(int B = +7; B >= -7; B -= 2)
					{
						float hb = Calc.fastCos(B*(float)Math.PI/18), vb = -Calc.fastSin(B*(float)Math.PI/18);
						dir.set(ha*hb, va*hb, vb);
						// Each star lives 150 to 209 steps.
						RemnantStar r = new RemnantStar(pos.clone().add(dir, scale), 6, 1, 2*75 + (int)(Math.random()*(4*15)));
						r.speed.set(dir).multiply(16 + Math.random()*4);
					}
				}
			}
			if(phaseTimer == 243)
				Overlay.me.white = 0.55f;
			// The first cloud layer fades out over the 120 steps after the burst.
			if(phaseTimer >= 240 && phaseTimer < 240+2*60)
			{
				float ia = (phaseTimer-240)/(float)(2*60);
				//
				ArrayList<CloudLayer> clouds = Scene.getList(CloudLayer.class);
				if(!clouds.isEmpty())clouds.get(0).alpha = 1-ia;
			}
			// After step 535 the screen fades over 120 steps. At 655 the spawner is told and the
			// method returns without the eye update or the phaseTimer increment.
			if(phaseTimer > 535)
			{
				float d1 = (phaseTimer-535)/(float)(2*60);
				//
				Overlay.me.white = -d1;
				if(d1 >= 1)
				{
					spawner.finalballDied();
					return;
				}
			}
		}
		
		//
		//
		if(current == Phase.GRAVITYBALL)
		{
			// Player gravity points at the ball centre, so the player walks on its surface.
			Player.me.setGravity(pos.clone().sub(Player.me.pos).normalize().multiply(Main.gravityMagnitude));
			//
			gravityballTimer = (short)((gravityballTimer + 1)%450);
			//
			if(iteration > 0 && gravityballTimer >= 180 && gravityballTimer%90 == 0)
			{
				spawnShockerBomb();
			}
		}
		else if(current == Phase.HEART_WORLD)
		{
			// Two new floaters per step while the player is inside.
			spawnHeartWorldFloater(0);
			spawnHeartWorldFloater(0);
			//
			Player.me.setGravity(Player.me.pos.clone().sub(spawner.heartWorldSphere.pos).normalize().multiply(Main.gravityMagnitude));
			Overlay.me.motionBlur += 0.75f;
		}
		
		//
		//Shield missiles
		if(current == Phase.SHIELDED)
		{
			//1) Every 10 seconds, launch a firework missile at the player that leaves a feeble field
			//
			if(iteration > 0 && phaseTimer%(10*60) == 350)
			{
				V3D sp = pos.clone();
				double hd = Calc.dist(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y());
				//
				V3D dir;
				// When the player is below a cone over the ball the missile launches straight
				// down. Otherwise it launches 60 degrees above horizontal toward the player, since
				// 0.866 Z plus a 0.5-length horizontal vector is a unit vector.
				if(Player.me.pos.z() < pos.z() + 1.5*radius - hd)
				{
					dir = V3D.NEG_Z.clone();
				}
				else
				{
					dir = V3D.Z.clone().multiply(0.866).mad(Player.me.pos.x() - pos.x(), Player.me.pos.y() - pos.y(), 0, 0.5/hd);
				}
				// Launch point is 2 radii out along the launch direction.
				sp.add(dir, 2*radius);
				
				// Field radius is 7000 in round 1 and 9000 in round 2.
				final float FF_RADIUS = 7000 + 2000*(iteration-1);
				final double FF_SPD_LIMIT = 8;
				final int FF_ATTACK = 150;
				final int FF_SUSTAIN = 150;
				final int FF_DECAY = 60;
				
				//
				Explosion exp = new Explosion(sp.clone(), -2, true);//exp
				exp.color = GFX.YELLOW;
				
				// Flight time is 75 plus distance/300, capped at 150; at 9000 units it is 105.
				final int launchTime = (int)(75 + Math.min(75, Player.me.pos.distance(sp)/300));
				//
				RadialWarning warn = new RadialWarning(Player.me.pos.clone(), FF_RADIUS, (launchTime+FF_ATTACK+FF_SUSTAIN));
				warn.addDestructionListener(doodRemover);
				doods.add(warn);
				//
				SeekerMissile missile = new SeekerMissile(sp,(float)(0x05*16),dir,null,true,true,true)
				{
					@Override
					public void step()
					{
						super.step();
					};
					@Override
					public void explode(V3D hitPos)
					{
						// Stops a second call from spawning another field after the missile is
						// destroyed.
						if(isDestroyed())return;
						//
						pos.set(hitPos);
						// Shake falls with camera distance: at 1000 units the divisor is 2, giving
						// 800.
						int si = (int)(radius/(1+pos.sqDistance(Camera.me.pos)/1000000.0));
						Camera.me.shakeScreen(si);
						Audio.play("explosion4", pos, 1.0,null, 1.0, 0x2000);
						FeebleField f = new FeebleField(pos.clone(), FF_RADIUS, FF_SPD_LIMIT, 1, FF_ATTACK, FF_SUSTAIN, FF_DECAY);
						// Moves the pre-placed warning to the real impact point and marks it
						// dangerous.
						warn.pos.set(hitPos);
						warn.danger = true;
						f.addDestructionListener(doodRemover);
						doods.add(f);
						destroy();
					};
				};
				missile.color = GFX.YELLOW;
				doods.add(missile);
				missile.addDestructionListener(doodRemover);
				missile.launch(Player.me.pos, dir.multiply(24), launchTime, 0);
				Audio.play("fireworks", sp, 1,missile.speed, (0.95+0.10*Math.random()), 0x4000);
			}
			//
			//2) Once damaged, fire a spiral of magenta missiles at the player
			short missileTimer = (short)(phaseTimer%300L);
			// Starts once life drops below 712.5, that is 750 - 37.5. It fires on even
			// missileTimer values from 176 to 298, giving 62 missiles per 300-step cycle.
			if(life < maxLife - 0.15f*maxLife/3f && missileTimer >= 175 && missileTimer%2 == 0)
			{
				int index = missileTimer-175;
				float f = index/125f;
				//
				int dx = index*113%5 - 2;
				int dy = index*11%5 - 2;
				int dz = index*3%5 - 2;
				// Flight time is 30 steps plus distance/300; the target also leads the player's
				// speed by f*t.
				short t = (short)(30 + Player.me.pos.clone().distance(pos)/300);
				//
				V3D target = Player.me.pos.clone();
				target.add(Player.me.speed, f*t);
				target.add(Player.me.vX, dx*128);
				target.add(Player.me.vY, dy*128);
				target.add(Player.me.vZ, dz*128);
				//
				if(target.sqDistance(pos) > Calc.sq(radius*1.5) && World.me.getGround(target.x(), target.y(), Double.MAX_VALUE, World.me.getSectionMask()) < target.z())
				{
					V3D x = Player.me.pos.clone().sub(pos).normalize();
					V3D z;
					//Force the latter value if it is too close to the normalized direction
					if(Math.abs(x.z()) > 0.99)z = V3D.X.clone();
						else z = V3D.Z.clone();
					//
					V3D y = z.createCross(x);
					z.setCross(x,y);
					//
					byte ddir = (byte)(index%2==0?-1:1);
					double dir = ddir*f*Math.PI*8;
					// Swirl angle up to about 8π. The launch direction mixes that circle in the
					// z–y plane with an extra y component, both weighted 0.7071.
					V3D fw = z.clone().multiply(Math.cos(dir)).add(y,Math.sin(dir)).multiply(0.7071).add(y, 0.7071);
					V3D sp = pos.clone().add(fw, 2*radius+64);
					//
					Explosion exp = new Explosion(sp.clone(), -2, true);//exp
					exp.color = GFX.MAGENTA;
					//
					SeekerMissile missile = new SeekerMissile(sp,32,fw,null,true,true,true);
					doods.add(missile);
					missile.addDestructionListener(doodRemover);
					//
					missile.launch(target, fw.multiply(16), t, index/2);
				}
			}
		}
		//
		//3) Eyestalk swarm
		//
		if(current == Phase.SHIELDED || current == Phase.OPEN)
		{
			// Prediction horizon in steps for where the player will be.
			short FT = 120;
			
			double pgnd = World.me.getGround(Player.me.pos, World.me.getSectionMask());
			// Player height above ground, or 0 when there is no ground below.
			double ph = (pgnd > -Double.MAX_VALUE)?(Player.me.pos.z() - pgnd):0;
			double fR = 128 + Calc.dist(Player.me.speed.x(), Player.me.speed.y())*FT;
			// Eyestalks farther than the largest of 8000, the forward reach and the player height
			// are despawned.
			double MAXD = Calc.max(8000,fR,ph);
			//
			int eyeCount = 0;
			//
			Iterator<Despawnable> it = doods.iterator();
			while(it.hasNext())
			{
				Despawnable e = it.next();
				if(e instanceof Eyestalk && (!((Eyestalk)e).isDespawning()))
				{
					//despawn this if > maxD
					if(((Eyestalk)e).getTargetHeadPos().sqDistance(Player.me.pos) > Calc.sq(MAXD))
					{
						e.despawn();
						if(eyeStalkFatigue > 0)eyeStalkFatigue--;
						((Eyestalk)e).removeDestructionListener(doodRemover);
						it.remove();
					}
					else
						eyeCount++;
				}
			}
			//
			if(eyeCount < 16 && eyeStalkFatigue < MAX_EYESTALK_FATIGUE)
			{
				// A spawn attempt every 30 steps.
				if(phaseTimer%(FT/4) == 0)
				{
					V3D basePos = new V3D();
					//
					double gnd = 0;
					boolean found = false;
					// Search starts in the direction the player faces (vX weighted by 8) plus the
					// player's velocity.
					double pa = Calc.dir(0,0, Player.me.vX.x()*FT/15.0 + Player.me.speed.x(), Player.me.vX.y()*FT/15.0 + Player.me.speed.y());
					double bR = 128;
					double fU = 256 + Player.me.speed.z()*FT;
					double bU = 128;
					//
					byte searchDir = (byte)((Math.random() < 0.5)?-1:1);
					//
					final int N = 16*2;//must be the same as the dividend for phase angle
					//
					for(int attempt = 0; attempt < N; attempt++)
					{
						// ia goes 0, 1, 1, 2, 2… while searchDir flips each attempt, so candidates
						// alternate sides and move from straight ahead (far and high) to straight
						// behind (128 away and 128 up).
						int ia = (attempt+1)/2;
						double a = pa + ia*searchDir*Math.PI/(N/2);
						//
						double h = Math.cos(a), v = -Math.sin(a);
						//
						double f = ia/((double)N/2);
						double u = fU*(1-f) + bU*f;
						double r = fR*(1-f) + bR*f;
						//
						basePos.set(Player.me.pos).add(h*r, v*r, u);
						gnd = World.me.getGround(basePos.x(), basePos.y(), Double.MAX_VALUE, World.me.getSectionMask());
						//
						if(Calc.dist(pos.x(), pos.y(), Math.max(pos.z(), basePos.z()), basePos.x(), basePos.y(), basePos.z())
							> 2*radius + 64)
						{
							// Needs ground that exists and lies more than 80 units below the
							// candidate.
							if(gnd > -Double.MAX_VALUE && gnd < basePos.z()-80)
							{
								//Keep away from existing eyestalks
								boolean ok = true;
								for(Despawnable e : doods)
								{
									if(e instanceof Eyestalk)
									{
										// Keeps each new base at least 128 units, measured
										// horizontally, from every existing eyestalk.
										if(Calc.sqDist(((Eyestalk)e).pos.x() - basePos.x(), ((Eyestalk)e).pos.y() - basePos.y()) < Calc.sq(128))
										{
											//too close to any existing eyestalk
											ok = false;
											break;
										}
									}
								}
								//
								if(ok)
								{
									found = true;
									break;
								}
							}
						}
						//
						searchDir = (byte)-searchDir;
					}
					
					//
					if(found)
					{
						// Spline point count comes from the height: 2 + min(4, (height +
						// 384)/512). A height of 1000 gives 4 points and a height of 100 gives 2.
						final int S1 = 2 + Math.min(4, ((int)(basePos.z() - gnd + 512 - 128))/512);
						//
						V3D[] spline = new V3D[S1];
						spline[0] = basePos.clone().z(gnd);
						spline[S1-1] = basePos;
						//
						double d1 = 2*Math.PI*Math.random();
						for(int i = 1; i < S1-1; i++)
						{
							//
							d1 += Math.PI*(0.33 + 0.33*Math.random());
							//
							double f = i/(double)(S1-1);
							double h = 128.0*Math.cos(d1), v = -128.0*Math.sin(d1);
							spline[i] = basePos.clone();
							spline[i].p[0] += h;
							spline[i].p[1] += v;
							spline[i].p[2] = gnd*(1-f) + spline[i].p[2]*(f);
						}
						//
						Eyestalk e = new Eyestalk(this, FT/2,spline);
						e.alarm[2] = 900;
						e.addDestructionListener(doodRemover);
						eyeStalkFatigue++;
						doods.add(e);
					}
				}
			}
		}
		//
		//Lock beams
		if(current == Phase.OPEN || current == Phase.INTRO_SHOOT)
		{
			// 480-step lock-beam cycle: charge sounds from 180, beams from 240.
			int bt = (int)(phaseTimer%(480));
			//
			if(current == Phase.INTRO_SHOOT)
			{
				if(bt == 174)
				{
					Audio.play("bombSqueal", pos, 0.25,speed, 0.5, 4000);
				}
				if(bt > 174 && bt < 240)
				{
					// Squeal volume rises from 0.25 to 1 over steps 174 to 240.
					Audio.position("bombSqueal", pos, 0.25 + 0.75*(bt-174)/66.0, 4000);
				}
			}
			//
			if(bt >= 180 && bt < 440)
			{
				// From 240, the first 20 steps of each 60-step window play the higher charge every
				// 3 steps; otherwise the lower charge plays every 6 steps.
				if(bt >= 240 && bt%3 == 0 && bt%(4*15) < 20)
				{
					//Anger warning
					if(current == Phase.INTRO_SHOOT)
						Audio.play("charge1", pos, 1,speed, 3.5, 3000);
					else
						Audio.play("charge1", null, 0.33,null, 3.0);
				}
				else if(bt%6 == 0)
				{
						if(current == Phase.INTRO_SHOOT)
							Audio.play("charge1", pos, 1,speed, 2.25, 3000);
						else
							Audio.play("charge1", null, 0.33,null, 2.0);
				}
			}
			//
			if(bt >= 240 && bt%(4*15) == 0)
			{
				Audio.stop("charge2");
				Audio.play("bigbeam", pos.clone().makeAverage(Camera.me.pos,0.98), 1,speed, 0.975+Math.random()*0.05);
				//
				hAngleLockBeam = hAngle + hAngleSp*30;
				vAngleLockBeam = vAngle + vAngleSp*30;
				lockBeamTimer = 60;//decreases to 0
				V3D dir = new V3D(Calc.sphericalToEuclidian(hAngleLockBeam, vAngleLockBeam, 1), 0);
				BigBeam b = new BigBeam(pos.clone(), pos.clone(), 48, true, dir.multiply(0x300), 512, new float[]{0.875f,0.15f,0.75f,1}, 5*2, 4*15, 2*15, this);
				// Intro beams are defused but otherwise identical.
				if(current == Phase.INTRO_SHOOT)b.defuse();
				b.addDestructionListener(doodRemover);
				doods.add(b);
			}
			//
			if(current == Phase.INTRO_SHOOT)
			{
				if(bt >= 240)setPhase(Phase.INTRO_ONE);
			}
			else
			{
				// The mine grid is 3 per axis, or 4 from round 2 on.
				final int DIM = iteration > 1?4:3;
				
				//4) every 4 steps from step 120, spawn an exploding spikeMine around the player
				if(iteration > 0 && bt >= 30*4 && bt < 30*4 + DIM*DIM*DIM*4 && bt%4 == 0)
				{
					// Spacing grows from 256 to a cap of 768 as player speed reaches 64.
					double R = 256 + 256*Math.min(2, Player.me.speed.len()/(0x20));
					// Cell index to grid position: dx runs forward, dy and dz are centred. With
					// DIM 3 and dd = 5, this gives dx = 2, dy = 0, dz = -1.
					int dd = (bt-(30*4))/4;
					float dx = dd%DIM;
					float dy = (dd/DIM)%DIM - (DIM-1)/2f;
					float dz = (dd/(DIM*DIM))%DIM - (DIM-1)/2f;
					//
					V3D sp = Player.me.pos.clone().add(Player.me.vX, 256 + dx*R).add(Player.me.vY, R*dy).add(Player.me.vZ, R*dz).add(Player.me.speed, 45);
					new Explosion(sp.clone(), -1, true);//exp
					//
					if(sp.sqDistance(pos) > Calc.sq(radius*2) && World.me.getGround(sp.x(), sp.y(), Double.MAX_VALUE, World.me.getSectionMask()) < sp.z())
					{
						SpikeMine sm = new SpikeMine(sp, 0x500, 1, false, true);
						sm.alarm[0] = 300;
						sm.addDestructionListener(doodRemover);
						doods.add(sm);
					}
				}
				//
			}
		}
		
		//
		//aim eye
		if(phase == Phase.OPEN)
		{
			angleTargetToPlayer();
		}
		else
		{
			// In phases without aiming, the target follows the eye, so only damping acts and the
			// eye coasts to a stop.
			if(phase != Phase.DYING && phase != Phase.INTRO_ONE && phase != Phase.INTRO_SHOOT)
			{
				hAngleTarget = hAngle;
				vAngleTarget = vAngle;
			}
		}
		// Spring update: a proportional pull, a pull capped at π/18000, and damping. The intro
		// uses a stiffer pull (1/2000, 1/667) and 6% damping, other phases 1/3000, 1/1000 and 4%.
		double hD = Calc.dirDiff(hAngle, hAngleTarget), vD = Calc.dirDiff(vAngle, vAngleTarget);
		if(phase == Phase.INTRO_ONE || phase == Phase.INTRO_SHOOT)
		{
			hAngleSp += (hD / 2000) + Calc.signedMin((float)hD / 667f, (float)(Math.PI/18000)) - hAngleSp*0.06;
			vAngleSp += (vD / 2000) + Calc.signedMin((float)vD / 667f, (float)(Math.PI/18000)) - vAngleSp*0.06;
		}
		else
		{
			hAngleSp += (hD / 3000) + Calc.signedMin((float)hD / 1000f, (float)(Math.PI/18000)) - hAngleSp*0.04;
			vAngleSp += (vD / 3000) + Calc.signedMin((float)vD / 1000f, (float)(Math.PI/18000)) - vAngleSp*0.04;
		}
		hAngle += hAngleSp;
		vAngle += vAngleSp;
		// hAngle wraps into 0 to 2π, vAngle into -π to π.
		hAngle = Calc.cyclic(hAngle, 0, 2*Math.PI);
		vAngle = Calc.cyclic(vAngle, -Math.PI, Math.PI);
		//
		phaseTimer++;
	}
	//
	public void angleTargetToPlayer()
	{
		angleTargetTo(Player.me.pos);
	}
	
	public void angleTargetTo(V3D position)
	{
		hAngleTarget = Calc.dir(pos.x(), pos.y(), position.x(), position.y());
		// Negated elevation from the ball to the position over their horizontal distance.
		vAngleTarget = -Calc.dir(0,pos.z(), Calc.dist(pos.x(), pos.y(), position.x(), position.y()), position.z());//this is upwards normally
	}
	//
	public Phase getPhase(){return phase;}
	
	private void spawnHeartWorldFloater(int age)
	{
		// Random point within about 512 of the heart sphere centre; the square root spreads points
		// more evenly with distance.
		FireParticle fp = new FireParticle(spawner.heartWorldSphere.pos.clone().add(V3D.unitRandom(), 512*Math.pow(Math.random(), 0.5) - 16), 1);
        fp.setSectionMask(spawner.heartWorldSphere.getSectionMask());
        fp.imageSpeed = 0.25f;
        fp.color = new float[]{0.25f,0.50f,1,0};
        fp.zAcceleration = 0.00f;
        //
        for(int i = 0; i < age && !fp.isDestroyed(); i++)fp.step();
	}

	@Override
	public void endStep(){;}
	//
	@Override
	protected double getFriction()
	{
		// The ball has friction only in OPEN and GRAVITYBALL; other phases use 0.
		return (phase == Phase.OPEN || phase == Phase.GRAVITYBALL)?super.getFriction():0;
	}
	//
	public void setPhase(Phase n)
	{
		// Setting the same phase again is a no-op, so timers and spawned objects are not reset.
		if(phase == n)return;
		Phase op = phase;
		phase = n;
		//
		subphase = 0;
		phaseTimer = 0;
		//
		if(n == Phase.OPEN)
		{
			//
			if(shield != null)
			{
				// Opening removes the shield and replaces it with the eye as the hit target.
				Player.me.unsetTarget(shield);
				shield.despawn();
				selfTargets.remove(shield);
				shield = null;
			}
			eyeTarget = new AuxTarget(pos.clone(), this, 3, true, false);
			eyeTarget.radius = this.radius;
			eyeTarget.setHitListener(this);
			selfTargets.add(eyeTarget);
		}
		else
		{
			// Every phase other than OPEN drops the eye target.
			clearEyeTarget();
		}
		//
		if(n == Phase.SHIELDED)
		{
			// World locks are applied only on the first entry from null, DO_NOTHING or an intro
			// phase, not on returns from HEART_WORLD.
			if(op == null || op == Phase.DO_NOTHING || op == Phase.INTRO_ONE || op == Phase.INTRO_SHOOT || op == Phase.INTRO_CLOSED)
			{
				World.me.setRootsInvulnerable(true);
				World.me.setAllDoorsLocked(true);
				World.me.setAllSavePointsDisabled(true);
			}
			//
			playMusic();
			Overlay.boss = this;
			if(shield == null)
			{
				// The shield is created on first entry and reused, switched to non-internal, if it
				// survived.
				shield = new HexShieldSphere(pos.clone(), radius*2, false);
				selfTargets.add(shield);
			}
			else
				shield.setInternal(false);
			shield.hitListener = this;
			//
			//Three pairs of linked wormholes around the arena
			if(wormholes == null)
			{
				final float R = 512;
				final float D1 = 40000;
				wormholes = new Wormhole[6];
				for(int i = 0; i < wormholes.length; i+=2)
				{
					// Three opposite pairs 40000 from the world centre, 60 degrees apart, at the
					// ball's height. The base angle comes from life.
					double a = life*4.66192 + i*Math.PI/(wormholes.length);
					double h = Math.cos(a), v = -Math.sin(a);
					wormholes[i] = new Wormhole(World.me.getWorldCenter().add( h*D1, v*D1, 0).z(this.pos.z()),R);
					wormholes[i+1] = new Wormhole(World.me.getWorldCenter().add(-h*D1,-v*D1, 0).z(this.pos.z()),R);
					wormholes[i].link(wormholes[i+1]);
				}
			}
			//
			if(iteration == 0)
				eyeStalkFatigue = (byte)(MAX_EYESTALK_FATIGUE + 1);//first round holds back the eyestalks until fatigue wears off
			else
				eyeStalkFatigue = 0;
			//
			alarmTriggered(A_EYESTALK_FATIGUE);
		}
		//
		if(n != Phase.TRACTOR && n != Phase.GRAVITYBALL && n != Phase.HEART_WORLD)
			targetRain = Finalball.DEFAULT_RAIN;
		else
			targetRain = 0;
		//
		if(n == Phase.HEART_WORLD)
		{
			// Heart world muffles the music to a third of its volume at a lower pitch; leaving it
			// restores both.
			Camera.me.setFlyingAngles((float)Math.toRadians(-5.0), (float)Math.toRadians(20.0));
			World.me.setRain(0);//in heart world only
			Audio.fadeMusic(DEFAULT_MUSIC_VOLUME*0.33f, 15);
			Audio.fadeMusicFrequency(0.8227941176470589,30);
			spawner.removeMelinda();
		}
		else if(op == Phase.HEART_WORLD)
		{
			Audio.fadeMusic(DEFAULT_MUSIC_VOLUME, 15);
			Audio.fadeMusicFrequency(1,30);
		}
		//
		if(n == Phase.TRACTOR)
		{
			// Tractor clears the boss bar, wormholes, shield, doods and every laser, then starts
			// the alarm chain after 45 steps.
			Overlay.boss = null;
			if(wormholes != null)
			{
				for(Wormhole w : wormholes)w.despawn();
				wormholes = null;
			}
			clearShield();
			clearDoods();
			//destroy all lasers
			for(LaserProjectile e : Scene.getList(LaserProjectile.class)) e.destroy();
			//
			alarm[A_TRACTOR1] = 45;
		}
		//
		if(n == Phase.GRAVITYBALL)
		{
			// A fresh shield marked internal, with the player standing on the ball's surface.
			shield = new HexShieldSphere(pos.clone(), radius*2, true);
			selfTargets.add(shield);
			//
			//surface spawner for spodopus
			Camera.me.setFlyingAngles((float)Math.toRadians(-65), (float)Math.toRadians(-40));
			V3D dum = new V3D(0.57735,0.57735,0.57735);
			// The spodopus hatch opens on the diagonal facing away from the player.
			if(dum.dot(Player.me.pos.clone().sub(pos)) > 0)dum.reverse();
			new FinalballSurfaceSpawner(this, dum, 0x140, 60, 60/4)
			{
				@Override
				protected void spawned()
				{
					if(Finalball.this.phase == Phase.GRAVITYBALL && !Finalball.this.isDestroyed())
					{
						Finalball.this.spodopus = new Spodopus(Finalball.this, this.direction);
						Overlay.boss = Finalball.this.spodopus;
						// The hatch may open only after the spodopus exists and the phase is still
						// GRAVITYBALL.
						shouldBeOpen = true;//only allow the opening after the spodopus positively appears
					}
				}
				
				@Override
				protected void opened()
				{
					unspawn();
				};
			};
			//Spinning firewalls: 2, plus 2 more each iteration
			V3D[] dirs; V3F[] spins; V3F[] spind;
			{
				dirs = new V3D[]{V3D.X,V3D.NEG_Y,V3D.Z,V3D.NEG_X,V3D.Y,V3D.NEG_Z};
				spins = new V3F[]{V3F.NEG_Y,V3F.Z,V3F.NEG_X,V3F.Y,V3F.NEG_Z,V3F.X};
				spind = new V3F[]{V3F.Z,V3F.NEG_X,V3F.Y,V3F.Z,V3F.X,V3F.NEG_Y};
			}
			// Firewalls: 2 in round 0, 4 in round 1, 6 from round 2 on.
			int ndirs = Math.min(dirs.length, 2+2*iteration);
			for(int i = 0; i < ndirs; i++)new FinalballFirewall(this,
				dirs[i], spins[i], (float)(Math.PI/180), spind[i], (float)(Math.PI/720)
			);
			//
			gravityballTimer = 0;
		}
		//
		if(n == Phase.DYING)
		{
			// Doors and save points unlock; root invulnerability is lifted only in destroy.
			Overlay.boss = null;
			World.me.setAllDoorsLocked(false);
			World.me.setAllSavePointsDisabled(false);
			//
			{
				V3D dir = new V3D();
				V3D mPos = new V3D();
				V3D side = new V3D();
				spawner.fetchDyingTpOrientation(dir, mPos, side);
				//Shift in pos a bit
				pos.p[0] = (pos.p[0]*2 + mPos.p[0])/3;
				pos.p[1] = (pos.p[1]*2 + mPos.p[1])/3;
				//
				//Setup final player state
				Player.me.setLocation(mPos.clone().add(0,0,16));
				Player.me.stop();
				Player.me.resetControls();
				Player.me.controls = false;
				Player.me.setOrientation(dir,V3D.Z,true);
				Player.me.setState(8);
				//
				new Explosion(Player.me.pos.clone(), -2, false);
				Audio.play("teleport",null,0.5,null, 0.5);
				//
				targetRain = 0.66f;
				//
				V3D cPos = mPos.clone().add(side, 256).add(dir, -500).add(0,0,0);
				Camera.me.setMovementMode(1,true, cPos);
				Camera.me.setTargetMode(2, null);
				Camera.me.look(pos.clone().add(0,0,-radius*3).sub(cPos).normalize(),V3D.Z);
				Camera.me.setCameraAngle((float)Math.toRadians(60));
			}
			// Melinda appears at step 6 and the rumbling sequence starts at 75.
			alarm[A_DIE1] = 6;
			alarm[A_DIE2] = 75;
			
			spikeInterp = 0;
			eyeOpen = 0;
			//
			angleTargetTo(Camera.me.pos);
			hAngle = hAngleTarget;
			vAngle = vAngleTarget;
		}
		//
		if((op == Phase.GRAVITYBALL || op == Phase.HEART_WORLD) && n != Phase.GRAVITYBALL && n != Phase.HEART_WORLD)
		{
			Player.me.setGravity(Main.gravity);
			Camera.me.setFlyingAngles(Camera.DEFAULT_LOW_FLYING_ANGLE, Camera.DEFAULT_HIGH_FLYING_ANGLE);
		}
	}
	
	public void playMusic()
	{
		// Guards against restarting the track on each later SHIELDED entry.
		if(!musicPlaying)
		{
			Audio.playMusic(1, 90, DEFAULT_MUSIC_VOLUME, new String[]{"Gunpowder/Gunpowder0.ogg","Gunpowder/Gunpowder1.ogg"});
			musicPlaying = true;
		}
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		//
		World.me.setRain(0);
		World.me.setRootsInvulnerable(false);
		//
		ArrayList<CloudLayer> clouds = Scene.getList(CloudLayer.class);
		if(!clouds.isEmpty())clouds.get(0).alpha = 1;
		//
		Player.me.setGravity(Main.gravity);
		Camera.me.setFlyingAngles(Camera.DEFAULT_LOW_FLYING_ANGLE, Camera.DEFAULT_HIGH_FLYING_ANGLE);
		//
		Audio.stop("whiteNoise");
		//
		if(musicPlaying)Audio.stopMusic(0);
		//
		if(intro != null)
		{
			intro.destroy();
			intro = null;
		}
		if(alexander != null)
		{
			alexander.destroy();
			alexander = null;
		}
		//
		if(spodopus != null)
			spodopus.destroy();
		//
		{
			// Releases the pooled models and armature for reuse.
			finalBallModel.isInUse = false;
			armature.isInUse = false;
			StaticModel.releaseStaticModel(eyeModel);
		}
		//
		clearShield();
		if(wormholes != null)for(Wormhole w : wormholes)w.destroy();
		//remove doodstalks
		{
			// Destroying a dood fires doodRemover, which removes it from doods, so the loop walks
			// over a copy of the list.
			Despawnable[] t = new Despawnable[doods.size()];
			doods.toArray(t);
			for(Despawnable e : t)
				e.destroy();
		}
		
	}
	
	private void clearDoods()
	{
		// Same copy-then-walk as destroy, but despawn is used so the doods can leave gracefully.
		Despawnable[] t = new Despawnable[doods.size()];
		doods.toArray(t);
		for(Despawnable e : t)
			e.despawn();
	}
	
	@Override
	public void preRender()
	{
		if(modelDirty)
		{
			// Starts posing the model on the armature off the render path; render waits for it.
			finalBallModelProc = finalBallModel.updateToArmatureAsync();
			//
			modelDirty = false;
		}
	}
	@Override
	public void render()
	{
		//Wait for the model update started in preRender
		if(finalBallModelProc != null)
		{
			finalBallModelProc.await();
			finalBallModelProc = null;
		}
		//
		GL2 gl = GFX.gl;
		//
		float[] ec = null;//emit colors
		Material mat = null;
		//
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScalef(radius,radius,radius);
		gl.glRotated(180f/(float)Math.PI*hAngle, 0, 0, -1);
		gl.glRotated(180f/(float)Math.PI*vAngle-90, 0, -1, 0);
		{
			//eyeball has its own emit color
			if(litTimer > 0)
			{
				// Temporarily overrides the shared material's emit colour by litTimer, restoring
				// the old array right after drawing.
				mat = eyeModel.getMaterialForFace(0);
				ec = mat.emitColor;
				float lf = litTimer/(float)(LIT_TIME);
				mat.emitColor = new float[]{lf,lf,lf};
			}
			eyeModel.render();
			if(litTimer > 0)
			{
				mat.emitColor = ec;
			}
		}
		//stretch the texture by the spikiness
		{
			// Texture V becomes 0.5 + spiky*(v - 0.5): with spiky 0 every texel samples the middle
			// row, and with spiky 1 it is unchanged.
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glPushMatrix();
			gl.glTranslatef(0,0.5f-spiky*0.5f,0);
			gl.glScalef(1,spiky,1);
			gl.glMatrixMode(GL2.GL_MODELVIEW);
		}
		{
			if(stunTimer > 0 || litTimer > 0)
			{
				mat = finalBallModel.getMaterialForFace(0);
				ec = mat.emitColor;
				float sf = stunTimer/(float)(STUN_TIME);
				float lf = litTimer/(float)(LIT_TIME);
				// Red glows with the stronger of stun and lit, so a stun alone tints the body red.
				mat.emitColor = new float[]{Math.max(sf, lf),lf,lf};
			}
			finalBallModel.render();
			if(stunTimer > 0 || litTimer > 0)
			{
				mat.emitColor = ec;
			}
		}
		{
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glPopMatrix();
		}
		// Pops the texture matrix first, then returns to modelview before the final pop.
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
	}
	@Override
	public void instanceDestroyed(Entity e)
	{
		// Only the tractor blob ending while in TRACTOR gives control back and starts GRAVITYBALL.
		if(!isDestroyed() && phase == Phase.TRACTOR)
		{
			if(e instanceof TransportationBlob)
			{
				//
				Player.me.controls = true;
				Player.me.setState(11);
				//
				setPhase(Phase.GRAVITYBALL);
			}
		}
	}
	@Override
	public void instanceRevived(Entity e)
	{
		// Listener registrations here are never expected to see a revive.
		throw new UnsupportedOperationException(e + " cannot revive!");
	}
	
	void clearEyeTarget()
	{
		if(eyeTarget != null)
		{
			Player.me.unsetTarget(eyeTarget);
			// Destroys the target only if still alive, and always unlinks it from the player and
			// selfTargets.
			if(!eyeTarget.isDestroyed())eyeTarget.destroy();
			selfTargets.remove(eyeTarget);
			eyeTarget = null;
		}
	}
	
	void clearShield()
	{
		if(shield != null)
		{
			Player.me.unsetTarget(shield);
			if(!shield.isDestroyed())shield.destroy();
			selfTargets.remove(shield);
			shield = null;
		}
	}
	
	@Override
	public boolean isNonTerrain()
	{
		// The ball counts as terrain, standable, in the gravity and heart phases.
		return (
			phase != Phase.GRAVITYBALL
		&&  phase != Phase.TRACTOR
		&&  phase != Phase.HEART_WORLD
		);
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator)
	{
		// Lasers from anyone but the player are blocked without damage.
		if(cause instanceof LaserProjectile && ((LaserProjectile)cause).parent != Player.me)
			return AttackTarget.Hit.SHIELDED;
		//
		if(life > 0)
		{
			// Life can go below 0; heartWorldExited checks life <= 0 for death.
			life -= damage;
			stun();
			//
			if(life <= this.maxLife*(1-((iteration+1)/(float)NUM_ITERATIONS)))
			{
				//TRACTOR BEAM
				setPhase(Phase.TRACTOR);
				new ShockerExplosion(pos.clone(),1.5f*radius, 12,6, 0.85f, 0,0);
			}
			else
			{
				//Open up once enough damage was dealt in this round
				if(phase == Phase.SHIELDED && life < this.maxLife*(1-((iteration+0.42f)/NUM_ITERATIONS)))
				{
					setPhase(Phase.OPEN);
				}
				// The burst is smaller when the shield is down.
				if(shield == null)//open
					new ShockerExplosion(pos.clone(),1.5f*radius, 9,4, 0.85f, 10,0x80);
				else//shielded
					new ShockerExplosion(pos.clone(),2.5f*radius, 9,4, 0.85f, 10,0x80);
			}
			//
			return AttackTarget.Hit.TRUE;
		}
		else
		{
			return AttackTarget.Hit.FALSE;
		}
	}
	
	public void stun()
	{
		// Restarts the red flicker and spike flashing handled in step and render.
		stunTimer = STUN_TIME;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source)
	{
		return life;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source)
	{
		return maxLife;
	}

	public void enterHeartWorld()
	{
		// Drops the shield and every surfaceJunk entity before the world switch.
		clearShield();
		Overlay.me.white = 0.0f;
		//
		{
			Entity[] s = new Entity[surfaceJunk.size()];
			surfaceJunk.toArray(s);
			for(Entity e : s)
				e.destroy();
		}
		//
		Scene.time = 0.9325f;
		// 48 passes, 96 floaters in all, pre-aged 0 to 47 steps so the heart world starts already
		// filled.
		for(int i = 0; i < 0x100*3/16; i++)
		{
			spawnHeartWorldFloater(i);
			spawnHeartWorldFloater(i);
		}
		setPhase(Phase.HEART_WORLD);
		spawner.goToHeartWorld(iteration);
	}
	//
	public void heartWorldExited(boolean damageDealt)
	{
		for(FireParticle e : Scene.getList(FireParticle.class))
		{
			// Only fire particles in the heart sphere's section are removed.
			if(!e.isDestroyed() && e.getSectionMask().equals(spawner.heartWorldSphere.getSectionMask()))
			{
				e.destroy();
			}
		}
		//
		Scene.time = 1;
		
		if(damageDealt)
		{
			// Outside hard mode, each successful round refills the player's life.
			if(!ExtrasManager.me.isHardMode())
			{
				new PlayerLifeRefiller();
			}
			//
			//Next round
			iteration++;
			//
			if(life <= 0)
			{
				setPhase(Phase.DYING);
			}
			else
			{
				setPhase(Phase.SHIELDED);
			}
		}
		else
		{
			// Without damage the player is sent back to the gravity ball to try again.
			setPhase(Phase.GRAVITYBALL);
		}
	}
}
