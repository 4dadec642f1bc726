package game.esoteric;

import com.jogamp.opengl.GL2;

import game.environment.RotateableWater;

import graphics.GFX;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Linkable;

import util.V3D;

/**
 * A trigger bitmap that can only be linked to by {@link game.environment.RotateableWater} instances and whose
 * bitmap can be projected onto the surface of such a water as a mask.
 */
public class BitmapHoleForRotateableWater extends TriggerBitmap {

    public BitmapHoleForRotateableWater(V3D pos,
        @SP.NonNull @PN("bitmap") @SP.FileList(folder = "res/bitmaps", modeMask = 5) String bitmap,
        @PN("Scale") float scale) {
        super(pos, bitmap, scale, 0);
        // Drawn at the far end of the depth range, with the maximum value a 16-bit unsigned depth
        // allows.
        setDepth(65535);
    }

    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        // The z scale is forced to 0, keeping the bitmap flat regardless of the requested scale.
        super.setScale(xScale, yScale, 0);
    }

    @Override
    public boolean acceptLink(Linkable source) {
        if (source instanceof RotateableWater)
            return true;
        else
            throw new IllegalArgumentException(this + " can only be linked to by "
                + RotateableWater.class.getSimpleName() + " objects.");
    }


    public boolean touches(double x, double y) {
        // The point is tested at this bitmap's own height, so only x and y decide the result.
        return super.isInRange(new V3D(x, y, pos.z()), (short) 0);
    }

    /**
     * Renders the bitmap as a quad whose corners are placed on the surface height of the given water.
     */
    public void renderProjectedMask(RotateableWater w) {
        GL2 gl = GFX.gl;

        validateAndBindTexture();

        // The bitmap can occupy only part of a larger texture; e.g. 100 pixels in a 128-wide
        // texture gives tx 0.78125.
        float tx = bitmapWidth / (float)bitmapTextureWidth;
        float ty = bitmapHeight / (float)bitmapTextureHeight;

        // Half extents in world units; e.g. a 64-pixel bitmap at scale 2 spans 64 units on each
        // side of pos.
        double h = 0.5 * xScale * bitmapWidth;
        double v = 0.5 * yScale * bitmapHeight;

        V3D p00 = pos.clone().add(-h, -v, 0);
        // Each corner takes the water's height at its own x/y, so the quad follows a tilted
        // surface.
        p00.z(w.getHeight(p00.x(), p00.y()));
        V3D p01 = pos.clone().add(-h, v, 0);
        p01.z(w.getHeight(p01.x(), p01.y()));
        V3D p10 = pos.clone().add(h, -v, 0);
        p10.z(w.getHeight(p10.x(), p10.y()));
        V3D p11 = pos.clone().add(h, v, 0);
        p11.z(w.getHeight(p11.x(), p11.y()));

        // Corner order p01, p11, p00, p10 forms two triangles covering the quad, with texture v
        // matching the y direction.
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        gl.glTexCoord2f(0, ty);
        gl.glVertex3dv(p01.p, 0);

        gl.glTexCoord2f(tx, ty);
        gl.glVertex3dv(p11.p, 0);

        gl.glTexCoord2f(0, 0);
        gl.glVertex3dv(p00.p, 0);

        gl.glTexCoord2f(tx, 0);
        gl.glVertex3dv(p10.p, 0);

        gl.glEnd();

        GFX.texDisable();
    }
}
