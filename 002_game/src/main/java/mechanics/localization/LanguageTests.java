/*
 * Opens a window with an OpenGL canvas beside a list and checks whether localized strings fit the
 * screen areas meant for them. When the GL context starts, init builds the global GFX object and
 * runs the tests. Each test looks up a string, measures it in a given font at a given scale,
 * prints a warning to stderr if it is too wide or too tall, and records it. Choosing a list entry
 * repaints the canvas, and display then draws that entry's text inside its allowed box. The
 * textEntries list and the JList model are filled together, so the same index refers to the same
 * entry in both.
 */
package mechanics.localization;

import com.jogamp.opengl.DebugGL2;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import graphics.BlendMode;
import graphics.GFX;
import graphics.GLTextRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import settings.GraphicsSettings;

import util.Compass;

public class LanguageTests implements GLEventListener
{
	JFrame frame;
	GLCanvas canvas;
	JList list;
	ArrayList<TextEntry> textEntries;


	public static void main(final String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				new LanguageTests();
			}
		});
	}
	
	
	/**
	 * Holds everything display needs to redraw one tested string; toString returns the key, so the
	 * JList shows keys.
	 */
	class TextEntry
	{
		final String key;
		final String text;
		final GLTextRenderer font;
		final float scale;
		final int maxWidth;
		final int maxHeight;

		public TextEntry(String key, String text, GLTextRenderer font, float scale, int maxWidth, int maxHeight)
		{
			this.key = key;
			this.text = text;
			this.font = font;
			this.scale = scale;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}

		public String toString()
		{
			return key;
		}
	}


	public LanguageTests()
	{
		frame = new JFrame("Language Tests"); //$NON-NLS-1$
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		GLProfile profile = GLProfile.get(GLProfile.GL2);
		GLCapabilities caps = new GLCapabilities(profile);
		canvas = new GLCanvas(caps);
		canvas.setMinimumSize(new Dimension(1, 1));
		canvas.addGLEventListener(this);
		canvas.setPreferredSize(new Dimension(720, 1200/2));
		JPanel pan = new JPanel(new BorderLayout());
		pan.add(canvas, BorderLayout.CENTER);

		list = new JList(new DefaultListModel());
		list.setPreferredSize(new Dimension(360, 1200/2));
		pan.add(list, BorderLayout.WEST);
		list.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				canvas.repaint();
			}
		});

		frame.add(pan);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		textEntries = new ArrayList<TextEntry>();
	}


	public void init(GLAutoDrawable drawable)
	{
		// The GFX fonts used by testPrimary and the GFX.gl field read in display both come from
		// this call, so runTests must run after it. DebugGL2 wraps the context so GL errors are
		// raised at the call that caused them.
		new GFX(new DebugGL2((GL2)drawable.getGL()), GraphicsSettings.serializer.read("graphics.txt"), true, true); //$NON-NLS-1$
		
		runTests();
	}
	
	
	private void test1(Language lang, GLTextRenderer font, float fontScale, int maxWidth, int maxHeight, String key, Object... args)
	{
		String text = lang.text("english", key, "_MISSING_", args); //$NON-NLS-1$ //$NON-NLS-2$
		// Sizes are font units times fontScale. A string is reported once it reaches the limit,
		// not only once it passes it: a width of 512.0 against maxWidth 512 already counts as too
		// wide.
		float width = font.getStringWidth(text) * fontScale;
		float height = font.getStringHeight(text) * fontScale;
		if(width >= maxWidth)
			System.err.println("Text for key \"" + key + "\" is too wide (" + width + "/" + maxWidth + "): " + text); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if(height >= maxHeight)
			System.err.println("Text for key \"" + key + "\" is too tall (" + height + "/" + maxHeight + "): " + text); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// Appending to both collections in the same order keeps the list's selected index valid
		// for textEntries.get in display.
		TextEntry e = new TextEntry(key, text, font, fontScale, maxWidth, maxHeight);
		textEntries.add(e);
		((DefaultListModel)list.getModel()).addElement(e);
	}


	@Override
	public void dispose(GLAutoDrawable drawable)
	{
	}


	@Override
	public void display(GLAutoDrawable drawable)
	{
		GL2 gl = GFX.gl;
		
		gl.glClearColor(3/4f, 3/4f, 3/4f, 1f);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
		
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// The view is always 1280 units wide, the height follows the canvas aspect ratio, and y
		// points down. For example, a 720x600 canvas gives 600*1280/720 ≈ 1066.7 units of height.
		gl.glOrthof(0.0f, 1280.0f, canvas.getHeight() * 1280.0f / canvas.getWidth(), 0.0f, -1.0f, 1.0f);
		
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		gl.glEnable(GL2.GL_BLEND);
		BlendMode.NORMAL.set();
		
		// When nothing is selected, getSelectedIndex is -1 and only the grey clear is shown.
		if(list.getSelectedIndex() >= 0)
		{
			gl.glDisable(GL2.GL_CULL_FACE);
			TextEntry e = textEntries.get(list.getSelectedIndex());
			e.font.setColor(0, 0, 0, 1);
			e.font.begin();
			// Drawing at (maxWidth/2, maxHeight/2) with CENTER centers the text in the box whose
			// top-left corner is the origin.
			e.font.draw(e.text, e.maxWidth / 2, e.maxHeight / 2, Compass.CENTER, e.scale);
			e.font.end();
			gl.glColor3f(1, 0, 0);
			// Only the right and bottom edges are drawn, because the top and left edges of the box
			// lie on the view's own edges.
			gl.glBegin(GL2.GL_LINE_STRIP);
			gl.glVertex2f(e.maxWidth, 0);
			gl.glVertex2f(e.maxWidth, e.maxHeight);
			gl.glVertex2f(0, e.maxHeight);
			gl.glEnd();
		}
	}


	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
	{
	}
	
	
	private void runTests()
	{
		testPrimary("dummy"); //$NON-NLS-1$
	}
	
	
	void testPrimary(String langName)
	{
		Language lang = new Language(langName, MissingKeysMode.PRINT_INFO);
		// The title must fit inside 640x88 units at half scale, and the button inside 512x56.
		test1(lang, GFX.gfx.dueDate96, 0.5f, 1280/2, 176/2, "menu.MainMenu.MenuTitle"); //$NON-NLS-1$
		test1(lang, GFX.gfx.kirsty48, 0.5f, 512, 56, "menu.MainMenu.ContinueButton"); //$NON-NLS-1$
	}
}
