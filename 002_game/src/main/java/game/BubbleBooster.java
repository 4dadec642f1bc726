/*
 * A switchable ring that catches the player and launches them. When the player passes through its
 * disc, it snaps the player onto its local x axis, sets their speed to the target speed and pushes
 * its message to linked objects. When the player moves clear, it pushes the inverse message. setOn
 * registers the booster as a section-mask listener and creates a helper target and a glowing light
 * particle, but only while its section overlaps the world's current mask; sectionChanged creates
 * and destroys those helpers as that mask changes. A launch sets sparkTimer to 20, and that
 * countdown drives the spark trail in step, the flash in the light's render and the player's
 * collision bypass in testCollision. The hub flag decides terrain registration, whether the 3D
 * model or a flat circle is drawn, and visibility during play.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Spark;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.MotionAxis;
import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public class BubbleBooster extends FreeRotateableImpl implements Placeable, Scaleable, FreeRotateable, Linkable, Customizable, StartResettable, RegisteredTerrain.MovableTerrain, Colorable, SectionMaskListener {
   /**
    * Both radii are multiplied by xScale wherever they are used; at the default scale of 96 the
    * ring radius is 96 and the tube and stick radius is 11.52.
    */
   private static final float MAJOR_RADIUS = 1f, MINOR_RADIUS = .12f;
   
   
   @SuppressWarnings("hiding")
   public static enum Parameters {
      /**
       * getParameterNames exposes these in declaration order, and setParameterValue casts each
       * value to a fixed type.
       */
      MESSAGE, INITIALLY_OFF, TARGET_SPEED, HUB,
   }
   
   /**
    * Loaded once and shared by every booster; only hubs draw it or force its evaluation.
    */
   public static Model model = StaticModel.procureStaticModel("bubbleBooster.obj");
   
   /**
    * True from a launch until the player leaves the exit zone, so a player lingering in the disc
    * is launched only once.
    */
   protected boolean isTriggering;
   protected boolean initiallyOff = false, isOn = false;
   /**
    * Hubs are registered with World as terrain, drawn with the model and stay visible during play;
    * non-hubs draw only a flat circle and are hidden by start.
    */
   protected boolean hub;
   
   protected float targetSpeed = 16;
   protected MotionAxis motionAxis;
   protected final LinkState links;
   protected DefaultMessage message, lastOutput;
   protected AuxTarget target;
   protected Entity lightParticle;
   /**
    * Set to 20 on launch and decremented once per step.
    */
   protected short sparkTimer;
   
   
   public BubbleBooster(V3D pos) {
      this(pos, true);
   }
   
   public BubbleBooster(V3D pos, @PN("Hub") boolean hub) {
      super(pos);
      stepOnlyInSection = true;
      
      // setScale ignores the z value and getZScale returns xScale, so rendering and collision
      // scale uniformly by xScale.
      setScale(96, 96, 96);
      links = new LinkState(this);
      message = DefaultMessage.TriggerOn;
      lastOutput = null;
      motionAxis = MotionAxis.NONE;
      isTriggering = false;
      
      if (hub) World.me.addTerrain(this);
      this.hub = hub;
      
      color[0] = .25f;
      color[1] = 1;
      color[2] = .25f;
      
      sparkTimer = 0;
   }
   
   
   @Override
   public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
      if (propertyName == Parameters.MESSAGE)
         message = (DefaultMessage) value;
      else if (propertyName == Parameters.INITIALLY_OFF)
         initiallyOff = (Boolean) value;
      else if (propertyName == Parameters.TARGET_SPEED)
         targetSpeed = (Float) value;
      else if (propertyName == Parameters.HUB) {
         // Registration changes only on a real transition, so setting the same value twice never
         // adds or removes the terrain twice.
         boolean val = (Boolean) value;
         
         if (val && !hub)
            World.me.addTerrain(this);
         else if (hub && !val)
            World.me.removeTerrain(this, null);
         hub = val;
      }
   }
   
   @Override
   public Object getParameterValue(Enum<?> propertyName) {
      if (propertyName == Parameters.MESSAGE) return message;
      if (propertyName == Parameters.INITIALLY_OFF) return initiallyOff;
      if (propertyName == Parameters.TARGET_SPEED) return targetSpeed;
      if (propertyName == Parameters.HUB) return hub;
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
      links.addIfAccepted(this, other);
   }
   
   @Override
   public boolean acceptLink(Linkable source) throws IllegalArgumentException {
      return true;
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
      // TriggerOn switches the booster on and any other message switches it off; the result is
      // true only when the state actually changed, so TriggerOn while already on returns false.
      if (message == DefaultMessage.TriggerOn && !isOn) {
         setOn(true);
         return true;
      } else if (message != DefaultMessage.TriggerOn && isOn) {
         setOn(false);
         return true;
      } else {
         return false;
      }
   }
   
   private void setOn(boolean b) {
      if (b && !isOn) {
         World.me.addSectionMaskListener(this);
         // If the sections do not overlap now, sectionChanged creates the helpers once they do.
         if (World.me.getSectionMask().overlaps(getSectionMask())) {
            if (target == null) mkTarget();
            if (lightParticle == null) mkLight();
         }
      } else if (isOn && !b) {
         World.me.removeSectionMaskListener(this);
         // Ends an active launch first, so linked objects receive the inverse message before the
         // helpers are destroyed.
         setTriggering(false);
         if (target != null) {
            target.destroy();
            target = null;
         }
         if (lightParticle != null) {
            lightParticle.destroy();
            lightParticle = null;
         }
      }
      // Assigned after the branches because both of them compare against the old value.
      isOn = b;
   }
   
   
   private void mkTarget() {
      // The target is targetable only while no launch is in progress; setTriggering toggles this.
      target = new AuxTarget(pos.clone(), this, 0, !isTriggering, false);
      target.isHostile = false;
   }
   
   @SuppressWarnings("synthetic-access")
   private void mkLight() {
      lightParticle = new Entity(pos, 288) {
         {
            tex = GFX.tex("inverseLamp");
            // Animation speed falls as the ring grows: 0.5 at scale 96 and 0.25 at scale 192, with
            // the max keeping the divisor at least 1.
            imageSpeed = .5f * (96f / Math.max(BubbleBooster.this.xScale, 1));
         }
         
         @Override
         public void step() {
            super.step();
            angle += .05f;
         }
         
         @Override
         public void render() {
            BubbleBooster.this.forceEagerEvaluation();
            GL2 gl = GFX.gl;
            gl.glPushMatrix();
            // Drawn in the booster's frame so the glow follows its rotation and position.
            gl.glMultMatrixf(BubbleBooster.this.transformationMatrix, 0);
            gl.glScalef(1, BubbleBooster.this.xScale * .9f, BubbleBooster.this.xScale * .9f);
            BlendMode.ADD.set();
            
            // Adding tex.length before the modulo keeps the frame index non-negative when the
            // interpolation term slightly exceeds image plus blink.
            tex.enable((int) ((image + Scene.blink * 2 - Scene.interp * 2 + tex.length) % tex.length));
            gl.glDisable(GL2.GL_LIGHTING);
            gl.glDisable(GL.GL_CULL_FACE);
            gl.glRotatef(90, 0, 1, 0);
            
            // The glow dims as ambient light rises: ambient 0 gives full colour, ambient 1 gives
            // half.
            float m = 1 - GFX.ambientMultiplier / 2;
            gl.glColor4f(BubbleBooster.this.color[0] * m, BubbleBooster.this.color[1] * m, BubbleBooster.this.color[2] * m, BubbleBooster.this.color[3]);
            GFX.unitSquare.render();
            
            if (BubbleBooster.this.sparkTimer > 0) {
               GFX.tex("blendBall").enable(0);
               // The flash fades linearly with the countdown, from full at 20 to half at 10.
               m = BubbleBooster.this.sparkTimer / 20f;
               gl.glColor4f(BubbleBooster.this.color[0] * m, BubbleBooster.this.color[1] * m, BubbleBooster.this.color[2] * m, BubbleBooster.this.color[3]);
               GFX.unitSquare.render();
            }
            
            gl.glEnable(GL2.GL_LIGHTING);
            gl.glEnable(GL.GL_CULL_FACE);
            BlendMode.NORMAL.set();
            GFX.texDisable();
            gl.glPopMatrix();
         }
      };
      lightParticle.setSectionMask(getSectionMask());
   }
   
   
   private void setTriggering(boolean b) {
      if (b && !isTriggering) {
         if (target != null) target.setTargetable(false);
         
         for (Linkable l : links)
            l.push(this, message);
         lastOutput = message;
         Audio.play("booster", pos, 1, null, 1);
         sparkTimer = 20;
         
         // The launch direction is the local x axis, taken in whichever sense matches the player's
         // current motion; a player moving against x is sent along -x.
         double xs = Player.me.speed.dot(x);
         V3D fw;
         if (xs > 0) {
            fw = x;
         } else {
            fw = x.clone().reverse();
            xs = -xs;
         }
         V3D offset = Player.me.pos.clone().sub(pos);
         // Only the component of the player's offset along fw is kept, so the player is placed on
         // the ring's axis at the same depth.
         Player.me.setLocation(pos.clone().add(fw, fw.dot(offset)), false);
         Player.me.setOrientation(fw, null, false);
         // Any previous speed is replaced, so every launch leaves at exactly targetSpeed.
         Player.me.speed.set(fw).multiply(targetSpeed);
         
         if (Player.me.state == 8)
            Player.me.setState(10);
         isTriggering = true;
      } else if (!b && isTriggering) {
         if (target != null) target.setTargetable(true);
         
         // Leaving sends the inverse of the configured message, so linked objects are switched
         // back.
         DefaultMessage offMsg = DefaultMessage.inverseOf(message);
         for (Linkable l : links)
            l.push(this, offMsg);
         lastOutput = offMsg;
         isTriggering = false;
      }
   }
   
   @Override
   public void sendInitialMessage() {
      // Sends only if nothing has been sent since start, so linked objects begin with the inverse
      // of the trigger message.
      if (lastOutput == null) {
         DefaultMessage offMsg = DefaultMessage.inverseOf(message);
         for (Linkable l : links)
            l.push(this, offMsg);
         lastOutput = offMsg;
      }
   }
   
   @Override
   public void setScale(float xScale, float yScale, float zScale) {
      this.xScale = xScale;
      this.yScale = yScale;
   }
   
   @Override
   public float getZScale() {
      return xScale;
   }
   
   
   @Override
   public void start() {
      // Clearing lastOutput lets sendInitialMessage fire again for this run.
      lastOutput = null;
      setOn(!initiallyOff);
      visible = hub;
   }
   
   @Override
   public void reset() {
      // Switching off also destroys the target and light and ends any launch.
      setOn(false);
      visible = true;
   }
   
   
   @Override
   public void step() {
      super.step();
      
      if (isOn) {
         // The player's offset is measured in the booster's frame: dx along the axis, dy and dz
         // across the disc.
         V3D offset = Player.me.pos.clone().sub(pos);
         double dx = offset.dot(x), dy = offset.dot(y), dz = offset.dot(z);
         
         // Entry window example with xScale 96, player radius 16 and axial speed 10: max(0, 16 -
         // 14.4) + 10 = 11.6. The exit threshold is .3*96 + 16 = 44.8. Between the two the state
         // is held, and outside the disc radius neither branch runs.
         if (Math.abs(dx) < Math.max(0, -.15 * xScale + Player.me.radius) + Math.abs(Player.me.speed.dot(x)) && Calc.dist(dy, dz) < xScale)
            setTriggering(true);
         else if (Math.abs(dx) > .3f * xScale + Player.me.radius && Calc.dist(dy, dz) < xScale)
            setTriggering(false);
      }
      
      if (sparkTimer > 0) {
         // The angle starts at 4.5π when the timer is 20 and drops by 0.2π per step, so each step
         // places a pair of sparks on opposite sides of the player, radius 6 in the player's y-z
         // plane.
         float dir = (sparkTimer * 2 / 10f + .5f) * (float) Math.PI;
         float h = 6 * Calc.fastCos(dir);
         float v = 6 * Calc.fastSin(dir);
         
         Spark s1 = new Spark(Player.me.pos.clone().add(Player.me.vY, h).add(Player.me.vZ, v));
         s1.speed.set(Player.me.speed).multiply(.8).add(Player.me.vY, h).add(Player.me.vZ, v);
         // Spark colour fades with the countdown, clamped to the range 0 to 1.
         s1.color = Calc.multiply(color, Calc.limit(sparkTimer / 20f, 0, 1));
         
         Spark s2 = new Spark(Player.me.pos.clone().add(Player.me.vY, -h).add(Player.me.vZ, -v));
         s2.speed.set(Player.me.speed).multiply(.8).add(Player.me.vY, -h).add(Player.me.vZ, -v);
         s2.color = s1.color;
         
         sparkTimer--;
      }
   }
   
   @Override
   public void render() {
      // Updates transformationMatrix before it is read.
      forceEagerEvaluation();
      
      GL2 gl = GFX.gl;
      gl.glPushMatrix();
      gl.glMultMatrixf(transformationMatrix, 0);
      gl.glScaled(xScale, xScale, xScale);
      
      if (hub) {
         model.render();
      } else {
         // The flat circle is rotated to face along the booster's x axis and drawn unlit,
         // alpha-tested and double-sided; each state change is undone before glPopMatrix.
         gl.glRotatef(90, 0, 1, 0);
         gl.glDisable(GL2.GL_LIGHTING);
         gl.glEnable(GL2.GL_ALPHA_TEST);
         gl.glDisable(GL.GL_CULL_FACE);
         gl.glColor3fv(color, 0);
         GFX.tex("bestiaryCircleStencil").enable(0);
         GFX.unitSquare.render();
         GFX.texDisable();
         gl.glEnable(GL.GL_CULL_FACE);
         gl.glDisable(GL2.GL_ALPHA_TEST);
         gl.glEnable(GL2.GL_LIGHTING);
      }
      
      gl.glPopMatrix();
   }
   
   
   @Override
   public Double getGround(V3D position) {
      return null;
   }
   
   @Override
   public boolean testCollision(SphereEntity e, V3D p, byte passIndex) {
      // For the 20 steps after a launch the player passes through the ring and sticks without
      // contact.
      if (e instanceof Player && sparkTimer > 0) return false;
      
      boolean contact = false;
      double friction = .3;
      
      // Three sticks at 30, 150 and 270 degrees around the x axis, each running from the ring
      // (radius xScale) out to its length factor times xScale.
      double[] stickLengths = { 2.2989, 2.4016, 2.2784 };
      V3D[] stickJoints = new V3D[3];
      V3D[] stickEnds = new V3D[3];
      
      float jointLength = xScale * MAJOR_RADIUS;
      for (int i = 0; i < 3; i++) {
         // Converts degrees to radians.
         float a = 0.017453292f * (30 + i * 120);
         float h = Calc.fastCos(a);
         float v = Calc.fastSin(a);
         
         stickJoints[i] = pos.clone().add(y, jointLength * h).add(z, jointLength * v);
         double stickLength = stickLengths[i] * xScale;
         stickEnds[i] = pos.clone().add(y, stickLength * h).add(z, stickLength * v);
      }
      
      float r = xScale * MINOR_RADIUS;
      for (int i = 0; i < 3; i++)
         contact |= e.collisionRoundedCylinder(this, p, stickJoints[i], speed, r, stickEnds[i], speed, r, friction, 0, true, passIndex);
      
      V3D offset = p.clone().sub(pos);
      double dx = x.dot(offset);
      // The ring test runs only when the point lies within a slab around the ring plane; the point
      // is then projected onto that plane.
      if (Math.abs(dx) < MINOR_RADIUS * xScale + 256 + e.radius) {
         offset.add(x, -dx);
         double l = offset.len();
         // Requiring l > 0 avoids dividing by zero when the point sits on the axis.
         if (l > 0 && l < MAJOR_RADIUS * 1.12f * xScale + 256 + e.radius) {
            // Moves the ball to the nearest point on the ring circle. Example at scale 96: a point
            // at l = 50 with e.radius 20 (below 107.52) is pushed out to 96. A point inside the
            // ring stays put only when the entity is at least 1.12 ring radii across.
            if (l > MAJOR_RADIUS * xScale || e.radius < MAJOR_RADIUS * 1.12f * xScale)
               offset.multiply(MAJOR_RADIUS * xScale / l);
            contact |= e.collisionBall(this, p, offset.add(pos), r, speed, null, true, friction, 0, null, 0, true, (byte) 0, passIndex);
         }
      }
      
      return contact;
   }
   
   @Override
   public double getMinimumX() {
      // Each bound is pos offset by 2*xScale, giving a cube of half-width 2*xScale.
      return pos.x() - 2 * xScale;
   }
   
   @Override
   public double getMinimumY() {
      return pos.y() - 2 * xScale;
   }
   
   @Override
   public double getMinimumZ() {
      return pos.z() - 2 * xScale;
   }
   
   @Override
   public double getMaximumX() {
      return pos.x() + 2 * xScale;
   }
   
   @Override
   public double getMaximumY() {
      return pos.y() + 2 * xScale;
   }
   
   @Override
   public double getMaximumZ() {
      return pos.z() + 2 * xScale;
   }
   
   
   @Override
   public void setMotionAxis(MotionAxis newMotionAxis) {
      this.motionAxis = newMotionAxis;
   }
   
   @Override
   public MotionAxis getMotionAxis() {
      return this.motionAxis;
   }
   
   
   @Override
   protected void transformationChangedExt(byte mask) {}
   
   @Override
   protected void forceEagerEvaluationExt() {
      // Only hubs draw the model, so only they force its evaluation.
      if (hub) model.forceEagerEvaluation();
   }
   
   @Override
   public boolean hasDoubleSidedFaces() {
      return false;
   }
   
   
   @Override
   public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
      // Helpers are created only while the booster is on, but they are destroyed whenever the
      // sections stop overlapping, on or off.
      if (newMask.overlaps(getSectionMask())) {
         if (isOn) {
            if (target == null) mkTarget();
            if (lightParticle == null) mkLight();
         }
      } else {
         if (target != null) {
            target.destroy();
            target = null;
         }
         if (lightParticle != null) {
            lightParticle.destroy();
            lightParticle = null;
         }
      }
   }
   
}
