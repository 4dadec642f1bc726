/*
 * Editor-placed start node that owns one CapsuleWing. It links to a chain of CapsuleWingNodes that
 * must loop back to it and holds the tuning values the wing reads. It spawns, destroys or despawns
 * the wing in response to global keys, section changes and incoming messages. start() decides
 * whether spawning is allowed and registers listeners; sendInitialMessage() then spawns and
 * announces ON or OFF. keyAdded and sectionChanged react later, and reset() undoes it all. A
 * received ON records the map key, so later starts do not spawn the wing.
 */
package game;

import game.environment.World;
import game.particles.OrthoEntity;

import graphics.GFX;

import java.util.LinkedHashMap;
import java.util.Map;

import main.Scene;

import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.Compass;
import util.IOrderHashSet;
import util.V3D;

@Linkable.HelpText("Spawns the CapsuleWing and dispatches an ON event when the SPAWN_KEY is set, or immediately upon map start if it is empty, but never spawns anything after the %map%_objectName key is set.\nDespawns the CapsuleWing, sets the %map%_objectName key event when an ON message is received.\n"
    + "An OFF event is sent when the CapsuleWing is despawned or when the map starts without it being spawned."
    + "Must be linked in a single cycle of CapsuleWingNodes to specify the CapsuleWing path.")
