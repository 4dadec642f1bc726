/*
 * Kryo serializer that writes an enum-like value as one variable-length int, where 0 stands for
 * null and any other number is the ordinal plus one. Reading first checks that the requested type
 * is such an enum, then undoes the shift; an ordinal outside the type's value range is replaced by
 * the first value after a warning.
 */
package mechanics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import util.OwgEnum;

public class OwgEnumSerializer extends Serializer<OwgEnum<?>> {
  public OwgEnumSerializer() {
    setImmutable(true);
    setAcceptsNull(true);
  }

  @Override
  public void write(Kryo kryo, Output output, OwgEnum<?> object) {
    if (object == null) {
      output.writeInt(0, true);
    } else {
      output.writeInt(object.ordinal + 1, true);
    }
  }

  @Override
  public OwgEnum<?> read(Kryo kryo, Input input, Class<OwgEnum<?>> enumType) {
    if (!OwgEnum.isOwgEnum(enumType))
      throw new KryoException(
          "The type \"" + enumType.getName() + "\" is not an " + OwgEnum.class.getSimpleName() + "!");

    int ordinal = input.readInt(true);
    if (ordinal == 0)
      return null;
    // Undoes the write-side shift, so a stored 3 becomes ordinal 2.
    ordinal--;
    if (ordinal < 0 || ordinal > OwgEnum.getNumValues(enumType) - 1) {
      System.err.println("Warning: Invalid ordinal for " + OwgEnum.class.getSimpleName() + " \"" + enumType.getName()
          + "\": " + ordinal + ", returning the first value.");
      ordinal = 0;
    }
    return OwgEnum.getValue(enumType, ordinal);
  }
}
