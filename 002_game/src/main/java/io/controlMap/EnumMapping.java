/*
 * Base for settings that step through a fixed set of values; the self-type limits copyFrom to the
 * same subclass.
 */
package io.controlMap;

public abstract class EnumMapping<T extends EnumMapping<T>> extends Mapping
{
   public abstract void cycle();
   public abstract int  getNumValues();
   public abstract int  getOrdinal();
   public abstract void copyFrom(T other);
}
