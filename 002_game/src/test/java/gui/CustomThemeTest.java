package gui;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CustomThemeTest {
	
	@Test
	public void themeFileGivesTheColoursAndFontsItNames() throws Exception {
		String file = "# editor theme\n"
				+ "name = Test\n"
				+ "primary3 = #102030\n"
				+ "black=#FFEEDD\n"
				+ "white = #010203\n"
				+ "controlTextFont = Serif-BOLD-17\n";
		CustomTheme theme = new CustomTheme(
				new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)));
		assertEquals("Test", theme.getName());
		assertEquals(new Color(0x102030), theme.getPrimaryControl());
		assertEquals(new Color(0xFFEEDD), theme.getControlTextColor());
		assertEquals(new Color(0x010203), theme.getWhite());
		assertEquals(Font.BOLD, theme.getControlTextFont().getStyle());
		assertEquals(17, theme.getControlTextFont().getSize());
		assertEquals("Serif", theme.getControlTextFont().getFamily());
	}
}
