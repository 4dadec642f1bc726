/*
 * Boots the application. main strips leading dashes and backslashes from the command-line
 * arguments. Then, on the Swing thread, it either opens the settings editor or starts a thread
 * that creates a run-flag file and constructs Main; the editor opens when that flag survives from
 * an earlier run or when showSettings is given. The constructor reads release info and settings,
 * shows a splash frame, loads mods, starts audio and a language-loading thread, and waits until
 * the splash has painted. It then builds the OpenGL capabilities, game state stack and window on
 * the Swing thread, storing shared state in public static fields that other code reads afterwards.
 * die saves settings, deletes the flag file and exits, and does so at most once.
 */
package main;

import audio.ALAudio;
import audio.Audio;
import audio.CAAudio;
import audio.JSAudio;

import com.jogamp.nativewindow.AbstractGraphicsDevice;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;

import display.CommonWindow;
import display.CommonWindowAwt;
import display.CommonWindowNewt;

import game.Root;
import game.WorldEditor;
import game.esoteric.PythonScript;

import graphics.BufferedImageUtil;

import gui.CheckThreadViolationRepaintManager;
import gui.CustomTheme;
import gui.ScalableSwing;
import gui.SettingsEditor;

import io.IOH;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.plaf.metal.MetalTheme;

import mechanics.PonyData;
import mechanics.SaveState;
import mechanics.localization.Language;
import mechanics.localization.MissingKeysMode;
import mechanics.localization.SourceLang;

import menu.MainMenu;
import menu.MenuMan;
import menu.MenuScreen;

import settings.AudioMode;
import settings.AudioSettings;
import settings.GraphicsSettings;
import settings.WindowLibrary;
import settings.WindowSettings;

import util.Calc;
import util.IOrderHashSet;
import util.V3D;

public class Main
{
	/* The Application entry-point. */

	public enum GPU
	{
		UNDEFINED,
		AMD_ATI,
		NVIDIA,
		INTEL,
		OTHER
	}

	/**
	 * Argument names are compared after main strips their leading dashes or backslashes, so
	 * -noErrorHandler and noErrorHandler match alike.
	 */
	private static final String NO_ERROR_HANDLER_ARG = "noErrorHandler";
	private static final String SHOW_SETTINGS_ARG = "showSettings";
	/**
	 * Created before Main is constructed and deleted only by die. If it is present at the next
	 * launch, the previous run never finished die, and main opens the settings editor with its
	 * first argument true.
	 */
	private static final String GAME_RUNNING_FILE = "gamerunning.flag";

	public static final long SYSTEM_START_TIME = System.currentTimeMillis();
	public static int SPS = 30;
	public static final String TITLE = "Sulphur Nimbus";
	/**
	 * Keeps arguments in insertion order; the language loader walks it with iterator(key) to read
	 * the value that follows a key such as L1.
	 */
	public static IOrderHashSet<String> args;
	public static V3D gravity;
	/**
	 * Set once by the constructor to 0.3; gravity is then the vector (0, 0, -gravityMagnitude), so
	 * down is negative z.
	 */
	public static double gravityMagnitude;
	public static double airResistance;
	public static final double GROUND_FRICTION = 0.6;

	/**
	 * Flips to true on the first die call. Because of getAndSet, only that first caller saves and
	 * exits, so a close action and a fatal error racing each other cannot run shutdown twice.
	 */
	private static final AtomicBoolean death = new AtomicBoolean();

	/**
	 * Filled by invokeOnAnimator under a lock on the list itself; any reader must hold the same
	 * lock.
	 */
	static LinkedList<Runnable> animRunnables = new LinkedList<Runnable>();

	public static CommonWindow window;
	public static GLAutoDrawable canvas;
	public static JFrame loadFrame;
	public static volatile BufferedImage loadImage;
	/**
	 * Created with a count of one before the splash is scheduled. The splash panel counts it down
	 * when it paints, and the constructor waits on it before OpenGL setup begins.
	 */
	private static CountDownLatch loadFrameRenderedLatch;
	public static ScalableSwing scaler;
	public static ErrorManager errorMan;
	public static Main main;
	public static ClassLoader modClassLoader;
	public static Mod[] mods;

