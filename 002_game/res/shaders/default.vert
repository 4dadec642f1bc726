#version 120
// Vertex shader of the post-processing programs (Scene.loadShader): the full-screen rectangle is
// drawn with the fixed-function matrices, its colour, and one texture coordinate set per texture
// unit (unit 0: the rendered frame, unit 1: the half-size bloom target in combine.frag).
void main()
{
	gl_Position = ftransform();
	gl_FrontColor = gl_Color;
	gl_TexCoord[0] = gl_MultiTexCoord0;
	gl_TexCoord[1] = gl_MultiTexCoord1;
}
