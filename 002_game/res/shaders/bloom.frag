#version 120
// Bloom pass, drawn into the half-size target: keeps the part of the rendered frame that is
// brighter than THRESHOLD and spreads it over a 5x5 neighbourhood of every other texel.
// combine.frag adds the result back onto the frame.
uniform sampler2D renderSampler;
// The largest texture coordinates inside the rendered part of renderSampler.
uniform vec2 maximums;
// The size of one texel of renderSampler in texture coordinates.
uniform vec2 units;

const float THRESHOLD = 0.6;

vec3 bright(vec2 tc)
{
	vec3 c = texture2D(renderSampler, clamp(tc, 0.5*units, maximums)).rgb;
	return max(c - THRESHOLD, 0.0)/(1.0 - THRESHOLD);
}

void main()
{
	vec2 tc = gl_TexCoord[0].st;
	vec3 sum = vec3(0.0);
	float weight = 0.0;
	for (int y = -2; y <= 2; y++)
	{
		for (int x = -2; x <= 2; x++)
		{
			float w = 1.0/float(1 + x*x + y*y);
			sum += w*bright(tc + 2.0*vec2(float(x), float(y))*units);
			weight += w;
		}
	}
	gl_FragColor = vec4(sum/weight, 1.0);
}
