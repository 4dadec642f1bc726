package game;

import graphics.GFX;
import graphics.Tex;

import util.V3D;

/**
 * The BlobX variant of BlobU.
 * @see BlobU
 */
public class BlobXU extends BlobU {
	
	Tex tex2;
	float[] color2;
	
	/**
	 * Creates a new BlobXU.
	 */
	public BlobXU(V3D p) {
		super(p);
		// Only the sprite and colours change. Water tracking and depth come from BlobU.
		tex = GFX.spr("blobX");
		tex2 = GFX.tex("alphaCircle64premul");
		image = getID()%tex.length;
		color = BlobX.PRIMARY_COLOR;
		color2 = BlobX.SECONDARY_COLOR;
	}

	@Override
	protected void collect() {
		Blob.blobXCollectFX(this, Player.me);
	}

	/**
	 * Every BlobXU is worth 10.
	 */
	@Override
	public int getValue() {
		// Matches BlobX, so the counter rises by 10 on collection.
		return 10;
	}
	
	@Override
	public void render() {
		super.render();
	}
}
