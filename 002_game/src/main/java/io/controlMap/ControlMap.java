/*
 * Holds every control setting as a public field: sensitivities, inversions, toggles, key and
 * button bindings, axis bindings and rumble strengths. Each field carries a @Comment label, and
 * some carry @Min/@Max ranges or a @MappingGroup. The static serializer reads this map from
 * FILE_NAME and save() writes it back there. After each read, the serializer tidies
 * controllerSkinOverride. copyFrom pulls values from another map, handling the general settings by
 * name and finding the button and axis bindings through reflection.
 */
package io.controlMap;

import io.controllers.ControllerID;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import owg.shallowserializer.ShallowSerializer;
import owg.shallowserializer.ShallowSerializer.Comment;
import owg.shallowserializer.TerminationCondition;

import settings.Decorations.Max;
import settings.Decorations.Min;
import settings.Writable;

public class ControlMap implements Writable
{
   // File name
   public static final String   FILE_NAME   = "controls.txt";

   // Serializer
   public static ShallowSerializer<ControlMap>
                                serializer  = new ShallowSerializer<ControlMap>(ControlMap.class)
   {
      // Runs the normal read, then normalizes controllerSkinOverride so that callers only ever see
      // null or a trimmed, non-blank string.
      @Override
      public void read(Reader in, ControlMap instance, TerminationCondition<? super ControlMap> terminationCondition) throws IOException
      {
         // The cleanup sits in finally so it still runs when super.read throws partway, tidying
         // whatever was read before the exception propagates.
         try
         {
            super.read(in, instance, terminationCondition);
         }
         finally
         {
            if (instance.controllerSkinOverride != null) // Do a little bit of processing on strings
            {
               // Example: a stored value of "  null " trims to "null" and becomes null. A value of
               // "   " trims to "" and also becomes null.
               instance.controllerSkinOverride = instance.controllerSkinOverride.trim();
               if (instance.controllerSkinOverride.equals("null")
                || instance.controllerSkinOverride.isEmpty())
                  instance.controllerSkinOverride = null;
            }
         }
      }
   };

   // Writes this map to the controls file
   @Override
   public void save()
   {
      // Writes the current field values immediately; no dirty check is made, so every call
      // rewrites the file.
      serializer.write(FILE_NAME, this);
   }

   /**
    * Not touched by copyFrom, so copying settings between maps never changes which controller is
    * selected.
    */
   @Comment("Current Controller")
   public ControllerID                 currentControllerID = new ControllerID();
   /**
    * null means no override. The read override turns a written "null" or a blank entry back into
    * null, and copyFrom leaves this field unchanged.
    */
   @Comment("User-specified Controller Skin")
   public String                       controllerSkinOverride = null;

   @Comment("Invert Camera")
   public InversionMapping             invertCameraY    = new InversionMapping();
   @Comment("Invert Flight")
   public InversionMapping             invertFlightY    = new InversionMapping();

   @Comment("Camera Sensitivity")
   @Min(0.1) @Max(1)
   public DoubleMapping                cameraSensitivity = new DoubleMapping(0.5);
   @Comment("Flight Sensitivity")
   @Min(0.1) @Max(1)
   public DoubleMapping                flightSensitivity = new DoubleMapping(0.5);

   /**
    * Declared range is 0 to 0.9, default 0.2. copyFrom copies it only when the controller flag is
    * set.
    */
   @Comment("Axis Dead Zone")
   @Min(0) @Max(0.9)
   public DoubleMapping                deadZone          = new DoubleMapping(0.2);

   /**
    * Fields sharing a MappingGroup group string, here "Camera Movement", share one group key from
    * Mapping.groupKey; simpleName is the short label within that group.
    */
   @Comment("Camera Left")
   @MappingGroup(group = "Camera Movement", simpleName = "Left")
   public ButtonMapping                cameraLeft       = new ButtonMapping(37, -1);
   @Comment("Camera Right")
   @MappingGroup(group = "Camera Movement", simpleName = "Right")
   public ButtonMapping                cameraRight      = new ButtonMapping(39, -1);
   @Comment("Camera Up")
   @MappingGroup(group = "Camera Movement", simpleName = "Up")
   public ButtonMapping                cameraUp         = new ButtonMapping(38, -1);
   @Comment("Camera Down")
   @MappingGroup(group = "Camera Movement", simpleName = "Down")
   public ButtonMapping                cameraDown       = new ButtonMapping(40, -1);

   @Comment("Camera X Axis")
   @MappingGroup(group = "Camera Movement", simpleName = "X Axis")
   public AxisMapping                  cameraX          = new AxisMapping(0);
   @Comment("Camera Y Axis")
   @MappingGroup(group = "Camera Movement", simpleName = "Y Axis")
   public AxisMapping                  cameraY          = new AxisMapping(1);

