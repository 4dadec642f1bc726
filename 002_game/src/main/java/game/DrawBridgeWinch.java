package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolObjMesh;

import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.MotionAxis;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

/** 
   Winch that draws its linked objects up and lets them down, passing trigger
   messages on to them.
 **/
public class DrawBridgeWinch extends Entity implements Placeable, Scaleable,
   FixedRotateable, Linkable, StartResettable
   {
   /** Radius of the winch, in unscaled model coords **/
   private static final float US_RADIUS = 0.096F;
   /** Y pos of gear 1, in unscaled model coords **/
   private static final float US_GEAR1_Y = -0.036F;
   /** Z pos of gear 1, in unscaled model coords **/
   private static final float US_GEAR1_Z = 0.084F;
   /** Y pos of gear 2, in unscaled model coords **/
   private static final float US_GEAR2_Y = 0.0596F;
   /** Z pos of gear 2, in unscaled model coords **/
   private static final float US_GEAR2_Z = 0.084F;
   /** The length of a chain link, in unscaled model coords **/
   private static final float US_CHAIN_LINK_LENGTH = 0.018F;
   /** Chain length pulled over a full draw, in unscaled model coords **/
   private static final float US_CHAIN_TO_PULL = 0.95F;
   /** How many chain links pass for one full turn of gear 2 **/
   private static final short CHAIN_LINKS_PER_TURN = 30;
   /** Gear ratio between gear 1 and gear 2 **/
   private static final float GEAR_RATIO = 3.0F;
   /** How many ticks the winch takes to draw completely **/
   public static final short DRAW_TIME = 150;
   /** Release speed at the start of a release **/
   public static final float RELEASE_IDLE_START = 0.0013333333F;
   /** Release speed when the winch starts drawing back up **/
   public static final float RELEASE_REVERSE_START = -0.006666667F;
   /** Maximum release speed **/
   public static final float RELEASE_MAX = 0.013333334F;
   /** Release speed increase per tick while releasing **/
   public static final float RELEASE_ACC = 0.00016666666F;
   /** Release speed increase per tick while the speed is still negative **/
   public static final float RELEASE_DEC = 0.0005F;
   /** Gear 1 model **/
   static final Model gear1Model = StaticModel
      .procureStaticModel("drawBridgeWinchGear1.obj");
   /** Gear 2 model **/
   static final Model gear2Model = StaticModel
      .procureStaticModel("drawBridgeWinchGear2.obj");
   /** Chain model, its texture scrolled as the chain moves **/
   static final Model chainModel = StaticModel
      .procureStaticModel("drawBridgeWinchChain.obj");
   /** The object used for the frame and collisions **/
   VolObjMesh base;
   /** Object links **/
   final LinkState links;
   /** True if triggered **/
   boolean triggered = false;
   /** True when the chain is drawn up or being drawn up, false when it is 
       being released **/
   boolean drawChain = true;
   /** How much the winch has been drawn, 0 for down and 1 for up **/
   float chainDraw = 1.0F;
   /** How fast the chain is being released **/
   float releaseSpeed = 0.0F;

   /** Constructor **/
   public DrawBridgeWinch(V3D pos)
      {
      super(pos);
      // The model is authored at a tiny unscaled size, so the default scale is large. All the US_
      // constants and the collision offsets are multiplied by xScale.
      xScale = yScale = 1000.0F;
      /* Chain link */
      tex = GFX.tex("chainLink");
      /* Links */
      links = new LinkState(this);
      /* Base with collisions */
      base = new VolObjMesh(pos.clone(), "drawBridgeWinchBase.obj", null,
         "drawBridgeWinchCollisions.obj", xScale, null,
         MotionAxis.NONE, true);
      // The collision mesh gets its own copy of pos; transformationChanged copies later moves into
      // it.
      base.setMixinParent(this);
      }

   /** Step **/
   public void step()
      {
      super.step();
      if (drawChain)
         {
         if (chainDraw < 1)
            {
            // Subtracting the speed raises chainDraw here, because releaseSpeed is negative while
            // drawing back up; it starts at RELEASE_REVERSE_START.
            chainDraw -= releaseSpeed;
            if (chainDraw >= 1)
               {
               chainDraw = 1;
               releaseSpeed = 0.0F;
               /* Audio stop motor */
               Audio.stop("electricMotor");
               Audio.stop("machineChain");
               Audio.play("relay1", pos, 0.75D, speed, 1.0D);
               Audio.play("metal4", pos, 0.5D, speed, 0.5D);
               }
            }
         }
      else if (chainDraw > 0)
         {
         // After a reversal the speed is still negative, so the chain keeps rising and slows by
         // RELEASE_DEC each tick before it falls again. Once the speed is positive it grows by
         // RELEASE_ACC each tick up to RELEASE_MAX.
         if (releaseSpeed < 0) releaseSpeed += RELEASE_DEC;
         else releaseSpeed = Math.min(RELEASE_MAX, releaseSpeed + RELEASE_ACC);
         chainDraw -= releaseSpeed;
         // A negative speed left over from a draw that was cut short can push chainDraw past 1, so
         // it is clamped here with its own sound.
         if (chainDraw >= 1)
            {
            Audio.play("metal4", pos, 0.5D, speed, 0.5D);
            releaseSpeed = 0.0F;
            chainDraw = 1.0F;
            }
         // Motor and chain volume follow the absolute release speed and cap at 1. The chain is
         // louder for the same speed, since its factor is 100 against the motor's 50.
         Audio.update("electricMotor", pos, Math.min(1.0D, Math.abs((double)(releaseSpeed * 50.0F))),
            speed, 0.05D + Math.abs(releaseSpeed) * 150.0F * 0.4D);
         Audio.update("machineChain", pos, Math
            .min(1.0D, Math.abs((double)(releaseSpeed * 100.0F))), speed, 0.25D +
               Math.abs(releaseSpeed) * 150.0F * 0.4D);
         // Fully down. Zeroing the speed keeps a later draw from carrying it over, and push only
         // sets the idle start speed when the speed is 0.
         if (chainDraw <= 0)
            {
            chainDraw = 0.0F;
            releaseSpeed = 0.0F;
            Audio.stop("electricMotor");
            Audio.stop("machineChain");
            Audio.play("metal4", pos, 0.5D, speed, (double)0.85F);
            Audio.play("clank", pos, 0.5D, speed, (double)1.2F);
            }
         }
      }

   /** End step **/
   public void endStep()
      {
      // Cheap squared-distance test against the player before building any chain geometry; the
      // threshold scales with xScale squared, so both sides stay in squared world units.
      if (Player.me.pos.sqDistance(pos) < 0.055295996F * xScale * xScale)
         { // Preliminary distance check done
         double h = Math.cos((double)angle);
         double v = -Math.sin((double)angle);
         V3D x = new V3D(h, v, 0.0D);
         V3D y = new V3D(-v, h, 0.0D);
         V3D z = V3D.Z;
         /* Collision with the first chain */
         V3D c0p0 = pos.clone().add(x, -xScale * 0.08339D).add(y,
            xScale * 0.09617D).add(z, xScale * 0.11693D);
         V3D c0p1 = pos.clone().add(x, -xScale * 0.08593D).add(y,
            xScale * 0.20273D).add(z, -xScale * 0.00141D);
         Player.me.collisionRoundedCylinder(this, Player.me.pos, c0p0, speed, (double)(
            US_RADIUS * xScale) * 0.1D, c0p1, speed, (double)(US_RADIUS * xScale) * 0.1D, 0.0D, -1, true, (byte)-1);
         /* Collision with the second chain */
         V3D c1p0 = pos.clone().add(x, xScale * 0.08339D).add(y,
            xScale * 0.09617D).add(z, xScale * 0.11693D);
         V3D c1p1 = pos.clone().add(x, xScale * 0.08593D).add(y,
            xScale * 0.20273D).add(z, -xScale * 0.00141D);
         Player.me.collisionRoundedCylinder(this, Player.me.pos, c1p0, speed, (double)(
            US_RADIUS * xScale) * 0.1D, c1p1, speed, (double)(US_RADIUS * xScale) * 0.1D, 0.0D, -1, true, (byte)-1);
         }
      }

   /** Render **/
   public void render()
      {
      GL2 gl = GFX.gl;
      gl.glPushMatrix();
      /* Position, rotation, & scale */
      gl.glTranslated(pos.x(), pos.y(), pos.z());
      gl.glRotatef(angle * 57.29578F, 0.0F, 0.0F, -1.0F);
      gl.glScalef(xScale, xScale, xScale);
      /* The two gears */
      float chainLinksPulled = (chainDraw - Scene.interp * releaseSpeed) *
         US_CHAIN_TO_PULL / US_CHAIN_LINK_LENGTH;
      gl.glPushMatrix();
      gl.glTranslatef(0.0F, US_GEAR1_Y, US_GEAR1_Z);
      // Gear 1 turns GEAR_RATIO times as fast as gear 2 and in the opposite direction; 30 links
      // make one turn of gear 2, so 52.8 links give about 633.6 degrees on gear 2 and about
      // -1900.8 on gear 1.
      gl.glRotatef(-360.0F * GEAR_RATIO * chainLinksPulled / (float)
         CHAIN_LINKS_PER_TURN, 1.0F, 0.0F, 0.0F);
      gear1Model.render();
      gl.glPopMatrix();
      gl.glPushMatrix();
      gl.glTranslatef(0.0F, US_GEAR2_Y, US_GEAR2_Z);
      gl.glRotatef(360.0F * chainLinksPulled / (float)
         CHAIN_LINKS_PER_TURN, 1.0F, 0.0F, 0.0F);
      gear2Model.render();
      gl.glPopMatrix();
      /* The chain */
      chainModel.useMaterials = false;
      // The texture matrix is pushed here and popped below, so the scroll never leaks into other
      // draws.
      gl.glMatrixMode(GL2.GL_TEXTURE);
      gl.glPushMatrix();
      /* Send texture up by chain pulled... */
      gl.glTranslatef(0, -chainLinksPulled, 0);
      gl.glMatrixMode(GL2.GL_MODELVIEW);
      gl.glDisable(GL2.GL_CULL_FACE);
      gl.glEnable(GL2.GL_ALPHA_TEST);
      gl.glColor3f(1, 1, 1);
      tex.enable(0);
      chainModel.render();
      tex.disable();
      gl.glEnable(GL2.GL_CULL_FACE);
      gl.glDisable(GL2.GL_ALPHA_TEST);
      gl.glMatrixMode(GL2.GL_TEXTURE);
      gl.glPopMatrix();
      gl.glMatrixMode(GL2.GL_MODELVIEW);
      chainModel.useMaterials = true;
      gl.glPopMatrix();
      }

   /** Start **/
   public void start()
      { }

   /** Reset **/
   public void reset()
      {
      // Returns to fully drawn and at rest, and stops the looped sounds that push started.
      drawChain = true;
      chainDraw = 1.0F;
      releaseSpeed = 0.0F;
      triggered = false;
      Audio.stop("machineChain");
      Audio.stop("electricMotor");
      }

   /** Add link **/
   public void addLink(Linkable other) throws IllegalArgumentException
      { links.addIfAccepted(this, other); }

   /** Accept link **/
   public boolean acceptLink(Linkable source) throws IllegalArgumentException
      { return true; }

   /** Break link **/
   public void breakLink(Linkable other)
      { links.breakLink(other); }

   /** Get links **/
   public Linkable[] getLinks()
      { return links.getLinks(); }

   /** Set links **/
   public void setLinks(Linkable[] links)
      { this.links.setLinks(links); }

   /** Push link **/
   public Object push(Linkable source, Object message)
      {
      // TriggerOn only takes effect while drawing up and TriggerOff only while releasing. A
      // repeated message returns false and is not forwarded to the links.
      if (message == Linkable.DefaultMessage.TriggerOn && drawChain)
         {
         triggered = true;
         drawChain = false;
         // A release that follows an interrupted draw keeps the current negative speed, so the
         // chain slows down before it changes direction.
         if (releaseSpeed == 0) // First start?
            releaseSpeed = RELEASE_IDLE_START;
         /* Start motor and chain sounds */
         Audio.loop("electricMotor", pos, 0.0D, speed, 1.0D);
         Audio.loop("machineChain", pos, 0.0D, speed, 1.0D);
         /* And pass */
         for (Linkable l : links)
            { l.push(this, message); }
         /* Confirm */
         return true;
         }
      else if (message == Linkable.DefaultMessage.TriggerOff && !drawChain)
         {
         // This is also set on TriggerOff, so sendInitialMessage stays silent after any trigger
         // until reset.
         triggered = true;
         drawChain = true;
         releaseSpeed = RELEASE_REVERSE_START;
         /* Play audio... */
         Audio.play("relay2", pos, 0.75D, speed, 1.0D);
         /* Start motor and chain sounds */
         Audio.loop("electricMotor", pos, 1.0D, speed, 1.0D);
         Audio.loop("machineChain", pos, 1.0D, speed, 0.8D);
         for (Linkable l : links)
            { l.push(this, message); }
         return true;
         }
      else return false;
      }

   /** Send initial message **/
   public void sendInitialMessage()
      {
      // An untriggered winch tells its links to close at the start.
      if (!triggered) // Close/turn off
         for (Linkable l : links)
            { l.push(this, Linkable.DefaultMessage.TriggerOff); }
      }

   /** Get the rotation **/
   public double getRotation()
      { return (double)angle; }

   /** Set the rotation **/
   public void setRotation(double rotation)
      { angle = (float)rotation; }

   /** Get axis x **/
   public double getAxisX()
      { return 0.0D; }

   /* The axis is Z. */

   /** Get axis y **/
   public double getAxisY()
      { return 0.0D; }

   /** Get axis z **/
   public double getAxisZ()
      { return 1.0D; }

   /** Set scale **/
   public void setScale(float xScale, float yScale, float zScale)
      { this.xScale = xScale;this.yScale = xScale; }

   /** Get z scale **/
   public float getZScale()
      { return xScale; }

   /** Transform changed **/
   public void transformationChanged(byte mask)
      {
      // Only the low three bits are used: 1 for position, 2 for scale, 4 for rotation.
      mask = (byte)(mask & 7);
      if (mask != 0)
         {
         if ((mask & 1) != 0)
            base.pos.set(pos);
         if ((mask & 2) != 0)
            base.setScale(xScale, xScale, xScale);
         if ((mask & 4) != 0)
            {
            // Same rotated x and y axes as endStep, spinning about Z by angle.
            double h = Math.cos((double)angle);
            double v = -Math.sin((double)angle);
            base.getXVector().set(h, v, 0.0D);
            base.getYVector().set(-v, h, 0.0D);
            }
         base.transformationChanged(mask);
         }
      }

   /** Force eager evaluation **/
   public void forceEagerEvaluation()
      { base.forceEagerEvaluation();
        gear1Model.forceEagerEvaluation();gear2Model.forceEagerEvaluation();
        chainModel.forceEagerEvaluation(); }
   }
