/*
 * Draws the heads-up display, world-editor gizmos, timed corner notifications and the full-screen
 * post-processing pass, and tracks the blob counter for display. Each tick, beginStep clears
 * motionBlur and bloomAlpha, so callers must set them again every step to keep them. Then step
 * counts down the show and fade timers, eases white back to zero and handles the F12 and Shift+F3
 * keys. render runs later: it applies the white or black flash, composites the frame in
 * postProcessing, takes any scheduled screenshot, draws editor overlays while editing is on, and
 * then stacks HUD bars, tutorial hints, notifications and debug text on top. start and reset pair
 * up to add and remove the counter listener, guarded by isBlobCountListener.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.BufferedImageUtil;
import graphics.GFX;
import graphics.GLTextRenderer;
import graphics.LineBuffer;
import graphics.Tex;

import io.IOH;
import io.controlMap.AxisMapping;
import io.controlMap.ButtonMapping;
import io.controlMap.Mapping;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedHashMap;

import main.GameStateManager;
import main.Main;
import main.Scene;

import mechanics.CounterListener;
import mechanics.GlobalKeys;
import mechanics.editor.FixedRotateable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.localization.ScriptLanguage;

import settings.GraphicsEnums;

import util.Calc;
import util.Compass;
import util.Pair;
import util.V3D;
import util.V3F;

/** Contains visual graphics updates (such as blob count) and some
 * postprocessing shaders. */
public class Overlay extends Entity implements CounterListener {
    /**
     * Value that the field initializers and reset() give bloomAlpha; beginStep writes a literal 0
     * instead, so changing this constant only affects construction and reset.
     */
    public static final float DEFAULT_BLOOM_ALPHA = 0f;
    /**
     * Same role for motionBlur: used at construction and by reset(), while beginStep zeroes
     * motionBlur directly.
     */
    public static final float DEFAULT_MOTION_BLUR = 0f;

    // Rotated sets of sample offsets passed to the bloom shader.
    public static final int NUM_SAMPLE1_SETS = 171;
    /**
     * Offsets per set; each row of SAMPLES1 stores them interleaved as x,y, hence 2*SAMPLES1_COUNT
     * floats, and postProcessing uploads exactly this many vec2 values with glUniform2fv.
     */
    public static final int SAMPLES1_COUNT = 9;
    /**
     * Filled once by the static initializer: row i is the base offset table rotated by i/171 of a
     * full turn.
     */
    public static final float SAMPLES1[][] = new float[NUM_SAMPLE1_SETS][2*SAMPLES1_COUNT];

    /**
     * Size of the second rotation table; 113 sets, so it steps through its rotations at a
     * different rate than the 171-set table.
     */
    public static final int NUM_SAMPLE2_SETS = 113;
    public static final int SAMPLES2_COUNT = 9;
    /**
     * Row i holds the second base table rotated by i/113 of a full turn, again as x,y pairs.
     */
    public static final float SAMPLES2[][] = new float[NUM_SAMPLE2_SETS][2*SAMPLES2_COUNT];

    static {
        // Base offsets as x,y pairs; the array must hold exactly 2*SAMPLES1_COUNT floats, because
        // the loop below writes one row entry per element.
        final float Z_SAMPLES1[] = {
                -0.5f, 23.5f,
                1.5f, -12.5f,
                -7.5f, 3.5f,
                2.5f, -2.5f,
                -0.5f, 2.5f,

                32.5f, -1.5f,
                -0.5f, 1.5f,
                11.5f, -0.5f,
                -1.5f, 0.5f,
        };

        // One row per rotation: row 0 (angle 0, cos 1, sin 0) is an exact copy of the base table,
        // and later rows turn it step by step around the origin.
        for (int i=0; i<NUM_SAMPLE1_SETS; ++i) {
            // Angle step is 2π/NUM_SAMPLE1_SETS; negating the sine makes the rotation run the
            // opposite way from the usual counterclockwise formula.
            final float angleCos = (float)Math.cos(i*Math.PI*2/NUM_SAMPLE1_SETS), angleSin = (float)-Math.sin(i*Math.PI*2/NUM_SAMPLE1_SETS);
            for (int j=0; j<Z_SAMPLES1.length; j+=2) {
                final float x = Z_SAMPLES1[j], y = Z_SAMPLES1[j+1];
                // Standard 2D rotation of each pair, so every offset keeps its length and only its
                // direction changes between sets.
                SAMPLES1[i][j] = x*angleCos - y*angleSin;
                SAMPLES1[i][j+1] = x*angleSin + y*angleCos;
            }
        }

        // Base offsets for the second table, again as x,y pairs; the length must equal
        // 2*SAMPLES2_COUNT to fit each row.
        final float Z_SAMPLES2[] = {
                -0.175f, 2.625f,
                1.225f, -2.2749999f,
                -1.925f, 1.225f,
                1.5749999f, -1.5749999f,
                -0.175f, 0.875f,

                1.225f, -0.525f,
                -0.175f, 0.525f,
                0.875f, -0.175f,
                -1.225f, 0.175f,
        };

        // Same construction as above with 113 sets, so the angle step is 2π/113.
        for (int i=0; i<NUM_SAMPLE2_SETS; ++i) {
            final float angleCos = (float)Math.cos(i*Math.PI*2/NUM_SAMPLE2_SETS), angleSin = (float)-Math.sin(i*Math.PI*2/NUM_SAMPLE2_SETS);
            for (int j=0; j<Z_SAMPLES2.length; j+=2) {
                final float x = Z_SAMPLES2[j], y = Z_SAMPLES2[j+1];
                // Same length-preserving rotation, written into the matching x and y slots of row
                // i.
                SAMPLES2[i][j] = x*angleCos - y*angleSin;
                SAMPLES2[i][j+1] = x*angleSin + y*angleCos;
            }
        }
    }

    /**
     * Alarm slot indices handled in alarmTriggered; each clears one flash flag set by callers, and
     * A_RESET_WHITE is armed by flashBlack.
     */
    public static final byte A_DISABLE_HEALTH_BAR_FLASH = 0;
    public static final byte A_DISABLE_STAMINA_BAR_FLASH = 1;
    public static final byte A_DISABLE_DODGE_BAR_FLASH = 2;
    public static final byte A_DISABLE_DASH_BAR_FLASH = 3;
    public static final byte A_RESET_WHITE = 4;

    /**
     * Assigned in the constructor, so it refers to the most recently created Overlay; other code
     * reaches the overlay through it.
     */
    public static Overlay me;
    /**
     * When non-null, render draws an arrow at the screen edge pointing to each of them while they
     * are off screen; reset clears both.
     */
    public static Entity boss = null, friend = null;
    /**
     * A set flash flag makes its HUD bar show even when full and blinks a highlight box over it
     * until its alarm or reset clears it; hideHUD suppresses all four bars.
     */
    public boolean flashHealthBar = false, flashStaminaBar = false, flashDodgeBar = false, flashDashBar = false, hideHUD = false;
    /**
     * Displayed count, which may differ from the real counter for a while: explicitBlobCountChange
     * adjusts it directly, and counterChanged leaves it alone while blobCountChangeDelay is
     * positive.
     */
    public int blobCount;
    /**
     * Steps left before blobCount is re-read from Blob.getBlobCount(); at zero, counterChanged
     * updates are taken straight away.
     */
    public short blobCountChangeDelay = 0;
    /**
     * Steps the blob panel stays shown; while positive, fadeBlobs climbs 0.1 per step to 1, so the
     * panel slides in over 10 steps and slides out over about 10 once this reaches zero.
     */
    public short showBlobs = 0;
    private float fadeBlobs = 0f;
    /**
     * True between start() and reset(); prevents double registration with GlobalKeys and makes
     * explicitBlobCountChange a no-op before start.
     */
    private boolean isBlobCountListener = false;
    public short showStarStickers = 0;
    private float fadeStarStickers = 0f;
    /**
     * 1 selects the "Up to date" text, 0 selects "Autosaved"; set by autosaved from its notReally
     * argument.
     */
    private byte autosaveMessage = 0;
    /**
     * Document name shown on the second line of the autosave panel; also compared in autosaved to
     * drop repeated identical notices.
     */
    private String autosaveName = null;
    private short showAutosave = 0;
    private float fadeAutosave = 0f;
    private short showDocumentNotification = 0;
    private float fadeDocumentNotification = 0f;
    /**
     * Countdown set to 12 by documentNotification; while above zero it moves the document panel
     * sideways through Calc.patrol.
     */
    private byte shakeDocumentNotification = 0;
    /**
     * Insertion-ordered, so hints appear in the order their mappings were first shown; showing a
     * mapping again replaces its label but, as LinkedHashMap does on re-put, keeps its place.
     */
    private LinkedHashMap<Mapping, Pair<Mapping, String>> tutorialMappings = new LinkedHashMap<>();
    /**
     * Strength fed to the bloom shaders and blend passes; beginStep resets it to 0, so it only
     * lasts for steps in which something sets it.
     */
    public float bloomAlpha = DEFAULT_BLOOM_ALPHA;
    // Towards -1 = black, 1 = white.
    public float white;
    /**
     * Share of the previous frame kept when blending frames in postProcessing; cleared in
     * beginStep like bloomAlpha.
     */
    public float motionBlur = DEFAULT_MOTION_BLUR;
    /**
     * When true, render draws the "confirm" texture near the bottom-right corner at a fixed pixel
     * offset, not scaled by screen height.
     */
    public boolean showConfirmGraphic = false;

    /**
     * Scratch vector reused by getEdgePosDir for the target-minus-camera offset, so no vector is
     * allocated per call.
     */
    V3D c0 = new V3D();
    /**
     * Toggled by Shift+F3; while true, render lists every global key on screen.
     */
    private boolean showDebugText = false;
    /**
     * Set in step on F12 and consumed in render right after post-processing, so the capture
     * includes post effects but not the editor overlay, HUD or text drawn later.
     */
    private boolean scheduleScreenshot = false;
    /**
     * Holds line endpoints in pairs; render fills it while drawing the editor overlay, then
     * renders and clears it in one batch.
     */
    public LineBuffer lineBuffer;

    public Overlay() {
        super(new V3D(), 0x8000000A, 5);

        // Creates the OverlayEnd entity together with this one.
        new OverlayEnd();

        this.lineBuffer = new LineBuffer();
        // Marks the overlay permanent, and the static me field is pointed at it just below.
        this.isPermanent = true;

        me = this;
        white = 0f;
        visible = true;
    }

    /**
     * Returns all overlay state to defaults: resets alarms, clears tutorial hints, flash flags,
     * tracked entities, notification timers and shader strengths, and detaches from the blob
     * counter.
     */
    public void reset() {
        resetAlarms();

        removeAllMappings();
        flashDashBar = false;
        flashDodgeBar = false;
        flashHealthBar = false;
        flashStaminaBar = false;
        boss = null;
        friend = null;
        hideHUD = false;

        // Stickers.
        showDocumentNotification = 0;
        // Fade values are zeroed along with their timers, so panels vanish at once instead of
        // sliding out.
        fadeDocumentNotification = 0f;
        showAutosave = 0;
        autosaveName = null;
        fadeAutosave = 0f;
        showBlobs = 0;
        fadeBlobs = 0f;
        showStarStickers = 0;
        fadeStarStickers = 0f;

        // Various shaders.
        white = 0f;
        bloomAlpha = DEFAULT_BLOOM_ALPHA;
        motionBlur = DEFAULT_MOTION_BLUR;

        // Displayed count goes to 0 until start() reads the real counter again.
        blobCount = 0;
        // Unregisters only if start registered, so calling reset twice, or before start, does not
        // remove a listener that was never added.
        if (isBlobCountListener)
            GlobalKeys.removeCounterListener(Blob.yBlobCounter(), this);
        isBlobCountListener = false;
    }

