package game.rendering;

import graphics.HPRF;
import graphics.MatrixStack;

import java.util.Arrays;

import util.IntList;
import util.V3F;

/**A RenderUnit representing a HPRF model.
 */
public class HPRFUnit extends RenderUnit
{
	/**
	 * The source HPRF whose vertex and index data are copied into the shared batch buffers; also
	 * drawn directly by renderOrig.
	 */
	private HPRF origModel;
	
	/**Constructor for creation by an {@link OpaqueGeometryBatcher}.
	 * 
	 * @param enabled Whether this model starts up enabled.
	 * @param modelMatrix may be null, in which case the vertices and normals are not transformed.
	 * @param textureMatrix may be null, in which case the texture coordinates are not transformed.
	 * @param defaultColor the color of vertices without a color of their own, in the generic (0-1) range.
	 */
	public HPRFUnit(RenderBatch batch, RenderUnitOwner owner, HPRF origModel, boolean enabled, MatrixStack modelMatrix, MatrixStack textureMatrix, float[] defaultColor)
	{
		super(batch, owner, enabled, modelMatrix, textureMatrix, defaultColor);
		this.origModel = origModel;
	}
	
	@Override
	int convertVertices()
	{
		//Original data
		HPRF m = this.origModel;
		float[] origVData = m.getVData();
		
		int startVOffset = getVOffset();
		int vOffset = startVOffset;
		// Used for every vertex when the model carries no normals, so each vertex still occupies
		// its three normal slots.
		float[] defaultNormal = new float[]{0, 0, 1};
		
		//Buffer for single items, to avoid creation in loop scope
		float[] buf = new float[4];
		
		//Iterate over the model's vertices, passing them into the render queue
		int tmpS;
		int numVerts = 0;
		// Each step reads one interleaved source vertex of getVStride() floats and writes exactly
		// 12 floats to the batch: position, normal, color and texture coordinates, three each.
		for (int i = 0; i < origVData.length; i += m.getVStride())
		{
			tmpS = vOffset;
			
			//Vertex
			V3F vertexCoord = new V3F(origVData, i);
			if (modelMatrix != null)	MatrixStack.transform(modelMatrix, vertexCoord.p);
			
			// set reports whether the batch's backing array changed; any such change makes the
			// cached batch model stale.
			boolean bufferChanged = batch.vData.set(vOffset, vertexCoord.p, 0, 3);
			vOffset += 3;
			
			//Normal
			if (m.useNormal)
			{
				//Only if the model has a normal that's been retained after conversion do we include normals in the RenderUnit
				int nBase = i + m.getNormalPointer();
				buf[0] = origVData[nBase + 0];
				buf[1] = origVData[nBase + 1];
				buf[2] = origVData[nBase + 2];
				// A w of 0 makes the model matrix apply rotation and scale but not translation to
				// the normal.
				buf[3] = 0;
				
				if (modelMatrix != null)	MatrixStack.transform(modelMatrix, buf);
				
				bufferChanged |= batch.vData.set(vOffset, buf, 0, 3);
			}
			else
			{
				//If the model didn't have a normal, set the normal representation in the RenderUnit to the default.
				//this one is (0, 0, 1).
				bufferChanged |= batch.vData.set(vOffset, defaultNormal, 0, 3);
			}
			vOffset += 3;
			
			//Color
			if (m.numColorComponents > 0)
			{
				// Only the first three color components are copied, so any alpha the model stores
				// is dropped.
				bufferChanged |= batch.vData.set(vOffset, origVData, i + m.getColorPointer(), 3);
			}
			else
			{
				//Set the color to the default color if the model doesn't have a color.
				bufferChanged |= batch.vData.set(vOffset, defaultColor, 0, 3);
			}
			vOffset += 3;
			
			//Texture coords
			buf[3] = 1;
			// Clears the components the model doesn't supply; with two texture coordinates only
			// buf[2] is zeroed.
			Arrays.fill(buf, m.numTexCoordComponents, 3, 0);//set rest to zero
			System.arraycopy(origVData, i + m.getTexCoordPointer(), buf, 0, m.numTexCoordComponents);
			if (textureMatrix != null)	MatrixStack.transform(textureMatrix, buf);
			
			bufferChanged |= batch.vData.set(vOffset, buf, 0, 3);
			vOffset += 3;
			
			
			if (bufferChanged)
			{
				// Dropping the cached model makes it be rebuilt from the current vData and iData
				// arrays.
				batch.model = null;
			}
			
			numVerts++;
			assert (vOffset - tmpS == 12) : "Added "+(vOffset - tmpS)+" elements, but this is wrong! Should be "+12;
		}
		
		// Marks only this unit's span as needing upload; for 10 vertices starting at 120 that is
		// 120 to 240.
		batch.vOutdatedRange(startVOffset, vOffset);
		int newVSize = vOffset - startVOffset;
		
		//Error check
		int numModelVerts = origVData.length/m.getVStride();
		assert (numModelVerts == numVerts) : "Number of verts does not match: "+numVerts+"/"+numModelVerts;
		
		// Invariant: a cached batch model, if present, must share the batch's current vertex and
		// index arrays.
		assert (batch.model == null || (batch.model.getVData() == batch.vData.data && batch.model.getIData() == batch.iData.data)) : "Illegal batch model state: "+
		"model="+batch.model+" & "+batch.model.getVData()+"("+batch.model.getVData().length+") != "+batch.vData.data+"("+batch.vData.data.length+") & "+batch.model.getIData()+"("+batch.model.getIData().length+") != "+batch.iData.data+"("+batch.iData.data.length+")";
		return newVSize;
	}
	