   /**
    * cameraMode and cameraBehind default to the same key, and the labels separate them as flying
    * and ground use; nothing here rejects duplicate bindings.
    */
   @Comment("Free Look(Flying)")
   public ButtonMapping                cameraMode       = new ButtonMapping(KeyEvent.VK_CONTROL, -1);

   @Comment("Look Ahead(Ground)")
   public ButtonMapping                cameraBehind     = new ButtonMapping(KeyEvent.VK_CONTROL, -1);

   @Comment("Free Look Smoothing")
   public BooleanMapping               freeLookSmoothing = new BooleanMapping(false);

   @Comment("Camera Zoom In")
   @MappingGroup(group = "Camera Zoom", simpleName = "In")
   public ButtonMapping                cameraZoomIn     = new ButtonMapping(-1, -1);
   @Comment("Camera Zoom Out")
   @MappingGroup(group = "Camera Zoom", simpleName = "Out")
   public ButtonMapping                cameraZoomOut    = new ButtonMapping(-1, -1);
   @Comment("Camera Zoom Axis")
   @MappingGroup(group = "Camera Zoom", simpleName = "Axis")
   public AxisMapping                  cameraZoom       = new AxisMapping(2);
   @Comment("Camera Zoom Reset")
   public ButtonMapping                cameraZoomReset  = new ButtonMapping(-1, 2);

   @Comment("Default Zoom Distance")
   @Min(0) @Max(1)
   public DoubleMapping                defaultZoom      = new DoubleMapping(0.66);

   @Comment("Invert Camera Zoom")
   public BooleanMapping               invertCameraZoom = new BooleanMapping(false);
   @Comment("Slider Zoom")
   public BooleanMapping               sliderZoom       = new BooleanMapping(false);

   @Comment("Move Left")
   @MappingGroup(group = "Movement", simpleName = "Left")
   public ButtonMapping                moveLeft         = new ButtonMapping(KeyEvent.VK_A, -1);
   @Comment("Move Right")
   @MappingGroup(group = "Movement", simpleName =  "Right")
   public ButtonMapping                moveRight        = new ButtonMapping(KeyEvent.VK_D, -1);
   @Comment("Move Forward")
   @MappingGroup(group = "Movement", simpleName = "Forward")
   public ButtonMapping                moveUp           = new ButtonMapping(KeyEvent.VK_W, -1);
   @Comment("Move Backwards")
   @MappingGroup(group = "Movement", simpleName = "Backwards")
   public ButtonMapping                moveDown         = new ButtonMapping(KeyEvent.VK_S, -1);

   @Comment("Movement X Axis")
   @MappingGroup(group = "Movement", simpleName = "X Axis")
   public AxisMapping                  moveX            = new AxisMapping(-1);
   @Comment("Movement Y Axis")
   @MappingGroup(group = "Movement", simpleName = "Y Axis")
   public AxisMapping                  moveY            = new AxisMapping(-1);

   /**
    * walk and unflap both default to VK_SHIFT, and jump and flap both default to VK_SPACE.
    */
   @Comment("Hold To Trot")
   public ButtonMapping                walk             = new ButtonMapping(KeyEvent.VK_SHIFT, -1);
   
   @Comment("Roll Left")
   @MappingGroup(group = "Rolling", simpleName = "Left")
   public ButtonMapping                rollLeft         = new ButtonMapping(KeyEvent.VK_Q, -1);
   @Comment("Roll Right")
   @MappingGroup(group = "Rolling", simpleName = "Right")
   public ButtonMapping                rollRight        = new ButtonMapping(KeyEvent.VK_E, -1);

   /**
    * Labelled as separate left and right roll axes rather than one signed axis.
    */
   @Comment("Roll Left Axis")
   @MappingGroup(group = "Rolling", simpleName = "Left Axis")
   public AxisMapping                  roll             = new AxisMapping(-1);
   @Comment("Roll Right Axis")
   @MappingGroup(group = "Rolling", simpleName = "Right Axis")
   public AxisMapping                  reverseRoll      = new AxisMapping(-1);

   @Comment("Jump")
   public ButtonMapping                jump             = new ButtonMapping(KeyEvent.VK_SPACE, -1);
   @Comment("Flap")
   public ButtonMapping                flap             = new ButtonMapping(KeyEvent.VK_SPACE, -1);
   @Comment("Retract Wings")
   public ButtonMapping                unflap           = new ButtonMapping(KeyEvent.VK_SHIFT, -1);
   @Comment("Punch/Kick")
   public ButtonMapping                attack           = new ButtonMapping(-1, 1);
   /**
    * Key is attack's keyPrefix plus "tap"; with fieldName "attack" this gives
    * "io.controlMap.ControlMap.attack.tap". The matching Text method returns the fixed English
    * wording for that key.
    */
   public String attackTapLanguageKey() { return attack.keyPrefix() + "tap"; }
   public String attackTapText()        { return "Tap to Punch"; }
   public String attackHoldLanguageKey(){ return attack.keyPrefix() + "hold";}
   public String attackHoldText()       { return "Hold to Kick"; }

