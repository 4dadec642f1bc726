package graphics;

import com.jogamp.common.nio.PointerBuffer;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.util.GLBuffers;

import java.nio.IntBuffer;
import java.util.ArrayList;

import util.IntList;
import util.RangeManager;
import util.SimpleRangeManager;
import util.V3D;

/**
 * Builds one model either from per-vertex objects (addVertex plus index calls, then end) or from
 * prepacked arrays; vBuildMode and iBuildMode track each side separately, and end() finalizes
 * both.
 */
public abstract class HPRA<VertexType,MyType extends HPRA<VertexType, MyType>> implements HPRI //Hard Per Renderer Array
{
	/**
	 * Internal value in use for vBuildMode, iBuildMode.
	 * Data is being collected in the build lists, and it has not yet been built.
	 */
	protected static final byte
	BUILD_ARRAYLIST=1;
	/**
	 * Internal value in use for vBuildMode.
	 * The data of this HPRF has been set as a prepacked array, but hasn't been built yet.
	 */
	protected static final byte
	BUILD_PREPACKED=2;
	/**
	 * Internal value in use for vBuildMode.
	 * This is a readonly instance of an underlying HPRF, which acts as the VBO data itself.
	 */
	protected static final byte
	BUILD_SHARED_BUFFER=3;
	/**
	 * Internal value in use for vBuildMode, iBuildMode.
	 * This HPRF has been finalized and is ready for use!
	 */
	protected static final byte
	BUILD_COMPLETED=4;

	/**
	 * The temporary list used to compile vertices into a set of internal data.
	 */
	private ArrayList<VertexType> vertices;
	/**
	 * The temporary list used to compile indices into a set of internal data.
	 */
	private IntList indices;
	/**
	 * The current vertex index. It is unaffected by changes in face mode.
	 */
	private int index=0;
	/**
	 * The 0-indexed number of indices to be rendered. <br>
	 * If 0, nothing will be rendered.<br>
	 * If -1, the entire buffer will be rendered.
	 */
	protected int renderLimit = -1;
	/**
	 * The name of this HPRA.
	 */
	protected final String name;
	/**
	 * List of face modes. Please keep this in sync with faceModeEndIndices!
	 */
	protected ArrayList<Integer> faceModes;
	/**
	 * List of indices.length after each new chained object such as a triangle or quad or strip has been added.
	 */
	protected ArrayList<Integer> faceModeEndIndices;
	/**
	 * Number of elements per vertex.
	 */
	public final byte numVertexComponents;
	/**
	 * If true, models have a normal.
	 */
	public final boolean useNormal;
	/**
	 * Number of color components per vertex.
	 */
	public final byte numColorComponents;
	/**
	 * Number of texture unit 0 coordinate components per vertex.
	 */
	public final byte numTexCoordComponents;
	/**
	 * Number of texture unit 1 coordinate components per vertex.
	 */
	public final byte numTexCoordComponents2;
	/**
	 * Cached vertex stride value.
	 */
	public final int vertexStride;

	/** Cached pointer value for vertex data. */
	public final int vertexPointer;
	/** Cached pointer value for normal data. */
	public final int normalPointer;
	/** Cached pointer value for color data. */
	public final int colorPointer;
	/** Cached pointer value for TU0 data. */
	public final int texCoordPointer;
	/** Cached pointer value for TU1 data. */
	public final int texCoordPointer2;

	int[] iData;
	/**
	 * If true, colors will be used for TU1 coordinates as well.
	 */
	protected boolean useTexCoordDuplication = false;

	/**
	 * - 1: ArrayList.
	 * - 2: Prepacked.
	 * - 3: Shared buffer mode.
	 * - 4: Built.
	 */
	byte
	vBuildMode,
	/**
	 * - 1: ArrayList.
	 * - 2: Prepacked.
	 * - 4: Built.
	 */
	iBuildMode;