	@Override
	int convertIndices()
	{
		assert (batch.addedRenderUnits.contains(this)) : "Cannot convert indices for "+this+" when it has not been added to the batch!";
		
		//Original data
		HPRF m = this.origModel;
		float[] origVData = m.getVData();
		int startVOffset = getVOffset();
		int startIOffset = getIOffset();
		// Twelve floats per vertex, so a unit starting at float 120 begins at batch vertex 10.
		int baseVertexNumber = startVOffset / 12;//index of this unit's first vertex within the batch
		int numVerts = origVData.length/m.getVStride();
		
		int[] origIData = m.getIData();
		int iOffset = startIOffset;
		
		//Buffer for draw mode buffering
		int[] fModes = m.getFaceModes();
		int[] fModeEnds = m.getFaceModeEndIndices();
		assert (fModes.length == fModeEnds.length);
		int modeNumber = 0;
		// Needs at least one face mode; an empty mode array would fail here.
		int mode = fModes[modeNumber];
		IntList modeBuffer = new IntList(3);
		byte alternator = 0;//bit of an irregular operation for STRIP primitives
		
		int i = 0;
		while (true)
		{
			// fModeEnds holds exclusive end positions in origIData; reaching one starts the next
			// mode with an empty buffer, so primitives never span modes.
			if (i >= fModeEnds[modeNumber])
			{
				//advance to next mode
				modeNumber++;
				if (modeNumber == fModes.length)	break;
				mode = fModes[modeNumber];
				
				//clear buffer
				modeBuffer.length = 0;
				alternator = 0;
				continue;
			}
			
			int vertex = origIData[i++];
			
			//Draw mode data
			assert (vertex >= 0 && vertex < numVerts) : "Invalid vertex index "+vertex+"/"+numVerts+" in model "+m;
			
			int vii = vertex + baseVertexNumber;//index of the vertex within the batch
			
			//Only TRIANGLES, TRIANGLE_STRIP and TRIANGLE_FAN can be converted into the batch's triangle list.
			if (mode == 4 || mode == 5 || mode == 6)//triangles/strips/fans
			{
				assert (vii >= baseVertexNumber && vii < baseVertexNumber + numVerts && vii < batch.vData.length/12);
				modeBuffer.add(vii);
			}
			else
			{
				//Otherwise, discard it
				System.err.println("Unsupported primitive type for "+OpaqueGeometryBatcher.class.getSimpleName()+": "+mode);
				//go on to next vertex
				continue;
			}
			
			//Conditionally do stuff to modeBuffer based on whether it is full yet
			if (modeBuffer.length >= 3)
			{
				//ok, set some triangle in the element array
				assert (modeBuffer.length == 3);
				
				assert (iOffset % 3 == 0);
				
				boolean bufferChanged = batch.iData.set(iOffset, modeBuffer);
				if (bufferChanged)
				{
					batch.model = null;
				}
				// Each emitted triangle adds three indices, which keeps iOffset a multiple of 3.
				iOffset += modeBuffer.length;
				
				//Clear buffer
				if (mode == 4)
				{
					//It's TRIANGLES; obviously we don't maintain state anymore then
					modeBuffer.length = 0;
				}
				else if (mode == 5)
				{
					//it's TRIANGLE_STRIP.
					//the newest vertex replaces the one at the alternating position and the buffer keeps two vertices
					modeBuffer.data[alternator] = modeBuffer.data[2];
					// With strip a,b,c,d,e this yields (a,b,c), (c,b,d), (c,d,e): every other
					// triangle has its first two vertices swapped to keep a consistent winding.
					modeBuffer.length = 2;
					
					//flip orientation for the next triangle
					alternator = (byte)(1 - alternator);
				}
				else if (mode == 6)
				{
					//It's TRIANGLE_FAN
					//modeBuffer has the form 0, 1, 2; we want to store 2 as 1 to keep 0
					//which means the form {0, 1, 2} => {0, 2}
					modeBuffer.data[1] = modeBuffer.data[2];
					// A fan a,b,c,d yields (a,b,c), (a,c,d), always keeping the first vertex.
					modeBuffer.length = 2;
				}
			}
		}
		
		// The returned size counts only triangles emitted; indices of unsupported modes and
		// incomplete trailing triangles add nothing.
		batch.iOutdatedRange(startIOffset, iOffset);
		int newISize = iOffset - startIOffset;
		
		assert (batch.model == null || (batch.model.getVData() == batch.vData.data && batch.model.getIData() == batch.iData.data)) : "Illegal batch model state: "+
				"model="+batch.model+" & "+batch.model.getVData()+"("+batch.model.getVData().length+") != "+batch.vData.data+"("+batch.vData.data.length+") & "+batch.model.getIData()+"("+batch.model.getIData().length+") != "+batch.iData.data+"("+batch.iData.data.length+")";
		return newISize;
	}
	
	@Override
	String modelString()
	{
		return this.origModel.getName();
	}
	
	@Override
	protected void renderOrig()
	{
		origModel.render();
	}
}
