/*
 * Holds the player's graphics options as public fields that ShallowSerializer reads from and
 * writes to graphics.txt. Each field is annotated with a display name, a file comment and UI
 * decorations such as ranges, suggested values and restart flags. The static block registers a
 * parser so the show-FPS setting also accepts a plain true or false. Two setters apply their
 * change at once: one restarts the animator and one sets vertical sync in the graphics layer. The
 * useShort() and forceDirectBuffers() methods turn the stored options into the decisions the
 * renderer needs.
 */
package settings;

import graphics.GFX;

import main.GameStateManager;
import main.Main;

import mechanics.PN;

import owg.shallowserializer.ShallowSerializer;

import util.BoolOrEnumParser;

@SuppressWarnings("unused")
public class GraphicsSettings implements Writable{
    public static final String FILE_NAME="graphics.txt";
    public static ShallowSerializer<GraphicsSettings> serializer=new ShallowSerializer<>(GraphicsSettings.class);
    static{
        // A "true" in the file reads as FPS and "false" as NONE; any other text falls through to
        // ordinary enum-name parsing.
        ShallowSerializer.registerInternalParser(FPSOrTimer.class,
                new BoolOrEnumParser<>(FPSOrTimer.NONE, FPSOrTimer.FPS));
    }

    @PN(value = "Frame Rate Limit")@ShallowSerializer.Comment("The maximum number of frames per second. 60 is recommended for high end computers. 30 is recommended otherwise to prevent stuttering.")
    @Decorations.Min(15)@Decorations.Max(120)@Decorations.Suggested({15, 30, 60, 90, 120})@Decorations.Suffix("Hz")
    @Decorations.UseSetter("setMaxFPS")
    public int maxFPS=60;
    /**
     * Named by the UseSetter decoration above, so a change made through it restarts the animator
     * and the new frame limit takes effect; assigning maxFPS directly skips that restart.
     */
    public void setMaxFPS(int fps){
        this.maxFPS=fps;
        GameStateManager.restartAnimator();
    }
    @PN(value="Show FPS/Timer")@ShallowSerializer.PrintEnumConstants
    public FPSOrTimer showFPS=FPSOrTimer.NONE;

    @PN(value="Vertical Sync")@ShallowSerializer.Comment("Whether to synchronize frame updates with vertical blanks. Removes tearing artifacts in the image, but may significantly reduce frame rate.")
    @Decorations.UseSetter("setVerticalSync")
    public boolean verticalSync=false;
    /**
     * Assigning the field alone would not change vertical sync on the running display;
     * GFX.setVSync applies it at once.
     */
    public void setVerticalSync(boolean verticalSync){
        this.verticalSync=verticalSync;
        GFX.setVSync(verticalSync);
    }

    @PN("Field of View")
    @Decorations.Min(30)@Decorations.Max(60)
    public int fieldOfView=45;

    @PN("Post Processing")@ShallowSerializer.Comment("Defines how the game image should be filtered. Improves the game's appearance at the cost of GPU performance.")
    @ShallowSerializer.PrintEnumConstants
    @Decorations.DelayedLive
    public GraphicsEnums.Bloom bloom=GraphicsEnums.Bloom.GLSL;

    @PN("Framebuffer Objects")@ShallowSerializer.Comment("Whether to use framebuffer objects. This may improve GPU performance, but antialiasing will not work, and some older GPUs lack proper support for framebuffer objects.")
    @Decorations.DelayedLive
    public boolean useFBO=true;
    /**
     * The DependsOn decoration ties this setting to useFBO with value 0, matching the file comment
     * that antialiasing does not work with framebuffer objects.
     */
    @PN("Antialiasing")@ShallowSerializer.Comment("The number of samples per pixel, leading to smoother object outlines at the cost of GPU performance. Set to 1x for no antialiasing. Does not work with framebuffer objects!")
    @Decorations.Min(1)@Decorations.Max(4)@Decorations.Suffix("x")
    @Decorations.NamedValue(value = 1, name="1x(off)")
    @Decorations.DependsOn(field="useFBO", value = 0)@Decorations.RequiresRestart
    public int numSamples=1;

