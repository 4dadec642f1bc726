/*
 * Keeps float vertex data and int index data in two OpenGL buffer objects and draws them through
 * the fixed-function client arrays. endImpl wraps the arrays in NIO buffers and creates new buffer
 * holders, or, for an object built with the sharing constructor, takes over the source's arrays,
 * buffers and holders and increments their user counts. Callers mark changed element ranges with
 * requestVUpdate and requestIUpdate; render then creates each GL buffer on first use, or
 * re-uploads only the marked ranges, before pointing the client arrays into them and drawing
 * through the multi-draw state. dispose and finalize decrement the shared counts and delete a GL
 * buffer once its count reaches zero.
 */
package graphics;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import util.Calc;
import util.RangeManager;

/**
 * A VBO implementation for <code>float</code> vertex data.
 * 
 */
public class VBOF extends HPRF {

  /**
   * Usage hints passed to glBufferData when each GL buffer is first created; later partial uploads
   * keep the usage chosen then.
   */
  int vUpdateMode, iUpdateMode;

  /**
   * Holds the GL buffer name (treated as not yet generated while -1), the outdated-range set and a
   * user count; every object built on the same data source holds this same instance, so a range
   * marked through one is uploaded for all.
   */
  HPRA.SharedObject vbo;
  /**
   * Wraps vData without copying, so a later upload sends whatever vData holds then; partial
   * uploads move its position and rewind it afterwards.
   */
  FloatBuffer vBuf;
  HPRA.SharedObject ibo;
  IntBuffer iBuf;

  /**
   * Companion-services object to handle multi-draw rendering
   */
  HPRA.MultiDrawState mds;
  
  /**
   * Creates a new object that uses the same data source as the specified one, but which is otherwise independent.
   * @param dataSrc the object whose data should be shared
   */
  public VBOF(VBOF dataSrc, int faceMode, String name) {
    // Copies only the layout and the usage hints; the arrays, buffers and holders are taken from
    // dataSrc later, in endImpl.
    super(name, faceMode, dataSrc.numVertexComponents, dataSrc.useNormal, dataSrc.numColorComponents,
        dataSrc.numTexCoordComponents, dataSrc.numTexCoordComponents2);
    vUpdateMode = dataSrc.vUpdateMode;
    iUpdateMode = dataSrc.iUpdateMode;

    this.dataSrc = dataSrc;
    // Build mode 3 is what makes endImpl reuse the source's data instead of wrapping arrays of its
    // own.
    vBuildMode = iBuildMode = 3;
  }

  VBOF(String name, int vUpdateMode, int iUpdateMode, int faceMode,
          int nVertexComps, boolean useNormal, int nColorComps,
          int nTexCoords, int nTexCoords2) {
    super(name, faceMode, (byte) nVertexComps, useNormal, (byte) nColorComps,
        (byte) nTexCoords, (byte) nTexCoords2);
    this.vUpdateMode = vUpdateMode;
    this.iUpdateMode = iUpdateMode;
  }

  VBOF(int vUpdateMode, int iUpdateMode, int faceMode,
          boolean useNormal, boolean useColor, boolean useAlpha,
          boolean useTexCoord, boolean use3DTexCoord,
          boolean useTexCoord2, boolean use3DTexCoord2, String name) {
    // Position always has 3 components. Colour has 4 with alpha, 3 without and 0 when unused, e.g.
    // useColor and useAlpha both true give 4. Each texture set has 3 when 3D, 2 otherwise and 0
    // when unused.
    this(name, vUpdateMode, iUpdateMode, faceMode, 3/*numVertexComponents*/, useNormal, 
            useColor ? useAlpha? 4: 3: 0,
        useTexCoord? use3DTexCoord? 3: 2: 0,
        useTexCoord2? use3DTexCoord2? 3: 2: 0);
  }

  /**
   * Marks the entire vertex data as outdated
   */
  @Override
  public void requestVUpdate() {
    if (vbo != null) {
      // Ranges are counted in float elements, not bytes; the visitors multiply by 4. Before
      // endImpl vbo is null and the request is dropped; the first render uploads the whole array
      // anyway.
      vbo.outdated.insert(0, getVDataSize());
    }
  }