	/**
	 * Data source; only used in shared buffer mode
	 */
	protected MyType dataSrc = null;

	
	/**
	 * Creates an empty HPRA with the given name, initial face mode and vertex layout.
	 */
	public HPRA(String name, int faceMode, byte nVertexComps, boolean useNormal, byte nColorComps, byte nTexCoords, byte nTexCoords2)
	{
		this.name = name;
		numVertexComponents=nVertexComps;
		this.useNormal=useNormal;
		numColorComponents=nColorComps;
		numTexCoordComponents=nTexCoords;
		numTexCoordComponents2=nTexCoords2;

		faceModes = new ArrayList<Integer>();
		faceModeEndIndices = new ArrayList<Integer>();
		faceModes.add(faceMode);

		vertices = new ArrayList<VertexType>();
		index=0;
		vBuildMode=BUILD_ARRAYLIST;

		indices=new IntList(16*1);
		iBuildMode=BUILD_ARRAYLIST;

		int vertexPointer=0;

		// Vertex layout is interleaved in this order: position, optional 3-component normal,
		// color, TU0, TU1. Pointers and stride count elements, not bytes; e.g. 3 position, normal,
		// 4 color, 2 TU0, 0 TU1 gives pointers 0,3,6,10,12 and stride 12.
		int vertexStride = nVertexComps;

		// The normal pointer is set even without normals; it then equals colorPointer and must not
		// be read.
		int normalPointer=vertexStride;
		if(useNormal)
			vertexStride+=3;

		int colorPointer=vertexStride;
		vertexStride+=numColorComponents;
		int texCoordPointer=vertexStride;
		vertexStride+=numTexCoordComponents;
		int texCoordPointer2=vertexStride;
		vertexStride+=numTexCoordComponents2;

		this.vertexPointer=vertexPointer;
		this.normalPointer=normalPointer;
		this.colorPointer=colorPointer;
		this.texCoordPointer=texCoordPointer;
		this.texCoordPointer2=texCoordPointer2;
		this.vertexStride=vertexStride;
	}

	/**
	 * Adds a vertex to the build list.
	 */
	public final void addVertex(VertexType v)
	{
		assert vBuildMode!=BUILD_COMPLETED : "Cannot add vertices to HPRF after it has been built!";
		vBuildMode=BUILD_ARRAYLIST;
		{
			vertices.add(v);
			index++;
		}
	}
	/**
	 * Adds a face to the buffer data.
	 * @param ccw If true, the face faces counterclockwise (backfaces are culled.)
	 */
	@Override
	public final void triangle(boolean ccw)
	{
		assert iBuildMode!=BUILD_COMPLETED : "Cannot add indices to HPRF after it has been built!";
		iBuildMode=BUILD_ARRAYLIST;

		// Both branches use the last three added vertices and differ only in winding; fewer than
		// three vertices yields negative indices that builderSanity rejects.
		if(ccw)
		{
			indices.add(index-1);
			indices.add(index-2);
			indices.add(index-3);
		}
		else
		{
			indices.add(index-3);
			indices.add(index-2);
			indices.add(index-1);//ex a b c d; 3 2 1
		}
	}
	/**
	 * Adds a face to the buffer data.
	 */
	@Override
	public final void triangle(int i1, int i2, int i3)
	{
		assert iBuildMode!=BUILD_COMPLETED : "Cannot add indices to HPRF after it has been built!";
		iBuildMode=BUILD_ARRAYLIST;
		indices.add(i1);
		indices.add(i2);
		indices.add(i3);
	}
	/**
	 * Adds a quad(rilateral) to the buffer data.
	 */
	@Override
	public final void quad(boolean cw)
	{
		assert iBuildMode!=BUILD_COMPLETED : "Cannot add indices to HPRF after it has been built!";
		iBuildMode=BUILD_ARRAYLIST;

		if(cw)
		{
			// The face mode of the open sequence is the entry after the last closed one, since
			// faceModes always holds one more element than faceModeEndIndices until end().
			if(faceModes.get(faceModeEndIndices.size())==4)//Specific quads
			{
				// Mode 4 (GL_TRIANGLES) splits the last four vertices into two triangles sharing
				// the edge between index-3 and index-2.
				indices.add(index-2);//Clockwise face A
				indices.add(index-3);
				indices.add(index-4);

				indices.add(index-3);//Clockwise face B
				indices.add(index-2);
				indices.add(index-1);
			}
			else//Quad strip
			{
				// In strip modes four indices are emitted per call in a zigzag order, so
				// consecutive calls chain into one strip.
				indices.add(index-3);
				indices.add(index-4);
				indices.add(index-1);
				indices.add(index-2);

			}
		}
		else
		{

			if(faceModes.get(faceModeEndIndices.size())==4)
			{
				indices.add(index-4);
				indices.add(index-3);
				indices.add(index-2);

				indices.add(index-1);
				indices.add(index-2);
				indices.add(index-3);
			}
			else
			{
				indices.add(index-4);
				indices.add(index-3);
				indices.add(index-2);
				indices.add(index-1);//ex a b c d; 4 3 2 1
			}
		}
	}

