/*
 * Implements a level object that launches entities upward along its own z axis. In each step, it
 * does the following while the world's section mask overlaps the object's and editing is off: it
 * keeps a non-hostile AuxTarget on the hat, emits drifting sparks near the camera, bounces the
 * player and any nearby target that touches the hat or hit it, and animates the hat as a damped
 * spring. Drawing goes through batched render units for hat, stem and three leaf quads. These are
 * rebuilt lazily whenever the transform, scale or hat offset marks them outdated.
 */
package game;

import audio.Audio;

import game.environment.World;
import game.particles.Smoke;
import game.particles.Spark;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Model;

import java.util.Arrays;
import java.util.List;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.PN;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public class SpringyMushroom extends FreeRotateableImpl
        implements Placeable, Scaleable, FreeRotateable, Customizable, AttackTarget.HitListener, RenderUnitOwner, StartResettable {
    
    /**
     * Optional callback for entities. canBounce can veto a bounce, and bounced runs at the end of
     * bounce after speed and position are set.
     */
    public static interface BounceListener {
        /**
         * @param candidate The mushroom that would bounce this listener.
         * @return Whether the mushroom may bounce this listener.
         */
        boolean canBounce(Entity candidate);

        /**
         * Called after the mushroom has bounced this listener.
         */
        void bounced(Entity entity);
    }
    
    /**
     * All the parameters that can be modified for this mushroom in the level editor
     */
    public enum Parameters {
        BOUNCE_SPEED, FIX_DIRECTION, ROLL_TIME_OVERRIDE
    }
    
    /**
     * Models are procured once per class load through the shared StaticModel registry, so every
     * mushroom uses the same instances.
     */
    final static Model mushroomHat = StaticModel.procureStaticModel("springyMushroomHat.obj");
    final static Model mushroomStem = StaticModel.procureStaticModel("springyMushroomStem.obj");
    final static Material leafMaterial0 = new Material("springyMushroom", "Leaf0", 0, null, GFX.WHITE, GFX.emitColor, GFX.specularColor, 32, GFX.spr("genericPlant"));
    static Material leafMaterial3;
    static Material leafMaterial7;
    static {
        // The three leaf materials differ only in subImage (0, 3, 7), so each leaf quad shows a
        // different cell of the same "genericPlant" sprite.
        leafMaterial0.doubleSided = true;
        leafMaterial0.transparentFaces = Material.TransparencyMode.GE_ONE;
        leafMaterial0.subImage = 0;
        leafMaterial3 = leafMaterial0.copy("Leaf3", 1);
        leafMaterial3.subImage = 3;
        leafMaterial7 = leafMaterial0.copy("Leaf7", 2);
        leafMaterial7.subImage = 7;
    }
    
    /**
     * When the player hit this, should the direction of bounce to the player be fixed?
     * {@code true} means that the player bounces upwards regardless of movement direction that he had, and
     * {@code false} means that the player will continue moving in his direction of movement at the moment of impact,
     * only with a jump velocity added upwards.
     */
    private boolean fixDirection;
    /**
     * The speed at which a pony entering this mushroom gets bounced off upwards
     */
    private float bounceSpeed;
    /**
     * Object's scale in the z direction != 1 changes the height of the mushroom's hat.
     */
    private float zScale;
    /**
     * How long the roll timer is set to whenever the player enters this mushroom. -1 = no change.
     */
    private short rollTimeOverride = -1;
    
    /**
     * Does the render units variable require an update?
     */
    private boolean renderUnitsOutdated;
    /**
     * The render units of the stem, the hat and the leaves.
     */
    private RenderUnit[] stemRenderUnits;
    private RenderUnit[] hatRenderUnits;
    private RenderUnit[] leafRenderUnits;
    
    /**
     * Entity that hit this mushroom during the current step; it gets bounced regardless of its distance.
     */
    private Object bounced = null;
    /**
     * The aux target at the hat's position, used to detect hits on the mushroom.
     * It is created and removed dynamically, depending on whether the mushroom is in an active section.
     */
    private AuxTarget target;
    /**
     * Relative height of the hat; 1 is the rest position. It is pushed down by a bounce and springs back.
     */
    private float hatZOffset = 1;

    /**
     * Speed at which the hat retracts or grows.
     */
    private float hatZsp = 0;


    /**
     * xScale and yScale take the single scale argument, and so does zScale. zScale also sets the
     * hat's rest height above pos. Render units start null and are created on first validation.
     */
    public SpringyMushroom(V3D pos, @PN ("Scale") float scale, @PN ("Bounce Speed") float bounceSpeed, @PN ("Fix Direction") boolean fixDirection) {
        super(pos, 2147483636);
        this.bounceSpeed = bounceSpeed;
        xScale = scale;
        yScale = scale;
        zScale = scale;
        this.fixDirection = fixDirection;
        this.stemRenderUnits = null;
        this.leafRenderUnits = null;
        this.hatRenderUnits = null;
        renderUnitsOutdated = true;
    }
    
    public SpringyMushroom(V3D pos, @PN ("Scale") float scale, @PN ("Bounce Speed") float bounceSpeed) {
        this(pos, scale, bounceSpeed, true);
    }
    
    
    /**
     * +++ IMPLEMENTATION +++
     */
    
    
    @Override
    public void step() {
        // Everything that drives physics and hits runs only while this object's section is active
        // and the editor is off. Otherwise the else branch tears the hit target down.
        if (World.me.getSectionMask().overlaps(getSectionMask()) && !WorldEditor.me.isEditingEnabled()) {
            // The hat sits zScale * hatZOffset along the local z axis. With zScale 10 and the hat
            // pressed to 0.5, it is 5 units above pos.
            V3D hatPos = pos.clone().add(z, zScale * hatZOffset);
            if (target == null) {
                target = new AuxTarget(hatPos, this, 3, true, false);
                target.radius = 8;
                target.scale = 4;
                target.setHitListener(this);
                target.setHostile(false);
            } else {
                target.pos.set(hatPos);
            }
            // 67108864 is 8192 squared, so sparks spawn only within 8192 units of the camera, only
            // while Scene.fourstage is 0, and on about half of those steps.
            if (pos.sqDistance(Camera.me.pos) < 67108864.0 && Scene.fourstage == 0) {
                if (Math.random() < 0.5) {
                    double angle = Math.random() * Math.PI * 2;
                    // One minus a squared uniform value is biased toward 1, so most sparks start
                    // near the rim. The start height is 1.75 - dist/2 scale units: 1.25 at the rim
                    // and 1.75 at the centre.
                    double dist = 1 - Math.pow(Math.random(), 2);
                    double dirX = Math.cos(angle);
                    double dirY = -Math.sin(angle);
                    Spark spark = new Spark(pos.clone().add(z, zScale * (1.75 - dist/2)).add(x, dirX * dist * xScale).add(y, dirY * dist * yScale));
                    spark.color = GFX.mix4f(GFX.GREEN, GFX.WHITE, Calc.random());
                    spark.color[3] = 0;
                    spark.tex = GFX.spr("sparkSphere");
                    spark.gravity = Main.gravity.clone().multiply(-.05f);
                    spark.xScale = (float) (spark.xScale * (.1 + .2 * Math.random()));
                    spark.yScale = spark.xScale;
                    spark.scaleIncrease = .01f;
                    spark.speedIncrease = -.025f;
                    spark.duration = 45 + Calc.random() * 45;
                    // Spark velocity points outward by dist and upward by 2 - 2*dist. Rim sparks
                    // drift sideways, central ones rise. The small negative gravity factor makes
                    // them float slowly upward.
                    spark.speed.set(x).multiply(dirX * dist).add(y, dirY * dist).add(z, 2 - dist * 2);
                }
            }
    
            // An entity bounces when its centre is within 1.33 * xScale plus its own radius of the
            // hat. For example, xScale 10 and radius 3 give 176.89 + 9 = 185.89 squared units.
            float minSqDist = (float) Math.pow(xScale * 1.33, 2);
            SphereEntity test = Player.me;
            // Candidates are gathered from a cube reaching xScale + 256 from pos on every axis.
            List<SphereEntity> others = AttackTarget.getTargetsInCuboid(pos.x(), pos.y(), pos.z(), xScale + 256, xScale + 256, xScale + 256, null, true);
            // The player is tested first, then every target around the mushroom.
            for (int i = 0; ; i++) {
                // An entity that implements BounceListener can refuse through canBounce. An entity
                // recorded in bounced by hit is bounced even when it is far from the hat.
                if ((test instanceof BounceListener ? ((BounceListener) test).canBounce(this) : true)
                       && (bounced == test || test.pos.sqDistance(hatPos) < minSqDist + test.radius * test.radius)) {
                    bounce(test);
                }
                // The index runs one past the player. Iteration i checks others[i-1], and the loop
                // exits after the last candidate has been tested.
                if (i >= others.size()) break; else test = others.get(i);
            }
    
            // The spring only integrates while it is moving or displaced by more than 0.001, so a
            // resting hat does not mark render units outdated every step.
            if (Math.abs(hatZsp) > .002 || hatZOffset < .999 || hatZOffset > 1.001) {
                hatZOffset += hatZsp;
                if (hatZOffset < 0) {
                    hatZsp = 0;
                    hatZOffset = 0;
                } else {
                    // The restoring change is the displacement from rest passed through
                    // Calc.signedMin with 0.2, divided by 4. After a bounce sets the speed to
                    // -0.5, the offset drops from 1 to 0.5 in one step, then is pulled back. If it
                    // would pass 0, it is clamped there with its speed zeroed.
                    hatZsp -= Calc.signedMin(hatZOffset - 1, .2f) / 4;
                }
                // A damping of 0.95 per step lets oscillations die out, so the activity check
                // above eventually stops updates.
                hatZsp *= .95;
                renderUnitsOutdated = true;
            }
        } else {
            // Leaving the active state kills hat motion but keeps hatZOffset as is. The AuxTarget
            // is destroyed and dropped so a fresh one is created on return.
            hatZsp = 0;
            if (target != null) {
                if (!target.isDestroyed()) {
                    target.destroy();
                }
                target = null;
            }
        }
        super.step();
        // Cleared after use so a hit counts for only one step's bounce test.
        bounced = null;
    }
    
    /**
     * Launches the entity from the top of the mushroom. It also kicks the hat down, spawns a green
     * smoke puff and plays a sound.
     */
    public void bounce(SphereEntity entity) {
        // zSpeed is the entity's velocity component along the mushroom's z axis.
        double zSpeed = entity.speed.dot(z);
        // With fixDirection, all previous velocity is dropped so the entity leaves straight along
        // z.
        if (fixDirection) {
            entity.speed.set(0, 0, 0);
            V3D planarOffset = pos.clone();
            planarOffset.sub(entity.pos);
            planarOffset.add(z, -z.dot(planarOffset)).normalize();
        } else {
            // Without fixDirection, only the z component is removed, so horizontal motion carries
            // over into the jump.
            entity.speed.add(z, - zSpeed);
            entity.speed.clone().normalize().reverse();
        }
        Smoke smoke = new Smoke(pos.clone().add(z, zScale * hatZOffset));
        smoke.color = Calc.toFloat(0x7ACE50);
        // The smoke scale is the average of xScale and yScale divided by 18; scale 9 gives 0.5.
        smoke.xScale = (yScale + xScale) / 36.0f;
        smoke.yScale = (xScale + yScale) / 36.0f;
        Audio.play("mushroom2", pos, .67, this.speed, .9 + Math.random() * .2);
        // The entity is placed just above the rest-height hat, at zScale + its radius, before
        // bounceSpeed is added along z.
        entity.pos.set(pos).add(z, zScale + entity.radius);
        entity.speed.add(z, bounceSpeed);
        if (entity instanceof Pony) {
            ((Pony) entity).setOrientation(z, V3D.Z, true);
            ((Pony) entity).dodge(false, false);
            ((Pony) entity).dodgeRoll = false;
            // A negative rollTimeOverride, the default -1, leaves the pony's rollTime untouched.
            if (rollTimeOverride >= 0) {
                ((Pony) entity).rollTime = rollTimeOverride;
            }
        }
        if (entity instanceof BounceListener) {
            ((BounceListener) entity).bounced(this);
        }
        // Setting gnd to 0 before the hat kick-off detaches the entity from the ground, so the
        // launch is not cancelled as a grounded state.
        entity.gnd = 0f;

        // Starts the hat's spring motion with a downward push of 0.5 per step.
        hatZsp = -.5f;
    }
    
    @Override
    public void render() {
        // Rendering itself is batched. This only makes sure the render units reflect the current
        // state.
        forceEagerEvaluation();
    }
    
    private void validateRenderUnits() {
        if (!visible) return;   // don't create any render units at all.
        // While the object has a non-zero speed, the units are rewritten every call, because a
        // moving transform does not always set the outdated flag.
        if (renderUnitsOutdated || !speed.isZero()) {
            final OpaqueGeometryBatcher batcher = OpaqueGeometryBatcher.me;
            MatrixStack modelMatrix = new MatrixStack(5, "SpringyMushroom");
            modelMatrix.set(transformationMatrix);
            
            // First, scale to basic mushroom scale.
            modelMatrix.scalef(xScale, yScale, zScale);
            // One saved state for each leaf and one for the stem.
            modelMatrix.push();
            // After the base scale, four pushes provide one clean state for the stem and one each
            // for the three leaves. The four pops below consume them in that order.
            modelMatrix.push();
            modelMatrix.push();
            modelMatrix.push();
            // Shift hat upwards
            modelMatrix.translatef(0, 0, hatZOffset);
            // The first call creates units in the batcher. Later calls only update their
            // transform, keeping the same units.
            if (hatRenderUnits == null) {
                hatRenderUnits = batcher.putModel(this, mushroomHat, true, modelMatrix, null);
            } else {
                RenderUnit.setTransformation(hatRenderUnits, modelMatrix, null, mushroomHat.getFaceMaterials(), null);
            }
            modelMatrix.pop();
            // stems get pulled upwards under the compression of the hat.
            modelMatrix.scalef(1, 1, hatZOffset);
            // The stem's height is scaled by hatZOffset so it shrinks and stretches with the hat's
            // motion.
            if (stemRenderUnits == null) {
                stemRenderUnits = batcher.putModel(this, mushroomStem, true, modelMatrix, null);
            } else {
                RenderUnit.setTransformation(stemRenderUnits, modelMatrix, null, mushroomStem.getFaceMaterials(), null);
            }
            
            if (leafRenderUnits == null)
                leafRenderUnits = new RenderUnit[3];
            float xStretch = .64f;
            float yStretch = .8f;
            // The leaf tilt is 21 degrees at rest, plus 20 degrees per unit of hat offset,
            // converted to radians. At hatZOffset 0.5 the tilt is 11 degrees.
            float angle = (21 + (hatZOffset - 1) * 20) * 0.017453292f;
            modelMatrix.pop();
            modelMatrix.rotatef(angle, -1, 0, 0);
            modelMatrix.scalef(-xStretch, yStretch, 1);
            modelMatrix.translatef(0, -1.1f, 0);
            if (leafRenderUnits[0] == null)
                leafRenderUnits[0] = batcher.putModel(this, GFX.unitSquare, true, leafMaterial0, GFX.WHITE, modelMatrix, null);
            else
                leafRenderUnits[0].setTransformation(modelMatrix, null, leafMaterial0, null);
            
            modelMatrix.pop();
            // The second and third leaves are turned 120 and 240 degrees about z, spacing the
            // three quads evenly around the stem.
            modelMatrix.rotatef(2.0943952f, 0, 0, -1);
            modelMatrix.rotatef(angle, -1, 0, 0);
            modelMatrix.scalef(-xStretch, yStretch, 1);
            modelMatrix.translatef(0, -1.1f, 0);
            if (leafRenderUnits[1] == null)
                leafRenderUnits[1] = batcher.putModel(this, GFX.unitSquare, true, leafMaterial3, GFX.WHITE, modelMatrix, null);
            else
                leafRenderUnits[1].setTransformation(modelMatrix, null, leafMaterial3, null);
    
            modelMatrix.pop();
            modelMatrix.rotatef(4.1887903f, 0, 0, -1);
            modelMatrix.rotatef(angle, -1, 0, 0);
            modelMatrix.scalef(-xStretch, yStretch, 1);
            modelMatrix.translatef(0, -1.1f, 0);
            if (leafRenderUnits[2] == null)
                leafRenderUnits[2] = batcher.putModel(this, GFX.unitSquare, true, leafMaterial7, GFX.WHITE, modelMatrix, null);
            else
                leafRenderUnits[2].setTransformation(modelMatrix, null, leafMaterial7, null);
            
            // Cleared only after all units exist, so an invisible object stays outdated and is
            // built once it becomes visible.
            renderUnitsOutdated = false;
        }
    }

    /**
     * Destroys every unit and nulls the arrays so the next validation recreates them from scratch.
     */
    private void invalidateRenderUnits() {
        if (hatRenderUnits != null) {
            RenderUnit.destroy(hatRenderUnits);
            hatRenderUnits = null;
        }
        if (stemRenderUnits != null) {
            RenderUnit.destroy(stemRenderUnits);
            stemRenderUnits = null;
        }
        if (leafRenderUnits != null) {
            RenderUnit.destroy(leafRenderUnits);
            leafRenderUnits = null;
        }
        renderUnitsOutdated = true;
    }
    
    @Override
    public void destroy() {
        super.destroy();
        invalidateRenderUnits();
        // The target may already have been destroyed elsewhere, so it is checked before destroying
        // it.
        if (target != null && !target.isDestroyed()) {
            target.destroy();
        }
    }
    
    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
        if (propertyName == Parameters.BOUNCE_SPEED) {
            // The casts require a Float, Boolean and Short matching each parameter; any other type
            // throws ClassCastException. Unknown names are ignored, and getParameterValue returns
            // null for them.
            bounceSpeed = (Float) value;
        } else if (propertyName == Parameters.FIX_DIRECTION) {
            fixDirection = (Boolean) value;
        } else if (propertyName == Parameters.ROLL_TIME_OVERRIDE) {
            rollTimeOverride = (Short) value;
        }
    }
    
    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        if (propertyName == Parameters.BOUNCE_SPEED) {
            return bounceSpeed;
        } else if (propertyName == Parameters.FIX_DIRECTION) {
            return fixDirection;
        } else if (propertyName == Parameters.ROLL_TIME_OVERRIDE) {
            return rollTimeOverride;
        }
        return null;
    }
    
    @Override
    public boolean isParameterEnabled(Enum<?> propertyName) {
        return true;
    }
    
    @Override
    public Enum<?>[] getParameterNames() {
        return Parameters.values();
    }
    
    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = zScale;
    }
    
    /**
     * @return The current scaling in the z-direction
     */
    @Override
    public float getZScale() {
        return zScale;
    }
    
    @Override
    protected void transformationChangedExt(byte mask) {
        // Only changes in the lowest three mask bits require the render units to be rebuilt.
        if ((mask & 0b111) != 0) {
            renderUnitsOutdated = true;
        }
    }
    
    @Override
    protected void matrixAutoChanged() {
        renderUnitsOutdated = true;
    }
    
    @Override
    protected void forceEagerEvaluationExt() {
        validateRenderUnits();
    }
    
    @Override
    public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
        // Only hits caused by the player count. The player is then bounced on the next step
        // regardless of distance. The hit always reports FALSE, and the mushroom takes no damage.
        if (cause == Player.me) {
            bounced = (Player.me);
        }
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
    public boolean useBatchedRendering() {
        return true;
    }
    
    @Override
    public RenderUnit[] getRenderUnits() {
        forceEagerEvaluation();
        // Forcing evaluation first makes the three arrays current. The result lists stem, then
        // hat, then leaf units in one new array.
        RenderUnit[] units = Arrays.copyOf(stemRenderUnits, stemRenderUnits.length + hatRenderUnits.length + leafRenderUnits.length);
        System.arraycopy(hatRenderUnits, 0, units, stemRenderUnits.length, hatRenderUnits.length);
        System.arraycopy(leafRenderUnits, 0, units, stemRenderUnits.length + hatRenderUnits.length, leafRenderUnits.length);
        return units;
    }
    
    
    @Override
    public void start() {
    
    }
    
    @Override
    public void reset() {
        // Returns the hat to rest and forces a render update; bounce parameters keep their edited
        // values.
        bounced = null;
        hatZOffset = 1;
        hatZsp = 0;
        renderUnitsOutdated = true;
    }
}
