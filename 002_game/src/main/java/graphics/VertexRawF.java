/*
 * Wraps a span of a shared float array as one vertex and copies that span unchanged into a
 * FloatBuffer. Equality and hashing look only at the span's values, not at which array or offset
 * holds them.
 */
package graphics;

import java.nio.FloatBuffer;

public class VertexRawF implements VertexFloat {
  
  public float[] rawData;
  public int rawDataOffset;
  public int rawDataLength;
  
  public VertexRawF(float[] rawData, int position, int length) {
    this.rawData = rawData;
    this.rawDataOffset = position;
    this.rawDataLength = length;
  }
  
  @Override
  public VertexRawF clone() {
    // Copies the whole backing array, not just the span, so offset and length stay valid in the
    // copy.
    return new VertexRawF(rawData.clone(), rawDataOffset, rawDataLength);
  }
  
  /**
   * This method constructs a new vertex pointing to the underlying buffers.
   */
  public VertexRawF softCopy() {
    return new VertexRawF(rawData, rawDataOffset, rawDataLength);
  }
  
  @Override
  public void put(FloatBuffer buf, int numVertexComponents,
      boolean useNormal, byte numColorComponents, byte numTexCoordComponents, byte numTexCoordComponents2) {
    // The layout arguments are not used; the span is written exactly as stored.
    buf.put(rawData, rawDataOffset, rawDataLength);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + rawDataLength;
    for(int i = 0; i < rawDataLength; i++) {
      // Each value is scaled by 10000 and truncated; for example, length 2 with values 0.5 and 1.0
      // gives 33, then 6023, then 196713.
      result = (int) (prime * result + 10000*rawData[rawDataOffset + i]);
    }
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
    VertexRawF other = (VertexRawF) obj;
    if (other.rawDataLength != this.rawDataLength) {
      return false;
    }
    for(int i = 0; i < rawDataLength; i++) {
      if(rawData[rawDataOffset + i] != other.rawData[other.rawDataOffset + i]) {
        return false;
      }
    }
    return true;
  }
}