	@Override
	public final void quad(int i1, int i2, int i3, int i4)
	{
		assert iBuildMode!=BUILD_COMPLETED : "Cannot add indices to HPRF after it has been built!";
		iBuildMode=BUILD_ARRAYLIST;
		// Same split as quad(boolean): two triangles for mode 4, otherwise the four indices as
		// given.
		if(faceModes.get(faceModeEndIndices.size())==4)
		{
			indices.add(i2);//Clockwise face A
			indices.add(i3);
			indices.add(i4);

			indices.add(i3);//Clockwise face B
			indices.add(i2);
			indices.add(i1);
		}
		else
		{
			indices.add(i1);
			indices.add(i2);
			indices.add(i3);
			indices.add(i4);
		}
	}

	/**
	 * Adds an index to the buffer data.
	 * Preferably used in mesh tools.
	 */
	@Override
	public final void addIndex(int index)
	{
		assert iBuildMode!=BUILD_COMPLETED : "Cannot add indices to HPRF after it has been built!";
		iBuildMode=BUILD_ARRAYLIST;
		indices.add(index);
	}
	/**
	 * Removes the last index from the buffer.
	 * Only guaranteed to work in face modes like strips.
	 * See quad
	 */
	@Override
	public void removeIndex()
	{
		// Only the index list changes; the vertex counter is untouched, so removing a triangle's
		// indices leaves its vertices in place.
		indices.remove(indices.length-1,1);
	}
	/**
	 * Returns the index AFTER the current one.
	 */
	@Override
	public final int getIndex()
	{
		// Although named like a reader, this call also forces iBuildMode back to list mode and
		// asserts the model is not built.
		assert iBuildMode!=BUILD_COMPLETED : "Cannot add indices to HPRF after it has been built!";
		iBuildMode=BUILD_ARRAYLIST;
		return index;
	}
	/**
	 * Ends the current sequence at the current number of indices and starts a new one with the given face mode.
	 */
	@Override
	public final void addSequence(int newFaceMode)
	{
		// faceModes is never empty after construction, so this always closes the current sequence
		// at the present index count.
		if(!faceModes.isEmpty())
			faceModeEndIndices.add(indices.length);
		faceModes.add(newFaceMode);
	}
	@Override
	public final void addSequence(int terminatingIndex, int newFaceMode)
	{
		// Unlike the one-argument form, the end index is supplied by the caller, which allows
		// sequences over prepacked index data whose count is not in the build list.
		faceModes.add(newFaceMode);
		faceModeEndIndices.add(terminatingIndex);
	}

	/**
	 * Compiles the collected vertex and index data and finalizes this model.
	 */
	@Override
	public final void end()
	{
		assert !(vBuildMode==BUILD_COMPLETED || iBuildMode==BUILD_COMPLETED) : "Cannot build HPRF twice: "+vBuildMode+", "+iBuildMode;

		// Index bounds are checked only for list-built indices, and only when assertions are
		// enabled.
		if(iBuildMode==1)
			assert builderSanity();

		//Compile vdata from list
		compileVDataFromList(vertices);
		vertices=null;



		if(iBuildMode==1)//Compile indices
		{
			// Closes the last sequence so every face mode has a matching end index.
			faceModeEndIndices.add(indices.length);
			iData = indices.toArray();
		}
		else
			faceModeEndIndices.add(iData.length);
		indices=null;
		endImpl();
		iBuildMode=BUILD_COMPLETED;
		vBuildMode=BUILD_COMPLETED;

		dataSrc=null;
	}
	/**
	 * Returns true if the builder's configuration appears valid.
	 * <li> Indices are not negative and do not reach or exceed the number of vertices or vertex data elements.
	 */
	public boolean builderSanity()
	{
		// Bound is counted in vertices in list mode but in data elements otherwise, so prepacked
		// data allows indices up to element count rather than vertex count.
		final int imax;
		if(vBuildMode==BUILD_ARRAYLIST)
			imax = vertices.size();
		else if(vBuildMode==BUILD_PREPACKED)
			imax = getVDataSize();
		else if(vBuildMode==BUILD_SHARED_BUFFER)
			imax = dataSrc.getVDataSize();
		else
			return true;
		for(int i=0;i<indices.length;i++)
		{
			if(indices.data[i]<0)
				throw new AssertionError("Negative index "+indices.data[i]+" at "+i+" for "+this+"!");
			if(indices.data[i]>=imax)
				throw new AssertionError("Index "+indices.data[i]+" out of bounds (max="+imax+") at "+i+" for "+this+"!");
		}
		return true;
	}

