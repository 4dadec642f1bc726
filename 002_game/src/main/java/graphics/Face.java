/*
 * Holds one face's vertex, normal, color and texture-coordinate arrays, all starting as null.
 */
package graphics;

public class Face {
	public float[][] vertices;
	public float[][] normals;
	public float[][] colors;
	public float[][] texCoords;
	
	public Face() {
		vertices = null;
		normals = null;
		colors = null;
		texCoords = null;
	}
	
}
