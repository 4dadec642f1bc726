/*
 * Four axis sign pairs, each with a display name from toString. invertY looks up the constant with
 * the opposite y sign, using a Point-keyed map filled as each constant is constructed.
 */
package io.controlMap;

import java.awt.Point;
import java.util.HashMap;

public enum Inversion
{
   NONE("None", 1, 1),
   Y("Y Axis", 1, -1),
   X ("X Axis", -1, 1),
   X_AND_Y("Both", -1, -1);

   /**
    * Deliberately has no initializer, because the constants are built before static initializers
    * run, and an initializer would replace the map that register filled.
    */
   private static HashMap<Point, Inversion> valueMap;

   private static void register(Inversion inv)
   {
      if (valueMap == null)
         valueMap = new HashMap<Point, Inversion>();
      valueMap.put(new Point(inv.x, inv.y), inv);
   }

   public final String humanReadableName;
   public final int    x;
   public final int    y;
   Inversion(String humanReadableName, int x, int y)
   {
      this.humanReadableName = humanReadableName;
      this.x = x;
      this.y = y;
      register(this);
   }

   @Override
   public String toString()
   {
      return humanReadableName;
   }

   public Inversion invertY()
   {
      // Flips only y. For example, NONE (1,1) maps to (1,-1), which is Y, and X (-1,1) maps to
      // X_AND_Y.
      return valueMap.get(new Point(x, -y));
   }
}
