package graphics;

import com.jogamp.opengl.GL2;

import java.util.Arrays;

import util.Calc;
import util.V3D;

/**
 * A buffer of line data which uses one buffer.
 */
public class LineBuffer
{
	/**
	 * Seven floats per vertex: 3 position then 4 RGBA, matching the layout requested from genHPRF.
	 */
	final int vSize = 7;
	int numVerts = 0;
	float[] buffer = new float[64*vSize];
	HPRF model=null;
	boolean outdated=true;

	/**
	 * Places a line's displacement as a vertex into the buffer.
	 * @param x
	 * @param y
	 * @param RGBA
	 */
	public void put(double x,double y,float[] RGBA)
	{
		put(new V3D(x, y, 0),RGBA);
	}
	/**
	 * Places a line's displacement as a vertex into the buffer.
	 * @param pos
	 * @param RGBA
	 */
	public void put(V3D pos,float[] RGBA)
	{
		// When full the array doubles; the model still references the old array, so it is disposed
		// and rebuilt on the next render.
		if(numVerts*vSize>=buffer.length)
		{
			buffer=Arrays.copyOf(buffer, buffer.length*2);
			if(model!=null) model.dispose(GFX.gl);
			model=null;
		}

		pos.toFloat(buffer,numVerts*vSize);
		System.arraycopy(RGBA, 0, buffer, numVerts*vSize+3, 4);
		numVerts++;
		outdated=true;
	}
	/**
	 * Draws the line buffer
	 */
	public void render()
	{
		if(numVerts>0)
		{
			if(model==null)
			{
				model=GFX.genHPRF(GL2.GL_STREAM_DRAW,1,false,true,true,false,false,"Overlay line buffer");
				model.setPrepackedVData(buffer);
				// Indices cover the whole capacity so later puts need only a new render limit, not
				// new index data.
				int[] iBuffer = Calc.getCountingArray(0, buffer.length/vSize);
				model.setPrepackedIData(iBuffer);
				model.setRenderLimit(numVerts);
				model.end();
				outdated=false;
			}
			else if(outdated)
			{
				model.requestVUpdate(0, numVerts*vSize);
				model.setRenderLimit(numVerts);
				outdated=false;
			}
			model.render();
		}
	}
	public void clear()
	{
		// Keeps the buffer and model; later puts overwrite from the start.
		numVerts=0;
		outdated=true;
	}
}
