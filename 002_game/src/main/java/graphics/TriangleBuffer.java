package graphics;

import com.jogamp.opengl.GL2;

import java.util.Arrays;

import util.Calc;
import util.V3D;

/** A data structure for revolving around a single vertex buffer which
 * draws only triangles. Abstracts away the maintenance structures
 * and allows to operate like a List&lang;Vertex&rang;. Vertex format:<br/>
 * x      y      z      n.x    n.y    n.z    r      g      b      a      u      v
 * pos  [0]    [1]    [2]    [3]    [4]    [5]    [6]    [7]    [8]    [9]    [10]   [11]  */
public class TriangleBuffer {
    /**
     * Twelve floats per vertex, matching the layout in the class comment: position 0-2, normal
     * 3-5, RGBA 6-9, texcoord 10-11.
     */
    final int vertexSize = 12;
    
    int numVertices = 0;
    
    float[] buffer;
    HPRF model = null;
    boolean outdated = true;
    
    public TriangleBuffer(){
        this(30); //default 30 triangles
    }
    
    /**
     * Creates a TriangleBuffer with room for the given number of triangles. */
    public TriangleBuffer(int initialCapacityInTriangles){
        // A capacity of 0 gives an empty array that ensureCapacity can never grow, because
        // doubling 0 stays 0. Callers must pass at least 1.
        buffer = new float[vertexSize*3*initialCapacityInTriangles];
    }
    
    /**
     * Reads exactly 3, 3, 4 and 2 floats from the arrays. Shorter arrays throw, and extra elements
     * are ignored.
     */
    public void putVertex(float[] pos, float[] normal, float[] color, float[] texcoord){
        ensureCapacity();
        System.arraycopy(pos, 0, buffer, numVertices * vertexSize, 3);
        System.arraycopy(normal, 0, buffer, numVertices * vertexSize + 3, 3);
        System.arraycopy(color, 0, buffer, numVertices * vertexSize + 6, 4);
        System.arraycopy(texcoord, 0, buffer, numVertices * vertexSize + 10, 2);
        numVertices += 1;
        outdated = true;
    }
    
    public void putVertex(V3D pos, V3D normal, float[] color, float[] texcoord){
        ensureCapacity();
        pos.toFloat(buffer, numVertices * vertexSize);
        normal.toFloat(buffer, numVertices * vertexSize + 3);
        System.arraycopy(color, 0, buffer, numVertices * vertexSize + 6, 4);
        System.arraycopy(texcoord, 0, buffer, numVertices * vertexSize + 10, 2);
        numVertices += 1;
        outdated = true;
    }
    
    private void ensureCapacity(){
        // Doubling makes room for at least one more vertex only when the buffer is non-empty. For
        // example, 30 triangles gives 1080 floats, and the 91st vertex grows it to 2160.
        if(numVertices * vertexSize >= buffer.length){
            buffer = Arrays.copyOf(buffer, buffer.length * 2);
            // The GPU model was built over the old, smaller array, so it is dropped here. The next
            // render rebuilds it from the new array.
            if(model != null) model.dispose(GFX.gl);
            model = null;
            //TODO: Is it ok to reueqst disposal without being on the GL thread?
        }
    }
    
    public void render(){
        if(numVertices > 0){
            if(model == null){
                HPRF m = GFX.genHPRF(GL2.GL_STREAM_DRAW, 4, true, true, true, true, false, "Triangle Buffer");
                m.setPrepackedVData(buffer);
                // The indices cover the whole capacity rather than only the used vertices. The
                // render limit keeps the unused slots from being drawn.
                int[] iBuffer = Calc.getCountingArray(0, buffer.length / vertexSize);
                m.setPrepackedIData(iBuffer);
                m.setRenderLimit(numVertices);
                m.end();
                model = m;
                outdated = false;
            } else {
                if(outdated){
                    // Only the used prefix is marked for re-upload. Data past numVertices is never
                    // sent again.
                    model.requestVUpdate(0, numVertices * vertexSize);
                    model.setRenderLimit(numVertices);
                    outdated = false;
                }
            }
            
            model.render();
        }
    }
    
    public void dispose(GL2 gl){
        if(model != null) model.dispose(gl);
        model = null;
        outdated = true;
    }
    
    public void clear(){
        // The float data is kept and later overwritten. With no vertices, render draws nothing.
        numVertices = 0;
        outdated = true;
    }
    
    public boolean isEmpty(){
        if(numVertices == 0) return true;
        return false;
    }
    
    public int size(){
        return numVertices;
    }
}
