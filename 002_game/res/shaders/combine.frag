#version 120
// Puts the post-processed frame on screen: the rendered frame (renderSampler, texture unit 0) plus
// the blurred highlights of the half-size bloom target (halfSampler, unit 1) times bloomAlpha.
// The vertex colour tints the result; its alpha is below 1 when the frame is blended over the
// previous one for motion blur.
uniform sampler2D renderSampler;
uniform sampler2D halfSampler;
uniform float bloomAlpha;
// The largest texture coordinates inside the used part of halfSampler.
uniform vec2 maximums;
// The size of one texel of halfSampler in texture coordinates.
uniform vec2 units;

vec3 glow(vec2 tc)
{
	return texture2D(halfSampler, clamp(tc, 0.5*units, maximums)).rgb;
}

void main()
{
	vec3 frame = texture2D(renderSampler, gl_TexCoord[0].st).rgb;
	// A small tent filter smooths the upscaling of the half-size target.
	vec2 tc = gl_TexCoord[1].st;
	vec3 g = 0.5*glow(tc)
		+ 0.125*(glow(tc + vec2(units.x, 0.0)) + glow(tc - vec2(units.x, 0.0))
			+ glow(tc + vec2(0.0, units.y)) + glow(tc - vec2(0.0, units.y)));
	gl_FragColor = vec4((frame + bloomAlpha*g)*gl_Color.rgb, gl_Color.a);
}
