package graphics;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import java.util.ArrayList;

/**
 * Records glBegin-style vertex calls. Like immediate mode, each glVertex call takes the current
 * colour and texture coordinates; those start as white and 0. {@link #end()} draws the recorded
 * primitive at once, {@link #endAndGetModel()} builds it into an HPRF to be rendered later.
 * <p>
 * The flags say which attributes the vertices carry, in the order of
 * {@link GFX#genHPRF(int, int, int, boolean, boolean, boolean, boolean, boolean, boolean, boolean, String)}:
 * normal, colour, colour alpha, texture coordinates, 3-component texture coordinates, and for the
 * second texture unit texture coordinates and 3-component texture coordinates. Calls for an
 * attribute the wrapper does not carry are ignored. No normal call exists, so a wrapper with
 * normals gives every vertex (0, 0, 1).
 */
public class ImmediateModeWrapper {
	/**
	 * Shared by every vertex rather than copied.
	 */
	private static final float[] NORMAL = {0, 0, 1};
	
	private final int faceMode;
	private final boolean useNormal, useColor, useAlpha;
	private final boolean useTexCoord, use3DTexCoord, useTexCoord2, use3DTexCoord2;
	
	private final float[] color = {1, 1, 1, 1};
	/**
	 * The third component stays 0, because only 2-component calls write these arrays.
	 */
	private final float[] texCoord = new float[3];
	private final float[] texCoord2 = new float[3];
	private final ArrayList<VertexF> vertices = new ArrayList<VertexF>();
	
	public ImmediateModeWrapper(int faceMode, boolean useNormal, boolean useColor, boolean useAlpha,
			boolean useTexCoord, boolean use3DTexCoord) {
		this(faceMode, useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord, false, false);
	}
	
	public ImmediateModeWrapper(int faceMode, boolean useNormal, boolean useColor, boolean useAlpha,
			boolean useTexCoord, boolean use3DTexCoord,
			boolean useTexCoord2, boolean use3DTexCoord2) {
		this.faceMode = faceMode;
		this.useNormal = useNormal;
		this.useColor = useColor;
		this.useAlpha = useAlpha;
		this.useTexCoord = useTexCoord;
		this.use3DTexCoord = use3DTexCoord;
		this.useTexCoord2 = useTexCoord2;
		this.use3DTexCoord2 = use3DTexCoord2;
	}
	
	public void glVertex2f(float x, float y) {
		glVertex3d(x, y, 0);
	}
	
	public void glVertex2d(double x, double y) {
		glVertex3d(x, y, 0);
	}
	
	public void glVertex3d(double x, double y, double z) {
		// Colour and texture arrays are copied for each vertex, since later calls overwrite the
		// current ones in place.
		vertices.add(new VertexF(
				new float[]{(float)x, (float)y, (float)z},
				useNormal ? NORMAL : null,
				useColor ? (useAlpha ? color.clone() : new float[]{color[0], color[1], color[2]})
						: null,
				useTexCoord ? texCoord.clone() : null,
				useTexCoord2 ? texCoord2.clone() : null));
	}
	
	public void glTexCoord2f(float s, float t) {
		texCoord[0] = s;
		texCoord[1] = t;
	}
	
	public void glTexCoord2d(double s, double t) {
		glTexCoord2f((float)s, (float)t);
	}
	
	/**
	 * @param unit -- The texture unit, either as an index (0, 1) or as GL_TEXTURE0, GL_TEXTURE1.
	 */
	public void glMultiTexCoord2f(int unit, float s, float t) {
		// GL_TEXTURE0 and GL_TEXTURE1 map to 0 and 1, and indices below GL_TEXTURE0 are left as
		// they are. Any unit other than 0 writes the second set.
		if (unit >= GL.GL_TEXTURE0) unit -= GL.GL_TEXTURE0;
		float[] dst = unit == 0 ? texCoord : texCoord2;
		dst[0] = s;
		dst[1] = t;
	}
	
	public void glMultiTexCoord2d(int unit, double s, double t) {
		glMultiTexCoord2f(unit, (float)s, (float)t);
	}
	
	public void glColor4f(float r, float g, float b, float a) {
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
	}
	
	public void glColor4fv(float[] c, int offset) {
		glColor4f(c[offset], c[offset+1], c[offset+2], c[offset+3]);
	}
	
	/** Draws the recorded primitive now, in the current GL state. */
	public void end() {
		GL2 gl = GFX.gl;
		gl.glBegin(faceMode);
		for (VertexF v : vertices) {
			if (useNormal) gl.glNormal3fv(v.normal, 0);
			if (useColor) {
				if (useAlpha) gl.glColor4fv(v.color, 0);
				else gl.glColor3fv(v.color, 0);
			}
			if (useTexCoord) {
				if (use3DTexCoord) gl.glMultiTexCoord3fv(GL.GL_TEXTURE0, v.texCoord, 0);
				else gl.glMultiTexCoord2fv(GL.GL_TEXTURE0, v.texCoord, 0);
			}
			if (useTexCoord2) {
				if (use3DTexCoord2) gl.glMultiTexCoord3fv(GL.GL_TEXTURE1, v.texCoord2, 0);
				else gl.glMultiTexCoord2fv(GL.GL_TEXTURE1, v.texCoord2, 0);
			}
			gl.glVertex3fv(v.vertex, 0);
		}
		gl.glEnd();
		// Clearing lets the wrapper record the next primitive. Colour and texture coordinates
		// carry over.
		vertices.clear();
	}
	
	/** Builds the recorded primitive into a static HPRF, one index per vertex in call order. */
	public HPRF endAndGetModel() {
		HPRF model = GFX.genHPRF(GL.GL_STATIC_DRAW, GL.GL_STATIC_DRAW, faceMode,
				useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord,
				useTexCoord2, use3DTexCoord2, "ImmediateModeWrapper");
		for (int i = 0; i < vertices.size(); i++) {
			model.addVertex(vertices.get(i));
			// One index per vertex, so no vertices are shared, even where positions repeat.
			model.addIndex(i);
		}
		model.end();
		vertices.clear();
		return model;
	}
}
