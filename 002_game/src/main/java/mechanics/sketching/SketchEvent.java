/*
 * One recorded sketch event; each implementation writes its own tag byte before its data.
 */
package mechanics.sketching;

import java.io.DataOutputStream;
import java.io.IOException;

public interface SketchEvent
{
	public void write(DataOutputStream dos) throws IOException;
}
