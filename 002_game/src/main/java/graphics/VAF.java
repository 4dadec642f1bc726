package graphics;

import com.jogamp.opengl.GL2;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import util.RangeManager;
import util.SimpleRangeManager;

/**
 * Floating point vertex array object.
 * Vertex stream contains vertex (3 dimensions max),
 * texture coordinates (3 dimensions max),
 * color (3 components and alpha, or 4 components)
 * and normal values contained in vBuf.<br/>
 * Valid configurations: <br/>
 *    - V                                        <br/>
 *    - V+T                                      <br/>
 *    - V+T+N (movable pivots with light)        <br/>
 *    - V+C
 *    - V+T+C (movable textured pivots),         <br/>
 *    - V+T+N+C (movable pivots with texture and light),  <br/>
 *    - V+T+T (movable pivots w. double texturing) <br/>
 *    - V+T+T+N
 */
public class VAF extends HPRF {
       /** Vertex coordinates, might share space with normalBuffer, texture coord buffer or color buffer */
        FloatBuffer vBuf;
        /** Color values, might share space with vertex coordinate buffer or normalBuffer. */
        FloatBuffer cBuf;
        /** Normal values, might share space with vertex coordinate buffer or color buffer. */
        FloatBuffer nBuf;
        /** Texture coordinates */
        FloatBuffer tcBuf;
        FloatBuffer tc2Buf;
        IntBuffer iBuf;
        HPRA.MultiDrawState mds;
        
        RangeManager vOutdated = new SimpleRangeManager();
        RangeManager iOutdated = new SimpleRangeManager();
        
        /**
         * Creates a new VAF primitive.
         * @param faceMode Mode as defined in GFX the standard GLEnums.
         * @param dataSrc  Primitive with identical internal settings to the current primitive (vertex stride, etc),
         * 				   which will provide the form buffer.
         * @param name	   A String naming this primitive.
         * */
        public VAF(VAF dataSrc, int faceMode, String name){
        	// Takes its layout from dataSrc, so both primitives share the same stride and
        	// component counts.
        	super(name, faceMode, dataSrc.numVertexComponents, dataSrc.useNormal,
        		  dataSrc.numColorComponents, dataSrc.numTexCoordComponents,
        		  dataSrc.numTexCoordComponents2);
            this.dataSrc = dataSrc;
            // Build mode 3 makes endImpl reuse dataSrc's arrays and buffers instead of allocating
            // its own.
            iBuildMode = 3;
            vBuildMode = 3;
        }
        
        VAF(String name, int faceMode, int nVertexComps, boolean useNormal, int nColorComps, int nTexCoords, int nTexCoords2){
            super(name, faceMode, (byte) nVertexComps, useNormal, (byte) nColorComps, (byte) nTexCoords, (byte) nTexCoords2);
        }
        
        VAF(int faceMode, boolean useNormal, boolean useColor, boolean useAlpha,
              boolean useTexCoord, boolean use3DTexCoord, boolean useTexCoord2, boolean use3DTexCoord2, String name){
            this(name, faceMode, 3, useNormal,
                    useColor ? (useAlpha ? 4 : 3) : 0,
                    useTexCoord ? (use3DTexCoord ? 3 : 2) : 0,
                    useTexCoord2 ? (use3DTexCoord2 ? 3 : 2) : 0);
        }
        
        @Override
        protected void endImpl() {
            // Create data pointers //
            if(vBuildMode == 3){
                vData = dataSrc.vData;
                // getClass().cast throws ClassCastException unless dataSrc is an instance of this
                // object's runtime class.
                nBuf = ((VAF) getClass().cast(dataSrc)).nBuf;
                cBuf = ((VAF) getClass().cast(dataSrc)).cBuf;
                tcBuf = ((VAF) getClass().cast(dataSrc)).tcBuf;
                tc2Buf = ((VAF) getClass().cast(dataSrc)).tc2Buf;
                // The buffers are shared with dataSrc, so updates through either primitive show up
                // in both.
                vBuf = ((VAF) getClass().cast(dataSrc)).vBuf;
            } else {
                vBuf = GFX.asBuffer(vData);
                // With an empty vertex array no views are made. render and forceEagerEvaluation
                // return early in that case.
                if(vBuf.capacity() > 0){
                    if(useNormal){
                        // Every attribute view is a duplicate over the same interleaved buffer,
                        // offset by its pointer. GL reads each one with the common stride.
                        nBuf = vBuf.duplicate();
                        nBuf.position(normalPointer);
                    }
                    if(numColorComponents > 0){
                        cBuf = vBuf.duplicate();
                        cBuf.position(colorPointer);
                    }
                    if(numTexCoordComponents > 0){
                        tcBuf = vBuf.duplicate();
                        tcBuf.position(texCoordPointer);
                    }
                    if(numTexCoordComponents2 > 0){
                        tc2Buf = vBuf.duplicate();
                        tc2Buf.position(texCoordPointer2);
                    }
                }
            }

            if(iBuildMode == 3){
            	iData = dataSrc.iData;
            	iBuf = ((VAF) getClass().cast(dataSrc)).iBuf;
            } else {
            	iBuf = GFX.asBuffer(iData);
            }

            vOutdated.clear();
            iOutdated.clear();
            // Created only here, so mds stays null until end has run. setRenderLimit guards for
            // that.
            mds = new HPRA.MultiDrawState(this, iBuf);
        }
        
        @Override
        public void setRenderLimit(int limit){
        	super.setRenderLimit(limit);
        	if(mds != null) mds.setRenderLimit(limit);
        }
        
