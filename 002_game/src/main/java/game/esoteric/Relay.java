/*
 * Forwards every message pushed into it to each of its linked objects. When keepSender is false it
 * names itself as the source, and otherwise it passes the original source on. It is hidden while
 * the level runs and shown again on reset.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;

import graphics.GFX;

import mechanics.PN;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

@Linkable.HelpText("Relays input messages to outputs.\n" +
                 "If keepSender is false, then the source argument for the relayed message is overwritten with this object.")
public class Relay extends Entity implements Placeable, Linkable, StartResettable {

    final LinkState links;

    boolean keepSender = false;

    public Relay(V3D pos) {
        // The one-argument constructor keeps the original sender, although the field itself
        // defaults to false.
        this(pos, true);
    }

    public Relay(V3D pos, @PN("Keep Sender") boolean keepSender) {
        super(pos, 256);
        this.keepSender = keepSender;

        links = new LinkState(this);
        tex = GFX.spr("iconRelay");
    }

    @Override public void addLink(Linkable other) throws IllegalArgumentException { links.addIfAccepted(this, other); }
    /**
     * Any rejection comes from LinkState.failIfRecursive; a link that passes that check is always
     * accepted.
     */
    @Override public boolean acceptLink(Linkable source) { links.failIfRecursive(source); return true; }
    @Override public void breakLink(Linkable other) { links.breakLink(other); }
    @Override public Linkable[] getLinks() { return links.getLinks(); }
    @Override public void setLinks(Linkable[] links) { this.links.setLinks(links); }

    @Override
    public void start() { visible = false; }
    @Override
    public void reset() { visible = true; }

    @Override
    public Object push(Linkable source, Object message) {
        boolean r = false;
        // Every link is pushed and the loop never stops early. For example, if two targets return
        // null and Boolean.TRUE, the result is true; it is false only when no target returns
        // Boolean.TRUE.
        for(Linkable l : links.getLinks()) if( Boolean.TRUE.equals( l.push(keepSender ? source : this, message) ) ) r = true;
        return r;
    }

    @Override
    public void sendInitialMessage() {

    }

    @Override public void transformationChanged(byte mask) {}
    @Override public void forceEagerEvaluation() {}

    @Override public void render() { PointSpriteRenderer.me.put3D(pos, 0, tex, (int)image, GFX.WHITE, Compass.CENTER, 1, 1, 0); }
}
