/*
 * A water wheel entity that turns while a linked River or Waterfall stream crosses it. On each
 * step after start, and only while its world section is active, it scans its links for a stream
 * slice that overlaps the wheel strip and takes a target power from the match. It ramps
 * powerOutput toward that target and passes the resulting spin to the wheel and axle meshes. While
 * fed, it also adds water noise and spray smoke, and it drives a shared metal scrape loop that it
 * joins in start() and leaves in reset(). Editor calls for position, scale, angle and parameters
 * are routed into both meshes, and the axle's orientation is kept tied to the wheel's and to the
 * mirror flag.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import game.environment.VolObjMesh;
import game.environment.World;
import game.particles.Smoke;

import main.Scene;

import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.PN;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

@Linkable.HelpText("Can link to River and Waterfall objects to make the wheel rotate while under their influence.")
public class WaterWheel extends Entity implements Placeable, Scaleable, FixedRotateable, StartResettable, Linkable, Customizable, SharedLoopManager.LoopUpdater
    {
    private static final String METAL_SCRAPE = "metalScrape";
    public static enum Parameters
        {
        SPINUP_TIME,
        SPINDOWN_TIME,
        ROUND_TRIP_TIME,
        MIRROR,
        INTERSECT_Z_OFF
        }

    /**
     * The single entry is the same literal as METAL_SCRAPE, and updateLoop tests clip names
     * against that constant by reference.
     */
    private static final String[] SHARED_LOOPS = { "metalScrape" };
    static
        {
        // This runs once when the class loads, before any instance can join the manager in
        // start().
        SharedLoopManager.me.setThresholds(METAL_SCRAPE, 0.001F, 0.0001F);
        }
    VolObjMesh wheel, axle;
    float zScale;
    V3D x;
    Linkable.LinkState links;
    /**
     * These are step counts for a full ramp: powerOutput moves by 1/spinUp or 1/spinDown per step.
     * With the defaults, going from 0 to 1 takes 150 steps and going from 1 to 0 takes 90.
     */
    short spinUp = 150, spinDown = 90;
    /**
     * At full power getSpin returns 2π/rtt, about 0.2116 with this default.
     */
    float rtt = 29.7F;
    boolean mirror = false;
    float intersectionZOffset = 0.0F;

    // Can range between 0 and 1.
    float powerOutput = 0;
    /**
     * Stays false until the first active step after start or reset, so that step snaps power to
     * its target instead of ramping.
     */
    boolean started, firstStep;

    public WaterWheel(V3D pos, @PN("scale") float scale)
        {
        super(pos, 2147483636);
        xScale = scale;
        yScale = scale;
        zScale = scale;
        // Each mesh gets its own clone of pos, and transformationChanged copies later moves into
        // both.
        wheel = new VolObjMesh(pos.clone(), "waterWheel.obj", null, "waterWheelCollisions.obj", scale, null, MotionAxis.NONE, false);
        wheel.setObstruction(Obstruction.IGNORE);
        wheel.setMixinParent(this);
        axle = new VolObjMesh(pos.clone(), "waterWheelAxle.obj", null, null, scale, null, MotionAxis.NONE, false);
        axle.setMixinParent(this);
        links = new Linkable.LinkState(this);
        // Tracks the wheel's in-plane x direction. It measures stream offsets across the wheel and
        // is the vector passed to setSpin.
        x = V3D.X.clone();
        }

    public void transformationChanged(byte mask)
        {
        // Only the low three bits (position, scale, angle) are handled, and nothing happens if
        // none is set.
        mask &= 7;
        if(mask != 0)
            {
            // position
            if((mask & 1) != 0)
                {
                wheel.pos.set(pos);
                axle.pos.set(pos);
                }
            // scale
            if((mask & 2) != 0)
                {
                wheel.setScale(xScale, yScale, zScale);
                axle.setScale(xScale, yScale, zScale);
                }
            // angle
            if((mask & 4) != 0)
                {
                // angle increases clockwise rotation. Axis is <0,0,1>
                // i.e. coming out of the screen, so clockwise ends up being in those -x -y quadrants
                double h = Math.cos(angle), v = -Math.sin(angle);
                // For example, angle π/2 gives h = 0 and v = -1, so x becomes <0,-1,0>.
                x.set(h, v, 0);
                wheel.getXVector().set(h, v, 0);
                wheel.getYVector().set(-v, h, 0); // <0,0,1> x <h,v,0> = <-v, h, 0>
                wheel.getZVector().set(0, 0, 1);
                // This must follow the wheel's vector updates, because the axle copies them.
                updateAxleOrientation();
                }
            // Both meshes are notified only after their vectors have been written.
            axle.transformationChanged(mask);
            wheel.transformationChanged(mask);
            }
        }

    private void updateAxleOrientation()
        {
        axle.getXVector().set(wheel.getXVector());
        axle.getYVector().set(wheel.getYVector());
        axle.getZVector().set(wheel.getZVector());
        // Mirroring negates the axle's x and y, which turns it half a revolution about z.
        if(mirror)
            {
            axle.getXVector().reverse();
            axle.getYVector().reverse();
            }
        }

    public void start()
        {
        firstStep = false;
        started = true;
        SharedLoopManager.me.addInstance(this);
        }

    public void reset()
        {
        wheel.setSpin(null, 0);
        axle.setSpin(null, 0);
        powerOutput = 0;
        firstStep = false;
        started = false;
        // reset() zeroes the spin and power and leaves the shared loop, so step() does nothing
        // until start() is called again.
        SharedLoopManager.me.removeInstance(this);
        }

    public void step()
        {
        super.step();
        // Outside a started state or an active section, power and spin stay at their last values.
        if(started && World.me.getSectionMask().overlaps(getSectionMask()))
            {
            float on = 0;
            V3D i0 = null, i1 = null;
            // A matching waterfall ends the scan at full power. A river keeps the highest
            // intensity seen and stops once it reaches 1, while i0 and i1 come from the last
            // matching line.
            for(Linkable l : links)
                {
                if(l instanceof Waterfall)
                    {
                    Waterfall w = (Waterfall)l;
                    if(w.coversZ(pos.z() + intersectionZOffset, zScale) && overlapsStream(w.pos, w.getXScale()))
                        {
                        // i0 and i1 are the ends of the waterfall slice at the wheel's test
                        // height, spread ±xScale along the waterfall's <h,v> direction.
                        i0 = w.pos.clone().z(pos.z() + intersectionZOffset);
                        i1 = i0.clone().mad(w.h, w.v, 0, w.xScale);
                        i0.mad(w.h, w.v, 0, -w.xScale);
                        on = 1;
                        break;
                        }
                    }
                else if(l instanceof River)
                    {
                    River r = (River)l;
                    if(r.lines != null)
                        {
                        r.validateTF();
                        // Walk back from the last river line while the previous line's center is
                        // at or below the wheel's intersection z. The line chosen is the first
                        // one, from the start, whose predecessor lies above that z. Index 0
                        // is the fallback. An empty lines array is skipped before the walk.
                        int i = r.lines.length - 1;
                        if(i < 0)
                            {
                            continue;
                            }
                        for(; i > 0; i--)
                            {
                            if(r.lines[i-1].tfCenter.z() <= pos.z() + intersectionZOffset)
                                {
                                continue;
                                }
                            break;
                            }
                        River.Line line = r.lines[i];
                        // hhs gives an intensity for each line; without it, every line counts as
                        // full strength.
                        float intensity = r.hhs == null ? 1 : r.hhs[i];
                        if(intensity > 0 && overlapsStream(line.tfCenter, line.tfWidth / 2))
                            {
                            on = Math.max(on, intensity);
                            i0 = line.tfCenter.clone().z(pos.z() + intersectionZOffset);
                            i1 = i0.clone().add(line.tfVX, line.tfWidth / 2);
                            i0.add(line.tfVX, -line.tfWidth / 2);
                            if(on >= 1) break;
                            }
                        }
                    }
                }

            if(on > 0)
                {
                // Noise grows with the stream's strength, scaled by 0.15 and attenuated by
                // distance from this wheel.
                Player.me.waterSourceNoise += Audio.getAttenuation(pos, on * 0.15);
                // Smoke is spawned only on every third sixtystage tick.
                if(Scene.sixtystage % 3 == 0)
                    {
                    double di0 = i0.clone().sub(pos).dot(x);
                    // Endpoints are clamped to within 1.2·xScale of the centre along x. For
                    // example, with xScale 1 and di0 = 2, i0 moves by -0.8, leaving di0 at 1.2.
                    if(Math.abs(di0) > 1.2 * xScale)
                        {
                        i0.add(x, (Math.signum(di0) * 1.2 * xScale) - di0);
                        }
                    double di1 = i1.clone().sub(pos).dot(x);
                    if(Math.abs(di1) > 1.2 * xScale)
                        {
                        i1.add(x, (Math.signum(di1) * 1.2 * xScale) - di1);
                        }
                    // Spray appears at a random point between the clamped ends, jittered in z by
                    // up to ±1.5·zScale.
                    Smoke s = new Smoke(i0.clone().makeAverage(i1, Math.random()).add(0, 0, zScale * 3 * (Math.random() - 0.5)));
                    s.speed.add(V3D.unitRandom(), 0.5);
                    s.xScale *= 1.75;
                    s.yScale *= 1.75;
                    s.gravityMultiplier = -0.2f;
                    s.zBufferOffset = -0.05F;
                    s.maxAlpha = 0.25F * on;
                    }
                }
            if(firstStep)
                {
                if(on > powerOutput)
                    {
                    // With spinUp 150 and a target of 1, power goes 0 → 0.00667 → 0.01333 and so
                    // on, and the min/max calls keep it inside [0,1].
                    powerOutput = Math.min(powerOutput + (1F / spinUp), 1F);
                    }
                else if(on < powerOutput)
                    {
                    powerOutput = Math.max(powerOutput - (1F / spinDown), 0F);
                    }
                }
            else
                {
                powerOutput = on;
                }
            double spin = getSpin();
            // Mesh spin is set only when the value changes, so a steady state makes no calls.
            if(spin != wheel.getSpin())
                {
                wheel.setSpin(x, spin);
                axle.setSpin(x, spin);
                }
            firstStep = true;
            }     
        }
    public double getSpin()
        {
        // For example, power 0.5 with rtt 29.7 gives π/29.7 ≈ 0.1058.
        return powerOutput * Math.PI * 2 / rtt;
        }

    private boolean overlapsStream(V3D rpos, double rradius)
        {
        // Determine if the waterfall-slice overlaps the wheel strip.
        V3D off = rpos.clone().sub(pos);
        double dx = off.dot(x);
        // A stream counts as overlapping when its centre lies within 1.2·xScale plus its own
        // half-width along x.
        if(Math.abs(dx) > (1.2 * xScale + rradius))
            {
            return false;
            }
        // <-x.y, x.x, 0> is x turned a quarter turn about z, matching the wheel's y vector, and
        // the limit along it is 3.9·yScale.
        double dy = off.dot(-x.y(), x.x(), 0);

        if(Math.abs(dy) > 3.9 * yScale)
            {
            return false;
            }
        return true;
        }

    public float getPowerOutput()
        {
        return powerOutput;
        }
    
    public double getRotation()
        {
        return angle;
        }
    public void setRotation(double rotation)
        {
        this.angle = (float)rotation;
        }
    public double getAxisX()
        {
        return 0;
        }
    public double getAxisY()
        {
        return 0;
        }
    public double getAxisZ()
        {
        return 1;
        }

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

    public void forceEagerEvaluation()
        {
        wheel.forceEagerEvaluation();
        axle.forceEagerEvaluation();
        }

    public void addLink(Linkable other) throws IllegalArgumentException
        {
        // Only River and Waterfall links are accepted, since step() reads just those two types.
        if(!((other instanceof River) || (other instanceof Waterfall)))
            {
            throw new IllegalArgumentException(this + " can only link to River or Waterfall");
            }
        links.addLink(other);
        }
    public boolean acceptLink(Linkable source) throws IllegalArgumentException
        {
        // Incoming links are always refused.
        throw new IllegalArgumentException(this + " cannot have incoming links");
        }
    public void breakLink(Linkable other)
        {
        links.breakLink(other);
        }
    public Linkable[] getLinks()
        {
        return links.getLinks();
        }
    @Override
    public void setLinks(Linkable[] links)
        {
        this.links.setLinks(links);
        }
    public Object push(Linkable source, Object message)
        {
        return false;
        }
    public void sendInitialMessage() { }

    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException
        {
        if(propertyName == Parameters.SPINUP_TIME)
            spinUp = (short)Math.max(1, (Short)value);
        else if(propertyName == Parameters.SPINDOWN_TIME)
            spinDown = (short)Math.max(1, (Short)value);
        else if(propertyName == Parameters.ROUND_TRIP_TIME)
            rtt = Math.max(1, (Float)value);
        else if(propertyName == Parameters.MIRROR)
            {
            mirror = (Boolean)value;
            updateAxleOrientation();
            // Mask 4 is the angle bit, so the axle picks up its new orientation without a position
            // or scale update.
            axle.transformationChanged((byte)4);
            }
        else if(propertyName == Parameters.INTERSECT_Z_OFF)
            intersectionZOffset = (Float)value;
        }

    @Override
    public Object getParameterValue(Enum<?> propertyName)
        {
        if(propertyName == Parameters.SPINUP_TIME)
            return spinUp;
        else if(propertyName == Parameters.SPINDOWN_TIME)
            return spinDown;
        else if(propertyName == Parameters.ROUND_TRIP_TIME)
            return rtt;
        else if(propertyName == Parameters.MIRROR)
            return mirror;
        else if(propertyName == Parameters.INTERSECT_Z_OFF)
            return intersectionZOffset;
        return null;
        }

    @Override
    public boolean isParameterEnabled(Enum<?> propertyName)
        {
        return true;
        }

    @Override
    public Enum<?>[] getParameterNames()
        {
        return Parameters.values();
        }

    @Override
    public String[] getSharedLoops()
        {
        return SHARED_LOOPS;
        }

    @Override
    public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst)
        {
        // The scrape loop plays only while there is power. At full spin (about 0.2116) the last
        // blend argument is 0.2 + 0.563 ≈ 0.763.
        if(powerOutput > 0 && s.clipName == METAL_SCRAPE)
            {
            double spin = getSpin();
            s.blend(Audio.getAttenuation(pos, spin / 3), Audio.getPan(pos), 0.2 + (spin * 2.66));
            return true;
            }
        return false;
        }

    }