public class CapsuleWingSpawner extends OrthoEntity implements Placeable, Linkable, Customizable, StartResettable,
    CapsuleWingNode, KeySetListener, Colorable, SectionMaskListener {
  public static enum Parameters {
    SPEED, TARGETABLE, SPAWN_KEY, SCALE, SCARED_DISTANCE, TURN_TIME, SOUND_PITCH;
  }
  /**
   * Entity mapped to its offset from this spawner at attach time; the wing adds the offset to its
   * own position each step.
   */
  LinkedHashMap<Entity, V3D> attachedObjects = new LinkedHashMap<>();
  final LinkState links = new LinkState(this);
  /**
   * The single path successor, also held in links; trigger messages are not sent to it.
   */
  CapsuleWingNode next;
  float capsuleSpeed = 16;
  boolean targetable = false;
  /**
   * Set once any ON or OFF goes out, so sendInitialMessage stays quiet if keyAdded already
   * announced.
   */
  boolean messageSent = false;
  String spawnKey = "";
  CapsuleWing spawn = null;
  /**
   * True while the wing may be created on entering its section; cleared by ON messages and reset.
   */
  boolean spawnable = false;
  float scale;
  float scaredDistance;
  short turnTime;
  float soundPitch = 1;
  public CapsuleWingSpawner(V3D pos) {
    super(pos, 0);
    tex = GFX.tex("iconCapsuleWing");
    scale = 4;
    scaredDistance = 800;
    turnTime = 30;
  }
  @Override
  public void endStep() {
    super.endStep();
  }
  /**
   * The offset is taken from the spawner, not the live wing. Attaching the same entity again
   * replaces its offset and returns false.
   */
  public boolean attachObject(Entity e) {
    if(attachedObjects.put(e, e.pos.clone().sub(pos)) == null)
      return true;
    return false;
  }
  public boolean detachObject(Entity e, boolean restoreTransform) {
    V3D offset = attachedObjects.remove(e);
    // If restoreTransform is set for an entity that was not attached, offset is null and nothing
    // is restored.
    if(restoreTransform && offset != null)
      doDetach(e, offset);
    if(offset != null)
      return true;
    return false;
  }
  /**
   * Puts the entity back at the spawner position plus its offset, stops it and flags a
   * transformation change.
   */
  private void doDetach(Entity e, V3D offset) {
    e.setPosition(pos.clone().add(offset));
    e.speed.set(V3D.ZERO);
    if(e instanceof Placeable)
      ((Placeable)e).transformationChanged((byte)0b1);
  }
  @Override
  public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
    // TARGETABLE and SCALE are pushed to a live wing. Speed, scared distance, turn time and pitch
    // are read by the wing every step, so they apply at once.
    if(propertyName == Parameters.SPEED)
      capsuleSpeed = (float)value;
    else if(propertyName == Parameters.TARGETABLE) {
      targetable = (boolean)value;
      if(spawn != null)
        spawn.setTargetable(targetable);
    }
    else if(propertyName == Parameters.SPAWN_KEY)
      spawnKey = (String)value;
    else if(propertyName == Parameters.SCALE) {
      scale = (float)value;
      if(spawn != null)
        spawn.setScale(scale);
    }
    else if(propertyName == Parameters.SCARED_DISTANCE)
      scaredDistance = (float)value;
    else if(propertyName == Parameters.TURN_TIME)
      turnTime = (short)value;
    else if(propertyName == Parameters.SOUND_PITCH)
      soundPitch = (float)value;
  }
  @Override
  public Object getParameterValue(Enum<?> propertyName) {
    if(propertyName == Parameters.SPEED)
      return capsuleSpeed;
    else if(propertyName == Parameters.TARGETABLE)
      return targetable;
    else if(propertyName == Parameters.SPAWN_KEY)
      return spawnKey;
    else if(propertyName == Parameters.SCALE)
      return scale;
    else if(propertyName == Parameters.SCARED_DISTANCE)
      return scaredDistance;
    else if(propertyName == Parameters.TURN_TIME)
      return turnTime;
    else if(propertyName == Parameters.SOUND_PITCH)
      return soundPitch;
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
  public void addLink(Linkable other) throws IllegalArgumentException {
    // Only one CapsuleWingNode may be next; a second one throws. Every link, next included, is
    // also passed to links.
    if(other instanceof CapsuleWingNode) {
      if(next != null)
        throw new IllegalArgumentException(this+" already has a next!");
      next = (CapsuleWingNode)other;
    }
    links.addIfAccepted(this, other);
  }
  @Override
  public boolean acceptLink(Linkable source) throws IllegalArgumentException {
    return true;
  }
  @Override
  public void breakLink(Linkable other) {
    if(other == next)
      next = null;
    links.breakLink(other);
  }
  @Override
  public Linkable[] getLinks() {
    return links.getLinks();
  }
  @Override
  public void setLinks(Linkable[] links) {
    // The first CapsuleWingNode in the array becomes next; the rest are ordinary links.
    this.links.setLinks(links);
    next = null;
    for(int i = 0; i < links.length; i++) {
      if(links[i] instanceof CapsuleWingNode) {
        next = (CapsuleWingNode)links[i];
        break;
      }
    }
  }
  @Override
  public Object push(Linkable source, Object message) {
    // ON records this wing's map key, blocks further spawns, tells the other links OFF and
    // despawns the wing with its death effect.
    if(message == DefaultMessage.TriggerOn) {
      GlobalKeys.addKey(getKey());
      spawnable = false;
      sendMessage(DefaultMessage.TriggerOff);
      if(spawn != null)
        despawnCapsuleWing();
    }
    return false;
  }
  @Override
  public void sendInitialMessage() {
    // Runs once per start. A spawnable wing is created only if its section overlaps the world's
    // current one, yet ON is sent either way.
    if(!messageSent) {
      if(spawnable) {
        if(World.me.getSectionMask().overlaps(getSectionMask()))
          spawnCapsuleWing();
        sendMessage(DefaultMessage.TriggerOn);
      }
      else
        sendMessage(DefaultMessage.TriggerOff);
    }
  }
  private void sendMessage(DefaultMessage msg) {
    for(Linkable l : links)
      if(l != next)
        l.push(this, msg);
    messageSent = true;
  }
  
  private void spawnCapsuleWing() {
    IOrderHashSet<CapsuleWingNode> cycle = buildCycle();
    // A broken or open path spawns nothing.
    if(cycle == null)
      System.err.println("Warning: "+this+" has no valid cycle!");
    else
      spawn = new CapsuleWing(pos.clone(), this, cycle);
  }
  private void despawnCapsuleWing() {
    if(spawn != null) {
      spawn.despawn();
      spawn = null;
    }
  }
  private void destroyCapsuleWing() {
    // Quiet removal without the despawn effect, used on reset and when leaving the section.
    if(spawn != null && !spawn.isDestroyed())
      spawn.destroy();
    spawn = null;
  }
  
  @Override
  public void forceEagerEvaluation() {
  }

  @Override
  public void transformationChanged(byte mask) {
    // Bit 8 of the mask passes color changes on to the live wing.
    if((mask & 8) != 0 && spawn != null)
      spawn.color = color;
  }

  @Override
  public void render() {
    Scene.particlePosition(iPos(), windowPos, zBufferOffset);
    PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int)image, color, Compass.CENTER, xScale, yScale, angle);
    // Editor preview of the path with five segments per control span, from just past the spawner
    // to its wrapped copy, the same range the wing travels. The two buffer slots alternate so each
    // new point joins the previous one; the other slot starts at the spawner's position.
    if(WorldEditor.me.isSelectedOrHighlighted(this)) {
      IOrderHashSet<CapsuleWingNode> cycle = buildCycle();
      if(cycle != null) {
        V3D[] controlPoints = buildControlPoints(cycle);
        int res = 5;
        V3D[] buf = new V3D[]{pos.clone(),pos.clone()};
        float[] c = GFX.ORANGE;
        for(int i = res+1; i <= (cycle.size()+1)*res; i++) {
          Calc.computeSimpleSplinePoint(controlPoints, (float)i/((controlPoints.length-1)*res), buf[i&1]);
          EffectDepthUnmasker.me.lineBuffer.put(buf[(i+1)&1],c);
          EffectDepthUnmasker.me.lineBuffer.put(buf[i&1],c);
        }
      }
    }
  }
  
  public V3D[] buildControlPoints(IOrderHashSet<CapsuleWingNode> cycle) {
    // n nodes give n+3 points: the last node, then the nodes in cycle order, then the first two
    // again. With nodes A, B, C this gives C A B C A B. The end copies are read after slots 1 and
    // 2 are filled; with a single node, slot 2 is itself a copy of slot 1.
    V3D[] controlPoints = new V3D[cycle.size()+3];
    int i = 1;
    for(CapsuleWingNode n : cycle) {
      controlPoints[i] = n.getPosition();
      i++;
    }
    controlPoints[0] = controlPoints[cycle.size()];
    controlPoints[controlPoints.length-2] = controlPoints[1];
    controlPoints[controlPoints.length-1] = controlPoints[2];
    return controlPoints;
  }
  
  public IOrderHashSet<CapsuleWingNode> buildCycle() {
    // Starts with this spawner and follows next. Returns the set once the chain comes back here,
    // or null on a dead end or on a loop that skips this spawner. Iteration order is the path
    // order used for control points.
    IOrderHashSet<CapsuleWingNode> cycle = new IOrderHashSet<>();
    cycle.add(this);
    CapsuleWingNode current = next;
    while(current != null) {
      if(current == this)
        return cycle;
      else if(cycle.contains(current))
        return null;
      else
        cycle.add(current);
      current = current.getNext();
    }
    return null;
  }

  public String getKey() {
    return World.me.getCurrentMapData().name+"_"+getName();
  }

  @Override
  public void start() {
    // The key listener is needed only while a nonempty spawn key is still missing, and the section
    // listener only while this wing's map key is unset.
    if(!spawnKey.isEmpty() && !GlobalKeys.hasKey(spawnKey))
      GlobalKeys.addKeyListener(this);
    if(!GlobalKeys.hasKey(getKey()))
      World.me.addSectionMaskListener(this);
    spawnable = isSpawnable();
    visible2 = false;
    // Cleared so the coming sendInitialMessage announces the state.
    messageSent = false;
  }

  private boolean isSpawnable() {
    // Spawnable when this map key is unset and the spawn key is empty or already set.
    if(!GlobalKeys.hasKey(getKey()) && (spawnKey.isEmpty() || GlobalKeys.hasKey(spawnKey)))
      return true;
    return false;
  }

  @Override
  public void reset() {
    visible2 = true;
    // Attached objects return to their offsets from the spawner before the map is cleared.
    for(Map.Entry<Entity,V3D> e : attachedObjects.entrySet())
      doDetach(e.getKey(), e.getValue());
    GlobalKeys.removeKeyListener(this);
    World.me.removeSectionMaskListener(this);
    attachedObjects.clear();
    destroyCapsuleWing();
    spawnable = false;
  }
  
  @Override
  public CapsuleWingNode getNext() {
    return next;
  }

  @Override
  public void keyAdded(String keySetName, String key) {
    // ON is sent even when the wing's section is not current; the wing then appears via
    // sectionChanged because spawnable stays true. The listener is removed once the spawn key
    // arrives, whether spawnable or not.
    if(key.equals(spawnKey)) {
      if(isSpawnable()) {
        spawnable = true;
        sendMessage(DefaultMessage.TriggerOn);
        if(World.me.getSectionMask().overlaps(getSectionMask()))
          spawnCapsuleWing();
      }
      GlobalKeys.removeKeyListener(this);
    }
  }

  @Override
  public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
    // Leaving the section destroys the wing quietly. Re-entering creates a new one at the
    // spawner's position with fresh track progress.
    if(newMask.overlaps(getSectionMask())) {
      if(spawn == null && spawnable)
        spawnCapsuleWing();
    }
    else if(spawn != null)
      destroyCapsuleWing();
  }
}
