/*
 * Reads and writes OwgEnum values as a name followed by ordinal plus one, where 0 stands for null.
 * On read, an in-range ordinal whose name matches is returned at once. Otherwise the name is
 * looked up, and if that fails a valid ordinal is used, or null is returned. It keeps no per-type
 * state: every lookup goes through OwgEnum's static methods with the class given to read.
 */
package mechanics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import util.OwgEnum;

/**
 * This serializer tries to be easier maintainable using an "ordinal" field.
 *
 * It stores the name and the ordinal. Ordinal is used if it is in range and matches the name.
 * Otherwise the name takes precedence, falling back to the ordinal if the name is unknown.
 *
 */
public class CompatibleOwgEnumSerializer extends Serializer<OwgEnum<?>>
{
	public CompatibleOwgEnumSerializer()
	{
		setImmutable(true);
		setAcceptsNull(true);
	}

	@Override
	public void write(Kryo kryo, Output output, OwgEnum<?> object)
	{
		if (object == null)
		{
			output.writeString("");
			output.writeInt(0, true);
		}
		else
		{
			output.writeString(object.getName());
			// The +1 keeps 0 free for null; ordinal 0 is written as 1.
			output.writeInt(object.ordinal + 1, true);
		}

	}

	@Override
	public OwgEnum<?> read(Kryo kryo, Input input, Class<OwgEnum<?>> type)
	{
		if (!OwgEnum.isOwgEnum(type)) throw new KryoException("The type \"" + type.getName() + "\" is not an " + OwgEnum.class.getSimpleName() + "!");

		String name = input.readString();
		int ordinal = input.readInt(true);

		// Only the ordinal marks null, so the empty name stored with it is never looked up.
		if (ordinal == 0) return null;
		ordinal--;

		try
		{
			// The range check uses the current number of values of this type, so an ordinal saved
			// when the type had more values ends up here.
			if (ordinal < 0 || ordinal > OwgEnum.getNumValues(type) - 1)
			{
				int origOrdinal = ordinal;
				// -1 tells the catch block that no ordinal fallback exists.
				ordinal = -1;
				throw new IllegalArgumentException("Invalid ordinal for " + OwgEnum.class.getSimpleName() + " \"" + type.getName() + "\": " + origOrdinal + ", " + "name \"" + name
						+ "\" takes presedence if possible");
			}

			OwgEnum<?> val = OwgEnum.getValue(type, ordinal);
			if (!val.getName().equals(name)) throw new IllegalArgumentException("Name mismatch for " + OwgEnum.class.getSimpleName() + " \"" + type.getName() + "\": " + ordinal
					+ "... " + "Expected \"" + name + "\", got \"" + val.getName() + "\", " + "name takes precedence if possible");
			return val;
		}
		catch (IllegalArgumentException e)
		{
			System.out.println("Info: " + e.getMessage());

			// The name lookup wins over an in-range but mismatched ordinal.
			OwgEnum<?> val = OwgEnum.valueOf(type, name);
			if (val == null)
			{
				if (ordinal == -1)
				{
					System.err.println("Warning: " + OwgEnum.class.getSimpleName() + " \"" + type.getName() + "\" with name \"" + name + "\" does not exist and has no valid ordinal, returning null.");
					return null;
				}
				System.err.println("Warning: " + OwgEnum.class.getSimpleName() + " \"" + type.getName() + "\" with name \"" + name + "\" does not exist, using ordinal " + ordinal);
				return OwgEnum.getValue(type, ordinal);
			}

			return val;
		}
	}
}
