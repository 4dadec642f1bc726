/*
 * Runs a standalone Swing window that lists every model from Model.getFileNames(), filters the
 * list by name or keywords, and shows the selected model on a JOGL canvas that the user orbits by
 * dragging and zooms with the mouse wheel. Each model's keywords and camera angles live in a
 * ModelInfo that is read from and written to a text file under GEN_DIR, while window geometry and
 * the last selection live in ModelPreviewerSettings. A selection passes through selectionChanged
 * and setSelectedModel, which hand the outgoing model to the render loop through prevModelInfo. On
 * the next display call that model is drawn in a 64 by 64 viewport and saved as a PNG, and then
 * the current model is drawn. Closing the window saves every ModelInfo and the settings, then
 * exits the process.
 */
package gui;

import com.jogamp.opengl.DebugGL2;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.FPSAnimator;

import graphics.BlendMode;
import graphics.BufferedImageUtil;
import graphics.GFX;
import graphics.Model;
import graphics.Mtllib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import owg.shallowserializer.ShallowSerializer;

import settings.GraphicsSettings;

import util.Calc;
import util.V3F;

public class ModelPreviewer implements GLEventListener {
	
	
	/**
	 * Holds the per-model keyword and camera files, the PNG thumbnails and the settings file; the
	 * constructor creates it before reading anything from it.
	 */
	static final File GEN_DIR = new File("res/generated/modelPreview");
	static final File SETTINGS_FILE = new File(GEN_DIR, "modelPreviewSettings.txt");
	
	ScalableSwing scaler;
	ModelPreviewerSettings settings;
	
	/**
	 * Filled by reload in Model.getFileNames() order; the filtered list maps its rows back to
	 * indices in this list.
	 */
	ArrayList<ModelInfo> modelInfos;
	
	JFrame frame;
	JSplitPane rootPanel;
	/**
	 * Builds the previewer on the Swing event thread, because the constructor creates and shows
	 * Swing components.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new ModelPreviewer();
			}
		});
	}
	
	/**
	 * Window bounds, divider position and selected model name, restored at startup and saved in
	 * windowClosed; -1 and null mean nothing was stored, and the constructor then falls back to
	 * pack and centering.
	 */
	public static class ModelPreviewerSettings {
		static final ShallowSerializer<ModelPreviewerSettings> SERIALIZER = new ShallowSerializer<>(ModelPreviewerSettings.class);
		
		public ModelPreviewerSettings() {
			// The constructor configures the shared static serializer, so these null-handling
			// settings take effect for every read that constructs an instance.
			SERIALIZER.setNullBehaviour(ShallowSerializer.NullBehaviour.KEEP_DEFAULT_VALUE);
			SERIALIZER.setNullString("null");
			windowX = -1;
			windowY = -1;
			windowWidth = -1;
			windowHeight = -1;
			dividerLocation = -1;
			selectedModel = null;
		}
		int windowX;
		int windowY;
		int windowWidth;
		int windowHeight;
		int dividerLocation;
		String selectedModel;
	}
	
	/**
	 * Per-model state: keywords and the orbit camera (horizontal angle, vertical angle, distance)
	 * are stored per model, while modelName is assigned by reload after each read and model and
	 * center are filled in on the first render.
	 */
	public static class ModelInfo {
		static final ShallowSerializer<ModelInfo> SERIALIZER = new ShallowSerializer<>(ModelInfo.class);
		
		transient String modelName;
		transient Model model = null;
		transient V3F center = null;
		
		String keywords = "";
		/**
		 * The default 3π/2 with vAngle π/8 and distance 8 places the camera at roughly center plus
		 * (0, 7.39, 3.06), using cos(π/8) ≈ 0.924 and sin(π/8) ≈ 0.383 in render's formula.
		 */
		double hAngle = 3D/2D*Math.PI;
		double vAngle = Math.PI/8D;
		double distance = 8D;
		
