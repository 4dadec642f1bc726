/*
 * Draws a primitive whose vertex data is held as shorts, through OpenGL client-side vertex arrays.
 * endImpl must run first: it obtains short and int buffers for the vertex and index arrays, or
 * takes them from another VAS, and gives each vertex attribute its own view of the shared vertex
 * buffer. Edits to vData and iData are recorded as dirty ranges in the two RangeManagers. Each
 * render copies those ranges into the buffers, sets the attribute pointers, enables the client
 * states, draws through a MultiDrawState and then disables the same states.
 */
package graphics;

import com.jogamp.opengl.GL2;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import util.RangeManager;
import util.SimpleRangeManager;

public class VAS extends HPRS {

    /** Vertex coordinates, might share space with normalBuffer, texture coord buffer or color buffer */
    ShortBuffer vBuf;
    /** Color values, might share space with vertex coordinate buffer or normalBuffer. */
    ShortBuffer cBuf;

    /** Normal values, might share space with vertex coordinate buffer or color buffer. */
    ShortBuffer nBuf;

    /** Texture coordinates */
    ShortBuffer tcBuf;
    ShortBuffer tc2Buf;

    /**
     * Index buffer read by the MultiDrawState; it is either obtained from iData or taken from
     * dataSrc.
     */
    IntBuffer iBuf;
    
    /**
     * Created at the end of endImpl, so it is null until then.
     */
    HPRA.MultiDrawState mds;
    
    /**
     * Ranges of vData and iData written since the last copy; forceEagerEvaluation copies each
     * range into its buffer and clears the record.
     */
    RangeManager vOutdated = new SimpleRangeManager();
    RangeManager iOutdated = new SimpleRangeManager();
    
    /**
     * Creates a new VAS primitive.
     * @param faceMode Mode as defined in GFX the standard GLEnums.
     * @param dataSrc  Primitive with identical internal settings to the current primitive (vertex stride, etc),
     * 				   which will provide the form buffer.
     * @param name	   A String naming this primitive.
     * */
    public VAS(VAS dataSrc, int faceMode, String name){
    	super(name, faceMode, dataSrc.numVertexComponents, dataSrc.useNormal,
    		  dataSrc.numColorComponents, dataSrc.numTexCoordComponents,
    		  dataSrc.numTexCoordComponents2);
        // Build mode 3 makes endImpl reuse dataSrc's arrays and buffers instead of building its
        // own, so only the face mode and name differ.
        this.dataSrc = dataSrc;
        iBuildMode = 3;
        vBuildMode = 3;
    }
    
    VAS(String name, int faceMode, int nVertexComps, boolean useNormal, int nColorComps, int nTexCoords, int texCoords2){
        super(name, faceMode, (byte) nVertexComps, useNormal, (byte) nColorComps, (byte) nTexCoords, (byte) texCoords2);
    }
    