	public static AbstractGraphicsDevice device;
	public static GLProfile profile;
	public static GLCapabilities caps;
	public static GPU gpuVendor = GPU.UNDEFINED;
	public static String gpuInfo = "N/A";

	public static WindowSettings winSettings;
	public static AudioSettings audioSettings;
	/**
	 * die saves this copy rather than audioSettings; the same split applies to the graphics
	 * settings below.
	 */
	public static AudioSettings writableAudioSettings;
	public static GraphicsSettings gfxSettings;
	public static GraphicsSettings writableGFXSettings;

	/** Primary language. */
	public static final int LANG_PRIMARY = 0;
	/** Secondary language. */
	public static final int LANG_SECONDARY = 1;
	/**
	 * Index LANG_PRIMARY names the primary source language and LANG_SECONDARY the secondary. The
	 * language loader clones this array before applying L1 and L2 overrides, so these defaults are
	 * never altered.
	 */
	public static String[] sourceLangs = {SourceLang.ENGLISH.langName, SourceLang.NYNORSK.langName};
	/**
	 * Stays null until the language-loading thread finishes; the constructor joins that thread
	 * before the game window is shown.
	 */
	public static Language[] langs;
	public static Stats stats;
	public static long releaseNo;
	public static String releaseTimestamp;
	public static final int MIN_SURFACE_WIDTH = 640;
	public static final int MIN_SURFACE_HEIGHT = 360;
	
	public static String primaryLanguageText(String key, String nativeStub, Object... args)
	{
		// Looks up the key in the first loaded language, naming the primary source language;
		// calling it before langs is filled fails.
		return langs[0].text(sourceLangs[LANG_PRIMARY], key, nativeStub, args);
	}

	/**
	 * Each pool has one core thread and a maximum of one per processor, with 5 second idle expiry.
	 * With an unbounded queue, ThreadPoolExecutor queues tasks instead of adding threads past the
	 * core one, so tasks submitted to a pool run one after another.
	 */
	public static final ExecutorService threadPool =
										  new ThreadPoolExecutor(
																 1,
																 Runtime.getRuntime().availableProcessors(),
																 5_000, TimeUnit.MILLISECONDS,
																 new LinkedBlockingQueue<Runnable>());
	/** Used for threads that write files. */
	public static final ExecutorService fileWriteThreadPool =
											new ThreadPoolExecutor(
																   1,
																   Runtime.getRuntime().availableProcessors(),
																   5_000, TimeUnit.MILLISECONDS,
																   new LinkedBlockingQueue<Runnable>());
	/** Used for threads that read files. */
	public static final ExecutorService fileReadThreadPool =
										   new ThreadPoolExecutor(
																  1,
																  Runtime.getRuntime().availableProcessors(),
																  5_000, TimeUnit.MILLISECONDS,
																  new LinkedBlockingQueue<Runnable>());
	/** Whether the initial frame has been built. */
	public static volatile boolean frameBuilt;

	public static PonyData getPlayerAppearance()
	{
		return Root.getCurrentEpisodePlayer();
	}
	
