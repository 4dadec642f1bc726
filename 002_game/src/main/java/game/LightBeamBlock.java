/*
 * Draws an additively blended, textured light beam as one of three shapes: a box, a skewed
 * cylinder or a straight cylinder. The shape comes from a Type whose model is built lazily and
 * then shared by every block of that type. Orientation is held in three axis vectors, which the
 * editor interfaces hand out directly. transformationChanged marks the cached 4x4 matrix stale,
 * and validateTransformationMatrix rebuilds it before each render. Render combines that matrix
 * with per-axis scaling, puts the optional gel texture on unit 0 and the beam texture on unit 1,
 * and fades alpha by how closely the camera's x axis lines up with the beam's z axis.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import mechanics.PN;
import mechanics.editor.Colorable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.V3D;

public class LightBeamBlock extends Entity implements Scaleable, FreeRotateable, Colorable, Texturable.TextureRepeatable {
    public float zScale;

    private V3D x;
    private V3D y;
    private V3D z;

    /**
     * Each constant builds its own mesh in genModel, and getModel keeps it in that constant's
     * field, so a shape's model is created once, on the first render that needs it.
     */
    public static enum Type {
        BLOCK {
            protected HPRF genModel() {
                HPRF m = GFX
                    .genHPRF(GL2.GL_STATIC_DRAW, GL2.GL_STATIC_DRAW, 5, false, false, false, true, false, true, false, "LightBeamCube");
                // The eight cube corners span -1 to 1 on each axis; the last texture pair is (1,
                // 1) at z = -1 and (1, 0) at z = 1, so it runs along the beam's length.
                m.addVertex(new VertexF(new float[] { 1, -1, -1 }, null, null, new float[] { 1, 0 }, new float[] { 1, 1 }));
                m.addVertex(new VertexF(new float[] { 1, -1, 1 }, null, null, new float[] { 1, 0 }, new float[] { 1, 0 }));
                m.addVertex(new VertexF(new float[] { -1, -1, -1 }, null, null, new float[] { 0, 0 }, new float[] { 0, 1 }));
                m.addVertex(new VertexF(new float[] { -1, -1, 1 }, null, null, new float[] { 0, 0 }, new float[] { 0, 0 }));
                m.addVertex(new VertexF(new float[] { -1, 1, -1 }, null, null, new float[] { 0, 1 }, new float[] { 0, 1 }));
                m.addVertex(new VertexF(new float[] { -1, 1, 1 }, null, null, new float[] { 0, 1 }, new float[] { 0, 0 }));
                m.addVertex(new VertexF(new float[] { 1, 1, -1 }, null, null, new float[] { 1, 1 }, new float[] { 1, 1 }));
                m.addVertex(new VertexF(new float[] { 1, 1, 1 }, null, null, new float[] { 1, 1 }, new float[] { 1, 0 }));
                // The pairs (1,0), (3,2), (5,4), (7,6) are the four vertical edges at corners
                // (1,-1), (-1,-1), (-1,1), (1,1), each as top then bottom. Repeating (1,0) at the
                // end joins the last side back to the first; the z = ±1 caps are not indexed.
                m.addIndex(1);
                m.addIndex(0);
                m.addIndex(3);
                m.addIndex(2);
                m.addIndex(5);
                m.addIndex(4);
                m.addIndex(7);
                m.addIndex(6);
                m.addIndex(1);
                m.addIndex(0);
                m.end();
                return m;
            }
        },
        SKEWED_CYLINDER {
            protected HPRF genModel() {
                HPRF m = GFX
                    .genHPRF(GL2.GL_STATIC_DRAW, GL2.GL_STATIC_DRAW, 5, false, false, false, true, false, true, false, "LightBeamSkewedCylinder");
                // There are 16 steps around the unit circle, with angle i·2π/16, and each step
                // adds a vertex at z = -1 and one at z = 0. The first texture pair maps the circle
                // onto [0,1]²; for example, i = 4 gives h ≈ 0, v = -1 and t = (0.5, 0).
                for (int i = 0; i < 16; i++) {
                    float h = (float) Math.cos(Math.PI * 2 * i / 16);
                    float v = (float) -Math.sin(Math.PI * 2 * i / 16);
                    float[] t = new float[] { (1 + h) / 2, (1 + v) / 2 };
                    // The z = -1 ring is shifted by +1 in y, which is what makes the tube lean;
                    // for i = 0 the two vertices are (1, 1, -1) and (1, 0, 0).
                    m.addVertex(new VertexF(new float[] { h, v + 1, -1 }, null, null, t, new float[] { 0.5f, 1 }));
                    m.addVertex(new VertexF(new float[] { h, v, 0 }, null, null, t, new float[] { 0.5f, 0 }));
                    // Each step indexes its z = 0 vertex, then its z = -1 vertex, and the trailing
                    // (1, 0) after the loop closes the tube.
                    m.addIndex(i * 2 + 1);
                    m.addIndex(i * 2);
                }
                m.addIndex(1);
                m.addIndex(0);
                m.end();
                return m;
            }
        },
        STRAIGHT_CYLINDER {
            protected HPRF genModel() {
                HPRF m = GFX
                    .genHPRF(GL2.GL_STATIC_DRAW, GL2.GL_STATIC_DRAW, 5, false, false, false, true, false, true, false, "LightBeamSkewedCylinder");
                for (int i = 0; i < 16; i++) {
                    float h = (float) Math.cos(Math.PI * 2 * i / 16);
                    float v = (float) -Math.sin(Math.PI * 2 * i / 16);
                    float[] t = new float[] { (1 + h) / 2, (1 + v) / 2 };
                    // Unlike SKEWED_CYLINDER, both rings are centered on the z axis, so the tube
                    // runs straight down.
                    m.addVertex(new VertexF(new float[] { h, v, -1 }, null, null, t, new float[] { 0.5f, 1 }));
                    m.addVertex(new VertexF(new float[] { h, v, 0 }, null, null, t, new float[] { 0.5f, 0 }));
                    m.addIndex(i * 2 + 1);
                    m.addIndex(i * 2);
                }
                m.addIndex(1);
                m.addIndex(0);
                m.end();
                return m;
            }
        },;
        /**
         * Stays null until the first getModel call on this constant.
         */
        private HPRF model;

        public HPRF getModel() {
            if (model == null) {
                model = genModel();
            }
            return model;
        }

        protected abstract HPRF genModel();
    }

    /**
     * Starts true, so the first validateTransformationMatrix call fills in the rotation columns.
     */
    boolean matrixOutdated = true;
    /**
     * Column-major layout as glMultMatrixf reads it: elements 0–11 hold the three axis columns and
     * 12–14 hold the translation.
     */
    float[] transformationMatrix = new float[16];

    final Type type;

    Tex beamTex;
    /**
     * Set by setRepeat and returned by the getters; the slot argument is ignored because there is
     * only one slot.
     */
    float hRepeat = 0;
    float vRepeat = 0;

    /**
     * xScale and yScale are assigned without being declared here, so they come from Entity, while
     * zScale is this class's own field. The axes are cloned so that rotating one block never
     * alters the shared V3D.X, Y and Z.
     */
    public LightBeamBlock(V3D pos, @PN("type") Type type, @PN("xScale") float xScale,
            @PN("yScale") float yScale, @PN("zScale") float zScale) {
        super(pos, 256);
        this.type = type;

        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = zScale;
        this.x = V3D.X.clone();
        this.y = V3D.Y.clone();
        this.z = V3D.Z.clone();
        this.color = GFX.GRAY;
        this.beamTex = GFX.tex("beam");
    }

    public LightBeamBlock(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale,
            @PN("zScale") float zScale) {
        this(pos, Type.BLOCK, xScale, yScale, zScale);
    }

    public LightBeamBlock(V3D pos, @PN("scale") float scale) {
        this(pos, scale, scale, scale);
    }

    /**
     * Goes through the constructor chain: a position alone gives a BLOCK scaled 32 on all three
     * axes.
     */
    public LightBeamBlock(V3D pos) {
        this(pos, 32);
    }

    /**
     * The rotation columns are rebuilt only while matrixOutdated is set. Translation depends on
     * speed: a stationary block writes pos during that rebuild, while a moving block
     * re-interpolates every call between lastPos and pos. For example, with interp() = 0.25,
     * lastPos.x = 0 and pos.x = 8, element 12 becomes 2.
     */
    private void validateTransformationMatrix() {
        if (matrixOutdated) {
            // Non-standard orientation: the model's x axis follows -y, its y axis follows x
            transformationMatrix[0] = (float) -y.p[0];
            transformationMatrix[1] = (float) -y.p[1];
            transformationMatrix[2] = (float) -y.p[2];
            transformationMatrix[3] = 0;
            transformationMatrix[4] = (float) x.p[0];
            transformationMatrix[5] = (float) x.p[1];
            transformationMatrix[6] = (float) x.p[2];
            transformationMatrix[7] = 0;
            transformationMatrix[8] = (float) z.p[0];
            transformationMatrix[9] = (float) z.p[1];
            transformationMatrix[10] = (float) z.p[2];
            transformationMatrix[11] = 0;

            if (speed.isZero()) {
                transformationMatrix[12] = (float) pos.x();
                transformationMatrix[13] = (float) pos.y();
                transformationMatrix[14] = (float) pos.z();
            }
            transformationMatrix[15] = 1;
            matrixOutdated = false;
        }
        // This runs even when the matrix was not stale, because interpolation changes from frame
        // to frame.
        if (!speed.isZero()) {
            float f = gameState.interp();
            transformationMatrix[12] = (float) (lastPos.x() * (1 - f) + pos.x() * f);
            transformationMatrix[13] = (float) (lastPos.y() * (1 - f) + pos.y() * f);
            transformationMatrix[14] = (float) (lastPos.z() * (1 - f) + pos.z() * f);
        }
    }

    @Override
    public void render() {
        validateTransformationMatrix();
        GL2 gl = GFX.gl;
        BlendMode.ADD.set();
        // Fade factor: a positive dot product maps to 0.1 + 0.9·f, so f = 1 gives full alpha and f
        // = 0.5 gives 0.55. A non-positive one maps to 0.1 + 0.1·f, so f = 0 keeps a 0.1 floor and
        // f = -1 gives 0.
        float f = (float) Camera.me.x.dot(z);
        if (f > 0) {
            f = .1f + f * .9f;
        } else {
            f = .1f + f * .1f;
        }

        gl.glColor4f(color[0], color[1], color[2], color[3] * f);
        gl.glPushMatrix();

        gl.glMultMatrixf(transformationMatrix, 0);

        // yScale and xScale are swapped because the matrix sends model x along -y and model y
        // along x; the model's x extent therefore has to follow yScale.
        gl.glScaled(yScale, xScale, zScale);
        gl.glDisable(GL2.GL_LIGHTING);
        // The gel frame may be null (allowTextureNull returns true). In that case "white16" fills
        // unit 0 so the modulate on unit 1 still has an input; image is cast to int as the
        // sub-image index.
        if (tex != null) {
            tex.enable((int) image);
        } else {
            GFX.tex("white16").enable(0);
        }
        // Enable the beam texture
        gl.glActiveTexture(GL2.GL_TEXTURE1);
        // Modulate multiplies the beam texture with the unit 0 result, so the gel tints the beam.
        gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
        beamTex.enable(0);
        type.getModel().render();
        // Teardown runs in reverse of setup: unit 1 is cleared while it is still active, then unit
        // 0 is made active again and cleared, before lighting and normal blending are restored.
        GFX.texDisable();
        gl.glActiveTexture(GL2.GL_TEXTURE0);
        GFX.texDisable();
        gl.glEnable(GL2.GL_LIGHTING);
        BlendMode.NORMAL.set();

        gl.glPopMatrix();
    }

    @Override
    public void step() {
        super.step();
    }

    /**
     * The matrix is not marked stale because scale is applied separately through glScaled in
     * render.
     */
    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = zScale;
    }

    @Override
    public float getZScale() {
        return zScale;
    }

    @Override
    public void transformationChanged(byte mask) {
        if ((mask & 4) != 0 || (mask & 1) != 0) {
            matrixOutdated = true;
        }
    }

    @Override
    public void forceEagerEvaluation() {
        validateTransformationMatrix();
    }

    @Override
    public V3D getXVector() {
        return x;
    }

    @Override
    public V3D getYVector() {
        return y;
    }

    @Override
    public V3D getZVector() {
        return z;
    }

    @Override
    public void setTexture(int slot, Tex newTexture, int subImage) {
        tex = newTexture;
        image = subImage;
    }

    @Override
    public Tex getTexture(int slot) {
        return tex;
    }

    @Override
    public int getSubImage(int slot) {
        return (int) image;
    }

    @Override
    public boolean allowTextureNull(int slot) {
        return true;
    }

    @Override
    public String getTextureDescription(int slot) {
        return "Gel Frame";
    }

    @Override
    public int getNumTextureSlots() {
        return 1;
    }

    @Override
    public String getTextureFilter() {
        return null;
    }

    @Override
    public void setRepeat(int slot, float hRepeat, float vRepeat) {
        this.hRepeat = hRepeat;
        this.vRepeat = vRepeat;
    }

    @Override
    public float getHRepeat(int slot) {
        return hRepeat;
    }

    @Override
    public float getVRepeat(int slot) {
        return vRepeat;
    }
}
