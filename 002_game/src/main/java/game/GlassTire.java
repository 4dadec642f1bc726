/*
 * A glass tire that appears with a yellow explosion and becomes solid when its materialize alarm
 * fires. It then falls under gravity and rolls on the ground, either chasing a TireTarget or
 * rocking back upright and fidgeting with stand-up and turn animations. step runs the behaviour
 * state machine, which depends on the Anim state, the gnd contact value and the roll/rollSp pair.
 * setState resets the frame and reschedules the fidget alarm, and hit switches the tire into HURT.
 * render draws the model turned by heading and roll, plus fading copies while it spins.
 * materializeNow and dematerializeNow add and remove the tire from the world collision and attack
 * target lists together.
 */
package game;

import audio.Audio;
import audio.Clip;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.esoteric.TireTarget;
import game.particles.Explosion;
import game.particles.Smash;
import game.particles.Smoke;

import graphics.Armature;
import graphics.GFX;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import main.Main;
import main.Scene;

import mechanics.AbstractWater;
import mechanics.AttackTarget;
import mechanics.AttackTarget.Hit;
import mechanics.AttackTarget.Target;
import mechanics.IncrementalCollisionListener;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public class GlassTire extends SphereEntity implements Target, ThreePassCollisionListener, IncrementalCollisionListener {

    /**
     * Slot indices into the inherited alarm array; alarmTriggered dispatches on these same values.
     */
    public static final byte A_MATERIALIZE = 0;
    public static final byte A_DEMATERIALIZE = 1;
    public static final byte A_DESTROY = 2;
    public static final byte A_FIDDLE = 3;
    
    /**
     * Frame ranges in the armature's animation; endFrame is exclusive, so STANDUP covers frames 36
     * to 65 and ends at 66.
     */
    public enum Anim {
        NEUTRAL(0, 1),
        ROLLING(1, 1),
        JUMPED(2, 1),
        TURNRIGHT(20, 15),
        STANDUP(36, 30),
        HURT(68, 8),
        ;

        byte startFrame;
        byte numFrames;
        byte endFrame;
        Anim (int startFrame, int numFrames) {
            this.startFrame = (byte) startFrame;
            this.numFrames = (byte) numFrames;
            this.endFrame = (byte) (startFrame + numFrames);
        }
    }
    Anim state = Anim.NEUTRAL;
    
    float frame = state.startFrame;
    boolean reverseAnim = false;
    float roll = 0;
    /**
     * Blend weight passed to computeFrame; state changes usually set it to 0, and step eases it
     * back to 1.
     */
    float interp = 1;

    /**
     * Position change over the last step, returned by getProperSpeed.
     */
    V3D properSpeed = new V3D();

    /**
     * Radians added to roll each step; its sign sets the roll direction.
     */
    float rollSp = 0;
    Clip rollSound;
    /**
     * The gnd value from the previous step; landing is detected when it was 0 or less and gnd is
     * now at least 1.
     */
    float lastGnd = 0;
    
    boolean mirror;
    boolean isMaterialized;
    /**
     * A value of -1 disables the target search; setState sets it to 0 for ROLLING or NEUTRAL, and
     * on the ground it counts up, picking a new target once it passes 5.
     */
    short idleTimer = -1;
    TireTarget currentTarget = null;
    Armature armature;
    Model model;
    /**
     * Set to 1 or 0.5 by hit, lowered by 1/30 per step, and used to tint the tire red.
     */
    float hitTimer = 0;
    
    public GlassTire (V3D pos) {
        // The tire starts invisible and weightless and is not registered for collisions until it
        // materializes.
        super(pos, 65794);

        this.color = GFX.WHITE.clone();

        scale = 16f;

        mass = 0.25;

        rollSound = Audio.getClip("earth2").clone();

        frict = 0;
        // Slightly smaller than the model scale: 0.95 * 16 = 15.2.
        radius = scale * 0.95;

        this.armature = Armature.get("tire.bvh");
        // A shared armature already posed by another tire is replaced by a soft copy, so this tire
        // can pose it on its own.
        if (this.armature.isInUse) this.armature = this.armature.softCopy();
        this.armature.isInUse = true;
        model = Model.getUnusedInstance("glassTire.obj", this.armature, null, true);

        mirror = Math.random() < 0.5; // For some variation

        new Explosion(pos.clone(), -2, true).color = GFX.YELLOW;
    
        gravity = V3D.ZERO;
        isMaterialized = false;
        visible = false;

        alarm[A_MATERIALIZE] = 3;
    }

    @Override
    public void alarmTriggered(int id) {
        if (id == A_MATERIALIZE) {
            materializeNow();
            setState(Anim.ROLLING);
            this.interp = 1;
            this.angle = (float)(Math.random() * Math.PI * 2);
            this.roll = 0;
            this.rollSp = 0.8975979f;
            x.set(V3D.X);
            y.set(V3D.Y);
            z.set(V3D.Z);
            speed.set(0, 0, -6f);
        }
        else if (id == A_DEMATERIALIZE) {
            dematerializeNow();
        }
        else if (id == A_DESTROY) {
            destroy();
        }
        else if (id == A_FIDDLE) {
            if (Math.random() < 0.5) {
                mirror = Math.random() < 0.5;
                setState(Anim.TURNRIGHT);
            }
            else {
                setState(Anim.STANDUP);
            }
        }
    }
    
    /**
     * Registration, gravity and visibility switch together; dematerializeNow undoes each step.
     */
    private void materializeNow () {
        World.me.addCollisionListener(this);
        AttackTarget.add(this);
        gravity = Main.gravity;
        gnd = 0f;
        visible = true;
        isMaterialized = true;
    }
    
    private void dematerializeNow () {
        World.me.removeCollisionListener(this);
        AttackTarget.remove(this);
        gravity = V3D.ZERO;

        roll = 0;
        rollSp = 0;
        speed.set(0, 0, 0);

        gnd = 0f;
        visible = false;
        isMaterialized = false;
    }
    
    /**
     * Only upward-facing normals give tolerance, equal to their z; vertical or downward normals
     * give 0.
     */
    @Override
    protected double getDistTolerance(V3D referenceSpeed, V3D referenceNormal, boolean doubleSided, V3D normal, byte topologyLevel, byte currentPassIndex) {
        return Math.max(0, normal.z());
    }
    
    @Override
    public void step () {

        
        // Fades the red tint: green and blue are 1 - hitTimer, so a full hit goes from red back to
        // white over 30 steps, and the colour is then reset to opaque white.
        if (hitTimer > 0) {
            color[0] = 1f;
            color[1] = 1f - hitTimer;
            color[2] = color[1];
            
            hitTimer -= 1 / 30.0;
            if (hitTimer <= 0) {
                hitTimer = 0;
                Calc.fill(color, 1f,1f,1f,1f);
            }
        }
        
        if (isMaterialized) {
        // Planar speed relative to the rest speed:
        V3D rSpeed = null;
        // Motion relative to restSpeed with the part along the tire's z axis removed; below 0.01
        // it counts as no motion, and x stands in as the direction.
        V3D pl = speed.clone().sub(restSpeed);
        pl.add(z, -z.dot(pl));
        double plen = pl.len();
        if (plen <= 0.01) {
            plen = 0;
            pl = x;
            Calc.dir(0, 0, z.x(), z.y());
        }
        else {
            pl.multiply(1 / plen);
        }
        
        // Heading of the vector from restSpeed to speed in the xy plane, which is the direction of
        // relative motion.
        double dir = Calc.dir(restSpeed.x(), restSpeed.y(), speed.x(), speed.y());

        if (gnd >= 1) {
                speed.accelerateTowards(restSpeed, 0.2);
                
                if (idleTimer != -1) {
                    idleTimer++;
                    if (idleTimer > 5) {
                        currentTarget = null;
            double best = 0;
            for (TireTarget t : TireTarget.getAllTargets()) {
                double curr = t.getTargetability(pos, getSectionMask());
                // Only targets more than three radii away (45.6 units) compete; the highest
                // targetability above 0 wins, and with none currentTarget stays null.
                if (curr > best && t.pos.distance(pos) > radius * 3) {
                    best = curr;
                    currentTarget = t;
                }
            }
                        idleTimer = 0;
                    }
                }
                
                // Emit dust/smoke:
                if (lastGnd <= 0) {
                    Smoke s = new Smoke(pos.clone());
                    s.speed.add(speed, 0.5);
                    s.color = World.me.getFogColor();
                    s.maxAlpha = 1f;
                    Audio.play("heavyStep1", pos, 0.5, speed, 0.5);
                }
                else if (Scene.fourstage == 0 && plen > 0.1) {
                    Smoke s = new Smoke(pos.clone());
                    s.speed.add(speed, 0.5);
                    s.xScale *= 0.5 + plen / 64.0;
                    s.yScale *= 0.5 + plen / 64.0;
                    s.color = World.me.getFogColor();
                    float f = (float)Math.min(1, plen / 32.0); 
                    s.maxAlpha = f;
                    rollSound.setPosition(pos, f);
                    rollSound.setSpeed(speed, 0.75 + 0.25 * f);
                    rollSound.play();
                }

                rSpeed = speed;
                // Roll rate is v / r * pi / 2, so a speed of 15.2 gives pi/2 per step.
                this.rollSp = (float)(rSpeed.len() / radius * Math.PI / 2);
            }

            // Behaviour:
            if (state == Anim.HURT) {
                if (plen > 0.1) angle = (float) (dir + Math.PI); // Roll tire in the right direction
                rollSp *= -1;
                
                frame += 0.5f; 
                if (frame >= state.endFrame) frame -= state.numFrames;

                if (hitTimer <= 0 && gnd == 1f) {
            setState(Anim.ROLLING);
            interp = 0;
                }
            }
            else if (gnd <= 0) {
                // When airborne within three radii of the ground, the tire switches to rolling to
                // be ready for landing.
                double cg = World.me.getGround(pos, getSectionMask());
                if (pos.z() < cg + radius * 3 && state != Anim.ROLLING) {
                    // Roll:
                    setState(Anim.ROLLING);
                    interp = 0;
                }
            }
            else if (state == Anim.ROLLING && gnd > 0) {
                // roll is wrapped into 0 to 2pi, where 0 and 2pi are upright.
                roll = (float)Calc.cyclic(roll, 0, Math.PI * 2);
                // Locked onto target?
                if (canGotoTarget()) {
                    // ***************************** //
                    // *** CHASING TARGET MODE *** //
                    // *************************** //
                    
                    double h = Math.cos(angle), v = -Math.sin(angle);
                    V3D forward = new V3D(h, v, 0);
                    forward.add(z, -z.dot(forward));
                    forward.normalize();
                    
                    V3D targetSpeed = restSpeed.clone().add(forward, 4);
                    
                    c0.set(currentTarget.pos);
                    double rAngle = Calc.dir(pos.x(), pos.y(), c0.x(), c0.y());
                    // A target more than 90 degrees behind is reached by rolling backwards instead
                    // of turning around, so the aim angle flips as well.
                    if (Math.abs(Calc.dirDiff(rAngle, angle)) > (float) Math.PI / 2) {
                        targetSpeed.reverse();
                        rAngle += (float) Math.PI;
                    }
                    double mr = 5;

                    // Steering is limited to 5 degrees per step.
                    angle += 1 * Calc.limit(Calc.dirDiff(angle, rAngle), -(float) (Math.PI / 180) * mr, (float) (Math.PI / 180) * mr);
                    
                    this.rollSp = (float)(speed.clone().sub(restSpeed).dot(forward) / radius * Math.PI / 2);
                    speed.accelerateTowards(targetSpeed, 2);
                }
                else {
                    // ********************* //
                    // *** IDLE MODE ******* //
                    // ******************** //    
                    if (currentTarget != null && gnd >= 1 && currentTarget.pos.sqDistance(pos) < Calc.sq(radius/8)) {
                        idleTimer = 0;
                        currentTarget = null;
                    }

                    // The push goes toward the nearer upright position: +1 when roll is past pi,
                    // otherwise -1.
                    byte prefDir = (byte) (roll > Math.PI ? 1 : -1);
                    double h = Math.cos(angle), v = -Math.sin(angle);
                    
                    // Ground roll on idle:
            double angleOffset = Math.PI - Math.abs(roll - Math.PI);
            // angleOffset is the distance of roll from upright (0 at roll 0 or 2pi, pi at roll
            // pi). The push grows with that offset and is reduced by a term from rollSp limited to
            // 0.25; with an offset of 0.9 and no spin it is 0.75 * 0.3 = 0.225.
            double aa = 0.75 * (Calc.limit(angleOffset, -Math.PI/2, Math.PI/2) / 3 - Calc.limit(Calc.signedPow(rollSp, 2), -0.25, 0.25) * 1);
                    
                    V3D forward = new V3D(h, v, 0);
                    forward.add(z, -z.dot(forward));
                    forward.normalize();
                    // The heading turns an eighth of the way toward the direction of motion each
                    // step, flipped when the tire moves backwards.
                    if (plen > 0.2) {
            float rangle = (float) dir;
            if (speed.clone().sub(restSpeed).dot(forward) < 0) rangle += Math.PI;
            angle += 1 * Calc.dirDiff(angle, rangle) / 8;
                    }
                    // Come to a rest:
                    if (Math.abs(rollSp) < 0.5 && angleOffset < 0.5 && plen < 0.225) {
                        setState(Anim.NEUTRAL);
                        interp = 0;
                        rollSp = 0;
                        roll = 0;
                    }
                    else {
                        speed.add(forward, prefDir * aa);
                        this.rollSp = (float)(speed.clone().sub(restSpeed).dot(forward) / radius * Math.PI / 2);
                    }
                }
            }
            else if (state == Anim.NEUTRAL || state == Anim.TURNRIGHT || state == Anim.STANDUP) {
                roll = (float)Calc.cyclic(roll, 0, Math.PI * 2);
                // A standing tire tipped more than 0.1 rad, or one with a reachable target, goes
                // back to rolling.
                if (roll > 0.1 && roll < Math.PI * 2 - 0.1 || canGotoTarget()) {
                    setState(Anim.ROLLING);
                    interp = 0;
                }
                else {
                  // STANDUP plays forward and holds its last frame, with a 1/30 chance each step
                  // of playing back down to NEUTRAL.
                  if (state == Anim.STANDUP) {
                      if (reverseAnim) {
                    frame -= 1; 
                    if (frame <= state.startFrame) {
                        setState(Anim.NEUTRAL);
                    }
                      }
                      else {
                      frame += 1; 
                      if (frame >= state.endFrame) {
                        frame = state.endFrame;
                        if (Math.random() < 1 / 30.0) {
                      reverseAnim = true;
                        }
                      }
                      }
                  }
                  else if (state == Anim.TURNRIGHT) {
                      frame += 1;
                      // Turn by 70 degrees over the whole animation
                      angle -= (float) (70 * (double) (float) (Math.PI / 180) * (mirror ? -1 : 1) / state.numFrames);
                      if (frame >= state.endFrame) {
                    setState(Anim.NEUTRAL);
                      }
                  }
                }
            }
            
            // Apply rolling:
            this.roll += rollSp;

            // Animate:
            if (interp < 1) {
                // The eased blend starting from 0 runs 0.3, 0.525, 0.694 and so on, and is clamped
                // at 1.
                interp = 0.05f + (float)((interp * 3 + 1) / 4.0);
                if (interp >= 1) {
                    interp = 1;
                }
            }
            if (visible) {
                this.armature.computeFrame((int)frame, interp, mirror);
                this.model.updateToArmature();
            }
        
            
            AttackTarget.collisions( this);
        }
        // Airborne drag pulls speed toward the local wind with a strength proportional to half the
        // squared speed difference.
        if (gnd == 0) {
            V3D rest = World.me.wind(pos);
            double airForce = speed.sqDistance(rest) / 2 * Main.airResistance;
            speed.accelerateTowards(rest, airForce);
        }
        super.step();
        if (isMaterialized) {
          World.me.shadows().addShadow(this, this.radius);
        }

        AbstractWater water = World.me.getWater(pos.x(), pos.y(), pos.z(), getSectionMask());
        // Sinking more than 10 units below the water surface while moving down counts as a hit
        // with maximal damage and zero impulse. Unless the water is one of the killer types, the
        // heavy-hit branch copies that zero impulse into speed, which stops the tire.
        if (water != null &&  pos.p[2] < water.getHeight(pos.x(), pos.y()) - 10 && speed.p[2] < 0) {
            hit(water, Float.MAX_VALUE, V3D.ZERO, 0);
        }
        
        lastGnd = gnd;
        // gnd fades by 0.5 per step, so contact has to be renewed to stay grounded.
        if (gnd > 0) {
            gnd -= 0.5f;
            if (gnd <= 0) gnd = 0;
        }

        properSpeed.set(pos).sub(lastPos);
    }
    
    private boolean canGotoTarget () {
        // A target can be chased only while grounded and while it is farther than radius/8 away;
        // closer targets are handled as arrival in the idle branch.
        if (currentTarget != null && gnd >= 1 && currentTarget.pos.sqDistance(pos) > Calc.sq(radius/8)) {
            return true;
        }
        return false;
    }
    

    @Override
    public boolean sphereEntityCollide (SphereEntity other) {
        // After a strong hit the player is ignored. A tire moving more than 4 units faster than a
        // vulnerable player deals 5 damage and bounces straight back.
        if (other == Player.me && hitTimer > 0.25) {
            return false;
        }
        else if (other == Player.me && !Player.me.isInvulnerable() && speed.len() > Player.me.speed.len() + 4) {
            new Smash(Player.me.pos.clone(), GFX.RED, 7f);
            Player.me.hit(5f, speed, 1.0);
            speed.multiply(-1);
            return false;
        }
        else {
            return super.sphereEntityCollide(other);
        }
    }
    
    @Override
    public float getLife() {
        return 0;
    }

    @Override
    public float getMaxLife() {
        return 0;
    }
        
    @Override
    public void despawn() {
        // Only a despawn with no destroy already pending runs; it puts the explosion 1.5 steps
        // ahead along the motion.
        if (alarm[A_DESTROY] == 0) {
            new Explosion(pos.clone().add(speed, 1.5), -2, true).color = GFX.YELLOW;
            alarm[A_DESTROY] = 3;
        }
    }
    
    @Override
     public void destroy () {
        // Clearing the isInUse flags lets the pooled model and armature be handed out again;
        // rollSound is null afterwards.
        rollSound.dispose();
        rollSound = null;
        model.isInUse = false;
        armature.isInUse = false;
        super.destroy();
    }
    

    
    @Override
    public boolean isTargetable (V3D fromPos) {
        // The tire counts as a target only while solid and not waiting to be destroyed.
        if (isMaterialized && alarm[A_DESTROY] <= 0) {
            return true;
        }
        return false;
    }

    @Override
    public int getHardness() {
        return 2;
    }


    @Override
    public boolean isHostile () {
        return false;
    }

    @Override
    public Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
        // Killer-type causes stop the tire and schedule its destruction. Damage of 3 or more
        // replaces speed with the scaled impulse. Lighter damage adds the impulse and then scales
        // the whole speed: a speed of (2,0,0) with an impulse of (1,0,0) and multiplicator 1
        // becomes (5.25,0,0).
        if (!isHittable(null)) return Hit.FALSE;
        if (cause instanceof KillerPlane || cause instanceof KillerZPlane || cause instanceof KillerWaterfall) {
            speed.set(0, 0, 0);
            new Explosion(pos.clone(), 2, true);
            alarm[A_DESTROY] = 3;
        }
        else {
            if (damage >= 3) {
                hitTimer = 1;
                speed.set(impulse).multiply(0.875 * multiplicator);
            }
            else {
                hitTimer = 0.5f;
            speed.add(impulse).multiply(1.75 * multiplicator);
            }
            setState(Anim.HURT);
        }
        return Hit.TRUE;
    }
    
    // Animation things:
    
    private void setState (Anim newState) {
        // Returning to NEUTRAL schedules the next fidget: 15 to 29 steps after a turn, otherwise
        // 150 to 299; every other state clears that alarm. States other than ROLLING and NEUTRAL
        // also drop the target and disable the search.
        if (newState == Anim.NEUTRAL) {
            if (state == Anim.TURNRIGHT) {
                // Re-occur animation quicker
                alarm[A_FIDDLE] = (short)(15 + (short)(int)(Math.random() * 15));
            }
            else {
                alarm[A_FIDDLE] = (short)(10 * 15 + (short)(int)(Math.random() * (10 * 15)));
            }
        }
        else {
            alarm[A_FIDDLE] = 0;
        }
        if (newState != Anim.ROLLING && newState != Anim.NEUTRAL) {
            idleTimer = -1;
            currentTarget = null;
        }
        else if (idleTimer == -1) {
            idleTimer = 0;
        }
        
        state = newState;
        this.frame = state.startFrame;
        this.reverseAnim = false;
        // Every state change restores the default radius.
        radius = scale * 0.95;
    }
    
    // Collisions and similar
    @Override
    public boolean canCollideWith(SphereEntity other) {
        if (isMaterialized && alarm[A_DESTROY] <= 0) {
            return true;
        }
        return false;
    }
    
    // Rendering:
    
    @Override
    public void render() {
        // Draws only while solid: translate to the interpolated position, scale, turn by heading,
        // then roll about x, backing off a fraction of the last roll step for the frame
        // interpolation.
        if (isMaterialized) {
            GL2 gl = GFX.gl;
    
                gl.glPushMatrix();
                
                V3D iPos = iPos();
                gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
                gl.glScalef(scale, scale, scale);
                gl.glRotatef(-angle * (float) (180 / Math.PI) - 90, 0, 0, 1);
                gl.glRotatef(180 - (roll + (-1 + Scene.interp) * rollSp) * (float) (180 / Math.PI), 1, 0, 0);
    
                Material body = Mtllib.getMaterial("common.mtl", "OpaqueGlass");
                // The shared material takes this tire's colour array and is reset to white
                // afterwards, so other users of the material are not tinted.
                body.diffuseColor = this.color;
                body.ambientColor = this.color;
                this.model.render();
                // Fading motion-blur copies, one per step of rotation
                float r = (float) (Math.PI / 20) * Math.signum(rollSp);
                if (r != 0) {
                int n = (int)(rollSp / r);
                for (int i = 0; i < n; i ++) {
                    color[3] = 1 - (float)(i + 1) / (n + 1);
                    gl.glRotatef(-r * (float) (180 / Math.PI), 1, 0, 0);
                    this.model.render();
                }
                color[3] = 1;
                }
                body.diffuseColor = GFX.WHITE;
                body.ambientColor = GFX.WHITE;
                
                
                gl.glPopMatrix();
        }
    }

    @Override
    public void collide(Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal, V3D referenceNormal, double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex) {
        // During a numbered pass, contacts whose topology level is above that pass are skipped.
        if (passIndex >= 0 && topologyLevel > passIndex) return;
        super.collide(geometry, atPos, referencePoint, referenceSpeed, normal, referenceNormal, spin, referenceRadius, friction, soundParam, topologyLevel, passIndex);
    }

    @Override
    public boolean isHittable(V3D fromPosition) {
        // Hittable exactly when targetable.
        return isTargetable(fromPosition);
    }

    @Override
    public V3D getProperSpeed() {
        return properSpeed;
    }
}
