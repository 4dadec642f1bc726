package mechanics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.serializers.FieldSerializer;

/**
 * Does the exact same thing that {@link FieldSerializer} does.
 */
public class AltFieldSerializer<T> extends FieldSerializer<T> {

	public AltFieldSerializer(Kryo kryo, Class<T> type) {
		super(kryo, type);
	}
}
