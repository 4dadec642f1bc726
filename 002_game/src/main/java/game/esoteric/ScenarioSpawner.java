/*
 * Places one boss scenario in a level. The Scenario enum picks an implementation class, which is
 * built by reflection with this spawner as its constructor argument. Persistent props are created
 * on construction, revive or a scenario change, and they move with the spawner. Scenario objects
 * exist only between a TriggerOn push and a TriggerOff push, reset or destroy. At game start it
 * sends TriggerOff to its non-cave links, and when the implementation calls scenarioEnded it sends
 * them TriggerOn. When the implementation is a CaveScenarioImpl, the spawner also acts as a
 * cave-network object: cave links are kept mutual, and bounds, barrier, entrance and inside
 * queries go to the implementation.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;
import game.esoteric.scenarios.CorruptedAlexanderImpl;
import game.esoteric.scenarios.DaemonImpl;
import game.esoteric.scenarios.EelImpl;
import game.esoteric.scenarios.EvilCannonImpl;
import game.esoteric.scenarios.EvilElevatorImpl;
import game.esoteric.scenarios.EvilTireImpl;
import game.esoteric.scenarios.EvilTreeImpl;
import game.esoteric.scenarios.FinalPlantImpl;
import game.esoteric.scenarios.FinalballImpl;
import game.esoteric.scenarios.GunlegsImpl;
import game.esoteric.scenarios.MelindaImpl;
import game.esoteric.scenarios.MelindaImplAlpha;
import game.esoteric.scenarios.MinionBallImpl;
import game.esoteric.scenarios.MinionPegasusImpl;
import game.esoteric.scenarios.MitrailleuseImpl;
import game.esoteric.scenarios.PrimalLaserImpl;
import game.esoteric.scenarios.RotorImpl;

import graphics.GFX;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mechanics.AABB;
import mechanics.CaveLinkable;
import mechanics.PN;
import mechanics.SectionMask;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.SectionAnalysisAABB;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

@Linkable.HelpText("Will trigger the scenario when receiving an ON event. If an OFF event is received after the scenario has started, then it will end abruptly.\n" +
        "Will send an OFF event at game start, and an ON event when the scenario has completed.\n" +
        "In addition, some scenarios should be linked with Cave objects as part of the cave network.")
public class ScenarioSpawner extends Entity implements Placeable, CaveLinkable.MaybeCaveLinkable, Customizable, StartResettable {

    /**
     * Implemented by scenarios that take part in the cave network. Every cave query on the spawner
     * is delegated only when the current implementation has this type; otherwise the spawner
     * answers with fixed defaults.
     */
    public static interface CaveScenarioImpl extends ScenarioSpawner.ScenarioImpl, AABB {

        boolean isBarrier();
        boolean isEntrance();
        boolean isInside(V3D position, double slack);
        void getMasksFor(List<SectionAnalysisAABB> objects, double slack);
        boolean acceptCaveLink(Linkable source) throws IllegalArgumentException;
        void caveLinksChanged(LinkState links);

    }

    enum Parameters {
        @PN("Scenario")
        SCENARIO
    }

    /**
     * Each constant pairs a sprite name with an implementation class. createProps needs that class
     * to have a declared constructor whose single parameter type is the spawner's runtime class.
     */
    public static enum Scenario {
        MelindaAlpha("iconMelinda", MelindaImplAlpha.class),
        Melinda("iconMelinda", MelindaImpl.class),
        Rotor("iconRotor", RotorImpl.class),
        EvilElevator("iconGameMaster", EvilElevatorImpl.class),
        EvilCannon("iconCannon", EvilCannonImpl.class),
        EvilTire("iconTire", EvilTireImpl.class),
        Gunlegs("iconGunlegs", GunlegsImpl.class),
        Mitrailleuse("iconMitrailleuse", MitrailleuseImpl.class),
        EvilTree("iconTree", EvilTreeImpl.class),
        MinionPegasus("iconMinion", MinionPegasusImpl.class),
        Daemon("iconDaemon", DaemonImpl.class),
        Eel("iconEel", EelImpl.class),
        FinalPlant("iconFinalPlant", FinalPlantImpl.class),
        CorruptedAlexander("iconCorruptedAlexander", CorruptedAlexanderImpl.class),
        MinionBall("iconMinionball", MinionBallImpl.class),
        Finalball("iconFinalball", FinalballImpl.class),
        PrimalLaser("iconPrimalLaser", PrimalLaserImpl.class),;

        final String icon;
        private Class<? extends ScenarioImpl> spawner;
        Scenario(String icon, Class<? extends ScenarioImpl> spawner) {
            this.icon = icon;
            this.spawner = spawner;
        }
    }

    /**
     * Lifecycle seen from the spawner: createProps runs once per implementation instance. spawn
     * runs on each accepted TriggerOn. despawning runs before the scenario objects are destroyed.
     * positionChanged runs after the props have been shifted.
     */
    public static interface ScenarioImpl {

        void createProps(ArrayList<Entity> objects, V3D position);
        void spawn(ArrayList<Entity> objects, V3D position);
        void despawning();
        void positionChanged(ArrayList<Entity> objects, V3D newPos, V3D difference);
        ScenarioSpawner getSpawner();

    }



    /**
     * Changing this through setParameterValue rebuilds the props and implementation; assigning the
     * field directly does neither.
     */
    public Scenario scenario;

    /**
     * Props belong to the current implementation and have this spawner as mixin parent; the field
     * is null only between destroyProps and the next createProps.
     */
    private ArrayList<Entity> propObjects;
    /**
     * Filled by the implementation on spawn, and nulled by despawn or scenarioEnded.
     */
    private ArrayList<Entity> scenarioObjects;

    private ScenarioImpl currentSpawner;

    private boolean spawned = false;
    /**
     * Set by scenarioEnded and cleared by spawn and despawn; while it is set, sendInitialMessage
     * sends nothing.
     */
    private boolean defeated = false;


    /**
     * Position seen at the last transformationChanged call, used to work out how far the props
     * must move.
     */
    private V3D prevPos;

    private boolean traversed;

    private final LinkState links = new LinkState(this);

    public ScenarioSpawner(V3D pos, Scenario scenario) {
        super(pos);

        this.scenario = scenario;
        tex = GFX.spr(scenario.icon);

        createProps();
        prevPos = pos.clone();
    }

    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) {
        assert propertyName.equals(Parameters.SCENARIO);
        // Only a real change rebuilds. destroyProps must run first, because createProps asserts
        // that both the props and the implementation are null.
        if(scenario != value) {
            destroyProps();
            scenario = (Scenario) value;
            tex = GFX.spr(scenario.icon);
            createProps();
        }
    }

    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        if(propertyName.equals(Parameters.SCENARIO)) return scenario;
        return null;
    }
    @Override public Enum<?>[] getParameterNames() { return Parameters.values(); }
    @Override public boolean isParameterEnabled(Enum<?> propertyName) { return true; }


    @Override
    public void addLink(Linkable other) throws IllegalArgumentException {
        // Cave links are made mutual. If the other side already lists this spawner, it started the
        // exchange, so the link is only recorded here. Otherwise the link is recorded and the
        // other side is asked to link back; if that throws, the local link is removed again and
        // the failure is rethrown. Other links are one-way.
        if(currentSpawner instanceof CaveScenarioImpl && Linkable.LinkState.isCaveLinkable(other)) {
            if (!acceptLink(other))
                throw new IllegalArgumentException("Mutual link impossible: " + this + " and " + other);

            boolean mutual = Arrays.asList(other.getLinks()).contains(this);
            if (mutual) {
                links.addLink(other);
            } else {
                links.addIfAccepted(this, other);
            }
            if (!mutual) try {
                other.addLink(this);
            } catch (IllegalArgumentException e) {
                links.breakLink(other);
                System.err.println("Unexpected Failure:");
                e.printStackTrace();
                throw new IllegalArgumentException("Unexpected Failure: ", e);
            }
        } else {
            links.addIfAccepted(this, other);
        }
    }


    @Override
    public boolean acceptLink(Linkable source) throws IllegalArgumentException {
        // Cave-linkable sources are judged only by the cave implementation; everything else goes
        // through the recursion check and is then accepted.
        if(Linkable.LinkState.isCaveLinkable(source) && currentSpawner instanceof CaveScenarioImpl) {
            return ((CaveScenarioImpl) currentSpawner).acceptCaveLink(source);
        }
        links.failIfRecursive(source);
        return true;
    }

    @Override
    public void breakLink(Linkable other) {
        // For a cave link the reverse side is removed as well. The contains check stops the calls
        // once the other side no longer lists this spawner.
        links.breakLink(other);
        if(Linkable.LinkState.isCaveLinkable(other) && currentSpawner instanceof CaveScenarioImpl && Arrays.asList(other.getLinks()).contains(this))
            other.breakLink(this);
    }

    @Override
    public Linkable[] getLinks() { return links.getLinks(); }

    @Override
    public boolean hasCaveLinks() {
        if(!(currentSpawner instanceof CaveScenarioImpl)) return false;
        for(Linkable l : links) if(Linkable.LinkState.isCaveLinkable(l)) return true;
        return false;
    }

    @Override
    public void setLinks(Linkable[] links) { this.links.setLinks(links); }

    /**
     * Each link goes through breakLink, so mutual cave links are also removed from the other side.
     */
    private void breakAllLinks() { for(Linkable other : links.getLinks()) breakLink(other); }


    @Override
    public Object push(Linkable source, Object message) {
        // message must not be null. TriggerOn returns true when it starts the scenario and false
        // if it is already running. TriggerOff returns true only if something was running. Any
        // other message returns null.
        if(message.equals(Linkable.DefaultMessage.TriggerOn)){
            if(!spawned) {
                spawn();
                return true;
            }
            return false;
        }
        if(message.equals(Linkable.DefaultMessage.TriggerOff)) return despawn();
        return null;
    }

    @Override
    public void sendInitialMessage() {
        if(defeated) return;
        // Cave links belong to the section network, not to triggers, so they get no message.
        for(Linkable l : links) {
            if(!Linkable.LinkState.isCaveLinkable(l)) l.push(this, Linkable.DefaultMessage.TriggerOff);
        }
    }

    @Override
    public boolean isEntrance() {
        if(currentSpawner instanceof CaveScenarioImpl && ((CaveScenarioImpl) currentSpawner).isEntrance()) return true;
        return false;
    }

    @Override
    public void setTraversed(boolean t) { traversed = t || !(currentSpawner instanceof CaveScenarioImpl); }

    @Override
    public boolean isTraversed() { return traversed; }

    @Override
    public boolean isInside(V3D position, double slack) {
        if(currentSpawner instanceof CaveScenarioImpl && ((CaveScenarioImpl) currentSpawner).isInside(position, slack))
            return true;
        return false;
    }

    @Override
    public void transformationChanged(byte mask) {
        // The two branches exclude each other: if bit 0x20 is set, only the link change is
        // forwarded. Otherwise bit 1 moves the props. For example, with prevPos (0,0,0) and pos
        // (2,0,1), each Placeable prop gets (2,0,1) added before the implementation is told.
        if((mask & 0x20) != 0) {
            if(currentSpawner instanceof CaveScenarioImpl) {
                ((CaveScenarioImpl) currentSpawner).caveLinksChanged(links);
            }
        } else if((mask & 1) != 0) {
            if(currentSpawner != null && propObjects != null) {

                V3D offset = pos.clone().sub(prevPos);

                for(Entity d : propObjects) {
                    if(d instanceof Placeable) {
                        ((Placeable) d).getPosition().add(offset);
                        ((Placeable) d).transformationChanged((byte) 1);
                    }
                }

                currentSpawner.positionChanged(propObjects, pos, offset);
            }
        }
        // Updated whichever branch ran, and also when neither ran, so the next offset is measured
        // from the current position.
        prevPos.set(pos);
    }
    @Override
    public void forceEagerEvaluation() {
        for(Entity d : propObjects) if(d instanceof Placeable) ((Placeable) d).forceEagerEvaluation();
    }
    // Placeable

    @Override public void setSectionMask(SectionMask mask) { super.setSectionMask(mask); }



    @Override
    public void start() {
        visible = false;
        // Hides the icon during play and passes start on only when the implementation also
        // implements StartResettable.
        if(currentSpawner instanceof StartResettable) ((StartResettable)currentSpawner).start();
    }

    @Override
    public void reset() {
        // Despawning first removes any running scenario before the implementation is reset.
        despawn();
        visible = true;
        if(currentSpawner instanceof StartResettable) ((StartResettable)currentSpawner).reset();
    }

    // ------------- spawning and despawning ------------- //

    @Override
    public void destroy() {
        // despawn must come before destroyProps, which asserts that nothing is spawned.
        despawn();
        destroyProps();
        super.destroy();
    }

    @Override
    public void revive() {
        super.revive();
        // destroy left the props and implementation null, which the assertion in createProps
        // requires.
        createProps();
    }

    private void createProps() {
        assert propObjects == null && currentSpawner == null;
        propObjects = new ArrayList<>();
        System.out.print(this + " is spawning Scenario-specific props... ");
        try {
            // A new implementation instance is created on every call. Reflection failures are
            // printed and not rethrown.
            currentSpawner = ((ScenarioImpl) scenario.spawner.getDeclaredConstructor(getClass()).newInstance(this));
        } catch (Exception e) {
            System.err.println("Error in ScenarioSpawner implementation for: " + scenario + ": " + scenario.spawner);
            e.printStackTrace();
        }
        currentSpawner.createProps(propObjects, pos);
        // Ties each prop to this spawner; destroyProps clears the tie again.
        for(Entity e : propObjects) e.setMixinParent(this);
        System.out.println("Ok.");
    }
    private void spawn() {
        assert scenarioObjects == null;
        spawned = true;
        defeated = false;
        // A fresh list is used on each spawn; the implementation adds the entities it creates.
        scenarioObjects = new ArrayList<>();
        System.out.print("Spawning Scenario-specific objects... ");
        currentSpawner.spawn(scenarioObjects, pos);
    }
    private boolean destroyProps() {
        assert !spawned;
        if(propObjects != null) {
            // Links are broken while currentSpawner is still set, so breakLink still treats cave
            // links as mutual and removes them from both sides. It returns true only if props
            // existed.
            breakAllLinks();

            currentSpawner = null;

            for(Entity d : propObjects) {
                d.setMixinParent(null);
                if(!d.isDestroyed()) d.destroy();
            }
            propObjects = null;
            return true;
        }
        return false;
    }
    private boolean despawn() {
        if(spawned) {
            // The implementation is told before its objects are destroyed. The result is true
            // whenever a scenario was running, even if scenarioEnded already dropped the object
            // list.
            currentSpawner.despawning();
            spawned = false;
            defeated = false;
            if(scenarioObjects != null) {
                for(Entity d : scenarioObjects) if(!d.isDestroyed()) d.destroy();
                scenarioObjects = null;
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Called when the scenario completes. spawned stays true, so later TriggerOn pushes return
     * false until a despawn or reset. If destroyScenarioObjects is false, the objects survive but
     * are no longer tracked, so despawn will not destroy them. Non-cave links then receive
     * TriggerOn.
     */
    public void scenarioEnded(boolean destroyScenarioObjects) {
        defeated = true;
        if(destroyScenarioObjects) for(Entity d : scenarioObjects) if(!d.isDestroyed()) d.destroy();
        scenarioObjects = null;
        for(Linkable l : links) {
            if(!Linkable.LinkState.isCaveLinkable(l)) l.push(this, Linkable.DefaultMessage.TriggerOn);
        }
    }



    // ------------- misc -------------- //

    @Override
    public String toString() { return super.toString() + "(" + scenario + ")"; }

    @Override
    public void render() { PointSpriteRenderer.me.put3D(pos, 0, tex, 0, GFX.WHITE, Compass.SOUTH, 1, 1, 0); }

    public boolean isBarrier() {
        if(currentSpawner instanceof CaveScenarioImpl && ((CaveScenarioImpl) currentSpawner).isBarrier())
            return true;
        return false;
    }
    public void getMasksFor(List<SectionAnalysisAABB> objects, double slack) {
        if(currentSpawner instanceof CaveScenarioImpl) ((CaveScenarioImpl) currentSpawner).getMasksFor(objects, slack);
    }



    public boolean isSpawned() { return spawned; }



    //
    // CaveLinkable
    //

    @Override public boolean isCaveLinkable() { return currentSpawner instanceof CaveScenarioImpl; }
    public ScenarioImpl getImpl() { return currentSpawner; }

    /**
     * Without a cave implementation, each bound is the spawner's own position, which gives a box
     * of zero size.
     */
    @Override public double getMinimumX() { return currentSpawner instanceof CaveScenarioImpl ? ((CaveScenarioImpl) currentSpawner).getMinimumX() : pos.x(); }
    @Override public double getMinimumY() { return currentSpawner instanceof CaveScenarioImpl ? ((CaveScenarioImpl) currentSpawner).getMinimumY() : pos.y(); }
    @Override public double getMinimumZ() { return currentSpawner instanceof CaveScenarioImpl ? ((CaveScenarioImpl) currentSpawner).getMinimumZ() : pos.z(); }
    @Override public double getMaximumX() { return currentSpawner instanceof CaveScenarioImpl ? ((CaveScenarioImpl) currentSpawner).getMaximumX() : pos.x(); }
    @Override public double getMaximumY() { return currentSpawner instanceof CaveScenarioImpl ? ((CaveScenarioImpl) currentSpawner).getMaximumY() : pos.y(); }
    @Override public double getMaximumZ() { return currentSpawner instanceof CaveScenarioImpl ? ((CaveScenarioImpl) currentSpawner).getMaximumZ() : pos.z(); }
}
