/*
 * Shows the game-over screen: a crying pony in a small 3D scene, a randomly chosen headline, and
 * two choices. The constructor silences all audio, starts the continue music, picks the title and
 * the name index, and builds the yes/no buttons. The 3D world and the pony are created lazily on
 * the first step. After that, each step runs the beginStep, step and endStep phases over a
 * snapshot of the entity list, and the list is re-sorted after each phase whenever creation or
 * depth changes have marked it dirty. render draws the lit scene through its own perspective and
 * camera, then overlays the title and the two labels in 2D.
 */
package menu;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES1;

import game.Entity;
import game.Player;
import game.Pony;
import game.Root;
import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mechanics.PlanarWorld;
import mechanics.PonyData;

import util.Asserter;
import util.Calc;
import util.V3D;
import util.V3F;

/**
 * The Class GameOverScreen.
 */
public class GameOverScreen extends MenuScreen<Configurable> {

    
    /** The Constant Z_NEAR. */
    public static final float Z_NEAR = 1;
    
    /** The Constant Z_FAR. */
    public static final float Z_FAR = 8000 * 2;
    
    /** The Constant CAMERA_ANGLE. */
    public static final float CAMERA_ANGLE = (float)(Math.PI / 4);
    
    /** The Constant CAMERA_ANGLE_TANGENT. */
    public static final float CAMERA_ANGLE_TANGENT = (float)Math.tan(CAMERA_ANGLE / 2);
    
    /** The initialized. */
    boolean initialized = false;
    
    /** The name. */
    String name;
    
    /** The yes button. */
    Selectable<Object> yesButton;
    
    /** The no button. */
    Selectable<Object> noButton;
    
    /** The entity list. */
    ArrayList<Entity> entityList = new ArrayList<Entity>();
    
    /** The list dirty. */
    boolean listDirty = false;
    
    /** The camera matrix. */
    float[] cameraMatrix = new float[16];
    
    /** The projection matrix. */
    float[] projectionMatrix = new float[16];
    
    /** The appearance. */
    PonyData appearance;
    
    /** The name index. */
    int nameIndex;
    
    /** The world. */
    PlanarWorld world;
    
    /** The pon. */
    Pony pon;
    
    /** The title. */
    String title;

