/*
 * Converts nullable strings into typed values, returning the caller's default when the input is
 * null or does not parse. Number methods catch the parse exception. Enum methods fall back to a
 * constant chosen by index. Array and list methods split on a comma or a given regex.
 */
package gui.typeEditors;

import java.util.ArrayList;
import java.util.Arrays;

import util.OwgEnum;
import util.V3D;

// Validates and parses string input into the needed types, falling back to defaults.
public class TypeParser {
	public static Boolean parseBoolean(String value, Boolean defaultValue)
	{
		if(value == null)
			return defaultValue;
		try
		{
			// Boolean.parseBoolean does not throw: any text other than "true", in any case, gives
			// false, not the default.
			return Boolean.parseBoolean(value);
		}catch(Exception e){return defaultValue;}
	}
	
	public static Byte parseByte(String value, Byte defaultValue)
	{
		if(value == null)
			return defaultValue;
		try
		{
			return Byte.parseByte(value);
		}catch(Exception e){return defaultValue;}
	}
	
	public static Short parseShort(String value, Short defaultValue)
	{
		if(value == null)
			return defaultValue;
		try
		{
			return Short.parseShort(value);
		}catch(Exception e){return defaultValue;}
	}
	
	public static Integer parseInteger(String value, Integer defaultValue)
	{
		if(value == null)
			return defaultValue;
		try
		{
			return Integer.parseInt(value);
		}catch(Exception e){return defaultValue;}
	}

	public static Long parseLong(String value, Long defaultValue)
	{
		if(value == null)
			return defaultValue;
		try
		{
			return Long.parseLong(value);
		}catch(Exception e){return defaultValue;}
	}
	
	public static <T extends OwgEnum> T parseOwgEnum(Class<T> type, String value, int defaultIndex)
	{
		try
		{
			// Null input takes the constant at index 0, while text that does not resolve takes the
			// one at defaultIndex.
			if(value == null)
				return OwgEnum.getValue(type, 0);
			return OwgEnum.valueOf(type, value);
		}catch(Exception e){return OwgEnum.getValue(type, defaultIndex);}
	}
	
	public static <T extends Enum> T parseEnum(Class<T> type, String value, int defaultIndex)
	{
		// A single-constant enum always gives its only constant. Otherwise values[defaultIndex] is
		// used, for example the second constant when called with 1.
		if(value == null)
		{
			T[] values = type.getEnumConstants();
			if(values.length == 1)
				return values[0];
			return values[defaultIndex];
		}
		try
		{
			return (T) Enum.valueOf(type, value);
		}catch(Exception e)
		{
			T[] values = type.getEnumConstants();
			if(values.length == 1)
				return values[0];
			return values[defaultIndex];
		}
	}

	public static Float parseFloat(String value, Float defaultValue)
	{
		if(value == null)
			return defaultValue;
		try
		{
			return Float.parseFloat(value);
		}
		catch(Exception e){return defaultValue;}
	}

	public static Double parseDouble(String value, Double defaultValue)
	{
		if(value == null)
			return defaultValue;
		try
		{
			return Double.parseDouble(value);
		}
		catch(Exception e){return defaultValue;}
	}

	public static String parseString(String value, String defaultValue)
	{
		return value == null ? defaultValue : value;
	}

	public static float[] parseFloatArray(String value, float[] defaultValue, int minimumNumElements)
	{
		if(value == null)
			return defaultValue;
		try
		{
			float[] returnValue;
			// "1,0.5,0,1" with a minimum of 4 gives four floats; "1,0.5" or any element that does
			// not parse returns the whole default.
			String[] strings = value.split(",");
			if(strings.length < minimumNumElements)
				return defaultValue;
			returnValue = new float[strings.length];
			for(int i=0; i<strings.length; i++)
				returnValue[i] = Float.parseFloat(strings[i]);
			return returnValue;
		}catch(Exception e){return defaultValue;}
	}
	
	public static double[] parseDoubleArray(String value, double[] defaultValue, int minimumNumElements)
	{
		if(value == null)
			return defaultValue;
		try
		{
			double[] returnValue;
			// Same rules as parseFloatArray, with doubles.
			String[] strings = value.split(",");
			if(strings.length < minimumNumElements)
				return defaultValue;
			returnValue = new double[strings.length];
			for(int i=0; i<strings.length; i++)
				returnValue[i] = Double.parseDouble(strings[i]);
			return returnValue;
		}catch(Exception e){return defaultValue;}
	}
	
	public static V3D parseV3D(String value, V3D defaultValue)
	{
		if(value == null)
			return defaultValue;
		try
		{
			return V3D.parseV3D(value);
		}catch(Exception e){return defaultValue;}
	}

	public static ArrayList<String> parseList(String val, String delimiterRegex) {
		// Always returns a new mutable list, empty when val is null.
		ArrayList<String> newValues = new ArrayList<>();
		if (val != null)
		{
			String[] vals = parseStringArray(val, delimiterRegex);
			newValues.addAll(Arrays.asList(vals));
		}
		return newValues;
	}

	public static String[] parseStringArray(String val, String delimiterRegex) {
		if(val==null)
			return new String[0];
		if(delimiterRegex == null)
			return new String[]{val};
		// Limit -1 keeps trailing empty strings: "a,,b," split on "," gives "a", "", "b", "".
		return val.split(delimiterRegex, -1);
	}
}
