/*
 * Holds window and display options as public fields that ShallowSerializer writes to window.txt
 * when save() is called. The annotations give display names, file comments, minimum sizes and a
 * dependency on the chosen window library.
 */
package settings;

import display.DisplayModeID;

import mechanics.PN;

import owg.shallowserializer.ShallowSerializer;

public class WindowSettings implements Writable {
    public static final String FILE_NAME = "window.txt";
    public static ShallowSerializer<WindowSettings> serializer = new ShallowSerializer<>(WindowSettings.class);

    @ShallowSerializer.Comment("Whether to run the game in full screen mode(Toggle with F4)")
    @PN(value = "Start in Fullscreen")
    public boolean isFullscreen = false;
    /**
     * Holds the full-screen display mode, which the file comment gives in width:height:refreshRate
     * form.
     */
    @ShallowSerializer.Comment("The selected display mode, given as width:height:refreshRate")
    public DisplayModeID fullscreenMode = new DisplayModeID();
    @PN(value = "Screen Index")
    @ShallowSerializer.Comment("The index of the screen where the window was last active.")
    public int screenIndex = -1;
    @ShallowSerializer.Comment("The width of the game canvas in windowed mode.")
    @Decorations.Min(640)
    @PN(value = "Window Width")
    public int windowedWidth = 864;
    @ShallowSerializer.Comment("The height of the game canvas in windowed mode.")
    @Decorations.Min(360)
    @PN(value = "Window Height")
    public int windowedHeight = 480;
    @ShallowSerializer.Comment("Which window library to use. May solve compatibility problems.")
    @PN(value = "Window Library")
    public WindowLibrary windowLibrary = WindowLibrary.NEWT;

    @ShallowSerializer.Comment("Prevents the window from minimizing and resetting the display mode when losing focus. Useful for multi-monitor setups.")
    @PN(value = "Allow unfocused fullscreen")
    @Decorations.DependsOn(field = "windowLibrary", value = 0)
    public volatile boolean keepUnfocusedDM = false;

    @UI
    @ShallowSerializer.Comment("Whether to hide autosaves in the load checkpoint screen.")
    @PN(value = "Hide Autosaves")
    public boolean hideAutosaves = false;

    @Override
    public void save() {
        serializer.write(FILE_NAME, this);
    }
}
