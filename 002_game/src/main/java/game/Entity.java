/*
 * Base class for game objects that belong to the game state current at construction: the
 * constructor registers the entity with that state, and destroy and revive remove and re-add it.
 * Each tick, beginStep saves pos into lastPos; step then moves by speed, advances the animation
 * frame and counts down alarms, so render can draw a camera-facing sprite at a position blended
 * between the two. Mixins are child entities attached to a parent: they follow its section mask
 * and are destroyed and revived with it.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import main.GameState;
import main.GameStateManager;

import mechanics.Destructible;
import mechanics.DestructionListener;
import mechanics.Identifyable;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;

import util.Calc;
import util.V3D;

/**
 * This class should be extended for all objects which have the following properties:<br>
 * - Movement, depending on current speed<br>
 * - simple, animated 3D rendering aligned to camera<br>
 * - can be destroyed, thus stop existing within the current GameState<br>
 */
public abstract class Entity implements Destructible, Identifyable {
  
  public final GameState gameState;
  /**
   * Sorts by depth descending, then by id descending, so deeper entities come first. For example,
   * with depths 5 and 3, compare(depth3, depth5) returns 1, placing the depth-5 entity first. Ids
   * are unique, so 0 is returned only when both arguments have the same id.
   */
  public static final Comparator<? super Entity> COMPARATOR = new Comparator<>() {
    @Override
    public int compare(Entity o1, Entity o2) {
      if (o2.depth == o1.depth) {
        return o2.id == o1.id ? 0 : (o2.id > o1.id ? 1 : -1);
      } else {
        return o2.depth > o1.depth ? 1 : -1;
      }
    }
  };
  /**
   * Shared id counter, read and incremented once per constructor call without locking; the
   * constructor asserts it runs on the GL thread.
   */
  private static long currentID = 0;
  public static final int SECTION_ID_SURFACE = 0;
  
  public static final SectionMask SECTION_MASK_ALL = SectionMask.AllSectionMask.INSTANCE;
  public static final SectionMask SECTION_MASK_NONE = SectionMask.NoSectionMask.INSTANCE;
  public static final SectionMask SECTION_MASK_SURFACE = new SectionMask.SingleSectionMask(SECTION_ID_SURFACE);
  private final long id;
  
  /** The parent that this entity is associated to. */
  private Entity mixinParent = null;
  
  /** The list of entities that are associated to this entity. */
  private ArrayList<Entity> mixins = null;
  
  /**
   * This entity is active in the specified section. Shall never be null.
   */
  protected SectionMask sectionMask = SECTION_MASK_ALL;
  public boolean isPermanent = false;
  public boolean stepOnlyInSection = false;
  
  protected static final int DEFAULT_NUM_ALARMS = 16;
  private String name;
  private int depth;
  private boolean destroyed;
  private ArrayList<DestructionListener> destructionListeners;
  /**
   * Set while destroy walks destructionListeners; the add and remove assertions check it so the
   * list is not changed mid-iteration.
   */
  private boolean isNotifyingDestructionListeners = false;
  
  /**  &lt;WeakReferenecs&lt;SectionMaskListener&gt;&gt; */
  private ArrayList<WeakReference<SectionMaskListener>> sectionMaskListeners;
  
  public float xScale, yScale;
  public float angle;
  public V3D pos, speed;
  public V3D lastPos;
  public Tex tex;
  /**
   * RGBA
   */
  public float[] color;
  /**
   * Per-alarm tick counters: a positive value counts down once per step and fires alarmTriggered
   * on reaching 0; 0 means the alarm is idle.
   */
  public short[] alarm;
  /** The current absolute image position or frame position */
  public float image;
  /**
   * The speed of this entity's animation. Set 0 to disable animation. Set negative to run animation backwards.
   */
  public float imageSpeed;
  public BlendMode bm;
  
  public boolean visible;
  
  public Entity(V3D pos) {
    this(pos, 1610579966);
  }
  
