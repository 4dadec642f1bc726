/*
 * Numeric setting stored as one double and written as String.valueOf(value); min and max default
 * to 0 and 1.
 */
package io.controlMap;

public class DoubleMapping extends Mapping
{
   public double min = 0;
   public double max = 1;
   public double value;
   
   public DoubleMapping(double value)
   {
      this.value = value;
   }

   /**
    * Malformed text throws NumberFormatException, which is an IllegalArgumentException.
    */
   public DoubleMapping(String text) throws IllegalArgumentException
   {
      this.value = Double.parseDouble(text);
   }

   @Override
   public String toString()
   {
      return String.valueOf(value);
   }

   public void copyFrom(DoubleMapping src)
   {
      this.value = src.value;
   }
}
