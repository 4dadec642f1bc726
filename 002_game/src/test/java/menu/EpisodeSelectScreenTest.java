package menu;

import static org.junit.Assert.assertNull;

import graphics.GFX;
import graphics.GLTextRenderer;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class EpisodeSelectScreenTest {
	
	@Test
	public void movingLeftFromGoBackWithNoEpisodeUnlockedGoesNowhere() throws Exception {
		// A menu screen reads the game's fonts when built; it only keeps them, so bare ones do.
		ObjenesisStd objenesis = new ObjenesisStd();
		GFX gfx = objenesis.newInstance(GFX.class);
		for (String font : new String[] {"kirsty48", "dueDate96"}) {
			Field f = GFX.class.getDeclaredField(font);
			f.setAccessible(true);
			f.set(gfx, objenesis.newInstance(GLTextRenderer.class));
		}
		GFX old = GFX.gfx;
		GFX.gfx = gfx;
		EpisodeSelectScreen s;
		try {
			s = new EpisodeSelectScreen(null);
		} finally {
			GFX.gfx = old;
		}
		s.destroy();
		s.scrollingList.clear(); // as the constructor leaves it when every episode's requirements are missing
		ArrayList<Selectable<?>> buf = new ArrayList<>();
		s.putSelectables(buf);
		Selectable<?> goBack = buf.get(buf.size() - 1);
		assertNull(goBack.left());
	}
}
