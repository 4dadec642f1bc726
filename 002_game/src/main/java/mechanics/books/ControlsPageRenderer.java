package mechanics.books;

import com.jogamp.opengl.GL2;

import game.Overlay;

import graphics.GFX;
import graphics.Tex;

import io.IOH;
import io.controlMap.AxisMapping;
import io.controlMap.ButtonMapping;
import io.controlMap.ControlMap;
import io.controlMap.Mapping;

import java.lang.reflect.Field;
import java.util.ArrayList;

import main.Main;

import util.Pair;

/**
 * Page renderer that shows mappings.
 * The page's aux text names the first and last control map fields to show, separated by a comma.
 * For each mapping, determine either one or two texts:
 * - for attack and dodge "tap for X" and "hold for Y", otherwise the mapping's own text
 */
public class ControlsPageRenderer extends PageRenderer {
	@Override
	public void renderPage(GL2 gl, Book book, Page page, Tex pageImage, float secondaryScale, boolean pageImageLoaded, boolean hasPage, boolean highlighted, int w, int h, long time, float interp) {
		super.renderPage(gl, book, page, pageImage, secondaryScale, pageImageLoaded, hasPage, highlighted, w, h, time, interp);
		ArrayList<Pair<Mapping, String>> allMappings = new ArrayList<>();
		String start = null;
		String end = null;
		// Without a comma in aux, start and end stay null, so no field name matches, the region
		// never opens and the page lists no mappings.
		int split = page.aux.indexOf(',');
		if (split >= 0) {
			start = page.aux.substring(0, split);
			end = page.aux.substring(split + 1);
		}
		Field[] fields = ControlMap.class.getFields();
		boolean inRegion = false;
		for (Field f : fields) {
			if (Mapping.class.isAssignableFrom(f.getType())) {
				try {
					// The start field is itself included, since inRegion is set before the mapping
					// is read.
					if (!inRegion && f.getName().equals(start))
						inRegion = true;
					Mapping m = (Mapping) f.get(IOH.controls);
					// Only button and axis mappings are listed; other Mapping subclasses inside
					// the region are skipped.
					if (inRegion && (m instanceof ButtonMapping || m instanceof AxisMapping)) {
						if (m == IOH.controls.attack) {
							allMappings.add(new Pair<>(m, Main.primaryLanguageText(IOH.controls.attackTapLanguageKey(), IOH.controls.attackTapText())));
							allMappings.add(new Pair<>(m, Main.primaryLanguageText(IOH.controls.attackHoldLanguageKey(), IOH.controls.attackHoldText())));
						} else if (m == IOH.controls.dodge) {
							allMappings.add(new Pair<>(m, Main.primaryLanguageText(IOH.controls.dodgeTapLanguageKey(), IOH.controls.dodgeTapText())));
							allMappings.add(new Pair<>(m, Main.primaryLanguageText(IOH.controls.dodgeHoldLanguageKey(), IOH.controls.dodgeHoldText())));
						} else {
							// empty entry as a separator before pause
							if (m == IOH.controls.pause)
								allMappings.add(new Pair<>(null, null));
							allMappings.add(new Pair<>(m, null));
						}
					}
					// The end field is checked after it has been added, so the range is inclusive
					// at both ends.
					if (f.getName().equals(end))
						break;
				} catch (Exception e) {
					// Any reflection failure aborts the whole page render rather than skipping one
					// entry.
					throw new RuntimeException(e);
				}
			}
		}
		gl.glPushMatrix();
		// Mappings are laid out on a 720x720 grid and scaled to the page size.
		gl.glScalef(w / 720f, h / 720f, 1);
		Overlay.me.drawMappings(gl, allMappings, 32, 24, 0, 120, 672, null, GFX.BLACK);
		gl.glPopMatrix();
	}

}