	/** @param args the commandline arguments. */
	public static void main(String[] args)
	{
		// Leading dashes and backslashes are stripped in a loop, so --L1 and \L1 both become L1.
		// An argument made only of such characters becomes an empty string.
		Main.args = new IOrderHashSet<String>();
		for (String arg : args)
		{
			while (arg.startsWith("-") || arg.startsWith("\\"))
				arg = arg.substring(1);
			Main.args.add(arg);
		}
		final File grf = new File(GAME_RUNNING_FILE);
		final Runnable startAction = new Runnable()
		{
			@Override
			public void run()
			{
				// Main is constructed off the Swing thread because the constructor waits on the
				// splash latch and then calls invokeAndWait. Done on the Swing thread, the splash
				// could never paint to release the latch.
				final Thread main = new Thread("Main-Instantiator")
				{
					@Override
					public void run()
					{
						try
						{
							// The flag is written before construction, so a failure anywhere in
							// startup leaves it behind.
							if (!grf.exists())
								grf.createNewFile();
						}
						catch (IOException e)
						{
							System.err.println("Failed to create gamerunning.flag");
							e.printStackTrace();
						}
						new Main();
					}
				};
				main.start();
			}
		};
		// The choice between the editor and a direct start is made on the Swing thread, and
		// startAction is handed to the editor in both editor cases.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (grf.exists())
				{
					SettingsEditor.showSettingsEditor(true, startAction);
				}
				else if (Main.args.contains(SHOW_SETTINGS_ARG))
				{
					SettingsEditor.showSettingsEditor(false, startAction);
				}
				else
				{
					startAction.run();
				}
			}
		});
	}

	Main()
	{
		try
		{
			// On Java 9 or later, the manifold library's bypassJava9Security is called
			// reflectively. Any failure, including the class being absent, is only printed and
			// startup continues.
			if (isJava9OrGreater())
			{
				Class<?> necessaryEvilUtil = Class.forName("manifold.util.NecessaryEvilUtil");
				Method bypassMethod = necessaryEvilUtil.getMethod("bypassJava9Security");
				bypassMethod.invoke(null);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		// Sets the default for all later locale-dependent formatting and parsing in the process.
		Locale.setDefault(Locale.ENGLISH);
		PrintStream errorOutput = System.err;
		// The error manager takes over the error stream only when Main was loaded from a jar or
		// rsrc URL and noErrorHandler is absent. Run from loose class files, errors go straight to
		// System.err.
		if (!Main.args.contains(NO_ERROR_HANDLER_ARG))
			if (Main.class.getResource("Main.class").toString().startsWith("jar")
					|| Main.class.getResource("Main.class").toString().startsWith("rsrc"))
			{
				errorMan = new ErrorManager();
				errorOutput = errorMan.getStream();
			}
		LogBlocker.init(System.out, errorOutput);
		LogBlocker.setThreshold("net.java.games.input.LinuxNativeTypesMap", (byte) 12);

		{
			BufferedReader br = null;
			try
			{
				// release.no holds the release number on its first line and a timestamp on its
				// second, read relative to the working directory.
				br = new BufferedReader(new FileReader(new File("release.no")));
				Main.releaseNo = Long.parseLong(br.readLine());
				Main.releaseTimestamp = br.readLine();
			}
			catch (FileNotFoundException err)
			{
				err.printStackTrace();
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						Main.fatalError("The file \"release.no\" could not be found.\n\n" +
										"Please make sure you have extracted the\n" +
										"archive to your disk before running the game,\n" +
										"or make sure you are running it from the\n" +
										"correct directory.\n\n" +
										"Exiting game.", "File not found");
					}
				});
				// A missing file ends construction here; the error dialog is scheduled on the
				// Swing thread, and its die call exits the program.
				return;
			}
			catch (NumberFormatException e)
			{
				// A malformed number only warns, leaving releaseNo at 0 and releaseTimestamp null
				// because the second line is never read.
				System.err.println("Warning: Failed to parse release.no:");
				e.printStackTrace();
			}
			catch (IOException e)
			{
				System.err.println("Warning: Failed to read release.no:");
				e.printStackTrace();
			}
			finally { Calc.forceClose(br); }
		}
		// Called after release.no is read, so the release line shows the parsed values.
		Main.printBasicInfo(System.out);
		// Settings come from fixed file names in the working directory; the audio and graphics
		// settings are copied so that die saves the writable copies.
		winSettings = WindowSettings.serializer.read("window.txt");
		audioSettings = AudioSettings.serializer.read("audio.txt");
		writableAudioSettings = AudioSettings.serializer.copy(audioSettings);
		gfxSettings = GraphicsSettings.serializer.read("graphics.txt");
		writableGFXSettings = GraphicsSettings.serializer.copy(gfxSettings);
		Main.stats = Stats.read();
		Main.loadFrameRenderedLatch = new CountDownLatch(1);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				FileInputStream fin = null;
				MetalTheme theme = null;
				try
				{
					// Tooltips stay up ten minutes: 10 minutes is 600000 ms, which fits an int.
					ToolTipManager.sharedInstance().setDismissDelay((int) TimeUnit.MINUTES.toMillis(10));
					RepaintManager.setCurrentManager(new CheckThreadViolationRepaintManager());
					fin = new FileInputStream("res/worldEditor.metaltheme");
					theme = new CustomTheme(fin);
					System.out.println("Metaltheme read successfully");
				}
				catch (Exception e)
				{
					// A missing theme file is expected and quiet; theme stays null and
					// ScalableSwing receives null.
					if (e instanceof FileNotFoundException)
					{
						System.out.println("No metaltheme file, continuing.");
					}
					else
					{
						System.err.println("Unexpected error: ");
						e.printStackTrace();
					}
				}
				finally
				{
					Calc.forceClose(fin);
				}
				// Must be set before showLoaderFrame, which sizes the splash through scaler.
				Main.scaler = new ScalableSwing(theme);
				Main.this.showLoaderFrame();
			}
		});
		try
		{
			ArrayList<URL> modClasspath = new ArrayList<URL>();
			// Every subfolder and every .jar inside mod goes on a class loader whose parent is
			// this class's loader; other files are ignored. Without a mod folder, the app's own
			// loader is used and mods is empty.
			File mod = new File("mod");
			if (mod.isDirectory())
			{
				for (File file : mod.listFiles())
				{
					URL url = file.toURI().toURL();
					if (file.isDirectory())
					{
						System.out.println("Found mod binary folder: " + url);
						modClasspath.add(url);
					}
					else if (file.getName().endsWith(".jar"))
					{
						System.out.println("Found mod jarfile: " + url);
						modClasspath.add(file.toURI().toURL());
					}
				}
				Main.modClassLoader = new URLClassLoader(modClasspath.toArray(new URL[modClasspath.size()]),
						getClass().getClassLoader());
				// Each Mod subclass found is instantiated once through its no-argument
				// constructor. Any failure aborts the constructor with a RuntimeException on the
				// instantiating thread.
				ArrayList<Class<? extends Mod>> modClasses = ClassFinder.getSubclassesIn("", true, false, Mod.class,
						modClassLoader);
				Main.mods = new Mod[modClasses.size()];
				for (int i = 0; i < mods.length; ++i)
					mods[i] = modClasses.get(i).newInstance();
			}
			else
			{
				Main.modClassLoader = getClass().getClassLoader();
				Main.mods = new Mod[0];
			}
		}
		catch (MalformedURLException err)
		{
			// If this happens something is REALLY wrong with the game build.
			throw new RuntimeException(err);
		}
		catch (Exception err)
		{
			throw new RuntimeException("Failed to load mods", err);
		}
		Main.gravityMagnitude = 0.3;
		Main.gravity = new V3D(0, 0, -Main.gravityMagnitude);
		Main.airResistance = 0.0005;
		final float METERS_IN_A_POONY = 31.252155f;
		Audio.setConstants(SPS, METERS_IN_A_POONY, new File("res/music/"));
		// The audio back end follows the saved mode. Any mode other than CompetentAudio or OpenAL
		// falls through to JSAudio, which also takes the sample rate and buffer size.
		if (audioSettings.mode == AudioMode.CompetentAudio)
			Audio.init(new CAAudio());
		else if (audioSettings.mode == AudioMode.OpenAL)
			Audio.init(new ALAudio());
		else
			Audio.init(new JSAudio(audioSettings.sampleRate, audioSettings.audioBuffer));
		// Sounds load in the background; the Swing setup below waits for them with
		// Audio.waitForLoaderThreads before showing the window.
		Audio.loadDirAsync(new File("res/sounds"), null, 0);
		// Python scripting and both languages load on this thread, in parallel with the splash and
		// OpenGL setup; langs is complete only after the join further down.
		final Thread jythonLoader = new Thread("Jython-Loader")
		{
			@Override
			public void run()
			{
				PythonScript.init();
				Main.langs = new Language[2];
				String[] langNames = sourceLangs.clone();
				if (Main.args.contains("L1"))
				{
					// The first element from the iterator is discarded and the next one is taken
					// as the value. With arguments -L1 xx, langNames[0] becomes xx; an L1 with
					// nothing after it only warns.
					Iterator<String> it = Main.args.iterator("L1");
					it.next();
					if (!it.hasNext())
						System.err.println("Warning: Missing L1");
					else
					{
						langNames[0] = it.next();
						System.out.println("Using L1=" + langNames[0]);
					}
				}
				if (Main.args.contains("L2"))
				{
					Iterator<String> it = Main.args.iterator("L2");
					it.next();
					if (!it.hasNext())
						System.err.println("Warning: Missing L2");
					else
					{
						langNames[1] = it.next();
						System.out.println("Using L2=" + langNames[1]);
					}
				}
				Main.langs[0] = new Language(langNames[0], MissingKeysMode.APPEND_FILE);
				Main.langs[1] = new Language(langNames[1], MissingKeysMode.APPEND_FILE);
			}
		};
		System.out.println("Starting Jython loader thread");
		jythonLoader.start();
		try
		{
			// Blocks until the splash panel has painted once.
			Main.loadFrameRenderedLatch.await();
			System.out.println("Initializing OpenGL");
			// All OpenGL and window setup runs on the Swing thread while this thread waits.
			// Failures arrive wrapped in InvocationTargetException and are unwrapped below.
			SwingUtilities.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					GLProfile.initSingleton();
					System.out.println("Configuring window system");
					Main.device = GLProfile.getDefaultDevice();
					Main.profile = GLProfile.get(device, "GL2"); /* GL2 desktop */
					Main.caps = new GLCapabilities(Main.profile);
					// Multisampling is requested on the drawable only when FBO rendering is off
					// and more than one sample is configured.
					if (!gfxSettings.useFBO && gfxSettings.numSamples > 1)
					{
						caps.setNumSamples(gfxSettings.numSamples);
						caps.setSampleBuffers(true);
					}
					caps.setStencilBits(8);
					caps.setDepthBits(24);
					caps.setAlphaBits(0);
					caps.setRedBits(8);
					caps.setGreenBits(8);
					caps.setBlueBits(8);
					caps.setDoubleBuffered(true);
					caps.setBackgroundOpaque(true);
					caps.setHardwareAccelerated(true);
					caps.setStereo(false);
					// The scene is pushed first. Unless editorEnabled is given, a menu and one
					// more state are pushed after it; with editorEnabled, only the scene is
					// pushed.
					GameStateManager game = new GameStateManager();
					GameStateManager.pushGameState(Scene.me);
					if (!Main.args.contains("editorEnabled"))
					{
						GameStateManager.pushGameState(new MenuMan(false, new MenuMan.MenuSpawner()
						{
							@Override
							public MenuScreen<?> createMenu(MenuMan m)
							{
								return new MainMenu(m);
							}
						}));
						GameStateManager.pushGameState(new Oddwarg());
					}
					Runnable closeAction = new Runnable()
					{
						@Override
						public void run()
						{
							Main.die();
						}
					};
					// The Swing setting picks the AWT-based window; any other library setting
					// picks NEWT, which also takes a small icon.
					if (winSettings.windowLibrary == WindowLibrary.Swing)
						Main.window = new CommonWindowAwt(Main.caps, "res/iconBig.png", Main.TITLE,
								MIN_SURFACE_WIDTH, MIN_SURFACE_HEIGHT, closeAction);
					else
						Main.window = new CommonWindowNewt(Main.caps, "res/iconBig.png", "res/iconSmall.png", Main.TITLE,
								MIN_SURFACE_WIDTH, MIN_SURFACE_HEIGHT, closeAction);
					Main.canvas = Main.window.getCanvas();
					// With auto swap off, JOGL does not swap buffers after each display call, so
					// swapping has to be done explicitly.
					Main.canvas.setAutoSwapBufferMode(false);
					Main.canvas.addGLEventListener(game);
					System.out.println("Initializing IOH");
					IOH.init();
					// A non-daemon thread sleeping for Long.MAX_VALUE ms keeps the JVM from ending
					// on its own; only an interrupt or System.exit stops it.
					Thread sleeper = new Thread("Sleeper-Thread")
					{
						public void run()
						{
							try
							{
								sleep(Long.MAX_VALUE);
							}
							catch (InterruptedException e)
							{
								/* Don't care. */
							}
						}
					};
					sleeper.setPriority(Thread.MIN_PRIORITY);
					sleeper.setDaemon(false);
					sleeper.start();
					
					System.out.println("Joining sound loader thread");
					// The window is shown only after sounds, scripting and languages are ready,
					// and the splash stays up until then.
					Audio.waitForLoaderThreads();
					System.out.println("Joining Jython loader thread");
					try
					{
						jythonLoader.join();
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
					destroyLoaderFrame();
					System.out.println("Displaying canvas");
					window.setSurfaceSize(winSettings.windowedWidth, winSettings.windowedHeight);
					window.setVisible(true);
					// Centers the window on its screen: a screen at x 0 with width 1920 and a
					// window 1280 wide gives x = 0 + 960 - 640 = 320.
					window.setPosition(
							window.getScreenX() + window.getScreenWidth() / 2 - window.getWidth() / 2,
							window.getScreenY() + window.getScreenHeight() / 2 - window.getHeight() / 2);
					frameBuilt = true;
				}
			});
		}
		catch (Throwable err)
		{
			// Peels nested InvocationTargetException wrappers so the real cause is reported.
			while (err instanceof InvocationTargetException)
				err = err.getCause();
			// Without an error manager, the error is only printed and the constructor returns.
			if (errorMan == null)
			{
				err.printStackTrace();
				return;
			}
			// A visible window means startup got far enough to keep running, so the error is
			// reported as a warning; otherwise it is fatal.
			errorMan.uncaughtException(err,
					Main.window != null && window.isVisible() ? ErrorManager.Severity.WARNING
							: ErrorManager.Severity.FATAL_ERROR);
		}
	}

	/** @return whether this JRE is version 9 or higher. */
	public static boolean isJava9OrGreater()
	{
		// Runtimes before 9 report versions like 1.8.0_292, while 9 and later start with the major
		// number, as in 11.0.2.
		return !System.getProperty("java.version").startsWith("1.");
	}

	/** Destroys the loader-frame, and also nulls it out for the garbage
	 * collector. */
	public static void destroyLoaderFrame()
	{
		// A second call does nothing, since the field is nulled after disposal.
		if (loadFrame != null)
		{
			loadFrame.setVisible(false);
			loadFrame.dispose();
			loadFrame = null;
		}
	}

	/** Shows a splash screen with a background image. */
	private void showLoaderFrame()
	{
		try
		{
			Main.loadFrame = new JFrame();
			Main.loadFrame.setUndecorated(true);
			File img = new File("res/in.png");
			Main.loadImage = BufferedImageUtil.read(img);
			// Images not already TYPE_4BYTE_ABGR are replaced by a 4-byte copy.
			if (Main.loadImage.getType() != BufferedImage.TYPE_4BYTE_ABGR)
				Main.loadImage = BufferedImageUtil.make4ByteCopy(Main.loadImage);
			JPanel panel = new JPanel()
			{
				private static final long serialVersionUID = 5167978730573709302L;

				public void paintComponent(Graphics g)
				{
					if (g != null) // It might not have been constructed. 
						if (Main.loadImage != null) // It might not have been loaded yet.
							g.drawImage(Main.loadImage, 0, 0, getWidth(), getHeight(),
									0, 0, loadImage.getWidth(), loadImage.getHeight(), null);
					// Counts down on every paint, even before the image is drawn; only the first
					// counts, since the latch starts at one.
					Main.loadFrameRenderedLatch.countDown();
				}
			};
			// The preferred size is half the image in each dimension before scaling, so a 1600x900
			// image asks for 800x450.
			panel.setPreferredSize(scaler.dimension(Main.loadImage.getWidth() / 2, Main.loadImage.getHeight() / 2));
			Main.loadFrame.add(panel);
			Main.loadFrame.pack();
			Main.loadFrame.setLocationRelativeTo(null);
			Main.loadFrame.setVisible(true);
		}
		catch (IOException e)
		{
			System.err.println("Loader Image Missing");
			// A missing image ends the program, which also ends the constructor's wait on the
			// latch.
			Main.die();
		}
	}

	/** Displays the given message in a dialog and destroys the program.
	 * 
	 * @param msg the message to display to the user. */
	public static void fatalError(String msg, String title)
	{
		// The dialog is modal, so die runs only after the user dismisses it.
		JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
		Main.die();
	}

	/** Closes the main OpenGL window. */
	public static void quit()
	{
		// Only destroys a visible window; it does not save settings or exit by itself, which is
		// what die does.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (Main.window != null && Main.window.isVisible())
					Main.window.destroy();
			}
		});
	}

	/** Kills the entire program immediately.<br/>
	 * This has the side-effect of writing all the settings files to disk. */
	public static void die()
	{
		if (death.getAndSet(true))
			return;
		try
		{
			// The original error stream is restored first, so shutdown errors print directly
			// instead of through the error manager.
			if (Main.errorMan != null)
				System.setErr(Main.errorMan.getOriginalStream());
			// Window teardown errors are caught here so the settings below are still written.
			try {
				Main.destroyLoaderFrame();
				if ((Main.window != null) && Main.window.isVisible())
					Main.window.destroy();
			} catch (Throwable err) { err.printStackTrace(); }
			System.out.println("Writing settings to disk");
			// Each save is skipped when its object was never created, as happens when die runs
			// before startup reached that point.
			if (Main.stats != null)
				Main.stats.updateAndSave(true);
			if (IOH.controls != null)
				IOH.controls.save();
			if (Main.winSettings != null)
				Main.winSettings.save();
			if (Main.writableAudioSettings != null)
				Main.writableAudioSettings.save();
			if (Main.writableGFXSettings != null)
				Main.writableGFXSettings.save();
			Audio.dispose();
			SaveState.completePendingSaveOps(); // Finishes any pending save operations before exiting.
			// Deleting the flag marks a finished run; it is reached only when nothing above threw.
			new File(GAME_RUNNING_FILE).delete();
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		finally
		{
			System.out.println("System exit");
			// Exit sits in finally, so it runs even if a save fails, with status 0 in every case.
			System.exit(0);
		}
	}

	/** Changes the application fullscreen state.
	 * @param full the desired fullscreen state. */
	public static void setFullScreen(boolean full)
	{
		// The setting is recorded even when the window is already in the requested state.
		winSettings.isFullscreen = full;
		if (window.isFullscreen() != full)
		{
			if (full)
				window.setFullscreen(winSettings.fullscreenMode);
			else
				window.disableFullscreen();
			// The editor UI is repainted only after a real change, and only while editing is
			// enabled.
			if ((WorldEditor.me != null) && WorldEditor.me.isEditingEnabled())
				WorldEditor.me.repaintUI();
		}
	}

	/** Moves the window by the given offset.
	 * 
	 * @param dx the horizontal offset.
	 * @param dy the vertical offset. */
	public static void moveFrame(int dx, int dy)
	{
		window.move(dx, dy);
	}

	/** NEVER invoke this unless you absolutely have to, if ever.<br/>
	 * Uses reflection to read the class loader's native library list.
	 * 
	 * @return the list of all currently loaded native libraries. */
	public static Vector<String> getLoadedLibraries()
	{
		final Field LIBRARIES; // Get a reference to the loadedLibraryNames field of the ClassLoader
		try
		{
			// Reads the private loadedLibraryNames field of ClassLoader; any failure finding or
			// reading it is rethrown as a RuntimeException.
			LIBRARIES = ClassLoader.class.getDeclaredField("loadedLibraryNames");
			LIBRARIES.setAccessible(true);
			@SuppressWarnings("unchecked")
			final Vector<String> libraries = (Vector<String>) LIBRARIES.get(Main.class.getClassLoader());
			// Field.get hands back the loader's own Vector, not a copy.
			return libraries;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Prints basic system info about the runtime environment.
	 * 
	 * @param ps the stream to print the info to. */
	public static void printBasicInfo(PrintStream ps)
	{
		ps.println("Java version: " + System.getProperty("java.version"));
		ps.println("OS name: " + System.getProperty("os.name"));
		ps.println("OS architecture: " + System.getProperty("os.arch"));
		ps.println("Number of cores: " + Runtime.getRuntime().availableProcessors());
		ps.println("Free memory: " + Runtime.getRuntime().freeMemory());
		ps.println("Maximum memory: " + Runtime.getRuntime().maxMemory());
		ps.println("Assertions are " + (Main.class.desiredAssertionStatus() ? "[on]" : "[off]"));
		ps.println("Application args: " + Main.args);
		ps.println("Release: " + releaseNo + " - " + releaseTimestamp);
	}

	/** Runs the given runnable in the animation-thread.
	 * 
	 * @param r the runnable to be invoked. */
	public static void invokeOnAnimator(Runnable r)
	{
		synchronized (animRunnables)
		{
			// Only queues the runnable; nothing in this method runs it.
			animRunnables.add(r);
		}
	}
}