    /**
     * Instantiates a new game over screen.
     *
     * @param menuMan the menu man
     */
    public GameOverScreen(MenuMan menuMan) {
        // The order matters here: stopAll runs before playMusic so that the continue track is the
        // only audio playing.
        super(menuMan);

        // Silence all audio.
        Audio.instance.stopAll();
        
        // Play Music.
        menuMan.musicMultiplier = 1f;
        Audio.playMusic(0, 0, 0.5, "Continue.ogg");
        
        // Initialize Data.
        appearance = Player.me.getAppearance();
        // For a non-empty name list this yields an index from 0 to size - 1, and the same index
        // feeds the title and both button labels, so they all refer to the same name.
        nameIndex = (int)(Math.random() * appearance.getAllNames().size());
        // Calc.choose picks one of the nine localized headlines; only the last one includes the
        // chosen name.
        title = Calc.choose(text("GameOver1", "GAME OVER"),
                text("GameOver2", "MISSION FAILED"),
                text("GameOver3", "FISSION MAILED"),
                text("GameOver4", "YOU DEAD"),
                text("GameOver5", "YOU DIED"),
                text("GameOver6", "CONTINUE?"),
                text("GameOver7", "TRY AGAIN?"),
                text("GameOver8", "FAIL"),
                text("GameOver9", "YOU MADE [name, _1, _2, UPPER] CRY", appearance, nameIndex));
        
        // Create.
        yesButton = new Selectable<Object>(null, 32, 116, 576, 48) {
            @Override
            public void highlight() {
                highlight = this;
            }

            @Override
            public Selectable<?> down() {
                return noButton;
            }

            // Continue: stops the music and plays the back sound, then hands goBack a callback
            // that reloads the last checkpoint.
            @Override
            public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                if (!isStillHighlighted) return false;
                Audio.stopMusic(0);
                MenuMan.playBack();
                menuMan.goBack(new Runnable() {
                    @Override
                    public void run() {
                        Root.reloadLastCheckpoint();
                    }
                });
                return true;
            }
        };
        // Sits 128 px below the yes button; the two buttons link only to each other, yes going
        // down and no going up.
        noButton = new Selectable<Object>(null, 32, 244, 576, 48) {
            @Override
            public void highlight() {
                highlight = this;
            }

            @Override
            public Selectable<?> up() {
                return yesButton;
            }

            @Override
            public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
                if (!isStillHighlighted) return false;
                // Abandoning uses escape, which this class overrides to exit to the main menu.
                escape(mouse);
                return true;
            }
        };

        // Initialize highlight.
        highlight = yesButton;

    }
    
    /**
     * Initialize.
     */
    private void initialize() {
        
        // Initialize World.
        world = new PlanarWorld(World.Ambience.CAVE.getSkyTexture(), GFX.WHITE,
                GFX.unitSquareTesselated64, 64, 64);
        
        // Create Test Pony.
        pon = new Pony(new V3D(0, 0, 24.016), appearance) {
            
            /** The head rot z. */
            float headRotZ = 0;
            
            /** The shake phase. */
            int shakePhase = -1;
            
            /** The shake sign. */
            byte shakeSign = 1;
            
            /** The shake timer. */
            int shakeTimer = 120;
            
            /** The shake acc. */
            float shakeAcc = 0;
            
            /** The shake mod. */
            float shakeMod = 0;
            
            {
                // Runs when the pony is constructed: it registers with the screen's world and sets
                // a fixed starting state, animation frame and worried mood.
                world.addCollisionListener(this);
                setState(15);
                frame = START_FRAME_EXT + 75;
                this.setMood(Pony.Mood.WORRIED, true);
            }

            // Left empty so the pony takes no water damage on this screen.
            @Override
            protected void waterDamage(boolean drown) {
                // Disable damage.
            }
            
            @Override
            public void step() {
                super.step();
                // Set on every step, after super.step, so the crying state stays on.
                crying = 1;
                
                // Determine behavior.
                shakeTimer--;
                // Head-shake state machine: shakePhase starts at -1, so when the first 120-step
                // timer runs out the phase drops to -2 and takes the else branch, starting a
                // shake. Phases above 1 last 7 steps each, phase 1 lasts 11 steps and restores the
                // worried mood, and phase 0 is a rest of 50 to 149 steps. After the rest the phase
                // reaches -1 and another shake begins.
                if (shakeTimer < 0) {
                    
                    // Advance phase.
                    shakePhase--;
                    shakeAcc = 0;                    
                    if (shakePhase == 0) {
                        shakeTimer = (int)(50 + Math.random() * 100);
                    } else if (shakePhase == 1) {
                        shakeTimer = 11;
                        setMood(Pony.Mood.WORRIED, false);
                    } else if (shakePhase > 0) {
                        shakeTimer = 7;
                    } else {
                        shakeSign = (byte)(Math.random() < 0.5 ? -1 : 1);
                        // Gives 3 to 9 alternating swings before the settling phase 1.
                        shakePhase = (int)(3 + Math.random() * 7);
                        shakeTimer = 11;
                        setMood(Pony.Mood.TIRED, false);
                    }
                }
                
                // Determine shaking.
                shakeAcc = Math.min(1, shakeAcc + 0.1f + 0.15f * shakeMod);
                blinkTimer = shakeMod * 3;
                // shakeMod rises by 1/30 per step while shaking, reaching 1 after 30 steps, and
                // decays by 10% per step otherwise; blinkTimer above follows it.
                if (shakePhase > 0)
                    shakeMod = Math.min(1, shakeMod + 1f / 30);
                else
                    shakeMod *= 0.9f;
                float target;
                // Even and odd phases alternate between +0.88 and -0.88 in the chosen direction,
                // phase 1 settles to a smaller opposite lean of -0.55, and phases at or below 0
                // return to 0.
                if (shakePhase <= 0)
                    target = 0;
                else if (shakePhase == 1)
                    target = -0.55f * shakeSign;
                else if (shakePhase % 2 == 0)
                    target = 0.88f * shakeSign;
                else
                    target = -0.88f * shakeSign;
                // Moves headRotZ toward target as a weighted average; e.g. from 0 toward 0.88 with
                // shakeAcc = 1 it becomes 0.88 / 8 = 0.11 in one step.
                headRotZ = (headRotZ * 7 + target * shakeAcc) / (7 + shakeAcc);
                // The second argument falls as the head turns; with shakeMod = 1 and headRotZ =
                // 0.88 it is 0.2 + 0.15 - 0.194 ≈ 0.156.
                rotateHead(-headRotZ / 4, 0.2f + shakeMod * 0.15f - shakeMod * (float)Math.pow(headRotZ, 2.0) / 4,
                        headRotZ, false);
                
                // Look at a fixed point.
                lookAt(new V3D(4, 0, 0));
            }

            @Override
            public String toString() {
                return "Test Pony";
            }
        };
    }
    
    /**
     * Sort if dirty.
     */
    private void sortIfDirty() {
        // Sorting only when dirty avoids re-sorting on every phase when nothing changed.
        if (listDirty) {
            Collections.sort(entityList, Entity.COMPARATOR);
            listDirty = false;
        }
    }
    
    @Override
    protected void escape(boolean mouse) {
        menuMan.exitToMainMenu(mouse);
    }

    @Override
    protected void instanceCreated(Entity entity) {
        // New entities go to the end of the list and are placed by the next sortIfDirty.
        entityList.add(entity);
        listDirty = true;
    }

    @Override
    protected void preDepthChange(Entity entity) {
        // do nothing
    }

    @Override
    protected void postDepthChange(Entity entity) {
        // A depth change can break the comparator order, so the list must be re-sorted.
        listDirty = true;
    }

    @Override
    protected void instanceDestroyed(Entity entity) {
        // Removal keeps the order of the remaining entities, so this does not mark the list dirty;
        // the assertion fails if the entity was never tracked.
        Asserter.check(entityList.remove(entity));
    }
    
    @Override
    public PlanarWorld getWorld() {
        return world;
    }

    @Override
    public V3D getCameraPos() {
        // A fixed camera position; render aims it at (0, -50, 40) with Z as the up axis.
        return new V3D(150, 50, 50);
    }

    @Override
    public float[] getCameraMatrix() {
        return cameraMatrix;
    }

    @Override
    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    @Override
    public float getCameraZNear() {
        return Z_NEAR;
    }

    @Override
    public float getCameraZFar() {
        return Z_FAR;
    }

    @Override
    public float getCameraAngleTangent() {
        return CAMERA_ANGLE_TANGENT;
    }

    @Override
    protected void stepWithoutConfiguration() {
        super.stepWithoutConfiguration();
        
        // World and pony are built on the first step instead of in the constructor, so getWorld
        // returns null until then; entities reported as created during initialize are sorted
        // before the first beginStep.
        if (!initialized) {
            initialize();
            sortIfDirty();
            initialized = true;
        }
        
        // The phases iterate a snapshot so that entities created or destroyed mid-step do not
        // disturb the iteration; an entity created during this step is first stepped on the next
        // one.
        List<Entity> tmpQueue = new ArrayList<Entity>(entityList);
        for (Entity e : tmpQueue)
            e.beginStep();
        sortIfDirty();
        
        for (Entity e : tmpQueue)
            e.step();
        sortIfDirty();
        
        for (Entity e : tmpQueue)
            e.endStep();
        sortIfDirty();
    }

    @Override
    public void putSelectables(ArrayList<Selectable<?>> buf) {
        buf.add(yesButton);
        buf.add(noButton);
    }

    @Override
    public void destroy() {
        // Iterates a copy because destroying an entity calls instanceDestroyed, which removes it
        // from entityList.
        List<Entity> tmpQueue = new ArrayList<Entity>(entityList);
        for (Entity e : tmpQueue)
            if (!e.isDestroyed())
                e.destroy();
    }

    @Override
    public void render(GL2 gl, float interp) {
        // Clear color and depth buffers.
        gl.glClearColor(0, 0, 0, 1);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        
        // Render the 3D scene.
        {
            
            // Set up the perspective projection.
            gl.glMatrixMode(GL2.GL_PROJECTION);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            GFX.glu.gluPerspective(45.0f, 16f / 9f, Z_NEAR, Z_FAR);
            // The matrix is captured so that getProjectionMatrix returns what the last render
            // used; before the first render both arrays are all zeros.
            gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, projectionMatrix, 0);

            // Position the camera.
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            V3D camPos = getCameraPos();
            // The 45° vertical field of view matches CAMERA_ANGLE, whose half-angle tangent is
            // tan(π/8) ≈ 0.414.
            GFX.glu.gluLookAt(
                camPos.x(), camPos.y(), camPos.z(),
                0, -50, 40,
                0.0f, 0.0f, 1.0f);
            // Captured right after gluLookAt, so cameraMatrix holds the pure view transform with
            // no model transforms.
            gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, cameraMatrix, 0);
                        
            // Configure pipeline.
            GFX.pushAttrib(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL2.GL_LIGHTING_BIT | GL2.GL_POLYGON_BIT);
            gl.glEnable(GL.GL_CULL_FACE);
            GFX.setCullFace(GL.GL_BACK);
            gl.glEnable(GL.GL_DEPTH_TEST);
            gl.glDepthFunc(GL.GL_LEQUAL);
            gl.glEnable(GL.GL_BLEND);
            BlendMode.NORMAL.set();
            gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
            gl.glEnable(GL2.GL_COLOR_MATERIAL);
            gl.glEnable(GL2.GL_NORMALIZE);
            gl.glEnable(GL2.GL_LIGHTING);
            float[] lightColor = new float[] { 0.5f, 0.75f, 1, 1 };
            gl.glEnable(GL2.GL_LIGHT0);
            gl.glLightfv(GL2.GL_LIGHT0, GL2ES1.GL_AMBIENT, GFX.BLACK, 0);
            gl.glLightfv(GL2.GL_LIGHT0, GL2ES1.GL_DIFFUSE, lightColor, 0);
            gl.glLightfv(GL2.GL_LIGHT0, GL2ES1.GL_SPECULAR, lightColor, 0);
            V3F spotDir = new V3F(-0.25f, 0.5f, -1).normalize();
            float[] v = new float[4];
            // The light sits 200 units back along the spot direction from the origin; the
            // normalized direction is about (-0.218, 0.436, -0.873), which puts the light at about
            // (43.6, -87.3, 174.6). Setting w = 1 makes it a positional light.
            spotDir.clone().multiply(-200f).toFloat(v, 0);
            v[3] = 1;
            // OpenGL transforms the light position by the modelview matrix current at this call,
            // so it is set after the camera to fix it in world space.
            gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, v, 0);
            gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPOT_DIRECTION, spotDir.p, 0);
            gl.glLightf(GL2.GL_LIGHT0, GL2.GL_SPOT_EXPONENT, 128f);
            gl.glLightf(GL2.GL_LIGHT0, GL2.GL_SPOT_CUTOFF, 16f);
            gl.glLightf(GL2.GL_LIGHT0, GL2.GL_CONSTANT_ATTENUATION, 0f);
            gl.glLightf(GL2.GL_LIGHT0, GL2.GL_LINEAR_ATTENUATION, 0f);
            // Only quadratic attenuation applies, so at 200 units the intensity factor is 1 /
            // (0.00001 * 40000) = 2.5.
            gl.glLightf(GL2.GL_LIGHT0, GL2.GL_QUADRATIC_ATTENUATION, 0.00001f);
            gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.BLACK, 0);
            gl.glMateriali(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 32);
            gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2ES1.GL_EMISSION, GFX.BLACK, 0);
            gl.glLightModelfv(GL2ES1.GL_LIGHT_MODEL_AMBIENT, new float[] {
                    0, 0, 0, 1 }, 0);
            gl.glLightModeli(GL2.GL_LIGHT_MODEL_LOCAL_VIEWER, GL.GL_TRUE);
            gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL, GL2.GL_SEPARATE_SPECULAR_COLOR);
            gl.glColor4fv(GFX.WHITE, 0);
            
            // Render entities.
            for (Entity e : entityList)
                if (e.visible)
                    e.render();
            
            // Restore pipeline.
            GFX.popAttrib();
            
            // Restore matrices.
            gl.glPopMatrix();
            // The modelview matrix is popped first while it is current, then the projection
            // matrix, and the mode is left as modelview for the 2D overlay.
            gl.glMatrixMode(GL2.GL_PROJECTION);
            gl.glPopMatrix();
            gl.glMatrixMode(GL2.GL_MODELVIEW);
        }
        
        
        {
            int txOffset = 0;
            // Baseline offset that roughly centres the text font's glyphs in a button-height row.
            int tyOffset = noButton.height() / 2 + kirsty48.getFont().getSize() / 5;

            gl.glPushMatrix();
            gl.glTranslatef(txOffset, tyOffset, 0);
            gl.glScalef(1, -1, 0);

            kirsty48.begin3DRendering();

            kirsty48.setColor(1, 1, 1, 0.5f);
            String titleText = title;
            // The bounds are measured at full size and text is drawn at scale 0.5, so subtracting
            // width / 4 centres the title on x = 320; e.g. a width of 400 starts at 220 and spans
            // 200 px.
            kirsty48.draw3D(titleText, (float)(320 - kirsty48.getBounds(titleText).getWidth() / 4), 8, 0, 0.5f);

            // The highlighted choice is drawn opaque and the other at 25% alpha; the buttons
            // themselves draw no frames, only these labels.
            kirsty48.setColor(1, 1, 1, highlight == yesButton ? 1 : 0.25f);
            kirsty48.draw3D(text("ContinueYes", "Save [name, _1, _2]", appearance, nameIndex),
                    yesButton.x() + 16, -yesButton.y(), 0, 0.5f);
            kirsty48.setColor(1, 1, 1, highlight == noButton ? 1 : 0.25f);
            kirsty48.draw3D(text("ContinueNo", "Abandon [name, _1, _2]", appearance, nameIndex),
                    noButton.x() + 16, -noButton.y(), 0, 0.5f);

            kirsty48.end3DRendering();
            gl.glPopMatrix();
        }
    }
}