    @PN("Dynamic Water")@ShallowSerializer.Comment("Whether water should be animated. Increases visual fidelity at the cost of CPU and GPU performance.")
    public boolean dynamicWater=true;
    @PN("Heightmap Simplification")@ShallowSerializer.Comment("Indicates how many vertices should be skipped when rendering distant heightmaps, reducing GPU load at the cost of visual fidelity.")
    @Decorations.Min(0)@Decorations.Max(4)
    @Decorations.NamedValue(value = {0,1,2,3,4}, name = {"1/1 (Best)","1/2","1/4","1/8","1/16 (Worst)"})
    public int heightMapSkipPower=1;

    @PN("Enable 3D Textures")@ShallowSerializer.Comment("Whether to allow the use of 3D textures. Increases visual fidelity at the cost of video memory. Some older GPUs do not support 3D textures.")
    @Decorations.RequiresRestart
    public boolean use3DTextures=true;
    @PN(value="Non-power-of-2 Textures")@ShallowSerializer.Comment("Whether to allow textures of any size without padding. This reduces video memory usage, but some older GPUs require sizes to conform to powers of two.")
    @Decorations.RequiresRestart
    public boolean npots=true;
    @PN(value="Texture Interpolation")@ShallowSerializer.Comment("Whether to use bilinear interpolation on ordinary textures. It is recommended to leave this on.")
    @Decorations.RequiresRestart
    public boolean bilinear=true;
    @PN(value="Censorship")@ShallowSerializer.Comment("Whether to remove some lewd or grim game elements.")
    public boolean censorship=true;

    @PN(value="Vertex Buffer Objects")@ShallowSerializer.Comment("Whether to use vertex buffer objects. This may significantly increase GPU performance, but is incompatible with some older GPUs.")
    @Decorations.RequiresRestart
    public boolean useVBO=true;
    @PN(value="Use 16 bit ints")@ShallowSerializer.Comment("When, if ever, to use 16 bit ints for model data. This may increase or decrease performance depending on the GPU model.")
    @ShallowSerializer.PrintEnumConstants
	@Decorations.RequiresRestart
    public GraphicsEnums.ShortFunction useShort=GraphicsEnums.ShortFunction.WHEN_NON_ATI_OR_VERTEX_ARRAYS;

    @PN(value="Use Display Lists")@ShallowSerializer.Comment("When, if ever, to use display lists. This may increase or decrease performance depending on the GPU model.")
    @ShallowSerializer.PrintEnumConstants
    @Decorations.RequiresRestart
    public GraphicsEnums.DisplayList useDisplayLists=GraphicsEnums.DisplayList.WHEN_NO_VBO;

    @Override
    public void save() {
        // Writes every serialized field of this instance to graphics.txt through the shared
        // serializer.
        serializer.write(FILE_NAME, this);
    }

    /**
     * Direct buffers are forced exactly when vertex buffer objects are turned off.
     */
    public boolean forceDirectBuffers(){
        return !useVBO;
    }
    /**
     * Returns true for ALWAYS, or for WHEN_NON_ATI_OR_VERTEX_ARRAYS on a GPU not reported as
     * AMD_ATI. On AMD_ATI that mode gives true only when useVBO is false and display lists are
     * NEVER. For example, AMD_ATI with useVBO=false and NEVER gives true, while the same with
     * useVBO=true gives false. Any other mode also ends in false.
     */
    public boolean useShort(){
        if(useShort==GraphicsEnums.ShortFunction.ALWAYS)return true;
        if(Main.gpuVendor!=Main.GPU.AMD_ATI && useShort==GraphicsEnums.ShortFunction.WHEN_NON_ATI_OR_VERTEX_ARRAYS)return true;
        if(useVBO || useDisplayLists!=GraphicsEnums.DisplayList.NEVER || useShort!=GraphicsEnums.ShortFunction.WHEN_NON_ATI_OR_VERTEX_ARRAYS)
            return false;
        return true;
    }
}
