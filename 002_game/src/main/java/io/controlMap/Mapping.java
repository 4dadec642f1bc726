/*
 * Shared naming data for one ControlMap field. The key methods build dotted lookup keys from the
 * ControlMap class name plus fieldName or group.
 */
package io.controlMap;

public abstract class Mapping
{
   // Static information about this field
   public String   fieldName;
   public String   group;
   public String   simpleName;
   public String   name;

   public final String keyPrefix()
   {
      // Example: with fieldName "deadZone" this gives "io.controlMap.ControlMap.deadZone.". If
      // fieldName is null, string concatenation inserts "null".
      return ControlMap.class.getName() + "." + fieldName + ".";
   }
   public final String nameKey()
   {
      return keyPrefix() + "name";
   }
   public final String groupKey()
   {
      if (group == null) return null;
      // Uses the group text as-is with no trailing dot, for example
      // "io.controlMap.ControlMap.Camera Movement".
      return ControlMap.class.getName() + "." + group;
   }
   public final String simpleNameKey()
   {
      return keyPrefix() + "simpleName";
   }
}
