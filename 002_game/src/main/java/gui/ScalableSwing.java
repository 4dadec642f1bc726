package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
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
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

/**
 * A collection of methods to facilitate the use of high-DPI displays. 
 * Fonts are upscaled, and bitmap icons are provided in 1x and 2x versions.
 * 
 * Icons are looked up by a suffix before the extension: for example, 
 * Banana_x1.png and Banana_x2.png are the 1x and 2x versions of the 
 * base name "Banana" with extension ".png".
 */
public class ScalableSwing {
	
	/**
	 * Attempt to guess if we're using a hi-DPI system based on 
	 * {@code defaultConfiguration.getNormalizingTransform().getScaleY()}.
	 * 
	 * @return Correct {@code uiScale} value
	 */
	public static int guessScale() {
		
		int uiScale = 1;
		
		GraphicsConfiguration defConf = 
			GraphicsEnvironment.getLocalGraphicsEnvironment().
				getDefaultScreenDevice().getDefaultConfiguration();
		
		double normScaleY = 
			defConf.getNormalizingTransform().getScaleY();
		
		// A normalizing scale of 2 or more is taken as high DPI; anything less, including 1.5,
		// falls back to 1.
		if (normScaleY >= 2) {
			uiScale = 2;
		} else {
			uiScale = 1;
		}
		
		return uiScale;
	}
	
	/**
	 * @return The 'guessed' default scale, as per 
	 * {@code ScalableSwing.guessScale()}, except in the case where the 
	 * user has explicitly specified a scale
	 */
	public static int getDefaultScale() {
		
		// Only the exact strings "1" and "2" are honored; any other value falls through to the
		// next check.
		String userScale = 
			System.getProperty("hubol.ui.scale");
		if ("1".equals(userScale)) {
			return 1;
		} else if ("2".equals(userScale)) {
			return 2;
		}
		
		
		userScale = 
			System.getProperty("Dhubol.ui.scale");
		if ("1".equals(userScale)) {
			return 1;
		} else if ("2".equals(userScale)) {
			return 2;
		}
		
		try {
			
			Class<?> quadevo = 
				Class.forName("quadevo.Quadevo");
			
			Field quadevoVersion = 
				quadevo.getField("QUADEVO_VERSION");
			
			double version = 
				quadevoVersion.getDouble(null);
			
			// Field lookup through reflection, so there is no compile-time dependency on the
			// launcher; any failure is swallowed and the guess is used.
			if (version <= 2.1) {
				
				// Launcher versions up to 2.1 always use scale 1
				
				return 1;
			}
			
		} catch (Exception err) {
			
			// No quadevo, or version doesn't have a field 
			// to tell us the version
			
		}
		
		
		return guessScale();
	}
	
	
	
	protected MetalTheme theme;
	protected int uiScale;
	protected HashMap<Object,FontUIResource> defaultFonts;
	public Image[] checkbox2x, radio2x;
	public Font titleFont, smallFont, buttonFont;
	
	public ScalableSwing() {
		this(null);
	}
	
	public ScalableSwing(MetalTheme theme) {
		this(theme, getDefaultScale());
	}
	
	public ScalableSwing(MetalTheme theme, int uiScale) {
		
		this.uiScale = uiScale;
		// Checked before any font work because later code indexes two-element arrays with uiScale
		// - 1.
		checkUIScale();
		
		if (theme == null) {
			this.theme = MetalLookAndFeel.getCurrentTheme();
		
			// Without a theme the look and feel is left as is; only fonts are recorded and scaled.
			createFontMap();
			updateFonts();
			
		} else {
			setTheme(theme);
		}
		
		checkbox2x = new Image[2];
		radio2x = new Image[2];
		
		checkbox2x[0] = checkbox2x(image2x(), false);
		checkbox2x[1] = checkbox2x(image2x(), true);
		radio2x[0] = radio2x(image2x(), false);
		radio2x[1] = radio2x(image2x(), true);
	}
	
	public void setTheme(MetalTheme theme) {
		this.theme = theme;
		applyTheme();
		// The font map is rebuilt after applying the theme because setting the look and feel
		// replaces the UIManager defaults.
		createFontMap();
		updateFonts();
	}
	
	public MetalTheme getTheme() {
		return theme;
	}
	
	protected void applyTheme() {
		
		try {
		
			MetalLookAndFeel.setCurrentTheme(theme);
			UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		
		} catch (Exception e) {
			
			System.err.println("Warning: Could not set look and feel.");
			e.printStackTrace();
		}
		
	}
	
