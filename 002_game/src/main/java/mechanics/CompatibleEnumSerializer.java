/*
 * Each value is written as its name followed by ordinal plus one, and read decodes them in that
 * order. The constants array fixes which ordinal maps to which constant, and the name map is only
 * built the first time a read has to fall back to the name. An IllegalArgumentException is used
 * inside read to move the bad-ordinal and mismatch cases into one fallback path.
 */
package mechanics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.HashMap;
import java.util.Map;

import util.EnumUtil;

/**
 * This serializer tries to be easier maintainable using an "ordinal" field.
 *
 * It stores the name and the ordinal. Ordinal is used if it is in range and matches the name.
 * Otherwise the name takes precedence, falling back to the ordinal if the name is unknown.
 *
 */
public class CompatibleEnumSerializer extends Serializer<Enum<?>>
{
	private Enum<?>[]			enumConstants;
	private Map<String, Enum<?>>	enumMap;

	public CompatibleEnumSerializer(Class<? extends Enum> type)
	{
		// Immutable lets Kryo's copy return the same instance, and accepting null means write and
		// read handle null themselves.
		setImmutable(true);
		setAcceptsNull(true);
		this.enumConstants = EnumUtil.getEnumConstants(type);
		if (enumConstants == null) throw new IllegalArgumentException("The type must be an enum: " + type);
		enumMap = null;
	}

	/**
	 * The map is filled on first use from the constants array and reused afterwards.
	 */
	private Map<String, Enum<?>> map()
	{
		if (enumMap == null)
		{
			enumMap = new HashMap<>();
			for (Enum<?> e : enumConstants)
				enumMap.put(e.name(), e);
		}

		return enumMap;
	}

	@Override
	public void write(Kryo kryo, Output output, Enum<?> object)
	{
		if (object == null)
		{
			// Null is stored as an empty name and ordinal 0, and read returns null on the 0
			// without looking at the name.
			output.writeString("");
			output.writeInt(0, true);
		}
		else
		{
			output.writeString(object.name());
			// The stored ordinal is shifted by one to keep 0 free for null, so a constant with
			// ordinal 2 is written as 3.
			output.writeInt(object.ordinal() + 1, true);
		}

	}

	@Override
	public Enum<?> read(Kryo kryo, Input input, Class<Enum<?>> type)
	{
		if (!EnumUtil.isEnum(type)) throw new KryoException("The type \"" + type.getName() + "\" is not an " + Enum.class.getSimpleName() + "!");

		String name = input.readString();
		int ordinal = input.readInt(true);

		if (ordinal == 0) return null;
		ordinal--;

		try
		{
			if (ordinal < 0 || ordinal > enumConstants.length - 1)
			{
				int origOrdinal = ordinal;
				// Setting -1 tells the catch block that no ordinal is left to fall back on.
				ordinal = -1;
				throw new IllegalArgumentException("Invalid ordinal for " + Enum.class.getSimpleName() + " \"" + type.getName() + "\": " + origOrdinal + ", " +
						"name \"" + name + "\" takes presedence if possible");
			}

			Enum<?> val = enumConstants[ordinal];
			// For example, if "B" was stored at 1 but constant 1 is now named "C", the lookup
			// falls back to the name "B".
			if (!val.name().equals(name)) throw new IllegalArgumentException("Name mismatch for " + Enum.class.getSimpleName() + " \"" + type.getName() + "\": " + ordinal + "... "
					+ "Expected \"" + name + "\", got \"" + val.name() + "\", " + "name takes precedence if possible");
			return val;
		}
		catch (IllegalArgumentException e)
		{
			System.out.println("Info: " + e.getMessage());

			Enum<?> val = map().get(name);
			if (val == null)
			{
				if (ordinal == -1)
				{
					System.err.println("Warning: " + Enum.class.getSimpleName() + " \"" + type.getName() + "\" with name \"" + name + "\" does not exist and has no valid ordinal, returning null.");
					return null;
				}
				System.err.println("Warning: " + Enum.class.getSimpleName() + " \"" + type.getName() + "\" with name \"" + name + "\" does not exist, using ordinal " + ordinal);
				return enumConstants[ordinal];
			}

			return val;
		}
	}

}
