/*
 * Compiles float vertex data and an index array into one OpenGL display list by replaying every
 * indexed vertex through immediate-mode calls, then draws it with glCallList. Layout counts and
 * offsets come from HPRF; the index array is walked in runs that each carry their own primitive
 * mode, optionally cut short by a render limit. A DisplayListRangeManager acts as both vertex and
 * index tracker unless others are installed, and any pending mark makes render recompile the whole
 * list first.
 */
package graphics;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import util.RangeManager;

public class DLF extends HPRF {
	
	/**
	 * Display list name; -1 means none is held, which dispose and finalize test before releasing
	 * it.
	 */
	int list = -1;
	/**
	 * Its empty flag starts false, so a new instance counts as outdated and the first render
	 * compiles the list.
	 */
	private DisplayListRangeManager outdated = new DisplayListRangeManager();
	/**
	 * Both trackers start as the same object, so an insert into either sets one shared flag; there
	 * is no partial update, and any mark means a full rebuild.
	 */
	private RangeManager vOutdated = outdated;
	private RangeManager iOutdated = outdated;
	
	/**
	 * Copies every component count from dataSrc and sets both build modes to 3, so endImpl takes
	 * dataSrc's vData and iData; only face mode and name differ.
	 */
	public DLF(DLF dataSrc, int faceMode, String name) {
		super(name, faceMode, dataSrc.numVertexComponents, dataSrc.useNormal,
				dataSrc.numColorComponents, dataSrc.numTexCoordComponents,
				dataSrc.numTexCoordComponents2);
		this.dataSrc = dataSrc;
		iBuildMode = 3;
		vBuildMode = 3;
	}
	
	/**
	 * Counts are cast to byte, so each must stay within 0..127 to keep its value.
	 */
	DLF(String name, int faceMode, int vertexComponents,
			boolean hasNormal, int colorComponents,
			int texCoordComponents, int texCoord2Components) {
		super(name, faceMode, (byte)vertexComponents, hasNormal,
				(byte)colorComponents, (byte)texCoordComponents,
				(byte)texCoord2Components);
	}
	
	DLF(int faceMode, boolean hasNormal, boolean hasColor, boolean hasAlpha,
			boolean hasTextureCoordinate, boolean has3DTextureCoordinate,
			boolean hasTextureCoordinate2, boolean has3DTextureCoordinate2,
			String name) {
		// Color is 4 with alpha, 3 without, and 0 when hasColor is false whatever hasAlpha says; a
		// texture set is 3 if 3D, else 2, or 0 when absent.
		this(name, faceMode, 3, hasNormal, hasColor ? hasAlpha ? 4 : 3 : 0,
				hasTextureCoordinate ? has3DTextureCoordinate ? 3 : 2 : 0,
				hasTextureCoordinate2 ? has3DTextureCoordinate2 ? 3 : 2 : 0);
	}
	
	protected void endImpl() {
		if (vBuildMode == 3)
			setPrepackedVData(dataSrc.vData);
		if (iBuildMode == 3)
			setPrepackedIData(dataSrc.iData);
		// The display list can only be compiled while the GL context is current
		if (GFX.gl.getContext().isCurrent()) {
			genList();
		}
	}
	