	/**
	 * Gets the number of int- or float-like elements in vData.
	 */
	public abstract int getVDataSize();
	/**
	 * Gets the number of unsigned int-like elements in iData.
	 */
	public int getIDataSize()
	{
		return iData.length;
	}

	/**
	 * Packs the vertices from the ArrayList into whatever's needed to shove them into the series of buffers.
	 */
	protected abstract void compileVDataFromList(ArrayList<VertexType> vertices);
	/**
	 * Does whatever cheap work is needed when a model is created. Do not place anything that requires drawing in here!
	 */
	protected abstract void endImpl();

	/**
	 * Sets the Vertex data as outdated for the next frame.<br>
	 * This performs worse than explicitly saying when data is outdated!
	 */
	@Override
	public void requestVUpdate()
	{
		RangeManager vOutdated = getVOutdatedRangeManager();
		if(vOutdated!=null)
		{
			// Covers the whole vertex data; does nothing when no range manager is set.
			vOutdated.insert(0, getVDataSize());
		}
	}
	/**
	 * Marks a section of the Vertex data as outdated for the next frame.
	 */
	@Override
	public void requestVUpdate(int from,int to)
	{
		RangeManager vOutdated = getVOutdatedRangeManager();
		if(vOutdated!=null)
		{
			vOutdated.insert(from, to);
		}
	}
	@Override
	public void requestIUpdate()
	{
		RangeManager iOutdated = getIOutdatedRangeManager();
		if(iOutdated!=null)
		{
			iOutdated.insert(0,getIDataSize());
		}
	}
	@Override
	public void requestIUpdate(int from,int to)
	{
		RangeManager iOutdated = getIOutdatedRangeManager();
		if(iOutdated!=null)
		{
			iOutdated.insert(from, to);
		}
	}


	@Override
	public final int[] getIData()
	{
		return iData;
	}
	@Override
	public final int[] getFaceModeEndIndices()
	{
		// Unboxes into a fresh array, so callers may change the result without affecting this
		// model.
		Integer[] src = faceModeEndIndices.toArray(new Integer[faceModeEndIndices.size()]);
		int[] dest = new int[src.length];
		for(int i=0;i<src.length;i++)
			dest[i]=src[i];
		return dest;
	}
	@Override
	public final int[] getFaceModes()
	{
		Integer[] src = faceModes.toArray(new Integer[faceModes.size()]);
		int[] dest = new int[src.length];
		for(int i=0;i<src.length;i++)
			dest[i]=src[i];
		return dest;
	}
	/**
	 * Sets prepacked index data.
	 */
	@Override
	public final void setPrepackedIData(int[] data)
	{
		if(iBuildMode==BUILD_COMPLETED)
			throw new RuntimeException("Cannot set iData because it is already defined for this VA!");
		iBuildMode=BUILD_PREPACKED;
		iData=data;
	}
	/**
	 * Sets an arbitrary render limit.
	 *
	 */
	@Override
	public void setRenderLimit(int limit)
	{
		renderLimit = limit;
	}
	@Override
	public int getRenderLimit()
	{
		return renderLimit;
	}
	@Override
	public final String toString() {return getName();}
	@Override
	public final String getName() {return name;}

	/**
	 * Draws this HPRF at a specific location with a specific scaling.
	 */
	@Override
	public final void render(V3D center, double scale)
	{
		GFX.gl.glPushMatrix();
		GFX.gl.glTranslated(center.x(), center.y(), center.z());
		GFX.gl.glScaled(scale, scale, scale);
		render();
		GFX.gl.glPopMatrix();
	}

