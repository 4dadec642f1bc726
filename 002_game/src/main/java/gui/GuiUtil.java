package gui;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/**
 * Small Swing/AWT helpers.
 */
public class GuiUtil {
	/**
	 * Puts the text on the system clipboard.
	 * @return Whether it succeeded; false if the clipboard is unavailable, e.g. held by another
	 * application or absent in a headless environment.
	 */
	public static boolean setClipboard(String text) {
		try {
			StringSelection selection = new StringSelection(text);
			// A StringSelection is also a ClipboardOwner, so it serves as its own owner and no
			// separate listener is needed.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
			return true;
		} catch (Exception e) {
			System.err.println("Warning: Could not copy to the clipboard: "+e);
			return false;
		}
	}
}
