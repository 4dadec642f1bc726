package graphics;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public abstract class HPRF extends HPRA<VertexFloat,HPRF> //Hard Per Renderer Array
{
	/**
	 * Pure or finalized vertex data.
	 */
	float[] vData;

	/**
	 * Creates an empty float-based HPRF with the given name, initial face mode and vertex layout.
	 */
	public HPRF(String name, int faceMode, byte nVertexComps, boolean useNormal, byte nColorComps, byte nTexCoords, byte nTexCoords2)
	{
		super(name, faceMode, nVertexComps, useNormal, nColorComps, nTexCoords, nTexCoords2);
	}
	@Override
	protected void compileVDataFromList(ArrayList<VertexFloat> vertices)
	{
		if(vBuildMode==BUILD_ARRAYLIST)//Compile vdata
		{
			final int totalNumVerts = vertices.size();
			// Sized for list vertices only; prepacked data is kept as set.
			vData = new float[totalNumVerts * vertexStride];
			final FloatBuffer vBuf = FloatBuffer.wrap(vData);
			for(int i=0;i<totalNumVerts;i++)
			{
				final VertexFloat v=vertices.get(i);
				// Each vertex writes its own components in layout order, advancing the buffer by
				// one stride.
				v.put(vBuf, numVertexComponents, useNormal, numColorComponents, numTexCoordComponents, numTexCoordComponents2);
			}
		}
	}
	public final float[] getVData()
	{
		return vData;
	}
	@Override
	public int getVDataSize()
	{
		return vData.length;
	}
	/**
	 * Sets prepacked vertex data.
	 */
	public final void setPrepackedVData(float[] data)
	{
		// Prepacked data replaces any list vertices; end() then skips compiling them.
		if(vBuildMode==BUILD_COMPLETED)
			throw new RuntimeException("Cannot set vData because the model has already been built!");
		vBuildMode=BUILD_PREPACKED;
		vData=data;
	}
}