    /** Reads the current blob count and starts listening to the blob counter. */
    public void start() {
        // Takes a snapshot first, because counterChanged only reports later changes.
        blobCount = Blob.getBlobCount();
        // The flag keeps repeated start calls without a reset from adding the same listener twice.
        if (!isBlobCountListener)
            GlobalKeys.addCounterListener(Blob.yBlobCounter(), this);
        isBlobCountListener = true;
    }

    @Override
    public void alarmTriggered(int alarmID) {
        // Each alarm clears the state its constant names; IDs with no branch here are ignored.
        if (alarmID == A_DISABLE_HEALTH_BAR_FLASH)
            flashHealthBar = false;
        else if (alarmID == A_DISABLE_STAMINA_BAR_FLASH)
            flashStaminaBar = false;
        else if (alarmID == A_DISABLE_DODGE_BAR_FLASH)
            flashDodgeBar = false;
        else if (alarmID == A_DISABLE_DASH_BAR_FLASH)
            flashDashBar = false;
        else if (alarmID == A_RESET_WHITE)
            white = 0f;
    }

    @Override
    public void beginStep() {
        // Entity's own begin-step logic runs before the per-frame effect reset below.
        super.beginStep();
        // Automatically reset postprocessing effects every frame.
        motionBlur = 0f;
        // Effects last one step: whoever wants bloom or motion blur must set bloomAlpha or
        // motionBlur again in each step after this.
        bloomAlpha = 0f;
    }

    @Override
    public void step() {
        super.step();

        // Only flags the request; the capture itself happens in render, where the GL context is
        // used for drawing.
        if (IOH.checkKeyPressed(KeyEvent.VK_F12))
            scheduleScreenshot = true;

        // Needs Shift held and F3 newly pressed, and only when the launch arguments contain
        // "editorEnabled".
        if (IOH.checkKey(KeyEvent.VK_SHIFT) && IOH.checkKeyPressed(KeyEvent.VK_F3) && Main.args.contains("editorEnabled")) {
            // Dumping happens only when the toggle turns on; turning it off just hides the
            // on-screen key list.
            showDebugText = !showDebugText;

            if (showDebugText) {
                StringBuilder sb = new StringBuilder();
                // Prints one line per scene instance with its class name and toString, followed by
                // the total count.
                Entity[] instances = Scene.getInstances();
                for (int i=0; i<instances.length; ++i)
                    sb.append(instances[i].getClass().getSimpleName()+": "+instances[i].toString()+"\n");

                sb.append(instances.length+" instances total.\n");

                // Vendor-specific free-memory queries; each writes four ints, placed at offsets 0,
                // 4 and 8 of the 12-int array (RESULT_COUNT/3 = 4, RESULT_COUNT*2/3 = 8).
                if (Main.gpuVendor == Main.GPU.AMD_ATI) {
                    final int RESULT_COUNT = 12;
                    int info[] = new int[RESULT_COUNT];
                    GFX.gl.getRootGL().glGetIntegerv(GL2.GL_VBO_FREE_MEMORY_ATI, info, 0);
                    GFX.gl.getRootGL().glGetIntegerv(GL2.GL_TEXTURE_FREE_MEMORY_ATI, info, RESULT_COUNT/3);
                    GFX.gl.getRootGL().glGetIntegerv(GL2.GL_RENDERBUFFER_FREE_MEMORY_ATI, info, RESULT_COUNT*2/3);
                    sb.append("GL_VBO_FREE_MEMORY_ATI: "+info[0]+"/"+info[1]+"/"+info[2]+"/"+info[3]+" kilobytes\n");
                    sb.append("GL_TEXTURE_FREE_MEMORY_ATI: "+info[4]+"/"+info[5]+"/"+info[6]+"/"+info[7]+" kilobytes\n");
                    sb.append("GL_RENDERBUFFER_FREE_MEMORY_ATI: "+info[8]+"/"+info[9]+"/"+info[10]+"/"+info[11]+" kilobytes");
                }

                // The whole report goes to standard output in one print.
                System.out.println(sb.toString());

                int error;
                // glGetError returns one pending error per call, so the loop runs until
                // GL_NO_ERROR to report and clear all of them.
                while ((error = GFX.gl.getRootGL().glGetError()) != GL.GL_NO_ERROR)
                    System.out.println("(Error: "+GFX.glu.gluErrorString(error)+")");
            }
        }

        // Moves white toward zero from either side by 1/120 per step and clamps so it lands
        // exactly on 0 instead of overshooting into the opposite flash.
        if (white > 0f) {
            white -= 0.008333334f;
            if (white <= 0f)
                white = 0f;
        }
        else if (white < 0f) {
            white += 0.008333334f;
            if (white >= 0f)
                white = 0f;
        }
        // When the delay runs out, the displayed count snaps back to the real counter and drops
        // any visual change from explicitBlobCountChange.
        if (blobCountChangeDelay > 0) {
            --blobCountChangeDelay;
            if (blobCountChangeDelay <= 0)
                blobCount = Blob.getBlobCount();
        }

        // Pattern shared by the four panels: while the show timer runs, the fade climbs by 0.1 to
        // a cap of 1; afterwards it falls by 0.1 per step, and render treats any value at or below
        // 0 as hidden.
        if (showBlobs > 0) {
            fadeBlobs = Math.min(fadeBlobs+0.1f, 1f);
            --showBlobs;
        }
        else if (fadeBlobs > 0f)
            fadeBlobs -= 0.1f;
        if (showStarStickers > 0) {
            fadeStarStickers = Math.min(fadeStarStickers+0.1f, 1f);
            --showStarStickers;
        }
        else if (fadeStarStickers > 0f)
            fadeStarStickers -= 0.1f;
        if (showAutosave > 0) {
            fadeAutosave = Math.min(fadeAutosave+0.1f, 1f);
            --showAutosave;
        }
        else if (fadeAutosave > 0f)
            fadeAutosave -= 0.1f;
        // The shake countdown runs on its own, apart from the show timer, so a shake can end while
        // the panel is still shown.
        if (shakeDocumentNotification > 0)
            --shakeDocumentNotification;
        if (showDocumentNotification > 0) {
            fadeDocumentNotification = Math.min(fadeDocumentNotification+0.1f, 1f);
            --showDocumentNotification;
        }
        else if (fadeDocumentNotification > 0f)
            fadeDocumentNotification -= 0.1f;
    }

    @Override
    public void render() {
        GL2 gl = GFX.gl;

        // A positive white adds gray of that level over the screen, a negative one subtracts it;
        // the ±0.01 dead zone skips the full-screen pass for tiny values. Example: flashBlack's -1
        // subtracts full intensity from every channel.
        if (white > 0.01) {
            gl.glColor4f(white, white, white, 1);
            BlendMode.ADD.set();
            GFX.drawRectangle(0f, 0f, Scene.width, Scene.height);
        }
        else if (white < -0.01) {
            gl.glColor4f(-white, -white, -white, 1);
            BlendMode.SUBTRACT.set();
            GFX.drawRectangle(0f, 0f, Scene.width, Scene.height);
        }
        // Later drawing expects normal blending, whichever flash branch ran.
        BlendMode.NORMAL.set();

        // While the window lacks focus, tiles the "clickTheScreen" texture faintly; coordinates
        // are screen size over four times texture size, so a 1280-wide screen with a 64-wide
        // texture spans u from 0 to 5.
        if (!IOH.gameHasFocus()) {
            gl.glColor4f(0.5f, 0.5f, 0.5f, 0.25f);
            Tex cts = GFX.tex("clickTheScreen");
            GFX.drawRectangle(0f, 0f, Scene.width, Scene.height, 0f, 0f, (float)Scene.width/cts.width/4f, (float)Scene.height/cts.height/4f, cts, 0);
        }

        // With an FBO the scene was drawn off screen, so drawing switches back to the window
        // framebuffer before postProcessing copies the result there.
        if (Main.gfxSettings.useFBO)
            GFX.gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
        gl.glLineWidth(1f);
        // Depth testing is turned off so the full-screen passes and HUD draw over everything
        // regardless of scene depth.
        gl.glDepthMask(true);
        gl.glDisable(GL.GL_DEPTH_TEST);

        postProcessing();

        // On blurred frames the finished back buffer is saved into this texture; on other frames
        // nothing is saved and the flag marks it stale. canBlitFrontToBack reads this flag during
        // the next frame's postProcessing, so it always describes the previous frame.
        if (Scene.nvGhostingTexture != null) {
            if (motionBlur > 0f) {
                gl.glReadBuffer(GL.GL_BACK);
                Scene.nvGhostingTexture.enable(0);
                gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, 0, 0, Scene.width, Scene.height);
                GFX.texDisable();

                Scene.nvGhostingTextureContentsInvalid = false;
            }
            else
                Scene.nvGhostingTextureContentsInvalid = true;
        }

        // Taken after post-processing and before the editor overlay and HUD, and only once per
        // request.
        if (this.scheduleScreenshot) {
            this.screenshot();
            this.scheduleScreenshot = false;
        }

