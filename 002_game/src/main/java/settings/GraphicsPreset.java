/*
 * Named graphics presets. Each one builds a fresh GraphicsSettings and overrides a few fields on
 * top of its constructor defaults. A constant without a body falls back to the enum-level
 * getDefaults, which returns the defaults unchanged.
 */
package settings;

public enum GraphicsPreset implements Preset<GraphicsSettings> {
    /**
     * The most conservative preset. It turns off bloom, dynamic water, NPOT textures, short usage,
     * display lists, 3D textures, FBO and VBO, and caps FPS at 30.
     */
    COMPATIBLE("Compatible") {
        @Override
        public GraphicsSettings getDefaults() {
            GraphicsSettings preset = new GraphicsSettings();
            preset.bloom=GraphicsEnums.Bloom.OFF;
            preset.dynamicWater = false;
            preset.heightMapSkipPower = 2;
            preset.maxFPS=30;
            preset.npots=false;
            preset.useShort=GraphicsEnums.ShortFunction.NEVER;
            preset.useDisplayLists=GraphicsEnums.DisplayList.NEVER;
            preset.use3DTextures = false;
            preset.useFBO = false;
            preset.useVBO = false;
            return preset;
        }
    }, FASTEST("Fastest") {
        @Override
        public GraphicsSettings getDefaults() {
            GraphicsSettings preset = new GraphicsSettings();
            preset.bloom = GraphicsEnums.Bloom.OFF;
            preset.dynamicWater = false;
            preset.heightMapSkipPower = 2;
            return preset;
        }
    }, MEDIUM("Medium"),HIGH("High") {
        @Override
        public GraphicsSettings getDefaults() {
            GraphicsSettings preset = new GraphicsSettings();
            preset.bloom = GraphicsEnums.Bloom.SSSAO_GLSL;
            preset.heightMapSkipPower = 0;
            return preset;
        }
    },MAXIMUM("Maximum") {
        @Override
        public GraphicsSettings getDefaults() {
            GraphicsSettings preset = new GraphicsSettings();
            preset.bloom = GraphicsEnums.Bloom.SSSAO_GLSL;
            preset.heightMapSkipPower = 0;
            preset.numSamples = 4;
            preset.useFBO=false;
            return preset;
        }
    };
    final String text;
    private GraphicsPreset(String text) {
        this.text=text;
    }
    @Override
    public String toString() {
        return text;
    }
    
    /**
     * Each call builds a new object, so callers can edit the result without changing what the
     * preset returns next time.
     */
    @Override
    public GraphicsSettings getDefaults() {
        return new GraphicsSettings();
    }
}
