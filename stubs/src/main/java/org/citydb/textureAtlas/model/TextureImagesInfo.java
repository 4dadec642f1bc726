/*
 * Stand-in for org.citydb.textureAtlas.model.TextureImagesInfo (the 3D City Database texture atlas
 * creator, which no registry serves), written from its caller graphics.GFX: the images to pack and,
 * per target, the image it uses and its texture coordinates. TextureAtlasCreator.convert rewrites
 * the three maps in place.
 */
package org.citydb.textureAtlas.model;

import java.util.HashMap;

public class TextureImagesInfo {
	private HashMap<String, TextureImage> texImages;
	private HashMap<Object, String> texCoordinates;
	private HashMap<Object, String> texImageURIs;

	/** Images by name (URI). */
	public void setTexImages(HashMap<String, TextureImage> texImages) {
		this.texImages = texImages;
	}

	/** Texture coordinates by target, as space-separated "s t" pairs with the origin at the bottom left. */
	public void setTexCoordinates(HashMap<Object, String> texCoordinates) {
		this.texCoordinates = texCoordinates;
	}

	/** The name of each target's image in texImages. */
	public void setTexImageURIs(HashMap<Object, String> texImageURIs) {
		this.texImageURIs = texImageURIs;
	}

	public HashMap<String, TextureImage> getTexImages() {
		return texImages;
	}

	public HashMap<Object, String> getTexCoordinates() {
		return texCoordinates;
	}

	public HashMap<Object, String> getTexImageURIs() {
		return texImageURIs;
	}
}
