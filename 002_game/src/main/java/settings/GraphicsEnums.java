/*
 * Groups graphics option enums whose toString gives the label shown to users. DecoratedField reads
 * and writes enum fields by ordinal, so reordering constants changes which option a given number
 * selects.
 */
package settings;

public class GraphicsEnums {
    /**
     * SSSAO_GLSL combines GLSL bloom with SSSAO, while SSSAO_NO_BLOOM_GLSL applies SSSAO alone.
     */
    public static enum Bloom {OFF("None"), FFP("FFP Bloom"), GLSL("GLSL Bloom"), SSSAO_GLSL("GLSL Bloom+SSSAO"),
        SSSAO_NO_BLOOM_GLSL("GLSL SSSAO");
        /**
         * Package-private label returned by toString.
         */
        String text;
        private Bloom(String text) {this.text=text;}
        @Override
        public String toString() { return text; }
    }
    public static enum GPU {UNDEFINED("N/A"), AMD_ATI("AMD/ATI"), NVIDIA("Nvidia"), INTEL("Intel"), OTHER("Other");
        String text; private GPU(String text) {this.text=text;}
        @Override
        public String toString() { return text; }
    }
    public static enum ShortFunction {NEVER("Never"), WHEN_NON_ATI_OR_VERTEX_ARRAYS("When Recommended"), ALWAYS("Always");
        String text; private ShortFunction(String text) {this.text=text;}
        @Override
        public String toString() { return text; }
    }
    public static enum DisplayList {NEVER("Never"), WHEN_NO_VBO("When Recommended"), ALWAYS("Always");
        String text; private DisplayList(String text) {this.text=text;}
        @Override
        public String toString() { return text; }
    }
}
