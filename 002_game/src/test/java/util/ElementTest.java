package util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ElementTest {
	
	@Test
	public void lanthanumActiniumAndThoriumFillDBeforeF() {
		// 5d1 6s2, 6d1 7s2 and 6d2 7s2: the f shell gets no electron
		assertArrayEquals(new int[] { 2, 8, 18, 18, 9, 2 }, Element.elementBySymbol.get("La").getElectronConfigurationByShell());
		// For Ac: 2 + 8 + 18 + 32 + 18 + 9 + 2 = 89 electrons.
		assertArrayEquals(new int[] { 2, 8, 18, 32, 18, 9, 2 }, Element.elementBySymbol.get("Ac").getElectronConfigurationByShell());
		assertArrayEquals(new int[] { 2, 8, 18, 32, 18, 10, 2 }, Element.elementBySymbol.get("Th").getElectronConfigurationByShell());
	}
}
