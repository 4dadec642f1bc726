/*
 * Lets a vertex write its components into an interleaved float buffer.
 */
package graphics;

import java.nio.FloatBuffer;

public interface VertexFloat {
  void put(FloatBuffer vBuf, int numVertexComponents, boolean useNormal,
      byte numColorComponents, byte numTexCoordComponents,
      byte numTexCoordComponents2);
}