        // Editor overlay: box-select cursor or selection shape, an orientation gizmo, and markers,
        // labels and link arrows for each placeable object.
        if (WorldEditor.me != null && WorldEditor.me.isEditingEnabled()) {
            if (WorldEditor.me.currentTransformation == WorldEditor.Trans.BOXSELECT) {
                // Orange color shared by all box-select lines.
                final float[] color = {0xe4/255f, 0x60/255f, 0x11/255f, 1f};
                if (WorldEditor.me.boxSelectStarted) {
                    // Approximates the circle with 32 segments whose radius is the distance from
                    // the drag start to the mouse; i runs to 32 inclusive so the last point closes
                    // the loop, and i == 0 only records a starting point.
                    if (WorldEditor.me.boxSelectCircle) {
                        double lastX = -1, lastY = -1;
                        double radius = Calc.dist(WorldEditor.me.mouseStartX, WorldEditor.me.mouseStartY, IOH.mouseX(), IOH.mouseY());
                        for (int i=0; i<=32; ++i) {
                            double toX = radius*Math.cos(i*Math.PI/16), toY = -radius*Math.sin(i*Math.PI/16);
                            final double x = WorldEditor.me.mouseStartX + toX, y = WorldEditor.me.mouseStartY + toY;
                            if (i != 0) {
                                lineBuffer.put(lastX, lastY, color);
                                lineBuffer.put(x, y, color);
                            }
                            lastX = x;
                            lastY = y;
                        }
                    }
                    else {
                        // Four edges given as separate endpoint pairs, so each corner is put
                        // twice: the line buffer takes independent segments, not a strip.
                        lineBuffer.put(WorldEditor.me.mouseStartX, WorldEditor.me.mouseStartY, color);
                        lineBuffer.put(IOH.mouseX(), WorldEditor.me.mouseStartY, color);
                        lineBuffer.put(IOH.mouseX(), WorldEditor.me.mouseStartY, color);
                        lineBuffer.put(IOH.mouseX(), IOH.mouseY(), color);
                        lineBuffer.put(IOH.mouseX(), IOH.mouseY(), color);
                        lineBuffer.put(WorldEditor.me.mouseStartX, IOH.mouseY(), color);
                        lineBuffer.put(WorldEditor.me.mouseStartX, IOH.mouseY(), color);
                        lineBuffer.put(WorldEditor.me.mouseStartX, WorldEditor.me.mouseStartY, color);
                    }
                }
                else {
                    if (WorldEditor.me.boxSelectCircle) {
                        // a advances by π/16 per count of Scene.sixtystage, spinning the marks;
                        // each mark joins two points π/32 apart on a circle of radius 128.
                        final double a = Scene.sixtystage*Math.PI/16, r = 128.0;
                        final double xx = r*Math.cos(a), yx = -r*Math.sin(a), xy = r*Math.cos(a+Math.PI/32), yy = -r*Math.sin(a+Math.PI/32);
                        for (int i=0; i<4; ++i) {
                            // m is 0.5, 1, 2, 4 for i = 0..3, giving four nested rings of marks at
                            // radii 64, 128, 256 and 512.
                            final double m = Math.pow(2, i-1);
                            lineBuffer.put(IOH.mouseX() + xx*m, IOH.mouseY() + yx*m, color);
                            lineBuffer.put(IOH.mouseX() + xy*m, IOH.mouseY() + yy*m, color);
                            lineBuffer.put(IOH.mouseX() - xx*m, IOH.mouseY() - yx*m, color);
                            lineBuffer.put(IOH.mouseX() - xy*m, IOH.mouseY() - yy*m, color);
                            // (-y, x) and (y, -x) are the quarter-turn rotations of the offsets
                            // above, so the four marks on each ring sit 90° apart.
                            lineBuffer.put(IOH.mouseX() - yx*m, IOH.mouseY() + xx*m, color);
                            lineBuffer.put(IOH.mouseX() - yy*m, IOH.mouseY() + xy*m, color);
                            lineBuffer.put(IOH.mouseX() + yx*m, IOH.mouseY() - xx*m, color);
                            lineBuffer.put(IOH.mouseX() + yy*m, IOH.mouseY() - xy*m, color);
                        }
                    }
                    else {
                        // Plain box-select cursor: a full-width horizontal and a full-height
                        // vertical line through the mouse, reusing one vector for all four
                        // endpoints.
                        V3D p = new V3D();
                        p.p[0] = 0;
                        p.p[1] = IOH.mouseY();
                        lineBuffer.put(p, color);
                        p.p[0] = Scene.width;
                        p.p[1] = IOH.mouseY();
                        lineBuffer.put(p, color);
                        p.p[0] = IOH.mouseX();
                        p.p[1] = 0;
                        lineBuffer.put(p, color);
                        p.p[0] = IOH.mouseX();
                        p.p[1] = Scene.height;
                        lineBuffer.put(p, color);
                    }
                }
            }

            // Orientation gizmo: starts 512 units along the camera's interpolated x axis (the same
            // axis windowPos uses for depth), shifts along cy and cz, and projects three 32-unit
            // world axes from that point.
            double len = 32;
            V3D cx = Camera.me.lastX.clone().makeAverage(Camera.me.x, Scene.interp), cz = Camera.me.lastZ.clone().makeAverage(Camera.me.z, Scene.interp), cy = cz.createCross(cx);
            V3D vec = cx.clone().multiply(512.0);
            // The cy offset of 320 is scaled by the window aspect relative to 854:480, e.g.
            // 1024×768 gives 1.2/1.6 = 0.75, so the offset becomes 240.
            vec.add(cy, 320.0 * (Scene.width/854.0/(Scene.height/480.0)));
            vec.add(cz, -160.0);
            vec.add(Camera.me.iPos());

            final V3D axes[] = { new V3D(len, 0, 0), new V3D(0, len, 0), new V3D(0, 0, len) };
            final float colors[][] = { GFX.RED, GFX.GREEN, GFX.BLUE };
            V3D projCenter = new V3D();
            // Both the centre and each axis tip use the same projection, so the drawn lines show
            // how the world axes appear from the current camera.
            Scene.particlePositionLinear(vec, projCenter);
            for (int i=0; i<3; ++i) {
                V3D winPos = new V3D();
                Scene.particlePositionLinear(vec.clone().add(axes[i]), winPos);
                lineBuffer.put(projCenter.x(), projCenter.y(), colors[i]);
                lineBuffer.put(winPos.x(), winPos.y(), colors[i]);
            }

            final String axisNames[] = {"x", "y", "z"};
            V3D v = new V3D();
            for (int i=0; i<3; ++i) {
                // Labels sit at each axis tip, projected the same way as the lines above.
                Scene.particlePositionLinear(axes[i].add(vec), v);
                GFX.gfx.anon12.setColor(colors[i]);
                GFX.gfx.anon12.begin();
                // Shifted 3 pixels left so a single letter sits roughly centred on the tip.
                GFX.gfx.anon12.draw(axisNames[i], (float)v.x()-3f, (float)v.y());
                GFX.gfx.anon12.end();
            }

            final float[] linkColor = {1f, 0.75f, 0.25f, 1f};
            Tex circle = GFX.tex("selectableCircle");
            // Per-object cache of projected positions, filled lazily by windowPos, so an object
            // reached both directly and as a link target is projected once per frame.
            final V3D cache[] = new V3D[WorldEditor.me.getNumObjects()];
            V3D v1, v2;
            for (int i=0; i<WorldEditor.me.getNumObjects(); ++i) {
                final Placeable p = WorldEditor.me.getObject(i);
                final boolean sel1 = WorldEditor.me.isSelected(i);
                // Selected objects are projected whenever they are in front of the camera, others
                // only inside the editor's depth range; otherwise v1 stays null and the object
                // gets no marker.
                v1 = windowPos(cache, i, p.getPosition(), sel1);
                // The object being linked from gets a live arrow to the mouse while the LINK
                // transformation is active.
                final boolean isLinking = (WorldEditor.me.getPivotObject() == p && WorldEditor.me.currentTransformation == WorldEditor.Trans.LINK);
                if (isLinking) {
                    v2 = new V3D(IOH.mouseX(), IOH.mouseY(), 0);
                    // linkReverse points the arrow from the mouse to the object instead; if v1 is
                    // null, putArrow draws a short stub beside the mouse end.
                    if (WorldEditor.me.linkReverse)
                        putArrow(lineBuffer, v2, v1, linkColor);
                    else
                        putArrow(lineBuffer, v1, v2, linkColor);
                }
                if (v1 != null) {
                    if (p instanceof Linkable) {
                        Linkable[] links = ((Linkable)p).getLinks();
                        if (links != null) {
                            for (int k=0; k<links.length; ++k) {
                                // Link targets are projected with force true, so they count
                                // whenever they lie in front of the camera.
                                final int linkIndex = WorldEditor.me.indexOf(links[k]);
                                v2 = windowPos(cache, linkIndex, links[k].getPosition(), true);
                                // Both ends must have been projected with non-negative z before
                                // any arrow is drawn.
                                if (v2 != null && v1.z() >= 0 && v2.z() >= 0) {
                                    // An arrow is drawn when either end is selected or passes the
                                    // editor's filter, so links to hidden objects still show from
                                    // a visible or selected end.
                                    if ((WorldEditor.me.isSelected(linkIndex)
                                            || !WorldEditor.me.isFilteredLinear(links[k], v2)
                                            || WorldEditor.me.isSelected(i)
                                            || !WorldEditor.me.isFilteredLinear(p, v1)))
                                        putArrow(lineBuffer, v1, v2, linkColor);
                                }
                            }
                        }
                        else
                            System.err.println("Warning: Object "+p+" has null links");
                    }

                    // Markers need the projected point inside the window and inside the near/far
                    // range, plus selection or passing the filter.
                    if (isInScreenBoundsLinear(v1) && (WorldEditor.me.isSelected(p) || !WorldEditor.me.isFilteredLinear(p, v1))) {
                        // Sprite frame: +2 when selected, +1 when highlighted, giving 0 plain, 1
                        // highlighted, 2 selected and 3 both.
                        final int subImage = (WorldEditor.me.isSelected(p) ? 2 : 0) + (WorldEditor.me.isHighlighted(p) ? 1 : 0);
                        gl.glColor3f(1.0f, 1.0f, 1.0f);
                        GFX.drawTexture(circle, subImage, (float)v1.x(), (float)v1.y(), 0, 8, 0.5f, 0.5f, 0f);

                        if (WorldEditor.me.isHighlighted(p)) {
                            gl.glColor3f(1.0f, 1.0f, 1.0f);
                            GLTextRenderer font = GFX.gfx.anon16;
                            // Label is the object's toString plus capability letters in brackets;
                            // a scaleable, freely rotatable object gives "...[LSR3]".
                            String str = p.toString()+"[L";
                            if (p instanceof Scaleable)
                                str += "S";
                            if (p instanceof FixedRotateable)
                            	str += "R1";
                            if (p instanceof FreeRotateable)
                            	str += "R3";
                            str += ']';
                            // Half-width estimated as the width of a space times the length, so
                            // centring is exact only if every glyph is as wide as a space.
                            float r = font.getCharWidth(' ')*str.length()/2f;
                            // Four black copies offset one pixel in each direction, then the white
                            // text on top, give an outline that reads on any background.
                            font.setColor(GFX.BLACK);
                            font.begin();
                            font.draw(str, (float)v1.x()-r-1, (float)v1.y()-32);
                            font.draw(str, (float)v1.x()-r+1, (float)v1.y()-32);
                            font.draw(str, (float)v1.x()-r, (float)v1.y()-32-1);
                            font.draw(str, (float)v1.x()-r, (float)v1.y()-32+1);
                            font.end();
                            font.setColor(GFX.WHITE);
                            font.begin();
                            font.draw(str, (float)v1.x()-r, (float)v1.y()-32);
                            font.end();
                        }
                    }
                }
            }

            // All editor lines collected this frame are drawn in one call, then cleared so the
            // next frame starts empty.
            lineBuffer.render();
            lineBuffer.clear();
        }

        {
            // S scales layouts authored for 720 rows to the current height; at 1080 rows S is 1.5.
            final float S = Scene.height/720f;
            if (boss != null)
                drawOffscreenArrow(boss, S, GFX.tex("bossIndicatorArrow"));
            if (friend != null)
                drawOffscreenArrow(friend, S, GFX.tex("friendIndicatorArrow"));
        }

        // Dash gauge shows only while not full or while flashing; unless flashing, it is half
        // transparent when canInitiateAttack is true or the player's state is 29.
        if (!hideHUD && (Player.me.dashTimer < Player.DASH_GAUGE_MAX || flashDashBar)) {
            float a = (!flashDashBar && (Player.me.canInitiateAttack() || Player.me.getState() == 29)) ? 0.5f : 1f;
            Tex hctex = null;
            // Without a hair color texture the gauge is tinted from the appearance outline; with
            // one, the texture is drawn under a neutral color.
            if (Player.me.getAppearance().hairColorTexture == null)
                gl.glColor4f(0, 0, 0, 0.5f*a);
            else {
                hctex = GFX.tex(Player.me.getAppearance().hairColorTexture);
                gl.glColor4f(0.5f, 0.5f, 0.5f, 0.5f*a);
            }
            final float S = Scene.height/720f;
            // Background square 36·S wide, 2·S larger than the 32·S fill on every side.
            GFX.drawRectangle(Scene.width-66*S, Scene.height-66*S, Scene.width-30*S, Scene.height-30*S, hctex, 1);

            if (Player.me.getAppearance().hairColorTexture == null) {
                float[] o = Player.me.getAppearance().outline;
                gl.glColor4f(o[0]*2, o[1]*2, o[2]*2, a);
            }
            else
                gl.glColor4f(1f, 1f, 1f, a);
            // The fill rises from the bottom: its top is 32 + 32·dashTimer/DASH_GAUGE_MAX units
            // above the lower edge, so half full puts it 48·S up, and 1 minus that fraction is
            // passed as a texture coordinate.
            GFX.drawRectangle(Scene.width-64*S, Scene.height-(32 + 32*Player.me.dashTimer/Player.DASH_GAUGE_MAX)*S, Scene.width-32*S, Scene.height-32*S, 0f, 1f - (float)Player.me.dashTimer/Player.DASH_GAUGE_MAX, 1f, 1f, hctex, 0);

            // sixtystage % 30 < 15 keeps the highlight box on for 15 of every 30 counts.
            if (flashDashBar && Scene.sixtystage % 30 < 15) {
                gl.glColor3fv(GFX.WHITE, 0);
                GFX.drawBox(GFX.tex("highlightBox"), Scene.width-64*S, Scene.height-64*S, 32*S, 32*S, 10*S);
            }
        }

