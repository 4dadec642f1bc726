/*
 * Moves an animated wing around a closed spline built by its CapsuleWingSpawner. It holds a set
 * ground speed, turns back to flee a nearby player, and carries the spawner's attached entities
 * along. Each step stores a trail point, searches for the track advance that covers the wanted
 * distance, handles turning, then repositions attached objects from the actual move. Rendering
 * interpolates the animation frame and draws the model additively, plus a fading trail. The shared
 * spodopus loop follows its speed. Tuning values are read from the spawner on every step, so
 * editor changes apply at once.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import graphics.Armature;
import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import java.util.Map;

import mechanics.AttackTarget;
import mechanics.editor.Placeable;

import util.Calc;
import util.IOrderHashSet;
import util.V3D;

public class CapsuleWing extends Entity implements AttackTarget.HitListener, SharedLoopManager.LoopUpdater {
  public static final double ADVANCE_ESTIMATE_TOLERANCE = 1.0;
  public final CapsuleWingSpawner spawner;
  /**
   * Present only while targetable; setTargetable creates and destroys it.
   */
  protected AuxTarget target = null;
  
  float frameSpeed = 2f;
  float frame = 0f;
  int lastComputedFrame = -1;
  /**
   * Progress around the cycle in [0, 1), wrapped by Calc.cyclic after each move.
   */
  double trackProg = 0.0;
  /**
   * Track advance accepted in the previous step; it seeds the next search.
   */
  double lastAdvanceEstimate = 0.1;
  V3D[] controlPoints;
  int cycleSize;
  Armature armature;
  Model model;
  /**
   * Ring of the last eight positions; trailBufferPtr indexes the newest.
   */
  V3D[] trailBuffer;
  int trailBufferPtr = 0;
  /**
   * Travel sense from -1 to 1; values in between occur while turning, and within 0.001 of zero the
   * wing does not move.
   */
  double direction = 1;
  /**
   * Nonzero while a turn runs: +1 ramps direction up to 1, -1 ramps it down to -1, then it returns
   * to 0.
   */
  byte directionSwitcher = 0;
  
  public CapsuleWing(V3D pos, CapsuleWingSpawner spawner, IOrderHashSet<CapsuleWingNode> cycle) {
    super(pos, 65552);
    this.spawner = spawner;
    // An armature already animating another wing is soft-copied so each wing poses its own bones;
    // destroy() clears isInUse again.
    armature = Armature.get("capsuleWing.bvh");
    if(armature.isInUse)
      armature = armature.softCopy();
    armature.isInUse = true;
    model = Model.getUnusedInstance("capsuleWing.obj", armature, null, true);
    model.useMaterials = false;
    SharedLoopManager.me.addInstance(this);
    controlPoints = spawner.buildControlPoints(cycle);
    cycleSize = cycle.size();
    trailBuffer = new V3D[8];
    // Every trail slot starts at the spawn point, so the first trails drawn collapse onto it.
    for(int i = 0; i < trailBuffer.length; i++)
      trailBuffer[i] = pos.clone();
    color = spawner.color;
    setScale(spawner.scale);
    setTargetable(spawner.targetable);
  }
  /**
   * Maps track progress to the spline fraction. The array holds cycleSize+3 points, so progress 0
   * lands on control point 1 and progress near 1 lands on control point cycleSize+1, its wrapped
   * copy. With 4 nodes, 0 gives 1/6 and 0.5 gives 3/6.
   */
  protected double p2p(double p) {
    return (1.0 + p%1.0*cycleSize)/(controlPoints.length - 1);
  }
  public void setScale(float scale) {
    xScale = scale;
    yScale = scale;
    if(target != null)
      target.scale = scale;
  }
  @Override
  public void destroy() {
    super.destroy();
    armature.isInUse = false;
    armature = null;
    model.isInUse = false;
    model = null;
  }
  @Override
  public void revive() {
    throw new UnsupportedOperationException();
  }
  public void setTargetable(boolean b) {
    if(b && target == null) {
      // Made unhittable from any position; hit() below also answers Hit.FALSE.
      target = new AuxTarget(pos.clone(), this, 0, true, false) {
        public boolean isHittable(V3D fromPosition) {
          return false;
        }
      };
      target.scale = xScale;
      target.radius = 3.0;
    }
    else if(!b && target != null) {
      target.destroy();
      target = null;
    }
  }
  public void despawn() {
    // Attached objects are frozen at the wing's position before it is destroyed; they remain in
    // the spawner's map.
    for(Entity e : spawner.attachedObjects.keySet()) {
      e.speed.set(V3D.ZERO);
      e.pos.set(pos);
      if(e instanceof Placeable)
        ((Placeable)e).transformationChanged((byte)0b1);
    }
    destroy();
    // Leaves an exploding DeadCat with the wing's last displacement plus an upward kick, at triple
    // scale.
    DeadCat dc = new DeadCat(pos.clone(), properSpeed.clone().add(0, 0, 4), xScale*3);
    dc.color = color;
    dc.duration = 15;
    dc.explodeOnDeath = true;
   
    Audio.play("capsuleDie", pos, 0.66, dc.speed, 1);
  }
  V3D properSpeed = new V3D();
  @Override
  public void step() {
    // The ring advances first so the newest slot holds the position from before this step's move.
    trailBufferPtr = (trailBufferPtr+1)%trailBuffer.length;
    trailBuffer[trailBufferPtr].set(pos);
    super.step();
    if(target != null) {
      // The target sits one speed step ahead of the wing and is kept motionless.
      target.pos.set(pos).add(speed);
      target.speed.set(0, 0, 0);
    }
    frame = (frame+frameSpeed)%20;
    //position
    if(Math.abs(direction) > 0.001) {
      double cError, cEstimate = lastAdvanceEstimate;
      double pError = 0.0, pEstimate = cEstimate, lowEstimate = -1, highEstimate = -1;
      boolean hasBounds = false;
      // Full capsuleSpeed within scaredDistance of the player, falling linearly to half speed 1500
      // units beyond it. For example, scaredDistance 800 and the player 2300 away gives 1 -
      // 1500/3000 = 0.5.
      double targetSpd = spawner.capsuleSpeed*Calc.limit(1.0-(pos.distance(Player.me.pos)-spawner.scaredDistance)/3000, 0.5, 1.0);
      // Finds how far to advance trackProg so the move from lastPos matches targetSpd times
      // |direction| within ADVANCE_ESTIMATE_TOLERANCE. Each try writes its candidate point into
      // pos. Without a bracket, a guess is halved when it moves too far and doubled when too
      // short. Once the error changes sign, the last two guesses bound the answer and bisection
      // narrows them.
      for(int i = 1; true; i++) {
        Calc.computeSimpleSplinePoint(controlPoints, p2p(trackProg + cEstimate*direction), pos);
        cError = lastPos.distance(pos) - targetSpd*Math.abs(direction);
        if(Math.abs(cError) <= ADVANCE_ESTIMATE_TOLERANCE) {
          lastAdvanceEstimate = cEstimate;
          break;
        }
        double nextEstimate;
        if(hasBounds) {
          if(cError > 0) {
            nextEstimate = (highEstimate = cEstimate+0)+(lowEstimate+0);
            nextEstimate /= 2;
          }
          else {
            nextEstimate = (lowEstimate = cEstimate+0)+(highEstimate+0);
            nextEstimate /= 2;
          }
        }
        else {
          if(cError > 0) {
            if(pError < 0) {
              hasBounds = true;
              lowEstimate = pEstimate;
              highEstimate = cEstimate;
              nextEstimate = (highEstimate+lowEstimate);
              nextEstimate /= 2;
            }
            else
              nextEstimate = cEstimate/2;
          }
          else {
            if(pError > 0) {
              hasBounds = true;
              highEstimate = pEstimate;
              lowEstimate = cEstimate;
              nextEstimate = (highEstimate+lowEstimate);
              nextEstimate /= 2;
            }
            else
              nextEstimate = cEstimate*2;
          }
        }
        
        pError = cError;
        pEstimate = cEstimate;
        cEstimate = nextEstimate;
        // Gives up after 100 tries, keeping the last guess and logging the search state.
        if(i >= 100) {
          System.err.println("Warning: "+this+" failed to compute advanceEstimate to tolerance "+ADVANCE_ESTIMATE_TOLERANCE+" in time (estimate = "+cEstimate+", error = "+cError+", low = "+lowEstimate+", high = "+highEstimate+")");
          break;
        }
      }
      trackProg = Calc.cyclic(trackProg+cEstimate*direction, 0.0, 1.0);
      // Heading comes from the actual move in the x/y plane.
      angle = (float)Calc.dir(lastPos.x(), lastPos.y(), pos.x(), pos.y());
    }
    
    //direction/turning
    if(directionSwitcher > 0) {
      // With turnTime 30, going from 1 to -1 takes 30 steps; direction passes near zero on the
      // way, where motion pauses.
      direction += 2.0/spawner.turnTime;
      if(direction >= 1) {
        direction = 1;
        directionSwitcher = 0;
      }
    }
    else if(directionSwitcher < 0) {
      direction -= 2.0/spawner.turnTime;
      if(direction <= -1) {
        direction = -1;
        directionSwitcher = 0;
      }
    }
    else if(Player.me.pos.sqDistance(pos) < spawner.scaredDistance*spawner.scaredDistance){
      V3D testFw = new V3D();
      V3D testBk = new V3D();
      // Probes half a control span ahead and behind. best1 is -1 when the point ahead is closer to
      // the player, so the wing heads away. It turns only when that differs from its current sense
      // and the probe on the player's side is also closer to the player than the wing.
      double td = 0.5/(controlPoints.length-1);
      Calc.computeSimpleSplinePoint(controlPoints, p2p(trackProg + td), testFw);
      Calc.computeSimpleSplinePoint(controlPoints, p2p(trackProg - td), testBk);
      byte best1 = (byte)(Player.me.pos.sqDistance(testFw) < Player.me.pos.sqDistance(testBk)?-1:1);
      if(best1 != Math.signum(direction) && Player.me.pos.sqDistance(best1 == -1?testFw:testBk) < Player.me.pos.sqDistance(pos))
        directionSwitcher = best1;
    }
    // Actual displacement this step, used for attached objects, death debris and the loop sound.
    properSpeed.set(pos).sub(lastPos);
    //update attached objects
    for(Map.Entry<Entity,V3D> e : spawner.attachedObjects.entrySet()) {
      V3D p;
      // Objects with a smaller depth than the wing are placed from lastPos, the rest from the new
      // pos, each at its recorded offset.
      if(e.getKey().getDepth() < getDepth())
        p = lastPos;
      else
        p = pos;
      e.getKey().setPosition(p.clone().add(e.getValue()));
      e.getKey().speed.set(properSpeed);
      if(e.getKey() instanceof Placeable)
        ((Placeable)e.getKey()).transformationChanged((byte)0b1);
    }
  }
  
  @Override
  public void render() {
    // Frame advanced by the interpolation fraction; the armature is recomputed only when the
    // integer frame changes.
    int f = (int)(frame+frameSpeed*gameState.interp())%20;
    if(f != lastComputedFrame) {
      armature.computeFrame(f, 1.0f, false);
      model.updateToArmature();
      lastComputedFrame = f;
    }
    GL2 gl = GFX.gl;
    gl.glPushMatrix();
    V3D p = iPos();
    gl.glTranslated(p.x(), p.y(), p.z());
    gl.glScalef(xScale, xScale, xScale);
    // Converts angle from radians to degrees and adds a 90 degree offset about -Z.
    gl.glRotated(angle*57.29578f+90f, 0, 0, -1);
    // Additive, unlit, two-sided drawing without depth writes; each setting is restored right
    // after the model.
    gl.glDepthMask(false);
    BlendMode.ADD.set();
    gl.glColor4fv(color, 0);
    gl.glDisable(GL2.GL_CULL_FACE);
    gl.glDisable(GL2.GL_LIGHTING);
    GFX.tex("minionWing").enable(0);
    model.render();
    GFX.texDisable();
    gl.glEnable(GL2.GL_CULL_FACE);
    gl.glEnable(GL2.GL_LIGHTING);
    BlendMode.NORMAL.set();
    gl.glDepthMask(true);
    gl.glPopMatrix();
    // Draws the trail from the interpolated position back through the ring, newest first, with
    // alpha falling by 1/8 per segment to zero.
    int ptr = trailBufferPtr;
    for(int i = 0; i < trailBuffer.length; i++) {
      EffectDepthUnmasker.me.lineBuffer.put(p, GFX.alpha(color, 1-(float)i/trailBuffer.length));
      p = trailBuffer[ptr];
      EffectDepthUnmasker.me.lineBuffer.put(p, GFX.alpha(color, 1-(float)(i+1)/trailBuffer.length));
      if(--ptr < 0)
        ptr = trailBuffer.length-1;
    }
  }

  @Override
  public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
    return AttackTarget.Hit.FALSE;
  }

  @Override
  public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
    return 0;
  }

  @Override
  public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
    return 0;
  }

  @Override
  public String[] getSharedLoops() {
    return Spodopus.SHARED_LOOPS;
  }

  @Override
  public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst) {
    if(s.clipName ==  "spodopus") {
      // Volume input reaches its full value at half capsuleSpeed. Pitch runs from 0.1 times
      // soundPitch at rest to soundPitch at full speed. Only this clip returns true.
      double targetVolume = Audio.getAttenuation(pos, Calc.limit(properSpeed.len()*2/spawner.capsuleSpeed, 0.0, 1.0));
      double targetPan = Audio.getPan(pos);
      double targetFrequency = spawner.soundPitch*(0.1+0.9*properSpeed.len()/spawner.capsuleSpeed);
      s.blend(targetVolume, targetPan, targetFrequency);
      return true;
    }
    return false;
  }
}
