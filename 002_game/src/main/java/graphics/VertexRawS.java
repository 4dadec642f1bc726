/*
 * Wraps a span of a shared short array as one vertex and writes that span unchanged into a
 * ShortBuffer, with equality and hashing defined by the span's values alone.
 */
package graphics;

import java.nio.ShortBuffer;

public class VertexRawS implements VertexShort {
  
  public short[] rawData;
  public int rawDataOffset;
  public int rawDataLength;
  
  public VertexRawS(short[] rawData, int position, int length) {
    this.rawData = rawData;
    this.rawDataOffset = position;
    this.rawDataLength = length;
  }
  
  @Override
  public VertexRawS clone() {
    // Copies the whole backing array, keeping offset and length valid in the copy.
    return new VertexRawS(rawData.clone(), rawDataOffset, rawDataLength);
  }
  
  /**
   * This method constructs a new vertex pointing to the underlying buffers.
   */
  public VertexRawS softCopy() {
    return new VertexRawS(rawData, rawDataOffset, rawDataLength);
  }
  
  @Override
  public void put(ShortBuffer buf, int numVertexComponents,
      boolean useNormal, byte numColorComponents, byte numTexCoordComponents, byte numTexCoordComponents2) {
    // Layout arguments go unused; the stored span is written as is.
    buf.put(rawData, rawDataOffset, rawDataLength);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + rawDataLength;
    for(int i = 0; i < rawDataLength; i++) {
      // Example: length 2 with values 3 and 4 gives 33, then 1026, then 31810.
      result = prime * result + rawData[rawDataOffset + i];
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
    VertexRawS other = (VertexRawS) obj;
    // Lengths are compared first so the loop below reads the same count from both spans.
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
