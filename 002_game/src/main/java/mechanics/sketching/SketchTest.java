/*
 * Replays sketch.dat into a SketchModel sized for the UI scale and shows the result in a panel.
 * The constructor reads every event, exiting if reading fails, and prepares a white image. A
 * daemon thread then passes each event to a Context and repaints now and then. The animator thread
 * writes the model's pixels and dirty area, and the panel's paint copies the dirty area into the
 * image before drawing it.
 */
package mechanics.sketching;

import gui.ScalableSwing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SketchTest
{
	private static final String FILE = "sketch.dat";
	
	ScalableSwing scaler = new ScalableSwing();
	BufferedImage image;
	SketchModel model = new SketchModel(scaler.getUIScale());
	JPanel drawingPanel;
	
	ArrayList<SketchEvent> data;
	/**
	 * Only the animator thread changes this; volatile makes its progress visible to other threads.
	 */
	volatile int dataIndex;
	
	
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				SketchTest dui = new SketchTest();
				final JFrame f = new JFrame();
				// Closing disposes the frame, and windowClosed then ends the process.
				f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				f.addWindowListener(new WindowAdapter()
				{
					@Override
					public void windowClosing(WindowEvent e)
					{
						f.dispose();
					}
					@Override
					public void windowClosed(WindowEvent e)
					{
						System.exit(0);
					}
				});
				f.add(dui.getPanel());
				f.pack();
				f.setLocationRelativeTo(null);
				f.setVisible(true);
			}
		});
	}


	public SketchTest()
	{
		DataInputStream dis = null;
		try
		{
			dis = new DataInputStream(new FileInputStream(new File(FILE)));
			data = model.readStrokes(dis);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			System.exit(1);
		}
		finally
		{
			if(dis != null)
				try
				{
					dis.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
		}

		// Kept separate from the model's array; paintComponent copies changed areas into it.
		image = new BufferedImage(model.scaledWidth, model.scaledHeight, BufferedImage.TYPE_3BYTE_BGR);
		// Initialize white
		{
			byte[] initialData = new byte[model.scaledWidth * model.scaledHeight * 3];
			Arrays.fill(initialData, (byte) 255);
			image.getRaster().setDataElements(0, 0, model.scaledWidth, model.scaledHeight,
					initialData);
		}

		if(drawingPanel != null)
			drawingPanel.repaint();
		drawingPanel = new JPanel()
		{
			private static final long serialVersionUID = -804985168821587208L;
			@Override
			protected void paintComponent(Graphics g)
			{
				Rectangle dirtyRect = model.getDirtyRectangle();
				// The model's dirty area is not reset here, so each paint copies everything
				// touched so far.
				if(dirtyRect == null || dirtyRect.isEmpty())
				{
					g.drawImage(image, 0, 0, null);
				}
				else
				{
					// The block from getRGBData uses the same row-major 3-byte layout that
					// setDataElements expects for this rectangle.
					image.getRaster().setDataElements(
							dirtyRect.x,
							dirtyRect.y,
							dirtyRect.width,
							dirtyRect.height,
							model.getRGBData(dirtyRect));
					g.drawImage(image, 0, 0, null);
				}
			}
		};
		drawingPanel.setPreferredSize(new Dimension(model.scaledWidth, model.scaledHeight));

		Thread t = new Thread("Sketch-Test-Animator") //$NON-NLS-1$
		{
			@Override
			public void run()
			{
				SketchModel.Context ctx = new SketchModel.Context(model);
				while(dataIndex < data.size())
				{
					SketchEvent obj = data.get(dataIndex);
					ctx.process(obj);
					try
					{
						// Every eighth event (index 0, 8, 16, …) sleeps 1000/60 = 16 ms by integer
						// division and then repaints, so about eight events appear per frame.
						if(dataIndex % 8 == 0)
						{
							Thread.sleep(1000/60);
							drawingPanel.repaint();
						}
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					++dataIndex;
				}
				// Shows the events that came after the last repaint inside the loop.
				drawingPanel.repaint();
			}
		};
		// As a daemon, the thread does not keep the JVM running once the window is closed.
		t.setDaemon(true);
		t.start();
	}


	public Component getPanel()
	{
		return drawingPanel;
	}
}
