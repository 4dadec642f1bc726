package graphics;

import com.jogamp.opengl.GL2;

import util.RangeManager;
import util.V3D;

public interface HPRI
{
	public void setPrepackedIData(int[] data);
	public void setRenderLimit(int limit);
	public int getRenderLimit();
	public void triangle(boolean ccw);
	public void triangle(int i1,int i2,int i3);
	public void quad(boolean cw);
	public void quad(int i1,int i2,int i3,int i4);
	public void addIndex(int index);
	public int getIndex();
	/**
	 * Sets the range manager for which data is outdated and thus needs refreshing on the next render.
	 * @param man
	 */
	public void setVOutdatedRangeManager(RangeManager man);
	public RangeManager getVOutdatedRangeManager();
	public void requestVUpdate();
	public void requestVUpdate(int from,int to);
	public void setIOutdatedRangeManager(RangeManager man);
	public RangeManager getIOutdatedRangeManager();
	public void requestIUpdate();
	public void requestIUpdate(int from,int to);
	public void addSequence(int newFaceMode);
	/**
	 * Adds a new chained mode to an already existing set of indices, if, for instance, filling with triangles vs lines.
	 * @param terminatingIndex
	 * @param newFaceMode
	 */
	public void addSequence(int terminatingIndex, int newFaceMode);
	/**
	 * May be called only once; adding data afterwards fails the build-mode assertions.
	 */
	public void end();
	public int[] getIData();
	public int[] getFaceModeEndIndices();
	public int[] getFaceModes();
	public void render();
	public void forceEagerEvaluation();
	public void dispose(GL2 gl);
	public void render(V3D center,double scale);
	public void render(V3D center,double xScalar,double yScalar,double zScalar);
	
	public int getVStride();
	public int getVertexPointer();
	public int getNormalPointer();
	public int getColorPointer();
	public int getTexCoordPointer();
	/**
	 * If true, both TU0 and TU1 will use the same colors.
	 */
	public boolean getTexCoordDuplication();
	/**
	 * If set to true, both TU0 and TU1 will use the same colors.<br>
	 * Default value is false.
	 * @param enable
	 */
	public void setTexCoordDuplication(boolean enable);

	/**
	 * Gets the name of this HPR.
	 */
	public String getName();
	/**
	 * Removes one index from the iBuffer.
	 */
	public void removeIndex();
}
