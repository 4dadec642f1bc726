/*
 * Joins cave-network objects so that they always fall into the same section. It links only to
 * CubeNode or cave-linkable objects, and every link is made mutual: adding or breaking a link on
 * one side does the same on the other. Its box has zero size at its position, it is never a
 * barrier and never contains a point, and it counts as an entrance only when linkToSurface is set.
 * It ignores pushed messages and is hidden during play.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;
import game.environment.CubeNode;

import graphics.GFX;

import java.util.Arrays;
import java.util.List;

import mechanics.CaveLinkable;
import mechanics.PN;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.SectionAnalysisAABB;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

@Linkable.HelpText("To be linked with other cave objects in order to explicitly link them together. This will make the linked cave objects always be part of the same section, " +
        "and thus one is visible when the other is." +
        "Optionally, the linked objects may be linked to the surface, in which case they will be considered part of the surface.")
public class SectionBridge extends Entity implements StartResettable, Placeable, CaveLinkable, Customizable {

    final LinkState links;

    /**
     * Editable through the LINK_TO_SURFACE parameter, and returned by isEntrance.
     */
    public boolean linkToSurface;

    private boolean traversed;

    public static enum Parameters {
        LINK_TO_SURFACE
    }

    public SectionBridge(V3D pos, @PN("Link to surface") boolean linkToSurface) {
        super(pos);
        this.linkToSurface = linkToSurface;
        links = new LinkState(this);
        tex = GFX.spr("iconSectionBridge");
    }

    @Override
    public void addLink(Linkable other) throws IllegalArgumentException {
        // For example, A.addLink(B): B does not list A yet, so A records B and calls B.addLink(A).
        // B sees that A already lists it, records A and stops there. If B throws, A removes B
        // again and rethrows.
        if(!acceptLink(other)) throw new IllegalArgumentException("Mutual link impossible: " + this + " and " + other);
        boolean mutual = Arrays.asList(other.getLinks()).contains(this);
        if(mutual) {
            links.addLink(other);
        } else {
            links.addIfAccepted(this, other);
        }
        if(!mutual) try {
            other.addLink(this);
        } catch (IllegalArgumentException e) {
            links.breakLink(other);
            System.err.println("Unexpected Failure:");
            e.printStackTrace();
            throw new IllegalArgumentException("Unexpected Failure: ", e);
        }
    }

    @Override
    public boolean acceptLink(Linkable source) throws IllegalArgumentException {
        // Rejection is signalled by an exception, not by returning false.
        if(source instanceof CubeNode || Linkable.LinkState.isCaveLinkable(source)) return true;
        throw new IllegalArgumentException(this + " can only be linked to tunnel/cave network!");
    }

    @Override
    public void breakLink(Linkable other) {
        links.breakLink(other);
        // The contains check ends the reciprocal calls once the other side has dropped this
        // bridge.
        if(Arrays.asList(other.getLinks()).contains(this)) other.breakLink(this);
    }

    @Override
    public Linkable[] getLinks() { return links.getLinks(); }

    @Override
    public boolean hasCaveLinks() {
        // Every stored link counts, so any link at all makes this true.
        if(links.size() > 0) return true;
        return false;
    }

    @Override
    public void setLinks(Linkable[] links) { this.links.setLinks(links); }

    @Override
    public Object push(Linkable source, Object message) {
        // Messages are ignored; false tells the sender nothing was triggered.
        return false;
    }

    @Override
    public void sendInitialMessage() { }

    public boolean isBarrier() {
        return false;
    }

    
    public boolean isEntrance() { return linkToSurface; }

    
    /**
     * Stored as given, unlike ScenarioSpawner, which forces true for non-cave implementations.
     */
    public void setTraversed(boolean t) { traversed = t; }

    
    public boolean isTraversed() { return traversed; }


    
    /**
     * A bridge never contains a point, whatever the slack.
     */
    public boolean isInside(V3D position, double slack) { return false; }

    
    public void getMasksFor(List<SectionAnalysisAABB> objects, double slack) { }

    
    public void transformationChanged(byte mask) { }
    
    public void forceEagerEvaluation() { }

    
    public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
        // value must be a Boolean, because it is unboxed by the cast. Other parameter names are
        // ignored.
        if(propertyName == Parameters.LINK_TO_SURFACE) linkToSurface = (boolean)value;
    }
    
    public Object getParameterValue(Enum<?> propertyName) {
        if(propertyName == Parameters.LINK_TO_SURFACE) return linkToSurface;
        return null;
    }
    
    public boolean isParameterEnabled(Enum<?> propertyName) {
        return true;
    }
    
    public Enum<?>[] getParameterNames() { return Parameters.values(); }


    @Override
    public void start() { visible = false; }
    @Override
    public void reset() { visible = true; }

    @Override
    public void render() { PointSpriteRenderer.me.put3D(pos, 0, tex, (int)image, GFX.WHITE, Compass.CENTER, 1, 1, 0); }

    /**
     * A box of zero size at the bridge's position.
     */
    @Override public double getMinimumX() { return pos.x(); }
    @Override public double getMinimumY() { return pos.y(); }
    @Override public double getMinimumZ() { return pos.z(); }
    @Override public double getMaximumX() { return pos.x(); }
    @Override public double getMaximumY() { return pos.y(); }
    @Override public double getMaximumZ() { return pos.z(); }
}
