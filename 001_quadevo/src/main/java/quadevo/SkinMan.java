/*
 * Installs the Metal look and feel with a theme read from a bundled file and loads the button
 * icons and double-size checkbox images. It scales every look-and-feel font by the UI scale
 * option. The constructor snapshots the default fonts once; updateFonts rescales from that
 * snapshot and rebuilds the title, small and button fonts, and dispose restores it. The factory
 * methods build buttons and checkboxes that use these fonts and images.
 */
package quadevo;

import gui.CustomTheme;
import quadevo.icons.ScalableIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class SkinMan
{
	public final Quadevo quadevo;
	CustomTheme theme;
	/**
	 * Scaling always starts from these originals, so repeated updateFonts calls don't compound
	 * sizes.
	 */
	HashMap<Object, FontUIResource> defaultFonts;
	/**
	 * Stays null if theme loading fails.
	 */
	Color colorize = null;
	
	public final ScalableIcon[] zoomIcons, garbageIcons, questionIcons, argsIcons;
	public Image[] checkbox2x; // [off, on]
	
	Font titleFont, smallFont, buttonFont;
	
	public SkinMan(Quadevo quadevo)
	{	
		this.quadevo = quadevo;
		
		// Theme failures are only logged: the look and feel active before stays in place and
		// colorize keeps its null value.
		InputStream fis = null;
		try
		{
			fis = Utils.getResourceAsStream("/bundle/theme.txt");
			
			theme = new CustomTheme(fis);
			MetalLookAndFeel.setCurrentTheme(theme);
			UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
			
			colorize = theme.getControlTextColor();
		}
		catch (Exception e)
			{ System.err.println("Warning: Could not set look and feel."); e.printStackTrace(); }
		finally
			{ Utils.close(fis); }
		
		
		try
		{
			// A missing image makes Utils.getResource throw, and a read IOException is rethrown
			// unchecked, so construction fails either way.
			checkbox2x = new Image[2];
			checkbox2x[0] = ImageIO.read(Utils.getResource(ScalableIcon.class, "checkbox2U.png"));
			checkbox2x[1] = ImageIO.read(Utils.getResource(ScalableIcon.class, "checkbox2S.png"));
		} catch (IOException err)
			{ throw new RuntimeException(err); }

		
		zoomIcons     = loadIcons("zoom");
		garbageIcons  = loadIcons("garbage");
		argsIcons     = loadIcons("args");
		questionIcons = loadIcons("question");
		
		// Runs after the look and feel is installed, so the snapshot holds that look and feel's
		// fonts.
		defaultFonts = new HashMap<Object, FontUIResource>();
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource)
				defaultFonts.put(key, (FontUIResource)value);
		}
		
		updateFonts();
	}
		
	private ScalableIcon[] loadIcons(String name)
	{
		// Order is normal, hover, pressed; createButtonWithIcons relies on these indices.
		ScalableIcon[] r = new ScalableIcon[3];
		r[0] = new ScalableIcon(quadevo.options,           name);
		r[1] = new ScalableIcon(quadevo.options, name+"_hover");
		r[2] = new ScalableIcon(quadevo.options, name+"_pressed");
		return r;
	}

	
	public void updateFonts()
	{
		final int uiScale = quadevo.options.getUIScale();
		
		for (Map.Entry<Object, FontUIResource> e : defaultFonts.entrySet())
		{
			Object key = e.getKey();
			FontUIResource defaultFont = e.getValue();
			// Scale 1 restores the snapshot font. For example, a 12pt default becomes 24pt at
			// scale 2 and returns to 12pt when the scale goes back to 1.
			if (uiScale == 1)
				UIManager.put(key, defaultFont);
			else {
				FontUIResource f = new FontUIResource(
					 defaultFont.getFontName(),
					 defaultFont.getStyle(),
					 defaultFont.getSize() * uiScale);
				UIManager.put(key, new FontUIResource(f));
			}
		}
		
		// Only the question and args icons are tinted with the theme's control text colour; the
		// zoom and garbage icons are not.
		for (int i=0; i<questionIcons.length; i++)
			questionIcons[i].colorize(colorize);
		
		for (int i=0; i<argsIcons.length; i++)
			argsIcons[i].colorize(colorize);
		
		// Rebuilt on every call so the getters reflect the current scale; all three fonts derive
		// from the theme's control text font.
		titleFont = theme.getControlTextFont().deriveFont(Font.ITALIC, 18*uiScale);

		smallFont = theme.getControlTextFont().deriveFont(Font.PLAIN, 12*uiScale);
		
		buttonFont = theme.getControlTextFont().deriveFont(Font.BOLD, 14*uiScale);
	}

	
	public void dispose()
	{
		for (Map.Entry<Object, FontUIResource> e : defaultFonts.entrySet())
		{
			Object key = e.getKey();
			FontUIResource defaultFont = e.getValue();
			UIManager.put(key, defaultFont);
		}
	}
	
	
	/**
	 * Expects a three-element array in the order loadIcons produces.
	 */
	public JButton createButtonWithIcons(ScalableIcon[] icons)
	{
		JButton b = new JButton(new ImageIcon(icons[0].image()));
		b.setRolloverIcon(new ImageIcon(icons[1].image()));
		b.setPressedIcon (new ImageIcon(icons[2].image()));
		b.setFont(buttonFont);
		b.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		return b;
	}
	
	
	public Font getTitleFont() {
		return titleFont;
	}
	public Font getSmallFont() {
		return smallFont;
	}

	
	public Font getButtonFont() {
		return buttonFont;
	}
	
	
	public JButton createTextButton(String text)
	{
		JButton r = new JButton(text);
		r.setFont(buttonFont);
		return r;
	}
	
	public Dimension dimension(int w, int h)
	{
		// For example, dimension(100, 20) at scale 2 gives 200x40.
		return new Dimension(
			w*quadevo.options.getUIScale(),
			h*quadevo.options.getUIScale());
	}
	
	public JMenuItem createJCheckBoxMenuItem(final Action action, boolean selected)
	{
		final JMenuItem item;
		// Only a scale of exactly 2 uses the double-size checkbox images; any other scale gets a
		// standard JCheckBoxMenuItem.
		if (quadevo.options.getUIScale() == 2)
		{	
			final ImageIcon[] icons = new ImageIcon[]
				{new ImageIcon(checkbox2x[0]),
				 new ImageIcon(checkbox2x[1])};
			item = 
				new JMenuItem()
				{
					{
						// Calls the protected AbstractButton hooks from an anonymous subclass to
						// take properties from the action and follow its later changes without
						// setAction, so the action is not registered as an ActionListener.
						configurePropertiesFromAction(action);
						PropertyChangeListener actionPropertyChangeListener
							= createActionPropertyChangeListener(action);
						action.addPropertyChangeListener(actionPropertyChangeListener);
					}
				};
			
				item.setSelected(selected);
				item.setIcon(icons[selected?1:0]);
			// Keeps the icon in step with every selection change, including changes made through
			// the model.
			item.getModel().addChangeListener(new ChangeListener()
				{
					@Override
					public void stateChanged(ChangeEvent e)
					{
						item.setIcon(icons[item.isSelected() ? 1 : 0]);
					}
				});
			item.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// A plain JMenuItem doesn't toggle itself, so selection is flipped before
						// the action runs and sees the new state.
						item.setSelected(! item.isSelected());
						action.actionPerformed(e);
					}
				});
		} else {
			item = new JCheckBoxMenuItem(action);
			item.setAction(action);
			item.setSelected(selected);
		}
		return item;
	}

	public JCheckBox createJCheckBox(String name, boolean selected)
	{
		final JCheckBox box = new JCheckBox(name, selected);
		if (quadevo.options.getUIScale() == 2)
		{
			// At scale 2 the double-size images replace the default checkbox glyphs; the text font
			// is left unchanged.
			box.setIcon        (new ImageIcon(checkbox2x[0]));
			box.setSelectedIcon(new ImageIcon(checkbox2x[1]));
		}
		return box;		
	}
}