	protected void createFontMap() {
		
		// Holds the unscaled fonts so rescaling and dispose always start from the originals rather
		// than compounding, for example 12 staying 12 at scale 1 and becoming 24 at scale 2.
		defaultFonts = new HashMap<Object,FontUIResource>();
	
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				defaultFonts.put(key, (FontUIResource)value);
			}
		}
		
	}
	
	
	protected void updateFonts() {
		
		for (Map.Entry<Object, FontUIResource> e:defaultFonts.entrySet()) {
			
			Object key = e.getKey();
			FontUIResource defaultFont = e.getValue();
			
			if (uiScale == 1) {
				UIManager.put(key,defaultFont);
			} else {
				
				FontUIResource f = 
					new FontUIResource(
						defaultFont.getFontName(),
						defaultFont.getStyle(),
						defaultFont.getSize() * uiScale);
				
				UIManager.put(key,new FontUIResource(f));
			}
			
		}
		
		// Fixed sizes scaled by uiScale: at scale 2 the title font is 36 points.
		titleFont = theme.getControlTextFont().
				deriveFont(Font.ITALIC, 18 * uiScale);
		smallFont = theme.getControlTextFont().
				deriveFont(Font.PLAIN, 12 * uiScale);
		buttonFont = theme.getControlTextFont().
				deriveFont(Font.BOLD, 14 * uiScale);
		
	}
	
	
	public void setUIScale(int uiScale) {
		this.uiScale = uiScale;
		checkUIScale();
		updateFonts();
	}
	
	protected void checkUIScale() {
		if (uiScale != 1 && uiScale != 2) {
			
			throw new IllegalArgumentException(
				"UI scale must be 1 or 2, got: " + uiScale);
		}
	}
	
	public int getUIScale() {
		return uiScale;
	}
	
	
	
	/**
	 * Programatically (re)draw a checkbox in place, with a translucent 
	 * 2-pixel border.
	 * 
	 * @param bi Image with type 4-byte ABGR
	 * @param selected Whether to draw the checkmark
	 * 
	 * @return The original image
	 */
	protected Image checkbox2x(BufferedImage bi, boolean selected) {
		
		// 24x24 pixels, four bytes each; byte order in a pixel is A, B, G, R for TYPE_4BYTE_ABGR,
		// so index i+3 is red, not alpha.
		byte[] data = new byte[24*24*4];
		
		for (int i=0, y=0; y < 24; y++) {
			for (int x=0; x < 24; x++, i+=4) {
				
				// Outer two pixels on each side form the border band; interior pixels fill the
				// remaining 20x20.
				if (x < 2 || y < 2 || x >= 22 || y >= 22 ) {
					// Border
					data[i+3] = 64;
				} else {
					data[i+3] = (byte)255;
					if (!selected || !isInCheckmark(x,y)) {
						// Sets the first three bytes of the pixel to 255; pixels inside the
						// checkmark keep their zeros.
						Arrays.fill(data, i, i + 3, (byte)255);
					}
				}
				
				
			}
		}
		
		bi.getRaster().setDataElements(0, 0, 24, 24, data);
		
		return bi;
		
	}
	
	
	protected boolean isInCheckmark(int x, int y) {
		if (x < 3 || x >= 21) {
			return false;
		} else {
			int top;
			if (x < 9) {
				// A V shape: the top edge descends from y=9 at x=3 to y=15 at x=9, then rises to
				// y=3 at x=20, each column 7 pixels tall.
				top = 9 + (x - 3);
			} else {
				top = 14 - (x - 9);
			}
			if (y >= top && y < top + 7) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Same as {@code ScalableSwing.checkbox2x}, except for radio buttons
	 */
	protected Image radio2x(BufferedImage bi, boolean selected) {
		
		byte[] data = new byte[24*24*4];
		
		for (int i=0, y=0; y < 24; y++) {
			for (int x=0; x < 24; x++, i+=4) {
				
				// Squared distance from the centre of the 24-pixel grid; radius 12 is the outer
				// edge, 10 to 12 the border ring, under 6.5 the dot.
				double r2 = Math.pow(x - 11.5,2) + Math.pow(y - 11.5,2);
				
				if (r2 < 12 * 12) {
					if (r2 >= 10 * 10) {
						data[i+3] = 64;
					} else {
						data[i+3] = (byte)255;
						if (!selected || r2 >= 6.5 * 6.5) {
							Arrays.fill(data, i, i + 3, (byte)255);
						}
					}
				}
				
			}
		}
		
		bi.getRaster().setDataElements(0, 0, 24, 24, data);
		
		return bi;
		
	}
	
	/**
	 * @return 	A new empty BufferedImage with the appropriate parameters 
	 *			for high-res checkbox/radio bitmap graphics
	 */
	protected BufferedImage image2x() {
		return new BufferedImage(24, 24, BufferedImage.TYPE_4BYTE_ABGR);
	}
	
	/**
	 * Given a base filename to use for an icon, load its _x1 and/or _x2 
	 * versions, scaling one to make the other if only one exists
	 * 
	 * @param baseName
	 * @return Array of images of the form {_x1, _x2}
	 */
	public Image[] readIcon(Class<?> clazz, String baseName, String ext) {
		Image image1 = null;
		Image image2 = null;
		
		String fname = baseName + "_x1" + ext;
		URL url1 = clazz.getResource(fname);
		
		fname = baseName + "_x2" + ext;
		URL url2 = clazz.getResource(fname);
		
		// At least one size must exist so the missing one can be scaled from it.
		if (url1 == null && url2 == null) {
			throw new RuntimeException(
					"Neither \"" + baseName + "_x1" + ext + "\" or \"" +
							baseName + "_x2" + ext + 
							"\" exist (package=\"" +
							clazz.getPackage().getName() +
							"\")"
			);
		}
		
		if (url1 != null) {
			InputStream stream = null;
			try {
				
				stream = url1.openStream();
				image1 = ImageIO.read(stream);
				
			} catch (IOException err) {
				
				throw new RuntimeException(
					"Failed to read icon " + url1, err);
			
			} finally {
				
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException err) {
					err.printStackTrace();
				}
				
			}
		}
		
		if (url2 != null) {
			InputStream stream = null;
			try {
				
				stream = url2.openStream();
				image2 = ImageIO.read(stream);
				
			} catch (IOException err) {
				
				throw new RuntimeException(
					"Failed to read icon " + url2, err);
			
			} finally {
				
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException err) {
					err.printStackTrace();
				}
				
			}
		}
		
		if (url1 == null) {
			// Shrinking uses smooth scaling; enlarging below uses pixel replication to keep edges
			// sharp.
			image1 = image2.getScaledInstance(
							image2.getWidth(null) / 2, 
							image2.getHeight(null) / 2, 
							Image.SCALE_SMOOTH);
		}
		
		if (url2 == null) {
			image2 = image1.getScaledInstance(
					image1.getWidth(null) * 2, 
					image1.getHeight(null) * 2, 
					Image.SCALE_REPLICATE);
		}
		
		return new Image[] { image1, image2 };
		
	}
	
	/**
	 * @return The correct 1- or 2-x image for the next UI element
	 */
	public Image image(Image[] icons) {
		// Relies on uiScale being 1 or 2 and icons holding the {_x1, _x2} pair from readIcon.
		return icons[uiScale - 1];
	}
	
	
	
	
	/**
	 * Forcibly re-render as 4-byte ABGR and set all pixels to a specific 
	 * uniform color, keeping alpha; this assumes a 1:1 mapping and doesn't 
	 * do scaling.
	 * 
	 * @param colorize The color to render the new image as
	 */
	public void colorize(Image[] icons, Color colorize) {
		for (int i = 0; i < icons.length; i++) {
		
			// Non-ABGR images are redrawn into a new ABGR image so the byte loop below can assume
			// four bytes per pixel.
			if (!(icons[i] instanceof BufferedImage) || 
				((BufferedImage)icons[i]).getType() != 
						BufferedImage.TYPE_4BYTE_ABGR) {
			
				BufferedImage bi = new BufferedImage(icons[i].getWidth(null), 
								 			     icons[i].getHeight(null), 
							 				     BufferedImage.TYPE_4BYTE_ABGR);
		
				Graphics g = bi.getGraphics();

				g.drawImage(icons[i],0,0,null);
				g.dispose();
				icons[i].flush();
				icons[i] = bi;
			}
			
			BufferedImage bi = (BufferedImage)icons[i];
			
			byte r = (byte)colorize.getRed();
			byte g = (byte)colorize.getGreen();
			byte b = (byte)colorize.getBlue();
			
			byte[] data = new byte[4*bi.getWidth()*bi.getHeight()];
			
			bi.getRaster().getDataElements(
					0, 0, bi.getWidth(), bi.getHeight(), data);
			
			for (int j = 0; j < data.length; j+=4) {
				// Assumes the first byte of each pixel is the color byte written first; with ABGR
				// layout that byte is alpha, so this ordering must match the raster's layout if
				// changed.
				data[j] = r;
				data[j+1] = g;
				data[j+2] = b;
			}
			
			bi.getRaster().setDataElements(
					0, 0, bi.getWidth(), bi.getHeight(), data);
			
		}
	}
	
	
	/**
	 * Create a graphic button that contains Icon, Rollover Icon, and Pressed 
	 * Icon as member images. The resulting button has no border or 
	 * content area painted, and is only a clickable icon.
	 * 
	 * @param icons An array { icons,rollover_icons,pressed_icons}
	 */
	public JButton createButtonWithIcons(Image[][] icons) {
		
		// Each inner array is a {_x1, _x2} pair as returned by readIcon.
		JButton b = new JButton(new ImageIcon(icons[0][uiScale - 1]));
		
		b.setRolloverIcon(new ImageIcon(icons[1][uiScale - 1]));
		b.setPressedIcon(new ImageIcon(icons[2][uiScale - 1]));
		b.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		
		return b;
	}
	
	
	public Dimension dimension(int w, int h) {
		return new Dimension(w * uiScale, h * uiScale);
	}

	 public JMenuItem createSelectableMenuItem(final Action action, 
			 final boolean selected,
			 final boolean radioButton,
			 Image unselectedIcon, 
			 Image selectedIcon) {
		
		final ImageIcon[] icons = new ImageIcon[2];
		icons[0] = new ImageIcon(unselectedIcon);
		icons[1] = new ImageIcon(selectedIcon);
		
		final JMenuItem item = new JMenuItem() {
			
			{
				if (radioButton) {
					// A toggle model is needed so isSelected keeps state; a plain menu item model
					// does not.
					setModel(new JToggleButton.ToggleButtonModel());
				}
			
				configurePropertiesFromAction(action);
			
				PropertyChangeListener actionPropertyChangeListener = 
						createActionPropertyChangeListener(action);

				action.addPropertyChangeListener(actionPropertyChangeListener);
			}
		};
		item.setSelected(selected);
		item.setIcon(icons[selected ? 1 : 0]);
		
		item.getModel().addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// Swaps the drawn icon whenever selection changes, whether by click or by
				// setSelected.
				item.setIcon(icons[item.isSelected() ? 1 : 0]);
			}
			
		});
		
	    
		// This manual addActionListener is so that 
		// the configurePropertiesFromAction property 
		// updates and the 'action' Action object both 
		// take effect
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Toggles before running the action so the action sees the new selected state;
				// a toggle model has already toggled itself on release.
				if (!radioButton) {
					item.setSelected(!item.isSelected());
				}
				action.actionPerformed(e);
			}
		});
		
		return item;
	}
	 
	 
	 public JMenuItem createJRadioButtonMenuItem(Action action, boolean selected) {
		 
		 JMenuItem item;
		 
		 if (uiScale == 2) {
			 item = createSelectableMenuItem(
					 action, selected, true, radio2x[0], radio2x[1]);
		 } else {
			 item = new JRadioButtonMenuItem(action);
			 item.setAction(action);
			 item.setSelected(selected);
		 }
		 
		 return item;
		 
	 }
	 
	 
	 public JMenuItem createJCheckBoxMenuItem(Action action, boolean selected) {
		 
		 JMenuItem item;
		 
		 if (uiScale == 2) {
			 item = createSelectableMenuItem(
					 action, selected, false, checkbox2x[0], checkbox2x[1]);
		 } else {
			 item = new JCheckBoxMenuItem(action);
			 item.setAction(action);
			 item.setSelected(selected);
		 }
		 
		 return item;
		 
	 }
	 
	 
	 public JCheckBox createJCheckBox(String name, boolean selected) {
		 
		 JCheckBox box = new JCheckBox(name, selected);
		 
		 if (uiScale == 2) {
			 box.setIcon(new ImageIcon(checkbox2x[0]));
			 box.setSelectedIcon(new ImageIcon(checkbox2x[1]));
		 }
		 
		 return box;
	 }
	 
	 
	 public JRadioButton createJRadioButton(String name, boolean selected) {
		 
		 JRadioButton box = new JRadioButton(name, selected);
		 
		 if (uiScale == 2) {
			 box.setIcon(new ImageIcon(radio2x[0]));
			 box.setSelectedIcon(new ImageIcon(radio2x[1]));
		 }
		 
		 return box;
	 }
	
	
	/**
	 * Revert fonts to their defaults
	 */
	public void dispose() {
		
		// Only restores fonts; the look and feel and theme set by applyTheme stay in place.
		for (Map.Entry<Object, FontUIResource> e:defaultFonts.entrySet()) {
			
			Object key = e.getKey();
			FontUIResource defaultFont = e.getValue();
			UIManager.put(key,defaultFont);
			
		}
		
	}
	
}
