package game;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.Model;
import java.util.ArrayList;
import mechanics.AbstractWorld;
import mechanics.IncrementalCollisionListener;
import mechanics.PonyBVH;
import mechanics.PonyData;
import mechanics.PonyQuirk;
import mechanics.TearDeformer;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public abstract class Pony extends SphereEntity implements LightUser,
        ThreePassCollisionListener, IncrementalCollisionListener,
        PreRenderer.PreRenderListener {

    /**
     * Ordinals map directly to expression frames via START_FRAME_MOODS + ordinal(). Append new
     * moods at the end; reordering or inserting changes which frame every later mood shows.
     */
    public enum Mood {
        HAPPY,
        NEUTRAL,
        AGGRAVATED,
        AGGRESSIVE,
        HURT,
        SMUG,
        TIRED, COOL, BUMMED, CONFUSED, PLEASED, SURPRISED, WORRIED,
        DRUGGED,
        NEUTRALCLOSED, PAINSTING, GUSSMILE,
        ARTYMOOD, DAZED, PAINSTINGCLOSED, DISGUSTED,
        MELINDASCARED,
        URDSMILE, MELINDACRY, URDSAD,
        URDSERIOUS, BROODING, MELINDAFURY, MELINDAFURYPANT,
        SMIRK1, SMIRK2,
        MELINDAQUESTION
    }

    public static final int START_FRAME_MOODS = PonyBVH.PONY_BVH.getOffset(2);

    public static float FLAP_GAUGE_MAX;
    public static short DASH_GAUGE_MAX;

    public float crying = 0.0F;

    public int infiniteFlap = 0;

    protected V3D lastGndZ;
    public V3D vX;
    public V3D vY;
    public V3D vZ;
    protected V3D autoTurnDetectVX;
    protected V3D lastVX;

    protected PonyData appearance;
    public float interp;
    public float wingInterp;

    protected float sideSkidFader = 0.0F;
    protected V3D c5;
    protected double[] dirChangeQueue;
    protected int dirPointer = 0;

    public float wingExtend;
    public float rollTime;

    protected float dodgeGauge;

    protected final AbstractWorld world;

    protected V3D targetVector;

    public float lastGnd;
    protected V3D lastGndSpeed = new V3D();

    protected byte sonancyPriority;


    protected boolean attackHold, dodgeHold;
    protected int attackNum, dodgeNum;

    public Armature armature;
    public Armature wingArmature;
    protected TearDeformer tears;

    protected ArrayList<Model> accessoryModels = new ArrayList<>();
    protected ArrayList<Model> accessoryModelsE = new ArrayList<>();
    protected ArrayList<BlendMode> accessoryBlendModes = new ArrayList<>();

    protected Bone hip, crossBack, back, neck, master;
    protected Bone shoulderL, shoulderR, headExt, wingL, wingR, wingNull;

    protected short lastAttackEndTimer, lastGroundContactTimer;
    public short dashTimer;
    protected boolean idle;
    protected int state;
    public float frame, lastFrame, airRunFrame, airRunIntensity, wingFrame;
    protected boolean flapping;
    protected float flapAccelerator;
    public float flapGauge;
    public float blinkTimer;
    public int deadTimer;
    public short tailTimer;
    public Mood currentMood = Mood.NEUTRAL;
    public float nextMoodMultiplier;
    public Mood nextMood = null;
    public boolean mirror;

    protected float wasTurning;
    protected int dashLight = -1;

    protected double preBlah;
    public double blah;


    protected void dashGaugeRecharged() {
        dashTimer = DASH_GAUGE_MAX;
    }

    /**
     * A null is stored in accessoryModelsE when no outline copy is made, which keeps all three
     * lists the same length.
     */
    public void addAccessory(Model m, BlendMode bm, boolean outline) {
        accessoryModels.add(m);
        accessoryBlendModes.add(bm);
        if (appearance.renderOutlines && outline) {
            Model ame = m.softCopy(armature, null, false);
            ame.isInUse = true;
            ame.useMaterials = false;
            accessoryModelsE.add(ame);
        }
        else accessoryModelsE.add(null);
    }

    /**
     * The three accessory lists are parallel by index, so the same index is removed from each.
     * Removing while iterating is only done right before returning, and only the first match is
     * removed.
     */
    public boolean removeAccessory(String modelName) {
        int i = 0;
        for (Model am : accessoryModels) {
            if (am.fname.equals(modelName)) {
                accessoryModels.remove(i);
                am.isInUse = false;
                Model ame = accessoryModelsE.remove(i);
                if (ame != null) {
                    ame.isInUse = false;
                }
                accessoryBlendModes.remove(i);
                return true;
            }
            i++;
        }
        return false;
    }

    public void clearAccessories() {
        for (int i = 0; i < accessoryModels.size(); i++) {
            Model am = accessoryModels.get(i);
            if (am != null) {
                am.isInUse = false;
            }
            Model ame = accessoryModelsE.get(i);
            if (ame != null){
                ame.isInUse = false;
            }
        }
        accessoryModels.clear();
        accessoryModelsE.clear();
        accessoryBlendModes.clear();
    }

    public void setAccessory(Model m) {
        clearAccessories();
        if (m != null) {
            addAccessory(m, null, true);
        }
    }

    public void resetAccessory() {
        clearAccessories();
        addDefaultAccessory();
    }

    protected void addDefaultAccessory() {
        if (appearance.accessoryModel != null) {
            Model am = Model.getUnusedInstance(
                    appearance.accessoryModel,
                    armature,
                    appearance.accessoryMTL,
                    true);
            BlendMode abm = appearance.quirks.contains(PonyQuirk.ADDITIVE_BLENDING_ACCESSORY) ? BlendMode.ADD : null;
            // Additive-blended default accessories get no outline copy.
            addAccessory(am, abm, abm == null);
        }
        for (int i = 0; i < appearance.additionalAccessoryModels.length; i++) {
            String fname = appearance.additionalAccessoryModels[i];
            // The MTL array may be shorter than the model array; models past its end get a null
            // material name.
            String mtlName = i < appearance.additionalAccessoryMTLs.length ? appearance.additionalAccessoryMTLs[i] : null;
            Model am = Model.getUnusedInstance(fname, armature, mtlName, true);
            addAccessory(am, BlendMode.NORMAL, true);
        }
    }

    protected void setDashLight() {
        float s;
        if (dashTimer < 9) {
            s = 0;
        }
        else {
            // For dashTimer 9 this gives full brightness, for 14 about 0.55, and from 20 on it
            // gives 0. Below 9 the light is off.
            s = Calc.limit(1 - (dashTimer - 9) / 11f, 0, 1);
        }
        float[] c = {s, s, s, 1f};
        GFX.setLightColor(dashLight, this, c);
        // Since 10e-4 is 1e-3, the linear term is 1.5e-3 and the quadratic term is 2.1e-5.
        GFX.setLightAttenuation(dashLight, this, 0.3f, 1.5f * 10e-4f, 2.1f * 10e-6f);
    }

    protected void resetAttackControls() {
        if (attackNum > 0) {
            attackNum = 0;
        }
        if (dodgeNum > 0) {
            dodgeNum = 0;
        }
        attackHold = false;
        dodgeHold = false;
    }

    public V3D getRestSpeed() {
        if (isInWater()) {
            return V3D.ZERO;
        }
        else {
            if (!isInAir() && gnd != 0) {
                return restSpeed;
            }
            else {
                return world.wind(pos);
            }
        }
    }

    protected void stepAutoTURN() {
        if (!canAutoTurn()) return;
        if (idle && !isInAir() && state != 11) {
            // autoTurnDetectVX is reset to vX on every counters update, so this measures the
            // heading change since then. Clearing idle makes this fire at most once per idle
            // spell.
            double diff = vX.angle(autoTurnDetectVX);
            if (diff > Calc.toRad(30)) {
                idle = false;
                mirror = Math.signum(vX.clone().sub(autoTurnDetectVX).dot(vY)) < 0;
                vX.set(autoTurnDetectVX);
                // Rebuilds an orthogonal basis around vZ with the new forward direction.
                vY.setCross(vZ, vX).normalize();
                vX.setCross(vY, vZ);

                V3D resultDir = speed.clone().sub(getRestSpeed()).normalize().add(targetVector);
                // Removes the component along z; this assumes z has unit length.
                resultDir.add(z, -z.dot(resultDir));
                double rdiff = resultDir.angle(autoTurnDetectVX);

                if (rdiff < Calc.toRad(80)) {
                    setState(3);
                }
                else if (rdiff > Calc.toRad(150)) {
                    setState(13);
                }
                else
                    setState(14);
            }
        }
    }


    protected void stepCountersUpdate() {
        if (state == 21) deadTimer++;
        // These counters saturate at Short.MAX_VALUE instead of wrapping negative.
        if (lastAttackEndTimer < Short.MAX_VALUE) lastAttackEndTimer++;
        if (lastGroundContactTimer < Short.MAX_VALUE) lastGroundContactTimer++;

        if (rollTime > -90) rollTime--;

        if (infiniteFlap > 0) {
            infiniteFlap--;
        }

        if (isTurning(true)) {
            wasTurning = 1;
        }
        else if (wasTurning > 0) wasTurning -= 1/30f;
        else wasTurning = 0;

        normalLog = 0;

        // ring buffer of per-step sideways direction changes
        dirChangeQueue[dirPointer] = 0.5 * c5.set(vX).sub(lastVX).dot(vY);
        dirPointer++;
        if (dirPointer >= dirChangeQueue.length) {
            dirPointer -= dirChangeQueue.length;
        }

        tailTimer--;
        if (tailTimer < 0) {
            // Refills by a random 120 to 360 steps.
            tailTimer = (short) (tailTimer + (120 + (float) (Math.random() * 240)));
        }

        blinkTimer--;
        if (blinkTimer < 0) {
            // Refills by a random 75 to 150 steps.
            blinkTimer += 75 + (float) (Math.random() * 75);
        }

        lastFrame = frame;

        // Ground values are snapshotted before gnd decays. gnd drops 0.1 per step, so a value of 1
        // runs out after 10 steps.
        lastGnd = gnd;
        lastGndSpeed.set(speed);
        lastGndZ.set(z);
        if (gnd > 0) gnd -= 0.1;
        else gnd = 0;

        // Each step starts at the lowest priority, so any sound this step can claim it.
        sonancyPriority = Byte.MIN_VALUE;

        autoTurnDetectVX.set(vX);

        // The dodge gauge refills 1 per step while rollTime is at or below 0, and is capped at 16.
        if (dodgeGauge < 16) {
            if (rollTime <= 0)
                dodgeGauge += 1;
        }
        else dodgeGauge = 16;
        if (flapGauge < FLAP_GAUGE_MAX && !flapping) {
            // Recharge speeds up the longer it runs. The accelerator grows 1/120 per step, so
            // after 10 steps the gauge gains about 0.0069 per step.
            flapAccelerator += (1 / 60f) * 0.5;
            flapGauge += flapAccelerator * 1f / 12f;
            if (flapGauge > FLAP_GAUGE_MAX) flapGauge = FLAP_GAUGE_MAX;
        }

        playSkidSound(true);
    }

    protected void modelWingUpdate(boolean step) {
        double relSp = getRelativeSpeed();

        if (tears != null) {
            if (crying > 0) {
                tears.update(((float) gameState.getSixtystage()) / 30f, crying);
                // A tear spawns only on stepping calls when the sixty-step stage is 0.
                if (gameState.getSixtystage() == 0 && step) {
                    tears.spawnTear(this);
                }
            }
        }

        // While frame is exactly 310, the previous post matrix is kept.
        if (frame != 310) master.postMatrix = createPostMatrix();

        if (step) {
            if (state == 8) {
                // In state 8, interp halves its distance to 1 each step (0, 0.5, 0.75, ...).
                // Otherwise it gains 1/12 per step, going from 0 to 1 in 12 steps.
                interp = (interp + 1) / 2;
            }
            else {
                if (interp < 1) {
                    interp += 5 / 60f;
                }
                else interp = 1;
            }

            // In state 10, interp above 0.8 is held at 0.85.
            if (state == 10 && interp > 0.8f) interp = 0.85f;

            if (wingInterp < 1)
                wingInterp += 1 / (state == 8 ? 6f : 12f);
            else wingInterp = 1;

            if (appearance.isTiny()) {
                armature.getBone("Neck").scale = 0.8f;
                armature.getBone("Head").scale = 1.544f;
                armature.getBone("ForeArm.L").scale = 0.9f;
                armature.getBone("ForeArm.R").scale = 0.9f;
                armature.getBone("Foot.L").scale = 0.8f;
                armature.getBone("Foot.R").scale = 0.8f;
                armature.getBone("Toe.L").scale = 1.25f;
                armature.getBone("Toe.R").scale = 1.25f;

                Bone earL = armature.getBone("Ear.L");
                Bone earR = armature.getBone("Ear.R");
                earL.scale = 1.354f;
                earR.scale = 1.354f;

                float earShift = -0.1f;
                earL.usePostOffset = true;
                earL.postOffset = new float[]
                        {earL.units[0][2] * earShift,
                         earL.units[1][2] * earShift,
                         earL.units[2][2] * earShift};
                earR.usePostOffset = true;
                earR.postOffset = new float[]
                        {earR.units[0][2] * earShift,
                         earR.units[1][2] * earShift,
                         earR.units[2][2] * earShift};

                // Scaled by interp, so the hip shift fades in with the pose blend.
                float hipShift = -0.21f * interp;
                hip.usePostOffset = true;
                hip.postOffset = new float[]
                        {crossBack.units[0][1] * hipShift,
                         crossBack.units[1][1] * hipShift,
                         crossBack.units[2][1] * hipShift};
            }
            else if (appearance.isTall()) {
                armature.getBone("Neck").scale = 1.1f;
                armature.getBone("Head").scale = 0.86956525f;
            }
        }

        // The base pose is computed first; every overlay below blends on top of it, so this call
        // must stay first.
        armature.computeFrame((int) frame, interp, mirror);
        if (state == 8) {
            double sg = -speed.dot(gravity.clone().normalize());
            // sg is speed against gravity. With sg = 5, tFrame = 539; with sg = -5, tFrame = 589.
            // The result is clamped to 530..619.
            int tFrame = (int) Calc.limit(559 - sg * (sg > 0 ? 4 : 6), 530, 619);
            // This is interp squared times the square root of forward airspeed / 12. An airspeed
            // of 3 gives 0.5 before the interp factor.
            float f = (float) (interp * interp * Math.pow(Calc.limit(c5
                    .set(speed).sub(world.wind(pos)).dot(vX) / 12.0, 0, 1), 0.5));
            armature.computeFrame(tFrame, f, mirror);
        }
        if (state == 12) {
            // Frames from 681 onward map to overlay frames from 712 onward.
            int tFrame = (int) (712 + frame - 681);
            float f = (float) (interp * interp * Math.pow(Calc.limit(speed.dot(vX) / 8.0 - 0.2, 0, 1), 0.5));
            armature.computeFrame(tFrame, f, mirror);
        }
        if (state == 6) {
            // Loops a 30-frame clip starting at 746. The sign of sideSkidFader picks the mirrored
            // side.
            int tFrame = 746 + Calc.cyclic((int) (frame - 345), 30);
            armature.computeFrame(tFrame, interp * interp * Math.abs(sideSkidFader), sideSkidFader > 0);
        }
        else sideSkidFader = 0;

        if (step) {
            // airRunIntensity rises over 32 steps and falls over 128.
            if (((state == 10 && flapping) || state != 10) && airRunIntensity < 1) {
                airRunIntensity += 1 / 32f;
            }
            else if (airRunIntensity > 0) {
                airRunIntensity -= 1 / 128f;
            }
        }
        if (state == 10 && frame >= 640) {
            double fsp = c5.set(speed).sub(world.wind(pos)).dot(vX);
            fsp -= 7;
            fsp *= airRunIntensity;
            // Forward airspeed above 7, scaled by intensity, fades the overlay in fully at 32
            // units above 7.
            float f = (float) Calc.limit(fsp / 32.0, 0, 1);
            armature.computeFrame((int) airRunFrame, f, mirror);
            if (step) {
                airRunFrame += Math.min(fsp / 19.0, 1.5);
                while (airRunFrame >= 120) airRunFrame -= 30;
            }
        }
        if (state == 5 && frame >= 90 && frame <= 120 && relSp > 10) {
            double d = -accumulateDirChange(12, 0);
            // Weight grows with the accumulated turn and with speed above 10, reaching full speed
            // effect at relSp 13.
            float f = (float) (interp * Math.min(1, 5 * Math.abs(d) * Math.min(1, (relSp - 10) / 3.0)));
            int tFrame;
            // The turn direction, flipped by mirror, picks between the two lean clips.
            if (mirror ^ d > 0) tFrame = 258;
            else tFrame = 227;
            armature.computeFrame((int) (tFrame + frame - 90), f, mirror);
        }

        if (wingArmature != null) computeWingTransform();
    }

    protected void computeWingTransform() {
        boolean jetWings = appearance.quirks.contains(PonyQuirk.JET_WINGS);
        Bone posTarget = jetWings ? hip : neck;

        // At full extension, wing scale is 1.0 for jet wings, 0.7 for tiny ponies and 0.8
        // otherwise. At zero extension it is 0.5.
        float scaleIncr = jetWings ? 0.5f : appearance.isTiny() ? 0.2f : 0.3f;
        wingR.scale = 0.5f + scaleIncr * wingExtend;
        wingL.scale = 0.5f + scaleIncr * wingExtend;

        // Frame 0 position data of both wing roots is overwritten below, so it is saved here and
        // written back at the end.
        float wrX = wingR.getX(0);
        float wrY = wingR.getY(0);
        float wrZ = wingR.getZ(0);
        float wlX = wingL.getX(0);
        float wlY = wingL.getY(0);
        float wlZ = wingL.getZ(0);

        wingNull.copyPostMatrix(back.units);
        if (wingExtend < 0.99) {
            wingNull.setRotationData(0, 0, 0, 0);
            wingNull.setPositionData(0,
                    posTarget.currentPosition[0], posTarget.currentPosition[1], posTarget.currentPosition[2]);
            if (!jetWings) {
                // The wing root follows half of the shoulder's animated displacement from its rest
                // offset.
                wingR.setPositionData(0, wingR.offsetFromParent[0] + (shoulderR.getX((int) frame) - shoulderR.offsetFromParent[0]) / 2,
                        wingR.offsetFromParent[1] + (shoulderR.getY((int) frame) - shoulderR.offsetFromParent[1]) / 2,
                        wingR.offsetFromParent[2] + (shoulderR.getZ((int) frame) - shoulderR.offsetFromParent[2]) / 2);
                wingL.setPositionData(0, wingL.offsetFromParent[0] + (shoulderL.getX((int) frame) - shoulderL.offsetFromParent[0]) / 2,
                        wingL.offsetFromParent[1] + (shoulderL.getY((int) frame) - shoulderL.offsetFromParent[1]) / 2,
                        wingL.offsetFromParent[2] + (shoulderL.getZ((int) frame) - shoulderL.offsetFromParent[2]) / 2);
            }
            wingArmature.computeFrame(0, 1f, mirror);
        }
        // With a partial extension (above 0 and below 0.99), the folded pose is first applied at
        // full weight, and the extended pose is then blended over it with weight wingInterp *
        // wingExtend.
        if (wingExtend > 0) { // YES, BOTH RUN!
            wingNull.copyPostMatrix(master.postMatrix);
            wingNull.setRotationData((int) wingFrame, 0, 0, 0);
            wingNull.setPositionData((int) wingFrame,
                    posTarget.currentPosition[0], posTarget.currentPosition[1], posTarget.currentPosition[2]);
            if (!jetWings) {
                wingR.setPositionData((int) wingFrame, wingR.offsetFromParent[0] + (shoulderR.getX((int) frame) - shoulderR.offsetFromParent[0]) / 2,
                        wingR.offsetFromParent[1] + (shoulderR.getY((int) frame) - shoulderR.offsetFromParent[1]) / 2,
                        wingR.offsetFromParent[2] + (shoulderR.getZ((int) frame) - shoulderR.offsetFromParent[2]) / 2);
                wingL.setPositionData((int) wingFrame, wingL.offsetFromParent[0] + (shoulderL.getX((int) frame) - shoulderL.offsetFromParent[0]) / 2,
                        wingL.offsetFromParent[1] + (shoulderL.getY((int) frame) - shoulderL.offsetFromParent[1]) / 2,
                        wingL.offsetFromParent[2] + (shoulderL.getZ((int) frame) - shoulderL.offsetFromParent[2]) / 2);
            }
            wingArmature.computeFrame((int) wingFrame, wingInterp * wingExtend, mirror);
            if (wingExtend > 0.01 && wingExtend < 0.99) {
                for (int i = 0; i < 6; i++) {
                    // Eases out faster than the main blend: wingExtend 0.5 gives 0.75.
                    float f = 1f - (float) Math.pow(1f - wingExtend, 2);
                    wingArmature.getBone("Wing" + i + "E.R")
                            .compute((int) wingFrame, f, mirror, false);
                    wingArmature.getBone("Wing" + i + "E.L")
                            .compute((int) wingFrame, f, mirror, false);
                }
            }
        }
        // Restores the frame 0 positions saved on entry, so each call starts from the same rest
        // data.
        wingR.setPositionData(0, wrX, wrY, wrZ);
        wingL.setPositionData(0, wlX, wlY, wlZ);
    }

    public void setMood(Mood newMood, boolean hard) {
        if (hard) {
            currentMood = newMood;
            nextMood = null;
            nextMoodMultiplier = 0;
        }
        else {
            // A pending mood that is more than half blended in becomes current before it is
            // replaced, so the face does not snap back. Requesting the mood that is already
            // pending keeps its progress.
            if (nextMood != newMood) {
                if (nextMoodMultiplier > 0.5) {
                    currentMood = nextMood;
                }
                nextMood = newMood;
                nextMoodMultiplier = 0;
            }
        }
    }

    protected void moodUpdate() {
        if (nextMood != null) {
            // Steps to fully blend in: AGGRESSIVE and AGGRAVATED take 3, TIRED 8, PAINSTINGCLOSED
            // 30, all others 15.
            if (nextMood == Mood.AGGRESSIVE || nextMood == Mood.AGGRAVATED)
                nextMoodMultiplier += 1 / 3f;
            else if (nextMood == Mood.TIRED) nextMoodMultiplier += 1 / 8f;
            else if (nextMood == Mood.PAINSTINGCLOSED) nextMoodMultiplier += 1 / 30f;
            else nextMoodMultiplier += 1 / 15f;
            if (nextMoodMultiplier >= 1 || nextMood == currentMood) {
                nextMoodMultiplier = 0;
                currentMood = nextMood;
                nextMood = null;
            }
        }

        if (currentMood != null)
            headExt.compute(START_FRAME_MOODS + currentMood.ordinal(), 1, false, true);
        if (nextMood != null)
            headExt.compute(START_FRAME_MOODS + nextMood.ordinal(), nextMoodMultiplier, false, true);

        // Edits jaw, nose and teeth bone data in place, and only when blah has changed since the
        // last application. The lower teeth follow the jaw, and the upper teeth follow the nose.
        if (blah != preBlah) {
            Bone jaw = armature.getBone("Jaw");
            Bone lowerTeeth = armature.getBone("LowerTeeth");
            float[][] jawMat = Calc.makeEulerMatrix(
                    new float[]{jaw.units[0][0], jaw.units[1][0], jaw.units[2][0]},
                    0.1f * (float) blah);
            Calc.matrixMultiply3OptLast(jawMat, jaw.units);
            Calc.matrixMultiply3OptLast(jawMat, lowerTeeth.units);
            float[] jawOffVec = new float[]{
                    jaw.units[0][2] - jaw.units[0][1],
                    jaw.units[1][2] - jaw.units[1][1],
                    jaw.units[2][2] - jaw.units[2][1]};
            Calc.addOptFirst(jaw.currentPosition, jawOffVec, -0.06f * (float) blah);
            Calc.addOptFirst(lowerTeeth.currentPosition, jawOffVec, -0.06f * (float) blah);

            Bone nose = armature.getBone("Nose");
            Bone upperTeeth = armature.getBone("UpperTeeth");
            float[] noseOffVec = new float[]{
                    nose.units[0][2], nose.units[1][2], nose.units[2][2]};
            Calc.addOptFirst(nose.currentPosition, noseOffVec, 0.03f * (float) blah);
            Calc.addOptFirst(upperTeeth.currentPosition, noseOffVec, 0.03f * (float) blah);

            float[][] noseMat = Calc.makeEulerMatrix(
                    new float[]{nose.units[0][0], nose.units[1][0], nose.units[2][0]},
                    -0.1f * (float) blah);
            Calc.matrixMultiply3OptLast(noseMat, nose.units);
            Calc.matrixMultiply3OptLast(noseMat, upperTeeth.units);

            preBlah = blah;
        }
    }


}