   @Comment("Dodge/Dash")
   public ButtonMapping                dodge            = new ButtonMapping(-1, 3);
   /**
    * Same pattern as the attack keys, built from dodge's keyPrefix with "tap" or "hold" appended.
    */
   public String dodgeTapLanguageKey()  { return dodge.keyPrefix() + "tap"; }
   public String dodgeTapText()         { return "Tap to Dodge"; }
   public String dodgeHoldLanguageKey() { return dodge.keyPrefix() + "hold"; }
   public String dodgeHoldText()        { return "Hold to Dash"; }

   @Comment("Pause Menu")
   public ButtonMapping                pause            = new ButtonMapping(-1, -1);
   @Comment("Documents")
   public ButtonMapping                documents        = new ButtonMapping(KeyEvent.VK_N, -1);
   @Comment("Map")
   public ButtonMapping                map              = new ButtonMapping(KeyEvent.VK_M, -1);
   @Comment("Load Last Save")
   public ButtonMapping                reload           = new ButtonMapping(-1, -1);

   /**
    * Enum setting that cycles through MenuButtonMode values; it is copied in copyFrom regardless
    * of the two flags.
    */
   @Comment("Menu Buttons")
   public MenuButtonModeMapping        menuButtonMode   = new MenuButtonModeMapping();

   @Comment("Swap Menu Buttons")
   public BooleanMapping               swapMenuButtons  = new BooleanMapping(false);
   
   @Comment("X/Y Axis Menu Movement")
   public BooleanMapping               axisMenuMovement = new BooleanMapping(true);
   
   /**
    * Starts empty. copyFrom replaces it with a clone of the source array, only when controller is
    * true, so two maps never share one array.
    */
   @Comment("Rumbler intensities")
   public float[] rumblers = new float[0];

   /**
    * keyboardMouse and controller choose which bindings move over. deadZone and rumblers move only
    * when controller is true, while sensitivity, inversion, zoom and menu settings always move
    * regardless of the flags.
    */
   public void copyFrom(ControlMap srcMap, boolean keyboardMouse, boolean controller)
   {
      if (controller)
      {
         deadZone.copyFrom(srcMap.deadZone);
         rumblers = srcMap.rumblers.clone();
      }
      cameraSensitivity.copyFrom(srcMap.cameraSensitivity);
      invertCameraY    .copyFrom(srcMap.invertCameraY);
      flightSensitivity.copyFrom(srcMap.flightSensitivity);
      invertFlightY    .copyFrom(srcMap.invertFlightY);
      freeLookSmoothing.copyFrom(srcMap.freeLookSmoothing);
      invertCameraZoom .copyFrom(srcMap.invertCameraZoom );
      sliderZoom       .copyFrom(srcMap.sliderZoom       );
      swapMenuButtons  .copyFrom(srcMap.swapMenuButtons  );
      menuButtonMode   .copyFrom(srcMap.menuButtonMode   );
      axisMenuMovement .copyFrom(srcMap.axisMenuMovement );

      // Any exception from the reflection or from a binding's copyFrom is wrapped in a
      // RuntimeException, so callers handle no checked exceptions.
      try
      {
         // getFields lists public fields only, so a binding must be public to be copied. The
         // static check drops serializer and FILE_NAME.
         for (Field f : getClass().getFields())
            if (!Modifier.isStatic(f.getModifiers()))
            {
               // The match is on the declared field type, so subclasses of ButtonMapping or
               // AxisMapping are included. InversionMapping, DoubleMapping and the other general
               // settings are skipped because the explicit copies above cover them.
               if (ButtonMapping.class.isAssignableFrom(f.getType()))
               {
                  ButtonMapping src = (ButtonMapping) f.get(srcMap);
                  ButtonMapping dst = (ButtonMapping) f.get(this  );
                  // Each binding receives both flags and decides for itself which of its
                  // keyboard/mouse and controller parts to copy.
                  dst.copyFrom(src, keyboardMouse, controller);
               }
               else if (AxisMapping.class.isAssignableFrom(f.getType()))
               {
                  AxisMapping src = (AxisMapping) f.get(srcMap);
                  AxisMapping dst = (AxisMapping) f.get(this  );
                  dst.copyFrom(src, keyboardMouse, controller);
               }
            }
      }
      catch (Exception err) { throw new RuntimeException(err); }
   }
}
