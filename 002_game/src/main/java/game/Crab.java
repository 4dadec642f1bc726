/*
 * A boss enemy that rises out of the ground, walks to spots across the arena from the player, and
 * from time to time makes the given cannons spawn gnomes. Timed behaviour runs on numbered alarms:
 * alarm 2 starts a birth chain through alarms 3, 4, 5 and 6 (explosion, bubbles, spawn, reshield),
 * alarm 0 picks a walk target and alarm 1 ends a fall. Each step runs a state machine and moves a
 * frame counter along one skeletal timeline split into 30-frame blocks, then places four leg hit
 * targets at the foot bones. Hits are limited to one per step, and they are blocked while shielded
 * or walking unless they are heavy. Negative life runs a death sequence that ends in destroy.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smoke;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import java.util.Arrays;
import java.util.HashSet;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.MotionAxis;

import util.FutureProcedure;
import util.V3D;

public class Crab extends SphereEntity
    implements AttackTarget.Target, AttackTarget.HitListener, PreRenderer.PreRenderListener {

    final static float MID_Z = 1.00672F;
    final static float STD_RADIUS = 48.0F;
    private final static double WALK_SPEED = 2.5;

    Armature armature;
    FutureProcedure modelProc;
    Model model;
    Bone master;
    Bone head;
    enum Anim {
        IDLE,
        IDLEHURT,
        BIRTH,
        WALK_RIGHT,
        WALK_FORWARD,
        FALL,
        FALLEN,
        FALLENHURT,
        RISE
    }

    enum State {
        SPAWNING,
        WAITING,
        WALKING,
        FALLEN
    }

    /**
     * Absolute timeline frames that play a footstep sound. They are checked only when the integer
     * frame changes, so a frame that a speed of 2 skips over is never heard.
     */
    private final HashSet<Integer> stepFrames = new HashSet<Integer>(
        Arrays.asList(
            36, 37, 38, 39, 97,
            103, 110, 120, 130, 135,
            140, 150, 165, 169, 170,
            255, 260, 265, 269
        )
    );

    /**
     * Also lengthens falls, since the get-up alarm is set to 80 plus the current life.
     */
    private static final float MAX_LIFE = 30;

    private float life;
    private double shieldRadius;

    private AuxTarget [] legs;
    State state;
    Anim anim;
    double time;
    /**
     * Position on the shared timeline: animation a owns frames a.ordinal()*30 to
     * a.ordinal()*30+29, for example WALK_FORWARD owns 120 to 149 and RISE owns 240 to 269.
     */
    float frame = 0;
    double frameSpeed = 1;
    /**
     * Blend weight passed to computeFrame. It is 0 after a change of animation and rises by 0.2
     * per step, so a new pose fades in over five steps.
     */
    float interp = 1;
    /**
     * Cleared in beginStep, so hit() accepts at most one hit per step, whether it lands on the
     * body or on a leg.
     */
    private boolean hasHitThisStep;

    BlockingCurseSphere shield;
    private boolean isShielded;
    private boolean isTargetable;
    /**
     * Orthonormal body axes, rebuilt each step from the entity's up vector z.
     */
    private V3D vx, vy, vz;
    private V3D svx, svy, svz; //smoothed versions

    private V3D arenaCenter;
    private double arenaRadius;

    private V3D targetLocation;

    /**
     * Counts alarm 2 firings, not actual births, so the switch to the longer birth delay comes
     * after four attempts.
     */
    private int numSpawned = 0;
    private boolean spawningStopped = false;
    /**
     * Drops by 0.34 per spawn once numSpawned is at least 4, so starting from 1, three spawns
     * reach -0.02 and spawning stops until walking refills the charge.
     */
    private float spawningCharged = 1;
    private EvilCannon [] cannons;

    public Crab(V3D pos, V3D arenaCenter, double arenaRadius, EvilCannon [] cannons) {
        super(pos, 0x00010100);
        this.arenaCenter = arenaCenter;
        this.arenaRadius = arenaRadius;
        // Copied before pos is lowered below, so the entrance effect and the walk target keep the
        // given height.
        this.targetLocation = pos.clone();
        this.cannons = cannons;
        alarm[2] = 15;
        vx = x.clone();
        vy = y.clone();
        vz = z.clone();
        svx = vx.clone();
        svy = vy.clone();
        svz = vz.clone();
        GuardianEntranceEffect e = new GuardianEntranceEffect(pos.clone(), 96);
        e.duration = 100;
        isShielded = false;
        // Sinks the body 96 below the given point; while SPAWNING, step() raises it by 144 in
        // total.
        pos.add(0, 0, -96);
        this.life = MAX_LIFE;
        // Gravity stays off while rising; setState switches it to Main.gravity when SPAWNING ends.
        gravity = V3D.ZERO;
        AttackTarget.add(this);
        mass = 40;
        radius = STD_RADIUS;
        // With radius 48 this gives a scale of about 47.68, and shieldRadius becomes 60.
        scale = (float) radius / MID_Z;
        shieldRadius = radius * 1.25;
        legs = new AuxTarget[4];
        for(int i = 0; i < 4; i++) {
            legs[i] = new AuxTarget(pos.clone(),
                this, getHardness(), false, true) {
                    @Override
                    public void collide(Entity geometry,
                        V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal,
                        V3D referenceNormal, double spin,
                        double referenceRadius, double friction, int soundParam,
                        byte topologyLevel, byte passIndex) {
                        // Legs ignore the crab's own shield sphere, so the shield does not push
                        // its legs around.
                        if (geometry != Crab.this.shield) {
                            super.collide(geometry, atPos, referencePoint, referenceSpeed, normal,
                                referenceNormal, spin, referenceRadius, friction,
                                soundParam, topologyLevel, passIndex);
                        }
                    }
                };
            legs[i].setHitListener(this);
            legs[i].radius = scale * 0.4;
            legs[i].mass = mass;
        }
        // state is still null here, so none of the handling for leaving a state runs; this call
        // only sets IDLE, resets time and makes the crab targetable.
        setState(State.SPAWNING);
        armature = Armature.get("crab.bvh");
        // A shared armature that is already posed by another crab is soft-copied, so the two
        // skeletons don't overwrite each other's pose.
        if (armature.isInUse) {
            armature = armature.softCopy();
        }
        armature.isInUse = true;
        master = armature.getBone("Master");
        master.postMatrixMode = 1;
        model = Model.getUnusedInstance("crab.obj", armature, null, true);
        World.me.getPreRenderer().addPreRenderListener(this);
    }

    @Override
    public void alarmTriggered(int index) {
        // Picks the first cannon whose getGnomeNeedIndex is non-negative, but only while spawning
        // is neither stopped nor out of charge.
        int cannonIndex = -1;
        if (!spawningStopped && spawningCharged > 0) {
            for (int c = 0; c < cannons.length; c++) {
                int g = cannons[c].getGnomeNeedIndex();
                if (g >= 0) {
                    cannonIndex = c;
                    break;
                }
            }
        }
        // cannonIndex is worked out above for every alarm, but it is used only by alarms 2 and 5.
        // While it is -1, alarm 2 does not start a birth; it can still fall to -1 by alarm 5.
        if (index == 0) { // ai timer
            if (state == State.WAITING && anim != Anim.BIRTH) {
                // Aims for the far side of the arena from the player. For example, with the centre
                // at the origin, arenaRadius 1000 and the player at (300,0), the target is
                // (-744,0).
                targetLocation.set(arenaCenter)
                    .sub(Player.me.pos)
                    .normalize()
                    .multiply(arenaRadius - 256).add(arenaCenter);
                // A target more than 512 away in the horizontal plane is cut to 512 along the flat
                // direction from pos.
                if (targetLocation.distancePlane(pos, V3D.Z) > 512) {
                    targetLocation.sub(pos).z(0).normalize()
                        .multiply(512).add(pos);
                }
                setState(State.WALKING);
            }
            // Re-armed every time, so a crab that is busy or fallen tries again 120 ticks later.
            alarm[0] = 120;
        } else if (index == 1) { //timeout for fall, will get up and move
            setState(State.WAITING);
            alarm[0] = 35;
        } else if (index == 2) { //time for giving birth
            // A birth starts only when the crab is waiting in IDLE or a walk animation, or is
            // still rising, and some cannon needs a gnome.
            if (((state == State.WAITING
                && (anim == Anim.WALK_FORWARD || anim == Anim.WALK_RIGHT || anim == Anim.IDLE))
                || state == State.SPAWNING)
                && cannonIndex >= 0) {
                setAnim(Anim.BIRTH);
                setShielded(false);
                alarm[3] = 5;
            }
            numSpawned++;
            if (numSpawned < 4) {
                // If getHardMode() returns 0, the delays are 10 and then 35; if it returns 1, they
                // are 6 and then 10.
                alarm[2] = (short) (10 - ExtrasManager.me.getHardMode() * 4);
            } else {
                alarm[2] = (short) (35 - ExtrasManager.me.getHardMode() * 25);
            }
        } else if (index == 3) { //explosion at the spawn point
            // The spawn point lies along the smoothed up axis, radius*1.67 (about 80) above pos;
            // alarm 5 uses the same point.
            new Explosion(pos.clone().add(svz, radius*1.67), -3, true);
            alarm[4] = 5;
        } else if (index == 4) { //bubbles
            Audio.play("bubbles"+(int)(1+3*Math.random()), pos, 1, speed, 1.0);
            alarm[5] = 5;
        } else if (index == 5) { //spawn
            if (cannonIndex >= 0) {
                cannons[cannonIndex].spawnGnome(pos.clone().add(svz, radius*1.67));
            }
            if (numSpawned >= 4) {
                spawningCharged -= 0.34f;
            }
            if (spawningCharged <= 0) {
                spawningCharged = 0;
                spawningStopped = true;
            }
            // The shield returns after 15 ticks while rising, 45 in hard mode, and 150 otherwise.
            if (state == State.SPAWNING) {
                alarm[6] = 15;
            } else if (ExtrasManager.me.isHardMode()) {
                alarm[6] = 45;
            } else {
                alarm[6] = 150;
            }
        } else if (index == 6 && state != State.FALLEN) {
            setShielded(true);
        }
    }

    /**
     * The first block acts on the state being left and the second on the state entered. state is
     * assigned last so that the first block still sees the old value.
     */
    private void setState(State s) {
        if (state == State.SPAWNING) {
            //First time:
            World.me.addCollisionListener(this);
            gravity = Main.gravity;
            alarm[0] = 120; //first AI method should run at this time
            setTargetable(true);
        } else if (state == State.FALLEN) {
            // Leaving FALLEN plays RISE, and the WAITING branch below then skips IDLE so that RISE
            // is not cut short.
            setAnim(Anim.RISE);
            setShielded(true);
        }
        if (s == State.SPAWNING) {
            setAnim(Anim.IDLE);
            time = 0;
            setTargetable(true);
        } else if (s == State.WAITING) {
            if (state != State.FALLEN) {
                setAnim(Anim.IDLE);
            }
            time = 0;
        } else if (s == State.WALKING) {
            // When the target is already close, selectWalkMode has switched to WAITING itself;
            // returning here keeps the assignment below from overwriting that with WALKING.
            if (!selectWalkMode()) {
                return;
            }
            setShielded(true);
            time = 0;
        } else if (s == State.FALLEN) {
            setAnim(Anim.FALL);
            setShielded(false);
            time = 0;
            // The get-up delay grows with remaining life: a crab at 30 life stays down 110 ticks.
            alarm[1] = (short) (80 + life);
        }
        state = s;
    }

    private void setShielded(boolean b) {
        isShielded = b;
    }

    private void setTargetable(boolean b) {
        isTargetable = b;
        for (AuxTarget t : legs) {
            t.isTargetable = b;
        }
    }

    /**
     * Projects the offset to the target onto the body axes and walks along the larger one. For
     * example, an offset of 100 along vx and -200 along vy gives WALK_FORWARD at frameSpeed -2, so
     * the animation plays backwards and the crab moves along -vy.
     */
    private boolean selectWalkMode() {
        final double mult = 2;
        final double THRESHOLD = 150;
        V3D d = targetLocation.clone().sub(pos);
        double dx = vx.dot(d);
        double dy = vy.dot(d);
        // Within 150 on both axes counts as arrived, and the crab switches to WAITING.
        if (Math.max(Math.abs(dx), Math.abs(dy)) < THRESHOLD) {
            setState(State.WAITING);
            return false;
        }
        if (Math.abs(dy) > Math.abs(dx)) {
            setAnim(Anim.WALK_FORWARD);
            frameSpeed = Math.signum(dy) * mult;
        } else {
            setAnim(Anim.WALK_RIGHT);
            // Negated because step() drives sideways motion with -WALK_SPEED * frameSpeed.
            frameSpeed = -Math.signum(dx) * mult;
        }
        return true;
    }

    private void setAnim(Anim a) {
        // Hurt animations always restart without blending, even when already playing; any other
        // animation restarts only when it changes, and it blends in from interp 0.
        if (a == Anim.IDLEHURT || a == Anim.FALLENHURT) {
            anim = a;
            frame = a.ordinal() * 30;
            frameSpeed = 1;
            interp = 1;
        } else if (anim != a) {
            anim = a;
            frame = a.ordinal() * 30;
            frameSpeed = 1;
            interp = 0;
        }
    }

    private void armatureAnimationEnd() {
        if(anim == Anim.WALK_FORWARD || anim == Anim.WALK_RIGHT) {
            // Loops the walk block in the direction of play. Forward at speed 2, frame 150 goes
            // back to 120; backwards, frame 118 goes to 148.
            frame -= 30 * Math.signum(frameSpeed);
            // Re-choosing at each loop lets the crab turn, or stop once it arrives.
            selectWalkMode();
        } else if(anim == Anim.IDLE || anim == Anim.FALLEN) {
            frameSpeed = 1;
            frame = anim.ordinal() * 30;
        } else if(anim == Anim.BIRTH || anim == Anim.RISE || anim == Anim.IDLEHURT) {
            setAnim(Anim.IDLE);
        } else if(anim == Anim.FALL || anim == Anim.FALLENHURT) {
            setAnim(Anim.FALLEN);
        }
    }

    @Override
    public void beginStep() {
        super.beginStep();
        hasHitThisStep = false;
    }

    @Override
    public void step() {
        // Dying: life was set to -1 by despawn() or went negative through damage.
        if (life < 0) {
            if (state != State.FALLEN) {
                fall();
            }
            resetAlarms();
            // Counts down from -1, so destroy follows about 120 steps later.
            life--;
            if (Scene.blink == 0) {
                // The height offset ranges from -0.25 to 0.75 of shieldRadius, so the debris sits
                // mostly above the body.
                Explosion e = new Explosion(pos.clone().add(
                        (Math.random()*2 - 1) * shieldRadius,
                        (Math.random()*2 - 1) * shieldRadius,
                        (Math.random() - 0.25) * shieldRadius)
                    , 2, false);
                Audio.play("earth"+(int)(1+Math.random()*6), pos, 1, speed, 0.5 + Math.random());
                e.color = GFX.BLACK;
            }
            if (life < -120) {
                destroy();
            }
        }
        if (gnd > 0 && Scene.fourstage == 0 && speed.len() > 2) {
            Smoke s = new Smoke(pos.clone().add(z, -radius));
            s.xScale *= 2;
            s.yScale *= 2;
        }
        if(isShielded) {
            if(shield == null) {
                shield = new BlockingCurseSphere(pos.clone(), 1, false, MotionAxis.XYZ);
                shield.setDepth(356);
            }
            // Eases the shield toward 2*shieldRadius (120). Starting at 1, the scale goes 30.75,
            // then 53.06, and so on.
            float s = (float) ((shield.scale*3 + 2*shieldRadius*1)/4.0);
            shield.setScale(s,s,s);
            shield.setRepeat(0, s/64, s/64);
            shield.pos.set(pos);
        } else {
            if(shield != null) {
                // Shrinks by a quarter per step; from 120 it drops below 2 after 15 steps and is
                // then destroyed.
                float s = (float)(shield.scale * 3/4.0);
                shield.setScale(s, s, s);
                shield.pos.set(pos);
                if(shield.scale < 2) {
                    shield.destroy();
                    shield = null;
                }
            }
        }        

        if (state == State.SPAWNING) {
            int spawnTime = ExtrasManager.me.isHardMode() ? 30: 90;
            // Rises 144 over spawnTime steps, for example 4.8 per step in hard mode.
            pos.p[2] +=  (4*36)/(spawnTime*1.0);
            time += 1.0/spawnTime;
            if(time >= 1) {
                setState(State.WAITING);
            }

        } else if (state == State.WALKING && gnd == 1) {
            // Each walking step on the ground refills 1/120 of the charge; a full charge lets
            // spawning resume.
            if (spawningCharged < 1) {
                spawningCharged += 1/120.0;
            } else {
                spawningCharged = 1;
                spawningStopped = false;
            }
            if (anim == Anim.WALK_FORWARD) {
                // Speed moves halfway toward a walk velocity of 2.5 times frameSpeed, a magnitude
                // of 5 at speed ±2.
                speed.makeAverage(vy.clone().multiply(WALK_SPEED * frameSpeed), 0.5);
            } else {
                speed.makeAverage(vx.clone().multiply(-WALK_SPEED * frameSpeed), 0.5);
            }
        }
        float lastFrame = frame;
        frame += 1*frameSpeed;
        if((int)frame != (int)lastFrame && stepFrames.contains((int)frame)) {
            Audio.play("minionStep", pos, 1, speed, 1 + 0.3*Math.random());
        }
        // Leaving the current 30-frame block in either direction counts as the end of the
        // animation.
        if (frame < anim.ordinal() * 30 || frame >= (anim.ordinal()+1) * 30) {
            armatureAnimationEnd();
        }
        if (gnd > 0) {
            --gnd;
        } else {
            gnd = 0;
        }
        // Rebuilds the axes so that vz follows the entity's up vector and vx keeps its heading
        // within the new plane.
        vz.set(z);
        vy.setCross(vz, vx).normalize();
        vx.setCross(vy, vz).normalize();
        svx.makeAverage(vx, 0.5);
        svy.makeAverage(vy, 0.5);
        svz.makeAverage(vz, 0.5);
        // The rows hold the x, y and z components, so svx, svy and svz become the columns of the
        // master bone's rotation.
        master.postMatrix = new float[][] {
            {
                (float) svx.x(), (float) svy.x(), (float) svz.x()
            }, {
                (float) svx.y(), (float) svy.y(), (float) svz.y()
            }, {
                (float) svx.z(), (float) svy.z(), (float) svz.z()
            }
        };
        if (interp < 1) {
            interp += 0.2f;
        } else {
            interp = 1;
        }

        armature.computeFrame((int) frame, interp, false);
        Bone b;
        String boneName;
        // Foot bones in the same order as legs[0..3].
        String [] footBoneNames = new String []
        {"BoneC.002","BoneC.R","BoneC.L","BoneC.004"};
        for (int i = 0; i < 4; i++) {
            boneName = footBoneNames[i];
            b = armature.getBone(boneName);
            if (b == null) {
                System.err.println("Warning: no such bone: "+boneName);
                continue;
            }
            V3D legLoc = new V3D(b.currentPosition, 0);
            legLoc.multiply(scale);
            legLoc.add(pos);
            float f;
            // f is 1 for frames below 150, falls to 0 across the FALL block (160 gives 0.5), is 0
            // through the fallen frames, and rises back to 1 across RISE (255 gives 0.5).
            if (frame < 170) {
                f = Math.min(1, 1 - (frame - 150)/20);
            } else if (frame > 245) {
                f = Math.min(1, (frame - 245)/20);
            } else {
                f = 0;
            }
            // At f=1 a leg target sits 0.3*scale (about 14.3) below the foot bone along svz; at
            // f=0 it sits the same distance above.
            legLoc.add(svz, -0.6 * scale * (f - 0.5));
            legs[i].pos.set(legLoc);
            legs[i].speed.set(speed);
        }
        AttackTarget.collisions(this);
        super.step();
        World.me.shadows().addShadow(this, radius);
    }

    @Override
    public void destroy() {
        super.destroy();
        model.isInUse = false;
        armature.isInUse = false;
        if(shield != null) {
            shield.destroy();
            shield = null;
        }
    }

    @Override
    public void preRender() {
        // While dying, the model is updated and drawn only on frames where Scene.blink is 0, which
        // makes it flicker.
        if (life >= 0 || Scene.blink == 0) {
            modelProc = model.updateToArmatureAsync();
        }
    }

    @Override
    public void render() {
        if (life >= 0 || Scene.blink == 0) {
            final GL2 gl = GFX.gl;
            if(modelProc != null) {
                modelProc.await();
                modelProc = null;
            }
            gl.glPushMatrix();
            // While dying and fourstage is below 2, the model is drawn squashed to half height and
            // shifted down along svz.
            if (Scene.fourstage >= 2 || life >= 0) {
                gl.glTranslated(pos.p[0], pos.p[1], pos.p[2]);
                gl.glScaled(scale, scale, scale);
            } else {
                double s = scale * 0.5;
                gl.glTranslated(pos.p[0] - s * svz.p[0],
                    pos.p[1] - s * svz.p[1],
                    pos.p[2] - s * svz.p[2]);
                gl.glScaled(scale, scale, scale - s);
            }
            Material body = Mtllib.getMaterial("minion.mtl", "MinionSkin");
            float [] em = body.emitColor;
            // Tints the shared skin material with this entity's color for the draw; emitColor is
            // put back afterwards.
            body.emitColor = color;
            body.diffuseColor = color;
            body.ambientColor = color;
            model.render();
            body.emitColor = em;
            gl.glPopMatrix();
        }
    }

    @Override
    public boolean isTargetable(V3D fromPos) {
        return isTargetable;
    }

    @Override
    public int getHardness() {
        return 3;
    }

    @Override
    public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
        if (hasHitThisStep) {
            return AttackTarget.Hit.FALSE;
        }
        hasHitThisStep = true;
        // && binds before ||, so the block applies when the shield is larger than radius or the
        // crab is walking; only a hit of 10 or more gets through, and it knocks the crab down at
        // half damage.
        if (shield != null && shield.scale > radius || state == State.WALKING) { // crab cannot be harmed when invulnerable
            if (damage >= 10) {
                fall();
                damage /= 2;
            } else {
                return AttackTarget.Hit.SHIELDED;
            }
        }
        if (damage >= 3) {
            // The impulse is normalised here, so only multiplicator sets the push: multiplicator/3
            // plus a small lift for hits of 3 or more, and multiplicator/6 for lighter ones.
            speed.add(impulse, multiplicator / 3 / impulse.len());
            speed.add(z, 0.5);
        } else {
            speed.add(impulse, multiplicator / 6 / impulse.len());
        }
        int i = (int) (Math.random() * 2);
        Audio.play("squeal"+i, pos, 1, speed, 2 + 0.1 * Math.random());

        // a little bit of pain: shorten the shield and get-up timers
        if (alarm[6] > 0) {
            // For example, 150 ticks to reshield minus a 5-damage hit gives 130. The floor of 1
            // keeps the alarm pending.
            alarm[6] = (short) (int) Math.max(1, alarm[6] - damage*4);
        }
        if (alarm[1] > 0) {
            alarm[1] = (short) (int) Math.max(1, alarm[1] - damage*2);
        }
        if (state == State.FALLEN) {
            setAnim(Anim.FALLENHURT);
        } else {
            setAnim(Anim.IDLEHURT);
        }
        life -= damage;
        // Life of exactly 0 becomes -1 in despawn(), so step() starts the death sequence.
        if (life <= 0) {
            despawn();
        }
        return AttackTarget.Hit.TRUE;
    }

    private void fall() {
        setState(State.FALLEN);
        Audio.play("glass0", pos, 1, speed, 1.0);
        LineSpark l = new LineSpark(pos.clone(), V3D.ZERO, shieldRadius * 1.5, 100, 20);
        l.endPointColor = GFX.RED;
    }
    /** Whether this collides with some other collider or not. */
    @Override
    public boolean canCollideWith(SphereEntity other) {
        for (final AuxTarget t : legs) {
            if (t == other) {
                return false;
            }
        }
        return true;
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
    public boolean isHostile() {
        return true;
    }

    @Override
    public void despawn() {
        // An already negative life is left as it is, so the death countdown is not restarted.
        if (life >= 0) {
            life = -1;
        }
    }

    @Override
    public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse,
        double multiplicator) {
        // The source and cause are dropped, and the crab itself is passed on as the cause.
        return hit(this, damage, impulse, multiplicator);
    }

    @Override
    public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
        return getLife();
    }

    @Override
    public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
        return getMaxLife();
    }

    @Override
    public void collide(Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal,
        V3D referenceNormal, double spin, double referenceRadius, double friction,
        int soundParam, byte topologyLevel, byte passIndex) {
        // The crab body also ignores contact with its own shield sphere.
        if (geometry != shield) {
            super.collide(geometry, atPos, referencePoint, referenceSpeed, normal,
                referenceNormal, spin, referenceRadius, friction, soundParam, topologyLevel, passIndex);
        }
    }

    @Override
    public boolean isHittable(V3D fromPosition) {
        return isTargetable(fromPosition);
    }

    @Override
    public double getTargetSize() {
        // While a shield sphere exists, including while it shrinks, the crab is aimed at as the
        // size of its shield.
        if (shield == null) {
            return super.getTargetSize();
        }
        return shieldRadius;
    }
}