    /**
     * Vertices always get 3 components; color gets 4 with alpha and 3 without, and each texture
     * coordinate set gets 3 if 3D and 2 otherwise, or 0 when unused.
     */
    VAS(int faceMode, boolean useNormal, boolean useColor, boolean useAlpha,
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
            nBuf = ((VAS) getClass().cast(dataSrc)).nBuf;
            cBuf = ((VAS) getClass().cast(dataSrc)).cBuf;
            tcBuf = ((VAS) getClass().cast(dataSrc)).tcBuf;
            tc2Buf = ((VAS) getClass().cast(dataSrc)).tc2Buf;
            vBuf = ((VAS) getClass().cast(dataSrc)).vBuf;
        } else {
            vBuf = GFX.asBuffer(vData);
            if(vBuf.capacity() > 0){
                if(useNormal){
                    // duplicate shares the contents but keeps its own position, so each attribute
                    // view begins at its offset within the interleaved vertex without moving vBuf.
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
        	iBuf = ((VAS) getClass().cast(dataSrc)).iBuf;
        } else {
        	iBuf = GFX.asBuffer(iData);
        }
        
        vOutdated.clear();
        iOutdated.clear();
        mds = new HPRA.MultiDrawState(this,iBuf);
    }
    
    @Override
    public void setRenderLimit(int limit){
    	super.setRenderLimit(limit);
    	// mds exists only after endImpl, so before then only the superclass records the limit.
    	if(mds != null) mds.setRenderLimit(limit);
    }
    
    private final RangeManager.RangeVisitor vVisitor = new RangeManager.RangeVisitor() {
		@Override
		public void visit(RangeManager.Range subRange) {
			// Each range is copied to the same index it has in the array, with length end minus
			// start; a range from 12 to 24 copies 12 shorts.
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
    	if(vBuf.capacity()==0) return;

    	// Checking for updated vertex data
        vOutdated.visitAndClear(vVisitor);
        // put leaves the position after the last copied element, and the buffer is later handed to
        // glVertexPointer and the draw call, so it is reset to 0 here.
        vBuf.rewind();
        
    	// Checking for updated index data
        iOutdated.visitAndClear(iVisitor);
        iBuf.rewind();
    }

    @Override
    public void render(){
        // An empty vertex buffer or a render limit of 0 draws nothing, and no pending ranges are
        // copied.
        if(vBuf.capacity()==0 || renderLimit==0) return;
        
        //Enqueued modifications to vertex data and index data
        //will have been applied at this point.
        forceEagerEvaluation();

        GL2 gl = GFX.gl;
        
        // The stride is given in bytes while vertexStride counts shorts, so it is doubled; a
        // stride of 8 shorts becomes 16 bytes.
        gl.glVertexPointer(numVertexComponents, GL2.GL_SHORT, vertexStride*2, vBuf);

        // Set normal pointer
        if(useNormal){
            gl.glNormalPointer(GL2.GL_SHORT, vertexStride*2, nBuf);
        }

        // Set color pointer
        if(numColorComponents > 0){
            // Colors are read as unsigned shorts, while the other attributes are read as signed
            // shorts.
            gl.glColorPointer(numColorComponents, GL2.GL_UNSIGNED_SHORT, vertexStride*2, cBuf);
        }

        // Set texture coordinate pointer
        if(numTexCoordComponents > 0){
            gl.glTexCoordPointer(numTexCoordComponents, GL2.GL_SHORT, vertexStride*2, tcBuf);
        }

        // Set second texture coordinate pointer
        if(numTexCoordComponents2 > 0){
        	// With duplication, unit 3 gets the second set and unit 2 the first, in addition to
        	// the second set on unit 1 below.
        	if(useTexCoordDuplication){
        		gl.glClientActiveTexture(GL2.GL_TEXTURE3);
        		gl.glTexCoordPointer(numTexCoordComponents2, GL2.GL_SHORT, vertexStride*2, tc2Buf);
        		gl.glClientActiveTexture(GL2.GL_TEXTURE2);
        		gl.glTexCoordPointer(numTexCoordComponents, GL2.GL_SHORT, vertexStride*2, tcBuf);
        	}
        	gl.glClientActiveTexture(GL2.GL_TEXTURE1);
            gl.glTexCoordPointer(numTexCoordComponents2, GL2.GL_SHORT, vertexStride*2, tc2Buf);
            // Unit 0 is made active again so that later texture coordinate calls, including the
            // enable below, apply to the first set.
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
        // The enables repeat the unit switches used for the pointers, so each unit's array is
        // turned on for the unit it was bound to.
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
        // The draw reads the index buffer through the MultiDrawState set up in endImpl, which also
        // holds the render limit.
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
        // The same units are switched again to disable their arrays, ending on unit 0 so later
        // code finds it active.
        if(numTexCoordComponents2 > 0){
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
    	vBuf = null;
    	iBuf = null;
    }

	@Override
	public void setVOutdatedRangeManager(RangeManager vMan) {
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