	/**
	 * GL_COMPILE records the calls without drawing, so nothing appears until render calls the
	 * list.
	 */
	private void genList() {
		GL2 gl = GFX.gl;
		if (list != 0) gl.glDeleteLists(list, 1);
		list = gl.glGenLists(1);
		gl.glNewList(list, GL2.GL_COMPILE);
		int start, end = 0, vIndex;
		int currentFaceMode;
		// End indices are exclusive positions in iData, each run starting where the last ended.
		// Example: ends 6 and 10 give runs 0..5 and 6..9; renderLimit 8 cuts the second to 6..7,
		// and limit 6 stops before it.
		for (int i = 0; i < faceModeEndIndices.size(); i++) {
			currentFaceMode = faceModes.get(i);
			start = end;
			end = faceModeEndIndices.get(i).intValue();
			if (renderLimit != -1) {
				if (start >= renderLimit) break;
				end = Math.min(end, renderLimit);
			}
			gl.glBegin(currentFaceMode);
			for (int j = start; j < end; j++) {
				// Each attribute sits at vertexStride * vIndex plus its pointer, e.g. stride 8,
				// vIndex 3, normalPointer 3 reads offset 27; attributes precede glVertex because
				// the vertex call emits the values current at that moment.
				vIndex = iData[j];
				if (useNormal)
					gl.glNormal3fv(vData, vertexStride * vIndex + normalPointer);
				if (numColorComponents > 0)
					if (numColorComponents > 3)
						gl.glColor4fv(vData, vertexStride * vIndex + colorPointer);
					else
						gl.glColor3fv(vData, vertexStride * vIndex + colorPointer);
				if (numTexCoordComponents > 0) {
					// A count above 3 sends glTexCoord4fv; lower counts send the matching
					// smaller call for the same vertex.
					if (numTexCoordComponents > 3)
						gl.glTexCoord4fv(vData, vertexStride * vIndex + texCoordPointer);
					else if (numTexCoordComponents == 3)
						gl.glTexCoord3fv(vData, vertexStride * vIndex + texCoordPointer);
					else if (numTexCoordComponents == 2)
						gl.glTexCoord2fv(vData, vertexStride * vIndex + texCoordPointer);
					else
						gl.glTexCoord1fv(vData, vertexStride * vIndex + texCoordPointer);
				}
				if (numTexCoordComponents2 > 0) {
					// With duplication the second set also goes to unit 3 and the first set to
					// unit 2, besides unit 1 below and the glTexCoord call above, which feeds unit
					// 0.
					if (useTexCoordDuplication) {
						if (numTexCoordComponents2 > 3)
							gl.glMultiTexCoord4fv(GL.GL_TEXTURE3, vData, vertexStride * vIndex + texCoordPointer2);
						else if (numTexCoordComponents2 == 3)
							gl.glMultiTexCoord3fv(GL.GL_TEXTURE3, vData, vertexStride * vIndex + texCoordPointer2);
						else if (numTexCoordComponents2 == 2)
							gl.glMultiTexCoord2fv(GL.GL_TEXTURE3, vData, vertexStride * vIndex + texCoordPointer2);
						else
							gl.glMultiTexCoord1fv(GL.GL_TEXTURE3, vData, vertexStride * vIndex + texCoordPointer2);
						if (numTexCoordComponents > 3)
							gl.glMultiTexCoord4fv(GL.GL_TEXTURE2, vData, vertexStride * vIndex + texCoordPointer);
						else if (numTexCoordComponents == 3)
							gl.glMultiTexCoord3fv(GL.GL_TEXTURE2, vData, vertexStride * vIndex + texCoordPointer);
						else if (numTexCoordComponents == 2)
							gl.glMultiTexCoord2fv(GL.GL_TEXTURE2, vData, vertexStride * vIndex + texCoordPointer);
						else
							gl.glMultiTexCoord1fv(GL.GL_TEXTURE2, vData, vertexStride * vIndex + texCoordPointer);
					}
					if (numTexCoordComponents2 > 3)
						gl.glMultiTexCoord4fv(GL.GL_TEXTURE1, vData, vertexStride * vIndex + texCoordPointer2);
					else if (numTexCoordComponents2 == 3)
						gl.glMultiTexCoord3fv(GL.GL_TEXTURE1, vData, vertexStride * vIndex + texCoordPointer2);
					else if (numTexCoordComponents2 == 2)
						gl.glMultiTexCoord2fv(GL.GL_TEXTURE1, vData, vertexStride * vIndex + texCoordPointer2);
					else
						gl.glMultiTexCoord1fv(GL.GL_TEXTURE1, vData, vertexStride * vIndex + texCoordPointer2);
				}
				if (numVertexComponents > 3)
					gl.glVertex4fv(vData, vertexStride * vIndex + vertexPointer);
				else if (numVertexComponents == 3)
					gl.glVertex3fv(vData, vertexStride * vIndex + vertexPointer);
				else
					gl.glVertex2fv(vData, vertexStride * vIndex + vertexPointer);
			}
			gl.glEnd();
		}
		gl.glEndList();
		
		// Whatever trackers are installed get cleared, so nothing is pending until a new change
		// arrives.
		vOutdated.clear();
		iOutdated.clear();
		outdated.empty = true;
		
	}
	
	public void forceEagerEvaluation() {
		// DisplayListRangeManager.isEmpty returns its flag, so false there means outdated.
		if (!outdated.empty || !vOutdated.isEmpty() || !iOutdated.isEmpty())
			genList();
	}
	
	public void render() {
		forceEagerEvaluation();
		GFX.gl.glCallList(list);
	}
	
	public void dispose(GL2 gl) {
		if (list != -1) {
			gl.glDeleteLists(list, 1);
			list = -1;
		}
	}
	
	/**
	 * Finalizers run on the finalizer thread, so the name is queued with GFX instead of deleted
	 * through a GL call here.
	 */
	public void finalize() {
		if (list != -1) {
			GFX.enqueueListDeletion(list, "Finalize " + this.toString());
		}
	}
	
	public void setRenderLimit(int limit) {
		// Only a changed value marks the list outdated, so repeating the same limit costs no
		// recompile; -1 means no limit.
		if (limit != this.renderLimit) {
			this.renderLimit = limit;
			outdated.empty = false;
		}
	}
	
	public void setTexCoordDuplication(boolean enable) {
		if (enable != useTexCoordDuplication) {
			useTexCoordDuplication = enable;
			outdated.empty = false;
		}
	}
	
	@Override
	public void setVOutdatedRangeManager(RangeManager vMan) {
		// The replacement covers the vertex side only; outdated still carries the render-limit and
		// duplication marks and is still checked.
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
