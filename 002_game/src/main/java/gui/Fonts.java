/*
 * Defines named font constants, each loaded once from a TrueType file under res/fonts/, a path
 * resolved against the working directory. If loading fails, a warning and stack trace are printed
 * and a plain Monospaced font is used instead, so a constant's font is never null.
 */
package gui;

import java.awt.Font;
import java.io.File;

import util.OwgEnum;

public class Fonts extends OwgEnum<Fonts> {
    public static final Fonts KIRSTY = new Fonts("Kirsty.ttf", true);

    public static final Fonts CUTE = new Fonts("WeLoveCuteThingsBold.ttf", true);

    public static final Fonts DUEDATE = new Fonts("DueDate.ttf", true);

    public static final Fonts POLYGLOTT = new Fonts("TTWPGOTT.ttf", true);

    public static final Fonts ANONYMOUS_PRO = new Fonts("AnonymousPro.ttf", true);

    public static final Fonts LIBERATION_SANS = new Fonts("LiberationSans.ttf", true);

    public static final Fonts ANTON = new Fonts("Anton.ttf", true);

    public static final Fonts RUNES = new Fonts("RunesWritten.ttf", true);


    public static final String FONT_DIRECTORY = "res/fonts/";
    public final Font font;

    /**
     * All fonts are created at size 1. When fromFile is false, name is used as a font family name
     * instead of a file.
     */
    Fonts(String name, boolean fromFile) {
        if (fromFile) {
            Font tmp = null;
            try {
                tmp = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIRECTORY + name));
            } catch (Exception e) {
                System.err.println("Warning: Could not load font: " + name);
                e.printStackTrace();
                tmp = new Font("Monospaced", Font.PLAIN, 1);
            } finally {
                // Both branches above assign tmp before this point.
                assert tmp != null;
                font = tmp;
            }
        } else {
            font = new Font(name, Font.PLAIN, 1);
        }
    }
}
