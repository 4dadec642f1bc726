/*
 * Drives a book page that switches a blob detector between off, noisy and silent modes, which are
 * stored in a global counter, and draws pulsing rings over the page image. Clicking the page
 * (execute) advances the counter and creates the detector state on demand. Open creates the state
 * when the saved mode is not off, and close disposes it, so the state lives only while the page is
 * open. Drawing reads the state's currentDetection to choose the tint and the pulse speed, and it
 * restarts the pulse clock whenever detectTime is reset to -1.
 */
package mechanics.books;

import com.jogamp.opengl.GL2;

import game.BlobDetector;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import main.Scene;

import mechanics.GlobalKeys;

import menu.BooksScreen;
import menu.DecoratedBook;
import menu.MenuMan;

import util.Calc;
import util.Compass;

public class BlobDetectorPageRenderer extends MagicPageRenderer {
	public static final String BLOB_DETECTOR_STATE = "blobDetectorState";
	public static final int STATE_OFF = 0;
	public static final int STATE_NOISY = 1;
	public static final int STATE_SILENT = 2;

	/**
	 * Indexed directly by the counter value, so the order must match STATE_OFF, STATE_NOISY and
	 * STATE_SILENT.
	 */
	public static final String[] STATE_NAMES = {
			text(BlobDetectorPageRenderer.class, "DISABLED", null),
			text(BlobDetectorPageRenderer.class, "ModeNoisy", "NOISY"),
			text(BlobDetectorPageRenderer.class, "ModeSilent", "SILENT")
	};

	BlobDetector.BlobDetectorState state = null;

	/**
	 * -1 means the pulse clock must restart; the next drawPageImage call latches its time here.
	 */
	long detectTime = -1;

	@Override
	public boolean canExecute(Book book, Page page) {
		return true;
	}

	@Override
	public void execute(BooksScreen screen, DecoratedBook openBook, Book book, Page page, boolean leftPage) {
		// Cycles off, noisy, silent, then back to off: a stored 2 becomes (2+1)%3 = 0.
		int val = (GlobalKeys.getCounterValue(BLOB_DETECTOR_STATE) + 1) % 3;
		GlobalKeys.setCounterValue(BLOB_DETECTOR_STATE, val);

		if (val != 0 && state == null) {
			state = new BlobDetector.BlobDetectorState();
			state.detect();
		}

		detectTime = -1;

		// In noisy mode, each click plays the clip chosen by the current detection level.
		if (val == (STATE_NOISY))
			BlobDetector.LV_CLIPS[state.currentDetection].play();

		if (val == (STATE_NOISY))
			MenuMan.playConfirm();
		else if (val == (STATE_OFF))
			MenuMan.playErase();
		else
			MenuMan.playTraverse();
	}

	@Override
	public void open(BooksScreen screen, DecoratedBook openBook, Book book, Page page, boolean leftPage) {
		assert state == null;
		if (GlobalKeys.getCounterValue(BlobDetectorPageRenderer.BLOB_DETECTOR_STATE) != 0) {
			state = new BlobDetector.BlobDetectorState();
			state.detect();
		}
		detectTime = -1;
	}

	@Override
	public void close(BooksScreen screen, DecoratedBook openBook, Book book, Page page, boolean leftPage) {
		if (state != null) {
			state.dispose();
			state = null;
		}
	}

	@Override
	protected void applyPageImageColor(GL2 gl, Page.Type type, boolean highlighted, long time, float interp) {
		gl.glColor4fv(getColor(type, highlighted), 0);
	}

	/**
	 * Unhighlighted pages get half the type's intensity. Off gives a faint black, detection levels
	 * 3 and 2 give stronger yellow tints, and any other level gives a dim gray.
	 */
	private float[] getColor(Page.Type type, boolean highlight) {
		float ia = type.intensity;
		if (!highlight)
			ia *= .5f;
		float[] c;
		if (GlobalKeys.getCounterValue(BLOB_DETECTOR_STATE) == (STATE_OFF))
			c = GFX.alphaMult(GFX.BLACK, (.05f) * ia);

		else if (state.currentDetection == 3)
			c = GFX.alphaMult(GFX.YELLOW, (.6f) * ia);
		else if (state.currentDetection == 2)
			c = GFX.alphaMult(GFX.mix3f(GFX.GRAY, GFX.YELLOW, .5f), (.4f) * ia);
		else
			c = GFX.alphaMult(GFX.GRAY, (.2f) * ia);
		return c;
	}

	@Override
	protected void drawPageImage(GL2 gl, Page.Type type, Tex pageImage, Compass imageAlignment, float primScale, float secScale,
			boolean highlighted, int pageImageMaxW, int pageImageMaxH, long time, float interp) {

		super.drawPageImage(gl, type, pageImage, imageAlignment, primScale, secScale, highlighted, pageImageMaxW,
				pageImageMaxH, time, interp);

		if (detectTime == -1)
			detectTime = time;

		if (GlobalKeys.getCounterValue(BlobDetectorPageRenderer.BLOB_DETECTOR_STATE) != (BlobDetectorPageRenderer.STATE_OFF)
				&& state.currentDetection != 0) {
			BlendMode.PREMULTIPLIED.set();
			float[] c = getColor(type, highlighted);

			// Higher detection levels pulse faster: level 1 gives a period of 125, and level 3
			// gives 45.
			float P = 165 - state.currentDetection * 40;
			for (int i = 0; i < 2; i++) {
				double iTime = time - detectTime + Scene.interp;
				if (iTime < P)
					iTime = iTime * 2.0 * (P - iTime) / P + (iTime + P) * iTime / P;
				// The second ring trails the first by half a period and is not drawn until that
				// much time has passed.
				iTime -= i * P / 2;
				if (iTime < 0)
					break;
				float f = (float) (iTime % P) / P;
				// Each ring grows from the centre to half the image height over one period, while
				// its centre brightness fades from 3x to zero.
				float r = f * pageImageMaxH / 2;
				gl.glBegin(GL2.GL_TRIANGLE_FAN);
				gl.glColor4fv(Calc.multiply(c, 3 * (1 - f)), 0);
				gl.glVertex2f(pageImageMaxW / 2, pageImageMaxH / 2);
				gl.glColor4f(0, 0, 0, 0);
				// 37 rim vertices, the last repeating the first, close the fan; the rim is
				// transparent, so each ring fades outward.
				for (int j = 0; j <= 36; j++) {
					double a = 2 * Math.PI * j / 36.0;
					float xx = (float) Math.cos(a);
					float yy = (float) -Math.sin(a);
					gl.glVertex2f(pageImageMaxW / 2 + xx * r, pageImageMaxH / 2 + yy * r);

				}
				gl.glEnd();
			}

			BlendMode.NORMAL.set();
		}
	}

	@Override
	protected String getCurrentStateName() {
		return STATE_NAMES[GlobalKeys.getCounterValue(BLOB_DETECTOR_STATE)];
	}

}
