/*
 * Same display-list builder as DLF, but over short vertex data, so every attribute goes through
 * the short-array variants of the immediate-mode calls. Normals use glNormal3sv and colors
 * glColor3usv or glColor4usv, which OpenGL normalizes into the -1..1 and 0..1 ranges, while
 * texture coordinates and positions pass their short values through unscaled. The list is compiled
 * when endImpl runs with a current context or later when render finds any tracker marked;
 * rebuilding always covers the whole list, and dispose or finalize release the name.
 */
package graphics;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import util.RangeManager;

public class DLS extends HPRS {
	
	/**
	 * -1 means no list is held; dispose and finalize check it before releasing.
	 */
	int list = -1;
	/**
	 * A new manager reports outdated, so the first render compiles; it also receives the
	 * render-limit and duplication marks.
	 */
	private DisplayListRangeManager outdated = new DisplayListRangeManager();
	private RangeManager vOutdated = outdated;
	private RangeManager iOutdated = outdated;
	
	/**
	 * Build mode 3 makes endImpl reuse dataSrc's vData and iData, so this instance only changes
	 * the face mode and name.
	 */
	public DLS(DLS dataSrc, int faceMode, String name) {
		super(name, faceMode, dataSrc.numVertexComponents, dataSrc.useNormal,
				dataSrc.numColorComponents, dataSrc.numTexCoordComponents,
				dataSrc.numTexCoordComponents2);
		this.dataSrc = dataSrc;
		iBuildMode = 3;
		vBuildMode = 3;
		
	}
	
	DLS(String name, int faceMode, int vertexComponents,
			boolean hasNormal, int colorComponents,
			int texCoordComponents, int texCoord2Components) {
		super(name, faceMode, (byte)vertexComponents, hasNormal,
				(byte)colorComponents, (byte)texCoordComponents,
				(byte)texCoord2Components);
	}
	
	DLS(int faceMode, boolean hasNormal, boolean hasColor, boolean hasAlpha,
			boolean hasTextureCoordinate, boolean has3DTextureCoordinate,
			boolean hasTextureCoordinate2, boolean has3DTextureCoordinate2,
			String name) {
		// Positions always get 3 components; alpha only matters when color is present, and texture
		// sets get 3 components if 3D, 2 otherwise, 0 if absent.
		this(name, faceMode, 3, hasNormal, hasColor ? hasAlpha ? 4 : 3 : 0,
				hasTextureCoordinate ? has3DTextureCoordinate ? 3 : 2 : 0,
				hasTextureCoordinate2 ? has3DTextureCoordinate2 ? 3 : 2 : 0);
		
	}
	
	protected void endImpl() {
		if (vBuildMode == 3)
			setPrepackedVData(dataSrc.vData);
		if (iBuildMode == 3)
			setPrepackedIData(dataSrc.iData);
		// Without a current context nothing is compiled here; a later render rebuilds if a tracker
		// still reports a change.
		if (GFX.gl.getContext().isCurrent())
			genList();
	}
	
