/*
 * Exception whose message names the game and compares required with current launcher versions.
 */
package quadevo;

public class QuadevoOutdatedException extends Exception {
	
	public QuadevoOutdatedException(String gameName, double requiredVersion, double currentVersion) {
		super("This version of the launcher is outdated.\nYou must manually redownload "+gameName+" to get updates."
				+"\n(required version = "+requiredVersion+", current version = "+currentVersion+')');
	}
}
