/*
 * A hex-textured variant of the curse cylinder whose model fades to transparent at top and bottom
 * around the opaque colour. Render shifts the texture vertically by the cylinder's world height,
 * wrapped to one tile, inside a matrix push and pop around the parent's drawing, so the grid stays
 * fixed in space as the cylinder moves.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.HPRF;

import util.V3D;

public class BlockingHexCurseCylinder extends BlockingCurseCylinder {

	public BlockingHexCurseCylinder(final V3D basePos, final float xScale, final float yScale, final float initialZScale, final boolean limitedBlockingHeight, final boolean internal, final boolean enabled) {
		super(basePos, xScale, yScale, initialZScale, limitedBlockingHeight, internal, enabled);
		this.tex = GFX.tex("hexGrid");
	}

	@Override
	protected HPRF genModel(final int vUpdateMode) {
		final float avgRadius = (xScale + yScale) / 2f;
		// At least 5 segments, one per 16 units of mean radius; a mean radius of 160 gives 10
		// segments and hRepeat 6.
		final int u = Math.max(5, (int) (avgRadius / 16f));
		final float hRepeat = (int) (1f + avgRadius / 32f);
		final float vRepeat = vRepeat();
		final float[][] layerColors = { GFX.alphaMult(color, 0f), color, GFX.alphaMult(color, 0f) };
		return GFX.genCylinder(vUpdateMode, GL2.GL_STATIC_DRAW, u, 1, -1, hRepeat, vRepeat, false, 0f, 0f, layerColors, toString());
	}

	private float vRepeat() {
		// Vertical repeat grows in proportion to zScale with a fixed divisor.
		return zScale / 402.12387f;
	}

	@Override
	public void render() {
		final GL2 gl = GFX.gl;
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		// Dividing pos.z by one tile height and keeping the fraction offsets the texture between 0
		// and one tile.
		gl.glTranslatef(0, -(float) ((pos.z() / (zScale / vRepeat())) % 1.0), 0f);
		gl.glMatrixMode(GL2.GL_MODELVIEW);

		super.render();

		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}

}
