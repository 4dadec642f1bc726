package game;

import graphics.GFX;
import graphics.Tex;

import util.Compass;
import util.V3D;

/**
 * A blob worth more than a regular one, drawn with an extra glow.
 * @see Blob
 */
public class BlobX extends Blob {
	
	public static final float[] PRIMARY_COLOR = {0.42f, 0.42f, 0.42f, 0.61f};
	public static final float[] SECONDARY_COLOR = {0.1f, 0.1f, 0.0f, 0.0f};

	Tex tex2;
	float[] color2;
	
	/**
	 * Creates a new BlobX.
	 */
	public BlobX(V3D p) {
		super(p);
		tex = GFX.spr("blobX");
		tex2 = GFX.tex("alphaCircle64premul");
		image = getID()%tex.length;
		color = PRIMARY_COLOR;
		color2 = SECONDARY_COLOR;
	}

	@Override
	protected void collect() {
		Blob.blobXCollectFX(this, Player.me);
	}

	/**
	 * Every BlobX is worth 10.
	 */
	@Override
	public int getValue() {
		// Added to the blob counter on collection, in place of a regular blob's value.
		return 10;
	}
	
	@Override
	public void render() {//draws an extra glow around the blob
		super.render();
		// The glow is drawn after the blob at 2.5 times its scale, using the premultiplied circle
		// texture.
		PointSpriteRenderer.me.put3D(iPos(), zBufferOffset, tex2, 0, color2, Compass.CENTER, xScale*2.5f, yScale*2.5f, angle);
	}
}