  public Entity(V3D pos, int startDepth) {
    this(pos, startDepth, DEFAULT_NUM_ALARMS);
  }
  
  /**
   * Stores pos itself rather than a copy, so the caller's V3D becomes this entity's position.
   * Registration with the game state happens last, after every base field has been set.
   */
  public Entity(V3D pos, int startDepth, int numAlarms) {
    this.gameState = GameStateManager.getCurrent();
    this.pos = pos;
    assert GFX.gl.getContext().isCurrent() : "Entity can only be created on GL thread!";
    this.depth = startDepth;
    this.id = currentID;
    currentID++;
    // lastPos must be a separate object, or beginStep would copy pos onto itself and interpolation
    // would have nothing to blend.
    this.lastPos = pos.clone();
    this.destroyed = false;
    this.speed = new V3D(0, 0, 0);
    this.xScale = 1;
    this.yScale = 1;
    this.angle = 0;
    this.tex = null;
    this.image = 0;
    this.imageSpeed = 1F;
    // Copied so that changing this entity's color cannot alter the shared GFX.WHITE array.
    this.color = GFX.WHITE.clone();
    this.alarm = new short[numAlarms];
    this.visible = true;
    this.gameState.instanceCreated(this);
  }
  
  public void setName(String newName) {
    this.name = newName;
  }
  
  public String getName() {
    return this.name;
  }
  
  /**
   * Lowercases only the first character of the class's simple name, e.g. "PlayerShip" becomes
   * "playerShip".
   */
  public String getDefaultName() {
    String r = this.getClass().getSimpleName();
    if (Character.isUpperCase(r.charAt(0))) {
      r = "" + Character.toLowerCase(r.charAt(0)) + r.substring(1);
    }
    return r;
  }
  
  public void setPosition(V3D position) {
    // Copies into the existing pos object, so any references to pos stay valid.
    this.pos.set(position);
  }
  
  public V3D getPosition() {
    return this.pos;
  }
  
  public float getXScale() {
    return xScale;
  }
  
  public float getYScale() {
    return yScale;
  }
  
  /**
   * beginStep is called before actual step event is called; usually it should be used only to set lastPos = pos, because the object does not know whether it will move or not yet. At the end
   * of a step, object variables such as pos and speed may have been changed.
   */
  public void beginStep() {
    this.lastPos.set(pos);
  }
  
  public void step() {
    pos.add(speed);
    if (tex == null) {
      image = 0;
    } else {
      // Wraps the frame into [0, tex.length). With 4 frames, 3.5 + 1 = 4.5 wraps to 0.5. Running
      // backwards, 0.2 - 1 = -0.8 becomes 4 + (-0.8 % 4) = 3.2. Either wrap calls animationEnd.
      image += imageSpeed;
      if (image >= tex.length) {
        image %= tex.length;
        animationEnd();
      } else if (image < 0) {
        image = tex.length + (image % tex.length);
        animationEnd();
      }
    }
    // Decrements before the callback, so an alarm set to 3 fires on the third step, and
    // alarmTriggered may set alarm[i] again without it being decremented in the same step.
    for (int i = 0; i < alarm.length; i++) {
      if (alarm[i] > 0) {
        alarm[i]--;
        if (alarm[i] <= 0) {
          alarmTriggered(i);
        }
      }
    }
  }
  
  public void endStep() {}
  
  /**
   * Entity alarm has expired.
   * 
   * @param alarmIndex the index of the alarm that has expired
   */
  public void alarmTriggered(int alarmIndex) {}
  
  public void resetAlarms() {
    Arrays.fill(alarm, (short) 0);
  }
  
  public void animationEnd() {}
  
  @Override
  public final long getID() {
    return this.id;
  }
  
  public final GameState getGameState() {
    return this.gameState;
  }
  
  public V3D iPos(V3D dst) {
    // Writes into dst to avoid allocating, blending lastPos toward pos by the state's
    // interpolation factor.
    return dst.set(lastPos).makeAverage(pos, gameState.interp());
  }
  
