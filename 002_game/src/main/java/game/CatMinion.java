/*
 * A sphere-based cat enemy that each step advances its animation frame, dodges when the player
 * threatens it, and runs a state machine over WAIT, ATTACK, DODGE, ROLL, FLEE, VOID and POUNCE
 * before drag and the parent physics step. Timed transitions go through the inherited alarm array,
 * which alarmTriggered dispatches on: attacks begin, teleporting is enabled, the cat vanishes into
 * VOID and later reappears as a pounce beside the player. The static ALL_CATS list lets setAction
 * spread attack directions around the player, and the static zappers count shares one looping
 * sound. endStep poses the armature through the nested Renderer; its preRender starts an async
 * model update that render awaits before drawing.
 */
package game;

import audio.Audio;
import audio.Clip;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smash;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.Model;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import main.Main;

import mechanics.AttackState;
import mechanics.AttackTarget;
import mechanics.EnemyRenderer;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.FutureProcedure;
import util.V3D;

public class CatMinion extends SphereEntity implements AttackTarget.Target, LightUser,
    ThreePassCollisionListener, PreRenderer.PreRenderListener {
  
  /**
   * Frame ranges in the cat armature; end is start + duration and is exclusive, so Scratch covers
   * frames 75..104 and Pounce covers 105..134.
   */
  public enum Anim {
    Idle(0, 15),
    Stance(15, 15),
    Stalk(30, 30),
    Run(60, 15),
    Scratch(75, 30),
    Pounce(105, 30),
    Roll(137, 1);
    
    public final short start, end, duration;
    
    private Anim(int start, int duration) {
      this.start = (short) start;
      this.duration = (short) duration;
      this.end = (short) (start + duration);
    }
  }
  
  public enum Action {  WAIT, ATTACK, DODGE, ROLL, FLEE, VOID, POUNCE  }
  
  Anim anim;
  Action action;
  Renderer renderer;
  /**
   * interp is set to 0.5 by setAnim to blend into a new animation, and endStep raises it by 0.25
   * per step until it is back at 1.
   */
  float interp = 1, frame = 0, lastFrame = 0;
  boolean mirror = false;
  V3D attackFrom, vX, vY, vZ;
  float life = MAX_LIFE;
  /**
   * Previous-step claw bone position and axes per side (0 = Finger.L, 1 = Finger.R); null means no
   * trail is in progress, so claw draws nothing until it has one earlier sample.
   */
  V3D[] lastClawRoot = new V3D[2], lastClawX = new V3D[2],
      lastClawY = new V3D[2], lastClawZ = new V3D[2];
  /**
   * threatTimer rises while the player threatens this cat, and autoDodge dodges once it reaches
   * threatMax.
   */
  double threatTimer = 0, threatMax = 16;
  
  /**
   * Animation frames at which endStep plays a footstep sound.
   */
  private final HashSet<Integer> stepFrames = new HashSet<>(Arrays.asList(30,45,63,64,68,69,98,99,103,104));
  float lastGnd, angleSpeed;
  /**
   * setAction reads the attackFrom and action of every other cat in this list to pick a free
   * direction around the player.
   */
  static final ArrayList<CatMinion> ALL_CATS = new ArrayList<>();
  public static final float MAX_LIFE = 15,
      UNSCALED_RADIUS = 0.3568f,
      STD_SCALE = 32f;
  public static final double POUNCE_ADD_Z = 128;
  
  V3D startPos;
  byte attackCount = 0;
  boolean canTeleport = false;
  private int myLight;
  public static final short MAX_TELEPORT_COUNTDOWN = 450, //450
      VOID_TIME = 90, //90
      MAX_RECONSIDER_TIME = 300, //300
      FLEE_TELEPORT_DELAY = 120; //120
  
  /**
   * Slots in the inherited alarm array; the trailing comments give the delay each slot is usually
   * armed with.
   */
  static final int ALARM_ATTACK_BEGIN_INDEX = 0, //60
      ALARM_ATTACK_COUNT_RESET_INDEX = 1, //60
      ALARM_ENABLE_TELEPORT_INDEX = 2, //MAX_TELEPORT_COUNTDOWN
      ALARM_TELEPORT_INDEX = 3, //FLEE_TELEPORT_DELAY after switching to FLEE action, final delay
      ALARM_REAPPEAR_INDEX = 4, //VOID_TIME
      ALARM_REAPPEAR_YOWL_INDEX = 5, //32
      ALARM_RECONSIDER_INDEX = 6; //MAX_RECONSIDER_TIME
  
  private static final double FALL_OFF_WORLD_THRESHOLD = 2000.0;
  private boolean zapping;
  
  /**
   * Builds an orthogonal facing frame from the given forward vector and the entity's z axis: vY =
   * z × vX (normalized), then vZ = vX × vY.
   */
  public CatMinion(V3D pos, V3D vX) {
    super(pos, 65792);
    startPos = pos.clone();
    renderer = new Renderer(this);
    scale = STD_SCALE;
    radius = UNSCALED_RADIUS * scale;
    mass = 0.25;
    anim = Anim.Idle;
    action = Action.WAIT;
    alarm[ALARM_RECONSIDER_INDEX] = MAX_RECONSIDER_TIME;
    alarm[ALARM_ATTACK_BEGIN_INDEX] = 60;
    // Random delay between 150 and 450 steps: with r in [0,1), 450 * (1 + 2r) / 3 runs from 450/3
    // up to 450.
    alarm[ALARM_ENABLE_TELEPORT_INDEX] = (short) (MAX_TELEPORT_COUNTDOWN * (1+Math.random()*2)/3d);
    zapping = false;
    this.vX = vX.clone();
    this.vZ = z.clone();
    this.vY = vZ.createCross(this.vX).normalize();
    this.vZ.setCross(this.vX, this.vY);
    attackFrom = V3D.ZERO.clone();
    lastGnd = gnd;
    angleSpeed = 0.3f * (float)Math.PI / 1.8f;
    ALL_CATS.add(this);
    AttackTarget.add(this);
    World.me.addCollisionListener(this);
    World.me.getPreRenderer().addPreRenderListener(this);
    // A light index of -1 means no light is held; unassignLight sets it and destroy and setVisible
    // check it.
    myLight = GFX.requestLight(this, 0.25f, 1);
  }
  
  @Override
  public void destroy() {
    // Releases the appear clip, this cat's share of the zap loop and its light before the parent
    // tears the entity down.
    disposeAppearSound();
    stopZap();
    if (myLight != -1) {
      GFX.freeLight(myLight, this);
    }
    if (visible) {
      ALL_CATS.remove(this);
    }
    super.destroy();
  }
  
  @Override
  public void step() {
    lastFrame = frame;
    // During a pounce the frame follows vertical speed, not time: speed.z = -6 gives (6 - 2) / 8 =
    // 0.5, so frame 105 + 30 * 0.5 = 120; speed.z of -2 or higher holds frame 105.
    if (action == Action.POUNCE) {
      frame = (float) (anim.start+anim.duration*Calc.limit(-(speed.z()+2)/8, 0, 1));
    } else {
      frame += 1;
      if (frame >= anim.end) {
        // After a scratch the cat returns to Stance and flips mirror, so the next scratch uses the
        // other paw.
        if (anim == Anim.Scratch) {
          setAnim(Anim.Stance);
          mirror = !mirror;
        } else {
          frame = anim.start;
        }
      }
    }
    if (visible) {
      autoDodge();
    }
    action();
    fx();
    // The cat is dragged toward the mean of wind and restSpeed, with a force of the mean squared
    // speed difference to both, scaled by Main.airResistance.
    V3D rest = c0.set(World.me.wind(pos)).add(restSpeed).multiply(0.5);
    double airForce = (speed.sqDistance(World.me.wind(pos)) + speed.sqDistance(restSpeed)) / 2 * Main.airResistance;
    speed.accelerateTowards(rest, airForce);
    super.step();
    // Once the cat drops 2000 below the player, pending attack and teleport alarms are cleared and
    // VOID is forced, so the reappear alarm puts it back near the player.
    if (action != Action.VOID && pos.z() < Player.me.pos.z() - FALL_OFF_WORLD_THRESHOLD) {
      alarm[ALARM_ATTACK_BEGIN_INDEX] = 0;
      alarm[ALARM_TELEPORT_INDEX] = 0;
      System.out.println(this+": Fell out of world... Forcing void state.");
      setAction(Action.VOID);
    }
    if (visible) {
      AttackTarget.collisions(this);
      World.me.shadows().addShadow(this, radius * 1.25);
    }
    // While rolling, forward follows velocity minus gravity, blended 10% per step; when that is
    // nearly zero the frame is rebuilt around the current vY.
    if (anim == Anim.Roll) {
      V3D spd = speed.clone().sub(Main.gravity);
      if (spd.sqLen() > 0.1) {
        vX.makeAverage(spd, 0.1).normalize();
        vY.setCross(z, vX).normalize();
        vZ.setCross(vX, vY);
      } else {
        vZ.set(z);
        vX.setCross(vY, vZ);
      }
      if (gnd >= 0.5f) {
        // Rolling without slipping on the ground: angular speed = velocity along (vY × z) /
        // radius; at scale 32 the radius is about 11.4, so 11.4 units per step gives 1 radian per
        // step.
        angleSpeed = (float)(c0.setCross(vY, z).dot(speed) / radius);
      }
      angle += angleSpeed;
    } else if (!vZ.equals(z)) {
      vZ.set(z);
      vY.setCross(vZ, vX).normalize();
      vX.setCross(vY, vZ);
    }
    // electr makes the cat flicker: a 25% chance each step while hurt and 50% during a pounce; it
    // switches the light to a bright, wider setting.
    renderer.electr = (renderer.hurtTimer > 0 && Math.random() < 0.25) || (anim == Anim.Pounce && Math.random() < 0.5);
    if (visible) {
      if (renderer.electr) {
        GFX.setLightColor(myLight, this, new float[]{0.85f, 0.85f, 0.85f});
        GFX.setLightAttenuation(myLight, this, 0.3f, 0, 0.0003f);
      } else {
        GFX.setLightColor(myLight, this, new float[]{0.2f, 0.2f, 0.1f});
        GFX.setLightAttenuation(myLight, this, 0.3f, 0, 0.00015f);
      }
    }
    // gnd decays by 0.1 per step; lastGnd keeps the value before decay so endStep can detect a
    // landing (gnd rising from 0 or below).
    lastGnd = gnd;
    if (gnd > 0) {
      gnd -= 0.1;
    } else {
      gnd = 0;
    }
  }
  
  private void fx() {
    // hurtTimer counts down one per step and never stays below zero.
    if (renderer.hurtTimer > 0) {
      renderer.hurtTimer--;
      if (renderer.hurtTimer <= 0) {
        renderer.hurtTimer = 0;
      }
    }
    // Frames 112..128 are inside the pounce range, so both claws leave trails; phase runs 0..1
    // over 16 frames.
    if (frame >= 112 && frame <= 128) {
      float prevPhase = (frame-1 - 112f)/16f, phase = (frame - 112f)/16f;
      claw(0, prevPhase, phase);
      claw(1, prevPhase, phase);
      startZap();
    } else if (frame >= 80 && frame <= 86) {
      float prevPhase = (frame-1 - 80f)/6f, phase = (frame - 80f)/6f;
      claw(mirror ? 0 : 1, prevPhase, phase);
      clearClaw(mirror ? 1 : 0);
      startZap();
    } else {
      clearClaw(0);
      clearClaw(1);
      stopZap();
    }
  }

  /**
   * Samples the finger bone's position (scaled to world) and axes, reading basis column 1 as
   * forward, column 0 as sideways and column 2 as up, and spawns trails from the previous sample
   * to this one.
   */
  private void claw(int side, float prevPhase, float phase) {
    Bone end;
    if (side == 0) {
      end = renderer.armature.getBone("Finger.L");
    } else {
      end = renderer.armature.getBone("Finger.R");
    }
    V3D clawRoot = new V3D(end.currentPosition, 0).multiply(scale).add(pos);
    V3D clawX = new V3D(end.units[0][1], end.units[1][1], end.units[2][1]);
    V3D clawY = new V3D(end.units[0][0], end.units[1][0], end.units[2][0]);
    V3D clawZ = new V3D(end.units[0][2], end.units[1][2], end.units[2][2]);
    if (lastClawRoot[side] != null) {
      final float CLAW_DIST = scale * 0.25f, CLAW_NAIL_GAP = scale * 0.15f;
      // Trail width is phase * (1 - phase) * 2: 0 at both ends and 0.5 at mid-swing.
      float prevWidth = prevPhase*(1-prevPhase)*2,
          width = phase*(1-phase)*2;
      float[] col = GFX.LTORANGE;
      // Four nails, offset sideways by CLAW_NAIL_GAP * nail * width; at scale 32 and width 0.5 the
      // offsets are -2.4, 0, 2.4 and 4.8.
      for (byte nail = -1; nail <= 2; nail++) {
        LineTrail trail = new LineTrail(lastClawRoot[side].clone().add(lastClawX[side], CLAW_DIST));
        trail.pos.add(lastClawY[side], CLAW_NAIL_GAP*nail*prevWidth);
        trail.sY.set(lastClawY[side]);
        trail.sZ.set(lastClawZ[side]);
        trail.startMax = 1;
        trail.sR = prevWidth;
        trail.targetSR = prevWidth;
        
        trail.endPos.set(clawRoot.clone().add(clawX, CLAW_DIST)).add(clawY, CLAW_NAIL_GAP*nail*width);
        trail.lastEndPos.set(trail.endPos);
        trail.eY.set(clawY);
        trail.eZ.set(clawZ);
        trail.endMax = 1;
        trail.eR = width;
        trail.targetER = width;
        trail.color = col;
        trail.bm = BlendMode.ADD;
      }
    }
    lastClawRoot[side] = clawRoot;
    lastClawX[side] = clawX;
    lastClawY[side] = clawY;
    lastClawZ[side] = clawZ;
  }
  
  private void clearClaw(int side) {
    lastClawRoot[side] = null;
    lastClawX[side] = null;
    lastClawY[side] = null;
    lastClawZ[side] = null;
  }
  
  private void autoDodge() {
    boolean dashingDetected = false;
    AttackState ats;
    // If the player's dashTimer is below 20 or its state is 29, it is treated as dashing: attack
    // state 29 is used and the reach is multiplied by 4 instead of 2.5.
    if (Player.me.dashTimer >= 20 && Player.me.state != 29) {
      ats = AttackState.get(Player.me.state);
    } else {
      dashingDetected = true;
      ats = AttackState.get(29);
    }
    // Threat counts only if the cat is in front of the player (player-to-cat direction dotted with
    // the player's forward is positive), can dodge, is within reach, and the player is attacking,
    // in state 25, or dashing.
    if (ats != null && c0.set(pos).sub(Player.me.pos).normalize().dot(Player.me.vX) > 0 && canDodge()
        && pos.distance(Player.me.pos) < radius + ats.blastRadius * (dashingDetected ? 4 : 2.5)
        && (Player.me.isAttacking() || Player.me.state == 25 || dashingDetected)) {
      // Player is facing you and in range
      if (Player.me.dashTimer < 20) {
        // With threatMax 16, a dash triggers a dodge after 2 steps, while a plain attack needs 16
        // steps in range.
        threatTimer += 8; //Danger imminent!
      } else {
        threatTimer ++;
      }
    } else if (threatTimer > 0) {
      // Threat drains by 8 per step once the player is no longer threatening.
      threatTimer -= 8;
    } else {
      threatTimer = 0;
    }
    if (threatTimer >= threatMax && canDodge()) {
      V3D targetVector = new V3D();
      threatTimer = 0;
      if (Player.me.dashTimer >= 20 && Player.me.state != 29) {
        // Dodge away from the player
        targetVector.setFromToOrthogonal(Player.me.pos, pos, z).normalize();
      } else {
        // Sidestep
        targetVector.setFromToOrthogonal(Player.me.pos, pos, z).normalize();
        // Crossing the flat away-vector with z turns it sideways; it is then flipped so it does
        // not point along the player's facing.
        targetVector.setCross(z); // Perpendicular to gravity
        if (targetVector.dot(Player.me.vX) > 0) {
          targetVector.multiply(-1);
        }
      }
      dodge(targetVector);
    }
  }

  /**
   * Enters DODGE (which sets the Roll animation and clears gnd), then launches the cat at 12 along
   * the target vector plus restSpeed and 3 upward, and moves it by that speed at once.
   */
  private void dodge(V3D targetVector) {
    setAction(Action.DODGE);
    angleSpeed = 0.3f * (float) Math.PI / 1.8f;
    V3D rest = restSpeed;
    double h = 12, v = 3;
    speed.set(targetVector).multiply(h).add(rest);
    speed.add(z, v);
    pos.add(speed);
    Audio.play("whoosh0", pos, 0.75, speed, 1 + Math.random() * 0.1);
  }
  
  /**
   * The cat cannot dodge while pouncing, rolling, scratching or fleeing.
   */
  private boolean canDodge() {
    if (anim == Anim.Pounce || anim == Anim.Roll || action == Action.FLEE || anim == Anim.Scratch) {
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Hiding frees the light, drops the cat as the player's target and removes its collision
   * listener; showing requests a new light and adds the listener again. Calls that do not change
   * visibility do nothing.
   */
  private void setVisible(boolean b) {
    if (visible && !b) {
      if (myLight != -1) {
        GFX.freeLight(myLight, this);
      }
      Player.me.unsetTarget(this);
      World.me.removeCollisionListener(this);
      visible = false;
    } else if (!visible && b) {
      myLight = GFX.requestLight(this, 0.25f, 1);
      World.me.addCollisionListener(this);
      visible = true;
    }
  }

  @Override
  public void alarmTriggered(int index) {
    if (index == ALARM_ATTACK_BEGIN_INDEX) {
      // The first attack alarm meows and enters ATTACK, which also picks an attackFrom direction.
      meow();
      setAction(Action.ATTACK);
    } else if (index == ALARM_ATTACK_COUNT_RESET_INDEX) {
      attackCount = 0;
    } else if (index == ALARM_ENABLE_TELEPORT_INDEX) {
      canTeleport = true;
    } else if (index == ALARM_TELEPORT_INDEX) {
      setAction(Action.VOID);
    } else if (index == ALARM_REAPPEAR_INDEX) {
      // Reappear
      setAction(Action.POUNCE);
      // Compute new location
      V3D ground = World.me.getGroundV3D(Player.me.pos.clone().add(attackFrom, 1).add(0, 0, POUNCE_ADD_Z),POUNCE_ADD_Z,
          Double.NaN, getSectionMask());
      if (Double.isNaN(ground.z())) {
        if (attackFrom.isZero()) {
          System.out.println(this+": Would have spawned out of bounds, returning to start");
        }
        ground.set(startPos).add(0, 0, POUNCE_ADD_Z);
      } else {
        if (attackFrom.isZero()) {
          System.out.println(this+": Failed to find suitable attack vector, using zero");
        }
      }
      pos.set(ground);
      lastPos.set(ground);
      // The world axes are reset to the standard basis, and the cat faces the player (reversed,
      // flattened attackFrom) and is launched 6 forward and 5 downward.
      x.set(V3D.X);
      y.set(V3D.Y);
      z.set(V3D.Z);
      vX.set(attackFrom).reverse().z(0).normalize();
      vZ.set(V3D.Z);
      vY.setCross(vZ, vX);
      speed.set(vX).multiply(6);
      speed.add(vZ, -5);
      // The flash and sounds are skipped if the point is still below the fall threshold.
      if (pos.z() > Player.me.pos.z() - FALL_OFF_WORLD_THRESHOLD) {
        Explosion exp = new Explosion(pos.clone().add(0, 0, radius / 2), -2, true);
        exp.color = GFX.YELLOW;
        electrify();
        String yowl = "catYowl" + (1 + (int)(Math.random()*4));
        Audio.play(yowl, pos, 1, speed, 1);
      }
    } else if (index == ALARM_REAPPEAR_YOWL_INDEX) {
      // setAction arms this alarm with 32 and the reappear alarm with VOID_TIME, so this sound
      // starts before the cat appears; any earlier clip is disposed first.
      disposeAppearSound();
      Clip appearNoise = Audio.getClip("catAppear").clone();
      appearNoise.setPosition(null,0.5f);
      appearNoise.setSpeed(null,1);
      appearNoise.play();
      appearSound = new WeakReference<>(appearNoise);
    } else if (index == ALARM_RECONSIDER_INDEX) {
      // Only an attacking cat that may teleport reconsiders; in mid-scratch it retries next step,
      // otherwise nextAction sends it to FLEE.
      if (action == Action.ATTACK && canTeleport) {
        if (anim == Anim.Scratch) {
          alarm[ALARM_RECONSIDER_INDEX] = 1;
        } else {
          nextAction();
          alarm[ALARM_RECONSIDER_INDEX] = MAX_RECONSIDER_TIME;
        }
      } else {
        alarm[ALARM_RECONSIDER_INDEX] = MAX_RECONSIDER_TIME;
      }
    }
  }
  
  /**
   * Held weakly, so a collected clip shows up as a null get() and is skipped.
   */
  private WeakReference<Clip> appearSound = null;

  private void disposeAppearSound() {
    if (appearSound != null) {
      Clip clip = appearSound.get();
      if (clip != null) {
        clip.dispose();
      }
      appearSound = null;
    }
  }

  /**
   * Number of cats currently in a claw effect; the first starts the shared catZap loop and the
   * last stops it. The value passed to Audio.position is zappers * 0.75 limited to 1: 0.75 for one
   * cat, 1 for two or more.
   */
  private static int zappers = 0;
  private void startZap() {
    // The zapping flag keeps repeated calls from counting one cat twice.
    if (zapping) return;
    zapping = true;
    if (zappers == 0) {
      Audio.loop("catZap", null, 1, null, 1);
    }
    zappers++;
    Audio.position("catZap", null, Calc.limit(zappers * 0.75, 0, 1));
  }
  private void stopZap() {
    if (!zapping) return;
    zapping = false;
    zappers--;
    if (zappers == 0) {
      Audio.stop("catZap");
    } else {
      Audio.position("catZap", null, Calc.limit(zappers * 0.75, 0, 1));
    }
  }
  
  private void meow() {
    String cat = "cat" + (1 + (int)(Math.random()*4));
    Audio.play(cat, pos, 0.25, speed, 1 + Math.random());
  }
  
  private void electrify() {
    String cat = "electric" + (1 + (int)(Math.random()*3));
    Audio.play(cat, pos, 0.667, speed, 0.9 + Math.random()*0.2);
  }

  private void action() {
    // The scratch hits once, on the step its frame crosses 83, with the same paw that fx draws for
    // this mirror value.
    if (action == Action.ATTACK && frame >= 83 && lastFrame < 83) {
      impact(mirror ? "Finger.L" : "Finger.R", 0.3333f * scale, 2.5f);
    }
    if (action == Action.POUNCE) {
      // A pounce that hits the player bounces the cat back into ROLL; landing on the ground also
      // ends the pounce as ROLL.
      boolean hit = impact("NecK", 1.25f * scale, 15);
      if (hit) {
        setAction(Action.ROLL);
        speed.reverse();
      }
    }
    if (action == Action.POUNCE && gnd >= 0.5) {
      // Go into roll mode
      setAction(Action.ROLL);
    }
    // Any airborne cat that is not pouncing shows the Roll animation.
    if (action != Action.POUNCE && gnd < 0.5) {
      setAnim(Anim.Roll);
    }
    // A dodge ends on landing, with speed blended strongly toward restSpeed; while airborne the
    // cat drifts toward the wind.
    if (action == Action.DODGE) {
      if (gnd >= 0.5) {
        nextAction();
        speed.makeAverage(restSpeed, 0.75);
      } else {
        speed.accelerateTowards(World.me.wind(pos), 1/30f);
      }
    }
    if (action == Action.ROLL) {
      if (gnd >= 0.5) {
        nextAction();
      }
    }
    // The cat walks only when not rolling, or when rolling but grounded and nearly at rest
    // (squared speed difference to restSpeed below 2).
    if (anim != Anim.Roll || (anim == Anim.Roll && speed.sqDistance(restSpeed) < 2 && gnd >= 0.5)) {
      // The cat stalks inside MIN_ATK_DIST + 64 and scratches inside MIN_ATK_DIST (the two radii
      // plus 16).
      final float MIN_ATK_DIST = (float) (Player.me.radius + radius + 16),
          MAX_STALK_DIST = MIN_ATK_DIST + 64;
      V3D targetLocation = null;
      boolean stalk = false;
      // WAIT targets its own position, giving distance 0 and so Idle; ROLL, DODGE, POUNCE and VOID
      // have no target and skip movement.
      if (action == Action.WAIT) {
        targetLocation = pos;
      } else if (action == Action.ATTACK) {
        double distance = pos.distance(Player.me.pos);
        if (distance < MAX_STALK_DIST) {
          stalk = true;
          targetLocation = Player.me.pos;
        } else {
          targetLocation = Player.me.pos.clone().add(attackFrom);
        }
      } else if (action == Action.FLEE) {
        targetLocation = getFleeLocation();
      }
      if (targetLocation != null) {
        double dist = pos.distance(targetLocation);
        if (action == Action.ATTACK) {
          if (anim != Anim.Scratch) {
            if (dist <= MIN_ATK_DIST && stalk) {
              // At most two scratches in a row; a third chance gives Stance until the count-reset
              // alarm clears attackCount 60 steps after the last scratch.
              if (attackCount < 2) {
                attackCount++;
                alarm[ALARM_ATTACK_COUNT_RESET_INDEX] = 60;
                String yowl = "catYowl" + (1 + (int)(Math.random()*4));
                Audio.play(yowl, pos, 1, speed, 1);
                setAnim(Anim.Scratch);
              } else {
                setAnim(Anim.Stance);
              }
            } else if (stalk) {
              setAnim(Anim.Stalk);
            } else {
              setAnim(Anim.Run);
            }
          }
        } else {
          // Outside ATTACK the cat runs while more than 8 away from the target, else idles.
          if (dist > 8) {
            setAnim(Anim.Run);
          } else {
            setAnim(Anim.Idle);
          }
        }
        double sp = 0;
        // At scale 32, stalking moves at 1.6 and running at 5.12; the scratch lunge peaks at frame
        // 85, with 0.2 * 32 * 0.5 * 0.5 = 1.6.
        if (anim == Anim.Stalk) {
          sp = scale * 0.05f;
        } else if (anim == Anim.Run) {
          sp = scale * 0.16f;
        } else if (anim == Anim.Scratch && frame > 70 && frame < 100) {
          sp = scale * 0.2f * ((frame - 70)/30f) * ((100 - frame)/30f);
        }
        if (sp > 0) {
          V3D tv = targetLocation.clone().sub(pos);
          // The direction is flattened against vZ, the facing frame is rebuilt from it, and speed
          // is blended toward it by 0.25.
          tv.add(vZ, -vZ.dot(tv)).normalize();
          vX.set(tv);
          vY.setCross(z, vX).normalize();
          vZ.setCross(vX, vY);
          speed.makeAverage(tv.multiply(sp), 0.25);
        }
      }
    }
  }
  
  /**
   * Places the bone in world space (bone position * scale + pos) and hits the player if within 70%
   * of the summed radii. Knockback is damage² / 3, halved below 3 damage: 2.5 gives about 1.04,
   * and 15 gives 75.
   */
  private boolean impact(String boneName, float radius, float damage) {
    Bone bone = renderer.armature.getBone(boneName);
    c0.set(pos).add(scale*bone.currentPosition[0], scale*bone.currentPosition[1], scale*bone.currentPosition[2]);
    V3D position = c0;
    if (Player.me.pos.distance(position) < (radius + Player.me.radius) * 0.7 && !Player.me.isInvulnerable()) {
      new Smash(position.clone(), GFX.RED, damage);
      Player.me.hit(damage, vX, damage*damage/3 * (damage >= 3 ? 1 : 0.5));
      return true;
    }
    return false;
  }

  /**
   * Flees if teleporting has been enabled, otherwise keeps attacking.
   */
  private void nextAction() {
    meow();
    if (canTeleport) {
      setAction(Action.FLEE);
    } else {
      setAction(Action.ATTACK);
    }
  }
  
  /**
   * A point 512 units beyond the cat, straight away from the player.
   */
  private V3D getFleeLocation() {
    return pos.clone().sub(Player.me.pos).normalize().multiply(512).add(pos);
  }
  
  private void setAction(Action newAction) {
    // Leaving a pounce restarts the 450-step teleport countdown and disables teleporting.
    if (action == Action.POUNCE) {
      alarm[ALARM_ENABLE_TELEPORT_INDEX] = 450;
      canTeleport =false;
    }
    action = newAction;
    // Only FLEE arms the teleport alarm; any other action cancels it.
    if (newAction == Action.FLEE) {
      alarm[ALARM_TELEPORT_INDEX] = FLEE_TELEPORT_DELAY;
    } else {
      alarm[ALARM_TELEPORT_INDEX] = 0;
    }
    // Attack offsets are spread around the player: the headings of other attacking or pouncing
    // cats are sorted, and the new heading bisects the widest circular gap.
    if (newAction == Action.ATTACK || newAction == Action.POUNCE) {
      final double ATTACK_FROM_LENGTH = 96d;
      
      ArrayList<Double> attackDirections = new ArrayList<>();
      for (CatMinion other : ALL_CATS) {
        if (other == this) continue;
        if (other.action == Action.ATTACK || other.action == Action.POUNCE) {
          attackDirections.add(Calc.dir(0, 0, other.attackFrom.x(), other.attackFrom.y()));
        }
      }
      
      if (attackDirections.isEmpty()) {
        attackFrom = pos.clone().sub(Player.me.pos).z(0).normalize().multiply(ATTACK_FROM_LENGTH);
      } else {
        Collections.sort(attackDirections);

        int n = attackDirections.size();
        int largestGapIndex = n - 1;
        // The wrap-around gap (first + 2π - last) is the initial candidate. With others at 0 and
        // π/2 it is 3π/2, larger than π/2, so the new heading is π/2 + 3π/4 = 5π/4.
        double largestGap = attackDirections.get(0) + 2 * Math.PI
            - attackDirections.get(n - 1);
        for (int i = 0; i < n - 1; i++) {
          double gap = attackDirections.get(i + 1) - attackDirections.get(i);
          if (gap > largestGap) {
            largestGap = gap;
            largestGapIndex = i;
          }
        }

        double
            newDirection = attackDirections.get(largestGapIndex) + largestGap/2,
            horizontal = Math.cos(newDirection),
            vertical = -Math.sin(newDirection);
        
        attackFrom = new V3D(horizontal, vertical, 0).multiply(ATTACK_FROM_LENGTH);
        
        // action already holds newAction here; for a pounce the ground at the target must lie
        // within 128 - 2 * radius (about 105 at scale 32) of the ground below the player.
        if (action == Action.POUNCE) {
          double ref = World.me.getGround(Player.me.pos.clone().add(0, 0, POUNCE_ADD_Z), getSectionMask());
          int its = 0, maxIts = 10;
          double MAX_DIFF = POUNCE_ADD_Z-radius*2, diff;
          while (
              (diff = Math.abs(ref - World.me.getGround
                  (Player.me.pos.clone().add(attackFrom).add(0, 0, POUNCE_ADD_Z), getSectionMask()))) > MAX_DIFF
              && its < maxIts) {
            // Up to 10 tries, turning the heading by 2π/n each time; if none fits, attackFrom
            // becomes zero and the cat drops straight above the player.
            newDirection += 2 * Math.PI / n;
            horizontal = Math.cos(newDirection);
            vertical = -Math.sin(newDirection);
            attackFrom = new V3D(horizontal, vertical, 0).multiply(ATTACK_FROM_LENGTH);
            its ++;
          }
          if (diff > MAX_DIFF) {
            attackFrom = new V3D(0,0,0);
          }
        }
      }
    }
    
    // Entering VOID hides the cat and arms the yowl (32) and reappear (VOID_TIME) alarms; the
    // flash is skipped for a cat that has fallen out of the world.
    if (action == Action.VOID) {
      if (pos.z() > Player.me.pos.z() - FALL_OFF_WORLD_THRESHOLD) {
        Explosion exp = new Explosion(pos.clone().add(0, 0, radius / 2), -2, true);
        exp.color = GFX.YELLOW;
      }
      setVisible(false);
      alarm[ALARM_REAPPEAR_YOWL_INDEX] = 32;
      alarm[ALARM_REAPPEAR_INDEX] = VOID_TIME;
    } else if ((newAction == Action.ROLL || newAction == Action.DODGE)) {
      setAnim(Anim.Roll);
      // Clearing gnd makes ROLL, DODGE and POUNCE start out airborne until the next ground
      // contact.
      gnd = 0;
    } else if (newAction == Action.POUNCE) {
      setVisible(true);
      setAnim(Anim.Pounce);
      gnd = 0;
    }
  }
  
  /**
   * Changing animation restarts at its first frame and blends in over two steps (0.5, then 0.75),
   * except Pounce, which starts at once because its frame is set from speed.
   */
  private void setAnim(Anim newAnim) {
    if (anim != newAnim) {
      frame = newAnim.start;
      if (newAnim == Anim.Pounce) {
        interp = 1;
      } else {
        interp = 0.5f;
      }
      anim = newAnim;
    }
  }
  
  @Override
  public void endStep() {
    super.endStep();
    // A footstep plays when the frame enters a listed step frame or when the cat lands.
    if (((int) frame != (int) lastFrame && stepFrames.contains((int)frame)) || (gnd > 0 && lastGnd <= 0)) {
      Audio.play("minionStep", pos, 0.3333, speed, 2 + 0.3 * Math.random());
    }
    // For rendering only, a rolling cat's axes are turned by angle about vY; they are restored
    // after the pose is computed.
    V3D tmpX = vX.clone(), tmpZ = vZ.clone();
    if (anim == Anim.Roll) {
      float[][] rot = Calc.makeEulerMatrix(vY.toFloat(), angle);
      vX.postMultiply(rot);
      vZ.postMultiply(rot);
    }
    float blend = 0;
    // Distortion ramps from 0 to 1 over the last 60 steps before teleport and grows by hurtTimer /
    // 15, limited to 1. Example: alarm 30 gives 0.5, and hurtTimer 7.5 adds 0.5, for 1.
    if ((alarm[ALARM_TELEPORT_INDEX] > 0 && alarm[ALARM_TELEPORT_INDEX]<60) || renderer.hurtTimer > 0) {
      if (alarm[ALARM_TELEPORT_INDEX] > 0) {
        blend = 1 - (alarm[ALARM_TELEPORT_INDEX]/60f);
      }
      blend = Calc.limit(blend + (float) renderer.hurtTimer/15f, 0, 1);
    }
    renderer.computeFrame(frame, interp, mirror, vX, vY, vZ, blend);
    vX.set(tmpX);
    vZ.set(tmpZ);
    if (interp < 1) {
      interp += 0.25f;
    } else {
      interp = 1;
    }
  }
  
  public static class Renderer extends EnemyRenderer {
    public final SphereEntity se;
    public FutureProcedure modelProc;
    public Model model;
    public boolean modelOutdated;
    public Armature armature;
    public boolean electr;
    public double hurtTimer = 0;
    
    /**
     * The cat armature is shared unless already in use, in which case a soft copy is made, so each
     * cat poses its own bones.
     */
    public Renderer(SphereEntity se) {
      super(se);
      this.se = se;
      armature = Armature.get("cat.bvh");
      if (armature.isInUse) {
        armature = armature.softCopy();
      }
      armature.isInUse = true;
      model = Model.getUnusedInstance("cat.obj", armature, null, true);
      electr = false;
    }
    
    public void computeFrame(float frame, float interp, boolean mirror, V3D vX, V3D vY, V3D vZ, float spazOut) {
      Bone master = armature.getBone("parent");
      master.postMatrixMode = 1;
      // The root bone's orientation has columns -vY, vX, vZ, mapping the armature's axes onto the
      // cat's facing frame.
      master.postMatrix = new float[][] {
          {(float) -vY.x(), (float)  vX.x(), (float)  vZ.x()},
          {(float) -vY.y(), (float)  vX.y(), (float)  vZ.y()},
          {(float) -vY.z(), (float)  vX.z(), (float)  vZ.z()}
      };
      armature.computeFrame((int)frame,interp,mirror);
      if (spazOut > 0) {
        // Randomly distort bones in proportion to spazOut
        for (int i = 0; i < spazOut * 24; i++) {
          Bone bone = armature.bones[(int) (Math.random() * armature.bones.length)];
          for (int y = 0; y < 3; y++) {
            bone.currentPosition[y] *= spazOut * (Calc.random() * 3) + (1 - spazOut);
            for (int x = 0; x < 3; x++) {
              bone.units[y][x] = spazOut * (Calc.random() - 0.5f) * 1 + (1 - spazOut) * bone.units[y][x];
            }
          }
        }
      }
      modelOutdated = true;
    }
    
    @Override
    public void dispose() {
      armature.isInUse = false;
      model.isInUse = false;
    }
    
    @Override
    public void preRender() {
      // No async update starts while the cat is drawn only as lightning (electr and hurt), because
      // render then skips the model.
      if (modelOutdated && !(electr && hurtTimer > 0)) {
        modelProc = model.updateToArmatureAsync();
        modelOutdated = false;
      }
    }

    @Override
    public void render() {
      GL2 gl = GFX.gl;
      if (electr) {
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glColor4fv(GFX.LTORANGE, 0);
        // Up to 1 + hurtTimer / 8 bolts (at most 4), scaled by a random factor, each drawn from
        // the centre to a random point 1 to 3 radii away.
        for (int i = 0; i < Calc.limit(1+hurtTimer/8,0, 4)*Math.random(); i++) {
          GFX.drawLightningBolt(se.pos, V3D.fastRandom().multiply(se.radius * (1 + Math.random() * 2)).add(se.pos),1,8,32);
        }
        gl.glEnable(GL2.GL_LIGHTING);
      }
      if (!electr || !(hurtTimer > 0)) {
        if (modelProc != null) {
          // The async update from preRender must finish before the model is drawn.
          modelProc.await();
          modelProc = null;
        }
        gl.glColor4fv(GFX.WHITE, 0);
        gl.glPushMatrix();
        gl.glTranslated(se.pos.x(), se.pos.y(), se.pos.z());
        gl.glScalef(se.scale, se.scale, se.scale);
        model.render();
        gl.glPopMatrix();
      }
    }
  }

  @Override
  public void preRender() {
    renderer.preRender();
  }
  @Override
  public void render() {
    renderer.render();
  }

  @Override
  public float getLife() {
    return life;
  }
  @Override
  public float getMaxLife() {
    return MAX_LIFE;
  }
  @Override
  public void despawn() {
    if (!isDestroyed()) {
      destroy();
      // Destroyed cats are not replaced twice; the corpse inherits the cat's speed plus an upward
      // kick of 4.
      DeadCat dc = new DeadCat(pos.clone(), speed.clone().add(z, 4), radius);
      Audio.play("catDie", pos, 1, dc.speed, 0.9+Math.random()*0.4);
    }
  }

  @Override
  public boolean isTargetable(V3D fromPos) {
    return visible;
  }
  @Override
  public int getHardness() {
    return 1;
  }
  @Override
  public boolean isHostile() {
    return visible;
  }
  @Override
  public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
    // Knockback and a lift equal to the damage; hurtTimer grows by 8 per damage point, capped at
    // 30 (2 damage gives 16).
    speed.add(impulse, multiplicator/2);
    speed.add(z,damage);
    pos.add(z,damage);
    renderer.hurtTimer += (damage * 8);
    if (renderer.hurtTimer > 30) renderer.hurtTimer = 30;
    String yowl = "catYowl" + (1 + (int)(Math.random()*4));
    Audio.play(yowl, pos, 0.5, speed, 2);
    electrify();
    // Every hit sends the cat into ROLL and airborne, spinning at a faster rate than a dodge.
    setAction(Action.ROLL);
    gnd = 0;
    angleSpeed = 0.4f * (float) Math.PI / 1.8f;
    life -= damage;
    if (life <= 0) {
      despawn();
    }
    return AttackTarget.Hit.TRUE;
  }
  @Override
  public void unassignLight(int index) {
    // Losing the assigned light marks it as -1 so it is not freed later.
    if (index == myLight) myLight = -1;
  }
  @Override
  public void getLightVector(float[] lightVector, int lightIndex) {
    // The light is placed at the cat's position.
    iPos().toFloat(lightVector, 0);
  }
  @Override
  public boolean isHittable(V3D fromPosition) {
    return isTargetable(fromPosition);
  }
}