		@Override
		public String toString() {
			// The JList shows this text for each row, so rows display the model file name.
			return modelName;
		}
	}
	JPanel findPanel = null;
	GLCanvas canvas;
	JTextArea keywordsArea;
	
	FPSAnimator animator;
	
	/**
	 * Last mouse position of an active left-button drag; null when no drag is in progress, which
	 * makes mouseDragged ignore motion.
	 */
	Point dragStart = null;
	
	// renderer
	ModelInfo prevModelInfo = null;
	ModelInfo currentModelInfo = null;
	
	/**
	 * Pixel buffer for the thumbnail, texW*texH*3 bytes (12288 for 64 by 64), allocated in init
	 * and reused by every readback in display.
	 */
	byte[] rgb;
	int texW = 64;
	int texH = 64;
	
	public ModelPreviewer() {
		scaler = new ScalableSwing();
		Calc.mkdirs(GEN_DIR);
		settings = ModelPreviewerSettings.SERIALIZER.read(SETTINGS_FILE);
		frame = new JFrame("Sulphur Nimbus Model Previewer");
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Closing only disposes the frame; the save-and-exit work runs in windowClosed, which
		// dispose triggers.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				frame.dispose();
			}
			
			@Override
			public void windowClosed(WindowEvent e) {
				// Runs before System.exit so the keywords currently in the text area and every
				// ModelInfo reach disk along with the window state.
				writeModelInfos();
				settings.windowX = frame.getX();
				settings.windowY = frame.getY();
				settings.windowWidth = frame.getWidth();
				settings.windowHeight = frame.getHeight();
				settings.dividerLocation = rootPanel.getDividerLocation();
				settings.selectedModel = currentModelInfo==null ? null : currentModelInfo.modelName;
				ModelPreviewerSettings.SERIALIZER.write(SETTINGS_FILE, settings);
				System.exit(0);
			}
		});
		
		GLProfile profile = GLProfile.get("GL2");
		GLCapabilities caps = new GLCapabilities(profile);
		
		rootPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
		
		JPanel rightPanel = new JPanel(new BorderLayout());
		
		canvas = new GLCanvas(caps);
		canvas.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (currentModelInfo != null) {
					double s = 0.033333;
					if (e.getUnitsToScroll()<0) {
						// Scrolling up gives negative units, so the divisor exceeds 1 and the
						// camera moves closer: with 3 units the divisor is 1.1 and a distance of 8
						// becomes about 7.27, never going below 0.01. Scrolling down multiplies
						// instead, so 3 units turn 8 into 8.8.
						currentModelInfo.distance = Math.max(0.01, currentModelInfo.distance/(1D-s*e.getUnitsToScroll()));
					} else {
						currentModelInfo.distance = currentModelInfo.distance*(1D+s*e.getUnitsToScroll());
					}
				}
			}
		});
		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getButton()==MouseEvent.BUTTON1) {
					dragStart = e.getPoint();
				}
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.getButton()==MouseEvent.BUTTON1) {
					dragStart = null;
				}
			}
		});
		canvas.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				if (dragStart!=null && currentModelInfo!=null) {
					// The drag offset is divided by the canvas size, so one full canvas width
					// turns hAngle by 1.5π; for example, 100 px on a 400 px canvas gives 0.25 and
					// a turn of 0.375π.
					double ox = (e.getX()-dragStart.x);
					double oy = (e.getY()-dragStart.y);
					ox = ox/canvas.getWidth();
					oy = oy/canvas.getHeight();
					currentModelInfo.hAngle = Calc.cyclic(currentModelInfo.hAngle-ox*Math.PI*1.5D, 0, Math.PI*2D);
					// vAngle is kept between -π/2 and π/2 so the camera cannot go past straight up
					// or straight down.
					currentModelInfo.vAngle = Calc.limit(currentModelInfo.vAngle+oy*Math.PI*1.5D, -Math.PI/2D, Math.PI/2D);
					// Resetting the start point makes each event apply only the motion since the
					// previous event, so rotation does not accumulate twice.
					dragStart = e.getPoint();
				}
			}
		});
		canvas.setMinimumSize(new Dimension(1, 1));
		// GL callbacks (init, display) reach this object through the canvas, not through the
		// animator.
		canvas.addGLEventListener(this);
		
		rightPanel.add(canvas, BorderLayout.CENTER);
		
		canvas.setPreferredSize(scaler.dimension(256, 256));
		
		rootPanel.setRightComponent(rightPanel);
		
		keywordsArea = new JTextArea(4, 1);
		rightPanel.add(keywordsArea, BorderLayout.SOUTH);
		
		// Must run before the saved selection is looked up below, because it fills modelInfos;
		// keywordsArea has to exist first since setSelectedModel writes into it.
		reload();
		
		frame.add(rootPanel);
		if (settings.windowWidth>0 && settings.windowHeight>0) {
			frame.setSize(settings.windowWidth, settings.windowHeight);
			// A saved x at or below minus the width means the window was entirely left of the
			// origin, for example width 800 and x -800, so it is centered instead.
			if (settings.windowX<=-settings.windowWidth) {
				frame.setLocationRelativeTo(null);
			} else {
				frame.setLocation(settings.windowX, settings.windowY);
			}
		} else {
			frame.pack();
			frame.setLocationRelativeTo(null);
		}
		if (settings.dividerLocation>=0) rootPanel.setDividerLocation(settings.dividerLocation);
		ModelInfo selected = null;
		if (settings.selectedModel!=null) {
			// If no model matches the saved name, selected stays null.
			for (ModelInfo mi : modelInfos) {
				if (mi.modelName.equals(settings.selectedModel)) {
					selected = mi;
					break;
				}
			}
		}
		setSelectedModel(selected);
		frame.setVisible(true);
		
		// Drives display at 60 frames per second; init starts it once the GL context is ready.
		animator = new FPSAnimator(canvas, 60);
	}
	private void reload() {
		// On a repeated call, the previous panel is removed and the current ModelInfos are saved
		// before they are read again from disk.
		if (findPanel!=null) {
			rootPanel.remove(findPanel);
			writeModelInfos();
		}
		modelInfos = new ArrayList<>();
		for (String fName : Model.getFileNames()) {
			// Each model reads its own text file; modelName is set after the read so it always
			// matches the file list.
			ModelInfo mi = ModelInfo.SERIALIZER.read(modelInfoFile(fName));
			mi.modelName = fName;
			modelInfos.add(mi);
		}
		
		// main selection panel
		findPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		
		int W = 160*scaler.getUIScale();
		
		JPanel searchPanel = new JPanel(new VerticalLayout(0, 3));
		
		// The list model works on an array snapshot in modelInfos order, which is why
		// getOriginalIndexFor indexes straight into modelInfos.
		final FilteredListModel<ModelInfo> listModel = new FilteredListModel<>(modelInfos.toArray(new ModelInfo[modelInfos.size()]), null);
		final JList objectList = new JList<>(listModel);
		objectList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		objectList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				selectionChanged(objectList, listModel);
			}
		});
		JScrollPane scrollPane = new JScrollPane(objectList);
		scrollPane.setPreferredSize(new Dimension(W, 200+78*4*scaler.getUIScale()));
		searchPanel.add(scrollPane, 1D);
		
		final JTextField filter = new JTextField();
		filter.setPreferredSize(new Dimension(W, filter.getPreferredSize().height));
		searchPanel.add(filter);
		filter.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				change();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				change();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				change();
			}
			
			private void change() {
				// Matching is a case-insensitive substring test on the name or the keywords; an
				// empty filter matches every model because any string contains the empty string.
				final String text = filter.getText().toLowerCase();
				listModel.setFilter(new FilteredListModel.Filter<ModelInfo>() {
					@Override
					public boolean accept(ModelInfo object) {
						if (object.modelName.toLowerCase().contains(text)) return true;
						if (object.keywords.toLowerCase().contains(text)) return true;
						return false;
					}
				});
				objectList.repaint();
				// Filtering changes which model a given row index refers to, so the selection is
				// re-evaluated right after the filter is set.
				selectionChanged(objectList, listModel);
			}
		});
		
		// assemble main panel
		Dimension zeroSize = new Dimension(0, 0);
		Dimension spacerSize = scaler.dimension(16, 16);
		
		// padding
		gbc.gridwidth = 5; findPanel.add(new Box.Filler(zeroSize, spacerSize, spacerSize), gbc);
		gbc.gridwidth = 1; gbc.gridx = 0; gbc.gridy++;
		// padding
		findPanel.add(new Box.Filler(zeroSize, spacerSize, spacerSize), gbc);
		gbc.gridwidth = 3; gbc.weightx = 1D; gbc.weighty = 1D; gbc.gridx++;
		findPanel.add(searchPanel, gbc);
		gbc.gridwidth = 1; gbc.weightx = 0D; gbc.weighty = 0D; gbc.gridx+=3;
		// padding
		findPanel.add(new Box.Filler(zeroSize, spacerSize, spacerSize), gbc);
		gbc.gridx = 0; gbc.gridy++; gbc.gridwidth = 5;
		// padding
		findPanel.add(new Box.Filler(zeroSize, spacerSize, spacerSize), gbc);
		
		rootPanel.setLeftComponent(searchPanel);
		
		// menu bar
		JMenuBar mb = new JMenuBar();
		JMenu tools = new JMenu("Tools");
		mb.add(tools);
		// For each model whose Model reports a changed default mtllib, copies its file to a
		// temporary file, replaces the first mtllib line with the default library name, and then
		// replaces the original file with the copy.
		tools.add(new AbstractAction("Fix mtllibs") {
			@Override
			public void actionPerformed(ActionEvent e) {
				File tmpFile = new File("res/generated/tmp.obj");
				for (ModelInfo modelInfo : modelInfos) {
					File modelFile = new File("res/models", modelInfo.modelName);
					BufferedReader br = null;
					PrintWriter pw = null;
					try {
						Model model = Model.get(modelInfo.modelName);
						if (model==null) {
							throw new IOException("Failed to load "+modelInfo);
						}
						if (!model.isDefaultMTLLibChanged()) {
							continue;
						}
						br = new BufferedReader(new FileReader(modelFile));
						pw = new PrintWriter(tmpFile);
						boolean notFirst = false;
						String in;
						mainWhileLoop:
						while ((in = br.readLine())!=null) {
							if (notFirst) {
								// A line break is written before every line except the first, so
								// the copy gets no trailing newline at the end.
								pw.println();
							} else {
								notFirst = true;
							}
							// skip leading whitespace
							int start;
							for (start = 0; start<in.length(); start++) {
								if (!Character.isWhitespace(in.charAt(start))) {
									break;
								}
							}
							// check if line is mtllib
							if (in.startsWith("mtllib ", start)) {
								System.out.println(modelInfo+" corrected to "+model.getDefaultMTLLib());
								pw.print(in.substring(0, start));
								pw.print("mtllib ");
								pw.print(model.getDefaultMTLLib());
								break mainWhileLoop;
							} else if (in.startsWith("mtllib:", start)) {
								System.out.println(modelInfo+" corrected to "+model.getDefaultMTLLib());
								pw.print(in.substring(0, start));
								pw.print("mtllib:");
								pw.print(model.getDefaultMTLLib());
								break mainWhileLoop;
							}
							pw.print(in);
						}
						// Copies the remaining lines unchanged once the first mtllib line has been
						// handled.
						while ((in = br.readLine())!=null) {
							pw.println();
							pw.print(in);
						}
						// Both streams are closed before the delete and move so the file handles
						// are released; forceClose in finally covers the paths that throw.
						br.close();
						pw.close();
						if (!modelFile.delete()) {
							throw new IOException("Failed to delete \""+modelFile+"\"");
						}
						Calc.move(tmpFile, modelFile);
					} catch (IOException err) {
						err.printStackTrace();
					} finally {
						Calc.forceClose(br);
						Calc.forceClose(pw);
					}
				}
			}
		});
		frame.setJMenuBar(mb);
	}
	/**
	 * Maps the selected row of the filtered list back to its ModelInfo, or clears the selection
	 * when the row is missing or past the end of the shorter filtered list.
	 */
	protected void selectionChanged(final JList objectList, final FilteredListModel<ModelInfo> listModel) {
		// A selected index past the list's end clears the selection.
		if (objectList.getSelectedIndex()>=listModel.getSize()) {
			objectList.setSelectedIndex(-1);
			setSelectedModel(null);
		} else if (objectList.getSelectedIndex()>=0) {
			setSelectedModel(modelInfos.get(listModel.getOriginalIndexFor(objectList.getSelectedIndex())));
		} else {
			setSelectedModel(null);
		}
	}
	/**
	 * Selecting the same model again returns early, so unsaved keyword edits in the text area are
	 * not overwritten.
	 */
	protected void setSelectedModel(ModelInfo modelInfo) {
		if (modelInfo==currentModelInfo) return;
		if (currentModelInfo!=null) {
			// Saves the text area back into the outgoing model before the area is reused for the
			// new one.
			currentModelInfo.keywords = keywordsArea.getText();
		}
		// Handing the outgoing model to display makes the next frame save its thumbnail with the
		// camera the user left it at.
		prevModelInfo = currentModelInfo;
		currentModelInfo = modelInfo;
		if (modelInfo==null) {
			keywordsArea.setEditable(false);
			keywordsArea.setBackground(Color.LIGHT_GRAY);
			keywordsArea.setText("");
		} else {
			keywordsArea.setEditable(true);
			keywordsArea.setBackground(Color.WHITE);
			keywordsArea.setText(modelInfo.keywords);
		}
	}
	/**
	 * Pulls the pending keyword edit from the text area first, so the file written for the current
	 * model includes it.
	 */
	private void writeModelInfos() {
		if (currentModelInfo!=null) {
			currentModelInfo.keywords = keywordsArea.getText();
		}
		for (ModelInfo m : modelInfos) {
			ModelInfo.SERIALIZER.write(modelInfoFile(m.modelName), m);
		}
	}
	
	/**
	 * The .txt and .png files share the stem produced by Calc.stripExtension, in GEN_DIR.
	 */
	private File modelInfoFile(String fName) {
		return new File(GEN_DIR, Calc.stripExtension(fName)+".txt");
	}
	private File modelImageFile(String fName) {
		return new File(GEN_DIR, Calc.stripExtension(fName)+".png");
	}
	@Override
	public void init(GLAutoDrawable drawable) {
		// Sets up GFX around a DebugGL2 wrapper of this canvas's context, with graphics settings
		// read from graphics.txt; render and display use it through GFX.gl.
		new GFX(new DebugGL2((GL2)drawable.getGL()), GraphicsSettings.serializer.read("graphics.txt"), true, true);
		GFX.loadTextures();
		GFX.loadDefaults();
		
		Mtllib.init();
		
		GL2 gl = GFX.gl;
		// Prepare framebuffer to render model to RGB png
		int[] ids = new int[3];
		gl.glGenTextures(2, ids, 0);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, ids[0]);
		rgb = new byte[texW*texH*3];
		gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGB8, texW, texH, 0, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgb));
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		
		gl.glBindTexture(GL2.GL_TEXTURE_2D, ids[1]);
		// A packed 24-bit depth and 8-bit stencil texture, sized like the color texture, so the
		// same framebuffer can hold both attachments.
		gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_DEPTH_STENCIL, texW, texH, 0, GL2.GL_DEPTH_STENCIL, GL2.GL_UNSIGNED_INT_24_8, null);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		
		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
		gl.glGenFramebuffers(1, ids, 2);
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, ids[2]);
		gl.glFramebufferTexture2D(GL2.GL_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0, GL2.GL_TEXTURE_2D, ids[0], 0);
		gl.glFramebufferTexture2D(GL2.GL_FRAMEBUFFER, GL2.GL_DEPTH_STENCIL_ATTACHMENT, GL2.GL_TEXTURE_2D, ids[1], 0);
		int status = gl.glCheckFramebufferStatus(GL2.GL_FRAMEBUFFER);
		// An incomplete framebuffer aborts init with the status code instead of continuing.
		if (status!=GL2.GL_FRAMEBUFFER_COMPLETE) {
			throw new GLException("Framebuffer status error code: "+status);
		}
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
		// Starts the frame loop only after GFX and the textures exist, since display depends on
		// both.
		animator.start();
	}
	@Override
	public void dispose(GLAutoDrawable drawable) {
		
	}
	
	@Override
	public void display(GLAutoDrawable drawable) {
		// GFX.step runs once per frame, before any drawing.
		GFX.step();
		
		if (prevModelInfo!=null) {
			GL2 gl = GFX.gl;
			GFX.pushAttrib(GL2.GL_VIEWPORT_BIT);
			// The viewport shrinks to the thumbnail size and the aspect passed is 1, so the
			// readback covers exactly texW by texH pixels; the viewport attribute pushed above is
			// restored by popAttrib.
			gl.glViewport(0, 0, texW, texH);
			render(prevModelInfo, 1f);
			gl.glReadPixels(0, 0, texW, texH, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgb));
			byte[] tmp = new byte[3*texW];
			// flip image
			for (int y = 0; y<texH/2; y++) {
				System.arraycopy(rgb, y*texW*3, tmp, 0, tmp.length);
				System.arraycopy(rgb, (texH-1-y)*texW*3, rgb, y*texW*3, tmp.length);
				System.arraycopy(tmp, 0, rgb, (texH-1-y)*texW*3, tmp.length);
			}
			BufferedImage image = new BufferedImage(texW, texH, BufferedImage.TYPE_3BYTE_BGR);
			image.getRaster().setDataElements(0, 0, texW, texH, rgb);
			PrintWriter pw = null;
			try {
				BufferedImageUtil.write(image, "PNG", modelImageFile(prevModelInfo.modelName));
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				Calc.forceClose(pw);
			}
			image.flush();
			gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
			GFX.popAttrib();
			// Clearing the field limits each selection change to one thumbnail write.
			prevModelInfo = null;
		}
		
		// The live view uses the canvas aspect ratio, which is recomputed every frame.
		render(currentModelInfo, (float)canvas.getWidth()/canvas.getHeight());
	}
	
	private void render(ModelInfo modelInfo, float aspect) {
		// The model is loaded on first render, and its axis-aligned bounds become the orbit
		// center; the flat vertex array holds x,y,z triples, so i%3 selects the axis.
		if (modelInfo!=null && modelInfo.model==null) {
			modelInfo.model = Model.get(modelInfo.modelName);
			V3F min = new V3F(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
			// min starts at Float.MAX_VALUE on every axis and max at min.clone().reverse(), so the
			// first vertex replaces both.
			V3F max = min.clone().reverse();
			float[] verts = modelInfo.model.getVertices();
			for (int i = 0; i<verts.length; i++) {
				min.p[i%3] = Math.min(min.p[i%3], verts[i]);
				max.p[i%3] = Math.max(max.p[i%3], verts[i]);
			}
			modelInfo.center = min.makeAverage(max, 0.5f);
		}
		GL2 gl = GFX.gl;
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// With no model, an orthographic view whose bottom is 2 and top is -2 (y points down)
		// shows the placeholder unit sphere.
		if (modelInfo==null) {
			gl.glOrthof(-2f*aspect, 2f*aspect, 2f, -2f, -64f, 64f);
		} else {
			GFX.glu.gluPerspective(45f, aspect, 0.01f, 1000f);
		}
		
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		if (modelInfo!=null) {
			
			double hCos = Math.cos(modelInfo.hAngle);
			double hNegSin = -Math.sin(modelInfo.hAngle);
			double vCos = Math.cos(modelInfo.vAngle);
			double vSin = Math.sin(modelInfo.vAngle);
			double distance = modelInfo.distance;
			float cx = modelInfo.center.x();
			float cy = modelInfo.center.y();
			float cz = modelInfo.center.z();
			// Mirrors y before the look-at, which reverses the screen-space winding of triangles
			// and therefore which faces the front-face culling below removes.
			gl.glScalef(1f, -1f, 1f);
			// Eye position in spherical coordinates around the center: distance times (cos h·cos
			// v, -sin h·cos v, sin v), with (0,0,-1) as the up vector.
			GFX.glu.gluLookAt(
					cx+distance*hCos*vCos, 
					cy+distance*hNegSin*vCos, 
					cz+distance*vSin, 
					cx, cy, cz, 
					0d, 0d, -1d);
		}
		{
			gl.glEnable(GL2.GL_CULL_FACE);
			GFX.setCullFace(GL2.GL_FRONT);
			gl.glEnable(GL2.GL_DEPTH_TEST);
			gl.glDepthFunc(GL2.GL_LEQUAL);
			gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL2.GL_NICEST);
			gl.glClearDepth(1f);
			gl.glClearColor(0.75f, 0.75f, 0.75f, 1f);
			// Clears to a light gray and resets depth and stencil every frame, for both the live
			// view and the thumbnail pass.
			gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT | GL2.GL_STENCIL_BUFFER_BIT);
			gl.glEnable(GL2.GL_BLEND);
			BlendMode.NORMAL.set();
			GFX.gl.glAlphaFunc(GL2.GL_GEQUAL, 1f);
			gl.glColorMaterial(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
			gl.glEnable(GL2.GL_COLOR_MATERIAL);
			gl.glEnable(GL2.GL_NORMALIZE);
			gl.glEnable(GL2.GL_LIGHTING);
			float[] lightColor = GFX.GRAY;
			gl.glEnable(GL2.GL_LIGHT0);
			{
				gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, lightColor, 0);
				gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPECULAR, lightColor, 0);
				gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, lightColor, 0);
				float[] lightPosition = new float[4];
				lightPosition[0] = 0;
				lightPosition[1] = 0;
				lightPosition[2] = 1;
				lightPosition[3] = 0;
				// A w of 0 makes LIGHT0 directional, so the attenuation values below have no
				// effect; the direction is transformed by the modelview set just above.
				gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, lightPosition, 0);
				gl.glLightf(GL2.GL_LIGHT0, GL2.GL_CONSTANT_ATTENUATION, 1f);
				gl.glLightf(GL2.GL_LIGHT0, GL2.GL_LINEAR_ATTENUATION, 0f);
				gl.glLightf(GL2.GL_LIGHT0, GL2.GL_QUADRATIC_ATTENUATION, 0f);
			}
			gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.BLACK, 0);
			gl.glMateriali(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 32);
			gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.BLACK, 0);
			// Two-sided lighting lights back faces as well, since faces seen from inside the model
			// would otherwise stay dark.
			gl.glLightModeli(GL2.GL_LIGHT_MODEL_TWO_SIDE, GL2.GL_TRUE);
			gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL, GL2.GL_SEPARATE_SPECULAR_COLOR);
			gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, GFX.BLACK, 0);
			gl.glColor4fv(GFX.WHITE, 0);
		}
		
		// The placeholder sphere is drawn whenever nothing is selected.
		if (modelInfo==null) {
			GFX.unitSphere1.render();
		} else {
			modelInfo.model.render();
		}
	}
	
	/**
	 * Left empty; render gets its aspect ratio from the canvas size each frame instead.
	 */
	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		
	}
}