        // Dodge gauge is treated as out of 16; the fill goes from red at 0 to green at 16, e.g. 8
        // gives (0.5, 0.5, 0).
        if (!hideHUD && (Player.me.dodgeGauge < 16f || flashDodgeBar)) {
            gl.glColor4f(0, 0, 0, 0.33f);
            final float S = Scene.height/720f;
            GFX.drawRectangle(Scene.width-81.5f*S, Scene.height-66*S, Scene.width-70*S, Scene.height-30*S);
            gl.glColor3f(1f - Player.me.dodgeGauge/16f, Player.me.dodgeGauge/16f, 0f);
            GFX.tex("barBox").enable(0);
            GFX.drawRectangle(Scene.width-80*S, Scene.height-(32f + 32f*Player.me.dodgeGauge/16f)*S, Scene.width-72*S, Scene.height-32*S, 1f, 0.5f, 0f, 0.5f);

            if (flashDodgeBar && Scene.sixtystage % 30 < 15) {
                gl.glColor3fv(GFX.WHITE, 0);
                GFX.drawBox(GFX.tex("highlightBox"), Scene.width-80*S, Scene.height-64*S, 8*S, 32*S, 10*S);
            }
        }

        // Drawn before the health bar, which is skipped below whenever any tutorial hint is shown.
        drawTutorialMappings();

        // Life is treated as out of 80: the bar hides at 80 or more unless it is flashing or
        // tutorial hints are shown.
        if (!hideHUD && (Player.me.life < 80f || flashHealthBar) && tutorialMappings.isEmpty()) {
            int xOff = 40, yOff = 36;
            int barHeight = 18;

            gl.glColor4f(0, 0, 0, 0.33f);
            final float S = Scene.height/720f;
            GFX.drawRectangle(xOff*S, Scene.height + (-yOff - barHeight)*S, (xOff + 256)*S, Scene.height - yOff*S);

            // lr = 1 − plf² and lg = 1 − (1 − plf)²: at full life (0, 1), at half (0.75, 0.75),
            // near zero (1, 0), with blue fixed at 0.25.
            float plf = Player.me.life/80f;
            float lr = 1f-Calc.sq(plf), lg = 1f-Calc.sq(1f-plf), lb = 0.25f;

            // Fill width is plf·256 units; at zero or negative life only the dark background and
            // icon are drawn.
            if (plf > 0) {
                GFX.tex("barBox").enable(0);
                gl.glColor3f(lr, lg, lb);
                GFX.drawRectangle(xOff*S, Scene.height + (-yOff - barHeight + 2)*S, (xOff + plf*32*8)*S, Scene.height + (-yOff - 2)*S, 0.5f, 0f, 0.5f, 1f);
                GFX.texDisable();
            }

            // The icon darkens and fades with life, down to alpha 0.33 at zero.
            gl.glColor4f(lr*plf, lg*plf, lb*plf, 0.33f + 0.67f*plf);
            GFX.drawTexture(GFX.tex("iconHealth"), 0, xOff*S, Scene.height + (-yOff-10)*S, 0, 0, 0.666f*S, 0.666f*S, 0f);

            if (flashHealthBar && Scene.sixtystage % 30 < 15) {
                gl.glColor3fv(GFX.WHITE, 0);
                GFX.drawBox(GFX.tex("highlightBox"), xOff*S, Scene.height + (-yOff - barHeight)*S, 256*S, barHeight*S, 10*S);
            }
        }

        // Stamina bar shows in player states 10 or 8, while flapGauge is below its maximum, or
        // while flashing.
        if (!hideHUD && (Player.me.state == 10 || Player.me.state == 8 || Player.me.flapGauge < Player.FLAP_GAUGE_MAX || flashStaminaBar)) {
            int xOff = 40, yOff = 16;
            gl.glColor4f(0, 0, 0, 0.33f);
            final float S = Scene.height/720f;
            GFX.drawRectangle(xOff*S, Scene.height + (-yOff - 9)*S, (xOff + 256 + 1)*S, Scene.height + (-yOff)*S);

            float fgf = Player.me.flapGauge/Player.FLAP_GAUGE_MAX;
            // fgf is the gauge fraction; blue falls to 0 at half (2·0.5·0.5 = 0.5, squared 0.25,
            // so 0.75? no) — lb = 1 − (2·fgf·(1 − fgf))², which is 0.75 at half and 1 at both
            // ends.
            float lr = 1f-Calc.sq(fgf)*0.5f, lg = 0.8f*fgf, lb = 1f-Calc.sq(2*fgf*(1-fgf));

            if (Player.me.hasInfiniteFlap()) {
                // Shimmer mixes two waves: s1 repeats every 60 counts of sixtystage and s2 every
                // 100 steps, each interpolated between steps.
                float s1 = Calc.fastSin((Scene.sixtystage+Scene.interp)*(float) Math.PI/30f);
                float s2 = Calc.fastCos(((Scene.currentStep % 100)+Scene.interp)*(float) Math.PI/50f);
                lr = 0.75f + 0.1f*s1 + 0.15f*s2;
                lg = 0.90f + 0.05f*s1 + 0.05f*s2;
                lb = 1f;
            }

            GFX.tex("barBox").enable(0);
            gl.glColor3f(lr, lg, lb);
            // Fill width is 1 + 256·flapGauge/FLAP_GAUGE_MAX units, so even an empty gauge leaves
            // a one-unit sliver.
            GFX.drawRectangle(xOff*S, Scene.height + (-yOff - 7)*S, (xOff + 1 + 256f*Player.me.flapGauge/Player.FLAP_GAUGE_MAX)*S, Scene.height + (-yOff - 2)*S, 0.5f, 0f, 0.5f, 1f);
            GFX.texDisable();

            gl.glColor4f(lr*fgf, lg*fgf, lb*fgf, 0.33f + 0.67f*fgf);
            GFX.drawTexture(GFX.tex("iconStamina"), 0, xOff*S, Scene.height + -yOff*S, 0, 7, S*0.666f, S*0.666f, 0f);
            if (Player.me.hasInfiniteFlap()) {
                gl.glColor3f(lr, lg, lb);
                GFX.drawTexture(GFX.tex("iconInfinity"), 0, (xOff + 128)*S, Scene.height + (-yOff-4.5f)*S, 0, 8, 0.666f*S, 0.666f*S, 0f);
            }

            // Tick marks, FLAP_GAUGE_MAX + 1 including both ends, spaced 256/FLAP_GAUGE_MAX units
            // apart; with a maximum of 4 they fall at 0, 64, 128, 192 and 256.
            gl.glColor4f(0, 0, 0, 0.33f);
            for (int i=0; i<=Player.FLAP_GAUGE_MAX; ++i)
                GFX.drawRectangle((xOff + 32*i*8/Player.FLAP_GAUGE_MAX)*S, Scene.height + -yOff*S, (1 + xOff + 32*i*8/Player.FLAP_GAUGE_MAX)*S, Scene.height + (-yOff+4)*S);

            // While its alarm is running, the blink follows the alarm's remaining count instead of
            // sixtystage, so the blinking is tied to when the flash started; the box shows when
            // the value mod 30 is 15 or more.
            if (flashStaminaBar && (alarm[A_DISABLE_STAMINA_BAR_FLASH] > 0 ? alarm[A_DISABLE_STAMINA_BAR_FLASH] : (short)Scene.sixtystage) % 30 >= 15) {
                gl.glColor3fv(GFX.WHITE, 0);
                GFX.drawBox(GFX.tex("highlightBox"), xOff*S, Scene.height + (-yOff-10)*S, 256*S, 14*S, 10*S);
            }
        }

        if (showConfirmGraphic) {
            gl.glColor3f(1f, 1f, 1f);
            GFX.drawTexture(GFX.tex("confirm"), 0, Scene.width-32, Scene.height-40, 0, 7, 1f, 1f, 0f);
            GFX.texDisable();
        }

        // Blob panel hangs from the top edge, its height 50·S·fadeBlobs; the backing box is drawn
        // with MIN_RGB, then the icon and count premultiplied.
        if (fadeBlobs > 0f) {
            final float S = Scene.height/720f;
            final float bwidth = 50*S, bheight = 50*S, xBorder = 32*S;
            final float c[] = { 1, 1, 0.5f, 1 };
            // Display blob count.
            final String str = String.valueOf(blobCount);
            GLTextRenderer font = GFX.gfx.polyglott32;
            final float strW = font.getStringWidth(str)*S + 16*S;
            BlendMode.MIN_RGB.set();
            gl.glColor4f(0.64f, 0.64f, 0.64f, 0f);
            GFX.drawRectangle(Scene.width - xBorder - strW - bwidth, 0f, Scene.width - xBorder, bheight*fadeBlobs);
            BlendMode.PREMULTIPLIED.set();
            gl.glColor4fv(c, 0);
            Tex spr = GFX.spr("radiant");
            // The sprite frame advances every two steps and wraps at the sprite's frame count.
            GFX.drawTexture(spr, (int)(Scene.currentStep/2) % spr.length, Scene.width - xBorder - strW, bheight*fadeBlobs, 0, 7, 0.8f*S, 0.8f*S, 0f);

            font.setColor(c);
            font.begin();
            // Anchored at its southeast corner so the count grows leftward from a fixed right
            // edge.
            font.draw(str, Scene.width - xBorder - 6.4f*S, bheight*fadeBlobs - 16*S, Compass.SOUTHEAST, S);
            font.end();
            BlendMode.NORMAL.set();
        }

        if (fadeStarStickers > 0f) {
            final float S = Scene.height/720f;
            final float bwidth = 50*S, bheight = 50*S, xBorder = 160*S;
            // Display sticker count.
            final String str = String.valueOf(GlobalKeys.getKeySetSize("StarStickers"));
            GLTextRenderer font = GFX.gfx.polyglott32;
            final float strW = font.getStringWidth(str)*S + 16*S;
            BlendMode.MIN_RGB.set();
            gl.glColor4f(0.64f, 0.64f, 0.64f, 0f);
            GFX.drawRectangle(Scene.width - xBorder - strW - bwidth, 0f, Scene.width - xBorder, bheight*fadeStarStickers);
            BlendMode.NORMAL.set();
            gl.glColor3f(1f, 1f, 1f);
            Tex tex = GFX.tex("starSticker");
            GFX.drawTexture(tex, 0, Scene.width - xBorder - strW, bheight*fadeStarStickers, 0, 7, 0.75f*S, 0.75f*S, 0f);

            font.setColor(1f, 0.875f, 0.55f, 1f);
            font.begin();
            font.draw(str, Scene.width - xBorder - 6.4f*S, bheight*fadeStarStickers - 16*S, Compass.SOUTHEAST, S);
            font.end();
        }