  public V3D iPos() {
    return iPos(new V3D());
  }
  
  public void render() {
    if (tex != null) {
      V3D iPos = iPos();
      // Normalises again because image is public and may be set outside the range step keeps.
      while (image >= tex.length) {
        image -= tex.length;
      }
      while (image < 0) {
        image += tex.length;
      }
      if (bm != null) {
        bm.set();
      }
      // The first rotation turns the sprite about z toward the camera's horizontal direction. The
      // second tilts it about x by the camera's elevation, measured over the horizontal distance.
      V3D camera = gameState.getCameraIPos();
      GL2 gl = GFX.gl;
      
      gl.glDisable(GL2.GL_LIGHTING);
      
      gl.glPushMatrix();
      
      gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
      
      // Rotate the sprite so that it faces the camera
      gl.glRotated(Calc.toDeg(Calc.dir(iPos.x(), iPos.y(), camera.x(), camera.y())) - 90, 0, 0, -1);
      gl.glRotated(-Calc.toDeg(Calc.dir(0, iPos.z(), Calc.dist(iPos.x(), iPos.y(), camera.x(), camera.y()), camera.z())) - 90, -1, 0, 0);
      
      gl.glColor4fv(color, 0);
      
      GFX.drawTexture(tex, (int) image, 0, 0, 0, 8, -xScale, -yScale, angle);
      
      // Restores white color, lighting and the normal blend mode, so later draws are not affected
      // by this sprite's state.
      gl.glColor4fv(GFX.WHITE, 0);
      gl.glPopMatrix();
      gl.glEnable(GL2.GL_LIGHTING);
      if (bm != null) {
        BlendMode.NORMAL.set();
      }
    }
  }
  
  @Override
  public void destroy() {
    // A second destroy only prints a stack trace and returns, so the game state and listeners are
    // notified once.
    if (this.isDestroyed()) {
      new Throwable("Warning: Object already destroyed: " + this).printStackTrace();
      return;
    }
    
    // The game state is told before the flag is set and before mixins and listeners react.
    gameState.instanceDestroyed(this);
    
    this.destroyed = true;
    if (mixins != null) {
      for (Entity e : mixins) {
        e.destroy();
      }
    }
    if (destructionListeners != null) {
      isNotifyingDestructionListeners = true;
      for (DestructionListener d : destructionListeners) {
        d.instanceDestroyed(this);
      }
      isNotifyingDestructionListeners = false;
    }
  }
  
  @Override
  public void revive() {
    // Reviving a live entity only warns. Revival runs in a different order from destroy: mixins
    // first, then listeners, then the flag is cleared, and the entity is re-registered last.
    if (!this.isDestroyed()) {
      new Throwable("Warning: Trying to revive object which is not destroyed: " + this).printStackTrace();
      return;
    }
    assert GFX.gl.getContext().isCurrent() : "Entity can only be revived on GL thread!";
    if (mixins != null) {
      for (Entity e : mixins) {
        e.revive();
      }
    }
    if (destructionListeners != null) {
      for (DestructionListener d : destructionListeners) {
        d.instanceRevived(this);
      }
    }
    this.destroyed = false;
    
    gameState.instanceCreated(this);
  }
  
  public void setDepth(int newDepth) {
    // Setting the same depth does nothing. Otherwise the change is bracketed by pre and post
    // calls, because COMPARATOR orders by depth and the state is notified on both sides of the
    // change.
    if (this.depth != newDepth) {
      gameState.preDepthChange(this);
      this.depth = newDepth;
      gameState.postDepthChange(this);
    }
  }
  
  public final int getDepth() {
    return this.depth;
  }
  
  public boolean isVisible() {
    return this.visible;
  }
  
  @Override
  public final boolean isDestroyed() {
    return this.destroyed;
  }
  
  @Override
  public void addDestructionListener(DestructionListener listener) {
    assert !isNotifyingDestructionListeners;
    if (destructionListeners == null) {
      destructionListeners = new ArrayList<DestructionListener>();
    }
    
    destructionListeners.add(listener);
  }
  