	/**
	 * Draws this HPRF at a specific location with a specific scaling.
	 */
	@Override
	public final void render(V3D center, double xScale, double yScale, double zScale)
	{
		GFX.gl.glPushMatrix();
		GFX.gl.glTranslated(center.x(), center.y(), center.z());
		GFX.gl.glScaled(xScale, yScale, zScale);
		render();
		GFX.gl.glPopMatrix();
	}
	@Override
	public final int getVStride() {return vertexStride;}
	@Override
	public final int getVertexPointer() {return vertexPointer;}
	@Override
	public final int getNormalPointer() {return normalPointer;}
	@Override
	public final int getColorPointer() {return colorPointer;}
	@Override
	public final int getTexCoordPointer() {return texCoordPointer;}
	public final int getTexCoordPointer2() {return texCoordPointer2;}
	@Override
	public void setTexCoordDuplication(boolean enable) {useTexCoordDuplication = enable;}
	@Override
	public boolean getTexCoordDuplication() {return useTexCoordDuplication;}

	/**
	 * Data to implement a glMultiDrawElements render.
	 */
	protected static class MultiDrawState
	{
		public MultiDrawState(HPRA<?,?> src, IntBuffer into)
		{
			this.src=src;
			this.into=into;

			// Capacity is one slot per face mode, the most batches eval can emit.
			modeCountInds = GLBuffers.newDirectIntBuffer(src.faceModes.size());
			modeStartInds = PointerBuffer.allocateDirect(src.faceModes.size());
			modesAbridged = new IntList(1);
			modeRepeatCounts = new IntList(1);
			eval();
		}
		private void eval()
		{
			int end=0;
			int lastFaceMode=-1;
			for(int i=0;i<src.faceModeEndIndices.size();i++)
			{
				final int currentFaceMode=src.faceModes.get(i);
				final int start=end;
				end=src.faceModeEndIndices.get(i);
				if(start==end)
					continue;

				//Don't render anything outside the render limit
				if(src.renderLimit!=-1)
				{
					if(start>=src.renderLimit)
						break;
					end=Math.min(end, src.renderLimit);
				}
				// Without a client buffer, starts are byte offsets into the bound index buffer, 4
				// bytes per unsigned int index.
				if(into==null)
					modeStartInds.put(start*4);
				else
				{
					into.position(start);
					modeStartInds.referenceBuffer(into.slice());
				}
				modeCountInds.put(end-start);
				// Runs of adjacent batches with the same mode are merged so one
				// glMultiDrawElements call draws each run.
				if(lastFaceMode!=currentFaceMode)
				{
					modesAbridged.add(currentFaceMode);
					modeRepeatCounts.add(1);
				}
				else
					modeRepeatCounts.data[modeRepeatCounts.length-1]++;
				lastFaceMode=currentFaceMode;
			}
		}

		private final HPRA<?,?> src;
		private final IntBuffer into;

		protected IntBuffer
		modeCountInds;
		protected PointerBuffer
		modeStartInds;
		/**
		 * Consecutive identical faceModes appear here only once.
		 */
		protected IntList
		modesAbridged;
		/**
		 * How many times to redraw the matching element in modesAbridged.
		 */
		protected IntList
		modeRepeatCounts;

		protected void setRenderLimit(int limit)
		{
			// Clears and rewinds before eval, since eval only appends.
			modesAbridged.length=0;
			modeRepeatCounts.length=0;
			modeCountInds.rewind();
			modeStartInds.rewind();
			eval();
		}
		public void drawElements(GL2GL3 gl)
		{
			int batch=0;
			for(int i=0;i<modesAbridged.length;i++)
			{
				// Both buffers are positioned at the first batch of the run so the call reads
				// drawCount entries from there.
				modeCountInds.position(batch);
				modeStartInds.position(batch);
				final int drawCount = modeRepeatCounts.data[i];
				gl.glMultiDrawElements(modesAbridged.data[i], modeCountInds, GL.GL_UNSIGNED_INT, modeStartInds, drawCount);
				batch+=drawCount;
			}
		}
	}
	/**
	 * Wrapper class to reference count an instance of the actual integer ID value, which the VBO owns.
	 */
	protected static class SharedObject
	{
		/** The actual VAO/VBO value*/
		public int obj						=			-1;
		private int numUsers;
		public RangeManager outdated = new SimpleRangeManager();

		SharedObject()
		{
			// The creator counts as the first user.
			numUsers=1;
		}
		public void setOutdatedRangeManager(RangeManager man)
		{
			outdated = man;
		}
		public synchronized int increment()
		{
			numUsers++;
			return numUsers;
		}
		/**
		 * Returns the number of users after decrementing.
		 */
		public synchronized int decrementAndGet()
		{
			numUsers--;
			return numUsers;
		}
	}

}
