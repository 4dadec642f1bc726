/*
 * Loads a subclass's settings from a text resource named after its simple class name into that
 * subclass's own fields, using reflection. read builds a name-to-field map, then splits each line
 * at '='. It hands each value to set, which converts the text according to the field's type.
 * Loading fails on an unknown name, a value that cannot be converted, or a @Mandatory field that
 * never appears. toString prints the same declared fields with their current values.
 */
package bundle;

import quadevo.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

public class ConfigFile
{
	/* Reads "name=value" lines from the resource <SimpleClassName>.txt into the declared fields of this class. */
	protected void read()
	{
		final Class<? extends ConfigFile> c = getClass();
		// The resource is resolved relative to the runtime class's package, so a GameInfo instance
		// looks for GameInfo.txt in package bundle.
		final String fname = c.getSimpleName() + ".txt";
		final URL url = c.getResource(fname);
		if(url == null)
			throw new RuntimeException("The file\"" + fname + "\" in the package \"" + c.getPackage().getName() + "\" is missing.");
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(url.openStream()));
			final HashMap<String, Field> fieldMap = new HashMap<String, Field>();
			final HashSet<Field> mandatory = new HashSet<Field>();
			// Only fields declared directly on the runtime class are mapped, so inherited fields
			// cannot be set from the file.
			for(Field f : getClass().getDeclaredFields())
			{
				f.setAccessible(true);
				if(f.getAnnotation(Mandatory.class) != null)
					mandatory.add(f);
				fieldMap.put(f.getName(), f);
			}
			String line;
			while((line = in.readLine()) != null)
			{
				final int sep = line.indexOf('=');
				// Lines without '=' are skipped, such as blank lines or notes. The split is at the
				// first '=', so "a=b=c" assigns "b=c" to field a.
				if(sep != -1)
				{
					final String fieldName = line.substring(0, sep).trim();
					final String valueString = line.substring(sep + 1).trim();
					final Field field = fieldMap.get(fieldName);
					if(field == null)
						throw new RuntimeException("Bad config file \"" + fname + "\": No field named \"" + fieldName + "\"");
					// A name that repeats is assigned again, so the last line wins.
					mandatory.remove(field);
					set(fname, field, valueString);
				}
			}
			// Whatever remains here was never assigned by any line, and the message lists those
			// fields.
			if(!mandatory.isEmpty())
				throw new RuntimeException("Bad config file \"" + fname + "\": Missing fields: " + mandatory);
		}
		catch(IOException err)
		{
			throw new RuntimeException("Failed to read config file \"" + fname + "\"", err);
		}
		finally
		{
			// Runs on every exit path, including when openStream threw and in is still null.
			Utils.close(in);
		}
	}
	private void set(String fname, Field field, String valueString)
	{
		try
		{
			final Class<?> type = field.getType();
			// Each primitive shares a parser with its boxed type. parseBoolean gives false for
			// anything but "true" in any case, while a bad number throws and is wrapped below.
			if(type == String.class)
				field.set(this, valueString);
			else if(type == boolean.class || type == Boolean.class)
				field.set(this, Boolean.parseBoolean(valueString));
			else if(type == int.class || type == Integer.class)
				field.set(this, Integer.parseInt(valueString));
			else if(type == long.class || type == Long.class)
				field.set(this, Long.parseLong(valueString));
			else if(type == float.class || type == Float.class)
				field.set(this, Float.parseFloat(valueString));
			else if(type == double.class || type == Double.class)
				field.set(this, Double.parseDouble(valueString));
			else if(type.isEnum())
				field.set(this, enumValue(type.asSubclass(Enum.class), valueString));
			else
				throw new RuntimeException("Unsupported field type " + type + " for " + field);
		}
		catch(Exception err)
		{
			throw new RuntimeException("Bad config file \"" + fname + "\"", err);
		}
	}
	private Enum<?> enumValue(Class<? extends Enum> enumType,  String value)
	{
		// The value must match a constant name exactly, so "LOCAL" works but "local" throws.
		return Enum.valueOf(enumType, value);
	}
	public String toString()
	{
		try
		{
			final StringBuilder sb = new StringBuilder();
			sb.append(getClass().getSimpleName() + "{\n");
			// Lists the same declared fields that read can assign, including ones the file never
			// set.
			for(Field f : getClass().getDeclaredFields())
			{
				f.setAccessible(true);
				sb.append(f.getName());
				sb.append(" = ");
				sb.append(String.valueOf(f.get(this)));
				sb.append("\n");
			}
			sb.append("}");
			return sb.toString();
		}
		catch(Exception err)
		{
			throw new RuntimeException(err);
		}
	}

}
