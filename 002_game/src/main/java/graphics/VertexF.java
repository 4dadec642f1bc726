/*
 * Holds one vertex as separate arrays for position, normal, colour and two texture-coordinate
 * sets, and writes them interleaved into a float buffer in that order. clone copies each non-null
 * array while lazyClone shares them; equals and hashCode compare array contents, so a vertex
 * equals both kinds of clone.
 */
package graphics;

import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Simple vertex descriptor.
 * 
 */
public class VertexF implements VertexFloat {
  public float[] vertex;
  public float[] normal;
  public float[] color;
  public float[] texCoord;
  public float[] texCoord2;

  public VertexF(float[] v, float[] n, float[] c, float[] t, float[] u) {
    vertex = v;
    normal = n;
    color = c;
    texCoord = t;
    texCoord2 = u;
  }

  @Override
  public VertexF clone() {
    return new VertexF(vertex == null ? null : vertex.clone(), normal == null ? null : normal.clone(),
        color == null ? null : color.clone(), texCoord == null ? null : texCoord.clone(),
            texCoord2 == null ? null : texCoord2.clone());
  }

  /**
   * Creates a new vertex that shares the arrays of this one instead of copying them, so changes to the
   * data of either vertex are visible in both.
   */
  public VertexF lazyClone() {
    return new VertexF(vertex, normal, color, texCoord, texCoord2);
  }

  @Override
  public void put(FloatBuffer vBuf, int numVertexComponents, boolean useNormal,
      byte numColorComponents, byte numTexCoordComponents,
      byte numTexCoordComponents2) {
    // Writes the first numVertexComponents values; a shorter array throws
    // IndexOutOfBoundsException, a null one NullPointerException, and a full buffer
    // BufferOverflowException.
    vBuf.put(vertex, 0, numVertexComponents);

    if (useNormal) {
      // Normals are always written as 3 floats, whatever the array holds beyond them.
      vBuf.put(normal, 0, 3);
    }
    if (numColorComponents > 0) {
      // E.g. a 3-value colour with 4 requested writes r, g, b, 1; a 2-value colour writes r, g, 0,
      // 1.
      if (color.length < numColorComponents) {
        vBuf.put(color, 0, color.length);
        // Pad missing components with zeros, the last one (alpha) with 1
        float[] tmp = new float[numColorComponents - color.length];
        tmp[tmp.length -1] = 1;
        vBuf.put(tmp);
      } else {
        vBuf.put(color, 0, numColorComponents);
      }
    }
    if (numTexCoordComponents > 0) {
      vBuf.put(texCoord, 0, numTexCoordComponents);
    }
    if (numTexCoordComponents2 > 0) {
      vBuf.put(texCoord2, 0, numTexCoordComponents2);
    }
  }

  /**
   * Hashes array contents, so changing an array while the vertex is a key in a hash-based
   * collection leaves it stored under the old hash.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(color);
    result = prime * result + Arrays.hashCode(normal);
    result = prime * result + Arrays.hashCode(texCoord);
    result = prime * result + Arrays.hashCode(texCoord2);
    result = prime * result + Arrays.hashCode(vertex);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    VertexF other = (VertexF) obj;
    if (!Arrays.equals(color, other.color))
      return false;
    if (!Arrays.equals(normal, other.normal))
      return false;
    if (!Arrays.equals(texCoord, other.texCoord))
      return false;
    if (!Arrays.equals(texCoord2, other.texCoord2))
      return false;
    if (!Arrays.equals(vertex, other.vertex))
      return false;
    return true;
  }
}
