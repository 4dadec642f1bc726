package mechanics;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.glu.GLUtessellatorCallbackAdapter;

import graphics.GFX;
import graphics.HPRF;
import graphics.VertexF;

/**
 * GLU tessellator callback that collects the tessellated polygons into one {@link HPRF}. Each
 * vertex passed to gluTessVertex must carry a {@link VertexF} with a normal as its data, and a
 * color and texture coordinate when those are used; every vertex the tessellator emits becomes a
 * new vertex of the model. Several polygons may be tessellated into the same model. The model is
 * created on the first polygon with the settings below, so they must be set before.
 */
public class HPRFTessellator extends GLUtessellatorCallbackAdapter {
	/** The model's vertex buffer update mode, e.g. GL_DYNAMIC_DRAW for vertices that change. */
	public int vUpdateMode = GL.GL_STATIC_DRAW;
	public boolean useColor = true;
	public boolean useAlpha = true;
	public boolean useTexCoord = true;

	private HPRF model = null;
	/** The face mode of the model's current sequence, or -1 before the first one. */
	private int faceMode = -1;

	@Override
	public void begin(int type) {
		if (model == null) {
			// The first polygon's type becomes the first sequence of the new model.
			model = GFX.genHPRF(vUpdateMode, type, true, useColor, useAlpha, useTexCoord, false, "Tessellated" + hashCode());
		} else if (type != GL.GL_TRIANGLES || faceMode != GL.GL_TRIANGLES) {
			// separate triangles can go on in one sequence, but each fan or strip needs its own
			model.addSequence(type);
		}
		faceMode = type;
	}

	@Override
	public void vertex(Object vertexData) {
		// GLU calls begin before any vertex, so the model exists here.
		model.addVertex((VertexF) vertexData);
		// getIndex counts vertices, so this indexes the vertex just added. Vertices are never
		// shared between indices.
		model.addIndex(model.getIndex() - 1);
	}

	/**
	 * Registering this callback makes the tessellator emit only separate triangles.
	 */
	@Override
	public void edgeFlag(boolean boundaryEdge) {
	}

	/**
	 * Makes the vertex for a new intersection point: the attributes are blended from the up to
	 * four vertices by their weights, and the normal is normalised again.
	 */
	@Override
	public void combine(double[] coords, Object[] data, float[] weight, Object[] outData) {
		float[] normal = new float[3];
		float[] color = null;
		float[] texCoord = null;
		// Fewer than four source vertices leave null entries, which are skipped.
		for (int i = 0; i < data.length && i < weight.length; i++) {
			VertexF v = (VertexF) data[i];
			if (v == null || weight[i] == 0)
				continue;
			blend(normal, v.normal, weight[i]);
			if (v.color != null)
				color = blend(color == null ? new float[v.color.length] : color, v.color, weight[i]);
			if (v.texCoord != null)
				texCoord = blend(texCoord == null ? new float[v.texCoord.length] : texCoord, v.texCoord, weight[i]);
		}
		float len = (float) Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
		// A zero normal, such as one from opposite normals cancelling, is left as zero instead of
		// becoming NaN.
		if (len != 0) {
			normal[0] /= len;
			normal[1] /= len;
			normal[2] /= len;
		}
		// The tessellator passes the vertex in outData[0] on to vertex().
		outData[0] = new VertexF(new float[] { (float) coords[0], (float) coords[1], (float) coords[2] }, normal, color,
				texCoord, null);
	}

	private static float[] blend(float[] dst, float[] src, float weight) {
		for (int i = 0; i < dst.length && i < src.length; i++)
			dst[i] += src[i] * weight;
		return dst;
	}

	@Override
	public void error(int errnum) {
		System.err.println("Warning: GLU tessellation error " + errnum + " in " + model);
	}

	/**
	 * @return the number of vertices in the model so far, which is the index the next vertex gets
	 */
	public int getIndex() {
		return model == null ? 0 : model.getIndex();
	}

	/**
	 * @return the model as built so far, not ended, so more can be added to it; null if no polygon
	 *         has been tessellated
	 */
	public HPRF getModel() {
		return model;
	}

	/**
	 * Ends the model and returns it; null if no polygon has been tessellated.
	 */
	public HPRF endAndGetModel() {
		if (model != null)
			model.end();
		return model;
	}
}