        // Height taken by the autosave panel, so the document notification stacks below it; stays
        // 0 while the autosave panel is hidden.
        float baseY = 0f;
        if (fadeAutosave > 0f) {
            final float S = Scene.height/720f;
            final float bwidth = 48*S, bheight = 75*S, xBorder = 288*S;
            final float s = 1*S;
            final float c[] = { 1, 1, 0.5f, 1 };
            // Display message: "Autosaved"/"Up to date".
            // Then, display document name.
            String str;
            if (autosaveMessage == 1)
                str = lang1.text("AutosaveNotif1", "Up to date");
            else
                str = lang1.text("AutosaveNotif2", "Autosaved");
            GLTextRenderer font = GFX.gfx.polyglott32;
            // strW0 measures the first line only and places the save icon; strW1 measures the
            // two-line text and is at least strW0 + bwidth so the icon keeps its room.
            final float strW0 = font.getStringWidth(str)*s + 16*S;
            str = str + "\n" + autosaveName;
            final float strW1 = Math.max(font.getStringWidth(str)*s + 16*S, strW0 + bwidth);
            BlendMode.MIN_RGB.set();
            gl.glColor4f(0.64f, 0.64f, 0.64f, 0f);
            baseY = bheight*fadeAutosave;
            GFX.drawRectangle(Scene.width - xBorder - strW1, 0f, Scene.width - xBorder, baseY);
            BlendMode.PREMULTIPLIED.set();
            gl.glColor4fv(c, 0);
            Tex spr = GFX.tex("m_save");
            GFX.drawTexture(spr, 0, Scene.width - xBorder - strW0, bheight*fadeAutosave - 35*S, 0, 7, 0.8f*S, 0.8f*S, 0f);

            font.setColor(c);
            font.begin();
            font.draw(str, Scene.width - xBorder - 8*S, bheight*fadeAutosave - 12*S, Compass.SOUTHEAST, s);
            font.end();
            BlendMode.NORMAL.set();
        }
        if (fadeDocumentNotification > 0f) {
            final float S = Scene.height/720f;
            // xBorder shifts by 4·Calc.patrol of the shake countdown, interpolated between steps,
            // so the panel moves sideways only while the countdown runs.
            final float bwidth = 48*S, bheight = 48*S, xBorder = (288-4*Calc.patrol(Math.max(0f, shakeDocumentNotification - Scene.interp), 3f))*S;
            final float s = 1*S;
            final float c[] = { 1, 1, 0.5f, 1 };
            // Display message: "New Document(s)".
            final String str = lang1.text("NewDocsNotif", "New Document(s)");
            GLTextRenderer font = GFX.gfx.polyglott32;
            final float strW = font.getStringWidth(str)*s + 16*S;
            BlendMode.MIN_RGB.set();
            gl.glColor4f(0.64f, 0.64f, 0.64f, 0f);
            GFX.drawRectangle(Scene.width - xBorder - strW - bwidth, baseY, Scene.width - xBorder, baseY + bheight*fadeDocumentNotification);
            BlendMode.PREMULTIPLIED.set();
            gl.glColor4fv(c, 0);
            Tex spr = GFX.tex("m_docs");
            GFX.drawTexture(spr, 0, Scene.width - xBorder - strW, baseY + bheight*fadeDocumentNotification - 5*S, 0, 7, 0.8f*S, 0.8f*S, 0f);

            font.setColor(c);
            font.begin();
            font.draw(str, Scene.width - xBorder - 8*S, baseY + bheight*fadeDocumentNotification - 14*S, Compass.SOUTHEAST, s);
            font.end();
            BlendMode.NORMAL.set();
        }

        // Either setting alone shows its part; with both, the timer comes first and the SPS number
        // is padded.
        if (Main.gfxSettings.showFPS.fps || Main.gfxSettings.showFPS.timer) {
            StringBuilder debug = new StringBuilder(48);

            if (Main.gfxSettings.showFPS.timer)
                Root.sessionTimeString(debug);

            if (Main.gfxSettings.showFPS.fps) {
                final String spsStr = String.valueOf(GameStateManager.getLastSPS());
                if (Main.gfxSettings.showFPS.timer) {
                    // Pads the SPS number to 3 characters so the line does not shift as digits
                    // change; "60" gets one leading space.
                    for (int i=spsStr.length(); i<3; ++i)
                        debug.append(' ');
                }
                debug.append("SPS: ").append(spsStr).append('/').append(Main.SPS);
                // Same padding for FPS to 4 characters; the value is truncated to int first.
                final String fpsStr = String.valueOf((int)GameStateManager.getLastFPS());
                for (int i=fpsStr.length(); i<4; ++i)
                    debug.append(' ');
                debug.append("FPS: ").append(fpsStr).append('/').append(Main.gfxSettings.maxFPS);
            }

            // Two dark shadow passes, then the white text itself.
            for (int offset : new int[] {-1, 1, 0}) {
                // Color is 1 − |offset|, so the ±1 passes are black and the final 0 pass is white.
                GFX.gfx.anon12.setColor(1-Math.abs(offset), 1-Math.abs(offset), 1-Math.abs(offset), 1f);
                GFX.gfx.anon12.begin();
                GFX.gfx.anon12.draw(debug.toString(), 2+offset, 2+offset, Compass.NORTHWEST);
                GFX.gfx.anon12.end();
            }
        }

