/*
 * Implements an editor-placeable cactus enemy. Each step while started and alive, it counts a
 * danger timer up as the player comes near, raising a scream's pitch, then grows spikes that
 * damage the player and other targets inside an ellipsoid above its base; its body also blocks
 * them as a rounded cylinder. A hit on its eye target kills it and records its key, so a later
 * start() restores it dead. Body geometry goes to batched render units, which are rebuilt when
 * transformation, detail range, death or spike scale change. The eye is drawn separately, as a
 * model facing the player or as a sprite.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smash;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.Armature;
import graphics.GFX;
import graphics.MatrixStack;
import graphics.Model;

import java.util.List;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.GlobalKeys;
import mechanics.MotionAxis;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.Compass;
import util.V3D;

public class Cactus
extends FreeRotateableImpl
implements Placeable, Scaleable, FreeRotateable, StartResettable, RenderUnitOwner.Mixed, AttackTarget.HitListener, Customizable, YBlob
{
    /**
     * Name of the global counter raised on every kill; in auto mode the spikyness, danger time and
     * danger distance getters all derive their values from it.
     */
    static final String CACTUS_KILL_COUNTER = "cactusKillCounter";
    
    /**
     * Eye height above the base, as a multiple of zScale; at the default scale of 32 this is 36.8
     * units.
     */
    static final float US_EYE_ZOFFSET = 1.15f;
    /**
     * Body radius as a multiple of the scales, used for the target search box, the collision
     * cylinder and the spike ellipsoid.
     */
    static final float US_RADIUS = 1.4f;
    
    static final Model MODEL_DEAD = StaticModel.procureStaticModel("cactusDead.obj");
    static final Model MODEL_LOWPOLY = StaticModel.procureStaticModel("cactusLowPoly.obj");
    static final Model MODEL_EYE = Model.getUnusedInstance("finalPlantEye.obj", null, "cactuseye.mtl", true);
    
    static public enum Parameters
    {
        DANGER_TIME,
        DANGER_DISTANCE,
        SPIKYNESS,
        AUTO
    };
    
    /**
     * One armature shared by every instance, set up in the static block; each cactus poses its
     * Scaler bone before updating its own model from it.
     */
    static Armature ARMATURE;
    Model model;
    
    boolean started = false;
    boolean dead = false;
    boolean hidden = false;
    boolean detail;
    
    boolean auto;
    /**
     * Steps spent with the player in range, counted up to the danger time and reset to 0 when the
     * player leaves.
     */
    short danger = 0;
    float zScale;
    short dangerTime = 30;
    float dangerDistance = 160;
    short spikyness = 1;
    /**
     * Spike scale of the previous step, kept so rendering can interpolate between it and
     * spikeScale.
     */
    float lastSpikeScale = 1;
    float spikeScale = 1;
    /**
     * Spike scale the armature was last posed with; the model is re-posed only when the
     * interpolated value differs from it.
     */
    float lastComputedSpikeScale = 1;
    
    RenderUnit[] renderUnits = null;
    boolean renderUnitsOutdated = true;
    
    /**
     * Hittable target placed at the eye; hits on it reach this class through the hit listener.
     */
    AuxTarget myTarget = null;
    MotionAxis motionAxis = MotionAxis.NONE;
    
    public Cactus(V3D pos)
    {
        super(pos, Integer.MAX_VALUE - 11);
        
        tex = GFX.spr("evilEyeSprite2");
        
        xScale = 32;
        yScale = xScale;
        zScale = xScale;
        
        validateModel();
    }
    
    @Override
    public void revive()
    {
        super.revive();
        validateModel();
    }
    
    /**
     * Takes a free model instance bound to the shared armature; the constructor and revive() call
     * it, and destroy() gives the instance back.
     */
    private void validateModel()
    {
        if (model == null)
            model = Model.getUnusedInstance("cactus.obj", ARMATURE, null, true);
    }
    
    @Override
    public void destroy()
    {
        super.destroy();
        invalidateModel();
        invalidateRenderUnits();
    }
    
    private void invalidateModel()
    {
        // Clearing isInUse returns the instance to the pool that getUnusedInstance draws from.
        if (model != null)
            model.isInUse = false;
        model = null;
    }
    
    private void invalidateRenderUnits()
    {
        if (renderUnits != null)
        {
            // renderUnitsOutdated is set again so the next validation builds fresh units through
            // the batcher.
            RenderUnit.destroy(renderUnits);
            renderUnits = null;
            renderUnitsOutdated = true;
        }
    }
    
    private void invalidateTarget()
    {
        if (myTarget != null)
        {
            myTarget.destroy();
            myTarget = null;
        }
    }
    
    @Override
    protected void transformationChangedExt(byte mask)
    {
        // A change in any of the three low mask bits forces the render units to be rebuilt with
        // the new matrix.
        if ((mask & 7) != 0)
            renderUnitsOutdated = true;
    }
    
    @Override
    protected void forceEagerEvaluationExt()
    {
        validateRenderUnits();
    }
    
    @Override
    public void setScale(float xScale, float yScale, float zScale)
    {
        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = zScale;
    }
    
    @Override
    public float getZScale()
    {
        return zScale;
    }
    
    @Override
    public String getKey()
    {
        // Unique across maps: the map name plus the entity name, stored in the yBlob keyset on
        // death.
        return World.me.getCurrentMapData().name + "_" + getName();
    }
    
    @Override
    public void start()
    {
        started = true;
        
        // A cactus whose key was recorded by a former kill starts dead.
        setDead(GlobalKeys.hasKey(Blob.yBlobKeyset(), getKey()));
        
        setVisible(!isHidden());
        
        if (visible && !dead)
            validateTarget();
    }
    
    private V3D eyePos()
    {
        // Offset along the local z axis, so it follows the cactus's rotation.
        return pos.clone().add(z, zScale * US_EYE_ZOFFSET);
    }
    
    private void eyePos(V3D v)
    {
        v.set(pos).add(z, zScale * US_EYE_ZOFFSET);
    }
    
    /**
     * Dead and alive cacti use different models, so the render units are dropped only on an actual
     * change.
     */
    private void setDead(boolean dead)
    {
        if (this.dead != dead)
        {
            invalidateRenderUnits();
            this.dead = dead;
        }
    }
    
    @Override
    public void reset()
    {
        // Returns the cactus to its pre-start state; lastSpikeScale catches up on the next
        // beginStep.
        hidden = false;
        started = false;
        danger = 0;
        spikeScale = 1;
        
        setVisible(true);
        setDead(false);
        invalidateTarget();
    }
    
    @Override
    public void beginStep()
    {
        // Saved before the step changes spikeScale, so validateRenderUnits can blend the two with
        // Scene.interp.
        lastSpikeScale = spikeScale;
        super.beginStep();
    }
    
    @Override
    public void step()
    {
        // Before start() the cactus stays visible regardless of its hidden state.
        if (started)
            setVisible(!isHidden());
        
        super.step();
        
        // Crossing the detail range swaps between the armature model and the low-poly model, so
        // units are rebuilt; a dead cactus keeps MODEL_DEAD either way.
        if (World.me.isInDetailRange(pos))
        {
            if (!detail)
            {
                if (!dead)
                    invalidateRenderUnits();
                detail = true;
            }
        }
        else if (detail)
        {
            if (!dead)
                invalidateRenderUnits();
            detail = false;
        }
        
        // Keeps the eye target on the eye and moving with the cactus.
        if (myTarget != null)
        {
            myTarget.speed.set(speed);
            eyePos(myTarget.pos);
        }
        
        if (started && !dead)
        {
            short dangerTime = getDangerTime();
            float dangerDistance = getDangerDistance();
            
            // Hysteresis of 16 units: with dangerDistance 160 the timer starts below 144 and stops
            // only beyond 176; squared distances are compared.
            if (Player.me.pos.sqDistance(pos) < Calc.sq(dangerDistance + (danger > 0 ? 16 : -16)))
            {
                if (danger < dangerTime)
                {
                    // The scream starts on the first step only, and its speed rises from 0.5
                    // towards 1.5 as danger grows.
                    if (danger == 0)
                        Audio.play("scream1", pos, 0.1, speed, 0.5);
                    
                    ++danger;
                    
                    // At full danger the scream gives way to the knife sound, and danger then
                    // stays at dangerTime while the player remains near.
                    if (danger >= dangerTime)
                    {
                        Audio.stop("scream1");
                        Audio.play("knife2", pos, 0.4, speed, 1.45 + Math.random() * 0.1);
                    }
                    else
                        Audio.getClip("scream1").setSpeed(speed, 0.5 + (double)danger / (double)dangerTime);
                }
            }
            else if (danger > 0)
            {
                // The knife1 sound plays only if the spikes were fully armed; in every case the
                // timer starts over.
                Audio.stop("scream1");
                
                if (danger >= dangerTime)
                    Audio.play("knife1", pos, 0.4, speed, 1.95 + Math.random() * 0.1);
                danger = 0;
            }
            
            SphereEntity e = Player.me;
            
            // Targets inside a box of half-extents 1.4 times each scale around the base, e.g. 44.8
            // units at scale 32.
            List<SphereEntity> others = AttackTarget.getTargetsInCuboid(pos.x(), pos.y(), pos.z(), xScale * US_RADIUS, yScale * US_RADIUS, zScale * US_RADIUS, pos, true);
            
            // 65536 is 256 squared, so the player is processed only within 256 units unless other
            // targets are nearby.
            if (!others.isEmpty() || pos.sqDistance(Player.me.pos) < 65536)
            {
                int i = 0;
                V3D midPos = pos.clone().add(z, zScale * US_RADIUS / 2);
                V3D eyePos = eyePos();
                
                // the player is handled first, then every other target nearby
                while (true)
                {
                    // The cactus's own eye target is excluded so it neither spikes nor collides
                    // with itself.
                    if (e != myTarget)
                    {
                        if (spikeScale > 1)
                        {
                            V3D offset = e.pos.clone().sub(pos);
                            // The offset is scaled per axis by the spiked radius plus half the
                            // entity radius, so dd below 1 means inside the spike ellipsoid.
                            double dz = offset.dot(z) / (zScale * US_RADIUS * spikeScale + e.radius / 2);
                            
                            double dd;
                            
                            // Only the upper half of the ellipsoid can hurt.
                            if (dz > 0)
                            {
                                double dx = offset.dot(x) / (xScale * US_RADIUS * spikeScale + e.radius / 2);
                                double dy = offset.dot(y) / (yScale * US_RADIUS * spikeScale + e.radius / 2);
                                dd = Calc.sqDist(dx, dy, dz);
                                
                                if (dd > 0 && dd < 1)
                                {
                                    dd = Math.sqrt(dd);
                                    // dz/dd is the cosine from the vertical axis in scaled space;
                                    // below 0.9 excludes a cone of about 26 degrees straight
                                    // above, where no spikes point.
                                    if ((dz / dd) < 0.9)
                                    {
                                        // Entities that are not AttackTarget.Target are treated as
                                        // the player, who is skipped while invulnerable.
                                        if (e instanceof AttackTarget.Target)
                                        {
                                            ((AttackTarget.Target)e).hit(this, 10, offset.normalize(), 16);
                                            new Smash(e.pos, GFX.RED, 10);
                                        }
                                        else
                                        {
                                            if (!((Player)e).isInvulnerable())
                                            {
                                                ((Player)e).hit(10, offset.normalize(), 16);
                                                new Smash(e.pos, GFX.RED, 10);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        
                        // The body blocks the entity as a rounded cylinder from half the body
                        // radius up to the eye, whether or not spikes are out.
                        e.collisionRoundedCylinder(this, e.pos, midPos, speed, (xScale + yScale) * US_RADIUS / 2,
                                eyePos, speed, (xScale + yScale) * 0.225, 0, -1, true, (byte)-1);
                    }
                    
                    // i indexes the next entry of others; the loop ends once the player and every
                    // found target have been handled.
                    if (i >= others.size())
                        break;
                    
                    e = others.get(i);
                    ++i;
                }
            }
            
            // At full danger spikes grow by half the spikyness per step up to 1 + spikyness
            // (spikyness 2: 1, 2, 3); otherwise the excess is halved minus 0.05 and clamped at 0
            // (from 3: 1.95, 1.425, 1.1625, 1.03125, 1).
            if (danger >= dangerTime)
            {
                short spikey = getSpikyness();
                spikeScale = Math.min(1 + spikey, spikeScale + spikey / 2f);
            }
            else
                spikeScale = 1 + Math.max(0, (spikeScale - 1) / 2 - 0.05f);
        }
    }
    
    public short getSpikyness()
    {
        if (auto)
        {
            int v = GlobalKeys.getCounterValue(CACTUS_KILL_COUNTER);
            // Integer division: kill counts 0 to 6 give 2, 7 to 13 give 3, 14 or more give 4.
            return (short)Calc.limit(2 + v / 7, 2, 4);
        }
        else
            return spikyness;
    }
    
    public short getDangerTime()
    {
        if (auto)
        {
            int v = GlobalKeys.getCounterValue(CACTUS_KILL_COUNTER);
            // Fewer kills give more warning time: 0 kills give 13 + 15 + 5 = 33 steps, 5 kills 13
            // + 3 + 5 = 21, 19 kills truncate to 13.
            return (short)(13 + 15 / (1 + v * 0.8) + Calc.limit(19 - v, 0, 5));
        }
        else
            return dangerTime;
    }
    
    public float getDangerDistance()
    {
        if (auto)
        {
            int v = GlobalKeys.getCounterValue(CACTUS_KILL_COUNTER);
            // The fourth root of the clamped kill count scaled to 0..1 widens range quickly at
            // first: 0 kills give 300 units, 19 or more give 900.
            return (float)(300 + 600 * Math.pow(Calc.limit(v, 0.0, 19.0) / 19.0, 0.25));
        }
        else
            return dangerDistance;
    }
    
    private void setVisible(boolean b)
    {
        if (visible != b)
        {
            visible = b;
            
            // Render units exist only after the first validation, so they may be missing here.
            if (renderUnits != null)
                RenderUnit.setEnabled(renderUnits, visible);
            
            // Hiding removes the eye target so the cactus cannot be hit; showing a living cactus
            // restores it.
            if (!b)
                invalidateTarget();
            else if (!dead)
                validateTarget();
        }
    }
    
    private void validateTarget()
    {
        if (myTarget == null)
        {
            myTarget = new AuxTarget(eyePos(), this, 3, true, false);
            myTarget.setHitListener(this);
        }
    }
    
    private void validateRenderUnits()
    {
        // A moving cactus has a new matrix every call, so its units are always refreshed.
        if (!speed.isZero())
            renderUnitsOutdated = true;
        
        if (detail && !dead)
        {
            // The spike scale is blended between the last and current step for smooth drawing
            // between steps.
            float ss = lastSpikeScale * (1 - Scene.interp) + spikeScale * Scene.interp;
            
            if (ss != lastComputedSpikeScale)
            {
                // The shared armature is posed with this cactus's scale before its own model is
                // updated from it.
                ARMATURE.getBone("Scaler").scale = ss;
                ARMATURE.getBone("Scaler").compute(0, 1, false, false);
                model.updateToArmature();
                lastComputedSpikeScale = ss;
                renderUnitsOutdated = true;
            }
        }
        
        if (renderUnitsOutdated)
        {
            MatrixStack mat = new MatrixStack(1, "CactusMat");
            mat.set(transformationMatrix);
            mat.scalef(xScale, yScale, zScale);
            Model m;
            
            // Priority: dead model, then the posed detail model, then the low-poly model.
            if (dead)
                m = MODEL_DEAD;
            else if (detail)
                m = model;
            else
                m = MODEL_LOWPOLY;
            
            // The first call registers the units with the batcher; later calls only update matrix
            // and face materials in place.
            if (renderUnits == null)
                renderUnits = OpaqueGeometryBatcher.me.putModel(this, m, visible, mat, null);
            else
                RenderUnit.setTransformation(renderUnits, mat, null, m.getFaceMaterials(), null);
            
            renderUnitsOutdated = false;
        }
    }
    
    @Override
    public void renderBatchlessGeometry()
    {
        if (!dead)
        {
            // The eye base is read from the transformation matrix starting at element 12 rather
            // than from pos.
            V3D eyePos = new V3D(transformationMatrix, 12).add(z, zScale * US_EYE_ZOFFSET);
            
            short dangerTime = getDangerTime();
            
            // While charging, the eye rises by up to 0.2 zScale and jitters horizontally by up to
            // a quarter of the scale, both growing with danger.
            if (danger > 0 && danger < dangerTime)
            {
                double d = (double)danger / (double)dangerTime;
                
                eyePos.add(z, d * 0.2 * zScale);
                eyePos.add(x, d * 0.5 * xScale * (Math.random() - 0.5));
                eyePos.add(y, d * 0.5 * yScale * (Math.random() - 0.5));
            }
            
            if (detail)
            {
                GL2 gl = GFX.gl;
                
                gl.glPushMatrix();
                
                // Heading and pitch from eye to player turn the eye model toward the player; the
                // rotations convert radians to degrees.
                double hDir = Calc.dir(eyePos.x(), eyePos.y(), Player.me.pos.x(), Player.me.pos.y());
                double hDist = Calc.dist(eyePos.x(), eyePos.y(), Player.me.pos.x(), Player.me.pos.y());
                double vDir = Calc.dir(0, eyePos.z(), hDist, Player.me.pos.z());
                
                final float S = 0.45f * xScale;
                
                gl.glTranslated(eyePos.x(), eyePos.y(), eyePos.z());
                gl.glRotated(hDir * 57.295780181884766, 0, 0, -1);
                gl.glRotated(-90 - vDir * 57.295780181884766, 0, -1, 0);
                gl.glScalef(S, S, S);
                MODEL_EYE.render();
                
                gl.glPopMatrix();
            }
            else
            {
                // Dividing by the texture width makes the sprite 0.9 xScale wide whatever its size
                // in pixels.
                final float S = 0.9f * xScale / tex.width;
                PointSpriteRenderer.me.put3D(eyePos, 0, tex, 0, color, Compass.CENTER, S, S, 0);
            }
        }
    }
    
    @Override
    public void render()
    {
        forceEagerEvaluation();
        renderBatchlessGeometry();
    }
    
    @Override
    public boolean useBatchedRendering()
    {
        return true;
    }
    
    @Override
    public RenderUnit[] getRenderUnits()
    {
        forceEagerEvaluation();
        return renderUnits;
    }
    
    @Override
    public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator)
    {
        // Only a living, unhidden cactus can die; any other hit reports FALSE.
        if (!dead && !isHidden())
        {
            setDead(true);
            
            Audio.update("scream1", pos, 0.4, speed, 1.5);
            new Explosion(eyePos(), 3, true);
            // pos is briefly moved to the eye so the collect effect starts from there, then put
            // back.
            V3D tmp = pos.clone();
            eyePos(pos);
            Blob.blobXCollectFX(this, Player.me);
            pos = tmp;
            
            // Recording the key makes start() restore this cactus dead; the kill counter drives
            // the auto parameters of all cacti.
            GlobalKeys.incrementCounter(Blob.yBlobCounter(), getValue());
            GlobalKeys.incrementCounter(CACTUS_KILL_COUNTER, 1);
            GlobalKeys.addKey(Blob.yBlobKeyset(), getKey());
            
            invalidateTarget();
            
            return AttackTarget.Hit.TRUE;
        }
        return AttackTarget.Hit.FALSE;
    }
    
    @Override
    public <T extends SphereEntity & AttackTarget.Target> float getLife(T source)
    {
        // With life 1 any accepted hit is lethal.
        return 1;
    }
    
    @Override
    public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source)
    {
        return 1;
    }
    
    @Override
    public void setParameterValue(Enum<?> propertyName, Object value)
        throws Operation.OperationFailedException
    {
        // Each value must be the boxed type of its parameter, or the cast throws
        // ClassCastException.
        switch ((Parameters)propertyName)
        {
        case AUTO:
            auto = (Boolean)value;
            break;
            
        case DANGER_TIME:
            dangerTime = (Short)value;
            break;
            
        case DANGER_DISTANCE:
            dangerDistance = (Float)value;
            break;
        
        case SPIKYNESS:
            spikyness = (Short)value;
            break;
        
        default: break;
        }
    }
    
    @Override
    public Object getParameterValue(Enum<?> propertyName)
    {
        switch ((Parameters)propertyName)
        {
        case AUTO:
            return auto;
            
        case DANGER_TIME:
            return dangerTime;
            
        case DANGER_DISTANCE:
            return dangerDistance;
            
        case SPIKYNESS:
            return spikyness;
            
        default: return null;
        }
    }
    
    @Override
    public boolean isParameterEnabled(Enum<?> propertyName)
    {
        // In auto mode only the AUTO switch stays editable, since the getters ignore the stored
        // values.
        if (propertyName != Parameters.AUTO && auto)
            return false;
        
        return true;
    }
    
    @Override
    public Enum<?>[] getParameterNames()
    {
        return Parameters.values();
    }
    
    @Override
    public void setMotionAxis(MotionAxis newMotionAxis)
    {
        motionAxis = newMotionAxis;
    }
    
    @Override
    public MotionAxis getMotionAxis()
    {
        return motionAxis;
    }
    
    @Override
    public double getMinimumX()
    {
        // Each axis is padded by the sum of all three scales, e.g. 96 units at scale 32, giving a
        // cube around the base.
        return pos.x() - xScale - yScale - zScale;
    }
    
    @Override
    public double getMinimumY()
    {
        return pos.y() - xScale - yScale - zScale;
    }
    
    @Override
    public double getMinimumZ()
    {
        return pos.z() - xScale - yScale - zScale;
    }
    
    @Override
    public double getMaximumX()
    {
        return pos.x() + xScale + yScale + zScale;
    }
    
    @Override
    public double getMaximumY()
    {
        return pos.y() + xScale + yScale + zScale;
    }
    
    @Override
    public double getMaximumZ()
    {
        return pos.z() + xScale + yScale + zScale;
    }
    
    @Override
    public int getValue()
    {
        return 1;
    }
    
    @Override
    public void hide()
    {
        hidden = true;
    }
    
    @Override
    public void show()
    {
        hidden = false;
    }
    
    @Override
    public boolean isDetectable()
    {
        return !isHidden();
    }
    
    @Override
    public boolean isHidden()
    {
        // The cactus counts as hidden when the world's roots are invulnerable or when hide() was
        // called.
        if (!World.me.getRootsInvulnerable() && !hidden)
            return false;
        return true;
    }
    
    static
    {
        ARMATURE = Armature.get("cactus.bvh");
        // If the armature is already held elsewhere, the class takes a soft copy, so its spike
        // posing works on an instance of its own.
        if (ARMATURE.isInUse)
            ARMATURE = ARMATURE.softCopy();
        ARMATURE.isInUse = true;
    }
}
