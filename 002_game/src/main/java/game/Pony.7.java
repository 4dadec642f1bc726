package game;

import audio.Audio;
import game.environment.World;
import game.particles.Smoke;
import game.particles.Spark;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;

import java.awt.Color;
import java.util.ArrayList;
import main.Scene;
import mechanics.AbstractWorld;
import mechanics.AwryCollisionException;
import mechanics.CollisionNotifyable;
import mechanics.IncrementalCollisionListener;
import mechanics.PonyData;
import mechanics.PonyQuirk;
import mechanics.RegisteredTerrain;
import mechanics.RestSpeedStickyTerrain;
import mechanics.Sonancy;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.IOrderHashSet;
import util.Pair;
import util.V3D;

public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener, IncrementalCollisionListener, PreRenderer.PreRenderListener {
  protected IOrderHashSet<CollisionNotifyable> collisionNotifyables = new IOrderHashSet<>();
  //Controls.
  public boolean superMode = false;

  //Collision and movement.
  protected V3D lastGndZ;
  protected LineTrail lastRainbowTrail;
  //Positioning.
  public V3D vX, vY, vZ;//x, y, and z; z is the rotation axis normal of the pony's body
  protected PonyData appearance;
  //interp position
  public float interp;
  public float wingInterp;
  //private helpers
  protected V3D c5, c1;
  //Direction change tracking.
  protected double[] dirChangeQueue;
  protected int dirPointer = 0;
  //Roll timer.
  public float rollTime;
  //general pony data
  protected final AbstractWorld world;//fine grained world info.
  protected V3D targetVector;//target direction
  protected boolean requestJump;
  protected V3D lastGndSpeed = new V3D();
  protected ArrayList<Pair<V3D, V3D>> currentPassCollisionPosNormals = new ArrayList<Pair<V3D, V3D>>();
  protected Sonancy sonancy = Sonancy.Default;
  protected byte sonancyPriority;
  protected int attackNum;
  protected Bone back, master, head;

  //dash input
  protected short lastGroundContactTimer;//time since last ground contact, in frames
  protected float restSpeedStickiness;
  public short dashTimer;
  protected boolean dashOffensive;
  protected SphereEntity target;
  //state machine variables
  protected int state;
  //animation
  public float frame, lastFrame, wingFrame;
  protected boolean flapping;
  protected float flapAccelerator;
  public float flapGauge;
  protected float flapGaugeDecrement = 1;
  //derpy eyes rotation quantities
  protected float eyeAngleXL, eyeAngleXR, eyeAngleZL, eyeAngleZR;
  protected int dashLight = -1;

  protected void lookAt(V3D target) {
    // Dead ponies keep their current eye angles.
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
    // d is the signed sideways angle in degrees; d2 is the elevation, shifted by 90 below.
    // Example: d = 0 gives eyeAngleZL 36.7, and d2 = 0 gives eyeAngleXL 90.
    double d = (new V3D(-head.units[0][1], -head.units[1][1], -head.units[2][1]).angle(flat)) * Math.signum(new V3D(-head.units[0][0], -head.units[1][0], -head.units[2][0]).dot(flat));
    d2 = (new V3D(-head.units[0][2], -head.units[1][2], -head.units[2][2]).angle(diffVector));
    d = Calc.toDeg(d);
    d2 = Calc.toDeg(d2) - 90;
    eyeAngleZL = (float) (36.7 + .2755 * d + .000478 * Math.pow(d, 2) - .000001856 * Math.pow(d, 3));
    // The right eye mirrors the left by evaluating the same curve at -d and negating.
    eyeAngleZR = -(float) (36.7 + .2755 * -d + .000478 * Math.pow(-d, 2) - .000001856 * Math.pow(-d, 3));
    eyeAngleXL = (float) (90 - .1852 * d2 - 0.00001828 * Math.pow(d2, 3));
    eyeAngleXR = eyeAngleXL;
    if (appearance.quirks.contains(PonyQuirk.DERP)) {
      eyeAngleXL += 20;
      eyeAngleXR -= 5;
    }
  }

  /**
   * Sums ring-buffer entries aged oldLimit down to newest+1 steps behind dirPointer, with
   * Calc.cyclic wrapping the index. Example: oldLimit 3, newest 0 sums ages 3, 2 and 1. It returns
   * 0 if oldLimit <= newest.
   */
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

  /**
   * True only on the step that crosses the mark. Example: lastFrame 9.5 and frame 10.2 with mark
   * 10 gives true, and the next step gives false.
   */
  protected boolean framePassed(int frame) {
    if (lastFrame < frame && this.frame >= frame) {
      return true;
    }
    return false;
  }

  /**
   * Pass 1 allows -1E-4 only for back-facing contacts on non-directed geometry. Pass 0 is 0 while
   * rolling in state 11 or off ground, and otherwise reads lastGndZ.
   */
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
      // The speed term is capped at 6.9; for example, relative speed 12 with ozdn 1 gives 2. The
      // alignment term adds at most 1.1, so the total stays at or below 8.0.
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

  /**
   * Order matters: the state-12 contact adjustment runs before the early returns, and rest keeps
   * the surface speed because referenceSpeed is reused further down as speed relative to the
   * surface. Listeners can consume a contact by returning true before speed or position change,
   * and pass -1 skips the wedge check and the ground update.
   */
  @Override
  public void collide(Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal, V3D referenceNormal, double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex) {
    //allow roaming along polygon edges if center raycast or first-pass (triangle limits) succeeds
    V3D pSpeed = speed.clone();
    //what a load of sh*t (probably addresses the stable mesh collision points to ground raycast differences, maybe do it better?)
    if ((state == 12) && (normal.z() < .7 && normal.z() > 0)) {
      // Only for slopes with 0 < normal.z < .7, so the horizontal length sinA is above .71 and the
      // division is safe. Example: radius 10, d 4, sinA .8 gives l 7.5 and an offset of -2.5 along
      // the horizontal normal.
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
        // Two contacts in one pass with normals more than about 132 degrees apart mean the sphere
        // is wedged. If speed differs from the surface speed by at least radius, speed is zeroed
        // and AwryCollisionException is thrown; otherwise only the speed component into the
        // averaged normal is removed.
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
      // Recorded only after the check, so a contact is never compared with itself.
      currentPassCollisionPosNormals.add(new Pair<>(referencePoint, normal));
    }
    //the below is deeply flawed as well; in the end, "magic numbers". Needs more planning!
    referenceSpeed = speed.clone().sub(rest);
    // Positive d means moving into the surface and is cancelled. When ng < -.1, a floor facing
    // against gravity, a negative d is applied too, so separation speed is also removed.
    double d = -normal.dot(referenceSpeed);
    double ng = normal.dot(gravity.clone().normalize());
    // ngT runs from -.1 to -.5. A normal across vY gives -.1, while one along vY gives -.5, so
    // sideways tilts must be flatter to count as ground.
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
        // Within a pass, the contact whose normal opposes gravity most wins the ground role.
        if (gnd < 1 || normal.dot(gravity) <= z.dot(gravity)) {//TODO balance between z and speed x priorities. gnd priority probably just causes trouble with the bone orientation.
          //sonancy priority gives noisy surfaces precedence over silent ones. Cutoff level of 0 (default) means that any custom noises are taken ahead of silence and most "tame" of sounds.
          if (geometry instanceof RegisteredTerrain.NoisyTerrain) {
            byte pri = ((RegisteredTerrain.NoisyTerrain) geometry).getSonancyPriority();
            // At equal priority a later noisy contact overrides. Non-noisy terrain only applies
            // while sonancyPriority is negative and then sets it to 0, so later silent contacts
            // never replace a noisy one.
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
              // c5 keeps the old vX because vX is overwritten before vY needs it.
              c5.set(vX);
              vX.multiply(h).add(vY, v);
              vY.multiply(h).add(c5, -v);
            }
          }
        }
        gnd = 1;
      }
      // Braking is capped by min(d, 1). With no target direction, floors add 1.5*ng², so ng of -1
      // gives a factor of 2.5.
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
    // Requested once; -1 means no light, and repeated dashes reuse the existing one.
    if (dashLight == -1) {
      dashLight = GFX.requestLight(this, 1f, 1f);
      setDashLight();
    }
  }

  protected void dashBoost() {
    if (target != null) {
      // Steering is limited to .25 per call. On the ground the target direction is projected into
      // the ground plane, and the basis is rebuilt vY first, then vZ.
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
    // States 21 and 15 ignore landing.
    if (state == 21 || state == 15) {
      return;
    }
    double relSp = speed.distance(restSpeed);
    if (isInAir()) {
      interp = .5f;
    }
    // Example: relSp 12 on friction 0.2 falls through to state 4, since only grippy ground enters
    // state 5.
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
    // Infinite flap leaves gauge and accelerator untouched; the gauge never drops below 0.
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
    // Airborne state 8 still clops; otherwise it needs gnd of at least 0.89. Size 0 plays
    // minorClop with no smoke.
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
      // Height-map coloring applies only in the main scene when the map surface is the ground
      // below and within two radii. As a side effect it also sets sonancy.
      if (height != null && height == w.getGround(pos, getSectionMask()) && pos.z() < height + radius * 2) {
        //height map-based coloring and particle emission
        float c = w.getMapTexZValue(pos.x(), pos.y());
        float m = w.getMapColorValue(pos.x(), pos.y());
        int ci = (int) (c * 3);
        float blend = c * 3 - ci;
        // A c of 1 gives ci 3, which is clamped to 2 with blend 1, so the highest index read is
        // (2+1)*3+2 = 11. Example: c .5 gives ci 1, blend .5.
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
    // Cloned so later edits to the smoke color leave the shared default untouched.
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
    // Segments chain: each new end joins the previous start. The first one gets a short stub
    // trailing along -speed.
    if (lastRainbowTrail == null) {
      rbt.eR = 2;
      rbt.endPos.set(rbt.pos).sub(speed);
      rbt.endMax = 0;
      rbt.eZ.set(vY);
      rbt.makeY(true);
    } else {
      // Set before endMax copies it, so both sides of the joint share the value.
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
}
