/*
 * Provides a hidden attack target that relays hits to its outgoing links. While the level runs it
 * owns an AuxTarget, created in start and destroyed in reset. step keeps that target pinned to the
 * entity's position with zero speed. setTargetable and isTargetable dereference it, so they must
 * be called only between start and reset. A hit pushes the chosen message to every link and
 * returns the chosen hit type if any link answers TRUE. Otherwise every link gets TriggerOff and
 * the hit counts as a miss. Four editor parameters set collisions, hostility, message and hit
 * type.
 */
package game.esoteric;

import game.AuxTarget;
import game.Entity;
import game.Player;
import game.SphereEntity;

import graphics.GFX;

import mechanics.AttackTarget;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

public class InvisibleTarget extends Entity implements Placeable, Scaleable, Linkable, StartResettable, Customizable, AttackTarget.HitListener {

    /**
     * Holds only outgoing links, since acceptLink rejects every incoming one.
     */
    final Linkable.LinkState links;
    AuxTarget target = null;
    public enum Parameters {
        AUTO_COLLISIONS, HOSTILE, MESSAGE, HIT_TYPE
    }
    AttackTarget.Hit hitType;
    boolean hostile;
    boolean autoCollisions;
    Linkable.DefaultMessage message;

    public InvisibleTarget(V3D pos, float radius) {
        super(pos);
        links = new Linkable.LinkState(this);
        tex = GFX.tex("targetMarker");
        xScale = radius;
        yScale = xScale;
        hostile = false;
        autoCollisions = false;
        hitType = AttackTarget.Hit.TRUE;
        message = Linkable.DefaultMessage.TriggerOn;
    }

    @Override
    public void addLink(Linkable other) throws IllegalArgumentException {
        links.addIfAccepted(this, other);
    }

    @Override
    public boolean acceptLink(Linkable source) {
        // Any attempt to link into this entity fails with an exception.
        throw new IllegalArgumentException("An InvisibleTarget cannot have incoming links.");
    }

    @Override
    public void breakLink(Linkable other) {
        links.breakLink(other);
    }

    @Override
    public Linkable[] getLinks() {
        return links.getLinks();
    }

    @Override
    public void setLinks(Linkable[] links) {
        this.links.setLinks(links);
    }

    @Override
    public Object push(Linkable source, Object message) {
        // Messages pushed to the target are ignored and answered with false.
        return false;
    }

    @Override
    public void sendInitialMessage() {
        // NOP
    }

    @Override
    public void start() {
        // start and reset must alternate: start expects no target yet, and reset expects one.
        assert (target == null);
        // The target gets its own copy of the position, which step then keeps in sync.
        target = new AuxTarget(pos.clone(), this, 3, true, autoCollisions);
        target.radius = xScale;
        // The target's radius follows the editor scale, and its mass is zero.
        target.mass = 0;
        target.setHostile(hostile);
        target.setHitListener(this);
        visible = false;
    }

    @Override
    public void reset() {
        assert (target != null);
        target.destroy();
        target = null;
        visible = true;
    }

    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        this.xScale = xScale;
        this.yScale = xScale;
    }

    @Override
    public float getZScale() {
        return xScale;
    }

    @Override
    public void transformationChanged(byte mask) {
        // NOP
    }

    @Override
    public void forceEagerEvaluation() {
        // NOP
    }

    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
        if (propertyName == Parameters.AUTO_COLLISIONS) {
            autoCollisions = (Boolean) value;
        } else if (propertyName == Parameters.HOSTILE) {
            hostile = (Boolean) value;
        } else if (propertyName == Parameters.MESSAGE) {
            // Unknown parameter names are ignored here, and getParameterValue returns null for
            // them.
            message = (Linkable.DefaultMessage) value;
        } else if (propertyName == Parameters.HIT_TYPE) {
            hitType = (AttackTarget.Hit) value;
        }
    }

    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        if (propertyName == Parameters.AUTO_COLLISIONS) {
            return autoCollisions;
        } else if (propertyName == Parameters.HOSTILE) {
            return hostile;
        } else if (propertyName == Parameters.MESSAGE) {
            return message;
        } else if (propertyName == Parameters.HIT_TYPE) {
            return hitType;
        } else {
            return null;
        }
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
    public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
        boolean b = false;
        // Every link receives the message even after one has accepted; b only records whether at
        // least one answered TRUE.
        for (Linkable l : links) {
            if (Boolean.TRUE.equals(l.push(this, message))) {
                b = true;
            }
        }
        if (b) {
            return hitType;
        } else {
            // When no link accepted, every link is told TriggerOff before the hit is reported as a
            // miss.
            for (Linkable l : links.getLinks()) {
                l.push(this, Linkable.DefaultMessage.TriggerOff);
            }
            return AttackTarget.Hit.FALSE;
        }
    }

    @Override
    public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
        // The target reports zero life and zero maximum life to every source.
        return 0;
    }

    @Override
    public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
        return 0;
    }

    @Override
    public void step() {
        super.step();
        // The target exists only between start and reset, so it is checked before being moved.
        if (target != null) {
            target.pos.set(pos);
            target.speed.set(0, 0, 0);
        }
    }

    public void setTargetable(boolean b) {
        target.isTargetable = b;
        Player.me.unsetTarget(target);
    }

    public boolean isTargetable() {
        return target.isTargetable;
    }

    @Override
    public void render() {
        float tmp = xScale;
        // The scale is shrunk only for the inherited sprite draw, to radius over half the texture
        // width. Example: radius 32 with a 64-wide texture gives 1.0. The real radius is restored
        // before the sphere is drawn.
        xScale = xScale / (tex.width / 2f);
        yScale = xScale;
        super.render();
        xScale = tmp;
        yScale = tmp;
        GFX.gl.glColor4f(0.5f, 0.5f, 0.5f, 0.5f);
        GFX.unitSphere2.render(pos, xScale);
    }

}