        // Lists every global key in 12-pixel rows starting at (64, 64); once y passes height −
        // 128, the next key starts a new column 128 pixels to the right.
        if (showDebugText) {
            GFX.gfx.anon12.setColor(GFX.BLACK);
            GFX.gfx.anon12.begin();
            // Line height: 12pt
            int x = 0, y = 0;
            final String[] keys = GlobalKeys.getKeys();
            for (int i=0; i<keys.length; ++i) {
                GFX.gfx.anon12.draw(keys[i], 64+x, 64+y);
                y += 12;
                if (y > Scene.height-128) {
                    x += 128;
                    y = 0;
                }
            }
            GFX.gfx.anon12.end();
        }
    }

    /**
     * Pushes the shaft and two barbs at v2. A null end is replaced by a point 14 pixels diagonally
     * off the other end, giving a short stub when only one end has a projection.
     */
    private void putArrow(LineBuffer lineBuffer, V3D v1, V3D v2, float[] color) {
        if (v1 == null) {
            v1 = v2.clone();
            v1.p[0] -= 14;
            v1.p[1] += 14;
        }
        if (v2 == null) {
            v2 = v1.clone();
            v2.p[0] += 14;
            v2.p[1] -= 14;
        }

        final double arrowLen = Calc.dist(v1.x(), v1.y(), v2.x(), v2.y());
        // Unit direction of the shaft, scaled below to 7 pixels for the arrowhead.
        double xOff = (v2.x()-v1.x())/arrowLen, yOff = (v2.y()-v1.y())/arrowLen;
        // Scale to the arrowhead size.
        xOff *= 7; yOff *= 7;
        lineBuffer.put(v1.x(), v1.y(), color);
        lineBuffer.put(v2.x(), v2.y(), color);

        lineBuffer.put(v2.x(), v2.y(), color);
        // Barbs are v2 minus the 7-pixel direction, plus or minus its perpendicular (yOff, −xOff),
        // so each sits 45° off the shaft and is about 9.9 pixels long.
        lineBuffer.put(v2.x()-xOff-yOff, v2.y()-yOff+xOff, color);
        lineBuffer.put(v2.x(), v2.y(), color);
        lineBuffer.put(v2.x()-xOff+yOff, v2.y()-yOff-xOff, color);
    }

    /**
     * Returns the cached projection when present; otherwise projects only if the point is in front
     * of the camera (force) or inside the editor's depth range, and caches it. Depth is the
     * distance along the camera's x axis; a point that fails the test gives null.
     */
    private V3D windowPos(V3D[] cache, int index, V3D position, boolean force) {
        V3D r = cache[index];
        final double depth = position.clone().sub(Camera.me.pos).dot(Camera.me.x);
        if (r == null && (force ? depth > 0 : WorldEditor.me.isInDepthRangeLinear(depth))) {
            r = new V3D();
            Scene.particlePositionLinear(position, r);
            cache[index] = r;
        }
        return r;
    }

	/**
	 * getEdgePosDir returns −1 while the target is on screen, so the arrow is drawn only for
	 * off-screen targets, rotated to the returned angle.
	 */
	private void drawOffscreenArrow(Entity target, float S, Tex arrowTex) {
		V3F loc = new V3F();
		float dir = getEdgePosDir(loc, target, 8*S, 8*S);
		if (dir != -1f) {
			GFX.gl.glColor3f(1f, 1f, 1f);
			GFX.drawTexture(arrowTex, 0, loc.x(), loc.y(), loc.z(), 8, 0.5f*S, 0.5f*S, dir);
		}
	}

	/**
	 * Off-screen test: h and v are the target's offset along the camera's y and negated z axes, d1
	 * its depth along x. The target is off screen when behind the camera or when v/d1 or h/d1
	 * exceeds the vertical or aspect-scaled horizontal view tangent. Then (h, v) is rescaled to
	 * end on a rectangle inset by edgeH and edgeV from the border, centred on the screen; dst gets
	 * that point and the angle is returned.
	 */
	public float getEdgePosDir(V3F dst, Entity target, float edgeH, float edgeV) {
		c0.set(target.pos);
		c0.sub(Camera.me.pos);
		double h = c0.dot(Camera.me.y);
		double v = -c0.dot(Camera.me.z);
		final double d1 = c0.dot(Camera.me.x);

        if (d1 < 0
                || (Math.abs(v/d1) > Camera.me.getAngleTangent())
                || (Math.abs(h/d1) > Camera.me.getAngleTangent()*Scene.width/Scene.height) )

				{
			double dir = Calc.dir(0, 0, h, v);
			double len = Calc.dist(h, v);
			double targetLen;
			edgeH = Scene.width/2 - edgeH;
			edgeV = Scene.height/2 - edgeV;
			// Compares the direction's slope with the inset rectangle's corner slope to pick the
			// side it hits. On 1280×720 with 8-pixel insets the half extents are 632 and 352
			// (ratio about 1.8); h = 100, v = 10 gives 10 > 1.8, so it lands on a left or right
			// side.
			if (Math.abs(h/v) > edgeH/edgeV)
				targetLen = edgeH / Math.abs(Math.cos(dir));
			else
				targetLen = edgeV / Math.abs(Math.sin(dir));
			// Scaling both parts by targetLen/len keeps the direction and moves the point onto the
			// chosen edge.
			h *= targetLen/len;
			v *= targetLen/len;
			dst.set(Scene.width/2 + (float)h, Scene.height/2 + (float)v, 0f);
			return (float)dir;
		}
		return -1f;
	}

    /**
     * Draws hints in a virtual 720-row space whose width keeps the window aspect, e.g. 1920×1080
     * gives 1280×720. The projection is pushed and popped around the call, leaving the rest of
     * render's matrix as it was.
     */
    private void drawTutorialMappings() {
        if (tutorialMappings.isEmpty())
            return;

        GL2 gl = GFX.gl;
        final int HEIGHT = 720, WIDTH = Scene.width*HEIGHT/Scene.height;

        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrthof(0f, WIDTH, HEIGHT, 0f, -1f, 1f);
        gl.glMatrixMode(GL2.GL_MODELVIEW);

        // Placed 32 units from the left with its bottom 48 units above the lower edge (vAlign 1),
        // with no width limits.
        drawMappings(gl, tutorialMappings.values(), 32f, HEIGHT - 48f, 1f, Float.MAX_VALUE, Float.MAX_VALUE, GFX.BLACK, GFX.WHITE);

        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL2.GL_MODELVIEW);
    }

    /**
     * Lays out one row per hint in four text columns (label, mouse, controller, keyboard) built in
     * parallel StringBuilders, draws the columns left to right, each starting after the widest
     * line of the previous one, then draws device icons per row. A null mapping adds a blank row,
     * a group change adds a heading row, and a new mapping type within a group adds an "or" row.
     * vAlign 0 puts the block's top at baseY, 1 its bottom.
     */
    public void drawMappings(GL2 gl, Collection<Pair<Mapping, String>> mappings, float baseX, float baseY, float vAlign, float midLimit, float totalLimit, float[] bgColor, float[] fgColor) {
        if (mappings.isEmpty())
            return;

        GLTextRenderer font = GFX.gfx.anton28;
        // Row of each mapping inside the block, used to place icons after the text pass; j counts
        // mappings, while l also counts blank, heading and "or" rows.
        int[] indexToLineNo = new int[mappings.size()];
        final StringBuilder[] sb = new StringBuilder[4];
        for (int i=0; i<sb.length; ++i)
            sb[i] = new StringBuilder();

        Pair<Tex, Integer>[] controllerIcons = new Pair[mappings.size()];
        float maxControllerIconWidth = 0f;
        Pair<Tex, Integer>[] mouseIcons = new Pair[mappings.size()];
        float maxMouseIconWidth = 0f;
        String currentGroup = null;
        Class<? extends Mapping> currentType = null;

        // Per-row bit mask: bit 0 mouse, bit 1 controller, bit 2 keyboard, matching columns 1 to
        // 3; isAnyMapped ORs them so an unused column takes no text width.
        byte isAnyMapped = 0;
        byte[] isMapped = new byte[mappings.size()];
        int j = 0;
        int l = 0;
        for (Pair<Mapping, String> ms : mappings) {
            Mapping m = ms.a;

            // A null entry adds an empty row in every column and takes an index slot, so
            // indexToLineNo stays aligned with iteration order.
            if (m == null) {
                newLine(sb);
                ++l;
                ++j;
                continue;
            }

            // The caller's label wins; otherwise simpleName, then name.
            String name = ms.b;
            if (name == null) {
                if (m.simpleName != null)
                    name = m.simpleName;
                else
                    name = m.name;
            }

            // A change to a null group just adds an empty row; a named group gets a "Group:"
            // heading, preceded by an empty row except for the first entry, so the block never
            // opens blank.
            if (!Calc.equals(m.group, currentGroup)) {
                if (m.group == null) {
                    newLine(sb);
                    ++l;
                }
                else {
                    if (j != 0) {
                        newLine(sb);
                        ++l;
                    }
                    sb[0].append(m.group).append(':');
                    newLine(sb);
                    ++l;
                }
                currentGroup = m.group;
                currentType = null;
            }

            // Within a group, a change of mapping class inserts an "or" row; the first entry of a
            // group only records its class.
            if (m.getClass() != currentType) {
                if (currentGroup != null && currentType != null) {
                    sb[0].append("or");
                    newLine(sb);
                    ++l;
                }
                currentType = m.getClass();
            }

            // Entries inside a group are indented by two spaces.
            if (currentGroup != null)
                sb[0].append("  ");

            indexToLineNo[j] = l;
            // Only the label column gets its newline here; the axis and button branches below end
            // the other three columns, so for those two types every column has one line per row.
            sb[0].append(name).append(": \n");
            byte mask = 0;
            if (m instanceof AxisMapping) {
                final AxisMapping am = (AxisMapping)m;
                // −1 marks an unbound source; only bound ones set their bit.
                if (am.mouseAxis != -1) {
                    mask |= 1;
                }
                if (am.componentIndex != -1) {
                    // Prefers an icon; without one it falls back to the axis name, and "N/A"
                    // counts as unbound and leaves the cell empty.
                    controllerIcons[j] = IOH.getControllerAxisTexture(am);
                    if (controllerIcons[j] == null) {
                        final String aname = IOH.getAxisName(am);
                        if (!aname.equals("N/A")) {
                            sb[2].append(aname);
                            mask |= 2;
                        }
                    }
                    else {
                        maxControllerIconWidth = Math.max(controllerIcons[j].a.width, maxControllerIconWidth);
                        mask |= 2;
                    }
                }
                sb[2].append("\n");
                sb[3].append("\n");

                // The mouse icon or name is looked up whenever any bit is set, not only the mouse
                // bit.
                if (mask != 0) {
                    mouseIcons[j] = IOH.getMouseAxisTexture(am);
                    if (mouseIcons[j] == null) {
                        sb[1].append(AxisMapping.mouseAxisName(am.mouseAxis));
                    }
                    else
                        maxMouseIconWidth = Math.max(mouseIcons[j].a.width, maxMouseIconWidth);
                }
                sb[1].append("\n");
            }
            else if (m instanceof ButtonMapping) {
                final ButtonMapping bm = (ButtonMapping)m;

                if (bm.mouseButton != -1)
                    mask |= 1;

                // The pause control counts as keyboard-bound even without a key code, because
                // "Esc" is always listed for it.
                if (bm.keyCode != -1 || bm == IOH.controls.pause)
                    mask |= 4;

                if (bm.componentIndex != -1) {
                    controllerIcons[j] = IOH.getControllerButtonTexture(bm);
                    if (controllerIcons[j] == null) {
                        final String bname = IOH.getButtonName(bm);
                        if (!bname.equals("N/A")) {
                            sb[2].append(bname);
                            mask |= 2;
                        }
                    }
                    else {
                        maxControllerIconWidth = Math.max(controllerIcons[j].a.width, maxControllerIconWidth);
                        mask |= 2;
                    }
                }
                sb[2].append("\n");

                if (bm.keyCode != -1)
                    sb[3].append(KeyEvent.getKeyText(bm.keyCode));
                if (bm == IOH.controls.pause) {
                    if (bm.keyCode != -1)
                        sb[3].append(" or ");
                    sb[3].append("Esc");
                }
                sb[3].append("\n");

                if (mask != 0) {
                    mouseIcons[j] = IOH.getMouseButtonTexture(bm);
                    if (mouseIcons[j] == null) {
                        sb[1].append(IOH.getMouseButtonName(bm.mouseButton));
                    }
                    else
                        maxMouseIconWidth = Math.max(mouseIcons[j].a.width, maxMouseIconWidth);
                }
                sb[1].append("\n");
            }

            // Stores the row's mask and adds its bits to the union in one expression.
            isAnyMapped |= (isMapped[j] = mask);

            ++j;
            ++l;
        }

        final float mouseIconScale = 0.5f, controllerIconScale = 0.5f;

        BlendMode.PREMULTIPLIED.set();
        gl.glColor3f(0f, 0f, 0f);
        font.begin();

        // Draw our strings, tracking our x-positions as we go.
        float x[] = new float[4];
        x[0] = baseX;
        {
            // Top of the block: with vAlign 1 its l rows end exactly at baseY; with 0 they start
            // there.
            float h = font.getLineHeight(), y0 = baseY - vAlign*h*l;
            for (int i=0; i<sb.length; ++i) {
                final String[] lines = GLTextRenderer.splitLines(sb[i].toString());

                // Only the controller column is capped by midLimit, and the keyboard column by
                // whatever part of totalLimit the columns to its left leave.
                float wLimit = Float.MAX_VALUE;
                if (i == 2)
                    wLimit = midLimit;
                else if (i == 3)
                    wLimit = totalLimit - (x[3] - baseX);
                float strW = 0f;
                for (int k=0; k<lines.length; ++k) {
                    float w = font.getStringWidth(lines[k]);
                    // Removes characters from the end one at a time and adds "..." until the line
                    // fits; if even "..." alone is too wide, the line is left unchanged.
                    if (w > wLimit) {
                        for (int strip=1; strip<=lines[k].length(); ++strip) {
                            String line = lines[k].substring(0, lines[k].length() - strip) + "...";
                            w = font.getStringWidth(line);
                            if (w <= wLimit) {
                                lines[k] = line;
                                break;
                            }
                        }
                    }
                    strW = Math.max(strW, w);
                }

                // A null background skips the one-pixel outline, and a null foreground skips the
                // main text pass.
                if (bgColor != null) {
                    font.setColor(bgColor);

                    font.draw(lines, x[i]-1, y0, Compass.NORTHWEST, 1f);
                    font.draw(lines, x[i]+1, y0, Compass.NORTHWEST, 1f);
                    font.draw(lines, x[i], y0-1, Compass.NORTHWEST, 1f);
                    font.draw(lines, x[i], y0+1, Compass.NORTHWEST, 1f);
                }

                if (fgColor != null) {
                    font.setColor(fgColor);
                    font.draw(lines, x[i], y0, Compass.NORTHWEST, 1f);
                }

                // Start of the next column: the label column always counts its text, a device
                // column only if some row uses it, widened to its largest icon at half scale; 42
                // units are added when the next column is used, leaving room for that column's
                // glyph drawn 32 units left of its start. Example: labels 200 wide with mouse
                // bound give x[1] = baseX + 242.
                if (i < 3) {
                    float w = 0f;
                    if (i == 0 || (isAnyMapped & (1<<(i-1))) != 0)
                        w = strW;
                    if (i == 1)
                        w = Math.max(w, maxMouseIconWidth * mouseIconScale);
                    if (i == 2)
                        w = Math.max(w, maxControllerIconWidth * controllerIconScale);
                    if ((isAnyMapped & (1<<i)) != 0)
                        w += 42f;
                    x[i+1] = x[i] + w;
                }
            }
        }
        font.end();
        // Then, draw our icons.
        Tex[] t = { GFX.tex("m_mouse"), GFX.tex("m_controller"), GFX.tex("m_keyboard"), GFX.tex("m_dash") };
        boolean hasColumn = false;
        for (int i=1; i<4; ++i) {
            boolean firstColumn = false;
            // firstColumn is true for the leftmost device column that any row uses, and only
            // there.
            if (!hasColumn && (isAnyMapped & (1<<(i-1))) != 0) {
                firstColumn = true;
                hasColumn = true;
            }

            for (j=0; j<mappings.size(); ++j) {
                final int line = indexToLineNo[j];

                if (firstColumn && isMapped[j] == 0) {
                    gl.glColor3f(0f, 0f, 0f);
                    // Icons use the same row formula as the text pass: block top plus
                    // line·lineHeight, 2 units down.
                    GFX.drawTexture(t[3], 0, x[i]-32f, baseY - vAlign*font.getLineHeight()*l + line*font.getLineHeight() + 2f, 0, 3, 0.6f, 0.6f, 0f);
                }
                else if ((isMapped[j] & (1<<(i-1))) != 0) {
                    gl.glColor3f(0f, 0f, 0f);
                    GFX.drawTexture(t[i-1], 0, x[i]-32f, baseY - vAlign*font.getLineHeight()*l + line*font.getLineHeight() + 2f, 0, 3, 0.6f, 0.6f, 0f);
                }
                if (i == 1 && mouseIcons[j] != null) {
                    gl.glColor3f(1f, 1f, 1f);
                    GFX.drawTexture(mouseIcons[j].a, mouseIcons[j].b, x[i], baseY - vAlign*font.getLineHeight()*l + line*font.getLineHeight() + 2f, 0, 3, mouseIconScale, mouseIconScale, 0f);
                }
                if (i == 2 && controllerIcons[j] != null) {
                    gl.glColor3f(1f, 1f, 1f);
                    GFX.drawTexture(controllerIcons[j].a, controllerIcons[j].b, x[i], baseY - vAlign*font.getLineHeight()*l + line*font.getLineHeight() + 2f, 0, 3, controllerIconScale, controllerIconScale, 0f);
                }
            }
        }
        BlendMode.NORMAL.set();
    }

    /**
     * Ends the current row in all four columns so their line counts stay equal.
     */
    private void newLine(final StringBuilder[] sb) {
        for (StringBuilder s : sb)
            s.append('\n');
    }

    public static boolean isInScreenBounds(V3D p) {
    	// Window-space test with z as a normalized depth strictly between 0 and 1.
    	return p.x() >= 0 && p.y() >= 0 && p.x() < Scene.width && p.y() < Scene.height && p.z() > 0 && p.z() < 1;
    }

    public static boolean isInScreenBoundsLinear(V3D p) {
        // Same x/y test, but z is compared to the camera's near and far planes; the editor marker
        // check uses this form.
        return p.x() >= 0 && p.y() >= 0 && p.x() < Scene.width && p.y() < Scene.height && p.z() > Camera.zNear && p.z() < Camera.zFar;
    }

    /**
     * Sends the frame to the window in one of three ways set by the bloom setting: a shader path
     * (a half-size pass into halfTexture, then a combine shader), a fixed-function path that blurs
     * a half-size copy with repeated offset draws, or a plain path. With motionBlur set and
     * canBlitFrontToBack allowing it, each path first restores the previous frame and draws over
     * it.
     */
    private void postProcessing() {
        GL2 gl = GFX.gl;
        if (Main.gfxSettings.bloom == GraphicsEnums.Bloom.GLSL || Main.gfxSettings.bloom == GraphicsEnums.Bloom.SSSAO_GLSL
                || Main.gfxSettings.bloom == GraphicsEnums.Bloom.SSSAO_NO_BLOOM_GLSL) {
            // rux = xMult/width and rtx is xMult minus half of rux; e.g. width 1280 and xMult
            // 0.625 give rux = 1/2048 and rtx ≈ 0.62476. The half-texture values follow the same
            // formula.
            final float rux = 1f/(Scene.renderTexture.width/Scene.renderTexture.xMult), ruy = 1f/(Scene.renderTexture.height/Scene.renderTexture.yMult);
            final float rtx = Scene.renderTexture.xMult - 0.5f*rux, rty = Scene.renderTexture.yMult - 0.5f*ruy;
            final float hux = 1f/(Scene.halfTexture.width/Scene.halfTexture.xMult), huy = 1f/(Scene.halfTexture.height/Scene.halfTexture.yMult);
            final float htx = Scene.halfTexture.xMult - 0.5f*hux, hty = Scene.halfTexture.yMult - 0.5f*huy;

            // Downscale.
            Scene.renderTexture.enable(0);
            // Without an FBO the scene is still in the back buffer, so it is copied into the
            // render texture before sampling.
            if (!Main.gfxSettings.useFBO) {
                gl.glReadBuffer(GL.GL_BACK);
                gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, 0, 0, Scene.width, Scene.height);
            }
            // Unit 0 holds the scene, unit 1 the random texture and, for the SSSAO settings, unit
            // 2 the depth copy; the sampler uniforms below are set to these same indices.
            gl.glActiveTexture(GL.GL_TEXTURE1);
            GFX.tex("random64").enable(0);

            if (Main.gfxSettings.bloom == GraphicsEnums.Bloom.SSSAO_GLSL || Main.gfxSettings.bloom == GraphicsEnums.Bloom.SSSAO_NO_BLOOM_GLSL) {
                gl.glActiveTexture(GL.GL_TEXTURE2);
                Scene.depthTexture.enable(0);
                if (!Main.gfxSettings.useFBO) {
                    gl.glReadBuffer(GL.GL_BACK);
                    gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, 0, 0, Scene.width, Scene.height);
                }
            }
            gl.glUseProgram(Scene.bloomShader);
            // A location of −1 means the shader lacks that uniform, so each upload is skipped
            // instead of raising a GL error.
            if (Scene.renderSamplerLoc != -1)
                gl.glUniform1i(Scene.renderSamplerLoc, 0);
            if (Scene.randomSamplerLoc != -1)
                gl.glUniform1i(Scene.randomSamplerLoc, 1);
            if (Scene.depthSamplerLoc != -1)
                gl.glUniform1i(Scene.depthSamplerLoc, 2);
            if (Scene.bloomAlphaLoc != -1)
                gl.glUniform1f(Scene.bloomAlphaLoc, bloomAlpha);
            if (Scene.texAspectLoc != -1)
                gl.glUniform1f(Scene.texAspectLoc, (float)Scene.width/Scene.height);
            if (Scene.maximumsLoc != -1)
                gl.glUniform2f(Scene.maximumsLoc, rtx, rty);
            if (Scene.unitsLoc != -1)
                gl.glUniform2f(Scene.unitsLoc, rux, ruy);
            if (Scene.zFarLoc != -1)
                gl.glUniform1f(Scene.zFarLoc, Camera.zFar);
            if (Scene.zNearLoc != -1)
                gl.glUniform1f(Scene.zNearLoc, Camera.zNear);
            if (Scene.samples1Loc != -1) {
                // The set index advances by two per step plus (long)(interp·2), which is 0 or 1,
                // so successive frames use different rotations. As 171 and 113 share no factor,
                // the pair of indices repeats only every 19,323 counts.
                gl.glUniform2fv(Scene.samples1Loc, SAMPLES1_COUNT, SAMPLES1[(int)((Scene.currentStep*2+(long)(Scene.interp*2)) % NUM_SAMPLE1_SETS)], 0);
            }
            if (Scene.samples2Loc != -1) {
                gl.glUniform2fv(Scene.samples2Loc, SAMPLES2_COUNT, SAMPLES2[(int)((Scene.currentStep*2+(long)(Scene.interp*2)) % NUM_SAMPLE2_SETS)], 0);
            }
            // The first pass renders at half resolution, into halfFramebuffer with an FBO or into
            // the back buffer's lower-left corner without one.
            if (Main.gfxSettings.useFBO)
                gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, Scene.halfFramebuffer);
            gl.glViewport(0, 0, Scene.halfTexture.width, Scene.halfTexture.height);
            BlendMode.REPLACE.set();
            GFX.drawRectangle(0f, 0f, Scene.width, Scene.height, 0f, rty, rtx, 0f);
            // Unbinds unit 2 only when the depth texture was bound, then unit 1, and ends back on
            // unit 0 so later texture calls hit the default unit.
            if (Main.gfxSettings.bloom == GraphicsEnums.Bloom.SSSAO_GLSL || Main.gfxSettings.bloom == GraphicsEnums.Bloom.SSSAO_NO_BLOOM_GLSL) {
                gl.glDisable(GL.GL_TEXTURE_2D);
                gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
                gl.glActiveTexture(GL.GL_TEXTURE1);
            }
            gl.glDisable(GL.GL_TEXTURE_2D);
            gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
            gl.glActiveTexture(GL.GL_TEXTURE0);
            // Restores the full viewport saved in Scene.viewportMatrix before the combine pass.
            gl.glViewport(Scene.viewportMatrix[0], Scene.viewportMatrix[1], Scene.viewportMatrix[2], Scene.viewportMatrix[3]);

            // Without an FBO the half-size result sits in the back buffer's lower-left corner, so
            // it is copied into halfTexture before the combine pass draws over that area.
            if (!Main.gfxSettings.useFBO) {
                gl.glReadBuffer(GL.GL_BACK);
                Scene.halfTexture.enable(0);
                gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, 0, 0, Scene.halfTexture.width, Scene.halfTexture.height);

                gl.glUseProgram(GFX.defaultProgram);
            }
            else
                GFX.gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);

            // The previous frame is put back first, then the combined image is drawn over it at
            // alpha 1 − motionBlur, so motionBlur 0.3 leaves 30% of the old frame.
            if (motionBlur > 0f && canBlitFrontToBack()) {
                blitFrontToBack();
                BlendMode.NORMAL.set();
                gl.glColor4f(1f, 1f, 1f, 1f - motionBlur);
            }
            else {
                BlendMode.NORMAL.set();
                gl.glColor3f(1f, 1f, 1f);
            }
            gl.glUseProgram(Scene.combineShader);
            if (Scene.combineRenderSamplerLoc != -1)
                gl.glUniform1i(Scene.combineRenderSamplerLoc, 0);
            if (Scene.combineHalfSamplerLoc != -1)
                gl.glUniform1i(Scene.combineHalfSamplerLoc, 1);
            if (Scene.combineBloomAlphaLoc != -1)
                gl.glUniform1f(Scene.combineBloomAlphaLoc, bloomAlpha);
            if (Scene.combineTexAspectLoc != -1)
                gl.glUniform1f(Scene.combineTexAspectLoc, (float)Scene.width/Scene.height);
            if (Scene.combineMaximumsLoc != -1)
                gl.glUniform2f(Scene.combineMaximumsLoc, htx, hty);
            if (Scene.combineUnitsLoc != -1)
                gl.glUniform2f(Scene.combineUnitsLoc, hux, huy);
            // The combine shader samples the full scene on unit 0 and the half-size result on unit
            // 1, matching the sampler uniforms set above.
            gl.glActiveTexture(GL.GL_TEXTURE0);
            Scene.renderTexture.enable(0);
            gl.glActiveTexture(GL.GL_TEXTURE1);
            Scene.halfTexture.enable(0);
            GFX.drawRectangle(0f, 0f, Scene.width, Scene.height, 0f, rty, rtx, 0f, 0f, hty, htx, 0f);

            gl.glActiveTexture(GL.GL_TEXTURE1);
            GFX.texDisable();
            gl.glActiveTexture(GL.GL_TEXTURE0);
            GFX.texDisable();
            gl.glUseProgram(GFX.defaultProgram);

            BlendMode.NORMAL.set();
        }
        else if (Main.gfxSettings.bloom == GraphicsEnums.Bloom.FFP) {
            // Fixed-function path: draws the scene at half size into a quarter of the buffer,
            // blurs that quarter, then adds it back over the full frame at bloomAlpha.
            gl.glReadBuffer(GL.GL_BACK);
            Scene.renderTexture.enable(0);
            if (!Main.gfxSettings.useFBO)
                gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, 0, 0, Scene.width, Scene.height);
            final float rtx = Scene.renderTexture.xMult, rty = Scene.renderTexture.yMult;
            Scene.renderTexture.enable(0);
            gl.glColor3f(1f, 1f, 1f);
            GFX.drawRectangle(0f, Scene.height/2, Scene.width/2, Scene.height, 0f, rty, rtx, 0f);

            // Four passes with offsets doubling each time (it = 1, 2, 4, 8): the first three blend
            // at alpha 0.75, the last adds at 0.33 after --blurs reaches 1.
            int blurs = 4;
            Scene.halfTexture.enable(0);
            BlendMode.NORMAL.set();
            gl.glColor4f(1f, 1f, 1f, 0.75f);
            {
                float it = 1f;
                // Half-pixel corrections for odd sizes, since width/2 and height/2 drop the odd
                // pixel.
                final float xbias = -(Scene.width % 2) * 0.5f;
                final float ybias = (Scene.height % 2) * 0.5f;
                final float htw = Scene.halfTexture.textureWidth, hth = Scene.halfTexture.textureHeight;
                while (blurs > 0) {
                    for (float x=-0.5f; x<=0.5f; x+=1f) {
                        for (float y=-0.5f; y<=0.5f; y+=1f) {
                            // Negative offsets copy the quarter to the texture origin, positive
                            // ones to the far end (textureWidth − width/2); xt and yt turn that
                            // texel offset into texture coordinates.
                            final int xoff = x < 0 ? 0 : Scene.halfTexture.textureWidth - Scene.width/2, yoff = y < 0 ? 0 : Scene.halfTexture.textureHeight - Scene.height/2;
                            final float xt = (float)xoff/Scene.halfTexture.textureWidth, yt = (float)yoff/Scene.halfTexture.textureHeight;
                            gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, xoff, yoff, 0, 0, Scene.width/2, Scene.height/2);
                            GFX.drawRectangle(0f, Scene.height / 2, Scene.width / 2, Scene.height, xt + x * it / htw, yt + (Scene.height / 2f + y * it + ybias) / hth, xt + (Scene.width / 2f + x * it + xbias) / htw, yt + y * it / hth);
                        }
                    }
                    it *= 2f;

                    if (--blurs == 1) {
                        BlendMode.ADD.set();
                        gl.glColor4f(0.33f, 0.33f, 0.33f, 1f);
                    }
                }
            }
            // Keeps the final blurred quarter in halfTexture before the full frame is redrawn over
            // it.
            gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, 0, 0, Scene.width/2, Scene.height/2);
            if (motionBlur > 0f && canBlitFrontToBack()) {
                blitFrontToBack();
                BlendMode.NORMAL.set();
                gl.glColor4f(1f, 1f, 1f, 1f - motionBlur);
            }
            else {
                BlendMode.REPLACE.set();
                gl.glColor3f(1f, 1f, 1f);
            }
            Scene.renderTexture.enable(0);
            GFX.drawRectangle(0f, 0f, Scene.width, Scene.height, 0f, rty, rtx, 0f);

            // Adds the blurred copy over the whole frame at bloomAlpha, using the same 1 −
            // motionBlur alpha as the frame under it.
            BlendMode.ADD.set();
            if (motionBlur > 0f && canBlitFrontToBack())
                gl.glColor4f(bloomAlpha, bloomAlpha, bloomAlpha, 1f - motionBlur);
            else
                gl.glColor4f(bloomAlpha, bloomAlpha, bloomAlpha, 1f);
            Scene.halfTexture.enable(0);
            GFX.drawRectangle(0f, 0f, Scene.width, Scene.height, 0f, Scene.halfTexture.yMult, Scene.halfTexture.xMult, 0f);

            BlendMode.NORMAL.set();

            GFX.texDisable();
        }
        else {
            // No bloom shader: with an FBO the render texture is drawn once normally and once more
            // additively at bloomAlpha, so bloomAlpha 0 adds nothing.
            if (Main.gfxSettings.useFBO) {
                final float tx = Scene.renderTexture.xMult, ty = Scene.renderTexture.yMult;

                if (motionBlur > 0f && canBlitFrontToBack()) {
                    blitFrontToBack();
                    BlendMode.NORMAL.set();
                    gl.glColor4f(1f, 1f, 1f, 1f - motionBlur);
                }
                else {
                    BlendMode.REPLACE.set();
                    gl.glColor3f(1f, 1f, 1f);
                }
                Scene.renderTexture.enable(0);
                GFX.drawRectangle(0f, 0f, Scene.width, Scene.height, 0f, ty, tx, 0f);

                BlendMode.ADD.set();
                if (motionBlur > 0f && canBlitFrontToBack())
                    gl.glColor4f(bloomAlpha, bloomAlpha, bloomAlpha, 1f - motionBlur);
                else
                    gl.glColor4f(bloomAlpha, bloomAlpha, bloomAlpha, 1f);
                GFX.drawRectangle(0f, 0f, Scene.width, Scene.height, 0f, ty, tx, 0f);
                BlendMode.NORMAL.set();

                gl.glDisable(GL.GL_TEXTURE_2D);
                gl.glBindTexture(GL.GL_TEXTURE_2D, 0);

                BlendMode.NORMAL.set();
            }
            else {
                // Without an FBO the frame is already in the back buffer: it is brightened in
                // place, and for motion blur the previous frame is drawn on top at alpha
                // motionBlur, the reverse of the other paths' 1 − motionBlur.
                brighten(gl);

                if (motionBlur > 0f && canBlitFrontToBack()) {
                    final float tx = Scene.renderTexture.xMult, ty = Scene.renderTexture.yMult;
                    // On the vendor-checked multi-sample setup the previous frame comes from the
                    // saved ghost texture; otherwise it is copied from the front buffer into the
                    // render texture.
                    if (Main.gpuVendor == Main.GPU.NVIDIA && Main.gfxSettings.numSamples > 1)
                        Scene.nvGhostingTexture.enable(0);
                    else {
                        gl.glReadBuffer(GL.GL_FRONT);
                        Scene.renderTexture.enable(0);
                        gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, 0, 0, Scene.width, Scene.height);
                    }

                    BlendMode.NORMAL.set();
                    gl.glColor4f(1f, 1f, 1f, motionBlur);
                    GFX.drawRectangle(0f, 0f, Scene.width, Scene.height, 0f, ty, tx, 0f);

                    gl.glDisable(GL.GL_TEXTURE_2D);
                    gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
                }
            }
        }
    }

    /**
     * Two BRIGHTEN passes: the first at 2·bloomAlpha, and above 0.5 a second at (bloomAlpha −
     * 0.5)·1.15, so 0.7 gives 1.4 and 0.23.
     */
    private void brighten(GL2 gl) {
        BlendMode.BRIGHTEN.set();
        gl.glColor3f(bloomAlpha*2f, bloomAlpha*2f, bloomAlpha*2f);
        GFX.drawRectangle(0f, 0f, Scene.width, Scene.height);
        if (bloomAlpha > 0.5) {
            final float a = (bloomAlpha - 0.5f)*1.15f;
            gl.glColor3f(a, a, a);
            GFX.drawRectangle(0f, 0f, Scene.width, Scene.height);
        }
        BlendMode.NORMAL.set();
    }

    /**
     * Returns false only for the vendor-checked multi-sample case whose ghost texture was not
     * refreshed during the previous render.
     */
    private boolean canBlitFrontToBack() {
        if (Main.gpuVendor == Main.GPU.NVIDIA && Main.gfxSettings.numSamples != 1 && Scene.nvGhostingTextureContentsInvalid)
            return false;
        return true;
    }

    /**
     * Puts the previous frame into the back buffer: the vendor-checked multi-sample case draws the
     * saved ghost texture to framebuffer 0 with the default program, and the other case blits the
     * front buffer's color at the same size with nearest filtering.
     */
    private void blitFrontToBack() {
        GL2 gl = GFX.gl;

        if (Main.gpuVendor == Main.GPU.NVIDIA && Main.gfxSettings.numSamples > 1) {
            BlendMode.NORMAL.set();
            gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
            gl.glUseProgram(GFX.defaultProgram);
            gl.glColor3f(1f, 1f, 1f);
            Scene.nvGhostingTexture.enable(0);
            GFX.drawRectangle(0f, 0f, Scene.width, Scene.height, 0f, Scene.nvGhostingTexture.yMult, Scene.nvGhostingTexture.xMult, 0f);
            GFX.texDisable();
        }
        else {
            gl.glReadBuffer(GL.GL_FRONT);
            gl.glBlitFramebuffer(
                    0, 0, Scene.width, Scene.height,
                    0, 0, Scene.width, Scene.height,
                    GL.GL_COLOR_BUFFER_BIT, GL.GL_NEAREST);
        }
    }

    /**
     * Reads the RGBA back buffer and writes it to out.png in the working directory; at 1280×720
     * the buffer is 3,686,400 bytes. A write failure is printed and otherwise ignored.
     */
    void screenshot() {
        GL2 gl = GFX.gl;
        gl.glReadBuffer(GL.GL_BACK);
        final ByteBuffer pixels = ByteBuffer.allocateDirect(Scene.width*Scene.height*4);
        gl.glReadPixels(0, 0, Scene.width, Scene.height, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, pixels);

        final BufferedImage bi = new BufferedImage(Scene.width, Scene.height, BufferedImage.TYPE_4BYTE_ABGR);
        pixels.rewind();
        final byte data[] = new byte[Scene.width*Scene.height*4];
        // glReadPixels returns rows bottom-up, so the outer loop fills data from the last row
        // upward to put the image right side up.
        for (int j=Scene.height-1; j>=0; --j) {
            for (int i=0; i<Scene.width; ++i) {
                data[(j*Scene.width+i)*4] = pixels.get();
                data[(j*Scene.width+i)*4+1] = pixels.get();
                data[(j*Scene.width+i)*4+2] = pixels.get();
                data[(j*Scene.width+i)*4+3] = pixels.get();
            }
        }
        bi.getRaster().setDataElements(0, 0, Scene.width, Scene.height, data);
        try {
            BufferedImageUtil.write(bi, "PNG", new File("out.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * altString replaces the mapping's own name in the hint; a later call for the same mapping
     * replaces its label and keeps its position.
     */
    public void showMapping(Mapping m, String altString) {
        tutorialMappings.put(m, new Pair<>(m, altString));
    }
    public void showMapping(Mapping m) {
        tutorialMappings.put(m, new Pair<>(m, null));
    }
    /**
     * Removing a mapping that is not shown does nothing; the health bar returns once the map is
     * empty.
     */
    public void removeMapping(Mapping m) {
        tutorialMappings.remove(m);
    }
    public void removeAllMappings() {
        tutorialMappings.clear();
    }

    /**
     * If the panel is already visible, a 12-step shake is started instead of a new slide-in;
     * either way it stays fully shown for the next 90 steps.
     */
    public void documentNotification() {
        if (fadeDocumentNotification > 0f)
            shakeDocumentNotification = 12;
        showDocumentNotification = 90;
    }

    public void autosaved(String name, boolean notReally) {
        // Skipped only when an "up to date" notice for the same name is still showing, so repeats
        // neither restart the panel nor replay a sound; a real autosave or a new name always
        // restarts the 90-step display.
        if (showAutosave <= 0 || !name.equals(autosaveName) || !notReally) {
            showAutosave = 90;
            // The sound, like the message, is chosen by notReally.
            autosaveMessage = (byte)(notReally ? 1 : 0);
            autosaveName = name;
            if (notReally)
                Audio.play("good6", null, 0.45, null, 1.0);
            else
                Audio.play("good5", null, 0.45, null, 1.0);
        }
    }

    @Override
    public void counterChanged(String counterName, int newValue) {
        // Other counters are ignored; during a delay the displayed value is kept and corrected
        // when step sees the delay run out.
        if (Blob.yBlobCounter().equals(counterName)) {
            if (blobCountChangeDelay <= 0)
                blobCount = newValue;
        }
    }

    /** Invokes a temporary but visually set change. Does not change the
     * underlying counter. */
    public void explicitBlobCountChange(int increment, int changeDelay) {
        // Works only after start; increment 5 with delay 60 shows the count plus 5 for up to 60
        // steps while counterChanged is ignored, then step restores the true count. A longer
        // pending delay is never shortened.
        if (isBlobCountListener) {
            blobCount += increment;
            blobCountChangeDelay = (short)Math.max(blobCountChangeDelay, changeDelay);
            showBlobs = 90;
        }
    }

    /**
     * white −1 makes render subtract full intensity; arming A_RESET_WHITE with 2 lets
     * alarmTriggered set white to 0 well before the 120-step fade would end.
     */
    public void flashBlack() {
        white = -1.0f;
        alarm[A_RESET_WHITE] = 2;
    }

	/**
	 * Source of the notification texts; each lookup passes a key and an English fallback string.
	 */
	public static ScriptLanguage lang1 = new ScriptLanguage(Overlay.class.getPackage().getName(), Overlay.class.getSimpleName(), 0);
}
