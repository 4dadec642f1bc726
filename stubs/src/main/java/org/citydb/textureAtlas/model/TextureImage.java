/*
 * Stand-in for org.citydb.textureAtlas.model.TextureImage (the 3D City Database texture atlas
 * creator, which no registry serves), written from its caller graphics.GFX: an image to pack, or a
 * packed atlas page.
 */
package org.citydb.textureAtlas.model;

import java.awt.image.BufferedImage;

public class TextureImage {
	private final BufferedImage image;

	public TextureImage(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getBufferedImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}
}