  /**
   * Marks a specified range of the vertex data outdated
   */
  @Override
  public void requestVUpdate(int from, int to) {
    if (vbo != null) {
      vbo.outdated.insert(from, to);
    }
  }

  /**
   * Marks the entire index data as outdated
   */
  @Override
  public void requestIUpdate() {
    if (ibo != null) {
      // The full range is taken from the index array length.
      ibo.outdated.insert(0, iData.length);
    }
  }

  /**
   * Marks a specified range of the index data outdated
   */
  @Override
  public void requestIUpdate(int from, int to) {
    if (ibo != null) {
      ibo.outdated.insert(from, to);
    }
  }
  
  @Override
  protected void endImpl() {
    // Any build mode other than 3 owns its data: the arrays are wrapped as they stand and a new
    // holder is made, so vData and iData need their final length here, because glBufferData later
    // sizes the buffer from it.
    if (vBuildMode != 3) {
      vBuf = FloatBuffer.wrap(vData);
      vbo = new HPRA.SharedObject();
    } else {
      vData = dataSrc.vData;
      // getClass().cast throws ClassCastException unless dataSrc has this object's runtime class,
      // and the source must already have run endImpl, or its vbo is still null, which the assert
      // reports.
      vBuf = ((VBOF) getClass().cast(dataSrc)).vBuf;
      vbo = ((VBOF) getClass().cast(dataSrc)).vbo;
      assert vbo != null: "Data soruce " + dataSrc + "'s VBO was null!!";
      // Adds this object as a user of the holder, so the GL buffer stays until every sharer has
      // been disposed.
      vbo.increment();
    }
    if (iBuildMode != 3) {
      iBuf = IntBuffer.wrap(iData);
      ibo = new HPRA.SharedObject();
    } else {
      iData = dataSrc.iData;
      iBuf = ((VBOF) getClass().cast(dataSrc)).iBuf;
      ibo = ((VBOF) getClass().cast(dataSrc)).ibo;
      ibo.increment();
    }
    
    // Created only here, so a setRenderLimit call made before endImpl reaches only the superclass.
    mds = new HPRA.MultiDrawState(this, null);
  }
  
  /**
   * Sets the maximum number of elements to render.
   * @param limit the new limit to set
   */
  @Override
  public void setRenderLimit(int limit) {
    super.setRenderLimit(limit);
    if (mds != null) mds.setRenderLimit(limit);
  }

  private final RangeManager.RangeVisitor vVisitor = new RangeManager.RangeVisitor() {
    @Override
    public void visit(RangeManager.Range subRange) {
      // Positioning at the range start makes glBufferSubData read from there; offsets and sizes
      // are in bytes, so the range 10..16 uploads 24 bytes at byte offset 40.
      vBuf.position(subRange.start);
      GFX.gl.glBufferSubData(GL2.GL_ARRAY_BUFFER, subRange.start * 4, (subRange.end - subRange.start) * 4, vBuf);
    }
  };
  /**
   * Leaves the vertex buffer bound to GL_ARRAY_BUFFER on every path, which render needs because
   * the pointer offsets are read relative to the bound buffer. The first call creates the buffer
   * and uploads all of vData, so any pending ranges are already covered and are cleared.
   */
  private void bindAndUpdateNow() {
    final GL2 gl = GFX.gl;
    if (vbo.obj == -1) {
      int[] bufferContainer = new int[1];
      gl.glGenBuffers(1, bufferContainer, 0);
      vbo.obj = bufferContainer[0];
      
      gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, vbo.obj);
      gl.glBufferData(GL2.GL_ARRAY_BUFFER, vData.length * 4, vBuf, vUpdateMode);
      
      vbo.outdated.clear();
    } else if (!vbo.outdated.isEmpty()) {
      gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, vbo.obj);

      vbo.outdated.visit(vVisitor);
      