	private void genList() {
		GL2 gl = GFX.gl;
		if (list != 0) gl.glDeleteLists(list, 1);
		list = gl.glGenLists(1);
		gl.glNewList(list, GL2.GL_COMPILE);
		int start, end = 0, vIndex;
		int currentFaceMode;
		// Runs are bounded by exclusive end positions in iData; with a render limit a run is
		// truncated at it and later runs are skipped.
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
				// Offsets are counted in shorts: vertexStride * vIndex plus the attribute's
				// pointer.
				vIndex = iData[j];
				if (useNormal)
					gl.glNormal3sv(vData, vertexStride * vIndex + normalPointer);
				// More than 3 color components sends RGBA, otherwise RGB; unsigned shorts map
				// 65535 to full intensity.
				if (numColorComponents > 0)
					if (numColorComponents > 3)
						gl.glColor4usv(vData, vertexStride * vIndex + colorPointer);
					else
						gl.glColor3usv(vData, vertexStride * vIndex + colorPointer);
				if (numTexCoordComponents > 0) {
					// A count above 3 sends glTexCoord4sv; smaller counts send the matching
					// shorter call.
					if (numTexCoordComponents > 3)
						gl.glTexCoord4sv(vData, vertexStride * vIndex + texCoordPointer);
					else if (numTexCoordComponents == 3)
						gl.glTexCoord3sv(vData, vertexStride * vIndex + texCoordPointer);
					else if (numTexCoordComponents == 2)
						gl.glTexCoord2sv(vData, vertexStride * vIndex + texCoordPointer);
					else
						gl.glTexCoord1sv(vData, vertexStride * vIndex + texCoordPointer);
				}
				if (numTexCoordComponents2 > 0) {
					// Duplication adds unit 3 for the second set and unit 2 for the first set on
					// top of the unit 1 call that follows.
					if (useTexCoordDuplication) {
						if (numTexCoordComponents2 > 3)
							gl.glMultiTexCoord4sv(GL.GL_TEXTURE3, vData, vertexStride * vIndex + texCoordPointer2);
						else if (numTexCoordComponents2 == 3)
							gl.glMultiTexCoord3sv(GL.GL_TEXTURE3, vData, vertexStride * vIndex + texCoordPointer2);
						else if (numTexCoordComponents2 == 2)
							gl.glMultiTexCoord2sv(GL.GL_TEXTURE3, vData, vertexStride * vIndex + texCoordPointer2);
						else
							gl.glMultiTexCoord1sv(GL.GL_TEXTURE3, vData, vertexStride * vIndex + texCoordPointer2);
						if (numTexCoordComponents > 3)
							gl.glMultiTexCoord4sv(GL.GL_TEXTURE2, vData, vertexStride * vIndex + texCoordPointer);
						else if (numTexCoordComponents == 3)
							gl.glMultiTexCoord3sv(GL.GL_TEXTURE2, vData, vertexStride * vIndex + texCoordPointer);
						else if (numTexCoordComponents == 2)
							gl.glMultiTexCoord2sv(GL.GL_TEXTURE2, vData, vertexStride * vIndex + texCoordPointer);
						else
							gl.glMultiTexCoord1sv(GL.GL_TEXTURE2, vData, vertexStride * vIndex + texCoordPointer);
					}
					if (numTexCoordComponents2 > 3)
						gl.glMultiTexCoord4sv(GL.GL_TEXTURE1, vData, vertexStride * vIndex + texCoordPointer2);
					else if (numTexCoordComponents2 == 3)
						gl.glMultiTexCoord3sv(GL.GL_TEXTURE1, vData, vertexStride * vIndex + texCoordPointer2);
					else if (numTexCoordComponents2 == 2)
						gl.glMultiTexCoord2sv(GL.GL_TEXTURE1, vData, vertexStride * vIndex + texCoordPointer2);
					else
						gl.glMultiTexCoord1sv(GL.GL_TEXTURE1, vData, vertexStride * vIndex + texCoordPointer2);
				}
				if (numVertexComponents > 3)
					gl.glVertex4sv(vData, vertexStride * vIndex + vertexPointer);
				else if (numVertexComponents == 3)
					gl.glVertex3sv(vData, vertexStride * vIndex + vertexPointer);
				else
					gl.glVertex2sv(vData, vertexStride * vIndex + vertexPointer);
			}
			gl.glEnd();
		}
		gl.glEndList();
		
		// The local manager is cleared through clear here, which sets the same flag that
		// forceEagerEvaluation reads.
		vOutdated.clear();
		iOutdated.clear();
		outdated.clear();

	}
	
	public void forceEagerEvaluation() {
		// Any one of the three trackers reporting a change is enough to recompile everything.
		if (!outdated.isEmpty() || !vOutdated.isEmpty() || !iOutdated.isEmpty())
			genList();
	}
	
	public void render() {
		forceEagerEvaluation();
		GFX.gl.glCallList(list);
	}
	
	/**
	 * Needs the context that owns the list, passed in explicitly rather than read from GFX.
	 */
	public void dispose(GL2 gl) {
		if (list != -1) {
			gl.glDeleteLists(list, 1);
			list = -1;
		}
	}
	
	public void finalize() {
		if (list != -1) {
			GFX.enqueueListDeletion(list, "Finalize " + this.toString());
		}
	}
	
	public void setRenderLimit(int limit) {
		// Unchanged values leave the list as it is, avoiding a needless recompile.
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
	
	/**
	 * Installing a manager here detaches the vertex side from the shared default; genList clears
	 * whichever one is set.
	 */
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