  @Override
  public boolean removeDestructionListener(DestructionListener listener) {
    assert !isNotifyingDestructionListeners;
    if (destructionListeners == null) {
      return false;
    }
    return destructionListeners.remove(listener);
  }
  
  @SuppressWarnings("unchecked")
  public void addSectionMaskListener(SectionMaskListener listener) {
    if (sectionMaskListeners == null) {
      sectionMaskListeners = new ArrayList<WeakReference<SectionMaskListener>>();
    }
    
    // Each listener may be registered only once
    assert Calc.indexOfWeakReference(sectionMaskListeners, listener) == -1;
    
    sectionMaskListeners.add(new WeakReference<>(listener));
  }
  
  public boolean removeSectionMaskListener(SectionMaskListener listener) {
    int ind = Calc.indexOfWeakReference(sectionMaskListeners, listener);
    if (ind == -1) {
      return false;
    }
    sectionMaskListeners.remove(ind);
    return true;
  }
  
  public float[] getColor() {
    return color;
  }
  
  /**
   * Keeps the given array itself, not a copy, so later writes by the caller change this entity's
   * color. A null color is refused with a warning.
   */
  public void setColor(float[] newColor) {
    if (newColor == null) {
      System.err.println("Warning: Trying to set color to null @ " + this);
      return;
    }
    this.color = newColor;
  }
  
  public void setSectionMask(SectionMask mask) {
    SectionMask oldMask = this.sectionMask;
    this.sectionMask = mask;
    // Propagates recursively, so every mixin, including nested ones, takes on the same mask.
    if (mixins != null) {
      for (Entity e : mixins) {
        e.setSectionMask(mask);
      }
    }
    if (sectionMaskListeners != null) {
      // Cleanup weak references with null-get
      for (int i = 0; i < sectionMaskListeners.size(); i++) {
        SectionMaskListener l = sectionMaskListeners.get(i).get();
        if (l == null) {
          sectionMaskListeners.remove(i);
          // Steps back after removing a cleared entry so the element that shifted into index i is
          // not skipped. Destroyed listeners stay registered but are not notified.
          i--;
        } else if (!l.isDestroyed()) {
          l.sectionChanged(this, oldMask, mask);
        }
      }
    }
  }
  
  public SectionMask getSectionMask() {
    return this.sectionMask;
  }
  
  @Override
  public String toString() {
    if (name == null) {
      // Without a name this yields the simple class name followed by the id, e.g. "Player12".
      return this.getClass().getSimpleName() + this.id;
    }
    return name;
  }
  
  public void setMixinParent(Entity obj) {
    // Re-setting the same parent does nothing. The old parent's list is set back to null when it
    // becomes empty, keeping hasMixins accurate. Attaching copies the new parent's mask, and
    // detaching resets the mask to SECTION_MASK_ALL.
    if (obj != mixinParent) {
      if (mixinParent != null) {
        mixinParent.mixins.remove(this);
        if (mixinParent.mixins.isEmpty()) {
          mixinParent.mixins = null;
        }
      }
      mixinParent = obj;
      if (obj == null) {
        setSectionMask(SECTION_MASK_ALL);
      } else {
        setSectionMask(obj.getSectionMask());
        if (obj.mixins == null) {
          obj.mixins = new ArrayList<>();
        }
        obj.mixins.add(this);
      }
    }
  }
  
  public Entity getMixinParent() {
    return mixinParent;
  }
  
  /**
   * setMixinParent keeps mixins null whenever no children remain, so a non-null list here always
   * means at least one mixin.
   */
  public boolean hasMixins() {
    return mixins != null;
  }
  
  public List<Entity> getMixins() {
    if (mixins == null) {
      return Collections.emptyList();
    }
    // Returns a read-only view, so children can only be added or removed through setMixinParent.
    return Collections.unmodifiableList(mixins);
  }
}