      // Returns the position to 0 after the per-range positioning moved it.
      vBuf.rewind();
      vbo.outdated.clear();
      
    } else {
      gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vbo.obj);
    }
  }

  /**
   * {@inheritDoc}.
   * The VBO already uploads outdated vertex data when it is needed for rendering, so calling this method is
   * usually unnecessary.
   */
  @Override
  public void forceEagerEvaluation() {
    // Only pending vertex ranges cause work: index data waits for render, and nothing is created
    // if no range is marked. The array buffer is unbound afterwards so it does not stay bound
    // outside render.
    if (!vbo.outdated.isEmpty()) {
      bindAndUpdateNow();
      GFX.gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
    }
  }
  
  private final RangeManager.RangeVisitor iVisitor = new RangeManager.RangeVisitor() {
    @Override
    public void visit(RangeManager.Range subRange) {
      iBuf.position(subRange.start);
      // Index ranges count int elements, which are also 4 bytes each.
      GFX.gl.glBufferSubData(GL2.GL_ELEMENT_ARRAY_BUFFER, subRange.start * 4, (subRange.end - subRange.start) * 4, iBuf);
    }
  };
  
  @Override
  public void render() {
    assert iBuildMode == 4 && vBuildMode == 4: "Trying to render " + this + " before calling end()";

    final GL2 gl = GFX.gl;

    // Must come before the pointer calls, because it binds the buffer those offsets refer to.
    bindAndUpdateNow();
    // Index data follows the same scheme inline: it is created and fully uploaded on the first
    // render, and afterwards only the marked ranges are sent again.
    if (ibo.obj == -1) {
      int[] bufferContainer = new int[1];
      gl.glGenBuffers(1, bufferContainer, 0);
      ibo.obj = bufferContainer[0];

      gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, ibo.obj);
      gl.glBufferData(GL.GL_ELEMENT_ARRAY_BUFFER, iData.length * 4, iBuf, iUpdateMode);
      
      ibo.outdated.clear();
    } else if (!ibo.outdated.isEmpty()) {
      gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, ibo.obj);

      ibo.outdated.visit(iVisitor);
      
      iBuf.rewind();
      ibo.outdated.clear();

    } else {
      gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, ibo.obj);
    }
    
    assert ibo.obj != -1;
    assert vbo.obj != -1;
    
    // Stride and offsets are kept in floats and converted to bytes; with position 3, normal 3 and
    // texcoord 2 interleaved, a stride of 8 becomes 32 bytes and a normal offset of 3 becomes 12.
    gl.glVertexPointer(numVertexComponents, GL.GL_FLOAT, vertexStride * 4, vertexPointer * 4);
    if (useNormal) {
      gl.glNormalPointer(GL.GL_FLOAT, vertexStride * 4, normalPointer * 4);
      gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
    }
    
    if (numColorComponents > 0) {
      gl.glColorPointer(numColorComponents, GL.GL_FLOAT, vertexStride * 4, colorPointer * 4);
      gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
    }
    
    if (numTexCoordComponents > 0) {
      // Applies to whichever client texture unit is active; the block below sets unit 0 again at
      // its end, so the next call starts from unit 0.
      gl.glTexCoordPointer(numTexCoordComponents, GL.GL_FLOAT, vertexStride * 4, texCoordPointer * 4);
      gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
    }

    if (numTexCoordComponents2 > 0) {
      if (useTexCoordDuplication) {
        // Coordinate duplication: the two coordinate sets are also bound to texture units 3 and 2.
        gl.glClientActiveTexture(GL2.GL_TEXTURE3);
        gl.glTexCoordPointer(numTexCoordComponents2, GL.GL_FLOAT, vertexStride * 4, texCoordPointer2 * 4);
        gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);

        gl.glClientActiveTexture(GL2.GL_TEXTURE2);
        gl.glTexCoordPointer(numTexCoordComponents, GL.GL_FLOAT, vertexStride * 4, texCoordPointer * 4);
        gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
      }

      // Unit 1 receives the second coordinate set whenever there is one, with or without
      // duplication.
      gl.glClientActiveTexture(GL2.GL_TEXTURE1);
      gl.glTexCoordPointer(numTexCoordComponents2, GL.GL_FLOAT, vertexStride * 4, texCoordPointer2 * 4);
      gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);

      gl.glClientActiveTexture(GL2.GL_TEXTURE0);
    }

    gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);

    // Every client state enabled above must stay enabled until the draw returns.
    mds.drawElements(gl);

    // Disables exactly what was enabled, under the same conditions. It then leaves unit 0 active
    // and both buffer targets unbound, so later client-array code does not read from these
    // buffers.
    gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
    if (useNormal) {
      gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
    }
    if (numColorComponents > 0) {
      gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
    }
    if (numTexCoordComponents > 0) {
      gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
    }
    if (numTexCoordComponents2 > 0) {
      if (useTexCoordDuplication) {
        gl.glClientActiveTexture(GL2.GL_TEXTURE3);
        gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
        
        gl.glClientActiveTexture(GL2.GL_TEXTURE2);
        gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
      }
      
      gl.glClientActiveTexture(GL2.GL_TEXTURE1);
      gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
      gl.glClientActiveTexture(GL2.GL_TEXTURE0);
    }
    gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
    gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, 0);
  }
  
  @Override
  public synchronized void dispose(GL2 gl) {
    // Only reports a dispose before end() or a repeated dispose; the release still runs for
    // whichever holders exist.
    if (vBuildMode != 4 || iBuildMode != 4 || vbo == null || ibo == null) {
      System.err.println(this + " is in an invalid state: " + Calc.toString(vBuildMode, iBuildMode, vbo, ibo));
    }
    if (vbo != null) dispose(gl, vbo);
    if (ibo != null) dispose(gl, ibo);
    // Clearing the references stops finalize and any repeated dispose from decrementing the counts
    // again.
    vbo = null;
    ibo = null;
  }
  
  /**
   * Releases the buffers that were not disposed of explicitly.
   */
  @Override
  public synchronized void finalize() {
    // Acts only on holders an ended object still references, so an object already passed to
    // dispose releases nothing here.
    if (vbo != null && vBuildMode == 4) {
      dispose(null, vbo);
    }
    if (ibo != null && iBuildMode == 4) {
      dispose(null, ibo);
    }
  }
  
  /**
   * Deletes the GL buffer only when the count reaches 0 and a buffer name was generated. With no
   * GL object, the finalize path, the name goes to enqueueBufferDeletion instead of
   * glDeleteBuffers.
   */
  private void dispose(GL2 gl, HPRA.SharedObject buf) {
    // Locks the shared holder so the count check and the deletion happen together when several
    // sharers release at once.
    synchronized (buf) {
      int n = buf.decrementAndGet();
      assert n >= 0: "User count " + n + " can never be negative(" + this + ")";
      if (n == 0) {
        if (buf.obj != -1) {
          if (gl == null) {
            GFX.enqueueBufferDeletion(buf.obj, "Finalize v " + toString());
          } else {
            gl.glDeleteBuffers(1, new int[]{buf.obj}, 0);
          }
        }
      }
    }
  }

  @Override
  public void setVOutdatedRangeManager(RangeManager vMan) {
    if (vbo == null) throw new IllegalStateException("Cannot call this method before vbo is initialized");
    // The holder is shared, so the new manager replaces the outdated set for every object built on
    // the same data.
    vbo.outdated = vMan;
  }

  @Override
  public RangeManager getVOutdatedRangeManager() {
    // Throws NullPointerException before endImpl, since no holder exists yet.
    return vbo.outdated;
  }

  @Override
  public void setIOutdatedRangeManager(RangeManager iMan) {
    if (ibo == null) throw new IllegalStateException("Cannot call this method before ibo is initialized");
    ibo.outdated = iMan;
  }

  @Override
  public RangeManager getIOutdatedRangeManager() {
    return ibo.outdated;
  }
}
