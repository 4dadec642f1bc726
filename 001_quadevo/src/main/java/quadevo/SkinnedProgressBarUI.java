/*
 * Progress bar UI that colours the text over the unfilled and filled parts of the bar with the
 * theme's black and white.
 */
package quadevo;

import gui.CustomTheme;

import java.awt.Color;

import javax.swing.plaf.basic.BasicProgressBarUI;

public class SkinnedProgressBarUI extends BasicProgressBarUI
{
	public final CustomTheme theme;
	
	public SkinnedProgressBarUI(CustomTheme theme)
		{ this.theme = theme; }

	@Override
	protected Color getSelectionBackground()
		{ return theme.getBlack(); }
	
	@Override
	protected Color getSelectionForeground()
		{ return theme.getWhite(); }
}
