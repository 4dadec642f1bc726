/*
 * Kryo enum serializer that tolerates unreadable values. When the normal read throws KryoException
 * and the type is an enum, it logs a warning and returns the first declared constant. For other
 * types it rethrows the exception wrapped in a new KryoException.
 */
package mechanics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.serializers.DefaultSerializers;

import util.EnumUtil;

public class AltEnumSerializer extends DefaultSerializers.EnumSerializer {

	public AltEnumSerializer(Class<? extends Enum<?>> enumType) {
		super((Class) enumType);
	}

	@Override
	public Enum<?> read(Kryo kryo, Input input, Class<Enum> type) {
		try {
			return super.read(kryo, input, type);
		} catch (KryoException e) {
			if (EnumUtil.isEnum(type)) {
				Enum<?> dflt = (Enum<?>) EnumUtil.getEnumConstantsImmutable(type).get(0);
				System.err.println("Warning: Could not read enum of class " + type.getSimpleName() + ", returning "
						+ dflt + ":" + e.getMessage());
				return dflt;
			} else {
				throw new KryoException(e);
			}
		}
	}
}
