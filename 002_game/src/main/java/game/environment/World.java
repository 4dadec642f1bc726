/*
 * Maintains a single world object (stored in me) that owns the map terrain, water, ambience and
 * section visibility, and answers ground, water and height-map queries for other entities.
 * Building a map turns the map image into a padded 16-bit sample array, optionally blurs it and
 * splits it into a grid of height maps whose models are generated on parallel threads. Terrain,
 * water and collision listeners are registered in lists plus a lazily built octree or quadtree,
 * and each is dropped again through the destruction-listener callbacks. Each step clears the
 * ground-height caches, preloads queued placeables within a time budget, blends toward the
 * highest-priority mood and pushes fog, light and reverb settings. endStep then tests every
 * collision listener against nearby terrain and against triangles built from the height-map
 * samples around it.
 */
package game.environment;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.Camera;
import game.Entity;
import game.FixedRotateableHPRF;
import game.LightningBolt;
import game.Overlay;
import game.Player;
import game.PreRenderer;
import game.Rain;
import game.SectionSeparator;
import game.Shadows;
import game.SphereEntity;
import game.WorldEditor;

import graphics.BoxBlurFilter;
import graphics.BufferedImageUtil;
import graphics.GFX;
import graphics.LightUser;
import graphics.Tex;

import io.IOH;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;

import main.GameStateManager;
import main.Main;
import main.Scene;

import mechanics.AABB;
import mechanics.AbstractWater;
import mechanics.AbstractWorld;
import mechanics.AwryCollisionException;
import mechanics.BitField;
import mechanics.CaveLinkable;
import mechanics.DestructionListener;
import mechanics.IncrementalCollisionListener;
import mechanics.MapData;
import mechanics.MotionAxis;
import mechanics.Octree;
import mechanics.Quadtree;
import mechanics.RegisteredTerrain;
import mechanics.SavePointI;
import mechanics.SectionMask;
import mechanics.ThreePassCollisionListener;
import mechanics.WindManager;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;

import util.Asserter;
import util.Calc;
import util.IOrderHashSet;
import util.Pair;
import util.Triplet;
import util.V3D;

/**
 * A class that manages the state of the game world such as its terrain,
 * ambience and other global things at a high level.
 */
public class World extends Entity implements DestructionListener, LightUser, AbstractWorld {
    /**
     * Each constant supplies, in the order of the column comment, an RGBA fog colour, fog density,
     * ambient light level, reverb time, reverb volume, temperature, sky box image file under
     * res/adHocTextures and an icon name.
     */
    public static enum Ambience {
        //                                         fogColor                      fogDensity ambience rvTime  rvVolume temperature sky     skyIcon
        DAY(new float[] { 0.33f, 0.65f, 0.85f, 1f }, 0.000035f, 1.00f, 1.00f, 0.35f, 1.00f, "skyBoxDay.png", "iconDay"),
        EVIL(new float[] { 0.60f, 0.219f, 0.018f, 1f }, 0.000035f, 0.75f, 0.90f, 0.30f, 1.00f, "skyBoxEvil.png",
                "iconEvil"),
        NIGHT(new float[] { 0.010f, 0.012f, 0.022f, 1f }, 0.000060f, 0.035f, 0.80f, 0.45f, 1.00f, "skyBoxNight.png",
                "iconNight"),
        DUSK(new float[] { 0.59f, 0.48f, 0.49f, 1f }, 0.000025f, 0.75f, 1.00f, 0.40f, 1.00f, "skyBoxDusk.png",
                "iconDusk"),
        CAVE(new float[] { 0.015f, 0.057f, 0.124f, 1f }, 0.00025f, 0.01f, 0.40f, 0.85f, 1.00f, "skyBoxCave.png",
                "iconCave"),
        RED_SPACE(new float[] { 0.15f, 0.078f, 0.066f, 1f }, 0.000050f, 0.01f, 1.00f, 0.20f, 1.00f,
                "skyBoxRedSpace.png", "iconRedSpace"),
        STORM(new float[] { 0.33f, 0.33f, 0.33f, 1f }, 0.000050f, 0.5f, 1.00f, 0.50f, 1.00f, "skyBoxStorm.png",
                "iconStorm");

        /**
         * Mood registered at priority 0 by the World constructor, so it is the starting ambience.
         */
        public static final Ambience DEFAULT = DUSK;
        /**
         * Shared by every caller of the getters below; getFogColor hands out this object's own
         * array, while createAmbienceData returns a copy with its own fog colour array.
         */
        private final AmbienceData data;
        final String skyBoxName;
        /**
         * -1 means the cube map has not been uploaded yet; getSkyTexture replaces it with the GL
         * texture name on first use.
         */
        private transient int skyTexture = -1;
        public final String skyBoxIcon;

        Ambience(float[] fogColor, float fogDensity, float ambience, float reverbTime, float reverbVolume,
                float temperature, String skyBoxName, String skyBoxIcon) {
            data = new AmbienceData(fogColor, fogDensity, ambience, this, reverbTime, reverbVolume, temperature);
            this.skyBoxIcon = skyBoxIcon;
            this.skyBoxName = skyBoxName;
        }

        public float[] getFogColor() {
            return data.fogColor;
        }

        public float getFogDensity() {
            return data.fogDensity;
        }

        public float getAmbience() {
            return data.ambience;
        }

        public float getReverbTime() {
            return data.reverbTime;
        }

        public float getReverbVolume() {
            return data.reverbVolume;
        }

        public float getTemperature() {
            return data.temperature;
        }

        public AmbienceData createAmbienceData() {
            return data.clone();
        }

        /**
         * Builds the cube map lazily on the first call and needs the GL context in GFX.gl. The sky
         * image is read as a cross four faces wide, so a 2048-pixel-wide image gives 512-pixel
         * faces, taken from the grid cells (column, row) listed above each upload.
         */
        public int getSkyTexture() {
            if (skyTexture == -1) {
                GL2 gl = GFX.gl;
                try {
                    int[] tmp = new int[1];
                    gl.glGenTextures(1, tmp, 0);
                    skyTexture = tmp[0];
                    gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, skyTexture);

                    gl.glTexParameteri(GL2.GL_TEXTURE_CUBE_MAP, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
                    gl.glTexParameteri(GL2.GL_TEXTURE_CUBE_MAP, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);

                    gl.glTexParameterf(GL2.GL_TEXTURE_CUBE_MAP, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
                    gl.glTexParameterf(GL2.GL_TEXTURE_CUBE_MAP, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
                    gl.glTexParameterf(GL2.GL_TEXTURE_CUBE_MAP, GL2.GL_TEXTURE_WRAP_R, GL2.GL_CLAMP_TO_EDGE);

                    int internalFormat = GL2.GL_RGBA8;
                    int format = GL2.GL_RGBA;

                    BufferedImage skyImage = BufferedImageUtil.read(new File("res/adHocTextures/" + skyBoxName));
                    // Images that are not already 4-byte ABGR are converted, and because they
                    // carry no real alpha, all side faces and the top face get a synthetic alpha
                    // ramp; images that already have alpha keep it unchanged.
                    boolean noAlpha = (skyImage.getType() != BufferedImage.TYPE_4BYTE_ABGR);
                    if (noAlpha) {
                        skyImage = BufferedImageUtil.make4ByteCopy(skyImage);
                    }

                    // Load cubemap texture
                    WritableRaster raster = skyImage.getRaster();

                    // Face edge length in pixels; the image is assumed to be four faces wide, so
                    // the height must allow row 2 to be read.
                    int size = skyImage.getWidth() / 4;
                    // One RGBA buffer is reused for every face; dataBuf wraps the same array, so
                    // each getDataElements call refills what the next glTexImage2D uploads.
                    byte[] data = new byte[size * size * 4];
                    ByteBuffer dataBuf = ByteBuffer.wrap(data);
                    // Alpha at the top edge of the side faces; gradient ramps it from this value
                    // at the top row to 1 at the bottom row.
                    double insetAlpha = 0.516;

                    // 2x1 - POSITIVE_X
                    raster.getDataElements(size * 2, size * 1, size, size, data);
                    if (noAlpha) {
                        gradient(data, size, size, insetAlpha, 1);
                    }
                    gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, internalFormat, size, size, 0, format,
                            GL2.GL_UNSIGNED_BYTE, dataBuf);
                    // Resets the buffer position to 0 after an upload so the next face is read
                    // from the start of the array.
                    dataBuf.rewind();

                    // 0x1 - NEGATIVE_X
                    raster.getDataElements(size * 0, size * 1, size, size, data);
                    if (noAlpha) {
                        gradient(data, size, size, insetAlpha, 1);
                    }
                    gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 0, internalFormat, size, size, 0, format,
                            GL2.GL_UNSIGNED_BYTE, dataBuf);
                    dataBuf.rewind();

                    // 1x0 - POSITIVE_Y
                    raster.getDataElements(size * 1, size * 0, size, size, data);
                    // The top face gets the inset alpha on every row, since both ends of its ramp
                    // are insetAlpha.
                    if (noAlpha) {
                        gradient(data, size, size, insetAlpha, insetAlpha);
                    }
                    gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 0, internalFormat, size, size, 0, format,
                            GL2.GL_UNSIGNED_BYTE, dataBuf);
                    dataBuf.rewind();

                    // 1x2 - NEGATIVE_Y
                    raster.getDataElements(size * 1, size * 2, size, size, data);
                    // The bottom face gets no gradient and keeps the alpha produced by the 4-byte
                    // conversion.
                    gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, 0, internalFormat, size, size, 0, format,
                            GL2.GL_UNSIGNED_BYTE, dataBuf);
                    dataBuf.rewind();

                    // 1x1 - POSITIVE_Z
                    raster.getDataElements(size * 1, size * 1, size, size, data);
                    if (noAlpha) {
                        gradient(data, size, size, insetAlpha, 1);
                    }
                    gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, 0, internalFormat, size, size, 0, format,
                            GL2.GL_UNSIGNED_BYTE, dataBuf);
                    dataBuf.rewind();

                    // 3x1 - NEGATIVE_Z
                    raster.getDataElements(size * 3, size * 1, size, size, data);
                    if (noAlpha) {
                        gradient(data, size, size, insetAlpha, 1);
                    }
                    gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 0, internalFormat, size, size, 0, format,
                            GL2.GL_UNSIGNED_BYTE, dataBuf);

