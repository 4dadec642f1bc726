/*
 * Choices for the "Menu Buttons" setting. toString returns the display label, while the serializer
 * stores name().
 */
package io.controlMap;

public enum MenuButtonMode
{
   DEFAULT ("All Buttons"),
   JUMP_ATTACK( "Jump/Punch"),
   FLAP_DODGE ("Flap/Dodge"),
   ATTACK_DODGE ("Punch/Dodge"),
   JUMP_DODGE ("Jump/Dodge");

   public final String humanReadableName;

   MenuButtonMode(String humanReadableName)
   {
      this.humanReadableName = humanReadableName;
   }

   @Override
   public String toString()
   {
      return humanReadableName;
   }
}
