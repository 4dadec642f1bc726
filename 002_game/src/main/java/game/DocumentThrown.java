package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import main.Scene;

import util.Calc;
import util.V3D;

public class DocumentThrown extends Entity implements Particle {
	
	public final String bookKey;
	public final String pageKey;
	public final boolean pageKeyMustMatch;
	public final boolean mustShowDocumentsScreen;
	final short maxTime;
	short time;
	
	/**
	 * Where the object was thrown from.
	 */
	public V3D startPos;
	/**
	 * Where to go
	 */
	public V3D targetPos;
	
	/**
	 * Up vector
	 */
	public V3D up;
	
	/**
	 * The height of the vertical circle. The horizontal radius will be half the distance between {@link #startPos} and {@link #targetPos}
	 * If this number is -1, the height will be 2/3*(|start-target|)
	 */
	public double height;
	
	/**
	 * About 0.4488 radians per step, which is 2π/14, so one full turn takes 14 steps.
	 */
	public float angleSp;
	
	/**
	 * Throws the DocumentThrown towards the player, with the height derived from the distance
	 */
	public DocumentThrown(V3D pos, String bookKey, String pageKey, int transferTime) {
		// A height of -1 selects the distance-based arc height.
		this(pos, Player.me.pos, V3D.Z, -1, bookKey, pageKey, transferTime);
	}
	
	/**
	 * Throws the DocumentThrown towards the given target pos. If the height is -1, the height will be 2/3*(|start-target|), otherwise, a constant height is used.
	 * @param pos The start pos
	 * @param targetPos The target pos (where this thing will finally fly to)
	 * @param up The up axis for the circle thing
	 * @param height The height, or -1, if you want the h = 2/3 * |start-target| formula
	 * @param transferTime The time needed to fly to the destination
	 */
	public DocumentThrown(V3D pos, V3D targetPos, V3D up, double height, String bookKey, String pageKey, int transferTime) {
		this(pos, targetPos, up, height, bookKey, pageKey, false, false, transferTime);
	}
	
	/**
	 * Throws the DocumentThrown towards the given target pos. If the height is -1, the height will be 2/3*(|start-target|), otherwise, a constant height is used.
	 * @param pos The start pos
	 * @param targetPos The target pos (where this thing will finally fly to)
	 * @param up The up axis for the circle thing
	 * @param height The height, or -1, if you want the h = 2/3 * |start-target| formula
	 * @param transferTime The time needed to fly to the destination
	 */
	public DocumentThrown(V3D pos, V3D targetPos, V3D up, double height, String bookKey, String pageKey, boolean pageKeyMustMatch, boolean mustShowDocumentsScreen, int transferTime) {
		// Position is cloned because step() changes pos in place, while startPos keeps the
		// caller's vector.
		super(pos.clone(), 288);
		color = GFX.YELLOW;;
		imageSpeed = 0.5f;
		tex = GFX.tex("document");
		image = getID()%tex.length;
		xScale = 0.5f;
		yScale = 0.5f;
		this.height = height;
		startPos = pos;
		this.targetPos = targetPos;
		this.up = up;
		this.maxTime = (short)transferTime;
		Audio.play("whoosh0", pos, 0.5, V3D.ZERO, 0.5);
		this.bookKey = bookKey;
		this.pageKey = pageKey;
		this.mustShowDocumentsScreen = mustShowDocumentsScreen;
		this.pageKeyMustMatch = pageKeyMustMatch;
		angleSp = 0.44879895f;
	}

	@Override
	public void step() {
		super.step();
		time++;
		if (time < maxTime) {
			// interpolate position
			double a = Math.PI * time / maxTime;
			double c = Math.cos(a);
			double s = Math.sin(a);
			
			// The midpoint and offset are recomputed every step, so the path follows targetPos if
			// it moves. The single-target constructor passes the player's position vector.
			V3D mid = startPos.clone().makeAverage(targetPos, 0.5);
			V3D off = startPos.clone().sub(mid);
			
			double h;
			if (height == -1) {
				// The height is about two thirds of the distance, so a 300-unit throw peaks near
				// 200 units.
				h = startPos.distance(targetPos) * 0.666;
			} else {
				h = height;
			}
			pos.set(mid).add(off, c).add(up, h * s);
			
		} else if (time == maxTime) {
			// make invisible
			visible = false;
		} else if (time > maxTime) {
			// add to knowledge base
			Audio.play("collectDocument", null, 1, null, 1.0);
			// Collection happens one step after the document becomes invisible. With no bookKey,
			// it just plays the sound and disappears.
			if (bookKey != null) Document.collectAndShowBooksScreen(bookKey, pageKey, pageKeyMustMatch, mustShowDocumentsScreen);
			destroy();
		}
		angle += angleSp;
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();{
			V3D ipos = iPos();
			gl.glTranslated(ipos.x(), ipos.y(), ipos.z());
			gl.glScaled(xScale, xScale, xScale);
			gl.glPushMatrix(); {
				// The angle is converted to degrees. Scene.interp offsets by a fraction of angleSp
				// to smooth rotation between steps.
				gl.glRotatef(57.29578f*(angle + angleSp * (-1f + Scene.interp)), 0, 0, -1);
				gl.glColor3f(0.5f, 0.5f, 0.5f);
				gl.glEnable(GL2.GL_ALPHA_TEST);
				gl.glDisable(GL2.GL_CULL_FACE);
				GFX.drawTexture(tex, 0, 0, 0, 0, 8, 32f/tex.width, 32f/tex.height, 0);
				gl.glEnable(GL2.GL_CULL_FACE);
				gl.glDisable(GL2.GL_ALPHA_TEST);
			} gl.glPopMatrix();
			// Orients the glow quad toward the camera.
			GFX.transformInto(Camera.me.iPos().sub(ipos));
			gl.glColor3f(0, 0.75f, 0);
			BlendMode.ADD.set();
			// The glow half size pulses between 28 and 52 once per 60 frames.
			float s = 0.5f * (80 + 24 * Calc.fastCos(6.2831855f * Scene.sixtystage / 60f));
			Tex glow = GFX.tex("alphaCircle64");
			GFX.drawRectangle(-s, s, s, -s, 2 , 0,0,1,1, glow, 0);
			BlendMode.NORMAL.set();
		} gl.glPopMatrix();
	}

}
