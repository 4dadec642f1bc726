/*
 * Holds one vertex as separate short arrays per attribute and writes them interleaved into a
 * ShortBuffer in a fixed order: position, normal, color, first and second texture coordinates. The
 * counts passed to put decide how many values of each attribute are written, so one vertex can
 * feed meshes with different layouts. Equality and hashing compare array contents.
 */
package graphics;

import java.nio.ShortBuffer;
import java.util.Arrays;

public class VertexS implements VertexShort { 
  
  public short[] vertex, normal, color, texCoord, texCoord2;
  
  public VertexS(short[] vertexValues, short[] normalValues,
      short[] colorValues, short[] texCoordValues, short[] texCoord2Values) {
    this.vertex = vertexValues;
    this.normal = normalValues;
    this.color = colorValues;
    this.texCoord = texCoordValues;
    this.texCoord2 = texCoord2Values;
  }
  
  @Override
  public VertexS clone() {
    // Deep copy: each non-null array is cloned and null attributes stay null.
    return new VertexS(this.vertex == null ? null : this.vertex.clone(),
        this.normal == null ? null : this.normal.clone(),
        this.color == null ? null : this.color.clone(),
        this.texCoord == null ? null : this.texCoord.clone(),
        this.texCoord2 == null ? null : this.texCoord2.clone());
  }

  /**
   * This method constructs a new vertex pointing to the underlying buffers.
   * normal use copies via clone.
   */
  public VertexS lazyClone() {
    return new VertexS(this.vertex, this.normal, this.color, this.texCoord,
        this.texCoord2);
  }

  @Override
  public void put(ShortBuffer vBuf, int numVertexComponents,
      boolean useNormal, byte numColorComponents, byte numTexCoordComponents, byte numTexCoordComponents2) {
    // TODO optimize by computing these once per mesh?
    vBuf.put(vertex, 0, numVertexComponents);
    // Normals contribute exactly three values when enabled.
    if (useNormal)
      vBuf.put(normal, 0, 3);
    if (numColorComponents > 0) {
      // A shorter color array is padded up to the requested count: with 3 stored and 4 requested,
      // one extra element holding -1 (all bits set) follows; with 2 stored, a 0 and then -1
      // follow.
      if(color.length < numColorComponents) {
        vBuf.put(color, 0, color.length);
        short[] tmp = new short[numColorComponents - color.length];
        tmp[tmp.length-1] = (short) -1; // set the A component to full manually
        vBuf.put(tmp);
      } else {
        vBuf.put(color, 0, numColorComponents);
      }
    }
    // Texture sets follow color and are skipped when their count is zero or less.
    if (numTexCoordComponents > 0)
      vBuf.put(texCoord, 0, numTexCoordComponents);
    if (numTexCoordComponents2 > 0)
      vBuf.put(texCoord2, 0, numTexCoordComponents2);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Arrays.hashCode and Arrays.equals accept null, so vertices missing an attribute still hash
    // and compare.
    result = prime * result + Arrays.hashCode(color);
    result = prime * result + Arrays.hashCode(normal);
    result = prime * result + Arrays.hashCode(texCoord);
    result = prime * result + Arrays.hashCode(texCoord2);
    result = prime * result + Arrays.hashCode(vertex);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    VertexS other = (VertexS) obj;
    if (!Arrays.equals(color, other.color)) {
      return false;
    }
    if (!Arrays.equals(normal, other.normal)) {
      return false;
    }
    if (!Arrays.equals(texCoord, other.texCoord)) {
      return false;
    }
    if (!Arrays.equals(texCoord2, other.texCoord2)) {
      return false;
    }
    if (!Arrays.equals(vertex, other.vertex)) {
      return false;
    }
    return true;
  }
}
