/*
 * Menu-button-mode setting held by ControlMap, built the same way as InversionMapping. The static
 * block registers a parser and a serializer with ShallowSerializer for this type when the class
 * initializes. The parser goes through TypeParser.parseEnum and ignores the ref argument, and
 * values are written as the constant name. cycle walks MenuButtonMode in declaration order and
 * wraps.
 */
package io.controlMap;

import gui.typeEditors.TypeParser;

import owg.shallowserializer.Parser;
import owg.shallowserializer.ShallowSerializer;

import util.EnumUtil;

public class MenuButtonModeMapping extends EnumMapping<MenuButtonModeMapping>
{
   static
   {
      ShallowSerializer.registerInternalParser(MenuButtonModeMapping.class,
         new Parser<MenuButtonModeMapping>()
         {
            @Override
            public MenuButtonModeMapping parse(Class<MenuButtonModeMapping> type, String text, MenuButtonModeMapping ref) throws IllegalArgumentException
            {
               // Unlike InversionMapping, the current value (ref) plays no part; parseEnum gets
               // the enum class, the text and 0.
               return new MenuButtonModeMapping(TypeParser.parseEnum(MenuButtonMode.class, text, 0));
            }
         });

      ShallowSerializer.registerInternalSerializer(MenuButtonModeMapping.class,
         new ShallowSerializer.ToString<MenuButtonModeMapping>()
         {
            @Override
            public String toString(MenuButtonModeMapping mapping)
            {
               // Stores the constant name, such as "JUMP_ATTACK", not the display label
               // "Jump/Punch".
               return mapping.value.name();
            }
         });
   }

   public MenuButtonMode value;

   public MenuButtonModeMapping()
   {
      this(MenuButtonMode.DEFAULT);
   }

   public MenuButtonModeMapping(MenuButtonMode value)
   {
      this.value = value;
   }

   @Override
   public void cycle()
   {
      // Example: JUMP_DODGE has ordinal 4, (4+1)%5 is 0, so the value becomes DEFAULT. value must
      // be non-null.
      value = (MenuButtonMode) EnumUtil.getEnumConstants(value.getDeclaringClass())[(getOrdinal() + 1) % getNumValues()];
   }

   @Override
   public int getNumValues()
   {
      return EnumUtil.getEnumConstants(value.getDeclaringClass()).length;
   }

   @Override
   public int getOrdinal()
   {
      return value.ordinal();
   }

   @Override
   public void copyFrom(MenuButtonModeMapping other)
   {
      this.value = other.value;
   }

   @Override
   public String toString()
   {
      return value.toString();
   }
}