        private final RangeManager.RangeVisitor vVisitor = new RangeManager.RangeVisitor() {
			@Override
			public void visit(RangeManager.Range subRange) {
				// Range start and end are float indices into vData. Each range is copied to the
				// same offset in the NIO buffer.
				vBuf.position(subRange.start);
				vBuf.put(vData, subRange.start, subRange.end-subRange.start);
			}
        };
        private final RangeManager.RangeVisitor iVisitor = new RangeManager.RangeVisitor() {
			@Override
			public void visit(RangeManager.Range subRange) {
				iBuf.position(subRange.start);
				iBuf.put(iData, subRange.start, subRange.end-subRange.start);
			}
        };
        @Override
        public void forceEagerEvaluation() {
        	// Pending ranges stay queued while the vertex buffer is empty.
        	if(vBuf.capacity()==0) return;

        	// Checking for updated vertex data
            vOutdated.visitAndClear(vVisitor);
            // GL reads the pointer from the buffer's current position, so it must be rewound to 0
            // after the partial puts.
            vBuf.rewind();
            
        	// Checking for updated index data
            iOutdated.visitAndClear(iVisitor);
            iBuf.rewind();
        }

    @Override
        public void render(){
            // A render limit of 0 skips drawing, but the pending updates are also left unapplied.
            if(vBuf.capacity()==0 || renderLimit==0) return;

            //Enqueued modifications to vertex data and index data
            //will have been applied at this point.
            forceEagerEvaluation();
            
            GL2 gl = GFX.gl;
            
            // The stride is given in bytes: vertexStride floats times 4 bytes each.
            gl.glVertexPointer(numVertexComponents, GL2.GL_FLOAT, vertexStride*4, vBuf);

            // Set normal pointer
            if(useNormal){
                gl.glNormalPointer(GL2.GL_FLOAT, vertexStride*4, nBuf);
            }

            // Set color pointer
            if(numColorComponents > 0){
                gl.glColorPointer(numColorComponents, GL2.GL_FLOAT, vertexStride*4, cBuf);
            }

            // Set texture coordinate pointer
            if(numTexCoordComponents > 0){
                gl.glTexCoordPointer(numTexCoordComponents, GL2.GL_FLOAT, vertexStride*4, tcBuf);
            }

            // Set second texture coordinate pointer
            if(numTexCoordComponents2 > 0){
            	// With duplication on, units 3 and 2 also get copies of the second and first
            	// texcoord sets.
            	if(useTexCoordDuplication){
            		gl.glClientActiveTexture(GL2.GL_TEXTURE3);
            		gl.glTexCoordPointer(numTexCoordComponents2, GL2.GL_FLOAT, vertexStride*4, tc2Buf);
            		gl.glClientActiveTexture(GL2.GL_TEXTURE2);
            		gl.glTexCoordPointer(numTexCoordComponents, GL2.GL_FLOAT, vertexStride*4, tcBuf);
            	}
            	gl.glClientActiveTexture(GL2.GL_TEXTURE1);
                gl.glTexCoordPointer(numTexCoordComponents2, GL2.GL_FLOAT, vertexStride*4, tc2Buf);
                // Unit 0 is restored as the active client texture so later texcoord calls go to
                // the primary set.
                gl.glClientActiveTexture(GL2.GL_TEXTURE0);
            }

            // Ready to draw //
            gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
            if(useNormal){
                gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
            }
            if(numColorComponents > 0){
                gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
            }
            if(numTexCoordComponents > 0){
                gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
            }
            if(numTexCoordComponents2 > 0){//TODO: Use TexCoord2 for light maps
            	if(useTexCoordDuplication){
	            	gl.glClientActiveTexture(GL2.GL_TEXTURE3);
	            	gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
	            	gl.glClientActiveTexture(GL2.GL_TEXTURE2);
	            	gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
            	}
            	gl.glClientActiveTexture(GL2.GL_TEXTURE1);
            	gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
                gl.glClientActiveTexture(GL2.GL_TEXTURE0);
            }
            // The draw must fall between enabling and disabling the client arrays. The states are
            // disabled afterwards so later draws do not read stale pointers.
            mds.drawElements(gl);

            // Disable client states //
            gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
            if(useNormal){
                gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
            }
            if(numColorComponents > 0){
                gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
            }
            if(numTexCoordComponents > 0){
                gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
            }
            if(numTexCoordComponents2 > 0){//TODO: Use TexCoord2 for light maps
            	if(useTexCoordDuplication){
	            	gl.glClientActiveTexture(GL2.GL_TEXTURE3);
	            	gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
	            	gl.glClientActiveTexture(GL2.GL_TEXTURE2);
	            	gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
            	}
            	gl.glClientActiveTexture(GL2.GL_TEXTURE1);
            	gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
                gl.glClientActiveTexture(GL2.GL_TEXTURE0);
            }
        }
        
        @Override
        public void dispose(GL2 gl) {
        	// Only the references are dropped. A shared dataSrc keeps its own buffers.
        	vBuf = null;
        	iBuf = null;
        }

		@Override
		public void setVOutdatedRangeManager(RangeManager vMan) {
			// Swapping the manager replaces the pending ranges. Ranges recorded in the old manager
			// are never uploaded.
			vOutdated = vMan;
		}
		@Override
		public RangeManager getVOutdatedRangeManager() {
			return vOutdated;
		}
		@Override
		public void setIOutdatedRangeManager(RangeManager iMan) {
			iOutdated = iMan;
		}
		@Override
		public RangeManager getIOutdatedRangeManager() {
			return iOutdated;
		}
    }
