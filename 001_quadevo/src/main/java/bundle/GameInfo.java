/*
 * Holds a game's launch and install settings, filled from GameInfo.txt in the constructor. Fields
 * the file omits keep their initial values. Getters fall back to the IDs or a fixed jar name when
 * an optional value is null. The file must set publisherID, updateCheckURL and gameID.
 */
package bundle;

import quadevo.LauncherMode;
import quadevo.Utils;

import java.io.File;

public class GameInfo
	extends ConfigFile
{
	public static enum InstallMode
	{
		PUBLISHER,
		SEPARATE,
		LOCAL;
	}
	@Mandatory
	public String publisherID = null;
	private String publisherTitle = null;
	private String defaultDir = null;
	@Mandatory
	public String updateCheckURL = null;
	@Mandatory
	public String gameID = null;
	private String gameTitle = null;
	public String jvmArgs = null;
	private String jarFilePath = null;
	public int logoInsetX = 2;
	public int logoInsetY = 2;
	public float logoScaleX = 1;
	public float logoScaleY = 1;
	public int downloadProgressWeight = 75;
	public String templateVersionString = "M.MM";
	public String commandLineArgsFilePath = null;
	public InstallMode installMode = InstallMode.PUBLISHER;
	public LauncherMode launcherMode = LauncherMode.SAME_PROCESS;
	public GameInfo()
	{
		// Field initializers have already run by now, so values from the file replace the defaults
		// above.
		read();
	}
	public String getPublisherTitle()
	{
		return publisherTitle == null ? publisherID : publisherTitle;
	}
	/**
	 * With publisherID "pub" and gameID "game", PUBLISHER gives root/pub and SEPARATE gives
	 * root/pub_game. A set defaultDir replaces both, while LOCAL ignores it and uses the working
	 * directory.
	 */
	public File getDefaultDir(final InstallMode forInstallMode)
	{
		if(forInstallMode == InstallMode.LOCAL)
			return new File(".");
		else if(forInstallMode == InstallMode.PUBLISHER)
		{
			if(defaultDir == null)
				return new File(Utils.getDefaultRoot(), publisherID);
			else
				return new File(Utils.getDefaultRoot(), defaultDir);
		}
		else
		{
			if(defaultDir == null)
				return new File(Utils.getDefaultRoot(), publisherID + "_" + gameID);
			else
				return new File(Utils.getDefaultRoot(), defaultDir);
		}
	}
	public String getGameTitle()
	{
		return gameTitle == null ? gameID : gameTitle;
	}
	public String getJarFilePath()
	{
		return jarFilePath == null ? "game.jar" : jarFilePath;
	}
}
