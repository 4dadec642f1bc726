/*
 * Holds a human-readable version label plus a numeric version for each file name, kept in
 * insertion order. The text format is the label on the first line, then alternating file-name and
 * number lines. read parses this format and write produces it, so an installed version file
 * round-trips. getOutdatedFiles compares this version against another, and readInstalledVersion
 * loads "<gameID>_version.info" from the game directory only when the game's jar also exists
 * there.
 */
package quadevo;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameVersion {
	private String humanReadableVersion=null;
	private LinkedHashMap<String, Double> versionByFileName;
	
	public GameVersion() {
		versionByFileName = new LinkedHashMap();
	}
	
	public String getHumanReadableVersion() {
		return humanReadableVersion;
	}
	
	public Set<String> getAllFiles() {
		return versionByFileName.keySet();
	}
	
	/**
	 * Walks only the new version's files, so files that the new version drops are never listed.
	 * With {a.jar:1.0} here and {a.jar:1.5, b.txt:1.0} new, the result is [a.jar, b.txt].
	 */
	public List<String> getOutdatedFiles(GameVersion newVersion) {
		ArrayList<String> outdated = new ArrayList();
		Double current;
		for (Map.Entry<String,Double> entry : newVersion.versionByFileName.entrySet()) {
			current = versionByFileName.get(entry.getKey());
			if (current==null || current<entry.getValue()) {
				outdated.add(entry.getKey());
			}
		}
		return outdated;
	}
	
	@Override
	public String toString() {
		// Uses the same text as the version file, so the output is parseable by read.
		StringWriter sw = new StringWriter();
		write(sw);
		return sw.toString();
	}
	
	static String versionFileName(Quadevo launcher) {
		return launcher.gameInfo.gameID+"_version.info";
	}
	
	public void writeInstalledVersion(Quadevo launcher) {
		writeInstalledVersion(new File(launcher.getGameDir(), versionFileName(launcher)));
	}
	
	public void writeInstalledVersion(File ver) {
		FileWriter w = null;
		try {
			w = new FileWriter(ver);
			write(w);
		} catch (IOException err) {
			System.err.println("Warning: Failed to write installed game version: "+ver);
			err.printStackTrace();
		} finally {
			Utils.close(w);
		}
	}
	
	/**
	 * Puts the label first with no newline, then a newline before each name, so the text ends
	 * without a newline. Doubles print as Double.toString does (e.g. 2.0 as "2.0"), which
	 * Double.parseDouble reads back.
	 */
	private void write(Writer writer) {
		PrintWriter pw = new PrintWriter(writer);
		pw.print(humanReadableVersion);
		for (Map.Entry<String, Double> entry : versionByFileName.entrySet()) {
			pw.println();
			pw.println(entry.getKey());
			pw.print(entry.getValue());
		}
	}
	
	public static GameVersion readInstalledVersion(Quadevo launcher) {
		File gameDir = launcher.getGameDir();
		File ver = new File(gameDir, versionFileName(launcher));
		// A missing version file returns null silently; a version file whose jar is gone also
		// returns null, but with a warning.
		if (!ver.exists()) {
			return null;
		}
		File jar = new File(gameDir, launcher.gameInfo.getJarFilePath());
		if (!jar.exists()) {
			System.err.println("Warning: A game version file was found, but the associated jarfile \""+jar+"\" does not exist.");
			return null;
		}
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(ver));
			// The quoted path names the file in error messages; the offset is 0 because reading
			// starts at the file's first line.
			return read(br, '"'+ver.getPath()+'"', 0);
		} catch (IOException err) {
			System.err.println("Warning: Failed to parse game version file \""+ver+"\":");
			err.printStackTrace();
			return null;
		} finally {
			Utils.close(br);
		}
	}
	
	/**
	 * lineOffset only shifts the line number in the missing-label error. Parsing stops at a line
	 * starting with "$", which leaves the reader just past it so a caller can keep reading the
	 * same stream. Blank lines between entries are skipped, but the number line right after a name
	 * must not be blank.
	 */
	public static GameVersion read(BufferedReader br, String streamName, int lineOffset) throws IOException {
		GameVersion game = new GameVersion();
		{
			String line = br.readLine();
			if (line==null || line.isEmpty()) {
				throw new EOFException("Expected human readable version at line "+(1+lineOffset)+" of "+streamName+"!");
			}
			game.humanReadableVersion = line;
		}
		
		String line;
		NEXT_ENTRY: while ((line=br.readLine())!=null) {
			if (line.isEmpty()) {
				continue;
			}
			if (line.startsWith("$")) {
				break NEXT_ENTRY;
			}
			
			String version = null;
			try {
				version = br.readLine();
				if (version==null || version.isEmpty()) {
					throw new EOFException("Expected version number after \""+line+"\" in "+streamName+"!");
				}
				// A bad number is rethrown as an IOException that quotes the offending text.
				Double d = Double.parseDouble(version);
				game.versionByFileName.put(line, d);
			} catch (NumberFormatException err) {
				throw new IOException("Expected version number after \""+line+"\" in "+streamName+", got: \""+version+"\"", err);
			}
		}
		
		return game;
	}
}
