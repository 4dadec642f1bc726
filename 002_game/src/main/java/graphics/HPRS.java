package graphics;

import java.nio.ShortBuffer;
import java.util.ArrayList;

public abstract class HPRS extends HPRA<VertexS,HPRS> //Hard Per Renderer Array
{
	/**
	 * Pure or finalized vertex data.
	 */
	short[] vData;

	/**
	 * Creates an empty short-based HPRS with the given name, initial face mode and vertex layout.
	 */
	public HPRS(String name, int faceMode, byte nVertexComps, boolean useNormal, byte nColorComps, byte nTexCoords, byte nTexCoords2)
	{
		super(name, faceMode, nVertexComps, useNormal, nColorComps, nTexCoords, nTexCoords2);
	}
	@Override
	protected void compileVDataFromList(ArrayList<VertexS> vertices)
	{
		// Only list-built vertices are packed here; prepacked short data is used as set.
		if(vBuildMode==BUILD_ARRAYLIST)//Compile vdata
		{
			final int totalNumVerts = vertices.size();
			// Vertex count times stride gives the element count, e.g. 10 vertices with stride 6
			// need 60 shorts.
			vData = new short[totalNumVerts * vertexStride];
			final ShortBuffer vBuf = ShortBuffer.wrap(vData);
			for(int i=0;i<totalNumVerts;i++)
			{
				final VertexS v=vertices.get(i);
				v.put(vBuf, numVertexComponents, useNormal, numColorComponents, numTexCoordComponents, numTexCoordComponents2);
			}
		}
	}
	public final short[] getVData()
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
	public final void setPrepackedVData(short[] data)
	{
		// The array replaces any list vertices and must already follow the interleaved layout.
		if(vBuildMode==BUILD_COMPLETED)
			throw new RuntimeException("Cannot set vData because the model has already been built!");
		vBuildMode=BUILD_PREPACKED;
		vData=data;
	}
}
