/*
 * States of the update, download and launch cycle, each carrying a display message and a colour.
 * The can* predicates decide which user actions are allowed in the current state. Most test only
 * the state itself. canLaunch and canEditArgs also need an installed version, and canEditArgs
 * needs non-null arguments.
 */
package quadevo;

import java.awt.Color;

public enum Status
{
	/**
	 * The initial state has no colour, so callers get null from getColor here.
	 */
	NOT_STARTED      ("Not yet checked.",         null),
	CHECKING         ("Checking for update...",   Color.YELLOW),
	CHECK_FAILED     ("Update check failed.",     Color.RED    ),
	SERVICE_UNAVAILABLE("Service unavailable",    Color.RED    ),
	LAUNCHER_OUTDATED("Quadevo outdated",    Color.RED    ),
	NEW_VERSION_AVAILABLE("New version available!",Color.CYAN   ),
	DOWNLOADING      ("Downloading update...",    Color.YELLOW ),
	CONNECTION_LOST  ("Connection lost. Retry in 3s",Color.RED),
	PAUSED_PENDING   ("Download Paused...",       Color.CYAN   ),
	PAUSED_VERIFIED  ("Download Paused.",         Color.CYAN   ),
	NONSPECIFIC_ERROR("Error.",                   Color.RED    ),
	PATCHING_ERROR   ("Patching Error.",          Color.RED    ),
	PATCHING         ("Patching...",              Color.YELLOW ),
	LAUNCHING        ("Launching...",             Color.GREEN  ),
	UP_TO_DATE       ("Version up to date!",      Color.GREEN  );
		
	private String message;
	private Color color;
	
	private Status(String message, Color color)
	{
		this.message = message;
		this.color = color;
	}
	
	public String getMessage() {
		return message;
	}

	public Color getColor() {
		return color;
	}
	
	public boolean canPause()
	{
		if(this==DOWNLOADING)
			return true;
		else return false;
	}
	
	public boolean canRepatch()
	{
		if(this==PATCHING_ERROR)
			return true;
		else return false;
	}
	
	public boolean canResume()
	{
		// Among the paused states, only PAUSED_VERIFIED can resume.
		if(this==CONNECTION_LOST || this==PAUSED_VERIFIED)
			return true;
		else return false;
	}

	public boolean canUninstall()
	{
		if(this==NOT_STARTED || this==UP_TO_DATE || this==NEW_VERSION_AVAILABLE || this==CHECK_FAILED || this==SERVICE_UNAVAILABLE || this==LAUNCHER_OUTDATED || this==NONSPECIFIC_ERROR || this==PATCHING_ERROR)
			return true;
		else return false;
	}
	
	public boolean canLaunch(GameVersion currentVersion)
	{
		// Most states allow launching: for example, DOWNLOADING with an installed version returns
		// true. Only PATCHING or a null version block it.
		if(this!=PATCHING && currentVersion!=null)
			return true;
		else return false;
	}
	
	public boolean canCheck()
	{
		if((this==NOT_STARTED || this==CHECK_FAILED || this==SERVICE_UNAVAILABLE  || this==LAUNCHER_OUTDATED || this==NONSPECIFIC_ERROR || this==NEW_VERSION_AVAILABLE || this==UP_TO_DATE))
			return true;
		else return false;
	}
	
	public boolean canEditArgs(GameVersion currentVersion, CommandLineArgs args)
	{
		if(canLaunch(currentVersion) && args!=null)
			return true;
		else return false;
	}
	
	public boolean canStart()
	{
		if(this==NEW_VERSION_AVAILABLE)
			return true;
		else return false;
	}
	
	public boolean canRestart()
	{
		// Allows restarting from the middle of a download, after errors, or from a verified pause.
		if(this==DOWNLOADING || this==CONNECTION_LOST|| this==PATCHING_ERROR || this==NONSPECIFIC_ERROR || this==PAUSED_VERIFIED)
			return true;
		else return false;
	}
}
