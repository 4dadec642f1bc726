/*
 * Collects screen-space sprite quads into triangle buffers keyed by GL texture ID, with -1 for
 * untextured quads, and draws them all in one pass. put3D projects a world position and linearizes
 * its depth, the middle putSprite derives the perspective scale, and the last putSprite builds the
 * rotated quad; putQuadW takes four corners already placed. render draws each non-empty buffer
 * with premultiplied blending and then clears it, so callers must refill the buffers every frame.
 * The static me field points to the most recently constructed instance.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.AtlasSprite;
import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;
import graphics.TriangleBuffer;

import java.util.LinkedHashMap;
import java.util.Map;

import main.Scene;

import util.Compass;
import util.V3D;
import util.V3F;

public class PointSpriteRenderer extends Entity{
	public static PointSpriteRenderer me;
	
	/**
	 * Buffers are never removed and LinkedHashMap keeps insertion order, so draw order follows the
	 * order in which textures were first used.
	 */
	private LinkedHashMap<Integer, TriangleBuffer> spriteBuffers;
	
	public PointSpriteRenderer() {
		super(new V3D(), -2147483637);
		me = this;
		isPermanent = true;
		spriteBuffers = new LinkedHashMap<Integer, TriangleBuffer>();
	}
	
	public void render() {
		BlendMode.PREMULTIPLIED.set();
		// pTex starts at -1, so texturing counts as off before the first buffer; GL_TEXTURE_2D is
		// toggled only when a buffer switches between textured and untextured.
		int tex, pTex = -1;
		for(Map.Entry<Integer, TriangleBuffer> e : spriteBuffers.entrySet()){
			if (!e.getValue().isEmpty()){
				tex = e.getKey(); //texture ID
				//set texturing state, binding the sprite if valid
				if (tex==-1){ //no sprite
					if (pTex!=-1) GFX.texDisable();
				} else {
					if (pTex==-1) GFX.gl.glEnable(GL2.GL_TEXTURE_2D);
					GFX.gl.glBindTexture(GL2.GL_TEXTURE_2D, tex);
				}
				e.getValue().render();
				// Clearing right after drawing empties every buffer for the next frame while
				// keeping its map entry.
				e.getValue().clear();
				pTex = tex; //record texture state 
			}
		}
		if (pTex!=-1) GFX.texDisable(); //no sprite
		BlendMode.NORMAL.set();
	}
	
	/** map 3D coordinate to 2D plane with correct perspective, scale*/
	public void put3D(V3D position, float zBufferOffset, Tex sprite, int image, float[] color, Compass orientation, float xScale, float yScale, float angle) {
		V3D windowPos = new V3D();
		Scene.particlePosition(position, windowPos, zBufferOffset);
		double linearDepth = Scene.linearizeDepth((float)windowPos.p[2]);
		putSprite(windowPos, linearDepth, sprite, image, color, orientation, xScale, yScale, angle);
	}
	/** after perspective, scale calculation*/
	public void putSprite(V3D windowPos, double linearDepth, Tex sprite, int image, float[] color, Compass orientation, float xScale, float yScale, float angle) {
		float scale = Scene.particleScaleLinear(linearDepth);
		putSprite(windowPos, linearDepth, scale, sprite, image, color, orientation, xScale, yScale, angle);
	}
	/** use a calculated scale*/
	public void putSprite(V3D windowPos, double linearDepth, float projScale, Tex sprite, int image, float[] color, Compass orientation, float xScale, float yScale, float angle) {
		int tx = Scene.width;
		int ty = Scene.height;
		// The quad is kept only if its linear depth exceeds 1 and its window depth lies between
		// 0.5 and 1, and only within a one-screen margin on three sides. For example, with a width
		// of 800, x must be below 1600.
		if (		linearDepth > 1
				&&	windowPos.p[2] < 1
				&&	windowPos.p[2] > .5
				&&	windowPos.p[1] >= -ty
				&&	windowPos.p[0] < Scene.width + tx
				&&	windowPos.p[1] < Scene.height + ty){
			
				TriangleBuffer buf = getBuffer(sprite, image);
				V3D p = new V3D();
				float[] t00 = new float[2];
				float[] t10 = new float[2];
				float[] t01 = new float[2];
				float[] t11 = new float[2];
				int width, height;
				V3F lt;
				// With no sprite, the quad is 2 by 2 with its origin at the centre and all texture
				// coordinates left at zero.
				if (sprite == null) {
					width = 2;
					height = 2;
					lt = new V3F(1f, 1f, 0);
				} else {
					width = sprite.width;
					height = sprite.height;
					
					lt = sprite.getOrigin(orientation.ordinal());
					// Atlas sprites use the bounds of the chosen sub-image, while other sprites
					// map the full texture scaled by xMult and yMult.
					if (sprite instanceof AtlasSprite){
						AtlasSprite.SubImage subImg = ((AtlasSprite)sprite).subImages[image];
						t00[0] = subImg.tx0; t00[1] = subImg.ty0;
						t10[0] = subImg.tx1; t10[1] = subImg.ty0;
						t01[0] = subImg.tx0; t01[1] = subImg.ty1;
						t11[0] = subImg.tx1; t11[1] = subImg.ty1;
					} else {
						t00[0] = 0; t00[1] = 0;
						t10[0] = sprite.xMult; t10[1] = 0;
						t01[0] = 0; t01[1] = sprite.yMult;
						t11[0] = sprite.xMult; t11[1] = sprite.yMult;
					}
				}
				// r and b are the distances from the origin to the right and bottom edges; with a
				// width of 16 and an origin x of 4, r is 12.
				float r = width - lt.p[0];
				float b = height - lt.p[1];
				// (h1, v1) is the x axis rotated by angle, and (h2, v2) is perpendicular to it. At
				// angle 0 this gives h1 = 1, v1 = 0, h2 = 0 and v2 = yScale*projScale before the x
				// scaling is applied.
				float h1 = (float) Math.cos(angle);
				float v1 = (float) -Math.sin(angle);
				//the second vector is the first rotated by 90 degrees
				float h2 = -v1*yScale*projScale;
				float v2 = h1   *yScale*projScale;
				h1 *= xScale*projScale;
				v1 *= xScale*projScale;

				// Maps window depth 0..1 to 1..-1; for example, 0.75 becomes -0.5.
				double z = 1 - 2*windowPos.z();
				// v 0---1
				//   | / |
				//   2---3   >
				p.set(windowPos).z(z).add(-lt.p[0]*h1 - lt.p[1]*h2, -lt.p[0]*v1 - lt.p[1]*v2, 0);
				p.p[2] = 1 - 2*windowPos.z();
				// Corners lie -lt.x to r along the first axis and -lt.y to b along the second, so
				// the sprite origin lands on windowPos. The two triangles are 0-1-2 and 2-1-3 and
				// share the 1-2 diagonal.
				buf.putVertex(p, V3D.Z, color, t00);
				p.set(windowPos).z(z).add(  r*h1 - lt.p[1]*h2,   r*v1 - lt.p[1]*v2, 0);
				buf.putVertex(p, V3D.Z, color, t10);
				p.set(windowPos).z(z).add(-lt.p[0]*h1 +   b*h2, -lt.p[0]*v1 +   b*v2, 0);
				buf.putVertex(p, V3D.Z, color, t01);
				buf.putVertex(p, V3D.Z, color, t01);
				p.set(windowPos).z(z).add(  r*h1 - lt.p[1]*h2,   r*v1 - lt.p[1]*v2, 0);
				buf.putVertex(p, V3D.Z, color, t10);
				p.set(windowPos).z(z).add(  r*h1 +   b*h2,   r*v1 +   b*v2, 0);
				buf.putVertex(p, V3D.Z, color, t11);
				
		}
	}
	
	/** return the triangle buffer associated with the sprite and image,
	 * creating it if necessary*/
	private TriangleBuffer getBuffer(Tex sprite, int image) {
		// The key is the GL texture of the given image; a new buffer is created the first time a
		// key appears.
		int texture = (sprite==null) ? -1 : sprite.tex[image];
		TriangleBuffer buf = spriteBuffers.get(texture);
		if (buf == null){
			buf = new TriangleBuffer();
			spriteBuffers.put(texture, buf);
		}
		return buf;
	}

	/**
	 * Uses the same texture-coordinate choice and triangle order as putSprite, but with
	 * caller-placed corners and a separate colour per corner. With no sprite, the coordinates go
	 * to buffer -1, which render draws with texturing off.
	 */
	public void putQuadW(V3D v00, V3D v10, V3D v01, V3D v11, Tex sprite, int image, float[] c00, float[] c10, float[] c01, float[] c11) {
		TriangleBuffer buf = getBuffer(sprite, image);

		float[] t00, t10, t01, t11;
		if (sprite == null) {
			t00 = GFX.BLACK;
			t10 = GFX.BLACK;
			t01 = GFX.BLACK;
			t11 = GFX.BLACK;
		} else {
			t00 = new float[2];
			t10 = new float[2];
			t01 = new float[2];
			t11 = new float[2];
			if (sprite instanceof AtlasSprite){
				AtlasSprite.SubImage subImg = ((AtlasSprite)sprite).subImages[image];
				t00[0] = subImg.tx0; t00[1] = subImg.ty0;
				t10[0] = subImg.tx1; t10[1] = subImg.ty0;
				t01[0] = subImg.tx0; t01[1] = subImg.ty1;
				t11[0] = subImg.tx1; t11[1] = subImg.ty1;
			} else {
				t00[0] = 0; t00[1] = 0;
				t10[0] = sprite.xMult; t10[1] = 0;
				t01[0] = 0; t01[1] = sprite.yMult;
				t11[0] = sprite.xMult; t11[1] = sprite.yMult;
			}
		}

		buf.putVertex(v00, V3D.Z, c00, t00);
		buf.putVertex(v10, V3D.Z, c10, t10);
		buf.putVertex(v01, V3D.Z, c01, t01);
		buf.putVertex(v01, V3D.Z, c01, t01);
		buf.putVertex(v10, V3D.Z, c10, t10);
		buf.putVertex(v11, V3D.Z, c11, t11);
	}

}
