package mechanics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.serializers.MapSerializer;

/**
 * Kryo map serializer that ignores the generic types of the field holding the map. {@link MapSerializer}
 * leaves out the class of keys and values whose declared type argument is final, so its data can
 * only be read back through a field declared with the same type arguments; this one writes the
 * class of every key and value, so a map reads back the same whatever field or array holds it.
 */
public class AltMapSerializer extends MapSerializer {

	/**
	 * The body stays empty so the declared type arguments are never recorded. Calling super would
	 * bring back the format that leaves out key and value classes.
	 */
	@Override
	public void setGenerics(Kryo kryo, Class[] generics) {
		// the declared type arguments are not used: every key and value is written with its class
	}
}
