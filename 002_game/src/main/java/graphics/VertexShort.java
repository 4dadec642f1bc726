/*
 * Contract for vertices that write themselves into a ShortBuffer given per-attribute counts.
 */
package graphics;

import java.nio.ShortBuffer;

public interface VertexShort {
  public void put(ShortBuffer vBuf, int numVertexComponents,
      boolean useNormal, byte numColorComponents, byte numTexCoordComponents, byte numTexCoordComponents2);
}
