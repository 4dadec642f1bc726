/*
 * Inversion setting held by ControlMap. The static block registers a parser and a serializer with
 * ShallowSerializer for this type when the class initializes, which happens once ControlMap's
 * fields construct an instance. The value is written as the constant name, such as "X_AND_Y", and
 * parsed back through BoolOrEnumParser, which receives the current value as ref. cycle advances
 * through the Inversion constants in declaration order and wraps at the end; value must be
 * non-null for cycle, getNumValues and getOrdinal.
 */
package io.controlMap;

import owg.shallowserializer.Parser;
import owg.shallowserializer.ShallowSerializer;

import util.BoolOrEnumParser;
import util.EnumUtil;

public class InversionMapping extends EnumMapping<InversionMapping>
{
   static
   {
      ShallowSerializer.registerInternalParser(InversionMapping.class,
         new Parser<InversionMapping>()
         {
            BoolOrEnumParser<Inversion> enumParser = new BoolOrEnumParser<Inversion>(Inversion.NONE, Inversion.Y);

            @Override
            public InversionMapping parse(Class<InversionMapping> type, String text, InversionMapping ref) throws IllegalArgumentException
            {
               // Builds a new mapping rather than updating ref, passing ref.value as the parser's
               // third argument.
               return new InversionMapping(enumParser.parse(Inversion.class, text, ref.value));
            }
         });

      ShallowSerializer.registerInternalSerializer(InversionMapping.class,
         new ShallowSerializer.ToString<InversionMapping>()
         {
            @Override
            public String toString(InversionMapping mapping)
            {
               // Writes name() rather than toString(), so the file holds "Y" and not the display
               // text "Y Axis".
               return mapping.value.name();
            }
         });
   }

   public Inversion value;

   public InversionMapping()
   {
      this(Inversion.NONE);
   }

   public InversionMapping(Inversion value)
   {
      this.value = value;
   }

   @Override
   public void cycle()
   {
      // Example: X_AND_Y has ordinal 3, (3+1)%4 is 0, so the value becomes NONE.
      value = (Inversion) EnumUtil.getEnumConstants(value.getDeclaringClass())[(getOrdinal() + 1) % getNumValues()];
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
   public void copyFrom(InversionMapping other)
   {
      this.value = other.value;
   }

   @Override
   public String toString()
   {
      return value.toString();
   }
}
