/*
 * Deletes the game directory recursively. It returns a status code when the directory is already
 * gone, and throws an IOException listing the names of any entries that could not be deleted. A
 * directory with an undeletable child is kept, and its name is listed too.
 */
package quadevo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Uninstaller
{
	public static final int ST_NORMAL = 0;
	public static final int ST_ALREADY_UNINSTALLED = 1;
	
	public final Quadevo quadevo;
	public Uninstaller(Quadevo quadevo)
		{ this.quadevo = quadevo; }
	
	public int uninstall() throws IOException
	{
		File gameDir = quadevo.getGameDir();
		
		if (gameDir != null && ! gameDir.exists())
			return ST_ALREADY_UNINSTALLED;

		// Delete all files recursively:
        ArrayList<String> errorFiles = new ArrayList<String>();
		// Utils.deleteAll records bare file names, not full paths, so the message lists names
		// only.
		Utils.deleteAll(gameDir, errorFiles);
		if (! errorFiles.isEmpty())
			throw new IOException(
				"The directory "+ gameDir +" could not be deleted.\n"+
					"If the problem persists, try restarting your system and/or deleting them manually.\n"+
					"The following files caused the problem:\n"
					+ errorFiles)
					;
		
		return ST_NORMAL;
	}
}