                    skyImage.flush();

                } catch (IOException e) {
                    // A missing or unreadable sky image is turned into an unchecked exception, so
                    // World construction fails at this point.
                    throw new RuntimeException("Failed to load skybox texture!", e);
                } finally {
                    // Unbind the texture
                    gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
                }
            }
            return skyTexture;
        }

        /**
         * Overwrites only the alpha byte of each RGBA pixel (index 3, then every 4th byte), one
         * value per row. The ramp is quadratic: f = (y/(h-1))^2 and alpha = ((1-f)*top +
         * f*bot)*255. With h = 512, top 0.516 and bot 1, row 0 gives 132, row 255 about 162 and
         * the last row 255, so the face stays near the inset value over most of its height.
         */
        private void gradient(byte[] data, int w, int h, double top, double bot) {
            int i = 3;
            for (int y = 0; y < h; y++) {
                double f = Math.pow(y / (double) (h - 1), 2);
                byte value = (byte) Math.round(((1 - f) * top + f * bot) * 255);
                for (int x = 0; x < w; x++) {
                    data[i] = value;
                    i += 4;
                }
            }
        }
    }

    /**
     * Mutable mood values that World blends between; instances are keys of the moods map, so
     * equals and hashCode decide which registered moods count as the same mood.
     */
    public static class AmbienceData {
        public float[] fogColor;
        public float fogDensity, ambience, reverbTime;
        public Ambience type;
        public float reverbVolume;
        public float temperature;

        public AmbienceData(float[] fogColor, float fogDensity, float ambience, Ambience type, float reverbTime,
                float reverbVolume, float temperature) {
            this.fogColor = fogColor;
            this.fogDensity = fogDensity;
            this.ambience = ambience;
            this.type = type;
            this.reverbTime = reverbTime;
            this.reverbVolume = reverbVolume;
            this.temperature = temperature;
        }

        /**
         * Compares fog colour element by element, fog density, ambient level, type and reverb
         * values; temperature is not part of the comparison.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof AmbienceData)) {
                return false;
            }
            AmbienceData amb = (AmbienceData) obj;
            if (Arrays.equals(fogColor, amb.fogColor) && fogDensity == amb.fogDensity && ambience == amb.ambience
                    && type == amb.type && reverbTime == amb.reverbTime && reverbVolume == amb.reverbVolume) {
                return true;
            }
            return false;
        }

        /**
         * Weighted sum of the same fields that equals compares, truncated to int, so equal
         * instances always hash alike.
         */
        @Override
        public int hashCode() {
            return (int) (type.ordinal() * 16000 + fogDensity * 1000 + ambience * 2000 + reverbTime * 4000
                    + reverbVolume * 8000 + Arrays.hashCode(fogColor));
        }

        /**
         * Copies the fog colour array so the clone can be changed without affecting the source
         * instance.
         */
        @Override
        public AmbienceData clone() {
            return new AmbienceData(fogColor.clone(), fogDensity, ambience, type, reverbTime, reverbVolume, temperature);
        }

        @Override
        public String toString() {
            return type.toString() + " fc=" + Arrays.toString(fogColor) + " fd=" + fogDensity + " a=" + ambience
                    + " rt=" + reverbTime + " rv=" + reverbVolume;
        }
    }

    /**
     * Orders terrain by descending sonancy priority; terrain that is not NoisyTerrain counts as
     * priority 0. For priorities 3 and -1, compare returns -1 - 3 = -4, so the priority-3 terrain
     * sorts first. Both priorities are bytes, so the int subtraction cannot overflow.
     */
    private static final Comparator<RegisteredTerrain> REVERSE_PRIORITY_COMPARATOR = new Comparator<RegisteredTerrain>() {
        @Override
        public int compare(RegisteredTerrain o1, RegisteredTerrain o2) {
            return priority(o2) - priority(o1);
        }

        private byte priority(RegisteredTerrain o) {
            if (o instanceof RegisteredTerrain.NoisyTerrain) {
                return ((RegisteredTerrain.NoisyTerrain) o).getSonancyPriority();
            } else {
                return 0;
            }
        }
    };

    /**
     * Set by the constructor to the most recently created world; the rest of the code (including
     * this class) reaches it statically.
     */
    public static World me;
    /**
     * Map settings currently in use; replaced by rebuildHeightMaps and changed in place by the
     * editor setters below.
     */
    public MapData currentMap = new MapData();

    /**
     * Global water plane created by setWaterZ, or null when the map has no water level.
     */
    public Water worldWater;

    private PreRenderer preRenderer;
    private Shadows shadowManager;

    /**
     * For each registered mood, the priorities it was added with, kept in descending order by
     * addMood; the map's insertion order also breaks ties in getMaxPriorityMood.
     */
    private LinkedHashMap<AmbienceData, LinkedList<Float>> moods = new LinkedHashMap<AmbienceData, LinkedList<Float>>();
    /**
     * Mood fully in effect; while nextMood is non-null the visible values blend from this toward
     * nextMood.
     */
    private AmbienceData currentMood = Ambience.DEFAULT.createAmbienceData();
    /**
     * Blend fraction from 0 to 1 toward nextMood, advanced by 1/60 per step.
     */
    private float moodProg = 0;
    /**
     * Mood being blended toward, or null when no transition is running.
     */
    private AmbienceData nextMood = null;

    /**
     * Extra ambient light added on top of the mood level in setAmbience; step lowers it by 1/90
     * per step until it reaches 0.
     */
    public float lightningFlash;

    // Ambience effects
    private Rain rain;

    // Gameplay and testing properties
    private boolean allDoorsLocked = false;
    /**
     * Plain flags with getters and setters for other code to read; reset restores all of them to
     * these defaults.
     */
    private boolean rootsInvulnerable = false;
    private boolean allSavePointsDisabled = false;
    /**
     * -1 is the value reset restores.
     */
    private int starStickerCap = -1;
    private boolean melancholy = false;

    // The grid of all height maps of the current map, null if there is no
    // height map file.
    private HeightMap[][] detailGridBase;

    // Static planes that prevent the sky box from showing through beyond the
    // map edges; null if the map has no floor.
    private Entity swPlane, nwPlane, sePlane, nePlane;

    // Surface objects that can be hidden together
    private ArrayList<Entity> surfaceObjects = new ArrayList<>(8);
    /**
     * Current hidden state of the surface objects; new surfaces installed later copy it.
     */
    private boolean surfaceHidden = false;

    // Ground heights are cached per position and section mask; the caches are cleared every
    // step and whenever terrain is added or removed.
    public HashMap<Pair<V3D, SectionMask>, Double> groundCacheA;
    /**
     * Cache used for strictlyBelow queries, kept apart from groundCacheA because the two query
     * kinds can give different heights for the same key.
     */
    public HashMap<Pair<V3D, SectionMask>, Double> groundCacheB;

    // A list of objects that are ready to/should be preloaded
    private Queue<Placeable> lazies = new LinkedList<>();
    /**
     * When false, step leaves the lazies queue untouched.
     */
    private boolean preloadingEnabled = true;

    // The fake 3D terrain texture generated from several 2D images
    public static Tex terrainTexture;
    /**
     * Three bytes per texture layer, filled by GFX.gen3DTexture; the same holds for the other 1D
     * arrays below.
     */
    public static byte[] terrainTexture1D;
    public static Tex caveTexture;
    public static byte[] caveTexture1D;
    public static Tex gCaveTexture;
    public static byte[] gCaveTexture1D;
    public static Tex lavaCaveTexture;
    public static byte[] lavaCaveTexture1D;
    public static Tex iceCaveTexture;
    public static byte[] iceCaveTexture1D;

    /** The world's sun light. */
    private int sunLight = -1;

    /**
     * Reused by getGround as the probe position passed to each terrain, avoiding one allocation
     * per terrain tested.
     */
    private V3D scratchPos = new V3D();

    /**
     * Insertion-ordered set of entities tested for collisions in endStep.
     */
    private IOrderHashSet<SphereEntity> collisionListeners = new IOrderHashSet<>();
    /**
     * Snapshot of collisionListeners; null after any change, rebuilt on demand by
     * getCollisionListeners.
     */
    private SphereEntity[] collisionListenersArray = new SphereEntity[0];
    /**
     * Every registered terrain; the source of the octree when it is rebuilt.
     */
    private ArrayList<RegisteredTerrain> terrainList;
    /**
     * The HeightMap subset of terrainList, searched linearly by the map queries such as
     * getMapHeight.
     */
    private ArrayList<HeightMap> mapList;

    /** Water bodies that can flow freely */
    private ArrayList<AbstractWater> unboundedWater;
    /** Water bodies that are restricted by their bounding boxes */
    private Quadtree<AbstractWater.WaterBB> boundedWater = null;
    /** Bounding boxes for water bodies */
    private HashMap<AbstractWater, AbstractWater.WaterBB> boundedWaterBB;

    // Spatial index of all registered terrain, rebuilt lazily
    private Octree<RegisteredTerrain> octree;

    /**
     * The order matters: me is set first because rebuildHeightMaps calls World.me, the sun light
     * is requested before setAmbience colours it, and the lists are created before the map and
     * water are built so anything registered during that has a place to go. Every GL call here
     * needs a current context.
     */
    public World() {
        super(new V3D(), 2147418111, 0);
        me = this;
        preRenderer = new PreRenderer();

        isPermanent = true;
        visible = false;

        // Registers the default mood at priority 0, so getMaxPriorityMood has a mood to return
        // from the start.
        addMood(Ambience.DEFAULT.createAmbienceData(), 0f);

        groundCacheA = new HashMap<>();
        groundCacheB = new HashMap<>();

        // The layer count in each array size matches the number of level images passed after the
        // 1D image: 4 for terrain, 5 for both caves, 6 for lava and 7 for ice.
        terrainTexture1D = new byte[4 * 3];
        terrainTexture = GFX.gen3DTexture("Terrain Texture", 256, 256, 4, terrainTexture1D,
                "res/adHocTextures/terrain1D.png", "res/adHocTextures/level0.png", "res/adHocTextures/level1.png",
                "res/adHocTextures/level2.png", "res/adHocTextures/level3.png");
        caveTexture1D = new byte[5 * 3];
        caveTexture = GFX.gen3DTexture("Cave Texture", 256, 256, 5, caveTexture1D, "res/adHocTextures/cave1D.png",
                "res/adHocTextures/level0.png", "res/adHocTextures/cave0.png", "res/adHocTextures/cave1.png",
                "res/adHocTextures/cave2.png", "res/adHocTextures/cave3.png");
        gCaveTexture1D = new byte[5 * 3];
        gCaveTexture = GFX.gen3DTexture("G-Cave Texture", 256, 256, 5, gCaveTexture1D, "res/adHocTextures/gCave1D.png",
                "res/adHocTextures/level3.png", "res/adHocTextures/gCave0.png", "res/adHocTextures/gCave1.png",
                "res/adHocTextures/gCave2.png", "res/adHocTextures/gCave3.png");
        lavaCaveTexture1D = new byte[6 * 3];
        lavaCaveTexture = GFX.gen3DTexture("Lava Cave Texture", 256, 256, 6, lavaCaveTexture1D,
                "res/adHocTextures/lavaCave1D.png", "res/adHocTextures/lavaCave0.png",
                "res/adHocTextures/lavaCave1.png", "res/adHocTextures/lavaCave2.png", "res/adHocTextures/lavaCave3.png",
                "res/adHocTextures/lavaCave4.png", "res/adHocTextures/lavaCave5.png");
        iceCaveTexture1D = new byte[7 * 3];
        iceCaveTexture = GFX.gen3DTexture("Ice Cave Texture", 256, 256, 7, iceCaveTexture1D,
                "res/adHocTextures/iceCave1D.png", "res/adHocTextures/level3.png", "res/adHocTextures/iceCave0.png",
                "res/adHocTextures/iceCave1.png", "res/adHocTextures/iceCave2.png", "res/adHocTextures/iceCave3.png",
                "res/adHocTextures/iceCave4.png", "res/adHocTextures/iceCave5.png");

        // Generate the sky box textures up front
        for (Ambience ambience : Ambience.values()) {
            // Uploads every sky box now, so the first switch to a mood does not load an image
            // mid-game.
            ambience.getSkyTexture();
        }

        // The sun light starts with no attenuation; setAmbience sets its colour, and
        // getLightVector gives its direction.
        sunLight = GFX.requestLight(this, 1f, 0f);
        GFX.setLightAttenuation(sunLight, this, 1f, 0f, 0f);
        // Exponential-squared fog; its density and colour are filled in by setAmbience from the
        // current mood.
        GFX.gl.glFogi(GL2.GL_FOG_MODE, GL2.GL_EXP2);
        GFX.gl.glHint(GL2.GL_FOG_HINT, GL2.GL_NICEST);
        GFX.gl.glFogf(GL2.GL_FOG_START, 256f);
        GFX.gl.glFogf(GL2.GL_FOG_END, Camera.zFar);
        GFX.gl.glEnable(GL2.GL_FOG);
        setAmbience();

        terrainList = new ArrayList<>();
        mapList = new ArrayList<>();
        unboundedWater = new ArrayList<>();
        boundedWaterBB = new HashMap<>();
        // Builds the map from the default MapData without loading-screen progress.
        rebuildHeightMaps(currentMap, false);
        setWaterZ(currentMap.waterZ, false);

        // Created last; wind() and shadows() return these two instances.
        windManager = new WindManager();
        shadowManager = new Shadows();
    }

    /**
     * Pushes the current, possibly blended, mood to graphics and audio. The ambient level is the
     * mood level plus lightningFlash, and the sun gets a grey at 80% of that level. For example,
     * DUSK (0.75) with a flash of 0.2 gives ambient 0.95 and a sun colour of 0.76 per channel.
     */
    private void setAmbience() {
        float ambienceLevel;
        // During a transition the blended level is used; otherwise the current mood's level is
        // read directly.
        if (nextMood != null) {
            ambienceLevel = getAmbienceLevel() + lightningFlash;
        } else {
            ambienceLevel = currentMood.ambience + lightningFlash;
        }
        GFX.setAmbientLighting(ambienceLevel);
        GFX.setLightColor(sunLight, World.me,
                new float[] { 0.8f * ambienceLevel, 0.8f * ambienceLevel, 0.8f * ambienceLevel });
        Audio.instance.setReverb(getReverbTime(), getReverbVolume());
        GFX.gl.glFogf(GL2.GL_FOG_DENSITY, getFogDensity());
        GFX.gl.glFogfv(GL2.GL_FOG_COLOR, getFogColor(), 0);
    }

    /**
     * Replaces previous maps (including over any old maps) with the data provided
     *
     * @param data
     *            Map properties
     * @param asLoadingMap
     *            whether to show the progress on the loading screen
     */
    public void rebuildHeightMaps(MapData data, boolean asLoadingMap) {
        // First tries to update the existing grid in place; only when replaceHeightMaps reports
        // that a rebuild is needed are the old maps destroyed and new ones spawned. Either way the
        // editor is told about the new data and the world bounds are recomputed.
        if (asLoadingMap) {
            GameStateManager.loadingScreen(0.15,
                    GameStateManager.lang1.text("LoadScreenHeightmapsRebuild", "Spawning Heightmaps"), true);
        }

        // replaceHeightMaps clears data.mapFileName when the file cannot be read, so the rebuild
        // below then takes the no-file path.
        if (!World.me.replaceHeightMaps(detailGridBase, data)) {
            // Set before spawning because spawnHeightMaps reads currentMap.blurMap and
            // currentMap.name.
            currentMap = data;
            // Destroys each old map so it leaves the scene before the grid reference is dropped.
            if (detailGridBase != null) {
                for (int j = 0; j < detailGridBase.length; j++) {
                    for (int i = 0; i < detailGridBase[j].length; i++) {
                        detailGridBase[j][i].destroy();
                    }
                }
            }
            detailGridBase = null;

            MapData d = currentMap;
            String fname = d.mapFileName;
            BufferedImage image = null;
            if (fname != null) {
                try {
                    image = BufferedImageUtil.read(new File("res/maps/" + fname));
                } catch (IOException e) {
                    // Only reached if the image became unreadable between the read attempt in
                    // replaceHeightMaps and this one.
                    throw new RuntimeException("Missing or corrupt height map: " + fname);
                }

                detailGridBase = spawnHeightMaps(d, image, asLoadingMap);
            } else {
                // With no map file the grid stays null; queries then fall back to the flat floor
                // or to no ground at all.
                System.out.println("Heightmap file is null!");
            }

            // Runs for both branches above; a null image gives the single floor plane instead of
            // the four edge planes.
            rebuildStaticFloor(d, image);
        }

        if (WorldEditor.me != null && WorldEditor.me.isEditingEnabled()) {
            WorldEditor.me.mapDataChanged(data);
        }

        // Invalidates the octree and resizes the water quadtree so both match the new map extent.
        worldBoundsChanged();
    }

    /**
     * Creates the grid of height maps for one image. Each part covers pw by ph sample intervals
     * but gets pw + 1 by ph + 1 samples, so neighbouring maps share their edge row and column. For
     * a padded width of 1025 and xParts 4, pw is 256 and the maps start at sample columns 0, 256,
     * 512 and 768, each 257 samples wide.
     */
    private HeightMap[][] spawnHeightMaps(MapData d, BufferedImage image, boolean asLoadingMap) {
        V3D position = d.northWest;
        int xParts = MapData.getGridSize(image.getWidth(), d.xScale);
        int yParts = MapData.getGridSize(image.getHeight(), d.yScale);
        float xScale = d.xScale;
        float yScale = d.yScale;
        int sharpAngle = d.sharpAngle;
        float zScale = d.zScale;
        int hTexPeriod = d.hTexPeriod;
        int vTexPeriod = d.vTexPeriod;
        long ref = System.currentTimeMillis();
        System.out.println("Spawning new height maps... ");
        HeightMap[][] result = new HeightMap[xParts][yParts];
        Thread[][] threads = new Thread[xParts][yParts];

        int w, h;
        // Pads the image so its dimensions split evenly into the grid; w and h below are the
        // padded sizes.
        Pair<short[], Dimension> sImage = imageFormat(image, xParts, yParts);

        w = sImage.b.width;
        h = sImage.b.height;

        // All maps share this one array, each reading its own sub-rectangle through subX and subY.
        final short[] threadImage;
        if (currentMap.blurMap == MapData.Blur.BLUR_3X3) {
            threadImage = redBlur3(sImage);
        } else if (currentMap.blurMap == MapData.Blur.BLUR_5X5) {
            threadImage = redBlur5(sImage);
        } else {
            threadImage = sImage.a;
        }

        int pw = (w - 1) / xParts;
        int ph = (h - 1) / yParts;

        for (int y = 0; y < yParts; y++) {
            for (int x = 0; x < xParts; x++) {
                final int tx = x;
                final int ty = y;
                // The world offset of a part is its first sample index times the sample spacing,
                // for example tx * 256 * xScale.
                result[tx][ty] = new HeightMap(position.clone().add(tx * pw * xScale, ty * ph * yScale, 0), false,
                        threadImage, w, h, tx * pw, ty * ph, pw + 1, ph + 1, HeightMap.getUUID(d, tx, ty), sharpAngle,
                        xScale, yScale, zScale, hTexPeriod, vTexPeriod);
                // Surface installation and the section mask are set on the creating thread before
                // the model thread starts.
                installSurface(result[tx][ty]);
                result[tx][ty].setSectionMask(SECTION_MASK_SURFACE);
                // One thread per map generates its models; the maps are independent, so they run
                // in parallel.
                threads[x][y] = new Thread("HeightMap-Loader(" + tx + "," + ty + ")") {
                    @Override
                    public void run() {
                        result[tx][ty].genModels();
                    }
                };
                threads[x][y].start();
            }
        }

        for (int y = 0; y < yParts; y++) {
            for (int x = 0; x < xParts; x++) {
                if (asLoadingMap) {
                    // Loading progress rises from 0.15 to 0.30 as each thread is joined in row
                    // order.
                    GameStateManager.loadingScreen(0.15 + 0.15 * (y * xParts + x) / (xParts * yParts),
                            GameStateManager.lang1.text("LoadScreenHeightmaps", "Spawning Heightmaps"), false);
                }
                try {
                    // Every model must be finished before the grid is returned and used for
                    // collisions and rendering.
                    threads[x][y].join();
                } catch (InterruptedException e) {
                    System.err.println("Error: Who cares");
                }
            }
        }
        System.out.println(
                "Height maps successfully spawned: " + currentMap.name + "(" + (System.currentTimeMillis() - ref) + "ms)");
        return result;
    }

    /**
     * Two passes of BoxBlurFilter.blurRed with radius 2, first from src into dst and then back
     * into src, so the input array itself is overwritten and returned.
     */
    protected static short[] redBlur5(Pair<short[], Dimension> image) {
        int w = image.b.width;
        int h = image.b.height;
        short[] src = image.a;
        short[] dst = new short[src.length];
        BoxBlurFilter.blurRed(src, dst, w, h, 2);
        BoxBlurFilter.blurRed(dst, src, w, h, 2);
        return src;
    }

    /**
     * Same two-pass scheme as redBlur5 but with radius 1.
     */
    protected static short[] redBlur3(Pair<short[], Dimension> image) {
        int w = image.b.width;
        int h = image.b.height;
        short[] src = image.a;
        short[] dst = new short[src.length];
        BoxBlurFilter.blurRed(src, dst, w, h, 1);
        BoxBlurFilter.blurRed(dst, src, w, h, 1);
        return src;
    }

    /**
     * Returns the image as 4 shorts per pixel (RGBA, 16 bits each) together with the padded size.
     * The padding makes (w - 1) divisible by xParts and each part's width divisible by skip.
     * Example: width 1000, xParts 4, skip 4 gives 1001 after the first padding, part width 250,
     * which is not a multiple of 4, so the width becomes 1 + 4*4*63 = 1009, with parts of 252.
     */
    private static Pair<short[], Dimension> imageFormat(BufferedImage image, int xParts, int yParts) {
        // skip is 2 to the power heightMapSkipPower from the graphics settings.
        int skip = 1 << Main.gfxSettings.heightMapSkipPower;
        int w, h;
        int ow = image.getWidth();
        int oh = image.getHeight();
        int y;
        w = ow;
        h = oh;
        // The same check and padding are applied to the height below with yParts.
        if ((w - 1) % xParts != 0 || ((w - 1) / xParts) % skip != 0) {
            // Rounds the part width up by one sample.
            w = xParts * ((w - 1) / xParts + 1) + 1;
            int smallWMO = (w - 1) / xParts; // Smaller image width minus outer
                                             // edge
            if (smallWMO % skip != 0) {
                // Rounds the part width up to the next multiple of skip.
                w = 1 + xParts * skip * (smallWMO / skip + 1);
            }
            System.out.println("Invalid image width for grid of heightmaps: " + image.getWidth() + " with xParts: "
                    + xParts + ", skip: " + skip + ". Padding, new width is: " + w + "... ");
        } else {
            System.out.println("Image width checks out OK: " + image.getWidth() + ", xParts: " + xParts + ", skip: "
                    + skip);
        }
        if ((h - 1) % yParts != 0 || ((h - 1) / yParts) % skip != 0) {
            h = yParts * ((h - 1) / yParts + 1) + 1;
            int smallHMO = (h - 1) / yParts; // Smaller image height minus outer
                                             // edge
            if (smallHMO % skip != 0) {
                h = 1 + yParts * skip * (smallHMO / skip + 1);
            }
            System.out.println("Invalid image height for grid of heightmaps: " + image.getHeight() + " with yParts: "
                    + yParts + ", skip: " + skip + ". Padding, new height is: " + h + "... ");
        } else {
            System.out.println("Image height checks out OK: " + image.getHeight() + ", yParts: " + yParts + ", skip: "
                    + skip);
        }
        // Starts as all zeros; the padding loops below only set alpha to 0xFFFF, so padded samples
        // are opaque with zero colour.
        short[] sImage = new short[w * h * 4];
        int i = 0;
        // The first loop skips each original row's pixels and marks the padding to its right;
        // afterwards y is oh and i points at the first padded row. Without width padding, i jumps
        // straight to row oh.
        if (ow < w) {
            for (y = 0; y < oh; y++) {
                i += ow * 4;
                for (int x = ow; x < w; x++) {
                    sImage[i + 3] = (short) 0xFFFF;
                    i += 4;
                }
            }
        } else {
            y = oh;
            i = oh * w * 4;
        }
        // Marks every row below the original image as opaque padding.
        for (; y < h; y++) {
            for (int x = 0; x < w; x++) {
                sImage[i + 3] = (short) 0xFFFF;
                i += 4;
            }
        }

        // 16-bit images are copied as they are, others are expanded from 8
        // bits per channel; missing channels are filled in
        if (image.getRaster().getTransferType() == DataBuffer.TYPE_USHORT) {
            // 16-bit images are copied as is; 1 to 4 bands are accepted and mapped to RGBA.
            int cc = image.getRaster().getNumBands();
            if (cc < 1 || cc > 4) {
                throw new RuntimeException("Bad heightmap image (" + cc + " components, must be 1-4)");
            }
            short[] subImage = new short[ow * cc];
            for (int y1 = 0; y1 < oh; y1++) {
                image.getRaster().getDataElements(0, y1, ow, 1, subImage);
                int si = 0;
                int di = y1 * w * 4;
                for (int x = 0; x < ow; x++) {
                    sImage[di] = subImage[si];
                    // Grey becomes equal R, G and B with opaque alpha; two bands are grey plus
                    // alpha; three are RGB with opaque alpha; four are copied directly.
                    if (cc == 1) {
                        sImage[di + 1] = subImage[si];
                        sImage[di + 2] = subImage[si];
                        sImage[di + 3] = (short) 0xFFFF;
                    } else if (cc == 2) {
                        sImage[di + 1] = subImage[si];
                        sImage[di + 2] = subImage[si];
                        sImage[di + 3] = subImage[si + 1];
                    } else if (cc == 3) {
                        sImage[di + 1] = subImage[si + 1];
                        sImage[di + 2] = subImage[si + 2];
                        sImage[di + 3] = (short) 0xFFFF;
                    } else if (cc == 4) {
                        sImage[di + 1] = subImage[si + 1];
                        sImage[di + 2] = subImage[si + 2];
                        sImage[di + 3] = subImage[si + 3];
                    }
                    si += cc;
                    di += 4;
                }
            }
        } else {
            if (image.getType() != BufferedImage.TYPE_4BYTE_ABGR) {
                // Converted so each pixel arrives as four bytes in the R, G, B, A order the loop
                // reads.
                image = BufferedImageUtil.make4ByteCopy(image);
            }
            byte[] subImage = new byte[ow * 4];
            for (int y1 = 0; y1 < oh; y1++) {
                image.getRaster().getDataElements(0, y1, ow, 1, subImage);
                int si = 0;
                int di = y1 * w * 4;
                for (int x = 0; x < ow; x++) {
                    // Multiplying by 257 spreads 8 bits over 16: 0xFF becomes 0xFFFF (255 * 257 =
                    // 65535) and 0x80 becomes 32896.
                    sImage[di] = (short) ((subImage[si] & 0xFF) * 257);
                    sImage[di + 1] = (short) ((subImage[si + 1] & 0xFF) * 257);
                    sImage[di + 2] = (short) ((subImage[si + 2] & 0xFF) * 257);
                    sImage[di + 3] = (short) ((subImage[si + 3] & 0xFF) * 257);
                    si += 4;
                    di += 4;
                }
            }
        }
        return new Pair<>(sImage, new Dimension(w, h));
    }

    /**
     * Returns false whenever a full rebuild is needed: no readable new image, no existing grid, or
     * a different grid shape or padded image size. All checks run before currentMap is replaced,
     * so a false result leaves the current map state unchanged. On success every map is moved,
     * rescaled and given the new samples in place.
     */
    private boolean replaceHeightMaps(HeightMap[][] maps, MapData d) {
        System.out.println("Attempting to change height map data... ");
        BufferedImage image = null;
        if (d.mapFileName != null) {
            try {
                image = BufferedImageUtil.read(new File("res/maps/" + d.mapFileName));
            } catch (IOException e) {
                // Clearing the file name tells rebuildHeightMaps to take its no-file path.
                System.out.println("Missing or corrupt height map: " + d.mapFileName + ", using null.");
                d.mapFileName = null;
            }
        }
        if (d.mapFileName == null) {
            System.out.println("New map file is null. Needs rebuild.");
            return false;
        }
        // Checks the field rather than the parameter; the only caller passes detailGridBase
        // itself.
        if (detailGridBase == null) {
            System.out.println("Old map file is null. Needs rebuild.");
            return false;
        }
        int xParts = MapData.getGridSize(image.getWidth(), d.xScale);
        int yParts = MapData.getGridSize(image.getHeight(), d.yScale);

        if (xParts != maps.length) {
            System.out.println("Different grid width, needs rebuild.");
            return false;
        }
        int w, h;
        Pair<short[], Dimension> sImage = imageFormat(image, xParts, yParts);
        w = sImage.b.width;
        h = sImage.b.height;
        final short[] threadImage;
        if (d.blurMap == MapData.Blur.BLUR_3X3) {
            threadImage = redBlur3(sImage);
        } else if (d.blurMap == MapData.Blur.BLUR_5X5) {
            threadImage = redBlur5(sImage);
        } else {
            threadImage = sImage.a;
        }
        int pw = (w - 1) / xParts;
        int ph = (h - 1) / yParts;
        for (int y = 0; y < yParts; y++) {
            // The column height is checked inside the row loop, so it runs before maps[x][y] is
            // indexed.
            if (maps[0].length != yParts) {
                System.out.println("Different grid height, needs rebuild.");
                return false;
            }
            for (int x = 0; x < xParts; x++) {
                // fullWidth and fullHeight are the padded image sizes each map was built from; any
                // difference requires rebuilding.
                if (maps[x][y].fullWidth != w || maps[x][y].fullHeight != h) {
                    System.out.println("Different heightmap image size, needs rebuild.");
                    return false;
                }
            }
        }
        currentMap = d;

        for (int y = 0; y < yParts; y++) {
            for (int x = 0; x < xParts; x++) {
                // Recomputed from the north-west corner on every replacement, so a moved corner is
                // picked up as well.
                maps[x][y].pos.set((d.northWest)).add(pw * x * d.xScale, ph * y * d.yScale, 0); // Always needs to be done
                maps[x][y].xScale = d.xScale;
                maps[x][y].yScale = d.yScale;
                maps[x][y].zScale = d.zScale;
                maps[x][y].hTexPeriod = d.hTexPeriod;
                maps[x][y].vTexPeriod = d.vTexPeriod;
                maps[x][y].sharpAngle = d.sharpAngle;
                maps[x][y].replaceData(threadImage, w, h, HeightMap.getUUID(d, x, y));
            }
        }
        rebuildStaticFloor(d, image);
        System.out.println("Heightmap data successfully replaced: " + currentMap.name);
        return true;
    }

    /**
     * Destroys the old planes and then creates new ones for the map. Without a floor all four are
     * null; with an image, four black squares of size r = zFar / 2 are centred r away from the
     * map's corners in a pinwheel around the map rectangle; without an image, a single plane is
     * placed at the north-west corner.
     */
    private void rebuildStaticFloor(MapData d, BufferedImage image) {
        if (swPlane != null) {
            swPlane.destroy();
        }
        if (sePlane != null) {
            sePlane.destroy();
        }
        if (nwPlane != null) {
            nwPlane.destroy();
        }
        if (nePlane != null) {
            nePlane.destroy();
        }
        // Half the camera's far distance, used both for the size of the planes and for their
        // offset from the map.
        float r = Camera.zFar / 2;
        if (!d.hasFloor) {
            swPlane = null;
            nwPlane = null;
            sePlane = null;
            nePlane = null;
        } else if (image != null) {
            // The map rectangle is (imageWidth - 1) * xScale wide and (imageHeight - 1) * yScale
            // high, measured from northWest.
            swPlane = new FixedRotateableHPRF(d.northWest.clone().add(-r, r, 0), GFX.unitSquareTesselated32.getName(), r,
                    null, 0, GFX.BLACK);
            sePlane = new FixedRotateableHPRF(d.northWest.clone().add(r, r + (image.getHeight() - 1) * d.yScale, 0),
                    GFX.unitSquareTesselated32.getName(), r, null, 0, GFX.BLACK);
            nePlane = new FixedRotateableHPRF(
                    d.northWest.clone().add(r + (image.getWidth() - 1) * d.xScale,
                            (image.getHeight() - 1) * d.yScale - r, 0),
                    GFX.unitSquareTesselated32.getName(), r, null, 0, GFX.BLACK);
            nwPlane = new FixedRotateableHPRF(d.northWest.clone().add((image.getWidth() - 1) * d.xScale - r, -r, 0),
                    GFX.unitSquareTesselated32.getName(), r, null, 0, GFX.BLACK);
            // Installed as surface objects, so updateSurfaceHidden hides them together with the
            // height maps.
            installSurface(swPlane);
            installSurface(sePlane);
            installSurface(nePlane);
            installSurface(nwPlane);
            swPlane.setSectionMask(SECTION_MASK_SURFACE);
            sePlane.setSectionMask(SECTION_MASK_SURFACE);
            nePlane.setSectionMask(SECTION_MASK_SURFACE);
            nwPlane.setSectionMask(SECTION_MASK_SURFACE);
            swPlane.setDepth(2147418109);
            nwPlane.setDepth(2147418109);
            sePlane.setDepth(2147418109);
            nePlane.setDepth(2147418109);
        } else {
            // Used when the map has a floor but no image; getGround then returns 0 when no terrain
            // is found.
            swPlane = new VolZPlane(d.northWest.clone(), GFX.unitSquareTesselated32.getName(), 0, r, r, (byte) 1,
                    GFX.BLACK, null, MotionAxis.NONE, false);
            installSurface(swPlane);
            swPlane.setSectionMask(SECTION_MASK_SURFACE);
            swPlane.setDepth(2147418109);
            nwPlane = null;
            sePlane = null;
            nePlane = null;
        }
    }

    /**
     * Ground heights are cached for one step only; clearing them here lets moved terrain be seen
     * on the next query.
     */
    @Override
    public void beginStep() {
        groundCacheA.clear();
        groundCacheB.clear();
    }

    /**
     * Drains queued placeables with a time budget: work continues until the queue is empty or more
     * than 3 ms have passed, checked after each item, so at least one item is processed per step
     * whenever the queue is not empty.
     */
    @Override
    public void step() {
        super.step();

        if (preloadingEnabled) {
            long t0 = System.currentTimeMillis();
            while (!lazies.isEmpty()) {
                Placeable lazy = lazies.poll();
                // Destroyed placeables are dropped from the queue without being evaluated.
                if (!lazy.isDestroyed()) {
                    lazy.forceEagerEvaluation();
                }
                long t1 = System.currentTimeMillis();
                if (t1 > t0 + 3) { // 3ms
                    break;
                }
            }
        }

        boolean ambienceDirty = false;
        if (nextMood != null) {
            // A transition takes 60 steps; at the end nextMood becomes current and the progress is
            // reset.
            moodProg += 1 / 60f;
            if (moodProg >= 1) {
                moodProg = 0;
                currentMood = nextMood;
                nextMood = null;
            }
            ambienceDirty = true;
        }

        if (lightningFlash > 0) {
            // A flash of 1 fades out over 90 steps; the ambience is re-pushed on every step while
            // it fades.
            lightningFlash = Math.max(lightningFlash - 1 / 90f, 0);
            setAmbience();
        }

        if (ambienceDirty) {
            setAmbience();
        }

        // Adds more bloom in dark moods: 0.5 * (1 - 0.6 * level) gives 0.2 for DAY (1.0) and about
        // 0.49 for NIGHT (0.035).
        Overlay.me.bloomAlpha += 0.5f * (1 - 0.6f * getAmbienceLevel());

        if (Player.me.druggedness > 0) {
            // The effect saturates once druggedness reaches 300.
            float druggedFactor = Calc.limit(Player.me.druggedness / 300f, 0f, 1f);
            // Sways by plus or minus 0.25 with a period of about 188 steps (2 * pi * 30).
            float sway = 0.25f * Calc.fastSin(Scene.currentStep / 30f);
            Overlay.me.bloomAlpha += druggedFactor * (0.5f + sway);
        }
    }

    /**
     * Collisions run after every entity has stepped, then the camera handles its own colliders.
     */
    @Override
    public void endStep() {
        testCollisions(getCollisionListeners());
        Camera.me.processColliders();
    }

    /**
     * Listeners destroyed earlier in the same pass are skipped.
     */
    public void testCollisions(SphereEntity[] collisionListeners) {
        for (int k = 0; k < collisionListeners.length; k++) {
            SphereEntity e = collisionListeners[k];
            if (e.isDestroyed()) {
                continue;
            }

            incrementalTest(e);
        }
    }

    /**
     * The octree is rebuilt first if it was invalidated.
     */
    public List<RegisteredTerrain> getTerrainInCuboid(double x, double y, double z, double hw, double hh, double hd,
            Octree.OTPredicate<RegisteredTerrain> predicate) {
        buildOctree();

        return octree.getInstancesInCuboid(x, y, z, hw, hh, hd, predicate);
    }

    /**
     * Tests a collision listener against the nearby terrain and the height map
     * grid around it, in several steps along its path if it moves fast.
     */
    private void incrementalTest(SphereEntity e) {
        // Terrain is looked up through the octree, so it must exist.
        buildOctree();
        V3D spAxis, cenPos;
        double spLen;

        // For incremental listeners, pos is already the end of the motion, so the search centre is
        // moved back half the proper speed to the middle of the path.
        if (e instanceof IncrementalCollisionListener) {
            spAxis = ((IncrementalCollisionListener) e).getProperSpeed();
            cenPos = e.pos.clone().add(spAxis, -0.5);
            spLen = spAxis.len();
            // Paths of 8 units or less use a sphere search; longer ones use a unit axis and a
            // rounded cylinder along the motion.
            if (spLen > 8) {
                spAxis = spAxis.clone().multiply(1 / spLen);
            } else {
                spAxis = null;
            }
        } else {
            cenPos = e.pos;
            spLen = e.speed.len();
            if (spLen > 8) {
                spAxis = e.speed.clone().multiply(1 / spLen);
            } else {
                spAxis = null;
            }
        }

        // Both flags are filled while the terrain is collected: one enables double-sided
        // sub-tests, the other sorting by priority.
        boolean hasDoubleSidedFaces = false;
        boolean mustSortByPriority = false;
        // Collect the terrain around the path
        ArrayList<RegisteredTerrain> localTerrain = new ArrayList<>();
        for (Iterator<RegisteredTerrain> it = spAxis == null
                ? octree.getIterator(cenPos, e.padding + e.radius + spLen / 2)
                : octree.getIteratorRoundedCylinder(cenPos, spAxis, e.padding + e.radius, spLen / 2); it
                        .hasNext();) {
            RegisteredTerrain t = it.next();
            // Destroyed terrain still in the octree is reported and removed from it here.
            if (t.isDestroyed()) {
                System.err.println("Warning: (collisions) World is polluted with unremoved destroyed terrain: " + t);
                it.remove();
                continue;
            }

            // Terrain counts if it shares a section with the entity, or if both the terrain and
            // the entity share a section with the world's visible mask.
            if (!(t.getSectionMask().overlaps(e.getSectionMask())
                    || (t.getSectionMask().overlaps(this.getSectionMask())
                            && e.getSectionMask().overlaps(this.getSectionMask()))))
                continue;

            // Sorting is only needed if some terrain has a non-zero sonancy
            // priority
            if (!mustSortByPriority && t instanceof RegisteredTerrain.NoisyTerrain
                    && ((RegisteredTerrain.NoisyTerrain) t).getSonancyPriority() != 0) {
                mustSortByPriority = true;
            }
            if (t.hasDoubleSidedFaces()) {
                hasDoubleSidedFaces = true;
            }
            localTerrain.add(t);
        }
        if (mustSortByPriority) {
            // Higher sonancy priority terrain is tested first.
            Collections.sort(localTerrain, REVERSE_PRIORITY_COMPARATOR);
        }

        // Construct a grid of height map points around the current position
        double baseX;
        double baseY;
        float xScale;
        float yScale;
        int xx;
        int yy;
        int n;
        V3D[][] grid;
        boolean[][] oriented;
        // The grid is built only if there are height maps and the entity is on the surface,
        // directly or through the visible mask.
        if ((detailGridBase != null) && (e.getSectionMask().overlaps(SECTION_MASK_SURFACE) || ((this.getSectionMask()
                .overlaps(SECTION_MASK_SURFACE)) && e.getSectionMask().overlaps(this.getSectionMask())))) {
            // Every map is assumed to have the same sample size, spacing and origin layout as map
            // [0][0].
            int mapW = detailGridBase[0][0].subW - 1;
            int mapH = detailGridBase[0][0].subH - 1;
            baseX = detailGridBase[0][0].pos.x();
            baseY = detailGridBase[0][0].pos.y();
            xScale = detailGridBase[0][0].xScale;
            yScale = detailGridBase[0][0].yScale;

            // xx and yy are the sample indices nearest the search centre.
            xx = (int) Math.round((cenPos.x() - baseX) / xScale);
            yy = (int) Math.round((cenPos.y() - baseY) / yScale);
            // Half-width of the sample window in points. With radius 40, a path length of 0 and a
            // spacing of 64, n = 2 + (int) (40 / 128) = 2, giving a 3 by 3 grid of points and 2 by
            // 2 cells.
            n = 2 + (int) ((spLen + e.radius) / (2 * Math.min(xScale, yScale)));
            // Points hold heights; oriented holds one entry per cell, so it is one smaller in each
            // direction.
            grid = new V3D[2 * n - 1][2 * n - 1];
            oriented = new boolean[2 * n - 2][2 * n - 2];
            for (int x = -n + 1; x < n; x++) {
                for (int y = -n + 1; y < n; y++) {
                    int cx = xx + x;
                    int cy = yy + y;
                    int dgx, dgy;
                    // floorDiv sends negative sample indices to negative map indices, so cx = -1
                    // with mapW 256 gives map -1 and the outside branch.
                    dgx = Calc.floorDiv(cx, mapW);
                    dgy = Calc.floorDiv(cy, mapH);
                    // Points outside the grid are at the base height of the
                    // grid
                    if (dgx < 0 || dgy < 0 || dgx >= detailGridBase.length || dgy >= detailGridBase[0].length) {
                        grid[n + x - 1][n + y - 1] = new V3D(baseX + cx * xScale, baseY + cy * yScale,
                                detailGridBase[0][0].pos.z());
                    } else {
                        // Points inside the grid whose inside bit is 0 stay null, which removes
                        // every cell touching them from the tests.
                        HeightMap refMap = detailGridBase[dgx][dgy];
                        assert refMap.subX == dgx * mapW && refMap.subY == dgy * mapH : "Subimage of heightmap at "
                                + dgx + ", " + dgy + " is misaligned: " + refMap.subX + ", " + refMap.subY
                                + ", should be: " + (dgx * mapW) + ", " + (dgy * mapH);
                        int mx = cx - refMap.subX;
                        int my = cy - refMap.subY;
                        if ((refMap.inside[mx + my * refMap.subW] & 1) != 0) {
                            grid[n + x - 1][n + y - 1] = new V3D(baseX + cx * xScale, baseY + cy * yScale,
                                    refMap.getHeightOnImage(mx, my));
                            // Only points that begin a cell store the diagonal orientation.
                            if (y < n - 1 && x < n - 1) {
                                oriented[n + x - 1][n + y - 1] = refMap.orientation(mx, my);
                            }
                        }
                    }
                }
            }
        } else {
            // Without a grid, n is 0 and testInContext's height-map loop does nothing.
            baseX = 0;
            baseY = 0;
            xScale = 1;
            yScale = 1;
            xx = 0;
            yy = 0;
            n = 0;
            grid = new V3D[0][0];
            oriented = new boolean[0][0];
        }

        // For non-incremental listeners rem is pos itself, so restoring on failure leaves their
        // position unchanged.
        V3D rem = e.pos;
        try {
            // The largest sub-step length is radius / 1.125, halved when double-sided faces are
            // near.
            double thres = (hasDoubleSidedFaces ? e.radius / 2 : e.radius) / 1.125;
            if (e instanceof IncrementalCollisionListener && spLen >= thres) {
                // Moves back to the start of the motion and then advances in sub-steps. Example:
                // radius 45, proper speed length 100 and no double-sided faces give thres 40 and
                // fract 0.4, so tests run at 0.4, 0.8 and 1.0 of the motion.
                e.pos.sub(((IncrementalCollisionListener) e).getProperSpeed());
                // The start of the motion, restored if a sub-test throws.
                rem = e.pos.clone(); // position to restore on failure
                double coverage = 0;
                boolean onlyDoubleSided = false;
                double fract;
                while (coverage < 1) {
                    V3D properSpeed = ((IncrementalCollisionListener) e).getProperSpeed();
                    // Proper speed is re-read each sub-step because collision responses can change
                    // it; a zero speed finishes the loop in one pass.
                    if (properSpeed.isZero()) {
                        spLen = 0;
                        fract = 1;
                    } else {
                        spLen = properSpeed.len();
                        fract = thres / spLen;
                    }
                    if (coverage + fract >= 1 - 0) {
                        e.pos.add(properSpeed, 1 - coverage);
                        coverage = 1;
                    } else {
                        e.pos.add(properSpeed, fract);
                        coverage += fract;
                    }

                    testInContext(e, e.pos, baseX, baseY, xScale, yScale, xx, yy, grid, oriented, n, localTerrain,
                            onlyDoubleSided);
                    // With double-sided faces, full tests and double-sided-only tests alternate;
                    // otherwise every test is full.
                    onlyDoubleSided = hasDoubleSidedFaces && !onlyDoubleSided;
                }
            } else {
                testInContext(e, e.pos, baseX, baseY, xScale, yScale, xx, yy, grid, oriented, n, localTerrain, false);
            }
        } catch (AwryCollisionException err) {
            // A failed collision puts an incremental listener back at the start of its motion.
            e.pos.set(rem);
            System.out.println(err.getMessage());
        }
    }

    /**
     * Runs one pass, or three for ThreePassCollisionListener, each preceded by preCollisions. Each
     * pass tests the height-map cells as two triangles and then tests the local terrain in the
     * order collected.
     */
    private void testInContext(SphereEntity e, V3D testPos, double baseX, double baseY, float xScale, float yScale,
            int xx, int yy, V3D[][] grid, boolean[][] oriented, int n, ArrayList<RegisteredTerrain> localTerrain,
            boolean onlyDoubleSided) {
        for (byte pass = 0; pass < (e instanceof ThreePassCollisionListener ? 3 : 1); pass++) {
            e.preCollisions(pass, onlyDoubleSided);

            if (!onlyDoubleSided) {
                // Iterates the cells, each from point (x, y) to point (x+1, y+1) of the window.
                for (int x = -n + 1; x < n - 1; x++) {
                    for (int y = -n + 1; y < n - 1; y++) {
                        V3D p00 = grid[n + x - 1][n + y - 1];
                        V3D p10 = grid[n + x][n + y - 1];
                        V3D p01 = grid[n + x - 1][n + y];
                        V3D p11 = grid[n + x][n + y];
                        if (p00 != null && p10 != null && p01 != null && p11 != null) {
                            // Non-incremental listeners get their vertical speed added to the
                            // padding, since their position is not swept.
                            double pad = e.padding + e.radius
                                    + (e instanceof IncrementalCollisionListener ? 0 : Math.abs(e.speed.z()));
                            // Cells whose corners lie entirely more than pad above or below the
                            // test position are skipped.
                            if (testPos.z() < Calc.min(p00.z(), p10.z(), p01.z(), p11.z()) - pad
                                    || testPos.z() > Calc.max(p00.z(), p10.z(), p01.z(), p11.z()) + pad) {
                                continue;
                            }
                            // The orientation chooses the diagonal: true splits the cell along p01
                            // to p10, false along p00 to p11.
                            if (oriented[n + x - 1][n + y - 1]) {
                                e.collisionTriangle(this, testPos, p00, V3D.ZERO, p01, V3D.ZERO, p10, V3D.ZERO, null,
                                        false, 0.6, 0, true, pass);
                                e.collisionTriangle(this, testPos, p01, V3D.ZERO, p11, V3D.ZERO, p10, V3D.ZERO, null,
                                        false, 0.6, 0, true, pass);
                            } else {
                                e.collisionTriangle(this, testPos, p00, V3D.ZERO, p11, V3D.ZERO, p10, V3D.ZERO, null,
                                        false, 0.6, 0, true, pass);
                                e.collisionTriangle(this, testPos, p00, V3D.ZERO, p01, V3D.ZERO, p11, V3D.ZERO, null,
                                        false, 0.6, 0, true, pass);
                            }
                        }
                    }
                }
            }

            for (RegisteredTerrain t : localTerrain) {
                // Double-sided-only passes skip all other terrain.
                if (onlyDoubleSided && !t.hasDoubleSidedFaces()) {
                    continue;
                }
                // Terrain that reports itself as non-terrain is tested once, in pass 0, with pass
                // value -1.
                if (t instanceof RegisteredTerrain.NonTerrain && ((RegisteredTerrain.NonTerrain) t).isNonTerrain()) {
                    if (pass == 0) {
                        t.testCollision(e, testPos, (byte) -1);
                    }
                } else {
                    t.testCollision(e, testPos, pass);
                }
            }
        }
    }

    /**
     * Returns the highest map height below z among maps containing (x, y) whose centre point
     * (cenX, cenY) is not in a hole, or null if none qualifies. A point that is itself in a hole
     * still counts when its height is within 256 below the centre's height.
     */
    public Double getMapHeight(double x, double y, double z, double cenX, double cenY) {
        Double searchHeight = null;
        for (HeightMap map : mapList) {
            if (map.isInBounds(x, y) && map.isNotInHole(cenX, cenY)) {
                double currHeight = map.getHeight(x, y);
                if ((map.isNotInHole(x, y) || currHeight > map.getHeight(cenX, cenY) - 256.0)
                        && (searchHeight == null || currHeight > searchHeight) && currHeight < z) {
                    searchHeight = currHeight;
                }
            }
        }
        return searchHeight;
    }

    /**
     * Returns the first map in bounds, whether or not the point is in a hole.
     */
    public HeightMap getMap(double x, double y) {
        for (HeightMap map : mapList) {
            if (map.isInBounds(x, y)) {
                return map;
            }
        }
        return null;
    }

    /**
     * Returns 0 when no map covers the point outside a hole.
     */
    public float getMapColorValue(double x, double y) {
        for (HeightMap map : mapList) {
            if (map.isInBounds(x, y) && map.isNotInHole(x, y)) {
                return map.getColorValue(x, y);
            }
        }
        return 0;
    }

    /**
     * tx and ty are the position inside a texture tile of period * spacing, measured from the tile
     * that contains the reference point, so neighbouring vertices share one base. Example: grid
     * origin 0, xScale 32 and hTexPeriod 8 give 256-unit tiles; refX 600 gives base 512, and x =
     * 640 gives tx = 0.5.
     */
    public float[] getMapTexGen(double x, double y, double z, float normalZ, double refX, double refY) {
        if (detailGridBase == null) {
            return new float[] { 0, 0, 0 };
        }
        double gridX = detailGridBase[0][0].getPosition().x();
        double gridY = detailGridBase[0][0].getPosition().y();
        double gridWidth = detailGridBase[0][0].xScale * detailGridBase[0][0].hTexPeriod;
        double gridHeight = detailGridBase[0][0].yScale * detailGridBase[0][0].vTexPeriod;
        double baseX = gridX + gridWidth * Math.floor((refX - gridX) / gridWidth);
        double baseY = gridY + gridHeight * Math.floor((refY - gridY) / gridHeight);
        float tx = (float) (x - baseX) / (detailGridBase[0][0].hTexPeriod * detailGridBase[0][0].xScale);
        float ty = (float) (y - baseY) / (detailGridBase[0][0].vTexPeriod * detailGridBase[0][0].yScale);
        // Searches for map ground up to 512 above the point.
        Double mapZ = getMapHeight(x, y, z + 512, x, y);
        float tz;
        // Points with no map below them, or more than 128 above it, get a texture coordinate from
        // their own height relative to the grid base, scaled over the full 16-bit range to 0 to
        // 32767.
        if (mapZ == null || z > mapZ + 128) {
            tz = HeightMap.texGenZ((int) (32767.0 * (z - detailGridBase[0][0].pos.z())
                    / (detailGridBase[0][0].zScale * 65535.0)), normalZ) / 32767.0f;
        } else {
            tz = getMapTexZValue(x, y);
        }
        if (Main.gfxSettings.use3DTextures) {
            return new float[] { tx, ty, tz };
        } else {
            // Without 3D textures only the height coordinate is used, in the first slot.
            return new float[] { tz, 0, 0 };
        }
    }

    public float getMapTexZValue(double x, double y) {
        for (HeightMap map : mapList) {
            if (map.isInBounds(x, y) && map.isNotInHole(x, y)) {
                return map.getTexZValue(x, y);
            }
        }
        return 0;
    }

    @Override
    public void addCollisionListener(SphereEntity listener) {
        // The world registers itself as destruction listener, so destroyed listeners are removed
        // through instanceDestroyed.
        assert listener != null;
        if (!listener.isDestroyed()) {
            listener.addDestructionListener(this);
        }
        collisionListeners.add(listener);
        // Invalidates the snapshot so the next getCollisionListeners call rebuilds it.
        collisionListenersArray = null;
    }

    @Override
    public boolean hasCollisionListener(SphereEntity t) {
        return collisionListeners.contains(t);
    }

    /**
     * Returns a snapshot array that is replaced, never modified, after changes, so a loop over it
     * is not affected by listeners added or removed during that loop.
     */
    public SphereEntity[] getCollisionListeners() {
        if (collisionListenersArray == null) {
            collisionListenersArray = new SphereEntity[collisionListeners.size()];
            collisionListeners.toArray(collisionListenersArray);
        }
        return collisionListenersArray;
    }

    @Override
    public boolean removeCollisionListener(SphereEntity e) {
        // Only an actual removal invalidates the snapshot and unregisters the world.
        if (collisionListeners.remove(e)) {
            collisionListenersArray = null;
            if (!e.isDestroyed()) {
                e.removeDestructionListener(this);
            }
            return true;
        }
        return false;
    }

    /**
     * Get a position zAdd above the ground under the given position for a
     * SectionMask. If there is no ground, zFail is used as the height.
     */
    @Override
    public V3D getGroundV3D(double x, double y, double z, double zAdd, double zFail, SectionMask mask) {
        double gz = getGround(x, y, z, mask);
        // -Double.MAX_VALUE from getGround means no ground, so zFail is used as an absolute height
        // rather than an offset.
        if (gz == -Double.MAX_VALUE) {
            return new V3D(x, y, zFail);
        } else {
            return new V3D(x, y, gz + zAdd);
        }
    }

    @Override
    public V3D getGroundV3D(V3D position, double zAdd, double zFail, SectionMask mask) {
        return getGroundV3D(position.p[0], position.p[1], position.p[2], zAdd, zFail, mask);
    }

    @Override
    public double getGround(V3D position, SectionMask mask) {
        return getGround(position.x(), position.y(), position.z(), false, mask);
    }

    @Override
    public double getGround(double x, double y, double z, SectionMask mask) {
        return getGround(x, y, z, false, mask);
    }

    @Override
    public double getGround(double x, double y, double z, boolean strictlyBelow, SectionMask mask) {
        // Separate caches are used because the same position can give a different answer when only
        // ground strictly below z is accepted.
        HashMap<Pair<V3D, SectionMask>, Double> groundCache = strictlyBelow ? groundCacheB : groundCacheA;
        buildOctree(); // Ensures octree is initialized before checking cache
        V3D key = new V3D(x, y, z);
        Double height = groundCache.get(new Pair<>(key, mask));
        if (height != null) {
            return height;
        }
        RegisteredTerrain src = null;
        // With no height maps but a floor, ground starts at 0; otherwise -Double.MAX_VALUE marks
        // that nothing was found.
        double height1 = (detailGridBase == null && currentMap.hasFloor) ? 0 : -Double.MAX_VALUE;
        // Walks the terrain in the octree column around (x, y) with unbounded vertical extent, so
        // terrain above z is also tested.
        Iterator<RegisteredTerrain> iterator = octree.getIterator(key, 1, 1, Double.MAX_VALUE);
        while (iterator.hasNext()) {
            RegisteredTerrain t = iterator.next();

            // Terrain outside the requested sections is ignored before the destroyed check.
            if (!(t.getSectionMask().overlaps(mask))) {
                continue;
            }

            if (t.isDestroyed()) {
                System.err.println("Warning: (getGround) World is polluted with unremoved destroyed terrain: "
                        + t.getClass().getName() + ": " + t);
                new Throwable().printStackTrace();
                iterator.remove();
                continue;
            }
            Double d = t.getGround(scratchPos.set(x, y, z));
            // Keeps the highest ground found; strictlyBelow also rejects ground at or above z.
            if (d != null && d > height1 && (!strictlyBelow || d < z)) {
                src = t;
                height1 = d;
            }
        }

        // The "no ground" result is cached as well, so repeated misses in a step are also cheap.
        groundCache.put(new Pair<>(key, mask), height1);
        return height1;
    }

    /**
     * Uses the all-sections mask, so water in any section is considered.
     */
    public double getWaterHeight(double x, double y, double z) {
        return getWaterHeight(x, y, z, SectionMask.AllSectionMask.INSTANCE);
    }

    @Override
    public double getWaterHeight(double x, double y, double z, SectionMask mask) {
        double height = -Double.MAX_VALUE;

        // Candidates are all unbounded water plus the bounded water whose box contains (x, y).
        ArrayList<AbstractWater> waters = new ArrayList<>(unboundedWater.size() + 3);
        waters.addAll(unboundedWater);
        if (boundedWater != null) {
            for (AbstractWater.WaterBB bb : boundedWater.getInstancesInRectangle(x, y, 0, 0, null)) {
                waters.add(bb.water);
            }
        }

        for (AbstractWater w : waters) {
            if (!mask.overlaps(w.getSectionMask())) {
                continue;
            }

            double h = w.getHeight(x, y);
            // Accepts the highest surface that is less than 256 above z. The ground under z and
            // under the surface must be the same; a wall between the point and the water changes
            // one of them, which rejects that water.
            if (h > height && h - 256 < z) {
                double g0 = getGround(x, y, z, mask);
                double g1 = getGround(x, y, h, mask);
                // Ensure that we don't pick up water on the other side of a
                // wall
                if (g0 == g1) {
                    height = h;
                }
            }
        }
        return height;
    }

    /**
     * Same search as getWaterHeight but returns the water body, with a 320-unit window, and
     * accepts points within 32 of the surface without the ground comparison.
     */
    @Override
    public AbstractWater getWater(double x, double y, double z, SectionMask mask) {
        double height = -Double.MAX_VALUE;
        AbstractWater water = null;

        ArrayList<AbstractWater> waters = new ArrayList<>(unboundedWater.size() + 3);
        waters.addAll(unboundedWater);
        if (boundedWater != null) {
            for (AbstractWater.WaterBB bb : boundedWater.getInstancesInRectangle(x, y, 0, 0, null)) {
                waters.add(bb.water);
            }
        }

        for (AbstractWater w : waters) {
            if (!mask.overlaps(w.getSectionMask())) {
                continue;
            }

            double h = w.getHeight(x, y);
            if (h > height && h - 320 < z) {
                // Positions near the surface always count
                if (Math.abs(z - h) < 32) {
                    height = h;
                    water = w;
                } else {
                    double g0 = getGround(x, y, z, mask);
                    // Probes the ground 32 above the surface so ground just under the surface does
                    // not reject water the point is in.
                    double g1 = getGround(x, y, h + 32, mask);
                    // Ensure that we don't pick up water on the other side of
                    // a wall
                    if (g0 == g1) {
                        height = h;
                        water = w;
                    }
                }
            }
        }
        return water;
    }

    public AbstractWater getWater(double x, double y, double z) {
        return getWater(x, y, z, SectionMask.AllSectionMask.INSTANCE);
    }

    /**
     * Clears both ground caches, inserts into the octree only if it is built (otherwise
     * buildOctree reads terrainList later) and registers the world for destruction callbacks.
     */
    @Override
    public void addTerrain(RegisteredTerrain terrain) {
        assert !terrainList.contains(terrain) : "Error: " + terrain + " was added twice!";
        if (terrain instanceof HeightMap) {
            mapList.add((HeightMap) terrain);
        }
        terrainList.add(terrain);
        groundCacheA.clear();
        groundCacheB.clear();
        // A null octree is rebuilt from terrainList on the next query, which then includes this
        // terrain.
        if (octree != null) {
            octree.insert(terrain);
        }
        if (!terrain.isDestroyed()) {
            terrain.addDestructionListener(this);
        }
    }

    /**
     * Removes the terrain from the lists, clears the ground caches and takes it out of the octree.
     * If the first octree removal fails, a second attempt is made; if only that one succeeds, a
     * warning with a stack trace is printed, and if both fail an IllegalStateException is thrown.
     */
    @Override
    public boolean removeTerrain(RegisteredTerrain e, AABB searchBounds) {
        if (terrainList.remove(e)) {
            groundCacheA.clear();
            groundCacheB.clear();
            assert e instanceof Entity;
            if (e instanceof HeightMap) {
                Asserter.check(mapList.remove(e));
            }
            if (octree != null) {
                boolean b = octree.remove(e, null);
                if (!b) {
                    b = octree.remove(e, null);
                    if (b) {
                        new Throwable("Warning: " + e.getClass() + " - " + e + " shifted out of octree position! "
                                + "MotionAxis = "
                                + (e instanceof RegisteredTerrain.MovableTerrain
                                        ? ((RegisteredTerrain.MovableTerrain) e).getMotionAxis() : "null"))
                                        .printStackTrace();
                    }
                }
                if (!b) {
                    throw new IllegalStateException(
                            "Trying to remove terrain that's not in the octree: " + e.getClass() + " - " + e);
                }
            }
            if (!e.isDestroyed()) {
                e.removeDestructionListener(this);
            }
            return true;
        }
        return false;
    }

    /**
     * Water with bounds goes into a quadtree created on first use with the world's centre and
     * half-size; water without bounds goes into the plain list.
     */
    public void addWater(AbstractWater water) {
        AbstractWater.WaterBB bounds = water.getBounds();
        if (bounds != null) {
            if (boundedWater == null) {
                V3D cen = getWorldCenter();
                V3D rad = getWorldSize();
                boundedWater = new Quadtree<>(cen.x(), cen.y(), rad.x(), rad.y(), 4);
            }
            // The box is also remembered per water so it can be found again when the water moves
            // or is removed.
            boundedWaterBB.put(water, bounds);
            boundedWater.add(bounds);
        } else {
            unboundedWater.add(water);
        }
        if (!water.isDestroyed()) {
            water.addDestructionListener(this);
        }
    }

    /**
     * Re-indexes moved bounded water under its new box; unbounded water has no box entry, so
     * nothing happens for it.
     */
    public void waterMoved(AbstractWater w) {
        AbstractWater.WaterBB oldBounds = boundedWaterBB.remove(w);
        if (oldBounds != null) {
            boundedWater.remove(oldBounds);
            AbstractWater.WaterBB newBounds = w.getBounds();
            boundedWaterBB.put(w, newBounds);
            boundedWater.add(newBounds);
        }
    }

    /**
     * Returns false when the water is in neither index; the world stays registered as its listener
     * only if it was removed.
     */
    public boolean removeWater(AbstractWater e) {
        AbstractWater.WaterBB bounds = boundedWaterBB.remove(e);
        if (bounds != null) {
            if (boundedWater == null) {
                return false;
            }
            if (!boundedWater.remove(bounds)) {
                return false;
            }
        } else if (!unboundedWater.remove(e)) {
            return false;
        }
        if (!e.isDestroyed()) {
            e.removeDestructionListener(this);
        }
        return true;
    }

    /**
     * Forgets the sun light when the graphics code takes that index back.
     */
    @Override
    public void unassignLight(int index) {
        if (index == sunLight) {
            sunLight = -1;
        }
    }

    @Override
    public void destroy() {
        // Releases the sun light before the entity itself is destroyed.
        GFX.freeLight(sunLight, this);
        super.destroy();
    }

    /**
     * Whether the given entity is both in a visible section and in detail
     * range.
     */
    public boolean isInVisibleSectionAndDetailRange(Entity e) {
        return isVisibleAndInDetailRange(e.pos, e.getSectionMask());
    }

    /**
     * Whether an Entity with given properties is both in a visible section and
     * in detail range.
     */
    public boolean isVisibleAndInDetailRange(V3D position, SectionMask sectionMask) {
        // Requires a section shared with the world's visible mask and a position within detail
        // range.
        if ((sectionMask.overlaps(getSectionMask()) && isInDetailRange(position.x(), position.y(), position.z()))) {
            return true;
        }
        return false;
    }

    /** Assuming that detail map range is 3x3 */
    public boolean isInDetailRange(V3D position) {
        // The z coordinate is passed on but ignored by the range check.
        return isInDetailRange(position.x(), position.y(), position.z());
    }

    /** Assuming that detail map range is 3x3 */
    public boolean isInDetailRange(double x, double y, double z) {
        // Editor key combination puts everything out of detail range
        if (IOH.checkKey(KeyEvent.VK_CONTROL) && IOH.checkKey(KeyEvent.VK_MINUS) && Main.args.contains("editorEnabled")) {
            // Only with the editorEnabled argument, while Ctrl and minus are held.
            return false;
        }
        // Without height maps every point is in detail range.
        if (detailGridBase == null || detailGridBase[0][0] == null) {
            return true;
        }
        double width = detailGridBase[0][0].getMapWidth();
        double height = detailGridBase[0][0].getMapHeight();
        // Base the calculations on the center of the first map
        double baseX = detailGridBase[0][0].getPosition().x() + width / 2;
        // Snaps the point to the centre of the map-sized tile that contains it, then tests whether
        // that centre is within one map width and height of the camera, which gives a 3 by 3 block
        // of tiles. Example: width 8192 and base centre 4096 snap x = 13000 to 12288; a camera at
        // x = 3000 is 9288 away, more than 8192, so the result is false.
        double baseY = detailGridBase[0][0].getPosition().y() + height / 2;
        x = baseX + Math.round((x - baseX) / width) * width;
        y = baseY + Math.round((y - baseY) / height) * height;
        if (Math.abs(x - Camera.me.pos.x()) > width || Math.abs(y - Camera.me.pos.y()) > height) {
            return false;
        }
        return true;
    }

    /**
     * Creates or destroys the global water plane to match z and moves it to that height. With
     * setMapData the value is also stored in the current map and WorldEditor.me is notified, so
     * the editor must exist.
     */
    public void setWaterZ(Double z, boolean setMapData) {
        if (z == null && worldWater != null) {
            worldWater.destroy();
            worldWater = null;
        } else if (z != null && worldWater == null) {
            // Placed at the origin; its height is set below.
            worldWater = new Water(new V3D(0, 0, z.doubleValue()), true, 16, 16);
            installSurface(worldWater);
        }

        if (setMapData) {
            currentMap.waterZ = z;
            WorldEditor.me.mapDataChanged(currentMap);
            System.out.println("Water Z set!");
        }

        if (worldWater != null) {
            worldWater.pos.z(z.doubleValue());
        }
    }

    /**
     * Tags the entity as surface, makes it follow the current hidden state and keeps
     * surfaceObjects in step with its destruction and revival.
     */
    private void installSurface(Entity e) {
        e.setSectionMask(SECTION_MASK_SURFACE);
        surfaceObjects.add(e);
        e.visible = !surfaceHidden;
        e.addDestructionListener(new DestructionListener() {
            @Override
            public void instanceRevived(Entity e) {
                surfaceObjects.add(e);
            }

            @Override
            public void instanceDestroyed(Entity e) {
                surfaceObjects.remove(e);
            }
        });
    }

    /**
     * Changes visibility only when the state actually changes.
     */
    public void updateSurfaceHidden(boolean b) {
        if (b != surfaceHidden) {
            for (Entity e : surfaceObjects) {
                e.visible = !b;
            }
            surfaceHidden = b;
        }
    }

    public Double getWaterZ() {
        return worldWater == null ? null : worldWater.pos.z();
    }

    /**
     * Sets the texture period of all height maps and optionally of the map
     * data.
     */
    public void setTexPeriod(int oldH, int oldV, boolean setMapData) {
        // The two values are applied to every map in the grid.
        if (detailGridBase != null) {
            for (int j = 0; j < detailGridBase.length; j++) {
                for (int i = 0; i < detailGridBase[j].length; i++) {
                    detailGridBase[j][i].hTexPeriod = oldH;
                    detailGridBase[j][i].vTexPeriod = oldV;
                }
            }
        }
        if (setMapData) {
            currentMap.hTexPeriod = oldH;
            currentMap.vTexPeriod = oldV;
            WorldEditor.me.mapDataChanged(currentMap);
            System.out.println("Texture period set!");
        }
    }

    /**
     * Shifts every map and floor plane by the same offset, from the current first map (or the
     * stored north-west when there is no grid) to pos. World bounds are recomputed only when
     * setMapData also updates the map data.
     */
    public void setNorthWest(V3D pos, boolean setMapData) {
        V3D offset;
        if (detailGridBase != null) {
            offset = pos.clone().sub(detailGridBase[0][0].pos);
            for (int j = 0; j < detailGridBase.length; j++) {
                for (int i = 0; i < detailGridBase[j].length; i++) {
                    detailGridBase[j][i].pos.add(offset);
                }
            }
        } else {
            offset = pos.clone().sub(currentMap.northWest);
        }
        if (swPlane != null) {
            swPlane.pos.add(offset);
        }
        if (sePlane != null) {
            sePlane.pos.add(offset);
        }
        if (nwPlane != null) {
            nwPlane.pos.add(offset);
        }
        if (nePlane != null) {
            nePlane.pos.add(offset);
        }
        if (setMapData) {
            currentMap.northWest.set(pos);
            WorldEditor.me.mapDataChanged(currentMap);
            System.out.println("Northwest location set!");
            worldBoundsChanged();
        }
    }

    public V3D getNorthWest() {
        if (detailGridBase == null) {
            return currentMap.northWest.clone();
        } else {
            return detailGridBase[0][0].pos.clone();
        }
    }

    /**
     * Highest height a map can reach: the base z plus zScale times the 16-bit maximum.
     */
    public double getCurrentMaxHeightMapMaxZ() {
        return currentMap.northWest.z() + currentMap.zScale * 65535.0;
    }

    /**
     * Always the sky of currentMood, even during a transition.
     */
    @Override
    public int getCurrentSkyTexture() {
        return currentMood.type.getSkyTexture();
    }

    /**
     * 0 stands for "no next sky" while no transition is running.
     */
    public int getNextSkyTexture() {
        if (nextMood == null) {
            return 0;
        }
        return nextMood.type.getSkyTexture();
    }

    public float getMoodProg() {
        return moodProg;
    }

    /**
     * All blended getters mix linearly: current * (1 - p) + next * p. For example, reverb time
     * from DUSK (1.0) toward NIGHT (0.8) at p = 0.25 gives 0.95.
     */
    public float[] getFogColor() {
        if (nextMood == null) {
            return currentMood.fogColor;
        }
        return GFX.mix4f(currentMood.fogColor, nextMood.fogColor, moodProg);
    }

    public float getReverbTime() {
        if (nextMood == null) {
            return currentMood.reverbTime;
        }
        return currentMood.reverbTime * (1 - moodProg) + nextMood.reverbTime * moodProg;
    }

    public float getReverbVolume() {
        if (nextMood == null) {
            return currentMood.reverbVolume;
        }
        return currentMood.reverbVolume * (1 - moodProg) + nextMood.reverbVolume * moodProg;
    }

    public float getTemperature() {
        if (nextMood == null) {
            return currentMood.temperature;
        }
        return currentMood.temperature * (1 - moodProg) + nextMood.temperature * moodProg;
    }

    public float getAmbienceLevel() {
        if (nextMood == null) {
            return currentMood.ambience;
        }
        return currentMood.ambience * (1 - moodProg) + nextMood.ambience * moodProg;
    }

    public float getFogDensity() {
        if (nextMood == null) {
            return currentMood.fogDensity;
        }
        return currentMood.fogDensity * (1 - moodProg) + nextMood.fogDensity * moodProg;
    }

    /**
     * Inserts the priority into the mood's list, keeping it descending and allowing duplicates,
     * then moves toward whichever mood now has the highest priority. Example: for [5, 2] and
     * priority 3, 5 is passed, then 2 is less than 3, so the iterator steps back and inserts,
     * giving [5, 3, 2].
     */
    public void addMood(AmbienceData mood, float priority) {
        LinkedList<Float> priorities = moods.get(mood);
        if (priorities != null) {
            ListIterator<Float> it = priorities.listIterator();
            int atIndex = 0;
            boolean inserted = false;
            while (it.hasNext()) {
                float cmp = it.next().floatValue();
                if (cmp < priority) {
                    // At index 0 the new value is placed directly at the front of the list.
                    if (atIndex == 0) {
                        priorities.addFirst(priority);
                    } else {
                        it.previous();
                        it.add(priority);
                    }
                    inserted = true;
                    break;
                }
                atIndex++;
            }
            // A priority no higher than any other goes to the end.
            if (!inserted) {
                priorities.addLast(priority);
            }
        } else {
            priorities = new LinkedList<>();
            priorities.add(priority);
            moods.put(mood, priorities);
        }

        changeMood(getMaxPriorityMood());
    }

    /**
     * Removes one occurrence of the priority; the mood itself is dropped once no priorities
     * remain, and the target mood is then re-evaluated.
     */
    public void removeMood(AmbienceData mood, float priority) {
        LinkedList<Float> priorities = moods.get(mood);
        assert priorities != null : "No such mood to remove: " + mood + " in list " + moods;
        Iterator<Float> it = priorities.iterator();
        boolean ok = false;
        while (it.hasNext()) {
            float f = it.next();
            if (f == priority) {
                it.remove();
                ok = true;
                break;
            }
        }
        if (priorities.isEmpty()) {
            moods.remove(mood);
        }
        assert ok : "Priority " + priority + " was never added for mood " + mood;

        changeMood(getMaxPriorityMood());
    }

    /**
     * Nothing changes when the target matches the mood already being approached, or the current
     * mood when no transition is running. A target equal to the current mood during a transition
     * reverses it: the moods swap and progress becomes 1 - progress, so the visible blend stays
     * the same. Example: DAY toward NIGHT at 0.3, reverted to DAY, gives NIGHT toward DAY at 0.7.
     */
    private void changeMood(AmbienceData nextMood) {
        // If we're already transitioning towards the loaded mood, don't alter
        // anything
        if ((this.nextMood != null ? this.nextMood : currentMood).equals(nextMood)) {
            return;
        }

        if (nextMood != null && nextMood.equals(currentMood)) {
            // Reverse change
            currentMood = this.nextMood;
            this.nextMood = nextMood;
            moodProg = 1 - moodProg;
        } else {
            this.nextMood = nextMood;
        }
    }

    /**
     * Compares each mood's first, and so highest, priority. Because maxPriority starts at 0, a
     * mood whose highest priority is negative can never be picked, and null is returned when no
     * priority reaches 0.
     */
    private AmbienceData getMaxPriorityMood() {
        AmbienceData maxMood = null;
        float maxPriority = 0;
        for (Map.Entry<AmbienceData, LinkedList<Float>> e : moods.entrySet()) {
            float p = e.getValue().getFirst().floatValue();
            if (p >= maxPriority) { // >= is important, later moods override
                                    // earlier with same priority number
                maxMood = e.getKey();
                maxPriority = p;
            }
        }
        return maxMood;
    }

    /**
     * Ends a running transition at once and pushes the target's values.
     */
    public void applyMood() {
        if (nextMood != null) {
            currentMood = nextMood;
            nextMood = null;
            moodProg = 0;
            setAmbience();
        }
    }

    /**
     * Returns the target mood while a transition runs, otherwise the current one.
     */
    public AmbienceData getCurrentMood() {
        return nextMood == null ? currentMood : nextMood;
    }

    /**
     * Removes the destroyed object from the index its type belongs to; the checks run in the order
     * written, so an object matching several types is handled by the first.
     */
    @Override
    public void instanceDestroyed(Entity e) {
        if (e instanceof AbstractWater) {
            Asserter.check(removeWater((AbstractWater) e), "Water does not exist: ", e);
        } else if (e instanceof RegisteredTerrain) {
            Asserter.check(removeTerrain((RegisteredTerrain) e, null), "Terrain does not exist: ", e);
            assert noDestroyed(terrainList);
        } else if (e instanceof SphereEntity) {
            Asserter.check(removeCollisionListener((SphereEntity) e), "Collision listener does not exist: ", e);
        } else {
            throw new RuntimeException("Unknown destruction source!");
        }
    }

    /**
     * Re-registers revived objects in the same type order; any other Entity is treated as a
     * collision listener.
     */
    @Override
    public void instanceRevived(Entity e) {
        if (e instanceof AbstractWater) {
            addWater((AbstractWater) e);
        } else if (e instanceof RegisteredTerrain) {
            addTerrain((RegisteredTerrain) e);
        } else if (e instanceof Entity) {
            addCollisionListener((SphereEntity) e);
        } else {
            throw new RuntimeException("Unknown revival source!");
        }
    }

    /**
     * DO NOT MODIFY THIS DIRECTLY; CREATE A NEW INSTANCE WITH THE SAME
     * PRIMITIVES INSTEAD!
     */
    public MapData getCurrentMapData() {
        // Callers get the live object, so any change they make alters the world's map data
        // directly.
        return currentMap;
    }

    /**
     * Grid width in maps, 0 without height maps.
     */
    public int getMapGridWidth() {
        return detailGridBase == null ? 0 : detailGridBase.length;
    }

    public int getMapGridHeight() {
        return detailGridBase == null ? 0 : detailGridBase[0].length;
    }

    public HeightMap[][] getCurrentHeightMapGrid() {
        return detailGridBase;
    }

    /** Sets the initial checkpoint of the current map. */
    public void setInitialCheckpoint(String checkpointName) {
        currentMap.initialCheckpointName = checkpointName;
        WorldEditor.me.mapDataChanged(currentMap);
        System.out.println("Initial checkpoint set to " + checkpointName + "!");
    }

    /** Sets the default keys of the current map. */
    public void setDefaultKeys(String[] defaultKeys) {
        currentMap.defaultKeys = defaultKeys;
        WorldEditor.me.mapDataChanged(currentMap);
        System.out.println("Default keys set to " + Arrays.toString(defaultKeys) + "!");
    }

    /**
     * Depth-first walk over cave links that ORs each reached node's sections into dst. The
     * traversed flag stops revisiting, so cycles end. Nodes that report isBarrier() are marked as
     * visited but neither add their sections nor lead further.
     */
    private static void calculateAccessibility(CaveLinkable linkable, BitField dst) {
        if (linkable.isTraversed()) {
            return;
        }
        linkable.setTraversed(true);
        if (linkable.isBarrier()) {
            return;
        }
        dst.or(linkable.getSectionMask().bitFieldReadOnly());
        for (Linkable child : linkable.getLinks()) {
            if (Linkable.LinkState.isCaveLinkable(child)) {
                calculateAccessibility((CaveLinkable) child, dst);
            }
        }
    }

    public void updateSectionVisibilty() {
        updateSectionVisibility(Player.me.getSectionMask());
    }

    /**
     * Starts from the sections of from and walks outward through the cave linkables of each set
     * section, collecting every section reachable without crossing a barrier. The result becomes
     * the world's visible mask, which also queues neighbouring placeables for preloading.
     */
    public void updateSectionVisibility(SectionMask from) {
        // Traversal flags are cleared first, since calculateAccessibility skips any node already
        // marked.
        WorldEditor.me.markCaveLinkablesAsUntraversed();
        BitField bf = from.bitFieldReadOnly();
        BitField accessible = new BitField(bf.lengthInBytes());
        accessible.or(from.bitFieldReadOnly());
        for (int i = 0; i < bf.lengthInBits(); i++) {
            if (bf.get(i)) {
                List<CaveLinkable> caveObjects = WorldEditor.me.getCaveLinkablesForSection(i);
                for (int j = 0; j < caveObjects.size(); j++) {
                    calculateAccessibility(caveObjects.get(j), accessible);
                }
            }
        }
        // If the surface is accessible, also process the barriers on the
        // surface
        if (accessible.get(0)) {
            // Surface barriers are walked as well when section 0 is reachable; a barrier that
            // reports isBarrier() as false is walked like any other link.
            accessible.set(0, true);
            for (CaveLinkable node : WorldEditor.me.getBarriers()) {
                if (node.getSectionMask().overlaps(SECTION_MASK_SURFACE)) {
                    calculateAccessibility(node, accessible);
                }
            }
        }
        setSectionMask(new SectionMask.MultiSectionMask(accessible));
    }

    /**
     * Switching to the all-sections mask, as reset does, skips the preload queue; any other mask
     * queues neighbours.
     */
    @Override
    public void setSectionMask(SectionMask mask) {
        super.setSectionMask(mask);
        if (!(mask instanceof SectionMask.AllSectionMask)) {
            enqueueLazies();
        }
        System.out.println("World: Visible section mask is now " + mask);
    }

    /**
     * Neighbour sections are the sections of all doors that touch the visible mask; placeables in
     * a neighbour section but outside the visible mask are queued for the preloading loop in step.
     */
    private void enqueueLazies() {
        SectionMask newMask = getSectionMask();
        BitField newBf = newMask.bitFieldReadOnly();
        BitField neighborsBf = new BitField(newBf.lengthInBytes());
        for (SectionSeparator door : Scene.getList(SectionSeparator.class)) {
            if (door.getSectionMask().overlaps(newMask)) {
                neighborsBf.or(door.getSectionMask().bitFieldReadOnly());
            }
        }

        SectionMask neighborsMask = SectionMask.Factory.create(neighborsBf);
        for (Triplet<Placeable, Constructor<?>, Object[]> entry : WorldEditor.me.getSelectableObjects()) {
            if (entry.a.getSectionMask().overlaps(neighborsMask) && !entry.a.getSectionMask().overlaps(newMask)) {
                lazies.offer(entry.a);
            }
        }
    }

    public void invalidateOctree() {
        octree = null;
    }

    /**
     * Built on demand from terrainList with 5 levels over the world's centre and half-size.
     */
    public void buildOctree() {
        if (octree == null) {
            int levels = 5;
            V3D r = getWorldSize();
            V3D c = getWorldCenter();
            System.out
                    .println("Generating octree - levels: " + levels + " radius: " + r + ". ");
            assert noDestroyed(terrainList);
            octree = new Octree<>(terrainList, c, r, levels);
        }
    }

    private boolean noDestroyed(ArrayList<RegisteredTerrain> list) {
        for (RegisteredTerrain t : list) {
            if (t.isDestroyed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * North-west corner plus the half-size in x and y; z stays at the corner's height.
     */
    public V3D getWorldCenter() {
        V3D r = getWorldSize();
        return getCurrentMapData().northWest.clone().add(r.x(), r.y(), 0);
    }

    /**
     * Returns half-extents. Without height maps it is a 16384-unit cube; otherwise, for example, 4
     * by 4 maps of width 8192 give 16384 in x. The z half-extent is always 16384.
     */
    public V3D getWorldSize() {
        HeightMap[][] g = getCurrentHeightMapGrid();
        if (g == null) {
            return new V3D(4 * 4096, 4 * 4096, 4 * 4096);
        } else {
            return new V3D(getMapGridWidth() * g[0][0].getMapWidth() / 2, getMapGridHeight() * g[0][0].getMapHeight() / 2,
                    4 * 4096);
        }
    }

    /**
     * The octree is always invalidated, but the water quadtree is rebuilt with every stored box
     * only if its centre or size actually changed.
     */
    public void worldBoundsChanged() {
        invalidateOctree();

        if (boundedWater != null) {
            // Compare new size with old
            V3D cen = getWorldCenter();
            V3D rad = getWorldSize();
            if (cen.x() != boundedWater.centerX || cen.y() != boundedWater.centerY
                    || rad.x() != boundedWater.xRadius || rad.y() != boundedWater.yRadius) {
                boundedWater = new Quadtree<>(cen.x(), cen.y(), rad.x(), rad.y(), 4);
                for (AbstractWater.WaterBB bb : boundedWaterBB.values()) {
                    boundedWater.add(bb);
                }
            }
        }
    }

    /**
     * Fixed direction for the sun, whatever the light index.
     */
    @Override
    public void getLightVector(float[] lightVector, int lightIndex) {
        lightVector[0] = 0.1f;
        lightVector[1] = -0.2f;
        lightVector[2] = 0.4f;
    }

    /**
     * Created at the end of the constructor; wind queries and reset call it.
     */
    public WindManager windManager;

    @Override
    public V3D wind(V3D pos) {
        return windManager.getWind(pos);
    }

    @Override
    public Shadows shadows() {
        return shadowManager;
    }

    @Override
    public PreRenderer getPreRenderer() {
        return preRenderer;
    }

    /**
     * Restores the visible sections to all, clears the preload queue and resets the gameplay
     * flags, flash and rain; moods are left as they are.
     */
    public void reset() {
        windManager.worldStopped();
        setSectionMask(SECTION_MASK_ALL);
        lazies.clear();
        if (worldWater != null) {
            worldWater.setSparkle(null);
        }
        setPreloadingEnabled(true);
        setRootsInvulnerable(false);
        setAllDoorsLocked(false);
        setAllSavePointsDisabled(false);
        setStarStickerCap(-1);
        setMelancholy(false);
        lightningFlash = 0;
        setRain(0);
    }

    public void setPreloadingEnabled(boolean b) {
        this.preloadingEnabled = b;
    }

    public boolean getPreloadingEnabled() {
        return preloadingEnabled;
    }

    /**
     * A positive value creates the rain or updates its intensity; zero or below destroys it.
     */
    public void setRain(float rain) {
        if (rain > 0) {
            if (this.rain == null) {
                this.rain = new Rain();
            }
            this.rain.intensity = rain;
        } else if (this.rain != null) {
            this.rain.destroy();
            this.rain = null;
        }
    }

    public float getRain() {
        return rain == null ? 0 : rain.intensity;
    }

    /**
     * Save points are notified only when the state actually changes.
     */
    public void setAllSavePointsDisabled(boolean b) {
        if (b != allSavePointsDisabled) {
            allSavePointsDisabled = b;
            for (SavePointI sp : Scene.getList(SavePointI.class)) {
                sp.savePointDisableStateChanged(b);
            }
        }
    }

    public boolean getAllSavePointsDisabled() {
        return allSavePointsDisabled;
    }

    /**
     * The world adds or removes itself as a lock on every door only on a state change, so repeated
     * calls do not stack locks.
     */
    public void setAllDoorsLocked(boolean b) {
        if (b && !allDoorsLocked) {
            allDoorsLocked = true;
            for (SectionSeparator ss : Scene.getList(SectionSeparator.class)) {
                ss.addLock(this);
            }
        } else if (!b && allDoorsLocked) {
            allDoorsLocked = false;
            for (SectionSeparator ss : Scene.getList(SectionSeparator.class)) {
                ss.removeLock(this);
            }
        }
    }

    public boolean getAllDoorsLocked() {
        return allDoorsLocked;
    }

    public void setRootsInvulnerable(boolean b) {
        rootsInvulnerable = b;
    }

    public boolean getRootsInvulnerable() {
        return rootsInvulnerable;
    }

    public void setStarStickerCap(int cap) {
        starStickerCap = cap;
    }

    public int getStarStickerCap() {
        return starStickerCap;
    }

    public void setMelancholy(boolean sad) {
        melancholy = sad;
    }

    public boolean getMelancholy() {
        return melancholy;
    }

    public void spawnLightningBolt() {
        // Spawn lightning at a random point on a ring around the world center
        double angle = Math.PI * 2 * Math.random();
        // Random direction in the horizontal plane.
        V3D rand = new V3D(Math.cos(angle), -Math.sin(angle), 0);

        // The bolt lands 36000 to 48000 units from the world centre, at the global water height if
        // there is one, otherwise at the centre's height.
        V3D p = World.me.getWorldCenter().add(rand, 36000 + Math.random() * 12000);
        if (World.me.getWaterZ() != null) {
            p.z(World.me.getWaterZ());
        }

        new LightningBolt(p, 16000.0f * (1 + 0.5f * Calc.random()), 1, 1, 1.0f, false);
    }
}
