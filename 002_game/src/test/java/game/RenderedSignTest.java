/*
 * Checks that RenderedSign flags itself for rebuilding when its parameters change, on instances
 * made by Objenesis without a GL context.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mechanics.localization.SourceLang;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class RenderedSignTest {
	
	@Test
	public void sourceLangChangeRebuildsTheTextTexture() throws Exception {
		// Made without its constructor, which needs a GL context.
		RenderedSign sign = new ObjenesisStd().newInstance(RenderedSign.class);
		sign.sourceLanguage = SourceLang.ENGLISH;
		// Setting the language it already holds must leave dirty false.
		sign.setParameterValue(RenderedSign.Parameters.SOURCE_LANG, SourceLang.ENGLISH);
		assertFalse(sign.dirty);
		// Only a different language sets it.
		sign.setParameterValue(RenderedSign.Parameters.SOURCE_LANG, SourceLang.NYNORSK);
		assertTrue(sign.dirty);
	}
	
	@Test
	public void repeatChangeUpdatesTheRenderUnits() {
		RenderedSign sign = new ObjenesisStd().newInstance(RenderedSign.class); // the constructor needs GL
		// The flag starts false because Objenesis leaves fields at their defaults, so only
		// setRepeat can set it.
		sign.setRepeat(1, 2, 1);
		assertTrue(sign.renderUnitsOutdated);
	}
}
