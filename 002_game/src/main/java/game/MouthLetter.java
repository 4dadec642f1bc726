/*
 * Draws a two-sided letter quad held in a pony's mouth. It is placed every frame from the pony's
 * position, scale and HeadExt bone, so step has nothing to do.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Tex;

import util.V3D;

public class MouthLetter extends Entity {
	
	public Tex back;
	private Pony mouth;
	public float baseXOffset =  0f, baseYOffset = -1.345f, baseZOffset = 2.147f;

	public MouthLetter(Pony mouth) {
		super(new V3D());
		tex = GFX.tex("letterFront");
		back = GFX.tex("letterBack");
		angle = 20f;
		this.mouth = mouth;
	}
	
	@Override public void step() {
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(mouth.pos.x(), mouth.pos.y(), mouth.pos.z());
		gl.glScalef(mouth.scale, mouth.scale, mouth.scale);
		// Places the letter at the base offsets in the HeadExt bone's frame, then tilts it by
		// angle degrees about x.
		mouth.getArmature().getBone("HeadExt").transformTo(new float[]{baseXOffset, baseYOffset, baseZOffset}, null);
		gl.glRotatef(angle, 1, 0, 0);
		// The quad is 2v = 0.25 wide and h = 0.375 tall, hanging below the origin.
		float h = 0.375f,
			  v = 0.125f;
		gl.glColor3f(1, 1, 1);
		tex.enable(0);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glNormal3f( 0, 0, 1);
			gl.glTexCoord2f(1, 0);
			gl.glVertex3f(-v, -h, 0);
			gl.glTexCoord2f(1, 1);
			gl.glVertex3f( v, -h, 0);
			gl.glTexCoord2f(0, 0);
			gl.glVertex3f(-v,  0, 0);
			gl.glTexCoord2f(0, 1);
			gl.glVertex3f( v,  0, 0);
		gl.glEnd();
		// The back uses the opposite normal and a reversed strip order so it faces the other way.
		back.enable(0);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glNormal3f( 0, 0, -1);
			gl.glTexCoord2f(0, 0);
			gl.glVertex3f(-v,  0, 0);
			gl.glTexCoord2f(0, 1);
			gl.glVertex3f( v,  0, 0);
			gl.glTexCoord2f(1, 0);
			gl.glVertex3f(-v, -h, 0);
			gl.glTexCoord2f(1, 1);
			gl.glVertex3f( v, -h, 0);
		gl.glEnd();
		GFX.texDisable();
		gl.glPopMatrix();
	}
}
