/*
 * Named pairs of OpenGL blend functions and equations, kept separate for colour and alpha, that
 * set() loads into the current GL context. The shorter constructors fill in the separate values:
 * the four-argument form reuses one factor pair for both channels, and the six-argument form
 * reuses one equation.
 */
package graphics;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES3;

import util.OwgEnum;

public class BlendMode extends OwgEnum<BlendMode>{
	/**
	 * Example, NORMAL: colour = src*srcAlpha + dst*(1-srcAlpha), while alpha = src +
	 * dst*(1-srcAlpha). MAX_RGB and MIN_RGB take the max or min for colour, where GL ignores the
	 * factors, and keep the destination alpha through factors zero and one.
	 */
	public static final BlendMode
	NORMAL = new BlendMode(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA,
			GL.GL_ONE, GL.GL_ONE_MINUS_SRC_ALPHA, GL.GL_FUNC_ADD, "Normal"),
	PREMULTIPLIED = new BlendMode(GL.GL_ONE, GL.GL_ONE_MINUS_SRC_ALPHA, GL.GL_FUNC_ADD, "Premultiplied"),
	ADD = new BlendMode(GL.GL_SRC_ALPHA, GL.GL_ONE, GL.GL_ZERO, GL.GL_ONE, GL.GL_FUNC_ADD, "Add"),
	SUBTRACT = new BlendMode(GL.GL_SRC_ALPHA, GL.GL_ONE, GL.GL_ZERO, GL.GL_ONE, GL.GL_FUNC_REVERSE_SUBTRACT, "Subtract"),
	MULTIPLY_RGB = new BlendMode(GL.GL_DST_COLOR, GL.GL_ONE_MINUS_SRC_ALPHA,
			GL.GL_ZERO, GL.GL_ONE, GL.GL_FUNC_ADD, "Multiply"),
	MULTIPLY_REVERSE_RGB = new BlendMode(GL.GL_ZERO, GL.GL_ONE_MINUS_SRC_COLOR,
			GL.GL_ZERO, GL.GL_ONE, GL.GL_FUNC_ADD, "Mult 1-Color"),
	MAX_RGB = new BlendMode(GL.GL_ONE, GL.GL_ONE, GL2ES3.GL_MAX, GL.GL_ZERO, GL.GL_ONE, GL.GL_FUNC_ADD, "Max"),
	MIN_RGB = new BlendMode(GL.GL_ONE_MINUS_SRC_ALPHA, GL.GL_ONE, GL2ES3.GL_MIN, GL.GL_ZERO, GL.GL_ONE, GL.GL_FUNC_ADD, "Min"),
	INVERT = new BlendMode(GL.GL_ONE_MINUS_DST_COLOR, GL.GL_ONE_MINUS_SRC_COLOR, GL.GL_ZERO, GL.GL_ONE,
			GL.GL_FUNC_ADD, "Invert"),
	REPLACE = new BlendMode(GL.GL_ONE, GL.GL_ZERO, GL.GL_FUNC_ADD, "Replace"),
	MULTIPLY = new BlendMode(GL.GL_ZERO, GL.GL_SRC_COLOR, GL.GL_FUNC_ADD, "Multiply All"),
	BRIGHTEN = new BlendMode(GL.GL_DST_COLOR, GL.GL_ONE, GL.GL_FUNC_ADD, "Brighten");

	private final int srcRGB, dstRGB, equationRGB, srcAlpha, dstAlpha, equationAlpha;

	public BlendMode(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha, int equation,
			String name){
		this(srcRGB, dstRGB, equation, srcAlpha, dstAlpha, equation, name);
	}

	public BlendMode(int srcRGB, int dstRGB, int equationRGB, int srcAlpha, int dstAlpha, int equationAlpha,
			String name){
		this.srcAlpha = srcAlpha;
		this.srcRGB = srcRGB;
		this.dstAlpha = dstAlpha;
		this.dstRGB = dstRGB;
		this.equationRGB = equationRGB;
		this.equationAlpha = equationAlpha;
	}

	public BlendMode(int srcFactor, int dstFactor, int equation, String name){
		this(srcFactor, dstFactor, srcFactor, dstFactor, equation, name);
	}

	/**
	 * Only factors and equations are set; enabling blending is left to the caller.
	 */
	public void set(){
		GFX.gl.glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha);
		GFX.gl.glBlendEquationSeparate(equationRGB, equationAlpha);
	}
}
